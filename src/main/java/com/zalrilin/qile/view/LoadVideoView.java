/*
 * Feeds an asset's file descriptor to one MediaPlayer, prepares it asynchronously and starts
 * playback as soon as it is ready, drawing on this view's surface once that surface exists.
 * Completion and playback errors both go to finish, which releases the player and tells the
 * listener. The view therefore plays a single video.
 */
package com.zalrilin.qile.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrilin.qile.listener.VideoViewListener;

import java.io.IOException;

/**
 * Plays one video over the game and tells its listener when the video has ended, or cannot be
 * played.
 */
public class LoadVideoView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Created with the view and released in finish; a released MediaPlayer cannot be used again.
     */
    private final MediaPlayer player = new MediaPlayer();
    private VideoViewListener listener;
    /**
     * Set once preparation is done, so pause and resume do nothing before playback has begun.
     */
    private boolean prepared;

    public LoadVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and finish runs once.
                return true;
            }
        });
    }

    public void setVideoSource(AssetFileDescriptor afd) throws IOException {
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // prepareAsync returns at once, and playback starts later in onPrepared.
        player.prepareAsync();
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        // Only restarts a prepared, paused player; before preparation, onPrepared does the
        // starting.
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    private void finish() {
        // The player is released before the listener is told.
        player.release();
        if (listener != null) {
            listener.onVideoFinish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Until the surface exists and this runs, the player has no display set.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
