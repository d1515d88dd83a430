/*
 * Lets the user browse a remote document repository folder by folder, search it, print a document
 * and upload a file or a camera photo into the folder on screen. Three AsyncTask inner classes
 * (search, temporary download for printing, upload) do the network work off the UI thread and
 * report back through processFinish with scope 1, 2 or 3, which then rebuilds the list, opens the
 * print preview, or refreshes or restarts the screen. Navigation state is the static historyParent
 * stack of folder id and title pairs; its top entry, or -1 for the root when it is empty, decides
 * what each reload lists. A single static ProgressDialog is dismissed before each new one is shown
 * and again by each task when it ends. The upload and print tasks sit in static fields, so a
 * recreated instance can see that one is still running and show its dialog instead of starting
 * another.
 */
package com.peldavia;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.exceptions.UploadRepositoryException;
import com.peldavia.fragments.ItemRepoFragment;
import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;
import com.peldavia.tasks.AsyncResponse;
import com.peldavia.utils.CustomDocumentPrinting;
import com.peldavia.utils.FloatingActionButton;
import com.peldavia.utils.SpeedDialMenuAdapter;
import com.peldavia.utils.SwipeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives task results through AsyncResponse.processFinish, and receives row taps and
 * swipe-to-print gestures from ItemRepoFragment through its listener interface.
 */
public class RepositoryActivity extends BaseActivity implements AsyncResponse, ItemRepoFragment.OnListFragmentInteractionListener {

    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private NavigationView nvDrawer;
    SwipeRefreshLayout mSwipeRepoRefreshLayout;
    public static LinearLayoutManager manager;
    public static RecyclerView recycler;
    public static ItemRepoFragment obj;
    public LinearLayout linLayObject;
    /**
     * Set true in onStart and false in onStop. After a successful upload that was not started from
     * onCreate, processFinish reads it to choose between restarting the screen and just finishing
     * it.
     */
    public static boolean active = false;
    /**
     * Set by onCreate when it finds a print download still running. onResume clears it and reloads
     * the current folder once that task is no longer running.
     */
    public static boolean reloadFromPrinting = false;
    /**
     * Stack of opened folders; the last element is the folder on screen, and an empty stack means
     * the root (id -1). Being static, it is shared by every instance and outlives activity
     * recreation, which is how a new instance reopens the last folder.
     */
    private static ArrayList<Parent> historyParent = new ArrayList<>();
    public static TextView noObjects, noObjects_sub;
    /**
     * One dialog for all tasks. Each starter dismisses the previous dialog before showing a new
     * one, so two never stack up.
     */
    public static ProgressDialog progress_repo = null;
    /**
     * Empty or error panel. In the empty-result case it is moved into the content frame in place
     * of the list fragment.
     */
    public static RelativeLayout infoRepo;
    private Search_RepositoryTask mRepoSearchTask;
    /**
     * Static so that isPrintTaskRunning in a recreated instance still sees a download started by
     * an earlier instance.
     */
    private static TempDownload_RepositoryTask mRepoTempDownloadTask;
    /**
     * Static for the same reason, read by isUploadTaskRunning.
     */
    private static UploadFile_RepositoryTask mRepoUploadTask;
    /**
     * Written by Search_RepositoryTask at the end of doInBackground and read by processFinish
     * scope 1. It is set to null when the repository returned no list at all.
     */
    public static List SearchRepoResults;
    /**
     * Path of the cache file that TempDownload_RepositoryTask downloads into; processFinish scope
     * 2 passes it to doPDFPrint.
     */
    private String pathTempPrint;
    public static ImageView imageFolderEmpty;
    private boolean printing = false;
    private boolean uploading = false;
    /**
     * Written by the search task on its background thread: true for a text query, false for a
     * folder listing. onBackPressed uses it to decide between leaving the search and popping a
     * folder, and file taps pass it to setSelectedRepoObject.
     */
    private boolean searching = false;
    /**
     * Empty for a folder listing; holds the text from a search intent otherwise. processFinish
     * compares it to decide whether the fab shows and which empty-state text appears.
     */
    private String query = "";
    private String iName = "";
    /**
     * iID, iPages and iType copy the swiped item; processFinish scope 2 prints with iPages and
     * iName.
     */
    private int iID;
    private int iPages;
    private int iType;
    public static String titleActivity;
    /**
     * True only while an upload started by onCreate from the preference is in flight. On success
     * it makes processFinish refresh the folder in place rather than restart or finish the screen.
     */
    private static boolean uploadStart = false;
    private String filenameUploadTemp = "";
    public FloatingActionButton fab;
    private boolean speedDialColoursEnabled;
    private boolean speedDialOptionalCloseEnabled;
    private boolean inClickMode;
    /**
     * Index into icons for the fab image; rotateFab returns true only while it is 0.
     */
    private int iconSelected;
    public static int count = 0;
    String filename_unique;
    /**
     * Fab icon set; onCreate uses entry iconSelected, which starts at 0 (the add icon).
     */
    private static int[] icons = new int[]{R.drawable.ic_action_add, R.drawable.ic_camera_white_24dp, R.drawable.ic_action_upload, R.mipmap.ic_swap_horiz, R.mipmap.ic_swap_vert};
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    int TAKE_PHOTO_CODE = 0;

