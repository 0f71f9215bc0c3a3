/*
 * Groups a list of weighted entries with their EventRoller collection type.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

class PartySlot {
	ArrayList<WeightedEntry> items;

	public PartySlot(){
		items = new ArrayList<WeightedEntry>();
	}
	EventRoller.CollectionType sheet;
}
