/*
 * Enables a SeekBarPref's seek bar only while its check box is on, saving that state as
 * "seekBarEnabled" plus its index.
 */
package com.soltarel.daisyphotolwp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

class SeekBarCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SeekBarPref pref;

    SeekBarCheckListener(SeekBarPref pref) {
        this.pref = pref;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).edit();
        pref.seekBar.setEnabled(isChecked);
        editor.putBoolean("seekBarEnabled" + pref.index, isChecked);
        // commit writes synchronously, before notifyChanged redraws the row.
        editor.commit();
        pref.notifyChanged();
    }
}
