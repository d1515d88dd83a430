/*
 * Drives ActivityConnect under Robolectric from a started MainActivity and checks what the app
 * saves to its files directory afterwards. Each test opens the settings screen from the main
 * screen, types or clicks, and then follows the chain a save or log out starts: ActivityConnect,
 * then SplashActivity, then a new MainActivity. The settings file is read as "#~#"-separated
 * fields in this order: server, port, user, password and language index, ending in a separator.
 * The preference file holds a default folder, a delete-file-process value and an
 * allow-folder-browse value.
 */
package com.peldavia;

import android.widget.EditText;

import com.peldavia.core.CoreFactory;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Connection settings, log out and language in ActivityConnect, and the round trip
 * of the settings and preference files through SplashActivity.
 */
public class SettingsTest extends AppTest {

    /**
     * Reads a whole saved file as a string. The file sits in the app's files directory, and its
     * name is a fixed prefix followed by name.
     */
    private static String file(String name) throws Exception {
        // Files.readAllBytes throws if the file does not exist, so this helper is only used where
        // a file is expected.
        return new String(Files.readAllBytes(new File(app().getFilesDir(), "Covert + Share.device." + name).toPath()));
    }

    /**
     * Clicks the main screen's connect icon and returns the ActivityConnect that the click starts.
     */
    private ActivityConnect openSettings(MainActivity main) {
        main.findViewById(R.id.image_connect).performClick();
        return follow(main, ActivityConnect.class);
    }

    private static void type(ActivityConnect connect, int id, String text) {
        ((EditText) connect.findViewById(id)).setText(text);
    }

    /** The password field's action key, as the keyboard sends it. */
    private static void pressImeAction(ActivityConnect connect) {
        // The field's own configured action id is passed so the editor listener sees the same
        // action a keyboard press would send.
        EditText password = (EditText) connect.findViewById(R.id.edit_text_password);
        password.onEditorAction(password.getImeActionId());
    }

    @Test
    public void typedSettingsAreSavedAndConnect() throws Exception {
        // No settings file has been written yet, so the app starts offline.
        MainActivity main = startApp();
        assertEquals("Offline mode", text(main, R.id.textViewSelFile));

        ActivityConnect connect = openSettings(main);
        type(connect, R.id.edit_text_server, "127.0.0.1");
        type(connect, R.id.edit_text_port, String.valueOf(port));
        type(connect, R.id.edit_text_username, "demo");
        type(connect, R.id.edit_text_password, "demo");
        // The port comes from AppTest and is the test server's.
        connect.findViewById(R.id.button_connect).performClick();

        // The typed fields are saved in screen order, followed by 0 for the language index.
        assertEquals("127.0.0.1#~#" + port + "#~#demo#~#demo#~#0#~#", file("settings"));
        // The new MainActivity is checked, not the one opened first, because saving starts the
        // splash chain again.
        main = follow(follow(connect, SplashActivity.class), MainActivity.class);
        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("Quick scan"));
    }

    @Test
    public void passwordImeActionConnectsAndBadPortIsCaught() throws Exception {
        // The port field cannot be parsed as a number, and the password's action key is used in
        // place of the connect button.
        ActivityConnect connect = openSettings(startApp());
        type(connect, R.id.edit_text_server, "127.0.0.1");
        type(connect, R.id.edit_text_port, "not a port");
        type(connect, R.id.edit_text_username, "demo");
        type(connect, R.id.edit_text_password, "demo");
        pressImeAction(connect);
        // The rejected port stops the save, so no settings file appears, and the in-memory prefs
        // keep port 1987.
        assertFalse(new File(app().getFilesDir(), "Covert + Share.device.settings").exists());
        assertEquals(1987, CoreFactory.Prefs().getPort());

        // The chain to SplashActivity still follows. The server field is not typed again here, and
        // the connect below succeeds with the value the reopened screen already holds.
        connect = openSettings(follow(follow(connect, SplashActivity.class), MainActivity.class));
        type(connect, R.id.edit_text_port, String.valueOf(port));
        type(connect, R.id.edit_text_username, "demo");
        type(connect, R.id.edit_text_password, "demo");
        pressImeAction(connect);
        MainActivity main = follow(follow(connect, SplashActivity.class), MainActivity.class);
        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
    }

    @Test
    public void logoutClearsBothFiles() throws Exception {
        // Saved settings make the connect button read Logout rather than offer a connect.
        writeSettings("demo", "demo");
        ActivityConnect connect = openSettings(startApp());
        assertEquals("Logout", text(connect, R.id.button_connect));
        connect.findViewById(R.id.button_connect).performClick();

        // Log out resets settings to an empty server, user and password, with port 1987 and
        // language 0. The preference file gets an empty folder and -1 for both numeric fields.
        assertEquals("#~#1987#~##~##~#0#~#", file("settings"));
        assertEquals("#~#-1#~#-1", file("preference"));
        MainActivity main = follow(follow(connect, SplashActivity.class), MainActivity.class);
        assertEquals("Offline mode", text(main, R.id.textViewSelFile));
        // The prefs held in memory are cleared too, not only the files.
        assertEquals("", CoreFactory.Prefs().getUser());
    }

    @Test
    public void chosenLanguageIsStoredAndShown() throws Exception {
        writeSettings("demo", "demo");
        ActivityConnect connect = openSettings(startApp());
        // The second language button is Italian.
        assertEquals("Italiano", text(connect, R.id.lang_2));
        connect.findViewById(R.id.lang_2).performClick();

        // Choosing Italian stores index 1 both in the prefs and as the last settings field.
        assertEquals("1", CoreFactory.Prefs().getLanguage());
        // The file content is passed as the assertion message so a failure prints what was saved.
        assertTrue(file("settings"), file("settings").endsWith("#~#1#~#"));
        // The screen that is already open is relabelled at once, both the button and the action
        // bar title.
        assertEquals("Esci", text(connect, R.id.button_connect));
        assertEquals("Impostazioni", connect.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void filesWithMissingFieldsApplyTheFieldsBefore() throws Exception {
        // This settings file lacks the language field, and the preference file below lacks its
        // third field.
        writeSettings("127.0.0.1#~#" + port + "#~#demo#~#demo");
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
        java.io.FileOutputStream out = app().openFileOutput("Covert + Share.device.preference", 0);
        out.write("Scans#~#1".getBytes());
        out.close();
        MainActivity main = startApp();

        // The fields that are present are applied in order: the connection works, the folder is
        // Scans and delete-file-process is 1.
        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
        assertEquals("Scans", CoreFactory.Prefs().getDefaultFolder());
        assertEquals(1, CoreFactory.Prefs().getDeleteFileProcess());
        // The missing allow-folder-browse field keeps -1.
        assertEquals(-1, CoreFactory.Prefs().getAllowFolderBrowse());
    }
}
