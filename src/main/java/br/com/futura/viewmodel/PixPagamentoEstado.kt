package br.com.futura.viewmodel

import melbeTec.model.pix.PixCobranca

/**
 * States of one Pix payment screen, emitted in turn by PixPagamentoViewModel.
 */
sealed class PixPagamentoEstado {
    object Criando : PixPagamentoEstado()
    /**
     * erroConsulta holds the message of the last failed poll. It is null before any poll and after
     * a poll succeeds.
     */
    data class Aguardando(val cobranca: PixCobranca, val erroConsulta: String?) : PixPagamentoEstado()
    data class Expirado(val cobranca: PixCobranca) : PixPagamentoEstado()
    data class Pago(val cobranca: PixCobranca) : PixPagamentoEstado()
    data class ErroCriacao(val mensagem: String) : PixPagamentoEstado()
}
