/*
 * Plain mutable holder. Its defaults apply to any token missing from a sprite name: one frame, a
 * still STATIC particle, no motion, no drift and no sway.
 */
package com.soltarel.daisyphotolwp;

import android.graphics.Point;

/**
 * What a sprite asset's name tokens say about it; SceneManager.parseSpriteConfig fills it.
 */
class SpriteConfig {
    /**
     * Sprite divides the bitmap width by this, so it must stay above 0; 1 draws the whole bitmap
     * as the only frame.
     */
    private int frames = 1;
    private int percent = 10;
    /**
     * Percent offsets from the centre of the free space, read by Sprite within -50..50; (0, 0)
     * centres the sprite and (50, 0) puts it against the right edge.
     */
    private Point position = new Point(0, 0);
    // Set by the "tr" token: the sprite is spawned as many moving copies.
    private boolean animated;
    private boolean sinMotion;
    /**
     * Sway period in milliseconds in Sprite.draw: 1000 moves the sprite one full width to each
     * side once a second.
     */
    private int sinSpeed = 1000;
    /**
     * Pixels added to y each frame, which also sets the wrap direction of an animated sprite.
     */
    private int gravity;
    /**
     * Pixels added to x each frame.
     */
    private int wind;
    private ParticleType particle = ParticleType.STATIC;
    /**
     * Stays null unless a token sets it; Sprite compares it with ==, so null just cycles the
     * frames.
     */
    private MotionType motion;
    private String originalId;

    int getFrames() {
        return frames;
    }

    void setFrames(int frames) {
        this.frames = frames;
    }

    int getPercent() {
        return percent;
    }

    void setPercent(int percent) {
        this.percent = percent;
    }

    Point getPosition() {
        return position;
    }

    void setPosition(Point position) {
        this.position = position;
    }

    boolean isAnimated() {
        return animated;
    }

    void setAnimated(boolean animated) {
        this.animated = animated;
    }

    boolean isSinMotion() {
        return sinMotion;
    }

    void setSinMotion(boolean sinMotion) {
        this.sinMotion = sinMotion;
    }

    int getSinSpeed() {
        return sinSpeed;
    }

    void setSinSpeed(int sinSpeed) {
        this.sinSpeed = sinSpeed;
    }

    int getGravity() {
        return gravity;
    }

    void setGravity(int gravity) {
        this.gravity = gravity;
    }

    int getWind() {
        return wind;
    }

    void setWind(int wind) {
        this.wind = wind;
    }

    ParticleType getType() {
        return particle;
    }

    void setParticle(ParticleType particle) {
        this.particle = particle;
    }

    MotionType getMotion() {
        return motion;
    }

    void setMotion(MotionType motion) {
        this.motion = motion;
    }

    String getOriginalId() {
        return originalId;
    }

    void setOriginalId(String originalId) {
        this.originalId = originalId;
    }
}
