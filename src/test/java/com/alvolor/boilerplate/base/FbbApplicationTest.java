/*
 * Tests FbbApplication as Robolectric starts it, with nothing listening at the server address. The
 * first checks the shared context, performance type and display metrics set at start, and that
 * both startup requests fail without crashing: registration with a connection error, then the
 * version sync because it runs after that failed registration on the same queue and finds no id.
 * The rest drive the RAM classification through the shadowed ActivityManager, check that storage
 * permission needs both read and write, the stored profile sync time, and the appended log file.
 */
package com.alvolor.boilerplate.base;

import static com.alvolor.boilerplate.base.FbbApplication.PhonePerformanceType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;

import com.alvolor.boilerplate.base.FbbApplication.PhonePerformanceType;
import com.alvolor.boilerplate.utils.BackendJobsTest;
import com.alvolor.boilerplate.utils.FbbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

// The app as Robolectric starts it from the manifest, with no server answering.
@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {

    /**
     * Robolectric creates and starts this application from the manifest before each test, which
     * queues the startup requests.
     */
    private final FbbApplication app = (FbbApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startSetsDeviceDetailsAndOutlivesServerFailures() throws Exception {
        assertSame(app, FbbApplication.getSharedApplicationContext());
        // With no memory info set on the shadow, the type comes out GOOD.
        assertSame(GOOD, FbbApplication.getCurrentPhonePerformanceType());
        assertSame(app.getResources().getDisplayMetrics(), FbbApplication.deviceScreenInfo);
        // Waits until the queued startup requests have ended, so their log lines are present.
        BackendJobsTest.waitForServerRequests();
        String log = ShadowLog.getLogsForTag("FbbApplication").toString();
        // Nothing listens here, since only BackendJobsTest starts the stub server, for its own
        // class.
        assertTrue(log.contains("onUserRegistrationFailed : java.net.ConnectException"));
        // Registration failed, so no id was stored and the sync throws before posting.
        assertTrue(log.contains("onUpdateUserRegistrationCurrentAppVersionFailed : java.lang.IllegalStateException"));
    }

    @Test
    public void performanceTypeFollowsRamThresholds() {
        // Pairs read together: 2400 MB gives DOUBLE_EXCELLENT, 1800 EXCELLENT, 1300 VERY_GOOD and
        // 1299 GOOD, so the step to VERY_GOOD lies between 1299 and 1300.
        long[] ramInMb = {2400, 1800, 1300, 1299};
        PhonePerformanceType[] expected = {DOUBLE_EXCELLENT, EXCELLENT, VERY_GOOD, GOOD};
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        for (int i = 0; i < ramInMb.length; i++) {
            // Megabytes to bytes in long arithmetic, e.g. 1800 * 1024 * 1024 = 1,887,436,800.
            memoryInfo.totalMem = ramInMb[i] * 1024 * 1024;
            shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
            // Reclassifies against the new memory info each round.
            app.initializeDeviceDetails();
            assertEquals(expected[i], FbbApplication.getCurrentPhonePerformanceType());
        }
    }

    @Test
    public void storagePermissionsNeedBothReadAndWrite() {
        // Only read granted, so the check must fail; the second grant adds write to it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(FbbApplication.arePermissionsAlreadyGranted(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(FbbApplication.arePermissionsAlreadyGranted(app));
    }

    @Test
    public void profileDataSyncTimeIsStoredAndReset() {
        FbbApplication.setAsLatestProfileDataCacheAvailable(app);
        assertTrue(FbbApplication.isLatestProfileDataInCache());
        // The stored sync time is a real timestamp, so above zero.
        assertTrue(FbbApplication.getLatestProfileDataLastSyncedAt(app) > 0);
        FbbApplication.setAsLatestProfileDataCacheExpired();
        // Expiring changes only the in-memory flag; the stored time is reset separately below.
        assertFalse(FbbApplication.isLatestProfileDataInCache());
        FbbApplication.resetSyncLatestProfileDataTimeout(app);
        assertEquals(0, FbbApplication.getLatestProfileDataLastSyncedAt(app));
    }

    @Test
    public void logToTextFileAppendsEntry() throws Exception {
        FbbUtils.logToTextFile("Tag", "an entry");
        // Same name as FbbUtils' TEXT_LOG_FILE_NAME in the app's files directory.
        File logFile = new File(app.getFilesDir(), "fbb_log.txt");
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), "UTF-8").contains("Tag : an entry\n"));
    }
}
