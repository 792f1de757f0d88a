/*
 * Drives the device-configuration and login screens under Robolectric against a local HTTP service
 * and the test database. Each test registers company 7 on the service, enables the seller's device
 * and adds user 3 to a fresh database. The configurar helper asks for a token, reads back what the
 * service received and submits it; success writes the config file that login needs. Login checks
 * the password, the config file, the user in the database and the device state on the service,
 * then hands a Conexao to PreVendaActivity.
 */
package com.example.nucleu.testeprevenda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.example.nucleu.testeprevenda.PreVenda.PreVendaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Statement;

import standin.ServicoStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoLoginTest {

    private static final String EMAIL = "vendedor@loja.com";

    private ServicoStandIn servico;
    private Statement banco;

    @Before
    public void preparar() throws Exception {
        // With storage mounted, the screen can write its config file under the external storage
        // directory, which is where arquivoConfig looks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servico = new ServicoStandIn();
        // The service's port is picked only at start, so its address is set here, and parar clears
        // it so later tests don't see a stopped server.
        System.setProperty("servico.url", servico.url());
        // Company 7 carries the same server, database, user and password as BancoDeTeste, so the
        // details the service hands out open the database that novo creates.
        servico.empresa("7", BancoDeTeste.SERVIDOR, BancoDeTeste.BANCO, BancoDeTeste.USUARIO, BancoDeTeste.SENHA,
                "Loja Exemplo");
        // Without this entry the service refuses the e-mail as not authorized; with false it
        // answers that the device is not yet enabled.
        servico.dispositivo("7", EMAIL, true);
        banco = BancoDeTeste.novo();
        // novo must run first because it drops every table; user 3 is the login every test uses.
        banco.execute("insert into nUsuario (codUsuario, nome, senha) values (3, 'Maria', 'segredo9')");
    }

    @After
    public void parar() {
        System.clearProperty("servico.url");
        servico.parar();
    }

    /** Starts the screen through its launcher entry in the manifest. */
    private static <T extends Activity> T lancar(Class<T> tela) {
        // Only activities of this package that have a MAIN/LAUNCHER filter resolve, so a screen
        // without that filter fails the test instead of starting.
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(getApplication().getPackageName());
        for (ResolveInfo entrada : getApplication().getPackageManager().queryIntentActivities(lancador, 0)) {
            if (entrada.activityInfo.name.equals(tela.getName())) {
                // The intent is pointed at the matching class, and setup takes the activity
                // through its lifecycle until it is visible.
                return Robolectric.buildActivity(tela, lancador.setClassName(getApplication(), tela.getName()))
                        .setup().get();
            }
        }
        throw new AssertionError(tela.getSimpleName() + " não é um lançador");
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void digitar(Activity tela, int id, String texto) {
        ((TextView) tela.findViewById(id)).setText(texto);
    }

    /**
     * The existence of this file is the test's sign that configuration succeeded; a wrong token
     * leaves it absent.
     */
    private static File arquivoConfig() {
        return new File(Environment.getExternalStorageDirectory(), "AppDados/ConfigAppPre.txt");
    }

    /** Asks for the token, then types the one the service e-mailed, or the given wrong one. */
    private ConfiguracaoActivity configurar(String email, String tokenErrado) {
        ConfiguracaoActivity tela = lancar(ConfiguracaoActivity.class);
        digitar(tela, R.id.edtCodEmpresa, "7");
        digitar(tela, R.id.edtEmail, email);
        tela.findViewById(R.id.btnConfigurar).performClick();
        // The token field appears only after the first click got a success answer; for an unknown
        // e-mail it stays GONE.
        assertEquals("O token foi enviado em seu e-mail!", texto(tela, R.id.txtToken));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.edtToken).getVisibility());
        // correio returns the token the first click sent to the service, kept per e-mail; a
        // non-null tokenErrado replaces it to force a mismatch.
        digitar(tela, R.id.edtToken, tokenErrado != null ? tokenErrado : servico.correio(email));
        // The second click submits the typed token; the outcome shows in txtToken and in whether
        // the config file exists.
        tela.findViewById(R.id.btnConfigurar).performClick();
        return tela;
    }

    private LoginActivity entrar(String usuario, String senha) {
        LoginActivity tela = lancar(LoginActivity.class);
        digitar(tela, R.id.edtEmpresaLogin, "7");
        digitar(tela, R.id.edtUsuarioLogin, usuario);
        digitar(tela, R.id.edtSenhaLogin, senha);
        tela.findViewById(R.id.btnLogin).performClick();
        return tela;
    }

    @Test
    public void configurarAutorizaODispositivoComOTokenDoEmail() {
        ConfiguracaoActivity tela = configurar(EMAIL, null);

        assertEquals("Dispositivo Autorizado!", texto(tela, R.id.txtToken));
        assertTrue(arquivoConfig().exists());
    }

    @Test
    public void configurarRecusaEmpresaEmBrancoTokenErradoEEmailDesconhecido() {
        ConfiguracaoActivity tela = lancar(ConfiguracaoActivity.class);
        digitar(tela, R.id.edtEmail, EMAIL);
        tela.findViewById(R.id.btnConfigurar).performClick();
        // A blank company code is refused with a toast.
        assertEquals("Código da empresa em branco", ShadowToast.getTextOfLatestToast());

        // Token "0" does not match the one that was sent, so the screen reports it as invalid and
        // writes no config file.
        tela = configurar(EMAIL, "0");
        assertEquals("Token inválido!", texto(tela, R.id.txtToken));
        assertFalse(arquivoConfig().exists());

        tela = lancar(ConfiguracaoActivity.class);
        digitar(tela, R.id.edtCodEmpresa, "7");
        // This e-mail has no device entry on the service, so it is refused and the token field
        // stays hidden.
        digitar(tela, R.id.edtEmail, "estranho@loja.com");
        tela.findViewById(R.id.btnConfigurar).performClick();
        assertEquals("Dispositivo não autorizado!", texto(tela, R.id.txtToken));
        assertEquals(View.GONE, tela.findViewById(R.id.edtToken).getVisibility());
    }

    @Test
    public void loginAbreAPreVendaComAConexaoDaEmpresa() throws Exception {
        configurar(EMAIL, null);
        // Sessions are counted after configuration, so the comparison below measures only the
        // login.
        int sessoes = BancoDeTeste.sessoes(banco);

        Intent proxima = shadowOf(entrar("3", "segredo9")).getNextStartedActivity();

        // The next screen must get a Conexao with the database details from the service, plus
        // company 7 and user 3 as typed.
        assertEquals(PreVendaActivity.class.getName(), proxima.getComponent().getClassName());
        Conexao conexao = proxima.getParcelableExtra("conexao");
        assertEquals(BancoDeTeste.SERVIDOR, conexao.servidor);
        assertEquals(BancoDeTeste.BANCO, conexao.banco);
        assertEquals(BancoDeTeste.USUARIO, conexao.usuario);
        assertEquals(BancoDeTeste.SENHA, conexao.senha);
        assertEquals("7", conexao.codEmpresa);
        assertEquals("3", conexao.codUsuario);
        // An equal count means login closed every connection it opened.
        assertEquals(sessoes, BancoDeTeste.sessoes(banco));
    }

    @Test
    public void loginRecusaSenhaFracaFaltaDeConfigUsuarioErradoEDispositivoPendente() {
        // The weak password is refused first; the next attempt, with a valid password, reports the
        // config file as missing, since no configuration has run yet in this test.
        entrar("3", "1234");
        assertEquals("Usuário ou Senha inválido!", ShadowToast.getTextOfLatestToast());

        entrar("3", "segredo9");
        assertEquals("Erro: Arquivos ausentes(ConfigApp)", ShadowToast.getTextOfLatestToast());

        configurar(EMAIL, null);
        // A wrong password for user 3 is reported as an unknown user, and both fields are cleared.
        LoginActivity tela = entrar("3", "errada99");
        assertEquals("Usuario não cadastrado!", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(tela, R.id.edtUsuarioLogin));
        assertEquals("", texto(tela, R.id.edtSenhaLogin));

        // The device is now disabled on the service, and login is refused without starting the
        // next screen, so login asks the service on each attempt.
        servico.dispositivo("7", EMAIL, false);
        tela = entrar("3", "segredo9");
        assertEquals("Dispositivo ainda não habilitado!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void falhasDoBancoEDaRedeAparecemAoUsuario() {
        configurar(EMAIL, null);
        // The service now hands out a different database password, so opening the database fails
        // and the SQL error appears in a toast.
        servico.empresa("7", BancoDeTeste.SERVIDOR, BancoDeTeste.BANCO, BancoDeTeste.USUARIO, "antiga", "Loja Exemplo");
        LoginActivity login = entrar("3", "segredo9");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SQL"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // With the server stopped the request fails; idling the main looper lets the failure toast
        // appear before it is read.
        servico.parar();
        // The reset keeps the earlier SQL toast from being read as the latest one.
        ShadowToast.reset();
        entrar("3", "segredo9");
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));

        ShadowToast.reset();
        ConfiguracaoActivity tela = lancar(ConfiguracaoActivity.class);
        digitar(tela, R.id.edtCodEmpresa, "7");
        digitar(tela, R.id.edtEmail, EMAIL);
        // Configuration meets the same connection failure and keeps the token field hidden.
        tela.findViewById(R.id.btnConfigurar).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertEquals(View.GONE, tela.findViewById(R.id.edtToken).getVisibility());
    }
}
