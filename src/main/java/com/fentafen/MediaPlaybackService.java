/*
 * Runs a foreground service that mirrors a client's playback into a MediaSessionCompat and a
 * media-style notification. A client binds, gets the instance through LocalBinder, and pushes
 * title, artist, cover, playing flag, position and duration. Each push rewrites the session
 * metadata or playback state, then rebuilds and reposts the notification from the stored fields.
 * Transport buttons pressed in system UI come back through the session callback and go out as a
 * "MEDIA_CONTROL_ACTION" broadcast with a "control" extra, so the service never drives a player
 * itself. onCreate must run before any update, because every update uses mediaSession without a
 * null check.
 */
package com.fentafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

@SuppressWarnings("HardCodedStringLiteral")
public class MediaPlaybackService extends Service {
    /**
     * notify and startForeground both use this one id, so each rebuild replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1003;
    private static final String CHANNEL_ID = "media_playback_channel";
    private static final String CHANNEL_NAME = "视频播放";

    /**
     * Created in onCreate and released in onDestroy; the public update methods dereference it
     * directly.
     */
    private MediaSessionCompat mediaSession;
    private final IBinder binder = new LocalBinder();

    // 当前状态
    private String currentTitle = "";
    private String currentArtist = "";
    /**
     * Owned by the service: updateMetadata recycles a replaced bitmap and onDestroy recycles the
     * last one, so a bitmap passed in must not be used by the caller afterwards.
     */
    private Bitmap currentArt = null;
    private boolean isPlaying = false;
    private long currentPosition = 0;

    /**
     * Hands the service object itself to clients that bind in the same process.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and the channel must exist before the
        // first notification is posted below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        initMediaSession();
        // Publishes a paused state at position 0 with all transport actions, so the session
        // advertises its controls before any client pushes state; this also posts the first
        // notification.
        updatePlaybackState(false, 0);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @RequiresApi(26)
    private void createNotificationChannel() {
        // Low importance keeps the notification silent, and public lock-screen visibility lets the
        // controls show on the lock screen.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("视频播放控制");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm!=null) {
        nm.createNotificationChannel(ch);
    }
    }

    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "MediaPlaybackService");
        // Each callback only maps to a control string; whoever receives the broadcast decides what
        // happens. Stop also ends the service, whose onDestroy releases the session.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() { sendControlBroadcast("PLAY"); }
            @Override
            public void onPause() { sendControlBroadcast("PAUSE"); }
            @Override
            public void onSkipToNext() { sendControlBroadcast("NEXT"); }
            @Override
            public void onSkipToPrevious() { sendControlBroadcast("PREV"); }
            @Override
            public void onStop() {
                sendControlBroadcast("STOP");
                stopSelf();
            }
        });
        // The session must be active to receive media-button events and appear in system media
        // controls.
        mediaSession.setActive(true);
    }

    /**
     * Built only from the current fields, so it can be called again after any state change.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, PlayActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing PlayActivity forward instead of stacking a
        // new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only on API 31 and later, where a PendingIntent must declare its
        // mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
        }
        PendingIntent piActivity = PendingIntent.getActivity(this, 0, intent, flags);

        // Empty title or artist falls back to placeholder text; setOngoing(isPlaying) lets the
        // user swipe the notification away only while paused.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getSmallIconResId())
                .setContentTitle(currentTitle.isEmpty() ? "视频播放器" : currentTitle)
                .setContentText(currentArtist.isEmpty() ? "未播放" : currentArtist)
                .setContentIntent(piActivity)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(isPlaying)
                .setShowWhen(false);

        // The session token lets the system draw transport controls from the session's playback
        // state.
        androidx.media.app.NotificationCompat.MediaStyle ms = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowCancelButton(true);
        b.setStyle(ms);

        if (currentArt != null && !currentArt.isRecycled()) {
            b.setLargeIcon(currentArt);
        }

        return b.build();
    }

    /**
     * Resolves the icon by name at runtime, drawable first, then mipmap. getIdentifier returns 0
     * when nothing matches, so the platform play icon is used instead.
     */
    private int getSmallIconResId() {
        int resId = getResources().getIdentifier("MaterialSymbolsPlayArrowRounded", "drawable", getPackageName());
        if (resId == 0) {
            resId = getResources().getIdentifier("MaterialSymbolsPlayArrowRounded", "mipmap", getPackageName());
        }
        return resId != 0 ? resId : android.R.drawable.ic_media_play;
    }

