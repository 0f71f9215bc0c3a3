/*
 * Holds one character, either a party member or, when master is set, a monster: every numeric
 * attribute lives in the int array baseParams, indexed by Param ordinal and read and written
 * through getParam and setParam. setParam clamps each capped value against its paired maximum and
 * keeps a full HP, MP, SP or stress bar full when that maximum changes. Equipment is tracked
 * twice, as warehouse item ids in equipItemIds and as DungeonEntity wear objects in equipSlots,
 * and equipItem and takeOffEquip keep both in step, save the item and refresh stats. refreshStats
 * recomputes the derived values through GrowthCalculator and then rebuildSkills turns crystal
 * power on equipped gear into the skills list that the anti-status, skill-choice and revive checks
 * read. Other methods roll random stats and profiles, run battle checks such as speed, evasion and
 * death, track reliability, and fill Android views and a cached portrait bitmap.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * キャラクターデータ。
 */
public class PartyMember implements Serializable{
    private static final String TAG = "jp.valsadex.app.gardendiary.o";
    /**
     * キャラクターのパラメータタイプ。
     */
    public enum Param {
        // 基本パラメータ
        STRENGTH,
        STAMINA,
        INTELLIGENCE,
        CHARM,
        EYESIGHT,
        AGILITY,
        SPIRITUALITY,
        /**
         * Marks the end of the seven basic stats (STRENGTH through SPIRITUALITY): calcTotalExp
         * stops here, makeTestParams picks random stats below this ordinal, and BONUS_POINT_LIMIT
         * multiplies its ordinal, 7.
         */
        BASIC_END,
        RESERVE1, // 予備
        RESERVE2, // 予備
        RESERVE3, // 予備
        RESERVE4, // 予備
        RESERVE5, // 予備

        /**
         * Raising a basic stat from n to n+1 costs n+1 of these points in randomizeStats and
         * makeTestParams, so reaching 4 from 0 costs 1+2+3+4 = 10.
         */
        BONUS_POINT, // 未使用ボーナスポイント（基本パラメータへ割り当て可能）
        BONUS_POINT_TOTAL, // ボーナスポイント合計
        /**
         * Written by setBonusBase as (base + 50) * 100 and returned by getCallPrice.
         */
        COST, // コスト
        // パラメータ
        HP,
        MP,
        SP,
        /**
         * HP, MP, SP and STRESS each have a MAX_ counterpart in getMaxParam, so setParam keeps
         * them between 0 and that maximum.
         */
        STRESS,

        // プロフィール
        BUST,
        WEST,
        HIP,
        SEX,
        HEIGHT, // 身長
        WEIGHT, // 体重
        HOMETOWN,
        BIRTHDAY,
        HAIR_COLOR,
        SKIN_COLOR,
        EYE_COLOR,

        PARTY_ID, // パーティID
        FLAG_FIRST_MAKE, // 最初に作成されたキャラクター
        FLAG_WORKING,    // 有効に動作するキャラクター
        FLAG_MARKED,     // マークされている

        // 信頼度・親愛度
        RELIABILITY,
        MAX_RELIABILITY,
        RELIABILITY_EMPLOY,
        RELIABILITY_BREAK_OFF,
        RELIABILITY_PLUS,
        // 特訓
        PLUS_STRENGTH,
        PLUS_STAMINA,
        PLUS_INTELLIGENCE,
        PLUS_CHARM,
        PLUS_EYESIGHT,
        PLUS_AGILITY,
        PLUS_SPIRITUALITY,

        // カウント
        COUNT_POISON,
        COUNT_PARALYSIS,
        COUNT_SLEEP,
        COUNT_BINDING,
        COUNT_CONFUSE,

        MONSTER_ID,
        /**
         * Zero means no id has been assigned yet; getImageFileName assigns one on demand for
         * members other than the player, and isStressBreakdown ignores members still at zero.
         */
        CHARACTER_UNIQUE_ID, // キャラクターのユニークなID
        FLAG_USE_IMAGE, // 画像ファイルを使用
        FACE_BASE_ID,
        FACE_EYE_ID,
        FACE_HAIR_ID,
        // フラグ
        FLAG_BOSS,
        FLAG_DEAD, // 死亡

        BONUS_POINT_EXPERIENCE,
        COUNT_BLIND, // 暗黒
        /**
         * Reset to 0 on every refreshStats, so the revive limit in tryRevive counts only revives
         * since the last stat refresh.
         */
        REVIVE_COUNT, // 復活石で蘇生するたびにカウントする。
        RESQUE_DUNGEON_ID,
        COUNT_DEAD, // 死亡カウント
        COUNT_QUEST, // 出撃カウント
        STRESS_QUEST_PREV, // クエストの前に測定したストレス
        SORT_ID, // ソートに使用する番号
        RELIABILITY_QUEST_PREV, // クエストの前に測定した信頼度

        SAVE_END, // セーブ領域の終了
        // 計算プロパティ
        MAX_HP,
        MAX_MP,
        MAX_SP,
        MAX_STRESS,
        ATTACK,
        ATTACK_EVASION_RATE,
        SPEED,
        ENCOUNTER_RATE,
        TRAP_EVASION_RATE,
        IDENTIFY_RATE,
        NEGOTIATION,
        HAVE_WEIGHT,
        LUCKY,

        CALC_END,

        // 一時データとして使用するもの
        TEMP_BATTLE_LIST_ID,
        TEMP_BATTLE_SPD,  // 素早さ
        TEMP_FLAG_DEAD_OLD,
        TEMP_BATTLE_TARGET_WEIGHT,
        /**
         * guardFlag points here; randomizeGuard stores a timestamp in it and getTempId reads it
         * back.
         */
        TEMP_BATTLE_FLAG_GUARD,

        /**
         * Holds an NpcType ordinal; getNpcType and getTalkArrayId index their tables with it
         * directly.
         */
        TYPE_NPC,

        /**
         * Only a size: baseParams and savedParams have exactly this many slots, so MAX itself has
         * no storage and getParam(MAX) would be out of bounds.
         */
        MAX ,
    }
    /**
     * Static and not final, so reassigning it changes which slot randomizeGuard and getTempId use
     * for every member.
     */
    public static Param guardFlag = Param.TEMP_BATTLE_FLAG_GUARD;

    /**
     * 装備スロットの種類
     */
    public static final ItemInfo.ItemCategory equipTypes[] = {
        ItemInfo.ItemCategory.WEAPON,
        ItemInfo.ItemCategory.SHIELD,
        ItemInfo.ItemCategory.ARMOR,

        ItemInfo.ItemCategory.ACCESSORY,
        ItemInfo.ItemCategory.TOOL,
    };
    /**
     * The ordinal is what SEX stores; randomizeBody rolls it and updateImages and sexIcon turn it
     * into an icon.
     */
    public enum Sex {
        MALE,
        FEMALE,
        HERMAPHRODITIC,
        MYSTERY,
        MAX,
    }
    /**
     * Five entries, one per Sex constant including MAX, so an index clamped up to
     * Sex.MAX.ordinal() stays in bounds; the MAX entry shows the male icon here but the mystery
     * icon in sexButtonIcons.
     */
    public static final int sexIconIds[] = {
        R.drawable.button_icon_sex_male,
        R.drawable.button_icon_sex_female,
        R.drawable.button_icon_sex_hermaphrodite,
        R.drawable.button_icon_sex_mystery,
        R.drawable.button_icon_sex_male,
    };
    /**
     * Ordinal stored in TYPE_NPC; NORMAL members show their plain name in getDisplayName, other
     * types get their NPC title appended.
     */
    public enum NpcType {
        NORMAL,
        INFO_MAN,
        MONO_SHOP,
        NAMING_MAN,
        MINI_SHOP,
        HEALER,
        TRAINER,
        GACHA_SHOP,
        RULE_SHOP,
        TOOL_REPAIRER,
        MAX,
    }

    /**
     * Parallel to NpcType up to MAX, read by getTalkArrayId; NORMAL and INFO_MAN hold 0 rather
     * than a string array id.
     */
    private static final int talkArrayIds[] = {
        0,
        0,
        R.array.talk_npc_mono_shop,
        R.array.talk_npc_naming_shop,
        R.array.talk_npc_mini_shop,
        R.array.talk_npc_healer_shop,
        R.array.talk_npc_trainer_shop,
        R.array.talk_npc_gacha_shop,
        R.array.talk_npc_rule_shop,
        R.array.talk_npc_tool_repairer,
    };
    /**
     * Looks the label up by ordinal in character_param_name, so that string array must follow
     * Param declaration order; inserting a constant shifts every later label.
     */
    public static String paramName(Context context, Param p){
        String label = AppUtils.getStringArrayItem(context, R.array.character_param_name, p.ordinal());
        return label;
    }

    /**
     * キャラクター名
     */
    protected String name  = "";

    /**
     * パラメータ
     */
    protected int[] baseParams = new int[Param.MAX.ordinal()];

    /**
     * Same length as baseParams, one slot per Param ordinal.
     */
    protected int[] savedParams = new int[Param.MAX.ordinal()];

    /**
     * Starting pool written into BONUS_POINT and BONUS_POINT_TOTAL by resetParamList; setBonusBase
     * replaces it with base + 50.
     */
    private int bonusBase = 50;

    /**
     * 装備中アイテムのID
     */
    protected int[] equipItemIds = new int[equipTypes.length];
    /**
     * 装備スロット
     */
    protected DungeonEntity[] equipSlots = new DungeonEntity[equipTypes.length];
    /**
     * Its maxWeight is set from HAVE_WEIGHT on each refreshStats and onDeath lists its items;
     * equipment lookups go through the shared warehouse instead.
     */
    protected ItemList inventory = new ItemList();

    /**
     * Filled by loadDiaryEntries from stored ids and turned back into ids by getDiaryIds.
     */
    protected ArrayList<RuleCard> diaryEntries = new ArrayList<RuleCard>();
    /**
     * Crystal power per StatusEffect ordinal, rebuilt from scratch by rebuildSkills.
     */
    protected int[] skillCounts = new int[GardenItem.StatusEffect.MAX.ordinal()];
    /**
     * Derived from skillCounts by rebuildSkills; hasAction and the hasAnti checks look effects up
     * here.
     */
    protected ArrayList<GardenItem.StatusEffect> skills = new ArrayList<GardenItem.StatusEffect>();

    /**
     * Non-null marks a monster: the anti-status checks, attack, defence and evasion then come from
     * this MonsterData instead of equipment, and isLowRank and isHighRank compare its dungeonId.
     */
    protected MonsterData master = null;

    protected long tempId = -1;

    /**
     * Built lazily by randomizeStats and shuffled in place each round, so its order is random
     * between calls.
     */
    private ArrayList<Param> statOrder = null;

    /**
     * Bitmapキャッシュ
     */
    private Bitmap cachedBitmap = null;

    /**
     * clearEquipIds fills every slot id with -1, the value getTotalWeight and the equip code treat
     * as an empty slot.
     */
    PartyMember(){
        clearEquipIds();
    }
    /**
     * Moves the linked current value with its maximum only when it sat exactly at the old maximum:
     * HP 50 with MAX_HP going 50 to 60 becomes 60, HP 30 stays 30. setParam calls it after storing
     * the new maximum, and because a fresh member has HP 0 and MAX_HP 0, the first refreshStats
     * fills HP, MP and SP.
     */
    private void refreshLinkedParam(int paramIndex, Param param, Param link){
        if(paramIndex == getParam(link)){
            setParam(link, getParam(param));
        }
    }
    /**
     * Returns the current value of the paired maximum when getMaxParam names one, otherwise the
     * fallback raised to at least 0. setParam passes the incoming value as fallback, so an
     * uncapped parameter is only kept from going negative: STRENGTH set to -3 is stored as 0,
     * while HP set to 80 with MAX_HP 60 is stored as 60.
     */
    public int getParamOrDefault(Param current, int defaultId){
        if(defaultId < 0){
            defaultId = 0;
        }
        Param weightParam = getMaxParam(current);
        if(weightParam != null){
            return getParam(weightParam);
        }
        return defaultId;
    }

