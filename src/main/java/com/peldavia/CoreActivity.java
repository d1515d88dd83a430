package com.peldavia;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens: the toolbar's up arrow goes back.
 */
public class CoreActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
