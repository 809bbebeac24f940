import javax.microedition.lcdui.Graphics;

// effects, beams linking two points and particles; positions are fixed point (<< 8)
public final class EffectManager {

	public static int capacity = 64;
	public static int columns = 8;
	
	// effect kind, -1 marks a free slot
	public static int typeIndex = 0;
	// 0 effect, 1 link, 2 particle
	public static int classIndex = 1;
	// frames left, -1 for links which live until flagged
	public static int lifeIndex = 2;
	public static int originXIndex = 3;
	public static int originYIndex = 4;
	// end of a link or a line effect, speed of a particle
	public static int targetXIndex = 5;
	public static int targetYIndex = 6;
	// frames lived
	public static int ageIndex = 7;
	
	public static int[][] effects = new int[ capacity ][ columns ];
	
	private static int effectPos = 0;
	
	
	public static final void clear() {
		
		for( int i = 0; i < capacity; i++ ) {
			effects[ i ][ typeIndex ] = -1;
		}
	}
	
	
	// takes the next slot; life in milliseconds, 0 for the default
	private static final int add( int kind, int shape, int x, int y, int life, int tx, int ty ) {
		
		int pos = effectPos;
		
		// Slots are reused as a ring: the 65th effect overwrites the first whatever its state,
		// links included.
		effectPos = ( effectPos + 1 ) % capacity;
		
		effects[ pos ][ typeIndex ] = kind;
		effects[ pos ][ classIndex ] = shape;
		// Life is counted in frames of 50 ms: 500 ms lasts 10 frames, and 0 gives 6 frames.
		effects[ pos ][ lifeIndex ] = life == 0 ? 6 : life / GameState.frameTime;
		effects[ pos ][ originXIndex ] = x << 8;
		effects[ pos ][ originYIndex ] = y << 8;
		effects[ pos ][ targetXIndex ] = tx << 8;
		effects[ pos ][ targetYIndex ] = ty << 8;
		effects[ pos ][ ageIndex ] = 0;
		
		return pos;
	}
	
	
	// an effect of the shape at x, y; tx, ty end a line effect (-1 for none)
	public static final int addEffect( int kind, int x, int y, int life, boolean b, int tx, int ty ) {
		
		// -1, -1 makes a point effect whose end is its own origin.
		if( tx == -1 && ty == -1 ) {
			tx = x;
			ty = y;
		}
		
		return add( kind, 0, x, y, life, tx, ty );
	}
	
	
	// a beam from x1, y1 to x2, y2 that lives until it is flagged dead
	public static final int addLink( int kind, int x1, int y1, int x2, int y2 ) {
		
		int pos = add( kind, 1, x1, y1, 0, x2, y2 );
		
		// update counts down only positive lives, so -1 never expires by age.
		effects[ pos ][ lifeIndex ] = -1;
		
		return pos;
	}
	
	
	// a particle thrown from x, y in a random direction, for its life in milliseconds
	public static final int addParticle( int kind, int x, int y, int life, boolean b, int tx, int ty ) {
		
		int pos = add( kind, 2, x, y, life, 0, 0 );
		
		// This gives a speed of -511 to 511 in 256ths of a pixel per frame, just under two pixels
		// either way on each axis.
		effects[ pos ][ targetXIndex ] = Barraki.random.nextInt() % 512;
		effects[ pos ][ targetYIndex ] = Barraki.random.nextInt() % 512;
		
		return pos;
	}
	
	
	// ages and moves the effects
	public static final void update() {
		
		for( int i = 0; i < capacity; i++ ) {
			
			if( effects[ i ][ typeIndex ] < 0 ) continue;
			
			effects[ i ][ ageIndex ]++;
			
			if( effects[ i ][ classIndex ] == 2 ) {
				// Particles move by their speed before their life is counted down.
				effects[ i ][ originXIndex ] += effects[ i ][ targetXIndex ];
				effects[ i ][ originYIndex ] += effects[ i ][ targetYIndex ];
			}
			
			if( effects[ i ][ lifeIndex ] > 0 && --effects[ i ][ lifeIndex ] == 0 ) {
				effects[ i ][ typeIndex ] = -1;
			}
		}
	}
	
	
	public static final void drawAll( Graphics g ) {
		
		for( int i = 0; i < capacity; i++ ) {
			
			int k = effects[ i ][ typeIndex ];
			
			if( k < 0 ) continue;
			
			// Positions go back to pixels and then to screen coordinates, so this expects a
			// Graphics without a camera translation.
			int x = ( effects[ i ][ originXIndex ] >> 8 ) - GameState.cameraX;
			int y = ( effects[ i ][ originYIndex ] >> 8 ) - GameState.cameraY;
			int tx = ( effects[ i ][ targetXIndex ] >> 8 ) - GameState.cameraX;
			int ty = ( effects[ i ][ targetYIndex ] >> 8 ) - GameState.cameraY;
			int age = effects[ i ][ ageIndex ];
			
			if( effects[ i ][ classIndex ] == 1 ) {
				// lightning beams
				g.setColor( k == 1 ? 0xFFFFFF : 0x8080FF );
				GameState.drawBeam( g, x, y, tx, ty );
			} else if( effects[ i ][ classIndex ] == 2 ) {
				g.setColor( 0xFFC040 );
				g.fillRect( x, y, 2, 2 );
			} else if( k == 18 ) {
				// the rally tower's line to a boosted tower
				g.setColor( 0x40FF40 );
				g.drawLine( x, y, tx, ty );
			} else {
				// flashes and explosions grow
				int r = age * ( k == 10 || k == 11 ? 3 : 1 ) + 2;
				g.setColor( k == 10 || k == 11 ? 0xFF8000 : 0xFFFF80 );
				g.drawArc( x - r, y - r, r << 1, r << 1, 0, 360 );
			}
		}
	}

}
