/*
 * Loads one picture or video from a content URI and prepares it as a screen-filling GL quad. The
 * constructor picks the media type from the MIME type and either starts a muted looping
 * MediaPlayer for video or decodes a downsampled bitmap capped at maxSize[0] for pictures, falling
 * back to a bundled image. It then records the rotation and builds matching texture coordinates.
 * layout() must run before updateMatrices(): it sizes the quad from scalePercent and the texture
 * aspect, derives scale and parallax offsets, and sets the targetWidth and targetHeight that the
 * matrix code centres on. release() frees the player and the GL names stored on the public fields.
 */
package app.dordario.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.zennovio.wall.R;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

public class WallpaperItem {
    /**
     * NONE is the starting type; it is kept for MIME types that are neither image nor video and
     * set again by release.
     */
    public enum MediaType {
        PICTURE,
        VIDEO,
        NONE
    }
    public final float[] projectionMatrix;
    public final float[] viewMatrix;
    /**
     * The caller's array, stored by reference; only element 0 is read, as the cap on both bitmap
     * sides.
     */
    public final int[] maxSize;
    /**
     * One-element array holding the GL texture name that release deletes.
     */
    public final int[] texture;

    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexBuffer;
    public Point screenSize;
    public ShortBuffer indexBuffer;
    /**
     * Each is set by a coin flip per load, and only when loading did not fail.
     */
    public boolean flipX;
    public boolean flipY;
    /**
     * When false, the engine zeroes this item's vertical velocity.
     */
    public boolean invertY;
    /**
     * True on construction and whenever layout changes the size; it makes updateMatrices recentre
     * instead of restoring the current translation.
     */
    public boolean dirty;
    /**
     * Set only if turning the decoded picture into the final bitmap fails; texture coordinates are
     * then left unbuilt.
     */
    public boolean failed;
    /**
     * Total translation since the view was last reset; updateMatrices rebuilds the matrices and
     * replays it, so the position survives.
     */
    public float pendingX;
    public float pendingY;
    /**
     * Projection times view, recomputed after every change to either.
     */
    public final float[] mvpMatrix;
    public float rotationAngle;
    /**
     * Derived in layout from the overflow; the engine uses it as the velocity tracker's units and
     * cap.
     */
    public float scale;
    public int fragmentShader;
    public int program;
    public final short[] indices;
    public final int decodeLimit;
    public int scalePercent;
    public float sensitivity;
    public float offsetX;
    public float offsetY;
    public int radius;
    public float tiltX;
    public float tiltY;
    public int targetHeight;
    public int targetWidth;
    /**
     * Displayed size: swapped from the bitmap for 90 and 270 degree rotations, and 0 by 0 for an
     * unrecognised type.
     */
    public final int textureHeight;
    public final int textureWidth;
    public int vertexShader;
    public Bitmap bitmap;
    /**
     * An EXIF orientation code; videos map their rotation into the same codes.
     */
    public int exifRotation;
    public int frameDelay;
    public MediaPlayer mediaPlayer;
    public MediaType type;
    public float velocityX;
    public float velocityY;
    public int sensorAxis;
    public SurfaceTexture surfaceTexture;

