package com.peldavia.fragments;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.VariableUserContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VariableUserContent.UserVariable}.
 */
public class MyVariableUserRecyclerViewAdapter extends RecyclerView.Adapter<MyVariableUserRecyclerViewAdapter.ViewHolder>  implements View.OnClickListener {

    /**
     * Held by reference, not copied. Every watcher stores an index into this same list, so its
     * order must stay fixed while fields are shown.
     */
    private final List<VariableUserContent.UserVariable> mValues;
    private final VariableUserFragment.OnListFragmentInteractionListener mListener;

    public MyVariableUserRecyclerViewAdapter(List<VariableUserContent.UserVariable> items, VariableUserFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -- The first paramter to inflate specifies the xml layout for each variable element
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_variable_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position must be inside mValues; every lookup below uses the same index.
        Log.d("Convert+ShareMobile", "MyVariableUserRecy >> Creation User Variable Field: " + mValues.get(position).key);


        // The text field sits inside the TextInputLayout, so it is looked up from mNameView and
        // not from the row root.
        final EditText editText = holder.mNameView.findViewById(R.id.variable_name);
        holder.mVariable = mValues.get(position);
        // a recycled row drops the watcher of the variable it showed before, so the text set
        // below and later edits reach only this variable
        editText.removeTextChangedListener(holder.mWatcher);
        holder.mNameView.setVisibility(View.VISIBLE);
        // The key doubles as the floating hint, so each field shows which variable it fills.
        holder.mNameView.setHint(mValues.get(position).key);
        // An entered value wins over the default. If both are null, the field is emptied.
        if(mValues.get(position).value != null)
            editText.setText(mValues.get(position).value);
        else if(mValues.get(position).defvalue != null)
            editText.setText(mValues.get(position).defvalue);
        else
            editText.setText("");


        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                }
                // the action is always left to the default handling
                return false;
            }
        });


        holder.mWatcher = new CustomTextWatcher(position);
        editText.addTextChangedListener(holder.mWatcher);  // to allow for dynamic filling the UserVariable.value
        // Position-based tag, e.g. "VariableUser_0" for the first field.
        editText.setTag("VariableUser_" + position);

        // Single line with an end ellipsis keeps a long value on one row. Enter acts as an editor
        // action and adds no newline.
        editText.setSingleLine(true);
        editText.setEllipsize(TextUtils.TruncateAt.END);
    }

    // clicks on the variable fields are not handled
    @Override
    public void onClick(View v) {
    }

    @Override
    public int getItemCount() {
        // One row per variable; an empty list shows no fields.
        return mValues.size();
    }

    // this ViewHolder list will contain the fields to be filled by the user
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextInputLayout mNameView;
        public VariableUserContent.UserVariable mVariable;
        public TextWatcher mWatcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The layout must define layout_variable as a TextInputLayout, or this assignment throws.
            mNameView = view.findViewById(R.id.layout_variable);
        }

    }


    // This class is to be used with the adapter for variables, to update the variables list with every entry of the user
    private class CustomTextWatcher implements TextWatcher {
        private int variableIndex; // this is the index of the variable containing this watcher, so that we know which variable to update


        /**
         * The position is fixed when the watcher is created at bind time.
         */
        public CustomTextWatcher(int position) {
            variableIndex = position;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        /**
         * Every edit pushes the whole current text, so the stored value follows the field
         * keystroke by keystroke.
         */
        public void afterTextChanged(Editable s) {
            Log.d("Convert+ShareMobile", "MyVariableUserRecy >> EditText changed:" + s.toString() + " for User Variable: " + variableIndex);

            // Any failure is logged and swallowed so typing never breaks the list. A null selected
            // document throws in the first log line and skips the update.
            try {
                Log.d("Convert+ShareMobile", "MyVariableUserRecy >> Document selected " + CoreFactory.Funcs().getSelVeriDocument().getFileName());
                Log.d("Convert+ShareMobile", "MyVariableUserRecy >> Updating Variable User " + mValues.get(variableIndex).name);
                // User variables go through the same updateServerVariable call, keyed by key and
                // not by name.
                CoreFactory.Funcs().updateServerVariable(mValues.get(variableIndex).key, s.toString());
                Log.d("Convert+ShareMobile", "MyVariableUserRecy >> Variable value: " + s.toString());

            } catch (Exception ex) {
                Log.e("Error", "After User Variable Text changed >> Catched Exception: " + ex.getMessage());
                Log.e("Error", Log.getStackTraceString(ex));
            }
        }
    }
}
