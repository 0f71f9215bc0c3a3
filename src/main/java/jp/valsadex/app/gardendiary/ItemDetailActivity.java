/*
 * Shows one garden item's details and handles the actions the player can take on it from this
 * screen: crafting it with a second item, powering it up, filling crystal slots, lifting a curse,
 * recoloring and opening treasure boxes. onCreate checks the game state and calls setUp. setUp
 * finds the item from the launching Intent as a read-only slot item, a quest item or a warehouse
 * item, then renders it and shows or hides the action panels. Button taps in onClick start child
 * activities or dialogs under request codes 0 to 5 and dialog ids 0 to 2, and onActivityResult and
 * onDialogResult send each answer to the step that applies it. Changes are saved through
 * syncQuestItem and reported to the caller with the update extra in the result Intent.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Listens for row clicks in the craft list, for MessageDialog answers and for adapter row actions;
 * onClick from CharActivity is overridden to handle this screen's buttons.
 */
public class ItemDetailActivity extends CharActivity implements AdapterView.OnItemClickListener, MessageDialog.ResultListener, ItemListAdapter2.ItemActionListener {
   /**
    * Slot buttons in display order. A button's index in this array is the slot index passed to
    * SelectCrystalActivity, and refreshDetail shows at most these five.
    */
   private static final int[] slotButtonIds = new int[]{R.id.buttonSlot1, R.id.buttonSlot2, R.id.buttonSlot3, R.id.buttonSlot4, R.id.buttonSlot5};
   private ListView craftListView;
   /**
    * Uid of the shown item in its source list, read from the id extra; -1 means no uid was given,
    * and setUp then ends the activity.
    */
   private int itemIndex = -1;
   private GardenItem item;
   private ItemListAdapter2 craftAdapter;
   /**
    * Second item picked in the craft list; it stays null until onItemClick gets a valid position,
    * and tryCraft does nothing while it is null.
    */
   private GardenItem selectedCraftItem = null;
   /**
    * Set once the item changes here, so onBackPressed can tell the caller through the update extra
    * whether to reload.
    */
   private boolean dataChanged = false;
   /**
    * True for slot items and quest items. Such items only show their details, the craft and action
    * panels are hidden, and isBusy skips its check.
    */
   private boolean readOnly = false;
   private CraftRecipes craftCalculator;
   /**
    * Items that can be crafted with the shown item, built in loadCraftList; refreshButtons counts
    * null as zero candidates.
    */
   private ArrayList<GardenItem> craftCandidates;
   /**
    * Warehouse list, assigned only in loadCraftList, so it stays null on read-only and treasure
    * screens. The craft, power-up and weight code reads it.
    */
   private ItemList itemList; //TODO：ここがソースじゃないの？
   /**
    * List the shown item came from, either a quest's items or the warehouse. syncQuestItem saves
    * into this list's save slot, and it stays null for slot items opened by item_id.
    */
   private ItemList sourceItemList;

   /**
    * Used only to inflate and bind the single detail row at the top of the screen.
    */
   private ItemListAdapter2 detailAdapter;
   /**
    * Row inflated into linearLayoutItemDetail; its tag holds the DrawViewHolder that refreshDetail
    * binds.
    */
   private View detailView;

   /**
    * These static helpers read and write this activity's Intent extras, so callers share one set
    * of keys. Craft ids default to 0 when absent.
    */
   public static int getCraft1Id(Intent intent) {
      return intent.getIntExtra("craft1id", 0);
   }
   public static int getCraft2Id(Intent intent) {
      return intent.getIntExtra("craft2id", 0);
   }
   public static void putUpdate(Intent intent, boolean update) {
      intent.putExtra("update", update);
   }
   /**
    * Returns false for a null Intent, which is what the caller gets when the activity closes
    * without result data.
    */
   public static boolean getUpdate(Intent data) {
      if(null==data) {
         return false;
      }
      return data.getExtras().getBoolean("update", false);
   }

   public static void putQuestId(Intent intent, int id) {
      intent.putExtra("quest_id", id);
   }
   /**
    * -1 means the item was not opened from a quest's item list.
    */
   public static int getQuestId(Intent data) {
      return data.getExtras().getInt("quest_id", -1);
   }

   public static void putSelectedId(Intent intent, int id) {
      intent.putExtra("id", id);
   }
   /**
    * Reads the id extra, which setUp treats as a uid in the source list; -1 when absent.
    */
   public static int getSelectedIndex(Intent data) {
      return data.getExtras().getInt("id", -1);
   }
   public static void putItemId(Intent intent, int id) {
      intent.putExtra("item_id", id);
   }
   /**
    * 0 means no slot item id was passed, so setUp falls back to the uid and quest extras.
    */
   public static int getItemId(Intent data) {
      return data.getExtras().getInt("item_id", 0);
   }
   /**
    * Reads the message that onCraftResult stores under msg.
    */
   public static String getMessage(Intent data) {
      return data.getExtras().getString("msg");
   }

   /**
    * Builds the screen after the layout is set and is called once from onCreate. The item must be
    * found before refreshDetail runs and before the panels are chosen, and any lookup that yields
    * no item ends the activity.
    */
   private void setUp() {
      craftCalculator = new CraftRecipes(this);

      craftListView = findViewById(R.id.listViewSecondItem);

      Intent intent = this.getIntent();

      // No list is passed because this adapter only binds the one item shown above.
      detailAdapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, null);
      ViewGroup parent = findViewById(R.id.linearLayoutItemDetail);
      detailView = detailAdapter.inflateView(null, parent, true);

