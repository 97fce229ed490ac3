/*
 * Application class that keeps a static reference to itself, so code without a Context can reach
 * resources and preferences.
 */
package futura.android.application.br;

import android.app.Application;

import br.com.futura.genericmodel.R;

public class MobileApp extends Application {

    private static MobileApp instance;

    public static MobileApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getInstance returns null before the application is created.
        instance = this;
    }

    /**
     * Tema do aplicativo, usado pelas telas que inflam layouts fora da Activity.
     */
    public int getThemes() {
        return R.style.AppTheme;
    }
}
