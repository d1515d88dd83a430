/*
 * Turns each RepositoryObject in RepositoryActivity.SearchRepoResults into a repository row with
 * its id, name, folder flag, page count and type as text. It shows the rows through
 * MyItemRepoRecyclerViewAdapter. On attach, the host activity is taken as the listener when it
 * implements the nested interface, and it is released on detach. The adapter reports row taps and
 * print actions to that listener.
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

import com.peldavia.R;
import com.peldavia.RepositoryActivity;
import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;
import com.peldavia.utils.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders and files of RepositoryActivity.SearchRepoResults.
 */
public class ItemRepoFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        List<ItemRepoContent.Item> items = new ArrayList<>();
        for (Object entry : RepositoryActivity.SearchRepoResults) {
            // Each entry must be a RepositoryObject, or the cast throws ClassCastException.
            RepositoryObject object = (RepositoryObject) entry;
            // The type is stored as the text that String.valueOf gives for it.
            items.add(new ItemRepoContent.Item(object.getId(), object.getName(), object.getIsFolder(),
                    object.getPages(), String.valueOf(object.getType())));
        }
        // The host must implement the interface, because this adapter calls the listener without
        // checking for null.
        view.setAdapter(new MyItemRepoRecyclerViewAdapter(items, mListener));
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
     * A tap on a row passes the item; the print action of a swiped row passes it with its row.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemRepoContent.Item item);

        void onListFragmentInteraction(ItemRepoContent.Item item, SwipeLayout toLeft);
    }
}
