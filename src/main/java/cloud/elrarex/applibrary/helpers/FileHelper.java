package cloud.elrarex.applibrary.helpers;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Class full of methods for handling assets, files and other file related things
 */
public class FileHelper {

    /**
     * Copy the inputStream to outputStream.
     * Automatically handles exceptions
     *
     * @param inputStream  inputStream stream data
     * @param outputStream outputStream where to store data
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) {
        // Any exception is swallowed here, so callers cannot tell a failed copy from a finished
        // one; use copyThrowable when failure matters. The output stream is closed either way.
        try {
            copyThrowable(inputStream, outputStream);
        } catch (Exception ignored) {
            closeQuietly(outputStream);
        }
    }

    /**
     * Copy the inputStream to outputStream. Throws an exception if there is a problem
     *
     * @param inputStream  inputStream stream data
     * @param outputStream outputStream where to store data
     * @throws IOException Throws an IO exception if there is a problem
     */
    public static void copyThrowable(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 1024-byte chunks and writes only the bytes each read returned, so a final
        // short read of 300 bytes writes 300, not 1024.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        // The output stream is closed here, so callers must not write to it afterwards; the input
        // stream is left for the caller to close.
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Get the InputStream from assets with the filename provided
     *
     * @param assets   {@link AssetManager} asset manager for this app
     * @param fileName {@link String} filename to read
     * @return {@link InputStream} inputStream input stream with file data or null if exception
     */
    public static InputStream getInputStreamFromAssets(AssetManager assets, String fileName) {
        try {
            // A missing or unreadable asset gives null instead of an exception, so callers must
            // null-check.
            return assets.open(fileName);
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Copy file data from assets to the new file destination
     *
     * @param assets     {@link AssetManager} asset manager for this app
     * @param fromAssets {@link String} full path, including file extension of file located in the assets
     * @param dest       {@link File} destination file or file that already exists that we want to replace
     * @return {@link Boolean} true if copy successful, false otherwise
     */
    public static boolean copyAssetFile(AssetManager assets, String fromAssets, File dest) {
        InputStream inputStream = getInputStreamFromAssets(assets, fromAssets);
        if (inputStream != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(dest);
                copy(inputStream, outputStream);
                // Success is judged from the destination file, so a correctly copied empty asset
                // still returns false because its length must be above 0.
                return dest.exists() && dest.length() > 0;
            } catch (Exception ignored) {

            } finally {
                closeQuietly(outputStream);
                closeQuietly(inputStream);
            }
        }
        return false;
    }

    /**
     * Write text to file
     *
     * @param file {@link File} file where to store the text
     * @param text {@link String} text data to write to file
     * @return {@link Boolean} true if written successfully
     */
    public static boolean writeToFile(File file, String text) {
        return writeToFile(file.getAbsolutePath(), text);
    }

    /**
     * Write text to file
     *
     * @param filename {@link String} Full path and filename where to store the text
     * @param text     {@link String} text data to write to file
     * @return {@link Boolean} true if written successfully
     */
    public static boolean writeToFile(String filename, String text) {
        FileOutputStream out = null;
        try {
            // Opening the stream creates the file or truncates an existing one before anything is
            // written.
            out = new FileOutputStream(filename);
            out.write(text.getBytes());
            out.flush();
            out.close();
            return true;
        } catch (Exception ignored) {

        } finally {
            closeQuietly(out);
        }
        return false;
    }

    /**
     * Deletes all files within the specified folder and its subfolders; the folders themselves are kept
     *
     * @param fileOrDirectory {@link File} the directory whose files to delete
     * @return {@link Integer} number of deleted files
     */
    public static int deleteDirectory(File fileOrDirectory) {
        // Null gives 0, and so does a plain file passed in directly, since only directory contents
        // are deleted.
        if (fileOrDirectory == null) return 0;
        int result = 0;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        // Subfolders are emptied recursively but never removed; only deleted files
                        // are counted.
                        result += deleteDirectory(child);
                    } else {
                        boolean delete = child.delete();
                        Utils.logData("Deleting file " + child.getAbsolutePath() + ": " + delete);
                        if (delete)
                            result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Read byte data from file
     *
     * @param file {@link File} datafile to read
     * @return byte array of data from the file
     */
    public static byte[] readFileBytes(File file) {
        // A null, missing or empty file gives an empty array rather than null.
        if (file == null || !file.exists() || file.length() == 0)
            return new byte[]{};

        // The array is sized from the file length and returned even if opening or reading throws.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            stream.read(bytes, 0, bytes.length);
        } catch (Exception ignored) {

        } finally {
            closeQuietly(stream);
        }
        return bytes;
    }

    /**
     * Read clean string from file
     *
     * @param filename read the file as a clean string
     * @return {@link String} clean string data from the file
     */
    public static String readFile(String filename) {
        File file = new File(filename);

        // A missing or empty file gives "" rather than an exception.
        if (file.exists() && file.length() != 0)
            return readFile(file);

        return "";
    }

    /**
     * Read clean string from file
     *
     * @param file {@link File} File to read
     * @return {@link String} clean string data from the file
     */
    public static String readFile(File file) {
        if (file == null || !file.exists() || file.length() == 0)
            return "";

        // Bytes are always decoded as UTF-8.
        return new String(readFileBytes(file), StandardCharsets.UTF_8);
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {

        }
    }
}
