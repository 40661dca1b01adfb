package unnamed;

public final class Tables {

	public static byte[] kindSpeeds  = {10,10,10,20,5,10,10};
	public static String[] kindNames = {
		"\u80ba\u90e8\u75c5\u83CC", // 0 肺部病菌
		"\u80C3\u90E8\u75C5\u83CC", // 1 胃部病菌
		"\u80A0\u9053\u75C5\u83CC", // 2 肠道病菌
		"\u76AE\u80A4\u75C5\u83CC", // 3 皮肤病菌
		"\u764C\u75C7\u75C5\u83CC", // 4 癌症病菌
		"\u79bd\u6d41\u611f\u83CC", // 5 禽流感菌
		"\u975E\u5178\u75C5\u83CC" // 6 非典病菌
	};
	public static byte variantColumn = 0;
	public static byte[][] kindVariants =
	{
		{1,3,2,6},
		{4,5,3,6},
		{4,1,3,6},
		{4,5,2,6},
		{4,1,3,6},
		{1,5,2,6},
		{4,5,2,6}
	};
	public static boolean[] holdTargets =  {true,false,false,false,false};
	public static int[] startGold = {0,30,30,30,50,50,50,70,70,70,70,
		 30,30,30,30,30,
		 30,30,30,30,30,
		 30,30,30,30
	};
	public static int[] waveLimits = {0,
		6, 6, 7, 7, 8, 8, 9, 9, 10, 10, //level 1-10
		5000, 5000, 5000, 5000, 5000,  
		5000, 5000, 5000, 5000, 5000, 
		5000, 5000, 5000
	};
	public static int[][] auraBuffs = {
		{0,4,0,10}, 
		{0,5,0,20}, 
		{1,4,1,25}, 
		{1,5,1,50},
		{2,4,2,10},
		{2,5,2,20},
		{4,4,4,10},
		{4,5,4,10}
	};
	public static int[][] effectTimes = {
		{0,0,0,0,0},
		{0,0,0,0,0},
		{3000,3000,3000,3000,3000},
		{100,200,400,800,1600},
		{1000,1000,2000,2000,3000}
	};
	public static int[][] scareChances = {
		{0,0,0,0,0},
		{0,0,0,0,0},
		{0,0,0,0,0},
		{10,15,20,25,30},
		{20,25,30,35,40}
	};
	public static int[][] energyDrains = {
		{0,0,0,0,0},
		{0,0,0,0,0},
		{1,1,1,1,1},
		{0,0,0,0,0},
		{0,0,0,0,0}
	};

	public static int[][] towerCosts = {
		{10, 20, 50, 70, 100},
		{50, 70, 100, 150, 200},
		{50, 80, 100, 150, 250},
		{50, 80, 100, 120, 150},
		{40, 60, 80, 100, 120}
	};

	public static int[] incomePercents = {
		100, 90, 81, 72, 64, 57, 49, 46, 36, 34,
		100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
	};
	
	public static byte cursor = 0;
	public static byte[] shuffleOrder = {0,5,9,4,19,15,12,10,2,7,14,1,3,6,11,8,13,17,16,18};
	public static byte nextShuffled()
	{
		// The cursor advances before the read, so the first call returns entry 1 and entry 0 comes
		// only after a wrap.
		cursor++;
		if (cursor == shuffleOrder.length)
			cursor = 0;
		return shuffleOrder[cursor];
	}
	public static byte nextKindAndVariant(int wave)
	{
		// The column is read before variantColumn advances, so a wrap-around wave still uses the previous
		// column.
		byte column = variantColumn;
		byte kind = 0;
		if (GameCanvas.level<=10)
		{
			// waveLimits is indexed by the level here, so it covers levels 1..10 only in this
			// branch.
			if (wave < waveLimits[GameCanvas.level])
			{
				switch(wave % 6)
				{
				case 0:
					kind = 5;
					variantColumn++;
					// variantColumn stays in 0..3, matching the four columns of kindVariants.
					if (variantColumn == 4) variantColumn = 0;
					break;
				case 1:
					kind = 0;
					break;
				case 2:
					kind = 1;
					break;
				case 3:
					kind = 2;
					break;
				case 4:
					kind = 3;
					break;
				case 5:
					kind = 4;
					break;
				}
			}
			else
				kind = 6;
		}
		else
		{
			switch(wave % 7)
			{
			case 0:
				kind = 6;
				variantColumn++;
				if (variantColumn == 4) variantColumn = 0;
				break;
			case 1:
				kind = 0;
				break;
			case 2:
				kind = 1;
				break;
			case 3:
				kind = 2;
				break;
			case 4:
				kind = 3;
				break;
			case 5:
				kind = 4;
				break;
			case 6:
				kind = 5;
				break;
			}
		}
		// Packs row and entry as kind*10 plus the entry, for example kind=5 in column 0 gives 50+1=51.
		return (byte)((kind*10)+kindVariants[kind][column]);
	}
	public static int getWaveSize(int wave)
	{
		if (GameCanvas.level<=10)
		{
			if (wave < waveLimits[GameCanvas.level])
				return 10;
			else
				return 1;
		}
		else//level >= 11
		{
			// Returns 1 on the same waves where nextKindAndVariant picks row 6, and 10 otherwise.
			return(wave % 7 ==0)?1:10;
		}
	}

