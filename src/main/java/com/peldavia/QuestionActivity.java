/*
 * Shows the questions of the workflow selected in CoreFactory, lets the user answer them, checks
 * the answers and sends the taken files to the server. Question lists and pick lists load on two
 * AsyncTasks, and both report back through processFinish with a scope number: 1 adds or restores
 * QuestionFragment, and 2 swaps in QuestionSelectedFragment. A pick-list choice is written into
 * the workflow's QuestionSettings array and the question list is reloaded. The send button runs
 * checkRequiredQuestionsvalues and then SendToServerTask, whose progress arrives in processUpdate,
 * which closes the activity. Static flags and dialogs carry state between tasks, fragments and
 * rebuilt instances of the activity.
 */
package com.peldavia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.ContentFrameLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.exceptions.RegularExpressionException;
import com.peldavia.fragments.QuestionFragment;
import com.peldavia.fragments.QuestionSelectedFragment;
import com.peldavia.fragments.data.QuestionContent;
import com.peldavia.fragments.data.QuestionSelectedContent;
import com.peldavia.sdk.api.clients.QuestionType;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.tasks.AsyncResponse;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;
import com.peldavia.utils.RegularExpressionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * User selects question type, select in list (if QuestionSelected)
 * and insert answer (if Question or QuestionTyped). Send Photo and Doc to server, and goes back to Main Activity.
 */
