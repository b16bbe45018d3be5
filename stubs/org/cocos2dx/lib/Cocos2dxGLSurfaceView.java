package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** Stand-in for cocos2d-x's GL view: a plain GLSurfaceView, with no renderer of the game's. */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        // No view setup here, unlike cocos2d-x's constructor.
        super(context);
    }
}
