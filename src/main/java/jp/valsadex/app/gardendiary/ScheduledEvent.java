/*
 * Holds a millisecond time and a kind number for an event, with state and index starting at 0.
 */
package jp.valsadex.app.gardendiary;

class ScheduledEvent {
	int state = 0;
	long timeMillis = 0;
	int index = 0;
	int kind = 0;
	ScheduledEvent(long timeMillis, int kind) {
		this.timeMillis = timeMillis;
		this.kind = kind;
	}
}
