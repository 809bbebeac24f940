// a creep walking one of the two paths of the level
public final class Creep {

	// creep sprite size
	public static final int size = 8;
	
	// top left and center position in pixels
	public int x, y, centerX, centerY;
	
	// killed or through
	public boolean dead = false;
	
	public int type, hitpoints, value, speed;
	
	// path and index of the next waypoint in it
	public int path, waypoint;
	
	// fixed point position of the center
	private int fx, fy;
	
	// frames left slowed down
	public int slowTimer = 0;
	
	
	/**
	 * Hitpoints and value grow by a fixed amount per wave on top of the type's base stats.
	 */
	public Creep( int type, int path, int wave ) {
		
		this.type = type;
		this.path = path;
		
		speed = CreepStats.stats[ type ][ CreepStats.statSpeed ];
		hitpoints = CreepStats.stats[ type ][ CreepStats.statHitpoints ] + wave * CreepStats.hpIncreaseNormal;
		value = CreepStats.stats[ type ][ CreepStats.statValue ] + wave * CreepStats.valueIncrease;
		
		// waypoints are stored from the end of the path vector
		waypoint = GameState.pathSegments[ path ].size();
		
		// The creep starts on the last non-null waypoint. waypoint still indexes that point, so
		// the first update finds it at distance zero and moves on to the next.
		int[] start = nextWaypoint();
		
		fx = GameState.cellCenter( start[ 0 ] ) << 8;
		fy = GameState.cellCenter( start[ 1 ] ) << 8;
		
		place();
	}
	
	
	// steps to the next waypoint, null at the end of the path
	private final int[] nextWaypoint() {
		
		// Null entries are skipped. When none is left, waypoint ends at -1 and null is returned.
		while( --waypoint >= 0 ) {
			
			Object point = GameState.pathSegments[ path ].elementAt( waypoint );
			
			if( point != null ) return ( int[] ) point;
		}
		
		return null;
	}
	
	
	private final void place() {
		
		centerX = fx >> 8;
		centerY = fy >> 8;
		x = centerX - ( size >> 1 );
		y = centerY - ( size >> 1 );
	}
	
	
	// walks towards the next waypoint, true when it got through
	public final boolean update() {
		
		if( dead ) return false;
		
		int[] target = ( int[] ) GameState.pathSegments[ path ].elementAt( waypoint );
		
		int dx = GameState.cellCenter( target[ 0 ] ) - centerX;
		int dy = GameState.cellCenter( target[ 1 ] ) - centerY;
		
		int step = speed;
		
		if( slowTimer > 0 ) {
			slowTimer--;
			// Slowed creeps move at half speed, rounded down: speed 5 gives 2.
			step >>= 1;
		}
		
		// speed is in sixteenths of a pixel
		if( GameState.distance( dx, dy ) << 4 <= step ) {
			
			fx = GameState.cellCenter( target[ 0 ] ) << 8;
			fy = GameState.cellCenter( target[ 1 ] ) << 8;
			
			if( nextWaypoint() == null ) {
				
				dead = true;
				place();
				return true;
			}
			
		} else {
			
			int[] ky = GameState.direction( dx, dy );
			// ky is in 256ths and step in sixteenths, so >> 4 gives 256ths of a pixel: ky 256 with
			// step 32 adds 512, which is two pixels.
			fx += ky[ 0 ] * step >> 4;
			fy += ky[ 1 ] * step >> 4;
		}
		
		place();
		
		return false;
	}
	
	
	// damage from a tower, kind is the tower's kind of shot
	public final void hit( int damage, int kind ) {
		
		if( dead ) return;
		
		int factor = CreepStats.statGDamage;
		
		if( kind == 3 ) {
			factor = CreepStats.statADamage;
		} else if( kind == 4 ) {
			factor = CreepStats.statIDamage;
		} else if( kind == 5 || kind == 6 ) {
			factor = CreepStats.statLDamage;
		}
		
		// Damage is scaled by the creep's percentage for the shot kind and truncated: 7 at 50
		// gives 3.
		hitpoints -= damage * CreepStats.stats[ type ][ factor ] / 100;
		
		if( hitpoints <= 0 ) {
			
			dead = true;
			
			// The dead check above makes sure the value is paid only once.
			GameState.credits += value;
		}
	}
	
	
	// slows the creep down for a number of frames
	public final void applyStatus( int frames ) {
		
		// This replaces any slow still running rather than adding to it.
		slowTimer = frames;
	}

}
