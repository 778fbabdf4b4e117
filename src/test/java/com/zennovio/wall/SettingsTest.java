/*
 * Drives the Settings activity under Robolectric without any UI. A preference is clicked through
 * its listener, the activity it started is taken from the activity's shadow, and that activity is
 * answered with a chosen result. The tests then check what Settings stored in the private
 * "Settings" file, the broadcasts it sent and the dialogs it showed. Request codes and actions are
 * asserted exactly, because Settings tells its results apart by them.
 */
package com.zennovio.wall;

import static com.zennovio.wall.WallpaperHost.click;
import static com.zennovio.wall.WallpaperHost.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same private file that GlRenderer.readMedia reads.
     */
    private static SharedPreferences saved() {
        return context().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric records every broadcast the application sends, in the order they were sent.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** Clicks the preference, checks the picker it starts, and answers it. */
    private static void answer(Settings settings, String key, String action, int request, int result, Intent data) {
        // The click must start exactly one activity for result; its action and request code are
        // checked before the answer is given.
        click(settings, key);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(request, started.requestCode);
        shadowOf(settings).receiveResult(started.intent, result, data);
    }

    @Test
    public void pickingAFolderStoresItAndTellsTheWallpaper() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        Uri tree = Uri.parse("content://com.zennovio.wall.documents/tree/pictures");
        // A folder pick is stored as its tree uri with mode 2, the mode that readMedia lists the
        // folder for.
        answer(settings, "directory", Intent.ACTION_OPEN_DOCUMENT_TREE, 61726, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), saved().getString("directory", null));
        assertEquals(2, saved().getInt("mode", 0));
        // This action is the one GlRenderer's receiver listens for, so a running wallpaper rereads
        // its media.
        assertEquals("com.zennovio.wall.UpdateDBForSaveFolder", broadcasts().get(0).getAction());
    }

    @Test
    public void pickingFilesStoresThemAllAndAFailedPickKeepsThem() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        Uri a = Uri.parse("content://com.zennovio.wall.documents/document/a.png");
        Uri b = Uri.parse("content://com.zennovio.wall.documents/document/b.mp4");
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(settings, "multi", Intent.ACTION_OPEN_DOCUMENT, 61727, Activity.RESULT_OK, data);
        // Picks are stored as a string set, so the picker's order is not kept.
        assertEquals(new HashSet<>(List.of(a.toString(), b.toString())), saved().getStringSet("multi", null));
        assertEquals(1, saved().getInt("mode", 0));
        // Exactly one broadcast is sent for the one successful pick.
        assertEquals(1, broadcasts().size());

        // A picker that answers OK without a uri.
        answer(settings, "multi", Intent.ACTION_OPEN_DOCUMENT, 61727, Activity.RESULT_OK, new Intent());
        // An OK result with neither data nor clip data shows an error dialog, and the stored set
        // keeps its earlier two uris.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, saved().getStringSet("multi", null).size());
    }

    @Test
    public void aCancelledPickStoresNothing() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        answer(settings, "directory", Intent.ACTION_OPEN_DOCUMENT_TREE, 61726, Activity.RESULT_CANCELED, null);
        // Cancelling writes nothing to the file and sends no broadcast.
        assertTrue(saved().getAll().isEmpty());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void applyPreviewsThisWallpaperAndOkCloses() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        click(settings, "apply");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // apply asks the system to preview this app's Service, under request code 61450. An OK
        // answer finishes Settings.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
        assertEquals(new ComponentName(settings, Service.class),
                started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(61450, started.requestCode);
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void applyFallsBackToTheChooserThenToAnError() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Since neither the preview nor the chooser resolves, apply
        // shows an error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Settings settings = Robolectric.setupActivity(Settings.class);
        click(settings, "apply");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        // Only the chooser is made resolvable, so the second click falls back to it under request
        // code 61449.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(chooser, new ResolveInfo());
        click(settings, "apply");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.intent.getAction());
        assertEquals(61449, started.requestCode);
    }

    @Test
    public void summariesShowTheValuesOnOpenAndOnChange() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        String[] shown = new String[6];
        String[] keys = {"duration", "speed", "scale", "touch", "quality", "tilt"};
        for (int i = 0; i < keys.length; i++) {
            shown[i] = settings.findPreference(keys[i]).getSummary().toString();
        }
        // These summaries come from the XML defaults on first open.
        assertArrayEquals(new String[]{"15 min", "Low", "110 percent", "Drag moves the picture", "High", "Normal"}, shown);

        ((EditTextPreference) settings.findPreference("duration")).setText("0");
        ((ListPreference) settings.findPreference("speed")).setValue("3");
        ((ListPreference) settings.findPreference("scale")).setValue("140");
        ((ListPreference) settings.findPreference("touch")).setValue("2");
        ((ListPreference) settings.findPreference("quality")).setValue("4");
        ((ListPreference) settings.findPreference("tilt")).setValue("0");
        for (int i = 0; i < keys.length; i++) {
            shown[i] = settings.findPreference(keys[i]).getSummary().toString();
        }
        // Each summary follows the new value at once. A duration of 0 shows "Never", which matches
        // GlRenderer never advancing on time at 0.
        assertArrayEquals(new String[]{"Never", "Fast", "140 percent", "Home screen pages move the picture", "Low", "Off"}, shown);
    }

    @Test
    public void onXiaomiTheHintSavesTheVideo() throws Exception {
        // Sets the device manufacturer this test is named for, so the hint opens the dialog whose
        // positive button is pressed below.
        ShadowBuild.setManufacturer("Xiaomi");
        Settings settings = Robolectric.setupActivity(Settings.class);
        click(settings, "warning_info");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued click handling, so the listener has started its activity before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("video/mp4", started.intent.getType());
        assertEquals("home_wallpaper.mp4", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(61962, started.requestCode);

        File video = new File(folder.getRoot(), "home_wallpaper.mp4");
        // The provider is installed just before the answer, so Settings writes the copy into the
        // temporary folder through openFile.
        FolderProvider.install(folder.getRoot());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.document(video)));
        // The saved file must match the bundled asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/home_wallpaper.mp4")), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void anUnhandledPickerShowsAnErrorAndTheMenuCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Settings settings = Robolectric.setupActivity(Settings.class);
        click(settings, "multi");
        // When no picker resolves, nothing is recorded as started, and an error dialog shows
        // instead.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(settings.isFinishing());
        // The home item of the action bar finishes Settings even while the error dialog is
        // showing.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