    /**
     * Folder under the public DCIM directory where takePhoto writes its pictures. The value ends
     * in a slash, so a file name is appended directly.
     */
    final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Covert + Share/";

    /**
     * Sets up the views, then takes one of four start paths: start a pending upload taken from
     * preferences; show the upload dialog while an earlier upload is still running; show the print
     * dialog and flag a reload while a print download runs; otherwise list a folder or run a
     * search. The fab and the pull-to-refresh listener are wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repository);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linLayObject = findViewById(R.id.contentrepo_frame);
        noObjects = findViewById(R.id.text_item_notdisplayed);
        noObjects_sub = findViewById(R.id.text_item_notdisplayed_sub);
        infoRepo = findViewById(R.id.info_repo);

        // The empty panel stays hidden until a search result says the folder or search is empty.
        noObjects.setVisibility(View.INVISIBLE);
        infoRepo.setVisibility(View.INVISIBLE);

        titleActivity = getTitle().toString();

        speedDialColoursEnabled = true;
        speedDialOptionalCloseEnabled = false;
        inClickMode = false;
        iconSelected = 0;
        query = "";
        uploadStart = false;

        int orientation = this.getResources().getConfiguration().orientation;

        // imageFolderEmpty is looked up only in portrait or on large and xlarge screens, and every
        // later use repeats this same test before touching it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            imageFolderEmpty = findViewById(R.id.image_inforepo);
            imageFolderEmpty.setVisibility(View.INVISIBLE);
        }

        mDrawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.button_open, R.string.close
        );

        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        // A selected upload file in preferences asks for an upload into the selected folder. It is
        // started only when no upload and no print download is running, so at most one upload task
        // is active.
        if (CoreFactory.Prefs().getSelectedUploadFile() != "" && !isUploadTaskRunning() && !isPrintTaskRunning()) {
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Start Activity for upload file " + CoreFactory.Prefs().getSelectedUploadFile());
            uploadStart = true;
            // First child of the content root; the task uses it as the anchor for its Snackbar
            // messages.
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            filenameUploadTemp = CoreFactory.Prefs().getFileNameFromPath(CoreFactory.Prefs().getSelectedUploadFile());
            mRepoUploadTask = new UploadFile_RepositoryTask(this, filenameUploadTemp, CoreFactory.Funcs().getIdSelectedFolder(), CoreFactory.Prefs().getSelectedUploadFile(), viewGroup);
            mRepoUploadTask.delegate = this;
            mRepoUploadTask.execute();

        } else if (isUploadTaskRunning()) {
            // The running upload belongs to an earlier instance. Only the dialog is shown here and
            // no new task or search is started.
            progress_repo = ProgressDialog.show(mContext, getString(R.string.loading),
                    getString(R.string.upload_file), true);
        } else if (isPrintTaskRunning()) {
            // No listing is requested here; onResume reloads the folder once the download has
            // ended.
            reloadFromPrinting = true;
            progress_repo = ProgressDialog.show(mContext, getString(R.string.loading),
                    getString(R.string.prepare_printfile), true);
        } else {

            Log.d("Convert+ShareMobile", "RepositoryActivity >> Start Activity Repository");

            // A search intent carrying a query runs a text search; the id passed is the folder on
            // top of the stack, or -1 at the root.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && getIntent().getStringExtra("query") != null) {

                query = getIntent().getStringExtra("query");
                if (historyParent.size() == 0) {
                    doSearchRepo(query, -1);
                } else {
                    Parent pa = historyParent.get(historyParent.size() - 1);
                    doSearchRepo(query, pa.id);
                }

                // Marks the current folder as selected with the search flag set to true.
                CoreFactory.Funcs().setSelectedRepoObject(CoreFactory.Funcs().getIdSelectedFolder(), true);
                setTitle(getString(R.string.title_activity_dms));
            } else {

                // Request 1 resets navigation to the root. The extra is set back to 0 so that
                // reusing this same intent later does not clear the history again.
                if (getIntent().getIntExtra("request", 0) == 1) {

                    getIntent().putExtra("request", 0);
                    historyParent.clear();
                    doSearchRepo("", -1);
                    setTitle(getString(R.string.title_activity_dms));
                    CoreFactory.Funcs().setSelectedRepoObject(-1, false);

                } else {

                    // A plain start reopens the folder on top of the stack, or the root when the
                    // stack is empty, and shows its title.
                    if (historyParent.size() == 0) {
                        query = "";
                        doSearchRepo(query, -1);
                        setTitle(getString(R.string.title_activity_dms));
                    } else {
                        Parent pa = historyParent.get(historyParent.size() - 1);
                        query = "";
                        doSearchRepo(query, pa.id);
                        setTitle(pa.title);
                    }
                }
            }
        }

        fab = findViewById(R.id.fab);
        fab.setIcon(icons[iconSelected]);
        fab.setBackgroundColour(getResources().getColor(R.color.blue_peldavia));
        fab.show();
        // Photo and upload actions come from the SpeedDialAdapter menu; the plain click below only
        // shows a toast.
        fab.setMenuAdapter(new SpeedDialAdapter());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(RepositoryActivity.this, "TestClick" + 0, Toast.LENGTH_SHORT).show();
            }
        });

        mSwipeRepoRefreshLayout = findViewById(R.id.swipecontent_repo);

        // Pull-to-refresh reloads the current folder through fetchTimelineAsync.
        mSwipeRepoRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchTimelineAsync(0);
                    }
                });

        mSwipeRepoRefreshLayout.setColorSchemeResources(
                R.color.blue_peldavia);
    }

    /**
     * Always reloads as a folder listing with an empty query, so a refresh after a text search
     * returns to the folder on top of the stack, or to the root. The page argument is not read.
     */
    public void fetchTimelineAsync(int page) {

        if (historyParent.size() > 0) {
            Parent pa = historyParent.get(historyParent.size() - 1);
            doSearchRepo("", pa.id);
            setTitle(pa.title);
        } else {
            doSearchRepo("", -1);
            setTitle(getString(R.string.title_activity_dms));
        }

        // The spinner is stopped at once because doSearchRepo shows its own progress dialog while
        // loading.
        mSwipeRepoRefreshLayout.setRefreshing(false);
    }

