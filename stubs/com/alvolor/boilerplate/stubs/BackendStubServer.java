/*
 * Stand-in for the app's back end, which can't be had here: it keeps users and exception reports
 * in memory and prints a line for each request. Its argument: the latest app version code
 * (default 1, the manifest's versionCode). It listens where res/values/strings.xml points.
 */
package com.alvolor.boilerplate.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BackendStubServer implements HttpHandler {

    public final List<JSONObject> users = new ArrayList<>();
    public final List<JSONObject> exceptions = new ArrayList<>();
    public volatile int latestVersionCode;
    private final HttpServer server;

    public BackendStubServer(int latestVersionCode) throws IOException {
        this.latestVersionCode = latestVersionCode;
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "{}";
        int status = 200;
        try {
            JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            if (path.equals("/register")) {
                users.add(request);
                answer = new JSONObject().put("userId", users.size()).toString();
            } else if (path.equals("/appVersion")) {
                int userId = request.getInt("userId");
                if (userId < 1 || userId > users.size())
                    throw new IllegalArgumentException("Unknown user " + userId);
                int versionCode = request.getInt("versionCode");
                users.get(userId - 1).put("versionCode", versionCode);
                answer = new JSONObject().put("hasVersionChanged", versionCode < latestVersionCode)
                        .put("latestVersionCode", latestVersionCode).toString();
            } else if (path.equals("/exception")) {
                exceptions.add(request);
            } else {
                throw new IllegalArgumentException("No such path");
            }
            System.out.println(path + " " + request + " -> " + answer);
        } catch (Exception e) {
            status = 400;
            answer = JSONObject.quote(e.toString());
            System.out.println(path + " -> " + status + " " + answer);
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new BackendStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 1);
    }
}
