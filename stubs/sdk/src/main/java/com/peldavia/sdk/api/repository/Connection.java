/*
 * Each method sends its arguments as fields of one transport call to the repository area, carrying
 * the credentials set by the inherited login. The list helper turns each JSON entry into a folder
 * or a file by its folder flag, and getFolders and getFiles cast the entries to their kind.
 * Uploads and print documents move file bytes as Base64 text, and booleans are true only when the
 * server answers true.
 */
package com.peldavia.sdk.api.repository;

import com.peldavia.sdk.api.LoginConnection;
import com.peldavia.sdk.api.Transport;
import com.peldavia.sdk.api.repository.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.repository.communication.RepositoryFile;
import com.peldavia.sdk.api.repository.communication.RepositoryFolder;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the SDK's repository client: the stand-in server's folder tree, reached
 * over the network by {@link Transport}. The root folder has the id -1.
 */
public class Connection extends LoginConnection {

    public Connection(String server, int port, String clientID, boolean ssl) {
        super(server, port, clientID, ssl, "repository");
    }

    public List<RepositoryFolder> getFolders(int idParent, String filter, boolean withRights) throws IOException, JSONException {
        List<RepositoryObject> objects = list("getFolders", "parent", idParent, "filter", filter);
        if (objects == null) return null;
        List<RepositoryFolder> folders = new ArrayList<RepositoryFolder>();
        for (RepositoryObject object : objects) {
            folders.add((RepositoryFolder) object);
        }
        return folders;
    }

    public List<RepositoryFile> getFiles(int idParent, String filter, boolean withRights) throws IOException, JSONException {
        List<RepositoryObject> objects = list("getFiles", "parent", idParent, "filter", filter);
        if (objects == null) return null;
        List<RepositoryFile> files = new ArrayList<RepositoryFile>();
        for (RepositoryObject object : objects) {
            files.add((RepositoryFile) object);
        }
        return files;
    }

    public List<RepositoryObject> search(String query) throws IOException, JSONException {
        return list("search", "query", query);
    }

    /** Returns the new file's id, or null when the server refused it. */
    public String upload(String fullPath, String name, int idParent) throws IOException {
        FileInputStream in = new FileInputStream(fullPath);
        Object id = transport.call("upload", "name", name, "parent", idParent, "data", Transport.encode(Transport.read(in)));
        return id == null ? null : id.toString();
    }

    public boolean deleteFile(int idObject) throws IOException {
        return Boolean.TRUE.equals(transport.call("deleteFile", "id", idObject));
    }

    public GetFileThumbnail_Response getThumbnail(int idObject, int revision, ImageFormat format, int width, int height,
                                                  int page) throws IOException {
        Object data = transport.call("getThumbnail", "id", idObject, "revision", revision, "format", format,
                "width", width, "height", height, "page", page);
        return data == null ? null : new GetFileThumbnail_Response(Transport.decode(data));
    }

    /** A link that the server serves until {@link #cleanDownloadUrl} releases it. */
    public String getDownloadUrl(int idObject) throws IOException {
        Object url = transport.call("getDownloadUrl", "id", idObject);
        return url == null ? null : url.toString();
    }

    public boolean cleanDownloadUrl(int idObject, String url) throws IOException {
        return Boolean.TRUE.equals(transport.call("cleanDownloadUrl", "id", idObject, "url", url));
    }

    /** Writes the object as a printable document at fullPath and returns that path. */
    public String getPrintDocument(int idObject, int revision, String fullPath, ImageFormat format) throws IOException {
        Object data = transport.call("getPrintDocument", "id", idObject, "revision", revision, "format", format);
        if (data == null) return null;
        File file = new File(fullPath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(Transport.decode(data));
        out.close();
        return fullPath;
    }

    private List<RepositoryObject> list(String method, Object... fields) throws IOException, JSONException {
        JSONArray array = (JSONArray) transport.call(method, fields);
        if (array == null) return null;
        List<RepositoryObject> objects = new ArrayList<RepositoryObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            objects.add(json.getBoolean("folder") ? new RepositoryFolder(json) : new RepositoryFile(json));
        }
        return objects;
    }
}
