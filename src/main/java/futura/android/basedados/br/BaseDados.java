/*
 * Single SQLiteOpenHelper for the order tables and the change log. It is re-created whenever
 * MobileApp's instance changes. onConfigure enables foreign keys on every connection, so the
 * cascades in ESQUEMA apply. delete reports failures as a return code plus a shared message
 * instead of throwing. The replicacao flag tells BaseCadastro whether to log writes in change. The
 * transaction methods wrap the Android calls, and each Start must be paired with Commit or
 * Rollback.
 */
package futura.android.basedados.br;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import futura.android.application.br.MobileApp;

/**
 * Banco SQLite do aplicativo, compartilhado por todas as classes de acesso a dados.
 */
public class BaseDados extends SQLiteOpenHelper {

    private static final String NOME = "vendas.db";
    private static final int VERSAO = 1;
    /**
     * Never a valid row count, so callers can tell a failed delete apart from a count of zero.
     */
    private static final int CODIGO_ERRO = -1;

    /**
     * Run in array order when the file is first created. pedido_item and pedido_conferencia_item
     * cascade from their parents. pedido_conferencia references pedido without a cascade, so
     * deleting a referenced pedido is rejected with a FOREIGN KEY error.
     */
    private static final String[] ESQUEMA = {
            "create table pedido (_id integer primary key autoincrement, modulo_origem integer,"
                    + " controle_itens integer, quantidade_volume integer, especie text)",
            "create table pedido_item (_id integer primary key autoincrement,"
                    + " fk_pedido integer references pedido (_id) on delete cascade,"
                    + " sequencia integer, modulo_origem integer)",
            "create table pedido_conferencia (_id integer primary key autoincrement,"
                    + " fk_pedido integer references pedido (_id), quantidade_volume integer, especie text)",
            "create table pedido_conferencia_item (_id integer primary key autoincrement,"
                    + " fk_pedido_conferencia integer references pedido_conferencia (_id) on delete cascade,"
                    + " fk_produto integer)",
            "create table change (_id integer primary key autoincrement, table_name text,"
                    + " pk_value integer, pk_master_value integer)"
    };

    private static BaseDados instance;

    private final Context context;
    /**
     * Default for BaseCadastro.Save() and Delete(); true means each write also adds a row to
     * change.
     */
    private Boolean replicacao = true;
    /**
     * Shared by every caller; each failing delete overwrites the message, and a successful call
     * leaves it unchanged.
     */
    private final Erro ultimoErro = new Erro();

    public static class Erro {
        public String Menssage;
    }

    private BaseDados(Context context) {
        super(context, NOME, null, VERSAO);
        this.context = context;
    }

    /**
     * A instância pertence à aplicação em execução: uma nova aplicação abre o seu próprio banco.
     */
    public static synchronized BaseDados getInstance() {
        // Compares by identity, so a different Application object gets its own helper on the same
        // file name.
        if (instance == null || instance.context != MobileApp.getInstance()) {
            instance = new BaseDados(MobileApp.getInstance());
        }
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate. SQLite leaves foreign keys off unless
        // they are enabled here.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : ESQUEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // Opens or creates the file on first use; the helper then returns the same open
        // connection.
        return getWritableDatabase();
    }

    public Cursor select(String sql, String[] args) {
        // The caller owns the returned cursor and must close it.
        return getDatabase().rawQuery(sql, args);
    }

    /**
     * @return Quantidade de registros removidos, ou getCodigoErro() quando o banco recusa a
     * exclusão; a mensagem fica em getUltimoErro().
     */
    public int delete(String table, String where, String[] args) {
        try {
            // A rejected delete raises SQLException, for example a foreign key violation, and is
            // turned into the error code here.
            return getDatabase().delete(table, where, args);
        } catch (SQLException ex) {
            ultimoErro.Menssage = ex.getMessage();
            return CODIGO_ERRO;
        }
    }

    public int getCodigoErro() {
        return CODIGO_ERRO;
    }

    public Erro getUltimoErro() {
        return ultimoErro;
    }

    public Boolean getReplicacao() {
        return replicacao;
    }

    public void setReplicacao(Boolean replicacao) {
        this.replicacao = replicacao;
    }

    public void StartTransaction() {
        getDatabase().beginTransaction();
    }

    public void CommitTransaction() {
        // Marks the work successful before ending, so the outermost end commits it.
        getDatabase().setTransactionSuccessful();
        getDatabase().endTransaction();
    }

    public void RollbackTransaction() {
        // Ends without marking success, so the work since StartTransaction is discarded.
        getDatabase().endTransaction();
    }
}
