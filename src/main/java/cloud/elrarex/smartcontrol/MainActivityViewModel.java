/*
 * Backs the main screen with state and helpers that outlive configuration changes: it prepares the
 * local web bundle, keeps per-user codes used for image cleanup, serves asset and JSON responses
 * to a WebView, checks runtime permissions, and sends device commands triggered from
 * notifications. On first run, downloadWebFiles copies and unzips a bundled archive into
 * internalStorageDirectory before handing off to WebFilesManager's manifest download; later runs
 * go straight to the manifest. handleLoadAssetRequest resolves an asset URL to a cached file
 * verified by MD5, or downloads, checks and stores it, then wraps it with responseAutoMimeType.
 * hmUserCodes is filled from preferences or from image-path scans, and the image-deletion methods
 * and logoutUser read it. The static internalStorageDirectory must be assigned before any method
 * that builds paths from it is called.
 */
package cloud.elrarex.smartcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.applibrary.helpers.FileHelper;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.helpers.MD5;
import cloud.elrarex.applibrary.helpers.URLConnection;
import cloud.elrarex.applibrary.helpers.WebFilesManager;
import cloud.elrarex.applibrary.volley.MyVolley;
import cloud.elrarex.smartcontrol.FCM.FCMUtils;
import cloud.elrarex.smartcontrol.wearable.WearableConnector;
import cloud.elrarex.smartcontrol.helpers.CrashlyticsHelper;
import cloud.elrarex.smartcontrol.helpers.UserFilesManager;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityViewModel extends AndroidViewModel {

	public final static String iconDefault = "default";
	public final static String iconChristmas2025 = "Icon-Christmas2025";

	/**
	 * Shared web-files helper supplied by the application through the initializer; most web-bundle
	 * and user-image work here is delegated to it.
	 */
	private final WebFilesManager webFilesManager;
	/**
	 * Root for the unpacked web bundle and the load_asset cache; it is static and never assigned
	 * in this class, so it must be set before the methods that build paths from it run.
	 */
	static public File internalStorageDirectory;
	/**
	 * Single-thread executor created lazily on the first downloadWebFiles call and then reused, so
	 * tasks submitted to it run one at a time in order.
	 */
	private ExecutorService executorDownload;
	/**
	 * Built in the constructor with a tracker that writes straight into filesBeingDownloaded and
	 * filesCurrentlyBeingDownloaded.
	 */
	private final UserFilesManager userFilesManager;
	/**
	 * Holds the last result cached by hasBluetoothPermissions, or a value set directly through the
	 * setter.
	 */
	private boolean bluetoothPermissionGranted = false;
	private boolean locationPermissionsGranted = false;
	private boolean userDeniedLocationServices = false;
	private boolean webFilesDownloading;
	public int webFilesDownloadRetries;
	public static int maxWebFilesDownloadRetries = 10;

	/**
	 * In this class it changes only through DownloadFilesTrackerImpl's increment and decrement
	 * calls.
	 */
	public int filesBeingDownloaded = 0;
	/**
	 * Names of files in progress; the tracker fills and clears it and answers
	 * isFileCurrentlyBeingDownloaded from it.
	 */
	public final List<String> filesCurrentlyBeingDownloaded = new ArrayList<>();

	//per-user hash map
	public HashMap<String, String> hmUserCodes;

	/**
	 * Factory for ViewModelProvider: reads the Application from CreationExtras, which must be a
	 * ShellyApplication or the cast throws ClassCastException, and passes that application's
	 * WebFilesManager to the constructor.
	 */
	public static final ViewModelInitializer<MainActivityViewModel> initializer = new ViewModelInitializer<>(
		MainActivityViewModel.class,
		creationExtras -> {
			ShellyApplication application = (ShellyApplication) creationExtras.get(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY);

			return new MainActivityViewModel(application,
				application.getWebFilesManager()
			);
		});

	/**
	 * Starts with no download in progress, zero retries and an empty user-code map;
	 * loadUserCodesFromPreferences or getUsedImagesPaths fill the map later.
	 */
	public MainActivityViewModel(@NonNull Application application, WebFilesManager webFilesManager) {
		super(application);
		this.webFilesManager = webFilesManager;
		webFilesDownloading = false;
		this.webFilesDownloadRetries = 0;
		this.hmUserCodes = new HashMap<>();
		userFilesManager = new UserFilesManager(new DownloadFilesTrackerImpl());
	}

	/**
	 * Prepares the local web bundle, then fetches the manifest from Utils.baseUrl. The first time,
	 * the bundled zip is copied to internal storage, unzipped, deleted, and the
	 * shelly_files_copied flag set, each step started from the previous one's completion Runnable;
	 * only then does the manifest download begin. Because the flag is written last, an interrupted
	 * first run repeats the copy on the next call.
	 */
	public void downloadWebFiles(Context context, WebFilesManager.DownloadWebFilesResultInterface callbacks) {

		if (executorDownload == null) executorDownload = Executors.newSingleThreadExecutor();

		if (!DefaultPreferences.getBoolean(context, "shelly_files_copied", false)) {
			//copy assets/shelly_files.zip to File in internal storage
			Utils.copyAsset(context,
				"shelly_files.zip",
				new File(internalStorageDirectory.getAbsoluteFile(), "shelly_files.zip"),
				executorDownload,
				new Runnable() {
					@Override
					public void run() {
						//unzip File in internal storage over existing shelly_files folder
						Utils.unzip(executorDownload,
							new File(internalStorageDirectory.getAbsoluteFile(), "shelly_files.zip").getAbsolutePath(),
							internalStorageDirectory.getAbsolutePath() + "/",
							new Runnable() {
								@Override
								public void run() {
									// The cleanup and the manifest request are posted to the
									// download executor, so they run on its thread whichever
									// thread invoked the unzip callback.
									executorDownload.execute(new Runnable() {
										@Override
										public void run() {
											//delete File in internal storage
											new File(internalStorageDirectory.getAbsoluteFile(), "shelly_files.zip").delete();

											// Set only once the unzip callback has run, so later
											// calls skip the bundled copy from then on.
											DefaultPreferences.put(context, "shelly_files_copied", true);
											webFilesManager.downloadFilesFromManifest(context, Utils.baseUrl, callbacks);
										}
									});
								}
							});
					}
				});
		} else {
			// Bundle already in place, so the manifest download starts straight away.
			webFilesManager.downloadFilesFromManifest(context, Utils.baseUrl, callbacks);
		}
	}

	/**
	 * Asks WebFilesManager for the index file at Utils.baseUrl; the result comes back through
	 * difi.
	 */
	public void downloadIndexFile(WebFilesManager.DownloadIndexFileInterface difi) {
		webFilesManager.getIndexFile(Utils.baseUrl, difi);
	}

	public boolean getWebFilesDownloading() {
		return webFilesDownloading;
	}

	public void setWebFilesDownloading(boolean webFilesDownloading) {
		this.webFilesDownloading = webFilesDownloading;
	}

	/**
	 * Returns the static manifest field of WebFilesManager, which is shared by every user of that
	 * class rather than held per instance.
	 */
	public JSONObject getJManifest() {
		return WebFilesManager.jManifest;
	}

	public void getUsedImagesPaths(JSONObject jManifest, boolean useTestFiles, boolean delayed) {
		// The callback stores the reported code for the current user only when that user has no
		// code yet, so an existing entry, such as one loaded from preferences, is never
		// overwritten.
		webFilesManager.getUsedImagesPaths(jManifest, useTestFiles, delayed, (userCode) -> {
			if (!hmUserCodes.containsKey(Utils.getUsername())) hmUserCodes.put(Utils.getUsername(), userCode);
		});
	}

	/**
	 * Expects a JSON array of single-key objects; for example, [{"user1":"c7"}] puts user1→c7 into
	 * hmUserCodes. Entries that are not objects, have zero or several keys, or fail to read as a
	 * string are skipped silently. An existing map entry for the same username is overwritten.
	 */
	public void loadUserCodesFromPreferences(Context context) {
		JSONArray jaUserCodes = DefaultPreferences.getJSONArray(context, "userCodes");
		for (int i = 0; i < jaUserCodes.length(); i++) {
			JSONObject jPair = jaUserCodes.optJSONObject(i);
			if (jPair != null) {
				JSONArray userCodeUsernames = jPair.names();
				//there will be only one key-value pair
				if (userCodeUsernames != null && userCodeUsernames.length() == 1) {
					try {
						String userCodeUsername = userCodeUsernames.getString(0);
						hmUserCodes.put(userCodeUsername, jPair.getString(userCodeUsername));
					} catch (JSONException e) { }
				}
			}
		}
	}

	/**
	 * Writes hmUserCodes in the same array-of-single-key-objects shape that
	 * loadUserCodesFromPreferences reads. For example, {user1→c7, user2→d4} becomes
	 * [{"user1":"c7"},{"user2":"d4"}] in map iteration order; on a JSONException nothing is saved.
	 */
	public void saveUserCodesToPreferences(Context context) {
		//saving user codes to shared preferences
		if (hmUserCodes != null) {
			try {
				JSONArray jaUsersCodes = new JSONArray();
				for (String userCodeUsername : hmUserCodes.keySet()) {
					JSONObject jPair = new JSONObject();
					jPair.put(userCodeUsername, hmUserCodes.get(userCodeUsername));
					jaUsersCodes.put(jPair);
				}
				DefaultPreferences.put(context, "userCodes", jaUsersCodes);
			} catch (JSONException e) { }
		}
	}

	public void resetUsedImagesPaths() {
		webFilesManager.resetUsedImagesPaths();
	}

	public void resetSharedDevicesImages() {
		webFilesManager.resetSharedDevicesImages();
	}

	/**
	 * Tears down everything tied to username: the user's images (found through their code in
	 * hmUserCodes) and the cached image-path lists, the per-user preferences, the FCM
	 * registration, the data held by the watches, the widgets and the in-app listeners. The
	 * app-wide username is cleared only when the logged-out user is the current one.
	 */
	public void logoutUser(String username, Context context) {
		deleteAllUserImagesForUser(username);
		resetUsedImagesPaths();
		resetSharedDevicesImages();
		//logout the user
		PerUserPreferences.removeUser(username);
		//unregister user from FCM if already registered
		FCMUtils.unregisterFirebaseUser(getApplication().getApplicationContext(), username, () -> { Utils.logData("FCM Unregister done!"); });
		//clear the devices and credentials the watches hold
		WearableConnector.clearAllDevices(context, () -> Utils.logData("Watches cleared"));
		//Also, send broadcast to widgets in case one of them uses the logged out user devices
		Intent intent_WidgetsSingle = new Intent().setClassName(getApplication().getApplicationContext(), "cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider");
		// The widget provider is addressed by explicit class name, so that receiver gets the
		// appLoggedOut action together with the username.
		intent_WidgetsSingle.setAction("appLoggedOut");
		intent_WidgetsSingle.putExtra("loggedOutUser", username);
		// LocalBroadcastManager only reaches receivers registered in this process, so the widget
		// intent goes through the context's sendBroadcast while the in-app notice below stays
		// local.
		getApplication().getApplicationContext().sendBroadcast(intent_WidgetsSingle);

		// the user logged out is no longer the app's user (the car screen reads it to show its log-in message)
		if (username.equals(Utils.getUsername())) {
			// Both the in-memory and the stored username are blanked, so the cleared state also
			// holds after a restart.
			Utils.setUsername("");
			DefaultPreferences.put(context, "username", "");
		}
		//issue local broadcast so in-app listeners can react to the logout
		Intent intentLoggoutAuto = new Intent("cloud.elrarex.action.USER_LOGGED_OUT_AUTO");
		intentLoggoutAuto.putExtra("loggedOutUser", username);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentLoggoutAuto);

		//... and final log of logout
		Utils.logData("User " + username + " logged out. Bye!");
	}

	public void deleteUnusedUserImages() {
		// Passes the current user's code from hmUserCodes; if no code is recorded, the manager
		// receives null.
		webFilesManager.deleteUnusedUserImages(hmUserCodes.get(Utils.getUsername()));
	}

	public void deleteAllUserImagesForUser(String username) {
		// Looks up the given user's code rather than the current user's, so logoutUser can clear
		// images for any logged-in account.
		webFilesManager.deleteAllUserImagesForUser(hmUserCodes.get(username));
	}

	public void deleteAllImagesForOtherUsers() {
		// Passes the current user's code as the one whose images are kept.
		webFilesManager.deleteAllImagesForOtherUsers(hmUserCodes.get(Utils.getUsername()));
	}

	/**
	 * Tracker handed to UserFilesManager; each call edits this view model's counter or in-progress
	 * list directly, so those public fields mirror what the manager reports.
	 */
	private class DownloadFilesTrackerImpl implements DownloadFilesTracker {
		@Override
		public void incrementCounter() {
			MainActivityViewModel.this.filesBeingDownloaded++;
		}

		@Override
		public void decrementCounter() {
			MainActivityViewModel.this.filesBeingDownloaded--;
		}

		@Override
		public void startDownloadingFile(String filename) {
			MainActivityViewModel.this.filesCurrentlyBeingDownloaded.add(filename);
		}

		@Override
		public boolean isFileCurrentlyBeingDownloaded(String filename) {
			return MainActivityViewModel.this.filesCurrentlyBeingDownloaded.contains(filename);
		}

		@Override
		public void clearCurrentlyDownloadedFiles() {
			MainActivityViewModel.this.filesCurrentlyBeingDownloaded.clear();
		}
	}

	/**
	 * Callbacks a downloader uses to report progress: a running count plus a list of in-progress
	 * names for spotting a file that is already being fetched.
	 */
	public interface DownloadFilesTracker {
		void incrementCounter();
		void decrementCounter();
		void startDownloadingFile(String filename);
		boolean isFileCurrentlyBeingDownloaded(final String filename);
		void clearCurrentlyDownloadedFiles();
	}

	public void downloadUserFiles(ProgressBar pbMainWeb) {
		if (userFilesManager != null) {
			// Passes the progress bar straight through to UserFilesManager.
			userFilesManager.downloadUserFiles(pbMainWeb);
		}
	}

	public int getUserFilesToDownloadSize() {
		// Returns -1 as a sentinel when there is no manager, otherwise the manager's count.
		return userFilesManager != null ?
			userFilesManager.getUserFilesToDownloadSize()
			: -1;
	}

	public boolean indexHtmlExists() {
		String indexHtmlPath = getIndexHtmlPath();
		File indexHtmlFile = new File(indexHtmlPath);
		// True only for a regular, non-empty file, so a zero-byte leftover counts as missing.
		return indexHtmlFile.exists() && indexHtmlFile.isFile() && indexHtmlFile.length() > 0;
	}
	/**
	 * Looks in shelly_files/assets for at least one name containing index- and ending in .js, and
	 * one ending in .css. For example, index-a1.js plus index-b2.css returns true, while
	 * index-a1.js alone returns false; a missing or unlistable directory gives false.
	 */
	public boolean indexJsCssExist() {
		boolean indexJsExists = false;
		boolean indexCssExists = false;

		String assetsPath = internalStorageDirectory.getAbsolutePath() + "/shelly_files/assets/";
		File assetsDir = new File(assetsPath);
		if (assetsDir.exists() && assetsDir.isDirectory()) {
			String[] allFiles = assetsDir.list();
			if (allFiles != null) {
				for (String filename : allFiles) {
					if (filename.contains("index-") && filename.endsWith(".js")) {
						indexJsExists = true;
					}
					if (filename.contains("index-") && filename.endsWith(".css")) {
						indexCssExists = true;
					}
				}
			}
		}
		return indexJsExists && indexCssExists;
	}
		/**
		 * Path of the bundle's entry page under internalStorageDirectory; indexHtmlExists checks
		 * this same path.
		 */
		public String getIndexHtmlPath() {
		return internalStorageDirectory.getAbsolutePath() + "/shelly_files/index.html";
	}

	// response when webview attempts to load an asset file from external URL
	// it should be cached, or downloaded,
	public WebResourceResponse handleLoadAssetRequest(Uri webRequestUrlWithFileAndCode) {
		// Any exception below, including I/O errors from resolving canonical paths, ends in the
		// final catch with a 404 "Internal Error" JSON response.
		try {
			// 1. Extract query parameters
			String externalUrl = webRequestUrlWithFileAndCode.getQueryParameter("file");
			String expectedMd5 = webRequestUrlWithFileAndCode.getQueryParameter("md5");

			// The request carries the real asset URL in file and its expected hex digest in md5;
			// if either is absent the reply is 404.
			if (externalUrl == null || expectedMd5 == null) {
				return customResponseFunctionResult(Constants.HTTP_RESPONSE_NOT_FOUND, Constants.HTTP_RESPONSE_NOT_FOUND_TEXT, false, null);
			}

			// Get filename from the URL path
			Uri externalUri = Uri.parse(externalUrl);
			String filename = externalUri.getLastPathSegment();
			// A URL with no path has no last segment and is rejected.
			if(filename == null) return customResponseFunctionResult(Constants.HTTP_RESPONSE_NOT_FOUND, Constants.HTTP_RESPONSE_NOT_FOUND_TEXT, false, null);

			// 2. Prepare local directory based on URL structure
			List<String> urlSegments = externalUri.getPathSegments();
			//filter language prefix
			String langPrefix = "";
			// Detects language-tagged names of the form lang-hash.ext. For example, en-3fa9c1.json
			// gives prefix en, and pt-BR-ab12.json also gives pt, because only the text before the
			// first dash is kept; names that don't match leave the prefix empty and skip the cache
			// scan.
			if(filename.matches("^[a-zA-Z]{2,5}(-[a-zA-Z]{2,4})?-[a-f0-9]+\\..+$")) {
				int dashIndex = filename.indexOf('-');
				if (dashIndex > 0) {
					langPrefix = filename.substring(0, dashIndex);
				}
			}

			// We will store: internalStorageDirectory/assets/load_asset/{urlPath}/
			String relativeSubDirPath = "";
			// The cache mirrors the remote directory layout: for /i18n/v2/en-3fa9c1.json the
			// sub-path is i18n/v2, and a single-segment path is stored directly in load_asset.
			if (urlSegments != null && urlSegments.size() > 1) {
				// Join all path segments except the last one (filename)
				List<String> dirSegments = urlSegments.subList(0, urlSegments.size() - 1);
				relativeSubDirPath = TextUtils.join("/", dirSegments);
			}

			File assetDir = new File(internalStorageDirectory, "assets/load_asset/" + relativeSubDirPath);
			File assetBaseDir = new File(internalStorageDirectory, "assets/load_asset");
			String assetBasePath = assetBaseDir.getCanonicalPath() + File.separator;
			// Compares canonical paths, so a filename or directory segment containing .. that
			// would resolve outside assets/load_asset is refused with 404 before anything is read,
			// written or deleted.
			if (!new File(assetDir, filename).getCanonicalPath().startsWith(assetBasePath)) {
				return customResponseFunctionResult(Constants.HTTP_RESPONSE_NOT_FOUND, Constants.HTTP_RESPONSE_NOT_FOUND_TEXT, false, null);
			}
			// Stays null unless a cached variant matches; files without a language prefix are
			// never looked up in the cache, so they are downloaded on every request.
			File targetFile = null;

			// 3. Cache Logic: look for a cached variant with the expected md5
			if (!langPrefix.isEmpty() && assetDir.exists()) {
				// variants sharing the prefix: keep the matching one, remove the stale ones
				String prefixToMatch = langPrefix + "-";
				// Lists every file starting with the prefix plus a dash, so all variants sharing
				// that prefix are candidates.
				File[] filesWithPrefix = assetDir.listFiles((dir, name) -> name.startsWith(prefixToMatch));
				if (filesWithPrefix != null) {
					for (File oldVariant : filesWithPrefix) {
						// comparing md5 hashes
						String oldOrUsedMD5 = MD5.calculateMD5(oldVariant);
						// A variant whose digest can't be computed (null) is neither used nor
						// deleted.
						if (oldOrUsedMD5 != null) {
							if (oldOrUsedMD5.equalsIgnoreCase(expectedMd5)) {
								// We have found the needed current language version.
								targetFile = oldVariant;
								// Stops at the first match, so variants later in the listing are
								// left unchecked on this request.
								break;
							} else {
								// oldness detected. CLEAN UP
								Utils.logData("CACHE_CLEANUP: Deleting stale asset: " + oldVariant.getName());
								oldVariant.delete();
							}
						}
					}
				}
			}
			// 4. Read cached file, or download it if missing or empty
			byte[] fileData;
			// A matching but empty or vanished cached file falls through to a fresh download.
			if (targetFile != null && targetFile.exists() && targetFile.length() > 0) {
				fileData = FileHelper.readFileBytes(targetFile);
			} else {
				fileData = URLConnection.downloadAndReturnFileContent(externalUrl, relativeSubDirPath, filename);
				// Downloaded bytes are kept only if their MD5 equals the expected digest;
				// otherwise fileData becomes null and nothing is written.
				if (fileData != null && !md5Matches(fileData, expectedMd5)) {
					Utils.logData("Downloaded asset md5 mismatch: " + filename);
					fileData = null;
				}
				if (fileData != null) {
					// The new file is saved under its remote name in the mirrored directory, where
					// the next request's prefix scan can find it.
					targetFile = new File(assetDir, filename);
					// Ensure directory exists
					if (!assetDir.exists()) {
						assetDir.mkdirs();
					}
					// Save received data to internal storage for future use
					try {
						InputStream is = new ByteArrayInputStream(fileData);
						FileOutputStream fos = new FileOutputStream(targetFile);
						FileHelper.copy(is, fos);
					} catch (Exception e) {
						// If writing fails, the partial file is removed and the request answers
						// 404.
						fileData = null;
						targetFile.delete();
					}
				}
			}
			// 5. Validate file before returning WebResourceResponse
			if (targetFile == null || fileData == null) {
				return customResponseFunctionResult(Constants.HTTP_RESPONSE_NOT_FOUND, Constants.HTTP_RESPONSE_NOT_FOUND_TEXT, false, null);
			} else{
				// Streams the file from disk rather than from fileData, with a MIME type picked
				// from its name.
				return responseAutoMimeType(targetFile);
			}
		} catch (Exception e) {
			return customResponseFunctionResult(404, "Internal Error", false, null);
		}

	}

	/**
	 * Hashes the whole array, formats each digest byte as two lowercase hex digits (byte 0x0A
	 * becomes 0a) and compares case-insensitively; if the MD5 algorithm is unavailable, the data
	 * counts as not matching.
	 */
	private static boolean md5Matches(byte[] data, String expectedMd5) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString().equalsIgnoreCase(expectedMd5);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * Shorthand for a JSON reply that carries only the isok flag.
	 */
	public WebResourceResponse responseFunctionResult(boolean isOk) {
		return responseFunctionResult(isOk, null);
	}
	/**
	 * The body is {"isok":…} plus a data member when dataObject is non-null, sent with the default
	 * status through webViewResponseForJson.
	 */
	public WebResourceResponse responseFunctionResult(boolean isOk, Object dataObject) {
		JSONObject jResult = JsonHelper.buildGenericJsonObject("isok", isOk);
		if (dataObject != null) {
			JsonHelper.addToJson(jResult, "data", dataObject);
		}
		return webViewResponseForJson(jResult);
	}
	/**
	 * Wraps the JSON as a UTF-8 stream and adds headers to any the response already has, or to a
	 * new map when it has none. content-length counts UTF-8 bytes, not characters, so a value
	 * containing é adds two.
	 */
	public WebResourceResponse webViewResponseForJson(JSONObject jResult) {

		ByteArrayInputStream responseStream = new ByteArrayInputStream(jResult.toString().getBytes(StandardCharsets.UTF_8));
		WebResourceResponse response = new WebResourceResponse(
			"application/json",
			"UTF-8", // Character encoding
			responseStream
		);
		Map<String, String> responseHeaders = response.getResponseHeaders();
		if (responseHeaders == null) {
			responseHeaders = new HashMap<>();
		}
		responseHeaders.put("content-type", "application/json");
		responseHeaders.put("content-length", "" + jResult.toString().getBytes(StandardCharsets.UTF_8).length);
		responseHeaders.put("access-control-allow-origin", "*");
		response.setResponseHeaders(responseHeaders);
		return response;
	}

	/**
	 * Builds the same body and headers as responseFunctionResult, but through the constructor that
	 * takes an explicit status code and reason phrase; handleLoadAssetRequest uses it for its 404
	 * replies.
	 */
	public WebResourceResponse customResponseFunctionResult(int statusCode, String reasonphrase, boolean isOk, Object dataObject) {
		JSONObject jResult = JsonHelper.buildGenericJsonObject("isok", isOk);
		if (dataObject != null) {
			JsonHelper.addToJson(jResult, "data", dataObject);
		}
		ByteArrayInputStream responseStream = new ByteArrayInputStream(jResult.toString().getBytes(StandardCharsets.UTF_8));
		Map<String, String> responseHeaders = new HashMap<>();
		responseHeaders.put("content-type", "application/json");
		responseHeaders.put("content-length", "" + jResult.toString().getBytes(StandardCharsets.UTF_8).length);
		responseHeaders.put("access-control-allow-origin", "*");
		return new WebResourceResponse(
			"application/json",
			"UTF-8", // Character encoding
			statusCode,
			reasonphrase,
			responseHeaders,
			responseStream
		);
	}

	/**
	 * Picks the MIME type from the file name: any .js becomes text/javascript. Otherwise the text
	 * after the last dot, minus anything after # or ?, is looked up in MimeTypeMap, so style.css
	 * resolves through the css entry, and a path with no dot is sent as text/plain.
	 */
	public WebResourceResponse responseAutoMimeType(File inputFile) {
		FileInputStream fis = null; // Must be FileInputStream, not File
		try {
			fis = new FileInputStream(inputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		String mimeType;

		if (inputFile.getName().toLowerCase().endsWith(".js")) {
			mimeType = "text/javascript";
		} else {
			String effectivePath = inputFile.getAbsolutePath().split("#")[0];

			if (effectivePath.contains(".")) {
				String[] parts = effectivePath.split("\\.");
				String extension = parts[parts.length - 1];
				if (extension.contains("?")) {
					extension = extension.split("\\?")[0];
				}
				mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension.toLowerCase());
			} else {
				mimeType = "text/plain";
			}
		}

		return new WebResourceResponse(mimeType, "UTF-8", fis);
	}

	//permissions
	public boolean getBluetoothPermissionGranted() {
		return bluetoothPermissionGranted;
	}

	public void setBluetoothPermissionGranted(boolean bluetoothPermissionGranted) {
		this.bluetoothPermissionGranted = bluetoothPermissionGranted;
	}

	/**
	 * Maps adapter and permission state to one status string: no adapter gives unsupported,
	 * missing permissions give unauthorised, and otherwise isEnabled picks poweredOn or
	 * poweredOff. Any exception, such as a null BluetoothManager, yields unknown.
	 */
	public String getBluetoothState(Context context) {
		String state = "unauthorised"; //possible final values: ['unauthorised', 'poweredOn', 'poweredOff', 'unsupported', or 'unknown']
		try {
			BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				state = "unsupported";
			} else {
				// Besides answering, this call refreshes the cached bluetoothPermissionGranted
				// field.
				if (hasBluetoothPermissions(context)) {
					if (bluetoothAdapter.isEnabled()) {
						state = "poweredOn";
					} else {
						state = "poweredOff";
					}
				} else {
					state = "unauthorised";
				}
			}
		} catch (Exception e) {
			state = "unknown";
		}
		return state;
	}

	/**
	 * From API 31, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; on older versions
	 * these runtime permissions don't exist, so it reports true. The result is stored in
	 * bluetoothPermissionGranted before being returned.
	 */
	public boolean hasBluetoothPermissions(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			bluetoothPermissionGranted = (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
		} else {
			bluetoothPermissionGranted = true;
		}
		return bluetoothPermissionGranted;
	}

	/**
	 * Requires both coarse and fine location, so granting only approximate location returns false;
	 * the result also updates locationPermissionsGranted.
	 */
	public boolean hasLocationPermissions(Context context) {
		boolean coarseLocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean fineLocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		locationPermissionsGranted = (coarseLocationPermissionGranted && fineLocationPermissionGranted);
		return locationPermissionsGranted;
	}

	public boolean getLocationPermissionsGranted() {
		return locationPermissionsGranted;
	}

	public void setLocationPermissionsGranted(boolean locationPermissionsGranted) {
		this.locationPermissionsGranted = locationPermissionsGranted;
	}

	public boolean isLocationServicesEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS provider or the network provider being on is enough.
		return locationManager != null &&
			(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Returns the current state at once. When services are off, it also posts a dialog to the UI
	 * thread whose Yes opens the system location settings and whose No runs callbackRun if one is
	 * given; the return value doesn't reflect the user's later choice.
	 */
	public boolean checkLocationServices(Activity activity, Runnable callbackRun) {
		boolean locationServicesAreEnabled = isLocationServicesEnabled(activity);

		if (!locationServicesAreEnabled) {
			Utils.logData("Location services ARE DISABLED!!");

			activity.runOnUiThread(() ->
				Utils.showMessageDialog(activity,
					activity.getString(R.string.error_location_disabled),
					activity.getString(R.string.label_Location_services_disabled_description),
					activity.getString(R.string.button_Yes),
					activity.getString(R.string.button_No),
					() -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
					() -> {
						if (callbackRun != null) {
							callbackRun.run();
						}
					}, false
				));
		}

		return locationServicesAreEnabled;
	}

	public void setUserDeniedLocationServices(boolean userDeniedLocationServices) {
		this.userDeniedLocationServices = userDeniedLocationServices;
	}

	public boolean getUserDeniedLocationServices() {
		return userDeniedLocationServices;
	}

	public boolean hasNotificationsPermission(Context context) {
		boolean hasNotificationsPermission;
		// From API 33 the answer comes from NotificationManager.areNotificationsEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			hasNotificationsPermission = notificationManager.areNotificationsEnabled();
		} else {
			//below 13, all notifications are by default enabled when the app is installed
			hasNotificationsPermission = true;
		}
		return hasNotificationsPermission;
	}

	/**
	 * CAMERA is always needed; READ_EXTERNAL_STORAGE is added below API 33 and
	 * WRITE_EXTERNAL_STORAGE below API 30, so on API 31 CAMERA and READ must both be granted.
	 */
	public boolean hasCameraAndStoragePermissions(Context context) {
		boolean hasCameraAndStoragePermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		//external storage for download, if not already exists
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			hasCameraAndStoragePermissions = hasCameraAndStoragePermissions && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			hasCameraAndStoragePermissions = hasCameraAndStoragePermissions && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		return hasCameraAndStoragePermissions;
	}

	/**
	 * Builds the request list with the same version rules as hasCameraAndStoragePermissions, so
	 * requesting these covers everything that check tests; on API 29 it returns all three.
	 */
	public String[] getRequiredCameraAndStoragePermissions() {
		//permissions
		List<String> listOfRequiredPermissions = new ArrayList<>();
		//camera for qr scan
		listOfRequiredPermissions.add(Manifest.permission.CAMERA);

		//external storage for download, if not already exists
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			listOfRequiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			listOfRequiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		return listOfRequiredPermissions.toArray(new String[0]);
	}
	// permissions - end

	public void handleNotifTurnDeviceOnOff(Intent intent, ShellyDevice clickedDevice) {
		// Without a turn extra no command is sent, and only the log at the end runs.
		String turn = intent.getStringExtra("turn");

		//try getting server from user preferences if it didn't come from device - so always try to send via cloud :)
		String server = PerUserPreferences.getStringForUser(clickedDevice.getOwner(), "userApiUrl", "");
		if (!clickedDevice.getServer().isEmpty()) server = "https://" + clickedDevice.getServer();
		String URL_POST = server + "/device/" + clickedDevice.getCategory() + "/control";

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("id", clickedDevice.getCompoundId());
		// Channel defaults to 0 when the intent has none.
		paramsMap.put("channel", "" + intent.getIntExtra("channel", 0));
		if (turn != null) {
			// emeter and light always send turn; relay sends open and close as direction and
			// anything else as turn; other categories add neither, so only id and channel are
			// posted.
			switch (clickedDevice.getCategory()) {
				case "emeter":
				case "light": {
					paramsMap.put("turn", turn);
					break;
				}
				case "relay":
					//roller directions go as "direction", everything else as "turn"
					switch (turn) {
						case "open":
						case "close": {
							paramsMap.put("direction", turn);
							break;
						}
						default: {
							paramsMap.put("turn", turn);
							break;
						}
					}
					break;
			}
			Utils.logData("Will post " + paramsMap + " to " + URL_POST);
			// Authenticated with the owner's stored authToken as a Bearer header; toasts appear
			// only on beta or debuggable builds, and otherwise the outcome is only logged.
			MyVolley.requestJSONObjectPOSTAuth(getApplication().getApplicationContext(), URL_POST, paramsMap, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (BuildConfig.BETA_BUILD > 0 || ShellyApplication.isDebuggable) {
						Toast.makeText(getApplication(), "Sent command to cloud: " + paramsMap, Toast.LENGTH_LONG).show();
					}
					Utils.logData("Command response: " + response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					if (BuildConfig.BETA_BUILD > 0 || ShellyApplication.isDebuggable) {
						Toast.makeText(getApplication(),"Failed to " + paramsMap + " on device " + clickedDevice.getId() + "!!!", Toast.LENGTH_LONG).show();
					}
					Utils.logData("Failed to command device " + clickedDevice.getId() + " to turn " + turn);
				}
			}, 10000, "Bearer " + PerUserPreferences.getStringForUser(clickedDevice.getOwner(), "authToken", ""));
		}
		// Logged whether or not a command was sent, so turn may appear as null.
		CrashlyticsHelper.logMessage("NOTIFICATION_ON_OFF_CLICKED(" + clickedDevice.getId() + ":" + turn + ")");
	}
	/**
	 * Sends a JSON array holding one Camera.SetConfig call with params id 0 and config arm false
	 * for the clicked device to the /v2/devices/jrpc endpoint. The server is chosen by the same
	 * device-over-preference rule as handleNotifTurnDeviceOnOff.
	 */
	public void handleNotifDisarmCamera(Intent intent, ShellyDevice clickedDevice) {

		//try getting server from user preferences if it didn't come from device - so always try to send via cloud :)
		String server = PerUserPreferences.getStringForUser(clickedDevice.getOwner(), "userApiUrl", "");
		if (!clickedDevice.getServer().isEmpty()) server = "https://" + clickedDevice.getServer();
		String URL_POST = server + "/v2/devices/jrpc";

		String authHeader = "Bearer " + PerUserPreferences.getStringForUser(clickedDevice.getOwner(), "authToken", "");

		JSONArray jaRequest = new JSONArray();
		JSONObject jRequest_RPC_consume = new JSONObject();
		try {
			jRequest_RPC_consume.put("deviceId", clickedDevice.getId());
			jRequest_RPC_consume.put("method", "Camera.SetConfig");
			JSONObject jParams = new JSONObject();
			jParams.put("id", 0);
			JSONObject jConfig = new JSONObject();
			jConfig.put("arm", false);
			jParams.put("config", jConfig);
			jRequest_RPC_consume.put("params", jParams);
			jaRequest.put(jRequest_RPC_consume);
		} catch (Exception e) {}

		MyVolley.requestString(getApplication().getApplicationContext(), URL_POST, jaRequest, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, 10000, authHeader);
	}

	/**
	 * Fixed base URLs, one per backend environment, returned as literals; nothing in this class
	 * chooses among them.
	 */
	public String getProductionUrl() {
		return "https://control.homecloud.example";
	}

	public String getStagingUrl() {
		return "https://staging.homecloud.example";
	}

	public String getAlphaUrl() {
		return "https://alphahome.homecloud.example";
	}

	public String getSigmaUrl() {
		return "https://sigmahome.homecloud.example";
	}

	public String getPreHomeUrl() {
		return "https://prehome.homecloud.example";
	}

	public String getGammaUrl() {
		return "https://gammahome.homecloud.example";
	}

	public String getOmegaUrl() {
		return "https://omegahome.homecloud.example";
	}

	public String getCamTestUrl() {
		return "https://camhome.homecloud.example";
	}

	public String getOmniHomeUrl() {
		return "https://omnihome.homecloud.example";
	}

	public String getBravoHomeUrl() {
		return "https://bravohome.homecloud.example";
	}

}
