/*
 * Plays one audio source at a time in a background service, driven by broadcast commands and
 * reporting back by broadcast. Local files are prepared and started at once, while paths
 * containing "http" are prepared asynchronously and started from the prepared callback. A worker
 * thread broadcasts the position once per second while the player plays and otherwise waits on its
 * own monitor; play, seek, the prepared callback and onDestroy wake it with notify. Buffering
 * percentage, total duration and an optional start offset are shared state that seekTo uses to
 * limit where a seek may land.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.wantiku.Manifest;

public class MusicPlayService extends Service {
    
    /**
     * One MediaPlayer reused for every source; reset before each new path, released only in
     * onDestroy.
     */
    private MediaPlayer player;

    /**
     * Keeps the worker's outer loop running; cleared in onDestroy so the thread can finish.
     */
    private boolean isLooper;
    
    /**
     * Set only when pause() actually paused a playing track; tells play(false) to resume rather
     * than restart.
     */
    private boolean isPause;
    
    /**
     * The worker waits on its own monitor, so callers synchronize on this object before calling
     * notify.
     */
    private Thread workThread;

    /**
     * With newmedia false and a paused player, playback resumes where it stopped; otherwise the
     * player is reset and currentPath plays from the start. After stop() isPause is false, so
     * play(false) restarts the same path from the beginning.
     */
    public void play(boolean newmedia) {
        if(isPause &&!newmedia){
            player.start();
        }else{
            try {
                player.reset();
                // An empty path returns here, leaving the player reset and the worker asleep.
                if(currentPath.equals(""))
                    return ;
                // The old buffer percentage belongs to the previous source, so it is cleared
                // before the new one buffers.
                currentPercent=0;
                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if(currentPath.contains("http")){
                    player.prepareAsync();
                }else{
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isPause=false;
        // Wakes the worker so it sends progress again now that playback was requested.
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Does nothing when nothing is playing, so isPause never becomes true for an idle player.
     */
    public void pause() {
        if(player.isPlaying()){
            player.pause();
            isPause=true;
        }

    }
    /**
     * Clearing isPause makes a later play(false) go through reset and prepare instead of calling
     * start on a stopped player.
     */
    public void stop() {
        player.stop();
        isPause=false;
        
    }
    
    /**
     * Last buffering percentage reported for the current source, 0 to 100.
     */
    private int currentPercent = 0;
    private String currentPath = "";
    private boolean needUpdate;

    /**
     * Length in milliseconds, read from the player after preparation or taken from the PLAY
     * command when fromanaly is set.
     */
    private int totalDuration = 0; 

    /**
     * Drops requests outside the playable range. For a stream with totalDuration 200000 and
     * currentPercent 50, bufferedTime is 100000, so a seek to 120000 is ignored and 80000 goes
     * through.
     */
    public void seekTo(int time) {
        int bufferedTime=0;
        int totalTime=0;
        // 网络音频只能跳到已缓冲的位置
        bufferedTime=totalDuration*currentPercent/100;
        totalTime=totalDuration;

        // With an offset the range grows by startMills: duration 60000, offset 30000 and 50
        // percent give a limit of 45000 out of 90000.
        if(isFromAnaly){
            bufferedTime=(totalDuration+startMills)*currentPercent/100;
            totalTime=totalDuration+startMills;
        }
        // Local files are fully available, so any time below totalTime is allowed.
        if(!currentPath.contains("http")){
            bufferedTime=totalTime;
        }
        if(time<0||time>=totalTime||time>=bufferedTime)
            return ;
        player.seekTo(time);
        // A seek while paused also resumes playback and wakes the worker so progress broadcasts
        // restart.
        if (isPause) {
            player.start();
            isPause = false;

            synchronized (workThread) {
                try {
                    workThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set from the fromanaly extra of a new PLAY command; then the duration comes from the command
     * and playback begins at startMills.
     */
    private boolean isFromAnaly=false;
    
    /**
     * Offset in milliseconds to jump to once a fromanaly source is prepared.
     */
    private int startMills=0;

    @Override
    public void onCreate() {
        super.onCreate();
        isPause=false;
        player = new MediaPlayer();
        player
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Broadcasts playState 4 when playback reaches the end.
                        Intent intent = new Intent(
                                "com.solvito.WNKCJkuaijizc.tiku.action.PLAY_STATE");
                        intent
                                .putExtra(
                                        "playState",
                                        4);
                        sendBroadcast(intent);
                    }
                });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    break;
                }
                // Returning false makes MediaPlayer call the completion listener after an error,
                // so listeners also get playState 4 then.
                return false;
            }
        });
        player
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        
                        // A fromanaly source seeks to its offset and keeps the duration from the
                        // command; other sources read the real duration here.
                        if(isFromAnaly){
                            player.seekTo(startMills);
                        }else{
                            totalDuration = player.getDuration();
                        }
                        player.start();
                        synchronized (workThread) {
                            try {
                                workThread.notify();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Intent intent = new Intent(
                                "com.solvito.WNKCJkuaijizc.tiku.action.PLAY_STATE");
                        intent
                                .putExtra(
                                        "playState",
                                        1);
                        
                        // fromanaly sources send playState 1 without a duration.
                        if (!isFromAnaly) {
                            intent
                                    .putExtra(
                                            "playduration",
                                            totalDuration);
                        }
                        sendBroadcast(intent);
                    }
                });

        player
        .setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Stored so seekTo can keep stream seeks inside the buffered part; also forwarded
                // as secondaryProgress.
                currentPercent=percent;
                Intent intent = new Intent(
                        "com.solvito.WNKCJkuaijizc.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }
        });
        needUpdate = true;
        isLooper = true;
        // The inner loop sends currentProgress every second while needUpdate is set and the player
        // plays, and breaks as soon as it stops playing.
        workThread = new Thread() {
            @Override
            public void run() {
                while (isLooper) {
                    // 播放中每秒广播一次进度，停止播放后等待唤醒
                    while (needUpdate) {
                        if (player.isPlaying()) {
                            Intent intent = new Intent(
                                    "com.solvito.WNKCJkuaijizc.tiku.action.PLAY_UPDATE_PROGRESS");
                            intent.putExtra(
                                            "currentProgress",
                                    player.getCurrentPosition());
                            sendBroadcast(intent);
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else{
                            break;
                        }
                    }


                    synchronized (this) {
                        try {
                            // Rechecks the flags under the lock: if playback has already restarted
                            // or the service is shutting down, it loops again instead of waiting.
                            if (isLooper && !(needUpdate && player.isPlaying()))
                                this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        workThread.start();
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.PAUSE");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.STOP");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.PLAY");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.SEEKTO");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.WNKCJkuaijizc.tiku.action.ACTIVITY_STOP");
        registerReceiver(receiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isLooper=false;
        needUpdate = false;
        isPause=false;
        // Flags are cleared before notify so the woken worker sees isLooper false and leaves its
        // loop.
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player.release();
        unregisterReceiver(receiver);

    }

    private InnerReceiver receiver;

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();
            
            if ("com.solvito.WNKCJkuaijizc.tiku.action.PLAY".equals(action)) {
                 // newmedia defaults to true, so a bare PLAY resets the player and reads a new
                 // path.
                 boolean newmedia=intent.getBooleanExtra("newmedia", true);
                 if(newmedia){
                     player.reset();
                 }
                if(newmedia){
                    currentPath = intent.getStringExtra("newmediapath");
                    isFromAnaly = intent.getBooleanExtra("fromanaly", false);
                    if (isFromAnaly) {
                        currentPath = intent.getStringExtra("newmediapath");
                        // Duration and start offset come from extras, each 0 when missing.
                        totalDuration = intent.getIntExtra("playduration", 0);
                        
                        startMills=intent.getIntExtra("playstartmills", 0);
                    }
                }

                play(newmedia);
            } else if ("com.solvito.WNKCJkuaijizc.tiku.action.PAUSE"
                    .equals(action)) {
                pause();
            } else if ("com.solvito.WNKCJkuaijizc.tiku.action.STOP"
                    .equals(action)) {
                stop();
            } else if ("com.solvito.WNKCJkuaijizc.tiku.action.SEEKTO"
                    .equals(action)) {
                int progress = intent.getIntExtra("currentProgress", 0);
                seekTo(progress);
            } else if ("com.solvito.WNKCJkuaijizc.tiku.action.PLAY_STOP_SERVICE"
                    .equals(action)) {
                // Stops progress broadcasts before asking the system to stop the service, which
                // leads to onDestroy.
                needUpdate = false;
                stopSelf();

            }
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
