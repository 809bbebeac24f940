import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	// set once the players are released
	private static boolean disposed = false;

	// the player that was started last
	public static Player currentPlayer;

	// all the players in the system
	public static Player[] players = new Player[ 7 ];

	// index of the current player in players
	public static int currentIndex = -1;
	
	// only the title sound is loaded here
	public static final boolean loadAll() {

		try {

			// current stream pointer to load resources
			InputStream stream = null;

			for( int i = 0; i < players.length; i++ ) {

				stream = null;

				// make sure previously created are released
				players[ i ] = null;

				if( i == 0 ) {
					stream = new String().getClass().getResourceAsStream( "/res/sfx/title.mid" );
				}

				// midi for 0 and 6, amr for the others
				if( i == 0 || i == 6 ) {

					if( stream != null ) {

						players[ i ] = Manager.createPlayer( stream, "audio/midi" );
					}

				} else {

					if( stream != null ) {

						players[ i ] = Manager.createPlayer( stream, "audio/amr" );
					}
				}

				// attempt to load the sound into cache
				if( players[ i ] != null ) {

					players[ i ].realize();
					players[ i ].prefetch();
				}
			}

		} catch( Exception e ) {

			System.out.println( "-----------------------------------> error loading sounds: " + e.getMessage() );

			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * Only ids 0, 1, 3 and 6 have files, and any other id leaves its player null. It always
	 * returns true.
	 */
	public static final boolean loadSound( int id ) {
		
		try {
			
			// current stream pointer to load resources
			InputStream stream = null;

			// make sure previously created are released
			players[ id ] = null;

			// 0 title, 1 pt, 3 alert, 6 title
			if( id == 0 ) {
				stream = new String().getClass().getResourceAsStream( "/res/sfx/title.mid" );
			}

			if( id == 1 ) {
				stream = new String().getClass().getResourceAsStream( "/res/sfx/pt.mid" );
			}

			if( id == 3 ) {
				stream = new String().getClass().getResourceAsStream( "/res/sfx/alert.mid" );
			}

			if( id == 6 ) {
				stream = new String().getClass().getResourceAsStream( "/res/sfx/title.mid" );
			}

			if( stream != null ) {

				players[ id ] = Manager.createPlayer( stream, "audio/midi" );
			}

			// attempt to load the sound into cache
			if( players[ id ] != null ) {

				players[ id ].realize();
				players[ id ].prefetch();
			}
			
		} catch( Exception e ) {

			System.out.println( "-----------------------------------> error loading sounds: " + e.getMessage() );

			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * Returns false when sound is off, the canvas is hidden, players are released or a player is
	 * still running. An id past the array returns true without playing.
	 */
	public final static boolean playSound( int id ) {
		
		if ( Haptics.getInt( "sound" ) == -1 ) return false;
		
		if( !MainCanvas.visible ) return false;
		
		// players were released
		if ( disposed ) return false;
		
		// out of scope
		if ( id >= players.length ) return true;
		
		try {
			
			// only when nothing is playing
			if ( currentPlayer == null || currentPlayer.getState() != Player.STARTED ) {

				if ( currentPlayer != null ) {
					currentPlayer.deallocate();
					// the title player is kept, the others are closed
					if ( currentIndex != 0 && currentIndex != -1 ) {
						currentPlayer.close();
						currentPlayer = null;
						if ( currentIndex != -1 ) players[ currentIndex ] = null;
					}
					System.gc();
				}

				// The title player was deallocated above, so it must be realized and prefetched
				// again before starting.
				if ( id == 0 ) {
					players[ id ].realize();
					players[ id ].prefetch();
				} else if ( players[ id ] == null ) {
					loadSound( id );
				}

				if ( players[ id ] != null ) {
						VolumeControl vc = ( VolumeControl ) players[ id ].getControl( "VolumeControl" );

					// set the volume to 40
					vc.setLevel( 40 );
					players[ id ].stop();
					players[ id ].start();

					currentIndex = id;

					currentPlayer = players[ id ];
				}
			
			return true;
			}

			return false;

		} catch ( Exception e ) {
		
			e.printStackTrace();
		}

		return true;
	}
	
	
	// stop and free all players
	public final static void releaseAll() {

		// Set before stopping so that playSound refuses to start anything during release.
		disposed =  true;
		
		stopAll();
		
		try {
			
			// release all players
			for( int i = 0; i < players.length; i++ ) {

				if( players[ i ] != null ) {

					players[ i ].deallocate();
					players[ i ].close();

					players[ i ] = null;
				}
			}

		} catch( Exception e ) {
		}
	}
	
	
	/**
	 * Exceptions are swallowed; it always returns true.
	 */
	public final static boolean stopAll() {
		
		try {
			
			// stop all players
			for( int i = 0; i < players.length; i++ ) {

				if( players[ i ] != null ) {
					players[ i ].stop();
				}
			}
			
		} catch( Exception e ) {
		}
		
		return true;
	}

}
