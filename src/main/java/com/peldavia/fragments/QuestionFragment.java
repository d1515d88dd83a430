/*
 * Shows the questions in QuestionActivity.SearchResults through MyQuestionRecyclerViewAdapter. It
 * hands over that same list, so answers typed in the rows are written into those QuestionSettings
 * objects. On attach, the host activity becomes the listener when it implements the nested
 * interface, and it is released on detach.
 */
package com.peldavia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavia.QuestionActivity;
import com.peldavia.R;
import com.peldavia.fragments.data.QuestionContent;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;

import java.util.List;

/**
 * The questions of QuestionActivity.SearchResults, answered in place or through a pick list.
 */
public class QuestionFragment extends Fragment {

    /**
     * This goes to the adapter, which calls it without a null check for pick list taps and the
     * done key.
     */
    private OnListFragmentInteractionListener mListener;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The unchecked cast only retypes the list. An entry that is not a QuestionSettings fails
        // later, with ClassCastException, when its row is bound.
        view.setAdapter(new MyQuestionRecyclerViewAdapter((List<QuestionSettings>) QuestionActivity.SearchResults, mListener));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * A pick list question passes itself and its position; the done key passes null and 1.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(QuestionContent.Question item, int pos);
    }
}
