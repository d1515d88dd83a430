package com.peldavia.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's repository (stubs/): a folder tree under data/repository. Each file and
 * folder keeps the numeric id it was first given, in data/repository.ids; the root is -1.
 */
class Repository {
    private final File root;
    private final File idFile;
    private final Properties ids = new Properties();
    private final Map<String, File> shares = new ConcurrentHashMap<String, File>();

    Repository(File root) throws IOException {
        this.root = root;
        idFile = new File(root.getParentFile(), "repository.ids");
        root.mkdirs();
        if (idFile.exists()) {
            try (FileInputStream stream = new FileInputStream(idFile)) {
                ids.load(stream);
            }
        }
    }

    /** The file behind a download link, or null once the link is released. */
    File shared(String token) {
        return shares.get(token);
    }

    synchronized Object call(String method, Map<String, String> in, String host) throws Exception {
        String filter = in.get("filter") == null ? "" : in.get("filter").toLowerCase();
        switch (method) {
            case "logout":
                return true;
            case "getFolders":
            case "getFiles": {
                List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
                for (File child : children(folder(in.get("parent")))) {
                    if (child.isDirectory() == method.equals("getFolders") && child.getName().toLowerCase().contains(filter)) {
                        objects.add(describe(child));
                    }
                }
                return objects;
            }
            case "search": {
                List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
                search(root, in.get("query").toLowerCase(), hits);
                return hits;
            }
            case "upload": {
                File target = new File(folder(in.get("parent")), new File(in.get("name")).getName());
                if (target.exists()) throw new StubServer.Refusal("A file named " + target.getName() + " is already there");
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(Base64.getMimeDecoder().decode(in.get("data")));
                }
                return String.valueOf(idOf(target));
            }
            case "deleteFile": {
                File file = object(in.get("id"));
                if (file.isDirectory() || !file.delete()) throw new StubServer.Refusal("Can't delete " + file.getName());
                return true;
            }
            case "getThumbnail":
                return Base64.getEncoder().encodeToString(Images.thumbnail(object(in.get("id")),
                        Integer.parseInt(in.get("page")), Integer.parseInt(in.get("width")), Integer.parseInt(in.get("height"))));
            case "getDownloadUrl": {
                String token = UUID.randomUUID().toString();
                shares.put(token, object(in.get("id")));
                return "http://" + host + "/share/" + token;
            }
            case "cleanDownloadUrl": {
                String url = in.get("url");
                return shares.remove(url.substring(url.lastIndexOf('/') + 1)) != null;
            }
            case "getPrintDocument":
                return Base64.getEncoder().encodeToString(Images.printDocument(object(in.get("id"))));
        }
        throw new StubServer.Refusal("Unknown call " + method);
    }

    private File folder(String id) throws Exception {
        File folder = "-1".equals(id) ? root : object(id);
        if (!folder.isDirectory()) throw new StubServer.Refusal("No folder with id " + id);
        return folder;
    }

    private File object(String id) throws Exception {
        for (String path : ids.stringPropertyNames()) {
            if (ids.getProperty(path).equals(id) && new File(root, path).exists()) return new File(root, path);
        }
        throw new StubServer.Refusal("No object with id " + id);
    }

    private void search(File folder, String query, List<Map<String, Object>> hits) throws IOException {
        for (File child : children(folder)) {
            if (child.getName().toLowerCase().contains(query)) hits.add(describe(child));
            if (child.isDirectory()) search(child, query, hits);
        }
    }

    private static File[] children(File folder) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        return children;
    }

    private Map<String, Object> describe(File file) throws IOException {
        Map<String, Object> object = new HashMap<String, Object>();
        object.put("id", idOf(file));
        object.put("name", file.getName());
        object.put("folder", file.isDirectory());
        object.put("type", file.isDirectory() ? -1 : Images.type(file));
        object.put("pages", file.isDirectory() ? 0 : Images.pages(file));
        return object;
    }

    private int idOf(File file) throws IOException {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (ids.getProperty(path) == null) {
            int next = 1;
            for (Object id : ids.values()) next = Math.max(next, Integer.parseInt((String) id) + 1);
            ids.setProperty(path, String.valueOf(next));
            try (FileOutputStream out = new FileOutputStream(idFile)) {
                ids.store(out, "repository ids of the stand-in server");
            }
        }
        return Integer.parseInt(ids.getProperty(path));
    }
}
