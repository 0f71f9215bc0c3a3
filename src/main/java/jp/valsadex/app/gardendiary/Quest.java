package jp.valsadex.app.gardendiary;

import android.content.Context;

/**
 * Behaviour of one quest type; the quest's state comes in as a Quest2 on each call.
 */
public interface Quest {
    public String getName();
    public String getSummary(Context context, Quest2 quest);
    public String getMessage(Quest2 quest, boolean isCompleted);
    public void prepare(Quest2 quest);
    public void onAbort(Quest2 quest);
    public boolean canRetry();
    public Quest2.QuestStatus checkStatus(Quest2 quest);
    public boolean isAvailable(Quest2 quest);
    public String getFailureMessage(Quest2 quest);

    // Hands its text on unchanged: the hidden key is neither decoded nor encrypted here.
    public static String encrypt(String algorithm, String key, String text, String uniqueKey) {
        return text;
    }
}
