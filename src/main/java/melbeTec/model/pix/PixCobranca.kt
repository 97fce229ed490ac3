/*
 * Immutable Pix charge as exchanged with the server and kept as JSON. fromSavedJSON reads the keys
 * that toJSON writes, so a charge survives a save and restore. pago and fim are derived for the
 * ViewModel's polling and countdown.
 */
package melbeTec.model.pix

import com.embarcadero.javaandroid.TJSONObject

/**
 * Cobrança Pix como o servidor a devolve: criacao em milissegundos, expiracao em segundos.
 */
data class PixCobranca(
    val txid: String,
    val qrCode: String?,
    val valor: Double,
    val criacao: Long,
    val expiracao: Long,
    val status: String?
) {
    val pago: Boolean
        get() = status == STATUS_CONCLUIDA

    /** Milissegundos em que a cobrança expira. */
    val fim: Long
        get() = criacao + expiracao * 1000

    fun toJSON(): TJSONObject = TJSONObject()
        .addPairs("txid", txid)
        .addPairs("qrcode", qrCode)
        .addPairs("valor", valor)
        .addPairs("criacao", criacao)
        .addPairs("expiracao", expiracao)
        .addPairs("status", status)

    companion object {
        const val STATUS_CONCLUIDA = "CONCLUIDA"

        @JvmStatic
        fun fromSavedJSON(json: TJSONObject) = PixCobranca(
            txid = json.getString("txid")!!,
            qrCode = json.getString("qrcode"),
            valor = json.getDouble("valor"),
            criacao = json.getLong("criacao"),
            expiracao = json.getLong("expiracao"),
            status = json.getString("status")
        )
    }
}
