/*
 * Builds, orders and queries rule cards of four kinds (battle command, target, exit, recovery)
 * that party members carry in their diaryEntries. Static factories make a rule either from a
 * stored type, mode and option or from a random type, which can be saved through RuleDatabase.
 * sortRules orders cards by mode, kind rank, subtype and percent, and other static helpers set the
 * stored rules against those assigned to GameState characters, matching them by id. The lazily
 * made singleton seeds a fixed list of recovery rules, and its instance methods check the rules of
 * a Quest2's members by condition or by execution.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.valsadex.app.gardendiary.RuleCard.RuleType;

public class RuleManager {

    // Sort rank of a rule's kind; each later check overrides the earlier ones, 99 if none matches.
    public static int typeRank(RuleCard card) {
        int rank = card instanceof ExitRule ? 0 : 99;
        rank = card instanceof RecoveryRule ? 1 : rank;
        rank = card instanceof BattleCommandRule ? 2 : rank;
        return card instanceof TargetRule ? 3 : rank;
    }
    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static RuleManager instance;

    /**
     * Filled by seedDefaultRules from the constructor; each further call appends the same five
     * rules again.
     */
    ArrayList<RuleCard> rules = new ArrayList<>();

    /**
     * Types with no case here give null with no id set, so callers have to handle null.
     */
    public static RuleCard createRule(long id, RuleType type, int mode, String opt) {
        RuleCard newRule = null;
        switch (type) {
            case ATTACK_PATTERN:
                newRule = new BattleCommandRule(mode, opt);
                break;
            case ATTACK_SELECT:
                newRule = new TargetRule(mode, opt);
                break;
            case END:
                newRule = new ExitRule(mode, opt);
                break;
            case RECOVERY:
                newRule = new RecoveryRule(mode, opt);
                break;
            default:
                break;
        }
        if (newRule != null) {
            newRule.setId(id);
        }
        return newRule;
    }

    public static RuleCard randomRule(Context context, boolean save) {
        RuleCard newRule = null;
        // The +1 skips ordinal 0, and the bound comes from MAX's ordinal, so the choice follows
        // the enum's declaration order.
        RuleType type = RuleType.values()[1 + AppUtils.randomInt(RuleType.MAX.ordinal() - 1)];
        switch (type) {
            case ATTACK_PATTERN:
                newRule = new BattleCommandRule();
                break;
            case ATTACK_SELECT:
                newRule = new TargetRule();
                break;
            case END:
                newRule = new ExitRule();
                break;
            case RECOVERY:
                newRule = new RecoveryRule();
                break;
            default:
                break;
        }
        if (newRule != null) {
            // The rule is built with default settings and written to RuleDatabase only when save
            // is true.
            if (save) {
                RuleDatabase.saveRule(context, newRule);
            }
        }
        String name = newRule.getName(context);
        AppUtils.logDebugObject(RuleManager.class, "getRandomRule:" + name);
        return newRule;
    }

    public static RuleManager getInstance(Context context) {
        if (instance == null) {
            instance = new RuleManager(context);
        }
        return instance;
    }

    /**
     * Raw Comparator: compare casts both arguments, so the sorted list must hold only RuleCard
     * objects.
     */
    private static class RuleComparator implements Comparator {

        /**
         * Orders ascending by mode ordinal, then typeRank, subtype index and percent. Example: two
         * recovery rules with the same mode and subtype and percents 20 and 50 give -1, so the 20
         * comes first.
         */
        public int compareRules(RuleCard rule1, RuleCard rule2) {
            int modea = rule1.getMode().ordinal();
            int modeb = rule2.getMode().ordinal();
            if (modea > modeb) {
                return 1;
            }
            if (modea < modeb) {
                return -1;
            }
            int rulea = RuleManager.typeRank(rule1);
            int ruleb = RuleManager.typeRank(rule2);
            if (rulea > ruleb) {
                return 1;
            }
            if (rulea < ruleb) {
                return -1;
            }
            int subtypea = rule1.getSubtypeIndex();
            int subtypeb = rule2.getSubtypeIndex();
            if (subtypea > subtypeb) {
                return 1;
            }
            if (subtypea < subtypeb) {
                return -1;
            }
            rule1.getPercent();
            rule2.getPercent();
            if (rule1.getPercent() > rule2.getPercent()) {
                return 1;
            }
            if (rule1.getPercent() < rule2.getPercent()) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRules((RuleCard) o1, (RuleCard) o2);
        }
    }

    public static void sortRules(ArrayList<RuleCard> rules) {
        // Collections.sort is stable, so rules that compare equal keep their order.
        Collections.sort(rules, new RuleComparator());
    }

    /**
     * ruleNames is cleared first and filled in sortedRules order; a false result means it is left
     * empty.
     */
    public static boolean collectRuleNames(Context context, RuleType ruleType, ArrayList<RuleCard> sortedRules, ArrayList<String> ruleNames) {
        boolean matched = false;
        ruleNames.clear();
        for (RuleCard ruleCard : sortedRules) {
            if (ruleCard.isType(ruleType)) {
                matched = true;
                ruleNames.add(ruleCard.getName(context));
            }
        }
        return matched;
    }

    public static boolean containsId(ArrayList<Long> ids, RuleCard rule) {
        long id = rule.getId();
        for (Long usedId : ids) {
            // Compares primitive id values, so equal ids match even when they are held in
            // different Long objects.
            if (usedId.longValue() == id) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRuleTypeInGroups(RuleType ruleType, ArrayList<PartyMember> groups) {
        for (PartyMember member : groups) {
            for (RuleCard card : member.diaryEntries) {
                // Empty diary slots are null and are skipped; the search stops at the first card
                // of the type.
                if (card != null) {
                    if (card.isType(ruleType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches by id rather than equals and returns the first position, or -1 when absent.
     */
    private static int indexOfRule(ArrayList<RuleCard> rules, RuleCard rule) {
        int i = 0;
        for (RuleCard other : rules) {
            if (other.getId() == rule.getId()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // Stored rules that are not assigned to any character.
    public static ArrayList<RuleCard> getAvailableRules(Context context) {
        ArrayList<RuleCard> availableRules = RuleDatabase.loadRules(context);
        ArrayList<RuleCard> usedRules = new ArrayList<>();
        GameState gameState = GameState.getInstance(context);
        ArrayList<PartyMember> characters = gameState.characterStore.getCharacters();
        for (PartyMember member : characters) {
            for (RuleCard ruleCard : member.diaryEntries) {
                if (ruleCard != null) {
                    usedRules.add(ruleCard);
                }
            }
        }
        for (RuleCard ruleCard : usedRules) {
            // Each assigned rule removes at most one stored entry with the same id; assigned rules
            // missing from the store are ignored.
            int posUsed = indexOfRule(availableRules, ruleCard);
            if (posUsed != -1) {
                availableRules.remove(posUsed);
            }
        }
        return availableRules;
    }

    public static ArrayList<Long> getUsedIds(Context context) {
        ArrayList<Long> usedIds = new ArrayList<>();
        GameState gameState = GameState.getInstance(context);
        ArrayList<PartyMember> characters = gameState.characterStore.getCharacters();
        for (PartyMember member : characters) {
            for (RuleCard ruleCard : member.diaryEntries) {
                if (ruleCard != null) {
                    // An id appears once for each slot holding it, so a rule assigned to several
                    // members repeats; the list suits containsId.
                    usedIds.add(ruleCard.getId());
                }
            }
        }
        return usedIds;
    }

    /**
     * True as soon as any member holds a card of the type whose condition holds for this quest
     * state.
     */
    public boolean hasRuleTypeInState(RuleType ruleType, Quest2 gameState) {
        for (PartyMember member : gameState.partyMembers) {
            for (RuleCard card : member.diaryEntries) {
                if (card.isType(ruleType)) {
                    if (card.checkCondition(gameState)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasRuleTypeInGroup(RuleType ruleType, Quest2 gameState, PartyMember member) {
        for (RuleCard card : member.diaryEntries) {
            if (card.isType(ruleType)) {
                // Unlike hasRuleTypeInState, matching cards are executed in order until one
                // returns true; later cards are not executed after that.
                if (card.execute(gameState, member)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Package-private; other code gets the shared instance through getInstance.
     */
    RuleManager(Context context) {
        seedDefaultRules(context);
    }

    public void seedDefaultRules(Context context) {
        // Five recovery rules that share mode, target and value 20 and differ only in recovery
        // type.
        rules.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.HEAL, RecoveryRule.Target.DANNGER, 20));
        rules.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.HP, RecoveryRule.Target.DANNGER, 20));
        rules.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.MP, RecoveryRule.Target.DANNGER, 20));
        rules.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.SP, RecoveryRule.Target.DANNGER, 20));
        rules.add(new RecoveryRule(RecoveryRule.Mode.NORMAL, RecoveryRule.Type.ST, RecoveryRule.Target.DANNGER, 20));
    }
}
