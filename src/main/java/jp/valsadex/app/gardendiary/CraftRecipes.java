/*
 * Loads crafting recipes once from craft_ex.csv and sorts them by ItemManager's value order of
 * their results. findCombinedId finds the result of combining two items, and findMatchingItems
 * lists warehouse items that can combine with a chosen one. findMatchingItems marks each candidate
 * with sameKindMatch or mirrorMatch. mergeItems builds the result from two warehouse items looked
 * up by uid in GameState.peekInstance, copying those flags from the second ingredient. Mirror
 * combining joins two equipment items of the same category and is offered only while the warehouse
 * holds a synthetic magic mirror. showCraftResult merges the items and shows the result in a table
 * view.
 */
package jp.valsadex.app.gardendiary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import common.io.csv.reader.CsvLoader;

public class CraftRecipes
{
	/**
	 * Stays null until loadRecipes runs; once non-null, loadRecipes does nothing.
	 */
	public ArrayList<CraftRecipe> recipes		= null;

	Context context;

	CraftRecipes(Context context)
	{
		this.context = context;

		loadRecipes(context);
	}

	// アイテムを合成する
	public static GardenItem mergeItems(int order1, int order2, int resultID, boolean mirrorCombine)
	{
		// order1 and order2 are uids; if either is missing from the warehouse, nothing is created
		// and null is returned.
		ItemList			warehouse		= GameState.peekInstance().itemWarehouse;
		GardenItem origin0	= warehouse.getItemByUid(order1);
		GardenItem origin1	= warehouse.getItemByUid(order2);

		if(origin0 == null || origin1 == null)
		{
			return null;
		}

		// The result takes its dungeon id and floor from the first ingredient.
		GardenItem resultItem = ItemList.createItem(resultID,	origin0.dungeonId, origin0.dungeonFloor);
		resultItem.effectMask		= 0;
		resultItem.effectMask	= origin0.effectMask | resultItem.info.effectMask;
		resultItem.sameKindMatch	= false;

		// 基本的な引き継ぎ
		resultItem.name			= origin0.name;
		resultItem.nameId		= origin0.nameId;
		resultItem.cursed		= origin0.isCursed() || origin1.isCursed();		// 呪いは片方にあれば継承する
		// The sum is done in long so two large seeds cannot overflow; e.g. 2,000,000,000 +
		// 2,000,000,000 gives 2,000,000,000.
		resultItem.seed			= (int)(((long)origin0.seed + (long)origin1.seed) / 2) ;	// 種の平均を取る

		// マッチ状態の引き継ぎ
		resultItem.sameKindMatch	= origin1.sameKindMatch;
		// The flags come from origin1, the partner that findMatchingItems marked.
		resultItem.mirrorMatch		= origin1.mirrorMatch;

		// 同じ種類のアイテム合成
		if(origin0.itemIdOrdinal == origin1.itemIdOrdinal && resultID == origin0.itemIdOrdinal)
		{
			resultItem.identified = true;

			if(origin0.info.category == ItemInfo.ItemCategory.JUWEL)
			{
				// For example, plus 4 becomes 5 and plus 5 stays 5.
				resultItem.plus = AppUtils.clampInt(origin0.plus + 1, 0, 5);
			}

			mergeStats(resultItem, origin0, origin1, mirrorCombine);
		}
		// 違うアイテムの合成
		else
		{
			resultItem.identified		= ItemManager.getInstance().isIdentified(resultItem.getItemId());

			// 装備品
			if(resultItem.wear != null)
			{
				// A true return means the state was copied from the single equipment ingredient;
				// otherwise the state is reset and the slots are closed to 0.
				if(!applyFallback(resultItem, origin0, origin1))
				{
					// 状態をクリア
					{
						resultItem.wear.state		= 0;

						if(resultItem.wear.inventory != null)
						{
							resultItem.wear.inventory.openSlots(0, true);
						}
					}
				}
			}

			// Mirror combining two different equipment items of one category also merges their
			// stats.
			if(mirrorCombine && resultItem.info.isEquipment() &&
				origin0.info.isEquipment() && origin1.info.isEquipment() &&
				origin0.info.category == origin1.info.category
			)
			{
				mergeStats(resultItem, origin0, origin1, mirrorCombine);
			}
		}

		// This replaces the mask set above, so the result's own info.effectMask is kept only if an
		// ingredient already has it; e.g. 0b01 | 0b10 gives 0b11.
		if(mirrorCombine)
		{
			// 両方の効果マスクを合わせる
			resultItem.effectMask	= origin0.effectMask | origin1.effectMask;

			// 鏡合成済み
			resultItem.mirrorMatch	= true;
		}

		return resultItem;
	}

