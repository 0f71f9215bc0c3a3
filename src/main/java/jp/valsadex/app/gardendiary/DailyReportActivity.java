/*
 * Builds the daily report on creation and shows it as a list, together with the cost totals over
 * the past days and a character message. The report is built only once GameState is initialized;
 * list taps and long presses are accepted but do nothing. Clicks are ignored while the screen is
 * not in front; the close button finishes it, and other IDs go to the base activity's back and
 * menu handling.
 */
package jp.valsadex.app.gardendiary;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 日報を表示するアクティビティ
 */
public class DailyReportActivity extends CheckableForegroundActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * 日報項目
     */
    ArrayList<ReportItem> reports;

    /**
     * 日報アダプタ
     */
    DailyReportAdapter adapter;
    /**
     * 日報リストビュー
     */
    ListView reportList;

    /**
     * 日報を作成して表示する
     */
    private void populate() {
        // The totals below are read from DailyReport's static fields after buildDailyReport has
        // run, so they belong to this build.
        reports=DailyReport.buildDailyReport(this);
        
        // 合計の表示
        ((TextView) findViewById(R.id.textViewDescSum))
        .setText(String.format(getString(R.string.report_format_cost_desc),DailyReport.pastDays));
        ((TextView) findViewById(R.id.textViewSumGold))
        .setText(AppUtils.formatSignedNumber(DailyReport.gold_cost_total));
        ((TextView) findViewById(R.id.textViewSumFood))
        .setText(AppUtils.formatSignedNumber(DailyReport.food_cost_total));
        
        //プログレスバーを隠す
        findViewById(R.id.progressBarReport).setVisibility(View.GONE);
        
        // ログエントリが０の場合の表記を行う
        CharacterViews.setActivityCharImageTalk(this,
                R.drawable.image_dialog_sister,
                reports.size()==0?R.array.daily_report_message_nothing:R.array.daily_report_message);
        
        //０の時に表示をキャンセルする
        if(reports.size()==0){
            // With no entries the list gets no adapter and the adapter field stays null; only the
            // totals and the empty-report message are shown.
            return;
        }
        
        // ビューにアダプタを設定する
        adapter = new DailyReportAdapter(
                this,                        // コンテキスト
                R.layout.listitem_daily_report, // リソースファイル
                reports);   // エントリアイテム
        
        //日報リストを取得します
        reportList = (ListView) findViewById(R.id.listViewReport);
        
        //リストビューにアダプタを設定します
        reportList.setAdapter(adapter);

        //クリックリスナーを設定します
        reportList.setOnItemClickListener(this);
        
        //ロングクリックリスナ設定
        reportList.setOnItemLongClickListener(this);
    }
    
    /**
     * クリックイベント
     * @param view　クリックされたビュー
     */
    @Override
    public void onClick(View view) {
        // フォアグランドでないなら無視なので早期リターン
        if (checkForeground() == false) {
            return;
        }

        //ビューID別に処理を行う
        switch (view.getId()) {
            
            case R.id.buttonClose:
                // 閉じるボタンを押されたら自身を閉じる
                finish();
                break;
                
            // Back and menu buttons are handled by CheckableForegroundActivity.
            default:
                // ほかの要素はベースのクリックにそのまま渡す
                super.onClick(view);
                break;
        }

    }

    /**
     * 画面作成メソッド
     * @param savedInstanceState 保存済みのインスタンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //デフォルトレイアウト適用
        setContentView(R.layout.daily_report);
        
        // 現在はデフォルトキャンセル
        setResult(RESULT_CANCELED);
        
        // ステートが未初期化の場合強制終了
        if (GameState.isInitialized() == false) {
            // 強制終了
            finish();
            // Because of setResult above, this early finish reports cancellation, and populate
            // never runs without GameState.
            return;
        }
        
        // 日報を表示する
        populate();
    }

    /**
     * アイテムリストをクリックした時のイベント
     * @param adapter　アダプタビュー
     * @param view　クリックされたビュー
     * @param pos　クリック位置
     * @param id　行ID
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // 何もしない
    }

    /**
     * ロングクリック時の処理
     * @param arg0　アダプタビュー
     * @param arg1　クリックビュー
     * @param arg2　クリック位置
     * @param arg3　クリックID
     * @return true 消費 false未消費
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        
        // 消費しない
        return false;
    }

}
