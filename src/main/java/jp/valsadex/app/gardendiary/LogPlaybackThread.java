/*
 * Replays a quest's battle log at the pace of the entries' own timestamps. A worker loop wakes
 * once a second and, if the next entry's time has passed, posts entryPoster, which passes the
 * quest number to the registered callback on the Handler's thread. Playback ends once every entry
 * is out and the quest has left RUNNING, or, in fast mode, as soon as it leaves RUNNING; pause()
 * stops it from another thread.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.os.Handler;

import jp.valsadex.app.gardendiary.Quest2.QuestStatus;

public class LogPlaybackThread extends Thread {
    interface EntryCallback {
        void onEntry(int questNo);
    }
    private static final String TAG = "jp.valsadex.app.gardendiary.do";


    private Quest2 quest;

    LogPlaybackThread(Context context, Quest2 quest) {
        this.quest = quest;
        // Fixed at construction; in fast mode playback stops as soon as the quest leaves RUNNING,
        // even with entries still pending.
        this.fastMode = GameState.hasActiveTask(context);
    }

    private boolean running = true;
    private boolean fastMode = false;
    private int index = 0;
    private EntryCallback callback = null;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so callbacks run there and
     * not on this worker.
     */
    private Handler handler = new Handler();

    private void dispatchDueEntries() {
        synchronized (this) {
            long now = AppUtils.currentTimeMillis();
            int size = quest.battleLog.entries.size();
            if (AppUtils.isInRange(index , 0, size)) {
                // At most one entry is released per call, so a backlog of overdue entries drains
                // at one per second.
                if (quest.battleLog.entries.get(index).time <= now) {
                    handler.post(entryPoster);
                    index++;
                }
            }
            checkFinished();
        }
    }

    private void checkFinished() {
        int size = quest.battleLog.entries.size();
        if (((index == size) && (quest.status != QuestStatus.RUNNING))
            ||
            (this.fastMode && (quest.status != QuestStatus.RUNNING))
            ) {
            this.running = false;
            // One more callback after stopping, so the listener is called once playback has
            // finished.
            handler.post(entryPoster);
        }
    }

    Runnable entryPoster = new Runnable() {
        public void run() {
            try {
                if (LogPlaybackThread.this.callback != null) {
                    LogPlaybackThread.this.callback.onEntry(quest.questNumber);
                }
            } catch (Exception e) {
                if (AppUtils.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void clearCallback() {
        synchronized(this) {
            this.callback = null;
        }
    }
    public void setCallback(EntryCallback callback) {
        synchronized (this) {
            this.callback = callback;
        }
    }

    /**
     * quest.playback must still point to this thread. run() nulls it on exit, and calling
     * this afterwards throws NullPointerException.
     */
    public void pause() {
        AppUtils.logDebug(TAG, "pauseWork");
        this.clearCallback();
        synchronized(this) {
            this.running = false;
            quest.playback.interrupt();
            quest.playback = null;
        }
    }

    @Override
    public void run() {
        super.run();
        // Resumes at the log's current index rather than at the first entry.
        index = quest.battleLog.getCurrentIndex();
        checkFinished();
        while (running) {
            dispatchDueEntries();

            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt, such as the one pause() sends, ends the loop without another
                // dispatch.
                running = false;
                AppUtils.logDebug(TAG, "InterruptedException !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        }
        // Final callback on exit, skipped when GameState's debug mode is on.
        if (!GameState.isDebugEnabled()) {
            handler.post(entryPoster);
        }
        quest.playback = null;
        AppUtils.logDebug(TAG, "LOOP END ****************************************");
    }

}
