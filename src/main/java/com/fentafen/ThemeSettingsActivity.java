/*
 * Hosts the theme settings screen and keeps its window bars in step with Theme, reapplying the
 * shared bar colors on create, on resume and on request.
 */
package com.fentafen;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeSettingsActivity extends AppCompatActivity {
    
    public static final int RESULT_THEME_CHANGED = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.applyToActivity(this);
        
        setContentView(new ThemeSettingsPage(this).getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Theme.applyToActivity(this);
    }
    
    public void refreshSystemBars() {
        Theme.applyToActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back always reports a theme change, setting MainActivity's flag and result 100 whether
        // or not anything changed.
        MainActivity.sThemeChangedFlag = true;
        
        Intent result = new Intent();
        setResult(RESULT_THEME_CHANGED, result);
        finish();
    }
}
