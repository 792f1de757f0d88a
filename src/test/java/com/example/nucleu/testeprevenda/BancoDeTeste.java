/*
 * Rebuilds the app's database from its schema script for each test and counts its open sessions,
 * so tests can compare counts around an action.
 */
package com.example.nucleu.testeprevenda;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** The company's database on the SQL Server stand-in, made anew from the app's own script. */
public final class BancoDeTeste {

    /**
     * Tests also give these same four values to the service, so the connection details the app
     * receives lead to this database.
     */
    public static final String SERVIDOR = "localhost";
    public static final String BANCO = "LOJA";
    public static final String USUARIO = "sa";
    public static final String SENHA = "segredo";

    private BancoDeTeste() {
    }

    public static Statement novo() throws Exception {
        // Loading this class runs its static block, which registers the driver; getConnection then
        // finds it by the URL prefix.
        Class.forName("standin.SqlServerStandIn");
        Statement banco = DriverManager.getConnection("jdbc:jtds:sqlserver://" + SERVIDOR + ";port=1433;databaseName="
                + BANCO + ";user=" + USUARIO + ";password=" + SENHA).createStatement();
        // The in-memory database lives on while the JVM runs, so everything is dropped before the
        // script recreates the schema.
        banco.execute("DROP ALL OBJECTS");
        banco.execute("RUNSCRIPT FROM 'src/main/sql/prevenda.sql'");
        return banco;
    }

    /** Sessions open on the database, to see whether the app closes its connections. */
    public static int sessoes(Statement banco) throws Exception {
        // The count includes the session held by banco itself, and tests only compare two counts,
        // so that share cancels out.
        try (ResultSet resultado = banco.executeQuery("select count(*) from information_schema.sessions")) {
            resultado.next();
            return resultado.getInt(1);
        }
    }
}
