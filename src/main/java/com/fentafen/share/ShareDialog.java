/*
 * Builds a full-screen overlay with a ticket-style share card and lets the user export it as an
 * image. The card has a top card with a download QR code, title, version and time, a corner
 * sticker, a dashed tear line, a bottom card with the device model and a shortened device ID, and
 * a row of notches along the lower edge. The constructor builds the whole view tree once. The host
 * adds getView() to a layout and calls show(): on the first call it loads the JSON config, then
 * after layout it makes the poster square and renders the QR bitmap into it. The share button
 * snapshots mainColumn into a PNG, clears the notch circles to transparency and sends it through a
 * chooser. dismiss(), also fired by tapping the backdrop, animates the card out and hides the
 * overlay.
 */
package com.fentafen.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fentafen.Theme;
import com.fentafen.UpdateVersionChecker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享弹窗（票券样式卡片）
 * 顶部卡片：下载二维码、标题、版本与时间，右下角贴纸。
 * 底部卡片：设备型号、专属编号，下缘带锯齿切口。
 */
public class ShareDialog {

    /**
     * Plain holder for one config entry. loadConfig fills it from JSON keys of the same names,
     * with type defaulting to "link" when absent.
     */
    public static class ShareItem {
        public String title;
        public String desc;
        public String icon;
        public String link;
        public String qrCode;
        public String type;

        public ShareItem(String title, String desc, String icon, String link, String qrCode, String type) {
            this.title = title;
            this.desc = desc;
            this.icon = icon;
            this.link = link;
            this.qrCode = qrCode;
            this.type = type;
        }
    }

    /**
     * Used for building views, reading resources and display density, querying the package manager
     * and starting the share chooser.
     */
    private Context context;
    /**
     * Root returned by getView(). It starts GONE, fills its parent, and its own click listener
     * dismisses the dialog. The cards consume their own taps, so only backdrop taps reach it.
     */
    private FrameLayout overlay;
    /**
     * The container that show() and dismiss() animate. It is 70% of the screen width and centred,
     * with a bottom margin that keeps it above the share button.
     */
    private FrameLayout wrapper;
    /**
     * The stack that shareCardImage snapshots. Children are added in order: topCard, tear line,
     * bottomCard, notch view. The snapshot code finds the notch view by type rather than by index.
     */
    private LinearLayout mainColumn;
    private MaterialCardView topCard;
    private MaterialCardView bottomCard;
    /**
     * Holds the QR ImageView. show() sets its height equal to its width, and updatePosterWithQR
     * replaces its children each time it runs.
     */
    private FrameLayout posterArea;
    private MaterialButton shareButton;
    private CircleStickerView vipSticker;

    // 配置
    private List<ShareItem> shareItems = new ArrayList<>();
    /**
     * Read by loadConfig and rewritten by saveConfig, which creates the parent directories first.
     */
    private final String configPath = "/storage/emulated/0/CH工具箱/分享/分享配置.json";
    private final String qrPath = "/storage/emulated/0/CH工具箱/分享/分享二维码.png";

    // 状态
    private boolean isLoaded = false;

    // 主题颜色
    private int cardBgColor;
    /**
     * These colours are copied from Theme only once, in the constructor. Views built from them
     * keep those colours for the dialog's lifetime.
     */
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int accentColor;
    private int overlayBgColor;

    // 圆角半径
    private static final int CARD_RADIUS_DP = 18;
    /**
     * Used both for the poster background corners and for rounding the QR bitmap, so the image
     * matches its frame.
     */
    private static final int POSTER_RADIUS_DP = 12;
    /**
     * Shared by the notch view, its negative top margin and the snapshot clearing loop. Changing
     * it moves all three together.
     */
    private static final int NOTCH_RADIUS_DP = 10;
    /**
     * Must be at least 2, because the notch spacing divides by NOTCH_COUNT - 1. The notch view and
     * the snapshot loop both read it, so their circles stay aligned.
     */
    private static final int NOTCH_COUNT = 8;

    /**
     * Theme colours must be read before initView, since every view built there takes its colours
     * from the fields.
     */
    public ShareDialog(Context context) {
        this.context = context;
        updateThemeColors();
        initView();
    }

