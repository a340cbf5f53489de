package com.ixranex.edenabacus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide system bars for an immersive display
        enableImmersiveMode();

        // Get the Capacitor WebView
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            // Pages see this object as AndroidPrintInterface only from their next load onward.
            if (webView != null) {
                // On app upgrades, clear WebView cache to ensure fresh assets are loaded.
                clearWebViewCacheOnUpgrade(webView);
        // Expose JS interface to trigger native printing
        webView.addJavascriptInterface(new Object() {
            // JavaScript calls this on a WebView background thread rather than the UI thread, so
            // the print work is posted to the UI thread. Without this annotation the method is not
            // callable from JavaScript.
            @JavascriptInterface
            public void print() {
                // Ensure WebView printing runs on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                            if (printManager != null) {
                                final String jobName = "EDEN_Abacus_Worksheet";
                                // The adapter renders whatever page the WebView holds when the job
                                // starts.
                                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                                // Default attributes leave paper size and layout to the system
                                // print dialog.
                                PrintAttributes attributes = new PrintAttributes.Builder().build();
                                printManager.print(jobName, adapter, attributes);
                            }
                        } catch (Exception e) {
                            // Failures are only logged, and JavaScript gets no result back.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, "AndroidPrintInterface");
            }
        }
    }

    /**
     * Clear WebView cache when the app version changes.
     */
    private void clearWebViewCacheOnUpgrade(WebView webView) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            SharedPreferences prefs = getSharedPreferences("eden_abacus_app", Context.MODE_PRIVATE);
            // The -1 default never matches a stored code, so the first launch after install always
            // clears the cache. Any version change clears it, including a downgrade.
            int lastVersionCode = prefs.getInt("last_version_code", -1);
            if (lastVersionCode != currentVersionCode) {
                // Clear caches to avoid reusing stale assets on upgrades or reinstalls
                webView.clearCache(true);
                // The version is stored only after the clear, so a failure before this point
                // retries on the next launch.
                prefs.edit().putInt("last_version_code", currentVersionCode).apply();
                Log.i("EdenAbacus", "WebView cache cleared on upgrade: " + lastVersionCode + " -> " + currentVersionCode);
            }
        } catch (Exception e) {
            Log.w("EdenAbacus", "clearWebViewCacheOnUpgrade failed", e);
        }
    }
    
    /**
     * Enable immersive mode - hide system bars for full screen experience
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Hide both status bar and navigation bar
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // Allow temporary transient visibility via swipe
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs such as the print dialog, and the bars can stay visible
        // until they are hidden again.
        if (hasFocus) {
            // Re-apply immersive mode when window regains focus
            enableImmersiveMode();
        }
    }
}
