/*
 * Binds party members to list rows. A ViewHolder kept in each row's tag caches the row's views and
 * a private tool bitmap. Each bind shows the member's stats, with stress and reliability coloured
 * by thresholds. It also prefixes the name with a 1-based pick order taken from an external
 * selected list, and crops the tool icon from a sprite strip into the row bitmap. The setters
 * change what later binds draw, except that rule-button hiding and debug-counter visibility are
 * decided only when a row is first inflated. Checkbox changes are written back to the bound
 * member, and rule-button clicks pass the row position to ItemClickListener.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CharacterListAdapter2 extends ArrayAdapter<PartyMember> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * NORMAL shows the debug counters (in debug builds, outside choice mode) and break-off
     * colouring, BAR hides the rule button and skips break-off colouring, and QUEST keeps
     * break-off colouring.
     */
    enum DisplayMode {
        NORMAL,
        BAR,
        QUEST,
        MAX;
    }

    private int resourceId;
    Context context;

    /**
     * Decoded once in the constructor; every row copies dummyIcon for its own tool bitmap, and
     * itemIcon is the strip that tool frames are cut from.
     */
    private Bitmap dummyIcon;
    private Bitmap itemIcon;
    /**
     * These are shared by all rows and reset before each draw, so no bind may rely on values left
     * by an earlier one.
     */
    private Rect sourceRect = new Rect();
    private Rect destRect = new Rect();
    private Paint paint = new Paint();
    /**
     * With SRC the drawn frame replaces the row bitmap's pixels, alpha included, so a tool icon
     * left from a recycled row cannot show through the new one.
     */
    private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private LayoutInflater inflater;
    /**
     * Null means no pick numbers; the list is held by reference, so changes to it appear on the
     * next bind.
     */
    private ArrayList<PartyMember> selectedItems = null;
    private boolean starVisible = true;
    /**
     * In choice mode the star and cost are hidden and the row background follows the ListView's
     * checked state.
     */
    private boolean choiceMode = false;
    private DisplayMode displayMode = DisplayMode.NORMAL;

    private int selectColor;
    private int normalColor;
    private int warningColor;
    private int dangerColor;

    /**
     * Optional; while it is null, rule-button clicks are ignored.
     */
    ItemClickListener itemClickListener = null;
    interface ItemClickListener {
        public void onItemClick3(int position);
    }

    /**
     * Loads the colours and both bitmaps once; a missing resource would make dummyIcon null and
     * fail at the destRect line.
     */
    public CharacterListAdapter2(Context context, int resourceId, List<PartyMember> items) {
        super(context, resourceId, items);
        this.context = context;
        this.resourceId = resourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectColor = context.getResources().getColor(R.color.list_select_quest_party);
        normalColor = context.getResources().getColor(R.color.char_param_normal);
        warningColor = context.getResources().getColor(R.color.char_param_warning);
        dangerColor = context.getResources().getColor(R.color.char_param_danger);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmaps at their raw pixel size, so the strip's height is the frame width used
        // in getView regardless of screen density.
        options.inScaled = false;
        dummyIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.button_icon_dummy, options);
        // Fixed for the adapter's life, so every tool frame is scaled to the dummy icon's size.
        destRect.set(0, 0, dummyIcon.getWidth(), dummyIcon.getHeight());
        itemIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_item, options);
    }

    /**
     * None of these setters refreshes the list; the new value is only read when getView runs
     * again.
     */
    public void setSelectedItems(ArrayList<PartyMember> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }
    
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public void setStarVisible(boolean isStarVisible) {
        starVisible = isStarVisible;
    }
    
    public void setChoiceMode(boolean isChoiceMode) {
        choiceMode = isChoiceMode;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            // まだビューがない場合にはレイアウトファイルから作成
            view = inflater.inflate(resourceId, parent, false);

            holder = new ViewHolder();

            holder.sex = (ImageView) view.findViewById(R.id.imageViewSex);
            holder.marked = (ImageView) view.findViewById(R.id.imageViewMarked);
            holder.working = (ImageView) view.findViewById(R.id.imageViewWorking);
            holder.tool = (ImageView) view.findViewById(R.id.imageViewTool);
            holder.swim = (ImageView) view.findViewById(R.id.imageViewSwim);
            holder.fly = (ImageView) view.findViewById(R.id.imageViewFly);

            holder.name = (TextView) view.findViewById(R.id.textViewName);
            holder.hp = (TextView) view.findViewById(R.id.textViewHp);
            holder.mp = (TextView) view.findViewById(R.id.textViewMp);
            holder.sp = (TextView) view.findViewById(R.id.textViewSp);
            holder.st = (TextView) view.findViewById(R.id.textViewSt);

            holder.atk = (TextView) view.findViewById(R.id.textViewAtk);
            holder.def = (TextView) view.findViewById(R.id.textViewDef);
            holder.evr = (TextView) view.findViewById(R.id.textViewEvr);
            
            holder.costParDay = (TextView) view.findViewById(R.id.textViewCostParDay);
            holder.costParDayDesc = (TextView) view.findViewById(R.id.textViewCostParDayDesc);
            holder.reliability = (TextView) view.findViewById(R.id.textViewReliability);
            holder.reliabilityDesc = (TextView) view.findViewById(R.id.textViewReliabilityDesc);
            holder.toolCount = (TextView) view.findViewById(R.id.textViewToolCount);
            holder.deadCount = (TextView) view.findViewById(R.id.textViewDeadCount);
            holder.questCount = (TextView) view.findViewById(R.id.textViewQuestCount);

            holder.checkBoxMark = (CheckBox) view.findViewById(R.id.checkBoxMark);

            // A mutable copy per row lets the canvas draw this row's tool without touching the
            // shared dummyIcon or other rows.
            holder.toolBitmap = dummyIcon.copy(AppUtils.bitmapConfig(), true);
            holder.canvas = new Canvas(holder.toolBitmap);
            holder.tool.setImageBitmap(null);

            holder.bonusPoint = (TextView) view.findViewById(R.id.textViewBonusPoint);
            if (holder.bonusPoint != null && !AppUtils.isDebug()) {
            }
            holder.bonusPointPlus = (TextView) view.findViewById(R.id.textViewBonusPointPlus);
            
            holder.ruleButton = (ImageButton) view.findViewById(R.id.imageButtonRule);
            if (holder.ruleButton != null) {
                // A focusable button inside a row would take focus from the row, and the
                // ListView's own item clicks would stop reaching the list.
                holder.ruleButton.setFocusable(false);
                if (displayMode == DisplayMode.BAR) {
                    holder.ruleButton.setVisibility(View.GONE);
                }
            }

            // Debug counters show only in debug builds, in NORMAL mode and outside choice mode,
            // fixed at inflation.
            int visibility = (AppUtils.isDebug() && displayMode == DisplayMode.NORMAL && !choiceMode ? View.VISIBLE : View.GONE);
            holder.deadCount.setVisibility(visibility);
            holder.questCount.setVisibility(visibility);
            
            view.setTag(holder);
        } else {
            // すでにビューがある場合はレイアウト作成を省略
            holder = (ViewHolder) view.getTag();
        }
        

        PartyMember item = getItem(position);
        
        // Members without a unique id get a separate background and, further down, have
        // reliability and cost hidden.
        view.setBackgroundResource(item.hasNoUniqueId() ? R.drawable.bg_listitem_char_me : R.drawable.bg_listitem_char);
        holder.sex.setImageBitmap(item.getPortraitBitmap(holder.sex.getContext()));

        // Compares by identity and is 1-based: if the item is the third entry of selectedItems the
        // name reads "3: " plus the name. If the same object appears twice the later index wins,
        // and 0 means unselected.
        int selectIndex = 0;
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                if (item == selectedItems.get(i)) {
                    selectIndex = i + 1;
                }
            }
        }

        holder.name.setText((selectIndex > 0 ? selectIndex + ": " : "") + item.getDisplayName(holder.name.getContext()));

        holder.hp.setText(String.valueOf(item.getParam(PartyMember.Param.MAX_HP)));
        holder.mp.setText(String.valueOf(item.getParam(PartyMember.Param.MAX_MP)));
        holder.sp.setText(String.valueOf(item.getParam(PartyMember.Param.MAX_SP)));
        if (holder.st != null) {
            // While working, stress comes from STRESS_QUEST_PREV; the cast truncates, so 57.9
            // shows as "57%".
            PartyMember.Param param = (item.isWorking() ?
                    PartyMember.Param.STRESS_QUEST_PREV : PartyMember.Param.STRESS);
            holder.st.setText(String.valueOf((int) item.getPercent(param)) + "%");
            int color = normalColor;
            if (item.isHighStress()) {
                color = warningColor;
            }
            // Checked after the high-stress test so the danger colour overrides the warning
            // colour.
            if (item.isExtremeStress()) {
                color = dangerColor;
            }
            holder.st.setTextColor(color);
        }
        
        if (holder.atk != null) {
            holder.atk.setText(String.valueOf(item.getAttackPowerWithLuck(false)));
        }
        if (holder.def != null) {
            holder.def.setText(String.valueOf(item.getDefencePowerWithLuck(false)));
        }
        if (holder.evr != null) {
            holder.evr.setText(String.valueOf(item.getAttackEvasionPower(false)));
        }
        if (holder.costParDay != null) {
            holder.costParDay.setText(String.valueOf(item.getParam(PartyMember.Param.COST)));
        }
        if (holder.reliability != null) {
            int visibility = (item.hasNoUniqueId() ? View.GONE : View.VISIBLE);
            int percent = item.getReliabilityPercent();
            // Working members show their quest reliability instead of the ordinary value.
            if (item.isWorking()) {
                percent = item.getReliabilityQuestPercent();
            }
            holder.reliability.setText(String.valueOf(percent));

            int color = normalColor;
            // Break-off is flagged only in NORMAL and QUEST modes; BAR always uses the normal
            // colour.
            if ((displayMode == DisplayMode.NORMAL || displayMode == DisplayMode.QUEST) && item.willBreakOff()) {
                color = dangerColor;
            }
            holder.reliability.setTextColor(color);
            holder.reliability.setVisibility(visibility);
            holder.reliabilityDesc.setTextColor(color);
        }
        if (holder.bonusPoint != null) {
            int level = item.getLevel();
            // In debug builds the level field shows total experience instead.
            if (AppUtils.isDebug()) {
                level = item.calcTotalExp();
            }

            holder.bonusPoint.setText(String.valueOf(level));
        }

        if (holder.bonusPointPlus != null) {
            holder.bonusPointPlus.setText(String.valueOf(item.getParam(PartyMember.Param.BONUS_POINT)));
        }

        holder.position = position;
        holder.item = item;
        // The listener is attached before setChecked, and holder.item already points at the new
        // item. The callback fired by setChecked therefore writes the item's own mark back to it,
        // not to the previous item.
        holder.checkBoxMark.setTag(holder);
        holder.checkBoxMark.setOnCheckedChangeListener(this);
        holder.checkBoxMark.setChecked(item.isMarked());
        if (holder.marked != null) {
            int res = (item.isMarked() ? R.drawable.icon_mini_star_on : R.drawable.icon_mini_star_off);
            holder.marked.setImageResource(res);
        }
        int visibility = (item.isWorking() ? View.VISIBLE : View.GONE);
        holder.working.setVisibility(visibility);

        visibility = View.VISIBLE;
        // Requires parent to be a ListView; the colour replaces the background resource set above.
        if (choiceMode) {
        	visibility = View.GONE;
        	ListView listView = (ListView)parent;
            view.setBackgroundColor(listView.isItemChecked(position) ?
            		selectColor : Color.TRANSPARENT);
        }
        // The star is hidden when starVisible is false or in choice mode.
        visibility = (!starVisible ? View.GONE : visibility);
        holder.marked.setVisibility(visibility);

        GardenItem tool = item.getToolItem();
        // toolId counts from 1, so a value of 0 or above the CollectionType count would throw
        // here.
        if (tool != null) {
            // The item icon is a strip of square frames, each as wide as the strip is high.
            // info.toolId counts from 1, so it is shifted to a 0-based enum index. With a
            // 32-pixel-high strip and a tool type of 2, the source frame is x 64 to 96.
            int basePos = EventRoller.toToolType(EventRoller.CollectionType.values()[tool.info.toolId - 1]) * itemIcon.getHeight();
            sourceRect.set(basePos, 0, basePos + itemIcon.getHeight(), itemIcon.getHeight());
            paint.setXfermode(xferMode);
            holder.canvas.drawBitmap(itemIcon, sourceRect, destRect, paint);
            holder.tool.setImageBitmap(holder.toolBitmap);
            String power = String.valueOf(tool.power);
            // A working member's tool power is shown as "?" instead of the number.
            if (item.isWorking()) {
                power = "?";
            }
            holder.toolCount.setText(power);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        holder.tool.setVisibility(visibility);
        holder.toolCount.setVisibility(visibility);
        holder.swim.setVisibility(item.hasSwimEquip() ? View.VISIBLE : View.GONE);
        holder.fly.setVisibility(item.hasFlyEquip() ? View.VISIBLE : View.GONE);

        // Retagged on every bind so a click reports the current position; the button is disabled
        // while the member is working.
        if (holder.ruleButton != null) {
            holder.ruleButton.setTag(holder);
            holder.ruleButton.setOnClickListener(CharacterListAdapter2.this);
            holder.ruleButton.setEnabled(!item.isWorking());
        }

        if (AppUtils.isDebug()) {
            holder.deadCount.setText(String.valueOf(item.getParam(PartyMember.Param.COUNT_DEAD)));
            holder.questCount.setText(String.valueOf(item.getParam(PartyMember.Param.COUNT_QUEST)));
        }

        // Cost per day is hidden in choice mode and for members without a unique id.
        visibility = (choiceMode || item.hasNoUniqueId() ? View.GONE : View.VISIBLE);
        holder.costParDay.setVisibility(visibility);
        view.findViewById(R.id.textViewCostParDayDesc).setVisibility(visibility);
        
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton check, boolean isChecked) {
        ViewHolder holder = (ViewHolder) check.getTag();
        AppUtils.logDebugRaw("MultipleChoiceListActivity", "p=" + String.valueOf(holder.position) + ", isChecked=" + String.valueOf(isChecked));

        holder.item.setMarked(isChecked);
    }
    
    @Override
    public void onClick(View v) {
    	if (itemClickListener != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            itemClickListener.onItemClick3(holder.position);
    	}
    }

    /**
     * Views of one row, kept in the row's tag, with the row's own tool icon bitmap and the item
     * it shows.
     */
    static class ViewHolder {
        ImageView sex;
        ImageView marked;
        ImageView working;
        ImageView tool;
        ImageView swim;
        ImageView fly;
        TextView name;
        TextView hp;
        TextView mp;
        TextView sp;
        TextView st;
        TextView atk;
        TextView def;
        TextView evr;
        TextView costParDay;
        TextView costParDayDesc;
        TextView reliability;
        TextView reliabilityDesc;
        TextView toolCount;
        TextView deadCount;
        TextView questCount;
        TextView bonusPoint;
        TextView bonusPointPlus;
        CheckBox checkBoxMark;
        ImageButton ruleButton;
        /**
         * Owned by the row and redrawn on each bind that has a tool; canvas draws straight into
         * it.
         */
        Bitmap toolBitmap;
        Canvas canvas;
        /**
         * Updated on each bind and read by both listeners to find the row's current position and
         * member.
         */
        int position;
        PartyMember item;
    }
}
