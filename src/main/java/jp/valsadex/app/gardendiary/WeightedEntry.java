/*
 * One weight and value pair; tables check entries in list order against a running weight total.
 */
package jp.valsadex.app.gardendiary;

public class WeightedEntry {
	int weight;
	int value;
}
