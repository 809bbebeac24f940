// the stats of each creep type, read from the tower config
public final class CreepStats {

	// indexes of the stats
	public static int statSpeed = 0;
	public static int statHitpoints = 1;
	public static int statValue = 2;
	// damage taken in percent from ground, area, ice and lightning shots
	public static int statGDamage = 3;
	public static int statADamage = 4;
	public static int statIDamage = 5;
	public static int statLDamage = 6;
	
	public static int[][] stats = new int[ 16 ][ 7 ];
	
	// added to hit points and value for each wave
	public static int hpIncreaseNormal = 0;
	public static int valueIncrease = 0;

}
