package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts MainActivity under Robolectric as Android's launcher does, with an optional url extra
 * (-Durl=...), and prints what it shows: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void print() {
        Intent intent = launcherIntent();
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        MainActivity activity = start(intent);
        AlertDialog dialog = shownDialog();
        System.out.println(dialog != null ? "dialog: " + shadowOf(dialog).getTitle()
            : "loaded: " + shadowOf(webView(activity)).getLastLoadedUrl());
        System.out.println("FLAG_SECURE: " + (secure(activity) ? "on" : "off"));
    }

    static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static MainActivity start() {
        return start(launcherIntent());
    }

    /** Launches the activity and waits until the device-key move has let a page load, or failed. */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && shadowOf(webView(activity)).getLastLoadedUrl() == null
            && shownDialog() == null; i++) {
            idle(10);
        }
        return activity;
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Lets worker threads run for the given time, then runs what they posted to the UI thread. */
    static void idle(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
