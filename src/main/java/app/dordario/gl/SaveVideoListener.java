/*
 * Handles the positive button of a hint dialog by asking the system, through
 * Settings.startActivityForResult, for a new document of type video/mp4 titled home_wallpaper.mp4.
 * When no app can handle document creation, Settings shows an error dialog instead.
 */
package app.dordario.gl;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.zennovio.wall.R;
import com.zennovio.wall.Settings;

/**
 * The yes answer of the Xiaomi hint: asks the system for a new document, and Settings copies the
 * bundled video into it when the result comes back under 61962.
 */
public class SaveVideoListener implements DialogInterface.OnClickListener {
    public final Settings settings;

    public SaveVideoListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "home_wallpaper.mp4");
            settings.startActivityForResult(intent, 61962);
        } catch (ActivityNotFoundException e) {
            settings.showErrorDialog(R.string.apply_info_xiaomi, R.string.select_dir_error);
        }
    }
}
