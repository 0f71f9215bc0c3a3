/*
 * Keeps a backup of preference entries and named tables through AppPrefs, plus character image
 * files copied between the internal folder and the folder from AppPrefs.getSdDir. backup checks
 * that AppPrefs can back up, copies images out, then saves all five tables stamped with the game's
 * start time. restore writes the stored entries back into the default preferences, copies images
 * in, then loads the tables using the restored start time as the stamp. hasNewerBackup compares
 * that stored stamp with the running game before asking AppPrefs. Every method is static and the
 * class keeps no state of its own.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Map;

import jp.valsadex.crypto.AppPrefs;

/**
 * バックアップ保存・復元を管理クラス
 *
 * 外部ストレージと内部ストレージの間でデータを保存・復元する。
 */

public class BackupManager {

    // テーブルの別名一覧
    private static final String[] CORE_TABLES = {
            "chr",
            "item",
            "map"
    };
    /**
     * All five aliases are saved, loaded and compared as one set, while deleteCoreData clears only
     * the three that are also listed in CORE_TABLES.
     */
    private static final String[] ALL_TABLES = {
            "chr",
            "item",
            "rule",
            "item2",
            "map"
    };

    /**
     * 指定フォルダにキャラクター画像があったら削除
     */
    public static void deleteChrImages(String dirPath) {
        AppPrefs.ensureDir(dirPath);
        for ( File f : new File(dirPath).listFiles()) {
            // indexOf equal to 0 means the name starts with chrimg; subfolders and all other files
            // are left alone.
            if( f.isFile() && 0 == f.getName().indexOf("chrimg")) {
                f.delete();
            }
        }
    }

    private static void moveChrImages( String sourceDir,String targetDir) {
        AppPrefs.ensureDir(sourceDir);
        for ( File f : new File(sourceDir).listFiles()) {
            if( f.isFile() && 0 == f.getName().indexOf("chrimg")) {
                File dest = new File( targetDir, f.getName());
                // Each matching file is copied under its own name, and the source file is not
                // deleted here.
                AppUtils.copyFile( f.getPath(), dest.getPath());
            }
        }
        AppPrefs.ensureDir(targetDir);
    }
    /**
     * バックアップ先が使用可能かどうか
     */
    public static boolean isAvailable() {
        return AppPrefs.isReady();
    }

    /**
     * バックアップから設定を復元する
     */
    public static boolean restore(Context context) {
        Map<String, ?> entries = AppPrefs.get(context).getAll();
        // With no stored entries, or no Long under status.start_time, restore returns false before
        // it changes any preference.
        if( entries.size() == 0)
        {
            return false;
        }
        Object dateSetObject = entries.get("status.start_time");
        if( !(dateSetObject instanceof Long)) {
            return false;
        }
        long old = (long)dateSetObject;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context);
        SharedPreferences.Editor edit = pref.edit();

        // 全部クリアする
        edit.clear();
        // The clear is committed on its own, so the default preferences are emptied before any
        // entry is written back, and keys that are not in the backup do not survive.
        edit.commit();

        // 型ごとに書き戻す
        for( String k : entries.keySet() ) {
            Object o = entries.get(k);

            // Only the five SharedPreferences scalar types are written back; a value of any other
            // type is only logged and left out.
            if( o instanceof Integer) edit.putInt( k, (Integer)o);
            else if( o instanceof Long) edit.putLong( k, (Long)o);
            else if( o instanceof String) edit.putString( k, (String)o);
            else if( o instanceof Boolean) edit.putBoolean( k, (Boolean)o);
            else if( o instanceof Float) edit.putFloat(k, (Float)o);
            else if( o == null) {
                // In SharedPreferences, putString with a null value removes the key, so a null
                // entry ends up absent.
                edit.putString( k, null);
                AppUtils.logDebugRaw( "restoreNew", "unknown data: " + k + "= " + o);
            }
            else {
                AppUtils.logDebugRaw( "restoreNew", "unknown data: " + k + "= " + o);
            }
        }
        edit.commit();

        // 外部ストレージからキャラクター画像を取り込む
        importFromSd( context);

        // Read back from the just-committed preferences, so it equals the stamp checked above; it
        // is passed to loadTables as the stamp.
        long backupTime = pref.getLong( "status.start_time", 0);

        restoreWithTime( context, backupTime);
        // The result is true once preferences and images have been restored, whatever loadTables
        // returned.
        return true;
    }

    /**
     * 基本テーブルのバックアップを削除する
     */
    public static boolean deleteCoreData()
    {
        return AppPrefs.clearTables( CORE_TABLES);
    }

    /**
     * データをバックアップする
     */
    public static boolean backup(Context context)
    {
        boolean ret = true;

        AppUtils.isDebug();
        // Nothing is exported or saved when AppPrefs refuses a backup.
        if( !AppPrefs.get(context).canBackup()) {
            return false;
        }

        // 外部ストレージに保存
        exportToSd(context);
        // Images go out first, and the return value reflects only the table save, because
        // exportToSd reports no result.
        ret = backupWithTime( context, GameState.getInstance( context).getStartTime());

        return ret;
    }

    /**
     * バックアップを保存する
     *
     * @param context Context
     * @param timeSet バックアップ時刻
     * @return true: 保存成功
     */
    public static boolean backupWithTime(Context context, long timeSet)
    {
        return AppPrefs.get(context).saveTables(context, BackupManager.ALL_TABLES, timeSet);
    }

    /**
     * True only when a stamped backup exists, its stamp differs from the running game's start
     * time, and AppPrefs.isNewerThan accepts it for all tables; e.g. backup stamp 1000 with
     * current start time 1000 returns false without asking AppPrefs.
     */
    public static boolean hasNewerBackup(Context context)
    {
        Map<String, ?> entries = AppPrefs.get(context).getAll();
        if( entries.size() == 0)
        {
            return false;
        }
        Object dateSetObject = entries.get("status.start_time");
        if( !(dateSetObject instanceof Long)) {
            return false;
        }
        long backupTime = (long)dateSetObject;
        long nowTime = GameState.getInstance( context).getStartTime();
        if( nowTime == backupTime)
        {
            return false;
        }
        if( !AppPrefs.get(context).isNewerThan( context, ALL_TABLES, backupTime))
        {
            return false;
        }
        return true;
    }

    /**
     * バックアップを復元する
     *
     * @param context Context
     * @param timeSet バックアップ時刻
     * @return true: 復元成功
     */
    public static boolean restoreWithTime(Context context, long timeSet)
    {
        return AppPrefs.get(context).loadTables( context, BackupManager.ALL_TABLES, timeSet);
    }

    /**
     * キャラクター画像を外部ストレージにエクスポートする
     */
    public static void exportToSd(Context context) {
        String targetDir = AppPrefs.getSdDir();
        // Clearing the target first leaves it holding only the chrimg files copied from the
        // internal folder.
        deleteChrImages( targetDir);
        moveChrImages( AppPrefs.getInternalDir( context), targetDir);
    }

    /**
     * キャラクター画像を外部ストレージからインポートする
     */
    public static void importFromSd( Context context) {
        // 内部メモリーにキャラクター画像があったらいったん削除
        String targetDir = AppPrefs.getInternalDir( context);
        // Same mirror in the other direction, so internal chrimg files that are not in the backup
        // are gone after a restore.
        deleteChrImages( targetDir);
        moveChrImages( AppPrefs.getSdDir(), targetDir);
    }
}
