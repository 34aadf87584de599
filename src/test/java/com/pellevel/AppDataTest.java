/*
 * Tests the application's stored data without the network. It covers the app JSON read from
 * preferences or the cache file, its integrity check, the category tree addressed by index paths,
 * the one-time feed hand-over, and a few stored settings. TREE holds two top categories; the
 * second, b, has children b0 and b1, and b1 has an empty child list.
 */
package com.pellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.pellevel.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppDataTest extends AppTestSupport {

    private static final String TREE = "{\"categories\":[{\"title\":\"a\"},"
            + "{\"title\":\"b\",\"child\":[{\"title\":\"b0\"},{\"title\":\"b1\",\"child\":[]}]}]}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the index path that getABCategory and addContentToTree walk, each number choosing a
     * child of the level above. For example, path(1, 1) is b, then b1, and path() is the root.
     */
    private static ArrayList<Integer> path(Integer... indexes) {
        return new ArrayList<>(Arrays.asList(indexes));
    }

    @Test
    public void appJsonComesFromPreferenceThenCacheFileAndIsChecked() throws Exception {
        // Nothing is stored in preferences yet, so getJsonApp has to read the cache file written
        // here.
        writeCacheJson(TREE);
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        assertEquals("b", json.getJSONArray("categories").getJSONObject(1).getString("title"));
        assertFalse(AppsBuilderApplication.hasBeacons(activity));
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));

        // Once set, the stored JSON is what getJsonApp returns. It has beacons but no categories,
        // and it fails the integrity check just as an empty category list or null does.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[{\"id\":1}]}"));
        assertTrue(AppsBuilderApplication.hasBeacons(activity));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
    }

    @Test
    public void categoryTreeIsReadAndGrownOnAPath() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject(TREE));
        assertEquals("b1", AppsBuilderApplication.getABCategory(activity, path(1, 1)).getString("title"));
        // An empty path gives back the whole document, the same length as TREE.
        assertEquals(TREE.length(), AppsBuilderApplication.getABCategory(activity, path()).toString().length());

        // Content is added to the child list of the category at the path, so b1's empty list gains
        // one element, reached as path(1, 1, 0).
        app.addContentToTree(activity, path(1, 1), new JSONArray("[{\"title\":\"new\"}]"));
        assertEquals("new", AppsBuilderApplication.getABCategory(activity, path(1, 1, 0)).getString("title"));

        // Index 5 is past b's two children, and a has no child list, so both additions must leave
        // the JSON unchanged.
        String before = AppsBuilderApplication.getJsonApp(activity).toString();
        app.addContentToTree(activity, path(1, 5), new JSONArray("[{\"title\":\"lost\"}]"));
        app.addContentToTree(activity, path(0, 0), new JSONArray("[{\"title\":\"lost\"}]"));
        assertEquals(before, AppsBuilderApplication.getJsonApp(activity).toString());
        assertNull(AppsBuilderApplication.getABCategory(activity, path(1, 5)));
    }

    @Test
    public void feedIsHandedOverOnce() throws Exception {
        // setNextFeed stores the feed under a new id, and reading it with getFeed must also remove
        // that key from the shared preferences.
        String id = app.setNextFeed(activity, new JSONObject("{\"title\":\"news\"}"));
        assertEquals("news", app.getFeed(activity, id).getString("title"));
        assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
                Context.MODE_PRIVATE).contains(id));
    }

    @Test
    public void storedSettingsFollowTheirRules() {
        app.setServer(activity, "http://elsewhere.invalid");
        // getServer still answers baseurl after setServer.
        assertEquals(app.getString(R.string.baseurl), app.getServer());

        // isFirstStart is true on its first call only.
        assertTrue(app.isFirstStart(activity));
        assertFalse(app.isFirstStart(activity));

        // An empty JSON object does not count as a user profile, but one with a field does.
        app.setUserProfile(activity, "{}");
        assertFalse(app.enabledUserProfile(activity));
        app.setUserProfile(activity, "{\"name\":\"Ann\"}");
        assertTrue(app.enabledUserProfile(activity));
    }
}
