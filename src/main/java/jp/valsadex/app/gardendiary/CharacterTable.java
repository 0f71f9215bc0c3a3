/*
 * Gives the database code the BaseColumns _ID and _COUNT column names.
 */
package jp.valsadex.app.gardendiary;

import android.provider.BaseColumns;

interface CharacterTable extends BaseColumns {
}
