/*
 * Loads, deletes and saves an order conference and its items through the shared BaseDados
 * instance. Loading reads the conference header, its order id, delivery data taken from that
 * order, and one item per pedido_conferencia_item row. Save writes the header and the items in one
 * transaction, passing the same replication flag to each.
 */
package melbeTec.bd.pedido;

import android.database.Cursor;

import br.com.futura.genericmodel.R;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import melbeTec.model.pedido.PedidoConferenciaVendaItem;
import melbeTec.model.pedido.PedidoVendaConferencia;

public class PedidoVendaConferenciaDB {


    protected static PedidoVendaConferenciaDB instance;

    protected PedidoVendaConferenciaDB() {
    }

    public static PedidoVendaConferenciaDB getInstance() {
        if (instance == null) {
            instance = new PedidoVendaConferenciaDB();
        }
        return instance;
    }


    /**
     * The steps must run in this order: header, then order id, then delivery fields that need that
     * id, then items.
     */
    public void getPedidoConferencia(Integer conferencia, PedidoVendaConferencia p) throws Exception {
        p.LoadDB(conferencia);

        BaseDados baseDados = BaseDados.getInstance();
        // The order id is read with a separate query and set on p before popularEntregaPedido
        // reads it back.
        Cursor cursor = baseDados.select("select fk_pedido from pedido_conferencia where _id = ? ", new String[]{String.valueOf(conferencia)});
        try {
            p.setState(BaseCadastro.BaseCadastroState.LOADING);
            if (cursor != null && cursor.moveToFirst()) {
                p.setPedidoInteger(cursor.getInt(0));
            }

        } finally {
            p.setState(BaseCadastro.BaseCadastroState.BROWSING);
            if (cursor != null) {
                cursor.close();
            }
        }
        popularEntregaPedido(p);

        cursor = baseDados.select("select _id, fk_produto from pedido_conferencia_item where fk_pedido_conferencia = ?", new String[]{String.valueOf(conferencia)});
        try {
            p.setState(BaseCadastro.BaseCadastroState.LOADING);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PedidoConferenciaVendaItem item = new PedidoConferenciaVendaItem();
                    // Each item loads itself by its own _id, and its product is then set from the
                    // fk_produto column of the same row.
                    item.LoadDB(cursor.getInt(0));
                    item.setProdutoInteger(cursor.getInt(1));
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


    }

    /**
     * Fills the volume count and especie from the linked order only where the conference has none.
     * For example, a conference with volume 0 and an order with volume 3 ends with 3, while a
     * conference volume of 2 is kept. Nothing changes when the order id is null or the order row
     * is missing.
     */
    private void popularEntregaPedido(PedidoVendaConferencia p) throws Exception {
        Integer idPedido = p.getPedidoInteger();
        if(idPedido != null) {
            Cursor cursor = BaseDados.getInstance().select("select quantidade_volume, especie from pedido where _id = ?", new String[]{String.valueOf(idPedido)});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    if (p.getQuantidadeVolume() == null || p.getQuantidadeVolume() == 0) {
                        p.setQuantidadeVolume(cursor.getInt(0));
                    }
                    // A blank or whitespace-only especie counts as empty.
                    if (p.getEspecie() == null || p.getEspecie().trim().equals("")) {
                        p.setEspecie(cursor.getString(1));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void Delete(Integer id) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        int retorno = baseDados.delete("pedido_conferencia", "_id = ?", new String[]{String.valueOf(id)});
        // Only a failed delete of the conference row aborts the call. The change-table cleanup
        // below is not checked.
        if (retorno == baseDados.getCodigoErro()) {
            throw new Exception(FuncoesUteis.formatDoisPontos(R.string.erro_deletar_pedido, baseDados.getUltimoErro().Menssage));
        }
        baseDados.delete("change", "table_name = ? and pk_value = ?", new String[]{"pedido_conferencia", String.valueOf(id)});
        // Change entries of the items are keyed by the conference id in pk_master_value.
        baseDados.delete("change", "table_name = ? and pk_master_value = ?", new String[]{"pedido_conferencia_item", String.valueOf(id)});

    }


    public void Delete(Integer id, Boolean removerReceb) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        // The previous replication setting is restored in the finally, even when Delete throws.
        Boolean replicacao = baseDados.getReplicacao(); // cache da replicação
        try {
            baseDados.setReplicacao(removerReceb);
            Delete(id);
        } finally {
            baseDados.setReplicacao(replicacao);
        }
    }

    public void Save(PedidoVendaConferencia p, boolean replicacao) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        try {
            baseDados.StartTransaction();
            p.Save(replicacao);
            // Items take the conference id after the header is saved, and each is saved with the
            // same replicacao flag as the header.
            for (PedidoConferenciaVendaItem item : p.getPedidoConferenciaItens()) {
                item.setFk_pedido_conferenciaInteger(p.getId());
                item.Save(replicacao);
            }

            baseDados.CommitTransaction();
        } catch (Exception ex) {
            // Any failure rolls back the header and all items together, then rethrows the original
            // exception.
            baseDados.RollbackTransaction();
            throw ex;
        }
    }
}
