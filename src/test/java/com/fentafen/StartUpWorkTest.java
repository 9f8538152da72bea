/*
 * Robolectric tests for the work MainActivity and AboutUsActivity start: the update check, the
 * source-rules file, the saved TvBox config and the saved theme. Much of this work finishes on
 * other threads, so the tests poll with await, which idles the main looper between sleeps so
 * posted results can run. fetch turns UpdateVersionChecker's three callbacks into one string, so
 * version comparisons can be checked without any UI. newProcess clears three static fields before
 * each test, and cleanUp removes the system property and the rules file, so no test sees another
 * test's result.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.fentafen.tvbox.TvBoxConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Start-up work MainActivity starts, and the about page's manual update check. */
@RunWith(RobolectricTestRunner.class)
public class StartUpWorkTest {
    /**
     * An absolute path on emulated shared storage. The rules test writes this file and cleanUp
     * deletes it, so every test starts without it.
     */
    private static final File RULES = new File("/storage/emulated/0/CH工具箱/电影/source_rules.json");
    /**
     * A system property that sets the version the tests expect the update check to be served. When
     * it is unset, these tests expect 1.0.1.
     */
    private static final String VERSION = "stubs.update.version";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        stubs.StandInServer.startOnce();
        // Statics that live for one process; the sandbox keeps them from earlier tests.
        set(SourceRulesUpdater.class, "updateCheckDone", false);
        set(UpdateVersionChecker.class, "cachedInfo", null);
        set(TvBoxConfig.class, "instance", null);
    }

    @After
    public void cleanUp() {
        // Clearing the property brings back the default served version. Tests that set a version
        // therefore do not leak it into later tests.
        System.clearProperty(VERSION);
        RULES.delete();
    }

    @Test
    public void silentCheckAtStartOffersTheNewerServedVersion() throws Exception {
        // setup() runs the activity through resume, and that starts the silent check. The dialog
        // appears only after the worker's result is posted, which is why the next line waits.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> dialogShowing("发现新版本") != null));
        View dialog = dialogShowing("发现新版本").getWindow().getDecorView();
        assertNotNull(MainActivityTest.findText(dialog, "版本 v1.0.1 · 2025-06-01"));
        assertNotNull(MainActivityTest.findText(dialog, "稍后"));
        // The update button is expected to open the APK link with ACTION_VIEW.
        // getNextStartedActivity takes that intent off the shadow's queue.
        MainActivityTest.findText(dialog, "更新").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://updates.example/release/fentafen-1.0.1.apk", open.getDataString());
    }

    @Test
    public void silentCheckShowsNothingWhenTheServedVersionIsNotNewer() throws Exception {
        // Serving 1.0.0 makes the check report no update. The test asserts this through fetch.
        System.setProperty(VERSION, "1.0.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Queued behind the start-up check on the checker's one worker thread.
        assertEquals("none", fetch(activity, true));
        assertNull(dialogShowing("发现新版本"));
        // An up-to-date result stays silent at start. Compare the manual check on the about page,
        // which does show this toast.
        assertFalse(ShadowToast.showedToast("当前已是最新版本"));
    }

    @Test
    public void versionsCompareByNumericPartsAndOtherwiseByAnyDifference() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the installed versionName through the package manager shadow, so the comparisons
        // below start from a known base.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";
        // 1.10 against 1.9 compares 10 with 9 as numbers, so it is newer. A plain string
        // comparison would put it lower. Next, 1.9.0 equals 1.9 numerically and 1.8.12 is older,
        // so neither is offered.
        assertEquals("1.10", served(activity, "1.10"));
        assertEquals("none", served(activity, "1.9.0"));
        assertEquals("none", served(activity, "1.8.12"));
        // 1.9-beta is not purely numeric and differs from 1.9, so it is offered as an update.
        assertEquals("1.9-beta", served(activity, "1.9-beta"));
    }

    @Test
    public void aFreshResultIsReusedUnlessARefreshIsForced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A forced fetch asks the server and fills the cached result that newProcess clears.
        assertEquals("1.0.1", fetch(activity, true));
        System.setProperty(VERSION, "1.0.0");
        // An unforced fetch still returns 1.0.1 even though 1.0.0 is now served. This shows the
        // cached result answered without a new request.
        assertEquals("1.0.1", fetch(activity, false));
        // Forcing again asks the server, sees 1.0.0, and reports no update.
        assertEquals("none", fetch(activity, true));
    }

    @Test
    public void sourceRulesReplaceAnOutdatedLocalFileAtStartWithAllFilesAccess() throws Exception {
        // Grants the all-files-access app op, so the updater may write under shared storage.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        RULES.getParentFile().mkdirs();
        // A local file holding an empty JSON array stands as the outdated copy the updater should
        // replace.
        Files.write(RULES.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(await(() -> ShadowToast.showedToast("源规则已更新")));
        String served = new String(Files.readAllBytes(Paths.get("stubs/data/source_rules.json")), StandardCharsets.UTF_8);
        // The file on disk must equal the served file with its newlines removed.
        assertEquals(served.replace("\n", ""), new String(Files.readAllBytes(RULES.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutAccessItAsksOnceAndChecksOncePerProcess() throws Exception {
        // Denies the app op, so start-up has to ask for access with a dialog.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要存储权限", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's queued work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The package URI makes Settings open this app's own access page.
        assertEquals("package:com.fentafen", settings.getDataString());

        // A later launch: the mark saved before asking holds the prompt back.
        set(SourceRulesUpdater.class, "updateCheckDone", false);
        SourceRulesUpdater.checkAndUpdate(activity);
        // assertSame shows that no new dialog was built: the latest one is still the first prompt.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        // The same process with the mark gone: the once-per-process guard holds it back.
        app.getSharedPreferences("source_rules_updater", Context.MODE_PRIVATE).edit().clear().commit();
        SourceRulesUpdater.checkAndUpdate(activity);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSavedConfigUrlLoadsItsSitesAndSpiderJarAtStart() throws Exception {
        // The URL goes into MinePage's preferences before the activity is built, because start-up
        // reads it from there.
        saveConfigUrl("http://127.0.0.1/tvbox/config.json");
        Robolectric.buildActivity(MainActivity.class).setup();
        TvBoxConfig config = TvBoxConfig.getInstance();
        assertTrue(await(config::isJarLoaded));
        // The comparison is ordered, so getSiteMap must iterate its keys in exactly this order.
        assertEquals(Arrays.asList("local_json", "local_xml"), new ArrayList<>(config.getSiteMap().keySet()));
        assertEquals("http://127.0.0.1/jar/spider.jar", config.getJarUrl());
    }

    @Test
    public void aSavedConfigUrlThatFailsIsReported() throws Exception {
        saveConfigUrl("http://127.0.0.1/tvbox/missing.json");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A missing config is expected to surface as a toast carrying the HTTP status.
        assertTrue(await(() -> ShadowToast.showedToast("HTTP 404")));
    }

    @Test
    public void theSavedThemeIsAppliedAtStart() {
        Theme.setThemeMode(app, Theme.MODE_LIGHT);
        // The stored value is written after setThemeMode. So start must apply the saved dark mode,
        // not the light mode set just before.
        app.getSharedPreferences("md3_theme_prefs", Context.MODE_PRIVATE).edit().putInt("theme_mode", Theme.MODE_DARK).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Theme.isDark);
        assertEquals(Theme.statusBar, activity.getWindow().getStatusBarColor());
        // A zero result means the light-status-bar flag is off, which is expected for a dark
        // theme.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the activity's root view, and its background
        // must be the theme's background colour.
        assertEquals(Theme.background, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void manualCheckOnAboutShowsTheNewerVersion() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View root = about.getWindow().getDecorView();
        // The page's own check fills the card first; the button then reads 升级.
        assertTrue(await(() -> MainActivityTest.findText(root, "升级") != null));
        assertNotNull(MainActivityTest.findText(root, "版本 1.0.1 · 2025-06-01"));
        assertNotNull(MainActivityTest.findText(root, "修复已知问题，优化播放体验。"));
        MainActivityTest.findText(root, "升级").performClick();
        // The upgrade button opens the same new-version dialog that the silent start check shows.
        assertTrue(await(() -> dialogShowing("发现新版本") != null));
    }

    @Test
    public void manualCheckOnAboutSaysWhenTheVersionIsCurrent() throws Exception {
        System.setProperty(VERSION, "1.0.0");
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View root = about.getWindow().getDecorView();
        MainActivityTest.findText(root, "手动检测更新").performClick();
        assertTrue(await(() -> ShadowToast.showedToast("当前已是最新版本")));
        // Besides the toast, the page itself is expected to show the up-to-date text.
        assertNotNull(MainActivityTest.findText(root, "当前已是最新版本"));
        assertNull(dialogShowing("发现新版本"));
    }

    private void allFilesAccess(int mode) {
        // Robolectric's AppOpsManager records the mode for this uid and package. The updater's
        // access check then reads it back.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private void saveConfigUrl(String url) {
        app.getSharedPreferences(MinePage.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(MinePage.KEY_CONFIG_URL, url).commit();
    }

    /**
     * Sets the served version, then forces a fetch, so a cached answer cannot hide the new
     * version.
     */
    private static String served(Activity activity, String version) throws Exception {
        System.setProperty(VERSION, version);
        return fetch(activity, true);
    }

    static String fetch(Activity activity, boolean force) throws Exception {
        // An AtomicReference is used because the callback may run on a thread other than the
        // test's.
        AtomicReference<String> result = new AtomicReference<>();
        UpdateVersionChecker.fetchUpdateInfo(activity, new UpdateVersionChecker.UpdateInfoCallback() {
            @Override public void onSuccess(UpdateVersionChecker.UpdateInfo info) { result.set(info.version); }
            @Override public void onNoUpdate() { result.set("none"); }
            @Override public void onError(String error) { result.set("error " + error); }
        }, force);
        assertTrue(await(() -> result.get() != null));
        return result.get();
    }

    /**
     * The shadow's list may include dialogs that were later dismissed, so isShowing filters them
     * out. Returns null when no showing dialog contains the text.
     */
    private static Dialog dialogShowing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && MainActivityTest.findText(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so
        // callbacks posted from workers can run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the final check rather than throwing, so a timeout fails at the caller's
        // assertTrue.
        return done.getAsBoolean();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver works only for static fields. An instance field would throw here.
        f.set(null, value);
    }
}
