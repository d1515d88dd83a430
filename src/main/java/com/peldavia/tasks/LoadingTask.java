package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.peldavia.R;
import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.UnknownClientException;
import com.peldavia.objects.impl.User;

/**
 * Class to manage heavy workload in background
 */

public class LoadingTask extends AsyncTask<String, Integer, Integer> {

    String error;
    /**
     * Setting up variable of context to access String resources
     */
    public Context mContext;

    /**
     * Progress bar updated from onProgressUpdate
     * Listener called from onPostExecute, which is called when this task returns
     */
    private final ProgressBar progressBar;
    private final LoadingTaskFinishedListener finishedListener;

    /**
     * Constructor for class LoadingTask
     * @param progressBar, progressbar from main activity
     * @param finishedListener, end listener
     * @param context, context of parent class
     */
    public LoadingTask(ProgressBar progressBar, LoadingTaskFinishedListener finishedListener, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = finishedListener;
        this.mContext=context;
    }

    /**
     * Constructor for class LoadingTask
     * @param progressBar, progressbar from main activity
     */
    public LoadingTask(ProgressBar progressBar,Context context) {
        this.progressBar = progressBar;
        this.finishedListener = null;
        this.mContext=context;
    }

    /**
     * Override method to execute background commands in this task
     * @param params Parameters given to the Task.
     * @return Integer value
     */
    @Override
    protected Integer doInBackground(String... params) {

        // params[0] is read before the try block, so executing the task with no argument throws
        // here and is not caught. The value is only logged.
        Log.d("Convert+ShareMobile" ,"LoadingTask >> Starting task with url: " + params[0]);

        // An exception inside this block leaves the client not connected, as a failed connect
        // does. The task still returns its fixed result and the listener is still called.
        try {
            // Getting DeviceID
            Log.d("Convert+ShareMobile" ,"LoadingTask >> DeviceIDClientMobile " + Configuration.PARAM_DEVICEID);
            Log.d("Convert+ShareMobile" ,"LoadingTask >> ModelClientMobile " + Configuration.PARAM_DEVICEDESCRIPTION);

            // Always true, so the sequence below runs on every execution. First Prefs is pointed
            // at the configured server, then the client connects if not already connected, then it
            // logs in with the stored credentials if the server requires it. With no stored user,
            // login is skipped and the connected flag stays as connect left it.
            if (resourcesDontAlreadyExist()) {

                // Take server address from configuration
                CoreFactory.Prefs().setServer_address(Configuration.getInstance().getServer_address());

                // Only connect when dont connected
                if (!CoreFactory.Funcs().isConnected()) {
                    // A connect failure does not end the task. connected is set to false, which
                    // skips the login step below, and only the bottom message records the error.
                    try {
                        // Connect to server
                        CoreFactory.Funcs().connect(
                                CoreFactory.Prefs().getServer_address(),
                                CoreFactory.Prefs().getPort(),
                                Configuration.PARAM_DEVICEID);

                        Log.d("Convert+ShareMobile","LoadingTask >> Connected to IP " + CoreFactory.Prefs().getServer_address() + " and Port" + CoreFactory.Prefs().getPort() + " + 3");

                    } catch (UnknownClientException e) {
                        // Debug
                        Log.e("Convert+ShareMobile","LoadingTask >> UnknownClientException");

                        // Set BottomMessage
                        CoreFactory.Funcs().setBottomMessage(
                                ": " + mContext.getResources().getString(R.string.client_notallowed));

                        // Set connected to false
                        CoreFactory.Funcs().setConnected(false);

                    }catch (Exception e) {

                        // Set connected to false
                        CoreFactory.Funcs().setConnected(false);

                        // Set BottomMessage
                        CoreFactory.Funcs().setBottomMessage(".");

                        Log.e("Convert+ShareMobile","LoadingTask >> Error Connect " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                }

                // Need to login
                if (CoreFactory.Funcs().isLoginRequired() && CoreFactory.Funcs().isConnected()) {

                    // Need login
                    Log.d("Convert+ShareMobile","LoadingTask >> Login is required");

                    // User stored in Settings
                    if (CoreFactory.Prefs().getUser() != null) {

                        // Empty user name stored
                        if (CoreFactory.Prefs().getUser().equals("")) {
                            // Set BottomMessage
                            CoreFactory.Funcs().setBottomMessage(
                                    ": " + mContext.getResources().getString(R.string.wrong_login_data));

                            // Set connected to false
                            CoreFactory.Funcs().setConnected(false);

                        } else {

                            // Create new User Object with entered Data
                            User lognewUser = new User(
                                    CoreFactory.Prefs().getUser(),
                                    CoreFactory.Prefs().getPassword());

                            // Try to login
                            if (CoreFactory.Funcs().login(lognewUser)) {
                                // On a successful login the stored name and password are also kept
                                // as the logged user. A failed login or an empty stored name sets
                                // connected to false.
                                CoreFactory.Funcs().setConnected(true);
                                // Remember the logged user
                                CoreFactory.Funcs().setLoggedUser(CoreFactory.Prefs().getUser(),CoreFactory.Prefs().getPassword());
                            } else {
                                // Set BottomMessage
                                CoreFactory.Funcs().setBottomMessage(
                                        ": " + mContext.getResources().getString(R.string.login_failed));

                                // Set connected to false
                                CoreFactory.Funcs().setConnected(false);
                            }
                        }
                    }
                } else {
                    // When no login is required, an existing connection is marked as connected
                    // again. Nothing is changed when the client is not connected.
                    if (CoreFactory.Funcs().isConnected()) {
                        // Need no login
                        CoreFactory.Funcs().setConnected(true);
                        Log.d("Convert+ShareMobile", "LoadingTask >> Login is not required");
                    }
                }
            }
        } catch (Exception e) {
            // Error
            Log.e("Convert+ShareMobile"," LoadingTask >> Error Catched Exception " + e.getMessage());
            Log.e("Convert+ShareMobile", Log.getStackTraceString(e));
            CoreFactory.Funcs().setConnected(false);
            CoreFactory.Funcs().setBottomMessage(".");
        }

        // Returning value
        return 1234;
    }

    /**
     * Always reports that the resources have to be loaded.
     * @return boolean flag
     */
    private boolean resourcesDontAlreadyExist() {
        return true;
    }

    /**
     * Override method to be called after publishProgress call
     * @param progress Integer values for progress to show
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only progress[0] is used, so a publishProgress call with no values would throw here.
        progressBar.setProgress(progress[0]);
    }

    /**
     * Override metod to be called when Task is finished
     * @param result Integer value, can be anything
     */
    @Override
    protected void onPostExecute(Integer result) {
        // result is always 1234 and is not read here, so the listener gets neither a result nor an
        // error status.
        super.onPostExecute(result);
        // The listener is optional. The two-argument constructor leaves it null.
        if (finishedListener != null) {
            finishedListener.onTaskFinished();
        }
    }

    /**
     * Interface for calling class to retrieve method onTaskFinished
     */
    public interface LoadingTaskFinishedListener {
        void onTaskFinished();
    }
}
