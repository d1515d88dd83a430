/*
 * Each method sends its arguments as fields of one transport call to the verification area, naming
 * a document by name and path; answers count as true only when the result is Boolean true, lists
 * are null on refusal, and page images are decoded from Base64.
 */
package com.peldavia.sdk.api.verification;

import com.peldavia.sdk.api.LoginConnection;
import com.peldavia.sdk.api.Transport;
import com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the SDK's verification client: the stand-in server's queue of documents
 * waiting for approval, reached over the network by {@link Transport}.
 */
public class Connection extends LoginConnection {

    public Connection(String server, int port, String clientID, boolean ssl) {
        super(server, port, clientID, ssl, "verification");
    }

    public List<VerificationDocument> getDocuments(boolean refresh) throws IOException, JSONException {
        JSONArray array = (JSONArray) transport.call("getDocuments");
        if (array == null) return null;
        List<VerificationDocument> documents = new ArrayList<VerificationDocument>();
        for (int i = 0; i < array.length(); i++) {
            documents.add(new VerificationDocument(array.getJSONObject(i)));
        }
        return documents;
    }

    public List<VerificationVariable> getVariables(String name, String path, int workflowID) throws IOException, JSONException {
        JSONArray array = (JSONArray) transport.call("getVariables", "name", name, "path", path, "workflow", workflowID);
        if (array == null) return null;
        List<VerificationVariable> variables = new ArrayList<VerificationVariable>();
        for (int i = 0; i < array.length(); i++) {
            variables.add(new VerificationVariable(array.getJSONObject(i)));
        }
        return variables;
    }

    /** variables: [{"name":key,"value":value}, ...] */
    public boolean updateVariables(String name, String path, int workflowID, String variables) throws IOException {
        return Boolean.TRUE.equals(transport.call("updateVariables", "name", name, "path", path,
                "workflow", workflowID, "variables", variables));
    }

    public boolean approveDocument(String name, String path, String fileName, int workflowID) throws IOException {
        return Boolean.TRUE.equals(transport.call("approveDocument", "name", name, "path", path,
                "fileName", fileName, "workflow", workflowID));
    }

    public boolean rejectDocument(String name, String path, String fileName, int workflowID) throws IOException {
        return Boolean.TRUE.equals(transport.call("rejectDocument", "name", name, "path", path,
                "fileName", fileName, "workflow", workflowID));
    }

    public GetFileThumbnail_Response getThumbnail(String name, String path, String fileName, ImageFormat format,
                                                  int width, int height, int page) throws IOException {
        Object data = transport.call("getThumbnail", "name", name, "path", path, "fileName", fileName,
                "format", format, "width", width, "height", height, "page", page);
        return data == null ? null : new GetFileThumbnail_Response(Transport.decode(data));
    }
}
