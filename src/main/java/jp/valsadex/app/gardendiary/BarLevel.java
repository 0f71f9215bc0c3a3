/*
 * One row of the bar reward table: the sales total that reaches it and the reward it grants.
 */
package jp.valsadex.app.gardendiary;

class BarLevel {

    enum RewardType {
        /**
         * 特になし
         */
        NONE,
        UP_CAPACITY,
        ADD_CHARACTER,
        ADD_QUEST,
        MAX
    }
    long price;
    RewardType type;
}
