/*
 * Drives QuestionActivity through the app's own screens: a sample photo goes into the default
 * camera folder, the app logs in to the stub server as demo, and the workflow named Expense report
 * is opened. Tests fill the three answer fields, pick cost centres from a pick list and press
 * send. They then check the toasts, whether the screen finishes, and what the server stored for
 * workflow 2. Several tests edit the workflow's data first, to cover a missing example, a mask
 * that does not compile, or a pick list that can no longer load.
 */
package com.peldavia;

import android.widget.EditText;
import android.widget.ListView;

import com.peldavia.core.CoreFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Questions answered in QuestionActivity and sent with the files, and its checks.
 */
public class QuestionTest extends AppTest {

    /** A pending file, then the workflow with questions. */
    private QuestionActivity openQuestions() throws Exception {
        // Copied before the app starts, so the selection screen lists it at position 0.
        copyTo("repository/photo.jpg", dcimFile("scan.jpg"));
        writeSettings("demo", "demo");
        MainActivity main = startApp();
        // Opens the selection, picks the only file, then brings main back to the front, as when
        // the selection closes.
        main.findViewById(R.id.rel_fol).performClick();
        ((ListView) follow(main, SelectActivity.class).findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        revisit(main);
        // click climbs from the workflow's label to its clickable row.
        click(main.findViewById(R.id.content_frame), "Expense report");
        return follow(main, QuestionActivity.class);
    }

    private static List<EditText> answers(QuestionActivity questions) {
        List<EditText> answers = new ArrayList<>();
        // Depth-first in layout order, so the tests take index 0, 1 and 2 as description, invoice
        // number and cost centre, the order the check toasts name them in.
        collect(questions.findViewById(R.id.fragment_question), answers);
        return answers;
    }

    private static void collect(android.view.View view, List<EditText> answers) {
        // Unlike find and texts, this also collects fields that are not visible.
        if (view instanceof EditText) answers.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), answers);
            }
        }
    }

    /** Sends and returns whether it toasted each message. */
    private static boolean send(QuestionActivity questions, String... toasts) {
        // Drops toasts from earlier sends so only this send counts.
        ShadowToast.reset();
        questions.findViewById(R.id.button_send).performClick();
        idle();
        for (String toast : toasts) {
            // Stops at the first message not shown; extra toasts do not make it false.
            if (!ShadowToast.showedToast(toast)) return false;
        }
        return true;
    }

    @Test
    public void answersAreSentWithTheFiles() throws Exception {
        QuestionActivity questions = openQuestions();
        List<EditText> answers = answers(questions);
        assertEquals(3, answers.size());
        answers.get(0).setText("Hotel stay");
        answers.get(1).setText("INV-1234");
        // Tapping the cost-centre field opens its pick list, loaded from the server, where the
        // next click picks an entry.
        answers.get(2).performClick();
        idle();
        click(questions.findViewById(R.id.fragment_question), "Research");
        assertEquals("Research", answers(questions).get(2).getText().toString());
        // the answered workflow is written back at its own place in the list
        assertEquals("Quick scan", CoreFactory.Funcs().getWorkflows().get(0).getName());

        assertTrue(send(questions, "Done"));
        assertTrue(questions.isFinishing());
        // The main screen's bottom bar shows the same result as the toast.
        assertEquals("Done", MainActivity.bottombar1.getText().toString());
        File[] stored = storedDocuments(2);
        assertEquals(1, stored.length);
        String stored_answers = new String(Files.readAllBytes(new File(stored[0], "answers.json").toPath()));
        // The third answer is stored as the value 200, not as the picked label Research.
        assertTrue(stored_answers, stored_answers.contains("\"value\":\"Hotel stay\"") && stored_answers.contains("\"value\":\"INV-1234\"")
                && stored_answers.contains("\"value\":\"200\""));
        // No pending files remain after a successful send.
        assertTrue(CoreFactory.Prefs().getTakesfile().isEmpty());
    }

    /** Answers the first and last question and types the given invoice number. */
    private static boolean sendInvoiceNumber(QuestionActivity questions, String number, String... toasts) {
        // Fills the description and cost centre with valid answers, so only the invoice number's
        // checks can fail.
        List<EditText> answers = answers(questions);
        answers.get(0).setText("Hotel stay");
        answers.get(2).performClick();
        idle();
        click(questions.findViewById(R.id.fragment_question), "Sales");
        answers(questions).get(1).setText(number);
        return send(questions, toasts);
    }

    @Test
    public void aFilePickedAgainTakesThePlaceOfTheFirst() throws Exception {
        // Two files in the camera folder; the test picks the first and later repicks with the one
        // at position 1, the contract PDF.
        copyTo("repository/photo.jpg", dcimFile("a.jpg"));
        File picked = copyTo("repository/Contracts/contract.pdf", dcimFile("b.pdf"));
        writeSettings("demo", "demo");
        MainActivity main = startApp();
        // Here the workflow is chosen before any file, so main opens the selection first.
        click(main.findViewById(R.id.content_frame), "Expense report");
        SelectActivity select = follow(main, SelectActivity.class);
        ((ListView) select.findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        // a turn of the device keeps where the screen came from
        QuestionActivity questions = recreate(follow(select, QuestionActivity.class));
        // Back on the rebuilt question screen should start the selection again, as it came from
        // there.
        questions.onBackPressed();
        close(questions);
        select = follow(questions, SelectActivity.class);
        ((ListView) select.findViewById(R.id.select_list)).performItemClick(null, 1, 1);
        questions = follow(select, QuestionActivity.class);
        // Toasts are not checked; only what the server stored is checked.
        sendInvoiceNumber(questions, "INV-1234");
        close(questions);
        File[] stored = storedDocuments(2)[0].listFiles();
        // Sorted by name so the page comes before answers.json.
        java.util.Arrays.sort(stored); // the page, then answers.json
        assertEquals(2, stored.length);
        // The stored page has the second pick's bytes, so the repick replaced the first file and
        // did not add to it.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(stored[0].toPath())));

        // opened from main next, back leaves for main and not for the selection
        main.findViewById(R.id.rel_fol).performClick();
        ((ListView) follow(main, SelectActivity.class).findViewById(R.id.select_list)).performItemClick(null, 0, 0);
        revisit(main);
        click(main.findViewById(R.id.content_frame), "Expense report");
        questions = follow(main, QuestionActivity.class);
        while (shadowOf(questions).getNextStartedActivity() != null) ;
        questions.onBackPressed();
        assertTrue(questions.isFinishing());
        // Nothing is started: back just finishes the screen.
        assertEquals(null, shadowOf(questions).getNextStartedActivity());
    }

    @Test
    public void aPickListThatCannotLoadSaysSo() throws Exception {
        QuestionActivity questions = openQuestions();
        answers(questions).get(2).performClick();
        idle();
        click(questions.findViewById(R.id.fragment_question), "Research");
        // Changes the id 3 entry in the workflow's data after the first load, so the next load of
        // the pick list fails.
        editData("workflows/2/workflow.json", "{\"id\": 3,", "{\"id\": 30,");
        answers(questions).get(2).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in load pick list"));
        // The failed load does not list the entries from the earlier successful load.
        assertEquals(null, find(questions.findViewById(R.id.fragment_question), "Sales"));
    }

    @Test
    public void checksStopTheSendingAndSayWhatIsWrong() throws Exception {
        QuestionActivity questions = openQuestions();
        // An empty send gives one required-answer toast per question.
        assertTrue(send(questions, "[Description]: an answer is required", "[Invoice number]: an answer is required",
                "[Cost centre]: an answer is required"));
        // IN has 2 characters, under the minimum of 4.
        assertTrue(sendInvoiceNumber(questions, "IN", "[Invoice number]: the answer is too short, min 4"));
        // INV-12345678 has 12 characters, over the maximum of 10.
        assertTrue(sendInvoiceNumber(questions, "INV-12345678", "[Invoice number]: the answer is too long, max 10"));
        // ABC-1234 has a valid length of 8 but fails the mask, so the message adds the workflow's
        // example.
        assertTrue(sendInvoiceNumber(questions, "ABC-1234",
                "[Invoice number]: the answer does not match the expected format, example: INV-1234"));
        // Every failed send left the server empty and the screen open.
        assertEquals(0, storedDocuments(2).length);
        assertFalse(questions.isFinishing());
    }

    @Test
    public void aMaskWithoutExampleSaysOnlyWhatIsWrong() throws Exception {
        // With an empty example the message ends without the ", example:" part.
        editData("workflows/2/workflow.json", "\"example\": \"INV-1234\"", "\"example\": \"\"");
        assertTrue(sendInvoiceNumber(openQuestions(), "ABC-1234", "[Invoice number]: the answer does not match the expected format"));
    }

    @Test
    public void aBadMaskLetsTheAnswerThrough() throws Exception {
        // [INV is an unclosed character class that does not compile, so the invoice-number check
        // lets ABC-1234 through.
        editData("workflows/2/workflow.json", "^INV-[0-9]+$", "[INV");
        QuestionActivity questions = openQuestions();
        sendInvoiceNumber(questions, "ABC-1234");
        assertTrue(questions.isFinishing());
        assertEquals(1, storedDocuments(2).length);
    }
}
