/*
 * Renders quests as list rows in two modes: running rows show party portraits and names, start and
 * end times, the current floor and a progress bar, while history rows hide the header views and
 * show a description. bindQuestViews looks a row's views up into a QuestViewHolder once,
 * bindQuestData fills them from a Quest2, and drawPositionBar paints progress into a bitmap held
 * by the holder. getView links these steps: on first inflation it creates the holder and, in
 * running mode, a mutable bitmap and canvas for that row, and on every bind it refills the texts
 * and redraws the bar. Many views are null-checked, because the layout passed in decides which of
 * them exist.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class QuestListAdapter extends ArrayAdapter<Quest2> {
	Context context;
	int layoutResId;

	private LayoutInflater inflater;

	/**
	 * Shared by getView across all rows. sourceRect starts as the full bitmap bounds, and only its
	 * right edge is changed for each row.
	 */
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();
	private Paint paint = new Paint();
	/**
	 * Read only when a row is first inflated, so it affects only rows created after
	 * setShowHistoryHeader is called.
	 */
	private boolean showHistoryHeader = false;	
	
	
	/**
	 * Read when a row is inflated, which fixes its header visibility and whether it gets a
	 * progress bitmap, and again on every bind.
	 */
	boolean isHistory = false;
	private int selectedPosition = -1;
	private int selectedColor = 0x000000;
	/**
	 * Views hidden in history mode. setViewVisibility skips any ids that the inflated layout does
	 * not contain.
	 */
	private static int[] headerViewIds = new int[] {
		R.id.imageViewStatus,
		R.id.viewSeparatorTime,
		R.id.linearLayoutStartTime,
		R.id.linearLayoutEndTime,
		R.id.parts_quest_party,
	};
	
	/**
	 * These defaults are replaced from color resources in the constructor.
	 */
	private int positionColor = 0;
	private int failedPositionColor = 0;
	private int infoColor = 0xFFFFFFFF;
	private int warningColor = 0xFFFF0000;
	private Bitmap runningPositionBitmap;

	public QuestListAdapter(Context context, int layoutRecsourceId, ArrayList<Quest2> list){
		super(context, layoutRecsourceId, list);
		this.context = context;
		this.layoutResId = layoutRecsourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedColor = context.getResources().getColor(R.color.list_select);
		this.positionColor  = context.getResources().getColor(R.color.quest_position);
		this.failedPositionColor  = context.getResources().getColor(R.color.quest_position_failed);
		this.infoColor  = context.getResources().getColor(R.color.quest_info);
		this.warningColor  = context.getResources().getColor(R.color.quest_warning);
		
		// With inScaled off, the drawable is decoded at its stored pixel size without density
		// scaling, so the bar is measured in the image's own pixels.
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		opt2.inScaled = false;
		runningPositionBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_running_position, opt2);
		destRect.set(0, 0, runningPositionBitmap.getWidth(), runningPositionBitmap.getHeight());
	    sourceRect.set(0, 0, runningPositionBitmap.getWidth(), runningPositionBitmap.getHeight());
	}

	/**
	 * The null check lets callers pass views from findViewById on layouts that may lack them.
	 */
	private static void setViewVisibility(View view, int visibility) {
		if (view == null) return;
		view.setVisibility(visibility);
	}	
	

	/**
	 * Any holder field may end up null when the layout lacks that view. In history mode the
	 * header-only views are hidden directly on the row, not through the holder.
	 */
	public static void bindQuestViews(QuestViewHolder holder, View view,
			boolean isHistory) {
		holder.statusIcon = (ImageView) view.findViewById(R.id.imageViewStatus);
		holder.sexIcon1 = (ImageView) view.findViewById(R.id.imageViewSex);
		holder.sexIcon2 = (ImageView) view.findViewById(R.id.imageViewSex2);
		holder.sexIcon3 = (ImageView) view.findViewById(R.id.imageViewSex3);
		holder.runningPositionView = (ImageView) view.findViewById(R.id.imageViewRunningPosition);
		holder.dungeonNameText = (TextView) view.findViewById(R.id.textViewDungeonName);
		holder.questNameText = (TextView) view.findViewById(R.id.textViewQuestName);
		holder.dungeonLevelText = (TextView) view.findViewById(R.id.textViewDungeonLevel);
		holder.clientDescText = (TextView) view.findViewById(R.id.textViewClientDesc);
		holder.clientNameText = (TextView) view.findViewById(R.id.textViewClientName);
		holder.floorText = (TextView) view.findViewById(R.id.textViewFloor);
		holder.floorNumText = (TextView) view.findViewById(R.id.textViewFloorNumOnly);
		holder.currentFloorText = (TextView) view.findViewById(R.id.textViewCurrentFloor);
		holder.rewardText = (TextView) view.findViewById(R.id.textViewReward);
		holder.contractDepositText = (TextView) view.findViewById(R.id.textViewContractDeposit);
		holder.rewardItemText = (TextView) view.findViewById(R.id.textViewRewardItem);
		
		holder.nameText1 = (TextView) view.findViewById(R.id.textViewName);
		holder.nameText2 = (TextView) view.findViewById(R.id.textViewName2);
		holder.nameText3 = (TextView) view.findViewById(R.id.textViewName3);
		holder.startTimeText = (TextView) view.findViewById(R.id.textViewStartTime);
		holder.endTimeText  = (TextView) view.findViewById(R.id.textViewEndTime);
		
		
	    holder.descriptionText = (TextView) view.findViewById(R.id.textViewDescription);
		
		holder.headerView = view.findViewById(R.id.linearLayoutQuestHeader);

		// View.VISIBLE is 0, so the later test header_visibility != 0 holds only in history mode,
		// where the value is GONE: the description shows in history rows and is hidden in running
		// rows.
		int header_visibility = View.VISIBLE;
		
		if(isHistory) {
			header_visibility = View.GONE;
			for ( int viewId : headerViewIds ) {
				View each = (View) view.findViewById(viewId);
				setViewVisibility( each, header_visibility);
			}
		}
		
		// 履歴表示のときだけ説明文を表示する
		if ( holder.descriptionText != null )   holder.descriptionText.setVisibility(header_visibility!=0?View.VISIBLE:View.GONE);
		
	}
	
	/**
	 * The whole body runs inside one try, so an exception partway through leaves the earlier views
	 * updated and the later ones untouched. The stack trace is printed only in debug builds.
	 */
	public static void bindQuestData(QuestViewHolder holder, Quest2 quest, boolean isHistory) {
		//QuestをviewHolderにセット。画面の表示情報を行う
		
		try{
		Quest2.QuestStatus status = quest.status;
		// When a battle log exists, the status comes from getStatus() rather than from the stored
		// status field.
		if ( quest.battleLog != null ) {
			status = quest.getStatus();
		} 
		int statusIconId = 0;
		boolean showNextFloor = false;
		
		// STOPPED and FAILED also add the next floor to the floor label. Any other status sets no
		// icon, so the view keeps the image it already had.
		switch ( status ) {
		case RUNNING:	statusIconId = R.drawable.button_icon_status_running; break;
		case COMPLETED:	statusIconId = R.drawable.button_icon_status_completed;  break;
		case STOPPED:	statusIconId = R.drawable.button_icon_status_stopped; showNextFloor = true; break;
		case FAILED:	statusIconId = R.drawable.button_icon_status_failed; showNextFloor = true; break;
		default: break;
		}
		
		if ( statusIconId != 0 )	holder.statusIcon.setImageResource(statusIconId );
		
		// All three portrait and name slots are hidden first and then shown again one per party
		// member, so a recycled row shows no members from the quest it held before.
		if(!isHistory){
			int visibility = View.GONE;
			
			setViewVisibility( holder.sexIcon1, visibility);
			setViewVisibility( holder.sexIcon2, visibility);
			setViewVisibility( holder.sexIcon3, visibility);
			setViewVisibility( holder.nameText1, visibility);
			setViewVisibility( holder.nameText2, visibility);
			setViewVisibility( holder.nameText3, visibility);		
			
			// entry picks slot 1 to 3 in party order; a fourth or later member matches no case and
			// is not shown. Example: with two members, slots 1 and 2 are shown and slot 3 stays
			// GONE.
			int entry = 1;
			//パーティー所属のメンバー名と性別アイコンを表示
			for ( PartyMember party : quest.partyMembers ) {
				ImageView imageIcon = null, imageIcon2 = null, imageIcon3 = null;
				TextView textView = null, textView2 = null, textView3 = null;

				switch(entry) {
				case 1: imageIcon = holder.sexIcon1; textView = holder.nameText1; break;
				case 2: imageIcon2 = holder.sexIcon2; textView2 = holder.nameText2; break;
				case 3: imageIcon3 = holder.sexIcon3; textView3 = holder.nameText3; break;
				}
				
				if ( imageIcon != null ) { imageIcon.setImageBitmap(party.getPortraitBitmap(imageIcon.getContext()));
														imageIcon.setVisibility(View.VISIBLE);
				}
				if ( imageIcon2 != null ) { imageIcon2.setImageBitmap(party.getPortraitBitmap(imageIcon2.getContext()));
														imageIcon2.setVisibility(View.VISIBLE);
				}
				if ( imageIcon3 != null ) { imageIcon3.setImageBitmap(party.getPortraitBitmap(imageIcon3.getContext()));
														imageIcon3.setVisibility(View.VISIBLE);
				}
				
				
				if ( textView != null ) { textView.setText(party.name); textView.setVisibility(View.VISIBLE); }
				if ( textView2 != null ) { textView2.setText(party.name); textView2.setVisibility(View.VISIBLE);}
				if ( textView3 != null ) { textView3.setText(party.name); textView3.setVisibility(View.VISIBLE);}
			
				
				entry++;
			}
			
			if (holder.startTimeText != null) holder.startTimeText.setText(AppUtils.formatDateTime(quest.startTime));
			if (holder.endTimeText != null) holder.endTimeText.setText(AppUtils.formatDateTime(quest.endTime));
			
			if (holder.currentFloorText != null) {
				// currentFloor plus 1 is the fallback. When the log's current index is
				// non-negative and the log has entries, the floor of that entry is shown instead.
				int currentFloor = quest.currentFloor+1;
				int pos = quest.battleLog.getCurrentIndex();
				if (0 <= pos && quest.battleLog.entries.size() > 0) {
					currentFloor = quest.battleLog.entries.get(pos).floor;
				}
				holder.currentFloorText.setText(String.valueOf(currentFloor));
			}
			
		}
		
		if (holder.dungeonNameText != null) holder.dungeonNameText.setText(quest.dungeonName);
		if (holder.questNameText != null) holder.questNameText.setText(quest.questName);

		if (holder.floorText != null) {
			String floorName = quest.dungeon.formatFloor(holder.floorText.getContext(), quest.goalFloor);
			
			// A goal equal to the dungeon's max floor gets "*" prefixed to the formatted floor
			// name.
			if (quest.dungeon.maxFloor == quest.goalFloor){
				floorName = "*"+floorName;
			}
			
			// Example: currentFloor 4 appends " (→5)", the floor after currentFloor.
			if(showNextFloor) {
				floorName +=  String.format(" (\u2192%d)", quest.currentFloor+1);
			
			}
			
			holder.floorText.setText(floorName);
		}
		if (holder.floorNumText != null) {
			holder.floorNumText.setText(String.valueOf(quest.goalFloor));
		}
		if (holder.rewardText != null) {
			holder.rewardText.setText(String.valueOf(quest.rewardPrice));
		}
		if (holder.contractDepositText != null) {
			holder.contractDepositText.setText(String.valueOf(quest.rewardDeposit));
		}
		if (holder.rewardItemText != null) {
			holder.rewardItemText.setText(quest.questLocation);
		}		
		
		
		int visible = View.GONE;
		
		//---- 敵の名前、護衛対象、レスキュー先の名前を表示
		if (holder.clientNameText != null) {
			// The color is reset to the info color on every bind, because the extermination branch
			// can set the warning color and a recycled row would otherwise keep it.
			holder.clientNameText.setTextColor(holder.clientNameText.getContext().getResources().getColor(R.color.quest_info));
		}
		switch(quest.questType){
		case GUARD:
			if (holder.clientDescText != null) {
				holder.clientDescText.setText(R.string.quest_client);
			}
			if (holder.clientNameText != null) {
				holder.clientNameText.setText(quest.clientName);
			}
			visible = View.VISIBLE;
			break;
		case EXTERMINATION:
			if (holder.clientDescText != null) {
				holder.clientDescText.setText(R.string.quest_monster);
			}
			if (holder.clientNameText != null) {
				// The monster name turns to the warning color only when the goal is the dungeon's
				// deepest floor.
				int color = quest.goalFloor == quest.dungeon.maxFloor ? R.color.quest_warning : R.color.quest_info;
				int actualColor = holder.clientNameText.getContext().getResources().getColor(color);
				holder.clientNameText.setTextColor(actualColor);
				holder.clientNameText.setText(quest.monsterData.getName());
			}
			visible = View.VISIBLE;
			break;
		case RESCUE:
			if (holder.clientDescText != null) {
				holder.clientDescText.setText(R.string.quest_rescue_char_desc);
			}
			if (holder.clientNameText != null) {
				holder.clientNameText.setText(quest.clientName);
			}
			visible = View.VISIBLE;
			break;
		default:
			//何もしない
			break;
		}

		// For quest types other than the three above, visible stays GONE and both client views are
		// hidden.
		setViewVisibility(holder.clientDescText, visible );
		setViewVisibility(holder.clientNameText, visible );
		
		//---- 難易度を表す星を表示
		if (holder.dungeonLevelText != null) {
			String stars = "";
			// One star is added per dungeon level; a level of 0 gives an empty string.
			for (int i = 0; i < quest.dungeon.level; i++) stars+="\u2605";
			holder.dungeonLevelText.setText(stars);
		}

		// Visibility was fixed in bindQuestViews, so the description is filled only in history
		// rows. It is read from the string array at the index of the quest type's ordinal.
		if ((holder.descriptionText != null) && (holder.descriptionText.getVisibility() == View.VISIBLE)) {
			String desc = AppUtils.getStringArrayItem(holder.descriptionText.getContext(), R.array.quest_description, quest.questType.ordinal());
			holder.descriptionText.setText(desc);
		}
		}catch(Exception e){
			if (AppUtils.isDebug()) {
				e.printStackTrace();
			}
		};
	}
	
	/**
	 * Does the same work as the bar drawing in getView but allocates locally: it decodes the
	 * drawable on every call and creates the holder's mutable bitmap and canvas only on the first
	 * call. It does nothing in history mode or when the row has no position view.
	 */
	public static void drawPositionBar(QuestViewHolder holder, Quest2 quest, boolean isHistory) {
		if (!isHistory && (holder.runningPositionView != null) ) {
			//進捗率からバーを描画
			
			Resources res = holder.runningPositionView.getContext().getResources();
			
			
			Rect sourceRect = new Rect();
			Rect destRect = new Rect();
			Bitmap bgBitmap;

			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inScaled = false;
			
			bgBitmap = BitmapFactory.decodeResource(res, R.drawable.image_running_position, opt2);
			
			destRect.set(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
		    sourceRect.set(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
		    
		    Paint paint = new Paint();
			
			if (holder.runningBitmap == null) {
				// The decoded resource is copied into a mutable bitmap because a Canvas draws only
				// into mutable bitmaps. The holder keeps it, so later calls draw on the same
				// bitmap.
				holder.runningBitmap = bgBitmap.copy(AppUtils.bitmapConfig(), true);
				holder.runningCanvas = new Canvas(holder.runningBitmap);
			} 
		    
			if (holder.runningPositionView != null) {
				
				//背景を黒で塗りつぶし
				paint.setColor(0xFF000000);
		    	// Filling with black before each draw erases the previous bar, so a shorter bar
		    	// does not leave an older, longer one showing.
		    	holder.runningCanvas.drawPaint(paint);
		    	
		    	//--- 進捗状況のバー表示
		    	int positionColor = res.getColor(R.color.quest_position);
				
				
			    	int color = positionColor;

			    	if (quest.getStatus() == Quest2.QuestStatus.FAILED) {
			    		color = res.getColor(R.color.quest_position_failed);
			    	}
					paint.setColor(color);
					// The bar width scales with the percent: a 200-pixel-wide bitmap at 35 gives
					// right = 200 * 35 / 100 = 70.
					destRect.right = (int) ((holder.runningBitmap.getWidth() * quest.getPercent()/100.0f));
					holder.runningCanvas.drawRect(destRect, paint);

				holder.runningPositionView.setImageBitmap(holder.runningBitmap);
			}
		}
	}

	/**
	 * This only turns the flag on; no method clears it.
	 */
	public void setShowHistoryHeader() {
		showHistoryHeader = true;
		
	}

	public void setHistoryMode(boolean mode) {
		isHistory = mode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	int color = 0;
	// Inflation and holder setup happen only for new rows; a recycled row reuses the holder
	// already stored in its tag.
	if(convertView==null){
		//LayoutInflaterで行Viewを作成
		convertView = inflater.inflate(layoutResId, parent , false);

		// 行ホルダー作成
		QuestViewHolder holder = new QuestViewHolder();

		// 行Viewから各オブジェクトを特定し、holderに保持する
		bindQuestViews(holder, convertView, isHistory);
		
		if (!isHistory) {
			// Each running row gets its own mutable copy of the shared decoded bitmap, so drawing
			// one row's bar does not change another row's.
			holder.runningBitmap = runningPositionBitmap.copy(AppUtils.bitmapConfig(), true);
			
			holder.runningCanvas =new Canvas(holder.runningBitmap);
		}
		
		if (holder.headerView != null) {
			if (showHistoryHeader) {
				// ヘッダーを適応する
				holder.headerView.setBackgroundResource(R.drawable.bg_title_quest_history);
			}
		}

		// holderをTagで保存
		convertView.setTag(holder);
	}
	
	// Tagからholderを取得
	QuestViewHolder holder = (QuestViewHolder)convertView.getTag();
	
	// データを取得
	Quest2 item = getItem(position);
	bindQuestData(holder, item, isHistory );

	// Rows using the running-quest layout keep their layout background. Other layouts get
	// selectedColor for the selected position and otherwise color, which stays 0 (transparent).
	if ( layoutResId != R.layout.listitem_running_quest ) {
		convertView.setBackgroundColor(selectedPosition == position ? selectedColor : color);
	}

	if (!isHistory && holder.runningPositionView != null) {
		//--- 進捗状況のバー表示
		paint.setColor(0xFF000000);
		holder.runningCanvas.drawPaint(paint);
		int barColor = item.getStatus() == Quest2.QuestStatus.FAILED ? failedPositionColor : positionColor;
		paint.setColor(barColor);
		sourceRect.right = (int) (holder.runningBitmap.getWidth() * item.getPercent() / 100.0f);
		holder.runningCanvas.drawRect(sourceRect, paint);
		holder.runningPositionView.setImageBitmap(holder.runningBitmap);
	}
		
		return convertView;
		
		}
	
}
