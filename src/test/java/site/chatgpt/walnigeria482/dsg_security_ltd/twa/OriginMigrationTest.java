package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriginMigrationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Path indexedDb = app.getDir("webview", Context.MODE_PRIVATE).toPath()
        .resolve("Default/IndexedDB");
    private final SharedPreferences prefs = app.getSharedPreferences("dsg", Context.MODE_PRIVATE);

    @Test public void firstStartCopiesOldOriginKeysOnce() throws Exception {
        // chat.example has a log and a blob, messaging.example already has its own blob folder,
        // and other.example has a store that must stay where it is.
        write("https_chat.example_0.indexeddb.leveldb/000003.log", "keys");
        write("https_chat.example_0.indexeddb.blob/1/00/2", "blob");
        write("https_messaging.example_0.indexeddb.blob/1/00/9", "newer");
        write("https_other.example_0.indexeddb.leveldb/CURRENT", "other");
        assertEquals(MainActivityTest.START, MainActivityTest.loaded(Launch.start()));
        // The log is copied rather than moved, so the same text now sits under both origins.
        assertEquals("keys", read("https_messaging.example_0.indexeddb.leveldb/000003.log"));
        assertEquals("keys", read("https_chat.example_0.indexeddb.leveldb/000003.log"));
        assertEquals("newer", read("https_messaging.example_0.indexeddb.blob/1/00/9"));
        // The existing messaging blob folder keeps its own file and gets nothing from chat's, and
        // the other.example store is not copied.
        assertFalse(Files.exists(indexedDb.resolve("https_messaging.example_0.indexeddb.blob/1/00/2")));
        assertFalse(Files.exists(indexedDb.resolve("https_messaging.example_0.indexeddb.leveldb/CURRENT")));

        // Removing the copied log and starting again shows the copy runs once: a second start does
        // not bring the log back.
        Files.delete(indexedDb.resolve("https_messaging.example_0.indexeddb.leveldb/000003.log"));
        assertEquals(MainActivityTest.START, MainActivityTest.loaded(Launch.start()));
        assertFalse(Files.exists(indexedDb.resolve("https_messaging.example_0.indexeddb.leveldb/000003.log")));
    }

    @Test public void failedMoveShowsRecoveryLoadsNothingAndRetriesNextStart() throws Exception {
        write("https_chat.example_0.indexeddb.leveldb/000003.log", "keys");
        Path lock = indexedDb.resolve("https_chat.example_0.indexeddb.leveldb/LOCK");
        // A LOCK entry that links to a path that doesn't exist makes the copy fail, so the
        // recovery dialog is shown instead of the start page.
        Files.createSymbolicLink(lock, indexedDb.resolve("missing"));
        MainActivity activity = Launch.start();
        AlertDialog dialog = Launch.shownDialog();
        assertEquals("Paddy device recovery", shadowOf(dialog).getTitle().toString());
        // A url delivered while the dialog is up is not loaded either.
        activity.onNewIntent(new Intent().putExtra("url", MainActivityTest.CHAT));
        assertNull(MainActivityTest.loaded(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // After the positive button finishes the activity, the migration flag is still false and
        // no partial messaging store is left, so the next start tries again.
        assertFalse(prefs.getBoolean("origin_migrated", false));
        assertFalse(Files.exists(indexedDb.resolve("https_messaging.example_0.indexeddb.leveldb")));

        Files.delete(lock);
        assertEquals(MainActivityTest.START, MainActivityTest.loaded(Launch.start()));
        assertEquals("keys", read("https_messaging.example_0.indexeddb.leveldb/000003.log"));
    }

    @Test public void restoredIdentityIsStoredAndPassedToTheMainFrame() throws Exception {
        WebView web = Launch.webView(Launch.start());
        MainActivity.NativeBridge bridge = MainActivityTest.bridge(web);
        String identity = MessagingTest.bundle(MessagingTest.keyPair());
        // The first identity comes while the page is on another origin. The second comes from the
        // chat page but carries a private key that isn't a valid key. The test expects neither to
        // be stored or sent to the page.
        web.loadUrl("https://other.example/");
        bridge.restoreNotificationIdentity(identity);
        web.loadUrl(MainActivityTest.CHAT);
        bridge.restoreNotificationIdentity("{\"privateKey\":\"bm90IGEga2V5\"}");
        assertNull(prefs.getString("notification_identity", null));
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("identity"));

        // The same valid identity from the chat page is kept under notification_identity. It is
        // dispatched as a paddy-notification-identity event whose detail is the identity JSON.
        bridge.restoreNotificationIdentity(identity);
        assertEquals(identity, prefs.getString("notification_identity", null));
        assertEquals("window.dispatchEvent(new CustomEvent('paddy-notification-identity',{detail:"
            + identity + "}));", shadowOf(web).getLastEvaluatedJavascript());
    }

    private void write(String name, String text) throws Exception {
        Path file = indexedDb.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private String read(String name) throws Exception {
        return Files.readString(indexedDb.resolve(name));
    }
}
