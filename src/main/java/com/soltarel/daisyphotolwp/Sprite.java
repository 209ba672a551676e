package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

/**
 * One drawn sprite. Its bitmap is a horizontal strip of config.getFrames() frames. Animated ("tr")
 * copies drift by wind and gravity and wrap around their area; the others stand at their position.
 */
class Sprite {
    private static final Random random = new Random();

    private final Bitmap bitmap;
    private final SpriteConfig config;
    private final int spriteIndex, areaWidth, areaHeight, frameWidth;
    private final long spawnTime = System.currentTimeMillis();
    private final boolean animated, moving;
    private float x, y, velocityX, velocityY, angle, swayPhase;
    private int frame, pushX, pushY, pushSpeed, pressFrames;

    /**
     * A scene sprite. Animated copies start at a random point and frame inside the area; others
     * are placed by their position, -50 to 50 percent of the free space on each axis, within
     * sceneWidth x sceneHeight, or the area where those are 0.
     */
    Sprite(Context context, int spriteIndex, Bitmap bitmap, SpriteConfig config, int areaWidth,
           int areaHeight, int sceneWidth, int sceneHeight) {
        this.spriteIndex = spriteIndex;
        this.bitmap = bitmap;
        this.config = config;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        frameWidth = bitmap.getWidth() / config.getFrames();
        animated = config.isAnimated();
        moving = animated || config.getMotion() == MotionType.STAMP;
        velocityX = config.getWind();
        velocityY = config.getGravity();

        if (animated) {
            x = random.nextInt(Math.max(1, areaWidth - getWidth()));
            y = random.nextInt(Math.max(1, areaHeight - getHeight()));
            frame = random.nextInt(config.getFrames());
            swayPhase = (float) (random.nextFloat() * 2 * Math.PI);
        } else {
            int width = sceneWidth == 0 ? areaWidth : sceneWidth;
            int height = sceneHeight == 0 ? areaHeight : sceneHeight;
            x = (width - getWidth()) * (50 + config.getPosition().x) / 100f;
            y = (height - getHeight()) * (50 + config.getPosition().y) / 100f;
        }
    }

    /**
     * An effect sprite centred on (toX, toY). Fireworks pass f = 1..10 and fly outward at f * 36
     * degrees, falling by the config's gravity; sparks pass 0 and stay, turned along the stroke
     * from (fromX, fromY).
     */
    Sprite(Context context, Bitmap bitmap, SpriteConfig config, int areaWidth, int areaHeight,
           float f, int fromX, int fromY, int toX, int toY) {
        this.spriteIndex = -1;
        this.bitmap = bitmap;
        this.config = config;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        frameWidth = bitmap.getWidth() / config.getFrames();
        animated = false;
        moving = f > 0;
        x = toX - getWidth() / 2f;
        y = toY - getHeight() / 2f;

        if (moving) {
            double direction = Math.toRadians(f * 36);
            float speed = (areaWidth + areaHeight) / 200f;
            velocityX = (float) (Math.cos(direction) * speed);
            velocityY = (float) (Math.sin(direction) * speed) + config.getGravity();
        } else {
            angle = (float) Math.toDegrees(Math.atan2(toY - fromY, toX - fromX));
        }
    }

    /**
     * Moves, advances the frame and draws the current frame at (x + offsetX, y), turned, swung or
     * scaled about its centre by the config's motion.
     */
    void draw(Canvas canvas, int offsetX) {
        long age = System.currentTimeMillis() - spawnTime;

        if (moving) {
            x += getVelocityX();
            y += getVelocityY();
            if (pushSpeed > 0) {
                pushSpeed--;
            }
            if (animated) {
                if (getVelocityX() > 0 && x > areaWidth) {
                    x = -getWidth();
                } else if (getVelocityX() < 0 && x < -getWidth()) {
                    x = areaWidth;
                }
                if (getVelocityY() > 0 && y > areaHeight) {
                    y = -getHeight();
                } else if (getVelocityY() < 0 && y < -getHeight()) {
                    y = areaHeight;
                }
            }
        }

        if (config.getMotion() == MotionType.PRESS) {
            frame = pressFrames > 0 ? config.getFrames() - pressFrames-- : 0;
        } else {
            frame = (frame + 1) % config.getFrames();
        }

        float left = x + offsetX;
        if (config.isSinMotion()) {
            left += getWidth() * (float) Math.sin(2 * Math.PI * age / config.getSinSpeed() + swayPhase);
        }
        float centreX = left + getWidth() / 2f;
        float centreY = y + getHeight() / 2f;

        canvas.save();
        if (config.getMotion() == MotionType.ROTATE) {
            angle += 3;
        } else if (config.getMotion() == MotionType.PENDULUM) {
            canvas.rotate((float) (30 * Math.sin(2 * Math.PI * age / 2000)), centreX, centreY);
        } else if (config.getMotion() == MotionType.SCALE) {
            float scale = 1 + 0.2f * (float) Math.sin(2 * Math.PI * age / 2000);
            canvas.scale(scale, scale, centreX, centreY);
        }
        canvas.rotate(angle, centreX, centreY);
        canvas.drawBitmap(bitmap, new Rect(frame * frameWidth, 0, (frame + 1) * frameWidth, getHeight()),
                new RectF(left, y, left + getWidth(), y + getHeight()), null);
        canvas.restore();
    }

    boolean isInteractive() {
        return animated;
    }

    void nudgeX(int direction) {
        pushX = direction;
    }

    void nudgeY(int direction) {
        pushY = direction;
    }

    /**
     * Adds speed in the nudged direction; it fades by 1 a frame. A PRESS sprite plays its frames
     * once.
     */
    void push(int speed) {
        pushSpeed += speed;
        pressFrames = config.getFrames();
    }

    int getX() {
        return (int) x;
    }

    void setX(int x) {
        this.x = x;
    }

    int getY() {
        return (int) y;
    }

    void setY(int y) {
        this.y = y;
    }

    float getVelocityX() {
        return velocityX + pushX * pushSpeed;
    }

    float getVelocityY() {
        return velocityY + pushY * pushSpeed;
    }

    int getWidth() {
        return frameWidth;
    }

    int getHeight() {
        return bitmap.getHeight();
    }

    ParticleType getType() {
        return config.getType();
    }

    int getSpriteIndex() {
        return spriteIndex;
    }

    long getSpawnTime() {
        return spawnTime;
    }
}
