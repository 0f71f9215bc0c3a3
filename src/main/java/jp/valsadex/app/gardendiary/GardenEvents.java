/*
 * Applies the effects of dungeon floor events to a quest party and writes each outcome to
 * quest.battleLog. The events are traps, springs, collection, found items, camper and ruffian
 * encounters, an earthquake and a door. Most handlers follow one pattern: skip dead members, roll
 * percent checks against stats such as LUCKY or NEGOTIATION, change stats, build one multi-line
 * string, then set the icon and log type before addEntry or addLog2. selectRareMode stores a rare
 * floor mode in quest.floorMode, and adjustRareEvent later reads that mode to override rolled
 * events or add side effects. Handlers that can drop HP call processDeaths after the whole party
 * is changed, so knockouts are checked once at the end.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.EventRoller.CollectionType;

/**
 * Only static methods and no fields: all state read or changed lives in the Quest2 and its party
 * passed to each call.
 */
public class GardenEvents
{
	/**
	 * Restores the ratio 25 of the stat's maximum, or 100 when the negotiation tier is 4, through
	 * getRatioParam, and returns a log line with the values before and after.
	 */
	private static String buildCampRecoveryText(Context context, PartyMember character, Param stat, int nego_result)
	{
		final int current_value = character.getParam(stat);
        int heal = 25;
        if (nego_result == 4) heal = 100;
		final int result_value = character.addParam(stat, (int)character.getRatioParam(character.getMaxParam(stat), heal));
		
		return String.format( context.getString(R.string.log_format_camp_param_recovery), PartyMember.paramName(context, stat), current_value, result_value);
	}

	/**
	 * レアイベントがある場合はイベントを上書きする
	 */
	public static EventRoller.EventType adjustRareEvent( Quest2 quest, EventRoller.EventType event )
	{
		// Reads the mode set by selectRareMode; modes not listed here return the rolled event
		// unchanged, and so does RARE_INVALID_ID when the encounter check fails.
		switch( quest.floorMode )
		{
			case RARE_MONSTER_HOUSE:
			{
				if( event == EventRoller.EventType.EVENT_BATTLE )	return event;
				// Only a non-battle event reaches this point, and a passing 70 roll turns it into
				// a battle.
				return (AppUtils.isAbovePercentRoll( 70 )) ?
						EventRoller.EventType.EVENT_BATTLE :
						event;
			}
			case RARE_GALAXY_LIGHT:
			{
				// The rolled event is returned unchanged in every case, but a passing roll gives
				// one bonus point to a random party member, with no check for death, and adds two
				// log lines.
				if( AppUtils.isAbovePercentRoll( 20 ) )
				{
					int idx = AppUtils.randomInt( quest.partyMembers.size() );
					PartyMember ch = quest.partyMembers.get( idx );
					ch.addBonusTotal( 1 );

					quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
					quest.battleLog.setLogType( GameLog.LogType.INFO );
					quest.battleLog.addLog( R.array.log_format_rare_galaxy_with_name, ch.name );
					quest.battleLog.addLog( R.string.log_format_get_bp_with_name_num, ch.name, PartyMember.paramName( quest.battleLog.getContext(), Param.BONUS_POINT ), 1 );
				}
				
				return event;
			}
			case RARE_POWER_ROAD:
			{
				if( event == EventRoller.EventType.EVENT_COLLECTION )
					return event;

				return (AppUtils.isAbovePercentRoll( 70 )) ?
					EventRoller.EventType.EVENT_COLLECTION :
					event;
			}
			case RARE_SPRING:
			{
				if( event == EventRoller.EventType.EVENT_SPRING )
					return event;

				return (AppUtils.isAbovePercentRoll( 60 )) ?
					EventRoller.EventType.EVENT_SPRING :
					event;
			}
			case RARE_SAUNA_HELL:
			{
				for (PartyMember ch : quest.partyMembers)
				{
					if (ch.isDead()) continue;
					
					if( AppUtils.isAbovePercentRoll( 100 ) )
					{
						final int currentHp = ch.getParam(Param.HP);
						// Each living member that passes the roll loses 1 HP in its own log entry,
						// and the death check runs right away for that member rather than through
						// processDeaths.
						final int hp_min = ch.subtractParam(Param.HP, 1);

						quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
						quest.battleLog.setLogType( GameLog.LogType.WARNING );

						String text = quest.battleLog.getFormattedString(R.array.log_format_rare_hell_with_name, ch.name) + "\n";
						text += quest.battleLog.formatString( R.string.log_format_minus_param_name2_num, ch.name, PartyMember.paramName( quest.battleLog.getContext(), Param.HP ), 1, currentHp, hp_min);
						quest.battleLog.addEntry(text);
						
						if( ch.isDead() )	ch.onDeath(quest);
					}
				}
				
				return event;
			}
			// No break follows, so when the encounter check fails control leaves the switch and
			// the event is returned as rolled.
			case RARE_INVALID_ID:
			{
				// バトルイベントを発生させる
				if( quest.isEncounterLucky() )	return EventRoller.EventType.EVENT_BATTLE;
			}
		}

		return event;
	}

