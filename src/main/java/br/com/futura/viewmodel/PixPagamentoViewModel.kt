/*
 * Drives one Pix payment. iniciar creates a charge, or restaurar resumes one that already exists.
 * acompanhar then starts contar, a once-per-second tick on the main thread that publishes the
 * seconds left and polls the server every third tick. Server calls run one at a time on a
 * single-thread executor, and their results are posted back to the main handler. parar bumps
 * geracao and cancels the tick, so stale replies are discarded and the state stays where parar
 * left it. cobrancaAtual outlives parar, so cancelar can still delete the charge afterwards.
 */
package br.com.futura.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import br.com.futura.interactor.PixPagamentoInteractor
import melbeTec.model.pix.PixCobranca
import java.util.concurrent.Executors

/**
 * Cria a cobrança, conta o tempo restante a cada segundo e consulta o pagamento a cada
 * INTERVALO_CONSULTA segundos. As chamadas ao servidor rodam fora da thread principal.
 */
class PixPagamentoViewModel(private val interactor: PixPagamentoInteractor) : ViewModel() {

    /**
     * Written only through .value, which is legal because every write happens on the main thread.
     */
    private val _estado = MutableLiveData<PixPagamentoEstado>()
    val estado: LiveData<PixPagamentoEstado> = _estado
    private val _segundosRestantes = MutableLiveData<Long>()
    val segundosRestantes: LiveData<Long> = _segundosRestantes

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs server calls in submission order, so a cancel queued after a poll runs
     * after that poll.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The same Runnable instance is posted each time so that removeCallbacks in parar can find it.
     */
    private val contagem = Runnable { contar() }
    /**
     * Makes iniciar and restaurar one-shot, so a repeated call does not create or track a second
     * charge.
     */
    private var iniciado = false
    /**
     * Counts ticks since acompanhar; the modulo test on it decides when to poll.
     */
    private var segundosContados = 0

    /** Muda a cada parada; respostas de uma geração anterior são descartadas. */
    private var geracao = 0
    private var cobrancaAtual: PixCobranca? = null

    fun getCobrancaAtual() = cobrancaAtual

    fun iniciar(pedidoId: Int, tipoPagamentoId: Int, valor: Float) {
        if (iniciado) return
        iniciado = true
        criar(pedidoId, tipoPagamentoId, valor)
    }

    fun restaurar(cobranca: PixCobranca) {
        if (iniciado) return
        iniciado = true
        acompanhar(cobranca)
    }

    fun tentarNovamente(pedidoId: Int, tipoPagamentoId: Int, valor: Float) {
        // Bumps the generation first, so a late reply from the failed attempt cannot overwrite the
        // new Criando state.
        parar()
        criar(pedidoId, tipoPagamentoId, valor)
    }

    fun cancelar() {
        parar()
        // The delete is fire-and-forget: it runs only when a charge exists, and any failure is
        // swallowed.
        cobrancaAtual?.let { cobranca -> executor.execute { runCatching { interactor.cancelar(cobranca.txid) } } }
    }

    private fun criar(pedidoId: Int, tipoPagamentoId: Int, valor: Float) {
        _estado.value = PixPagamentoEstado.Criando
        noServidor({ interactor.criar(pedidoId, tipoPagamentoId, valor) }, ::acompanhar) { erro ->
            _estado.value = PixPagamentoEstado.ErroCriacao(erro.message ?: "")
        }
    }

    private fun acompanhar(cobranca: PixCobranca) {
        // Resets the tick count, so polling restarts three ticks after a new or restored charge.
        cobrancaAtual = cobranca
        segundosContados = 0
        _estado.value = PixPagamentoEstado.Aguardando(cobranca, null)
        contar()
    }

    private fun contar() {
        val cobranca = cobrancaAtual ?: return
        // Ceiling division on milliseconds left. 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1,
        // and 0 or less gives 0. So 0 appears only once fim has passed.
        val segundos = maxOf(0L, (cobranca.fim - System.currentTimeMillis() + 999) / 1000)
        _segundosRestantes.value = segundos
        if (segundos == 0L) {
            parar()
            _estado.value = PixPagamentoEstado.Expirado(cobranca)
            return
        }
        // With an interval of 3, polls go out on ticks 3, 6, 9 and so on. The first tick is the
        // direct call from acompanhar.
        if (++segundosContados % INTERVALO_CONSULTA == 0) {
            noServidor({ interactor.consultar(cobranca.txid) }, { consultada ->
                if (consultada.pago) {
                    parar()
                    cobrancaAtual = consultada
                    _estado.value = PixPagamentoEstado.Pago(consultada)
                } else {
                    // Re-emits the captured charge with a null error, which clears the message
                    // from an earlier failed poll.
                    _estado.value = PixPagamentoEstado.Aguardando(cobranca, null)
                }
            }) { erro -> _estado.value = PixPagamentoEstado.Aguardando(cobranca, erro.message) }
        }
        // Each tick schedules the next one; only expiry, parar or onCleared stop the chain.
        handler.postDelayed(contagem, 1000)
    }

    /** Chama o servidor fora da thread principal e entrega o resultado nela, se ainda valer. */
    private fun <T> noServidor(chamada: () -> T, sucesso: (T) -> Unit, falha: (Throwable) -> Unit) {
        // Captures the generation current at call time. The check on the main thread drops the
        // result if parar ran meanwhile, and runCatching turns any throw into the falha branch.
        val geracaoChamada = geracao
        executor.execute {
            val resultado = runCatching(chamada)
            handler.post {
                if (geracaoChamada == geracao) resultado.fold(sucesso, falha)
            }
        }
    }

    private fun parar() {
        geracao++
        handler.removeCallbacks(contagem)
    }

    override fun onCleared() {
        parar()
        // shutdown lets a queued cancel finish but accepts no new tasks. Replies posted later are
        // ignored because parar bumped the generation.
        executor.shutdown()
    }

    companion object {
        private const val INTERVALO_CONSULTA = 3
    }
}
