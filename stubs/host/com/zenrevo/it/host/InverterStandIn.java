/*
 * Plain stand-in for an inverter (a device): an HTTPS server on 127.0.0.1 with a self-signed key
 * made by keytool at start. All stand-ins started together form one plant. GET
 * /v1/plantdiscovery lists the plant's nodes; on /v1/ paths a request needs the inverter's product
 * key in x-authorize-pk; PUT and POST keep the body for their path, GET gives it back.
 */
package com.zenrevo.it.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs each inverter as an HTTPS server on a loopback port the system picks, all sharing one key
 * pair that keytool makes on first use into a temporary PKCS12 store. startPlant adds every
 * inverter to one shared list, so discovery lists the whole plant only after it returns; each
 * inverter lists itself with ipAddress "*" under a node key taken from its SSID (a MAC with dashes
 * becomes colon form, else the SSID minus its letter prefix). Each request is logged and its body
 * read, then checked in order: product key on /v1/ paths (401), discovery, PUT or POST keeping the
 * body by path, other methods reading it back, else 404.
 */
public class InverterStandIn {

    private static final char[] STORE_PASSWORD = "inverter".toCharArray();
    private static final Pattern MAC_SSID = Pattern.compile("[A-Za-z]+-((?:[0-9a-fA-F]{2}-){5}[0-9a-fA-F]{2})");
    private static SSLContext ms_sslContext;

    public final String ssid;
    private final String productKey;
    private final List<InverterStandIn> plant;
    private final PrintStream log;
    private final Map<String, String> kept = new ConcurrentHashMap<>();
    private HttpsServer server;

    private InverterStandIn(String ssid, String productKey, List<InverterStandIn> plant, PrintStream log) {
        this.ssid = ssid;
        this.productKey = productKey;
        this.plant = plant;
        this.log = log;
    }

    /** Starts one inverter per SSID (SSID to product key), all of one plant. */
    public static List<InverterStandIn> startPlant(Map<String, String> productKeys, PrintStream log) throws Exception {
        List<InverterStandIn> plant = new ArrayList<>();
        for (Map.Entry<String, String> entry : productKeys.entrySet()) {
            InverterStandIn inverter = new InverterStandIn(entry.getKey(), entry.getValue(), plant, log);
            plant.add(inverter);
            inverter.start();
        }
        return plant;
    }

    /** "127.0.0.1:port", the address the app reaches this inverter at. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The node key the plant lists this inverter under: the MAC its SSID carries, else its serial. */
    String nodeKey() {
        Matcher mac = MAC_SSID.matcher(ssid);
        if (mac.matches())
            return mac.group(1).replace('-', ':');
        return ssid.replaceFirst("^[A-Za-z]+-", "");
    }

    private void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String pk = exchange.getRequestHeaders().getFirst("x-authorize-pk");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        log.println("[inverter " + ssid + "] " + method + " " + path
                + " x-authorize-pk:" + (pk == null ? "none" : pk.equals(productKey) ? "right" : "wrong")
                + " Authorization:" + (authorization == null ? "none" : authorization.split(" ")[0]));
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (path.startsWith("/v1/") && !productKey.equals(pk)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"pk\"");
            answer(exchange, 401, "{}");
        } else if (path.equals("/v1/plantdiscovery") && method.equals("GET")) {
            StringBuilder nodes = new StringBuilder();
            for (InverterStandIn node : plant) {
                nodes.append(nodes.length() == 0 ? "" : ",").append('"').append(node.nodeKey())
                        .append("\":{\"ipAddress\":\"").append(node == this ? "*" : node.address()).append("\"}");
            }
            answer(exchange, 200, "{\"nodes\":{" + nodes + "}}");
        } else if (method.equals("PUT") || method.equals("POST")) {
            kept.put(path, body);
            answer(exchange, 200, body);
        } else if (kept.containsKey(path)) {
            answer(exchange, 200, kept.get(path));
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A key pair made once per run with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (ms_sslContext == null) {
            File store = new File(Files.createTempDirectory("inverter").toFile(), "inverter.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "inverter", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=inverter", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            ms_sslContext = context;
        }
        return ms_sslContext;
    }
}
