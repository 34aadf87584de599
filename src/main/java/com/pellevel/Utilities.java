/*
 * Static helpers shared by the application. They cover network requests through one lazily created
 * Volley queue, device registration, reading the cached app JSON, and the login popup.
 * getRemoteFile is the single path for server traffic. registerDevice, checkForAppAuth and logout
 * each build a URL from app.getServer() and a string resource, then react in its callback, which
 * Volley delivers on the main thread. checkForAppAuth ties the view helpers together: it inflates
 * the login layout, adds it over the activity content and wires yes and no through
 * prepareRunnableAuth.
 */
package com.pellevel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pellevel.AppsBuilderApplication.ABResult;
import com.pellevel.AppsBuilderApplication.DownloadData;
import com.pellevel.AppsBuilderApplication.OnABAuthListener;
import com.pellevel.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.pellevel.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

    /**
     * The app JSON's file name inside the per-app cache folder; the tests write their fixture
     * under the same name.
     */
    private static final String CACHE_JSON_FILE = "app.json";

    /**
     * Created by the first getRemoteFile and kept for the life of the process; the tests stop it
     * and null this field between runs.
     */
    private static RequestQueue requestQueue;

    public static class FileRequestQueue {
    }

    /**
     * A GET when params is null, a form POST of params otherwise. The listener, when there is
     * one, gets the answer's body in _result, or null when the download failed.
     */
    public static void getRemoteFile(Context context, String url,
                                     final HashMap<String, String> params,
                                     final OnAsyncDownloadCompleteListener listener,
                                     boolean cache) {
        // One holder per request. _result is filled only on success, so on error the listener
        // receives the holder as it was created.
        final DownloadData data = new DownloadData();
        // The method depends on params alone: even an empty map makes a POST.
        StringRequest request = new StringRequest(
                params == null ? Request.Method.GET : Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        data._result = response;
                        if (listener != null)
                            listener.onAsyncDownloadComplete(data);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.onAsyncDownloadComplete(data);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return params;
            }
        };
        // Every call in this file passes false, so none of their answers comes from Volley's
        // cache.
        request.setShouldCache(cache);
        // The lock stops two concurrent first calls from creating two queues. The queue is built
        // from the application context, so it holds no activity.
        synchronized (Utilities.class) {
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Sends the device's details to the server and stores the id that it hands out.
     */
    public static void registerDevice(final Activity activity) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_id", activity.getString(R.string.app_id));
        // appsbuilderid is the id stored by an earlier registration; the id in the answer replaces
        // it.
        params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        params.put("model", String.valueOf(Build.MODEL));
        params.put("os", String.valueOf(Build.VERSION.RELEASE));
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device),
                params, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        // A failed request leaves _result unset, so the parse throws and the
                        // stored id is left as it was; the exception is only printed.
                        try {
                            AppsBuilderApplication.setAppsBuilderId(activity,
                                    new JSONObject(response._result).getString("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, false);
    }

    /**
     * The text of the cached app JSON, under the app's cache dir in the path_cache folder for the
     * app id; "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // path_cache is a format string that is filled with app_id to name the folder.
        File file = new File(new File(context.getCacheDir(), String.format(
                context.getString(R.string.path_cache), context.getString(R.string.app_id))),
                CACHE_JSON_FILE);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // optJSONObject returns null when mailing_list is absent or is not an object, so callers
        // must handle null.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    public static View inflateLoginView(Activity activity) {
        // Inflated without a parent, so the layout's root params are dropped; prepareDialogStyle
        // supplies new ones.
        return activity.getLayoutInflater().inflate(R.layout.login, null);
    }

    /**
     * Puts the popup over the activity's content, so that activity.findViewById finds its views.
     */
    public static void prepareDialogStyle(Activity activity, View popup) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(popup,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Yes runs yes; No hides the popup and runs no. A login popup shows its username and password
     * fields.
     */
    public static void prepareRunnableAuth(Activity activity, final View popup,
                                           final Runnable yes, final Runnable no, boolean login) {
        // Without login, the fields keep the visibility the layout gives them.
        if (login) {
            popup.findViewById(R.id.username).setVisibility(View.VISIBLE);
            popup.findViewById(R.id.password).setVisibility(View.VISIBLE);
        }
        popup.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // yes does not hide the popup, so it stays up until the runnable decides, as it
                // does on a wrong login.
                yes.run();
            }
        });
        popup.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is hidden but not removed from the content view.
                popup.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass and no keyboard to hide.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * SUCCESS at once when a user profile is stored; otherwise the login popup over the page, with
     * the page hidden while it is up. No answers FAILED.
     */
    public static void checkForAppAuth(final Activity activity, final View view,
                                       final OnABAuthListener callback, final boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // A stored profile skips the popup, and the callback then runs before this method returns.
        if (app.enabledUserProfile(activity)) {
            callback.onAuthListener(ABResult.SUCCESS);
            return;
        }
        final View popup = inflateLoginView(activity);
        prepareDialogStyle(activity, popup);
        ((TextView) popup.findViewById(R.id.message)).setText("Login");
        // view is null when there is no page to hide; only a successful login below makes it
        // visible again.
        if (view != null)
            view.setVisibility(View.INVISIBLE);

        Runnable yesClick = new Runnable() {

            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("username", ((EditText) popup.findViewById(R.id.username)).getText().toString());
                params.put("password", ((EditText) popup.findViewById(R.id.password)).getText().toString());
                // The login path is the login resource formatted with the app id, appended to the
                // server address.
                String sUrl = app.getServer() + String.format(
                        activity.getString(R.string.login), AppsBuilderApplication.getAppId());

                getRemoteFile(activity, sUrl, params, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        // profile stays null when the request failed, the answer was not JSON, or
                        // it had no user_profile; all three are treated as a wrong password.
                        Object profile = null;
                        try {
                            profile = new JSONObject(response._result).opt("user_profile");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (profile == null) {
                            // The popup stays up and the callback is not called, so the user can
                            // try again; RETRY only hides the bar, since no listener is given.
                            app.getAbMessageBar(activity, false).show(
                                    "Wrong username or password.", "RETRY", -1, null);
                            return;
                        }
                        // The profile is stored as text, then the auth timeout and the logout
                        // button are set, and only after that is the popup hidden and SUCCESS
                        // reported.
                        app.setUserProfile(activity, profile.toString());
                        app.setTimeoutAuthentication(activity);
                        app.setButtonLogout(activity, true, isHome);
                        popup.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        callback.onAuthListener(ABResult.SUCCESS);
                    }
                }, false);
            }
        };
        // The final true makes the username and password fields visible.
        prepareRunnableAuth(activity, popup, yesClick, new Runnable() {

            @Override
            public void run() {
                callback.onAuthListener(ABResult.FAILED);
            }
        }, true);
    }

    /**
     * Tells the server, then clears the stored profile and the logout button.
     */
    public static void logout(final Activity activity,
                              final OnAsyncDownloadCompleteListener listener) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String sUrl = app.getServer() + String.format(
                activity.getString(R.string.logout), AppsBuilderApplication.getAppId());

        // A null params makes this a GET.
        getRemoteFile(activity, sUrl, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                // The listener runs on error as well, so the local profile and button are cleared
                // whenever the request ends, whether or not the server accepted it.
                app.setUserProfile(activity, "");
                app.setButtonLogout(activity, false, false);
                if (listener != null)
                    listener.onAsyncDownloadComplete(response);
            }
        }, false);
    }

    /**
     * Answers whether the device's Bluetooth is on.
     */
    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
        // getDefaultAdapter returns null on a device without Bluetooth, which counts as off. The
        // listener is called at once, on the caller's thread.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
