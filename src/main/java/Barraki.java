import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// Override the class Midlet and implement the Runnable class
public class Barraki extends MIDlet implements Runnable {

	// screen size
	public static int width = 176;
	public static int height = 208;
	
	// menu screen / main screen
	public static MenuScreen menuScreen;
	
	// game screen
	public static GameState gameScreen;
	
	// main canvas
	public static MainCanvas canvas;
	
	// key codes accepted for each action
	public static int leftKeys[] = { 52, 2, -2 };
	public static int rightKeys[] = { 54, 5, -5 };
	public static int upKeys[] = { 50, 1, -1 };
	public static int downKeys[] = { 56, 6, -6 };
	public static int poundKeys[] = { 35 };
	public static int starKeys[] = { 42 };
	public static int fireKeys[] = { 53, -20, -21 };
	public static int zeroKeys[] = { 48 };
	public static int selectKeys[] = { 53, -20, -21 };
	public static int confirmKeys[] = { 53, -20, -21 };
	public static int softKeys[] = { -22 };
	
	// preload the fonts used to write text
	static {
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
	}
	
	// the dimensions for the canvas on which the game's graphics are drawn
	public static int viewWidth = width;
	public static int viewHeight = height;
	
	// sprites loaded so far, key state
	public static int loadProgress = 0, keyPressed = 0;
	
	// used to generate random numbers
	public static Random random = new Random();
	
	// pause flag
	public static boolean paused = false;
	
	public static int difficulty = 1;
	
	/**
	 * Evaluated once at class load, so later changes to difficulty do not update it; initialize()
	 * sets it again.
	 */
	public static int timeLeft = difficulty * 60;
	
	
	public Barraki() {
	
		super();
	}
	
	/**
	 * Linear scan; an empty array always gives false.
	 */
	public static final boolean contains(int key, int[] keys) {
		
		for(int i = 0; i < keys.length; i++) {

			if(keys[i] == key) return true;
		}
		
		return false;
	}
	
	public final void destroyApp(boolean unconditional) {
		
		Display.getDisplay(this).setCurrent(null);
		
		notifyDestroyed();
	}
	
	
	public final void pauseApp() {

		// Before run() has built the game screen there is nothing to pause.
		if(gameScreen != null) {

			// pause game when paused app
			GameState.setPaused(true);
			
			// tell canvas to stop drawing and calling sound play
			MainCanvas.visible = false;
		}
		
		notifyPaused();
	}
	
	
	/**
	 * Returns false when the cost would leave zero or less. In that case the time is charged
	 * (timeLeft 30, cost 45 leaves 0), screen 10 is set and the game is delayed. When true,
	 * nothing is deducted, so the caller must call updateTimer itself.
	 */
	public static final boolean consumeTime(int cost) {
		
		if(timeLeft - cost <= 0) {

			updateTimer(cost);
			
			GameEngine.setScreen(10);

			GameState.delay(50);
			
			// no more time
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Subtracts, clamps at zero and stores the result under "dt" straight away. A negative
	 * argument adds time. With 125 left, min is 2 and sec is 5, padded to "05".
	 */
	public static final void updateTimer(int consumeSeconds) {
		
		timeLeft -= consumeSeconds;
		
		if(timeLeft <= 0) {
			
			timeLeft = 0;
		}
		
		Haptics.setInt("dt", timeLeft);
		
		int min = timeLeft / 60;
		int sec = timeLeft % 60;
		
		String secs = "" + sec;
		
		if(sec < 10) secs = "0" + secs;
		
		String time = "" + min + ":" + secs;
		
		Haptics.store("dt");
	}
	

	private void initialize() {
		
		try {
			
			// main midlet link
			GameDataLoader.midlet = this;
			
			// launch time stamp
			GameEngine.launchTime = System.currentTimeMillis();
			
			// random id
			GameEngine.randomCode = Math.abs( random.nextInt() );
			
			// When no stored data loads, defaults are written and saved, so the next launch takes
			// the else branch. Difficulty 2 gives 120 seconds.
			if ( !Haptics.load() ) {
				
				// set default data
				difficulty = 2;
				timeLeft = difficulty * 60;
				Haptics.setInt("sound", 1);
				Haptics.setInt("vibra", 1);
				Haptics.setInt("com", 1);
				Haptics.setInt("lang", 0);
				Haptics.setInt("selected", 0);
				Haptics.setInt("dif", 1);
				Haptics.setInt("sgv", 0);
				
				Haptics.setString("olhsid", " ");
				Haptics.setString("olhsfl", "" + GameEngine.launchTime);
				Haptics.setString("olhsfk", "0");
				Haptics.setString("olhsra", "" + GameEngine.randomCode);
				
				// tutorial
				Haptics.setInt("tutp", -1);
				Haptics.setInt("tutdec", 0);
				
				Haptics.setBytes("ult", new byte[] { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				Haptics.setBytes("ulz", new byte[] { 0, 0, 0, 0, 0, 0 });
				
				// time
				Haptics.setInt("dt", timeLeft);
				
				Haptics.save();
				
			} else {
				
				// The stored strings are parsed without checks. A non-numeric value throws into
				// the catch below, which leaves menuScreen unassigned.
				timeLeft = Haptics.getInt("dt");
				
				GameEngine.langIndex = (short) Haptics.getInt("lang");
				GameEngine.launchTime = Long.parseLong(Haptics.getString("olhsfl"));
				GameEngine.onlineKey = Integer.parseInt(Haptics.getString("olhsfk"));
				GameEngine.randomCode = Integer.parseInt(Haptics.getString("olhsra"));
			}
			
			// Charging zero only clamps a stored negative value and saves "dt" again.
			updateTimer(0);
			
			menuScreen = new MenuScreen();
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	
	public final void startApp() {
		
		try {
			
			if(canvas == null) {

				initialize();
				
				Thread thread = new Thread( this );
				thread.start();
				
			} else {
				
				MainCanvas.visible = true;
				
				// drop all keys
				MainCanvas.clearKeyStates();
			}
			
		} catch(Exception e) {

			e.printStackTrace();
		}
	}
	

	public final void run() {
	
		try {

			canvas = new MainCanvas();

			Display.getDisplay( GameDataLoader.midlet ).setCurrent( canvas );

			// show the splash screen
			canvas.showSplash();

			// loading sound
			GameState.loadSounds(true);

			// load general game resources
			GameEngine.loadResources();

			// run gc
			System.gc();

			// initialize levels
			GameEngine.initLevels();

			// create the screens
			gameScreen = new GameState();

			// run the screen		
			gameScreen.mainLoop();

		} catch ( Exception e ) {

			e.printStackTrace();
		}

		// Reached both when mainLoop returns and after any exception, so the app always exits
		// here.
		GameDataLoader.midlet.destroyApp( true );
	}
	
	
	public static final void stopSounds() {
		
		SoundManager.stopAll();
		
		GameState.soundActive = false;
	}

}
