/*
 * Runs the app's splash screen. It walks a fixed chain of runtime permission checks: INTERNET,
 * READ_PHONE_STATE, READ_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE and CAMERA. It then reads two
 * delimited files from app storage into the Configuration singleton and its static fields, and
 * starts a LoadingTask. Each step either continues at once when the permission is held or asks for
 * it. The answer comes back through onRequestPermissionsResult, which resumes the chain at the
 * next step by request code. A denial instead shows a dialog that closes the activity. When the
 * task reports completion, MainActivity is started and the splash finishes.
 */
package com.peldavia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.LoadingTask;

import java.io.FileInputStream;
import java.util.regex.Pattern;

/**
 * Implements the loading task's finish listener so the LoadingTask started in permissionsGranted2
 * can hand control back through onTaskFinished.
 */
public class SplashActivity extends Activity implements LoadingTask.LoadingTaskFinishedListener {

    /**
     * Anchor view for every rationale Snackbar; it must be found in onCreate before any request
     * method runs.
     */
    private TextView mMainTextView;

    /**
     * Request code for the Camera permission.
     */
    public static final int RC_HANDLE_CAMERA_PERM = 7;

    /**
     * Request code for the Internet permission.
     */
    private static final int RC_HANDLE_INTERNET_PERM = 3;

    /**
     * Request code for the ReadPhoneState permission.
     */
    private static final int RC_HANDLE_READPHONESTATE_PERM = 4;

    /**
     * Request code for the ReadExternalStorage permission.
     */
    private static final int RC_HANDLE_READEXTERNALSTORAGE_PERM = 5;
    /**
     * Request code for the AccessNetworkState permission.
     */
    private static final int RC_HANDLE_ACCESSNETWORKSTATE_PERM = 6;
    /**
     * Request code for the ReadContact permission.
     */
    private static final int RC_HANDLE_READCONTACT_PERM = 8;

    /**
     * Filled in onCreate from the languages_array string resource.
     */
    public String[] lang_list = null;

    public static ProgressDialog progress;

    private TelephonyManager tlManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Log.d("Convert+ShareMobile", " SplashActivity >> Create");

        mMainTextView = findViewById(R.id.mainTextView);

        tlManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        lang_list = getResources().getStringArray(R.array.languages_array);

        // Runs on every creation, before the permission chain starts, so it always comes before
        // the Configuration writes made once the chain completes.
        CoreFactory.create();

        // First link of the chain. Every later step is reached only through this check or through
        // the result callback for request code 3.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET);

