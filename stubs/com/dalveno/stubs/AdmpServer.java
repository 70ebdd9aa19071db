/*
 * Stand-in for the ADMP server, which can't be had here: "PORT KEY example.local=Default,Staff ..." starts it on
 * loopback; it answers form POSTs by the path's last segment, in JSON, and keeps the users it creates in memory.
 */
package com.dalveno.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmpServer {

    private final String key;
    private final String token;
    private final Map<String, List<String>> templates = new LinkedHashMap<>();
    private final Set<String> users = new HashSet<>();

    private AdmpServer(String key, String... domains) {
        this.key = key;
        // Made from the key, so a cached token still holds after a restart.
        this.token = "T" + Integer.toHexString(key.hashCode());
        for (String domain : domains) {
            String[] parts = domain.split("=", 2);
            templates.put(parts[0], Arrays.asList(parts[1].split(",")));
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
    }

    public static HttpServer start(int port, String key, String... domains) throws IOException {
        AdmpServer admp = new AdmpServer(key, domains);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            byte[] reply = admp.answer(path.substring(path.lastIndexOf('/') + 1), form).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Object answer(String call, Map<String, String> form) {
        String domain = form.get("domainName");
        if (call.equals("GetAuthToken")) {
            boolean known = key.equals(form.get("HANDSHAKE_KEY")) && templates.containsKey(domain);
            return new JSONObject().put("AuthTicket", known ? token : "1");
        }
        if (!token.equals(form.get("AuthToken"))) {
            return new JSONObject().put("error", "invalid AuthToken");
        }
        if (call.equals("GetAuthInfo")) {
            return new JSONObject().put("AdmpAuthObject", new JSONObject().put("domains", templates.keySet()).toString());
        }
        List<String> domainTemplates = templates.get(domain);
        if (domainTemplates == null || !(call.equals("UserTemplates") || call.equals("CreateBulkUser"))) {
            return new JSONObject().put("error", "unknown " + call + " or " + domain);
        }
        JSONArray reply = new JSONArray();
        if (call.equals("UserTemplates")) {
            for (String template : domainTemplates) {
                reply.put(new JSONObject().put("templateName", template));
            }
            return reply;
        }
        JSONArray input = new JSONArray(form.get("inputFormat"));
        for (int i = 0; i < input.length(); i++) {
            JSONObject user = input.getJSONObject(i);
            String logonName = user.getString("logonName");
            String status = !domainTemplates.contains(user.optString("templateName")) ? "unknown template"
                    : users.add(domain + "\\" + logonName) ? "created" : "exists";
            reply.put(new JSONObject().put("logonName", logonName).put("status", status));
        }
        return reply;
    }
}
