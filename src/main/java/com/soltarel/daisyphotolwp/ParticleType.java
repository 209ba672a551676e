package com.soltarel.daisyphotolwp;

/**
 * Particle kinds named by sprite asset tokens.
 */
enum ParticleType {
    FIREFLY, STAR, BUTTERFLY, BUBBLE, LEAF, CLOUD, FISH, BIRD, DIAMOND, FLOWER, HEART, SNOW, COFFEE,
    NUT, RAIN, SNOWFALL, PUMPKIN, SPIDER, BAT, METEOR, STATIC
}
