/*
 * Keeps a list of pending documents and one selected document. Search_VerificationTask connects
 * and reloads the queue. It runs at start, after each approve or reject, and on each service
 * broadcast received while the screen is resumed. Clicking a row stores the document as the
 * selection in CoreFactory.Funcs(), and Document_VerificationTask then loads that document's pages
 * and variables into the shared Funcs state. showDocument switches the detail area on or off. The
 * area is switched off when a load fails or when the selected document leaves the queue.
 */
package com.peldavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.VariableServerFragment;
import com.peldavia.fragments.VariableUserFragment;
import com.peldavia.notifications.VerificationService;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.tasks.Approve_VerificationTask;
import com.peldavia.tasks.Reject_VerificationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents waiting for verification. A chosen document shows its pages and its user and
 * server variables, editable; Approve saves the variables and approves it, Reject rejects it.
 * The queue reloads on each broadcast of VerificationService.
 */
public class VerificationActivity extends CoreActivity implements VariableUserFragment.OnListFragmentInteractionListener,
        VariableServerFragment.OnListFragmentInteractionListener {
    private ListView list;
    private LinearLayout pages;
    private Button approve, reject;
    /**
     * Mirrors the rows of the adapter, so a clicked position indexes straight into it. It starts
     * empty until the first search ends.
     */
    private List<VerificationDocument> documents = new ArrayList<>();

    /**
     * Registered only between onResume and onPause, so broadcasts trigger reloads only while the
     * screen is in front.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Convert+ShareMobile", "VerificationActivity >> Queue changed, reload");
            new Search_VerificationTask().execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setTitle(R.string.title_activity_verification);
        list = findViewById(R.id.verification_list);
        pages = findViewById(R.id.verification_pages);
        approve = findViewById(R.id.verification_approve);
        reject = findViewById(R.id.verification_reject);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row shown for an empty queue comes with a disabled list. A click
                // therefore always maps to a real document.
                CoreFactory.Funcs().setSelVeriDocument(documents.get(position));
                // The new task captures the selection stored on the line above when it is
                // constructed.
                new Document_VerificationTask().execute();
            }
        });
        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the selection stored in Funcs, which is the last document clicked. The
                // buttons stay disabled until a document has loaded.
                new Approve_VerificationTask(VerificationActivity.this, CoreFactory.Funcs().getSelVeriDocument(), v).execute();
                // tasks run one after the other, so the queue reloads once the approval is done
                new Search_VerificationTask().execute();
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload queued after reject removes the rejected document from the list once
                // it is no longer in the queue.
                new Reject_VerificationTask(VerificationActivity.this, CoreFactory.Funcs().getSelVeriDocument(), v).execute();
                new Search_VerificationTask().execute();
            }
        });

        // Starts the service that sends the reload broadcasts. The search below does the first
        // load without waiting for one.
        startService(new Intent(this, VerificationService.class));
        new Search_VerificationTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(VerificationService.NOTIFICATION);
        // From API 33, registerReceiver accepts an export flag. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is never registered twice or left
        // registered while paused.
        unregisterReceiver(receiver);
    }

    /**
     * Always clears the old page images and sets both buttons. Only a false value removes the two
     * variable fragments. On true, the caller adds the new pages and fragments.
     */
    private void showDocument(boolean shown) {
        approve.setEnabled(shown);
        reject.setEnabled(shown);
        pages.removeAllViews();
        if (!shown) {
            for (int container : new int[]{R.id.verification_user, R.id.verification_server}) {
                // A container may be empty, for example before the first document is shown, so
                // only fragments actually present are removed.
                if (getSupportFragmentManager().findFragmentById(container) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(container)).commit();
                }
            }
        }
    }

    /**
     * Loads the queue of documents waiting for verification.
     */
    private class Search_VerificationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Reconnects on every search with the stored server, port and device id, so a
                // broadcast reload works even if an earlier connection dropped.
                CoreFactory.Funcs().connectVerification(CoreFactory.Prefs().getServer_address(),
                        CoreFactory.Prefs().getPort(), Configuration.PARAM_DEVICEID);
                CoreFactory.Funcs().retrieveDocumentsVerification(true);
                // Success means the call left a non-null list; any exception below maps to false.
                return CoreFactory.Funcs().getVerificationDocuments() != null;
            } catch (Exception e) {
                Log.d("Error", "VerificationActivity >> Search Catched Exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failed search shows as an empty queue, not as an error.
            documents = success ? CoreFactory.Funcs().getVerificationDocuments() : new ArrayList<VerificationDocument>();
            List<String> names = new ArrayList<>();
            for (VerificationDocument document : documents) {
                names.add(document.getFileName());
            }
            // With zero documents the adapter gets one placeholder row, no_documents, and clicks
            // are switched off.
            if (names.isEmpty()) {
                names.add(getString(R.string.no_documents));
                list.setEnabled(false);
            } else {
                list.setEnabled(true);
            }
            list.setAdapter(new ArrayAdapter<>(VerificationActivity.this, android.R.layout.simple_list_item_1, names));
            // Hides the detail area when the selected document has left the queue, for example
            // after it was approved. With no selection yet, contains(null) is false on a list
            // without null entries, so the area stays hidden.
            if (!documents.contains(CoreFactory.Funcs().getSelVeriDocument())) {
                showDocument(false);
            }
        }
    }

    /**
     * Loads the pages and the variables of the selected document.
     */
    private class Document_VerificationTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured when the task is created on the main thread, so a click during loading cannot
         * swap the document this task fetches.
         */
        private final VerificationDocument document = CoreFactory.Funcs().getSelVeriDocument();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Empties the page list left by the previous document before loading this one.
                if (CoreFactory.Funcs().getDocumentImages() != null) {
                    CoreFactory.Funcs().getDocumentImages().clear();
                }
                CoreFactory.Funcs().retrieveDocumentImages(document, document.getPages());
                CoreFactory.Funcs().retrieveVerificationVariable(document);
                return true;
            } catch (Exception e) {
                Log.d("Error", "VerificationActivity >> Document Catched Exception: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure, this disables the buttons and removes old fragments. On success, it
            // enables them and clears the old pages.
            showDocument(success);
            if (!success) return;
            if (CoreFactory.Funcs().getDocumentImages() != null) {
                for (Drawable page : CoreFactory.Funcs().getDocumentImages()) {
                    ImageView view = new ImageView(VerificationActivity.this);
                    view.setAdjustViewBounds(true);
                    view.setImageDrawable(page);
                    pages.addView(view);
                }
            }
            // New fragment instances replace those of any earlier document in both containers.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.verification_user, new VariableUserFragment())
                    .replace(R.id.verification_server, new VariableServerFragment())
                    .commit();
        }
    }
}
