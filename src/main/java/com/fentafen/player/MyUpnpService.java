/*
 * Runs an Android background service that discovers UPnP media renderers on the Wi-Fi network and
 * drives their AVTransport service to cast, pause, resume, stop and seek a video. An inner
 * registry listener keeps a device list that the UI reads through the scan callback, and the UI
 * picks one entry with setSelectDevice before castVideo or any control call. Each control call
 * looks up the selected device's AVTransport service and submits a Cling action; results come back
 * asynchronously through the cast-state and playback-state listeners. Casting state, the episode
 * title and the device name feed one ongoing foreground notification, whose stop button is
 * delivered back to onStartCommand.
 */
package com.fentafen.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.TransportInfo;

public class MyUpnpService extends Service {
    // 单例实例
    private static MyUpnpService instance;
    /**
     * Service id looked up on every control call; a device without this service makes each call
     * return without doing anything.
     */
    private final String serviceType = "AVTransport";

    private static final String CHANNEL_ID = "cast_channel";
    private static final int NOTIFICATION_ID = 1001;

    // 非static字段
    private UpnpService upnpService;
    /**
     * Copy-on-write list, so the registry listener can add or remove devices while UI code
     * iterates the same live list it receives through onDeviceUpdate.
     */
    private final List<Device> currentDeviceList = new CopyOnWriteArrayList<>();
    private Device selectedDevice;
    private BrowseRegistryListener registryListener;
    /**
     * Cached position and duration are stored in milliseconds and are refreshed only by
     * getPositionInfo.
     */
    private long cachedCurrentPosition = 0;
    private long cachedDuration = 0;
    private String currentEpisodeTitle = "";
    /**
     * Decides the notification's title, its text format and whether it shows the stop action.
     */
    private boolean isCasting = false;
    /**
     * Bound to the main looper, so the delayed initial search runs on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    // 回调接口
    public interface OnDeviceScanListener { void onDeviceUpdate(List<Device> deviceList); }
    private OnDeviceScanListener deviceScanListener;
    public interface OnCastStateListener { void onStateChange(String message, boolean success); }
    private OnCastStateListener castStateListener;
    /**
     * Position and duration are whole seconds, and the transport state is the enum constant name
     * such as PLAYING or STOPPED.
     */
    public interface OnPlaybackStateListener { void onPositionChanged(int currentSeconds, int durationSeconds); void onTransportStateChanged(String transportState); void onVolumeChanged(int currentVolume); }
    private OnPlaybackStateListener playbackStateListener;

    // 单例访问
    public static MyUpnpService getInstance() { return instance; }
    
    // 启动和停止Service的方法
    public static void startService(Context context) {
        // A non-null instance means onCreate has already run, so a second start request is not
        // sent.
        if (instance != null) {
            // Service已经在运行
            return;
        }
        Intent intent = new Intent(context, MyUpnpService.class);
        context.startService(intent);
    }
    
    public static void stopService(Context context) {
        if (instance != null) {
            Intent intent = new Intent(context, MyUpnpService.class);
            context.stopService(intent);
            // Cleared here as well as in onDestroy, so getInstance returns null from this call on,
            // even before the system finishes destroying the service.
            instance = null;
        }
    }

    // Service生命周期
    @Override
    public IBinder onBind(Intent intent) { return null; }

    // 修复乱码设备名称的静态方法（可以被外部调用）
    public static String fixDeviceName(org.teleal.cling.model.meta.Device device) {
        // A null device or a null friendly name gives an empty string, so callers can display the
        // result without a null check.
        if (device == null) return "";
        String friendlyName = device.getDetails().getFriendlyName();
        if (friendlyName == null) return "";
        
        try {
            // 尝试从ISO-8859-1转换到UTF-8
            try {
                // Reinterprets the name's characters as ISO-8859-1 bytes and decodes them as
                // UTF-8, which recovers text whose UTF-8 bytes were read one byte per character.
                byte[] bytes = friendlyName.getBytes(StandardCharsets.ISO_8859_1);
                String fixed = new String(bytes, StandardCharsets.UTF_8);
                // The decoded form is kept only if it contains at least one ideographic code
                // point; otherwise the original name is returned unchanged.
                if (fixed.codePoints().anyMatch(c -> Character.isIdeographic(c))) {
                    // 如果转换后包含中文字符，说明修复成功
                    return fixed;
                }
            } catch (Exception e) {
                // 转换失败，返回原字符串
            }
            
            // 返回原字符串
            return friendlyName;
        } catch (Exception e) {
            return friendlyName;
        }
    }

