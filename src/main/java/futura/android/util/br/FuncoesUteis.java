/*
 * Static helpers over the default SharedPreferences of MobileApp and its string resources.
 */
package futura.android.util.br;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import futura.android.application.br.MobileApp;

public class FuncoesUteis {

    private static SharedPreferences getSharedPreferences() {
        // Looked up on each call from the current application instance.
        return PreferenceManager.getDefaultSharedPreferences(MobileApp.getInstance());
    }

    /**
     * @return O valor gravado na chave, ou vazio quando não existe.
     */
    public static String getStringSharedpreferences(String chave) {
        return getSharedPreferences().getString(chave, "");
    }

    public static void setStringSharedpreferences(String chave, String valor) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        getSharedPreferences().edit().putString(chave, valor).apply();
    }

    /**
     * Exemplo: "Erro ao deletar o pedido: mensagem".
     */
    public static String formatDoisPontos(int resId, String texto) {
        // Joins the resource text and the detail with ": ".
        return MobileApp.getInstance().getString(resId) + ": " + texto;
    }
}
