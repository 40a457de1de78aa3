/*
 * Shows programs in a RecyclerView, each row with a logo, the owner name, a progress bar tinted in
 * the program's color and a formatted points count. The list is the caller's own instance. refresh
 * replaces its contents and shows or hides a separate empty view depending on whether the new list
 * has entries. Row taps pass the bound program to the fragment listener when one was given.
 */
package com.lordalin.forlife.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.models.Program;
import com.lordalin.forlife.fragments.ProgramListFragment;
import com.lordalin.forlife.utils.Validators;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Program}
 */

public class ProgramRecyclerViewAdapter extends RecyclerView.Adapter<ProgramRecyclerViewAdapter.ViewHolder> {

    private final List<Program> mValues;
    private final Context mContext;
    private final ProgramListFragment.OnProgramListFragmentInteractionListener mListener;
    /**
     * View outside the list that refresh shows when no programs arrive and hides otherwise; the
     * constructor does not change its initial visibility.
     */
    private final View mEmptyView;

    public ProgramRecyclerViewAdapter(Context context,
                                       List<Program> items,
                                       ProgramListFragment.OnProgramListFragmentInteractionListener listener,
                                       View emptyView) {

        mContext = context;
        mValues = items;
        mListener = listener;
        mEmptyView = emptyView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_program, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        Drawable defaultImg = mContext.getResources().getDrawable(R.drawable.default_detail);
        // A recycled row drops the logo request of the program it held before.
        Glide.clear(holder.mImageView);
        holder.mImageView.setImageDrawable(defaultImg);
        // Logos that URLUtil rejects, such as a bare path without a scheme, start no load and keep
        // the default image set above.
        if (URLUtil.isValidUrl(mValues.get(position).getLogo()))
            Glide.with(mContext)
                    .load(mValues.get(position).getLogo())
                    .placeholder(defaultImg)
                    .into(holder.mImageView);
        holder.mNameView.setText(mValues.get(position).getOwnerName());
        // ProgressBar clamps the value to its range, so a number above the bar's maximum shows as
        // a full bar.
        holder.mProgressView.setProgress(mValues.get(position).getProgressNumber());
        // SRC_IN keeps the drawable's shape but paints it in the program color, so each bar shows
        // its own program's color.
        holder.mProgressView.getProgressDrawable().
                setColorFilter(mValues.get(position).getColor(), PorterDuff.Mode.SRC_IN);
        // The points are cast to int before formatting, so any fraction is dropped, and the
        // formatted number gets a leading space and a trailing pts.
        holder.mPointsView.setText(" " + Validators.numberFormat((int) mValues.get(position).getPoints()) +
                " pts");

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    mListener.onProgramListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    public List<Program> getPrograms() {
        return mValues;
    }

    /**
     * The list is cleared in both branches, so an empty input leaves no rows and shows the empty
     * view; newPrograms must not be the held list itself, or it is emptied before the copy.
     */
    public void refresh(List<Program> newPrograms) {
        mValues.clear();
        if (newPrograms.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        } else {
            mEmptyView.setVisibility(View.GONE);
            mValues.addAll(newPrograms);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the row's views, looked up once by id; mItem is replaced on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mImageView;
        public final TextView mNameView;
        public final TextView mPointsView;
        public final ProgressBar mProgressView;
        public Program mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.program_image);
            mNameView = (TextView) view.findViewById(R.id.program_name);
            mPointsView = (TextView) view.findViewById(R.id.program_points);
            mProgressView = (ProgressBar) view.findViewById(R.id.program_progress);

        }
    }
}
