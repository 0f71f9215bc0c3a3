/*
 * Tracks an ad-free period through TrialPeriod's stored state under the preference name "AdFree".
 * isAdFree passes the adfree_end string resource to TrialPeriod.checkExpiry, and getTicketCount
 * hands the two ticket entries to TrialPeriod.consumeItems.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class AdFreeManager extends TrialPeriod {
    private static String prefName = "AdFree";
    private static AdFreeManager instance;

    AdFreeManager(Context context) {
        super(context, prefName);
    }

    /**
     * Each entry pairs a ticket item id with its day count, 7 or 30.
     */
    private static final ItemEntry[] tickets = {
            new ItemEntry(GardenItem.ItemId.TICKET_OF_AD_FREE_7_DAYS, 7),
            new ItemEntry(GardenItem.ItemId.TICKET_OF_AD_FREE_30_DAYS, 30)
    };

    /**
     * Lazily creates one shared instance; only the Context from the first call is kept, and later
     * arguments are ignored.
     */
    public static AdFreeManager getInstance(Context activity) {
        if (instance == null)
            instance = new AdFreeManager(activity);
        return instance;
    }

    public boolean isAdFree() {
        if (super.checkExpiry(R.string.adfree_end)) {
            return true;
        }

        return false;
    }

    public int getTicketCount() {
        return super.consumeItems(tickets);
    }
}
