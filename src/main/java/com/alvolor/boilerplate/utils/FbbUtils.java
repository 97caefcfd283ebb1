/*
 * Shared helpers: logcat and appended text-file logging, one private shared-preferences file
 * holding strings and longs, the current time, and a JSON POST to the server. postJsonToServer is
 * package-private and is called by ExceptionManager and UserRegistrationManager from tasks on
 * SERVER_REQUEST_EXECUTOR, whose single worker thread keeps requests from overlapping and finishes
 * them in the order submitted. Callers and tests wait on that queue to know that earlier requests
 * are done.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvolor.boilerplate.R;
import com.alvolor.boilerplate.base.FbbApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FbbUtils {

    /**
     * Every key written through these helpers lives in this one file, opened in private mode.
     */
    private static final String SHARED_PREFS_NAME = "FbbSharedPrefs";
    private static final String TEXT_LOG_FILE_NAME = "fbb_log.txt";

    // Runs the server requests off the main thread, one after another in the order given.
    public static final ExecutorService SERVER_REQUEST_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void log(String data) {
        // The app id is the tag, so FbbApplication must have an id before this is called.
        log(FbbApplication.getAppId(), data);
    }

    public static void log(String tag, String data) {
        Log.d(tag, data);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    // commit(), not apply(): the crash handler exits right after its write.
    public static void saveToSharedPreferences(Context context, String key, String value) {
        // Android treats a null value as removing the key, which is how ExceptionManager clears
        // its stored crash.
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        // Reading a key stored by the String overload with getLongFromSharedPreferences throws
        // ClassCastException, so each key keeps one type.
        getSharedPreferences(context).edit().putLong(key, value).commit();
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public static void logToTextFile(String tag, String text) {
        // Uses the app's shared context, so this works only after FbbApplication has set it.
        File logFile = new File(FbbApplication.getSharedApplicationContext().getFilesDir(), TEXT_LOG_FILE_NAME);
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each call opens the file in append mode, writes one line (the date, tag, " : ", the
            // text and a newline) and closes it; FbbApplicationTest checks for "Tag : an entry\n".
            writer.write(new Date(getCurrentTimestamp()) + " " + tag + " : " + text + "\n");
        } catch (IOException e) {
            // A failed write is only logged to logcat.
            log(tag, "logToTextFile failed : " + e);
        }
    }

    // Posts the body, marked with the app's version type and id; a status other than 2xx throws.
    static JSONObject postJsonToServer(Context context, String path, JSONObject body) throws Exception {
        FbbApplication.AppVersionType appVersionType = FbbApplication.getAppVersionType();
        // Changes the caller's object: the version type's key is added with the value true, plus
        // the app id.
        body.put(appVersionType.getApiIdentifierKey(), true).put("appId", FbbApplication.getAppId());

        // The path is joined to the server_url resource with no separator, so the resource must
        // end with any slash the server needs, e.g. "/register".
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + path).openConnection();
        try {
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty(appVersionType.getApiIdentifierHeader(), "true");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 = 2 counts as success, 400
            // / 100 = 4 does not.
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty body
            // throws NoSuchElementException.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (status / 100 != 2)
                throw new IOException("Server answered " + status + " : " + answer);
            // A 2xx answer must be a JSON object, or a JSONException reaches the caller.
            return new JSONObject(answer);
        } finally {
            // Runs on success and on every exception above.
            connection.disconnect();
        }
    }
}
