/*
 * Builds and shows a custom Android dialog whose look is set through public fields and setters
 * before show is called. It can show a character image, a title, a message (literal text, a string
 * resource, or a random entry from a string array), optional text input, an optional checkbox
 * whose state can be kept in preferences, and up to three buttons. show calls buildDialog, which
 * inflates the layout, applies each setting and registers this object as the dismiss listener;
 * show then adds the cancel listener and displays the dialog. A button press stores a result and
 * dismisses the dialog, and onDismiss then saves the checkbox state and reports the request code
 * and result to the listeners once. The static factories bundle these steps for common cases, and
 * showAnimationDialog shows a separate animated dialog that closes itself after a delay.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 「はい/いいえ/戻る」のようなメッセージを表示するダイアログ
 * 
 */
public class MessageDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
DialogInterface.OnShowListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
	TextView.OnEditorActionListener {
	
	/** 縦向きモードがONか */
	public static boolean portraitMode = false;
	
	/**
	 * Gets the request code plus the pressed button's view id or, in input mode, the number parsed
	 * from the input (-1 when not confirmed with Yes).
	 */
	public interface ResultListener {
		public void onDialogResult(int requestCode, int resultButtonId);
	}
	
	/**
	 * Gets the same values plus the checkbox state.
	 */
	public interface ResultWithFlagListener {
		public void onDialogResultWithFlag(int requestCode, int resultButtonId, boolean flag);
	}
	
	/** ダイアログの結果を受け取るリスナ */
	private ResultListener resultListener = null;
	/**
	 * Set only through setCheckBoxPreference; when present it is called after resultListener.
	 */
	private ResultWithFlagListener extraListener = null;
	/** リクエストコード */
    public int requestCode = 0;
	/** 実行コンテキスト */
	public Context context;
	/** 「はい」ボタンの文字列ID */
	public int yesButtonText = R.string.button_yes;
	/** 「いいえ」ボタンの文字列ID */
	public int noButtonText = R.string.button_no;
	/** 戻る・閉じるボタンの文字列ID */
	public int backButtonText = -1;
	/** 「はい」ボタンのアイコン */
	public int yesButtonIcon = R.drawable.button_icon_yes;
	/** 「いいえ」ボタンのアイコン */
	public int noButtonIcon = R.drawable.button_icon_no;
	/** 戻る・閉じるのアイコン */
	public int backButtonIcon = R.drawable.button_icon_back;
	/** キャラクタ画像のリソースID */
	public int charImageRes = R.drawable.image_dialog_sister;
	/** アニメーションのリソースID */
	private int animationResId;
	/** メッセージ用の文字列ID */
	public int messageResId = -1;
	/** メッセージ用の文字列の配列ID */
	public int messageArrayResId = R.array.talk_marchant_welcome;
	/** ダイアログ・メッセージ用の文字列ID */
	public int dialogMessageResId = -1;
	/** 返す結果の値 */
	public int resultButtonId = R.id.buttonBack;
	/** チェックボックスがあるとき、チェックされているか */
	public boolean checkBoxChecked = false;
	public boolean pending = false;
	/*
	 * ----------------------------------------
	 * 入力ダイアログモード関係の設定項目
	 * ----------------------------------------
	 */
	/** ダイアログをテキスト入力用にするか */
	public boolean inputEnabled = false;
	/*
	 * ----------------------------------------
	 * ボタンの設定項目
	 * ----------------------------------------
	 */
	/** 「はい」ボタンが押すことができるか */
	public boolean yesEnabled = true;
	/** 「いいえ」ボタンが押すことができるか */
	public boolean noEnabled = true;
	/** 戻ボタンが押すことができるか */
	public boolean backEnabled = true;
	/** キャンセル時に onDismiss と同じ処理を行うか */
	public boolean dismissOnCancel = false;
	/** キャンセル可能か */
	public boolean cancelable = true;
	
	/** 入力モードで入力された内容 */
	private String inputText = "";

	/** 入力モードのデフォルトの内容 */
	private int defaultInput = 0;
	/** ダイアログに表示する文字列 */
	public String message = "";
	/** チェックボックスの文字列 */
	private String checkBoxText = null;
	/** タイトル文字列 */
	public String title = null;
	/** ダイアログ・メッセージの文字列 */
	public String dialogMessage = null;
	/**
	 * When true, pressing Yes with empty input shows a toast and leaves the dialog open.
	 */
	private boolean inputRequired = false;
	/**
	 * Toast text for empty required input; if set to 0, empty input is accepted instead.
	 */
	private int emptyInputMsgRes = R.string.msg_enter_name;
	/** メッセージがhtmlかどうか */
	private boolean htmlMessage = false;
	/** ダイアログ・メッセージの背景指定 */
	private int backgroundRes = 0;
	/** レイアウト指定 */
	private int layoutRes = 0;
	
	/** ダイアログ・スタイル */
	public DialogStyle style = DialogStyle.CHARACTER;
	
	/** インスタンス内ダイアログ表示用 */
	private Dialog dialog;
	
	/**
	 * Root of the inflated layout; setupButton, onEditorAction and onShow find their views here,
	 * so they only work after buildDialog or showAnimationDialog has run.
	 */
	private View dialogView;
	
	/** 入力 */
	private EditText editText;
	
	/** ボタンのクリックを受け付けるか（二重クリック防止） */
	private boolean clickable = true;
	/** チェック状態を保存する設定のキー */
	private String checkBoxPrefKey = "";
	
	/** スタイルの種類 */
	public enum DialogStyle {
		CHARACTER, // キャラクタ付＋テキストボックス
		NORMAL,    // テキストボックスだけ
		/**
		 * MAX hits the default branch in buildDialog, which leaves the layout as inflated, like
		 * CHARACTER.
		 */
		MAX
	}
	
	/**
	 * コンストラクタ
	 * @param id リクエストコード
	 */
	MessageDialog(final int id){
		// Every other setting keeps its field default until a setter or field write changes it
		// before show.
		this.requestCode = id;
	}
	
	/**
	 * ダイアログを生成して返す
	 * @param   context  実行コンテキスト
	 * @param   listener ダイアログ終了を受け取るるインタフェース
	 * @return　　作成したダイアログオブジェクトのインスタンス
	 */
	private Dialog buildDialog(final Context context,
			final ResultListener listener){
		AppUtils.logDebugObject(this, "doDialog");
		
		/*
		 * ◆ リスナを設定
		 */
		this.resultListener = listener;
		
		/*
		 * ◆ 情報を保存
		 */
		this.context = context;
		
		/*
		 * ◆ ダイアログを生成
		 */
		dialog = new Dialog(context, R.style.CustomTheme_Dialog);
		/*
		 * ◆ レイアウトを表示用取得
		 */
		final LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Portrait mode applies to one dialog only: the flag is cleared here, even when an
		// explicit layoutRes overrides the layout.
		int defaultid = R.layout.dialog;
		if ( portraitMode ){
			portraitMode = false;
			defaultid = R.layout.dialog_portrait_char_text;
		}
		dialogView = inflater.inflate(((
				layoutRes != 0) ? layoutRes : defaultid), null);
		// Android requires window features to be requested before content is added, so this call
		// must stay ahead of addContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.addContentView(dialogView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		/*
		 * ◆◆ ダイアログ各部の設定
		 */
		/*
		 * ◆ ダイアログの画像を設定
		 */
		charImageRes = CharacterViews.resolveCharImage(context, charImageRes);
		final ImageView img = (ImageView)dialogView.findViewById(R.id.imageViewChar);
		img.setImageResource(charImageRes);
		
		// ★★★ タイトルは設定されているときだけ
		if ( title != null ){
			((TextView)dialogView.findViewById(R.id.textViewTitle)).setText(title);
		}
		
		// ★★★ テキスト入力か否かで見た目が変わる。
		final EditText et = (EditText)dialogView.findViewById(R.id.editTextEdit);
		this.editText = et;
		// In input mode an empty inputText starts as defaultInput in text form (e.g. 0 becomes
		// "0"). resultButtonId becomes -1, so any exit other than a valid Yes reports -1. The soft
		// keyboard is shown and the text is selected on focus.
		if ( ! inputEnabled ){
			et.setVisibility(View.GONE);
		} else {
			if ( inputText.length() == 0 ){
				inputText = String.valueOf(defaultInput);
			}
			et.setText(inputText);
			resultButtonId = -1;
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			et.setSelectAllOnFocus(true);
			et.setOnEditorActionListener(this);
			et.requestFocus();
		}
		// ★★★ チェックボックスは設定されているときだけ
		// とはいえ見ぜずに返すと、結果としては false が返る
		final CheckBox chk = (CheckBox)dialogView.findViewById(R.id.checkBox);
		// The listener is attached before the stored state is applied, so restoring true also
		// updates checkBoxChecked; the stored state is applied even when the checkbox is hidden.
		chk.setOnCheckedChangeListener(this);
		if ( checkBoxText == null ){
			chk.setVisibility(View.GONE);
		} else {
			chk.setText(checkBoxText);
		}
		// ★設定を保存して使う場合
		if ( checkBoxPrefKey != null && checkBoxPrefKey.length() > 0 ){
			final boolean flag = AppUtils.getPrefBoolean(context, checkBoxPrefKey, false);
			chk.setChecked(flag);
		}
		
		// ★★★ メッセージ内容の決定
		Object textobj = message;
		// A non-empty literal message wins. Otherwise an array id replaces a string-resource id
		// when both are set, so with nothing configured a random line from the default array is
		// shown.
		if ( message.length()==0 ){
			if ( messageResId != -1 )    { textobj = context.getString(messageResId); }
			if ( messageArrayResId != -1 ){ textobj = AppUtils.randomStringArrayItem(
					context, messageArrayResId); }
		}
		if ( htmlMessage ){
			// ★★★ 表示指定（文字列）によって分岐
			textobj = ((String)textobj).replaceAll("\n", "<br>");
			final TextView txtMes = (TextView)dialogView.findViewById(R.id.textViewMessage);
			txtMes.setText(Html.fromHtml((String)textobj));
			AppUtils.logDebugObject(this, "normal:" + textobj);
			AppUtils.logDebugObject(this, "html  :" + Html.fromHtml((String)textobj));
		} else {
			final TextView txtMes = (TextView)dialogView.findViewById(R.id.textViewMessage);
			txtMes.setText((CharSequence)textobj);
		}
		//ダイアログ内詳細表示・テキスト
		final View itemDetail = dialogView.findViewById(R.id.linearLayoutItemDetail);
		itemDetail.setVisibility(View.GONE);
		// A resource id beats a literal dialogMessage; with neither, the scroll area is hidden.
		// textobj is reassigned here, which changes what the NORMAL branch shows.
		if ( dialogMessageResId != -1 ){
			textobj = context.getString(dialogMessageResId);
			((TextView)dialogView.findViewById(R.id.textViewDialogMessage)).setText(
					(String)textobj);
		} else
		if ( dialogMessage != null ) {
			((TextView)dialogView.findViewById(R.id.textViewDialogMessage)).setText(
					(String)dialogMessage);
		} else {
			dialogView.findViewById(R.id.scrollViewDialog).setVisibility(View.GONE);
		}
		if ( backgroundRes != 0 ){
			dialogView.findViewById(R.id.scrollViewDialog).setBackgroundResource(backgroundRes);
		}
		
		switch ( style ){
		case CHARACTER :
			break;
		// NORMAL hides the character part and shows textobj in the dialog-message area, making it
		// visible again. That text is the main message, or the dialogMessageResId string when one
		// was set.
		case NORMAL :
			final View kids = dialogView.findViewById(R.id.parts_char);
			kids.setVisibility(View.GONE);
			itemDetail.setVisibility(View.GONE);
			((TextView)dialogView.findViewById(R.id.textViewDialogMessage))
			.setText(htmlMessage ? Html.fromHtml((String)textobj) : (String)textobj);
			dialogView.findViewById(R.id.scrollViewDialog).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// ★★★ ボタンを設定
		setupButton(R.id.buttonYes , yesButtonText , yesButtonIcon , yesEnabled);
		setupButton(R.id.buttonNo  , noButtonText  , noButtonIcon  , noEnabled);
		setupButton(R.id.buttonBack, backButtonText, backButtonIcon, backEnabled);
		
		/*
		 * ◆ 終了イベントを受け取る
		 */
		this.dialog.setOnDismissListener(this);
		
		// ★★★ 幅は画面幅の95%
		final double percent = 0.95;
		// e.g. a 1080 px wide display gives a dialog 1026 px wide.
		final double disp_width = this.dialog.getContext().getResources().getDisplayMetrics().widthPixels;
		final WindowManager.LayoutParams attr = this.dialog.getWindow().getAttributes();
		attr.width = (int)(disp_width * percent);
		this.dialog.getWindow().setAttributes(attr);
		
		// Cancelling still dismisses the dialog, so onDismiss reports whatever resultButtonId
		// holds, by default R.id.buttonBack outside input mode.
		this.dialog.setCancelable(cancelable);
		return dialog;
	}
	
	// **********************************************************************
	public static MessageDialog createFromResource(final Activity activity,
			final int requestCode, final ResultListener listener, final int textId){
		// The text is resolved here; createFromText then gives NORMAL style with the default Yes
		// and No buttons and no back button.
		return createFromText(activity, requestCode, listener, activity.getString(textId));
	}
	
	public static MessageDialog createFromResourceWithImage(final Activity activity,
			final int requestCode, final ResultListener listener,
			final int textId, final int imageId){
		// textId must be a string-array resource here, since one random entry is picked, unlike
		// createCharacterFromResourceWithImage, which reads a single string.
		final String text = AppUtils.randomStringArrayItem(activity, textId);
		return createFromTextWithImage(activity, requestCode, listener, text, imageId);
	}
	
	public static MessageDialog createNormal(final Activity activity,
			final int requestCode, final ResultListener listener,
			final int titleId, final String text){
		// Close button only, no image, NORMAL style.
		return createWithIdAndStyle(activity, requestCode, listener, titleId,
				text, 0, DialogStyle.NORMAL);
	}
	
	public static MessageDialog createWithIdAndStyle(final Activity activity,
			final int requestCode, final ResultListener listener, final int titleId, 
			final String text, final int imageId, final DialogStyle style){
		final MessageDialog dialog = new MessageDialog(requestCode);
		dialog.setMessage(text);
		dialog.setCharImage(imageId);
		dialog.setStyle(style);
		dialog.useCloseButtonOnly();
		// titleId 0 means no title.
		if ( titleId != 0 ) {
			dialog.setTitleResource(activity, titleId);
		}
		dialog.show(activity, listener);
		
		return dialog;
	}
	
	public static MessageDialog createFromText(final Activity activity,
			final int requestCode, final ResultListener listener, final String text){
		return createStyled(activity, requestCode, listener, text, 0, DialogStyle.NORMAL);
	}
	
	public static MessageDialog createFromTextWithImage(final Activity activity,
			final int requestCode, final ResultListener listener,
			final String text, final int imageId){
		return createStyled(activity, requestCode, listener, text, imageId, DialogStyle.CHARACTER);
	}
	
	/**
	 * Unlike createWithIdAndStyle, this keeps the default Yes and No buttons, and the back button
	 * stays hidden because its text id is -1.
	 */
	public static MessageDialog createStyled(final Activity activity,
			final int requestCode, final ResultListener listener,
			final String text, final int imageId, final DialogStyle style){
		MessageDialog dialog = new MessageDialog(requestCode);
		dialog.setMessage(text);
		dialog.setCharImage(imageId);
		dialog.setStyle(style);
		dialog.show(activity, listener);
		return dialog;
	}
	
	/**
	 * 縦向きモードのダイアログレイアウトを使う設定
	 */
	public static void enablePortraitMode(){
		// Picked up and cleared by the next buildDialog call.
		MessageDialog.portraitMode = true;
	}
	// **********************************************************************
	/**
	 * ボタンを設定
	 */
	private void setupButton(final int id, int textid, final int icon,
			final boolean enabled){
		// Only visible buttons get the click listener; the icon is drawn above the button text.
		final Button button = (Button)dialogView.findViewById(id);
		if ( textid != -1 ){
			button.setText(textid);
			button.setOnClickListener(this);
		}
		button.setVisibility((textid == -1) ? View.GONE : View.VISIBLE);
		button.setEnabled(enabled);
		button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
	}
	
	public void setBackgroundRes(int resid){
		backgroundRes = resid;
	}
	
	/**
	 * 一度だけ表示するヘルプ用
	 * @param context 実行コンテキスト
	 * @param id ＩＤ
	 * @param messageId 表示するヘルプのメッセージ
	 */
	public static void showHelpOnce(final Activity context, final String id, final int messageId){
		// The preference key id also serves as the checkbox key, so the help shows again each time
		// until the user closes it with the checkbox ticked; onDismiss then stores true and later
		// calls skip it.
		if ( ! AppUtils.getPrefBoolean(context, id, false) ){
			final MessageDialog dialog = new MessageDialog(65536);
			dialog.useCloseButtonOnly();
			dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
			dialog.setCheckBoxPreference(context, R.string.help_next_nouse, id, null);
			dialog.setMessageRes(messageId);
			dialog.show(context, null);
		}
	}
	
	// **********************************************************************
	// 「閉じる」ボタンだけのダイアログ
	public static MessageDialog createCharacterFromResource(final Activity activity,
			final int requestCode, final ResultListener listener, final int textId){
		return createCharacterFromText(activity, requestCode, listener, activity.getString(textId));
	}
	
	public static MessageDialog createCharacterFromResourceWithImage(final Activity activity,
			final int requestCode, final ResultListener listener,
			final int textId, final int imageId){
		return createCharacterFromTextWithImage(activity, requestCode, listener,
				activity.getString(textId), imageId);
	}
	
	public static MessageDialog createCharacterFromText(final Activity activity,
			final int requestCode, final ResultListener listener, final String text){
		// Delegates to createNormal, so the result is NORMAL style with only a close button and no
		// title.
		return createNormal(activity, requestCode, listener, 0, text);
	}
	
	public static MessageDialog createCharacterFromTextWithImage(final Activity activity,
			final int requestCode, final ResultListener listener,
			final String text, final int imageId){
		// CHARACTER style with only a close button.
		return createWithIdAndStyle(activity, requestCode, listener, 0,
				text, imageId, DialogStyle.CHARACTER);
	}
	
	
	/**
	 * ダイアログのタイトルを文字列リソースIDで設定
	 * @param resContext リソースから取り出すコンテキスト
	 * @param text Stringリソース
	 */
	public void setTitleResource(final Context resContext, final int text){
		this.title = resContext.getString(text);
	}
	
	/**
	 * チェックボックスの設定と保存設定をリソースで設定
	 * @param resContext リソースから取り出すコンテキスト
	 * @param id チェックボックスの文字列リソース
	 * @param saveId 保存用の名前
	 * @param listener チェック状態付きで結果を受け取るリスナ
	 */
	public void setCheckBoxPreference(final Context resContext,
			final int id, final String saveId, final ResultWithFlagListener listener){
		// saveId both restores the checkbox state in buildDialog and stores it in onDismiss;
		// listener may be null.
		setCheckBoxText(resContext, id);
		checkBoxPrefKey = saveId;
		extraListener = listener;
	}

	public void setDialogMessage(final String message){
		this.dialogMessage = message;
	}
	
	// **********************************************************************
	public void setStyle(final DialogStyle mode){
		style = mode;
	}
	
	public void setInputRequired(final boolean required){
		inputRequired = required;
	}
	
	public String getInputText(){
		return inputText;
	}
	
	/**
	 * キャラクタ画像のリソースIDを設定
	 * @param charImageRes
	 */
	public void setCharImage(final int charImageRes){
		this.charImageRes = charImageRes;
	}
	private boolean isClickable() {
		return clickable;
	}
	/**
	 * チェックボックスの説明文
	 * @param resContext リソースから取り出すコンテキスト
	 * @param id 説明文の文字列リソース
	 */
	public void setCheckBoxText(final Context resContext, final int id){
		this.checkBoxText = resContext.getString(id);
	}
	/**
	 * 表示するメッセージを文字列で設定
	 * @param messageId メッセージ文字列
	 */
	public void setMessage(final String messageId){
		// Clearing both resource ids means an empty string shows an empty message instead of a
		// resource line.
		this.messageResId = -1;
		this.messageArrayResId = -1;
		this.message = messageId;
	}
	
	public void setYesEnabled(final boolean enabled){
		this.yesEnabled = enabled;
	}
	
	/**
	 * 「はい」「いいえ」をいったん消して「戻る」「閉じる」だけにする
	 */
	public void useCloseButtonOnly(){
		// Later setters can bring the Yes and No buttons back by giving them a text id again.
		yesButtonText = -1;
		noButtonText = -1;
		backButtonText = R.string.button_close;
		backButtonIcon = R.drawable.button_icon_close;
	}
	/**
	 * 表示するメッセージを文字列リソースIDで設定
	 * @param messageId
	 */
	public void setMessageRes(final int messageId){
		// message is not cleared, so a non-empty literal set earlier still wins over this
		// resource.
		this.messageResId = messageId;
		this.messageArrayResId = -1;
	}
	
	public void setInputText(final String text){
		inputText = text;
	}
	public void setNoEnabled(final boolean enabled){
		this.noEnabled = enabled;
	}
	
	/**
	 * メッセージの文字列の配列IDを設定
	 * @param stringArrayId
	 */
	public void setMessageArrayRes(final int stringArrayId){
		// As with setMessageRes, a non-empty literal message still takes precedence.
		this.messageResId = -1;
		this.messageArrayResId = stringArrayId;
	}
	
	/**
	 * タイトルを文字列で設定
	 * @param title タイトル文字列
	 */
	public void setTitle(final String title){
		this.title = title;
	}

	public void setInputMode(final boolean inputEnabled){
		this.inputEnabled = inputEnabled;
	}
	
	public boolean isChecked(){
		return checkBoxChecked;
	}
	
	/**
	 * ボタンに表示するメッセージを文字列リソースIDで設定
	 * @param messageId
	 */
	public void setYesButtonText(final int messageId){
		this.yesButtonText = messageId;
	}
	
	/**
	 * メッセージは html かどうかのフラグを設定
	 */
	public void setHtmlMessage(final boolean htmlMode){
		this.htmlMessage = htmlMode;
	}
	
	/**
	 * ボタンに表示するメッセージを文字列リソースIDで設定
	 * @param messageId
	 */
	public void setNoButtonText(final int messageId){
		this.noButtonText = messageId;
	}
	
	/**
	 * キャンセルでダイアログが終了する場合に、onDismiss と同じ処理を行うか
	 */
	public void setDismissOnCancel(final boolean flag){
		this.dismissOnCancel = flag;
	}
	
	/**
	 * ボタンに表示するメッセージを文字列リソースIDで設定
	 * @param messageId
	 */
	public void setBackButtonText(final int messageId){
		this.backButtonText = messageId;
	}
	
	/**
	 * ダイアログをキャンセル可能にするか
	 * @param flag
	 */
	public void setCancelable(final boolean flag){
		this.cancelable = flag;
	}
	
	/**
	 * ボタンに表示するアイコンを設定 ( android.R.drawable... とかを使えば)
	 * @param resId
	 */
	public void setYesButtonIcon(final int resId){
		this.yesButtonIcon = resId;
	}
	/**
	 * ボタンに表示するアイコンを設定 ( android.R.drawable... とかを使えば)
	 * @param resId
	 */
	public void setNoButtonIcon(final int resId){
		this.noButtonIcon = resId;
	}
	
	/**
	 * ボタンに表示するアイコンを設定 ( android.R.drawable... とかを使えば)
	 * @param resId
	 */
	public void setBackButtonIcon(final int resId){
		this.backButtonIcon = resId;
	}
		
	/*
	 * ----------------------------------------
	 * テキスト入力モードでの処理関係
	 * ----------------------------------------
	 */
	/**
	 * 初期値を設定 
	 * @param value 初期値
	 */
	public void setDefaultInput(final int value){
		defaultInput = value;
	}
	
	@Override
	public void onCancel(final DialogInterface db){
		// Without the flag nothing happens here, but Android still dismisses a cancelled dialog,
		// so onDismiss runs anyway. With the flag, onDismiss runs now and the later call does
		// nothing because context is already null.
		if ( this.dismissOnCancel ){
			this.onDismiss(db);
		}
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked){
		checkBoxChecked = isChecked;
	}
	
	@Override
	public void onClick(final View button){
		// The first accepted click sets clickable to false for good, so further taps before or
		// after dismissal are ignored and each instance handles one click.
		if ( ! isClickable() ){
			return;
		}
		
		switch (button.getId()) {
		case R.id.buttonBack:
		case R.id.buttonNo:
		case R.id.buttonYes:
			int result = -1;
			// Only Yes yields a value in input mode, e.g. "12" becomes 12; No and Back leave
			// result at -1. The empty-input toast returns before clickable is cleared, so the user
			// can try again.
			if ( inputEnabled ){
				if ( button.getId() == R.id.buttonYes ){
					final String text = editText.getText().toString();
					if ( inputRequired && text.length() == 0 ){
						if ( emptyInputMsgRes != 0 ){
							AppUtils.showToastLong(context, emptyInputMsgRes, 0);
							return;
						}
					}
					inputText = text;
					result = AppUtils.parseInt(inputText);
				}
			} else {
				result = button.getId();
			}
			clickable = false;
			this.resultButtonId = result;
			this.dialog.dismiss();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog){
		// context is cleared after the first handling, so a repeated call does nothing.
		if ( this.context == null ){
			return;
		}
		// The checkbox is stored before the callbacks run, and context is cleared before them so a
		// dismissal started inside a callback is ignored.
		if ( checkBoxPrefKey != null && checkBoxPrefKey.length() > 0 ){
			AppUtils.putPrefBoolean(context, checkBoxPrefKey, isChecked());
		}
		
		this.context = null;
		if ( this.resultListener != null ){
			this.resultListener.onDialogResult(this.requestCode, this.resultButtonId);
		}
		if ( this.extraListener != null ){
			this.extraListener.onDialogResultWithFlag(this.requestCode, this.resultButtonId, isChecked());
		}
	}
	
	/** キー入力対応。入力をダイアログ・ボタンのonClickへ回送 */
	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		AppUtils.logDebugRaw("onEditorAction", "actionId:" + actionId);
		// A hardware Enter consumes both key down and key up but presses Yes only on key up, so
		// one key press fires once. A null event means an IME action, where Done presses Yes.
		if ( event != null ){
			AppUtils.logDebugRaw("onEditorAction", "event.getKeyCode():" + event.getKeyCode());
			if ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
				if ( event.getAction() == KeyEvent.ACTION_UP ){
					onClick(dialogView.findViewById(R.id.buttonYes));
				}
				return true;
			}
		} else {
			if ( actionId == EditorInfo.IME_ACTION_DONE ){
				// Enter Key by software keyboard like android IME.
				onClick(dialogView.findViewById(R.id.buttonYes));
				return true;
			}
		}
		return false;
	}
	
    // 表示後のイベントを受けとる ---------------------------------------
	@Override
    public void onShow(final DialogInterface dialog){
    	AppUtils.logDebugObject(this, "onShow");
    	// Registered only by showAnimationDialog, which sets the animation as the view background
    	// right after show(). This clears the foreground image and starts that background
    	// animation.
    	final ImageView view = (ImageView)dialogView.findViewById(R.id.imageViewAnimation);
    	view.setImageBitmap(null);
    	((AnimationDrawable)view.getBackground()).start();
    }
	
    /**
     * アニメーションダイアログを表示し、指定時間後に閉じる
     * @param owner 呼び出し元
     * @param animationId アニメーション指定
     * @param sleepTime 表示する時間（ミリ秒）
     * @param l 終了通知をうけとるリスナ
     * @return ダイアログオブジェクト
     */
    public Dialog showAnimationDialog(final Activity owner, final int animationId,
    		final long sleepTime, final ResultListener l){
    	
    	AppUtils.logDebugObject(this, "doAnimationDialog");
		
		/*
		 * ◆ リスナを設定
		 */
		this.resultListener = l;
		
		/*
		 * ◆ 情報を保存
		 */
		this.context = owner.getApplicationContext();
		// The application context is kept so onDismiss can write preferences without holding the
		// activity.
		this.animationResId = animationId;
		
		/*
		 * ◆ ダイアログを生成
		 */
		this.dialog = new Dialog(owner, R.style.CustomTheme_Dialog);
		/*
		 * ◆ レイアウトを表示用取得
		 */
		final LayoutInflater inflater = (LayoutInflater)
				owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_animation, null);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.addContentView(dialogView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		/*
		 * ◆◆ ダイアログ各部の設定
		 */
		/*
		 * ◆ ダイアログのアニメーションを設定
		 */
		final ImageView img = (ImageView)dialogView.findViewById(R.id.imageViewAnimation);
		// animationId must be an animation-list drawable, or the AnimationDrawable casts here and
		// in onShow fail.
		img.setImageResource(animationId);
		
		// ★★★ タイトルは設定されているときだけ
		if ( title != null ){
			((TextView)dialogView.findViewById(R.id.textViewTitle)).setText(title);
		}
		
		// ★★★ メッセージ内容の決定
		String textobj = message;
		if ( message.length()==0 ){
			if ( messageResId != -1 )    { textobj = owner.getString(messageResId); }
			if ( messageArrayResId != -1 ){ textobj = AppUtils.randomStringArrayItem(
					owner, messageArrayResId); }
		}
		((TextView)dialogView.findViewById(R.id.textViewMessage)).setText(textobj);
		
		/*
		 * ◆ 終了イベントを受け取る
		 */
		this.dialog.setOnDismissListener(this);
		
		// ★★★ 幅は画面幅の70%
		final double percent = 0.7;
		final double disp_width = this.dialog.getContext().getResources().getDisplayMetrics().widthPixels;
		final WindowManager.LayoutParams attr = this.dialog.getWindow().getAttributes();
		// e.g. a 1080 px wide display gives a dialog 756 px wide.
		attr.width = (int)(disp_width * percent);
		this.dialog.getWindow().setAttributes(attr);
		
		/*
		 * ◆◆ イベントを処理
		 */
		this.dialog.setOwnerActivity(owner);
		/*
		 * ◆ 表示後のイベントを受け取る
		 */
		this.dialog.setOnShowListener(this);
		
		/*
		 * ◆◆ ダイアログ表示
		 */
		this.dialog.show();
		((AnimationDrawable)img.getDrawable()).start();
		img.setBackgroundResource(animationResId);
		
		/*
		 * ◆◆ アニメーション制御スレッド起動
		 */
        new Thread() {
        	@Override
			public void run(){
            	// The dismiss in finally also runs when the sleep is interrupted, which closes the
            	// dialog early; onDismiss then reports the current resultButtonId, by default
            	// R.id.buttonBack.
            	try {
    				sleep(sleepTime);
    			} catch (final InterruptedException e) {
    			} finally {
    				/*
    				 * ◆ 指定時間後にダイアログ消滅
    				 */
    				dialog.dismiss();
    			}
            }
        }.start();
        
        /*
         * ◆ 生成したダイアログを返す
         */
        return dialog;
    }

// #######################################################################
    /**
     * ダイアログを生成して表示する
     * 
     * @param owner ダイアログを所有するアクティビティ。null不可
     * @param l    ダイアログの終了を受け取るリスナ
     * @return 生成したダイアログのインスタンス
     */
    public Dialog show(final Activity owner, final ResultListener l){
    	// owner must not be null, since it is the build context. The cancel listener is added only
    	// here, so dismissOnCancel has no effect on animation dialogs.
    	final Dialog dlg = buildDialog(owner, l);
    	dlg.setOwnerActivity(owner);
    	/*
		 * ◆ 「キャンセル」を受け取る
		 */
		dlg.setOnCancelListener(this);
		
		dlg.show();
		
		return dlg;
	}
}
