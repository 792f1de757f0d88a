package com.example.nucleu.testeprevenda.PreVenda;

import android.content.Intent;
import android.widget.EditText;

import com.example.nucleu.testeprevenda.Conexao;
import com.example.nucleu.testeprevenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PreVendaActivityTest {

    private PreVendaActivity abrir() {
        Intent intent = new Intent(getApplication(), PreVendaActivity.class);
        intent.putExtra("conexao", new Conexao("localhost", "LOJA", "sa", "segredo", "7", "3"));
        return Robolectric.buildActivity(PreVendaActivity.class, intent).setup().get();
    }

    private static String texto(PreVendaActivity tela, int id) {
        return ((EditText) tela.findViewById(id)).getText().toString();
    }

    private static void digitar(PreVendaActivity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    @Test
    public void limparApagaOFormularioDoItem() {
        PreVendaActivity tela = abrir();
        digitar(tela, R.id.edtCodigoPro, "10");
        digitar(tela, R.id.edtDescricaoPro, "Arroz");
        digitar(tela, R.id.edtQuantidadePro, "2");
        digitar(tela, R.id.edtValorPro, "10.50");

        tela.findViewById(R.id.btnExclui).performClick();

        assertEquals("", texto(tela, R.id.edtCodigoPro));
        assertEquals("", texto(tela, R.id.edtDescricaoPro));
        assertEquals("", texto(tela, R.id.edtQuantidadePro));
        assertEquals("", texto(tela, R.id.edtValorPro));
    }
}
