/*
 * Conference header for an order, holding the order id, the volume count and the kind of package.
 * It keeps its items in memory through AddItem. gravarCampos writes only the header columns, and
 * getIdMestre stays null, so change rows mark it as a header.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import futura.android.basedados.br.sistema.BaseCadastro;

public class PedidoVendaConferencia extends BaseCadastro {

    /**
     * Stored in fk_pedido; the schema has no cascade here, so a conference blocks deletion of its
     * order.
     */
    private Integer pedido;
    private Integer quantidadeVolume;
    private String especie;
    /**
     * Not written by gravarCampos; each item is saved as its own row.
     */
    private final List<PedidoConferenciaVendaItem> pedidoConferenciaItens = new ArrayList<>();

    @Override
    protected String getTabela() {
        return "pedido_conferencia";
    }

    @Override
    protected void lerCampos(Cursor cursor) {
        pedido = getInteger(cursor, "fk_pedido");
        quantidadeVolume = getInteger(cursor, "quantidade_volume");
        // getString keeps NULL as null.
        especie = cursor.getString(cursor.getColumnIndexOrThrow("especie"));
    }

    @Override
    protected void gravarCampos(ContentValues valores) {
        valores.put("fk_pedido", pedido);
        valores.put("quantidade_volume", quantidadeVolume);
        valores.put("especie", especie);
    }

    public Integer getPedidoInteger() {
        return pedido;
    }

    public void setPedidoInteger(Integer pedido) {
        this.pedido = pedido;
    }

    public Integer getQuantidadeVolume() {
        return quantidadeVolume;
    }

    public void setQuantidadeVolume(Integer quantidadeVolume) {
        this.quantidadeVolume = quantidadeVolume;
    }

    public String getEspecie() {
        return especie;
    }

    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public List<PedidoConferenciaVendaItem> getPedidoConferenciaItens() {
        return pedidoConferenciaItens;
    }

    public void AddItem(PedidoConferenciaVendaItem item) {
        // Only adds to the list; nothing is linked or saved until the items are saved.
        pedidoConferenciaItens.add(item);
    }
}
