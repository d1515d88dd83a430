/*
 * Binds QuestionSettings to fragment_question rows. The hint is the question name, with " *" added
 * when the question is required, and the field shows the current answer. Pick and PickMulti
 * questions get a field that cannot take focus, and a tap on it passes the row's question and
 * position to QuestionFragment's listener. Other questions write each edit back into the
 * question's variable value through a TextWatcher, and report the done key as null with 1. The
 * watcher is kept on the holder so that the next bind can detach it before setting text.
 */
package com.peldavia.fragments;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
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
import com.peldavia.fragments.data.QuestionContent;
import com.peldavia.sdk.api.clients.QuestionType;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a question: open and typed answers are written
 * into the question's variable value, a pick list question opens its list.
 */
public class MyQuestionRecyclerViewAdapter extends RecyclerView.Adapter<MyQuestionRecyclerViewAdapter.ViewHolder> {

    /**
     * These are the questions themselves, edited in place: answers typed in the rows change these
     * objects.
     */
    private final List<QuestionSettings> mValues;
    private final QuestionFragment.OnListFragmentInteractionListener mListener;

    public MyQuestionRecyclerViewAdapter(List<QuestionSettings> items, QuestionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_question, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final QuestionSettings question = mValues.get(position);
        Log.d("Convert+ShareMobile", "MyQuestionRecy >> Creation Question Field: " + question.getName());
        // A new id and type pair is made on each bind, and only pick list taps pass it on.
        holder.mQuestion = new QuestionContent.Question(question.getId(), question.getType());
        // For example, a required question named Date shows the hint "Date *", and an optional one
        // shows just "Date".
        holder.mLayout.setHint(question.getName() + (question.isRequired() ? " *" : ""));

        boolean pickList = question.getType() == QuestionType.Pick.ordinal() || question.getType() == QuestionType.PickMulti.ordinal();
        // The watcher is removed before setText. Otherwise, filling a reused row would write this
        // question's text into the question the old watcher captured.
        holder.mAnswer.removeTextChangedListener(holder.mWatcher);
        // a pick list shows the chosen entry, kept as the default value
        holder.mAnswer.setText(pickList || question.getVariableValue() == null ? question.getDefualtValue() : question.getVariableValue());
        // This is set on every bind, so a reused row switches correctly between a tap-only pick
        // list field and a typed field.
        holder.mAnswer.setFocusable(!pickList);

        if (pickList) {
            holder.mAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This passes the position given at bind time along with the question.
                    mListener.onListFragmentInteraction(holder.mQuestion, position);
                }
            });
        } else {
            // Clears a pick list click listener left over on a reused row.
            holder.mAnswer.setOnClickListener(null);
            holder.mWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Every change stores the whole text, so an emptied field stores an empty
                    // string, not null.
                    question.setVariableValue(s.toString());
                }
            };
            holder.mAnswer.addTextChangedListener(holder.mWatcher);
            holder.mAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the done action is handled. Returning false leaves any other action to
                    // its default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // No question is passed here: null with 1 tells the listener the done key
                        // was pressed.
                        mListener.onListFragmentInteraction(null, 1);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextInputLayout mLayout;
        public final EditText mAnswer;
        public QuestionContent.Question mQuestion;
        /**
         * The last watcher added to mAnswer, kept so the next bind can remove it.
         */
        public TextWatcher mWatcher;

        public ViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.question_layout);
            mAnswer = view.findViewById(R.id.question_answer);
        }
    }
}
