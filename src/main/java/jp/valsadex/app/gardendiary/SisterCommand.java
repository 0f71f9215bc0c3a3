/*
 * Runs one automated chore on the garden map, of kind FECES, EGG, WELL, WATERING, MILK or
 * TREASURE. Its mode and selection persist in preferences keyed by the kind's ordinal. canApply
 * filters map cells by kind, and apply works in two steps: a kind step gets an item or an amount,
 * then a mode step either stores the result in the warehouse (COLLECTION) or turns it into gold or
 * food (SALE). Each outcome appends a randomly chosen formatted line to messages, and
 * updateFormats must run after a mode change so the formats match.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class SisterCommand {
    enum CommandMode {
        COLLECTION, SALE, PERFORM, MAX
    };

    enum CommandKind {
        FECES, EGG, WELL, WATERING, MILK, TREASURE, MAX
    };

    /**
     * One icon per CommandKind in ordinal order, including MAX, so iconFor can index by ordinal.
     */
    public static final int[] buttonIcons = {
        R.drawable.button_icon_feces,
        R.drawable.button_icon_egg,
        R.drawable.button_icon_well,
        R.drawable.button_icon_watering,
        R.drawable.button_icon_milk,
        R.drawable.button_icon_shovel,
        R.drawable.button_icon_feces,
    };

    Context context;
    CommandKind kind;
    private CommandMode mode;
    /**
     * Object types each kind acts on, indexed by kind ordinal; WATERING and TREASURE are empty
     * because canApply decides those kinds by soil and secret instead.
     */
    private MapObjectData.ObjectType[][] objectTypesByKind = {
            { MapObjectData.ObjectType.ANIMAL_FECES }, // FECES
            { MapObjectData.ObjectType.HEN_EGG_0, MapObjectData.ObjectType.HEN_EGG_1, MapObjectData.ObjectType.HEN_EGG_2, MapObjectData.ObjectType.TREASURE_EGG }, // EGG
            { MapObjectData.ObjectType.WELL }, // WELL
            { }, // WATERING
            { MapObjectData.ObjectType.COW }, // MILK
            { }, // TREASURE
            { MapObjectData.ObjectType.NONE }, // MAX
    };
    int amount = 0;
    int rate = 0;
    int title;
    int subtitle;
    int itemFormatRes = 0;
    int resultFormatRes = 0;
    long price = 0;
    /**
     * Counts the cells on which apply actually did something; save does not store it.
     */
    int actionCount = 0;
    boolean selected = false;
    /**
     * Result lines gathered by apply and addNoHit, later listed by the result dialog.
     */
    ArrayList<String> messages = new ArrayList<String>();

    SisterCommand(Context context, CommandKind kind, CommandMode mode, long price, int title, int subtitle, int amount, int rate) {
        this.context = context;
        this.kind = kind;
        // The stored mode wins over the passed one, and the passed mode is the default when
        // nothing is stored; for example a stored SALE (ordinal 1) overrides a passed COLLECTION.
        this.mode = CommandMode.values()[AppUtils.getPrefInt(context, commandKey(), mode.ordinal())];
        this.selected = AppUtils.getPrefBoolean(context, selectKey(), false);
        this.title = title;
        this.subtitle = subtitle;
        this.amount = amount;
        this.rate = rate;
        this.price = price;
        // PERFORM on either side forces the passed mode, so a stored PERFORM is never restored and
        // a command built as PERFORM stays PERFORM.
        if (mode == CommandMode.PERFORM || this.mode == CommandMode.PERFORM) {
            this.mode = mode;
        }
        updateFormats();
    }

    public static int iconFor(CommandKind kind) {
        return buttonIcons[kind.ordinal()];
    }

    private void addFormatted(int formatRes, int x, int y) {
        String message = String.format(AppUtils.randomStringArrayItem(context, formatRes), x, y);
        messages.add(message);
    }

    private void addCantCollect(int x, int y, String name) {
        String message = String.format(AppUtils.randomStringArrayItem(context, R.array.talk_sister_command_cant_collect_format), x, y, name);
        messages.add(message);
    }

    private void addItemMessage(int x, int y, String name, int amount, String itemName) {
        addItemMessage(x, y, name, amount, itemName, this.resultFormatRes);
    }

    private void addItemMessage(int x, int y, String name, int amount, String itemName, int resultFormatRes) {
        // Formats in two passes: the item format takes x, y, name and amount, and its text becomes
        // the first argument of the result format, followed by itemName.
        String draw = String.format(AppUtils.randomStringArrayItem(context, itemFormatRes), x, y, name, amount);
        String message = String.format(AppUtils.randomStringArrayItem(context, resultFormatRes), draw, itemName);
        messages.add(message);
    }

    private void addItemMessageNoCount(int x, int y, String name, String itemName) {
        addItemMessage(x, y, name, 0, itemName);
    }

    /**
     * Adds item to the warehouse when its weight still fits; the flag decides whether a success or
     * a cannot-collect line is written here.
     */
    private boolean tryRemoveItem(ItemList warehouse, GardenItem item, int x, int y, boolean useCountFormat) {
            if (warehouse.canAddWeight(item.info.weight)) {
                warehouse.addItem(item);
                if (useCountFormat) {
                    addItemMessageNoCount(x, y, item.getName(), "");
                }
                return true;
            } else {
                if (useCountFormat) {
                    addCantCollect(x, y, item.getName());
                }
                return false;
            }
    }

    private String commandKey() {
        // Preference key per kind; for example EGG (ordinal 1) gives "SisCom01.command".
        return String.format("SisCom%02d.command", kind.ordinal());
    }

    private String selectKey() {
        return String.format("SisCom%02d.select", kind.ordinal());
    }

    public void updateFormats() {
        // Sets the per-kind item format first. WATERING and TREASURE also set a result format,
        // which COLLECTION and SALE then overwrite, so it survives only in PERFORM.
        switch (kind) {
        case FECES:
        case EGG:
            itemFormatRes = R.array.talk_sister_command_item_format;
            break;
        case WELL:
            itemFormatRes = R.array.talk_sister_command_well_format;
            break;
        case MILK:
            itemFormatRes = R.array.talk_sister_command_cow_format;
            break;
        case WATERING:
            itemFormatRes = R.array.talk_sister_command_plant_format;
            resultFormatRes = R.array.talk_sister_command_watering_format;
            break;
        case TREASURE:
            itemFormatRes = R.array.talk_sister_command_treasure_format;
            resultFormatRes = R.array.talk_sister_command_digging_format;
            break;
        }
        switch (mode) {
        case COLLECTION:
            resultFormatRes = R.array.talk_sister_command_collect_format;
            break;
        case SALE:
            resultFormatRes = R.array.talk_sister_command_sale_format;
            break;

        default:
            break;
        }
    }

    public void setMode(CommandMode comMode) {
        mode = comMode;
        updateFormats();
    }

    /**
     * 処理詳細：対象セルにコマンドが適用可能かを調べる
     *
     * @param Cell 対象セル情報
     * @retval true     適用可能
     * @retval false    適用不可能
     */
    public boolean canApply(MapCell Cell)
    {
        MapObject mapObject;
        mapObject = Cell.mapObject;
        switch (kind) {
        case WATERING:
            // Watering applies only to a plant on SAND_SOIL; any other soil returns false.
            if (mapObject == null || !mapObject.data.isPlant()) {
              return false;
            }
            switch (Cell.getSoilType()) {
            case SAND_SOIL:
                return true;
            default:
                return false;
            }
        case TREASURE:
            // Treasure depends only on the cell holding a secret, not on any map object.
            return Cell.hasSecret();
        default:
            break;
        }

        if (mapObject == null) {
            return false;
        }
        // For the other kinds the object must match one of the kind's types; for example EGG
        // accepts either of the three hen eggs or the treasure egg.
        for (MapObjectData.ObjectType objectType: objectTypesByKind[kind.ordinal()]) {
            if (mapObject.isType(objectType)) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        AppUtils.putPrefInt(context, commandKey(), mode.ordinal());
        AppUtils.putPrefBoolean(context, selectKey(), selected);
    }

    /**
     * 処理詳細：対象セルに対してコマンドを実行する
     *
     * @param cell   対象セル情報
     * @retval false 適用不可
     * @retval true  コマンド実行成功
     */
    public boolean apply(MapCell cell)
    {
        GardenItem item = null;
        MapObject mapObject;
        int amount = 0;
        boolean applied = false;
        boolean remove = false;
        boolean stop = false;
        GardenItem.ItemId restzoneItemId = GardenItem.ItemId.NONE;

        // An unselected command, or a cell that canApply rejects, returns false without adding a
        // message.
        if (!selected) {
            return false;
        }
        if (!canApply(cell)) {
            return false;
        }
        mapObject = cell.mapObject;

        ItemManager itman = ItemManager.getInstance(context);
        GameState gstate = GameState.getInstance(context);
        ItemList warehouse = gstate.itemWarehouse;
        int x = cell.mapX;
        int y = cell.mapY;
        switch (kind) {
        case FECES:
        case EGG:
            // A drop is stored or sold as one item, and remove makes the object leave the cell
            // afterwards.
            item = mapObject.createDrop();
            remove = true;
            break;
        case WATERING:
            // Takes one water item from the warehouse and uses it on the cell; with no water item
            // it adds a message and stops.
            if (!warehouse.hasWaterItem()) {
                String message = String.format(AppUtils.randomStringArrayItem(context, R.array.talk_sister_command_cant_watering_format), x, y, cell.mapObject.getName());
                messages.add(message);
                return false;
            }
            item = warehouse.takeWaterItem();
            cell.useItem(context, item.getItemId());
            cell.refreshView(context);
            if (item != null) {
                addItemMessageNoCount(x, y, cell.mapObject.getName(), item.getName());
                applied = true;
            }
            break;
        case WELL:
            if (!cell.mapObject.canDrawWater()) {
                addFormatted(R.array.talk_sister_command_well_finished_format, x, y);
                return false;
            }
            // WELL and MILK yield an amount of a fixed item rather than one drop; the capacity
            // check runs before the well or cow is marked as used.
            amount = mapObject.getWaterAmount();
            restzoneItemId = GardenItem.ItemId.MINERAL_WATER;
            if (!warehouse.hasCapacityFor(restzoneItemId)) {
                addFormatted(R.array.talk_sister_command_well_stop_format, x, y);
                return false;
            }
            mapObject.forceWatered();
            cell.refreshView(context);
            break;
        case MILK:
            if (!mapObject.canMilk()) {
                addFormatted(R.array.talk_sister_command_cow_finished_format, x, y);
                return false;
            }
            amount = mapObject.getMilkAmount();
            restzoneItemId = GardenItem.ItemId.DELICIOUS_MILK;
            if (!warehouse.hasCapacityFor(restzoneItemId)) {
                addFormatted(R.array.talk_sister_command_cow_stop_format, x, y);
                return false;
            }
            mapObject.markMilked();
            cell.refreshView(context);
            break;
        case TREASURE:
            if (!cell.isDowsing()) {
                return false;
            }
            restzoneItemId = GardenItem.ItemId.DIGGING_SHOVEL;
            // Digging needs a shovel available in the warehouse; without one the message names the
            // shovel and the command stops.
            if (!warehouse.hasAvailable(restzoneItemId)) {
                String message = String.format(AppUtils.randomStringArrayItem(context, R.array.talk_sister_command_cant_digging_format), x, y, itman.getItemNameByStone(restzoneItemId));
                messages.add(message);
                return false;
            }
            int dugResultFormatRes = resultFormatRes;
            String itemName = ItemManager.getInstance(context).getItemName(cell.secretValue);
            // When the found item will not fit, the secret stays in the cell and the 'cannot dig'
            // format replaces the result line.
            if (!warehouse.hasCapacityForItem(cell.secretValue)) {
                dugResultFormatRes = R.array.talk_sister_command_dont_digging_format;
            } else {
                cell.digUpSecret(context, false);
                applied = true;
            }
            addItemMessage(x, y, "", 0, itemName, dugResultFormatRes);
            break;
        default:
            break;
        }
        // After the kind step, item is a single item when amount is 0, and restzoneItemId names
        // the item to create when amount is above 0.
        switch (mode) {
        case COLLECTION:
            if (amount != 0) {
                int collected;
                collected = 0;
                // Creates and adds units one at a time until one does not fit. For example, amount
                // 3 with room for 2 gives collected 2, a count line for 2, and then a
                // cannot-collect line.
                for (int count = 0; count < amount; count++) {
                    item = ItemList.createSlotItem(restzoneItemId);
                    if (tryRemoveItem(warehouse, item, x, y, false)) {
                        applied = true;
                        collected++;
                    } else {
                        stop = true;
                        break;
                    }
                }
                if (collected > 0) {
                    addItemMessage(x, y, item.getName(), collected, "");
                }
                if (stop) {
                    addCantCollect(x, y, item.getName());
                }
            } else if (tryRemoveItem(warehouse, item, x, y, true)) {
                applied = true;
            }
            // Only objects flagged for removal (FECES and EGG) leave the cell, and only after
            // something was stored.
            if (applied && remove) {
                cell.removeObject(context);
            }
            break;
        case SALE:
            int saleResultFormatRes = resultFormatRes;
            // A single item sells for its price, credited as food for food items and as gold
            // otherwise; food also switches to the food sale line.
            if (amount == 0) {
                amount = 1;
                if (item.info.isFood()) {
                    gstate.addFood(item.info.price);
                    saleResultFormatRes = R.array.talk_sister_command_sale_food_format;
                } else {
                    gstate.addGold(item.info.price);
                }
                addItemMessage(x, y, item.getName(), amount, AppUtils.formatNumber(item.info.price), saleResultFormatRes);
                applied = true;
            } else {
                item = ItemList.createSlotItem(restzoneItemId);
                // Each unit adds unitPrice, so the total shown is amount times unitPrice: 3 units
                // at 50 show 150. The long cast keeps that product in long arithmetic.
                long unitPrice = item.info.price;
                int count;
                for (count = 0; count < amount; count++) {
                    if (item.info.isFood()) {
                        gstate.addFood(unitPrice);
                        saleResultFormatRes = R.array.talk_sister_command_sale_food_format;
                    } else {
                        gstate.addGold(unitPrice);
                    }
                    applied = true;
                }
                addItemMessage(x, y, item.getName(), amount, AppUtils.formatNumber((long)amount * unitPrice), saleResultFormatRes);
            }
            // Saves the game state so the credited gold or food persists.
            gstate.save(context);
            if (applied && remove) {
                cell.removeObject(context);
            }
            break;
        default:
            break;
        }
        // The method still returns true when nothing was done; actionCount grows only when applied
        // is set.
        if (applied) {
            actionCount++;
        }
        return true;
    }

    public CommandMode getMode() {
        return mode;
    }

    public int getIcon() {
        return iconFor(kind);
    }

    /**
     * Flips the selection in memory only; save must be called to persist it.
     */
    public void toggle() {
        selected = !selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void addNoHit() {
        messages.add(AppUtils.randomStringArrayItem(context, R.array.talk_sister_command_no_hit));
    }
}
