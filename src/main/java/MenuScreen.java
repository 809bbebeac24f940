/*
 * Builds the entries of one of four menus (main, options, languages, pause), each a glyph-code
 * text held in items with its action code at the same index in actions. show fills both lists for
 * a screen and keeps the highlight when the same menu is rebuilt. update turns one key per call
 * into a move, a pick or a step back, and select carries out the action. paint draws the entries
 * centred on a black screen with a bar behind the highlighted one. update and paint both work on
 * whatever show built last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// the menus: main menu, options, languages and the pause menu
public final class MenuScreen {

	// menu actions
	public static final int PLAY = 0;
	public static final int OPTIONS = 1;
	public static final int HELP = 2;
	public static final int ABOUT = 3;
	public static final int PORTAL = 4;
	public static final int COMMUNITY = 5;
	public static final int LANGUAGE = 6;
	public static final int EXIT = 7;
	public static final int SOUND = 8;
	public static final int VIBRA = 9;
	public static final int RESUME = 10;
	public static final int QUIT = 11;
	// languages follow from here
	public static final int LANGUAGES = 100;
	
	// glyph codes of each entry and what it does
	public Vector items = new Vector();
	/**
	 * Kept parallel to items: the entry at index i of items runs actions[i], so add always grows
	 * both together.
	 */
	public int[] actions = new int[ 0 ];
	
	// highlighted entry
	public int selected = 0;
	
	// the menu shown
	public int menu = -1;
	
	
	private final void add( int[] text, int action ) {
		
		items.addElement( text );
		
		// The array is rebuilt one longer on each add, which keeps it exactly as long as items;
		// menus here have at most a handful of entries.
		int[] grown = new int[ actions.length + 1 ];
		System.arraycopy( actions, 0, grown, 0, actions.length );
		grown[ actions.length ] = action;
		actions = grown;
	}
	
	
	// builds the entries of the menu shown on the screen
	public final void show( int screen ) {
		
		items.removeAllElements();
		actions = new int[ 0 ];
		
		// Rebuilding the same menu, as select does after a toggle, keeps the highlight on the same
		// row; a different menu starts at its top.
		if( screen != menu ) selected = 0;
		
		menu = screen;
		
		int[][] blocks = GameDataLoader.textBlocks;
		
		if( screen == GameEngine.MENU_SCREEN ) {
			
			// the lines of block 12 are blocks 12 to 17, 19 with more than one language, and 20
			Vector lines = GameEngine.lines( blocks[ 12 ] );
			// Line i of block 12 gets action lineActions[i]; with a single language LANGUAGE is
			// left out of the list. Skipping a link moves the later entries up, so with no portal
			// url the main menu has 7 entries and COMMUNITY sits at index 4.
			int[] lineActions = GameEngine.langCodes.length > 1
			  ? new int[] { PLAY, OPTIONS, HELP, ABOUT, PORTAL, COMMUNITY, LANGUAGE, EXIT }
			  : new int[] { PLAY, OPTIONS, HELP, ABOUT, PORTAL, COMMUNITY, EXIT };
			
			// Bounded by both lengths, so a text with more lines than actions gets no extra
			// entries.
			for( int i = 0; i < lines.size() && i < lineActions.length; i++ ) {
				
				// links only where their url is set
				if( lineActions[ i ] == PORTAL && GameEngine.portalUrl == null ) continue;
				if( lineActions[ i ] == COMMUNITY && GameEngine.communityUrl == null ) continue;
				
				add( ( int[] ) lines.elementAt( i ), lineActions[ i ] );
			}
			
		} else if( screen == GameEngine.OPTIONS_SCREEN ) {
			
			// The text is block 6 joined with block 9 when the stored setting is -1 and with block
			// 8 otherwise, so the row shows the current state.
			add( GameDataLoader.concatText( blocks[ 6 ], blocks[ Haptics.getInt( "sound" ) == -1 ? 9 : 8 ], 1, 0 ), SOUND );
			add( GameDataLoader.concatText( blocks[ 7 ], blocks[ Haptics.getInt( "vibra" ) == -1 ? 9 : 8 ], 1, 0 ), VIBRA );
			
			if( GameEngine.langCodes.length > 1 ) add( ( int[] ) GameEngine.lines( blocks[ 19 ] ).elementAt( 0 ), LANGUAGE );
			
		} else if( screen == GameEngine.LANGUAGE_SCREEN ) {
			
			// One entry per language, with action LANGUAGES + i, so select can get the language
			// index back as action - LANGUAGES.
			for( int i = 0; i < GameEngine.langCharCodes.length; i++ ) {
				add( GameEngine.langCharCodes[ i ], LANGUAGES + i );
			}
			
		} else if( screen == GameEngine.PAUSE_SCREEN ) {
			
			Vector lines = GameEngine.lines( blocks[ 10 ] );
			add( ( int[] ) lines.elementAt( 0 ), RESUME );
			add( ( int[] ) lines.elementAt( 1 ), QUIT );
		}
		
		// A kept highlight may point past a shorter menu; it falls back to the first entry.
		if( selected >= actions.length ) selected = 0;
	}
	
	
	// moves the highlight with up and down, select picks, the soft key goes back
	public final void update() {
		
		if( GameState.keys[ 5 ] ) {
			// Adding the length before subtracting keeps the value non-negative, so moving up from
			// 0 in an 8-entry menu lands on 7.
			selected = ( selected + actions.length - 1 ) % actions.length;
		} else if( GameState.keys[ 6 ] ) {
			selected = ( selected + 1 ) % actions.length;
		} else if( GameState.keys[ 0 ] ) {
			select( actions[ selected ] );
		} else if( GameState.keys[ 2 ] ) {
			// Going back from the pause menu resumes play, from a submenu returns to the main
			// menu, and does nothing on the main menu.
			if( menu == GameEngine.PAUSE_SCREEN ) {
				GameState.setPaused( false );
			} else if( menu != GameEngine.MENU_SCREEN ) {
				GameEngine.setScreen( GameEngine.MENU_SCREEN );
			}
		}
	}
	
	
	public final void select( int action ) {
		
		switch( action ) {
			case PLAY:
				GameState.startLevel( GameState.startLevel );
				break;
			case OPTIONS:
				GameEngine.setScreen( GameEngine.OPTIONS_SCREEN );
				break;
			case HELP:
				GameState.showPages( 4, 1, GameEngine.MENU_SCREEN );
				break;
			case ABOUT:
				GameState.showPages( 5, 1, GameEngine.MENU_SCREEN );
				break;
			case PORTAL:
				GameState.openUrl( GameEngine.portalUrl );
				break;
			case COMMUNITY:
				GameState.openUrl( GameEngine.communityUrl );
				break;
			case LANGUAGE:
				GameEngine.setScreen( GameEngine.LANGUAGE_SCREEN );
				break;
			case EXIT:
				GameState.running = false;
				break;
			case SOUND:
			case VIBRA:
				// Settings hold 1 or -1, so negating toggles them: 1 becomes -1 and back.
				String key = action == SOUND ? "sound" : "vibra";
				Haptics.setInt( key, -Haptics.getInt( key ) );
				Haptics.store( key );
				if( action == SOUND ) {
					if( Haptics.getInt( key ) == -1 ) {
						Barraki.stopSounds();
					} else {
						// Records whether the sound could be started.
						GameState.soundActive = SoundManager.playSound( 0 );
					}
				}
				// Rebuilds the same menu so the row shows the new on or off text; the highlight
				// stays on it.
				show( menu );
				break;
			case RESUME:
				GameState.setPaused( false );
				break;
			case QUIT:
				Barraki.stopSounds();
				GameEngine.setScreen( GameEngine.MENU_SCREEN );
				break;
			// Any action not listed above is taken as a language, e.g. 101 selects language index
			// 1.
			default:
				// a language: store it and load its texts
				GameEngine.langIndex = action - LANGUAGES;
				Haptics.setInt( "lang", GameEngine.langIndex );
				Haptics.store( "lang" );
				GameEngine.refresh( true );
		}
	}
	
	
	public final void paint( Graphics g ) {
		
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, Barraki.width, Barraki.height );
		
		Sprite font = GameState.fontSmall;
		int step = font.height + 8;
		// Centres the block of rows: with a screen 320 high, 8 entries and a step of 20, drawing
		// starts at y = (320 - 160) / 2 = 80.
		int y = ( Barraki.height - items.size() * step ) >> 1;
		
		for( int i = 0; i < items.size(); i++ ) {
			
			int[] text = ( int[] ) items.elementAt( i );
			int x = ( Barraki.width - GameEngine.textWidth( text ) ) >> 1;
			
			if( i == selected ) {
				// The blue part steps 16 palette entries per tick, wrapping over the palette, so
				// the bar's colour changes from frame to frame.
				short n = GameEngine.palette[ ( GameState.tick << 4 ) % GameEngine.palette.length ];
				g.setColor( 0x40, 0x40, n );
				// The bar is inset 10 pixels on each side and reaches 3 pixels above and below the
				// text.
				g.fillRect( 10, y - 3, Barraki.width - 20, font.height + 6 );
			}
			
			GameEngine.drawText( g, text, x, y, font );
			
			y += step;
		}
	}

}
