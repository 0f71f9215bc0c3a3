package jp.valsadex.app.gardendiary;

/**
 * One row of obj.csv, shared by every MapObject of that type.
 */
class MapObjectData {
	/**
	 * Parsed with values()[n] and no clamp, so a CSV value past the last constant throws.
	 */
	enum PlacementType { //!< 置くタイプ。
		NONE, //!< 置けない。
		WATERSIDE, //!< 水辺.
		NOT_WATERSIDE, //!< 水辺じゃない.
		SOIL, //!< 土のみ(舗装は不可).
		RIVER, //!< 川のみ.
		ALL, //*<すべて.
		MAX;
	}

	/**
	 * The loader passes the CSV value through clampIndex before values()[], unlike the other enums
	 * here.
	 */
	enum MoveType { //!< 移動タイプ。
		NO_MOVE,
		MOVE_4,
		MOVE_X,
		MOVE_8,
		MOVE_UD,
		MOVE_LR,
		MAX;
	}

	/**
	 * マップ上の物体の種類です。
	 */
	enum ObjectType {
		/**
		 * Ordinals are the values of the id column, since the loader uses values()[id]. Add new
		 * types only just before MAX. Each "= n" note gives the ordinal.
		 */
		NONE, //!< なし.
		BLOCK_WALL, // = 1, // 壁状ブロック.
		FENCE, // = 2, //柵状ブロック.
		FLOWER_SEED, // = 3, //!< 花の種。
		FLOWER_BABY, // = 4, //!< 花の赤子。
		FLOWER_BUD, // = 5, //!< 花の蕾。
		FLOWER, // = 6, //!< 花。
		DIED_FLOWER_, // = 7, //!< 枯れた花。
		HEN_EGG_0, // = 8, //!< たまご。
		CHICKEN, // = 9, //!< にわとり。
		FOWL, // = 10,
		CARCASS, // = 11, //!< 動物の死体種。
		STORAGE, // = 12, //!< 倉庫種。
		DUNGEONS_GATE, // = 13, //!< ダンジョンゲート。
		WELL, // = 14, //!< 井戸種。
		BRIDGE, // = 15, //!< 橋種。
		SMALL_GHOST, // = 16, //!< 小さなおばけ。

		HARD_WALL, // = 17, // 硬い壁状ブロック.
		ANIMAL_FECES, // = 18, //!< 動物の糞種。
		MYSTERY_SEED, // = 19, //!< 謎の種種。
		MYSTERY_BABY, // = 20, //!<  謎の芽種。
		MYSTERY_BUD, // = 21, //!< 謎の蕾種。
		MYSTERY_FLOWER, // = 22, //!<  謎の花種。
		DIED_FLOWER_1, // = 23, //!< 枯れた花1種。
		DIED_FLOWER_2, // = 24, //!< 枯れた花2種。
		HEN_EGG_1, // = 25, //!< たまご+1種。
		CHILD_SNAKE, // = 26, //!< 蛇の子供種。
		SNAKE, // = 27, //!< 蛇。
		HEN_EGG_2, // = 28, //!< たまご+2種。
		MOUSE, // = 29, //!< ねずみ。
		MUSHROOM_BACTERIA, // = 30, //!< きのこ菌。
		CHILD_MUSHROOM, // = 31, //!< きのこの子供。
		MUSHROOM, // = 32, //!< きのこ。
		TREASURE_EGG, // = 33, //!< 宝箱の卵。
		SOUL_OF_TADPOLE, // = 34, //!< おたまじゃくしだったもの。
		TADPOLE, // = 35, //!< おたまじゃくし。
		FROG, // = 36, //!< かえる。
		SOUL_OF_CAT, // = 37, //!< 猫だったもの。
		CAT, // = 38, //!< 猫。
		SOUL_OF_DOG, // = 39, //!< 犬だったもの。
		DPG, // = 40, //!< 犬。
		SOUL_OF_COW, // = 41, //!< 牛だったもの。
		COW, // = 42, //!< 牛。
		SOUL_OF_PIG, // = 43, //!< ぶただったもの。
		CHILD_PIG, //= 44, //!< ぶたの子供種。
		PIG, //= 45, //!< ぶた。
		FLOWER_SEED_3, //!< 花の種(3)。
		FLOWER_BABY_3, //!< 花の赤子(3)。
		FLOWER_BUD_3, //!< 花つぼみ(3)。
		FLOWER_3, //!< 花(3)。
		DIED_FLOWER_3, //!< 枯れた花(3)。
		FLOWER_SEED_4, // = 51, //!< 花の種(4)。
		FLOWER_BABY_4, // = 52, //!< 花の赤子(4)。
		FLOWER_BUD_4, // = 53, //!< 花の蕾(4)。
		FLOWER_4, // = 54, //!< 花(4)。
		DIED_FLOWER_4, // = 55, //!< 枯れた花(4)。
		POTATO_SEED, // = 56, //!< ポタの種。
		POTATE_BABY, // = 57, //!< ポタの芽。
		POTATO_BUD, // = 58, //!< ポタのつぼみ。
		POTATO_FLOWER, // = 59, //!< ポタの花。
		DIED_POTATO_FLOWER, // = 60, //!< ポタの枯れた花。
		FLOWER_SEED_5, // = 61, //!< 花の種(5)。
		FLOWER_BABY_5, // = 62, //!< 花の赤子(5)。
		FLOWER_BUD_5, // = 63, //!< 花の蕾(5)。
		FLOWER_5, // = 64, //!< 花(5)。
		DIED_FLOWER_5, // = 65, //!< 枯れた花(5)。
		MAX,
	};

