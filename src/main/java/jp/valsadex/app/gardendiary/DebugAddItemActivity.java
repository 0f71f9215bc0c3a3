/*
 * Debug screen that lists item definitions filtered by category and passes a chosen item and a
 * count from 1 to 20 to a static ItemAddListener. The caller registers the listener with
 * setListener; onDestroy clears it, so it must be set again for every launch. Tapping a row
 * selects it and enables the add button, which only reports the selection to the listener. The
 * filter and count spinner positions are stored in preferences on pause and restored when the
 * views are set up.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * アイテムを生成させるデバッグ用アクティビティ
 *
 */
public class DebugAddItemActivity extends Activity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * アイテム追加を通知するリスナインターフェース
     *
     */
    static interface ItemAddListener {
        /**
         * アイテムが追加されたタイミングで呼び出される
         *
         * @param creature
         * @param number
         */
        void onAddItem(ItemInfo creature,int number);
    }
    /**
     * アイテム追加リスナ
     */
    private static ItemAddListener listener;

    /**
     * アダプタ
     */
    ItemListAdapter3 adapter;
    
    /**
     * アイテム欄
     */
    ListView itemList;
    /**
     * アイテム配列
     */
    ArrayList<ItemInfo> items=new ArrayList<ItemInfo>();
    
    /**
     * 種類変更ドロップダウン
     */
    Spinner filterSpinner=null;
    
    /**
     * 個数選択スピナー
     */
    Spinner countSpinner=null;
    
    /**
     * アイテム追加ボタン
     */
    ImageButton addButton=null;

    /**
     * 画面初期化
     */
    private void setup() {
        
        // 各部品初期化
        initViews();
        
        // アイテム欄初期化
        refreshItemList();
    }

    /**
     * リスナを設定する
     * @param listener the listener to set
     */
    public static void setListener(ItemAddListener listener) {
        // Static, so it outlives the activity instance until onDestroy clears it.
        DebugAddItemActivity.listener = listener;
    }

    /**
     * 各部品を初期化する
     */
    private void initViews() {
        // アイテム追加ボタン参照
        addButton=(ImageButton)findViewById(R.id.buttonAdd);
        
        // 選択されるまでは無効にする
        addButton.setEnabled(false);
        
        // 種類セレクタ初期化
        filterSpinner=(Spinner)findViewById(R.id.spinnerFilter);
        
        //初期選択を変更させる
        filterSpinner.setSelection(AppUtils.getPrefInt(this, "debug.item_add_filter_pos", 0),false);
        
        // リスナ追加
        filterSpinner.setOnItemSelectedListener(this);

        // 個数選択初期化

        // 選択肢を算出する
        ArrayList<String> numbers=new ArrayList<String>();
        // Position i shows the count i + 1, which addSelectedItem relies on when it adds 1 to the
        // position.
        for(int i=0;i<20;i++){
            numbers.add(String.format("%d", i+1));
        }
        // アダプタへ格納する
        ArrayAdapter<String> counter = new ArrayAdapter<String>(this, R.layout.spinner_item_right, numbers);
        // ドロップダウンのレイアウトを設定する
        counter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // 個数セレクタ初期化
        countSpinner=(Spinner)findViewById(R.id.spinnerCount);
        // アダプタを設定する
        countSpinner.setAdapter(counter);
        
        //初期選択を変更させる
        countSpinner.setSelection(AppUtils.getPrefInt(this, "debug.item_add_count_pos", 0),false);
        
        // リスナ追加
        countSpinner.setOnItemSelectedListener(this);
    }

    /**
     * アイテムリストを初期化します 
     */
    private void refreshItemList(){
        
        // 選択済みのフィルタ位置を求める
        int itemFilterPos=filterSpinner.getSelectedItemPosition();
        
        // 該当アイテム種を求める
        ItemInfo.ItemCategory category=ItemInfo.ItemCategory.values()[itemFilterPos];
        
        // 配列を全廃
        items.clear();
        
        // カテゴリに一致するアイテムを集める
        for(ItemInfo creature:ItemManager.getInstance(this).items){
            //カテゴリ一致判定を行う
            if(creature.isCategory(category)||category==ItemInfo.ItemCategory.NONE){
                // The filter spinner position is used directly as an index into
                // ItemCategory.values(), so its entries must follow the enum order; category NONE
                // matches every item.
                items.add(creature);
            }
        }
        
        // A new adapter is built on each filter change, so the previous row selection goes with
        // the old adapter.
        adapter=null;
        
        // ビューにアダプタを設定する
        adapter = new ItemListAdapter3(
                this,                        // コンテキスト
                R.layout.listitem_item_add_debug, // リソースファイル
                items);   // エントリアイテム
        
        //アイテムリストを取得します
        itemList = (ListView) findViewById(R.id.listViewItem);
        
        //一度アダプタを外す
        itemList.setAdapter(null);
        
        //リストビューにアダプタを設定します
        itemList.setAdapter(adapter);

        //クリックリスナーを設定します
        itemList.setOnItemClickListener(this);
    }


    /**
     * アイテム追加ボタンを押された
     */
    private void addSelectedItem() {
        
        //個数を取得する
        int count=countSpinner.getSelectedItemPosition()+1;
        
        //選択済みアイテムを取得する
        ItemInfo item=adapter.getItem(adapter.getSelectedPosition());
        
        // リスナーへ通知する
        if(listener!=null){
            // Without a registered listener the press has no effect. Example: the count spinner at
            // position 4 sends a count of 5.
            listener.onAddItem(item,count);
        }
        
    }

    /**
     * クリックイベント
     * @param v クリックされたビュー
     */
    public void onClick(View v){
        
        switch(v.getId()){
        
            case R.id.buttonAdd:
                // 選択されたアイテムを追加する
                addSelectedItem();
                break;
        
            default:
                // 上記以外はなにもしない
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_additem);
        
        // 現在はデフォルトキャンセル
        setResult(RESULT_CANCELED);
        
        //アイテムリストを作成する
        setup();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clearing the static listener drops the reference to the caller held by this class.
        super.onDestroy();
        
        //リスナ除去
        listener=null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
        
        // 選択状態をアダプタへ通知する
        adapter.setSelectedPosition(pos);
        
        // アイテム表記を更新する
        adapter.notifyDataSetChanged();
        
        // アイテムが選択されたので追加可能化させる
        addButton.setEnabled(true);
        
    }

    /**
     * アイテムが選択されたタイミングで呼ばれる
     *
     * @param parent AdapterView
     * @param v View
     * @param pos 位置
     * @param id 行ID
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        
        // アイテムフィルタスピナーによる選択の場合アイテムリストを再構築する
        if(parent.getId()==R.id.spinnerFilter){
            // Count spinner changes need no work, since addSelectedItem reads its position when
            // the button is pressed.
            refreshItemList();
        }
    }

    /**
     * 何も選択されていないタイミングで呼ばれる
     *
     * @param parent AdapterView
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // そのままにする
        
    }

    /**
     * ポーズ状態の処理ルーチン
     *
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The keys match those read in initViews, so the choices come back on the next launch.
        super.onPause();
        
        // フィルタ選択を保存する
        AppUtils.putPrefInt(this, "debug.item_add_filter_pos",filterSpinner.getSelectedItemPosition());
        
        // 個数選択を保存する
        AppUtils.putPrefInt(this, "debug.item_add_count_pos",countSpinner.getSelectedItemPosition());
    }

}
