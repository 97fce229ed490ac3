/*
 * Active-record base class: each subclass maps one table through getTabela, lerCampos and
 * gravarCampos. Loading selects a row into the fields. Save inserts or updates by _id, and Delete
 * removes by _id. When replication is on, each write adds a row to change with the table, the id
 * and the master id from getIdMestre. All access goes through BaseDados.getInstance().
 */
package futura.android.basedados.br.sistema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import futura.android.basedados.br.BaseDados;

/**
 * Base dos cadastros: cada classe filha é um registro de uma tabela, identificado por _id.
 */
public abstract class BaseCadastro {

    public enum BaseCadastroState {
        /**
         * Pedido.AddItem checks LOADING so that items read from the database keep their stored
         * sequence.
         */
        LOADING,
        BROWSING
    }

    private BaseCadastroState state = BaseCadastroState.BROWSING;
    /**
     * 0 means not yet inserted; Save uses this value to choose between insert and update.
     */
    private int id;

    protected abstract String getTabela();

    /**
     * Lê os campos da tabela a partir da linha atual do cursor.
     */
    protected abstract void lerCampos(Cursor cursor);

    /**
     * Fills the column values for insert or update, without _id.
     */
    protected abstract void gravarCampos(ContentValues valores);

    /**
     * Id do registro mestre, gravado em change.pk_master_value; nulo para os cabeçalhos.
     */
    protected Integer getIdMestre() {
        return null;
    }

    public BaseCadastroState getState() {
        return state;
    }

    public void setState(BaseCadastroState state) {
        this.state = state;
    }

    /**
     * @return O id do registro, ou 0 enquanto não foi gravado.
     */
    public int getId() {
        return id;
    }

    /**
     * where is appended as raw SQL; only the first matching row is read, and false means no row
     * matched.
     */
    public boolean LoadDB(String where) {
        return carregar(where, null);
    }

    public boolean LoadDB(Integer id) {
        return carregar("_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Reads the row the cursor is already on; the caller positions the cursor.
     */
    public void LoadDB(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        lerCampos(cursor);
    }

    private boolean carregar(String where, String[] args) {
        // try-with-resources closes the cursor even when lerCampos throws.
        try (Cursor cursor = BaseDados.getInstance().select("select * from " + getTabela() + " where " + where, args)) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            LoadDB(cursor);
            return true;
        }
    }

    public void Save() {
        Save(BaseDados.getInstance().getReplicacao());
    }

    /**
     * Insere quando o id é 0, senão atualiza. Com replicação, registra o registro em change.
     */
    public void Save(boolean replicacao) {
        SQLiteDatabase db = BaseDados.getInstance().getDatabase();
        ContentValues valores = new ContentValues();
        gravarCampos(valores);
        if (id == 0) {
            // insertOrThrow returns the new rowid, narrowed to int. On failure it throws, so id
            // stays 0.
            id = (int) db.insertOrThrow(getTabela(), null, valores);
        } else {
            db.update(getTabela(), valores, "_id = ?", new String[]{String.valueOf(id)});
        }
        // The change row is a separate statement; it is atomic with the write only inside a
        // transaction opened by the caller.
        if (replicacao) {
            registrarAlteracao(db);
        }
    }

    public void Delete() {
        SQLiteDatabase db = BaseDados.getInstance().getDatabase();
        // id is kept after deletion, so the change row can still record it.
        db.delete(getTabela(), "_id = ?", new String[]{String.valueOf(id)});
        if (BaseDados.getInstance().getReplicacao()) {
            registrarAlteracao(db);
        }
    }

    /**
     * Example: PedidoItem 5 of pedido 2 logs ('pedido_item', 5, 2), while a header logs a null
     * master.
     */
    private void registrarAlteracao(SQLiteDatabase db) {
        ContentValues change = new ContentValues();
        change.put("table_name", getTabela());
        change.put("pk_value", id);
        change.put("pk_master_value", getIdMestre());
        db.insertOrThrow("change", null, change);
    }

    protected static Integer getInteger(Cursor cursor, String coluna) {
        int indice = cursor.getColumnIndexOrThrow(coluna);
        // Keeps SQL NULL as null, since getInt cannot return null.
        return cursor.isNull(indice) ? null : cursor.getInt(indice);
    }
}
