/*
 * Robolectric tests of DsgMessagingService notifications, NotificationCrypto previews and
 * NotificationReplyReceiver replies. Each test gets a fresh service with POST_NOTIFICATIONS
 * granted, feeds it RemoteMessages built from data maps, and reads the results from the shadow
 * NotificationManager. Encrypted previews are built here in the ECDH plus AES-GCM layout that
 * NotificationCrypto.decrypt opens. Reply tests run a local HttpServer that records each request,
 * fire the notification's Reply action as a broadcast, then poll until the receiver's worker
 * thread has cancelled or replaced the notification.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Conversation 42 matches the conversation field that replyAction pushes, so validUrl accepts
     * this URL.
     */
    static final String THREAD_URL = MainActivityTest.CHAT + "?conversation=42";
    private final Application app = RuntimeEnvironment.getApplication();
    private DsgMessagingService service;

    /**
     * Granted before every test so the service may post, and setupService gives each test its own
     * service.
     */
    @Before public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(DsgMessagingService.class);
    }

    /**
     * The data title is blank, so the expected title is the one passed to the RemoteMessage
     * constructor. The tap intent must open MainActivity with the url extra.
     */
    @Test public void plainPushShowsTitleBodyAndOpensItsUrl() {
        service.onMessageReceived(new RemoteMessage(
            Map.of("title", " ", "body", "Hello", "url", THREAD_URL), "Ada", "ignored"));
        Notification shown = latestNotification();
        assertEquals("Ada", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(shown, Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(THREAD_URL, tap.getStringExtra("url"));
    }

    /**
     * Decryption needs the identity saved through the bridge and a preview sealed for that
     * identity's public key. A preview sealed for another key, or any preview after the identity
     * is cleared, shows "New encrypted message" rather than the plain body.
     */
    @Test public void encryptedPreviewOpensWithTheSavedIdentityOnly() throws Exception {
        KeyPair identity = keyPair();
        KeyPair sender = keyPair();
        WebView web = Launch.webView(Launch.start());
        // The bridge is called while a chat page is loaded, since the next test shows it refuses
        // identities on other pages.
        web.loadUrl(MainActivityTest.CHAT);
        MainActivity.NativeBridge bridge = MainActivityTest.bridge(web);
        bridge.setNotificationIdentity(bundle(identity));
        assertEquals("See you at 9", previewText(sender, identity.getPublic(), "See you at 9"));
        assertEquals("New encrypted message",
            previewText(sender, keyPair().getPublic(), "See you at 9"));
        bridge.clearNotificationIdentity();
        assertEquals("New encrypted message",
            previewText(sender, identity.getPublic(), "See you at 9"));
    }

    /**
     * Three calls, none of which may store anything: one while other.example is loaded, one with a
     * readable bundle padded with 4000 extra characters, and one whose privateKey
     * NotificationCrypto cannot read.
     */
    @Test public void identityIsTakenOnlyFromTrustedPagesAndWhenReadable() throws Exception {
        WebView web = Launch.webView(Launch.start());
        MainActivity.NativeBridge bridge = MainActivityTest.bridge(web);
        String good = bundle(keyPair());
        web.loadUrl("https://other.example/");
        bridge.setNotificationIdentity(good);
        web.loadUrl(MainActivityTest.CHAT);
        bridge.setNotificationIdentity(new JSONObject(good).put("pad", "x".repeat(4000)).toString());
        bridge.setNotificationIdentity("{\"privateKey\":\"bm90IGEga2V5\"}");
        assertNull(app.getSharedPreferences("dsg", Context.MODE_PRIVATE)
            .getString("notification_identity", null));
    }

    /**
     * A Reply action needs a URL that validUrl accepts for conversation 42 and a numeric
     * recipient. A subpath such as /community-chat/room gets an action with one RemoteInput.
     * Conversation 43, the chat.example host, /community-chatter or recipient "seven" give no
     * action.
     */
    @Test public void replyActionOnlyForAMatchingConversationUrl() {
        assertEquals("Reply", replyAction(THREAD_URL, "7").title.toString());
        assertEquals(1, replyAction(MainActivityTest.CHAT + "/room?conversation=42", "7")
            .getRemoteInputs().length);
        for (String url : new String[]{MainActivityTest.CHAT + "?conversation=43",
            "https://chat.example/community-chat?conversation=42",
            "https://messaging.example/community-chatter?conversation=42"}) {
            assertNull(url, replyAction(url, "7"));
        }
        assertNull(replyAction(THREAD_URL, "seven"));
    }

    /**
     * The local server records path, cookie and content type first, then the JSON body. Thread 42
     * and viewer 7 come from the pushed message, the request id has 36 characters, and success
     * leaves no notification.
     */
    @Test public void replyIsPostedInTheWebSessionAndClearsTheNotification() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = server(200, received);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/community-chat?conversation=42";
        // The cookie is set for the exact reply URL, which is the URL the receiver reads cookies
        // for.
        CookieManager.getInstance().setCookie(url, "session=abc");
        try {
            sendReply(url, "On my way");
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("/api/staff-chat/notification-reply", "session=abc",
            "application/json"), received.subList(0, 3));
        JSONObject json = new JSONObject(received.get(3));
        assertEquals(42, json.getLong("thread"));
        assertEquals(7, json.getLong("viewer"));
        assertEquals("On my way", json.getString("text"));
        assertEquals(36, json.getString("requestId").length());
        assertTrue(notifications().isEmpty());
    }

    /**
     * A 500 answer and a blank reply both leave "Reply not sent". The blank reply makes no request
     * at all, and the notice's tap intent carries the reply URL.
     */
    @Test public void refusedOrBlankReplyLeavesANotSentNotification() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = server(500, received);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/community-chat?conversation=42";
        try {
            sendReply(url, "On my way");
            assertEquals("Reply not sent", text(latestNotification(), Notification.EXTRA_TITLE));
            received.clear();
            sendReply(url, "  ");
            assertTrue(received.isEmpty());
            assertEquals("Reply not sent", text(latestNotification(), Notification.EXTRA_TITLE));
            assertEquals(url, shadowOf(latestNotification().contentIntent).getSavedIntent()
                .getStringExtra("url"));
        } finally {
            server.stop(0);
        }
    }

    /** Pushes a message for conversation 42 and sends its Reply action to the given url. */
    private void sendReply(String url, String typed) {
        // Each reply starts from a freshly pushed message, so its action intent supplies the other
        // extras. Only url is swapped for the local server's.
        Notification.Action action = replyAction(THREAD_URL, "7");
        // A drop below this count means the receiver cancelled the notification.
        int before = notifications().size();
        Intent reply = new Intent(shadowOf(action.actionIntent).getSavedIntent()).putExtra("url", url);
        Bundle results = new Bundle();
        results.putCharSequence("paddy_reply_text", typed);
        // The typed text goes under paddy_reply_text, the key the receiver reads back.
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, results);
        app.sendBroadcast(reply);
        // Polls up to 500 times at 10 ms each, about 5 seconds, for a cancelled notification or
        // the failure notice. On timeout it returns silently, and the caller's assertions decide
        // the result.
        for (int i = 0; i < 500; i++) {
            Launch.idle(10);
            List<Notification> now = notifications();
            if (now.size() < before || !now.isEmpty() && "Reply not sent".equals(
                text(latestNotification(), Notification.EXTRA_TITLE))) return;
        }
    }

    private Notification.Action replyAction(String url, String recipient) {
        // Cancelling everything first makes latestNotification the one this push created.
        app.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Ada", "url", url,
            "conversation", "42", "recipientUserId", recipient), null, null));
        Notification shown = latestNotification();
        // A null result means the service attached no actions, which the tests read as no Reply
        // action.
        return shown.actions == null ? null : shown.actions[0];
    }

    /**
     * Builds a preview the way NotificationCrypto.decrypt expects it. The AES key is the ECDH
     * secret of the sender's private key and the recipient's public key. The payload is base64 of
     * the 12-byte IV followed by the ciphertext with its 128-bit tag.
     */
    private String previewText(KeyPair sender, PublicKey recipient, String text) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(sender.getPrivate());
        agreement.doPhase(recipient, true);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"),
            new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Map<String, String> data = new HashMap<>();
        data.put("encryptedPreview", Base64.encodeToString(
            ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP));
        data.put("senderPublicKey",
            Base64.encodeToString(sender.getPublic().getEncoded(), Base64.NO_WRAP));
        // A plain body is included, but the tests expect either the decrypted text or the fixed
        // notice, never this body.
        data.put("body", "server text");
        app.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(new RemoteMessage(data, null, null));
        return text(latestNotification(), Notification.EXTRA_TEXT);
    }

    /** Answers every request with the status, noting its path, cookie, content type and body. */
    private static HttpServer server(int status, List<String> received) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            received.add(exchange.getRequestHeaders().getFirst("Cookie"));
            received.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * secp256r1 is the P-256 curve that NotificationCrypto's identity keys use.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Builds the bundle form that NotificationCrypto reads: privateKey as unwrapped base64 PKCS#8,
     * plus userId 7.
     */
    static String bundle(KeyPair identity) throws Exception {
        return new JSONObject().put("privateKey", Base64.encodeToString(
            identity.getPrivate().getEncoded(), Base64.NO_WRAP)).put("userId", 7).toString();
    }

    static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(
            NotificationManager.class)).getAllNotifications();
    }

    static Notification latestNotification() {
        List<Notification> all = notifications();
        return all.get(all.size() - 1);
    }

    /**
     * String.valueOf turns a missing extra into "null" rather than throwing.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }
}
