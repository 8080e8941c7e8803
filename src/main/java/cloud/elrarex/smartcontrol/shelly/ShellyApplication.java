package cloud.elrarex.smartcontrol.shelly;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.helpers.WebFilesManager;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.MainActivityViewModel;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import com.yariksoffice.lingver.Lingver;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The application: the start-up work that MainActivity, the widgets, push messages and the car screen all rest on.
 */
public class ShellyApplication extends Application {

    public static boolean isDebuggable;

    public static boolean widgetsAreUpdating;
    public static boolean deviceWidgetsAreUpdating;
    public static boolean sceneWidgetsAreUpdating;
    public static long lastWidgetsUpdateMillis;
    public static long lastDeviceWidgetsUpdateMillis;
    public static long lastSceneWidgetsUpdateMillis;

    private WebFilesManager webFilesManager;

    @Override
    public void onCreate() {
        super.onCreate();
        isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Utils.setLogger(new Utils.MainLogger());
        MainActivityViewModel.internalStorageDirectory = getFilesDir();

        // both per-user stores read and write the one per-user file
        File puFile = new File(getFilesDir(), "per_user_preferences.json");
        FilePreferencesHelper.setPuFile(puFile);
        Preferences.PerUserPreferences.setPuFile(puFile);
        Utils.setUsername(DefaultPreferences.getString(this, "username"));

        ApiProxy.init(this);
        Lingver.init(this, new Locale(PerUserPreferences.getString("userLanguage", Locale.getDefault().getLanguage())));
        // one download at a time: each finished download checks whether its pass is complete
        webFilesManager = new WebFilesManager(Executors.newSingleThreadExecutor(), getFilesDir());
    }

    public WebFilesManager getWebFilesManager() {
        return webFilesManager;
    }
}
