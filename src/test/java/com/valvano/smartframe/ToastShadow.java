package com.valvano.smartframe;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's Toast as Android has it: makeText takes a null text (Utils.showToast makes its
 * toast that way and sets the text later), where Robolectric's own shadow throws.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Null becomes the empty text; any other text passes through unchanged to Robolectric's
        // shadow.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