    public static int startLevel = 10;
    /**
     * Debug-only; prints each Param constant next to its label from character_param_name, which
     * shows whether the array still lines up with the enum order.
     */
    public static void logParams(Context context){
        if(!AppUtils.isDebug()){
            return;
        }
        String[] names = context.getResources().getStringArray(R.array.character_param_name);
        for(int i = 0; i < Param.MAX.ordinal(); i++){
            AppUtils.logDebug("initTest",
                String.format("%s = %s",
                    Param.values()[i].toString(),
                    names[i]));
        }
    }
    /**
     * Debug-only; logs each member with its position in the list.
     */
    public static void logPartyStats(ArrayList<PartyMember> party){
        if(!AppUtils.isDebugOnly()){
            return;
        }
        int i = 0;
        for(PartyMember c : party){
            c.logStats(i);
            i++;
        }
    }
    /**
     * True when the string contains a comma; a null string throws from indexOf.
     */
    public static boolean hasComma(String s){
        if(s.indexOf(",") != -1){
            return true;
        }
        return false;
    }
    /**
     * Zeroes the given stats and refills both BONUS_POINT and BONUS_POINT_TOTAL from bonusBase, so
     * a new randomizeStats pass starts from the full pool.
     */
    private void resetParamList(ArrayList<Param> raiseParams){
        for(Param p : raiseParams){
            setParam(p, 0);
        }
        setParam(Param.BONUS_POINT, bonusBase);
        setParam(Param.BONUS_POINT_TOTAL, bonusBase);
    }
    /**
     * Needs a RETURN or HIGH_RETURN effect from equipment or skills. On success HP returns to
     * MAX_HP and all status counts clear, and onDeath skips its penalties.
     */
    private boolean tryRevive(Quest2 quest2) {
        if(!hasAction(GardenItem.StatusEffect.RETURN)
            && !hasAction(GardenItem.StatusEffect.HIGH_RETURN)){
            return false;
        }

        // The count rises before the limit check, so a refused revive still increments it;
        // HIGH_RETURN allows counts 1 and 2, plain RETURN only 1.
        int count = addParam(Param.REVIVE_COUNT, 1);
        if(hasAction(GardenItem.StatusEffect.HIGH_RETURN)) {
            if(count > 2){
                return false;
            }
        }else{
            if(count > 1){
                return false;
            }
        }

        quest2.battleLog.setLogType(GameLog.LogType.INFO);
        quest2.battleLog.addLog(
            R.string.log_format_return_crystal,
            name,
            ItemManager.getInstance(quest2.battleLog.getContext()).getItemNameByStone(GardenItem.ItemId.REVIVE_STONE),
            count);

        setParam(Param.HP, getParam(Param.MAX_HP));
        clearCounts();
        return true;
    }
    /**
     * Clamps out-of-range sex values before indexing, so a stored value beyond the table still
     * yields an icon.
     */
    public static int sexIcon(int pos){
        pos = AppUtils.clampIndex(pos, 0, Sex.MAX.ordinal());
        return sexIconIds[pos];
    }

