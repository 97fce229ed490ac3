package futura.android.firebase;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses must supply getMainActivityClass(). They can override onGetClickActionIntent() and
 * beforeCreatePendingIntent() to change what a tap on the notification opens.
 */
public abstract class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    public static final String PREFS_CURRENT_TOKEN = "token_atual_prefs";
    private static final String TAG = "FCM";
    public static final String ANDROID_TITULO = "android_titulo";
    public static final String ANDROID_CONTEUDO = "android_conteudo";
    public static final String ANDROID_IMAGEM = "android_imagem";
    public static final String ANDROID_ACAO_CLICK = "android_acao_click";
    public static final String ANDROID_TELA = "android_tela";
    public static final String ANDROID_LINK = "android_link";
    public static final String PRODUTO_ID = "produto_id";
    public static final String PROMOCAO_ID = "promocao_id";


    /**
     * Dispara ao receber uma mensagem. Caso não esteja vazia, valida o token de
     * liberação e exibe a notificação.
     *
     * @param message Mensagem.
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Only the data payload is read, so a message without data entries never produces a
        // notification.
        if (data.isEmpty()) {
            Log.w(TAG, "Payload data vazio.");
            return;
        }

        // If no token is stored under PREFS_CURRENT_TOKEN, the message is dropped without showing
        // anything.
        String token = FuncoesUteis.getStringSharedpreferences(PREFS_CURRENT_TOKEN);
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Token de liberação vazio.");
            return;
        }

        Log.d(TAG, "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        Log.d(TAG, "│ Notificação recebida para o token: " + token);
        Log.d(TAG, "\u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

        sendNotification(message);

        String titulo = data.get(ANDROID_TITULO);
        String conteudo = data.get(ANDROID_CONTEUDO);

        Log.d(TAG, "│ Titulo: " + titulo);
        Log.d(TAG, "│ Conteúdo: " + conteudo);
        Log.d(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }

    /**
     * Guarda o token que o Firebase entrega; sem ele as mensagens são descartadas.
     */
    @Override
    public void onNewToken(String token) {
        FuncoesUteis.setStringSharedpreferences(PREFS_CURRENT_TOKEN, token);
    }

    /**
     * Dispara a notificação para os apps de acordo com o canal de notificação.
     *
     * @param message Mensagem recebida.
     */
    private void sendNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The title and text come from the data keys, not from a notification payload; a missing
        // key leaves that field null.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(data.get(ANDROID_TITULO))
                .setContentText(data.get(ANDROID_CONTEUDO))
                .setContentIntent(getContentIntent(data))
                .setColor(getResources().getColor(R.color.default_notification_color))
                .setSmallIcon(R.drawable.default_notification_icon)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setVibrate(new long[]{0})
                .setDefaults(Notification.DEFAULT_ALL);

        // This blocks until the image download finishes or fails. A null result posts the
        // notification as plain text.
        Bitmap image = downloadBitmap(data.get(ANDROID_IMAGEM));
        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from Android O on. Creating a channel with an existing id does not
        // fail, so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The low 32 bits of the current time give each message its own id, so new notifications
        // do not replace earlier ones. Two messages in the same millisecond share an id, and the
        // second replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Baixa a imagem da mensagem.
     *
     * @param image URL da imagem.
     * @return Imagem.
     */
    private Bitmap downloadBitmap(String image) {
        try {
            // A null or empty URL returns null without touching the network.
            if (image != null && !image.equals("")) {
                URL url = new URL(image);
                try (InputStream stream = (InputStream) url.getContent()) {
                    return BitmapFactory.decodeStream(stream);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "downloadBitmap", ex);
        }
        return null;
    }

    /**
     * Cria o PendingIntent que ira funcionar ao clicar na notificação.
     *
     * @param data Dados da mensagem.
     * @return PendingIntent.
     */
    public PendingIntent getContentIntent(Map<String, String> data) {
        String action = data.get(ANDROID_ACAO_CLICK);
        try {
            // The subclass hook wins; the payload's click action is only used when the hook
            // returns null.
            Intent intent = onGetClickActionIntent(action, data);
            if (intent == null) {
                ClickAction clickAction = ClickAction.CLICK_ACTION_OPEN_APP;
                if (action != null && !action.trim().isEmpty()) {
                    try {
                        // Matching trims and upper-cases the value, so " click_action_open_link "
                        // selects CLICK_ACTION_OPEN_LINK. A missing or unknown value keeps
                        // CLICK_ACTION_OPEN_APP.
                        clickAction = ClickAction.valueOf(action.trim().toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        Log.w(TAG, "Ação de clique desconhecida: " + action);
                    }
                }

                try {
                    switch (clickAction) {
                        case CLICK_ACTION_OPEN_ACTIVITY:
                            intent = getOpenActivityIntent(data);
                            break;
                        case CLICK_ACTION_OPEN_LINK:
                            intent = getOpenLinkIntent(data);
                            break;
                        case CLICK_ACTION_OPEN_MAIN_ACTIVITY:
                            intent = getMainActivityIntent();
                            break;
                        // CLICK_ACTION_OPEN_APP ends up here and opens the main activity.
                        default:
                            intent = getMainActivityIntent();
                            break;
                    }
                } catch (Exception ex) {
                    intent = getMainActivityIntent();
                }
            }

            // This also runs for an intent returned by onGetClickActionIntent.
            beforeCreatePendingIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT means notifications whose intents are equal
            // (extras ignored) share one PendingIntent. The newest extras then apply to all of
            // them. FLAG_IMMUTABLE is required from Android 12 on.
            return PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            Log.e(TAG, "getContentIntent", ex);
            // The caller passes null to setContentIntent, so the notification still shows but a
            // tap opens nothing.
            return null;
        }
    }

    /**
     * Pega a Intent que abre a Activity passada na mensagem.
     *
     * @param data Dados da mensagem.
     * @return Intent para a Activity da mensagem ou activity principal.
     */
    private Intent getOpenActivityIntent(Map<String, String> data) {
        Class<? extends Activity> activityClass = getActivityClass(data);
        if (activityClass == null) {
            return getMainActivityIntent();
        } else {
            return getActivityIntent(activityClass);
        }
    }

    /**
     * Pega a Intent que abre o link passado na mensagem.
     *
     * @param data Dados da mensagem.
     * @return Intent para o link da mensagem.
     * @throws Exception Caso o link esteja vazio ou seja inválido.
     */
    private Intent getOpenLinkIntent(Map<String, String> data) throws Exception {
        // An exception from this method makes getContentIntent fall back to the main activity.
        String link = data.get(ANDROID_LINK);
        if (link == null || link.trim().isEmpty()) {
            throw new Exception("Link vazio.");
        } else {
            link = link.trim();
            if (!URLUtil.isValidUrl(link)) {
                throw new Exception("Link inválido: " + link);
            } else {
                return new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
            }
        }
    }

    /**
     * Pega a Activity principal para abrir da mensagem.
     *
     * @return Intent da activity.
     */
    public Intent getMainActivityIntent() {
        return new Intent(this, getMainActivityClass());
    }

    /**
     * Classe da Activity principal para abrir da mensagem.
     *
     * @return Classe da Activity.
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * Cria a Intent que abrira da mensagem.
     *
     * @param activityCls Classe da Activity.
     * @return Intent da activity.
     */
    public Intent getActivityIntent(Class<? extends Activity> activityCls) {
        return new Intent(this, activityCls);
    }

    /**
     * Pega a classe do Activity através do android_tela.
     *
     * @param data Dados da mensagem.
     * @return Classe da Activity ou null caso não exista.
     */
    private Class<? extends Activity> getActivityClass(Map<String, String> data) {
        // android_tela must hold a fully qualified class name. A null value makes Class.forName
        // throw, which is caught here and returns null.
        String activity = data.get(ANDROID_TELA);
        try {
            Class<?> activityClass = Class.forName(activity);
            if (!Activity.class.isAssignableFrom(activityClass)) {
                throw new Exception("Classe informada não é uma Activity.");
            } else {
                // The unchecked cast holds because of the isAssignableFrom check above.
                return (Class<? extends Activity>) activityClass;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getActivityClass", ex);
            return null;
        }
    }

    /**
     * Customiza a Intent para pegar a Intent para a ação de click na mensagem.
     *
     * @param action Ação de click.
     * @param data   Dados da mensagem.
     * @return Intent da ação de click ou null para utilizar o padrão.
     */
    public Intent onGetClickActionIntent(String action, Map<String, String> data) {
        return null;
    }

    /**
     * This runs on every click intent just before it is wrapped in the PendingIntent.
     */
    public void beforeCreatePendingIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Constant names are matched against the upper-cased payload value, so renaming one changes
     * the accepted android_acao_click values.
     */
    private enum ClickAction {
        CLICK_ACTION_OPEN_APP,
        CLICK_ACTION_OPEN_MAIN_ACTIVITY,
        CLICK_ACTION_OPEN_LINK,
        CLICK_ACTION_OPEN_ACTIVITY
    }

}
