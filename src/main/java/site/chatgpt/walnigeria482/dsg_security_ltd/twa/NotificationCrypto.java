package site.chatgpt.walnigeria482.dsg_security_ltd.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The notification identity that the web page hands over: a JSON bundle whose privateKey is the
 * user's P-256 ECDH private key in base64 PKCS#8. Encrypted previews are AES-256-GCM under the
 * ECDH secret of that key and the sender's public key.
 */
final class NotificationCrypto {
    private static final String KEY = "notification_identity";

    private NotificationCrypto() {}

    /** Throws, and stores nothing, when the bundle holds no readable private key. */
    static void save(Context context, String bundle) throws Exception {
        privateKey(bundle);
        prefs(context).edit().putString(KEY, bundle).apply();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /**
     * The preview is base64 of a 12-byte IV followed by the ciphertext and tag; the sender's key
     * is base64 SPKI. Throws when no identity is stored or the preview does not open.
     */
    static String decrypt(Context context, String encryptedPreview, String senderPublicKey)
        throws Exception {
        String bundle = prefs(context).getString(KEY, null);
        if (bundle == null) throw new IllegalStateException("No notification identity");
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey(bundle));
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.decode(senderPublicKey, Base64.DEFAULT))), true);
        byte[] packed = Base64.decode(encryptedPreview, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"),
            new GCMParameterSpec(128, packed, 0, 12));
        return new String(cipher.doFinal(packed, 12, packed.length - 12), StandardCharsets.UTF_8);
    }

    private static PrivateKey privateKey(String bundle) throws Exception {
        String encoded = new JSONObject(bundle).getString("privateKey");
        return KeyFactory.getInstance("EC").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dsg", Context.MODE_PRIVATE);
    }
}
