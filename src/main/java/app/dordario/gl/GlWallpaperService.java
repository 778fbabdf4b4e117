/*
 * Provides live wallpaper engines that draw with OpenGL ES 2.0. When an engine's surface is
 * created, it reads the device's reported GL ES version. If that is 2.0 or higher and no renderer
 * is set yet, it sets up the inherited GL view for ES 2 and installs the renderer from the
 * subclass's createRenderer.
 */
package app.dordario.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public abstract class GlWallpaperService extends LiveWallpaperService {

    /**
     * The result is cast to GlRenderer when it is installed, so an implementation must return one.
     */
    public abstract GLSurfaceView.Renderer createRenderer(Context context);

    @Override
    public Engine onCreateEngine() {
        return new GlEngine();
    }

    public class GlEngine extends LiveWallpaperEngine {

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

            // Check if the system supports OpenGL ES 2.0.
            boolean supportsEs2;

            final ActivityManager activityManager = (ActivityManager) GlWallpaperService.this.getSystemService(Context.ACTIVITY_SERVICE);

            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

            // reqGlEsVersion keeps the major version in the upper 16 bits, so 2.0 is 0x20000 and
            // 3.0 (0x30000) also passes.
            supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

            // A later surface keeps the renderer already set, as a second setRenderer throws.
            if (supportsEs2 && renderer == null) {
                glView.setEGLContextClientVersion(2);
                glView.setPreserveEGLContextOnPause(true);
                GLSurfaceView.Renderer created = createRenderer(GlWallpaperService.this);
                renderer = (GlRenderer) created;
                glView.setRenderer(created);
                visible = true;
            }
        }

    }
}
