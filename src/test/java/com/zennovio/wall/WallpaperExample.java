/*
 * Serves a folder through FolderProvider, answers the Settings file picker with every file in it,
 * and starts the wallpaper with WallpaperHost. It then prints the shown uri and, for each item,
 * its type, texture size, quad size and position. It does this once after the first frame, and
 * again after a double tap and one more frame, so the output shows whether the tap changed the
 * shown media.
 */
package com.zennovio.wall;

import static com.zennovio.wall.WallpaperHost.click;
import static com.zennovio.wall.WallpaperHost.doubleTap;
import static com.zennovio.wall.WallpaperHost.start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import app.dordario.gl.GlWallpaperService;
import app.dordario.gl.WallpaperItem;

/**
 * The start: picks the files of a folder in Settings, runs the wallpaper and prints what it shows.
 * mvn -q test -Dtest=WallpaperExample -Dfolder=/path/to/pictures
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperExample {

    @Test
    public void run() {
        // Without -Dfolder, the app's own drawable resources serve as the pictures.
        File folder = new File(System.getProperty("folder", "src/main/res/drawable")).getAbsoluteFile();
        FolderProvider.install(folder);
        Settings settings = Robolectric.setupActivity(Settings.class);
        click(settings, "multi");
        // The system's picker answers with the folder's files.
        ClipData clip = null;
        // Only files are taken, sorted by path, so the clip's order and the printed media are
        // repeatable. The first uri creates the ClipData and the rest are added to it.
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            Uri uri = FolderProvider.document(file);
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answers the picker that the click started. Settings stores the picks with mode 1, as the
        // test expects.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);

        GlWallpaperService.GlEngine engine = start();
        print(engine);
        doubleTap(engine);
        // A double tap can only request a rebuild, and the rebuild happens in onDrawFrame, so one
        // frame is drawn before printing.
        engine.renderer.onDrawFrame(null);
        print(engine);
    }

    private static void print(GlWallpaperService.GlEngine engine) {
        System.out.println(engine.renderer.media.get(engine.renderer.index));
        for (WallpaperItem item : engine.renderer.items) {
            if (item != null) {
                System.out.println(item.type + ": texture " + item.textureWidth + "x" + item.textureHeight
                        + ", quad " + item.targetWidth + "x" + item.targetHeight
                        + " at " + item.pendingX + "," + item.pendingY);
            }
        }
    }
}
