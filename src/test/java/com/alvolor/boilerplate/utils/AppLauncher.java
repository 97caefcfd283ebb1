package com.alvolor.boilerplate.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app: Robolectric creates FbbApplication from the manifest. Ends once startup's server
// calls have answered. Its name keeps it out of the tests.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackendJobsTest.waitForServerRequests();
    }
}
