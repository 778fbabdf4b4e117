/*
 * Renders the wallpaper as textured quads, one per non-null slot of items, each showing a picture
 * or a video taken from a list of media uris. prepare runs on the main thread, from the
 * constructor and from every matching broadcast. It only stores fields, the volatile media list
 * and the pending flag. onDrawFrame runs on the GL thread: when pending is set or the display
 * duration has run out, it rebuilds items[0] through build, then shifts every item with move and
 * draws it with its own program and texture. onSurfaceCreated must come before the first build,
 * because it fills maxSize and marks a rebuild for the new context.
 */
package app.dordario.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.VelocityTracker;

import com.zennovio.wall.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.documents.DocumentUtils;
import app.documents.SingleDocumentFile;

/**
 * Draws the shown media as items[0]. Settings and the media list are read on the main thread by
 * prepare; the item itself is built, moved and drawn on the GL thread.
 */
public class GlRenderer implements GLSurfaceView.Renderer {

    /**
     * Places each vertex by uMVPMatrix and passes aTexCoord through unchanged. The attribute and
     * uniform names must match the lookups in draw.
     */
    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    public static final String PICTURE_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Samples an external OES texture, which a SurfaceTexture fills with video frames. The
     * extension line has to come first in the shader source.
     */
    public static final String VIDEO_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    public final Context context;
    /**
     * build replaces only slot 0, and every loop here skips null slots, so an empty slot draws
     * nothing.
     */
    public final WallpaperItem[] items = new WallpaperItem[2];
    public final Point screenSize = new Point();
    // Read from GL_MAX_TEXTURE_SIZE; every item gets this array as its maxSizeRef.
    public final int[] maxSize = new int[1];

    public int gyroscopeMode;
    public boolean refreshOnDoubleTap;
    public int flingMode;
    public boolean invertAxes;
    // A new item is centered, as at the middle of the home screen's pages.
    public float lastOffsetX = 0.5f;
    public float lastOffsetY = 0.5f;
    public VelocityTracker velocityTracker;

    /**
     * Minutes that one media stays before the next one is shown. A value of 0 or less never
     * advances on time.
     */
    public int duration;
    /**
     * Pixels per frame that move adds to the drift, in the direction set by flipX and flipY.
     */
    public int speed;
    /**
     * These four values are handed to a WallpaperItem when it is built, so prepare requests a
     * rebuild whenever one of them changes.
     */
    public int growScale;
    public int scaleDivisor;
    public boolean invertY;

    /**
     * prepare replaces the list as a whole, so the GL thread reads either the old list or the new
     * one. After the constructor's prepare, the list is never empty.
     */
    public volatile List<Uri> media = new ArrayList<>();
    public volatile int index;
    // Set when items[0] is to be built anew on the next frame.
    public volatile boolean pending;
    /**
     * Set to elapsedRealtime at each build. The duration is counted from this moment.
     */
    public long changedAt;

    /**
     * Called on the main thread for the broadcast that Settings sends after a pick, and rereads
     * both the settings and the media.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prepare(context);
        }
    };

    public GlRenderer(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("com.zennovio.wall.UpdateDBForSaveFolder");
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Runs once at once, so media holds at least one uri before the first frame.
        prepare(context);
    }

    /**
     * Reads the settings and the media list. A new list starts again at its first media; a new
     * list or a new value that an item takes rebuilds the shown item on the next frame.
     */
    public void prepare(Context context) {
        // With readAgain set to false, the XML defaults are written only for keys that have no
        // value yet, so the reads below find real values.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        duration = number(prefs, "duration");
        speed = number(prefs, "speed");
        flingMode = number(prefs, "touch");
        invertAxes = prefs.getBoolean("invert", false);
        refreshOnDoubleTap = prefs.getBoolean("double_tap", false);
        int scale = number(prefs, "scale");
        int quality = number(prefs, "quality");
        int tilt = number(prefs, "tilt");
        boolean vertical = prefs.getBoolean("vertical", false);
        // Old and new values are compared before the fields are overwritten; for example, changing
        // scale from 110 to 140 sets pending. On the first call every field is 0 or false, so any
        // non-zero setting counts as a change.
        if (scale != growScale || quality != scaleDivisor || tilt != gyroscopeMode || vertical != invertY) {
            pending = true;
        }
        growScale = scale;
        scaleDivisor = quality;
        gyroscopeMode = tilt;
        invertY = vertical;

        List<Uri> list = readMedia(context);
        // List equality compares the uris in order. If the same media come back in the same order,
        // index and the shown item are kept.
        if (!list.equals(media)) {
            index = 0;
            media = list;
            pending = true;
        }
    }

