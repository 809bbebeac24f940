import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// runs the game: the main loop, the level being played and the screens
public final class GameState {

	// the main loop runs while set
	public static boolean active = false;
	public static boolean running = true;
	
	// the music is playing
	public static boolean soundActive = false;
	
	// frames of play
	public static int tick = 0;
	
	// milliseconds of a frame
	public static final int frameTime = 50;
	
	// keys pressed since the last frame, indexed as MainCanvas.keyStates
	public static boolean[] keys = new boolean[ 16 ];
	
	// level data read by GameDataLoader
	public static final int maxLevels = 10;
	public static int[] creditsPerLevel = new int[ maxLevels ];
	public static int[] bgColorA = new int[ maxLevels ];
	public static int[] bgColorB = new int[ maxLevels ];
	public static int[] bgColorC = new int[ maxLevels ];
	public static int[] bgColorD = new int[ maxLevels ];
	public static int[][] unlockedTowers = new int[ maxLevels ][];
	public static int[][] towerIndices = new int[ maxLevels ][ 16 ];
	public static int[][] unlockedZones = new int[ maxLevels ][];
	public static int[][] zoneIndices = new int[ maxLevels ][ 16 ];
	public static byte[][][][] creepWaves = new byte[ maxLevels ][][][];
	public static int[][] zoneResistances = new int[ maxLevels ][ 7 ];
	public static int startLevel = 0;
	public static int[][] textTable = new int[ 0 ][];
	
	// map of the level: tile in the low byte, what stands on the cell in the next
	public static int tileWidth, tileHeight, mapWidth, mapHeight;
	public static int[] mapCells = new int[ 0 ];
	public static int[] fieldPairs;
	// waypoints of the two paths, read from the end
	public static Vector[] pathSegments = new Vector[] { new Vector(), new Vector() };
	
	// the creeps, null where free
	public static Creep[] entities = new Creep[ 40 ];
	
	// cursor cell and camera position in pixels
	public static int[] cursorPos = new int[ 2 ];
	public static int cameraX = 0, cameraY = 0;
	
	// towers on offer and the one chosen
	public static int[] selectedTypes = new int[ 0 ];
	public static int selectedIndex = 0;
	
	// cell to pixel shift
	public static int zoomShift = 4;
	
	// a large tower of the type can still be built
	public static boolean[] largeAvailable = new boolean[ 16 ];
	
	// play state
	public static int level = 0, credits = 0, lives = 0;
	public static final int startLives = 10;
	public static int wave = 0, waveSet = 0, waveSpawned = 0, spawnTimer = 0, creepCount = 0;
	public static final int waveDelay = 40;
	
	// 0 moving the cursor, 1 choosing a tower to build, 2 selling
	public static int mode = 0;
	
	// the cheat typed last, handled in the next frame
	public static int cheat = 0;
	
	// start of the current second of play
	public static long secondStart = 0;
	
	// height of the status line
	public static final int statusHeight = 16;
	
	// pages of text shown and the screen after them
	public static int pageFirst = 0, pageCount = 0, pageIndex = 0, pageNext = 0;
	
	// kept over a refresh
	private static int savedScreen = 0, savedSelected = 0;
	