        public WallpaperItem(Context context, Uri mediaUri, Point screenSize, int gyroAxis, int scaleDivisor, int[] maxSizeRef, int decodeLimit, float sensitivity, int frameDelay, int radius, int growScale, boolean invertY) {
            this.type = MediaType.NONE;
            this.tiltX = 0.0f;
            this.tiltY = 0.0f;
            this.projectionMatrix = new float[16];
            this.viewMatrix = new float[16];
            this.mvpMatrix = new float[16];
            this.texture = new int[1];
            this.indices = new short[]{0, 1, 2, 0, 2, 3};
            this.sensitivity = sensitivity;
            this.radius = radius;
            this.rotationAngle = 0;
            this.maxSize = maxSizeRef;
            this.scalePercent = growScale;
            this.screenSize = screenSize;
            this.decodeLimit = decodeLimit;
            this.frameDelay = frameDelay;
            this.failed = false;
            this.dirty = true;
            this.invertY = invertY;
            this.exifRotation = 0;
            this.sensorAxis = gyroAxis;
            // A missing MIME type is treated as a picture; any type other than image or video
            // stays NONE, loads nothing and leaves the texture size 0 by 0.
            String mimeType = context.getContentResolver().getType(mediaUri);
            if (mimeType == null || mimeType.startsWith("image")) {
                this.type = MediaType.PICTURE;
            } else if (mimeType.startsWith("video")) {
                this.type = MediaType.VIDEO;
            }
            boolean videoFailed = false;
            int height = 0;
            int width = 0;
            if (this.type == MediaType.VIDEO) {
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(context, mediaUri);
                    String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    mediaMetadataRetriever.release();
                    // A null rotation string throws here, which marks the video failed and takes
                    // the picture path.
                    // Degrees become EXIF orientation codes (90 to 6, 180 to 3, 270 to 8, anything
                    // else 0) so videos share the rotation handling below.
                    switch (rotationStr) {
                        case "90":
                            this.exifRotation = ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case "180":
                            this.exifRotation = ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case "270":
                            this.exifRotation = ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                        default:
                            this.exifRotation = 0;
                            break;
                    }
                    this.mediaPlayer = new MediaPlayer();
                    this.mediaPlayer.setDataSource(context, mediaUri);
                    this.mediaPlayer.setLooping(true);
                    this.mediaPlayer.setVolume(0.0f, 0.0f);
                    // Prepared synchronously so the size read next is known before playback
                    // starts.
                    this.mediaPlayer.prepare();
                    this.mediaPlayer.seekTo(0);
                    width = this.mediaPlayer.getVideoWidth();
                    height = this.mediaPlayer.getVideoHeight();
                    this.mediaPlayer.start();
                } catch (Exception unused) {
                    // A video that cannot be played falls back to the default picture, upright
                    videoFailed = true;
                    this.exifRotation = 0;
                    this.type = MediaType.PICTURE;
                }
            }
            if (this.type == MediaType.PICTURE) {
                // ExifInterface's FileDescriptor constructor needs API 24, so older releases keep
                // rotation 0 for pictures. Mirrored orientation codes fall to the upright case
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mediaUri, "r")) {
                        if (pfd != null) {
                                this.exifRotation = new ExifInterface(pfd.getFileDescriptor()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        }
                    } catch (Exception ex) {
                    }
                }
                Bitmap bitmap = null;
                if (videoFailed) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_wallpaper);
                } else {
                    // Both bounds come from maxSize[0]. scaleDivisor must be nonzero: it divides
                    // outside any try, so zero throws out of the constructor.
                    int maxWidth = this.maxSize[0] / scaleDivisor;
                    int maxHeight = this.maxSize[0] / scaleDivisor;

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mediaUri, "r");
                        FileDescriptor fileDescriptor = pfd != null ? pfd.getFileDescriptor() : null;
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                        int outHeight = options.outHeight;
                        int outWidth = options.outWidth;
						int inSampleSize = 1;

                        // E.g. a 10000 by 8000 image with both bounds 2048: the halves are 5000
                        // and 4000. Sample 1 passes, but sample 2 gives 2500 and 2000, which fails
                        // on height, so the decode uses 2 and yields 5000 by 4000.
                        if (outHeight > maxHeight || outWidth > maxWidth) {
                            int halfHeight = outHeight / 2;
                            int halfWidth = outWidth / 2;

                            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                            // height and width larger than the requested height and width.
                            while ((halfHeight / inSampleSize) > maxHeight
                                    && (halfWidth / inSampleSize) > maxWidth) {
                                inSampleSize *= 2;
                            }
                        }

                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        // A null result from an undecodable file throws at getWidth below and is
                        // replaced by the bundled image.
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        if (pfd != null) {
                            pfd.close();
                        }
                    } catch (Exception e) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.home_wallpaper);
                    }
                }

                try {
                    try {
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // E.g. cap 4096 and 6000 by 4000: fitting the height gives 6144 by 4096,
                        // still too wide, so fitting the width gives 4096 by 2730.
                        if (bitmapWidth > this.maxSize[0] || bitmapHeight > this.maxSize[0]) {
                            // Fit the height first, then the width if it is still too wide
                            int scaledWidth = (int) ((float) bitmapWidth / ((float) bitmapHeight / (float) this.maxSize[0]));
                            int scaledHeight = this.maxSize[0];
                            if (scaledWidth > this.maxSize[0]) {
                                scaledHeight = (int) ((float) bitmapHeight / ((float) bitmapWidth / (float) this.maxSize[0]));
                                scaledWidth = this.maxSize[0];
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                        } else {
                            bitmap = Bitmap.createBitmap(bitmap);
                        }
                    } catch (Exception ex) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_wallpaper);
                    }

                    this.bitmap = bitmap;
                    // Quarter-turn rotations swap the sides so the texture size matches what is
                    // displayed.
                    if (this.exifRotation == ExifInterface.ORIENTATION_ROTATE_90
                            || this.exifRotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        width = this.bitmap.getHeight();
                        height = this.bitmap.getWidth();
                    } else {
                        width = this.bitmap.getWidth();
                        height = this.bitmap.getHeight();
                    }
                } catch (Exception ex) {
                    // Reached when no usable bitmap exists even after the bundled fallback; the
                    // item is then marked failed.
                    this.failed = true;
                }
            }
            this.textureWidth = width;
            this.textureHeight = height;
            if (!this.failed) {
                Random random = new Random();
                this.flipX = random.nextInt(2) != 0;
                this.flipY = random.nextInt(2) != 0;
                // Eight floats, one u,v pair per quad corner, in a direct native-order buffer as
                // GL client arrays need.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
                byteBuffer.order(ByteOrder.nativeOrder());
                this.texCoordBuffer = byteBuffer.asFloatBuffer();
                // Each table lists texture corners in layout's vertex order: top-left,
                // bottom-left, bottom-right, top-right.
                float[] upright = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
                float[] rotated90 = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
                float[] rotated180 = new float[]{1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
                float[] rotated270 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
                // Picks the table for the stored orientation; every other code, including 0 and
                // undefined, uses the upright table.
                switch (this.exifRotation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        texCoordBuffer.put(rotated180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        texCoordBuffer.put(rotated90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        texCoordBuffer.put(rotated270);
                        break;
                    default:
                        texCoordBuffer.put(upright);
                        break;
                }
                ((Buffer) texCoordBuffer).position(0);
            }
        }


    /**
     * Sizes the quad to scalePercent of the screen, then widens whichever side keeps the texture's
     * aspect. E.g. screen 1080 by 2400 at 120 gives 1296 by 2880; a 4000 by 3000 texture is 3840
     * wide at that height, wide enough, so the quad is 3840 by 2880.
     */
    public void layout() {
        Point size = new Point();
        size.x = (int) (this.scalePercent / 100.0f * this.screenSize.x);
        size.y = (int) (this.scalePercent / 100.0f * this.screenSize.y);
        int aspectWidth = (int) (this.textureWidth / ((float) this.textureHeight / size.y));
        // A texture too narrow at that height is fitted to the width instead: 1000 by 3000 gives
        // 960, under 1080, so the height becomes 3000 / (1000 / 1296) = 3888.
        if (aspectWidth < this.screenSize.x) {
            size.y = (int) (this.textureHeight / ((float) this.textureWidth / size.x));
        } else {
            size.x = aspectWidth;
        }
        // Mean of the two overflows, each divided by 40: 3840 by 2880 on 1080 by 2400 gives (69 +
        // 12) / 2 = 40.5.
        this.scale = ((size.x - (float) this.screenSize.x) / 4.0f / 10.0f
                + (size.y - (float) this.screenSize.y) / 4.0f / 10.0f) / 2.0f;
        // Overflow ratio times sensitivity: 3840 on a 1080 screen gives about 2.56 times
        // sensitivity.
        this.offsetX = ((float) size.x / this.screenSize.x - 1.0f) * this.sensitivity;
        this.offsetY = ((float) size.y / this.screenSize.y - 1.0f) * this.sensitivity;
        // A size change forces a recentre on the next updateMatrices; an earlier pending recentre
        // is kept.
        this.dirty = this.dirty || (this.targetWidth != size.x || this.targetHeight != size.y);
        this.targetWidth = size.x;
        this.targetHeight = size.y;
        // Corners go top-left, bottom-left, bottom-right, top-right in y-up pixels, matching the
        // texture tables' order; the index list splits them into two triangles.
        float[] vertices = {0.0f, size.y, 0.0f, 0.0f, 0.0f, 0.0f, size.x, 0.0f, 0.0f, size.x, size.y, 0.0f};
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asFloatBuffer();
        this.vertexBuffer.put(vertices);
        ((Buffer) this.vertexBuffer).position(0);
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(this.indices.length * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexBytes.asShortBuffer();
        this.indexBuffer.put(this.indices);
        ((Buffer) this.indexBuffer).position(0);
    }

    /**
     * Post-multiplies the shift into the view, refreshes the combined matrix and adds the shift to
     * the running total.
     */
    public final void translate(float x, float y) {
        Matrix.translateM(this.viewMatrix, 0, x, y, 0.0f);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
        this.pendingX += x;
        this.pendingY += y;
    }

    /**
     * Reads targetWidth and targetHeight, so layout must run first. Rebuilds an ortho projection
     * spanning the screen in pixels and a view looking down z from 1, then either centres the quad
     * when dirty or replays the saved total. E.g. a 1080 screen with targetWidth 3840 centres at
     * 540 - 1920 = -1380.
     */
    public void updateMatrices() {
        float xCenter = this.screenSize.x / 2.0f - this.targetWidth / 2;
        float yCenter = this.screenSize.y / 2.0f - this.targetHeight / 2;
        float x = this.pendingX;
        float y = this.pendingY;
        this.pendingX = 0.0f;
        this.pendingY = 0.0f;
        Matrix.orthoM(this.projectionMatrix, 0, 0.0f, this.screenSize.x, 0.0f, this.screenSize.y, 0.0f, 50.0f);
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
        if (this.dirty) {
            translate(xCenter, yCenter);
        } else {
            translate(x, y);
        }
        this.dirty = false;
    }

    /**
     * The GL deletions act on the context current on the calling thread, so this belongs where
     * that context is current. Resetting the type and nulling the player make setVolume ignore the
     * item afterwards.
     */
    public void release() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.type = MediaType.NONE;
        GLES20.glDeleteTextures(1, this.texture, 0);
        GLES20.glDetachShader(this.program, this.vertexShader);
        GLES20.glDetachShader(this.program, this.fragmentShader);
        GLES20.glDeleteShader(this.fragmentShader);
        GLES20.glDeleteShader(this.vertexShader);
        GLES20.glDeleteProgram(this.program);
    }

    /**
     * Ignored unless a video is playing, so a paused player keeps its earlier volume; players
     * start muted.
     */
    public void setVolume(float volume) {
        if (this.type == MediaType.VIDEO && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.setVolume(volume, volume);
        }
    }
}