    private void updateThemeColors() {
        cardBgColor = Theme.surfaceContainerHighest;
        textPrimaryColor = Theme.onSurface;
        textSecondaryColor = Theme.onSurfaceVariant;
        accentColor = Theme.primary;
        overlayBgColor = Theme.surfaceContainerLow;
    }

    /**
     * Builds the complete hierarchy: overlay > wrapper > mainColumn (top card, tear line, bottom
     * card, notch strip), plus the share button directly on overlay. Nothing is attached to a
     * window here, so sizes stay zero until the host adds getView() and a layout pass runs.
     */
    private void initView() {
        // 外层容器
        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // The notch circles are painted in this same colour, so on screen they look like bites cut
        // through to the backdrop.
        overlay.setBackgroundColor(overlayBgColor);
        overlay.setOnClickListener(v -> dismiss());

        // 弹窗宽度为屏幕宽度的70%
        int windowW = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide display gives a 756 px wide dialog.
        int dialogW = (int) (windowW * 0.7f);

        wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        FrameLayout.LayoutParams wrapperLp = new FrameLayout.LayoutParams(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapperLp.gravity = Gravity.CENTER;
        // Shifts the centred card up so it clears the share button, which sits 16dp from the
        // bottom.
        wrapperLp.bottomMargin = dp(56);
        wrapper.setLayoutParams(wrapperLp);

        // 外层列：包含顶部卡片和底部卡片
        mainColumn = new LinearLayout(context);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        // Children are clipped to mainColumn's bounds, which include the notch strip pulled up by
        // its negative margin.
        mainColumn.setClipChildren(true);
        mainColumn.setClipToPadding(false);
        mainColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 顶部卡片 (MaterialCardView)
        topCard = new MaterialCardView(context);
        topCard.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        topCard.setCardElevation(0);
        topCard.setCardBackgroundColor(cardBgColor);
        topCard.setStrokeWidth(0);
        topCard.setStrokeColor(Color.TRANSPARENT);
        topCard.setClipChildren(false);
        topCard.setClipToPadding(false);
        topCard.setClipToOutline(false);
        // 阻止点击穿透
        topCard.setOnClickListener(v -> {});

        // 设置顶部卡片圆角：上方圆角，下方直角（为接下来的底部卡片做准备）
        ShapeAppearanceModel topCardShape = new ShapeAppearanceModel.Builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
                .setTopRightCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
                .setBottomLeftCorner(CornerFamily.ROUNDED, 0f)
                .setBottomRightCorner(CornerFamily.ROUNDED, 0f)
                .build();
        // Square bottom corners let the top card meet the tear line and bottom card flush.
        topCard.setShapeAppearanceModel(topCardShape);

        // 顶部列容器
        LinearLayout topColumn = new LinearLayout(context);
        topColumn.setOrientation(LinearLayout.VERTICAL);
        topColumn.setPadding(0, 0, 0, 0); // 顶部卡片内容无内边距，由内部控制
        topColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 二维码区域 (FrameLayout，显示时高度设为与宽度相等)
        posterArea = new FrameLayout(context);
        LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // No bottom margin here, because the info area below supplies its own top margin.
        posterLp.setMargins(dp(20), dp(20), dp(20), 0); // 顶部与边距留出空间
        posterArea.setLayoutParams(posterLp);

        // 设置二维码区域背景（渐变色）
        GradientDrawable posterBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.surface, cardBgColor, Theme.surface}
        );
        posterBg.setCornerRadius(dp(POSTER_RADIUS_DP));
        // Draws a 2dp accent border around the QR frame.
        posterBg.setStroke(dp(2), accentColor);
        posterArea.setBackground(posterBg);
        // Clips the QR ImageView to the rounded outline of the gradient background.
        posterArea.setClipToOutline(true);
        topColumn.addView(posterArea);

        // 信息区
        FrameLayout infoArea = buildInfoArea();
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        infoLp.setMargins(dp(20), dp(20), dp(20), dp(20));
        infoArea.setLayoutParams(infoLp);
        topColumn.addView(infoArea);

