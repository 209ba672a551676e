package com.soltarel.daisyphotolwp;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Plays the wallpaper host's part for the service's engine: a bitmap-backed surface of the given
 * size, its visibility, the frame clock and touches. The engine's own code does the drawing.
 */
class HostedEngine extends LiveWallpaperEngine {
    final Bitmap screen;
    private final SurfaceHolder holder;
    private boolean visible;
    int framesDrawn;

    HostedEngine(LiveWallpaperService service, int width, int height) {
        super(service);
        // The app reads Robolectric's clock (robolectric.properties), which starts 100 ms after boot;
        // a device's wall clock reads a date (here 2026-12-17 00:00 UTC).
        SystemClock.setCurrentTimeMillis(1_797_465_600_000L);
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("lockCanvas")) {
                        return null;
                    }
                    framesDrawn++;
                    return new Canvas(screen);
                });
        onCreate(holder);
        onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isPreview() {
        return false;
    }

    /** Shown or hidden, as the host does when the home screen appears or the settings close. */
    HostedEngine show(boolean shown) {
        visible = shown;
        onVisibilityChanged(shown);
        return this;
    }

    /** Lets the handler run the engine's frames for this many 40 ms ticks of Robolectric's clock. */
    HostedEngine frames(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * count));
        return this;
    }

    HostedEngine touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        onTouchEvent(event);
        event.recycle();
        return this;
    }

    /** A finger pressed at the first point, dragged through the others and lifted. */
    HostedEngine drag(float... points) {
        touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]).frames(1);
        }
        return touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    int pixel(int x, int y) {
        return screen.getPixel(x, y);
    }

    /** How many pixels of the screen have one of these colours. */
    int count(int... colours) {
        int found = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                for (int colour : colours) {
                    found += screen.getPixel(x, y) == colour ? 1 : 0;
                }
            }
        }
        return found;
    }

    /** A test's own assets that the build packs into target/NAME.ap_ (layered, photo). */
    static AssetManager testAssets(String name) {
        try {
            AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets,
                    new File(System.getProperty("build.dir", "target"), name + ".ap_").getPath());
            return assets;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        File dir = new File(System.getProperty("build.dir", "target"), "start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
