/*
 * Robolectric tests that start MainActivity with all-files access denied and exercise it through
 * the WebView's JavaScript interface. launch builds a fresh activity before each test and keeps
 * its WebView and the object registered as "AndroidBridge". Most tests call a bridge method and
 * then check what the activity did: started intents, returned JSON, toasts or the clipboard. Scan
 * results arrive as JavaScript evaluated on the WebView, so the scan helper drains the main looper
 * until the completion callback shows up and returns every distinct script it saw.
 */
package org.ixvarex.diskanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by launch before every test, so no test sees an activity, page or bridge left by
     * another.
     */
    private MainActivity activity;
    private WebView webView;
    private MainActivity.AndroidBridge bridge;

    /**
     * The cache clearing, storage volume and app-op mode must all be in place before setup(),
     * because startsThePageAndAsksForAllFilesAccess expects the settings screen to have been
     * started while the activity came up.
     */
    @Before
    public void launch() throws Exception {
        // FileProvider keeps the roots it first met in a static cache, but each test has another
        // external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets reflection read the field whatever its access modifier, and get(null)
        // works because the cache is static.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Stands for the device's storage volume, which Environment.isExternalStorageManager needs.
        ShadowEnvironment.addExternalDir("storage");
        // No all-files access yet, as on a fresh install.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "org.ixvarex.diskanalyzer", AppOpsManager.MODE_IGNORED);
        // setup() takes the activity through create, start and resume, so its content view already
        // exists when the next line reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on the WebView being the first child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Holds null if nothing was registered under that name, which the first test checks.
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void startsThePageAndAsksForAllFilesAccess() throws Exception {
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);

        // The activity started this intent during launch, because launch set the all-files app op
        // to ignored.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:org.ixvarex.diskanalyzer"), settings.getData());

        // The asset is compared with the source file through a relative path, so the test must run
        // with the module folder as the working directory.
        WebResourceResponse page = shadowWebView.getWebViewClient().shouldInterceptRequest(webView,
                request("https://appassets.androidplatform.net/assets/www/index.html"));
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/www/index.html").toPath()), "UTF-8"),
                new String(page.getData().readAllBytes(), "UTF-8"));
        // false lets the WebView load the app's asset URL itself, while true for another host
        // shows the client handles that navigation.
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
                request("https://appassets.androidplatform.net/assets/www/index.html")));
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.com/")));
    }

    @Test
    public void getDrivesListsInternalStorageFirstThenTheFoldersThatExist() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Registers 100 total, 40 free and 30 available blocks. The asserts show freeBytes comes
        // from the available count (30 blocks) and usedBytes is total minus available, 100 − 30 =
        // 70 blocks.
        ShadowStatFs.registerStats(storage, 100, 40, 30);
        new File(storage, "DCIM").mkdirs();
        new File(storage, "Music").mkdirs();
        new File(storage, "WhatsApp").mkdirs();

        // Four entries: internal storage plus the three folders made above, so no other folder
        // gets an entry. The order checked is DCIM, Music, WhatsApp.
        JSONArray drives = new JSONArray(bridge.getDrives());
        assertEquals(4, drives.length());
        JSONObject internal = drives.getJSONObject(0);
        assertEquals(storage.getAbsolutePath(), internal.getString("mount"));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, internal.getLong("totalBytes"));
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, internal.getLong("freeBytes"));
        assertEquals(70L * ShadowStatFs.BLOCK_SIZE, internal.getLong("usedBytes"));
        assertEquals(new File(storage, "DCIM").getAbsolutePath(), drives.getJSONObject(1).getString("mount"));
        assertEquals(new File(storage, "Music").getAbsolutePath(), drives.getJSONObject(2).getString("mount"));
        assertEquals("Media WhatsApp", drives.getJSONObject(3).getString("label"));
        assertEquals(new File(storage, "WhatsApp").getAbsolutePath(), drives.getJSONObject(3).getString("mount"));
    }

    @Test
    public void startScanReportsTheTreeAndTheStats() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "scan");
        // Sizes 300 + 200 + 100 + 50 give the 650 bytes asserted for totalBytes and for the tree
        // root.
        write(new File(root, "film.mp4"), 300);
        write(new File(root, "photo.jpg"), 200);
        write(new File(root, "docs/notes.txt"), 100);
        write(new File(root, "docs/README"), 50);

        List<String> calls = scan(root.getPath());
        assertEquals(1, calls.size());
        // The callback argument is a quoted JSON string, so it is wrapped as a one-element array
        // to let org.json unquote it before parsing the inner object. Progress at 163 is parsed
        // directly as an object.
        JSONObject message = new JSONObject(new JSONArray("[" + argument(calls.get(0), "__onScanComplete") + "]").getString(0));
        assertTrue(message.getBoolean("success"));
        JSONObject data = message.getJSONObject("data");
        assertEquals(650, data.getLong("totalBytes"));
        // Six items means the four files, the docs folder and the scan root itself are all
        // counted.
        assertEquals(6, data.getLong("itemsScanned"));
        assertFalse(data.getBoolean("cancelled"));
        JSONArray topFiles = data.getJSONArray("topFiles");
        // Files are ordered by size, largest first: film.mp4 at 300 is first and README at 50 is
        // fourth.
        assertEquals("film.mp4", topFiles.getJSONObject(0).getString("name"));
        assertEquals("README", topFiles.getJSONObject(3).getString("name"));
        JSONObject video = data.getJSONArray("extensionStats").getJSONObject(0);
        assertEquals("mp4", video.getString("extension"));
        assertEquals("#8b5cf6", video.getString("color"));
        // The indexes checked fit an order by bytes: 300 video, 200 images, 100 for the .txt and
        // 50 for README, which has no extension and lands in "other".
        JSONArray categories = data.getJSONArray("categoryStats");
        assertEquals("images", categories.getJSONObject(1).getString("name"));
        assertEquals("#ec4899", categories.getJSONObject(1).getString("color"));
        assertEquals("other", categories.getJSONObject(3).getString("name"));
        JSONObject tree = data.getJSONObject("tree");
        assertEquals(650, tree.getLong("size"));
        // Only docs lies below the root, so the count is 1.
        assertEquals(1, tree.getInt("dirCount"));
        JSONArray children = tree.getJSONArray("children");
        // The only directory child is docs, whose files add up to 100 + 50 = 150.
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).getBoolean("isDirectory")) {
                assertEquals(150, children.getJSONObject(i).getLong("size"));
            }
        }
    }

    @Test
    public void startScanReportsProgressEvery200Items() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "many");
        for (int i = 0; i < 250; i++) {
            write(new File(root, i + ".txt"), 1);
        }
        List<String> calls = scan(root.getPath());
        // 250 files plus the root make 251 items, which crosses the 200 boundary once, so there is
        // one progress call before the completion call.
        assertEquals(2, calls.size());
        assertEquals(200, new JSONObject(argument(calls.get(0), "__onScanProgress")).getInt("itemsScanned"));
    }

    @Test
    public void deleteItemRemovesAFolderWithItsContents() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "old");
        write(new File(folder, "sub/a.bin"), 10);
        assertTrue(bridge.deleteItem(folder.getPath()));
        assertFalse(folder.exists());
        // Deleting a path that no longer exists still reports success.
        assertTrue(bridge.deleteItem(folder.getPath()));
    }

    @Test
    public void openItemOffersTheFileThroughTheFileProvider() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/a.pdf");
        write(file, 10);
        // Drops the settings intent left from launch so the next started activity is the one
        // openItem starts.
        shadowOf(activity).clearNextStartedActivities();
        bridge.openItem(file.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI uses the package's file provider authority, and the read grant lets the
        // receiving app open it.
        assertEquals("org.ixvarex.diskanalyzer.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        bridge.openItem(new File(file.getParent(), "missing.pdf").getPath());
        // A file that does not exist starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The cache folder lies outside the provider's roots, so openItem shows its error toast
        // instead of starting an intent.
        File outside = new File(activity.getCacheDir(), "b.pdf");
        write(outside, 10);
        bridge.openItem(outside.getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nie można otworzyć pliku"));
    }

    @Test
    public void openUrlViewsTheLinkAndCopyToClipboardHoldsTheText() {
        // As at 179, removes the launch intent so the assert sees the one from openUrl.
        shadowOf(activity).clearNextStartedActivities();
        bridge.openUrl("https://example.org/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        bridge.copyToClipboard("/storage/emulated/0/DCIM");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("/storage/emulated/0/DCIM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Skopiowano do schowka", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getFileDetailsNamesTheDefaultAppAndItsIcon() throws Exception {
        // Registers a fake app whose activity handles VIEW with the default category for
        // text/plain, labelled "Viewer", so getFileDetails can resolve a default app for the .txt
        // file.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        info.nonLocalizedLabel = "Viewer";
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        write(text, 10);

        JSONObject details = new JSONObject(bridge.getFileDetails(text.getPath()));
        assertEquals("Viewer", details.getString("defaultApp"));
        // The icon is returned as a PNG data URI the page can show directly.
        assertTrue(details.getString("icon").startsWith("data:image/png;base64,"));

        File unknown = new File(Environment.getExternalStorageDirectory(), "data.xyz");
        write(unknown, 10);
        details = new JSONObject(bridge.getFileDetails(unknown.getPath()));
        // With no handler for .xyz, both fields come back as JSON null, not as missing keys.
        assertTrue(details.isNull("defaultApp"));
        assertTrue(details.isNull("icon"));
    }

    /** Starts a scan and runs the main looper until the page is told it ended; gives each evaluated call. */
    private List<String> scan(String path) throws InterruptedException {
        // startScan returns before the scan ends; its results are posted to the main looper as
        // JavaScript evaluations.
        bridge.startScan(path);
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ten seconds of wall time before the assert below fails the test instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.isEmpty() || !calls.get(calls.size() - 1).contains("__onScanComplete(")) {
            assertTrue("the scan did not end", System.currentTimeMillis() < deadline);
            // An idle looper may only mean the scan has not posted yet, so the loop sleeps briefly
            // rather than stopping.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Tasks run one at a time because the shadow keeps only the last evaluated script,
            // which must be read after each task.
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Skips a repeat of the previous script, so one evaluation is recorded once even if
            // the next task evaluates nothing new.
            if (js != null && (calls.isEmpty() || !js.equals(calls.get(calls.size() - 1)))) {
                calls.add(js);
            }
        }
        return calls;
    }

    /** The argument of the call to the given callback in the evaluated JavaScript. */
    private static String argument(String js, String callback) {
        // Takes the text between the last "callback(" and the last ");". For example,
        // __onScanProgress({"itemsScanned":200}); yields {"itemsScanned":200}.
        return js.substring(js.lastIndexOf(callback + "(") + callback.length() + 1, js.lastIndexOf(");"));
    }

    private static void write(File file, int size) throws Exception {
        // Creates missing parent folders so nested paths like docs/notes.txt can be written; the
        // content is size zero bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with no headers, so only the URL varies between calls.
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
