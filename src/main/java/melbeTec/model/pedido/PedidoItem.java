/*
 * Order line. It stores its header id, its position and its module, and the header id is used as
 * the master id in change rows.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.futura.lib.tipo.TiposComum;
import futura.android.basedados.br.sistema.BaseCadastro;

public class PedidoItem extends BaseCadastro {

    private Integer fk_pedido;
    private int sequencia;
    private TiposComum.Modulo moduloOrigem;

    @Override
    protected String getTabela() {
        return "pedido_item";
    }

    @Override
    protected void lerCampos(Cursor cursor) {
        fk_pedido = getInteger(cursor, "fk_pedido");
        sequencia = cursor.getInt(cursor.getColumnIndexOrThrow("sequencia"));
        Integer modulo = getInteger(cursor, "modulo_origem");
        // NULL stays null here, whereas Pedido maps NULL to SERVER.
        moduloOrigem = modulo == null ? null : TiposComum.Modulo.values()[modulo];
    }

    @Override
    protected void gravarCampos(ContentValues valores) {
        valores.put("fk_pedido", fk_pedido);
        valores.put("sequencia", sequencia);
        // A null module is written as SQL NULL.
        valores.put("modulo_origem", moduloOrigem == null ? null : moduloOrigem.ordinal());
    }

    @Override
    protected Integer getIdMestre() {
        // Links this item's change rows to its order.
        return fk_pedido;
    }

    public void setFk_pedidoInteger(Integer fk_pedido) {
        this.fk_pedido = fk_pedido;
    }

    public int getSequencia() {
        return sequencia;
    }

    /**
     * Package-private, so only classes in this package, such as Pedido.AddItem, assign the
     * sequence.
     */
    void setSequencia(int sequencia) {
        this.sequencia = sequencia;
    }

    public void setModuloOrigem(TiposComum.Modulo moduloOrigem) {
        this.moduloOrigem = moduloOrigem;
    }
}
