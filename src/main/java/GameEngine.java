/*
 * Loads the sprite sheets, languages and texts in a fixed order, keeps the current screen id,
 * draws the loading bar, and measures, splits and draws text. Text is an int array of glyph codes:
 * the low 16 bits pick the glyph, bits 16 to 23 give its advance in pixels, 252 and 253 break the
 * line, and -1 is skipped. A screen change also shows the menu and restarts the music where
 * needed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// loads the game's resources and levels, draws text and the loading screen, switches screens
public final class GameEngine {

	// screens
	public static final int MENU_SCREEN = 0;
	public static final int LEVEL_SCREEN = 1;
	public static final int PAUSE_SCREEN = 2;
	public static final int PAGES_SCREEN = 3;
	public static final int OPTIONS_SCREEN = 4;
	public static final int LANGUAGE_SCREEN = 5;
	public static final int DEMO_SCREEN = 10;
	
	// the current screen
	public static int screen = -1;
	
	// time stamps and ids
	public static int startTime = 0;
	public static long launchTime = 0;
	public static int randomCode = 0;
	public static int onlineKey = 0;
	
	// languages of lang.txt
	public static int langIndex = 0;
	public static String[] langCodes;
	public static String[] langNames;
	public static int[][] langCharCodes;
	
	// links of lang.txt
	public static String portalUrl;
	public static String communityUrl;
	
	// demo message and link
	public static int[] demoText;
	public static String demoUrl;
	
	// grey levels to pulse with
	public static short[] palette = new short[ 256 ];
	
	// sprites counted while loading
	public static final int loadingSteps = 27;
	
	static {
		for( int i = 0; i < palette.length; i++ ) {
			// Makes a triangle wave: entries rise by 2 from 0 to 254 at 127, stay 254 at 128, then
			// fall back to 0 at 255.
			palette[ i ] = ( short ) ( i < 128 ? i << 1 : ( 255 - i ) << 1 );
		}
	}
	
	
	public static final void loadResources() throws Exception {
		
		// fonts before any text
		GameDataLoader.loadSprites( GameDataLoader.STD_RES_INDEX );
		// Each getFrame call reads from the sheet loaded just before it, so the indexes start
		// again at 0 after every loadSprites.
		GameState.fontSmall = GameDataLoader.getFrame( 0 );
		GameState.fontLarge = GameDataLoader.getFrame( 2 );
		GameState.cursorSprite = GameDataLoader.getFrame( 3 );
		GameState.creepSprite = GameDataLoader.getFrame( 4 );
		
		// Must come before loadTextTables, because textFile needs langCodes filled in.
		GameDataLoader.loadLanguages( "lang.txt" );
		GameDataLoader.loadPortalUrl();
		GameDataLoader.loadCommunityUrl();
		GameDataLoader.loadDemoInfo();
		GameDataLoader.loadTextTables( textFile() );
		
		// towers
		GameDataLoader.loadSprites( GameDataLoader.INGAME_INDEX );
		GameState.arrowSprite = GameDataLoader.getFrame( 0 );
		GameState.baseSprite = GameDataLoader.getFrame( 1 );
		GameState.topSprite = GameDataLoader.getFrame( 2 );
		GameState.bombSprite = GameDataLoader.getFrame( 3 );
		GameState.iceSprite = GameDataLoader.getFrame( 4 );
		GameState.fireSprite = GameDataLoader.getFrame( 5 );
		GameState.poisonSprite = GameDataLoader.getFrame( 6 );
		GameState.laserSprite = GameDataLoader.getFrame( 7 );
		
		// shots
		GameDataLoader.loadSprites( GameDataLoader.INGAME2_INDEX );
		ProjectileManager.trailSprite = GameDataLoader.getFrame( 0 );
		ProjectileManager.hitSprite = GameDataLoader.getFrame( 1 );
		ProjectileManager.missSprite = GameDataLoader.getFrame( 2 );
		ProjectileManager.shotSprite = GameDataLoader.getFrame( 3 );
		ProjectileManager.launcherSprite = GameDataLoader.getFrame( 4 );
		ProjectileManager.cannonSprite = GameDataLoader.getFrame( 10 );
	}
	
	
	// the text table of the current language
	public static final String textFile() {
		
		return "text_" + langCodes[ langIndex ] + ".bin";
	}
	
	
	public static final void initLevels() {
		
		GameDataLoader.loadLevels();
		GameDataLoader.loadTowers();
		GameDataLoader.loadTexts();
		Level.initTables();
		ProjectileManager.initPalettes();
	}
	
	
	// the loading screen
	public static final void paint( Graphics g ) {
		
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, Barraki.width, Barraki.height );
		
		g.setColor( 0xFFFFFF );
		g.drawRect( 20, Barraki.height >> 1, Barraki.width - 40, 8 );
		// Progress is capped at loadingSteps and multiplied before dividing so the integer result
		// keeps its precision; with a width of 240 and progress 13, the bar is 13 * 200 / 27 = 96
		// pixels.
		g.fillRect( 20, Barraki.height >> 1, Math.min( Barraki.loadProgress, loadingSteps ) * ( Barraki.width - 40 ) / loadingSteps, 8 );
	}
	
	
	public static final void setScreen( int next ) {
		
		screen = next;
		
		// Only menu-like screens are shown through menuScreen; the others just change the screen
		// id.
		if( next == MENU_SCREEN || next == PAUSE_SCREEN || next == OPTIONS_SCREEN || next == LANGUAGE_SCREEN ) {
			Barraki.menuScreen.show( next );
		}
		
		if( next == MENU_SCREEN ) {
			// The menu music starts again on every return to the menu, and soundActive records
			// whether it played.
			GameState.soundActive = SoundManager.playSound( 0 );
		}
	}
	
	
	// lays the screens out again for the new size, reload loads the texts of the language first
	public static final void refresh( boolean reload ) {
		
		if( reload ) {
			GameDataLoader.loadDemoInfo();
			GameDataLoader.loadTextTables( textFile() );
		}
		
		Barraki.menuScreen = new MenuScreen();
		
		setScreen( MENU_SCREEN );
	}
	
	
	// splits glyph codes at line breaks
	public static final Vector lines( int[] text ) {
		
		Vector lines = new Vector();
		int start = 0;
		
		// Running i up to text.length ends the last line even when no break code closes it.
		for( int i = 0; i <= text.length; i++ ) {
			
			if( i == text.length || ( text[ i ] & 0xFFFF ) == 252 || ( text[ i ] & 0xFFFF ) == 253 ) {
				
				int[] line = new int[ i - start ];
				System.arraycopy( text, start, line, 0, line.length );
				
				// Lines with no width are dropped, so two breaks in a row give no empty line: [A,
				// 252, 252, B] yields two lines.
				if( textWidth( line ) > 0 ) lines.addElement( line );
				
				start = i + 1;
			}
		}
		
		return lines;
	}
	
	
	// width of glyph codes in pixels
	public static final int textWidth( int[] text ) {
		
		int w = 0;
		
		for( int i = 0; i < text.length; i++ ) {
			// The advance is bits 16 to 23, so the code 0x00060041 adds 6 pixels.
			if( text[ i ] != -1 ) w += ( text[ i ] >> 16 ) & 0xFF;
		}
		
		return w;
	}
	
	
	// draws glyph codes with the font, returns the y below the last line
	public static final int drawText( Graphics g, int[] text, int x, int y, Sprite font ) {
		
		int cx = x;
		
		for( int i = 0; i < text.length; i++ ) {
			
			int c = text[ i ];
			
			if( c == -1 ) continue;
			
			if( ( c & 0xFFFF ) == 252 || ( c & 0xFFFF ) == 253 ) {
				cx = x;
				// Each break moves down by the font height plus a 2 pixel gap, and the return
				// value adds that step once more below the last line.
				y += font.height + 2;
				continue;
			}
			
			// Codes 251 and above draw no glyph but still advance by their width.
			if( ( c & 0xFFFF ) < 251 ) font.owner.drawFrame( g, cx, y, ( c & 0xFFFF ) + 1, 0 );
			
			cx += ( c >> 16 ) & 0xFF;
		}
		
		return y + font.height + 2;
	}

}
