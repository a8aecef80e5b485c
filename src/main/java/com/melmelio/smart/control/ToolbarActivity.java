/*
 * onCreate fixes the order subclasses depend on: super first, then the subclass's setContentView,
 * then the lookup of R.id.toolbar, which must therefore be in that layout. Each activity owns its
 * own SnackbarManager.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melmelio.core.snackbar.SnackbarManager;

/**
 * An activity whose layout holds its own toolbar (R.id.toolbar), used as the action bar.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    public SnackbarManager mSnackbarManager = new SnackbarManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    public abstract void setContentView();

    /**
     * The identifiers of the scanners the activity needs, or null when it needs none.
     */
    public abstract String[] onRegisterScanner();
}
