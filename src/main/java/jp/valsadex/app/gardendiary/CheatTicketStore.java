/*
 * Tracks a cheat mode that lasts a limited period, built on TrialPeriod under the name "Cheat".
 * One shared instance checks whether the period is still running and turns owned cheat tickets
 * into days through a table that pairs each ticket item with a day count.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

public class CheatTicketStore extends TrialPeriod{
    private static String name = "Cheat";
    private static CheatTicketStore instance;
    /**
     * Each entry pairs a ticket item id with its day count: 1 day and 7 days.
     */
    private static final ItemEntry tickets [] = {
    	new ItemEntry(GardenItem.ItemId.TICKET_OF_CHEAT_1DAY, 1),
    	new ItemEntry(GardenItem.ItemId.TICKET_OF_CHEAT_7DAYS, 7)
    };
    CheatTicketStore(Context context){
        super(context, name);
    }
    /**
     * Lazily created and not synchronized; the first caller's context builds the instance.
     */
    static public CheatTicketStore getInstance(Context context){
    	if(instance == null){
    		instance = new CheatTicketStore(context);
    	}
    	return instance;
    }

	/**
	 * Reports whether checkExpiry, given the cheat-end string, says the period is still running.
	 */
	public boolean isActive(){   
		boolean bResult = false;
        if(super.checkExpiry(R.string.cheat_end)){
        	bResult = true;
        }
        return bResult;
    }
    /**
     * Passes the ticket table to consumeItems and returns its result as the number of days.
     */
    public int getTicketDays(){
    	return super.consumeItems(tickets);
    }
}
