/*
 * Runs whole wallpaper engines under Robolectric, started by WallpaperHost.start, and checks what
 * they show. Settings go into the default shared preferences as strings, and media reaches the
 * engine through pick and FolderProvider documents. The tests advance rendering one frame at a
 * time by calling the renderer's onDrawFrame through shown(). They then read WallpaperItem fields
 * such as pendingX, targetWidth and the texture size. Touch, offset, sensor and visibility calls
 * go straight to the engine, so the tests control their order exactly.
 */
package com.zennovio.wall;

import static com.zennovio.wall.WallpaperHost.HEIGHT;
import static com.zennovio.wall.WallpaperHost.WIDTH;
import static com.zennovio.wall.WallpaperHost.click;
import static com.zennovio.wall.WallpaperHost.context;
import static com.zennovio.wall.WallpaperHost.doubleTap;
import static com.zennovio.wall.WallpaperHost.pick;
import static com.zennovio.wall.WallpaperHost.picture;
import static com.zennovio.wall.WallpaperHost.start;
import static com.zennovio.wall.WallpaperHost.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.dordario.gl.GlWallpaperService;
import app.dordario.gl.WallpaperItem;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Speed 0 keeps the picture still between frames, so only the input under test moves pendingX.
     * The drift test overrides this with its own speed.
     */
    @Before
    public void noDrift() {
        set("speed", "0");
    }

    private static void set(String key, String value) {
        // commit() writes before returning, so the value is already stored when the engine starts
        // in the same test.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    private static WallpaperItem shown(GlWallpaperService.GlEngine engine) {
        // Drawing a frame with a null GL object applies pending moves, clamping and media changes.
        // The tests then treat items[0] as the item on screen.
        engine.renderer.onDrawFrame(null);
        return engine.renderer.items[0];
    }

    /** Picks a 300x300 picture, shown first, and a 200x100 one. */
    private void pickTwoPictures() throws Exception {
        picture(folder.getRoot(), "a.png", 300, 300);
        picture(folder.getRoot(), "b.png", 200, 100);
        pick(FolderProvider.document(new File(folder.getRoot(), "a.png")), FolderProvider.document(new File(folder.getRoot(), "b.png")));
        FolderProvider.install(folder.getRoot());
    }

    /** The item's quad still covers the whole screen. */
    private static void assertCovers(WallpaperItem item) {
        // pendingX is the quad's left offset, so covering the screen means it must stay within
        // [WIDTH - targetWidth, 0]; the same holds for the y axis.
        assertTrue(item.pendingX <= 0 && item.pendingX + item.targetWidth >= WIDTH);
        assertTrue(item.pendingY <= 0 && item.pendingY + item.targetHeight >= HEIGHT);
    }

    @Test
    public void aPickedPictureShowsCenteredAndCoveringTheScreen() throws Exception {
        File file = picture(folder.getRoot(), "a.png", 400, 800);
        FolderProvider.install(folder.getRoot());
        pick(FolderProvider.document(file));
        // Nothing is drawn before these reads, so the values come straight from setting up the
        // item.
        WallpaperItem item = start().renderer.items[0];
        assertEquals(WallpaperItem.MediaType.PICTURE, item.type);
        assertEquals(400, item.textureWidth);
        assertEquals(800, item.textureHeight);
        // 110% of 1080x1920 is 1188x2112; the picture keeps its aspect, so 1188x2376.
        assertEquals(1188, item.targetWidth);
        assertEquals(2376, item.targetHeight);
        // Centered means half the screen minus half the target: 540 - 594 = -54 across and 960 -
        // 1188 = -228 down.
        assertEquals(540 - 594, item.pendingX, 0);
        assertEquals(960 - 1188, item.pendingY, 0);
    }

    @Test
    public void aFolderShowsItsFilesButNotItsSubfolders() throws Exception {
        picture(folder.getRoot(), "a.png", 300, 300);
        picture(folder.newFolder("sub"), "c.png", 10, 10);
        picture(folder.getRoot(), "b.png", 200, 100);
        Uri tree = FolderProvider.install(folder.getRoot());
        // Folder mode reads the tree URI and mode 2 from the private "Settings" preferences. Only
        // the two top-level files are counted; c.png in "sub" is left out.
        context().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("directory", tree.toString()).putInt("mode", 2).commit();
        GlWallpaperService.GlEngine engine = start();
        assertEquals(2, engine.renderer.media.size());
        assertEquals(300, engine.renderer.items[0].textureWidth);
    }

    @Test
    public void nothingPickedShowsTheDefaultPicture() {
        // With nothing picked, the built-in picture appears, decoded at 90x160.
        WallpaperItem item = start().renderer.items[0];
        assertEquals(WallpaperItem.MediaType.PICTURE, item.type);
        assertEquals(90, item.textureWidth);
        assertEquals(160, item.textureHeight);
    }

    @Test
    public void aPickedVideoLoopsMutedAndOneThatCannotPlayFallsBack() throws Exception {
        Uri uri = video(folder.getRoot());
        pick(uri);
        WallpaperItem item = start().renderer.items[0];
        assertEquals(WallpaperItem.MediaType.VIDEO, item.type);
        assertTrue(item.mediaPlayer.isPlaying());
        assertTrue(item.mediaPlayer.isLooping());
        // A left volume of 0 means the video plays muted.
        assertEquals(0, shadowOf(item.mediaPlayer).getLeftVolume(), 0);
        assertNotNull(item.surfaceTexture);

        // Once the data source is made to throw, a fresh engine cannot play the video and shows
        // the default 90-wide picture instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context(), uri), new IllegalStateException());
        item = start().renderer.items[0];
        assertEquals(WallpaperItem.MediaType.PICTURE, item.type);
        assertEquals(90, item.textureWidth);
    }

    @Test
    public void theNextMediaShowsAfterTheDurationAndOnADoubleTap() throws Exception {
        pickTwoPictures();
        set("duration", "5");
        GlWallpaperService.GlEngine engine = start();
        assertEquals(300, shown(engine).textureWidth);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertEquals(300, shown(engine).textureWidth);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertEquals(200, shown(engine).textureWidth);
        // With only two items, a double tap moves past the last one back to the first.
        doubleTap(engine);
        assertEquals(300, shown(engine).textureWidth);
    }

    @Test
    public void aNewPickReachesTheRunningWallpaper() throws Exception {
        GlWallpaperService.GlEngine engine = start();
        File file = picture(folder.getRoot(), "a.png", 300, 500);
        FolderProvider.install(folder.getRoot());
        Settings settings = Robolectric.setupActivity(Settings.class);
        // Clicking "multi" opens a picker for a result. The test then answers it with the
        // document, as if the user had chosen it.
        click(settings, "multi");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(FolderProvider.document(file)));
        // Runs the work that was posted to the main thread, so the new pick reaches the engine
        // that is already running before the next frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, shown(engine).textureHeight);
    }

    @Test
    public void tiltMovesThePictureUpToTheEdge() {
        set("tilt", "4");
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        float x = item.pendingX;
        // A rotation rate of 1 about the gyroscope's y axis. With tilt set to 4, this moves the
        // picture to the right.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0, 1, 0}).build());
        shown(engine);
        // Rotation 0 takes the y axis across: 1 x offsetX x 1080 / 60 to the right.
        assertEquals(x + item.offsetX * WIDTH / 60, item.pendingX, 0.01);
        // Further frames keep moving it until it is clamped at the left edge, 0.
        for (int i = 0; i < 100; i++) {
            shown(engine);
        }
        assertEquals(0, item.pendingX, 0);
        assertCovers(item);
    }

    @Test
    public void aDragMovesThePictureUpToTheEdge() {
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        float x = item.pendingX;
        long time = SystemClock.uptimeMillis();
        // Each move goes 20 pixels further left, 1980 pixels in all. That is more than the picture
        // can travel, so it must stop at the limit.
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 500, 0));
        for (int i = 1; i < 100; i++) {
            engine.onTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, 500 - 20 * i, 500, 0));
            shown(engine);
            assertTrue(item.pendingX < x);
        }
        // Dragging left ends with the picture's right edge on the screen's right edge.
        assertEquals(WIDTH - item.targetWidth, item.pendingX, 0);
        assertCovers(item);
    }

    @Test
    public void aPageScrollMovesThePictureAcrossItsWidth() {
        set("touch", "2");
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        engine.onOffsetsChanged(1, 0.5f, 0.5f, 0, 0, 0);
        shown(engine);
        assertEquals(WIDTH - item.targetWidth, item.pendingX, 0);
        engine.onOffsetsChanged(0, 0.5f, 0.5f, 0, 0, 0);
        shown(engine);
        assertEquals(0, item.pendingX, 0);
        assertCovers(item);
    }

    @Test
    public void theDriftTurnsBackAtTheEdges() {
        set("speed", "3");
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        // The two values start on the far side of the range, so the minimum and maximum show the
        // extremes really reached. At speed 3, the drift must touch both edges within 100 frames.
        float left = 0;
        float right = -WIDTH;
        for (int i = 0; i < 100; i++) {
            shown(engine);
            left = Math.min(left, item.pendingX);
            right = Math.max(right, item.pendingX);
            assertCovers(item);
        }
        assertEquals(WIDTH - item.targetWidth, left, 0);
        assertEquals(0, right, 0);
    }

    @Test
    public void hidingPausesAndShowingResumes() throws Exception {
        set("tilt", "2");
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        pick(video(folder.getRoot()));
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        engine.onVisibilityChanged(false);
        assertFalse(item.mediaPlayer.isPlaying());
        assertFalse(shadowOf(sensors).hasListener(engine));
        engine.onVisibilityChanged(true);
        assertTrue(item.mediaPlayer.isPlaying());
        assertTrue(shadowOf(sensors).hasListener(engine));
    }

    @Test
    public void aPreviewBesideTheHomeScreenLeavesItsTapsAndSensorsAlone() throws Exception {
        set("tilt", "2");
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        pickTwoPictures();
        // Both engines come from one service and the second one started is used as the preview. A
        // double tap on the home engine must not change what the preview shows.
        Service service = Robolectric.setupService(Service.class);
        GlWallpaperService.GlEngine home = start(service);
        GlWallpaperService.GlEngine preview = start(service);
        doubleTap(home);
        assertEquals(200, shown(home).textureWidth);
        assertEquals(300, shown(preview).textureWidth);
        preview.onVisibilityChanged(false);
        home.onVisibilityChanged(false);
        assertFalse(shadowOf(sensors).hasListener(home));
    }

    @Test
    public void aNewSurfaceKeepsTheViewAndDestroyUnregistersTheReceiver() {
        GlWallpaperService.GlEngine engine = start();
        GLSurfaceView view = engine.glView;
        // A second surface-created callback must reuse the same GLSurfaceView, not build a new
        // one.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertSame(view, engine.glView);
        Intent update = new Intent("com.zennovio.wall.UpdateDBForSaveFolder");
        // Exactly one receiver, the renderer's, listens for this action while the engine is alive,
        // and onDestroy must remove it.
        assertEquals(List.of(engine.renderer.receiver), shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update));
        engine.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).contains(engine.renderer.receiver));
    }

    @Test
    public void theGyroscopeAxesFollowTheDisplayRotation() {
        set("tilt", "2");
        GlWallpaperService.GlEngine engine = start();
        WallpaperItem item = engine.renderer.items[0];
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // For a raw reading of (1, 2), each display rotation turns the (tiltX, tiltY) result a
        // quarter turn: (2, -1), (1, 2), (-2, 1), (-1, -2).
        float[][] expected = {{2, -1}, {1, 2}, {-2, 1}, {-1, -2}};
        for (int axis = 0; axis < 4; axis++) {
            item.sensorAxis = axis;
            engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{1, 2, 0}).build());
            assertEquals(expected[axis][0], item.tiltX, 0);
            assertEquals(expected[axis][1], item.tiltY, 0);
        }
        // sensorAxis is still 3 from the loop. With invertAxes set, the raw x and y pass through
        // unchanged as (1, 2).
        engine.renderer.invertAxes = true;
        engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{1, 2, 0}).build());
        assertEquals(1, item.tiltX, 0);
        assertEquals(2, item.tiltY, 0);
    }
}
