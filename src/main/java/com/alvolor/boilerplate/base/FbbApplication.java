/*
 * Application subclass that sets up process-wide state at startup and exposes it through static
 * fields and getters for the rest of the app. onCreate stores the application context first,
 * installs a crash handler, posts any saved exception, reads device details, starts the icon
 * loader, and then starts user registration and version sync. initializeDeviceDetails fills the
 * Android-version flags, RAM size, screen metrics and a RAM-based performance tier that other code
 * reads statically. It also holds an in-memory profile-cache flag with a persisted sync timestamp,
 * plus the latest app-update details.
 */
package com.alvolor.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FbbApplication extends Application {

    /**
     * Null until onCreate runs; getDeviceScreenInfo and the crash handler read it, so both need
     * onCreate to have assigned it.
     */
    private static Context sharedApplicationContext;
    public static boolean isAndroidJellyBean4_3OrGreater = false;
    public static boolean isAndroidLollipop5_0OrGreater = false;
    /**
     * Stays 512 if initializeDeviceDetails throws before the RAM line is reached.
     */
    public static int amountOfRam = 512; // default
    public static DisplayMetrics deviceScreenInfo;
    public static boolean isMlTtFontsSupportedByDevice = true;
    public static boolean isAndroidNougat7_0OrGreater = false;
    /**
     * Null until initializeDeviceDetails classifies the device, and stays null if that method
     * throws first.
     */
    public static PhonePerformanceType currentPhonePerformanceType;
    /**
     * Only an in-memory flag; the matching sync time is persisted separately under
     * LATEST_PROFILE_DATA_LAST_SYNCED_AT.
     */
    static boolean isLatestProfileDataInCache = false;
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";

    /**
     * Set only when a server result reports hasVersionChanged as true; otherwise null.
     */
    static JSONObject newUpdateAvailableAppVersionDetails = null;


    private static final String APP_ID_FOR_GLOBAL = "Create_Sticker_Sek";
    private static final String STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static String getAppId() {
        return APP_ID_FOR_GLOBAL;
    }

    public static String getBase64EncodedPublicKey() {
        return STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY;
    }

    /**
     * Fixed constant; its enum methods supply the request key and header that mark this build's
     * variant.
     */
    public static AppVersionType getAppVersionType() {
        return AppVersionType.SEKHARAN;
    }

    public static boolean isRrmVersion() {
        return false;
    }

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }

    public enum PhonePerformanceType {
        NORMAL,
        GOOD,
        VERY_GOOD,
        EXCELLENT,
        DOUBLE_EXCELLENT;
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    /**
     * Fills the cache lazily from the shared context, so calling it before onCreate assigns that
     * context throws a NullPointerException.
     */
    public static DisplayMetrics getDeviceScreenInfo() {
        if(deviceScreenInfo == null)
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();

        return deviceScreenInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the crash handler, the initializers and the registration calls
        // below all read this field.
        sharedApplicationContext = getApplicationContext();
        FbbUtils.log("============ " + getAppId() + " Started ====  (" + isRrmVersion() + ")  ============= ");

        // The handler logs the throwable, records it through ExceptionManager, then writes a
        // text-file log. If saved exception JSON exists, it logs that JSON indented by 4;
        // otherwise it logs the thread's stack trace.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    log("onUncaughtException in thread : \n" + e + " \n\n :: \n\n" + e.getMessage());
                    ExceptionManager.setLatestUnCaughtExceptionDetails(FbbApplication.this.getApplicationContext(), e, thread.getName() + Arrays.toString(thread.getStackTrace()));


                    String exceptionJsonStr = FbbUtils.getStringFromSharedPreferences(sharedApplicationContext, "LAST_EXCEPTION_SHARED_PREFS", null);
                    if (!TextUtils.isEmpty(exceptionJsonStr)) {
                        try {
                            // A JSONException here is swallowed, so unparsable stored JSON
                            // produces no text-file entry at all.
                            FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + e + " |\n\n\n| " + (new JSONObject(exceptionJsonStr)).toString(4));
                        } catch (JSONException ignored) {
                        }
                    } else
                        FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + e + " |\n\n\n| " + Arrays.toString(thread.getStackTrace()));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Runs even when the logging above fails, so every uncaught exception ends the
                // process.
                System.exit(0);
            }
        });

        try {
            // Sent after the handler is installed; any failure is only printed so startup
            // continues.
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // If initializeDeviceDetails throws out, FileIconLoader.initialize is skipped and the
        // exception is reported.
        try { // initialize app
            initializeDeviceDetails();

            FileIconLoader.initialize(sharedApplicationContext);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "At initialize fbb application");
        }


        // Both server calls are started on each launch, and their listeners only log the outcome;
        // nothing in startup waits on them.
        UserRegistrationManager.getInstance(sharedApplicationContext).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {
                log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + errorMessage);

            }
        });
        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + errorMessage);

            }
        });

        initializeFacebookSdk();
    }

    /**
     * Below API 23 (M), permissions are granted at install, so this returns true. From M on, both
     * external-storage read and write must be granted; one missing returns false.
     */
    public static boolean arePermissionsAlreadyGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            FbbApplication.log("permission no need to ask");
            return true; // automatically granted
        } else {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                FbbApplication.log("permission already greanted before");
                return true;
            } else
                return false;
        }
    }

    private void initializeFacebookSdk() {
    }

    protected void initializeDeviceDetails() {
        try {
            isAndroidJellyBean4_3OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

            // define current device performance
            ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // MemoryInfo is filled in place by getMemoryInfo, and totalMem is read from it below.
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();

            // Integer division drops partial megabytes before the cast, e.g. 3,221,225,472
            // bytes gives 3072 MB.
            amountOfRam = (int) (memInfo.totalMem / 1024 / 1024);


            // distributing to types based on RAM
            isAndroidJellyBean4_3OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            isAndroidLollipop5_0OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            isAndroidNougat7_0OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            // Tiers by whole megabytes: 3072 gives DOUBLE_EXCELLENT and 2048 gives EXCELLENT. 700
            // on a pre-Lollipop device gives NORMAL, while 700 on Lollipop or later gives GOOD, as
            // does 1000 on any version.
            if (amountOfRam >= 2400)
                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;
            else if (amountOfRam >= 1800)
                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;
            else if (amountOfRam >= 1300)
                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;
            else if ((!isAndroidLollipop5_0OrGreater && amountOfRam <= 760))
                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            else currentPhonePerformanceType = PhonePerformanceType.GOOD;

            // True from API 19 (KitKat) upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                isMlTtFontsSupportedByDevice = true;
            else isMlTtFontsSupportedByDevice = false;

        } catch (Exception e) {
            // Anything after the failing step keeps its previous or default value, for example
            // amountOfRam 512 or a null tier.
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "In app oncreate initi dev details");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void log(String data) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), data);
    }


    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;
    }

    /**
     * Marks the cache as fresh in memory and stores the current timestamp for later staleness
     * checks.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context) {
        isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());
    }

    /**
     * Writes 0, which getLatestProfileDataLastSyncedAt also returns when nothing is stored. The
     * in-memory flag is left as it is.
     */
    public static void resetSyncLatestProfileDataTimeout(Context context) {
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0);
    }


    /**
     * 0 means never synced or reset.
     */
    public static long getLatestProfileDataLastSyncedAt(Context context) {
        return FbbUtils.getLongFromSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    /**
     * Clears only the in-memory flag; the persisted timestamp is kept.
     */
    public static void setAsLatestProfileDataCacheExpired() {
        isLatestProfileDataInCache = false;
    }

    public static void setNewUpdateAvailableForAppDetails(JSONObject result) {
        try {
            // A null result, a missing key or a false value clears the stored details. If
            // getBoolean throws, the catch keeps whatever value was stored before.
            if (result != null && result.has("hasVersionChanged") && result.getBoolean("hasVersionChanged"))
                newUpdateAvailableAppVersionDetails = result;
            else newUpdateAvailableAppVersionDetails = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getNewUpdateAvailableForAppDetails() {
        return newUpdateAvailableAppVersionDetails;
    }


    /**
     * Maps each build variant to the JSON key and HTTP header name used to tag server requests.
     */
    public enum AppVersionType {
        GLOBAL, MALAYALAM, SNEHA, SEKHARAN;

        public String getApiIdentifierKey() {
            // Each constant has a case, so the default null is reached only for a constant added
            // later without one.
            switch (this) {
                case GLOBAL:
                    return "_isGlobalVersion";
                case MALAYALAM:
                    return "_isMalayalamVersion";
                case SNEHA:
                    return "_isSnehaVersion";
                case SEKHARAN:
                    return "_isSekharanVersion";
                default:
                    return null;
            }
        }

        public String getApiIdentifierHeader() {
            switch (this) {
                case GLOBAL:
                    return "X-Is-Global-Version";
                case MALAYALAM:
                    return "X-Is-Malayalam-Version";
                case SNEHA:
                    return "X-Is-Sneha-Version";
                case SEKHARAN:
                    return "X-Is-Sekharan-Version";
                default:
                    return null;
            }
        }
    }

}
