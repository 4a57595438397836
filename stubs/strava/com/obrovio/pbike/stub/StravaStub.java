package com.obrovio.pbike.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Plain stand-in for Strava's server (sign-in and upload), which is not rebuilt here; it is not
 * the real service. It serves on a loopback port the three calls the app makes:
 * GET /oauth/authorize answers at once by redirecting to redirect_uri with a new code, or with
 * error=access_denied when client_id is not the registered app's; POST /oauth/token exchanges that
 * code, with the registered client_id and client_secret, for an access token (HTTP 401
 * otherwise); POST /api/v3/uploads takes a multipart GPX file (data_type=gpx) with that token as
 * bearer and answers with a new upload id (HTTP 401 or 400 otherwise). Answers hold only the
 * fields the app reads.
 *
 * Setting: the registered app's client id and secret are given to start(), which points the app
 * at this server through the system property pbike.strava.url.
 */
public class StravaStub {
    public static final String URL_PROPERTY = "pbike.strava.url";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final String mClientId;
    private final String mClientSecret;
    private final HttpServer mServer;
    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mTokens = new HashSet<>();
    private int mNextUploadId = 1;

    /**
     * Starts a server whose registered app has the given id and secret, and points the app at it.
     */
    public static StravaStub start(int clientId, String clientSecret) throws IOException {
        StravaStub stub = new StravaStub(clientId, clientSecret);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + stub.mServer.getAddress().getPort());
        return stub;
    }

    private StravaStub(int clientId, String clientSecret) throws IOException {
        mClientId = String.valueOf(clientId);
        mClientSecret = clientSecret;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path.equals("GET /oauth/authorize")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (mClientId.equals(query.get("client_id")) && "code".equals(query.get("response_type"))) {
                String code = UUID.randomUUID().toString();
                mCodes.add(code);
                redirect += "?code=" + code;
            } else {
                redirect += "?error=access_denied";
            }
            exchange.getResponseHeaders().set("Location", redirect);
            send(exchange, 302, null);
        } else if (path.equals("POST /oauth/token")) {
            Map<String, String> form = form(new String(body, UTF_8));
            if (mClientId.equals(form.get("client_id")) && mClientSecret.equals(form.get("client_secret"))
                    && "authorization_code".equals(form.get("grant_type")) && mCodes.remove(form.get("code"))) {
                String token = UUID.randomUUID().toString();
                mTokens.add(token);
                JsonObject json = new JsonObject();
                json.addProperty("access_token", token);
                send(exchange, 200, json);
            } else {
                send(exchange, 401, null);
            }
        } else if (path.equals("POST /api/v3/uploads")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (!mTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, null);
            } else if (!"gpx".equals(parts.get("data_type")) || !parts.containsKey("file")
                    || !parts.get("file").contains("<gpx")) {
                send(exchange, 400, null);
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("id", mNextUploadId++);
                send(exchange, 201, json);
            }
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The fields of a query string or url-encoded form.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return fields;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            parts.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
        }
        return parts;
    }
}
