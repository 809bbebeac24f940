/*
 * Keeps every projectile and beam in a fixed ring of 120 integer rows, one column per parameter
 * named by the index fields, with type -1 marking a free row. addSlot writes the next row in turn,
 * updateSlots moves, damages and frees rows each tick, and drawAll paints them relative to the
 * GameState camera. A new int array is all zeros, so every row reads as an active type 0 aimed at
 * entity 0 until clearSlots has run; it must come before the first update or draw. Positions are
 * kept both as pixels and as fixed point values shifted left by 8; movement changes the fixed
 * values, and the pixel values are rebuilt from them at the end of each update. Types 8 and 9 also
 * hold an EffectManager link and a Level unit's bullet slot, which addSlot releases before
 * overwriting such a row.
 */
import javax.microedition.lcdui.Graphics;

public final class ProjectileManager {

	/**
	 * Row count; addSlot wraps slotPos modulo this, so the 121st add reuses row 0.
	 */
	public static int capacity = 120;
  /**
   * Ints per row; must stay above the highest column index, effectIndex at 12.
   */
  public static int columns = 13;
	
	// cross-file order indexes for slot elements parameters to avoid value repeat mistakes
	public static int typeIndex = 0;
	public static int xIndex = 1;
	public static int yIndex = 2;
	
	public static int xFixedIndex = 3;
	public static int yFixedIndex = 4;
	
	public static int targetIndex = 5;
	public static int dirIndex = 6;
	public static int damageIndex = 7;
	public static int kindIndex = 8;
	// radius of the area hit
	public static int radiusIndex = 9;
	// timer index
	public static int timerIndex = 10;
	// linked unit, also the color offset
	public static int ownerIndex = 11;
	// linked effect index
	public static int effectIndex = 12;
	
	/**
	 * End colors blended by initPalettes: col11 to col12 fill col1, col21 to col22 fill col2.
	 */
	private static int col11 = 0xFFFFFF;
	private static int col12 = 0x777777;
	private static int col21 = 0xB2B2F5;
	private static int col22 = 0x0000FF;
	
	// colors used to draw lines
	private static int[] col1 = new int[ 64 ];
	/**
	 * Both palettes stay zero, which draws as black, until initPalettes runs.
	 */
	private static int[] col2 = new int[ 64 ];
  
	/**
	 * Ring cursor: the row the next addSlot writes, whether or not that row is still active.
	 */
	private static int slotPos = 0;
	
	public static int[][] slots = new int[ capacity ][ columns ];

	// all the fields used in Projectiles loop kept here
	public static int speed, dx, dy;
	private static int drawX, drawY;
	/**
	 * Each sprite is one shared instance: drawSlot sets its frame and position for a row and
	 * paints it at once, so no row keeps sprite state of its own.
	 */
	public static Sprite shotSprite, hitSprite, missSprite, trailSprite, rocketSprite, cannonSprite, launcherSprite,
	  mineSprite, explosionSprite;
	

