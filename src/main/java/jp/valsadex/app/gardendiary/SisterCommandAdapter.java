/*
 * Shows each garden sister command as a row with an icon, texts, a price and two toggle buttons.
 * getView builds a holder once for each inflated row, binds both buttons to this adapter and
 * refreshes the row position on every bind. onClick uses that position to find the command,
 * switches its mode, tells the CommandListener and redraws the list so the checked button follows
 * the mode.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ガーデンシスター　コマンドリスト アダプタ
 */
public class SisterCommandAdapter extends ArrayAdapter<SisterCommand> implements View.OnClickListener {

	Context context;

	private LayoutInflater inflater;

	/** 行画面レイアウトリソースID */
	private int layoutResId;

	/** 選択時の色 */
	private int selectedColor;
	
	private CommandListener listener;

	public SisterCommandAdapter(Context context, int textViewResourceId, List<SisterCommand> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.layoutResId = textViewResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		selectedColor = context.getResources().getColor(R.color.list_select);
	}

	/** ボタンをセットアップする共通処理 */
    private void bindButton(ImageButton buttonView, ControlHolder holder) {
		buttonView.setTag(holder);
		buttonView.setOnClickListener(this);
		buttonView.setFocusable(false);
    }

	/** コマンドの実行リスナ呼び出しメソッド */
	private void notifyCommandSelected(SisterCommand h) {
		if (listener != null) {
			listener.onCommandSelected(h);
		}
	}

	/** 外部用リスナのセットメソッド */
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	View ret = v;

        // Both buttons are wired only once, on inflation; later binds only update the holder's
        // position.
        if (ret == null) {
			ret = inflater.inflate(layoutResId, parent, false);
            ControlHolder holder = new ControlHolder();
            holder.icon = (ImageView)ret.findViewById(R.id.imageViewIcon);
            holder.title = (TextView)ret.findViewById(R.id.textViewDescription);
            holder.subtitle = (TextView)ret.findViewById(R.id.textViewPriceDesc);
            holder.extra = (TextView)ret.findViewById(R.id.textViewPrice);
            holder.leftButton = (ImageButton)ret.findViewById(R.id.imageButtonCollection);
            holder.rightButton = (ImageButton)ret.findViewById(R.id.imageButtonSale);
            // コレクションボタンのSetup
            bindButton(holder.leftButton, holder);
            // 売却ボタンのSetup
            bindButton(holder.rightButton, holder);
            ret.setTag(holder);
        }

        ControlHolder holder = (ControlHolder) ret.getTag();
		// 選択行バインドキー
		holder.state = position;

		SisterCommand item = getItem(position);
		holder.icon.setImageResource(item.getIcon());
		holder.title.setText(item.title);
		holder.subtitle.setText(item.subtitle);
		holder.extra.setText(AppUtils.formatNumber(item.price));				

		// ボタン表示は切り替え設定
		int buttonVisibility = View.VISIBLE;
		// PERFORM commands have no mode choice, so both buttons are hidden.
		if (item.getMode() == SisterCommand.CommandMode.PERFORM) {
			buttonVisibility = View.GONE;
		}

        // The button matching the current mode gets the checked background, and the other keeps
        // its selector.
        int leftBg = (item.getMode() == SisterCommand.CommandMode.COLLECTION) ?
        		R.drawable.button_toggle_left_checked : 
        		R.drawable.button_toggle_left_selector;
        holder.leftButton.setBackgroundResource(leftBg);
    	holder.leftButton.setVisibility(buttonVisibility);

        int rightBg = (item.getMode() == SisterCommand.CommandMode.SALE) ?
        		R.drawable.button_toggle_right_checked : 
       			R.drawable.button_toggle_right_selector;
        holder.rightButton.setBackgroundResource(rightBg);
    	holder.rightButton.setVisibility(buttonVisibility);

        // Set on every bind because rows are reused.
        ret.setBackgroundColor((item.selected == true) ? selectedColor: Color.TRANSPARENT);

        return ret;
    }

	@Override
	public void onClick(View view) {
		ControlHolder holder = (ControlHolder) view.getTag();
		SisterCommand item = getItem(holder.state);
		
    	// Clicks from any other view only trigger the redraw.
    	switch (view.getId()) {
		case R.id.imageButtonCollection:
    		item.setMode(SisterCommand.CommandMode.COLLECTION);
			notifyCommandSelected(item);
			break;
    	case R.id.imageButtonSale:
    		item.setMode(SisterCommand.CommandMode.SALE);
			notifyCommandSelected(item);
    		break;
    	}    	
		// Redraws all rows so the checked backgrounds match the new mode.
		notifyDataSetChanged();
	}

	/** 選択されたコマンドインタフェース */
	public interface CommandListener {
		/** アクションが選択された場合に呼び出される */
		void onCommandSelected(SisterCommand instance);

	}
}
