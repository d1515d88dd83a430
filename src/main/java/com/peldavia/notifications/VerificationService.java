/*
 * Runs an endless polling loop on the IntentService worker thread: every 10 seconds it starts a
 * Search_VerificationTask. That task connects to the verification server through CoreFactory,
 * retrieves the verification documents and returns true when the list is non-empty. On true, its
 * onPostExecute calls the outer publishResults, which sends a bare broadcast with action
 * NOTIFICATION. Connection state and the document list are held by CoreFactory.Funcs(), so each
 * cycle reconnects and reads that shared state again rather than keeping anything in the service.
 */
package com.peldavia.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass that polls the verification repository
 * on a separate handler thread.
 */
public class VerificationService extends IntentService {
    /**
     * Broadcast action used by publishResults; a receiver must register an IntentFilter with this
     * exact string to hear that documents are waiting.
     */
    public static final String NOTIFICATION =  "com.peldavia";
    public static final String ACTION_FOO = "com.peldavia.notifications.action.FOO";
    public static final String ACTION_BAZ = "com.peldavia.notifications.action.BAZ";

    public static final String EXTRA_PARAM1 = "com.peldavia.notifications.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "com.peldavia.notifications.extra.PARAM2";

    public VerificationService() {
        super("VerificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // There is no exit condition, so onHandleIntent never returns and later intents sent to
        // this IntentService wait in its queue behind this one.
        while (true) {

            // Start Task to load Documents
            Search_VerificationTask mSearchTask = new Search_VerificationTask(this);
            // execute() hands the task to AsyncTask's default serial executor, so if one search
            // takes longer than the 10-second pause, the next one queues behind it instead of
            // running in parallel.
            mSearchTask.execute((Void) null);

            // An interrupt only cuts the current pause short; the exception is dropped and the
            // loop starts the next search at once.
            try {
                // Sleep Thread for 10 sec.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
        }
    }

    private void publishResults() {
        // The intent carries no extras, so receivers learn only that the last search found at
        // least one document, not which ones.
        Intent intent = new Intent(NOTIFICATION);
        sendBroadcast(intent);
    }

    /**
     *
     * Async Task to load new Documents for verification repository in the background
     *
     */
    public class Search_VerificationTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;

        public Search_VerificationTask (Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays false unless the server reports a connection and the retrieved list is
            // non-null with a size above zero; every exception path also yields false.
            Boolean ret=false;
            if (!isCancelled()) {
                try {
                    // Connect to verification server
                    CoreFactory.Funcs().connectVerification(
                            CoreFactory.Prefs().getServer_address(),
                            CoreFactory.Prefs().getPort(),
                            Configuration.PARAM_DEVICEID);

                    // Connected?
                    if (CoreFactory.Funcs().isVeriConnected()) {
                        Log.d("Convert+ShareMobile","NotificationEventReceiver >> Start search Verification Document...");
                        // Runs before the list is read below, so that read follows this cycle's
                        // retrieval.
                        CoreFactory.Funcs().retrieveDocumentsVerification(true);

                        // Set Arraylist of Documents
                        List<VerificationDocument> mDocuments = CoreFactory.Funcs().getVerificationDocuments();
                        List<VerificationDocument> cDocuments = new ArrayList<VerificationDocument>();

                        if (mDocuments!=null) {
                            // If new documents on repository display documents
                            if (mDocuments.size() > 0) {
                                ret = true;
                            } else {
                                ret = false;
                            }
                        }
                        else
                        {
                            Log.d("Convert+ShareMobile","NotificationEventReceiver >> No document retrieved");
                            ret = false;
                        }
                    } else {
                        ret = false;
                    }
                }catch (LoginException loe) {
                    Log.d("Error","NotificationEventReceiver >> LoginException: " + loe.getMessage());
                    Log.getStackTraceString(loe);
                    ret = false;
                }catch (UnknownVerificationException uev) {
                    Log.d("Error","NotificationEventReceiver >> UnknownVerificationException: " + uev.getMessage());
                    Log.getStackTraceString(uev);
                    ret = false;
                }catch (Exception e) {
                    Log.d("Error","NotificationEventReceiver >> Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The broadcast goes out only for a true result from a task that was not cancelled; a
            // false result ends the cycle silently until the loop starts the next search.
            if (success) {
                if (!isCancelled()) {
                    publishResults();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
