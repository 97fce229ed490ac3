/*
 * Sends blocking HTTP calls to the Pix endpoint under the server address kept in preferences.
 * criar posts a new charge, consultar fetches one by txid, and cancelar deletes it. All three go
 * through chamar, which builds the URL and sends an optional JSON body. chamar turns a 2xx reply
 * into a TJSONObject and any other status into an exception, and PixCobranca.fromSavedJSON maps
 * the reply. PixPagamentoViewModel runs these calls on its background executor.
 */
package br.com.futura.interactor

import com.embarcadero.javaandroid.TJSONObject
import futura.android.util.br.FuncoesUteis
import melbeTec.model.pix.PixCobranca
import java.net.HttpURLConnection
import java.net.URL

/**
 * Chamadas bloqueantes ao servidor Pix cujo endereço está na configuração url_servidor.
 */
class PixPagamentoInteractor {

    fun criar(pedidoId: Int, tipoPagamentoId: Int, valor: Float): PixCobranca {
        val corpo = TJSONObject()
            .addPairs("pedido", pedidoId)
            .addPairs("tipo_pagamento", tipoPagamentoId)
            .addPairs("valor", valor.toString().toDouble())
        return PixCobranca.fromSavedJSON(chamar("POST", "", corpo.toString()))
    }

    fun consultar(txid: String) = PixCobranca.fromSavedJSON(chamar("GET", "/$txid", null))

    fun cancelar(txid: String) {
        chamar("DELETE", "/$txid", null)
    }

    /** Uma resposta fora de 2xx lança uma exceção com o texto de erro do servidor. */
    private fun chamar(metodo: String, caminho: String, corpo: String?): TJSONObject {
        // Trailing slashes are trimmed so that a stored address ending in '/' still gives a single
        // slash before pix.
        val url = FuncoesUteis.getStringSharedpreferences(URL_SERVIDOR).trimEnd('/') + "/pix" + caminho
        val conexao = URL(url).openConnection() as HttpURLConnection
        try {
            conexao.requestMethod = metodo
            conexao.connectTimeout = TEMPO_LIMITE
            conexao.readTimeout = TEMPO_LIMITE
            if (corpo != null) {
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json")
                // doOutput is set before the stream is opened, and toByteArray encodes the body as
                // UTF-8.
                conexao.outputStream.use { it.write(corpo.toByteArray()) }
            }
            // Reading responseCode sends the request, so the body is written before this point.
            val sucesso = conexao.responseCode in 200..299
            val resposta = (if (sucesso) conexao.inputStream else conexao.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            if (!sucesso) {
                // The server's erro field becomes the message. If the body is absent, is not JSON,
                // or has no erro field, the message falls back to the status, for example "HTTP
                // 500".
                throw Exception(resposta?.let { runCatching { TJSONObject.Parse(it).getString("erro") }.getOrNull() }
                    ?: "HTTP ${conexao.responseCode}")
            }
            return TJSONObject.Parse(resposta!!)
        } finally {
            conexao.disconnect()
        }
    }

    companion object {
        const val URL_SERVIDOR = "url_servidor"
        /**
         * Milliseconds, used for both the connect timeout and the read timeout.
         */
        private const val TEMPO_LIMITE = 15000
    }
}
