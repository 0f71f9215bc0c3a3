/*
 * Plain mutable grid position holding a column and a row, both zero until assigned.
 */
package jp.valsadex.app.gardendiary;

class Coordinate {
    int column = 0;
    int row = 0;
}