    /**
     * A tap on a folder opens it and pushes it on the history; a tap on a file records it as the
     * selected object and opens DetailsActivity.
     */
    @Override
    public void onListFragmentInteraction(ItemRepoContent.Item item) {
        Log.d("Convert+ShareMobile", "RepositoryActivity >> Object interaction ");

        if (item.isFolder) {
            setTitle(item.name);
            titleActivity = getTitle().toString();
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Object is folder, start search in repository" + item.id);
            Parent parent = new Parent();

            // Id -1 is the root and is never pushed, so an empty stack always stands for the root
            // and back navigation can stop there.
            if (item.id != -1) {
                parent.id = item.id;
                parent.title = item.name;
                historyParent.add(parent);
            }
            // the folder on screen is where an upload goes
            CoreFactory.Funcs().setSelectedRepoObject(item.id, false);

            doSearchRepo("", item.id);

        } else {
            // Passing searching records whether the file was picked from search results or from a
            // folder listing.
            CoreFactory.Funcs().setSelectedRepoObject(item.id, searching);
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Object not is folder, start details activity" + item.id);
            Intent intent = new Intent(this, DetailsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Swipe action that prints an item. The fields are copied first because processFinish scope 2
     * reads iName and iPages to build the print job.
     */
    @Override
    public void onListFragmentInteraction(ItemRepoContent.Item item, SwipeLayout toLeft) {
        Log.d("Convert+ShareMobile", "RepositoryActivity >> Print Interaction ");

        iName = item.name;
        iID = item.id;
        iPages = item.pages;
        // item.type must hold a decimal integer; otherwise parseInt throws NumberFormatException
        // here on the UI thread, before any task starts.
        iType = Integer.parseInt(item.type);

        mRepoTempDownloadTask = new TempDownload_RepositoryTask(this, item.name, item.id, item.pages, Integer.parseInt(item.type), this.getCurrentFocus());
        mRepoTempDownloadTask.delegate = this;
        mRepoTempDownloadTask.execute();
        // Puts the swiped row back in its resting position.
        toLeft.reset();
    }

    /**
     * On API 19 and above, hands the file at path and its page count to PrintManager through a
     * CustomDocumentPrinting adapter, using filename as the job name. Below API 19 it does
     * nothing. Any exception is logged and reported with a print_failed Snackbar.
     */
    public void doPDFPrint(String path, int pages, String filename) {
        try {
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Try Print " + filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                PrintManager printManager = (PrintManager) this
                        .getSystemService(Context.PRINT_SERVICE);

                String jobName = filename;
                Log.d("Convert+ShareMobile", "RepositoryActivity >> Start Print Preview " + filename);
                printManager.print(jobName, new CustomDocumentPrinting(this, this.getCurrentFocus(), pages, path, filename), null);
                Log.d("Convert+ShareMobile", "RepositoryActivity >> End Print Preview " + filename);
                printing = true;
            }
        } catch (Exception e) {
            Log.d("Error", "Printing >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.print_failed), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * With an empty query the task lists the children of idparent (-1 is the root). With a
     * non-empty query it runs a repository-wide text search and ignores idparent. The result
     * arrives in processFinish scope 1.
     */
    private void doSearchRepo(String query, int idparent) {
        // Show a progress spinner and run the repository search in the background.
        if (progress_repo != null) {
            progress_repo.dismiss();
        }
        progress_repo = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.please_wait), true);
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        // Each call replaces mRepoSearchTask; onStop cancels only the task held here.
        mRepoSearchTask = new Search_RepositoryTask(this, query, idparent, viewGroup);
        mRepoSearchTask.delegate = this;
        mRepoSearchTask.execute((Void) null);
    }

    /**
     * Called on the UI thread from each task's onPostExecute, with scope 1 for the search, 2 for
     * the print download and 3 for the upload.
     */
    @Override
    public void processFinish(Boolean output, int scope, String error) {

        switch (scope) {
            case 1: {
                Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),
                        "fonts/segoeui.ttf");

                // A successful search with results drops whatever the frame holds, including an
                // empty panel added earlier, and shows a new ItemRepoFragment.
                if (output) {
                    if (!SearchRepoResults.isEmpty()) {
                        linLayObject.removeAllViews();
                        ItemRepoFragment obj = new ItemRepoFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.contentrepo_frame, obj, obj.getTag()).commit();
                        // The fab is hidden while a text search result is shown and visible for
                        // folder listings; the empty branch below does the same.
                        if (query != "") {
                            fab.hide();
                        } else {
                            fab.show();
                        }


                    } else {
                        if (query != "") {
                            fab.hide();
                        } else {
                            fab.show();
                        }

                        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                                "fonts/segoeuisl.ttf");

                        // An empty result shows infoRepo inside the frame in place of the list.
                        linLayObject.removeAllViews();
                        linLayObject.addView(infoRepo);
                        infoRepo.setVisibility(View.VISIBLE);
                        noObjects.setVisibility(View.VISIBLE);

                        // A non-empty query gets the "search empty" texts and image; a folder
                        // listing gets the "folder empty" ones.
                        if (query != "") {
                            int orientation = this.getResources().getConfiguration().orientation;

                            if (orientation == Configuration.ORIENTATION_PORTRAIT || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                                // Context.getDrawable(int) exists only from API 21, so older
                                // devices keep whatever image the layout already has.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    imageFolderEmpty.setImageDrawable(getDrawable(R.drawable.search_empty_image));
                                }
                            }

                            noObjects.setText(getResources().getString(R.string.search_empty));
                            noObjects_sub.setText(getResources().getString(R.string.search_empty_sub));
                        } else {
                            int orientation = this.getResources().getConfiguration().orientation;

                            if (orientation == Configuration.ORIENTATION_PORTRAIT || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    imageFolderEmpty.setImageDrawable(getDrawable(R.drawable.general_folder_empty_image));
                                }
                            }

                            noObjects.setText(getResources().getString(R.string.repofolder_empty));
                            noObjects_sub.setText(getResources().getString(R.string.repofolder_empty_sub));
                        }

                        int orientation = this.getResources().getConfiguration().orientation;

                        if (orientation == Configuration.ORIENTATION_PORTRAIT || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            imageFolderEmpty.setVisibility(View.VISIBLE);
                        }

                        noObjects.setTypeface(typeFaceBold);
                        noObjects_sub.setTypeface(typeFace);
                    }

                } else {

                    // On failure the not-displayed message is shown unless the task was cancelled.
                    // The Snackbar with the cause was already shown by the task itself.
                    if (!mRepoSearchTask.isCancelled()) {
                        infoRepo.setVisibility(View.VISIBLE);

                        int orientation = this.getResources().getConfiguration().orientation;

                        if (orientation == Configuration.ORIENTATION_PORTRAIT || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            imageFolderEmpty.setVisibility(View.INVISIBLE);
                        }

                        noObjects.setText(getResources().getString(R.string.activityrepo_item_notdisplayed));
                        noObjects.setTypeface(typeFaceBold);
                    }
                }

