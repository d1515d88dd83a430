/*
 * Starts the app from written settings and checks the bottom bar and workflow list once start-up
 * finishes. The cases are a working connection, three kinds of connection failure, and a server
 * config.json edited before the start. The last test steps through SplashActivity's permission
 * requests one at a time using Robolectric shadows, denies the camera, and then relaunches.
 */
package com.peldavia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.peldavia.core.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up through SplashActivity and LoadingTask, and what it shows when it can't connect.
 */
public class StartUpTest extends AppTest {

    @Test
    public void connectsAndListsTheWorkflows() throws Exception {
        writeSettings("demo", "demo");
        MainActivity main = startApp();

        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
        List<String> shown = texts(main.findViewById(R.id.content_frame));
        // Passing the list as the message shows every shown text when one workflow is missing.
        assertTrue(shown.toString(), shown.contains("Quick scan") && shown.contains("Expense report"));
    }

    @Test
    public void failuresShowOfflineWithTheirMessage() throws Exception {
        // This port is offset from the test server's, where the test expects nothing to listen.
        // The connect therefore fails before any login.
        writeSettings("127.0.0.1#~#" + (port + 50) + "#~#demo#~#demo#~#0#~#");
        MainActivity main = startApp();
        assertEquals("Offline mode", text(main, R.id.textViewSelFile));
        assertEquals("Connection failed.", text(main, R.id.bottombarinfo));
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("No workflow available"));

        // Each start rewrites the settings first, so one test can check three failures in turn. A
        // wrong password gives the login message.
        writeSettings("demo", "wrong");
        assertEquals("Connection failed: login failed", text(startApp(), R.id.bottombarinfo));

        // Replacing the wildcard in AllowedClients leaves this client off the server's allow list.
        editData("config.json", "\"AllowedClients\": [\"*\"]", "\"AllowedClients\": [\"someone-else\"]");
        writeSettings("demo", "demo");
        assertEquals("Connection failed: this client is not allowed", text(startApp(), R.id.bottombarinfo));
    }

    @Test
    public void configurationKeepsDefaultsFromAMissingKeyOn() throws Exception {
        // KeepOriginal, AllowFolderBrowse and AllowVerification are all changed to 0, and
        // AllowRepository is removed before AllowVerification is read.
        editData("config.json", "\"KeepOriginal\": \"1\"", "\"KeepOriginal\": \"0\"");
        editData("config.json", "\"AllowFolderBrowse\": \"1\"", "\"AllowFolderBrowse\": \"0\"");
        // The trailing comma is removed with the key so config.json stays valid JSON.
        editData("config.json", "\"AllowRepository\": \"1\",", "");
        editData("config.json", "\"AllowVerification\": \"1\"", "\"AllowVerification\": \"0\"");
        writeSettings("demo", "demo");
        MainActivity main = startApp();

        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
        // The keys before the gap take the edited 0, but AllowVerification still reads 1. The
        // missing key and the keys after it keep their defaults.
        assertEquals(0, Configuration.SPARAM_KEEPORIGINAL);
        assertEquals(0, Configuration.SPARAM_ALLOWFOLDERBROWSE);
        assertEquals(1, Configuration.SPARAM_ALLOWVERIFICATION);
    }

    @Test
    public void permissionsAreAskedInTurnAndADenialClosesTheApp() {
        // setup() runs create, start and resume, and by then the first permission request has been
        // sent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This is the order SplashActivity asks in, one permission per request.
        String[] chain = {Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA};
        for (int i = 0; i < chain.length; i++) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertEquals(chain[i], request.requestedPermissions[0]);
            // Every permission except the last, CAMERA, is granted.
            boolean grant = i < chain.length - 1;
            // The grant is also recorded on the application shadow, so later checks see the
            // permission as held.
            if (grant) shadowOf(app()).grantPermissions(chain[i]);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Denying the camera shows its rationale dialog.
        assertEquals(splash.getString(R.string.permission_camera_rationale), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the looper tasks the confirm click posts, after which the splash is
        // finishing.
        idle();
        assertTrue(splash.isFinishing());

        // on the next launch what is held is skipped, and the chain goes on to the camera
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // chain[4] is CAMERA, the only permission that was not granted above.
        assertEquals(chain[4], shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
    }
}
