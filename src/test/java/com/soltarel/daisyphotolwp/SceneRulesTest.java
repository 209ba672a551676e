/*
 * Checks SceneManager's rules by calling its methods under Robolectric's native graphics: sprite
 * settings parsed from asset name tokens, photos scaled and cropped to a screen size, overlays
 * matched to orientation, which enabled effect a scene load honours, and when a sound may start.
 * Every test uses the one object that getInstance returned, and nothing in this class resets it
 * between tests, so the sound test clears it itself. The private parser is reached by reflection,
 * and the bitmap tests read fixed pixels of the bundled photos.
 */
package com.soltarel.daisyphotolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * The rules under the wallpaper's jobs: sprite name tokens, how photos and glass are fitted to the
 * screen, which effect wins, and when a sound may start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneRulesTest {
    /**
     * Used both for asset loads and for the default SharedPreferences that loadScene reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SceneManager scene = SceneManager.getInstance();

    /**
     * Reaches parseSpriteConfig by reflection, and setAccessible lets the call through whatever
     * its access. Anything it throws arrives wrapped in InvocationTargetException through the
     * throws clause.
     */
    private SpriteConfig parse(String name, int width, int height) throws Exception {
        Method parse = SceneManager.class.getDeclaredMethod("parseSpriteConfig", String.class, int.class, int.class);
        parse.setAccessible(true);
        return (SpriteConfig) parse.invoke(scene, name, width, height);
    }

    @Test
    public void nameTokensSetTheSpritesConfig() throws Exception {
        // One name carries every kind of token: frame count, percent, a position where "n" marks a
        // negative number (10posn5 gives 10, -5), sine motion with its speed, gravity and wind, a
        // particle type and a motion.
        SpriteConfig config = parse("sprite_x_tr_12fr_20pr_10posn5_sin_500ms_3gr_2nwd_butterfly_rotate.png", 1080, 1920);
        assertEquals(12, config.getFrames());
        assertEquals(20, config.getPercent());
        assertEquals(new Point(10, -5), config.getPosition());
        assertTrue(config.isAnimated() && config.isSinMotion());
        assertEquals(500, config.getSinSpeed());
        // Per mille of the longer side, truncated: 1920 * 3 / 1000 = 5.76 and -3.84.
        assertEquals(5, config.getGravity());
        assertEquals(-3, config.getWind());
        assertEquals(ParticleType.BUTTERFLY, config.getType());
        assertEquals(MotionType.ROTATE, config.getMotion());

        // With no count tokens, the test expects the defaults: one frame, 10 percent, not
        // animated, STATIC and no motion. For this left/right pair the position is (50, 0).
        config = parse("sprite_plain_left_right.png", 1080, 1920);
        assertEquals(1, config.getFrames());
        assertEquals(10, config.getPercent());
        assertEquals(new Point(50, 0), config.getPosition());
        assertFalse(config.isAnimated());
        assertEquals(ParticleType.STATIC, config.getType());
        assertNull(config.getMotion());
        // Other position forms: n50pos0 with top_left is expected at (-50, 0), and bottom alone at
        // (0, 50).
        assertEquals(new Point(-50, 0), parse("s_n50pos0_top_left", 480, 270).getPosition());
        assertEquals(new Point(0, 50), parse("s_bottom", 480, 270).getPosition());

        // Small values are at least 1 either way; zero stays zero; landscape uses the width.
        assertEquals(1, parse("s_1gr", 270, 480).getGravity());
        // 480 * 1 / 1000 = 0.48 would truncate to 0, so these rows show the floor lifting it to 1,
        // or to -1 with "n".
        assertEquals(-1, parse("s_1ngr", 270, 480).getGravity());
        assertEquals(0, parse("s_0ngr", 270, 480).getGravity());
        assertEquals(1, parse("s_1wd", 270, 480).getWind());
        assertEquals(-1, parse("s_1nwd", 270, 480).getWind());
        assertEquals(0, parse("s_0wd", 270, 480).getWind());
        // A 1920x1080 screen is landscape, so the base is the width: 1920 * 3 / 1000 = 5.76,
        // truncated to 5.
        assertEquals(5, parse("s_3wd", 1920, 1080).getWind());

        // Sizes of 1x1 are enough where only the type and motion words are checked. As firework_x
        // and stamp_x show, a name needs no "sprite_" start for its motion to be read.
        assertEquals(ParticleType.RAIN, parse("sprite_rain_pendulum", 1, 1).getType());
        assertEquals(MotionType.PENDULUM, parse("sprite_rain_pendulum", 1, 1).getMotion());
        assertEquals(MotionType.SCALE, parse("s_scale", 1, 1).getMotion());
        assertEquals(MotionType.PRESS, parse("s_press", 1, 1).getMotion());
        assertEquals(MotionType.FIREWORK, parse("firework_x", 1, 1).getMotion());
        assertEquals(MotionType.STAMP, parse("stamp_x", 1, 1).getMotion());
    }

    @Test
    public void fittedPhotosCoverTheScreenCroppingACentredBandOrKeepingTheScaledWidth() {
        // For 1000x200 from the 480x270 photo the width scale wins, so after the centred crop the
        // result is exactly the requested size.
        Bitmap wide = scene.loadFittedBitmap(context, "ground_meadow_hor", 1000, 200);
        assertEquals(1000, wide.getWidth());
        assertEquals(200, wide.getHeight());
        // The 480x270 photo's circle (centre 240,135) is scaled to 1000x562 and cut 181 from the top.
        assertEquals(0xFFF4E04D, wide.getPixel(500, 100));
        assertEquals(0xFF3A8F3A, wide.getPixel(5, 100));

        // For 200x400 the height scale wins: 480 * 400 / 270 = 711.1, so the width stays 711
        // rather than being cut to 200.
        Bitmap tall = scene.loadFittedBitmap(context, "ground_meadow_hor", 200, 400);
        assertEquals(711, tall.getWidth());
        assertEquals(400, tall.getHeight());
        // A name with no matching asset gives null instead of throwing.
        assertNull(scene.loadFittedBitmap(context, "ground_missing", 200, 400));
    }

    @Test
    public void matchingBitmapsTakeTheScreensOrientation() {
        // In portrait "_hor" becomes "_vert": the vertical web's circle has radius 40, not 71.
        Bitmap portrait = scene.loadMatchingBitmap(context, "web_hor", 270, 480);
        assertEquals(270, portrait.getWidth());
        assertEquals(480, portrait.getHeight());
        // (135, 240) is the centre of 270x480. A point 60 pixels lower lies outside a radius of 40
        // but inside one of 71, so the second check tells the two webs apart.
        assertEquals(Color.WHITE, portrait.getPixel(135, 240));
        assertNotEquals(Color.WHITE, portrait.getPixel(135, 300));

        // A bare "web_" on a landscape screen is expected to load at the full 960x270.
        Bitmap landscape = scene.loadMatchingBitmap(context, "web_", 960, 270);
        assertEquals(960, landscape.getWidth());
        assertEquals(270, landscape.getHeight());
        // Null is expected for a "_vert" name on a landscape screen, for a square 300x300 screen
        // and for the name "w".
        assertNull(scene.loadMatchingBitmap(context, "web_vert", 480, 270));
        assertNull(scene.loadMatchingBitmap(context, "web_", 300, 300));
        assertNull(scene.loadMatchingBitmap(context, "w", 270, 480));
    }

    @Test
    public void onlyTheFirstChosenEffectLoadsItsSprites() {
        // commit writes synchronously, so loadScene sees all three switches. With rain, snowfall
        // and sparks on, only rain's sprite is expected, with no snowfall names and no spark
        // bitmaps.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rain_enabled", true)
                .putBoolean("snowfall_enabled", true).putBoolean("sparks_enabled", true).commit();
        scene.loadScene(context, 270, 480);
        assertTrue(scene.spriteNames.contains("sprite_rain_tr_1fr_3pr_25gr.png"));
        assertFalse(scene.spriteNames.toString().contains("snowfall"));
        assertTrue(scene.sparkBitmaps.isEmpty());

        // clear drops the earlier switches. Sparks now win over fireworks, and rain's names from
        // the previous load are gone, so each load replaces the sprite list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putBoolean("sparks_enabled", true)
                .putBoolean("fireworks_enabled", true).commit();
        scene.loadScene(context, 270, 480);
        assertEquals(1, scene.sparkBitmaps.size());
        assertTrue(scene.fireworkBitmaps.isEmpty());
        assertFalse(scene.spriteNames.toString().contains("rain"));

        // Loaded again without clear, the stamps keep one bitmap each.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putBoolean("stamps_enabled", true).commit();
        // Loading twice in a row must not double the stamp or its bitmap.
        scene.loadScene(context, 270, 480);
        scene.loadScene(context, 270, 480);
        assertEquals(1, scene.stamps.size());
        assertEquals(1, scene.stampBitmaps.size());
    }

    @Test
    public void aSoundStartsOnlyWhenLoadedAndNoneIsPlaying() throws Exception {
        // ShadowMediaPlayer needs media info for any source it prepares. This provider answers
        // every source with a 150 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // soundPlaying is static, so the test sets it itself. After clear no sounds are loaded, so
        // the first play fails.
        SceneManager.soundPlaying = false;
        scene.clear();
        assertFalse(scene.playRandomSound(context));
        scene.loadScene(context, 270, 480);
        // With sounds loaded, a sound already marked as playing still blocks a new one.
        SceneManager.soundPlaying = true;
        assertFalse(scene.playRandomSound(context));
        SceneManager.soundPlaying = false;
        assertTrue(scene.playRandomSound(context));
        assertTrue(SceneManager.soundPlaying);
        EngineTest.playerStarted();
        // stopSound clears the static flag that playRandomSound set.
        scene.stopSound();
        assertFalse(SceneManager.soundPlaying);
    }
}
