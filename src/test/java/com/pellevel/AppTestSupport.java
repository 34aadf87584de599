/*
 * Base class for the Robolectric tests. Before each test it resets the mutable static fields of
 * the application, Utilities and the Facebook Session, then starts AppServer on the port of the
 * baseurl resource. It also offers helpers to run the main looper until a condition holds, find
 * shown text, and write the cached app JSON. Subclasses use app, server and images as set in
 * setUpApp.
 */
package com.pellevel;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;

/** Starts the server replacement on baseurl's port and clears the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected AppsBuilderApplication app;
    protected AppServer server;
    /**
     * A temporary folder handed to the server, new for every test.
     */
    protected File images;

    @Before
    public void setUpApp() throws Exception {
        // With keep-alive off, no pooled HTTP connection carries over to the server started for
        // the next test.
        System.setProperty("http.keepAlive", "false");
        for (Class<?> c : new Class<?>[]{AppsBuilderApplication.class, Utilities.class, Session.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static non-final fields are reset, so constants such as TAG stay. This also
                // reaches private fields such as Utilities.requestQueue.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // A live Volley queue is stopped before its field is cleared, so its threads
                    // stop delivering into the next test.
                    if (f.get(null) instanceof RequestQueue)
                        ((RequestQueue) f.get(null)).stop();
                    // Only int and boolean primitives are handled, getting 0 and false; every
                    // other field is set to null.
                    f.set(null, f.getType() == int.class ? (Object) 0
                            : f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        images = Files.createTempDirectory("images").toFile();
        // The server listens on baseurl's port, so the app's normal server address reaches it.
        server = new AppServer(URI.create(app.getString(R.string.baseurl)).getPort(), images);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper's clock, where Volley delivers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds. Each round advances the main looper by 10 ms and sleeps 10 ms,
        // so Volley's network threads can finish.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more, so one met right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first shown TextView under root with this text, or null. */
    protected static TextView findText(View root, String text) {
        // A view that is not visible hides its whole subtree, so the texts of a GONE popup or bar
        // are not found.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Writes where Utilities.getCacheJsonFile reads: the path_cache folder for app_id under the
     * cache dir.
     */
    protected void writeCacheJson(String json) throws Exception {
        File folder = new File(app.getCacheDir(), String.format(
                app.getString(R.string.path_cache), app.getString(R.string.app_id)));
        folder.mkdirs();
        Files.write(new File(folder, "app.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
