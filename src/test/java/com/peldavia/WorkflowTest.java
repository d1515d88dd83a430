/*
 * Covers MainActivity's workflow list and the two ways files reach a workflow: photos from
 * CameraActivity and files chosen in SelectActivity from the DCIM folder. Chosen files wait in the
 * prefs' take-file list, and the bottom bar shows them until a workflow is clicked. That click
 * uploads them and leaves a document folder under the server's data, which storedDocuments reads
 * back. When a workflow is clicked, the stored AllowFolderBrowse value and the server's own
 * setting decide whether the folder list or the camera opens.
 */
package com.peldavia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldavia.core.CoreFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workflow list, capture and send, exit; and how the source of the files is
 * chosen.
 */
public class WorkflowTest extends AppTest {

    /**
     * Writes settings first, so the returned main screen is connected and lists the workflows.
     */
    private MainActivity connected() throws Exception {
        writeSettings("demo", "demo");
        return startApp();
    }

    /** Takes one photo in the camera activity that from started and answers "no more". */
    private CameraActivity takePhoto(Activity from) throws Exception {
        CameraActivity camera = follow(from, CameraActivity.class);
        // The camera activity asks for IMAGE_CAPTURE with a result.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // Before the result arrives, a real photo is copied to the newest path in the take list,
        // the file the capture targets.
        copyTo("repository/photo.jpg", new File(CoreFactory.Prefs().getTakeFile(CoreFactory.Prefs().getTakesfile().size() - 1)));
        // After RESULT_OK the app shows a dialog asking for another photo.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs what the negative answer posts, which ends capture and finishes the camera
        // activity.
        idle();
        assertTrue(camera.isFinishing());
        return camera;
    }

