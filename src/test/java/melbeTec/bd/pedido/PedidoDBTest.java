/*
 * Robolectric tests for the order and conference data-access objects, run against the BaseDados
 * file. Setup is done with raw SQL through sql(), and state is checked through counts read by
 * valor(). The tests cover item sequencing and removal, cursor closing, skipping orders from
 * another module, and cascading deletes with their change rows. They also cover rollback of a
 * failed save, and a conference filled in from its order.
 */
package melbeTec.bd.pedido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import futura.android.basedados.br.BaseDados;
import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoConferenciaVendaItem;
import melbeTec.model.pedido.PedidoItem;
import melbeTec.model.pedido.PedidoVendaConferencia;

@RunWith(RobolectricTestRunner.class)
public class PedidoDBTest {

    /**
     * Shared instances of the data-access objects under test.
     */
    private final PedidoDB pedidoDB = PedidoDB.getInstance();
    private final PedidoVendaConferenciaDB conferenciaDB = PedidoVendaConferenciaDB.getInstance();

    private static void sql(String sql, Object... args) {
        BaseDados.getInstance().getDatabase().execSQL(sql, args);
    }

    private static int valor(String sql, Object... args) {
        // rawQuery binds only strings, so each argument is converted first.
        String[] texto = new String[args.length];
        for (int i = 0; i < args.length; i++) texto[i] = String.valueOf(args[i]);
        try (Cursor cursor = BaseDados.getInstance().select(sql, texto)) {
            // Fails the test if the query returns no row, instead of reading an empty cursor.
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }

    private Pedido salvarPedido(int itens) throws Exception {
        Pedido pedido = new Pedido();
        // Outside LOADING, items get sequences 1 through n.
        for (int i = 0; i < itens; i++) pedido.AddItem(new PedidoItem());
        pedidoDB.Save(pedido);
        return pedido;
    }

    @Test
    public void salvaCarregaERemoveItens() throws Exception {
        int id = salvarPedido(2).getId();
        // Save must set controle_itens to the item count.
        assertEquals(2, valor("select controle_itens from pedido where _id = ?", id));
        // Items must be saved with modulo_origem 0, the SERVER ordinal.
        assertEquals(2, valor("select count(*) from pedido_item where fk_pedido = ? and modulo_origem = 0", id));

        Pedido lido = new Pedido();
        pedidoDB.getPedido(id, lido);
        assertEquals(1, lido.getPedidoItens().get(0).getSequencia());
        lido.RemoveItem(lido.getPedidoItens().get(0));
        // Saving after RemoveItem must delete the removed row.
        pedidoDB.Save(lido);

        Pedido relido = new Pedido();
        pedidoDB.getPedido(id, relido);
        assertEquals(1, relido.getPedidoItens().size());
        // The remaining item keeps sequence 2; nothing is renumbered.
        assertEquals(2, relido.getPedidoItens().get(0).getSequencia());
        relido.AddItem(new PedidoItem());
        // A new item gets the maximum plus one: 2 + 1 = 3.
        assertEquals(3, relido.getPedidoItens().get(1).getSequencia());
        assertEquals(1, valor("select controle_itens from pedido where _id = ?", id));
        assertEquals(1, valor("select count(*) from pedido_item where fk_pedido = ?", id));
    }

    @Test
    public void getPedidoFechaOsCursores() throws Exception {
        int id = salvarPedido(1).getId();
        // ShadowCloseGuard records objects released unclosed; an unchanged count means getPedido
        // closed every cursor it opened.
        int abertos = ShadowCloseGuard.getErrors().size();
        pedidoDB.getPedido(id, new Pedido());
        assertEquals(abertos, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void pedidoDeOutroModuloNaoCarrega() throws Exception {
        sql("insert into pedido (_id, modulo_origem) values (50, 1)");
        sql("insert into pedido_item (fk_pedido, sequencia) values (50, 1)");
        Pedido pedido = new Pedido();
        // Added before loading, to check that the load clears it.
        pedido.AddItem(new PedidoItem());
        pedidoDB.getPedido(50, pedido);
        assertEquals(0, pedido.getId());
        // An order with modulo_origem 1 must not load, and the list must still be emptied.
        assertEquals(0, pedido.getPedidoItens().size());
    }

    @Test
    public void deleteRemovePedidoItensEAlteracoes() throws Exception {
        int id = salvarPedido(2).getId();
        // One change row for the order and one for each of its two items.
        assertEquals(3, valor("select count(*) from change"));
        pedidoDB.Delete(id);
        assertEquals(0, valor("select count(*) from pedido"));
        assertEquals(0, valor("select count(*) from pedido_item"));
        // Delete must remove the order's change rows as well as its items.
        assertEquals(0, valor("select count(*) from change"));

        int referenciado = salvarPedido(0).getId();
        // The conference references the order without a cascade, so the delete is rejected.
        sql("insert into pedido_conferencia (fk_pedido) values (?)", referenciado);
        try {
            pedidoDB.Delete(referenciado, false);
            fail();
        } catch (Exception ex) {
            // The message must be the text from formatDoisPontos joined to the SQLite error, which
            // contains FOREIGN KEY.
            assertTrue(ex.getMessage(), ex.getMessage().matches("Erro ao deletar o pedido: .*FOREIGN KEY.*"));
        }
        // A delete called with false must restore replication to true, even when it fails.
        assertTrue(BaseDados.getInstance().getReplicacao());
    }

    @Test
    public void saveQueFalhaNaoGravaNada() throws Exception {
        // Every item insert aborts, so the order insert before it must be rolled back too.
        sql("create trigger falha before insert on pedido_item begin select raise(abort, 'falha'); end");
        try {
            salvarPedido(1);
            fail();
        } catch (Exception esperado) {
            assertEquals(0, valor("select count(*) from pedido"));
        }
    }

    @Test
    public void conferenciaCompletaComDadosDoPedido() throws Exception {
        sql("insert into pedido (_id, quantidade_volume, especie) values (8, 4, 'CAIXA')");
        PedidoVendaConferencia vazia = new PedidoVendaConferencia();
        vazia.setPedidoInteger(8);
        PedidoConferenciaVendaItem item = new PedidoConferenciaVendaItem();
        item.setProdutoInteger(77);
        vazia.AddItem(item);
        // With false, no change rows are written.
        conferenciaDB.Save(vazia, false);
        assertEquals(0, valor("select count(*) from change"));

        PedidoVendaConferencia lida = new PedidoVendaConferencia();
        conferenciaDB.getPedidoConferencia(vazia.getId(), lida);
        assertEquals(Integer.valueOf(8), lida.getPedidoInteger());
        // Volume and kind left empty must be filled in from order 8.
        assertEquals(Integer.valueOf(4), lida.getQuantidadeVolume());
        assertEquals("CAIXA", lida.getEspecie());
        assertEquals(Integer.valueOf(77), lida.getPedidoConferenciaItens().get(0).getProdutoInteger());

        PedidoVendaConferencia preenchida = new PedidoVendaConferencia();
        preenchida.setPedidoInteger(8);
        preenchida.setQuantidadeVolume(2);
        preenchida.setEspecie("FARDO");
        conferenciaDB.Save(preenchida, true);
        // With true, exactly one change row is logged for the header.
        assertEquals(1, valor("select count(*) from change where table_name = 'pedido_conferencia'"));
        lida = new PedidoVendaConferencia();
        conferenciaDB.getPedidoConferencia(preenchida.getId(), lida);
        // Values given explicitly must win over the order's values.
        assertEquals(Integer.valueOf(2), lida.getQuantidadeVolume());
        assertEquals("FARDO", lida.getEspecie());

        conferenciaDB.Delete(vazia.getId());
        conferenciaDB.Delete(preenchida.getId(), false);
        assertEquals(0, valor("select count(*) from pedido_conferencia"));
        // Items must go through the cascade from pedido_conferencia.
        assertEquals(0, valor("select count(*) from pedido_conferencia_item"));
        // Deleting must also remove the change rows that the saves logged.
        assertEquals(0, valor("select count(*) from change"));
    }
}
