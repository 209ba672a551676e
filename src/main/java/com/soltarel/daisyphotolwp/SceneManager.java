/*
 * Loads a wallpaper scene from the app's assets. It lists every asset, turns each file name into a
 * readable name through AssetUtils.decodeName, and picks files by substrings in that name such as
 * background, sprite, spark_, firework_, stamp_, fog_ and sound. loadScene rebuilds the public
 * background, sprite, spark, firework and stamp lists, sets sceneWidth and sceneHeight from the
 * first background, and caches sound bytes that playRandomSound later hands to a
 * SoundPlaybackTask. Sprite behaviour comes from underscore-separated tokens in each name, which
 * parseSpriteConfig turns into a SpriteConfig. One shared instance is reached through getInstance,
 * and clear drops the cached bitmaps and sounds.
 */
package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the loaded scene in one shared object whose public lists are read directly by other code,
 * so each load replaces the lists rather than editing them in place.
 */
public class SceneManager {

    // Singleton
    private static SceneManager instance = null;

    /**
     * Configs of accepted sprite assets, in sorted decoded-name order; null until the first
     * loadScene, then a new list on every load.
     */
    public ArrayList<SpriteConfig> sprites;
    /**
     * Configs of spark assets, filled only when sparks is the effect chosen from the preferences.
     */
    public ArrayList<SpriteConfig> sparks;
    /**
     * Configs of firework assets, filled only when fireworks is the effect chosen from the
     * preferences.
     */
    public ArrayList<SpriteConfig> fireworks;
    /**
     * Configs of stamp assets, filled only when stamps is the effect chosen from the preferences.
     */
    public ArrayList<SpriteConfig> stamps;

    /**
     * Scaled sprite bitmaps, appended in the same order as sprites; a config is added before its
     * bitmap, so a failed scale leaves a config without a bitmap.
     */
    public ArrayList<Bitmap> spriteBitmaps = new ArrayList<>();
    public ArrayList<Bitmap> sparkBitmaps = new ArrayList<>();
    public ArrayList<Bitmap> fireworkBitmaps = new ArrayList<>();
    public ArrayList<Bitmap> stampBitmaps = new ArrayList<>();

    /**
     * Stream over the bytes of the asset most recently read by any loader; each loader overwrites
     * it and uses it only for the bounds-only decode.
     */
    private InputStream imageStream;

    /**
     * Not reset by loadScene, so until a background sets it, it keeps the value from the previous
     * load.
     */
    public int sceneWidth; // Width of the first loaded background.

    /**
     * Also the base for sprite and effect heights: a config with percent p is scaled to p *
     * sceneHeight / 100 pixels tall.
     */
    public int sceneHeight; // Height of the first loaded background, or the screen height.

    /**
     * Background bitmaps in sorted decoded-name order; a blankstub background is kept at its own
     * size, the others are scaled to the screen.
     */
    public ArrayList<Bitmap> backgroundBitmaps = new ArrayList<>();

    /**
     * Decoded names of the loaded backgrounds, added just before each bitmap.
     */
    public ArrayList<String> backgroundNames = new ArrayList<>();

    /**
     * Decoded names of accepted sprite assets, blankstub ones included, added before the asset is
     * read.
     */
    public ArrayList<String> spriteNames = new ArrayList<>();

    /**
     * Shared by every loader: each sets inJustDecodeBounds so decodeStream with these options only
     * fills outWidth and outHeight, while the real decodes use decodeByteArray without options and
     * return full bitmaps.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Raw bytes of each sound asset; null until loadScene runs and again after clear, and
     * playRandomSound does nothing while it is null or empty.
     */
    private ArrayList<byte[]> sounds = null;

    /**
     * Picks which cached sound playRandomSound plays.
     */
    private Random random = new Random();

    /**
     * Player stopped and released by stopSound.
     */
    MediaPlayer player = new MediaPlayer();

    private SceneManager() {
    }

