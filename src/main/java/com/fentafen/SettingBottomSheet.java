/*
 * Builds a bottom-sheet dialog of playback settings and reports each change to an optional
 * listener as it happens. The constructor takes the starting values and builds every view at once,
 * so show() only displays the dialog. The net-speed switch and the brightness and volume sliders
 * notify on every change. The buffer slider is read, converted from seconds to milliseconds and
 * reported only when the confirm button is pressed. The slider and label fields are shared between
 * the build step and the event handlers that run later.
 */
package com.fentafen;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

/**
 * 播放设置底部弹窗（BottomSheetDialog + Material 组件）
 *
 * 包含以下设置项：
 *   - 显示实时网速开关
 *   - 播放亮度滑块（0~100）
 *   - 播放音量滑块（0~100）
 *   - 缓冲时长滑块 + 确认按钮
 *
 * 所有 UI 均通过 Java 代码构建，不依赖 XML 文件。
 */
public class SettingBottomSheet {

    /**
     * The buffer slider runs in whole seconds from 1 to 600, and the brightness and volume sliders
     * run in percent from 0 to 100. Buffer values leave this class as milliseconds, so seconds are
     * multiplied by 1000 on the way out.
     */
    private static final int MIN_BUFFER_SEC = 1;
    private static final int MAX_BUFFER_SEC = 600;
    private static final int MIN_PERCENT = 0;
    private static final int MAX_PERCENT = 100;

    private final Context context;
    /**
     * Created once in the constructor and reused by every call to show(), so slider positions and
     * labels carry over between showings.
     */
    private final BottomSheetDialog dialog;

    /**
     * Kept as fields because the change handlers, the confirm button and updateBufferText read
     * them after createContentView has returned.
     */
    private Slider brightnessSlider;
    private Slider volumeSlider;
    private Slider bufferSlider;
    private MaterialTextView tvBrightnessValue;
    private MaterialTextView tvVolumeValue;
    private MaterialTextView tvBufferValue;

    /**
     * showNetSpeed follows the switch state. bufferMs holds the starting value in milliseconds and
     * is read only to place the buffer slider.
     */
    private boolean showNetSpeed;
    private int bufferMs;

    /**
     * Brightness and volume fire on every slider move, the net-speed callback on each toggle, and
     * onBufferChanged only when the confirm button is pressed, always in milliseconds.
     */
    public interface OnSettingChangeListener {
        void onShowNetSpeedChanged(boolean show);
        void onBrightnessChanged(int percent);
        void onVolumeChanged(int percent);
        void onBufferChanged(int bufferMs);
    }

    /**
     * May stay null. Every handler checks it at event time, so without a listener the sheet still
     * updates its own labels.
     */
    private OnSettingChangeListener listener;

    /**
     * Can be called after construction, because the handlers read the field when an event fires,
     * not when they are registered.
     */
    public void setOnSettingChangeListener(OnSettingChangeListener listener) {
        this.listener = listener;
    }

    /**
     * brightness and volume are percentages and bufferMs is milliseconds. The view is built here,
     * but the dialog is not shown until show() is called.
     */
    public SettingBottomSheet(Context context, boolean showNetSpeed, int bufferMs, int brightness, int volume) {
        this.context = context;
        this.showNetSpeed = showNetSpeed;
        this.bufferMs = bufferMs;
        this.dialog = new BottomSheetDialog(context);

        createContentView(brightness, volume);
    }

    private void createContentView(int brightness, int volume) {
        // 外层滚动容器（支持内容超过屏幕时滚动）
        ScrollView scrollView = new ScrollView(context);
        // Stretches the inner container to the full viewport height when the content is shorter
        // than the screen.
        scrollView.setFillViewport(true);

        // 内层垂直线性布局
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(24), dp(24), dp(24), dp(24));
        scrollView.addView(container);

        // A white rounded background on the container. It is only visible as rounded because the
        // dialog window is made transparent further down.
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(0xFFFFFFFF);
        bgDrawable.setCornerRadius(dp(28));
        container.setBackground(bgDrawable);

