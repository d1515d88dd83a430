/*
 * Runs a loop of camera captures. Each capture first becomes a pending file in
 * CoreFactory.Prefs(): the photo counter is raised, a file path is appended to the pending list,
 * and the camera app is asked to write to that path. A cancelled capture undoes both steps. When
 * the user stops, goOn either opens the preview or just finishes. The pending list and the counter
 * are shared with the preview and select screens, so they must stay in step.
 */
package com.peldavia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.peldavia.core.CoreFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes photos with the device's camera app, each one a pending file named as
 * MainActivity.takePhoto names it. With call_extra_wf "1" the photos go on to
 * CameraPreviewActivity, otherwise back to main where the pending files show.
 */
public class CameraActivity extends CoreActivity {
    /**
     * Request code for the camera; onActivityResult ignores results that carry any other code.
     */
    private static final int TAKE_PHOTO_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state means the screen is being recreated while a capture is already under way, so
        // no second capture starts and no second pending file is appended.
        if (savedInstanceState == null) {
            takePhoto();
        }
    }

    private void takePhoto() {
        // The counter goes up before the name is built, so the name carries the new count. For
        // example, a counter of 2 becomes 3 and gives a name ending in "_3". The timestamp to the
        // millisecond plus the count keeps names apart.
        CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() + 1);
        String filename_unique = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS").format(new Date()) + "_" + CoreFactory.Prefs().getNum_takePhoto();
        File folder = CoreFactory.Prefs().getLocalFolder();
        // Creates the folder when it is missing; the boolean result is ignored.
        folder.mkdirs();
        File file = new File(folder, filename_unique + ".jpg");
        Log.d("Convert+ShareMobile", "CameraActivity >> Selected file path: " + file);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a FileProvider declared for the app. getUriForFile throws if
        // the file lies outside that provider's configured paths.
        Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write the photo through the content URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // the newest pending file is the capture in flight
        CoreFactory.Prefs().setTakeFiles(file.getPath());
        // Appending the path before starting keeps "last entry = capture in flight", which the
        // cancel branch relies on.
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO_CODE) return;

        if (resultCode == RESULT_OK) {
            Log.d("Convert+ShareMobile", "CameraActivity >> Pic saved");
            // The dialog cannot be dismissed by the user. Yes loops back into takePhoto for
            // another pending file, and No leaves through goOn.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Info take photos")
                    .setMessage("Do you want to capture another photo?")
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            takePhoto();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goOn();
                        }
                    })
                    .setIcon(R.drawable.ic_adialog_camera)
                    .show();
        } else {
            // the capture in flight is dropped
            int last = CoreFactory.Prefs().getTakesfile().size() - 1;
            // The last index is the path appended by the latest takePhoto, because setTakeFiles
            // always appends. The delete result is ignored, since the camera may never have
            // created the file.
            new File(CoreFactory.Prefs().getTakeFile(last)).delete();
            CoreFactory.Prefs().getTakesfile().remove(last);
            // Undoes the increment made in takePhoto, so the next name reuses the number. For
            // example, a counter of 3 returns to 2.
            CoreFactory.Prefs().setNum_takePhoto(CoreFactory.Prefs().getNum_takePhoto() - 1);
            Log.d("Convert+ShareMobile", "CameraActivity >> Pic not saved, file remove");
            goOn();
        }
    }

    private void goOn() {
        // The preview opens only for the workflow flow, and only if a photo survives. If the first
        // capture is cancelled, the list is empty, so the screen just finishes.
        if ("1".equals(getIntent().getStringExtra("call_extra_wf")) && !CoreFactory.Prefs().getTakesfile().isEmpty()) {
            Intent intent = new Intent(this, CameraPreviewActivity.class);
            intent.putExtra("call_extra_wf", "1");
            startActivity(intent);
        }
        // Finishing in both branches keeps the camera screen off the back stack.
        finish();
    }
}
