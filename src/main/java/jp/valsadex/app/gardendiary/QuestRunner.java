/*
 * Simulates a quest on a worker thread and writes its whole course into the quest's battle log,
 * stamping each entry with a simulated time. run() calls step(), whose loop advances that clock by
 * randomized step delays; on each pass it either plays a battle turn or processes party status,
 * walks the party forward, climbs floors, checks stop rules and rolls a floor event.
 * finishWithStatus() settles the result once. run() then saves the quest and posts a final task to
 * the Handler. LogPlaybackThread releases the stamped entries as their times arrive.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import jp.valsadex.app.gardendiary.Achievement.AchievementType;
import jp.valsadex.app.gardendiary.GameLog.LogIcon;
import jp.valsadex.app.gardendiary.GameLog.LogType;
import jp.valsadex.app.gardendiary.EventRoller.EventType;
import jp.valsadex.app.gardendiary.EventRoller.RareEvent;
import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.Quest2.QuestStatus;
import jp.valsadex.app.gardendiary.RuleCard.RuleType;

public class QuestRunner extends Thread {
    private static final String TAG = "jp.valsadex.app.gardendiary.dn";

    private Context appContext;
    private Quest2 quest;
    private RuleManager storage;
    private long stepTime;
    /**
     * Scaled length of one floor: floorStep must reach it to climb, and getProgress() multiplies
     * it by the floor index.
     */
    private long floorThreshold;

    QuestRunner(Context context, Quest2 quest) {
        this.appContext = context.getApplicationContext();
        this.quest = quest;
        // Real milliseconds per walking step, e.g. floorMinutes 3 and floorEventCount 6 give 3 *
        // 60000 / 6 = 30000 ms. A floorEventCount of 0 throws ArithmeticException here.
        this.stepTime = quest.dungeon.floorMinutes * 60000L / quest.dungeon.floorEventCount;	// ms
        // floorMinutes 3 gives 150000, which equals 3 * 60000 * speedRatio, so a floor's worth of
        // real step delays, scaled by speedRatio, fills about one floor.
        this.floorThreshold = quest.dungeon.floorMinutes * 50000;
        this.storage = RuleManager.getInstance(context);
    }

    /**
     * Created on the constructing thread, so toasts and the end-of-run task run on that thread's
     * Looper.
     */
    private Handler handler = new Handler();

    private boolean running = true;
    /**
     * When true, battle turns take 100 ms instead of 5000, every entry is stamped with
     * lastUpdateTime, and run() sleeps a tenth as long. run() overwrites it from GameState, so an
     * earlier setCheatMode call does not last.
     */
    private boolean fastMode = false;
    /**
     * Static, so shared by every runner; it converts real step delays into floor distance.
     */
    public static double speedRatio = 0.8333333333333334;

    /**
     * RUNNING from the start of run() until the posted end task sets STOP on the Handler's thread;
     * a quest that is not running returns early and leaves it at STOP.
     */
    private RunState state = RunState.STOP;
    enum RunState {
        RUNNING, STOP
    }

    private void showResourceToast(final int resId) {
        final String msg = this.appContext.getString(resId);
        this.showToast(msg, Toast.LENGTH_SHORT);
    }

    private void showToast(final String msg, final int duration) {
        // Toasts appear only in debug builds, and they are posted so the Toast is built on the
        // Handler's thread rather than on this worker.
        if (AppUtils.isDebug()) {
            Runnable r = new Runnable() {
                public void run() {
                    Toast.makeText(appContext, msg, duration).show();
                }
            };
            handler.post(r);
        }
    }

    /**
     * A START floor mode writes the opening entries and a forced trap and returns without rolling.
     * Otherwise one rolled event type is dispatched to its handler. An ArithmeticException from a
     * handler is swallowed here and reported only in debug builds.
     */
    public static void handleEvent(Quest2 quest) {
        EventRoller eroll = DungeonTables.getEvent(quest.dungeonType, quest.currentFloor);
        if (quest.floorMode == RareEvent.START) {	// 冒険開始＋強制トラップ
            quest.battleLog.setIconType(LogIcon.STAIRS);
            // Opening entries are stamped with the quest's startTime, not with the runner's
            // simulated clock.
            quest.battleLog.setTime(quest.startTime);
            quest.battleLog.setLogType(LogType.FLOOR);
            quest.battleLog.addLog2(R.string.log_format_start_quest, quest.questName);
            quest.battleLog.addPartyStatusLog(quest.partyMembers);
            GardenEvents.applyTrapEvent(quest, eroll);
            return;
        }
        EventType etype = GardenEvents.resolveRareEvent(quest, eroll);
        try {
            switch(etype) {
            case EVENT_BATTLE: // battle
                BattleEngine.startEncounter(quest.battleLog.getContext(), quest);
                break;
            case EVENT_SPRING: // spring
                GardenEvents.applySpring(quest, eroll);
                break;
            case EVENT_EARTHQUAKE: // earthquake
                GardenEvents.doEarthquake(quest, eroll);
                break;
            case EVENT_ITEM: // find item
                GardenEvents.findItem(quest, eroll);
                break;
            case EVENT_SEXUAL_WOMAN: // sexual woman
                GardenEvents.doCamper(quest, eroll);
                break;
            case EVENT_RUFFIAN: // ruffiant
                GardenEvents.doRuffians(quest, eroll);
                break;
            case EVENT_KIDNAP: // kidnap
                GardenEvents.skipEventAlt(quest, eroll);
                break;
            case EVENT_THIEF: // thief
                GardenEvents.skipEvent(quest, eroll);
                break;
            case EVENT_COLLECTION: // collection
                GardenEvents.dispatchCollection(quest, eroll);
                break;
            case EVENT_DOOR: // doors
                GardenEvents.doDoor(quest, eroll);
                break;
            case EVENT_TRAP: // trap
                GardenEvents.applyRareMode(quest, eroll);
                break;
            default:
                break;
            }
        } catch (ArithmeticException e) {
            // 算術例外
            if (AppUtils.isDebug()) {
                String msg = "Event Exception!!! :" + etype.toString();
                quest.battleLog.addEntry(msg);
                msg = String.format("%s B%dF type:%s", quest.questName, quest.currentFloor+1, etype.toString());
                AppUtils.logDebug("doEvent", msg);
                if (quest.dungeonEvent != null) {
                    // quest.dungeonEvent is used as a runner instance to show the toasts from this
                    // static method.
                    quest.dungeonEvent.showResourceToast(R.string.toast_divide_by_zero_error);
                    quest.dungeonEvent.showToast(msg, 1);
                }
            }
        }
    }

    /**
     * Inclusive: a floorStep exactly equal to the threshold already climbs.
     */
    private boolean reachedFloorLimit(long location) {
        return location >= this.floorThreshold;
    }

    private long scaleTime(long delay) {
        // The cast truncates toward zero, e.g. 1001 * 0.8333 gives 834.
        return (long)((double)delay * QuestRunner.speedRatio);
    }

    private boolean isExterminated() {
        return this.quest.isPartyDisbanded();
    }

    /**
     * Returns whether status-effect processing reported an action for any member. A false result
     * makes step() skip walking for this pass.
     */
    private boolean processMembers() {
        this.quest.battleLog.setIconType(LogIcon.NORMAL);
        boolean doLog = false;
        for (PartyMember pm : this.quest.partyMembers) {
            // Taken before status effects, so onDeath fires only on this pass's change from alive
            // to dead.
            boolean oldDead = pm.isDead();

            if (BattleEngine.processStatusEffects(this.quest, pm)) {	// 特殊状態処理
                doLog = true;
                // Each member whose status processing returned true also earns the dungeon's exp
                // as bonus experience.
                pm.addParam(Param.BONUS_POINT_EXPERIENCE, this.quest.dungeon.exp);
            }
            if (!oldDead && pm.isDead()) {
                pm.onDeath(this.quest);
            }
        }
        // 行動しない場合処理
        if (!doLog) {
            // When no member acted and someone is alive, the party stays put and may be ambushed;
            // only a rolled battle is acted on, and other rolled types are dropped.
            if (!BattleEngine.allDead(this.quest.partyMembers)) {
                this.quest.battleLog.addLog(R.array.stay_message);
                EventType etype = GardenEvents.resolveRareEvent(this.quest, DungeonTables.getEvent(this.quest.dungeonType, this.quest.currentFloor));
                if (etype == EventType.EVENT_BATTLE) {
                    BattleEngine.startEncounter(this.quest.battleLog.getContext(), this.quest);
                }
            }
        }
        else {
            for (PartyMember pm : this.quest.partyMembers) {
                if (pm.isDead()) continue;
                // 生還ルール設定済みの場合は、自動使用はしない
                if (this.storage.hasRuleTypeInGroup(RuleType.RECOVERY, this.quest, pm)) continue;
                // 自動回復
                RecoveryRule.useAidOrElixir(this.quest, pm);
            }
        }
        return doLog;
    }

    /**
     * Runs the quest to an end state in one call, with no real-time waiting: each pass adds a step
     * delay to nextTickTime and writes its entries at that time. It returns when the party is
     * disbanded, which run() then finishes, or after finish() on reaching the goal floor, an
     * unavailable floor or an END rule. A quest already out of RUNNING is closed with progress 100
     * and running false.
     */
    private void step() {
        if (isExterminated()) {
            return;
        }
        if (this.quest.floorMode == RareEvent.START) {	// 冒険開始＋強制トラップ
            handleEvent(this.quest);
        }
        switch(this.quest.status) {
        case COMPLETED:
        case FAILED:
        case STOPPED:
            quest.progress = 100.0f;
            logMessage(null);
            running = false;
            return;
        case RUNNING:
        default:
            break;
        }
        boolean floorUpped = false;

        long nextTickTime, sleepTime;
        long delay = 0;
        // Entry times start one randomized delay after the saved lastUpdateTime; the separate call
        // for delay draws its own random value.
        nextTickTime = this.quest.lastUpdateTime + computeStepDelay(stepTime);
        sleepTime = this.quest.lastUpdateTime;
        delay = computeStepDelay(stepTime);

        /*
         * loop
         */
        for (; 0 == 0 ;) {
            try {
                // An InterruptedException here is only printed, so the loop carries on.
                sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isExterminated()) {
                break;
            }

            for (PartyMember pm : this.quest.partyMembers) {
                pm.setFlag(Param.TEMP_FLAG_DEAD_OLD, pm.isDead());
            }

            delay = computeStepDelay(stepTime);
            nextTickTime += delay;
            long postTime = nextTickTime;
            // In fast mode lastUpdateTime does not change during the loop, so every entry written
            // by this call carries the same stamp.
            if (this.fastMode) {
                postTime = this.quest.lastUpdateTime;
            }
            this.quest.battleLog.setTime(postTime);

            /*
             * 戦闘時処理
             */
            if (this.quest.battleFlag) {
                // executeBattle returns whether the battle goes on. continue keeps battle turns from
                // moving the party.
                this.quest.battleFlag = BattleEngine.executeBattle(this.quest);
                continue;
            }
            this.quest.battleLog.setIconType(LogIcon.NORMAL);
            sleepTime = this.quest.startTime;

            // パーティ処理
            if (!this.quest.rewardGiven) {
                // A pass where no member acted ends here without walking; once rewardGiven is
                // true, party processing is skipped and the party always walks.
                if (!processMembers()) continue;
            }

            // skipWalk cancels movement for one pass and is then cleared.
            if (!this.quest.skipWalk) {
                long scaledDelay = scaleTime(delay);
                // Walked distance grows by the scaled delay, e.g. a 30000 ms delay adds 25000 at
                // the default ratio.
                this.quest.floorStep = (int) (this.quest.floorStep + scaledDelay);
            } else {
                this.quest.skipWalk = false;
            }

            // The log's turn value is total scaled distance; see getProgress().
            this.quest.battleLog.setTurn(getProgress());
            logWalkingSpacer();

            floorUpped = false;
            if (reachedFloorLimit(this.quest.floorStep)) {
                // ボス盤チェック
                switch (this.quest.questType) {
                case EXTERMINATION:
                case RESCUE:
                    {
                        // Boss fight when leaving the floor before the goal, e.g. goalFloor 5 at
                        // currentFloor 4. continue leaves floorStep above the threshold, so the
                        // check repeats on each walking pass while rewardGiven stays false.
                        if (!this.quest.rewardGiven && (this.quest.currentFloor + 1 >= this.quest.goalFloor)) {
                            // ボス戦
                            BattleEngine.startBoss(this.quest.battleLog.getContext(), this.quest);
                            continue;
                        }
                        break;
                    }
                default:
                    // Other quest types gate the boss on the dungeon's maxFloor instead of
                    // goalFloor.
                    if (!this.quest.rewardGiven && (this.quest.currentFloor + 1 >= this.quest.dungeon.maxFloor)) {
                        // ボス戦
                        BattleEngine.prepareBattle(this.quest.battleLog.getContext(), this.quest);
                        continue;
                    }
                    break;
                }

                // Overshoot carries over: floorStep 160000 with a threshold of 150000 starts the
                // next floor at 10000.
                this.quest.floorStep = (int) (this.quest.floorStep - this.floorThreshold);
                this.quest.currentFloor++;
                this.quest.conquestFloor = this.quest.currentFloor;
                floorUpped = true;
            }
            if (this.quest.currentFloor >= this.quest.goalFloor) {	// 最上階 end
                // Clamped back to the last floor index, so the exit log shows the goal floor:
                // goalFloor 5 ends at index 4, printed as floor 5.
                this.quest.currentFloor = this.quest.goalFloor - 1;
                finish();
                break;
            }
            else
            if (floorUpped) {	// 階段到着
                // A newly reached floor that the quest handler rejects ends the quest there.
                if (!this.quest.questHandler.isAvailable(this.quest)) {
                    finish();
                    break;
                }

                this.quest.battleLog.setIconType(LogIcon.STAIRS);
                this.quest.battleLog.setLogType(LogType.FLOOR);
                // quest.currentFloor briefly holds the floor being left while this entry is written, then
                // goes back up.
                this.quest.currentFloor--;
                this.quest.battleLog.addLog2(R.string.log_format_find_next_floor);
                this.quest.currentFloor++;
                this.quest.battleLog.addLog2(R.string.log_format_next_floor_with_num, this.quest.dungeon.formatFloor(this.appContext, this.quest.currentFloor+1));
                this.quest.battleLog.addPartyStatusLog(this.quest.partyMembers);
                EventRoller eroll = DungeonTables.getEvent(this.quest.dungeonType, this.quest.currentFloor);
                GardenEvents.applyTrapEvent(this.quest, eroll);
                logWalkingSpacer();
            }

            if (this.storage.hasRuleTypeInState(RuleType.END, this.quest)) {
                // STOPPED is set before finish() so that finishWithStatus reports STOPPED as the
                // outcome even if checkStatus returns COMPLETED.
                this.quest.status = QuestStatus.STOPPED;
                finish();
                break;
            }

            // イベント処理

            handleEvent(this.quest);
        }

        /*
         * Loop End.!!
         */

        this.quest.lastUpdateTime = nextTickTime;
        // endTime is the stamp of the newest log entry at this point.
        this.quest.endTime = this.quest.battleLog.entries.get(this.quest.battleLog.entries.size()-1).time;
        if (!GameState.isDebugEnabled()) {
            // The alarm is scheduled only outside GameState's debug mode.
            notifyAlarm();
        }
    }

    private void logWalkingSpacer() {
        this.quest.battleLog.setIconType(LogIcon.WALKING);
        this.quest.battleLog.addLog2(R.string.log_spacer);
    }

    private void handleCrash() {
        if (AppUtils.isDebug()) {
            AppUtils.logDebugObject(this, "ERROR EXIT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppUtils.logDebugObject(this, "ERROR EXIT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppUtils.logDebugObject(this, "ERROR EXIT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppUtils.logDebugObject(this, "ERROR EXIT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppUtils.logDebugObject(this, "ERROR EXIT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        AppUtils.logDebug(TAG, "error exit **************************************** start *");
        showResourceToast(R.string.toast_unexpected_error);
        quest.battleLog.setIconType(LogIcon.NORMAL);
        quest.battleLog.setLogType(LogType.WARNING);
        // The warning entry names the first party member.
        quest.battleLog.addLog(R.array.log_format_interruption_by_exception, quest.partyMembers.get(0).name);
        finishWithStatus(true);
        AppUtils.logDebug(TAG, "error exit **************************************** end   *");
    }

    private void notifyAlarm() {
        if (this.quest.battleLog.entries.size() == 0) {
            return;
        }
        AlarmNotification.scheduleAlarm(appContext, quest);
    }

    public long getProgress() {
        // Total scaled distance walked, e.g. floor index 2, floorStep 40000 and threshold 150000
        // give 340000.
        return this.quest.floorStep + this.floorThreshold * this.quest.currentFloor;
    }

    /**
     * A battle turn takes a fixed 100 or 5000 ms. A walking step is def shifted by randomInt(def /
     * 2) minus def / 4, and it is clipped when its scaled length would pass floorThreshold.
     */
    public long computeStepDelay(long def) {
        long gap = 0;
        if (this.quest.battleFlag) {
            if (this.fastMode) {
                gap = 100;
            } else {
                gap = 5000;
            }
        } else {
            gap = def + (AppUtils.randomInt((int) def / 2) - def/4);
            if (this.quest.floorStep + ((int)((double)gap * speedRatio)) > this.floorThreshold) {
                // With floorStep 140000, gap 30000 and threshold 150000, the scaled sum 165000 is
                // over by 15000, so gap becomes 15000 / 0.8333, which is 18000.
                gap = (int)(((double)(this.quest.floorStep + ((int)((double)gap * speedRatio)) - this.floorThreshold)) / speedRatio);
            }
        }
        return gap;
    }

    public void logMessage(String msg) {
        this.quest.battleLog.setIconType(LogIcon.NORMAL);
        this.quest.battleLog.setLogType(LogType.NORMAL);
        this.quest.battleLog.addEntry(msg);
    }

    public void setCheatMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    private boolean finished = false;

    public void finish() {
        finishWithStatus(false);
    }

    /**
     * Extermination takes precedence over brokenFlg. Otherwise the quest handler decides the
     * status, and the log always gets the party status and an exit entry.
     */
    public void finishWithStatus(boolean brokenFlg) {
        // Runs only once. step(), run() and handleCrash can all call it.
        if (finished) {
            return;
        }
        finished = true;

        this.quest.battleLog.setIconType(LogIcon.NORMAL);
        QuestStatus oldStatus = this.quest.status;
        if (isExterminated()) {
            // 全滅
            this.quest.status = QuestStatus.FAILED;
            this.quest.battleLog.setIconType(LogIcon.DEAD);
            this.quest.battleLog.setLogType(LogType.DEAD);
            this.quest.battleLog.addLog2(R.string.log_format_battle_exterminated);
            this.quest.battleLog.setIconType(LogIcon.NORMAL);
            this.quest.battleLog.setLogType(LogType.INFO);
            this.quest.battleLog.addLog2(R.string.log_format_failed_quest);
            AchievementManager.addValue(this.quest.battleLog.getContext(), AchievementType.DEAD_ALL_NUM, 1);
        }
        else
        if (brokenFlg) {
            // 中断失敗
            this.quest.status = QuestStatus.FAILED;
            if (AppUtils.isDebug()) {
                // Debug builds record an interrupted quest as STOPPED instead of FAILED.
                this.quest.status = QuestStatus.STOPPED;
            }
            this.quest.battleLog.setIconType(LogIcon.NORMAL);
            this.quest.battleLog.setLogType(LogType.INFO);
            this.quest.battleLog.addLog2(R.string.log_format_failed_quest);
        } else {
            // 結果判定
            this.quest.status = this.quest.questHandler.checkStatus(this.quest);
        }
        this.quest.battleLog.addPartyStatusLog(this.quest.partyMembers);

        QuestStatus outcome = this.quest.status;
        if (this.quest.status == QuestStatus.COMPLETED) {
            if (oldStatus == QuestStatus.STOPPED) {
                // A quest stopped by an END rule keeps STOPPED as its reported outcome, while
                // quest.status holds COMPLETED.
                outcome = QuestStatus.STOPPED;
            }
        }

        // applyOutcome receives the adjusted outcome and the broken flag; running is cleared only
        // after it returns.
        this.quest.applyOutcome(outcome, brokenFlg);
        running = false;
        this.quest.progress = 100.0f;
        this.quest.battleLog.setIconType(LogIcon.NORMAL);
        this.quest.battleLog.setLogType(LogType.EXIT);
        this.quest.battleLog.addLog(R.string.log_format_finished_quest, this.quest.questName, this.quest.dungeon.formatFloor(this.appContext, this.quest.currentFloor+1));
    }

    /**
     * Only detaches the log's callback; the simulation thread keeps running.
     */
    public void pause() {
        AppUtils.logDebug(TAG, "pauseWork");
        synchronized(this) {
            this.quest.battleLog.unregisterCallback();
        }
    }

    @Override
    public void run() {
        AppUtils.logDebug(TAG, "run **************************************");
        // Returns before the try block, so a quest that is not running is neither finished nor
        // saved here.
        if (this.quest.status != QuestStatus.RUNNING) {
            AppUtils.logDebug(TAG, "end (status is not running) **************************************");
            this.quest.progress = 100.0f;
            return;
        }
        this.state = RunState.RUNNING;
        try {
            if (this.quest.status != QuestStatus.RUNNING) {
                this.running = false;
            }
            // 実行開始
            fastMode = GameState.hasActiveTask(appContext);
            // Fast mode divides the real sleep between steps by 10.
            int n = fastMode ? 10 : 1;
            /*
             * loop
             */
            for (; this.running ;) {
                AppUtils.logDebug(TAG, String.format("Thread Id:%03d post     >>>>>>>>>>>>>>>>>", getId()));
                step();
                if (isExterminated()) {
                    finish();
                    break;
                }
                else
                if (!this.running) {
                    break;
                }
                AppUtils.logDebug(TAG, String.format("Thread Id:%03d sleep in vvvvvvvvvvvvvvvvv", getId()));
                // Real waiting happens only here, between calls to step(); the waits inside step()
                // are simulated.
                sleep(computeStepDelay(stepTime) / n);
                AppUtils.logDebug(TAG, String.format("Thread Id:%03d sleep out^^^^^^^^^^^^^^^^^", getId()));
            }
        } catch (IllegalStateException e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("IllegalStateException");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
            }
            handleCrash();
        } catch (IllegalArgumentException e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("IllegalArgumentException");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
            }
            handleCrash();
        } catch (OutOfMemoryError e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("OutOfMemoryError");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
            }
            handleCrash();
        } catch (InterruptedException e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("InterruptedException");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
            }
        } catch (ArithmeticException e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("ArithmeticException");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
                showResourceToast(R.string.toast_divide_by_zero_error);
            }
            handleCrash();
        } catch (Exception e) {
            if (AppUtils.isDebug()) {
                e.printStackTrace();
                this.quest.battleLog.addEntry("Exception");
                this.quest.battleLog.addEntry(Log.getStackTraceString(e));
            }
            handleCrash();
        } finally {
            AppUtils.logDebug(TAG, "END SAVING **************************************** start *");
            // Runs after every exit from the try block, whether it ended normally or by a caught
            // exception, so the quest state reached so far is saved.
            this.quest.refreshDeadMembers();
            this.quest.saveQuest(this.appContext, true);
            AppUtils.logDebug(TAG, "END SAVING ****************************************   end *");

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        AppUtils.logDebug(TAG, "END **************************************** start *");
                        if (GameState.isDebugEnabled()) {
                            AppUtils.logDebug(TAG, "END ***********************************POST NOTIFY *");
                            DebugAutoQuestService.getInstance().onNextRound();
                        }
                        AppUtils.logDebug(TAG, "END **************************************** end   *");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // STOP is set even if onNextRound throws.
                        state = RunState.STOP;
                    }
                }
            };
            // The end task runs on the Handler's thread after saving, so state turns STOP only
            // after this save has finished.
            this.handler.post(r);
        }
    }
}
