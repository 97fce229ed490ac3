/*
 * Loads, deletes and saves an order and its items through the shared BaseDados instance. getPedido
 * fills a Pedido supplied by the caller from the pedido row and then from its pedido_item rows.
 * Save writes the header and the items in one transaction. Delete removes the order row and the
 * change entries kept for the order and its items.
 */
package melbeTec.bd.pedido;

import android.database.Cursor;

import br.com.futura.genericmodel.R;
import br.com.futura.lib.tipo.TiposComum;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;

public class PedidoDB {


    /**
     * Created lazily by getInstance. Because the field is protected, a subclass can assign its own
     * instance.
     */
    protected static PedidoDB instance;

    protected PedidoDB() {
    }

    public static PedidoDB getInstance() {
        if (instance == null) {
            instance = new PedidoDB();
        }
        return instance;
    }


    public void getPedido(Integer idPedido, Pedido p) throws Exception {
        getPedido(idPedido, p, TiposComum.Modulo.SERVER);
    }

    /**
     * Items are cleared before loading, so a missing or failed load leaves p without items.
     * SetListItens in the outer finally runs on every path, including the early return when LoadDB
     * finds nothing.
     */
    public void getPedido(Integer idPedido, Pedido p, TiposComum.Modulo moduloOrigem) throws Exception {

        if (moduloOrigem == null) {
            moduloOrigem = TiposComum.Modulo.SERVER;
        }

        p.LimpaItens();
        try {
            // coalesce treats a null modulo_origem as SERVER, so such rows match only when
            // moduloOrigem is SERVER.
            boolean result = p.LoadDB("_id = " + idPedido + " and coalesce(modulo_origem, " + TiposComum.Modulo.SERVER.ordinal() + ") = " + moduloOrigem.ordinal());
            if (!result) {
                return;
            }

            BaseDados baseDados = BaseDados.getInstance();
            Cursor cursor = baseDados.select("select * from pedido_item where fk_pedido = ? order by sequencia", new String[]{String.valueOf(idPedido)});
            try {
                // LOADING is held while items are added, and BROWSING is restored in the finally
                // even if an item fails to load.
                p.setState(BaseCadastro.BaseCadastroState.LOADING);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PedidoItem item = new PedidoItem();
                        item.LoadDB(cursor);
                        p.AddItem(item);
                    }
                    while (cursor.moveToNext());
                }

            } finally {
                p.setState(BaseCadastro.BaseCadastroState.BROWSING);
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            p.SetListItens();

        }
    }

    public void Delete(Integer idPedido) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        int retorno = baseDados.delete("pedido", "_id = ?", new String[]{String.valueOf(idPedido)});
        // Only a failed delete of the order row aborts the call. The change-table deletes below
        // run afterwards, and their results are not checked.
        if (retorno == baseDados.getCodigoErro()) {
            throw new Exception(FuncoesUteis.formatDoisPontos(R.string.erro_deletar_pedido, baseDados.getUltimoErro().Menssage));
        }
        // Change entries of the items are keyed by the order id in pk_master_value, not by their
        // own ids.
        baseDados.delete("change", "table_name = ? and pk_value = ?", new String[]{"pedido", String.valueOf(idPedido)});
        baseDados.delete("change", "table_name = ? and pk_master_value = ?", new String[]{"pedido_item", String.valueOf(idPedido)});

    }


    public void Delete(Integer idPedido, Boolean removerReceb) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        // The current replication setting is put back in the finally, so the temporary
        // removerReceb value does not outlast this call, even when Delete throws.
        Boolean replicacao = baseDados.getReplicacao(); // cache da replicação
        try {
            baseDados.setReplicacao(removerReceb);
            Delete(idPedido);
        } finally {
            baseDados.setReplicacao(replicacao);
        }
    }

    public void Save(Pedido p) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        try {
            baseDados.StartTransaction();
            // The item count is stored on the header before it is saved. Each item then takes the
            // header's id and origin module, so items must be saved after p.Save().
            p.setControleItens(p.getPedidoItens().size());
            p.Save();
            for (PedidoItem item : p.getPedidoItens()) {
                item.setFk_pedidoInteger(p.getId());
                item.setModuloOrigem(p.getModuloOrigem());
                item.Save();
            }

            // deleta somente os que ja estão no banco de dados
            for (PedidoItem item : p.getPedidoItensDeletados()) {
                // Items with id 0 were never stored, so they are dropped without a delete.
                if (item.getId() != 0) {
                    item.Delete();
                }
            }
            baseDados.CommitTransaction();
        } catch (Exception ex) {
            // A failure in the header, the items or the deletions rolls back the whole transaction
            // and rethrows the original exception.
            baseDados.RollbackTransaction();
            throw ex;
        }
    }
}
