/*
 * Drives MainActivity under Robolectric against an in-process PixServer on a free loopback port,
 * then checks the dialog tagged "pagamento_pix" through its status, timer, QR code and buttons.
 * Each test calls abrir, which starts the server and points the "url_servidor" preference at it
 * before building the activity with the order extras; tearDown stops the server. The server's
 * cobrancas map is shared state: tests read it to find the single charge, and write a status or
 * clear it to act as the payer or the server. aguardar advances the main looper in steps while the
 * server answers on its own thread, so every check after an asynchronous step goes through it.
 */
package melbeTec.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import br.com.futura.genericmodel.R;
import futura.android.util.br.FuncoesUteis;
import pix.PixServer;

@RunWith(RobolectricTestRunner.class)
public class PagamentoPixTest {

    private PixServer servidor;
    private ActivityController<MainActivity> controller;

    private Intent intent;

    private void abrir(int expiracao, float valor) throws Exception {
        // Port 0 lets the system pick a free port. A second abrir in the same test reuses this
        // server, so its expiracao argument is then ignored.
        if (servidor == null) servidor = new PixServer(0, expiracao);
        // Set before the activity is built, so the URL is already in place for it.
        FuncoesUteis.setStringSharedpreferences("url_servidor", "http://127.0.0.1:" + servidor.getPorta());
        // Kept in a field so dialogoRecriadoRetomaACobranca can rebuild the activity with the same
        // extras.
        intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pedido_id", 12).putExtra("tipo_pagamento_id", 3).putExtra("valor", valor);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        // JUnit makes a new test instance per test, so each test has its own server, stopped here
        // with no grace delay.
        servidor.parar();
    }

    /** Roda a thread principal, com o relógio, até a condição valer. */
    private static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        // The condition is checked before each step, so one that already holds returns at once;
        // after 400 steps, about 40 s of looper time and at least 10 s of real time, the test
        // fails.
        for (int i = 0; !condicao.getAsBoolean(); i++) {
            if (i == 400) fail("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor only moves the simulated clock, so this real sleep gives the server's thread
            // time to answer.
            Thread.sleep(25);
        }
    }

    private DialogFragment dialogo() {
        // Null until the dialog has been added, which is why aguardarTexto checks it first.
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("pagamento_pix");
    }

    private View view(int id) {
        return dialogo().requireView().findViewById(id);
    }

    private String texto(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void aguardarTexto(int id, String esperado) throws InterruptedException {
        aguardar(() -> dialogo() != null && texto(id).equals(esperado));
    }

    private PixServer.Cobranca cobranca() {
        // Asserts exactly one charge, so call this only where a single creation is expected.
        assertEquals(1, servidor.cobrancas.size());
        return servidor.cobrancas.values().iterator().next();
    }

    private static final String AGUARDANDO = "Aguardando o pagamento";

    @Test
    public void pagamentoConfirmadoDevolvePagoUmaVez() throws Exception {
        abrir(300, 25.5f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        // With a 300 s expiry, the pattern accepts anything from 4:00 to 5:59, covering 5:00 at
        // the start and the seconds spent waiting.
        assertTrue(texto(R.id.dialog_pagamento_pix_tempo).matches("Tempo restante: [45]:\\d\\d"));
        assertNotNull(((ImageView) view(R.id.dialog_pagamento_pix_qrcode)).getDrawable());

        PixServer.Cobranca cobranca = cobranca();
        view(R.id.dialog_pagamento_pix_copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put the charge's BR Code string, as the server built it, on the
        // clipboard.
        assertEquals(cobranca.qrcode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Código Pix copiado", ShadowToast.getTextOfLatestToast());

        PagamentoPixDialogFragment dialogo = (PagamentoPixDialogFragment) dialogo();
        // Setting the status directly plays the payer without the /pagar route; the field is
        // volatile, so the server thread sees the change.
        cobranca.status = "CONCLUIDA";
        aguardar(() -> controller.get().isFinishing());
        // Cancelling after the activity is already finishing must leave the result RESULT_OK with
        // pix_pago, and the charge CONCLUIDA rather than REMOVIDA.
        dialogo.onCancelDialogFragment();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent resultado = shadowOf(controller.get()).getResultIntent();
        assertTrue(resultado.getBooleanExtra("pix_pago", false));
        assertTrue(resultado.getStringExtra("pix_json").contains(cobranca.txid));
        assertEquals("CONCLUIDA", cobranca.status);
    }

    @Test
    public void cancelarRemoveACobranca() throws Exception {
        abrir(300, 10f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        view(R.id.dialog_pagamento_pix_cancel_button).performClick();
        // The DELETE is asynchronous, so this waits on the server's state rather than asserting at
        // once.
        aguardar(() -> cobranca().status.equals("REMOVIDA"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());

        // Emptied so cobranca()'s single-charge check holds for the second opening, which reuses
        // the same server.
        servidor.cobrancas.clear();
        abrir(300, 10f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        // The back key must take the same path as the cancel button and remove the charge.
        dialogo().requireDialog().onBackPressed();
        aguardar(() -> cobranca().status.equals("REMOVIDA"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cobrancaExpiradaPodeSerGeradaDeNovo() throws Exception {
        abrir(2, 10f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, "Cobrança Pix expirada");
        assertEquals("Tempo restante: 0:00", texto(R.id.dialog_pagamento_pix_tempo));
        assertEquals(View.VISIBLE, view(R.id.dialog_pagamento_pix_retry_button).getVisibility());
        view(R.id.dialog_pagamento_pix_retry_button).performClick();
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        // Retrying creates a new charge while the expired one stays in the map, hence two.
        assertEquals(2, servidor.cobrancas.size());
    }

    @Test
    public void dialogoRecriadoRetomaACobranca() throws Exception {
        abrir(300, 10f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        Bundle estado = new Bundle();
        controller.pause().stop().saveInstanceState(estado).destroy();
        // Rebuilding from the saved Bundle must resume the same charge: cobranca() would fail if a
        // second one had been created.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup(estado);
        aguardarTexto(R.id.dialog_pagamento_pix_status, AGUARDANDO);
        assertEquals("ATIVA", cobranca().status);

        servidor.cobrancas.clear();
        // With the map empty the server answers 404 with this message, so the restored dialog must
        // still be polling.
        aguardarTexto(R.id.dialog_pagamento_pix_status, "Cobrança não encontrada");
    }

    @Test
    public void erroNaCriacaoMostraMensagemDoServidor() throws Exception {
        // A value of 0 makes the server reply 400 with this message, which the dialog must show as
        // it is, and store no charge.
        abrir(300, 0f);
        aguardarTexto(R.id.dialog_pagamento_pix_status, "Valor da cobrança deve ser maior que zero");
        assertTrue(servidor.cobrancas.isEmpty());
    }
}
