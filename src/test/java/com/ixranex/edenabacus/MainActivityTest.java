/*
 * Robolectric tests that launch MainActivity and check its web view, system-bar handling, cache
 * clearing and print bridge. Each test builds a fresh activity through launch, which runs setup to
 * drive the lifecycle, after the before hook has registered a WebView package with ShadowWebView.
 * The print test replaces PrintManager with a shadow that stores the last job name in a static
 * field.
 */
package com.ixranex.edenabacus;

import static android.view.WindowInsets.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.print.*;
import android.view.WindowInsetsController;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Stands in for the device's print spooler, which Robolectric lacks: records the job it is sent. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static so the test can read it after printing; it keeps the name from the latest print
         * call and is not reset between tests.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowWebView launchWebView() {
        return shadowOf(launch().getBridge().getWebView());
    }

    @Test
    public void launchLoadsTheBundledApp() {
        assertEquals("https://localhost", launchWebView().getLastLoadedUrl());
    }

    @Test
    public void immersiveModeHidesBarsAgainWhenFocusReturns() {
        MainActivity activity = launch();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Mask over both bar types: the requested-visible bits under it are 0 while the bars are
        // hidden and equal the mask while shown.
        int systemBars = statusBars() | navigationBars();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        bars.show(systemBars);
        // Losing focus must leave the shown bars alone; regaining focus must hide them again.
        activity.onWindowFocusChanged(false);
        assertEquals(systemBars, bars.getRequestedVisibleTypes() & systemBars);
        activity.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
    }

    @Test
    public void cacheIsClearedWhenVersionCodeChanges() {
        // The first launch clears the cache, and a second launch with the same version code must
        // not.
        assertTrue(launchWebView().wasClearCacheCalled());
        assertFalse(launchWebView().wasClearCacheCalled());
        Context app = RuntimeEnvironment.getApplication();
        // Raising the installed version code to 2 acts as an app update, so the next launch clears
        // again and stores 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertTrue(launchWebView().wasClearCacheCalled());
        assertEquals(2, app.getSharedPreferences("eden_abacus_app", 0).getInt("last_version_code", 0));
    }

    @Test
    @Config(shadows = PrintSpooler.class)
    public void printSendsTheWorksheetToTheSpooler() throws Exception {
        Object page = launchWebView().getJavascriptInterface("AndroidPrintInterface");
        // Reflection calls the no-argument print method on the object registered under that name.
        page.getClass().getMethod("print").invoke(page);
        assertEquals("EDEN_Abacus_Worksheet", PrintSpooler.job);
    }
}