    @Test
    public void refreshListsNewWorkflowsWithTheirIcons() throws Exception {
        MainActivity main = connected();
        // Adds a third workflow to the server's data while the app is already running.
        File third = new File(data, "workflows/3");
        third.mkdirs();
        Files.write(new File(third, "workflow.json").toPath(), "{\"id\": 3, \"name\": \"Contracts\", \"questions\": []}".getBytes());
        // The new workflow borrows workflow 2's icon.
        copyTo("workflows/2/icon.png", new File(third, "icon.png"));

        // fetchTimelineAsync(0) reloads the list from the server.
        main.fetchTimelineAsync(0);
        idle();
        assertTrue(texts(main.findViewById(R.id.content_frame)).contains("Contracts"));
        // findViewById returns the first item_icon in the tree, so this checks the first row's
        // icon.
        ImageView icon = (ImageView) main.findViewById(R.id.item_icon);
        assertNotNull(icon.getDrawable());
        // the new list takes the place of the old one
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof com.peldavia.fragments.ItemFragment).count());
    }

    @Test
    public void cameraPhotoIsPendingThenSentToTheChosenWorkflow() throws Exception {
        MainActivity main = connected();
        // The camera button opens CameraActivity.
        main.findViewById(R.id.rel_cam).performClick();
        takePhoto(main);
        // Once the camera closes, main is shown again and its bottom bar reads the pending photo's
        // path.
        revisit(main);
        // The photo path is read before the send, because the send empties the take list.
        String photo = CoreFactory.Prefs().getTakeFile(0);
        assertEquals(photo, text(main, R.id.bottombarinfo));

        // Clicking the workflow uploads the pending photo.
        click(main.findViewById(R.id.content_frame), "Quick scan");
        assertEquals("Done", text(main, R.id.bottombarinfo));
        assertTrue(CoreFactory.Prefs().getTakesfile().isEmpty());
        File[] documents = storedDocuments(1);
        assertEquals(1, documents.length);
        // Besides answers.json, the stored document holds one page, and that page must match the
        // photo byte for byte.
        File[] pages = documents[0].listFiles((dir, name) -> !name.equals("answers.json"));
        assertEquals(1, pages.length);
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(pages[0].toPath()));
    }

    /** Takes a photo, sends it to "Quick scan" and returns what the bottom bar says then. */
    private String sendPhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.rel_cam).performClick();
        takePhoto(main);
        revisit(main);
        click(main.findViewById(R.id.content_frame), "Quick scan");
        return text(main, R.id.bottombarinfo);
    }

    @Test
    public void aRefusedUploadIsAnError() throws Exception {
        // Both paths are made plain files where the server expects folders.
        File upload = new File(data, "ftp/Workflow-1"), documents = new File(data, "documents");
        // An empty file at the upload path makes the upload fail, and the bottom bar shows Error.
        Files.write(upload.toPath(), new byte[0]);
        MainActivity main = connected();
        assertEquals("Error", sendPhoto(main));

        // the pages arrive, but the server can't file them with the answers and says why
        upload.delete();
        Files.write(documents.toPath(), new byte[0]);
        // The server's reason names the documents path it could not use.
        assertTrue(sendPhoto(main).contains(documents.getPath()));

        // FTPS to a plain FTP server fails, and the app's https connections keep their checks
        documents.delete();
        // Keeps the default SSL factory so the check after the FTPS attempt can compare by
        // identity.
        javax.net.ssl.SSLSocketFactory https = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        CoreFactory.Prefs().setSsl(true);
        assertTrue(sendPhoto(main).startsWith("431")); // the FTP server's answer to AUTH TLS
        assertTrue(https == javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
        // None of the three attempts left a stored document.
        assertEquals(0, storedDocuments(1).length);
    }

    @Test
    public void folderFileIsPendingUntilCleared() throws Exception {
        // The copied scan is the only file in the folder, so it is row 0 in the list.
        copyTo("repository/photo.jpg", dcimFile("scan.jpg"));
        MainActivity main = connected();
        main.findViewById(R.id.rel_fol).performClick();
        SelectActivity select = follow(main, SelectActivity.class);
        ((ListView) select.findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        // Choosing a file closes the select screen.
        assertTrue(select.isFinishing());
        revisit(main);
        // The chosen file's path is pending in the bottom bar.
        assertEquals(dcimFile("scan.jpg").getPath(), text(main, R.id.bottombarinfo));

        // The clear button empties the pending take list.
        main.findViewById(R.id.btn_deletelist).performClick();
        assertEquals("The list of files was cleared", text(main, R.id.bottombarinfo));
        assertTrue(CoreFactory.Prefs().getTakesfile().isEmpty());
    }

    @Test
    public void aChosenWorkflowTakesFilesFromTheFolderOrTheCamera() throws Exception {
        copyTo("repository/photo.jpg", dcimFile("scan.jpg"));
        MainActivity main = connected();
        // stored -1: the server's AllowFolderBrowse (1 here) picks the folder
        click(main.findViewById(R.id.content_frame), "Quick scan");
        SelectActivity select = follow(main, SelectActivity.class);
        ((ListView) select.findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        idle();
        assertEquals("Done", text(main, R.id.bottombarinfo));
        assertEquals(1, storedDocuments(1).length);

        // a stored 0 wins over the server: the camera, then the preview, then the upload
        CoreFactory.Prefs().setAllowFolderBrowse(0);
        revisit(main);
        // With folder browsing off, the folder button on main is disabled.
        assertFalse(main.findViewById(R.id.rel_fol).isEnabled());
        click(main.findViewById(R.id.content_frame), "Quick scan");
        // takePhoto returns the finished camera activity, whose next activity is the preview.
        CameraPreviewActivity preview = follow(takePhoto(main), CameraPreviewActivity.class);
        preview.findViewById(R.id.preview_send).performClick();
        idle();
        follow(preview, MainActivity.class);
        // The second upload adds a second document to workflow 1.
        assertEquals(2, storedDocuments(1).length);
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity main = connected();
        main.onBackPressed();
        // The first back press only shows a toast.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // The second back press finishes the activity.
        assertTrue(main.isFinishing());
    }
}
