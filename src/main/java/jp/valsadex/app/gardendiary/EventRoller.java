/*
 * Picks random dungeon events from weight lists that are filled elsewhere and indexed by their
 * enum's ordinals. Events, traps, springs and collections each come from one cumulative draw,
 * while rare events get independent chances tried in order. toToolType maps a collection kind to
 * the ordinal of the item subtype used for it.
 */
package jp.valsadex.app.gardendiary;

import java.util.ArrayList;

public class EventRoller {

	public enum EventType {
		EVENT_ITEM,
		EVENT_BATTLE,
		EVENT_TRAP,
		EVENT_DOOR,
		EVENT_SPRING,
		EVENT_COLLECTION,
		EVENT_THIEF,
		EVENT_SEXUAL_WOMAN,
		EVENT_RUFFIAN,
		EVENT_KIDNAP,
		EVENT_EARTHQUAKE,
		MAX
	}

	public enum RareEvent {
		RARE_MONSTER_HOUSE,
		RARE_GALAXY_LIGHT,
		RARE_POWER_ROAD,
		RARE_SPRING,
		RARE_SAUNA_HELL,
		RARE_INVALID_ID,
		MAX,
		START
	}

	public enum TrapEffect {
		TRAP_HP,
		TRAP_MP,
		TRAP_SP,
		TRAP_ST,
		TRAP_PIT,		
		TRAP_POISON,
		TRAP_SLEEP,
		TRAP_PARALYSIS,
		MAX
	}

	public enum SpringEffect {
		SPRING_HP,
		SPRING_MP,
		SPRING_SP,
		SPRING_ST,
		SPRING_POISON,
		SPRING_SLEEP,
		SPRING_PARALYSIS,
		SPRING_ALL,
		SPRING_STR,		
		SPRING_STM,
		SPRING_INT,
		SPRING_CHM,
		SPRING_EYE,
		SPRING_AGI,
		SPRING_SPR,	
		MAX
	}

	public static enum CollectionType {
		COLLECTION_ROCK,
		COLLECTION_INSECT,
		COLLECTION_WATER,
		COLLECTION_NEST,
		COLLECTION_MYSTERY_SPOT,
		COLLECTION_MEDICINE,
		COLLECTION_FOSSILE,
		MAX
	}

	int eventCount;

	ArrayList<Integer> eventWeights = new ArrayList<Integer>();
	ArrayList<Integer> trapWeights = new ArrayList<Integer>();
	ArrayList<Integer> springWeights = new ArrayList<Integer>();
	ArrayList<Integer> collectionWeights = new ArrayList<Integer>();
	ArrayList<Integer> rareWeights = new ArrayList<Integer>();

	int lastRoll;


	/**
	 * Unlisted kinds such as MAX keep the ordinal of NONE.
	 */
	public static int toToolType(CollectionType collectionType) {

		ItemInfo.ItemSubtype balanceType = ItemInfo.ItemSubtype.NONE;

		switch (collectionType) {
			case COLLECTION_ROCK:
				balanceType = ItemInfo.ItemSubtype.PICK;
				break;

			case COLLECTION_INSECT:
				balanceType = ItemInfo.ItemSubtype.INSECT_NET;
				break;

			case COLLECTION_WATER:
				balanceType = ItemInfo.ItemSubtype.FISHING_ROD;
				break;

			case COLLECTION_NEST:
				balanceType = ItemInfo.ItemSubtype.TRAP;
				break;

			case COLLECTION_MYSTERY_SPOT:
				balanceType = ItemInfo.ItemSubtype.CHARM;
				break;

			case COLLECTION_MEDICINE:
				balanceType = ItemInfo.ItemSubtype.BOTTLE;
				break;

			case COLLECTION_FOSSILE:
				balanceType = ItemInfo.ItemSubtype.CHISEL;
				break;
		}
		return balanceType.ordinal();
	}

	/**
	 * One roll is compared against the running sum of weights, and the first index whose sum
	 * exceeds it wins; example: weights 300, 500, 200 with roll 650 give sums 300, then 800, so
	 * index 1 is returned. A roll at or above the total returns -1.
	 */
	public int rollIndex(ArrayList<Integer> weightList) {

		int roll = AppUtils.randomInt(1000);
		int accum = 0;
		int i = 0;

		for (Integer weight : weightList) {
			accum += weight;
			if (roll < accum) {
				// 当選
				return i;
			}
			i++;
		}
		// はずれ
		return -1;
	}

	/**
	 * A zero battle weight adds nothing to the running sum, so rollEvent can never pick
	 * EVENT_BATTLE.
	 */
	public boolean hasNoBattle() {

		return eventWeights.get(EventType.EVENT_BATTLE.ordinal()) == 0;
	}

	public EventType rollEvent() {

		return EventType.values()[rollIndex(eventWeights)];
	}

	public TrapEffect rollTrap() {

		return TrapEffect.values()[rollIndex(trapWeights)];
	}

	public SpringEffect rollSpring() {

		return SpringEffect.values()[rollIndex(springWeights)];
	}

	public CollectionType rollCollection() {

		return CollectionType.values()[rollIndex(collectionWeights)];
	}

	/**
	 * Each weight gets its own fresh roll, and the first success wins. Example: with weights 10
	 * and 20, entry 0 is checked first and entry 1 only if that fails. RARE_INVALID_ID marks no
	 * hit.
	 */
	public RareEvent rollRare() {

		int i = 0;

		for (Integer weight : rareWeights) {
			if (AppUtils.randomInt(1000) < weight) {
				// 当選
				return RareEvent.values()[i];
			}
			i++;
		}
		// はずれ
		return RareEvent.RARE_INVALID_ID;
	}
}