        topCard.addView(topColumn);
        mainColumn.addView(topCard);

        // 贴纸放在顶部卡片右下角（放在topCard上，使用FrameLayout布局）
        vipSticker = new CircleStickerView(context);
        int stickerSize = dp(64);
        FrameLayout.LayoutParams stickerLp = new FrameLayout.LayoutParams(stickerSize, stickerSize);
        stickerLp.gravity = Gravity.BOTTOM | Gravity.END;
        // The negative right margin pushes the 64dp sticker 12dp past the card's right edge. The
        // rotation below then tilts it.
        stickerLp.rightMargin = dp(-12);
        stickerLp.bottomMargin = dp(12);
        vipSticker.setLayoutParams(stickerLp);
        vipSticker.setRotation(-30f);
        topCard.addView(vipSticker);

        // 缝合虚线（连接两个卡片）
        View tearLine = buildTearLine();
        // The strip is 2dp tall. Its dashes use the card colour and its gaps let the backdrop show
        // through, which creates the perforation look.
        tearLine.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(2)
        ));
        mainColumn.addView(tearLine);

        // 底部卡片 (MaterialCardView) - 紧贴顶部卡片下方
        bottomCard = new MaterialCardView(context);
        LinearLayout.LayoutParams bottomCardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        bottomCard.setLayoutParams(bottomCardLp);
        bottomCard.setCardElevation(0);
        bottomCard.setCardBackgroundColor(cardBgColor);
        bottomCard.setStrokeWidth(0);
        bottomCard.setStrokeColor(Color.TRANSPARENT);
        bottomCard.setClipChildren(false);
        bottomCard.setClipToPadding(false);
        bottomCard.setOnClickListener(v -> {});

        // 设置底部卡片圆角：下方圆角，上方直角
        ShapeAppearanceModel bottomCardShape = new ShapeAppearanceModel.Builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, 0f)
                .setTopRightCorner(CornerFamily.ROUNDED, 0f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
                .setBottomRightCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
                .build();
        bottomCard.setShapeAppearanceModel(bottomCardShape);

        // 底部卡片内容列
        LinearLayout bottomColumn = new LinearLayout(context);
        bottomColumn.setOrientation(LinearLayout.VERTICAL);
        bottomColumn.setGravity(Gravity.CENTER);
        bottomColumn.setPadding(dp(16), dp(18), dp(16), dp(22));
        bottomColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 设备信息
        String deviceModel = Build.MODEL;
        // ANDROID_ID can come back null or empty. The two checks below substitute "未知" and
        // truncate longer IDs, so a 16-character ID shows only its first 8 characters.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) deviceId = "未知";
        if (deviceId.length() > 8) deviceId = deviceId.substring(0, 8);

        TextView deviceText = new TextView(context);
        deviceText.setText(deviceModel);
        deviceText.setTextSize(21);
        deviceText.setTextColor(textPrimaryColor);
        deviceText.getPaint().setFakeBoldText(true);
        deviceText.setGravity(Gravity.CENTER);
        bottomColumn.addView(deviceText);

        TextView idLabel = new TextView(context);
        idLabel.setText("专属编号：" + deviceId);
        idLabel.setTextSize(15);
        idLabel.setTextColor(textSecondaryColor);
        idLabel.setGravity(Gravity.CENTER);
        idLabel.setPadding(0, dp(8), 0, 0);
        bottomColumn.addView(idLabel);

        bottomCard.addView(bottomColumn);
        mainColumn.addView(bottomCard);

        // ===== 绘制锯齿 =====
        int jagH = dp(20);
        // The radius is passed in pixels. The fill colour is the overlay background, which makes
        // each circle read as a cut-out.
        TicketNotchView notch = new TicketNotchView(context, dp(NOTCH_RADIUS_DP), overlayBgColor, NOTCH_COUNT);
        LinearLayout.LayoutParams notchLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                jagH
        );
        // Pulling the strip up by one radius puts every circle's centre on the bottom card's lower
        // edge. The top half of each circle bites into the card and the bottom half hangs below
        // it.
        notchLp.topMargin = -dp(NOTCH_RADIUS_DP);
        notchLp.gravity = Gravity.BOTTOM;
        notch.setLayoutParams(notchLp);
        mainColumn.addView(notch);

        wrapper.addView(mainColumn);
        overlay.addView(wrapper);

        // 分享按钮
        shareButton = new MaterialButton(context);
        shareButton.setText("分享此卡片");
        // Looks for an app drawable or mipmap with this name and falls back to the platform share
        // icon when neither exists.
        int shareIconId = getDrawableId("MdiShareVariant");
        if (shareIconId != 0) {
            shareButton.setIconResource(shareIconId);
        } else {
            shareButton.setIconResource(android.R.drawable.ic_menu_share);
        }
        shareButton.setIconGravity(MaterialButton.ICON_GRAVITY_START);
        shareButton.setCornerRadius(dp(28));
        shareButton.setBackgroundColor(accentColor);
        shareButton.setTextColor(Theme.onPrimary);
        shareButton.setPadding(dp(20), dp(12), dp(20), dp(12));
        shareButton.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnLp.bottomMargin = dp(16);
        shareButton.setLayoutParams(btnLp);
        // Tapping starts the snapshot-and-share flow.
        shareButton.setOnClickListener(v -> shareCardImage());
        overlay.addView(shareButton);
    }

    /**
     * Builds the title and subtitle block. The version and time are captured when the dialog is
     * constructed, not each time it is shown, so the time shows when the dialog was built.
     */
    private FrameLayout buildInfoArea() {
        FrameLayout area = new FrameLayout(context);
        area.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        area.setPadding(0, 0, 0, 0);
        area.setClipChildren(false);
        area.setClipToPadding(false);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentLp.topMargin = dp(20);
        content.setLayoutParams(contentLp);

        // 标题
        TextView titleTv = new TextView(context);
        titleTv.setText("扫一扫下载 · 畅享4K");
        titleTv.setTextSize(22);
        titleTv.setTextColor(textPrimaryColor);
        titleTv.getPaint().setFakeBoldText(true);
        titleTv.setLineSpacing(0, 1.35f);
        content.addView(titleTv);

        // 副标题
        String version = "1.0.0";
        // If the package lookup throws, the "1.0.0" default is kept.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        // The timestamp uses the pattern year-month-day hour:minute in the device's default
        // locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        String subText = time + "  ·  v" + version + "\n海量资源 · 极速加载";
        TextView subTv = new TextView(context);
        subTv.setText(subText);
        subTv.setTextSize(15);
        subTv.setTextColor(textSecondaryColor);
        subTv.setLineSpacing(0, 1.6f);
        subTv.setPadding(0, dp(10), 0, 0);
        content.addView(subTv);

        area.addView(content);
        return area;
    }

    /**
     * Anonymous view that draws one dashed horizontal line through its vertical centre. Example at
     * density 3: 15 px dashes, 12 px gaps and a 4.5 px stroke, which fits inside the 6 px tall
     * strip.
     */
    private View buildTearLine() {
        return new View(context) {
            private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                dashPaint.setColor(cardBgColor);
                dashPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.5f);
                dashPaint.setStyle(Paint.Style.STROKE);
                float dash = dp(5), gap = dp(4);
                dashPaint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, 0));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int h = getHeight();
                canvas.drawLine(0, h / 2f, getWidth(), h / 2f, dashPaint);
            }
        };
    }

    /**
     * Posting defers the work until after any pending layout. If mainColumn still has no size, a
     * toast asks the user to retry and nothing is written. Every failure after that, from
     * rendering to file writing or starting the chooser, is caught and reported as a toast with
     * the exception message.
     */
    private void shareCardImage() {
        if (mainColumn == null) return;
        mainColumn.post(() -> {
            try {
                int width = mainColumn.getWidth();
                int height = mainColumn.getHeight();
                if (width <= 0 || height <= 0) {
                    Toast.makeText(context, "布局未完成，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The column is drawn into the bitmap while a software layer is set, and
                // afterwards the layer type is set back to NONE.
                mainColumn.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mainColumn.draw(canvas);
                mainColumn.setLayerType(View.LAYER_TYPE_NONE, null);

                // 手动绘制锯齿（在截图上挖出透明切口）
                for (int i = 0; i < mainColumn.getChildCount(); i++) {
                    View child = mainColumn.getChildAt(i);
                    if (child instanceof TicketNotchView) {
                        int left = child.getLeft();
                        int top = child.getTop();
                        float margin = context.getResources().getDisplayMetrics().density * 26f;
                        // Example: a 756 px wide notch view at density 3 has a 78 px margin and a
                        // 600 px span, giving 600 / 7 ≈ 85.7 px spacing. Circles fall from x=78 to
                        // x=678.
                        float intervalX = (child.getWidth() - 2f * margin) / (NOTCH_COUNT - 1);
                        float notchRadiusPx = dp(NOTCH_RADIUS_DP);
                        float startX = left + margin;
                        // child.getTop() is in mainColumn coordinates, which match the bitmap's,
                        // so adding one radius lands on the same centre line as the view.
                        float cy = top + notchRadiusPx;
                        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        for (int j = 0; j < NOTCH_COUNT; j++) {
                            float cx = startX + j * intervalX;
                            canvas.drawCircle(cx, cy, notchRadiusPx, clearPaint);
                        }
                        // Only the first notch view is processed.
                        break;
                    }
                }

                // External cache is preferred, with internal cache as the fallback. The fixed file
                // name means each share overwrites the previous image.
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null) cacheDir = context.getCacheDir();
                File file = new File(cacheDir, "share_card.png");
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument has no effect. Keeping PNG also
                    // preserves the transparent notch cut-outs.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                // The authority must match a FileProvider in the manifest whose paths cover the
                // chosen cache directory. Otherwise getUriForFile throws, and the catch below
                // shows the error toast.
                Uri uri = FileProvider.getUriForFile(context, "com.fentafen.myFileProvider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, "分享卡片"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders the download URL as a QR code with the app icon in the centre, rounds its corners
     * and puts it in posterArea. A placeholder URL is used when the checker returns none. Any
     * exception replaces the poster content with an error label.
     */
    private void updatePosterWithQR() {
        if (posterArea == null) return;

        String downloadUrl = UpdateVersionChecker.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            downloadUrl = "https://example.com/download";
        }

        try {
            int qrSize;
            // The QR is sized to the poster's laid-out width, or to 180dp if layout has not
            // happened yet. Example: 636 px wide gives a 636 × 636 bitmap.
            if (posterArea.getWidth() > 0) {
                qrSize = posterArea.getWidth();
            } else {
                qrSize = dp(180);
            }

            Bitmap qrBitmap = generateQRCode(downloadUrl, qrSize, qrSize);
            Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            // The icon covers one fifth of the QR width, with a 20 px minimum. For a 636 px code
            // that is 127 px, which stays within the area high error correction can recover.
            int iconSize = qrSize / 5;
            if (iconSize < 20) iconSize = 20;
            Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(iconBitmap);
            // A Drawable draws into its bounds, so the bounds must be set before draw() to fill
            // the icon bitmap.
            appIcon.setBounds(0, 0, iconSize, iconSize);
            appIcon.draw(iconCanvas);
            Bitmap finalBitmap = mergeBitmap(qrBitmap, iconBitmap);
            finalBitmap = getRoundedCornerBitmap(finalBitmap, dp(POSTER_RADIUS_DP));

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(finalBitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // Clears the previous QR or error label, since this runs on every show().
            posterArea.removeAllViews();
            posterArea.addView(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            posterArea.removeAllViews();
            TextView errorText = new TextView(context);
            errorText.setText("二维码生成失败");
            errorText.setTextColor(Color.WHITE);
            errorText.setGravity(Gravity.CENTER);
            posterArea.addView(errorText);
        }
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then paints the source with SRC_IN. Only pixels
     * inside the mask are kept and the corners become transparent. The result is a new bitmap of
     * the same size.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * ZXing scales the modules to the requested size, with a one-module quiet zone set by MARGIN.
     * Each true cell in the matrix is a dark module and becomes a black pixel; every other pixel
     * is white.
     */
    private Bitmap generateQRCode(String content, int width, int height) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        // The app icon pasted over the centre fifth hides modules; the highest error correction
        // (about 30% of the code) lets scanners restore them.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Returns a copy of the QR with the icon drawn centred on it. Example: a 636 px code with a
     * 127 px icon places it at (254, 254).
     */
    private Bitmap mergeBitmap(Bitmap qrBitmap, Bitmap iconBitmap) {
        int qrW = qrBitmap.getWidth();
        int qrH = qrBitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(qrW, qrH, qrBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(qrBitmap, 0, 0, null);
        int left = (qrW - iconBitmap.getWidth()) / 2;
        int top = (qrH - iconBitmap.getHeight()) / 2;
        canvas.drawBitmap(iconBitmap, left, top, null);
        return result;
    }

    /**
     * Config is loaded only on the first call, and isLoaded is set even if loading fell back to
     * defaults. The posted block relies on layout having run after the visibility change. If sizes
     * are still zero, the drop distance is zero and the QR falls back to 180dp.
     */
    public void show() {
        if (overlay == null) return;
        if (!isLoaded) {
            loadConfig();
            isLoaded = true;
        }
        overlay.setVisibility(View.VISIBLE);

        wrapper.setAlpha(0f);
        wrapper.setScaleX(0.5f);
        wrapper.setScaleY(0.5f);
        wrapper.post(() -> {
            float dropDistance = wrapper.getHeight();
            // Starts the card one full height below its place. It then rises while growing from
            // half size and fading in, with a slight overshoot.
            wrapper.setTranslationY(dropDistance);
            wrapper.animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(500)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
            // The overlay alpha is reset here because dismiss() leaves it faded to zero.
            overlay.setAlpha(0f);
            overlay.animate().alpha(1f).setDuration(300).start();

            // 让二维码区域成为正方形
            int posterHeight = posterArea.getWidth(); // 宽度即可作为正方形高度
            if (posterHeight > 0) {
                ViewGroup.LayoutParams lp = posterArea.getLayoutParams();
                // Setting the height only when it differs avoids an extra layout request when the
                // poster is already square.
                if (lp.height != posterHeight) {
                    lp.height = posterHeight;
                    posterArea.setLayoutParams(lp);
                }
            }
            // Runs after the square height is set, but the QR size depends only on the width,
            // which this change does not alter.
            updatePosterWithQR();
        });
    }

    /**
     * Mirrors show(): the card drops by its own height, shrinks and fades out over 200ms, while
     * the backdrop fades in parallel.
     */
    public void dismiss() {
        if (overlay == null) return;
        float dropDistance = wrapper.getHeight();
        wrapper.animate()
                .translationY(dropDistance)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    overlay.setVisibility(View.GONE);
                    wrapper.setTranslationY(0f);
                    wrapper.setScaleX(1f);
                    wrapper.setScaleY(1f);
                    // Translation and scale are restored, but alpha is left at zero so the next
                    // show() fades in from transparent.
                    wrapper.setAlpha(0f);
                })
                .start();
        overlay.animate().alpha(0f).setDuration(200).start();
    }

    /**
     * The caller must add this view to a parent, normally a full-screen container, before show()
     * can display anything.
     */
    public View getView() {
        return overlay;
    }

    // ==================== 辅助方法 ====================
    private void loadConfig() {
        // If the file is missing, defaults are written first and then read back. Lines are joined
        // without separators, which JSON parsing tolerates. Any read or parse failure replaces the
        // list with the default entry and rewrites the file.
        shareItems.clear();
        try {
            File file = new File(configPath);
            if (!file.exists()) createDefaultConfig();
            // Clears the entry that createDefaultConfig may just have added, so the list holds
            // only what the file contains.
            shareItems.clear();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                shareItems.add(new ShareItem(
                        obj.optString("title"),
                        obj.optString("desc"),
                        obj.optString("icon"),
                        obj.optString("link"),
                        obj.optString("qrCode"),
                        obj.optString("type", "link")
                ));
            }
        } catch (Exception e) {
            // A malformed file is overwritten with the default config here.
            createDefaultConfig();
        }
    }

    /**
     * Resets the list to a single default card entry and persists it immediately.
     */
    private void createDefaultConfig() {
        shareItems.clear();
        shareItems.add(new ShareItem("CH影视", "海量影视资源，一键播放", "", "https://example.com/download", "", "card"));
        saveConfig();
    }

    /**
     * Writes every item as pretty-printed JSON with two-space indentation, and writes type as
     * "card" for each one. Failures are only printed.
     */
    private void saveConfig() {
        try {
            JSONArray arr = new JSONArray();
            for (ShareItem item : shareItems) {
                JSONObject obj = new JSONObject();
                obj.put("title", item.title);
                obj.put("desc", item.desc);
                obj.put("icon", item.icon);
                obj.put("link", item.link);
                obj.put("qrCode", item.qrCode);
                obj.put("type", "card");
                arr.put(obj);
            }
            File file = new File(configPath);
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file);
            writer.write(arr.toString(2));
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares plain text built from the first "card" item with a non-empty link, falling back to a
     * fixed slogan. FLAG_ACTIVITY_NEW_TASK allows starting the chooser from a non-activity
     * context.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        for (ShareItem item : shareItems) {
            if ("card".equals(item.type) && item.link != null && !item.link.isEmpty()) {
                sb.append("下载地址：").append(item.link);
                break;
            }
        }
        if (sb.length() == 0) sb.append("CH影视 - 影视播放神器");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, "CH影视");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "分享CH影视"));
    }

    /**
     * Converts dp to pixels and truncates toward zero. Example: 18dp at density 2.75 is 49.5,
     * returned as 49.
     */
    private int dp(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks the name up as a drawable first, then as a mipmap. It returns 0 when neither exists.
     */
    private int getDrawableId(String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return id;
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    // ==================== 带有切口的票券下缘（支持自定义切口数量）====================
    private static class TicketNotchView extends View {
        /**
         * Solid fill paint in the colour passed in, normally the backdrop colour, so the circles
         * read as cut-outs.
         */
        private final Paint paint;
        private final float radius;
        private final int color;
        private final int count;

        /**
         * The radius is already in pixels. A transparent background means only the circles are
         * visible.
         */
        TicketNotchView(Context context, float radius, int color, int count) {
            super(context);
            this.radius = radius;
            this.color = color;
            this.count = count;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setColor(color);
            this.paint.setStyle(Paint.Style.FILL);
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Spaces count circles evenly between 26dp from each end, all centred one radius below the
         * view's top. This is the same geometry the share snapshot repeats when clearing them.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radiusPx = radius;
            // 两端各留出 26dp
            float margin = getContext().getResources().getDisplayMetrics().density * 26f;
            float startX = margin;
            float endX = getWidth() - margin;
            float totalSpan = endX - startX;
            float intervalX = totalSpan / (count - 1);
            float cy = radiusPx;
            for (int i = 0; i < count; i++) {
                float cx = startX + i * intervalX;
                canvas.drawCircle(cx, cy, radiusPx, paint);
            }
        }
    }

    // ==================== 圆形贴纸内置类 ====================
    private static class CircleStickerView extends View {
        /**
         * Sweep-gradient fill for the sticker disc. The gradient is centred at the origin, so
         * onDraw translates the canvas to the sticker centre before drawing with it.
         */
        private Paint bgPaint;
        private Paint edgePaint;
        private Paint curvedTextPaint;
        private Paint centerPaint;
        private Paint bottomPaint;
        private String curvedText = "ULTRA HD";
        private String centerText = "CH";
        private String bottomText = "4K";
        /**
         * Cached display density. Every size in this view is scaled by it.
         */
        private float density;

        /**
         * Paints are created once here instead of on every draw.
         */
        public CircleStickerView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            init();
        }

        private void init() {
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The first and last entries are equal, so the sweep has no visible seam where it
            // wraps around.
            int[] colors = new int[]{
                0xFFA8C8FF, 0xFFD8B8FF, 0xFFFFC0D8, 0xFFFFD8B0, 0xFFC0E8FF, 0xFFA8C8FF
            };
            SweepGradient sweepGradient = new SweepGradient(0, 0, colors, null);
            bgPaint.setShader(sweepGradient);
            // Makes the gradient disc partly translucent (200 of 255).
            bgPaint.setAlpha(200);

            edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            edgePaint.setColor(0xFFE6EAF2);
            edgePaint.setStyle(Paint.Style.FILL);
            float shadowBlurPx = 8f * density;
            // Blurs the edge fill so the ring drawn behind the disc reads as a soft shadow.
            edgePaint.setMaskFilter(new BlurMaskFilter(shadowBlurPx, BlurMaskFilter.Blur.NORMAL));

            curvedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            curvedTextPaint.setTextSize(9f * density);
            curvedTextPaint.setColor(0xFF333333);
            curvedTextPaint.setFakeBoldText(true);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setTextSize(16f * density);
            centerPaint.setColor(0xFF333333);
            centerPaint.setFakeBoldText(true);

            bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomPaint.setTextSize(18f * density);
            bottomPaint.setColor(0xFF333333);
            bottomPaint.setFakeBoldText(true);
        }

        /**
         * Draws in layers: the blurred shadow 3dp larger than the disc, then the disc, so only the
         * shadow's outer ring shows. Then the curved top text, the centre label and the bottom
         * label. For the 64dp sticker the radius is 32dp.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            float radius = Math.min(width, height) / 2f;

            // 绘制柔和阴影
            canvas.save();
            canvas.translate(centerX, centerY);
            float shadowRadius = radius + 3 * density;
            canvas.drawCircle(0, 0, shadowRadius, edgePaint);
            canvas.restore();

            // 绘制主背景
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.drawCircle(0, 0, radius, bgPaint);
            canvas.restore();

            // 绘制顶部弧形文字（最外圈，横向放置）
            drawCurvedText(canvas, centerX, centerY, radius);

            // 绘制中心文字
            canvas.save();
            canvas.translate(centerX, centerY);
            float centerTextWidth = centerPaint.measureText(centerText);
            // 稍向上偏移，避免挤占底部空间
            canvas.drawText(centerText, -centerTextWidth / 2, -4f * density, centerPaint);
            canvas.restore();

            // 绘制底部文字（贴底横向，基线留出贴纸下边距 16dp）
            drawBottomText(canvas, centerX, centerY, radius);
        }

        /**
         * Builds an arc inset 16dp from the edge, from 200° to 340°. Android angles run clockwise
         * from three o'clock, so this is the upper arc, centred on 270° at the top. The text is
         * centred along the arc's measured length. Example: a 32dp sticker radius gives a 16dp arc
         * radius and about 39dp of arc length.
         */
        private void drawCurvedText(Canvas canvas, int centerX, int centerY, float radius) {
            float textPadding = 16f * density;
            RectF arcRect = new RectF(
                -radius + textPadding,
                -radius + textPadding,
                radius - textPadding,
                radius - textPadding
            );
            arcRect.offset(centerX, centerY);
            Path path = new Path();
            float startAngle = 200f;
            float sweepAngle = 140f;
            path.addArc(arcRect, startAngle, sweepAngle);
            float textWidth = curvedTextPaint.measureText(curvedText);
            PathMeasure measure = new PathMeasure(path, false);
            float pathLength = measure.getLength();
            float hOffset = (pathLength - textWidth) / 2;
            Paint.FontMetrics fm = curvedTextPaint.getFontMetrics();
            // The negative offset lifts the glyphs outward from the arc, by 0.2 of the font's
            // ascent-to-descent height.
            float vOffset = -(fm.descent - fm.ascent) / 2 * 0.4f;
            canvas.drawTextOnPath(curvedText, path, hOffset, vOffset, curvedTextPaint);
        }

        private void drawBottomText(Canvas canvas, int centerX, int centerY, float radius) {
            // 底部字体放在最底部边沿，水平居中
            Paint.FontMetrics fm = bottomPaint.getFontMetrics();
            // 基线放在贴纸底部边缘上方 16dp（下边距）
            float baseline = centerY + radius - 16f * density - fm.descent;
            float textWidth = bottomPaint.measureText(bottomText);
            // Centres the label horizontally by shifting left by half its measured width.
            canvas.drawText(bottomText, centerX - textWidth / 2, baseline, bottomPaint);
        }
    }
}
