package com.pellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.pellevel.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PopupsTest extends AppTestSupport {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<ABResult> results = new ArrayList<>();

    private View root() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void messageBarActionHidesItAndCallsTheListener() {
        List<String> clicks = new ArrayList<>();
        app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> clicks.add("undo"));

        assertNotNull(findText(root(), "Saved"));
        findText(root(), "UNDO").performClick();
        assertEquals(1, clicks.size());
        assertNull(findText(root(), "Saved"));
    }

    @Test
    public void mailingListAsksUntilAValidAddressIsSent() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject(
                "{\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks\"}}"));
        app.mailingList(activity, results::add);
        View popup = activity.findViewById(R.id.login);
        assertNotNull(findText(popup, "Join us"));

        ((EditText) activity.findViewById(R.id.username)).setText("not-an-address");
        activity.findViewById(R.id.yes).performClick();
        assertNotNull(findText(root(), "Please insert a valid email."));
        assertEquals(View.VISIBLE, popup.getVisibility());

        ((EditText) activity.findViewById(R.id.username)).setText("ann@example.com");
        activity.findViewById(R.id.yes).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        waitFor(() -> !server.getMailingList().isEmpty());
        assertEquals("ann@example.com", server.getMailingList().get(0));
        assertTrue(results.isEmpty());
        findText(root(), "OK").performClick();
        assertEquals(List.of(ABResult.SUCCESS), results);

        int shown = ((ViewGroup) root()).getChildCount();
        app.mailingList(activity, results::add);
        assertEquals(2, results.size());
        assertEquals(shown, ((ViewGroup) root()).getChildCount());
    }

    @Test
    public void mailingListNoCallsBackAndIsNotOfferedAgain() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"mailing_list\":{\"enable\":true}}"));
        app.mailingList(activity, results::add);
        activity.findViewById(R.id.no).performClick();
        assertEquals(List.of(ABResult.SUCCESS), results);
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void promoPopupShowsTheServersMessageUntilOk() throws Exception {
        app.setAppId(activity, 7);
        server.setPromo(7, "<h1>Half price</h1>");
        app.promoPopup(activity, results::add);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);

        WebView content = activity.findViewById(R.id.content);
        assertEquals("<h1>Half price</h1>", shadowOf(content).getLastLoadDataWithBaseURL().data);
        assertTrue(results.isEmpty());
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(List.of(ABResult.SUCCESS), results);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());

        app.setAppId(activity, 8);
        app.promoPopup(activity, results::add);
        waitFor(() -> results.size() == 2);
        assertEquals(1, ((ViewGroup) root()).getChildCount());
    }
}
