/*
 * Builds a JSON record of a throwable (its text, message, stack trace, a caller-given location,
 * the current time and the app id) and either stores it in shared preferences or posts it to the
 * server's "exception" path. A crash record is only written by setLatestUnCaughtExceptionDetails
 * and goes out later, when postLastSavedExceptionToServerAndClear reads it back; caught exceptions
 * are posted at once and never stored. Each post runs on FbbUtils' single-thread executor, so it
 * goes out after any request queued before it, and a failed post is only logged.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvolor.boilerplate.base.FbbApplication;

import org.json.JSONException;
import org.json.JSONObject;

// Records crashes and caught exceptions and reports them to the server.
public class ExceptionManager {

    /**
     * Key of the single pending crash record; a second crash stored before a successful report
     * replaces the first.
     */
    private static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";

    /**
     * Android's org.json drops a key whose value is null, so a throwable without a message gives a
     * record with no "message" entry.
     */
    private static JSONObject getExceptionDetails(Throwable e, String where) throws JSONException {
        return new JSONObject()
                .put("exception", e.toString())
                .put("message", e.getMessage())
                .put("stackTrace", Log.getStackTraceString(e))
                .put("where", where)
                .put("time", FbbUtils.getCurrentTimestamp())
                .put("appId", FbbApplication.getAppId());
    }

    // Stores the crash's details, to be reported on the next start.
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable e, String threadInfo) throws JSONException {
        // Nothing is sent here; the record is kept as JSON text until the next call to
        // postLastSavedExceptionToServerAndClear.
        FbbUtils.saveToSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, getExceptionDetails(e, threadInfo).toString());
    }

    // Reports the stored crash, if any; it is cleared once the server has accepted it.
    public static void postLastSavedExceptionToServerAndClear(Context context) throws JSONException {
        String exceptionJsonStr = FbbUtils.getStringFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, null);
        // No record and an empty one both mean nothing to send; stored text that is not valid JSON
        // throws a JSONException to the caller before any post is queued.
        if (!TextUtils.isEmpty(exceptionJsonStr))
            postExceptionDetails(context, new JSONObject(exceptionJsonStr), true);
    }

    public static void processCaughtException(Context context, Exception e, String where) {
        FbbUtils.log("processCaughtException " + where + " : " + e);
        try {
            // A JSONException can only come from building the record; it is printed and nothing is
            // posted.
            postExceptionDetails(context, getExceptionDetails(e, where), false);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The record is cleared only after postJsonToServer returns, which needs a 2xx status and a
     * JSON answer, so a crash that fails to send stays stored and is tried again at the next
     * start.
     */
    private static void postExceptionDetails(final Context context, final JSONObject details, final boolean clearWhenAccepted) {
        FbbUtils.SERVER_REQUEST_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FbbUtils.postJsonToServer(context, "exception", details);
                    if (clearWhenAccepted)
                        FbbUtils.saveToSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, null);
                } catch (Exception e) {
                    // Non-2xx answers and network errors end here too; the caller is never told.
                    FbbUtils.log("Posting exception failed : " + e);
                }
            }
        });
    }
}
