package com.valvano.smartframe.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.adapter.SentHistoryAdapter;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.List;

/**
 * Bubble listing the names of the frames a history entry was sent to.
 */
public class CustomBubbleDialog extends BubbleDialog {
    private final LinearLayout mNames;

    public CustomBubbleDialog(Context context) {
        super(context);
        mNames = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_bubble_frames, null);
        setBubbleContentView(mNames);
    }

    /** @param frameList the frames' ids; each is shown by its name, one a line */
    public void setData(List<String> frameList) {
        // Cleared first, so another setData replaces the names instead of adding to them.
        mNames.removeAllViews();
        for (String frameId : frameList) {
            TextView name = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.item_bubble_frame, mNames, false);
            name.setText(SentHistoryAdapter.getFrameName(frameId));
            mNames.addView(name);
        }
    }
}