	/**
	 * The first resultID is the id of the table view that is cleared; resultID2 is the item id to
	 * craft.
	 */
	public static GardenItem showCraftResult(Activity activity, int resultID, int order1, int order2, int resultID2, boolean mirrorCombine)
	{
		var		table = (ViewGroup)activity.findViewById(resultID);

		table.removeAllViews();

		GardenItem resultItem	= mergeItems(order1, order2, resultID2, mirrorCombine);

		// テーブルを作り直して表示
		ItemListAdapter2 adapter = new ItemListAdapter2(activity, R.layout.listitem_item_ex, null);
		var		v = adapter.inflateView(null, table, true);
		// The result is bound as the only row at position 0, with its left button hidden.
		adapter.bindItem(resultItem, ((DrawViewHolder)v.getTag()), 0, v, table, true);
		((DrawViewHolder)v.getTag()).leftButton.setVisibility(View.GONE);
		v.setBackgroundColor(Color.TRANSPARENT);
		table.setVisibility(View.VISIBLE);

		return resultItem;
	}

	// アイテムの特殊なステータスを複製する
	public static void copyStatus(GardenItem to, GardenItem from)
	{
		// For example, a source with 4 open slots and a target slotCount of 3 opens 3 slots.
		if(from.wear != null && from.wear.inventory != null)
		{
			// Slot index is kept within 0..slotCount of the target.
			to.wear.inventory.openSlots(AppUtils.clampInt(from.wear.inventory.getMaxSlotNum(), 0, to.info.slotCount), true);
		}
	}

	// 装備の合成
	private static void mergeStats(GardenItem result, GardenItem origin0, GardenItem origin1, boolean mirrorCombine)
	{
		// Non-equipment results skip the state merge but still get the slot copy and, for mirror
		// combining, the reinforce sum.
		if(result.info.isEquipment())
		{
			// ベースとする装備の引き継ぎ
			{
				if(result.info.category == ItemInfo.ItemCategory.TOOL)
				{
					int power	= origin0.power + origin1.power;
					int state	= origin0.wear.state + origin1.wear.state;

					if(power - (origin0.info.baseValue + origin0.wear.state) >= 0)
					{
						// Surplus power over origin0's base and state adds 1..5 states; e.g.
						// powers 30+25=55, baseValue 20, state 2: (55-22)/10 = 3.
						state += AppUtils.clampInt((power - (origin0.info.baseValue + origin0.wear.state))/ 10, 1, 5);
					}

					// The clamp uses the result's own depth before it is replaced by origin0's
					// depth below.
					result.wear.state		= AppUtils.clampInt(state, 0, result.wear.depth);

					// 今までの強化分を引き継ぐ
					result.power			= AppUtils.clampInt(power, 0, result.getMaxSlots());
				}
				else
				{
					// 同じ状態同士なら1つ上げる
					if(origin0.wear.state > 0 && origin0.wear.state == origin1.wear.state)
					{
						// For example, both at state 2 with depth 3 give 3; with depth 2 the
						// result stays 2.
						result.wear.state		= AppUtils.clampInt(origin0.wear.state + 1, origin0.wear.state, origin0.wear.depth);
					}
					else
					{
						// 引きつぎ
						result.wear.state		= origin0.wear.state;

						// 鏡合成は積み上げ
						if(mirrorCombine)
						{
							// For example, states 1 and 2 with depth 4 stack to 3; the lower bound
							// keeps at least origin0's state.
							result.wear.state		= AppUtils.clampInt(origin0.wear.state + origin1.wear.state, origin0.wear.state, origin0.wear.depth);
						}
					}

				}
				result.wear.depth		= origin0.wear.depth;

			}
		}

		copyStatus(result, origin0);

		// 鏡合成のみ
		if(mirrorCombine)
		{
			// For example, levels 1 and 2 give 2.
			result.reinforceLevel	= AppUtils.clampInt(origin0.reinforceLevel + origin1.reinforceLevel, 0, 2);
		}
	}

