/*
 * Builds a vertical list of workflows from MainActivity.SearchResults and pairs each one by
 * position with an icon from the functions singleton. The rows go to MyItemRecyclerViewAdapter. On
 * attach, the host activity becomes the listener if it implements the nested interface, and the
 * adapter reports row taps to it. The listener is cleared again on detach.
 */
package com.peldavia.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavia.MainActivity;
import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemContent;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflows of MainActivity.SearchResults with their icons.
 */
public class ItemFragment extends Fragment {

    /**
     * This is null unless the host implements the interface. The adapter keeps whatever value this
     * held when the view was built.
     */
    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // icons are matched by position; a workflow without an icon shows none
        List<Drawable> icons = CoreFactory.Funcs().getWorkflowImages();
        List<ItemContent.Item> items = new ArrayList<>();
        for (int i = 0; i < MainActivity.SearchResults.size(); i++) {
            // Every entry of SearchResults must be a WorkflowSettings, or this cast throws
            // ClassCastException.
            WorkflowSettings workflow = (WorkflowSettings) MainActivity.SearchResults.get(i);
            // The id becomes text, and a missing icon becomes null. For example, three results
            // with two icons give the third row (i = 2, and 2 < 2 is false) no icon.
            items.add(new ItemContent.Item(String.valueOf(workflow.getId()), workflow.getName(),
                    icons != null && i < icons.size() ? icons.get(i) : null));
        }
        view.setAdapter(new MyItemRecyclerViewAdapter(items, mListener));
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
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemContent.Item item);
    }
}
