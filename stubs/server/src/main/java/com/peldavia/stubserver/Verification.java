package com.peldavia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's verification queue (stubs/): each document waiting is a folder under
 * data/verification/queue with document.json (workflowId, fileName), variables.json
 * ([{key, name, value, user}]) and its page images; approve and reject move it out of the queue.
 */
class Verification {
    private final File root;

    Verification(File root) {
        this.root = root;
    }

    synchronized Object call(String method, Map<String, String> in) throws Exception {
        switch (method) {
            case "logout":
                return true;
            case "getDocuments": {
                List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
                File[] folders = new File(root, "queue").listFiles(File::isDirectory);
                if (folders != null) {
                    Arrays.sort(folders);
                    for (File folder : folders) {
                        JsonObject info = StubServer.readJson(new File(folder, "document.json")).getAsJsonObject();
                        Map<String, Object> document = new HashMap<String, Object>();
                        document.put("id", folder.getName());
                        document.put("name", folder.getName());
                        document.put("path", "queue");
                        document.put("fileName", info.get("fileName").getAsString());
                        document.put("workflowId", info.get("workflowId").getAsString());
                        document.put("pages", pages(folder).size());
                        documents.add(document);
                    }
                }
                return documents;
            }
            case "getVariables":
                return StubServer.readJson(new File(document(in), "variables.json"));
            case "updateVariables": {
                File file = new File(document(in), "variables.json");
                JsonArray variables = StubServer.readJson(file).getAsJsonArray();
                for (JsonElement update : JsonParser.parseString(in.get("variables")).getAsJsonArray()) {
                    for (JsonElement variable : variables) {
                        if (variable.getAsJsonObject().get("key").getAsString().equals(update.getAsJsonObject().get("name").getAsString())) {
                            variable.getAsJsonObject().add("value", update.getAsJsonObject().get("value"));
                        }
                    }
                }
                StubServer.write(file, variables.toString());
                return true;
            }
            case "approveDocument":
            case "rejectDocument": {
                File document = document(in);
                File target = new File(root, (method.equals("approveDocument") ? "approved/" : "rejected/") + document.getName());
                target.getParentFile().mkdirs();
                Files.move(document.toPath(), target.toPath());
                return true;
            }
            case "getThumbnail": {
                List<File> pages = pages(document(in));
                int page = Integer.parseInt(in.get("page"));
                if (page < 1 || page > pages.size()) throw new StubServer.Refusal("No page " + page);
                return java.util.Base64.getEncoder().encodeToString(Images.thumbnail(pages.get(page - 1), 1,
                        Integer.parseInt(in.get("width")), Integer.parseInt(in.get("height"))));
            }
        }
        throw new StubServer.Refusal("Unknown call " + method);
    }

    private File document(Map<String, String> in) throws StubServer.Refusal {
        File document = new File(root, in.get("path") + "/" + new File(in.get("name")).getName());
        if (!"queue".equals(in.get("path")) || !document.isDirectory()) {
            throw new StubServer.Refusal("No document " + in.get("name") + " waiting for verification");
        }
        return document;
    }

    private static List<File> pages(File folder) {
        List<File> pages = new ArrayList<File>();
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) pages.add(file);
        }
        return pages;
    }
}
