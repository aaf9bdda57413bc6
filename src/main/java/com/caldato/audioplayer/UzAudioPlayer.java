/*
 * Gives scripts two methods that drive MusicService through intents. backGroundPlay sends a
 * resolved file path to the service, and backGroundStop ends the service and its playback.
 */
package com.caldato.audioplayer;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzAudioPlayer extends UZModule {

    private Intent intent;

    public UzAudioPlayer(UZWebView webView) {
        super(webView);
    }


    public void jsmethod_backGroundPlay(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // A null or empty path shows a toast and returns before any intent is built, so the
        // current playback keeps running.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(context(), "传入路径为空", Toast.LENGTH_SHORT).show();
            return;
        }
        intent = new Intent(context(), MusicService.class);
        intent.putExtra("path", makeRealPath(path));
        //先停止上一次播放的音频
        context().stopService(intent);
        context().startService(intent);
    }

    public void jsmethod_backGroundStop(UZModuleContext moduleContext) {
        intent = new Intent(context(), MusicService.class);
        context().stopService(intent);
    }
}
