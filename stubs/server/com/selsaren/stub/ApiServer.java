/*
 * Stand-in for the library's HTTP API server (api/request/PinchApi), which can't be had here: a
 * small working server on 127.0.0.1 for the nine POST routes. It checks the AppID header against
 * the apps of its data file (stubs/api-data.json), decrypts each body with that app's secret, keeps
 * per install (PinchID) every request and the device, push token and user data per model, answers
 * registerBeacons with the campaign the data file gives the beacon, and clears an install's user
 * data on clearPrivateData. Run on its own: java ... com.selsaren.stub.ApiServer [port] [data file]
 */
package com.selsaren.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    private static final String IV = "s7Umgql0NaeUQn4U";
    private static final List<String> ROUTES = Arrays.asList("registerDevice", "updatePushNotificationToken",
            "registerCampaignStatus", "clearPrivateData", "registerUserData", "registerBeacons",
            "registerBeaconRegion", "registerEvent", "registerError");

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, JsonObject> installs = new ConcurrentHashMap<>();

    public ApiServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/api-data.json");
        System.out.println("API stub server at " + server.url());
    }

    /** The endpoint to give the library as its ServerUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of what the server keeps of one install: Requests [{Route, Body}], Device, PushToken, UserData. */
    public synchronized JsonObject install(String pinchId) {
        JsonObject install = installs.get(pinchId);
        return install == null ? null : install.deepCopy();
    }

    /** A copy of what the server keeps, by install. */
    public synchronized JsonObject installs() {
        return new Gson().toJsonTree(installs).getAsJsonObject();
    }

    /** The bodies of the requests the install sent to the route, in the order they came. */
    public synchronized List<JsonObject> received(String pinchId, String route) {
        List<JsonObject> bodies = new ArrayList<>();
        JsonObject install = installs.get(pinchId);
        for (JsonElement request : install == null ? new JsonArray() : install.getAsJsonArray("Requests")) {
            if (route.equals(request.getAsJsonObject().get("Route").getAsString())) {
                bodies.add(request.getAsJsonObject().getAsJsonObject("Body"));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().replaceFirst("^/api/+", "");
        JsonObject app = data.getAsJsonObject("Apps").getAsJsonObject(String.valueOf(exchange.getRequestHeaders().getFirst("AppID")));
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"Error\":\"Only POST is served\"}");
            return;
        }
        if (app == null) {
            reply(exchange, 403, "{\"Error\":\"Unknown AppID\"}");
            return;
        }
        String answer;
        try {
            JsonObject request = JsonParser.parseString(new String(readAll(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject body = JsonParser.parseString(decrypt(app.get("AppSecret").getAsString(), request.get("Data").getAsString())).getAsJsonObject();
            answer = answer(route, request.get("PinchID").getAsString(), body, app);
        } catch (Exception e) {
            reply(exchange, 400, "{\"Error\":\"Request can't be read: " + e.getClass().getSimpleName() + "\"}");
            return;
        }
        if (answer == null) {
            reply(exchange, 404, "{\"Error\":\"No route " + route + "\"}");
        } else {
            reply(exchange, 200, answer);
        }
    }

    /** Keeps what the request sends and gives the reply's body, or null for an unknown route. */
    private synchronized String answer(String route, String pinchId, JsonObject body, JsonObject app) {
        if (!ROUTES.contains(route)) {
            return null;
        }
        JsonObject install = installs.computeIfAbsent(pinchId, id -> {
            JsonObject created = new JsonObject();
            created.add("Requests", new JsonArray());
            created.add("UserData", new JsonObject());
            return created;
        });
        JsonObject logged = new JsonObject();
        logged.addProperty("Route", route);
        logged.add("Body", body);
        install.getAsJsonArray("Requests").add(logged);
        switch (route) {
            case "registerDevice":
                install.add("Device", body);
                JsonObject reply = new JsonObject();
                reply.add("PromptBluetooth", app.get("PromptBluetooth"));
                return reply.toString();
            case "updatePushNotificationToken":
                install.add("PushToken", body.get("PushToken"));
                return "";
            case "registerUserData":
                install.getAsJsonObject("UserData").add(body.get("ModelName").getAsString(), body.get("UserData"));
                return "";
            case "clearPrivateData":
                install.add("UserData", new JsonObject());
                JsonObject cleared = new JsonObject();
                cleared.addProperty("response", "User data of " + pinchId + " cleared");
                return cleared.toString();
            case "registerBeacons":
                JsonElement campaign = campaignFor(body);
                return campaign == null ? "" : campaign.toString();
            default:
                return "";
        }
    }

    private JsonElement campaignFor(JsonObject body) {
        JsonArray beacons = JsonParser.parseString(body.get("BeaconData").getAsString()).getAsJsonArray();
        for (JsonElement entry : data.getAsJsonArray("Campaigns")) {
            JsonObject campaign = entry.getAsJsonObject();
            for (JsonElement beacon : beacons) {
                if (campaign.get("UUID").getAsString().equalsIgnoreCase(body.get("UUID").getAsString())
                        && campaign.get("Major").equals(beacon.getAsJsonObject().get("Major"))
                        && campaign.get("Minor").equals(beacon.getAsJsonObject().get("Minor"))) {
                    return campaign.get("Campaign");
                }
            }
        }
        return null;
    }

    private static String decrypt(String secret, String base64) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