    /**
     * Gives the position of a category in equipTypes; a category not in the table returns 0, the
     * WEAPON slot.
     */
    public static int equipSlotIndex(ItemInfo.ItemCategory type){
        for(int i = 0; i < equipTypes.length; i++){
            if(equipTypes[i] == type){
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns a day-of-year number into a date in the fixed year 2000, a leap year, so all 366
     * values randomizeBody can roll map to a real date and a stored number always gives the same
     * month and day.
     */
    static public Calendar birthdayCalendar(int days){
        Calendar cal  = Calendar.getInstance();
        cal.set(2000, 0, 1, 0, 0 ,0);
        cal.set(Calendar.DAY_OF_YEAR, days);
        return cal;
    }

    /**
     * Spends 1, 2 or 3 points on the parameter depending on two rolls and returns what is left.
     * With 5 points and a cost of 2 the parameter gains 2 and 3 is returned; with 1 point and a
     * cost of 2 nothing is spent, so callers can end with leftover points.
     */
    private int payParamCost(Param p, int nPoint){
        int require = 1;
        if(AppUtils.isAbovePercentRoll(30)){
            require = 2;
        }
        if(AppUtils.isAbovePercentRoll(3)){
            require ++;
        }
        if(nPoint >= require){
            nPoint -= require;
            addParam(p, require);
        }
        return nPoint;
    }

    /**
     * Monsters answer only from their MonsterData flag; other members are protected when an
     * equipped item carries the effect or the effect is in the rebuilt skills list. The other
     * hasAnti checks follow the same pattern.
     */
    public boolean hasAntiPoison(){
        if(master != null){
            return master.antiPoison;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_POISON;
        if(hasEquipEffect(effect)){
            return true;
        }
        if(skills.contains(effect)){
            return true;
        }
        return false;
    }
    public boolean hasAntiSleep() {
        if(master != null){
            return master.antiSleep;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_SLEEP;
        if(hasEquipEffect(effect)){
            return true;
        }
        if(skills.contains(effect)){
            return true;
        }
        return false;
    }
    public boolean hasAntiFire(){
        if(master != null){
            return master.antiFire;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_FIRE;
        if(hasEquipEffect(effect)){
            return true;
        }
        if(skills.contains(effect)){
            return true;
        }
        return false;
    }
    public boolean hasAntiParalysis(){
        if(master != null){
            return master.antiParalysis;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_PARALYSIS;
        if(hasEquipEffect(effect)){
            return true;
        }
        if(skills.contains(effect)){
            return true;
        }
        return false;
    }
    public boolean hasAntiConfuse(){
        if(master != null){
            return master.antiConfuse;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_CONFUSE;
        if(hasEquipEffect(effect)){
            return true;
        }
        if(skills.contains(effect)){
            return true;
        }
        return false;
    }
    /**
     * Only monsters can resist binding; no equipment or skill path is checked.
     */
    public boolean hasAntiBinding(){
        if(master != null){
            return master.antiBinding;
        }
        return false;
    }
    /**
     * Status counts act as remaining durations: any value above 0 means the status is on, and
     * setParam keeps them from going negative.
     */
    public boolean isCountActive(Param p){
        return getParam(p) > 0;
    }
    /**
     * Starts from SPEED, adds 1 on a LUCKY roll, then scales down when stamina is low; the result
     * is stored in TEMP_BATTLE_SPD, which tryEvade reads for both sides, so it must run for both
     * fighters first.
     */
    public int calcSpeed(){
        int spd = getParam(Param.SPEED);
        if(AppUtils.isAbovePercentRoll(getParam(Param.LUCKY))){
            spd ++;
        }
        // SPが少ないと素早さが落ちる
        if(getSpPercent() <= 5){
            // The compound assignment truncates to int: speed 13 at 4 percent SP becomes 2.
            // getSpPercent returns 0 when MAX_SP is 0, which also lands in this branch.
            spd *= 0.2f;
        }else if(getSpPercent() <= 10){
            spd *= 0.5f;
        }
        setParam(Param.TEMP_BATTLE_SPD, spd);
        return spd;
    }
    /**
     * HP is clamped at 0, so death is exactly HP reaching 0.
     */
    public boolean isDead(){
        return getParam(Param.HP) <= 0;
    }
    public boolean isPoisoned(){
        return isCountActive(Param.COUNT_POISON);
    }
    public boolean isParalyzed(){
        return isCountActive(Param.COUNT_PARALYSIS);
    }
    public boolean isAsleep(){
        return isCountActive(Param.COUNT_SLEEP);
    }
    public boolean isBound(){
        return isCountActive(Param.COUNT_BINDING);
    }
    public boolean isConfused(){
        return isCountActive(Param.COUNT_CONFUSE);
    }
    public boolean isBlind(){
        return isCountActive(Param.COUNT_BLIND);
    }
    /**
     * Used after a revive; resetStats clears the same six counts on its own.
     */
    public void clearCounts(){
        setParam(Param.COUNT_POISON, 0);
        setParam(Param.COUNT_PARALYSIS, 0);
        setParam(Param.COUNT_SLEEP, 0);
        setParam(Param.COUNT_BINDING, 0);
        setParam(Param.COUNT_CONFUSE, 0);
        setParam(Param.COUNT_BLIND, 0);
    }

    /**
     * Both rank checks are false when master is null, so a player-side member counts as neither
     * and onDeath treats it as a party member.
     */
    public boolean isLowRank(){
        return master != null
            && master.dungeonId < MonsterData.clientIdStart;
    }
    public boolean isHighRank(){
        return master != null
            && master.dungeonId >= MonsterData.clientIdStart;
    }

    /**
     * These three apply the LUCKY roll; showParams calls the WithLuck versions with false to
     * display the unboosted value.
     */
    public int getAttackPower(){
        return getAttackPowerWithLuck(true);
    }
    public int getDefencePower(){
        return getDefencePowerWithLuck(true);
    }
    public int getEvasionPower(){
        return getAttackEvasionPower(true);
    }

    /**
     * Division binds first: LUCKY 150 gives a roll of 80 - 15 = 65; nonNegative keeps very high
     * luck from making the value negative.
     */
    public boolean shouldMissByBlind(){
        return isBlind()
            && AppUtils.isAbovePercentRoll(AppUtils.nonNegative(80 - getParam(Param.LUCKY) /10));
    }

    /**
     * These percentages return 0 when the maximum is 0, which avoids a division by zero.
     */
    public float getStressPercent(){
        if(getParam(Param.MAX_STRESS) == 0){
            return 0;
        }
        return getParam(Param.STRESS) * 100f / getParam(Param.MAX_STRESS);
    }
    public float getSpPercent(){
        if(getParam(Param.MAX_SP) == 0){
            return 0;
        }
        return getParam(Param.SP) * 100f / getParam(Param.MAX_SP);
    }
    public float getHpPercent(){
        if(getParam(Param.MAX_HP) == 0){
            return 0;
        }
        return getParam(Param.HP) * 100f / getParam(Param.MAX_HP);
    }

    /**
     * refreshStats runs first so the refills use freshly computed maximums; training bonuses,
     * status counts and the dead flag are then wiped.
     */
    public void resetStats(){
        refreshStats();
        setParam(Param.HP, getParam(Param.MAX_HP));
        setParam(Param.MP, getParam(Param.MAX_MP));
        setParam(Param.SP, getParam(Param.MAX_SP));
        setParam(Param.HP, getParam(Param.MAX_HP));
        setParam(Param.PLUS_STRENGTH, 0);
        setParam(Param.PLUS_STAMINA, 0);
        setParam(Param.PLUS_INTELLIGENCE, 0);
        setParam(Param.PLUS_CHARM, 0);
        setParam(Param.PLUS_EYESIGHT, 0);
        setParam(Param.PLUS_AGILITY, 0);
        setParam(Param.PLUS_SPIRITUALITY, 0);
        setParam(Param.COUNT_POISON, 0);
        setParam(Param.COUNT_PARALYSIS, 0);
        setParam(Param.COUNT_SLEEP, 0);
        setParam(Param.COUNT_BINDING, 0);
        setParam(Param.COUNT_CONFUSE, 0);
        setParam(Param.COUNT_BLIND, 0);
        setFlag(Param.FLAG_DEAD, false);
    }
    /**
     * Luck adds a random bonus from up to LUCKY / 5; sleep, paralysis, binding or confusion drop
     * both rate and bonus to 0, while blindness does not.
     */
    public boolean rollTrapEvasion(){
        int evasionRate = getParam(Param.TRAP_EVASION_RATE);
        int bost = (int)(getParam(Param.LUCKY) / 5);
        if(bost > 0){
            bost = AppUtils.randomInt(bost);
        }
        // 行動不能な状態では回避できない
        if(isCountActive(Param.COUNT_SLEEP)
            || isCountActive(Param.COUNT_PARALYSIS)
            || isCountActive(Param.COUNT_BINDING)
            || isCountActive(Param.COUNT_CONFUSE)
            ){
            evasionRate = 0;
            bost = 0;
        }
        return AppUtils.isAbovePercentRoll(evasionRate + bost);
    }

    /**
     * 装備中の道具を1回使用する。
     * @param slotType
     * @return 残り回数。道具が無い・使い切っている場合は－１。
     */
    public int useToolItem(EventRoller.CollectionType slotType, Quest2 quest2){
        // Uses one charge of the equipped tool and saves the item. Returns -1 with no tool or no
        // charges left; when the last charge is used on an item whose isPowerUp holds, returns 1
        // instead of 0.
        GardenItem e = getToolItem();
        if(e == null){
            return -1;
        }
        if(e.power <= 0){
            return -1;
        }
        e.power -= 1;
        ItemDatabase.saveItem(quest2.battleLog.getContext(), ItemDatabase.ItemCategory.STATUS, e);
        if(e.power <= 0 && e.isPowerUp()){
            return 1;
        }
        return e.power;
    }

    /**
     * ボーナス増加分を計算する
     */
    public int calcEquipBonus(Param param){
        // Sums one basic stat across all equipped items; other parameters fall to the default
        // branch and add nothing.
        int bonus = 0;
        if(equipSlots != null){
            for(DungeonEntity e : equipSlots){
                if(e != null && e.item != null){
                    float scale = 1.0f;
                    // アクセサリは錬度に応じてボーナスが増える
                    if(e.item.info.category == ItemInfo.ItemCategory.ACCESSORY){
                        // A wear state of 2 gives scale 1.4, so an accessory with strength 5 adds
                        // 7.
                        scale = 1.0f +  e.item.wear.state * 0.2f;
                    }
                    switch(param) {
                        case STRENGTH:
                            // Each item's share is truncated as it is added, so two items worth
                            // 2.6 each give 4, not 5.
                            bonus = (int)(bonus + e.item.info.strength * scale);
                            break;
                        case STAMINA:
                            bonus = (int)(bonus + e.item.info.stamina * scale);
                            break;
                        case INTELLIGENCE:
                            bonus = (int)(bonus + e.item.info.intelligence * scale);
                            break;
                        case CHARM:
                            bonus = (int)(bonus + e.item.info.charm * scale);
                            break;
                        case EYESIGHT:
                            bonus = (int)(bonus + e.item.info.eyesight * scale);
                            break;
                        case AGILITY:
                            bonus = (int)(bonus + e.item.info.agility * scale);
                            break;
                        case SPIRITUALITY:
                            bonus = (int)(bonus + e.item.info.spirituality * scale);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return bonus;
    }
    // 計算まで含める
    public int calcEquipMax(Param param, int val){
        // Equipment adds percentage points to a 100 percent base for the four maximums: val 200
        // with items of +10 and +5 gives 200 * 1.15 = 230, truncated to int.
        float ratio = 100.0f;
        if(equipSlots != null){
            for(DungeonEntity e : equipSlots){
                if(e != null && e.item != null){
                    switch(param) {
                        case MAX_HP:
                            ratio += e.item.info.maxHp;
                            break;
                        case MAX_MP:
                            ratio += e.item.info.maxMp;
                            break;
                        case MAX_SP:
                            ratio += e.item.info.maxSp;
                            break;
                        case MAX_STRESS:
                            ratio += e.item.info.maxStress;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return (int)(val * (ratio / 100.0f));
    }

    // バックアップ画像のファイル名
    public String chrImageName(Context context, int npcId){
        // Pads the id to two digits, so 3 gives chrimgbkup03.png.
        String name = String.format("chrimgbkup%02d.png", npcId);
        return name;
    }
    /**
     * In hidden mode every NPC shows the same special name; otherwise the name is looked up by
     * NpcType ordinal in npc_name.
     */
    public String getNpcName(Context context, boolean kakushiMode){
        String name = "";
        if(kakushiMode){
            name = context.getString(R.string.bar_special_char_name_hidemode);
        }else{
            name = AppUtils.getStringArrayItem(context, R.array.npc_name, getNpcType().ordinal());
        }
        return name;
    }
    /**
     * Monsters name the spell from their magic drop; others read magic_name by MagicType ordinal.
     */
    public String getSpellName(Quest2 quest2, MagicManager.MagicType subtype) {
        if(master == null){
            String spell = AppUtils.getStringArrayItem(quest2.battleLog.getContext(), R.array.magic_name, subtype.ordinal());
            return spell;
        }
        return master.findMagicDrop(subtype).getName();
    }
    /**
     * 特定の道具が装備に存在するかどうかを調べる。
     */
    public GardenItem findItemBySlot(EventRoller.CollectionType slotType){
        // Slot types map to tool ids offset by one, so ordinal 0 matches toolId 1; only the single
        // TOOL slot is checked.
        int itemKindId = slotType.ordinal() + 1;
        GardenItem toolItem = getToolItem();
        if(toolItem == null){
            return null;
        }
        if(toolItem.info != null && toolItem.info.toolId == itemKindId){
            return toolItem;
        }
        return null;
    }
    public void randomizeGuard(){
        // The long timestamp is narrowed to a non-negative int to fit baseParams. getTempId widens it back.
        setParam(guardFlag, (int)(AppUtils.currentTimeMillis() & Integer.MAX_VALUE));
    }
    /**
     * 誕生日を設定する
     * @param month
     * @param day
     */
    public void setBirthday(int month, int day){
        // The date is set inside the base year 2000 and stored as a day of year: 3/1 becomes 61
        // because January has 31 days and February 29.
        AppUtils.logDebug(TAG, "setBirthday: " + month + "/" + day);
        Calendar cal = getBirthdayCalendar();
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);
        setParam(Param.BIRTHDAY, cal.get(Calendar.DAY_OF_YEAR));
        AppUtils.logDebug(TAG, "setBirthday: "
            + "PARAM.BIRTHDAY = " + cal.get(Calendar.DAY_OF_YEAR)
                + " = " + getParam(Param.BIRTHDAY));
    }
    /**
     * 信頼度を下げる。プレイヤーキャラクターは変化しない。
     * @param downBase
     * @param battleLog
     */
    public void lowerReliability(int downBase, GameLog battleLog){
        // A downBase of 0 or less returns early, which also keeps the division below from dividing
        // by zero. The player, as returned by the character store, is exempt.
        if(downBase <= 0){
            return;
        }
        PartyMember player = GameState.peekInstance().characterStore.getPlayer();
        if(this == player){
            return;
        }
        // With MAX_RELIABILITY 1000 and downBase 4 (reliabilityLossBase), 250 points go, 25
        // percentage points; setParam keeps RELIABILITY from going below 0.
        int subAmount = getParam(Param.MAX_RELIABILITY) / downBase;
        int value = getReliabilityPercent();
        subtractParam(Param.RELIABILITY, subAmount);
        int valueAfter = getReliabilityPercent();
        if(battleLog != null){
            battleLog.setIconType(GameLog.LogIcon.NORMAL);
            battleLog.setLogType(GameLog.LogType.WARNING);
            battleLog.addLog(
                R.string.log_format_reliability_down,
                name,
                value,
                valueAfter
            );
        }
    }

    /**
     * Rejects positions outside the slot table, then clears the slot whether or not the warehouse
     * still holds the item, so a dangling id is cleared too. A cursed item is deleted with a toast
     * only when destroyIfCursed is set; otherwise its unboosted state is saved.
     */
    public void takeOffEquip(int pos, boolean destroyIfCursed){
        if(AppUtils.clampIndex(pos, 0, equipTypes.length) != pos){
            AppUtils.logDebugObject(this, "takeOffEquipItem: INVALID POS / pos"+pos);
            return;
        }
        // This local names the shared warehouse and hides the member's own inventory field inside
        // this method.
        ItemList inventory = GameState.peekInstance().itemWarehouse;

        GardenItem item = inventory.getItemByUid(equipItemIds[pos]);
        if(item != null){
            item.boosted = false;
            equipItemIds[pos] = -1;
            equipSlots[pos] = null;
            AppUtils.logDebugObject(this, "takeOffEquipItem: take off:"+item.getName());

            if(item.isCursed() && destroyIfCursed){
                GameState.peekInstance().getItemWarehouse().deleteItem(item, true);
                AppUtils.showToastShort(
                    GameState.peekInstance().getContext(),
                    String.format(
                        GameState.peekInstance().getContext().getString(R.string.toast_format_lost_cursed_equip_item),
                        name,
                        item.getName()),
                    Toast.LENGTH_LONG);
            }else{
                ItemDatabase.saveItem(GameState.peekInstance().getContext(), ItemDatabase.ItemCategory.STATUS, item);
            }
        }else{
            equipItemIds[pos] = -1;
            equipSlots[pos] = null;
            AppUtils.logDebugObject(this, "takeOffEquipItem: take off: NO EXIST ITEM !!!***!!!***!!!");
        }
        // Removing the tool skips refreshStats, so stats, skills and REVIVE_COUNT are left as they
        // were.
        if(pos != equipSlotIndex(ItemInfo.ItemCategory.TOOL)){
            refreshStats();
        }
    }
    /**
     * Pairs a layout view id with the Param whose value or label it shows.
     */
    class ParamView{
        int viewId;
        Param param;
        ParamView(int viewId, Param param){
            this.viewId = viewId;
            this.param = param;
        }
    }
    /**
     * Built once on first use and shared by all members, because they hold only view ids and
     * Params.
     */
    private static ParamView[] basicParamViews = null;
    private static ParamView[] detailParamViews = null;

    /**
     * Fills the stat screen: labels for the summary rows, then values after a refreshStats so
     * derived numbers are current. An empty name is replaced with a random default and kept on the
     * member.
     */
    public void showParams(Activity context) {
        if(basicParamViews == null){
            basicParamViews = new ParamView[]{
                new ParamView(R.id.textViewParamAttackDesc, Param.ATTACK),
                new ParamView(R.id.textViewParamAttackEvasionRateDesc, Param.ATTACK_EVASION_RATE),
                new ParamView(R.id.textViewParamEncounterRateDesc, Param.ENCOUNTER_RATE),
                new ParamView(R.id.textViewParamHaveWeightDesc, Param.HAVE_WEIGHT),
                new ParamView(R.id.textViewParamIdentifyRateDesc, Param.IDENTIFY_RATE),
                new ParamView(R.id.textViewParamNegotiationDesc, Param.NEGOTIATION),
                new ParamView(R.id.textViewParamSpeedDesc, Param.SPEED),
                new ParamView(R.id.textViewParamTrapEvasionRateDesc, Param.TRAP_EVASION_RATE),
            };
        }
        if(detailParamViews == null){
            detailParamViews = new ParamView[]{
                new ParamView(R.id.textViewParamHPMax, Param.MAX_HP),
                new ParamView(R.id.textViewParamMPMax, Param.MAX_MP),
                new ParamView(R.id.textViewParamSPMax, Param.MAX_SP),
                new ParamView(R.id.textViewParamStressMax, Param.MAX_STRESS),
                new ParamView(R.id.textViewParamAttack, Param.ATTACK),
                new ParamView(R.id.textViewParamAttackEvasionRate, Param.ATTACK_EVASION_RATE),
                new ParamView(R.id.textViewParamEncounterRate, Param.ENCOUNTER_RATE),
                new ParamView(R.id.textViewParamHaveWeight, Param.HAVE_WEIGHT),
                new ParamView(R.id.textViewParamIdentifyRate, Param.IDENTIFY_RATE),
                new ParamView(R.id.textViewParamNegotiation, Param.NEGOTIATION),
                new ParamView(R.id.textViewParamSpeed, Param.SPEED),
                new ParamView(R.id.textViewParamTrapEvasionRate, Param.TRAP_EVASION_RATE),

                // rightside parameters
                new ParamView(R.id.textViewParamAttackPoint, Param.AGILITY),
                new ParamView(R.id.textViewParamDefence, Param.AGILITY),
                new ParamView(R.id.textViewParamBattleEvasionRate, Param.AGILITY),
                new ParamView(R.id.textViewBonusPoint, Param.BONUS_POINT),
            };
        }

        for(ParamView pv : basicParamViews){
            TextView tv = (TextView) context.findViewById(pv.viewId);
            tv.setText(
                AppUtils.getStringArrayItem(context, R.array.character_param_name, pv.param.ordinal()) + ":"
            );
        }
        refreshStats();
        int value = 0;
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(1);
        for(ParamView pv : detailParamViews){
            switch(pv.viewId){
                // These three rows take their value from the view id, using the unboosted attack,
                // defence and evasion; their Param entry is not read.
                case R.id.textViewParamAttackPoint:
                    value = getAttackPowerWithLuck(false);
                    break;
                case R.id.textViewParamDefence:
                    value = getDefencePowerWithLuck(false);
                    break;
                case R.id.textViewParamBattleEvasionRate:
                    value = getAttackEvasionPower(false);
                    break;
                default:
                    value = getParam(pv.param);
                    break;
            }
            String label = "";
            switch(pv.param){
                case HAVE_WEIGHT:
                    // Weight is stored in tenths: 125 shows as 12.5, with one or two fraction
                    // digits.
                    label = formatter.format(value/10f);
                    break;
                case MAX_STRESS:
                    // The MAX_STRESS row shows current stress as a whole percentage.
                    label = String.format("%d%%", (int) getPercent(Param.STRESS));
                    break;
                default:
                    label = String.valueOf(value);
                    break;
            }
            TextView tv = (TextView) context.findViewById(pv.viewId);
            tv.setText(label);
        }

        if(name.length() == 0){
            name = getDefaultName(context);
        }

        TextView nameView = (TextView) context.findViewById(R.id.textViewName);
        nameView.setText(name);

        updateImages(context);
    }
    /**
     * Enables or disables the portrait, sex and bonus buttons; setViewEnabled ignores ids missing
     * from the layout.
     */
    public void setButtonsEnabled(Activity context, boolean img, boolean sex, boolean bonus){
        setViewEnabled(context, R.id.imageButtonChar, img);
        setViewEnabled(context, R.id.imageButtonSex, sex);
        setViewEnabled(context, R.id.imageButtonUseBonusPoint, bonus);
    }

    public void setViewEnabled(Activity context, int viewId, boolean enable){
        View v = context.findViewById(viewId);
        if(v != null){
            v.setEnabled(enable);
        }
    }
    /**
     * テスト用の能力値を作成する。
     */
    public void makeTestParams(Context context, int dungeonId, ArrayList<GardenItem> itemList){
        // Builds a member matched to the dungeon's MonsterData targets: points are spent on
        // attack, then stamina, then HP until each target is reached, leftovers are spread at
        // random, and a sword, armor and shield are created, added to the warehouse and equipped.
        MonsterData monsterData = MonsterTable.getInstance(context).getMonster(dungeonId);
        ItemList itemWarehouse = GameState.getInstance(context).itemWarehouse;
        // A calcSample of 100 gives 240 + 50 = 290 points.
        setParam(Param.BONUS_POINT, (int)(monsterData.calcSample * 2.4) + 50);
        int bonusPoint = getParam(Param.BONUS_POINT);
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: prev bp = "+getParam(Param.BONUS_POINT));
        int use = 0;
        // Each step raises the stat by 1 and then charges its new value, the same triangular cost
        // as calcTotalExp: STRENGTH from 4 to 5 costs 5. setParam keeps BONUS_POINT at 0 or more,
        // so each loop ends only when its target is reached.
        do{
            Param p;
            if(AppUtils.isAbovePercentRoll(75)){
                p = Param.STRENGTH;
            }else{
                p = Param.AGILITY;
            }
            addParam(p, 1);
            use += getParam(p);
            subtractParam(Param.BONUS_POINT, getParam(p));
            refreshStats();
            if(getParam(Param.ATTACK) >= monsterData.playerAtk){
                break;
            }
        }while(true);
        do{
            Param p;
            if(AppUtils.isAbovePercentRoll(90)){
                p = Param.STAMINA;
            }else{
                p = Param.STRENGTH;
            }
            addParam(p, 1);
            use += getParam(p);
            subtractParam(Param.BONUS_POINT, getParam(p));
            refreshStats();
            if(getParam(Param.MAX_SP) >= monsterData.recommendedStamina){
                break;
            }
        }while(true);
        do{
            Param p;
            if(AppUtils.isAbovePercentRoll(80)){
                p = Param.STAMINA;
            }else{
                p = Param.STRENGTH;
            }
            addParam(p, 1);
            use += getParam(p);
            subtractParam(Param.BONUS_POINT, getParam(p));
            refreshStats();
            if(getParam(Param.MAX_HP) >= monsterData.playerHp){
                break;
            }
        }while(true);
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: left bp = "+getParam(Param.BONUS_POINT));
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: use  bp = "+use);

        // 残り振っておく
        if(getParam(Param.BONUS_POINT) == 0){
            setParam(Param.BONUS_POINT, (int)(dungeonId * 1.5));
        }
        // Up to 100 tries: 10 percent go to AGILITY, the rest to a random basic stat, and a raise
        // happens only when its next cost fits the remaining points.
        for(int i = 0; i < 100; i++){
            Param p;
            if(AppUtils.isAbovePercentRoll(10)){
                p = Param.AGILITY;
            }else{
                p = Param.values()[AppUtils.randomInt(Param.BASIC_END.ordinal())];
            }
            if(getParam(p) + 1 <= getParam(Param.BONUS_POINT)){
                addParam(p, 1);
                subtractParam(Param.BONUS_POINT, getParam(p));
            }
            if(getParam(Param.BONUS_POINT) == 0){
                break;
            }
        }

        refreshStats();

        // 装備の作成
        GardenItem sword = ItemList.createSlotItem(GardenItem.ItemId.NORMAL_SWORD.ordinal());
        // wear.state is set one below the dungeon's target value.
        sword.wear.state = monsterData.playerWeaponAtk - 1;
        // Items go into the warehouse before equipping, since takeOffEquip, getEquipItem and
        // getTotalWeight look equipped items up there by id.
        itemWarehouse.addItem(sword);
        equipItem(ItemInfo.ItemCategory.WEAPON, sword);
        itemList.add(sword);

        GardenItem armor = ItemList.createSlotItem(GardenItem.ItemId.NORMAL_ARMOR.ordinal());
        armor.wear.state = monsterData.playerDef - 1;
        itemWarehouse.addItem(armor);
        equipItem(ItemInfo.ItemCategory.ARMOR, armor);
        itemList.add(armor);

        GardenItem shield = ItemList.createSlotItem(GardenItem.ItemId.NORMAL_SHIELD.ordinal());
        shield.wear.state = monsterData.playerShield - 1;
        itemWarehouse.addItem(shield);
        equipItem(ItemInfo.ItemCategory.SHIELD, shield);
        itemList.add(shield);
        shield.effectMask = monsterData.flags;

        refreshStats();
        // resetStats refreshes again and fills HP, MP and SP to their new maximums.
        resetStats();

        logStats(0);
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: MPMAX:"+getParam(Param.MAX_MP));
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: MPMAX:"+getParam(Param.MAX_MP));
        AppUtils.logDebugObject(this, "makeBasicParameterForTest: MP:"+getParam(Param.MP));

        AppUtils.logDebugObject(this,
            String.format("makePartyTEST: %s :: BP %d/%d ATK:%d HP:%d SP:%d SPD: %d--------8<",
                DungeonManager.getInstance(context).getDungeon(dungeonId).getDisplayName(),
                getParam(Param.BONUS_POINT), bonusPoint, getParam(Param.ATTACK), getParam(Param.MAX_HP),
                getParam(Param.MAX_SP), getParam(Param.SPEED))
        );
    }

    /**
     * キャラクターのイメージを保存する。
     */
    public void saveCharImage(Context context, Bitmap bmp){
        // The file name comes from getImageFileName, which may assign a unique id first.
        saveBitmap(context, bmp, getImageFileName(context));
    }

    /**
     * Writes the bitmap as PNG into app-private storage, replacing any earlier file of that name.
     * Errors, including OutOfMemoryError, are printed and not passed on; the stream is closed in
     * finally.
     */
    public void saveBitmap(Context context, Bitmap bmp, String filename){
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(filename,
                Activity.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds diaryEntries from ids; ids with no matching rule are skipped and a null list leaves
     * the list empty, which getDiaryIds turns back into null.
     */
    public void loadDiaryEntries(Context context, ArrayList<Long> idList){
        diaryEntries.clear();
        if(idList != null){
            RuleDatabase ruleDB = new RuleDatabase(context);
            for(long id : idList){
                RuleCard em = ruleDB.findRule(id);
                if(em != null){
                    diaryEntries.add(em);
                }
            }
            ruleDB.close();
        }
    }
    /**
     * 7 basic stats times 1275 gives 8925 points as the cap on BONUS_POINT_TOTAL.
     */
    public static final int BONUS_POINT_LIMIT = Param.BASIC_END.ordinal() * 1275;

    /**
     * Rolls the basic stats first, then the body profile. The preview flag decides whether sex,
     * hometown, birthday and colors are rerolled; face parts, measurements and reliability
     * settings are always rerolled.
     */
    public void randomizeBody(Context context, boolean isPreview, boolean bonusAll) {
        randomizeStats(bonusAll);

        int bonus = AppUtils.randomInt(30);
        // Measurements get whatever bonus points remain plus 210 and a random extra of up to 29,
        // which also shifts height and weight below.
        int npoint = getParam(Param.BONUS_POINT) + 210 + bonus;
        setParam(Param.BUST, 0);
        setParam(Param.WEST, 0);
        setParam(Param.HIP, 0);
        // Hip and bust are paid each round, waist on 90 percent of rounds; leftovers smaller than
        // the rolled cost can keep npoint above 0 after all 100 rounds.
        for(int i = 0; i < 100; i++){
            npoint = payParamCost(Param.HIP, npoint);
            npoint = payParamCost(Param.BUST, npoint);
            if(AppUtils.isAbovePercentRoll(90)){
                npoint = payParamCost(Param.WEST, npoint);
            }
            if(npoint == 0){
                break;
            }
        }
        if(isPreview){
            // Values below 40 give MALE, 40 to 79 FEMALE, 80 to 94 HERMAPHRODITIC, the rest
            // MYSTERY.
            int rollSex = AppUtils.randomInt(100);
            if(rollSex < 40){
                setParam(Param.SEX, Sex.MALE.ordinal());
            } else if(rollSex < 80){
                setParam(Param.SEX, Sex.FEMALE.ordinal());
            } else if(rollSex < 95){
                setParam(Param.SEX, Sex.HERMAPHRODITIC.ordinal());
            } else{
                setParam(Param.SEX, Sex.MYSTERY.ordinal());
            }
        }

        setParam(Param.HEIGHT, AppUtils.randomRange(120 + bonus, 190 + bonus));
        // Weight is a quarter of height plus the same bonus: height 170 with bonus 10 gives 42 +
        // 10 = 52.
        setParam(Param.WEIGHT, (int)(getParam(Param.HEIGHT) * 0.25f) + bonus);
        if(isPreview){
            setParam(Param.HOMETOWN, AppUtils.randomInt(context.getResources().getStringArray(R.array.hometown_name).length));
            int jidouDayOfYear = AppUtils.randomInt(366) + 1;
            if(AppUtils.isDebugOnly()){
                Calendar cal = getBirthdayCalendar();
                cal.set(Calendar.DAY_OF_YEAR, jidouDayOfYear);
                AppUtils.logDebug(TAG, "day_of_year" + jidouDayOfYear + ":" + cal.toString());
            }
            setParam(Param.BIRTHDAY, jidouDayOfYear);
        }

        if(isPreview){
            setParam(Param.HAIR_COLOR, AppUtils.randomColor());
            setParam(Param.SKIN_COLOR, AppUtils.randomColor());
            setParam(Param.EYE_COLOR, AppUtils.randomColor());
        }

        FaceImageBuilder fib = FaceImageBuilder.getInstance(context);
        setParam(Param.FACE_BASE_ID, fib.randomVariant(Param.FACE_BASE_ID));
        setParam(Param.FACE_EYE_ID, fib.randomVariant(Param.FACE_EYE_ID));
        setParam(Param.FACE_HAIR_ID, fib.randomVariant(Param.FACE_HAIR_ID));
        // New face part ids make any cached portrait stale, so it is dropped and rebuilt on the
        // next getPortraitBitmap.
        recycleBitmap();

        // With a maximum of 1000, one percent is 10 points; the break-off threshold lands on 10,
        // 20 or 30 percent and the employ threshold on a multiple of 10 from 50 up.
        setParam(Param.MAX_RELIABILITY, 1000);
        setParam(Param.RELIABILITY, 0);
        setParam(Param.RELIABILITY_BREAK_OFF,(AppUtils.randomInt(3) + 1) * 10);
        setParam(Param.RELIABILITY_EMPLOY, (AppUtils.randomInt(5) + 5) * 10);
        setParam(Param.RELIABILITY_PLUS, AppUtils.randomRange(3, 10));
    }
    /**
     * Never destroys a cursed item; unequipAll(true) is the path that does.
     */
    public void unequip(ItemInfo.ItemCategory type){
        int pos = equipSlotIndex(type);
        takeOffEquip(pos, false);
    }
    /**
     * Logs the death with enemy or party styling. A low-rank boss marks the quest reward as given;
     * any other member that tryRevive cannot save gets a lost-items message, 35 percent extra
     * stress and a reliability loss.
     */
    public void onDeath(Quest2 quest){
        if(isLowRank()){
            quest.battleLog.setIconType(GameLog.LogIcon.BATTLE);
            quest.battleLog.setLogType(GameLog.LogType.ENEMMY_DEAD);
            if(isFlagSet(Param.FLAG_BOSS)){
                quest.rewardGiven = true;
            }
        }else{
            quest.battleLog.setIconType(GameLog.LogIcon.DEAD);
            quest.battleLog.setLogType(GameLog.LogType.DEAD);
        }

        quest.battleLog.addLog(
            R.string.log_format_status_dead,
            name,
            quest.battleLog.getFormat(R.array.log_status_death));

        // The revive check runs before the penalties, so a revived member loses nothing.
        if(!isLowRank() ){
            if( tryRevive(quest) ){
                return;
            }
            // 所持品を失う
            String lostItemMsg = String.format(quest.battleLog.getContext().getString(R.string.log_format_lost_item_by_dead), name);
            String lost = quest.battleLog.getContext().getString(R.string.log_format_lost_item_list);
            // Only a message is built here from the names of the member's own inventory items.
            for(GardenItem item : inventory.items){
                lostItemMsg += String.format(lost, item.getName());
            }
            quest.battleLog.addEntry(lostItemMsg);
            // ストレスも上昇させる
            int before = (int)getStressPercent();
            // 35 percent of MAX_STRESS, truncated: MAX_STRESS 200 adds 70, and setParam caps the
            // result at MAX_STRESS.
            addParam(Param.STRESS, (int)getRatioParam(Param.MAX_STRESS, 35));
            int after = (int)getStressPercent();

            String message = String.format(
                quest.battleLog.getContext().getString(R.string.log_format_rise_stress),
                name, 35, before, after);
            quest.battleLog.addEntry(message);
            // 信頼度は下がる
            lowerReliability(reliabilityLossBase, quest.battleLog);
        }
    }
    /**
     * Result of getReliabilityLevel, from worst to best.
     */
    enum Satisfaction {
        BAD,
        NOT_SATISFIED,
        SATISFIED,
        GOOD,
        MAX
    }

    /**
     * Passed to lowerReliability on death, so a death removes a quarter of MAX_RELIABILITY.
     */
    public static int reliabilityLossBase = 4;

    /**
     * Three chances in order: a roll against half of LUCKY plus IDENTIFY_RATE, with a random part,
     * then another party member carrying the same item type, then an IDENTIFY effect; a failure
     * leaves identified as it was.
     */
    public void identifyItem(Quest2 quest, GardenItem item){
        int rate = 0;
        int knowRate = getParam(Param.LUCKY) / 2;
        knowRate += getParam(Param.IDENTIFY_RATE);
        if(AppUtils.isAbovePercentRoll(rate + (knowRate > 0 ? AppUtils.randomInt(knowRate) : knowRate))){
            item.identified = true;
        }else if(quest.hasMemberWithItem(item.info)){
            item.identified = true;
        }else if(hasAction(GardenItem.StatusEffect.IDENTIFY)){
            item.identified = true;
        }
    }
    /**
     * Flags are stored as 1 or 0, and isFlagSet tests for exactly 1.
     */
    public void setFlag(Param param, boolean set){
        setParam(param, set ? 1 : 0);
    }
    /**
     * Goes slot by slot through takeOffEquip, which refreshes stats after each slot other than the
     * tool.
     */
    public void unequipAll(boolean destroyIfCursed){
        for(ItemInfo.ItemCategory category : equipTypes){
            takeOffEquip(equipSlotIndex(category), destroyIfCursed);
        }
    }
    public void unequipAllAndStrip(){
        unequipAll(true);
    }
    /**
     * Clears the first slot holding that id and reports whether one was found.
     */
    public boolean removeEquipItem(int itemId){
        for(int i = 0; i < equipItemIds.length; i++){
            if(equipItemIds[i] == itemId){
                unequipById(i);
                return true;
            }
        }
        return false;
    }
    public void unequipById(int pos){
        takeOffEquip(pos, false);
    }

    /**
     * True when any equipped item carries the effect on itself, or has it through hasEffect while
     * isPowerUp holds.
     */
    public boolean hasEquipEffect(GardenItem.StatusEffect effect){

        for(DungeonEntity e : equipSlots){
            if(e != null && e.item != null){
                if(e.item.hasEffect(effect)){
                    if(e.item.isPowerUp()){
                        return true;
                    }
                    if(e.item.hasEffectOnItem(effect)){
                        return true;
                    }
                }
            }
            if(e != null && e.item != null){
                if(e.item.hasEffectOnItem(effect)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * A null item empties the slot; an item that cannot be equipped is refused. The old item is
     * taken off first, so it is saved unboosted before its slot is overwritten.
     */
    public boolean equipItem (ItemInfo.ItemCategory type, GardenItem e){
        if(e == null){
            unequip(type);
            return true;
        }
        if(e.cannotEquip()){
            return false;
        }
        int pos = equipSlotIndex(type);
        unequipById(pos);
        e.boosted = true;
        // The stored id is the item's slotIndex, which getItemByUid must resolve when the item is
        // taken off or weighed.
        equipItemIds[pos] = e.slotIndex;
        equipSlots[pos] = e.wear;
        AppUtils.logDebugObject(this, "setEquipItemId: take on:"+ e.getName());
        ItemDatabase.saveItem(GameState.peekInstance().getContext(), ItemDatabase.ItemCategory.STATUS, e);
        refreshStats();
        return true;
    }

    /**
     * Only MUSHROOM and GRASS subtypes need a skill; every other subtype returns false.
     */
    public boolean hasSkillForEquip(ItemInfo info){
        GardenItem.StatusEffect effect;
        switch(info.getSubtype()){
            case MUSHROOM:
                effect = GardenItem.StatusEffect.MUSHROOM;
                break;
            case GRASS:
                effect = GardenItem.StatusEffect.GRASS;
                break;
            default:
                return false;
        }
        return hasAction(effect);
    }

    /**
     * Plain and HIGH_ variants share one resistance; types not listed, including the healing ones,
     * are never resisted.
     */
    public boolean isImmune(MagicManager.MagicType subtype){
        switch (subtype){
            case POISON:
            case HIGH_POISON:
                return hasAntiPoison();
            case PARALYSIS:
            case HIGH_PARALYSIS:
                return hasAntiParalysis();
            case SLEEP:
            case HIGH_SLEEP:
                return hasAntiSleep();
            case FIRE:
            case HIGH_FIRE:
                return hasAntiFire();
            case CONFUSE:
            case HIGH_CONFUSE:
                return hasAntiConfuse();
            case BINDING:
                return hasAntiBinding();
            case STEAL:
            case HIGH_STEAL:
                return hasAntiSteal();
            default:
                return false;
        }
    }

    /**
     * Sleep, binding or paralysis always fail and confusion fails half the time. Speeds come from
     * TEMP_BATTLE_SPD as set by calcSpeed, so both sides must have rolled speed this turn.
     */
    public boolean tryEvade(Quest2 quest2, PartyMember target){
        if(isAsleep() || isBound() || isParalyzed()
            || (isConfused() && AppUtils.isAbovePercentRoll(50))){
            return false;
        }
        int evbonus = getParam(Param.TEMP_BATTLE_SPD);
        int detailSpeed = evbonus - target.getParam(Param.TEMP_BATTLE_SPD);

        int evasion = getEvasionPower();
        int encountRate;
        // Only a faster target lowers evasion; equal or slower targets leave it whole.
        if(detailSpeed < 0){
            // 相手の方が速い場合は回避率を下げる
            int divider = evbonus == 0 ? 1 : evbonus;
            // The integer division happens before the float conversion: own speed 4 against 10
            // gives 2, so evasion 60 drops to 30; own speed 0 divides by 1 instead.
            float accuracyRate = target.getParam(Param.TEMP_BATTLE_SPD) / divider;
            if(accuracyRate == 0){
                accuracyRate = 1;
            }
            encountRate = AppUtils.clampInt((int)(evasion / accuracyRate), 0, evasion);
            if(AppUtils.isDebug()) {
                quest2.battleLog.setLogType(GameLog.LogType.DEBUG);
                quest2.battleLog.addEntry(
                String.format("%s EVR:%d -> %d : rate %f",
                    name,
                    evasion,
                    encountRate,
                    accuracyRate
                )
                );
            }
        }else{
            encountRate = evasion;
        }
        // Luck adds a random bonus from up to LUCKY / 10, half the trap-evasion share.
        int bost = (int)(getParam(Param.LUCKY) / 10);
        if(bost > 0){
            bost = AppUtils.randomInt(bost);
        }
        if(AppUtils.isDebug()) {
            quest2.battleLog.setLogType(GameLog.LogType.DEBUG);
            quest2.battleLog.addEntry(
                String.format("%s EVR:%d (dec=%d lukp:%d)",
                    name,
                    encountRate + bost,
                    detailSpeed,
                    bost
                )
            );
        }
        return AppUtils.isAbovePercentRoll(encountRate + bost);
    }

    /**
     * 道具スロットに装備中のアイテム
     * @return
     */
    public GardenItem getToolItem(){
        // The slot holds a DungeonEntity; its item is what carries charges and a tool id.
        DungeonEntity e = equipSlots[equipSlotIndex(ItemInfo.ItemCategory.TOOL)];
        if(e == null){
            return null;
        }
        return e.item;
    }

    /**
     * 道具の残り使用回数。道具が無い場合は－１。
     * @return
     */
    public int getToolCount(){
        // The charges of the equipped tool, or -1 with none, the same convention useToolItem
        // returns.
        GardenItem e = getToolItem();
        if(e == null){
            return -1;
        }
        return e.power;
    }

    /**
     * 装備品の重量合計
     * @return
     */
    public int getTotalWeight(){
        // Empty slots (-1) and ids the warehouse no longer holds add nothing.
        ItemList inventory = GameState.peekInstance().getItemWarehouse();
        int sumWeight = 0;
        for(int id : equipItemIds){
            if(id != -1){
                GardenItem em = inventory.getItemByUid(id);
                if(em != null){
                    sumWeight += em.info.weight;
                }
            }
        }
        return sumWeight;
    }
    /**
     * Bitmapの解放
     */
    public void recycleBitmap(){
        synchronized (this){
            // Clearing the reference after recycle makes the next getPortraitBitmap rebuild the image
            // instead of returning a recycled bitmap.
            if(cachedBitmap != null){
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }
    }

    /**
     * MAX_HP times MAX_SP divided by 10: 50 and 20 give 100.
     */
    public int calcMaxMp(){
        return getParam(Param.MAX_HP) * getParam(Param.MAX_SP) / 10;
    }

    /**
     * Each basic stat at value n counts n(n+1)/2, the total cost of raising it point by point, so
     * STRENGTH 10 contributes 55.
     */
    public int calcTotalExp(){
        int totalExpValue = 0;
        for(Param p : Param.values()){
            if(p == Param.BASIC_END){
                break;
            }
            int exp = getParam(p);
            totalExpValue += exp * (exp + 1) / 2;
        }
        return totalExpValue;
    }
    /**
     * Every 100 experience adds a level: STRENGTH 10 and STAMINA 10 give 110, level 2.
     */
    public int getLevel(){
        return calcTotalExp() / 100 + 1;
    }

    /**
     * Indexes NpcType.values() directly by TYPE_NPC.
     */
    public NpcType getNpcType(){
        return NpcType.values()[getParam(Param.TYPE_NPC)];
    }
    public int getUniqueId() {
        return getParam(Param.CHARACTER_UNIQUE_ID);
    }

    public boolean hasNoUniqueId() {
        return getParam(Param.CHARACTER_UNIQUE_ID) == 0;
    }

    /**
     * Extreme stress counts as a breakdown only for members that already have a unique id.
     */
    public boolean isStressBreakdown(){
        return isExtremeStress() && !hasNoUniqueId();
    }

    /**
     * Thresholds use getPercent, so a MAX_STRESS of 0 gives 0 percent and neither check fires.
     */
    public boolean isExtremeStress() {
        return getPercent(Param.STRESS) >= 90.0f;
    }

    public boolean isHighStress() {
        return getPercent(Param.STRESS) >= 80.0f;
    }

    /**
     * Returns null, not an empty list, when no entries are loaded.
     */
    public ArrayList<Long> getDiaryIds() {
        if(diaryEntries.size() == 0){
            return null;
        }
        ArrayList<Long> list = new ArrayList<Long>();
        for(RuleCard em : diaryEntries){
            list.add(em.getId());
        }
        return list;
    }

    public boolean hasSwimEquip(){
        for(DungeonEntity e : equipSlots){
            if(e != null && e.item != null){
                if(e.item.info.canSwim()){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFlyEquip(){
        for(DungeonEntity e : equipSlots){
            if(e != null && e.item != null){
                if(e.item.info.canFly()){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Like rollTrapEvasion's incapacity test, this leaves out poison and blindness.
     */
    public boolean isDebuffed() {
        return isCountActive(Param.COUNT_BINDING)
            || isCountActive(Param.COUNT_CONFUSE)
            || isCountActive(Param.COUNT_PARALYSIS)
            || isCountActive(Param.COUNT_SLEEP);
    }

    public int getParam(Param type){
        return baseParams[type.ordinal()];
    }
    /**
     * パラメータを設定する。最大値を持つパラメータは 0～最大値に収める。
     */
    public int setParam(Param type, int value){
        int ordinal = type.ordinal();
        int oldValue = baseParams[ordinal];
        // Capped parameters are kept within 0 and their maximum, as the method comment states.
        baseParams[ordinal] = AppUtils.clampInt(value, 0, getParamOrDefault(type, value));
        switch(type){
            case MAX_HP:
                refreshLinkedParam(oldValue, type, Param.HP);
                break;
            case MAX_MP:
                refreshLinkedParam(oldValue, type, Param.MP);
                break;
            case MAX_SP:
                refreshLinkedParam(oldValue, type, Param.SP);
                break;
            case MAX_STRESS:
                // With an old maximum of 0, stress at 0 would match it and be filled to the new
                // maximum; breaking here keeps a fresh member at 0 stress while HP, MP and SP
                // start full.
                if(oldValue == 0){
                    break;
                }
                refreshLinkedParam(oldValue, type, Param.STRESS);
                break;
            // showDetail passes these to setBackgroundColor, which takes an ARGB int; an opaque
            // color has its top bit set and is negative as an int, so the clamp above would zero
            // it.
            case HAIR_COLOR:
            case SKIN_COLOR:
            case EYE_COLOR:
                // 色は負の値もそのまま保存する
                baseParams[ordinal] = value;
                break;
            default:
                break;
        }
        return baseParams[ordinal];
    }
    /**
     * Goes through setParam, so the result is clamped and linked maximums update; the stored value
     * is returned.
     */
    public int addParam(Param type, int value){
        return setParam(type, baseParams[type.ordinal()] + value);
    }
    public int subtractParam(Param type, int value){
        return addParam(type, -value);
    }
    /**
     * The quest snapshots share the maximum of their live value, so they are clamped the same way.
     */
    public Param getMaxParam(Param type){
        Param maxParam;
        switch(type){
            case HP:
                maxParam = Param.MAX_HP;
                break;
            case MP:
                maxParam = Param.MAX_MP;
                break;
            case SP:
                maxParam = Param.MAX_SP;
                break;
            case STRESS:
            case STRESS_QUEST_PREV:
                maxParam = Param.MAX_STRESS;
                break;
            case RELIABILITY:
            case RELIABILITY_QUEST_PREV:
                maxParam = Param.MAX_RELIABILITY;
                break;
            default:
                maxParam = null;
                break;
        }
        return maxParam;
    }
    /**
     * Adds the equipment bonus, which is nonzero only for basic stats.
     */
    public int getCurrentParam(Param type){
        return getParam(type) + calcEquipBonus(type);
    }
    /**
     * Widens the non-negative int written by randomizeGuard back to long.
     */
    public long getTempId(){
        return getParam(guardFlag);
    }
    /**
     * Resolves the slot id through the shared warehouse; an empty slot gives whatever the
     * warehouse returns for -1.
     */
    public GardenItem getEquipItem(ItemInfo.ItemCategory type){
        int pos = equipSlotIndex(type);
        return GameState.peekInstance().itemWarehouse.getItemByUid(equipItemIds[pos]);
    }
    /**
     * スキル選択
     * @return
     */
    public MagicManager.MagicType chooseSkill(Quest2 quest2){
        // Collects a spell for each effect the member has through equipment or skills and picks
        // one at random; support spells need another member or a dead ally.
        MagicManager.MagicType picked = MagicManager.MagicType.NONE;
        ArrayList<MagicManager.MagicType> cast = new ArrayList<MagicManager.MagicType>();
        MagicManager.MagicType set;
        for(GardenItem.StatusEffect effect : GardenItem.StatusEffect.values()){
            if(hasAction(effect)){
                set = null;
                switch (effect){
                    case HEAL:
                        set = MagicManager.MagicType.HEAL;
                        break;
                    case AID:
                        if(quest2.hasOtherMember((PartyMember) null)){
                            set = MagicManager.MagicType.AID;
                        }
                        break;
                    case ELIXIR:
                        if(quest2.hasOtherDead(this)){
                            set = MagicManager.MagicType.ELIXIR;
                            // ELIXIR, HIGH_AID and HIGH_ELIXIR are added here and again by the set
                            // != null step below, so each appears twice: with HEAL and ELIXIR,
                            // cast is [HEAL, ELIXIR, ELIXIR].
                            cast.add(set);
                        }
                        break;
                    case FIRE:
                        set = MagicManager.MagicType.FIRE;
                        break;
                    case POISON:
                        set = MagicManager.MagicType.POISON;
                        break;
                    case PARALYSIS:
                        set = MagicManager.MagicType.PARALYSIS;
                        break;
                    case SLEEP:
                        set = MagicManager.MagicType.SLEEP;
                        break;
                    case CONFUSE:
                        set = MagicManager.MagicType.CONFUSE;
                        break;
                    case HIGH_HEAL:
                        set = MagicManager.MagicType.HIGH_HEAL;
                        break;
                    case HIGH_AID:
                        if(quest2.hasOtherMember(this)){
                            set = MagicManager.MagicType.HIGH_AID;
                            cast.add(set);
                        }
                        break;
                    case HIGH_ELIXIR:
                        if(quest2.hasOtherDead(this)){
                            set = MagicManager.MagicType.HIGH_ELIXIR;
                            cast.add(set);
                        }
                        break;
                    case HIGH_FIRE:
                        set = MagicManager.MagicType.HIGH_FIRE;
                        break;
                    case HIGH_POISON:
                        set = MagicManager.MagicType.HIGH_POISON;
                        break;
                    case HIGH_PARALYSYS:
                        set = MagicManager.MagicType.HIGH_PARALYSIS;
                        break;
                    case HIGH_SLEEP:
                        set = MagicManager.MagicType.HIGH_SLEEP;
                        break;
                    case HIGH_CONFUSE:
                        set = MagicManager.MagicType.HIGH_CONFUSE;
                        break;
                }
                if(set != null){
                    cast.add(set);
                }
            }
        }
        // With no usable spell the result stays NONE.
        if(cast.size() > 0){
            int pos = AppUtils.randomInt(cast.size());
            picked = cast.get(pos);
        }
        return picked;
    }

    /**
     * Rates reduce against the level value (100 - reliability percent) * 10: at 30 percent that is
     * 700, so below 350 is BAD (divisor 3), below 700 NOT_SATISFIED (2), 1400 or more GOOD (0.5),
     * anything else SATISFIED (1). The thresholds use reliability before the gain below is added.
     */
    public Satisfaction getReliabilityLevel(int reduce, boolean halfReliability){
        float num;
        Satisfaction level = Satisfaction.SATISFIED;
        if(reduce < getReliabilityLevelValue()){
            level = Satisfaction.NOT_SATISFIED;
            num = 2;
        }else{
            num = 1;
        }
        int limitLevel = getReliabilityLevelValue() / 2;
        if(reduce < limitLevel){
            level = Satisfaction.BAD;
            num = 3;
        }
        if(reduce >= getReliabilityLevelValue() * 2){
            level = Satisfaction.GOOD;
            num = 0.5f;
        }
        if(halfReliability){
            num /= 2;
        }
        // The plus amount divided by the divisor, truncated: with 50, GOOD adds 100, SATISFIED 50
        // and BAD 16.
        addParam(Param.RELIABILITY, (int)(getReliabilityPlusAmount() / num));
        AppUtils.logDebug(TAG, String.format("RELIABILITY:  %d/%d (%d%%)  saisfied:%d",
            getParam(Param.RELIABILITY),
            getParam(Param.MAX_RELIABILITY),
            getReliabilityPercent(),
            getReliabilityLevelValue()
        ));
        AppUtils.logDebug(TAG, String.format("RELIABILITY:  breakoff, employ, plus: %d %d %d",
            getParam(Param.RELIABILITY_BREAK_OFF),
            getParam(Param.RELIABILITY_EMPLOY),
            getParam(Param.RELIABILITY_PLUS)
        ));
        AppUtils.logDebug(TAG, "num: " + num + ":" + ((int)num <= 1) + ":" + (num <= 1));

        return level;
    }

    /**
     * Fills the profile screen; text rows missing from the layout are skipped.
     */
    public void showDetail(Activity activity) {
        if(profileParamViews == null){
            profileParamViews = new ParamView[]{
                new ParamView(R.id.textViewBust, Param.BUST),
                new ParamView(R.id.textViewWest, Param.WEST),
                new ParamView(R.id.textViewHip, Param.HIP),

                new ParamView(R.id.textViewHeight, Param.HEIGHT),
                new ParamView(R.id.textViewWeight, Param.WEIGHT),

                new ParamView(R.id.textViewHometown, Param.HOMETOWN),
                new ParamView(R.id.textViewBirthday, Param.BIRTHDAY),

                new ParamView(R.id.viewHairColor, Param.HAIR_COLOR),
                new ParamView(R.id.viewSkinColor, Param.SKIN_COLOR),
                new ParamView(R.id.viewEyeColor, Param.EYE_COLOR),
                new ParamView(R.id.textViewBonusPoint, Param.BONUS_POINT),
            };
        }

        NumberFormat numberFomatter = NumberFormat.getInstance();
        numberFomatter.setMaximumFractionDigits(2);
        numberFomatter.setMinimumFractionDigits(1);

        String label = "";
        int value = 0;
        for(ParamView pv : profileParamViews){
            value = getParam(pv.param);
            switch(pv.param){
                case BIRTHDAY:
                    label = getBirthdayText();
                    break;
                case HAIR_COLOR:
                case SKIN_COLOR:
                case EYE_COLOR:
                    // Color rows have no text, so the loop moves on after painting the background.
                    activity.findViewById(pv.viewId).setBackgroundColor(value);
                    continue;
                case HOMETOWN:
                    label = getHometownName(activity);
                    break;
                default:
                    label = String.valueOf(value);
                    break;
            }
            TextView tv = (TextView) activity.findViewById(pv.viewId);
            if(tv != null){
                tv.setText(label);
            }
        }
        // As in showParams, an empty name is replaced with a random default and kept.
        if(name.length() == 0){
            name = getDefaultName(activity);
        }
        TextView nameView = (TextView) activity.findViewById(R.id.textViewName);
        nameView.setText(name);
    }

    /**
     * Rerolls the full preview profile but not all bonus points.
     */
    public void refreshDetail(Context context) {
        randomizeBody(context, true, false);
    }

    /**
     * Same layout as sexIconIds except the MAX entry, which shows the mystery icon; updateImages
     * uses this table.
     */
    public static final int[] sexButtonIcons = {
        R.drawable.button_icon_sex_male,
        R.drawable.button_icon_sex_female,
        R.drawable.button_icon_sex_hermaphrodite,
        R.drawable.button_icon_sex_mystery,
        R.drawable.button_icon_sex_mystery,
    };

    /**
     * ボーナスポイントを基本パラメータにランダムに振り分ける。
     */
    public void randomizeStats(boolean bonusAll){
        // The list is created once and reused, so shuffling reorders the same seven stats each
        // round.
        if(statOrder == null){
            statOrder = new ArrayList<Param>();
            statOrder.add(Param.STRENGTH);
            statOrder.add(Param.STAMINA);
            statOrder.add(Param.INTELLIGENCE);
            statOrder.add(Param.CHARM);
            statOrder.add(Param.EYESIGHT);
            statOrder.add(Param.AGILITY);
            statOrder.add(Param.SPIRITUALITY);
        }
        // Without bonusAll, up to five passes each start from a reset pool; a later pass runs only
        // when 30 rounds ended without an early return. With bonusAll one pass spends the existing
        // points on top of current stats.
        int loop = 5;
        if(bonusAll){
            loop = 1;
        }
        for(int j = 0; j < loop; j++){
            if(!bonusAll){
                // 前回分を戻しておく
                resetParamList(statOrder);
            }
            int k = 0;
            for(k = 0; k < 30; k++){
                int undet = 0;
                Collections.shuffle(statOrder);

                for(Param p : statOrder){
                    // The next level costs the stat's new value; each affordable stat is raised
                    // with an 80 percent chance, so uneven builds come out.
                    int prevCost = getParam(p) + 1;
                    if(getParam(Param.BONUS_POINT) < prevCost){
                        undet++;
                    }else if(AppUtils.isAbovePercentRoll(80)){
                        setParam(p, prevCost);
                        addParam(Param.BONUS_POINT, -prevCost);
                    }
                    // Without bonusAll, 3 or fewer remaining points end the whole method and stay
                    // as unspent BONUS_POINT.
                    if(getParam(Param.BONUS_POINT) <= 3 && !bonusAll){
                        // 確定データ作成
                        return;
                    }
                }
                if(AppUtils.debugOr(false)){
                    AppUtils.logDebug(TAG, String.format(
                        "STRENGTH     :%3d\n"
                            + "STAMINA      :%3d\n"
                            + "INTELLIGENCE :%3d\n"
                            + "CHARM        :%3d\n"
                            + "EYESIGHT     :%3d\n"
                            + "AGILITY      :%3d\n"
                            + "bonus        :%3d"
                        ,
                        getParam(Param.STRENGTH),
                        getParam(Param.STAMINA),
                        getParam(Param.INTELLIGENCE),
                        getParam(Param.CHARM),
                        getParam(Param.EYESIGHT),
                        getParam(Param.AGILITY),
                        getParam(Param.BONUS_POINT)
                    ));
                }
                // When no stat could be afforded this round, no later round can change anything.
                if(undet == statOrder.size() ){
                    return;
                }
            }
        }
    }
    /**
     * Built lazily by showDetail and shared by all members.
     */
    private static ParamView[] profileParamViews;

    /**
     * Matches the id against equipped item ids first, then against stone ids in each equipped
     * entity's crystal slots.
     */
    public boolean hasItemById(int ownItemId) {
        for(int i = 0; i < equipItemIds.length; i++){
            if(equipItemIds[i] == ownItemId){
                return true;
            }
        }
        if(equipSlots != null){
            for(DungeonEntity e : equipSlots){
                if(e == null){
                    continue;
                }
                if(e.inventory == null){
                    continue;
                }
                for(CrystalSlot item : e.inventory.getSlots()){
                    if(item == null){
                        continue;
                    }
                    if(item.getStoneId() == ownItemId){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when the equipped tool's toolId matches the slot type.
     */
    public boolean hasAction(EventRoller.CollectionType slotType){
        return findItemBySlot(slotType) != null;
    }

    /**
     * Equipment effects are checked before skills built from crystals.
     */
    public boolean hasAction (GardenItem.StatusEffect effect){
        if(hasEquipEffect(effect)){
            return true;
        }
        return skills.contains(effect);
    }

    /**
     * Gives 0 for NORMAL and INFO_MAN; callers must handle that value.
     */
    public int getTalkArrayId(){
        return talkArrayIds[getParam(Param.TYPE_NPC)];
    }

    public String getHometownName(Context context){
        return AppUtils.getStringArrayItem(context, R.array.hometown_name, getParam(Param.HOMETOWN));
    }

    /**
     * The sex value is clamped before indexing; the portrait may be decoded or rendered on this
     * call.
     */
    public void updateImages(Activity activity){
        int iconId = sexButtonIcons[AppUtils.clampIndex(getParam(Param.SEX), 0, Sex.MAX.ordinal())];
        ((ImageButton) activity.findViewById(R.id.imageButtonSex)).setImageResource(iconId);
        ((ImageButton) activity.findViewById(R.id.imageButtonChar)).setImageBitmap(getPortraitBitmap(activity));
    }

    /**
     * Takes the item off, removes it from the warehouse, then rebuilds skills; takeOffEquip skips
     * refreshStats for the tool slot, so this rebuild covers that case.
     */
    public void breakEquip(ItemInfo.ItemCategory type){
        int pos = equipSlotIndex(type);
        ItemList warehouse = GameState.peekInstance().itemWarehouse;
        GardenItem item = warehouse.getItemByUid(equipItemIds[pos]);
        if(item != null){
            unequipById(pos);
            warehouse.removeItemById(item.slotIndex, true);
            AppUtils.logDebugObject(this, "brokenEquipItem: broken:" + item.getName());
            rebuildSkills();
        }
    }

    public void setWorking(boolean working){
        setFlag(Param.FLAG_WORKING, working);
    }

    /**
     * Replaces the array, so slot ids and equipSlots can differ if this runs on a member with
     * gear.
     */
    public void clearEquipIds(){
        this.equipItemIds = new int[equipTypes.length];
        for(int i = 0; i < equipItemIds.length; i++){
            equipItemIds[i] = -1;
        }
    }

    public void setPlayerDefaultName(Context context){
        name = AppUtils.randomStringArrayItem(context, R.array.player_default_name);
    }

    public void setFirstMake(boolean firstMake){
        setFlag(Param.FLAG_FIRST_MAKE, firstMake);
    }

    /**
     * Base 10 gives a pool of 60 and a cost of 6000; the pool is used at the next resetParamList.
     */
    public void setBonusBase(int base){
        bonusBase = base + 50;
        setParam(Param.COST, bonusBase * 100);
    }

    /**
     * Price of calling this member at the bar entrance, the same COST that employing it charges.
     */
    public int getCallPrice(){
        return getParam(Param.COST);
    }

    public void setDefaultName(Context context){
        name = getDefaultName(context);
    }

    public void setMarked(boolean marked){
        setFlag(Param.FLAG_MARKED, marked);
    }

    /**
     * True when any equipped item still has its marked flag set.
     */
    public boolean hasNewEquip(){
        for(ItemInfo.ItemCategory category : equipTypes){
            GardenItem item = GameState.peekInstance().itemWarehouse.getItemByUid(equipItemIds[equipSlotIndex(category)]);
            if(item != null && item.marked){
                return true;
            }
        }
        return false;
    }

    /**
     * Only 1 counts as set; other nonzero values read as false.
     */
    public boolean isFlagSet(Param param){
        return getParam(param) == 1;
    }

    /**
     * Percent of a parameter as a float: MAX_STRESS 200 at 35 gives 70.
     */
    public float getRatioParam(Param param, int percent){
        return getParam(param) / 100.0f * percent;
    }

    public String getDefaultName(Context context){
        return AppUtils.randomStringArrayItem(context, R.array.character_default_name);
    }

    /**
     * Lowers the stat by one level and BONUS_POINT_TOTAL by the cost of that level: STRENGTH 4
     * becomes 3 and the total drops by 4. A stat at 0 is left alone.
     */
    public void spendBonus(Param param){
        int value = getParam(param);
        if(value == 0){
            return;
        }
        subtractParam(param, 1);
        subtractParam(Param.BONUS_POINT_TOTAL, value);
    }

    /**
     * Drops the cached portrait so the next call builds it from the new source.
     */
    public void setUseImage(boolean useImage){
        setFlag(Param.FLAG_USE_IMAGE, useImage);
        recycleBitmap();
    }

    public boolean hasEquip(){
        for(ItemInfo.ItemCategory category : equipTypes){
            if(GameState.peekInstance().itemWarehouse.getItemByUid(equipItemIds[equipSlotIndex(category)]) != null){
                return true;
            }
        }
        return false;
    }

    /**
     * ボーナスポイントを加算する。合計が上限を超える分は切り捨てる。
     * @return 実際に加算した量
     */
    public int addBonusTotal(int amount){
        // Points beyond BONUS_POINT_LIMIT are dropped: a total of 8900 plus 50 is cut to 8925, so
        // only 25 reach BONUS_POINT and 25 is returned.
        int total = getParam(Param.BONUS_POINT_TOTAL) + amount;
        int limit = BONUS_POINT_LIMIT;
        if(total > limit){
            amount -= total - limit;
            total = limit;
        }
        setParam(Param.BONUS_POINT_TOTAL, total);
        addParam(Param.BONUS_POINT, amount);
        return amount;
    }

    /**
     * Monsters add their weapon value scaled by MonsterTable; others add weaponPower plus wear
     * state for each equipped weapon. A LUCKY roll raises the result by 20 percent, truncated.
     */
    public int getAttackPowerWithLuck(boolean useLuck){
        int power = getParam(Param.ATTACK);
        if(master != null){
            power += MonsterTable.scaleStat(Param.ATTACK, master.weapon, isFlagSet(Param.FLAG_BOSS));
        }else{
            for(DungeonEntity e : equipSlots){
                if(e != null && e.item.info.weaponPower > 0){
                    power += e.item.info.weaponPower + e.state;
                }
            }
        }
        return useLuck && AppUtils.isAbovePercentRoll(getParam(Param.LUCKY)) ? (int)(power * 1.2f) : power;
    }

    /**
     * Returns the file name of the member's own portrait, assigning a unique id first when needed.
     */
    public String getImageFileName(Context context){
        PartyManager store = PartyManager.getInstance(context);
        int uniqueId = getParam(Param.CHARACTER_UNIQUE_ID);
        int id;
        // A non-player member with unique id 0 gets a new id from PartyManager, stored back so
        // later calls reuse the same file; the player keeps its stored id. Id 7 gives
        // chrimg07.png.
        if(this != store.getPlayer() && uniqueId == 0){
            id = store.nextUniqueId();
            setParam(Param.CHARACTER_UNIQUE_ID, id);
            AppUtils.logDebugObject(context, "getImageFileName: changed unique id:" + name + " " + uniqueId + "->" + id);
        }else{
            id = uniqueId;
        }
        return String.format("chrimg%02d.png", id);
    }

    /**
     * Uncapped parameters report 100, a zero maximum reports 0.
     */
    public float getPercent(Param param){
        Param maxParam = getMaxParam(param);
        if(maxParam == null){
            return 100.0f;
        }
        if(getParam(maxParam) == 0){
            return 0.0f;
        }
        return getParam(param) * 100.0f / getParam(maxParam);
    }

    /**
     * Defence starts at 0 rather than a stored parameter, then adds the monster's scaled armor or
     * each equipped armor's power plus wear state.
     */
    public int getDefencePowerWithLuck(boolean useLuck){
        int power = 0;
        if(master != null){
            power = MonsterTable.scaleStat(Param.ATTACK, master.armor, isFlagSet(Param.FLAG_BOSS)) + 0;
        }else{
            for(DungeonEntity e : equipSlots){
                if(e != null && e.item.info.armorPower > 0){
                    power += e.item.info.armorPower + e.state;
                }
            }
        }
        return useLuck && AppUtils.isAbovePercentRoll(getParam(Param.LUCKY)) ? (int)(power * 1.2f) : power;
    }

    /**
     * Returns the cached portrait or builds it under the same lock recycleBitmap takes. With image
     * use set, the saved PNG is decoded; a missing file, another exception or four failed attempts
     * clear the flag and return null, so the next call renders a face through FaceImageBuilder.
     */
    public Bitmap getPortraitBitmap(Context context){
        synchronized (this){
            if(cachedBitmap == null){
                Bitmap bitmap;
                if(usesImage()){
                    String filename = getImageFileName(context);
                    bitmap = null;
                    int sampleSize = 1;
                    // 読み込めるまで縮小率を上げて試す
                    while(sampleSize < 5 && bitmap == null){
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode returns no bitmap; it reads the image size into
                            // options, which the debug log prints beside the decoded size.
                            options.inJustDecodeBounds = true;
                            FileInputStream in = context.openFileInput(filename);
                            try {
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                            } finally {
                                in.close();
                            }
                            // sampleSize is raised before decoding, so after an OutOfMemoryError
                            // the next attempt uses a larger value: 1, then 2, 3 and 4.
                            options.inSampleSize = sampleSize;
                            sampleSize++;
                            options.inJustDecodeBounds = false;
                            FileInputStream in2 = context.openFileInput(filename);
                            try {
                                bitmap = BitmapFactory.decodeStream(in2, null, options);
                            } finally {
                                in2.close();
                            }
                            if(bitmap != null){
                                AppUtils.logDebug("createWidgetBitmap",
                                    String.format("inSampleSize : %d (%d x %d) - (%d, %d)",
                                        options.inSampleSize, bitmap.getWidth(), bitmap.getHeight(),
                                        options.outWidth, options.outHeight));
                            }
                        } catch (FileNotFoundException e) {
                            if(AppUtils.isDebug()){
                                e.printStackTrace();
                            }
                            setUseImage(false);
                            return null;
                        } catch (Exception e) {
                            if(AppUtils.isDebug()){
                                e.printStackTrace();
                            }
                            setUseImage(false);
                            return null;
                        } catch (OutOfMemoryError e) {
                            if(AppUtils.isDebug()){
                                e.printStackTrace();
                            }
                        } finally {
                            // Runs after every attempt; once the fourth attempt still has no
                            // bitmap, this return ends the loop with null.
                            if(bitmap == null && sampleSize >= 5){
                                setUseImage(false);
                                return null;
                            }
                        }
                    }
                }else{
                    bitmap = FaceImageBuilder.getInstance(context).render(this);
                }
                // A null result is stored as null, so the next call tries again.
                cachedBitmap = bitmap;
            }
            return cachedBitmap;
        }
    }

    /**
     * Recomputes the derived stats, sets the inventory weight limit and rebuilds skills;
     * equipItem, takeOffEquip, showParams and resetStats rely on it.
     */
    public void refreshStats(){
        GrowthCalculator calculator = GrowthCalculator.getInstance();
        for(Param p = Param.MAX_HP; p != Param.CALC_END; p = Param.values()[p.ordinal() + 1]){
            setParam(p, calculator.calculateGrowth(this, p));
        }
        inventory.maxWeight = getParam(Param.HAVE_WEIGHT);
        // Clearing REVIVE_COUNT here resets the revive limit in tryRevive whenever stats are
        // refreshed.
        setParam(Param.REVIVE_COUNT, 0);
        rebuildSkills();
    }

    public void logStats(int index){
        if(!AppUtils.isDebugOnly()){
            return;
        }
        AppUtils.logDebug(TAG, String.format("%03d :: %s: HP:%03d MP:%03d SP:%03d ST:%03f SEX:%d %3d:%3d:%3d:%3d:%3d:%3d:%3d",
            index, name, getParam(Param.HP), getParam(Param.MP), getParam(Param.SP),
            getPercent(Param.STRESS), getParam(Param.SEX), getParam(Param.STRENGTH),
            getParam(Param.STAMINA), getParam(Param.INTELLIGENCE), getParam(Param.CHARM),
            getParam(Param.EYESIGHT), getParam(Param.AGILITY), getParam(Param.SPIRITUALITY)));
    }

    /**
     * Evasion is ATTACK_EVASION_RATE plus the monster's scaled shield or each equipped shield's
     * power plus wear state, with the same 20 percent luck boost.
     */
    public int getAttackEvasionPower(boolean useLuck){
        int power = getParam(Param.ATTACK_EVASION_RATE);
        if(master != null){
            power += MonsterTable.scaleStat(Param.ATTACK_EVASION_RATE, master.shield, isFlagSet(Param.FLAG_BOSS));
        }else{
            for(DungeonEntity e : equipSlots){
                if(e != null && e.item.info.shieldPower > 0){
                    power += e.item.info.shieldPower + e.state;
                }
            }
        }
        return useLuck && AppUtils.isAbovePercentRoll(getParam(Param.LUCKY)) ? (int)(power * 1.2f) : power;
    }

    public String getNpcName(Context context){
        return getNpcName(context, false);
    }

    /**
     * An unset birthday of 0 is read as day 1, January 1.
     */
    public Calendar getBirthdayCalendar(){
        int days = getParam(Param.BIRTHDAY);
        Calendar cal = birthdayCalendar(days == 0 ? 1 : days);
        AppUtils.logDebug(TAG, String.format("%d/%d : %d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
            getParam(Param.BIRTHDAY)));
        return cal;
    }

    public int getBirthMonth(){
        return getBirthdayCalendar().get(Calendar.MONTH) + 1;
    }

    /**
     * Non-NORMAL members get their NPC title through bar_character_name_format.
     */
    public String getDisplayName(Context context){
        if(getNpcType() == NpcType.NORMAL){
            return name;
        }
        return String.format(context.getString(R.string.bar_character_name_format), name, getNpcName(context, false));
    }

    public int getBirthDay(){
        int day = getBirthdayCalendar().get(Calendar.DATE);
        AppUtils.logDebug(TAG, "getBirthdayDayOfMonth" + day);
        return day;
    }

    /**
     * Formats the month and day without zero padding: day 61 gives 3/1.
     */
    public String getBirthdayText(){
        String text = DateFormat.format("M/d", getBirthdayCalendar()).toString();
        AppUtils.logDebug(TAG, "birthday: " + text);
        return text;
    }

    public boolean isWorking(){
        return isFlagSet(Param.FLAG_WORKING);
    }

    public boolean isFirstMake(){
        return isFlagSet(Param.FLAG_FIRST_MAKE);
    }

    public boolean isMarked(){
        return isFlagSet(Param.FLAG_MARKED);
    }

    public boolean usesImage(){
        return isFlagSet(Param.FLAG_USE_IMAGE);
    }

    public boolean isBonusMax(){
        return getParam(Param.BONUS_POINT_TOTAL) >= BONUS_POINT_LIMIT;
    }

    /**
     * Integer percentages truncate: 333 of 1000 gives 33.
     */
    public int getReliabilityQuestPercent(){
        if(getParam(Param.MAX_RELIABILITY) == 0){
            return 0;
        }
        return getParam(Param.RELIABILITY_QUEST_PREV) * 100 / getParam(Param.MAX_RELIABILITY);
    }

    public int getReliabilityPercent(){
        if(getParam(Param.MAX_RELIABILITY) == 0){
            return 0;
        }
        return getParam(Param.RELIABILITY) * 100 / getParam(Param.MAX_RELIABILITY);
    }

    /**
     * Remaining percentage times 100: 30 percent reliability gives 7000.
     */
    public int getTotalNeeded(){
        return (100 - getReliabilityPercent()) * 100;
    }

    /**
     * Both thresholds compare whole percentages: with an employ threshold of 70, reliability 699
     * of 1000 (69 percent) is not enough.
     */
    public boolean canEmploy(){
        return getReliabilityPercent() >= getParam(Param.RELIABILITY_EMPLOY);
    }

    public boolean willBreakOff(){
        return getReliabilityPercent() <= getParam(Param.RELIABILITY_BREAK_OFF);
    }

    /**
     * The maximum is divided by 100 before multiplying, so a maximum below 100 gives 0; 1000 with
     * RELIABILITY_PLUS 5 gives 50.
     */
    public int getReliabilityPlusAmount(){
        return getParam(Param.MAX_RELIABILITY) / 100 * getParam(Param.RELIABILITY_PLUS);
    }

    /**
     * One tenth of getTotalNeeded, the unit getReliabilityLevel compares against.
     */
    public int getReliabilityLevelValue(){
        return getTotalNeeded() / 10;
    }

    /**
     * Sums crystal power per effect across equipped entities and turns each total of 10 or more
     * into a skill, upgraded to its HIGH_ form at 20 or more.
     */
    public void rebuildSkills(){
        skills.clear();
        for(int i = 0; i < GardenItem.StatusEffect.MAX.ordinal(); i++){
            skillCounts[i] = 0;
        }
        for(DungeonEntity e : equipSlots){
            if(e == null){
                continue;
            }
            // Crystal power is summed by crystal id across all slots: two HEAL crystals of 6 give
            // 12.
            for(CrystalSlot item : e.inventory.getSlots()){
                skillCounts[item.getCrystalId().ordinal()] += item.getCrystalPower();
            }
        }
        GardenItem.StatusEffect base = GardenItem.StatusEffect.NONE;
        GardenItem.StatusEffect number;
        // Index i of skillCounts lines up with StatusEffect.values()[i], tracked by base, so index
        // 0 is NONE and never becomes a skill.
        for(int num : skillCounts){
            number = GardenItem.StatusEffect.NONE;
            if(num >= 10){
                number = base;
            }
            if(number != GardenItem.StatusEffect.NONE){
                // HEAL at 12 gives HEAL and at 25 HIGH_HEAL; effects without a case keep their
                // plain form at any total.
                if(num >= 20){
                    switch(number){
                        case HEAL:
                            number = GardenItem.StatusEffect.HIGH_HEAL;
                            break;
                        case RETURN:
                            number = GardenItem.StatusEffect.HIGH_RETURN;
                            break;
                        case AID:
                            number = GardenItem.StatusEffect.HIGH_AID;
                            break;
                        case STEAL:
                            number = GardenItem.StatusEffect.HIGH_STEAL;
                            break;
                        case ELIXIR:
                            number = GardenItem.StatusEffect.HIGH_ELIXIR;
                            break;
                        case FIRE:
                            number = GardenItem.StatusEffect.HIGH_FIRE;
                            break;
                        case POISON:
                            number = GardenItem.StatusEffect.HIGH_POISON;
                            break;
                        case PARALYSIS:
                            number = GardenItem.StatusEffect.HIGH_PARALYSYS;
                            break;
                        case SLEEP:
                            number = GardenItem.StatusEffect.HIGH_SLEEP;
                            break;
                        case CONFUSE:
                            number = GardenItem.StatusEffect.HIGH_CONFUSE;
                            break;
                        default:
                            break;
                    }
                }
                skills.add(number);
                AppUtils.logDebugObject(this, "add skill:" + number.name());
            }
            base = GardenItem.StatusEffect.values()[base.ordinal() + 1];
        }
    }

    /**
     * Same pattern as the other resistance checks: monsters read their MonsterData flag; others
     * need the effect from equipment or skills.
     */
    public boolean hasAntiSteal() {
        if (master != null) {
            return master.antiSteal;
        }
        GardenItem.StatusEffect effect = GardenItem.StatusEffect.ANTI_STEAL;
        if (hasEquipEffect(effect)) {
            return true;
        }
        if (skills.contains(effect)) {
            return true;
        }
        return false;
    }
}
