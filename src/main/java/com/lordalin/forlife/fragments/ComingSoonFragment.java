/*
 * Shows one fixed layout and nothing else.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalin.forlife.R;

/**
 * Placeholder screen for the entries that are not ready yet.
 */
public class ComingSoonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.content_coming_soon, container, false);
    }
}
