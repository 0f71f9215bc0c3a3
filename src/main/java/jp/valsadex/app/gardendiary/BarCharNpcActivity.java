/*
 * Runs the screen for one bar NPC, found by the party id in the intent, whose NPC type picks the
 * service: item shops, a weighted lottery, training, healing, tool repair, naming, rule exchange
 * or talk. A visit is paid in two stages. The treat button opens a price picker, and purchase
 * charges that entry fee, sets a bonus and fills the list for the role. A row click then sets the
 * field price and opens a pay dialog, and payForService charges it and calls the role's handler.
 * onActivityResult tells the dialogs apart by request code; code 3 follows every thanks message
 * and closes the screen.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import jp.valsadex.app.gardendiary.PartyMember.NpcType;
import jp.valsadex.app.gardendiary.PartyMember.Param;
import jp.valsadex.app.gardendiary.CharacterListAdapter2.DisplayMode;
import jp.valsadex.app.gardendiary.ItemInfo.ItemCategory;
import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.ShopProduct.ItemSource;

/**
 * Handles list clicks, editor actions and shop-row callbacks itself, so clicks from both the
 * ListView and ShopItemAdapter end up in onItemClick.
 */
public class BarCharNpcActivity extends CharActivity implements AdapterView.OnItemClickListener,
TextView.OnEditorActionListener, ShopItemAdapter.ItemClickListener {
	/**
	 * The NPC being visited; its unique id tags every dialog and the activity result, and its name
	 * appears in the pay and reward texts.
	 */
	private PartyMember character2;
	/**
	 * Created only for the trainer, healer and repairer roles; onItemClick reads a party member
	 * only when this is non-null.
	 */
	private CharacterListAdapter2 charAdapter = null;
	private ListView itemList;
	
	//***** shops *****
	private ShopProduct selectedProduct;
	private ShopItemAdapter shopAdapter = null;
	private ArrayList<ShopProduct> shopProducts;
	private ShopItemCatalog stockLoader;
	/**
	 * Backing list of shopAdapter, so it holds the products shown in the list, not items already
	 * bought; the setup methods fill it after the entry fee is paid.
	 */
	private ArrayList<ShopProduct> purchasedProducts = new ArrayList<ShopProduct>();
	/**
	 * Lottery pool holding each product once per unit of its count, so a product with count 3 is
	 * three times as likely to be drawn as one with count 1.
	 */
	private ArrayList<ShopProduct> gachaPool = new ArrayList<ShopProduct>();
	//***********************
	
	//***** rule shop *****
	private RuleCard selectedRule;
	private RuleListAdapter ruleAdapter = null;
	private ArrayList<RuleCard> ruleList = new ArrayList<RuleCard>();
	//*********************
	
	private PartyMember selectedChar;
	/**
	 * Amount payForService charges; the setup methods, onItemClick and showPayDialog all write it,
	 * so the last write before the pay dialog decides the charge.
	 */
	private long price = 0;
	/**
	 * Set once the entry fee is charged; after that the treat button no longer reopens the price
	 * picker.
	 */
	private boolean paid = false;
	private NpcType role;
	private GameState playerData;
	private ArrayList<PartyMember> charList;
	
	private int priceBase = 0;
	/**
	 * Price-tier index of the paid entry fee; it is added to stock counts, rule counts and the
	 * trainer level before each is clamped.
	 */
	private int bonus = 0;
	
	/**
	 * Reward pool for the naming service; one of these ids is picked at random for each accepted
	 * name.
	 */
	private static final int[] namingItemIds;
	static {
		namingItemIds = new int[] {
				ItemId.POWER_UP_CRYSTAL.ordinal(),
				ItemId.CRAFT_HAMMER.ordinal(),
				ItemId.SLOT_RING.ordinal(),
				ItemId.DOWSING_ROD.ordinal()
		};
	}

	private void showResMessage(int resId, String msg) {
		// Request code 3 makes onActivityResult finish the activity once this message is closed.
		showResMessageWithResult(resId, msg, 3);
	}
	private void showResMessageWithResult(int resId, String msg, int reqCode) {
		showMessageWithResult(
				AppUtils.randomStringArrayItem(this, resId),
				msg, reqCode);
	}

	/**
	 * Stores the amount in the field before showing the dialog, so the figure the player accepts
	 * under request 2 is exactly what payForService charges.
	 */
	private void showPayDialog(long price) {
		String msg = AppUtils.formatNumber(price);
		msg = String.format(getString(R.string.bar_format_dialog_pay),
				msg, character2.name);
		this.price = price;
		DialogActivity.startForResult(this, DialogActivity.createMessageIntent(this, msg), 2);
	}

	private void showMessage(String charMsg, String textMsg) {
		showMessageWithResult(charMsg, textMsg, 3);
	}

	private void showMessageWithResult(String charMsg, String textMsg, int reqCode) {
		// Refreshes the character list first so a changed stress or bonus value shows behind the
		// dialog.
		if (charAdapter != null)
			charAdapter.notifyDataSetChanged();

		Intent intent = DialogActivity.createCloseIntent(this);
		DialogActivity.putCharId(intent, character2.getParam(Param.CHARACTER_UNIQUE_ID));
		DialogActivity.putCharText(intent, charMsg);
		if (textMsg != null)
			DialogActivity.putTextMsg(intent, textMsg);

		DialogActivity.startForResult(this, intent, reqCode);
	}

	/**
	 * Adds the product's total cost to price and one pool entry per unit; for example A at 100
	 * with count 2 and B at 400 with count 1 give price 600 and a pool of 3, which setupGachaShop
	 * turns into 200 per draw.
	 */
	private void addProduct(ShopProduct product) {
		price += (long) (product.getItemData(this).price * product.count);
		for (int i = 0; i < product.count; i++)
			gachaPool.add(product);
		purchasedProducts.add(product);
	}

	private void addBonusPoints(PartyMember target) {
		// Grants 15 points per bonus level plus a tenth of a random roll bounded by LUCKY; the
		// message shows the value addBonusTotal returns rather than the one computed here.
		int addValue = 15 * getBonusLevel();
		addValue += AppUtils.randomInt(target.getParam(Param.LUCKY)) / 10;
		addValue = target.addBonusTotal(addValue);
		showResMessage(R.array.talk_npc_trainer_shop_thanks,
				String.format(getString(R.string.bar_format_add_bonus_point),
						target.name, addValue));
	}

	private void setViewsVisible(boolean showListView,
			boolean editName,
			boolean msgText,
			boolean spacer) {
		itemList.setVisibility(showListView ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayoutEdit).setVisibility(editName ? View.VISIBLE : View.GONE);
		findViewById(R.id.textViewText).setVisibility(msgText ? View.VISIBLE : View.GONE);
		findViewById(R.id.viewSpacer).setVisibility(spacer ? View.VISIBLE : View.GONE);
	}

	/**
	 * Offers 3 plus a random roll plus bonus rules, kept within 3 to 10; these cost a ticket
	 * rather than gold.
	 */
	private void setupRuleShop() {
		ruleList.clear();
		int count = 3 + AppUtils.randomInt(7);
		count += bonus;
		count = AppUtils.clampInt(count, 3, 10);
		for (int i = 0; i < count; i++)
			ruleList.add(RuleManager.randomRule(this, false));
		
		ruleAdapter.notifyDataSetChanged();
		CharacterViews.setActivityMessage(this,
				AppUtils.randomStringArrayItem(this, R.array.talk_npc_rule_shop_2nd));
		setViewsVisible(true, false, false, false);
	}
	
	/**
	 * Entry fee: it is charged and saved first, and on a short balance the method returns with
	 * paid still false, so the price picker can be opened again.
	 */
	private void purchase(int price)
	{
		GameState gs = GameState.getInstance(this);
		if (!gs.consumeGold(price)) {
			AppUtils.showToastLong(this, R.string.msg_money_is_short, 0);
			return;
		}
		GameState.getInstance(this).save(this);

		priceBase = price;
		// The tier index of the paid amount becomes the bonus that every setup below reads.
		bonus = SelectPriceActivity.getPriceIndex(priceBase);
		GoldBarManager.getInstance(this).addSales(this, price);

		TitleBar.refreshGoldText(this);
		
		paid = true;
		boolean showBuyBtn = false;
		switch (role) {
		case MONO_SHOP:
			setupMonoShop();
			break;
		case MINI_SHOP:
			setupMiniShop();
			break;
		case GACHA_SHOP:
			setupGachaShop();
			showBuyBtn = true;
			break;
		case TRAINER:
			setupTrainer();
			break;
		case HEALER:
			setupHealer();
			break;
		case TOOL_REPAIRER:
			setupRepairer();
			break;
		case NAMING_MAN:
			setupNaming();
			break;
		case RULE_SHOP:
			setupRuleShop();
			break;
		case INFO_MAN:
			setupInfoMan();
			break;
		default:
			break;
		}
		// Reports the visit as RESULT_OK with the NPC's id, replacing the RESULT_CANCELED that
		// onCreate set.
		Intent it = new Intent();
		setPartyId(it, character2.getParam(Param.CHARACTER_UNIQUE_ID));
		setResult(RESULT_OK, it);
		// Only the lottery keeps the treat button, relabelled as buy, because its draw is paid
		// from the button instead of a row click.
		findViewById(R.id.buttonTreat).setVisibility(showBuyBtn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Adds basePrice units and measures the warehouse's growth; for example with basePrice 5 and
	 * growth 3 it reports 3 in the warehouse and the other 2 with the present-box text.
	 */
	private void handleMonoSaleDone(ShopProduct product) {
		GameState state = GameState.getInstance(this);
		int oldCount = state.getItemWarehouse().items.size();
		
		for (int i = 0; i < selectedProduct.basePrice; i++) {
			GardenItem item = ItemList.createSlotItem(selectedProduct.getItemId());
			state.addItem(this, item, false);
		}
		
		int added = state.getItemWarehouse().items.size() - oldCount;
		
		String addMsg = "";
		if (added > 0)
			addMsg = String.format(getString(R.string.bar_format_add_item_count_to_warehouse), added);
		// The second line appears whenever fewer units than basePrice reached the warehouse,
		// including when none did.
		if (added != selectedProduct.basePrice) {
			addMsg += "\n";
			addMsg += String.format(getString(R.string.bar_format_add_item_count_to_presentbox), selectedProduct.basePrice - added);
		}
		showResMessage(R.array.talk_npc_mono_shop_thanks, addMsg);
	}

	private void healCharacter(PartyMember item)
	{
		item.setParam(Param.STRESS, 0);

		showResMessage(R.array.talk_npc_healer_shop_thanks,
				String.format(getString(R.string.bar_healer_worked), item.name));
	}

	/**
	 * Lists one random product; its basePrice is overwritten with clampToRange(bonus) and used as
	 * the number of units sold, and price becomes its sell price, which onItemClick leaves
	 * unchanged for this role.
	 */
	private void setupMonoShop() {
		shopProducts = stockLoader.getAvailableItems(this, ItemSource.MONO_SHOP);
		int index = AppUtils.randomInt(shopProducts.size());
		ShopProduct target = shopProducts.get(index);
		purchasedProducts.add(target);
		shopAdapter.notifyDataSetChanged();
		target.basePrice = target.clampToRange(bonus);
		price = target.getSellPrice(this);
		CharacterViews.setActivityMessage(this,
				String.format(AppUtils.randomStringArrayItem(this, R.array.talk_npc_mono_shop_2nd),
						target.getItemName(this),
						target.basePrice,
						AppUtils.formatNumber(price)));
		setViewsVisible(true, false, false, false);
	}

	private void repairTool(PartyMember item)
	{
		GardenItem tool = item.getEquipItem(ItemCategory.TOOL);
		// Returns without a message when nothing is equipped; onItemClick refuses that case before
		// payment.
		if (tool == null)
			return;
		
		tool.refreshStatus();

		showResMessage(R.array.talk_npc_tool_repairer_thanks,
				String.format(getString(R.string.bar_format_repair_tool),
						item.name, tool.getName()));
	}

	private void handleMiniSaleDone(ShopProduct product) {
		// Sells one unit of the selected product, and the thanks text is whatever addItem returns.
		GardenItem item = ItemList.createSlotItem(selectedProduct.getItemId());
		GameState state = GameState.getInstance(this);

		String msg = state.addItem(this, item, false);
		showResMessage(R.array.talk_npc_mini_shop_thanks, msg);
	}

	/**
	 * Lists 1 plus a random roll plus bonus products, capped at the stock size; each pick is
	 * removed from shopProducts so no product is listed twice.
	 */
	private void setupMiniShop() {
		shopProducts = stockLoader.getAvailableItems(this, ItemSource.MINI_SHOP);
		int max = shopProducts.size();
		int min = 1;
		int maxDiff = 3;
		int count = min + AppUtils.randomInt(maxDiff);
		count += bonus;
		count = AppUtils.clampInt(count, min, max);
		for (int i = 0; i < count; i++) {
			ShopProduct product = shopProducts.remove(
					AppUtils.randomInt(shopProducts.size()));
			purchasedProducts.add(product);
		}
		shopAdapter.notifyDataSetChanged();

		CharacterViews.setActivityTalkMessage(this, R.array.talk_npc_mini_shop_2nd);
		setViewsVisible(true, false, false, false);
	}

	/**
	 * Puts between half and all of the stock into the pool, with bonus raising the count, then
	 * sets price to the average cost of one draw.
	 */
	private void setupGachaShop() {
		shopProducts = stockLoader.getAvailableItems(this, ItemSource.GACHA_SHOP);
		int max = shopProducts.size();
		int min = max / 2;
		int maxDiff = max - min;
		int count = min + AppUtils.randomInt(maxDiff + 1);
		count += bonus;
		
		count = AppUtils.clampInt(count, min, max);
		price = 0;
		// products ahead of the heal stone always go into the pool
		int fixedCount = 0;
		// Takes products from the front of the stock up to the heal stone; each of these is
		// counted towards the total.
		while (true) {
			ShopProduct product = shopProducts.get(0);
			if (product.itemId == ItemId.HEAL_STONE.ordinal())
				break;
			
			fixedCount++;
			shopProducts.remove(0);
			addProduct(product);
		}
		// When the front products already meet or pass count, diff is zero or negative and no
		// random products are added.
		int diff = count - fixedCount;
		for (int i = 0; i < diff; i++) {
			ShopProduct product = shopProducts.remove(
					AppUtils.randomInt(shopProducts.size()));
			addProduct(product);
		}
		shopAdapter.notifyDataSetChanged();
		price /= gachaPool.size();

		CharacterViews.setActivityMessage(this,
				String.format(AppUtils.randomStringArrayItem(this, R.array.talk_npc_gacha_shop_2nd),
						AppUtils.formatNumber(price)));
		((Button) findViewById(R.id.buttonTreat)).setText(R.string.button_buy);
		
		setViewsVisible(true, false, false, false);
	}

	/**
	 * This role offers only talk, shown with request 3, so closing it ends the visit.
	 */
	private void setupInfoMan() {
		setViewsVisible(false, false, false, true);
		showMessage(TalkMessageSelector.getMessageFor(this, character2, true), null);
	}

	private void setupNaming() {
		setViewsVisible(false, true, false, true);
		CharacterViews.setActivityTalkMessage(this, R.array.talk_npc_naming_shop_2nd);
		// onCreate hides the keyboard for the window, so the field is focused and the keyboard
		// toggled here.
		findViewById(R.id.editTextName).requestFocusFromTouch();
		InputMethodManager imm =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0);
	}

	/**
	 * Level is the dungeon total minus the price count, clamped to 1..total, plus bonus, clamped
	 * again; for example a total of 8, a price count of 5 and a bonus of 2 give 3 and then 5.
	 */
	private int getBonusLevel() {
		int total = DungeonManager.getInstance(this).countAddedDungeons();
		int resetLv = SelectPriceActivity.getPriceCount();
		int remain = total - resetLv;
		remain = AppUtils.clampInt(remain, 1, total);
		remain += bonus;
		return AppUtils.clampInt(remain, 1, total);
	}

	private void setupTrainer() {
		int addValue = 15 * getBonusLevel();
		// Charges 1000 gold per promised point: level 5 gives 75 points and a price of 75000,
		// though the luck roll in addBonusTotal's input can add more.
		price = addValue * 1000L;
		CharacterViews.setActivityMessage(this,
				String.format(AppUtils.randomStringArrayItem(this, R.array.talk_npc_trainer_shop_2nd),
						AppUtils.formatNumber(price)));
		setViewsVisible(true, false, false, false);
	}

	private void setupRepairer() {
		CharacterViews.setActivityMessage(this,
				AppUtils.randomStringArrayItem(this, R.array.talk_npc_tool_repairer_2nd));
		setViewsVisible(true, false, false, false);
	}

	private void setupHealer() {
		// A flat fee, quoted here and charged for each heal.
		price = 1500;
		CharacterViews.setActivityMessage(this,
				String.format(AppUtils.randomStringArrayItem(this, R.array.talk_npc_healer_shop_2nd),
						AppUtils.formatNumber(price)));
		setViewsVisible(true, false, false, false);
	}

	private void handleGachaDone() {
		// Shuffles and then picks one random index, so each draw is weighted by how many copies a
		// product has in the pool.
		Collections.shuffle(gachaPool);
		int luck = AppUtils.randomInt(gachaPool.size());
		ShopProduct product = gachaPool.get(luck);
		GardenItem item = ItemList.createSlotItem(product.getItemId());
		GameState state = GameState.getInstance(this);
		String msg = state.addItem(this, item, false);
		showResMessage(R.array.talk_npc_gacha_shop_thanks, msg);
	}

	private void openPriceSelect() {
		// Request 0 returns the chosen amount to purchase.
		startActivityForResult(new Intent(this, SelectPriceActivity.class), 0);
	}

	private void submitName() {
		String nameTxt = ((EditText) findViewById(R.id.editTextName)).getText().toString();
		NameValidator validator = NameValidator.getInstance(this);
		// Invalid names get a toast and no dialog; valid ones open a confirmation under request 1,
		// which leads to confirmName.
		if (!validator.validateName(nameTxt)) {
			AppUtils.showToastLong(this, validator.getErrorMessageId(), 1);
			return;
		}
		String msg= String.format(getString(R.string.bar_format_suggest_name), nameTxt);
		DialogActivity.startForResult(this, DialogActivity.createMessageIntent(this, msg), 1);
	}

	private void confirmName() {
		String nameTxt = ((EditText) findViewById(R.id.editTextName)).getText().toString();
		// Registers the name with the validator before granting a random reward item; the thanks
		// goes through showMessage, so closing it ends the visit.
		NameValidator.getInstance(this).addName(nameTxt);
		setViewsVisible(false, false, false, true);
		String charTxt = String.format(AppUtils.randomStringArrayItem(this, R.array.talk_npc_naming_shop_thanks),
				nameTxt);
		
		int idx = AppUtils.randomInt(namingItemIds.length);
		GardenItem item = ItemList.createSlotItem(namingItemIds[idx]);
		String thanksAndItem = String.format(getString(R.string.bar_format_get_item_from_thinker),
				item.info.getName(), character2.name);
		thanksAndItem += "\n\n";
		thanksAndItem += GameState.getInstance(this).addItem(this, item, false);
		showMessage(charTxt, thanksAndItem);
	}
	
	private void showRuleExchange()
	{
		String msg = String.format(getString(R.string.bar_format_dialog_exchange_rule),
				ItemManager.getInstance(this).getItemNameByStone(ItemId.TICKET_OF_RULE_LOTTERY));
		// Request 4 leads to exchangeRuleTicket once the player confirms.
		DialogActivity.startForResult(this, DialogActivity.createMessageIntent(this, msg), 4);
	}
	
	private void exchangeRuleTicket()
	{
		ItemList warehouse = GameState.getInstance(this).getItemWarehouse();
		ItemId ticket = ItemId.TICKET_OF_RULE_LOTTERY;
		// Without a ticket only a toast appears and the list stays open; otherwise the rule is
		// saved before one ticket is removed.
		if (!warehouse.hasAvailable(ticket)) {
			int msg = R.string.bar_format_no_ticket;
			String itemName = ItemManager.getInstance(this).getItemNameByStone(ticket);
			AppUtils.showToastShort(this,
					AppUtils.formatStringResourceArg(this, msg, itemName), 0);
			return;
		}
		
		RuleDatabase.saveRule(this, selectedRule);
		warehouse.removeItemsOfType(ticket, 1);
		showResMessage(R.array.talk_npc_rule_shop_thanks,
				getString(R.string.bar_rule_got));
	}

	/**
	 * Charges price and saves before the reward is handed out; on a short balance nothing is
	 * granted and the screen stays open.
	 */
	private void payForService() {
		GameState gs = GameState.getInstance(this);
		if (!gs.consumeGold(price)) {
			AppUtils.showToastLong(this, R.string.msg_money_is_short, 0);
			return;
		}

		TitleBar.refreshGoldText(this);
		gs.save(this);
		
		switch (role) {
		case MONO_SHOP:
			handleMonoSaleDone(selectedProduct);
			break;
		case MINI_SHOP:
			handleMiniSaleDone(selectedProduct);
			break;
		case GACHA_SHOP:
			handleGachaDone();
			break;
		case TRAINER:
			addBonusPoints(selectedChar);
			break;
		case HEALER:
			healCharacter(selectedChar);
			break;
		case TOOL_REPAIRER:
			repairTool(selectedChar);
			break;
		default:
			break;
		}
	}
	
	protected void initScreen() {
		TitleBar.setBackIcon(this, R.drawable.button_icon_treat);
		
		Intent intent = getIntent();
		character2 = BarManager.getInstance(this)
				.findByUniqueId(getPartyId(intent));
		// Without a matching NPC the screen closes before any view is set up.
		if (character2 == null) {
			AppUtils.logDebugObject(this,
					"chr is null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			finish();
			return;
		}
		
		Bitmap bm = character2.getPortraitBitmap(this);
		ImageView imgView = (ImageView) findViewById(R.id.imageViewChar);
		imgView.setImageBitmap(bm);
		
		role = character2.getNpcType();
		stockLoader = new ShopItemCatalog(this);
		// Plain NPCs stop here, so no list, adapter or click listener is set up for them.
		if (role ==  PartyMember.NpcType.NORMAL)
			return;
		
		playerData = GameState.getInstance(this);
		TitleBar.setTitleWithImage(this, character2.getDisplayName(this), R.drawable.button_icon_treat);
		TitleBar.hideMenu(this);
		if (role == PartyMember.NpcType.INFO_MAN)
			CharacterViews.setActivityMessage(this, TalkMessageSelector.getMessage(this, character2));
		else
			CharacterViews.setActivityTalkMessage(this, character2.getTalkArrayId());
		
		itemList = (ListView) findViewById(R.id.listViewItem);
		// Only one adapter is created per role, which is what lets onItemClick tell the role's
		// selection apart by which adapter is non-null.
		switch (role) {
		case MONO_SHOP:
		case MINI_SHOP:
		case GACHA_SHOP:
			shopAdapter = new ShopItemAdapter(this, R.layout.listitem_shop_item, purchasedProducts);
			shopAdapter.setMode(ShopActivity.TabMode.NPC);
			shopAdapter.setListener(this);
			itemList.setAdapter(shopAdapter);
			break;
		case TRAINER:
		case HEALER:
		case TOOL_REPAIRER:
			charList = PartyManager.getInstance(this).getAvailableCharacters();
			charAdapter = new CharacterListAdapter2(this, R.layout.listitem_chara_info, charList);
			charAdapter.setDisplayMode(DisplayMode.BAR);
			itemList.setAdapter(charAdapter);;
			break;
		case NAMING_MAN:
			EditText itemName = (EditText) findViewById(R.id.editTextName);
			itemName.setOnEditorActionListener(this);
			break;
		case RULE_SHOP:
			ruleAdapter = new RuleListAdapter(this, R.layout.listitem_rule, ruleList);
			itemList.setAdapter(ruleAdapter);
		}
		itemList.setOnItemClickListener(this);
		
		setViewsVisible(false, false, false, true);
	}

	@Override
	public void onItemClick2(int position) {
		// Forwards with a null parent and view; onItemClick uses only the position.
		onItemClick(null, null, position, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Closes the screen when game state is no longer set up on return from a dialog.
		if (!GameState.isInitialized()) {
			finish();
			return;
		}
		
		switch (requestCode) {
		// Request codes: 0 price picker, 1 name confirmation, 2 pay dialog, 3 closing message, 4
		// rule exchange; code 5 refusals fall through, so the screen stays open.
		case 0:
			if (resultCode == RESULT_OK) {
				int priceBase = SelectPriceActivity.getPrice(data);
				purchase(priceBase);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK)
				confirmName();
			break;
		case 2:
			if (resultCode == RESULT_OK)
				payForService();
			break;
		// Closes the screen whatever the result code, since these dialogs only inform.
		case 3:
			finish();
			break;
		case 4:
			if (resultCode == RESULT_OK)
				exchangeRuleTicket();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (!checkForeground())
			return;
		
		switch (v.getId()) {
		case R.id.buttonTreat:
			// Before the entry fee is paid, the button always opens the price picker.
			if (!paid) {
				openPriceSelect();
				return;
			}
			
			// After payment only the lottery reacts, opening the pay dialog with the per-draw
			// price.
			switch (role) {
			case GACHA_SHOP:
				showPayDialog(price);
				break;
			case MONO_SHOP:
			case MINI_SHOP:
			case TRAINER:
			case HEALER:
			case TOOL_REPAIRER:
			case NAMING_MAN:
			case INFO_MAN:
			case RULE_SHOP:
				break;
			default:
				break;
			}
			break;
		case R.id.buttonSuggest:
			submitName();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves the caller with a cancelled result unless purchase later succeeds.
		setResult(RESULT_CANCELED);
		
		if (!GameState.isInitialized()) {
			finish();
			return;
		}

		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.chara_npc);
		initScreen();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		AppUtils.logDebugRaw("onEditorAction", "actionId:" + actionId);
		
		if (event != null) {
			AppUtils.logDebugRaw("onEditorAction", "event.getKeyCode():" + event.getKeyCode());
			// Hardware Enter is consumed on both key-down and key-up but submits only on up, so
			// one press submits once.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					submitName();
				return true;
			}
		} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
			submitName();
			return true;
		}
		
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears earlier selections so a role reads only what this click picked.
		selectedProduct = null;
		selectedChar = null;
		int textId = 0;
		
		if (shopAdapter != null)
			selectedProduct = shopAdapter.getItem(position);

		if (charAdapter != null)
			selectedChar = charAdapter.getItem(position);

		if (ruleAdapter != null)
			selectedRule = ruleAdapter.getItem(position);

		switch (role) {
		case MONO_SHOP:
			break;
		case MINI_SHOP:
			// A mini-shop sale is one unit, so the price is the item's base price.
			price = selectedProduct.getItemData(this).price;
			break;
		case TRAINER:
			// Refusals use request 5, which onActivityResult ignores, so the list stays open.
			if (selectedChar.isBonusMax()) {
				textId = R.array.talk_npc_trainer_shop_max_bp_format;
				showMessageWithResult(
						AppUtils.formatStringResource(this, textId, selectedChar.name),
						null, 5);
				return;
			}
			break;
		case HEALER:
			if (selectedChar.getParam(Param.STRESS) == 0) {
				textId = R.array.talk_npc_healer_shop_no_stress_format;
				showMessageWithResult(
						AppUtils.formatStringResource(this, textId, selectedChar.name),
						null, 5);
				return;
			}
			break;
		case TOOL_REPAIRER:
			GardenItem tool = selectedChar.getEquipItem(ItemCategory.TOOL);
			if (tool == null)
				textId = R.array.talk_npc_tool_repairer_no_tool_format;
			// Refuses members with no tool or with power already equal to its max slots; otherwise
			// the price is 200 per missing point, so max 5 and power 2 cost 600.
			if (tool != null && tool.getMaxSlots() == tool.power)
				textId = R.array.talk_npc_tool_repairer_max_count_format;
			if (textId != 0) {
				showMessageWithResult(
						AppUtils.formatStringResource(this, textId, selectedChar.name),
						null, 5);
				return;
			}
			price = 200 * (tool.getMaxSlots() - tool.power);
			break;
		case RULE_SHOP:
			// Rules are exchanged for a ticket, so this role skips the gold pay dialog.
			showRuleExchange();
			return;
		default:
			return;
			
		}
		// Request 2 leads to payForService, which charges the price stored here.
		showPayDialog(price);
	}

}
