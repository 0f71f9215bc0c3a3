/*
 * Lists the result lines gathered by a catalog's commands, each with its command's icon, and
 * closes on its single button. show assigns the catalog before showing, because setUpList reads it
 * in onCreate to build the list.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class SisterCommandResultDialog extends BaseDialog implements View.OnClickListener {

    //ボタンリソースID
    private static int[] buttonIds = {
            R.id.buttonClose,
        };

    ListView listView;
    ModeListAdapter adapter;
    private int clickedId = R.id.buttonCancel;
    SisterCommandCatalog catalog;
    /**
     * コンストラクタ<br><br>
     *
     * @param Context   コンテクスト
     */
    public SisterCommandResultDialog(Context context){
        super(context);
    }


    /**
     * show<br><br>
     * ダイアログ表示
     *
     * @param parent    親アクティビティ
     * @param catalog   結果を表示するコマンド一覧
     */
    public static SisterCommandResultDialog show(Activity parent, SisterCommandCatalog catalog){
        SisterCommandResultDialog dialog = new SisterCommandResultDialog(parent);
        // Must be set before showOwned, since onCreate builds the rows from this catalog.
        dialog.catalog = catalog;
        dialog.setContentLayout(R.layout.sister_command_result);
        dialog.setClickListeners(buttonIds, dialog);
        dialog.showOwned(parent);
        return dialog;
    }

    /**
     * セットアップ<br><br>
     */
    private void setUpList(){
        CharacterViews.setViewCharImageTalk(contentView, R.drawable.image_dialog_sister, R.array.talk_sister_command_result);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        // Flattens every command's messages into one list in catalog order, adding one icon per
        // message so labels and ids line up by position. For example, two commands with 2 and 1
        // messages give 3 rows, the first two with the first command's icon.
        for (SisterCommand command: catalog.getItems()) {
            for (String message: command.messages) {
                labels.add(message);
                ids.add(command.getIcon());
            }
        }
        adapter = new ModeListAdapter(context, R.layout.listitem_sex, labels);
        adapter.setIds(ids);
        adapter.setMode(ModeListAdapter.ViewMode.SISTER_COMMAND_RESULT);
        listView = (ListView) contentView.findViewById(R.id.listViewSisterCommand);
        listView.setAdapter(adapter);
    }

    /**
     * OnClick<br><br>
     *
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonClose:
            dismiss();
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

        setUpList();
    }

}
