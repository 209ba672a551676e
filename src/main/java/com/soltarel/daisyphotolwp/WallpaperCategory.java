/*
 * Names four wallpaper categories as plain constants with no data or behavior.
 */
package com.soltarel.daisyphotolwp;

enum WallpaperCategory {
    COMMON, ANIMATIONS, BACKGROUNDS, EFFECTS
}
