/*
 * Runs the game's home screen: it walks a saved story state machine through first boot, character
 * creation, the sister's naming and the ending, and it acts as the hub that opens every other
 * screen. onResume calls loadGameIfReady, which leads to onInitLoadFinished; that method loads the
 * stored state, runs the license check or dispatchState, and builds the quest list once, then
 * calls initMainScreen on every pass. Each state change goes through changeState, which saves the
 * ordinal, and dispatchState shows the dialog or screen for the new state. Dismissed messages
 * (onDismissed), dialog buttons (onDialogResult) and child activity results (onActivityResult)
 * move the state forward. Background waiting threads post UI updates back through the shared
 * handler, and onDestroy starts ShutdownThread to save after quest threads end.
 */
package jp.valsadex.app.gardendiary;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valsadex.util.billing.PurchaseStore;

public class HomeActivity extends PermissionCheckActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageDialog.ResultListener, LicenseChecker.ResultListener, CloseCallback, GameLog.LogCallback, MessageDialog2.DismissListener, LogPlaybackThread.EntryCallback, AdManager.RewardListener, RuleSelectDialog.RuleSelectListener, ValueListener2 {

    private static final String logTag = HomeActivity.class.getName();
    /**
     * Preference key holding the ordinal of the current State; getGameStatus reads it and
     * setGameStatus writes it, so reordering the enum constants changes what saved values mean.
     */
    private static final String PREF_STATUS_KEY = "game.status";
    /**
     * Declaration order matters: ordinals are saved, loadGameState indexes values() with the saved
     * number, and isEndingReached compares ordinals. The constants run from A_FIRST_BOOT at 0 to
     * MAX at 12.
     */
    enum State {
        A_FIRST_BOOT,
        B_LISENCE_CHECK,
        C_FIRST_MESSAGE,
        D_MAKE_MYCHAR_DETAIL,
        E_MAKE_MYCHAR,
        F_SECOND_MESSAGE,
        F2_SISTER_MESSAGE,
        F2_SISTER_NAME,
        F2_SISTER_MESSAGE2,
        G_NORMAL_GAME,
        H_ENDING,
        I_AFTER_ENDING,
        MAX
    }

    /**
     * Only the in-memory copy: loadGameState overwrites it on the first init load, and assignments
     * that bypass changeState (the debug menu and showFirstMessageAgain) are not saved.
     */
    private State state = State.A_FIRST_BOOT;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to route each
     * child screen's result; each value must stay distinct.
     */
    static final int REQUESTCODE_FIRST_MESSAGE = 0;
    static final int REQUESTCODE_START_GAME = 1;
    static final int REQUESTCODE_MAKE_MYCHAR = 2;
    static final int REQUESTCODE_MAKE_MYCHAR_DETAIL = 3;
    static final int REQUESTCODE_BAR = 4;
    static final int REQUESTCODE_PARTY = 5;
    private static final int REQUESTCODE_ITEMHANGAR = 6;
    static final int REQUESTCODE_QUEST_SELECT = 7;
    static final int REQUESTCODE_QUESTLOG = 8;
    private static final int REQUESTCODE_MAP = 9;
    private static final int REQUESTCODE_DEBUGPARAM = 10;
    private static final int REQUESTCODE_DEBUGQUEST = 11;
    private static final int REQUESTCODE_DEBUGQUEST_RESULT = 12;
    private static final int REQUEST_CODE_SHOP = 13;
    static final int REQUESTCODE_PRESENTBOX = 14;
    private static final int REQUESTCODE_RULE_MANAGE = 15;
    private static final int REQUESTCODE_ACHIEVEMENT = 17;
    /**
     * Intent extra keys for a toast a child screen hands back: putToastString writes the text, and
     * setPendingToast prefers the resource id whenever it is non-zero.
     */
    private static final String EXTRA_TOAST_STRING = "toast.string";
    private static final String EXTRA_TOAST_ID = "toast.res_id";

    /**
     * Holds the daily report dialog opened in initMainScreen so that onDismiss can recognise it by
     * identity and run the rescue report and title bar refresh afterwards.
     */
    private DailyReportDialog adManager2;
    /**
     * initLoadDone guards the one-time part of onInitLoadFinished (loading the state, the license
     * check and building the quest list). initFinished is set at the end of that method and lets
     * onPause stop quest threads only once they have been started.
     */
    private boolean initLoadDone = false;
    private boolean initFinished = false;

    HomeInfoAdapter homeInfoAdapter;
    private ListView questListView;
    private ListView homeInfoListView;

    private QuestListAdapter questAdapter;
    private GameState gameData;
    private MessageDialog messageDialog;
    /**
     * Created along with the activity and used by the background waiting threads in initMainScreen
     * to post view updates back to this thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled from the debug auto-quest screen's result. While it is non-null, initMainScreen opens
     * the delete-db wait dialog instead of the daily report, and onValueChanged(1) uses the value
     * and then clears it.
     */
    private CellState debugQuestResult = null;
    /**
     * A toast carried over from a child activity's result until applyPendingToast shows it at the
     * start of initMainScreen. pendingToastResId holds the duration argument given to
     * setPendingToast, not a resource id.
     */
    private String pendingToast = null;
    private int pendingToastResId = 0;

    /**
     * Static, so other components can read story progress without this activity. When nothing has
     * been saved yet it returns the A_FIRST_BOOT ordinal, 0.
     */
    public static int getGameStatus(Context context) {
        return AppUtils.getPrefInt(context, PREF_STATUS_KEY, State.A_FIRST_BOOT.ordinal());
    }

    /**
     * Intent.getStringExtra returns null when the extra is absent.
     */
    public static String getToastString(Intent intent) {
        String alternateData = intent.getStringExtra(EXTRA_TOAST_STRING);
        return alternateData;
    }

    /**
     * Returns 0 when the extra is absent, which setPendingToast treats as "no resource".
     */
    public static int getToastResId(Intent intent) {
        int resId = intent.getIntExtra(EXTRA_TOAST_ID, 0);
        return resId;
    }

    /**
     * Passes three fixed strings through StringCodec, LogStorage and PrefixCodec, encrypts the
     * argument with Quest.encrypt using GameState's unique key, and returns the decoded prefix
     * followed by the encrypted text.
     */
    public static String encodeText(String text) {
        String key = StringCodec.decode("Z1DUHfMou6z2o34CQ5nieHhRhJDiWqnU8");
        String encoded = Quest.encrypt(LogStorage.decodeText("mbBLZX50YV/nxkQnBAUCEt5WQsepcZiHkytNlAJvSdXC"), key, text, GameState.getUniqueKey());
        return PrefixCodec.decode("KCAQEAoJCz5EqmELlQfEHeelQxcm/S1N94HAODJsY61gUDtsx9nFxfL") + encoded;
    }

    // Hands its text on unchanged: the hidden key is not decoded here.
    public static String buildSignedValue(String text) {
        return text;
    }


