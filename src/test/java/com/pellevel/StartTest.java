package com.pellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.location.LocationClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestSupport {

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void releaseStartRegistersAndRunsTheChainToTheHomeLogin() throws Exception {
        writeCacheJson("{\"categories\":[{\"title\":\"Home\"}],\"pageoption\":{\"auth\":{}}}");
        server.setPromo(1, "<p>Sale</p>");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        assertEquals(1, AppsBuilderApplication.getAppId());
        assertEquals(app.getString(R.string.baseurl), prefs().getString("server", null));
        waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
        assertTrue(server.getDevices().containsKey(AppsBuilderApplication.getAppsBuilderId(main)));

        waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
        assertNull(main.findViewById(R.id.login));
        main.findViewById(R.id.mbButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void pushEndsTheStartAndLeavesTheFlags() {
        app.setAppLayoutTab(true);
        Intent push = new Intent(app, AppsBuilderMain.class)
                .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "message");
        Robolectric.buildActivity(AppsBuilderMain.class, push).setup();

        assertTrue(app.isAppLayoutTab());
        assertFalse(prefs().contains("server"));
        assertEquals(0, AppsBuilderApplication.getAppId());
    }

    @Test
    public void appJsonFailingTheCheckEndsTheChain() throws Exception {
        writeCacheJson("not json");
        Robolectric.buildActivity(AppsBuilderMain.class).setup();
        assertFalse(prefs().contains("json"));

        writeCacheJson("{\"mailing_list\":{\"enable\":true,\"message\":\"Join\"}}");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        assertNull(main.findViewById(R.id.login));
    }

    @Test
    public void startConnectsTheLocationClient() throws Exception {
        writeCacheJson("{\"categories\":[{\"title\":\"Home\"}]}");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(9.2);
        location.setTime(1000);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Robolectric.buildActivity(AppsBuilderMain.class).setup();

        LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
        assertEquals(45.5, client.getLastLocation().getLatitude(), 0);
        assertEquals(9.2, client.getLastLocation().getLongitude(), 0);
    }
}
