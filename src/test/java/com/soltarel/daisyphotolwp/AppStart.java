package com.soltarel.daisyphotolwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start here: does the host's part (binds the wallpaper service, gives its engine a
 * phone-sized surface, shows it, lets frames run and touches it; opens the settings and each
 * category screen) and writes what a person would see to target/start/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void wallpaper() throws Exception {
        // The host's media player needs to be told how long a sound lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        HostedEngine engine = new HostedEngine(service, 1080, 1920).show(true);
        HostedEngine.save(engine.screen, "wallpaper_photos");
        // The first fade starts on the first frame and is halfway after 25 ticks (1000 ms).
        HostedEngine.save(engine.frames(25).screen, "wallpaper_photos_crossfade");

        String[] effects = {"drops_on_glass", "misted_glass", "frozen_glass", "crash_glass", "overlay_enabled",
                "web_enabled", "rain_enabled", "snowfall_enabled", "fireworks_enabled", "sparks_enabled",
                "stamps_enabled", "mist_enabled"};
        for (String effect : effects) {
            prefs.edit().clear().putBoolean(effect, true).commit();
            // 2 s, so that sparks or fireworks left from the last effect are gone.
            engine.show(false).show(true).frames(50);
            engine.drag(300, 700, 450, 800, 600, 900, 750, 1000, 800, 1200).frames(3);
            HostedEngine.save(engine.screen, "wallpaper_" + effect);
        }

        prefs.edit().clear().putString("listBackground", "ground_sunset_vert.png").commit();
        engine.show(false).show(true).frames(2).drag(900, 1500, 600, 1500, 300, 1500).frames(1);
        HostedEngine.save(engine.screen, "wallpaper_chosen_background_panned");
        engine.show(false);
    }

    @Test
    public void settings() throws Exception {
        SettingsActivity home = Robolectric.setupActivity(SettingsActivity.class);
        save(home, "settings_home");
        ListView categories = home.findViewById(R.id.categories_ListView);
        for (WallpaperCategory category : WallpaperCategory.values()) {
            shadowOf(categories).performItemClick(category.ordinal());
            Intent intent = shadowOf(home).getNextStartedActivity();
            save(Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get(),
                    "settings_" + category.name().toLowerCase());
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        HostedEngine.save(bitmap, name);
    }
}