	// sprites
	public static Sprite fontSmall, fontLarge, cursorSprite, creepSprite;
	public static Sprite arrowSprite, baseSprite, topSprite, bombSprite, iceSprite, fireSprite, poisonSprite, laserSprite;
	
	
	public GameState() {
	
	}
	
	
	public final void mainLoop() {
		
		active = true;
		
		GameEngine.setScreen( GameEngine.MENU_SCREEN );
		
		while( running ) {
			
			long start = System.currentTimeMillis();
			
			update();
			
			Barraki.canvas.render();
			
			// steady frame rate
			delay( frameTime - ( int ) ( System.currentTimeMillis() - start ) );
		}
		
		active = false;
		
		Barraki.stopSounds();
		SoundManager.releaseAll();
	}
	
	
	public static final void update() {
		
		for( int i = 0; i < keys.length; i++ ) {
			// Presses are copied and the snapshot is cleared, so each press acts in one frame
			// only.
			keys[ i ] = MainCanvas.keySnapshot[ i ];
		}
		
		MainCanvas.clearSnapshot();
		
		switch( GameEngine.screen ) {
			case GameEngine.LEVEL_SCREEN:
				updateInput();
				updateLevel();
				break;
			case GameEngine.PAGES_SCREEN:
				if( keys[ 0 ] ) {
					// Select turns the page, and after the last one the stored next screen is
					// shown.
					if( ++pageIndex >= pageCount ) GameEngine.setScreen( pageNext );
				}
				break;
			case GameEngine.DEMO_SCREEN:
				if( keys[ 0 ] ) {
					openUrl( GameEngine.demoUrl );
					GameEngine.setScreen( GameEngine.MENU_SCREEN );
				} else if( keys[ 2 ] ) {
					GameEngine.setScreen( GameEngine.MENU_SCREEN );
				}
				break;
			default:
				Barraki.menuScreen.update();
		}
	}
	
	
	public static final void loadSounds( boolean load ) {
		
		if( load ) SoundManager.loadAll();
	}
	
	
	public static final void delay( int ms ) {
		
		try {
			if( ms > 0 ) Thread.sleep( ms );
		} catch( Exception e ) {
		}
	}
	
	
	// stops the level and its sound, or goes on with it
	public static final void setPaused( boolean pause ) {
		
		if( pause ) {
			
			Barraki.stopSounds();
			
			if( GameEngine.screen == GameEngine.LEVEL_SCREEN ) GameEngine.setScreen( GameEngine.PAUSE_SCREEN );
			
		} else if( GameEngine.screen == GameEngine.PAUSE_SCREEN ) {
			
			// Keys are cleared so the key that resumed does not act in the level, and secondStart
			// restarts so paused time is not counted.
			MainCanvas.clearKeyStates();
			
			secondStart = System.currentTimeMillis();
			
			GameEngine.screen = GameEngine.LEVEL_SCREEN;
		}
	}
	
	
	// keeps the screen over GameEngine.refresh
	public static final void save() {
		
		savedScreen = GameEngine.screen;
		savedSelected = Barraki.menuScreen.selected;
	}
	
	
	public static final void restore() {
		
		// setScreen can reset the selection when it rebuilds a menu, so the saved selection is put
		// back after it.
		GameEngine.setScreen( savedScreen );
		
		Barraki.menuScreen.selected = savedSelected;
		
		follow();
	}
	
	
	public static final void activateCheatA() {
		
		cheat = 1;
	}
	
	
	public static final void activateCheatB() {
		
		cheat = 2;
	}
	
	
	public static final void openUrl( String url ) {
		
		try {
			if( url != null ) GameDataLoader.midlet.platformRequest( url );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	// shows count text blocks from first, then the screen next
	public static final void showPages( int first, int count, int next ) {
		
		pageFirst = first;
		pageCount = count;
		pageIndex = 0;
		pageNext = next;
		
		GameEngine.setScreen( count > 0 ? GameEngine.PAGES_SCREEN : next );
	}
	
	
	// starts the level behind its texts, unless the demo time is over
	public static final void startLevel( int index ) {
		
		if( Barraki.paused && !Barraki.consumeTime( 0 ) ) return;
		
		// The level is loaded before its text pages so play can start right after them.
		loadLevel( index );
		
		Barraki.stopSounds();
		SoundManager.playSound( 1 );
		
		for( int i = 0; i < textTable.length; i++ ) {
			
			// textTable rows hold the level, the first text block and the block count.
			if( textTable[ i ][ 0 ] == index ) {
				showPages( textTable[ i ][ 1 ], textTable[ i ][ 2 ], GameEngine.LEVEL_SCREEN );
				return;
			}
		}
		
		GameEngine.setScreen( GameEngine.LEVEL_SCREEN );
	}
	
	
	public static final void loadLevel( int index ) {
		
		level = index;
		
		// The paths are emptied before loadLevelExp so the previous level's waypoints do not
		// remain.
		pathSegments[ 0 ].removeAllElements();
		pathSegments[ 1 ].removeAllElements();
		
		GameDataLoader.loadLevelExp( index );
		
		credits = creditsPerLevel[ index ];
		lives = startLives;
		
		selectedTypes = unlockedTowers[ index ];
		selectedIndex = 0;
		
		Level.resetEntities();
		ProjectileManager.clearSlots();
		EffectManager.clear();
		
		for( int i = 0; i < entities.length; i++ ) {
			entities[ i ] = null;
		}
		
		for( int i = 0; i < largeAvailable.length; i++ ) {
			largeAvailable[ i ] = true;
		}
		
		wave = 0;
		waveSet = 0;
		waveSpawned = 0;
		// The first wave starts after waveDelay frames, which is two seconds at 50 ms a frame.
		spawnTimer = waveDelay;
		creepCount = 0;
		mode = 0;
		cheat = 0;
		
		cursorPos[ 0 ] = mapWidth >> 1;
		cursorPos[ 1 ] = mapHeight >> 1;
		follow();
		
		secondStart = System.currentTimeMillis();
	}
	
	
	// one frame of play
	public static final void updateLevel() {
		
		tick++;
		
		// Spawning comes first so a new creep moves in its first frame; towers, projectiles and
		// effects then act on the moved creeps.
		spawn();
		
		for( int i = 0; i < entities.length; i++ ) {
			
			if( entities[ i ] != null && entities[ i ].update() ) {
				
				// a creep got through
				lives--;
				SoundManager.playSound( 3 );
				GameDataLoader.vibrate( 0 );
			}
		}
		
		Level.updateEntities();
		ProjectileManager.updateSlots();
		EffectManager.update();
		
		if( cheat == 1 ) {
			cheat = 0;
			credits += 1000;
		}
		
		// Losing is checked before winning, so a creep that gets through on the final frame still
		// ends the level lost.
		if( lives <= 0 ) {
			
			// lost
			Barraki.stopSounds();
			showPages( 11, 1, GameEngine.MENU_SCREEN );
			
		} else if( cheat == 2 || wave >= creepWaves[ level ].length && alive() == 0 ) {
			
			cheat = 0;
			levelWon();
			
		} else if( System.currentTimeMillis() - secondStart >= 1000 ) {
			
			// the demo's play time
			secondStart += 1000;
			
			if( Barraki.paused && Barraki.consumeTime( 1 ) ) Barraki.updateTimer( 1 );
		}
	}
	
	
	public static final void levelWon() {
		
		Barraki.stopSounds();
		
		// A level counts as existing when its waves were loaded.
		if( level + 1 < maxLevels && creepWaves[ level + 1 ] != null ) {
			startLevel( level + 1 );
		} else {
			showPages( 18, 1, GameEngine.MENU_SCREEN );
		}
	}
	
	
	// creeps alive
	public static final int alive() {
		
		int count = 0;
		
		for( int i = 0; i < entities.length; i++ ) {
			if( entities[ i ] != null && !entities[ i ].dead ) count++;
		}
		
		return count;
	}
	
	
	// spawns the sets of the current wave in order, each creep a cooldown after the last
	public static final void spawn() {
		
		if( wave >= creepWaves[ level ].length ) return;
		
		// A cooldown of n skips n frames, so creeps come n + 1 frames apart.
		if( spawnTimer > 0 ) {
			spawnTimer--;
			return;
		}
		
		byte[][] sets = creepWaves[ level ][ wave ];
		
		// Each set is count, creep type, cooldown: 5, 2, 10 sends five type 2 creeps 11 frames
		// apart, and the cooldown also runs before the next set.
		if( waveSet < sets.length ) {
			
			addCreep( sets[ waveSet ][ 1 ] );
			spawnTimer = sets[ waveSet ][ 2 ];
			
			if( ++waveSpawned >= sets[ waveSet ][ 0 ] ) {
				waveSet++;
				waveSpawned = 0;
			}
			
		} else if( alive() == 0 ) {
			
			// next wave
			wave++;
			waveSet = 0;
			spawnTimer = waveDelay;
		}
	}
	
	
	// creeps take the two paths in turn
	public static final void addCreep( int type ) {
		
		// The first free or dead slot is reused. With all 40 slots holding live creeps the creep
		// is dropped, while spawn still counts it.
		for( int i = 0; i < entities.length; i++ ) {
			
			if( entities[ i ] == null || entities[ i ].dead ) {
				
				int path = creepCount % 2;
				
				// Falls back to path 0 when path 1 is empty or has no start point, since creeps
				// start from the last element.
				if( pathSegments[ path ].size() == 0 || pathSegments[ path ].lastElement() == null ) path = 0;
				
				entities[ i ] = new Creep( type, path, wave );
				creepCount++;
				
				return;
			}
		}
	}
	
	
	public static final void updateInput() {
		
		if( keys[ 2 ] ) {
			
			// the soft key cancels, or opens the pause screen
			if( mode != 0 ) {
				mode = 0;
			} else {
				setPaused( true );
			}
			
			// The soft key uses up the frame, so no other key acts alongside it.
			return;
		}
		
		if( mode == 0 ) {
			
			if( keys[ 3 ] && cursorPos[ 0 ] > 0 ) cursorPos[ 0 ]--;
			if( keys[ 4 ] && cursorPos[ 0 ] < mapWidth - 1 ) cursorPos[ 0 ]++;
			if( keys[ 5 ] && cursorPos[ 1 ] > 0 ) cursorPos[ 1 ]--;
			if( keys[ 6 ] && cursorPos[ 1 ] < mapHeight - 1 ) cursorPos[ 1 ]++;
			
			if( keys[ 0 ] ) {
				// Select on a tower goes to selling; anywhere else it goes to building, provided a
				// tower is on offer.
				if( Level.hoveredIndex != -1 ) {
					mode = 2;
				} else if( selectedTypes.length > 0 ) {
					mode = 1;
				}
			}
			
			follow();
			
		} else if( mode == 1 ) {
			
			if( keys[ 3 ] ) selectedIndex = ( selectedIndex + selectedTypes.length - 1 ) % selectedTypes.length;
			if( keys[ 4 ] ) selectedIndex = ( selectedIndex + 1 ) % selectedTypes.length;
			
			if( keys[ 0 ] ) {
				buildTower( selectedTypes[ selectedIndex ], cursorPos[ 0 ], cursorPos[ 1 ] );
				mode = 0;
			}
			
		} else if( keys[ 0 ] ) {
			
			sellTower();
			mode = 0;
		}
	}
	
	
	// nothing stands on the cell
	public static final boolean isFree( int x, int y ) {
		
		// Bits 8 to 15 of a cell hold what stands on it.
		return ( ( mapCells[ y * mapWidth + x ] >> 8 ) & 0xFF ) == 0;
	}
	
	
	// builds a tower of the type on the cell, paying its cost
	public static final boolean buildTower( int type, int x, int y ) {
		
		// Tower types start at 101, so t indexes Level's tables.
		int t = type - 101;
		int cost = Level.unitStats[ t ][ Level.statCost ];
		boolean large = Level.unitSizes[ t ] == Level.largeSize;
		
		if( credits < cost || !isFree( x, y ) ) return false;
		
		// a large tower stands on four cells, once
		if( large && ( !largeAvailable[ t ] || x + 1 >= mapWidth || y + 1 >= mapHeight
		  || !isFree( x + 1, y ) || !isFree( x, y + 1 ) || !isFree( x + 1, y + 1 ) ) ) return false;
		
		// The map is marked and the cost paid only after Level accepts the tower.
		if( !Level.addEntity( type, x, y ) ) return false;
		
		markCell( x, y, type, large );
		
		// Only one large tower is allowed per type and level; loadLevel resets this.
		if( large ) largeAvailable[ t ] = false;
		
		// the rally tower boosts the towers around it
		if( type == 116 ) Level.checkAllInRange( x, y, true );
		
		credits -= cost;
		
		return true;
	}
	
	
	// sells the hovered tower for half its cost
	public static final void sellTower() {
		
		if( Level.hoveredIndex == -1 ) return;
		
		// removeEntity returns the type, and the refund is half the cost rounded down: 75 gives
		// 37.
		credits += Level.unitStats[ Level.removeEntity() - 101 ][ Level.statCost ] >> 1;
	}
	
	
	// puts value on the cell, and the three cells right and below for a large one
	public static final void markCell( int x, int y, int value, boolean large ) {
		
		// Adding is the same as setting only because buildTower checked the cells were free.
		mapCells[ y * mapWidth + x ] += value << 8;
		
		if( large ) {
			mapCells[ y * mapWidth + x + 1 ] += value << 8;
			mapCells[ ( y + 1 ) * mapWidth + x ] += value << 8;
			mapCells[ ( y + 1 ) * mapWidth + x + 1 ] += value << 8;
		}
	}
	
	
	// center of a cell in pixels
	public static final int cellCenter( int cell ) {
		
		// With zoomShift 4 cells are 16 pixels wide: cell 3 is centred at 56.
		return ( cell << zoomShift ) + ( 1 << zoomShift >> 1 );
	}
	
	
	// the camera keeps the cursor in the middle of the view, inside the map
	public static final void follow() {
		
		// max is applied last, so a map smaller than the screen keeps the camera at 0; a 320 pixel
		// map on a 240 pixel screen limits the camera to 80. The y limit is statusHeight larger
		// because the status line hides the bottom.
		cameraX = Math.max( 0, Math.min( ( mapWidth << zoomShift ) - Barraki.width, cellCenter( cursorPos[ 0 ] ) - ( Barraki.width >> 1 ) ) );
		cameraY = Math.max( 0, Math.min( ( mapHeight << zoomShift ) - Barraki.height + statusHeight, cellCenter( cursorPos[ 1 ] ) - ( Barraki.height >> 1 ) ) );
	}
	
	
	// nearest live creep within radius of x, y, or -1
	public static final int findTarget( int x, int y, int radius ) {
		
		int found = -1;
		// best starts just past radius, so a creep exactly at radius still counts; ties keep the
		// lower slot.
		int best = radius + 1;
		
		for( int i = 0; i < entities.length; i++ ) {
			
			if( entities[ i ] != null && !entities[ i ].dead ) {
				
				int d = distance( entities[ i ].centerX - x, entities[ i ].centerY - y );
				
				if( d < best ) {
					best = d;
					found = i;
				}
			}
		}
		
		return found;
	}
	
	
	// angle in degrees, 0 to the right, 90 down
	public static final int angleTo( int dx, int dy ) {
		
		if( dx == 0 && dy == 0 ) return 0;
		
		int ax = Math.abs( dx );
		int ay = Math.abs( dy );
		
		// arc tangent of the smaller over the larger, about 45 * z + 15.7 * z * ( 1 - z )
		double z = ( double ) Math.min( ax, ay ) / Math.max( ax, ay );
		// z runs from 0 to 1, so a stays between 0 and 45: a ratio of 0.5 gives 26, and equal
		// sides give 45.
		int a = ( int ) ( 45 * z + 15.66 * z * ( 1 - z ) );
		
		// These fold the octant back out: dx -1, dy 0 gives 180, and a 0 mirrored to 360 wraps to
		// 0 below.
		if( ay > ax ) a = 90 - a;
		if( dx < 0 ) a = 180 - a;
		if( dy < 0 ) a = 360 - a;
		
		return a % 360;
	}
	
	
	// unit vector times 256
	public static final int[] direction( int dx, int dy ) {
		
		int d = distance( dx, dy );
		
		if( d == 0 ) return new int[] { 0, 0 };
		
		// distance truncates, so the vector can come out longer than 256: 3, 4 gives 153, 204 but
		// 1, 1 gives 256, 256.
		return new int[] { ( dx << 8 ) / d, ( dy << 8 ) / d };
	}
	
	
	public static final int distance( int dx, int dy ) {
		
		return ( int ) Math.sqrt( dx * dx + dy * dy );
	}
	
	
	// c1 blended into c2 by f of 256
	public static final int blendColor( int c1, int c2, int f ) {
		
		int c = 0;
		
		for( int shift = 0; shift < 24; shift += 8 ) {
			// This works per channel on the low three bytes, so alpha is dropped. f 0 gives c1 and
			// 256 gives c2: black and white at 128 give 0x7F7F7F.
			c |= ( ( ( ( c1 >> shift ) & 0xFF ) * ( 256 - f ) + ( ( c2 >> shift ) & 0xFF ) * f ) >> 8 ) << shift;
		}
		
		return c;
	}
	
	
	// part of total in 256ths
	public static final int fraction( int total, int part ) {
		
		// total must not be 0; part 1 of 4 gives 64.
		return ( part << 8 ) / total;
	}
	
	
	// a line three pixels wide
	public static final void drawBeam( Graphics g, int x1, int y1, int x2, int y2 ) {
		
		g.drawLine( x1, y1, x2, y2 );
		g.drawLine( x1 + 1, y1, x2 + 1, y2 );
		g.drawLine( x1, y1 + 1, x2, y2 + 1 );
	}
	
	
	// draws the current screen
	public final void paint( Graphics g ) {
		
		// This resets any clip left over from the last frame.
		g.setClip( 0, 0, Barraki.width, Barraki.height );
		
		int screen = GameEngine.screen;
		
		if( screen == GameEngine.LEVEL_SCREEN ) {
			
			paintLevel( g );
			
		} else if( screen == GameEngine.PAGES_SCREEN || screen == GameEngine.DEMO_SCREEN ) {
			
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, Barraki.width, Barraki.height );
			
			GameEngine.drawText( g, screen == GameEngine.DEMO_SCREEN ? GameEngine.demoText
			  : GameDataLoader.textBlocks[ pageFirst + pageIndex ], 8, 8, fontSmall );
			
		} else {
			
			Barraki.menuScreen.paint( g );
		}
	}
	
	
	public static final void paintLevel( Graphics g ) {
		
		int[] colors = { bgColorA[ level ], bgColorB[ level ], bgColorC[ level ], bgColorD[ level ] };
		int size = 1 << zoomShift;
		
		// the tiles, coloured by the level's background colours
		for( int y = cameraY >> zoomShift; y < mapHeight && ( y << zoomShift ) < cameraY + Barraki.height; y++ ) {
			for( int x = cameraX >> zoomShift; x < mapWidth && ( x << zoomShift ) < cameraX + Barraki.width; x++ ) {
				// The low two bits of the tile byte pick one of the four colours.
				g.setColor( colors[ ( mapCells[ y * mapWidth + x ] & 0xFF ) & 3 ] );
				g.fillRect( ( x << zoomShift ) - cameraX, ( y << zoomShift ) - cameraY, size, size );
			}
		}
		
		// Towers, creeps and the cursor draw in map pixels under this translation. It is undone
		// before projectiles and effects, and effects subtract the camera themselves.
		g.translate( -cameraX, -cameraY );
		
		for( int i = 0; i < Level.entityCount; i++ ) {
			Level.drawEntity( g, i, -1, -1, 0 );
		}
		
		for( int i = 0; i < entities.length; i++ ) {
			if( entities[ i ] != null && !entities[ i ].dead ) {
				creepSprite.setPosition( entities[ i ].x, entities[ i ].y );
				creepSprite.paint( g );
			}
		}
		
		if( mode == 1 ) {
			Level.drawEntity( g, -1, cursorPos[ 0 ] << zoomShift, cursorPos[ 1 ] << zoomShift, selectedTypes[ selectedIndex ] );
		}
		
		cursorSprite.setPosition( cursorPos[ 0 ] << zoomShift, cursorPos[ 1 ] << zoomShift );
		cursorSprite.paint( g );
		
		g.translate( cameraX, cameraY );
		
		ProjectileManager.drawAll( g );
		EffectManager.drawAll( g );
		
		if( mode == 1 ) {
			Level.drawSelection( g, true );
			GameEngine.drawText( g, Level.costTexts[ selectedTypes[ selectedIndex ] - 101 ],
			  ( cursorPos[ 0 ] << zoomShift ) - cameraX, ( cursorPos[ 1 ] << zoomShift ) - cameraY - fontSmall.height - 2, fontSmall );
		} else if( mode == 2 && Level.hoveredIndex != -1 ) {
			Level.drawSelection( g, false );
		}
		
		// status line: credits, lives, wave
		g.setColor( 0x000000 );
		g.fillRect( 0, Barraki.height - statusHeight, Barraki.width, statusHeight );
		g.setColor( 0xFFFFFF );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
		// After the last wave, wave equals the count, so the number shown is capped.
		g.drawString( "$" + credits + "  Lives " + lives + "  Wave " + Math.min( wave + 1, creepWaves[ level ].length ) + "/" + creepWaves[ level ].length,
		  2, Barraki.height - statusHeight + 1, Graphics.TOP | Graphics.LEFT );
	}

}
