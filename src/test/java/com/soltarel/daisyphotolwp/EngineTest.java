/*
 * Drives the real service through a HostedEngine, changes SharedPreferences between runs, and
 * reads the outcome from the drawn screen pixels, framesDrawn, the engine's sprite list and
 * SceneManager state. Most tests call start() or startStill() to get a scene. They then step time
 * with frames(n) and act through touch, drag and show(false).show(true). That show pair is how a
 * changed preference gets reloaded. Exact colour checks use assertEquals, and near allows for
 * blending.
 */
package com.soltarel.daisyphotolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The wallpaper's jobs, each run as the host runs the service's engine on a 270x480 surface, with
 * preferences as the settings screens store them, read back from the drawn pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    /**
     * Colours expected on screen: the meadow and sunset photos, a square inside the sunset photo,
     * and the sun sprite.
     */
    static final int MEADOW = 0xFF3A8F3A, SUNSET = 0xFFE07B24, SQUARE = 0xFF7A1020, SUN = 0xFFFFF176;
    static final int[] BUTTERFLY = {0xFFE040FB, 0xFFAA00FF, 0xFF6200EA};

    private LiveWallpaperService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        service = Robolectric.setupService(LiveWallpaperService.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // A static flag that would otherwise keep an earlier test's sound, letting the sound
        // assertions pass without a press.
        SceneManager.soundPlaying = false;
    }

    private HostedEngine start() {
        // show draws one frame (see aFrameThatFails...), so after start three frames have been
        // drawn.
        return new HostedEngine(service, 270, 480).show(true).frames(2);
    }

    /** One fixed photo and no butterflies, so the pixels show only the effect under test. */
    private HostedEngine startStill(String effect) {
        // Turning off check box 0 removes the butterflies, as trSpritesDrift... checks at its end.
        prefs.edit().putString("listBackground", "ground_meadow_vert.png").putBoolean("seekBarEnabled0", false)
                .putBoolean(effect, true).commit();
        return start();
    }

    static boolean near(int expected, int actual) {
        // Compares only red, green and blue, each within 7 levels, so a pixel blended slightly
        // into the photo still matches while alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected)
                - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    @Test
    public void engineDrawsAFrameEvery40msWhileVisibleAndReleasesAllWhenHidden() {
        assertTrue(service.onCreateEngine() instanceof LiveWallpaperEngine);
        HostedEngine engine = start();
        assertTrue(near(MEADOW, engine.pixel(5, 5)));
        int drawn = engine.framesDrawn;
        engine.frames(10);
        // Each tick while visible draws exactly one frame.
        assertEquals(10, engine.framesDrawn - drawn);

        engine.show(false);
        drawn = engine.framesDrawn;
        engine.frames(10);
        // Once hidden, ticks draw nothing.
        assertEquals(drawn, engine.framesDrawn);
        // Hiding also empties the singleton's bitmap caches.
        assertTrue(SceneManager.getInstance().spriteBitmaps.isEmpty());
        assertTrue(SceneManager.getInstance().backgroundBitmaps.isEmpty());
    }

    @Test
    public void aFrameThatFailsReloadsTheSceneOnTheNextFrame() {
        // Mist with no fog asset among the test's own photos: every frame fails as it draws the mist.
        prefs.edit().putString("listBackground", "ground_a_vert.png").putBoolean("mist_enabled", true).commit();
        HostedEngine engine = new HostedEngine(Robolectric.setupService(ThreePhotosService.class), 90, 160)
                .show(true);
        // After show alone, one frame has been counted.
        assertEquals(1, engine.framesDrawn);
        // Three more ticks add three more counts even though each one fails, so a failed frame is
        // still counted and the next tick tries again.
        assertEquals(4, engine.frames(3).framesDrawn);
        // The centre of the 90x160 surface shows the first photo's colour.
        assertEquals(0xFFC62828, engine.pixel(45, 80));
    }

    @Test
    public void photosCrossfadeToTheNextOneAndStayForThePeriod() {
        // No butterflies: one drifting over the sampled corner would hide the photo.
        prefs.edit().putBoolean("seekBarEnabled0", false).commit();
        HostedEngine engine = start();
        assertTrue(near(MEADOW, engine.pixel(5, 5)));
        // The fade began on the first frame and takes 2033 ms: 1000 ms in, then its last frame.
        int halfway = engine.frames(23).pixel(5, 5);
        assertFalse(near(MEADOW, halfway) || near(SUNSET, halfway));
        // Over 2 + 23 + 26 = 51 ticks of 40 ms, 2040 ms pass, which covers the 2033 ms fade, so
        // the photo is fully the sunset one.
        assertEquals(SUNSET, engine.frames(26).pixel(5, 5));
        // Fifty more ticks stay on the same photo.
        assertEquals(SUNSET, engine.frames(50).pixel(5, 5));
    }

    /** Three photos of the test's own (target/photo.ap_), as a ContextWrapper hands them in. */
    public static class ThreePhotosService extends LayeredService {
        { assets = "photo"; }
    }

    @Test
    public void threePhotosCrossfadeInTurn() {
        int[] photos = {0xFFC62828, 0xFF2E7D32, 0xFF1565C0};
        // Stored as a string, as the settings list saves it.
        prefs.edit().putString("period", "1").commit();
        HostedEngine engine = new HostedEngine(Robolectric.setupService(ThreePhotosService.class), 90, 160)
                .show(true);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // A fade takes 51 ticks and ends on the next photo, shown whole one tick more; then the next fade.
            int pixel = engine.frames(i == 0 ? 0 : 52).pixel(45, 80);
            for (int photo = 0; photo < photos.length; photo++) {
                // Appends the index of whichever photo the pixel matches, or nothing, so a pixel
                // caught mid-fade would shorten the string.
                order.append(near(photos[photo], pixel) ? photo : "");
            }
        }
        // The photos come in order and wrap after the third: 0, 1, 2, 0, 1.
        assertEquals("01201", order.toString());
    }

    @Test
    public void aChosenPhotoIsTwiceTheScreenWideAndPansWithTheFinger() {
        prefs.edit().putString("listBackground", "ground_sunset_vert.png").putBoolean("seekBarEnabled0", false).commit();
        HostedEngine engine = start();
        assertEquals(SQUARE, engine.pixel(200, 240));
        // Dragging left by 150 px shifts the photo under the fixed sample point.
        engine.drag(200, 240, 120, 240, 50, 240).frames(1);
        assertEquals(SUNSET, engine.pixel(200, 240));
        // Panning stops at the photo's edge (offset 270 of 540), where the square ends at 140.
        assertEquals(SQUARE, engine.pixel(135, 240));
    }

    /** A test's own assets only (a layered scene's here), as a ContextWrapper hands them in. */
    public static class LayeredService extends LiveWallpaperService {
        /**
         * Its value is passed to testAssets. ThreePhotosService's initializer runs after this
         * field initializer, so "photo" replaces "layered".
         */
        String assets = "layered";

        @Override
        public Context getBaseContext() {
            // Only getAssets is overridden; every other call goes to the real base context.
            return new ContextWrapper(super.getBaseContext()) {
                @Override
                public AssetManager getAssets() {
                    return HostedEngine.testAssets(assets);
                }
            };
        }
    }

    @Test
    public void layeredSceneDrawsLayersAndSpriteSetsInterleavedWithBottomLayersPinned() {
        HostedEngine engine = new HostedEngine(Robolectric.setupService(LayeredService.class), 270, 480)
                .show(true).frames(2);
        // The top of the screen shows a layer colour and no photo.
        assertEquals(0xFF1E88E5, engine.pixel(135, 100));
        // Sprite a (index 0) sits under the pinned bottom layer 1; sprite b (index 1) above it.
        assertEquals(0xFF2E7D32, engine.pixel(100, 400));
        // Along the bottom edge the centre and the left side show different colours.
        assertEquals(0xFFFDD835, engine.pixel(135, 470));
        assertEquals(0xFF2E7D32, engine.pixel(5, 470));
    }

    @Test
    public void aStampInALayeredSceneIsDrawnOnceAFrame() {
        prefs.edit().putBoolean("stamps_enabled", true).commit();
        HostedEngine engine = new HostedEngine(Robolectric.setupService(LayeredService.class), 270, 480)
                .show(true).frames(2);
        // A full tap, down and then up, followed by one frame so the stamp is drawn.
        engine.touch(MotionEvent.ACTION_DOWN, 60, 250).touch(MotionEvent.ACTION_UP, 60, 250).frames(1);
        // The round stamp is 10% of the height, 48 px; copies drawn once per layer would stand taller.
        int rows = 0;
        for (int y = 0; y < 480; y++) {
            rows += near(0xFF8E24AA, engine.pixel(60, y)) ? 1 : 0;
        }
        // The delta of 1 allows for a partly covered edge row.
        assertEquals(48, rows, 1);
        assertTrue(near(0xFF8E24AA, engine.pixel(60, 240)));
    }

    @Test
    public void trSpritesDriftAsCopiesAndOthersTurnAtTheirPosition() {
        HostedEngine engine = start();
        // A copy keeps this frame's pixels even if the screen bitmap is later drawn over.
        Bitmap before = engine.screen.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(engine.count(BUTTERFLY) > 0);
        engine.frames(20);
        int lowestBefore = -1, lowestAfter = -1;
        boolean turned = false;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 270; x++) {
                for (int colour : BUTTERFLY) {
                    // Rows go upward in y, so the last match gives the lowest butterfly row, or -1
                    // if none is found.
                    lowestBefore = before.getPixel(x, y) == colour ? y : lowestBefore;
                    lowestAfter = engine.pixel(x, y) == colour ? y : lowestAfter;
                }
            }
        }
        // The sine sway moves the butterflies sideways only; the drift lifts them all, lowest row too.
        assertNotEquals(lowestBefore, lowestAfter);
        // The sun (12% high, at 30 percent right and 30 up) rotates about its centre (199, 113).
        for (int i = 0; i < 40; i++) {
            // The centre keeps the sun's colour on every frame.
            assertEquals(SUN, engine.frames(1).pixel(199, 113));
            // A point 19 px left of and above the centre loses the colour on some frame, so the
            // sprite turns about its centre.
            turned |= engine.pixel(180, 94) != SUN;
        }
        assertTrue(turned);

        prefs.edit().putInt("seekBar0", 0).commit();
        // A slider value of 0 spawns no copies.
        assertEquals(0, engine.show(false).show(true).frames(2).count(BUTTERFLY));
        prefs.edit().remove("seekBar0").putBoolean("seekBarEnabled0", false).commit();
        // With the value back at its default, turning off the check box also spawns none.
        assertEquals(0, engine.show(false).show(true).frames(2).count(BUTTERFLY));
    }

    static MediaPlayer playerStarted() throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, because the player may start after the touch
        // returns.
        for (int i = 0; i < 100; i++) {
            MediaPlayer player = SceneManager.getInstance().player;
            if (player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no sound started");
    }

    @Test
    public void aPressInTheMiddlePlaysASoundAtTheStoredVolumeUnlessTurnedOff() throws Exception {
        // Gives the shadow player a 150 ms sound so it can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        prefs.edit().putInt("volumeLevel", 20).commit();
        HostedEngine engine = start();
        engine.touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A press in the corner does not trigger the sound.
        assertFalse(SceneManager.soundPlaying);
        engine.touch(MotionEvent.ACTION_DOWN, 135, 240);
        assertTrue(SceneManager.soundPlaying);
        // A volume level of 20 arrives as 20 / 100 = 0.2 on the player.
        assertEquals(0.2f, shadowOf(playerStarted()).getLeftVolume(), 0.001f);

        engine.show(false);
        prefs.edit().putBoolean("seekBarEnabled0", false).commit();
        engine.show(true).touch(MotionEvent.ACTION_DOWN, 135, 240);
        // With butterflies turned off, the same centre press plays nothing.
        assertFalse(SceneManager.soundPlaying);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTouchPushesNearbyDriftingSpritesAway() throws Exception {
        // One copy, so the private list holds the butterfly first and the sun second.
        prefs.edit().putInt("seekBar0", 1).commit();
        HostedEngine engine = start();
        Field field = LiveWallpaperEngine.class.getDeclaredField("sprites");
        field.setAccessible(true);
        List<Sprite> sprites = (List<Sprite>) field.get(engine);
        Sprite butterfly = sprites.get(0), sun = sprites.get(1);
        butterfly.setX(100);
        butterfly.setY(200);
        // 28 px from the butterfly's centre (114, 214), below left of it: (96 - 28) / 10 = 6 more.
        engine.touch(MotionEvent.ACTION_DOWN, 90, 230).touch(MotionEvent.ACTION_UP, 90, 230);
        // Wind 1 plus a push of 6 to the right, away from the touch.
        assertEquals(1 + 6, butterfly.getVelocityX(), 0);
        // Gravity -1 plus a push of 6 upward.
        assertEquals(-1 - 6, butterfly.getVelocityY(), 0);
        // The sun is not a drifting copy, so the touch leaves it alone.
        assertEquals(0, sun.getVelocityX(), 0);
        // No frames run between the touches, so the push has not faded; a touch far from the
        // butterfly adds nothing more.
        engine.touch(MotionEvent.ACTION_DOWN, 260, 470).touch(MotionEvent.ACTION_UP, 260, 470);
        assertEquals(1 + 6, butterfly.getVelocityX(), 0);
    }

    @Test
    public void theFingerWipesTheGlassAndTheTrailRestoresLater() {
        HostedEngine engine = startStill("drops_on_glass");
        assertFalse(near(MEADOW, engine.pixel(135, 430)));
        engine.drag(30, 430, 135, 430, 240, 430).frames(1);
        // The drag has cleared the drops along its row.
        assertEquals(MEADOW, engine.pixel(135, 430));
        engine.frames(100);
        // The row is still clear after 100 ticks.
        assertEquals(MEADOW, engine.pixel(135, 430));
        engine.frames(110);
        // After 110 more ticks the drops are back.
        assertFalse(near(MEADOW, engine.pixel(135, 430)));
    }

    @Test
    public void crashedGlassAndOverlayAreFixedLayers() {
        HostedEngine engine = startStill("crash_glass");
        assertEquals(Color.WHITE, engine.pixel(128, 211));
        engine.drag(30, 211, 135, 211, 240, 211).frames(1);
        // Dragging across the crack does not remove it.
        assertEquals(Color.WHITE, engine.pixel(128, 211));

        prefs.edit().remove("crash_glass").putBoolean("overlay_enabled", true).commit();
        // Swapping the effect needs show(false) and show(true) to reload the scene.
        assertEquals(0xFF7B1FA2, engine.show(false).show(true).frames(1).pixel(100, 20));
    }

    @Test
    public void theFingerWipesTheWeb() {
        HostedEngine engine = startStill("web_enabled");
        assertFalse(near(MEADOW, engine.pixel(135, 430)));
        engine.drag(30, 430, 135, 430, 240, 430).frames(1);
        assertEquals(MEADOW, engine.pixel(135, 430));
    }

    @Test
    public void sparksFollowADrag() {
        HostedEngine engine = startStill("sparks_enabled");
        assertEquals(0, engine.count(0xFFFFEB3B));
        engine.drag(30, 430, 100, 430, 170, 430, 240, 430);
        assertTrue(engine.frames(1).count(0xFFFFEB3B) > 0);
        // A spark sits on one of the drag's points.
        assertTrue(near(0xFFFFEB3B, engine.pixel(170, 430)));
    }

    @Test
    public void fireworksBurstOutwardFromATap() {
        HostedEngine engine = startStill("fireworks_enabled");
        engine.touch(MotionEvent.ACTION_DOWN, 135, 440).touch(MotionEvent.ACTION_UP, 135, 440).frames(8);
        int left = 0, right = 0;
        for (int y = 395; y < 480; y++) {
            for (int x = 60; x < 210; x++) {
                int pixel = engine.pixel(x, y);
                if (pixel == 0xFFF44336 || pixel == 0xFFFF9800 || pixel == 0xFFFFEB3B) {
                    // Pixels of the burst colours are counted only well left or well right of the
                    // tap.
                    left += x < 120 ? 1 : 0;
                    right += x > 150 ? 1 : 0;
                }
            }
        }
        assertTrue(left > 0 && right > 0);
        // The tap point itself is clear again, so the sparks have moved outward.
        assertEquals(MEADOW, engine.pixel(135, 440));
    }

    @Test
    public void aStampLandsOnATapAndMovesOffScreen() {
        HostedEngine engine = startStill("stamps_enabled");
        engine.touch(MotionEvent.ACTION_DOWN, 135, 430).touch(MotionEvent.ACTION_UP, 135, 430).frames(1);
        // The stamp is drawn just above the tap point.
        assertTrue(near(0xFFEC407A, engine.pixel(135, 428)));
        engine.frames(10);
        assertTrue(near(MEADOW, engine.pixel(135, 428)));
        // Ten ticks later it has left the tap point but is still on screen.
        assertTrue(engine.count(0xFFEC407A) > 0);
        // After 200 more ticks it has left the screen.
        assertEquals(0, engine.frames(200).count(0xFFEC407A));
    }

    @Test
    public void mistDriftsAlongTheBottom() {
        HostedEngine engine = startStill("mist_enabled");
        assertFalse(near(MEADOW, engine.pixel(135, 470)));
        // Row 400 stays clear, above the mist.
        assertEquals(MEADOW, engine.pixel(135, 400));
        // The cloud's round left end starts 27 px in and drifts left 1 px a frame; the strip stays low.
        assertEquals(MEADOW, engine.pixel(15, 452));
        assertFalse(near(MEADOW, engine.frames(15).pixel(15, 452)));
        // While the mist drifts, row 400 is still clear.
        assertEquals(MEADOW, engine.pixel(135, 400));
    }

    @Test
    public void rainAndSnowfallSpritesLoadOnlyWhileChosenAndRainWins() {
        HostedEngine engine = start();
        // Rain's colour is absent while rain is off.
        assertEquals(0, engine.count(0xFF81D4FA));
        prefs.edit().putBoolean("snowfall_enabled", true).commit();
        // The snowfall option draws white sprites.
        assertTrue(engine.show(false).show(true).frames(2).count(Color.WHITE) > 0);
        prefs.edit().putBoolean("rain_enabled", true).commit();
        engine.show(false).show(true).frames(2);
        assertTrue(engine.count(0xFF81D4FA) > 0);
        // With both options on, the rain colour appears and no white pixel is left.
        assertEquals(0, engine.count(Color.WHITE));
    }

    @Test
    public void webWinsOverSparksAndGlass() {
        prefs.edit().putBoolean("sparks_enabled", true).putBoolean("misted_glass", true).commit();
        HostedEngine engine = startStill("web_enabled");
        engine.drag(30, 430, 135, 430, 240, 430).frames(1);
        // The drag wipes the web down to the photo.
        assertEquals(MEADOW, engine.pixel(135, 430));
        // No spark colour appears although sparks are on.
        assertEquals(0, engine.count(0xFFFFEB3B));
        // The corner does not show the flat misted colour.
        assertNotEquals(0xFFEEEEEE, engine.pixel(5, 5));
    }
}
