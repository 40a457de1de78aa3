/*
 * Shows offers in a RecyclerView, one inflated item_offer row each, from a list held by reference
 * and shared with the caller. Binding loads each offer's remote image and fills in the name and
 * description. It then labels the row as a coupon or a reward with a matching gray icon, chosen by
 * comparing the offer type with the coupon string resource. Row taps pass the bound offer to the
 * fragment listener when one exists, and refresh swaps the list contents in place before
 * redrawing.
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
import com.lordalin.forlife.endpoint.models.Offer;
import com.lordalin.forlife.fragments.OffersFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Offer}
 */

public class OfferRecyclerViewAdapter extends RecyclerView.Adapter<OfferRecyclerViewAdapter.ViewHolder> {

    private final List<Offer> mOffers;
    private final Context mContext;
    private final OffersFragment.OnOffersListFragmentInteractionListener mListener;

    public OfferRecyclerViewAdapter(Context context,
                                       List<Offer> offers,
                                       OffersFragment.OnOffersListFragmentInteractionListener listener) {

        mContext = context;
        mOffers = offers;
        mListener = listener;
    }

    @Override
    public OfferRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Kept on the holder so the click listener reads the offer bound at the time of the tap.
        holder.mItem = mOffers.get(position);
        Drawable defaultImg = mContext.getResources().getDrawable(R.drawable.default_detail);
        // The default image stays visible until Glide delivers the remote image, and after a
        // failed load, as Glide's placeholder.
        holder.mImageView.setImageDrawable(defaultImg);
        // The request URL is the fixed host string followed directly by getMainImage, with nothing
        // inserted between them.
        Glide.with(mContext)
                .load("https://test.rewards.example" + mOffers.get(position).getMainImage())
                .placeholder(defaultImg)
                .into(holder.mImageView);
        holder.mNameView.setText(mOffers.get(position).getName());
        holder.mDescriptionView.setText(mOffers.get(position).getShortDescription());

        int img;
        // The match is exact and uses the localized coupon string, so if that string is Coupon, a
        // type of coupon falls to the reward branch; a null type throws NullPointerException here.
        if (mOffers.get(position).getType().equals(mContext.getString(R.string.txt_offer_type_coupon))) {
            img = R.drawable.ic_coupon_gray;
            holder.mTypeView.setText(mContext.getString(R.string.txt_offer_type_coupon));
        } else {
            img = R.drawable.ic_reward_gray;
            holder.mTypeView.setText(mContext.getString(R.string.txt_offer_type_reward));
        }
        Drawable drawableImage;
        // Context.getDrawable(int) needs API 21; earlier versions use the deprecated Resources
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableImage = mContext.getDrawable(img);
        }else {
            drawableImage = mContext.getResources().getDrawable(img);
        }
        // Both branches set text and icon, so a recycled row never keeps the previous offer's
        // type; the icon sits left of the label at its intrinsic size.
        holder.mTypeView.setCompoundDrawablesWithIntrinsicBounds(
                drawableImage, null,null,null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    mListener.onOffersItemClickListener(holder.mItem);
                }
            }
        });
    }

    public List<Offer> getOffers(){
        return mOffers;
    }

    /**
     * The held list is cleared before copying, so newOffers must be a different list object from
     * getOffers(), or the adapter ends up empty.
     */
    public void refresh(List<Offer> newOffers) {
        mOffers.clear();
        mOffers.addAll(newOffers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mOffers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mImageView;
        public final TextView mNameView;
        public final TextView mDescriptionView;
        public final TextView mTypeView;
        public Offer mItem;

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
