/*
 * Hosts one full-screen WebView for a chat site on a single HTTPS host and links it to Android
 * features: runtime permissions for camera, microphone, location and contacts, file picking,
 * push-token registration and blocking screenshots of the window. onCreate builds the view and its
 * two clients, but the first page only loads once PaddyOriginMigration.prepare calls back with
 * success. Shared fields hold one outstanding request each (web media, geolocation, file chooser,
 * contacts) until onRequestPermissionsResult or the chooser launcher settles it, keyed by request
 * code. Page scripts reach native code through NativeBridge, and most of its methods act only
 * while the current URL passes isTrusted.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * The only host that isTrusted and shouldOverrideUrlLoading accept; it is matched in any
     * letter case and only over HTTPS on the default port.
     */
    private static final String TRUSTED_HOST = "messaging.example";
    /**
     * First page when the launch intent carries no trusted URL, and the starting value of
     * migrationDestination.
     */
    private static final String START_URL = "https://messaging.example/staff-chat-app?source=android&app_version=2.4.1";
    /**
     * Shared by the web page's media prompt and NativeBridge.requestMediaPermissions; the result
     * only takes effect while pendingWebPermission is set.
     */
    private static final int MEDIA_REQUEST = 41;
    private WebView webView;
    /**
     * Held with locationOrigin while the system location prompt (code 42) is open; both are
     * cleared after the callback is invoked once.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    /**
     * Each chooser callback is answered once, with picked URIs or null, and then dropped.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The single web media request waiting on the explanation dialog or the system prompt; a newer
     * request denies it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Loaded from preferences at start and refreshed by Firebase, then re-sent to the page after
     * each trusted load and each resume.
     */
    private String pushToken;
    /**
     * Becomes true once prepare succeeds; until then onNewIntent only records the destination
     * instead of loading it.
     */
    private boolean originReady = false;
    /**
     * URL the first load uses after prepare succeeds; a trusted notification intent may replace it
     * before that.
     */
    private String migrationDestination = START_URL;
    /**
     * Stops requestContacts from opening a second dialog while one contacts flow is running;
     * contactsResult or readPhoneContacts clears it.
     */
    private boolean contactsPending = false;
    /**
     * Counts consecutive main-frame failures on the trusted host; it picks the recovery message,
     * the retry delay and whether to retry, and resets when a real trusted page finishes.
     */
    private int pageRetryCount = 0;
    /**
     * True while the local recovery HTML is showing, so that page finishing neither resets the
     * retry count nor registers the push token.
     */
    private boolean showingRecovery = false;
    /**
     * Last value applied to FLAG_SECURE, which onResume reapplies.
     */
    private boolean screenshotProtected = true;
    /**
     * parseResult turns the picker's result code and intent into the Uri array the page waits for,
     * or null when the picker was cancelled.
     */
    private final ActivityResultLauncher<Intent> fileChooser = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (fileChooserCallback == null) return;
            Uri[] data = WebChromeClient.FileChooserParams.parseResult(
                result.getResultCode(), result.getData());
            fileChooserCallback.onReceiveValue(data);
            // Cleared so a later chooser cannot answer a callback that was already used.
            fileChooserCallback = null;
        });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screenshots are blocked before any content shows; onPageFinished lifts this only on
        // pages that are not chat pages.
        applyScreenshotProtection(true);
        // Draws edge to edge, so the inset listener below must pad the root by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Pads the root by system bars, display cutout and keyboard so the WebView sits inside
        // them, then reports those insets as consumed so children do not apply them again. For
        // example, a keyboard 800 px tall sets bottom padding to 800 and the page shrinks above
        // it.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, input) -> {
            int mask = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime();
            Insets padding = input.getInsets(mask);
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            return new WindowInsetsCompat.Builder(input)
                .setInsets(mask, Insets.NONE).build();
        });
        // Requests an inset pass now so the padding is in place before the first layout.
        ViewCompat.requestApplyInsets(root);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setGeolocationEnabled(true);
        // Adds an app token to the default user agent, which pages see in navigator.userAgent and
        // request headers.
        webView.getSettings().setUserAgentString(
            webView.getSettings().getUserAgentString() + " DSGChat/2.4.1");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Exposes NativeBridge to page scripts as window.DSGApp.
        webView.addJavascriptInterface(new NativeBridge(), "DSGApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(
                WebView v, String u, Bitmap icon
            ) {
                // Every navigation starts with screenshots blocked again.
                applyScreenshotProtection(true);
                // The recovery HTML uses the site root as its base URL, so its start reports path
                // "/" and keeps recovery mode on; any other trusted page ends it.
                if (isTrusted(u)
                    && !"/".equals(Uri.parse(u).getPath())) {
                    showingRecovery = false;
                }
            }

            @Override public void onPageFinished(
                WebView v, String u
            ) {
                if (!showingRecovery && isTrusted(u)) {
                    pageRetryCount = 0;
                }
                // Chat pages keep the flag set at onPageStarted; any other finished page lifts it.
                if (!chatPage(u)) applyScreenshotProtection(false);
                // Writes cookies to storage after each load.
                CookieManager.getInstance().flush();
                // The registration fetch runs inside the page with its same-origin cookies, so it
                // is repeated on each finished trusted page.
                if (!showingRecovery && pushToken != null && isTrusted(u)) {
                    registerPushToken(pushToken);
                }
            }

            // Shows a local recovery page and retries automatically up to three times.
            @Override public void onReceivedError(
                WebView v, WebResourceRequest r, WebResourceError e
            ) {
                // Subresource failures and failures off the trusted host are left to the WebView's
                // own handling.
                if (!r.isForMainFrame()
                    || !isTrusted(r.getUrl().toString())) return;
                // A failed /staff-chat-app load is retried at /community-chat; any other trusted
                // URL is retried as it was. For example, if START_URL fails, every retry goes to
                // /community-chat.
                String destination = "/staff-chat-app".equals(
                    r.getUrl().getPath())
                    ? "https://messaging.example/community-chat"
                    : r.getUrl().toString();
                pageRetryCount++;
                showingRecovery = true;
                // Counts 1 to 3 show the connecting text and schedule a retry; from count 4 the
                // page shows a manual Retry button instead, and no timer is set.
                String message = pageRetryCount <= 3
                    ? "Connecting to Paddy..."
                    : "Paddy could not connect. Check your internet and tap Retry.";
                String recovery = "<!doctype html>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<style>body{font:17px Arial;background:#0b4438;color:white;"
                    + "display:grid;place-items:center;min-height:90vh;text-align:center;"
                    + "padding:20px}button{border:0;border-radius:12px;background:#e6bd45;"
                    + "padding:15px 30px;font-size:17px}</style><main><h1>Paddy</h1><p>"
                    + message + "</p>"
                    + (pageRetryCount > 3
                    ? "<button onclick=\"location.href='/community-chat'\">Retry</button>"
                    : "")
                    + "</main>";
                // The trusted root as base URL makes the button's relative link resolve on the
                // trusted host, so it stays inside the WebView.
                v.loadDataWithBaseURL("https://messaging.example/",
                    recovery, "text/html", "UTF-8", null);
                if (pageRetryCount <= 3) {
                    // The delay grows by 850 ms per attempt: 850, 1700 and 2550 ms for counts 1 to
                    // 3, so the 3000 ms cap is not reached. The retry is skipped if the activity
                    // is finishing or destroyed.
                    v.postDelayed(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        // Cleared before loading so the retried page can reset the counter when it
                        // finishes.
                        showingRecovery = false;
                        v.loadUrl(destination);
                    }, Math.min(3000, pageRetryCount * 850L));
                }
            }

            @Override public boolean shouldOverrideUrlLoading(
                WebView v, WebResourceRequest r
            ) {
                Uri uri = r.getUrl();
                // Same test as isTrusted: trusted links stay in the WebView, and anything else,
                // including other schemes, goes to an outside app or is dropped silently if none
                // can handle it.
                if ("https".equals(uri.getScheme())
                    && TRUSTED_HOST.equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)) {
                    return false;
                }
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Handled on the UI thread, where handleWebPermission builds its dialog.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> handleWebPermission(request));
            }

            @Override public void onPermissionRequestCanceled(
                PermissionRequest request
            ) {
                // Only the request still waiting is dropped, so a newer pending request is kept.
                if (pendingWebPermission == request) pendingWebPermission = null;
            }
            @Override public boolean onShowFileChooser(
                WebView v, ValueCallback<Uri[]> cb, FileChooserParams p
            ) {
                // An older chooser still open gets null before it is replaced, so it is not left
                // waiting.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = cb;
                // createIntent builds a picker from the page's accept types; if no app can handle
                // it, the page gets null at once.
                try { fileChooser.launch(p.createIntent()); }
                catch (ActivityNotFoundException ignored) {
                    cb.onReceiveValue(null);
                    fileChooserCallback = null;
                }
                // Returning true tells the WebView the chooser is handled and the callback will be
                // answered.
                return true;
            }

            @Override public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback cb
            ) {
                // Untrusted origins are refused without a prompt. Trusted ones are granted and
                // remembered when fine location is already held; otherwise the system prompt with
                // code 42 decides.
                if (!isTrusted(origin)) {
                    cb.invoke(origin, false, false);
                } else if (has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    cb.invoke(origin, true, true);
                } else {
                    locationCallback = cb;
                    locationOrigin = origin;
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 42);
                }
            }
        });

        // Android 13 and later make notifications a runtime permission; code 43 has no branch in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 43);
        }
        DsgMessagingService.ensureChannel(this);
        // The cached token lets registration run on the first page load, before Firebase answers.
        pushToken = getSharedPreferences("dsg", MODE_PRIVATE)
            .getString("fcm_token", null);
        // A fresh token replaces the cached one and is sent at once if a trusted page is showing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            pushToken = token;
            getSharedPreferences("dsg", MODE_PRIVATE).edit()
                .putString("fcm_token", token).apply();
            registerPushToken(token);
        });
        // A trusted notification or deep-link URL becomes the first page instead of START_URL.
        String requested = notificationUrl(getIntent());
        migrationDestination = requested != null && isTrusted(requested)
            ? requested : START_URL;
        // Nothing loads until prepare reports success; on failure the dialog only lets the user
        // close the activity.
        PaddyOriginMigration.prepare(this, () -> {
            originReady = true;
            webView.loadUrl(migrationDestination);
        }, () -> {
            new AlertDialog.Builder(this)
                .setTitle("Paddy device recovery")
                .setMessage("Your existing device keys could not be recovered yet. Your old app data has been kept. Restart Paddy to retry; do not uninstall or clear app storage.")
                .setPositiveButton("Close", (dialog, item) -> finish()).show();
        });
    }

    /**
     * Maps each requested web resource to the Android permission it needs. For example, a page
     * asking for audio and video while only the camera is held gives needed = [RECORD_AUDIO];
     * after the dialog and the system prompt, grantAllowedMedia grants whatever is held by then.
     */
    private void handleWebPermission(PermissionRequest request) {
        if (!isTrusted(request.getOrigin().toString())) {
            request.deny();
            return;
        }
        List<String> needed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && !has(Manifest.permission.RECORD_AUDIO)) {
                needed.add(Manifest.permission.RECORD_AUDIO);
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                && !has(Manifest.permission.CAMERA)) {
                needed.add(Manifest.permission.CAMERA);
            }
        }
        if (needed.isEmpty()) {
            grantAllowedMedia(request);
            return;
        }
        // Only one request waits at a time, so the older one is denied.
        if (pendingWebPermission != null) pendingWebPermission.deny();
        pendingWebPermission = request;
        // Continue leaves pendingWebPermission set; onRequestPermissionsResult with MEDIA_REQUEST
        // resolves it. Cancelling or "Not now" denies it at once.
        new AlertDialog.Builder(this)
            .setTitle("Allow secure communication")
            .setMessage("Paddy needs microphone access for voice notes and calls, and camera access for video calls. Android will ask for only the permissions needed now.")
            .setNegativeButton("Not now", (dialog, which) -> {
                request.deny();
                pendingWebPermission = null;
            })
            .setOnCancelListener(dialog -> {
                request.deny();
                pendingWebPermission = null;
            })
            .setPositiveButton("Continue", (dialog, which) ->
                requestPermissions(needed.toArray(new String[0]), MEDIA_REQUEST))
            .show();
    }

    /**
     * Dispatches on the request code: 44 for contacts, 42 for location, MEDIA_REQUEST for media.
     * Each branch reads the live permission state; only the media toast also looks at the results
     * array.
     */
    @Override public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == 44) {
            if (has(Manifest.permission.READ_CONTACTS)) readPhoneContacts();
            else contactsResult(null,
                "Contacts permission was not granted. You can enter a number manually.");
            return;
        }
        // Coarse location alone is enough. Retain is false, so the origin is asked again next
        // time.
        if (requestCode == 42 && locationCallback != null) {
            locationCallback.invoke(locationOrigin,
                has(Manifest.permission.ACCESS_FINE_LOCATION)
                    || has(Manifest.permission.ACCESS_COARSE_LOCATION),
                false);
            locationCallback = null;
            locationOrigin = null;
        }
        if (requestCode == MEDIA_REQUEST && pendingWebPermission != null) {
            // An empty result array, as from an interrupted request, counts as refused. Otherwise
            // every returned permission must be granted. Either way, what is held now is granted.
            boolean granted = results.length > 0;
            for (int result : results)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            grantAllowedMedia(pendingWebPermission);
            if (!granted) {
                Toast.makeText(this,
                    "Permission was not granted. You can enable it in Android Settings > Apps > Paddy > Permissions.",
                    Toast.LENGTH_LONG).show();
            }
            pendingWebPermission = null;
        }
    }

    private boolean has(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts only https, TRUSTED_HOST in any case, and either no port or 443, so a URL on port
     * 8443 fails. Any exception from parsing yields false.
     */
    static boolean isTrusted(String url) {
        try {
            Uri uri = Uri.parse(url);
            return "https".equals(uri.getScheme())
                && TRUSTED_HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Injects a script into the current trusted page that POSTs the token, ANDROID_ID and platform
     * to the site's push-token endpoint with same-origin cookies. A failure or non-OK response
     * retries every 10 s, up to 12 attempts. The timer lives on window, so a new injection cancels
     * the pending retry instead of stacking a second loop.
     */
    private void registerPushToken(String token) {
        if (webView == null || !isTrusted(webView.getUrl())) return;
        String deviceId = Settings.Secure.getString(
            getContentResolver(), Settings.Secure.ANDROID_ID);
        // Values go through quote so quotes and backslashes in them stay inside the JavaScript
        // string literal.
        String script = "(function(){"
            + "clearTimeout(window.__paddyPushTimer);"
            + "let attempts=0;"
            + "const send=()=>{fetch('/api/staff-chat/push-token',{method:'POST',"
            + "credentials:'same-origin',headers:{'Content-Type':'application/json'},"
            + "body:JSON.stringify({action:'register',token:" + quote(token)
            + ",deviceId:" + quote(deviceId == null ? "android-device" : deviceId)
            + ",platform:'android',appVersion:'2.4.1'})})"
            + ".then(r=>{if(!r.ok&&++attempts<12)"
            + "window.__paddyPushTimer=setTimeout(send,10000)})"
            + ".catch(()=>{if(++attempts<12)"
            + "window.__paddyPushTimer=setTimeout(send,10000)});};"
            + "send();})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Grants only the requested resources whose Android permission is held now, and denies if none
     * are. It serves both the immediate path and the path after the system prompt.
     */
    private void grantAllowedMedia(PermissionRequest request) {
        List<String> allowed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && has(Manifest.permission.RECORD_AUDIO)) {
                allowed.add(resource);
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                && has(Manifest.permission.CAMERA)) {
                allowed.add(resource);
            }
        }
        if (allowed.isEmpty()) request.deny();
        else request.grant(allowed.toArray(new String[0]));
    }

    /**
     * The "url" extra is tried first, then "link", then the intent data. The first non-null value
     * wins and is dropped unless trusted, so an untrusted "url" does not fall through to "link".
     */
    private String notificationUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url == null) url = intent.getStringExtra("link");
        if (url == null && intent.getData() != null) {
            url = intent.getData().toString();
        }
        return url != null && isTrusted(url) ? url : null;
    }

    /**
     * Before migration finishes, the URL is queued as the first destination instead of being
     * loaded.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String destination = notificationUrl(intent);
        if (destination != null && webView != null) {
            if (originReady) webView.loadUrl(destination);
            else migrationDestination = destination;
        }
    }

    /**
     * Reapplies the last screenshot state. It prefers the stored token, falls back to the one in
     * memory, and resends it to the current page.
     */
    @Override protected void onResume() {
        super.onResume();
        applyScreenshotProtection(screenshotProtected);
        if (webView != null) {
            webView.onResume();
            String token = getSharedPreferences("dsg", MODE_PRIVATE)
                .getString("fcm_token", pushToken);
            pushToken = token;
            if (token != null) registerPushToken(token);
        }
    }

    @Override protected void onPause() {
        // Writes cookies to storage before the activity pauses.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * Escapes backslashes first, then double quotes, and wraps the result in double quotes; for
     * example a"b becomes "a\"b".
     */
    private String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Steps back through WebView history before leaving the activity.
     */
    @Override public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Contacts go only to the trusted /community-chat/contacts page; this is checked before
     * reading and again before delivering.
     */
    private boolean contactsPage() {
        String current = webView.getUrl();
        return current != null && isTrusted(current)
            && "/community-chat/contacts".equals(Uri.parse(current).getPath());
    }

    /**
     * Always clears contactsPending on the UI thread. It then sends either {error} or {phones} as
     * the detail of a paddy-contacts event, unless the activity is closing or the page has moved
     * away.
     */
    private void contactsResult(JSONArray phones, String error) {
        runOnUiThread(() -> {
            contactsPending = false;
            if (isFinishing() || isDestroyed() || !contactsPage()) return;
            JSONObject result = new JSONObject();
            try {
                if (error != null) result.put("error", error);
                else result.put("phones", phones);
            } catch (Exception ignored) { return; }
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('paddy-contacts',"
                + "{detail:" + result.toString() + "}));", null);
        });
    }

    /**
     * Reads on a background thread. The LinkedHashSet keeps first-seen order and drops exact
     * duplicates, up to 500 numbers; a number saved under two contacts appears once.
     */
    private void readPhoneContacts() {
        if (!contactsPage()) {
            contactsPending = false;
            return;
        }
        new Thread(() -> {
            Set<String> phones = new LinkedHashSet<>();
            try (Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext() && phones.size() < 500) {
                        String value = cursor.getString(0);
                        if (value != null && !value.trim().isEmpty()) {
                            phones.add(value);
                        }
                    }
                }
                // Success and failure both go through contactsResult, which moves back to the UI
                // thread.
                contactsResult(new JSONArray(phones), null);
            } catch (Exception ignored) {
                contactsResult(null,
                    "Unable to read phone contacts. Check Paddy's Contacts permission.");
            }
        }).start();
    }

    private void applyScreenshotProtection(boolean enabled) {
        // Stored so onResume can restore the same state.
        screenshotProtected = enabled;
        if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Chat pages are trusted URLs at or below /community-chat or /portal/chat.
     * "/community-chatroom" does not match, because the prefix test includes the slash.
     */
    private boolean chatPage(String url) {
        if (url == null || !isTrusted(url)) return false;
        String path = Uri.parse(url).getPath();
        return path != null
            && (path.equals("/community-chat")
                || path.startsWith("/community-chat/")
                || path.equals("/portal/chat")
                || path.startsWith("/portal/chat/"));
    }

    /**
     * Bridge methods run on a WebView background thread, so the ones that touch views or the
     * window move to the UI thread; the trust check uses the URL at that moment.
     */
    public class NativeBridge {
        @JavascriptInterface public void setNotificationIdentity(String bundle) {
            // Null bundles and bundles over 4000 characters are ignored before moving to the UI
            // thread.
            if (bundle == null || bundle.length() > 4000) return;
            runOnUiThread(() -> {
                if (!isTrusted(webView.getUrl())) return;
                try { NotificationCrypto.save(MainActivity.this, bundle); }
                catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void clearNotificationIdentity() {
            runOnUiThread(() -> {
                if (isTrusted(webView.getUrl())) NotificationCrypto.clear(MainActivity.this);
            });
        }

        /**
         * Acts only after migration has succeeded, and passes the bundle to restoreToMainFrame.
         */
        @JavascriptInterface public void restoreNotificationIdentity(String bundle) {
            runOnUiThread(() -> {
                if (originReady && webView != null && isTrusted(webView.getUrl())) {
                    PaddyOriginMigration.restoreToMainFrame(
                        MainActivity.this, webView, bundle);
                }
            });
        }

        @JavascriptInterface public void setScreenshotProtection(boolean enabled) {
            runOnUiThread(() -> {
                if (webView != null && isTrusted(webView.getUrl())) {
                    applyScreenshotProtection(enabled);
                }
            });
        }

        // The request id must look like a UUID; it is echoed back in the confirmation event.
        @JavascriptInterface public void setScreenshotProtectionConfirmed(
            boolean enabled, String requestId
        ) {
            // Only hex digits and hyphens pass, 36 characters in total, so quote leaves the id
            // unchanged when echoing it.
            if (requestId == null
                || !requestId.matches("[a-fA-F0-9-]{36}")) return;
            runOnUiThread(() -> {
                // Unlike setScreenshotProtection, this requires a chat page. It confirms by
                // dispatching paddy-screenshot-protection with the same id.
                if (webView == null || !chatPage(webView.getUrl())) return;
                applyScreenshotProtection(enabled);
                String script = "window.dispatchEvent(new CustomEvent('paddy-screenshot-protection',{detail:{enabled:"
                    + enabled + ",requestId:" + quote(requestId) + "}}));";
                webView.evaluateJavascript(script, null);
            });
        }

        @JavascriptInterface public void requestMediaPermissions() {
            // Asks for both permissions. The result is applied only if a web media request is
            // pending.
            runOnUiThread(() -> requestPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, MEDIA_REQUEST));
        }

        @JavascriptInterface public String getVersion() { return "2.4.1"; }

        @JavascriptInterface public void requestContacts() {
            // Works only on the contacts page and one flow at a time. Continue reads at once if
            // READ_CONTACTS is held, or else asks with code 44 and onRequestPermissionsResult
            // carries on. Cancel and dismissal send an error event, which also clears
            // contactsPending.
            runOnUiThread(() -> {
                if (!contactsPage() || contactsPending) return;
                contactsPending = true;
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Find contacts on Paddy")
                    .setMessage("Paddy will read up to 500 phone numbers and send them to Paddy to find registered users. Contact names are not uploaded, and the number list is not saved on the server.")
                    .setPositiveButton("Continue", (dialog, which) -> {
                        if (has(Manifest.permission.READ_CONTACTS)) readPhoneContacts();
                        else requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 44);
                    })
                    .setNegativeButton("Cancel", (dialog, which) ->
                        contactsResult(null, "Contact access cancelled."))
                    .setOnCancelListener(dialog ->
                        contactsResult(null, "Contact access cancelled."))
                    .show();
            });
        }

        @JavascriptInterface public void openAppSettings() {
            // Opens this app's system details screen, where permissions can be changed.
            runOnUiThread(() -> startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        }
    }
}
