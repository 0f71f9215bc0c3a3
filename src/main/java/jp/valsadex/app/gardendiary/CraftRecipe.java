/*
 * Describes one crafting recipe: materials as Point2 pairs (x is item id, y is count per craft), a
 * price, a result id and a condition type. Simple-pair recipes, with exactly two materials of
 * count one, are matched against two item ids through matchesPair, usesItem and getOtherMaterial.
 * Other recipes are checked by meetsCondition against the GameState warehouse and ItemManager
 * identification. hasEnoughMaterials and totalPower multiply each material count by a use count.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class CraftRecipe
{
	/**
	 * Insertion order is kept; the pair methods read only entries 0 and 1.
	 */
	ArrayList<Point2>	materials		= new ArrayList<Point2>();
	long				price			= 0;
	int					resultId		= 0;

	RecipeCondition		type			= RecipeCondition.NONE;

	/**
	 * Sentinel id returned by getOtherMaterial when the item has no partner in this recipe.
	 */
	public static final  int			NONE			= GardenItem.ItemId.NONE.ordinal();

	/**
	 * The loader indexes these values by the ordinal in the CSV TYPE_ID column, so their order
	 * must match the data.
	 */
	public enum RecipeCondition
	{
		NONE,
		PLUS_USE_COUNT,
		PLUS_CRYSTAL_POWER,
		PLUS_EQUIP,
		SAME_CHANGE,
		OPEN_HAVE,
		MAKE_MATERIAL,
		OPEN_HAVE_ALL,

		MAX,
	}

	/**
	 * Accepts the two ids in either order; callers check isSimplePair first, so both entries
	 * exist.
	 */
	private boolean matchesPairOrdered(int item1ID, int item2ID)
	{
		int	code1	= materials.get(0).x;
		int	code2	= materials.get(1).x;

		if(code1 == item1ID && code2 == item2ID)
		{
			return true;
		}
		if(code1 == item2ID && code2 == item1ID)
		{
			return true;
		}
		return false;
	}

	public int getResultId() { return this.resultId; }

	public void addMaterial(int id, int count)
	{
		materials.add(new Point2(id, count));
	}

	// 材料に含まれるか
	public boolean usesItem(int itemId)
	{
		// 1, 1以外は考慮しない
		if(!this.isSimplePair()) { return false; }

		int code1 = this.materials.get(0).x;
		int code2 = this.materials.get(1).x;

		if (code1 == itemId) { return true; }
		if (code2 == itemId) { return true; }

		return false;
	}

	public boolean meetsCondition(Context context)
	{
		// 1 x 1の合成は該当しない
		if(this.isSimplePair())
		{
			return false;
		}

		var itemManager		= ItemManager.getInstance(context);
		var itemList		= GameState.getInstance(context).getItemWarehouse();

		// Only OPEN_HAVE, OPEN_HAVE_ALL and MAKE_MATERIAL can succeed; every other type, and an
		// OPEN_HAVE with no held, identified material, ends at the final false.
		switch(type)
		{
			// どれか一つを所持していればOK
			case OPEN_HAVE:
			{
				for (var p : this.materials)
				{
					int id		= p.x;
					int count	= itemList.countAvailable(id);

					if(count <= 0) { continue; }
					if(!itemManager.isIdentified(id)) { continue; }
					return true;
				}
			}
			break;

			// 全てを所持していればOK
			case OPEN_HAVE_ALL:
			{
				for (var p : this.materials)
				{
					int id		= p.x;
					int count	= itemList.countAvailable(id);

					if(count <= 0) { return false; }
					if(!itemManager.isIdentified(id)) { return false; }
				}

				// A non-pair recipe with no materials passes this check because the loop has
				// nothing to reject.
				return true;
			}

			// 常に成立
			case MAKE_MATERIAL:
			{
				return true;
			}
		}

		return false;
	}

	// クラフトできるか？
	public boolean hasEnoughMaterials(Context context, int useCount)
	{
		// 各材料の数を確認する
		var itemList = GameState.getInstance(context).getItemWarehouse();

		for (var p : this.materials)
		{
			int id = p.x;
			int n = p.y;

			// For example, a material needed 2 per craft with useCount 3 requires at least 6
			// available.
			if (itemList.countAvailable(id) < n * useCount)
			{
				return false;
			}
		}

		return true;
	}

	public int getOtherMaterial(int itemId)
	{
		if(usesItem(itemId))
		{
			int code1	= this.materials.get(0).x;
			int code2	= this.materials.get(1).x;

			// With materials A and B, asking for A returns B; if both are A, asking for A returns
			// A.
			if(code1 != itemId){ return code1;}
			return code2;
		}
		return CraftRecipe.NONE;
	}

	// 材料のパワー合計
	public int 	totalPower(Context context, int useCount)
	{
		int p = 0;
		for (var m : this.materials)
		{
			int id = m.x;
			int n = m.y;

			// E.g. weight 5, count 2, useCount 3 adds 30.
			p += ItemManager.getInstance(context).getItem(id).weight * n * useCount;
		}

		return p;
	}

	public String getResultName(Context context)
	{
		return ItemManager.getInstance(context).getItemName(resultId);
	}

	public ItemInfo getResultItem(Context context)
	{
		return ItemManager.getInstance(context).getItem(resultId);
	}

	// 1個ずつ2種類の材料のレシピ
	public boolean isSimplePair()
	{
		// For example, counts 1 and 2 give false, and so does a recipe with three materials.
		if(this.materials.size() != 2)
		{
			return false;
		}

		int count1	= this.materials.get(0).y;
		int count2	= this.materials.get(1).y;

		if(count1 == 1 && count2 == 1)
		{
			return true;
		}

		return false;
	}

	/**
	 * Order-insensitive, and only simple pairs can match.
	 */
	public boolean matchesPair(int item1ID, int item2ID)
	{
		// 1, 1以外は考慮しない
		if(!this.isSimplePair())
		{
			return false;
		}

		// 組み合わせをチェック
		if (this.matchesPairOrdered(item1ID, item2ID)) { return true; }

		return false;
	}
}