                // Cleared so that onStop does not try to cancel a task that has already finished.
                mRepoSearchTask = null;
                break;
            }
            // Scope 2: on success the downloaded cache file at pathTempPrint is printed with the
            // swiped item's page count and name.
            case 2: {
                if (output) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Log.d("Convert+ShareMobile", "RepositoryActivity >> TempDownload onPostExecute print " + iType);
                            doPDFPrint(pathTempPrint, iPages, iName);
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.download_error), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    } catch (Exception e) {
                        Log.d("Error", "RepositoryActivity >>TempDownload onPostExecute Catched Exception: " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                } else {
                    // A failed download shows the generic print_failed message; the error text
                    // passed in is not displayed.
                    String msg = mContext.getResources().getString(R.string.print_failed);
                    Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

                mRepoTempDownloadTask = null;
                break;
            }
            // Scope 3: on success the preference is cleared so that the next onCreate does not
            // start the same upload again.
            case 3: {
                if (output) {
                    try {
                        uploading = true;
                        CoreFactory.Prefs().setSelectedUploadFile("");
                        // An upload started by onCreate refreshes the selected folder in place and
                        // restores the title from the top of the stack. Any other upload, such as
                        // a camera photo, restarts this screen if it is visible so that onCreate
                        // lists the folder again, and only finishes it if not.
                        if (uploadStart) {
                            doSearchRepo("", CoreFactory.Funcs().getIdSelectedFolder());
                            if (historyParent.size() > 0) {
                                Parent pa = historyParent.get(historyParent.size() - 1);
                                setTitle(pa.title);
                            } else {
                                setTitle(getString(R.string.title_activity_dms));
                            }
                            if (this.getCurrentFocus() != null) {
                                Snackbar.make(this.getCurrentFocus(), (mContext.getResources().getString(R.string.upload_success) + ' ' + filenameUploadTemp), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } else {
                            if (active) {
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else {
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        Log.d("Error", "RepositoryUploadTask >> Catched Exception: " + e.getMessage());
                        Log.getStackTraceString(e);
                    }
                } else {
                    // On failure the selected folder is listed again and the preference is
                    // cleared, so no failure path leaves the upload pending.
                    doSearchRepo("", CoreFactory.Funcs().getIdSelectedFolder());
                    CoreFactory.Prefs().setSelectedUploadFile("");
                }
                break;
            }
        }
    }

    /**
     * At the root with no search active, back returns to MainActivity with calling-activity 1.
     * Otherwise, outside a search it pops the current folder; inside a search it keeps the stack
     * and drops the query extra, so the search is not rerun. Either way it then lists the new top
     * folder, or the root. Example: with stack [A, B] showing B, back pops B and lists A; with
     * stack [A] after a search, back lists A again.
     */
    @Override
    public void onBackPressed() {

        if (historyParent.size() <= 0 && !searching) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("calling-activity", 1);
            startActivity(intent);
            finish();
        } else {
            if (!searching) {
                historyParent.remove(historyParent.size() - 1);
            } else {
                this.getIntent().removeExtra("query");
            }

            if (historyParent.size() == 0) {
                doSearchRepo("", -1);
                setTitle(getString(R.string.title_activity_dms));
                CoreFactory.Funcs().setSelectedRepoObject(-1, false);
            } else {
                Parent pa = historyParent.get(historyParent.size() - 1);
                doSearchRepo("", pa.id);
                CoreFactory.Funcs().setSelectedRepoObject(pa.id, false);
                setTitle(pa.title);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_main);
    }

    /**
     * Binds the action-bar SearchView to this activity's searchable configuration. A submitted
     * query is delivered as an ACTION_SEARCH intent with a "query" extra, which onCreate's search
     * branch reads.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setLayoutParams(
                new ActionBar.LayoutParams(Gravity.RIGHT));

        return true;
    }

    /**
     * Uses the fragment's class name as both back-stack name and tag. If an entry with that name
     * is on the back stack, it is popped back to, and that fragment stays on top because flag 0 is
     * not inclusive. Only when no pop happened and no fragment holds that tag is the new one added
     * to content_frame and pushed on the back stack; otherwise nothing changes.
     */
    public void replaceFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        String fragmentTag = backStateName;

        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) { //fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.content_frame, fragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * Builds a file name from the current time formatted as "dd-MM-yy-HH.mm.ss SSS" plus ".jpg"
     * under dir, and hands the camera a FileProvider uri for it. The full path goes into
     * preferences before the camera starts, so onActivityResult can find it even if this activity
     * was recreated meanwhile.
     */
    public void takePhoto() {
        Log.d("Convert+ShareMobile", "RepositoryActivity >> Start Take Photo");

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
        filename_unique = sdf.format(date);
        count++;
        String file = dir + filename_unique + ".jpg";
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File newfile = new File(file);
            if (newfile.exists() && newfile.isDirectory()) {
                Log.d("Convert+ShareMobile", "MainActivity >> File exists and is a directory.");
                newfile.createNewFile();
            }
            // getUriForFile needs a provider registered with the package name plus ".provider" and
            // a path rule covering dir. If either is missing it throws IllegalArgumentException,
            // which the catch below logs, and no camera is started.
            Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newfile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            CoreFactory.Prefs().setSelectedRepoFile(file);
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Create Uri Take Photo");
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
        } catch (Exception e) {
            Log.d("Error", "Take Photo >> Catched Exception: " + e.getMessage());
            Log.getStackTraceString(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Typeface typeFace1 = Typeface.createFromAsset(getAssets(),
                "fonts/segoeuisl.ttf");

        super.onActivityResult(requestCode, resultCode, data);

        // The upload name is the file name of the path stored in preferences by takePhoto, its
        // timestamp plus ".jpg", so it survives the activity being recreated meanwhile.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Pic saved");
            Log.d("Convert+ShareMobile", "RepositoryActivity >> Upload Pic ");
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            filenameUploadTemp = CoreFactory.Prefs().getFileNameFromPath(CoreFactory.Prefs().getSelectedRepoFile());
            mRepoUploadTask = new UploadFile_RepositoryTask(this, filenameUploadTemp, CoreFactory.Funcs().getIdSelectedFolder(), CoreFactory.Prefs().getSelectedRepoFile(), viewGroup);
            mRepoUploadTask.delegate = this;
            mRepoUploadTask.execute();
        } else if (requestCode == TAKE_PHOTO_CODE && resultCode != RESULT_OK) {
            // The preference is cleared only when the file exists; otherwise the stored path stays
            // as it was.
            File fileDel = new File(CoreFactory.Prefs().getSelectedRepoFile());
            if (fileDel.exists()) {
                CoreFactory.Prefs().setSelectedRepoFile("");
                fileDel.delete();
                Log.d("Convert+ShareMobile", "RepositoryActivity >> Pic not saved, file remove");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Cancels a running search with interruption; its onCancelled then clears the field and
     * dismisses the dialog. Upload and print downloads are not cancelled here and keep running in
     * their static fields.
     */
    @Override
    protected void onStop() {
        super.onStop();

        active = false;
        if (mRepoSearchTask != null && mRepoSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mRepoSearchTask.cancel(true);
            mRepoSearchTask = null;
        }
    }

    /**
     * After a print download finishes while the screen was away, reloads the folder on top of the
     * stack, or the root, once, and restores the selection and title.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (reloadFromPrinting && !isPrintTaskRunning()) {
            reloadFromPrinting = false;
            if (historyParent.size() < 0 && !searching) {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("calling-activity", 1);
                startActivity(intent);
                finish();
            } else if (historyParent.size() == 0) {
                doSearchRepo("", -1);
                setTitle(getString(R.string.title_activity_dms));
                CoreFactory.Funcs().setSelectedRepoObject(-1, false);
            } else {
                Parent pa = historyParent.get(historyParent.size() - 1);
                doSearchRepo("", pa.id);
                CoreFactory.Funcs().setSelectedRepoObject(pa.id, false);
                setTitle(pa.title);
            }
        }
    }

    /**
     * PENDING and FINISHED both count as not running; only RUNNING returns true.
     */
    private boolean isUploadTaskRunning() {
        return mRepoUploadTask != null && mRepoUploadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Same rule for the print download task.
     */
    private boolean isPrintTaskRunning() {
        return mRepoTempDownloadTask != null && mRepoTempDownloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * One history entry: the folder id passed to the search and the title shown while that folder
     * is open.
     */
    private class Parent {
        public int id;
        public String title;
    }

    /**
     * Downloads a repository object into a fresh cache file named after the item plus ".pdf",
     * deleting any older file with that name first. It reports to processFinish with scope 2.
     */
    public class TempDownload_RepositoryTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mFileName;
        private int mIdObject;
        private int mPages;
        private int mType;
        private String mError;
        private View mParent;
        public AsyncResponse delegate = null;

        public TempDownload_RepositoryTask(Context context, String fileName, int idobject, int pages, int type, View parent) {
            this.mContext = context;
            this.mFileName = fileName;
            this.mIdObject = idobject;
            this.mPages = pages;
            this.mType = type;
            this.mParent = parent;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                Log.d("Convert+ShareMobile", "RepositoryActivity >> TempDownload onPreExecute for prepare document");
                if (progress_repo != null) {
                    progress_repo.dismiss();
                }
                // Shown only when the task was not cancelled before it started.
                progress_repo = ProgressDialog.show(mContext, getString(R.string.loading),
                        getString(R.string.prepare_printfile), true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    Log.d("Convert+ShareMobile", "RepositoryActivity >> TempDownload doInBackground for prepare document");
                    File f = new File(this.mContext.getCacheDir(), mFileName + ".pdf");
                    //delete file if exists
                    if (f.exists()) {
                        f.delete();
                    }
                    //create file
                    boolean success = f.createNewFile();
                    Log.d("Convert+ShareMobile", "RepositoryActivity >> Create file for prepare document");
                    if (success) {
                        // Outer field written here and read by processFinish after onPostExecute;
                        // the AsyncTask hand-off makes the write visible on the UI thread.
                        pathTempPrint = f.getPath();
                        Log.d("Convert+ShareMobile", "RepositoryActivity >> TempDownload try to Download file from print: " + mIdObject);
                        CoreFactory.Funcs().tempDownloadFileFromPrint(mIdObject, pathTempPrint, true);
                    } else {
                        Log.d("Convert+ShareMobile", "RepositoryActivity >> Folder not create");
                        return false;
                    }
                } catch (UnknownRepositoryException ure) {
                    Log.d("Error", "RepositoryActivity >> TempDownload Catched Exception: " + ure.getMessage());
                    Log.getStackTraceString(ure);
                    // mError is only set on failure and becomes the error argument of
                    // processFinish.
                    mError = ure.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.d("Error", "RepositoryActivity >> TempDownload Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    mError = e.getLocalizedMessage();
                    return false;
                }
                return true;
            } else return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progress_repo != null) {
                progress_repo.dismiss();
            }
            delegate.processFinish(success, 2, mError);
        }

        /**
         * A cancelled download clears the static field, so isPrintTaskRunning turns false,
         * dismisses the dialog and closes this screen.
         */
        @Override
        protected void onCancelled() {
            mRepoTempDownloadTask = null;

            if (progress_repo != null) {
                progress_repo.dismiss();
            }
            finish();
        }
    }

    /**
     * Uploads the file at mPath under the name mFileName into folder mIdParent and reports to
     * processFinish with scope 3.
     */
    public class UploadFile_RepositoryTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mFileName;
        private int mIdParent;
        private String mPath;
        private String mError;
        private View mParent;
        public AsyncResponse delegate = null;

        public UploadFile_RepositoryTask(Context context, String fileName, int idParent, String path, View parent) {
            this.mContext = context;
            this.mFileName = fileName;
            this.mIdParent = idParent;
            this.mPath = path;
            this.mParent = parent;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                if (progress_repo != null) {
                    progress_repo.dismiss();
                }
                progress_repo = ProgressDialog.show(mContext, getString(R.string.loading),
                        getString(R.string.upload_file), true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    CoreFactory.Funcs().uploadFileRepository(-1, mPath, mFileName, mIdParent);
                    // Success is judged after the call by getUploadFile returning non-null.
                    if (CoreFactory.Funcs().getUploadFile() == null) {
                        return false;
                    }
                    return true;
                } catch (UploadRepositoryException upr) {
                    String msg;
                    // An exception with an empty message falls back to the generic upload_failed
                    // text.
                    if (upr.getMessage().compareTo("") == 0) {
                        msg = mContext.getResources().getString(R.string.upload_failed);
                    } else {
                        msg = upr.getMessage();
                    }

                    Snackbar.make(mParent, msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("Error", "RepositoryUploadTask >> UploadRepositoryException: " + upr.getMessage());
                    Log.getStackTraceString(upr);
                    return false;
                } catch (UnknownRepositoryException uer) {
                    Snackbar.make(mParent, mContext.getResources().getString(R.string.upload_failed), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("Error", "RepositoryUploadTask >> UnknownRepositoryException: " + uer.getMessage());
                    Log.getStackTraceString(uer);
                    // The pending upload preference is cleared on these errors; processFinish also
                    // clears it for any failed result.
                    CoreFactory.Prefs().setSelectedUploadFile("");
                    return false;
                } catch (Exception e) {
                    Log.d("Error", "RepositoryUploadTask >> Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    CoreFactory.Prefs().setSelectedUploadFile("");
                    return false;
                }
            } else return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progress_repo != null) {
                progress_repo.dismiss();
            }
            delegate.processFinish(success, 3, mError);
        }

        /**
         * A cancelled upload clears the pending preference and closes this screen; mRepoUploadTask
         * keeps its reference.
         */
        @Override
        protected void onCancelled() {
            if (progress_repo != null) {
                progress_repo.dismiss();
            }
            CoreFactory.Prefs().setSelectedUploadFile("");
            finish();
        }
    }

    /**
     * Connects to the repository on every run, then lists a folder or runs a text search, and puts
     * the objects in SearchRepoResults for processFinish scope 1.
     */
    public class Search_RepositoryTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mQuery;
        private int mIdParent;
        private String mLastError;
        private View mView;
        public AsyncResponse delegate = null;

        public Search_RepositoryTask(Context context, String query, int idParent, View view) {
            this.mContext = context;
            this.mQuery = query;
            this.mIdParent = idParent;
            this.mView = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (!isCancelled()) {
                try {
                    // Server address and port come from preferences on each run, so changes there
                    // take effect on the next search.
                    CoreFactory.Funcs().connectRepository(
                            CoreFactory.Prefs().getServer_address(),
                            CoreFactory.Prefs().getPort(),
                            com.peldavia.core.Configuration.PARAM_DEVICEID);

                    // When the connection is not established the task returns false without a
                    // Snackbar.
                    if (CoreFactory.Funcs().isRepoConnected()) {

                        List<RepositoryObject> objects = null;

                        // The searching flag is set here, before the result is known, and stays
                        // set even if the search then fails.
                        if (mQuery.equals("")) {
                            searching = false;
                            Log.d("Convert+ShareMobile", "RepositoryActivity >> Start search Repository from id: " + mIdParent);
                            CoreFactory.Funcs().searchRepositoryFromId(mIdParent, mQuery);
                            objects = CoreFactory.Funcs().getSelRepoObjects();
                        } else {
                            Log.d("Convert+ShareMobile", "RepositoryActivity >> Start search Repository from query: " + mQuery);
                            searching = true;
                            CoreFactory.Funcs().searchRepository(mQuery);
                            objects = CoreFactory.Funcs().getSelRepoSearcObjects();
                        }

                        List<RepositoryObject> result = new ArrayList<>();

                        if (objects != null) {
                            Log.d("Convert+ShareMobile", "RepositoryActivity >> Objects retrieved : " + objects.size());

                            // Copied element by element into a fresh ArrayList, which becomes
                            // SearchRepoResults; an empty list still counts as success and shows
                            // the empty panel.
                            for (int i = 0; i < objects.size(); i++) {
                                Log.d("Convert+ShareMobile", "RepositoryActivity >> GetObjects id : " + String.valueOf(objects.get(i)));
                                result.add(objects.get(i));
                            }
                            SearchRepoResults = result;
                        } else {
                            Log.d("Convert+ShareMobile", "RepositoryActivity >> Objects retrieved : 0");
                            // A null list from the repository ends in failure rather than the
                            // empty panel.
                            SearchRepoResults = null;
                            return false;
                        }
                    } else return false;

                } catch (LoginException loe) {
                    // Each error type gets its own Snackbar anchored on mView: login errors show
                    // two fixed texts, unknown-repository errors append the exception message, and
                    // anything else shows a generic text.
                    Snackbar.make(mView, (mContext.getResources().getString(R.string.login_error) + ' ' + mContext.getResources().getString(R.string.repologin_failed)), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("Error", "RepositorySearchTask >> LoginException: " + loe.getMessage());
                    Log.getStackTraceString(loe);
                    return false;
                } catch (UnknownRepositoryException uer) {
                    Snackbar.make(mView, (mContext.getResources().getString(R.string.login_error) + ' ' + uer.getMessage()), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("Error", "RepositorySearchTask >> UnknownRepositoryException: " + uer.getMessage());
                    Log.getStackTraceString(uer);
                    return false;
                } catch (Exception e) {
                    Snackbar.make(mView, mContext.getResources().getString(R.string.UnknownRepositoryException), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    Log.d("Error", "RepositorySearchTask >> Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    return false;
                }

                return true;
            } else return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progress_repo != null) {
                progress_repo.dismiss();
            }
            delegate.processFinish(success, 1, mLastError);
        }

        /**
         * Called instead of onPostExecute after cancel, so processFinish is not reached. The field
         * is cleared and the dialog dismissed here.
         */
        @Override
        protected void onCancelled() {
            mRepoSearchTask = null;

            if (progress_repo != null) {
                progress_repo.dismiss();
            }
        }
    }

    /**
     * Supplies the fab's speed-dial entries: position 0 takes a photo and position 1 opens
     * SelectActivity to pick a file to upload.
     */
    private class SpeedDialAdapter extends SpeedDialMenuAdapter {

        @Override
        protected int getCount() {
            // Two entries when folder browsing is allowed in preferences, otherwise one, so only
            // the camera entry shows.
            return CoreFactory.Prefs().getCheckAllowFolderBrowse() ? 2 : 1;
        }

        @Override
        protected SpeedDialMenuAdapter.MenuItem getViews(Context context, int position) {
            MenuItem mi = new MenuItem();

            switch (position) {
                case 0:
                    mi.iconDrawableId = R.drawable.ic_camera_white_24dp;
                    mi.labelString = RepositoryActivity.this.getResources().getString(R.string.add_photo_repo);
                    break;
                case 1:
                    mi.iconDrawableId = R.drawable.ic_action_upload;
                    mi.labelString = RepositoryActivity.this.getResources().getString(R.string.add_file_repo);
                    break;
                default:
                    Log.d("Convert+ShareMobile", "Okay, something went *really* wrong.");
            }

            return mi;
        }

        @Override
        protected int getBackgroundColour(int position) {
            if (speedDialColoursEnabled) {
                // Four colours cover positions 0 to 3; getCount never exceeds 2, so only the first
                // two are reached.
                int[] colours = new int[] { getResources().getColor(R.color.blue_peldavia), getResources().getColor(R.color.blue_peldavia), 0xFFFF0099, 0xFF9900FF };
                return colours[position];
            } else {
                return super.getBackgroundColour(position);
            }
        }

        @Override
        protected boolean onMenuItemClick(int position) {
            if (position == 1) {
                Intent intent = new Intent(RepositoryActivity.this, SelectActivity.class);
                // Extra "2" as a string tells SelectActivity that the pick comes from this screen.
                intent.putExtra("call_extra_repo", String.valueOf(2));
                startActivity(intent);
            } else if (position == 0){
                takePhoto();
            }

            return true;
        }

        @Override
        protected boolean rotateFab() {
            // The fab rotates only while the first icon is selected, which is the value onCreate
            // sets.
            return iconSelected == 0;
        }

        @Override
        protected boolean isEnabled() {
            // The menu stays enabled while inClickMode is false, its value from onCreate.
            return !inClickMode;
        }
    }
}
