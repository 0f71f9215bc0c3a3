/*
 * Fills a skill table on screen from a party member's per-effect skill counts. update rebuilds the
 * member's skills and hides every cell. It then walks the status effects in ordinal order,
 * stopping before HIGH_HEAL, and packs each effect the member has (a count above zero, or an
 * action for it) into the next free cell. setCell draws that cell's icon, number and color.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class CharacterWidgetUpdater {

    private static final int[] textViewIds = {
        R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6,
        R.id.textView7, R.id.textView8, R.id.textView9, R.id.textView10, R.id.textView11, R.id.textView12,
        R.id.textView13, R.id.textView14, R.id.textView15, R.id.textView16, R.id.textView17, R.id.textView18,
    };

    /**
     * Colors by count: below 10 keeps the none color, 10 to 19 uses the on color, and 20 or more
     * the high color, so 15 gives on. A count of zero is shown only because the member has the
     * action, and it prints "＊" instead of a number.
     */
    private static void setCell(TableLayout layout, int index, GardenItem.StatusEffect effect, int count) {
        TextView textView = (TextView) layout.findViewById(textViewIds[index]);
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(CrystalSlot.iconFor(effect), 0, 0, 0);
            textView.setText(count > 0? String.valueOf(count): "＊");
            int color = R.color.item_stone_ability_none;
            if (count >= 20) {
                color = R.color.item_stone_ability_high;
            } else
            if (count >= 10) {
                color = R.color.item_stone_ability_on;
            }
            textView.setTextColor(textView.getContext().getResources().getColor(color));
        }
    }

    public static void update(PartyMember charData, Activity activity) {
        // Runs first so skillCounts reflects the member's current state before it is read below.
        charData.rebuildSkills();
        ArrayList<TextView> cells = new ArrayList<>();
        TableLayout layout = (TableLayout) activity.findViewById(R.id.tableLayoutSkillInfo);
        for (int row = 0; row < layout.getChildCount(); row++) {
            TableRow tableRow = (TableRow) layout.getChildAt(row);
            for (int col = 0; col < tableRow.getChildCount(); col++) {
                TextView textView = (TextView)tableRow.getChildAt(col);
                cells.add(textView);
            }
        }
        // Hides all 18 cells, so any cell not refilled below stays hidden.
        for (int id: textViewIds) {
            layout.findViewById(id).setVisibility(View.GONE);
        }
        int cellIndex = 0;
        // skillCounts is indexed by StatusEffect ordinal, and shown effects are packed: if only
        // effects 0 and 2 qualify, they land in cells 0 and 1.
        for (int i = 0; i < charData.skillCounts.length; i++) {
            if (GardenItem.StatusEffect.HIGH_HEAL.ordinal() <= i) {
                break;
            }
            int count = charData.skillCounts[i];
            GardenItem.StatusEffect effect = GardenItem.StatusEffect.values()[i];
            int visible = View.VISIBLE;
            // cells holds the table's children row by row, while setCell finds its view through
            // textViewIds; both use cellIndex, so the table's child order must match the id array.
            TextView cell = cells.get(cellIndex);
            if (count > 0 || charData.hasAction(effect)) {
                setCell(layout, cellIndex, effect, count);
                cellIndex++;
                visible = View.VISIBLE;
            } else {
                visible = View.GONE;
            }
            if (cell != null) {
                cell.setVisibility(visible);
            }
        }
    }
}
