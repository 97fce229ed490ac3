/*
 * Product line of a conference. Its foreign key to the conference doubles as the master id in
 * change rows.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.sistema.BaseCadastro;

public class PedidoConferenciaVendaItem extends BaseCadastro {

    private Integer fk_pedido_conferencia;
    private Integer produto;

    @Override
    protected String getTabela() {
        return "pedido_conferencia_item";
    }

    @Override
    protected void lerCampos(Cursor cursor) {
        fk_pedido_conferencia = getInteger(cursor, "fk_pedido_conferencia");
        // The fk_produto column maps to the produto field.
        produto = getInteger(cursor, "fk_produto");
    }

    @Override
    protected void gravarCampos(ContentValues valores) {
        valores.put("fk_pedido_conferencia", fk_pedido_conferencia);
        valores.put("fk_produto", produto);
    }

    @Override
    protected Integer getIdMestre() {
        // Links this item's change rows to its conference.
        return fk_pedido_conferencia;
    }

    public Integer getProdutoInteger() {
        return produto;
    }

    public void setProdutoInteger(Integer produto) {
        this.produto = produto;
    }

    /**
     * Required before saving; pedido_conferencia_item.fk_pedido_conferencia is enforced as a
     * foreign key.
     */
    public void setFk_pedido_conferenciaInteger(Integer fk_pedido_conferencia) {
        this.fk_pedido_conferencia = fk_pedido_conferencia;
    }
}
