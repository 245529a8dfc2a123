/*
 * Walks a file tree depth-first and returns one JSON object holding the nested tree, up to the 100
 * largest files, and size and count totals per extension and per category. scan resets the
 * counters and calls the recursive scanNode on the root. It then sorts and serialises the file
 * list and the two maps that scanNode filled. Two static tables map a lowercase extension to a
 * category and a category to a colour string. cancel sets a volatile flag that scanNode checks
 * before each node, and scan still returns the partial result with cancelled true.
 */
package org.ixvarex.diskanalyzer;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageScanner {

    /**
     * This is volatile because cancel is called from another thread than the one running scan.
     */
    private volatile boolean cancelled = false;
    /**
     * This counts every visited node, directories as well as files. totalBytes sums file lengths
     * only.
     */
    private long itemsScanned = 0;
    private long totalBytes = 0;
    private long startTime = 0;
    private final ProgressListener listener;

    /**
     * The listener is called on the scanning thread, so any UI work must be handed off by the
     * implementation.
     */
    public interface ProgressListener {
        void onProgress(long itemsScanned, long totalBytes, String currentPath, long elapsedMs);
    }

    /**
     * Keys are lowercase extensions. "ts" appears in both the video and code lists, and the later
     * put wins, so it maps to code.
     */
    private static final Map<String, String> EXT_CATEGORIES = new HashMap<>();
    /**
     * Every category used in EXT_CATEGORIES has an entry here, plus "other" for extensions that
     * match no list.
     */
    private static final Map<String, String> CATEGORY_COLORS = new HashMap<>();

    static {
        // Video
        String[] videos = {"mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "3gp", "ts"};
        for (String ext : videos) EXT_CATEGORIES.put(ext, "video");
        CATEGORY_COLORS.put("video", "#8b5cf6");

        // Images
        String[] images = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "heic", "raw"};
        for (String ext : images) EXT_CATEGORIES.put(ext, "images");
        CATEGORY_COLORS.put("images", "#ec4899");

        // Audio
        String[] audio = {"mp3", "wav", "flac", "m4a", "aac", "ogg", "wma", "opus"};
        for (String ext : audio) EXT_CATEGORIES.put(ext, "audio");
        CATEGORY_COLORS.put("audio", "#f59e0b");

        // Documents
        String[] documents = {"pdf", "docx", "doc", "xlsx", "xls", "pptx", "ppt", "txt", "csv", "odt", "ods", "epub"};
        for (String ext : documents) EXT_CATEGORIES.put(ext, "documents");
        CATEGORY_COLORS.put("documents", "#3b82f6");

        // Packages
        String[] packages = {"apk", "xapk", "apks", "obb"};
        for (String ext : packages) EXT_CATEGORIES.put(ext, "packages");
        CATEGORY_COLORS.put("packages", "#10b981");

        // Archives
        String[] archives = {"zip", "rar", "7z", "tar", "gz", "bz2", "iso"};
        for (String ext : archives) EXT_CATEGORIES.put(ext, "archives");
        CATEGORY_COLORS.put("archives", "#06b6d4");

        // Programming / Code
        String[] code = {"js", "ts", "py", "java", "html", "css", "json", "xml", "sql", "php", "cpp", "c"};
        for (String ext : code) EXT_CATEGORIES.put(ext, "code");
        CATEGORY_COLORS.put("code", "#6366f1");

        CATEGORY_COLORS.put("other", "#64748b");
    }

    public StorageScanner(ProgressListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        // scan resets this flag at its start, so a cancel issued before scan begins has no effect.
        this.cancelled = true;
    }

    /**
     * Returns the text after the last dot, lowercased with the root locale so the device language
     * cannot change it. A dot at the start or end gives an empty string: ".nomedia" gives "",
     * "photo." gives "" and "a.tar.gz" gives "gz".
     */
    private static String getExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot + 1).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Exceptions from getCanonicalFile or from building the JSON propagate to the caller.
     * Unreadable directories do not throw.
     */
    public JSONObject scan(File root) throws Exception {
        startTime = SystemClock.elapsedRealtime();
        cancelled = false;
        itemsScanned = 0;
        totalBytes = 0;

        List<FileEntry> allFiles = new ArrayList<>();
        // Each array holds [total bytes, file count], so one lookup updates both values.
        Map<String, long[]> extMap = new HashMap<>(); // ext -> [size, count]
        Map<String, long[]> catMap = new HashMap<>(); // category -> [size, count]

        JSONObject treeNode = scanNode(root, allFiles, extMap, catMap, 0);

        long endTime = SystemClock.elapsedRealtime();
        long elapsedMs = endTime - startTime;

        // Build topFiles
        allFiles.sort((a, b) -> Long.compare(b.size, a.size));
        JSONArray topFilesJSON = new JSONArray();
        // The list is capped at 100 entries; with fewer files, all of them are listed.
        int maxFiles = Math.min(100, allFiles.size());
        for (int i = 0; i < maxFiles; i++) {
            FileEntry file = allFiles.get(i);
            JSONObject fileJSON = new JSONObject();
            fileJSON.put("name", file.name);
            fileJSON.put("path", file.path);
            fileJSON.put("size", file.size);
            fileJSON.put("extension", file.extension);
            fileJSON.put("category", file.category);
            fileJSON.put("lastModified", file.lastModified);
            topFilesJSON.put(fileJSON);
        }

        // Build extensionStats
        JSONArray extStatsJSON = new JSONArray();
        List<Map.Entry<String, long[]>> extList = new ArrayList<>(extMap.entrySet());
        // Entries are ordered by total bytes, largest first. Files without an extension share the
        // empty key, which maps to "other".
        extList.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        for (Map.Entry<String, long[]> entry : extList) {
            String ext = entry.getKey();
            String cat = EXT_CATEGORIES.getOrDefault(ext, "other");
            String color = CATEGORY_COLORS.getOrDefault(cat, "#64748b");
            JSONObject extJSON = new JSONObject();
            extJSON.put("extension", ext);
            extJSON.put("size", entry.getValue()[0]);
            // Narrowed to int, which only changes counts above Integer.MAX_VALUE.
            extJSON.put("count", (int) entry.getValue()[1]);
            extJSON.put("category", cat);
            extJSON.put("color", color);
            extStatsJSON.put(extJSON);
        }

        // Build categoryStats
        JSONArray catStatsJSON = new JSONArray();
        List<Map.Entry<String, long[]>> catList = new ArrayList<>(catMap.entrySet());
        catList.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        for (Map.Entry<String, long[]> entry : catList) {
            String cat = entry.getKey();
            String color = CATEGORY_COLORS.getOrDefault(cat, "#64748b");
            JSONObject catJSON = new JSONObject();
            catJSON.put("name", cat);
            catJSON.put("size", entry.getValue()[0]);
            catJSON.put("count", (int) entry.getValue()[1]);
            catJSON.put("color", color);
            catStatsJSON.put(catJSON);
        }

        JSONObject result = new JSONObject();
        result.put("tree", treeNode);
        result.put("topFiles", topFilesJSON);
        result.put("extensionStats", extStatsJSON);
        result.put("categoryStats", catStatsJSON);
        // Only file lengths are added, so this equals the root node's size: every visited file is
        // both counted here and returned up the tree.
        result.put("totalBytes", totalBytes);
        result.put("itemsScanned", itemsScanned);
        result.put("elapsedMs", elapsedMs);
        result.put("cancelled", cancelled);

        return result;
    }

    /**
     * Builds one JSON node for f, recursing into directories and adding each file to allFiles and
     * both stat maps along the way. It returns null only when cancellation is already set on
     * entry, and the parent then leaves that child out. A directory's size is the sum of its
     * children's sizes. fileCount and dirCount cover direct children only.
     */
    private JSONObject scanNode(File f, List<FileEntry> allFiles, Map<String, long[]> extMap, Map<String, long[]> catMap, int depth) throws Exception {
        if (cancelled) return null;
        itemsScanned++;

        String name = f.getName();
        // A filesystem root such as "/" has an empty name, so its full path is shown instead.
        if (name.isEmpty()) {
            name = f.getAbsolutePath();
        }
        String absPath = f.getAbsolutePath();

        JSONObject node = new JSONObject();
        node.put("name", name);
        node.put("path", absPath);
        node.put("lastModified", f.lastModified());

        // Report progress every 200 items
        if (itemsScanned % 200 == 0 && listener != null) {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            listener.onProgress(itemsScanned, totalBytes, absPath, elapsed);
        }

        if (f.isDirectory()) {
            node.put("isDirectory", true);
            JSONArray childrenArr = new JSONArray();
            long dirSize = 0;
            int fileCount = 0;
            int dirCount = 0;

            // listFiles returns null for unreadable directories. They appear with size 0 and no
            // children instead of failing the scan. A link to a directory below the root is shown
            // the same way and not followed, since it can point back up the tree.
            boolean link = depth > 0 && !f.getCanonicalFile().equals(new File(f.getParentFile().getCanonicalFile(), name));
            File[] children = link ? null : f.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The flag is checked before each child, so a cancel stops the loop promptly.
                    // Children that were already finished stay in the output.
                    if (cancelled) break;
                    JSONObject childNode = scanNode(child, allFiles, extMap, catMap, depth + 1);
                    if (childNode != null) {
                        dirSize += childNode.optLong("size", 0);
                        if (child.isDirectory()) dirCount++;
                        else fileCount++;
                        childrenArr.put(childNode);
                    }
                }
            }

            node.put("size", dirSize);
            node.put("fileCount", fileCount);
            node.put("dirCount", dirCount);
            node.put("children", childrenArr);
            return node;
        } else {
            // Only files add to totalBytes; every directory size further up is derived from these
            // per-file lengths.
            long size = f.length();
            totalBytes += size;

            String ext = getExtension(name);
            String cat = EXT_CATEGORIES.getOrDefault(ext, "other");

            node.put("isDirectory", false);
            node.put("size", size);
            node.put("extension", ext);
            node.put("category", cat);

            // Every file is kept until scan sorts the list, so memory grows with the number of
            // files in the tree.
            allFiles.add(new FileEntry(f, size));

            // The first sighting of an extension creates a zeroed [bytes, count] pair.
            long[] extStats = extMap.computeIfAbsent(ext, k -> new long[2]);
            extStats[0] += size;
            extStats[1]++;

            long[] catStats = catMap.computeIfAbsent(cat, k -> new long[2]);
            catStats[0] += size;
            catStats[1]++;

            return node;
        }
    }

    /**
     * A flat record of one file for the top-files list, filled from the File when it is
     * constructed.
     */
    public static class FileEntry {
        public String name;
        public String path;
        public long size;
        public long lastModified;
        public String extension;
        public String category;

        public FileEntry(File f, long size) {
            this.name = f.getName();
            this.path = f.getAbsolutePath();
            this.size = size;
            this.lastModified = f.lastModified();
            this.extension = getExtension(f.getName());
            // The extension is already lowercase, so this lookup gives the same category that
            // scanNode puts on the tree node.
            this.category = EXT_CATEGORIES.getOrDefault(extension.toLowerCase(), "other");
        }
    }
}
