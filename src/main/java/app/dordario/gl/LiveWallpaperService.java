/*
 * Runs a GL wallpaper engine that turns user input into motion for the renderer's two item slots.
 * A GL surface view is created once when the surface is first created, and it draws into the
 * engine's own holder. Visibility changes resume or pause that view, the gyroscope listener,
 * gesture detection and any video players. Gyroscope readings become per-item tilt, while
 * flingMode picks whether finger drags (1) or launcher page offsets (2) set item velocity. Double
 * taps re-prepare the renderer and re-sync sensor registration; onDestroy detaches the view, drops
 * sensors and unregisters the renderer's receiver.
 */
package app.dordario.gl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;

/**
 * Base service for a GL wallpaper. The sensor manager, gyroscope and gesture detector live on each
 * engine, so a preview and the home screen never touch each other's.
 */
public abstract class LiveWallpaperService extends WallpaperService {

    /**
     * The renderer's flags (gyroscopeMode, flingMode, invertAxes, refreshOnDoubleTap) choose which
     * input paths below act, and its two item slots receive the results.
     */
    public class LiveWallpaperEngine
            extends Engine
            implements SensorEventListener {
        /**
         * A non-null sensorManager marks the engine as registered; onDoubleTap registers only
         * while it is null.
         */
        public SensorManager sensorManager;
        public Sensor gyroscope;

        public GestureDetector gestureDetector;

        /**
         * Gates onVisibilityChanged: while false, visibility changes do nothing beyond super.
         */
        public boolean visible;
        public WallpaperGLView glView;
        public GlRenderer renderer;

        public class WallpaperGLView extends GLSurfaceView {
            public WallpaperGLView(Context context) {
                super(context);
                // Gives the engine its detector when its view is built.
                gestureDetector = new GestureDetector(context,
                        new TapGestureListener());
            }

            /**
             * Returns the engine's holder so the GL view renders into the wallpaper surface rather
             * than one of its own.
             */
            @Override
            public SurfaceHolder getHolder() {
                return LiveWallpaperEngine.this.getSurfaceHolder();
            }

            /**
             * Exposes the protected detach callback so onDestroy can shut down the view's GL
             * rendering.
             */
            public void detachFromWindow() {
                onDetachedFromWindow();
            }
        }

        public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * Re-prepares the renderer, then brings sensor registration in line with its
             * gyroscopeMode: it registers when the mode is nonzero and nothing is held, and
             * unregisters when the mode is zero.
             */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                renderer.prepare(LiveWallpaperService.this);
                if (renderer.gyroscopeMode != 0) {
                    if (sensorManager == null) {
                        registerSensors(LiveWallpaperService.this);
                    }
                } else if (sensorManager != null) {
                    unregisterSensors();
                }
                if (renderer.refreshOnDoubleTap) {
                    renderer.refresh();
                }
                return true;
            }
        }

        /**
         * Stores into the engine fields. If no SensorManager is returned, nothing is registered.
         */
        public void registerSensors(Context context) {
            sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                // sensorManager is kept even if the device has no gyroscope, so the engine still
                // counts as registered.
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                sensorManager.registerListener(this, gyroscope,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        public void unregisterSensors() {
            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
            } catch (Exception ignored) {
            }
            // Fields are cleared even when unregistering throws, so the next registration check
            // sees the engine as unregistered.
            sensorManager = null;
            gyroscope = null;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onDestroy() {
            // One try covers all four steps in order, so an exception in any step skips the ones
            // after it.
            try {
                super.onDestroy();
                glView.detachFromWindow();
                unregisterSensors();
                renderer.context.unregisterReceiver(renderer.receiver);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onOffsetsChanged(float x, float y, float xStep, float yStep, int xPixels, int yPixels) {
            int i;
            // In flingMode 2 the launcher's page offset drives velocity: the change since the last
            // call times the item's overflow beyond the screen. E.g. targetWidth 1440 on a 1080
            // screen, offset 0.25 to 0.5: (1440 - 1080) * (0.25 - 0.5) = -90.
            if (renderer.flingMode == 2) {
                for (i = 0; i < 2; i++) {
                    if (renderer.items[i] != null) {
                        renderer.items[i].velocityX = (renderer.items[i].targetWidth - renderer.screenSize.x) * (renderer.lastOffsetX - x);
                        // Y is negated and then zeroed unless the item has invertY, so vertical
                        // motion needs that flag.
                        renderer.items[i].velocityY = -((renderer.items[i].targetHeight - renderer.screenSize.y) * (renderer.lastOffsetY - y));
                        if (!renderer.items[i].invertY) {
                            renderer.items[i].velocityY = 0;
                        }
                    }
                }
                // Stored so the next call measures its delta from here.
                renderer.lastOffsetX = x;
                renderer.lastOffsetY = y;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
                return;
            }
            // Angular speed around the device's x and y axes; only these two feed the tilt.
            float x = e.values[0];
            float y = e.values[1];
            if (renderer.gyroscopeMode != 0) {
                for (int i = 0; i < 2; i++) {
                    float orientedX;
                    float orientedY;
                    if (renderer.items[i] != null) {
                        // invertAxes negates both readings before the per-item axis mapping.
                        if (renderer.invertAxes) {
                            orientedX = -x;
                        } else {
                            orientedX = x;
                        }
                        if (renderer.invertAxes) {
                            orientedY = -y;
                        } else {
                            orientedY = y;
                        }
                        // sensorAxis turns the reading in quarter turns: 1 passes it through, 2
                        // turns it 90 degrees, 3 negates both, and any other value turns it 90
                        // degrees the other way. E.g. x 0.2, y 0.5 with axis 2 gives tiltX -0.5,
                        // tiltY 0.2.
                        switch (renderer.items[i].sensorAxis) {
                            case 1:
                                renderer.items[i].tiltX = orientedX;
                                renderer.items[i].tiltY = orientedY;
                                break;
                            case 2:
                                renderer.items[i].tiltX = -orientedY;
                                renderer.items[i].tiltY = orientedX;
                                break;
                            case 3:
                                renderer.items[i].tiltX = -orientedX;
                                renderer.items[i].tiltY = -orientedY;
                                break;
                            default:
                                renderer.items[i].tiltX = orientedY;
                                renderer.items[i].tiltY = -orientedX;
                                break;
                        }
                    }
                }
            }
        }

        public void onSurfaceCreated(SurfaceHolder holder) {
            // Built after super so the engine's surface holder exists when the view attaches to
            // it; built once, as the view follows later surfaces through the holder's callbacks.
            super.onSurfaceCreated(holder);
            if (glView == null) {
                glView = new WallpaperGLView(LiveWallpaperService.this);
            }
        }

        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The detector is null before the view exists and while hidden, so taps are then
            // ignored.
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            // flingMode 1 turns finger drags into item velocities; up and cancel leave the last
            // velocity in place.
            if (renderer.flingMode == 1) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The tracker is obtained once and cleared on each later down, so a
                        // gesture never mixes in an earlier gesture's samples.
                        if (renderer.velocityTracker == null) {
                            renderer.velocityTracker = VelocityTracker.obtain();
                        } else {
                            renderer.velocityTracker.clear();
                        }
                        renderer.velocityTracker.addMovement(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        renderer.velocityTracker.addMovement(event);
                        for (int i = 0; i < 2; i++) {
                            if (renderer.items[i] != null) {
                                // Units are (int) scale milliseconds, so velocity is pixels per
                                // that span, capped at scale; e.g. scale 40.5 gives pixels per 40
                                // ms, at most 40.5.
                                renderer.velocityTracker.computeCurrentVelocity(
                                        (int) renderer.items[i].scale,
                                        renderer.items[i].scale);
                                renderer.items[i].velocityX = renderer.velocityTracker.getXVelocity();
                                // Screen y grows downward while the item's ortho projection has y
                                // growing upward, hence the negation; the value is then zeroed
                                // unless invertY is set.
                                renderer.items[i].velocityY = -renderer.velocityTracker.getYVelocity();
                                if (!renderer.items[i].invertY) {
                                    renderer.items[i].velocityY = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }

        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Acts only while the visible field is true; the parameter then picks the resume path
            // or the pause path.
            if (this.visible) {
                int i;
                if (visible) {
                    renderer.prepare(LiveWallpaperService.this);
                    if (renderer.gyroscopeMode != 0) {
                        registerSensors(LiveWallpaperService.this);
                    }
                    glView.onResume();
                    // A fresh detector replaces the one dropped on hide, so touch handling
                    // resumes.
                    gestureDetector = new GestureDetector(LiveWallpaperService.this,
                            new TapGestureListener());
                    for (i = 0; i < 2; i++) {
                        WallpaperItem item = renderer.items[i];
                        if (item != null && item.type == WallpaperItem.MediaType.VIDEO) {
                            MediaPlayer player = item.mediaPlayer;
                            if (player != null) {
                                try {
                                    // Start failures are ignored so one bad player does not stop
                                    // the resume.
                                    player.start();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } else {
                    unregisterSensors();
                    glView.onPause();
                    // Dropping the detector makes onTouchEvent skip gesture handling while hidden.
                    gestureDetector = null;
                    for (i = 0; i < 2; i++) {
                        WallpaperItem item = renderer.items[i];
                        if (item != null && item.type == WallpaperItem.MediaType.VIDEO) {
                            MediaPlayer player = item.mediaPlayer;
                            if (player != null) {
                                player.pause();
                            }
                        }
                    }
                }
            }
        }

    }

}
