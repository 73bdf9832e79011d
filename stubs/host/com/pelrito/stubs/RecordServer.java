// Stand-in for the brushing-record server, which is not here: a JDK HttpServer on loopback that
// keeps and prints each JSON record POSTed to /records and lists them all on GET.
// Alone: java stubs/host/com/pelrito/stubs/RecordServer.java PORT
package com.pelrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordServer {
    private final HttpServer server;
    private final List<String> records = new CopyOnWriteArrayList<>();

    public RecordServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/records", this::handle);
        server.start();
    }

    /** The address to give the SDK as the system property stb.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/records";
    }

    public List<String> records() {
        return records;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("RecordServer received " + record);
            records.add(record);
            exchange.sendResponseHeaders(201, -1);
        } else {
            byte[] list = ("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(list);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("RecordServer listening at " + new RecordServer(Integer.parseInt(args[0])).url());
    }
}
