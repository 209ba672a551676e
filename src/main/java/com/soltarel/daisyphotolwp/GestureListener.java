package com.soltarel.daisyphotolwp;

import android.view.GestureDetector;

/**
 * Gesture callbacks for the engine's detector; the engine does its touch work itself.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final LiveWallpaperEngine engine;

	GestureListener(LiveWallpaperEngine engine) {
		this.engine = engine;
	}
}