        // ==================== 标题 ====================
        MaterialTextView title = new MaterialTextView(context);
        title.setText("播放设置");
        title.setTextAppearance(R.style.TextAppearance_Material3_HeadlineSmall);
        title.setTextColor(0xFF1F1F1F);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(20);
        title.setLayoutParams(titleLp);
        container.addView(title);

        // ==================== 1. 显示网速 ====================
        LinearLayout netSpeedRow = new LinearLayout(context);
        netSpeedRow.setOrientation(LinearLayout.HORIZONTAL);
        netSpeedRow.setGravity(Gravity.CENTER_VERTICAL);

        MaterialTextView netSpeedLabel = new MaterialTextView(context);
        netSpeedLabel.setText("显示实时网速");
        netSpeedLabel.setTextSize(16);
        // A zero width with weight 1 gives the label all the spare width, which pushes the switch
        // to the right edge. The value rows below use the same pattern.
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        netSpeedLabel.setLayoutParams(labelLp);
        netSpeedRow.addView(netSpeedLabel);

        MaterialSwitch netSpeedSwitch = new MaterialSwitch(context);
        netSpeedSwitch.setChecked(showNetSpeed);
        netSpeedRow.addView(netSpeedSwitch);

        LinearLayout.LayoutParams netSpeedRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        netSpeedRowLp.bottomMargin = dp(20);
        netSpeedRow.setLayoutParams(netSpeedRowLp);
        container.addView(netSpeedRow);

