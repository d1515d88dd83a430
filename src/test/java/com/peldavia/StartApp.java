package com.peldavia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would, under Robolectric as the host, against the server given by
 * -Dserver, -Dport, -Duser and -Dpassword, and prints what the screen it ends on shows. Run by
 * the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppTest.writeSettings(System.getProperty("server", "127.0.0.1") + "#~#" + System.getProperty("port", "1987")
                + "#~#" + System.getProperty("user", "demo") + "#~#" + System.getProperty("password", "demo") + "#~#0#~#");
        MainActivity main = AppTest.startApp();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (String text : AppTest.texts(main.getWindow().getDecorView())) {
            if (!text.isEmpty()) System.out.println("  " + text);
        }
    }
}
