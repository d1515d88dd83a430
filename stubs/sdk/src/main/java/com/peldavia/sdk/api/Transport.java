package com.peldavia.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the transport of the maker's client SDK, which no registry serves. Every
 * call is an HTTP POST of form fields to the stand-in server (stubs/server) at
 * /&lt;area&gt;/&lt;method&gt;, which answers {"ok":true,"result":...} or {"ok":false,"error":"..."}.
 * A server that can't be reached is an IOException; a refusal is a null result with the last
 * error set.
 */
public class Transport {
    private final String base;
    private final Map<String, String> session = new LinkedHashMap<String, String>();
    private String lastError;

    public Transport(String server, int port, boolean ssl, String area, String clientID) {
        base = (ssl ? "https://" : "http://") + server + ":" + port + "/" + area + "/";
        session.put("client", clientID);
    }

    /** Sent with every later call, so the server knows who asks. */
    public void setCredentials(String user, String password) {
        session.put("user", user);
        session.put("password", password);
    }

    public String getLastError() {
        return lastError;
    }

    /** Calls a method with name/value pairs; null values are left out. */
    public Object call(String method, Object... fields) throws IOException {
        Map<String, Object> all = new LinkedHashMap<String, Object>(session);
        for (int i = 0; i < fields.length; i += 2) {
            all.put((String) fields[i], fields[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> field : all.entrySet()) {
            if (field.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + method).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            JSONObject answer = new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
            if (answer.getBoolean("ok")) {
                lastError = "";
                return answer.isNull("result") ? null : answer.get("result");
            }
            lastError = answer.optString("error");
            return null;
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + base + method, e);
        } finally {
            connection.disconnect();
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    public static byte[] decode(Object base64) {
        return base64 == null ? null : android.util.Base64.decode(base64.toString(), android.util.Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
