package jp.valsadex.app.gardendiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one quest row or quest dialog, found by QuestListAdapter.bindQuestViews. Views missing
 * from a layout stay null.
 */
public class QuestViewHolder {
	ImageView statusIcon;
	ImageView sexIcon1;
	ImageView sexIcon2;
	ImageView sexIcon3;
	ImageView runningPositionView;
	TextView dungeonNameText;
	TextView questNameText;
	TextView dungeonLevelText;
	TextView clientDescText;
	TextView clientNameText;
	TextView floorText;
	TextView floorNumText;
	TextView currentFloorText;
	TextView rewardText;
	TextView contractDepositText;
	TextView rewardItemText;
	TextView nameText1;
	TextView nameText2;
	TextView nameText3;
	TextView startTimeText;
	TextView endTimeText;
	TextView descriptionText;
	View headerView;
	// Mutable copy of the running-position bar, and the canvas that draws on it.
	Bitmap runningBitmap;
	Canvas runningCanvas;
}
