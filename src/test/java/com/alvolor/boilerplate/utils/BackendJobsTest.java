/*
 * Runs the app's server jobs against BackendStubServer on localhost, started once for the class
 * with latest version 1 and stopped after. Each test first waits for the requests queued by
 * Robolectric's start of the app, then calls app.onCreate() again as the next start and waits on
 * the executor, which finishes in submission order. Covered: one registration only, update details
 * that follow the server's latest version, a stored crash kept while the server is down and sent
 * and cleared once it is up, and a caught exception posted at once.
 */
package com.alvolor.boilerplate.utils;

import static org.junit.Assert.*;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.stubs.BackendStubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

// The app's server jobs against the stand-in in stubs/; app.onCreate() is the app's next start.
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /**
     * Shared by all tests, so its lists grow across them and counts are read before acting.
     */
    private static BackendStubServer server;
    private final FbbApplication app = (FbbApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new BackendStubServer(1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The empty task runs only after every task queued before it on the single worker, so get()
     * returns once those requests have ended, whether they succeeded or failed.
     */
    public static void waitForServerRequests() throws Exception {
        FbbUtils.SERVER_REQUEST_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private String getStored(String key) {
        return FbbUtils.getStringFromSharedPreferences(app, key, null);
    }

    @Test
    public void userIsRegisteredOnceAndUpdateDetailsFollowServer() throws Exception {
        waitForServerRequests();
        // The id stored at the first start means later starts must not add a user.
        int users = server.users.size();
        assertTrue(ShadowLog.getLogsForTag("FbbApplication").toString().contains("AppVersionSuccessful"));

        // The app still reports version 1, so the stub answers hasVersionChanged true with
        // latestVersionCode 2.
        server.latestVersionCode = 2;
        app.onCreate();
        waitForServerRequests();
        // Set back so the next start sees no newer version and the details become null.
        server.latestVersionCode = 1;
        assertEquals(users, server.users.size());
        assertEquals(2, FbbApplication.getNewUpdateAvailableForAppDetails().getInt("latestVersionCode"));
        app.onCreate();
        waitForServerRequests();
        assertNull(FbbApplication.getNewUpdateAvailableForAppDetails());
    }

    @Test
    public void savedCrashIsReportedOnNextStartThenCleared() throws Exception {
        waitForServerRequests();
        // Stored synchronously; nothing is posted yet.
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("crash"), "main thread");
        JSONObject stored = new JSONObject(getStored("LAST_EXCEPTION_SHARED_PREFS"));
        assertEquals("java.lang.IllegalStateException: crash", stored.getString("exception"));
        assertEquals("main thread", stored.getString("where"));

        // With the server down, the next start's report fails with a connection error and the
        // record stays.
        server.stop();
        try {
            app.onCreate();
            waitForServerRequests();
            assertNotNull(getStored("LAST_EXCEPTION_SHARED_PREFS"));
        } finally {
            // Builds a new server on the same port, replacing the static one, so its exception
            // list starts empty and index 0 below is this crash.
            startServer();
        }
        app.onCreate();
        waitForServerRequests();
        // Cleared only because the report got a 2xx answer.
        assertNull(getStored("LAST_EXCEPTION_SHARED_PREFS"));
        assertEquals("main thread", server.exceptions.get(0).getString("where"));
    }

    @Test
    public void caughtExceptionReachesReports() throws Exception {
        waitForServerRequests();
        int reports = server.exceptions.size();
        // Posted directly without being stored, so only the executor needs waiting on.
        ExceptionManager.processCaughtException(app, new RuntimeException("caught"), "At test");
        waitForServerRequests();
        // The list only grows by appending, so the size read before is the new report's index.
        assertEquals("At test", server.exceptions.get(reports).getString("where"));
    }
}
