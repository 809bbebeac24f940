import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// reads one sprite from a stream: an image followed by its frame rectangles
// format: int image length, the PNG image, short frame count, per frame short x, y, width, height
public final class FrameReader {

	// the image all frames are cut from
	public Image image;
	
	// x, y, width, height of each frame
	public int[][] frames;
	
	// x, y, width, height of the first frame
	public int[] frameData;
	
	// number of frames
	public int frameCount;
	
	
	public FrameReader( DataInputStream dis, int offset ) throws Exception {
		
		byte[] png = new byte[ dis.readInt() ];
		dis.readFully( png );
		
		image = Image.createImage( png, 0, png.length );
		
		frameCount = dis.readShort();
		frames = new int[ frameCount ][ 4 ];
		
		for( int i = 0; i < frameCount; i++ ) {
			for( int j = 0; j < 4; j++ ) {
				frames[ i ][ j ] = dis.readShort();
			}
		}
		
		frameData = frames[ 0 ];
	}
	
	
	// frames are numbered from 1
	public final int[] glyphMetrics( int frame ) {
		
		return frames[ ( frame - 1 ) % frameCount ];
	}
	
	
	public final void drawFrame( Graphics g, int x, int y, int frame, int flip ) {
		
		drawFrameTransformed( g, x, y, frame, false, 0, flip );
	}
	
	
	// rotation in degrees, a multiple of 90; flip mirrors the frame
	public final void drawFrameTransformed( Graphics g, int x, int y, int frame, boolean centered, int rotation, int flip ) {
		
		int[] f = glyphMetrics( frame );
		
		int transform = Sprite.TRANS_NONE;
		
		switch( ( ( rotation / 90 ) & 3 ) + ( flip != 0 ? 4 : 0 ) ) {
			case 1: transform = Sprite.TRANS_ROT90; break;
			case 2: transform = Sprite.TRANS_ROT180; break;
			case 3: transform = Sprite.TRANS_ROT270; break;
			case 4: transform = Sprite.TRANS_MIRROR; break;
			case 5: transform = Sprite.TRANS_MIRROR_ROT90; break;
			case 6: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case 7: transform = Sprite.TRANS_MIRROR_ROT270; break;
		}
		
		g.drawRegion( image, f[ 0 ], f[ 1 ], f[ 2 ], f[ 3 ], transform, x, y, Graphics.TOP | Graphics.LEFT );
	}

}
