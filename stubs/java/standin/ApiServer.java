/*
 * Serves fixed JSON from the data folder and answers login, sign-up and log posts from an
 * in-memory account list, on a loopback JDK HttpServer. The constructor loads data/accounts.json
 * and writes it to the state folder before any handler is registered, where VpnServer's checker
 * script reads it; each sign-up rewrites that file. Account lookup ignores email case and shares
 * the instance lock with sign-up and log writes.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VPN provider's HTTP API, which can't be had here: the endpoints that ApiInterface
 * and Common call, on the JDK's HTTP server at 127.0.0.1. Accounts, servers and the OpenVPN client
 * template come from stubs/api; the live accounts (with those AddClient adds) are written to
 * state/accounts.json and posted logs kept in memory and appended to state/logs.jsonl.
 * Run: mvn -q exec:java -Dexec.mainClass=standin.ApiServer -Dexec.args="8080 target/standin"
 */
public class ApiServer {
    private final HttpServer server;
    private final Path data;
    private final Path state;
    private final JsonArray accounts;
    private final List<Map<String, String>> logs = new ArrayList<>();

    public ApiServer(int port, Path data, Path state) throws IOException {
        this.data = data;
        this.state = state;
        accounts = JsonParser.parseString(read("accounts.json")).getAsJsonArray();
        Files.createDirectories(state);
        saveAccounts();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/publicApi/v1/packages", this::packages);
        server.createContext("/panel/RAPI.php", this::addClient);
        server.createContext("/serverlist/v3/", exchange -> reply(exchange, 200, read("servers.json")));
        server.createContext("/serverlist/v2/", exchange -> reply(exchange, 200, read("servers.json")));
        server.createContext("/config/openvpn-android.tpl", exchange -> reply(exchange, 200, read("openvpn-android.tpl") + ca()));
        server.createContext("/publicApi/v1/save_log", this::saveLog);
        server.start();
    }

    /** The base URL to give KeenowVPNSDK.setAPIDomain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The state folder: live accounts, posted logs, and the VPN server stand-in's ca.crt. */
    public Path state() {
        return state;
    }

    public synchronized List<Map<String, String>> logs() {
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
    }

    /** The VPN server stand-in's CA (state/ca.crt, made at its start) inlined, as the provider's template carries its CA. */
    private String ca() throws IOException {
        Path ca = state.resolve("ca.crt");
        // Gives an empty string while no VpnServer has written ca.crt, so the template then
        // carries no CA block.
        return Files.exists(ca) ? "<ca>\n" + new String(Files.readAllBytes(ca), StandardCharsets.UTF_8) + "</ca>\n" : "";
    }

    private void saveAccounts() throws IOException {
        Files.write(state.resolve("accounts.json"), accounts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject account(String email) {
        for (JsonElement account : accounts) {
            if (account.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    /** Login: the account's products when the password is right. */
    private void packages(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JsonObject account = account(form.getOrDefault("email", ""));
        JsonObject reply = new JsonObject();
        if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            reply.addProperty("result", "error");
            reply.addProperty("message", "Email or password is wrong");
        } else {
            JsonObject products = new JsonObject();
            products.add("product", account.get("products"));
            reply.addProperty("result", "success");
            reply.addProperty("totalresults", account.getAsJsonArray("products").size());
            reply.add("products", products);
            reply.add("debug", account.get("debug"));
        }
        reply(exchange, 200, reply.toString());
    }

    /** AddClient: a new account with a free product and its own VPN credentials. */
    private void addClient(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        if (!"AddClient".equals(form.get("modact")) || email.isEmpty() || password.isEmpty()) {
            reply(exchange, 400, "{\"result\":\"error\",\"message\":\"email and password are needed\"}");
            return;
        }
        int id;
        synchronized (this) {
            if (account(email) != null) {
                reply(exchange, 409, "{\"result\":\"error\",\"message\":\"email is taken\"}");
                return;
            }
            // The id is the list size plus one, so with 3 seeded accounts the new one gets id 4
            // and VPN username vpn-4.
            id = accounts.size() + 1;
            JsonObject product = new JsonObject();
            product.addProperty("id", id);
            product.addProperty("groupname", "Keenow");
            product.addProperty("status", "Active");
            product.addProperty("billingcycle", "Free Account");
            product.addProperty("name", "Keenow Free");
            product.addProperty("nextduedate", "0000-00-00");
            product.addProperty("username", "vpn-" + id);
            product.addProperty("password", java.util.UUID.randomUUID().toString());
            JsonArray products = new JsonArray();
            products.add(product);
            JsonObject account = new JsonObject();
            account.addProperty("email", email);
            account.addProperty("password", password);
            account.addProperty("country", form.get("country"));
            account.addProperty("firstname", form.get("firstname"));
            account.addProperty("lastname", form.get("lastname"));
            account.addProperty("debug", "off");
            account.add("products", products);
            accounts.add(account);
            saveAccounts();
        }
        reply(exchange, 200, "{\"result\":\"success\",\"clientid\":" + id + "}");
    }

    private void saveLog(HttpExchange exchange) throws IOException {
        Map<String, String> log = form(exchange);
        synchronized (this) {
            logs.add(log);
            Files.write(state.resolve("logs.jsonl"), (new Gson().toJson(log) + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        reply(exchange, 200, "{\"result\":\"success\"}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty key are dropped, and a later duplicate key replaces
            // the earlier one.
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path state = Paths.get(args.length > 1 ? args[1] : "target/standin");
        ApiServer api = new ApiServer(port, Paths.get("stubs/api"), state);
        System.out.println("API stand-in at " + api.url() + " (accounts and logs in " + state + ")");
    }
}