    /**
     * Started from onDestroy so the activity does not block. It polls every 100 ms until each
     * quest's dungeonEvent thread has ended, then saves and flushes GameState, so the save comes
     * after the last event thread's work. An interruption is only logged, and polling goes on.
     */
    class ShutdownThread extends Thread {
        @Override
        public void run()
        {
            super.run();
            AppUtils.logDebugObject(this, "START @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ !!!");
            // Uses the application context because the activity is already being destroyed when
            // this runs.
            Context context = getApplicationContext();
            for (Quest2 quest : QuestManager2.getInstance(context).quests) {
                if (quest.dungeonEvent != null) {
                    while (quest.dungeonEvent.isAlive()) {
                        try {
                            sleep(100); // 待機
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            GameState.getInstance(context).saveAndFlush(context);
            AppUtils.logDebugObject(this, "END @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ !!!");
        }
    }

    /**
     * Shows the second boot message with the player's name as its format argument. onDismissed
     * picks it up under the first_boot_message2 id. Outside debug builds the dialog cannot be
     * cancelled, so the story cannot be skipped with back.
     */
    private void showFirstBootMessage()
    {
        MessageDialog2 md = MessageDialog2.show3(this, R.string.first_message_title, R.array.first_boot_message2, R.drawable.image_dialog_master, this, new String[]{GameState.getInstance(this).characterStore.getPlayerName()});
        if(!AppUtils.isDebug()) md.setCancelable(false);
    }

    private void showFirstMessageAgain()
    {
        // 一番最初のメッセージに戻る
        state = State.C_FIRST_MESSAGE;
        // Debug entry point: the state is set directly and not saved, so a restart resumes from
        // whatever state was stored.
        dispatchState();
    }

    private void openMapEdit()
    {
        // マップ編集画面にうつる
        Intent intent = new Intent(this, MapEditActivity.class);
        startActivityForResult(intent, REQUESTCODE_MAP);
    }


    private void openQuestSelect()
    {
        Intent intent = new Intent(this, QuestSelectActivity.class);
        startActivityForResult(intent, REQUESTCODE_QUEST_SELECT);
    }

    private void openPartySelect()
    {
        Intent intent = new Intent(this, PartyCharSelectActivity.class);
        startActivityForResult(intent, REQUESTCODE_PARTY);
    }

    private void openBarEntrance()
    {
        PartyManager pm = PartyManager.getInstance(this);
        // Entering the bar needs at least one available member; otherwise only a long toast is
        // shown.
        if(!pm.hasAvailable())
        {
            AppUtils.showToastLong(this, R.string.toast_cannot_enter_bar_because_no_exist_free_member, 1);
            return;
        }
        Intent intent = new Intent(this, BarEntranceActivity.class);
        startActivityForResult(intent, REQUESTCODE_BAR);
    }

    /**
     * The back mode is passed to the hangar screen. Its result codes 1 and 2 are routed to the
     * shop or the present box in onActivityResult.
     */
    private void openItemHangar(ItemHangarActivity.BackMode backMode)
    {
        Intent intent = new Intent(this, ItemHangarActivity.class);
        ItemHangarActivity.putBackMode(intent, backMode);
        startActivityForResult(intent, REQUESTCODE_ITEMHANGAR);
    }

    private void openShop()
    {
        // TabMode.MAX is passed when no particular tab is wanted.
        openShop(ShopActivity.TabMode.MAX);
    }

    private void openShop(ShopActivity.TabMode tabMode)
    {
        Intent intent = new Intent(this, ShopActivity.class);
        ShopActivity.putTabMode(intent, tabMode);
        startActivityForResult(intent, REQUEST_CODE_SHOP);
    }

    private void openRuleManage()
    {
        Intent intent = new Intent(this, RuleManageActivity.class);
        startActivityForResult(intent, REQUESTCODE_RULE_MANAGE);
    }

    private void showUpdateDbDialog() {
        LoadingDialog waitDialog = new LoadingDialog();
        // Wait dialog id 2 matches the repair case of onValueSelected.
        waitDialog.showWaitDialogRes(this, 2, this, R.array.loading_save_title, R.array.loading_save_message, R.drawable.button_icon_save);
    }

    private void resetAchievement() {
        // 実績のデバッグ
        AchievementManager achievementManager = AchievementManager.getInstance(this);
        achievementManager.resetAll();
    }

    private void openAchievement()
    {
        Intent intent = new Intent(this, AchievementActivity.class);
        startActivityForResult(intent, REQUESTCODE_ACHIEVEMENT);
    }

    private void openLogSetting() {
        // 設定ダイアログを開く
        new SettingsDialog(this).showSettings(this, this);
    }

    private void openRuleList()
    {
        new RuleSelectDialog().show(this, this);
    }

    private void openAutoQuest()
    {
        Intent intent = new Intent(this, DebugAutoQuestActivity.class);
        startActivityForResult(intent, REQUESTCODE_DEBUGQUEST);
    }

    /**
     * Input dialog with id 0, prefilled with the current sister name; input is required. setStyle
     * is called twice and the CHARACTER style set last is the one that applies. Passing -1 to
     * setNoButtonText hides the no button. The dialog is kept in the messageDialog field so
     * onDialogResult can read the typed text, save it and move on to F2_SISTER_MESSAGE2.
     */
    private void showNicknameDialog()
    {
        messageDialog = new MessageDialog(0);
        messageDialog.setTitle(getString(R.string.party_detail_change_nickname_title));
        messageDialog.setMessageRes(R.string.system_enter_sister_name);
        messageDialog.setStyle(MessageDialog.DialogStyle.NORMAL);
        messageDialog.setInputMode(true);
        messageDialog.setInputRequired(true);
        messageDialog.setInputText(GameState.getInstance(this).getSisterName());
        messageDialog.setStyle(MessageDialog.DialogStyle.CHARACTER);
        messageDialog.setYesButtonIcon(R.drawable.button_icon_save);
        messageDialog.setYesButtonText(R.string.button_save);
        messageDialog.setNoButtonText(-1); // 非表示
        messageDialog.setDismissOnCancel(true);
        messageDialog.setCancelable(false);
        messageDialog.show(this, this);
    }
    private void openHelp()
    {
        // ヘルプへ移動
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }
    private void openPresentBox()
    {
        // プレゼントボックスに移動
        Intent intent = new Intent(this, ItemPresentBoxActivity.class);
        startActivityForResult(intent, REQUESTCODE_PRESENTBOX);
    }

    private void openDebugParam()
    {
        // パラメータデバッグ
        Intent intent = new Intent(this, DebugParamActivity.class);
        startActivityForResult(intent, REQUESTCODE_DEBUGPARAM);
    }

    private void openLogHistory()
    {
        Intent intent = new Intent(this, LogHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Debug reset: clears every character's working flag, removes each quest the adapter holds,
     * then rebuilds the quest list adapter.
     */
    private void resetWorkingFlags()
    {
        for(PartyMember member : GameState.getInstance(this).characterStore.getCharacters()) {
            member.setWorking(false);
        }
        // Walks from the last index down so that, if removal shrinks the shared quests list, the
        // positions still to be visited keep their indexes.
        for(int i = questAdapter.getCount() - 1; i >= 0; i--) {
            QuestManager2 questManager2 = QuestManager2.getInstance(this);
            questManager2.removeQuest(this, questAdapter.getItem(i).questNumber);
        }
        setupQuestList();
    }

    /**
     * Does nothing while a cheat ticket is active. Otherwise it asks with dialog id 3, whose yes
     * button plays a reward ad in onDialogResult; a GET reward then reaches cancelAllQuestAlarms.
     */
    private void showWatchAdsDialog()
    {
        // 広告を視聴してクエストクリアの儀式を行う
        CheatTicketStore cheatTicketStore = CheatTicketStore.getInstance(this);
        if(cheatTicketStore.isActive()) return;

        MessageDialog.createFromText(this, 3, this, getString(R.string.home_dialog_complete_quest_by_watching_ads));
    }

    /**
     * Runs after a reward ad is earned: puts each quest's event and battle log threads into cheat
     * mode and cancels each quest's pending alarm, then refreshes the list.
     */
    private void cancelAllQuestAlarms()
    {
        QuestManager2 questManager2 = QuestManager2.getInstance(this);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for(Quest2 quest : questManager2.quests) {
            if(quest.dungeonEvent != null) {
               quest.dungeonEvent.setCheatMode(true);
            }
            if(quest.battleLog != null) {
                quest.battleLog.setCheatMode(true);
            }
            if(quest.pendingIntent != null) {
                alarmManager.cancel(quest.pendingIntent);
            }
        }
        refreshQuestList();
    }

    /**
     * Needs questListView to be set, which setupQuestList does on the first init pass. A hidden
     * quest list counts as closed for the reward button.
     */
    private void refreshQuestList()
    {
        if(questAdapter != null) questAdapter.notifyDataSetChanged();
        boolean questInfoVisible = questListView.getVisibility() == View.GONE;
        updateRewardAdButton(questInfoVisible);
    }

    private void showRewardAdIfAvailable()
    {
        // Passes false, so here the button depends only on the quests and the cheat ticket.
        // setupQuestList calls this before the saved list visibility is restored.
        updateRewardAdButton(false);
    }

    public static void putToastString(Intent intent, String v)
    {
        intent.putExtra(EXTRA_TOAST_STRING, v);
    }

    /**
     * Debug action: adds two temp entries for one item under the same uuid and one entry for
     * another item under a second uuid, dumps the tempitem table, reads the items back and closes
     * the store.
     */
    private void addDebugTempItems()
    {
        // 一時ストアにデータを保存。
        ShopItemCatalog itemCatalog = new ShopItemCatalog(this);
        ShopProduct itemPack = itemCatalog.getItemById(GardenItem.ItemId.POWER_UP_CRYSTAL_G.ordinal());
        PurchaseStore store = new PurchaseStore(this);
        String uuid = "kero";
        store.addTempItem(uuid, itemPack.imageKey);
        store.addTempItem(uuid, itemPack.imageKey);

        itemPack = itemCatalog.getItemById(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR.ordinal());
        store.addTempItem("kero2", itemPack.imageKey);

        AppUtils.dumpTable(store.getDatabase(), "tempitem");
        store.getTempItems();
        store.close();
    }


    private void dispatchState()
    {
        // Menus start disabled. Only G_NORMAL_GAME (through checkEndingCondition) and
        // I_AFTER_ENDING enable them again, so during story steps they stay off until a later
        // dispatch reaches one of those states. A_FIRST_BOOT and B_LISENCE_CHECK fall to default
        // and nothing is shown.
        setMenuEnabled(false);

        switch (state) {
            case G_NORMAL_GAME:
                checkEndingCondition();
                break;
            case I_AFTER_ENDING:
                setMenuEnabled(true);
                break;
            case C_FIRST_MESSAGE: {
                showFirstMessage();
                break;
            }
            case D_MAKE_MYCHAR_DETAIL: { // メッセージからの移行時に即時実行
                openMakeMyCharDetail();
                break;
            }
            // Both states replay the second boot message. When it ends, onDismissed always moves
            // on to F2_SISTER_MESSAGE.
            case E_MAKE_MYCHAR:
            case F_SECOND_MESSAGE:
                showFirstBootMessage();
                break;
            case F2_SISTER_NAME:
                showNicknameDialog();
                break;
            case F2_SISTER_MESSAGE:
                showSisterMessage();
                break;
            case F2_SISTER_MESSAGE2:
                showSisterNameMessage();
                break;
            case H_ENDING: // エンディングメッセージへ
                showEndingMessage();
                break;
            default:
                break;
        }
    }

    /**
     * The ending starts when the CLOSEDOWN_FACILITIES zone has its extermination flag and the
     * garden map is full. It then saves H_ENDING and dispatches again to show the ending message;
     * otherwise the menus are enabled. Because every dispatch in G_NORMAL_GAME comes here, the
     * check repeats whenever normal play resumes.
     */
    private void checkEndingCondition()
    {
        DungeonManager dungeonManager = DungeonManager.getInstance(this);
        boolean dungeonExterminate = dungeonManager.hasFlag(Dungeon.Zone.CLOSEDOWN_FACILITIES, QuestUtils.QuestType.EXTERMINATION);
        boolean postEndingState = GardenMap.getInstance(this).isFull();
        if(dungeonExterminate && postEndingState) {
            changeState(State.H_ENDING);
            dispatchState();
        } else {
            setMenuEnabled(true);
        }
    }

    /**
     * The format arguments are the player's nickname and then the name. Dismissing it moves to
     * I_AFTER_ENDING in onDismissed; this also happens when the replay menu item shows it again.
     */
    private void showEndingMessage() {
        MessageDialog2 md = MessageDialog2.show3(this, R.string.sister_message_title, R.array.ending_message, R.drawable.image_dialog_sister, this, new String[]{GameState.getInstance(this).characterStore.getPlayerNickname(this), GameState.getInstance(this).characterStore.getPlayerName()});
        if(!AppUtils.isDebug()) md.setCancelable(false);
    }

    private void showSisterMessage() {
        // show4 takes no format arguments, unlike the show3 calls.
        MessageDialog2 md = MessageDialog2.show4(this, R.string.sister_message_title, R.array.first_boot_message3, R.drawable.image_dialog_sister, this);
        if(!AppUtils.isDebug()) md.setCancelable(false);
    }

    private void showSisterNameMessage() {
        GameState gameState = GameState.getInstance(this);
        // Format arguments in order: sister name, player nickname, brother name.
        MessageDialog2 md = MessageDialog2.show3(this, R.string.sister_message_title, R.array.first_boot_message4, R.drawable.image_dialog_sister, this, new String[]{gameState.getSisterName(), gameState.characterStore.getPlayerNickname(this), gameState.characterStore.getBrotherName(this)});
        if(!AppUtils.isDebug()) md.setCancelable(false);
    }

    private void showFirstMessage()
    {
        MessageDialog2 md = MessageDialog2.show4(this, R.string.first_message_title, R.array.first_boot_message, R.drawable.image_dialog_master, this);
        if(!AppUtils.isDebug()) md.setCancelable(false);
    }

    /**
     * Creates the player with a default name if there are no characters. If a player exists whose
     * MAX_HP is already above 0, creation is skipped and the state moves straight to
     * E_MAKE_MYCHAR. Otherwise party id 0 opens as new and editable, and its result is handled
     * under REQUESTCODE_MAKE_MYCHAR_DETAIL.
     */
    private void openMakeMyCharDetail() {
        if(gameData.characterStore.getCount() == 0) {
            PartyMember player = gameData.characterStore.createCharacter();
            player.setDefaultName(this);
        } else {
            PartyMember player = gameData.characterStore.getPlayer();
            if(player.getParam(PartyMember.Param.MAX_HP) > 0) { // 作成済みならスキップ
                changeState(State.E_MAKE_MYCHAR);
                dispatchState();
                return;
            }
        }
        Intent intent = new Intent(this, PartyCharDetailActivity.class);
        PartyCharDetailActivity.setPartyId(intent, 0);
        PartyCharDetailActivity.setNewDataFlag(intent, true);
        PartyCharDetailActivity.setEditFlag(intent, true);
        startActivityForResult(intent, REQUESTCODE_MAKE_MYCHAR_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch below reads game singletons, so results that arrive before GameState is
        // initialized are dropped.
        if(!GameState.isInitialized()) return;

        if(requestCode == REQUESTCODE_FIRST_MESSAGE) {
            // The state guards here and in the two branches below ignore late or repeated results,
            // so the story never moves back a step.
            if(state != State.C_FIRST_MESSAGE) return;
            changeState(State.D_MAKE_MYCHAR_DETAIL);
            dispatchState();
        } else if(requestCode == REQUESTCODE_MAKE_MYCHAR) {
            if (state == State.E_MAKE_MYCHAR) {
                gameData.characterStore.reloadParty(this);
                changeState(State.F_SECOND_MESSAGE);
                dispatchState();
            }
        } else if(requestCode == REQUESTCODE_MAKE_MYCHAR_DETAIL) {
            if (state == State.D_MAKE_MYCHAR_DETAIL) {
                // Cancelling creation closes the home screen. The saved state stays
                // D_MAKE_MYCHAR_DETAIL, so the next init load dispatches to creation again.
                if(resultCode == RESULT_CANCELED) {
                    finish();
                    return;
                }
                // Reloads the party so the newly edited player is visible to the game state before
                // the next story step.
                gameData.characterStore.reloadParty(this);
                changeState(State.E_MAKE_MYCHAR);
                dispatchState();
            }
        } else if(requestCode == REQUESTCODE_START_GAME) {
            // 本格的に開始
            changeState(State.G_NORMAL_GAME);
            dispatchState();

            // The same call follows the switch to G_NORMAL_GAME in onDismissed for
            // first_boot_message4.
            DailyReport.computePastDays(this, true);

        } else if( requestCode == REQUESTCODE_BAR) {
            // INFOのBarにあるレポートを参照
            String message = GoldBarManager.getInstance(this).computeLevelUpMessage(this, true);
            // The level-up report is shown only when computeLevelUpMessage returns non-empty text.
            // A toast the bar returned with RESULT_OK is queued for initMainScreen.
            if(message.length() > 0) {
                MessageDialog.createNormal(this, 0, null, R.string.bar_title_level_up, message);
            }

            if(resultCode == RESULT_OK) {
                setPendingToast(data, 1);
            }
        } else if( requestCode == REQUESTCODE_ITEMHANGAR) {
            // Lets the hangar hand navigation on: code 1 opens the shop and code 2 opens the
            // present box.
            switch(resultCode)
            {
                case 1:
                    openShop();
                    break;
                case 2:
                    openPresentBox();
                    break;
                default:
                    break;
            }
        } else if(requestCode == REQUEST_CODE_SHOP) {
            // Shop result 1 opens the hangar with the SHOP back mode; result 2 opens rule
            // management.
            switch(resultCode)
            {
                case 1: {
                    ItemHangarActivity.BackMode backMode = ItemHangarActivity.BackMode.SHOP;
                    openItemHangar(backMode);
                    break;
                }
                case 2: {
                    openRuleManage();
                    break;
                }
                default:
                    break;
            }
        } else if(requestCode == REQUESTCODE_PRESENTBOX) {
            if(resultCode == 1)  {
                // Itemの閲覧のみ
                ItemHangarActivity.BackMode backMode = ItemHangarActivity.BackMode.PRESENT_BOX;
                openItemHangar(backMode);
            }
        } else if(requestCode == REQUESTCODE_QUESTLOG) {
            // Quest finineshの通知
            if(resultCode == RESULT_OK) {
                if(questAdapter != null) {
                    refreshQuestList();
                }
                setPendingToast(data, 1);
                dispatchState();
            }
        } else if(requestCode == REQUESTCODE_DEBUGPARAM) {
            if(resultCode == RESULT_OK) {
                // Debug parameters may change whether a task is active, so each quest's threads
                // are put back in step with that.
                boolean inDungeon = GameState.hasActiveTask(this);
                QuestManager2 questManager2 = QuestManager2.getInstance(this);
                for(Quest2 quest: questManager2.quests) {
                    if(quest.dungeonEvent != null) quest.dungeonEvent.setCheatMode(inDungeon); // デバッグで変更されるかもしれないので、変更しておく
                    if(quest.battleLog != null) quest.battleLog.setCheatMode(inDungeon);
                }
            }
        } else if(requestCode == REQUESTCODE_MAP) {
            // Garden edits may fill the map, so dispatching again lets checkEndingCondition see
            // it.
            dispatchState();
        } else if(requestCode == REQUESTCODE_DEBUGQUEST) {
            if(resultCode == RESULT_OK) {
                // The settings are packed into a CellState. The next initMainScreen sees it, opens
                // the delete-db wait dialog (id 1), and onValueChanged(1) then starts the result
                // screen with these values.
                debugQuestResult = new CellState(DebugAutoQuestActivity.getQuestType(data), DebugAutoQuestActivity.getDungeonType(data),
                        DebugAutoQuestActivity.getFloor(data), DebugAutoQuestActivity.getPartyList(data),
                        DebugAutoQuestActivity.getCount(data), DebugAutoQuestActivity.isAutoParty(data),
                        DebugAutoQuestActivity.isCopyRule(data), DebugAutoQuestActivity.isGetItem(data),
                        DebugAutoQuestActivity.isChargeTool(data), DebugAutoQuestActivity.getInterval(data),
                        DebugAutoQuestActivity.getDungeonList(data));
            }
        } else if(requestCode == REQUESTCODE_RULE_MANAGE) {
            if(resultCode == RESULT_OK) {
                // Returning OK from rule management leads into the shop on its SPECIAL tab.
                openShop(ShopActivity.TabMode.SPECIAL);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Identity check against the daily report dialog: when it closes, a rescue is tried and
        // gold and food are redrawn. Any other dialog only restores fullscreen.
        if(dialog == adManager2) {
            showKidnappingReport();
            TitleBar.refreshGoldText(this);
            TitleBar.refreshFoodText(this);
        } else {
            applyFullscreen();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Taps are ignored while checkForeground reports false.
        if (!checkForeground()) {
            return;
        }
        int id = v.getId();
        switch(id) {
            case R.id.textViewQuestInfo:
            case R.id.textViewHomeInfo: {
                // Both section headers share one toggle; the key is the preference that remembers
                // whether each list is open.
                ListView listView = (id == R.id.textViewQuestInfo) ? this.questListView : this.homeInfoListView;
                String key = (id == R.id.textViewQuestInfo) ? "HomeActivity.info.quest" : "HomeActivity.info.home";

                toggleListSection(id, listView, key);
                break;
            }
            case R.id.buttonQuestHeader:
                // 強制的にクエスト終了
                showWatchAdsDialog();
                break;
            case R.id.buttonParty:
                // メンバー選択画面に移る
                openPartySelect();
                break;
            case R.id.buttonDungeon:
                // ダンジョン選択画面に移る
                openQuestSelect();
                break;
            case R.id.buttonGarden:
                openMapEdit();
                break;
            case R.id.buttonBar:
                openBarEntrance();
                break;
            case R.id.buttonItem:
                // アイテム全閲覧
                openItemHangar(ItemHangarActivity.BackMode.SHOP);
                break;
            case R.id.buttonShop:
                openShop();
                break;
            case R.id.buttonSetParam:
                // パラメータデバッグ
                openDebugParam();
                break;
            case R.id.buttonRule:
                openRuleManage();
                break;
            case R.id.buttonAutoQuest:
                openAutoQuest();
                break;
            case R.id.buttonLogHistory:
                openLogHistory();
                break;
            case R.id.buttonNotify:
                // Debug button that fires a notification at once.
                AlarmNotification.notifyNow(this, 0);
                break;
            default:
                // Ids not handled here go to the base class.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onLicenseResult(boolean success)
    {
        // Success always moves to C_FIRST_MESSAGE, whatever the current state. On failure nothing
        // changes.
        if(success) {
            AppUtils.logDebugRaw(logTag, "callbackLisenseAccept FIRST BOOT!!!!!!!!!!");
            changeState(State.C_FIRST_MESSAGE);
            dispatchState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.logDebugRaw(logTag, "onCreate ---------------------------------");
        super.onCreate(savedInstanceState);

        // Only the task's root instance stays; a second home screen started into an existing task
        // closes at once.
        if(!isTaskRoot()) {
            AppUtils.showDebugToast(getApplicationContext(), "!isTaskRoot");
            finish();
            return;
        }

        // requestWindowFeature must come before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        updateDebugButtonVisibility();
        PartyMember.logParams(this);

        TitleBar.hideBackButton(this);

        AlarmNotification.createChannel(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Debug builds inflate a separate menu. onPrepareOptionsMenu looks up the debug-only item
        // only in debug builds, and it expects menu_item_replay_ending in both menus.
        if(AppUtils.isDebug()) {
            inflater.inflate(R.menu.home_debug, menu);
        } else {
            inflater.inflate(R.menu.home, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Saving runs on ShutdownThread only if the game was loaded; it can finish after the
        // activity is gone.
        if(GameState.isInitialized()) new ShutdownThread().start();
        super.onDestroy();
        AppUtils.logDebugRaw(logTag, "onDestroy ---------------------------------");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId())
        {
            case R.id.listViewQuest:
                // Returning true consumes the long click so that no normal click follows.
                return onItemQuestLongClick(id, position);
            case R.id.listViewHomeInfo:
                handleHomeInfoItem(homeInfoAdapter.getItem(position));
                return true;
        }
        return false;
    }

    /**
     * An id with no value marks the empty slot row, which leads to quest select. In debug builds a
     * long click on a real quest does nothing but is still consumed.
     */
    private boolean onItemQuestLongClick(long id, int position) {
        if(AppUtils.isNoValue(id)) { // 空き枠
            openQuestSelect();
            return true;
        }

        if(!AppUtils.isDebug()) {
            openQuestLog(questAdapter.getItem(position));
        }
        return true;
    }

    private void openQuestLog(Quest2 quest)
    {
        Intent intent = new Intent(this, QuestLogActivity.class);
        QuestLogActivity.putQuestId(intent, quest.questNumber);
        startActivityForResult(intent, REQUESTCODE_QUESTLOG);
    }

    /**
     * Maps each home info row type to its screen; FOOD and GOLD both open quest select, and
     * unknown types do nothing.
     */
    private void handleHomeInfoItem(HomeInfoItem item) {
        switch(item.type) {
            case FOOD:
            case GOLD:
                openQuestSelect();
                break;
            case MEMBER:
                openPartySelect();
                break;
            case LAND:
                openMapEdit();
                break;
            case BAR_LOGIN:
                openBarEntrance();
                break;
            case PRESENT_BOX:
                openPresentBox();
                break;
            case ACHIEVEMENT:
                openAchievement();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(AppUtils.isDebug()) {
            MenuItem item;
            item = menu.findItem(R.id.menu_item_home_debug_hide_debug_button);
            item.setCheckable(true);
            // The check mark mirrors the saved hide-debug-button preference.
            item.setChecked(DebugPrefs.isDebugHideButton(this));
        }
        MenuItem menuItem = menu.findItem(R.id.menu_item_replay_ending);
        // Replay is offered only once the saved status has reached H_ENDING.
        menuItem.setVisible(isEndingReached(this));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares saved ordinals: H_ENDING is 10, so a saved 11 (I_AFTER_ENDING) returns true and a
     * saved 9 (G_NORMAL_GAME) returns false.
     */
    public static boolean isEndingReached(Context context)
    {
        return State.H_ENDING.ordinal() <= getGameStatus(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_item_home_debug_bar_level_reset:
                GoldBarManager.getInstance(this).reset(this);
                AppUtils.showToastSimple(this, "menu_item_home_debug_bar_level_reset");
                break;
            case R.id.menu_item_home_help:
                openHelp();
                break;
            case R.id.menu_item_home_presentbox:
                openPresentBox();
                break;
            case R.id.menu_item_replay_ending:
                showEndingMessage();
                break;
            case R.id.menu_item_home_log_history:
                openLogHistory();
                break;
            case R.id.menu_item_home_debug_reset_start_message:
                showFirstMessageAgain();
                break;
            case R.id.menu_item_home_debug_param:
                openDebugParam();
                break;
            case R.id.menu_item_home_debug_rule_list:
                openRuleList();
                break;
            case R.id.menu_item_home_debug_quest:
                openAutoQuest();
                break;
            case R.id.menu_item_home_debug_update_db:
                showUpdateDbDialog();
                break;
            case R.id.menu_item_home_debug_reset_working_flag:
                resetWorkingFlags();
                break;
            case R.id.menu_item_home_debug_first_message:
                // These debug jumps set the state directly without saving it.
                state = State.C_FIRST_MESSAGE;
                dispatchState();
                break;
            case R.id.menu_item_home_debug_ending:
                state = State.H_ENDING;
                dispatchState();
                break;
            case R.id.menu_item_home_debug_ending2:
                // Sets the extermination flag and places the starter map items, then saves
                // G_NORMAL_GAME and dispatches so checkEndingCondition evaluates them.
                DungeonManager.getInstance(this).exterminate();
                GardenMap.getInstance(this).placeStarter();
                changeState(State.G_NORMAL_GAME);
                dispatchState();
                break;
            case R.id.menu_item_home_log_setting:
                openLogSetting();
                break;
            case R.id.menu_item_home_debug_add_temp_item:
                addDebugTempItems();
                break;
            case R.id.menu_item_home_debug_reset_achievement:
                resetAchievement();
                break;
            case R.id.menu_item_home_debug_hide_debug_button:
                DebugPrefs.toggleDebugHideButton(this);
                updateDebugButtonVisibility();
                break;
            case R.id.menu_item_home_achievement:
                openAchievement();
                break;
            default:
                break;
        }
        // Every case then falls through to the base class handling.
        return super.onOptionsItemSelected(item);
    }
    private void updateDebugButtonVisibility() {
        // The debug panel shows only in debug builds whose hide preference is off.
        boolean show = AppUtils.isDebug() && !DebugPrefs.isDebugHideButton(this);
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.linearLayoutDebug).setVisibility(visibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logDebugRaw(logTag, "onPause ---------------------------------");
        // Quest threads are started in initMainScreen, so they are stopped only after a full init;
        // initMainScreen starts them again on the next resume.
        if(initFinished) {
            QuestManager2.getInstance(this).stopAll(this);
        }
        AppUtils.logDebugRaw(logTag, "onPause --------------------------------- END");
    }

    /**
     * Brings a list in line with its saved preference, which defaults to open. It toggles only
     * when the two disagree: for example, a saved false with the list VISIBLE hides it, while a
     * saved true with the list VISIBLE leaves it alone.
     */
    private void toggleListVisibility(int id, ListView listView, String key) {
        boolean visible = AppUtils.getPrefBoolean(this, key, true);
        int visibility = listView.getVisibility();
        if(visible && visibility == View.GONE || (visible == false && visibility == View.VISIBLE)) {
            toggleListSection(id, listView, key);
        }
    }

    /**
     * Flips the list, saves the new state, swaps the header's arrow and background, and updates
     * the reward button when the quest list changed.
     */
    private void toggleListSection(int id, ListView listView, String key) {
        boolean open = (listView.getVisibility() == View.VISIBLE);
        int visible = (open) ? View.GONE : View.VISIBLE;
        int icon = (open) ? R.drawable.button_iconmini_down : R.drawable.button_iconmini_close;
        int bg = (open) ? R.drawable.bg_list_tab_close : R.drawable.bg_list_tab_up;

        listView.setVisibility(visible);
        AppUtils.putPrefBoolean(this, key, (visible == View.VISIBLE));

        TextView headerText = (TextView) findViewById(id);
        Drawable[] drawables = headerText.getCompoundDrawables();
        // Compound drawables come in left, top, right, bottom order, so index 2 replaces the
        // right-hand arrow and keeps the other three.
        drawables[2] = getResources().getDrawable(icon);
        headerText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        headerText.setBackgroundResource(bg);

        if(listView == questListView) {
            boolean questInfoVisible = visible == View.GONE;
            updateRewardAdButton(questInfoVisible);
        }

        // 同時に閉じてたら、他方開く
        if(questListView.getVisibility() == View.GONE && homeInfoListView.getVisibility() == View.GONE) {
            if(listView == questListView) {
                toggleListSection(R.id.textViewHomeInfo, homeInfoListView, "HomeActivity.info.home");
            } else {
                toggleListSection(R.id.textViewQuestInfo, questListView, "HomeActivity.info.quest");
            }
        }

        // 見切れ対応
        findViewById(R.id.viewDummySpace).setVisibility(View.GONE);
    }

    @Override
    public void onRuleSelected(RuleCard card, boolean completion) {
        // Only logs the chosen card; no game state changes.
        AppUtils.logDebugObject((Object) this, "ruleSelectDialogCallback:" + card.getName(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.logDebugRaw(logTag, "onResume ---------------------------------");
        // Fullscreen is applied before loading starts, and onDismiss applies it again after
        // dialogs.
        applyFullscreen();

        loadGameIfReady();
        AppUtils.logDebugRaw(logTag, "onResume --------------------------------- END");
    }

    private void loadGameIfReady() {
        // When showLoadingDialog returns true, init finishes here at once. Otherwise it is left to
        // the callbacks given this: onClose and onValueChanged(0) both lead to onInitLoadFinished.
        if(LoadingDialog.showLoadingDialog(this, this)) {
            gameData = GameState.peekInstance();
            onInitLoadFinished();
        }
    }

    private void setMenuEnabled(boolean enable)
    {
        // Enables or disables the main controls together. buttonGarden is also set separately by
        // setGardenButtonEnabled, and the later call wins.
        findViewById(R.id.imageButtonMenu).setEnabled(enable);
        findViewById(R.id.listViewQuest).setEnabled(enable);
        findViewById(R.id.textViewHomeInfo).setEnabled(enable);
        findViewById(R.id.buttonDungeon).setEnabled(enable);
        findViewById(R.id.buttonItem).setEnabled(enable);
        findViewById(R.id.buttonParty).setEnabled(enable);
        findViewById(R.id.buttonShop).setEnabled(enable);
        findViewById(R.id.buttonGarden).setEnabled(enable);
        findViewById(R.id.buttonBar).setEnabled(enable);
        findViewById(R.id.buttonRule).setEnabled(enable);
    }

    private void setGardenButtonEnabled(boolean enable) {
        // A true value is kept only in G_NORMAL_GAME or I_AFTER_ENDING; in any story state the
        // garden button is forced off.
        switch(state) {
            case I_AFTER_ENDING:
            case G_NORMAL_GAME: {
                break;
            }
            default: {
                enable = false;
                break;
            }
        }
        findViewById(R.id.buttonGarden).setEnabled(enable);
    }

    /**
     * Reached through onValueSelected(0); creates or fetches the GameState instance.
     */
    private void initLoadWorking() {
        AppUtils.logDebugObject(this, "initLoadThreadWorking start");
        gameData = GameState.getInstance(this);
        AppUtils.logDebugObject(this, "initLoadThreadWorking end");
    }

    private void setupQuestList() {
        QuestManager2 questManager2 = QuestManager2.getInstance(this);
        ArrayList<Quest2> quests = questManager2.quests;
        // The adapter wraps the manager's own quests list rather than a copy, so
        // notifyDataSetChanged shows changes made through QuestManager2.
        questAdapter = new QuestListAdapter(this, R.layout.listitem_running_quest, quests);
        questAdapter.setHistoryMode(false);
        questListView = (ListView) findViewById(R.id.listViewQuest);
        showRewardAdIfAvailable();

        // The footer is added before setAdapter, an order ListView required before API 19.
        AppUtils.addListFooterSimple(this, questListView, R.layout.listitem_home_quest_footer);
        questListView.setAdapter(questAdapter);
        questListView.setOnItemClickListener(this);
        questListView.setOnItemLongClickListener(this);
    }

    private void setupHomeInfo() {
        homeInfoListView = (ListView) findViewById(R.id.listViewHomeInfo);
        // The old adapter is detached first so the list shows nothing stale while the items are
        // rebuilt.
        homeInfoListView.setAdapter(null);
        homeInfoAdapter = null;

        // Ticket expiry notices are shown before the ad area and the home info items are built.
        checkTicketCheatEnd();
        checkAdFreeTicketEnd();

        updateAdVisibility(R.id.linearLayoutAdBase);
        showAd((AdManager.RewardListener) this);

        HomeInfoBuilder homeInfoBuilder = new HomeInfoBuilder(this);
        HomeInfoItem homeInfoItem = homeInfoBuilder.getLandItem();
        // When getLandItem returns an item, the sister shows its message in a close-only dialog
        // with no result listener.
        if(homeInfoItem != null) {
            MessageDialog messageDialog = new MessageDialog(0);
            messageDialog.setMessageArrayRes(R.array.talk_sister_gardeninfo_message);
            messageDialog.setDialogMessage(homeInfoItem.message);
            messageDialog.setCharImage(R.drawable.image_dialog_sister);
            messageDialog.setStyle(MessageDialog.DialogStyle.CHARACTER);
            messageDialog.useCloseButtonOnly();
            messageDialog.show(this, null);
        }

        homeInfoAdapter = new HomeInfoAdapter(this, R.layout.listitem_homeinfo, homeInfoBuilder.getItems());
        homeInfoListView.setAdapter(homeInfoAdapter);
        homeInfoListView.setOnItemClickListener(this);
        homeInfoListView.setOnItemLongClickListener(this);

        TextView infoHeaderText = (TextView) findViewById(R.id.textViewHomeInfo);
        // The header shows the number of home info rows through the home_info_desc_format string.
        infoHeaderText.setText(String.format(getString(R.string.home_info_desc_format), homeInfoBuilder.getItems().size()));

        updateQuestInfoText();

        // The bar button switches to its info icon when any row is a BAR_LOGIN item.
        int res = R.drawable.button_icon_treat;
        List<HomeInfoItem> items = homeInfoBuilder.getItems();
        for(HomeInfoItem item : items) {
            if(item.type == HomeInfoItem.HomeInfoType.BAR_LOGIN) {
                res = R.drawable.button_icon_treat_info;
                break;
            }
        }
        Button barButton = (Button) findViewById(R.id.buttonBar);
        barButton.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);

        // デバッグ 現在使用可能
        if(CheatTicketStore.getInstance(this).hasExpiredFlag()) {
            MessageDialog.createCharacterFromResourceWithImage(this, 0, null, R.string.cheat_end,  R.drawable.image_dialog_marchant);
        }
    }

    /**
     * Runs only when getTicketDays is above 0. Log times in the future are pulled back to now,
     * each quest is reloaded from its log, and its pending alarm is cancelled. A message with the
     * end time and day count follows.
     */
    private void checkTicketCheatEnd() {
        CheatTicketStore cheatTicketStore = CheatTicketStore.getInstance(this);
        int cheatTicketDays = cheatTicketStore.getTicketDays();
        if(cheatTicketDays > 0) {
            QuestManager2 questManager2 = QuestManager2.getInstance(this);
            long currentTime = AppUtils.currentTimeMillis();
            for(Quest2 quest :  questManager2.quests) {
                for(LogEntry logEntry : quest.battleLog.entries) {
                    // For example, an entry stamped an hour ahead (now + 3,600,000 ms) is set to
                    // now, so reloading treats it as already passed.
                    if(logEntry.time > currentTime) {
                        logEntry.time = currentTime;
                    }
                }
                quest.loadQuest(this);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if(quest.pendingIntent != null) {
                    am.cancel(quest.pendingIntent);
                }
            }

            String message = String.format(getString(R.string.cheat_use_ticketend), AppUtils.formatDateTime(cheatTicketStore.getEndTime()), cheatTicketDays);
            MessageDialog.createCharacterFromText(this, 0, null, message);
        }
    }

    private void checkAdFreeTicketEnd() {
        AdFreeManager adFreeManager = AdFreeManager.getInstance(this);
        int adFreeTicketDays = adFreeManager.getTicketCount();
        // Only announces the ad-free ticket's end time and count; no quest data is touched.
        if(adFreeTicketDays > 0) {
            String message = String.format(getString(R.string.adfree_use_ticketend), AppUtils.formatDateTime(adFreeManager.getEndTime()), adFreeTicketDays);
            MessageDialog.createCharacterFromText(this, 0, null, message);
        }
    }

    /**
     * Any status other than RUNNING counts as finished. For example, 2 running and 1 finished
     * gives the running text, the separator and then the finished text; 0 and 0 gives the none
     * string. The result is wrapped in home_quest_desc_format.
     */
    private void updateQuestInfoText() {
        int runningCount = 0;
        int finishedCount = 0;
        for(Quest2 quest : QuestManager2.getInstance(this).quests) {
            if(quest.getStatus() == Quest2.QuestStatus.RUNNING) {
                runningCount++;
            } else {
                finishedCount++;
            }
        }

        String questText = "";
        if(runningCount > 0) {
            questText = String.format(getString(R.string.home_quest_desc_running_format), runningCount);
        }
        String finishedQuestFormat = "";
        if(finishedCount > 0) {
            finishedQuestFormat = String.format(getString(R.string.home_quest_desc_finished_format), finishedCount);
            if (questText.length() > 0) {
                questText += getString(R.string.home_quest_desc_separator);
            }
            questText += finishedQuestFormat;
        }
        if(questText.length() == 0) {
            questText = getString(R.string.home_quest_desc_none);
        }

        TextView questInfoText = (TextView) findViewById(R.id.textViewQuestInfo);
        questInfoText.setText(String.format(getString(R.string.home_quest_desc_format), questText));
    }

    /**
     * Runs on every init pass, that is on each resume once loading is done. The order matters:
     * threads start with this activity as their listener before the list refreshes, home info
     * builds both lists' data before their saved visibility is restored, and the background
     * waiting threads start after that.
     */
    private void initMainScreen() {
        applyPendingToast();
        QuestManager2 questManager2 = QuestManager2.getInstance(this);

        questManager2.startAllThreads(this, this, this);
        refreshQuestList();
        questManager2.updateThreadListeners(this, this);
        registerQuestCallbacks();

        setupHomeInfo();

        // The title bar takes the cheat background while a task is active.
        int titleBackgroundRes = GameState.hasActiveTask(this)
                ? R.drawable.bg_title_cheat
                : R.drawable.bg_title;
        findViewById(R.id.parts_title).setBackgroundResource(titleBackgroundRes);

        // ボタン状態の復旧
        toggleListVisibility(R.id.textViewHomeInfo, homeInfoListView, "HomeActivity.info.home");
        toggleListVisibility(R.id.textViewQuestInfo, questListView, "HomeActivity.info.quest");

        // While the garden map is still saving, the garden button stays off. A thread polls every
        // 500 ms and then posts back to re-enable the button, but only if GameState.isLoaded() is
        // false at that moment; setMenuEnabled(true) from the other waiting thread also turns it
        // on.
        boolean dynamicsLoaded = !GardenMap.getInstance(this).isSaving();
        setGardenButtonEnabled(dynamicsLoaded);
        if(!dynamicsLoaded) {
            new Thread() {
                @Override
                public void run()
                {
                    GardenMap gardenMap = GardenMap.getInstance(HomeActivity.this);
                    try {
                        while(gardenMap.isSaving()) {
                            sleep(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if(HomeActivity.this == null) return;
                                // Skips touching the views when the activity is closing by the
                                // time the post runs.
                                if(HomeActivity.this.isFinishing()) return;
                                GameState gameState = GameState.getInstance(HomeActivity.this);
                                if(false == gameState.isLoaded()) {
                                    setGardenButtonEnabled(true);
                                }
                            }
                        });
                    }
                }
            }.start();
        }

        boolean isLoaded = GameState.getInstance(this).isLoaded();
        // While isLoaded() is true the menus stay disabled; a thread polls every 100 ms and posts
        // setMenuEnabled(true) once it turns false.
        if(isLoaded) {
            setMenuEnabled(false);
            new Thread() {
                @Override
                public void run()
                {
                    GameState gameState = GameState.getInstance(HomeActivity.this);
                    try {
                        while(gameState.isLoaded()) {
                            sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if(HomeActivity.this == null) return;
                                if(HomeActivity.this.isFinishing()) return;
                                setMenuEnabled(true);
                            }
                        });
                    }
                }
            }.start();
        }

        // デバッグ用
        if(debugQuestResult != null) {
            // A pending debug auto-quest result takes the delete-db path in place of the food,
            // gold and daily report refresh.
            showDeleteDbDialog();
        } else {
            TitleBar.refreshFoodText(this);
            TitleBar.refreshGoldText(this);
            if(DailyReport.hasPastDays(this)) {
                // Kept in adManager2 so onDismiss can run the rescue report when this dialog
                // closes.
                adManager2 = DailyReportDialog.show2(this, this);
            }
        }

        if(AppUtils.isDebug()) {
            if(DebugPrefs.isDebugItemCheck(this)) {
                boolean checked = ItemDataChecker.checkItemData(this);
                // A failed item check shows dialog id 1 with the checker's log appended.
                if (!checked) {
                    String message = "Item check is NG!\nplease check " + ItemDataChecker.getLog();
                    MessageDialog.createCharacterFromText(this, 1, null, message);
                }
            }
        }

        String idCheck = PartyManager.checkUniqueIds(this);
        // A non-empty result means checkUniqueIds found a problem. Its text is appended to either
        // the user message or the debug message and shown with dialog id 2.
        if(idCheck.length() > 0) {
            String errorMessage;
            if(!AppUtils.isDebug()) {
                errorMessage = getString(R.string.message_find_invalid_unique_id);
            } else {
                errorMessage = "Character unique id check is invalidate! \n\n";
            }
            errorMessage += idCheck;
            MessageDialog.createCharacterFromText(this, 2, null, errorMessage);
        }
    }

    private void showKidnappingReport() {
        GameState gameState = GameState.getInstance(this);
        // tryRescue returns the rescued member, or null when no one was rescued, in which case no
        // report appears.
        PartyMember rescuedMember = gameState.tryRescue(this);
        if(rescuedMember != null) {
            String message = AppUtils.formatStringResourceArg(this, R.string.report_kidnapping, rescuedMember.name);
            MessageDialog.createCharacterFromTextWithImage(this, 0, null, message, R.drawable.image_dialog_master_help);
        }
    }

    private void registerQuestCallbacks() {
        QuestManager2 questManager2 = QuestManager2.getInstance(this);
        // Its only step is checkInvalidQuestStatus on the quest manager.
        questManager2.checkInvalidQuestStatus(this);
    }


    @Override
    public void onDismissed(int id)
    {
        // The id is the string array of the message that just closed, and each one saves and
        // dispatches the next story step. Only first_boot_message checks the current state first;
        // the ending also announces the new sister menu.
        switch(id) {
            case R.array.first_boot_message:
                if(state != State.C_FIRST_MESSAGE) return;
                changeState(State.D_MAKE_MYCHAR_DETAIL);
                dispatchState(); // 移動
                break;
            case R.array.first_boot_message2:
                changeState(State.F2_SISTER_MESSAGE);
                dispatchState(); // 移動
                break;
            case R.array.first_boot_message3:
                changeState(State.F2_SISTER_NAME);
                dispatchState(); // 移動
                break;
            case R.array.first_boot_message4:
                changeState(State.G_NORMAL_GAME);
                dispatchState(); // 移動
                DailyReport.computePastDays(this, true);
                break;
            case R.array.ending_message: {
                changeState(State.I_AFTER_ENDING);
                dispatchState();

                String message = AppUtils.formatStringResourceArg(this, R.string.message_add_sister_menu_format, GameState.getInstance(this).getSisterName());
                MessageDialog.createCharacterFromText(this, 0, null, message);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDialogResult(int id, int button)
    {
        switch(id) {
            case 0: {
                // Any button except -1 saves the typed name and moves on; -1 leaves the state
                // where it is.
                if(button != -1) {
                    String nickname = messageDialog.getInputText();
                    GameState.getInstance(this).setSisterName(this, nickname);
                    changeState(State.F2_SISTER_MESSAGE2);
                    dispatchState();
                }
                break;
            }
            case 3: {
                if(button == R.id.buttonYes) {
                    // Plays the reward ad only when one is ready; otherwise a long toast reports
                    // the error.
                    if(adManager.isRewardReady()) {
                        adManager.showReward();
                    } else {
                        AppUtils.showToastLong(this, R.string.home_error_reward_ads, 1);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Same routing as the long click, except that a real quest row opens its log in every
        // build.
        switch(adapterView.getId()) {
            case R.id.listViewQuest:
                 if(AppUtils.isNoValue(l)) {
                     openQuestSelect();
                 } else {
                    openQuestLog(questAdapter.getItem(i));
                }
                break;
            case R.id.listViewHomeInfo:
                handleHomeInfoItem(homeInfoAdapter.getItem(i));
                break;
        }
    }

    /**
     * One-shot: the toast is cleared once shown, so later init passes do not repeat it.
     */
    private void applyPendingToast() {
        if(pendingToast != null) {
            AppUtils.showToastShort(this, pendingToast, pendingToastResId);
            pendingToast = null;
            pendingToastResId = 0;
        }
    }

    private void loadGameState() {
        // Relies on the saved number being a valid ordinal from 0 to 12; changeState only ever
        // saves State ordinals.
        state = State.values()[getGameStatus(this)];
    }

    /**
     * A non-zero resource id wins over the string extra. An empty string leaves nothing pending:
     * for example, id 0 with the text "Done" queues "Done", while id 0 with "" queues nothing.
     */
    private void setPendingToast(Intent intent, int duration) {
        int id = getToastResId(intent);
        String toastString = (id == 0) ? getToastString(intent) : getString(id);
        pendingToast = null;
        if(toastString.length() > 0) pendingToast = toastString;
        pendingToastResId = duration;
    }

    @Override
    public void onEntry(int id) {
        // Synchronized on the activity so that overlapping entry callbacks do not interleave the
        // list refresh and the header text update.
        synchronized (this) {
            refreshQuestList();
            updateQuestInfoText();
        }
    }

    /**
     * Reached from loadGameIfReady, onClose and onValueChanged(0). The guarded block runs once per
     * activity instance, and initMainScreen runs on every call.
     */
    private void onInitLoadFinished() {
        AppUtils.logDebugObject(this, "initLoadFinished start");

        gameData = GameState.peekInstance();
        if(!initLoadDone) {
            initLoadDone = true;
            loadGameState();

            LicenseChecker licenseChecker = new LicenseChecker(this, this);
            // When the license has changed, a first boot is saved as B_LISENCE_CHECK and the
            // dialog's answer arrives in onLicenseResult; otherwise the saved state is dispatched
            // directly.
            if (licenseChecker.isLicenseUpdated()) {
                if (state == State.A_FIRST_BOOT) changeState(State.B_LISENCE_CHECK);
                licenseChecker.showLicenseDialog();
            } else {
                dispatchState();
            }

            // Built only on the first pass; later passes reuse this adapter over the live quests
            // list.
            setupQuestList();
        }

        initMainScreen();
        AppUtils.logDebugObject(this, "initLoadFinished !!!!!!!!!!!!!!!!!");
        initFinished = true;
    }

    private void clearDataCache() {
        // Wait-dialog id 1 action: resets the log database.
        LogStorage.resetDatabase(this);
    }

    @Override
    public void onValueSelected(int pos)
    {
        // The pos values match wait-dialog ids: 0 loads the game state, 1 clears the log database
        // and 2 repairs items.
        switch(pos) {
            case 0:
                initLoadWorking();
                break;
            case 1:
                clearDataCache();
                break;
            case 2: { // オールリペア
                GameState gameState = GameState.getInstance(this);
                // Warehouse items and equip flags are repaired before the status items are
                // refreshed, then the present box is repaired and refreshed; three item tables are
                // dumped afterwards.
                ItemDataChecker.repairItemData(this, gameState.getItemWarehouse());
                ItemDataChecker.repairEquipFlags(this, gameState.getItemWarehouse());
                gameState.refreshStatusItems(this);
                ItemDataChecker.repairItemData(this, gameState.getPresentBox());
                gameState.refreshPresentItems(this);

                ItemDatabase itemDatabase = new ItemDatabase(this);
                itemDatabase.dumpItemTables(ItemDatabase.ItemCategory.QUEST_INFO);
                itemDatabase.dumpItemTables(ItemDatabase.ItemCategory.CHARACTER);
                itemDatabase.dumpItemTables(ItemDatabase.ItemCategory.MONSTER);
                itemDatabase.close();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onValueChanged(int id)
    {
        // Id 0 completes init loading. Id 1 expects debugQuestResult to have been set before
        // showDeleteDbDialog ran; it hands the values to the result screen and clears the field so
        // the next init pass does not open the dialog again.
        if(id == 0) onInitLoadFinished();
        else if(id == 1){ // auto quest result
            Intent intent = new Intent(this, DebugAutoQuestResultActivity.class);
            DebugAutoQuestActivity.putAutoQuestExtras(intent, debugQuestResult.kind, debugQuestResult.x, debugQuestResult.y, debugQuestResult.cells, debugQuestResult.growth, debugQuestResult.watered, debugQuestResult.fertilized, debugQuestResult.withered, debugQuestResult.harvested, debugQuestResult.plantedTime, debugQuestResult.neighbors);
            debugQuestResult = null;
            startActivityForResult(intent, REQUESTCODE_DEBUGQUEST_RESULT);
        }
    }

    private void showDeleteDbDialog() {
        LoadingDialog waitDialog = new LoadingDialog();
        // Id 1 matches the clearDataCache case of onValueSelected and the result-screen case of
        // onValueChanged.
        waitDialog.showWaitDialogRes(this, 1, this, R.array.loading_delete_db_title, R.array.loading_delete_db_message, R.drawable.button_icon_note);
    }

    private void changeState(State state)
    {
        // Keeps memory and preferences in step; for example G_NORMAL_GAME saves 9.
        this.state = state;
        int id = state.ordinal();
        setGameStatus(this, id);
    }

    public static void setGameStatus(Context context, int id)
    {
        // Public, so callers outside this activity can overwrite story progress.
        AppUtils.putPrefInt(context, PREF_STATUS_KEY, id);
    }

    @Override
    public void onRewardStatus(AdManager.RewardState rewardState)
    {
    }

    @Override
    public void onRewardFinished(AdManager.RewardState status) {
        // Only an earned reward (GET) finishes the quests early; every other outcome is ignored.
        switch(status) {
            case GET:
                cancelAllQuestAlarms();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClose() {
        // CloseCallback from the loading flow; it completes initialization the same way as
        // onValueChanged(0).
        onInitLoadFinished();
    }

    // questListClosed が true のときは常に非表示
    private void updateRewardAdButton(boolean questListClosed) {
        // For example, with the list open, two quests of which one is unfinished, and no active
        // cheat ticket, the button shows; with no quests, no unfinished quest, or an active
        // ticket, it stays hidden.
        boolean questVisible = true;
        QuestManager2 questManager2 = QuestManager2.getInstance(this);
        ArrayList<Quest2> quests = questManager2.quests;
        boolean cheatActive = CheatTicketStore.getInstance(this).isActive();
        if(quests.size() <= 0 || !questManager2.hasUnfinishedQuest() || cheatActive) {
            questVisible = false;
        }
        boolean visible = !questListClosed && questVisible;
        findViewById(R.id.layoutRewardAdButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
