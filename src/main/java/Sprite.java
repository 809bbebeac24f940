import javax.microedition.lcdui.Graphics;

public final class Sprite {
 	// frame source
	public FrameReader owner;
 
  // sprite's boundaries
  public int width, height;
	
	// sprite's current frame
	public int frame = 0;
	
	// sprite's current frame flip
	public int flip = 0;
	
	// sprite x y position
	public int x, y;
	
	// number of frames of the sprite
	public int frameCount;
	
	// flag for the visibility of the sprite
	private boolean visibility = true;
 
  // empty default sprite
  public Sprite() {
		
	}
	
	/**
	 * Width and height come from frameData entries 2 and 3 of the reader.
	 */
	public Sprite( FrameReader img ) {
		
		owner = img;
		
		// set the sprite width / height using FrameReader class information
		width = owner.frameData[2];
		
		height = owner.frameData[3];
		
		frameCount = owner.frameCount;	
	}
	
	
	public final void setPosition( int x, int y ) {
    // set the sprite's position
    this.x = x;
    this.y = y;
	}
	
	
	public final void paint( Graphics g ) {
		
		if ( !visibility ) return;
		
		// frames are numbered from 1
		owner.drawFrame( g, x, y, frame + 1, flip );
	}
	

	/**
	 * Ignores the stored position, frame, flip and visibility. The frame is shifted by one, like
	 * in paint.
	 */
	public final void paintFrame( Graphics g, int x, int y, int frame, int rotation, int flip ) {
		
		// paint the corresponding frame
		owner.drawFrameTransformed( g, x, y, frame + 1, false, rotation, flip );
	}
  
}
