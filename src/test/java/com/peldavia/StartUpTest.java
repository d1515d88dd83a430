package com.peldavia;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends AppTest {

    @Test
    public void connectsAndListsTheWorkflows() throws Exception {
        writeSettings("demo", "demo");
        MainActivity main = startApp();

        assertEquals("Connection ok", text(main, R.id.bottombarinfo));
        List<String> shown = texts(main.findViewById(R.id.content_frame));
        assertTrue(shown.toString(), shown.contains("Quick scan") && shown.contains("Expense report"));
    }
}
