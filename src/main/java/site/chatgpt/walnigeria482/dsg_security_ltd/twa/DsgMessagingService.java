/*
 * Receives Firebase push messages and turns each into a high-priority chat notification.
 * onMessageReceived reads the title, body, url and ids through value. When both encrypted fields
 * are present, it swaps the body for a decrypted preview. Tapping the notification opens
 * MainActivity at the url via openChat. An inline Reply action, which broadcasts to
 * NotificationReplyReceiver, is added only for positive ids and a url that receiver accepts.
 */
package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public class DsgMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "dsg_chat_messages";

  /**
   * Does nothing below Android 8, which has no channels. onMessageReceived calls this before every
   * notification, so repeated calls must be harmless.
   */
  public static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Paddy messages and calls", NotificationManager.IMPORTANCE_HIGH);
      manager.createNotificationChannel(channel);
    }
  }

  /** Opens the url in MainActivity; used by message notifications and failed-reply ones. */
  static PendingIntent openChat(Context context, String url) {
    Intent launch = new Intent(context, MainActivity.class).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The url's hash is the request code, so different urls get separate PendingIntents. A
    // repeated url reuses one, and FLAG_UPDATE_CURRENT refreshes its extras.
    return PendingIntent.getActivity(context, url.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onNewToken(String token) {
    getSharedPreferences("dsg", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    String title = value(message, "title", "Paddy");
    String body = value(message, "body", "You have a new message");
    String encryptedPreview = message.getData().get("encryptedPreview");
    String senderPublicKey = message.getData().get("senderPublicKey");
    if (encryptedPreview != null && senderPublicKey != null) {
      body = "New encrypted message";
      // The placeholder is set first so that, if decryption throws, the notification shows the
      // placeholder rather than the ciphertext.
      try { body = NotificationCrypto.decrypt(this, encryptedPreview, senderPublicKey); } catch (Exception ignored) {}
    }
    String url = value(message, "url", "https://chat.example/community-chat");
    long conversation = 0;
    long recipient = 0;
    // Both ids are parsed in one try. With "12" and "abc", conversation becomes 12 and recipient
    // stays 0, so the reply action is skipped.
    try { conversation = Long.parseLong(value(message, "conversation", "0")); recipient = Long.parseLong(value(message, "recipientUserId", "0")); } catch (NumberFormatException ignored) {}
    // The millisecond clock is truncated to an int and may be negative. It is both the
    // notification id and the reply request code, so each message posts a new notification instead
    // of replacing one.
    int id = (int) System.currentTimeMillis();
    NotificationManager manager = getSystemService(NotificationManager.class);
    ensureChannel(this);
    PendingIntent open = openChat(this, url);
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.sym_action_chat)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(open);

    if (conversation > 0 && recipient > 0 && NotificationReplyReceiver.validUrl(url, conversation)) {
      String requestId = UUID.randomUUID().toString();
      // The per-request data URI keeps each reply intent distinct, so one notification's extras
      // are never overwritten by another's.
      Intent replyIntent = new Intent(this, NotificationReplyReceiver.class)
        .setAction("site.chatgpt.walnigeria482.dsg_security_ltd.twa.REPLY")
        .setData(Uri.parse("paddy-reply://" + requestId))
        .putExtra("url", url)
        .putExtra("thread", conversation)
        .putExtra("viewer", recipient)
        .putExtra("requestId", requestId)
        .putExtra("notificationId", id);
      // Inline reply needs a mutable PendingIntent on Android 12+ so the system can attach the typed text
      int replyFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent reply = PendingIntent.getBroadcast(this, id, replyIntent, replyFlags);
      RemoteInput input = new RemoteInput.Builder("paddy_reply_text").setLabel("Reply to " + title).build();
      notification.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply", reply).addRemoteInput(input).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).setAllowGeneratedReplies(true).build());
    }
    // On Android 13+ without notification permission, the built notification is dropped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    manager.notify(id, notification.build());
  }

  /**
   * Whitespace-only data values count as missing. The notification payload is consulted only for
   * the title and body keys; all other keys go straight to the fallback.
   */
  private String value(RemoteMessage message, String key, String fallback) {
    String data = message.getData().get(key);
    if (data != null && !data.trim().isEmpty()) return data;
    if (message.getNotification() != null) {
      if ("title".equals(key) && message.getNotification().getTitle() != null) return message.getNotification().getTitle();
      if ("body".equals(key) && message.getNotification().getBody() != null) return message.getNotification().getBody();
    }
    return fallback;
  }
}
