/*
 * Supplies list rows for RuleCard entries. Each row shows a card icon, drawn by RuleCardRenderer
 * onto a bitmap that belongs to that row, next to the card's name. The name is tinted when the
 * card's id is in the used-id list. The background alternates by position or marks the selected
 * row. Recycled views carry their bitmap and canvas in the view tag, so each row view creates its
 * bitmap only once. The used-id list is loaded at construction and changes only when
 * refreshUsedIds is called.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bitmap付きの行を1行一気にCanvasで塗りつぶす
 * できあがったものをImageViewに当てて表示する
 * 
 */
public class RuleListAdapter extends ArrayAdapter<RuleCard> {

	private Context context;

	/** リソースID */
	private int layoutRes;

	/** XMLパーサ */
	private LayoutInflater inflater;

	/** 奇数行の色 */
	private int colorOdd;

	/** 偶数行の色 */
	private int colorEven;
	
	/** 選択色 */
	private int colorSelect;

	/** 使用済みの色 */
	private int colorUsed;

	/** その他の色 */
	private int colorNormal;

	/** 選択された行 */
	private int selectedPosition = -1;
	
	/** true なら使用済みのルールの色を変えない */
	private boolean highlightUsed = false;

	/** 使用済みルールID */
	private ArrayList<Long> usedRuleIds;

	/** ルールアイコン描画クラス */
	private RuleCardRenderer iconRenderer;

	/** ルール画像ID */
	private static final int[] ruleImages = {
		R.drawable.image_rule_none,
		R.drawable.image_rule_exit,
		R.drawable.image_rule_recovery,
		R.drawable.image_rule_battle_command,
		R.drawable.image_rule_battle_target
	};
	
	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param layout_id レイアウトファイル
	 * @param ids ルール一覧
	 */
	public RuleListAdapter(Context context, int layout_id, ArrayList<RuleCard> ids) {
		super(context, layout_id, ids);

		this.context = context;
		
		this.layoutRes = layout_id;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 使用済みIDの列挙
		this.refreshUsedIds();
		
		// リソースから色を持ってくる
		this.colorOdd = context.getResources().getColor(R.color.rule_list_bg_odd);
		this.colorEven = context.getResources().getColor(R.color.rule_list_bg_even);
		this.colorSelect = context.getResources().getColor(R.color.rule_list_bg_select);
		this.colorUsed = context.getResources().getColor(R.color.rule_list_bg_used);
		this.colorNormal = context.getResources().getColor(R.color.rule_list_normal);
		
		this.iconRenderer = new RuleCardRenderer(context);
	}
	
	/**
	 * 使用済みIDの列挙
	 * 
	 */
	public void refreshUsedIds() {
		// Replaces the cached list; rows already on screen keep their color until they are bound
		// again.
		this.usedRuleIds = RuleManager.getUsedIds(this.context);
	}

	/**
	 * 選択状態の更新
	 * 
	 * @param id_index 0～
	 */
	public void setSelected(int id_index) {
		// -1, the initial value, marks no row; this selection counts alongside the ListView's own
		// checked state.
		this.selectedPosition = id_index;
	}
	
	/**
	 * XMLからViewを生成するメソッド viewには再利用可能なviewが渡される
	 * 
	 * @param position position
	 * @param view view
	 * @param parent parent
	 * @return viewオブジェクト
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Builds the holder only for new views; recycled views reuse the bitmap and canvas stored
		// in their tag.
		if(view == null){

			view = this.inflater.inflate(this.layoutRes, parent, false);
			BitmapRowHolder row = new BitmapRowHolder();
			row.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
			row.label = (TextView)view.findViewById(R.id.textViewDescription);

			// Bitmap作成
			row.bitmap = this.iconRenderer.createBlankBitmap();

			// CanvasにBitmapを乗せる
			row.canvas = new Canvas(row.bitmap);

			view.setTag(row);
		}

		// 1行分の情報
		BitmapRowHolder holder = (BitmapRowHolder)view.getTag();

		// 項目の情報を1つ取り出す
		RuleCard item = getItem(position);

		// 描画
		this.iconRenderer.draw(item, holder.canvas);

		// Bitmapの設定
		holder.icon.setImageBitmap(holder.bitmap);
		holder.label.setText(item.getName(this.context));

		// 使用済みからピックアップしてもいいかな
		int color = this.colorNormal;
		// When highlightUsed is true, every label uses the normal color.
		if (!highlightUsed) {
			if (RuleManager.containsId(usedRuleIds, item)) {
				// ピックアップ
				color = this.colorUsed;
			}
		}
		holder.label.setTextColor(color);

		// 奇数行は色を変える
		color = (((position % 2) == 0) ? this.colorEven : this.colorOdd);

		// リスト内で選択されているかどうかの確認
		if (((ListView)parent).isItemChecked(position) || (this.selectedPosition == position)) {
			// 色を変える
			color = colorSelect;
		}
		view.setBackgroundColor(color);

		// 構築したviewを返す
		return view;
	}
}
