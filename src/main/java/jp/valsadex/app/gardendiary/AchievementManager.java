/*
 * Tracks one numeric value per achievement type and per-achievement flags for an achievement list
 * read from an asset CSV, and keeps both in preferences. A lazily created singleton reads the
 * list, the stored flags and the stored values when it is built. refreshStats pulls live counts
 * from other managers and only ever raises stored values. updateCompletion then marks achievements
 * whose threshold is reached and writes everything through persist. claimRewards turns each
 * notified achievement into an item and clears the notified flags. save writes only the value
 * array, while persist writes values and flags together.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class AchievementManager {
    // staticメンバとstaticメソッド
    // -----のはじまり-----

    /**
     * シングルトンインスタンス
     */
    private static AchievementManager instance = null;
    /**
     * インスタンス取得
     *
     * @param context コンテキスト
     * @return インスタンス
     */
    public static AchievementManager getInstance(Context context) {
        // The instance is built on the first call, and the context passed then is kept for the
        // instance's whole life; contexts passed on later calls are ignored.
        if(instance == null) {
            instance = new AchievementManager(context);
        }
        return instance;
    }


    /**
     * 値が今より大きい場合のみ更新して保存
     *
     * @param context コンテキスト
     * @param t アチーブメントタイプ
     * @param value 値
     * @return 上がったか
     */
    public static boolean raiseTypeIfHigher(Context context, Achievement.AchievementType t, int value) {
        AchievementManager m = AchievementManager.getInstance(context);

        // raiseValue returns false when the new value is not strictly greater, but the value array
        // is still saved either way.
        boolean raised = m.raiseValue(t, value);

        // save writes only the value array under "AchievementManager.data"; achievement flags are
        // not written here.
        m.save();

        return raised;
    }/// : method end .


    /**
     * ある型に値を加算
     *
     * @param context コンテキスト
     * @param t アチーブメントタイプ
     * @param value 値
     * @return 加算後の値
     */
    public static int addValue(Context context, Achievement.AchievementType t, int value) {
        AchievementManager m = AchievementManager.getInstance(context);

        // This is a read-modify-write on the type's slot. For example, a stored 3 plus a value of
        // 2 stores and returns 5.
        m.setValue(t, m.getValue(t) + value);

        m.save();

        return m.getValue(t);
    }/// : method end .

    /**
     * 実績情報更新通知書式取得
     *
     * @param context コンテキスト
     * @param count 達成数
     * @return 書式
     */
    public static String formatUpdateMessage(Context context, int count) {
        // The count is inserted into the achievement_format_update string resource with
        // String.format.
        return String.format(context.getString(R.string.achievement_format_update), count);
    }

    // -----のおわり-----
    // staticメンバとメソッド



    //********************************************************************************************//
    //
    //    変数定義（メンバ変数）
    //
    //********************************************************************************************//
    // （定数、列挙）---------------------------------------------------------------[]

    /**
     * CSVカラム
     */
    public enum CsvColumn {
        /**
         * These are the column positions of achivement.csv in file order. The loader advances one
         * constant per cell, so this order must match the file. DUMMY_NAME and DUMMY_TYPE_NAME are
         * read but ignored, and MAX stops reading any further cells.
         */
        DUMMY_ID,
        DUMMY_NAME,
        DUMMY_TYPE_NAME,
        TYPE_ID,
        NUM,
        FLAG_HIDE,
        ITEM_ID,
        MAX
    }/// : enum end .

    // 変数（インスタンス変数）-----------------------------------------------------[]
    /**
     * 実績保持（型, 値）
     */
    private int achievementValues[] = new int[Achievement.AchievementType.MAX.ordinal()];

    /**
     * 実績一覧
     */
    public ArrayList<Achievement> achievements = null;

    /**
     * This is the context from the first getInstance call; refreshStats, updateCompletion,
     * resetCompleted, resetAll and claimRewards use it.
     */
    private Context context;
    // ---------------------------------------------------(インスタンス変数) []



    //********************************************************************************************//
    //
    //    メソッド定義
    //
    //********************************************************************************************//

    // （コンストラクタ）-----------------------------------------------------------[]
    AchievementManager(Context context) {
        // The context is assigned before load so that any later persist or save has it.
        this.context = context;
        load(context);
    }/// : method end .


    /**
     * The achievement list is read first because the flag entries are applied to list items
     * matched by type and threshold. Values are read after that into the array indexed by type
     * ordinal.
     */
    private void load(Context context) {
        // 一覧読み込み
        loadAchievements(context);

        //********************************************************************************************//
        // フラグ読み込み
        //********************************************************************************************//
        String flagValueAll = AppUtils.getPrefString(context, "AchievementManager.flag", "");
        // An empty or missing preference splits into a single empty string. That string fails to
        // parse in the loop below and is skipped, so every achievement keeps its default flags.
        String[] flagValues = flagValueAll.split(",");

        // 各項目解析
        for (String oneValue : flagValues) {
            try {
                String[] flagData = oneValue.split(":");

                // フラグ解析
                int flag = Integer.parseInt(flagData[0], 16);
                // Bits 8–15 hold the type ordinal, bit 1 holds achieved and bit 0 holds notified.
                // For example, "502:A" decodes to type ordinal 5, achieved true, notified false
                // and threshold 10.
                Achievement.AchievementType type = Achievement.AchievementType.values()[(flag & 0xFF00) >> 8];
                boolean complete = ((flag & 2) >> 1) == 1;
                boolean updated = (flag & 1) == 1;
                int num = Integer.parseInt(flagData[1], 16);

                AppUtils.logDebugObject(this, String.format("%s, %d : complete=%b update=%b",
                        type.toString(), num, complete, updated));

                // Every list item with the same type and threshold value gets the decoded flags.
                // An entry that matches no item changes nothing.
                for (Achievement a : this.achievements) {
                    if (a.type == type && a.value == num) {
                        a.notified = updated;
                        a.achieved = complete;
                    }
                }/// : for end .
            } catch (Exception e) {
                if (AppUtils.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        //********************************************************************************************//
        // 最高値読み込み
        //********************************************************************************************//
        String dataAll = AppUtils.getPrefString(context, "AchievementManager.data", "");
        // If parseIntList returns null or a list shorter than the array, the remaining types stay
        // 0. Extra stored numbers beyond the array length are ignored.
        ArrayList<Integer> data = AppUtils.parseIntList(dataAll);

        for(int i=0; i<achievementValues.length; i++) {
            // 初期値
            achievementValues[i] = 0;

            // 存在判定
            if(data != null && i<data.size()) {
                achievementValues[i] = data.get(i);
            }
        }
    }/// : method end .


    /**
     * The array length is AchievementType.MAX.ordinal(), so passing MAX itself would index past
     * the end.
     */
    public int getValue(Achievement.AchievementType type) {
        return achievementValues[type.ordinal()];
    }/// : method end .

    public ArrayList<Achievement> getAchievements() {
        return achievements;
    }/// : method end .


    /**
     * 実績件数設定
     */
    public void setAchievementCount(int value) {
        // The ACHIEVEMENT_NUM slot holds the number of achievements whose threshold has been
        // reached; updateCompletion sets it.
        setValue(Achievement.AchievementType.ACHIEVEMENT_NUM, value);
    }/// : method end .


    /**
     * 値を上げる
     *
     * @param type 型
     * @param value 値
     */
    public boolean raiseValue(Achievement.AchievementType type, int value) {
        // Only a strictly larger value replaces the stored one. For example, a stored 4 with value
        // 4 returns false, while value 6 stores 6 and returns true. Nothing is written to
        // preferences here.
        boolean raised = false;

        // 値が今より大きい場合
        if(getValue(type) < value) {
            // 値設定
            setValue(type, value);
            raised = true;
        }

        return raised;
    }/// : method end .

    /**
     * 値を設定
     *
     * @param type 型
     * @param value 値
     * @return 設定後の値
     */
    public int setValue(Achievement.AchievementType type, int value) {
        // beforeValue is used only for the debug log; the method returns the newly stored value.
        int beforeValue = getValue(type);

        // 値設定
        achievementValues[type.ordinal()] = value;
        AppUtils.logDebugObject(this, String.format("set type: %s (%d -> %d)",
            type.name(), beforeValue, getValue(type)));

        return getValue(type);
    }/// : method end .

    /**
     * 保存
     */
    public void save() {
        // 保存文字列
        String data = AppUtils.joinIntArray(achievementValues);
        // The array is joined into a single string; load reads it back under the same key name.
        AppUtils.putPrefString(context, "AchievementManager.data", data);
    }/// : method end .


    /**
     * Values and flags go into one editor, and commit writes them synchronously. It uses the
     * default preferences of the application context under the same key names that load reads.
     */
    public void persist(Context context) {
        SharedPreferences.Editor sharedPrefsEditor =
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();

        //********************************************************************************************//
        // 値保存
        //********************************************************************************************//
        // 保存文字列
        String data = AppUtils.joinIntArray(achievementValues);
        sharedPrefsEditor.putString("AchievementManager.data", data);

        //********************************************************************************************//
        // フラグ保存
        //********************************************************************************************//
        String dataAll = "";

        for(int i=0; i<achievements.size(); i++) {
            Achievement a = achievements.get(i);

            // フラグ数値
            int flag = 0;

            // タイプとフラグ設定
            flag |= a.type.ordinal() << 8;
            // This packing mirrors the decoding in load. For example, type ordinal 3 with achieved
            // and notified both true gives 0x303; with a threshold of 20, the entry is "303:14".
            flag |= (a.achieved ? 1 : 0) << 1;
            flag |= a.notified ? 1 : 0;

            // 数値
            int num = a.value;

            // 文字列生成
            String dataOne = String.format("%X:%X", flag, num);

            // 連結
            if(dataAll.length() > 0) {
                // Commas are placed only between entries, so an empty list stores an empty string.
                dataAll += ",";
            }/// : if end .

            dataAll += dataOne;
        }/// : for end .

        sharedPrefsEditor.putString("AchievementManager.flag", dataAll);

        //********************************************************************************************//
        sharedPrefsEditor.commit();
        //********************************************************************************************//
    }/// : method end .


    /**
     * 件数取得
     *
     * @return 件数
     */
    public int getAchievementCount() {
        // This reads the count stored by the most recent updateCompletion, not a fresh count.
        return getValue(Achievement.AchievementType.ACHIEVEMENT_NUM);
    }


    /**
     * 実績読み込み
     */
    public void loadAchievements(Context context) {
        // 既に存在する場合
        if(achievements != null) return;

        // コンテナ
        achievements = new ArrayList<Achievement>();

        // CSV読み込み
        String achivements[][] = lib.csv.asset.io.CsvAssetReader.readAll(context, "achivement.csv").toArray(new String[0][]);

        //********************************************************************************************//
        int lineCount = 0;

        // The column counter restarts at DUMMY_ID on every row. Because of the early return above,
        // the file is read only once per instance.
        for(String line[] : achivements) {
            lineCount++;

            // カラムカウンタ
            CsvColumn col = CsvColumn.DUMMY_ID;

            // ヘッダーは対象外
            if(lineCount <= 1) {
                // The first row is treated as the header and produces no achievement.
                continue;
            }/// : if end .

            // アイテム
            Achievement a = new Achievement();

            // コンテキスト設定
            a.context = context;

            //********************************************************************************************//
            // 行読み込み
            //********************************************************************************************//
            for(String s : line) {
                // 列数を超えている場合
                if(col == CsvColumn.MAX) break;

                switch(col) {
                    case DUMMY_ID:
                        a.id = AppUtils.parseInt(s);
                        break;
                    case TYPE_ID:
                        // The column holds an AchievementType ordinal, and the value is used
                        // directly as an index into values().
                        a.type = Achievement.AchievementType.values()[AppUtils.parseInt(s)];
                        break;
                    case NUM:
                        a.value = AppUtils.parseInt(s);
                        break;
                    case FLAG_HIDE:
                        // Any non-zero value in this column makes the achievement hidden.
                        a.hidden = AppUtils.isNonZeroInt(s);
                        break;
                    case ITEM_ID:
                        // The ITEM_ID column is stored as rankIndex.
                        a.rankIndex = AppUtils.parseInt(s);
                        break;
                    default:
                        break;
                }/// : switch end .

                // After ITEM_ID the counter becomes MAX, so the check at the top of the loop stops
                // before any further cells.
                col = CsvColumn.values()[col.ordinal() + 1];
            }/// : for end .

            //********************************************************************************************//
            achievements.add(a);
        }/// : for end .
    }/// : method end .


    /**
     * 数取得
     *
     * @return 件数
     */
    public int size() {
        // Before loadAchievements runs, the list is null, so this assumes the constructor has
        // already loaded it.
        return achievements.size();
    }/// : method end .


    //********************************************************************************************//
    //【 更新 】
    //********************************************************************************************//
    public void refreshStats() {
        // Each listed type takes a live count from another singleton. Types with no case here,
        // ACHIEVEMENT_NUM among them, are left as stored. Because raiseValue is used, these values
        // never go down through this path, and nothing is saved here.
        GameState gameState = GameState.getInstance(context);
        GoldBarManager gbManager = GoldBarManager.getInstance(context);
        DungeonManager dManager = DungeonManager.getInstance(context);
        GardenMap map = GardenMap.getInstance(context);

        for(Achievement.AchievementType t : Achievement.AchievementType.values()) {
            // 値
            int value;

            switch(t) {
                case BAR_SALES:
                    value = gbManager.getGoldLevel();
                    break;
                case BAR_CAPACITY:
                    value = gbManager.getCapacity();
                    break;
                case BAR_NPC_NUM:
                    value = gbManager.getAddedCharacters();
                    break;
                case DUNGEON_OPEN_NUM:
                    value = dManager.countAddedDungeons();
                    break;
                case DUNGEON_CLEAR_NUM:
                    value = dManager.countClears();
                    break;
                case HANGER_NUM:
                    value = map.countStorage();
                    break;
                case DUNGEON_FIND_NUM:
                    value = map.countDungeonGates();
                    break;
                case GARDEN_MINE_RATE:
                    value = map.occupancyPercent();
                    break;
                case GARDEN_CHARM:
                    value = map.totalValue();
                    break;
                case EQUIP_ITEM_EVOLUTION_NUM:
                    value = gameState.itemWarehouse.countEquipped();
                    break;
                case PARTY_MAX_NUM:
                    value = gameState.characterStore.getCount();
                    break;
                case MAX_LOGIN_DAY:
                    value = LoginBonus.getFirstLoginDayCount(context);
                    break;
                default:
                    // continue skips raiseValue, because value has no source for that type.
                    continue;
            }/// : switch end .

            // 設定（今より大きい場合のみ）
            raiseValue(t, value);
        }/// : for end .
    }/// : method end .


    //********************************************************************************************//
    //【 達成状態更新 】
    //********************************************************************************************//
    public int updateCompletion() {
        // Stats are refreshed first so that thresholds are compared against current numbers.
        refreshStats();

        int achievedCount = 0;

        for(Achievement a : achievements) {
            // アイテム達成数判定
            int raised = getValue(a.type);

            // 設定値 <= 達成値の場合には達成 フラグ設定
            if(a.value <= raised) {
                // This counts every reached achievement, including ones achieved on earlier calls.
                achievedCount++;

                // 未設定の場合
                if(!a.achieved) {
                    a.achieved = true;
                    a.notified = true;
                }
            }// : if end .

            // shown always mirrors notified after this pass, whether or not the threshold was
            // reached.
            a.shown = a.notified;
        }/// : for end .

        // The count is stored before persist so that it is written in the same commit.
        setAchievementCount(achievedCount);

        persist(context);

        // The return value is the number of notified achievements, which can be lower than
        // achievedCount once rewards have been claimed.
        return getCompletedCount();
    }/// : method end .


    //********************************************************************************************//
    //【 達成数取得 】
    //********************************************************************************************//
    public int getCompletedCount() {
        // This counts notified flags, which are the pending rewards, not achieved ones.
        int count = 0;

        for(Achievement a : achievements) {
            count += a.notified ? 1 : 0;
        }/// : for end .

        return count;
    }/// : method end .


    //********************************************************************************************//
    //【 達成済みフラグクリア 】
    //********************************************************************************************//
    public void resetCompleted() {
        // Only notified is cleared; achieved stays set, so updateCompletion will not notify those
        // achievements again.
        for(Achievement a : achievements) {
            a.notified = false;
        }/// : for end .

        persist(context);
    }


    //********************************************************************************************//
    //【 全データクリア 】
    //********************************************************************************************//
    public void resetAll() {
        // Both flags are cleared for every achievement, and every value slot is zeroed, including
        // ACHIEVEMENT_NUM.
        for(Achievement a : achievements) {
            a.notified = false;
            a.achieved = false;
        }/// : for end .

        for(int i=0; i<achievementValues.length; i++) {
            achievementValues[i] = 0;
        }/// : for end .

        persist(context);
    }


    //********************************************************************************************//
    //【 報酬獲得 】
    //********************************************************************************************//
    public String claimRewards() {
        // If no achievement is notified, the result is an empty string. Otherwise it is one " *
        // name" line per created item.
        String message = "";

        GameState gameState = GameState.getInstance(context);

        for(Achievement a : achievements) {
            // Each notified achievement yields one item whose rank comes from a.getRank();
            // non-notified achievements yield nothing.
            if(!a.notified) continue;

            // アイテム生成
            GardenItem gardenItem = ItemList.createSlotItem(a.getRank());
            gameState.addItemWithMessage(context, gardenItem, false, true);

            // メッセージ追加
            message += " * " + gardenItem.getName() + "\n";
        }/// : for end .

        // 達成済みフラグクリア
        resetCompleted();

        // 永続化
        persist(context);

        // resetCompleted has already persisted the cleared flags, so the persist call just above
        // writes the same state again.
        return message;
    }/// : method end .


}/// : class end .
