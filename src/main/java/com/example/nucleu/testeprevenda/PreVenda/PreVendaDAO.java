/*
 * Reads pre-sale data from SQL Server through jTDS: buscaPre maps product search rows to PreVenda,
 * and CarregaLista maps cart lines to PreVendaCar while adding up their subtotals. Both run an SQL
 * string built by the caller, on a connection opened and closed within the call. The class is a
 * SQLiteOpenHelper, but the methods shown never use the local SQLite database.
 */
package com.example.nucleu.testeprevenda.PreVenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PreVendaDAO extends SQLiteOpenHelper {

    /**
     * Running sum of cart subtotals. It is never reset, so each new cart total needs a fresh
     * instance, which is what Carrinho does.
     */
    private double TotalPre;

    public PreVendaDAO(Context context) {
        // Local database 'dados' at version 8; onCreate and onUpgrade create nothing.
        super(context, "dados",  null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public List<PreVenda> buscaPre(String servidor,String banco, String usuario, String senha,String query) throws ClassNotFoundException,SQLException{
        Class.forName("net.sourceforge.jtds.jdbc.Driver");

        String cn = "jdbc:jtds:sqlserver://" +servidor+ ";port=1433;databaseName=" + banco
                + ";user=" + usuario + ";password=" + senha;

        // try-with-resources closes the connection on return or on an exception.
        try (Connection connection = DriverManager.getConnection(cn)) {
            Statement statement = connection.createStatement();

            ResultSet resultSet = statement.executeQuery(query);

            List<PreVenda> prev = new ArrayList<PreVenda>();

            while (resultSet.next()){
                PreVenda prev1 = new PreVenda();
                // JDBC matches column labels case-insensitively, so 'CodProduto' reads the
                // codproduto column. The price comes from preco1 and is kept as text.
                prev1.setCodigo(resultSet.getLong("CodProduto"));
                prev1.setDescricao(resultSet.getString("descricao"));
                prev1.setValor(resultSet.getString("preco1"));
                prev.add(prev1);
            }
            return prev;
        }

    }

    public List<PreVendaCar> CarregaLista(String servidor,String banco, String usuario, String senha,String query) throws ClassNotFoundException,SQLException{
        Class.forName("net.sourceforge.jtds.jdbc.Driver");

        String cn = "jdbc:jtds:sqlserver://" +servidor+ ";port=1433;databaseName=" + banco
                + ";user=" + usuario + ";password=" + senha;

        try (Connection connection = DriverManager.getConnection(cn)) {
            Statement statement = connection.createStatement();

            ResultSet resultSet = statement.executeQuery(query);
            List<PreVendaCar> carre = new ArrayList<PreVendaCar>();

            while (resultSet.next()){
                PreVendaCar carre1 = new PreVendaCar();
                carre1.setCodigo(resultSet.getLong("CodProduto"));
                carre1.setDescricao(resultSet.getString("descricao"));
                carre1.setValor(resultSet.getString("valor"));
                carre1.setqtd(resultSet.getString("qtd"));
                carre1.setSubtotal(resultSet.getString("subtotal"));

                // Each row stores the sum so far: subtotals 10.0 and 5.5 give TotalPre values
                // '10.0' and then '15.5', so the last row holds the cart total.
                TotalPre = TotalPre + Double.parseDouble(resultSet.getString("subtotal"));
                carre1.setTotalPre(String.valueOf(TotalPre));
                carre.add(carre1);
            }
            return carre;
        }
    }
}
