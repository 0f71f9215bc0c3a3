/*
 * Plain record of one garden cell: kind, grid position, two int arrays, growth, care and harvest
 * flags, and planting time.
 */
package jp.valsadex.app.gardendiary;

class CellState {
    int x, y, kind;
    int[] neighbors;
    int[] cells;
    int growth;
    boolean watered;
    boolean fertilized;
    boolean withered;
    boolean harvested;
    long plantedTime;

    /**
     * Arguments run kind, x, y, which differs from the field order. Arrays are kept by reference,
     * so later changes the caller makes to them show here.
     */
    CellState(int kind, int x, int y, int[] cells, int growth, boolean watered, boolean fertilized, boolean withered, boolean harvested, long plantedTime, int[] neighbors) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.cells = cells;
        this.growth = growth;
        this.watered = watered;
        this.fertilized = fertilized;
        this.withered = withered;
        this.harvested = harvested;
        this.plantedTime = plantedTime;
        this.neighbors = neighbors;
    }
}
