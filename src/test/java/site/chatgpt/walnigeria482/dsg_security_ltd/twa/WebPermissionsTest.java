/*
 * Robolectric tests of how the activity's WebChromeClient and native bridge answer a page's
 * requests for camera and microphone, location, files and contacts. Each test starts the activity
 * in launch and triggers a request. It then plays the user's side: click presses a button on the
 * shown dialog, and answer delivers Android's permission result for the permissions the activity
 * last asked for. WebRequest, Params and the Contacts provider supply the inputs, and WebRequest
 * records how each media request was settled.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPermissionsTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView web;
    private WebChromeClient chrome;

    @Before public void launch() {
        // Answered at launch, so that later requests are not cut short by a pending one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Launch.start();
        web = Launch.webView(activity);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test public void mediaIsGrantedForWhatAndroidAllowsToTrustedPagesOnly() {
        // A trusted origin asking for audio and video gets a dialog; accepting it asks Android for
        // RECORD_AUDIO and CAMERA under request code 41.
        WebRequest call = new WebRequest("https://messaging.example", AUDIO, VIDEO);
        chrome.onPermissionRequest(call);
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Only RECORD_AUDIO is held when the result arrives, so the page is granted audio alone
        // rather than all it asked for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(41, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{AUDIO}, call.granted);

        // With CAMERA not held and the result denied, the request is refused and a toast starting
        // "Permission was not granted." appears.
        WebRequest refused = new WebRequest("https://messaging.example", VIDEO);
        chrome.onPermissionRequest(refused);
        click(AlertDialog.BUTTON_POSITIVE);
        answer(41, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission was not granted."));

        // Declining with the negative button and dismissing the dialog both end in deny.
        WebRequest declined = new WebRequest("https://messaging.example", VIDEO);
        chrome.onPermissionRequest(declined);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.denied);
        WebRequest dismissed = new WebRequest("https://messaging.example", VIDEO);
        chrome.onPermissionRequest(dismissed);
        Launch.shownDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed.denied);

        // Audio is now held, so this request is granted at once with no dialog, while an origin
        // other than messaging.example is refused outright.
        WebRequest held = new WebRequest("https://messaging.example", AUDIO);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{AUDIO}, held.granted);
        WebRequest untrusted = new WebRequest("https://other.example", AUDIO);
        chrome.onPermissionRequest(untrusted);
        assertTrue(untrusted.denied);

        // The bridge's own media request uses the same code 41, and openAppSettings starts an
        // intent whose data is "package:" plus the app's package name.
        MainActivity.NativeBridge bridge = MainActivityTest.bridge(web);
        bridge.requestMediaPermissions();
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
        bridge.openAppSettings();
        assertEquals("package:" + app.getPackageName(),
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void locationIsAllowedAskedOrRefused() {
        List<String> answers = new ArrayList<>();
        // Each callback logs "origin allow retain". The untrusted origin is answered false false
        // at once; the trusted one, holding no location permission, triggers a request with code
        // 42.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example",
            (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        chrome.onGeolocationPermissionsShowPrompt("https://messaging.example",
            (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With only coarse location held, the pending prompt is allowed but not retained; once
        // fine location is held too, the next prompt is allowed and retained.
        answer(42, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://messaging.example",
            (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("https://other.example false false",
            "https://messaging.example true false", "https://messaging.example true true"), answers);
    }

    @Test public void fileChooserReturnsPickedFilesOrNull() {
        // Robolectric has no WebView provider: this one parses the chooser's result as the
        // platform's does, the picked file from the result's data.
        Object statics = proxy(WebViewFactoryProvider.Statics.class, args ->
            (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Every method of the provider proxy returns the statics proxy, so a lookup of statics
        // through the provider reaches the parser above.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
            proxy(WebViewFactoryProvider.class, args -> statics));
        List<Object> values = new ArrayList<>();
        // Each answer is stored as null or as a list, so the final check can compare arrays by
        // value.
        ValueCallback<Uri[]> page = value -> values.add(value == null ? null : List.of(value));
        chrome.onShowFileChooser(web, page, new Params());
        // Three calls get three answers in all. The second call arrives while the first chooser is
        // pending, and together with the cancelled result it accounts for the two leading nulls.
        // The OK result for the third call yields the picked uri.
        chrome.onShowFileChooser(web, page, new Params());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        Uri picked = Uri.parse("content://media/photo/1");
        chrome.onShowFileChooser(web, page, new Params());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(java.util.Arrays.asList(null, null, List.of(picked)), values);
    }

    @Test public void contactsSendUpTo500DistinctNumbersOrTheError() throws Exception {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        web.loadUrl("https://messaging.example/community-chat/contacts");
        MainActivity.NativeBridge bridge = MainActivityTest.bridge(web);
        bridge.requestContacts();
        // Declining the dialog sends one error event; accepting while READ_CONTACTS is denied
        // under code 44 sends another.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Contact access cancelled.", contactsEvent().getString("error"));

        bridge.requestContacts();
        click(AlertDialog.BUTTON_POSITIVE);
        answer(44, PackageManager.PERMISSION_DENIED);
        assertTrue(contactsEvent().getString("error").startsWith("Contacts permission was not granted"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        bridge.requestContacts();
        click(AlertDialog.BUTTON_POSITIVE);
        // The numbers arrive after the click, so the test idles in steps until an event with
        // phones appears, giving up after 500 tries.
        for (int i = 0; i < 500 && !contactsEvent().has("phones"); i++) Launch.idle(10);
        org.json.JSONArray phones = contactsEvent().getJSONArray("phones");
        // The provider gives 600 numbers, each twice with a blank or null between. The expected
        // list is the first 500 distinct numbers in order, blanks dropped.
        assertEquals(500, phones.length());
        assertEquals("+234 800 0", phones.getString(0));
        assertEquals("+234 800 1", phones.getString(1));
        assertEquals("+234 800 499", phones.getString(499));
    }

    /**
     * Takes the last script the page evaluated, checks it is a paddy-contacts event, and cuts out
     * the detail object. The +8 skips "{detail:" and the final four characters drop "}));", so
     * ...{detail:{"error":"x"}})); leaves {"error":"x"}.
     */
    private JSONObject contactsEvent() throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('paddy-contacts',{detail:"));
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 4));
    }

    /**
     * Every method of the built object, whatever its name, returns answer applied to the call's
     * arguments.
     */
    private static Object proxy(Class<?> type, java.util.function.Function<Object[], Object> answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, method, args) -> answer.apply(args));
    }

    /**
     * Idling the main looper runs work the button handler posted, so its effects show in the next
     * assertion.
     */
    private void click(int button) {
        Launch.shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Results are matched by position to the permissions the activity last requested, as Android
     * reports them after its prompt.
     */
    private void answer(int requestCode, int... results) {
        activity.onRequestPermissionsResult(requestCode,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
    }

    /** Phone rows with each number twice, blanks between them, and more than 500 numbers. */
    private static class Contacts extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String order) {
            // The cursor takes the caller's columns but each row has one value, so it fits a
            // one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < 600; i++) {
                cursor.addRow(new Object[]{"+234 800 " + i});
                cursor.addRow(new Object[]{i % 2 == 0 ? " " : null});
                cursor.addRow(new Object[]{"+234 800 " + i});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Records grant or deny for the assertions; granted stays null until grant is called.
     */
    private static class WebRequest extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        WebRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Asks for several images; createIntent builds the GET_CONTENT intent the file chooser test
     * checks for.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }
}
