/*
 * Shows the pending photos as full-width images stacked in a layout. Send either hands off to
 * QuestionActivity or starts a SendToServerTask with a copy of the pending list. When the task
 * ends, processUpdate empties the shared pending list and counter, then reopens main.
 */
package com.peldavia;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;

import java.util.ArrayList;

/**
 * The photos taken for the chosen workflow. Send goes on to the questions when the workflow has
 * any, else uploads the photos.
 */
public class CameraPreviewActivity extends CoreActivity implements AsyncResponseLoading {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        // The title comes from the workflow held in CoreFactory.Funcs(); it must be chosen before
        // this screen opens.
        setTitle(CoreFactory.Funcs().getWorkflow().getName());

        LinearLayout photos = findViewById(R.id.preview_photos);
        // Each pending path is decoded in list order, one ImageView per file.
        for (String file : CoreFactory.Prefs().getTakesfile()) {
            ImageView photo = new ImageView(this);
            photo.setAdjustViewBounds(true);
            photo.setImageBitmap(BitmapFactory.decodeFile(file));
            photos.addView(photo);
        }

        findViewById(R.id.preview_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one question the photos go on to QuestionActivity. Finishing here
                // keeps this preview out of the back stack.
                if (CoreFactory.Funcs().getWorkflow().getQuestionsJson().length > 0) {
                    Intent intent = new Intent(CameraPreviewActivity.this, QuestionActivity.class);
                    intent.putExtra("FromTake", true);
                    startActivity(intent);
                    finish();
                } else {
                    // The task gets a copy of the list, so clearing the shared list in
                    // processUpdate does not alter what it sends.
                    SendToServerTask send = new SendToServerTask(CameraPreviewActivity.this,
                            CoreFactory.Prefs().getNum_takePhoto(), new ArrayList<>(CoreFactory.Prefs().getTakesfile()));
                    // Routes the task's progress and end callbacks to processUpdate below.
                    send.delegate = CameraPreviewActivity.this;
                    send.execute((Void) null);
                }
            }
        });
    }

    /**
     * Progress is not shown here; at the end the pending files are cleared and main opens again.
     */
    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        // A message without an error counts as progress and is skipped. The method goes on only
        // when the message is null or an error is set.
        if (message != null && error == null) return;
        // The counter is reset together with the list, so the next capture session starts
        // numbering from 1.
        CoreFactory.Prefs().getTakesfile().clear();
        CoreFactory.Prefs().setNum_takePhoto(0);
        if (error != null) {
            Toast.makeText(this, getResources().getString(R.string.error) + " " + getResources().getString(R.string.storing), Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("calling-activity", 1);
        startActivity(intent);
        finish();
    }
}
