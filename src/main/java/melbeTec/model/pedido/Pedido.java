/*
 * Order header. It tracks its items in memory, while deletion and sequencing happen on save.
 * AddItem numbers new items, and RemoveItem moves an item into a pending-deletion list for the
 * next save. While the header is LOADING, loaded items keep their stored numbers, and SetListItens
 * ends a load by clearing the pending list. The module is stored as the Modulo ordinal.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import br.com.futura.lib.tipo.TiposComum;
import futura.android.basedados.br.sistema.BaseCadastro;

public class Pedido extends BaseCadastro {

    /**
     * SERVER has ordinal 0, so a new order is saved with modulo_origem 0.
     */
    private TiposComum.Modulo moduloOrigem = TiposComum.Modulo.SERVER;
    /**
     * Written as controle_itens and assigned from outside through setControleItens.
     */
    private Integer controleItens;
    private final List<PedidoItem> pedidoItens = new ArrayList<>();
    /**
     * Items removed from the list but still in the table until the next save.
     */
    private final List<PedidoItem> pedidoItensDeletados = new ArrayList<>();

    @Override
    protected String getTabela() {
        return "pedido";
    }

    @Override
    protected void lerCampos(Cursor cursor) {
        Integer modulo = getInteger(cursor, "modulo_origem");
        // NULL maps to SERVER; any other value indexes Modulo.values(), so a value outside the
        // enum throws ArrayIndexOutOfBoundsException.
        moduloOrigem = TiposComum.Modulo.values()[modulo == null ? TiposComum.Modulo.SERVER.ordinal() : modulo];
        controleItens = getInteger(cursor, "controle_itens");
    }

    @Override
    protected void gravarCampos(ContentValues valores) {
        valores.put("modulo_origem", moduloOrigem.ordinal());
        valores.put("controle_itens", controleItens);
    }

    public TiposComum.Modulo getModuloOrigem() {
        return moduloOrigem;
    }

    public void setControleItens(Integer controleItens) {
        this.controleItens = controleItens;
    }

    public List<PedidoItem> getPedidoItens() {
        return pedidoItens;
    }

    public List<PedidoItem> getPedidoItensDeletados() {
        return pedidoItensDeletados;
    }

    public void LimpaItens() {
        // Only empties the list and queues no deletions, unlike RemoveItem.
        pedidoItens.clear();
    }

    /**
     * Itens carregados do banco mantêm a sequência gravada; um item novo recebe a próxima.
     */
    public void AddItem(PedidoItem item) {
        if (getState() != BaseCadastroState.LOADING) {
            // Uses the maximum rather than the count. With items 2 and 3 the new item gets 4, and
            // an empty list gives 1.
            int sequencia = 0;
            for (PedidoItem existente : pedidoItens) {
                sequencia = Math.max(sequencia, existente.getSequencia());
            }
            item.setSequencia(sequencia + 1);
        }
        pedidoItens.add(item);
    }

    /**
     * O item sai da lista e é excluído do banco no próximo Save do pedido.
     */
    public void RemoveItem(PedidoItem item) {
        // Matches by equals, which PedidoItem does not override, so removal is by identity. Only
        // an item that was in the list is queued, so a second remove adds nothing.
        if (pedidoItens.remove(item)) {
            pedidoItensDeletados.add(item);
        }
    }

    /**
     * Encerra a carga: a lista carregada é a gravada, nada fica pendente de exclusão.
     */
    public void SetListItens() {
        pedidoItensDeletados.clear();
    }
}
