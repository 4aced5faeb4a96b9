package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * The web app moved from https://chat.example to https://messaging.example. Its device keys sit in
 * the WebView's IndexedDB storage of the old origin, which no page of the new origin can read, so
 * they are copied once to the new origin's storage before the first page loads.
 */
final class PaddyOriginMigration {
    private static final String OLD_ORIGIN = "https_chat.example_0.";
    private static final String NEW_ORIGIN = "https_messaging.example_0.";

    private PaddyOriginMigration() {}

    /**
     * Copies the old origin's IndexedDB entries once per install, off the UI thread, keeping the
     * old ones. onReady or, on an I/O failure, onFailure then runs on the UI thread; a failure
     * sets no flag, so the next start tries again.
     */
    static void prepare(Activity activity, Runnable onReady, Runnable onFailure) {
        SharedPreferences prefs = activity.getSharedPreferences("dsg", Context.MODE_PRIVATE);
        if (prefs.getBoolean("origin_migrated", false)) {
            onReady.run();
            return;
        }
        File indexedDb = new File(activity.getDir("webview", Context.MODE_PRIVATE),
            "Default/IndexedDB");
        new Thread(() -> {
            try {
                File[] entries = indexedDb.listFiles();
                for (File entry : entries == null ? new File[0] : entries) {
                    String name = entry.getName();
                    if (!name.startsWith(OLD_ORIGIN)) continue;
                    Path target = new File(indexedDb,
                        NEW_ORIGIN + name.substring(OLD_ORIGIN.length())).toPath();
                    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) copy(entry.toPath(), target);
                }
                prefs.edit().putBoolean("origin_migrated", true).commit();
                activity.runOnUiThread(onReady);
            } catch (IOException | RuntimeException e) {
                activity.runOnUiThread(onFailure);
            }
        }).start();
    }

    /** A copy that fails is removed, so that the next try does not take it for done. */
    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        } catch (IOException | RuntimeException e) {
            try (Stream<Path> copied = Files.walk(target)) {
                copied.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {}
            throw e;
        }
    }

    /**
     * Stores the identity that a frame hands over and passes it to the page's main frame. The
     * event's detail is re-serialized from the parsed JSON, so nothing in the bundle runs as
     * script; a bundle that NotificationCrypto refuses goes nowhere.
     */
    static void restoreToMainFrame(Activity activity, WebView webView, String bundle) {
        try {
            NotificationCrypto.save(activity, bundle);
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                + "'paddy-notification-identity',{detail:" + new JSONObject(bundle) + "}));", null);
        } catch (Exception ignored) {}
    }
}
