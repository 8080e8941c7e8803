/*
 * Downloads the images used by the user's saved devices, rooms, groups and scenes into internal
 * storage. downloadUserFiles reads those lists from PerUserPreferences, and
 * prepareUserFileForDownload maps each image path to a remote URL and a local file, queuing only
 * missing ones. startDownloadingUserFiles then starts one AsyncTask per queued entry, and each
 * task removes its entry when done. The DownloadFilesTracker counts running tasks and records URLs
 * in progress. A new batch is built only while the queue is empty.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import cloud.elrarex.applibrary.helpers.MD5;
import cloud.elrarex.applibrary.helpers.URLConnection;
import cloud.elrarex.applibrary.helpers.WebFilesManager;
import cloud.elrarex.smartcontrol.MainActivityViewModel;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyScene;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UserFilesManager {

    private final MainActivityViewModel.DownloadFilesTracker downloadFilesTracker;

    public UserFilesManager(MainActivityViewModel.DownloadFilesTracker downloadFilesTracker) {
        this.downloadFilesTracker = downloadFilesTracker;
    }

    /**
     * Maps remote URL to local target file. It is concurrent because background tasks remove
     * entries while other code reads and fills it.
     */
    private final Map<String, File> userFilesToDownload = new ConcurrentHashMap<>();

    private void startDownloadingUserFiles(ProgressBar progressBar) {
        Utils.logData("Files to download: (" + userFilesToDownload.size() + "): " + userFilesToDownload, 3);

        if (!userFilesToDownload.isEmpty()) {

            // Iterates a snapshot, so entries removed by tasks that are already running do not
            // disturb the loop.
            Map<String, File> filesToStart = new HashMap<>(userFilesToDownload);
            int i = 0;
            for (String userFile : filesToStart.keySet()) {

                File fileIdFile = filesToStart.get(userFile);
                if (fileIdFile != null) {
                    // The counter goes up before each task starts and down at the end of its
                    // doInBackground, so it tracks tasks not yet finished.
                    downloadFilesTracker.incrementCounter();
                    // The third argument is "true" only for the last entry in the snapshot's
                    // iteration order.
                    downloadUserFile(userFile, fileIdFile, (i == filesToStart.size() -1) ? "true" : "false", progressBar);
                }
                ++i;
            }
        }
    }

    public void downloadUserFiles(ProgressBar progressBar) {
        Utils.logData("downloadUserFiles() called from here", 3);
        // A non-empty queue means a batch is still in progress, so the call only logs; otherwise
        // the queue is rebuilt from the stored lists.
        if (userFilesToDownload.isEmpty()) {
            String[] deviceListsAndGroups = new String[] {"deviceList", "rooms", "groups"};
            for (String listName : deviceListsAndGroups) {
                JSONObject devices = PerUserPreferences.getJSONObject(listName);
                Iterator<String> keys = devices.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        JSONObject deviceJson = devices.optJSONObject(key);
                        if (deviceJson != null) {
                            ShellyDevice device = new ShellyDevice(deviceJson);
                            prepareUserFileForDownload(device.getImageUrl(), device.getName());
                        }
                    }
                }
            }

            JSONObject scenes = PerUserPreferences.getJSONObject("scenes");
            Iterator<String> keys = scenes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    JSONObject sceneJson = scenes.optJSONObject(key);
                    if (sceneJson != null) {
                        ShellyScene scene = new ShellyScene(sceneJson);
                        prepareUserFileForDownload(scene.getImage(), scene.getName());
                    }
                }
            }

            startDownloadingUserFiles(progressBar);

        } else {
            Utils.logData("FILES ARE ALREADY DOWNLOADING!!!");
        }
    }

    private void prepareUserFileForDownload(String imageUrl, String elementName) {
        if (!imageUrl.isEmpty()) {
            String userApiUrl = PerUserPreferences.getString("userApiUrl");

            // Images under images/device_images or images/room_def come from Utils.baseUrl; any
            // other path comes from the user's API. For example, "rooms/k.png" becomes userApiUrl
            // + "/shelly_files/rooms/k.png".
            String userFile = imageUrl.startsWith("images/device_images") || imageUrl.startsWith("images/room_def") ?
                    Utils.baseUrl + "/" + imageUrl :
                    userApiUrl + "/shelly_files/" + imageUrl;

            // Paths starting with assets/user_images/ go directly under the internal storage
            // directory; all others go under its shelly_files folder. For example, "rooms/k.png"
            // maps to .../shelly_files/rooms/k.png.
            String baseDirPath = MainActivityViewModel.internalStorageDirectory +
                    (imageUrl.startsWith("assets/user_images/") ? "/" : "/shelly_files/");
            String fileIdFilePath = baseDirPath + imageUrl;
            File fileIdFile = new File(fileIdFilePath);
            // A path that climbs out of the base directory, such as "../x.png", resolves outside
            // it after canonicalisation and is not queued.
            if (!isInsideDirectory(new File(baseDirPath), fileIdFile)) {
                Utils.logData("IMAGE " + imageUrl + " FOR " + elementName + " is outside the storage directory");
                return;
            }
            // A directory at the target path would stop the file being written there, so it is
            // removed first.
            if (fileIdFile.exists() && fileIdFile.isDirectory()) {
                fileIdFile.delete();
            }

            // An entry is skipped when the file already exists, the URL is already queued, or the
            // tracker reports it in progress.
            if (!fileIdFile.exists() && !userFilesToDownload.containsKey(userFile) && !downloadFilesTracker.isFileCurrentlyBeingDownloaded(userFile)) {
                Utils.logData("IMAGE " + userFile + " FOR " + elementName + " will be downloaded");
                userFilesToDownload.put(userFile, fileIdFile);
            }
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling such as ".../shelly_files2" from passing as
            // inside ".../shelly_files".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadUserFile(String userFile, File fileIdFile, String selectThema, ProgressBar progressBar) {
        DownloadUserFileTask downloadUserFileTask = new DownloadUserFileTask(progressBar);
        downloadUserFileTask.execute(userFile, fileIdFile.getAbsolutePath(), selectThema);
    }

    public int getUserFilesToDownloadSize() {
        return userFilesToDownload.size();
    }

    private class DownloadUserFileTask extends AsyncTask<String, Void, String> {

        private final ProgressBar progressBar;

        public DownloadUserFileTask(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected String doInBackground(String... strings) {
            downloadFilesTracker.startDownloadingFile(strings[0]);
            // The timestamp parameter makes each request URL unique. For example, "a.png" becomes
            // "a.png?_=<ms>" and "a.png?v=2" becomes "a.png?v=2&_=<ms>".
            URLConnection.downloadFile(strings[0] + (strings[0].contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis(), strings[1], progressBar);

            // Removed by the original URL without the timestamp, since that is the queue key.
            File fileIdFile = userFilesToDownload.remove(strings[0]);

            if (fileIdFile != null && fileIdFile.exists() && fileIdFile.length() > 0) {
                Utils.logData(fileIdFile + " downloaded (" + fileIdFile.length()+ " b), " + userFilesToDownload.size() + " remaining");
                String manuallyManifestData = WebFilesManager.getFileMD5FromManifest(strings[1]);
                String fileMD5 = MD5.calculateMD5(fileIdFile);

                // An empty manifest entry skips the check. A mismatch is only logged, and the file
                // is kept.
                if (!manuallyManifestData.isEmpty() && !manuallyManifestData.equals(fileMD5)) {
                    Utils.logData(fileIdFile.getAbsolutePath() + " MD5 DOES NOT MATCH THE MANIFEST AFTER DOWNLOAD.");
                }
            } else {
                Utils.logData("Failed to download " + strings[1]);
                Utils.logData(" - from " + strings[0]);
                if (fileIdFile != null && fileIdFile.exists()) {
                    // The leftover is deleted so a later batch sees the file as missing and queues
                    // it again.
                    boolean deleted = fileIdFile.delete();
                    Utils.logData(" - delete: " + deleted);
                }
            }

            downloadFilesTracker.decrementCounter();

            return strings[1];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after each task. Once a task finds the queue empty, the
            // tracker's list of in-progress URLs is reset.
            if (userFilesToDownload.isEmpty()) {
                downloadFilesTracker.clearCurrentlyDownloadedFiles();
                Utils.logData("User files download complete");
            }
        }
    }
}
