/*
 * The activity is the home screen: it lays out a toolbar, a content area and a bottom status bar,
 * then loads the workflow list on a background task and shows either a list fragment or an
 * empty-state view. It reads connectivity, user and queued-photo state from CoreFactory's Prefs()
 * and Funcs() objects, and it writes the queued photo paths back to the same shared list. Tapping
 * a list item either uploads the queued photos through SendToServerTask, opens the question
 * screen, or starts photo capture or file selection first. Results come back through processFinish
 * for the search and through processUpdate for upload progress. Public static fields hold the
 * dialogs, the bottom bar and the result lists, so they are shared by every instance of the class.
 */
package com.peldavia;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.Configuration;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.ItemFragment;
import com.peldavia.fragments.QuestionFragment;
import com.peldavia.fragments.data.ItemContent;
import com.peldavia.notifications.NotificationEventReceiver;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;
import com.peldavia.tasks.AsyncResponse;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;
import com.peldavia.utils.SwipeGestureDetector;
import com.peldavia.utils.SwipeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the delegate for both background flows: AsyncResponse delivers the search outcome to
 * processFinish, AsyncResponseLoading delivers upload progress to processUpdate, and the list
 * fragment reports taps to onListFragmentInteraction.
 */
public class MainActivity extends BaseActivity implements AsyncResponse, AsyncResponseLoading, ItemFragment.OnListFragmentInteractionListener {
    public static Context mainActivityContext;
    /**
     * Raw list of WorkflowSettings filled by WorkflowsSearchTask; it is a new ArrayList on success
     * and null when Funcs() holds no workflows.
     */
    public static List SearchResults;
    /**
     * Filled by DeviceQuestionTask with the selected workflow's questions; it stays an empty list,
     * not null, when the workflow has no question array.
     */
    public static List QuestionResults;
    /**
     * Indeterminate loading dialog; each search or question load dismisses the previous one before
     * showing a new one, so at most one is tracked at a time.
     */
    public static ProgressDialog progress;
    /**
     * Horizontal upload dialog; processUpdate sets its message, maximum and current value.
     */
    public static ProgressDialog progressFTP;
    public static TextView bottombar1;
    public static LinearLayout l1, l2;
    /**
     * Static, so it counts takePhoto calls across every instance of this activity; nothing in this
     * class resets it.
     */
    public static int count = 0;
    SwipeRefreshLayout mSwipeRefreshLayout;
    View.OnTouchListener gestureListener;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    int TAKE_PHOTO_CODE = 0;
    /**
     * Public DCIM subfolder for photos when no default folder is set; the trailing slash lets a
     * file name be appended directly.
     */
    final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Covert + Share/";
    /**
     * Root of external storage; takePhoto puts the default folder from Prefs under it.
     */
    final String dirBase = Environment.getExternalStorageDirectory().getPath();
    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later; see
     * onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * The running search task; onStop cancels it, and processFinish nulls it once the search has
     * been delivered.
     */
    private WorkflowsSearchTask mWorkflowsSearchTask;
    private DeviceQuestionTask mDeviceQuestionTask;
    private TelephonyManager tlManager;
    private DrawerLayout mDrawer;
    private RelativeLayout main, rcam, rfol;
    private TextView mMainTextView;
    private TextView mLoggedUserView;
    private NavigationView nvDrawer;
    private Toolbar toolbar;
    private ImageView imCamera, imFolder;
    private TextView tCamera, tFolder;
    private SwipeRefreshLayout swipeContainer;
    private GestureDetector gestureDetector;
    private Button btnDeleteFiles;
    public SwipeLayout rightActivity;
    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle onsavedInstanceState) {
        super.onCreate(onsavedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        Resources res = getResources();
        res.getConfiguration();


        // Defaults to 0 when the extra is missing. The value 1 selects the branch that shows a
        // "done" toast and lists cached workflows with "no-refresh"; any other value runs a full
        // search.
        int callingActivity = getIntent().getIntExtra("calling-activity", 0);
        // A loading dialog left by an earlier instance is still referenced through the static
        // field, so it is cancelled before this screen builds its own.
        if (progress != null) progress.cancel();

        // A new upload dialog is built for each onCreate with this activity as context. The
        // horizontal style is needed so that setMax and setProgress in processUpdate draw a bar,
        // and touches outside the dialog do not close it.
        progressFTP = new ProgressDialog(this);
        progressFTP.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressFTP.setTitle(mContext.getResources().getString(R.string.transfer_status));
        progressFTP.setCanceledOnTouchOutside(false);
        mSwipeRefreshLayout = findViewById(R.id.swipecontent_frame);

        l2 = findViewById(R.id.content_frame);
        l1 = findViewById(R.id.linearLayoutNoWorkflow);
        TextView tl = findViewById(R.id.textView);
        tl.setText(R.string.noWorkflow);
        rcam = findViewById(R.id.rel_cam);
        rfol = findViewById(R.id.rel_fol);
        // One typeface object is loaded from assets and reused for every label set below.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        TextView title = findViewById(R.id.text_appname);
        title.setTypeface(typeFace);
        TextView t1 = findViewById(R.id.textViewSelFile);

        bottombar1 = findViewById(R.id.bottombarinfo);
        // Starting state: the content container is visible, while the empty-state layout and the
        // offline label stay hidden until the connectivity check below decides.
        t1.setVisibility(RelativeLayout.INVISIBLE);
        l2.setVisibility(RelativeLayout.VISIBLE);
        l1.setVisibility(RelativeLayout.INVISIBLE);

        imFolder = findViewById(R.id.image_folder);
        imCamera = findViewById(R.id.image_camera);

        tFolder = findViewById(R.id.text_folder);
        tFolder.setTypeface(typeFace);
        tFolder.setText(R.string.button_open);

        tCamera = findViewById(R.id.text_camera);
        tCamera.setTypeface(typeFace);
        tCamera.setText(R.string.button_camera);

        ImageView imConnect = findViewById(R.id.image_connect);
        imConnect.setColorFilter(ContextCompat.getColor(this, R.color.white_splash));

        TextView tConnect = findViewById(R.id.text_connect);
        tConnect.setTypeface(typeFace);
        tConnect.setVisibility(TextView.INVISIBLE);

        ImageView imUserwin = findViewById(R.id.image_user);
        imUserwin.setColorFilter(ContextCompat.getColor(this, R.color.white_splash));
        imUserwin.setVisibility(View.INVISIBLE);

        btnDeleteFiles = findViewById(R.id.btn_deletelist);

        // A pull-to-refresh restarts the full search through fetchTimelineAsync, which also stops
        // the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_peldavia);

        // Create the persistent upload dir
        File newdir = new File(dir);
        // mkdirs also creates missing parent folders, and its boolean result is ignored, so a
        // folder that already exists is fine.
        newdir.mkdirs();

        // The connected branch loads workflows, and the offline branch shows the empty state with
        // the failure text; both branches then let the queued-photo block below override the
        // bottom bar.
        if (CoreFactory.Funcs().isConnected()) {
            if (callingActivity != 1) {
                Log.d("Convert+ShareMobile", "MainActivity >> Connected");
                bottombar1.setTypeface(typeFace);
                bottombar1.setText(getResources().getString(R.string.connection_ok));
                btnDeleteFiles.setVisibility(View.GONE);
                // The user name and icon are shown only in portrait; in landscape they keep the
                // hidden state set above.
                int orientation = getResources().getConfiguration().orientation;
                orientation = getResources().getConfiguration().orientation;
                if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    tConnect.setText(CoreFactory.Prefs().getUser());
                    imUserwin.setVisibility(View.VISIBLE);
                    tConnect.setVisibility(View.VISIBLE);
                }
                // An empty query is neither "Refresh" nor "no-refresh", so the task logs in
                // silently, downloads templates and images, and then lists them.
                doMySearch("");
                NotificationEventReceiver.setupCheckVerificationFile(this);
                // A non-empty selected file from Prefs replaces the connection message in the
                // bottom bar; a compareTo result of 0 means the strings are equal.
                if (CoreFactory.Prefs().getSelectedFile().compareTo("") != 0) {
                    bottombar1.setTypeface(typeFace);
                    bottombar1.setText(CoreFactory.Prefs().getSelectedFile());
                }
            } else {
                if (callingActivity == 1) {
                    Log.d("Convert+ShareMobile", "MainActivity >> Connected from question activity");
                    bottombar1.setTypeface(typeFace);
                    Toast.makeText(this, getResources().getString(R.string.done), Toast.LENGTH_LONG).show();
                    bottombar1.setText(getResources().getString(R.string.connection_ok));
                    btnDeleteFiles.setVisibility(View.INVISIBLE);
                    int orientation = getResources().getConfiguration().orientation;
                    orientation = getResources().getConfiguration().orientation;
                    if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                        tConnect.setText(CoreFactory.Prefs().getUser());
                        imUserwin.setVisibility(View.VISIBLE);
                        imUserwin.setVisibility(View.VISIBLE);
                        tConnect.setVisibility(View.VISIBLE);
                    }
                    // "no-refresh" makes the task skip login and downloads and list only the
                    // workflows Funcs() already holds.
                    doMySearch("no-refresh");
                }
            }
        } else {
            // Offline: the user name and icon are hidden, and the empty-state layout and the
            // offline label are shown.
            imUserwin.setVisibility(View.INVISIBLE);
            tConnect.setVisibility(View.INVISIBLE);
            l2.setVisibility(RelativeLayout.VISIBLE);
            // If the empty-state layout was not found, its image and text views are looked up and
            // shown directly.
            if (l1 != null) l1.setVisibility(RelativeLayout.VISIBLE);
            else {
                ImageView il = findViewById(R.id.imageView3);
                tl.setText(R.string.noWorkflow);
                il.setVisibility(ImageView.VISIBLE);
                tl.setVisibility(TextView.VISIBLE);
            }
            t1.setVisibility(RelativeLayout.VISIBLE);
            t1.setTypeface(typeFace);
            t1.setText(R.string.offline_mode);
            if (!CoreFactory.Funcs().getBottomMessage().equals("")) {
                bottombar1.setTypeface(typeFace);
                // The failure string and the message from Funcs() are joined with no separator;
                // the bottom bar changes only when that message is not empty.
                bottombar1.setText(getResources().getString(R.string.connection_failed) + CoreFactory.Funcs().getBottomMessage());
                btnDeleteFiles.setVisibility(View.GONE);
            }
            bottombar1.setVisibility(View.VISIBLE);
            Log.d("Convert+ShareMobile", "MainActivity >> No Connected");
        }

        // Queued photos take priority over any connection text. With three paths the bar reads
        // "<upload title> (3 photos)"; with one path it shows that path. The clear button appears
        // in both cases.
        if (!CoreFactory.Prefs().getTakesfile().isEmpty()) {
            bottombar1.setVisibility(View.VISIBLE);
            bottombar1.setTypeface(typeFace);
            if (CoreFactory.Prefs().getTakesfile().size() > 1) {
                bottombar1.setText(CoreFactory.Prefs().getTitle_upDoc() + " (" + CoreFactory.Prefs().getTakesfile().size() + " photos)");
                btnDeleteFiles.setVisibility(View.VISIBLE);
            } else {
                // With a single entry, size() - 1 is index 0, the only queued path.
                bottombar1.setText(CoreFactory.Prefs().getTakeFile(CoreFactory.Prefs().getTakesfile().size() - 1));
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }
        }

        // The button empties the shared queue and resets the photo counter, so the next takePhoto
        // numbers its file _1 again; only the list is cleared and files on disk stay.
        btnDeleteFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Convert+ShareMobile", "MainActivity >> Clear list files selected Start...");
                bottombar1.setText(getString(R.string.clean_list));
                btnDeleteFiles.setVisibility(View.GONE);
                CoreFactory.Prefs().getTakesfile().clear();
                CoreFactory.Prefs().setNum_takePhoto(0);
                Log.d("Convert+ShareMobile", "MainActivity >> Clear list files selected Done!");
            }
        });

        // The connect icon opens ActivityConnect; it is not disabled in the offline branch.
        imConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ActivityConnect.class);
                startActivity(intent);
            }

        });

        /*Allow folder browse*/
        if (CoreFactory.Prefs().getAllowFolderBrowse() == -1) {
            // -1 in Prefs means the user has no setting, so the Configuration constant decides;
            // otherwise 1 enables folder browsing and any other value disables it.
            // Context.getColor exists only from API 23, so older devices change the enabled state
            // but keep the default colours.
            if (Configuration.SPARAM_ALLOWFOLDERBROWSE == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        } else {
            // A stored user setting overrides the Configuration constant.
            if (CoreFactory.Prefs().getAllowFolderBrowse() == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        }

        // The container, icon and label each get the same listener so the whole tile responds; a
        // view disabled above does not deliver clicks, so browsing is blocked there too.
        rfol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });

        imFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });

        tFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectActivity.class);
                startActivity(intent);
            }
        });

        // Each of the three camera views resets the photo counter, then uses CameraActivity on API
        // 21 and later, or the system camera through takePhoto on older devices.
        tCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                    startActivity(intent);
                } else takePhoto();
            }
        });

        rcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                    startActivity(intent);
                } else takePhoto();
            }
        });

        imCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreFactory.Prefs().setNum_takePhoto(0);
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                    startActivity(intent);
                } else takePhoto();
            }
        });

        // Any touch event that SwipeGestureDetector reports as handled is treated as a left swipe
        // and opens the repository screen; other events return false so normal handling continues.
        gestureDetector = new GestureDetector(this, new SwipeGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                // Determine what the gesture is and act accordingly.
                if (gestureDetector.onTouchEvent(event) == true) {
                    onLeftSwipe();
                    result = true;
                }
                return result;
            }
        };

        /*Prefs setting Scale*/
        CoreFactory.Prefs().setScaleDisplay(MainActivity.this);
        /*Gesture*/
        l2.setOnTouchListener(gestureListener);
    }

    /**
     * The previous loading dialog is replaced with a new one, then a WorkflowsSearchTask is
     * started with this activity as delegate, so its outcome reaches processFinish on the UI
     * thread. Besides the check here, the query is compared only against "no-refresh" inside the
     * task.
     */
    private void doMySearch(String query) {
        // Only the exact string "Refresh" touches swipeContainer; the calls in this class pass ""
        // or "no-refresh".
        if (query.equals("Refresh")) swipeContainer.setRefreshing(false);

        if (progress != null) progress.dismiss();
        progress = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.please_wait), true);

        mWorkflowsSearchTask = new WorkflowsSearchTask(this, query);
        mWorkflowsSearchTask.delegate = MainActivity.this;
        // The task's delegate must be set before execute, because onPostExecute calls it without a
        // null check.
        mWorkflowsSearchTask.execute((Void) null);
    }

    /**
     * On success, the content container's views are replaced by a fresh ItemFragment. On failure,
     * the empty-state layout is moved into the container and the swipe listener is attached again.
     * The scope and error arguments are not used here.
     */
    @Override
    public void processFinish(Boolean output, int scope, String error) {
        ItemFragment wf = new ItemFragment();

        if (output) {
            Log.d("Convert+ShareMobile", "MainActivity >> Templates successful");

            l2.removeAllViews();

            // A fragment that has not been added yet has a null tag, so the fragment is added
            // without one.
            getSupportFragmentManager().beginTransaction().replace(l2.getId(), wf, wf.getTag()).commit();
        } else {
            Log.d("Convert+ShareMobile", "MainActivity >> Templates unsuccessful");

            //Display in the default linearLayout that there aren't workflows
            l2.removeAllViews();
            l2.addView(l1);
            l2.setOnTouchListener(gestureListener);
            l1.setVisibility(RelativeLayout.VISIBLE);
        }
        // Clearing the field means onStop finds no task left to cancel after delivery.
        mWorkflowsSearchTask = null;
    }

    /**
     * The method handles three cases. A message with no error updates the upload bar. A null
     * message and null error mean the upload finished. Any error is shown in the bottom bar. For
     * example, message "Prepare storing…", max 100 and current 40 show the dialog at 40 of 100.
     */
    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        progress.dismiss();
        if (message != null && error == null) {
            progressFTP.setMessage(message);
            progressFTP.setMax(percentage_max);
            progressFTP.setProgress(pecentage_curr.intValue());

            // The upload dialog becomes visible only on a message containing "Prepare storing";
            // earlier messages update a dialog that is not yet shown.
            if (message.contains("Prepare storing")) {
                progressFTP.show();
            }
        } else {
            // Success: both dialogs close, the bar shows "Done" and the queue is emptied. The
            // photo counter is left as it is here, while the error path resets it.
            if (message == null && error == null) {
                progressFTP.dismiss();
                progressFTP.cancel();
                // This local variable shadows the static field but looks up the same bottombarinfo
                // view.
                final TextView bottombar1 = findViewById(R.id.bottombarinfo);
                bottombar1.setVisibility(View.VISIBLE);

                Toast.makeText(MainActivity.this, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                bottombar1.setText("Done");
                btnDeleteFiles.setVisibility(View.GONE);
                CoreFactory.Prefs().getTakesfile().clear();
            } else {
                progressFTP.dismiss();
                progressFTP.cancel();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.error) + " " + getResources().getString(R.string.storing), Toast.LENGTH_SHORT).show();
                Log.d("Convert+ShareMobile", "QuestionActivity >> Error in FTP store Document and Variables");
                bottombar1.setText(error);
                CoreFactory.Prefs().getTakesfile().clear();
                CoreFactory.Prefs().setNum_takePhoto(0);
                btnDeleteFiles.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same dialog handling as doMySearch, but the DeviceQuestionTask has no delegate; it adds a
     * QuestionFragment itself when it finishes.
     */
    private void doMyQuestion(String query) {
        if (progress != null) progress.dismiss();
        progress = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.please_wait), true);

        mDeviceQuestionTask = new DeviceQuestionTask(this, query);
        mDeviceQuestionTask.execute((Void) null);
    }

    /**
     * With queued photos, the tapped workflow is selected and either goes to QuestionActivity when
     * it has questions, or uploads the photos right away with SendToServerTask, whose progress
     * returns through processUpdate. Without queued photos, the workflow is selected first and the
     * user goes on to pick or capture files, with "call_extra_wf" set to "1". Integer.valueOf
     * throws if the item id is not numeric.
     */
    @Override
    public void onListFragmentInteraction(ItemContent.Item item) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        Log.d("Convert+ShareMobile", "MainActivity >> Prepare send file ");

        ArrayList<String> file = new ArrayList<String>();
        if (CoreFactory.Prefs().getTakesfile().size() > 0) {
            // add(i, …) at index i equals an append because the list grows in order; two queued
            // paths give file = [path0, path1].
            for (int i = 0; i < CoreFactory.Prefs().getTakesfile().size(); i++) {
                file.add(i, CoreFactory.Prefs().getTakeFile(i));
            }
            // The workflow must be selected before getWorkflow() is read on the next line, since
            // that call returns the selected one.
            CoreFactory.Funcs().setSelectedWorkflow(Integer.valueOf(item.id));
            Log.d("Convert+ShareMobile", "Main >> QuestionLenght: " + CoreFactory.Funcs().getWorkflow().getQuestionsJson().length);
            if (CoreFactory.Funcs().getWorkflow().getQuestionsJson().length > 0) {
                Log.d("Convert+ShareMobile", "Main >> Workflow with questions");
                Intent intent = new Intent(this, QuestionActivity.class);
                intent.putExtra("FromMain", true);
                startActivity(intent);
                btnDeleteFiles.setVisibility(View.GONE);
            } else {
                Log.d("Convert+ShareMobile", "MainActivity >> Workflow without questions");
                SendToServerTask send = new SendToServerTask(this,
                        CoreFactory.Prefs().getNum_takePhoto(), file);
                send.delegate = MainActivity.this;
                send.execute((Void) null);
            }
        } else {
            CoreFactory.Funcs().setSelectedWorkflow(Integer.valueOf(item.id));
            // The Prefs flag chooses between the file picker and the camera; the camera choice
            // depends on API level as in the tile handlers.
            if (CoreFactory.Prefs().getCheckAllowFolderBrowse()) {
                Intent intent = new Intent(this, SelectActivity.class);
                intent.putExtra("call_extra_wf", "1");
                startActivity(intent);
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.putExtra("call_extra_wf", "1");
                    startActivity(intent);
                } else takePhoto();
            }
        }
    }

    /**
     * Leaving the screen during a search cancels it with interruption, and the task's onCancelled
     * then finishes this activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mWorkflowsSearchTask != null
                && mWorkflowsSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mWorkflowsSearchTask.cancel(true);
        }
    }

    /**
     * This runs instead of a restart only when the activity declares that it handles the change
     * itself; the layout is inflated again without going through onCreate.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_main);
    }

    /**
     * A unique photo path is built, queued in Prefs, and the system camera is launched to write
     * into it through a FileProvider URI. The name is a timestamp with a space before the
     * milliseconds, then "_" and the counter, so the second photo of a series ends "_2.jpg".
     */
    public void takePhoto() {
        Log.d("Convert+ShareMobile", "MainActivity >> Start Take Photo");

        final Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
        // The counter is incremented before the name is built, so the first photo after a reset
        // gets _1.
        CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() + 1);
        String filename_unique = sdf.format(date) + "_" + CoreFactory.Prefs().getNum_takePhoto();
        count++;
        String file;
        // An empty default folder sends photos to the DCIM subfolder; otherwise they go to
        // <external root>/<folder>/.
        if (CoreFactory.Prefs().getDefaultFolder().isEmpty()) file = dir + filename_unique + ".jpg";
        else {
            file = dirBase + "/" + CoreFactory.Prefs().getDefaultFolder() + "/" + filename_unique + ".jpg";
            File fileBase = new File(dirBase + "/" + CoreFactory.Prefs().getDefaultFolder() + "/");
            // mkdir creates only the last path level, so the default folder's parent must already
            // exist.
            fileBase.mkdir();
        }

        Log.d("Convert+ShareMobile", "MainActivity >> Selected file path: " + file);

        try {
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            File newfile = new File(file);
            if ((newfile.exists() && newfile.isDirectory())) {
                //File is an existing directory.
                Log.d("Convert+ShareMobile", "MainActivity >> File exists and is a directory.");
                newfile.createNewFile();
            }
            // The authority must match a provider declared with the package name plus ".provider".
            // The content URI lets the camera app write the file; from API 24 a plain file URI
            // passed to another app throws.
            Uri photoUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", newfile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The path is queued before the camera starts, so onActivityResult can remove the last
            // entry if the capture is cancelled.
            CoreFactory.Prefs().setTakeFiles(file);

            Log.d("Convert+ShareMobile", "MainActivity >> Create Uri Take Photo");
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);

        } catch (Exception e) {
            // When the failure names the CAMERA permission, an indefinite snackbar offers an OK
            // action that requests the permission with request code 7. Other failures are only
            // logged.
            if (e.getMessage().contains("android.permission.CAMERA")) {
                final MainActivity activity = MainActivity.this;
                final String[] permissions = new String[]{Manifest.permission.CAMERA};

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(activity, permissions, 7);
                    }
                };
                Snackbar.make(bottombar1, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, listener)
                        .show();
            }
            Log.d("Error", "Take Photo >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);
            // a photo that was never taken is not left pending
            CoreFactory.Prefs().getTakesfile().remove(file);
        }
    }

    /**
     * After a successful capture, a non-cancelable dialog asks whether to capture another photo:
     * "yes" calls takePhoto again, and the counter continues _1, _2 and so on; "no" shows the last
     * queued path. After a cancelled capture, the last queued path is dropped and its file is
     * deleted if it was created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            Log.d("Convert+ShareMobile", "MainActivity >> Pic saved");

            AlertDialog.Builder builder;
            // The Material alert theme needs API 21. The dialog cannot be cancelled, so the user
            // must choose one of the two buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setCancelable(false);
            } else {
                builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(false);
            }
            builder.setTitle("Info take photos")
                    .setMessage("Do you want to capture another photo?")
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            takePhoto();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");

                            TextView bottombar1 = findViewById(R.id.bottombarinfo);
                            bottombar1.setVisibility(View.VISIBLE);
                            bottombar1.setTypeface(typeFace);
                            bottombar1.setText(CoreFactory.Prefs().getTakesfile().get(CoreFactory.Prefs().getTakesfile().size() - 1));
                        }
                    })
                    .setIcon(R.drawable.ic_adialog_camera)
                    .show();
        } else {
            if (requestCode == TAKE_PHOTO_CODE && resultCode != Activity.RESULT_OK) {
                // The File object is built from the last entry before that entry is removed; with
                // a queue of [a, b], b is removed and its file deleted.
                File fileDel = new File(CoreFactory.Prefs().getTakesfile().get(CoreFactory.Prefs().getTakesfile().size() - 1));
                CoreFactory.Prefs().getTakesfile().remove(CoreFactory.Prefs().getTakesfile().size() - 1);
                if (fileDel.exists()) {
                    // The selected file is cleared only when the photo file had actually been
                    // created.
                    CoreFactory.Prefs().setSelectedFile("");
                    fileDel.delete();
                    Log.d("Convert+ShareMobile", "MainActivity >> Pic not saved, file remove");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (android.os.Build.VERSION.SDK_INT < 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed();
        }
        // Every key event also goes to the superclass, which routes back presses to onBackPressed
        // on current platforms.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The full search is restarted, then the bar is reset to the connection message when it shows
     * the done string, or when the device is connected and no photo has been counted; otherwise
     * the photo summary stays. The spinner is stopped at once because the loading dialog now shows
     * progress.
     */
    public void fetchTimelineAsync(int page) {
        doMySearch("");
        if (bottombar1.getText().equals(getResources().getString(R.string.done)))
            bottombar1.setText(getResources().getString(R.string.connection_ok));
        else {
            if (CoreFactory.Funcs().isConnected()) {
                if (CoreFactory.Prefs().getNum_takePhoto() == 0) {
                    bottombar1.setText(getResources().getString(R.string.connection_ok));
                }
            }
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Two back presses within 2000 ms exit: the selected file is cleared and finishAffinity closes
     * the activities of this task. A second press at 1.5 s exits, while a press at 2.5 s counts as
     * a new first press.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            CoreFactory.Prefs().setSelectedFile("");
            finishAffinity();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.double_back), Toast.LENGTH_SHORT).show();

        // The Handler belongs to the main looper, so the flag is reset on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void onLeftSwipe() {
        Log.d("Convert+ShareMobile", "MainActivity >> Left Swipe Start Activity Repository");
        // The extra "request" is set to 1 for RepositoryActivity.
        Intent intent = new Intent(MainActivity.this.mContext, RepositoryActivity.class);
        intent.putExtra("request", 1);
        startActivity(intent);
    }

    /**
     * Folder-browse access and the queued-photo summary are checked again on each return, so
     * changes made on other screens show up here. Unlike onCreate, the bar's typeface is not set
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /*Allow folder browse*/
        if (CoreFactory.Prefs().getAllowFolderBrowse() == -1) {
            if (Configuration.SPARAM_ALLOWFOLDERBROWSE == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        } else {
            if (CoreFactory.Prefs().getAllowFolderBrowse() == 1) {
                rfol.setEnabled(true);
                imFolder.setEnabled(true);
                tFolder.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.white_splash));
                    tFolder.setTextColor(getColor(R.color.white_splash));
                }
            } else {
                rfol.setEnabled(false);
                imFolder.setEnabled(false);
                tFolder.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imFolder.setColorFilter(getColor(R.color.gray_listsub_dms));
                    tFolder.setTextColor(getColor(R.color.gray_listsub_dms));
                }
            }
        }

        // Same summary rule as onCreate: several paths show a count, and a single path shows the
        // path.
        if (!CoreFactory.Prefs().getTakesfile().isEmpty()) {
            bottombar1.setVisibility(View.VISIBLE);
            if (CoreFactory.Prefs().getTakesfile().size() > 1) {
                bottombar1.setText(CoreFactory.Prefs().getTitle_upDoc() + " (" + CoreFactory.Prefs().getTakesfile().size() + " photos)");
                btnDeleteFiles.setVisibility(View.VISIBLE);
            } else {
                bottombar1.setText(CoreFactory.Prefs().getTakeFile(CoreFactory.Prefs().getTakesfile().size() - 1));
                btnDeleteFiles.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The selected workflow's question array is copied into the static QuestionResults on a worker
     * thread, then a QuestionFragment is added on the UI thread. Any exception makes the result
     * false, which produces a toast instead of the fragment.
     */
    public class DeviceQuestionTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private String mQuery;
        private String mLastError;

        DeviceQuestionTask(Context context, String query) {
            mContext = context;
            mQuery = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;

            try {
                Log.d("Convert+ShareMobile", "MainActivity >> LoadingQuestions");

                List<QuestionSettings> data = new ArrayList<>();
                QuestionSettings[] workfloDetail_questions = CoreFactory.Funcs().getWorkflow().getQuestionsJson();
                // A null array is still a success; QuestionResults then holds an empty list.
                if (workfloDetail_questions == null)
                    Log.d("Convert+ShareMobile", "MainActivity >> No question");
                else {
                    for (int i = 0; i < workfloDetail_questions.length; i++) {
                        Log.d("Convert+ShareMobile", "MainActivity >> GetQuestion " + i + ": " + workfloDetail_questions[i]);
                        data.add(workfloDetail_questions[i]);
                    }
                }
                QuestionResults = data;
                result = true;
            } catch (Exception e) {
                Log.d("Error", "Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            progress.dismiss();

            if (status) {
                Log.d("Convert+ShareMobile", "MainActivity >> Result question success");

                QuestionFragment qs = new QuestionFragment();
                // add, not replace, puts the question fragment on top of whatever content_frame
                // already shows.
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, qs, qs.getTag()).commit();
            } else {
                Log.d("Convert+ShareMobile", "MainActivity >> Result question unsuccessful");
                Toast.makeText(mContext, mLastError, Toast.LENGTH_LONG).show();
            }
            mWorkflowsSearchTask = null;
        }

        @Override
        protected void onCancelled() {
            Log.d("Convert+ShareMobile", "MainActivity >> Search Question cancelled");

            mWorkflowsSearchTask = null;
            progress.dismiss();
            // A cancelled question load closes this activity after dismissing the loading dialog.
            MainActivity.this.finish();
        }
    }

    /**
     * The workflow search runs on a worker thread. Unless the query is "no-refresh", it logs in
     * silently and downloads templates and workflow images, then copies Funcs()'s workflow list
     * into SearchResults. The outcome and any error message go to the delegate on the UI thread.
     */
    public class WorkflowsSearchTask extends AsyncTask<Void, Void, Boolean> {
        public AsyncResponse delegate = null;
        private Context mContext;
        private String mQuery;
        private String mError;

        WorkflowsSearchTask(Context context, String query) {
            mContext = context;
            mQuery = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;

            // A task cancelled before it started returns false at once, with no network work.
            if (!isCancelled()) {
                try {
                    if (!mQuery.equals("no-refresh")) {
                        // Silent login needs a logged user with a non-empty name;
                        // retrieveTemplates is still called with whatever getLoggedUser returns.
                        if (CoreFactory.Funcs().getLoggedUser() != null) {
                            if (!CoreFactory.Funcs().getLoggedUser().getName().equals("")) {
                                Log.d("Convert+ShareMobile", "MainActivity >> Refresh silent login user: " + CoreFactory.Funcs().getLoggedUser().getName());
                                CoreFactory.Funcs().loginSilent(CoreFactory.Funcs().getLoggedUser());
                            }
                        }


                        Log.d("Convert+ShareMobile", "MainActivity >> Retrieving workflows");
                        CoreFactory.Funcs().retrieveTemplates(CoreFactory.Funcs().getLoggedUser(), true);
                        Log.d("Convert+ShareMobile", "MainActivity >> Retrieving workflow images");
                        CoreFactory.Funcs().retrieveWorkflowsImage();
                    }
                    List<WorkflowSettings> item = new ArrayList<>();
                    // SearchResults gets its own ArrayList, so later additions or removals in
                    // Funcs()'s list do not change it; the elements themselves are shared.
                    List<WorkflowSettings> org = CoreFactory.Funcs().getWorkflows();

                    if (org != null) {
                        Log.d("Convert+ShareMobile", "MainActivity >> Templates retrieved : " + CoreFactory.Funcs().getWorkflows().size());
                        for (int i = 0; i < org.size(); i++) {
                            Log.d("Convert+ShareMobile", "MainActivity >> GetWorkflow id : " + CoreFactory.Funcs().getWorkflows().get(i).getId());
                            item.add(org.get(i));
                        }
                        SearchResults = item;
                        result = true;
                    } else {
                        Log.d("Convert+ShareMobile", "MainActivity >> Templates retrieved : 0");
                        SearchResults = null;
                        result = false;
                    }
                } catch (Exception e) {
                    Log.d("Error", "Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    // The localized message is kept for processFinish; a plain null workflow list
                    // leaves it null.
                    mError = e.getLocalizedMessage();
                    result = false;
                }
            } else {
                Log.d("Convert+ShareMobile", "MainActivity >> WorkflowSearch is cancelled");
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            progress.dismiss();
            // The scope argument is always 0 from this task.
            delegate.processFinish(status, 0, mError);
        }

        @Override
        protected void onCancelled() {
            Log.d("Convert+ShareMobile", "MainActivity >> Search Templates cancelled");

            // cancel() makes the framework call this method instead of onPostExecute; it dismisses
            // the dialog and finishes the activity.
            mWorkflowsSearchTask = null;
            progress.dismiss();
            MainActivity.this.finish();
        }
    }
}
