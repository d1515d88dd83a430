/*
 * Rejects one verification document off the main thread: doInBackground connects to the
 * verification server and, if connected, returns the result of rejectDocument. Exceptions in that
 * step are reported by posting a Snackbar through showMessage. onPostExecute then shows either the
 * reject success text with the file name or a generic failure. Connection settings and state come
 * from CoreFactory, the same shared state the approve and search tasks use.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.peldavia.R;
import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

public class Reject_VerificationTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private View mView;
    private VerificationDocument mAppDocument;

    public Reject_VerificationTask(Context context, VerificationDocument doc, View view) {
        mContext = context;
        mAppDocument = doc;
        mView = view;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when no verification connection is reported; nothing is posted in the
        // background then, and onPostExecute shows No Success.
        Boolean ret=false;
        if (!isCancelled()) {
            try {
                // Connect to verification server
                CoreFactory.Funcs().connectVerification(
                        CoreFactory.Prefs().getServer_address(),
                        CoreFactory.Prefs().getPort(),
                        Configuration.PARAM_DEVICEID);

                if (CoreFactory.Funcs().isVeriConnected()) {
                    Log.d("Convert+ShareMobile","VerificationActivity >> Start Reject Verification Document...");
                    // Unlike approval, rejection has no saveVariable step before it; the server's
                    // answer becomes the task result directly.
                    ret = CoreFactory.Funcs().rejectDocument(mAppDocument);
                }
            }catch (LoginException loe) {
                // Catches run on the background thread, so the message is posted to the view
                // instead of shown directly; a LoginException, for example, shows login_error
                // followed by a space and repologin_failed.
                String msg = mContext.getResources().getString(R.string.login_error) + " " + mContext.getResources().getString(R.string.repologin_failed);
                showMessage(msg);
                Log.d("Error","VerificationRejectTask >> LoginException: " + loe.getMessage());
                Log.getStackTraceString(loe);
                ret = false;
            }catch (UnknownRepositoryException uer) {
                String msg = mContext.getResources().getString(R.string.login_error) + " " + uer.getMessage();
                showMessage(msg);
                Log.d("Error","VerificationRejectTask >> UnknownVerificationException: " + uer.getMessage());
                Log.getStackTraceString(uer);
                ret = false;
            }catch (Exception e) {
                // Any other exception shows only the fixed UnknownRepositoryException resource
                // text; the exception's own message goes to the log alone.
                showMessage(mContext.getResources().getString(R.string.UnknownRepositoryException));
                Log.d("Error","VerificationRejectTask >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Shows a message from the background step on the main thread, as every view change must be.
     */
    private void showMessage(final String msg) {
        mView.post(new Runnable() {
            public void run() {
                Snackbar.make(mView, msg, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            if (!isCancelled()) {
                Log.d("Convert+ShareMobile","VerificationActivity >> Document Rejected End!");
                // Runs on the main thread, so the Snackbar is shown directly; its text is
                // reject_success immediately followed by the file name.
                Snackbar.make(mView, mContext.getString(R.string.reject_success) + mAppDocument.getFileName(),Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } else {
            if (!isCancelled()) {
                Snackbar.make(mView, "No Success",Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled rejection
     * is reported only here.
     */
    @Override
    protected void onCancelled() {
        // Setting Up Bottom Message for the user
        Snackbar.make(mView, "No Success Cancelled",Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