      //==================================================================
      // 表示モードによる処理の切り替え
      //==================================================================
      int itemId = getItemId(intent);
      // A non-zero item_id builds a new slot item from that id. It is shown read-only and has no
      // source list to save into.
      if(0!=itemId) {
         item = ItemList.createSlotItem(itemId);
         readOnly = true;
      } else {
         this.itemIndex = getSelectedIndex(intent);
         if (this.itemIndex == -1) {
            this.finish();
            return;
         }

         int questId = getQuestId(intent);
         if (questId != -1) {
            //クエスト所持アイテムから呼ばれた場合
            this.readOnly = true;
            // Looks the quest up by id and reads the item from that quest's own list instead of
            // the warehouse.
            Quest2 quest = QuestManager2.getInstance((Context) this).findQuest(questId);
            this.sourceItemList = quest.itemList;
            this.item = this.sourceItemList.getItemByUid(this.itemIndex);
            // The result description is shown for quest items and hidden for warehouse items.
            this.findViewById(R.id.textViewResultDesc).setVisibility(View.VISIBLE);
         } else {
            this.sourceItemList = GameState.getInstance(this).itemWarehouse;
            this.item = this.sourceItemList.getItemByUid(this.itemIndex);
            this.findViewById(R.id.textViewResultDesc).setVisibility(View.GONE);
         }
      }
      // Covers a uid that matches nothing in its list as well as a slot item that could not be
      // built.
      if (this.item == null) {
         this.finish();
         return;
      }

      this.refreshDetail();

      //==================================================================
      // ボタンなどの表示・非表示切り替え
      //==================================================================
      boolean isTreasure = item.info.isCategory(ItemInfo.ItemCategory.TREASURE_BOX);
      if(isTreasure) {
         this.findViewById(R.id.buttonOpen).setVisibility(View.VISIBLE);
      }

      // Editable non-treasure items start with the craft panel closed, so the description and
      // action buttons show. The candidates must be built before refreshButtons, which counts
      // them.
      if (!this.readOnly && !isTreasure) {
         this.setPanelVisible(View.GONE);
         this.loadCraftList();
         this.refreshButtons();
      } else {
         this.findViewById(R.id.linearLayoutSlot).setVisibility(View.GONE);
         this.findViewById(R.id.linearLayoutListView).setVisibility(View.GONE);
         this.findViewById(R.id.linearLayoutCraftButton).setVisibility(View.GONE);
         this.findViewById(R.id.linearLayoutButton).setVisibility(View.GONE);
      }

