package cloud.elrarex.applibrary.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import cloud.elrarex.applibrary.helpers.WebFilesManager.ShellyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ManageFiles {
    static ArrayList<ShellyFile> listFiles;

    /**
     * Copy assets to the file system
     *
     * @param assetManager asset manager to read from
     * @param fromPath     full asset path
     * @param toPath       full destination folder path
     * @param context      context, passed on to nested calls
     * @return boolean true if copy successful
     */
    public static boolean copyAssetFolder(AssetManager assetManager, String fromPath, String toPath, Context context) {
        try {
            String[] files = assetManager.list(fromPath);
            boolean res = true;

            if (files == null)
                return false;
            // The folder is created before its children are copied; a failed mkdirs only shows up
            // later as failed copies.
            new File(toPath).mkdirs();
            for (String file : files) {
                String newFromPath = fromPath + "/" + file;
                String newToPath = toPath + "/" + file;
                // Names containing a dot are treated as files and the rest as folders, so an
                // extensionless file is recursed into as a folder.
                if (file.contains(".")) {
                    Utils.logData("Copying " + newFromPath + " to " + newToPath);
                    // With &=, one failure makes the result false, but the remaining entries are
                    // still copied.
                    res &= copyAsset(assetManager, newFromPath, newToPath);
                } else {
                    res &= copyAssetFolder(assetManager, newFromPath, newToPath, context);
                }
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copy an asset to the file system
     *
     * @param assetManager asset manager to read from
     * @param fromPath     full asset path
     * @param toPath       full destination file path
     * @return boolean true if copy successful
     */
    public static boolean copyAsset(AssetManager assetManager, String fromPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromPath);
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            // copyFile neither flushes nor closes, so both streams are handled here.
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileHelper.closeQuietly(in);
            FileHelper.closeQuietly(out);
        }
    }

    /**
     * Copies in 1024-byte chunks and leaves flushing and closing of both streams to the caller,
     * unlike FileHelper.copyThrowable.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Read all files from provided file directory
     *
     * @param folder main folder containing all files
     * @return list of files
     */
    public static ArrayList<File> getListFiles(File folder) {
        // Flattens the tree into plain files only; directories are not listed, and a folder whose
        // listFiles returns null adds nothing.
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Listener for copying file completed when processing Copy File thread
     */
    public interface CopyFileInterface {
        /**
         * Event called when data have been successfully copied to a new destination file
         */
        void onCompletedSuccessfully(Uri destinationUri, String destinationFileName, String destinationMimeType);

        /**
         * Event called when data cannot be copied to a new destination file
         */
        void onCopyingFailed();
    }

    /**
     * Thread for manually copying file between source and destination Uris
     */
    public static class CopyFileThread extends Thread {
        private final Context context;
        private final Uri sourceUri;
        private final Uri destinationUri;
        private final String filename; // success callback is only sent when both filename and mimeType are set
        private final String mimeType; // success callback is only sent when both filename and mimeType are set
        /**
         * Static, so one listener is shared by every CopyFileThread; run() clears it, so it must
         * be set again before each copy.
         */
        private static CopyFileInterface copyFileListener;

        /**
         * Construct copy file thread from source to destination Uri
         *
         * @param context        {@link Context} application context to get content resolver
         * @param sourceUri      {@link Uri} source file to read data
         * @param destinationUri {@link Uri} destination file to write data
         */
        public CopyFileThread(Context context, Uri sourceUri, Uri destinationUri) {
            // Without filename and mimeType, a successful copy reports no callback at all.
            this(context, sourceUri, destinationUri, null, null);
        }

        /**
         * Construct copy file thread from source to destination Uri
         *
         * @param context        {@link Context} application context to get content resolver
         * @param sourceUri      {@link Uri} source file to read data
         * @param destinationUri {@link Uri} destination file to write data
         * @param filename       {@link String} name of the file, will be sent back in
         *                       onCompletedSuccessfully(), which is only called when both
         *                       filename and mimeType are set.
         * @param mimeType       {@link String} mime type of the file, will be sent back in
         *                       onCompletedSuccessfully(), which is only called when both
         *                       filename and mimeType are set.
         */
        public CopyFileThread(Context context, Uri sourceUri, Uri destinationUri,
                              String filename, String mimeType) {
            this.sourceUri = sourceUri;
            this.destinationUri = destinationUri;
            this.context = context;
            this.filename = filename;
            this.mimeType = mimeType;
        }

        /**
         * Set dialog listener to get the copy file callback when completed
         *
         * @param listener {@link CopyFileInterface} to implement for copy completed status
         */
        public static void setDialogListener(CopyFileInterface listener) {
            copyFileListener = listener;
        }

        @Override
        public void run() {
            OutputStream out = null;
            try {
                // The destination is opened before the source, so it may be created even when the
                // source cannot be opened.
                out = context.getContentResolver().openOutputStream(destinationUri);
                InputStream in = context.getContentResolver().openInputStream(sourceUri);
                if (in != null && out != null) {
                    // FileHelper.copy closes the output stream itself and does not report copy
                    // errors, so this path continues after any copy.
                    FileHelper.copy(in, out);
                    out.flush();
                    // The success callback needs all three of listener, filename and mimeType;
                    // otherwise success is silent.
                    if (copyFileListener != null && filename != null && mimeType != null)
                        copyFileListener.onCompletedSuccessfully(destinationUri, filename, mimeType);
                } else {
                    if (copyFileListener != null)
                        copyFileListener.onCopyingFailed();
                }
                // The listener is cleared after every run, on both the success and the failure
                // path.
                copyFileListener = null;
            } catch (IOException e) {
                if (copyFileListener != null)
                    copyFileListener.onCopyingFailed();
                copyFileListener = null;
            } finally {
                FileHelper.closeQuietly(out);
            }
        }
    }
}
