/*
 * Default Quest behaviour that concrete quests override where they differ. The name string is
 * resolved once at construction, and the three format resource ids are kept for lookups on demand.
 * By default a quest is available and retryable, prepare and onAbort do nothing, there is no
 * summary, and checkStatus reports FAILED.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class BaseQuest implements Quest {
    protected Context context;
    protected String name;

    protected int formatRes;
    protected int successFormatRes;
    protected int completeFormatRes;

    BaseQuest(Context context, int nameRes, int formatRes, int successFormatRes, int completeFormatRes) {

        init(context, nameRes, formatRes, successFormatRes, completeFormatRes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSummary(Context context, Quest2 quest) {
        return null;
    }

    @Override
    public String getMessage(Quest2 quest, boolean isCompleted) {
        return getFormat(isCompleted);
    }

    protected String getFormat(boolean isCompleted) {

        // A completed quest uses successFormatRes and any other uses formatRes; completeFormatRes
        // is read only through getCompleteMessage.
        int resId = isCompleted ? successFormatRes : formatRes;

        return context.getString(resId);
    }

    /**
     * The context is stored first because the name lookup here and every later format lookup go
     * through it.
     */
    protected void init(Context context, int nameRes, int format, int successFormat, int completeFormat) {
        this.context = context;

        name = context.getString(nameRes);

        formatRes = format;
        successFormatRes = successFormat;
        completeFormatRes = completeFormat;
    }

    @Override
    public void prepare(Quest2 quest) {
    }

    @Override
    public void onAbort(Quest2 quest) {

    }

    @Override
    public boolean canRetry() {
        return true;
    }

    protected String getCompleteMessage() {
        return context.getString(completeFormatRes);
    }

    @Override
    public Quest2.QuestStatus checkStatus(Quest2 quest) {

        return Quest2.QuestStatus.FAILED;
    }

    @Override
    public boolean isAvailable(Quest2 quest) {
        return true;
    }

    /**
     * Failure text comes from the third format resource, not from the two that getMessage chooses
     * between.
     */
    @Override
    public String getFailureMessage(Quest2 quest) {
        return getCompleteMessage();
    }
}
