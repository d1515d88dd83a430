/*
 * Binds workflow rows to the fragment_item layout, showing each item's name and icon, and reports
 * a tap on the whole row to ItemFragment's listener. RecyclerView reuses views, so each bind
 * replaces the holder's item, text, image and click listener.
 */
package com.peldavia.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.fragments.data.ItemContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ItemContent.Item}.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * This is kept by reference, not copied, so later changes to the list only show after the
     * adapter is notified.
     */
    private final List<ItemContent.Item> mValues;
    private final ItemFragment.OnListFragmentInteractionListener mListener;

    public MyItemRecyclerViewAdapter(List<ItemContent.Item> items, ItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.name);
        // A null icon clears the image, so a reused row keeps no icon from its earlier item.
        holder.mIconView.setImageDrawable(holder.mItem.icon);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null when the host does not implement the interface, and taps
                // are then ignored.
                if (mListener != null) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mNameView;
        /**
         * This is set on every bind and read by the click listener at tap time, so it always names
         * the row currently shown.
         */
        public ItemContent.Item mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.item_icon);
            mNameView = view.findViewById(R.id.item_name);
        }
    }
}
