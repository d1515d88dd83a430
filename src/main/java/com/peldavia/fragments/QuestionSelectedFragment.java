/*
 * Builds one row per ItemList in QuestionActivity.SearchResultsSelected, keeping its key and
 * value, and shows them through MyQuestionSelectedRecyclerViewAdapter. On attach, the host
 * activity becomes the listener when it implements the nested interface. It receives the tapped
 * entry and is released on detach.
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
import com.peldavia.fragments.data.QuestionSelectedContent;
import com.peldavia.sdk.api.clients.communication.ItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * The pick list of QuestionActivity.SearchResultsSelected.
 */
public class QuestionSelectedFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        List<QuestionSelectedContent.QuestionSelected> items = new ArrayList<>();
        // A null source gives an empty list instead of a NullPointerException.
        if (QuestionActivity.SearchResultsSelected != null) {
            for (Object entry : QuestionActivity.SearchResultsSelected) {
                // Each entry must be an ItemList. The key is kept for the answer, and the value is
                // what the row shows.
                ItemList item = (ItemList) entry;
                items.add(new QuestionSelectedContent.QuestionSelected(item.getKey(), item.getValue()));
            }
        }
        view.setAdapter(new MyQuestionSelectedRecyclerViewAdapter(items, mListener));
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
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(QuestionSelectedContent.QuestionSelected item);
    }
}
