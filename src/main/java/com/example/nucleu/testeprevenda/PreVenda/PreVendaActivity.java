/*
 * Runs a pre-sale screen against a SQL Server database: the user searches products, fills an item
 * form, adds items to the order named by the control number, removes items by long press and saves
 * the order total. One ListView has two modes, product search results (PreVenda) and cart lines
 * (PreVendaCar). The ListaProdutos and ListaCarrinho flags record which mode is showing, so the
 * click handlers cast rows correctly. Search handlers write the shared query field,
 * carregaProdutos runs it through PreVendaDAO, and Carrinho rebuilds the cart and passes its last
 * row to PreVendaHelper for the total.
 */
package com.example.nucleu.testeprevenda.PreVenda;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nucleu.testeprevenda.Conexao;
import com.example.nucleu.testeprevenda.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PreVendaActivity extends AppCompatActivity {


    /**
     * Connection settings are copied from the Conexao extra in onCreate and rebuilt into a jTDS
     * URL by every database call.
     */
    private String usuario;
    private String senha;
    private String servidor;
    private String banco;
    /**
     * Chooses the search mode: 'codproduto' makes the search button do an exact code lookup, and
     * any other value makes it search by description.
     */
    private String CampoPesquisa;
    /**
     * Holds the SQL shared by carregaProdutos and Carrinho. The search handlers write it and
     * Carrinho overwrites it with the cart query, so it must be rebuilt before every product
     * search.
     */
    private String query;
    /**
     * Written into every inserted item as empresa and codusuario.
     */
    public String codEmpresa;
    public String codUsuario;
    /**
     * Row count of the cart adapter, used to reach the last row, which holds the running total.
     */
    private int TotalItem;

    private PreVendaHelper helper;

    /**
     * True while listPro shows product search results, and the item click handler acts only then.
     * It is always set together with ListaCarrinho to the opposite value, and both start false.
     */
    private boolean ListaProdutos;
    private boolean ListaCarrinho;

    ListView listPro;

    EditText edtCodigoPro;
    EditText edtDescricaoPro;
    EditText CodigoPre;
    EditText DescricaoPre;
    EditText ValorPre;
    EditText QuantidadePre;
    TextView txtCodigo;
    TextView txtDescricao;
    TextView txtTotal;
    TextView lblTotal;
    ImageButton btnAdcPre;
    ImageButton btnBuscarPre;
    EditText edtControle;
    Button btnExclui;
    ImageButton btnSalvar;

    /**
     * Reset to false by carregaProdutos and Carrinho before each list load, and read by the item
     * click handler.
     */
    Boolean visiList;
    String CodigoLista;
    String DescricaoLista;
    String QuantidadeLista;
    String ValorLista;
    String ControleLista;
    String controle = "";

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prevenda);

        // The launching intent must carry a Conexao under the key 'conexao'; without it the next
        // line fails.
        Conexao conexao = getIntent().getParcelableExtra("conexao");
        servidor = conexao.servidor;
        banco = conexao.banco;
        usuario = conexao.usuario;
        senha = conexao.senha;
        codEmpresa = conexao.codEmpresa;
        codUsuario = conexao.codUsuario;

        // Created after setContentView because the helper looks up its views in this layout.
        helper = new PreVendaHelper(this);

        // Permite acesso ao banco na thread principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // CodigoPre and edtCodigoPro are the same view, as are DescricaoPre and edtDescricaoPro,
        // so writing through either name changes the same field.
        CodigoPre = findViewById(R.id.edtCodigoPro);
        DescricaoPre = findViewById(R.id.edtDescricaoPro);
        ValorPre = findViewById(R.id.edtValorPro);
        QuantidadePre = findViewById(R.id.edtQuantidadePro);
        edtCodigoPro = findViewById(R.id.edtCodigoPro);
        edtDescricaoPro = findViewById(R.id.edtDescricaoPro);
        btnBuscarPre = findViewById(R.id.btnBuscarPre);
        edtControle = findViewById(R.id.edtControlePro);
        txtTotal = findViewById(R.id.txtTotalPre);
        lblTotal = findViewById(R.id.lblTotal);
        btnExclui = findViewById(R.id.btnExclui);
        // Searches use the description until txtCodigo is tapped.
        CampoPesquisa = "descricao";

        btnAdcPre = findViewById(R.id.btnAdcPre);

        btnExclui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the item form; the control number and the cart in the database are
                // left as they are.
                edtCodigoPro.setText("");
                edtDescricaoPro.setText("");
                QuantidadePre.setText("");
                ValorPre.setText("");
            }
        });

        btnSalvar = findViewById(R.id.btnSalvar);
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the tipo 'M' order whose numero is the control number as 'Em Uso' and
                // stores the cart total as its value.
                try {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                    String cn = "jdbc:jtds:sqlserver://" + servidor + ";port=1433;databaseName=" + banco
                            + ";user=" + usuario + ";password=" + senha;
                    Connection connection = DriverManager.getConnection(cn);

                    // Undoes the currency format written by PreVendaHelper.preencheTotal, for
                    // example 'R$ 1.234,56' becomes '1234.56'. This assumes the device formats
                    // currency with R$, dot grouping and comma decimals.
                    String Valor = txtTotal.getText().toString().trim().replace("R$", "").
                            replace("\u00A0", "").replace(".", "").replace(",", ".");
                    double dValor = Double.parseDouble(Valor);
                    String gravaPedido = "update nPEDIDO SET STATUS = 'Em Uso', valor = ? WHERE tipo = 'M' and numero = ?";
                    PreparedStatement statement = connection.prepareStatement(gravaPedido);
                    statement.setDouble(1, dValor);
                    statement.setString(2, edtControle.getText().toString().trim());
                    statement.execute();

                    // The control number is cleared too, so the Carrinho call below runs with an
                    // empty control number.
                    edtDescricaoPro.setText("");
                    edtControle.setText("");
                    edtCodigoPro.setText("");
                    QuantidadePre.setText("");
                    ValorPre.setText("");
                    txtTotal.setText("RS 0,00");
                    listPro.setVisibility(View.INVISIBLE);
                    Carrinho();
                    connection.close();
                    Toast.makeText(PreVendaActivity.this, "Pré-Venda Criada com Sucesso!", Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {
                    // Any failure, such as a total that does not parse or a connection error, is
                    // only reported in a toast.
                    Toast.makeText(PreVendaActivity.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        listPro = findViewById(R.id.listPro);
        listPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int posicao, long id) {

                // Only product search rows are PreVenda, and this flag guards the cast below.
                if (ListaProdutos == true) {

                    if (visiList == false) {
                        PreVenda preVenda = (PreVenda) listPro.getItemAtPosition(posicao);

                        if (preVenda != null) {
                            // Fills code, description and price from the chosen product, defaults
                            // the quantity to 1 and disables editing of the price.
                            helper.preencheFormulario(preVenda);
                            QuantidadePre.setText("1");
                            ValorPre.setEnabled(false);
                        }

                        listPro.setVisibility(View.INVISIBLE);
                    } else {
                        visiList = false;
                        listPro.setVisibility(View.INVISIBLE);
                        ValorPre.setEnabled(false);
                    }
                }
            }
        });

        listPro.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> lista, View view, int position, long id) {

                // Only cart rows are PreVendaCar. ListaCarrinho is true only after an item was
                // added, and it turns false again on the next search.
                if (ListaCarrinho == false) {
                    return false;
                }
                PreVendaCar preVendaCar = (PreVendaCar) listPro.getItemAtPosition(position);

                // The line is copied into the form first because the DELETE below reads the
                // product code from edtCodigoPro.
                QuantidadePre.setText(String.valueOf(preVendaCar.getqtd()));
                ValorPre.setText(preVendaCar.getValor());
                edtCodigoPro.setText(String.valueOf(preVendaCar.getCodigo()));
                DescricaoPre.setText(preVendaCar.getDescricao());

                try {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                    String cn = "jdbc:jtds:sqlserver://" + servidor + ";port=1433;databaseName=" + banco
                            + ";user=" + usuario + ";password=" + senha;
                    Connection connection = DriverManager.getConnection(cn);

                    // Matches by product code and control number, so it removes every 'EM USO'
                    // line of that product in the order, not just the pressed row.
                    String excluiItem = "DELETE nITEM_PEDIDO WHERE CODPRODUTO = ? AND NUMERO = ? AND STATUS = 'EM USO'";
                    PreparedStatement statement = connection.prepareStatement(excluiItem);
                    statement.setString(1, edtCodigoPro.getText().toString().trim());
                    statement.setString(2, edtControle.getText().toString().trim());
                    statement.execute();

                    // Carrinho then writes the total of the remaining lines, or 'R$ 0,00' when
                    // none remain.
                    txtTotal.setText("RS 0,00");
                    Carrinho();
                    connection.close();

                } catch (Exception ex) {
                    Toast.makeText(PreVendaActivity.this, ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }

                // Returning false leaves the long press unconsumed, so a click may follow. The
                // click handler ignores it because ListaProdutos is false whenever ListaCarrinho
                // is true.
                return false;
            }
        });

        btnBuscarPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flags are set before loading so that later item clicks treat rows as
                    // products. txtCodigo and txtDescricao are assigned further down in onCreate,
                    // which has finished before any click arrives.
                    ListaProdutos = true;
                    ListaCarrinho = false;
                    // Monta a consulta com o campo escolhido e o que está digitado agora
                    (CampoPesquisa.equals("codproduto") ? txtCodigo : txtDescricao).callOnClick();
                    carregaProdutos();
                } catch (Exception ex) {
                    Toast.makeText(PreVendaActivity.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        txtCodigo = findViewById(R.id.txtCodigo);
        txtCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtDescricaoPro.setHint("Pesquisa Por Código");
                CampoPesquisa = "codproduto";
                // Exact match on the typed code. Doubling single quotes keeps the text inside the
                // SQL literal, for example AB'C is sent as 'AB''C'.
                query = "select codproduto,descricao,saldo,preco1  from nProduto where " + CampoPesquisa + " = '" + edtCodigoPro.getText().toString().replace("'", "''") + "'";
            }
        });

        txtDescricao = findViewById(R.id.txtDescricao);
        txtDescricao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtDescricaoPro.setHint("Pesquisa Por Descrição");
                CampoPesquisa = "descricao";
                // Matches the typed text anywhere in descricao, so 'cafe' finds every description
                // containing it, with results sorted by description.
                query = "select codproduto,descricao,saldo,preco1  from nProduto where " + CampoPesquisa + " like '%" + edtDescricaoPro.getText().toString().replace("'", "''") + "%' order by " + CampoPesquisa;
            }
        });

        btnAdcPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is read as text. Quantity and value are bound as strings, so their
                // conversion to numbers is left to the database.
                String numero = edtControle.getText().toString().trim();
                String codProduto = edtCodigoPro.getText().toString().trim();
                String descricao = edtDescricaoPro.getText().toString().trim();
                String quantidade = QuantidadePre.getText().toString().trim();
                String valor = ValorPre.getText().toString().trim();

                try {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");

                    String cn = "jdbc:jtds:sqlserver://" + servidor + ";port=1433;databaseName=" + banco
                            + ";user=" + usuario + ";password=" + senha;

                    Connection connection = DriverManager.getConnection(cn);
                    // Only checks that a non-blocked tipo 'M' order with this control number
                    // exists; none of its columns are read.
                    PreparedStatement statement = connection.prepareStatement("SELECT * FROM nPEDIDO WHERE numero  = ? AND STATUS <> 'BLOQUEADA' and TIPO = 'M'");
                    statement.setString(1, numero);

                    ResultSet resultado = statement.executeQuery();

                    if (resultado.next()) {
                        try {
                            String gravaPedido = "INSERT INTO nITEM_PEDIDO (tipo,numero,codproduto,codusuario,descricao,qtd,valor,status,empresa,id_pedido) VALUES ('M',?,?,?,?,?,?,'EM USO',?,?)";
                            PreparedStatement insere = connection.prepareStatement(gravaPedido);
                            insere.setString(1, numero);
                            insere.setString(2, codProduto);
                            insere.setString(3, codUsuario);
                            insere.setString(4, descricao);
                            insere.setString(5, quantidade);
                            insere.setString(6, valor);
                            insere.setString(7, codEmpresa);
                            // The control number fills both numero and id_pedido.
                            insere.setString(8, numero);
                            insere.execute();
                        } catch (Exception ex) {
                            Toast.makeText(PreVendaActivity.this, ex.toString(), Toast.LENGTH_SHORT).show();
                            // On an insert failure the connection is closed and the form is kept,
                            // so the item can be corrected and added again.
                            connection.close();
                            return;
                        }

                        // edtControle is not cleared, so further items go to the same order.
                        edtDescricaoPro.setText("");
                        edtCodigoPro.setText("");
                        QuantidadePre.setText("");
                        ValorPre.setText("");
                        txtTotal.setText("RS 0,00");
                        // Switches listPro to cart mode before Carrinho replaces its adapter.
                        ListaProdutos = false;
                        ListaCarrinho = true;
                        Carrinho();
                    } else {
                        Toast.makeText(PreVendaActivity.this, "Controle não cadastrado!", Toast.LENGTH_SHORT).show();
                    }
                    connection.close();

                } catch (Exception ex) {
                    Toast.makeText(PreVendaActivity.this, ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs the current query through PreVendaDAO and shows the matching products. On an empty
     * result the list keeps its previous adapter and visibility.
     */
    public void carregaProdutos() throws SQLException, ClassNotFoundException {

        PreVendaDAO dao = new PreVendaDAO(this);
        visiList = false;
        List<PreVenda> preVendas = dao.buscaPre(servidor, banco, usuario, senha, query);
        if (!preVendas.isEmpty()) {
            ArrayAdapter<PreVenda> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, preVendas);
            listPro.setAdapter(adapter1);
            listPro.setVisibility(View.VISIBLE);
        }

        // buscaPre has already closed its JDBC connection; this only closes the helper itself.
        dao.close();
    }

    /**
     * Rebuilds the cart for the control number in edtControle and updates txtTotal through the
     * helper.
     */
    public void Carrinho() throws SQLException, ClassNotFoundException {
        PreVendaDAO dao = new PreVendaDAO(this);
        visiList = false;

        // Groups by every selected column including chavecontrole, so each row's subtotal is
        // qtd*valor for that one line.
        query = "select chavecontrole,codproduto,descricao,valor,qtd, sum(qtd*valor) as subtotal from nITEM_PEDIDO where numero = '" + edtControle.getText().toString().trim().replace("'", "''") + "' and tipo = 'M' and status = 'EM USO' group by chavecontrole,codproduto,descricao,valor,qtd";

        List<PreVendaCar> carre = dao.CarregaLista(servidor, banco, usuario, senha, query);
        if (!carre.isEmpty()) {
            ArrayAdapter<PreVendaCar> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carre);
            listPro.setAdapter(adapter2);
            listPro.setVisibility(View.VISIBLE);
            // A new DAO is created on every call, so its running total starts at zero and covers
            // only this cart.
            TotalItem = listPro.getAdapter().getCount();
            // O último item traz o total acumulado do carrinho
            PreVendaCar pres = (PreVendaCar) listPro.getItemAtPosition(TotalItem - 1);
            if (carre != null) {
                helper.preencheTotal(pres);
            }
        } else {
            listPro.setVisibility(View.INVISIBLE);
            // Empty cart: the list is hidden and the total is reset directly.
            txtTotal.setText("R$ 0,00");
        }
        dao.close();
    }
}
