package com.valvora.healthapp;

import android.app.Application;

import s5helper.PreferenceUtils;

/**
 * Created by Android before any activity: gives PreferenceUtils the app's preferences.
 */
public class HealthApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything reads a preference, since PreferenceUtils holds none until init
        // has run.
        PreferenceUtils.init(this);
    }
}
