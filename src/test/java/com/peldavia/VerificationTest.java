/*
 * Opens VerificationActivity after a connected start and checks its list against the server's
 * verification folders under data: queue, approved and rejected. Helpers read the texts of the
 * list rows, click a row and run what it posts, and find the first EditText nested in a view. The
 * nested search is needed because the user and server views hold their field inside them.
 * Approving or rejecting moves a document out of the queue and reloads the list, and a broadcast
 * from the polling service reloads it too.
 */
package com.peldavia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldavia.notifications.VerificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The verification queue, approve and reject, and its reload on the polling
 * service's broadcast.
 */
public class VerificationTest extends AppTest {

    /**
     * Starts the app connected, then opens the queue screen through AppTest.start with null as its
     * second argument.
     */
    private VerificationActivity openQueue() throws Exception {
        writeSettings("demo", "demo");
        startApp();
        return start(VerificationActivity.class, null);
    }

    private static List<String> queue(VerificationActivity verification) {
        return texts(verification.findViewById(R.id.verification_list));
    }

    private static void choose(VerificationActivity verification, int position) {
        ((ListView) verification.findViewById(R.id.verification_list)).performItemClick(null, position, 0);
        // idle() lets the work the click posts finish, such as filling in the page images.
        idle();
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null if there is
     * none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void approvesWithEditedVariablesAndRejects() throws Exception {
        VerificationActivity verification = openQueue();
        // Each queued document appears by its file name.
        assertEquals("[invoice-0001.pdf, scan-0002.pdf]", queue(verification).toString());

        choose(verification, 0);
        // The first document shows two page views.
        assertEquals(2, ((LinearLayout) verification.findViewById(R.id.verification_pages)).getChildCount());
        assertEquals("Hotel", field(verification.findViewById(R.id.verification_user)).getText().toString());
        assertEquals("120.50", field(verification.findViewById(R.id.verification_server)).getText().toString());
        field(verification.findViewById(R.id.verification_user)).setText("Hotel Roma");
        field(verification.findViewById(R.id.verification_server)).setText("99.90");
        verification.findViewById(R.id.verification_approve).performClick();
        idle();

        // The approved document leaves the list.
        assertEquals("[scan-0002.pdf]", queue(verification).toString());
        // The edited values are written into variables.json under the approved folder for
        // doc-0001.
        String variables = new String(Files.readAllBytes(new File(data, "verification/approved/doc-0001/variables.json").toPath()));
        assertTrue(variables, variables.contains("\"value\":\"Hotel Roma\"") && variables.contains("\"value\":\"99.90\""));

        choose(verification, 0);
        verification.findViewById(R.id.verification_reject).performClick();
        idle();
        // An empty queue shows one placeholder row instead of nothing.
        assertEquals("[No document waiting for verification]", queue(verification).toString());
        // The rejected document's folder moves under rejected.
        assertTrue(new File(data, "verification/rejected/doc-0002").isDirectory());
    }

    @Test
    public void aPageWithoutImageLeavesTheOthersShown() throws Exception {
        // page1.jpg of the first document is overwritten with bytes that are not an image.
        Files.write(new File(data, "verification/queue/doc-0001/page1.jpg").toPath(), "no image".getBytes());
        VerificationActivity verification = openQueue();
        choose(verification, 0);
        LinearLayout pages = (LinearLayout) verification.findViewById(R.id.verification_pages);
        // The unreadable page keeps its slot in the layout, and the other page still gets its
        // drawable.
        assertEquals(2, pages.getChildCount());
        assertTrue(((android.widget.ImageView) pages.getChildAt(1)).getDrawable() != null);
        choose(verification, 1);
        // The same pages layout is cleared and refilled for the second document, which has one
        // page.
        assertEquals(1, pages.getChildCount());
    }

    @Test
    public void reloadsOnThePollingServiceBroadcast() throws Exception {
        VerificationActivity verification = openQueue();
        // Opening the screen starts VerificationService.
        assertEquals(VerificationService.class.getName(),
                shadowOf(verification).getNextStartedService().getComponent().getClassName());

        File added = new File(data, "verification/queue/doc-0003");
        added.mkdirs();
        // This third document exists only in the server's queue folder, so the open screen can
        // only list it after a reload.
        Files.write(new File(added, "document.json").toPath(), "{\"workflowId\": \"1\", \"fileName\": \"late.pdf\"}".getBytes());
        VerificationService service = Robolectric.buildService(VerificationService.class).create().get();
        // Search_VerificationTask is an inner class, so it is created on the service instance with
        // a qualified new.
        service.new Search_VerificationTask(service).execute();
        idle();
        // The late document is appended after the two already listed.
        assertEquals("[invoice-0001.pdf, scan-0002.pdf, late.pdf]", queue(verification).toString());
    }
}
