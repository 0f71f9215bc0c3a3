/*
 * Computes a derived stat for a party member as a weighted sum of seven current base params plus a
 * constant, then passes the sum through the member's calcEquipMax. Weights come from the asset
 * param_def.csv, loaded once into one row per StatKind, with row order matching StatKind order. A
 * shared instance must be created with a Context before the no-argument getInstance returns
 * anything but null.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import lib.csv.asset.reader.AssetCsvLoader;

public class GrowthCalculator {
	/**
	 * Ordinals index paramRows, so the order here must match the row order of param_def.csv after
	 * its header.
	 */
	enum StatKind {
		HP,
		MP,
		SP,
		ST,
		ATK,
		EVR,
		SPD,
		ENC,
		TRAP,
		IDR,
		NEG,
		LUK,
		HAV,
		MAX,
	};
	private static GrowthCalculator instance = null;
	GrowthCalculator(Context context){
		loadDefinitions(context.getApplicationContext());
	}
	
	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	static public GrowthCalculator getInstance(){
		return instance;
	}

	static public GrowthCalculator getInstance(Context context){
		if(instance == null){
			instance = new GrowthCalculator(context);
		}
		return instance;
	}
	/**
	 * Params with no StatKind give 0. For example, with STR 10 weighted 1.5, NOP 5 and every other
	 * weight 0, the sum is 15 + 5 = 20 before calcEquipMax; fractions are truncated by the int
	 * cast.
	 */
	public int calculateGrowth(PartyMember chr, PartyMember.Param parsStat){
		StatKind kind = toStatKind(parsStat);
		if(kind == null){
			return 0;
		}

		ParamRow row = paramRows.get(kind.ordinal());
		int sum = (int) (
				chr.getCurrentParam(PartyMember.Param.STRENGTH) * row.getValue(ParamKind.STR)
				+ chr.getCurrentParam(PartyMember.Param.STAMINA) * row.getValue(ParamKind.STM)
				+ chr.getCurrentParam(PartyMember.Param.INTELLIGENCE) * row.getValue(ParamKind.INT)
				+ chr.getCurrentParam(PartyMember.Param.CHARM) * row.getValue(ParamKind.CHM)
				+ chr.getCurrentParam(PartyMember.Param.EYESIGHT) * row.getValue(ParamKind.EYE)
				+ chr.getCurrentParam(PartyMember.Param.AGILITY) * row.getValue(ParamKind.AGI)
				+ chr.getCurrentParam(PartyMember.Param.SPIRITUALITY) * row.getValue(ParamKind.SPR)
				+ row.getValue(ParamKind.NOP));
		return chr.calcEquipMax(parsStat, sum);
	}
	public StatKind toStatKind(PartyMember.Param parsStat){
		StatKind kind = null;
		switch(parsStat){
		case MAX_HP: kind = StatKind.HP; break;
		case MAX_MP: kind = StatKind.MP; break;
		case MAX_SP: kind = StatKind.SP; break;
		case MAX_STRESS: kind = StatKind.ST; break;
		case ATTACK: kind = StatKind.ATK; break;
		case ATTACK_EVASION_RATE: kind = StatKind.EVR; break;
		case SPEED: kind = StatKind.SPD; break;
		case ENCOUNTER_RATE: kind = StatKind.ENC; break;
		case TRAP_EVASION_RATE: kind = StatKind.TRAP; break;
		case IDENTIFY_RATE: kind = StatKind.IDR; break;
		case NEGOTIATION: kind = StatKind.NEG; break;
		case LUCKY: kind = StatKind.LUK; break;
		case HAVE_WEIGHT: kind = StatKind.HAV; break;
		default: break;
		}
		return kind;
	}
	/**
	 * Runs once per instance; the null check turns later calls into no-ops.
	 */
	public void loadDefinitions(Context context){
		if(paramRows != null){
			return;
		}
		paramRows = new ArrayList<ParamRow>();
		int lineNo = 0;
		ParamKind kind;
		for (String[] readLine : AssetCsvLoader.load(context, "param_def.csv")) {
			lineNo++;
			// Each line starts at DUMMY_NAME, so its first column, a label, is skipped, and the
			// next eight columns fill STR through NOP in order.
			kind = ParamKind.DUMMY_NAME;
			// the first line is the header
			if(lineNo <= 1){
				continue;
			}
			ParamRow row = new ParamRow();
			for (String colString : readLine) {
				// Columns past NOP are ignored; a short line leaves its missing weights at 0.
				if(kind == ParamKind.MAX){
					break;
				}
				switch(kind){
				case STR:
				case STM:
				case INT:
				case CHM:
				case EYE:
				case AGI:
				case SPR:
				case NOP:
					row.values[kind.ordinal()] = AppUtils.parseFloat(colString);
					break;
				default:
					break;
				}
				// Steps to the next ParamKind for the next column.
				kind = ParamKind.values()[kind.ordinal() + 1];
			}
			paramRows.add(row);
		}
	}
	class ParamRow {
		private float getValue(ParamKind kind){
			return values[kind.ordinal()];
		}
		/**
		 * Sized to ParamKind.MAX's ordinal (9) and indexed by ordinal; the DUMMY_NAME slot stays
		 * 0.
		 */
		float[] values = new float[ParamKind.MAX.ordinal()];
	};
	static enum ParamKind {
		DUMMY_NAME,
		STR,
		STM,
		INT,
		CHM,
		EYE,
		AGI,
		SPR,
		NOP,
		MAX,
	};
	
	private ArrayList<ParamRow> paramRows = null;

}
