package de.synevia.emotion_m25.helpers;

import android.os.Looper;
import android.util.Log;

/**
 * Its flags are volatile, so stopTimer from another thread is seen by the timer thread. A stop
 * during sleep still waits out the current delay, but then fires nothing.
 */
public class MyTimer extends Thread {

    private MyTimerListener myTimerListener;
    private volatile boolean mRepeating;
    private int mTime=0;
    private volatile boolean mStillRunning=false;


    public MyTimer(int time, boolean repeating, MyTimerListener listener) {
        myTimerListener=listener;
        this.mTime = time;
        this.mRepeating = repeating;
        this.mStillRunning=true;
    }

    public void stopTimer() {
        this.mRepeating = false;
        this.mStillRunning = false;
    }

    @Override
    public void run() {
        // Prepares a Looper so the listener can make Handlers on this thread; loop() is never
        // called.
        Looper.prepare();
        boolean running = true;
        try {
            while(running) {
                sleep(mTime);
                if (mStillRunning) {
                    myTimerListener.timerExceeded();
                }
                if (!mRepeating)
                    running = false;
            }
        } catch (InterruptedException e) {
            Log.e("WriteSettings", "timerRun" + e.toString());
        }

    }



    public interface MyTimerListener {
        void timerExceeded();
    }
}
