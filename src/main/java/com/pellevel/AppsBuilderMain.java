/*
 * Launches the app. It shows a placeholder home view, asks the application to initialise, and runs
 * a fixed chain of start-up steps in the mode callback. PUSH mode, or an app JSON that fails the
 * integrity check, stops the chain before any step runs. Otherwise auth is checked, then beacons,
 * the mailing list and the promo popup run one after another, each started only from the previous
 * step's completion callback. The chain ends with the home page's auth check, whose result is only
 * logged. No step looks at the result it is handed, so a failed step still lets the next one run.
 */
package com.pellevel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pellevel.AppsBuilderApplication.ABMode;
import com.pellevel.AppsBuilderApplication.ABResult;

/**
 * The launcher: initialises the application and, on DEMO or RELEASE, runs the start-up chain,
 * each step started from the previous one's callback.
 */
public class AppsBuilderMain extends Activity {

    private static final String TAG = AppsBuilderMain.class.getSimpleName();

    /**
     * Receives the mode that app.init settles on; its callback is the entry point to the whole
     * start-up chain.
     */
    public static interface OnABModeListener {
        public abstract void callback(ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home page's view, which checkAuthApp hides while its login popup is up.
        final View home = new View(this);
        setContentView(home);

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        final Activity activity = this;
        app.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {
                Log.i(TAG, "mode " + mode);
                // The || short-circuits, so in PUSH mode the app JSON is neither read nor checked.
                if (mode == ABMode.PUSH || app.checkForIntegrity(activity,
                        AppsBuilderApplication.getJsonApp(activity)) == ABResult.FAILED) {
                    return;
                }
                // checkForAuth is called without a callback, so beacons starts as soon as it
                // returns.
                app.checkForAuth(activity);
                app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                    @Override
                    public void callback(ABResult result) {
                        app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                            @Override
                            public void callback(ABResult result) {
                                app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                                    @Override
                                    public void callback(ABResult result) {
                                        // The app JSON is read again here. The final true is the
                                        // home flag, and home is the view that stays hidden while
                                        // a login popup is up.
                                        app.checkAuthApp(activity, home,
                                                AppsBuilderApplication.getJsonApp(activity),
                                                new AppsBuilderApplication.OnABAuthListener() {

                                                    @Override
                                                    public void onAuthListener(ABResult result) {
                                                        Log.i(TAG, "home auth " + result);
                                                    }
                                                }, true);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}
