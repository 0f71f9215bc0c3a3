/*
 * Plain holder of start and end times and start and end counts.
 */
package jp.valsadex.app.gardendiary;

class TimeCounter {

	long startTime = 0;
	long endTime = 0;
	int startCount = 0;
	int endCount = 0;
}
