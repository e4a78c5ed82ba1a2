/*
 * HTTP calls with the JDK client. restCallCore and restCallBytes(url, method, data) answer a list
 * [status code, body text, Base64 of DMUtils.toBytes of the header rows [Name, value], header text
 * "Name = value; ..."] and do not follow redirects, so a WebHDFS 307 and its Location reach the
 * caller. restCallBytes(url) and restCallPublic(url) are GETs that follow redirects.
 */
package datamaster.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class RestCaller {

    private static final HttpClient CLIENT = client(HttpClient.Redirect.NEVER);
    private static final HttpClient CLIENT_REDIRECT = client(HttpClient.Redirect.NORMAL);
    // headers the JDK client sets itself and refuses from callers
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private static HttpClient client(HttpClient.Redirect redirect) {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(30)).followRedirects(redirect).build();
    }

    public static List<String> restCallCore(String url, String method, Map<String, String> params,
                                            Map<String, String> headers, String body) throws IOException, InterruptedException {
        return restCallCore(url, method, params, headers, body, null);
    }

    /**
     * params are added to the URL query (URL-encoded); bodyBytes, when not null, is sent instead of
     * body. An empty method means GET.
     */
    public static List<String> restCallCore(String url, String method, Map<String, String> params,
                                            Map<String, String> headers, String body, byte[] bodyBytes)
            throws IOException, InterruptedException {
        HttpRequest.BodyPublisher publisher = bodyBytes != null ? HttpRequest.BodyPublishers.ofByteArray(bodyBytes)
                : body != null && !body.isEmpty() ? HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)
                : HttpRequest.BodyPublishers.noBody();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(withQuery(url, params)))
                .method(method == null || method.isBlank() ? "GET" : method.trim().toUpperCase(Locale.ROOT), publisher);
        if (headers != null) {
            headers.forEach((name, val) -> {
                if (name != null && val != null && !RESTRICTED.contains(name.toLowerCase(Locale.ROOT)))
                    request.header(name, val);
            });
        }
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return result(response);
    }

    public static List<String> restCallBytes(String url, String method, byte[] data) throws IOException, InterruptedException {
        return restCallCore(url, method, null, null, null, data);
    }

    /** The body of a GET, or null when the status is not 2xx. */
    public static byte[] restCallBytes(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = CLIENT_REDIRECT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        return response.statusCode() / 100 == 2 ? response.body() : null;
    }

    /** The body text of a GET; a failed call gives the error's text instead. */
    public static String restCallPublic(String url) {
        try {
            HttpResponse<byte[]> response = CLIENT_REDIRECT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return bodyText(response);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return ex.toString();
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Text bodies: text/*, JSON, XML (also +json/+xml), form data and JavaScript; a missing content
     * type counts as text. Parameters such as "; charset=utf-8" are ignored.
     */
    public static boolean isTextContentType(String contentType) {
        if (contentType == null) return true;
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return type.isEmpty() || type.startsWith("text/")
                || type.endsWith("/json") || type.endsWith("+json")
                || type.endsWith("/xml") || type.endsWith("+xml")
                || type.equals("application/x-www-form-urlencoded") || type.equals("application/javascript");
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) return url;
        StringJoiner query = new StringJoiner("&");
        params.forEach((name, val) -> {
            if (name != null)
                query.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(val == null ? "" : val, StandardCharsets.UTF_8));
        });
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static List<String> result(HttpResponse<byte[]> response) {
        List<List<String>> rows = new ArrayList<>();
        StringJoiner text = new StringJoiner("; ");
        response.headers().map().forEach((lname, vals) -> vals.forEach(val -> {
            String name = headerName(lname);
            List<String> row = new ArrayList<>();
            row.add(name);
            row.add(val);
            rows.add(row);
            text.add(name + " = " + val);
        }));
        List<String> res = new ArrayList<>();
        res.add(String.valueOf(response.statusCode()));
        res.add(bodyText(response));
        res.add(DMUtils.toBase64(DMUtils.toBytes(rows)));
        res.add(text.toString());
        return res;
    }

    // The JDK client gives header names in lower case; callers look for "Location", so each
    // part starts upper case again: "content-type" -> "Content-Type".
    private static String headerName(String name) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < sb.length(); i++) {
            if (i == 0 || sb.charAt(i - 1) == '-')
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }

    // decoded with the charset named in Content-Type, UTF-8 otherwise
    private static String bodyText(HttpResponse<byte[]> response) {
        Charset charset = StandardCharsets.UTF_8;
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        for (String part : contentType.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase("charset")) {
                try {
                    charset = Charset.forName(kv[1].replace("\"", "").trim());
                } catch (Exception ex) {
                    // unknown charset: keep UTF-8
                }
            }
        }
        return new String(response.body(), charset);
    }
}
