/*
 * Backs a slider row with an int that is persisted on every change and restored with 10 as the
 * fallback when nothing is stored. Binding a row fills it from the preference: the picture is
 * shown or hidden, the slider gets the current value, and both slider and check box take their
 * on/off state from the "seekBarEnabled" + index key. Later slider moves come back through
 * onProgressChanged, which persists each step. The check box hands its changes to a
 * SeekBarCheckListener built around this preference.
 */
package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * A picture, a 0..100 slider persisted as an int under the key, and a check box that turns the
 * slider on or off under "seekBarEnabled" + index.
 */
public class SeekBarPref extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Points at the slider of the row bound most recently; each onBindView replaces it.
     */
    SeekBar seekBar;
    /**
     * Suffix of the "seekBarEnabled" key; left at 0 by the XML constructor.
     */
    int index;
    private Bitmap picture;
    /**
     * Stays 10 until a persisted or default value arrives, and is the fallback getPersistedInt
     * uses when nothing is stored.
     */
    private int value = 10;

    SeekBarPref(Context context, Bitmap picture, int index) {
        super(context);
        this.picture = picture;
        this.index = index;
        setLayoutResource(R.layout.seek_bar_pref);
    }

    /**
     * Inflated rows have no picture, so their ImageView is hidden.
     */
    public SeekBarPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seek_bar_pref);
    }

    /**
     * Persists without notifyChanged, so a row already on screen is not rebound.
     */
    void setValue(int value) {
        this.value = value;
        persistInt(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns 10 when the XML default is absent.
        return a.getInt(index, 10);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A default that is not an Integer fails the cast.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView image = (ImageView) view.findViewById(R.id.seekBarPref_ImageView);
        image.setImageBitmap(picture);
        image.setVisibility(picture == null ? View.GONE : View.VISIBLE);

        // An absent key counts as enabled, so every slider starts switched on.
        boolean enabled = getSharedPreferences().getBoolean("seekBarEnabled" + index, true);
        // Listeners are detached while a recycled row is filled, so it writes no other slider.
        seekBar = (SeekBar) view.findViewById(R.id.seekBarPref_SeekBar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(value);
        seekBar.setEnabled(enabled);
        seekBar.setOnSeekBarChangeListener(this);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.seekBarPref_CheckBox);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(enabled);
        checkBox.setOnCheckedChangeListener(new SeekBarCheckListener(this));
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, user or not; the bind-time setProgress stays out because
        // the listener is detached then.
        setValue(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
