package com.calvato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartLoadsStartPageWithParams() {
        AppHost host = new AppHost().start(null);
        String report = host.report();
        System.err.println(report);
        assertTrue(report, report.contains("web: file:///android_asset/www/index.html?ay=1&deviceType=Phone&locale=en&version=1.0.0&AndroidSDK=35"));
    }
}
