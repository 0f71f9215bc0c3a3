/*
 * Defines a quest that cannot be retried and whose goal is the dungeon's deepest floor.
 * checkStatus keeps a STOPPED status as it is and otherwise reports COMPLETED, so finishing never
 * depends on any other quest state.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class CollectionQuest extends BaseQuest implements Quest {
    public CollectionQuest(Context context) {
        super(context, R.string.quest_collection, R.string.quest_collection_format_success,
                R.string.quest_collection_format_success_complete,
                R.string.quest_collection_format_failure_complete);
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

    /**
     * STOPPED is passed through unchanged; every other status, including FAILED, becomes
     * COMPLETED.
     */
    @Override
    public Quest2.QuestStatus checkStatus(Quest2 quest) {

        if (quest.status == Quest2.QuestStatus.STOPPED)
            return quest.status;

        return Quest2.QuestStatus.COMPLETED;
    }
}
