/*
 * Provides static HTTP download helpers built on HttpURLConnection. The downloadFile overloads
 * fill in defaults (no progress bar, GET, empty body) and all lead to one method that writes the
 * response to a file and returns its media type without parameters, or an empty string on failure.
 * downloadAndReturnFileContent first checks through canonical paths that the target lies inside
 * the asset cache folder, then streams the body both to that file and into memory and returns the
 * bytes, or null.
 */
package cloud.elrarex.applibrary.helpers;

import android.widget.ProgressBar;

import cloud.elrarex.applibrary.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Facilitates sending HTTP/s requests (GET and POST).
 */
public class URLConnection {

    public static String downloadFile(String fileUrl, String fileDest) {
        return downloadFile(fileUrl, fileDest, (ProgressBar) null);
    }

    public static String downloadFile(String fileUrl, String fileDest, ProgressBar progressBar) {
        return downloadFile(fileUrl, fileDest, "GET", progressBar);
    }


    public static String downloadFile(String fileUrl, String fileDest, String method, ProgressBar progressBar) {
        return downloadFile(fileUrl, fileDest, method, "", progressBar);
    }

    /**
     * Every exception is caught here, so callers learn of a failure only through the empty return
     * value and the emptied or deleted destination file.
     */
    public static String downloadFile(String fileUrl, String fileDest, String method, String postDataString, ProgressBar progressBar) {
        FileOutputStream fos = null;
        File testFile = new File(fileDest);

        String fileType = "";
        HttpURLConnection connection = null;

        try {
            Utils.logData("Downloading " + fileUrl + " to " + fileDest);
            final URL url = new URL(fileUrl);
            // Uses equalsIgnoreCase, so "post" also sends a body, while every other method sends
            // none.
            final boolean usingPost = "POST".equalsIgnoreCase(method);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Allow you to send a post request.
            connection.setDoOutput(usingPost);

            if (usingPost) {
                connection.addRequestProperty("content-type", "application/json");
                // The length is the byte count in the platform default charset, the same encoding
                // written below, so the header and the body agree.
                connection.addRequestProperty("content-length", "" + postDataString.getBytes().length);
            }

            connection.setConnectTimeout(Constants.URL_CONNECTION_CONNECT_TIMEOUT);
            connection.setReadTimeout(Constants.URL_CONNECTION_READ_TIMEOUT);
            connection.setUseCaches(false);

            connection.connect();

            // The body has to be fully written and closed before getInputStream asks for the
            // response.
            if (usingPost) {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postDataString.getBytes());
                wr.flush();
                wr.close();
            }

            // A bare file name has no parent, so no file is written, yet the content type is still
            // returned.
            if (testFile.getParentFile() != null) {

                if (!testFile.getParentFile().exists()) {
                    if (!testFile.getParentFile().mkdirs()) {
                        Utils.logData("FAILED TO CREATE DIR " + testFile.getParent());
                    }
                }

                fos = new FileOutputStream(testFile);
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int ch;
                    // The loop stops when read returns zero or -1 at the end of the stream.
                    while ((ch = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, ch);
                    }
                } finally {
                    in.close();
                }
                fos.close();
            }

            // The bar moves one step per finished download, not per byte.
            if (progressBar != null) {
                progressBar.incrementProgressBy(1);
            }

            fileType = connection.getContentType();
            if (fileType == null) {
                fileType = "";
            }

            // Does contain a semicolon? get everything left of it.
            if (fileType.contains(";")) {
                // For example, "application/json; charset=utf-8" becomes "application/json".
                fileType = fileType.split(";")[0].trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileType = "";

            // On failure, a JSON file under a /lang/ folder is deleted, and any other destination
            // is overwritten with empty content.
            if (testFile.getAbsolutePath().contains("/lang/")
                    && testFile.getName().endsWith(".json")) {
                testFile.delete();
            } else {
                Utils.saveFileContents(testFile, "");
            }
        } finally {

            // Closes the stream if an exception interrupted the copy. On the success path it was
            // already closed, and closing it again is harmless.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioException) {
                    // swallow
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return fileType;
    }

    /**
     * Downloads a file into the asset cache folder and returns its contents, or null on failure.
     */
    public static byte[] downloadAndReturnFileContent(String fileUrl, String assetId, String fileName) {
        // Cache subfolder for this asset
        File assetRoot = new File(WebFilesManager.internalStorageDirectory.getAbsolutePath(), "assets/load_asset");
        // Both assetId and fileName come from callers and may contain "..", so the canonical check
        // below confirms that the path stays inside the cache root.
        File cacheDir = new File(assetRoot, assetId);
        File cacheFile = new File(cacheDir, fileName);

        boolean inCache;
        try {
            // For example, an assetId of "../x" resolves to assets/x, which lies outside
            // assets/load_asset, so the request is rejected.
            inCache = isWithin(assetRoot, cacheDir) && isWithin(cacheDir, cacheFile);
        } catch (IOException e) {
            // If the canonical path cannot be resolved, the path is treated as outside the folder.
            inCache = false;
        }
        if (!inCache) {
            Utils.logData("Rejected cache path outside asset folder: " + cacheFile.getPath());
            return null;
        }

        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream in = null;
        ByteArrayOutputStream baos = null;

        try {
            Utils.logData("CACHE_MISS: Downloading " + fileUrl + " to " + cacheFile.getAbsolutePath());

            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    Utils.logData("CRITICAL_ERROR: Failed to create cache directory structure: " + cacheDir.getAbsolutePath());
                    return null;
                }
            }

            final URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Constants.URL_CONNECTION_CONNECT_TIMEOUT);
            connection.setReadTimeout(Constants.URL_CONNECTION_READ_TIMEOUT);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only status 200 is accepted. Any other code returns null before the cache file is
            // created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.logData("Download failed for " + fileUrl + " with code: " + responseCode);
                return null;
            }

            in = connection.getInputStream();
            fos = new FileOutputStream(cacheFile);
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int ch;
            // Each chunk goes to both the file and the memory buffer, so the returned bytes match
            // the saved copy.
            while ((ch = in.read(buffer)) > 0) {
                fos.write(buffer, 0, ch);
                baos.write(buffer, 0, ch);
            }

            Utils.logData("CACHE_SAVE: Successfully saved " + cacheFile.getName());
            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partially written file so that a truncated copy is not left in the cache.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (fos != null) try { fos.close(); } catch (IOException ignored) {}
            if (baos != null) try { baos.close(); } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }

        // Reached only after an exception has been caught.
        return null;
    }

    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "load_asset2" does not match the
        // prefix "load_asset".
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }
}
