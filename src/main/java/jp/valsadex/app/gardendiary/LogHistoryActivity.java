/*
 * Lists quest history records filtered by two spinners, one for quest type and one for dungeon.
 * initView builds spinner labels only for types and dungeons that appear in the records, with
 * entry 0 meaning all, and keeps the questTypes and dungeonIds lists index-aligned with those
 * labels. It restores both selections by label text from preferences (an intent extra can override
 * the dungeon), and refreshList rebuilds the adapter from the two positions. Spinner changes
 * rebuild the list, a tapped row opens LogHistoryViewActivity with the record's index, and onPause
 * saves the current labels.
 */
package jp.valsadex.app.gardendiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

public class LogHistoryActivity extends CheckableForegroundActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private Spinner questSpinner;
    private Spinner dungeonSpinner;
    private ArrayList<QuestRecord>  quests;
    /**
     * Entry i holds the zone for spinner label i; entry 0 is a NONE placeholder for the
     * all-dungeons label.
     */
    private ArrayList<Dungeon.Zone> dungeonIds  = new ArrayList<Dungeon.Zone>();
    /**
     * Entry i holds the quest type for spinner label i; entry 0 is a MAX placeholder for the
     * all-quests label.
     */
    private ArrayList<QuestUtils.QuestType>    questTypes = new ArrayList<QuestUtils.QuestType>();
    private ListView    listView;
    private QuestListAdapter    adapter;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトル
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quest_select);

        setResult(RESULT_CANCELED);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }
        initView();
    }

    /**
     * Compares by reference and returns the record's index in quests, or -1 when no record holds
     * that quest.
     */
    private int indexOfQuest(Quest2 q) {
        int n = 0;
        for (QuestRecord qr : quests) {
            if (qr.quest == q) {
                return n;
            }
            n++;
        }
        return -1;
    }

    /** 画面構築を行う */
    private void initView() {

        // タイトルバーを設定する
        TitleBar.setTitleResOnly(this, R.string.log_history_title);
        TitleBar.hideMenu(this);

        // 一覧を取り出してクエスト種別一覧を取り出す
        QuestManager qm = QuestManager.getInstance(this);
        // quests is the manager's own list, so indices computed here match the manager's records.
        quests = qm.records;

        ArrayList<CharSequence> qlist = new ArrayList<CharSequence>();
        qlist.add(getString(R.string.quest_all_quest));
        questTypes.add(QuestUtils.QuestType.MAX);

        ArrayList<CharSequence> dlist = new ArrayList<CharSequence>();
        dlist.add(getString(R.string.quest_all_dungeon));
        dungeonIds.add(Dungeon.Zone.NONE);

        QuestUtils.QuestType allQuestTypes[] = QuestUtils.QuestType.values();
        // Looping over the enum first lists each type at most once, in enum order; e.g. records of
        // types B, A, B give labels all, A, B when A is declared before B.
        for (QuestUtils.QuestType qt : allQuestTypes) {

            // 履歴にある場合だけ追加する
            for (QuestRecord qr : quests) {
                if (qr.quest.questType == qt) {
                    qlist.add(QuestUtils.getQuestName(this, qr.quest.questType));
                    questTypes.add(qr.quest.questType);
                    break;
                }
            }
        }

        // ダンジョン一覧を取り出してダンジョン種別一覧を取り出す
        DungeonManager dm = DungeonManager.getInstance(this);
        // Dungeons follow the manager's order, and each label is the dungeon name from the first
        // matching record.
        for (Dungeon d : dm.dungeons) {

            // 履歴にある場合だけ追加する
            for (QuestRecord qr : quests) {
                if (qr.quest.dungeonType == d.zone) {
                    dlist.add(qr.quest.dungeonName);
                    dungeonIds.add(qr.quest.dungeonType);
                    break;
                }
            }
        }

        questSpinner = (Spinner)findViewById(R.id.spinnerQuest);
        ArrayAdapter<CharSequence> qadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, qlist);
        qadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questSpinner.setAdapter(qadapter);
        String quest = "";
        // Any failure reading the preference keeps the empty string, which matches no label.
        try {
            quest = AppUtils.getPrefString(this, "LogHistoryActivity.quest", "");
        } catch (Exception e) {
        }
        int n = 0;
        for (CharSequence s : qlist) {
            // Labels match by exact text; with no match the spinner keeps its default selection.
            if (quest.compareTo(s.toString()) == 0) {
                questSpinner.setSelection(n);
                break;
            }
            n++;
        }
        // The listener is attached after the restored selection is set.
        questSpinner.setOnItemSelectedListener(this);

        dungeonSpinner = (Spinner)findViewById(R.id.spinnerDungeon);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, dlist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dungeonSpinner.setAdapter(adapter);
        String dungeon = "";
        try {
            dungeon = AppUtils.getPrefString(this, "LogHistoryActivity.dungeon", "");
        } catch (Exception e) {
        }
        // A dungeon name passed in the intent overrides the saved one.
        if (getDungeonFilter(getIntent()) != null) {
            dungeon = getDungeonFilter(getIntent());
        }
        n = 0;
        for (CharSequence s : dlist) {
            if (dungeon.compareTo(s.toString()) == 0) {
                dungeonSpinner.setSelection(n);
                break;
            }
            n++;
        }
        dungeonSpinner.setOnItemSelectedListener(this);
        listView = (ListView) findViewById(R.id.listViewQuest);

        refreshList();
    }

    /**
     * Uses the same key string as the saved dungeon preference, though one is an intent extra and
     * the other a preference.
     */
    public static void putDungeonFilter(Intent intent, String dungeon) {
        intent.putExtra("LogHistoryActivity.dungeon", dungeon);
    }

    public String getDungeonFilter(Intent intent) {
        return intent.getStringExtra("LogHistoryActivity.dungeon");
    }

    /** クエストリストを更新する */
    private void refreshList() {

        // The old adapter is detached before a new one is built from the current spinner
        // positions.
        listView.setAdapter(null);
        int questIndex   = questSpinner.getSelectedItemPosition();
        int dungeonIndex = dungeonSpinner.getSelectedItemPosition();
        ArrayList<Quest2> selectedQuests = new ArrayList<Quest2>();
        for (QuestRecord qr : quests) {
            boolean add1 = false;
            // Position 0 passes every record; otherwise the type at the same position is compared,
            // e.g. position 2 uses questTypes.get(2).
            if (questIndex == 0) {
                add1 = true;
            } else {
                QuestUtils.QuestType qt = questTypes.get(questIndex);
                if (qt == qr.quest.questType) {
                    add1 = true;
                }
            }
            boolean add2 = false;
            if (dungeonIndex == 0) {
                add2 = true;
            } else {
                Dungeon.Zone zone = dungeonIds.get(dungeonIndex);
                if (zone == qr.quest.dungeonType) {
                    add2 = true;
                }
            }
            // A record is shown only when both the quest and the dungeon filters pass.
            if (add1 && add2) {
                selectedQuests.add(qr.quest);
            }
        }
        adapter = new QuestListAdapter(this, R.layout.listitem_quest_info, selectedQuests);
        adapter.setHistoryMode(false);
        adapter.setShowHistoryHeader();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {

        switch (parent.getId()) {
        case R.id.spinnerDungeon:
        case R.id.spinnerQuest:
            refreshList();
            break;
        }
    }

    private void openLogView(int position) {

        Quest2 q = adapter.getItem(position);
        // The index within the manager's records is what the viewer receives, not the row position
        // in the filtered list.
        int index = indexOfQuest(q);
        if (index == -1) {
            AppUtils.logDebugObject(this, "doOpenLogView: invalid quest info");
            return;
        }
        Intent intent = new Intent(this, LogHistoryViewActivity.class);
        LogHistoryViewActivity.putQuestId(intent, index);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openLogView(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!GameState.isInitialized()) {
            finish();
            return;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // Both spinners always hold at least the all entry, so the selected label can be saved as
        // text and matched again in initView.
        AppUtils.putPrefString(this, "LogHistoryActivity.quest", ((CharSequence) questSpinner.getSelectedItem()).toString());
        AppUtils.putPrefString(this, "LogHistoryActivity.dungeon", ((CharSequence) dungeonSpinner.getSelectedItem()).toString());
    }

}
