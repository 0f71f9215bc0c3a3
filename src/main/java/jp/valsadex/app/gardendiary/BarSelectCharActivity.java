/*
 * Lists the visitors currently at the bar so the player can pick one. A normal character opens
 * BarCharDetailActivity, with its list position as the party id; an NPC opens BarCharNpcActivity,
 * with its unique id. An OK result from the detail screen marks the visitor, adds it to the party
 * and removes it from the bar, and the next onResume toasts its name. An OK result from the NPC
 * screen only removes that NPC from the bar. On creation the activity also checks for a new login
 * day, which opens LoginPresentActivity and adds a RULE_SHOP visitor; game state is saved on every
 * pause.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * バーでキャラ選択
 */
public class BarSelectCharActivity extends CheckableForegroundActivity
	implements AdapterView.OnItemClickListener
{
	/**
	 * The three request codes keep the detail, login present and NPC results apart in
	 * onActivityResult.
	 */
	private static final int BAR_SELECT = 0;

	private static final int RESULT_DIALOG = 1;

	private static final int BAR_EVENT = 2;

	GameState	gameData;
	BarManager  talkMaster;

	ListView listView;
	CharacterListAdapter2 adapter;

	/**
	 * Set after a hire and shown as a toast in onResume, which runs after onActivityResult; it is
	 * then cleared so the toast appears once.
	 */
	private String employedName = null;

	/**
	 * 連続ログインの状態確認
	 */
	private void checkContinuousLogin()
	{
        long pastLastLoginDay = LoginBonus.updateLastLoginDay(this);
		AppUtils.logDebug(this, "checkContinuousLogin: getPastLastLoginDay  = " + pastLastLoginDay);
		AppUtils.flushLog();

		// A zero result from updateLastLoginDay skips both the login present and the RULE_SHOP
		// visitor.
		if (pastLastLoginDay == 0)
		{
		    return;
		}

		long pastFirstLoginDay = LoginBonus.getDaysSinceFirstLogin(this);
		AppUtils.logDebug(this, "checkContinuousLogin: getPastFirstLoginDay = " + pastFirstLoginDay);
		AppUtils.flushLog();

		// 前回のログインから日が変わっていればログインプレゼント画面を開く
		Intent intent = new Intent(this, LoginPresentActivity.class);

		// Days since the first login are passed to the present screen, narrowed to int.
		LoginPresentActivity.setLoginDays(intent, (int)pastFirstLoginDay);

		startActivityForResult(intent, RESULT_DIALOG);

		// RULE_SHOP is added at most once, like INFO_MAN at the entrance.
		if (!this.talkMaster.hasNpcVisitor(PartyMember.NpcType.RULE_SHOP))
        {
		    this.talkMaster.addNpcVisitor(PartyMember.NpcType.RULE_SHOP);
        }
	}

	/**
	 * 画面の初期表示を行う
	 */
	private void initViews()
	{
		// マスター
		this.talkMaster = BarManager.getInstance(this);
		this.gameData = GameState.getInstance(this);

		// タイトル
		TitleBar.setTitleRes(this, R.string.bar_title_format_lobby, R.drawable.button_icon_treat);

    	TitleBar.hideMenu(this);

    	// 選択リスト
    	CharacterViews.setActivityCharImageTalk(this, R.drawable.image_dialog_master, R.array.talk_master_select_char);
		ArrayList<PartyMember> members = this.talkMaster.getVisitors();

		// With no visitors there is nothing to pick, so the screen closes with the RESULT_CANCELED
		// result.
		if (members.size() == 0)
		{
			finish();
			return;
		}

		// アダプタ生成
		adapter = new CharacterListAdapter2(this, R.layout.listitem_chara_info, members);

		adapter.setDisplayMode(CharacterListAdapter2.DisplayMode.BAR);

		// リストをセット
		listView = (ListView)findViewById(R.id.listViewChara);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

    /**
     * 起動したActivityが終了したときにコールされる
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (!GameState.isInitialized())
        {
            finish();
            return;
        }

        switch (requestCode)
        {
        // バーから選択
        case BAR_SELECT:
            if (resultCode == RESULT_OK)
            {
                // The id here is the list position sent by onItemClick, so it indexes
                // getVisitors() directly and depends on that list's order being unchanged.
                int partyId = BarCharDetailActivity.getPartyId(data);

                PartyMember member = this.talkMaster.getVisitors().get(partyId);

                member.setMarked(true);

                // 仲間に加える
                this.gameData.characterStore.addCharacterWithUniqueId(member, false);
                this.gameData.characterStore.saveParty(this);

                this.talkMaster.removeMember(member);

                TitleBar.refreshGoldText(this);

                this.employedName = member.name;
            }
            // The bar state is saved whether the hire was accepted or cancelled.
            this.talkMaster.saveSelf();
            break;

        // バーの個人メッセージ
        case BAR_EVENT:
            if (resultCode == RESULT_OK)
            {
                BarManager tm = BarManager.getInstance(this);
                // NPCs are found by the unique id that onItemClick put into the intent, not by
                // list position.
                PartyMember member = tm.findByUniqueId(BarCharNpcActivity.getPartyId(data));
                tm.removeMember(member);

                AppUtils.showToastShort(
                        getApplicationContext(),
                        String.format(getString(R.string.bar_character_left_bar), member.name),
                        Toast.LENGTH_LONG);

                GameState.getInstance(this).saveCharacters(this);
            }
            break;

        default:
            // Other codes, such as the login present result, return without refreshing the list.
            return;
        }

        // Redraws the list after a visitor may have been removed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View target)
    {
        if (!checkForeground())
        {
            return;
        }

		switch (target.getId())
		{
		default:
		    super.onClick(target);
		    break;
		}
    }

	/**
     * アクティビティ初回起動時に呼び出されます。
     */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bar_select_char);

		// 戻るボタンで閉じたときはキャンセル扱いにする
		setResult(Activity.RESULT_CANCELED);

		if (!GameState.isInitialized())
		{
			finish();
			return;
		}

		initViews();

		// 連続ログインの確認
		checkContinuousLogin();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        PartyMember member = adapter.getItem(position);

        // Any non-NORMAL type goes to the NPC screen; only NORMAL visitors can be hired.
        if (member.getNpcType() != PartyMember.NpcType.NORMAL)
        {
            Intent intent = new Intent(this, BarCharNpcActivity.class);

            BarCharNpcActivity.setPartyId(intent, member.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID));

            startActivityForResult(intent, BAR_EVENT);
        }
        else
        {
            Intent intent = new Intent(this, BarCharDetailActivity.class);

            BarCharDetailActivity.setSubPartyFlag(intent, true);
            BarCharDetailActivity.setPartyId(intent, position);

            startActivityForResult(intent, BAR_SELECT);
        }
    }

	/**
	 * 画面がボタン操作やその他理由でスリープされるときにコールされる
	 */
	@Override
	protected void onPause()
	{
	    super.onPause();

	    // Saves game state whenever the screen is paused, covering hires made here.
	    GameState.getInstance(this).save(this);
	}

	/**
	 * アクティビティが実行状態に移行した直後に読み出されます。
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();

		TitleBar.refreshGoldText(this);

		if (this.employedName != null)
		{
			AppUtils.showToastSimple(this, String.format(getString(R.string.msg_employ_char_format), 
					this.employedName));

		    this.employedName = null;
		}
	}
}