    /**
     * Turns a decoded asset name into a SpriteConfig. The name is split on underscores, each token
     * loses any extension, and the token is tested against the rules below in order, so the first
     * rule that matches wins and unknown tokens are skipped. A later token overrides an earlier
     * one that sets the same field. For example "sprite_4fr_30pr_n10pos20_tr.png" gives 4 frames,
     * 30 percent, position (-10, 20) and animated. width and height are only used to scale gravity
     * and wind.
     */
    private SpriteConfig parseSpriteConfig(String id, int width, int height) {
        SpriteConfig config = new SpriteConfig();
        String [] modifiers = id.split("_");
        for (String key : modifiers) {
            // Keeps only the text before the first dot, so "tr.png" becomes "tr".
            if(key.contains(".")) {
                key = key.split("\\.")[0];
            }
            // split("[a-z]")[0] keeps the text before the first lowercase letter, so "12fr" gives
            // 12; a token without a leading number makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            if (key.endsWith("fr")) {//Frames
                config.setFrames(Integer.valueOf(key.split("[a-z]")[0]));
            } else if (key.endsWith("pr")) {//Percent
                config.setPercent(Integer.valueOf(key.split("[a-z]")[0]));
            } else if (key.contains("pos")) {//Position
                String[] pos = key.split("pos");
                int x = 0;
                int y = 0;
                String nx = pos[0];
                String ny = pos[1];
                if (nx.startsWith("n")) {
                    x = Integer.valueOf(nx.replaceFirst("n", "-"));
                } else {
                    x = Integer.valueOf(nx);
                }

                if (ny.startsWith("n")) {
                    y = Integer.valueOf(ny.replaceFirst("n", "-"));
                } else {
                    y = Integer.valueOf(ny);
                }
                config.setPosition(new Point(x, y));
            } else if (key.equals("tr")) {//Animated
                config.setAnimated(true);
            } else if (key.equals("sin")) {
                config.setSinMotion(true);
            } else if (key.endsWith("ms")) {
                config.setSinSpeed(Integer.valueOf(key.split("[a-z]")[0]));
            } else if (key.endsWith("left")) {//Left
                config.setPosition(new Point(-50, 0));
            } else if (key.endsWith("right")) {//Right
                config.setPosition(new Point(50, 0));
            } else if (key.endsWith("top")) {//Top
                config.setPosition(new Point(0, -50));
            } else if (key.endsWith("bottom")) {//Bottom
                config.setPosition(new Point(0, 50));
            } else if (key.endsWith("gr")) {
                int val;
                float newVal;
                if (key.contains("n")) {
                    val = Integer.valueOf(key.split("[a-z]")[0]);
                    if (val == 0) {
                        config.setGravity(0);
                    } else {
                        // Larger of the two sides; when they are equal, height is taken.
                        int bigOne = width;
                        if (width > height) {
                            bigOne = width;
                        } else {
                            bigOne = height;
                        }
                        // Float math, then the int cast truncates toward zero.
                        newVal = (float) bigOne * val / 1000;
                        if (newVal < 1) {
                            config.setGravity(-1);
                        } else {
                            config.setGravity((int) -newVal);
                        }
                    }
                } else {
                    val = Integer.valueOf(key.split("[a-z]")[0]);
                    if (val == 0) {
                        config.setGravity(0);
                    } else {
                        int bigOne = width;

                        if (width > height) {
                            bigOne = width;
                        } else {
                            bigOne = height;
                        }

                        newVal = (float) bigOne * val / 1000;
                        if (newVal < 1) {
                            config.setGravity(1);
                        } else {
                            config.setGravity((int) newVal);
                        }
                    }
                }
            } else if (key.endsWith("wd")) {//wind
                int val;
                float newVal;
                if (key.contains("n")) {
                    val = Integer.valueOf(key.split("[a-z]")[0]);
                    if (val == 0) {
                        config.setWind(0);
                    } else {
                        int bigOne = width;
                        if (width > height) {
                            bigOne = width;
                        } else {
                            bigOne = height;
                        }
                        newVal = (float) bigOne * val / 1000;
                        if (newVal < 1) {
                            config.setWind(-1);
                        } else {
                            config.setWind((int) -newVal);
                        }
                    }
                } else {
                    val = Integer.valueOf(key.split("[a-z]")[0]);
                    if (val == 0) {
                        config.setWind(0);
                    } else {
                        int bigOne = width;

                        if (width > height) {
                            bigOne = width;
                        } else {
                            bigOne = height;
                        }

                        newVal = (float) bigOne * val / 1000;
                        if (newVal < 1) {
                            config.setWind(1);
                        } else {
                            config.setWind((int) newVal);
                        }
                    }
                }
            } else if (key.equals("firefly")) {//Particle firefly
                config.setParticle(ParticleType.FIREFLY);
            } else if (key.equals("star")) {//Particle star
                config.setParticle(ParticleType.STAR);
            } else if (key.equals("butterfly")) {//Particle butterfly
                config.setParticle(ParticleType.BUTTERFLY);
            } else if (key.equals("bubble")) {//Particle bubble
                config.setParticle(ParticleType.BUBBLE);
            } else if (key.equals("leaf")) {//Particle leaf
                config.setParticle(ParticleType.LEAF);
            } else if (key.equals("cloud")) {//Particle cloud
                config.setParticle(ParticleType.CLOUD);
            } else if (key.equals("fish")) {//Particle fish
                config.setParticle(ParticleType.FISH);
            } else if (key.equals("bird")) {//Particle bird
                config.setParticle(ParticleType.BIRD);
            } else if (key.equals("diamond")) {//Particle diamond
                config.setParticle(ParticleType.DIAMOND);
            } else if (key.equals("flower")) {//Particle flower
                config.setParticle(ParticleType.FLOWER);
            } else if (key.equals("heart")) {//Particle heart
                config.setParticle(ParticleType.HEART);
            } else if (key.equals("snow")) {//Particle snow
                config.setParticle(ParticleType.SNOW);
            } else if (key.equals("coffee")) {//Particle coffee
                config.setParticle(ParticleType.COFFEE);
            } else if (key.equals("nut")) {//Particle nut
                config.setParticle(ParticleType.NUT);
            } else if (key.equals("rain")) {//Particle rain
                config.setParticle(ParticleType.RAIN);
            } else if (key.equals("snowfall")) {//Particle snowfall
                config.setParticle(ParticleType.SNOWFALL);
            } else if (key.equals("pumpkin")) {//Particle pumpkin
                config.setParticle(ParticleType.PUMPKIN);
            } else if (key.equals("spider")) {//Particle spider
                config.setParticle(ParticleType.SPIDER);
            } else if (key.equals("bat")) {//Particle bat
                config.setParticle(ParticleType.BAT);
            } else if (key.equals("meteor")) {//Particle meteor
                config.setParticle(ParticleType.METEOR);
            } else if (key.equals("static")) {//Particle static
                config.setParticle(ParticleType.STATIC);
            } else if (key.equals("rotate")) {    //Motion Rotate
                config.setMotion(MotionType.ROTATE);
            } else if (key.equals("pendulum")) {//Motion Pendulum
                config.setMotion(MotionType.PENDULUM);
            } else if (key.equals("scale")) {//Motion Scale
                config.setMotion(MotionType.SCALE);
            } else if (key.equals("press")) {//Motion Press
                config.setMotion(MotionType.PRESS);
            } else if (key.equals("firework")) {//Motion Firework
                config.setMotion(MotionType.FIREWORK);
            } else if (key.equals("stamp")) {//Motion Stamp
                config.setMotion(MotionType.STAMP);
            }
        }