    /**
     * List and text preferences store strings. A missing key reads "0" and blanks are trimmed, so
     * " 15 " gives 15, while text that does not parse, such as "abc", gives 0.
     */
    public static int number(SharedPreferences prefs, String key) {
        try {
            return Integer.parseInt(prefs.getString(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Mode 1 is the picked files, mode 2 the files of the picked folder; anything else, or nothing
     * found, is the default picture.
     */
    public static List<Uri> readMedia(Context context) {
        SharedPreferences saved = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        List<Uri> list = new ArrayList<>();
        int mode = saved.getInt("mode", 0);
        if (mode == 1) {
            // A stored string set has no order. TreeSet sorts the strings, so the same set always
            // gives the same list and prepare sees no false change.
            for (String uri : new TreeSet<>(saved.getStringSet("multi", new HashSet<String>()))) {
                list.add(Uri.parse(uri));
            }
        } else if (mode == 2) {
            Uri tree = Uri.parse(saved.getString("directory", ""));
            Cursor cursor = null;
            try {
                // Lists only the direct children of the picked folder and asks for their id column
                // only.
                cursor = context.getContentResolver().query(
                        DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                while (cursor.moveToNext()) {
                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                    // Subfolders are skipped, not descended into.
                    if (!new SingleDocumentFile(null, context, uri).isDirectory()) {
                        list.add(uri);
                    }
                }
            } catch (Exception e) {
                Log.w("GlRenderer", "Failed listing: " + e);
            } finally {
                DocumentUtils.closeQuietly(cursor);
            }
        }
        // This guarantees a non-empty list, which the modulo in refresh and media.get(index) in
        // onDrawFrame rely on.
        if (list.isEmpty()) {
            list.add(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.home_wallpaper));
        }
        return list;
    }

    /**
     * Moves on to the next media of the list, after the last back to the first.
     */
    public void refresh() {
        // With 3 media, index 2 becomes (2 + 1) % 3 = 0. The actual rebuild waits for the next
        // onDrawFrame.
        index = (index + 1) % media.size();
        pending = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Filled again for every new context. Items receive this same array, so a change to the
        // value reaches them too.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // A new context holds none of the old textures.
        pending = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // screenSize is updated in place rather than replaced, since items are built with this
        // same Point. Every existing item is laid out again for the new size.
        GLES20.glViewport(0, 0, width, height);
        screenSize.set(width, height);
        for (WallpaperItem item : items) {
            if (item != null) {
                item.layout();
                item.updateMatrices();
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Minutes are turned into milliseconds with a long multiply; 15 gives 900000 ms. Because
        // build resets changedAt, the media advances once per period, not on every frame.
        if (duration > 0 && SystemClock.elapsedRealtime() - changedAt >= duration * 60000L) {
            refresh();
        }
        if (pending) {
            // The flag is cleared before building, so a prepare that arrives during build still
            // gets a rebuild on the next frame.
            pending = false;
            build(media.get(index));
        }
        // The clear is opaque black, so a failed item, which draw skips, leaves the screen black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (WallpaperItem item : items) {
            if (item != null) {
                move(item);
                draw(item);
            }
        }
    }

    /**
     * Replaces items[0] by an item for the given media, with its shaders and texture.
     */
    public void build(Uri uri) {
        // The old item's GL objects and its SurfaceTexture are released here on the GL thread,
        // while its context is current, before the slot is replaced.
        if (items[0] != null) {
            items[0].release();
            if (items[0].surfaceTexture != null) {
                items[0].surfaceTexture.release();
            }
        }
        // Rotation is read only at build time, so a later rotation takes effect at the next build.
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        WallpaperItem item = new WallpaperItem(context, uri, screenSize, display.getRotation(),
                scaleDivisor, maxSize, 0, gyroscopeMode, 0, 0, growScale, invertY);
        boolean video = item.type == WallpaperItem.MediaType.VIDEO;
        // A video needs the external texture target that SurfaceTexture writes to, and a picture
        // uses an ordinary 2D texture.
        int target = video ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;

        item.vertexShader = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        item.fragmentShader = shader(GLES20.GL_FRAGMENT_SHADER, video ? VIDEO_SHADER : PICTURE_SHADER);
        item.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(item.program, item.vertexShader);
        GLES20.glAttachShader(item.program, item.fragmentShader);
        GLES20.glLinkProgram(item.program);

        GLES20.glGenTextures(1, item.texture, 0);
        GLES20.glBindTexture(target, item.texture[0]);
        // Linear filtering without mipmaps and edge clamping also let ES 2.0 sample textures whose
        // sides are not powers of two.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (video) {
            // Decoded frames go into item.texture[0] through the SurfaceTexture. The local Surface
            // is released once it has been given to the player, while the SurfaceTexture stays on
            // the item for draw.
            item.surfaceTexture = new SurfaceTexture(item.texture[0]);
            Surface surface = new Surface(item.surfaceTexture);
            item.mediaPlayer.setSurface(surface);
            surface.release();
        } else if (item.bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, item.bitmap, 0);
        }

        item.layout();
        item.updateMatrices();
        items[0] = item;
        // Restarts the duration count, so a rebuild caused by a settings change also gives the new
        // media its full time.
        changedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Compiles the source and returns the shader handle, which build attaches to the item's
     * program.
     */
    public static int shader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Adds this frame's shift: the touch or page velocity once, the tilt, and the drift, which
     * turns back at an edge. The quad never leaves a part of the screen uncovered.
     */
    public void move(WallpaperItem item) {
        // flipX true drifts by +speed, false by -speed. The touch or page velocity is added once
        // and then zeroed, so a fling only counts for a single frame.
        float x = item.velocityX + (item.flipX ? speed : -speed);
        float y = item.velocityY + (item.flipY ? speed : -speed);
        item.velocityX = 0;
        item.velocityY = 0;
        if (gyroscopeMode != 0) {
            // Example: tiltX 0.5, offsetX 0.2 and a screen 1080 wide give 0.5 * 0.2 * 1080 / 60 =
            // 1.8 px this frame.
            x += item.tiltX * item.offsetX * screenSize.x / 60.0f;
            y += item.tiltY * item.offsetY * screenSize.y / 60.0f;
        }
        // left is the lowest allowed x. A quad 1188 wide on a screen 1080 wide gives -108, so x
        // stays within [-108, 0].
        float left = screenSize.x - item.targetWidth;
        float bottom = screenSize.y - item.targetHeight;
        float toX = Math.max(left, Math.min(0, item.pendingX + x));
        // The quad moves vertically only when invertY is set; otherwise its y stays at pendingY.
        float toY = item.invertY ? Math.max(bottom, Math.min(0, item.pendingY + y)) : item.pendingY;
        // Example: pendingX -105 plus x -5 gives -110, which is clamped to -108. That is at or
        // below left, so flipX turns true and the next frame drifts right.
        if (toX <= left) {
            item.flipX = true;
        } else if (toX >= 0) {
            item.flipX = false;
        }
        if (toY <= bottom) {
            item.flipY = true;
        } else if (toY >= 0) {
            item.flipY = false;
        }
        // Moves by the clamped difference from pendingX, so the item never translates past an
        // edge.
        item.translate(toX - item.pendingX, toY - item.pendingY);
    }

    public void draw(WallpaperItem item) {
        if (item.failed) {
            return;
        }
        boolean video = item.type == WallpaperItem.MediaType.VIDEO;
        GLES20.glUseProgram(item.program);
        if (video) {
            // Latches the newest decoded frame into the external texture before it is bound. This
            // must happen on the GL thread.
            item.surfaceTexture.updateTexImage();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(video ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, item.texture[0]);
        // Sampler unit 0 matches the GL_TEXTURE0 unit made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(item.program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(item.program, "uMVPMatrix"), 1, false, item.mvpMatrix, 0);
        int position = GLES20.glGetAttribLocation(item.program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(item.program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 12 bytes is 3 floats of 4 bytes per position, and 8 bytes below is 2 floats
        // per texture coordinate.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, item.vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, item.texCoordBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, item.indices.length, GLES20.GL_UNSIGNED_SHORT, item.indexBuffer);
        // Disabling the arrays after the draw keeps the next item's program from finding them
        // still enabled.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