	/**
	 * Builds one warning entry for the whole party: a header from trap_pit, then one line per
	 * living member.
	 */
	public static void applyTrapPit(Quest2 quest )
	{
		// TRAP: ピットトラップ (Pit trap)

		String text = quest.battleLog.getFormat(R.array.trap_pit);

		for (PartyMember ch : quest.partyMembers)
		{
			if (ch.isDead()) continue;
			
			text += "\n";


			int trapParam = 0;
			final int currentHp = ch.getParam(Param.HP);

			int trapTextId = 0;
			// Flying equipment avoids the pit with no roll; here bTrapOverflow means the trap had
			// no effect.
			boolean bTrapOverflow = ch.hasFlyEquip();
			if( bTrapOverflow )	// trap evaded by flying
			{
				trapParam = 0;
				trapTextId = R.string.log_format_trap_evade_by_fly;
			}
			else
			{
				bTrapOverflow = ch.rollTrapEvasion();   // trap dodge roll
				if( !bTrapOverflow  )
				{
					// The damage percent of MAX_HP starts at 20 and drops by a luck-based random
					// amount clamped to 0..15, so it stays between 5 and 20; with a random result
					// of 6 the pit takes 14 percent.
					int rate = 20 - AppUtils.clampInt( AppUtils.randomInt( ch.getParam(Param.LUCKY)/10 ), 0, 15);
					trapParam = (int)ch.getRatioParam( Param.MAX_HP, rate );

					// Apply DAMAGE to HP
					final int hp = ch.getParam(Param.HP);
					// Damage is capped at HP minus 1, so the pit alone never knocks a member out;
					// at 1 HP the damage becomes 0.
					if( trapParam >= hp ) trapParam = hp - 1;
					ch.subtractParam( Param.HP, trapParam);
					trapTextId = R.string.log_format_trap_pit;
				}
				else trapTextId = R.string.log_format_trap_evade;

			}

			// Members who avoided the pit log a damage of 0 with the same HP before and after.
			final int result_value = ch.getParam(Param.HP);
			text += quest.battleLog.formatString(trapTextId, ch.name, trapParam, currentHp, result_value);				
		}

		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.WARNING );
		quest.battleLog.addEntry(text);
	}
	
	/**
	 * Party members with a usable tool collect items for the given CollectionType
	 */
	public static void runCollection( Quest2 quest, CollectionType type )
	{
		// The floor's weighted table gives one item id per draw for the chosen CollectionType, and
		// the header message is picked from collect_messege by the type's ordinal.
		WeightedTableSet parTable = DungeonTables.getCollectData( quest.dungeonType, quest.currentFloor);
		String text = quest.battleLog.getFormattedString( R.array.collect_messege, type.ordinal() );

		for (PartyMember ch : quest.partyMembers)
		{
			// High-rank, dead and debuffed members are left out entirely and get no log line.
			if (ch.isHighRank()) continue;
			
			if (ch.isDead()) continue;
			
			if( ch.isDebuffed() ) continue;

            // Has Tool Use Count Remaining
			if( ch.hasAction(type) && (ch.getToolCount() > 0) )
			{
				// The tool is used up through useToolItem once per member after all draws, however
				// many items were found.
				GardenItem tool = ch.getToolItem();
				text += "\n";
				text += quest.battleLog.formatString(R.string.log_format_collect_item_use, ch.name, tool.info.getName() );

				// Draw count: base 3, or 4 when a roll on half LUCKY passes, then a random pick
				// plus 1, plus a bonus when an EYESIGHT roll passes; base 4 with a random pick of
				// 2 gives 3, and an eyesight bonus of 1 makes 4 draws.
				int count = AppUtils.isAbovePercentRoll(ch.getParam(Param.LUCKY)/2) ? 1 : 0;
				count = 3 + count;
				count = AppUtils.randomInt(count) + 1;

				if( AppUtils.isAbovePercentRoll( ch.getParam(Param.EYESIGHT) )){
					count += AppUtils.randomInt(3);
				}

				AppUtils.logDebugRaw("doEventCollectionGetItem", "count: "+count);

				for( int i = 0; i < count; i++ )
				{
                    // Rolling ITEM
					int item_id = parTable.pickCategory(type);

                    // ITEM INFO INSTANCE
					GardenItem item = ItemList.createItem( item_id, quest.dungeonType.ordinal(), quest.currentFloor );
					// The item is identified before the inventory check, so identification also
					// happens for items that are then not kept.
					ch.identifyItem(quest, item );

					int text_id = R.string.log_format_collect_get_item_but_nohave;

                    // keep the item only if the inventory accepts it
					if( ch.inventory.isHaveItem(ch, item_id))
					{
						text_id = R.string.log_format_collect_get_item;
						ch.inventory.addItem( item );
					}

                    // ITEM LOG ENTRY
					text += "\n";
					text += quest.battleLog.formatString( text_id, ch.name, item.getName() );
				}

                // USE ITEM TO GET STUFF
				ch.useToolItem( type, quest );
			}
			else
			{
                // Tool Needed To Use Flag
				int text_id = R.string.log_format_collect_no_tool;

                // Knows Action Type
                if( ch.hasAction( type ) )
                {
                    // No Uses Remaining
                    if( ch.getToolCount() == 0 )
                        text_id = R.string.log_format_collect_no_use_count;
                }

                // Add Text for Character
				text += "\n";
				// Members without the action get the no-tool message; members with the action but
				// a tool count of exactly 0 get the no-use-count message instead.
				text += quest.battleLog.formatString( text_id, ch.name );
			}
		}

		// The whole collection log is one ITEM entry; only the icon is reset afterwards, so the
		// log type stays ITEM for the next entry.
		quest.battleLog.setIconType( GameLog.LogIcon.ITEM );
		quest.battleLog.setLogType( GameLog.LogType.ITEM );
		quest.battleLog.addEntry( text );
		
		// EVENT > RESET ICON
		quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
	}

	/**
	 * Stores the mode in quest.floorMode, where adjustRareEvent reads it when later events are
	 * resolved.
	 */
	public static void selectRareMode( Quest2 quest, EventRoller.RareEvent selected)
	{
		quest.floorMode = selected;

		if( AppUtils.isDebug() )
		{
			String text = "RARE SELECT: "+quest.floorMode.toString();
			quest.battleLog.addEntry( text );
		}

		// Only modes ordered at or before RARE_INVALID_ID get a description, looked up in
		// desc_rare_mode by ordinal, so that array must follow the enum's order.
		if( quest.floorMode.ordinal() <= EventRoller.RareEvent.RARE_INVALID_ID.ordinal() )
		{
			quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
			quest.battleLog.setLogType( GameLog.LogType.INFO );
			quest.battleLog.addLog2( R.array.desc_rare_mode, quest.floorMode.ordinal() );
		}
	}

	/**
	 * The four stat traps take 10 percent of the matching max stat, the three status traps set a
	 * status count, and the pit has its own handler.
	 */
	public static void applyTrap( Quest2 quest, EventRoller.TrapEffect selected )
	{
		switch( selected )
		{
			case TRAP_HP:
				applyParamTrap( quest, Param.HP, Param.MAX_HP, 10, R.array.trap_hp);
				break;
			case TRAP_MP:
				applyParamTrap( quest, Param.MP, Param.MAX_MP, 10, R.array.trap_mp);
				break;
			case TRAP_SP:
				applyParamTrap( quest, Param.SP, Param.MAX_SP, 10, R.array.trap_sp);
				break;
			case TRAP_ST:
				applyParamTrap( quest, Param.STRESS, Param.MAX_STRESS, 10, R.array.trap_st);
				break;
			case TRAP_PIT:
				applyTrapPit( quest );
				break;
			case TRAP_POISON:
				applyStatusTrap( quest, MagicManager.MagicType.POISON, Param.COUNT_POISON,
						R.array.trap_poison, R.string.log_format_trap_poison );
				break;
			case TRAP_SLEEP:
				applyStatusTrap( quest, MagicManager.MagicType.SLEEP, Param.COUNT_SLEEP,
						R.array.trap_sleep, R.string.log_format_trap_sleep );
				break;
			case TRAP_PARALYSIS:
				applyStatusTrap( quest, MagicManager.MagicType.PARALYSIS, Param.COUNT_PARALYSIS,
						R.array.trap_paralysis, R.string.log_format_trap_paralysis );
				break;
			default:
			{
				if( AppUtils.isDebug() )
					quest.battleLog.addEntry("TRAP: unknown !!!!!!!!!!!!!!" );
				break;
			}
		}

		// Knockouts are checked once after the whole party is hit; a sleep trap skips the check,
		// while poison and paralysis traps still run it.
		if( selected != EventRoller.TrapEffect.TRAP_SLEEP )	processDeaths(quest);
	}

	public static void applySpring( Quest2 quest, EventRoller evt)
	{
		// Effects not listed in the switch make no change and write no log.
		EventRoller.SpringEffect spr = evt.rollSpring();

		switch (spr)
		{
			case SPRING_HP:
				recoverSpringBasic( quest, Param.HP, Param.MAX_HP );
				break;
			case SPRING_MP:
				recoverSpringBasic(quest, Param.MP, Param.MAX_MP );
				break;
			case SPRING_SP:
				recoverSpringBasic( quest, Param.SP, Param.MAX_SP );
				break;
			case SPRING_ST:
				recoverSpringBasic( quest, Param.STRESS, Param.MAX_STRESS );
				break;
			case SPRING_STR:
				raiseSpringParam( quest, Param.PLUS_STRENGTH, Param.STRENGTH );
				break;
			case SPRING_STM:
				raiseSpringParam( quest, Param.PLUS_STAMINA, Param.STAMINA );
				break;
			case SPRING_INT:
				raiseSpringParam( quest, Param.PLUS_INTELLIGENCE, Param.INTELLIGENCE );
				break;
			case SPRING_CHM:
				raiseSpringParam( quest, Param.PLUS_CHARM, Param.CHARM );
				break;
			case SPRING_EYE:
				raiseSpringParam( quest, Param.PLUS_EYESIGHT, Param.EYESIGHT );
				break;
			case SPRING_AGI:
				raiseSpringParam( quest, Param.PLUS_AGILITY, Param.AGILITY );
				break;
			case SPRING_SPR:
				raiseSpringParam( quest, Param.PLUS_SPIRITUALITY, Param.SPIRITUALITY );
				break;
			case SPRING_POISON:
				recoverSpringStatus( quest, Param.COUNT_POISON );
				break;
			case SPRING_SLEEP:
				recoverSpringStatus( quest, Param.COUNT_SLEEP );
				break;
			case SPRING_PARALYSIS:
				recoverSpringStatus( quest, Param.COUNT_PARALYSIS );
				break;
			case SPRING_ALL:
				// Param.MAX is a marker that makes recoverSpringStatus clear every status count;
				// it is not a stat to reset.
				recoverSpringStatus( quest, Param.MAX );
				break;
		}
	}

	/**
	 * For each living member the evasion roll comes first, then the matching anti-status check;
	 * either one blocks the status, and evasion decides the log message when both apply.
	 */
	private static void applyStatusTrap(Quest2 quest, MagicManager.MagicType type, Param status, int trapTextId, int textId)
	{
		String text = quest.battleLog.getFormat(trapTextId);
		for (PartyMember ch : quest.partyMembers)
		{
			if (ch.isDead()) continue;
			
			text += "\n";
			
			boolean antiStatus = false;
			// MagicType values other than the three listed leave antiStatus false, so only evasion
			// can stop them.
			switch( type )
			{
				case POISON:
					antiStatus = ch.hasAntiPoison();
					break;
				case PARALYSIS:
					antiStatus = ch.hasAntiParalysis();
					break;
				case SLEEP:
					antiStatus = ch.hasAntiSleep();
					break;
			}			
			int logTextId = textId;
			boolean bTrapOverflow = false;
			if( ch.rollTrapEvasion() )
			{
				logTextId = R.string.log_format_trap_evade;
				bTrapOverflow = true;
			}
			else if( antiStatus )
			{
				logTextId = R.string.log_format_trap_safe;
				bTrapOverflow = true;
			}

			if( !bTrapOverflow  )
			{
				// Duration starts from the magic record's turn count, gains 1 on a 50 roll and
				// loses 1 on a roll against half LUCKY; with 3 turns the result is 2, 3 or 4.
				int value = MagicManager.getInstance(quest.battleLog.getContext()).getMagicRecord(type).turn;
				value += ((AppUtils.isAbovePercentRoll( 50 )) ? 1 : 0);
				value -= ((AppUtils.isAbovePercentRoll( ch.getParam(Param.LUCKY) / 2 )) ? 1 : 0);
				// setParam replaces any remaining count, so a new trap resets the duration instead
				// of adding to it.
				ch.setParam( status, value );
			}

			text += quest.battleLog.formatString(logTextId, ch.name);
		}

		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.WARNING );
		quest.battleLog.addEntry(text);
	}

	/**
	 * Clears one status count, or all six listed counts for Param.MAX, on each living member; the
	 * lines are joined by newlines and placed inside the log_format_spring wrapper.
	 */
	public static void recoverSpringStatus( Quest2 q, Param param )
	{
		String text = "";
		for( PartyMember ch : q.partyMembers )
		{
			if (ch.isDead()) continue;
			
			if( text.length() > 0 )	text += "\n";
				
			if( param == Param.MAX )
			{
				// 全回復
				ch.setParam( Param.COUNT_BINDING, 0 );
				ch.setParam( Param.COUNT_CONFUSE, 0 );
				ch.setParam( Param.COUNT_PARALYSIS, 0 );
				ch.setParam( Param.COUNT_POISON, 0 );
				ch.setParam( Param.COUNT_SLEEP, 0 );
				ch.setParam( Param.COUNT_BLIND, 0 );
				
				text += q.battleLog.formatString( R.string.log_format_spring_recover_all, ch.name );
			}
			else
			{
				ch.setParam( param, 0 );
				text += q.battleLog.formatString( R.string.log_format_spring_recover, ch.name, PartyMember.paramName( q.battleLog.getContext(), param) );
			}
		}

		q.battleLog.setIconType( GameLog.LogIcon.NORMAL );
		q.battleLog.setLogType( GameLog.LogType.INFO );
		q.battleLog.addLog2( R.string.log_format_spring, text );
	}

	/**
	 * Adds 1 to the PLUS_ stat given as item while the log names the base stat given as param;
	 * every living member gains it with no roll.
	 */
	public static void raiseSpringParam( Quest2 q, Param item, Param param )
	{
		String text = "";
		for( PartyMember ch : q.partyMembers )
		{
			if (ch.isDead()) continue;
			
			ch.addParam( item, 1 );	
			
			if( text.length() > 0 )	text += "\n";
			text += q.battleLog.formatString( R.string.log_format_spring_param_up, ch.name, PartyMember.paramName( q.battleLog.getContext(), param), 1 );
		}

		q.battleLog.setIconType( GameLog.LogIcon.NORMAL );
		q.battleLog.setLogType( GameLog.LogType.INFO );
		q.battleLog.addLog2( R.string.log_format_spring, text );
	}

	/**
	 * item is the stat that is hit and param is the max stat the loss is measured against; with
	 * rate 10 and MAX_HP 150 the loss is 15.
	 */
	private static void applyParamTrap( Quest2 quest, Param item, Param param, int rate, int trapTextId )
	{
		String text = quest.battleLog.getFormat( trapTextId );
		for (PartyMember ch : quest.partyMembers)
		{
			if (ch.isDead()) continue;
			
			text += "\n";
			
			int currentVal = ch.getParam(item);
			int result_value = 0;

			int trapParam = 0;
			int log_text_id = 0;

			// Sleeping members skip the evasion roll and take nothing when item is MP or SP.
			boolean sleep = ch.isAsleep() && ((item == Param.MP) || (item == Param.SP));
			if( sleep )
			{
				trapParam = 0;
				log_text_id = R.string.log_format_trap_evade_by_sleep;
			}
			else
			{
				boolean bTrapOverflow = ch.rollTrapEvasion();
				if( !bTrapOverflow  )
				{
					// The loss is clamped to at least 1, so even a small max stat takes damage
					// unless the trap is evaded.
					trapParam = AppUtils.clampInt( (int)ch.getRatioParam( param, rate ), 1, 99999 );

					// Stress goes up instead of down, and the log shows it as a percent before and
					// after rather than raw values.
					if( item == Param.STRESS)
					{
						currentVal = (int)ch.getStressPercent();
						ch.addParam( item, trapParam );
						result_value = (int)ch.getStressPercent();
						log_text_id = R.string.log_format_trap_increase;
					}
					else
					{
						result_value = ch.subtractParam( item, trapParam );
						log_text_id = R.string.log_format_trap_decrease;
					}
				}
				else
				{
					log_text_id = R.string.log_format_trap_evade;
				}
			}

			// The logged amount is an absolute difference, so it reads as positive for both the
			// stress rise and the other stats' fall.
			text += quest.battleLog.formatString(log_text_id, ch.name, PartyMember.paramName( quest.battleLog.getContext(), item ), Math.abs(result_value - currentVal), currentVal, result_value);
		}

		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.WARNING );
		quest.battleLog.addEntry( text );
	}

	/* ===== 共通処理 ===== */
	public static void processDeaths( Quest2 quest )
	{
		// Members already flagged with TEMP_FLAG_DEAD_OLD are skipped, so checkKnockout only runs
		// for members not yet marked that way.
		for (PartyMember ch : quest.partyMembers)
		{
			if( ch.isFlagSet( Param.TEMP_FLAG_DEAD_OLD) )	continue;
			BattleEngine.checkKnockout( quest, ch );
	    }
	}

    // Quest Collection Events
	public static void dispatchCollection( Quest2 quest, EventRoller evt )
	{
		// Only the seven listed collection types start a collection; any other rolled value does
		// nothing.
		CollectionType type = evt.rollCollection();

		switch( type )
		{
			case COLLECTION_ROCK:
			case COLLECTION_INSECT:
			case COLLECTION_WATER:
			case COLLECTION_NEST:
			case COLLECTION_MYSTERY_SPOT:
			case COLLECTION_MEDICINE:
			case COLLECTION_FOSSILE:
				runCollection( quest, type );
				break;
		}
	}

	public static void recoverSpringBasic( Quest2 quest, Param item, Param param )
	{
		String text = "";
		for( PartyMember ch : quest.partyMembers )
		{
			if (ch.isDead()) continue;
			
			if( text.length() > 0 )	text += "\n";

			// Recovery is 30 percent of the max stat plus a random extra when a LUCKY roll passes;
			// an extra of 3 on MAX_HP 200 gives 33 percent, or 66 HP.
			int rate = 30;
			boolean success = AppUtils.isAbovePercentRoll(ch.getParam(Param.LUCKY));
			if( success )	rate += (AppUtils.randomInt(5) + 1);

			int amount = (int)ch.getRatioParam( param, rate );
			int value = amount;
			// Stress is lowered instead of raised, but the log still shows the positive amount.
			if( item == Param.STRESS )	value = -value;
			AppUtils.logDebugObject( "doEventSpringRecoverBasic ", ch.name +": "+ PartyMember.paramName( quest.battleLog.getContext(), item )+ value );
			ch.addParam( item, value );
			text += quest.battleLog.formatString( R.string.log_format_spring_recover_basic, ch.name, PartyMember.paramName( quest.battleLog.getContext(), item), amount );
		}

		quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
		quest.battleLog.setLogType( GameLog.LogType.INFO );
		quest.battleLog.addLog2( R.string.log_format_spring, text );
	}

	/**
	 * Picks the highest NEGOTIATION in up to three passes that relax the filter: first healthy
	 * non-high-rank members, then also debuffed ones, then anyone; it returns null only for an
	 * empty party, and doCamper and doRuffians use the result without a null check.
	 */
	private static PartyMember findBestNegotiator( Quest2 quest )
	{
		PartyMember bestChar = null;

		for (PartyMember ch : quest.partyMembers)
		{
			if (ch.isHighRank()) continue;
			
			if (ch.isDead()) continue;
			
			if( ch.isDebuffed() ) continue;
			
			// The strict less-than keeps the earlier member on a tie, so party order breaks ties.
			if( (bestChar == null) || (bestChar.getParam(Param.NEGOTIATION) < ch.getParam(Param.NEGOTIATION)) )
				bestChar = ch;
		}

		if( bestChar == null )
		{
			for (PartyMember ch : quest.partyMembers)
			{
				if (ch.isHighRank()) continue;
				
				if (ch.isDead()) continue;
			
				if( (bestChar == null) || (bestChar.getParam(Param.NEGOTIATION) < ch.getParam(Param.NEGOTIATION)) )
					bestChar = ch;
			}
		}

		if( bestChar == null )
		{
			for( PartyMember ch : quest.partyMembers )
			{
				if( bestChar == null )
					bestChar = ch;
				else
				if( bestChar.getParam(Param.NEGOTIATION) < ch.getParam(Param.NEGOTIATION) )
					bestChar = ch;
			}
		}

		return bestChar;
	}

	/**
	 * Rolls a trap effect and applies it through applyTrap, including that method's death check.
	 */
	public static void applyRareMode( Quest2 quest, EventRoller evt)
	{
		EventRoller.TrapEffect trap = evt.rollTrap();
		applyTrap( quest, trap);
	}

	/**
	 * Rolls a rare mode and stores it through selectRareMode; nothing else happens here.
	 */
	public static void applyTrapEvent( Quest2 quest, EventRoller evt)
	{
		EventRoller.RareEvent selected = evt.rollRare();	// LOCKS A RARE MODE FOR QUEST (As Floor Mode)
		GardenEvents.selectRareMode( quest, selected );
	}	
	
	/**
	 * adjustRareEvent reads quest.floorMode, so the mode must already be chosen for its override
	 * or side effects to apply to this roll.
	 */
	public static EventRoller.EventType resolveRareEvent( Quest2 quest, EventRoller evt )
	{
		EventRoller.EventType event = evt.rollEvent();
		event = GardenEvents.adjustRareEvent( quest, event );
		return event;
	}

	// Find item event
	public static void findItem( Quest2 quest, EventRoller evt)
	{
		// One item from the floor's weighted table is always found and picked up before any member
		// rolls for a hidden one.
		WeightedTable parTable = DungeonTables.getItemParData( quest.dungeonType, quest.currentFloor);
		int itemId = parTable.rollValue();

		quest.battleLog.setIconType( GameLog.LogIcon.ITEM );
		quest.battleLog.setLogType( GameLog.LogType.ITEM );
		quest.battleLog.addLog2( R.string.log_format_find_item, ItemManager.getInstance().getItem(itemId).getName());
		QuestUtils.pickupItem( quest, itemId );

		for (PartyMember ch : quest.partyMembers)
		{
			if( ch.isHighRank() )	continue;
			
			if (ch.isDead()) continue;
			
			if( ch.isDebuffed() ) continue;
			
			// Integer division: EYESIGHT 34 and LUCKY 27 give 3*5 + 2 = 17; EYESIGHT below 10 and
			// LUCKY below 10 each add nothing.
			int rate = ch.getParam(Param.EYESIGHT) / 10 * 5 + ch.getParam(Param.LUCKY) / 10;

			// 隠れアイテムゲット
			if( AppUtils.isAbovePercentRoll( rate ) )
			{
				itemId = parTable.rollValue();
				// Each member who passes draws a fresh id from the same table, and that member is
				// passed to pickupItemFrom.
				QuestUtils.pickupItemFrom( quest, itemId, ch, true );
			}
		}
	}

	/**
	 * The best negotiator's NEGOTIATION is both the success chance and the recovery tier: below 20
	 * restores HP, 20 adds MP, 50 adds SP, and 100 or more restores all three at the full ratio
	 * instead of 25.
	 */
	public static void doCamper( Quest2 quest, EventRoller evt)
	{
		quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
		quest.battleLog.setLogType( GameLog.LogType.INFO );
		quest.battleLog.addLog2( R.string.log_format_camper );

		int formatId = R.string.log_format_camp_nego_success;
		String text = "";
		
		// 交渉力が最も高いメンバー
		PartyMember ch = findBestNegotiator(quest);		
		int value = ch.getParam(Param.NEGOTIATION);

		if( !AppUtils.isAbovePercentRoll(value) )
			formatId = R.string.log_format_camp_nego_failed;
		else
		{
			// 回復率の取得
			int recover = 1;
			if( value >= 20 )	recover = 2;
			if( value >= 50 )	recover = 3;
			if( value >= 100 )	recover = 4;

			for( PartyMember character : quest.partyMembers )
			{
				if (character.isDead()) continue;
				
				String param = "";
				// Cases have no break: tier 3 or 4 builds the SP text, then MP and HP are put in
				// front, so the line reads HP, MP, SP; tier 1 only restores HP.
				switch( recover )
				{
					case 3:
					case 4:		param += buildCampRecoveryText( quest.battleLog.getContext(), character, Param.SP, recover );
					case 2:		param = buildCampRecoveryText( quest.battleLog.getContext(), character, Param.MP, recover ) + " " + param;
					case 1:		param = buildCampRecoveryText( quest.battleLog.getContext(), character, Param.HP, recover ) + " " + param;
						break;
				}

				if( text.length() > 0 )	text += "\n";
				text += quest.battleLog.formatString( R.string.log_format_camp_chr_recovery, character.name, param );
			}
		}

		// The header naming the negotiator is put in front last; on failure the text is empty, so
		// only the header is logged, under the icon and type set at the top.
		text = AppUtils.formatStringResourceArg(quest.battleLog.getContext(), formatId, ch.name )+ text;
		quest.battleLog.addEntry( text );
	}
	
	/**
	 * A successful negotiation ends the event after its log line; a failure first takes items,
	 * then may cut the whole party's HP.
	 */
	public static void doRuffians( Quest2 quest, EventRoller evt)
	{
		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.INFO );
		quest.battleLog.addLog2( R.string.log_format_ruffians );

		PartyMember ch = findBestNegotiator(quest);
		int value = ch.getParam(Param.NEGOTIATION);
		
		// 交渉が成功したか失敗したか
		int formatId = R.string.log_format_ruffians_nego_failed;
		if( AppUtils.isAbovePercentRoll( value ) )
		{
			quest.battleLog.setIconType( GameLog.LogIcon.NORMAL );
			formatId = R.string.log_format_ruffians_nego_success;
		}
		else
		{
			quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
			quest.battleLog.setLogType( GameLog.LogType.WARNING );
		}

		quest.battleLog.addLog2( formatId, ch.name );
		if( formatId == R.string.log_format_ruffians_nego_success )	return;

		// 所持品の破棄処理

		// ネゴシエーションが高い　>　所持アイテムが少ない
		int removed = 0;
		ArrayList<GardenItem> sortedItems = new ArrayList<GardenItem>();
		for( PartyMember character : quest.partyMembers )
		{
			if( character.isDead() )	continue;
			
			int size = character.inventory.items.size();
			if( size == 0 )	continue;

			// Members with no items or with anti-steal are skipped and get no log entry.
			if( character.hasAntiSteal() )	continue;

			// 優先順でアイテムリストを取得し、先頭から破棄
			sortedItems.clear();
			
            for( GardenItem item : character.inventory.items )
				sortedItems.add( item );

            // Items are taken from the front of the sorted copy, so sortByPower decides which go
            // first; the copy lets the loop delete from the inventory while it runs.
            ItemManager.sortByPower(sortedItems);

			String text = "";
			while( sortedItems.size() > 0 )
			{
				// 先頭の要素から順に削除対象に設定
				GardenItem item = sortedItems.remove( 0 );
				character.inventory.deleteItem(item, false);

				text = AppUtils.appendLine( text, quest.battleLog.formatString( R.string.log_format_ruffians_nego_failed_item, character.name, item.getName()));
				// After each loss the member stops losing items if the negotiator's roll or a roll
				// on half the member's own LUCKY passes; if neither passes, every item can go.
				removed++;

				// 交渉力または幸運の半分で抽選し、成功したらブレイク
				if( AppUtils.isAbovePercentRoll( value )  )	break;
				if( AppUtils.isAbovePercentRoll(character.getParam(Param.LUCKY)/2) ) break;
			}
			quest.battleLog.addEntry( text );
		}
		// When items were taken, the negotiator's two rolls can spare the party the HP damage;
		// when nothing was taken, the damage always follows.
		if( removed > 0 )
		{
			if( AppUtils.isAbovePercentRoll( value )  )	return;
			if( AppUtils.isAbovePercentRoll(ch.getParam(Param.LUCKY)/2) ) return;
		}

		// 全員のHPが半分削られる
		quest.battleLog.addLog2( R.string.log_format_ruffians_nego_failed_damage );
		String text = "";
		for( PartyMember cha : quest.partyMembers )
		{
			if( cha.isDead() ) continue;

			int currentHp = cha.getParam(Param.HP);
			
			// Integer halving of current HP: 7 HP loses 3 and keeps 4, while 1 HP loses 0.
			int trap_val = currentHp/2;		// 現在値の50%カット
			cha.subtractParam( Param.HP, trap_val);

			text = AppUtils.appendLine( text, quest.battleLog.formatString( R.string.log_format_party_damaged, cha.name, trap_val, currentHp, cha.getParam(Param.HP)) );
		}

		quest.battleLog.addEntry( text );

		processDeaths(quest);
	}

	/**
	 * Each living member loses 25 percent of MAX_HP unless a LUCKY roll passes; unlike the pit
	 * there is no cap, so members can be knocked out, and processDeaths runs after the log.
	 */
	public static void doEarthquake( Quest2 quest, EventRoller evt )
	{
		String text = quest.battleLog.getString( R.string.log_format_earthquake );
		for( PartyMember ch : quest.partyMembers )
		{
			if( ch.isDead() ) continue;

			int trap_val = (int)ch.getRatioParam( Param.MAX_HP, 25 );
			int currentHp = ch.getParam(Param.HP);
			
			int formatId = R.string.log_format_party_damaged;
			if( AppUtils.isAbovePercentRoll( ch.getParam(Param.LUCKY) ) )
			{
				formatId = R.string.log_format_party_no_damaged;
				trap_val = 0;
			}

			ch.subtractParam( Param.HP, trap_val);
			text = AppUtils.appendLine( text, quest.battleLog.formatString( formatId, ch.name, trap_val, currentHp, ch.getParam(Param.HP)) );
		}

		// ログを出す
		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.DEAD );
		quest.battleLog.addEntry( text );

		processDeaths(quest);
	}
	
	/**
	 * Ends the quest by setting quest.canceled and logs a reason picked at random from
	 * event_door_reason; the EventRoller is not used.
	 */
	public static void doDoor( Quest2 quest, EventRoller evt )
	{
		// The log gives a random reason.
		quest.canceled = true;	// おわり
		
		quest.battleLog.setIconType( GameLog.LogIcon.WARNING );
		quest.battleLog.setLogType( GameLog.LogType.WARNING );
		
		String reason = AppUtils.randomStringArrayItem(quest.battleLog.getContext(), R.array.event_door_reason);
		quest.battleLog.addLog2( R.string.log_format_door, reason );
	}

	// Event with no effect
	public static void skipEvent( Quest2 quest, EventRoller evt )
	{
	}

	// Event with no effect
	public static void skipEventAlt( Quest2 quest, EventRoller evt )
	{
	}
}
