/*
 * Tracks the lifetime sales total and turns it into rewards using the bar.csv table, which is read
 * once into a static list. The instance restores the total and the last reported level from
 * preferences. computeLevelUpMessage then walks the table rows in file order and rebuilds
 * capacity, added characters, unlocked quests and the next reward from scratch. Messages are
 * produced only for reward rows past the reported level, and that level rises only when doSave is
 * true. Every computation also saves both values.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import lib.util.csv.asset.CsvAssetReader;

/**
 * Goldバーを管理
 *
 * 売上実績に応じてレベルアップ特典を計算する。
 */
public class GoldBarManager {

    public static ArrayList<BarLevel> barTable;

    static Dungeon settings;
    private static GoldBarManager instance;
    private long totalSales = 0;

    /**
     * キャパシティ（初期値2）
     */
    private int capacity = 2;

    private int addedCharacters = 0;

    private ArrayList<QuestUtils.QuestType> unlockedQuests =
            new ArrayList<>();

    private int level = 0;

    private BarLevel nextBonus = null;

    GoldBarManager(Context context) {
        load(context);
    }

    public static GoldBarManager getInstance( Context context)
    {
        // The first caller's context builds the instance; contexts passed by later callers are
        // ignored.
        if( instance == null){
            instance = new GoldBarManager( context);
        }
        return instance;
    }

    public static void loadTable(Context ctx)
    {
        // Once the static list exists, later calls return early, even when they pass another
        // context.
        if( barTable != null){
            return;
        }
        barTable = new ArrayList<>();
        int line = 0;
        for( String[] s : CsvAssetReader.read( ctx, "bar.csv"))
        {
            line++;
            TableColumn col = TableColumn.DUMMY;
            if( line == 1)
            {
                // ヘッダー行を読み飛ばし
                continue;
            }
            // Columns are mapped by position: the first is ignored, the second is the price, the
            // third is the reward type's ordinal, and the rest are skipped once col reaches MAX;
            // e.g. "x,5000,1" gives price 5000 and UP_CAPACITY.
            BarLevel wk = new BarLevel();
            for(String c : s){
                if( col == TableColumn.MAX) break;

                // Prices go through parseInt, so a table price must fit in an int even though
                // price is a long.
                int iv = AppUtils.parseInt( c);
                switch( col) {
                    case PRICE:
                        wk.price = iv;
                        break;
                    case TYPE:
                        // A type number outside RewardType's ordinals throws
                        // ArrayIndexOutOfBoundsException.
                        wk.type = BarLevel.RewardType.values()[ iv];
                        break;
                    case DUMMY:
                    case MAX:
                    default:
                        break;
                }
                col = TableColumn.values()[col.ordinal() + 1];
                c.length();
            }
            barTable.add( wk);
        }
    }

    /**
     * 保存されたGoldバーの状態を読み込む
     * @param context
     */
    private void load(Context context)
    {
        loadTable( context);
        totalSales = AppUtils.getPrefLong(context, "bar.gold", 0L);
        level = AppUtils.getPrefInt(context, "bar.oldlevel", 0);

        // Rebuilds capacity, characters, quests and the next reward without raising the reported
        // level. The message is discarded, and both values are written back.
        getLevelUpMessage( context);
    }

    /**
     * 総売上額取得
     */
    public long getTotalSales()
    {
        return this.totalSales;
    }

    public int getGoldLevel() {
        return AppUtils.toSafeInt(totalSales);
    }

    /**
     * 売上を加算する
     */
    public void addSales(Context context, long sales) {
        this.totalSales += sales;
        // The total is clamped to 999,999,999,999; e.g. 999,999,999,000 plus 5,000 stores
        // 999,999,999,999.
        if( 999999999999L < totalSales)
        {
            totalSales = 999999999999L;
        }
        AppUtils.logDebugRaw( "Bar", "add sales:" + sales + " -> sum: " + totalSales);
        // Refreshes the rewards and saves the total but keeps the reported level, so the new
        // rewards are still reported by the next computeLevelUpMessage call with doSave true.
        this.getLevelUpMessage( context);
    }

    // 次の特典に必要な売上額
    public long getNextGoldThreshold()
    {
        // Zero when no unreached reward row remains.
        if( nextBonus == null)
        {
            return 0;
        }
        return (long)nextBonus.price;
    }

