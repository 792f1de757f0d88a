/*
 * Stand-in for the maker's web service servico.php (device sign-in and provisioning; test code).
 * A small HTTP server on 127.0.0.1, port chosen at start, that answers GET ?e=COMPANY&d=E-MAIL&k=TOKEN
 * in one line from the companies and e-mails its caller registers: a refusal as plain text, a success
 * as the company's JSON line with every character shifted by 128, sent as UTF-8. With a non-empty k it
 * "e-mails" the token to d: correio(d) reads it, as the user reads the mail.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicoStandIn {

    private final HttpServer servidor;
    private final Map<String, String> empresas = new ConcurrentHashMap<>();
    private final Map<String, Boolean> dispositivos = new ConcurrentHashMap<>();
    private final Map<String, String> correio = new ConcurrentHashMap<>();

    public ServicoStandIn() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/ws/servico.php", this::responder);
        servidor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/ws/servico.php";
    }

    public void empresa(String codigo, String servidorBanco, String banco, String usuario, String senha,
                        String razao) {
        empresas.put(codigo, "{\"Servidor\":\"" + servidorBanco + "\",\"banco\":\"" + banco
                + "\",\"usuario\":\"" + usuario + "\",\"senha\":\"" + senha + "\",\"razao\":\"" + razao + "\"}");
    }

    public void dispositivo(String empresa, String email, boolean habilitado) {
        dispositivos.put(empresa + ";" + email, habilitado);
    }

    /** The last token e-mailed to this address, or null. */
    public String correio(String email) {
        return correio.get(email);
    }

    public void parar() {
        servidor.stop(0);
    }

    private void responder(HttpExchange troca) throws IOException {
        Map<String, String> pedido = new HashMap<>();
        String consulta = troca.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                pedido.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        String empresa = empresas.get(pedido.get("e"));
        Boolean habilitado = dispositivos.get(pedido.get("e") + ";" + pedido.get("d"));
        String resposta;
        if (empresa == null || habilitado == null) {
            resposta = "{\"Erro\":\"Dispositivo não autorizado\"}";
        } else if (!habilitado) {
            resposta = "{\"Erro\":\"Dispositivo ainda não habilitado\"}";
        } else {
            String token = pedido.getOrDefault("k", "");
            if (!token.isEmpty()) {
                correio.put(pedido.get("d"), token);
            }
            StringBuilder deslocado = new StringBuilder();
            for (char caracter : empresa.toCharArray()) {
                deslocado.append((char) (caracter < 128 ? caracter + 128 : caracter - 128));
            }
            resposta = deslocado.toString();
        }
        byte[] corpo = (resposta + "\n").getBytes(StandardCharsets.UTF_8);
        troca.sendResponseHeaders(200, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
