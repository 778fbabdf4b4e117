/*
 * Plays the host's part in tests, all on Robolectric's main thread. It clicks preferences, writes
 * picture and video fixtures, stores picks directly, and starts an engine through the wallpaper
 * and GL lifecycle. It also synthesizes a double tap. The renderer callbacks get a null GL10,
 * which GlRenderer never reads, since it calls the static GLES20 methods.
 */
package com.zennovio.wall;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import app.dordario.gl.GlWallpaperService;

/**
 * Does the host's part under Robolectric: what Android does to Settings and to Service's engine,
 * and what the GL thread does to the renderer.
 */
public class WallpaperHost {
    /**
     * A portrait screen size, handed to onSurfaceChanged and so to every item's layout.
     */
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks a preference of the Settings screen. */
    public static void click(Settings settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the preference's click listener directly, without a view to tap.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Writes a PNG picture of the given size. */
    public static File picture(File folder, String name, int width, int height) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap of the given size; PNG is lossless, so the quality value does
            // not change the output.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Copies the bundled video into the folder and registers it as a playable video. */
    public static Uri video(File folder) throws IOException {
        File file = new File(folder, "clip.mp4");
        // Files.copy throws if clip.mp4 already exists, so this is called at most once per folder.
        Files.copy(Paths.get("src/main/assets/home_wallpaper.mp4"), file.toPath());
        FolderProvider.install(folder);
        Uri uri = FolderProvider.document(file);
        DataSource source = DataSource.toDataSource(context(), uri);
        // The shadow player decodes nothing; registering a 1000 ms duration with no preparation
        // delay lets it prepare. The rotation metadata is set to "0".
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        return uri;
    }

    /** Stores picked files as the Settings screen does. */
    public static void pick(Uri... uris) {
        HashSet<String> multi = new HashSet<>();
        for (Uri uri : uris) {
            multi.add(uri.toString());
        }
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putStringSet("multi", multi).putInt("mode", 1).commit();
    }

    /**
     * Starts Service on an ES 2.0 device, gives its engine a surface and shows it, then creates
     * the renderer's surface with the GPU's maximum texture size and draws the first frame.
     */
    public static GlWallpaperService.GlEngine start() {
        return start(Robolectric.setupService(Service.class));
    }

    /** As start(), with one more engine of a running Service, as a preview beside the home screen. */
    public static GlWallpaperService.GlEngine start(Service service) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // The device configuration is set before the engine is created.
        GlWallpaperService.GlEngine engine = (GlWallpaperService.GlEngine) service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // onSurfaceCreated writes GL_MAX_TEXTURE_SIZE into maxSize and sets pending, so the size
        // override must come after it and before the first frame builds an item.
        engine.renderer.onSurfaceCreated(null, null);
        // GL_MAX_TEXTURE_SIZE reads 0 without a GPU.
        engine.renderer.maxSize[0] = 4096;
        engine.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        // pending is set, so this frame builds items[0] for the current media.
        engine.renderer.onDrawFrame(null);
        return engine;
    }

    public static void doubleTap(GlWallpaperService.GlEngine engine) {
        long time = SystemClock.uptimeMillis();
        long[] times = {0, 50, 150, 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // times[i & 2] gives each event its gesture's down time: events 0 and 1 use times[0] =
            // 0, and events 2 and 3 use times[2] = 150. The result is two taps at (100, 100), 150
            // ms apart.
            engine.onTouchEvent(MotionEvent.obtain(time + times[i & 2], time + times[i], actions[i], 100, 100, 0));
        }
    }
}
