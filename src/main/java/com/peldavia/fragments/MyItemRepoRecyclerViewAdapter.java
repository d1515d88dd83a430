/*
 * Binds repository rows to the fragment_itemrepo layout, whose root is a SwipeLayout holding a
 * front part and a print action. Each bind sets the name, a folder or file icon and the print
 * action's visibility, and it resets the swipe of the reused row. A tap on the front passes the
 * item to ItemRepoFragment's listener. A tap on print passes the item together with its
 * SwipeLayout.
 */
package com.peldavia.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.utils.SwipeLayout;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ItemRepoContent.Item}; a file's row
 * reveals its print action when swiped.
 */
public class MyItemRepoRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRepoRecyclerViewAdapter.ViewHolder> {

    private final List<ItemRepoContent.Item> mValues;
    private final ItemRepoFragment.OnListFragmentInteractionListener mListener;

    public MyItemRepoRecyclerViewAdapter(List<ItemRepoContent.Item> items, ItemRepoFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_itemrepo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.name);
        // Folders get the folder image and files the search image. Both cases are set on every
        // bind, so a reused row never keeps the other kind's icon.
        holder.mIconView.setImageResource(holder.mItem.isFolder ? R.drawable.general_folder_empty_image : R.drawable.search_empty_image);
        // folders have nothing to print
        holder.mPrintView.setVisibility(holder.mItem.isFolder ? View.GONE : View.VISIBLE);
        // This runs on every bind because a recycled row may still carry the swipe state of its
        // previous item.
        holder.mSwipe.reset();
        holder.mFrontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check here, so a missing listener makes this tap throw
                // NullPointerException.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
        holder.mPrintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's SwipeLayout goes along with the item, so the receiver can act on the
                // row itself.
                mListener.onListFragmentInteraction(holder.mItem, holder.mSwipe);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final SwipeLayout mSwipe;
        public final View mFrontView;
        public final View mPrintView;
        public final ImageView mIconView;
        public final TextView mNameView;
        public ItemRepoContent.Item mItem;

        public ViewHolder(View view) {
            super(view);
            // The inflated root must be a SwipeLayout, or creating the holder throws
            // ClassCastException.
            mSwipe = (SwipeLayout) view;
            mFrontView = view.findViewById(R.id.itemrepo_front);
            mPrintView = view.findViewById(R.id.itemrepo_print);
            mIconView = view.findViewById(R.id.itemrepo_icon);
            mNameView = view.findViewById(R.id.itemrepo_name);
        }
    }
}
