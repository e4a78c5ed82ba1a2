/*
 * Stand-in for the SMS gateway (the program's SMS_URL, by default https://smsc.ru/sys/send.php): a small HTTP
 * server on 127.0.0.1 that takes GET <path>?login=&psw=&phones=&mes=, prints the phones and the text of
 * each SMS, and answers "OK - <n> SMS, ID - <id>" (the program only logs the answer). It sends nothing on.
 * Usage: java stubs/sms/SmsGateway.java [port]  (port 8184 by default); then, in <db>.properties,
 * SMS_URL=http://localhost:8184/sys/send.php
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsGateway {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8184;
        AtomicInteger ids = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String phones = params.getOrDefault("phones", "");
            String answer;
            if (phones.isBlank() || !params.containsKey("mes"))
                answer = "ERROR = 1 (parameters error)";
            else {
                int id = ids.incrementAndGet();
                System.out.println("SMS " + id + " (login " + params.getOrDefault("login", "") + ") to " + phones + ": " + params.get("mes"));
                answer = "OK - " + phones.split("[,;]").length + " SMS, ID - " + id;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SMS gateway on http://localhost:" + port + "/sys/send.php");
    }
}
