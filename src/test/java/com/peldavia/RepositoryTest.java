/*
 * Opens the repository screen by swiping left on the main list. It then checks the screen against
 * the stub server's repository folder: browsing into folders and back, search intents, uploads
 * from the camera folder or the camera, a refused upload, printing through a row's swipe-revealed
 * action, and the details screen with its link and delete. A shadow PrintManager keeps the adapter
 * the app hands over, so the test can lay it out and write it itself. Assertions read the names
 * listed without the rows' Print labels, and the files under the data folder, so each step is
 * checked on the server side as well.
 */
package com.peldavia;

import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.peldavia.utils.SwipeLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The repository's browse, search, upload, print and object details.
 */
public class RepositoryTest extends AppTest {

    /** Swipes left on the main screen's list. */
    private RepositoryActivity openRepository() throws Exception {
        writeSettings("demo", "demo");
        MainActivity main = startApp();
        View list = main.findViewById(R.id.content_frame);
        // Event times start at the current uptime and advance 50 ms per event.
        long start = SystemClock.uptimeMillis();
        // A 350-pixel move to the left, from x 400 to 50, over 100 ms, with y held at 300.
        float[][] moves = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 50}};
        for (int i = 0; i < moves.length; i++) {
            // Calls the list's touch listener directly instead of dispatching through the view
            // tree.
            shadowOf(list).getOnTouchListener().onTouch(list,
                    MotionEvent.obtain(start, start + 50 * i, (int) moves[i][0], moves[i][1], 300, 0));
        }
        // Fails unless the swipe started the repository screen.
        return follow(main, RepositoryActivity.class);
    }

    /** The names listed, without the rows' print actions. */
    private static List<String> shown(RepositoryActivity repository) {
        // texts skips hidden views, so rows' hidden parts do not count.
        List<String> shown = texts(repository.findViewById(R.id.contentrepo_frame));
        // Each row's print action is visible text, so it is removed to leave only names and
        // messages.
        shown.removeIf("Print"::equals);
        return shown;
    }

    private static int status(String url) throws Exception {
        // Only the status code is read; the body is never fetched.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void browsesFoldersAndBackToMain() throws Exception {
        // Created on the server before the first listing, so it shows as a folder with no content.
        new File(data, "repository/Empty").mkdirs();
        RepositoryActivity repository = openRepository();
        assertEquals("[Contracts, Empty, photo.jpg]", shown(repository).toString());

        click(repository.findViewById(R.id.contentrepo_frame), "Contracts");
        // Opening a folder makes its name the screen title.
        assertEquals("Contracts", repository.getTitle().toString());
        assertEquals("[contract.pdf]", shown(repository).toString());
        repository.onBackPressed();
        idle();
        click(repository.findViewById(R.id.contentrepo_frame), "Empty");
        // An empty folder lists a message instead of rows.
        assertTrue(shown(repository).contains("This folder is empty"));

        repository.onBackPressed();
        idle();
        new File(data, "repository/Later").mkdirs();
        // Reloads the root from the server, so the folder created after opening appears.
        repository.fetchTimelineAsync(0);
        idle();
        assertEquals("[Contracts, Empty, Later, photo.jpg]", shown(repository).toString());
        // Reloading replaces the listing instead of adding a second ItemRepoFragment.
        assertEquals(1, repository.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof com.peldavia.fragments.ItemRepoFragment).count());
        // Back at the root leaves the repository for main.
        repository.onBackPressed();
        follow(repository, MainActivity.class);
    }

    @Test
    public void searchListsTheHitsOrSaysNothingFound() throws Exception {
        openRepository();
        // A search intent carries the query in the query extra and is started as a new repository
        // screen.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "contract");
        search.setClassName(app(), RepositoryActivity.class.getName());
        // Contracts matches the lowercase query as well as contract.pdf.
        assertEquals("[Contracts, contract.pdf]", shown(start(RepositoryActivity.class, search)).toString());

        search.putExtra("query", "invoice");
        // With no hits the screen lists a Nothing found message.
        assertTrue(shown(start(RepositoryActivity.class, search)).contains("Nothing found"));
    }

    /** Adds a file of the device's folder through the speed dial's "Add file". */
    private RepositoryActivity addFile(RepositoryActivity repository, String name) throws Exception {
        // The only file in the camera folder, so it is position 0 in the selection.
        copyTo("repository/photo.jpg", dcimFile(name));
        View fab = repository.findViewById(R.id.fab);
        ((android.view.ViewGroup) fab).getChildAt(1).performClick();
        // click climbs from the item's label to its row, which holds the listener.
        click(fab, "Add file");
        SelectActivity select = follow(repository, SelectActivity.class);
        ((ListView) select.findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        // After the pick the selection hands back to a new repository screen.
        return follow(select, RepositoryActivity.class);
    }

    @Test
    public void addedFileIsUploadedIntoTheFolderOnScreen() throws Exception {
        RepositoryActivity repository = openRepository();
        click(repository.findViewById(R.id.contentrepo_frame), "Contracts");
        repository = addFile(repository, "receipt.jpg");

        // Uploaded into the folder on screen, Contracts, and listed there.
        assertEquals("[contract.pdf, receipt.jpg]", shown(repository).toString());
        assertTrue(new File(data, "repository/Contracts/receipt.jpg").exists());
    }

    @Test
    public void aPhotoTakenIsUploadedUnderItsName() throws Exception {
        RepositoryActivity repository = openRepository();
        View fab = repository.findViewById(R.id.fab);
        ((android.view.ViewGroup) fab).getChildAt(1).performClick();
        // Add photo starts the camera for a result.
        click(fab, "Add photo");
        Intent capture = shadowOf(repository).getNextStartedActivityForResult().intent;
        // The app keeps the path the photo is to be written to in its preferences; the test writes
        // the file there in place of the camera.
        File photo = new File(com.peldavia.core.CoreFactory.Prefs().getSelectedRepoFile());
        Files.copy(new File(data, "repository/photo.jpg").toPath(), photo.toPath());

        // the system may rebuild the screen while the camera is open
        repository = recreate(repository);
        // The result goes to the rebuilt screen, with RESULT_OK and no data.
        shadowOf(repository).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        idle();
        // After the upload another repository screen is started, listing the photo under its name.
        assertTrue(shown(follow(repository, RepositoryActivity.class)).contains(photo.getName()));
        assertTrue(new File(data, "repository/" + photo.getName()).exists());
    }

    @Test
    public void aRefusedUploadSaysWhy() throws Exception {
        // photo.jpg is already in the repository's root, so the server refuses the upload and the
        // screen shows why.
        RepositoryActivity repository = addFile(openRepository(), "photo.jpg");
        assertTrue(texts(repository.getWindow().getDecorView()).contains("A file named photo.jpg is already there"));
    }

    /** Keeps what the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class ShadowRecordingPrintManager {
        /**
         * Static so the test can read it after the app's call; reset before each use.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No real print job is created.
            return null;
        }
    }

    /** Swipes a file's row open and taps its print action, which closes the row again. */
    private static void print(RepositoryActivity repository, String name) {
        // The name's TextView sits two levels below the row's SwipeLayout.
        SwipeLayout row = (SwipeLayout) find(repository.findViewById(R.id.contentrepo_frame), name).getParent().getParent();
        View front = row.findViewById(R.id.itemrepo_front), print = row.findViewById(R.id.itemrepo_print);
        long start = SystemClock.uptimeMillis();
        // Down at x 300, then moves to 200 and 50, then up at 50: the first move passes the
        // 24-pixel threshold so the row takes the gesture, and the 250-pixel drag is clamped to
        // the print width and snaps fully open.
        float[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}};
        for (int i = 0; i < moves.length; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, (int) moves[i][0], moves[i][1], 10, 0));
        }
        // A zero width would leave nothing to reveal, as revealWidth gives 0.
        assertTrue(print.getWidth() > 0);
        assertEquals(-print.getWidth(), front.getTranslationX(), 0.5);
        // Tapping print also closes the row, as checked below.
        print.performClick();
        idle();
        assertEquals(0, front.getTranslationX(), 0.5);
    }

    @Test
    @Config(shadows = ShadowRecordingPrintManager.class)
    public void printHandsThePdfToThePrintManager() throws Exception {
        // A text file the app cannot turn into a printable PDF.
        Files.write(new File(data, "repository/notes.txt").toPath(), "no pages".getBytes());
        RepositoryActivity repository = openRepository();
        ShadowRecordingPrintManager.adapter = null;
        print(repository, "notes.txt");
        // The failure shows a message and hands nothing to the print manager.
        assertTrue(texts(repository.getWindow().getDecorView()).contains("The document can't be printed"));
        assertEquals(null, ShadowRecordingPrintManager.adapter);

        print(repository, "photo.jpg");
        // The photo is converted to a PDF in the cache folder, named after the file plus .pdf.
        File pdf = new File(repository.getCacheDir(), "photo.jpg.pdf");
        // The first four bytes are the PDF file signature.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Lays the document out with no old attributes; the callback captures the page info.
        ShadowRecordingPrintManager.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                        info[0] = documentInfo;
                    }
                }, new Bundle());
        // A single photo gives a single page.
        assertEquals(1, info[0].getPageCount());
        File printed = File.createTempFile("printed", ".pdf");
        // Writes all pages into a temporary file through a descriptor; the empty callback only
        // satisfies the signature.
        ShadowRecordingPrintManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        // The written bytes equal the cached PDF exactly.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void detailsShowTheObjectItsLinkAndDeleteIt() throws Exception {
        RepositoryActivity repository = openRepository();
        // Tapping a file's name opens its details.
        click(repository.findViewById(R.id.contentrepo_frame), "photo.jpg");
        DetailsActivity details = follow(repository, DetailsActivity.class);
        assertEquals("photo.jpg", text(details, R.id.details_name));
        // The photo's image is loaded into the details.
        assertNotNull(((android.widget.ImageView) details.findViewById(R.id.details_image)).getDrawable());
        String link = text(details, R.id.details_link);
        // The link is served by the stub server and returns the file's exact bytes.
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(data, "repository/photo.jpg").toPath()), readAll(in));
        }

        // Delete removes the file on the server and finishes the details screen.
        details.findViewById(R.id.details_delete).performClick();
        idle();
        assertTrue(details.isFinishing());
        assertFalse(new File(data, "repository/photo.jpg").exists());
        // Leaving the details starts a repository screen that no longer lists the file.
        assertFalse(shown(follow(details, RepositoryActivity.class)).contains("photo.jpg"));
        close(details);
        // Polls at most 50 times, 100 ms apart (about 5 seconds), while the link still answers
        // 200.
        for (int i = 0; i < 50 && status(link) == 200; i++) Thread.sleep(100);
        // Once the file is deleted, the link answers 404.
        assertEquals(404, status(link));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
