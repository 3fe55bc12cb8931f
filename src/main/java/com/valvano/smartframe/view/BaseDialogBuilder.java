/*
 * The setters only store values, and create() reads them to build a fresh Dialog each time it is
 * called. create() inflates dialog_base, hides a null title or message, inflates any custom layout
 * into the content container, and binds the left and right buttons. The listener field is read
 * when a button is clicked, not when it is bound, so a later setSingleButton or setButtons call
 * changes what an already created dialog's buttons do.
 */
package com.valvano.smartframe.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvano.ezfun2.R;

/**
 * Builds the app's plain dialog: a title, a message, an optional custom content layout and one
 * or two buttons. The single button and the left button report id -1, the right button id 1;
 * "which" is the button's index from the left (0 or 1). A button without a listener just closes
 * the dialog; with one, the listener decides whether to dismiss.
 */
public class BaseDialogBuilder {

    public interface OnBaseDialogButtonClickListener {
        void onDialogButtonClick(Context context, BaseDialogBuilder builder, Dialog dialog, int which, int id);
    }

    private final Context mContext;
    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * 0 means no custom content, since no layout resource has id 0.
     */
    private int mViewRes;
    /**
     * Null means no button was set, which hides the whole button row in create().
     */
    private CharSequence mLeftText;
    private CharSequence mRightText;
    private OnBaseDialogButtonClickListener mListener;

    public BaseDialogBuilder(Context context) {
        mContext = context;
    }

    public BaseDialogBuilder setTitle(int titleRes) {
        return setTitle(mContext.getString(titleRes));
    }

    public BaseDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BaseDialogBuilder setMessage(int messageRes) {
        return setMessage(mContext.getString(messageRes));
    }

    public BaseDialogBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    /** The custom content; its views are found with dialog.findViewById. */
    public BaseDialogBuilder setView(int layoutRes) {
        mViewRes = layoutRes;
        return this;
    }

    public BaseDialogBuilder setSingleButton(int textRes, OnBaseDialogButtonClickListener listener) {
        mLeftText = mContext.getString(textRes);
        // Clears a right button left by an earlier setButtons call, so a single-button dialog
        // never shows two.
        mRightText = null;
        mListener = listener;
        return this;
    }

    public BaseDialogBuilder setButtons(int cancelRes, int okRes, OnBaseDialogButtonClickListener listener) {
        mLeftText = mContext.getString(cancelRes);
        mRightText = mContext.getString(okRes);
        mListener = listener;
        return this;
    }

    public Dialog create() {
        final Dialog dialog = new Dialog(mContext, R.style.BaseDialogStyle);
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_base, null);

        TextView title = root.findViewById(R.id.dialog_base_title);
        title.setText(mTitle);
        // Hiding a null title removes its empty space from the layout instead of leaving a blank
        // line.
        title.setVisibility(mTitle == null ? View.GONE : View.VISIBLE);
        TextView message = root.findViewById(R.id.dialog_base_message);
        message.setText(mMessage);
        message.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);
        if (mViewRes != 0) {
            ViewGroup content = root.findViewById(R.id.dialog_base_content);
            // attachToRoot is true, so the inflated layout becomes a child of the content
            // container and is found later through dialog.findViewById.
            LayoutInflater.from(mContext).inflate(mViewRes, content, true);
        }

        // The row hides only when no button exists; with one button, bindButton hides just the
        // right one because its text is null.
        root.findViewById(R.id.dialog_base_buttons).setVisibility(mLeftText == null ? View.GONE : View.VISIBLE);
        // With setButtons, the left button (cancelRes) reports which 0 and id -1, and the right
        // button (okRes) reports which 1 and id 1.
        bindButton(dialog, (Button) root.findViewById(R.id.dialog_base_left), mLeftText, 0, -1);
        bindButton(dialog, (Button) root.findViewById(R.id.dialog_base_right), mRightText, 1, 1);

        dialog.setContentView(root);
        return dialog;
    }

    private void bindButton(final Dialog dialog, Button button, CharSequence text, final int which, final int id) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the listener set last wins; a listener that wants the
                // dialog closed must call dismiss itself.
                if (mListener == null) {
                    dialog.dismiss();
                } else {
                    mListener.onDialogButtonClick(mContext, BaseDialogBuilder.this, dialog, which, id);
                }
            }
        });
    }
}
