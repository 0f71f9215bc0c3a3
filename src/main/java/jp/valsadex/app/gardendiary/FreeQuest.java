/*
 * Defines the plain quest for a dungeon: it targets the deepest floor and cannot be retried.
 * checkStatus returns STOPPED when the quest is stopped and COMPLETED in every other case, with no
 * reward or battle log check.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class FreeQuest extends BaseQuest implements Quest {
    public FreeQuest(Context context) {
        super(context, R.string.quest_free, R.string.quest_success_free,
                R.string.quest_success_complete_free,
                R.string.quest_failure_complete_free);
    }

    @Override
    public void prepare(Quest2 quest) {
        quest.goalFloor = quest.dungeon.maxFloor;
    }

    @Override
    public void onAbort(Quest2 quest) {

    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public Quest2.QuestStatus checkStatus(Quest2 quest) {

        if (quest.status == Quest2.QuestStatus.STOPPED)
            return quest.status;

        return Quest2.QuestStatus.COMPLETED;
    }
}
