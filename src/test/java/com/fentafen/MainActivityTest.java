/*
 * Robolectric test of MainActivity's shell, plus two depth-first view-tree searches that the other
 * test classes call to find widgets by type or by exact text. The test climbs from the bottom
 * navigation bar to the container of the four pages. It then checks that selecting each tab leaves
 * only that tab's page visible.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsAndSwitchesPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = find(activity.getWindow().getDecorView(), BottomNavigationView.class);
        assertEquals(4, nav.getMenu().size());
        assertEquals("首页", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("我的", nav.getMenu().getItem(3).getTitle().toString());
        // The pages container is found by position, as the first child of the bar's grandparent,
        // so moving the bar or the pages in the layout breaks these casts.
        ViewGroup root = (ViewGroup) nav.getParent().getParent();
        ViewGroup pages = (ViewGroup) root.getChildAt(0);
        assertEquals(4, pages.getChildCount());
        // The loop variable is passed as a menu item id, so this relies on the four items having
        // ids 0 to 3. After each selection only page i == tab may be VISIBLE.
        for (int tab = 3; tab >= 0; tab--) {
            nav.setSelectedItemId(tab);
            for (int i = 0; i < 4; i++) assertEquals(i == tab, pages.getChildAt(i).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Pre-order depth-first search: returns v itself if it matches, otherwise the first match
     * among its children in index order, or null when nothing in the tree matches.
     */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same walk as find, but matches any TextView, subclasses such as EditText included, whose
     * text equals the string exactly. Partial matches or extra whitespace are not found.
     */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
