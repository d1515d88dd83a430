package com.peldavia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file from the device's default folder: the preference's folder under the external
 * storage, else the app's DCIM folder. With call_extra_wf "1" (a workflow is chosen) the file goes
 * on to the questions or straight to the server, with call_extra_repo "2" it is uploaded to the
 * repository, otherwise it becomes a pending file.
 */
public class SelectActivity extends CoreActivity implements AsyncResponseLoading {
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        File folder = CoreFactory.Prefs().getLocalFolder();
        Log.d("Convert+ShareMobile", "SelectActivity >> Files of " + folder);
        files = folder.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }

        ListView list = findViewById(R.id.select_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileSelected(files[position].getPath());
            }
        });
        if (files.length == 0) {
            Toast.makeText(this, getString(R.string.no_files), Toast.LENGTH_LONG).show();
        }
    }

    private void onFileSelected(String path) {
        Log.d("Convert+ShareMobile", "SelectActivity >> Selected file: " + path);
        if ("2".equals(getIntent().getStringExtra("call_extra_repo"))) {
            // RepositoryActivity uploads the file in onCreate
            CoreFactory.Prefs().setSelectedUploadFile(path);
            Intent intent = new Intent(this, RepositoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // the selected file counts as one photo and takes the place of any dropped from the count
        List<String> pending = CoreFactory.Prefs().getTakesfile();
        pending.subList(Math.min(CoreFactory.Prefs().getNum_takePhoto(), pending.size()), pending.size()).clear();
        CoreFactory.Prefs().setTakeFiles(path);
        CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() + 1);

        if (!"1".equals(getIntent().getStringExtra("call_extra_wf"))) {
            finish();
        } else if (CoreFactory.Funcs().getWorkflow().getQuestionsJson().length > 0) {
            Intent intent = new Intent(this, QuestionActivity.class);
            intent.putExtra("FromSelect", true);
            startActivity(intent);
            finish();
        } else {
            SendToServerTask send = new SendToServerTask(this, CoreFactory.Prefs().getNum_takePhoto(),
                    new ArrayList<>(CoreFactory.Prefs().getTakesfile()));
            send.delegate = this;
            send.execute((Void) null);
        }
    }

    /**
     * Progress is not shown here; at the end the pending files are cleared and main shows the
     * outcome.
     */
    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        if (message != null && error == null) return;
        CoreFactory.Prefs().getTakesfile().clear();
        CoreFactory.Prefs().setNum_takePhoto(0);
        if (error == null) {
            Toast.makeText(this, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
            MainActivity.bottombar1.setText(getResources().getString(R.string.done));
        } else {
            Toast.makeText(this, getResources().getString(R.string.error) + " " + getResources().getString(R.string.storing), Toast.LENGTH_SHORT).show();
            MainActivity.bottombar1.setText(error);
        }
        finish();
    }
}
