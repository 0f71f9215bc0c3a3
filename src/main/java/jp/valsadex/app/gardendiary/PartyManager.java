/*
 * Process-wide store of the player's party. A lazily created singleton holds the member list
 * loaded from the database's MY_PARTY table and writes changes back to it. Each member carries a
 * PARTY_ID, the smallest id free within the party, and a CHARACTER_UNIQUE_ID, the smallest id free
 * across the party and the bar's sub-party. Unique id 0 marks the player. Adding, discharging and
 * changing the player keep the list and the database in step. checkUniqueIds and
 * setPlayerCharacter reassign duplicate unique ids; they save party members directly and save the
 * bar once through saveSelf.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class PartyManager {
    /**
     * In-memory party, loaded in the constructor. getCharacters returns this list itself, so a
     * caller that changes that list changes the party.
     */
    private ArrayList<PartyMember> characters = new ArrayList<PartyMember>();
    /**
     * volatile, so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile PartyManager instance = null;
    /**
     * The application context is kept here, because the singleton outlives any single screen.
     */
    private Context appContext;
    private static Object lock = new Object();

    /**
     * Double-checked creation. The fast path skips the lock once the instance exists, and the
     * locked recheck stops two threads from both constructing it. Only the first caller's context
     * is ever used.
     */
    public static PartyManager getInstance(Context context) {
        if(instance != null) {
            return instance;
        }

        synchronized (lock) {
            if(instance == null) {
                instance = new PartyManager(context);
            }
        }
        return instance;
    }

    /**
     * Searches the party first and then the bar's sub-party, returning the first match. With a
     * duplicated id the party member therefore wins, and null means no member matched.
     */
    public static PartyMember findByUniqueId(Context context, int uniqueId) {
        PartyManager partyManager = getInstance(context);
        BarManager barManager = BarManager.getInstance(context);

        for(PartyMember character : partyManager.characters) {
            if(character.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID) == uniqueId) {
                return character;
            }
        }
        for(PartyMember character : barManager.getSubParty()) {
            if(character.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID) == uniqueId) {
                return character;
            }
        }
        return null;
    }

    public static void removeCharacter(ArrayList<PartyMember> characterList, PartyMember target) {
        // オブジェクトの参照で一致しなかったときは、IDが一致するものを探して削除する。
        if(characterList.remove(target)) {
            return;
        }
        // In debug builds a toast reports the failed direct removal before the search by unique
        // id.
        if(AppUtils.isDebug()) {
            Context context = GameState.peekInstance().getContext();
            AppUtils.showDebugToast(context, "REMOVE CHR FAILED!!");
        }
        PartyMember targetRef = null;
        // The loop keeps the last element with the same unique id, and only that element is
        // removed.
        for(PartyMember character : characterList) {
            if(character.getUniqueId() == target.getUniqueId()) {
                targetRef = character;
            }
        }
        if(targetRef != null) {
            characterList.remove(targetRef);
        }
    }

    /**
     * hasRoom compares against the same limit of 12, written as a literal.
     */
    public static int getMaxCharacters() {
        return 12;
    }

    /**
     * Returns a new list with party members first, then sub-party members. Adding to or removing
     * from it changes neither source, but the member objects are shared.
     */
    public static ArrayList<PartyMember> getAllCharacters(Context context) {
        PartyManager partyManager = PartyManager.getInstance(context);
        BarManager barManager = BarManager.getInstance(context);
        ArrayList<PartyMember> characters = new ArrayList<>();

        for(PartyMember character : partyManager.characters) {
            characters.add(character);
        }
        for(PartyMember character : barManager.getSubParty()) {
            characters.add(character);
        }
        return characters;
    }

    public static String checkUniqueIds(Context context) {
        // The returned text is empty when nothing changed. Otherwise it holds the changed names,
        // preceded by the full log in debug builds.
        String modifiedCharacters = "";
        boolean changed = false;
        boolean changedBar = false;
        String errorMessage = "", errorMessage2 = "";
        PartyManager partyManager = PartyManager.getInstance(context);
        BarManager barManager = BarManager.getInstance(context);
        ArrayList<PartyMember> allCharacterList = new ArrayList<>();

        // unique_IDの確認
        for(PartyMember character1 : partyManager.characters) {
            // Only party and sub-party members are collected for repair. The CharacterStore list
            // below is only logged.
            allCharacterList.add(character1);
            // Each log line shows the unique id, party id and name, with an asterisk when the
            // member has no unique id.
            String message = String.format("MY : %04d (PID:%3d) %s %s \n", character1.getUniqueId(),
                    character1.getParam(PartyMember.Param.PARTY_ID),
                    character1.name,
                    character1.hasNoUniqueId() ? "*":"");
            AppUtils.logDebugRaw("checkCharacterUniqueId", message);
            errorMessage += message;
        }
        for(PartyMember character1 : barManager.getSubParty()) {
            allCharacterList.add(character1);
            String message = String.format("SUB: %04d (PID:%3d) %s %s \n", character1.getUniqueId(),
                    character1.getParam(PartyMember.Param.PARTY_ID),
                    character1.name,
                    character1.hasNoUniqueId() ? "*":"");
            AppUtils.logDebugRaw("checkCharacterUniqueId", message);
            errorMessage += message;
        }
        for(PartyMember character1 : CharacterStore.getInstance(context).getCharacters()) {
            String message = String.format("LST: %04d (PID:%3d) %s %s \n", character1.getUniqueId(),
                    character1.getParam(PartyMember.Param.PARTY_ID),
                    character1.name,
                    character1.hasNoUniqueId() ? "*":"");
            AppUtils.logDebugRaw("checkCharacterUniqueId", message);
            errorMessage += message;
        }
        AppUtils.logDebugRaw("checkCharacterUniqueId", "----\n");
        errorMessage += "----\n";

        // ID=0のキャラクタが存在するかどうかのチェック
        ArrayList<PartyMember> zeroIdCharacters = new ArrayList<>();
        for(PartyMember character1 : allCharacterList) {
            if(character1.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID) == 0) {
                // Inserting at index 0 reverses the order, so members found later are handled
                // first.
                zeroIdCharacters.add(0, character1);
            }
        }
        // ID=0のキャラクタが1人より多い場合
        if(zeroIdCharacters.size() > 1) {
            AppUtils.logDebugRaw("checkCharacterUniqueId", "ID=0 is duplicated!\n");
            errorMessage += "ID=0 is duplicated!\n";
            for(PartyMember character1 : zeroIdCharacters) {
                // Members whose PARTY_ID is 0 are skipped. Every member is also skipped when the
                // party itself holds at most one member with unique id 0, so this step reassigns
                // ids only when the party has several players.
                if(character1.getParam(PartyMember.Param.PARTY_ID) == 0) {
                    continue;
                }
                if(partyManager.countPlayers() <= 1) {
                    continue;
                }

                // nextUniqueId returns the smallest id free in the party and the bar. Because each
                // new id is set before the next call, every reassigned member gets a different id.
                character1.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, partyManager.nextUniqueId());
                character1.setUseImage(false);
                // Party members are saved right away, while a bar member only sets changedBar, so
                // the bar is saved once at the end.
                if(partyManager.characters.contains(character1)) {
                    partyManager.saveCharacter(context, character1);
                } else {
                    changedBar = true;
                }
                String message = character1.name + " ID is changed!\n";
                AppUtils.logDebugRaw("checkCharacterUniqueId", message);
                errorMessage += message;
                modifiedCharacters += "・" + character1.name + "\n";
                changed = true;
            }
        }
        AppUtils.logDebugRaw("checkCharacterUniqueId", "----\n");
        errorMessage += "----\n";

        // IDの整合性を確認する
        // 重複したIDを振り直し、ID=0のキャラクタ数を数える
        ArrayList<Integer> idList = new ArrayList<>();
        // count2 is the party size. Party members come first in allCharacterList, so an index
        // below count2 is a party member and any later index is a bar member.
        int count1 = 0, count2 = partyManager.characters.size();
        int index = 0;
        for(PartyMember character1 : allCharacterList) {
            int id = character1.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID);
            if(id == 0) {
                AppUtils.logDebugRaw("checkCharacterUniqueId", "UNIQUE_ID=0:" + character1.name + "\n");
                errorMessage += "UNIQUE_ID=0:" + character1.name + "\n";
                count1++;
            }

            // The first holder of an id keeps it, and each later holder gets a fresh one. Example:
            // party ids 0 and 3, then bar ids 3 and 5. The bar member with 3 gets the smallest
            // free id, which is 1.
            if(idList.contains(id)) {
                if(index >= count2) {
                    character1.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, partyManager.nextUniqueId());
                    character1.setUseImage(false);
                    changedBar = true;
                } else {
                    character1.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, partyManager.nextUniqueId());
                    character1.setUseImage(false);
                    partyManager.saveCharacter(context, character1);
                }
                String message = "UNIQUE_ID is duplicated!!!!! " + id + "\n";
                AppUtils.logDebugRaw("checkCharacterUniqueId", message);
                errorMessage += message;
                modifiedCharacters += "・" + character1.name + "\n";
                changed = true;
            }
            index++;
            // The id read after any reassignment is recorded, so a newly given id also counts as
            // taken.
            idList.add(character1.getUniqueId());
        }
        // Exactly one player is expected. Zero or several ids of 0 mark the check as changed even
        // if nothing was reassigned. Outside debug builds the returned text is then just the
        // changed names, which may be empty.
        if(count1 != 1) {
            String message = "ERROR!!!! UNIQUE_ID CHAR count is not 1 !!!! (" + count1 + ")\n";
            AppUtils.logDebugRaw("checkCharacterUniqueId", message);
            errorMessage += message;
            changed = true;
        }

        AppUtils.logDebugRaw("checkCharacterUniqueId", "----\n");
        errorMessage += "----\n";

        if(changed) {
            if (AppUtils.isDebug()) {
                errorMessage2 = errorMessage + modifiedCharacters;
            } else {
                errorMessage2 = modifiedCharacters;
            }
        } else {
            errorMessage2 = "";
        }

        // One save covers every bar member changed above.
        if(changedBar) {
            barManager.saveSelf();
        }

        return errorMessage2;
    }

    /**
     * Tries 0, 1, 2 and so on until no party member holds the id. Party ids 0, 1 and 3 give 2, and
     * an empty party gives 0.
     */
    private int nextPartyId() {
        // 次に付与すべきパーティのIDを返す関数
        synchronized (this) {
            int id;
            boolean flag;
            for (id = 0; ; id++) {
                flag = false;
                for (PartyMember character1 : characters) {
                    int charId = character1.getParam(PartyMember.Param.PARTY_ID);
                    if (charId == id) {
                        flag = true;
                        break;
                    }
                }
                if (flag == false) {
                    break;
                }
            }
            return id;
        }
    }

    /**
     * Counts players in the party alone, meaning members whose unique id is 0; bar members are not
     * counted.
     */
    private int countPlayers() {
        int count = 0;
        for (PartyMember character1 : characters) {
            int charUniqueId = character1.getUniqueId();
            if (charUniqueId == 0) {
                count++;
            }
        }
        return count;
    }

    public PartyMember findByPartyId(int partyId) {
        for(PartyMember character : characters) {
            if(character.getParam(PartyMember.Param.PARTY_ID) == partyId) {
                return character;
            }
        }
        return null;
    }

    public PartyMember addCharacter(PartyMember character) {
        PartyMember createdCharacter = addCharacterWithUniqueId(character, false);
        return createdCharacter;
    }

    public PartyMember addCharacterWithUniqueId(PartyMember character, boolean hasUniqueId) {
        // Both ids are computed before the member joins the list, so the member's own earlier
        // values don't block them. The unique id is computed even when it will not be used.
        int nextId = nextPartyId();
        int nextCharId = nextUniqueId();

        characters.add(character);
        character.setParam(PartyMember.Param.PARTY_ID, nextId);
        // ユニークIDを付与しない場合もある
        if (hasUniqueId) {
            // Without hasUniqueId the member keeps whatever unique id it already holds.
            // addCharacter uses that form, and createCharacter gives a fresh id.
            character.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, nextCharId);
        }

        // The sort id becomes one more than the largest in the party, the new member's own value
        // included. With sort ids 0, 4 and 2, the result is 5.
        int sortId = 0;
        for(PartyMember character1 : characters) {
            int sortId1 = character1.getParam(PartyMember.Param.SORT_ID);
            if(sortId1 >= sortId) {
                sortId = sortId1 + 1;
            }
        }
        character.setParam(PartyMember.Param.SORT_ID, sortId);

        // This save goes through the static helper with appContext, outside the lock that
        // saveCharacter takes.
        CharacterDatabase.saveCharacter(appContext, character, CharacterDatabase.TableType.MY_PARTY, 0);
        return character;
    }

    /**
     * An unknown party id yields null, which removeCharacterFromParty ignores.
     */
    public void dischargeByPartyId(Context context, int partyId, boolean doNotMove) {
        PartyMember character = findByPartyId(partyId);
        removeCharacterFromParty(context, character, doNotMove);
    }

    void saveCharacters(Context context, ArrayList<PartyMember> characters) {
        // Every database method here locks on this instance, so their opens, writes and closes
        // don't interleave across threads.
        synchronized (this) {
            CharacterDatabase database = new CharacterDatabase(context);
            database.saveCharacters(characters, CharacterDatabase.TableType.MY_PARTY);
            database.close();
        }
    }

    void saveCharacter(Context context, PartyMember character) {
        synchronized (this) {
            CharacterDatabase database = new CharacterDatabase(context);
            database.insertCharacter(character, CharacterDatabase.TableType.MY_PARTY);
            database.close();
        }
    }

    public void removeCharacterFromParty(Context context, PartyMember target, boolean doNotMove) {
        if(target == null) {
            return;
        }

        boolean hasNewEquip = false;

        // 移動する場合は、全ての外見装備を外す
        if(doNotMove == false) {
            hasNewEquip = target.hasNewEquip(); // これはremoveするとそのタイミングで判定されなくなるので、先に実行する。
            target.unequipAllAndStrip();
        }

        AppUtils.logDebugObject(this, "discharge before:" + characters.size());
        // If the reference is not found in the list, removeCharacter falls back to matching by
        // unique id.
        removeCharacter(characters, target);
        AppUtils.logDebugObject(this, "discharge after :" + characters.size());

        // The MY_PARTY row is deleted even if the in-memory removal found nothing.
        CharacterDatabase.deleteCharacter(context, target, CharacterDatabase.TableType.MY_PARTY);

        // Only a moved member without new equipment joins the bar. With doNotMove true, the member
        // is just dropped from the party and keeps its equipment.
        if(doNotMove == false && hasNewEquip == false) {
            BarManager barManager = BarManager.getInstance(context);
            barManager.addMember(target);
        }
    }

    public boolean hasRoom() {
        // High-rank members don't count toward the 12 slots.
        return (countActive() < 12);
    }

    public void unequipItem(int uniqueId) {
        PartyMember matchedCharacter;
        // Each pass removes the item from the first party member still holding it. The loop ends
        // once no member holds the item.
        do {
            matchedCharacter = findFirstMatching(uniqueId);
            if(matchedCharacter != null) {
                matchedCharacter.removeEquipItem(uniqueId);
            }
        } while(matchedCharacter != null); // 2つ以上着けていた場合もあるため
    }

    public void reloadParty(Context context) {
        // Reads the MY_PARTY table into the same list object.
        loadParty(context);
    }

    public void dischargeCharacter(Context context, PartyMember character) {
        removeCharacterFromParty(context, character, false);
    }

    /**
     * Marks the party member with this PARTY_ID as newly made and saves it. An unknown id does
     * nothing.
     */
    public void setFlagById(Context context, int partyId, boolean firstMake) {
        PartyMember character = findByPartyId(partyId);
        if(character != null) {
            character.setFirstMake(firstMake);
            saveCharacter(context, character);
        }
    }

    public boolean setPlayerCharacter(PartyMember playerCharacter) {
        // While any party member is working, returns false and changes nothing.
        if(hasPendingChange()) {
            return false;
        }

        // キャラクタ情報を変更する
        playerCharacter.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, 0);
        saveCharacter(appContext, playerCharacter);

        // プレイヤーが1人だけになるように、他のID=0のキャラクタのIDを振り直す
        ArrayList<PartyMember> allCharacters = getAllCharacters(appContext);
        boolean changed = false;
        ArrayList<PartyMember> targets = new ArrayList<>();
        for(PartyMember character : allCharacters) {
            character.getPortraitBitmap(appContext);
            int uniqueId = character.getUniqueId();
            // The check compares references, so only other member objects holding id 0 are
            // renumbered, each by its own nextUniqueId call.
            if(character != playerCharacter && uniqueId == 0) {
                // プレイヤーが他にも存在する。。。変更する
                character.setParam(PartyMember.Param.CHARACTER_UNIQUE_ID, nextUniqueId());
                targets.add(character);
                // Party members are saved at once, while bar members only set the flag for the
                // single bar save that follows.
                if(getCharacters().contains(character)) {
                    saveCharacter(appContext, character);
                } else {
                    changed = true;
                }
            }
            AppUtils.logDebugObject(this, String.format("%02d -> %02d: %s", uniqueId, character.getUniqueId(), character.name));
        }
        if(changed) {
            BarManager barManager = BarManager.getInstance(appContext);
            barManager.saveSelf();
        }

        // 写真の保存し直し
        targets.add(playerCharacter);
        // Images are saved again only for members that use one, covering the player and every
        // member whose id changed.
        for(PartyMember character : targets) {
            if(character.usesImage()) {
                character.saveCharImage(appContext, character.getPortraitBitmap(appContext));
            }
        }

        // char=0が本当に1個だけであることの確認
        if(AppUtils.isDebug()) {
            AppUtils.logDebugObject(this, "setPlayerCharacter: AFTER ----------------------------");
            int count1 = 0;
            // This reuses the list gathered before the changes. Its members are shared, so it
            // shows their updated ids.
            for(PartyMember character : allCharacters) {
                int uniqueId = character.getUniqueId();
                if(uniqueId == 0) {
                    count1++;
                }
                AppUtils.logDebugObject(this, String.format("%02d : %s %s", uniqueId, character.name, (uniqueId == 0) ? "*":""));
            }
            AppUtils.logDebugObject(this, String.format("id=0 count:%02d %s", count1, (count1 == 1) ? "OK":"NG"));
        }
        return true;
    }

    public ArrayList<PartyMember> getCharacters() {
        return characters;
    }

    /**
     * Returns the first party member holding an item with this id. Bar members are not searched,
     * and null means none holds it.
     */
    public PartyMember findFirstMatching(int unique_id) {
        for(PartyMember character1 : characters) {
            if(character1.hasItemById(unique_id)) {
                return character1;
            }
        }

        return null;
    }

    void saveParty(Context context) {
        synchronized (this) {
            CharacterDatabase database = new CharacterDatabase(context);
            // Writes the whole in-memory list to MY_PARTY in one call, under the same lock.
            database.replaceCharacters(characters, CharacterDatabase.TableType.MY_PARTY);
            database.close();
        }
    }

    void loadParty(Context context) {
        synchronized (this) {
            CharacterDatabase database = new CharacterDatabase(context);
            database.loadCharacters(characters, CharacterDatabase.TableType.MY_PARTY);
            database.close();
        }
    }

    public ArrayList<PartyMember> getAvailableCharacters() {
        // Builds a new list of members that are not working. The member objects themselves are
        // shared.
        ArrayList<PartyMember> characterList=new ArrayList<>();
        for(PartyMember character : characters) {
            if(character.isWorking() == false) {
                characterList.add(character);
            }
        }
        return characterList;
    }

    public boolean hasAvailable() {
        return (getAvailableCharacters().size() > 0) ? true:false;
    }

    public String getPlayerNickname(Context context) {
        PartyMember character = getPlayer();
        if(character != null) {
            // The player's SEX indexes the string array, and the chosen pattern is formatted with
            // the player's name. Without a player the result is an empty string.
            int sex = character.getParam(PartyMember.Param.SEX);
            return String.format(AppUtils.getStringArrayItem(context, R.array.player_nickname_by_sex, sex), character.name);
        }

        return "";
    }

    public int getCount() {
        return characters.size();
    }

    public String getBrotherName(Context context) {
        PartyMember character = getPlayer();
        if(character != null) {
            int sex = character.getParam(PartyMember.Param.SEX);
            // Same lookup as the nickname, but from the brother-name array.
            return String.format(AppUtils.getStringArrayItem(context, R.array.player_brother_name_by_sex, sex), character.name);
        }
        return "";
    }

    public int countActive() {
        int count = 0;
        for(PartyMember character1 : characters) {
            // High-rank members are left out, matching hasRoom.
            if(character1.isHighRank()) {
                continue;
            }
            count++;
        }
        return count;
    }

    public PartyMember createCharacter() {
        PartyMember character = addCharacterWithUniqueId(new PartyMember(), true);
        return character;
    }

    public PartyMember getPlayer() {
        // The first party member without a unique id counts as the player. An empty party, or no
        // such member, gives null.
        if(characters.size() == 0) {
            return null;
        }

        for(PartyMember character : characters) {
            if(character.hasNoUniqueId()) {
                return character;
            }
        }
        return null;
    }

    public String getPlayerName() {
        PartyMember character = getPlayer();
        if(character != null) {
            return character.name;
        }
        return "";
    }

    PartyManager(Context context) {
        // The party is loaded here, so the first getInstance call performs a database read.
        appContext = context.getApplicationContext();
        loadParty(appContext);
    }

    public int nextUniqueId() {
        synchronized (this) {
            // A snapshot of party and bar members is searched by trying 0, 1, 2 and so on. Party
            // ids 0, 1 and 2 with bar id 4 give 3.
            ArrayList<PartyMember> allCharacterList = new ArrayList<>();
            for (PartyMember character1 : characters) {
                allCharacterList.add(character1);
            }

            BarManager barManager = BarManager.getInstance(appContext);
            for (PartyMember character1 : barManager.getSubParty()) {
                allCharacterList.add(character1);
            }

            int id;
            boolean flag;
            for (id = 0; ; id++) {
                flag = false;
                for (PartyMember character1 : allCharacterList) {
                    int charId = character1.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID);
                    if (charId == id) {
                        flag = true;
                        break;
                    }
                }
                if (flag == false) {
                    break;
                }
            }
            return id;
        }
    }

    public boolean hasPendingChange() {
        // True as soon as any party member is working; an empty party gives false.
        for(PartyMember charData : characters) {
            if(charData.isWorking()) {
                return true;
            }
        }
        return false;
    }
}
