package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

/**
 * Class to manage heavy workload in background
 */

public class PrinterDiscovery extends AsyncTask<String, Integer, Integer> {

    /**
     * Setting up variable of context to access String resources
     */
    public Context mContext;

    /**
     * Progress bar updated from onProgressUpdate
     * Listener called from onPostExecute, which is called when this task returns
     */
    private final ProgressBar progressBar;
    /**
     * The type is LoadingTask's listener interface, not the one nested in this class, so callers
     * pass a LoadingTask.LoadingTaskFinishedListener.
     */
    private final LoadingTask.LoadingTaskFinishedListener finishedListener;

    /**
     * Constructor for class PrinterDiscovery
     * @param progressBar, progressbar from main activity
     * @param finishedListener, end listener
     * @param context, context of parent class
     */
    public PrinterDiscovery(ProgressBar progressBar, LoadingTask.LoadingTaskFinishedListener finishedListener, Context context) {
        this.progressBar = progressBar;
        this.finishedListener = finishedListener;
        this.mContext=context;
    }

    /**
     * Constructor for class PrinterDiscovery
     * @param progressBar, progressbar from main activity
     */
    public PrinterDiscovery(ProgressBar progressBar, Context context) {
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

        // params[0] is read before the try block, so executing with no argument throws here and is
        // not caught.
        Log.d("Convert+ShareMobile" ,"PrinterDiscovery >> Starting task with url: " + params[0]);

        // equals is called on the first parameter, so a null value throws inside this try and is
        // only logged.
        try {
            // Getting discover type from call
            String discoverCase = params[0];

            // Bluetooth
            if (discoverCase.equals("BT")) {

            }
        } catch (Exception e) {
            // Error
            Log.e("Convert+ShareMobile"," LoadingTask >> Error Catched Exception " + e.getMessage());
            Log.getStackTraceString(e);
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
        // Runs on the UI thread after doInBackground returns, including runs in which that step
        // only logged an error.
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
