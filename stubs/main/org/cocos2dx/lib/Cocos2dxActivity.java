/*
 * Stand-in for the Cocos2d-x engine's activity, which this project does not carry. It keeps the
 * engine's start-up order (onCreate loads the native libraries) so the game's activity runs as
 * written, but it has no GL view or renderer: runOnGLThread runs the task on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    protected static final String TAG = Cocos2dxActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
    }

    /** The engine loads its own library here; the stand-in has none to load. */
    protected void onLoadNativeLibraries() {
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
