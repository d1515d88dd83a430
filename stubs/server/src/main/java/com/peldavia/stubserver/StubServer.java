package com.peldavia.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in (stubs/) for the maker's server, which can't be had here. For the app's port P it
 * answers the client SDK's calls on P + 3 (plain HTTP, see the SDK's Transport) and takes uploads
 * by FTP on P - 2 (user "user", password "pass"). Everything it knows and keeps lies in the data
 * folder it is given:
 * <pre>
 * config.json           server settings, whether login is required, users, allowed clients
 * workflows/ID/         workflow.json (name, questions with their pick lists) and icon.png
 * ftp/                  the FTP home
 * documents/Workflow-ID/NAME/   stored documents: the uploaded pages and answers.json
 * repository/           the repository's folder tree; repository.ids keeps its numeric ids
 * verification/queue/NAME/      documents waiting (document.json, variables.json, pages);
 *                               approve and reject move them to approved/ and rejected/
 * </pre>
 * Start: java com.peldavia.stubserver.StubServer PORT DATA_FOLDER
 */
public class StubServer {
    static final Gson GSON = new Gson();

    final File data;
    final int port;
    private final Map<String, String> savedAnswers = new ConcurrentHashMap<String, String>();
    private final Repository repository;
    private final Verification verification;
    private HttpServer http;
    private FtpServer ftp;

    public StubServer(int port, File data) throws IOException {
        this.port = port;
        this.data = data;
        repository = new Repository(new File(data, "repository"));
        verification = new Verification(new File(data, "verification"));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Stand-in server: API on port " + (server.port + 3) + ", FTP on port " + (server.port - 2)
                + ", data in " + server.data.getAbsolutePath());
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(port + 3), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        File home = new File(data, "ftp");
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port - 2);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    /** A call the server turns down: the SDK sees ok false and this message as its last error. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int status = 200;
        if (path.startsWith("/share/")) {
            File shared = repository.shared(path.substring("/share/".length()));
            if (shared == null || !shared.isFile()) {
                status = 404;
                body = "released".getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(shared.toPath());
                type = "application/octet-stream";
            }
        } else {
            JsonObject answer = new JsonObject();
            try {
                Map<String, String> fields = form(new String(read(exchange), StandardCharsets.UTF_8));
                String host = exchange.getRequestHeaders().getFirst("Host");
                Object result = dispatch(path, fields, host);
                answer.addProperty("ok", true);
                answer.add("result", GSON.toJsonTree(result));
            } catch (Refusal refusal) {
                answer.addProperty("ok", false);
                answer.addProperty("error", refusal.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                answer.addProperty("ok", false);
                answer.addProperty("error", String.valueOf(e));
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private Object dispatch(String path, Map<String, String> in, String host) throws Exception {
        JsonObject config = readJson(new File(data, "config.json")).getAsJsonObject();
        String[] parts = path.substring(1).split("/");
        String area = parts[0];
        String method = parts.length > 1 ? parts[1] : "";
        if (method.equals("login") || method.equals("silentLogin")) {
            if (!area.equals("clients") && !"1".equals(setting(config, area.equals("repository") ? "AllowRepository" : "AllowVerification"))) {
                throw new Refusal("The " + area + " is not enabled on this server");
            }
            if (!validUser(config, in)) throw new Refusal("Login failed for user " + in.get("user"));
            return true;
        }
        if (area.equals("clients")) {
            switch (method) {
                case "getConfiguration":
                    return config.get("Settings");
                case "checkConnection":
                    return true;
                case "clientIsAllowed":
                    for (JsonElement allowed : config.getAsJsonArray("AllowedClients")) {
                        String name = allowed.getAsString();
                        if (name.equals("*") || name.equals(in.get("client")) || name.equals(in.get("device"))) return true;
                    }
                    throw new Refusal("Client " + in.get("client") + " is not allowed");
                case "isLoginRequired":
                    return config.get("LoginRequired").getAsBoolean();
                case "logout":
                    return true;
            }
            if (config.get("LoginRequired").getAsBoolean() && !validUser(config, in)) throw new Refusal("Login required");
            return clients(method, in);
        }
        if (!validUser(config, in)) throw new Refusal("Login required");
        if (area.equals("repository")) return repository.call(method, in, host);
        if (area.equals("verification")) return verification.call(method, in);
        throw new Refusal("Unknown call " + path);
    }

    private Object clients(String method, Map<String, String> in) throws Exception {
        String workflow = in.get("workflow");
        switch (method) {
            case "getWorkflows": {
                JsonArray workflows = new JsonArray();
                File[] folders = new File(data, "workflows").listFiles(File::isDirectory);
                java.util.Arrays.sort(folders, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
                for (File folder : folders) {
                    workflows.add(readJson(new File(folder, "workflow.json")));
                }
                return workflows;
            }
            case "getWorkflowImage": {
                File icon = new File(data, "workflows/" + workflow + "/icon.png");
                return icon.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(icon.toPath())) : null;
            }
            case "getItemList":
                for (JsonElement question : readJson(new File(data, "workflows/" + workflow + "/workflow.json"))
                        .getAsJsonObject().getAsJsonArray("questions")) {
                    if (question.getAsJsonObject().get("id").getAsString().equals(in.get("question"))) {
                        return question.getAsJsonObject().get("items");
                    }
                }
                throw new Refusal("No question " + in.get("question") + " in workflow " + workflow);
            case "saveVariables":
                savedAnswers.put(in.get("client") + "/" + workflow, in.get("answers"));
                return true;
            case "prepareFtpStore":
                return new File(data, "ftp/Workflow-" + workflow + "/" + in.get("base")).mkdirs();
            case "storeVariables": {
                File uploaded = new File(data, "ftp/Workflow-" + workflow + "/" + in.get("base"));
                File[] pages = uploaded.listFiles();
                if (pages == null || pages.length == 0) throw new Refusal("Nothing was uploaded to " + uploaded.getName());
                File document = new File(data, "documents/Workflow-" + workflow + "/" + in.get("filename"));
                document.mkdirs();
                for (File page : pages) {
                    Files.move(page.toPath(), new File(document, page.getName()).toPath());
                }
                uploaded.delete();
                String answers = savedAnswers.remove(in.get("client") + "/" + workflow);
                write(new File(document, "answers.json"), answers == null ? "[]" : answers);
                return true;
            }
        }
        throw new Refusal("Unknown call " + method);
    }

    private static String setting(JsonObject config, String key) {
        return config.getAsJsonObject("Settings").get(key).getAsString();
    }

    private static boolean validUser(JsonObject config, Map<String, String> in) {
        for (JsonElement user : config.getAsJsonArray("Users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("name").getAsString().equals(in.get("user")) && u.get("password").getAsString().equals(in.get("password"))) {
                return true;
            }
        }
        return false;
    }

    static JsonElement readJson(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    static void write(File file, String text) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }
}
