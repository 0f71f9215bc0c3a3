/*
 * Base for rule cards: holds the card's rule type, its percent value (default 20) and its database
 * id, and gives subclasses helpers to encode and decode their comma-separated subdata string.
 */
package jp.valsadex.app.gardendiary;

public abstract class AbstractRule implements RuleCard {

  protected int value = 20;
  protected RuleCard.RuleType type = RuleCard.RuleType.NONE;
  protected long id;
  /**
   * Builds a comma-separated string, e.g. {3,7} becomes "3,7"; an empty array gives an empty
   * string.
   */
  public String join(int[] itemIds) {
    String result = "";
    for( int id: itemIds) {
      if (result.length()>0) result += ",";
      result += id;
    }
    AppUtils.logDebugObject(this, "getSubData: " + result);

    return result;
  }

  @Override
  public RuleCard.RuleType getType() {
    return type;
  }

  @Override
  public void setId(long newid) {
    id = newid;
  }
  public void setTypeAndValue(RuleCard.RuleType type, int value) {
    this.type = type;
    this.value = value;
  }

  public boolean isType(RuleCard.RuleType type) {
    return (this.type == type); 
  }

  /**
   * Inverse of join: splits on commas and parses each piece, so "3" yields {3}.
   */
  public int[] parseInts(String subdata) {
    String[] strs = subdata.split(",");
    int count = 0;
    int[] results = new int[strs.length];
    for(String itemId : strs) {
      results[count] = AppUtils.parseInt(itemId);
      count++;
    }
    return results;
  }

  @Override
  public int getPercent() {
    return value;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public RuleType getMode() {
    return type;
  }

}
