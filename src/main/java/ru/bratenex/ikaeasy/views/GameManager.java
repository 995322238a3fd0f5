/*
 * Runs the draw loop on its own thread. While the running flag is set, it locks the holder's
 * canvas and calls World_view.onDraw under the holder's lock. It then posts the canvas if one was
 * obtained. setRunning(false) lets the loop end, after which the thread cannot be started again.
 */
package ru.bratenex.ikaeasy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameManager extends Thread {

    private SurfaceHolder mSurfaceHolder;
    private World_view mSurfaceView;
    /**
     * Volatile so a setRunning call from another thread is seen by the loop without locking.
     */
    private volatile boolean mRunning;
    private Boolean nowIsDrawOnCanvas = false;

    public GameManager(SurfaceHolder surfaceHolder, World_view surfaceView, Context context) {
        super();
        mSurfaceHolder = surfaceHolder;
        mRunning = false;
        mSurfaceView = surfaceView;
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }

    @Override
    public void run() {
        while (mRunning) {
            if (!nowIsDrawOnCanvas){
                nowIsDrawOnCanvas = true;
                Canvas canvas = mSurfaceHolder.lockCanvas();
                synchronized (mSurfaceHolder) {
                    mSurfaceView.onDraw(canvas);
                }
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
                nowIsDrawOnCanvas = false;
            }
        }
    }
}
