package org.ixvarex.diskanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void launch() {
        // Stands for the device's storage volume, which Environment.isExternalStorageManager needs.
        ShadowEnvironment.addExternalDir("storage");
        // No all-files access yet, as on a fresh install.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "org.ixvarex.diskanalyzer", AppOpsManager.MODE_IGNORED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void startsThePageAndAsksForAllFilesAccess() throws Exception {
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:org.ixvarex.diskanalyzer"), settings.getData());

        WebResourceResponse page = shadowWebView.getWebViewClient().shouldInterceptRequest(webView,
                request("https://appassets.androidplatform.net/assets/www/index.html"));
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/www/index.html").toPath()), "UTF-8"),
                new String(page.getData().readAllBytes(), "UTF-8"));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
