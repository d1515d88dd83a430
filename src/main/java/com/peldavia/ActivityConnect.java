/*
 * Shows a connection settings screen. The user enters the server address, port, user name and
 * password, picks an interface language, and then connects or logs out. Field values go into
 * CoreFactory.Prefs() and into a private settings file whose fields are joined by "#~#".
 * Connecting or logging out then calls CoreFactory.Funcs().logout() and restarts through
 * SplashActivity. A language choice goes through changeLanguage, which stores the language,
 * applies it to the resources configuration, saves the settings and calls refreshTextLang to
 * relabel the visible views. The Connect button's action is chosen from its displayed text, so
 * every relabel must keep that text in step with the current locale.
 */
package com.peldavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.LoadingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActivityConnect extends CoreActivity implements
        LoadingTask.LoadingTaskFinishedListener {
    /**
     * Set to the application context near the end of onCreate, and null before that point.
     */
    public Context mContext;
    public static final String PREFS_NAME = "MyPrefsFile";
    private TextView appVersion;
    /**
     * Holds the language display names from resources and is loaded before super.onCreate.
     * Positions in this array are the indices passed to getLanguageFromIndex. refreshTextLang
     * reads positions 0, 1 and 2 directly, so the array must hold at least three entries.
     */
    public String[] lang_list = null;
    private int constantLanguage;
    /**
     * Its shown text also serves as connection state, because the click handler compares it with
     * the localized connect and logout strings.
     */
    private Button Connect;
    private TextView description;
    private TextView lang_1;
    private TextView lang_2;
    private TextView lang_3;

    private EditText serverAddress;
    private EditText serverPort;
    private EditText user;
    private EditText password;

    @Override
    protected void onCreate(Bundle onsavedInstanceState) {
        // The font and the language array only need assets and resources, which the activity can
        // already reach before super.onCreate.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        lang_list = getResources().getStringArray(R.array.languages_array);
        super.onCreate(onsavedInstanceState);

        setContentView(R.layout.activity_connect);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // fab
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example"));
                startActivity(browserIntent);
            }
        });

        description = findViewById(R.id.textview);
        lang_1 = findViewById(R.id.lang_1);
        lang_2 = findViewById(R.id.lang_2);
        lang_3 = findViewById(R.id.lang_3);

        lang_1.setTypeface(typeFace);
        lang_2.setTypeface(typeFace);
        lang_3.setTypeface(typeFace);

        lang_3.setTextColor(getResources().getColor(R.color.blue_peldavia));
        lang_3.setLinksClickable(true);

        appVersion = findViewById(R.id.textview_app_version);
        appVersion.setText("v " + BuildConfig.VERSION_NAME);

        Connect = findViewById(R.id.button_connect);

        serverAddress = findViewById(R.id.edit_text_server);
        serverAddress.setTypeface(typeFace);
        serverPort = findViewById(R.id.edit_text_port);
        serverPort.setTypeface(typeFace);
        user = findViewById(R.id.edit_text_username);
        user.setTypeface(typeFace);
        password = findViewById(R.id.edit_text_password);
        password.setTypeface(typeFace);
        password.setImeActionLabel(getResources().getString(R.string.connect),
                EditorInfo.IME_ACTION_DONE);
        // Pressing Enter or the IME done action saves the fields, ends the current session and
        // restarts through SplashActivity, the same path as the Connect button's connect branch.
        // Returning false leaves the event unconsumed.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // save settings to connect
                    saveSettings();
                    CoreFactory.Funcs().logout();

                    // start new connection
                    final Intent intent = new Intent(ActivityConnect.this,
                            SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
                return false;
            }
        });

        // get current language
        changeLanguage(null);

        // language setting clickable
        lang_1.setOnClickListener(new View.OnClickListener() {

            // The tag is the Integer index set by refreshTextLang, so toString gives a string such
            // as "1", which changeLanguage maps through getLanguageFromIndex.
            @Override
            public void onClick(View v) {
                // change language
                changeLanguage(lang_1.getTag().toString());

            }
        });

        lang_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // change language
                changeLanguage(lang_2.getTag().toString());

            }
        });

        lang_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show dialog of other languages

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        ActivityConnect.this);

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        ActivityConnect.this,
                        android.R.layout.select_dialog_singlechoice);
                // Lists every language in lang_list order, so a row's position equals its index in
                // the array.
                for (int i = 0; i < lang_list.length; i++) {
                    arrayAdapter.add(lang_list[i]);
                }

                builderSingle.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // change language
                        changeLanguage("" + which);

                    }
                });
                builderSingle.show();

            }
        });

        // Editing is locked by default and opened only when no session is connected.
        serverAddress.setEnabled(false);
        serverPort.setEnabled(false);
        user.setEnabled(false);
        password.setEnabled(false);

        mContext = getApplicationContext();

        // This check runs after changeLanguage(null) has set Connect to the connect label. For a
        // connected session it replaces that label with logout, and the fields stay disabled.
        if (!CoreFactory.Funcs().isConnected()) {
            serverAddress.setEnabled(true);
            serverPort.setEnabled(true);
            user.setEnabled(true);
            password.setEnabled(true);

        } else {
            // connected, show the logout button
            Connect.setText(R.string.logout);
        }

        Connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action is picked from the shown label, not from isConnected. If the label
                // matches neither localized string, a click does nothing.
                if (Connect.getText().toString()
                        .equals(getResources().getString(R.string.logout))) {
                    // clear login/password settings
                    clearSettings();
                    // clearSettings runs first, so the emptied credentials are already stored when
                    // SplashActivity starts.
                    CoreFactory.Funcs().logout();

                    final Intent intent = new Intent(ActivityConnect.this,
                            SplashActivity.class);
                    startActivity(intent);
                    finish();
                } else if (Connect.getText().toString()
                        .equals(getResources().getString(R.string.connect))) {
                    // save settings to connect
                    saveSettings();
                    CoreFactory.Funcs().logout();

                    // start new connection
                    final Intent intent = new Intent(ActivityConnect.this,
                            SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Log.d(BuildConfig.TAG, "SettingsDialog >> Create settings");
        // fill the fields from the stored preferences
        serverAddress.setText(CoreFactory.Prefs()
                .getServer_address().toString(), TextView.BufferType.EDITABLE);
        // The port is an int in preferences and is shown as text.
        serverPort.setText("" + CoreFactory.Prefs().getPort(),
                TextView.BufferType.EDITABLE);
        user.setText(CoreFactory.Prefs().getUser(),
                TextView.BufferType.EDITABLE);
        password.setText(CoreFactory.Prefs().getPassword());
    }

    /**
     * The loading task callback needs no work on this screen.
     */
    @Override
    public void onTaskFinished() {

    }

    /**
     * Copies the four fields into CoreFactory.Prefs() and rewrites the private settings file. The
     * file holds six "#~#"-joined fields: address, port, user, password, language and selected
     * file. The port goes through Integer.parseInt, so an empty or non-numeric port throws after
     * the address is already stored. The outer catch then only logs, and the remaining preferences
     * and the file are left as they were.
     */
    public void saveSettings() {
        Log.d(BuildConfig.TAG, "ActivityConnect >> Saving settings");

        try {
            // serverAddress is null before the views are bound, and then nothing is saved.
            if (serverAddress != null) {

                CoreFactory.Prefs().setServer_address(serverAddress.getText().toString());
                CoreFactory.Prefs().setPort(Integer.parseInt(serverPort
                        .getText().toString()));
                CoreFactory.Prefs().setUser(user.getText().toString());
                CoreFactory.Prefs().setPassword(password.getText().toString());

                try {
                    Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings");

                    File f = new File(getApplicationContext().getFilesDir(),
                            BuildConfig.APP_NAME + ".device.settings");
                    // The old file is removed first, and openFileOutput below creates it again
                    // under the same name in the same files directory.
                    if (f.exists())
                        f.delete();

                    String string = "";

                    if (!CoreFactory.Prefs().getSelectedFile().equals("")
                            && !CoreFactory.Funcs().isConnected())
                        string = (serverAddress.getText().toString() + "#~#" + serverPort
                                .getText().toString())
                                + "#~#"
                                + user.getText().toString()
                                + "#~#"
                                + password.getText().toString()
                                + "#~#"
                                + CoreFactory.Prefs().getLanguage() + "#~#" + CoreFactory.Prefs().getSelectedFile().toString();
                    else
                        string = (serverAddress.getText().toString() + "#~#" + serverPort
                                .getText().toString())
                                + "#~#"
                                + user.getText().toString()
                                + "#~#"
                                + password.getText().toString()
                                + "#~#"
                                + CoreFactory.Prefs().getLanguage()
                                + "#~#";

                    FileOutputStream fos = this.openFileOutput(BuildConfig.APP_NAME + ".device.settings", Context.MODE_PRIVATE);
                    // The finally block closes the stream even when the write fails. The exception
                    // still reaches the catch below, which shows its message in a toast.
                    try {
                        fos.write(string.getBytes());
                    } finally {
                        fos.close();
                    }

                    Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings SUCCESS");

                } catch (Exception e) {
                    e.printStackTrace();

                    Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings FAIL");

                    Toast.makeText(this, e.getMessage(),
                            Toast.LENGTH_LONG).show();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", "ActivityConnect >> Saving settings FAILED");

        }

    }

    /**
     * Resets the form and the stored credentials to empty values with the default port 1987, and
     * clears the selected file. It then rewrites the settings file, resets the folder preferences
     * and the Configuration flags, and rewrites the preference file. Each file write has its own
     * catch, so a failed settings file write still lets the preference reset go ahead.
     */
    public void clearSettings() {
        Log.d(BuildConfig.TAG, "ActivityConnect >> Clear settings");

        serverAddress.setText("", TextView.BufferType.EDITABLE);
        serverPort.setText("1987", TextView.BufferType.EDITABLE);
        user.setText("", TextView.BufferType.EDITABLE);
        password.setText("", TextView.BufferType.EDITABLE);
        try {

            CoreFactory.Prefs().setServer_address("");
            CoreFactory.Prefs().setPort(1987);
            CoreFactory.Prefs().setUser("");
            CoreFactory.Prefs().setPassword("");
            CoreFactory.Prefs().setSelectedFile("");

            try {
                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings");

                File f = new File(getApplicationContext().getFilesDir(),
                        BuildConfig.APP_NAME + ".device.settings");
                if (f.exists())
                    f.delete();

                // Uses the same six-field layout as saveSettings. If the getters return what was
                // just set and the language is 0, the content is "#~#1987#~##~##~#0#~#".
                String string = (serverAddress.getText().toString() + "#~#" + serverPort
                        .getText().toString())
                        + "#~#"
                        + user.getText().toString()
                        + "#~#"
                        + password.getText().toString()
                        + "#~#"
                        + CoreFactory.Prefs().getLanguage()
                        + "#~#" + CoreFactory.Prefs().getSelectedFile().toString();

                FileOutputStream fos = this.openFileOutput(BuildConfig.APP_NAME + ".device.settings", Context.MODE_PRIVATE);
                try {
                    fos.write(string.getBytes());
                } finally {
                    fos.close();
                }

                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings SUCCESS");

            } catch (Exception e) {
                e.printStackTrace();

                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings FAIL");

                Toast.makeText(this, e.getMessage(),
                        Toast.LENGTH_LONG).show();

            }


            // The default folder and the two -1 values below are the stored state that the
            // preference file is rebuilt from.
            CoreFactory.Prefs().setDefaulFolder("");

            // clear old LIB preferences
            CoreFactory.Prefs().setDeleteFileProcess(-1);
            CoreFactory.Prefs().setAllowFolderBrowse(-1);
            // These are static fields, so every reader of Configuration sees the reset values
            // immediately.
            Configuration.SPARAM_KEEPORIGINAL = 1;
            Configuration.SPARAM_ALLOWFOLDERBROWSE = 1;
            Configuration.SPARAM_ALLOWREPOSITORY = 1;
            Configuration.SPARAM_ALLOWVERIFICATION = 1;

            try {
                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Preferences");

                File f = new File(getApplicationContext().getFilesDir(),
                        BuildConfig.APP_NAME + ".device.preference");
                if (f.exists())
                    f.delete();

                // The preference file holds three "#~#"-joined fields: default folder,
                // delete-file-process setting and allow-folder-browse setting.
                String string = (CoreFactory.Prefs().getDefaultFolder())
                        + "#~#"
                        + CoreFactory.Prefs().getDeleteFileProcess()
                        + "#~#"
                        + CoreFactory.Prefs().getAllowFolderBrowse();

                FileOutputStream fos = this.openFileOutput(BuildConfig.APP_NAME + ".device.preference", Context.MODE_PRIVATE);
                fos.write(string.getBytes());
                fos.close();

                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Preferences SUCCESS");

            } catch (Exception e) {
                e.printStackTrace();

                Log.d(BuildConfig.TAG, "ActivityConnect >> Create File Settings FAIL");

                Toast.makeText(this, e.getMessage(),
                        Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", "ActivityConnect >> Saving settings FAILED");

        }

    }

    /**
     * sel_lang is an index string into lang_list, or null to reapply the stored language without
     * changing it. The configuration is handed to CoreFactory.Prefs().changeLanguage and then
     * applied with updateConfiguration, so later getString calls use the updated resources.
     */
    public void changeLanguage(String sel_lang) {
        Log.d(BuildConfig.TAG, "ActivityConnect >> Start change language");

        if (sel_lang != null) {
            CoreFactory.Prefs().setLanguage(""
                    + CoreFactory.Prefs().getLanguageFromIndex(sel_lang));
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();

        // change language
        CoreFactory.Prefs().changeLanguage(conf);

        res.updateConfiguration(conf, dm);

        // Only an explicit choice is saved, which writes the new language into the settings file.
        // The null call from onCreate skips this step.
        if (sel_lang != null) {
            // save setting to save new language
            saveSettings();

        }

        // refresh text with the new language
        refreshTextLang(sel_lang);

    }

    /**
     * Fills the two quick language slots and relabels the text views. A stored language that is
     * not null is parsed as an int, so it must be numeric.
     */
    public void refreshTextLang(String first_case) {

        if (CoreFactory.Prefs().getLanguage() != null) {

            // Slot 1 shows entry 1 whenever the current language is not 0, and entry 0 otherwise.
            // Its Integer tag is the index used when it is clicked.
            if (Integer.parseInt(CoreFactory.Prefs().getLanguage()) != 0) {
                lang_1.setText(lang_list[1]);
                lang_1.setTag(1);
            } else {
                lang_1.setText(lang_list[0]);
                lang_1.setTag(0);
            }

            // Slot 2 takes the first index that meets three conditions: its mapped language
            // differs from the current one, its name is not "english", and it is not already shown
            // in slot 1. If no index qualifies, lang_2 keeps its previous text and tag.
            for (int i = 0; i < lang_list.length; i++) {

                if (Integer.parseInt(CoreFactory.Prefs().getLanguage()) != CoreFactory
                        .Prefs().getLanguageFromIndex("" + i)) {

                    if (!lang_list[i].toLowerCase().equals("english") &&
                            !lang_list[i].equals(lang_1.getText())) {
                        lang_2.setText(lang_list[i]);
                        lang_2.setTag(i);
                        break;
                    }
                }

            }

        } else {
            // get current local language
            String local_language = Locale.getDefault().getDisplayLanguage().toLowerCase();

            lang_1.setTag(0);

            if (local_language.equals("english")) {
                lang_1.setText(lang_list[0]);
                lang_2.setText(lang_list[2]);
                lang_2.setTag(2);
            } else {
                lang_1.setText(lang_list[0]);
                lang_2.setText(lang_list[1]);
                lang_2.setTag(1);
            }

        }

        lang_3.setText(R.string.more);

        // Connect and description are relabeled in the current locale so the click handler's
        // string comparison keeps matching. This also sets Connect to the connect label in a
        // connected session, which the block below or onCreate's connected check corrects.
        if (Connect != null && description != null) {
            Connect.setText(getResources().getString(R.string.connect));
            description.setText(getResources().getString(R.string.connectstart));
        }

        // first_case is non-null only after a user choice, so hints, title and button state are
        // refreshed then. On the null call from onCreate, the layout was just inflated with the
        // current resources.
        if (first_case != null) {

            TextInputLayout tserver = findViewById(R.id.text_input_server);
            TextInputLayout tport = findViewById(R.id.text_input_port);
            TextInputLayout tuser = findViewById(R.id.text_input_user);
            TextInputLayout tpass = findViewById(R.id.text_input_pass);
            // Same view as Connect, so the label set here is what the click handler compares.
            Button tconnect = findViewById(R.id.button_connect);

            tserver.setHint(getResources().getString(R.string.server_address));
            tport.setHint(getResources().getString(R.string.port));
            tuser.setHint(getResources().getString(R.string.username));
            tpass.setHint(getResources().getString(R.string.password));

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(getResources().getString(R.string.title_activity_settings));


            if (!CoreFactory.Funcs().isConnected()) {
                tconnect.setText(R.string.connect);
            } else {
                tconnect.setText(R.string.logout);
            }
        }

    }

    /**
     * Hides the soft keyboard when a touch reaches the activity, and returning true consumes that
     * touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // hide keyboard on touch event
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Back opens MainActivity with the extra "calling-activity" set to 1 and closes this screen,
     * in place of the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("calling-activity", 1);
        startActivity(intent);
        finish();
    }

}
