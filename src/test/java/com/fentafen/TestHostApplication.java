package com.fentafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric (robolectric.properties): a device always has a primary
 * external storage dir, which SourceRulesUpdater asks about at start, and answers
 * getApplicationIcon with the manifest's launcher icon, which ShareDialog pastes on its QR code.
 */
public class TestHostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(getPackageManager()).setApplicationIcon(getPackageName(), getDrawable(getApplicationInfo().icon));
    }
}
