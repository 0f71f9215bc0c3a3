/*
 * Holds a pair of integer x and y coordinates, zero unless given.
 */
package jp.valsadex.app.gardendiary;

class Point2
{
	int x, y;
	Point2() { }
	Point2(int inX, int inY)
	{
		x = inX;
		y = inY;
	}
}
