/*
 * Polls a verification server on the IntentService worker thread and posts one notification when
 * the pending document list changes. For a start intent it reads the app-private settings file and
 * splits it on "#~#" into server, port, user and password. It connects with those values and this
 * device's id, fetches the documents, and compares them with the static list from the last
 * notification. A delete intent does nothing beyond releasing the wake lock. Every intent releases
 * its wake lock in the finally block, whatever the outcome.
 */
package com.peldavia.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldavia.R;
import com.peldavia.VerificationActivity;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationIntentService extends IntentService {
    /**
     * The factory methods set these action strings on their intents, and onHandleIntent compares
     * against them.
     */
    private static final String ACTION_START = "com.peldavia.notifications.action.START";
    private static final String ACTION_DELETE = "com.peldavia.notifications.action.DELETE";

    private static final String EXTRA_PARAM1 = "com.peldavia.notifications.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.peldavia.notifications.extra.PARAM2";

    /**
     * Posting with the same id replaces any notification still showing. The same value is the
     * request code of the content PendingIntent.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Not reset per intent. If reading the file fails, a value set by an earlier intent on this
     * same instance is still used.
     */
    private SettingsService settingsService;
    /**
     * Last document list notified about; compared on each search so the same set does not notify
     * twice. Static, as each alarm starts a new instance of this service.
     */
    private static List<VerificationDocument> documents;

    /**
     * Only the five-argument factory writes these extras; onHandleIntent takes its connection
     * values from the settings file instead.
     */
    private static final String EXTRA_SERVER = "com.peldavia.notifications.extra.SERVER";
    private static final String EXTRA_PORT = "com.peldavia.notifications.extra.PORT";
    private static final String EXTRA_USER="com.peldavia.notifications.extra.USER";
    private static final String EXTRA_PASSWORD="com.peldavia.notifications.extra.PASSWORD";

    public NotificationIntentService() {
        super("NotificationIntentService");
    }


    /**
     * NotificationEventReceiver uses this intent for each alarm tick.
     */
    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createIntentStartNotificationService(Context context, String server, int port, String user, String password) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    /**
     * Started when the user dismisses the notification; onHandleIntent has no branch for this
     * action.
     */
    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    /**
     * Starts this service to perform action Foo with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionFoo(Context context, String param1, String param2) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Baz with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("Convert+ShareMobile", "NotificationIntentService >> onHandleIntent, started handling a notification event");
        // set the CoreFactory first
        CoreFactory.create();
        try {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {

                try {
                    // Opened from the app's private files directory, so the name is relative to
                    // that directory.
                    FileInputStream Getstream = openFileInput("Covert + Share.device.settings");

                    // For a local file, available() gives the remaining size, so one read fills
                    // the buffer with the whole file.
                    byte[] encodedData = new byte[Getstream.available()];

                    Getstream.read(encodedData);
                    Getstream.close();

                    if (encodedData == null) {
                        Log.d("Convert+ShareMobile", "NotificationIntentService >> encodedData not successful ");
                    } else {
                        String cookieData = new String(encodedData);
                        // Pattern.quote makes the separator literal. A limit of -1 keeps trailing
                        // empty fields. For example, "host#~#8080#~#name#~#pw" gives four fields,
                        // and the second is parsed as port 8080.
                        String[] data = cookieData.split(Pattern.quote("#~#"), -1);

                        if (data == null) {
                            Log.d("Convert+ShareMobile", "NotificationIntentService >> Pattern Leght not equal 6 is lenght:" + data.length);
                        } else {
                            // Only the first four fields are used. Fewer fields or a non-numeric
                            // port throws, and the exception is caught below.
                            settingsService = new SettingsService(data[0], Integer.parseInt(data[1]), data[2], data[3]);
                            Log.d("Convert+ShareMobile", "NotificationIntentService >> encodeddData successful ");
                        }
                    }
                } catch (Exception e) {
                    // Any read or parse failure is only logged; the search below still runs if
                    // settingsService is set.
                    e.printStackTrace();
                    Log.d("Error", "NotificationIntentService >> structure to encodeData "+e);
                }

                //connect to Verification service and see if there is any document there ready for verification
                if (settingsService != null) {
                    // The task is not executed on AsyncTask's executor; its two steps are called
                    // directly below.
                    Search_VerificationTask search_verification = new Search_VerificationTask(this, settingsService.server, settingsService.port, settingsService.user, settingsService.password);
                    // run here, on the service's worker thread, so the wake lock is held until the
                    // search and its notification are done
                    search_verification.onPostExecute(search_verification.doInBackground());
                }
            }
        } finally {
            // Also runs for intents started without a wake lock, in which case
            // completeWakefulIntent just returns false.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Tapping the notification opens VerificationActivity and, with auto-cancel, removes it.
     * Swiping it away broadcasts the delete intent to NotificationEventReceiver.
     */
    private void processStartNotification() {

        // Get the app's notification sound URI
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // build the notification text
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setContentTitle("New document")
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.blue_peldavia))
                .setContentText("Please check the Verification Queue")
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(notification);

        Intent mainIntent = new Intent(this, VerificationActivity.class);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its
        // extras on each post.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mBuilder.setContentIntent(pendingIntent);

        PendingIntent deleteIntent = NotificationEventReceiver.getDeleteIntent(this);
        mBuilder.setDeleteIntent(deleteIntent);

        // Get an instance of the NotificationManager service
        NotificationManager mMgr = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Because NOTIFICATION_ID is fixed, repeated detections update a single notification
        // instead of stacking several.
        mMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID when it is
     * null. It is sent to the server during connection.
     */
    public String getUniqueID(){
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String myAndroidDeviceId = "";

        if(mTelephony.getDeviceId() != null) {
            myAndroidDeviceId = mTelephony.getDeviceId();

        } else {
            myAndroidDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return myAndroidDeviceId;
    }

    /**
     * Holds the four values parsed from the settings file until the search task is built.
     */
    private class SettingsService {
        private String server;
        private int port;
        private String user;
        private String password;

        public SettingsService(String server, int port, String user, String password) {
            this.server = server;
            this.port   = port;
            this.user   = user;
            this.password = password;
        }

        public String getServer() { return this.server;  }
        public int getPort() { return this.port;  }
        public String getUser() { return this.user;  }
        public String getPassword() { return this.password;  }
    }

    /**
     * Represents an asynchronous search task in the Verification service that checks
     * whether new documents are waiting for verification.
     */
    public class Search_VerificationTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mServer;
        private int mPort;
        private String mUser;
        private String mPassword;

        /**
         * Stores its connection values and uses them in doInBackground.
         */
        public Search_VerificationTask (Context context, String server, int port, String user, String password) {
            mContext = context;
            mServer  = server;
            mPort    = port;
            mUser    = user;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A cancelled task reports no documents, so no notification is posted.
            if(!isCancelled()) {
                boolean hasDocuments = false;

                try {
                    Log.d("Convert+ShareMobile", "NotificationIntentService >> server " + mServer);
                    Log.d("Convert+ShareMobile", "NotificationIntentService >> port " + mPort);
                    Log.d("Convert+ShareMobile", "NotificationIntentService >> user " + mUser);
                    Log.d("Convert+ShareMobile", "NotificationIntentService >> Device id " + getUniqueID());

                    // onHandleIntent calls CoreFactory.create() before this point, so Funcs() is
                    // usable here.
                    CoreFactory.Funcs().connectVerification(mServer, mPort, mUser, mPassword, getUniqueID());

                    // If the connection did not succeed, the search is skipped and the result
                    // stays false.
                    if (CoreFactory.Funcs().isVeriConnected()) {
                        Log.d("Convert+ShareMobile", "NotificationIntentService >> Start search Verification Document...");
                        CoreFactory.Funcs().retrieveDocumentsVerification(true);

                        // A null list only logs; the stored list stays as it was and no
                        // notification follows.
                        List<VerificationDocument> currDocuments = CoreFactory.Funcs().getVerificationDocuments();

                        List<VerificationDocument> docs = new ArrayList<VerificationDocument>();

                        if (currDocuments != null) {

                            // Cases: the first non-empty result with nothing stored is saved and
                            // notifies. A non-empty result with a non-empty stored list notifies
                            // only when the two differ. An empty result leaves the stored list
                            // unchanged and does not notify. Example: stored [A, B] and current
                            // [A, B] gives false; current [A, C] is stored and gives true.
                            if (currDocuments.size() > 0 && documents == null) {
                                documents = currDocuments; // set the value of the global variable, because is empty and we have documents so far

                                hasDocuments = true;

                            } else if (currDocuments.size() > 0 && documents.size() > 0) {

                                // List.equals compares sizes and then elements pairwise in order,
                                // so the same documents in a new order count as a change.
                                if (currDocuments.equals(documents)) {
                                    // the same documents were already known, nothing new to notify
                                    hasDocuments = false;
                                } else {
                                    // the documents changed, store them in the documents global var
                                    documents = currDocuments;
                                    hasDocuments = true;
                                }
                            }

                        } else {
                            Log.d("Convert+ShareMobile", "NotificationIntentService >> No document retrieved");
                        }

                    }

                } catch (LoginException loe) {
                    Log.d("Convert+ShareMobile","NotificationIntentService >> LoginException: " + loe.getMessage());
                    Log.getStackTraceString(loe);
                } catch (UnknownVerificationException uev) {
                    Log.d("Convert+ShareMobile","NotificationIntentService >> UnknownVerificationException: " + uev.getMessage());
                    Log.getStackTraceString(uev);
                }catch (Exception ex) {
                    Log.d("Convert+ShareMobile", "NotificationIntentService >> Catched Exception: " + ex.getMessage());
                    Log.getStackTraceString(ex);
                }

                // The value can be true only when the stored list has just been replaced by the
                // current one.
                return hasDocuments;

            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // found document, send notification to device
            if(success) {

                if(!isCancelled()) {
                    // Runs on the service worker thread, because onPostExecute is called directly
                    // rather than by AsyncTask.
                    processStartNotification();
                }
            }
        }

        /**
         * Does nothing, so a cancelled search leaves no state to undo.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
