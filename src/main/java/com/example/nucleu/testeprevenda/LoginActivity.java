/*
 * Logs a user in against a SQL Server database whose address and credentials come from the
 * registration web service. On click it refuses a few weak passwords, then reads and un-shifts the
 * first line of AppDados/ConfigAppPre.txt to get the device e-mail. It asks the service for
 * connection data with that e-mail, decodes the reply, and queries nUsuario over jTDS for the
 * typed code and password. On a match it starts PreVendaActivity with a Conexao extra. Everything
 * runs on the UI thread, with the service call awaited through get().
 */
package com.example.nucleu.testeprevenda;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.nucleu.testeprevenda.PreVenda.PreVendaActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

public class LoginActivity extends AppCompatActivity {

    EditText Codigo;
    EditText Senha;
    Button btnLogin;
    EditText Empresa;
    private String Message;
    private String dispositivo;
    private String codEmpresa;
    private String codUsuario;
    private String servidor;
    private String banco;
    private String usuario;
    private String senha;
    /**
     * Holds the database password from the service reply, while senha holds the user's password
     * read back from nUsuario; only senhaBanco goes into Conexao.
     */
    private String senhaBanco;
    private String nome;
    private String empresa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Permite acesso à rede (conexão SQL) na thread principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Codigo = findViewById(R.id.edtUsuarioLogin);
        Senha = findViewById(R.id.edtSenhaLogin);
        btnLogin = findViewById(R.id.btnLogin);
        Empresa = findViewById(R.id.edtEmpresaLogin);



        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The whole test is negated with == false, so the toast shows when the trimmed
                // password is "123456", "1234", "abcd" in any case, or three characters or fewer:
                // "abc" and "ABCD" are refused, "abcde" passes. It runs before any file or network
                // access.
                if (((!Senha.getText().toString().trim().equals("123456")) && (!Senha.getText().toString().trim().equals("1234")) && (!Senha.getText().toString().toUpperCase().trim().equals("ABCD")) && (Senha.getText().toString().trim().length() > 3)) == false) {
                    Toast.makeText(LoginActivity.this, "Usuário ou Senha inválido!", Toast.LENGTH_SHORT).show();
                } else {

                    String estado = Environment.getExternalStorageState();
                    // When external storage is not mounted, the branch at the end shows the
                    // company-code message.
                    if (Environment.MEDIA_MOUNTED.equals(estado)) {
                        // We can read and write the media
                        File raiz = Environment.getExternalStorageDirectory();
                        File dir = new File(raiz.getAbsolutePath() + "/AppDados");
                        File arquivo = new File(dir, "ConfigAppPre.txt");

                        // The file exists only after ConfiguracaoActivity has validated a token;
                        // without it, login stops with the ConfigApp error below.
                        if (arquivo.exists()) {
                            try {
                                // Abre o arquivo de configuração para leitura
                                FileInputStream fIn = new FileInputStream(arquivo);
                                InputStreamReader isr = new InputStreamReader(fIn);
                                BufferedReader buffreader = new BufferedReader(isr);
                                // Only the first line is used, so the file must contain at least
                                // one line.
                                Message = buffreader.readLine();
                                buffreader.close();
                                String textoTratado = "";
                                String Replace = "";
                                // Desloca cada caractere em 128 posições (ofuscação simples)

                                for (int i = 0; i < Message.length(); i++) {
                                    int caracter = Message.charAt(i);
                                    // The same shift reverses the one applied when writing: 225
                                    // turns back into 'a' (97). The result is then split on ";".
                                    if(caracter < 128){
                                        Replace = Character.toString(Character.toChars(caracter + 128)[0]);
                                    } else if(caracter > 128) {
                                        Replace = Character.toString(Character.toChars(caracter - 128)[0]);
                                    }
                                    textoTratado += Replace;
                                }
                                String[] dados = textoTratado.split(";");
                                // Must be set before HTTPService runs, because doInBackground
                                // appends it as the d parameter.
                                dispositivo = dados[0];

                                try {
                                    // get() waits on the UI thread; a failed request returns "",
                                    // which matches neither "Erro" nor "Servidor", so nothing
                                    // further happens.
                                    String respostaWS = new HTTPService().execute().get();
                                    // Markers are searched in the raw reply, and only at positions
                                    // above 0.
                                    if (respostaWS.indexOf("Erro") > 0) {
                                        if (respostaWS.indexOf("Dispositivo ainda não") > 0) {
                                            Toast.makeText(LoginActivity.this, "Dispositivo ainda não habilitado!", Toast.LENGTH_SHORT).show();
                                        }
                                        if (respostaWS.indexOf("Dispositivo não autor") > 0) {
                                            Toast.makeText(LoginActivity.this, "Dispositivo não autorizado!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        String textoTratado1 = "";
                                        String Replace1 = "";
                                        // Desloca cada caractere em 128 posições (ofuscação simples)
                                        for (int j = 0; j < respostaWS.length(); j++) {
                                            int caracter1 = respostaWS.charAt(j);
                                            if(caracter1 < 128){
                                                Replace1 = Character.toString(Character.toChars(caracter1 + 128)[0]);
                                            } else if(caracter1 > 128) {
                                                Replace1 = Character.toString(Character.toChars(caracter1 - 128)[0]);
                                            }
                                            textoTratado1 += Replace1;
                                        }
                                        // Same offsets as the registration screen: each value
                                        // spans from three characters after its key to three
                                        // before the next, e.g. indexOf("banco") + 8 - 11 ends
                                        // three characters before "banco".
                                        int intPosServ = textoTratado1.indexOf("Servidor") + 11;
                                        int intPosBanc = textoTratado1.indexOf("banco") + 8;
                                        int intPosUsua = textoTratado1.indexOf("usuario") + 10;
                                        int intPosSenh = textoTratado1.indexOf("senha") + 8;
                                        int intPosRaza = textoTratado1.indexOf("razao") + 8;

                                        // If a later key is missing or out of order, substring
                                        // throws and the general catch below shows it as a toast.
                                        if (textoTratado1.indexOf("Servidor") >= 0) {
                                            servidor = textoTratado1.substring(intPosServ, intPosBanc - 11);
                                            banco = textoTratado1.substring(intPosBanc, intPosUsua - 13);
                                            usuario = textoTratado1.substring(intPosUsua, intPosSenh - 11);
                                            senhaBanco = textoTratado1.substring(intPosSenh, intPosRaza - 11);
                                            // Loading the jTDS driver class registers it with
                                            // DriverManager so the jdbc:jtds URL can be resolved;
                                            // if it is absent, ClassNotFoundException reaches the
                                            // same catch.
                                            Class.forName("net.sourceforge.jtds.jdbc.Driver");
                                            // Port 1433 is fixed; server, database, user and
                                            // password come only from the decoded reply.
                                            Connection connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + servidor + ";port=1433;databaseName=" + banco + ";user=" + usuario + ";password=" + senhaBanco);
                                            PreparedStatement statement = connection.prepareStatement("select nome,senha,codUsuario from nUsuario where codusuario = ? and senha = ?");
                                            // Code and password are bound as parameters exactly as
                                            // typed, without the trim used in the password check
                                            // above.
                                            statement.setString(1, Codigo.getText().toString());
                                            statement.setString(2, Senha.getText().toString());
                                            ResultSet resultSet = statement.executeQuery();

                                            // Only the first matching row is used, and its values
                                            // are trimmed.
                                            if (resultSet.next()) {
                                                nome = resultSet.getString("nome").trim();
                                                senha = resultSet.getString("senha").trim();
                                                codUsuario = resultSet.getString("codUsuario").trim();

                                                codEmpresa = Empresa.getText().toString().trim();
                                                // The Conexao carries the database password, not the
                                                // user's, together with the company code as typed on
                                                // this screen.
                                                Conexao conexao = new Conexao(servidor, banco, usuario, senhaBanco, codEmpresa, codUsuario);
                                                Intent outratela = new Intent(LoginActivity.this, PreVendaActivity.class);
                                                outratela.putExtra("conexao", conexao);
                                                startActivity(outratela);
                                            } else {
                                                Toast.makeText(LoginActivity.this, "Usuario não cadastrado!", Toast.LENGTH_SHORT).show();
                                                Codigo.setText("");
                                                Senha.setText("");

                                            }
                                            connection.close();
                                        }
                                    }
                                } catch (Exception e) {
                                    // This catch covers get(), substring, driver and SQL failures
                                    // alike, showing the exception text.
                                    e.printStackTrace();
                                    Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (FileNotFoundException erro) {
                                Toast.makeText(LoginActivity.this, erro.toString(), Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(LoginActivity.this, "Erro: Arquivos ausentes(ConfigApp)", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "Codigo da Empresa não cadastrado!", Toast.LENGTH_SHORT).show();
                    }
                }

            }


        });
    }

    /**
     * Same request as the registration screen, but k is left empty and d is the e-mail read from
     * the configuration file.
     */
    public class HTTPService extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {

            String response = "";

            URL url = null;
            try {
                // dispositivo is read on the background thread, so it must be non-null before
                // execute(); Empresa is taken as it reads at that moment.
                url = new URL(System.getProperty("servico.url", "https://ws.example/ws/servico.php") + "?e=" + Empresa.getText().toString().trim() + "&d=" + dispositivo.trim() + "&k=");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.connect();

                // The stream opens its own request, separate from conn, and only the reply's first
                // line is returned.
                Scanner inStream = new Scanner(url.openStream());

                //Process the HTTP Response
                response = inStream.nextLine();
                inStream.close();
            } catch (MalformedURLException e) {
                // Errors are toasted through runOnUiThread, and the method still returns "".
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }

            return response;
        }


    }
}