      // Called for its side effect: if the member holding the item is working, the player sees a
      // toast at once. The return value is dropped here.
      this.isBusy();
   }

   /**
    * Shows the label only when count is positive: count 0 hides it, and 12 shows it with 12
    * formatted into the string resource. The text is set even when the label is hidden.
    */
   private void setCountLabel(int textId, int count, int stringId) {
      int visibility = count>0?View.VISIBLE:View.GONE;
      TextView text = findViewById(textId);
      text.setVisibility(visibility);
      String msg = String.format(getString(stringId), count);
      text.setText(msg);
   }

   /**
    * Applies a confirmed craft from the dialog started with request code 0. The two part uids and
    * the result item id come back in the params set by confirmCraft, and nothing happens if any of
    * them is -1.
    */
   private void onCraftResult(int resultCode, Intent data) {
      if(resultCode== Activity.RESULT_OK) {
         int id1 = DialogActivity.getParam1(data);
         int id2 = DialogActivity.getParam2(data);
         boolean needsMirror = DialogActivity.getParam3(data)!=0;
         int itemId = DialogActivity.getItemId(data);

         if(id1 != -1 && id2 != -1 && itemId != -1) {
            // The parts' item id ordinals are read before craftItem, so the caller gets the kinds
            // that went into the craft.
            ItemList itemList = GameState.getInstance(this).itemWarehouse;
            int craft1id = itemList.getItemByUid(id1).itemIdOrdinal;
            int craft2id = itemList.getItemByUid(id2).itemIdOrdinal;

            GardenItem resultItem = itemList.craftItem(this, id1, id2, itemId, needsMirror);
            if(null!=resultItem) {
               // The result holds the message, both part uids, the new item's slot index, the part
               // kinds and update set to true, and it is returned with RESULT_OK before the
               // activity closes.
               Intent res = new Intent();
               String msg = String.format(getString(
                     R.string.item_detail_craft_format),
                     PartyManager.getInstance(this).getPlayerName(),
                     resultItem.getName());
               res.putExtra("msg", msg);
               DialogActivity.putParam1(res, id1);
               DialogActivity.putParam2(res, id2);
               DialogActivity.putItemId(res, resultItem.slotIndex);
               putCraftIds(res, craft1id, craft2id);
               putUpdate(res, true);

               this.setResult(Activity.RESULT_OK, res);
               this.finish();
            } else {
               // On a null result the activity stays open and only a debug line is logged.
               AppUtils.logDebugObject(this, "itemList.craftItem : NULL !!!!!!!!!!!!");
            }
         }
      }
   }

   private void setViewVisible(int id, boolean value) {
      findViewById(id).setVisibility(value?View.VISIBLE:View.GONE);
   }

   private void putCraftIds(Intent res, int craft1id, int craft2id) {
      res.putExtra("craft1id", craft1id);
      res.putExtra("craft2id", craft2id);
   }

   /**
    * Builds the confirmation text and gold cost for one power-up type and opens the dialog under
    * request code 2. max is the level shown and val the cost: for NORMAL with wear.state -3, max
    * is 4 and val is 2000. For ADD_SLOT with slotDamage of 2 or more, the slot break warning
    * format is used. In that case val carries the damage ratio into the text only and is then
    * reset to 0, so no gold is charged.
    */
   private void confirmPowerUp(GardenItem.ItemAction type) {
      int val = 0;
      int max = 0;
      boolean showConfirm = false;
      switch (type) {
         case NORMAL:
            // Math.abs treats negative and positive states alike, so states 2 and -2 both give
            // level 3 and a cost of 1500.
            max = Math.abs(item.wear.state) + 1;
            val = max * 500;

            break;
         // POWER_G keeps level 0 and cost 0.
         case POWER_G:
            break;
         case POWER_X:
            max = item.wear.depth + 1;
            break;
         case ADD_SLOT:
            // スロット追加のレベルアップ型の場合
            if(item.slotDamage>=2) {
               val = item.getDamageRatio();
               showConfirm = true;
            }
            // Slot count after adding one; for REPAIR_SLOT_DAMAGE the level shown is one less than
            // the current slot count.
            max = item.wear.inventory.count() + 1;
            break;
         case REPAIR_SLOT_DAMAGE:
            max = item.wear.inventory.count()-1;
            break;
         // Any other action type opens no dialog.
         default:
            return;
      }

      // The format is picked from a string array by the action's ordinal, so that array follows
      // the ItemAction enum order.
      String tmp = AppUtils.getStringArrayItem(this, R.array.select_powerup_dialog_format, type.ordinal());
      if(showConfirm) {
         tmp = this.getString(R.string.craft_slot_break_format);
      }
      String msg = String.format(
            tmp,
            itemList.getPowerUpName(type),
            item.getName(),
            max,
            AppUtils.formatNumber(val));
      if(showConfirm) val = 0;

      Intent intent = DialogActivity.createIntent(this);
      // The ordinal and cost go in param1 and param2, and onActivityResult case 2 reads them back
      // to pick the action and charge gold.
      DialogActivity.putParam1(intent, type.ordinal());
      DialogActivity.putParam2(intent, val);
      DialogActivity.putTextMsg(intent, msg);
      DialogActivity.putHtmlFlag(intent, true);
      DialogActivity.startForResult(this, intent, 2);
   }

   /**
    * Checks whether the picked pair can be crafted before asking for confirmation. A recipe must
    * exist for the two kinds, a craft hammer must be held for a same-kind match and a magic mirror
    * for a mirror match, and the warehouse weight after the craft must stay within maxWeight.
    * needsMirror is true from the merge button and false from the plain craft button.
    */
   private void tryCraft(boolean needsMirror) {
      if(null==selectedCraftItem) {
         return;
      }

      int itemId = craftCalculator.findCombinedId(item.itemIdOrdinal, selectedCraftItem.itemIdOrdinal, needsMirror);
      // The result info is fetched before the NONE check and is used only for its weight below.
      ItemInfo itemInfo = ItemManager.getInstance(this).getItem(itemId);

      if(itemId != CraftRecipe.NONE) {
         // mergeItems gives the would-be result; its sameKindMatch and mirrorMatch flags decide
         // which tool is required.
         GardenItem resultItem = CraftRecipes.mergeItems(item.slotIndex, selectedCraftItem.slotIndex, itemId, needsMirror);

         if(null==resultItem) {
            AppUtils.logDebugObject(this, "Craft.getCraftItemData : NULL !!!!!!!!!!!!!!!!");
            return;
         }

         //ハンマー
         boolean hasHammer  = this.itemList.hasAvailable(GardenItem.ItemId.CRAFT_HAMMER);
         boolean hasMirror  = this.itemList.hasAvailable(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR);

         String msg = null;
         if(resultItem.sameKindMatch && !hasHammer) {
            msg = String.format(this.getString(R.string.craft_msg_error_no_have_necessary_item), ItemManager.getInstance(this).getItemByStone(GardenItem.ItemId.CRAFT_HAMMER).getName());
         }
         // When both flags are set and both tools are missing, the mirror message wins because it
         // is assigned last.
         if(resultItem.mirrorMatch && !hasMirror) {
            msg = String.format(this.getString(R.string.craft_msg_error_no_have_necessary_item), ItemManager.getInstance(this).getItemByStone(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR).getName());
         }

         if(null!=msg) {
            AppUtils.showToastShort(this, msg, Toast.LENGTH_LONG);
            return;
         }

         // New weight is the current total minus both parts plus the result. A total of 100 with
         // parts of 10 and 15 and a result of 20 gives 95, which passes when maxWeight is at least
         // 95.
         long weight = itemList.calculateWeight() - (this.item.info.weight +
                                                     this.selectedCraftItem.info.weight);
         weight += itemInfo.weight;

         long maxWeight = itemList.maxWeight;
         if(maxWeight>=weight) {
            confirmCraft();
         } else {
            AppUtils.showToastLong(this, R.string.craft_msg_error_over_capa, Toast.LENGTH_LONG);
         }

      }
   }

   /**
    * Opens the craft confirmation dialog under request code 0 and passes the result item id and
    * the two part uids that onCraftResult reads later. The mirror flag is taken from the selected
    * item's mirrorMatch and the recipe is looked up again with it.
    */
   private void confirmCraft() {
      int mirrorFlag = this.selectedCraftItem.mirrorMatch?1:0;
      int itemId = this.craftCalculator.findCombinedId(item.itemIdOrdinal, selectedCraftItem.itemIdOrdinal, mirrorFlag!=0);
      if(itemId != CraftRecipe.NONE) {
         GardenItem resultItem = CraftRecipes.mergeItems(item.slotIndex, selectedCraftItem.slotIndex, itemId, mirrorFlag!=0);

         Intent intent = DialogActivity.createIntent(this);
         DialogActivity.putItemId(intent, itemId);
         DialogActivity.putParam1(intent, item.slotIndex);
         DialogActivity.putParam2(intent, selectedCraftItem.slotIndex);
         DialogActivity.putParam3(intent, mirrorFlag);

         int msgId = R.string.craft_msg_dialog;
         getString(R.string.craft_msg_dialog);
         GardenItem.ItemId stone = GardenItem.ItemId.NONE;
         // A mirror match is checked last, so the mirror's name goes into the message when both
         // flags are set.
         if(resultItem.sameKindMatch) {
            stone = GardenItem.ItemId.CRAFT_HAMMER;
            msgId = R.string.craft_msg_dialog_with_hammer;
         }
         if(resultItem.mirrorMatch) {
            stone = GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR;
            msgId = R.string.craft_msg_dialog_with_hammer;
         }
         DialogActivity.putTextMsg(intent, String.format(getString(msgId), ItemManager.getInstance(this).getItemByStone(stone).getName()));
         DialogActivity.startForResult(this, intent, 0);
      }
   }

   /**
    * Opens the crystal picker for one slot under request code 3. The party id comes from this
    * activity's own Intent with -1 as the default, and the base is the shown item's uid.
    */
   private void openSlotSelect(int slotId) {
      Intent intent = new Intent(this, SelectCrystalActivity.class);
      SelectCrystalActivity.setPartyId(intent, getPartyIdOrDefault(getIntent(), -1));
      SelectCrystalActivity.putBaseId(intent, itemIndex);
      SelectCrystalActivity.putSlotId(intent, slotId);
      this.startActivityForResult(intent, 3);
   }

   /**
    * Applies the action to the item, saves it, redraws the screen and shows a toast. A slot index
    * of -1 after the action means the item broke, so the activity closes with update set and
    * RESULT_CANCELED.
    */
   private void applyPowerUp(GardenItem.ItemAction type) {
      item.applyAction(this, type);
      dataChanged = true;

      syncQuestItem();
      refreshDetail();
      refreshButtons();

      String msg = String.format(
            this.getString(item.slotIndex==-1?R.string.craft_slot_broken_format:R.string.item_detail_powerup_format),
            item.getName());

      AppUtils.showToastShort(
            this,
            msg,
            Toast.LENGTH_SHORT);

      if(item.slotIndex == -1) {
         Intent intent = new Intent();
         putUpdate(intent, true);
         this.setResult(RESULT_CANCELED, intent);
         this.finish();
      }
   }

   /**
    * Shows a toast and returns true when the first party member matching the item's slot is
    * working; onClick uses this to ignore any tap. Read-only items are never reported busy.
    */
   private boolean isBusy() {
      if(this.readOnly) return false;

      PartyMember member = PartyManager.getInstance(this).findFirstMatching(item.slotIndex);
      if(null!=member && member.isWorking()) {
         AppUtils.showToastLong(this, R.string.item_detail_msg_equip_working_chr, Toast.LENGTH_SHORT);
         return true;
      }
      return false;
   }

   /**
    * Redraws the detail row, slot buttons, power labels and effect icons from the item's current
    * state, and is called after changes made here. Slots, description and power labels are filled
    * in only for identified items, while the fly, swim and effect icons are drawn either way.
    */
   private void refreshDetail() {
      TitleBar.setTitleResOnly(this, R.string.item_detail_title);
      TitleBar.hideMenu(this);

      detailAdapter.bindItem(item, (DrawViewHolder)detailView.getTag(), 0, detailView, findViewById(R.id.linearLayoutItemDetail));
      // The row's left button is not used on this screen.
      ImageButton lButton = ((DrawViewHolder)detailView.getTag()).leftButton;
      lButton.setVisibility(View.GONE);
      // Color 0 is fully transparent, which clears the row's list background.
      detailView.setBackgroundColor(0);
      detailView.setVisibility(View.VISIBLE);

      // Hidden first so unidentified items show no slots; it is shown again below only for
      // identified items with wear.
      findViewById(R.id.linearLayoutSlot).setVisibility(View.GONE);

      boolean showParams = false;
      if(item.isIdentified()) {
         TextView sub = findViewById(R.id.textViewDescription);
         sub.setText(item.info.getDescription());

         int maxLevel = 0;
         if(null!= item.wear) {
            for(int i=0;i<slotButtonIds.length;i++) {
               Button button = findViewById(slotButtonIds[i]);
               int visibility = View.GONE;
               // Buttons past the item's slot count stay hidden, and a slot whose power is 0 or
               // less shows only its icon with no number.
               if(i<item.wear.inventory.count()) {
                  visibility = View.VISIBLE;
                  CrystalSlot slot = item.wear.inventory.getSlots().get(i);

                  String text = "";
                  int value = slot.getCrystalPower();
                  if(value>0) {
                     text = String.valueOf(value);
                  }
                  button.setText(text);
                  button.setCompoundDrawablesWithIntrinsicBounds(0, slot.getIconRes(), 0, 0);
               }
               button.setVisibility(visibility);
            }

            // The MAX label shows wear.depth and stays hidden when that is 0 or when the item has
            // no wear.
            maxLevel = item.wear.depth;
            showParams = true;
         }

         findViewById(R.id.linearLayoutSlot).setVisibility(showParams?View.VISIBLE:View.GONE);

         setCountLabel(R.id.textViewWP, item.info.weaponPower, R.string.item_detail_format_wq);
         setCountLabel(R.id.textViewAP, item.info.armorPower, R.string.item_detail_format_aq);
         setCountLabel(R.id.textViewSP, item.info.shieldPower, R.string.item_detail_format_sq);
         setCountLabel(R.id.textViewMAX, maxLevel, R.string.item_detail_format_max);

         // Parameters also show for identified equipment other than tools, and always for items that
         // let one swim or fly.
         showParams = showParams || (item.info.isEquipment() && item.info.category != ItemInfo.ItemCategory.TOOL);
      }

      // Items that can fly or swim show the parameter block even when unidentified.
      if(item.info.canFly() || item.info.canSwim()) {
         showParams = true;
      }

      this.findViewById(R.id.linearLayoutItemParam).setVisibility(showParams?View.VISIBLE:View.GONE);

      this.setViewVisible(R.id.imageViewSwim, item.info.canSwim);
      this.setViewVisible(R.id.imageViewFly, item.info.canFly);

      int magicCount = 0;
      int skillCount = 0;
      // For each known effect flag, the icon is shown when the item's info mask, joined with the
      // item's own mask for powered-up items, has that bit. Usable flags count as magic and the
      // rest as skills. With mask 0b0101, entries valued 0b0001 and 0b0100 are shown and the
      // others are hidden.
      for(ItemManager.ItemFlagEntry entry : ItemManager.getInstance(this).getEntries()) {
         int powers = item.info.effectMask;
         if(item.isPowerUp()) powers |= item.effectMask;

         boolean flag = (powers & entry.value) != 0;
         if(entry.usable && flag) magicCount++;
         if(!entry.usable && flag) skillCount++;

         this.setViewVisible(entry.iconId, flag);
      }

      // Each group header hides when none of its icons are shown.
      this.setViewVisible(R.id.linearLayoutCrystalMagic, magicCount>0);
      this.setViewVisible(R.id.linearLayoutCrystalSkill, skillCount>0);
   }

   /**
    * Saves the item into the save slot of the list it came from; slot items opened by item_id have
    * no source list and are not saved.
    */
   private void syncQuestItem() {
      if(null!=sourceItemList) {
         ItemDatabase.saveItem(this, sourceItemList.saveSlot, item);
      }
   }


   /**
    * Sets the action buttons from the current state. Craft needs at least one candidate, craft and
    * merge execute need a selected list position, power-up and color use the warehouse's checks,
    * and dispell needs a cursed item. The merge button is visible only while a magic mirror is
    * held.
    */
   private void refreshButtons() {
      int craftItemsCount = null!=this.craftCandidates?this.craftCandidates.size():0;
      this.findViewById(R.id.buttonCraft).setEnabled(craftItemsCount>0);
      this.findViewById(R.id.buttonCraftExec).setEnabled(this.craftListView.getSelectedItemPosition()!=-1);

      ItemList list = GameState.getInstance(this).itemWarehouse;
      boolean canPowerUp = list.hasPowerUpOptions(item);
      this.findViewById(R.id.buttonPowerUp).setEnabled(canPowerUp);

      boolean canColor = list.isEquippable(item);
      this.findViewById(R.id.buttonColor).setEnabled(canColor);

      this.findViewById(R.id.buttonDispell).setEnabled(item.isCursed());

      int visibility = GameState.getInstance(this).itemWarehouse.hasAvailable(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR)?View.VISIBLE:View.GONE;
      this.findViewById(R.id.buttonMergeExec).setVisibility(visibility);
      this.findViewById(R.id.buttonMergeExec).setEnabled(this.craftListView.getSelectedItemPosition()!=-1);
   }

   /**
    * Switches between the craft panel (list and craft buttons) and the description panel
    * (description and action buttons) and animates both. VISIBLE opens the craft panel, and any
    * other value shows the description. The animations are attached before the visibility change
    * so they run on it.
    */
   private void setPanelVisible(int visibility) {
      int listAnimId = R.anim.view_open;
      int descAnimId = R.anim.view_close;
      if(visibility!=View.VISIBLE) {
         listAnimId = R.anim.view_close;
         descAnimId = R.anim.view_open;
      }

      Animation listAnim = AnimationUtils.loadAnimation(this, listAnimId);
      Animation descAnim = AnimationUtils.loadAnimation(this, descAnimId);

      this.findViewById(R.id.linearLayoutListView).setAnimation(listAnim);
      this.findViewById(R.id.linearLayoutCraftButton).setAnimation(listAnim);
      this.findViewById(R.id.parts_item_description).setAnimation(descAnim);
      this.findViewById(R.id.linearLayoutButton).setAnimation(descAnim);

      this.findViewById(R.id.linearLayoutListView).setVisibility(visibility);
      this.findViewById(R.id.linearLayoutCraftButton).setVisibility(visibility);

      this.findViewById(R.id.parts_item_description).setVisibility(visibility==View.GONE?View.VISIBLE:View.GONE);
      this.findViewById(R.id.linearLayoutButton).setVisibility(visibility==View.GONE?View.VISIBLE:View.GONE);
   }

   /**
    * Fills the craft list with warehouse items that can be crafted with the shown item, sorted
    * with the mirror's presence taken into account. It also sets itemList, which the craft,
    * power-up and weight code reads later. If no candidates come back, the adapter and click
    * listener are left unset.
    */
   private void loadCraftList() {
      itemList = GameState.getInstance(this).itemWarehouse;

      this.craftCandidates = null;
      this.craftCandidates = craftCalculator.findMatchingItems(this.itemList, this.item);
      if(null!=this.craftCandidates) {
         ItemManager.sortItemsByType(
               this.item,
               this.craftCandidates,
               itemList.hasAvailable(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR));

         this.craftAdapter = null;
         this.craftAdapter = new ItemListAdapter2(this, R.layout.listitem_item_ex, this.craftCandidates);
         this.craftAdapter.setSwapIcons(false);
         this.craftAdapter.setActionListener((ItemListAdapter2.ItemActionListener)this);
         this.craftListView.setAdapter(null);
         this.craftListView.setAdapter(this.craftAdapter);
         this.craftListView.setOnItemClickListener(this);
      }
   }

   /**
    * Order of the choices in the dispell picker: index 0 is the crystal option and 1 the gold
    * option, matching the order dispell adds its strings. MAX is never offered.
    */
   enum DispellType {
      ITEM,
      MONEY,
      MAX;
   }


   //=============================================================================
   //
   // ダイアログ結果処理
   //
   //-----------------------------------------------------------------------------
   @Override
   public void onDialogResult(int id, int buttonId) {
      // Dialog ids are 0 for the gold dispell, 1 for the crystal dispell and 2 for opening a
      // treasure box; only the yes button acts, and other ids or buttons are ignored.
      switch (id) {
         case 0: if(buttonId==R.id.buttonYes)dispellByMoneyConfirmed(); break;
         case 1: if(buttonId==R.id.buttonYes)dispellByItemConfirmed(); break;
         case 2: if(buttonId==R.id.buttonYes)openTreasureBox(); break;
      }
   }

   //=============================================================================
   //
   // アイテム選択
   //
   //-----------------------------------------------------------------------------
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Selecting a candidate previews the craft result and enables one execute button: merge when
      // the candidate needs a mirror, plain craft otherwise. An invalid position clears the
      // selection and disables both.
      this.craftAdapter.setSelectedPosition(position);
      this.selectedCraftItem = null;

      boolean craftEnabled = false;
      boolean craftMirrorEnabled = false;

      if(position!=AdapterView.INVALID_POSITION) {
         this.selectedCraftItem = this.craftAdapter.getItem(position);

         craftMirrorEnabled = this.selectedCraftItem.mirrorMatch;
         craftEnabled = !craftMirrorEnabled;

         // Uses the candidate's own mirrorMatch flag, so the preview matches what confirmCraft
         // will ask for.
         int itemId = this.craftCalculator.findCombinedId(this.item.itemIdOrdinal, this.selectedCraftItem.itemIdOrdinal, craftMirrorEnabled);
         if(itemId != CraftRecipe.NONE) {
            GardenItem resultItem = CraftRecipes.showCraftResult(this,
                  R.id.linearLayoutItemDetailCraft,
                  this.item.slotIndex,
                  this.selectedCraftItem.slotIndex,
                  itemId,
                  craftMirrorEnabled);

            TextView descText = findViewById(R.id.textViewCraftItemDesc);
            // Crafts that need a tool name it along with the count held, such as the mirror's name
            // and 3 when the warehouse holds three; the text is HTML.
            if(resultItem.sameKindMatch || resultItem.mirrorMatch) {
               int res = R.string.craft_item_desc_with_hammer;
               GardenItem.ItemId stone = GardenItem.ItemId.CRAFT_HAMMER;
               if(resultItem.mirrorMatch) {
                  res = R.string.craft_item_desc_with_mirror;
                  stone = GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR;
               }
               int count = GameState.getInstance(this).getItemWarehouse().countOfType(stone);
               String msg = String.format(getString(res), ItemManager.getInstance(this).getItemNameByStone(stone), count);
               descText.setText(Html.fromHtml(msg));
            } else {
               descText.setText(R.string.craft_item_desc);
            }
            findViewById(R.id.linearLayoutItemDetailCraft).setBackgroundResource(R.drawable.bg_list);
         } else {
            // When the pair has no recipe, the preview area is hidden.
            this.findViewById(R.id.linearLayoutItemDetailCraft).setVisibility(View.GONE);
         }

         this.craftAdapter.notifyDataSetChanged();
      }
      this.findViewById(R.id.buttonCraftExec).setEnabled(craftEnabled);
      this.findViewById(R.id.buttonMergeExec).setEnabled(craftMirrorEnabled);
   }

   @Override
   public void onItemChecked(int position) {

   }

   @Override
   public void onSameSelectClicked(int position) {

   }

   /**
    * Cancel closes the craft panel and brings back the description and action buttons; the
    * selected candidate is kept.
    */
   private void cancelActivity() {
      this.setPanelVisible(View.GONE);
   }

   /**
    * Routes child results by request code: 0 craft confirmation, 1 power-up choice, 2 power-up
    * confirmation, 3 crystal slot change, 4 dispell choice and 5 recoloring. If the game state was
    * lost while the child was open, the activity closes first.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if(!GameState.isInitialized()) {
         this.finish();
         return;
      }

      switch (requestCode) {
         case 0:
            // 錬金
            this.onCraftResult(resultCode, data);
            break;
         case 1: {
            //パワーアップ選択
            if (resultCode == Activity.RESULT_OK) {
               if(null==item) finish();

               int select = SelectStringActivity.getSelectId(data);
               // The list is built the same way as in showPowerUpSelect, so the chosen index maps
               // to the same action.
               ArrayList<GardenItem.ItemAction> types = itemList.getAvailablePowerUps(item);
               if(types.size() <= select) finish();
               GardenItem.ItemAction type = types.get(select);

               this.confirmPowerUp(type);
            }
            break;
         }
         case 2: {
            // パワーアップ実行
            if (resultCode == Activity.RESULT_OK) {
               if(null==item) finish();
               // The action comes back as its ordinal in param1, as written by confirmPowerUp.
               GardenItem.ItemAction type = GardenItem.ItemAction.values()[DialogActivity.getParam1(data)];

               //所持金チェック
               int moneyNeeded = DialogActivity.getParam2(data);
               // A cost of 0, as for damaged slot additions, skips the gold check.
               if(moneyNeeded>0 && moneyNeeded > GameState.getInstance(this).getGold()) {
                  AppUtils.showToastLong(this, R.string.msg_money_is_short, Toast.LENGTH_SHORT);
                  break;
               }
               //お金を消費
               GameState.getInstance(this).consumeGold(moneyNeeded);

               GameState.getInstance(this).save(this);

               refreshDetail();
               this.applyPowerUp(type);
            }
            break;
         }
         case 3: {
            if (resultCode == Activity.RESULT_OK) {
               // The crystal picker changed the item, so it is saved and redrawn.
               dataChanged = true;

               this.syncQuestItem();
               this.refreshDetail();
            }
            break;
         }
         case 4: {
            //解呪選択
            if (resultCode == Activity.RESULT_OK) {
               if(null==item) finish();
               int select = SelectStringActivity.getSelectId(data);
               // The picked index maps onto DispellType by position.
               switch (DispellType.values()[select]) {
                  case ITEM: dispellByItem(); break;
                  case MONEY: dispellByMoney(); break;
               }
            }
            break;
         }
         case 5: {
            //アイテム色替え
            if(resultCode==RESULT_OK) {
               // Only a toast naming the coloring crystal is shown.
               String itemName = ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.COLORING_CRYSTAL);
               String msg = AppUtils.formatStringResourceArg(this, R.string.dye_color_update, itemName);
               AppUtils.showToastShort(this, msg, Toast.LENGTH_SHORT);
            }
            break;
         }
      }
   }

   /**
    * Back returns RESULT_CANCELED with update telling whether anything changed, so the caller can
    * skip reloading.
    */
   @Override
   public void onBackPressed() {
      Intent intent = new Intent();
      putUpdate(intent, dataChanged);
      this.setResult(RESULT_CANCELED, intent);

      super.onBackPressed();
   }

   /**
    * Ignores taps while the activity is not in front or the item's holder is working, then
    * dispatches by view id; unknown ids go to CharActivity.
    */
   @Override
   public void onClick(View view) {
      if(!this.checkForeground()) return;
      if(this.isBusy()) return;
      if(null==view) return;

      switch(view.getId()) {
         case R.id.buttonSlot1:
         case R.id.buttonSlot2:
         case R.id.buttonSlot3:
         case R.id.buttonSlot4:
         case R.id.buttonSlot5:
            this.openSlotSelect(indexOfSlot(view.getId()));
            break;
         case R.id.buttonCraft:
            this.startCraft();
            break;
         case R.id.buttonCraftExec:
            this.tryCraft(false);
            break;
         case R.id.buttonMergeExec:
            this.tryCraft(true);
            break;
         case R.id.buttonCancel:
            this.cancelActivity();
            break;
         case R.id.buttonPowerUp:
            this.showPowerUpSelect();
            break;
         case R.id.buttonDispell:
            this.dispell();
            break;
         case R.id.buttonColor:
            this.showColorCopy();
            break;
         case R.id.buttonOpen:
            this.openTreasure();
            break;
         default:
            super.onClick(view);
            break;
      }
   }

   /**
    * Asks the player to confirm opening the box for 500 gold, under dialog id 2.
    */
   private void openTreasure() {
      MessageDialog.createFromText(this, 2, this, String.format(getString(R.string.item_msg_open_treasure), 500));
   }

   /**
    * Runs after that confirmation and returns early when hasEnoughGold is false. Otherwise it
    * saves, resets the box's state and closes with update set.
    */
   private void openTreasureBox() {
      //所持金チェック
      if(!GameState.getInstance(this).hasEnoughGold(this, 500L)) {
         return;
      }
      GameState.getInstance(this).save(this);

      item.resetState();
      this.syncQuestItem();

      // The warehouse weight is recalculated after the reset; the returned value is not kept here.
      GameState.getInstance(this).getItemWarehouse().calculateWeight();

      Intent intent = new Intent();
      putUpdate(intent, true);
      this.setResult(RESULT_CANCELED, intent);

      AppUtils.showToastLong(this, R.string.item_msg_open_treasure_box, Toast.LENGTH_SHORT);

      this.finish();
   }

   private void startCraft() {
      this.setPanelVisible(View.VISIBLE);
   }

   /**
    * Lists the available power-ups by name and level, where the level is abs(wear.state) + 1, and
    * opens the picker under request code 1; nothing opens when the list is empty.
    */
   private void showPowerUpSelect() {
      ArrayList<GardenItem.ItemAction> types = itemList.getAvailablePowerUps(item);
      if(types.size() == 0) {
         return;
      }

      ArrayList<String> names = new ArrayList<>();
      for(GardenItem.ItemAction type : types) {
         names.add(String.format(AppUtils.getStringArrayItem(this, R.array.select_powerup_format, type.ordinal()),
               itemList.getPowerUpName(type),
               Math.abs(item.wear.state) + 1));
      }

      Intent intent = new Intent(this, SelectStringActivity.class);
      SelectStringActivity.putTitle(intent, R.string.item_detail_powerup_select_title);
      SelectStringActivity.putStringArray(intent, names);
      SelectStringActivity.putType(intent, ModeListAdapter.ViewMode.POWER_UP);

      this.startActivityForResult(intent, 1);
   }

   /**
    * Passes the item's slot index to the color copy screen under request code 5.
    */
   private void showColorCopy() {
      Intent intent = new Intent(this, ItemColorCopyActivity.class);
      ItemColorCopyActivity.putItemId(intent, item.slotIndex);
      this.startActivityForResult(intent, 5);
   }

   /**
    * With a dispell crystal in the warehouse, the player picks crystal or gold; without one, the
    * gold dialog opens directly.
    */
   private void dispell() {
      if(GameState.getInstance(this).itemWarehouse.hasAvailable(GardenItem.ItemId.DISPELL_CRYSTAL)) {
         ArrayList<String> types = new ArrayList<>();
         String msg = String.format(getString(R.string.item_dispell_by_item), ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.DISPELL_CRYSTAL));
         types.add(msg);
         types.add(getString(R.string.item_dispell_by_money));

         Intent intent = new Intent(this, SelectStringActivity.class);
         SelectStringActivity.putTitle(intent, R.string.item_dispell_title);
         SelectStringActivity.putStringArray(intent, types);
         SelectStringActivity.putType(intent, ModeListAdapter.ViewMode.DISPELL);

         this.startActivityForResult(intent, 4);
      } else {
         dispellByMoney();
      }
   }

   /**
    * Builds the gold dispell prompt with the cost from item.info.getMaxValue(); boosted items get
    * an extra line because they are removed after dispelling.
    */
   private void dispellByMoney() {
      MessageDialog mdlg = new MessageDialog(0);
      String msg = String.format(getString(R.string.item_dispell_by_money_format),
         this.item.getName(),
         AppUtils.formatNumber(item.info.getMaxValue()));
      if(this.item.isBoosted()) {
         msg += String.format(getString(R.string.item_dispell_by_money_broken), item.getName());
      }
      msg += getString(R.string.item_dispell_by_money_suffix);
      mdlg.setMessage(msg);
      mdlg.setStyle(MessageDialog.DialogStyle.NORMAL);
      mdlg.show(this, this);
   }

   /**
    * The cost equals the item's max value, and with enough gold the curse is lifted and saved. A
    * boosted item is then taken off every party member and deleted, and the activity closes with
    * update set because the item is gone.
    */
   private void dispellByMoneyConfirmed() {
      GameState gameState = GameState.getInstance(this);
      if(gameState.hasEnoughGold(this, this.item.info.getMaxValue())) {
         gameState.save(this);

         //解呪
         this.item.cursed = false;
         this.dataChanged = true;

         this.syncQuestItem();
         this.refreshDetail();
         this.refreshButtons();

         if(this.item.isBoosted()) {
            //所持してたら外す
            for(PartyMember p:gameState.characterStore.getCharacters()) {
               p.removeEquipItem(this.item.slotIndex);
            }
            gameState.itemWarehouse.deleteItem(this.item, true);

            //自動的にアイテム一覧に戻る
            Intent intent = new Intent();
            putUpdate(intent, true);
            this.setResult(RESULT_CANCELED, intent);
            this.finish();
         }
      }
   }

   private void dispellByItem() {
      MessageDialog mdlg = new MessageDialog(1);
      mdlg.setMessage(String.format(getString(R.string.item_dispell_by_item_format),
         this.item.getName(),
         ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.DISPELL_CRYSTAL)));
      mdlg.setStyle(MessageDialog.DialogStyle.NORMAL);
      mdlg.show(this, this);
   }

   private void dispellByItemConfirmed() {
      GameState game = GameState.getInstance(this);
      // One crystal is removed and the curse lifted; this path does not delete boosted items.
      game.itemWarehouse.removeItemsOfType(GardenItem.ItemId.DISPELL_CRYSTAL, 1);

      this.item.cursed = false;
      dataChanged = true;

      this.syncQuestItem();
      this.refreshDetail();
      this.refreshButtons();
   }

   /**
    * Maps a slot button id to its index from 0 to 4; an unknown id falls back to slot 0.
    */
   private int indexOfSlot(int id) {
      for(int i=0;i<slotButtonIds.length;i++) {
         if(slotButtonIds[i] == id) {
            return i;
         }
      }
      return 0;
   }

   //=============================================================================
   //
   // ライフサイクルイベントハンドラ
   //
   //-----------------------------------------------------------------------------
   @Override
   protected void onPause() {
      super.onPause();

   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * The result is set to RESULT_CANCELED up front, so an early finish, such as a missing game
    * state or item, reports no change.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before setContentView because Android requires window features to be requested
      // first.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setResult(RESULT_CANCELED);
      setContentView(R.layout.item_detail);

      if(!GameState.isInitialized()) {
         this.finish();
         return;
      }

      this.setUp();
   }

}
