/*
 * Runs the app's launcher activity inside Robolectric against a server named by system properties,
 * printing each change to the dialog's status and timer text and then the result. It sets the
 * "url_servidor" preference, builds the launch intent with order extras from properties, and only
 * creates the activity before registering a fragment lifecycle callback, so watchers attach to
 * views made from start onwards. Then it drives the main looper until the activity finishes or the
 * time limit passes.
 */
package melbeTec.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import br.com.futura.genericmodel.R;
import futura.android.util.br.FuncoesUteis;

/**
 * Starts the app as its launcher would, with Robolectric as the host:
 * mvn -B test -Dtest=StartApp -Durl=http://127.0.0.1:8080 -Dpedido=12 -Dtipo=3 -Dvalor=25.50
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FuncoesUteis.setStringSharedpreferences("url_servidor", System.getProperty("url", "http://127.0.0.1:8080"));
        // Integer.getInteger gives 1 when a property is missing; "-Dvalor=25.50" parses to 25.5f,
        // and a malformed value throws NumberFormatException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("pedido_id", Integer.getInteger("pedido", 1))
                .putExtra("tipo_pagamento_id", Integer.getInteger("tipo", 1))
                .putExtra("valor", Float.parseFloat(System.getProperty("valor", "10")));
        // asSubclass throws ClassCastException unless the launcher class is a FragmentActivity,
        // which getSupportFragmentManager needs.
        Class<? extends FragmentActivity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(classe, intent).create();
        FragmentActivity activity = controller.get();
        // false limits the callback to fragments of this manager, not their children.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle estado) {
                for (int id : new int[]{R.id.dialog_pagamento_pix_status, R.id.dialog_pagamento_pix_tempo}) {
                    ((TextView) view.findViewById(id)).addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence texto, int inicio, int antes, int depois) {
                        }

                        public void onTextChanged(CharSequence texto, int inicio, int antes, int depois) {
                            System.out.println(texto);
                        }

                        public void afterTextChanged(Editable texto) {
                        }
                    });
                }
            }
        }, false);
        controller.start().resume().visible();

        // limite is in seconds, default 600, so the loop runs at most 600000 ms of real time.
        long fim = System.currentTimeMillis() + 1000L * Integer.getInteger("limite", 600);
        while (!activity.isFinishing() && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
            // Each round sleeps 100 ms and then advances the looper 100 ms, keeping the simulated
            // clock near real time for the remote server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent resultado = shadowOf(activity).getResultIntent();
        // Not finishing means the limit ran out; otherwise RESULT_OK prints the paid JSON and any
        // other code prints cancelled. The result intent is read only in the OK branch.
        System.out.println(!activity.isFinishing() ? "Tempo limite" : shadowOf(activity).getResultCode() == Activity.RESULT_OK
                ? "Resultado: pago " + resultado.getStringExtra("pix_json") : "Resultado: cancelado");
    }
}
