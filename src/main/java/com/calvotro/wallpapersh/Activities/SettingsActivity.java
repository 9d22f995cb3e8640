/*
 * Shows a toolbar whose back arrow closes the screen and a switch that both stores the user's
 * dark-mode choice and applies it at once through AppCompat's app-wide night mode. The theme is
 * chosen before the views are inflated.
 */
package com.calvotro.wallpapersh.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.Utils;

/**
 * Settings: the dark-mode switch, saved as "NIGHT_MODE"/"STATE", which SplashScreen reads at start.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        SharedPreferences preferences = getSharedPreferences("NIGHT_MODE", Context.MODE_PRIVATE);
        SwitchCompat darkMode = findViewById(R.id.dark_mode_switch);
        // When no value has been saved yet, the switch starts checked (true).
        darkMode.setChecked(preferences.getBoolean("STATE", true));
        darkMode.setOnCheckedChangeListener((button, isChecked) -> {
            // apply() writes the flag in the background. setDefaultNightMode then makes AppCompat
            // recreate the running activities, so they come back in the new theme.
            preferences.edit().putBoolean("STATE", isChecked).apply();
            AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });
    }
}