	// 結果が装備品で、材料の片方だけが装備品のとき、その状態を引き継ぐ
	// true を返したときは、result アイテムのパラメータを更新済み
	private static boolean applyFallback(GardenItem result, GardenItem origin0, GardenItem origin1)
	{
		// Applies only when exactly one ingredient is equipment.
		if(result.info.isEquipment() && (
			(origin0.info.isEquipment() && !origin1.info.isEquipment()) ||
			(origin1.info.isEquipment() && !origin0.info.isEquipment())
			))
		{
			// 装備品側の状態を引き継ぐ
			GardenItem target	= origin0.info.isEquipment() ? origin0 : origin1;
			copyStatus(result, target);
			// Capped by the result item's info.maxValue.
			result.wear.state	= AppUtils.clampInt(target.wear.state, 0, result.info.maxValue);

			return true;
		}

		return false;
	}

	/**
	 * The first matching recipe in sorted order wins. With no recipe, equal ids combine into
	 * themselves, and then a mirror combine is tried; otherwise NONE is returned.
	 */
	public int findCombinedId(int item1ID, int item2ID, boolean useMirrorMagic)
	{
		for(var comb : recipes)
		{
			if(comb.matchesPair(item1ID, item2ID))
			{
				return comb.getResultId();
			}
		}

		if(item1ID == item2ID)
		{
			return item1ID;
		}
		// 鏡合成 ( 両方とも装備品で、同じカテゴリ同士のとき )
		if(useMirrorMagic)
		{
			var itemManager		= ItemManager.getInstance(context);

			ItemInfo info1 = itemManager.getItem(item1ID);
			ItemInfo info2 = itemManager.getItem(item2ID);

			// A mirror combine keeps the first item's id as the result.
			if(info1.isEquipment() && info2.isEquipment())	
			{
				if(info1.category == info2.category)
				{
					// 鏡合成が成立
					return item1ID;
				}
			}
		}

		return CraftRecipe.NONE;
	}

	public ArrayList<CraftRecipe> getRecipes()
	{
		return recipes;
	}

	/**
	 * The argument is compared as an item id; findMatchingItems passes itemIdOrdinal. The list can
	 * hold duplicates.
	 */
	public ArrayList<Integer> getCombinableIds(int uid)
	{
		var result = new ArrayList<Integer>();
		
		// 他のアイテムと組み合わせられるリストを取得する
		for(var recipe : recipes)
		{
			int target = recipe.getOtherMaterial(uid);
			if(target != CraftRecipe.NONE)
			{
				result.add(target);
			}
		}
		
		// 装備品と宝石は自身とも合成できる
		var info = ItemManager.getInstance().getItem(uid);
		if(info.isEquipment() || info.category == ItemInfo.ItemCategory.JUWEL)
		{
			result.add(uid);
		}
		
		return result;
	}

	// 組み合わせ可能なアイテムのリストを返す
	public ArrayList<GardenItem> findMatchingItems(ItemList warehouse, GardenItem item)
	{
		// Returns null, not an empty list, when nothing can combine or the item is unidentified.
		var combIds = getCombinableIds(item.info.itemIdOrdinal);

		// 合成できるアイテムが無い
		if(combIds.size() == 0)
		{
			return null;
		}

		if(!item.isIdentified())
		{
			return null;
		}

		var matchingItems = new ArrayList<GardenItem>();
		// 鏡合成が発動可能か
		boolean useMirrorCombine	= warehouse.hasAvailable(GardenItem.ItemId.SYNTHETIC_MAGIC_MIRROR);

		// The lock is held while every warehouse item's flags are cleared and rewritten and the
		// list is built.
		synchronized(warehouse)
		{
			for(var p : warehouse.items)
			{
				// 以前のMatchをクリア
				p.sameKindMatch		= false;
				p.mirrorMatch		= false;

				boolean canCombine = false;

				// 組み合わせ可能なアイテム
				if(combIds.contains(p.info.itemIdOrdinal) && item != p && p.isIdentified() && !p.isBoosted())
				{
					// 同じ種類同士の合成
					if(p.itemIdOrdinal == item.itemIdOrdinal)
					{
						switch(item.info.category)
						{
						case TOOL:
							canCombine		= true;
						break;

						case JUWEL:
							// MAXのときは弾く
							if(p.plus == item.plus && item.plus < 5)
							{
								canCombine	= true;
							}
						break;

						default:
						break;
						}

						// 同じ状態の装備品合成
						if(item.info.isEquipment() && (p.wear.state == item.wear.state &&  p.wear.state >= 1))
						{
							canCombine	= true;
						}

						if(canCombine)
						{
							// 同じ種類やアイテムどうしの合成
							p.sameKindMatch	= true;
						}
						else
						{
							if(useMirrorCombine && item.info.isEquipment())
							{
								if(item.canCombine(p))
								{
									p.mirrorMatch		= true;
									canCombine = true;
								}
							}
				
							// 装備品以外は、道具と宝石を除いて合成できる
							if(!canCombine && !item.info.isEquipment())
							{
								switch(item.info.category)
								{
								case TOOL:
								case JUWEL:
								break;
								default:
									canCombine = true;
								break;
								}
							}
						}
						
						// Recipe partners with a different id skip this block and are added
						// directly.
						if(!canCombine)
						{
							continue;
						}
					}
				}
				else
				{
					// 鏡合成
					{
						// Items outside the recipe list can still match by mirror if both are
						// same-category equipment and canCombine accepts them.
						if(useMirrorCombine && 
							item.info.isEquipment() && item != p && p.isIdentified() && p.info.isEquipment() && !p.isBoosted())
						{
							// 同じカテゴリの合成のみ
							if(item.info.category == p.info.category)
							{
								if(!item.canCombine(p))
								{
									continue;
								}

								p.mirrorMatch		= true;
							}
							else
							{
								// 同じカテゴリ以外は対象外
								continue;
							}
						}
						else
						{
							continue;
						}
					}
				}

				matchingItems.add(p);
			}

			return matchingItems;
		}
	}