        // Fields that no token touched keep whatever the SpriteConfig constructor gave them.
        return config;
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards; there is no
     * locking around the null check.
     */
    public static SceneManager getInstance() {

        if (instance == null) {
            instance = new SceneManager();
        }

        return instance;
    }

    /**
     * Reads the volumeLevel preference as a 0 to 100 percentage and turns it into a 0 to 1 float,
     * so the default of 50 gives 0.5. It then runs a SoundPlaybackTask on AsyncTask's serial
     * executor, so the caller never waits for playback.
     */
    private void playSound(Context context, byte[] audioArray) {

        // Stores the preferences in the shared field, which loadScene also sets.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        float volume = prefs.getInt("volumeLevel", 50) / 100.0f;

        SoundPlaybackTask runPlayer = new SoundPlaybackTask(this, context, audioArray, volume);

        AsyncTask.execute(runPlayer);
    }

    /**
     * Default shared preferences, set by playSound and loadScene.
     */
    SharedPreferences prefs;

    /**
     * Static, so it is shared by all code in the process; playRandomSound sets it and refuses to
     * start while it is true, and stopSound clears it.
     */
    static boolean soundPlaying = false;

    /**
     * Compares the value with its int truncation: 274.0 gives true, 274.5 gives false.
     */
    private boolean isWholeNumber(double input) {
        return (input - (int) input) == 0;
    }

