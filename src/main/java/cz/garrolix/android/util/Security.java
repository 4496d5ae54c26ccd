/*
 * Derives a stable per-install device identifier. getUuid joins the Android ID, build serial,
 * hardware name, a random UUID persisted in default SharedPreferences and the SECRET constant,
 * hashes the result with SHA-1 and caches the hex string. One instance lives in a static field
 * created by the first getInstance call. sha1Hex and sha1Text share the digest step and differ
 * only in the output encoding: hex versus URL-safe Base64.
 */
package cz.garrolix.android.util;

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
 * This class provides security related stuff
 *
 */
public class Security {

    /**
     * Mixed into every getUuid hash, so changing it changes the identifier of every install.
     */
    public static String SECRET = "szpAFdf";

    /**
     * Context
     */
    protected Context context;

    /**
     * Instance of self
     */
    protected static Security instance;

    /**
     * Cached device UUID
     */
    private String uuid = null;

    /**
     * Constructor
     *
     * @param activity
     */
    protected Security(Context activity) {
        this.context = activity;
    }

    /**
     * Get instance of self
     *
     * @return Security
     */
    public static Security getInstance(Context context) {
        // The context from the first call is kept for the process lifetime; later context
        // arguments are ignored.
        if (instance == null) {
            instance = new Security(context);
        }

        return instance;
    }

    /**
     * Get UUID
     *
     * @return String
     */
    public String getUuid() {

        if (this.uuid != null) {
            return this.uuid;
        }

        String androidId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;
        String hardware = Build.HARDWARE;

        // Null parts become empty strings so the joined text does not contain the word null.
        if (serial == null) {
            serial = "";
        }
        if (androidId == null) {
            androidId = "";
        }

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String id = appPreferences.getString("id", null);
        // The random part is generated once and saved with commit(). The identifier therefore
        // survives restarts and changes only when app data is cleared or another hashed input
        // changes.
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString("id", id);
            editor.commit();
        }

        // Parts are joined as androidId:serial:hardware:id:secret, and the hash result is cached
        // for later calls on this instance.
        this.uuid = sha1Hex(androidId + ":" + serial + ":" + hardware + ":" + id + ":" + SECRET);
        
        return this.uuid;
    }

    public String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();

        for (byte b : buffer) {
            // %02x keeps leading zeros and prints negative bytes as unsigned, so 0x0a gives "0a",
            // -1 gives "ff", and a 20-byte SHA-1 digest gives 40 characters.
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    public String sha1Hex(String str) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(str.getBytes());
            return toHexString(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1 not supported");
        }
    }

    public String sha1Text(String str) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(str.getBytes());

            // Uses - and _ instead of + and /, and appends no = padding.
            return Base64.encodeToString(sha1.digest(), Base64.NO_PADDING | Base64.URL_SAFE);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1 not supported");
        }
    }
}
