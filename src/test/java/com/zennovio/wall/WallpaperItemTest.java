/*
 * Builds WallpaperItem objects directly from files that the WallpaperHost helpers write into a
 * temporary folder, without starting a wallpaper engine. One test checks the texture size that
 * decoding yields for a given quality divisor and size limit. The other checks which
 * texture-coordinate corners a video gets for each rotation in its metadata.
 */
package com.zennovio.wall;

import static com.zennovio.wall.WallpaperHost.HEIGHT;
import static com.zennovio.wall.WallpaperHost.WIDTH;
import static com.zennovio.wall.WallpaperHost.context;
import static com.zennovio.wall.WallpaperHost.picture;
import static com.zennovio.wall.WallpaperHost.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.dordario.gl.WallpaperItem;

@RunWith(RobolectricTestRunner.class)
public class WallpaperItemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every item gets the WIDTH x HEIGHT screen size and a one-entry limit array. Only the divisor
     * and the limit vary between calls; the other arguments stay the same.
     */
    private static WallpaperItem item(Uri uri, int scaleDivisor, int maxSize) {
        return new WallpaperItem(context(), uri, new Point(WIDTH, HEIGHT), 0, scaleDivisor,
                new int[]{maxSize}, 0, 2, 0, 0, 100, false);
    }

    @Test
    public void picturesAreDecodedWithinTheLimitAndScaledToTheMaximumSize() throws Exception {
        File file = picture(folder.getRoot(), "a.png", 1000, 600);
        // Sampled by 2 to 500x300, then fitted into 256.
        WallpaperItem item = item(Uri.fromFile(file), 1, 256);
        assertEquals(256, item.textureWidth);
        // Fitting 500x300 into a width of 256 gives a height of 300 x 256 / 500 = 153.6, which
        // ends up as 153.
        assertEquals(153, item.textureHeight);
        // Quality 2 halves the limit to 128: sampled by 4 to 250x150, within 256.
        item = item(Uri.fromFile(file), 2, 256);
        assertEquals(250, item.textureWidth);
        assertEquals(150, item.textureHeight);
        // Small enough: decoded whole.
        item = item(Uri.fromFile(file), 1, 4096);
        assertEquals(1000, item.textureWidth);
    }

    @Test
    public void aRotatedVideoTurnsItsTexture() throws Exception {
        Uri uri = video(folder.getRoot());
        DataSource source = DataSource.toDataSource(context(), uri);
        // The rotation becomes the EXIF orientation that picks the texture corners.
        String[] rotations = {"0", "90", "180", "270"};
        // Each row holds four (s, t) corner pairs. Each quarter turn moves the pairs of the row
        // before it one place left; for example, row 1 starts at row 0's second pair, (0, 1).
        float[][] corners = {{0, 0, 0, 1, 1, 1, 1, 0}, {0, 1, 1, 1, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0, 0, 1}, {1, 0, 0, 0, 0, 1, 1, 1}};
        for (int i = 0; i < rotations.length; i++) {
            // The metadata has to be set on the source before the item is built, because each new
            // item takes its rotation from the value stored at that moment.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotations[i]);
            WallpaperItem item = item(uri, 1, 4096);
            assertEquals(WallpaperItem.MediaType.VIDEO, item.type);
            float[] texture = new float[8];
            item.texCoordBuffer.get(texture);
            assertArrayEquals(corners[i], texture, 0);
        }
    }
}
