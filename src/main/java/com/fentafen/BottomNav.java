/*
 * Builds a vertical LinearLayout holding a four-item BottomNavigationView colored from Theme
 * fields, and reports tab changes to one listener. The constructor applies colors, ripple, menu
 * items and the selection handler in that order. currentIndex records the selected tab; user taps
 * and setSelectedIndex both update it, and it decides whether labels are hidden. refreshTheme
 * re-reads Theme, applyDarkStyle overrides with fixed black and white colors, and
 * restoreThemeStyle goes back to the Theme colors by calling refreshTheme.
 */
package com.fentafen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

class BottomNav {
    public interface OnTabChangeListener { void onTabChange(int index); }
    private BottomNavigationView nav;
    /**
     * Starts at 0, the id of the first menu item; item ids equal tab indices, so this also serves
     * as the selected item id.
     */
    private int currentIndex = 0;
    private Context ctx;
    private OnTabChangeListener listener;
    private LinearLayout root;

    BottomNav(Context context) {
        this.ctx = context;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.surfaceContainer);
        root.setElevation(0f);

        nav = new BottomNavigationView(ctx);
        nav.setBackgroundColor(Theme.surfaceContainer);
        nav.setElevation(0f);
        nav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

        // 设置图标尺寸为24dp
        nav.setItemIconSize(Dimen.dp(24f));

        // 设置最小高度
        nav.setMinimumHeight(Dimen.dp(64f));

        updateColorStateList();
        updateRippleEffect();

        // Item ids 0 to 3 are the tab indices, so the bound of 4 in setSelectedIndex and the index
        // 2 test in updateLabelVisibility depend on this order.
        nav.getMenu().add(0, 0, 0, "首页").setIcon(getIcon("home"));
        nav.getMenu().add(0, 1, 0, "分类").setIcon(getIcon("category"));
        nav.getMenu().add(0, 2, 0, "短剧").setIcon(getIcon("play"));
        nav.getMenu().add(0, 3, 0, "我的").setIcon(getIcon("user"));

        // currentIndex and the label mode change only when a listener is set and a different tab
        // is tapped; returning true keeps the tapped item shown as selected either way.
        nav.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id != currentIndex && listener != null) {
                currentIndex = id;
                updateLabelVisibility(id);
                listener.onTabChange(id);
            }
            return true;
        });

        // Height Dimen.dp(80f) is fixed here, separate from the minimum height set above.
        nav.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Dimen.dp(80f)));
        root.addView(nav);
    }

    // 更新标签可见性：选中“短剧”时隐藏标签
    private void updateLabelVisibility(int selectedIndex) {
        // Index 2 is the third item added, so only that tab drops its labels.
        if (selectedIndex == 2) {
            nav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
        } else {
            nav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        }
    }

    private int addAlphaToColor(int color, float alpha) {
        // Alpha is scaled and clamped: 0.38f gives (int) 96.9 = 96 (0x60), so 0xFF112233 becomes
        // 0x60112233; values above 1 clamp to 255.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private void updateColorStateList() {
        // ColorStateList uses the first entry whose states match, so checked beats pressed, and
        // the disabled entry must come before the unchecked fallback to get the 38% alpha.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_focused},
                new int[] {-android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_checked}
        };
        int[] colors = new int[] {
                Theme.primary,
                Theme.primary,
                Theme.primary,
                addAlphaToColor(Theme.onSurfaceVariant, 0.38f),
                Theme.onSurfaceVariant
        };
        ColorStateList csl = new ColorStateList(states, colors);
        nav.setItemIconTintList(csl);
        nav.setItemTextColor(csl);

        // 设置指示器颜色
        nav.setItemActiveIndicatorColor(ColorStateList.valueOf(Theme.secondaryContainer));
    }

    private void updateRippleEffect() {
        // The ripple has no content and no mask; if building it throws, items fall back to a
        // transparent background.
        try {
            // 按压效果颜色：半透明主色
            android.content.res.ColorStateList rippleColor = ColorStateList.valueOf(
                    addAlphaToColor(Theme.primary, 0.2f));

            // 无遮罩、无内容的ripple效果
            android.graphics.drawable.RippleDrawable rippleDrawable =
                    new android.graphics.drawable.RippleDrawable(rippleColor, null, null);

            nav.setItemBackground(rippleDrawable);
        } catch (Exception e) {
            // 设置失败时使用透明背景
            nav.setItemBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Re-applies every Theme color to both views; a failure is only printed, leaving whatever
     * colors were already set.
     */
    void refreshTheme() {
        try {
            root.setBackgroundColor(Theme.surfaceContainer);
            nav.setBackgroundColor(Theme.surfaceContainer);
            updateColorStateList();
            updateRippleEffect();
            nav.setItemActiveIndicatorColor(ColorStateList.valueOf(Theme.secondaryContainer));
            nav.invalidate();
            root.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Drawable getIcon(String iconName) {
        try {
            // 先尝试加载mipmap资源，再尝试drawable资源
            int resId = ctx.getResources().getIdentifier(iconName, "mipmap", ctx.getPackageName());
            if (resId == 0) {
                resId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
            }

            if (resId != 0) {
                Drawable icon = ctx.getDrawable(resId);
                if (icon != null) {
                    // mutate keeps the tint applied by the nav from changing other users of the
                    // same resource drawable.
                    icon.mutate();
                    return icon;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果加载失败，返回默认的占位图标
        android.graphics.drawable.GradientDrawable placeholder = new android.graphics.drawable.GradientDrawable();
        placeholder.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        placeholder.setColor(Theme.onSurfaceVariant);
        placeholder.setSize(Dimen.dp(24f), Dimen.dp(24f));
        return placeholder;
    }

    View getView() { return root; }
    void setOnTabChangeListener(OnTabChangeListener l) { this.listener = l; }
    int getCurrentIndex() { return currentIndex; }
    void setSelectedIndex(int index) {
        // Indexes outside 0 to 3, or equal to the current tab, are ignored.
        if (index < 0 || index >= 4 || index == currentIndex) return;
        // Updated before setSelectedItemId, so if that call runs the selection handler, it sees an
        // equal id and does not notify the listener.
        currentIndex = index;
        updateLabelVisibility(index);
        nav.setSelectedItemId(index);
    }

    /**
     * Unchecked and disabled items share 0x88FFFFFF; the ripple background is left as it was.
     */
    public void applyDarkStyle() {
        root.setBackgroundColor(0xFF000000);
        nav.setBackgroundColor(0xFF000000);
        nav.setItemActiveIndicatorColor(ColorStateList.valueOf(0x33FFFFFF));
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_focused},
                new int[] {-android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_checked}
        };
        int[] colors = new int[] {
                0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                0x88FFFFFF, 0x88FFFFFF
        };
        ColorStateList csl = new ColorStateList(states, colors);
        nav.setItemIconTintList(csl);
        nav.setItemTextColor(csl);
    }

    public void restoreThemeStyle() { refreshTheme(); }
}
