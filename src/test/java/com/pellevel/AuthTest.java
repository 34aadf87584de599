/*
 * Tests login and logout against AppServer. It covers the page login popup, pages that need no
 * auth, logout's server call, and Facebook login with and without a network. Requests go through
 * Volley, so tests that depend on the server's answer wait with waitFor. The popup's views are
 * looked up through the activity, because checkAuthApp adds the popup to the content view. results
 * collects, in order, every ABResult given to the auth callback.
 */
package com.pellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.pellevel.AppsBuilderApplication.ABResult;
import com.pellevel.AppsBuilderApplication.DownloadData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthTest extends AppTestSupport {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<ABResult> results = new ArrayList<>();

    /**
     * Fills the popup's fields and taps yes, which sends the login request; the answer arrives
     * only later, through waitFor.
     */
    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.yes).performClick();
    }

    @Test
    public void pageLoginTakesOnlyTheRightPassword() throws Exception {
        server.addUser("ann", "secret", "{\"name\":\"Ann\"}");
        View page = new View(activity);
        // A pageoption with an auth object needs a login, so the popup goes up and the page turns
        // invisible; true marks this as the home page.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), results::add, true);
        View popup = activity.findViewById(R.id.login);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());

        login("ann", "wrong");
        // A wrong password leaves the popup up and reports nothing; only the message bar shows the
        // error.
        waitFor(() -> findText(activity.findViewById(android.R.id.content), "Wrong username or password.") != null);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(results.isEmpty());

        login("ann", "secret");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(ABResult.SUCCESS), results);
        // The stored profile is the JSON the server holds for ann, and the home logout button is
        // on.
        assertEquals("Ann", new JSONObject(app.getUserProfile(activity)).getString("name"));
        assertTrue(app.getButtonLogoutEnabled(activity));
        assertTrue(app.isButtonMenuLogoutHome(activity));
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void pagesWithoutAuthPassAndNoRefuses() throws Exception {
        // No auth object, or one with enable false, passes at once with SUCCESS and shows no
        // popup.
        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\":{}}"), results::add, false);
        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), results::add, false);
        assertEquals(List.of(ABResult.SUCCESS, ABResult.SUCCESS), results);

        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), results::add, false);
        // No reports FAILED synchronously, as the third result.
        activity.findViewById(R.id.no).performClick();
        assertEquals(ABResult.FAILED, results.get(2));

        app.setButtonLogout(activity, true, true);
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\":{}}"));
        // checkForAuth on an app JSON with no auth turns off the logout button that was set just
        // before.
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void logoutClearsTheProfileAndTellsTheServer() throws Exception {
        // The app id set here goes into the logout URL, and the server records it as 3.
        app.setAppId(activity, 3);
        app.setUserProfile(activity, "{\"name\":\"Ann\"}");
        app.setButtonLogout(activity, true, false);
        AtomicReference<DownloadData> answer = new AtomicReference<>();
        // logout's listener runs after the server answers, so the profile and button are checked
        // only after that.
        app.logout(activity, answer::set);
        waitFor(() -> answer.get() != null);

        assertEquals(List.of(3), server.getLogouts());
        assertFalse(app.enabledUserProfile(activity));
        assertFalse(app.getButtonLogoutEnabled(activity));
    }

    @Test
    public void facebookLoginRegistersTheTokenAndLogoutClosesIt() throws Exception {
        // A logout before any login must not throw, and it leaves the Facebook flag false.
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());

        // facebookLoginClicked reports SUCCESS at once, but the token reaches the server later, so
        // the test waits for the stored profile.
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals(List.of(ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        waitFor(() -> app.enabledUserProfile(activity));
        // The server must have received the active Session's token, and the stored profile keeps
        // that same token as facebook_token.
        String token = Session.getActiveSession().getAccessToken();
        assertEquals(List.of(token), server.getFacebookTokens());
        assertEquals(token, new JSONObject(app.getUserProfile(activity)).getString("facebook_token"));

        // Logout closes the Facebook session and clears the flag.
        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginWithoutNetworkOnlyTellsSo() {
        // With no active network, the login only shows a message: it reports no result and leaves
        // the flag false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertNotNull(findText(activity.findViewById(android.R.id.content), "Check your internet connection"));
        assertTrue(results.isEmpty());
        assertFalse(app.getFacebookAuthenticate());
    }
}
