/*
 * Renders an Android live wallpaper scene: a background, sprite groups, moving stamps, drifting
 * mist, a glass layer that touches wipe clear, and short-lived spark or firework sprites. Each
 * time the surface changes or visibility changes, resetState tears everything down; when the
 * wallpaper is visible, reloadSettings then reads preferences, loads the scene through
 * SceneManager, builds sprites and draws the first frame. drawFrame reposts itself on the service
 * handler through the single drawLoop runnable, aiming for one frame every 40 ms while visible.
 * onTouchEvent only changes shared fields such as scrollOffset, trail lists and sprite lists, and
 * the next drawFrame call consumes them. A drawing exception resets state and sets reloadDue, so
 * the following frame reloads the scene.
 */
package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

class LiveWallpaperEngine extends WallpaperService.Engine {
	final LiveWallpaperService service;
	
	private SceneManager assets;
	/**
	 * lastTouchX/Y stay -1 until the first spark of a gesture records a point, and trailLife
	 * counts the frames the live stroke keeps being erased before its points are dropped.
	 */
	private int screenHeight, screenWidth, touchStartOffset, periodMillis, touchX, touchY, lastTouchX = -1,
	  lastTouchY = -1, mistOffset, backgroundIndex = 0, trailRadius = 0, trailLife;
	private Paint erasePaint;
	private Canvas glassCanvas;
	private Bitmap currentBackground, nextBackground, glassBackground, glassBitmap, mistBitmap;
	/**
	 * switchDue true means the current background is shown plainly and false means a crossfade is
	 * running, while dirty asks drawFrame to rebuild the glass from glassBackground after a trail
	 * expires.
	 */
	private boolean ready, glassEnabled, touching, fireworksEnabled, sparksEnabled, webEnabled,
			cycleBackgrounds, switchDue = true, stampsEnabled, mistEnabled, dirty, reloadDue;
	/**
	 * lastSwitchTime starts at 0, so the first period check after the engine is created passes at
	 * once and a fade begins.
	 */
	private long frameStart, crossfadeElapsed = 0, lastSwitchTime;
	/**
	 * The cast applies to 1 before the division, giving 0.125 alpha per millisecond rather than
	 * integer 0.
	 */
	private float crossfadeSpeed = (float) 1/8;
	private Random random = new Random();
	Context context;
	private GestureDetector gestures;
	private int scrollOffset;
	SharedPreferences prefs;
	private String glassType;
	/**
	 * effectSprites holds sparks and fireworks and stampSprites holds touch stamps, while sprites
	 * holds scene sprites tagged with their group index.
	 */
	private ArrayList<Sprite> sprites, effectSprites, stampSprites;
	private ArrayList<String> landscapeNames, portraitNames, backgroundNames;
	/**
	 * trails and trailAges are parallel lists, where entry i of trailAges is the remaining frame
	 * count of finished stroke i, so they must be added to and removed from together.
	 */
	private ArrayList<ArrayList<Point>> trails;
	private ArrayList<Integer> trailAges;
	private ArrayList<Point> trailPoints;
	
