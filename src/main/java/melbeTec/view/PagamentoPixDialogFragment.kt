/*
 * A full-screen dialog that starts or resumes a Pix charge through PixPagamentoViewModel, shows
 * its QR code and countdown, and reports the outcome to the parent fragment manager under
 * RESULT_KEY. onViewCreated wires the buttons and observers, then either restores a charge from
 * saved state or starts a new one from the arguments set by newInstance. Each state emitted by the
 * view model goes through aplicarEstado, which toggles the progress bar, status text and retry
 * button and draws the QR code. The resultadoEnviado flag lets only the first of confirmation or
 * cancellation reach the parent, and onSaveInstanceState stores the current charge so a recreated
 * dialog resumes it.
 */
package melbeTec.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.futura.genericmodel.R
import br.com.futura.interactor.PixPagamentoInteractor
import br.com.futura.view.fragment.dialog.common.FullscreenDialogFragment
import br.com.futura.viewmodel.PixPagamentoEstado
import br.com.futura.viewmodel.PixPagamentoViewModel
import com.embarcadero.javaandroid.TJSONObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import futura.android.application.br.MobileApp
import melbeTec.model.pix.PixCobranca

class PagamentoPixDialogFragment : FullscreenDialogFragment() {

    /**
     * The factory ignores modelClass and always builds a PixPagamentoViewModel with a new
     * interactor, so it is only valid for this type; the instance is scoped to this fragment and
     * outlives configuration changes.
     */
    private val pagamentoPixViewModel by viewModels<PixPagamentoViewModel> {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return PixPagamentoViewModel(PixPagamentoInteractor()) as T
            }
        }
    }

    /**
     * Ensures the parent receives at most one result; it is not written to the saved bundle, so it
     * starts false again after recreation.
     */
    private var resultadoEnviado = false
    /**
     * Content of the bitmap currently shown, so repeated emissions for the same charge do not
     * re-encode a 1080-pixel QR code.
     */
    private var qrCodeAtual: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with the app-wide theme from MobileApp, whatever theme the host context
        // carries.
        val theme = ContextThemeWrapper(
            inflater.context,
            MobileApp.getInstance().themes
        )

        return inflater.cloneInContext(theme)
            .inflate(R.layout.dialog_pagamento_pix, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.dialog_pagamento_pix_back_button)
            .setOnClickListener { voltarAoPagamento() }
        view.findViewById<AppCompatButton>(R.id.dialog_pagamento_pix_cancel_button)
            .setOnClickListener { voltarAoPagamento() }
        view.findViewById<AppCompatButton>(R.id.dialog_pagamento_pix_retry_button)
            .setOnClickListener { tentarNovamente() }
        view.findViewById<AppCompatButton>(R.id.dialog_pagamento_pix_copy_button)
            .setOnClickListener { copiarCodigoPix() }

        // The !! assumes the LiveData never emits null; a null value would throw here.
        pagamentoPixViewModel.estado.observe(viewLifecycleOwner) { estado ->
            aplicarEstado(estado!!)
        }
        pagamentoPixViewModel.segundosRestantes.observe(viewLifecycleOwner) { segundosRestantes ->
            atualizarTempo(segundosRestantes!!)
        }

        // After recreation, resume the saved charge instead of creating a new one
        val pixJSONRestaurado = savedInstanceState?.getString(STATE_PIX_COBRANCA)
        if (pixJSONRestaurado != null) {
            try {
                val cobranca = PixCobranca.fromSavedJSON(TJSONObject.Parse(pixJSONRestaurado))
                pagamentoPixViewModel.restaurar(cobranca)
            } catch (_: Exception) {
                // An unreadable saved charge cancels and closes the dialog instead of creating a
                // second charge.
                voltarAoPagamento()
            }
        } else {
            // Arguments come from newInstance; requireArguments throws if none were set, and a
            // missing key reads as 0 or 0f.
            pagamentoPixViewModel.iniciar(
                pedidoId = requireArguments().getInt(ARG_PEDIDO_ID),
                tipoPagamentoId = requireArguments().getInt(ARG_TIPO_PAGAMENTO_ID),
                valor = requireArguments().getFloat(ARG_VALOR)
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // When no charge exists yet nothing is stored, so a recreated dialog goes through iniciar
        // again.
        pagamentoPixViewModel.getCobrancaAtual()?.let { cobrancaAtual ->
            outState.putString(STATE_PIX_COBRANCA, cobrancaAtual.toJSON().toString())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The cancel path only reports cancellation; closing is left to the dialog framework.
     */
    override fun onCancelDialogFragment() {
        enviarCancelamento()
    }

    private fun aplicarEstado(estado: PixPagamentoEstado) {
        // Emissions can arrive while the view is gone, so each handler checks view first.
        val root = view ?: return
        val progressBar = root.findViewById<ProgressBar>(R.id.dialog_pagamento_pix_progress)
        val status = root.findViewById<TextView>(R.id.dialog_pagamento_pix_status)
        val retryButton = root.findViewById<AppCompatButton>(R.id.dialog_pagamento_pix_retry_button)

        when (estado) {
            PixPagamentoEstado.Criando -> {
                progressBar.visibility = View.VISIBLE
                status.setText(R.string.pix_gerando_cobranca)
                retryButton.visibility = View.GONE
            }

            is PixPagamentoEstado.Aguardando -> {
                progressBar.visibility = View.GONE
                // A non-blank query error replaces the waiting message while the QR code stays
                // visible.
                status.text = estado.erroConsulta?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.pix_aguardando_pagamento)
                retryButton.visibility = View.GONE
                exibirCobranca(estado.cobranca)
            }

            is PixPagamentoEstado.Expirado -> {
                progressBar.visibility = View.GONE
                status.setText(R.string.pix_expirado)
                // Retry is offered only after expiry; after a creation error only back and cancel
                // remain.
                retryButton.visibility = View.VISIBLE
                exibirCobranca(estado.cobranca)
            }

            is PixPagamentoEstado.Pago -> confirmarPagamento(estado.cobranca)

            is PixPagamentoEstado.ErroCriacao -> {
                progressBar.visibility = View.GONE
                status.text = estado.mensagem.takeIf { it.isNotBlank() }
                    ?: getString(R.string.pix_erro_gerar)
                retryButton.visibility = View.GONE
            }
        }
    }

    private fun exibirCobranca(cobranca: PixCobranca) {
        val root = view ?: return
        val qrCode = cobranca.qrCode
        val qrCodeImage = root.findViewById<ImageView>(R.id.dialog_pagamento_pix_qrcode)

        // If encoding fails, including a null qrCode throwing on !!, qrCodeAtual keeps its old
        // value so the next emission tries again, and the image stays visible with whatever it
        // held before.
        if (qrCodeAtual != qrCode) {
            try {
                qrCodeImage.setImageBitmap(gerarQrCode(qrCode!!))
                qrCodeAtual = qrCode
            } catch (_: Exception) {
                root.findViewById<TextView>(R.id.dialog_pagamento_pix_status).setText(
                    R.string.pix_erro_qrcode
                )
            }
        }

        qrCodeImage.visibility = View.VISIBLE
    }

    private fun atualizarTempo(segundos: Long) {
        val root = view ?: return
        // For example 125 seconds gives 2 minutes and 5 seconds, formatted by pix_tempo_restante.
        val minutos = segundos / 60
        val restoSegundos = segundos % 60
        root.findViewById<TextView>(R.id.dialog_pagamento_pix_tempo).text =
            getString(R.string.pix_tempo_restante, minutos, restoSegundos)
    }

    @Throws(WriterException::class)
    private fun gerarQrCode(conteudo: String): Bitmap {
        // The matrix is read as [x, y] while pixels is row-major, so x=3, y=2 lands at index 2 *
        // 1080 + 3 = 2163.
        val bitMatrix = MultiFormatWriter().encode(
            conteudo,
            BarcodeFormat.QR_CODE,
            QR_CODE_TAMANHO,
            QR_CODE_TAMANHO
        )
        // 1080 * 1080 = 1,166,400 pixels, about 4.7 MB once stored as ARGB_8888.
        val pixels = IntArray(QR_CODE_TAMANHO * QR_CODE_TAMANHO)

        for (y in 0 until QR_CODE_TAMANHO) {
            for (x in 0 until QR_CODE_TAMANHO) {
                pixels[y * QR_CODE_TAMANHO + x] =
                    if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
            }
        }

        return Bitmap.createBitmap(
            pixels,
            QR_CODE_TAMANHO,
            QR_CODE_TAMANHO,
            Bitmap.Config.ARGB_8888
        )
    }

    private fun copiarCodigoPix() {
        // Copying does nothing when there is no charge or no code yet.
        val cobranca = pagamentoPixViewModel.getCobrancaAtual() ?: return
        val pixCopiaCola = cobranca.qrCode ?: return
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(getString(R.string.pix_copia_e_cola), pixCopiaCola)
        )
        Toast.makeText(requireContext(), R.string.pix_codigo_copiado, Toast.LENGTH_SHORT).show()
    }

    private fun tentarNovamente() {
        // Retries reuse the original arguments, so the new charge keeps the same order, payment
        // type and amount.
        pagamentoPixViewModel.tentarNovamente(
            pedidoId = requireArguments().getInt(ARG_PEDIDO_ID),
            tipoPagamentoId = requireArguments().getInt(ARG_TIPO_PAGAMENTO_ID),
            valor = requireArguments().getFloat(ARG_VALOR)
        )
    }

    private fun confirmarPagamento(cobranca: PixCobranca) {
        if (resultadoEnviado) return
        resultadoEnviado = true

        // The result is set before dismiss so the parent's listener sees it; it carries the paid
        // flag and the charge as JSON.
        parentFragmentManager.setFragmentResult(
            RESULT_KEY,
            bundleOf(
                EXTRA_PAGO to true,
                EXTRA_PIX_JSON to cobranca.toJSON().toString()
            )
        )
        dismiss()
    }

    private fun voltarAoPagamento() {
        // After a result was already sent, for example a payment, this only closes the dialog.
        enviarCancelamento()
        dismiss()
    }

    private fun enviarCancelamento() {
        if (resultadoEnviado) return
        resultadoEnviado = true
        // The view model is cancelled only when cancellation is the first result, never after a
        // confirmed payment.
        pagamentoPixViewModel.cancelar()
        parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(EXTRA_PAGO to false))
    }

    companion object {
        /**
         * Public keys the parent uses to listen for and read the result bundle.
         */
        const val RESULT_KEY = "pagamento_pix_result"
        const val EXTRA_PAGO = "pix_pago"
        const val EXTRA_PIX_JSON = "pix_json"

        private const val ARG_PEDIDO_ID = "pedido_id"
        private const val ARG_TIPO_PAGAMENTO_ID = "tipo_pagamento_id"
        private const val ARG_VALOR = "valor"
        /**
         * Bundle key for the charge JSON kept across recreation.
         */
        private const val STATE_PIX_COBRANCA = "pix_cobranca"

        /**
         * Width and height of the generated QR bitmap in pixels.
         */
        private const val QR_CODE_TAMANHO = 1080

        /**
         * Values travel in the fragment arguments rather than constructor parameters, so the
         * framework restores them when it recreates the dialog.
         */
        fun newInstance(
            pedidoId: Int,
            tipoPagamentoId: Int,
            valor: Float
        ): PagamentoPixDialogFragment {
            return PagamentoPixDialogFragment().apply {
                arguments = bundleOf(
                    ARG_PEDIDO_ID to pedidoId,
                    ARG_TIPO_PAGAMENTO_ID to tipoPagamentoId,
                    ARG_VALOR to valor
                )
            }
        }
    }
}
