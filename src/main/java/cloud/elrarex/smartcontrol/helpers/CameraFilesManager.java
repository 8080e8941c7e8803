/*
 * Downloads a camera image for a notification on a background thread, then checks the result on
 * the main thread. If the file is there, it goes to a ShowNotificationInterface callback; if not,
 * any empty result is deleted. Each outcome is stored per notification ID in the shared static
 * downloadedCamImages map.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.os.AsyncTask;

import cloud.elrarex.applibrary.helpers.URLConnection;
import cloud.elrarex.smartcontrol.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CameraFilesManager {

    /**
     * Maps a notification ID to whether its image download produced a non-empty file. Each
     * finished DownloadCameraFileTask writes its entry here.
     */
    public static final Map<String, Boolean> downloadedCamImages = new HashMap<>();
    public final static Map<String, String> camNotificationImages = new HashMap<>();


    public static class DownloadCameraFileTask extends AsyncTask<String, Void, String> {

        private final String notificationID;
        ShowNotificationInterface showNotificationImpl;
        private final String recID;

        public DownloadCameraFileTask(String notificationID, String recID, ShowNotificationInterface showNotificationImpl) {
            this.notificationID = notificationID;
            this.recID = recID;
            this.showNotificationImpl = showNotificationImpl;
        }

        /**
         * Expects strings[0] as the source URL and strings[1] as the destination path. It returns
         * the path so onPostExecute can inspect the file.
         */
        @Override
        protected String doInBackground(String... strings) {
            URLConnection.downloadFile(strings[0], strings[1], null);

            return strings[1];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            File cameraImageFile = new File(s);
            // A zero-byte file counts as a failure, so a broken download never reaches the
            // notification.
            if (cameraImageFile.exists() && cameraImageFile.length() > 0) {
                downloadedCamImages.put(notificationID, true);
                showNotificationImpl.showNotification(notificationID, cameraImageFile);
            } else {
                downloadedCamImages.put(notificationID, false);
                Utils.logData(" Failed to download camera image to " + s);
                if (cameraImageFile.exists()) {
                    // The empty leftover is removed and the deletion result is logged.
                    boolean deleted = cameraImageFile.delete();
                    Utils.logData(" - delete: " + deleted);
                }
            }
        }
    }

    public interface ShowNotificationInterface {
        void showNotification(String notificationID, File cameraImageFile) ;
    }
}