        // 网速开关事件
        netSpeedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showNetSpeed = isChecked;
            if (listener != null) listener.onShowNetSpeedChanged(isChecked);
        });

        // ==================== 2. 播放亮度 ====================
        LinearLayout brightnessRow = new LinearLayout(context);
        brightnessRow.setOrientation(LinearLayout.HORIZONTAL);
        brightnessRow.setGravity(Gravity.CENTER_VERTICAL);

        MaterialTextView brightnessTitle = new MaterialTextView(context);
        brightnessTitle.setText("播放亮度");
        brightnessTitle.setTextSize(14);
        LinearLayout.LayoutParams brightTitleLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        brightnessTitle.setLayoutParams(brightTitleLp);
        brightnessRow.addView(brightnessTitle);

        tvBrightnessValue = new MaterialTextView(context);
        tvBrightnessValue.setTextSize(14);
        tvBrightnessValue.setTextColor(0xFF4F67FF);
        brightnessRow.addView(tvBrightnessValue);

        LinearLayout.LayoutParams brightRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        brightRowLp.bottomMargin = dp(8);
        brightnessRow.setLayoutParams(brightRowLp);
        container.addView(brightnessRow);

        brightnessSlider = new Slider(context);
        // The range is set before setValue so the starting brightness is placed on the 0–100
        // scale. A step of 1 keeps values whole, so the int cast in the handler loses nothing.
        brightnessSlider.setValueFrom(MIN_PERCENT);
        brightnessSlider.setValueTo(MAX_PERCENT);
        brightnessSlider.setValue(brightness);
        brightnessSlider.setStepSize(1);
        LinearLayout.LayoutParams brightSliderLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        brightSliderLp.bottomMargin = dp(20);
        brightnessSlider.setLayoutParams(brightSliderLp);
        container.addView(brightnessSlider);

        // 亮度滑块数值变化 & 应用
        brightnessSlider.addOnChangeListener((slider, newValue, fromUser) -> {
            int value = (int) newValue;
            tvBrightnessValue.setText(String.valueOf(value) + " %");
            if (listener != null) listener.onBrightnessChanged(value);
        });

        // ==================== 3. 播放音量 ====================
        LinearLayout volumeRow = new LinearLayout(context);
        volumeRow.setOrientation(LinearLayout.HORIZONTAL);
        volumeRow.setGravity(Gravity.CENTER_VERTICAL);

        MaterialTextView volumeTitle = new MaterialTextView(context);
        volumeTitle.setText("播放音量");
        volumeTitle.setTextSize(14);
        LinearLayout.LayoutParams volTitleLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        volumeTitle.setLayoutParams(volTitleLp);
        volumeRow.addView(volumeTitle);

        tvVolumeValue = new MaterialTextView(context);
        tvVolumeValue.setTextSize(14);
        tvVolumeValue.setTextColor(0xFF4F67FF);
        volumeRow.addView(tvVolumeValue);

        LinearLayout.LayoutParams volRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        volRowLp.bottomMargin = dp(8);
        volumeRow.setLayoutParams(volRowLp);
        container.addView(volumeRow);

        volumeSlider = new Slider(context);
        volumeSlider.setValueFrom(MIN_PERCENT);
        volumeSlider.setValueTo(MAX_PERCENT);
        volumeSlider.setValue(volume);
        volumeSlider.setStepSize(1);
        LinearLayout.LayoutParams volSliderLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        volSliderLp.bottomMargin = dp(20);
        volumeSlider.setLayoutParams(volSliderLp);
        container.addView(volumeSlider);

        // 音量滑块数值变化 & 应用
        volumeSlider.addOnChangeListener((slider, newValue, fromUser) -> {
            int value = (int) newValue;
            tvVolumeValue.setText(String.valueOf(value) + " %");
            if (listener != null) listener.onVolumeChanged(value);
        });

        // ==================== 4. 缓冲时长 ====================
        LinearLayout bufferRow = new LinearLayout(context);
        bufferRow.setOrientation(LinearLayout.HORIZONTAL);
        bufferRow.setGravity(Gravity.CENTER_VERTICAL);

        MaterialTextView bufferTitle = new MaterialTextView(context);
        bufferTitle.setText("缓冲时长");
        bufferTitle.setTextSize(14);
        LinearLayout.LayoutParams bufTitleLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        bufferTitle.setLayoutParams(bufTitleLp);
        bufferRow.addView(bufferTitle);

        tvBufferValue = new MaterialTextView(context);
        tvBufferValue.setTextSize(14);
        tvBufferValue.setTextColor(0xFF4F67FF);
        bufferRow.addView(tvBufferValue);

        LinearLayout.LayoutParams bufRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bufRowLp.bottomMargin = dp(8);
        bufferRow.setLayoutParams(bufRowLp);
        container.addView(bufferRow);

        bufferSlider = new Slider(context);
        bufferSlider.setValueFrom(MIN_BUFFER_SEC);
        bufferSlider.setValueTo(MAX_BUFFER_SEC);
        // Integer division turns the stored milliseconds into whole seconds, so 15500 ms places
        // the slider at 15.
        bufferSlider.setValue(bufferMs / 1000);
        bufferSlider.setStepSize(1);
        LinearLayout.LayoutParams bufSliderLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bufSliderLp.bottomMargin = dp(20);
        bufferSlider.setLayoutParams(bufSliderLp);
        container.addView(bufferSlider);

        // 初始显示文字
        tvBrightnessValue.setText(String.valueOf(brightness) + " %");
        tvVolumeValue.setText(String.valueOf(volume) + " %");
        updateBufferText((int) bufferSlider.getValue());

        // 应用缓冲按钮
        MaterialButton confirmBtn = new MaterialButton(context);
        confirmBtn.setText("确认应用缓冲");
        // The buffer slider has no change handler, so dragging it changes neither the label nor
        // the listener until this click. For example, a slider at 30 shows "30 秒" and reports
        // 30000 ms.
        confirmBtn.setOnClickListener(v -> {
            int value = (int) bufferSlider.getValue();
            updateBufferText(value);
            int newBufferMs = value * 1000;
            if (listener != null) listener.onBufferChanged(newBufferMs);
        });
        container.addView(confirmBtn);

        // 透明对话框背景
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The scroll view is the dialog root, so the container and every row added to it appear
        // inside it.
        dialog.setContentView(scrollView);
    }

    /**
     * Takes seconds, not milliseconds.
     */
    private void updateBufferText(int value) {
        tvBufferValue.setText(String.valueOf(value) + " 秒");
    }

    /**
     * Shows the same dialog instance each time, with whatever values the views last held.
     */
    public void show() {
        dialog.show();
    }

    /**
     * Converts dp to pixels by density and rounds to nearest with +0.5f. For example, dp(5) at
     * density 1.5 gives 7.5 + 0.5 = 8.0, which is 8 pixels.
     */
    private int dp(int d) {
        return (int) (d * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
