/*
 * Shows a screen of share entries loaded from a JSON file on external storage, plus a button that
 * sends a share text through the system chooser. onCreate may redirect the config and QR image
 * paths through intent extras, then builds the views, loads the entries into shareItems and
 * renders one card per entry. A missing or unreadable config is replaced on disk by a built-in
 * default list. Entries of type "card" show a QR thumbnail and open a detail dialog. Other entries
 * open their link in a viewer app. shareItems is the single list that rendering, the share text
 * and saving all read.
 */
package com.fentafen.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fentafen.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {
    
    /**
     * Set to the activity itself in onCreate; every view, resource lookup and dp conversion
     * depends on it, so nothing may run before that assignment.
     */
    private Context ctx;
    private ScrollView scrollView;
    private LinearLayout content;
    
    // 配置路径（可配置）
    private String configPath = "/storage/emulated/0/CH工具箱/分享/分享配置.json";
    /**
     * Fallback QR image shown on "card" entries whose own qrCode is empty; may be replaced by the
     * "qr_path" extra.
     */
    private String qrPath = "/storage/emulated/0/CH工具箱/分享/分享二维码.png";
    
    /**
     * Filled by loadShareConfig or createDefaultConfig, then read by buildContent, shareApp and
     * saveShareConfig; its order is the on-screen card order.
     */
    private List<ShareItem> shareItems = new ArrayList<>();
    
    private static final String DEFAULT_CONFIG_PATH = "/storage/emulated/0/CH工具箱/分享/分享配置.json";
    private static final String DEFAULT_QR_PATH = "/storage/emulated/0/CH工具箱/分享/分享二维码.png";
    
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The order below matters: paths must be settled before loading, and content must exist
        // (initViews) before buildContent adds cards to it.
        super.onCreate(savedInstanceState);
        ctx = this;
        
        // 接收传入的配置
        String inputConfigPath = getIntent().getStringExtra("config_path");
        // Only a non-null, non-empty extra replaces the default path; an empty string keeps the
        // built-in location.
        if (inputConfigPath != null && !inputConfigPath.isEmpty()) {
            configPath = inputConfigPath;
        }
        
        String inputQrPath = getIntent().getStringExtra("qr_path");
        if (inputQrPath != null && !inputQrPath.isEmpty()) {
            qrPath = inputQrPath;
        }
        
        initViews();
        loadShareConfig();
        buildContent();
    }
    
    // ================= 数据结构 =================
    
    public static class ShareItem {
        public String title;
        public String desc;
        public String icon;
        public String link;      // 分享链接
        public String qrCode;    // 二维码路径（可选）
        public String type;      // link, card
        
        /**
         * Fields are stored as given; loadShareConfig passes empty strings for absent keys and
         * "link" for an absent type.
         */
        public ShareItem(String title, String desc, String icon, String link, String qrCode, String type) {
            this.title = title;
            this.desc = desc;
            this.icon = icon;
            this.link = link;
            this.qrCode = qrCode;
            this.type = type;
        }
    }
    
    // ================= UI 构建 =================
    
    private void initViews() {
        // A FrameLayout stacks children, so the top bar overlays the scrolling list instead of
        // pushing it down.
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Theme.surfaceContainerLow);
        
        root.addView(createTopBar());
        
        scrollView = new ScrollView(ctx);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setBackgroundColor(Theme.surfaceContainerLow);
        // Top padding equals the top bar height (status bar plus 56dp) so the first card starts
        // below the overlay; the 100dp bottom padding leaves room after the last card.
        scrollView.setPadding(0, getStatusBarHeight() + dp(56), 0, dp(100));
        // Inserted at index 0 so it is drawn beneath the top bar that was added first.
        root.addView(scrollView, 0);
        
        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        scrollView.addView(content);
        
        setContentView(root);
    }
    
    /**
     * Builds the header row: a round back button that finishes the activity and a title that takes
     * the remaining width.
     */
    private LinearLayout createTopBar() {
        int statusBarHeight = getStatusBarHeight();
        
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Top padding of the status bar height keeps the back button and title clear of the system
        // bar while the gradient still fills behind it.
        topBar.setPadding(dp(12), statusBarHeight, dp(12), dp(8));
        
        GradientDrawable topBg = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{Theme.primaryContainer, Theme.surfaceContainerLow}
        );
        topBar.setBackground(topBg);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            statusBarHeight + dp(56)
        ));
        
        FrameLayout backBtnContainer = new FrameLayout(ctx);
        backBtnContainer.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        backBtnContainer.setBackground(createCircle(Theme.primaryContainer));
        
        ImageView backBtn = new ImageView(ctx);
        // Looks up an app drawable by name and falls back to a platform icon when getDrawableId
        // returns 0.
        int id = getDrawableId("IcRoundArrowBack");
        backBtn.setImageResource(id != 0 ? id : android.R.drawable.ic_menu_revert);
        backBtn.setColorFilter(Theme.onPrimaryContainer);
        backBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(24), dp(24));
        backParams.gravity = android.view.Gravity.CENTER;
        backBtn.setLayoutParams(backParams);
        
        backBtnContainer.addView(backBtn);
        backBtnContainer.setOnClickListener(v -> finish());
        topBar.addView(backBtnContainer);
        
        TextView title = new TextView(ctx);
        title.setText("分享软件");
        title.setTextSize(22);
        title.setTextColor(Theme.onPrimaryContainer);
        title.getPaint().setFakeBoldText(true);
        
        // Zero width with weight 1 lets the title fill whatever space the back button leaves.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        titleParams.leftMargin = dp(12);
        title.setLayoutParams(titleParams);
        topBar.addView(title);
        
        return topBar;
    }
    
    /**
     * Reads the whole config file, parses it as a JSON array and turns each element into a
     * ShareItem. Any exception, including a missing element or malformed JSON, falls through to
     * createDefaultConfig.
     */
    private void loadShareConfig() {
        // Cleared first so a repeated load does not append duplicates to earlier entries.
        shareItems.clear();
        
        try {
            File configFile = new File(configPath);
            // A missing file is treated as first run: defaults are created and written out.
            if (!configFile.exists()) {
                createDefaultConfig();
                return;
            }
            
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks; JSON does not need them, so the joined text parses the
            // same as the file.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            
            // The file must hold a top-level array; an object or other value throws here and
            // triggers the default list.
            org.json.JSONArray array = new org.json.JSONArray(sb.toString());
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject item = array.getJSONObject(i);
                shareItems.add(new ShareItem(
                    item.optString("title"),
                    item.optString("desc"),
                    item.optString("icon"),
                    item.optString("link"),
                    item.optString("qrCode"),
                    item.optString("type", "link")
                ));
            }
            
        } catch (Exception e) {
            // Because createDefaultConfig saves, a config that fails to parse is overwritten on
            // disk by the default entries.
            createDefaultConfig();
        }
    }
    
    /**
     * Replaces shareItems with three fixed entries (one "card", two "link") and persists them, so
     * the next load reads the file instead of rebuilding.
     */
    private void createDefaultConfig() {
        shareItems.clear();
        
        shareItems.add(new ShareItem(
            "CH工具箱",
            "强大的影视播放工具，聚合全网资源",
            "",
            "https://example.com/download",
            "",
            "card"
        ));
        
        shareItems.add(new ShareItem(
            "官方网站",
            "访问官网获取更多信息",
            "MaterialSymbolsLanguageRounded",
            "https://example.com",
            "",
            "link"
        ));
        
        shareItems.add(new ShareItem(
            "官方交流群",
            "加入QQ群交流讨论",
            "MaterialSymbolsGroupsRounded",
            "https://qm.qq.com/xxx",
            "",
            "link"
        ));
        
        // Saving here is what turns a missing or broken config into a valid file at configPath.
        saveShareConfig();
    }
    
    /**
     * Serializes shareItems with the same keys loadShareConfig reads; errors are only printed, so
     * a failed write leaves the screen working from memory.
     */
    private void saveShareConfig() {
        try {
            org.json.JSONArray array = new org.json.JSONArray();
            for (ShareItem item : shareItems) {
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("title", item.title);
                obj.put("desc", item.desc);
                obj.put("icon", item.icon);
                obj.put("link", item.link);
                obj.put("qrCode", item.qrCode);
                obj.put("type", item.type);
                array.put(obj);
            }
            
            File file = new File(configPath);
            // Creates the folder chain first, since FileWriter fails when the parent directory
            // does not exist.
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file);
            // Indented with two spaces so the file stays readable and editable by hand.
            writer.write(array.toString(2));
            writer.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the list from scratch: all old views are removed, one card is added per entry in
     * list order, and the share button always goes last.
     */
    private void buildContent() {
        content.removeAllViews();
        
        for (ShareItem item : shareItems) {
            content.addView(createShareCard(item));
        }
        
        content.addView(createShareButton());
    }
    
    /**
     * Builds one entry row: icon, title and description, then either a QR thumbnail ("card") or a
     * forward arrow (any other type), with a click action to match.
     */
    private View createShareCard(ShareItem item) {
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardElevation(dp(2));
        card.setCardBackgroundColor(Theme.surfaceContainerHighest);
        card.setRadius(dp(16));
        card.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(android.view.Gravity.CENTER_VERTICAL);
        inner.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.addView(inner);
        
        // 图标
        ImageView iconImg = new ImageView(ctx);
        // An icon name that matches neither a drawable nor a mipmap gets the platform info icon,
        // tinted the same as a found icon.
        int iconId = getDrawableId(item.icon);
        if (iconId != 0) {
            iconImg.setImageResource(iconId);
            iconImg.setColorFilter(Theme.primary);
        } else {
            iconImg.setImageResource(android.R.drawable.ic_menu_info_details);
            iconImg.setColorFilter(Theme.primary);
        }
        iconImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconParams.rightMargin = dp(16);
        iconImg.setLayoutParams(iconParams);
        inner.addView(iconImg);
        
        // 文字信息
        LinearLayout textGroup = new LinearLayout(ctx);
        textGroup.setOrientation(LinearLayout.VERTICAL);
        textGroup.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        ));
        
        TextView title = new TextView(ctx);
        title.setText(item.title);
        title.setTextSize(18);
        title.setTextColor(Theme.onSurface);
        title.getPaint().setFakeBoldText(true);
        textGroup.addView(title);
        
        TextView desc = new TextView(ctx);
        desc.setText(item.desc);
        desc.setTextSize(14);
        desc.setTextColor(Theme.onSurfaceVariant);
        desc.setPadding(0, dp(4), 0, 0);
        textGroup.addView(desc);
        
        inner.addView(textGroup);
        
        // 二维码（如果是卡片类型）
        if ("card".equals(item.type)) {
            // An 80dp rounded box keeps the row height fixed whether or not the QR image loads.
            FrameLayout qrCard = new FrameLayout(ctx);
            qrCard.setLayoutParams(new LinearLayout.LayoutParams(dp(80), dp(80)));
            qrCard.setBackground(createRoundedBg(Theme.surfaceContainerLow, dp(8)));
            
            ImageView qrImg = new ImageView(ctx);
            qrImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            qrImg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            qrCard.addView(qrImg);
            
            // The entry's own qrCode path wins; only when it is null or empty is the activity-wide
            // qrPath used.
            File qrFile = new File(item.qrCode != null && !item.qrCode.isEmpty() ? item.qrCode : qrPath);
            // Glide loads the image asynchronously; a missing file shows a tinted gallery
            // placeholder instead.
            if (qrFile.exists()) {
                Glide.with(ctx).load(qrFile).into(qrImg);
            } else {
                qrImg.setImageResource(android.R.drawable.ic_menu_gallery);
                qrImg.setColorFilter(Theme.onSurfaceVariant);
            }
            
            inner.addView(qrCard);
        } else {
            // 箭头
            ImageView arrow = new ImageView(ctx);
            int arrowId = getDrawableId("IcRoundNavigateNext");
            arrow.setImageResource(arrowId != 0 ? arrowId : android.R.drawable.ic_menu_more);
            arrow.setColorFilter(Theme.onSurfaceVariant);
            arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            arrow.setLayoutParams(arrowParams);
            inner.addView(arrow);
        }
        
        // Type decides the action: "card" opens the detail dialog; other types open the link only
        // when it is non-empty, so a link entry with an empty link does nothing on tap.
        card.setOnClickListener(v -> {
            if ("card".equals(item.type)) {
                showShareDetailDialog(item);
            } else if (item.link != null && !item.link.isEmpty()) {
                // ACTION_VIEW leaves the choice of app to the system; with no app able to handle
                // the URI the toast is shown instead of a crash.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, "无法打开链接", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // These params replace the ones set when the card was created; the 12dp bottom margin
        // spaces consecutive cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(12);
        card.setLayoutParams(params);
        
        return card;
    }
    
    /**
     * Full-width filled button at the end of the list; tapping it runs shareApp.
     */
    private View createShareButton() {
        MaterialCardView btn = new MaterialCardView(ctx);
        btn.setCardElevation(0);
        btn.setCardBackgroundColor(Theme.primary);
        btn.setRadius(dp(16));
        btn.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(56)
        ));
        
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(android.view.Gravity.CENTER);
        inner.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
        
        ImageView iconImg = new ImageView(ctx);
        int iconId = getDrawableId("MingcuteShareForwardFill");
        iconImg.setImageResource(iconId != 0 ? iconId : android.R.drawable.ic_menu_share);
        iconImg.setColorFilter(Theme.onPrimary);
        iconImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconParams.rightMargin = dp(12);
        iconImg.setLayoutParams(iconParams);
        inner.addView(iconImg);
        
        TextView text = new TextView(ctx);
        text.setText("分享软件给朋友");
        text.setTextSize(18);
        text.setTextColor(Theme.onPrimary);
        text.getPaint().setFakeBoldText(true);
        inner.addView(text);
        
        btn.addView(inner);
        btn.setOnClickListener(v -> shareApp());
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 16dp top margin separates the button from the last card's bottom margin.
        params.topMargin = dp(16);
        btn.setLayoutParams(params);
        
        return btn;
    }
    
    /**
     * Builds a plain-text message and sends it through the system chooser.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        
        StringBuilder shareText = new StringBuilder();
        shareText.append("【CH工具箱】- 强大的影视播放工具\n\n");
        shareText.append("📺 聚合全网影视资源\n");
        shareText.append("🎬 支持多种播放源\n");
        shareText.append("💾 智能缓存管理\n");
        shareText.append("🎨 自定义主题配色\n\n");
        
        // Adds a "title: link" line for each non-card entry with a link, in list order; "card"
        // entries are left out. For example, with the defaults the two link entries add two lines.
        for (ShareItem item : shareItems) {
            if (!"card".equals(item.type) && item.link != null && !item.link.isEmpty()) {
                shareText.append(item.title).append(": ").append(item.link).append("\n");
            }
        }
        
        shareText.append("\n下载地址: https://example.com/download");
        
        // The subject is used by targets such as mail apps; the body carries the full text.
        intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, "CH工具箱 - 影视播放神器");
        
        // createChooser always shows the picker instead of reusing a default app.
        startActivity(Intent.createChooser(intent, "分享CH工具箱"));
    }
    
    /**
     * Detail dialog for "card" entries. The message shows the description and link, and the three
     * buttons copy the link, share, or close.
     */
    private void showShareDetailDialog(ShareItem item) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setTitle(item.title);
        // The link is shown as-is; an empty link leaves the label with nothing after it.
        builder.setMessage(item.desc + "\n\n下载地址: " + item.link);
        builder.setPositiveButton("复制链接", (dialog, which) -> {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) 
                getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("link", item.link);
            cm.setPrimaryClip(clip);
            android.widget.Toast.makeText(ctx, "链接已复制", android.widget.Toast.LENGTH_SHORT).show();
        });
        // Shares the same text as the main button, not only this entry's link.
        builder.setNegativeButton("分享", (dialog, which) -> shareApp());
        // A null listener means the button just dismisses the dialog.
        builder.setNeutralButton("关闭", null);
        builder.show();
    }
    
    // ================= 工具方法 =================
    
    private int getStatusBarHeight() {
        // Asks the platform for its status bar dimension; when the resource is not found the
        // result falls back to 24dp.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : dp(24);
    }
    
    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(56) gives 154 and dp(12) gives 33.
     */
    private int dp(int value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density);
    }
    
    private GradientDrawable createCircle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
    
    private GradientDrawable createRoundedBg(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
    
    /**
     * Searches app drawables first, then mipmaps, and returns 0 when neither has the name; each
     * caller supplies its own fallback on 0.
     */
    private int getDrawableId(String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return id != 0 ? id : ctx.getResources().getIdentifier(name, "mipmap", ctx.getPackageName());
    }
}
