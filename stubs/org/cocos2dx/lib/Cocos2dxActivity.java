package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for cocos2d-x's activity: it loads the game's native library, hosts the GL view that
 * onCreateView makes, and runs runOnGLThread work in order on one game thread.
 */
public abstract class Cocos2dxActivity extends Activity {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    static {
        System.loadLibrary("game");
    }

    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView());
        setContentView(mFrameLayout);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void runOnGLThread(Runnable runnable) {
        // Unlike cocos2d-x, which queues work on the GL view's render thread.
        GL_THREAD.execute(runnable);
    }
}
