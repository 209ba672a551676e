/*
 * Adapts the engine's frame drawing to a Runnable, so each run draws exactly one frame.
 */
package com.soltarel.daisyphotolwp;

class FrameRunnable implements Runnable {
	final LiveWallpaperEngine engine;
	
	FrameRunnable(LiveWallpaperEngine engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
	  engine.drawFrame();
	}
}
