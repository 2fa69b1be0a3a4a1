package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * The order of the panel's long-tap actions, edited in DVListOrder. The order is stored as the
 * action values joined with commas, for example "1,2,3,4", and shown as the summary.
 */
public class StrPreferenceXOrder extends Preference {
    public String listedOrder;

    public StrPreferenceXOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        this.listedOrder = getPersistedString((String) defaultValue);
        setSummary(this.listedOrder);
    }

    public final void setOrderSetting(String order) {
        this.listedOrder = order;
        persistString(order);
        setSummary(order);
    }
}
