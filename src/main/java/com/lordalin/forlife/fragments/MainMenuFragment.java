/*
 * Builds the home screen's three tabs. It fills a ViewPagerAdapter with the offers, programs and
 * top-ups fragments and their titles, sets the adapter on the ViewPager, and lets the TabLayout
 * mirror the pager.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalin.forlife.R;
import com.lordalin.forlife.views.ViewPagerAdapter;

/**
 * The home screen: offers, programs and top-ups as the pages of a tabbed ViewPager.
 */
public class MainMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.main_view_pager);

        // Uses the child fragment manager because the pages live inside this fragment and must
        // follow its lifecycle.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of the addFragment calls is the order of the pages and of their tabs.
        adapter.addFragment(new OffersFragment(), getString(R.string.tab_offers));
        adapter.addFragment(new ProgramFragment(), getString(R.string.tab_programs));
        adapter.addFragment(new TopUpsFragment(), getString(R.string.tab_top_ups));
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.main_tabs);
        // Called after setAdapter, so the tabs are created from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
