/*
 * A confirmation dialog whose Yes button stays disabled until its checkbox is ticked. show5 builds
 * it, sets the layout and click listeners, then shows it; setupViews runs from onCreate, and after
 * dismissal the caller reads getSelectedButtonId to learn whether Yes was pressed.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * チェックを入れると「はい」が押せるようになるダイアログ
 */
public class CheckDialog extends BaseDialog implements View.OnClickListener, CheckBox.OnCheckedChangeListener{

  private static int[] buttonIds=new int[] { R.id.buttonYes, R.id.buttonNo};

  private String message;

  /**
   * Stays buttonNo unless Yes is clicked, so dismissing any other way reads as No.
   */
  private int selectedButtonId = R.id.buttonNo;

  /**
   * コンストラクタ
   * @param context
   */
  public CheckDialog(Context context) {
    super(context);
  }

  /**
   * チェックボックス付きダイアログを表示する
   * @param activity
   * @param listener
   * @param message
   * @return
   */
  public static CheckDialog show5(Activity activity, DialogInterface.OnDismissListener listener, String message) {
    CheckDialog dialog = new CheckDialog(activity);
    // message must be set before showing, because setupViews reads it when onCreate runs.
    dialog.message = message;
    dialog.setContentLayout(R.layout.dialog_check);
    dialog.setClickListeners(buttonIds, dialog);
    dialog.setOnDismissListener(listener);
    dialog.showOwned(activity);
    return dialog;
  }

  private CheckBox checkBox;
  /**
   * 初期化
   */
  private void setupViews() {
    CharacterViews.setViewCharText(contentView, R.drawable.image_dialog_sister, message);
    checkBox = (CheckBox)findViewById(R.id.checkBox);
    checkBox.setOnCheckedChangeListener(this);
    // Starts disabled; onCheckedChanged then enables it in step with the checkbox.
    findViewById(R.id.buttonYes).setEnabled(false);
  }

  /**
   * 最後に押下されたボタンIDを返す
   * @return
   */
  public int getSelectedButtonId() {
    return selectedButtonId;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView,
      boolean isChecked) {
    switch(buttonView.getId()) {
    case R.id.checkBox:
      findViewById(R.id.buttonYes).setEnabled(isChecked);
      break;// checkBox
    }// switch        
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch(id){
    // Yes records its id and falls through to the shared dismiss; No leaves the field as it is.
    case R.id.buttonYes:
      selectedButtonId = id;
    case R.id.buttonNo:
      dismiss();
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupViews();
  }
}
