/*
 * Plays one audio file inside a started Android service. onCreate makes the MediaPlayer, each
 * start command loads and plays the path given in its intent, and onDestroy stops and releases
 * that player.
 */
package com.caldato.audioplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class MusicService extends Service {
    MediaPlayer mPlayer;
    private String path;
    String tag = "MusicService";

    public MusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(tag, "MusicService onBind()");
        mPlayer.start();
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(tag, "MusicService onUnbind()");
        mPlayer.stop();
        return false;
    }

    public void onCreate() {
        mPlayer = new MediaPlayer();
        Log.e(tag, "MusicService onCreate()");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(tag, "MusicService onStartCommand()");
        path = intent.getStringExtra("path");

        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the system kills the service, it is not recreated, so playback does not resume on its
        // own.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        mPlayer.stop();
        mPlayer.release();
        Log.e(tag, "MusicService onDestory()");
    }


}
