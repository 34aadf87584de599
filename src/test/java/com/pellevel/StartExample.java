package com.pellevel;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start example: the app starts from its launcher against the server replacement,
 * with an app JSON of its own in the cache file, and prints what the start did.
 */
public class StartExample extends AppTestSupport {

    @Test
    public void start() throws Exception {
        writeCacheJson("{\"categories\":[{\"title\":\"Home\"}],\"pageoption\":{\"auth\":{}}}");
        server.setPromo(1, "<p>Welcome to Pellevel</p>");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsBuilderMain"))
            System.out.println("start: " + item.msg);
        System.out.println("server: " + app.getServer());
        waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
        System.out.println("device id from the server: " + AppsBuilderApplication.getAppsBuilderId(main));

        waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
        WebView promo = main.findViewById(R.id.content);
        System.out.println("promo popup shown: " + shadowOf(promo).getLastLoadDataWithBaseURL().data);
        main.findViewById(R.id.mbButton).performClick();
        System.out.println("home login popup shown: " + (main.findViewById(R.id.login) != null));
    }
}