    public BarLevel.RewardType getNextBonusType()
    {
        if( nextBonus == null)
        {
            return BarLevel.RewardType.NONE;
        }
        return nextBonus.type;
    }

    /**
     * Level上昇を計算。
     */
    public String computeLevelUpMessage( Context context, boolean doSave) {
        String message = "";

        // Derived state is reset on each call and rebuilt only from totalSales and the table, so
        // the result does not depend on earlier calls.
        capacity = 2;
        addedCharacters = 0;
        unlockedQuests.clear();
        unlockedQuests.add( QuestUtils.QuestType.FREE);
        nextBonus = null;

        int nextLevel = 0;
        int oldLevel = level;
        int questIndex = 0;
        // Each reached row adds one level. The first unreached row with a reward becomes nextBonus
        // and ends the walk, while unreached NONE rows are passed over.
        for( BarLevel row : barTable)
        {
            int result = 0;
            if( row.price <= totalSales) {
                nextLevel++;
                switch( row.type)
                {
                    case NONE: break;           // 何もなし
                    case UP_CAPACITY:           // キャパシティ
                        capacity++;
                        result = R.string.bar_levelup_capacity;
                        break;
                    case ADD_CHARACTER:         // キャラクター増加
                        // Character rewards stop counting at NpcType.MAX.ordinal(), but the row
                        // still adds a level.
                        if( addedCharacters < PartyMember.NpcType.MAX.ordinal()) {
                            addedCharacters++;
                            result = R.string.bar_levelup_character;
                        }
                        break;
                    case ADD_QUEST:
                        // FREE is already in the list, so the first reached quest row unlocks
                        // QuestType.values()[1], the next one [2], and so on while below
                        // QuestType.MAX.ordinal().
                        questIndex++;
                        if( questIndex < QuestUtils.QuestType.MAX.ordinal()) {
                            unlockedQuests.add( QuestUtils.QuestType.values()[questIndex]);
                            result = R.string.bar_levelup_quest;
                        }
                        break;
                    case MAX: break;
                }

                if( result != 0) {
                    // Only rows past the stored level produce text; e.g. with a stored level of 2
                    // and four reached rows, only rows 3 and 4 can add a line each.
                    if (nextLevel > oldLevel) {
                        if (message.length() > 0) {
                            message += "\n";
                        }
                        String charaName = GameState.peekInstance().characterStore.getPlayerName();
                        // The resource string is a format that takes the player's name.
                        message += String.format(context.getString(result), charaName);
                        oldLevel = nextLevel;
                    }
                }
            }
            else
            {
                if( row.type != BarLevel.RewardType.NONE) {
                    // 次の特典
                    nextBonus = row;
                    break;
                }
            }
        }
        if( doSave) {
            // 既に報告したものを記憶する。
            level = nextLevel;
        }
        // Saves even when doSave is false, writing the total together with the unchanged stored
        // level.
        save( context);
        return message;
    }

    /**
     * GoldBarを初期状態に戻す
     */
    public void reset(Context context) {
        this.level = 0;
        this.totalSales = 0;
        // Recomputing with doSave true returns the rewards to the base state (capacity 2, only
        // FREE unlocked) and saves zeros.
        this.computeLevelUpMessage( context, true);
    }

    public void save( Context context)
    {
        AppUtils.putPrefLong(context, "bar.gold", this.totalSales);
        AppUtils.putPrefInt(context, "bar.oldlevel", this.level);
    }

    /**
     * レベルアップメッセージを取得する（報告済みレベルは更新しない）
     */
    public String getLevelUpMessage( Context context)
    {
        return computeLevelUpMessage( context, false);
    }

    public int getCapacity() {
        return capacity;
    }

    public int getAddedCharacters()
    {
        return addedCharacters;
    }
    public ArrayList<QuestUtils.QuestType> getUnlockedQuests()
    {
        // Returns the live list, which the next computation clears and refills.
        return unlockedQuests;
    }

    public int getCharacterLevel() {
        int addCount = addedCharacters;
        if( addCount == 0){
            return 0;
        }
        addCount--;
        // With n added characters this is 1 + AppUtils.randomInt(n - 1); e.g. 3 gives randomInt(2)
        // + 1.
        return AppUtils.randomInt(addCount) + 1;
    }

    /**
     * Column order of bar.csv: DUMMY skips the first column and MAX stops reading the row.
     */
    enum TableColumn {
        DUMMY,
        PRICE,
        TYPE,
        MAX
    }

}
