/*
 * Runs the garden map editor. onPartSelected receives a tapped cell with its coordinates and acts
 * on it according to the current EditMode (dowse, buy land or move an object). In NONE mode it
 * opens a command popup for that cell. The popup choice, read in onDismissed, opens message
 * dialogs or selection screens. Their answers return through onDialogResult (dialog ids 0–9) and
 * onActivityResult (request codes 0–3), which change the cell, the warehouse and the gold.
 * selectedParts is the cell these follow-up steps act on, and dialogOpen blocks further taps until
 * a flow ends. A thread started in onResume redraws the map every 500 ms until onPause.
 */
package jp.valsadex.app.gardendiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.valsadex.crypto.AppPrefs;

/**
 * Implements several callback interfaces so that popups, dialogs and selection screens all report
 * back to this activity, which then routes each answer by its dialog id or request code.
 */
public class MapEditActivity extends AdSupportActivity implements DialogInterface.OnDismissListener, View.OnTouchListener,
  SelectStringActivity.SelectionFilter, MessageDialog.ResultListener, DowsingDialog.OnFinishListener, LoveTouchDialog.DismissCallback,
  BasePopup.DismissListener, ValueListener2 {

  /**
   * Sized to the garden map's width and height and redrawn by gardenMap.drawMap; mapView receives
   * it as its mini map bitmap, and redrawMap also copies it onto the mini map canvas.
   */
  private Bitmap mapBitmap;
  /**
   * Backing bitmap of miniMapCanvas and the image shown in miniMapView; redrawMap rebuilds it
   * completely on every call.
   */
  private Bitmap miniMapBitmap;
  private Canvas miniMapCanvas;
  private ImageView miniMapView;
  private MapView mapView;
  private TextView objectInfoView;
  private TextView partsInfoView;
  /**
   * Cell picked by the last tap in NONE mode; the item, put, move, love, break and dig steps all
   * act on it, and onActivityResult finishes the activity if it is still null.
   */
  private MapCell selectedParts = null;
  /**
   * Set when a dialog or selection flow starts; while true, onPartSelected ignores taps. It is
   * cleared at the end of onDialogResult and onActivityResult, except on the branches that return
   * early because another dialog follows.
   */
  private boolean dialogOpen = false;
  /**
   * Controls how onPartSelected treats a tap: NONE opens the command popup, while DOWSING,
   * BUY_LAND and MOVE act on the tapped cell directly.
   */
  private enum EditMode {
    NONE,
    MOVE,
    BUY_LAND,
    DOWSING,
    MAX
  }
  private EditMode mode = EditMode.NONE;
  // true while the view refresh thread should keep running
  private volatile boolean paused = false;
  // the refresh thread started by the latest onResume; older threads stop when they see another
  private volatile Thread refreshThread;
  private Handler handler = new Handler();
  private ActionMenuPopup commandPopup;
  /**
   * Set by resetMap and updateMiniMapIfTicked; onPause writes the map only when the activity is
   * finishing and this flag is true.
   */
  private boolean needsSave = false;
  private GameState gameData;
  /**
   * Set by checkPutRequirements while the put list is filtered; putObject later reads it after the
   * user confirms.
   */
  private int pendingItemIndex;
  private Paint paint = new Paint();
  /**
   * Catalog chosen in the sister command dialog; set in onDismiss, then used by onValueSelected
   * and onValueChanged when the loading dialog reports back.
   */
  private SisterCommandCatalog pendingSisterCommand;
  private SisterCommandDialog sisterCommandDialog;
  /**
   * Posted through handler by the refresh thread, so the invalidate runs on the thread that
   * created the handler (the activity's main thread), not on the background thread.
   */
  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      mapView.invalidate();
    }
  };
  /**
   * Remembers the most recent non-null object seen by updateInfoPanel, so object can fall back to
   * it when the selected cell is empty.
   */
  private MapObject lastObject = null;

  /**
   * Opens message dialog 7; a yes answer comes back through onDialogResult and calls
   * enterBuyLandMode.
   */
  private void showBuyModeConfirm() {
    String item = ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.TICKET_OF_REAL_ESTATE);
    MessageDialog.createFromText(this, 7, this, String.format(getString(R.string.garden_msg_buy_mode_start), item));
  }

  private void enterBuyLandMode() {
    mode = EditMode.BUY_LAND;
  }

  private void openSisterCommandDialog() {
    sisterCommandDialog = SisterCommandDialog.show(this, this);
  }

  /**
   * Opens input dialog 0, prefilled with the current seed count; onDialogResult treats -1 as
   * cancel, and any other value sets the seed count and rebuilds the map.
   */
  private void showAssimilateCountDialog() {
    MessageDialog dialog = new MessageDialog(0);
    dialog.setMessage("Set Assimilate Count");
    dialog.setInputMode(true);
    dialog.setDefaultInput(mapView.gardenMap.seedCount);
    dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
    dialog.show(this, this);
  }

  private void openHelp() {
    startActivity(new Intent(this, HelpActivity.class));
  }

  /**
   * Rebuilds the world, redraws both views and flags the map for saving on finish.
   */
  private void resetMap() {
    mapView.gardenMap.initWorld();
    mapView.invalidate();
    updateMiniMap();
    needsSave = true;
  }

  /**
   * Renders the cells into mapBitmap first, then composites it onto the mini map; the two steps
   * must run in this order, or the mini map would show stale cells.
   */
  private void updateMiniMap() {
    GardenMap gardenMap = mapView.gardenMap;
    gardenMap.drawMap(mapBitmap);
    redrawMap();
  }

  /**
   * Only DOWSING and BUY_LAND have an end message; for MOVE or NONE the mode is reset with no
   * toast.
   */
  private void cancelMode() {
    int msgId = 0;
    switch (mode) {
      case DOWSING:
        msgId = R.string.garden_msg_dowsing_mode_end;
        break;
      case BUY_LAND:
        msgId = R.string.garden_msg_buy_mode_end;
        break;
    }
    mode = EditMode.NONE;
    if (msgId != 0) {
      AppUtils.showToastLong(this, msgId, 0);
    }
  }

  /**
   * The message to show comes from useItem on the cell, and the cell view is refreshed before the
   * toast.
   */
  private void applyItem(GardenItem.ItemId item) {
    String msg = selectedParts.useItem(this, item);
    selectedParts.refreshView(this);
    AppUtils.showToastShort(this, msg, 0);
  }

  /**
   * Marks the object watered, then shows two toasts: a fixed message and a randomly picked line
   * from love_result_format, both formatted with the object's name.
   */
  private void showLoveResult(MapObject object) {
    object.watered = true;
    String name = object.getName();
    String msg = AppUtils.formatStringResourceArg(this, R.string.garden_love_object_format, name);
    AppUtils.showToastShort(this, msg, 0);
    msg = String.format(AppUtils.randomStringArrayItem(this, R.array.love_result_format), name);
    AppUtils.showToastShort(this, msg, 0);
  }

  /**
   * Does nothing on a cell that is already dowsed. If a rod is in stock, one is removed, the cell
   * starts dowsing, and the toast says either not found (ground type NONE) or the secret's name.
   * Afterwards a character dialog 9 (whose answer ends the mode) opens if the map is solid, or if
   * count was exactly 1. Example: with one rod, it is used up, the cell is dowsed and the
   * no-more-rod message names the rod. With zero rods nothing is consumed, but the solid check
   * still runs.
   */
  private void useDowsingRod(MapCell parts) {
    int rid;
    if (!parts.isDowsing()) {
      GameState gameData = GameState.getInstance(this);
      GardenItem.ItemId item = GardenItem.ItemId.DOWSING_ROD;
      ItemList items = gameData.getItemWarehouse();
      int count = items.countOfType(item);
      rid = 0;
      String itemName = ItemManager.getInstance(this).getItemNameByStone(item);
      if (count > 0) {
        items.removeItemsOfType(item, 1);
        int format = 0;
        if (parts.isGroundType(MapCell.GroundType.NONE)) {
          format = R.string.garden_msg_dowsing_mode_not_found;
        } else {
          format = R.string.garden_msg_dowsing_mode_dowsing;
        }
        parts.startDowsing(this);
        String secret_name = MapCell.getSecretName(this, parts.groundType);
        String msg = AppUtils.formatStringResourceArg(this, format, secret_name);
        AppUtils.showToastShort(this, msg, 0);
      }
      refreshViews();

      // digging holds the rod name only for the no-more-rod message; the solid-map message is
      // formatted with it unchanged.
      String digging = "";
      if (mapView.gardenMap.isSolid()) {
        rid = R.string.garden_msg_dowsing_mode_no_more_dowsing;
      } else if (count == 1) {
        rid = R.string.garden_msg_dowsing_mode_no_more_rod;
        digging = ItemManager.getInstance(this).getItemNameByStone(item);
      }
      if (rid != 0) {
        MessageDialog.createCharacterFromText(this, 9, this, AppUtils.formatStringResourceArg(this, rid, digging));
      }
    }
  }

  /**
   * Exchanges the objects of the two cells, so moving to an empty cell leaves selectedParts empty.
   * Both cells are refreshed before the map is invalidated.
   */
  private void swapPartsObject(MapCell map) {
    MapObject object = map.mapObject;
    map.mapObject = selectedParts.mapObject;
    map.refreshView(this);
    selectedParts.mapObject = object;
    selectedParts.refreshView(this);
    mapView.invalidate();
  }

  /**
   * Skips cells already being searched. Otherwise it refuses cells where canSpread is false, then
   * pays with a real-estate ticket if one is held, or else with the soil's gold price. Only a
   * successful payment starts searching the cell. Whatever the result, a toast is shown and the
   * views are refreshed. Once the map is full, character dialog 9 opens, and its answer ends buy
   * mode.
   */
  private void buyLand(MapCell parts_mapView, int where_x, int where_y) {
    if (!parts_mapView.isSearching()) {
      if (!mapView.gardenMap.canSpread(where_x, where_y)) {
        AppUtils.showToastLong(this, R.string.garden_msg_buy_mode_cannot_buy, 0);
      } else {
        GameState gameData = GameState.getInstance(this);
        GardenItem.ItemId item = GardenItem.ItemId.TICKET_OF_REAL_ESTATE;
        ItemList items = gameData.getItemWarehouse();
        int count = items.countOfType(item);
        String msg;
        long gold = parts_mapView.getSoilData().price;
        String itemName = "";
        int format;
        if (count > 0) {
          items.removeItemsOfType(item, 1);
          itemName = ItemManager.getInstance(this).getItemNameByStone(item);
          format = R.string.garden_msg_buy_mode_buy_format_by_ticket;
          parts_mapView.startSearching(this);
        } else {
          // consumeGold returns false when gold is short; game data is saved only on the gold
          // path, after a successful charge.
          if (!gameData.consumeGold(gold)) {
            format = R.string.msg_money_is_short;
          } else {
            gameData.save(this);
            itemName = AppUtils.formatNumber(gold);
            format = R.string.garden_msg_buy_mode_buy_format__by_money;
            parts_mapView.startSearching(this);
          }
        }
        msg = AppUtils.formatStringResourceArg(this, format, itemName);
        AppUtils.showToastShort(this, msg, 0);
        refreshViews();
        if (mapView.gardenMap.isFull()) {
          MessageDialog.createCharacterFromResource(this, 9, this, R.string.garden_msg_buy_mode_all_purchased);
        }
      }
    }
  }

  /**
   * The destination must already be searched. A swap happens if the destination is empty and
   * accepts the moving object's placement type. It also happens if the destination holds a movable
   * object and each cell accepts the other's placement type. Failing that, dropping onto a STORAGE
   * object turns the moved object into its item (sameItemId) when the warehouse can take the
   * item's weight, and clears the source cell. Objects with sameItemId 0 cannot be stored.
   */
  private void movePart(MapCell destination) {
    if (!destination.isSearching()) {
      AppUtils.showToastLong(this, R.string.garden_move_not_mine_land, 0);
      return;
    }
    MapObject object = selectedParts.mapObject;
    if ((destination.mapObject == null && destination.matchesPlacement(object.data.putPartsType))
        || (destination.mapObject != null && destination.mapObject.canMoveParts()
            && destination.matchesPlacement(object.data.putPartsType)
            && selectedParts.matchesPlacement(destination.mapObject.data.putPartsType))) {
      swapPartsObject(destination);
      return;
    }
    // From here, msgId is the failure shown by the final toast: warehouse over weight, or a move
    // onto something that is not storage.
    int msgId;
    if (destination.mapObject != null && destination.mapObject.isType(MapObjectData.ObjectType.STORAGE)) {
      if (selectedParts.mapObject.data.sameItemId == 0) {
        msgId = R.string.garden_msg_store_storage_cannot;
        String msg = AppUtils.formatStringResourceArg(this, msgId, selectedParts.mapObject.getName());
        AppUtils.showToastShort(this, msg, 0);
        return;
      }
      int item_id = selectedParts.mapObject.data.sameItemId;
      if (GameState.getInstance(this).itemWarehouse.canAddWeight((long) ItemManager.getInstance(this).getItem(item_id).weight)) {
        GardenItem item = selectedParts.mapObject.createDrop();
        GameState.getInstance(this).itemWarehouse.addItem(item);
        msgId = R.string.garden_msg_store_storage;
        String msg = AppUtils.formatStringResourceArg(this, msgId, selectedParts.mapObject.getName());
        AppUtils.showToastShort(this, msg, 0);
        selectedParts.removeObject(this);
        mapView.invalidate();
        return;
      }
      msgId = R.string.quest_stock_item_failed;
    } else {
      msgId = R.string.garden_move_can_not;
    }
    AppUtils.showToastLong(this, msgId, 0);
  }

  /**
   * Both bitmaps are sized to the map, and mapBitmap is drawn before mapView gets it. The saved
   * view origin defaults to three cells up and left of home, so the 7×7 window centres on home.
   * Example: home (10,10) gives origin (7,7), covering 7–13, with home at offset 3. The selection
   * defaults to home itself.
   */
  private void initViews() {
    TitleBar.hideTitleImages(this);
    gameData = GameState.getInstance(this);
    GardenMap gardenMap = GardenMap.getInstance(this);

    mapBitmap = Bitmap.createBitmap(gardenMap.width, gardenMap.height, AppUtils.bitmapConfig());
    miniMapBitmap = Bitmap.createBitmap(gardenMap.width, gardenMap.height, AppUtils.bitmapConfig());
    miniMapCanvas = new Canvas(miniMapBitmap);
    miniMapView = (ImageView) findViewById(R.id.imageViewMiniMap);
    miniMapView.setImageBitmap(miniMapBitmap);

    gardenMap.drawMap(mapBitmap);
    mapView = (MapView) findViewById(R.id.imageViewMap);
    mapView.setMiniMapBitmap(mapBitmap);
    mapView.setMapData(AppUtils.getPrefInt(this, "MapEditActivity.pos.x", GardenMap.getInstance(this).homePos.x - 3),
                       AppUtils.getPrefInt(this, "MapEditActivity.pos.y", GardenMap.getInstance(this).homePos.y - 3),
        7, 7, gardenMap);
    mapView.selectPoint.x = AppUtils.getPrefInt(this, "MapEditActivity.pos.sel.x", GardenMap.getInstance(this).homePos.x);
    mapView.selectPoint.y = AppUtils.getPrefInt(this, "MapEditActivity.pos.sel.y", GardenMap.getInstance(this).homePos.y);

    partsInfoView = (TextView) findViewById(R.id.textViewParts);
    partsInfoView.setOnTouchListener(this);
    objectInfoView = (TextView) findViewById(R.id.textViewObject);

    // Dismissing the popup calls onDismissed, which reads the button that was clicked.
    commandPopup = new ActionMenuPopup(this, R.layout.popup_garden_command);
    commandPopup.setDismissListener(this);

    // redrawMap reads mapView's position, so it must run after setMapData.
    redrawMap();
    updateInfoPanel();
  }

  /**
   * Shows confirm dialog 2 with the chosen object's name; a yes answer calls putObject, which
   * builds from pendingItemIndex rather than from itemIndex.
   */
  private void confirmPutObject(int itemIndex) {
    MapObjectData data = MapObjectTable.getObject(itemIndex);
    String msg = String.format(getString(R.string.garden_put_object_dialog_format), data.getName());
    MessageDialog dialog = new MessageDialog(2);
    dialog.setMessage(msg);
    dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
    dialog.show(this, this);
  }

  /**
   * Synchronized on the activity. It clears the canvas to black, fills the visible window area in
   * translucent yellow, then draws mapBitmap with that same paint, so the paint's 0x60 alpha also
   * applies to the map image. The +1 widens the rectangle by one unit to the right and bottom.
   */
  private void redrawMap() {
    synchronized (this) {
      paint.setAntiAlias(false);
      paint.setDither(false);
      miniMapCanvas.drawARGB(255, 0, 0, 0);
      paint.setColor(0x60FFFF00);
      miniMapCanvas.drawRect(mapView.mapX, mapView.mapY,
                                mapView.mapX + mapView.getViewWidth() + 1, mapView.mapY + mapView.getViewHeight() + 1,
                                paint);
      miniMapCanvas.drawBitmap(mapBitmap, 0, 0, paint);
      miniMapView.invalidate();
    }
  }

  /**
   * The hammer and the shovel leave this method at once, into break confirmation or the dig
   * animation, without consuming anything here. Any other item has one unit removed by the ordinal
   * of its id. A ticket marks the cell as searched. A dowsing rod opens DowsingDialog and leaves
   * dialogOpen set until onFinish. Other items apply their bonus to the cell, if they have one.
   */
  private void useItem(int itemId) {
    ItemInfo item = ItemManager.getInstance(this).getItem(itemId);
    GardenItem.ItemId stone = GardenItem.itemAt(itemId);
    switch (stone) {
      case CRUSH_HAMMER:
        confirmBreak();
        return;
      case DIGGING_SHOVEL:
        startDigAnimation();
        return;
    }
    GameState gameData = GameState.getInstance(this);
    ItemList items = gameData.itemWarehouse;
    // GardenItem.ItemId.values()[itemId] requires itemId to be a valid ordinal of the enum, or
    // this throws.
    items.removeItemsOfType(GardenItem.ItemId.values()[itemId], 1);
    String msg = AppUtils.formatStringResourceArg(this, R.string.garden_use_item_format, item.getName());
    AppUtils.showToastShort(this, msg, 0);
    switch (stone) {
      case TICKET_OF_REAL_ESTATE:
        selectedParts.searching = true;
        selectedParts.refreshView(this);
        refreshViews();
        AppUtils.showToastLong(this, R.string.garden_purchased_land, 0);
        dialogOpen = false;
        break;
      case DOWSING_ROD:
        DowsingDialog.show(this, this, selectedParts);
        break;
      default:
        if (item.hasBonus()) {
          applyItem(stone);
        }
        dialogOpen = false;
        break;
    }
    refreshViews();
    updateMiniMap();
  }

  /**
   * Stores the view origin and the selection under the keys that initViews reads back; commit
   * writes them synchronously.
   */
  private void savePosition() {
    SharedPreferences.Editor edit = AppPrefs.AppPreferences(getApplicationContext()).edit();
    edit.putInt("MapEditActivity.pos.x", mapView.getPos().x);
    edit.putInt("MapEditActivity.pos.y", mapView.getPos().y);
    edit.putInt("MapEditActivity.pos.sel.x", mapView.selectPoint.x);
    edit.putInt("MapEditActivity.pos.sel.y", mapView.selectPoint.y);
    edit.commit();
  }

  /**
   * Serves as the GARDEN_PUT selection filter and records the id as pendingItemIndex. For built
   * objects (sameItemId 0), each material Point2 is an item id in x (0 is skipped) and a count in
   * y. Then the gold must cover the price. Example: material (5,3) with 2 of item 5 available is
   * rejected as insufficient. Objects with a nonzero sameItemId pass without checks.
   */
  private boolean checkPutRequirements(int item) {
    pendingItemIndex = item;
    GameState gameData = GameState.getInstance(this);
    MapObjectData data = MapObjectTable.objects.get(item);
    if (data.sameItemId == 0) {
      for (Point2 m : data.materials) {
        if (m.x != 0) {
          int available = gameData.itemWarehouse.countAvailable(m.x);
          if (m.y > available) {
            AppUtils.showToastLong(getApplicationContext(), R.string.garden_insufficient_item, 0);
            return false;
          }
        }
      }
      if (gameData.getGold() >= data.price) {
        return true;
      } else {
        AppUtils.showToastLong(getApplicationContext(), R.string.msg_money_is_short, 0);
        return false;
      }
    } else {
      return true;
    }
  }
  /**
   * Advances the map clock by one hour and redraws the mini map only when tickHour returns 0; the
   * map is flagged for saving and invalidated on every call.
   */
  private void updateMiniMapIfTicked() {
    if (mapView.gardenMap.tickHour() == 0) {
      updateMiniMap();
    }
    needsSave = true;
    mapView.invalidate();
  }

  /**
   * The object is marked watered before LoveTouchDialog opens; its outcome arrives in onResult.
   */
  private void openLoveDialog() {
    MapObject object = selectedParts.mapObject;
    if (object == null) {
      return;
    }
    object.markWatered();
    selectedParts.refreshView(this);
    LoveTouchDialog dialog = new LoveTouchDialog(object);
    dialog.show(this, this);
  }

  /**
   * Opens the colour screen with request code 3, passing the cell's tile value; a RESULT_OK answer
   * refreshes the views.
   */
  private void openColorDialog() {
    Intent intent = new Intent(this, MapObjectColorActivity.class);
    MapObjectColorActivity.setPartsXy(intent, selectedParts.getTileValue());
    startActivityForResult(intent, 3);
  }

  /**
   * Uses the cell currently selected in mapView; empty cells open no dialog. Dialog 1 asks to sell
   * at the object's data price.
   */
  private void showSaleDialog() {
    MapCell selectMap = mapView.getSelectParts();
    if (selectMap.mapObject == null) {
      return;
    }

    MapObject object = selectMap.mapObject;
    String msg = String.format(getString(R.string.garden_dialog_sale_format),
        object.getData().getName(), AppUtils.formatNumber((long) object.getData().price));

    MessageDialog dialog = new MessageDialog(1);
    dialog.setMessage(msg);
    dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
    dialog.show(this, this);
  }

  /**
   * Credits the object's price and saves the game before clearing the cell; the name in the toast
   * comes from the object after it has been detached.
   */
  private void sellPart() {
    MapCell selectMap = mapView.getSelectParts();
    GameState.getInstance(this).addGold(selectMap.mapObject.getData().price);
    GameState.getInstance(this).save(this);
    MapObject seeds = selectMap.mapObject;
    selectMap.mapObject = null;
    selectMap.refreshView(this);
    refreshViews();
    String msg = AppUtils.formatStringResourceArg(this, R.string.garden_sale_format, seeds.getName());
    AppUtils.showToastShort(this, msg, 0);
  }

  /**
   * Package-visible so that other classes holding this activity can redraw the map and info panel.
   */
  void refreshViews() {
    mapView.invalidate();
    updateInfoPanel();
  }

  /**
   * Built objects use up their listed materials and their price. Item-based objects instead delete
   * the first matching stored item and copy its two seeds into geneA and geneB. Neither path
   * checks stock again here; it relies on checkPutRequirements having accepted pendingItemIndex.
   * Placing STORAGE recomputes the warehouse's maximum weight, and placing a dungeon gate updates
   * the dungeon flags.
   */
  private void putObject() {
    GameState gameData = GameState.getInstance(this);
    MapObjectData data = MapObjectTable.objects.get(pendingItemIndex);
    GardenItem item = null;
    if (data.sameItemId == 0) {
      for (Point2 m : data.materials) {
        if (m.x != 0) {
          gameData.itemWarehouse.removeItems(m.x, m.y);
        }
      }
      gameData.consumeGold(data.price);
      gameData.save(this);
    } else {
      item = gameData.itemWarehouse.findFirstItem(data.sameItemId);
      gameData.itemWarehouse.deleteItem(item, true);
    }

    MapObject object = MapObject.createWithType(pendingItemIndex);
    if (item != null) {
      object.geneA = item.seed;
      object.geneB = item.seed2;
    }
    selectedParts.mapObject = object;
    selectedParts.refreshView(this);
    refreshViews();
    switch (object.getData().objectType) {
      case STORAGE:
        gameData.itemWarehouse.setMaxWeight((long) mapView.gardenMap.storageCapacity());
        break;
      case DUNGEONS_GATE:
        DungeonManager.getInstance(this).updateAddedFlags((Quest2) null);
        break;
      default:
        break;
    }
    String msg = String.format(getString(R.string.garden_format_put_item), data.getName());
    AppUtils.showToastShort(getApplicationContext(), msg, 0);
  }

  /**
   * Needs an object on the cell; only then is one hammer used, and a 3000 ms animation dialog 5
   * plays, which calls breakObject when it ends.
   */
  private void startCrushAnimation() {
    if (selectedParts.mapObject == null) {
      AppUtils.showToastLong(this, R.string.garden_msg_dowsing_mode_not_found, 0);
      return;
    }
    GameState gameData = GameState.getInstance(this);
    gameData.itemWarehouse.removeItemsOfType(GardenItem.ItemId.CRUSH_HAMMER, 1);
    MessageDialog dialog = new MessageDialog(5);
    dialog.setMessage(getString(R.string.garden_breaking));
    dialog.showAnimationDialog(this, R.drawable.animation_crush, 3000L, this);
  }

  /**
   * Removes the object and, for STORAGE, recomputes the warehouse capacity from the map
   * afterwards, so that the removed storage no longer counts.
   */
  private void breakObject() {
    MapObject object = selectedParts.mapObject;
    if (object == null) {
      return;
    }
    selectedParts.mapObject = null;
    selectedParts.refreshView(this);
    refreshViews();
    if (object.data.objectType == MapObjectData.ObjectType.STORAGE) {
      gameData.itemWarehouse.setMaxWeight((long) mapView.gardenMap.storageCapacity());
    }
    String msg = AppUtils.formatStringResourceArg(this, R.string.garden_break_object_format, object.getData().getName());
    AppUtils.showToastShort(this, msg, 0);
  }

  /**
   * With an empty cell no dialog will answer, so dialogOpen is cleared here; otherwise confirm
   * dialog 3 opens, and yes leads to the crush animation.
   */
  private void confirmBreak() {
    MapCell selectMap = mapView.getSelectParts();
    if (selectMap.mapObject == null) {
      dialogOpen = false;
      return;
    }
    String msg = String.format(getString(R.string.garden_break_object_dialog_format), selectMap.mapObject.getData().getName());
    MessageDialog dialog = new MessageDialog(3);
    dialog.setMessage(msg);
    dialog.setStyle(MessageDialog.DialogStyle.NORMAL);
    dialog.show(this, this);
  }

  /**
   * Plays a 3000 ms animation dialog 6; its result calls digGround.
   */
  private void startDigAnimation() {
    MessageDialog dialog = new MessageDialog(6);
    dialog.setMessage(getString(R.string.garden_digging));
    dialog.showAnimationDialog(this, R.drawable.animation_dig, 3000L, this);
  }

  /**
   * digUpSecret runs on selectedParts with true as its flag, and then the views are refreshed.
   */
  private void digGround() {
    AppUtils.showToastLong(this, R.string.garden_dig_ground, 0);
    selectedParts.digUpSecret(this, true);
    refreshViews();
  }

  /**
   * The cell's getTime value is shown in the purchase message; confirming returns to
   * onActivityResult with request code 0.
   */
  private void showBuyDialog() {
    MapCell selectMap = mapView.getSelectParts();
    DialogActivity.startForResult(this,
                                  DialogActivity.createMessageIntent(this, String.format(getString(R.string.garden_dialog_buy), selectMap.getTime())), 0);
  }

  /**
   * The same getTime value is the cost passed to hasEnoughGold; when that check fails nothing
   * changes, and otherwise the game is saved and the cell starts searching.
   */
  private void purchaseLand() {
    MapCell selectMap = mapView.getSelectParts();
    long goldCount = selectMap.getTime();
    if (!GameState.getInstance(this).hasEnoughGold(this, goldCount)) {
      return;
    }
    GameState.getInstance(this).save(this);
    selectMap.startSearching(this);
    refreshViews();
  }

  /**
   * The cell collects the ids of usable items, which are sorted before their names are built, so
   * the two lists stay index-aligned. Request code 1 returns the chosen id to useItem.
   */
  private void showItemSelection() {
    ArrayList<Integer> indices = new ArrayList<>();
    ArrayList<String> items = new ArrayList<>();
    selectedParts.collectUsableItems(this, indices, null);
    ItemManager.sortIds(indices);
    items.clear();
    ItemManager itemManager = ItemManager.getInstance(this);
    for (Integer i : indices) {
      ItemInfo item = itemManager.getItem(i);
      items.add(item.getName());
    }
    Intent intent = new Intent(this, SelectStringActivity.class);
    SelectStringActivity.putTitle(intent, R.string.garden_select_use);
    SelectStringActivity.putStringArray(intent, items);
    SelectStringActivity.putIntegerArray(intent, indices);
    SelectStringActivity.putType(intent, ModeListAdapter.ViewMode.GARDEN_ITEM);
    startActivityForResult(intent, 1);
  }

  private void startMoveMode() {
    mode = EditMode.MOVE;
    AppUtils.showToastLong(this, R.string.garden_move_select_place, 0);
  }

  /**
   * The first pass offers placeable objects (flagPutParts). Secret-type objects need the cell
   * already dowsed with a matching ground type; others need a matching placement type. STORAGE is
   * skipped once 10 exist. The second pass adds item-based objects whose item is in the warehouse
   * and whose placement matches. The names and ids are built in parallel and filtered through
   * accept.
   */
  private void showPutSelection() {
    ArrayList<Integer> indices = new ArrayList<>();
    ArrayList<String> items = new ArrayList<>();
    for (MapObjectData data : MapObjectTable.objects) {
      boolean add = false;
      if (data.objectType == MapObjectData.ObjectType.STORAGE) {
        if (mapView.gardenMap.countStorage() >= 10) {
          continue;
        }
      }
      if (data.flagPutParts) {
        if (data.secretType != MapCell.GroundType.NONE) {
          if (selectedParts.dowsing && selectedParts.groundType == data.secretType) {
            add = true;
          }
        } else {
          add = selectedParts.matchesPlacement(data.putPartsType);
        }
      }
      if (add) {
        indices.add(data.typeId);
        items.add(data.getName());
      }
    }

    for (MapObjectData data: MapObjectTable.objects) {
      if (data.sameItemId != 0) {
        if (gameData.itemWarehouse.hasItemOfType(data.sameItemId)) {
          if (selectedParts.matchesPlacement(data.putPartsType)) {
            indices.add(data.typeId);
            items.add(data.getName());
          }
        }
      }
    }

    Intent intent = new Intent(this, SelectStringActivity.class);
    SelectStringActivity.putTitle(intent, R.string.garden_select_put);
    SelectStringActivity.putStringArray(intent, items);
    SelectStringActivity.putIntegerArray(intent, indices);
    SelectStringActivity.putType(intent, ModeListAdapter.ViewMode.GARDEN_PUT);
    SelectStringActivity.putFilter(intent, this);
    startActivityForResult(intent, 2);
  }

  /**
   * Refuses when no rod is held or the map is solid; otherwise dialog 8 asks to start, and yes
   * sets DOWSING mode.
   */
  private void startDowsingMode() {
    boolean ok = !mapView.gardenMap.isSolid();
    GameState gameData = GameState.getInstance(this);
    int n = gameData.getItemWarehouse().countOfType(GardenItem.ItemId.DOWSING_ROD);
    if (n == 0 || !ok) {
      ItemInfo item = ItemManager.getInstance(this).getItemByStone(GardenItem.ItemId.DOWSING_ROD);
      AppUtils.showToastFormatted(this, R.string.garden_msg_dowsing_mode_no_dowsing_lod, item.getName(), 0);
      return;
    }
    String item = ItemManager.getInstance(this).getItemNameByStone(GardenItem.ItemId.DOWSING_ROD);
    MessageDialog.createFromText(this, 8, this, String.format(getString(R.string.garden_msg_dowsing_mode_start), item));
  }

  /**
   * Called when DowsingDialog finishes; this starts dowsing on the selected cell and releases the
   * tap block set during useItem.
   */
  @Override
  public void onFinish() {
    selectedParts.startDowsing(this);
    refreshViews();
    dialogOpen = false;
  }

  /**
   * Dialogs 0, 7, 8 and 9 return without clearing dialogOpen. So do yes answers to 3 and 4,
   * because an animation dialog follows and its own result (5 or 6) reaches the final line.
   * Dialogs 1 and 2, and 'no' answers to 3 and 4, fall through and clear it.
   */
  @Override
  public void onDialogResult(int request, int result) {
    switch (request) {
      case 0: //オブジェクト同化の開始
        if (result != -1) {
          mapView.gardenMap.setSeedCount(result);
          resetMap();
        }
        return;
      case 1:
        if (result == R.id.buttonYes) {
          sellPart();
        }
        break;
      case 2:
        if (result == R.id.buttonYes) {
          putObject();
        }
        break;
      case 3:
        if (result == R.id.buttonYes) {
          startCrushAnimation();
          return;
        }
        break;
      case 4:
        if (result == R.id.buttonYes) {
          startDigAnimation();
          return;
        }
        break;
      case 5: {
        breakObject();
      }
      break;
      case 6:
        digGround();
        break;
      case 7:
        if (result == R.id.buttonYes) {
          enterBuyLandMode();
        }
        return;
      case 8:
        if (result == R.id.buttonYes) {
          mode = EditMode.DOWSING;
        }
        return;
      case 9:
        cancelMode();
        return;
      default:
        return;
    }
    dialogOpen = false;
  }

  /**
   * Called when LoveTouchDialog closes; the cell is refreshed either way, and the love result
   * toasts appear only when it was not cancelled.
   */
  @Override
  public void onResult(MapObject object, boolean canceled) {
    AppUtils.logDebugObject(this, "callbackLoveDialogFinished: cancel = " + canceled);
    selectedParts.refreshView(this);
    if (!canceled) {
      showLoveResult(object);
    }
  }

  /**
   * Ignored while a dialog flow is running. In the special modes the cell is handled directly; in
   * NONE mode it becomes selectedParts, and the command popup opens below the map.
   */
  public void onPartSelected(MapCell selected, int x, int y) {
    if (dialogOpen) {
      return;
    }
    switch (mode) {
      case DOWSING:
        useDowsingRod(selected);
        break;
      case BUY_LAND:
        buyLand(selected, x, y);
        break;
      case MOVE:
        // The mode is reset before the move, so a failed move also leaves move mode.
        mode = EditMode.NONE;
        movePart(selected);
        break;
      default:
        selectedParts = selected;
        commandPopup.setTarget(selected, mapView.gardenMap.canSpread(x, y));
        commandPopup.showAtBottom(mapView);
        break;
    }
  }
  /**
   * Filter for SelectStringActivity: GARDEN_PUT entries are accepted by checkPutRequirements, and
   * every other view mode is rejected.
   */
  @Override
  public boolean accept(ModeListAdapter.ViewMode view_mode, int id) {
    switch (view_mode) {
      case GARDEN_ITEM:
        break;
      case GARDEN_PUT:
        return checkPutRequirements(id);
    }
    return false;
  }

  /**
   * Value 0 from the loading dialog redraws the map and shows the result for pendingSisterCommand.
   */
  @Override
  public void onValueChanged(int value) {
    if (value == 0) {
      refreshViews();
      updateMiniMap();
      SisterCommandResultDialog.show(this, pendingSisterCommand);
    }
  }

  /**
   * Describes the selected cell. The soil name appears only for cells connected to the owned area,
   * and the secret name only after dowsing. Status defaults to good, becomes sick on disease, and
   * becomes dead for a carcass, which is checked last and so wins. The title shows occupied cells,
   * total cells and total value. In DOWSING or BUY_LAND mode the food counter shows the rod or
   * ticket count, with a matching icon and background.
   */
  public void updateInfoPanel() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(mapView.gardenMap.gameTime);
    MapCell map = mapView.gardenMap.cellAt(mapView.selectPoint.x, mapView.selectPoint.y);
    MapObject object = map.mapObject;
    if (object != null) {
      lastObject = object;
    } else {
      if (lastObject != null) {
        object = lastObject;
      }
    }
    String secretName = getString(R.string.garden_parts_info_no_check);
    if (map.isDowsing()) {
      secretName = MapCell.getSecretName(this, map.groundType);
    }
    String partsName = getString(R.string.garden_parts_info_no_check);
    if (mapView.gardenMap.isConnected(map.mapX, map.mapY)) {
      partsName = map.getSoilData().getName();
    }
    String partsInfo = String.format(getString(R.string.garden_parts_info_format), partsName, secretName);
    partsInfoView.setText(partsInfo);

    String info = "";
    String locationInfo = String.format(getString(R.string.garden_parts_info_locate_format), map.mapX, map.mapY);
    info += locationInfo;
    String paramInfo = String.format(getString(R.string.garden_parts_info_param_format),
        map.water, map.nutrient, map.bacteria);
    info += paramInfo;
    if (map.mapObject != null) {
      int idStatus = R.string.garden_object_status_good;
      if (map.mapObject.isDisease()) {
        idStatus = R.string.garden_object_status_sick;
      }
      if (map.mapObject.isCarcass()) {
        idStatus = R.string.garden_object_status_dead;
      }
      String status = getString(idStatus);
      String objectInfo = String.format(getString(R.string.garden_parts_info_format), map.mapObject.getName(), status);
      info += objectInfo;
      if (AppUtils.isDebug()) {
        objectInfo = String.format("\nHP:%3d/%3d ST:%d Day:%2d Hour:%2d", object.hp, object.maxHp, object.water, object.deadDays,
                                   object.sickDays);
        info += objectInfo;
      }
    }
    objectInfoView.setText(info);

    // The info panel also repaints the mini map so its highlight follows the current view
    // position.
    redrawMap();
    int purchaseCount = mapView.gardenMap.countOccupied();
    String title = String.format(getString(R.string.garden_title_format),
        purchaseCount, mapView.gardenMap.cellCount(), mapView.gardenMap.totalValue());
    TitleBar.setTitle(this, title);
    TitleBar.refreshGoldText(this);
    int icon = R.drawable.button_icon_food;
    int bgFood = R.drawable.bg_title;
    switch (mode) {
      case DOWSING:
      case BUY_LAND:
        GardenItem.ItemId item = GardenItem.ItemId.TICKET_OF_REAL_ESTATE;
        icon = R.drawable.button_icon_ticket;
        bgFood = R.drawable.bg_title_purchase;
        if (mode == EditMode.DOWSING) {
          item = GardenItem.ItemId.DOWSING_ROD;
          icon = R.drawable.button_icon_dowsing_rod;
          bgFood = R.drawable.bg_title_dowsing;
        }
        int count = GameState.getInstance(this).getItemWarehouse().countOfType(item);
        TextView text = (TextView) findViewById(R.id.textViewFood);
        text.setText(AppUtils.formatNumber((long) count));
        break;
      default:
        TitleBar.refreshFoodText(this);
        break;
    }
    View partsTitle = findViewById(R.id.parts_title);
    partsTitle.setBackgroundResource(bgFood);
    ImageView foodIcon = (ImageView) findViewById(R.id.imageViewFood);
    foodIcon.setImageResource(icon);
  }

  /**
   * Value 0 from the loading dialog makes the map collect messages for pendingSisterCommand.
   */
  @Override
  public void onValueSelected(int value) {
    if (value == 0) {
      mapView.gardenMap.collectMessages(pendingSisterCommand);
    }
  }

  /**
   * Dispatches on the button that closed the popup. Buy, item, put and sale set dialogOpen before
   * opening, while colour, draw, love and milk do not. Put on an occupied cell switches to move
   * mode instead.
   */
  @Override
  public void onDismissed() {
    switch (commandPopup.getClickedId()) {
      case R.id.buttonBuy:
        dialogOpen = true;
        showBuyDialog();
        break;
      case R.id.buttonColor:
        openColorDialog();
        break;
      case R.id.buttonDraw:
        if (selectedParts.mapObject != null) {
          selectedParts.mapObject.drawWater(this, selectedParts, true);
        }
        break;
      case R.id.buttonItem:
        dialogOpen = true;
        showItemSelection();
        break;
      case R.id.buttonLove:
        openLoveDialog();
        break;
      case R.id.buttonMilk:
        if (selectedParts.mapObject != null) {
          selectedParts.mapObject.milk(this, selectedParts, true);
        }
        break;
      case R.id.buttonPut:
        if (selectedParts.mapObject == null) {
          dialogOpen = true;
          showPutSelection();
          break;
        }
        startMoveMode();
        break;
      case R.id.buttonSale:
        dialogOpen = true;
        showSaleDialog();
        break;
      default:
        break;
    }
  }

  /**
   * Finishes the activity if the game state is not initialised or no cell was selected. Item use
   * and object placement return early because their own dialogs clear dialogOpen, and colour
   * results never touch it.
   */
  @Override
  protected void onActivityResult(int request_code, int result_code, Intent data) {
    super.onActivityResult(request_code, result_code, data);

    if (!GameState.isInitialized()) {
      finish();
      return;
    }
    if (selectedParts == null) {
      finish();
      return;
    }

    switch (request_code) {
      case 0: // land purchase confirmation
        if (result_code == RESULT_OK) {
          purchaseLand();
        }
        break;
      case 1: //アイテムを使う
        if (result_code == RESULT_OK) {
          useItem(SelectStringActivity.getSelectId(data));
          return;
        }
        break;
      case 2://オブジェクトを配置
        if (result_code == RESULT_OK) {
          confirmPutObject(SelectStringActivity.getSelectId(data));
          return;
        }
        break;
      case 3: // color dialog
        if (result_code == RESULT_OK) {
          refreshViews();
        }
        return;
      default:
        return;
    }
    dialogOpen = false;
  }
  /**
   * While a mode is active, Back leaves the mode instead of leaving the activity.
   */
  @Override
  public void onBackPressed() {
    if (mode != EditMode.NONE) {
      cancelMode();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must be called before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.map_edit);

    // Without initialised game state the activity closes before initViews can read it.
    if (!GameState.isInitialized()) {
      finish();
      return;
    }
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.garden, menu);
    return true;
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the icon sheet obtained through IconSheet.getInstance.
    IconSheet.getInstance(this).release();
  }

  /**
   * Expects the dismissed dialog to be the sister command dialog. Only the execute button
   * continues: the catalog is kept, and a loading dialog with id 0 reports back through
   * onValueSelected and onValueChanged.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    SisterCommandDialog parent = (SisterCommandDialog) dialog;
    if (parent.getClickedId() != R.id.buttonExecute) {
      return;
    }
    pendingSisterCommand = parent.getCatalog();
    final LoadingDialog dlg = new LoadingDialog();
    dlg.setLayoutRes(R.layout.loading_char);
    dlg.showWaitDialogRes(this, 0, this, R.array.talk_sister_command_title_working, R.array.talk_sister_command_msg_working,
                          R.drawable.image_dialog_sister);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_garden_sister_command:
        openSisterCommandDialog();
        break;
      case R.id.menu_garden_help:
        openHelp();
        break;
      case R.id.menu_garden_buy_mode:
        showBuyModeConfirm();
        break;
      case R.id.menu_garden_dowsing_mode:
        startDowsingMode();
        break;
      case R.id.menu_garden_debug_reset_map:
        resetMap();
        break;
      case R.id.menu_garden_debug_assimilate_count:
        showAssimilateCountDialog();
        break;
      case R.id.menu_garden_debug_make_unpurchased:
        if (AppUtils.isDebug()) {
          mapView.gardenMap.placeStarter();
        }
        break;
    }
    // Every menu choice also goes to the superclass handler, and its return value is passed on.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clearing the flag makes the refresh thread leave its loop after its current sleep.
    paused = false;

    savePosition();
    // The map is written only when leaving for good; an ordinary pause saves just the view
    // position.
    if (isFinishing() && needsSave) {
      needsSave = false;
      mapView.gardenMap.save(this);
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The sister command item is shown only after the ending is reached, and its title is
    // formatted with the sister's name.
    boolean isDistortReached = HomeActivity.isEndingReached(this);
    MenuItem command = menu.findItem(R.id.menu_garden_sister_command);
    command.setVisible(isDistortReached);
    String name = GameState.getInstance(this).getSisterName();
    String s = AppUtils.formatStringResourceArg(this, R.string.menu_garden_sister_command, name);
    command.setTitle(s);

    MenuItem buyThing = menu.findItem(R.id.menu_garden_buy_mode);
    // Buy mode is disabled once every cell is bought; the dowsing item is always left enabled.
    buyThing.setEnabled(!mapView.gardenMap.isFull());
    mapView.gardenMap.isSolid();
    MenuItem dowsing = menu.findItem(R.id.menu_garden_dowsing_mode);
    int count = GameState.getInstance(this).getItemWarehouse().countOfType(GardenItem.ItemId.DOWSING_ROD);
    dowsing.setEnabled(true);

    // Debug menu items are hidden in non-debug builds.
    if (!AppUtils.isDebug()) {
      menu.findItem(R.id.menu_garden_debug_reset_map).setVisible(false);
      menu.findItem(R.id.menu_garden_debug_assimilate_count).setVisible(false);
      menu.findItem(R.id.menu_garden_debug_make_unpurchased).setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    updateAdVisibility(R.id.linearLayoutAdBase);

    super.onResume();
    // The flag is set before the new thread starts, so its first loop check succeeds.
    paused = true;
    Thread thread = new Thread() {
      @Override
      public void run() {
        // The thread keeps running only while the flag is set and it is still the latest refresh
        // thread. Example: after a quick pause and resume within 500 ms, the old thread sees the
        // flag true again but refreshThread changed, so it exits instead of also posting redraws.
        while (paused && refreshThread == this) {
          try {
            sleep(500L);
            handler.post(refreshTask);
          } catch (InterruptedException ignored) {
          }
        }
        AppUtils.logDebugObject((Object) this, "Stop update view thread !!!");
      }
    };
    // Recorded before start, so the new thread's identity check passes from its first pass.
    refreshThread = thread;
    thread.start();
  }

  @Override
  protected void onSaveInstanceState(final android.os.Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Touch handler of the parts info view: in debug builds, each move event advances the game clock
   * by an hour. The method always returns true, consuming every event.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (AppUtils.isDebug()) {
      switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
          updateMiniMapIfTicked();
          break;
        default:
          break;
      }
    }
    return true;
  }
}
