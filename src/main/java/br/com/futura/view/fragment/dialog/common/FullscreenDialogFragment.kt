/*
 * Dialog base class that opens full screen without a title and turns a cancel into a call to the
 * subclass hook onCancelDialogFragment.
 */
package br.com.futura.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Diálogo em tela cheia; avisa a filha quando é cancelado (tecla voltar).
 */
abstract class FullscreenDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before DialogFragment builds its dialog.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelDialogFragment()
    }

    abstract fun onCancelDialogFragment()
}
