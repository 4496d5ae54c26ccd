/*
 * Derives a stable per-install device identifier and offers SHA-1 helpers that return hex or
 * Base64 text. One process-wide instance is made on the first getInstance call. Its first getUuid
 * call builds the identifier and caches it: the Android ID, hardware serial, hardware name, a
 * random UUID saved under preference key "id", and SECRET are joined with colons and hashed with
 * sha1Hex. Later calls return the cached value.
 */
package cz.garrolix.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Some security helpers
 */
public final class Security {

    /**
     * Part of the hashed input in getUuid, so changing it changes every identifier computed
     * afterwards.
     */
    public static String SECRET = "YOUR_SECRET";

    protected static Security instance;
    protected Context context;
    private String uuid = null;

    private Security(Context context) {
        // The application context is kept rather than the passed one, so the instance does not
        // hold onto the caller's activity.
        this.context = context.getApplicationContext();
    }

    public static Security getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new Security(context);
        }
        return instance;
    }

    public String getUuid() {
        if (uuid != null) {
            return uuid;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;
        String platform = Build.HARDWARE;

        // A missing serial or Android ID adds an empty field instead of the text "null", so the
        // joined input looks like ":hw:uuid:secret" when both are absent.
        if (serial == null) {
            serial = "";
        }
        if (androidId == null) {
            androidId = "";
        }

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = appPreferences.getString("id", null);
        // The random UUID is made once and persisted, so the hash stays the same across launches
        // as long as the other inputs do not change.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString("id", uuid);
            editor.apply();
        }

        uuid = sha1Hex(androidId + ":" + serial + ":" + platform + ":" + uuid + ":" + SECRET);
        this.uuid = uuid;
        return this.uuid;
    }

    public String toHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // For byte arguments, %02x prints negative values as their unsigned form, so each byte
            // becomes exactly two lowercase hex digits and a 20-byte SHA-1 digest becomes 40
            // characters.
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }


    public String sha1Hex(String s){
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            // getBytes without a charset uses the platform default encoding.
            messageDigest.update(s.getBytes());
            return toHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1 not supported");
        }
    }

    public String sha1Text(String s){
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(s.getBytes());
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_PADDING drops the trailing
            // '=' characters.
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE|Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1 not supported");
        }
    }

}
