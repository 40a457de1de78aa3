/*
 * Feeds the navigation drawer RecyclerView with text rows. Each position takes its title from the
 * given string array and its icon and background color from two fixed eight-entry tables. The
 * hosting context doubles as the click target: the constructor casts it to OnItemClickListener,
 * and each row forwards taps with its adapter position.
 */
package com.lordalin.forlife.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordalin.forlife.R;

/**
 * Provides the navigation drawer items to the RecyclerView.
 */
public class NavigationDrawerAdapter extends
        RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolderItem> {

    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * Indexed by row position alongside mDrawables, so entry i styles title i; the dataset must
     * not have more than eight titles, or binding throws ArrayIndexOutOfBoundsException.
     */
    private int[] mBackgroundColors = {
            R.color.colorMenu1, R.color.colorMenu2, R.color.colorMenu3,
            R.color.colorMenu4, R.color.colorMenu5, R.color.colorMenu6,
            R.color.colorMenu7, R.color.colorMenu8
    };

    private int[] mDrawables = {
            R.drawable.ic_nav_home, R.drawable.ic_nav_coupons, R.drawable.ic_nav_shopping_history,
            R.drawable.ic_nav_transfer_points, R.drawable.ic_nav_purchase_points,
            R.drawable.ic_nav_nearby_stores, R.drawable.ic_nav_profile,
            R.drawable.ic_nav_logout
    };

    private String[] mDataset;

    /**
     * Registers itself as the row's click listener in its constructor, so one holder handles taps
     * for whatever position it is bound to.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        // Provide a reference to the views for each data item
        private final TextView mTextView;
        private final LinearLayout mLayout;

        public ViewHolderItem(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.text_title);
            mLayout = (LinearLayout) v.findViewById(R.id.layout_nav_item);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than captured at bind, so it follows the
            // row if items move.
            int position = getAdapterPosition();
            mListener.onClick(v, position);
        }
    }

    public NavigationDrawerAdapter(String[] myDataset, Context context) {
        mContext = context;
        mDataset = myDataset;
        // The context must implement OnItemClickListener, or this cast throws ClassCastException
        // during construction.
        mListener = (OnItemClickListener) context;
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);

        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem holder, int position) {

        // Set the text for the title view
        holder.mTextView.setText(mDataset[position]);
        // Add the icon
        holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(mDrawables[position], 0, 0, 0);
        // Set the color for the background
        holder.mLayout.setBackgroundColor(mContext.getResources().getColor(mBackgroundColors[position]));
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /** Click listener for the list items */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }
}