public class QuestionActivity extends CoreActivity implements AsyncResponse, AsyncResponseLoading, QuestionFragment.OnListFragmentInteractionListener
        , QuestionSelectedFragment.OnListFragmentInteractionListener {

    /**
     * Containers for the question list and the pick list; only the pick-list container's
     * visibility is switched, together with the send button.
     */
    protected ContentFrameLayout fragmentQs=null, fragmentQsList=null;
    private QuestionsSearchTask mQuestionsSearchTask;
    private QuestionSelectedSearchTask mQuestionSelectedSearchTask;
    /**
     * progress is the indeterminate loading dialog shared by both search tasks, which dismiss it
     * when they finish; progressFTP is the horizontal bar fed by processUpdate during the upload.
     */
    public static ProgressDialog progress,progressFTP;
    /**
     * Results of the last question load and the last pick-list load, published as static fields.
     */
    public static List SearchResults, SearchResultsSelected;
    public static Context questionActivityContext;
    /**
     * fromMain, fromSelect and fromTakePhoto record how the activity was launched; active is true
     * between onStart and onStop; fromPause tells onCreate that it is rebuilding after a
     * configuration change.
     */
    public static boolean fromMain=false, active, fromSelect=false, fromTakePhoto=false, fromPause=false;
    public static boolean reloadFromSelected=false;
    /**
     * Set only by doMySearch: 0 for the first plain load after a launch from main, 1 for any other
     * load.
     */
    public static int reloadQuestions=0;
    /**
     * Position of the last tapped question; the pick-list callback writes the chosen answer into
     * the question array at this index.
     */
    public static int posSel=0;
    public static  String nameFragment;
    QuestionSelectedFragment fragmentQsS;
    public static QuestionContent.Question questionArrival=null;
    /**
     * Question whose pick list was last loaded; doMySearch reuses it to reload the same pick list
     * when that fragment is already present.
     */
    public static QuestionContent.Question questionSelArrival=null;
    public Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questionActivityContext=this;
        // Built once per activity instance; processUpdate later sets its message, maximum and
        // progress, and shows it only when the upload reports its storing step.
        progressFTP = new ProgressDialog(this);
        progressFTP.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressFTP.setTitle(getResources().getString(R.string.transfer_status));
        progressFTP.setCanceledOnTouchOutside(false);

        setContentView(R.layout.activity_question);
        setTitle(R.string.title_activity_questions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Instantiate fragments, if exist or not
        fragmentQs = findViewById(R.id.fragment_question);
        fragmentQsList =findViewById(R.id.fragment_question_selected);

        // Skipped when the activity is rebuilt after a configuration change (see onPause), which
        // keeps the static flags. A fresh start clears the last session's flags, then applies its
        // extras.
        if(!fromPause){
            Log.d("Convert+ShareMobile", "QuestionActivity >> Standard Create ");
            fromMain=false;
            fromSelect=false;
            fromTakePhoto=false;
            // The FromMain extra is removed once read, so only the first creation from that intent
            // treats it as a launch from main.
            if (getIntent().getBooleanExtra("FromMain", false) && !fromMain) {
                getIntent().removeExtra("FromMain");
                fromMain = true;
            }else if(getIntent().getBooleanExtra("FromSelect", false) && !fromSelect){
                fromSelect= true;
                fromMain=true;
                fromTakePhoto=false;
            }else{
                // A launch from the photo screen sets fromTakePhoto, which later decides whether a
                // finished upload goes back to MainActivity and where back navigation leads.
                if(getIntent().getBooleanExtra("FromTake", false) && !fromTakePhoto) {
                    fromSelect=false;
                    fromMain = true;
                    fromTakePhoto=true;
                }}
        }

        // A null query loads the question list, or reloads the pick list if that fragment was
        // restored with the activity.
        doMySearch(null); //open Questions

        send = findViewById(R.id.button_send);

        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ArrayList<String> file=new ArrayList<String>();
                // Copies each stored take-file path from preferences into the list handed to the
                // upload task.
                for(int i=0;i<CoreFactory.Prefs().getTakesfile().size();i++){
                file.add(CoreFactory.Prefs().getTakeFile(i));
                }

                // Sending starts only when every question passes validation; otherwise the failing
                // questions have already been toasted and nothing is sent.
                if(checkRequiredQuestionsvalues()) {

                    // Passes the stored photo count with the file list; the task reports back
                    // through the delegate set on the next line.
                    SendToServerTask send = new SendToServerTask(QuestionActivity.this, CoreFactory.Prefs().getNum_takePhoto(), file);
                    send.delegate = QuestionActivity.this;
                    send.execute((Void) null);
                }
            }
        });
    }

    @Override
    public void onListFragmentInteraction(QuestionContent.Question item, int pos) {
        // The tapped question and its position are kept so the pick-list callback knows which
        // question to update.
        questionArrival=item;
        posSel=pos;
        Log.d("Convert+ShareMobile","QuestionActivity >> Button Press: ");
        if (item != null) {
            // Only types 1 and 3 open a pick list; taps on other types do nothing here.
            if(item.type==1 || item.type==3) {
                closeKeyboard();
                // This dialog stays up until the pick-list task's onPostExecute or onCancelled
                // dismisses it.
                progress = ProgressDialog.show(QuestionActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);
                mQuestionSelectedSearchTask = new QuestionSelectedSearchTask(QuestionActivity.this, item);
                mQuestionSelectedSearchTask.delegate = this;
                mQuestionSelectedSearchTask.execute((Void) null);
            }

        } else if(item==null && pos==1){
            //save typed question value and move forward
            Log.d("Convert+ShareMobile","QuestionActivity >> Send Question from keyboard ");
            // A null item with position 1 is the fragment's request to send from the keyboard; it
            // copies the same file list as the send button.
            ArrayList<String> file=new ArrayList<String>();
            for(int i=0;i<CoreFactory.Prefs().getTakesfile().size();i++){
                file.add(CoreFactory.Prefs().getTakeFile(i));
            }

            if(checkRequiredQuestionsvalues()) {

                // Unlike the send button, this path always passes 1 as the count instead of the
                // stored photo count.
                SendToServerTask send = new SendToServerTask(QuestionActivity.this, 1, file);
                send.delegate = QuestionActivity.this;
                send.execute((Void) null);
                }
        }
    }

    @Override
    public void onListFragmentInteraction(QuestionSelectedContent.QuestionSelected item) {
        //CALLED WHEN USER SELECT ON LIST IN QuestionSelectedFragment
        Log.d("Convert+ShareMobile","QuestionSelectedActivity >> Button Press: ");

        // An item with a null value leaves the workflow and the screen unchanged.
        if (item.value != null) {
            Log.d("Convert+ShareMobile","QuestionSelectedActivity >> QuestionSel value: "+item.value);
            Log.d("Convert+ShareMobile","QuestionActivity >> QuestionSel key: "+item.key);
            try {

                //update answers list directly
                Log.d("Convert+ShareMobile","MyQuestionRecy >> Workflow selected "+CoreFactory.Funcs().getWorkflow().getName());
                QuestionSettings[] questions=CoreFactory.Funcs().getWorkflow().getQuestionsJson();
                Log.d("Convert+ShareMobile","MyQuestionRecy >> Updating question "+posSel);

                // posSel comes from the last tap in the question list. For example, tapping the
                // question at position 2 and then choosing an item with key "K" and value "V" sets
                // questions[2] to variable value "K" and default value "V".
                QuestionSettings selectedQuestion= questions[posSel];
                Log.d("Convert+ShareMobile","MyQuestionRecy >> Selected questions: "+selectedQuestion);
                selectedQuestion.setVariableValue(item.key);
                selectedQuestion.setDefualtValue(item.value);
                Log.d("Convert+ShareMobile","MyQuestionRecy >> Variable value: "+item.key);

                questions[posSel]=selectedQuestion;
                CoreFactory.Funcs().getWorkflow().setQuestionsJson(questions);
                Log.d("Convert+ShareMobile","MyQuestionRecy >> Update Workflows index: "+CoreFactory.Prefs().getIndexSelectedWF());
                // Writes the changed workflow back into the workflow list at the selected index so
                // the list holds the new answers as well.
                CoreFactory.Funcs().getWorkflows().set(CoreFactory.Prefs().getIndexSelectedWF(),CoreFactory.Funcs().getWorkflow());

            }catch (Exception e){
                Log.d("Error","After Text changed >> Catched Exception: "+e.getMessage());
                Log.getStackTraceString(e);

            }
            // A non-null query always runs the question task, even while the pick list is showing;
            // its scope 1 result then pops the pick list off the back stack.
            doMySearch(item.value);//reload Questions with Answer
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;

        // Only running tasks are cancelled; a cancelled question task finishes the activity in its
        // onCancelled.
        if (mQuestionsSearchTask!= null && mQuestionsSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQuestionsSearchTask.cancel(true);
        }
        if (mQuestionSelectedSearchTask != null && mQuestionSelectedSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQuestionSelectedSearchTask.cancel(true);
        }
    }


    /**
     * Chooses which task to run and sets reloadQuestions. For example, the first call
     * doMySearch(null) after a launch from main gives 0, while doMySearch("V") after a pick-list
     * choice gives 1.
     */
    private void doMySearch(String query) {

        if (query == null && fromMain) {
            reloadQuestions = 0;
        } else reloadQuestions = 1;


        progress = ProgressDialog.show(QuestionActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);

        // Present pick-list fragment plus null query means the activity was rebuilt while the pick
        // list was showing, so the pick list is reloaded for questionSelArrival.
        if (getSupportFragmentManager().findFragmentByTag("QuestionSelected_Fragment") != null && query == null) {
            //in realtà parte anche se non è record o ritorno da selezione
            mQuestionSelectedSearchTask = new QuestionSelectedSearchTask(this, questionSelArrival);
            mQuestionSelectedSearchTask.delegate = this;
            mQuestionSelectedSearchTask.execute((Void) null);
        } else {

            mQuestionsSearchTask = new QuestionsSearchTask(this, query);
            mQuestionsSearchTask.delegate = this;
            mQuestionsSearchTask.execute((Void) null);
        }
    }

    /**
     * Copies the selected workflow's questions into a list off the main thread and reports scope 1
     * to its delegate.
     */
    public class QuestionsSearchTask extends AsyncTask<Void, Void, Boolean> {
        private String mError, mQuery;
        private Context mContext;
        public AsyncResponse delegate=null;
        QuestionFragment qs=null;

        QuestionsSearchTask(Context context, String query) {
            mContext = context;
            mQuery = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<QuestionSettings> result = new ArrayList<>();
            Boolean b;

            if(!isCancelled()) {
                try {
                    Log.d("Convert+ShareMobile", "QuestionActivity >> Loading Questions");
                    QuestionSettings[] workflowSelected_questions= CoreFactory.Funcs().getWorkflow().getQuestionsJson();
                    // A workflow with no question array still ends in success with an empty list.
                    if(workflowSelected_questions==null){

                        Log.d("Convert+ShareMobile", "QuestionActivity >> No question");
                    }
                    else{
                    for (int i = 0; i < workflowSelected_questions.length; i++) {
                        Log.d("Convert+ShareMobile", "SearchableActivityQuestion >> GetQuestion " + i + ": " + workflowSelected_questions[i]);
                        result.add(workflowSelected_questions[i]);
                    }}

                    // The same list is stored in CoreFactory and in SearchResults; an exception
                    // skips both and returns false with the error text kept for the toast.
                    CoreFactory.Funcs().setQuestionSettingsList(result);
                    SearchResults = result;

                    b= true;
                } catch (Exception e) {
                    Log.d("Error", "Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    mError = e.getLocalizedMessage();
                    b= false;
                }

            }else b=false;
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The delegate is called before the dialog is dismissed, so the fragment transaction
            // is queued while the dialog is still up.
            delegate.processFinish(success,1, mError);
            progress.dismiss();

        }
        @Override
        protected void onCancelled() {
            // A cancelled question load leaves nothing to show, so the activity is closed.
            mQuestionsSearchTask = null;
            progress.dismiss();
            finish();
        }
    }


    /**
     * Loads the pick-list items for one question by workflow id and question id, and reports scope
     * 2.
     */
    public class QuestionSelectedSearchTask extends AsyncTask<Void, Void, Boolean> {
        private String mError;
        private Context mContext;
        public AsyncResponse delegate=null;
        private QuestionContent.Question mQuestion;

         QuestionSelectedSearchTask(Context context,  QuestionContent.Question question){
            mContext=context;
            mQuestion=question;
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            List<ItemList> pickList;
            Boolean b;
            if(!isCancelled()) {
                try {
                    Log.d("Convert+ShareMobile", "QuestionActivity >> QuestionSelectedSearchTask: RetrieveItemList");
                    // mQuestion must be non-null, otherwise the null dereference is caught, and
                    // the task reports failure with that exception's message.
                    pickList = CoreFactory.Funcs().retrieveItemList(CoreFactory.Funcs().getWorkflow().getId(), mQuestion.id);

                    // These statics are written only after the list arrives, so a failed load
                    // keeps the previous question and list.
                    questionSelArrival = mQuestion;
                    SearchResultsSelected = pickList;

                    b= true;

                } catch (Exception e) {
                    Log.d("Error pick list", "Catched Exception: " + e.getMessage());
                    Log.getStackTraceString(e);
                    mError = e.getLocalizedMessage();
                    b=false;
                }}
            else b=false;
            return b;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            delegate.processFinish(success,2, mError);
            progress.dismiss();
        }
        @Override
        protected void onCancelled() {
            mQuestionSelectedSearchTask = null;
            progress.dismiss();
            if(!isCancelled() && active) {
                getSupportFragmentManager().popBackStack("QuestionSelected_Fragment", getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void processFinish(Boolean output, int scope, String error){
        switch (scope) {
            //question list
            case 1:
                if (output) {
                    // Showing the questions hides the pick-list container and brings the send
                    // button back.
                    Button send = findViewById(R.id.button_send);
                    fragmentQsList.setVisibility(View.INVISIBLE);  //LIST
                    send.setVisibility(View.VISIBLE);  //BUTTON SEND

                    // With no pick list on screen, the question fragment is added on a launch from
                    // main and otherwise replaced, so a fragment already in the container is
                    // swapped out.
                    if (getSupportFragmentManager().findFragmentByTag("QuestionSelected_Fragment") == null && fromMain) {
                        // No searchable fragment, just a list
                        QuestionFragment qs = new QuestionFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_question, qs, "Question_Fragment").commit();

                    } else if (getSupportFragmentManager().findFragmentByTag("QuestionSelected_Fragment") == null && !fromMain) {
                        QuestionFragment qs = new QuestionFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_question, qs, "Question_Fragment").commit();

                    } else {
                        //come back to Question list
                        getSupportFragmentManager().popBackStack("Question_Fragment", getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
                    }
                }else{
                    Toast.makeText(QuestionActivity.this, "Error in load question"+error, Toast.LENGTH_LONG).show();
                }
                mQuestionsSearchTask=null;
                break;
            //pick list question = selection list
            case 2:
                if (output) { //questionSelectedFragment

                    fragmentQsList = findViewById(R.id.fragment_question_selected);
                    Button send=findViewById(R.id.button_send);
                    fragmentQsList.setVisibility(View.VISIBLE);  //LIST
                    // The send button is hidden while the pick list shows; onBackPressed and
                    // onPause use its visibility to tell which screen is up.
                    send.setVisibility(View.INVISIBLE);  //BUTTON SEND
                    QuestionSelectedFragment qsel = new QuestionSelectedFragment();
                    // Saved on the back stack under "Question_Fragment", so back navigation and
                    // scope 1 reloads can return to the question list.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_question, qsel, "QuestionSelected_Fragment")
                            .addToBackStack("Question_Fragment").commit();

                }else{
                    Toast.makeText(QuestionActivity.this, "Error in load pick list"+error, Toast.LENGTH_LONG).show();
                }
                mQuestionSelectedSearchTask=null;
                break;
        }
    }

    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        // The loading dialog is dismissed on every update, since progress now comes from the
        // horizontal bar.
        progress.dismiss();
        if (message != null && error==null) {
            progressFTP.setMessage(message);
            progressFTP.setMax(percentage_max);
            progressFTP.setProgress(pecentage_curr);

            // Earlier messages only set values on the hidden dialog; it appears once a message
            // contains "Prepare storing".
            if(message.contains("Prepare storing")) progressFTP.show();

        } else {
            // Both null marks a finished upload: the dialog closes, main's bottom bar shows the
            // done text, and the stored take files and photo count are reset before leaving.
            if(message==null && error==null){
            progressFTP.dismiss();
            progressFTP.cancel();
            Toast.makeText(this, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
            Log.d("Convert+ShareMobile","QuestionSelectedActivity >> Question OK");
            MainActivity.bottombar1.setText(getResources().getString(R.string.done));

            CoreFactory.Prefs().getTakesfile().clear();
            CoreFactory.Prefs().setNum_takePhoto(0);
            // After a photo session the activity starts MainActivity with calling-activity set to
            // 1; otherwise it only finishes and returns to whatever is below it.
            if( fromTakePhoto){
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("calling-activity", 1);
                startActivity(intent);
                finish();
            }else{finish(); }
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else{
                // On failure the same reset and exit happen, but main's bottom bar shows the error
                // text.
                progressFTP.dismiss();
                progressFTP.cancel();
                Toast.makeText(this, getResources().getString(R.string.error) + " " + getResources().getString(R.string.storing), Toast.LENGTH_SHORT).show();
                Log.d("Convert+ShareMobile","QuestionActivity >> Error in FTP store Document and Variables");
            MainActivity.bottombar1.setText(error);
            CoreFactory.Prefs().getTakesfile().clear();
            CoreFactory.Prefs().setNum_takePhoto(0);
            if( fromTakePhoto){
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("calling-activity", 1);
                startActivity(intent);
                finish();
            }else {finish(); }
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }
    }

    /**
     * Returns true only if no question fails. Each failing question is counted and gets its own
     * toast, so several toasts can appear for one press. A null or empty question array passes.
     */
    private boolean checkRequiredQuestionsvalues() {
        int questions_wrong = 0;
        QuestionSettings[] questions = CoreFactory.Funcs().getWorkflow().getQuestionsJson();

        if (questions != null && questions.length != 0) {

            for (int i = 0; i < questions.length; i++) {
                String value;
                // The answer is the variable value when non-empty, otherwise the default value,
                // trimmed. For example, variable "" and default " abc " give "abc".
                if (questions[i].getVariableValue() != null && questions[i].getVariableValue().isEmpty() == false)
                    value = questions[i].getVariableValue();
                else
                    value = questions[i].getDefualtValue();
                if (value != null) value = value.trim();
                //openAnswer  or picklist
                if (questions[i].isRequired() && (value == null || value.isEmpty())) {
                    Log.d("Convert+ShareMobile", "QuestionActivity >> Functions::Questions:: required question #" + i);
                    Toast.makeText(this, "[" + questions[i].getName() + "]: " + getResources().getString(R.string.missingRequiredQuestion), Toast.LENGTH_LONG).show();
                    questions_wrong++;
                } else if (questions[i].getType() == QuestionType.Typed.ordinal() && questions[i].getTypedSettings() != null) { //QuestionTyped

                    //check min length only if avalaibed value and required
                    if (questions[i].isRequired() ||  (value != null && !value.isEmpty()) ) {
                        if (value.length() < questions[i].getTypedSettings().getLengthMin()) {
                            Log.d("Convert+ShareMobile", "QuestionActivity >> Functions::Questions:: length min #" + i);
                            questions_wrong++;
                            Toast.makeText(this, "[" + questions[i].getName() + "]: " + getResources().getString(R.string.questionTyped_error_min) +
                                    ", " + getResources().getString(R.string.min) + " " + questions[i].getTypedSettings().getLengthMin(), Toast.LENGTH_LONG).show();
                        } else if (value.length() > questions[i].getTypedSettings().getLengthMax()) {
                            Log.d("Convert+ShareMobile", "QuestionActivity >> Functions::Questions:: length max #" + i);
                            questions_wrong++;
                            Toast.makeText(this, "[" + questions[i].getName() + "]: " + getResources().getString(R.string.questionTyped_error_max) +
                                    ", " + getResources().getString(R.string.max) + " " + questions[i].getTypedSettings().getLengthMax(), Toast.LENGTH_LONG).show();
                        }
                    }


                    // check if expression is fullfield OR if RequiredCheck patterns doe's mach
                    String mask = questions[i].getTypedSettings().getRegularExpression();
                    // The pattern is checked only when the mask is not blank and the question is
                    // required or has an answer, which also keeps value non-null for doMatch.
                    if (  (questions[i].isRequired() || (value != null && !value.isEmpty()))
                            && mask != null && mask.trim().isEmpty() == false && mask.length() > 0) {

                        // The shared handler is set up with the mask, used once, then released
                        // after the try block, including when the match throws.
                        RegularExpressionHandler r = com.peldavia.utils.impl.RegularExpressionHandler.getInstance();
                        boolean match;
                        try {
                            r.setMask(mask);
                            match = r.doMatch(value);
                            Log.d("Convert+ShareMobile", "Functions::Questions:: regexp-> " + match + " #" + i);
                            String example = questions[i].getTypedSettings().getExample();
                            if (match == false) {
                                Toast.makeText(this, "[" + questions[i].getName() + "]: " + getResources().getString(R.string.regEx_error) + (example != null && !example.isEmpty() ? ", " + getResources().getString(R.string.example) + ": " + example : ""), Toast.LENGTH_LONG).show();
                                questions_wrong++;
                            }
                        } catch (RegularExpressionException e) {

                            Log.d("Error", "QuestionActivity >> Catched exception: " + e.getMessage());
                            Log.d("", e.getStackTrace().toString());
                        }
                        r.releaseInstance();
                    }

                } else if (questions[i].isRequired() && (value == null || value.isEmpty())) {
                         Toast.makeText(this, "[" + questions[i].getName() + "]: " + getResources().getString(R.string.missingRequiredQuestion), Toast.LENGTH_LONG).show();
                         questions_wrong++;
                 }

            }

            if (questions_wrong != 0) return false;
            else return true;
        }else {     //questions is NULL or empty
            return true;
        }

    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the activity's window gives the same window token, so the pick-list
            // container works whichever fragment is showing.
            imm.hideSoftInputFromWindow(findViewById(R.id.fragment_question_selected).getWindowToken(), 0);
        }
    }
    //close keyboard on touch
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches that no child view consumes close the keyboard and are reported as handled.
        closeKeyboard();
        return true;
    }

    @Override
    public void onBackPressed(){
        // The superclass call runs first, so a pick list on the back stack has already been popped
        // before the checks below.
        super.onBackPressed();

        // A visible send button means the question list was showing, so back leaves the activity
        // for the screen it came from.
        if(fromSelect && send.getVisibility()!=View.INVISIBLE){
            fromSelect=false;
            Intent intent = new Intent(this, SelectActivity.class);
            intent.putExtra("call_extra_wf", "1");
            // Going back to selection lowers the stored photo count by one, undoing the count for
            // the pending take.
            CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto()-1);
            startActivity(intent);
            finish();
        }else if(fromTakePhoto && send.getVisibility()!=View.INVISIBLE){
            fromTakePhoto=false;
            Intent intent = new Intent(this, CameraPreviewActivity.class);
            intent.putExtra("call_extra_wf", "1");
            startActivity(intent);
            finish();
        }
        else {send.setVisibility(View.VISIBLE);}
    }

    @Override
    public void onPause(){
        super.onPause();
        // A configuration change rebuilds this activity while the static flags survive, so
        // setting fromPause makes the next onCreate keep them and skip the intent checks.
        if(isRecreating()) {
            fromPause=true;
        }else{
            // A normal pause brings the send button back, unless the pick list, which hides it, is
            // still on screen.
            fromPause=false;
            // With no pick-list fragment present, the question list is on screen, so its send
            // button is shown again.
            if(getSupportFragmentManager().findFragmentByTag("QuestionSelected_Fragment") == null) send.setVisibility(View.VISIBLE);}
    }

    public boolean isRecreating() {
        // Get if the activity is recreating because the configuration changed
        if(Build.VERSION.SDK_INT < 11)
            return false;

        return isChangingConfigurations();
    }

}
