/*
 * Exercises the pre-sale screen under Robolectric against a fresh database that holds three
 * products and open order 500. Each test starts the screen with a Conexao to that database.
 * Helpers type into fields, search a product by code, pick the first result, set a quantity and
 * add it, then read the list, the form and the tables back. The same ListView shows either search
 * results or cart lines, both read as PreVenda. Session counts taken before and after an action
 * check that the screen closes its connections.
 */
package com.example.nucleu.testeprevenda.PreVenda;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nucleu.testeprevenda.BancoDeTeste;
import com.example.nucleu.testeprevenda.Conexao;
import com.example.nucleu.testeprevenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PreVendaActivityTest {

    private Statement banco;
    private PreVendaActivity tela;
    private ListView lista;

    @Before
    public void abrir() throws Exception {
        banco = BancoDeTeste.novo();
        // Two products share "Arroz", so a description search returns more than one row; prices
        // 10.50 and 7.25 give the 28.25 total used below.
        banco.execute("insert into nProduto (codproduto, descricao, saldo, preco1) values "
                + "(10, 'Arroz Tipo 1', 5, 10.50), (11, 'Arroz Integral', 3, 12.00), (20, 'Feijão Preto', 8, 7.25)");
        // 500 is the only order number that exists; 999 in a later test has no row.
        banco.execute("insert into nPEDIDO (tipo, numero, status, valor) values ('M', 500, 'ABERTA', 0)");

        iniciar(BancoDeTeste.SENHA);
    }

    private void iniciar(String senhaDoBanco) {
        Intent intent = new Intent(getApplication(), PreVendaActivity.class);
        // The password is a parameter so a test can restart the screen with one the database
        // rejects; company 7 and user 3 reappear in the written items.
        intent.putExtra("conexao", new Conexao(BancoDeTeste.SERVIDOR, BancoDeTeste.BANCO, BancoDeTeste.USUARIO,
                senhaDoBanco, "7", "3"));
        tela = Robolectric.buildActivity(PreVendaActivity.class, intent).setup().get();
        lista = tela.findViewById(R.id.listPro);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private void digitar(int id, String texto) {
        ((TextView) tela.findViewById(id)).setText(texto);
    }

    private void tocar(int id) {
        tela.findViewById(id).performClick();
    }

    private String codigosNaLista() {
        StringBuilder codigos = new StringBuilder();
        for (int i = 0; i < lista.getCount(); i++) {
            // Each entry, whether a search result or a PreVendaCar cart line, is read through
            // PreVenda, giving space-separated codes such as "11 10".
            codigos.append(((PreVenda) lista.getItemAtPosition(i)).getCodigo()).append(' ');
        }
        return codigos.toString().trim();
    }

    private String consulta(String sql) throws Exception {
        StringBuilder linhas = new StringBuilder();
        try (ResultSet resultado = banco.executeQuery(sql)) {
            while (resultado.next()) {
                for (int coluna = 1; coluna <= resultado.getMetaData().getColumnCount(); coluna++) {
                    // Columns are joined with ',' and rows with ';', and the ';' is added only
                    // before a row's first column once text exists. For example, rows (10,3,2,7)
                    // and (20,3,1,7) give "10,3,2,7;20,3,1,7".
                    linhas.append(coluna > 1 ? "," : linhas.length() > 0 ? ";" : "").append(resultado.getString(coluna));
                }
            }
        }
        return linhas.toString();
    }

    /** Searches the product by code, picks it, sets the quantity and adds it to the pre-sale. */
    private void adicionar(String controle, String codigo, String quantidade) {
        digitar(R.id.edtControlePro, controle);
        digitar(R.id.edtCodigoPro, codigo);
        // Tapping the code label selects search by code before the search button runs.
        tocar(R.id.txtCodigo);
        tocar(R.id.btnBuscarPre);
        // Picking the first result fills the form with that product, which the add button then
        // uses.
        shadowOf(lista).performItemClick(0);
        digitar(R.id.edtQuantidadePro, quantidade);
        tocar(R.id.btnAdcPre);
    }

    private void adicionarDoisItens() {
        adicionar("500", "10", "2");
        adicionar("500", "20", "1");
    }

    @Test
    public void buscarPorDescricaoListaOsQueCombinamEOToquePreencheOItem() {
        digitar(R.id.edtDescricaoPro, "Arroz");
        tocar(R.id.txtDescricao);
        tocar(R.id.btnBuscarPre);

        assertEquals(View.VISIBLE, lista.getVisibility());
        // Both Arroz products match; "11 10" follows the order of their descriptions, with
        // Integral before Tipo 1.
        assertEquals("11 10", codigosNaLista());

        // Position 1 is product 10: its price comes back as the text "10.50", the quantity
        // defaults to 1 and the list is hidden.
        shadowOf(lista).performItemClick(1);
        assertEquals("10", texto(R.id.edtCodigoPro));
        assertEquals("Arroz Tipo 1", texto(R.id.edtDescricaoPro));
        assertEquals("10.50", texto(R.id.edtValorPro));
        assertEquals("1", texto(R.id.edtQuantidadePro));
        assertEquals(View.INVISIBLE, lista.getVisibility());
    }

    @Test
    public void buscarPorCodigoTrazSoEleEDescricaoSemProdutoNaoMostraLista() {
        digitar(R.id.edtCodigoPro, "20");
        tocar(R.id.txtCodigo);
        tocar(R.id.btnBuscarPre);
        assertEquals("20", codigosNaLista());
        shadowOf(lista).performItemClick(0);

        digitar(R.id.edtDescricaoPro, "Macarrão");
        tocar(R.id.txtDescricao);
        tocar(R.id.btnBuscarPre);
        // Nothing matches, so the list stays hidden after the previous pick hid it.
        assertEquals(View.INVISIBLE, lista.getVisibility());
    }

    @Test
    public void buscarSemTocarNoRotuloEDepoisDeAdicionarUsaOQueFoiDigitado() throws Exception {
        digitar(R.id.edtDescricaoPro, "Arroz");
        // Even without a tap on a label, the search still uses the description that was typed.
        tocar(R.id.btnBuscarPre);
        assertEquals("11 10", codigosNaLista());

        adicionarDoisItens();
        digitar(R.id.edtCodigoPro, "11");
        tocar(R.id.btnBuscarPre);
        // After adding, a search shows results again instead of the cart, here only code 11.
        assertEquals("11", codigosNaLista());

        // Idling the looper lets the ListView lay out its rows, so getChildAt(0) returns a view.
        shadowOf(tela.getMainLooper()).idle();
        // A long press on a search result removes nothing: both added items remain in
        // nITEM_PEDIDO.
        assertFalse(lista.getChildAt(0).performLongClick());
        assertEquals("2", consulta("select count(*) from nITEM_PEDIDO"));
    }

    @Test
    public void adicionarGravaOsItensEMostraOCarrinhoComOTotal() throws Exception {
        adicionarDoisItens();

        // Each add writes one item carrying user 3 and company 7 from the Conexao; the test
        // expects ordering by chavecontrole to follow the order of adding.
        assertEquals("10,3,2,7;20,3,1,7",
                consulta("select codproduto, codusuario, qtd, empresa from nITEM_PEDIDO order by chavecontrole"));
        assertEquals("10 20", codigosNaLista());
        // The total is 2 × 10.50 + 1 × 7.25 = 28.25, shown as "R$ 28,25" in pt-BR format.
        assertEquals("R$\u00A028,25", texto(R.id.txtTotalPre));
    }

    @Test
    public void adicionarComControleDesconhecidoNaoGravaNada() throws Exception {
        // Order 999 does not exist, so the item is refused and nothing is written.
        adicionar("999", "10", "2");

        assertEquals("Controle não cadastrado!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", consulta("select count(*) from nITEM_PEDIDO"));

        digitar(R.id.edtControlePro, "500");
        digitar(R.id.edtCodigoPro, "10");
        digitar(R.id.edtQuantidadePro, "1");
        // An empty price makes the insert fail with an SQL error; the form keeps its values and no
        // row is written.
        digitar(R.id.edtValorPro, "");
        tocar(R.id.btnAdcPre);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SQL"));
        assertEquals("10", texto(R.id.edtCodigoPro));
        assertEquals("0", consulta("select count(*) from nITEM_PEDIDO"));
    }

    @Test
    public void toqueLongoRemoveOItemEDevolveAoFormulario() throws Exception {
        // Counted before adding, so both adds and the removal must close their connections.
        int sessoes = BancoDeTeste.sessoes(banco);
        adicionarDoisItens();
        shadowOf(tela.getMainLooper()).idle();

        // Long-pressing the first cart line (product 10) deletes it from the table and puts its
        // code, description, quantity 2 and price back in the form; the test expects the call to
        // return false.
        assertFalse(lista.getChildAt(0).performLongClick());

        assertEquals("20", consulta("select codproduto from nITEM_PEDIDO"));
        assertEquals("10", texto(R.id.edtCodigoPro));
        assertEquals("Arroz Tipo 1", texto(R.id.edtDescricaoPro));
        assertEquals("2", texto(R.id.edtQuantidadePro));
        assertEquals("10.50", texto(R.id.edtValorPro));
        assertEquals("20", codigosNaLista());
        // Only product 20 is left: 1 × 7.25.
        assertEquals("R$\u00A07,25", texto(R.id.txtTotalPre));
        assertEquals(sessoes, BancoDeTeste.sessoes(banco));
    }

    @Test
    public void salvarGravaOTotalNaPreVendaELimpaOFormulario() throws Exception {
        adicionarDoisItens();
        // Counted after adding, so the comparison covers only the save.
        int sessoes = BancoDeTeste.sessoes(banco);

        tocar(R.id.btnSalvar);

        // Saving marks order 500 as "Em Uso" with the cart total 28.25 (21.00 + 7.25).
        assertEquals("Em Uso,28.25", consulta("select status, valor from nPEDIDO where numero = 500"));
        assertEquals("Pré-Venda Criada com Sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(R.id.edtControlePro));
        assertEquals("", texto(R.id.edtCodigoPro));
        assertEquals(sessoes, BancoDeTeste.sessoes(banco));

        // On a fresh screen with a rejected database password, saving fails with an SQL toast and
        // keeps the typed order number.
        iniciar("antiga");
        digitar(R.id.edtControlePro, "500");
        tocar(R.id.btnSalvar);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SQL"));
        assertEquals("500", texto(R.id.edtControlePro));
    }

    @Test
    public void limparApagaOFormularioDoItem() {
        digitar(R.id.edtCodigoPro, "10");
        digitar(R.id.edtDescricaoPro, "Arroz");
        digitar(R.id.edtQuantidadePro, "2");
        digitar(R.id.edtValorPro, "10.50");

        // btnExclui empties the four item fields.
        tocar(R.id.btnExclui);

        assertEquals("", texto(R.id.edtCodigoPro));
        assertEquals("", texto(R.id.edtDescricaoPro));
        assertEquals("", texto(R.id.edtQuantidadePro));
        assertEquals("", texto(R.id.edtValorPro));
    }
}
