/*
 * Works on one repository object, read once in onCreate. Details_RepositoryTask fills the
 * thumbnail and download link from results that CoreFactory.Funcs() stores, and
 * Delete_RepositoryTask removes the object and returns to the folder list. onDestroy asks Funcs
 * again with the flag false, off the main thread. The tasks take no parameters and return only a
 * success flag. Their data travels through the shared Funcs state and this screen's fields.
 */
package com.peldavia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;

/**
 * The repository object selected in RepositoryActivity: its name, thumbnail and download link
 * (released on leave), and delete.
 */
public class DetailsActivity extends CoreActivity {
    /**
     * Read once from the shared selection, so later changes to that selection do not affect this
     * screen or the release in onDestroy.
     */
    private RepositoryObject object;
    private ImageView image;
    private TextView link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        object = CoreFactory.Funcs().getRepoObject();
        setTitle(object.getName());
        ((TextView) findViewById(R.id.details_name)).setText(object.getName());
        image = findViewById(R.id.details_image);
        link = findViewById(R.id.details_link);

        findViewById(R.id.details_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts its own delete task.
                new Delete_RepositoryTask().execute();
            }
        });
        // Started after image and link are bound, because onPostExecute writes to both.
        new Details_RepositoryTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release the download links of this object
        final int id = object.getId();
        // The static AsyncTask.execute runs the runnable on the serial default executor, away from
        // the main thread, queued behind any AsyncTask still running.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag false is the counterpart of the true passed in
                    // Details_RepositoryTask.
                    CoreFactory.Funcs().downloadFileFromRepository(id, false);
                } catch (UnknownRepositoryException e) {
                    // Only logged: the screen is already gone, so there is nowhere to report the
                    // failure.
                    Log.d("Error", "DetailsActivity >> Release download Catched Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the thumbnail and a download link of the object.
     */
    private class Details_RepositoryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is not returned here. It stays in Funcs and is read with getObjectImage
            // in onPostExecute. It sits outside the try, so a download failure does not stop it.
            CoreFactory.Funcs().retrieveObjectImage(object.getId(), -1);
            try {
                // On success, the link is read later with getIdShareDownloadFile.
                CoreFactory.Funcs().downloadFileFromRepository(object.getId(), true);
                return true;
            } catch (UnknownRepositoryException e) {
                Log.d("Error", "DetailsActivity >> Download url Catched Exception: " + e.getMessage());
                // False makes onPostExecute show the download_error text in place of the link.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs for both outcomes, so the thumbnail shows even when the link failed.
            image.setImageDrawable(CoreFactory.Funcs().getObjectImage());
            link.setText(success ? CoreFactory.Funcs().getIdShareDownloadFile() : getString(R.string.download_error));
        }
    }

    /**
     * Deletes the object on the server; back to the folder when done.
     */
    private class Delete_RepositoryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Funcs' own result decides success; an UnknownRepositoryException also counts as
                // failure.
                return CoreFactory.Funcs().deleteFileFromRepository(object.getId());
            } catch (UnknownRepositoryException e) {
                Log.d("Error", "DetailsActivity >> Delete Catched Exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // RepositoryActivity lists the folder again in onCreate, without the deleted object
                Intent intent = new Intent(DetailsActivity.this, RepositoryActivity.class);
                // Closes the activities above an existing RepositoryActivity, so Back cannot
                // return to the deleted object's details.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // The Snackbar is anchored to the link view. The screen stays open so delete can
                // be tried again.
                Snackbar.make(link, getString(R.string.delete_failed), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
