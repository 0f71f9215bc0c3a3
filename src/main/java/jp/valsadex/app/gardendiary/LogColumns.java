/*
 * Empty column-name interface over BaseColumns; LogStorage implements it for _ID.
 */
package jp.valsadex.app.gardendiary;

import android.provider.BaseColumns;

interface LogColumns extends BaseColumns {
}