    /**
     * Returns the first asset whose decoded name contains the decoded id, sized to the screen. An
     * image whose width-to-height ratio is smaller than the screen's is scaled to screen width and
     * cropped around its vertical centre to exactly width x height. Any other image is scaled to
     * screen height and returned whole, so it can be wider than the screen. A failed decode moves
     * on to the next match, and null comes back when nothing matches or every match fails.
     */
    public Bitmap loadFittedBitmap(Context context, String id, int width, int height) {
        // The id is decoded too, so both sides of the contains test are in the same form.
        String decodedId = AssetUtils.decodeName(id);

        decodeOptions.inJustDecodeBounds = true;

        float aspect;

        String[] list = null;

        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        int count = list.length;

        for (int i = 0; i < count; i++) {
            String asset = list[i];
            String name = AssetUtils.decodeName(asset);
            // Substring match, so several assets can match; they are tried in asset list order.
            if (name.contains(decodedId)) {
                byte[] result = null;
                try {
                    result = AssetUtils.readBytes(context.getAssets().open(asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageStream = new ByteArrayInputStream(result);

                Bitmap ret;

                boolean outOfMemory = false;

                // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                // Example: a 1080x1920 screen has aspect 0.5625, and a 500x2000 image has 0.25, so
                // the first branch scales to 1080x4320 and crops from y = (4320 - 1920) / 2 = 1200
                // to get 1080x1920.
                aspect = (float) width / (float) height;

                float niceAspect = (float) decodeOptions.outWidth / (float) decodeOptions.outHeight;
                if (aspect > niceAspect) {

                    try {
                        // Full decode without options, so inJustDecodeBounds does not apply here.
                        ret = BitmapFactory.decodeByteArray(result, 0, result.length);
                        ret = Bitmap.createScaledBitmap(ret, width, (int) (width / niceAspect), true);
                        return Bitmap.createBitmap(ret, 0, (int) ((width / niceAspect) - height) / 2, width, height);
                    } catch (OutOfMemoryError e) {
                        // Flags a second attempt that scales without bilinear filtering.
                        outOfMemory = true;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ret = BitmapFactory.decodeByteArray(result, 0, result.length);
                        ret = Bitmap.createScaledBitmap(ret, (int) (height * niceAspect), height, true);
                        return Bitmap.createBitmap(ret, 0, 0, (int) (height * niceAspect), height);
                    } catch (OutOfMemoryError e) {
                        outOfMemory = true;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                // Retry after running out of memory: same sizes and crop, with the filter flag set
                // to false; an IllegalArgumentException here moves on to the next matching asset.
                if (outOfMemory) {//Out of memory, need to try again
                    try {
                        if (aspect > niceAspect) {

                            ret = BitmapFactory.decodeByteArray(result, 0, result.length);
                            ret = Bitmap.createScaledBitmap(ret, width, (int) (width / niceAspect), false);
                            return Bitmap.createBitmap(ret, 0, (int) ((width / niceAspect) - height) / 2, width, height);

                        } else {
                            ret = BitmapFactory.decodeByteArray(result, 0, result.length);
                            ret = Bitmap.createScaledBitmap(ret, (int) (height * niceAspect), height, false);
                            return Bitmap.createBitmap(ret, 0, 0, (int) (height * niceAspect), height);
                        }
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Starts one random cached sound. It returns false when a sound is marked as playing or none
     * are cached. Otherwise it stops the player, picks a uniformly random index and hands the
     * bytes to playSound. true means playback was handed off, not that it succeeded.
     */
    public boolean playRandomSound(Context context) {

        if (soundPlaying || sounds == null || sounds.size() == 0) {
            return false;
        }

        // stopSound also clears soundPlaying, so the flag is set again only after the handoff
        // below.
        stopSound();

        int index = random.nextInt(sounds.size());

        byte[] sound = sounds.get(index);

        playSound(context, sound);

        // Stays true until stopSound clears it, so later calls return false meanwhile.
        soundPlaying = true;

        return true;
    }

    /**
     * Rebuilds the whole scene for a screen of width x height. Steps run in order: sort the asset
     * names, cache the sounds, choose one effect from the preferences, load the backgrounds (which
     * set sceneWidth and sceneHeight), then load sprites and effect sprites, whose sizes depend on
     * sceneHeight. The only return gives true.
     */
    public boolean loadScene(Context context, int width, int height) {

        // Bounds-only mode for every decodeStream call below.
        decodeOptions.inJustDecodeBounds = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] list = null;

        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Sort by decoded asset name
        String[] listS = new String[list.length];

        // Decoded names kept in a second array at the same index as the raw asset names.
        for(int i = 0; i < list.length; i++) {
            listS[i] = AssetUtils.decodeName(list[i]);
        }

        // Exchange sort on the trimmed decoded names using String.compareTo, so uppercase sorts
        // before lowercase. Both arrays are swapped together, so list[i] stays the raw name of
        // listS[i]. The order matters: the first background in this order sets the scene size, and
        // sprites are added in this order.
        for(int i=0; i < listS.length; i ++)
        {
            for(int j=i+1; j < listS.length; j++)
            {
                if(listS[j].trim().compareTo(listS[i].trim()) < 0)
                {
                    String temp = listS[i];
                    listS[i] = listS[j];

                    listS[j] = temp;

                    String tempAsset = list[i];
                    list[i] = list[j];
                    list[j] = tempAsset;
                }
            }

        }

        byte[] result = null;

        String asset;

        // Asks the runtime to collect garbage before large decodes begin; the call is only a hint.
        System.gc();
        // A fresh list, so sounds from an earlier load are dropped.
        sounds = new ArrayList<>();

        int count = list.length;

        for (int i = 0; i < count; i++) {
            asset = listS[i];
            // Any decoded name with "sound" next to an underscore is cached as raw bytes.
            if (asset.contains("_sound_") || asset.contains("sound_") || asset.contains("_sound")) {

                result = null;

                try {

                    result = AssetUtils.readBytes(context.getAssets().open(list[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                sounds.add(result);
            }
        }

        // Default scene height is the screen height; the first scaled background overwrites it.
        sceneHeight = height;

        // New lists rather than cleared ones, so code still holding the old lists keeps its data.
        sprites = new ArrayList<>();
        sparks = new ArrayList<>();
        fireworks = new ArrayList<>();
        stamps = new ArrayList<>();

        spriteBitmaps = new ArrayList<>();
        sparkBitmaps = new ArrayList<>();
        fireworkBitmaps = new ArrayList<>();
        stampBitmaps = new ArrayList<>();

        // These locals shadow the sparks, fireworks and stamps fields, which is why the code below
        // writes to the lists through this.
        boolean rain = false;
        boolean snowfall = false;
        boolean sparks = false;
        boolean fireworks = false;
        boolean stamps = false;

        // Only one effect is honoured, the first enabled in this order: rain, snowfall, sparks,
        // fireworks, stamps. With both rain and sparks on, only rain is used.
        if (prefs.getBoolean("rain_enabled", false)) {
            rain = true;
        } else if (prefs.getBoolean("snowfall_enabled", false)) {
            snowfall = true;
        } else if (prefs.getBoolean("sparks_enabled", false)) {
            sparks = true;
        } else if (prefs.getBoolean("fireworks_enabled", false)) {
            fireworks = true;
        } else if (prefs.getBoolean("stamps_enabled", false)) {
            stamps = true;
        }

        //Aspect ratio of the screen
        float aspect = (float) width / (float) height;

        float niceAspect;

        backgroundBitmaps = new ArrayList<>();
        backgroundNames = new ArrayList<>();
        spriteNames = new ArrayList<>();

        try {
            for (int i = 0; i < list.length; i++) {
                asset = listS[i];
                // A portrait screen takes backgrounds not marked _hor or _landscape, and a
                // landscape screen takes those not marked _vert or _portrait. On a square screen
                // neither test passes, so no backgrounds load.
                if (asset.contains("background")) {
                    //Skip backgrounds flagged for the other orientation
                    if ((width < height && !asset.contains("_hor") && !asset.contains("_landscape")) || (width > height && !asset.contains("_vert") && !asset.contains("_portrait"))) {

                        result = AssetUtils.readBytes(context.getAssets().open(list[i]));

                        imageStream = new ByteArrayInputStream(result);

                        // A blankstub is decoded at its own size and does not set the scene size,
                        // but it still counts toward the size() == 1 checks, so if it comes first
                        // no background sets the scene size.
                        if (asset.contains("blankstub")) {

                            backgroundBitmaps.add(BitmapFactory.decodeStream(imageStream, null, null));
                            backgroundNames.add(asset);
                        } else {

                            BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                            // Image width-to-height ratio from the bounds-only decode above.
                            niceAspect = (float) decodeOptions.outWidth / (float) decodeOptions.outHeight;

                            try {
                                // Example: on 1080x1920 (0.5625), an 800x2000 image (0.4) is
                                // scaled to 1080x2700; if it is the first, the scene becomes
                                // 1080x2700.
                                if (aspect > niceAspect) {

                                    backgroundNames.add(asset);

                                    backgroundBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    width, (int) (width / niceAspect), true));
                                    if (backgroundBitmaps.size() == 1) {
                                        sceneWidth = width;
                                        sceneHeight = (int) (width / niceAspect);
                                    }

                                } else {

                                    backgroundNames.add(asset);

                                    // _top and _bottom pieces are scaled to sceneWidth so they
                                    // line up with the first background: with sceneWidth 2880, a
                                    // 2000x500 image becomes 2880x720.
                                    if (asset.contains("_top") || asset.contains("_bottom")) {
                                        backgroundBitmaps.add(
                                                Bitmap.createScaledBitmap(
                                                        BitmapFactory.decodeByteArray(result, 0, result.length),
                                                        sceneWidth, (int) (sceneWidth / niceAspect), true));
                                    } else {
                                        // Other backgrounds fit the screen height: on 1080x1920, a
                                        // 3000x2000 image (1.5) becomes 2880x1920, and the first
                                        // such one sets the scene to 2880x1920.
                                        backgroundBitmaps.add(
                                                Bitmap.createScaledBitmap(
                                                        BitmapFactory.decodeByteArray(result, 0, result.length),
                                                        (int) (height * niceAspect), height, true));
                                    }

                                    if (backgroundBitmaps.size() == 1) {
                                        sceneWidth = (int) (height * niceAspect);
                                        sceneHeight = height;
                                    }

                                }
                            } catch (OutOfMemoryError e) {
                                // Retry after running out of memory: the same size choices, scaled
                                // without filtering.
                                try {
                                    if (aspect > niceAspect) {

                                        backgroundNames.add(asset);

                                        backgroundBitmaps.add(
                                                Bitmap.createScaledBitmap(
                                                        BitmapFactory.decodeByteArray(result, 0, result.length),
                                                        width, (int) (width / niceAspect), false));
                                        if (backgroundBitmaps.size() == 1) {
                                            sceneWidth = width;
                                            sceneHeight = (int) (width / niceAspect);
                                        }

                                    } else {

                                        backgroundNames.add(asset);

                                        if (asset.contains("_top") || asset.contains("_bottom")) {
                                            backgroundBitmaps.add(
                                                    Bitmap.createScaledBitmap(
                                                            BitmapFactory.decodeByteArray(result, 0, result.length),
                                                            sceneWidth, (int) (sceneWidth / niceAspect), false));
                                        } else {
                                            backgroundBitmaps.add(
                                                    Bitmap.createScaledBitmap(
                                                            BitmapFactory.decodeByteArray(result, 0, result.length),
                                                            (int) (height * niceAspect), height, false));
                                        }

                                        if (backgroundBitmaps.size() == 1) {
                                            sceneWidth = (int) (height * niceAspect);
                                            sceneHeight = height;
                                        }
                                    }
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                            // Closes the stream used for the bounds decode.
                            imageStream.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from reading any background ends the whole background loop, so later
            // backgrounds are not loaded; sprite loading below still runs.
            e.printStackTrace();
        }

        try {
            for (int i = 0; i < list.length; i++) {
                asset = listS[i];
                // Sprites tagged _rain or _snowfall load only in that mode. _hor or _landscape
                // sprites load only when width >= height, and _vert or _portrait only when width
                // <= height, so a square screen accepts both. A name containing "sprite" never
                // reaches the spark, firework or stamp branch.
                if (asset.contains("sprite")) {
                    if (((!asset.contains("_rain") || rain) && (!asset.contains("_snowfall") || snowfall) &&
                            ((width >= height || (!asset.contains("_hor") && !asset.contains("_landscape"))) &&
                                    (width <= height || (!asset.contains("_vert") && !asset.contains("_portrait")))))) {

                        // The name is recorded before the read, so it is listed even if later
                        // steps fail.
                        spriteNames.add(asset);

                        result = AssetUtils.readBytes(context.getAssets().open(list[i]));

                        imageStream = new ByteArrayInputStream(result);

                        if (asset.contains("blankstub")) {
                            // A blankstub gets a config with no tokens parsed and is decoded at
                            // its own size.
                            sprites.add(new SpriteConfig());
                            try {
                                spriteBitmaps.add(BitmapFactory.decodeByteArray(result, 0, result.length));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // Screen sizes go in so gravity and wind scale to this screen.
                            SpriteConfig temp = parseSpriteConfig(asset, width, height);

                            // Keeps the decoded name so the side tokens can be tested below.
                            temp.setOriginalId(asset);

                            sprites.add(temp);

                            BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                            int percent = temp.getPercent();

                            int frames = temp.getFrames();

                            niceAspect = (float) decodeOptions.outWidth / (float) decodeOptions.outHeight;

                            // _top and _bottom sprites span the larger screen side: a 2000x400
                            // image on a 1080x1920 screen becomes 1920x384, wider than the screen.
                            if (temp.getOriginalId().contains("_top") || temp.getOriginalId().contains("_bottom")) {
                                if (width > height) {
                                    spriteBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    width, (int) (width / niceAspect), true));
                                } else {
                                    spriteBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    height, (int) (height / niceAspect), true));
                                }
                            } else if (!temp.getOriginalId().contains("_left") && !temp.getOriginalId().contains("_right")) {
                                // Find a width that divides evenly into the frames
                                for (int k = 0; k < 101; k++) {
                                    // Integer math, left to right: height h = sceneHeight *
                                    // percent / 100 and width w = h * outWidth / outHeight. Widths
                                    // w - k for k from 0 to 100 are tried, and the first that the
                                    // frame count divides exactly is used, so every frame is a
                                    // whole number of pixels. Example: sceneHeight 1920, 25
                                    // percent and a 1200x300 image give h 480, w 1920; with 7
                                    // frames, 1920 leaves 2, so k = 2 and the width is 1918 (274
                                    // per frame). With 1 to 101 frames a fit always exists; with 0
                                    // frames the quotient is infinite or NaN and never fits.
                                    if (isWholeNumber((double) (sceneHeight * percent / 100 * decodeOptions.outWidth / decodeOptions.outHeight - k) / frames)) {

                                        try {
                                            spriteBitmaps.add(
                                                    Bitmap.createScaledBitmap(
                                                            BitmapFactory.decodeByteArray(result, 0, result.length),
                                                            (percent * sceneHeight / 100) * decodeOptions.outWidth / decodeOptions.outHeight - k, (percent * sceneHeight / 100), true));
                                        } catch (IllegalArgumentException e) {
                                            // createScaledBitmap throws for a width or height of
                                            // zero or less; the error is logged and the config
                                            // stays without a bitmap.
                                            e.printStackTrace();
                                        }
                                        // Stops at the first width that fits.
                                        break;
                                    }
                                }

                            } else {
                                // _left and _right sprites fit the screen height, with width from
                                // the image ratio.
                                spriteBitmaps.add(
                                        Bitmap.createScaledBitmap(
                                                BitmapFactory.decodeByteArray(result, 0, result.length),
                                                (int) (height * niceAspect), height, true));
                            }

                            imageStream.close();
                        }
                    }
                } else if ((asset.contains("spark_") && sparks) || (asset.contains("firework_") && fireworks) || (asset.contains("stamp_") && stamps)) {
                    result = AssetUtils.readBytes(context.getAssets().open(list[i]));

                    imageStream = new ByteArrayInputStream(result);

                    SpriteConfig temp = parseSpriteConfig(asset, width, height);

                    // Fireworks and sparks are forced to the STAR particle whatever their tokens
                    // say, while stamps keep the parsed particle.
                    if (asset.contains("firework_")) {
                        temp.setParticle(ParticleType.STAR);
                        this.fireworks.add(temp);
                    } else if (asset.contains("stamp_")) {
                        this.stamps.add(temp);

                    } else {
                        temp.setParticle(ParticleType.STAR);
                        this.sparks.add(temp);
                    }


                    BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                    int percent = temp.getPercent();

                    int frames = temp.getFrames();

                    // Find a width that divides evenly into the frames
                    for (int k = 0; k < 101; k++) {
                        // The same frame-fitting width search as for sprites, also based on
                        // sceneHeight.
                        if (isWholeNumber((double) (sceneHeight * percent / 100 * decodeOptions.outWidth / decodeOptions.outHeight - k) / frames)) {

                            try {
                                if (asset.contains("firework_")) {
                                    this.fireworkBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    (percent * sceneHeight / 100) * decodeOptions.outWidth / decodeOptions.outHeight - k, (percent * sceneHeight / 100), true));

                                } else if (asset.contains("stamp_")) {
                                    this.stampBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    (percent * sceneHeight / 100) * decodeOptions.outWidth / decodeOptions.outHeight - k, (percent * sceneHeight / 100), true));

                                } else {
                                    this.sparkBitmaps.add(
                                            Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeByteArray(result, 0, result.length),
                                                    (percent * sceneHeight / 100) * decodeOptions.outWidth / decodeOptions.outHeight - k, (percent * sceneHeight / 100), true));

                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }


                    // Closes the stream used for the bounds decode.
                    imageStream.close();

                }

            }
        } catch (IOException e) {
            // An IOException from any sprite or effect asset ends this loop early; the method
            // still returns true.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns the first asset whose decoded name contains "fog_", scaled to the screen width with
     * its height taken from the image ratio: on a 1080-wide screen a 2000x1000 image becomes
     * 1080x540. A failed scale moves to the next fog asset, and null comes back if none succeeds.
     */
    public Bitmap loadFogBitmap(Context context, int width, int height) {
        decodeOptions.inJustDecodeBounds = true;

        String[] list = null;
        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        int count = list.length;

        for (int i = 0; i < count; i++) {
            String asset = list[i];
            String name = AssetUtils.decodeName(asset);
            if (name.contains("fog_")) {
                byte[] result = null;
                try {
                    result = AssetUtils.readBytes(context.getAssets().open(asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageStream = new ByteArrayInputStream(result);

                // Bounds-only decode to get the image ratio.
                BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                float niceAspect = (float) decodeOptions.outWidth / (float) decodeOptions.outHeight;

                try {
                    return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(result, 0, result.length), width, (int) (width / niceAspect), true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the first asset whose decoded name contains id and is not marked for the other
     * orientation. Ids shorter than two characters, and square screens (where neither orientation
     * test passes), give null. _top and _bottom images are scaled to the screen width only. All
     * others are scaled to cover the screen and cropped to exactly width x height around the
     * centre of the overflowing axis.
     */
    public Bitmap loadMatchingBitmap(Context context, String id, int width, int height) {

        if (id.length() >= 2) {

            if (width < height) {
                // Every "_hor" in the id becomes "_vert" on a portrait screen, so a landscape id
                // finds its portrait counterpart.
                id = id.replace("_hor", "_vert");
            }
            String asset;
            String[] list = null;
            try {
                list = context.getAssets().list("");
            } catch (IOException e) {
                e.printStackTrace();
            }

            decodeOptions.inJustDecodeBounds = true;

            float niceAspect;

            int count = list.length;

            for (int i = 0; i < count; i++) {
                asset = list[i];
                String name = AssetUtils.decodeName(asset);
                // Landscape screens skip names marked _vert, and portrait screens skip names
                // marked _hor.
                if (name.contains(id) && (((width > height) && !name.contains("_vert")) || ((width < height) && !name.contains("_hor")))) {
                    byte[] result = null;
                    try {
                        result = AssetUtils.readBytes(context.getAssets().open(asset));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imageStream = new ByteArrayInputStream(result);

                    BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                    float aspect = (float) width / (float) height;
                    // Example: on 1920x1080 (1.778), a 2000x1000 image (2.0) takes the else
                    // branch, scales to 2160x1080 and is cropped from x = (2160 - 1920) / 2 = 120
                    // to get 1920x1080.
                    niceAspect = (float) decodeOptions.outWidth / (float) decodeOptions.outHeight;

                    Bitmap scaled;

                    try {
                        //This is a matching image, just resize.
                        if (name.contains("_bottom") || name.contains("_top")) {
                            // Strip images keep their own ratio at full screen width and are not
                            // cropped.
                            scaled = BitmapFactory.decodeByteArray(result, 0, result.length);
                            return Bitmap.createScaledBitmap(scaled, width, (int) (width / niceAspect), true);
                        }
                        try {
                            if (aspect > niceAspect) {
                                scaled = BitmapFactory.decodeByteArray(result, 0, result.length);
                                scaled = Bitmap.createScaledBitmap(scaled, width, (int) (width / niceAspect), true);
                                return Bitmap.createBitmap(scaled, 0, (int) ((width / niceAspect) - height) / 2, width, height);
                            } else {
                                scaled = BitmapFactory.decodeByteArray(result, 0, result.length);
                                scaled = Bitmap.createScaledBitmap(scaled, (int) (height * niceAspect), height, true);
                                return Bitmap.createBitmap(scaled, (int) ((height * niceAspect) - width) / 2, 0, width, height);
                            }
                        } catch (OutOfMemoryError e) {
                            // Retry after running out of memory: the same sizes and crop, scaled
                            // without filtering.
                            try {
                                if (aspect > niceAspect) {
                                    scaled = BitmapFactory.decodeByteArray(result, 0, result.length);
                                    scaled = Bitmap.createScaledBitmap(scaled, width, (int) (width / niceAspect), false);
                                    return Bitmap.createBitmap(scaled, 0, (int) ((width / niceAspect) - height) / 2, width, height);
                                } else {
                                    scaled = BitmapFactory.decodeByteArray(result, 0, result.length);
                                    scaled = Bitmap.createScaledBitmap(scaled, (int) (height * niceAspect), height, false);
                                    return Bitmap.createBitmap(scaled, (int) ((height * niceAspect) - width) / 2, 0, width, height);
                                }
                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // A bad size or crop is logged and the search goes on to the next matching
                        // asset.
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * When a player exists, it is stopped if playing and then released, and soundPlaying is
     * cleared even if the player threw IllegalStateException, which is logged. Returns true then,
     * and false only when player is null.
     */
    public boolean stopSound() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    player.stop();
                }
                player.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            soundPlaying = false;
            return true;
        }

        return false;
    }

    /**
     * Swaps the sprite, stamp and background bitmap lists for new empty ones and drops the cached
     * sounds, so playRandomSound returns false until the next loadScene. Bitmaps are not recycled
     * here, so their memory is freed only once nothing else refers to them. Configs, names, and
     * spark and firework bitmaps are left as they are.
     */
    public void clear() {

        spriteBitmaps = new ArrayList<>();
        stampBitmaps = new ArrayList<>();
        backgroundBitmaps = new ArrayList<>();
        // New options drop the bounds from the last decode; every loader sets inJustDecodeBounds
        // again before using them.
        decodeOptions = new BitmapFactory.Options();
        sounds = null;
        // Asks the runtime to collect the dropped bitmaps and sound bytes; the call is only a
        // hint.
        System.gc();

    }
}
