package com.lormerex.museumsiam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What the tests share: the stub web service (started once, from stubs/server), a main looper
 * that runs until a condition holds, and content downloaded the way the app downloads it.
 */
public final class TestSupport {
    public static final String URL_BASE = "http://127.0.0.1:18471/";
    private static Process server;

    private TestSupport() {
    }

    /** Starts the stub web service unless it answers already. */
    public static synchronized void startServer() throws Exception {
        if (answers()) {
            return;
        }
        File dir = new File(System.getProperty("museum.server", "stubs/server"));
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(dir, "MuseumServer.java").getPath(), new File(dir, "data").getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/museum-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopServer));
        for (int i = 0; i < 200 && !answers(); i++) {
            Thread.sleep(100);
        }
        if (!answers()) {
            throw new IllegalStateException("The stub web service did not start: see target/museum-server.log");
        }
    }

    /** Stops the stub web service this JVM started. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL_BASE + "stats").openConnection();
            connection.setConnectTimeout(200);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (where Volley and downloads report back) until condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Runs the main looper for a while, for things that should not happen. */
    public static void idleFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static String preference(Context context, String key) {
        return context.getSharedPreferences("defaultPreference", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Starts HomeActivity (analytics reset for this application) and downloads the museum
     * content through its enter button, as a visitor's first start does.
     */
    public static ActivityController<HomeActivity> homeWithContent() throws Exception {
        startServer();
        GAHandler.sharedInstance = null;
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.enterMuseumButton).performClick();
        idleUntil(() -> "YES".equals(preference(home.get(), "hasData")));
        return home;
    }
}
