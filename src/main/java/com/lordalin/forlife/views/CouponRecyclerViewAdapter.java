/*
 * Shows coupons in a RecyclerView, one inflated item_coupon row per entry of a list that the
 * adapter holds by reference and shares with its caller. Binding fills each row with a remotely
 * loaded image, the name and the short description. When the icon flag is set, the row also gets a
 * coupon type label with an icon and zeroed margins; otherwise the label is hidden. Row taps pass
 * the bound coupon to the fragment listener if one was given, and refresh replaces the list
 * contents in place before redrawing every row.
 */
package com.lordalin.forlife.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.models.Coupon;
import com.lordalin.forlife.fragments.MyCouponsListFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Coupon}
 */

public class CouponRecyclerViewAdapter extends RecyclerView.Adapter<CouponRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = CouponRecyclerViewAdapter.class.getSimpleName();
    /**
     * The caller's list itself, not a copy, so refresh and getCoupons work on this same instance.
     */
    private final List<Coupon> mCoupons;
    private final Context mContext;
    private final MyCouponsListFragment.OnCouponsListFragmentInteractionListener mListener;
    /**
     * Read on every bind to choose between the labelled layout and a hidden label; because it is
     * unboxed, it must not be null.
     */
    private final Boolean mIconBool;

    public CouponRecyclerViewAdapter(Context context,
                                       List<Coupon> coupons,
                                       MyCouponsListFragment.OnCouponsListFragmentInteractionListener listener,
                                       Boolean iconBool) {

        mContext = context;
        mCoupons = coupons;
        mListener = listener;
        mIconBool = iconBool;
    }

    @Override
    public CouponRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_coupon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CouponRecyclerViewAdapter.ViewHolder holder, int position) {
        // Stores the coupon on the holder so the click listener created below reports the item
        // bound when the tap happens, not a captured position.
        holder.mItem = mCoupons.get(position);
        Drawable defaultImg = mContext.getResources().getDrawable(R.drawable.default_detail);
        // The default image is set before the load starts and is Glide's placeholder, so the row
        // shows it until Glide delivers the remote image, and after a failed load.
        holder.mImageView.setImageDrawable(defaultImg);
        // The request URL is the fixed host string followed directly by getMainImage, with no
        // separator added between them.
        Glide.with(mContext)
                .load("https://test.rewards.example" + mCoupons.get(position).getMainImage())
                .placeholder(defaultImg)
                .into(holder.mImageView);
        holder.mNameView.setText(mCoupons.get(position).getName());
        holder.mDescriptionView.setText(mCoupons.get(position).getShortDescription());

        if(mIconBool) {
            int img = R.drawable.ic_coupon_gray;
            holder.mTypeView.setText(mContext.getString(R.string.txt_offer_type_coupon));
            Drawable drawableImage;
            // Context.getDrawable(int) exists from API 21; older devices fall back to the
            // deprecated Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableImage = mContext.getDrawable(img);

            } else {
                drawableImage = mContext.getResources().getDrawable(img);

            }
            holder.mTypeView.setCompoundDrawablesWithIntrinsicBounds(drawableImage, null, null, null);

            // The cast holds because the row was inflated with the RecyclerView as parent, which
            // gives it RecyclerView.LayoutParams; setting the params again makes the margin change
            // take effect.
            RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) holder.mView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder.mView.setLayoutParams(layoutParams);
        }else{

            holder.mTypeView.setVisibility(View.GONE);
        }

        // A new listener is set on every bind and replaces the one left from the row's previous
        // coupon.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    mListener.onCouponsItemClickListener(holder.mItem);
                }
            }
        });
    }

    public List<Coupon> getCoupons(){
        return mCoupons;
    }

    /**
     * The held list is cleared before copying, so newCoupons must be a different list object;
     * passing getCoupons() back would leave the adapter empty. notifyDataSetChanged redraws all
     * rows because no finer change is reported.
     */
    public void refresh(List<Coupon> newCoupons) {
        mCoupons.clear();
        mCoupons.addAll(newCoupons);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    /**
     * Caches the row's child views, found once by id, so binding does not search the layout again;
     * mItem changes on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mImageView;
        public final TextView mNameView;
        public final TextView mDescriptionView;
        public final TextView mTypeView;
        public Coupon mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.offer_image);
            mNameView = (TextView) view.findViewById(R.id.offer_name);
            mDescriptionView = (TextView) view.findViewById(R.id.offer_description);
            mTypeView = (TextView) view.findViewById(R.id.offer_type);

        }
    }
}