    // ---------- 对外接口（供 Activity 绑定调用） ----------
    public void updateMetadata(String title, String artist, @Nullable Bitmap artCopy) {
        // Null title or artist is stored as empty, which buildNotification shows as placeholder
        // text.
        this.currentTitle = title != null ? title : "";
        this.currentArtist = artist != null ? artist : "";

        // The identity check keeps a repeated call with the same bitmap from recycling the bitmap
        // it is about to store.
        if (this.currentArt != null && this.currentArt != artCopy && !this.currentArt.isRecycled()) {
            this.currentArt.recycle();
        }
        this.currentArt = artCopy;

        // The builder starts empty, so any duration already in the session is carried over;
        // otherwise a title change would drop a duration set earlier by updateDuration. A missing
        // key reads as 0 and is left out.
        long duration = 0;
        MediaMetadataCompat existing = mediaSession.getController().getMetadata();
        if (existing != null) {
            duration = existing.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        }

        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist);

        if (currentArt != null && !currentArt.isRecycled()) {
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, currentArt);
        }
        if (duration > 0) {
            meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        mediaSession.setMetadata(meta.build());
        updateNotification();
    }

    /**
     * Speed 1.0 lets system UIs extrapolate progress from positionMs while playing. The action set
     * is the same in both states.
     */
    public void updatePlaybackState(boolean playing, long positionMs) {
        this.isPlaying = playing;
        this.currentPosition = positionMs;
        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        PlaybackStateCompat pbState = new PlaybackStateCompat.Builder()
                .setState(state, positionMs, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build();
        mediaSession.setPlaybackState(pbState);
        updateNotification();
    }

    /**
     * For clients that build their own MediaControllerCompat against this session.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    /**
     * Rebuilds the whole metadata because a MediaMetadataCompat cannot be edited. Example: after
     * updateMetadata("A", "B", art), updateDuration(90000) leaves A, B, art and 90000 in the
     * session.
     */
    public void updateDuration(long durationMs) {
        MediaControllerCompat c = mediaSession.getController();
        MediaMetadataCompat existing = c.getMetadata();
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();

        // 从已有元数据复制标题、作者和封面；没有已有元数据时使用当前状态
        if (existing != null) {
            meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    existing.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    existing.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

            Bitmap metaArt = existing.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            // A cover that was recycled since it was stored is left out.
            if (metaArt != null && !metaArt.isRecycled()) {
                meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, metaArt);
            }
        } else {
            meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle);
            meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist);
            if (currentArt != null && !currentArt.isRecycled()) {
                meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, currentArt);
            }
        }

        // Written as given, including 0, whereas updateMetadata keeps only a positive duration.
        meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        mediaSession.setMetadata(meta.build());
        updateNotification();
    }

    /**
     * Reposts under the same id and re-calls startForeground, so the foreground notification
     * always shows the latest content.
     */
    private void updateNotification() {
        Notification notification = buildNotification();
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Receivers listen for this action and read "control", which is one of PLAY, PAUSE, NEXT, PREV
     * or STOP.
     */
    private void sendControlBroadcast(String action) {
        Intent intent = new Intent("MEDIA_CONTROL_ACTION");
        intent.putExtra("control", action);
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Recycles the last cover the service owns; a client must not draw that bitmap after the
        // service is destroyed.
        if (currentArt != null && !currentArt.isRecycled()) {
            currentArt.recycle();
            currentArt = null;
        }
        if (mediaSession != null) {
            // Deactivating before release removes the session from system media controls.
            mediaSession.setActive(false);
            mediaSession.release();
        }
        super.onDestroy();
    }
}
