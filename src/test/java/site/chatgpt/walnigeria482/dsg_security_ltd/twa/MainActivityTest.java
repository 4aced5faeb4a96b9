/*
 * Robolectric tests of MainActivity's WebView shell. Each test starts the activity through
 * Launch.start, then drives the WebViewClient, the DSGApp bridge or lifecycle calls directly. The
 * tests check which URLs load at launch and on new intents, which links stay in the WebView, back
 * navigation, the error and retry page, FLAG_SECURE handling, and how a cached push token reaches
 * pages. The request helper builds WebResourceRequests so client callbacks can run without a
 * network.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app_version value in this query is what bridgeReportsVersion expects getVersion to
     * return.
     */
    static final String START = "https://messaging.example/staff-chat-app?source=android&app_version=2.4.1";
    static final String CHAT = "https://messaging.example/community-chat";

    /**
     * Besides the start URL, this test expects the DSGApp bridge, the dsg_chat_messages channel, a
     * permission request with code 43, and FLAG_SECURE on from the start.
     */
    @Test public void launcherOpensStartPageWithBridgeAndChannel() {
        MainActivity activity = Launch.start();
        ShadowWebView web = shadowOf(Launch.webView(activity));
        assertEquals(START, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("DSGApp") instanceof MainActivity.NativeBridge);
        assertNotNull(activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("dsg_chat_messages"));
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Launch.secure(activity));
    }

    /**
     * The url extra, the link extra and the intent data are each accepted as the start URL. A host
     * that merely begins with messaging.example falls back to START. Later, a new intent with an
     * http URL is ignored, so CHAT/7 stays loaded.
     */
    @Test public void launchAndNewIntentLoadOnlyTrustedUrls() {
        assertEquals(CHAT, loaded(Launch.start(Launch.launcherIntent().putExtra("url", CHAT))));
        assertEquals(CHAT, loaded(Launch.start(Launch.launcherIntent().putExtra("link", CHAT))));
        assertEquals(CHAT, loaded(Launch.start(Launch.launcherIntent().setData(Uri.parse(CHAT)))));
        assertEquals(START, loaded(Launch.start(
            Launch.launcherIntent().putExtra("url", "https://messaging.example.evil.com/x"))));

        MainActivity activity = Launch.start();
        activity.onNewIntent(new Intent().putExtra("url", CHAT + "/7"));
        assertEquals(CHAT + "/7", loaded(activity));
        activity.onNewIntent(new Intent().putExtra("url", "http://messaging.example/x"));
        assertEquals(CHAT + "/7", loaded(activity));
    }

    /**
     * A false return from shouldOverrideUrlLoading keeps the load in the WebView, and an explicit
     * :443 counts as the same origin. http, another host, or port 8443 returns true and starts an
     * ACTION_VIEW intent for that URL, while the WebView stays on START.
     */
    @Test public void onlyTrustedHttpsLinksStayInTheWebView() {
        MainActivity activity = Launch.start();
        WebView web = Launch.webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(client.shouldOverrideUrlLoading(web, request(CHAT + "/3", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://messaging.example:443/a", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String outside : new String[]{"http://messaging.example/a",
            "https://other.example/a", "https://messaging.example:8443/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(outside, opened.getDataString());
        }
        assertEquals(START, loaded(activity));
    }

    /**
     * With history, back calls goBack exactly once and the activity stays. Without history, back
     * finishes the activity.
     */
    @Test public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = Launch.start();
        ShadowWebView web = shadowOf(Launch.webView(activity));
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void failedStartPageRetriesThreeTimesThenOffersRetry() {
        MainActivity activity = Launch.start();
        WebView web = Launch.webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A subframe error on START and a main-frame error on another host must both leave no
        // error page.
        client.onReceivedError(web, request(START, false), null);
        client.onReceivedError(web, request("https://other.example/", true), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // The first error names START and later ones name CHAT. After each of the first three
        // errors, the page has no Retry button, and the 3 seconds idled bring a reload of CHAT.
        // The fourth error shows the Retry button and reloads nothing, so about:blank stays
        // loaded.
        for (int attempt = 1; attempt <= 4; attempt++) {
            client.onReceivedError(web, request(attempt == 1 ? START : CHAT, true), null);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            // The error page is loaded with the origin root as its base URL.
            assertEquals("https://messaging.example/", page.baseUrl);
            assertEquals(attempt > 3, page.data.contains(">Retry</button>"));
            web.loadUrl("about:blank");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(attempt > 3 ? "about:blank" : CHAT, loaded(activity));
        }
        // A real page that finishes resets the count.
        client.onPageStarted(web, CHAT, null);
        // After four failures, the next error is expected to show the "Connecting" page again
        // instead of the Retry offer.
        client.onPageFinished(web, CHAT);
        client.onReceivedError(web, request(CHAT, true), null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Connecting"));
    }

    /**
     * START is expected without FLAG_SECURE and CHAT with it. For CHAT, the flag is already set at
     * onPageStarted, before the page finishes.
     */
    @Test public void screenshotProtectionFollowsPagesAndBridge() {
        MainActivity activity = Launch.start();
        WebView web = Launch.webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        MainActivity.NativeBridge bridge = bridge(web);
        client.onPageStarted(web, START, null);
        client.onPageFinished(web, START);
        assertFalse(Launch.secure(activity));
        client.onPageStarted(web, CHAT, null);
        assertTrue(Launch.secure(activity));
        web.loadUrl(CHAT);
        client.onPageFinished(web, CHAT);
        assertTrue(Launch.secure(activity));

        // Turning protection off through the bridge clears the flag. That choice survives pause
        // and resume even after the flag is added back by hand.
        bridge.setScreenshotProtection(false);
        assertFalse(Launch.secure(activity));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        activity.onPause();
        activity.onResume();
        assertFalse(Launch.secure(activity));

        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // A confirmed call with a UUID request id sets the flag and echoes enabled and requestId
        // back to the page as a script object.
        bridge.setScreenshotProtectionConfirmed(true, id);
        assertTrue(Launch.secure(activity));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
            .contains("{enabled:true,requestId:\"" + id + "\"}"));
        // A disable request with a non-UUID id, or one made once START is loaded, is expected to
        // leave FLAG_SECURE on.
        bridge.setScreenshotProtectionConfirmed(false, "not-a-uuid");
        web.loadUrl(START);
        bridge.setScreenshotProtectionConfirmed(false, id);
        assertTrue(Launch.secure(activity));
    }

    /**
     * The token comes from the messaging service and is only handed to the page on resume. While
     * other.example is loaded, no evaluated script mentions it.
     */
    @Test public void pushTokenIsCachedAndRegisteredFromTrustedPagesOnly() {
        MainActivity activity = Launch.start();
        WebView web = Launch.webView(activity);
        DsgMessagingService service = Robolectric.setupService(DsgMessagingService.class);
        service.onNewToken("token-\"7");
        web.loadUrl("https://other.example/");
        activity.onPause();
        activity.onResume();
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("token-"));
        web.loadUrl(CHAT);
        activity.onPause();
        activity.onResume();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch('/api/staff-chat/push-token'"));
        // The quote inside token-"7 checks that the token is written as an escaped string literal.
        assertTrue(script.contains("token:\"token-\\\"7\""));
    }

    @Test public void bridgeReportsVersion() {
        assertEquals("2.4.1", bridge(Launch.webView(Launch.start())).getVersion());
    }

    static String loaded(MainActivity activity) {
        return shadowOf(Launch.webView(activity)).getLastLoadedUrl();
    }

    static MainActivity.NativeBridge bridge(WebView web) {
        return (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("DSGApp");
    }

    /**
     * Only the URL and isForMainFrame vary between tests; the other request fields are fixed.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
