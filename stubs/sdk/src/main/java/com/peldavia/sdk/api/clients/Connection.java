/*
 * Each method turns its arguments into named fields of one transport call to the clients area and
 * reads the answer: true only when the result is Boolean true, lists built from JSON arrays, null
 * when the server refused. Login stores the credentials in the transport only after the server
 * accepts them, so later calls carry them; silentLogin makes the same call. The connected flag
 * changes only in checkConnection and dispose, not on login.
 */
package com.peldavia.sdk.api.clients;

import com.peldavia.sdk.api.Transport;
import com.peldavia.sdk.api.clients.communication.GetWorkflowImage_Response;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the SDK's capture client: workflows, questions and the FTP store of the
 * stand-in server, reached over the network by {@link Transport}.
 */
public class Connection {
    private final String server;
    private final Transport transport;
    private boolean connected;

    public Connection(String server, int port, String clientID, ClientTypes type, boolean ssl) {
        this.server = server;
        transport = new Transport(server, port, ssl, "clients", clientID);
    }

    public String getConfiguration(String clientID, String profile) throws IOException {
        Object configuration = transport.call("getConfiguration", "profile", profile);
        return configuration == null ? null : configuration.toString();
    }

    public boolean checkConnection() throws IOException {
        connected = Boolean.TRUE.equals(transport.call("checkConnection"));
        return connected;
    }

    public boolean clientIsAllowed(String deviceName) throws IOException {
        return Boolean.TRUE.equals(transport.call("clientIsAllowed", "device", deviceName));
    }

    public boolean clientIsAllowed(String clientID, String user, String password, String email, String domain,
                                   String deviceName) throws IOException {
        return Boolean.TRUE.equals(transport.call("clientIsAllowed", "device", deviceName,
                "user", user, "password", password, "email", email, "domain", domain));
    }

    public boolean isLoginRequired() throws IOException {
        return Boolean.TRUE.equals(transport.call("isLoginRequired"));
    }

    public boolean login(String user, String password, String domain) throws IOException {
        if (!Boolean.TRUE.equals(transport.call("login", "user", user, "password", password, "domain", domain))) {
            return false;
        }
        transport.setCredentials(user, password);
        return true;
    }

    public boolean silentLogin(String user, String password, String domain) throws IOException {
        return login(user, password, domain);
    }

    public List<WorkflowSettings> getWorkflows(boolean refresh) throws IOException, JSONException {
        JSONArray array = (JSONArray) transport.call("getWorkflows");
        if (array == null) return null;
        List<WorkflowSettings> workflows = new ArrayList<WorkflowSettings>();
        for (int i = 0; i < array.length(); i++) {
            workflows.add(new WorkflowSettings(array.getJSONObject(i)));
        }
        return workflows;
    }

    public GetWorkflowImage_Response getWorkflowImage(int workflowID) throws IOException {
        Object icon = transport.call("getWorkflowImage", "workflow", workflowID);
        return icon == null ? null : new GetWorkflowImage_Response(Transport.decode(icon));
    }

    public List<ItemList> getItemList(int workflowID, int questionID) throws IOException, JSONException {
        JSONArray array = (JSONArray) transport.call("getItemList", "workflow", workflowID, "question", questionID);
        if (array == null) return null;
        List<ItemList> items = new ArrayList<ItemList>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new ItemList(item.getString("key"), item.getString("value")));
        }
        return items;
    }

    /** Sends the answers of the workflow's questions: the variable value, else the default. */
    public boolean saveVariables(WorkflowSettings workflow) throws IOException, JSONException {
        JSONArray answers = new JSONArray();
        for (QuestionSettings question : workflow.getQuestionsJson()) {
            String value = question.getVariableValue();
            if (value == null || value.isEmpty()) value = question.getDefualtValue();
            answers.put(new JSONObject().put("id", question.getId()).put("name", question.getName())
                    .put("value", value == null ? "" : value));
        }
        return Boolean.TRUE.equals(transport.call("saveVariables", "workflow", workflow.getId(),
                "answers", answers.toString()));
    }

    public boolean prepareFtpStore(int workflowID, String ftpBasePath) throws IOException {
        return Boolean.TRUE.equals(transport.call("prepareFtpStore", "workflow", workflowID, "base", ftpBasePath));
    }

    public boolean storeVariables(int workflowID, String profile, String filename, boolean ftpStore,
                                  boolean singlePages, String ftpBaseFile, String ftpExtension) throws IOException {
        return Boolean.TRUE.equals(transport.call("storeVariables", "workflow", workflowID, "profile", profile,
                "filename", filename, "ftpStore", ftpStore, "singlePages", singlePages, "base", ftpBaseFile,
                "extension", ftpExtension));
    }

    public String getServerAddress() {
        return server;
    }

    public boolean isConnected() {
        return connected;
    }

    public void dispose() {
        connected = false;
    }

    public String getLastError() {
        return transport.getLastError();
    }
}
