/*
 * Builds the whole screen in code, then waits for the UPnP service. Service listeners only forward
 * to showDevices, showState and showPosition on the UI thread. Those methods fill the shared
 * fields transportState, durationSec and the slider, which the buttons then read. Every action
 * (cast, pause, resume, stop, seek) is followed by refreshStatus, and the poll runnable calls it
 * too. Each call asks the service for transport and position info, whose answers come back through
 * the same listeners. currentEpisode is an index into the parsed {name, url} list and picks both
 * the highlighted button and the url that is cast.
 */
package com.fentafen.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.fentafen.R;
import com.fentafen.Theme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 投屏 screen. It starts MyUpnpService and attaches to its running instance (the service hands
 * out no binder, only getInstance), lists the renderers it finds, casts the current episode to
 * the one tapped, and remote-controls it: play/pause, seek, stop, episode choice. Position and
 * state come from the service's listeners, polled once a second while the screen is shown.
 */
public class CastActivity extends AppCompatActivity {
    /**
     * Both the delay before the first poll and the gap between later polls.
     */
    private static final long POLL_MS = 1000;

    /**
     * Main-looper handler, so attach retries and polls run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until attachService finds the running instance; click handlers check it before use.
     */
    private MyUpnpService service;

    private String title, cover, playUrl;
    /**
     * Both are indexes into episodes, which starts at 0; startEpisode stays fixed and marks the
     * episode whose resolved url was passed in.
     */
    private int startEpisode, currentEpisode;
    private final List<String[]> episodes = new ArrayList<>(); // {name, url}

    private LinearLayout deviceContainer, episodeContainer;
    private MaterialTextView tvSearching, tvEpisode, tvState, tvPosition;
    private MaterialButton btnPlayPause;
    private Slider slider;
    /**
     * dragging stops position reports from moving the thumb while the user holds it; polling keeps
     * more than one poll chain from running at once.
     */
    private boolean dragging, polling;
    /**
     * Last state reported by the renderer, empty until the first report, so the play/pause button
     * sends resume until PLAYING is seen.
     */
    private String transportState = "";
    /**
     * Last reported duration, used for the time label while the slider is dragged.
     */
    private int durationSec;

