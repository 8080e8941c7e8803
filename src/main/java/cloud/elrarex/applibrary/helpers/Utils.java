/*
 * Static helpers shared by the library and the app, holding process-wide state in two static
 * fields: the registered logger and the current username. setLogger must come before any log call,
 * since messages sent while no logger is set are dropped. setUsername feeds
 * checkCurrentTokenStatus, which compares the stored token's owner with it. The I/O, hashing and
 * encoding helpers report failure by returning false, "" or the input unchanged rather than
 * throwing, and the bitmap helpers always return a new bitmap.
 */
package cloud.elrarex.applibrary.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cloud.elrarex.applibrary.FilePreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Helpers shared by the library and the app (the app's Utils extends this class).
public class Utils {

    /**
     * Result of checkCurrentTokenStatus.
     */
    public enum TokenStatus {
        TOKEN_IS_VALID,
        NEW_TOKEN_IS_NECESSARY
    }

    /**
     * Null until setLogger is called; while it is null, both logData methods silently discard
     * their message.
     */
    private static AppLoggerInterface logger;
    private static String username = "";

    public static void setLogger(AppLoggerInterface appLogger) {
        logger = appLogger;
    }

    // Two frames (this method and the logger's) lie between the caller and the app's logger; as in the
    // app's logData(String, int), 3 names the caller of logData.
    public static void logData(String t) {
        // Passing 5 makes logData(t) behave exactly like logData(t, 3), since the overload below
        // adds 2.
        if (logger != null) logger.logData(t, 5);
    }

    public static void logData(String t, int numberOfCallsUp) {
        if (logger != null) logger.logData(t, numberOfCallsUp + 2);
    }

    // The user whose entry the per-user preference file reads and writes.
    public static String getUsername() {
        return username;
    }

    public static boolean hasUsername() {
        return username != null && !username.isEmpty();
    }

    public static void setUsername(String name) {
        // Mapping null to "" keeps getUsername non-null, so the equals call in
        // checkCurrentTokenStatus can't meet a null user.
        username = name == null ? "" : name;
    }

    public static boolean isConnectedToAnyNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        return NetworkUtils.isConnectedToWifi((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    // Lower-case hex MD5 of the UTF-8 text.
    public static String md5(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "%02x" formats a negative byte unsigned (-1 gives "ff"), so each byte yields exactly two
     * characters and a 16-byte MD5 digest yields 32; Locale.ENGLISH keeps the digits ASCII.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ENGLISH, "%02x", b));
        return sb.toString();
    }

    public static boolean saveFileContents(File file, String contents) {
        // Replaces any existing contents; true only once every byte has been written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            logData("Failed to save " + file + ": " + e);
            return false;
        }
    }

    public static String getStringFromInputStream(InputStream is) {
        if (is == null) return "";
        // Closes the caller's stream as well; a read failure returns "", the same as a null
        // stream, so callers can't tell the two apart.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Decoding once over the whole buffer keeps a multi-byte character that straddles two
            // 8192-byte reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static String readAssetFile(Context context, String name) {
        try {
            // Only a failure to open is logged here; a failure while reading is turned into "" by
            // getStringFromInputStream without a log line.
            return getStringFromInputStream(context.getAssets().open(name));
        } catch (IOException e) {
            logData("Asset " + name + " can't be read: " + e);
            return "";
        }
    }

    public static File getFullFilesDirectory(Context context) {
        return context.getFilesDir().getAbsoluteFile();
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding: a space becomes "+".
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // A stored token is usable while it belongs to the current user and its expiry lies ahead.
    public static TokenStatus checkCurrentTokenStatus(Context context) {
        // Any one condition forces a new token: no token, a token stored for another user, or an
        // expiry that has passed; a missing expiry defaults to 0 and so always counts as expired.
        if (FilePreferencesHelper.getString("authToken").isEmpty()
                || !FilePreferencesHelper.getString("tokenUser").equals(getUsername())
                || FilePreferencesHelper.getLong("tokenExpires", 0) <= System.currentTimeMillis())
            return TokenStatus.NEW_TOKEN_IS_NECESSARY;
        return TokenStatus.TOKEN_IS_VALID;
    }

    public static String formatDate(long millis) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; the date follows
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(millis));
    }

    public static boolean areDatesOnSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Year plus day-of-year in the default time zone, so 23:59 and 00:01 of the next day
        // differ.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String stripFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A dot counts only after the last slash: "dir.v2/file" stays unchanged, "a/b.txt" gives
        // "a/b", and ".profile" gives "".
        return dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
    }

    // The largest centred square of the bitmap.
    public static Bitmap getCroppedBitmap(Bitmap bm) {
        int size = Math.min(bm.getWidth(), bm.getHeight());
        // For 300x200, size is 200 and the crop starts at x 50, y 0.
        return Bitmap.createBitmap(bm, (bm.getWidth() - size) / 2, (bm.getHeight() - size) / 2, size, size);
    }

    // The bitmap drawn over the colour: its transparent parts show the colour.
    public static Bitmap addBackgroundColour(Bitmap bm, int colour) {
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(colour);
        canvas.drawBitmap(bm, 0, 0, null);
        return out;
    }

    // The bitmap with its corners rounded to the radius (px).
    public static Bitmap getRoundedCornerBitmap(Bitmap bm, float radius) {
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader samples the source at its own size from the origin, so the rounded rectangle
        // paints the bitmap unscaled.
        paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius, radius, paint);
        return out;
    }

    // Scales to fit within maxWidth x maxHeight, keeping the aspect ratio.
    public static Bitmap doResizeBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        // 400x200 into 100x100 gives scale min(0.25, 0.5) = 0.25, so 100x50; smaller bitmaps are
        // scaled up, and Math.max keeps each side at least 1 px.
        float scale = Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }

    public static boolean bitmapToFile(Bitmap bm, File file, Bitmap.CompressFormat format, int quality) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bm.compress(format, quality, out);
        } catch (Exception e) {
            logData("Failed to write " + file + ": " + e);
            return false;
        }
    }
}
