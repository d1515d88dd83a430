package com.peldavia.core;

import com.peldavia.AppTest;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The port and scheme rule of FunctionsHandler's three connect methods: a bare host and http://
 * reach the server on port + 3, https:// goes with SSL to port + 4.
 */
public class ConnectionTest extends AppTest {

    /** Runs connects that must each fail at port + 4, where only a plain socket listens. */
    private void connectWithSslToPortPlusFour(Callable<?>... connects) throws Exception {
        // Counts the sockets accepted across all connects, which shows each connect reached this
        // listener.
        AtomicInteger calls = new AtomicInteger();
        // The resource closes the server socket at the end, which makes accept throw and ends the
        // listener thread's loop.
        try (ServerSocket https = new ServerSocket(port + 4)) {
            Thread listener = new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted socket is closed at once, so the TLS handshake on the
                        // other side fails.
                        try (Socket call = https.accept()) {
                            calls.incrementAndGet();
                        }
                    }
                } catch (IOException closed) {
                    // done
                }
            });
            listener.start();
            for (Callable<?> connect : connects) {
                // The count is compared with its value before this call, so an earlier connect
                // cannot satisfy the check.
                int before = calls.get();
                try {
                    connect.call();
                    // fail throws an AssertionError, which is not an IOException, so the catch
                    // below does not swallow it.
                    fail("an https connect to a plain socket went through");
                } catch (IOException expected) {
                    assertTrue(calls.get() > before);
                }
            }
        }
    }

    @Test
    public void schemesPickThePortAndSsl() throws Exception {
        FunctionsHandler functions = CoreFactory.Funcs();
        // connect and connectRepository take no credentials, so the user and password are set in
        // the prefs first.
        CoreFactory.Prefs().setUser("demo");
        CoreFactory.Prefs().setPassword("demo");

        functions.connect("127.0.0.1", port, "device");
        assertTrue(functions.isConnected());
        functions.connectRepository("http://127.0.0.1", port, "device");
        assertTrue(functions.isRepoConnected());
        functions.connectVerification("http://127.0.0.1", port, "demo", "demo", "device");
        assertTrue(functions.isVeriConnected());
        assertEquals(false, CoreFactory.Prefs().getSsl());

        connectWithSslToPortPlusFour(() -> {
            functions.connectVerification("https://127.0.0.1", port, "device");
            return null;
        }, () -> {
            functions.connectRepository("https://127.0.0.1", port, "device");
            return null;
        }, () -> {
            functions.connect("https://127.0.0.1", port, "device");
            return null;
        });
        // The https attempts switch SSL on in the prefs even though each of them failed.
        assertTrue(CoreFactory.Prefs().getSsl());
    }
}
