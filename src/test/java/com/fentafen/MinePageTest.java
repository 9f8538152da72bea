/*
 * Robolectric tests of MinePage, hosted either in a bare AppCompatActivity or inside MainActivity.
 * They cover the history and favourite lists, read from JSON files in a fixed storage folder, the
 * config address box, the share dialog's QR poster and the theme-settings round trip. The files
 * are written before host builds the page, and the list assertions right after host rely on the
 * rows already being there. Clicks go to the parent of a matched label, and the activities that
 * were started are read back through Robolectric's shadows. Tests that need the network start
 * stubs.StandInServer and poll the main looper until a new toast appears.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentafen.tvbox.TvBoxConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MinePageTest {
    /**
     * Folder holding the history file jlww.txt and favorite.txt; removeFiles deletes both after
     * each test so entries don't carry into the next one.
     */
    private static final String DIR = "/storage/emulated/0/CH工具箱/电影/";
    /**
     * Served by stubs.StandInServer; the config test expects loading it to yield at least one
     * site.
     */
    private static final String CONFIG_URL = "http://127.0.0.1/tvbox/config.json";

    @After
    public void removeFiles() {
        new File(DIR, "jlww.txt").delete();
        new File(DIR, "favorite.txt").delete();
    }

    /**
     * Creates DIR if needed and overwrites the named file with the UTF-8 bytes of json.
     */
    private static void write(String name, String json) throws Exception {
        new File(DIR).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name))) { out.write(json.getBytes("UTF-8")); }
    }

    /**
     * The one-element array hands the new MinePage back alongside the activity. The page's view
     * becomes the whole content, so decor-view searches only see MinePage.
     */
    private static AppCompatActivity host(MinePage[] page) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Theme.init(activity);
        page[0] = new MinePage(activity);
        activity.setContentView(page[0].getView());
        return activity;
    }

    /**
     * Clicks the parent of the matched label, since the row, not the label, carries the click
     * handler. Returns the next activity the host started, or null if none. assertNotNull uses the
     * text as its failure message.
     */
    private static Intent tap(AppCompatActivity activity, String text) {
        TextView tv = MainActivityTest.findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, tv);
        ((View) tv.getParent()).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void historyAndFavouritesReopenPlayActivityWhereTheyStopped() throws Exception {
        // As PlayActivity writes them: appended in order, newest last.
        write("jlww.txt", "[{\"name\":\"甲剧\",\"pic\":\"\",\"episode\":2,\"lineIndex\":1,\"lineName\":\"线路2\","
                + "\"pos\":61000,\"dur\":1200000,\"sourceName\":\"站A\",\"playMode\":\"tvbox\",\"detailUrl\":\"42\","
                + "\"lastExitTime\":1000,\"realPlayUrl\":\"http://127.0.0.1/media/a.m3u8\"},"
                + "{\"name\":\"乙片\",\"pic\":\"\",\"episode\":1,\"lineIndex\":0,\"pos\":5000,\"dur\":90000,"
                + "\"sourceName\":\"本地缓存\",\"playMode\":\"local\",\"lastExitTime\":2000,\"isLocalCache\":true,"
                + "\"localFilePath\":\"/sdcard/b.mp4\",\"localEpisodesJson\":\"[]\"}]");
        // A favourite carries favoriteTime instead of lastExitTime; its episode 4 and pos 7000
        // must come back as the episode and seekTo extras.
        write("favorite.txt", "[{\"name\":\"丙剧\",\"pic\":\"\",\"episode\":4,\"lineIndex\":2,\"pos\":7000,"
                + "\"dur\":50000,\"sourceName\":\"站B\",\"playMode\":\"tvbox\",\"detailUrl\":\"7\",\"favoriteTime\":3000}]");
        MinePage[] page = new MinePage[1];
        AppCompatActivity activity = host(page);

        TextView newest = MainActivityTest.findText(page[0].getView(), "乙片");
        // 乙片 was written last and has the later lastExitTime (2000 against 1000), so with newest
        // first it sits at index 0 of its row list.
        assertEquals(0, ((android.view.ViewGroup) newest.getParent().getParent()).indexOfChild((View) newest.getParent()));

        // The entry with isLocalCache true opens PlayActivity in local mode: localFilePath passes
        // through, episode 1 becomes currentEpisode and pos 5000 becomes seekTo.
        Intent local = tap(activity, "乙片");
        assertEquals(PlayActivity.class.getName(), local.getComponent().getClassName());
        assertTrue(local.getBooleanExtra("localMode", false));
        assertEquals("/sdcard/b.mp4", local.getStringExtra("localFilePath"));
        assertEquals(1, local.getIntExtra("currentEpisode", -1));
        assertEquals(5000L, local.getLongExtra("seekTo", 0));

        // The tvbox entry opens with no localMode extra. Its name, episode, lineIndex and pos map
        // to title, episode, lineIndex and seekTo; detailUrl, sourceName and realPlayUrl keep
        // their keys.
        Intent online = tap(activity, "甲剧");
        assertFalse(online.hasExtra("localMode"));
        assertEquals("甲剧", online.getStringExtra("title"));
        assertEquals("42", online.getStringExtra("detailUrl"));
        assertEquals("站A", online.getStringExtra("sourceName"));
        assertEquals(2, online.getIntExtra("episode", -1));
        assertEquals(1, online.getIntExtra("lineIndex", -1));
        assertEquals(61000L, online.getLongExtra("seekTo", 0));
        assertEquals("http://127.0.0.1/media/a.m3u8", online.getStringExtra("realPlayUrl"));

        Intent fav = tap(activity, "丙剧");
        assertEquals("7", fav.getStringExtra("detailUrl"));
        assertEquals(4, fav.getIntExtra("episode", -1));
        assertEquals(7000L, fav.getLongExtra("seekTo", 0));
    }

    @Test
    public void configUrlIsRefusedWhenEmptyAndOtherwiseSavedAndLoaded() throws Exception {
        // startOnce lets every test share one server; the second and third saves below fetch from
        // it.
        stubs.StandInServer.startOnce();
        MinePage[] page = new MinePage[1];
        AppCompatActivity activity = host(page);
        View root = page[0].getView();
        EditText input = MainActivityTest.find(root, EditText.class);
        View save = MainActivityTest.findText(root, "保存并加载");

        // Input of spaces only counts as empty: it is refused with a toast and nothing is written
        // to the preferences.
        input.setText("  ");
        save.performClick();
        assertEquals("请输入配置地址", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences(MinePage.PREFS_NAME, Context.MODE_PRIVATE).contains(MinePage.KEY_CONFIG_URL));

        // The load's result arrives asynchronously, so awaitToast waits until the latest toast
        // differs from the empty-input message.
        input.setText("http://127.0.0.1/tvbox/missing.json");
        save.performClick();
        assertEquals("HTTP 404", awaitToast("请输入配置地址"));

        // The preference is checked right after the click, before waiting, so the address must be
        // stored before the load finishes. The success toast then names the site count held by
        // TvBoxConfig's singleton.
        input.setText(CONFIG_URL);
        save.performClick();
        assertEquals(CONFIG_URL, activity.getSharedPreferences(MinePage.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MinePage.KEY_CONFIG_URL, ""));
        String result = awaitToast("HTTP 404");
        int sites = TvBoxConfig.getInstance().getSiteList().size();
        assertTrue(sites > 0);
        assertEquals("配置加载成功，共 " + sites + " 个站点", result);
    }

    /**
     * Polls every 100 ms for up to 300 rounds, about 30 s, idling the main looper each time so
     * posted toasts get shown. Once the latest text differs from previous, that text is returned.
     * After the limit it returns the latest text anyway, which may still equal previous and then
     * fail the caller's assertion.
     */
    private static String awaitToast(String previous) throws InterruptedException {
        String text = ShadowToast.getTextOfLatestToast();
        for (int i = 0; i < 300 && previous.equals(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            text = ShadowToast.getTextOfLatestToast();
        }
        return text;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareShowsAQrOfTheDownloadLinkAndSharesTheCardImage() throws Exception {
        // Clearing UpdateVersionChecker's cachedInfo means no version info exists yet, so the
        // first share shows the default download link.
        stubs.StandInServer.startOnce();
        StartUpWorkTest.set(UpdateVersionChecker.class, "cachedInfo", null);
        MinePage[] page = new MinePage[1];
        AppCompatActivity activity = host(page);
        View entry = (View) MainActivityTest.findText(page[0].getView(), "分享应用").getParent().getParent();
        ViewGroup root = (ViewGroup) page[0].getView();
        // The share dialog is taken as the page root's last child, captured before the first click
        // and reused for both opens.
        View shareDialog = root.getChildAt(root.getChildCount() - 1);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/download", posterText(shareDialog));

        // Once StartUpWorkTest.fetch reports 1.0.1, getDownloadUrl gives the release APK link, and
        // reopening the dialog redraws the QR with that link.
        assertEquals("1.0.1", StartUpWorkTest.fetch(activity, true));
        String link = UpdateVersionChecker.getDownloadUrl();
        assertEquals("https://updates.example/release/fentafen-1.0.1.apk", link);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, posterText(shareDialog));

        // Sharing the card starts a chooser wrapping an image/png ACTION_SEND. Its stream is a
        // content URI for share_card.png from the app's file provider.
        MainActivityTest.findText(page[0].getView(), "分享此卡片").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fentafen.myFileProvider/share_external/share_card.png", card.toString());
    }

    /** The text zxing reads off the share dialog's poster, its one bitmap, as a phone's scanner would. */
    private static String posterText(View v) throws Exception {
        // Depth-first: the first ImageView holding a BitmapDrawable is copied into an ARGB pixel
        // array and decoded. zxing throws if it finds no QR code, and null comes back only when no
        // such ImageView lies under v.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap qr = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = posterText(((ViewGroup) v).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    @Test
    public void themeChangeReachesThePagesOnReturn() {
        // MinePage is reached as page 3 of MainActivity, found the same way as in
        // MainActivityTest. The theme is forced to light first so that choosing 深色 is a real
        // change.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Theme.setThemeMode(main.get(), Theme.MODE_LIGHT);
        BottomNavigationView nav = MainActivityTest.find(main.get().getWindow().getDecorView(), BottomNavigationView.class);
        ViewGroup pages = (ViewGroup) ((ViewGroup) nav.getParent().getParent()).getChildAt(0);
        View minePage = pages.getChildAt(3);
        TextView entry = MainActivityTest.findText(minePage, "主题设置");
        ((View) entry.getParent().getParent()).performClick();
        // Tapping 主题设置 must start ThemeSettingsActivity for a result, using MinePage's request
        // code.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ThemeSettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MinePage.REQUEST_THEME_SETTINGS, request.requestCode);

        // Pausing and stopping main mirrors leaving it while settings is in front; the settings
        // screen is built from the captured intent.
        main.pause().stop();
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class, request.intent).setup().get();
        // Choosing 深色 sets Theme.isDark at once and recolours the settings screen's own content
        // root and status bar.
        MainActivityTest.findText(settings.getWindow().getDecorView(), "深色").performClick();
        assertTrue(Theme.isDark);
        ViewGroup content = settings.findViewById(android.R.id.content);
        assertEquals(Theme.background, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        assertEquals(Theme.statusBar, settings.getWindow().getStatusBarColor());
        settings.onBackPressed();
        assertEquals(ThemeSettingsActivity.RESULT_THEME_CHANGED, shadowOf(settings).getResultCode());

        // The result is never handed back to main here, so these checks pass only if MinePage
        // picks up the new Theme colours on the restart, start and resume path.
        main.restart().start().resume();
        assertEquals(Theme.background, ((ColorDrawable) minePage.getBackground()).getColor());
        assertEquals(Theme.onSurface, MainActivityTest.findText(minePage, "主题设置").getCurrentTextColor());
    }
}
