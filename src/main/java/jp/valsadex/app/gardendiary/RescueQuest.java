/*
 * Runs the rescue quest on top of the extermination rules and reuses their status check,
 * availability and abort handling. prepare sets a goal floor near the dungeon's last floor, a
 * target monster, and a reward 1.5 times the table value. getSummary then rewards or penalises the
 * client character stored under clientPartyId, depending on whether the quest completed.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import jp.valsadex.app.gardendiary.Quest2.QuestStatus;

public class RescueQuest extends ExterminationQuest implements Quest {

	public RescueQuest(Context context) {
		// init runs after the parent constructor with the rescue title and message resources.
		super(context);
		init(context, R.string.quest_rescue, R.string.quest_rescue_format_success, R.string.quest_rescue_format_success_complete, R.string.quest_rescue_format_failure_complete);
	}

	/**
	 * Makes 10 spendBonus calls on random basic parameters, plus randomInt(3) + 1 more when the
	 * LUCKY roll fails. It then subtracts reliability by getRatioParam with 50 and saves the
	 * store; a missing character ends with only a debug toast.
	 */
	private void rewardRescueFailure(Context context, Quest2 quest) {
		CharacterStore characterStore = CharacterStore.getInstance(context);
		PartyMember character = characterStore.getById(quest.clientPartyId);
		if(character == null) {
			AppUtils.showDebugToast(context, "save character is nothing...");
			return;
		}
		int trycount = 10;
		int lucky = character.getParam(PartyMember.Param.LUCKY);
		if(!AppUtils.isAbovePercentRoll(lucky)) trycount += AppUtils.randomInt(3) + 1;

		for(int i = 0; i < trycount; i++) {
			int bodyparam = AppUtils.randomInt(PartyMember.Param.BASIC_END.ordinal());
			PartyMember.Param param = PartyMember.Param.values()[bodyparam];
			character.spendBonus(param);
		}
		int rel = (int)character.getRatioParam(PartyMember.Param.RELIABILITY, 50);
		character.subtractParam(PartyMember.Param.RELIABILITY, rel);
		characterStore.save();
	}

	/**
	 * Raises reliability, marks the character and sets stress to its maximum, then removes it from
	 * the store. It goes into the GameState party when there is room, or else to the bar with a
	 * new unique id and the subparty message; restoreCharacterImage gets the old id because the
	 * character may now carry a new one.
	 */
	private String rewardRescueSuccess(Context context, Quest2 quest) {
		CharacterStore characterStore = CharacterStore.getInstance(context);
		PartyMember character = characterStore.getById(quest.clientPartyId);
		if(character == null) {
			AppUtils.showDebugToast(context, "save character is nothing...");
			return null;
		}

		int rel = (int)character.getRatioParam(PartyMember.Param.MAX_RELIABILITY, 50);
		character.addParam(PartyMember.Param.RELIABILITY, rel);
		character.setFlag(PartyMember.Param.FLAG_MARKED, true);
		int st = character.getParam(PartyMember.Param.MAX_STRESS);
		character.setParam(PartyMember.Param.STRESS, st);

		int oldId = character.getUniqueId();
		characterStore.removeById(oldId);
		GameState gs = GameState.getInstance(context);
		int formatid = R.string.quest_rescue_success_format_add_party;
		if(gs.characterStore.hasRoom()) {
			gs.characterStore.addCharacterWithUniqueId(character, true);
			gs.characterStore.saveParty(context);
		}
		else {
			BarManager bm = BarManager.getInstance(context);
			character.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, gs.characterStore.nextUniqueId());
			bm.addMember(character);
			formatid = R.string.quest_rescue_success_format_add_subparty;
		}
		characterStore.restoreCharacterImage(character, oldId);
		return AppUtils.formatStringResourceArg(context, formatid, character.name);
	}

	@Override
	public String getSummary(Context context, Quest2 quest) {
		super.getSummary(context, quest);
		// Any status but COMPLETED takes the failure penalty and returns null.
		switch(quest.status) {
			case COMPLETED: return rewardRescueSuccess(context, quest);
			default:
				rewardRescueFailure(context, quest);
				return null;
		}
	}

	@Override
	public String getMessage(Quest2 quest, boolean started) {
		return String.format(getFormat(started), quest.clientName, quest.dungeon.formatFloor(context, quest.goalFloor));
	}

	@Override
	public void prepare(Quest2 quest) {

		// A zero goal floor is maxFloor minus 0 to 2, clamped to 1..maxFloor: maxFloor 10 gives 8
		// to 10, and maxFloor 2 gives 1 or 2.
		if(quest.goalFloor == 0) {
			quest.goalFloor = AppUtils.clampInt(quest.dungeon.maxFloor - AppUtils.sharedRandom.nextInt(3), 1, quest.dungeon.maxFloor);
		}
		ExterminationQuest.TableRow tr = getRow(quest.dungeonType, quest.goalFloor);
		quest.monsterId = tr.monsterId;
		// A row without a monster falls back to a weighted roll from the table for goalFloor - 1.
		if(quest.monsterId == 0) {
			quest.monsterId = DungeonTables.getMonsterParData(quest.dungeonType, quest.goalFloor - 1).rollValue();
		}
		quest.monsterData = MonsterTable.getInstance(context).getMonster(quest.monsterId);
		// A rewardId of 1000 sets a reward of 1500, truncated to an int.
		quest.setRewardAmounts((int)((float)tr.rewardId * 1.5f));
	}

	@Override
	public void onAbort(Quest2 quest) {
		super.onAbort(quest);
	}

	@Override
	public QuestStatus checkStatus(Quest2 quest) {
		return super.checkStatus(quest);
	}

	@Override
	public boolean isAvailable(Quest2 quest) {
		return super.isAvailable(quest);
	}

	@Override
	public String getFailureMessage(Quest2 quest) {
		return String.format(getCompleteMessage(), quest.clientName, quest.dungeon.formatFloor(context, quest.goalFloor));
	}

}
