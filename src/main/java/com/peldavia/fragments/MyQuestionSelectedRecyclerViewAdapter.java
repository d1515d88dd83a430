/*
 * Shows each pick list entry's value in a fragment_questionselected row whose root view is itself
 * the TextView. A tap passes the whole entry, key included, to QuestionSelectedFragment's
 * listener. Rebinding a reused row replaces the item, the text and the click listener.
 */
package com.peldavia.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.fragments.data.QuestionSelectedContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link QuestionSelectedContent.QuestionSelected}.
 */
public class MyQuestionSelectedRecyclerViewAdapter extends RecyclerView.Adapter<MyQuestionSelectedRecyclerViewAdapter.ViewHolder> {

    /**
     * This is kept by reference; the fragment builds a new list each time it creates its view.
     */
    private final List<QuestionSelectedContent.QuestionSelected> mValues;
    private final QuestionSelectedFragment.OnListFragmentInteractionListener mListener;

    public MyQuestionSelectedRecyclerViewAdapter(List<QuestionSelectedContent.QuestionSelected> items,
                                                 QuestionSelectedFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_questionselected, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mValueView.setText(holder.mItem.value);
        holder.mValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host without the interface leaves the listener null, and taps then do nothing.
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
        public final TextView mValueView;
        /**
         * This is updated on every bind and read when the row is tapped, so it is always the entry
         * now shown.
         */
        public QuestionSelectedContent.QuestionSelected mItem;

        public ViewHolder(View view) {
            super(view);
            // The inflated root must be the TextView itself, or this cast throws
            // ClassCastException.
            mValueView = (TextView) view;
        }
    }
}
