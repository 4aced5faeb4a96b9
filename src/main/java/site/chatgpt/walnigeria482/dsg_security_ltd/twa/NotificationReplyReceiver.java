/*
 * Checks a notification's chat URL against a conversation and sends an inline reply as a JSON POST
 * that carries the web session's cookie. validUrl tests whether a URL fits a given conversation.
 * onReceive reads the typed text and the reply intent's extras, takes the cookie for the URL, and
 * hands the request to a worker thread under goAsync. A 2xx answer cancels the notification by its
 * id. A blank reply, any other status or any exception instead replaces the notification with a
 * "Reply not sent" notice that opens the chat.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends an inline reply typed into a message notification in the user's web session. */
public class NotificationReplyReceiver extends BroadcastReceiver {
    /** A trusted chat URL, /community-chat or below, whose conversation parameter names the thread. */
    static boolean validUrl(String url, long conversation) {
        // The origin check comes first, so the path and query tests below only see URLs that
        // MainActivity.isTrusted accepts.
        if (!MainActivity.isTrusted(url)) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // The path must be exactly /community-chat or continue with a slash, so /community-chatter
        // fails. The conversation query must equal the number's decimal form: conversation 42
        // needs ?conversation=42, and 43 or a missing parameter fails.
        return path != null
            && (path.equals("/community-chat") || path.startsWith("/community-chat/"))
            && String.valueOf(conversation).equals(uri.getQueryParameter("conversation"));
    }

    @Override public void onReceive(Context context, Intent intent) {
        // RemoteInput results are null when the intent carries none. The text then becomes empty,
        // which the worker treats as a failed send without posting.
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = input == null ? null : input.getCharSequence("paddy_reply_text");
        String text = typed == null ? "" : typed.toString();
        String url = intent.getStringExtra("url");
        // The id defaults to 0 when no notificationId extra is set. The same id is either
        // cancelled or reused for the failure notice, so the notice takes the original's place.
        int id = intent.getIntExtra("notificationId", 0);
        // The cookie is read here, on the main thread; only the request runs off it.
        String cookie = CookieManager.getInstance().getCookie(url);
        // goAsync keeps the broadcast alive after onReceive returns. Every path through the thread
        // ends at pending.finish.
        PendingResult pending = goAsync();
        new Thread(() -> {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            boolean sent = false;
            try {
                // A whitespace-only reply short-circuits before post, so no request is made and
                // sent stays false. Missing thread or viewer extras go out as 0.
                sent = !text.trim().isEmpty() && post(url, cookie, new JSONObject()
                    .put("thread", intent.getLongExtra("thread", 0))
                    .put("viewer", intent.getLongExtra("viewer", 0))
                    .put("requestId", intent.getStringExtra("requestId"))
                    .put("text", text).toString());
            } catch (Exception ignored) {}
            if (sent) manager.cancel(id);
            else {
                DsgMessagingService.ensureChannel(context);
                // Reusing id replaces the original notification. Tapping the notice opens the same
                // chat URL through DsgMessagingService.openChat.
                manager.notify(id, new NotificationCompat.Builder(context, DsgMessagingService.CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle("Reply not sent")
                    .setContentText("Your reply was not sent. Tap to open the chat.")
                    .setAutoCancel(true)
                    .setContentIntent(DsgMessagingService.openChat(context, url))
                    .build());
            }
            pending.finish();
        }).start();
    }

    /** POSTs the reply to the url's own origin; true on a 2xx answer. */
    private static boolean post(String url, String cookie, String json) throws Exception {
        Uri uri = Uri.parse(url);
        // Only scheme, host and port are kept from the chat URL, so the request goes to that URL's
        // origin whatever its path. A port of -1, meaning none was given, makes URL use the
        // scheme's default.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.getScheme(),
            uri.getHost(), uri.getPort(), "/api/staff-chat/notification-reply").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // With no cookie for the URL, the request goes out without a Cookie header.
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the answer. Any status outside 200
            // to 299, such as 500, counts as not sent.
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } finally {
            // disconnect runs whether the request succeeds or throws. Exceptions still reach
            // onReceive, where they leave sent false.
            connection.disconnect();
        }
    }
}
