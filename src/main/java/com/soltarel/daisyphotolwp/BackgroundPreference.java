package com.soltarel.daisyphotolwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;

/**
 * A background entry: its picture, its label and a check box. The checked state is kept under
 * the key like a check box's; BackgroundClickListener does the toggling.
 */
class BackgroundPreference extends Preference {
    private boolean checked;

    BackgroundPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.background_preference);
    }

    void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    boolean isChecked() {
        return checked;
    }

    void setLabel(String label) {
        setTitle(label);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(checked) : (Boolean) defaultValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((CheckBox) view.findViewById(R.id.backgroundPreference_CheckBox)).setChecked(checked);
    }
}
