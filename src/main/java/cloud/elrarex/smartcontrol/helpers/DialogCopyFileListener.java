/*
 * Reacts to a finished file copy by showing a "File saved" dialog whose Open button tries to
 * launch a viewer for the new file. The activity is held through a weak reference, so a pending
 * copy does not keep it in memory.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cloud.elrarex.applibrary.helpers.ManageFiles;
import cloud.elrarex.smartcontrol.Utils;

import java.lang.ref.WeakReference;

public class DialogCopyFileListener implements ManageFiles.CopyFileInterface {

    private final WeakReference<Activity> refActivity;

    public DialogCopyFileListener(Activity activity) {
        refActivity = new WeakReference<>(activity);
    }

    @Override
    public void onCompletedSuccessfully(Uri newFile, String fileName, String fileFullPath) {
        if (refActivity.get() != null) {
            // Posting to the main looper puts the dialog on the UI thread, whichever thread
            // reports completion.
            new Handler(Looper.getMainLooper()).post(() ->
                    showMessageDialog(refActivity.get(), newFile, fileName, fileFullPath));

        }
    }

    /**
     * Copy failures are not shown to the user.
     */
    @Override
    public void onCopyingFailed() {

    }

    public static void showMessageDialog(Activity activity, Uri newFile, String fileName, String fileFullPath) {
        Utils.showMessageDialog(activity, "File saved", fileName + " saved.", "OK", "Open", null, () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(newFile, fileFullPath);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the viewer read access to the content URI; without it another app could not
            // open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // Any failure to start the viewer, such as no app handling the intent, ends in a
                // toast instead of a crash.
                activity.startActivity(intent);
            } catch (Exception e) {
                Utils.logData(e.getMessage());
                e.printStackTrace();
                Toast.makeText(activity, "No app to open this file with", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