    // 实例方法版本，调用静态方法
    private String getFixedDeviceName(org.teleal.cling.model.meta.Device device) {
        return fixDeviceName(device);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before UPnP setup, so getInstance returns this service as soon as onCreate starts.
        instance = this;
        createNotificationChannel();
        initUpnp(); // 初始化UPNP
    }

    // 创建通知渠道（Android 8.0+）
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and the builder in updateNotification uses
        // this channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "投屏服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("显示投屏状态和控制");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    // 初始化UPnP服务和注册表监听
    private void initUpnp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wraps the Wi-Fi manager and forces multicast on, which the SSDP discovery behind
        // searchDevices relies on.
        AndroidUpnpServiceConfiguration configuration = new AndroidUpnpServiceConfiguration(wifiManager) {
            public boolean isMulticastEnabled() {
                return true;
            }
        };

        // Cling service creation; the listener is registered right after, so devices found by the
        // first search reach currentDeviceList.
        upnpService = new UpnpServiceImpl(configuration);
        registryListener = new BrowseRegistryListener();
        upnpService.getRegistry().addListener(registryListener);

        // 延迟搜索设备，确保service已准备好
        handler.postDelayed(() -> {
            // Runs 500 ms after setup, posted to the main-thread handler.
            searchDevices();
        }, 500);
    }

    // 检查service是否已准备好
    public boolean isServiceReady() {
        return upnpService != null;
    }
    
    // 搜索设备
    public void searchDevices() {
        // Calls made before initUpnp has run, or with no UPnP service, are ignored instead of
        // throwing.
        if (upnpService == null) {
            return; // service未准备好，忽略
        }
        upnpService.getControlPoint().search();
    }
    // 设备相关方法
    public Device getSelectDevice() { return selectedDevice; }
    /**
     * Choosing a device re-sends the current list, so the UI can redraw which entry is selected;
     * clearing the selection with null sends nothing.
     */
    public void setSelectDevice(Device device) {
        this.selectedDevice = device;
        if (device != null && deviceScanListener != null) {
            deviceScanListener.onDeviceUpdate(currentDeviceList);
        }
    }
    public List<Device> getDeviceList() { return currentDeviceList; }

    // 剧集标题更新
    public void setEpisodeTitle(String title) {
        // Null becomes an empty string, which updateNotification treats as no title.
        this.currentEpisodeTitle = title != null ? title : "";
        updateNotification();
    }

    // 核心投屏方法
    public void castVideo(String videoUrl, String episodeTitle) {
        // Without a selected device, the failure is reported to the cast-state listener and no
        // state changes.
        if (selectedDevice == null) {
            if (castStateListener != null) castStateListener.onStateChange("未选择设备", false);
            return;
        }
        this.currentEpisodeTitle = episodeTitle != null ? episodeTitle : "";
        // The flag is set before the transport actions finish. It is cleared if setting the URI
        // fails, and otherwise stays true until stopPlay or release. Play is sent once the URI is set.
        this.isCasting = true;

        // Asynchronous: sets the URI, then sends Play from its success callback, so the
        // notification below is built while the action is still pending.
        executeAVTransportURI(selectedDevice, videoUrl);
        updateNotification();
    }

    public void pausePlay() {
        if (selectedDevice == null) return;
        executePause(selectedDevice);
    }

    public void resumePlay() {
        if (selectedDevice == null) {
            if (castStateListener != null) {
                castStateListener.onStateChange("未选择设备", false);
            }
            return;
        }
        executePlay(selectedDevice);
    }

    public void stopPlay() {
        if (selectedDevice == null) return;
        executeStop(selectedDevice);
        // The flag is cleared without waiting for the device to confirm the Stop action.
        this.isCasting = false;
        updateNotification();
    }

    public void seekTo(int seconds) {
        if (selectedDevice == null) return;
        org.teleal.cling.model.meta.Service avTransport = selectedDevice.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;

        // Converts seconds to HH:MM:SS for REL_TIME seeking, e.g. 3725 becomes 01:02:05.
        String timeStr = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        upnpService.getControlPoint().execute(new Seek(avTransport, SeekMode.REL_TIME, timeStr) {
            @Override
            public void success(ActionInvocation invocation) {
                if (castStateListener != null) castStateListener.onStateChange("跳转成功", true);
                // Refreshes the cached position after a successful seek, so listeners and the
                // notification follow the new point.
                getPositionInfo();
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (castStateListener != null) castStateListener.onStateChange("跳转失败: " + defaultMsg, false);
            }
        });
    }

    public void getTransportInfo() {
        if (selectedDevice == null) return;
        org.teleal.cling.model.meta.Service avTransport = selectedDevice.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;

        upnpService.getControlPoint().execute(new GetTransportInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                // Only the enum name is passed on; speed and status in the reply are not used.
                String transportState = transportInfo.getCurrentTransportState().name();
                if (playbackStateListener != null) playbackStateListener.onTransportStateChanged(transportState);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
    }

    public void getPositionInfo() {
        if (selectedDevice == null) return;
        org.teleal.cling.model.meta.Service avTransport = selectedDevice.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;

        upnpService.getControlPoint().execute(new GetPositionInfo(avTransport) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                // The device reports times as strings; any unparseable value becomes 0 seconds
                // below.
                String relTime = positionInfo.getRelTime();
                String duration = positionInfo.getTrackDuration();
                int currentSec = parseTimeToSeconds(relTime);
                int durationSec = parseTimeToSeconds(duration);
                // Stored in milliseconds for getCurrentPosition and getDuration, while the
                // listener receives seconds.
                cachedCurrentPosition = currentSec * 1000L;
                cachedDuration = durationSec * 1000L;
                if (playbackStateListener != null) playbackStateListener.onPositionChanged(currentSec, durationSec);
                updateNotification();
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
    }

    /**
     * Accepts MM:SS or HH:MM:SS, e.g. "02:30" gives 150 and "01:02:05" gives 3725; null, empty,
     * other part counts or non-integer parts (such as "00:01:30.500") give 0.
     */
    private int parseTimeToSeconds(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return 0;
        try {
            String[] parts = timeStr.split(":");
            if (parts.length == 2) {
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            } else if (parts.length == 3) {
                return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
            }
        } catch (NumberFormatException e) {}
        return 0;
    }

    public void getVolume() {
        if (playbackStateListener != null) playbackStateListener.onVolumeChanged(50);
    }

    public void setVolume(int percent) {
        if (castStateListener != null) castStateListener.onStateChange("音量调节暂不支持", false);
    }

    // Getter方法
    public long getCurrentPosition() { return cachedCurrentPosition; }
    public long getDuration() { return cachedDuration; }

    // 底层方法
    private void executeAVTransportURI(Device device, String videoUrl) {
        org.teleal.cling.model.meta.Service avTransport = device.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;
        upnpService.getControlPoint().execute(new SetAVTransportURI(avTransport, videoUrl) {
            @Override
            public void success(ActionInvocation invocation) {
                // Play is chained here so it is sent only after the renderer has accepted the new
                // URI.
                executePlay(device);
            }
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A rejected URI undoes the casting flag that castVideo set and refreshes the
                // notification to the idle form.
                isCasting = false;
                if (castStateListener != null) castStateListener.onStateChange("投屏失败: " + defaultMsg, false);
                updateNotification();
            }
        });
    }

    private void executePlay(Device device) {
        org.teleal.cling.model.meta.Service avTransport = device.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;
        upnpService.getControlPoint().execute(new Play(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
    }

    private void executePause(Device device) {
        org.teleal.cling.model.meta.Service avTransport = device.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;
        upnpService.getControlPoint().execute(new Pause(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
    }

    private void executeStop(Device device) {
        org.teleal.cling.model.meta.Service avTransport = device.findService(new UDAServiceId(serviceType));
        if (avTransport == null) return;
        upnpService.getControlPoint().execute(new Stop(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
    }

    // 通知更新
    private void updateNotification() {
        // Device name is passed through fixDeviceName, so a mis-decoded friendly name is shown
        // repaired when possible.
        String deviceName;
        if (selectedDevice != null) {
            deviceName = getFixedDeviceName(selectedDevice);
        } else {
            deviceName = "未连接设备";
        }

        String title;
        if (isCasting) title = "正在投屏";
        else title = "投屏服务运行中";

        // While casting with a title, the text becomes "title - device", e.g. "Ep 3 - Living Room
        // TV"; otherwise only the device name is shown.
        String text = deviceName;
        if (isCasting && !currentEpisodeTitle.isEmpty()) {
            text = currentEpisodeTitle + " - " + deviceName;
        }

        // API 26 and later require the channel id created in createNotificationChannel.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setOnlyAlertOnce(true); // 防止每次更新都弹出

        // The stop button targets this service with the STOP_CAST action, which onStartCommand
        // checks.
        if (isCasting) {
            Intent stopIntent = new Intent(this, MyUpnpService.class);
            stopIntent.setAction("STOP_CAST");
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE is added on API 23 and later; request code 0 with
                // FLAG_UPDATE_CURRENT makes every rebuild reuse the same pending intent.
                pendingIntent = PendingIntent.getService(this, 0, stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getService(this, 0, stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.addAction(android.R.drawable.ic_media_pause, "停止", pendingIntent);
        }

        Notification notification = builder.build();

        // 使用 try-catch 防止前台服务异常
        try {
            // Each update calls startForeground again with the same id, which replaces the shown
            // notification rather than adding a new one.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理通知按钮点击
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (as when the system restarts a sticky service) or any other action only
        // refreshes the notification.
        if (intent != null && "STOP_CAST".equals(intent.getAction())) {
            stopPlay();
            // 只需要停止播放，Service会继续运行
        }
        updateNotification();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    // 释放资源（注销监听）
    private void release() {
        // The listener is removed before shutdown, so no device callbacks reach the list after it
        // is cleared below.
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
            upnpService.shutdown();
        }
        currentDeviceList.clear();
        selectedDevice = null;
        isCasting = false;
    }

    // Setter方法
    public void setOnDeviceScanListener(OnDeviceScanListener listener) { this.deviceScanListener = listener; }
    public void setOnCastStateListener(OnCastStateListener listener) { this.castStateListener = listener; }
    public void setOnPlaybackStateListener(OnPlaybackStateListener listener) { this.playbackStateListener = listener; }

    @Override
    public void onDestroy() {
        // UPnP teardown happens before super.onDestroy, and the singleton is cleared last.
        release();
        super.onDestroy();
        instance = null;
    }

    // 设备监听器
    class BrowseRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            // The contains check keeps a device that is reported again from appearing twice;
            // listeners are told only when the list actually grows.
            if (!currentDeviceList.contains(device)) {
                currentDeviceList.add(device);
                if (deviceScanListener != null) deviceScanListener.onDeviceUpdate(currentDeviceList);
            }
        }
        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            // Listeners are told after every removal report, even when the device was not in the
            // list.
            currentDeviceList.remove(device);
            if (deviceScanListener != null) deviceScanListener.onDeviceUpdate(currentDeviceList);
        }
    }
}
