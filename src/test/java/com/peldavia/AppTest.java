package com.peldavia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavia.core.Configuration;
import com.peldavia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server with a copy of the sample data on a free loopback
 * port, fresh core singletons, and the app started as Android starts it. Background tasks run
 * in line so that each step is done when the call returns.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
    protected StubServer server;
    protected File data;
    protected int port;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as on a device, the public folders lie in the external storage (the host keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // each test has its own storage folder: FileProvider must not keep the last test's roots
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        String[][] statics = {{"com.peldavia.core.Configuration", "instance"}, {"com.peldavia.core.FunctionsHandler", "instance"},
                {"com.peldavia.notifications.NotificationIntentService", "documents"}};
        for (String[] name : statics) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Configuration.SPARAM_DEFAULTFOLDER = "";
        Configuration.SPARAM_KEEPORIGINAL = Configuration.SPARAM_ALLOWFOLDERBROWSE = Configuration.SPARAM_ALLOWREPOSITORY = 1;
        Configuration.SPARAM_ALLOWVERIFICATION = 1;
        QuestionActivity.fromMain = QuestionActivity.fromSelect = QuestionActivity.fromTakePhoto = QuestionActivity.fromPause = false;
        Path target = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(Paths.get("stubs/data").relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(copy);
                else Files.copy(source, copy);
            }
        }
        data = target.toFile();
        port = freePort();
        server = new StubServer(port, data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A port P with P - 2 (FTP), P + 3 (API) and P + 4 (https) free, below the ports outgoing connections take. */
    private static int freePort() {
        java.util.Random random = new java.util.Random();
        while (true) {
            int candidate = 20000 + random.nextInt(10000);
            try (ServerSocket ftp = new ServerSocket(candidate - 2); ServerSocket api = new ServerSocket(candidate + 3);
                 ServerSocket https = new ServerSocket(candidate + 4)) {
                return candidate;
            } catch (IOException taken) {
                // try another
            }
        }
    }

    /** Replaces a piece of a file of the server's data. */
    protected void editData(String file, String from, String to) throws IOException {
        Path path = new File(data, file).toPath();
        String content = new String(Files.readAllBytes(path));
        if (!content.contains(from)) throw new AssertionError(from + " not in " + file);
        Files.write(path, content.replace(from, to).getBytes());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings file as ActivityConnect writes it. */
    protected static void writeSettings(String content) throws IOException {
        try (FileOutputStream out = app().openFileOutput("Covert + Share.device.settings", Context.MODE_PRIVATE)) {
            out.write(content.getBytes());
        }
    }

    protected void writeSettings(String user, String password) throws IOException {
        writeSettings("127.0.0.1#~#" + port + "#~#" + user + "#~#" + password + "#~#0#~#");
    }

    /** Launches the splash screen, allows each permission it asks for and returns the screen it opens. */
    protected static MainActivity startApp() {
        SplashActivity splash = start(SplashActivity.class, null);
        ShadowActivity.PermissionsRequest answered = null;
        for (ShadowActivity.PermissionsRequest asked; (asked = shadowOf(splash).getLastRequestedPermission()) != answered; answered = asked) {
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
        return follow(splash, MainActivity.class);
    }

    /** Starts the activity that from asked for last, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return start(type, next);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Brings a screen back to the front, as when the one above it closes. */
    protected static void revisit(Activity activity) {
        controllers.get(activity).pause().resume();
        idle();
    }

    /** Rebuilds a screen as the system does on a configuration change and returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T activity) {
        ActivityController<?> controller = controllers.remove(activity).recreate();
        controllers.put(controller.get(), controller);
        idle();
        return (T) controller.get();
    }

    protected static void close(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
        idle();
    }

    /** Clicks the nearest clickable view around the text shown. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError(text + " not shown in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Puts a copy of a sample file where the app looks for or keeps its files. */
    protected File copyTo(String sample, File target) throws IOException {
        target.getParentFile().mkdirs();
        Files.copy(new File(data, sample).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** A file of the app's default folder, where SelectActivity looks. */
    protected static File dcimFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Covert + Share/" + name);
    }

    /** The documents the server stored for a workflow. */
    protected File[] storedDocuments(int workflow) {
        File[] documents = new File(data, "documents/Workflow-" + workflow).listFiles();
        return documents == null ? new File[0] : documents;
    }

    /** The texts of the visible TextViews under a view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
