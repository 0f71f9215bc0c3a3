/*
 * Holds a single shared grid of MapCell objects, builds a new world or restores a saved one, and
 * advances it hour by hour. The constructor sizes the grid with initGrid, then load either
 * restores cells through PartsDb or, when no save time is stored, runs initWorld. initWorld lays
 * walls, water, seeds and a storage cell, simulates ten days, then generates ground types. catchUp
 * runs tickHour once per whole hour since the last save, saves, and returns text built from the
 * shared MapReport. The helpers share the directions and candidates work lists, so each caller
 * refills a list before reading it.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Calendar;

import jp.valsadex.app.gardendiary.GardenItem.ItemId;
import jp.valsadex.app.gardendiary.MapCell.GroundType;
import jp.valsadex.app.gardendiary.MapCell.SoilType;
import jp.valsadex.app.gardendiary.MapObjectData.MoveType;
import jp.valsadex.app.gardendiary.MapObjectData.ObjectType;
import jp.valsadex.crypto.AppPrefs;

public class GardenMap {
	/**
	 * Created on the first getInstance call and reused afterwards, whatever context later callers
	 * pass.
	 */
	private static GardenMap instance;
	/**
	 * メイン画面ドット絵表現用カラーパレット
	 */
	private static final int[] palette = new int[]{
			0xFF000000,
			0xFF000000,
			0xFFFF0000,
			0xFFFFFF00,
			0xFF00FF00,
			0xFFA9D46D,
			0xFF400040,
			0xFF00C0FF,
			0xFF8080FF,
			0xFF800080,
			0xFFC0C0C0,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
	};
	/**
	 * neighbor maps each of the first eight values to an offset; MAX is the end marker that
	 * isConnected stops at, and neighbor leaves the position unchanged for it.
	 */
	enum Direction {
		UP,
		DOWN,
		LEFT,
		RIGHT,
		UL,
		UR,
		DL,
		DR,
		MAX
	}
	/**
	 * 天気を表すenum
	 */
	enum Weather {
		/**
		 * rollWeather assigns only the first four values; it never picks MAX.
		 */
		FINE,
		CLOWDY,
		RAIN,
		STORM,
		MAX
	}
	/**
	 * ターン毎に集計されるステータス情報を収めるクラス
	 *
	 */
	class MapReport {
		/**
		 * eaten sums food units consumed during one catchUp run, while the int fields count
		 * events; reset zeroes all of them at the start of catchUp.
		 */
		long eaten;
		int hungry;
		int starved;
		int dead;
		int diseased;
		int runaway;
		/**
		 * Free-text lines appended during ticks; buildReport prints them after the counter lines.
		 */
		private ArrayList<String> messages = new ArrayList<String>();

		/**
		 * カウンターをリセット
		 */
		public void reset() {
			eaten = 0;
			starved = 0;
			dead = 0;
			diseased = 0;
			hungry = 0;
			runaway =0;
			messages.clear();
		}

		/**
		 * メッセージ追加
		 * @param message 追加するメッセージ
		 */
		public void addMessage(String message) {
			messages.add(message);
		}
	}
	/** ゲーム世界の最小単位である「セル」をまとめたフィールド */
	MapCell cells[][] = null;
	/** 横幅 */
	int width = 29;
	/** 縦幅 */
	int height = 29;
	/** 開始位置 */
	Point homePos = new Point();
	/** 現在のゲーム内時刻を表す変数 */
    long gameTime = startEpoch();
    /** 初期配置で散布する種の数 */
    int seedCount = 1000;
    /** 天気 */
    Weather weather = Weather.FINE;
    /** 保存中はtrue */
    private boolean saving = false;
    /** アイテムテーブル */
    private TreasureTable itemSource = null;
    /** タイム経過毎に更新されるレポート情報をまとめたフィールド */
    private MapReport report = new MapReport();
	/** 作業用セル集合フィールド */
	private ArrayList<MapCell> candidates = new ArrayList<MapCell>();
	/** 作業用方向記録フィールド */
	ArrayList<Direction> directions = new ArrayList<Direction>();
	/** 作業用カウンタフィールド  */
	private int counter = 0;
	/** アプリケーションコンテキスト */
	Context context;

	/**
	 * コンストラクタ
	 * @param context アプリケーションコンテキスト
	 */
	GardenMap(Context context) {
		// Built before initGrid and load because cellAt returns this cell for every off-grid
		// coordinate, and world generation probes neighbors of edge cells.
		outsideCell = new MapCell(context, this, -1, -1);
		// Keeps the application context, which lasts as long as the process, rather than the
		// caller's context.
		this.context = context.getApplicationContext();
		// Sizes the grid first because both branches of load write into existing cells.
		initGrid(this.context, 29, 29);
		load(this.context);
	}

	/**
	 * シングルトンなのでinstance取得
	 */
	public static GardenMap getInstance(Context context) {
		if (instance == null) {
			instance = new GardenMap(context);
		}
		return instance;
	}

    /**
     * 隣接するセルを取得します
     */
    private MapCell neighbor(int ax_, int ay_, Direction direction_) {
    	// Offsets use screen orientation, so UP decreases y and DR adds one to both axes. The
    	// result goes through cellAt, so stepping off the grid yields outsideCell instead of
    	// throwing. MAX falls to default and returns the cell itself.
    	int nx = ax_;
    	int ny = ay_;
    	switch (direction_) {
    	case UP:
    		ny--;
    		break;
    	case DOWN:
    		ny++;
    		break;
    	case LEFT:
    		nx--;
    		break;
    	case RIGHT:
    		nx++;
    		break;
    	case UL:
    		nx--;
    		ny--;
    		break;
    	case UR:
    		nx++;
    		ny--;
    		break;
    	case DL:
    		nx--;
    		ny++;
    		break;
    	case DR:
    		nx++;
    		ny++;
    		break;
		default:
			break;
    	}
    	return cellAt(nx, ny);
    }
	/**
	 * 地形データ一括設定メソッド
	 * @param x_ 地形のあるx座標
	 * @param y_ 地形のあるy座標
	 * @param soilType_ 地形種別
	 */
	private void setGround(int x_, int y_, MapCell.SoilType soilType_) {
		// Stores the soil ordinal as the cell's typeId, the same value colorAt uses as a palette
		// index.
		MapCell cell = cellAt(x_, y_);
		cell.setTypeId(soilType_.ordinal());
	}
    /**
     * 周囲を調べて移動できない方向をdirectionsから取り除きます。
     * @param x_ 対象マスのX位置
     * @param y_ 対象マスのY位置
     * @param targetObject_　基準となるマス
     */
    private void filterAround(int x_, int y_, MapCell targetObject_) {
    	// Passes ALL as the placement type, so the occupant and ground checks in filterAroundBy
    	// decide the result.
    	filterAroundBy(x_, y_, targetObject_, MapObjectData.PlacementType.ALL);
    }
    /**
     * 成長・発芽処理を行います
     * @param x X座標
     * @param y Y座標
     * @param cell 現在のテーブル
     * @param object 成長させる対象
     */
    private void growObject(int x, int y, MapCell cell, MapObject object, int hour) {
    	// Replaces an object with its next growth stage once a trigger fires, carrying over lost
    	// health. A plant on soil without flagPlant is forced into DIED_FLOWER_2 at hour zero. A
    	// dragon-vein cell forces growth on an 80 percent roll at hour zero.
    	MapObjectData data = object.getData();
    	boolean isEnemy = object.isCarcass();
    	// Objects with neither a next stage nor an interval never change.
    	if ((data.growId == 0) && (data.growIntervalDay == 0)) {
			return;
		}

		int growNextId = data.growId;
		boolean isSuccessGrow = false;

		if (data.isPlant() && (hour == 0) && !cell.getSoilData().flagPlant) {
			growNextId = ObjectType.DIED_FLOWER_2.ordinal();
			isSuccessGrow = true;
		}
		if (cell.isGroundType(MapCell.GroundType.DRAGON_VEIN) && AppUtils.isAbovePercentRoll(80) && (hour == 0)) {
			isSuccessGrow = true;
		}

    	// With an interval, the object waits until deadDays reaches it; tickObject raises deadDays
    	// at hour zero and the code below resets it. Without an interval, only a forced trigger
    	// causes growth.
    	if (data.growIntervalDay > 0) {
    		// 動物類の成長は日数計算
        	if (object.deadDays >= data.growIntervalDay || isSuccessGrow) {
        		// if 成長遅延時間経過
        	} else {
        		return;
        	}
		} else {
			// 停滞時以外は何もしない
		    if(isSuccessGrow) {
		        // if 成長!
	        } else {
	        	return;
	        }
		}
    	// 水分過多チェック
    	if (object.getWater() > data.growConditionStress && (!isEnemy)) {
    	    return;
    	}
    	// 花・植物類の場合のみ発芽チェックを行う
    	if (data.isPlant() && (!isSuccessGrow)) {
    		if (AppUtils.isAbovePercentRoll(cell.getSoilData().plantGrowPercent)) {
    			// 条件クリア
    		} else {
    			return;
    		}
    	}

    	// damagePercent stays 0 when maxHp is 0, so such objects start the next stage at full
    	// health.
    	int maxHp = 0;
    	float damagePercent = 0.0f;	// 新しい生物にもダメージを引き継ぐ
    	if (object.maxHp > 0) {
        	maxHp = object.maxHp;
        	damagePercent = ((object.maxHp - object.hp) / (float) maxHp) * 100;
    	}

    	// 付加する性質を設定する(MapCellに対するバフ)
    	switch (object.data.objectType) {
    	case DIED_FLOWER_1:
			if (cell.isGroundType(MapCell.GroundType.NONE) && AppUtils.isAbovePercentRoll(75)) {
		    	cell.groundType = MapCell.GroundType.PLANT_CLOP;
				cell.secretValue = TreasureTable.drawPlant(context);
			}
			break;
    	case DIED_FLOWER_4:
			if (cell.isGroundType(MapCell.GroundType.NONE)) {
		    	cell.groundType = MapCell.GroundType.PLANT_CLOP;
				cell.secretValue = TreasureTable.drawPlant(context);
			}
			break;
		default:
			break;
		}

    	// 生物の場合は体力などが引き継がれる
    	String message = object.data.getName();
    	object.typeId = growNextId;
    	object.data = MapObjectTable.getObject(object.typeId);
    	object.maxHp = object.data.maxHp;
    	// Truncates the percentage, then applies it to the new maximum. Example: old maxHp 50 with
    	// hp 30 gives 40 percent; a new maxHp of 80 gives hp 80 - 32 = 48.
    	object.hp = object.maxHp - (int)((object.maxHp / 100.0f) * (int)damagePercent);
    	object.water = object.water / 2;	// 水分は半減
    	object.deadDays = 0;
    	object.sickDays = 0;
    	// typeId 0 means there is no next stage, so the object is removed from the cell without a
    	// message.
    	if (object.typeId == 0) {
    		// NONEになったなら
    		cell.mapObject = null;
    	} else {
        	report.addMessage(String.format(context.getString(R.string.garden_object_grow), message, object.getName(), cell.mapX, cell.mapY));
    	}

    }
    /**
     * 周囲を調べて移動・配置できない方向をdirectionsから取り除きます。
     * @param x_ 対象マスのX位置
     * @param y_ 対象マスのY位置
     * @param targetObject_　基準となるマス
     * @param placementType_ 置ける種別
     */
    private void filterAroundBy(int x_, int y_, MapCell targetObject_, MapObjectData.PlacementType placementType_) {
    	// Iterates backwards so removing index i does not shift entries still to be checked.
    	for(int i = directions.size()-1; i >= 0; i--) {
    		MapCell check = neighbor(x_, y_, directions.get(i));
    		MapObject co = check.mapObject;
	    	// Removes a direction if: the neighbor is the reference cell, its typeId is 0, it
	    	// holds an immobile object, it holds a mobile object outside the mover's groupEat, or
	    	// it fails the placement test. Empty cells and cells holding edible prey remain.
	    	if (check == targetObject_) {
	    	     directions.remove(i);
	    	} else if(check.typeId == 0) {
	    	     directions.remove(i);
	    	} else if ((co != null) && (co.getData().flagMove == false)) {
	    	     directions.remove(i);
	    	} else if ((co != null) && (co.getData().flagMove == true) && (co.getData().group != targetObject_.mapObject.getData().groupEat)) {
	   	         directions.remove(i);
	   	    } else if (!check.matchesPlacement(placementType_)) {
	   	         directions.remove(i);
	   	    }
    	}
    }
	/**
	 * 安全にセルを集合フィールドに追加するメソッド
	 * @param candidates_ 追加先
	 * @param x_ 追加するセルのX座標
	 * @param y_ 追加するセルのY座標
	 */
	private void addNeighborCell(ArrayList<MapCell> candidates_, int x_, int y_) {
		// Skips outsideCell, so seedCell copies only from real cells.
		MapCell add = cellAt(x_, y_);
		if (add != outsideCell) {
			candidates_.add(add);
		}
	}
    /**
     * 龍脈のセルの地形をランダムに選んだセルの地形と入れ替える
     * @param swapSource_ 対象となるセル
     * @param x_ 交換元セルのX座標
     * @param y_ 交換元セルのY座標
     */
    private void swapWithFreeCell(MapCell swapSource_, int x_, int y_) {
    	// 龍脈のセルのみ一定の確率で入れ替え処理を行う
    	if (!swapSource_.isGroundType(MapCell.GroundType.DRAGON_VEIN)) {
		    return;
		} else if (!AppUtils.isAbovePercentRoll(3)){
    	    return;
        }

		MapCell choice = null;
    	int counter = 0;
    	// Makes up to 100 random interior picks. It rejects cells already swapped this hour,
    	// stable ground holding a STORAGE, water holding a WELL, and any ground other than
    	// STABLE_GROUND, WATER, POISON or NONE.
    	do {
    		choice = randomInterior();
    		counter++;
    		if (choice.dirty) {
        		choice = null;
    		} else {
        		boolean fine = true;
	    		MapObject check = choice.mapObject;
	    		switch (choice.groundType) {
	    		case STABLE_GROUND:
	    			if (check == null) {
	    				break;
	    			}
	    			if (!check.isType(ObjectType.STORAGE)) {
	    				break;
	    			}
	    			fine = false;	// 倉庫の存在する安定地はソースにできない
	    			break;
	    		case WATER:
	    			if (check == null) {
	    				break;
	    			}
	    			if (!check.isType(ObjectType.WELL)) {
	    				break;
	    			}
	    			fine = false;	// 井戸の存在する水は交換できない
	    			break;
	    		case POISON:
	            case NONE:
	            	break;
	            default:
	                fine = false;
	                break;
	    		}
	    		if (!fine) {
	    			choice = null;
	    		}
	    	}
    	}while((choice == null) && (counter < 100));
    	// Returns without a swap after 100 failed picks.
    	if (choice == null) {
    	    return;
        }
    	// 交換する
    	swapSource_.swapGroundType(choice);
    	// Marks both cells dirty, so neither is picked or swaps again this hour; tickHour clears
    	// the flags at the start of each hour.
    	swapSource_.dirty = true;
    	choice.dirty = true;
    }
    /**
     * セーブ中かどうかのboolean値を設定します
     * @param saving_ セーブ中ならtrue
     */
    private synchronized void setSaving(boolean saving_) {
    	// Synchronized so the value set by the background save thread is seen by callers of
    	// isSaving on other threads.
    	saving = saving_;
    }
    /**
     * セーブ中かどうかを返します
     * @return セーブ中ならtrue
     */
    public synchronized boolean isSaving() {
    	return saving;
    }
	/**
	 * 生成物を指定マスに作成させるメソッド
	 * @param x 現在のX座標
	 * @param y 現在のY座標
	 * @param cell 生成者のいるセル
	 * @param targetObj_ 生成者
	 * @param hour 現在の時刻
	 */
	private void makeProduct(int x, int y, MapCell cell, MapObject targetObj_, int hour) {
		// sickDays grows by one every tick, so the modulo test paces production. With interval 6,
		// output is possible at 6, 12, 18 and so on. makeIntervalHour must be non-zero when makeId
		// is set, or the modulo throws ArithmeticException.
		MapObjectData data = targetObj_.getData();
    	if (data.makeId == 0) {
    		// 生成物が設定されていない場合
            return;
        } else if((targetObj_.sickDays % data.makeIntervalHour) != 0) {
    		// 生成間隔に達していない
            return;
        } else if (targetObj_.isDisease()) {
    		// 病気中は生成そのものができない
            return;
        } else if (targetObj_.getWater() > data.makeConditionStress) {
    		// ストレス
            return;
        } else if (targetObj_.getHpPercent() < data.makeConditionHp) {
    		// 空腹・HP
            return;
        } else if (AppUtils.isAbovePercentRoll((int)data.makePercent)) {
    		// 条件クリア
        } else {
    		// 生成確率失敗
            return;
        }

    	// 場合に応じて個体を生成する
    	ItemId itemId = ItemId.NONE;
    	int nextTypeId = 0;
    	String name = "";
    	// POTATO_FLOWER falls through with POTATO set; FLOWER_5 overrides it with TURNIP. Either
    	// way the crop is buried only in NONE ground, as PLANT_CLOP with the item ordinal in
    	// secretValue.
    	switch (targetObj_.data.objectType) {
		case POTATO_FLOWER:
			itemId = ItemId.POTATO;
			// FLOWER_5 の処理へ続く
		case FLOWER_5:
			if (targetObj_.isType(ObjectType.FLOWER_5)) {
		    	itemId = ItemId.TURNIP;
			}
	    	if (cell.groundType != MapCell.GroundType.NONE) {
	            // セルが埋まっている場合は生成しない
	    		return;
			} else {
				// Soil
				cell.secretValue = itemId.ordinal();
		    	cell.groundType = MapCell.GroundType.PLANT_CLOP;
			}
	    	name = ItemManager.getInstance().getItemNameByStone(itemId);
			break;
		default:
	    	// 生成先を決める
	    	removeOccupiedDirections(x, y);
	    	if (directions.size() == 0) {
	    	    return;
	        }
	    	// 生成する
	    	MapCell choice = neighbor(x, y, directions.get(AppUtils.randomInt(directions.size())));
	    	// The egg chance is half the producer's milk value. Example: milk 40 gives a 20
	    	// percent roll.
	    	if (AppUtils.isAbovePercentRoll(targetObj_.milk / 2)) {
				nextTypeId = ObjectType.TREASURE_EGG.ordinal();
			} else {
		    	nextTypeId = data.makeId;
			}
	    	choice.mapObject = MapObject.createWithType(nextTypeId);
	    	name = choice.mapObject.getName();
			break;
		}

    	report.addMessage(String.format(context.getString(R.string.garden_object_make), targetObj_.getName(), name, cell.mapX, cell.mapY));
	}
	/**
	 * ゴーストを生成するメソッド
	 * @param cell 生成元のセル
	 * @param x 生成元のX座標
	 * @param y 生成元のY座標
	 * @param hour 現在の時刻
	 */
	private void spawnGhost(MapCell cell, int x, int y, int hour) {
    	// 生成先を決める
    	removeOccupiedDirections(x, y);
    	// With no empty neighbor, no ghost appears and the tick goes on.
    	if (directions.size() == 0) {
    	    return;
        }
    	// 生成
    	MapCell choice = neighbor(x, y, directions.get(AppUtils.randomInt(directions.size())));
    	choice.mapObject = MapObject.create(ObjectType.SMALL_GHOST); 
	}
	/**
	 * フンを落とすメソッド
	 *
	 * @param cell フンを落とすオブジェクトのいるセル
	 * @param x セルのX座標
	 * @param y セルのY座標
	 * @param obj フンを落とすオブジェクト
	 */
	private void layFeces(MapCell cell, int x, int y, MapObject obj) {
		// 動けない物は落とさない
		if (!obj.data.flagDynamic) {
		    return;
		}
		// 餌を消費しないものも落とさない
		if (obj.data.food == 0) {
		    return;
		}
		// 移動先を決める
		resetDirections();
		// Candidates come from filterAround, which keeps cells holding prey of the dropper's
		// groupEat as well as empty ones; the assignment below replaces whatever occupies the
		// chosen cell.
		filterAround(x, y, cell);
		if (directions.size() == 0) {
			// With no free neighbor, the dropper gains half its stressPlus as water instead.
			obj.addWater(obj.getData().stressPlus / 2.0f);
		    return;
		}
		MapCell choice = neighbor(x, y, directions.get(AppUtils.randomInt(directions.size())));
		// 生成する
		choice.mapObject = MapObject.create(ObjectType.ANIMAL_FECES); 
	}

    /**
     * 単位変換メソッド
     *
     * @param value 変換する値
     * @return 変換後の値
     */
    public static int toUnits(int value) {
    	// Multiplies by 1000. Example: 3 storages give a capacity of 3000.
    	int converted = value * 100 * 10;
        return converted;
    }

    /**
     * 単体の種を散布するメソッド
     * 隣接するセルからランダムに選んだ種別を指定セルに設定します
     * @param x_ 散布する座標x
     * @param y_ 散布する座標y
     */
	private void seedCell(int x_, int y_) {
		// Clears the shared candidates list, then copies the typeId of one of up to four
		// orthogonal in-grid neighbors. Even a corner keeps two neighbors, so the list is never
		// empty on this grid.
		candidates.clear();
		addNeighborCell(candidates, x_ - 1, y_);
		addNeighborCell(candidates, x_ + 1, y_);
		addNeighborCell(candidates, x_, y_ - 1);
		addNeighborCell(candidates, x_, y_ + 1);
		MapCell self = cellAt(x_, y_);
		MapCell neighbor = candidates.get(AppUtils.randomInt(candidates.size()));
		self.setTypeId(neighbor.typeId);
	}
	/**
	 * 3x3に分割したエリアの中央付近からランダムにセルを選んで候補に加えるメソッド
	 * @param x_ エリアのX位置
	 * @param y_ エリアのY位置
	 */
	private void addRandomCell(int x_, int y_) {
		MapCell cell;
		// Picks within a 5x5 window around an area's center. With width 29, stepx is 9, so area
		// column 1 gives x from 9 + 4 - 2 = 11 to 15. It retries until the cell is in the grid,
		// not waterside, and empty.
		int stepx = width / 3;
		int stepy = height / 3;
		int xOffset;
		int yOffset;
		do{
			xOffset = x_ * stepx + stepx / 2 + AppUtils.randomInt(5) - 2;
			yOffset = y_ * stepy + stepy / 2 + AppUtils.randomInt(5) - 2;
			cell = cellAt(xOffset, yOffset);
			if (cell == outsideCell) {
				cell = null;	// retry
			} else if (cell.isWaterside()) {
				cell = null;
			} else if (!cell.hasObjectType(ObjectType.NONE)) {
				// そのばには空がない
				cell = null;
			}
		}while(cell == null);
		candidates.add(cell);
	}
	/**
	 * 偶数判定メソッド
	 * @param value_ 判定する値
	 * @return 偶数ならtrue
	 */
	private boolean isEven(int value_) {
		return ((value_ % 2) == 0);
	}
    /**
     * ゲーム内時刻の初期値を返すメソッド
     */
    public static long startEpoch() {
        // Calendar.set works in the device's default time zone, so the returned value depends on
        // it. MILLISECOND is zeroed separately because set leaves it at the current time.
        Calendar jan = Calendar.getInstance();
        jan.set(2012, 1, 1, 0, 0, 0);
        jan.set(Calendar.MILLISECOND, 0);
        return jan.getTimeInMillis();
    }
	/**
	 * 初期配置用ストレージ設置メソッド
	 * @param ax_ 座標x
	 * @param ay_ 座標y
	 */
	private void placeStorage(int ax_, int ay_){
		// Marks the storage cell as searched and dowsed, with stable ground and GREEL_SOIL.
		// swapWithFreeCell refuses stable ground that holds a storage, so this cell keeps its
		// ground.
		MapObject o = MapObject.create(ObjectType.STORAGE);
		o.geneA = context.getResources().getColor(R.color.default_storage_color);
		o.geneB = AppUtils.randomColor();
		MapCell c = cellAt(ax_, ay_);
		c.mapObject = o;
		c.searching = true;
		c.dowsing = true;
		c.groundType = MapCell.GroundType.STABLE_GROUND;
		c.setSoil(MapCell.SoilType.GREEL_SOIL);
	}
	/**
	 * 初期配置用壁設置メソッド
	 * @param ax_ 座標x
	 * @param ay_ 座標y
	 */
	private void placeWall(int ax_, int ay_){
		// Walls stay unsearched. initWorld places one on every edge cell.
		MapObject o = MapObject.create(ObjectType.HARD_WALL);
		o.geneA = AppUtils.randomColor();
		o.geneB = context.getResources().getColor(R.color.default_hard_wall_color2);
		MapCell c = cellAt(ax_, ay_);
		c.mapObject = o;
		c.searching = false;
		c.groundType = MapCell.GroundType.STABLE_GROUND;
		c.setSoil(MapCell.SoilType.PAVEMENT);
	}
    /**
     * 空きマスのみをdirectionsに登録します。
     * @param x_ 基準となるX座標
     * @param y_ 基準となるY座標
     */
    private void removeOccupiedDirections(int x_, int y_) {
    	// Starts from all eight directions and keeps only neighbors with no object; off-grid
    	// neighbors count as empty when outsideCell holds none.
    	resetDirections();
    	for(int i = directions.size()-1; i >= 0; i--) {
    		MapCell check = neighbor(x_, y_, directions.get(i));
	    	if (check.mapObject != null) {
	    	     directions.remove(i);
	    	}
    	}
    }
    /**
     * 地形を生成します。
     */
    private void generateMap() {
        // Dungeons are placed first. scatter accepts only NONE ground, so later kinds never
        // overwrite earlier ones. On 29x29 this gives 25 each of poison, water and dragon vein,
        // and 126 treasure cells.
        pickBiomeCells();

        // ポイズン、水、ドラゴン、宝を埋める
        scatter(GroundType.POISON, percentOf(3));
        scatter(GroundType.WATER, percentOf(3));
        scatter(GroundType.DRAGON_VEIN, percentOf(3));
        scatter(GroundType.TREASURE, percentOf(15));

        // fill ground biom
        for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				MapCell cell = cellAt(x, y);
				// About 60 percent of the remaining non-waterside NONE cells become stable ground.
				if (cell.groundType == GroundType.NONE && !cell.isWaterside() && AppUtils.isAbovePercentRoll(60)) {
					cell.groundType = GroundType.STABLE_GROUND;
				}
			}
		}
    }
    /**
     *  マップを3x3に分割して各エリアから候補セルを選び、ダンジョンを配置します
     */
    private void pickBiomeCells() {
        // Collects one candidate per 3x3 area with the center first, so index 0 is always the
        // center.
        candidates.clear();
        int stepX = width / 3;
        int stepY = height / 3;
		// 最初に中心を選ぶ(必須)
		addRandomCell(1, 1);
		// 中心以外のエリア
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				if (x==1 && y == 1) {
					continue;
				}
				addRandomCell(x, y);
			}
		}

		// 候補セルにダンジョンを振る
		int unsafeValue = biomeLimit();
		// Gives one cell per zone between NONE and REBORN_FOREST, both excluded. It stops when
		// candidates run out or the DUNGEON count reaches biomeLimit. The iteration with i equal
		// to 1 always takes the center candidate.
		for (int i = Dungeon.Zone.NONE.ordinal()+1; i < Dungeon.Zone.REBORN_FOREST.ordinal(); i++) {
			if (candidates.size() <= 0) {
				break;
			} else if (countState(MapCell.GroundType.DUNGEON) >= unsafeValue) {
				break;
			}
			MapCell cell = candidates.get(AppUtils.randomInt(candidates.size()));
			if (i == 1) {
				cell = candidates.get(0);	// 中心を選ぶ
			}
			candidates.remove(cell);
			cell.groundType = MapCell.GroundType.DUNGEON;
		}
    }
    /**
     * 配置するダンジョン数の上限値算出メソッド
     * @return 上限値
     */
    private int biomeLimit() {
    	// The limit equals the number of zones the loop in pickBiomeCells can assign.
    	final int LIMIT = Dungeon.Zone.REBORN_FOREST.ordinal() - 1;
		return LIMIT;
    }
    /**
     * checkedフラグをリセットします。
     */
    private void clearMoveFlags() {
    	// checked keeps an object from being ticked twice in one hour when it moves into a cell
    	// the scan has not reached yet, so it is cleared before each scan.
    	MapObject mapObject;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                mapObject = cells[y][x].mapObject;
                if (mapObject != null) {
                    mapObject.checked = false;
                }
            }
        }
    }
	/**
	 * 全方向を追加する
	 */
	private void resetDirections() {
		// Fills all eight movement directions in a fixed order.
		directions.clear();
    	directions.add(Direction.UP);
    	directions.add(Direction.DOWN);
    	directions.add(Direction.LEFT);
    	directions.add(Direction.RIGHT);
	    directions.add(Direction.UL);
	    directions.add(Direction.UR);
	    directions.add(Direction.DL);
	    directions.add(Direction.DR);
	}
	/**
	 * 現在のウェザーをランダムに設定します。
	 */
	private void rollWeather() {
		// c below 15 gives FINE, 15 to 24 CLOWDY, 25 to 28 RAIN, and anything higher STORM.
		// tickHour calls this once per cell at hour zero, so the last call sets the day's weather.
		int c = AppUtils.randomInt(30);
		if (c < 15) {
			weather = Weather.FINE;
		} else if (c-15 < 10) {
			weather = Weather.CLOWDY;
		} else if (c-15-10 < 4) {
			weather = Weather.RAIN;
		} else {
			weather = Weather.STORM;
		}
	}

	/**
	 * xy座標から1次元配列でのインデックスを返します
	 * @param x_  絶対位置X
	 * @param y_  絶対位置Y
	 * @return length内の位置
	 */
	public int indexOf(int x_, int y_) {
	    // Row-major index. Example: with width 29, (2, 2) gives 60.
	    return ((y_ * width) + x_);
	}

	/**
	 * 指定のオブジェクトが見つかった数を返します
	 * @param objectType_ 検索対象
	 * @return 出現回数
	 */
	public int countKind(MapObjectData.ObjectType objectType_) {
		return countObjectType(objectType_.ordinal());
	}
	/**
	 * 指定種別IDのオブジェクトが置かれたマスをカウントします
	 * @param typeId_ 種別ID（ObjectType の ordinal）
	 * @return 出現回数
	 */
	public int countObjectType(int typeId_) {
		// Counts only cells that hold an object, by exact typeId match.
		int count = 0;
		for (int y_ = 0; y_ < height; y_++) {
			for (int x_ = 0; x_ < width; x_++) {
				MapObject object = cellAt(x_, y_).mapObject;
				if (object != null && object.typeId == typeId_) {
					count++;
				}
			}
		}
		return count;
	}
	/**
	 * 指定マス種別をカウントします
	 * @param groundType_ 　カウント対象ID
	 * @return 出現回数
	 */
	public int countState(MapCell.GroundType groundType_) {
		int count = 0;
		for (int y_ = 0; y_ < height; y_++) {
			for (int x_ = 0; x_ < width; x_++) {
				MapCell mapCell = cellAt(x_, y_);
				if (mapCell.isGroundType(groundType_)) {
					count++;
				}
			}

		}
		return count;
	}
	/**
	 * 探索済みのセルに対して調査を行い、結果のメッセージを返します
	 */
	public String collectMessages(SisterCommandCatalog commands_) {
		// Applies every command to every searched cell, command by command, then saves GameState
		// before building the text. Each message ends with a newline; a selected command with no
		// messages gets addNoHit after its output has been collected.
		String messages = "";
	    String message;
		commands_.getItems();
		for (SisterCommand statics : commands_.getItems()) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					MapCell here = cellAt(x, y);
					if (here.isSearching()) {
						statics.apply(here);
					}
				}
			}
		}

		GameState.getInstance(context).save(context);

		// 報告を出力する
		for (SisterCommand statics : commands_.getItems()) {
			for ( String statMessage : statics.messages) {
				 message = statMessage;
					messages += message + "\n";
			}
			// 1種類の調査が終わったことを通知
			if (statics.selected && statics.messages.size() == 0) {
				statics.addNoHit();
			}
		}
		return messages;
	}
	/**
	 * オブジェクトを移動させ、移動後のセルを返します
	 * @param myLocation 現在のセル
	 * @param x_ 現在のX位置
	 * @param y_ 現在のY位置
	 * @param myObject 移動させるオブジェクト
	 * @return 移動後のセル
	 */
    public MapCell moveObject(MapCell myLocation, int x_, int y_, MapObject myObject) {
    	// A diseased object stays put on a 40 percent roll.
    	if (myObject.isDisease() && AppUtils.isAbovePercentRoll(40)) {
    		return myLocation;
    	}
    	directions.clear();
    	MapObjectData data = myObject.getData();
    	// MOVE_4 falls through into MOVE_LR, so it gets all four orthogonal directions. Unknown
    	// move types cannot move.
    	switch (data.moveType) {
    	case MOVE_4:
    	    directions.add(Direction.UP);
    	    directions.add(Direction.DOWN);
    	    // 上下に加えて左右へも移動できる
    	case MOVE_LR:
    	    directions.add(Direction.LEFT);
    	    directions.add(Direction.RIGHT);
    	    break;
    	case MOVE_X:
    	    directions.add(Direction.UL);
    	    directions.add(Direction.UR);
    	    directions.add(Direction.DL);
    	    directions.add(Direction.DR);
    	    break;
    	case MOVE_8:
        	resetDirections();
    	    break;
    	case MOVE_UD:
    	    directions.add(Direction.UP);
    	    directions.add(Direction.DOWN);
			break;
		default:
			// 動けない
			return myLocation;
    	}

    	// After filtering, only empty cells and prey of this object's groupEat remain, limited by
    	// its placement type.
    	filterAroundBy(x_, y_, myLocation, myObject.data.putPartsType);
    	// 移動を実行
    	if (directions.size() == 0) {
    		// A blocked mover gains its stressPlus as water and stays.
    		myObject.addWater(data.stressPlus);
    	    return myLocation;
        }

    	MapCell choice = neighbor(x_, y_, directions.get(AppUtils.randomInt(directions.size())));
    	MapObject chaceObj = choice.mapObject;
    	// The target takes the mover's strength as damage, clamped to 0..maxHp. Example: strength
    	// 15 against hp 10 leaves 0, the target is eaten and the mover takes its cell. Against hp
    	// 30, 15 remains, both stay, and the target gains stress.
    	if (chaceObj != null) {
    		// 移動先に誰かがいる場合は捕食を試みる
    		int damage = myLocation.mapObject.getData().strength;
    		chaceObj.hp = AppUtils.clampInt(chaceObj.hp - damage, 0, chaceObj.maxHp);
    		if (chaceObj.hp > 0) {
    			// 相手が生き残った場合は戦闘となり、相手にストレス
    			report.addMessage(String.format(
    					context.getString(R.string.garden_report_battle),
    					myLocation.mapObject.getName(), chaceObj.getName(), myLocation.mapX, myLocation.mapY));
				chaceObj.addWater(chaceObj.getData().stressPlus);
    			AppUtils.logDebugRaw("MapData", "!!!! eatun " + chaceObj.getData().name + "!!!!");
                return myLocation;   // 現在位置に留まる
    		} else {
    			// 相手を食べた
    			report.addMessage(String.format(
    					context.getString(R.string.garden_report_eatun),
		    			chaceObj.getName(), myLocation.mapObject.getName(), myLocation.mapX, myLocation.mapY));
    			AppUtils.logDebugRaw("MapData", "!!!! eatun " + chaceObj.getData().name + "!!!!");
    		}
    	}
    	// The object moves by reference; the old cell is emptied and any eaten occupant is
    	// dropped.
    	myLocation.mapObject = null;
		choice.mapObject = myObject;
		return choice;
    }
	/**
	 * 初期配置する種数を指定するメソッド
	 * @param seeds 種数
	 */
	public void setSeedCount(int seeds) {
		this.seedCount = seeds;
	}
	/**
	 * マップの範囲を指定してセルを生成するメソッド
	 * @param context コンテキスト
	 * @param width_ X 横軸の大きさ
	 * @param height_ Y 縦軸の大きさ
	 */
	public void initGrid(Context context, int width_, int height_) {
		// Sets the size fields first because the loops and cellAt bounds read them.
		this.width = width_;
		this.height = height_;
		cells = null;
		cells = new MapCell[height][width];
		for (int y = 0; y < height; y++) {
	    	for (int x=0; x < width; x++) {
	    		cells[y][x] = new MapCell(context, this, x, y);
	    	}
	    }
	}
	/**
	 * ドット絵データを指定のBitmapへ描画します
	 * @param bitmap_ 描画先のBitmap
	 */
	public void drawMap(Bitmap bitmap_) {
  		// One pixel per cell, so the bitmap must be at least width by height.
  		for (int fillY = 0; fillY < height; fillY++) {
			for (int fillX = 0; fillX < width; fillX++) {
				bitmap_.setPixel(fillX, fillY, colorAt(fillX, fillY));
			}
		}
	}
    /**
     * 地形をばら撒くメソッド
     * @param groundType_ 撒く地形
     * @param count_ 個数
     */
    public void scatter(MapCell.GroundType groundType_, int count_) {
    	// Retries random interior cells until it finds NONE ground that is not waterside; treasure
    	// cells also get a drawn secretValue.
    	MapCell scatterd;
    	for (int i = 0; i < count_; i++) {
        	do {
        		scatterd = randomInterior();
                if (scatterd.groundType == MapCell.GroundType.NONE && !scatterd.isWaterside()) {
                	// 成功
                	scatterd.groundType = groundType_;
					if (groundType_ == MapCell.GroundType.TREASURE) {
						scatterd.secretValue = TreasureTable.drawSoil(context);
					}
    	        } else {
    	        	// retry
            		scatterd = null;
    	        }
        	} while (scatterd == null);
		}
    }

	/**
	 * セル上のオブジェクトのデータを元にセルの状態を変容させます
	 * @param scource_ 変容させる対象
	 */
	public void applyStats(MapCell scource_) {
		// Adds the occupant's water, nourishment and bacteria, scaled by toTenths, to the cell,
		// and clamps each to 0..1000. tickObject calls this on the destination cell after a move.
		MapObject obj = scource_.mapObject;
		if (obj == null) {
			return;
		}
		MapObjectData data = obj.getData();
    	scource_.water = AppUtils.clampInt(scource_.water + PartsCatalog.toTenths(data.water), 0, 1000);
    	scource_.nutrient = AppUtils.clampInt(scource_.nutrient + PartsCatalog.toTenths(data.nourishment), 0, 1000);
    	scource_.bacteria = AppUtils.clampInt(scource_.bacteria + PartsCatalog.toTenths(data.bacteria), 0, 1000);
	}
	/**
	 * セル上のオブジェクトを1時間分処理するメソッド
	 * 移動・健康状態・食事・生成・成長を扱う。
	 * @param myLocation 処理の行われる場所
	 * @param x_ 処理が行われる場所のX
	 * @param y_ 処理が行われる場所のY
	 * @param hour_ 現在の時刻
	 */
	public void tickObject(MapCell myLocation, int x_, int y_, int hour_) {
		// null遮断
		final MapObject myObject = myLocation.mapObject;
	    // Empty cells and objects already handled this hour are skipped.
	    if (myObject == null) {
	    	return;
        } else if (myObject.checked) {
	    	// 既に動いている
	    	return;
	    }
		myObject.checked = true;
		// 以下定常処理
		MapObjectData data = myObject.getData();
		// sickDays rises every tick, while deadDays rises only at hour zero.
		myObject.sickDays++;

    	// At hour zero, the daily watered and milked flags reset, and a dungeon gate spawns a
    	// ghost on a 5 percent roll.
    	if (hour_ == 0) {
    		// 正時の処理
    		myObject.deadDays++;
        	myObject.watered = false;
        	myObject.milked = false;

			AppUtils.isDebug();
			if (myObject.isType(ObjectType.DUNGEONS_GATE) && AppUtils.isAbovePercentRoll(5)) {
				// ダンジョンから敵湧き
			    spawnGhost(myLocation, x_, y_, hour_);
			}
    	}

    	boolean movable = data.flagDynamic;
    	if (movable) {
    		if (myObject.isActiveAt(hour_)) {
        		// Moves once every moveInterval ticks during active hours. The location and
        		// coordinates are updated, so later steps act where the object now stands.
        		if ((myObject.sickDays % data.moveInterval) == 0) {
        			myLocation = moveObject(myLocation, x_, y_, myObject);	// 移動処理
        			x_ = myLocation.mapX;
        			y_ = myLocation.mapY;
            		applyStats(myLocation);
        		}
    		}
    	}

    	// 共通生命処理
		MapObject.HealthState beforeState = myObject.condition;
        myObject.updateHealth();
        if (myObject.condition == MapObject.HealthState.DEAD) {
        	// 最後処理だけしてお休み
        	if (beforeState != MapObject.HealthState.DEAD) {
        		report.dead++;
        	}
        	// Dead objects skip eating and production; only carcasses still call growObject.
        	if (myObject.isCarcass()) {
            	// 死体でも成長するものは成長する
            	growObject(x_, y_, myLocation, myObject, hour_);
            }
                return;
        } else if (myObject.isDisease()) {
        	if (beforeState != MapObject.HealthState.DESEASE) {
        		report.diseased++;
        	}
        	// Disease costs 10 hp every tick, on top of the daily hunger check.
        	myObject.changeHp(-10.0f);
        }
        // 1日1回の共通処理
    	if (hour_ == 0) {
        	// えさを消費できないと飢えてしまう
        	if (GameState.peekInstance().consumeFood(data.food)) {
				myObject.heal();
				report.eaten += data.food;
			} else {
				myObject.damage();
				report.hungry++;
			}
            // フンを落とす
			layFeces(myLocation, x_, y_, myObject);
			myObject.decreaseMilk();	// 乳は1日で減少

            // 接続されていない場所にいる動けるものは一定の確率で逃げ出す
			if (isConnected(x_, y_) || (!data.flagDynamic) || (myObject.data.moveType == MoveType.NO_MOVE) || AppUtils.isAbovePercentRoll(myObject.milk)) {

			} else {
				myLocation.mapObject = null;
				report.runaway++;
				return;
			}
        }
        // 生死とは無関係な変化処理の終着点
        makeProduct(x_, y_, myLocation, myObject, hour_);
        growObject(x_, y_, myLocation, myObject, hour_);
    }
	/**
	 * フィールド：横軸を返します
	 * @return 横幅
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * インデックスに変換された位置のX位置を返します
	 * @param index_ 検索するインデックス
	 * @return index内のX位置
	 */
	public int xOf(int index_) {
	    // Example: index 60 with width 29 gives x 2.
	    return index_ % width;
	}

	/**
	 * One shared cell for every off-grid coordinate, so a write to an off-grid position reaches
	 * all of them.
	 */
	MapCell outsideCell = null;

	/**
	 * x, y位置にあるマップデータを取得します。
	 * もし、領域の範囲内を逸脱している場合は領域外を表すセルを返します。
	 * @param x_ X位置
	 * @param y_ Y位置
	 * @return 位置にあるMapCellのデータ
	 */
	public MapCell cellAt(int x_, int y_) {
		// Bounds are checked through AppUtils.isInRange against width and height before indexing
		// the array.
		if (!AppUtils.isInRange(x_, 0, width)) {
			return outsideCell;
		} else if (!AppUtils.isInRange(y_, 0, height)) {
			return outsideCell;
		} else {
			return cells[y_][x_];
		}
    }
	/**
	 * フィールドの状態をバックグラウンドで保存する
	 * @param context コンテキスト
	 */
	public void save(Context context) {
		// Preferences are committed on the calling thread. Writing savetime here makes the next
		// load restore instead of regenerate.
		long start = AppUtils.currentTimeMillis();
		SharedPreferences appPrefs = AppPrefs.AppPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putLong("time", gameTime);
		editor.putLong("MapData.savetime", AppUtils.currentTimeMillis());
		editor.putInt("MapData.homepos.x", homePos.x);
		editor.putInt("MapData.homepos.y", homePos.y);
		editor.commit();
        // マップの永続化は非同期で行う
        Thread thread = new Thread(){
            @Override
            public void run() {
                AppUtils.logDebugRaw("MapData", "save start --------------------*****************");
                setSaving(true);
                PartsDb.saveAllParts(GardenMap.this.context, GardenMap.this);
                setSaving(false);
                AppUtils.logDebugRaw("MapData", "save end   --------------------*****************");
            }
        };
        thread.start();

        AppUtils.logSequenceTime(this, start, "MapData.save");
	}
	/**
	 * フィールド：縦幅の大きさを返します
	 * @return 縦幅
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * インデックスに変換された位置のY位置を返します
	 * @param index_ 検索するインデックス
	 * @return index内のY位置
	 */
	public int yOf(int index_) {
		// Example: index 60 gives x 2, so y = (60 - 2) / 29 = 2.
		return (index_ - xOf(index_)) / width;
	}
    /**
     * プリファレンスに保存されている状態を読み込みます
     */
    public void load(Context context) {
		long start = AppUtils.currentTimeMillis();
		SharedPreferences appPrefs = AppPrefs.AppPreferences(context.getApplicationContext());
		// An absent key yields the start epoch.
		gameTime = appPrefs.getLong("time", startEpoch());
		long now = AppUtils.currentTimeMillis();
		// When no save exists, the default equals now, and that equality triggers initWorld.
		long saveTime = appPrefs.getLong("MapData.savetime", now);	// 未保存の場合はnowと同じ値になる
		// The default of 14 equals width / 2 on the 29-cell grid, where initWorld puts the
		// storage.
		homePos.x = appPrefs.getInt("MapData.homepos.x", 14);
		homePos.y = appPrefs.getInt("MapData.homepos.y", 14);
		if (saveTime == now) {
			// 初期化
			initWorld();
		} else {
	    	PartsDb.loadAllParts(context, GardenMap.this);
	    	AppUtils.logSequenceTime(this, start, "MadData.load");
		}
    }
	/**
	 * 境界判定メソッド
	 * @param x_ 対象セルのX座標
	 * @param y_ 対象セルのY座標
	 * @return trueの場合、境界上のセル
	 */
	public boolean isEdge(int x_, int y_) {
		// On 29x29, x or y equal to 0 or 28 is an edge.
		return ((x_ == 0) || (x_+1 == width) || (y_ == 0) || (y_+1 == height));
	}
	/**
	 * 拡張レポートの内容を返します
	 * @return レポート文字列
	 */
	public String buildReport() {
		// Lines for non-zero counters come first, in a fixed order, then the free-text messages.
		String report_ = "";
		if (report.eaten > 0) {
    		report_ = AppUtils.appendLine(report_, AppUtils.formatIntResource(context, R.string.garden_report_food_format, (int) report.eaten));
		}
		if (report.hungry > 0) {
    		report_ = AppUtils.appendLine(report_, AppUtils.formatIntResource(context, R.string.garden_report_hungry_format, report.hungry));
		}
		if (report.diseased > 0) {
    		report_ = AppUtils.appendLine(report_, AppUtils.formatIntResource(context, R.string.garden_report_desease_format, report.diseased));
		}
		if (report.dead > 0) {
    		report_ = AppUtils.appendLine(report_, AppUtils.formatIntResource(context, R.string.garden_report_dead_format, report.dead));
		}
		if (report.runaway > 0) {
    		report_ = AppUtils.appendLine(report_, AppUtils.formatIntResource(context, R.string.garden_report_runaway_format, report.runaway));
		}
		for (String messageItem : report.messages) {
    		report_ = AppUtils.appendLine(report_, messageItem);
		}
		return report_;
	}
	/**
	 * レポートしてないタイム経過を計算して進行させる
	 * @return レポート差分
	 */
	public String catchUp(Context context) {
		long start = AppUtils.currentTimeMillis();
		report.reset();
		SharedPreferences appPrefs = AppPrefs.AppPreferences(context.getApplicationContext());
		long now = AppUtils.currentTimeMillis();
		long saveTime = appPrefs.getLong("MapData.savetime", now);	// 未保存の場合はnowと同じ値になる
		// Counts whole-hour boundaries crossed: a save at 10:50 and a check at 13:05 give 13 - 10
		// = 3 ticks. With zero hours, savetime is not rewritten, so partial hours accumulate until
		// the next call.
		long hours = AppUtils.millisToHours(now) - AppUtils.millisToHours(saveTime);
		if (hours > 0) {
		    for (long h = 0; h < hours; h++) {
		        tickHour();
		    }
		    save(context);
		}
        AppUtils.logSequenceTime(this, start, "updateMap");
		return buildReport();
	}
	/**
	 * インデックス位置のセルを返します
	 * @param index 対象セルの一次元インデックス
	 * @return indexで示されたセル
	 */
	public MapCell cellAtIndex(int index) {
		return cellAt(xOf(index), yOf(index));
	}
	/**
	 * 対象の位置が接続しているかを判定します
	 * @param x_ 対象セルのX座標
	 * @param y_ 対象セルのY座標
	 * @return trueの場合は接続している
	 */
	public boolean isConnected(int x_, int y_) {
		// A cell is connected if it is searched itself, or if any of its eight neighbors is
		// searched and is not waterside without a bridge.
		if (cellAt(x_, y_).isSearching()) {
			return true;
		}
		for(Direction t : Direction.values()) {
			if (t == Direction.MAX) {
			    break;
			}
			MapCell t_ = neighbor(x_, y_, t);
			if (t_.isSearching()) {
				if (t_.isWaterside() && !t_.hasObjectType(ObjectType.BRIDGE)) {
				    continue;   // 水辺に接しても無意味
				}
				return true;
			}
				
		}
		return false;
	}
	/**
	 * 地形生成に置いて特定の地形の出現比率から出現数を算出します
	 * @param percent_ 割合
	 * @return 　出現させる数
	 */
	public int percentOf(int percent_) {
		// On 29x29, 841 cells: 3 percent gives 25 and 15 percent gives 126, truncated.
		return (int)(((width * height) / 100.0f) * percent_);
	}
	/**
	 * 指定の座標に対応した色を返します
	 * @param x_ 座標X
	 * @param y_ 座標Y
	 * @return 色
	 */
	public int colorAt(int x_, int y_) {
	    // Indexes cells directly, so coordinates must be in the grid; there is no outsideCell
	    // fallback here.
	    int soilType = cells[y_][x_].typeId;
	    // 接続しているセルのみ色を付ける
	    if (soilType >= palette.length || !isConnected(x_, y_)) {
	        soilType = 0;
	    }
	    return palette[soilType];
	}
	/**
	 * ゲーム世界の生成メソッド
	 */
	public void initWorld() {
        for (int y = 0; y < height; y++) {
        	for (int x=0; x < width; x++) {
        		MapCell initialCell = cellAt(x, y);
        		// Picks one character at random, so a digit that repeats in the string is picked
        		// more often.
        		final String pattern = "11122233444455567889";
        		int r = AppUtils.randomInt(pattern.length());
        		String sss = pattern.substring(r, r+1);
        		initialCell.reset();
        		initialCell.setTypeId(AppUtils.parseInt(sss));
				// Edge cells become walls after their random typeId is set.
				if (isEdge(x, y)) {
					// 境界に壁を設置
					placeWall(x, y);
				}
        	}
        }

        // Water lines are drawn before seeding, so seedCell can copy the water typeId into nearby
        // cells. The second placeWater after the simulation restores the lines.
        placeWater();
        
        // ランダムに種子散布
        for (int i=0; i < seedCount; i++) {
        	seedCell(AppUtils.randomInt(width), AppUtils.randomInt(height));
        }
        
        placeStorage(width / 2, height / 2);

		// Runs 240 ticks, ten simulated days, before the map is shown.
		for (int loopDay = 0; loopDay < 24 * 10; loopDay++) {
			tickHour();
		}

		placeWater();

        generateMap();
        // Saving stores savetime, so the next load restores this world.
        save(context);
    }

	/**
	 * 水面を設置する
	 */
	public void placeWater() {
		// With width 29, the step is 7. It draws x=7 at y 7..28, x=21 at y 0..20, y=7 at x 0..20,
		// and y=21 at x 7..28, giving two offset crosses of water.
		final MapCell.SoilType WATER = SoilType.WATER;
		int div_width = width / 4;
		int div_height = height / 4;
		// x = div_width の縦線と x = div_width * 3 の縦線
		for (int i = 0; i < div_height * 3; i++) {
			setGround(div_width, i + div_height, WATER);
			setGround(div_width * 3, i, WATER);
		}
		// x = div_width, y = div_height * 4 ～ height
		for (int i = div_height * 4; i < height; i++) {
			setGround(div_width, i, WATER);
		}
		// y = div_height の横線と y = div_height * 3 の横線
		for (int i = 0; i < div_width * 3; i++) {
			setGround(i, div_height, WATER);
			setGround(i + div_width, div_height * 3, WATER);
		}
		// y = div_height * 3, x = div_width * 4 ～ width
		for (int i = div_width * 4; i < width; i++) {
			setGround(i, div_height * 3, WATER);
		}
	}

	/**
	 * 指定のセルが探索済みのセルに上下左右で接しているか判別します
	 * @param x 対象セルのX座標
	 * @param y 対象セルのY座標
	 * @return 接している場合true
	 */
    public boolean canSpread(int x,  int y) {
        // Returns false for edge cells and cells already searched. Otherwise it needs an
        // orthogonal neighbor that is searched and not waterside without a bridge.
        MapCell origin = cellAt(x, y);
        // 境界からは伸びない
        if (isEdge(x, y)) {
            return false;
        // 探索済みのセルは対象外
        } else if (origin.isSearching() == false) {
        } else {
            return false;
        }
        // Overwrites the shared directions list, so callers must not rely on its earlier contents.
        directions.clear();
        directions.add(Direction.UP);
        directions.add(Direction.DOWN);
        directions.add(Direction.LEFT);
        directions.add(Direction.RIGHT);
        for (Direction d : directions) {
            MapCell n = neighbor(x, y, d);
            if (!n.isSearching()) {
                continue;
            } else if (n.isWaterside() && !n.hasObjectType(MapObjectData.ObjectType.BRIDGE)) {
                continue;   //  水辺に接しても意味はない
            }
            return true;
        }
        return false;
    }
    /**
     * 境界を除いたマップ上のランダムな場所を抽出します
     * @return 選ばれたセル
     */
    public MapCell randomInterior() {
    	// Adds 1 to keep edge rows and columns out; on 29x29 coordinates fall in 1..27 if
    	// randomInt(n) yields 0 to n-1.
    	return cellAt(AppUtils.randomInt(width - 2)+1, AppUtils.randomInt(height - 2)+1);
    }
	/**
	 * 1時間経過させるメソッド
	 * @return 経過後の時刻(時)
	 */
	public int tickHour() {
		// Calendar advances gameTime by one hour, so hour of day wraps from 23 to 0 and starts the
		// daily work.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(gameTime);

        cal.add(Calendar.HOUR, 1);
        gameTime = cal.getTimeInMillis();
		int hour = cal.get(Calendar.HOUR_OF_DAY);

        if (isEven(hour)) {
        }
        // 移動済みフラグと入れ替え済みフラグをリセット
        clearMoveFlags();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                cells[y][x].dirty = false;
            }
        }
    	// 地形更新と生物の活動ループ
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
	    		final int index = indexOf(x, y);
	    		MapCell cell = cells[y][x];
	    		// 生物の呼吸・繁殖・移動・エサへ向かう
	    		tickObject(cell, x, y, hour);
	    		// 地形の成長・風化
	    		if (hour == 0) {
        			rollWeather();
	    		    cell.updateSoilType();
	    		    if (!cell.dirty) {
		    		    swapWithFreeCell(cell, x, y);
	    		    }
	    		}
	            if (!isEven(index)) {
	            }
	        }
        }
        return hour;
	}

    /**
     * フィールドの価値を返します
     * @return 各セルの価値の合計
     */
    public int totalValue() {
    	// Sums each cell's charm, including edge cells.
    	PartsCatalog.getInstance(context);
        int total = 0;
        	for (int y = 0; y < height; y++) {
	            for (int x = 0; x < width; x++) {
	                total += cellAt(x, y).getCharm();
	            }
            }
        return total;
    }

	/**
	 * フィールド上の倉庫の数を返します
	 * @return 倉庫の数
	 */
	public int countStorage() {
		return countKind(ObjectType.STORAGE);
	}
    /**
     * ストレージの容量を返します
     * @return フィールド上の総ストレージ容量
     */
    public int storageCapacity() {
    	// Example: 2 storages give 2000.
    	return GardenMap.toUnits(countStorage());
    }

    /**
     * ダンジョン上にあるダンジョンの門の数を返します
     * @return 門の数
     */
    public int countDungeonGates() {
    	// Counts gates only on DUNGEON ground; gates elsewhere are ignored.
    	int dungeonCount = 0;
    	for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            if (cellAt(x, y).groundType == MapCell.GroundType.DUNGEON) {
                	AppUtils.logDebugObject((this), "dungeon pos (" + x + "," + y + ")");
                	MapObject r = cellAt(x, y).mapObject;
                	if (r != null) {
                		if (r.isType(ObjectType.DUNGEONS_GATE)) {
                			dungeonCount++;
                		}
                	}
	            }
	        }
        }
    	return dungeonCount;
    }
    
    /**
     * 境界を除いたマップ上のセルの総数を返します
     * @return セルの総数
     */
    public int cellCount() {
    	// Counts the interior only. On 29x29, edges = 58 + 58 - 4 = 112, so 841 - 112 = 729.
    	int edges = (width * 2) + (height * 2) - 4;
        int squares = (width * height) - edges;
        return squares;
    }
    /**
     * 開拓済みのセル数を返します
     * @return 開拓済みのセルの数
     */
	public int countOccupied() {
		int occupied = 0;
        for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            if (cellAt(x, y).isSearching()) {
	                occupied++;
	            }
	        }
        }
		return occupied;
	}
    /**
     * 開拓率を返します
     * @return 開拓率(パーセント)
     */

    public int occupancyPercent() {
		// Example: 100 searched cells give 100 * 100 / 729 = 13.7, truncated to 13.
		float mapSize = cellCount();
		float occupation = countOccupied();
        return (int)(occupation * 100.0 / mapSize);
    }
    /**
     * 全てのセルが開拓済みの場合trueを返します
     * @return 全て開拓済みならtrue
     */

    public boolean isFull() {
		// Compares with the interior count, while countOccupied scans edge cells too.
		return cellCount() <= countOccupied();
	}
    /**
     * ダウジングが必要ない・できない場合trueを返します
     * @return 全てのセルがダウジング済みならtrue
     */

    public boolean isSolid() {
    	// Counts cells not yet dowsed; the result is true only when that count is zero.
    	int fixed = 0;
        for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	           if (cellAt(x, y).isDowsing()) {
	           } else {
	                   ++fixed;
	               }
	        }
        }
        if (fixed == 0) {
            return true;
        } else {
            return false;
        }
    }
	/**
	 * スターターマップを配置します
	 */
	public void placeStarter() {
		// Opens the 3x3 block x 2..4, y 2..4 for both searching and dowsing.
		cellAt(2, 2).stopSearching(context);
		cellAt(2, 3).stopSearching(context);
		cellAt(2, 4).stopSearching(context);
		cellAt(3, 2).stopSearching(context);
		cellAt(3, 3).stopSearching(context);
		cellAt(3, 4).stopSearching(context);
		cellAt(4, 2).stopSearching(context);
		cellAt(4, 3).stopSearching(context);
		cellAt(4, 4).stopSearching(context);

		cellAt(2, 2).stopDowsing(context);
		cellAt(2, 3).stopDowsing(context);
		cellAt(2, 4).stopDowsing(context);
		cellAt(3, 2).stopDowsing(context);
		cellAt(3, 3).stopDowsing(context);
		cellAt(3, 4).stopDowsing(context);
		cellAt(4, 2).stopDowsing(context);
		cellAt(4, 3).stopDowsing(context);
		cellAt(4, 4).stopDowsing(context);

		// 開始地点の周囲に宝をうめる
		for (int i = 0; i < 10; i++) {
			// Each coordinate falls in 2..4, inside the opened block. Only NONE ground takes
			// treasure, so a repeated pick is skipped, and fewer than ten cells may be filled.
			int x = 3 + AppUtils.randomInt(3) - 1;
			int y = 3 + AppUtils.randomInt(3) - 1;
			MapCell cell = cellAt(x, y);
			if (cell.isGroundType(GroundType.NONE)) {
				cell.groundType = GroundType.TREASURE;
				cell.secretValue = TreasureTable.drawSoil(context);
			}
		}
	}
}
