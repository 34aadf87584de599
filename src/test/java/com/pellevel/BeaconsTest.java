package com.pellevel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import com.pellevel.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BeaconsTest extends AppTestSupport {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<ABResult> results = new ArrayList<>();

    private static String beacon(int id, int major) {
        return "{\"id\":" + id + ",\"enabled\":true,\"uuid\":\"u" + id + "\",\"major\":" + major
                + ",\"minor\":2,\"longitude\":9.1,\"latitude\":45.4,\"message\":\"hi\","
                + "\"redirect_url\":\"http://x\",\"distance\":\"near\",\"timeout\":30}";
    }

    /** id, enabled and major of each stored beacon. */
    private List<String> stored() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.getAllBeacons()) {
            while (c.moveToNext())
                rows.add(c.getInt(c.getColumnIndex("_id")) + ":" + c.getInt(c.getColumnIndex("enabled"))
                        + ":" + c.getInt(c.getColumnIndex("major")));
        }
        db.close();
        return rows;
    }

    @Test
    public void beaconsAreSyncedIntoTheTable() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject(
                "{\"beacons\":[" + beacon(1, 10) + "," + beacon(2, 20) + "]}"));
        app.beacons(activity, results::add);
        assertEquals(List.of("1:1:10", "2:1:20"), stored());

        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[" + beacon(1, 11) + "]}"));
        app.beacons(activity, results::add);
        assertEquals(List.of("1:1:11", "2:0:20"), stored());
        assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);
    }

    @Test
    public void noBeaconsAnswersAtOnce() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}]}"));
        app.beacons(activity, results::add);
        assertEquals(List.of(ABResult.SUCCESS), results);
        assertEquals(List.of(), stored());
    }
}
