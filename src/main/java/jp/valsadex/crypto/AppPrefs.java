package jp.valsadex.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The app's preferences (one SharedPreferences file) and their backup to a folder on external
 * storage. A backup is a plain copy: the preferences as a serialized map, each named database file
 * as it is, and a list file that records which tables were saved and the time the save was tagged
 * with.
 */
public class AppPrefs {

	private static final String PREFS_FILE = "prefs.dat";
	private static final String LIST_FILE = "tables.list";
	private static final String KEY_TIME = "time";
	/**
	 * The classes a saved preferences map may hold.
	 */
	private static final List<String> ENTRY_CLASSES = Arrays.asList("java.util.HashMap",
			"java.util.HashSet", "java.lang.String", "java.lang.Number", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Boolean");

	private static String storagePath = null;
	private static AppPrefs instance = null;
	/**
	 * The application context from the first call that brings one, so the backup folder can be
	 * worked out before anyone sets it.
	 */
	private static volatile Context appContext = null;

	/**
	 * The backup's preferences as last read from the folder; null until read.
	 */
	private Map<String, ?> backupEntries = null;

	public static SharedPreferences AppPreferences(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized AppPrefs get(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		if (instance == null) {
			instance = new AppPrefs();
		}
		return instance;
	}

	/**
	 * The folder for backups. Until setStoragePath is called it is the one resolveStoragePath
	 * picks.
	 */
	public static synchronized String getStoragePath() {
		if (storagePath == null) {
			Context context = appContext;
			storagePath = (context != null) ? resolveStoragePath(context)
					: new File(Environment.getExternalStorageDirectory(), "GardenDiary/backup").getPath();
		}
		return storagePath;
	}

	public static synchronized void setStoragePath(String path) {
		storagePath = path;
	}

	/**
	 * The shared folder on the external storage when it can be written, else the app's own
	 * folder there.
	 */
	public static String resolveStoragePath(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "GardenDiary/backup");
		dir.mkdirs();
		if (dir.isDirectory() && dir.canWrite()) {
			return dir.getPath();
		}
		File own = context.getExternalFilesDir("backup");
		return (own != null) ? own.getPath() : dir.getPath();
	}

	public static String getSdDir() {
		return getStoragePath();
	}

	public static String getInternalDir(Context context) {
		return context.getApplicationContext().getFilesDir().getPath();
	}

	public static void ensureDir(String path) {
		new File(path).mkdirs();
	}

	/**
	 * True when the folder holds a backup.
	 */
	public static boolean isReady() {
		return new File(getSdDir(), LIST_FILE).isFile();
	}

	/**
	 * Forgets what was read from the backup, so the next check reads the folder again. False when
	 * the backup holds no copy of one of the tables.
	 */
	public static boolean clearTables(String[] tables) {
		AppPrefs prefs;
		synchronized (AppPrefs.class) {
			prefs = instance;
		}
		if (prefs != null) {
			prefs.forget();
		}
		Properties list = readList();
		if (list == null) {
			return false;
		}
		for (String table : tables) {
			if (!"1".equals(list.getProperty(table))) {
				return false;
			}
		}
		return true;
	}

	private synchronized void forget() {
		backupEntries = null;
	}

	/**
	 * The backup's preferences; empty when there is none.
	 */
	public synchronized Map<String, ?> getAll() {
		if (backupEntries == null) {
			backupEntries = readEntries();
		}
		return backupEntries;
	}

	/**
	 * True when the backup folder can be made and written.
	 */
	public boolean canBackup() {
		File dir = new File(getSdDir());
		dir.mkdirs();
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * Copies the preferences and each table's database file to the folder, tagged with timeSet. A
	 * table with no database file is recorded as empty.
	 */
	public synchronized boolean saveTables(Context context, String[] tables, long timeSet) {
		String dir = getSdDir();
		ensureDir(dir);
		backupEntries = null;
		new File(dir, LIST_FILE).delete();
		Properties list = new Properties();
		for (String table : tables) {
			File db = context.getDatabasePath(table);
			File copy = new File(dir, table);
			if (db.isFile()) {
				if (!copyFile(db, copy)) {
					return false;
				}
				list.setProperty(table, "1");
			} else {
				copy.delete();
				list.setProperty(table, "0");
			}
		}
		HashMap<String, Object> entries = new HashMap<String, Object>(AppPreferences(context).getAll());
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, PREFS_FILE)));
			out.writeObject(entries);
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
		list.setProperty(KEY_TIME, Long.toString(timeSet));
		// The list is written last, so a save that stops part way leaves no backup.
		OutputStream listOut = null;
		try {
			listOut = new FileOutputStream(new File(dir, LIST_FILE));
			list.store(listOut, null);
		} catch (IOException e) {
			return false;
		} finally {
			close(listOut);
		}
		return true;
	}

	/**
	 * True when the backup holds every table and was tagged at or after time.
	 */
	public boolean isNewerThan(Context context, String[] tables, long time) {
		Properties list = readList();
		if (list == null || !hasTables(list, tables)) {
			return false;
		}
		return parseTime(list) >= time;
	}

	/**
	 * Puts the backup's database files in place of the app's. Only a backup tagged with timeSet
	 * and holding every table is used; a table saved as empty is deleted.
	 */
	public boolean loadTables(Context context, String[] tables, long timeSet) {
		Properties list = readList();
		if (list == null || !hasTables(list, tables) || parseTime(list) != timeSet) {
			return false;
		}
		String dir = getSdDir();
		boolean result = true;
		for (String table : tables) {
			File db = context.getDatabasePath(table);
			// A journal left beside the old file would be played back into the copied one.
			new File(db.getPath() + "-journal").delete();
			new File(db.getPath() + "-wal").delete();
			new File(db.getPath() + "-shm").delete();
			if ("1".equals(list.getProperty(table))) {
				db.getParentFile().mkdirs();
				result &= copyFile(new File(dir, table), db);
			} else {
				context.deleteDatabase(table);
			}
		}
		return result;
	}

	private static boolean hasTables(Properties list, String[] tables) {
		for (String table : tables) {
			if (list.getProperty(table) == null) {
				return false;
			}
		}
		return true;
	}

	private static long parseTime(Properties list) {
		try {
			return Long.parseLong(list.getProperty(KEY_TIME, ""));
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	private static Properties readList() {
		File file = new File(getSdDir(), LIST_FILE);
		if (!file.isFile()) {
			return null;
		}
		Properties list = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			list.load(in);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ?> readEntries() {
		File file = new File(getSdDir(), PREFS_FILE);
		if (readList() == null || !file.isFile()) {
			return new HashMap<String, Object>();
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!ENTRY_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName());
					}
					return super.resolveClass(desc);
				}
			};
			return (Map<String, ?>) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return new HashMap<String, Object>();
		} finally {
			close(in);
		}
	}

	private static boolean copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