	int typeId;

	int imageId;
	int maxHp;
	int strength = 0; //!< 強さ.
	int charm;
	int group = 0; //!< グループ.
	int groupEat = 0; //!< 食べるグループ.
	int food;
	MoveType moveType = MoveType.NO_MOVE;
	boolean flagMove;
	boolean flagSalable; //!< 売却可能.
	boolean flagDynamic;
	boolean flagPlant;
	int moveInterval;
	boolean flagBreakable; //*<壊せる. 

	/**
	 * getName and getDesc choose the Japanese or the English field by locale.
	 */
	String name;
	String nameEn;
	String desc;
	String descEn;

	public String getName() {
		return AppUtils.isJapaneseLocale() ? name : nameEn;
	}

	public String getDesc() {
		return AppUtils.isJapaneseLocale() ? desc : descEn;
	}

	int price;

	public boolean isPlant() {
		return flagPlant;
	}
	/**
	 * The default 0..24 covers every hour. An end above 24 wraps past midnight.
	 */
	int moveHourStart = 0; //!< 行動開始時刻.
	int moveHourEnd = 24; //!< 行動終了時刻.
	// 開始≦現在時刻≦終了で行動する. 終了が24を超える場合は 現在時刻≦終了-24 も加えられる。

	float nourishment;
	float bacteria;
	float water;
	float stressPlus;
	float desease; //!< 0以下なら発症しない。

	float parStress = 0.f;
	int parHp = 0;
	int parLove = 0;

	int makeId; //!< 生み出す物体のID.
	float makePercent; //!< 生み出す確率.
	float makeConditionHp; //!< 生み出す条件のHP.
	float makeConditionStress; //!< 生み出す条件のストレス.
	int makeIntervalHour; //!< 生み出す間隔(時間).
	int growIntervalDay; //!< 成長する間隔(日).
	float growConditionStress; //!< 成長する条件のストレス.
	int growId; //!< 成長後の物体のID.
	int sameItemId; //!< 落とすアイテムのID.

	/**
	 * Two material pairs: x is the item id and y the count. The loader allocates both points
	 * before parsing.
	 */
	Point2[] materials = new Point2[2];

	MapCell.GroundType secretType = MapCell.GroundType.NONE;
	PlacementType putPartsType = PlacementType.NONE;
	boolean flagPutParts = false; 
	boolean flagMoveParts = false;
	ObjectType objectType = ObjectType.NONE;

}
