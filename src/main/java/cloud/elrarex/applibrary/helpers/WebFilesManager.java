/*
 * Keeps a local copy of web files in sync with a server manifest that maps each relative path to
 * an MD5, and tracks which user images are still in use. downloadFilesFromManifest fetches the
 * manifest, checks each entry against the final and temp folders, and queues the missing or
 * changed ones. Mandatory files (.js, .html, .css) are downloaded into the temp folder first, then
 * copied into the final folder. Auxiliary files are downloaded afterwards, straight into the final
 * folder. The constructor must run before any static helper, because every path is built from the
 * static storage directory it sets.
 */
package cloud.elrarex.applibrary.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cloud.elrarex.applibrary.SharedPreferencesHelper;
import cloud.elrarex.applibrary.volley.MyVolley;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class WebFilesManager {

    // Folder under the storage directory that holds the live copies; the temp folder's name starts
    // with this text, which is why copying swaps the whole temp segment.
    private static final String SHELLY_FILES_PATH = "/shelly_files";
    private static final String SHELLY_FILES_PATH_TEMP = "/shelly_files_temp";
    // Static and replaced by each constructor call, so every instance and static helper uses the
    // directory passed in most recently.
    public static File internalStorageDirectory=null;
    //JSONObject that stores the manifest loaded from the server (file path -> MD5)
    public static JSONObject jManifest = new JSONObject();
    // Returned by the two manifest lookups when no manifest is loaded, so callers can tell "no
    // manifest" apart from "no match" (an empty string).
    public static String MANIFEST_ERROR = "manifest_error";

    //A Map collection that stores all files that need to be downloaded from the server
    //It is used to keep the list of files that need to be downloaded until all of manifest file is
    //processed so it can be decided which files should be downloaded
    private Map<String, ShellyFile> hmFilesToDownload = new ConcurrentHashMap<>();
    //Files that were downloaded successfully
    private List<ShellyFile> downloadedFilesList;
    //Keep track of used USER images (profile image, device image, scene image...)
    private static HashSet<String> hsUsedUserImages;
    //Keep track of the shared device images
    private static HashSet<String> hsSharedDevicesImages;

    // Supplied by the caller and runs each per-file download, so how many run at once depends on
    // that executor.
    private final Executor downloadExecutor;
    // Mandatory files whose MD5 already matches in the temp folder from an earlier run; they are
    // copied to the final folder without a new download.
    private List<ShellyFile> prevMandatoryDownloadedList;

    //Files that already exist with the correct MD5 and don't need to be downloaded
    private List<ShellyFile> existingFilesList;
    //Files whose download failed
    private List<ShellyFile> failedFilesList;
    //Set when copying a mandatory file from the temp folder fails
    private volatile boolean mandatoryCopyFailed;

    // The image sets are static, so creating a new manager also clears the used and shared image
    // paths gathered by an earlier instance.
    public WebFilesManager(Executor downloadExecutor, File internalStorageDirectory) {
        this.downloadExecutor = downloadExecutor;
        hsUsedUserImages = new HashSet<>();
        hsSharedDevicesImages = new HashSet<>();
        WebFilesManager.internalStorageDirectory = internalStorageDirectory;
    }


    // Downloads only entries whose MD5 differs from the local copy, and reports through the
    // callback: onManifestError if the fetch or parse fails, or onDownloadComplete(false) right
    // away when nothing needs downloading.
    public void downloadFilesFromManifest(final Context context, final String rootUrl, final DownloadWebFilesResultInterface dwfri) {

        // The millisecond timestamp makes every request URL unique, so a cached manifest is not
        // reused.
        final String manifestUrl = rootUrl + "/manifest_app.json?_=" + System.currentTimeMillis();

        // All per-run state is rebuilt here. The lists are synchronized because download tasks on
        // the executor append to them concurrently.
        downloadedFilesList = Collections.synchronizedList(new ArrayList<ShellyFile>());
        prevMandatoryDownloadedList = Collections.synchronizedList(new ArrayList<ShellyFile>());
        existingFilesList = Collections.synchronizedList(new ArrayList<ShellyFile>());
        failedFilesList = Collections.synchronizedList(new ArrayList<ShellyFile>());
        hmFilesToDownload = new ConcurrentHashMap<>();
        mandatoryCopyFailed = false;

        MyVolley.requestJSONObjectGET(context.getApplicationContext(), manifestUrl, result -> {

                // Manifest processing reads and hashes local files, so it runs on its own
                // single-thread executor instead of the callback thread; shutdown below lets the
                // one queued task finish before the thread ends.
                ExecutorService btExecutor = Executors.newSingleThreadExecutor();
                btExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Stored before the loop because checkIfSameFileExists compares
                            // against jManifest.
                            jManifest = result;

                            @SuppressWarnings("unchecked")
                            Iterator<String> keys = result.keys();
                            while (keys.hasNext()) {

                                final String manifestUrl = keys.next();

                                // The canonical path must lie strictly below both the final and
                                // the temp folder. An entry like "../x.js" resolves outside and is
                                // skipped, and an empty key resolves to the folder itself, which
                                // fails the separator test.
                                if (!isInsideFilesDir(manifestUrl, false) || !isInsideFilesDir(manifestUrl, true)) {
                                    Utils.logData("Skipping manifest entry outside files directory: " + manifestUrl);
                                    continue;
                                }

                                // The order is final folder first, then temp folder, then
                                // download. checkIfSameFileExists deletes a same-named file whose
                                // MD5 differs, except a mandatory one in the final folder, which
                                // stays until its copy from the temp folder replaces it. The file
                                // is then queued again.
                                if (checkIfSameFileExists(manifestUrl, false)) {
                                    existingFilesList.add(new ShellyFile(manifestUrl, getFullFilePath(manifestUrl, false), isMandatory(manifestUrl)));
                                } else if (checkIfSameFileExists(manifestUrl, true)) {
                                    // A file found in the temp folder is recorded as mandatory
                                    // whatever its extension, because only mandatory files are
                                    // written there.
                                    prevMandatoryDownloadedList.add(new ShellyFile(manifestUrl, getFullFilePath(manifestUrl, true), true));
                                } else {
                                    addFileToDownload(rootUrl, manifestUrl);
                                }

                            }

                            // Temp files from an earlier run are moved now when no mandatory
                            // file is queued, because no mandatory pass will copy them.
                            if (!hasMandatoryFilesToDownload() && !prevMandatoryDownloadedList.isEmpty()) {
                                copyMandatoryFiles();
                            }

                            // Dispatch goes back to the main looper. Since mandatory files take
                            // priority, the pass is mandatory if any mandatory file is queued;
                            // otherwise only auxiliary files are fetched.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    if (!hmFilesToDownload.isEmpty()) {
                                        downloadFilesFromTheMap(context, hasMandatoryFilesToDownload(), dwfri);
                                    } else {
                                        if (dwfri != null) {
                                            dwfri.onDownloadComplete(false);
                                        }
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // The queue is emptied so a partly processed manifest leaves nothing
                            // behind for a later call to act on.
                            hmFilesToDownload.clear();
                            if (dwfri != null) {
                                dwfri.onManifestError();
                            }
                            Utils.logData("Error processing manifest: " + e.getMessage());
                        }
                    }
                });
                btExecutor.shutdown();

        }, (VolleyError error) -> {
                hmFilesToDownload.clear();
                if (dwfri != null) {
                    dwfri.onManifestError();
                }
                Utils.logData("Manifest download failed! " + error);
        }, false, false);
    }

    // Only dispatches tasks and returns. Whichever task finds every file of this type downloaded
    // or failed finishes the pass. A mandatory pass then either starts the auxiliary pass or
    // reports completion.
    private void downloadFilesFromTheMap(final Context context, final boolean isMandatory, final DownloadWebFilesResultInterface dwfri) {

        if (!hmFilesToDownload.isEmpty()) {
            Collection<String> keys = hmFilesToDownload.keySet();
            for (final String key : keys) {

                final ShellyFile sf = hmFilesToDownload.get(key);
                //If file is null, its isMandatory doesn't match the required one or it is already downloaded, skip file download...
                if (sf == null || sf.getIsMandatory() != isMandatory || shellyListContainsUrl(downloadedFilesList, sf.getManifestUrl())) {
                    continue;
                }

                downloadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Mandatory files get 5 attempts and auxiliary files get 2.
                        if (downloadFile(key, sf, isMandatory ? 5 : 2)) {
                            downloadedFilesList.add(new ShellyFile(key, isMandatory));
                            if (dwfri != null) {
                                // The progress numerator counts downloads from both passes, and
                                // the denominator is the whole queue of both types. For example, 4
                                // mandatory and 6 auxiliary queued with 3 mandatory done gives 3
                                // of 10.
                                dwfri.onFileDownloaded(new DownloadProgress(downloadedFilesList.size(), hmFilesToDownload.size()));
                            }
                        } else {
                            failedFilesList.add(new ShellyFile(key, isMandatory));
                        }

                        // Several tasks can run this check, and the block below acts once the
                        // downloaded and failed counts reach the queued total for this type.
                        if (allFilesProcessed(isMandatory)) {
                            boolean hasFailed = false;
                            // Only mandatory failures count, so an auxiliary file that fails never
                            // changes the success flag.
                            for (int i = 0; i < failedFilesList.size(); i++) {
                                if (failedFilesList.get(i).getIsMandatory()) {
                                    hasFailed = true;
                                }
                            }

                            if (isMandatory) {
                                // The "firstLoading" preference defaults to true, so on a first
                                // load the temp files are copied even if some mandatory downloads
                                // failed. On later loads, any mandatory failure keeps the old
                                // final files and leaves the temp folder in place.
                                boolean isFirstLoading = SharedPreferencesHelper.getBoolean(context.getApplicationContext(), "firstLoading", true);
                                if (isFirstLoading || !hasFailed) {
                                    copyMandatoryFiles();
                                    // After the copy, files in the final folder whose path matches
                                    // no manifest key are deleted. Then the temp folder is
                                    // removed, unless a copy failed.
                                    deleteChangedManifestFiles(new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH));
                                    if (mandatoryCopyFailed) {
                                        hasFailed = true;
                                    } else {
                                        try {
                                            FileHelper.deleteDirectory(new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH_TEMP));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                // The auxiliary pass runs on the same callback; its completion
                                // report replaces the one that would be sent here.
                                if (hasAuxiliaryFilesToDownload()) {
                                    downloadFilesFromTheMap(context, false, dwfri);
                                } else {
                                    if (dwfri != null) {
                                        dwfri.onDownloadComplete(!hasFailed);
                                    }
                                }

                            } else {
                                if (dwfri != null) {
                                    // Reported at the end of the auxiliary pass. It is true only
                                    // with no mandatory failure and no copy failure, and only when
                                    // this run had mandatory work, queued or left in temp. An
                                    // auxiliary-only run therefore reports false.
                                    dwfri.onDownloadComplete(!hasFailed && !mandatoryCopyFailed && (hasMandatoryFilesToDownload() || !prevMandatoryDownloadedList.isEmpty()));
                                }
                            }
                        }
                    }
                });
            }
        }
    }


    // Walks the folder tree and deletes each file whose path contains no manifest key; it returns
    // how many were deleted. With no manifest loaded, findManifestUrl returns MANIFEST_ERROR,
    // which is not empty, so nothing is deleted. For example, ".../shelly_files/js/old.js" is
    // deleted unless some key such as "js/old.js" is part of its path.
    private int deleteChangedManifestFiles(File path) {
        int deletedFiles = 0;

        //Return immediately if no such path exists
        if (path == null) {
            return 0;
        }

        //If the location exists and the location is a directory then
        //Recursively navigate the directory tree and delete the files
        if (path.isDirectory()) {
            File[] listFiles = path.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        deletedFiles += deleteChangedManifestFiles(file);//RECURSIVE CALL!!!
                    } else {
                        String manifestForPath = findManifestUrl(file.getPath());
                        if (manifestForPath.isEmpty()) {
                            try {
                                if (file.delete()) {
                                    deletedFiles++;
                                }
                            } catch (SecurityException ignored) {

                            }
                        }
                    }
                }
            }
        }
        return deletedFiles;
    }

    // Linear scan comparing each entry's manifest URL with the given string; null entries are
    // passed over.
    private boolean shellyListContainsUrl(List<ShellyFile> dlFileList, String url) {
        for (int i = 0; i < dlFileList.size(); i++) {
            ShellyFile sf = dlFileList.get(i);
            if (sf != null && sf.getManifestUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    // Retries up to downloadAttempts times and stops at the first success. An empty path from
    // URLConnection.downloadFile counts as a failed attempt.
    private boolean downloadFile(final String key, final ShellyFile sf, int downloadAttempts) {
        boolean fileDownloaded = false;

        for (int i = 0; i < downloadAttempts; i++) {
            // A fresh cache-busting parameter is added on each attempt: "&_=" when the key already
            // has a query, "?_=" otherwise.
            final String downloadPath = key + (key.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis();
            String filePath = URLConnection.downloadFile(downloadPath, sf.filePath);
            if (filePath.isEmpty()) {
                continue;
            }
            fileDownloaded = true;
            break;
        }

        return fileDownloaded;
    }

    private void addFileToDownload(String rootUrl, String manifestUrl) {
        // The two-argument constructor puts mandatory files under the temp folder and auxiliary
        // files under the final folder.
        ShellyFile sf = new ShellyFile(manifestUrl, isMandatory(manifestUrl));
        File savedFile = new File(sf.filePath);
        String fullFilePath = getServerFileUrl(rootUrl, manifestUrl);
        // Any leftover file at the target path is removed first. If the delete fails, the check
        // below leaves the entry unqueued.
        if (savedFile.exists()) {
            try {
                savedFile.delete();
            } catch (SecurityException ignored) {

            }
        }

        if (!savedFile.exists() && !hmFilesToDownload.containsKey(fullFilePath)) {
            // The key is the full server URL, so the same manifest entry is queued once.
            hmFilesToDownload.put(fullFilePath, sf);
        }
    }


    /**
     * @return - True if there are mandatory files to download on the current list, false otherwise.
     */
    private boolean hasMandatoryFilesToDownload() {
        return hasFilesToDownloadType(true);
    }

    private boolean hasAuxiliaryFilesToDownload() {
        return hasFilesToDownloadType(false);
    }

    // Returns true at the first queued entry of the requested type; it is false for an empty
    // queue.
    private boolean hasFilesToDownloadType(boolean isMandatory) {
        boolean hasFiles = false;

        if (!hmFilesToDownload.isEmpty()) {
            Collection<String> keys = hmFilesToDownload.keySet();
            for (String key : keys) {
                ShellyFile sf = hmFilesToDownload.get(key);
                if (sf != null && sf.isMandatory == isMandatory) {
                    hasFiles = true;
                    break;
                }
            }

        }
        return hasFiles;
    }


    // Copies every queued mandatory entry, then every mandatory file found in temp from an earlier
    // run. Each failure sets mandatoryCopyFailed, which also stops the temp folder from being
    // deleted, so the source files remain for a later run.
    private void copyMandatoryFiles() {

        if (!hmFilesToDownload.isEmpty()) {
            Collection<String> all_keys = hmFilesToDownload.keySet();
            for (final String key : all_keys) {

                ShellyFile sf = hmFilesToDownload.get(key);

                if (sf != null && sf.getIsMandatory()) {
                    if (!copyShellyFileFromTempDir(sf)) {
                        mandatoryCopyFailed = true;
                    }
                }
            }
        }

        if (!prevMandatoryDownloadedList.isEmpty()) {
            for (int i = 0; i < prevMandatoryDownloadedList.size(); i++) {
                ShellyFile shellyFile = prevMandatoryDownloadedList.get(i);
                if (shellyFile != null && shellyFile.getIsMandatory()) {
                    if (!copyShellyFileFromTempDir(shellyFile)) {
                        mandatoryCopyFailed = true;
                    }
                }
            }
        }


    }

    // Opens the source first, so a missing temp file throws IOException and the method returns
    // false before the target is touched. The source is never deleted here.
    private boolean copyShellyFileFromTempDir(ShellyFile shellyFile) {
        boolean result = false;

        if (shellyFile != null && shellyFile.getFilePath() != null) {
            final String fileForMoving;
            try (FileInputStream in = new FileInputStream(new File(shellyFile.getFilePath()))) {
                fileForMoving = shellyFile.getFilePath();
                // For example, "<dir>/shelly_files_temp/js/a.js" becomes
                // "<dir>/shelly_files/js/a.js".
                String targetFileName = fileForMoving.replace(SHELLY_FILES_PATH_TEMP, SHELLY_FILES_PATH);

                File target = new File(targetFileName);
                try {
                    // An existing target is deleted so createNewFile can succeed. A missing target
                    // gets its parent folders created instead.
                    if (target.exists()) {
                        target.delete();
                    } else {
                        if (target.getParentFile() != null && !target.getParentFile().exists()) {
                            target.getParentFile().mkdirs();
                        }
                    }
                } catch (SecurityException ignored) {

                }

                // If createNewFile returns false, for example because the delete above failed,
                // nothing is copied and the result stays false.
                if (target.createNewFile()) {
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        FileHelper.copyThrowable(in, out);
                    }
                    result = true;
                }

            } catch (IOException ignored) {

            }
        }
        return result;
    }


    /**
     * @param jsonDevices - JSON contains all shelly dev_data
     *                    This method extracts all local image paths for used user images, so they are not deleted when unused_images are deleted.
     *                    checkShared -  It is true when extracting shared devices
     */
    public void getUsedImagesPaths(JSONObject jsonDevices, boolean isV3Format, boolean checkShared, AddUserCodeInterface auci) {
        if (hsUsedUserImages != null) {
            Iterator<String> keys = jsonDevices.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    JSONObject jDevice = jsonDevices.optJSONObject(key);
                    if (jDevice != null) {
                        if (checkShared && jDevice.optString("shared", "false").equalsIgnoreCase("true")) {
                            // Shared devices are always read in the non-V3 layout, with "image" at
                            // the top level, whatever isV3Format says.
                            String userCode = getUserCode(jDevice, false);
                            if (userCode != null) {
                                String imageFullPath = buildAbsoluteLocalPathForImage(jDevice.optString("image", ""));
                                if (imageFullPath != null) {
                                    hsSharedDevicesImages.add(imageFullPath);
                                }
                                continue;
                            }
                        } else {
                            String userCode = getUserCode(jDevice, isV3Format);
                            if (userCode != null) {
                                auci.addUserCode(userCode);
                            }
                        }

                        String imagePath = extractImagePathFromJson(jDevice, isV3Format);
                        if (imagePath != null) {
                            hsUsedUserImages.add(imagePath);
                        }
                    }
                }
            }
        }
    }

    // The user code is the first path segment after "user_images". For example,
    // ".../assets/user_images/abc123/p.jpg" splits into ".../assets/" and "/abc123/p.jpg";
    // splitting the second part on "/" gives "", "abc123", "p.jpg", so "abc123" is returned. It
    // returns null when there is no image or no segment.
    private String getUserCode(JSONObject jDevice, boolean isV3Format) {
        String imagePath = extractImagePathFromJson(jDevice, isV3Format);
        if (imagePath != null && !imagePath.isEmpty()) {
            String[] imagePathParts = imagePath.split("user_images");
            if (imagePathParts.length > 1) {
                String[] pathParts = imagePathParts[1].split("/");
                if (pathParts.length > 1) {
                    return pathParts[1];
                }
            }
        }
        return null;
    }

    public void resetUsedImagesPaths() {
        hsUsedUserImages = new HashSet<>();
    }

    public void resetSharedDevicesImages() {
        hsSharedDevicesImages = new HashSet<>();
    }

    // Returns null when the device is null, when a V3 device has no "_meta" object, or when the
    // image field is missing or empty.
    private String extractImagePathFromJson(JSONObject jsonDevice, boolean isV3Format) {
        String imagePath = null;
        if (jsonDevice != null) {
            if (!isV3Format) {
                imagePath = jsonDevice.optString("image", "");
                return buildAbsoluteLocalPathForImage(imagePath);
            } else {
                JSONObject jsonMeta = jsonDevice.optJSONObject("_meta");
                if (jsonMeta != null) {
                    imagePath = jsonMeta.optString("image", "");
                    return buildAbsoluteLocalPathForImage(imagePath);
                }
            }
        }
        return imagePath;
    }

    // Paths containing "assets" are resolved straight under the storage directory, and all others
    // under the final files folder. An empty path gives null.
    private String buildAbsoluteLocalPathForImage(String localImagePath) {
        if (!localImagePath.isEmpty()) {
            if (localImagePath.contains("assets")) {
                return internalStorageDirectory.getPath() + "/" + localImagePath;
            } else {
                return internalStorageDirectory.getPath() + SHELLY_FILES_PATH + "/" + localImagePath;
            }
        } else {
            return null;
        }
    }

    // Deletes files in the user's image folder tree unless the absolute path is in the used set
    // filled by getUsedImagesPaths, or the path contains "home_background". Run getUsedImagesPaths
    // first, otherwise every other image in the folder is removed.
    public void deleteUnusedUserImages(String userCode) {
        //Delete old user images that are not used anymore
        if (userCode != null && !userCode.isEmpty()) {
            String folderUserImages = internalStorageDirectory.getAbsolutePath() + "/assets/user_images/" + userCode;
            File userImagesDirectory = new File(folderUserImages);
            if (userImagesDirectory.exists() && userImagesDirectory.isDirectory()) {
                ArrayList<File> listFiles = ManageFiles.getListFiles(userImagesDirectory);
                for (int i = 0; i < listFiles.size(); i++) {
                    File imageFile = listFiles.get(i);
                    if (imageFile.exists()) {
                        String imagePath = imageFile.getAbsolutePath();
                        if (!imagePath.contains("home_background") && !hsUsedUserImages.contains(imagePath)) {
                            try {
                                imageFile.delete();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
            }
        }
    }


    // After removing the user's folder, it deletes every file in the shared image set, whichever
    // user the images belong to.
    public void deleteAllUserImagesForUser(String userCode) {
        //Delete all images of this user
        if (userCode != null && !userCode.isEmpty()) {
            String folderUserImages = internalStorageDirectory.getAbsolutePath() + "/assets/user_images/" + userCode;
            File userImagesDirectory = new File(folderUserImages);
            if (userImagesDirectory.exists() && userImagesDirectory.isDirectory()) {
                try {
                    FileHelper.deleteDirectory(userImagesDirectory);
                } catch (Exception ignored) {

                }
            }

            //Also delete shared user images for this user!!!
            Iterator<String> sharedImagesIterator = hsSharedDevicesImages.iterator();
            while (sharedImagesIterator.hasNext()) {
                String sharedImagePath = sharedImagesIterator.next();
                if (sharedImagePath != null) {
                    File sharedImage = new File(sharedImagePath);
                    if (sharedImage.exists() && sharedImage.isFile()) {
                        try {
                            sharedImage.delete();
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }
    }

    /**
     * This method deletes the image folders of all users except the given one
     */
    public void deleteAllImagesForOtherUsers(String excludedUserCode) {
        //Delete image folders whose path does not contain the excluded user code
        if (excludedUserCode != null && !excludedUserCode.isEmpty()) {
            String folderUserImages = internalStorageDirectory.getAbsolutePath() + "/assets/user_images";
            File userImagesDirectory = new File(folderUserImages);
            if (userImagesDirectory.exists() && userImagesDirectory.isDirectory()) {
                File[] listFiles = userImagesDirectory.listFiles();
                if (listFiles != null) {
                    for (File subfile : listFiles) {
                        if (subfile.exists() && subfile.isDirectory() && !subfile.getPath().contains(excludedUserCode)) {
                            try {
                                FileHelper.deleteDirectory(subfile);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
            }
        }
    }


    // Failed files count as processed, so a pass ends even when downloads fail. For example, 3
    // mandatory queued, 2 downloaded and 1 failed gives 3 >= 3, which is true.
    private boolean allFilesProcessed(boolean isMandatory) {
        int downloadedCount = 0;
        int totalCount = 0;

        for (int i = 0; i < downloadedFilesList.size(); i++) {
            ShellyFile sf = downloadedFilesList.get(i);
            if (sf.getIsMandatory() == isMandatory) {
                downloadedCount++;
            }
        }
        for (int i = 0; i < failedFilesList.size(); i++) {
            ShellyFile sf = failedFilesList.get(i);
            if (sf.getIsMandatory() == isMandatory) {
                downloadedCount++;//Add failed files to the total downloaded
            }
        }

        if (!hmFilesToDownload.isEmpty()) {
            Collection<String> keys = hmFilesToDownload.keySet();
            for (String key : keys) {
                ShellyFile sf = hmFilesToDownload.get(key);
                if (sf != null && sf.getIsMandatory() == isMandatory) {
                    totalCount++;
                }
            }
        }

        return (downloadedCount >= totalCount);
    }

    // The file name is matched case-insensitively within the file's directory. The method returns
    // true only when the MD5 matches the manifest. A mismatching file is deleted, unless it is a
    // mandatory file in the final folder, and false is returned.
    private boolean checkIfSameFileExists(String manifestUrl, boolean isInTempFolder) {

        File file = getDirFromManifestUrl(manifestUrl, isInTempFolder);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }

        final String fullFilePath = getFullFilePath(manifestUrl, isInTempFolder);

        //Check if file with the same name already exists in the directory we check
        File[] searchFileFromManifest = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matching on the full path without case means a differently cased local file
                // counts as the manifest entry.
                return (dir.getAbsoluteFile() + "/" + filename).equalsIgnoreCase(fullFilePath);
            }
        });

        // listFiles returns null on an I/O error, which is treated the same as no match.
        if (searchFileFromManifest != null && searchFileFromManifest.length > 0) {
            File searchedFile = searchFileFromManifest[0];
            if (searchedFile != null && searchedFile.exists()) {
                String existingFileMd5 = MD5.calculateMD5(searchedFile);
                //Compare if file in the manifest list and the file on device have same md5
                if (!jManifest.optString(manifestUrl).equals(existingFileMd5)) {
                    //File exists but with different MD5; Delete it (a mandatory file in the final folder stays until replaced) and continue..
                    if (isInTempFolder || !isMandatory(manifestUrl)) {
                        try {
                            searchedFile.delete();
                        } catch (SecurityException ignored) {
                        }
                    }
                    return false;
                } else { //File MD5 is correct so we are done
                    return true;
                }
            }
        }

        return false;
    }


    private static String getServerFileUrl(String rootUrl, String manifestUrl) {
        return rootUrl + "/" + manifestUrl;
    }


    // Returns false when the canonical path cannot be resolved, so such entries are skipped.
    private static boolean isInsideFilesDir(String manifestUrl, boolean isInTempFolder) {
        try {
            String base = new File(internalStorageDirectory.getAbsoluteFile(), isInTempFolder ? SHELLY_FILES_PATH_TEMP : SHELLY_FILES_PATH).getCanonicalPath();
            String target = new File(getFullFilePath(manifestUrl, isInTempFolder)).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // For example, "js/a.js" in temp becomes "<dir>/shelly_files_temp/js/a.js", and in the final
    // folder "<dir>/shelly_files/js/a.js".
    private static String getFullFilePath(String manifestUrl, boolean isInTempFolder) {
        if (isInTempFolder) {
            return internalStorageDirectory.getAbsoluteFile() + SHELLY_FILES_PATH_TEMP + "/" + manifestUrl;
        }
        return internalStorageDirectory.getAbsoluteFile() + SHELLY_FILES_PATH + "/" + manifestUrl;
    }

    // Returns the folder holding the entry. For example, "js/app/main.js" gives
    // "shelly_files/js/app", and a name without "/" gives the files folder itself.
    private File getDirFromManifestUrl(String manifestUrl, boolean isInTempFolder) {
        int lastIndex = manifestUrl.lastIndexOf("/");
        File file = isInTempFolder ? new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH_TEMP) : new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH);

        if (lastIndex >= 0) {
            String subFolder = manifestUrl.substring(0, lastIndex);
            file = isInTempFolder ? new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH_TEMP + "/" + subFolder) : new File(internalStorageDirectory.getAbsoluteFile(), SHELLY_FILES_PATH + "/" + subFolder);
        }
        return file;
    }


    // The match is on case-sensitive suffixes, so "A.JS" counts as auxiliary.
    private boolean isMandatory(String manifestUrl) {
        return manifestUrl.endsWith(".js")
                || manifestUrl.endsWith(".html")
                || manifestUrl.endsWith(".css");
    }


    // Returns the MD5 of the first key the path ends with, or an empty string when no key matches.
    public static String getFileMD5FromManifest(String filePath) {
        if (jManifest == null || jManifest.length() == 0) {
            return MANIFEST_ERROR;
        }

        String md5ForFile = "";
        Iterator<String> keys = jManifest.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (filePath.endsWith(key)) {
                md5ForFile = jManifest.optString(key);
                break;
            }
        }
        return md5ForFile;
    }

    // Unlike the MD5 lookup, this matches a key found anywhere in the path and returns the key
    // itself, or an empty string when none matches.
    public static String findManifestUrl(String filePath) {
        if (jManifest == null || jManifest.length() == 0) {
            return MANIFEST_ERROR;
        }

        String fullManifestUrl = "";
        Iterator<String> keys = jManifest.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (filePath.contains(key)) {
                fullManifestUrl = key;
                break;
            }
        }
        return fullManifestUrl;
    }

    // The index is written straight into the final files folder, not through the temp folder and
    // MD5 check that manifest files go through.
    public void getIndexFile(final String rootUrl, final DownloadIndexFileInterface downloadIndexFileInterface) {
        final String indexURL = rootUrl + "/index.html?_=" + System.currentTimeMillis();

        MyVolley.requestPlainText(indexURL, result -> {
                File indexFile = new File(internalStorageDirectory, "shelly_files/index.html");
                if (Utils.saveFileContents(indexFile, result)) {
                    Utils.logData("Successful download of " + indexURL);
                    Utils.logData(indexFile.getAbsolutePath() + " saved!");
                    downloadIndexFileInterface.onDownloadSuccess();
                } else {
                    downloadIndexFileInterface.onDownloadError();
                }

        }, (VolleyError error) -> {
                Utils.logData("Download of " + indexURL + " failed: " + error);
                downloadIndexFileInterface.onDownloadError();
        });

    }


    // onFileDownloaded and the completion callbacks may be called from download executor threads,
    // not the main thread.
    public interface DownloadWebFilesResultInterface {
        void onDownloadComplete(boolean success);

        void onManifestError();

        void onFileDownloaded(DownloadProgress downloadProgress);
    }

    public interface DownloadIndexFileInterface {
        void onDownloadSuccess();

        void onDownloadError();
    }

    public interface AddUserCodeInterface{
        void addUserCode(String userCode);
    }


    // Holds one manifest entry with its local path and whether it is mandatory.
    public static class ShellyFile {
        private final String manifestUrl;
        private final String filePath;
        private final boolean isMandatory;

        /**
         * Mandatory files get a temp folder path and auxiliary files a final folder path, which is
         * where downloads are written.
         */
        public ShellyFile(String manifestUrl, boolean isMandatory) {
            this.manifestUrl = manifestUrl;
            this.isMandatory = isMandatory;
            this.filePath = isMandatory ? getFullFilePath(manifestUrl, true) : getFullFilePath(manifestUrl, false);
        }

        public ShellyFile(String manifestUrl, String filePath, boolean isMandatory) {
            this.manifestUrl = manifestUrl;
            this.filePath = filePath;
            this.isMandatory = isMandatory;
        }

        public String getManifestUrl() {
            return manifestUrl;
        }

        public String getFilePath() {
            return filePath;
        }

        public boolean getIsMandatory() {
            return isMandatory;
        }
    }

    // Progress snapshot built from the downloaded list size and the whole queue size at the moment
    // a file finishes.
    public static class DownloadProgress {

        private final int downloadedFiles;

        private final int allFilesCount;

        public DownloadProgress(int downloadedFiles, int allFilesCount) {
            this.downloadedFiles = downloadedFiles;
            this.allFilesCount = allFilesCount;
        }

        public int getDownloadedFiles() {
            return downloadedFiles;
        }

        public int getAllFilesCount() {
            return allFilesCount;
        }
    }


}
