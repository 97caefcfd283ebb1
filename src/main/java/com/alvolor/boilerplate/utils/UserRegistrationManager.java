/*
 * Registers the install once and then reports the app's version code, keeping the user id the
 * server returns in shared preferences. registerUserIfNotYetRegistered answers at once when an id
 * is stored, else posts the version code, device model and SDK level on the shared server
 * executor. checkAndSyncCurrentAppVersionWithServer posts the stored id with the version code and
 * hands the server's answer to FbbApplication. Both run on one single-thread queue, so a sync
 * submitted after a registration reads the id it saved. Callbacks run on the executor thread,
 * except the already-registered one, which runs on the caller's.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.os.Build;

import com.alvolor.boilerplate.base.FbbApplication;

import org.json.JSONObject;

// Registers this install as a user with the server and keeps the server told of the app's version.
public class UserRegistrationManager {

    /**
     * Presence of this key alone marks the install as registered.
     */
    private static final String USER_ID_SHARED_PREFS = "USER_ID_SHARED_PREFS";
    private static UserRegistrationManager instance;
    private final Context context;

    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();

        void onUserRegistrationFailed(String errorMessage);
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();

        void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage);
    }

    private UserRegistrationManager(Context context) {
        this.context = context;
    }

    public static synchronized UserRegistrationManager getInstance(Context context) {
        // A different application context replaces the instance, so the manager never keeps an
        // older application's context.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new UserRegistrationManager(context.getApplicationContext());
        return instance;
    }

    private int getCurrentAppVersionCode() throws Exception {
        // The manifest's versionCode; a failed lookup throws, and the callers' catch-all turns it
        // into a failure callback.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public void registerUserIfNotYetRegistered(final RegisterUserListener listener) {
        // Checked when the call is made, not when the queue runs; no request is made if an id is
        // stored.
        if (FbbUtils.getStringFromSharedPreferences(context, USER_ID_SHARED_PREFS, null) != null) {
            listener.onUserRegistrationSuccessful();
            return;
        }
        FbbUtils.SERVER_REQUEST_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // org.json's getString turns a numeric id into text, so the stub's userId 1 is
                    // stored as "1".
                    JSONObject answer = FbbUtils.postJsonToServer(context, "register", new JSONObject()
                            .put("versionCode", getCurrentAppVersionCode())
                            .put("device", Build.MODEL)
                            .put("sdk", Build.VERSION.SDK_INT));
                    // Saved before the callback, so the listener already sees the install as
                    // registered.
                    FbbUtils.saveToSharedPreferences(context, USER_ID_SHARED_PREFS, answer.getString("userId"));
                    listener.onUserRegistrationSuccessful();
                } catch (Exception e) {
                    // Network errors and non-2xx answers arrive as exception text, e.g. the
                    // "java.net.ConnectException" FbbApplicationTest looks for.
                    listener.onUserRegistrationFailed(e.toString());
                }
            }
        });
    }

    // Runs after any registration asked for before it, so the first start's new user id is used.
    public void checkAndSyncCurrentAppVersionWithServer(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        FbbUtils.SERVER_REQUEST_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read on the executor thread when the task runs, which is what lets a
                    // registration queued earlier supply the id.
                    String userId = FbbUtils.getStringFromSharedPreferences(context, USER_ID_SHARED_PREFS, null);
                    if (userId == null)
                        throw new IllegalStateException("No user is registered yet");
                    // The server's whole answer is passed on; BackendJobsTest expects its
                    // latestVersionCode to be readable afterwards while an update exists.
                    FbbApplication.setNewUpdateAvailableForAppDetails(FbbUtils.postJsonToServer(context, "appVersion", new JSONObject()
                            .put("userId", userId)
                            .put("versionCode", getCurrentAppVersionCode())));
                    listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
                } catch (Exception e) {
                    listener.onUpdateUserRegistrationCurrentAppVersionFailed(e.toString());
                }
            }
        });
    }
}
