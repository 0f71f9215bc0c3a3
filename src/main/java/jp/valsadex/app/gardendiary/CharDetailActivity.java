/*
 * Shows one character's details and, when the launching Intent sets the edit flag, lets the player
 * edit name, sex, hometown, birthday and portrait. initViews picks the character in one of two
 * ways: from a BarManager list in spare-character mode, or from the Intent. When the Intent
 * carries no character, it restores the one remembered by openCropImage. It then shows or hides
 * widgets for the mode. Sub-screens use request codes 0 (sex), 1 (save confirm), 2 (image pick)
 * and 3 (image command), and onActivityResult writes their results into the shared character
 * field. Field edits reach character at once, while persistence waits for saveEdits. A picked
 * portrait is also held back until saveEdits, except outside edit mode.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.valsadex.app.gardendiary.PartyMember.Param;

/**
 * Also acts as the selection listener for the three spinners; when a selection is set from code,
 * the listener is removed first and attached again afterwards.
 */
public class CharDetailActivity extends CharActivity
		implements AdapterView.OnItemSelectedListener {

	/** 編集モードか否かのフラグ */
	protected boolean editMode = false;
	/** 新規データかのフラグ */
	protected boolean newData = false;
	/** スペアキャラ欄モードか否かのフラグ */
	protected boolean subParty = false;
	/** 印つけ管理か否かのフラグ */
	protected boolean markManage = false;
	/** 保存予定のビットマップ */
	protected Bitmap pendingBitmap = null;
	/** 直前のキャラのバックアップ */
	private static PartyMember pendingCharacter;
	/** キャラのリストにおける位置 */
	protected int listIndex;
	
	/** 名前編集欄 */
	protected EditText nameEdit;
	/** 出身地選択欄 */
	protected Spinner hometownSpinner;
	/** 誕生月選択欄 */
	protected Spinner monthSpinner;
	/** 誕生日選択欄 */
	protected Spinner daySpinner;
		
	/** Intent に編集モードの値をセットする */
	public static void setEditFlag(Intent data, boolean flag) {
		// The key names written here must match the ones read by the getters; a key that was never
		// written reads as false.
		data.putExtra("flag_edit", flag);
	}
	
	/** Intent から編集モードの値を取り出す */
	public boolean isEditMode(Intent data) {
		// A missing extras bundle means no flags were set, so every mode defaults to off.
		if (data.getExtras() == null) return false;
		return data.getExtras().getBoolean("flag_edit", false);
	}
	
	/** Intent からスペアキャラ欄モードの値を取り出す */
	public boolean isSubParty(Intent data) {
		if (data.getExtras() == null) return false;
		return data.getExtras().getBoolean("flag_subparty", false);
	}

	/** Intent にスペアキャラ欄モードの値をセットする */
	public static void setSubPartyFlag(Intent data, boolean flag) {
		data.putExtra("flag_subparty", flag);
	}

	/** Intent から新規データの値を取り出す */
	public boolean isNewData(Intent data) {
		if (data.getExtras() == null) return false;
		return data.getExtras().getBoolean("flag_new_data", false);
	}
	
	/** Intent に新規データの値をセットする */
	public static void setNewDataFlag(Intent data, boolean flag) {
		data.putExtra("flag_new_data", flag);
	}
	
	/** Intent に印つけ管理の値をセットする */
	public static void setMarkManageFlag(Intent data, boolean flag) {
		// This key uses a dot where the other flag keys use an underscore, so the getter must use
		// exactly the same spelling.
		data.putExtra("flag.mark_manage", flag);
	}
	
	/** Intent から印つけ管理の値を取り出す */
	public static boolean isMarkManage(Intent data) {
		return data.getExtras().getBoolean("flag.mark_manage", false);
	}

	/**
	 * ビットマップを72x72の表示用にリサイズする
	 * @param src 元画像（リサイズ後は破棄される）
	 * @param stretch trueならば全体が収まるように縮尺、falseならば余白ができないように縮尺
	 * @param aliasing trueならばエイリアシングの補正をかける
	 * @return リサイズした画像、失敗時はnull
	 */
	private Bitmap resizeBitmap(Bitmap src, boolean stretch, boolean aliasing) {
		// A null source, such as a failed decode, passes straight through as null, so the caller
		// ends up with no pending image.
		if (src == null) return null;
		
		try {
			// Polls every 100 ms while the height reads -1; if the thread is interrupted, the wait
			// ends with a toast and a null result.
			while (src.getHeight() == -1) { // リサイズ未完了の場合待つ
				Thread.sleep(100L);
			}
			
			int size = 72;
			Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(dst);

			Paint paint = new Paint();
			paint.setAntiAlias(aliasing);
	
			Rect srcRect = new Rect();
			Rect dstRect = new Rect();
			srcRect.set(0, 0, src.getWidth(), src.getHeight());
			dstRect.set(0, 0, dst.getWidth(), dst.getHeight());
			
			float w = src.getWidth();
			float h = src.getHeight();
			float dstW = dst.getWidth();
			float dstH = dst.getHeight();
			// The scale is first fitted to the width and switched to the height when needed.
			// Example with a 144x96 source: 72/144 = 0.5 gives 72x48. With stretch true that fits,
			// so it is drawn at (0,12)-(72,60) with bands above and below. With stretch false, the
			// height scale 72/96 = 0.75 is used instead, giving 108x72 drawn at (-18,0)-(90,72),
			// so the sides are clipped.
			float scale = dstW / w;
			float resizeW = 0;
			float resizeH = 0;
			// 幅に合わせた倍率で条件に合わない場合は高さに合わせる
			if ((h * scale > dstH && stretch) ||
				(h * scale <= dstH && !stretch)) {
				scale = dstH / h;
			} 
			resizeW = w * scale;
			resizeH = h * scale;
			// 中央に表示する
			float offsetX = (dstW - resizeW) / 2;
			float offsetY = (dstH - resizeH) / 2;
			// 指定位置に描画
			dstRect.set((int)(offsetX),
						(int)(offsetY),
						(int)(offsetX + resizeW),
						(int)(offsetY + resizeH));
			can.drawBitmap(src, srcRect, dstRect, paint);
			// The source is recycled after drawing, so callers must not use the bitmap they passed
			// in afterwards.
			src.recycle();
			return dst;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.toast_failed_read_image, Toast.LENGTH_SHORT).show();
			return null;
		}
	}
	
	/**
	 * キャラクターの画像をリサイズして読み込む
	 * @param intent triming済みの画像データ
	 */
	@SuppressWarnings("resource")
	private void loadImage(Intent intent) {

		// Handles both shapes of picker result: a bitmap inline in the "data" extra when no URI
		// came back, otherwise a content URI that is decoded in two passes.
		Uri uri = intent.getData();
		Bitmap cropped = null;
		
		if (uri == null) { // 呼び出し元からbitmap直接受け取り
			cropped = intent.getParcelableExtra("data");
		} else { // 選択された画像
			// 画像のサイズを取得
			InputStream is = null;
			BitmapFactory.Options options = null;
			try {
				is = getContentResolver().openInputStream(uri);
				options = new BitmapFactory.Options();
				// The first pass reads only the dimensions and allocates no pixel memory.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
			} catch (IOException e) {
				// Null options later means no sample factor is set, so the image is decoded at
				// full size and left for resizeBitmap to shrink.
				options = null;
				AppUtils.logDebugObject(this, "Selected picture can't retrieve infomation: " 
										+ e.getLocalizedMessage());
			} finally {
				try { is.close(); } catch (Exception ee) { };
			}
			// 画像をリサイズして読み込み
			try {
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				int size = getResources().getDimensionPixelOffset(
						android.R.dimen.app_icon_size);
				if (options != null) { // サイズが取得できた場合のみ縮小率を設定
					// The sample factor is the source width divided by the icon size, truncated. A
					// 480-pixel-wide image with a 48-pixel icon size gives 10. An image narrower
					// than the icon gives 0, which BitmapFactory treats like 1.
					options2.inSampleSize = (int) ((float) options.outWidth / (float) size);
				}
				is = getContentResolver().openInputStream(uri);
				cropped =  BitmapFactory.decodeStream(is, null, options2);
			} catch (FileNotFoundException e) {
				AppUtils.logDebugObject(this, "Picture not found: " 
						+ e.getLocalizedMessage());
				cropped = null;
			} finally {
				try { is.close(); } catch (Exception e) { }
			}
		}
		// Every loaded image is normalised to 72x72 with the whole picture visible.
		pendingBitmap = resizeBitmap(cropped, true, true);
		ImageButton imageButton = (ImageButton)findViewById(R.id.imageButtonChar);
		imageButton.setImageBitmap(pendingBitmap);
		// Outside edit mode no later save step follows, so the image is written to the character
		// immediately. In edit mode it stays pending until saveEdits.
		if (editMode == false) {
			applyPendingImage();
		}
	}
	
	/**
	 * 日選択欄を更新する。月選択欄が編集された場合にも変更する
	 */
	private void updateDaySpinner() {
		// This is called from refreshCharacter in both modes, but only touches the spinners in edit
		// mode.
		if (editMode == false) return;
		// Spinner positions are 0-based and months are 1-based. February always gets 29 entries.
		int month = monthSpinner.getSelectedItemPosition() + 1;
		int end = 31;
		switch (month) {
			case 2 :	end = 29; break;
			case 4 :
			case 6 :
			case 9 :
			case 11 :	end = 30; break;
		}
		ArrayList<String> data = new ArrayList<String>();
		// i is incremented inside add, so the list holds "1" up to end.
		for (int i = 0; i < end;) {
			data.add(String.valueOf(++i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data);	
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(adapter);
		// The stored day is clamped to the new month's length; for example, day 31 with April
		// selected becomes 30, and that corrected date is written back to the character.
		int checkDay = AppUtils.clampInt(
				character.getBirthDay(), 1, end);
		// The listener is detached while the day is selected from code and put back afterwards.
		daySpinner.setOnItemSelectedListener(null);
		daySpinner.setSelection(checkDay - 1, true);
		daySpinner.setOnItemSelectedListener(this);
		character.setBirthday(month, checkDay); // 日の調整をデータに反映
	}

	/**
	 * 性別選択を開く
	 */
	private void openSexSelect() {
		Intent intent = new Intent(this, SelectSexActivity.class);
		// The current sex id is handed to the selector, and the chosen id returns under request
		// code 0.
		SelectSexActivity.putTypeId(intent, character.getParam(Param.SEX));
		startActivityForResult(intent, 0);		
	}
	
	/**
	 * 画像コマンド選択を開く
	 */
	private void openImageSelect() {
		// Array order defines the ids handled under request code 3: index 0 reverts to the normal
		// portrait and index 1 opens the picker.
		ArrayList<String> data = new ArrayList<String>();
		String [] strings =
				getResources().getStringArray(R.array.char_detail_select_image);
		for (String str : strings) {
			data.add(str);
		}
		Intent intent = new Intent(this, SelectStringActivity.class);
		SelectStringActivity.putTitle(intent, R.string.party_detail_image_command_title);
		SelectStringActivity.putStringArray(intent, data);
		SelectStringActivity.putType(intent, ModeListAdapter.ViewMode.SELECT_IMAGE);
		startActivityForResult(intent, 3);
	}

	/**
	 * 画像取得画面を開く
	 */
	private void openCropImage() {
		// Remembered here because initViews restores this character when it is started without
		// one.
		pendingCharacter = character; // 直前のキャラを記録しておく
		// Crop size and aspect both use the platform icon dimension. return-data asks for the
		// cropped bitmap inline, which loadImage reads from the "data" extra when no URI is
		// returned.
		float size = getResources().getDimension(android.R.dimen.app_icon_size);
		AppUtils.logDebugObject(this, "selectImage: width = " + size);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("aspectX", size);
		intent.putExtra("aspectY", size);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}
	 
	/**
	 * 保存予定の画像が存在していたら保存する
	 */
	private void applyPendingImage() {
		// Does nothing when no image was picked or resizing failed; otherwise it switches the
		// character to its custom portrait and stores the bitmap.
		if (pendingBitmap != null) {
			character.setUseImage(true);
			character.saveCharImage(this, pendingBitmap);
		}
	}

	protected void initViews() {
		// The spinners are looked up first because refreshCharacter uses them in every mode.
		hometownSpinner = (Spinner)findViewById(R.id.spinnerHometown);
		monthSpinner = (Spinner)findViewById(R.id.spinnerMonth);
		daySpinner = (Spinner)findViewById(R.id.spinnerDay);
		// データ読み込み
		Intent intent = getIntent();
		subParty = isSubParty(intent);
		boolean fromRead = false; // 保存していたキャラから復元したかどうかのフラグ
		if (subParty) { // スペアキャラ欄の場合
			// In spare-character mode the list comes from BarManager: active members when managing
			// marks, visitors otherwise. The Intent's party id is used as an index into that list.
			BarManager mgr = BarManager.getInstance(this);
			markManage = isMarkManage(intent); // 印つけ管理の時
			ArrayList<PartyMember> list;
			if (markManage) {
				list = mgr.collectActive();
				View image = findViewById(R.id.chara_image);
				if (image != null) {
					image.setVisibility(View.GONE);
				}
			} else {
				list = mgr.getVisitors();
			}
			if (list.size() == 0) {
				// With an empty list there is nothing to show, so the screen closes before any
				// view is filled.
				finish(); // リストが0の場合呼び出し元に戻る
				return;
			}
			listIndex = getPartyId(intent);
			character = list.get(listIndex);
			// グラフィックの設定
			findViewById(R.id.imageButtonClose).setVisibility(View.GONE);
		} else { // それ以外の場合
			character = getCharacter(intent);
			// キャラが渡されない場合、保存していたキャラから復元する
			if (null == character) {
				character = pendingCharacter;
				fromRead = true;
			}
			// Cleared once read, so the remembered character serves only the next start without
			// one.
			pendingCharacter = null;
			boolean work = character.isWorking();
			// 仕事中はボーナスポイントをさわれない
			findViewById(R.id.imageButtonUseBonusPoint).setEnabled(work == false);
			character.hasNoUniqueId();
		}
		newData = isNewData(intent);
		if (newData && fromRead == false) { // 新規データの場合（復元時を除く）
			// editMode is still false at this point, so the refreshCharacter inside this call skips
			// updateDaySpinner. The day spinner is filled after editMode is read below.
			setEditMode(true); // 編集モードに移行
			// Only characters that have a unique id are flagged in the character store and saved
			// right away.
			if (character.hasNoUniqueId() == false) {
				GameState.getInstance(this).characterStore.setFlagById(this,
                        character.getParam(Param.PARTY_ID), true);
				GameState.getInstance(this).saveCharacters(this);
			}
		}
		// 共通の設定
		ImageButton img = (ImageButton)findViewById(R.id.imageButtonChar);
		img.setImageBitmap(character.getPortraitBitmap(this));
		// This must be read before the branch below, and before the final refreshCharacter, because
		// updateDaySpinner depends on it.
		editMode = isEditMode(intent);
		// モードごとの設定
		if (editMode) { // 編集モード
			findViewById(R.id.linearLayoutHomeBirthday).setVisibility(View.GONE);
			findViewById(R.id.imageButtonChar).setEnabled(true);
			findViewById(R.id.imageButtonSex).setEnabled(true);
			nameEdit = (EditText)findViewById(R.id.editTextName);
			nameEdit.setVisibility(View.VISIBLE);
			nameEdit.setSelectAllOnFocus(true);
			findViewById(R.id.textViewName).setVisibility(View.GONE);
			findViewById(R.id.textViewBirthday).setVisibility(View.GONE);
			findViewById(R.id.textViewHometown).setVisibility(View.GONE);
			nameEdit.setText(character.name);
			View image = findViewById(R.id.chara_image);
			if (image != null) {
				image.setVisibility(View.GONE);
			}
			View employ = findViewById(R.id.linearLayoutEmploy);
			if (employ != null) {
				employ.setVisibility(View.GONE);
			}
			View bookmark = findViewById(R.id.linearLayoutBookmark);
			if (bookmark != null) {
				bookmark.setVisibility(View.GONE);
			}
			View party = findViewById(R.id.linearLayoutPartyBottom);
			if (party != null) {
				party.setVisibility(View.GONE);
			}
			View button = findViewById(R.id.imageButtonUseBonusPoint);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
			View equipList = findViewById(R.id.listViewEquip);
			if (equipList != null) {
				equipList.setVisibility(View.GONE);
			}
			View info = findViewById(R.id.skill_info);
			if (info != null) {
				info.setVisibility(View.GONE);
			}
			findViewById(R.id.viewSpacer).setVisibility(View.VISIBLE);
			// The month is set before the day list is built, because updateDaySpinner reads the
			// month from the month spinner.
			refreshMonthSelection();
			updateDaySpinner(); // 日を更新
			// Listeners are attached only in edit mode, so spinner changes are never written back
			// in view mode.
			hometownSpinner.setOnItemSelectedListener(this);
			monthSpinner.setOnItemSelectedListener(this);
			daySpinner.setOnItemSelectedListener(this);
		} else { // 閲覧モード
			// View mode hides the spinners and edit layouts, and fills the portrait and talk
			// message only where the layout has those views.
			findViewById(R.id.linearLayoutHomeBirthday).setVisibility(View.VISIBLE);
			View v = findViewById(R.id.imageViewChar);
			if (v != null) {
				((ImageView)v).setImageBitmap(character.getPortraitBitmap(this));
			}
			v = findViewById(R.id.textViewMessage);
			if (v != null) {
				((TextView)v).setText(TalkMessageSelector.getMessageFor(this, character, false));
			}
			hometownSpinner.setVisibility(View.GONE);
			monthSpinner.setVisibility(View.GONE);
			daySpinner.setVisibility(View.GONE);
			findViewById(R.id.linearLayoutHome).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutBirthday).setVisibility(View.GONE);
			v = findViewById(R.id.linearLayoutEdit);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			findViewById(R.id.imageButtonColor).setVisibility(View.GONE);
		}
		// Final redraw once the mode is known; in edit mode it also rebuilds the day list.
		refreshCharacter();
	}
	
	/** 編集モードを設定する */
	protected void setEditMode(boolean flag) {
		// Leaves the editMode field unchanged: flag is passed only to randomizeBody, after which
		// the month and the rest of the screen are redrawn from the character.
		character.randomizeBody(this, flag, false);		
		refreshMonthSelection();
		refreshCharacter();
	}

	/** 画面表示を更新する */
	protected void refreshCharacter() {
		// The hometown spinner index is the HOMETOWN parameter value itself, so the spinner's
		// entry order must match that numbering.
		character.showParams(this);
		character.showDetail(this);
		hometownSpinner.setSelection(
				character.getParam(Param.HOMETOWN));
		updateDaySpinner();
	}

	/** 信頼度の表示を更新する（表示する画面が上書きする） */
	protected void updateReliability() {
	}
	
	/** 月選択画面の表示を設定する */
	protected void refreshMonthSelection() {
		monthSpinner.setOnItemSelectedListener(null);
		// Months are 1-based, so one is subtracted to get the spinner position.
		monthSpinner.setSelection(character.getBirthMonth() - 1);
		monthSpinner.setOnItemSelectedListener(this);		
	}
	
	/** [?]ボタン押下時の処理 */
	protected void showParamHelp() {
		HtmlHelpActivity.start(this, R.string.help_character_parameter);
	}
	
	/** 名前を検証する */
	protected void saveCharacter() {
		// Checks the name before saving. An empty name, or one containing a comma, shows a long
		// toast; a valid name opens the confirm dialog, and only its OK under request code 1 leads
		// to saveEdits.
		int id = 0;
		String name = nameEdit.getText().toString();
		if (name.length() == 0) {
			id = R.string.msg_enter_name;
		} else if (PartyMember.hasComma(name)) {
			id = R.string.msg_invalid_name;
		} else {
			showSaveConfirm();
			return;
		}
		AppUtils.showToastLong(this, id, 0);
	}
	
	/** 保存確認ダイアログ表示 */
	protected void showSaveConfirm() {
		Intent intent = DialogActivity.createIntent(this);
		DialogActivity.putTextId(intent, R.string.msg_question_save);
		// Request code 1 is handled in onActivityResult, which saves and closes.
		DialogActivity.startForResult(this, intent, 1);
	}
	
	/**
	 * 編集された内容をデータに反映して保存する
	 */
	protected boolean saveEdits() {
		// In view mode nothing is changed, but an OK result carrying the character's unique id is
		// still set.
		if (editMode) { // 編集モードの場合
			String name = nameEdit.getText().toString();
			character.name = name;
			character.setParam(Param.HOMETOWN,
					hometownSpinner.getSelectedItemPosition());
			// Hometown and birthday are read from the spinner positions, with one added to both
			// month and day.
			character.setBirthday(monthSpinner.getSelectedItemPosition() + 1,
								  daySpinner.getSelectedItemPosition() + 1);
			if (character.isFirstMake()) {
				character.setFirstMake(false);
			}
			character.setMarked(true); // 編集後は印をつける
			if (character.hasNoUniqueId() == false) {
				GameState.getInstance(this).characterStore.saveCharacter(this, character);
			}
			// applyPendingImage runs before saveCharacters, so the image flag it sets is already
			// on the character when that save runs.
			applyPendingImage();
			GameState.getInstance(this).saveCharacters(this);
		}
		Intent intent = new Intent();
		setPartyId(intent, character.getUniqueId());
		setResult(RESULT_OK, intent);
		return true;
	}
	
	///////// ライフサイクル ////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The default result is cancelled; only saveEdits replaces it with OK.
		setResult(RESULT_CANCELED);
	}
	
	/** 復帰時の処理 */
	@Override
	protected void onResume() {
		super.onResume();
		TitleBar.refreshGoldText(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Without initialized game state there is nothing to apply the result to, so the screen
		// closes.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}
		switch (requestCode) {
		case 0 : // 性別選択
			if (resultCode == RESULT_OK) {
				character.setParam(Param.SEX,
						SelectSexActivity.getTypeId(intent));
				// Only the sex change falls through to the refreshCharacter call at the end of this
				// method.
				break;
			}
			// A cancelled sex selection returns without redrawing.
			return;
		case 1 : // 保存確認
			if (resultCode == RESULT_OK) {
				saveEdits();
				// After saving, the screen closes instead of redrawing.
				finish();
			}
			return; // 画面更新は行わない
		case 2 : // 画像取得
			if (resultCode == RESULT_OK) {
				// loadImage already puts the new bitmap on the image button.
				loadImage(intent);
			}
			return; // この場合refreshCharacterは必要ない
		case 3 : // 画像コマンド選択
			if (resultCode == RESULT_OK) {
				// Ids follow the order of the image command array.
				switch (SelectStringActivity.getSelectId(intent)) {
				case 0 : // 通常画像に戻す
					character.setUseImage(false);
					refreshCharacter();
					return;
				case 1 : // 画像を選択する
					openCropImage();
					return;
				}
			}
			return; // この場合refreshCharacterは必要ない
		default :
			return;
		}
		refreshCharacter();
	}
	
	///////// イベント処理 ////////////////////////////////////////////////////////////

	/** クリック時の処理 */
	@Override
	public void onClick(View view) {
		// Clicks are ignored unless checkForeground allows them; ids not handled here go to the
		// parent class.
		if (!checkForeground()) return;
		int id = view.getId();
		switch (id) {
		case R.id.buttonHelp :
			showParamHelp();
			break;
		case R.id.imageButtonChar :
			// With a custom portrait, the player first chooses between reverting and picking a new
			// image; otherwise the picker opens directly.
			if (character.usesImage()) {
				openImageSelect();
			} else {
				openCropImage();
			}
			break;
		case R.id.imageButtonSex :
			openSexSelect();
			break;
		default :
			super.onClick(view); // 共通項目の処理
			break;
		}
	}

	/** 選択時の処理 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.spinnerHometown :
			// The spinner position is stored directly as the hometown value.
			character.setParam(Param.HOMETOWN, position);
			break;
		case R.id.spinnerMonth :
			// Changing the month rebuilds the day list and writes the clamped birthday to the
			// character.
			updateDaySpinner();
			break;
		case R.id.spinnerDay :
			// The month is read from character, which updateDaySpinner keeps in step with the
			// month spinner.
			character.setBirthday(character.getBirthMonth(), position + 1);
			break;
		}
	}
	/** 未選択時の処理 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
