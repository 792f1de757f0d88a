/*
 * Registers a device in two clicks of one button. The first click sends the company code, e-mail
 * and a random token to a web service on an AsyncTask while the UI thread waits for the result;
 * the reply is decoded, connection fields are pulled out, and the button hint switches to
 * VALIDAÇÃO. The second click compares the typed token with the stored one. On a match it writes
 * the shifted e-mail plus ";" to AppDados/ConfigAppPre.txt on external storage, the file
 * LoginActivity later reads to identify the device.
 */
package com.example.nucleu.testeprevenda;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

public class ConfiguracaoActivity extends AppCompatActivity {


    EditText edtCodEmpresa;
    EditText edtEmail;
    EditText edtToken;
    TextView txtToken;
    TextView textoToken;
    Button btnConfigurar;
    /**
     * Drawn once in onCreate, sent to the service as k, and compared with edtToken on the
     * validation click.
     */
    int token;
    String tipoinventario;
    String razao;
    int trataMenErro;
    String servidor;
    String banco;
    String usuario;
    String senha;
    EditText edtResposta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracao);


        edtCodEmpresa = findViewById(R.id.edtCodEmpresa);
        edtEmail = findViewById(R.id.edtEmail);
        edtToken = findViewById(R.id.edtToken);
        txtToken = findViewById(R.id.txtToken);
        textoToken = findViewById(R.id.textoToken);

        Random random = new SecureRandom();
        // The loop runs 89,999 times and each pass overwrites token, so only the final draw
        // counts; nextInt(99999) yields 0 to 99998, so the token may have fewer than five digits,
        // e.g. 742.
        for(int i=10000;i<99999; i++){
            token = random.nextInt(99999);
        }


        btnConfigurar = findViewById(R.id.btnConfigurar);
        btnConfigurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank company code or e-mail stops here, before the service call or the token
                // check.
                if (edtCodEmpresa.getText().toString().equals("")) {
                    Toast.makeText(ConfiguracaoActivity.this, "Código da empresa em branco", Toast.LENGTH_LONG).show();
                } else if (edtEmail.getText().toString().equals("")) {
                    Toast.makeText(ConfiguracaoActivity.this, "E-mail do Usuario em Branco", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The hint acts as the step marker: it becomes VALIDAÇÃO only after a
                        // reply containing "Servidor", so until then each click repeats the
                        // request with the same token.
                        if(btnConfigurar.getHint().toString().equals("VALIDAÇÃO")){
                            // The comparison is on text, so typing "0742" does not match a token
                            // of 742; token > 0 refuses a drawn zero even if the user types 0.
                            if (edtToken.getText().toString().trim().equals(String.valueOf(token).trim()) && token > 0){

                                    txtToken.setText("Dispositivo Autorizado!");

                                    String estado = Environment.getExternalStorageState();
                                    if (Environment.MEDIA_MOUNTED.equals(estado)) {
                                        // We can read and write the media
                                        File raiz = Environment.getExternalStorageDirectory();
                                        // If the folder still does not exist after mkdir, the
                                        // FileOutputStream below throws FileNotFoundException,
                                        // which is shown as a toast.
                                        File dir = new File(raiz.getAbsolutePath() + "/AppDados");
                                        if (!dir.exists()) {
                                            // Caso o diretório ainda não exista, então cria o diretório
                                            dir.mkdir();
                                        }

                                        // Cria um arquivo de texto
                                        File arquivo = new File(dir, "ConfigAppPre.txt");
                                        String textoTratado = "";
                                        String Replace = "";
                                        // The trailing ";" is what LoginActivity splits on, so the
                                        // e-mail becomes element 0 there.
                                        String st = edtEmail.getText().toString().trim() + ";";
                                        // Desloca cada caractere em 128 posições (ofuscação simples)

                                        for (int i = 0; i < st.length(); i++) {
                                            int caracter = st.charAt(i);
                                            // The shift undoes itself: 'a' (97) becomes 225, and
                                            // 225 becomes 97 again. That is why the same loop
                                            // writes this file and decodes replies and the file in
                                            // LoginActivity. A character equal to 128 matches
                                            // neither branch and appends the previous Replace
                                            // again.
                                            if(caracter < 128){
                                                Replace = Character.toString(Character.toChars(caracter + 128)[0]);
                                            } else if(caracter > 128) {
                                                Replace = Character.toString(Character.toChars(caracter - 128)[0]);
                                            }
                                            textoTratado += Replace;
                                        }


                                        try {
                                            // Cria o FileOutputStream de arquivo
                                            FileOutputStream fos = new FileOutputStream(arquivo);
                                            // Escreve e fecha arquivo
                                            try {
                                                // getBytes uses the platform default charset, as
                                                // does the reader in LoginActivity, so shifted
                                                // characters 128 to 255 return unchanged only while
                                                // both use the same charset.
                                                fos.write(textoTratado.getBytes());
                                            } finally {
                                                fos.close();
                                            }
                                        } catch (FileNotFoundException erro) {
                                            Toast.makeText(ConfiguracaoActivity.this, erro.toString(), Toast.LENGTH_SHORT).show();

                                        } catch (IOException e) {
                                            Toast.makeText(ConfiguracaoActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {

                                        Toast.makeText(getApplicationContext(), "SD Card nao encontrado", Toast.LENGTH_LONG).show();
                                    }
                            }else {
                                    txtToken.setText("Token inválido!");
                                }
                            } else
                            {

                                // get() blocks this handler on the UI thread until doInBackground
                                // returns. A failed request yields "", which contains neither
                                // "Erro" nor "Servidor", so only the error toast appears.
                                String respostaWS = new HTTPService().execute().get();
                                // Error markers are searched in the raw, undecoded reply, and only
                                // at positions above 0; an error reply matching neither message
                                // changes nothing.
                                if (respostaWS.indexOf("Erro")>0) {
                                    if (respostaWS.indexOf("Dispositivo ainda não") > 0) {
                                        txtToken.setText("Dispositivo ainda não habilitado!");
                                    }
                                    if (respostaWS.indexOf("Dispositivo não autor") > 0) {
                                        txtToken.setText("Dispositivo não autorizado!");
                                    }
                                } else {
                                    String textoTratado = "";
                                    String Replace = "";
                                    // Desloca cada caractere em 128 posições (ofuscação simples)

                                    for (int i = 0; i < respostaWS.length(); i++) {
                                        int caracter = respostaWS.charAt(i);
                                        if(caracter < 128){
                                            Replace = Character.toString(Character.toChars(caracter + 128)[0]);
                                        } else if(caracter > 128) {
                                            Replace = Character.toString(Character.toChars(caracter - 128)[0]);
                                        }
                                        textoTratado += Replace;
                                    }
                                    // Each value runs from three characters after its key to three
                                    // before the next key. With "Servidor" at index 2, intPosServ
                                    // is 13, and intPosBanc - 11 equals indexOf("banco") - 3; a
                                    // shape like "Servidor":"x","banco" fits.
                                    int intPosServ = textoTratado.indexOf("Servidor") +11 ;
                                    int intPosBanc = textoTratado.indexOf("banco") +8 ;
                                    int intPosUsua = textoTratado.indexOf("usuario") +10;
                                    int intPosSenh = textoTratado.indexOf("senha") +8;
                                    int intPosRaza = textoTratado.indexOf("razao") +8;

                                    // Only "Servidor" is checked; banco, usuario, senha and razao
                                    // must follow in that order, otherwise substring throws
                                    // StringIndexOutOfBoundsException, which neither catch below
                                    // handles.
                                    if(textoTratado.indexOf("Servidor")>=0) {
                                        servidor = textoTratado.substring(intPosServ, intPosBanc -11);
                                        banco = textoTratado.substring(intPosBanc, intPosUsua -13);
                                        usuario = textoTratado.substring(intPosUsua, intPosSenh -11);
                                        senha = textoTratado.substring(intPosSenh, intPosRaza -11);
                                        edtToken.setVisibility(View.VISIBLE);
                                        // Locking both fields keeps the values behind the sent
                                        // token fixed until validation.
                                        edtCodEmpresa.setEnabled(false);
                                        edtEmail.setEnabled(false);
                                        btnConfigurar.setText("VALIDAÇÃO");
                                        btnConfigurar.setHint("VALIDAÇÃO");
                                        textoToken.setVisibility(View.VISIBLE);
                                        txtToken.setText("O token foi enviado em seu e-mail!");
                                    }

                                }
                            }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Toast.makeText(ConfiguracaoActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Performs the registration request off the UI thread, reading the edit texts and token at the
     * moment it runs.
     */
    public class HTTPService extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {

            String response = "";

                URL url = null;
                try {
                    // The base address can be overridden through the servico.url system property;
                    // e is the company code, d the e-mail, k the token.
                    url = new URL(System.getProperty("servico.url", "https://ws.example/ws/servico.php") + "?e=" + edtCodEmpresa.getText().toString().trim() + "&d=" + edtEmail.getText().toString().trim() + "&k=" + String.valueOf(token).trim());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5000);
                    conn.connect();

                    // url.openStream() opens its own request on the same URL, so the headers and
                    // 5000 ms timeout set on conn do not apply to it; only the reply's first line
                    // is kept.
                    Scanner inStream = new Scanner(url.openStream());

                    //Process the HTTP Response
                    response = inStream.nextLine();
                    inStream.close();
                } catch (MalformedURLException e) {
                // Toasts must run on the UI thread, hence runOnUiThread; response then stays "".
                runOnUiThread(() -> Toast.makeText(ConfiguracaoActivity.this, e.toString(), Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(ConfiguracaoActivity.this, e.toString(), Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }

            return response;
        }


    }


}
