import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	/**
	 * Shared by the two drawRing calls for one ball: the call with flag true computes the rotating
	 * dot offsets and the call with flag false reuses them, so both halves of the ring agree;
	 * ringBase keeps the pulse value from the last call that animated, which freezes the ring
	 * while drawing is paused.
	 */
	private static int ringDx, ringDy, ringAngle, ringBase;
	/**
	 * Index of the current animation sequence in the AnimSet; type 12 labels reuse it as the
	 * string index that getLabel reads.
	 */
	public  int sequence;
	/**
	 * Frame within the current sequence, advanced or rewound by drawAnim and read by getFrameCode
	 * and isAnimDone.
	 */
	private int frame;
	/**
	 * drawAnim counts draw calls here against each frame's duration; type 8 uses it as a
	 * fixed-point frame phase, and type 12 as a lifetime that starts at 1000 in initState and
	 * falls by frameDelta.
	 */
	public  int frameTimer;
	/**
	 * Plays left in the current sequence: -1 loops forever, a positive count falls by one per
	 * completed play, and 0 makes drawAnim hold the last frame; labels (type 12) reuse it as the
	 * number getLabel appends.
	 */
	private int repeats;
	/**
	 * Playback direction for drawAnim: positive plays forward, negative backward, 0 freezes; the
	 * chain update sets it from horizontal motion and type 33 uses 0 to hold a frame.
	 */
	public  int direction = 1;
	/**
	 * Distance along the path for chain balls (same fixed-point scale as positions); other types
	 * reuse it as a timer, slot index, speed or state marker.
	 */
	public  int pathPos;
	/**
	 * x and y with 12 fractional bits; draw rounds them to pixels with (v + 2048) >> 12.
	 */
	public  int[] position = new int[ 2 ];
	/**
	 * Moved as velocity * frameDelta >> 10 per update; chain balls use velocity[0] as rolling
	 * speed and velocity[1] as a packed value whose low 16 bits are passed to addScore and
	 * specialValue.
	 */
	public  int[] velocity = new int[ 2 ];

	/**
	 * Colour or palette index for setColor; for cannons (type 1) it is the player index compared
	 * with localPlayer.
	 */
	public  byte variant;
	/**
	 * Selects the case in initState, update and draw; -1 only until a constructor assigns it.
	 */
	public  byte type = -1;
	/**
	 * Index into GameScreen.animSets used by drawAnim and isAnimDone for this object.
	 */
	public  byte spriteSet = -1;
	/**
	 * -1 means no countdown; a positive value falls by one per updateLayer pass, and 0 makes
	 * drawLayer skip the object and updateLayer unlink it.
	 */
	public  int  cooldown = -1;
	public  boolean visible = true;
	/**
	 * Per-type value; for chain balls and shots it is the ball kind, where values below 9 are
	 * plain colours and 9 and up are specials handled case by case.
	 */
	public  int param = -1;
	/**
	 * Bit set read and written across update, draw and findCollision: 1 marks a flying shot, 0x400
	 * an unlinked object (set by unlink), 4 a ball that another is rolling around, 8 the ball
	 * rolling into place, 0x40 a ball already in a match, 0x2000000 a special ball, and 2, 0x2000
	 * and 0x4000 are copied from GameScreen.pathFlags each frame.
	 */
	public  int flags;
	/**
	 * Per-type value; for chain balls 1 means joined to the next ball so the run moves together, 2
	 * means the next ball has the same colour and pulls this run back, and 0 means free.
	 */
	public  int extra;
	/**
	 * Fixed-point degrees for rotating types; several types instead keep a target x here, with the
	 * target y in extra.
	 */
	public  int angle;
	/**
	 * Related object whose meaning depends on type: the hit ball for a ball rolling in, the parent
	 * for effects, the helper sprite for cannons.
	 */
	public  Sprite owner;
	/**
	 * Next slot to write in the trail arrays; recordTrail advances it and wraps it to 0.
	 */
	public  int trailIndex;
	/**
	 * Ring buffer of recent shot positions that findBlocker and findCollision sweep from; type 59
	 * reuses trailX as six cubic coefficients.
	 */
	public  int[] trailX = null;
	public  int[] trailY = null;
	/**
	 * Links within whichever list of lists holds this object; null at either end.
	 */
	public  Sprite next, prev;

	/**
	 * Shared temporary used in place of locals across almost every method, so a value left here
	 * before a call cannot be relied on after it.
	 */
	private static int scratch;
	/**
	 * Heads of the object lists: updateAll walks 0 to 10 and drawAll draws 2 to 8, so list order
	 * is both update order and drawing order within a layer.
	 */
	public  static Sprite[] lists = new Sprite[ 12 ];


	/**
	 * Applies per-type defaults once, from the constructor after type and position are set and
	 * before the object is linked, so any object created here is placed in its list ahead of this
	 * one; position is still (0,0) when the path-based constructor calls it.
	 */
	private void initState( )
	{
		// Cases that return are fully set up; cases that break fall out with nothing more to do.
		switch (type)
		{
			case -55:
				spriteSet = 19;
				break;
			case 1:
				// The cannon's helper comes from the private constructor, which links it into no
				// list, so the cannon itself updates and draws it.
				owner = new Sprite( (byte)30 );
				return;
			case 2:
				spriteSet = 25;
				startAnim( 0, true );
				visible = false;
				return;
			// Result row: starts at x 64 px with pathPos 0 so update slides it in, and its param
			// comes from resultLine.
			case 39:
				spriteSet = 6;
				position[ 0 ] = 262144;
				GameScreen.effectFlags |= 0x100;
				pathPos = 0;
				// For a non-negative resultLine, param lands in 0..8, so the fall-through below
				// always starts the looping animation.
				param = GameScreen.resultLine % 9;
				// falls through
			case 3:
				// At construction param is still its initial -1, so a chain ball built here always
				// starts looping sequence 0.
				if( param < 9 )
				{
					startAnim( 0, true );
					return;
				}
				break;
			case 4:
				spriteSet = 20;
				return;
			case 5:
				spriteSet = 22;
				// Random one-shot sequence from 1 to 4: the absolute value of nextInt modulo 4
				// gives 0..3, plus 1.
				scratch = GameScreen.random.nextInt();
				scratch = 1 + (byte)( ( scratch < 0 ? -scratch : scratch ) % 4 );
				startAnim( scratch, false );
				return;
			case 8:
				spriteSet = 24;
				startAnim( 0, true );
				return;
			case 9:
				spriteSet = 7;
				return;
			case 10:
				variant = 0;
				spriteSet = 8;
				startAnim( 0, false );
				return;
			case 12:
				frameTimer = 1000;
				return;
			case 13:
				spriteSet = 9;
				return;
			case 15:
				spriteSet = 26;
				return;
			case 18:
				startAnim( 0, true );
				return;
			case 19:
				spriteSet = 17;
				return;
			case 20:
				spriteSet = 22;
				return;
			case 59:
				// Six slots for the x and y cubic coefficients that activate fills and update case
				// 59 evaluates.
				trailX = new int[ 6 ];
				// falls through
			case 21:
				spriteSet = 19;
				scratch = GameScreen.random.nextInt();
				// Random colour 0..3, then a random looping start sequence 0..2 so neighbouring
				// effects are out of step.
				variant = (byte)( ( scratch < 0 ? -scratch : scratch ) % 4 );
				scratch = (byte)( ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 3 );
				startAnim( scratch, true );
				// In game modes 2, 3 and 4 the object is given cooldown 0, so updateLayer drops it
				// on the next pass.
				if( GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && GameScreen.gameMode != 4 )
				{
					break;
				}
				cooldown = 0;
				return;
			case 23:
				spriteSet = 5;
				startAnim( 1, true );
				// When unlockItem(23, 289) returns true, a marker (type 66) is placed 6 px (24576)
				// above this object.
				if( ScreenRenderer.unlockItem( 23, 289 ) )
				{
					new Sprite( (byte)66, position[ 0 ], position[ 1 ] - 24576, (byte)9, (byte)1 );
					return;
				}
				break;
			case 24:
				spriteSet = 27;
				visible = false;
				return;
			case 27:
				spriteSet = 10;
				startAnim( 0, false );
				return;
			case 28:
				spriteSet = 19;
				scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 3;
				startAnim( scratch, true );
				return;
			case 29:
				spriteSet = 19;
				variant = (byte)( ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 4 );
				return;
			case 30:
				spriteSet = 26;
				cooldown = 0;
				return;
			case 31:
				spriteSet = 11;
				startAnim( 0, false );
				scratch = GameScreen.random.nextInt();
				// s is random in -7..7; x becomes 13 + s px and y 153 - |s|/4 px, e.g. s = -4
				// gives (9, 152); the shift binds after the addition.
				scratch = -7 + ( scratch < 0 ? -scratch : scratch ) % 15;
				position[ 0 ] = 13 + scratch << 12;
				position[ 1 ] = 153 - ( scratch < 0 ? -scratch : scratch ) / 4 << 12;
				velocity[ 0 ] = 0;
				// Rises at 100 px per 1024 units of frameDelta (409600 = 100 << 12).
				velocity[ 1 ] = -409600;
				return;
			case 32:
				spriteSet = 12;
				return;
			case 33:
				spriteSet = 13;
				return;
			case 34:
				spriteSet = 14;
				return;
			case 35:
				spriteSet = 6;
				// Random vertical offset in -20..19 px around y 40 px; the object starts just left
				// of the screen at about -5.2 px.
				scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 40 - 20;
				position[ 0 ] = -21400;
				position[ 1 ] = 40 + scratch << 12;
				// Moves right at 200 px per 1024 time units; velocity[1] is not a speed here but
				// the base y that update case 35 waves around.
				velocity[ 0 ] = 819200;
				velocity[ 1 ] = position[ 1 ];
				scratch = GameScreen.random.nextInt();
				// Random phase offset added to x before the wave angle is computed, so objects at
				// the same x are not in step.
				param = ( scratch < 0 ? -scratch : scratch ) % 409600;
				scratch = GameScreen.random.nextInt();
				// Colour chosen from the current colour pool, so these match colours in play.
				variant = (byte)GameScreen.colorPool[ ( scratch < 0 ? -scratch : scratch ) % GameScreen.colorCount ];
				startAnim( 0, true );
				return;
			case 36:
				spriteSet = 6;
				scratch = GameScreen.random.nextInt();
				variant = (byte)( ( scratch < 0 ? -scratch : scratch ) % 4 );
				return;
			case 37:
				angle = 0;
				spriteSet = 8;
				trailIndex = 1;
				// Two-entry trail arrays for the charge ring; findCollision reads them when the
				// ring sweeps balls.
				trailX = new int[ 2 ];
				trailY = new int[ 2 ];
				return;
			case 40:
				{
					spriteSet = 13;
					startAnim( 5, false );
					// Angular spacing of the ring pieces, shrinking as speedLevel rises; for
					// speedLevel 3 the denominator is 214000, the expression yields about 74088
					// (18 degrees in fixed point), and the loop below makes 20 pieces.
					int step = 3 * (int) ( ( (long) ( (int) ( 755914244096L / ( 85600 + 128400 * GameScreen.speedLevel / 3 ) >> 12 ) * 360 ) << 24 )
							/ 25734L >> 12 ) / 2;
					// a ring of pieces around the centre, the first half on one side
					for( int a = 0; a < 1474560; a += step )
					{
						// Pieces with angles under 180 degrees are put at the front of list 8 and
						// the others at the back, so one half draws behind the rest; each keeps
						// the centre in velocity for update case 41.
						Sprite spr;
						( spr = new Sprite( (byte)41, position[ 0 ], position[ 1 ], (byte)8, a < 737280 ? (byte)1 : (byte)2 ) ).startAnim( 4, true );
						spr.angle = a;
						spr.velocity[ 0 ] = position[ 0 ];
						spr.velocity[ 1 ] = position[ 1 ];
					}
					break;
				}
			case 41:
				spriteSet = 13;
				return;
			case 42:
				spriteSet = 14;
				return;
			case 49:
				spriteSet = 19;
				scratch = GameScreen.random.nextInt();
				variant = (byte)( ( scratch < 0 ? -scratch : scratch ) % 4 );
				scratch = GameScreen.random.nextInt();
				// Plays sequence 2 between 2 and 5 times before isAnimDone reports completion.
				scratch = 2 + ( scratch < 0 ? -scratch : scratch ) % 4;
				setAnimation( 2, scratch );
				return;
			case 50:
				spriteSet = 14;
				// Sequence follows speedLevel, starting at 0 for level 1.
				startAnim( 0 + ( GameScreen.speedLevel - 1 ), false );
				return;
			case 56:
				spriteSet = 15;
				startAnim( 0, true );
				// x random in 11..116 px, starting 5 px above the top edge, falling at 300 to 549
				// px per 1024 time units.
				scratch = ( scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 106 ) + 11;
				position[ 0 ] = scratch << 12;
				position[ 1 ] = -20480;
				scratch = GameScreen.random.nextInt();
				velocity[ 0 ] = 0;
				velocity[ 1 ] = 1228800 + ( scratch < 0 ? -scratch : scratch ) % 1024000;
				scratch = GameScreen.random.nextInt();
				// Random y between 40 and 119 px; angle and extra hold the landing point (x, y)
				// that update case 56 moves toward.
				scratch = 163840 + ( scratch < 0 ? -scratch : scratch ) % 327680;
				angle = position[ 0 ];
				extra = scratch;
				pathPos = scratch;
				return;
			case 58:
			case 60:
				spriteSet = 21;
				return;
			case 66:
				spriteSet = 29;
				// Keeps the anchor point in velocity (copy writes its first argument), because
				// update case 66 rebuilds position from it every frame before adding the bob.
				AnimSet.copy( velocity, position );
				param = 2000;
				// Remembers the current markerId; update removes the marker once
				// GameScreen.markerId changes.
				extra = GameScreen.markerId;
				visible = true;
				startAnim( 0, true );
				return;
			case 67:
				spriteSet = 2;
				return;
			default:
				break;
		}
	}



	/**
	 * Links sprite at the tail (append) or head of a list; appending walks the whole list. With an
	 * empty list either way makes sprite the head, and sprite's own links are not cleared, so it
	 * must not still be linked elsewhere.
	 */
	public static void insertInList( Sprite sprite, int list, boolean append )
	{
		Sprite sl = lists[ list ];
		if ( append )
		{
			// Stops at the current tail and links after it; when the list is empty the loop never
			// runs and the head assignment below applies.
			for( ; sl != null; sl = sl.next )
			{
				if ( sl.next == null )
				{
					sl.next = sprite;
					sprite.prev = sl;
					sprite.next = null;
					return;
				}
			}
		}
		else if ( sl != null )
		{
			// Prepending sets only sprite.next; sprite.prev keeps whatever it held.
			sl.prev = sprite;
			sprite.next = sl;
		}
		lists[ list ] = sprite;
	}


	/**
	 * Uses list 8 whatever list says: s goes in before the first object of the same type whose
	 * pathPos is larger, or at the end if there is none.
	 */
	public static void insertSorted( Sprite s, int list )
	{
		Sprite sl;
		sl = lists[ 8 ];
		if( sl == null ) { lists[ 8 ] = s; return; }
		boolean added = false;
		for( ; sl != null && !added; sl = sl.next )
		{
			// Only objects of the same type are compared, so other types in list 8 never affect
			// the position.
			if( s.type == sl.type && s.pathPos < sl.pathPos )
			{
				insertAfter( s, sl, 8 );
				added = true;
			}
		}
		if ( !added )
		{
			insertInList( s, 8, true );
		}
	}


	/**
	 * Links sprite immediately before anchor, replacing anchor as head when anchor was first;
	 * anchor must already be in the list.
	 */
	public static void insertAfter( Sprite sprite, Sprite anchor, int list )
	{
		if( lists[ list ] == anchor ) lists[ list ] = sprite;
		sprite.next = anchor;
		sprite.prev = anchor.prev;
		if( anchor.prev != null ) anchor.prev.next = sprite;
		anchor.prev = sprite;
	}


	/**
	 * Removes s from a list and returns its old successor so a walk can continue from there; s is
	 * marked with flag 0x400, which remove and several update checks read as already gone.
	 */
	public static Sprite unlink( Sprite s, int list )
	{
		Sprite next = s.next;

		if (s.prev != null)
		{
			s.prev.next = s.next;
		}
		else
		{
			lists[ list ] = s.next;
		}

		if (s.next != null)
		{
			s.next.prev = s.prev;
		}
		s.flags |= 1024;

		// Balls leaving the chain (list 4) keep their links, so a walk standing on a removed ball
		// can still step on through next.
		if( list != 4 )
		{
			s.next = null;
			s.prev = null;
		}

		return next;
	}



	/**
	 * Renders one object by type; cases that break use the shared drawAnim call at the end with
	 * the chosen spriteSet and colour.
	 */
	private void draw( Graphics gn )
	{
		// Balls on hidden path cells (flags 0x4000 or 2, copied from pathFlags in update) are not
		// drawn.
		if( ( flags & 0x4000 ) != 0 || ( flags & 2 ) != 0 ) return;
		// When false, animations are drawn but not advanced, which freezes them while the game is
		// stopped or an overlay is up.
		boolean draw = !GameScreen.stopped && !GameScreen.overlayActive;
		// Rounds to the nearest pixel: 10.5 px is 43008, plus 2048 is 45056, shifted gives 11.
		int x = ( position[ 0 ] + 2048 ) >> 12;
		int y = ( position[ 1 ] + 2048 ) >> 12;

		switch ( type )
		{
			case -55:
			case 5:
			case 7:
			case 10:
			case 20:
			case 21:
			case 28:
			case 29:
			case 35:
			case 49:
			case 59:
				// These types are tinted by variant and then drawn by the shared drawAnim call
				// after the switch.
				GameScreen.animSets[ spriteSet ].setColor( variant );
				break;
			case 1:
				// pathPos -2 hides a non-local cannon once the mode-9 intro ends; only the local
				// player's cannon outside modes 0, 8 and 9 draws anything here.
				if ( pathPos != -2 && GameScreen.hudVisible )
				{
					// The loaded ball appears only once turnTimer has reached turnLimit.
					boolean turnActive = GameScreen.turnTimer < GameScreen.turnLimit;
					if ( variant == GameScreen.localPlayer && GameScreen.gameMode != 8 && GameScreen.gameMode != 9 && GameScreen.gameMode != 0 )
					{
						if( GameScreen.shakeTimer > 0 )
						{
							GameScreen.shakeTimer -= GameScreen.frameDelta;
							// Shake amplitude is 1 plus 3 * shakeTimer / 1000 clamped to 0..2;
							// e.g. shakeTimer 500 gives 1 + 1 = 2 px.
							int range = 1 + ( 0 > ( 2 < 3 * GameScreen.shakeTimer / 1000 ? 2 : 3 * GameScreen.shakeTimer / 1000 ) ? 0
									: 2 < 3 * GameScreen.shakeTimer / 1000 ? 2 : 3 * GameScreen.shakeTimer / 1000 );
							if( GameScreen.shakeTimer > 0 )
							{
								// Each offset r is random in 0..2*range and stored as range + 100
								// - r, so both halves are positive and never 0; x goes in the low
								// 16 bits and y in the high 16 bits.
								scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % ( range * 2 + 1 );
								GameScreen.shakeOffset = range + 100 - scratch;
								scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % ( range * 2 + 1 );
								GameScreen.shakeOffset |= range + 100 - scratch << 16;
							}
							else
							{
								GameScreen.shakeOffset = 0;
							}
						}
						if( GameScreen.gameMode == 6 ) {
							drawProgress( gn );
						}
						// Unpacks the shake: 100 minus a stored 102 moves the cannon 2 px left or
						// up.
						if ( GameScreen.shakeOffset != 0 )
						{
							x += 100 - ( GameScreen.shakeOffset & 0xffff );
							y += 100 - ( GameScreen.shakeOffset >> 16 );
						}
						// The helper is drawn only until its cooldown starts counting down.
						if ( owner.cooldown == -1 )
						{
							owner.draw( gn );
						}
						// Colour of the next queued ball, capped at 9 for the indicator tint.
						if( ( scratch = ScreenRenderer.nextValue( turnActive ? 0 : 1 ) ) > 9 ) scratch = 9;
						// sin(a + 180) and sin(90 - (a + 180)) are minus sine and minus cosine,
						// placing the colour indicator 11 px behind the aim direction; (aimAngle +
						// 2048) >> 12 rounds to whole degrees.
						int xd = 11 * AnimSet.sin( ( GameScreen.aimAngle + 2048 >> 12 ) + 180 ) >> 12;
						int yd = 11 * AnimSet.sin( 90 - ( ( GameScreen.aimAngle + 2048 >> 12 ) + 180 ) ) >> 12;
						GameScreen.animSets[ 6 ].setColor( scratch );
						GameScreen.animSets[ 6 ].drawFrame( gn, 2, x + xd, y + yd, 0, 0, 0 );
						// Barrel pieces at 10 and 18 px along the aim, then the base at the
						// centre.
						xd = 10 * AnimSet.sin( GameScreen.aimAngle + 2048 >> 12 ) >> 12;
						yd = 10 * AnimSet.sin( 90 - ( GameScreen.aimAngle + 2048 >> 12 ) ) >> 12;
						GameScreen.animSets[ 16 ].drawFrame( gn, 2, x + xd, y + yd, 0, 0, 0 );
						xd = 18 * AnimSet.sin( GameScreen.aimAngle + 2048 >> 12 ) >> 12;
						yd = 18 * AnimSet.sin( 90 - ( GameScreen.aimAngle + 2048 >> 12 ) ) >> 12;
						GameScreen.animSets[ 16 ].drawFrame( gn, 3, x + xd, y + yd, 0, 0, 0 );
						GameScreen.animSets[ 16 ].drawFrame( gn, 0, x, y, 0, 0, 0 );
						if ( !turnActive )
						{
							// Queued values below 9 are plain colours: the ring is split around
							// the ball when minMatch is not 3, the back half first and the front
							// half after.
							if( ( scratch = ScreenRenderer.nextValue( 0 ) ) < 9 )
							{
								if ( GameScreen.minMatch != 3 )
								{
									drawRing( gn, x, y, true, draw );
								}
								GameScreen.animSets[ GameScreen.colorAnims[ scratch ] ].setColor( scratch );
								GameScreen.animSets[ GameScreen.colorAnims[ scratch ] ].drawFrame( gn, 0, x, y, 0, 0, 0 );
								if( GameScreen.minMatch != 3 )
								{
									drawRing( gn, x, y, false, draw );
									return;
								}
								return;
							}
							// Specials 9 to 13 are animated; any other value draws a still frame.
							if ( scratch != 9 && scratch != 12 && scratch != 10 && scratch != 11 && scratch != 13 )
							{
								GameScreen.animSets[ GameScreen.colorAnims[ scratch ] ].drawFrame( gn, 0, x, y, 0, 0, 0 );
								return;
							}
							drawAnim( gn, GameScreen.animSets[ GameScreen.colorAnims[ scratch ] ], x, y, 0, 0, 0, true );
							return;
						}
					}
				}
				return;
			case 2:
				drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, draw );
				return;
			case 3:
			case 38:
				// A flying shot: every third frame while running, it drops a trail particle offset
				// sideways, except param 10 which hands its trail to spawnShot.
				if( ( flags & 1 ) != 0 )
				{
					if( !GameScreen.paused && draw )
					{
						if ( param == 10 )
						{
							ScreenRenderer.spawnShot( this );
						}
						else
						{
							AnimSet.copy( GameScreen.tempVec, position );
							// (-vy, vx) is perpendicular to the flight direction.
							int side[] = AnimSet.vector( -velocity[ 1 ], velocity[ 0 ] );
							if ( ( GameScreen.frameCount % 3 ) == 0 )
							{
								// Side offset is 10700 * cos(4 * pulse degrees) >> 12, swinging
								// between about -2.6 and 2.6 px, so successive particles weave
								// from side to side.
								int dist = (int) ( 10700L * AnimSet.sin( 90 - (int) ( 16384L * GameScreen.pulse >> 12 ) ) >> 12 );
								AnimSet.normalize( side );
								AnimSet.scale( side, dist );
								GameScreen.tempVec[ 0 ] += side[ 0 ];
								GameScreen.tempVec[ 1 ] += side[ 1 ];
								Sprite spr = new Sprite( (byte)5, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ], (byte)6, (byte)1 );
								// Param 11 shots restyle their particle to set 12, sequence 4.
								if( param == 11 ) { spr.spriteSet = 12; spr.variant = 0; spr.startAnim( 4, false ); }
							}
						}
					}
					// Flying plain-colour shots show the rear half of the ring when minMatch is
					// not 3.
					if ( GameScreen.minMatch != 3 && param < 9 )
					{
						drawRing( gn, x, y, true, draw );
					}
				}
				// Flag 0x4000000 jitters the ball by -1..1 px on each axis.
				if ( ( flags & 0x4000000 ) != 0 )
				{
					scratch = GameScreen.random.nextInt();
					scratch = 1 - ( scratch < 0 ? -scratch : scratch ) % 3;
					x += scratch;
					scratch = GameScreen.random.nextInt();
					scratch = 1 - ( scratch < 0 ? -scratch : scratch ) % 3;
					y += scratch;
				}
				// Draws balls on the path except params 16 and 10; when the chain is lost, the
				// front ball at or past dangerPos blinks, off for 512 ms whenever bit 9 of the
				// clock is set.
				if( pathPos >= 0 && param != 16 && param != 10
						&& ( next != null || !GameScreen.chainLost || ( System.currentTimeMillis() & 0x200L ) == 0L || pathPos < GameScreen.dangerPos ) )
				{
					AnimSet newLb = GameScreen.animSets[ GameScreen.colorAnims[ param ] ];
					// Special balls draw their colour frame, then the overlay animation, which
					// blinks off every other 512 ms once specialTimer falls to 3000 or less.
					if ( ( flags & 0x2000000 ) != 0 )
					{
						newLb.setColor( param );
						newLb.drawFrame( gn, 0, x, y, 0, 0, 0 );
						if ( GameScreen.specialTimer <= 3000 && ( System.currentTimeMillis() & 0x200L ) == 0L )
						{
							return;
						}
						drawAnim( gn, GameScreen.animSets[ GameScreen.colorAnims[ 15 ] ], x, y, 0, 0, 0, draw );
						return;
					}
					// Specials animate with their own set; param 22 adds a fixed frame from set 4
					// on top.
					if ( param >= 9 )
					{
						drawAnim( gn, newLb, x, y, 0, 0, 0, draw );
						if( param == 22 )
						{
							GameScreen.animSets[ 4 ].drawFrame( gn, 0, x, y, 0, 0, 0 );
							return;
						}
						return;
					}
					if ( param < 9 )
					{
						newLb.setColor( param );
						// Plain balls animate only on frames in which the chain update moved them
						// (flag 0x1000), and a flying shot shows a still frame.
						if ( ( flags & 0x1000 ) == 0 ) draw = false;
						if ( ( flags & 1 ) != 0 )
						{
							newLb.drawFrame( gn, 0, x, y, 0, 0, 0 );
						}
						else
						{
							drawAnim( gn, newLb, x, y, 0, 0, 0, draw );
						}
						// Clears the moved flag so the next frame animates only if the ball moves
						// again.
						flags &= ~0x1000;
						return;
					}
					newLb.drawFrame( gn, param, x, y, 0, 0, 0 );
					return;
				}
				return;
			case 4:
			case 66:
				drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, true );
				return;
			case 8:
				if( GameScreen.hudVisible ) {
					// The power icon is painted into bufferGraphics only when frameCount is 0,
					// over a black disc 14 px wide; the charge count is drawn on the live Graphics
					// every frame.
					if( GameScreen.frameCount == 0 ) {
						GameScreen.bufferGraphics.setColor( -16777216 );
						GameScreen.bufferGraphics.fillArc( x - 7, y - 7, 14, 14, 0, 360 );
					}
					if( GameScreen.frameCount == 0 ) drawAnim( GameScreen.bufferGraphics, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, false );
					if( GameScreen.powerCharges > 0 )
					{
						GameScreen.fontBold.setColor( 1 );
						GameScreen.fontBold.drawString( gn, "" + GameScreen.powerCharges, x, y, 3 );
						return;
					}
				}
				return;
			case 9:
			case 13:
			case 19:
			case 23:
			case 33:
			case 34:
			case 40:
			case 41:
			case 56:
			case 68:
				break;
			case 12:
				{
					// Label: title font unless spriteSet is 1; extra 1 adds an icon on each side
					// 25 px past half the text width.
					String text = getLabel();
					if( spriteSet != 1 )
					{
						GameScreen.fontTitle.drawOutlined( gn, text, x, y, 3 );
					}
					else
					{
						GameScreen.fontBold.setColor( 0 );
						GameScreen.fontBold.drawOutlined( gn, text, x, y, 3 );
					}
					if( extra != 0 ) {
						// Uses the width and height left in AnimSet.textWidth and textHeight after
						// the text is drawn.
						scratch = ( AnimSet.textWidth >> 1 ) + 25;
						if( extra == 1 ) {
							GameScreen.uiSprites.drawFrame( gn, 29, x - scratch, y + 5 + ( AnimSet.textHeight >> 1 ), 0, 0, 0 );
							GameScreen.uiSprites.drawFrame( gn, 29, x + scratch, y + 5 + ( AnimSet.textHeight >> 1 ), 0, 0, 0 );
							return;
						}
					}
					return;
				}
			case 31:
				// Copies the current colour of set 1 and draws at the GameScreen offset, then
				// falls into the type 15 code, which draws again at the plain position when param
				// is 0.
				scratch = GameScreen.animSets[ 1 ].currentColor();
				GameScreen.animSets[ spriteSet ].setColor( scratch );
				drawAnim( gn, GameScreen.animSets[ spriteSet ], x + GameScreen.offsetX, y + GameScreen.offsetY, 0, 0, 0, draw );
				// falls through
			case 15:
				if ( param == 0 )
				{
					drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, draw && !GameScreen.paused );
					return;
				}
				return;
			case 18:
				// Shakes by -2..2 px on each axis with a fresh random offset every frame; nothing
				// is drawn while scripted.
				if( !GameScreen.scripted )
				{
					scratch = GameScreen.random.nextInt();
					int jx = x + ( 2 - ( scratch < 0 ? -scratch : scratch ) % 5 );
					scratch = GameScreen.random.nextInt();
					int jy = y + ( 2 - ( scratch < 0 ? -scratch : scratch ) % 5 );
					drawAnim( gn, GameScreen.animSets[ 10 ], jx, jy, 0, 0, 0, true );
					return;
				}
				return;
			case 24:
				if ( pathPos >= 0 )
				{
					// Wheel slot pathPos: values above 100 draw the slot frame under the selection
					// frame, values below 100 draw the slot frame over it plus an item icon, and
					// 100 or more also prints value / 1000 with text 166.
					boolean selected = GameScreen.wheelSelection == pathPos;
					if ( GameScreen.wheelItems[ pathPos ] > 100 )
					{
						GameScreen.animSets[ spriteSet ].drawFrame( gn, 0 + param, x, y, 0, 0, 0 );
					}
					// While wheelState is 4 the selection frame blinks with bit 9 of the clock.
					if ( selected && ( GameScreen.wheelState != 4 || ( System.currentTimeMillis() & 0x200L ) != 0L ) )
					{
						GameScreen.animSets[ spriteSet ].drawFrame( gn, 2, x, y, 0, 0, 0 );
					}
					if ( GameScreen.wheelItems[ pathPos ] < 100 )
					{
						GameScreen.animSets[ spriteSet ].drawFrame( gn, 0 + param, x, y, 0, 0, 0 );
						int group;
						// Item groups below 3 use colour animations 20 to 22; others take a frame
						// number from itemTable.
						if( ( group = ScreenRenderer.findGroup( GameScreen.wheelItems[ pathPos ] ) ) < 3 )
						{
							GameScreen.animSets[ GameScreen.colorAnims[ group + 20 ] ].drawFrame( gn, 0, x, y, 0, 0, 0 );
						}
						else
						{
							GameScreen.animSets[ 2 ].drawFrame( gn, GameScreen.itemTable[ GameScreen.wheelItems[ pathPos ] ][ 1 ], x, y, 0, 0, 0 );
						}
					}
					else
					{
						GameScreen.fontBold.setColor( 0 );
						GameScreen.fontBold.drawString( gn, GameScreen.formatText( 166, "" + ( GameScreen.wheelItems[ pathPos ] / 1000 ) ), x + 1, y + 1, 3 );
					}
					if ( selected && GameScreen.wheelState != 1 && !GameScreen.stopped )
					{
						// Bob is 3 * cos(pulse / 2 degrees) >> 12, i.e. -3..3 px; the arrow sits
						// 40 px above the cannon when wheelAngle is past 180 degrees and 40 px
						// below otherwise, or fixed at (64, 40) in mode 9.
						int bob = 3 * AnimSet.sin( 90 - ( GameScreen.pulse >> 1 ) ) >> 12;
						int ex = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ] + 2048 >> 12;
						int ey = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ] + 2048 >> 12;
						if ( GameScreen.wheelAngle > 737280 ) { ey -= 40; scratch = 0; }
						else { ey += 40; scratch = 1; }
						if ( GameScreen.gameMode == 9 ) { ex = 64; ey = 40; scratch = 0; }
						GameScreen.animSets[ 29 ].drawFrame( gn, scratch, ex, ey - bob, 0, 0, 0 );
						return;
					}
					return;
				}
				// A slot with negative pathPos is a free-standing prize showing angle / 1000.
				GameScreen.animSets[ spriteSet ].drawFrame( gn, 0 + param, x, y, 0, 0, 0 );
				GameScreen.fontBold.setColor( 0 );
				GameScreen.fontBold.drawString( gn, GameScreen.formatText( 166, "" + ( angle / 1000 ) ), x + 1, y + 1, 3 );
				return;
			case 27:
				// Position holds an offset from the owner, so this effect follows the owner as it
				// moves.
				drawAnim( gn, GameScreen.animSets[ spriteSet ], x + ( owner.position[ 0 ] + 2048 >> 12 ), y + ( owner.position[ 1 ] + 2048 >> 12 ), 0, 0, 0, draw );
				return;
			case 30:
			case 42:
			case 50:
				// These stop animating while paused as well as while stopped.
				draw = draw && !GameScreen.paused;
				GameScreen.animSets[ spriteSet ].setColor( variant );
				break;
			case 32:
				{
					// Animates only when extra is set or sequence 3 is playing; otherwise it holds
					// its frame.
					boolean animate = extra != 0 || sequence == 3;
					drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, animate );
					return;
				}
			case 36:
				GameScreen.animSets[ spriteSet ].setColor( variant );
				GameScreen.animSets[ spriteSet ].drawFrame( gn, 2, x, y, 0, 0, 0 );
				return;
			case 37:
				{
					int rot = angle;
					int index = 0;
					AnimSet lb = GameScreen.animSets[ spriteSet ];
					// Four arms 90 degrees apart, in two colours, grown outward in 4.5 px steps
					// (18432) and turning 20 degrees (81920) per step, from the centre to
					// ringRadius.
					while( index < GameScreen.ringRadius )
					{
						// Frame 0 for the inner half and 1 for the outer: with ringRadius 40960
						// the steps at 0, 18432 and 36864 give frames 0, 0 and 1.
						int ani = ( index << 1 ) / GameScreen.ringRadius;
						// index is fixed point, so the product is shifted twice: once for the
						// 4096-scaled sine and once to get pixels.
						int x2 = (int) ( (long) index * AnimSet.sin( rot + 2048 >> 12 ) >> 12 ) >> 12;
						int y2 = (int) ( (long) index * AnimSet.sin( 90 - ( rot + 2048 >> 12 ) ) >> 12 ) >> 12;
						lb.setColor( 1 );
						lb.drawFrame( gn, ani, x + x2, y + y2, 0, 0, 0 );
						lb.drawFrame( gn, ani, x - x2, y - y2, 0, 0, 0 );
						lb.setColor( 2 );
						// (-y2, x2) and (y2, -x2) are the first arm turned by 90 degrees each way.
						lb.drawFrame( gn, ani, x - y2, y + x2, 0, 0, 0 );
						lb.drawFrame( gn, ani, x + y2, y - x2, 0, 0, 0 );
						index += 18432;
						rot += 81920;
					}
					return;
				}
			case 39:
				// Result row: the label text at x 12 and the value at x 116, with variant choosing
				// fonts and format; variant 3 shows value/par unless gameType is 1.
				if( variant <= 1 )
				{
					if( variant == 1 )
					{
						GameScreen.fontBold.drawString( gn, GameScreen.strings[ velocity[ 0 ] ], 12, y, 6 );
					}
					else
					{
						GameScreen.fontBody.drawString( gn, GameScreen.strings[ velocity[ 0 ] ], 12, y, 6 );
					}
					GameScreen.fontBold.setColor( variant == 0 ? 0 : 1 );
					GameScreen.fontBold.drawString( gn, GameScreen.numberText( velocity[ 1 ] ), 116, y, 10 );
					return;
				}
				if( variant == 2 )
				{
					GameScreen.fontBody.drawString( gn, GameScreen.strings[ velocity[ 0 ] ], 12, y, 6 );
					GameScreen.fontTitle.drawString( gn, GameScreen.strings[ velocity[ 1 ] ], 116, y, 10 );
					return;
				}
				if( variant == 3 )
				{
					GameScreen.fontBody.drawString( gn, GameScreen.strings[ velocity[ 0 ] ], 12, y, 6 );
					GameScreen.fontBold.setColor( 0 );
					if( GameScreen.gameType == 1 )
					{
						GameScreen.fontBold.drawString( gn, GameScreen.scoreText( velocity[ 1 ] ), 116, y, 10 );
						return;
					}
					GameScreen.fontBold.drawString( gn, GameScreen.scoreText( velocity[ 1 ] ) + "/" + GameScreen.scoreText( extra ), 116, y, 10 );
					return;
				}
				if( variant == 4 )
				{
					GameScreen.fontBold.setColor( 0 );
					GameScreen.fontBold.drawString( gn, GameScreen.strings[ velocity[ 0 ] ], 12, y, 6 );
					GameScreen.fontBold.setColor( 1 );
					GameScreen.fontBold.drawString( gn, GameScreen.scoreText( velocity[ 1 ] ), 116, y, 10 );
					return;
				}
				return;
			case 43:
				GameScreen.animSets[ 28 ].drawFrame( gn, 0, x, y, 0, 0, 0 );
				return;
			case 58:
				if( !GameScreen.overlayActive )
				{
					// Cursor: variant 1 resets its sequence to 0; other variants bob by 4 *
					// cos(elapsed / 4 degrees) px, shifted up 2 px.
					if( variant == 1 )
					{
						sequence = 0;
					}
					else
					{
						scratch = 4 * AnimSet.sin( 90 - ( (int) ( GameScreen.currentTime - GameScreen.startTime ) >> 2 ) ) >> 12;
						y += -2 + scratch;
					}
					drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, draw );
					return;
				}
				return;
			case 60:
				{
					// Knob x moves 13 px across the slider range; sliderCount must be at least 2
					// or the division fails.
					int sx = x + 13 * GameScreen.sliderValue / ( GameScreen.sliderCount - 1 );
					drawAnim( gn, GameScreen.animSets[ spriteSet ], sx, y, 0, 0, 0, GameScreen.screenState == 3 );
					return;
				}
			case 67:
				// Up to four markers spaced 25 px apart from x 13; a pathPos of 4 or more draws
				// nothing.
				scratch = 4;
				if( pathPos < scratch )
				{
					int tx = 13 + 25 * pathPos;
					drawAnim( gn, GameScreen.animSets[ spriteSet ], tx, y, 0, 0, 0, draw );
					return;
				}
				return;
			case 98:
				if( GameScreen.hudVisible ) {
					int l = param;
					// Params 1 to 5 hand off to ScreenRenderer.drawSprites while the HUD is shown.
					if( l == 1 || l == 2 || l == 3 || l == 4 || l == 5 ) ScreenRenderer.drawSprites( gn );
					return;
				}
				return;
			case 100:
				// Scales the position by 2184/4096 (about 0.53) in x and 1638/4096 (0.4) in y
				// before drawing the large sprite.
				GameScreen.largeSprites.drawFrame( gn, param, (int) ( x * 2184L >> 12 ), (int) ( y * 1638L >> 12 ), 0, 0, 0 );
				return;
			default:
				return;
		}
		// Shared drawing for the cases that broke out of the switch.
		drawAnim( gn, GameScreen.animSets[ spriteSet ], x, y, 0, 0, 0, draw );
	}

	/**
	 * Advances one object by type for this frame; cases that break reach cooldown = 0 at the end,
	 * which gets the object unlinked on the next pass.
	 */
	private void update()
	{
		final boolean canUpdate = !GameScreen.stopped;
		switch (type) {

			case 1:
				// A scripted pause with the wheel idle hides the cannon.
				if ( GameScreen.scripted && GameScreen.paused && GameScreen.wheelState == 0 )
					visible = false;
				// The cannon updates its helper (linked in no list) while the helper's cooldown is
				// still -1.
				if ( owner.cooldown == -1 )
				{
					owner.update();
				}
				if( GameScreen.gameMode == 9 ) {

					// Mode 9 intro: the first call aims the cannon at (64, 80) px at 250 px per
					// 1024 time units and sets pathPos -1 to mean moving.
					if( velocity[ 0 ] == 0 && velocity[ 1 ] == 0 && pathPos == 0 )
					{
						velocity[ 0 ] = 262144 - position[ 0 ];
						velocity[ 1 ] = 327680 - position[ 1 ];
						AnimSet.normalize( velocity );
						AnimSet.scale( velocity, 1024000 );
						pathPos = -1;
						return;
					}
					// Keeps moving while either axis's velocity sign still matches the sign of the
					// remaining distance; once both have flipped (passed the target) it snaps
					// there below.
					if( velocity[ 0 ] != 0 && ( velocity[ 0 ] < 0 ? -1 : 1 ) == ( 262144 - position[ 0 ] < 0 ? -1 : 1 )
							|| velocity[ 1 ] != 0 && ( velocity[ 1 ] < 0 ? -1 : 1 ) == ( 327680 - position[ 1 ] < 0 ? -1 : 1 )
							|| pathPos != -1 )
					{
						if( pathPos == -1 )
						{
							position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
							position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
							return;
						}
						return;
					}
					// Only the local cannon stays shown after the intro; pathPos -2 hides the
					// others in draw.
					if( variant == GameScreen.localPlayer )
					{
						pathPos = 0;
					}
					else
					{
						pathPos = -2;
					}
					position[ 0 ] = 262144;
					position[ 1 ] = 327680;
					return;
				}
				if ( variant == GameScreen.localPlayer && canUpdate && !GameScreen.paused )
				{
					// turnTimer grows only for the local player while running and unpaused; draw
					// shows the loaded ball once it reaches turnLimit.
					GameScreen.turnTimer += GameScreen.frameDelta;
					if( !GameScreen.scripted && GameScreen.activeEffect == -1 && GameScreen.gameMode == 6 )
					{
						// Each time playTime crosses a multiple of 1024, the next of 30 history
						// entries (two ints each) is selected, wrapping to 0, and cleared.
						int prevSecond = GameScreen.playTime >> 10;
						GameScreen.playTime += GameScreen.frameDelta;
						if ( prevSecond != GameScreen.playTime >> 10 )
						{
							if ( ++GameScreen.historyIndex >= 30 ) { GameScreen.historyIndex = 0; }
							GameScreen.history[ GameScreen.historyIndex << 1 ] = 0;
							GameScreen.history[ ( GameScreen.historyIndex << 1 ) + 1 ] = 0;
							return;
						}
						return;
					}
				}
				return;

			case 2:
				// The marker shows only for other players, never before tutorial step 12, and only
				// in modes 4, 5 and 6.
				visible = variant != GameScreen.localPlayer;
				if ( GameScreen.tutorialActive && GameScreen.tutorialStep <= 11 )
				{
					visible = false;
				}
				if( GameScreen.gameMode != 6 && GameScreen.gameMode != 4 && GameScreen.gameMode != 5 )
				{
					visible = false;
					return;
				}
				return;
			case 3:
				if ( ( flags & 1 ) != 0 )
				{
					// Beam shots (9, 10, 11) raise beamInUse each pass; updateAll clears it just
					// before list 6 is updated.
					if( param == 9 || param == 10 || param == 11 ) GameScreen.beamInUse = true;
					if ( !GameScreen.paused )
					{
						boolean pierce = param == 10 && GameScreen.piercing;
						// Margin 40 is passed for the bounds test; param 10 shots may pierce when
						// GameScreen.piercing is set.
						if ( BitmapFont.shotOutOfBounds( position, velocity, 40, pierce ) )
						{
							cooldown = 0;
							// Leaving the screen ends a beam shot's timer, and param 9 also resets
							// beamRadius.
							if( param == 9 || param == 10 )
							{
								GameScreen.beamTimer = 0;
								if( param == 9 ) { GameScreen.beamRadius = 0; }
							}
						}
						else
						{
							if( param == 10 && GameScreen.fireTrail ) {
								Sprite s = new Sprite( (byte)34, position[ 0 ], position[ 1 ], (byte)8 );
								s.startAnim( 9, false );
							}
							int hitPlayer = -1;
							// Ordinary shots first test the shield alone (first = true) at a 5 px
							// radius, and only when no power charges remain; a hit spawns a burn,
							// sets hitTimer 500 and breaks out of the switch, whose tail gives the
							// shot cooldown 0.
							if ( param != 10 && param != 9 && param != 11 ) {
								if( GameScreen.shield != null && GameScreen.powerCharges == 0
										&& ( scratch = findBlocker( GameScreen.shield, 20480, true, false ) ) > 0 )
								{
									Sprite burn = new Sprite( (byte)7, position[ 0 ], position[ 1 ], (byte)8 );
									burn.spriteSet = 9;
									burn.startAnim( 1, false );
									GameScreen.hitTimer = 500;
									break;
								}
								// Then every cannon in list 3 except the local one is tested at an
								// 8 px radius; the hit cannon's variant (player index) comes back.
								hitPlayer = findBlocker( lists[ 3 ], 32768, false, true );
							}
							if ( hitPlayer >= 0 )
							{
								// A cannon hit during tutorial steps up to 11 does nothing and the
								// shot flies on.
								if( !GameScreen.tutorialActive || GameScreen.tutorialStep > 11 )
								{
									// The shot's colour is pushed to ScreenRenderer.pushValue; for
									// a non-local cannon, its aim is turned toward the chain's
									// tail ball, or the path start if there is none.
									ScreenRenderer.pushValue( param );
									int target = hitPlayer;
									if ( hitPlayer != GameScreen.localPlayer )
									{
										BitmapFont.resetAim( false );
										Sprite sl;
										if ( ( sl = GameScreen.chainTail( lists[ 4 ], true ) ) != null )
										{
											AnimSet.copy( GameScreen.tempVec, sl.position );
										}
										else
										{
											BitmapFont.pathPoint( 0, GameScreen.tempVec );
										}
										int gx = GameScreen.tempVec[ 0 ] - GameScreen.cannons[ target ].position[ 0 ];
										int gy = GameScreen.tempVec[ 1 ] - GameScreen.cannons[ target ].position[ 1 ];
										BitmapFont.setAim( target, GameScreen.tmpInt = AnimSet.atan2( gy, gx ) );
									}
									cooldown = 0;
								}
							}
							else
							{
								// Stationary beam and bomb shots (velocity zero) and the other
								// beam kinds each use their own findCollision mode and radius; any
								// other shot uses mode 1 with a radius of one ball (21400, about
								// 5.2 px).
								Sprite sl = null;
								if ( param == 9 && velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
								{
									// beamRadius 1 is the trigger: it grows to 85600, starts
									// effect 27 with no end time and hides the shot.
									if ( GameScreen.beamRadius == 1 && visible )
									{
										GameScreen.beamRadius = 85600;
										GameScreen.activeEffect = 27;
										GameScreen.effectTimer = -1;
										visible = false;
									}
									if ( GameScreen.activeEffect == 27 ) {
										sl = findCollision( 9, GameScreen.beamRadius );
									}
								}
								else if ( param == 13 && velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
								{
									sl = findCollision( 13, 171200 );
								}
								else if ( param == 10 )
								{
									sl = findCollision( 10, 42800 );
								}
								else if ( param == 11 )
								{
									sl = findCollision( 16, 10700 );
								}
								else if( ( sl = findCollision( 1, 21400 ) ) != null )
								{
									if( param == 9 ) { BitmapFont.playSound( 32 ); }
									else BitmapFont.playSound( 19 );
								}
								// A stationary param 13 shot checks once and leaves the shot list;
								// param 9 stays until effect 27 has ended.
								if ( param == 13 && velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
								{
									unlink( this, 6 );
									flags &= ~1;
								}
								if ( param == 9 && velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
								{
									if ( GameScreen.activeEffect != 27 )
									{
										unlink( this, 6 );
									}
									if ( visible ) visible = false;
								}
								// Balls already marked as part of a match (0x40) cannot be hit
								// again.
								if ( sl != null && ( sl.flags & 0x40 ) == 0 )
								{
									// Param 9 shots, and param 13 shots that hit a plain ball,
									// take the else branch: they stop dead and start their effect.
									if( param != 9 && ( param != 13 || sl.param >= 9 ) )
									{
										if ( param == 11 && sl.param != 14 && sl.param != 18 && sl.param != 19 )
										{
											Sprite spr;
											( spr = new Sprite( (byte)32, sl.position[ 0 ], sl.position[ 1 ], (byte)5, (byte)1 ) ).startAnim( 2, false );
											spr.variant = 0;
											spr.owner = sl;
											spr.param = sl.param;
											spr.flags = sl.flags;
											spr.pathPos = pathPos;
											if ( ( sl.flags & 0x2000000 ) != 0 )
											{
												GameScreen.specialsDestroyed++;
											}
											sl.param = 16;
											sl.owner = spr;
											if ( GameScreen.effectsEnabled ) {
												BitmapFont.isMultiplayer();
											}
											unlink( this, 6 );
										}
										else if ( sl.param == 16 )
										{
											// A shot hitting a param 16 ball vanishes and scores
											// its run via calcScore.
											visible = false;
											unlink( this, 6 );
											sl.calcScore();
										}
										else if( sl.param != 14 && sl.param != 18 && sl.param != 19 && sl.param < 20 && ( sl.flags & 0x2000000 ) == 0 )
										{
											// If the hit ball is part of an unfinished roll-in
											// (flag 8 or 4), the roll-in is finished first and the
											// settled ball checked for a match.
											Sprite l1spr = null;
											if( ( sl.flags & 8 ) != 0 )
											{
												ScreenRenderer.attachTo( sl.owner, sl );
												l1spr = sl;
											}
											if( ( sl.flags & 4 ) != 0 )
											{
												if( sl.next != null && sl.next.owner == sl ) {
													l1spr = sl.next;
												}
												else {
													l1spr = sl.prev;
												}
												ScreenRenderer.attachTo( sl, l1spr );
											}
											if ( l1spr != null )
											{
												Sprite table[] = new Sprite[ 2 ];
												boolean b;
												// A run of at least minMatch, or a param 12 ball, is
												// marked 0x40 and the shot keeps flying this frame
												// instead of joining.
												if( ScreenRenderer.collectBounds( l1spr, table ) < GameScreen.minMatch && l1spr.param != 12 )
												{
													b = false;
												}
												else
												{
													for( Sprite temp = table[ 0 ]; temp != table[ 1 ].next; temp = temp.next )
													{
														temp.flags |= 0x40;
													}
													b = true;
												}
												if ( b )
												{
													recordTrail();
													return;
												}
											}
											// The shot becomes a chain ball: unlink clears its
											// list links and sets 0x400, which is cleared again
											// below, so the order of these steps matters.
											unlink( this, 6 );
											flags &= ~1;

											Sprite me = this;
											Sprite enemySpr = sl;
											int tempPath = me.pathPos;
											// pathPos 0 and flag 8 mark it as rolling in around
											// the hit ball, which gets flag 4 and becomes its
											// owner.
											me.pathPos = 0;
											me.flags |= 8;
											me.flags &= ~0x0400;
											enemySpr.flags |= 4;
											me.owner = enemySpr;
											// velocity is borrowed to hold the path tangent at the
											// hit ball.
											BitmapFont.pathTangent( enemySpr.pathPos, me.velocity );
											int[] pt = new int[ 2 ];
											pt[ 0 ] = me.position[ 0 ] - enemySpr.position[ 0 ];
											pt[ 1 ] = me.position[ 1 ] - enemySpr.position[ 1 ];
											int temp1 = AnimSet.atan2( me.velocity[ 1 ], me.velocity[ 0 ] );

											// The hit ball's angle is the impact direction
											// relative to the tangent, folded into -180..180
											// degrees: 190 degrees becomes (190 - 360) % 360 =
											// -170.
											enemySpr.angle = AnimSet.atan2( pt[ 1 ], pt[ 0 ] ) - temp1;
											if( ( enemySpr.angle < 0 ? -enemySpr.angle : enemySpr.angle ) > 737280 )
											{
												if( enemySpr.angle > 0 ) enemySpr.angle = ( enemySpr.angle - 1474560 ) % 1474560;
												else enemySpr.angle = ( enemySpr.angle + 1474560 ) % 1474560;
											}
											// The sign of the cross product of offset and tangent
											// decides whether the new ball links in after or
											// before the hit ball.
											GameScreen.tmpInt = AnimSet.cross( pt, me.velocity );

											me.velocity[ 0 ] = 0;
											me.velocity[ 1 ] = 0;
											// velocity[1] keeps the shot's previous pathPos, which
											// remove and activate later pass on through
											// velocity[1].
											me.velocity[ 1 ] = tempPath;
											// the side of the hit ball decides whether to link in after or before it
											if( GameScreen.tmpInt >= 0 )
											{
												me.next = enemySpr.next;
												me.prev = enemySpr;
												if( enemySpr.next != null ) { enemySpr.next.prev = me; }
												enemySpr.next = me;
												// Linked after: the new ball inherits the hit ball's
												// join state and the hit ball is marked joined to
												// it.
												me.extra = enemySpr.extra;
												enemySpr.extra = 1;
											}
											else
											{
												me.prev = enemySpr.prev;
												me.next = enemySpr;
												if( enemySpr.prev != null ) { enemySpr.prev.next = me; }
												else lists[ 4 ] = me;
												enemySpr.prev = me;
												// Linked before: the new ball takes over the hit
												// ball's rolling speed and becomes the list head if
												// the hit ball was.
												me.velocity[ 0 ] = enemySpr.velocity[ 0 ];
												enemySpr.velocity[ 0 ] = 0;
												me.extra = 1;
											}

											// With the magnet active a match is tried at once;
											// otherwise a type 27 effect is placed at half the
											// offset from the hit ball and follows it.
											if( GameScreen.magnetTimer <= 0 || !ScreenRenderer.tryJoin( this, false ) )
											{
												Sprite dart;
												( dart = new Sprite( (byte)27, position[ 0 ] - sl.position[ 0 ] >> 1, position[ 1 ] - sl.position[ 1 ] >> 1, (byte)8 ) ).owner = sl;
											}
										}
										else
										{
											// Specials, param 20 and up, or special-flagged balls:
											// the path value is stored and the ball triggers
											// (tryJoin for special-flagged, activate with a type 9
											// effect otherwise).
											if( sl.param != 14 && sl.param != 18 && sl.param != 19 )
											{
												sl.velocity[ 1 ] = pathPos;
												if ( ( sl.flags & 0x2000000 ) != 0 )
												{
													ScreenRenderer.tryJoin( sl, true );
												}
												else
												{
													sl.activate( 9, 0 );
												}
											}
											// Shots other than beams stop here: they leave list 6,
											// score unless the ball was 18 or 19, and leave a burn
											// carrying their flags.
											if ( param != 9 && param != 10 )
											{
												unlink( this, 6 );
												if( sl.param != 18 && sl.param != 19 ) BitmapFont.addScore( param, 1, 0, 0, pathPos );
												Sprite burn;
												( burn = new Sprite( (byte)9, position[ 0 ], position[ 1 ], (byte)8 ) ).flags = flags;
												burn.startAnim( 0, false );
												flags &= ~1;
											}
										}
									}
									else
									{
										velocity[ 0 ] = 0;
										velocity[ 1 ] = 0;
										if ( param == 13 )
										{
											GameScreen.effectColor = sl.param;
											GameScreen.activeEffect = 11;
											GameScreen.effectFlags |= 1;
											GameScreen.effectTimer = GameScreen.itemTable[ 11 ][ 2 ];
											GameScreen.effectPhase = 0;
										}
										if ( param == 9 ) { new Sprite( (byte)40, position[ 0 ], position[ 1 ], (byte)8 ); }
									}
								}
							}
						}
						// The trail is recorded after the checks, so the next frame sweeps from
						// this position.
						recordTrail();
						return;
					}
					return;
				}
				// Chain-ball logic, skipped once the ball has been unlinked.
				if( ( flags & 0x400 ) == 0 )
				{
					// A special ball reverts to a plain looping ball when specialTimer reaches 0,
					// and the timer restarts at 5000.
					if( ( flags & 0x2000000 ) != 0 && GameScreen.specialTimer == 0 )
					{
						flags &= ~0x2000000;
						startAnim( 0, true );
						GameScreen.specialTimer = 5000;
						GameScreen.specialActive = false;
						GameScreen.powerFlags[ 1 ] = false;
					}
					else if( param == 14 && pathPos != GameScreen.bombPos )
					{
						// A bomb ball (param 14) is pinned to bombPos.
						pathPos = GameScreen.bombPos;
						BitmapFont.pathPoint( pathPos, position );
					}
					// Touch test with the next ball, one ball diameter apart: 45946 of path is
					// about 11.2 px, and 515389 is that distance squared in fixed point.
					if( ( extra == 0 || extra == 2 ) && next != null )
					{
						boolean b = false;
						// With neither ball rolling in, the gap is compared along the path.
						if ( ( flags & 8 ) == 0 && ( next.flags & 8 ) == 0 )
						{
							if ( ( scratch = next.pathPos - pathPos ) <= 45946 )
							{
								b = true;
							}
						}
						else if ( ( scratch = ( scratch = ( next.flags & 8 ) == 0 ? next.pathPos : next.next.pathPos )
								- ( ( flags & 8 ) == 0 ? pathPos : prev.pathPos ) ) < 45946 )
						{
							// If either is rolling in, the settled neighbour's pathPos stands in;
							// on the path the straight-line squared distance decides, and before
							// the path start the path gap does.
							if( pathPos >= 0 )
							{
								int l0 = position[ 0 ] - next.position[ 0 ];
								int l1 = position[ 1 ] - next.position[ 1 ];
								if ( ( scratch = (int) ( (long) l0 * l0 >> 12 ) + (int) ( (long) l1 * l1 >> 12 ) ) <= 515389 )
								{
									b = true;
								}
							}
							else if ( scratch <= 45946 )
							{
								b = true;
							}
						}

						if( b )
						{
							GameScreen.chainFlags |= 1;

							// Touching a bomb: the ball snaps to the bomb if past it, explodes
							// with a type 20 effect, and every ball behind it that had overrun the
							// bomb is removed.
							if ( next.param == 14 ) {
								if( pathPos > next.pathPos ) {
									pathPos = next.pathPos;
									position[ 0 ] = next.position[ 0 ];
									position[ 1 ] = next.position[ 1 ];
								}
								remove( 20, 0 );
								BitmapFont.playSound( 27 );
								for( Sprite temp = prev; temp != null && temp.pathPos > next.pathPos; temp = temp.prev )
								{
									temp.remove( -1, -1 );
								}
							}
							else if ( param == 14 )
							{
								next.remove( 20, 0 );
								BitmapFont.playSound( 27 );
							}
							else
							{
								// Otherwise the two join; if the next run was rolling backward, a
								// collision sound plays and an effect half a ball ahead follows
								// this ball.
								extra = 1;
								if ( next.velocity[ 0 ] < 0 )
								{
									BitmapFont.playSound( 20 );
									BitmapFont.pathPoint( pathPos + 21400, GameScreen.tempVec );
									Sprite spr;
									( spr = new Sprite( (byte)27, GameScreen.tempVec[ 0 ] - position[ 0 ], GameScreen.tempVec[ 1 ] - position[ 1 ], (byte)8 ) ).owner = this;
								}
								if( ( flags & 8 ) == 0 )
								{
									ScreenRenderer.updateChain( this );
								}
								if ( next != null )
								{
									// Same colour (not 16) sets 0x20, a pending match check run at
									// the end of this update; a different colour clears the packed
									// path value.
									if ( param == next.param && param != 16 )
									{
										flags |= 0x20;
									}
									else
									{
										velocity[ 1 ] = 0;
									}
									// A backward-moving run hands its speed to the head of this
									// run and stops itself.
									if ( next.velocity[ 0 ] < 0 )
									{
										GameScreen.chainHead( this, false ).velocity[ 0 ] = next.velocity[ 0 ];
										next.velocity[ 0 ] = 0;
									}
								}
							}
						}
						else if( next.param == param && param != 16 ) {
							// Not touching but the same colour: extra 2 makes this run pull back
							// toward the next one, except while power type 2 is active.
							int itemType = GameScreen.activePower == 0 ? -1 : GameScreen.activePower >>> 24;
							if( extra != 2 && itemType != 2 ) {
								extra = 2;
							}
						}
					}
					// Only the rear ball of a joined run moves it; the loop below carries the
					// balls joined in front of it.
					if ( prev == null || prev.extra != 1 )
					{
						Sprite sl = this;
						if( !GameScreen.paused )
						{
							int itemType = GameScreen.activePower == 0 ? -1 : GameScreen.activePower >>> 24;
							// pushDistance is used as is when an effect or power type 2 is active.
							int l0 = GameScreen.pushDistance;
							if ( GameScreen.activeEffect < 0 && itemType != 2 )
							{
								// A run behind a pulling ball decelerates by 200 px per 1024 time
								// units each frame.
								if( sl.prev != null && sl.prev.extra != 0 ) {
									if( sl.prev.extra == 2 )
									{
										sl.velocity[ 0 ] -= GameScreen.frameDelta * 819200 >> 10;
									}
								}
								else if ( sl.velocity[ 0 ] != 0 && sl.velocity[ 0 ] < GameScreen.maxSpeed )
								{
									sl.velocity[ 0 ] += 2048000 * GameScreen.frameDelta >> 10;
									if ( sl.prev == null )
									{
										if ( sl.velocity[ 0 ] == 0 ) sl.velocity[ 0 ]++;
										if ( sl.velocity[ 0 ] > GameScreen.maxSpeed ) sl.velocity[ 0 ] = GameScreen.maxSpeed;
									}
									else if ( sl.velocity[ 0 ] > 0 ) sl.velocity[ 0 ] = 0;
								}

								l0 = GameScreen.frameDelta * sl.velocity[ 0 ] >> 10;
								if ( sl.prev == null )
								{
									// In mode 6 the rear run's forward step is scaled by
									// speedFactor with no power, halved by power type 1 and
									// reversed by power type 0.
									if ( GameScreen.gameMode == 6 && l0 > 0 )
									{
										if ( itemType != 0 ) { l0 = (int) ( (long) l0 * GameScreen.speedFactor >> 12 ); }
										if ( itemType == 1 ) { l0 >>= 1; }
										else if ( itemType == 0 )
										{
											l0 = -l0;
										}
									}
								}
								else if ( itemType == 0 && sl.prev.extra == 0 )
								{
									// With power type 0, runs ahead of a free run are pulled back
									// at maxSpeed.
									l0 -= GameScreen.frameDelta * GameScreen.maxSpeed >> 10;
								}
							}
							// A forward push is cancelled if any ball joined into this run has
							// param 16.
							if ( l0 > 0 && !GameScreen.scripted )
							{
								Sprite link = sl;
								while( link != null )
								{
									if ( link.param == 16 )
									{
										l0 = 0;
										link = null;
										continue;
									}
									link = link.extra == 1 ? link.next : null;
								}
							}
							for ( ; sl != null; sl = sl.next )
							{
								// Balls rolling in and bombs are skipped for movement.
								if ( ( sl.flags & 8 ) == 0 && sl.param != 14 )
								{
									if ( l0 != 0 )
									{
										int gap;
										// When pathGap reports extra distance for this step, the
										// ball jumps it in the direction of travel, any roll-in
										// around it is finished, and chainFlags gets 0x10.
										if( ( gap = BitmapFont.pathGap( sl.pathPos, l0 ) ) > 0 )
										{
											if( l0 > 0 )
											{
												sl.pathPos += gap;
											}
											else
											{
												sl.pathPos -= gap;
											}
											if( ( sl.flags & 4 ) != 0 ) {
												ScreenRenderer.attachTo( sl, sl.prev != null && sl.prev.owner == sl ? sl.prev : sl.next );
											}
											GameScreen.chainFlags |= 0x10;
										}
										sl.pathPos += l0;
										// 0x1000 tells draw the ball moved this frame; 0x8000
										// records backward motion.
										sl.flags |= 0x1000;
										if( l0 < 0 ) sl.flags |= 0x8000;
									}
									int pos = sl.position[ 0 ];
									if( !BitmapFont.pathPoint( sl.pathPos, sl.position ) )
									{
										// the chain ran past the end of the path
										Sprite ie = sl;
										boolean exit;
										// exit true marks the chain lost and stops the loop; break
										// clearing skips the removal and carries on; falling
										// through clears the chain from this ball forward.
										outcome:
										{
											clearing:
											{
												if ( !GameScreen.scripted )
												{
													// While an effect runs, or a beam fired within the
													// cooldown, the check is deferred.
													if( GameScreen.activeEffect > 0 )
													{
														break clearing;
													}
													int kind;
													// Power kinds 0 and 2 let the ball pass without
													// consequence.
													if ( GameScreen.activePower != 0 && ( ( kind = GameScreen.activePower >>> 24 ) == 0 || kind == 2 ) )
													{
														exit = false;
														break outcome;
													}
													if ( GameScreen.beamInUse && GameScreen.beamCooldown < 1500 )
													{
														break clearing;
													}
													// A power charge is spent to consume the ball: param
													// 16 scores (or refunds the charge if its owner is
													// already joined), specials above 9 activate, plain
													// balls try a match.
													if( GameScreen.powerCharges > 0 )
													{
														GameScreen.powerCharges--;
														if( ie.param == 16 )
														{
															if( ie.owner.extra == 1 ) {
																GameScreen.powerCharges++;
															}
															else {
																ie.calcScore();
															}
														}
														else if( ie.param > 9 )
														{
															ie.activate( 9, 0 );
														}
														else {
															ScreenRenderer.tryJoin( ie, true );
														}
														exit = true;
														break outcome;
													}
													// With the wheel active the chain is marked lost
													// without clearing.
													if ( GameScreen.wheelState != 0 )
													{
														exit = true;
														break outcome;
													}
													Sprite temp[] = new Sprite[ 2 ];
													Sprite tempStone = null;
													// collectChain returns the run around this ball;
													// walking it backward finds any ball rolling in,
													// pending a match or flagged 0x10.
													int count = ScreenRenderer.collectChain( ie, temp );
													while ( temp[ 1 ] != null && temp[ 1 ].next != temp[ 0 ] )
													{
														if ( ( temp[ 1 ].flags & 8 ) != 0 || ( temp[ 1 ].flags & 0x20 ) != 0 || ( temp[ 1 ].flags & 0x10 ) != 0 )
														{
															tempStone = temp[ 1 ];
														}
														temp[ 1 ] = temp[ 1 ].prev;
													}
													if( tempStone == null && temp[ 0 ].prev != null && temp[ 0 ].prev.param == 12 ) {
														tempStone = temp[ 0 ].prev;
													}
													// If such a ball exists and the run can match
													// (minMatch reached or a param 12 ball), the match
													// is run instead of losing.
													if( tempStone != null && ( count >= GameScreen.minMatch || tempStone.param == 12 ) )
													{
														ScreenRenderer.tryJoin( tempStone, false );
														exit = true;
														break outcome;
													}
													Sprite head;
													// A chain head rolling back, or about to rejoin a
													// same-coloured run behind it, lets the ball pass.
													if ( ( head = GameScreen.chainHead( ie, false ) ).velocity[ 0 ] < 0
															|| head.prev != null && head.prev.param != 16 && head.prev.param == head.param )
													{
														exit = false;
														break outcome;
													}
													Sprite ts = lists[ 4 ];
													int tempLive = 0;
													for ( ; ts != null; ts = ts.next )
													{
														tempLive |= ts.flags;
													}
													// Any ball in the chain still settling or pending
													// (flags 8, 0x10, 0x20) defers the loss.
													if ( ( tempLive & 0x38 ) != 0 )
													{
														break clearing;
													}
												}
												Sprite s2 = GameScreen.chainTail( ie, true );
												while ( s2 != ie )
												{
													if ( ( s2 = s2.prev ).next.param == 16 && s2.next.owner != null )
													{
														s2.next.owner.cooldown = 0;
													}
													unlink( s2.next, 4 );
												}
												if ( ie.param == 16 && ie.owner != null )
												{
													ie.owner.cooldown = 0;
												}
												unlink( ie, 4 );
												if( !GameScreen.levelEnding )
												{
													ScreenRenderer.startLevel( GameScreen.gameType == 1 );
												}
											}
											exit = false;
										}
										if( exit )
										{
											GameScreen.chainLost = true;
											break;
										}
									}
									// direction is 1 after moving left and -1 after moving right,
									// so the rolling animation follows the motion; params 18 and
									// 19 keep theirs.
									if ( sl.param != 18 && sl.param != 19 && pos != sl.position[ 0 ] )
									{
										if ( pos > sl.position[ 0 ] )
										{
											sl.direction = 1;
										}
										else
										{
											sl.direction = -1;
										}
									}
								}

								if( sl.next == null )
								{
									// When the front ball is still before the path start,
									// pushDistance becomes its distance to the start and the pool
									// is reset when that push begins.
									if( ( sl.flags & 8 ) == 0 && sl.pathPos < 0 )
									{
										if ( GameScreen.pushDistance == 0 )
										{
											ScreenRenderer.resetPool();
										}
										GameScreen.pushDistance = sl.pathPos < 0 ? -sl.pathPos : sl.pathPos;
									}
									else
									{
										GameScreen.pushDistance = 0;
									}

									// Once the front ball passes the start of the first segment,
									// unlockItem may place markers 6 px above its ends or middle;
									// segment values are shifted by 2 and 12 into path units (one
									// unit is 4 px).
									if ( GameScreen.pathSegments.length > 0 && sl.pathPos > GameScreen.pathSegments[ 0 ][ 0 ] )
									{
										if( GameScreen.pathSegments[ 0 ][ 2 ] == 2 )
										{
											if ( ScreenRenderer.unlockItem( 34, 307 ) )
											{
												BitmapFont.pathPoint( GameScreen.pathSegments[ 0 ][ 0 ] - 1 << 2 << 12, GameScreen.tempVec );
												new Sprite( (byte)66, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ] - 24576, (byte)9, (byte)1 );
												BitmapFont.pathPoint( GameScreen.pathSegments[ 0 ][ 1 ] << 2 << 12, GameScreen.tempVec );
												new Sprite( (byte)66, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ] - 24576, (byte)9, (byte)1 );
											}
										}
										else if ( GameScreen.pathSegments[ 0 ][ 2 ] == 3 )
										{
											if ( ScreenRenderer.unlockItem( 30, 303 ) )
											{
												BitmapFont.pathPoint( GameScreen.pathSegments[ 0 ][ 0 ] + GameScreen.pathSegments[ 0 ][ 1 ] << 2 << 12 >> 1, GameScreen.tempVec );
												new Sprite( (byte)66, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ] - 24576, (byte)9, (byte)1 );
											}
										}
										else if( GameScreen.pathSegments[ 0 ][ 2 ] == 1 && ScreenRenderer.unlockItem( 31, 303 ) )
										{
											BitmapFont.pathPoint( GameScreen.pathSegments[ 0 ][ 0 ] << 2 << 12, GameScreen.tempVec );
											new Sprite( (byte)66, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ] - 24576, (byte)9, (byte)1 );
											BitmapFont.pathPoint( GameScreen.pathSegments[ 0 ][ 1 ] << 2 << 12, GameScreen.tempVec );
											new Sprite( (byte)66, GameScreen.tempVec[ 0 ], GameScreen.tempVec[ 1 ] - 24576, (byte)9, (byte)1 );
										}
									}
								}
								// This ball has a ball rolling in around it; s2 is that ball,
								// ahead when it is the next link.
								if ( ( sl.flags & 4 ) != 0 )
								{
									// a ball still rolling into place around the ball it hit
									boolean ahead = true;
									Sprite s2 = null;
									if( sl.next != null && sl.next.owner == sl )
									{
										ahead = true;
										s2 = sl.next;
									}
									else if( sl.prev != null && sl.prev.owner == sl )
									{
										ahead = false;
										s2 = sl.prev;
									}
									boolean b = false;
									if ( ahead )
									{
										// The angle swings toward 0 (ahead) or toward 180 (behind)
										// at 230 degrees per 1024 time units; within about 28
										// degrees (115007) the roll-in finishes.
										sl.angle -= ( sl.angle < 0 ? -1 : 1 ) * GameScreen.frameDelta * 942080 >> 10;
										if ( ( sl.angle < 0 ? -sl.angle : sl.angle ) < 115007 ) b = true;
									}
									else
									{
										sl.angle += ( sl.angle < 0 ? -1 : 1 ) * GameScreen.frameDelta * 942080 >> 10;
										if ( 737280 - ( sl.angle < 0 ? -sl.angle : sl.angle ) < 115007 ) b = true;
									}
									Sprite stoneRunnerPlayer = null;
									// getOffsetPos puts s2 one ball diameter from this ball at the
									// current angle.
									sl.getOffsetPos( s2.position );
									if ( ahead && s2.next != null )
									{
										Sprite spr = s2.next;
										int steps = 0;
										// If s2 crowds the ball ahead (closer than about 10.45 px,
										// 447226 squared), up to 5 one-pixel steps are probed, and
										// that many px are added to l0 so the balls ahead are
										// pushed forward.
										int tmpPos = spr.pathPos + l0;
										int dx = spr.position[ 0 ] - s2.position[ 0 ];
										int dy = spr.position[ 1 ] - s2.position[ 1 ];
										int damn = (int) ( (long) dx * dx >> 12 ) + (int) ( (long) dy * dy >> 12 );
										while( damn < 447226 )
										{
											steps++;
											tmpPos += 4096;
											if( !BitmapFont.pathPoint( tmpPos, GameScreen.tempVec ) )
											{
												break;
											}
											int ex = GameScreen.tempVec[ 0 ] - s2.position[ 0 ];
											int ey = GameScreen.tempVec[ 1 ] - s2.position[ 1 ];
											damn = (int) ( (long) ex * ex >> 12 ) + (int) ( (long) ey * ey >> 12 );
											if( steps == 5 ) break;
										}
										int shift;
										// steps 0 gives -1, meaning no push; otherwise s2 joins
										// the ball it touched.
										if( ( shift = steps == 0 ? -1 : steps << 12 ) >= 0 )
										{
											s2.extra = 1;
											l0 += shift;
											stoneRunnerPlayer = s2.next;
										}
									}
									else if ( !ahead && s2.prev != null )
									{
										// Behind: this ball itself moves forward in 1 px steps, up
										// to 5, until s2 clears the ball before it.
										Sprite pv = s2.prev;
										int steps = 0;
										int dx = s2.position[ 0 ] - pv.position[ 0 ];
										int dy = s2.position[ 1 ] - pv.position[ 1 ];
										int damn = (int) ( (long) dx * dx >> 12 ) + (int) ( (long) dy * dy >> 12 );
										while ( damn < 447226 )
										{
											steps++;
											sl.pathPos += 4096;
											if( !BitmapFont.pathPoint( sl.pathPos, sl.position ) )
											{
												break;
											}
											sl.getOffsetPos( s2.position );
											int ex = s2.position[ 0 ] - pv.position[ 0 ];
											int ey = s2.position[ 1 ] - pv.position[ 1 ];
											damn = (int) ( (long) ex * ex >> 12 ) + (int) ( (long) ey * ey >> 12 );
											if( steps == 5 ) break;
										}
										int shift;
										if( ( shift = steps == 0 ? -1 : steps << 12 ) >= 0 )
										{
											s2.prev.extra = 1;
											l0 += shift;
											stoneRunnerPlayer = s2.prev;
										}
									}
									if( stoneRunnerPlayer != null )
									{
										// Touching a special: a bomb explodes s2, param 16 marks
										// the owners of its run joined, other specials activate
										// and s2 tries a match or is removed.
										if( stoneRunnerPlayer.param >= 9 && stoneRunnerPlayer.param != 18 && stoneRunnerPlayer.param != 19 )
										{
											if( stoneRunnerPlayer.param == 14 )
											{
												s2.remove( 20, 0 );
												BitmapFont.playSound( 27 );
											}
											else if( stoneRunnerPlayer.param == 16 )
											{
												Sprite table[] = new Sprite[ 2 ];
												ScreenRenderer.collectChain( stoneRunnerPlayer, table );
												for( Sprite temp = table[ 0 ]; temp != table[ 1 ].next; temp = temp.next )
												{
													temp.owner.extra = 1;
												}
											}
											else
											{
												stoneRunnerPlayer.activate( 9, 0 );
												if( !ScreenRenderer.tryJoin( s2, false ) )
												{
													s2.remove( -1, -1 );
												}
											}
										}
										if( ( stoneRunnerPlayer.flags & 0x2000000 ) != 0 )
										{
											ScreenRenderer.tryJoin( stoneRunnerPlayer, true );
											if ( ( s2.flags & 0x400 ) == 0 && !ScreenRenderer.tryJoin( s2, false ) )
											{
												s2.remove( -1, -1 );
											}
										}
										// With the magnet active, a plain s2 tries a match at
										// once.
										if( GameScreen.magnetTimer > 0 && s2.param < 9 && ( s2.flags & 0x400 ) == 0 )
										{
											ScreenRenderer.tryJoin( s2, false );
										}
									}
									// Before the path start the roll-in finishes immediately.
									if ( sl.pathPos < 0 )
									{
										b = true;
									}
									if ( b )
									{
										ScreenRenderer.attachTo( sl, s2 );
										// Finishing a roll-in ends this run's loop for the frame.
										break;
									}
								}
								// The run ends at the first ball not joined to the next.
								if ( sl.extra != 1 )
								{
									break;
								}
							}
						}
					}
					// Path flags are recomputed every frame from the cells one ball radius behind
					// and ahead (one cell is 1 << 14 of path); a bit is kept only if both cells
					// have it, e.g. pathPos 409600 checks cells 23 and 26.
					flags &= ~0x6002;
					if( ( flags & 8 ) != 0 )
					{
						// A ball rolling in uses its owner's pathPos shifted by the diameter times
						// the sine of the roll angle.
						scratch = owner.pathPos + ( 21400 * AnimSet.sin( owner.angle + 2048 >> 12 ) >> 11 );
					}
					else
					{
						scratch = pathPos;
					}
					int first = scratch - 21400 >> 14;
					int last = scratch + 21400 >> 14;
					if ( first >= 0 && first < GameScreen.pathFlags.length && last >= 0 && last < GameScreen.pathFlags.length )
					{
						flags |= GameScreen.pathFlags[ first ] & GameScreen.pathFlags[ last ] & 0x6002;
					}

					// 0x20 runs the pending match; 0x10 becomes 0x20, delaying that check by one
					// update.
					if( ( flags & 0x20 ) != 0 )
					{
						flags &= ~0x20;
						ScreenRenderer.tryJoin( this, false );
					}
					if( ( flags & 0x10 ) != 0 )
					{
						flags &= ~0x10;
						flags |= 0x20;
						return;
					}
				}
				return;
			case 27:
				if ( owner != null )
				{
					// Copies the owner's flags so it hides with the owner, then ends like the
					// one-shot effects below.
					flags = owner.flags;
				}
				// falls through
			case 5:
			case 7:
			case 19:
			case 34:
			case 40:
			case 50:
				// One-shot effects end when their animation finishes or their ball is on a hidden
				// cell (flag 2).
				if( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && ( flags & 2 ) == 0 )
				{
					return;
				}
				cooldown = 0;
				return;
			case 8:
				{
					int anim = sequence;
					// param caches the sequence length in fixed point, set on the first update.
					if( param < 0 ) param = GameScreen.animSets[ spriteSet ].frameCount( anim ) << 12;
					// Frame rate in frames per 1024 time units, shifted by 12: 30 when scripted
					// without the spinner, stopped for power type 2.
					if ( GameScreen.scripted && !GameScreen.spinnerActive )
					{
						scratch = 122880;
					}
					else
					{
						int itemType;
						if( ( itemType = GameScreen.activePower == 0 ? -1 : GameScreen.activePower >>> 24 ) == 2 )
						{
							scratch = 0;
						}
						else if( GameScreen.chainProgress < 1638 )
						{
							// Below 1638 progress, the rate rises from 5 to 15: progress 819 gives
							// t = 2048 and 20480 + 20480 = 40960, i.e. 10.
							scratch = (int) ( ( (long) GameScreen.chainProgress << 24 ) / 1638L >> 12 );
							scratch = 20480 - (int) ( -40960L * scratch >> 12 );
						}
						else if ( GameScreen.chainProgress < 3276 )
						{
							scratch = 61440;
						}
						else
						{
							// Above 3276 it climbs from 15 toward 30 over the last 820 units of
							// progress.
							scratch = (int) ( ( (long) ( scratch = GameScreen.chainProgress - 3276 ) << 24 ) / 820L >> 12 );
							scratch = 61440 - (int) ( -61440L * scratch >> 12 );
						}
						// Power type 0 runs the animation backward and type 1 at half speed.
						if( itemType == 0 )
						{
							scratch = -scratch;
						}
						else if( itemType == 1 )
						{
							scratch >>= 1;
						}
					}
					frameTimer += scratch * GameScreen.frameDelta >> 10;
					// Wraps frameTimer into 0..param in both directions, so backward play loops
					// too.
					if ( frameTimer >= param )
					{
						frameTimer -= param;
					}
					if ( frameTimer < 0 )
					{
						frameTimer += param;
					}
					frame = frameTimer >> 12;

					// Switches to sequence 1 while power charges remain and back to 0 otherwise,
					// refreshing the cached length.
					if( GameScreen.powerCharges > 0 )
					{
						if( anim != 1 )
						{
							startAnim( 1, true );
							param = GameScreen.animSets[ spriteSet ].frameCount( 1 ) << 12;
							return;
						}
						return;
					}
					if( anim != 0 )
					{
						startAnim( 0, true );
						param = GameScreen.animSets[ spriteSet ].frameCount( 0 ) << 12;
						return;
					}
					return;
				}
			case 9:
				if ( !isAnimDone( GameScreen.animSets[ spriteSet ] ) )
				{
					// While playing during effect 7 it reports effectFlags 0x10 each frame; when
					// done it falls out to removal.
					if ( GameScreen.activeEffect == 7 )
					{
						GameScreen.effectFlags |= 0x10;
						return;
					}
					return;
				}
				break;
			case 10:
				if ( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && ( flags & 2 ) == 0 )
				{
					// A param -1 effect during effect 4 reports effectFlags 8.
					if ( param == -1 && GameScreen.activeEffect == 4 )
					{
						GameScreen.effectFlags |= 8;
						return;
					}
					return;
				}
				cooldown = 0;
				return;
			case 11:
				cooldown = 0;
				// Removes its owner ball once, then clears the reference so it cannot happen
				// twice.
				if( canUpdate && owner != null )
				{
					BitmapFont.playSound( 27 );
					owner.remove( -1, -1 );
					owner = null;
					return;
				}
				return;
			case 12:
				GameScreen.spritesDrawn = false;
				// In mode 7 the lifetime is pinned to 0, so the label expires on its first moving
				// update.
				if( GameScreen.gameMode == 7 ) frameTimer = 0;
				// Labels with param below 0 (the default) keep moving while paused; those given
				// param 1 stop.
				if ( canUpdate && ( param < 0 || !GameScreen.paused ) )
				{
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
					frameTimer -= GameScreen.frameDelta;
					if ( frameTimer < 0 )
					{
						cooldown = 0;
						// On expiry the owner's back-reference is cleared.
						if ( owner != null )
						{
							owner.owner = null;
							return;
						}
						return;
					}
				}
				return;
			case 13:
				// Runs while its animation plays and the owner is still in the chain.
				if( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && ( owner.flags & 0x400 ) == 0 )
				{
					// On a hidden cell the colour change is applied at once and the effect ends.
					if ( ( flags & 2 ) != 0 )
					{
						cooldown = 0;
						owner.param = param;
						owner.startAnim( 0, true );
						return;
					}
					// Frame code 0 is the moment the owner takes the new colour.
					if ( 0 == getFrameCode( GameScreen.animSets[ spriteSet ] ) )
					{
						owner.param = param;
						owner.startAnim( 0, true );
					}
					position[ 0 ] = owner.position[ 0 ];
					position[ 1 ] = owner.position[ 1 ];
					// During effects 4, 11 and 13 it reports effectFlags 1.
					if ( GameScreen.activeEffect != 4 && GameScreen.activeEffect != 11 && GameScreen.activeEffect != 13 )
					{
						return;
					}
					GameScreen.effectFlags |= 1;
					return;
				}
				cooldown = 0;
				return;
			case 15:
				{
					boolean strike = false;
					if ( canUpdate && !GameScreen.paused )
					{
						// param counts down to 0 while running and unpaused.
						if ( param > 0 )
						{
							param -= GameScreen.frameDelta;
						}
						else
						{
							param = 0;
						}
					}
					// A strike happens at once on a hidden cell, or when the animation reaches
					// frame code 1 while the owner is still in the chain.
					if ( ( flags & 2 ) != 0 )
					{
						cooldown = 0;
						if ( owner != null && ( owner.flags & 0x400 ) == 0 )
						{
							strike = true;
						}
					}
					else if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
					{
						cooldown = 0;
					}
					else if ( owner != null )
					{
						if ( ( owner.flags & 0x400 ) != 0 )
						{
							cooldown = 0;
						}
						else
						{
							GameScreen.effectFlags |= 2;
							position[ 0 ] = owner.position[ 0 ];
							position[ 1 ] = owner.position[ 1 ];
							if ( 1 == getFrameCode( GameScreen.animSets[ spriteSet ] ) )
							{
								strike = true;
							}
						}
					}
					if ( strike && owner != null )
					{
						if ( owner.param == 16 && owner.owner != null )
						{
							owner.owner.cooldown = 0;
						}
						if ( ScreenRenderer.unlockItem( 29, 287 ) )
						{
							// the marker points at the ball from the side away from the screen edge
							if ( position[ 0 ] < 20480 )
							{
								// Marker placed on the screen-ward side: ball left of 5 px puts it
								// to the right, right of 123 px to the left, above 18 px below,
								// otherwise above.
								Sprite marker;
								( marker = new Sprite( (byte)66, position[ 0 ] + 24576, position[ 1 ], (byte)9, (byte)1 ) ).startAnim( 3, true );
							}
							else if ( position[ 0 ] > 503808 )
							{
								Sprite marker;
								( marker = new Sprite( (byte)66, position[ 0 ] - 24576, position[ 1 ], (byte)9, (byte)1 ) ).startAnim( 2, true );
							}
							else if ( position[ 1 ] < 73728 )
							{
								Sprite marker;
								( marker = new Sprite( (byte)66, position[ 0 ], position[ 1 ] + 24576, (byte)9, (byte)1 ) ).startAnim( 1, true );
							}
							else
							{
								new Sprite( (byte)66, position[ 0 ], position[ 1 ] - 24576, (byte)9, (byte)1 );
							}
						}
						owner.remove( -1, -1 );
						owner = null;
						BitmapFont.playSound( 28 );
						return;
					}
					return;
				}
			case 18:
				// Survives only in low-detail mode; otherwise it is removed on its first update.
				if ( !GameScreen.lowDetail )
				{
					break;
				}
				return;
			case 20:
				if ( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && ( flags & 2 ) == 0 )
				{
					// Once per effect (extra becomes 1), at frame code 1, two type 21 objects are
					// spawned 8 px out on opposite sides.
					if ( !GameScreen.resultsShown && getFrameCode( GameScreen.animSets[ spriteSet ] ) == 1 && extra == 0
							&& !GameScreen.lowDetail && !GameScreen.aimLocked )
					{
						extra = 1;
						int dir = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 1474560;
						int spread = 737280;
						for ( int n = 0; n < 2; n++ )
						{
							int ox = (int) ( 32768L * AnimSet.sin( dir + 2048 >> 12 ) >> 12 );
							int oy = (int) ( 32768L * AnimSet.sin( 90 - ( dir + 2048 >> 12 ) ) >> 12 );
							Sprite bug;
							( bug = new Sprite( (byte)21, position[ 0 ] + ox, position[ 1 ] + oy, (byte)10 ) ).param = 21;
							// Their target is (13, 140) px and they start at 350 px per 1024 time
							// units in a random direction.
							bug.angle = 13;
							bug.extra = 140;
							scratch = ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 1474560;
							bug.velocity[ 0 ] = (int) ( 1433600L * AnimSet.sin( scratch + 2048 >> 12 ) >> 12 );
							bug.velocity[ 1 ] = (int) ( 1433600L * AnimSet.sin( 90 - ( scratch + 2048 >> 12 ) ) >> 12 );
							dir = ( dir + spread ) % 1474560;
						}
					}
					return;
				}
				cooldown = 0;
				return;
			case 21:
				{
					// Steers toward (angle, extra) px; within 5 px on both axes, or off screen, it
					// is removed.
					GameScreen.spritesDrawn = false;
					int[] toTarget;
					( toTarget = new int[ 2 ] )[ 0 ] = ( angle << 12 ) - position[ 0 ];
					toTarget[ 1 ] = ( extra << 12 ) - position[ 1 ];
					if ( ( toTarget[ 0 ] < 0 ? -toTarget[ 0 ] : toTarget[ 0 ] ) < 20480 && ( toTarget[ 1 ] < 0 ? -toTarget[ 1 ] : toTarget[ 1 ] ) < 20480
							|| GameScreen.offScreen( position[ 0 ], position[ 1 ], 20480 ) )
					{
						cooldown = 0;
						// Every second escape costs damage(4096), unless piercing is set.
						if ( !GameScreen.piercing && ++GameScreen.escapeCount >= 2 )
						{
							GameScreen.escapeCount = 0;
							BitmapFont.damage( 4096 );
							return;
						}
						return;
					}
					// Adds a 3000 px per 1024 pull toward the target, then renormalises to 350, so
					// the heading turns but the speed stays fixed.
					AnimSet.normalize( toTarget );
					AnimSet.scale( toTarget, 12288000 );
					velocity[ 0 ] += toTarget[ 0 ] * GameScreen.frameDelta >> 10;
					velocity[ 1 ] += toTarget[ 1 ] * GameScreen.frameDelta >> 10;
					AnimSet.normalize( velocity );
					AnimSet.scale( velocity, 1433600 );
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
					return;
				}
			case 23:
				// When its animation finishes it is removed; param 0 signals the special as done.
				if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
				{
					cooldown = 0;
					if ( param == 0 )
					{
						BitmapFont.signalSpecial( true );
						return;
					}
					return;
				}
				// On its first arrival (repeats is -1 from the looping start) it plays 5 more
				// times before finishing; param 1 signals on arrival. Effect 29 holds it in place.
				if ( GameScreen.activeEffect != 29 && moveToward( angle, extra, 0, GameScreen.frameDelta ) && repeats < 0 )
				{
					repeats = 5;
					if ( param == 1 )
					{
						BitmapFont.signalSpecial( false );
						return;
					}
				}
				return;
			case 24:
				visible = true;
				if( pathPos >= 0 )
				{
					int cx = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ];
					int cy = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ];
					// Slot angle is wheelRotation plus slot times 360 / wheelSlots, and the point
					// sits 30 px from the cannon.
					int offset = 1474560 / GameScreen.wheelSlots;
					offset = ( GameScreen.wheelRotation + pathPos * offset ) % 1474560;
					int tx = cx + 30 * AnimSet.sin( offset + 2048 >> 12 );
					int ty = cy + 30 * AnimSet.sin( 90 - ( offset + 2048 >> 12 ) );
					if( extra == 0 )
					{
						// Counts slots still flying in this frame.
						GameScreen.wheelArrivals++;
						if ( velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
						{
							velocity[ 0 ] = tx - position[ 0 ];
							velocity[ 1 ] = ty - position[ 1 ];
							AnimSet.normalize( velocity );
							AnimSet.scale( velocity, 819200 );
						}
						int[] trg = new int[ 2 ];
						// Homes at 200 px per 1024 until within 30 px of the cannon, then sits on
						// its slot (extra 1).
						int tDistance = AnimSet.distance( GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ] - position[ 0 ],
								GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ] - position[ 1 ] );
						if( tDistance < 30 << 12 )
						{
							extra = 1;
							return;
						}
						trg[ 0 ] = tx - position[ 0 ];
						trg[ 1 ] = ty - position[ 1 ];
						AnimSet.normalize( trg );
						AnimSet.scale( trg, 10240000 );
						velocity[ 0 ] += trg[ 0 ] * GameScreen.frameDelta >> 10;
						velocity[ 1 ] += trg[ 1 ] * GameScreen.frameDelta >> 10;
						AnimSet.normalize( velocity );
						AnimSet.scale( velocity, 819200 );
						position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
						position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
						return;
					}
					position[ 0 ] = tx;
					position[ 1 ] = ty;
					return;
				}
				return;
			case 28:
				GameScreen.effectFlags |= 0x40;
				// Shard: speed kept in pathPos slows by 200 px per 1024 time units until below 1
				// px, then it is removed.
				if ( pathPos >= 4096 )
				{
					AnimSet.normalize( velocity );
					AnimSet.scale( velocity, pathPos );
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
					pathPos -= 819200 * GameScreen.frameDelta >> 10;
					return;
				}
				break;
			case 29:
				// Waits pathPos time units, then flies to its centre (extra, angle) and counts as
				// collected on arrival.
				if( pathPos > 0 )
				{
					pathPos -= GameScreen.frameDelta;
					return;
				}
				if( moveToward( extra, angle, 0, GameScreen.frameDelta ) )
				{
					cooldown = 0;
					GameScreen.particlesCollected++;
					return;
				}
				return;
			case 30:
				// Removed once its animation ends, provided no countdown was already running.
				if ( cooldown == -1 && isAnimDone( GameScreen.animSets[ spriteSet ] ) )
				{
					cooldown = 0;
				}
				if( param > 0 && !GameScreen.paused )
				{
					param = 0;
					return;
				}
				return;
			case 31:
				{
					int anim = sequence;
					// Sequence 0 leads into looping sequence 1; a finished sequence 2 removes it.
					if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
					{
						if ( anim == 0 )
						{
							startAnim( 1, true );
							return;
						}
						if ( anim == 2 )
						{
							break;
						}
						return;
					}
					if ( anim == 1 )
					{
						// Rises until y is above 157 px less 15 per riseLevel, then plays sequence
						// 2 once.
						scratch = 643072 - 15 * GameScreen.riseLevel;
						if ( position[ 1 ] < scratch )
						{
							position[ 1 ] = scratch + 2;
							startAnim( 2, false );
							return;
						}
						// Between 133 and 147 px high and more than 3 px from x 13, it steers at
						// 45 degrees toward x 13: 289500 is 100 px divided by the square root of
						// 2.
						if ( position[ 1 ] + 2048 >> 12 < 147 && position[ 1 ] + 2048 >> 12 > 133 && ( 13 - ( position[ 0 ] + 2048 >> 12 ) < 0
								? -( 13 - ( position[ 0 ] + 2048 >> 12 ) ) : 13 - ( position[ 0 ] + 2048 >> 12 ) ) > 3 )
						{
							velocity[ 1 ] = -289500;
							velocity[ 0 ] = ( 13 - ( position[ 0 ] + 2048 >> 12 ) < 0 ? -1 : 1 )
									* ( velocity[ 1 ] < 0 ? -velocity[ 1 ] : velocity[ 1 ] );
						}
						else
						{
							velocity[ 0 ] = 0;
							velocity[ 1 ] = -409600;
						}
						position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
						position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
						return;
					}
					return;
				}
			case 32:
				{
					int anim;
					// Sequence 2 tracks the owner; on finish or frame code 2 it restores the
					// owner's path value and removes the owner.
					if ( ( anim = sequence ) == 2 )
					{
						boolean finished = false;
						if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) || ( flags & 2 ) != 0 )
						{
							cooldown = 0;
							finished = true;
						}
						if ( getFrameCode( GameScreen.animSets[ spriteSet ] ) == 2 )
						{
							finished = true;
						}
						if ( owner != null )
						{
							if ( finished )
							{
								owner.velocity[ 1 ] = pathPos;
								owner.remove( -1, -1 );
								owner = null;
								cooldown = -1;
								BitmapFont.playSound( 27 );
								return;
							}
							position[ 0 ] = owner.position[ 0 ];
							position[ 1 ] = owner.position[ 1 ];
							flags = owner.flags;
							// After stoneTimer passes 10000 it switches to sequence 3.
							if ( GameScreen.stoneTimer > 10000 )
							{
								startAnim( 3, false );
								return;
							}
						}
						return;
					}
					if ( anim == 3 )
					{
						position[ 0 ] = owner.position[ 0 ];
						position[ 1 ] = owner.position[ 1 ];
						flags = owner.flags;
						if ( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && ( flags & 2 ) == 0 )
						{
							return;
						}
						cooldown = 0;
						// Sequence 3 end: extra 0 gives the owner back its original param;
						// otherwise the owner is removed.
						if ( extra == 0 )
						{
							owner.param = param;
							return;
						}
						owner.velocity[ 1 ] = pathPos;
						owner.remove( -1, -1 );
						owner = null;
						return;
					}
					return;
				}
			case 33:
				{
					if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) || ( flags & 2 ) != 0 )
					{
						cooldown = 0;
					}
					if ( sequence == 2 )
					{
						// During effect 27 it freezes on frame code 5; afterwards it resumes.
						if ( GameScreen.activeEffect == 27 )
						{
							if ( getFrameCode( GameScreen.animSets[ spriteSet ] ) == 5 )
							{
								direction = 0;
							}
						}
						else if ( direction == 0 )
						{
							direction = 1;
						}
					}
					// While animating it reports effectFlags 0x20.
					if ( direction != 0 )
					{
						GameScreen.effectFlags |= 0x20;
						return;
					}
					return;
				}
			case 35:
				GameScreen.chainFlags |= 4;
				position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
				// Wave angle is 3.6 degrees per px of x plus param, a period of 100 px; y swings
				// 15 px (61440) around the base in velocity[1].
				scratch = (int) ( ( (long) (int) ( ( position[ 0 ] + param ) * 1474560L >> 12 ) << 24 ) / 409600L >> 12 );
				position[ 1 ] = velocity[ 1 ] + ( 61440 * AnimSet.sin( 90 - ( scratch + 2048 >> 12 ) ) >> 12 );
				// Removed past x 133 px.
				if ( position[ 0 ] > 545688 )
				{
					break;
				}
				return;
			case 36:
				// Rises until within 1 px of height extra, then bursts into 20 shards 18 degrees
				// apart at (angle, extra), each with speed 50 to 249 px per 1024 and a random
				// colour.
				if ( position[ 1 ] - extra < 4096 )
				{
					cooldown = 0;
					for ( int n = 0; n < 20; n++ )
					{
						Sprite shard = new Sprite( (byte)28, angle, extra, (byte)8 );
						int dir = n * 18;
						shard.pathPos = 204800 + ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 819200;
						shard.velocity[ 0 ] = (int) ( (long) shard.pathPos * AnimSet.sin( dir ) >> 12 );
						shard.velocity[ 1 ] = (int) ( (long) shard.pathPos * AnimSet.sin( 90 - dir ) >> 12 );
						shard.variant = (byte)( ( ( scratch = GameScreen.random.nextInt() ) < 0 ? -scratch : scratch ) % 4 );
					}
					GameScreen.effectFlags |= 0x40;
					return;
				}
				position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
				position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
				return;
			case 37:
				if ( GameScreen.charging )
				{
					pathPos = GameScreen.chargePower;
					trailX[ 0 ] = position[ 0 ];
					trailY[ 0 ] = position[ 1 ];
					// While charging, aimAngle is kept within 30 degrees of chargeAngle unless the
					// aim is locked.
					if ( ( ( scratch = GameScreen.angleDiff( GameScreen.chargeAngle, GameScreen.aimAngle ) ) < 0 ? -scratch : scratch ) > 122880
							&& !GameScreen.aimLocked )
					{
						scratch = ( scratch < 0 ? -1 : 1 ) * 122880;
						GameScreen.aimAngle = ( ( GameScreen.aimAngle = GameScreen.chargeAngle + scratch ) + 1474560 ) % 1474560;
						BitmapFont.updateAim();
					}
					// chargeAngle turns toward the aim at a rate proportional to the gap: diff *
					// 80 / 30, so a 30 degree gap turns 80 degrees per 1024 time units.
					scratch = (int) ( ( (long) (int) ( scratch * 327680L >> 12 ) << 24 ) / 122880L >> 12 );
					GameScreen.chargeAngle += scratch * GameScreen.frameDelta >> 10;
					// Radius peaks at 80 px and follows a cosine as the remaining charge time
					// falls below half of chargeTime, a sine before that.
					if ( ( scratch = GameScreen.chargeEnd - GameScreen.beamTimer ) < GameScreen.chargeTime >> 1 )
					{
						scratch = (int) ( ( (long) ( scratch * 180 ) << 24 ) / GameScreen.chargeTime >> 12 );
						scratch = (int) ( 327680L * AnimSet.sin( 90 - ( scratch + 2048 >> 12 ) ) >> 12 );
					}
					else
					{
						scratch = (int) ( ( (long) ( ( scratch - ( GameScreen.chargeTime >> 1 ) ) * 90 ) << 24 )
								/ ( GameScreen.chargeEnd - ( GameScreen.chargeTime >> 1 ) ) >> 12 );
						scratch = (int) ( 327680L * AnimSet.sin( scratch + 2048 >> 12 ) >> 12 );
					}
					GameScreen.chargeRadius = scratch;
					// Spin rate is 200 degrees per 1024 plus 450 scaled by radius / 80 px, e.g.
					// 650 at full radius.
					velocity[ 0 ] = 819200 + (int) ( ( (long) (int) ( GameScreen.chargeRadius * 1843200L >> 12 ) << 24 ) / 327680L >> 12 );
					angle -= velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 0 ] = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ];
					position[ 1 ] = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ];
					position[ 0 ] += (int) ( (long) GameScreen.chargeRadius * AnimSet.sin( GameScreen.chargeAngle + 2048 >> 12 ) >> 12 );
					position[ 1 ] += (int) ( (long) GameScreen.chargeRadius * AnimSet.sin( 90 - ( GameScreen.chargeAngle + 2048 >> 12 ) ) >> 12 );
					// Above 1 px radius the ring sweeps and captures balls (findCollision mode
					// 17).
					if ( GameScreen.chargeRadius > 4096 )
					{
						findCollision( 17, GameScreen.ringRadius );
						return;
					}
					return;
				}
				position[ 0 ] = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ];
				position[ 1 ] = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ];
				angle -= 819200 * GameScreen.frameDelta >> 10;
				// Not charging: the ring grows toward ringTarget at ringSpeed, clamped to it, or
				// shrinks without one and is removed at 1 px or less.
				if ( GameScreen.ringTarget > 0 )
				{
					if ( GameScreen.ringRadius < GameScreen.ringTarget
							&& ( GameScreen.ringRadius += GameScreen.ringSpeed * GameScreen.frameDelta >> 10 ) > GameScreen.ringTarget )
					{
						GameScreen.ringRadius = GameScreen.ringTarget;
						return;
					}
					return;
				}
				if ( GameScreen.ringRadius > 0 )
				{
					GameScreen.ringRadius -= GameScreen.ringSpeed * GameScreen.frameDelta >> 10;
				}
				if ( GameScreen.ringRadius <= 4096 )
				{
					break;
				}
				return;
			case 38:
				{
					// spiral towards the owner
					int dx = owner.position[ 0 ] - position[ 0 ];
					// Velocity is 250 px per 1024 at right angles to the line to the owner, minus
					// four times the vector to the owner; removed once more than about 5.2 px off
					// screen.
					int dy = owner.position[ 1 ] - position[ 1 ];
					velocity[ 0 ] = -dy;
					velocity[ 1 ] = dx;
					AnimSet.normalize( velocity );
					AnimSet.scale( velocity, 1024000 );
					velocity[ 0 ] -= dx << 2;
					velocity[ 1 ] -= dy << 2;
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
					if ( GameScreen.offScreen( position[ 0 ], position[ 1 ], 21400 ) )
					{
						break;
					}
					return;
				}
			case 39:
				// Slides left 10 px per update; once left of about 5.2 px it stops, clears
				// effectFlags 0x100, and lets resultLine advance.
				if ( position[ 0 ] < 21400 && pathPos == 0 )
				{
					GameScreen.effectFlags &= ~0x100;
					GameScreen.resultLine++;
					GameScreen.resultsShown = true;
					pathPos = 1;
					return;
				}
				if ( pathPos == 0 )
				{
					position[ 0 ] -= 40960;
					return;
				}
				return;
			case 41:
				{
					// Sequence 4 orbits the centre kept in velocity at beamRadius; (beamRadius >>
					// 4) * sin >> 8 equals beamRadius * sin >> 12 without overflowing.
					if ( sequence == 4 )
					{
						position[ 0 ] = velocity[ 0 ];
						position[ 1 ] = velocity[ 1 ];
						position[ 0 ] += ( GameScreen.beamRadius >> 4 ) * AnimSet.sin( angle + 2048 >> 12 ) >> 8;
						position[ 1 ] += ( GameScreen.beamRadius >> 4 ) * AnimSet.sin( 90 - ( angle + 2048 >> 12 ) ) >> 8;
						// When the beam timer runs out (or when scripted) it plays sequence 2;
						// when that finishes beamRadius resets and the piece is removed.
						if ( GameScreen.beamTimer > 0 && !GameScreen.scripted )
						{
							return;
						}
						startAnim( 2, false );
						return;
					}
					if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
					{
						GameScreen.beamRadius = 0;
						break;
					}
					return;
				}
			case 42:
				if ( !GameScreen.paused )
				{
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
					if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
					{
						break;
					}
				}
				return;
			case 49:
				// Moves only while animating on screen state 16; otherwise it is removed.
				if ( !isAnimDone( GameScreen.animSets[ spriteSet ] ) && GameScreen.screenState == 16 )
				{
					position[ 0 ] += velocity[ 0 ] * GameScreen.frameDelta >> 10;
					position[ 1 ] += velocity[ 1 ] * GameScreen.frameDelta >> 10;
				}
				else
				{
					cooldown = 0;
				}
				visible = !GameScreen.overlayActive;
				return;
			case 56:
				{
					GameScreen.effectFlags |= 0x800;
					// The owner reference is dropped once the owner has left the chain.
					if ( owner != null && ( owner.flags & 0x400 ) != 0 )
					{
						owner = null;
					}
					int anim;
					if ( ( anim = sequence ) == 0 )
					{
						// Sequence 0 falls to its landing point, then sequence 1 plays.
						if ( moveToward( angle, extra, 0, GameScreen.frameDelta ) )
						{
							startAnim( 1, false );
							return;
						}
						return;
					}
					if ( anim == 1 )
					{
						// At frame code 3 the owner is removed once (param goes from below 0 to
						// 0).
						if ( param < 0 && getFrameCode( GameScreen.animSets[ spriteSet ] ) == 3 )
						{
							param = 0;
							if ( owner != null )
							{
								owner.remove( -1, -1 );
								owner = null;
								BitmapFont.playSound( 32 );
							}
						}
						if ( isAnimDone( GameScreen.animSets[ spriteSet ] ) )
						{
							break;
						}
					}
					return;
				}
			case 58:
				// Menu cursor, removed outside screen state 16.
				if ( GameScreen.screenState == 16 )
				{
					if ( GameScreen.selectedHint == -1 )
					{
						visible = true;
					}
					if ( variant == 1 )
					{
						int index = GameScreen.menuIndex;
						int tx = GameScreen.menuPoints[ index << 1 ];
						int ty = GameScreen.menuPoints[ ( index << 1 ) + 1 ];
						// menuAnim 1 means a new target: velocity is aimed at it at 140 px per
						// 1024 and menuAnim becomes 2.
						if ( GameScreen.menuAnim == 1 )
						{
							if ( index != param )
							{
								moveToward( tx << 12, ty << 12, 573440, -1 );
								GameScreen.menuAnim = 2;
							}
						}
						else if ( moveToward( tx << 12, ty << 12, 0, GameScreen.frameDelta ) )
						{
							if ( param != index )
							{
								GameScreen.pulse = 0;
								param = index;
							}
							GameScreen.menuAnim = 0;
						}
						recordTrail();
						return;
					}
					return;
				}
				break;
			case 59:
				{
					GameScreen.effectFlags |= 0x2000;
					// Moves only while effect 8 or no effect is active.
					if ( GameScreen.activeEffect != 8 && GameScreen.activeEffect != -1 )
					{
						return;
					}
					pathPos += GameScreen.frameDelta;
					boolean done;
					if ( pathPos >= param )
					{
						done = true;
					}
					else
					{
						// cubic curve: trailX holds the x and y coefficients, velocity the start point
						int t1 = ( pathPos << 12 ) / param;
						// t1 is elapsed / param in 12-bit fixed point, e.g. 750 of 1500 gives t1 =
						// 2048, t2 = 1024, t3 = 512.
						int t2 = (int) ( (long) t1 * t1 >> 12 );
						int t3 = (int) ( (long) t2 * t1 >> 12 );
						// Evaluates a*t^3 + b*t^2 + c*t + start on each axis with the coefficients
						// activate stored in trailX.
						position[ 0 ] = (int) ( (long) trailX[ 0 ] * t3 >> 12 ) + (int) ( (long) trailX[ 1 ] * t2 >> 12 )
								+ (int) ( (long) trailX[ 2 ] * t1 >> 12 ) + velocity[ 0 ];
						position[ 1 ] = (int) ( (long) trailX[ 3 ] * t3 >> 12 ) + (int) ( (long) trailX[ 4 ] * t2 >> 12 )
								+ (int) ( (long) trailX[ 5 ] * t1 >> 12 ) + velocity[ 1 ];
						done = false;
					}
					if ( done )
					{
						break;
					}
					return;
				}
			case 66:
				{
					// Position is rebuilt from the anchor in velocity every frame.
					AnimSet.copy( position, velocity );
					// bob is 3 * cos(pulse / 2 degrees) in fixed point; bob - 4096 shifts the
					// marker by -4..2 px along the axis chosen by sequence.
					int bob = 3 * AnimSet.sin( 90 - ( GameScreen.pulse >> 1 ) );
					if ( sequence == 0 )
					{
						position[ 1 ] += bob - 4096;
					}
					else if ( sequence == 1 )
					{
						position[ 1 ] -= bob - 4096;
					}
					else if ( sequence == 2 )
					{
						position[ 0 ] += bob - 4096;
					}
					else if ( sequence == 3 )
					{
						position[ 0 ] -= bob - 4096;
					}
					// Counts down param (2000 from initState), then is removed unless paused; a
					// change of markerId removes it at once.
					if ( param > 0 )
					{
						param -= GameScreen.frameDelta;
					}
					else if ( !GameScreen.paused )
					{
						cooldown = 0;
					}
					if ( GameScreen.markerId != extra )
					{
						break;
					}
					return;
				}
			default:
				return;
		}
		// Reached by cases that break; the object is unlinked on the next updateLayer pass.
		cooldown = 0;
	}


	/**
	 * permanent loops the sequence (repeats -1); otherwise it plays once and isAnimDone then
	 * reports true.
	 */
	public final void startAnim( int sequence, boolean permanent )
	{
		if ( permanent ) {
			setAnimation( sequence, -1 );
			return;
		}
		setAnimation( sequence, 1 );
	}


	/**
	 * Restarts the sequence from frame 0 playing forward, with count plays (-1 for endless).
	 */
	private void setAnimation( int sequence, int count )
	{
		this.sequence = sequence;
		this.frame = 0;
		this.frameTimer = 0;
		this.repeats = count;
		direction = 1;
	}

	/**
	 * First of the five ints per frame in frameData; update compares it against fixed codes to
	 * time events.
	 */
	private int getFrameCode( AnimSet lb ) {
		return lb.frameData[ ( lb.sequenceStart[ sequence ] + frame ) * 5 ];
	}

	/**
	 * Draws the current frame at (x, y) moved by the frame's pivot, then, when draw is true and
	 * direction is nonzero, advances one tick; returns the frame index.
	 */
	private int drawAnim( Graphics gn, AnimSet lb, int x, int y, int flip, int pivotX, int pivotY, boolean draw ) {
		// frameData holds five ints per frame: image index, duration in ticks, two pivot offsets
		// and transform bits.
		int newFrame = ( lb.sequenceStart[ sequence ] + frame ) * 5;
		int frameIndex = lb.frameData[ newFrame ] & 255;
		int posXc = 0 - lb.frameData[ newFrame + 2 ];
		int posYc = 0 - lb.frameData[ newFrame + 3 ];
		lb.drawFrame( gn, frameIndex, x - posXc, y - posYc, 0 ^ lb.frameData[ newFrame + 4 ] & 0x0f, posXc, posYc );
		if( draw && direction != 0 )
		{
			if( direction > 0 )
			{
				// frameTimer counts draw calls, not time, so animation speed follows how often the
				// object is drawn.
				if ( ++frameTimer >= ( lb.frameData[ newFrame + 1 ] & 255 ) )
				{
					// At the end of the sequence a finished count holds the last frame; otherwise
					// it wraps: with 3 frames of duration 2 and repeats 1, the sixth draw leaves
					// frame 2, timer 2, repeats 0.
					if ( ++frame >= lb.frameCount( sequence ) )
					{
						if ( repeats > 0 )
						{
							repeats--;
						}
						if ( repeats != -1 && repeats <= 0 )
						{
							frame--;
						}
						else
						{
							frameTimer = 0;
							frame = 0;
						}
					}
					else
					{
						frameTimer = 0;
					}
				}
			}
			else if ( --frameTimer <= 0 )
			{
				// Backward play mirrors this: the timer counts down and the sequence wraps to its
				// last frame.
				if ( --frame < 0 )
				{
					if ( repeats > 0 )
					{
						repeats--;
					}
					if ( repeats != -1 && repeats <= 0 )
					{
						frame++;
					}
					else
					{
						frameTimer = lb.frameData[ newFrame + 1 ] & 255;
						frame = lb.frameCount( sequence ) - 1;
					}
				}
				else
				{
					frameTimer = lb.frameData[ newFrame + 1 ] & 255;
				}
			}
		}
		return frame;
	}

	/**
	 * True only when the play count has run out, the last frame is showing and its duration has
	 * elapsed; looping sequences (repeats -1) never finish.
	 */
	private boolean isAnimDone( AnimSet lb )
	{
		final int offset = ( lb.sequenceStart[ sequence ] + frame ) * 5;

		if ( repeats == 0 && frame + 1 == lb.frameCount( sequence ) && frameTimer >= ( lb.frameData[ offset + 1 ] & 255 ) )
		{
			return true;
		}
		return false;
	}


	/**
	 * Writes the current position into the trail ring and advances the index, wrapping at the
	 * array length.
	 */
	private void recordTrail()
	{
		trailX[ trailIndex ] = position[ 0 ];
		trailY[ trailIndex ] = position[ 1 ];
		trailIndex++;
		if( trailIndex == trailX.length ) {
			trailIndex = 0;
		}
	}


	/**
	 * Sweeps the segment from the previous trail point to the current position against s (first
	 * true) or s and everything after it, returning 1 for a first-mode hit, the hit object's
	 * variant otherwise, or -1.
	 */
	private int findBlocker( Sprite s, int radius, boolean first, boolean skipLocal )
	{
		// The previous trail slot is taken modulo 4, so the shot's trail arrays are expected to
		// hold four entries.
		int idx = ( trailIndex - 1 + 4 ) % 4;
		for ( Sprite iter = s; iter != null; iter = first ? null : iter.next )
		{
			// Objects with flag 0x20000 are ignored, and with skipLocal so is the local player's.
			if ( ( iter.flags & 0x20000 ) == 0 && ( iter.variant != GameScreen.localPlayer || !skipLocal ) )
			{
				// A cheap bounding-box test with a ball radius of margin runs before the exact
				// segment distance.
				int maxX = trailX[ idx ] > position[ 0 ] ? trailX[ idx ] : position[ 0 ];
				if ( iter.position[ 0 ] - radius < maxX + 21400 )
				{
					int minX = trailX[ idx ] < position[ 0 ] ? trailX[ idx ] : position[ 0 ];
					if ( iter.position[ 0 ] + radius > minX - 21400 )
					{
						int maxY = trailY[ idx ] > position[ 1 ] ? trailY[ idx ] : position[ 1 ];
						if ( iter.position[ 1 ] - radius < maxY + 21400 )
						{
							int minY = trailY[ idx ] < position[ 1 ] ? trailY[ idx ] : position[ 1 ];
							if ( iter.position[ 1 ] + radius > minY - 21400 )
							{
								GameScreen.tempVec[ 0 ] = trailX[ idx ];
								GameScreen.tempVec[ 1 ] = trailY[ idx ];
								if ( ( scratch = AnimSet.segmentDistance( position, GameScreen.tempVec, iter.position, GameScreen.nearestPoint ) ) < radius + 21400 )
								{
									// The hit object is marked with 0x200000.
									iter.flags |= 0x200000;
									if ( first )
									{
										return 1;
									}
									return iter.variant;
								}
							}
						}
					}
				}
			}
		}
		return -1;
	}


	/**
	 * Sweeps the segment from the previous trail point to the current position across the chain.
	 * Modes 9, 10 and 17 destroy every ball in reach and return null, mode 13 spawns recolour
	 * effects, and other modes return the ball nearest the previous trail point and move the shot
	 * back out of it.
	 */
	private Sprite findCollision( int type, int radius )
	{
		// Reach is the given radius plus one ball radius.
		int range = radius + 21400;
		int last = ( trailIndex - 1 + 4 ) % 4;

		int xmin = ( trailX[ last ] < position[ 0 ] ? trailX[ last ] : position[ 0 ] ) - range;
		int xmax = ( trailX[ last ] > position[ 0 ] ? trailX[ last ] : position[ 0 ] ) + range;
		int ymin = ( trailY[ last ] < position[ 1 ] ? trailY[ last ] : position[ 1 ] ) - range;
		int ymax = ( trailY[ last ] > position[ 1 ] ? trailY[ last ] : position[ 1 ] ) + range;

		GameScreen.tempVec[ 0 ] = trailX[ last ];
		GameScreen.tempVec[ 1 ] = trailY[ last ];
		int bestPos[] = new int[ 2 ];
		int curDist = -1;
		Sprite best = null;
		Sprite sl = lists[ 4 ];
		int killedPath = 0;
		boolean didkill = false;

		while( sl != null )
		{
			// Skips balls before the path start, balls on 0x2000 cells except for beam modes 9,
			// 10, 13, 16 and 17, and balls on flag-2 cells except for modes 9 and 13.
			if ( ( sl.flags & 0x2000 ) != 0 && type != 9 && type != 10 && type != 16 && type != 17 && type != 13
				|| ( sl.flags & 2 ) != 0 && type != 9 && type != 13
				|| sl.pathPos < 0 )
			{
				sl = sl.next;
				continue;
			}
			// Mode 16 passes through param 16 balls.
			if ( sl.param == 16 && type == 16 )
			{
				sl = sl.next;
				continue;
			}
			if ( sl.position[ 1 ] <= ymax && sl.position[ 1 ] >= ymin && sl.position[ 0 ] <= xmax && sl.position[ 0 ] >= xmin
					&& ( scratch = AnimSet.segmentDistance( position, GameScreen.tempVec, sl.position, GameScreen.nearestPoint ) ) < range )
			{
				if ( type == 13 )
				{
					if( sl.param < 9 )
					{
						Sprite dart;
						( dart = new Sprite( (byte)13, sl.position[ 0 ], sl.position[ 1 ], (byte)8 ) ).param = GameScreen.effectColor;
						dart.flags = sl.flags;
						dart.owner = sl;
					}
				}
				else if ( ( type == 9 || type == 10 || type == 17 ) && sl.param != 14 && sl.param != 19 )
				{
					// A param 18 ball stops the sweep at once; balls already destroyed in this
					// call stay destroyed.
					if( sl.param == 18 )
					{
						return null;
					}
					if( type == 9 )
					{
						Sprite spark;
						( spark = new Sprite( (byte)33, sl.position[ 0 ], sl.position[ 1 ], (byte)5, (byte)1 ) ).flags = sl.flags;
						spark.startAnim( 2, false );
					}
					if ( type == 10 )
					{
						BitmapFont.playSound( 27 );
						Sprite spark;
						( spark = new Sprite( (byte)34, sl.position[ 0 ], sl.position[ 1 ], (byte)8 ) ).flags = sl.flags;
						spark.startAnim( 9, false );
					}
					killedPath = sl.pathPos;
					// The ball behind loses its join; if the balls on both sides share a colour it
					// gets 0x10000 or-ed with this shot's pathPos in velocity[1], otherwise 0.
					if( sl.prev != null )
					{
						sl.prev.extra = 0;
						if( sl.next != null && sl.prev.param == sl.next.param )
						{
							sl.prev.velocity[ 1 ] = 65536;
							sl.prev.velocity[ 1 ] |= pathPos;
						}
						else
						{
							sl.prev.velocity[ 1 ] = 0;
						}
					}
					didkill = true;
					// Destroying a special ball resets the special timer and counts it.
					if( ( sl.flags & 0x2000000 ) != 0 )
					{
						GameScreen.specialTimer = 5000;
						GameScreen.specialActive = false;
						GameScreen.powerFlags[ 1 ] = false;
						GameScreen.specialsDestroyed++;
					}
					BitmapFont.addScore( sl.param, 1, 0, 0, pathPos );
				}
				// Nearest is judged by squared distance to the previous trail point, keeping the
				// closest point on the segment for the back-off below.
				int l0 = sl.position[ 0 ] - trailX[ last ];
				int l1 = sl.position[ 1 ] - trailY[ last ];
				scratch = (int) ( (long) l0 * l0 >> 12 ) + (int) ( (long) l1 * l1 >> 12 );
				if ( best == null || scratch < curDist )
				{
					best = sl;
					curDist = scratch;
					bestPos[ 0 ] = GameScreen.nearestPoint[ 0 ];
					bestPos[ 1 ] = GameScreen.nearestPoint[ 1 ];
				}
			}
			// A destroyed ball first releases any roll-in links, then leaves the chain; unlink's
			// return value continues the walk.
			if ( didkill )
			{
				didkill = false;
				if ( ( sl.flags & 4 ) != 0 )
				{
					if( sl.prev != null && sl.prev.owner == sl )
					{
						ScreenRenderer.attachTo( sl, sl.prev );
					}
					if( sl.next != null && sl.next.owner == sl )
					{
						ScreenRenderer.attachTo( sl, sl.next );
					}
				}
				if ( ( sl.flags & 8 ) != 0 )
				{
					sl.owner.flags &= ~4;
				}
				Sprite sl1 = sl;
				sl = unlink( sl, 4 );
				if ( type == 17 )
				{
					// the ring captures the ball and drags it along
					BitmapFont.playSound( 34 );
					// Mode 17 turns the ball into type 38 owned by the ring; its links are cleared
					// first because prepending to list 8 does not reset prev.
					sl1.type = 38;
					sl1.owner = this;
					sl1.next = null;
					sl1.prev = null;
					insertInList( sl1, 8, false );
				}
				continue;
			}
			sl = sl.next;
		}

		// Non-destroying modes place the shot at the nearest point and back it off 1 px at a time
		// against its velocity until it is a reach away from the ball, e.g. mode 1 stops at about
		// 10.45 px (42800), just touching.
		if ( type != 9 && type != 10 && type != 17 && type != 13 )
		{
			if ( best != null )
			{
				// step back along the flight direction until the shot no longer overlaps
				GameScreen.tempVec[ 0 ] = velocity[ 0 ] + 2048 >> 12;
				// Velocity is rounded to whole pixels before normalising, then scaled to -1 px.
				GameScreen.tempVec[ 1 ] = velocity[ 1 ] + 2048 >> 12;
				AnimSet.normalize( GameScreen.tempVec );
				AnimSet.scale( GameScreen.tempVec, -4096 );
				// Compares squared distance with reach squared in the same fixed point.
				scratch = range;
				scratch = (int) ( (long) range * scratch >> 12 );
				position[ 0 ] = bestPos[ 0 ];
				position[ 1 ] = bestPos[ 1 ];
				int l0 = best.position[ 0 ] - position[ 0 ];
				int l1 = best.position[ 1 ] - position[ 1 ];
				int iterations = 0;
				for ( int l2 = (int) ( (long) l0 * l0 >> 12 ) + (int) ( (long) l1 * l1 >> 12 ); l2 < scratch;
						l2 = (int) ( (long) l0 * l0 >> 12 ) + (int) ( (long) l1 * l1 >> 12 ) )
				{
					iterations++;
					l0 -= GameScreen.tempVec[ 0 ];
					l1 -= GameScreen.tempVec[ 1 ];
				}
				position[ 0 ] += iterations * GameScreen.tempVec[ 0 ];
				position[ 1 ] += iterations * GameScreen.tempVec[ 1 ];
			}
			return best;
		}

		// In multiplayer the path position of the last destroyed ball is recorded.
		if ( BitmapFont.isMultiplayer() )
		{
			GameScreen.lastHitPos = killedPath;
		}

		return null;
	}


	/**
	 * Writes into the given array the point one ball diameter (21400 doubled by >> 11) from this
	 * ball, at the path tangent plus this ball's angle.
	 */
	public final void getOffsetPos( int[] position )
	{
		int posX = this.position[ 0 ];
		int posY = this.position[ 1 ];
		// this.position serves as temporary space for the tangent and is restored right after.
		BitmapFont.pathTangent( pathPos, this.position );
		int tangent = AnimSet.atan2( this.position[ 1 ], this.position[ 0 ] );
		this.position[ 0 ] = posX;
		this.position[ 1 ] = posY;
		position[ 0 ] = this.position[ 0 ] + ( 21400 * AnimSet.sin( tangent + angle + 2048 >> 12 ) >> 11 );
		position[ 1 ] = this.position[ 1 ] + ( 21400 * AnimSet.sin( 90 - ( tangent + angle + 2048 >> 12 ) ) >> 11 );
	}


	/**
	 * Triggers a special ball's effect and then removes it through remove(spawnType, spawnAnim),
	 * returning the next ball.
	 */
	public final Sprite activate( int spawnType, int spawnAnim )
	{
		// A special-flagged ball starts the special power, shows label 132 with value 500, and
		// sends a type 23 flier to the stage target or the cannon.
		if( ( flags & 0x2000000 ) != 0 )
		{
			spawnType = -1;
			GameScreen.powerFlags[ 1 ] = true;
			GameScreen.specialValue = velocity[ 1 ] & 0xffff;
			GameScreen.specialPos = pathPos;
			spawnSprite( position[ 0 ], position[ 1 ] - 40960, 132, 500, 1 );
			Sprite aa = new Sprite( (byte)23, position[ 0 ], position[ 1 ], (byte)10 );
			if( GameScreen.stage < 2 )
			{
				aa.param = 0;
				// Stages 0 and 1 target (97 + 12 * stage, 142) px at 380 px per 1024; later stages
				// fly to the cannon at 250.
				aa.angle = 97 + GameScreen.stage * 12 << 12;
				aa.extra = 581632;
				aa.moveToward( aa.angle, aa.extra, 1556480, -1 );
			}
			else
			{
				BitmapFont.signalSpecial( true );
				aa.param = 1;
				aa.angle = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ];
				aa.extra = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ];
				aa.moveToward( aa.angle, aa.extra, 1024000, -1 );
			}
		}
		else
		{
			// Param 20 and up is a bonus slot; nr is only used as an index in that case.
			final int nr = param - 20;
			int bonus = param >= 20 ? GameScreen.bonusSlots[ nr ] : 0;
			if( param >= 20 )
			{
				// An unusable bonus is replaced by ScreenRenderer.pickCandidate before the effect
				// is applied.
				if( !ScreenRenderer.canUse( bonus ) )
				{
					bonus = ScreenRenderer.pickCandidate( nr, true, false );
				}
				ScreenRenderer.applyEffect( bonus, velocity[ 1 ], pathPos );
				BitmapFont.playSound( bonus == 4 ? 34 : 26 );
				// Label param 1 makes it stop moving while paused; bonus 5 adds a second label 15
				// px higher.
				Sprite spr;
				( spr = spawnSprite( position[ 0 ], position[ 1 ], GameScreen.itemTable[ bonus ][ 2 ], 0, 3 ) ).param = 1;
				if ( bonus == 5 )
				{
					spawnSprite( position[ 0 ], position[ 1 ] - 61440, 132, 2500, 1 );
				}
			}
			// Param 21 bursts with a type 19 effect; bonus 8 also sends 18 spawners, 20 degrees
			// apart, to the end of the path.
			if( param == 21 )
			{
				spawnType = 19;
				spawnAnim = 1;
				if( bonus == 8 )
				{
					for( int i = 0; i < 360; i += 20 )
					{
						// each spawner flies along a cubic curve to the end of the path
						Sprite spawner;
						( spawner = new Sprite( (byte)59, position[ 0 ], position[ 1 ], (byte)8 ) ).velocity[ 0 ] = spawner.position[ 0 ]
								+ (int) ( 204800L * AnimSet.sin( i ) >> 12 );
						// velocity first holds the first control point 50 px out; cx, cy is the
						// second, 100 px beyond the path end on the same bearing.
						spawner.velocity[ 1 ] = spawner.position[ 1 ] + (int) ( 204800L * AnimSet.sin( 90 - i ) >> 12 );
						int tx = GameScreen.pathEndX[ GameScreen.pathEndCount - 1 ];
						int ty = GameScreen.pathEndY[ GameScreen.pathEndCount - 1 ];
						int cx = tx + (int) ( (long) 409600 * AnimSet.sin( i ) >> 12 );
						int cy = ty + (int) ( (long) 409600 * AnimSet.sin( 90 - i ) >> 12 );
						// These are cubic Bezier control points turned into polynomial
						// coefficients: c = 3(p1 - p0), b = 3(p2 - p1) - c, a = p3 - p0 - c - b.
						spawner.trailX[ 2 ] = 3 * ( spawner.velocity[ 0 ] - spawner.position[ 0 ] );
						spawner.trailX[ 1 ] = 3 * ( cx - spawner.velocity[ 0 ] ) - spawner.trailX[ 2 ];
						spawner.trailX[ 0 ] = tx - spawner.position[ 0 ] - spawner.trailX[ 2 ] - spawner.trailX[ 1 ];
						spawner.trailX[ 5 ] = 3 * ( spawner.velocity[ 1 ] - spawner.position[ 1 ] );
						spawner.trailX[ 4 ] = 3 * ( cy - spawner.velocity[ 1 ] ) - spawner.trailX[ 5 ];
						spawner.trailX[ 3 ] = ty - spawner.position[ 1 ] - spawner.trailX[ 5 ] - spawner.trailX[ 4 ];
						// Each flight takes 1500 time units, then velocity is reset to the start
						// point, which update case 59 adds back as the constant term.
						spawner.param = 1500;
						spawner.pathPos = 0;
						spawner.velocity[ 0 ] = spawner.position[ 0 ];
						spawner.velocity[ 1 ] = spawner.position[ 1 ];
					}
				}
			}
		}
		return remove( spawnType, spawnAnim );
	}

	/**
	 * Takes a ball out of the chain with scoring and an optional effect, returning its successor;
	 * a ball already unlinked only records lastHitPos in multiplayer and returns null.
	 */
	public final Sprite remove( int spawnType, int spawnAnim )
	{
		if( ( flags & 0x400 ) != 0 )
		{
			if ( BitmapFont.isMultiplayer() )
			{
				GameScreen.lastHitPos = pathPos;
			}
			return null;
		}

		// Settles any roll-in around this ball, and a ball that was itself rolling in clears its
		// owner's flag 4.
		if( ( flags & 4 ) != 0 )
		{
			if( prev != null && prev.owner == this )
			{
				ScreenRenderer.attachTo( this, prev );
			}
			if( next != null && next.owner == this )
			{
				ScreenRenderer.attachTo( this, next );
			}
		}
		if( ( flags & 8 ) != 0 )
		{
			owner.flags &= ~4;
		}
		if( ( flags & 0x2000000 ) != 0 )
		{
			GameScreen.specialTimer = 5000;
			GameScreen.specialActive = false;
		}
		if( param == 16 )
		{
			owner.cooldown = 0;
		}
		if( this == null ) return null;
		// spawnType below 0 means no effect; otherwise it plays spawnAnim once in list 5.
		if ( spawnType >= 0 )
		{
			Sprite aa;
			( aa = new Sprite( (byte)spawnType, position[ 0 ], position[ 1 ], (byte)5 ) ).startAnim( spawnAnim, false );
			aa.variant = 0;
		}
		// The ball behind loses its join, so the gap can close again.
		if ( prev != null )
		{
			prev.extra = 0;
		}
		int l0 = pathPos;
		// Special balls score as kind 15; the low 16 bits of velocity[1] go with it.
		BitmapFont.addScore( ( flags & 0x2000000 ) != 0 ? 15 : param, 1, 0, 0, velocity[ 1 ] & 0xffff );
		Sprite sl = unlink( this, 4 );

		if ( BitmapFont.isMultiplayer() )
		{
			GameScreen.lastHitPos = l0;
		}
		return sl;
	}


	/**
	 * Marks every ball's owner in this ball's run as joined and leaves 100 + 50 per ball in
	 * scratch, capped at 3000; e.g. 4 balls give 300.
	 */
	public void calcScore()
	{
		Sprite temp[] = new Sprite[ 2 ];
		ScreenRenderer.collectChain( this, temp );
		Sprite tempStone = temp[ 0 ];
		scratch = 0;
		while ( tempStone != temp[ 1 ].next )
		{
			tempStone.owner.extra = 1;
			tempStone = tempStone.next;
			scratch++;
		}
		scratch = 100 + 50 * scratch;
		scratch = 3000 < scratch ? 3000 : scratch;
	}


	/**
	 * Creates a floating label at the front of list 9, showing string textId followed by value
	 * when nonzero, then keeps it on screen and clear of other labels.
	 */
	public static Sprite spawnSprite( int x, int y, int textId, int value, int mode )
	{
		// Mode 1 starts 5 px higher and drifts up at 17 px per 1024 time units.
		if ( mode == 1 ) { y -= 20480; }
		Sprite label;
		( label = new Sprite( (byte)12, x, y, (byte)9 ) ).sequence = textId;
		label.repeats = value;
		label.spriteSet = 0;
		if( mode != 0 && mode == 1 )
		{
			label.velocity[ 1 ] = -69632;
		}
		// measure fills AnimSet.textWidth and textHeight, which the clamping below reads.
		GameScreen.fontTitle.measure( label.getLabel() );
		int posXL = ( label.position[ 0 ] + 2048 >> 12 ) - ( AnimSet.textWidth >> 1 );
		int posXR = ( label.position[ 0 ] + 2048 >> 12 ) + ( AnimSet.textWidth >> 1 );
		if( label.extra != 0 )
		{
			posXL -= 25;
			posXR += 25;
		}
		// keep the text on screen
		if ( posXL < 15 )
		{
			// Keeps the left edge at 15 px or more: text 40 px wide centred at 10 px moves right
			// by 25 px.
			label.position[ 0 ] += 15 - posXL << 12;
		}
		if ( posXR > 113 )
		{
			// A right edge past 113 px is pulled back to 113.
			label.position[ 0 ] -= posXR - 128 + 15 << 12;
		}
		// Vertical position clamped between 7 and 141 px, inset by the text height.
		if( label.position[ 1 ] > 141 - AnimSet.textHeight << 12 )
		{
			label.position[ 1 ] = 141 - AnimSet.textHeight << 12;
		}
		if ( label.position[ 1 ] < 7 + AnimSet.textHeight << 12 )
		{
			label.position[ 1 ] = 7 + AnimSet.textHeight << 12;
		}
		// move it away from other labels on the same line
		for( Sprite m2 = lists[ 9 ]; m2 != null; m2 = m2.next )
		{
			int yDistance;
			// Another label within 30 px vertically pushes this one 30 px away, upward when this
			// one is below 80 px and downward otherwise.
			if( m2.type == 12 && m2 != label && ( ( yDistance = label.position[ 1 ] - m2.position[ 1 ] ) < 0 ? -yDistance : yDistance ) < 122880 )
			{
				int sgn = label.position[ 1 ] > 327680 ? -1 : 1;
				label.position[ 1 ] = m2.position[ 1 ] + sgn * 122880;
			}
		}
		return label;
	}


	/**
	 * Localized string for sequence, with repeats appended as a number when nonzero.
	 */
	private String getLabel()
	{
		String s = GameScreen.localize( GameScreen.strings[ sequence ] );
		if ( repeats != 0 )
		{
			s = GameScreen.appendValue( s, GameScreen.numberText( repeats ) );
		}
		return s;
	}


	/**
	 * Spawns a particle at a random bearing within delta degrees around mode and flies it back to
	 * (cx, cy) after a delay of pathPos time units.
	 */
	public static void spawnParticle( int cx, int cy, int speed, int mode, int delta, int pathPos, int accu, int timer )
	{
		scratch = GameScreen.random.nextInt();
		int a1 = mode - ( delta >> 1 ) + ( scratch < 0 ? -scratch : scratch ) % delta;
		int dist;
		// nextInt() % speed keeps the sign of the random value, so dist lies in -(speed -
		// 1)..speed - 1 and a particle can appear on the opposite side.
		int dx = (int) ( (long) ( dist = GameScreen.random.nextInt() % speed ) * AnimSet.sin( a1 ) >> 12 );
		int dy = (int) ( (long) dist * AnimSet.sin( 90 - a1 ) >> 12 );
		Sprite p;
		( p = new Sprite( (byte)29, cx + dx, cy + dy, (byte)8 ) ).extra = cx;
		// The centre is stored as (extra, angle) for update case 29.
		p.angle = cy;
		p.pathPos = pathPos;
		p.velocity[ 0 ] = -dx;
		p.velocity[ 1 ] = -dy;
		p.startAnim( timer, true );
		// Velocity points back at the centre, scaled to accu.
		AnimSet.normalize( p.velocity );
		AnimSet.scale( p.velocity, accu );
	}


	/**
	 * Rises from the bottom edge (y 160 px) at 250 px per 1024 and bursts at height size, x cx.
	 */
	public static void spawnFlash( int cx, int size )
	{
		Sprite spr;
		( spr = new Sprite( (byte)36, cx, 655360, (byte)8 ) ).angle = cx;
		spr.extra = size;
		spr.velocity[ 0 ] = 0;
		spr.velocity[ 1 ] = -1024000;
	}


	/**
	 * With delta -1 only aims velocity at (x, y) with speed amp; otherwise moves one step and
	 * returns true on arrival, snapping to the target and zeroing velocity.
	 */
	public final boolean moveToward( int x, int y, int amp, int delta )
	{
		if ( delta == -1 )
		{
			velocity[ 0 ] = x - position[ 0 ];
			velocity[ 1 ] = y - position[ 1 ];
			AnimSet.normalize( velocity );
			AnimSet.scale( velocity, amp );
		}
		else
		{
			// Arrival means either axis overshot or the target was hit exactly: from 98 px toward
			// 100 at 200 px per 1024 with delta 20, x reaches about 101.9, the sign flips and x
			// snaps to 100. A zero velocity component counts as positive, so a target behind on
			// that axis counts as reached at once.
			position[ 0 ] += velocity[ 0 ] * delta >> 10;
			position[ 1 ] += velocity[ 1 ] * delta >> 10;
			// arrived once the direction to the target flips or the target is hit exactly
			if ( ( velocity[ 0 ] < 0 ? -1 : 1 ) != ( x - position[ 0 ] < 0 ? -1 : 1 )
				|| ( velocity[ 1 ] < 0 ? -1 : 1 ) != ( y - position[ 1 ] < 0 ? -1 : 1 )
				|| y == position[ 1 ] && x == position[ 0 ] )
			{
				velocity[ 0 ] = 0;
				velocity[ 1 ] = 0;
				position[ 0 ] = x;
				position[ 1 ] = y;
				return true;
			}
		}
		return false;
	}


	/**
	 * Draws the two or four orbiting dots of a ball's ring; flag true is the call before the ball
	 * (dots in the back half) and false the call after.
	 */
	private static void drawRing( Graphics g, int x, int y, boolean flag, boolean draw )
	{
		if( flag )
		{
			if ( draw ) { ringBase = GameScreen.pulse; }
			// Orbit angle is pulse * 100 / 256 mod 360 degrees, with a 10 px radius.
			ringAngle = ( ringBase * 100 >> 8 ) % 360;
			ringDx = 10 * AnimSet.sin( ringAngle ) >> 12;
			ringDy = 10 * AnimSet.sin( 90 - ringAngle ) >> 12;
		}
		if ( GameScreen.minMatch < 3 )
		{
			// With minMatch below 3 the dots blink once magnetTimer falls to 4000 or less.
			if ( GameScreen.magnetTimer > 4000 || ( System.currentTimeMillis() & 0x200L ) != 0L )
			{
				if( flag != ( ringAngle > 180 && ringAngle < 360 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 14, x + ringDx, y + ringDx, 0, 0, 0 );
				if( flag != ( ringAngle > 90 && ringAngle < 270 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 15, x + ringDy, y - ringDy, 0, 0, 0 );
			}
		}
		else
		{
			if( flag != ( ringAngle > 180 && ringAngle < 360 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 16, x + ringDx, y + ringDx, 0, 0, 0 );
			if( flag != ( ringAngle > 90 && ringAngle < 270 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 17, x + ringDy, y - ringDy, 0, 0, 0 );
			if( flag != ( ringAngle > 180 && ringAngle < 360 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 16, x - ringDx, y, 0, 0, 0 );
			if( flag != ( ringAngle > 90 && ringAngle < 270 ) ) GameScreen.animSets[ 2 ].drawFrame( g, 17, x, y + ringDy, 0, 0, 0 );
		}
	}


	/**
	 * Appends to the list (insert mode 2).
	 */
	public Sprite( byte type, int x, int y, byte list ) {
		this( type, x, y, list, (byte)2 );
	}


	/**
	 * Insert mode 2 appends, 1 prepends, and any other value, or a negative list, leaves the
	 * object unlinked.
	 */
	public Sprite( byte type, int x, int y, byte list, byte insertMode )
	{
		this.type = type;
		position[ 0 ] = x;
		position[ 1 ] = y;
		initState( );
		if( list >= 0 )
		{
			if ( insertMode == 2 )
			{
				insertInList( this, list, true );
				return;
			}
			if ( insertMode == 1 )
			{
				insertInList( this, list, false );
			}
		}
	}


	/**
	 * Whatever its arguments, builds a chain ball (type 3) at the front of list 4 and places it at
	 * pathPos on the path.
	 */
	public Sprite( byte type, int pathPos, byte list, byte insertMode )
	{
		this( (byte)3, 0, 0, (byte)4, (byte)1 );
		this.pathPos = pathPos;
		BitmapFont.pathPoint( pathPos, position );
	}

	/**
	 * initState runs with position (0,0); the path point is set afterwards.
	 */
	public Sprite( byte type, int pathPos, byte list )
	{
		this( type, 0, 0, list );
		this.pathPos = pathPos;
		BitmapFont.pathPoint( pathPos, position );
	}

	/**
	 * Ignores its argument and creates the unlinked type 30 helper that cannons own.
	 */
	private Sprite( byte type )
	{
		this.type = 30;
		initState( );
	}


	/**
	 * Draws lists 2 to 8 in order, so higher lists draw on top.
	 */
	public static void drawAll( Graphics g )
	{
		GameScreen.spritesDrawn = true;
		for( int i = 2; i < 9; i++ )
		{
			drawLayer( g, i );
		}
	}

	/**
	 * Updates lists 0 to 10; beamInUse is cleared just before list 6, so the chain in list 4 reads
	 * the value shots left on the previous pass.
	 */
	public static void updateAll()
	{
		for( int i = 0; i < 11; i++ )
		{
			if( i == 6 )
			{
				GameScreen.beamInUse = false;
			}
			updateLayer( i );
		}
	}

	public static void drawLayer( Graphics g, int list )
	{
		for( Sprite l = lists[ list ]; l != null; l = l.next )
		{
			// Objects counting down to removal (cooldown 0) are not drawn.
			if ( l.visible && l.cooldown != 0 )
			{
				l.draw( g );
			}
		}
	}

	/**
	 * Updates each object in a list, unlinking those whose cooldown has reached 0; for list 4 it
	 * then records, for each kind-2 path segment, the chain positions around it.
	 */
	public static void updateLayer( int list ) {
		Sprite l = lists[ list ];
		while( l != null )
		{
			// A positive cooldown falls by one per pass; 0 unlinks without updating.
			if ( l.cooldown >= 0 )
			{
				if ( l.cooldown == 0 )
				{
					l = unlink( l, list );
					continue;
				}
				l.cooldown--;
			}
			// A shot leaves list 6 in its own update (unlinked, or moved into the chain), so the
			// walk goes on from the object that followed it; the chain's balls keep their links.
			Sprite following = l.next;
			l.update();
			// In list 4 the walk continues from the ball's current next, which picks up balls
			// linked in during its update.
			l = list == 4 ? l.next : following;
		}

		if( list == 4 )
		{
			// find the chain positions just before and inside each hidden path segment
			AnimSet.updateMarkers();
			Sprite enemy = lists[ 4 ];
			int pos = 0;
			// Columns 3 and 4 of each segment are reset to -1 and then set to the pathPos of the
			// ball just before the segment start and of the first ball at or past its end.
			for ( int i = 0; i < GameScreen.pathSegments.length; i++ )
			{
				GameScreen.pathSegments[ i ][ 3 ] = -1;
				GameScreen.pathSegments[ i ][ 4 ] = -1;
			}
			for ( ; pos < GameScreen.pathSegments.length && GameScreen.pathSegments[ pos ][ 2 ] != 2; pos++ ) {}
			for ( ; enemy != null && pos < GameScreen.pathSegments.length; pos++ )
			{
				if ( GameScreen.pathSegments[ pos ][ 2 ] == 2 )
				{
					// Segment bounds are in 4 px units, converted by << 2 << 12; a start of 25 is
					// 409600.
					while ( enemy.pathPos < GameScreen.pathSegments[ pos ][ 0 ] << 2 << 12 )
					{
						// The front ball of a multi-ball chain still short of the segment start
						// records its own pathPos.
						if ( enemy.next == null && enemy.prev != null )
						{
							GameScreen.pathSegments[ pos ][ 3 ] = enemy.pathPos;
						}
						if( ( enemy = enemy.next ) == null ) {
							return;
						}
					}
					if( enemy.prev != null ) {
						GameScreen.pathSegments[ pos ][ 3 ] = enemy.prev.pathPos;
					}
					while ( enemy.pathPos < GameScreen.pathSegments[ pos ][ 1 ] << 2 << 12 )
					{
						if( ( enemy = enemy.next ) == null ) {
							return;
						}
					}
					GameScreen.pathSegments[ pos ][ 4 ] = enemy.pathPos;
				}
			}
		}
	}

	/**
	 * Empties lists 0 to 10 and the first nine image cache entries.
	 */
	public static void clearLists()
	{
		for( int i = 0; i < 11; i++ )
		{
			lists[ i ] = null;
		}
		for( int i = 0; i < 9; i++ )
		{
			GameScreen.imageCache[ i ] = null;
		}
	}


	/**
	 * Result screen handler: phase 0 saves and sets up, 1 builds the rows and handles input, 2
	 * draws, 3 draws the overlay.
	 */
	public static void updateScreen( int timer )
	{
		if ( timer == 0 )
		{
			GameScreen.redraw = true;
			// Screen setup differs by game type; progress is saved only for gameType 0, while
			// stats and settings are always saved.
			if( GameScreen.gameType == 0 )
			{
				BitmapFont.setupScreen( 12, 5, true );
			}
			else
			{
				BitmapFont.setupScreen( 7, 5, true );
			}
			GameScreen.resultLine = 0;
			ScreenRenderer.drawScreen( 2 );
			GameScreen.resultPage = 0;
			GameScreen.levelScore = GameScreen.totalScore;
			if( GameScreen.gameType == 0 )
			{
				BitmapFont.saveProgress();
			}
			BitmapFont.saveStats();
			GameScreen.highScore = BitmapFont.loadHighScore();
			BitmapFont.saveSettings( true );
			BitmapFont.playSound( 11 );
		}

		if ( timer == 1 )
		{
			if ( GameScreen.dialogDone )
			{
				GameScreen.dialogDone = false;
				GameScreen.redraw = true;
				// Dialog 100 answered with choice 1 leaves through screen 3 toward screen 16 for
				// gameType 0 or 10 otherwise.
				if( GameScreen.dialogId == 100 && GameScreen.dialogChoice == 1 )
				{
					if ( GameScreen.gameType == 0 )
					{
						GameScreen.menuState[ 6 ] = GameScreen.world;
						GameScreen.nextScreen = 16;
					}
					else
					{
						GameScreen.nextScreen = 10;
					}
					GameScreen.transition = 0;
					BitmapFont.gotoScreen( 3 );
				}
			}
			else if( ( GameScreen.keys & 0x4000 ) != 0 )
			{
				// keys bit 0x4000 opens dialog 100.
				GameScreen.showDialog( 100, 0, true );
			}
			else
			{
				switch( GameScreen.resultPage )
				{
					case 0:
						// On the first pass all seven rows are built at once, row i at y 40 + 9i
						// px, with velocity holding the string index and the value.
						if( GameScreen.resultLine <= 6 )
						{
							// one line per result row, sliding in from the right
							for( int i = GameScreen.resultLine; i <= 7; i++ )
							{
								if( i <= 6 )
								{
									Sprite spr;
									( spr = new Sprite( (byte)39, 0, 40 + i * 9 << 12, (byte)10 ) ).variant = 0;
									switch( i )
									{
										case 0:
											// Each row keeps its string index in velocity[0] and
											// its value in velocity[1].
											spr.velocity[ 0 ] = 135;
											spr.velocity[ 1 ] = GameScreen.ballsShot;
											break;
										case 1:
											spr.velocity[ 0 ] = 136;
											spr.velocity[ 1 ] = GameScreen.bestCombo;
											spr.param = i;
											break;
										case 2:
											spr.velocity[ 0 ] = 137;
											spr.velocity[ 1 ] = GameScreen.bestChain;
											break;
										case 3:
											spr.velocity[ 0 ] = 159;
											spr.velocity[ 1 ] = GameScreen.playTime;
											spr.extra = GameScreen.parTime;
											spr.variant = 3;
											break;
										case 4:
											{
												// Row 4 exists only for gameTypes 0 and 2; its bonus
												// is 200 per full 1000 units under par times
												// difficulty + 1, e.g. par 90000, time 60000,
												// difficulty 1 gives 200 * 30 * 2 = 12000.
												if( GameScreen.gameType != 0 && GameScreen.gameType != 2 )
												{
													spr.cooldown = 0;
													break;
												}
												int l = 0;
												if( GameScreen.playTime < GameScreen.parTime )
												{
													l = 200 * ( ( GameScreen.parTime - GameScreen.playTime ) / 1000 ) * ( GameScreen.difficulty + 1 );
												}
												spr.velocity[ 0 ] = 160;
												spr.velocity[ 1 ] = l;
												break;
											}
										case 5:
											spr.velocity[ 0 ] = 151;
											spr.velocity[ 1 ] = GameScreen.levelScore;
											break;
										case 6:
											// The total row sits 4 px lower than the grid.
											spr.position[ 1 ] += 16384;
											spr.velocity[ 0 ] = 152;
											spr.velocity[ 1 ] = GameScreen.totalScore;
											spr.variant = 1;
											break;
										default:
											break;
									}
								}
							}
							// pathPos 1 switches off each row's slide step, so the rows stay where
							// they were built.
							for( Sprite l = lists[ 10 ]; l != null; l = l.next )
							{
								if( l.type == 39 )
								{
									l.pathPos = 1;
								}
							}
							GameScreen.resultLine = 7;
						}
						else if( ( GameScreen.keys & 0x80040 ) != 0 || ( GameScreen.keys & 0x2000 ) != 0 )
						{
							// With no extra pages, the next level is prepared at once; otherwise
							// page 1 shows.
							if ( GameScreen.dialogPages == 0 )
							{
								GameScreen.redraw = false;
								ScreenRenderer.prepareLevel();
							}
							else
							{
								GameScreen.resultPage = 1;
							}
						}
						if( lists[ 10 ] != null )
						{
							updateLayer( 10 );
						}
						break;
					case 1:
						// dialogPages falls only on a confirm key; when it reaches 0 it is reset
						// to 1 and the level is prepared.
						if( ( GameScreen.keys & 0x80040 ) == 0 && ( GameScreen.keys & 0x2000 ) == 0 || --GameScreen.dialogPages != 0 )
						{
							break;
						}
						GameScreen.dialogPages = 1;
						GameScreen.redraw = false;
						ScreenRenderer.prepareLevel();
						break;
					default:
						break;
				}
			}
		}

		if( timer == 2 )
		{
			// Anchor 20 is TOP | LEFT in MIDP Graphics.
			GameScreen.screen.drawImage( GameScreen.backgroundImage, 0, 0, 20 );
			if( GameScreen.resultPage != 1 )
			{
				GameScreen.fontBold.setColor( 1 );
				GameScreen.fontBold.drawString( GameScreen.screen, GameScreen.strings[ 117 ], 64, 20, 3 );
				String text;
				if( GameScreen.gameType == 0 )
				{
					text = GameScreen.localize( GameScreen.strings[ 61 + GameScreen.world ] ) + " " + GameScreen.localize( GameScreen.strings[ 49 ] ) + " "
							+ ( GameScreen.levelIndex + 1 );
				}
				else if( GameScreen.gameType == 1 )
				{
					text = GameScreen.localize( GameScreen.strings[ 264 ] );
				}
				else
				{
					text = GameScreen.localize( GameScreen.strings[ 266 ] ) + " " + GameScreen.survivalRound;
				}
				GameScreen.fontBold.setColor( 0 );
				GameScreen.fontBold.drawString( GameScreen.screen, text, 64, 29, 3 );
			}
			// Rows and pages are clipped to x 5..123.
			GameScreen.screen.setClip( 5, 0, 118, 160 );
			page:
			{
				if( GameScreen.resultPage == 1 )
				{
					// menuItems holds four ints per page (kind then three values); pageTotal 3
					// with 2 pages left reads offset 4.
					int l = 4 * ( GameScreen.pageTotal - GameScreen.dialogPages );
					int kind;
					if( ( kind = GameScreen.menuItems[ l ] ) == 0 )
					{
						Graphics g = GameScreen.screen;
						int l1 = GameScreen.menuItems[ l + 1 ];
						int first = GameScreen.itemTable[ GameScreen.menuItems[ l + 2 ] ][ 2 ];
						int second = GameScreen.itemTable[ GameScreen.menuItems[ l + 3 ] ][ 2 ];
						GameScreen.fontBold.setColor( 1 );
						GameScreen.fontBold.drawString( g, GameScreen.strings[ 222 ], 64, 20, 3 );
						byte n = GameScreen.colorAnims[ l1 == 3 ? 15 : l1 + 20 ];
						GameScreen.animSets[ n ].drawFrame( g, 0, 20, 20, 0, 0, 0 );
						GameScreen.animSets[ n ].drawFrame( g, 0, 108, 20, 0, 0, 0 );
						GameScreen.fontTitle.drawString( g, GameScreen.strings[ first ], 64, 36, 3 );
						GameScreen.fontTitle.drawString( g, GameScreen.strings[ second ], 64, 68, 3 );
						GameScreen.fontBold.setColor( 0 );
						GameScreen.fontBold.drawString( g, GameScreen.strings[ 223 ], 64, 52, 3 );
						GameScreen.fontBody.setColor( 0 );
						GameScreen.fontBody.drawWrapped( g, GameScreen.strings[ second + 1 ], 64, 94, 3, 116 );
					}
					else if( kind == 2 )
					{
						Graphics g = GameScreen.screen;
						int l1 = GameScreen.menuItems[ l + 1 ];
						int l2 = GameScreen.menuItems[ l + 2 ];
						GameScreen.fontBold.setColor( 1 );
						GameScreen.fontBold.drawString( g, GameScreen.strings[ 255 ], 64, 20, 3 );
						GameScreen.fontBody.setColor( 0 );
						GameScreen.fontBody.drawWrapped( g, GameScreen.strings[ 256 ], 64, 36, 3, 116 );
						GameScreen.fontBold.setColor( 1 );
						GameScreen.fontTitle.drawString( g, GameScreen.strings[ l2 + 239 ], 64, 56, 3 );
						GameScreen.fontBold.setColor( 1 );
						GameScreen.fontTitle.drawString( g, GameScreen.strings[ l2 + 239 + 1 ], 64, 82, 3 );
						GameScreen.fontBold.setColor( 0 );
						GameScreen.fontBold.drawString( g, GameScreen.strings[ 267 ], 64, 70, 3 );
						GameScreen.fontBody.setColor( 0 );
						GameScreen.fontBody.drawWrapped( g, GameScreen.strings[ l1 + 249 ], 64, 110, 3, 116 );
					}
					else if( kind == 1 )
					{
						Graphics g = GameScreen.screen;
						int l0 = GameScreen.menuItems[ l + 1 ];
						if( l0 == 3 )
						{
							GameScreen.tmpInt = 262;
						}
						else if( l0 == 4 )
						{
							GameScreen.tmpInt = 263;
						}
						else
						{
							// Kind 1 values other than 3, 4 and 5 leave the page block with
							// nothing drawn.
							if( l0 != 5 )
							{
								break page;
							}
							GameScreen.tmpInt = 265;
						}
						GameScreen.fontTitle.setColor( 0 );
						GameScreen.fontTitle.drawString( g, GameScreen.strings[ GameScreen.tmpInt ], 64, 20, 3 );
						if( l0 == 3 )
						{
							GameScreen.tmpInt = 257;
						}
						else if( l0 == 4 )
						{
							GameScreen.tmpInt = 258;
						}
						else if( l0 == 5 )
						{
							GameScreen.tmpInt = 259;
						}
						GameScreen.fontBody.setColor( 0 );
						GameScreen.fontBody.drawWrapped( g, GameScreen.strings[ GameScreen.tmpInt ], 64, 85, 3, 116 );
					}
				}
				else if( lists[ 10 ] != null )
				{
					drawLayer( GameScreen.screen, 10 );
				}
			}
			GameScreen.screen.setClip( 0, 0, 128, 160 );
		}

		if( timer == 3 )
		{
			AnimSet.drawOverlay();
		}
	}


	/**
	 * Pause menu handler: phase 0 opens the menu and stops the game, 1 handles dialogs and keys, 2
	 * redraws, 3 saves the menu index and 6 resets the pause menu's scroll.
	 */
	public static void handleScreen( int timer )
	{
		if ( timer == 0 )
		{
			BitmapFont.setupScreen( 3, 4, true );
			// Returning from screen 19 reopens the options menu instead of the pause menu.
			if ( GameScreen.previousScreen == 19 )
			{
				BitmapFont.openMenu( 5, GameScreen.optionsMenu, 3 );
			}
			else
			{
				GameScreen.menuState[ 3 ] = 0;
				BitmapFont.openMenu( 3, GameScreen.pauseMenu, 3 );
				// Item 48 shows only in gameType 0 mode 6, and item 18 only in gameType 0.
				if ( GameScreen.gameType != 0 || GameScreen.gameMode != 6 )
				{
					AnimSet.hideItem( 48 );
				}
				if ( GameScreen.gameType != 0 )
				{
					AnimSet.hideItem( 18 );
				}
			}
			GameScreen.stopped = true;
			GameScreen.hintShown = false;
			GameScreen.redraw = true;
		}
		if( timer == 3 )
		{
			GameScreen.cursor.visible = false;
			GameScreen.menuState[ 5 ] = GameScreen.menuIndex;
		}
		if( timer == 6 && GameScreen.currentMenu == GameScreen.pauseMenu )
		{
			GameScreen.menuIndex = 0;
			GameScreen.menuScroll = 0;
		}
		if( timer == 1 )
		{
			AnimSet.prepareMenu();
			if( GameScreen.dialogDone )
			{
				GameScreen.dialogDone = false;
				GameScreen.redraw = true;
				// Dialog 94 with choice 1 restarts the level; dialogs 90, 87 and 100 with choice 1
				// leave the game.
				if( GameScreen.dialogId != 90 && GameScreen.dialogId != 87 && GameScreen.dialogId != 100 )
				{
					if( GameScreen.dialogId == 94 && GameScreen.dialogChoice == 1 )
					{
						// restart the level
						GameScreen.activeEffect = -1;
						GameScreen.pendingEffect = -1;
						GameScreen.pendingTimer = -1;
						GameScreen.ringTarget = 0;
						GameScreen.shakeTimer = 0;
						// savedStage is read before resetGame and written back after it.
						int savedStage = GameScreen.savedStage;
						AnimSet.resetGame( false );
						GameScreen.savedStage = savedStage;
						GameScreen.stage = savedStage;
						GameScreen.levelStarted = false;
						GameScreen.beamInUse = false;
						GameScreen.beamTimer = 0;
						GameScreen.gameMode = 2;
						GameScreen.resetLevel();
						lists[ 9 ] = null;
						for( int i = 0; i < 4; i++ )
						{
							GameScreen.powerCounts[ i ] = 0;
						}
						// Shots and their effects are given cooldown 0 rather than unlinked, so
						// the next updateLayer pass removes them; cannons end their helpers.
						for( Sprite s = lists[ 6 ]; s != null; s = s.next )
						{
							if( s.type == 3 || s.type == 50 || s.type == 5 || s.type == 42 )
							{
								s.cooldown = 0;
							}
							if( s.type == 1 )
							{
								s.owner.cooldown = 0;
							}
						}
						for( Sprite s = lists[ 8 ]; s != null; s = s.next )
						{
							if( s.type == 15 || s.type == 14 || s.type == 21 || s.type == 56 || s.type == 40 || s.type == 41
									|| s.type == 34 || s.type == 59 || s.type == 7 || s.type == 9 || s.type == 22 || s.type == 29
									|| s.type == 13 || s.type == 37 || s.type == 38 || s.type == 27 )
							{
								s.cooldown = 0;
								s.owner = null;
							}
						}
						Sprite s;
						for( s = lists[ 10 ]; s != null; s = s.next )
						{
							if( s.type == 21 || s.type == 23 || s.type == 22 || s.type == 31 )
							{
								s.cooldown = 0;
							}
						}
						for( ; s != null; s = s.next )
						{
							if( s.type == 68 )
							{
								s.cooldown = 0;
							}
						}
						for( Sprite other = lists[ 5 ]; other != null; other = other.next )
						{
							if( other.type == 32 || other.type == 68 || other.type == 10 || other.type == 33 || other.type == 20 || other.type == 19
									|| other.type == 9 )
							{
								other.cooldown = 0;
							}
						}
						// The chain list is dropped outright.
						lists[ 4 ] = null;
						if( GameScreen.tutorialActive && GameScreen.levelIndex < 2 )
						{
							ScreenRenderer.drawScreen( 1 );
							GameScreen.hintShown = true;
							GameScreen.turnTimer = GameScreen.turnLimit;
						}
						BitmapFont.gotoScreen( 31 );
						BitmapFont.restartLevel();
						return;
					}
				}
				else if( GameScreen.dialogChoice == 1 )
				{
					if( GameScreen.gameMode != 8 && GameScreen.gameMode != 9 )
					{
						// Quitting outside modes 8 and 9 increments stored value 82; in those
						// modes progress and stats are saved instead.
						GameScreen.tmpInt = BitmapFont.readValue( 82 );
						BitmapFont.writeValue( 82, GameScreen.tmpInt + 1 );
					}
					else
					{
						if( GameScreen.gameType == 0 )
						{
							BitmapFont.saveProgress();
						}
						BitmapFont.saveStats();
					}
					BitmapFont.saveSettings( true );
					if( GameScreen.dialogId == 90 )
					{
						ScreenRenderer.exitGame();
						return;
					}
					// Item 18 leads to screen 16 (remembering the world for gameType 0, unlocking
					// world 0 when on it); other quits lead to screen 10.
					if( GameScreen.menuItems[ GameScreen.menuIndex ] == 18 )
					{
						if( GameScreen.gameType == 0 )
						{
							GameScreen.menuState[ 6 ] = GameScreen.world;
							if( GameScreen.world == 0 )
							{
								BitmapFont.unlockWorld( 0 );
								BitmapFont.saveSettings( true );
							}
						}
						else
						{
							GameScreen.menuState[ 6 ] = 0;
						}
						GameScreen.nextScreen = 16;
					}
					else
					{
						GameScreen.nextScreen = 10;
					}
					GameScreen.transition = 0;
					BitmapFont.gotoScreen( 3 );
				}
			}

			// Confirm keys dispatch on the selected menu item id; items 42, 43, 38 and 51 open
			// screen 19 with a help topic.
			if( ( GameScreen.keys & 0x80040 ) != 0 || ( GameScreen.keys & 0x2000 ) != 0 )
			{
				if( GameScreen.menuItems[ GameScreen.menuIndex ] == 46 )
				{
					BitmapFont.gotoScreen( 31 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 23 )
				{
					GameScreen.redraw = true;
					GameScreen.menuState[ 3 ] = GameScreen.menuIndex;
					BitmapFont.openMenu( -1, GameScreen.soundMenu, 3 );
					AnimSet.setSound( GameScreen.soundEnabled );
					AnimSet.setVibration( BitmapFont.getSetting( 3 ) != 0 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 20 )
				{
					GameScreen.redraw = true;
					GameScreen.menuState[ 3 ] = GameScreen.menuIndex;
					BitmapFont.openMenu( -1, GameScreen.optionsMenu, 3 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 42 )
				{
					GameScreen.helpTopic = 0;
					BitmapFont.gotoScreen( 19 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 43 )
				{
					GameScreen.helpTopic = 0;
					BitmapFont.gotoScreen( 19 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 38 )
				{
					GameScreen.helpTopic = 1;
					BitmapFont.gotoScreen( 19 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 51 )
				{
					GameScreen.helpTopic = 2;
					BitmapFont.gotoScreen( 19 );
				}
				else if( GameScreen.menuItems[ GameScreen.menuIndex ] != 47 && GameScreen.menuItems[ GameScreen.menuIndex ] != 18 )
				{
					// Item 48 asks dialog 94 and 25 asks dialog 90; items 47 and 18 ask dialog 87
					// outside modes 8 and 9, or dialog 100 within them.
					if( GameScreen.menuItems[ GameScreen.menuIndex ] == 48 )
					{
						GameScreen.showDialog( 94, 0, true );
					}
					else if( GameScreen.menuItems[ GameScreen.menuIndex ] == 25 )
					{
						GameScreen.showDialog( 90, 0, true );
					}
					else
					{
						AnimSet.openItem( GameScreen.menuItems[ GameScreen.menuIndex ] );
					}
				}
				else if( GameScreen.gameMode != 8 && GameScreen.gameMode != 9 )
				{
					GameScreen.showDialog( 87, 0, true );
				}
				else
				{
					GameScreen.showDialog( 100, 0, true );
				}
			}
			if( ( GameScreen.keys & 0x4000 ) != 0 )
			{
				// keys bit 0x4000 resumes from the pause menu or returns from the sound or options
				// menu to the pause menu, reapplying the hidden items.
				if ( GameScreen.currentMenu == GameScreen.pauseMenu )
				{
					BitmapFont.gotoScreen( 31 );
				}
				else if( GameScreen.currentMenu == GameScreen.soundMenu || GameScreen.currentMenu == GameScreen.optionsMenu )
				{
					GameScreen.redraw = true;
					BitmapFont.openMenu( 3, GameScreen.pauseMenu, 3 );
					GameScreen.menuIndex = GameScreen.menuState[ 3 ];
					if( GameScreen.gameType != 0 || GameScreen.gameMode != 6 )
					{
						AnimSet.hideItem( 48 );
					}
					if( GameScreen.gameType != 0 )
					{
						AnimSet.hideItem( 18 );
					}
				}
			}
		}

		if( timer == 2 )
		{
			// The full screen is repainted only when redraw is set, then the flag is cleared.
			if( GameScreen.redraw )
			{
				GameScreen.redraw = false;
				GameScreen.screen.drawImage( GameScreen.backgroundImage, 0, 0, 20 );
				ScreenRenderer.drawHud( GameScreen.screen );

				if( !GameScreen.overlayActive )
				{
					GameScreen.fontTitle.setColor( 0 );
					String s = null, s1 = null;
					if( GameScreen.gameType == 0 )
					{
						if( GameScreen.world == 0 )
						{
							if( GameScreen.levelIndex < 2 )
							{
								s = GameScreen.localize( GameScreen.strings[ 61 ] ) + " " + ( GameScreen.levelIndex + 1 );
							}
							else if( GameScreen.levelIndex == 2 )
							{
								s = GameScreen.localize( GameScreen.strings[ 50 ] );
								s1 = GameScreen.localize( GameScreen.strings[ 38 ] );
							}
							else
							{
								s = GameScreen.localize( GameScreen.strings[ 50 ] );
								s1 = GameScreen.localize( GameScreen.strings[ 51 ] );
							}
						}
						else
						{
							s = GameScreen.localize( GameScreen.strings[ 61 + GameScreen.world ] ) + " " + ( GameScreen.levelIndex + 1 );
						}
					}
					else if( GameScreen.gameType == 1 )
					{
						s = GameScreen.localize( GameScreen.strings[ 263 ] );
						s1 = GameScreen.localize( GameScreen.strings[ 61 + GameScreen.world ] ) + " " + ( GameScreen.levelIndex + 1 );
					}
					else if( GameScreen.gameType == 2 )
					{
						// In gameType 2 the round shown is one ahead of survivalRound unless
						// scripted.
						s = GameScreen.localize( GameScreen.strings[ 266 ] ) + " " + ( GameScreen.survivalRound + ( GameScreen.scripted ? 0 : 1 ) );
						s1 = GameScreen.localize( GameScreen.strings[ 61 + GameScreen.world ] ) + " " + ( GameScreen.levelIndex + 1 );
					}
					GameScreen.fontTitle.drawString( GameScreen.screen, s, 64, 7, 3 );
					if( s1 != null )
					{
						GameScreen.fontTitle.drawString( GameScreen.screen, s1, 64, 22, 3 );
					}
				}
			}
			// The background strip index is 60, 75 or 95: 75 for world 0 levels 1 and 2 of
			// gameType 0, 60 for other worlds in gameType 0, 95 otherwise.
			GameScreen.tmpInt = 0;
			if( GameScreen.gameType == 0 )
			{
				if( GameScreen.world == 0 )
				{
					if( GameScreen.levelIndex < 2 )
					{
						GameScreen.tmpInt = 15;
					}
					else
					{
						GameScreen.tmpInt = 35;
					}
				}
			}
			else
			{
				GameScreen.tmpInt = 35;
			}
			ScreenRenderer.drawBackground( GameScreen.screen, 60 + GameScreen.tmpInt, 1 );
		}
	}


	/**
	 * Sound prompt: phase 0 shows dialog 86, phase 1 turns sound on for choice 1 and moves on to
	 * screen 4, phase 2 clears the screen.
	 */
	public static void runDialog( int timer )
	{
		if ( timer == 0 )
		{
			GameScreen.showDialog( 86, 0, false );
		}
		if( timer == 1 && GameScreen.dialogDone )
		{
			GameScreen.dialogDone = false;
			if( GameScreen.dialogId == 86 )
			{
				GameScreen.soundEnabled = GameScreen.dialogChoice == 1;
				GameScreen.switchState( 15, false, false );
				BitmapFont.gotoScreen( 4 );
			}
		}
		if( timer == 2 )
		{
			GameScreen.screen.setColor( -16777216 );
			GameScreen.screen.fillRect( 0, 0, 128, 160 );
		}
	}


	/**
	 * Draws the aiming guide: a bent dotted line while charging, otherwise dots along the stored
	 * trajectory.
	 */
	private static void drawProgress( Graphics g )
	{
		if( GameScreen.progressSprites == null )
		{
			GameScreen.progressSprites = GameScreen.animSets[ 6 ];
		}
		int value = 0;
		if( GameScreen.charging && !GameScreen.aimLocked )
		{
			// dotted aiming line while charging
			int r;
			// Dot count is (chargeRadius - ringRadius + 6 px) / 8 px, e.g. 80 px and 0 give 10
			// dots.
			if( ( r = ( GameScreen.chargeRadius - GameScreen.ringRadius - 57344 + 81920 ) / 32768 ) > 0 )
			{
				int c = 57344;
				int angle = GameScreen.aimAngle;
				// Dots start 14 px out and 8 px apart, their angle stepping from aimAngle toward
				// chargeAngle.
				int step = GameScreen.angleDiff( GameScreen.aimAngle, GameScreen.chargeAngle ) / r;
				g.setColor( -1 );
				for( int i = 0; i < r; i++ )
				{
					int cx = GameScreen.cannons[ GameScreen.localPlayer ].position[ 0 ];
					int cy = GameScreen.cannons[ GameScreen.localPlayer ].position[ 1 ];
					cx += (int) ( (long) c * AnimSet.sin( angle + 2048 >> 12 ) >> 12 );
					cy += (int) ( (long) c * AnimSet.sin( 90 - ( angle + 2048 >> 12 ) ) >> 12 );
					int tx = cx + 2048 >> 12, ty = cy + 2048 >> 12;
					GameScreen.animSets[ 8 ].setColor( 1 );
					GameScreen.animSets[ 8 ].drawFrame( g, 0, tx, ty, 0, 0, 0 );
					angle += step;
					c += 32768;
				}
			}
		}
		else
		{
			if( !GameScreen.stopped )
			{
				int phase;
				// value is (frameCount % 10) / 10 in 12-bit fixed point, so the dots creep between
				// trajectory points over ten frames and freeze at 0 while stopped.
				value = (int) ( ( (long) ( ( phase = GameScreen.frameCount % 10 ) << 12 ) << 24 ) / 40960L >> 12 );
			}
			GameScreen.tmpInt = ScreenRenderer.nextValue( 0 );
			// Tinted with the next ball's colour when plain and not charging, colour 8 otherwise;
			// next ball 11 uses frame 10 of set 12.
			GameScreen.progressSprites.setColor( GameScreen.tmpInt < 9 && !GameScreen.charging ? GameScreen.tmpInt : 8 );
			for( int i = 0; i < GameScreen.trajectoryCount - 1; i++ )
			{
				int a = GameScreen.trajectoryX[ i ] + (int) ( (long) ( GameScreen.trajectoryX[ i + 1 ] - GameScreen.trajectoryX[ i ] ) * value >> 12 );
				int b = GameScreen.trajectoryY[ i ] + (int) ( (long) ( GameScreen.trajectoryY[ i + 1 ] - GameScreen.trajectoryY[ i ] ) * value >> 12 );
				if( GameScreen.tmpInt == 11 )
				{
					GameScreen.animSets[ 12 ].drawFrame( g, 10, a + 2048 >> 12, b + 2048 >> 12, 0, 0, 0 );
				}
				else
				{
					GameScreen.progressSprites.drawFrame( g, 4, a + 2048 >> 12, b + 2048 >> 12, 0, 0, 0 );
				}
			}
		}
	}


	/**
	 * Dialogue panel at panelPos y: speaker 0 is centred, otherwise the speaker's name string sits
	 * on the right or left, with a continue prompt while pages remain.
	 */
	public static void drawPanel( final Graphics g )
	{
		int cx = ( GameScreen.panelPos[ 0 ] + 2048 ) >> 12;
		GameScreen.fontBody.setStyle( 2 );
		if( GameScreen.speaker == 0 )
		{
			drawFrame( g, cx + 98, 62, 2 );
			GameScreen.fontBody.setColor( 0 );
			// Text is drawn from textStart to textEnd, wrapped at width 97.
			GameScreen.fontBody.drawRange( g, GameScreen.dialogText, 64, cx + 126, 3, GameScreen.textStart, GameScreen.textEnd, 97 );
			if( GameScreen.dialogPage < GameScreen.dialogPages - 1 )
			{
				GameScreen.fontBody.setColor( 1 );
				GameScreen.fontBody.drawString( g, GameScreen.strings[ 13 ], 3, cx + 157, 36 );
			}
		}
		else if( GameScreen.speakerRight )
		{
			drawFrame( g, cx + 98, 62, 0 );
			GameScreen.fontBody.setColor( 1 );
			GameScreen.fontBody.drawString( g, GameScreen.strings[ 66 + ( GameScreen.speaker - 1 ) ], 126, cx + 100, 24 );
			GameScreen.fontBody.setColor( 0 );
			GameScreen.fontBody.drawRange( g, GameScreen.dialogText, 10, cx + 126, 6, GameScreen.textStart, GameScreen.textEnd, 97 );
			if( GameScreen.dialogPage < GameScreen.dialogPages - 1 )
			{
				GameScreen.fontBody.setColor( 1 );
				GameScreen.fontBody.drawString( g, GameScreen.strings[ 13 ], 3, cx + 157, 36 );
			}
		}
		else
		{
			drawFrame( g, cx + 98, 62, 1 );
			GameScreen.fontBody.setColor( 1 );
			GameScreen.fontBody.drawString( g, GameScreen.strings[ 66 + ( GameScreen.speaker - 1 ) ], 2, cx + 100, 20 );
			GameScreen.fontBody.setColor( 0 );
			GameScreen.fontBody.drawRange( g, GameScreen.dialogText, 21, cx + 126, 6, GameScreen.textStart, GameScreen.textEnd, 97 );
			if( GameScreen.dialogPage < GameScreen.dialogPages - 1 )
			{
				GameScreen.fontBody.setColor( 1 );
				GameScreen.fontBody.drawString( g, GameScreen.strings[ 13 ], 125, cx + 157, 40 );
			}
		}
		if( GameScreen.paused )
		{
			GameScreen.fontBody.setColor( 1 );
			GameScreen.fontBody.drawString( g, GameScreen.strings[ 108 ], 64, cx + 157, 33 );
			// The pause icon bobs 0..4 px with the pulse.
			int yy = 2 - ( 2 * AnimSet.sin( 90 - ( GameScreen.pulse >> 1 ) ) >> 12 );
			GameScreen.uiSprites.drawFrame( g, 9, 64 + ( AnimSet.textWidth >> 1 ) + 12, cx + 157 - AnimSet.textHeight / 2 + yy, 0, 0, 0 );
			GameScreen.fontBody.setColor( 0 );
		}
		GameScreen.fontBody.setStyle( 1 );
	}


	/**
	 * Panel box 128 by 62 px with two gradients: style 0 adds a corner piece at the top left, 1 at
	 * the top right, 2 at the top left and bottom right.
	 */
	private static void drawFrame( Graphics g, int y, int height, int style )
	{
		if( style == 0 )
		{
			BitmapFont.gradient( g, 0, y, 128, 15, -4168506, -7653230 );
			BitmapFont.gradient( g, 0, y + 16, 128, 46, -7653230, -12052652 );
			g.setColor( -13432507 );
			g.drawRect( 0, y, 128, 62 );
			GameScreen.uiSprites.drawFrame( g, 11, 0, y, 0, 0, 0 );
			return;
		}
		if( style == 1 )
		{
			BitmapFont.gradient( g, 0, y, 128, 15, -4168506, -7653230 );
			BitmapFont.gradient( g, 0, y + 16, 128, 46, -7653230, -12052652 );
			g.setColor( -13432507 );
			g.drawRect( 0, y, 128, 62 );
			GameScreen.uiSprites.drawFrame( g, 12, 128, y, 0, 0, 0 );
			return;
		}
		if( style == 2 )
		{
			BitmapFont.gradient( g, 0, y, 128, 15, -4168506, -7653230 );
			BitmapFont.gradient( g, 0, y + 16, 128, 46, -7653230, -12052652 );
			g.setColor( -13432507 );
			g.drawRect( 0, y, 128, 62 );
			GameScreen.uiSprites.drawFrame( g, 11, 0, y, 0, 0, 0 );
			GameScreen.uiSprites.drawFrame( g, 13, 128, y + 62, 0, 0, 0 );
		}
	}


	/**
	 * Black box with gradient bands 11 px tall at top and bottom and caps centred at x 64: style 1
	 * is 106 px wide from x 11, style 0 118 px from x 5.
	 */
	public static void drawTabs( final Graphics g, int cy, int h, int style )
	{
		g.setColor( -16777216 );
		if( style == 1 )
		{
			g.fillRect( 11, cy + 11, 106, h - 22 );
			BitmapFont.gradient( g, 11, cy, 106, 11, -6611786, -16777216 );
			BitmapFont.gradient( g, 11, cy + h - 11, 106, 11, -16777216, -6611786 );
			GameScreen.uiSprites.drawFrame( g, 0, 64, cy, 0, 0, 0 );
			GameScreen.uiSprites.drawFrame( g, 1, 64, cy + h, 0, 0, 0 );
			return;
		}
		if( style == 0 )
		{
			g.fillRect( 5, cy + 11, 118, h - 22 );
			BitmapFont.gradient( g, 5, cy, 118, 11, -6611786, -16777216 );
			BitmapFont.gradient( g, 5, cy + h - 11, 118, 11, -16777216, -6611786 );
			GameScreen.uiSprites.drawFrame( g, 2, 64, cy, 0, 0, 0 );
			GameScreen.uiSprites.drawFrame( g, 3, 64, cy + h, 0, 0, 0 );
		}
	}
}
