/*
 * Checks Sprite's movement and frame choice directly on a 100x100 bitmap canvas under native
 * graphics, using a two-frame test strip whose frames differ by colour. Each test builds sprites
 * from a SpriteConfig set up in code, calls draw and then reads positions, velocities or pixels.
 */
package com.soltarel.daisyphotolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a sprite moves and which frame it shows: the rules behind the sprite, touch and effect jobs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
    /**
     * Shared target for every draw; the tests that read pixels read them here.
     */
    private final Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);

    /** A strip of two 10x10 frames, red then blue. */
    private static Bitmap strip() {
        // eraseColor fills the whole strip red, then the right 10 columns are painted blue, so
        // frame 0 is red and frame 1 is blue.
        Bitmap strip = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.RED);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                strip.setPixel(x, y, Color.BLUE);
            }
        }
        return strip;
    }

    /**
     * Two frames to match strip(). tr sets the animated flag, and only the animated sprites in
     * these tests drift with wind and gravity.
     */
    private static SpriteConfig config(boolean tr, int wind, int gravity) {
        SpriteConfig config = new SpriteConfig();
        config.setFrames(2);
        config.setAnimated(tr);
        config.setWind(wind);
        config.setGravity(gravity);
        return config;
    }

    @Test
    public void trCopiesDriftAndComeBackOnTheOppositeSide() {
        // Wind 30 and gravity -30 move the sprite 30 right and 30 up per draw, so ten draws over a
        // 100-pixel screen must wrap it both ways.
        Sprite sprite = new Sprite(null, 0, strip(), config(true, 30, -30), 100, 100, 100, 0);
        boolean wrappedX = false, wrappedY = false;
        for (int i = 0; i < 10; i++) {
            int x = sprite.getX(), y = sprite.getY();
            sprite.draw(canvas, 0);
            // A 10-wide sprite leaving the right edge comes back at x = -10, just out of view on
            // the left. Leaving the top, it comes back at y = 100, just below the bottom.
            wrappedX |= sprite.getX() == -10;
            wrappedY |= sprite.getY() == 100;
            assertTrue(sprite.getX() == x + 30 || sprite.getX() == -10);
            assertTrue(sprite.getY() == y - 30 || sprite.getY() == 100);
        }
        assertTrue(wrappedX && wrappedY);
    }

    @Test
    public void otherSpritesStandAtTheirPercentPosition() {
        SpriteConfig config = config(false, 30, 30);
        // On 100x100 with a 10x10 frame, -50 percent gives x = 0 and 50 gives y = 100 - 10 = 90.
        // The draw leaves it there despite wind and gravity of 30.
        config.setPosition(new Point(-50, 50));
        Sprite sprite = new Sprite(null, 0, strip(), config, 100, 100, 0, 0);
        sprite.draw(canvas, 0);
        assertEquals(0, sprite.getX());
        assertEquals(90, sprite.getY());
        config.setPosition(new Point(50, 0));
        sprite = new Sprite(null, 0, strip(), config, 100, 100, 300, 0);
        // Here x is measured against the 300 argument: 50 percent gives 300 - 10 = 290. y at 0 is
        // centred: (100 - 10) / 2 = 45.
        assertEquals(290, sprite.getX());
        assertEquals(45, sprite.getY());
        // The width is one frame of the strip, not the strip's full 20.
        assertEquals(10, sprite.getWidth());
    }

    @Test
    public void aPushAddsSpeedInTheNudgedDirectionThatFades() {
        Sprite sprite = new Sprite(null, 0, strip(), config(true, 2, 0), 100, 100, 100, 0);
        sprite.nudgeX(-1);
        sprite.nudgeY(1);
        // push(5) adds five times each nudge to the base speed: x is 2 + (-1 * 5) = -3 and y is 0
        // + 1 * 5 = 5.
        sprite.push(5);
        assertEquals(-3, sprite.getVelocityX(), 0);
        assertEquals(5, sprite.getVelocityY(), 0);
        // One draw shrinks each speed by one: -3 becomes -2 and 5 becomes 4.
        sprite.draw(canvas, 0);
        assertEquals(-2, sprite.getVelocityX(), 0);
        assertEquals(4, sprite.getVelocityY(), 0);
    }

    @Test
    public void fireworksFlyOutAtTheirAngleAndFallWhileSparksStay() {
        // Centred on 50 with a 10-wide frame, the firework starts at x 45, and these arguments
        // give it a velocity of (-1, 1).
        Sprite firework = new Sprite(null, strip(), config(false, 0, 1), 100, 100, 5, 50, 50, 50, 50);
        assertEquals(45, firework.getX());
        assertEquals(-1, firework.getVelocityX(), 0.001);
        assertEquals(1, firework.getVelocityY(), 0.001);
        Sprite spark = new Sprite(null, strip(), config(false, 3, 3), 100, 100, 0, 0, 50, 50, 50);
        // A spark is expected to stay at its centred start, 45, 45, after a draw despite wind and
        // gravity of 3.
        spark.draw(canvas, 0);
        assertEquals(45, spark.getX());
        assertEquals(45, spark.getY());
    }

    @Test
    public void pressSpritesShowTheirFirstFrameAndPlayTheStripOnceAfterAPush() {
        SpriteConfig config = config(false, 0, 0);
        config.setMotion(MotionType.PRESS);
        // Press motion on a 10x10 area; pixel (5, 5) samples the frame drawn on each pass.
        Sprite sprite = new Sprite(null, 0, strip(), config, 10, 10, 0, 0);
        int[] seen = new int[5];
        for (int i = 0; i < seen.length; i++) {
            // The push comes before the second draw, yet that draw still shows red. The blue frame
            // appears on the draw after it, and the next draw is red again.
            if (i == 1) {
                sprite.push(1);
            }
            sprite.draw(canvas, 0);
            seen[i] = screen.getPixel(5, 5);
        }
        assertEquals(Color.RED, seen[0]);
        assertEquals(Color.RED, seen[1]);
        assertEquals(Color.BLUE, seen[2]);
        assertEquals(Color.RED, seen[3]);
    }
}