	public static int getKindSpeed(int kind)
	{
		// kind must be 0..6, the length of kindSpeeds.
		return kindSpeeds[kind];
	}

	// approximate distance between two points
	public static int distance(int x1, int y1, int x2, int y2)
	{
		int dx = (x1>=x2)?x1-x2:x2-x1;
		int dy = (y1>=y2)?y1-y2:y2-y1;
		int d1 = (dx>=dy)?dy:dx;
		// Equals the larger delta plus 5/16 of the smaller, truncated, for example dx=dy=16 gives
		// 21.
		return dx + dy -(d1/2)-(d1/4)+(d1/16);
	}

	public static int calcHp(int wave, int kind){
		int hp=0;
		if (GameCanvas.level<=10){
		switch(kind){
		case 0:
		case 1:
		case 2:
		case 5:
			// This scales with both the wave argument and GameCanvas.level, for example
			// 2*(35+3*15)=160.
			hp=wave*(35+GameCanvas.level*15);
			break;
		case 3:
			hp=wave*(35+GameCanvas.level*15);
			break;
		case 4:
			hp=wave*(50+GameCanvas.level*40);
			break;
		case 6:
			hp=wave*(35+GameCanvas.level*15)*11;
			break;
		}
		}
		else{
		switch(kind){
		case 0:
		case 1:
		case 2:
		case 5:
			// From level 11 only the argument counts, for example kind 4 at 20 gives
			// 20*(120+2*50)=4400. Kinds outside 0..6 give 0.
			hp=wave*(70+(wave/10)*50);
			break;
		case 3:
			hp=wave*(70+(wave/10)*50);
			break;
		case 4:
			hp=wave*(120+(wave/10)*50);
			break;
		case 6:
			hp=(wave*(70+(wave/10)*50)*10);
			break;
			}
		}
	System.out.println("hp ="+hp);
	System.out.println("level ="+wave);
	return hp;
	}
	
	public static int[][] fireRates = {
		{250,250,250,250,250},
		{150,150,150,150,150},
		{ 80,80,80,80,80},
		{50,50,50,50,50},
		{150,150,150,150,150},

	};
	public static int[][] damages = {
		{ 5,  10, 15, 20, 25},
		{20, 40, 60, 80,100},
		{20, 30,40,50,60},
		{10, 20,30,40,50},
		{ 10, 15,20,25,30}
	};
	public static int[][] attackFrames = {
		{ 12, 11,9,7,5},
		{ 30, 26,22,18,14},
		{ 30, 26,22,18,14},
		{ 26, 22,18,14,10},
		{ 30, 26,22,18,14}
	};
	
	// attackFrames are recomputed from the fireRates and the frame interval
	static {
		// This overwrites the literal attackFrames and divides by GameCanvas.frameDelay, which must
		// be nonzero when this class loads.
		for (byte row = 0; row < fireRates.length; row++)
			for (byte col = 0; col < fireRates[row].length; col++)
				attackFrames[row][col] = 60000 / GameCanvas.frameDelay / fireRates[row][col];
	}
	
	public static byte[][] ranges = {
		{40,45,50,55,60},
		{30,35,40,45,50},
		{30,35,40,45,50},
		{35,35,35,35,35},
		{30,35,40,45,50}
	};
	
	// swaps in the alternate score table
	public static void resetTowerCosts(){
		towerCosts = new int[][]{
			{15, 90, 170, 270,  390},
			{45, 140, 220, 320,  440},
			{35, 180, 260, 360,  500},
			{50, 260, 340,  440,  560},
			{40, 220, 300,  420,  520}
		};
	}

	// returns 1 for kinds 0-4, otherwise 0
	public static byte getSlotCount(byte type){
		switch (type){
		case 0:
			return 1;
		case 1:
			return 1;
		case 2:
			return 1;
			
		case 3:
			return 1;
		case 4:
			return 1;
		default:
			return 0;
			
		}
		
	}
	
	public static void addIncome(){
		if (GameCanvas.level>10){
			GameScreen2.instance.gold+=(GameScreen2.instance.waveIndex*2)*(Ghost.bossMode?5:1);
			if (GameScreen2.instance.gold >9999) GameScreen2.instance.gold = 9999;
			GameScreen2.instance.score += (GameScreen2.instance.waveIndex*2)*(Ghost.bossMode?5:1);
		}
		else{
			// Multiplying before dividing keeps the percentage, for example 3*2*2*90/100=10.
			// GameScreen2.level must be 1..22. Gold is capped at 9999, but the score is not.
			GameScreen2.instance.gold+=(GameScreen2.instance.waveIndex*GameCanvas.level*2)*Tables.incomePercents[GameScreen2.level-1]/100;
			if (GameScreen2.instance.gold >9999) GameScreen2.instance.gold = 9999;
			GameScreen2.instance.score += (GameScreen2.instance.waveIndex*GameCanvas.level*2)*Tables.incomePercents[GameScreen2.level-1]/100;
		}
		
	}
		
}