	LiveWallpaperEngine(LiveWallpaperService service) {
		// Engine is an inner class of WallpaperService, so its constructor must be invoked on the
		// outer service instance.
		service.super();
		this.service = service;
		context = service.getBaseContext();

		backgroundNames = new ArrayList<>();
		landscapeNames = new ArrayList<>();
		portraitNames = new ArrayList<>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assets = SceneManager.getInstance();
		
		String[] names = null;
		
		// List all asset files
		try {
			// An empty path lists the names at the root of the APK's assets folder.
			names = context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Keep a list of scene names for cycling and choosing
		for (String name : names) {
			// Matching is done on the decoded name, but the raw name is what gets stored in the
			// lists.
			String normalized = AssetUtils.decodeName(name);
			// A decoded name such as "ground_lake_vert" goes to portrait and "ground_lake_hor" to
			// landscape; one with no orientation marker joins neither list, and names containing
			// "background" are excluded.
			if (normalized.contains("ground_")
					&& !normalized.contains("blankstub")
					&& !normalized.contains("background")) {
				if (normalized.contains("_vert")
						|| normalized.contains("_portrait")) {
					portraitNames.add(name);
				} else if (normalized.contains("_hor")
						|| normalized.contains("_landscape")) {
					landscapeNames.add(name);
				}
			}
		}
		
		// With no oriented names found, listBackground is forced to "0", which turns cycling off,
		// and every "ground_" asset becomes a landscape name.
		if (portraitNames.size() == 0 && landscapeNames.size() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.remove("listBackground");
			editor.commit();
			
			editor.putString("listBackground", "0");
			editor.commit();
			
			for (String name : names) {
				String normalized = AssetUtils.decodeName(name);
				try {
					if (normalized.contains("ground_")) {
						landscapeNames.add(name);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	// Called after surface changed, and when we unpause
	private void reloadSettings() {
		// Load up the current scene
		ready = assets.loadScene(context, screenWidth, screenHeight);
		
		stampSprites = new ArrayList<>();
		
		// Fetched again from the service so values saved while the wallpaper was hidden are seen.
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		
		// The period is stored in seconds as a string, so "15" becomes 15000 ms, and a non-numeric
		// value throws here.
		periodMillis = Integer.valueOf(prefs.getString("period", "15")) * 1000;
		// A missing preference defaults to "-1", so cycling is on unless a single background was
		// chosen.
		cycleBackgrounds = prefs.getString("listBackground", "-1")
		  .equals("-1");
		glassType = "0";
		
		// Decide whether the portrait or the landscape names are used
		if (portraitNames.size() == 0) {
			backgroundNames = landscapeNames;
		} else if (landscapeNames.size() == 0) {
			backgroundNames = portraitNames;
		} else {
			if (screenWidth < screenHeight) {
				backgroundNames = portraitNames;
			} else {
				backgroundNames = landscapeNames;
			}
		}
		
		/* Only load a single background image when the scene
		 * has no layered backgrounds */
		if (assets.backgroundBitmaps.size() == 0) {
			// Without cycling, the listBackground value itself is the asset name to load, falling
			// back to the first background name.
			if (!cycleBackgrounds) {
				// Outside the preview, when landscape names exist, the bitmap is fitted to twice
				// the screen width, which leaves room for horizontal scrolling.
				if (!isPreview() && landscapeNames.size() != 0) {
					currentBackground = assets.loadFittedBitmap(context
					  , prefs.getString("listBackground", backgroundNames.get(0))
					  , screenWidth * 2, screenHeight);
				} else {
					currentBackground = assets.loadFittedBitmap(context
					  , prefs.getString("listBackground", backgroundNames.get(0))
					  , screenWidth, screenHeight);
				}
			} else {
				// The next background wraps around; for example, with three names and index 2,
				// index 0 is preloaded.
				currentBackground = assets.loadFittedBitmap(context
				  , backgroundNames.get(backgroundIndex), screenWidth, screenHeight);
				nextBackground = assets.loadFittedBitmap(context
				  , backgroundNames.get((backgroundIndex + 1 ==
				  	backgroundNames.size()) ? 0 : backgroundIndex + 1), screenWidth
				  , screenHeight);
			}
		}
		/* Determine which type of glass to use, or if we're using the
		 * normal overlay */
		mistEnabled = prefs.getBoolean("mist_enabled", false);
		// Only the first enabled option in this chain takes effect, so web, sparks, fireworks and
		// stamps each exclude every glass type, while mist is independent. These flags are only
		// ever set true here and rely on resetState to clear them.
		if (prefs.getBoolean("web_enabled", false)) {
			webEnabled = true;
		} else if (prefs.getBoolean("sparks_enabled", false)) {
			sparksEnabled = true;
		} else if (prefs.getBoolean("fireworks_enabled", false)) {
			fireworksEnabled = true;
		} else if (prefs.getBoolean("stamps_enabled", false)) {
			stampsEnabled = true;
		} else if (prefs.getBoolean("drops_on_glass", false)) {
			glassType = "drops_on_glass";
		} else if (prefs.getBoolean("frozen_glass", false)) {
			glassType = "frozen_glass";
		} else if (prefs.getBoolean("misted_glass", false)) {
			glassType = "misted_glass";
		} else if (prefs.getBoolean("crash_glass", false)) {
			glassType = "crash_glass";
		} else if (prefs.getBoolean("overlay_enabled", false)) {
			glassType = "overlay";
		}
		
		if (!glassType.equals("0")) {
			// Only misted, drops and frozen glass are erasable, whereas crash_glass and overlay
			// are drawn unchanged as a static layer.
			glassEnabled = glassType.equals("misted_glass")
			  || glassType.equals("drops_on_glass") || glassType
			  .equals("frozen_glass");
			
			glassBackground = assets.loadMatchingBitmap(context, glassType
			  , screenWidth, screenHeight);
			
			if (glassEnabled) {
				// The erasable glass is a mutable copy, so touches clear glassBitmap while
				// glassBackground stays intact for later restores.
				glassBitmap = glassBackground.copy(
				  Bitmap.Config.ARGB_8888, true);
				glassCanvas = new Canvas(glassBitmap);
			}
		}
		
		if (mistEnabled) {
			// The mist is twice the screen width because drawFrame tiles two copies while sliding
			// them left.
			mistBitmap = assets.loadFogBitmap(context, screenWidth * 2
			  , screenHeight);
		}
		
		if (webEnabled) {
			// The web reuses the erasable glass path, so touches wipe away the web in the same way
			// as mist on glass.
			glassEnabled = true;
			glassBackground = assets.loadMatchingBitmap(context, "web_", screenWidth
			  , screenHeight);
			glassBitmap = glassBackground.copy(Bitmap.Config.ARGB_8888, true);
			glassCanvas = new Canvas(glassBitmap);
		}
		
		// This must follow the background load, because buildSprites reads currentBackground's
		// size.
		buildSprites();

		if (assets.backgroundBitmaps.size() == 0) {
			// The view starts centred; for example, a 2160 px bitmap on a 1080 px screen gives an
			// offset of 540.
			scrollOffset = (currentBackground.getWidth() - screenWidth) / 2;
		} else {
			scrollOffset = (assets.backgroundBitmaps.get(0).getWidth() - screenWidth) / 2;
		}
		
		// This first frame also starts the handler loop that keeps redrawing.
		drawFrame();
	}
	
	// Draws the current background and starts a crossfade once the period has elapsed
	private void drawBackground(Canvas canvas) {
		canvas.drawBitmap(currentBackground, -scrollOffset, 0, null);
		
		long time = System.currentTimeMillis();
		// Clearing switchDue makes drawFrame run the crossfade from the next frame on, timed from
		// the lastSwitchTime just stored.
		if ((time - lastSwitchTime) > periodMillis) {
			lastSwitchTime = time;
			switchDue = false;
		}
	}
	
	// Create the sprites from their bitmaps and load their config data
	private void buildSprites() {
		// Animated sprite groups get one Sprite per copy, with the count taken from "seekBar"+i
		// (default 100 for rain or snowfall, 10 otherwise) and skipped entirely when
		// "seekBarEnabled"+i is false. Static groups get one sprite each.
		sprites = new ArrayList<>();
		
		for (int i = 0; i < assets.spriteBitmaps.size(); i++) {
			if (assets.sprites.get(i).isAnimated()) {
				if (prefs.getBoolean("seekBarEnabled" + i, true)) {
					for (int copy = 0; copy < prefs.getInt("seekBar" + i,
					  (assets.sprites.get(i).getType() == ParticleType.RAIN)
					    || (assets.sprites.get(i).getType() == ParticleType.SNOWFALL) ?
					 	100 : 10); copy++) {
						// Single-background scenes size sprites against currentBackground, while
						// layered scenes use the scene size, and names with an edge suffix get a
						// screen-based area instead.
						if (assets.backgroundBitmaps.size() == 0) {
							if (assets.spriteNames.get(i).contains("_left")
								|| assets.spriteNames.get(i).contains("_right")
								|| assets.spriteNames.get(i).contains("_top")
								|| assets.spriteNames.get(i).contains("_bottom")) {
								sprites.add(new Sprite(context, i, assets.spriteBitmaps
								  .get(i), assets.sprites.get(i), screenWidth * 2
								  , screenHeight, 0, 0));
							} else {
								sprites.add(new Sprite(context, i, assets.spriteBitmaps
								  .get(i), assets.sprites.get(i), currentBackground
								  .getWidth(), screenHeight, currentBackground
								  .getWidth(), 0));
							}
						} else {
							if (assets.spriteNames.get(i).contains("_left")
								|| assets.spriteNames.get(i).contains("_right")
								|| assets.spriteNames.get(i).contains("_top")
								|| assets.spriteNames.get(i).contains("_bottom")) {
								sprites.add(new Sprite(context, i, assets.spriteBitmaps
								  .get(i), assets.sprites.get(i), screenWidth * 2
								  , screenHeight, 0, 0));
							} else {
								sprites.add(new Sprite(context, i, assets.spriteBitmaps
								  .get(i), assets.sprites.get(i), assets.sceneWidth
								  , screenHeight, assets.sceneWidth, 0));
							}
						}
					}
				}
			} else {
				if (assets.backgroundBitmaps.size() == 0) {
					if (assets.spriteNames.get(i).contains("_left")
						|| assets.spriteNames.get(i).contains("_right")
						|| assets.spriteNames.get(i).contains("_top")
						|| assets.spriteNames.get(i).contains("_bottom")) {
						sprites.add(new Sprite(context, i, assets.spriteBitmaps
						  .get(i), assets.sprites.get(i), screenWidth, screenHeight, 0, 0));
					} else {
						sprites.add(new Sprite(context, i, assets.spriteBitmaps.get(i)
						  , assets.sprites.get(i), screenWidth, screenHeight, 
						  currentBackground.getWidth(), currentBackground.getHeight()));
					}
				} else {
					if (assets.spriteNames.get(i).contains("_left")
							|| assets.spriteNames.get(i).contains("_right")
							|| assets.spriteNames.get(i).contains("_top")
							|| assets.spriteNames.get(i).contains("_bottom")) {
							sprites.add(new Sprite(context, i, assets.spriteBitmaps
							  .get(i), assets.sprites.get(i), screenWidth, screenHeight
							  , 0, 0));
					} else {
						sprites.add(new Sprite(context, i, assets.spriteBitmaps.get(i)
						  , assets.sprites.get(i), screenWidth, screenHeight, 
						  assets.sceneWidth, assets.sceneHeight));
					}
				}
			}
		}
	}
	
	/**
	 * Alpha is elapsed / 8 rounded up, reaching 255 at 2033 ms after the fade started (the last
	 * switch time). Returns true once the fade is complete.
	 */
	private boolean drawCrossfade(Canvas canvas) {
		// The fade is measured from lastSwitchTime, which drawBackground set when the period ran
		// out.
		crossfadeElapsed = System.currentTimeMillis() - lastSwitchTime;
		int alpha = (int) Math.ceil(crossfadeElapsed * crossfadeSpeed);
		if (alpha > 255) { alpha = 255; }
		Paint currentBackgroundPaint= new Paint();
		currentBackgroundPaint.setAlpha(255 - alpha);
		Paint nextBackgroundPaint= new Paint();
		nextBackgroundPaint.setAlpha(alpha);
		
        // On a landscape screen with only portrait images, both bitmaps are centred using
        // current's width; for example, a 1080 px image on a 1920 px screen is drawn at x = 420.
        if (landscapeNames.size() == 0 && screenWidth >
          screenHeight) {
        	canvas.drawBitmap(currentBackground, (screenWidth -
          	  currentBackground.getWidth()) / 2, 0, currentBackgroundPaint);
          	canvas.drawBitmap(nextBackground, (screenWidth - currentBackground
          	  .getWidth()) / 2, 0, nextBackgroundPaint);
        } else if (portraitNames.size() == 0) {
        	canvas.drawBitmap(currentBackground, -scrollOffset, 0, currentBackgroundPaint);
        	canvas.drawBitmap(nextBackground, -scrollOffset, 0, nextBackgroundPaint);
        } else {
        	canvas.drawBitmap(currentBackground, 0, 0, currentBackgroundPaint);
          	canvas.drawBitmap(nextBackground, 0, 0, nextBackgroundPaint);
        }
        return alpha == 255;
	}

	/**
	 * A single instance is kept so removeCallbacks can cancel any frame already posted.
	 */
	private final Runnable drawLoop = new FrameRunnable(this);
	
	void drawFrame() {
		Canvas canvas = null;
		int i;
		
		SurfaceHolder holder = getSurfaceHolder();
		frameStart = System.currentTimeMillis();
		
		// A failed frame's scene is reloaded here, after its canvas was posted.
		if (reloadDue && isVisible()) {
			reloadDue = false;
			reloadSettings();
			return;
		}
		
		// When the scene is not ready nothing is drawn, but the loop is still rescheduled below
		// while visible.
		if (ready) {
			try {
				// lockCanvas can return null, for example before the surface exists, and then the
				// frame is skipped.
				canvas = holder.lockCanvas();
			   
				if (canvas != null) {
				   // Black fills any area the background bitmaps do not cover.
				   canvas.drawColor(Color.BLACK);
			   
				   if (assets.backgroundBitmaps.size() == 0) {
					   if (!cycleBackgrounds) {
						   canvas.drawBitmap(currentBackground, -scrollOffset, 0, null);
					   } else {
						   // current becomes next, next becomes the following background
						   if (!switchDue) {
							   // The swap happens only on the frame where the fade reaches full
							   // alpha; until then both images are blended.
							   if (drawCrossfade(canvas)) {
								   crossfadeElapsed = 0;
								   switchDue = true;
								   // After the fade, next becomes current. The index advances with
								   // wraparound to the current image, and the one after it, wrapped
								   // into range, is loaded as the next.
								   currentBackground = nextBackground;
								   scrollOffset = (currentBackground.getWidth() - screenWidth) / 2;
								   
								   if (backgroundIndex + 1 == backgroundNames.size()) {
									   backgroundIndex = 0;
								   } else {
									   backgroundIndex++;
								   }
								   
								   nextBackground = assets.loadFittedBitmap(
								     context, backgroundNames
								     .get((backgroundIndex + 1 == backgroundNames.size()) ?
								 	   0 : backgroundIndex + 1), screenWidth, screenHeight);
								   
								   // The period is read again after each switch, so a changed
								   // preference applies from the next cycle.
								   periodMillis = Integer.valueOf(prefs.getString("period", "15")) * 1000;
							   }
						   } else {
							   drawBackground(canvas);
						   }
					   }
					   
					   for (i = 0; i < assets.spriteBitmaps.size(); i++) {
							drawSprites(canvas, i);
						}
					   drawStamps(canvas);
				   } else {
					   // Layers and sprite groups are interleaved up to the larger count, so
					   // sprite group i sits above layer i and below layer i+1. For example, 3
					   // layers and 2 groups draw as L0, S0, L1, S1, L2.
					   for (i = 0; i < (assets.backgroundBitmaps.size()
					     > assets.spriteBitmaps.size() ?
					     assets.backgroundBitmaps.size() : assets.spriteBitmaps.size())
					 	 ; i++) {
						    if (i < assets.backgroundBitmaps.size()) {
						    	// Only layer 0 follows scrollOffset, and it is centred vertically;
						    	// for example, a 2000 px tall layer on a 1920 px screen is drawn
						    	// at y = -40.
						    	if (i == 0) {
						    		canvas.drawBitmap(assets.backgroundBitmaps.get(i)
						    		  , -scrollOffset, -(assets.backgroundBitmaps
							    		  .get(i).getHeight() - screenHeight) / 2, null);
						        } else {
						        	// The other layers stay horizontally centred and ignore
						        	// scrolling, attaching to the top, the bottom or the vertical
						        	// centre according to their name.
						        	if (assets.backgroundNames.get(i).contains("_top")) {
						    			canvas.drawBitmap(assets.backgroundBitmaps.get(i)
						    			  , -(assets.backgroundBitmaps.get(i).getWidth()
						    			  - screenWidth) / 2, 0, null);
						    		} else {
							    		if (assets.backgroundNames.get(i).contains("_bottom")) {
							    			canvas.drawBitmap(assets.backgroundBitmaps.get(i)
							    			  , -(assets.backgroundBitmaps.get(i).getWidth()
							    			  - screenWidth) / 2, screenHeight -
							    			  assets.backgroundBitmaps.get(i).getHeight(), null);
							    		} else {
							    			canvas.drawBitmap(assets.backgroundBitmaps.get(i)
							    			  , -(assets.backgroundBitmaps.get(i).getWidth() -
							    				screenWidth) / 2, -(assets.backgroundBitmaps
							    			  .get(i).getHeight() - screenHeight) / 2, null);
							    		}
						    		}
						    	}
						    }
						    if (i < assets.spriteBitmaps.size()) {
						    	drawSprites(canvas, i);
						    }
					   }
					   // Stamps are drawn and moved once a frame, above every layer.
					   drawStamps(canvas);
					}
				   
				   // Two copies side by side cover the screen while the offset slides left 1 px
				   // per frame. Once the offset passes the bitmap's width, for example -2161 for a
				   // 2160 px mist, it jumps back to 0 and the loop repeats seamlessly.
				   if (mistEnabled) {
					   canvas.drawBitmap(mistBitmap, mistOffset, screenHeight
					     - mistBitmap.getHeight(), null);
					   canvas.drawBitmap(mistBitmap, mistOffset +
					     mistBitmap.getWidth(), screenHeight -
					     mistBitmap.getHeight(), null);
					   mistOffset--;
					   if (mistOffset < -mistBitmap.getWidth()) {
						   mistOffset = 0;
					   }
				   }
				   
				   if (glassEnabled) {
					   // The live stroke is erased again every frame with circles of trailRadius
					   // at every point after the first, which only anchors the path.
					   if (trailPoints.size() > 0) {
						   Path clearPath = new Path();
						   clearPath.moveTo(trailPoints.get(0).x, trailPoints.get(0).y);
						   
						   for (i = 1; i < trailPoints.size(); i++) {
							   clearPath.addCircle(trailPoints.get(i).x
								 , trailPoints.get(i).y, trailRadius
								 , Path.Direction.CW);
						   }
						   glassCanvas.drawPath(clearPath, erasePaint);
						   
						   // Starting from 100, this keeps a held stroke erasing for about 100
						   // frames, roughly 4 s at 40 ms each, before its points are dropped.
						   if (trailLife > 0) {
							   trailLife--;
						   } else {
							   trailPoints.clear();
						   }
					   } else {
						   // Finished strokes are erased again only when no live stroke is
						   // present, which is how they stay clear after the glass is rebuilt.
						   if (trails.size() > 0) {
							   for (i = 0; i < trails.size(); i++) {
								   Path clearPath = new Path();
								   ArrayList<Point> points = trails.get(i);
								   
								   if (points.size() > 0) {
									   clearPath.moveTo(points.get(0).x, points.get(0).y);
									   
									   for (int j = 1; j < points.size(); j++) {
										   clearPath.addCircle(points.get(j).x
											 , points.get(j).y, trailRadius
											 , Path.Direction.CW);
									   }
								   }
								   
								   glassCanvas.drawPath(clearPath, erasePaint);
							   }
						   }
					   }
					   // Each frame decrements every trail age until one reaches 0. That trail and
					   // its age are then removed together, the loop stops, and dirty is set. At
					   // most one trail expires per frame, and trails after it skip that frame's
					   // decrement.
					   for (i = 0; i < trails.size(); i++) {
						   if (trailAges.get(i) <= 0) {
							   trails.remove(i);
							   trailAges.remove(i);
							   dirty = true;
							   break;
						   } else {
							   trailAges.set(i, trailAges.get(i) - 1);
						   }
					   }
					   canvas.drawBitmap(glassBitmap, 0, 0, null);
				   } else {
					   if (!glassType.equals("0")) {
						   canvas.drawBitmap(glassBackground, 0, 0, null);
					   }
				   }
				  
				   // Expired sparks and fireworks are removed back to front so that removals do
				   // not shift indices not yet visited. A sprite is removed once its position
				   // leaves the screen or it is more than 2000 ms old.
				   if (sparksEnabled || fireworksEnabled) {
					   for (Sprite sprite : effectSprites) {
						   sprite.draw(canvas, 0);
					   }
					   for (i = effectSprites.size() - 1; i >= 0; i--) {
						   if (effectSprites.get(i).getX() < 0 ||
							 effectSprites.get(i).getX() > screenWidth || effectSprites
							 .get(i).getY() < 0 || effectSprites.get(i).getY() >
							 screenHeight) {
							   effectSprites.remove(i);
						   } else {
							   if ((System.currentTimeMillis() - effectSprites.get(i)
								 .getSpawnTime()) > 2000) {
								   effectSprites.remove(i);
							   }
						   }
					   }
				   }
				   
				   // Rebuilding from glassBackground brings the mist back where the expired trail
				   // was, and the remaining trails are wiped again on the next frame.
				   if (glassEnabled && dirty) {
					   if (glassBackground != null) {
						   glassBitmap = glassBackground.copy(Bitmap.Config.ARGB_8888, true);
						   glassCanvas = new Canvas(glassBitmap);
					   }
					   
					   dirty = false;
				   }
			   }
			} catch (Exception e) {
				e.printStackTrace();
				// resetState clears reloadDue, so the flag must be set after this call.
				resetState();
				// Reloaded on the next frame, so an error that persists is retried once a frame
				// instead of recursing.
				reloadDue = true;
			} finally {
				// This MUST be called so we can see the screen
				if (canvas != null) {
				    try {
						// Posting can also fail, and it is caught separately so it does not escape
						// the finally block.
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Removing first keeps a single pending frame. The delay subtracts this frame's cost, for
		// example 25 ms after a 15 ms frame, and a negative delay runs the next frame without
		// waiting.
		service.handler.removeCallbacks(drawLoop);
		if (isVisible()) {
			service.handler.postDelayed(drawLoop, 40 -
			  (System.currentTimeMillis() - frameStart));
		}
	}

	private void drawSprites(Canvas canvas, int index) {
		if (sprites != null) {
			for (Sprite sprite : sprites) {
				// Every sprite is scanned for each group, and only those tagged with this index
				// are drawn.
				if (sprite.getSpriteIndex() == index) {
					// Edge-anchored sprites are drawn in screen coordinates, while the others
					// shift with scrollOffset so they move with the background.
					if (assets.spriteNames.get(index).contains("_left")
						|| assets.spriteNames.get(index).contains("_right")
						|| assets.spriteNames.get(index).contains("_top")
						|| assets.spriteNames.get(index).contains("_bottom")) {
						sprite.draw(canvas, 0);
					} else {
						sprite.draw(canvas, -scrollOffset);
					}
				}
			}
		}
	}
	
	private void drawStamps(Canvas canvas) {
		if (stampSprites != null && stampSprites.size() > 0) {
			// Iterating backwards lets stamps be removed during the loop.
			for (int i = stampSprites.size() - 1; i >= 0; i--) {
				stampSprites.get(i).draw(canvas, 0);
				
				// A stamp is dropped once it has fully passed the screen edge it is moving toward;
				// moving up, for example, it must pass y < -height.
				if ((stampSprites.get(i).getVelocityY() > 0 && stampSprites
				    .get(i).getY() > screenHeight)
				  || (stampSprites.get(i).getVelocityY() < 0 && stampSprites
					.get(i).getY() < -stampSprites.get(i).getHeight())
				  || (stampSprites.get(i).getVelocityX() > 0 && stampSprites
					.get(i).getX() > screenWidth)
				  || (stampSprites.get(i).getVelocityX() < 0 && stampSprites
					.get(i).getX() < -stampSprites.get(i).getWidth())) {
					stampSprites.remove(stampSprites.get(i));
				}
			}
		}
	}

	@Override
	public void onCreate(SurfaceHolder holder) {
		super.onCreate(holder);
		// Without this, onTouchEvent would not receive touches.
		setTouchEventsEnabled(true);
		
		erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_OUT with a fully transparent source leaves zero alpha wherever the paint covers, so
		// drawing with it punches clear holes in the glass bitmap.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)); 
		erasePaint.setColor(0x00000000);
		erasePaint.setAlpha(0);
		
		// These lists must exist before the first frame or touch, because drawFrame and
		// onTouchEvent read them without null checks.
		trailPoints = new ArrayList<Point>();
		trailAges = new ArrayList<Integer>();
		effectSprites = new ArrayList<Sprite>();
		trails = new ArrayList<ArrayList<Point>>();
		
		mistOffset=0;
		
		gestures = new GestureDetector(context, new GestureListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// This also stops the frame loop and any playing sound.
		resetState();
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffStep,
	  float yOffStep, int xPixOffset, int yPixOffset) {
		// In glass and web modes, each launcher page change re-centres the view, so those modes
		// never follow home-screen paging.
		if (glassEnabled || webEnabled) {
			if (assets.backgroundBitmaps.size() == 0) {
				scrollOffset = (currentBackground.getWidth() - screenWidth) / 2;
			} else {
				scrollOffset = (assets.backgroundBitmaps.get(0).getWidth() - screenWidth) / 2;
			}
		}
	}
	
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
	  int height) {
		super.onSurfaceChanged(holder, format, width, height);
		
		// The size is stored before reloading because every bitmap and sprite is fitted to it.
		this.screenWidth = width;
		this.screenHeight = height;
		
		resetState();
		// When hidden, the reload waits for onVisibilityChanged.
		if (isVisible()) { reloadSettings(); }
	}

	private void resetState() {
		// Pending frames are cancelled first so no frame draws while the scene is being cleared.
		service.handler.removeCallbacks(drawLoop);
		assets.stopSound();
		
		ready = false;
		assets.clear();
		
		glassEnabled = false;
		glassBackground = null;
		dirty = false;
		
		sprites = null;
		trailPoints = new ArrayList<Point>();
		trailLife = 100;
		trails = new ArrayList<ArrayList<Point>>();
		trailAges = new ArrayList<Integer>();
		glassBitmap = null;
		reloadDue = false;
		
		// The effect flags are cleared here because reloadSettings only ever sets them true, so an
		// option turned off takes effect on the next reload.
		webEnabled = false;
		currentBackground = null;
		nextBackground = null;
		glassType = "0";
		sparksEnabled = false;
		fireworksEnabled = false;
		stampsEnabled = false;
		System.gc();		
	}
	
	@Override
	public void onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int i, distance, touchRadius;
		
		if (isVisible() && ready) {
			// The radius is computed once, from the first touch; for example, 1080x1920 gives 3000
			// / 2 / 15 = 100 px.
			if (trailRadius == 0) {
				trailRadius = (screenWidth + screenHeight) / 2 / 15;
			}
			
			gestures.onTouchEvent(event);
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				// A new gesture's first spark starts from -1, -1, not the last gesture's end.
				lastTouchX = -1;
				lastTouchY = -1;
				// This records the content x under the finger, so a drag with scrollOffset = start
				// - x moves the view with the finger; dragging 100 px left adds 100 to the offset.
				touchStartOffset = (int) event.getX() + scrollOffset;
				
				// For example, a 1920 px tall screen gives a touch radius of 384 px.
				touchRadius = screenHeight / 5;
				
				// Each touch-down starts a fresh live stroke with a full trailLife.
				if (glassEnabled) {
					trailPoints = new ArrayList<Point>();
					trailLife = 100;
					trailPoints.add(new Point((int) event.getX(), (int) event.getY()));
				}
				
				// Only a tap inside the central box, between one third and 0.6 of each dimension,
				// plays a sound, and only when "seekBarEnabled0" is true.
				if (event.getX() > screenWidth / 3 && event.getX() < screenWidth * 0.6
				  && event.getY() > screenHeight / 3 && event.getY() < screenHeight * 0.6) {
					if (prefs.getBoolean("seekBarEnabled0", true)) { assets.playRandomSound(context); }
				}
				
				// Nearby interactive sprites, other than rain, meteor and bird, are nudged away
				// from the touch point in content coordinates. They are pushed harder the closer
				// they are: with a radius of 384 and a distance of 84, the push is 30.
				if (sprites != null && sprites.size() > 0) {
					for (Sprite sprite : sprites) {
						distance = (int) Math.abs(Math.sqrt(Math.pow((sprite.getX() +
						  sprite.getWidth() / 2) - (event.getX() + scrollOffset), 2) +
						  Math.pow((sprite.getY() + sprite.getHeight() / 2) - event.getY(), 2)));
						if (sprite.isInteractive() && sprite.getType() != ParticleType
						  .RAIN && !sprite.getType().equals(ParticleType.METEOR) &&
						  !sprite.getType().equals(ParticleType.BIRD)
						  && distance < touchRadius) {
							if ((sprite.getX() + sprite.getWidth() / 2) >	
							  (event.getX() + scrollOffset)) {
								sprite.nudgeX(1);
							} else {
								sprite.nudgeX(-1);
							}
							if ((sprite.getY() + sprite.getHeight() / 2) >
							  event.getY()) {
								sprite.nudgeY(1);
							} else {
								sprite.nudgeY(-1);
							}
							
							sprite.push((touchRadius - distance) / 10);
						}
					}
				}

				if (fireworksEnabled) {
					// Each tap spawns ten rounds of every firework bitmap, with the round number 1
					// to 10 passed to each sprite.
					for (i = 0; i < 10; i++) {
						for (int index = 0; index < assets.fireworkBitmaps.size(); index++) {
							touchX = (int) event.getX();
							touchY = (int) event.getY();
							effectSprites.add(new Sprite(context, assets.fireworkBitmaps.get(index)
							  , assets.fireworks.get(index), screenWidth, screenHeight, i + 1,
							  touchX, touchY, touchX, touchY));
						}
					}
				}
				
				if (stampsEnabled) {
					int index = random.nextInt(assets.stampBitmaps.size());
					
				    touchX = (int) event.getX();
					touchY = (int) event.getY();
					
					Sprite stamp = new Sprite(context, stampSprites.size()
					  , assets.stampBitmaps.get(index), assets.stamps.get(index), screenWidth
					  , screenHeight, 0, 0);
					    
					// The stamp is centred on the touch, with its width divided by the frame count
					// so that half of a single frame's width is subtracted.
					stamp.setX(touchX - assets.stampBitmaps.get(index).getWidth()
					  / assets.stamps.get(index).getFrames() / 2);
					stamp.setY(touchY - assets.stampBitmaps.get(index).getHeight() / 2);
					    
					stampSprites.add(stamp);
				}
				break;
			case MotionEvent.ACTION_UP:
				touching = false;
				
				if (glassEnabled) {
					// The list object now belongs to trails with a life of 200 frames, so a new
					// list replaces it instead of clearing it.
					trails.add(trailPoints);
					trailPoints = new ArrayList<Point>();
					trailAges.add(200);
				}
				break;
			}
			
			// This runs for the touch-down and every move event until touch-up.
			if (touching) {
				if (glassEnabled) {
					trailPoints.add(new Point((int) event.getX(), (int) event.getY()));
				} else if (!webEnabled && !sparksEnabled && !fireworksEnabled) {
					// The offset is clamped to [0, image width - screen width]; for example, a
					// 2160 px image on a 1080 px screen allows at most 1080.
					scrollOffset = touchStartOffset - (int) event.getX();
					
					if (scrollOffset < 0) { scrollOffset = 0; }
					else if (assets.backgroundBitmaps.size() == 0 && scrollOffset >
					  currentBackground.getWidth() - screenWidth) {
						scrollOffset = currentBackground.getWidth() - screenWidth;
					}
					else if (assets.backgroundBitmaps.size() != 0 && scrollOffset >
					  assets.backgroundBitmaps.get(0).getWidth() - screenWidth) {
						scrollOffset = assets.backgroundBitmaps.get(0).getWidth() - screenWidth;
					}
				}
				
				if (sparksEnabled) {
					i = random.nextInt(assets.sparkBitmaps.size());
					touchX = (int) event.getX();
				    touchY = (int) event.getY();
					// Each move adds a spark from the previous touch point to the current one, so
					// a drag leaves a chain of sparks.
					effectSprites.add(new Sprite(context, assets.sparkBitmaps.get(i)
					  , assets.sparks.get(i), screenWidth, screenHeight, 0.0F, lastTouchX
					  , lastTouchY, touchX, touchY));
					lastTouchX = touchX;
					lastTouchY = touchY;
				}
			}
		}
		super.onTouchEvent(event);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Every visibility change tears the scene down, and only becoming visible rebuilds it and
		// restarts the frame loop.
		resetState();
		if (visible) { reloadSettings(); }
	}
}
