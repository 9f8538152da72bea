package com.fentafen;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric (robolectric.properties): a device always has a primary
 * external storage dir, which SourceRulesUpdater asks about at start.
 */
public class TestHostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("sdcard");
    }
}
