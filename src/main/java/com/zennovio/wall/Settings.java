/*
 * Runs the wallpaper settings screen. onCreate inflates the preference XML and wires clicks that
 * launch a folder picker, an image and video multi-picker, or the live wallpaper chooser, and it
 * adds a hint entry for some manufacturers. onActivityResult branches on the request code: it
 * persists URI grants and stores picks in the private "Settings" preferences, closes the screen,
 * or copies a bundled video into a chosen document, and then sends an update broadcast. onResume
 * and onSharedPreferenceChanged keep each entry's summary in step with its value, with the
 * listener registered in onCreate and removed in onDestroy.
 */
package com.zennovio.wall;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.dordario.gl.SaveVideoListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public final static int RESULT_WALLPAPER = 0;

    /**
     * Only RESULT_OK results are handled. A cancelled pick changes no preference and sends no
     * broadcast.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // These writes go to the file named "Settings", not to the default preferences that
            // the change listener watches, so they trigger no summary refresh here.
            SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            switch (requestCode) {
                // Folder tree result from the "directory" click. The read grant is made
                // persistable so the folder stays readable after the app restarts.
                case 61726:
                    try {
                        final Uri uri = intent.getData();
                        if(uri != null) {
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            editor.putString("directory", uri.toString());
                            // A picked folder sets mode 2. A result with no URI sets mode 0
                            // instead of keeping the previous mode.
                            editor.putInt("mode", 2);
                        } else editor.putInt("mode", 0);
                    } catch (Exception ex) {
                        // If the grant throws, nothing has been put yet, so the apply below
                        // commits no change and the old directory and mode stay.
                        showMessageDialog(R.string.select_dir, ex.getMessage());
                    }
                    // Sits outside the try so it runs on both paths. apply writes in the
                    // background.
                    editor.apply();
                    break;

                // Multi-pick result from the "multi" click. With several items the URIs arrive in
                // ClipData, and a single pick may arrive only as getData.
                case 61727:
                    ArrayList<String> uriList  = new ArrayList<>();
                    ClipData clipData;
                    try {
                        clipData = intent.getClipData();
                        if(clipData!=null){
                            for(int i=0;i <  clipData.getItemCount(); i++) {
                                // Each item gets its own persisted grant. Grants taken before a
                                // later item throws are kept even though the list is then dropped.
                                final Uri uri = clipData.getItemAt(i).getUri();
                                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                uriList.add(uri.toString());
                            }
                        } else {
                            final Uri uri = intent.getData();
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uriList.add(uri.toString());
                        }

                        // HashSet drops duplicate uris and does not keep pick order. The stored
                        // set replaces the previous one; a failed pick keeps it.
                        editor.putStringSet("multi", new HashSet<>(uriList));
                        // Mode 1 is written only after the new set, so both land in the same
                        // apply.
                        editor.putInt("mode", 1);
                    } catch (Exception ex) {
                        showMessageDialog(R.string.select_photo_multi, ex.getMessage());
                    }
                    editor.apply();

                    break;

                // Both wallpaper picker codes come from the "apply" click: 61450 for the direct
                // change intent and 61449 for the fallback chooser. On success the settings screen
                // closes.
                case 61449:
                case 61450:
                    finish();
                    break;
                // Copies the bundled asset "home_wallpaper.mp4" into the document the user chose.
                // Read and write grants are persisted before the copy opens the target.
                case 61962:
                    Uri uri = intent.getData();
                    String filename = "home_wallpaper.mp4";
                    InputStream in;
                    OutputStream out;

                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        in = getAssets().open(filename);
                        // Mode "w" opens the document for writing. The FileOutputStream writes
                        // through this descriptor, so the descriptor must stay open until the
                        // stream is done.
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                        out = new FileOutputStream(pfd.getFileDescriptor());
                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in chunks of up to 1024 bytes until read reports the end. For
                        // example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        // The stream is closed before the descriptor it writes through.
                        out.close();
                        pfd.close();
                        in.close();
                    } catch (Exception e) {
                        // Any failure while opening or copying shows the exception text under the
                        // hint title.
                        showMessageDialog(R.string.apply_info_xiaomi, e.getMessage());
                    }
                    break;
            }
            // Runs after every handled result, including the wallpaper cases, because finish()
            // does not end this method.
            sendBroadcast(new Intent("com.zennovio.wall.UpdateDBForSaveFolder"));
        }



    }

    /**
     * Title and message are both string resource ids. The OK button has no listener and only
     * dismisses the dialog.
     */
    public final void showErrorDialog(final int title, final int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Takes the message as raw text, for example an exception message, instead of a resource id.
     */
    public final void showMessageDialog(final int title, final String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because those keys exist only once the
        // XML is inflated.
        addPreferencesFromResource(R.xml.settings);


        final ActionBar actionBar = getActionBar();

        // The action bar can be absent. When it is present, its up arrow is handled by
        // onOptionsItemSelected.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        // Registers on the default preferences that back this screen. onDestroy removes the
        // listener.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        findPreference("directory").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The persistable flag lets onActivityResult keep the read grant across
                    // restarts under request code 61726.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    startActivityForResult(intent, 61726);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app can pick a folder tree.
                    showErrorDialog(R.string.select_dir, R.string.select_dir_error);
                }

                // Returning true marks the click as handled, so no default preference action
                // follows.
                return true;
            }
        });

        findPreference("multi").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The wildcard type is narrowed to images and videos by EXTRA_MIME_TYPES.
                    // EXTRA_ALLOW_MULTIPLE makes a multi-item result arrive as ClipData.
                    intent.setType("*/*");
                    String[] mimeTypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 61727);
                } catch (ActivityNotFoundException e) {
                    showErrorDialog(R.string.select_photo_multi, R.string.select_dir_error);
                }

                return true;
            }
        });
        findPreference("apply").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    // First tries the intent that opens the preview for this app's Service
                    // directly. If no activity handles it, the generic live wallpaper chooser is
                    // tried under a different code. An error dialog appears only if both are
                    // missing.
                    Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(
                            Settings.this, Service.class));
                    startActivityForResult(i, 61450);
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivityForResult(
                                new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER),
                                61449);
                    } catch (ActivityNotFoundException ex) {
                        showErrorDialog(R.string.apply_walls, R.string.activity_error);
                    }
                }

                return true;
            }
        });

        // Xiaomi and Redmi devices get an extra hint entry.
        String manufacturer = Build.MANUFACTURER;
        // The "apply_group" category from the XML receives the extra entry, so it must exist when
        // the branch below runs.
        PreferenceCategory applyGroup = (PreferenceCategory) findPreference("apply_group");

        if ((manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("redmi"))) {
            // The hint entry is built in code, not in XML, and is keyed "warning_info".
            Preference warn = new Preference(this);
            warn.setKey("warning_info");
            warn.setTitle(R.string.apply_info_xiaomi);
            warn.setIcon(R.drawable.ic_wrn);
            warn.setSummary(R.string.apply_info_xiaomi_summary);
            applyGroup.addPreference(warn);
            warn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Yes hands the action to SaveVideoListener with this activity. No only closes
                    // the dialog.
                    new AlertDialog.Builder(Settings.this)
                            .setTitle(R.string.apply_info_xiaomi)
                            .setMessage(R.string.save_video)
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new SaveVideoListener(Settings.this))
                            .create()
                            .show();

                    return true;
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // Removed before super so no summary update reaches this activity after it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any menu item, including the action bar's up arrow, closes the screen.
        finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The change listener fires only on edits, so the summaries for the current stored values are
     * set here each time the screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        EditTextPreference customPref = (EditTextPreference) findPreference("duration");

        // An empty value or "0" shows the Infinitely text. Any other value shows the number and
        // the minutes unit, so "15" becomes "15 " followed by the min string.
        if (customPref.getText().equals("") || customPref.getText().equals("0")) {
            customPref.setSummary(R.string.Infinitely);
        } else customPref.setSummary(customPref.getText() + " " + getResources().getString(R.string.min));

        // Maps the stored value by its position in the speed_values array: index 0 to fast, 1 to
        // normal, 2 to low and 3 to off. A value that matches no entry leaves the summary
        // unchanged.
        String[] spArray = getResources().getStringArray(R.array.speed_values);

        ListPreference listPref = (ListPreference) findPreference("speed");

        // These are separate ifs, not else-ifs, so if two array entries were equal, the later
        // check would set the summary last.
        if (listPref.getValue().equals(spArray[0])) {
            listPref.setSummary(R.string.speed_fast);
        }
        if (listPref.getValue().equals(spArray[1])) {
            listPref.setSummary(R.string.speed_normal);
        }
        if (listPref.getValue().equals(spArray[2])) {
            listPref.setSummary(R.string.speed_low);
        }
        if (listPref.getValue().equals(spArray[3])) {
            listPref.setSummary(R.string.speed_off);
        }

        // The five entries of scale_values map by index, 0 to 4, to the scale_100, 105, 110, 120
        // and 140 summaries.
        String[] scArray = getResources().getStringArray(R.array.scale_values);

        ListPreference scPref = (ListPreference) findPreference("scale");

        if (scPref.getValue().equals(scArray[0])) {
            scPref.setSummary(R.string.scale_100);
        }
        if (scPref.getValue().equals(scArray[1])) {
            scPref.setSummary(R.string.scale_105);
        }
        if (scPref.getValue().equals(scArray[2])) {
            scPref.setSummary(R.string.scale_110);
        }
        if (scPref.getValue().equals(scArray[3])) {
            scPref.setSummary(R.string.scale_120);
        }
        if (scPref.getValue().equals(scArray[4])) {
            scPref.setSummary(R.string.scale_140);
        }

        String[] tcArray = getResources().getStringArray(R.array.touch_values);

        ListPreference touchPref = (ListPreference) findPreference("touch");

        // Checked from index 2 down to 0, so if entries repeated, index 0 (parallax) would win.
        if (touchPref.getValue().equals(tcArray[2])) {
            touchPref.setSummary(R.string.touch_off);
        }
        if (touchPref.getValue().equals(tcArray[1])) {
            touchPref.setSummary(R.string.touch_offset);
        }
        if (touchPref.getValue().equals(tcArray[0])) {
            touchPref.setSummary(R.string.touch_parallax);
        }

        ListPreference qualityPref = (ListPreference) findPreference("quality");
        String[] qArray = getResources().getStringArray(R.array.quality_values);

        // The four quality_values entries map by index to ultra, high, normal and low.
        if (qualityPref.getValue().equals(qArray[0])) {
            qualityPref.setSummary(R.string.quality_ultra);
        }
        if (qualityPref.getValue().equals(qArray[1])) {
            qualityPref.setSummary(R.string.quality_high);
        }
        if (qualityPref.getValue().equals(qArray[2])) {
            qualityPref.setSummary(R.string.quality_normal);
        }
        if (qualityPref.getValue().equals(qArray[3])) {
            qualityPref.setSummary(R.string.quality_low);
        }

        ListPreference tiltPref = (ListPreference) findPreference("tilt");
        String[] tArray = getResources().getStringArray(R.array.tilt_values);

        // The five tilt_values entries map by index to ultra, high, normal, low and off.
        if (tiltPref.getValue().equals(tArray[0])) {
            tiltPref.setSummary(R.string.tilt_ultra);
        }
        if (tiltPref.getValue().equals(tArray[1])) {
            tiltPref.setSummary(R.string.tilt_high);
        }
        if (tiltPref.getValue().equals(tArray[2])) {
            tiltPref.setSummary(R.string.tilt_normal);
        }
        if (tiltPref.getValue().equals(tArray[3])) {
            tiltPref.setSummary(R.string.tilt_low);
        }
        if (tiltPref.getValue().equals(tArray[4])) {
            tiltPref.setSummary(R.string.tilt_off);
        }

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        // Returns null for keys with no entry on this screen. Null fails every instanceof check
        // below, so such keys are ignored.
        final Preference preference = findPreference(key);

        if (preference instanceof EditTextPreference) {
            final EditTextPreference customPref = (EditTextPreference) preference;
            if (key.equals("duration")) {
                // Uses the same duration rule as onResume, so both places must change together.
                if (customPref.getText().equals("") || customPref.getText().equals("0")) {
                    customPref.setSummary(R.string.Infinitely);
                } else customPref.setSummary(customPref.getText() + " " + getResources().getString(R.string.min));
            }
        }
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            // Each block tests the type and then one key, so at most one block acts per call. The
            // mappings repeat those in onResume and must stay in step with them.
            if (key.equals("speed")) {
                String[] spArray = getResources().getStringArray(R.array.speed_values);
                if (listPref.getValue().equals(spArray[0])) {
                    listPref.setSummary(R.string.speed_fast);
                }
                if (listPref.getValue().equals(spArray[1])) {
                    listPref.setSummary(R.string.speed_normal);
                }
                if (listPref.getValue().equals(spArray[2])) {
                    listPref.setSummary(R.string.speed_low);
                }
                if (listPref.getValue().equals(spArray[3])) {
                    listPref.setSummary(R.string.speed_off);
                }
            }
        }
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            if (key.equals("scale")) {
                // Uses the same index mapping over scale_values as onResume.
                String[] scArray = getResources().getStringArray(R.array.scale_values);
                if (listPref.getValue().equals(scArray[0])) {
                    listPref.setSummary(R.string.scale_100);
                }
                if (listPref.getValue().equals(scArray[1])) {
                    listPref.setSummary(R.string.scale_105);
                }
                if (listPref.getValue().equals(scArray[2])) {
                    listPref.setSummary(R.string.scale_110);
                }
                if (listPref.getValue().equals(scArray[3])) {
                    listPref.setSummary(R.string.scale_120);
                }
                if (listPref.getValue().equals(scArray[4])) {
                    listPref.setSummary(R.string.scale_140);
                }
            }
        }
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            if (key.equals("touch")) {
                String[] tcArray = getResources().getStringArray(R.array.touch_values);
                // Uses the same reversed order as onResume, with index 0 applied last.
                if (listPref.getValue().equals(tcArray[2])) {
                    listPref.setSummary(R.string.touch_off);
                }
                if (listPref.getValue().equals(tcArray[1])) {
                    listPref.setSummary(R.string.touch_offset);
                }
                if (listPref.getValue().equals(tcArray[0])) {
                    listPref.setSummary(R.string.touch_parallax);
                }
            }
        }
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            if (key.equals("quality")) {
                // Uses the same index mapping over quality_values as onResume.
                String[] qArray = getResources().getStringArray(R.array.quality_values);
                if (listPref.getValue().equals(qArray[0])) {
                    listPref.setSummary(R.string.quality_ultra);
                }
                if (listPref.getValue().equals(qArray[1])) {
                    listPref.setSummary(R.string.quality_high);
                }
                if (listPref.getValue().equals(qArray[2])) {
                    listPref.setSummary(R.string.quality_normal);
                }
                if (listPref.getValue().equals(qArray[3])) {
                    listPref.setSummary(R.string.quality_low);
                }
            }
        }
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            if (key.equals("tilt")) {
                // Uses the same index mapping over tilt_values as onResume, and the last of the
                // five entries shows off.
                String[] tArray = getResources().getStringArray(R.array.tilt_values);
                if (listPref.getValue().equals(tArray[0])) {
                    listPref.setSummary(R.string.tilt_ultra);
                }
                if (listPref.getValue().equals(tArray[1])) {
                    listPref.setSummary(R.string.tilt_high);
                }
                if (listPref.getValue().equals(tArray[2])) {
                    listPref.setSummary(R.string.tilt_normal);
                }
                if (listPref.getValue().equals(tArray[3])) {
                    listPref.setSummary(R.string.tilt_low);
                }
                if (listPref.getValue().equals(tArray[4])) {
                    listPref.setSummary(R.string.tilt_off);
                }
            }
        }

    }

}
