/*
 * Keeps a time-limited period in preferences under keyPrefix plus ".status.start_time" and
 * ".status.length"; a start time of 0 means not started. addTickets starts the period at the
 * current time if needed and extends its length by whole days, and consumeItems turns matching
 * items into such days. checkExpiry reports whether now lies within the period. Once now is past
 * the end, it clears the period and raises an expired flag that hasExpiredFlag returns once.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.SharedPreferences;

import jp.valsadex.crypto.AppPrefs;

public class TrialPeriod
{
	protected Context context = null;
	protected long startTime = 0;
	protected long length = 0;
	protected boolean expired = false;
	protected String keyPrefix = "";
	
	TrialPeriod(Context context, String keyPrefix)
	{
		this.context = context.getApplicationContext();
		
		this.keyPrefix = keyPrefix;
		
		load();
	}
	
	
	public boolean isExpired()
	{
		return checkExpiry(0);
	}
	
	/**
	 * Each entry removes every item of its type from both the warehouse and the present box and
	 * grants count times entry.count days, so 2 items at 7 days give 14. A type that appears again
	 * later in the array finds nothing left.
	 */
	public int consumeItems(ItemEntry[] items)
	{
		GameState.getInstance(context);
		ItemList itemWarehouse = GameState.getInstance(context).getItemWarehouse();
		ItemList presentBox = GameState.getInstance(context).getPresentBox();
		
		int days = 0;
		
		for (ItemEntry entry : items) {
			int count = itemWarehouse.countOfType(entry.item);
			if (count > 0) {
				itemWarehouse.removeItemsOfType(entry.item, count);
				days += (count * entry.count);
			}
			count = presentBox.countOfType(entry.item);
			if (count > 0) {
				presentBox.removeItemsOfType(entry.item, count);
				days += (count * entry.count);
			}
		}
		if (days > 0) {
			addTickets(days);
		}
		
		return days;
	}
	
	/**
	 * True only from start to end inclusive. A clock set before the start gives false without
	 * clearing the period.
	 */
	public boolean checkExpiry(int daysToExpire)
	{
		long currentTime;
		long expiryTime;
		boolean result;
		
		result = false;
		if (this.startTime == 0) {
			// Trial period is not started.
		} else {
			currentTime = AppUtils.currentTimeMillis();
			expiryTime = getEndTime();
			if (currentTime < this.startTime) {
				result = false;
			} else if (currentTime <= expiryTime) {
				result = true;
			} else {
				clearTickets();
				this.expired = true;
			}
		}
		
		return result;
	}
	
	public void addTickets(int days)
	{
		long time;
		
		if (this.startTime == 0) {
			this.startTime = AppUtils.currentTimeMillis();
			this.length = 0;
		}
		
		// The L suffix makes this long arithmetic: 3 days give 259,200,000 ms, and large day
		// counts do not wrap as an int would.
		time = days * 86400000L;
		this.length += time;
		save();
	}
	
	public long getEndTime()
	{
		return this.startTime + this.length;
	}
	
	/**
	 * Read-and-clear: returns true once after an expiry, then false until the next one.
	 */
	public boolean hasExpiredFlag()
	{
		boolean result;
		
		result = this.expired;
		this.expired = false;
		return result;
	}


	public void clearTickets()
	{
		this.startTime = 0;
		this.length = 0;
		
		save();
	}


	public void load()
	{
		SharedPreferences pref;
		Context context;
		
		context = this.context;
		pref = AppPrefs.AppPreferences(context);
		startTime = pref.getLong(this.keyPrefix + ".status.start_time", 0);
		length = pref.getLong(this.keyPrefix + ".status.length", 0);
	}

	public void save()
	{
		SharedPreferences pref;
		SharedPreferences.Editor editor;
		
		pref = AppPrefs.AppPreferences(this.context);
		editor = pref.edit();
		editor.putLong(this.keyPrefix + ".status.start_time", this.startTime);
		editor.putLong(this.keyPrefix + ".status.length", this.length);
		editor.commit();
	}
}
