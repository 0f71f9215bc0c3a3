/*
 * Runs a shop screen with three tabs: gold-priced items, crafting recipes and billed special
 * items. onCreate builds the views once loading allows; setSetupSuccessful then picks the starting
 * tab and checks for purchases still waiting to be granted. A buy goes list click, MerchantDialog,
 * onPurchased, runTabAction, then showSavingDialog, which stores purchasePosition, purchaseCount
 * and purchaseTab. The wait dialog's callbacks read those fields: onValueSelected(0) grants the
 * goods and onValueChanged(0) refreshes the screen. A special item first passes through
 * launchPurchaseFlow, onPurchaseFinished, consumeAsync and onConsumeFinished before the same
 * saving dialog.
 */
package jp.valsadex.app.gardendiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.valsadex.inapp.data.Inventory;
import jp.valsadex.inapp.data.Purchase;
import jp.valsadex.inapp.data.PurchaseResult;
import jp.valsadex.util.billing.PurchaseStore;

public class ShopActivity extends BillingSupportV3Activity 
implements 
AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, 
ShopItemAdapter.ItemClickListener, 
MerchantDialog.PurchaseListener,
CloseCallback,
ValueListener2,
IndexListener
{
	private GameState playerData;
	/**
	 * Holds the info string from a successful consume; the SPECIAL branch of
	 * processWaitDialogResult hands it to buyItemByName as the billing id.
	 */
	private String purchaseToken;
	/**
	 * Collects the grant messages that showPresentMessage displays in the saving dialog.
	 */
	private TextBuffer pendingMessage;
	
	private ListView listView;
	/**
	 * When set, onResume shows this key and pendingResumeValue as a toast once, then clears both.
	 */
	private String pendingResumeKey = null;
	private CraftRecipes craftRecipes = null;
	/**
	 * MAX stands for "no tab requested" until setupViews resolves it from the intent or
	 * preferences.
	 */
	private TabMode initialTab;
	private int pendingResumeValue = 0;
	
    private TabMode currentTab;
    /**
     * purchasePosition, purchaseCount and purchaseTab are written by showSavingDialog and read
     * later by the dialog callbacks.
     */
    private int purchasePosition;
    private int purchaseCount;
    private TabMode purchaseTab;
    
	/**
	 * Index into the full recipe list, not into the filtered rows the craft tab shows.
	 */
	private int selectedCraftIndex;
	/**
	 * Null on the craft tab; onItemClick relies on this to read ids from craftAdapter instead.
	 */
	private ShopItemAdapter currentAdapter;
	
	private ShopItemAdapter normalAdapter,specialAdapter;
    private ModeListAdapter craftAdapter;
    
    private long purchaseTimestamp = 0;
    /**
     * Counts onValueSelected calls; only the log lines use it.
     */
    private int waitCallbackCount = 0;
    
    /**
     * Purchases from the inventory query, waiting to be consumed by waitForTempItemsInThread.
     */
    private List<Purchase> pendingTempItems = null;
	private Handler handler;
	/**
	 * Set before the multi-consume starts and cleared by onConsumeMultiFinished; the wait loop
	 * polls it.
	 */
	private boolean waitingForTempItems;
    ShopItemCatalog shopCatalog;
    LoadingDialog purchaseDialog;
	  
    public static TabMode parseTabMode(Intent intent){
    	// A missing extra yields the MAX ordinal; the stored int must be a valid ordinal of
    	// TabMode.
    	int i = intent.getIntExtra("tab_mode", TabMode.MAX.ordinal());
    	return TabMode.values()[i];
    }
    
    public static void putTabMode(Intent intent, TabMode mode){
    	// Stores the ordinal, so reordering TabMode changes the meaning of intents and of the
    	// saved preference.
    	intent.putExtra("tab_mode", mode.ordinal());
    }

	public ShopActivity(){
		super();
		initialTab = TabMode.MAX;
		currentTab = TabMode.NORMAL;
		purchasePosition = 0;
		purchaseCount = 0;
		selectedCraftIndex = 0;
		waitingForTempItems = false;
		purchaseTab = TabMode.MAX;
		handler = new Handler();
	}

	private void setupViews(){
		updateAdVisibility(R.id.linearLayoutAdBase);
		// Sets up the billing helper. The tab is not switched here; setSetupSuccessful does that
		// when it runs.
		setupHelper(HomeActivity.buildSignedValue("Dgur9mnrjRVhjPMpxLM3zh3ZPR/TiQ2K/Iq7HSv7HIO/hyzLD85UQIDAQAB"));
				
		playerData = GameState.getInstance(this);

		TitleBar.setTitleRes(this, R.string.shop_title, R.drawable.button_icon_shop);
		TitleBar.disableMenu(this);
		
		CharacterViews.setActivityCharImageTalk(this, R.drawable.image_dialog_marchant, R.array.talk_marchant_welcome);

		shopCatalog = new ShopItemCatalog(this);
		normalAdapter = new ShopItemAdapter(this, R.layout.listitem_shop_item, shopCatalog.getShopItems());
		normalAdapter.setMode(TabMode.NORMAL);
		normalAdapter.setListener(this);
		
		specialAdapter = new ShopItemAdapter(this, R.layout.listitem_shop_item, shopCatalog.getRealShopItems());
		specialAdapter.setMode(TabMode.SPECIAL);
		specialAdapter.setListener(this);
		
		// Only recipes whose condition is met are listed. realRecipeID maps each row to its
		// full-list index. For example, if recipe 1 fails its check, rows 0 and 1 map to recipes 0
		// and 2.
		List<String> realRecipeN = new ArrayList<String>();
		ArrayList<Integer> realRecipeID = new ArrayList<Integer>();
		int index = 0;
		craftRecipes = new CraftRecipes(this);
		for(CraftRecipe r : craftRecipes.getRecipes()){
			if(r.meetsCondition(this)){
				realRecipeN.add(r.getResultName(this));
				realRecipeID.add(index);
			}
			index++;
		}
		craftAdapter = new ModeListAdapter(this, R.layout.listitem_garden_put, realRecipeN);
		craftAdapter.setIds(realRecipeID);
		craftAdapter.setMode(ModeListAdapter.ViewMode.CRAFT_SHOP);

		listView = (ListView)findViewById(R.id.listViewItem);
		listView.setOnItemClickListener(this);
		listView.setOnItemSelectedListener(this);

		Intent intent = getIntent();
		initialTab = parseTabMode(intent);
		// When no tab is requested, the ordinal that onPause saved is used, with NORMAL as the
		// default.
		if(initialTab == TabMode.MAX){
			initialTab = TabMode.values()
					[AppUtils.getPrefInt(this, "ShopActivity.mode", TabMode.NORMAL.ordinal())];
		}
		else if(initialTab == TabMode.SPECIAL){
			TitleBar.setTitleButtonIcon(this, R.drawable.button_icon_note);
		}
	}
	
	/**
	 * Pending items already held locally are granted through a SPECIAL_TEMP saving dialog.
	 * Otherwise, once billing is ready, the inventory is queried and the result arrives in
	 * onInventoryQueried.
	 */
	private void checkTempItems(){
		if(queryItems().size() > 0){
			runTabAction(0, 0, TabMode.SPECIAL_TEMP);
		}
		else if(getSetupSuccessful()){
			queryInventory();
		}
	}
	
	/**
	 * Grants every pending item into pendingMessage, then compares warehouse growth with the total
	 * pack count. For example, two packs of 3 give 6 expected; growth of 4 adds the present-box
	 * note.
	 */
	private void applyTempItems(){
		List<PurchaseStore.PendingItem> items = queryItems();
		int amount = 0;
		if(items.size() > 0){
			pendingMessage = new TextBuffer();
			GameState gs = GameState.getInstance(this);
			int countBefore = gs.itemWarehouse.items.size();
			for(PurchaseStore.PendingItem item : items){
				ShopProduct pack = shopCatalog.getItemByBillingId(item.getProductId());
				amount += pack.count;
				buyItemByName(item.getProductId(), item.getTime(), 
						false, pendingMessage);
			}
			setupBilling();
			
			int countAfter = gs.itemWarehouse.items.size();
			if(countAfter - countBefore != amount){
				pendingMessage.append("\n" + getString(R.string.shop_purchased_item_to_present_box));
			}
		}
	}
	
	private void showPresentMessage(){
		purchaseDialog.showDescription(pendingMessage.getText());
	}
	
	/**
	 * Runs from onValueChanged(0). NORMAL records the bought count in the adapter's helper before
	 * redrawing. SPECIAL also re-enables Back, which runTabAction disabled before the billing
	 * flow.
	 */
	private void refreshAfterPurchase(){
    	switch(purchaseTab){
    	case NORMAL:
    		currentAdapter.getHelper().recordPurchase(purchasePosition, purchaseCount);
    		currentAdapter.notifyDataSetChanged();
    		break;
    	case CRAFT:
    		craftAdapter.notifyDataSetChanged();
    		break;
    	case SPECIAL:
    		//purchase succeeded in billing
     		showPresentMessage();
    		setBackEnabled(true);
			specialAdapter.notifyDataSetChanged();
    		break;
    	case SPECIAL_TEMP:
    	case SPECIAL_TEMP_V3:
    		//called after pending purchases are applied
     		showPresentMessage();
			specialAdapter.notifyDataSetChanged();
    		break;
    	default:
    		break;
    	}
		TitleBar.refreshGoldText(this);
	}
	
	/**
	 * Runs from onValueSelected(0) and applies the stored purchase. For NORMAL, purchasePosition
	 * is already the item id. For CRAFT, each material's quantity is multiplied by the count;
	 * material (5, 2) crafted 3 times removes 6 of item 5 before the result item is added.
	 */
	private void processWaitDialogResult(){
		GameState gs = GameState.getInstance(this);
		int itemID = 0;
		CraftRecipe recipe;
		switch(purchaseTab){
		case NORMAL:
			itemID = purchasePosition;
			break;
		case CRAFT:
			recipe = craftRecipes.getRecipes().get(selectedCraftIndex);
			for(Point2 material : recipe.materials){
				gs.itemWarehouse.removeItems(material.x, material.y * purchaseCount);
			}
			itemID = recipe.resultId;
			break;
		case SPECIAL:
			pendingMessage = new TextBuffer();
			String append = buyItemByName(purchaseToken, purchaseTimestamp, 
					true, null);
			pendingMessage.append(append);
			break;
		case SPECIAL_TEMP:
			pendingMessage = null;
			applyTempItems();
			break;
		case SPECIAL_TEMP_V3:
			pendingMessage = null;
			waitForTempItemsInThread();
			break;
		// Other tabs leave state untouched and grant nothing.
		default:
			return;
		}
		if(purchaseTab == TabMode.NORMAL || purchaseTab == TabMode.CRAFT){
			purchaseItems(itemID, purchaseCount);
		}
	}
	
	/**
	 * The Runnable goes to a handler created in the constructor, so it runs on that thread. The
	 * wait must therefore run on another thread, or the loop would keep the consume from ever
	 * starting.
	 */
	private void waitForTempItemsInThread(){
		AppUtils.logDebugObject(this, "checkTempItemV3InThread: start");
		waitingForTempItems = true;
		handler.post(new Runnable(){
			@Override
			public void run() {
				consumeAsync(pendingTempItems);
			}
		});
		
		// block until onConsumeMultiFinished clears the flag
		while(waitingForTempItems){
			try {
				Thread.sleep(100);
				AppUtils.logDebugObject(this, "checkTempItemV3InThread: waiting...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		pendingTempItems = null;
		AppUtils.logDebugObject(this, "checkTempItemV3InThread: finished.");
	}

	/**
	 * Adds pack.count new items for the product with this billing id and returns a message built
	 * from the last item's name, the count and the time. An unknown id or a zero count returns an
	 * empty string. textReceive gets the message, separated by a newline when it already has text.
	 * The present-box note goes only into the returned string, and only when warehouse growth
	 * differs from pack.count.
	 */
	protected String buyItemByName(String name, long time, boolean save, TextBuffer textReceive){
		ShopProduct pack = shopCatalog.getItemByBillingId(name);
		
		String append = "";
		GameState gs = GameState.getInstance(this);
		
		int countBefore = gs.itemWarehouse.items.size();
		if(pack != null && pack.count > 0){
			GardenItem got = null;
			for(int i=0; i<pack.count; i++){
				got = ItemList.createSlotItem(pack.itemId);
				gs.addItem(this, got, false);
			}
			append = String.format(
					getString(R.string.shop_format_purchased_item), 
					got.getName(), pack.count, 
					AppUtils.formatDateTime(time));
			if(textReceive != null){
				if(textReceive.getText().length() > 0){
					textReceive.append("\n");
				}
				textReceive.append(append);
			}
			int countAfter = gs.itemWarehouse.items.size();
			if(countAfter - countBefore != pack.count){
				append += "\n" + getString(R.string.shop_purchased_item_to_present_box);
			}
		}
		
		return append;
	}
	
	
	/**
	 * Adds count items with this id one by one and charges per item: the item's price on NORMAL,
	 * the recipe price on CRAFT. For example, 3 items at 50 gold make three consumeGold(50) calls.
	 * Data is saved once after the loop, and the item is marked identified only when at least one
	 * was bought.
	 */
	private void purchaseItems(int index, int count){
    	long cost = 0;
    	CraftRecipe recipe = craftRecipes.getRecipes().get(selectedCraftIndex);
    	for(int i=0; i<count; i++){
			GardenItem item = ItemList.createSlotItem(index);
			playerData.itemWarehouse.addItem(item);
	    	switch(purchaseTab){
	    	case NORMAL: 
				cost = item.info.price;
	    		break;
	    	case CRAFT:
	    		cost = recipe.price;
	    		break;
	    	default:
	    		break;
	    	}
			playerData.consumeGold(cost);
    	}
    	playerData.save(this);
    	if(count > 0){
    		ItemManager.getInstance(this).markIdentifiedAndSave(this, index);
    	}
	}
	
	/**
	 * NORMAL and CRAFT ignore a count of zero or less. CRAFT keeps the recipe index in
	 * selectedCraftIndex and passes the recipe's result item id on, so the dialog names the
	 * product. SPECIAL blocks Back while the billing flow runs.
	 */
	private void runTabAction(int position, int count, TabMode tab){
    	switch(tab){
    	case NORMAL:
    		if(count <= 0){
    			return;
    		}
    		showBuyingDialog(position, count, tab);
    		break;
    	case CRAFT:
    		if(count <= 0){
    			return;
    		}
        	selectedCraftIndex = position;
        	CraftRecipe recipe = craftRecipes.getRecipes().get(selectedCraftIndex);
        	position = recipe.resultId;
    		showBuyingDialog(position, count, tab);
    		break;
    	case SPECIAL:
    		setBackEnabled(false);
    		launchPurchaseFlow(shopCatalog.getItemById(position).imageKey, 0, "");
    		break;
    	case SPECIAL_TEMP:
    		showSavingDialog(position, count, tab, 
					getString(R.string.shop_purchased_saving_item));
    		// The dismiss listener makes onIndexSelected query the inventory once this dialog
    		// closes.
    		purchaseDialog.setDismissListener(this);
    		break;
    	case SPECIAL_TEMP_V3:
    		showSavingDialog(position, count, tab, 
					getString(R.string.shop_purchased_saving_item));
    		break;
    	default:
    		break;
    	}
		
	}

	/**
	 * The purchase fields are stored before the dialog is shown because its callbacks read them to
	 * decide what to grant.
	 */
	private void showSavingDialog(int position, int count, 
			TabMode tab, String message){
		purchasePosition = position;
		purchaseCount = count;
		purchaseTab = tab;
		
		LoadingDialog dialog = new LoadingDialog();
		dialog.setCloseButtonText(R.string.shop_purchased_saving_item);
		dialog.setCompleteButtonText(R.string.button_close);
		dialog.setLayoutRes(R.layout.loading_purchased_item);
		dialog.setIconRes(R.drawable.button_icon_shop);
		dialog.setDescription(message);
		dialog.showWaitDialog(this, 0, 
				this, getString(R.string.shop_purchased_title_saving_item), 
				AppUtils.randomStringArrayItem(this, R.array.talk_marchant_dialog_thanks), 
				R.drawable.image_dialog_marchant);
		purchaseDialog = dialog;
	}

	private void showBuyingDialog(int position, int count, TabMode tab){
		ItemManager im = ItemManager.getInstance(this);
		// position must be an item id here, since ItemManager resolves its name for the message.
		String message = String.format(
				getString(R.string.shop_format_buy_item), 
				count, im.getItem(position).getName());
		showSavingDialog(position, count, tab, message);
	}
	  
	/**
	 * Without a working billing setup, a request for SPECIAL falls back to NORMAL. The active
	 * tab's toggle is disabled and checked, and the other two are enabled and unchecked.
	 */
	public void switchTab(TabMode newTab){
		if(!this.getSetupSuccessful()){
			if(newTab == TabMode.SPECIAL){
				newTab = TabMode.NORMAL;
			}
		}
		currentTab = newTab;
		
		int layoutID = R.drawable.bg_list;
		boolean normalAvailable = true;
		boolean craftAvailable = true;
		boolean specialAvailable = true;
		
		int rTalk = R.array.talk_marchant_welcome;
		
		// The old adapter is detached before the new tab's adapter is attached.
		listView.setAdapter(null);
		switch(currentTab){
		case NORMAL:
    		currentAdapter = normalAdapter;
			listView.setAdapter(currentAdapter);
			craftAvailable = specialAvailable = true;
			normalAvailable = false;
			break;
		case CRAFT:
			currentAdapter = null;
			layoutID = R.drawable.bg_list_blue;
			listView.setAdapter(craftAdapter);
			normalAvailable = specialAvailable = true;
			craftAvailable = false;
			rTalk = R.array.talk_marchant_welcome_craft;
			break;
		case SPECIAL:
    		currentAdapter = specialAdapter;
			layoutID = R.drawable.bg_list_shop_special;
			listView.setAdapter(currentAdapter);
			normalAvailable = craftAvailable = true;
			specialAvailable = false;
			rTalk = R.array.talk_marchant_welcome_special;
			break;
		default:
			break;
		}
		listView.setOnItemClickListener(this);
		listView.setOnItemSelectedListener(this);
		
		View view = findViewById(R.id.listViewItem);
		view.setBackgroundResource(layoutID);
		
		ToggleButton buttonN = (ToggleButton)findViewById(R.id.toggleButtonNormal);
		ToggleButton buttonC = (ToggleButton)findViewById(R.id.toggleButtonCraft);
		ToggleButton buttonS = (ToggleButton)findViewById(R.id.toggleButtonSpecial);
		buttonN.setEnabled(normalAvailable); buttonN.setChecked(!normalAvailable);
		buttonC.setEnabled(craftAvailable); buttonC.setChecked(!craftAvailable);
		buttonS.setEnabled(specialAvailable); buttonS.setChecked(!specialAvailable);
		
		getSetupSuccessful();
		
		CharacterViews.setActivityCharImageTalk(this, R.drawable.image_dialog_marchant, rTalk);
	}
	@Override
	protected void onBackEnabledChanged(boolean enabled) {
		TitleBar.setBackEnabled(this, enabled);
	}

	@Override
	public void setSetupSuccessful(boolean successful) {
		super.setSetupSuccessful(successful);
		// The special toggle stays visible in debug builds even when billing setup failed.
		int visibility = ((getSetupSuccessful() || AppUtils.isDebug()) ? View.VISIBLE : View.GONE);
		View view = findViewById(R.id.toggleButtonSpecial);
		view.setVisibility(visibility);
		// The tab is switched only after the billing result is known, so the SPECIAL fallback in
		// switchTab can rely on it.
		switchTab(initialTab);
		checkTempItems();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop);
		// setupViews runs here only when showLoadingDialog returns true; onClose, reached through
		// the callback passed here, also calls it.
		if(LoadingDialog.showLoadingDialog(this, this)){
			setupViews();
		}
	}
	
	 ///////////////
   @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppUtils.logDebugObject(this,"onItemClick: pos "+position);
	    // On the craft tab, limit stays -1 and mid is the recipe's full-list index from
	    // craftAdapter; on shop tabs, mid is the product's item id.
	    int mid = 0;
		int limit = -1;
	    if(currentAdapter != null){
	    	ShopProduct item = currentAdapter.getItem(position);
	    	mid = item.itemId;
			limit = currentAdapter.getRemainingToday(item.itemId);
	    }
	    else{
	    	mid = craftAdapter.getId(position);
	    }
    	
		MerchantDialog dialog = new MerchantDialog(this);
		dialog.setItem(limit, mid, currentTab);
		dialog.showForPurchase(this, this);
	}
	@Override
	public void onPurchased(int btn, int position, int count, TabMode tab) {
		if(btn == DialogInterface.BUTTON_POSITIVE){
			runTabAction(position, count, tab);
		}
	}
	////////
	@Override
	public void onItemClick2(int position) {
		// Clicks coming from the adapter reuse the list-click path with no parent or view.
		onItemClick(null, null, position, 0);
	}
	  
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		AppUtils.logDebugObject(this,"onItemSelected: pos "+position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		AppUtils.logDebugObject(this,"onNothingSelected");
	}
  
   @Override
     protected void onPause() {
     	super.onPause();
     	// Saves the current tab so the next visit without a tab extra reopens it.
     	AppUtils.putPrefInt(this, "ShopActivity.mode", currentTab.ordinal());
     }
   @Override
	protected void onResume() {
		super.onResume();
		if(pendingResumeKey != null){
			AppUtils.showToastShort(this, pendingResumeKey, pendingResumeValue);
			pendingResumeKey = null;
			pendingResumeValue = 0;
		}
	}
	///////////////////// Event Handler from Dialog ////////////////
	@Override
	public void onClose() {
		setupViews();
	}

	@Override
	public void onPurchaseFinished(Purchase purchase,
			int requestCode, String skuName, String signature, boolean succeed, int errorCode) {
		if(succeed){
			consumeAsync(purchase);
		}
		else{
			// A failure with error code 7 still consumes the purchase. Back is re-enabled on any
			// failure.
			if(errorCode == 7){
				consumeAsync(purchase);
			}
			setBackEnabled(true);
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, 
			boolean succeed, String info) {
		if(succeed){
			// The consume info and current time are stored so the SPECIAL branch of
			// processWaitDialogResult can grant and date the item.
			purchaseToken = info;
			purchaseTimestamp = AppUtils.currentTimeMillis();
			showSavingDialog(0, 0, TabMode.SPECIAL, 
					getString(R.string.shop_purchased_saving_item));
		}
		else{
			setBackEnabled(true);
		}
	}
	
	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases,
			List<PurchaseResult> results) {
		// A message already present is kept and separated from the new grants by a blank line.
		if(pendingMessage == null){
			pendingMessage = new TextBuffer();
		}
		else{
			pendingMessage.append("\n\n");
		}
		int amount = 0;
		GameState gs = GameState.getInstance(this);
		
		int sumBefore = gs.itemWarehouse.items.size();
		int index = 0;
		long timeStamp = AppUtils.currentTimeMillis();
		// results is read by the same index as purchases. Only entries with a non-null purchase
		// and a successful result are granted, all with one timestamp.
		for(Purchase p : purchases){
			if(p != null && results.get(index) != null && results.get(index).isSuccess()){
				String skuName = p.getSku();
				ShopProduct pack = shopCatalog.getItemByBillingId(skuName);
				amount += pack.count;
				buyItemByName(skuName, timeStamp, false, pendingMessage);
			}
			index++;
		}

		int sumAfter = gs.itemWarehouse.items.size();
		if(sumAfter - sumBefore != amount){
			pendingMessage.append("\n" + getString(R.string.shop_purchased_item_to_present_box));
		}
		
		// Clearing the flag releases the loop in waitForTempItemsInThread.
		waitingForTempItems = false;
	}

	@Override
	public void onInventoryQueried(boolean succeed, Inventory inventory) {
		if(succeed){
			List<Purchase> items = inventory.getAllPurchases();
			// Non-empty inventories are kept and granted through a SPECIAL_TEMP_V3 saving dialog.
			if(items.size() > 0){
				pendingTempItems = items;
				runTabAction(0, 0, TabMode.SPECIAL_TEMP_V3);
			}
		}
	}

	@Override
	public void onValueChanged(int progress) {
		if(progress == 0){
			refreshAfterPurchase();
		}
	}

	@Override
	public synchronized void onValueSelected(int buttonIndex) {
		waitCallbackCount++;
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking: start" + waitCallbackCount);
		if(buttonIndex == 0){
			processWaitDialogResult();
		}
		AppUtils.logDebugObject(this, "callbackWaitDialogThreadWorking: end" + waitCallbackCount);
	}


	@Override
	public void onIndexSelected(int progress) {
		// Reached after a SPECIAL_TEMP dialog closes; the inventory query then picks up purchases
		// still held by billing.
		if(progress == 0 && getSetupSuccessful()){
			AppUtils.logDebugObject(this, "callbackWaitDialogOnDismiss");
			AppUtils.showDebugToast(this, "callbackWaitDialogOnDismiss");
			queryInventory();
		}
	}
	/////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v){
		// Clicks are ignored while the activity is not in the foreground.
		if(!checkForeground()){
			return;
		}
    	switch(v.getId()){
    	case R.id.imageButtonTitle:
    		Intent intent = getIntent();
    		TabMode tab = parseTabMode(intent);
    		// Returns result 2 when the shop was opened on the SPECIAL tab and 1 otherwise.
    		setResult(tab == TabMode.SPECIAL ? 2 : 1);
    		finish();
    		break;
    	case R.id.toggleButtonNormal:
    		switchTab(TabMode.NORMAL);
    		break;
    	case R.id.toggleButtonSpecial:
    		switchTab(TabMode.SPECIAL);
    		break;
    	case R.id.toggleButtonCraft:
    		switchTab(TabMode.CRAFT);
    		break;
    	default:
            super.onClick(v);
            break;
    	}
    }

	/**
	 * Ordinals of these values are stored in intents and preferences; MAX marks "no tab".
	 */
	public enum TabMode {
		NORMAL,			// normal shop items
		SPECIAL,		// special shop items
		COLLECTION,
		CRAFT,			// craft
		NPC,
		SPECIAL_TEMP,	// apply pending purchased items
		SPECIAL_TEMP_V3,	// apply purchases from the inventory query
		MAX
	}
}
