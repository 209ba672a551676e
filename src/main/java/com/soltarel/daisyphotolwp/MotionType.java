package com.soltarel.daisyphotolwp;

/**
 * Motions named by sprite asset tokens.
 */
enum MotionType {
    ROTATE, PENDULUM, SCALE, PRESS, FIREWORK, STAMP
}
