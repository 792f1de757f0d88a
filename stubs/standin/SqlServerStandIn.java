/*
 * Stand-in for the company's SQL Server (test code; the app keeps the real jTDS driver).
 * A java.sql.Driver for the URLs the app builds,
 * jdbc:jtds:sqlserver://SERVER;port=1433;databaseName=DB;user=U;password=P,
 * that hands the SQL to an in-memory H2 database in MODE=MSSQLServer, one per databaseName,
 * kept open while the JVM runs; H2 checks user and password. Loading the class registers it.
 * Like a server, it keeps each session open until the app closes it (H2 would close the ones
 * the garbage collector finds), so tests can count the sessions the app leaves open.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerStandIn implements Driver {

    private static final String PREFIXO = "jdbc:jtds:sqlserver://";
    private static final List<Connection> SESSOES = new ArrayList<>();

    static {
        try {
            DriverManager.registerDriver(new SqlServerStandIn());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties partes = new Properties();
        for (String parte : url.substring(PREFIXO.length()).split(";")) {
            int igual = parte.indexOf('=');
            if (igual > 0) {
                partes.setProperty(parte.substring(0, igual), parte.substring(igual + 1));
            }
        }
        // User and password come only from the URL here and the info argument is ignored, unlike
        // jTDS, which also takes connection properties from the Properties passed to connect.
        Properties login = new Properties();
        login.setProperty("user", partes.getProperty("user", ""));
        login.setProperty("password", partes.getProperty("password", ""));
        Connection sessao = new org.h2.Driver().connect("jdbc:h2:mem:" + partes.getProperty("databaseName")
                + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", login);
        synchronized (SESSOES) {
            SESSOES.add(sessao);
        }
        return sessao;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIXO);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
