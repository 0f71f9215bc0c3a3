/*
 * Holds PartyMember characters in a list that is read from and written to the LOST_PARTY table
 * through CharacterDatabase. A lazily created singleton loads the table when it is built.
 * addCharacter gives each new character the smallest unused unique ID, renames its image file to a
 * name tied to that ID, and saves. removeById saves only when a character is found.
 * restoreCharacterImage moves a per-ID image back to the character's current image name. Every
 * save rewrites the whole list.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * 死んだキャラクター、冒険に出ているキャラを除く未登録のキャラクターの保持
 */
public class CharacterStore
{

	//********************************************************************************************//
	//
	//	変数定義（メンバ変数）
	//
	//********************************************************************************************//

	// staticメンバとstaticメソッド
	// -----のはじまり-----

	/**
	 * シングルトンインスタンス
	 */
	private static CharacterStore instance = null;
	/**
	 * インスタンス取得
	 *
	 * @param context コンテキスト
	 * @return インスタンス
	 */
	public static CharacterStore getInstance(Context context) {
		// The first caller's context is kept for the instance's whole life.
		if(instance == null) {
			instance = new CharacterStore(context);
		}
		return instance;
	}


	// -----のおわり-----
	// staticメンバとメソッド

	// 変数（インスタンス変数）-----------------------------------------------------[]
	/**
	 * 所有している狩人達
     *  死んだ狩人（その他登録されていない）
	 */
    private ArrayList<PartyMember> characters = new ArrayList<PartyMember>();

    /**
     * コンテキスト
     */
    private Context context;
	// ---------------------------------------------------(インスタンス変数) []



	//********************************************************************************************//
	//
	//	メソッド定義
	//
	//********************************************************************************************//


	// （コンストラクタ）-----------------------------------------------------------[]
	/**
	 * コンストラクタ
	 */
	CharacterStore(Context context) {
        // The context is assigned before load, because load and the later save calls open
        // CharacterDatabase with it.
        this.context = context;

        // 読み込み（LostPartyテーブルで管理）
        load(this.context);
	}/// : method end .
	// ----------------------------------------------------------(コンストラクタ) []


    /**
     * バックアップ
     *
     * @param character キャラクター
     * @param uniqueId ユニークID
     */
    private void backupCharacterImage(PartyMember character, int uniqueId) {
        // The source name is computed before addCharacter sets CHARACTER_UNIQUE_ID, so it reflects
        // the character's state before ID assignment. The target name is built from the new ID.
        String originalFileName = character.getImageFileName(context);
        String fileName = character.chrImageName(context, uniqueId);

        // ディレクトリ取得
        String dir = AppUtils.getFilesDirPath(context);

        File original = new File(dir, originalFileName);
        File backup = new File(dir, fileName);

        // ファイル画像が存在する場合
        if(character.usesImage() && original.isFile()) {
            // 移動
            boolean result = original.renameTo(backup);

            // The rename result is only logged; a failed move does not stop addCharacter from
            // adding and saving.
            AppUtils.logDebugObject(this, "backupCharacterImage: " + result);
        }
    }/// : method end .


    /**
     * ユニークID取得
     * @return ユニークID
     */
    private int nextUniqueId() {
        // ユニークID
        int uniqueId = 0;

        // 登録
        while(true) {
            // 同じキャラが存在するか
            boolean isExist = false;

            // Candidates are tried upward from 0, and each is checked against every stored
            // character. For example, stored IDs {0, 1, 3} give 2; an empty list gives 0.
            for(PartyMember cd : characters) {
                if(cd.getUniqueId() == uniqueId) {
                    isExist = true;
                }
            }/// : for end .

            // 存在しない
            if(!isExist) break;

            uniqueId++;
        }


        return uniqueId;
    }
    

	/**
	 * 数取得
	 *
	 * @return 件数
	 */
	public int getCount() {
        return characters.size();
    }


	/**
	 * 削除
	 *
	 * @param id ユニークID
	 */
    public void removeById(int id) {
        // Only the first character with the given ID is removed.
        PartyMember find = null;

        for(PartyMember cd : characters) {
            if(cd.getUniqueId() == id) {
                find = cd;
                break;
            }
        }/// : for end .

        // The list is saved only when something was removed.
        if(find != null) {
        	characters.remove(find);
        	save();
        }
    }/// : method end .

	/**
	 * 追加
	 *
	 * @param addCharacter 追加キャラクター
	 */
    public void addCharacter(PartyMember addCharacter) {
        // ユニークID
        int uniqueId = nextUniqueId();

        // 画像バックアップ
        backupCharacterImage(addCharacter, uniqueId);

        // ユニークID設定
        addCharacter.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, uniqueId);

        // 各ガード数設定
        addCharacter.randomizeGuard();

        // 追加
        characters.add(addCharacter);

        // The whole list, including the new character, is written to LOST_PARTY.
        save();
    }/// : method end .


    /**
     * 復元
     *
     * @param character キャラクター
     * @param uniqueId ユニークID
     */
    public void restoreCharacterImage(PartyMember character, int uniqueId) {
        // This is the reverse of backupCharacterImage: the per-ID file is moved back to the
        // character's current image name.
        String originalFileName = character.getImageFileName(context);
        String fileName = character.chrImageName(context, uniqueId);

        // ディレクトリ取得
        String dir = AppUtils.getFilesDirPath(context);

        File original = new File(dir, originalFileName);
        File backup = new File(dir, fileName);

        // ファイル画像が存在する場合
        if(backup.exists() && backup.isFile()) {
            // 移動
            boolean result = backup.renameTo(original);

            AppUtils.logDebugObject(this, "restoreCharacterImage: " + result);

            // 画像再読み込み
            character.getPortraitBitmap(context);
        }
    }/// : method end .


	public ArrayList<PartyMember> getCharacters() {
		// The returned list is the live one held here; changes made through it are not stored
		// until save is called.
		return characters;
	}


	// ------------------------------------------------------(さ行) []
	// Get（*^・е・）ノｼ ------------------------------------------------------<
	// # .取得
	/**
	 * 取得（ユニークIDから）
	 */
    public PartyMember getById(int id) {
        // Returns null when no character has the ID.
        PartyMember result = null;

        for(PartyMember cd : characters) {
            if(cd.getUniqueId() == id) {
                result = cd;
                break;
            }
        }/// : for end .

        return result;
    }

	// Get（*^・е・）ノｼ ------------------------------------------------------>
	// --------------------------------------------------------------------[]




	//********************************************************************************************//
	//
	//【 全種読み込み 】
	//
	//********************************************************************************************//
	/**
	 * 読み込み
	 */
    public void load(Context context) {
		// A fresh CharacterDatabase is opened for each load and closed right after.
		CharacterDatabase store = new CharacterDatabase(context);
		store.loadCharacters(characters, CharacterDatabase.TableType.LOST_PARTY);
		store.close();
    }/// : method end .



	//********************************************************************************************//
	//
	//【 全種保存 】
	//
	//********************************************************************************************//
	/**
	 * 全種保存
	 */
	public void save() {
		// The whole in-memory list is passed to saveCharacters for the LOST_PARTY table.
		CharacterDatabase store = new CharacterDatabase(context);
		store.saveCharacters(characters, CharacterDatabase.TableType.LOST_PARTY);
		store.close();
    }/// : method end .


}/// : class end .
