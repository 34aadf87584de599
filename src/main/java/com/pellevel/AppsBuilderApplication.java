/*
 * Process-wide application object that holds the app's configuration tree, layout and GPS flags,
 * demo mode, server address and a shared image request queue, and keeps small settings in the one
 * SharedPreferences file named by AB_SHARED_PREFERENCES. init is meant to run first from the
 * launching activity: a start from a push notification goes straight to PUSH, and any other start
 * resets the flags, reads the demo and gps resource strings, stores the server and reports DEMO or
 * RELEASE. The configuration tree from getJsonApp is cached in a static field, loaded from
 * preferences or a cached file, and getABCategory and addContentToTree walk it by an index path
 * through "categories" and nested "child" arrays. Startup steps such as mailingList, promoPopup,
 * beacons and checkAuthApp report back through listener callbacks. Facebook login passes this
 * object as the session callback and keeps the activity and auth listener in fields for that
 * callback to use.
 */
package com.pellevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.pellevel.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so facebookLoginClicked can pass this instance to Facebook
 * session calls; every status change then arrives in call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {


    /**
     * Holds the last feed parsed by getFeed; a failed parse leaves the earlier value here, so
     * getFeed can return a stale feed or null.
     */
    private JSONObject feeds;


    /**
     * Layout flags live in memory only, are not persisted, and init resets all three to false on
     * every non-push start.
     */
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean isLayoutTab;
    private boolean noLandscape;
    /**
     * Equals 1024 * 1024 * 4 = 4,194,304 and is the size argument handed to BitmapLruImageCache
     * when the image loader is first built.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;


    /**
     * Static, so one cache, loader and queue serve every activity in the process; each is created
     * lazily on the first call that needs it.
     */
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    /**
     * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp uses a
     * non-zero value to decide whether to persist the tree.
     */
    private static int APP_ID;
    /**
     * Set by setServer; in release mode getServer overwrites it with the baseurl resource on every
     * call.
     */
    private String server;
    /**
     * Static so isDemoApp can be read without an application instance; only setAppDemo writes it.
     */
    private static boolean demo;

    private boolean gpsEnabled;

    /**
     * getGoogleServicesLocationClient returns whatever this holds after asking AppsBuilderExtra to
     * set up location retrieval when it is null.
     */
    public static LocationClient mLocationClient;

    /**
     * In-memory copy of the configuration tree; setJsonApp and getJsonApp keep it in step with the
     * "json" preference.
     */
    private static JSONObject jsonApp;

    /**
     * Intent extra whose presence makes init report PUSH instead of running normal startup.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.pellevel.PUSH_INTENT";
    public static final String AB_SHARED_PREFERENCES = "com.pellevel.AB_SHARED_PREFERENCES";

    public static final String AB_BEACONS_SERVICES = "com.pellevel.intent.action.beacons_services";
    public static final String AB_SERVICES = "com.pellevel.intent.action.services";
    public static final String AB_BROADCAST = "com.pellevel.intent.action.broadcast";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    public final static int MENU_PROFILE = 16777202;

    public final static int MENU_LOGOUT = 16777201;

    /**
     * Outcome passed to the listener interfaces; several skip paths below report SUCCESS, so
     * SUCCESS also means "nothing to do".
     */
    public static enum ABResult {
        SUCCESS, FAILED
    }

    /**
     * Startup mode that init hands to its callback.
     */
    public static enum ABMode {
        DEMO, RELEASE, PUSH
    }

    public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
        // A push launch returns before the flag resets, server setup, GPS and device registration,
        // so demo and APP_ID keep whatever earlier values the process had.
        String pushIntent = activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
        if (pushIntent != null) {
            callback.callback(ABMode.PUSH);
            return;
        }

        this.setAppLayoutTab(false);
        this.setAppLayoutFixedMenu(false);
        this.setAppLayoutTabSlide(false);
        this.setNoLandscape(false);

        // Demo mode is on only when the resource string is exactly "1"; any other value, including
        // "true", means release.
        this.setAppDemo(getString(R.string.demo).equals("1"));

        // Passing null makes setServer fall back to the baseurl resource and write it to
        // preferences.
        this.setServer(activity, null);

        // WAY TO INITIALIZE GPS FROM CONFIGURATION
        this.setGpsEnabled(getString(R.string.gps).equals("1"));

        AppsBuilderExtra extraActionManager = new AppsBuilderExtra();
        extraActionManager.initUserLocationRetrieve(activity, this);

        // Register Device information
        Utilities.registerDevice(activity);

        // Only the release path parses app_id; Integer.parseInt throws NumberFormatException if
        // that resource is not a whole number, and the callback is then not reached.
        if (this.isDemoApp()) {
            callback.callback(ABMode.DEMO);
        } else {
            this.setAppId(activity, Integer.parseInt(getString(R.string.app_id)));

            callback.callback(ABMode.RELEASE);
        }
    }

    /**
     * True only when the configuration tree has a "beacons" key holding an array with at least one
     * entry; the second getJsonApp call returns the cached static tree.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean ret = false;
        if (getJsonApp(activity).has("beacons")) {
            JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
            if (beacons.length() > 0)
                ret = true;
        }
        return ret;

    }

    /**
     * Builds a fresh MessageBar on every call; pre_show is passed through unchanged.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean pre_show) {
        return new MessageBar(activity, pre_show);
    }

    public static LocationClient getGoogleServicesLocationClient(
            Context activity) {
        if (mLocationClient == null) {
            final AppsBuilderExtra extraActionManager = new AppsBuilderExtra();
            extraActionManager.setUserLocationRetrieve(activity);

        }
        return mLocationClient;
    }

    private void setAppDemo(boolean setEnabled) {
        demo = setEnabled;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    public static interface OnAsyncDownloadCompleteListener {
        public abstract void onAsyncDownloadComplete(
                final DownloadData response);
    }

    public static interface OnAsyncDownloadQueueCompleteListener {
        public abstract void onAsyncDownloadComplete(
                final Utilities.FileRequestQueue fileRequestQueue);
    }

    public static interface OnAsyncJSONDownloadCompleteListener {
        public abstract void onAsyncDownloadComplete(
                final JSONObject jsonResponse);
    }

    public static interface OnJobCompleteListener {
        public abstract void callback(ABResult result);
    }

    public static interface OnABAuthListener {
        public abstract void onAuthListener(ABResult result);
    }

    public static interface OnSuccessListener {
        public abstract void callback(boolean result);
    }

    public static interface ABSwipeToRefreshListener {
        public abstract void onRefresh();

    }

    /**
     * Result text and argument bundle of one download, read directly through public fields;
     * promoPopup and facebookView parse _result as JSON.
     */
    static final class DownloadData {
        public String _result;

        public Bundle _args;
    }

    /**
     * The disk cache directory comes from the path_cache resource formatted with the app_id
     * resource string, plus "/images", under the activity's cache directory; for a pattern "%s"
     * and app id 42 it is cacheDir/42/images. It uses resources rather than APP_ID, so it works
     * before setAppId.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            String imgCache = String.format(
                    activity.getString(R.string.path_cache),
                    activity.getString(R.string.app_id))
                    + "/images";
            // The queue is built by hand from a disk cache and a HurlStack network; start launches
            // Volley's dispatcher threads, and without it queued requests would never run.
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), imgCache)), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();

        }

        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * The first call also creates the request queue, so the loader and addImageRequest share one
     * queue and one disk cache.
     */
    public static ImageLoader getImageLoader(Activity activity) {

        if (mImageLoader == null) {

            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    /**
     * Set by facebookLoginClicked and read later on the registration thread in facebookView to
     * reach the application and server.
     */
    private Activity activity;

    public void setNoLandscape(boolean set) {
        noLandscape = set;
    }

    private void setGpsEnabled(Boolean gpsenabled) {
        gpsEnabled = gpsenabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Each put is followed by its own commit, so the two keys are written in two separate
     * synchronous writes; home marks whether the logout entry belongs on the home screen.
     */
    public void setButtonLogout(Context context, boolean set, boolean home) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", set).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    /**
     * Defaults to false when setButtonLogout has never run.
     */
    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);

    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean set) {
        isLayoutFixedMenu = set;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean set) {
        isLayoutTab = set;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean set) {
        isLayoutTabSlide = set;
    }

    /**
     * Stores the current time in milliseconds since the epoch; callers compare it against later
     * times.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();

    }

    /**
     * Returns -1 when no timestamp has been stored yet, which a caller can tell apart from any
     * real time.
     */
    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true only on the first call ever for this preferences file, because it writes false
     * straight away; a second call in the same run already returns false.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    /**
     * Persisted in the shared preferences file so it survives restarts; getAppsBuilderId returns
     * "" when it was never set.
     */
    public static void setAppsBuilderId(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", id).commit();

    }

    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("appsbuilderid", "");
    }


    /**
     * APP_ID is static, so the value set here is what getAppId returns anywhere in the process.
     */
    public void setAppId(Activity activity, int set) {
        APP_ID = set;
    }

    public void setServer(Activity activity, String set) {

        // Both null and "" select the baseurl resource, so an empty override cannot clear the
        // server.
        if (set == null || TextUtils.isEmpty(set)) {
            server = activity.getString(R.string.baseurl);

        } else {
            server = set;
        }

        // Uses the application's own preferences, which is the same file that activities open
        // under AB_SHARED_PREFERENCES.
        SharedPreferences settings = getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", server)
                .commit();

    }

    /**
     * In release mode the baseurl resource always wins and replaces any value from setServer; in
     * demo mode it returns the in-memory server, else the persisted "server" key, else baseurl.
     */
    public String getServer() {
        if (!isDemoApp()) {
            server = getString(R.string.baseurl);
        } else {
            if (server == null) {
                SharedPreferences settings = getSharedPreferences(
                        AB_SHARED_PREFERENCES, MODE_PRIVATE);
                server = settings.getString("server",
                        getString(R.string.baseurl));

            }

        }

        return server;
    }

    public static int getAppId() {
        return APP_ID;
    }

    /**
     * The key is the current time in milliseconds as text, such as "123456789"; two calls in the
     * same millisecond get the same key and the second feed replaces the first. A failed write is
     * only logged and the key is still returned.
     */
    public String setNextFeed(Activity activity, JSONObject feedToSet) {
        String unique_id = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AB_SHARED_PREFERENCES,
                    MODE_PRIVATE).edit().putString(unique_id, feedToSet.toString()).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return unique_id;
    }

    /**
     * Reading is one-shot: the entry is removed before parsing, so a second call with the same id
     * reads "", fails to parse and returns whatever feeds last held.
     */
    public JSONObject getFeed(Activity activity, String id) {
        String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES,
                MODE_PRIVATE).getString(id, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE)
                .edit().remove(id).commit();

        try {
            feeds = new JSONObject(sFeeds);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feeds;
    }

    /**
     * Updates the static cache first, then persists the text under "json" so a later process can
     * rebuild it.
     */
    public static void setJsonApp(Context context, JSONObject toset) {
        jsonApp = toset;
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", toset.toString()).commit();

    }

    /**
     * Load order is memory, then the "json" preference, then the cached file from Utilities. If
     * parsing fails jsonApp stays null, null is returned, and the next call tries again.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            String sJson = context.getSharedPreferences(AB_SHARED_PREFERENCES,
                    MODE_PRIVATE).getString("json", "");

            if (TextUtils.isEmpty(sJson)) {
                sJson = Utilities.getCacheJsonFile(context);
            }

            try {
                jsonApp = new JSONObject(sJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A parsed tree is written back to preferences only once a non-zero app id has been
            // set. init leaves APP_ID unset in demo mode, so there the tree stays in memory only.
            if (getAppId() != 0 && jsonApp != null)
                setJsonApp(context, jsonApp);
        }
        return jsonApp;
    }

    /**
     * Set to true when facebookLoginClicked asks a session to open; facebookView checks it when a
     * session reports closed.
     */
    public boolean facebookSessionStarted = false;

    public void setFacebookPreferences(boolean set) {

        SharedPreferences settings = getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", set).commit();

    }

    /**
     * Defaults to false until facebookView records an open session or logout clears it.
     */
    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);

        return settings.getBoolean("facebookAuth", false);

    }

    /**
     * Static, so the web view set through one application instance is seen by all callers in the
     * process.
     */
    private static WebView advWebView;

    public WebView getAdvWebView() {
        return advWebView;
    }

    public void setAdvWebView(WebView webView) {
        advWebView = webView;
    }

    /**
     * Both accepting and declining the mailing list prompt set this, which stops mailingList from
     * showing it again.
     */
    public void setMailingListRegistered(boolean set) {

        SharedPreferences settings = getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", set).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * Created on first use and then reused, so callers share one MediaPlayer per application
     * instance.
     */
    private MediaPlayer player;

    public MediaPlayer getMediaPlayer() {
        if (player == null)
            player = new MediaPlayer();

        return player;
    }

    /**
     * SUCCESS only when the tree is non-null and has a "categories" array with at least one entry;
     * a missing key or empty array gives FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject json) {
        if (json != null) {
            if (json.has("categories")
                    && json.optJSONArray("categories").length() > 0) {
                return ABResult.SUCCESS;
            } else {
                return ABResult.FAILED;
            }
        } else {
            return ABResult.FAILED;

        }

    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        Utilities.logout(activity, listener);

    }

    /**
     * Auth settings are read from pageoption.auth; when that object exists without an "enable"
     * key, auth counts as enabled.
     */
    public void checkAuthApp(Activity activity, View view, JSONObject obj,
                             OnABAuthListener callback, boolean isHome) {
        JSONObject authObj = null;
        boolean authEnable = false;

        // If "pageoption" holds something other than an object, optJSONObject returns null and the
        // next call throws NullPointerException; it is caught, authObj stays null and the listener
        // receives SUCCESS.
        try {
            if (obj != null && obj.has("pageoption")) {
                JSONObject pageoption = obj.optJSONObject("pageoption");
                authObj = pageoption.optJSONObject("auth");
            }

            if (authObj != null) {
                authEnable = authObj.optBoolean("enable", true);

            }
        } catch (NullPointerException npx) {
            npx.printStackTrace();
        }

        // With no auth settings, or auth disabled, the listener is called straight away on the
        // caller's thread; otherwise the check runs later on the UI thread.
        if (authObj == null || !authEnable) {
            callback.onAuthListener(ABResult.SUCCESS);
        } else {
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {

                    Utilities.checkForAppAuth(activity, view, callback, isHome);
                }
            });
        }

    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise;
     * with a null activity the task is dropped, so any callback inside it never fires.
     */
    public static void prepareRunnableMainThread(Activity activity,
                                                 Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Clears both logout flags only when pageoption exists and has no "auth" key; without
     * pageoption nothing changes. A null tree throws inside the try and is only logged.
     */
    public void checkForAuth(Activity activity) {

        JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);

        try {
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");
            if (pageoption != null) {
                if (!pageoption.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The prompt appears only when the mailing list config is enabled and the user has not
     * answered before; otherwise the callback gets SUCCESS at once.
     */
    public void mailingList(Activity activity, OnJobCompleteListener callback) {

        JSONObject mailingListInfo = Utilities.getMailingListEnabled(activity);
        if (mailingListInfo != null
                && mailingListInfo.optBoolean("enable", false)
                && !getMailingListRegistered()) {

            final String mailingListMessageThanks = mailingListInfo.optString(
                    "message_thx", "");
            final String mailingListMessage = mailingListInfo.optString(
                    "message", "");

            // Runs when the user confirms; the email is read through the activity's view tree by
            // the username id, not through popupMailingListView.
            final Runnable yesClick = new Runnable() {

                @Override
                public void run() {

                    Utilities.hideSoftwareKeyboard(activity);

                    boolean cancel = false;

                    EditText emailView = (EditText) activity.findViewById(R.id.username);

                    // Store values at the time of the login attempt.
                    String emailSet = emailView.getText().toString();

                    // Check for a valid email address.
                    EmailValidator validator = EmailValidator.getInstance();
                    // An empty or malformed address shows a retry message and does not call the
                    // callback, so the popup stays open for another try.
                    if (TextUtils.isEmpty(emailSet) || !validator.isValid(emailSet)) {
                        cancel = true;
                    }
                    final MessageBar mMessageBar = getAbMessageBar(activity,
                            false);

                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {
                            }
                        });

                    } else {
                        // The address is marked registered and the form hidden before the request
                        // is sent; getRemoteFile gets no listener, so the server reply is ignored.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);

                        HashMap<String, String> params = new HashMap<String, String>();
                        final String sUrl = getServer()
                                + activity.getString(R.string.mailing_list_register);
                        params.put("email", emailSet);

                        Utilities.getRemoteFile(activity, sUrl, params, null, false);

                        // The callback fires only when the user taps OK on the thank-you message.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

                            @Override
                            public void onMessageClick() {

                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }

                }
            };
            // Declining also marks the address registered, so the prompt does not come back, and
            // startup continues with SUCCESS.
            final Runnable noClick = new Runnable() {

                @Override
                public void run() {
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);

                }
            };

            // Inflating and filling the popup touches views, so it runs on the UI thread.
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {

                    View popupMailingListView = Utilities
                            .inflateLoginView(activity);
                    Utilities
                            .prepareDialogStyle(activity, popupMailingListView);

                    TextView messageView = (TextView) popupMailingListView
                            .findViewById(R.id.message);
                    EditText emailView = (EditText) popupMailingListView
                            .findViewById(R.id.username);
                    messageView.setText(mailingListMessage);
                    // The login layout's username field is reused as an email field with an email
                    // hint, an emptied text and email input type.
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(activity,
                            popupMailingListView, yesClick, noClick,
                            false);

                }
            });

        } else {
            callback.callback(ABResult.SUCCESS);
        }

    }

    /**
     * Asks the server for a promo message built from the get_promo_popup path formatted with the
     * app id; an empty message, or any error while parsing or showing it, ends with SUCCESS so
     * startup continues.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {

        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity
                .getApplication();

        String url = app.getServer()
                + String.format(activity.getString(R.string.get_promo_popup),
                AppsBuilderApplication.getAppId());

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                try {
                    String content = new JSONObject(response._result)
                            .optString("message");

                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);

                    } else {

                        // The popup is added to the activity's root content view; post queues the
                        // inflation on that view's UI thread.
                        final ViewGroup container = (ViewGroup) activity
                                .findViewById(android.R.id.content);

                        container.post(new Runnable() {

                            @Override
                            public void run() {

                                final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                // Inflating with container as root attaches the popup layout to it
                                // and returns the container, so findViewById then finds
                                // promopopupContainer inside.
                                final View mContainer = activity.getLayoutInflater()
                                        .inflate(R.layout.promopopup, container)
                                        .findViewById(R.id.promopopupContainer);

                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer
                                        .findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer
                                        .findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // INVISIBLE hides the popup but leaves it attached to the
                                        // content view; the listener fires only after this tap.
                                        mContainer
                                                .setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);

                                    }

                                });
                                // The server is used as base URL, so relative links and images in
                                // the message resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(),
                                        content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }

            }
        }, false);
    }

    /**
     * Each path entry is an index: all but the last pick a category and step into its "child"
     * array, and the last picks the category whose "child" is replaced by values. For path [2, 0]
     * the loop leaves categories[2].child, and categories[2].child[0].child becomes values. Only
     * the in-memory tree changes; nothing is written back to preferences.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> path,
                                 JSONArray values) {
        int i;
        if (path == null || path.size() == 0)
            return;
        try {
            JSONArray childCategoriesBranch = getJsonApp(activity)
                    .getJSONArray("categories");

            for (i = 0; i < path.size() - 1; i++) {
                childCategoriesBranch = childCategoriesBranch
                        .getJSONObject(path.get(i)).getJSONArray("child");
            }

            JSONObject category = childCategoriesBranch.getJSONObject(path
                    .get(i));

            category.put("child", values);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null or empty path returns the whole root tree; otherwise it walks the same way as
     * addContentToTree, so path [1] gives categories[1]. A bad index, a missing key or a null tree
     * gives null.
     */
    public static JSONObject getABCategory(Activity activity,
                                           ArrayList<Integer> path) {
        int i;
        JSONObject category = getJsonApp(activity);

        if (path == null || path.size() == 0)
            return category;
        try {
            try {
                JSONArray childCategoriesBranch = category
                        .getJSONArray("categories");

                for (i = 0; i < path.size() - 1; i++) {
                    childCategoriesBranch = childCategoriesBranch
                            .getJSONObject(path.get(i)).getJSONArray("child");
                }

                category = childCategoriesBranch.getJSONObject(path.get(i));
            } catch (NullPointerException e) {

                e.printStackTrace();
                category = null;
            }
        } catch (JSONException e) {

            e.printStackTrace();
            category = null;
        }
        return category;
    }

    /**
     * Stores the activity and listener for the later status callback, restores a session from the
     * saved bundle if there is one, and otherwise builds a new one for facebookId.
     */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, final OnABAuthListener callback) {
        this.activity = activity;
        this.authCallback = callback;
        Session session = null;

        if (savedInstanceState != null) {
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }

        if (session == null) {
            Session.Builder builder = new Session.Builder(activity).setApplicationId(facebookId);
            session = builder.build();
        }

        Session.setActiveSession(session);
        // A session created with a cached token is opened at once without showing the login
        // screen.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

            session.openForRead(new Session
                    .OpenRequest(activity)
                    .setCallback(this));
        }

        // Only fresh, failed or closed sessions start a login, and only when the network is up;
        // without a network a message is shown and the auth listener is never called.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {

            if (Utilities.isNetworkAvailable(activity)) {

                // A session that is neither open nor closed is opened directly; a closed one is
                // replaced through openActiveSession, whose true argument lets it show the login
                // screen.
                if (!session.isOpened() && !session.isClosed()) {

                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {

                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Each status change goes to facebookView; the state and exception arguments are not read.
     */
    @Override
    public void call(final Session session, SessionState state, Exception exception) {

        facebookView(session);
    }

    private OnABAuthListener authCallback;

    /**
     * On an open session it records the login, registers the access token with the server on a new
     * thread, and calls the auth listener straight away without waiting for that request. Each
     * callback in which the session is open repeats all three.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);

            Thread singleThread = new Thread(new Runnable() {


                @Override
                public void run() {

                    final AppsBuilderApplication app = (AppsBuilderApplication) activity
                            .getApplication();

                    HashMap<String, String> params = new HashMap<String, String>();

                    final String sUrl = app.getServer()
                            + String.format(
                            getString(R.string.facebook_register),
                            AppsBuilderApplication.getAppId());

                    params.put("token", session.getAccessToken());

                    // The server reply's "user_profile" value is stored as text; when it is
                    // missing, toString throws and the empty catch leaves the stored profile
                    // unchanged.
                    Utilities.getRemoteFile(getApplicationContext(), sUrl,
                            params,
                            new OnAsyncDownloadCompleteListener() {

                                @Override
                                public void onAsyncDownloadComplete(
                                        DownloadData response) {

                                    final String sResponse = response._result;

                                    try {

                                        JSONObject jResponse = new JSONObject(
                                                sResponse);

                                        app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile")
                                                .toString());
                                    } catch (Exception e) {

                                    }
                                }
                            }, false);
                }

            });
            singleThread.start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {

        }
    }

    /**
     * Clears the token and the preference flag only if there is an active session that is not
     * already closed.
     */
    public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            // Clears the stored token along with closing the session, so a later
            // facebookLoginClicked starts from a session without a loaded token.
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * With no beacons configured it reports SUCCESS at once; otherwise it syncs the configured
     * beacons into the local database and reports after the Bluetooth check.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {

        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);

        } else {

            // Uses the application context, but reads the same static tree that hasBeacons just
            // checked.
            JSONObject json = getJsonApp(this.getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                JSONObject ibeacon;

                Log.i("XXX", "beacon");

                List<Integer> ids = new ArrayList<Integer>();

                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();

                // Every stored beacon is disabled first, so rows whose id no longer appears in the
                // config end up disabled, while listed ones take their enabled flag from the
                // config.
                dbHelper.disableAllBeacons();

                Cursor cursor = dbHelper.getAllBeacons();
                // Collects the ids already stored, to choose between updating a row and adding a
                // new one.
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                }
                cursor.close();

                for (int x = 0; x < ibeacons.length(); x++) {
                    ibeacon = ibeacons.optJSONObject(x);

                    // A config entry without "id" gets 0 from optInt and is matched or added under
                    // 0.
                    if (ids.contains(ibeacon.optInt("id"))) {

                        dbHelper.updateBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));
                    } else {

                        dbHelper.addBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));

                    }
                }

                dbHelper.close();

                // The callback reports SUCCESS whatever boolean the Bluetooth check returns.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(boolean response) {
                        callback.callback(ABResult.SUCCESS);

                    }
                });

            }

        }

    }

    /**
     * Stores the profile as raw text; getUserProfile returns "" when none was stored.
     */
    public void setUserProfile(Context context, String userProfile) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit()
                .putString("user_profile", userProfile).commit();

    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * Counts a profile as present only when its text is longer than 3 characters: "" and "{}" give
     * false, while {"a":1} gives true.
     */
    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        return profile.length() > 3;
    }

}
