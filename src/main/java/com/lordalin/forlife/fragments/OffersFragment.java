/*
 * Shows a three-page swipeable set of offer lists under a pill-shaped tab bar, with the user's
 * pass barcode image above them. onCreateView builds the pager and its adapter first, then
 * attaches the tab layout, then swaps each tab for a custom pill view, then marks the first pill
 * selected. The tab steps depend on that order, because setupWithViewPager creates the tabs from
 * the adapter's pages. The nested interface declares the callback that carries a tapped offer.
 */
package com.lordalin.forlife.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.models.Offer;
import com.lordalin.forlife.views.ViewPagerAdapter;

public class OffersFragment extends Fragment {
    private static final String TAG = OffersFragment.class.getName();

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private ImageView mPassImage;

    public OffersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offers, container, false);
        mPassImage = (ImageView) view.findViewById(R.id.my_pass_image);
        mViewPager = (ViewPager) view.findViewById(R.id.tab_view_pager);
        // This must run before setupWithViewPager below; without an adapter no tabs are created,
        // and getTabAt(0..2) in setupTabIcons would return null.
        setupViewPager();
        mTabLayout = (TabLayout) view.findViewById(R.id.offers_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();
        selectFirstTab();
        // The barcode image path comes from UserService for this context, and Glide loads it into
        // the image view.
        Glide.with(this).load(UserService.getBarcodeImagePath(getContext())).into(mPassImage);
        return view;
    }

    /**
     * Indexes 0, 1 and 2 must match the order in which setupViewPager adds its pages. The left,
     * middle and right backgrounds give the row its rounded outer ends, so adding or removing a
     * page means editing this method too.
     */
    private void setupTabIcons() {
        // With a null parent, the layout parameters of the item layout's root are not applied, and
        // the tab sizes the view.
        View tabOne=LayoutInflater.from(getActivity()).inflate(R.layout.item_pill_tab,null);
        TextView tabOneText = (TextView)tabOne.findViewById(R.id.tab_text);
        tabOneText.setText(getString(R.string.btn_offers_all));
        tabOne.setBackground(getResources().getDrawable(R.drawable.tab_pill_left_background));
        mTabLayout.getTabAt(0).setCustomView(tabOne);

        View tabTwo = LayoutInflater.from(getActivity()).inflate(R.layout.item_pill_tab, null);
        TextView tabTwoText = (TextView)tabTwo.findViewById(R.id.tab_text);
        tabTwoText.setText(getString(R.string.btn_offers_nearby));
        tabTwo.setBackground(getResources().getDrawable(R.drawable.tab_pill_middle_background));
        mTabLayout.getTabAt(1).setCustomView(tabTwo);

        View tabThree = LayoutInflater.from(getActivity()).inflate(R.layout.item_pill_tab, null);
        TextView tabThreeText = (TextView)tabThree.findViewById(R.id.tab_text);
        tabThreeText.setText(getString(R.string.btn_coupons_my));
        tabThree.setBackground(getResources().getDrawable(R.drawable.tab_pill_right_background));
        mTabLayout.getTabAt(2).setCustomView(tabThree);
    }

    /**
     * getCustomView is non-null here only because setupTabIcons has already run. The selected
     * state is set directly on the first pill's view so it shows as active.
     */
    private void selectFirstTab(){
        mViewPager.setCurrentItem(0);

        mTabLayout.getTabAt(0)
                .getCustomView()
                .setSelected(true);
    }

    private void setupViewPager(){
        // Using the child fragment manager makes the three list pages nested fragments owned by
        // this fragment.
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        mViewPagerAdapter.addFragment(
                new AllOffersListFragment(),
                getString(R.string.btn_offers_all));

        mViewPagerAdapter.addFragment(
                new NearbyOffersListFragment(),
                getString(R.string.btn_offers_nearby));

        mViewPagerAdapter.addFragment(
                new MyCouponsListFragment(),
                getString(R.string.btn_coupons_my));

        mViewPager.setAdapter(mViewPagerAdapter);
        // With three pages, a limit of 2 keeps both other pages alive from any position, so none
        // is torn down while swiping.
        mViewPager.setOffscreenPageLimit(2);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnOffersListFragmentInteractionListener {
        /**
         * Receives the offer whose list item was tapped.
         */
        void onOffersItemClickListener(Offer item);
    }
}