    /**
     * type and sourceRuleJson come with the call but are not needed here: the current episode is
     * cast with its resolved url, the others with the url the episode list holds.
     */
    public static void start(Context context, String url, String title, String cover, String episodesJson,
                             int episode, String type, String sourceRuleJson) {
        Intent intent = new Intent(context, CastActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("cover", cover);
        intent.putExtra("episodesJson", episodesJson);
        intent.putExtra("episode", episode);
        // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.init(this);
        Theme.applyTheme(this, Theme.currentMode);

        Intent intent = getIntent();
        playUrl = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        if (title == null) title = "";
        cover = intent.getStringExtra("cover");
        startEpisode = currentEpisode = intent.getIntExtra("episode", 0);
        try {
            JSONArray arr = new JSONArray(intent.getStringExtra("episodesJson"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing name becomes a 1-based label, so entry 0 is 第1集; a missing url becomes
                // an empty string, which castEpisode refuses with a toast.
                episodes.add(new String[]{o.optString("name", "第" + (i + 1) + "集"), o.optString("url")});
            }
        } catch (Exception e) {
            // No list (null or "" when the line had none): only the url passed in can be cast.
        }

        // The layout must exist before attachService, because showDevices writes into
        // deviceContainer and tvSearching.
        buildLayout();
        MyUpnpService.startService(this);
        attachService();
    }

    // ===== 界面 =====
    private void buildLayout() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Theme.surfaceContainerLow);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(dp(16), dp(48), dp(16), dp(20));
        ImageView btnBack = new ImageView(this);
        // getIdentifier returns 0 when the drawable is not in the app, and the system icon is used
        // then.
        int backIcon = getResources().getIdentifier("MaterialSymbolsArrowBackIosRounded", "drawable", getPackageName());
        btnBack.setImageResource(backIcon != 0 ? backIcon : android.R.drawable.ic_menu_revert);
        btnBack.setColorFilter(Theme.onSurface);
        btnBack.setOnClickListener(v -> finish());
        titleBar.addView(btnBack, new LinearLayout.LayoutParams(dp(24), dp(24)));
        MaterialTextView tvTitle = text("投屏", 24, Theme.onSurface);
        tvTitle.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(16);
        titleBar.addView(tvTitle, titleParams);
        MaterialButton btnRefresh = textButton("刷新");
        btnRefresh.setOnClickListener(v -> {
            if (service != null) service.searchDevices();
        });
        titleBar.addView(btnRefresh);
        mainLayout.addView(titleBar);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), 0, dp(16), dp(32));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take all the height left under the title
        // bar.
        mainLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 影片信息
        LinearLayout info = card(content);
        info.setOrientation(LinearLayout.HORIZONTAL);
        if (!TextUtils.isEmpty(cover)) {
            ImageView ivCover = new ImageView(this);
            ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(60), dp(80));
            coverParams.rightMargin = dp(12);
            info.addView(ivCover, coverParams);
            Glide.with(this).load(cover).into(ivCover);
        }
        LinearLayout infoText = new LinearLayout(this);
        infoText.setOrientation(LinearLayout.VERTICAL);
        info.addView(infoText, new LinearLayout.LayoutParams(0, -2, 1));
        MaterialTextView tvName = text(title, 18, Theme.onSurface);
        tvName.getPaint().setFakeBoldText(true);
        infoText.addView(tvName);
        // Left empty here; showEpisode fills it with the current episode name.
        tvEpisode = text("", 14, Theme.onSurfaceVariant);
        infoText.addView(tvEpisode);

        // 设备
        LinearLayout devices = card(content);
        devices.addView(text("可用设备", 16, Theme.onSurface));
        tvSearching = text("正在搜索设备…", 14, Theme.onSurfaceVariant);
        tvSearching.setPadding(0, dp(8), 0, 0);
        devices.addView(tvSearching);
        deviceContainer = new LinearLayout(this);
        deviceContainer.setOrientation(LinearLayout.VERTICAL);
        devices.addView(deviceContainer);

        // 播放控制
        LinearLayout control = card(content);
        tvState = text("未投屏", 16, Theme.onSurface);
        control.addView(tvState);
        slider = new Slider(this);
        slider.setValueFrom(0);
        slider.setValueTo(1);
        // Range 0 to 1 and disabled until a position report with a positive duration arrives.
        slider.setEnabled(false);
        slider.addOnChangeListener((s, value, fromUser) -> {
            // Only user drags update the label here; reports from the service write it in
            // showPosition.
            if (fromUser) tvPosition.setText(formatTime((int) value) + " / " + formatTime(durationSec));
        });
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override public void onStartTrackingTouch(@NonNull Slider s) { dragging = true; }
            @Override public void onStopTrackingTouch(@NonNull Slider s) {
                dragging = false;
                // Seeks once, on release, to the whole second under the thumb, not on every move.
                if (service != null) service.seekTo((int) s.getValue());
            }
        });
        control.addView(slider);
        tvPosition = text("00:00:00 / 00:00:00", 14, Theme.onSurfaceVariant);
        tvPosition.setGravity(Gravity.END);
        control.addView(tvPosition);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dp(8), 0, 0);
        btnPlayPause = filledButton("播放");
        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        buttons.addView(btnPlayPause, new LinearLayout.LayoutParams(0, dp(44), 1));
        MaterialButton btnStop = textButton("停止");
        btnStop.setOnClickListener(v -> {
            if (service == null) return;
            service.stopPlay();
            refreshStatus();
        });
        buttons.addView(btnStop, new LinearLayout.LayoutParams(0, dp(44), 1));
        control.addView(buttons);

        // 选集
        if (!episodes.isEmpty()) {
            LinearLayout eps = card(content);
            eps.addView(text("选集", 16, Theme.onSurface));
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            episodeContainer = new LinearLayout(this);
            hs.addView(episodeContainer);
            eps.addView(hs);
            for (int i = 0; i < episodes.size(); i++) {
                final int index = i;
                MaterialButton b = textButton(episodes.get(i)[0]);
                // Buttons are added in list order, so child i of episodeContainer is episode i,
                // which showEpisode relies on.
                b.setOnClickListener(v -> selectEpisode(index));
                episodeContainer.addView(b);
            }
        }
        // Must follow the creation of tvEpisode, which it writes.
        showEpisode();
        setContentView(mainLayout);
    }

    private LinearLayout card(LinearLayout parent) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Theme.surfaceContainerHighest);
        card.setRadius(dp(20));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(card, params);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.addView(inner, new ViewGroup.LayoutParams(-1, -2));
        return inner;
    }

    private MaterialTextView text(String s, int size, int color) {
        MaterialTextView tv = new MaterialTextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        return tv;
    }

    private MaterialButton textButton(String s) {
        // The outlined style with its stroke set to 0 and a transparent fill gives a plain text
        // button.
        MaterialButton b = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        b.setText(s);
        b.setStrokeWidth(0);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setTextColor(Theme.primary);
        b.setCornerRadius(dp(20));
        return b;
    }

    private MaterialButton filledButton(String s) {
        MaterialButton b = new MaterialButton(this);
        b.setText(s);
        b.setTextColor(Theme.onPrimary);
        b.setBackgroundColor(Theme.primary);
        b.setCornerRadius(dp(20));
        return b;
    }

    // ===== 服务 =====
    // onCreate of the service runs after this call returns, so the instance is picked up on a
    // later pass of the main loop.
    private void attachService() {
        // Ends the retry chain once the screen is closing.
        if (isFinishing() || isDestroyed()) return;
        MyUpnpService s = MyUpnpService.getInstance();
        // Tries again every 100 ms, with no limit, until the service instance exists.
        if (s == null) { handler.postDelayed(this::attachService, 100); return; }
        service = s;
        // runOnUiThread lets callbacks arriving on any thread update views.
        s.setOnDeviceScanListener(list -> runOnUiThread(() -> showDevices(list)));
        s.setOnCastStateListener((message, success) -> runOnUiThread(() ->
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()));
        s.setOnPlaybackStateListener(new MyUpnpService.OnPlaybackStateListener() {
            @Override public void onPositionChanged(int currentSeconds, int durationSeconds) {
                runOnUiThread(() -> showPosition(currentSeconds, durationSeconds));
            }
            @Override public void onTransportStateChanged(String state) {
                runOnUiThread(() -> showState(state));
            }
            @Override public void onVolumeChanged(int currentVolume) {}
        });
        // Shows devices the service already knows at once, and starts a search only when it knows
        // none.
        showDevices(s.getDeviceList());
        if (s.getDeviceList().isEmpty()) s.searchDevices();
        // onResume usually runs before the service is found, and its startPolling returns early
        // then, so polling begins here.
        startPolling();
    }

    private void showDevices(List<Device> list) {
        deviceContainer.removeAllViews();
        tvSearching.setText(list.isEmpty() ? "正在搜索设备…" : "点击设备开始投屏");
        Device selected = service != null ? service.getSelectDevice() : null;
        // Loops over a copy, so a change to the service's list during the loop does not break the
        // iteration.
        for (Device d : new ArrayList<>(list)) {
            // The selected device is matched by reference and shown bold in the primary colour.
            MaterialTextView row = text(MyUpnpService.fixDeviceName(d), 16, d == selected ? Theme.primary : Theme.onSurface);
            row.setPadding(0, dp(12), 0, dp(12));
            if (d == selected) row.getPaint().setFakeBoldText(true);
            row.setOnClickListener(v -> {
                // Rows are built only after service is set, so it is not null here; tapping a row
                // selects the device and casts the current episode.
                service.setSelectDevice(d);
                castEpisode();
            });
            deviceContainer.addView(row);
        }
    }

    private void selectEpisode(int index) {
        currentEpisode = index;
        showEpisode();
        // With no device chosen, picking an episode only updates the highlight and name.
        if (service != null && service.getSelectDevice() != null) castEpisode();
    }

    private void showEpisode() {
        // An index outside the list, such as 0 with no list, shows an empty name.
        String name = currentEpisode >= 0 && currentEpisode < episodes.size() ? episodes.get(currentEpisode)[0] : "";
        tvEpisode.setText(name);
        if (episodeContainer == null) return;
        for (int i = 0; i < episodeContainer.getChildCount(); i++) {
            MaterialButton b = (MaterialButton) episodeContainer.getChildAt(i);
            b.setBackgroundColor(i == currentEpisode ? Theme.primaryContainer : Color.TRANSPARENT);
        }
    }

    // The episode the player was on goes out with the url it resolved; any other with its listed url.
    private void castEpisode() {
        boolean listed = currentEpisode >= 0 && currentEpisode < episodes.size();
        // With startEpisode 2: current 2 casts playUrl, current 3 casts the url listed at index 3;
        // with no list the index is never listed, so playUrl is used.
        String url = currentEpisode == startEpisode || !listed ? playUrl : episodes.get(currentEpisode)[1];
        if (TextUtils.isEmpty(url)) { Toast.makeText(this, "暂无可投屏的视频", Toast.LENGTH_SHORT).show(); return; }
        String name = listed ? episodes.get(currentEpisode)[0] : "";
        // The renderer title is the drama title plus the episode name, e.g. title + " 第2集", or the
        // title alone when there is no name.
        service.castVideo(url, TextUtils.isEmpty(name) ? title : title + " " + name);
        refreshStatus();
    }

    private void togglePlayPause() {
        if (service == null) return;
        // Any state other than PLAYING, including the empty state, sends resume.
        if ("PLAYING".equals(transportState)) service.pausePlay();
        else service.resumePlay();
        refreshStatus();
    }

    private void refreshStatus() {
        // With no device selected there is nothing to query.
        if (service == null || service.getSelectDevice() == null) return;
        service.getTransportInfo();
        // Both calls only ask; the answers reach showState and showPosition through the listeners
        // set in attachService.
        service.getPositionInfo();
    }

    /**
     * Reschedules itself after each run, so it keeps polling until stopPolling or onDestroy
     * removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            refreshStatus();
            handler.postDelayed(this, POLL_MS);
        }
    };

    private void startPolling() {
        if (polling || service == null) return;
        polling = true;
        handler.postDelayed(poll, POLL_MS);
    }

    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    private void showState(String state) {
        transportState = state;
        String label;
        // UPnP transport states get labels; any other state is shown as received.
        switch (state) {
            case "PLAYING": label = "播放中"; break;
            case "PAUSED_PLAYBACK": label = "已暂停"; break;
            case "STOPPED": label = "已停止"; break;
            case "TRANSITIONING": label = "缓冲中"; break;
            case "NO_MEDIA_PRESENT": label = "未投屏"; break;
            default: label = state;
        }
        Device d = service != null ? service.getSelectDevice() : null;
        tvState.setText(d != null ? label + " · " + MyUpnpService.fixDeviceName(d) : label);
        btnPlayPause.setText("PLAYING".equals(state) ? "暂停" : "播放");
    }

    private void showPosition(int current, int duration) {
        durationSec = duration;
        // The slider is usable only once the renderer reports a positive duration.
        slider.setEnabled(duration > 0);
        if (!dragging) {
            slider.setValueTo(Math.max(1, duration));
            // Slider rejects values outside its range, so valueTo is at least 1 and current is
            // clamped: current 120 with duration 90 sets 90, and duration 0 gives a range of 0 to
            // 1.
            slider.setValue(Math.min(Math.max(0, current), Math.max(1, duration)));
        }
        tvPosition.setText(formatTime(current) + " / " + formatTime(duration));
    }

    private static String formatTime(int s) {
        // 3725 seconds gives 01:02:05.
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No status queries while the screen is not in the foreground.
        stopPolling();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending attach retry and the poll chain.
        handler.removeCallbacksAndMessages(null);
        // The service keeps casting after the screen closes; it just stops reporting to it.
        if (service != null) {
            service.setOnDeviceScanListener(null);
            service.setOnCastStateListener(null);
            service.setOnPlaybackStateListener(null);
        }
        super.onDestroy();
    }

    private int dp(int px) {
        // Multiplies by screen density and truncates; at density 3, 16 gives 48.
        return (int) (px * getResources().getDisplayMetrics().density);
    }
}
