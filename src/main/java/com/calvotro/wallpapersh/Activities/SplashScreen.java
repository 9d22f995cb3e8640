/*
 * Shows an animated splash screen after applying the stored day or night mode, then opens
 * MainActivity after one second and closes itself.
 */
package com.calvotro.wallpapersh.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.Utils;

public class SplashScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the night mode and theme apply to this screen's first
        // inflation.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        findViewById(R.id.image_icon).startAnimation(AnimationUtils.loadAnimation(this, R.anim.in_animation));
        findViewById(R.id.app_name).startAnimation(AnimationUtils.loadAnimation(this, R.anim.grid_top_to_bottom));
        findViewById(R.id.dev_name).startAnimation(AnimationUtils.loadAnimation(this, R.anim.grid_top_to_bottom));

        new Handler().postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the splash from the back stack, so pressing back in MainActivity
            // does not return here.
            this.finish();
        }, 1000);
    }

    private void setAppTheme() {
        // A missing "STATE" value defaults to true, so night mode stays on until the preference is
        // saved as false.
        if(getSharedPreferences("NIGHT_MODE", Context.MODE_PRIVATE).getBoolean("STATE", true)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        Utils.setDarkTheme(this);
    }
}
