/*
 * A single stored quest log entry. The ID, history, QuestColumn value list, member names and memo
 * go through Java serialization. The quest and its characters are transient, so serialization
 * skips them.
 */
package jp.valsadex.app.gardendiary;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * クエスト記録
 */
class QuestRecord implements Serializable
{

	//********************************************************************************************//
	//
	//	変数定義（メンバ変数）
	//
	//********************************************************************************************//
	// 変数（インスタンス変数）-----------------------------------------------------[]
	/**
	 * ID
	 */
	long id = 0;


	/**
	 * 履歴
	 */
	ArrayList<LogEntry> history = null;
    /**
     * Despite its name, this holds every QuestColumn value of the quest, not only times.
     */
    ArrayList<Long> timestamps = new ArrayList<Long>();
    ArrayList<String> names = new ArrayList<String>();

    /**
     * Because this field is transient, it is not included when the record is serialized.
     */
    transient
    Quest2 quest = new Quest2();

    transient
    ArrayList<PartyMember> characters = new ArrayList<PartyMember>();

    /// メモ
    String memo = "";

}/// : class end .

// QuestRecordクラスここまで .
