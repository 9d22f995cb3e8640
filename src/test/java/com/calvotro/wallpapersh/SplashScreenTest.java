package com.calvotro.wallpapersh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.calvotro.wallpapersh.Activities.MainActivity;
import com.calvotro.wallpapersh.Activities.SettingsActivity;
import com.calvotro.wallpapersh.Activities.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends RobolectricApp {

    private static int accent(AppCompatActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    @Test
    public void launcherAnimatesAppliesDarkModeAndOpensHomeAfterASecond() throws InterruptedException {
        assertEquals(SplashScreen.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvotro.wallpapersh").getComponent().getClassName());
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
        activities.add(controller);
        SplashScreen splash = controller.get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(splash.getColor(R.color.accent_dark), accent(splash));
        assertNotNull(splash.findViewById(R.id.image_icon).getAnimation());
        assertNotNull(splash.findViewById(R.id.app_name).getAnimation());
        assertNotNull(splash.findViewById(R.id.dev_name).getAnimation());
        controller.start().resume().visible();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        pass(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void darkModeSwitchFromTheHomeToolbarIsSavedAndKeptAtTheNextStart() throws InterruptedException {
        MainActivity home = launch(MainActivity.class, null);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ic_settings, 0);
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
        androidx.appcompat.widget.SwitchCompat darkMode = settings.findViewById(R.id.dark_mode_switch);
        assertTrue(darkMode.isChecked());

        darkMode.performClick();
        assertEquals(false, settings.getSharedPreferences("NIGHT_MODE", Context.MODE_PRIVATE).getBoolean("STATE", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        SplashScreen splash = launch(SplashScreen.class, null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(splash.getColor(R.color.accent_light), accent(splash));
    }
}
