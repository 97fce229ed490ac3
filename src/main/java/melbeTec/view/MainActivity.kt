/*
 * Entry screen for one order's Pix payment. It shows PagamentoPixDialogFragment with the order,
 * payment type and amount from the launching Intent. It waits for the dialog's fragment result,
 * returns OK with the result extras when the payment was made and CANCELED otherwise, and then
 * finishes.
 */
package melbeTec.view

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Aberta para um pedido, mostra o pagamento Pix e devolve o resultado a quem a chamou.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered on every create with this Activity as lifecycle owner, so a dialog restored
        // after recreation still reaches a listener.
        supportFragmentManager.setFragmentResultListener(PagamentoPixDialogFragment.RESULT_KEY, this) { _, resultado ->
            if (resultado.getBoolean(PagamentoPixDialogFragment.EXTRA_PAGO)) {
                // The dialog's whole result Bundle is copied into the returned Intent.
                setResult(RESULT_OK, Intent().putExtras(resultado))
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }

        // Recriada, a Activity já tem o diálogo restaurado pelo FragmentManager.
        if (savedInstanceState == null && intent.hasExtra(EXTRA_PEDIDO_ID)) {
            PagamentoPixDialogFragment.newInstance(
                intent.getIntExtra(EXTRA_PEDIDO_ID, 0),
                intent.getIntExtra(EXTRA_TIPO_PAGAMENTO_ID, 0),
                intent.getFloatExtra(EXTRA_VALOR, 0f)
            ).show(supportFragmentManager, TAG_PAGAMENTO_PIX)
        }
    }

    companion object {
        const val EXTRA_PEDIDO_ID = "pedido_id"
        const val EXTRA_TIPO_PAGAMENTO_ID = "tipo_pagamento_id"
        const val EXTRA_VALOR = "valor"
        private const val TAG_PAGAMENTO_PIX = "pagamento_pix"
    }
}
