package net.myoji_yurai.util.widget;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * An AnimationDrawable with the frames of another one that reports when it starts and when its
 * last frame's time has passed.
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {

    /**
     * Main looper, so onAnimationFinish runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CustomAnimationDrawable(AnimationDrawable source) {
        // Copies only the frames, their durations and the one-shot flag from the source.
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
        }
        setOneShot(source.isOneShot());
    }

    @Override
    public void start() {
        super.start();
        onAnimationStart();
        // Finish is timed from the summed durations, for example three 100 ms frames give 300 ms.
        // It fires once per start even for a looping animation or one stopped early, and each
        // start posts its own callback.
        int total = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            total += getDuration(i);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                onAnimationFinish();
            }
        }, total);
    }

    public abstract void onAnimationStart();

    public abstract void onAnimationFinish();
}