        if (rc != PackageManager.PERMISSION_GRANTED) {

            // The splash text gets the bundled font and start message only on the request path. On
            // the granted path the text keeps its layout value until the settings file is parsed.
            TextView tSplash =  findViewById(R.id.activity_splash_textView);
            tSplash.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf"));
            tSplash.setText(getResources().getString(R.string.start));

            Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission Internet");
            requestInternetPermission();
        } else {

            Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission Internet Allow");

            permissionsGranted1();
        }
    }

    //READ PHONE STATE
    private void permissionsGranted1() {

        // Step two: when READ_PHONE_STATE is held it moves straight to the storage step, otherwise
        // it asks, and a grant for code 4 also leads to permissionsGranted3.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestReadPhoneStatePermission();
        } else {
            permissionsGranted3();
        }

    }

    //READ EXTERNAL STORAGE
    private void permissionsGranted3() {

        // Reached once READ_PHONE_STATE is held.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Step three: a grant for code 5 resumes at permissionsGranted4, the same place the held
        // case goes.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestReadExternaStoragePermission();
        } else {
            permissionsGranted4();
        }

    }

    /**
     * permissão acess network state
     */
    private void permissionsGranted4() {

        // Step four: a grant for code 6 resumes at permissionsGranted5.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestAccessNetworkStatePermission();
        } else {
            permissionsGranted5();
        }
    }

    /**
     * permissão camera
     */
    private void permissionsGranted5() {
        // Last check of the chain: CAMERA held, or granted under code 7, leads to
        // permissionsGranted2, which loads settings and starts the task.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            permissionsGranted2();
        }

    }


    /**
     * permissão read contacts
     */
    private void permissionsGranted6() {
        // Checks READ_CONTACTS and, when held, goes directly to the loading step.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCotactPermission();
        } else {
            permissionsGranted2();
        }

    }
    //READ ETERNAL STROGE
    private void requestReadExternaStoragePermission() {

        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission ReadExternalStorage");

        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        // shouldShowRequestPermissionRationale is false on a first request or once the user has
        // chosen not to be asked again, so the system dialog is requested directly. It is true
        // after an earlier denial, and then a Snackbar explains first.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READEXTERNALSTORAGE_PERM);
            return;
        }

        // Inside the anonymous listener "this" is the listener, so the activity is captured in a
        // final local for requestPermissions.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_READEXTERNALSTORAGE_PERM);
            }
        };

        // LENGTH_INDEFINITE keeps the rationale on screen until acted on. The chain waits here,
        // and the request is sent only when the OK action is tapped.
        Snackbar.make(mMainTextView, R.string.permission_readexternalstorage_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    private void requestAccessNetworkStatePermission() {

        // Same ask-or-explain pattern as the storage request, under request code 6, for the
        // network state step.
        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission AccessNetworkState");

        final String[] permissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_ACCESSNETWORKSTATE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_ACCESSNETWORKSTATE_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_readphonestate_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    //READ PHONE STATE
    private void requestReadPhoneStatePermission() {

        // Same ask-or-explain pattern under request code 4. A grant resumes the chain at the
        // storage step.
        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission ReadPhoneState");

        final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READPHONESTATE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_READPHONESTATE_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_readphonestate_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    //CAMERA
    private void requestCameraPermission() {

        // Same ask-or-explain pattern under request code 7. A grant leads on to
        // permissionsGranted2.
        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission Camera");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }


    //READ CONTACTS
    private void requestCotactPermission() {

        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission Camera");

        // Builds the same ask-or-explain sequence as the other request methods, for READ_CONTACTS.
        final String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READCONTACT_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results whose code is not one of the five chain codes go to the superclass and end here,
        // so they neither advance the chain nor show the denial dialog.
        if (requestCode != RC_HANDLE_INTERNET_PERM && requestCode != RC_HANDLE_READPHONESTATE_PERM && requestCode != RC_HANDLE_READEXTERNALSTORAGE_PERM && requestCode != RC_HANDLE_ACCESSNETWORKSTATE_PERM && requestCode != RC_HANDLE_CAMERA_PERM ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Each request asks for exactly one permission, so only the first entry is read. An empty
        // array, returned when the request is interrupted, is treated like a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // permission granted, continue with the next one in the chain
            if(requestCode == RC_HANDLE_INTERNET_PERM) {
                permissionsGranted1();
            }else if(requestCode == RC_HANDLE_READPHONESTATE_PERM) {
                permissionsGranted3();
            }else if(requestCode == RC_HANDLE_READEXTERNALSTORAGE_PERM) {
                permissionsGranted4();
            }else if(requestCode == RC_HANDLE_ACCESSNETWORKSTATE_PERM) {
                permissionsGranted5();
            }else if(requestCode == RC_HANDLE_CAMERA_PERM) {
                permissionsGranted2();
            }

            // Returning here keeps the denial dialog below from appearing after a grant.
            return;
        }

        // Pressing OK on the denial dialog finishes the activity, so the app does not move past
        // the splash without the permission that was refused.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder =  new AlertDialog.Builder(this);

        // Every branch uses the same title and OK button and differs only in the message chosen by
        // request code.
        if(requestCode == RC_HANDLE_INTERNET_PERM){
            builder.setTitle(R.string.app_name)
                .setMessage(R.string.permission_internet_rationale)
                .setPositiveButton(R.string.ok, listener)
                .show();
        }else  if(requestCode == RC_HANDLE_READPHONESTATE_PERM){
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_readphonestate_rationale)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }else  if(requestCode == RC_HANDLE_READEXTERNALSTORAGE_PERM){
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_readexternalstorage_rationale)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }else  if(requestCode == RC_HANDLE_ACCESSNETWORKSTATE_PERM){
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_internet_rationale)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }else  if(requestCode == RC_HANDLE_READCONTACT_PERM){
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_internet_rationale)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }else  if(requestCode == RC_HANDLE_CAMERA_PERM){
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_camera_rationale)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }

    }

    private void permissionsGranted2() {
        // Before loading, READ_EXTERNAL_STORAGE is checked again. If it is missing, the request is
        // made and the method returns without reading files or starting the task.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission ReadExternalStorage");
            // the chain comes back here through the storage result, so loading starts only once
            requestReadExternaStoragePermission();
            return;
        } else {
            Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission ReadExternalStorage Allow");

        }

        // Any exception while reading the preferences file, including a missing file, is caught at
        // the end of this block. Loading then continues with whatever Configuration already holds.
        try {

            Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission OK");

            // A nested try, so a failure while gathering device details is logged without skipping
            // the preferences read.
            try {
                // The device id, name and model go into static Configuration fields rather than
                // the singleton instance.
                Configuration.PARAM_DEVICEID = getUniqueID();
                Log.d("Detailed", " SplashActivity >> GetDevice id " + Configuration.PARAM_DEVICEID);

                Configuration.PARAM_DEVICENAME = getPhoneName();
                Log.d("Detailed", " SplashActivity >> GetDevice name " + Configuration.PARAM_DEVICENAME);

                Configuration.PARAM_DEVICEDESCRIPTION =  Build.MODEL;
                Log.d("Detailed", " SplashActivity >> GetDevice description " + Configuration.PARAM_DEVICEDESCRIPTION);

                getPhoneName();

                Log.d("Detailed", " SplashActivity >> GetDeviceDisplayDimension x: " + Configuration.getInstance().getDisplay_width() + " y: " + Configuration.getInstance().getDisplay_height());

            } catch (Exception e) {
                Log.d("Error" , " SplashActivity >> Set Device id " + e);
            }

            //preferences
            FileInputStream fis_preferences = openFileInput("Covert + Share.device.preference");
            // The buffer is sized from available() and filled by a single read, so the whole file
            // is expected to arrive in one call.
            byte[] encodedData_preferences = new byte[fis_preferences.available()];
            fis_preferences.read(encodedData_preferences);
            fis_preferences.close();

            if(encodedData_preferences==null){
                Log.d("Convert+ShareMobile", " SplashActivity >> preferences encodedData not successful ");
            }else{

                // Decoded with the platform default charset.
                String cookieData_preferences = new String(encodedData_preferences);

                // Pattern.quote makes "#~#" a literal delimiter, and the -1 limit keeps trailing
                // empty fields. For example, "Docs#~#1#~#0" gives folder "Docs", delete flag 1 and
                // browse flag 0, while "Docs#~#1#~#" gives an empty third field. An empty third
                // field makes parseInt throw, and so does a record with fewer than three fields.
                // The outer catch handles the exception after the earlier setters have already
                // run.
                String[] data_preferences = cookieData_preferences.split(Pattern.quote("#~#"), -1);

                if(data_preferences!=null) {

                    Configuration.getInstance().setDefaulFolder(data_preferences[0]);
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData Preferences " + data_preferences[0]);

                    Configuration.getInstance().setDeleteFileProcess(Integer.parseInt(data_preferences[1]));
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData Preferences " + data_preferences[1]);

                    Configuration.getInstance().setAllowFolderBrowse(Integer.parseInt(data_preferences[2]));
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData Preferences " + data_preferences[2]);

                    Log.d("Convert+ShareMobile", " SplashActivity >> Preferences encodeddData successful ");

                }else{
                    TextView tSplash =  findViewById(R.id.activity_splash_textView);
                    tSplash.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf"));
                    tSplash.setText(getResources().getString(R.string.start));

                    Log.d("Convert+ShareMobile", " SplashActivity >> Pattern preferences Leght not equal 2 is lenght:" + data_preferences.length);
                }

            }

        }catch (Exception e) {
            e.printStackTrace();
            Log.d("Detailed", " SplashActivity >> structure to preferences encodeData " + e);
        }
        //preferences


        //device
        try {

            // The settings file uses the same delimiter with six fields in order: server address,
            // port, user, password, language and selected file. A missing file or a parse error is
            // caught, the remaining fields are left unset, and loading still starts.
            FileInputStream fis = openFileInput("Covert + Share.device.settings");
            byte[] encodedData = new byte[fis.available()];
            fis.read(encodedData);
            fis.close();

            if(encodedData==null){
                Log.d("Convert+ShareMobile", " SplashActivity >> encodedData not successful ");
            }else{

                // Fetched before parsing and written only after the language is applied, so the
                // connecting message appears in the stored language.
                TextView text = findViewById(R.id.activity_splash_textView);

                String cookieData = new String(encodedData);

                String[] data = cookieData.split(Pattern.quote("#~#"), -1);

                if(data!=null) {

                    Configuration.getInstance().setServer_address(data[0]);
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData " + data[0]);

                    // The port must be a decimal integer. For "host#~#8080#~#..." this sets port
                    // 8080, and a non-number throws NumberFormatException into the catch below.
                    Configuration.getInstance().setPort(Integer.parseInt(data[1]));
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData " + data[1]);

                    Configuration.getInstance().setUser(data[2]);
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData " + data[2]);

                    Configuration.getInstance().setPassword(data[3]);
                    // Only a label is logged for this field, not its value.
                    Log.d("Convert+ShareMobile", " SplashActivity >> GetData password");

                    if(data[4]!=null) {
                        Configuration.getInstance().setLanguage(data[4]);
                        Log.d("Convert+ShareMobile", " SplashActivity >> GetData " + data[4]);
                    }

                    if(data[5]!=null) {
                        Configuration.getInstance().setSelectedFile(data[5]);
                        Log.d("Convert+ShareMobile", " SplashActivity >> GetData " + data[5]);
                    }

                    Log.d("Convert+ShareMobile", " SplashActivity >> encodeddData successful ");

                    // apply the stored language to the resources
                    Resources res = getResources();
                    // The resources' configuration is passed to changeLanguage, then
                    // updateConfiguration writes it back into Resources. The getString that
                    // follows therefore resolves against the updated configuration.
                    DisplayMetrics displayMetrics = res.getDisplayMetrics();
                    Configuration.getInstance().changeLanguage(res.getConfiguration());
                    res.updateConfiguration(res.getConfiguration(), displayMetrics);
                    text.setText(getResources().getString(R.string.connectingsever));

                }else{
                    TextView tSplash =  findViewById(R.id.activity_splash_textView);
                    tSplash.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf"));
                    tSplash.setText(getResources().getString(R.string.start));

                    Log.d("Convert+ShareMobile", " SplashActivity >> Pattern Leght not equal 6 is lenght:" + data.length);
                }

            }

        }catch (Exception e) {
            e.printStackTrace();
            Log.d("Error", " SplashActivity >> structure to encodeData " + e);
        }

        // Reached whether or not either file was read. The task gets the progress bar to drive and
        // this activity as its finish listener.
        ProgressBar progressBar = findViewById(R.id.activity_splash_progress_bar);

        new LoadingTask(progressBar, this, this).execute("Connect");

    }

    /**
     * Entry request of the chain under code 3. A grant resumes at permissionsGranted1, and the
     * ask-or-explain handling matches the other request methods.
     */
    private void requestInternetPermission() {

        final String[] permissions = new String[]{Manifest.permission.INTERNET};

        Log.d("Convert+ShareMobile", " SplashActivity >> RequestPermission Internet");

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.INTERNET)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_INTERNET_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_INTERNET_PERM);
            }
        };

        Snackbar.make(mMainTextView, R.string.permission_internet_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();


    }


    /**
     * Called by the LoadingTask started in permissionsGranted2. It is the only path from the
     * splash to the main screen.
     */
    @Override
    public void onTaskFinished() {
        completeSplash();
    }

    /**
     * Starts MainActivity before finishing, so the splash is removed from the back stack. The
     * transition override comes after finish so it applies to the splash's exit.
     */
    private void completeSplash() {
        startApp();
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Uses an explicit intent for MainActivity, with no extras.
     */
    private void startApp() {

        // Create an Intent that will start the main activity.
        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);


    }

    /**
     * Prefers the telephony device id and falls back to the secure ANDROID_ID when that returns
     * null. READ_PHONE_STATE is already held by the time the chain calls this. A SecurityException
     * thrown here is caught by the caller's inner catch.
     */
    public String getUniqueID() {
        String myAndroidDeviceId = "";
        TelephonyManager mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephony.getDeviceId() != null) {

            myAndroidDeviceId = mTelephony.getDeviceId();

        } else {

            myAndroidDeviceId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        }

        return myAndroidDeviceId;

    }

    /**
     * Reads the "bluetooth_name" entry from secure settings. Settings.Secure.getString returns
     * null when the entry is absent, so the device name can be null.
     */
    public String getPhoneName(){

        return Settings.Secure.getString(getContentResolver(), "bluetooth_name");
    }

    /**
     * Stores the default display's size in pixels, as reported by Display.getSize, into the
     * Configuration singleton as width and height.
     */
    public void displayDimension(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Configuration.getInstance().setDisplay_width(size.x);
        Configuration.getInstance().setDisplay_height(size.y);
    }


}
