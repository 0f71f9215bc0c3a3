/*
 * Runs a timed frame sequence. parseFrames turns a comma list into pairs of milliseconds and
 * repeat count, and start2 starts a thread that sleeps for each tick and posts onFrame calls
 * through a Handler, followed by a single onFinished. The Handler is created with the object, so
 * callbacks run on the Looper of the constructing thread, and that thread must have one. Each
 * start2 call starts a new thread with its own position in the sequence.
 */
package jp.valsadex.app.gardendiary;

import android.os.Handler;

import java.util.ArrayList;

/**
 * 設定されたフレーム、時間に従ってコールバックを呼び出す。
 */
public class FrameAnimator {
    /**
     * フレームイベントリスナー
     */
    interface AnimationListener
    {
        /**
         *
         * @param x フレーム番号
         * @param y フレーム内の回数
         * @param kind フレームの繰り返し回数
         */
        void onFrame(int x, int y, int kind);

        /**
         * Posted once after the last frame, and also when the frame list is empty.
         */
        void onFinished();
    }

    ArrayList<ScheduledEvent> frames = new ArrayList<>();

    private AnimationListener listener = null;

    Handler handler = new Handler();

    /**
     * The frames are parsed before the listener is set; a null listener turns every callback into
     * a no-op.
     */
    FrameAnimator(String frameData, AnimationListener listener) {
        parseFrames(frameData);
        this.listener = listener;
    }

    public void start2()
    {
        AnimationThread thread = new AnimationThread();
        thread.start();
    }

    /**
     * アニメーションフレームを解析する。
     * 40,7,40,6,40,7,40,0
     * @param frames
     */
    public void parseFrames(String frames)
    {
        String[] items = frames.split(",");

        this.frames.clear();
        for( int i = 0; i < items.length;)
        {
            // A trailing value without a partner is dropped; e.g. "40,7,40" gives one frame of 40
            // ms repeated 7 times.
            if( items.length <= i + 1)
            {
                break;
            }
            this.frames.add(new ScheduledEvent(
                    AppUtils.parseLong(items[i]),
                    AppUtils.parseInt(items[i + 1]) ));
            i += 2;
        }
    }

    /**
     * タイミング通知スレッド
     */
    class AnimationThread extends Thread
    {
        int index = 0;
        int ticks = 0;

        @Override
        public void run() {
            // フレーム数ループ
            while( index < frames.size())
            {
                // A frame with a count of 0 is skipped without sleeping or posting. Otherwise
                // ticks runs from 1 up to kind, so "40,2" posts (0,1,2) and then (0,2,2), 40 ms
                // apart.
                ScheduledEvent frame = frames.get( index);
                // フレームの繰り返し回数に達した
                if( frame.kind <= ticks)
                {
                    index++;
                    ticks = 0;
                    continue;
                }
                ticks++;

                // An interrupt only cuts the wait short; the tick is still posted and the loop
                // goes on.
                try {
                    Thread.sleep( frame.timeMillis);
                } catch (InterruptedException e) {
                    if( AppUtils.isDebug()) {
                        e.printStackTrace();
                    }
                }
                AnimationThread.FrameTask task = new AnimationThread.FrameTask( index, ticks, frame.kind);
                handler.post( task);
            }
            handler.post( finishTask);
        }

        // AnimationListenerを呼び出すためにhandlerにpostされるタスク
        class FrameTask implements Runnable{

            int frameIndex, tick,total;
            FrameTask(int frameIndex, int tick, int total) {
                this.frameIndex = frameIndex;
                this.tick = tick;
                this.total = total;
            }
            @Override
            public void run() {
                // Listener calls run on the Handler's thread under the animator's monitor, not on
                // the worker thread.
                synchronized( FrameAnimator.this){
                    if( listener != null) {
                        listener.onFrame(this.frameIndex, tick, total);
                    }
                }
            }
        }

        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                synchronized( FrameAnimator.this){
                    if( listener != null) {
                        listener.onFinished();
                    }
                }
            }
        };
    }
}
