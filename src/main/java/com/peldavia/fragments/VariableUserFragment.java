/*
 * Copies the user variables held by the functions singleton into rows of key, name and value, with
 * no default, and hands them to MyVariableUserRecyclerViewAdapter. On attach, the host activity is
 * kept as the listener while attached when it implements the nested interface. That interface has
 * no methods, so nothing is reported through it.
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
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.VariableUserContent;
import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user variables of the selected verification document, editable.
 */
public class VariableUserFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        List<VariableUserContent.UserVariable> items = new ArrayList<>();
        // A null result from the singleton gives an empty list, and the getter is read again for
        // the loop.
        if (CoreFactory.Funcs().getVerificationUserVariables() != null) {
            for (VerificationVariable variable : CoreFactory.Funcs().getVerificationUserVariables()) {
                // Each row's default value is passed as null, not taken from the variable.
                items.add(new VariableUserContent.UserVariable(variable.getKey(), variable.getName(), variable.getValue(), null));
            }
        }
        // The rows hold copies of the strings read now, so the list only reflects changes in the
        // singleton when the view is rebuilt.
        view.setAdapter(new MyVariableUserRecyclerViewAdapter(items, mListener));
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
        // Cleared so the detached activity can no longer be reached from this fragment.
        mListener = null;
    }

    /**
     * Implemented by the screen that shows the variables; the fields report nothing through it yet.
     */
    public interface OnListFragmentInteractionListener {
    }
}
