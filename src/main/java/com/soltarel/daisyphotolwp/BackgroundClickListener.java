/*
 * Toggles the clicked background entry and, when it becomes checked, stores its key as
 * "listBackground"; other entries stay as they are.
 */
package com.soltarel.daisyphotolwp;

import android.content.SharedPreferences;
import android.preference.Preference;

class BackgroundClickListener implements Preference.OnPreferenceClickListener {
    final BackgroundsSettingsFragment fragment;

    BackgroundClickListener(BackgroundsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Entries are matched by key; unchecking an entry leaves the stored key in place.
        for (BackgroundPreference background : fragment.backgrounds) {
            if (background.getKey().equals(preference.getKey()) && background.isChecked()) {
                background.setChecked(false);
            } else if (background.getKey().equals(preference.getKey()) && !background.isChecked()) {
                background.setChecked(true);
                // Removing and committing first makes the later put a real change, so listeners
                // fire even when the same key is chosen again.
                SharedPreferences.Editor editor = fragment.sharedPref.edit();
                editor.remove("listBackground");
                editor.commit();
                editor.putString("listBackground", background.getKey());
                editor.commit();
            }
        }

        return true;
    }
}
