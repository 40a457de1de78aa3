/*
 * Shows the user's pass barcode image and asks the embedded program list to reload its programs
 * whenever this fragment becomes visible to the user.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;

public class ProgramFragment extends Fragment {
    private static final String TAG = ProgramFragment.class.getName();

    private ImageView mPassImage;

    public ProgramFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_program, container, false);
        mPassImage = (ImageView) view.findViewById(R.id.my_pass_image);

        Glide.with(this).load(UserService.getBarcodeImagePath(getContext())).into(mPassImage);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists. In that case the child lookup finds nothing
        // and the reload is skipped.
        if (isVisibleToUser){
            Fragment programListFragment = getChildFragmentManager().findFragmentById(R.id.program_list_fragment);
            if (programListFragment != null){
                ((ProgramListFragment) programListFragment).getMyPrograms();
            }
        }
    }
}