	/**
	 * Listed in the CSV column order; the parser advances one constant per field and stops at MAX,
	 * so later fields are ignored.
	 */
	enum CsvColumn
	{
		RESULT_ID,
		ID1,
		COUNT1,
		ID2,
		COUNT2,
		ID3,
		COUNT3,
		ID4,
		COUNT4,
		TYPE_ID,
		DUMMY_TYPE_NAME,
		DUMMY_RESULT_NAME,
		PRICE,
		DUMMY_ITEM_NAME1,
		DUMMY_COUNT1,
		DUMMY_ITEM_NAME2,
		DUMMY_COUNT2,
		DUMMY_ITEM_NAME3,
		DUMMY_COUNT3,
		DUMMY_ITEM_NAME4,
		DUMMY_COUNT4,

		MAX,
	}

	// CSVファイルからレシピを読み込む
	public void loadRecipes(Context context)
	{
		if(recipes != null)
		{
			return;
		}

		int index = 0;

		recipes = new ArrayList<>();

		for(String[] split : CsvLoader.load(context, "craft_ex.csv"))
		{
			++index;

			// 先頭行はスキップ
			CsvColumn	index2 = CsvColumn.RESULT_ID;
			// index counts rows from 1, so only the first row (the header) is skipped.
			if(index <= 1)
			{
				continue;
			}
			CraftRecipe recipe = new CraftRecipe();
			int item = 0;

			for(String str2 : split)
			{
				if(index2 == CsvColumn.MAX)
				{
					break;
				}

				switch(index2)
				{
				case PRICE:	recipe.price	= AppUtils.parseLong(str2);	break;
				case RESULT_ID:	recipe.resultId	= AppUtils.parseInt(str2);	break;
				case TYPE_ID:
					{
						// For example, a TYPE_ID of 6 selects MAKE_MATERIAL.
						recipe.type		= CraftRecipe.RecipeCondition.values()[AppUtils.parseInt(str2)];
					}
				break;

				case ID1:
				case ID2:
				case ID3:
				case ID4:
					{
						// The id is held until the count column that follows it.
						item	= AppUtils.parseInt(str2);
					}
				break;
				case COUNT1:
				case COUNT2:
				case COUNT3:
				case COUNT4:
					{
						int count	= AppUtils.parseInt(str2);
						// A zero id or a non-positive count adds nothing; e.g. ID3 0 with COUNT3 0
						// leaves the recipe with two materials.
						if(item != 0 && count > 0)
						{
							recipe.addMaterial(item, count);
							item	= 0;
						}

					}
				break;
				}

				if(str2.length() > 0)
				{
				}

				// At DUMMY_COUNT4 this moves to MAX, and the check at the top of the loop stops
				// before any further step.
				index2	= CsvColumn.values()[index2.ordinal() + 1];
			}

			recipes.add(recipe);
		}
		sortRecipes(context);
	}

	public void sortRecipes(Context context)
	{
		// 比較前にItemManagerを用意する
		ItemManager.getInstance(context);

		// This order decides which recipe findCombinedId returns first.
		Collections.sort(recipes,
			new Comparator<CraftRecipe>()
			{
					@Override
					public int compare(CraftRecipe comb1, CraftRecipe comb2)
					{
					// resultによってソート
					return ItemManager.compareItemsByValue(comb1.resultId, comb2.resultId);
					}
		});
	}
}
