/*
 * Binds the GL wallpaper engine to a GlRenderer built with the service as its context.
 */
package com.zennovio.wall;

import android.content.Context;
import android.opengl.GLSurfaceView;

import app.dordario.gl.GlRenderer;
import app.dordario.gl.GlWallpaperService;

public class Service extends GlWallpaperService {
    @Override
    public GLSurfaceView.Renderer createRenderer(Context context) {
        return new GlRenderer(context);
    }
}
