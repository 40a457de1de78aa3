/*
 * Inflates the top-ups layout and returns it, with no behaviour of its own beyond displaying that
 * view.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalin.forlife.R;

public class TopUpsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_ups, container, false);
    }
}
