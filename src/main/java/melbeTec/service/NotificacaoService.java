/*
 * Plugs MainActivity into the shared messaging service as the screen a notification opens by
 * default.
 */
package melbeTec.service;

import android.app.Activity;

import futura.android.firebase.FirebaseMessagingServiceImpl;
import melbeTec.view.MainActivity;

public class NotificacaoService extends FirebaseMessagingServiceImpl {

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }
}
