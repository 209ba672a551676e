package com.soltarel.daisyphotolwp;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper the host binds; its handler runs the engine's frames on the main thread.
 */
public class LiveWallpaperService extends WallpaperService {
	final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine(this);
	}
}
