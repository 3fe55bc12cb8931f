/*
 * A fragment with no view or behavior of its own; creation only calls the Fragment default.
 */
package com.valvano.smartframe.fragment;

import android.app.Fragment;
import android.os.Bundle;

public class VideoFolderFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
