/*
 * Robolectric's setup drives MainActivity through create, start and resume. A tab given as a
 * system property is then chosen on the bottom navigation. Main-looper work is run in rounds for a
 * fixed time. The decor view is then walked for visible texts and drawn into a bitmap. Output goes
 * to standard out and a PNG file under target.
 */
package com.fentafen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start command's launcher (./start [tab]): Robolectric is the Android host here. Starts the
 * stand-in server, launches MainActivity, lets its loads finish, then prints the texts the screen
 * shows and writes target/start-tab&lt;N&gt;.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // startOnce allows repeated runs in one JVM without starting the server twice.
        stubs.StandInServer.startOnce();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -Dtab takes a menu item id, passed to setSelectedItemId; 0, the default, leaves the
        // first screen.
        int tab = Integer.parseInt(System.getProperty("tab", "0"));
        if (tab != 0) {
            BottomNavigationView nav = find(activity.getWindow().getDecorView(), BottomNavigationView.class);
            nav.setSelectedItemId(tab);
        }
        // 40 rounds of a 100 ms sleep then an idle of the main looper, about 4 seconds, let
        // background work finish and its posted UI updates run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // LinkedHashSet prints each text once, in the order first found.
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(root, texts);
        System.out.println("== MainActivity, tab " + tab + " ==");
        for (String t : texts) System.out.println(t);

        // Native graphics mode lets draw produce real pixels at the configured screen size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/start-tab" + tab + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void collectTexts(View v, Set<String> texts) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and blank ones are dropped.
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: returns the first match in child order, or null when none is found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
