/*
 * Hosts one full-screen WebView that loads a bundled HTML page through WebViewAssetLoader and
 * gives that page's scripts a Java bridge object. The page calls the bridge to list the primary
 * volume, common folders and removable volumes as JSON, to start or cancel a tree scan, and to
 * delete, open or copy paths. It can also look up the default app for a file. Scans run on a
 * single-thread executor. The latest StorageScanner is kept in a field so cancelScan can reach it.
 * Progress and results go back to the page by evaluating JavaScript on the UI thread. The
 * permission request starts in onCreate but nothing waits for the user's answer before the page
 * loads.
 */
package org.ixvarex.diskanalyzer;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "DiskAnalyzer";
    private WebView webView;
    /**
     * Each startScan run assigns a new scanner here on the executor thread, and cancelScan reads
     * it from the bridge thread. Only the most recently created scanner can therefore be
     * cancelled.
     */
    private StorageScanner currentScanner;
    /**
     * There is a single worker thread, so a second startScan call queues behind a running scan
     * instead of walking the disk in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This is assigned before loadUrl and the WebViewClient is set, so the first asset request
     * already has a loader to go through.
     */
    private WebViewAssetLoader assetLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check storage permissions
        checkAndRequestPermissions();

        // Initialize WebView
        webView = new WebView(this);
        setContentView(webView);

        // Serve bundled assets under https://appassets.androidplatform.net/assets/
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        WebSettings settings = webView.getSettings();
        // The page drives everything through the bridge, so scripts must run, and DOM storage lets
        // it use localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Register AndroidBridge instance
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");

        // The client sends every request through the asset loader and refuses navigation outside
        // the bundled asset prefix.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The asset loader returns null for URLs that no registered path handler matches,
                // and the WebView then loads those normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            // Every page here gets the bridge, so navigation stays on the bundled assets.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so a link to any other host does nothing
                // inside the WebView. openUrl is the route for handing such links to another app.
                return !url.startsWith("https://appassets.androidplatform.net/assets/");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "WebView page loaded: " + url);
            }
        });

        // Load our offline web entry point
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
    }

    /**
     * From API level R the broad access is the all-files-access setting, which only a settings
     * screen can grant. Earlier levels use the runtime read and write permissions.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // Ask user for "All files access" permission via intent
                try {
                    // The per-app settings screen is tried first. If starting it throws, the catch
                    // opens the general all-files-access list instead.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                }
            }
        } else {
            // Both permissions are requested together as soon as either one is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 101);
            }
        }
    }

    /**
     * Bridge class binding native Android Java methods to JavaScript under 'window.AndroidBridge'
     */
    public class AndroidBridge {

        /**
         * Returns a JSON array string whose objects have id, mount, label, totalBytes, freeBytes,
         * usedBytes and fileSystem. Entries come in order: the primary volume, then the standard
         * folders that exist, then at most one media folder, then one entry per removable volume.
         * Folder entries carry the primary volume's figures, not their own size. An exception ends
         * the list where it occurred, but whatever was collected is still returned, so the page
         * always receives at least an empty array.
         */
        @JavascriptInterface
        public String getDrives() {
            JSONArray drivesArr = new JSONArray();
            try {
                File extDir = Environment.getExternalStorageDirectory();
                long totalBytes = 0;
                long freeBytes = 0;

                // If StatFs fails, both figures stay 0 and the primary entry is still listed with
                // zeros.
                try {
                    StatFs statFs = new StatFs(extDir.getPath());
                    totalBytes = statFs.getTotalBytes();
                    freeBytes = statFs.getAvailableBytes();
                } catch (Exception e) {
                    Log.e(TAG, "StatFs error", e);
                    freeBytes = 0;
                }
                // The result is clamped at 0 so it can never be negative. For example, a total of
                // 64000 and 20000 available give 44000 used.
                long usedBytes = Math.max(0, totalBytes - freeBytes);

                // Add internal storage container
                JSONObject internalDrive = new JSONObject();
                // id and mount both hold the absolute path, the same form of path that startScan,
                // deleteItem and openItem take.
                internalDrive.put("id", extDir.getAbsolutePath());
                internalDrive.put("mount", extDir.getAbsolutePath());
                internalDrive.put("label", "Pamięć wewnętrzna (Internal Storage)");
                internalDrive.put("totalBytes", totalBytes);
                internalDrive.put("freeBytes", freeBytes);
                internalDrive.put("usedBytes", usedBytes);
                internalDrive.put("fileSystem", "Internal");
                drivesArr.put(internalDrive);

                // Add standard local folders so they are always visible in the interface
                addFolderDrive(drivesArr, new File(extDir, "Download"), "Folder Pobrane (Downloads)", totalBytes, freeBytes, usedBytes);
                addFolderDrive(drivesArr, new File(extDir, "DCIM"), "Zdjęcia i Wideo (DCIM)", totalBytes, freeBytes, usedBytes);
                addFolderDrive(drivesArr, new File(extDir, "Documents"), "Dokumenty (Documents)", totalBytes, freeBytes, usedBytes);
                addFolderDrive(drivesArr, new File(extDir, "Pictures"), "Obrazy (Pictures)", totalBytes, freeBytes, usedBytes);
                addFolderDrive(drivesArr, new File(extDir, "Movies"), "Filmy (Movies)", totalBytes, freeBytes, usedBytes);
                addFolderDrive(drivesArr, new File(extDir, "Music"), "Muzyka (Music)", totalBytes, freeBytes, usedBytes);

                // WhatsApp media folder, current location first, then the legacy one
                File whatsAppDir = new File(extDir, "Android/media/com.whatsapp/WhatsApp");
                File legacyWhatsAppDir = new File(extDir, "WhatsApp");
                // Only one of the two locations is listed. The newer one wins when both exist.
                if (whatsAppDir.exists() && whatsAppDir.isDirectory()) {
                    addFolderDrive(drivesArr, whatsAppDir, "Media WhatsApp", totalBytes, freeBytes, usedBytes);
                } else if (legacyWhatsAppDir.exists() && legacyWhatsAppDir.isDirectory()) {
                    addFolderDrive(drivesArr, legacyWhatsAppDir, "Media WhatsApp", totalBytes, freeBytes, usedBytes);
                }

                // Secondary app-specific external dirs point at SD cards / removable storage
                File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(MainActivity.this, null);
                if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                    for (int i = 1; i < externalFilesDirs.length; i++) {
                        File cardDir = externalFilesDirs[i];
                        if (cardDir != null) {
                            // Convert app-specific path to volume root: /storage/XXXX/Android/data/org.packageName/files -> /storage/XXXX
                            String rootPath = getRootOfStorage(cardDir);
                            if (rootPath != null) {
                                File rootDir = new File(rootPath);
                                // This StatFs has no catch of its own. A failure here is caught by
                                // the outer catch, and the list ends at this volume.
                                StatFs cardStatFs = new StatFs(rootDir.getPath());
                                long cTotal = cardStatFs.getTotalBytes();
                                long cFree = cardStatFs.getAvailableBytes();
                                long cUsed = cTotal - cFree;

                                JSONObject cardDrive = new JSONObject();
                                cardDrive.put("id", rootDir.getAbsolutePath());
                                cardDrive.put("mount", rootDir.getAbsolutePath());
                                cardDrive.put("label", "Karta SD (SD Card)");
                                cardDrive.put("totalBytes", cTotal);
                                cardDrive.put("freeBytes", cFree);
                                cardDrive.put("usedBytes", Math.max(0, cUsed));
                                cardDrive.put("fileSystem", "SDCard");
                                drivesArr.put(cardDrive);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getDrives error", e);
            }
            return drivesArr.toString();
        }

        /**
         * Appends a folder entry only when the path exists and is a directory, so absent folders
         * are left out without any error. The totals passed in belong to the enclosing volume.
         */
        private void addFolderDrive(JSONArray array, File dir, String label, long total, long free, long used) {
            if (dir != null && dir.exists() && dir.isDirectory()) {
                try {
                    JSONObject drive = new JSONObject();
                    drive.put("id", dir.getAbsolutePath());
                    drive.put("mount", dir.getAbsolutePath());
                    drive.put("label", label);
                    drive.put("totalBytes", total);
                    drive.put("freeBytes", free);
                    drive.put("usedBytes", used);
                    drive.put("fileSystem", "Folder");
                    array.put(drive);
                } catch (Exception ignored) {}
            }
        }

        /**
         * Example: "/storage/1234-ABCD/Android/data/org.ixvarex.diskanalyzer/files" becomes
         * "/storage/1234-ABCD". The method returns null when the marker is absent or at position
         * 0, since an empty root would be useless.
         */
        private String getRootOfStorage(File appDataDir) {
            // indexOf takes the first occurrence, so the path is cut at the earliest
            // "/Android/data".
            String path = appDataDir.getAbsolutePath();
            int index = path.indexOf("/Android/data");
            if (index > 0) {
                return path.substring(0, index);
            }
            return null;
        }

        @JavascriptInterface
        public void startScan(String path) {
            executor.execute(() -> {
                try {
                    File root = new File(path);
                    // The listener runs on the executor thread every 200 items. It posts to the UI
                    // thread because the WebView may only be used there.
                    currentScanner = new StorageScanner((itemsScanned, totalBytes, currentPath, elapsedMs) -> {
                        // Send progress update back to Javascript
                        runOnUiThread(() -> {
                            try {
                                JSONObject progressObj = new JSONObject();
                                progressObj.put("itemsScanned", itemsScanned);
                                progressObj.put("totalBytes", totalBytes);
                                progressObj.put("currentPath", currentPath);
                                progressObj.put("elapsedMs", elapsedMs);

                                // Progress is inlined as a JavaScript object literal. The
                                // completion messages below are instead passed as a quoted JSON
                                // string, which the page receives as text.
                                String js = "if (window.__onScanProgress) window.__onScanProgress(" + progressObj.toString() + ");";
                                webView.evaluateJavascript(js, null);
                            } catch (Exception ignored) {}
                        });
                    });

                    // This blocks the worker until the walk ends. A cancelled walk still reaches
                    // the success branch, with cancelled true inside the data.
                    JSONObject resultJson = currentScanner.scan(root);

                    // Dispatch results to Javascript
                    runOnUiThread(() -> {
                        JSONObject messageObj = new JSONObject();
                        try {
                            messageObj.put("success", true);
                            messageObj.put("data", resultJson);
                            // JSONObject.quote escapes quotes, backslashes and line breaks in the
                            // JSON text. This keeps paths containing such characters from breaking
                            // the injected script.
                            String js = "if (window.__onScanComplete) window.__onScanComplete(" + JSONObject.quote(messageObj.toString()) + ");";
                            webView.evaluateJavascript(js, null);
                        } catch (Exception ignored) {}
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Scan failed", e);
                    runOnUiThread(() -> {
                        try {
                            JSONObject messageObj = new JSONObject();
                            messageObj.put("success", false);
                            messageObj.put("error", e.getMessage());
                            String js = "if (window.__onScanComplete) window.__onScanComplete(" + JSONObject.quote(messageObj.toString()) + ");";
                            webView.evaluateJavascript(js, null);
                        } catch (Exception ignored) {}
                    });
                }
            });
        }

        @JavascriptInterface
        public void cancelScan() {
            // This only sets the scanner's flag. The walk stops at its next check, and startScan
            // then posts a normal completion carrying the partial tree. Before the first scan the
            // field is null and nothing happens.
            if (currentScanner != null) {
                currentScanner.cancel();
            }
        }

        /**
         * Returns true when the path is gone afterwards, including when it never existed. Returns
         * false when the final delete fails or an exception is thrown.
         */
        @JavascriptInterface
        public boolean deleteItem(String path) {
            try {
                File file = new File(path);
                return deleteRecursively(file);
            } catch (Exception e) {
                Log.e(TAG, "deleteItem error", e);
                return false;
            }
        }

        /**
         * Children are removed depth-first and their individual results are ignored. Only the
         * delete of f itself decides the return value, and File.delete removes a directory only
         * when it is empty. For example, a folder with one file that cannot be deleted returns
         * false while its other files are already gone.
         */
        private boolean deleteRecursively(File f) {
            if (f == null || !f.exists()) {
                return true;
            }
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            return f.delete();
        }

        /**
         * Returns silently for a missing path. The file must lie under a root configured for the
         * packageName.fileprovider authority. Otherwise getUriForFile throws and the message is
         * shown in a toast.
         */
        @JavascriptInterface
        public void openItem(String path) {
            try {
                File file = new File(path);
                if (!file.exists()) return;

                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
                // The provider derives the type from the file name; the page's own guess is not
                // used.
                String mimeType = getContentResolver().getType(contentUri);
                if (mimeType == null) {
                    // Unknown type: let the chooser offer any app
                    mimeType = "*/*";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, mimeType);
                // This grants the chosen app temporary read access to the content URI. Without it,
                // that app could not open the file through the provider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Otwórz za pomocą / Open with"));
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Nie można otworzyć pliku: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Passes any URI string to whichever app handles ACTION_VIEW for it. If no app does,
         * startActivity throws and a short toast is shown.
         */
        @JavascriptInterface
        public void openUrl(String url) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Nie można otworzyć linku", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            // Bridge methods are called on a WebView background thread, so the clipboard and toast
            // work is posted to the UI thread.
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Path", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Skopiowano do schowka", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * The app that opening this file starts by default: its label as defaultApp and its icon
         * as a PNG data URL. Both stay null when nothing resolves or the lookup fails.
         */
        @JavascriptInterface
        public String getFileDetails(String path) {
            JSONObject details = new JSONObject();
            try {
                // Both keys are set to JSON null first, so the page always receives them even when
                // a later step throws.
                details.put("icon", JSONObject.NULL);
                details.put("defaultApp", JSONObject.NULL);
                // The same content URI and type that openItem hands to the chooser.
                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", new File(path));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Unlike openItem, a null type is passed through unchanged rather than replaced
                // with a wildcard.
                intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                PackageManager pm = getPackageManager();
                // MATCH_DEFAULT_ONLY restricts the match to activities in the default category,
                // which are the ones a plain startActivity could launch.
                ResolveInfo app = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (app != null) {
                    details.put("defaultApp", app.loadLabel(pm).toString());
                    Drawable icon = app.loadIcon(pm);
                    // Drawing onto a bitmap of the icon's intrinsic size lets non-bitmap
                    // drawables, such as vector or adaptive icons, be encoded as PNG.
                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // NO_WRAP keeps the Base64 text on a single line, as the data URL needs.
                    details.put("icon", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileDetails error", e);
            }
            return details.toString();
        }
    }
}
