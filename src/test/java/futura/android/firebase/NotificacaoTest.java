/*
 * Robolectric tests for the app's messaging service. setUp builds the service class the app
 * registers for the messaging event, and the tests read the posted notifications through the
 * NotificationManager shadow. The tests cover a notification with title, text and a downloaded
 * picture, messages dropped before a token or with no data, and the tap destination for links and
 * activities, including fallbacks to MainActivity.
 */
package futura.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import melbeTec.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificacaoTest {

    private FirebaseMessagingServiceImpl service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolves whichever service answers the messaging event in this package; get(0) fails if
        // none is registered.
        String registrado = app.getPackageManager().queryIntentServices(evento, 0).get(0).serviceInfo.name;
        service = Robolectric.buildService(Class.forName(registrado).asSubclass(FirebaseMessagingServiceImpl.class)).create().get();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notificacoes() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    private static RemoteMessage mensagem(Map<String, String> dados) {
        // Data-only message; the service reads everything from the android_* keys.
        return new RemoteMessage.Builder("app@fcm").setData(dados).build();
    }

    @Test
    public void mensagemComTokenMostraNotificacao() throws Exception {
        // Port 0 lets the system pick a free port, so the picture is served locally and no outside
        // network is involved.
        HttpServer imagens = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imagens.createContext("/imagem.png", troca -> {
            byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_notification_icon.png"));
            // The generic content type means the service must build the picture from the bytes
            // rather than from an image content type.
            troca.getResponseHeaders().set("Content-Type", "application/octet-stream");
            troca.sendResponseHeaders(200, png.length);
            troca.getResponseBody().write(png);
            troca.close();
        });
        imagens.start();
        // A token must exist before a message is shown.
        service.onNewToken("token-1");
        service.onMessageReceived(mensagem(Map.of("android_titulo", "Promoção", "android_conteudo", "Só hoje",
                "android_imagem", "http://127.0.0.1:" + imagens.getAddress().getPort() + "/imagem.png")));
        // Stopped before the assertions, so the picture must already have been fetched when
        // onMessageReceived returned.
        imagens.stop(0);

        assertEquals(1, notificacoes().size());
        Notification notificacao = notificacoes().get(0);
        // The notification must be posted on the channel named notificacoes.
        assertEquals("notificacoes", notificacao.getChannelId());
        assertEquals("Promoção", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Só hoje", notificacao.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notificacao.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void mensagemVaziaOuSemTokenDescartada() {
        // Arrives before any token and must be dropped.
        service.onMessageReceived(mensagem(Map.of("android_titulo", "Sem token")));
        service.onNewToken("token-1");
        // Empty data must also be dropped, even with a token.
        service.onMessageReceived(mensagem(Map.of()));
        assertTrue(notificacoes().isEmpty());
    }

    private Intent destino(String... chaveValor) {
        // Takes exactly two key/value pairs, four strings in all.
        Map<String, String> dados = Map.of(chaveValor[0], chaveValor[1], chaveValor[2], chaveValor[3]);
        Intent intent = shadowOf(service.getContentIntent(dados)).getSavedIntent();
        // Every destination must clear the existing task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return intent;
    }

    @Test
    public void toqueAbreODestinoDaMensagem() {
        // The lowercase action with a valid link must give a VIEW intent on that link.
        Intent link = destino("android_acao_click", "click_action_open_link", "android_link", "https://exemplo.com.br/oferta");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://exemplo.com.br/oferta"), link.getData());
        String principal = MainActivity.class.getName();
        // The action matches in uppercase too; a text that is not a link falls back to
        // MainActivity.
        assertEquals(principal, destino("android_acao_click", "CLICK_ACTION_OPEN_LINK", "android_link", "não é link").getComponent().getClassName());
        assertEquals(FragmentActivity.class.getName(),
                destino("android_acao_click", "CLICK_ACTION_OPEN_ACTIVITY", "android_tela", FragmentActivity.class.getName()).getComponent().getClassName());
        // A named class that is not an Activity also falls back to MainActivity.
        assertEquals(principal, destino("android_acao_click", "CLICK_ACTION_OPEN_ACTIVITY", "android_tela", "java.lang.String").getComponent().getClassName());
    }
}
