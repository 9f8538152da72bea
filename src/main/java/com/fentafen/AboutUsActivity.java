/*
 * Builds an about page entirely in code: a full-screen WebView draws an animated background with
 * the app name and version, and a native layout on top holds a back button, an update-status card
 * and a group-join card. onCreate runs in a fixed order. App info and theme are read first because
 * the background HTML and every view use them; then the window is made edge-to-edge, the WebView
 * becomes the content view, and the native layout is added above it in the same content frame. The
 * update card's views are kept in fields so that UpdateVersionChecker callbacks, requested on
 * create, on every resume and from the manual button, can rewrite them on the UI thread.
 */
package com.fentafen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public class AboutUsActivity extends AppCompatActivity {
    /**
     * Text sizes passed to setTextSize(float), which treats the value as sp, so they scale with
     * the user's font setting.
     */
    private static final int FONT_H0 = 30;
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;
    /**
     * Full-screen background page, kept in a field so the lifecycle methods can pause, resume and
     * destroy it.
     */
    private WebView liquidBackground;
    /**
     * Filled by initAppInfo and substituted into the background HTML, so initAppInfo must run
     * before initLiquidBackground.
     */
    private String APP_NAME;
    private String APP_VERSION;
    /**
     * Update card views are held as fields because the update callbacks rewrite them after layout.
     * They stay null until createUpdateStatusCard runs, which is why every callback checks them
     * for null.
     */
    private MaterialTextView tvUpdateStatusTitle, tvUpdateSubtitle, tvUpdateStatus, tvUpdatePreview;
    private LinearLayout updatePreviewContainer;
    private MaterialButton checkUpdateBtn;
    private ScrollView scrollContainer;
    /**
     * Height cap for the update card. It is set to 45% of the screen in createUpdateStatusCard and
     * read by the card container's onMeasure on each measure pass.
     */
    private int maxCardHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here: the app name and version and the Theme state (dark flag and colors)
        // are read by the background HTML and by every builder below, so they are set up before
        // any view is made.
        initAppInfo();
        Theme.init(this);
        Theme.applyTheme(this, Theme.currentMode);

        setFullScreenStatusBar();
        initLiquidBackground();
        // buildPageLayout adds views on top of the content view set by initLiquidBackground, so it
        // must come second. The update check runs last so the card fields already exist when its
        // callbacks arrive.
        buildPageLayout();
        checkForUpdateAndUpdateUI();
    }

    /**
     * Reads the launcher label and versionName from the package manager; if any lookup throws,
     * both fields are overwritten with fixed defaults.
     */
    private void initAppInfo() {
        try {
            PackageManager pm = getPackageManager();
            APP_NAME = pm.getApplicationLabel(getApplicationInfo()).toString();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            APP_VERSION = pi.versionName;
        } catch (Exception e) {
            APP_NAME = "CH影视";
            APP_VERSION = "1.0.0";
        }
    }

    /**
     * Makes the window edge-to-edge: the bars become transparent and the layout flags let content
     * draw behind the status and navigation bars. This is why buildPageLayout later pads the page
     * by both bar heights.
     */
    private void setFullScreenStatusBar() {
        Window window = getWindow();
        // The bar colors set below only take effect when the window draws the system bar
        // backgrounds itself, so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION extend the content under both bars while
        // the bars stay visible; LAYOUT_STABLE keeps the reported insets steady.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        window.getDecorView().setSystemUiVisibility(flags);
        // 去除导航栏背景遮罩
        if (Build.VERSION.SDK_INT >= 29) {
            // This method exists only from API level 29, so the version check keeps older devices
            // from reaching it.
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Creates the non-interactive WebView background, fills its HTML template, and makes it the
     * activity's content view inside a full-size FrameLayout.
     */
    private void initLiquidBackground() {
        liquidBackground = new WebView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        liquidBackground.setLayoutParams(lp);
        liquidBackground.setBackgroundColor(Color.TRANSPARENT);
        // 禁止WebView在所有方向滚动/滑动
        liquidBackground.setClickable(false);
        liquidBackground.setFocusable(false);
        liquidBackground.setScrollContainer(false);
        liquidBackground.setVerticalScrollBarEnabled(false);
        liquidBackground.setHorizontalScrollBarEnabled(false);

        WebSettings settings = liquidBackground.getSettings();
        // JavaScript must be on because the moving circles in the template are drawn by a script;
        // without it only the static title, version line and noise layer would show.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // This value is in CSS px, which the WebView already scales by density, so 50 matches 50dp.
        int topOffset = 50;
        // String.replace swaps every occurrence, so both uses of {{TOP_OFFSET}} become 50: the
        // title sits at 50px and the version line at calc(50px + 52px) = 102px. The background
        // color follows the Theme dark flag as read at this moment. The app name and version go
        // into the markup as they are.
        String html = getLiquidHtml()
                .replace("{{APP_NAME}}", APP_NAME)
                .replace("{{APP_VERSION}}", APP_VERSION)
                .replace("{{TOP_OFFSET}}", String.valueOf(topOffset))
                .replace("{{BG_COLOR}}", Theme.isDark ? "#1a1a2e" : "#f9e7f1");

        liquidBackground.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // The wrapper becomes the content view. buildPageLayout later adds the foreground layout
        // to the same android.R.id.content frame, so the foreground draws over this background.
        FrameLayout rootWrapper = new FrameLayout(this);
        rootWrapper.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        rootWrapper.addView(liquidBackground);

        setContentView(rootWrapper);
    }

    /**
     * Returns the background page template with {{...}} placeholders. Its script creates four
     * blurred circles, 460 to 580px across. Each starts at a random point in the top 60% of the
     * viewport with a velocity of -0.6 to 0.6 px per frame on each axis, and moves every animation
     * frame. An axis reverses once the circle's center passes half its size beyond an edge; for
     * the 520px circle that means x < -260 or x > width + 260. html and body hide overflow, so the
     * page itself does not scroll.
     */
    private String getLiquidHtml() {
        return "<!DOCTYPE html>\n" +
                "<html lang=\"zh-CN\">\n" +
                "<head>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "<title>CH影视</title>\n" +
                "<style>\n" +
                "*{\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                "    box-sizing: border-box;\n" +
                "}\n" +
                "html, body{\n" +
                "    width: 100%;\n" +
                "    height: 100%;\n" +
                "    overflow: hidden;          /* 禁止滑动 */\n" +
                "    position: relative;\n" +
                "    background: {{BG_COLOR}};\n" +
                "    font-family: system-ui,-apple-system,sans-serif;\n" +
                "}\n" +
                "\n" +
                ".ball{\n" +
                "    border-radius: 50%;\n" +
                "    filter: blur(55px);\n" +
                "    opacity: 0.72;\n" +
                "    position: absolute;\n" +
                "    transition: transform 0.06s linear;\n" +
                "}\n" +
                "\n" +
                "/* 磨砂噪点层 HyperOS质感 */\n" +
                ".noise{\n" +
                "    position: fixed;\n" +
                "    inset: 0;\n" +
                "    pointer-events: none;\n" +
                "    background-image: url(\"data:image/svg+xml,%3Csvg viewBox='0 0 200 200' xmlns='http://www.w3.org/2000/svg'%3E%3Cfilter id='noise'%3E%3CfeTurbulence type='fractalNoise' baseFrequency='0.85' numOctaves='3' stitchTiles='stitch'/%3E%3C/filter%3E%3Crect width='100%25' height='100%25' filter='url(%23noise)' opacity='0.04'/%3E%3C/svg%3E\");\n" +
                "}\n" +
                "\n" +
                ".title-main{\n" +
                "    position: absolute;\n" +
                "    top: {{TOP_OFFSET}}px;      /* 动态替换为50dp对应的px */\n" +
                "    left: 50%;\n" +
                "    transform: translateX(-50%);\n" +
                "    font-size: 38px;\n" +
                "    font-weight: 600;\n" +
                "    letter-spacing: 2px;\n" +
                "    z-index: 10;\n" +
                "    background: linear-gradient(90deg, #282096, #6c2886, #b05b90, #282096);\n" +
                "    background-size: 300% 300%;\n" +
                "    -webkit-background-clip: text;\n" +
                "    background-clip: text;\n" +
                "    color: transparent;\n" +
                "    animation: textFlow 16s linear infinite;\n" +
                "    text-shadow: 0 0 30px rgba(255,255,255,0.2);\n" +
                "    white-space: nowrap;\n" +
                "}\n" +
                "@keyframes textFlow{\n" +
                "    0% {background-position: 0% 50%}\n" +
                "    100% {background-position: 300% 50%}\n" +
                "}\n" +
                "\n" +
                ".sub-text{\n" +
                "    position: absolute;\n" +
                "    top: calc({{TOP_OFFSET}}px + 52px);\n" +
                "    left: 50%;\n" +
                "    transform: translateX(-50%);\n" +
                "    font-size: 20px;\n" +
                "    color: #8888aa;\n" +
                "    z-index: 10;\n" +
                "    letter-spacing: 1px;\n" +
                "    white-space: nowrap;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"noise\"></div>\n" +
                "\n" +
                "<div class=\"title-main\">{{APP_NAME}}</div>\n" +
                "<div class=\"sub-text\">V{{APP_VERSION}}</div>\n" +
                "\n" +
                "<script>\n" +
                "// 圆球配置 颜色、大小\n" +
                "const config = [\n" +
                "    {color:'#ffc7df', size:520},\n" +
                "    {color:'#d3d6ff', size:580},\n" +
                "    {color:'#e6cfff', size:460},\n" +
                "    {color:'#ffd1e9', size:490},\n" +
                "];\n" +
                "const balls = [];\n" +
                "\n" +
                "// 创建圆球，初始位置集中在屏幕上半部分（顶部60%区域）\n" +
                "config.forEach(item=>{\n" +
                "    const div = document.createElement('div');\n" +
                "    div.className = \"ball\";\n" +
                "    div.style.width = item.size + \"px\";\n" +
                "    div.style.height = item.size + \"px\";\n" +
                "    div.style.background = item.color;\n" +
                "    document.body.prepend(div);\n" +
                "    const initialY = Math.random() * window.innerHeight * 0.6;\n" +
                "    const initialX = Math.random() * window.innerWidth;\n" +
                "    balls.push({\n" +
                "        el: div,\n" +
                "        x: initialX,\n" +
                "        y: initialY,\n" +
                "        vx: (Math.random()-0.5)*1.2,\n" +
                "        vy: (Math.random()-0.5)*1.2,\n" +
                "        size: item.size\n" +
                "    })\n" +
                "})\n" +
                "\n" +
                "// 持续运动，边界反弹（全屏范围）\n" +
                "function animate(){\n" +
                "    const w = window.innerWidth;\n" +
                "    const h = window.innerHeight;\n" +
                "    balls.forEach(b=>{\n" +
                "        b.x += b.vx;\n" +
                "        b.y += b.vy;\n" +
                "        const half = b.size/2;\n" +
                "        if(b.x < -half || b.x > w+half) b.vx *= -1;\n" +
                "        if(b.y < -half || b.y > h+half) b.vy *= -1;\n" +
                "        b.el.style.transform = `translate(${b.x-half}px,${b.y-half}px)`;\n" +
                "    })\n" +
                "    requestAnimationFrame(animate);\n" +
                "}\n" +
                "animate();\n" +
                "\n" +
                "// 窗口大小自适应（不额外处理）\n" +
                "window.addEventListener(\"resize\",()=>{});\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";
    }

    /**
     * Fetches the content frame that already holds the WebView wrapper and adds a full-size
     * FrameLayout over it. Its padding keeps the children clear of the status bar (plus 6dp) and
     * the navigation bar, since the window draws under both.
     */
    private void buildPageLayout() {
        FrameLayout rootContent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        FrameLayout mainPageLayout = new FrameLayout(this);
        mainPageLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainPageLayout.setPadding(0,
                getStatusBarHeight() + dp(6),
                0,
                getNavigationBarHeight());
        rootContent.addView(mainPageLayout);

        FrameLayout.LayoutParams appBarLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(50));
        // The 50dp app bar is pinned to the top, 4dp below the padded area.
        appBarLp.topMargin = dp(4);
        appBarLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mainPageLayout.addView(createTopAppBar(), appBarLp);

        // 更新状态卡片在上方
        FrameLayout.LayoutParams updateCardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both cards use bottom gravity and differ only in their bottom margin. The group card
        // sits 28dp above the bottom padding and the update card's bottom edge sits 100dp above
        // it, so the update card appears above the group card; at density 3 these margins are 84px
        // and 300px.
        updateCardLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        updateCardLp.setMargins(dp(16), 0, dp(16), dp(100));
        mainPageLayout.addView(createUpdateStatusCard(), updateCardLp);

        // QQ群卡片在底部（更新卡片下方）
        FrameLayout.LayoutParams qqCardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        qqCardLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        qqCardLp.setMargins(dp(16), 0, dp(16), dp(28));
        mainPageLayout.addView(createQQGroupCard(), qqCardLp);
    }

    /**
     * Returns a 50dp horizontal bar holding only a back button, which finishes the activity.
     */
    private View createTopAppBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(50)));

        ImageView backBtn = new ImageView(this);
        // getIdentifier looks a resource up by name at runtime and returns 0 when it is absent.
        // The icon is therefore tried as a mipmap, then as a drawable, then taken from the system
        // icons; the tint applies to whichever one loads.
        int backId = getResources().getIdentifier("MaterialSymbolsArrowBackIosRounded", "mipmap", getPackageName());
        if (backId == 0) backId = getResources().getIdentifier("MaterialSymbolsArrowBackIosRounded", "drawable", getPackageName());
        if (backId != 0) backBtn.setImageResource(backId);
        else backBtn.setImageResource(android.R.drawable.ic_menu_revert);
        backBtn.setColorFilter(Theme.onSurface);

        // The 8dp padding inside the 40dp box leaves 24dp for the icon while keeping the larger
        // touch area.
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        backParams.leftMargin = dp(16);
        backBtn.setLayoutParams(backParams);
        backBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        backBtn.setOnClickListener(v -> finish());
        topBar.addView(backBtn);
        return topBar;
    }

    /**
     * Builds the update card as capped container → MaterialCardView → ScrollView → vertical
     * content, storing the changing views in fields for the update callbacks. The card starts in
     * the checking state, with the preview hidden and the manual button in the tertiary color.
     */
    private View createUpdateStatusCard() {
        // For example, a 2400px-tall screen gives (int)(2400 * 0.45) = 1080px.
        maxCardHeight = (int) (getScreenHeight() * 0.45);
        // 限制卡片最大高度为屏幕高度的45%
        FrameLayout cardContainer = new FrameLayout(this) {
            // When the parent passes no height limit (UNSPECIFIED) or a limit above the cap, the
            // children are measured with AT_MOST maxCardHeight. The card then wraps short content
            // but does not grow past the cap, and taller content scrolls inside the ScrollView. A
            // limit already under the cap is passed through unchanged.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int size = MeasureSpec.getSize(heightMeasureSpec);
                if (mode == MeasureSpec.UNSPECIFIED || size > maxCardHeight) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxCardHeight, MeasureSpec.AT_MOST));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };
        cardContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialCardView materialCard = new MaterialCardView(this);
        materialCard.setCardBackgroundColor(Theme.onPrimary);
        materialCard.setRadius(dp(28));
        materialCard.setCardElevation(0);
        materialCard.setStrokeWidth(0);
        materialCard.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollContainer = new ScrollView(this);
        scrollContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // With clipToPadding off, the 4dp padding does not clip the content while it scrolls
        // through that strip.
        scrollContainer.setClipToPadding(false);
        scrollContainer.setPadding(dp(4), dp(4), dp(4), dp(4));

        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(dp(24), dp(24), dp(24), dp(24));

        tvUpdateStatusTitle = new MaterialTextView(this);
        tvUpdateStatusTitle.setText("版本更新状态");
        tvUpdateStatusTitle.setTextSize(FONT_H2);
        tvUpdateStatusTitle.setTextColor(Theme.onSurface);
        tvUpdateStatusTitle.getPaint().setFakeBoldText(true);
        cardContent.addView(tvUpdateStatusTitle);

        tvUpdateSubtitle = new MaterialTextView(this);
        tvUpdateSubtitle.setText("实时检测推送新版本更新通知");
        tvUpdateSubtitle.setTextSize(FONT_H4);
        tvUpdateSubtitle.setTextColor(Theme.onSurfaceVariant);
        tvUpdateSubtitle.setPadding(0, dp(4), 0, dp(16));
        cardContent.addView(tvUpdateSubtitle);

        tvUpdateStatus = new MaterialTextView(this);
        tvUpdateStatus.setText("检查更新中...");
        tvUpdateStatus.setTextSize(FONT_H3);
        tvUpdateStatus.setTextColor(Theme.onSurfaceVariant);
        tvUpdateStatus.setPadding(0, dp(10), 0, dp(10));
        cardContent.addView(tvUpdateStatus);

        updatePreviewContainer = new LinearLayout(this);
        updatePreviewContainer.setOrientation(LinearLayout.VERTICAL);
        // Kept hidden until updateCardWithNewVersion has a non-empty release name to show.
        updatePreviewContainer.setVisibility(View.GONE);
        updatePreviewContainer.setPadding(0, dp(4), 0, dp(12));

        MaterialTextView previewLabel = new MaterialTextView(this);
        previewLabel.setText("更新内容：");
        previewLabel.setTextSize(FONT_H4);
        previewLabel.setTextColor(Theme.onSurfaceVariant);
        previewLabel.getPaint().setFakeBoldText(true);
        updatePreviewContainer.addView(previewLabel);

        tvUpdatePreview = new MaterialTextView(this);
        tvUpdatePreview.setTextSize(FONT_H4);
        tvUpdatePreview.setTextColor(Theme.onSurface);
        tvUpdatePreview.setPadding(0, dp(4), 0, 0);
        // Long notes are cut to three lines with a trailing ellipsis.
        tvUpdatePreview.setMaxLines(3);
        tvUpdatePreview.setEllipsize(android.text.TextUtils.TruncateAt.END);
        updatePreviewContainer.addView(tvUpdatePreview);
        cardContent.addView(updatePreviewContainer);

        checkUpdateBtn = new MaterialButton(this);
        checkUpdateBtn.setText("手动检测更新");
        checkUpdateBtn.setCornerRadius(dp(24));
        checkUpdateBtn.setBackgroundColor(Theme.tertiary);
        checkUpdateBtn.setTextColor(Color.WHITE);
        checkUpdateBtn.setStrokeWidth(0);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56));
        btnParams.topMargin = dp(18);
        checkUpdateBtn.setLayoutParams(btnParams);
        // The click first hands off to UpdateVersionChecker.checkUpdate with true, then fetches
        // the update info again so the card reflects the latest result.
        checkUpdateBtn.setOnClickListener(v -> {
            UpdateVersionChecker.checkUpdate(this, true);
            checkForUpdateAndUpdateUI();
        });
        cardContent.addView(checkUpdateBtn);

        // The hierarchy is assembled from the inside out; the capped container is the view the
        // page adds.
        scrollContainer.addView(cardContent);
        materialCard.addView(scrollContainer);
        cardContainer.addView(materialCard);
        return cardContainer;
    }

    /**
     * Builds a clickable row card with a tinted icon, a title and subtitle, and a chevron; tapping
     * anywhere on it calls joinQQGroup.
     */
    private View createQQGroupCard() {
        MaterialCardView qqCard = new MaterialCardView(this);
        qqCard.setCardBackgroundColor(Theme.onPrimary);
        qqCard.setRadius(dp(28));
        qqCard.setCardElevation(0);
        qqCard.setStrokeWidth(0);
        qqCard.setClickable(true);
        qqCard.setFocusable(true);

        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.HORIZONTAL);
        cardContent.setGravity(Gravity.CENTER_VERTICAL);
        cardContent.setPadding(dp(20), dp(14), dp(20), dp(14));

        ImageView qqIcon = new ImageView(this);
        // This icon lookup tries drawable before mipmap, and falls back to a system icon when both
        // return 0.
        int qqIconId = getResources().getIdentifier("Fa7BrandsQq", "drawable", getPackageName());
        if (qqIconId == 0) qqIconId = getResources().getIdentifier("Fa7BrandsQq", "mipmap", getPackageName());
        if (qqIconId != 0) qqIcon.setImageResource(qqIconId);
        else qqIcon.setImageResource(android.R.drawable.sym_action_email);
        qqIcon.setColorFilter(Theme.primary);

        LinearLayout.LayoutParams qqIconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        qqIconParams.rightMargin = dp(16);
        qqIcon.setLayoutParams(qqIconParams);
        cardContent.addView(qqIcon);

        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("加入QQ群");
        title.setTextSize(FONT_H3);
        title.setTextColor(Theme.onSurface);
        title.getPaint().setFakeBoldText(true);
        textContainer.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("与我们一起交流反馈");
        subtitle.setTextSize(FONT_H5);
        subtitle.setTextColor(Theme.onSurfaceVariant);
        subtitle.setPadding(0, dp(4), 0, 0);
        textContainer.addView(subtitle);

        // Zero width with weight 1 gives the text column all the space left between the 32dp icon
        // (with its 16dp margin) and the 24dp arrow. This pushes the arrow to the right edge.
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        cardContent.addView(textContainer, textContainerParams);

        ImageView arrow = new ImageView(this);
        // Only the drawable type is tried here before the system fallback.
        int arrowId = getResources().getIdentifier("IcRoundNavigateNext", "drawable", getPackageName());
        if (arrowId != 0) arrow.setImageResource(arrowId);
        else arrow.setImageResource(android.R.drawable.ic_menu_more);
        arrow.setColorFilter(Theme.onSurfaceVariant);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        arrow.setLayoutParams(arrowParams);
        cardContent.addView(arrow);

        qqCard.addView(cardContent);
        qqCard.setOnClickListener(v -> joinQQGroup());
        return qqCard;
    }

    /**
     * Tries the app deep link first. Starting an activity for a URI that no installed app handles
     * throws, and the catch then opens the https link instead; if that also throws, a short toast
     * is shown. Only the deep link carries FLAG_ACTIVITY_NEW_TASK, so its target starts in its own
     * task.
     */
    private void joinQQGroup() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=QQ_GROUP_UIN_PLACEHOLDER&card_type=group&source=qrcode"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // 未安装QQ时改用网页链接
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qm.qq.com/q/QQ_GROUP_LINK_PLACEHOLDER"));
                startActivity(webIntent);
            } catch (Exception ex) {
                Toast.makeText(this, "请先安装手机QQ或检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks UpdateVersionChecker for update info and maps its three outcomes onto the card. Each
     * callback posts through runOnUiThread, so the view changes run on the main thread whichever
     * thread the checker reports from. This method is called from onCreate, onResume and the
     * manual button, so the card may be rewritten several times.
     */
    private void checkForUpdateAndUpdateUI() {
        UpdateVersionChecker.fetchUpdateInfo(this, new UpdateVersionChecker.UpdateInfoCallback() {
            @Override
            public void onSuccess(UpdateVersionChecker.UpdateInfo info) {
                runOnUiThread(() -> updateCardWithNewVersion(info));
            }

            @Override
            public void onNoUpdate() {
                // Resets every part of the card to the up-to-date state. This undoes the
                // new-version title, hidden status line, visible preview and upgrade button that
                // an earlier onSuccess may have left.
                runOnUiThread(() -> {
                    if (tvUpdateStatusTitle != null) tvUpdateStatusTitle.setText("版本更新状态");
                    if (tvUpdateSubtitle != null) tvUpdateSubtitle.setText("实时检测推送新版本更新通知");
                    if (tvUpdateStatus != null) {
                        tvUpdateStatus.setText("当前已是最新版本");
                        tvUpdateStatus.setTextColor(Theme.secondary);
                        tvUpdateStatus.setVisibility(View.VISIBLE);
                    }
                    if (updatePreviewContainer != null) updatePreviewContainer.setVisibility(View.GONE);
                    if (checkUpdateBtn != null) {
                        checkUpdateBtn.setText("手动检测更新");
                        checkUpdateBtn.setBackgroundColor(Theme.outlineVariant);
                        checkUpdateBtn.setTextColor(Color.WHITE);
                    }
                });
            }

            @Override
            public void onError(String message) {
                // Only the status line changes; the title, subtitle, preview and button keep
                // whatever an earlier result set.
                runOnUiThread(() -> {
                    if (tvUpdateStatus != null) {
                        tvUpdateStatus.setText("检查更新失败");
                        tvUpdateStatus.setTextColor(Theme.error);
                    }
                });
            }
        });
    }

    /**
     * Switches the card to the new-version state. The subtitle is "版本 " plus the version, and " ·
     * " plus the time is appended only when the time is non-empty: version v with an empty time
     * gives "版本 v". The status line is hidden and the button is relabelled and recolored, but its
     * click handler stays the same.
     */
    private void updateCardWithNewVersion(UpdateVersionChecker.UpdateInfo updateInfo) {
        if (tvUpdateStatusTitle != null) tvUpdateStatusTitle.setText("发现新版本");
        if (tvUpdateSubtitle != null) {
            String subtitle = "版本 " + updateInfo.version;
            if (!android.text.TextUtils.isEmpty(updateInfo.time)) {
                subtitle += " · " + updateInfo.time;
            }
            tvUpdateSubtitle.setText(subtitle);
        }
        if (tvUpdateStatus != null) tvUpdateStatus.setVisibility(View.GONE);
        // The preview is filled and shown only for a non-empty name; with an empty name the
        // container keeps its previous visibility.
        if (tvUpdatePreview != null && !android.text.TextUtils.isEmpty(updateInfo.name)) {
            String content = updateInfo.name;
            tvUpdatePreview.setText(content);
            tvUpdatePreview.setMaxLines(3);
            tvUpdatePreview.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (updatePreviewContainer != null) updatePreviewContainer.setVisibility(View.VISIBLE);
        }
        if (checkUpdateBtn != null) {
            checkUpdateBtn.setText("升级");
            checkUpdateBtn.setBackgroundColor(Theme.primary);
            checkUpdateBtn.setTextColor(Theme.onPrimary);
        }
    }

    /**
     * Only request code 10086 is handled. When its first result is granted, a toast asks the user
     * to tap the update button again; a denial or an empty result shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10086) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "存储权限已授予，请再次点击\"更新\"按钮", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the platform's status_bar_height dimension by name; if the lookup returns no id, 24dp
     * is used instead.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) return getResources().getDimensionPixelSize(resourceId);
        return dp(24);
    }

    /**
     * Same lookup for navigation_bar_height, falling back to 48dp.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) return getResources().getDimensionPixelSize(resourceId);
        return dp(48);
    }

    /**
     * Full display height in pixels, used here only for the update card's 45% cap.
     */
    private int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dp to pixels by screen density and truncates toward zero: at density 2.75, dp(16) =
     * 44 and dp(6) = 16.5 → 16.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's processing along with the activity; onResume restores it.
        if (liquidBackground != null) liquidBackground.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (liquidBackground != null) liquidBackground.onResume();
        // Fetches again on each resume so the card matches the current update state after the user
        // returns from another screen; the first resume follows the fetch already made in
        // onCreate.
        checkForUpdateAndUpdateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy frees the WebView's internal resources; the view is not used after this point.
        if (liquidBackground != null) liquidBackground.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly without calling super.
        finish();
    }
}