	/**
	 * Each entry gets its own blend of the two end colors, weighted by GameState.fraction of a
	 * random index below the palette length, so neighbouring entries do not form a gradient.
	 */
	public final static void initPalettes() {
		
		for(int i = 0; i < col1.length; i++) {

			col1[i] = GameState.blendColor(col11, col12, GameState.fraction(col1.length, Math.abs(Barraki.random.nextInt()) % col1.length));
		}

		for(int i = 0; i < col2.length; i++) {

			col2[i] = GameState.blendColor(col21, col22, GameState.fraction(col2.length, Math.abs(Barraki.random.nextInt()) % col2.length));
		}
	}
	
	
	/**
	 * Only the type column is reset; addSlot rewrites the others, except effectIndex for types
	 * other than 8 and 9.
	 */
	public static final void clearSlots() {
		
		for ( int i = 0; i < slots.length; i++ ) {
			
			// stop current loop's operations
			slots[ i ] [ typeIndex ] = -1;
		}
	}
	
	
	/**
	 * Writes a new row at slotPos and returns its index. No free row is searched for, so with more
	 * than 120 live shots the oldest is overwritten. For types 8 and 9 it also creates an
	 * EffectManager link (kind 1 or 2) from the start point to the target's current position, so
	 * the target entry must exist.
	 */
	public static final int addSlot( int type, int xx, int yy, int target, int damage, int kind, int dir, int radius, int owner ) {
		
		int pos = slotPos;
		
		// release the linked effect and unit of the slot being reused
		if ( slots[ pos ] [ typeIndex ] == 9 || slots[ pos ] [ typeIndex ] == 8 ) {
			// flag destroyed
			EffectManager.effects [ slots[ pos ] [ effectIndex ] ] [ EffectManager.typeIndex ] = -1;
			// The owner's bullet slot is cleared so that Level unit no longer records a bullet.
			slots[ pos ] [ typeIndex ] = -1;
			Level.entities [ slots[ pos ] [ ownerIndex ] ] [ Level.bulletSlot ] = -1;
		}
		
		// assign slot values
		slots[ pos ] [ typeIndex ] = type;
		slots[ pos ] [ xIndex ] = xx;
		slots[ pos ] [ yIndex ] = yy;
		// Fixed point with 8 fraction bits: x 10 becomes 2560, so movement can add steps smaller
		// than a pixel.
		slots[ pos ] [ xFixedIndex ] = xx << 8;
		slots[ pos ] [ yFixedIndex ] = yy << 8;
		slots[ pos ] [ targetIndex ] = target;
		slots[ pos ] [ damageIndex ] = damage;
		slots[ pos ] [ kindIndex ] = kind;
		slots[ pos ] [ dirIndex ] = dir;
		slots[ pos ] [ radiusIndex ] = radius;
		// Tracked types 2, 7, 10 and 11 only move while this is 0; the type 2 circle in drawSlot
		// measures its age from it.
		slots[ pos ] [ timerIndex ] = 0;
		slots[ pos ] [ ownerIndex ] = owner;
		
		if ( type == 8 ) slots[ pos ] [ effectIndex ] = EffectManager.addLink( 1, xx, yy, 
		  GameState.entities[ target ].x, GameState.entities[ target ].y );
		if ( type == 9 ) slots[ pos ] [ effectIndex ] = EffectManager.addLink( 2, xx, yy, 
		  GameState.entities[ target ].x, GameState.entities[ target ].y );
		
		// shift to next one
		slotPos++;
		
		// Example: after writing row 119, slotPos becomes 120 % 120 = 0.
		slotPos %= capacity;

		// return position in slots where data was assigned
		return pos;
	}
	
	
  /**
   * Homing types step toward their target, beam types act on their target again on every call, and
   * any active row is freed once its target is dead.
   */
  public final static void updateSlots() {

		// move every active slot
		for( int i = 0; i < slots.length; i++ ) {

			int type = 0;

			// type keeps the value the row had at the start of the tick, even after a branch sets
			// the row to -1.
			if( ( type = slots[ i ] [ typeIndex ] ) < 0 ) continue;

			// The hit test uses the distance from the position before this tick's step.
			if( type == 0 || type == 6 ) {

				if ( GameState.entities[ slots[ i ] [ targetIndex ] ] == null ) {

					slots[ i ] [ typeIndex ] = -1;
					
				} else {

						speed = 5;
						dx = GameState.entities[ slots[ i ] [ targetIndex ] ].x - slots[ i ] [ xIndex ];
						dy = GameState.entities[ slots[ i ] [ targetIndex ] ].y - slots[ i ] [ yIndex ];
						// direction turns the offset into a per-axis step that is scaled by speed
						// and added to the fixed values, so it counts in 1/256 pixel.
						int[] ky = GameState.direction( dx, dy );
						slots[ i ] [ xFixedIndex ] += ky[ 0 ] * speed;
						slots[ i ] [ yFixedIndex ] += ky[ 1 ] * speed;						
					// if it's close to the target deal it damage
					if ( Math.abs( dx ) < 3 && Math.abs( dy ) < 3 ) {
						
						GameState.entities[ slots[ i ] [ targetIndex ] ].hit( slots[ i ] [ damageIndex ], slots[ i ] [kindIndex ] );
						// done with it
						slots[ i ] [ typeIndex ] = -1;
					}
				}
			}
			
			// Beam types do not travel: every tick they act again, and the row stays until its
			// target dies or addSlot overwrites it. The target entry is read without a null test,
			// so it must exist while the row is active.
			if ( type == 1 || type == 3 || type == 4 || type == 12 || type == 13
			  || type == 8 || type == 9 || type == 5 ) {
				
				if ( slots[ i ] [ typeIndex ] == 12 ) {
					// Type 12 applies status 8 every tick and, not being 13, also takes the plain
					// hit below.
					GameState.entities[ slots[ i ] [ targetIndex ] ].applyStatus( 8 );
				}
				// type 13 hits everything around the target
				if ( slots[ i ] [ typeIndex ] == 13 ) {
					// Area damage centred on the target with a quarter of the row's damage: damage
					// 40 gives the target 10 and up to three neighbours 5 each.
					damageNearby( GameState.entities[ slots[ i ] [ targetIndex ] ].x, 
						GameState.entities[ slots[ i ] [ targetIndex ] ].y, 
						slots[ i ] [ radiusIndex ], 
						slots[ i ] [ damageIndex ] >> 2, 
						slots[ i ] [ kindIndex ], 
						slots[ i ] [ targetIndex ], true );
				} else {
					// hit the target
					GameState.entities[ slots[ i ] [ targetIndex ] ].hit( slots[ i ] [ damageIndex ], slots[ i ] [kindIndex ] );
				}
				
				// keep the linked effect on the target
				if ( slots[ i ] [ typeIndex ] == 8 || slots[ i ] [ typeIndex ] == 9 ) {
					// The target may move, so the link's end follows it each tick, shifted left by
					// 8 like the effect's other coordinates.
					EffectManager.effects [ slots[ i ] [ effectIndex ] ] [ EffectManager.targetXIndex ] =
					  GameState.entities[ slots[ i ] [ targetIndex ] ].x << 8;
					EffectManager.effects [ slots[ i ] [ effectIndex ] ] [ EffectManager.targetYIndex ] = 
					  GameState.entities[ slots[ i ] [ targetIndex ] ].y << 8;
					
					// type 9 also moves the effect origin to its unit
					if ( slots[ i ] [ typeIndex ] == 9 ) {
						EffectManager.effects [ slots[ i ] [ effectIndex ] ] [ EffectManager.originXIndex ] =
						  ( Level.entities [ slots[ i ] [ ownerIndex ] ] [ Level.pixelX ] + ( Level.unitSizes[ 10 ] >> 1 ) ) << 8;
						EffectManager.effects [ slots[ i ] [ effectIndex ] ] [ EffectManager.originYIndex ] =
						  ( Level.entities [ slots[ i ] [ ownerIndex ] ] [ Level.pixelY ] + ( Level.unitSizes[ 10 ] >> 1 ) ) << 8;
					}
					
				}
				
			} else if( type == 2 || type == 7 || type == 10 || type == 11 ) {
				
				// tracked
				if ( GameState.entities[ slots[ i ] [ targetIndex ] ] == null ) {
					
					slots[ i ] [ typeIndex ] = -1;
					
				} else {
					
					// Nothing here changes timerIndex after addSlot sets it to 0, so these shots
					// step every tick.
					if( slots[ i ] [ timerIndex ] == 0 ) {
						
						speed = 5;
						dx = GameState.entities[ slots[ i ] [ targetIndex ] ].x - slots[ i ] [ xIndex ];
						dy = GameState.entities[ slots[ i ] [ targetIndex ] ].y - slots[ i ] [ yIndex ];
						int[] ky = GameState.direction( dx, dy );
						slots[ i ] [ xFixedIndex ] += ky[ 0 ] * speed;
						slots[ i ] [ yFixedIndex ] += ky[ 1 ] * speed;
						
						// if collides with target
						if ( Math.abs( dx ) < 3 && Math.abs( dy ) < 3 ) {
							
							// On arrival: sound 2, a full-damage blast around the shot's own
							// position rather than the target's, 15 particles, then effect 10 for
							// type 7 or effect 11 for types 10 and 11; type 2 adds no effect.
							SoundManager.playSound( 2 );
							// damage nearby
							damageNearby( slots[ i ] [ xIndex ], slots[ i ] [ yIndex ], slots[ i ] [ radiusIndex ], 
							  slots[ i ] [ damageIndex ], slots[ i ] [kindIndex ], slots[ i ] [ targetIndex ], false );
							
							// throw up particles from current position
							for ( int j = 0; j < 15; j++ ) {
								EffectManager.addParticle( 1, slots[ i ] [ xIndex ], slots[ i ] [ yIndex ], 1000, false, 
								  -1, -1 );
							}
							if ( slots[ i ] [ typeIndex ] == 7 ) {
								EffectManager.addEffect( 10, slots[ i ] [ xIndex ], slots[ i ] [ yIndex ], 0, false, -1, -1 );
							} else if ( slots[ i ] [ typeIndex ] == 10 || slots[ i ] [ typeIndex ] == 11 ) {
								EffectManager.addEffect( 11, slots[ i ] [ xIndex ], slots[ i ] [ yIndex ], 0, false, -1, -1 );
							}
							
							// slot free
							slots[ i ] [ typeIndex ] = -1;
						} else {
							if ( slots[ i ] [ typeIndex ] == 7 ) {
								// trail particles for type 7
								for ( int j = 0; j < 3; j++ ) {
									// Type 7 leaves 3 particles each tick at the point reached by
									// this tick's step, shifted back to pixels.
									EffectManager.addParticle( 1, 
									  slots[ i ] [ xFixedIndex ] >> 8, slots[ i ] [ yFixedIndex ] >> 8, 
									  300, false, -1, -1 );
								}
							}
						}
					}
				}
			}
			
			// drop the slot once its target is dead
			if ( GameState.entities[ slots[ i ] [ targetIndex ] ] != null
			  && GameState.entities[ slots[ i ] [ targetIndex ] ].dead ) {
				// Checked for every type, including rows already freed above; a null target is
				// handled by the branches above.
				slots[ i ] [ typeIndex ] = -1;
			}
			
			// back from fixed point position
			slots[ i ] [ xIndex ] = slots[ i ] [ xFixedIndex ] >> 8;
			// Example: fixed 2860 gives pixel 11, since the shift drops the 44/256 fraction. Beam
			// rows never change their fixed values, so they keep their start position.
			slots[ i ] [ yIndex ] = slots[ i ] [ yFixedIndex ] >> 8;
		}
	}
	
	
	// push and hit the entities around a point
	public final static void damageNearby ( int x, int y, int boxRadius, int damage, int kind, int target, boolean slows ) {
		// Neighbours other than target that took half damage; capped at 3.
		int affected = 0;
		// Entities given status 8, target included; capped at 3.
		int affectedDamage = 0;
		
		for ( int i = 0; i < GameState.entities.length; i++ ) {
			
			if ( GameState.entities[ i ] != null && !GameState.entities[ i ].dead ) {
				
				// Overwrites the shared dx and dy; updateSlots reads them only before calling
				// here.
				ProjectileManager.dx = GameState.entities[ i ].x - x;
				ProjectileManager.dy = GameState.entities[ i ].y - y;
				
				// Cheap square test first, then GameState.distance for the round radius. The
				// square test is strict, so an entity at dx equal to the radius and dy 0 is left
				// out.
				if ( Math.abs( ProjectileManager.dx ) < boxRadius && 
			  Math.abs( ProjectileManager.dy ) < boxRadius && GameState.distance( ProjectileManager.dx, ProjectileManager.dy ) <= boxRadius ) {
					
					// besides the target at most three entities are affected
					if ( i == target ) {
						// The target takes full damage regardless of the cap, but only if it is
						// not dead.
						GameState.entities[ i ].hit( damage, kind );
					} else if ( affected < 3 ) {
						// Half damage rounded down: 7 gives 3. The three picked are the first in
						// array order, not the nearest.
						GameState.entities[ i ].hit( damage >> 1, kind );
						affected++;
					}
					
					// status on at most three entities
					if ( slows && affectedDamage < 3 ) {
						// Status counting is separate from the damage cap, so the target can use
						// one of the three.
						GameState.entities[ i ].applyStatus( 8 );
						
						affectedDamage++;
					}
				}
			}
		}
	}
	
	
	/**
	 * Does nothing for a free row. Types 8 and 9 have no branch, so only their linked effects
	 * show.
	 */
	public final static void drawSlot( Graphics g, int index ) {
		
		// cache values
		int type = slots[ index ] [ typeIndex ];
		int x = slots[ index ] [ xIndex ];
		int y = slots[ index ] [ yIndex ];
		// Line and beam types read the target's centre, so the target entry must exist.
		int target = slots[ index ] [ targetIndex ];

		if( type >= 0 ) {

			if( type == 0 ) {
				g.setColor( 0x000000 );
				g.fillRect( x - GameState.cameraX, y - GameState.cameraY, 4, 4 );
			} else if( type == 1 ) {
				g.setColor( 0xFF0000 );
				g.drawLine( x - GameState.cameraX, y - GameState.cameraY, 
				  GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
			} else if( type == 3 ) {
				// The owner shifts the palette index so rows of different units flicker out of
				// step: tick 70 and owner 3 give col1[73 % 64], which is col1[9].
				g.setColor( col1[ ( GameState.tick + slots[ index ] [ ownerIndex ] ) % col1.length ] );
				g.drawLine( x - GameState.cameraX, y - GameState.cameraY, 
				  GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
			} else if( type == 6 ) {
				// Sprites are centred on the shot by subtracting half their width and height.
				trailSprite.frame = GameState.tick % trailSprite.frameCount;
				trailSprite.setPosition( x - GameState.cameraX - ( trailSprite.width >> 1 ), 
				  y - GameState.cameraY - ( trailSprite.height >> 1 ) );
				trailSprite.paint( g );
			} else if( type == 4 ) {
				g.setColor( col1[ ( GameState.tick + slots[ index ] [ ownerIndex ] ) % col1.length ] );
				g.drawLine( x - GameState.cameraX, y - GameState.cameraY, 
				  GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
			} else if ( type == 12 ) {
				g.setColor( col2[ ( GameState.tick + slots[ index ] [ ownerIndex ] ) % col2.length ] );
				GameState.drawBeam( g, x - GameState.cameraX, y - GameState.cameraY, 
				  GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
			} else if ( type == 5 ) {
				// beam from the linked unit
				g.setColor( col1[ ( GameState.tick + slots[ index ] [ ownerIndex ] ) % col1.length ] );
				
				// Beam start is the owner unit's pixel position plus half of unitSizes[10], the
				// same point updateSlots gives type 9 links.
				drawX = Level.entities [ slots[ index ] [ ownerIndex ] ] [ Level.pixelX ] + ( Level.unitSizes[ 10 ] >> 1 );
				drawY = Level.entities [ slots[ index ] [ ownerIndex ] ] [ Level.pixelY ] + ( Level.unitSizes[ 10 ] >> 1 );
				
				GameState.drawBeam( g, drawX - GameState.cameraX, drawY - GameState.cameraY, 
					GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
				
				launcherSprite.setPosition( drawX - GameState.cameraX - ( launcherSprite.width >> 1 ), 
				  drawY - GameState.cameraY - ( launcherSprite.height >> 1 ) );
				launcherSprite.frame = GameState.tick % launcherSprite.frameCount;
				launcherSprite.paint( g );
			} else if ( type == 13 ) {
				// beam from the linked unit
				g.setColor( col2[ ( GameState.tick + slots[ index ] [ ownerIndex ] ) % col2.length ] );
				
				drawX = Level.entities [ slots[ index ] [ ownerIndex ] ] [ Level.pixelX ] + ( Level.unitSizes[ 10 ] >> 1 );
				drawY = Level.entities [ slots[ index ] [ ownerIndex ] ] [ Level.pixelY ] + ( Level.unitSizes[ 10 ] >> 1 );
				
				GameState.drawBeam( g, drawX - GameState.cameraX, drawY - GameState.cameraY, 
				  GameState.entities[ target ].centerX - GameState.cameraX, GameState.entities[ target ].centerY - GameState.cameraY );
				
				cannonSprite.setPosition( drawX - GameState.cameraX - ( cannonSprite.width >> 1 ), 
				  drawY - GameState.cameraY - ( cannonSprite.height >> 1 ) );
				cannonSprite.frame = GameState.tick % cannonSprite.frameCount;
				cannonSprite.paint( g );
			} else if ( type == 2 ) {
				// growing circle while fresh
				if( GameState.tick - slots[ index ] [ timerIndex ] < 11 ) {

					// The minus binds tighter than the shift, so r is twice the age: age 5 draws
					// radius 10 in a 20 by 20 box.
					int r = GameState.tick - slots[ index ] [ timerIndex ] << 1;
					g.setColor( 0xFFFF00 );
					g.drawArc( x - r - GameState.cameraX, y - r - GameState.cameraY, r << 1, r << 1, 0, 360 );
				} else {
					g.setColor( 0xFFFF00 );
					g.fillRect( x - GameState.cameraX, y - GameState.cameraY, 4, 4 );
				}
			} else if ( type == 10 ) {
				// Types 10 and 11 advance a frame every second tick.
				missSprite.frame = ( GameState.tick >> 1 ) % missSprite.frameCount;
				missSprite.setPosition( x - GameState.cameraX - ( missSprite.width >> 1 ), 
				  y - GameState.cameraY - ( missSprite.height >> 1 ) );
				missSprite.paint( g );
			} else if ( type == 7 ) {
				hitSprite.frame = GameState.tick % hitSprite.frameCount;
				hitSprite.setPosition( x - GameState.cameraX - ( hitSprite.width >> 1 ), 
				  y - GameState.cameraY - ( hitSprite.height >> 1 ) );
				hitSprite.paint( g );
			} else if ( type == 11 ) {
				shotSprite.frame = ( GameState.tick >> 1 ) % shotSprite.frameCount;
				shotSprite.setPosition( x - GameState.cameraX - ( shotSprite.width >> 1 ), 
				  y - GameState.cameraY - ( shotSprite.height >> 1 ) );
				shotSprite.paint( g );
			}
		}
	}
	
	/**
	 * Rows are painted in index order, not in the order they were added.
	 */
	public final static void drawAll( Graphics g ) {
		
		for ( int k = 0; k < slots.length; k++ ) {
			
			// draw slot
			drawSlot( g, k );
		}
	}

}
