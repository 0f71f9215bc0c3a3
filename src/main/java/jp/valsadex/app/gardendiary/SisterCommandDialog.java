/*
 * Lets the player pick which sister commands to run. show builds the dialog with execute and
 * cancel buttons. onCreate then loads the commands from a new SisterCommandCatalog into a list,
 * where tapping a row toggles its selection. The execute button stays enabled only while a command
 * is selected, and clickedId records which button closed the dialog.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SisterCommandDialog extends BaseDialog implements android.view.View.OnClickListener,
        AdapterView.OnItemClickListener, SisterCommandAdapter.CommandListener {

    //ボタンリソースID
    private static int[] buttonIds = {
            R.id.buttonExecute,
            R.id.buttonCancel,
        };

    ListView listView;
    SisterCommandAdapter adapter;
    /**
     * Stays at the cancel id unless a button closes the dialog, so closing by any other means
     * reads as cancel.
     */
    private int clickedId = R.id.buttonCancel;
    SisterCommandCatalog catalog;
    ArrayList<SisterCommand> commands;

    /**
     * コンストラクタ<br><br>
     *
     * @param Context   コンテクスト
     */
    public SisterCommandDialog(Context context){
        super(context);
    }


    /**
     * show<br><br>
     * ダイアログ表示
     *
     * @param parent    親アクティビティ
     * @param listener  ダイアログ閉じるときのリスナー
     */
    public static SisterCommandDialog show(Activity parent,DialogInterface.OnDismissListener listener){
        SisterCommandDialog dialog = new SisterCommandDialog(parent);
        dialog.setContentLayout(R.layout.sister_command);
        dialog.setClickListeners(buttonIds, dialog);
        dialog.setOnDismissListener(listener);
        dialog.showOwned(parent);
        return dialog;
    }

    /**
     * セットアップ<br><br>
     */
    private void setUp(){
        // catalog and commands exist only once onCreate has called this. With no commands the list
        // gets no adapter, and the execute button keeps its layout state.
        catalog = new SisterCommandCatalog(context);

        commands = catalog.getItems();

        CharacterViews.setViewCharImageTalk(contentView, R.drawable.image_dialog_sister, R.array.talk_sister_command);

        if (commands.size() == 0) {
            return;
        }

        adapter = new SisterCommandAdapter(context, R.layout.listitem_sister_command, commands);
        adapter.setListener(this);
        listView = (ListView) contentView.findViewById(R.id.listViewSisterCommand);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        updateExecuteButton();
    }

    // コマンドの中から一つも選択されていない場合は、実行ボタンを無効にする
    private void updateExecuteButton() {
        // Enabled if any command is selected; an empty list leaves it disabled.
        boolean enabled = false;
        for (SisterCommand command: commands) {
            if (command.isSelected()) {
                enabled = true;
            }
        }
        findViewById(R.id.buttonExecute).setEnabled(enabled);
    }

    public SisterCommandCatalog getCatalog() {
        return catalog;
    }

    @Override
    public void onCommandSelected(SisterCommand command) {
        if (command == null) {
            return;
        }
        int nameRes = 0;
        // Only FECES, EGG, WELL and MILK have a name string; for other kinds the description text
        // is left as it was.
        switch (command.kind) {
        case FECES:
            nameRes = R.string.garden_msg_sister_command_item_feces;
            break;
        case EGG:
            nameRes = R.string.garden_msg_sister_command_item_egg;
            break;
        case WELL:
            nameRes = R.string.garden_msg_sister_command_item_water;
            break;
        case MILK:
            nameRes = R.string.garden_msg_sister_command_item_milk;
            break;
        default:
            break;
        }
        if (nameRes != 0) {
            TextView description = (TextView)findViewById(R.id.textViewMessage);
            int descFormat = R.array.talk_sister_command_store_desc_format;
            // SALE mode uses the sell description, and every other mode uses the store one.
            if (command.getMode() == SisterCommand.CommandMode.SALE) {
                descFormat = R.array.talk_sister_command_sell_desc_format;
            }
            if (description != null) {
                description.setText(AppUtils.formatResourceString(context, descFormat, context.getString(nameRes)));
            }
        }
    }

    public int getClickedId() {
        return clickedId;
    }
    /**
     * OnClick<br><br>
     *
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonExecute:
            // Execute refreshes the whole catalog, then falls through, so both buttons record
            // their id and dismiss.
            catalog.refreshAll();
            // fall through
        case R.id.buttonCancel:
            clickedId = view.getId();
            dismiss();
            return;
        default:
            break;
        }
    }

    /**
     * onCreate<br><br>
     * 画面生成時処理
     *
     * @param savedInstanceState インスタンス情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUp();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SisterCommand command = adapter.getItem(position);
        // Toggles the tapped command, then redraws the rows and re-checks the execute button
        // against commands.
        command.toggle();

        adapter.notifyDataSetChanged();

        updateExecuteButton();
    }

}
