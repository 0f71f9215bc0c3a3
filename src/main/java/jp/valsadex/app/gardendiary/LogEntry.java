package jp.valsadex.app.gardendiary;

import java.io.Serializable;

/**
 * One line of a quest's log: when it happens, its text, its colour value, its LogIcon ordinal, the
 * one-based floor and the quest's progress (turn) at that point. LogStorage stores these in the
 * questlog and historylog tables.
 */
class LogEntry implements Serializable {
	/**
	 * Shown time; HomeActivity pulls future times back to now.
	 */
	long time;
	final String message;
	final int color;
	final int icon;
	final int floor;
	final long turn;

	LogEntry(long time, String message, int color, int icon, int floor, long turn) {
		this.time = time;
		this.message = message;
		this.color = color;
		this.icon = icon;
		this.floor = floor;
		this.turn = turn;
	}
}
