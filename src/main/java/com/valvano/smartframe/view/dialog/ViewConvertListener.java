package com.valvano.smartframe.view.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fills in a NiceDialog's views. Kept in the dialog's saved state so the dialog rebuilds its
 * views after the activity is recreated; nothing is written to the parcel, so it survives only
 * while the process lives.
 */
public abstract class ViewConvertListener implements Parcelable {

    /**
     * Called on each view creation of the dialog, so it must set up every view it uses.
     */
    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
