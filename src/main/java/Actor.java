/*
 * Runs every in-game object through one class: the kind byte picks a branch in initState, update
 * and render, and the same fields are reused per kind as timers, targets, slot numbers or ball
 * types. Actors sit in twelve static doubly linked lists; updateAll walks lists 0 to 10 and
 * drawAll draws lists 2 to 8 in order, so later lists are drawn on top. List 4 holds the ball
 * chain ordered from rear to front by pathPos, list 6 holds shots in flight, list 3 is searched
 * for shooters, list 9 holds text labels and list 10 result rows. Positions and most speeds are
 * 12-bit fixed point, and animation frames advance only when drawSprite is told to animate. The
 * class also hosts the results, pause and sound screen handlers and the message panel drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * The front drawOrbit call for a ball computes these and the back call reuses them. Both calls
     * for one ball must therefore run back to back, before another ball recomputes the values.
     */
    private static int orbitSin;
    private static int orbitCos;
    private static int orbitAngle;
    /**
     * Holds the screenTime last seen while effects ran. It is refreshed only when drawOrbit gets
     * burning set, so orbiting satellites stop turning while the game is paused or frozen.
     */
    private static int orbitBase;
    /**
     * Selects the sequence in the sprite's anchor tables; anchorY[animSeq] is the first five-int
     * frame record of that sequence, and getAnchorX(animSeq) is its frame count as drawSprite uses
     * it.
     */
    public int animSeq;
    /**
     * Index of the current frame inside animSeq. Kind 8 overwrites it directly from frameTimer
     * instead of letting drawSprite advance it.
     */
    private int frameIdx;
    /**
     * Counts drawSprite calls on the current frame until the record's duration is reached. Kind 12
     * labels reuse it as a lifetime countdown (1000 from initState), and kind 8 uses it as a
     * fixed-point phase.
     */
    public int frameTimer;
    /**
     * Loop counter. -1 loops forever, a positive value counts plays left, and 0 means the last
     * play is done, which isAnimDone checks. Labels built by create reuse it as the number
     * substituted into their text, with 0 meaning none.
     */
    private int loopCount;
    /**
     * Playback direction for drawSprite: positive plays forward, negative backward, 0 freezes the
     * frame. Chain balls set it to ±1 from horizontal movement, and kind 33 uses 0 as a marker.
     */
    public int direction = 1;
    /**
     * For chain balls this is the distance along the path, in the same fixed-point scale as
     * positions. Other kinds reuse it as a timer, a wheel slot index, a speed, a result-row stop
     * flag, or the shot's tag copied into score calls.
     */
    public int pathPos;
    /**
     * Position in 12-bit fixed point; render converts to pixels with (v + 2048) >> 12, which
     * rounds to nearest, so 6143 becomes pixel 1 and 6144 pixel 2.
     */
    public int[] pos = new int[2];
    /**
     * Per-kind data. Moving kinds treat it as a velocity applied as vel * frameTime >> 10. Chain
     * balls keep their group speed in vel[0], and in vel[1] a score tag whose low 16 bits go to
     * addScore. Kind 41 and 66 keep an anchor point here instead.
     */
    public int[] vel = new int[2];
    /**
     * Palette map or colour for many sprites, the owning shooter for kind 1 and 2, and the row
     * layout selector for kind 39 result rows.
     */
    public byte team;
    public byte kind = -1;
    /**
     * Index into GameState.sprites used by render and by the animation helpers; initState sets it
     * per kind.
     */
    public byte animIndex = -1;
    /**
     * -1 keeps the actor alive indefinitely. A positive value is decremented once per update of
     * its list, and 0 makes updateList unlink the actor on its next pass. drawList already skips
     * actors at 0, so they vanish at once.
     */
    public int updateDelay = -1;
    public boolean visible = true;
    /**
     * For balls this is the ball type: values below 9 are drawn with that palette map, 9 and above
     * select special behaviour, and 16 marks a ball taken over by a kind-32 companion. Other kinds
     * reuse it as a timer, a duration, a palette or a cached value.
     */
    public int informed = -1;
    /**
     * Bit set shared across kinds. Among the bits: 1 marks a shot in flight, 4 a ball with a
     * neighbour rolling into place, 8 the ball rolling in, 0x40 a ball a shot may not hit, and
     * 0x400 an actor unlinked by removeFromList. Bit 0x1000 means the ball moved this frame and
     * 0x2000000 a bonus ball. Bits 2, 0x2000 and 0x4000 are copied from GameState.pathFlags each
     * frame.
     */
    public int flags;
    /**
     * For chain balls: 1 means linked to the ball ahead so pushes carry through, 2 means the group
     * is being pulled back toward a same-type ball, and 0 means unlinked. Other kinds reuse it as
     * a target y, a remembered scene id, or a draw option.
     */
    public int referencePos;
    /**
     * Angle offset for a ball with a neighbour rolling in and for beam and ring pieces. Other
     * kinds keep a target x or a stored value here.
     */
    public int offset;
    /**
     * Related actor whose meaning depends on kind: the shooter's companion, the ball a companion
     * effect follows, the ball a rolling-in shot is attached to, or the beam that captured a ball.
     */
    public Actor owner;
    /**
     * Ring buffer of earlier positions. findInRange and findTarget read the entry just before
     * trailIdx as the start of the swept segment ending at pos; kind 59 stores six curve
     * coefficients in trailX instead.
     */
    public int trailIdx;
    public int[] trailX = null;
    public int[] trailY = null;
    /**
     * Neighbours in whichever list holds the actor. In list 4, next points to the ball further
     * along the path.
     */
    public Actor next;
    public Actor prev;
    /**
     * Shared temporary used by nearly every method. Its value is never meant to survive a call, so
     * read it only right after it was set in the same method.
     */
    private static int scratch;
    /**
     * Heads of the actor lists. updateAll and clearLists cover indices 0 to 10 and drawAll draws 2
     * to 8; each head is the first node and its prev is null.
     */
    public static Actor[] lists = new Actor[12];

    /**
     * Sets up per-kind sprite, animation and starting values. The constructor calls it after pos
     * is set but before the actor is linked, so actors spawned here enter their lists ahead of
     * this one. Where a random value is needed, a non-negative nextInt result modulo n picks a
     * value in 0..n-1.
     */
    private void initState() {
        switch (kind) {
            case -55:
                animIndex = 19;
                break;
            case 1:
                // The shooter gets a kind-30 companion from the private constructor. The companion
                // is put in no list, so it is updated and drawn only through the shooter while its
                // updateDelay stays -1.
                owner = new Actor((byte) 30);
                return;
            case 2:
                animIndex = 25;
                playAnim(0, true);
                visible = false;
                return;
            // A result row starts at x = 64 px (262144 = 64 << 12). It is then handled like a ball
            // by case 3: informed is a type below 9, so it plays looping sequence 0.
            case 39:
                animIndex = 6;
                pos[0] = 262144;
                GameState.tutorialFlags |= 0x100;
                pathPos = 0;
                informed = GameState.resultRow % 9;
                // falls through
            case 3:
                // Types 9 and above keep sequence 0 without the looping call; only colour types
                // below 9 start the looping animation here.
                if (informed < 9) {
                    playAnim(0, true);
                    return;
                }
                break;
            case 4:
                animIndex = 20;
                return;
            case 5:
                animIndex = 22;
                scratch = GameState.random.nextInt();
                // Picks sequence 1 to 4 at random and plays it once. For example, a remainder of 2
                // gives sequence 3.
                scratch = 1 + (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                playAnim(scratch, false);
                return;
            case 8:
                animIndex = 24;
                playAnim(0, true);
                return;
            case 9:
                animIndex = 7;
                return;
            case 10:
                team = 0;
                animIndex = 8;
                playAnim(0, false);
                return;
            case 12:
                frameTimer = 1000;
                return;
            case 13:
                animIndex = 9;
                return;
            case 15:
                animIndex = 26;
                return;
            case 18:
                playAnim(0, true);
                return;
            case 19:
                animIndex = 17;
                return;
            case 20:
                animIndex = 22;
                return;
            case 59:
                // Allocates the six coefficient slots used by kind 59's curve, then takes kind
                // 21's setup for sprite, colour and sequence.
                trailX = new int[6];
                // falls through
            case 21:
                animIndex = 19;
                scratch = GameState.random.nextInt();
                team = (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                scratch = GameState.random.nextInt();
                scratch = (byte) ((scratch < 0 ? -scratch : scratch) % 3);
                playAnim(scratch, true);
                // In scene phases 2, 3 and 4 the actor is created already expired (updateDelay 0),
                // so it is never drawn and is unlinked on the next update.
                if (GameState.scenePhase != 2 && GameState.scenePhase != 3 && GameState.scenePhase != 4) {
                    break;
                }
                updateDelay = 0;
                return;
            case 23:
                animIndex = 5;
                playAnim(1, true);
                // showTipOnce decides whether the tip is shown. When it is, a kind-66 pointer is
                // added to list 9, 6 px above this actor (24576 = 6 << 12), at the head of that
                // list.
                if (ScreenRenderer.showTipOnce(23, 290)) {
                    new Actor((byte) 66, pos[0], pos[1] - 24576, (byte) 9, (byte) 1);
                    return;
                }
                break;
            case 24:
                animIndex = 27;
                visible = false;
                return;
            case 27:
                animIndex = 10;
                playAnim(0, false);
                return;
            case 28:
                animIndex = 19;
                scratch = GameState.random.nextInt();
                scratch = (scratch < 0 ? -scratch : scratch) % 3;
                playAnim(scratch, true);
                return;
            case 29:
                animIndex = 19;
                scratch = GameState.random.nextInt();
                team = (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                return;
            case 30:
                animIndex = 26;
                updateDelay = 0;
                return;
            case 31:
                animIndex = 11;
                playAnim(0, false);
                scratch = GameState.random.nextInt();
                // scratch ranges over -7..7 and places a rising sprite around x = 13 px.
                scratch = -7 + (scratch < 0 ? -scratch : scratch) % 15;
                // Addition binds tighter than the shift, so this is (13 + scratch) << 12. For
                // example, scratch = -7 gives x = 6 px.
                pos[0] = 13 + scratch << 12;
                // Again (152 - |scratch| / 4) << 12, so the start height drops by at most 1 px:
                // scratch = -7 gives y = 151 px.
                pos[1] = 152 - (scratch < 0 ? -scratch : scratch) / 4 << 12;
                vel[0] = 0;
                // Rises at 100 px per 1024 frameTime units (409600 = 100 << 12); update case 31
                // later steers it.
                vel[1] = -409600;
                return;
            case 32:
                animIndex = 12;
                return;
            case 33:
                animIndex = 13;
                return;
            case 34:
                animIndex = 14;
                return;
            case 35:
                animIndex = 6;
                scratch = GameState.random.nextInt();
                // Vertical jitter of -13..12 px around 39 px. The sprite starts about 5 px left of
                // the screen edge and moves right at 200 px per 1024 units.
                scratch = (scratch < 0 ? -scratch : scratch) % 26 - 13;
                pos[0] = -21400;
                pos[1] = 39 + scratch << 12;
                vel[0] = 819200;
                // vel[1] keeps the base height; update case 35 adds a sine wave to it each frame,
                // so the actor never integrates vel[1].
                vel[1] = pos[1];
                scratch = GameState.random.nextInt();
                // Random phase below 409600. update case 35 adds it to x before computing the
                // wave, so sprites spawned together do not bob in step.
                informed = (scratch < 0 ? -scratch : scratch) % 409600;
                scratch = GameState.random.nextInt();
                // Picks a colour only from those currently active; activeColorCount must be above
                // zero here.
                team = (byte) GameState.activeColors[(scratch < 0 ? -scratch : scratch) % GameState.activeColorCount];
                playAnim(0, true);
                return;
            case 36:
                animIndex = 6;
                scratch = GameState.random.nextInt();
                team = (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                return;
            case 37:
                offset = 0;
                animIndex = 8;
                trailIdx = 1;
                trailX = new int[2];
                trailY = new int[2];
                return;
            case 40: {
                animIndex = 13;
                playAnim(5, false);
                // angular spacing of the blast ring pieces
                int step = 3 * (int) (((long) ((int) (755914244096L / (85600 + 128400 * GameState.speedLevel / 3) >> 12) * 360) << 24)
                        / 25734L >> 12) / 2;
                // A larger speedLevel gives a larger radius in the step formula and so a smaller
                // angular step, which means more pieces. The loop runs the full 360 degrees,
                // 1474560 being 360 << 12.
                for (int angle = 0; angle < 1474560; angle += step) {
                    Actor piece;
                    (piece = new Actor((byte) 41, pos[0], pos[1], (byte) 8, angle < 737280 ? (byte) 1 : (byte) 2)).playAnim(4, true);
                    // Each piece keeps its angle in offset and the blast centre in vel. Kind 41's
                    // update places it on a circle of radius GameState.blastRadius around that
                    // centre.
                    piece.offset = angle;
                    piece.vel[0] = pos[0];
                    piece.vel[1] = pos[1];
                }
                break;
            }
            case 41:
                animIndex = 13;
                return;
            case 42:
                animIndex = 14;
                return;
            case 49:
                animIndex = 19;
                scratch = GameState.random.nextInt();
                team = (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                scratch = GameState.random.nextInt();
                // setAnimState with a count of 2..5 plays sequence 2 that many times and then
                // holds the last frame, where isAnimDone becomes true.
                scratch = 2 + (scratch < 0 ? -scratch : scratch) % 4;
                setAnimState(2, scratch);
                return;
            case 50:
                animIndex = 14;
                // Sequence index follows the speed level, so speedLevel 1 plays sequence 0;
                // speedLevel must be at least 1.
                playAnim(0 + (GameState.speedLevel - 1), false);
                return;
            case 56:
                animIndex = 15;
                playAnim(0, true);
                scratch = GameState.random.nextInt();
                // Random start x of 11..116 px, 5 px above the top (-20480 = -5 << 12), falling at
                // 300 to about 550 px per 1024 units.
                scratch = (scratch < 0 ? -scratch : scratch) % 106 + 11;
                pos[0] = scratch << 12;
                pos[1] = -20480;
                scratch = GameState.random.nextInt();
                vel[0] = 0;
                vel[1] = 1228800 + (scratch < 0 ? -scratch : scratch) % 1024000;
                scratch = GameState.random.nextInt();
                // Random landing height of 40 to about 119 px; offset keeps the start x, so
                // moveTowards in update drops the sprite straight down to (offset, referencePos).
                scratch = 163840 + (scratch < 0 ? -scratch : scratch) % 323584;
                offset = pos[0];
                referencePos = scratch;
                pathPos = scratch;
                return;
            case 58:
            case 60:
                animIndex = 21;
                return;
            case 66:
                animIndex = 29;
                // vel becomes the anchor point; update case 66 copies it back into pos each frame
                // before adding the bob, so the hint never drifts.
                SpriteFont.copyVector(vel, pos);
                // Lifetime countdown; once it runs out the hint is removed as soon as no message
                // is on screen.
                informed = 2000;
                // Remembers the scene the hint belongs to; update case 66 removes it when
                // GameState.sceneId changes.
                referencePos = GameState.sceneId;
                visible = true;
                playAnim(0, true);
                return;
            case 67:
                animIndex = 2;
                return;
            default:
                break;
        }
    }

    /**
     * Links an actor at the tail (append) or the head of a list. Appending walks the whole list to
     * find the tail. Prepending leaves actor.prev untouched, and appending to an empty list leaves
     * actor.next untouched, so callers pass actors whose links are already null, as findTarget
     * does before re-adding a captured ball.
     */
    public static void addToList(Actor actor, int listIndex, boolean append) {
        Actor first = lists[listIndex];

        // The loop only runs for a non-empty list and returns after linking at the tail; an empty
        // list falls through and the actor becomes the head.
        if (append) {
            for (; first != null; first = first.next) {
                if (first.next == null) {
                    first.next = actor;
                    actor.prev = first;
                    actor.next = null;
                    return;
                }
            }
        } else if (first != null) {
            first.prev = actor;
            actor.next = first;
        }

        lists[listIndex] = actor;
    }

    /**
     * Keeps same-kind actors in list 8 ordered by pathPos. For example, with same-kind pathPos
     * values 1, 5, 9 already present, a new value 7 goes before 9; 12 finds no larger value and is
     * appended.
     */
    public static void insertSorted(Actor actor, int listIndex) {
        Actor first;
        // always sorts into list 8
        if ((first = lists[8]) == null) {
            lists[8] = actor;
            return;
        }

        boolean inserted = false;
        // Only actors of the same kind are compared, so different kinds interleave in insertion
        // order; the loop stops after the first insertion.
        for (; first != null && !inserted; first = first.next) {
            if (actor.kind == first.kind && actor.pathPos < first.pathPos) {
                insertBefore(actor, first, 8);
                inserted = true;
            }
        }
        if (!inserted) {
            addToList(actor, 8, true);
        }
    }

    /**
     * Puts actor immediately before actor2 and moves the list head if actor2 was the head. The
     * actor must not still be linked elsewhere, since its old neighbours are not updated.
     */
    public static void insertBefore(Actor actor, Actor actor2, int listIndex) {
        if (lists[listIndex] == actor2) {
            lists[listIndex] = actor;
        }
        actor.next = actor2;
        actor.prev = actor2.prev;
        if (actor2.prev != null) {
            actor2.prev.next = actor;
        }
        actor2.prev = actor;
    }

    /**
     * Unlinks actor2 and returns its former next, which lets walking loops carry on. The 0x400
     * flag set here is how destroy and other code later recognise an actor already taken out.
     */
    public static Actor removeFromList(Actor actor2, int listIndex) {
        Actor next = actor2.next;

        // A node without prev is the head, so the head moves to the removed node's successor.
        if (actor2.prev != null) {
            actor2.prev.next = actor2.next;
        } else {
            lists[listIndex] = actor2.next;
        }

        if (actor2.next != null) {
            actor2.next.prev = actor2.prev;
        }

        actor2.flags |= 0x400;
        // the ball chain keeps its links so iteration can continue
        if (listIndex != 4) {
            actor2.next = null;
            actor2.prev = null;
        }

        return next;
    }

    /**
     * Draws one actor. drawList calls it for visible actors not pending removal, and the shooter
     * calls it for its companion. The switch either draws and returns, or breaks to the shared
     * drawSprite call at the end.
     */
    private void render(Graphics g) {
        if ((flags & 0x4000) != 0 || (flags & 2) != 0) {
            return;
        }

        // Passed to drawSprite as its animate argument, so frames stop advancing while paused or
        // frozen even though the actor is still drawn.
        boolean fxFilter = !GameState.paused && !GameState.frozen;

        // Rounds fixed-point position to the nearest pixel.
        int x = pos[0] + 2048 >> 12;
        int y = pos[1] + 2048 >> 12;

        switch (kind) {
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
                // These kinds only recolour their sprite with team and then use the shared
                // drawSprite call after the switch.
                GameState.sprites[animIndex].setCurrentMap(team);
                break;
            case 1:
                // pathPos -2 is how update marks a non-player shooter once the intro slide ends,
                // which hides it here.
                if (pathPos != -2 && GameState.showPlayfield) {
                    boolean reloading = GameState.reloadTimer < GameState.reloadTime;
                    // Only the player's shooter is drawn, and only outside scene phases 0, 8 and
                    // 9.
                    if (team == GameState.playerIndex && GameState.scenePhase != 8 && GameState.scenePhase != 9
                            && GameState.scenePhase != 0) {
                        // The shake countdown lives in drawing code, so it only runs while this
                        // shooter is drawn.
                        if (GameState.shakeTime > 0) {
                            GameState.shakeTime -= GameState.frameTime;
                            // Amplitude is 1 + min(2, max(0, 3 * shakeTime / 1000)), which gives 1
                            // to 3 px. For example, shakeTime = 500 gives 1 + 1 = 2 px.
                            int shake = 1 + (0 > (2 < 3 * GameState.shakeTime / 1000 ? 2 : 3 * GameState.shakeTime / 1000) ? 0
                                    : 2 < 3 * GameState.shakeTime / 1000 ? 2 : 3 * GameState.shakeTime / 1000);
                            if (GameState.shakeTime > 0) {
                                // Each axis gets a random value in -shake..shake stored as shake +
                                // 100 - r, a value near 100. The bias keeps each half positive, so
                                // shakeOffset = 0 can still mean no shake. For example, shake 2
                                // and r = 4 stores 98, and the x offset below is 100 - 98 = 2.
                                scratch = GameState.random.nextInt();
                                scratch = (scratch < 0 ? -scratch : scratch) % (shake * 2 + 1);
                                GameState.shakeOffset = shake + 100 - scratch;
                                scratch = GameState.random.nextInt();
                                scratch = (scratch < 0 ? -scratch : scratch) % (shake * 2 + 1);
                                // The y half goes into the upper 16 bits; the x half uses the
                                // lower 16 bits, read back with & 0xffff.
                                GameState.shakeOffset |= shake + 100 - scratch << 16;
                            } else {
                                GameState.shakeOffset = 0;
                            }
                        }
                        if (GameState.scenePhase == 6) {
                            drawAimGuide(g);
                        }
                        if (GameState.shakeOffset != 0) {
                            x += 100 - (GameState.shakeOffset & 0xffff);
                            y += 100 - (GameState.shakeOffset >> 16);
                        }
                        // The companion is updated and drawn only through the shooter; once its
                        // updateDelay leaves -1 it is no longer drawn.
                        if (owner.updateDelay == -1) {
                            owner.render(g);
                        }
                        // Palette for the preview ring comes from the next colour in the queue, or
                        // the one after while reloading; values above 9 are clamped to palette 9.
                        if ((scratch = ScreenRenderer.peekNextColor(reloading ? 0 : 1)) > 9) {
                            scratch = 9;
                        }
                        // Places the queued-ball marker 11 px away on the side opposite the aim
                        // (aim angle + 180 degrees). Adding 2048 before the shift rounds the
                        // fixed-point angle to whole degrees.
                        int ringX = 11 * SpriteFont.sinDegrees((GameState.aimAngle + 2048 >> 12) + 180) >> 12;
                        int ringY = 11 * SpriteFont.sinDegrees(90 - ((GameState.aimAngle + 2048 >> 12) + 180)) >> 12;
                        GameState.sprites[6].setCurrentMap(scratch);
                        GameState.sprites[6].drawFrame(g, 2, x + ringX, y + ringY, 0, 0, 0);
                        // Two aim markers sit at 10 px and 18 px along the aim direction, and
                        // frame 0 of sprite 16 is drawn at the shooter's centre.
                        int nearX = 10 * SpriteFont.sinDegrees(GameState.aimAngle + 2048 >> 12) >> 12;
                        int nearY = 10 * SpriteFont.sinDegrees(90 - (GameState.aimAngle + 2048 >> 12)) >> 12;
                        GameState.sprites[16].drawFrame(g, 2, x + nearX, y + nearY, 0, 0, 0);
                        int farX = 18 * SpriteFont.sinDegrees(GameState.aimAngle + 2048 >> 12) >> 12;
                        int farY = 18 * SpriteFont.sinDegrees(90 - (GameState.aimAngle + 2048 >> 12)) >> 12;
                        GameState.sprites[16].drawFrame(g, 3, x + farX, y + farY, 0, 0, 0);
                        GameState.sprites[16].drawFrame(g, 0, x, y, 0, 0, 0);
                        // While reloading, no loaded ball is drawn on the shooter.
                        if (!reloading) {
                            // Colour types below 9 are recoloured and drawn between the two orbit
                            // passes, so satellites pass behind and in front of the ball.
                            if ((scratch = ScreenRenderer.peekNextColor(0)) < 9) {
                                if (GameState.matchCount != 3) {
                                    drawOrbit(g, x, y, true, fxFilter);
                                }
                                GameState.sprites[GameState.ballSprites[scratch]].setCurrentMap(scratch);
                                GameState.sprites[GameState.ballSprites[scratch]].drawFrame(g, 0, x, y, 0, 0, 0);
                                if (GameState.matchCount != 3) {
                                    drawOrbit(g, x, y, false, fxFilter);
                                    return;
                                }
                                return;
                            }
                            // Types 9 to 13 go through drawSprite with animation always on; other
                            // special types draw frame 0 without advancing.
                            if (scratch != 9 && scratch != 12 && scratch != 10 && scratch != 11 && scratch != 13) {
                                GameState.sprites[GameState.ballSprites[scratch]].drawFrame(g, 0, x, y, 0, 0, 0);
                                return;
                            }
                            drawSprite(g, GameState.sprites[GameState.ballSprites[scratch]], x, y, 0, 0, 0, true);
                            return;
                        }
                    }
                }
                return;
            case 2:
                drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, fxFilter);
                return;
            case 3:
            case 38:
                // Bit 1 marks a shot still in flight; only those leave sparks and orbit
                // satellites.
                if ((flags & 1) != 0) {
                    if (!GameState.messageActive && fxFilter) {
                        if (informed == 10) {
                            ScreenRenderer.spawnShotSparks(this);
                        } else {
                            SpriteFont.copyVector(GameState.tmpVec, pos);
                            // Perpendicular to the velocity; it is normalised and scaled below to
                            // offset sparks sideways from the shot's line.
                            int[] side = SpriteFont.makeVector(-vel[1], vel[0]);
                            // Sparks spawn every third frame. The sideways offset follows a cosine
                            // of 4 * screenTime degrees with an amplitude of 10700, so the trail
                            // weaves.
                            if (GameState.frameCount % 3 == 0) {
                                int wave = (int) (10700L * SpriteFont.sinDegrees(90 - (int) (16384L * GameState.screenTime >> 12)) >> 12);
                                SpriteFont.normalizeVector(side);
                                SpriteFont.scaleVector(side, wave);
                                GameState.tmpVec[0] += side[0];
                                GameState.tmpVec[1] += side[1];
                                // The spark joins the head of list 6 as kind 5. For type 11 shots
                                // it is switched to sprite 12 and sequence 4 instead of kind 5's
                                // random sequence.
                                Actor spark = new Actor((byte) 5, GameState.tmpVec[0], GameState.tmpVec[1], (byte) 6, (byte) 1);
                                if (informed == 11) {
                                    spark.animIndex = 12;
                                    spark.team = 0;
                                    spark.playAnim(4, false);
                                }
                            }
                        }
                    }
                    // Orbit satellites are drawn only behind colour shots here; no front pass is
                    // made for shots.
                    if (GameState.matchCount != 3 && informed < 9) {
                        drawOrbit(g, x, y, true, fxFilter);
                    }
                }
                // Bit 0x4000000 adds a random -1..1 px jitter on each axis before drawing.
                if ((flags & 0x4000000) != 0) {
                    scratch = GameState.random.nextInt();
                    scratch = 1 - (scratch < 0 ? -scratch : scratch) % 3;
                    x += scratch;
                    scratch = GameState.random.nextInt();
                    scratch = 1 - (scratch < 0 ? -scratch : scratch) % 3;
                    y += scratch;
                }
                // The ball at the list tail (next == null) is the front of the chain. Once
                // dangerBlink is set and it has passed dangerPos, it is hidden whenever bit 9 of
                // the clock is set, which blinks it every 512 ms. Types 16 and 10 and balls not
                // yet on the path are not drawn here.
                if (pathPos >= 0 && informed != 16 && informed != 10
                        && (next != null || !GameState.dangerBlink || (System.currentTimeMillis() & 0x200L) == 0L
                                || pathPos < GameState.dangerPos)) {
                    SpriteFont ballSprite = GameState.sprites[GameState.ballSprites[informed]];
                    // A bonus ball draws its colour frame plus an overlay that blinks every 512 ms
                    // once bonusTimer is at or below 3000.
                    if ((flags & 0x2000000) != 0) {
                        ballSprite.setCurrentMap(informed);
                        ballSprite.drawFrame(g, 0, x, y, 0, 0, 0);
                        if (GameState.bonusTimer <= 3000 && (System.currentTimeMillis() & 0x200L) == 0L) {
                            return;
                        }
                        drawSprite(g, GameState.sprites[GameState.ballSprites[15]], x, y, 0, 0, 0, fxFilter);
                        return;
                    }
                    // Special types 9 and above always animate through drawSprite; type 22 also
                    // gets a static overlay from sprite 4.
                    if (informed >= 9) {
                        drawSprite(g, ballSprite, x, y, 0, 0, 0, fxFilter);
                        if (informed == 22) {
                            GameState.sprites[4].drawFrame(g, 0, x, y, 0, 0, 0);
                            return;
                        }
                        return;
                    }
                    if (informed < 9) {
                        ballSprite.setCurrentMap(informed);
                        // Bit 0x1000 is set only on frames when the ball moved along the path, so
                        // a resting ball's roll animation stops. The bit is cleared after every
                        // draw.
                        if ((flags & 0x1000) == 0) {
                            fxFilter = false;
                        }
                        // A shot in flight draws a fixed frame 0 instead of rolling.
                        if ((flags & 1) != 0) {
                            ballSprite.drawFrame(g, 0, x, y, 0, 0, 0);
                        } else {
                            drawSprite(g, ballSprite, x, y, 0, 0, 0, fxFilter);
                        }
                        flags &= ~0x1000;
                        return;
                    }
                    ballSprite.drawFrame(g, informed, x, y, 0, 0, 0);
                    return;
                }
                return;
            case 4:
            case 66:
                drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, true);
                return;
            case 8:
                // The disc and sprite are painted into the back buffer only on frame 0, so they
                // stay as part of the background; later frames only draw the shield count.
                if (GameState.showPlayfield) {
                    if (GameState.frameCount == 0) {
                        GameState.backGraphics.setColor(-16777216);
                        GameState.backGraphics.fillArc(x - 7, y - 7, 14, 14, 0, 360);
                    }
                    if (GameState.frameCount == 0) {
                        drawSprite(GameState.backGraphics, GameState.sprites[animIndex], x, y, 0, 0, 0, false);
                    }
                    if (GameState.shieldCount > 0) {
                        GameState.numberFont.setCurrentMap(1);
                        GameState.numberFont.drawText(g, "" + GameState.shieldCount, x, y, 3);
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
            case 12: {
                // Labels draw through titleFont unless animIndex is 1, which switches to
                // numberFont palette 0; create sets animIndex to 0.
                String s = getLabel();
                if (animIndex != 1) {
                    GameState.titleFont.drawParagraph(g, s, x, y, 3);
                } else {
                    GameState.numberFont.setCurrentMap(0);
                    GameState.numberFont.drawParagraph(g, s, x, y, 3);
                }
                // referencePos 1 adds arrows on both sides, placed half the measured line width
                // plus 25 px from the centre and half a text line lower.
                if (referencePos != 0) {
                    scratch = (SpriteFont.maxLineWidth >> 1) + 25;
                    if (referencePos == 1) {
                        GameState.arrowSprite.drawFrame(g, 29, x - scratch, y + 5 + (SpriteFont.textHeight >> 1), 0, 0, 0);
                        GameState.arrowSprite.drawFrame(g, 29, x + scratch, y + 5 + (SpriteFont.textHeight >> 1), 0, 0, 0);
                        return;
                    }
                }
                return;
            }
            // Kind 31 draws itself shifted by the screen offset, then continues into case 15's
            // check, which draws again only when informed is 0.
            case 31:
                scratch = GameState.sprites[1].getCurrentMap();
                GameState.sprites[animIndex].setCurrentMap(scratch);
                drawSprite(g, GameState.sprites[animIndex], x + GameState.offsetX, y + GameState.offsetY, 0, 0, 0, fxFilter);
                // falls through
            case 15:
                if (informed == 0) {
                    drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, fxFilter && !GameState.messageActive);
                    return;
                }
                return;
            case 18:
                if (!GameState.levelCleared) {
                    scratch = GameState.random.nextInt();
                    // Each frame picks a fresh offset of -2..2 px per axis, so the sprite trembles
                    // until the level is cleared.
                    int jitterX = x + (2 - (scratch < 0 ? -scratch : scratch) % 5);
                    scratch = GameState.random.nextInt();
                    int jitterY = y + (2 - (scratch < 0 ? -scratch : scratch) % 5);
                    drawSprite(g, GameState.sprites[10], jitterX, jitterY, 0, 0, 0, true);
                    return;
                }
                return;
            case 24:
                if (pathPos >= 0) {
                    // pathPos is the wheel slot index here; a negative value selects the plain
                    // value display after this block.
                    boolean aimedSlot = GameState.wheelHover == pathPos;
                    // Values above 100 draw the slot frame before the highlight and values below
                    // 100 after it, so the highlight sits behind or in front of the slot frame.
                    if (GameState.wheelItems[pathPos] > 100) {
                        GameState.sprites[animIndex].drawFrame(g, 0 + informed, x, y, 0, 0, 0);
                    }
                    if (aimedSlot && (GameState.wheelState != 4 || (System.currentTimeMillis() & 0x200L) != 0L)) {
                        GameState.sprites[animIndex].drawFrame(g, 2, x, y, 0, 0, 0);
                    }
                    if (GameState.wheelItems[pathPos] < 100) {
                        GameState.sprites[animIndex].drawFrame(g, 0 + informed, x, y, 0, 0, 0);
                        int row;
                        // Items whose row from findSlotRow is below 3 show a ball icon from
                        // ballSprites[row + 20]; others show the item's icon frame from itemTable.
                        if ((row = ScreenRenderer.findSlotRow(GameState.wheelItems[pathPos])) < 3) {
                            GameState.sprites[GameState.ballSprites[row + 20]].drawFrame(g, 0, x, y, 0, 0, 0);
                        } else {
                            GameState.sprites[2].drawFrame(g, GameState.itemTable[GameState.wheelItems[pathPos]][1], x, y, 0, 0, 0);
                        }
                    } else {
                        GameState.numberFont.setCurrentMap(0);
                        // Values of 100 and above show a number: the value divided by 1000,
                        // formatted through string 167.
                        GameState.numberFont.drawText(g, GameState.formatString(167, "" + GameState.wheelItems[pathPos] / 1000),
                                x + 1, y + 1, 3);
                    }
                    // A marker bobs 3 px above or below the shooter depending on which half the
                    // wheel pointer is in. Scene phase 9 pins it at (64, 39).
                    if (aimedSlot && GameState.wheelState != 1 && !GameState.paused) {
                        int bob = 3 * SpriteFont.sinDegrees(90 - (GameState.screenTime >> 1)) >> 12;
                        int markerX = GameState.shooters[GameState.playerIndex].pos[0] + 2048 >> 12;
                        int markerY = GameState.shooters[GameState.playerIndex].pos[1] + 2048 >> 12;
                        if (GameState.wheelPointer > 737280) {
                            markerY -= 40;
                            scratch = 0;
                        } else {
                            markerY += 40;
                            scratch = 1;
                        }
                        if (GameState.scenePhase == 9) {
                            markerX = 64;
                            markerY = 39;
                            scratch = 0;
                        }
                        GameState.sprites[29].drawFrame(g, scratch, markerX, markerY - bob, 0, 0, 0);
                        return;
                    }
                    return;
                }
                // With no slot index, offset holds the value and is shown divided by 1000 in the
                // same format as wheel slots.
                GameState.sprites[animIndex].drawFrame(g, 0 + informed, x, y, 0, 0, 0);
                GameState.numberFont.setCurrentMap(0);
                GameState.numberFont.drawText(g, GameState.formatString(167, "" + offset / 1000), x + 1, y + 1, 3);
                return;
            case 27: {
                SpriteFont f = GameState.sprites[animIndex];
                // A kind-27 splash stores its position relative to its owner, so it follows the
                // owner ball as that ball rolls.
                drawSprite(g, f, x + (owner.pos[0] + 2048 >> 12), y + (owner.pos[1] + 2048 >> 12), 0, 0, 0, fxFilter);
                return;
            }
            case 30:
            case 42:
            case 50:
                // Animation also pauses while a message is shown; the shared drawSprite call after
                // the switch uses this value.
                fxFilter = fxFilter && !GameState.messageActive;
                GameState.sprites[animIndex].setCurrentMap(team);
                break;
            case 32: {
                // Animates only when referencePos is set or in sequence 3, so a freeze companion
                // in sequence 2 keeps its frame until it leaves it.
                boolean afterglow = referencePos != 0 || animSeq == 3;
                drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, afterglow);
                return;
            }
            case 36:
                GameState.sprites[animIndex].setCurrentMap(team);
                GameState.sprites[animIndex].drawFrame(g, 2, x, y, 0, 0, 0);
                return;
            case 37: {
                int angle = offset;
                int radius = 0;
                SpriteFont beam = GameState.sprites[animIndex];
                // Draws four arms of segments out to beamLength, every 4.5 px (18432), each step
                // turned a further 20 degrees (81920) to form spirals.
                while (radius < GameState.beamLength) {
                    // Frame 0 for the inner half of the beam and frame 1 for the outer half. For
                    // example, radius = beamLength / 2 gives (2r) / length = 1.
                    int frame = (radius << 1) / GameState.beamLength;
                    // Multiplies in long to avoid overflow; the first shift completes the sine
                    // scaling and the second converts to pixels.
                    int dx = (int) ((long) radius * SpriteFont.sinDegrees(angle + 2048 >> 12) >> 12) >> 12;
                    int dy = (int) ((long) radius * SpriteFont.sinDegrees(90 - (angle + 2048 >> 12)) >> 12) >> 12;
                    beam.setCurrentMap(1);
                    beam.drawFrame(g, frame, x + dx, y + dy, 0, 0, 0);
                    beam.drawFrame(g, frame, x - dx, y - dy, 0, 0, 0);
                    beam.setCurrentMap(2);
                    // The perpendicular pair (-dy, dx) and (dy, -dx) uses palette 2, and the
                    // opposite pair above uses palette 1.
                    beam.drawFrame(g, frame, x - dy, y + dx, 0, 0, 0);
                    beam.drawFrame(g, frame, x + dy, y - dx, 0, 0, 0);
                    radius += 18432;
                    angle += 81920;
                }
                return;
            }
            case 39:
                // Team selects the row layout: 0 and 1 show a label and a number (1 in the
                // highlighted palette), 2 shows two strings, 3 and 4 show times. Label text is at
                // x 12, value at x 116.
                if (team <= 1) {
                    if (team == 1) {
                        GameState.numberFont.drawEncodedText(g, GameState.strings[vel[0]], 12, y, 6);
                    } else {
                        GameState.textFont.drawEncodedText(g, GameState.strings[vel[0]], 12, y, 6);
                    }
                    GameState.numberFont.setCurrentMap(team == 0 ? 0 : 1);
                    GameState.numberFont.drawText(g, GameState.formatNumber(vel[1]), 116, y, 10);
                    return;
                }
                if (team == 2) {
                    GameState.textFont.drawEncodedText(g, GameState.strings[vel[0]], 12, y, 6);
                    GameState.titleFont.drawEncodedText(g, GameState.strings[vel[1]], 116, y, 10);
                    return;
                }
                if (team == 3) {
                    GameState.textFont.drawEncodedText(g, GameState.strings[vel[0]], 12, y, 6);
                    GameState.numberFont.setCurrentMap(0);
                    if (GameState.gameMode == 1) {
                        GameState.numberFont.drawText(g, GameState.formatTime(vel[1]), 116, y, 10);
                        return;
                    }
                    // Outside game mode 1 the time is shown against referencePos, which the
                    // results screen sets to parTime.
                    GameState.numberFont.drawText(g, GameState.formatTime(vel[1]) + "/" + GameState.formatTime(referencePos),
                            116, y, 10);
                    return;
                }
                if (team == 4) {
                    GameState.numberFont.setCurrentMap(0);
                    GameState.numberFont.drawEncodedText(g, GameState.strings[vel[0]], 12, y, 6);
                    GameState.numberFont.setCurrentMap(1);
                    GameState.numberFont.drawText(g, GameState.formatTime(vel[1]), 116, y, 10);
                    return;
                }
                return;
            case 43:
                GameState.sprites[28].drawFrame(g, 0, x, y, 0, 0, 0);
                return;
            case 58:
                // Team 1 resets to sequence 0 each draw without touching the frame; other teams
                // bob 4 px on a cosine of the elapsed clock.
                if (!GameState.frozen) {
                    if (team == 1) {
                        animSeq = 0;
                    } else {
                        scratch = 4 * SpriteFont.sinDegrees(90 - ((int) (GameState.clockNow - GameState.clockStart) >> 2)) >> 12;
                        y += -2 + scratch;
                    }
                    drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, fxFilter);
                    return;
                }
                return;
            case 60: {
                // Slides the sprite up to 13 px right as menuIndex goes from 0 to menuCount - 1.
                int slideX = x + 13 * GameState.menuIndex / (GameState.menuCount - 1);
                boolean showGlow = GameState.currentScreen == 3;
                drawSprite(g, GameState.sprites[animIndex], slideX, y, 0, 0, 0, showGlow);
                return;
            }
            case 67:
                scratch = 4;
                // Only slots 0 to 3 are drawn, at x = 13 + 25 * slot.
                if (pathPos < scratch) {
                    int slotX = 13 + 25 * pathPos;
                    drawSprite(g, GameState.sprites[animIndex], slotX, y, 0, 0, 0, fxFilter);
                    return;
                }
                return;
            case 98:
                if (GameState.showPlayfield) {
                    // Informed values 1 to 5 hand the drawing of pickups to ScreenRenderer.
                    if (informed == 1 || informed == 2 || informed == 3 || informed == 4 || informed == 5) {
                        ScreenRenderer.drawPickups(g);
                    }
                    return;
                }
                return;
            case 100:
                // Scales pixel x by 2184/4096 and y by 1638/4096 using long multiplies before
                // drawing the world frame informed.
                GameState.worldSprite.drawFrame(g, informed, (int) (x * 2184L >> 12), (int) (y * 1638L >> 12), 0, 0, 0);
                return;
            default:
                return;
        }

        // Shared draw for every case that breaks out of the switch, with animation following
        // fxFilter as adjusted by the case.
        drawSprite(g, GameState.sprites[animIndex], x, y, 0, 0, 0, fxFilter);
    }

    /**
     * Advances one actor by one frame. Breaking out of the switch falls to the final updateDelay =
     * 0, which removes the actor on its list's next pass; returning keeps it. Movement scales by
     * GameState.frameTime / 1024.
     */
    private void update() {
        // Computed once, since several cases gate timers on it.
        boolean running = !GameState.paused;
        switch (kind) {
            case 1:
                // Hides the shooter once a cleared level shows a message and the wheel is idle.
                if (GameState.levelCleared && GameState.messageActive && GameState.wheelState == 0) {
                    visible = false;
                }
                // Same rule as render: the companion is updated only while its updateDelay is -1.
                if (owner.updateDelay == -1) {
                    owner.update();
                }
                // Scene phase 9 slides the shooter to (64, 79) px. The first frame aims velocity
                // at that point at 250 px per 1024 units and marks pathPos -1 as moving.
                if (GameState.scenePhase == 9) {
                    if (vel[0] == 0 && vel[1] == 0 && pathPos == 0) {
                        vel[0] = 262144 - pos[0];
                        vel[1] = 323584 - pos[1];
                        SpriteFont.normalizeVector(vel);
                        SpriteFont.scaleVector(vel, 1024000);
                        pathPos = -1;
                        return;
                    }
                    // Keeps moving while a velocity component still points the same way as the
                    // remaining distance. An overshoot on both axes stops it and snaps it to the
                    // target.
                    if (vel[0] != 0 && (vel[0] < 0 ? -1 : 1) == (262144 - pos[0] < 0 ? -1 : 1)
                            || vel[1] != 0 && (vel[1] < 0 ? -1 : 1) == (323584 - pos[1] < 0 ? -1 : 1) || pathPos != -1) {
                        if (pathPos == -1) {
                            pos[0] += vel[0] * GameState.frameTime >> 10;
                            pos[1] += vel[1] * GameState.frameTime >> 10;
                            return;
                        }
                        return;
                    }
                    // The player's shooter returns to pathPos 0; others get -2, which render
                    // treats as hidden.
                    if (team == GameState.playerIndex) {
                        pathPos = 0;
                    } else {
                        pathPos = -2;
                    }
                    pos[0] = 262144;
                    pos[1] = 323584;
                    return;
                }
                if (team == GameState.playerIndex && running && !GameState.messageActive) {
                    GameState.reloadTimer += GameState.frameTime;
                    if (!GameState.levelCleared && GameState.activeEffect == -1 && GameState.scenePhase == 6) {
                        // elapsedTime counts in frameTime units. Each time it crosses a multiple
                        // of 1024, the next pair in trackBuffer is cleared, cycling through 30
                        // pairs.
                        int seconds = GameState.elapsedTime >> 10;
                        GameState.elapsedTime += GameState.frameTime;
                        if (seconds != GameState.elapsedTime >> 10) {
                            if (++GameState.trackIndex >= 30) {
                                GameState.trackIndex = 0;
                            }
                            GameState.trackBuffer[GameState.trackIndex << 1] = 0;
                            GameState.trackBuffer[(GameState.trackIndex << 1) + 1] = 0;
                            return;
                        }
                        return;
                    }
                }
                return;
            case 2:
                // The indicator shows only for non-player teams, stays hidden during tutorial
                // steps up to 11, and shows only in scene phases 4, 5 and 6.
                visible = team != GameState.playerIndex;
                if (GameState.tutorialMode && GameState.tutorialStep <= 11) {
                    visible = false;
                }
                if (GameState.scenePhase != 6 && GameState.scenePhase != 4 && GameState.scenePhase != 5) {
                    visible = false;
                    return;
                }
                return;
            case 3:
                // Shots in flight (bit 1) move and test hits here; balls resting in the chain go
                // to the block after this one.
                if ((flags & 1) != 0) {
                    // specialActive is cleared before list 6 is updated each frame, so it stays
                    // true only while such a shot exists.
                    if (informed == 9 || informed == 10 || informed == 11) {
                        GameState.specialActive = true;
                    }
                    if (!GameState.messageActive) {
                        boolean twinkle = informed == 10 && GameState.pierceActive;
                        // A true result from GameHelper.moveAlongPath ends the shot: it is removed
                        // next pass, and the blast and pierce timers are reset.
                        if (GameHelper.moveAlongPath(pos, vel, 40, twinkle)) {
                            updateDelay = 0;
                            if (informed == 9 || informed == 10) {
                                GameState.specialTime = 0;
                                if (informed == 9) {
                                    GameState.blastRadius = 0;
                                }
                            }
                        } else {
                            // While fireTrail is on, a pierce shot drops a kind-34 effect at its
                            // position every frame.
                            if (informed == 10 && GameState.fireTrail) {
                                Actor trail;
                                (trail = new Actor((byte) 34, pos[0], pos[1], (byte) 8)).playAnim(9, false);
                            }
                            int hitShooter = -1;
                            if (informed != 10 && informed != 9 && informed != 11) {
                                // A colour shot crossing the bonus target within 5 px plus 21400
                                // (single-actor mode returns 1) makes a flash. The break then
                                // reaches updateDelay = 0, so the shot is used up.
                                if (GameState.bonusTarget != null && GameState.shieldCount == 0
                                        && (scratch = findInRange(GameState.bonusTarget, 20480, true, false)) > 0) {
                                    Actor flash;
                                    (flash = new Actor((byte) 7, pos[0], pos[1], (byte) 8)).animIndex = 9;
                                    flash.playAnim(1, false);
                                    GameState.bonusDelay = 500;
                                    break;
                                }
                                // Any shooter other than the player's that the shot's swept path
                                // passes within 8 px plus 21400 of returns its team; -1 means
                                // none.
                                hitShooter = findInRange(lists[3], 32768, false, true);
                            }
                            if (hitShooter >= 0) {
                                if (!GameState.tutorialMode || GameState.tutorialStep > 11) {
                                    // A shot that reaches a shooter hands its type back to the
                                    // colour queue and then expires. For another shooter, that
                                    // shooter is turned toward the chain's last ball, or toward
                                    // the path start if the chain is empty.
                                    ScreenRenderer.pushNextColor(informed);
                                    if (hitShooter != GameState.playerIndex) {
                                        GameHelper.resetTimers(false);
                                        Actor tail;
                                        if ((tail = GameState.chainTail(lists[4], true)) != null) {
                                            SpriteFont.copyVector(GameState.tmpVec, tail.pos);
                                        } else {
                                            GameHelper.getPathPoint(0, GameState.tmpVec);
                                        }
                                        int dx = GameState.tmpVec[0] - GameState.shooters[hitShooter].pos[0];
                                        int dy = GameState.tmpVec[1] - GameState.shooters[hitShooter].pos[1];
                                        GameHelper.selectShooter(hitShooter, GameState.scratchValue = SpriteFont.angleOf(dy, dx));
                                    }
                                    // In tutorial steps up to 11, shots pass shooters without
                                    // being consumed.
                                    updateDelay = 0;
                                }
                            } else {
                                Actor target = null;
                                // A blast shot stops when its velocity is zeroed on impact. On the
                                // next frame with blastRadius 1 it starts the radius at 85600,
                                // switches activeEffect to 27 and hides itself.
                                if (informed == 9 && vel[0] == 0 && vel[1] == 0) {
                                    if (GameState.blastRadius == 1 && visible) {
                                        GameState.blastRadius = 85600;
                                        GameState.activeEffect = 27;
                                        GameState.effectTime = -1;
                                        visible = false;
                                    }
                                    if (GameState.activeEffect == 27) {
                                        target = findTarget(9, GameState.blastRadius);
                                    }
                                } else if (informed == 13 && vel[0] == 0 && vel[1] == 0) {
                                    // Each type searches with its own reach: paint 171200, pierce
                                    // 42800, freeze 10700 in mode 16, and ordinary shots 21400 in
                                    // mode 1.
                                    target = findTarget(13, 171200);
                                } else if (informed == 10) {
                                    target = findTarget(10, 42800);
                                } else if (informed == 11) {
                                    target = findTarget(16, 10700);
                                } else if ((target = findTarget(1, 21400)) != null) {
                                    if (informed == 9) {
                                        GameHelper.playSound(32);
                                    } else {
                                        GameHelper.playSound(19);
                                    }
                                }
                                // A stopped paint shot leaves the shot list after one search and
                                // clears its flight bit, since its paint actors were spawned in
                                // findTarget.
                                if (informed == 13 && vel[0] == 0 && vel[1] == 0) {
                                    removeFromList(this, 6);
                                    flags &= ~1;
                                }
                                // A stopped blast shot stays in list 6 while effect 27 runs, so
                                // findTarget keeps removing balls as blastRadius grows.
                                if (informed == 9 && vel[0] == 0 && vel[1] == 0) {
                                    if (GameState.activeEffect != 27) {
                                        removeFromList(this, 6);
                                    }
                                    if (visible) {
                                        visible = false;
                                    }
                                }
                                // Balls flagged 0x40 belong to a run already about to clear, so
                                // hits on them are ignored and the shot flies on.
                                if (target != null && (target.flags & 0x40) == 0) {
                                    Actor hit = target;
                                    Actor shot = this;
                                    // Blast shots never insert, and paint shots only insert into
                                    // special balls; other cases stop the shot in the final else
                                    // branch.
                                    if (informed != 9 && (shot.informed != 13 || hit.informed >= 9)) {
                                        // A freeze shot on an ordinary ball spawns a kind-32
                                        // companion in list 5. The companion saves the ball's
                                        // type, flags and the shot's tag, then the ball becomes
                                        // type 16 and points back at it.
                                        if (shot.informed == 11 && hit.informed != 14 && hit.informed != 18 && hit.informed != 19) {
                                            Actor freeze;
                                            (freeze = new Actor((byte) 32, hit.pos[0], hit.pos[1], (byte) 5, (byte) 1)).playAnim(2, false);
                                            freeze.team = 0;
                                            freeze.owner = hit;
                                            freeze.informed = hit.informed;
                                            freeze.flags = hit.flags;
                                            freeze.pathPos = shot.pathPos;
                                            if ((hit.flags & 0x2000000) != 0) {
                                                GameState.bonusCount++;
                                            }
                                            hit.informed = 16;
                                            hit.owner = freeze;
                                            if (GameState.trackStats) {
                                                GameHelper.checkGameOver();
                                            }
                                            removeFromList(shot, 6);
                                        } else if (hit.informed == 16) {
                                            shot.visible = false;
                                            removeFromList(shot, 6);
                                            hit.updateChain();
                                        } else if (hit.informed != 14 && hit.informed != 18 && hit.informed != 19 && hit.informed < 20
                                                && (hit.flags & 0x2000000) == 0) {
                                            Actor link = null;
                                            // If the hit ball itself is still rolling in, or has a
                                            // neighbour rolling in, that insertion is completed
                                            // first with attachEntity so only one ball rolls in at
                                            // a time.
                                            if ((hit.flags & 8) != 0) {
                                                ScreenRenderer.attachEntity(hit.owner, hit);
                                                link = hit;
                                            }
                                            if ((hit.flags & 4) != 0) {
                                                if (hit.next != null && hit.next.owner == hit) {
                                                    link = hit.next;
                                                } else {
                                                    link = hit.prev;
                                                }
                                                ScreenRenderer.attachEntity(hit, link);
                                            }
                                            if (link != null) {
                                                Actor[] run = new Actor[2];
                                                boolean blocked;
                                                // When the run found through the finished insertion
                                                // reaches matchCount, or the linked ball is type 12,
                                                // that run is about to clear: its balls get 0x40 and
                                                // the shot keeps flying this frame.
                                                if (ScreenRenderer.collectChainPair(link, run) < GameState.matchCount && link.informed != 12) {
                                                    blocked = false;
                                                } else {
                                                    for (Actor member = run[0]; member != run[1].next; member = member.next) {
                                                        member.flags |= 0x40;
                                                    }
                                                    blocked = true;
                                                }
                                                if (blocked) {
                                                    recordTrail();
                                                    return;
                                                }
                                            }
                                            // Converts the shot into a chain ball: it leaves list
                                            // 6 and its flight bit is cleared. Bit 8 marks it as
                                            // rolling in beside hit, whose bit 4 says it has such
                                            // a neighbour, and 0x400 is cleared because the shot
                                            // now lives in list 4.
                                            removeFromList(shot, 6);
                                            shot.flags &= ~1;
                                            // The shot's pathPos served as its tag; it moves to
                                            // vel[1], where later score calls read it, and pathPos
                                            // is reset.
                                            int shotId = shot.pathPos;
                                            shot.pathPos = 0;
                                            shot.flags |= 8;
                                            shot.flags &= ~0x400;
                                            hit.flags |= 4;
                                            shot.owner = hit;
                                            // shot.vel briefly holds the path tangent at the hit
                                            // ball, so the angle difference below is measured
                                            // against the path direction.
                                            GameHelper.getPathTangent(hit.pathPos, shot.vel);
                                            int[] rel;
                                            (rel = new int[2])[0] = shot.pos[0] - hit.pos[0];
                                            rel[1] = shot.pos[1] - hit.pos[1];
                                            int tangentAngle = SpriteFont.angleOf(shot.vel[1], shot.vel[0]);
                                            // The offset is the shot's angle around the hit ball
                                            // relative to the tangent, wrapped into -180..180
                                            // degrees. For example, 350 degrees against a tangent
                                            // of 10 degrees gives 340, which wraps to -20 degrees.
                                            hit.offset = SpriteFont.angleOf(rel[1], rel[0]) - tangentAngle;
                                            if ((hit.offset < 0 ? -hit.offset : hit.offset) > 737280) {
                                                if (hit.offset > 0) {
                                                    hit.offset = (hit.offset - 1474560) % 1474560;
                                                } else {
                                                    hit.offset = (hit.offset + 1474560) % 1474560;
                                                }
                                            }
                                            // The dot product of the offset with the tangent is
                                            // zero or positive when the shot lies ahead of the hit
                                            // ball along the path.
                                            GameState.scratchValue = SpriteFont.dotVector(rel, shot.vel);
                                            shot.vel[0] = 0;
                                            shot.vel[1] = 0;
                                            shot.vel[1] = shotId;
                                            // insert after the hit ball when hit from the front, else before it
                                            if (GameState.scratchValue >= 0) {
                                                shot.next = hit.next;
                                                shot.prev = hit;
                                                if (hit.next != null) {
                                                    hit.next.prev = shot;
                                                }
                                                hit.next = shot;
                                                shot.referencePos = hit.referencePos;
                                                hit.referencePos = 1;
                                            } else {
                                                shot.prev = hit.prev;
                                                shot.next = hit;
                                                if (hit.prev != null) {
                                                    hit.prev.next = shot;
                                                } else {
                                                    // A shot entering before the head ball becomes the
                                                    // new head of list 4.
                                                    lists[4] = shot;
                                                }
                                                hit.prev = shot;
                                                // The rear of a group carries the group speed in
                                                // vel[0], so a shot inserted behind takes over that
                                                // speed from hit.
                                                shot.vel[0] = hit.vel[0];
                                                hit.vel[0] = 0;
                                                shot.referencePos = 1;
                                            }
                                            // With a combo timer running, tryMergeChain may clear
                                            // a match at once; otherwise a splash appears halfway
                                            // between the two balls, stored relative to hit.
                                            if (GameState.comboTimer <= 0 || !ScreenRenderer.tryMergeChain(shot, false)) {
                                                Actor splash;
                                                (splash = new Actor((byte) 27, shot.pos[0] - hit.pos[0] >> 1,
                                                        shot.pos[1] - hit.pos[1] >> 1, (byte) 8)).owner = hit;
                                            }
                                        } else {
                                            // Hitting a bonus ball or a type of 20 and above: the
                                            // hit ball takes the shot's tag, and bonus balls go to
                                            // tryMergeChain while the others explode.
                                            if (hit.informed != 14 && hit.informed != 18 && hit.informed != 19) {
                                                hit.vel[1] = shot.pathPos;
                                                if ((hit.flags & 0x2000000) != 0) {
                                                    ScreenRenderer.tryMergeChain(hit, true);
                                                } else {
                                                    hit.explode(9, 0);
                                                }
                                            }
                                            // The shot is consumed and scored here unless it is a
                                            // blast or pierce shot. Types 18 and 19 give no score,
                                            // and a kind-9 puff takes over the shot's flags so
                                            // path zones still hide it.
                                            if (shot.informed != 9 && shot.informed != 10) {
                                                removeFromList(shot, 6);
                                                if (hit.informed != 18 && hit.informed != 19) {
                                                    GameHelper.addScore(shot.informed, 1, 0, 0, shot.pathPos);
                                                }
                                                Actor puff;
                                                (puff = new Actor((byte) 9, shot.pos[0], shot.pos[1], (byte) 8)).flags = shot.flags;
                                                puff.playAnim(0, false);
                                                shot.flags &= ~1;
                                            }
                                        }
                                    } else {
                                        // Blast and paint shots stop where they hit; paint starts
                                        // effect 11 with the hit ball's type as the colour.
                                        shot.vel[0] = 0;
                                        shot.vel[1] = 0;
                                        if (shot.informed == 13) {
                                            GameState.paintColor = hit.informed;
                                            GameState.activeEffect = 11;
                                            GameState.tutorialFlags |= 1;
                                            GameState.effectTime = GameState.itemTable[11][2];
                                            GameState.effectStep = 0;
                                        }
                                        if (shot.informed == 9) {
                                            new Actor((byte) 40, shot.pos[0], shot.pos[1], (byte) 8);
                                        }
                                    }
                                }
                            }
                        }
                        // Records the position after all tests so the next frame's swept segment
                        // starts here.
                        recordTrail();
                        return;
                    }
                    return;
                }
                // Balls already unlinked (0x400) are skipped entirely.
                if ((flags & 0x400) == 0) {
                    // A bonus ball whose timer has run out becomes an ordinary ball again; the
                    // mask clears only bit 0x2000000.
                    if ((flags & 0x2000000) != 0 && GameState.bonusTimer == 0) {
                        flags &= 0xfdffffff;
                        playAnim(0, true);
                        GameState.bonusTimer = 5000;
                        GameState.bonusActive = false;
                        GameState.channelFlags[1] = false;
                    } else if (informed == 14 && pathPos != GameState.fixedPathPos) {
                        pathPos = GameState.fixedPathPos;
                        GameHelper.getPathPoint(pathPos, pos);
                    }
                    // A ball that is not already linked forward checks whether it has caught up
                    // with the ball ahead.
                    if ((referencePos == 0 || referencePos == 2) && next != null) {
                        boolean touching = false;
                        // When neither ball is rolling in, path distance alone decides. Otherwise
                        // the gap is measured from the ball each one is rolling in beside.
                        if ((flags & 8) == 0 && (next.flags & 8) == 0) {
                            if ((scratch = next.pathPos - pathPos) <= 45946) {
                                touching = true;
                            }
                        } else if ((scratch = ((next.flags & 8) == 0 ? next.pathPos : next.next.pathPos)
                                - ((flags & 8) == 0 ? pathPos : prev.pathPos)) < 45946) {
                            if (pathPos >= 0) {
                                int dx = pos[0] - next.pos[0];
                                int dy = pos[1] - next.pos[1];
                                if ((scratch = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12)) <= 515389) {
                                    touching = true;
                                }
                            } else if (scratch <= 45946) {
                                touching = true;
                            }
                        }
                        // Touching balls set event bit 1, and type-14 balls in a collision are
                        // destroyed.
                        if (touching) {
                            GameState.eventFlags |= 1;
                            // When the ball ahead is type 14, this ball is destroyed and every
                            // ball behind it that is past type 14's position is removed too.
                            if (next.informed == 14) {
                                if (pathPos > next.pathPos) {
                                    pathPos = next.pathPos;
                                    pos[0] = next.pos[0];
                                    pos[1] = next.pos[1];
                                }
                                destroy(20, 0);
                                GameHelper.playSound(27);
                                for (Actor behind = prev; behind != null && behind.pathPos > next.pathPos; behind = behind.prev) {
                                    behind.destroy(-1, -1);
                                }
                            } else if (informed == 14) {
                                next.destroy(20, 0);
                                GameHelper.playSound(27);
                            } else {
                                // Links this ball to the one ahead. If that ball was rolling
                                // backward, a sound plays and a splash is shown at the contact
                                // point, 21400 along the path.
                                referencePos = 1;
                                if (next.vel[0] < 0) {
                                    GameHelper.playSound(20);
                                    GameHelper.getPathPoint(pathPos + 21400, GameState.tmpVec);
                                    Actor splash;
                                    (splash = new Actor((byte) 27, GameState.tmpVec[0] - pos[0], GameState.tmpVec[1] - pos[1],
                                            (byte) 8)).owner = this;
                                }
                                if ((flags & 8) == 0) {
                                    ScreenRenderer.onChainJoin(this);
                                }
                                if (next != null) {
                                    // Same type on both sides flags 0x20 so the match check runs
                                    // below. Otherwise the score tag in vel[1] is cleared.
                                    if (informed == next.informed && informed != 16) {
                                        flags |= 0x20;
                                    } else {
                                        vel[1] = 0;
                                    }
                                    // Backward motion of the group ahead passes to the head of
                                    // this group, since only the rear ball of a group carries
                                    // speed.
                                    if (next.vel[0] < 0) {
                                        GameState.chainHead(this, false).vel[0] = next.vel[0];
                                        next.vel[0] = 0;
                                    }
                                }
                            }
                        } else if (next.informed == informed && informed != 16) {
                            int slowType = GameState.slowEffect == 0 ? -1 : GameState.slowEffect >>> 24;
                            if (referencePos != 2 && slowType != 2) {
                                referencePos = 2;
                            }
                        }
                    }
                    // Only the rear ball of a linked group moves the group. Balls linked from
                    // behind are carried by the loop over the group below.
                    if (prev == null || prev.referencePos != 1) {
                        Actor seg = this;
                        if (!GameState.messageActive) {
                            // slowEffect keeps its effect type in the top byte; 0 means no effect,
                            // giving -1.
                            int slowType = GameState.slowEffect == 0 ? -1 : GameState.slowEffect >>> 24;
                            int push = GameState.pushDistance;
                            // The speed model runs only with no active effect and when the slow
                            // type is not 2. Otherwise push keeps GameState.pushDistance.
                            if (GameState.activeEffect < 0 && slowType != 2) {
                                // A group pulled by referencePos 2 behind it slows by 200 px per
                                // 1024 units each frame, which eventually turns negative and pulls
                                // it back.
                                if (seg.prev != null && seg.prev.referencePos != 0) {
                                    if (seg.prev.referencePos == 2) {
                                        seg.vel[0] -= GameState.frameTime * 819200 >> 10;
                                    }
                                } else if (seg.vel[0] != 0 && seg.vel[0] < GameState.maxSpeed) {
                                    seg.vel[0] += 2048000 * GameState.frameTime >> 10;
                                    if (seg.prev == null) {
                                        if (seg.vel[0] == 0) {
                                            seg.vel[0]++;
                                        }
                                        if (seg.vel[0] > GameState.maxSpeed) {
                                            seg.vel[0] = GameState.maxSpeed;
                                        }
                                    } else if (seg.vel[0] > 0) {
                                        seg.vel[0] = 0;
                                    }
                                }
                                // Distance for this frame. For example, vel[0] = 40960 with
                                // frameTime 1024 moves the group 40960, which is 10 px along the
                                // path.
                                push = GameState.frameTime * seg.vel[0] >> 10;
                                // During play, the rear group's forward push is scaled by
                                // speedFactor (except slow type 0), halved for slow type 1, and
                                // reversed for slow type 0.
                                if (seg.prev == null) {
                                    if (GameState.scenePhase == 6 && push > 0) {
                                        if (slowType != 0) {
                                            push = (int) ((long) push * GameState.speedFactor >> 12);
                                        }
                                        if (slowType == 1) {
                                            push >>= 1;
                                        } else if (slowType == 0) {
                                            push = -push;
                                        }
                                    }
                                } else if (slowType == 0 && seg.prev.referencePos == 0) {
                                    push -= GameState.frameTime * GameState.maxSpeed >> 10;
                                }
                            }
                            if (push > 0 && !GameState.levelCleared) {
                                // a frozen ball in the pushed group stops it
                                Actor scan = seg;
                                while (scan != null) {
                                    if (scan.informed == 16) {
                                        push = 0;
                                        scan = null;
                                        continue;
                                    }
                                    scan = scan.referencePos == 1 ? scan.next : null;
                                }
                            }
                            // Walks the group from its rear ball forward while balls stay linked
                            // (referencePos 1), moving each one by push.
                            for (; seg != null; seg = seg.next) {
                                if ((seg.flags & 8) == 0 && seg.informed != 14) {
                                    if (push != 0) {
                                        int gap;
                                        // findSegment returns a jump to add in the push direction.
                                        // The jump carries the ball over a gap in the path, after
                                        // which a rolling-in neighbour is finished with
                                        // attachEntity.
                                        if ((gap = GameHelper.findSegment(seg.pathPos, push)) > 0) {
                                            if (push > 0) {
                                                seg.pathPos += gap;
                                            } else {
                                                seg.pathPos -= gap;
                                            }
                                            if ((seg.flags & 4) != 0) {
                                                ScreenRenderer.attachEntity(seg, seg.prev != null && seg.prev.owner == seg ? seg.prev : seg.next);
                                            }
                                            GameState.eventFlags |= 0x10;
                                        }
                                        // Marks the ball as moved (0x1000, which drives its roll
                                        // animation) and as moved backward (0x8000) when push is
                                        // negative.
                                        seg.pathPos += push;
                                        seg.flags |= 0x1000;
                                        if (push < 0) {
                                            seg.flags |= 0x8000;
                                        }
                                    }
                                    int oldX = seg.pos[0];
                                    // getPathPoint returns false once the ball has run off the end
                                    // of the path, which triggers the end-of-path rules below.
                                    if (!GameHelper.getPathPoint(seg.pathPos, seg.pos)) {
                                        Actor endBall = seg;
                                        boolean stop;
                                        // Breaking reachedEnd skips the removal and sets stop as
                                        // chosen. Breaking removeChain skips the removal with stop
                                        // false. Reaching the end of removeChain removes the balls
                                        // and ends the level.
                                        reachedEnd: {
                                            removeChain: {
                                                // After the level is cleared, balls reaching the end
                                                // are always removed; the conditions below apply
                                                // only during play.
                                                if (!GameState.levelCleared) {
                                                    if (GameState.activeEffect > 0) {
                                                        break removeChain;
                                                    }
                                                    int effectType;
                                                    // Slow types 0 and 2 let the ball keep going past
                                                    // the end without stopping or removing anything.
                                                    if (GameState.slowEffect != 0
                                                            && ((effectType = GameState.slowEffect >>> 24) == 0 || effectType == 2)) {
                                                        stop = false;
                                                        break reachedEnd;
                                                    }
                                                    if (GameState.specialActive && GameState.specialAge < 1500) {
                                                        break removeChain;
                                                    }
                                                    // A shield absorbs the ball at the end. It is
                                                    // resolved by type, and a type-16 ball whose
                                                    // companion already marked referencePos 1 gives the
                                                    // shield back.
                                                    if (GameState.shieldCount > 0) {
                                                        GameState.shieldCount--;
                                                        if (endBall.informed == 16) {
                                                            if (endBall.owner.referencePos == 1) {
                                                                GameState.shieldCount++;
                                                            } else {
                                                                endBall.updateChain();
                                                            }
                                                        } else if (endBall.informed > 9) {
                                                            endBall.explode(9, 0);
                                                        } else {
                                                            ScreenRenderer.tryMergeChain(endBall, true);
                                                        }
                                                        stop = true;
                                                        break reachedEnd;
                                                    }
                                                    // While the wheel is open the chain halts at the
                                                    // end.
                                                    if (GameState.wheelState != 0) {
                                                        stop = true;
                                                        break reachedEnd;
                                                    }
                                                    // Scans the run at the end ball from rear to front
                                                    // for a ball that is rolling in (8), pending a match
                                                    // (0x20) or pending the next-frame match (0x10). If
                                                    // none, a type-12 ball just behind the run is used.
                                                    Actor[] run = new Actor[2];
                                                    Actor marked = null;
                                                    int runLength = ScreenRenderer.findRun(endBall, run);
                                                    while (run[1] != null && run[1].next != run[0]) {
                                                        if ((run[1].flags & 8) != 0 || (run[1].flags & 0x20) != 0
                                                                || (run[1].flags & 0x10) != 0) {
                                                            marked = run[1];
                                                        }
                                                        run[1] = run[1].prev;
                                                    }
                                                    if (marked == null && run[0].prev != null && run[0].prev.informed == 12) {
                                                        marked = run[0].prev;
                                                    }
                                                    // A full-length run, or a type-12 marker, is cleared
                                                    // through tryMergeChain instead of ending the level,
                                                    // and the chain halts.
                                                    if (marked != null && (runLength >= GameState.matchCount || marked.informed == 12)) {
                                                        ScreenRenderer.tryMergeChain(marked, false);
                                                        stop = true;
                                                        break reachedEnd;
                                                    }
                                                    Actor head;
                                                    // A chain that is rolling back, or whose rear group
                                                    // matches the group behind, may still pull away, so
                                                    // nothing is removed yet.
                                                    if ((head = GameState.chainHead(endBall, false)).vel[0] < 0
                                                            || head.prev != null && head.prev.informed != 16 && head.prev.informed == head.informed) {
                                                        stop = false;
                                                        break reachedEnd;
                                                    }
                                                    // Any ball anywhere still rolling in or waiting to
                                                    // match (bits 8, 0x10, 0x20) postpones the removal.
                                                    int allFlags = 0;
                                                    for (Actor scan = lists[4]; scan != null; scan = scan.next) {
                                                        allFlags |= scan.flags;
                                                    }
                                                    if ((allFlags & 0x38) != 0) {
                                                        break removeChain;
                                                    }
                                                }
                                                // Removes every ball from the chain tail back to the
                                                // end ball. This works because list-4 removal keeps
                                                // prev links, so tail.prev is still valid after
                                                // tail.next is unlinked.
                                                Actor tail = GameState.chainTail(endBall, true);
                                                while (tail != endBall) {
                                                    if ((tail = tail.prev).next.informed == 16 && tail.next.owner != null) {
                                                        tail.next.owner.updateDelay = 0;
                                                    }
                                                    removeFromList(tail.next, 4);
                                                }
                                                if (endBall.informed == 16 && endBall.owner != null) {
                                                    endBall.owner.updateDelay = 0;
                                                }
                                                // The level ends only if the game is not already
                                                // over.
                                                removeFromList(endBall, 4);
                                                if (!GameState.gameOver) {
                                                    ScreenRenderer.endLevel(GameState.gameMode == 1);
                                                }
                                            }
                                            stop = false;
                                        }
                                        // A halt at the end starts the danger blink and stops
                                        // moving the rest of this group.
                                        if (stop) {
                                            GameState.dangerBlink = true;
                                            break;
                                        }
                                    }
                                    // Records facing from horizontal movement: moving left gives 1
                                    // and moving right -1. Types 18 and 19 keep theirs.
                                    if (seg.informed != 18 && seg.informed != 19 && oldX != seg.pos[0]) {
                                        if (oldX > seg.pos[0]) {
                                            seg.direction = 1;
                                        } else {
                                            seg.direction = -1;
                                        }
                                    }
                                }
                                // The front ball decides pushDistance: while it is still before
                                // the path start, the next frame pushes by that distance. Held
                                // items are cleared when that first starts.
                                if (seg.next == null) {
                                    if ((seg.flags & 8) == 0 && seg.pathPos < 0) {
                                        if (GameState.pushDistance == 0) {
                                            ScreenRenderer.clearHeldItems();
                                        }
                                        GameState.pushDistance = seg.pathPos < 0 ? -seg.pathPos : seg.pathPos;
                                    } else {
                                        GameState.pushDistance = 0;
                                    }
                                    // Once the front ball passes the first tunnel, a one-time tip
                                    // spawns pointers at the tunnel's ends or middle, depending on
                                    // the tunnel's type in column 2.
                                    if (GameState.tunnels.length > 0 && seg.pathPos > GameState.tunnels[0][0]) {
                                        if (GameState.tunnels[0][2] == 2) {
                                            if (ScreenRenderer.showTipOnce(34, 308)) {
                                                GameHelper.getPathPoint(GameState.tunnels[0][0] - 1 << 2 << 12, GameState.tmpVec);
                                                new Actor((byte) 66, GameState.tmpVec[0], GameState.tmpVec[1] - 24576, (byte) 9, (byte) 1);
                                                GameHelper.getPathPoint(GameState.tunnels[0][1] << 2 << 12, GameState.tmpVec);
                                                new Actor((byte) 66, GameState.tmpVec[0], GameState.tmpVec[1] - 24576, (byte) 9, (byte) 1);
                                            }
                                        } else if (GameState.tunnels[0][2] == 3) {
                                            if (ScreenRenderer.showTipOnce(30, 304)) {
                                                GameHelper.getPathPoint(GameState.tunnels[0][0] + GameState.tunnels[0][1] << 2 << 12 >> 1,
                                                        GameState.tmpVec);
                                                new Actor((byte) 66, GameState.tmpVec[0], GameState.tmpVec[1] - 24576, (byte) 9, (byte) 1);
                                            }
                                        } else if (GameState.tunnels[0][2] == 1 && ScreenRenderer.showTipOnce(31, 304)) {
                                            GameHelper.getPathPoint(GameState.tunnels[0][0] << 2 << 12, GameState.tmpVec);
                                            new Actor((byte) 66, GameState.tmpVec[0], GameState.tmpVec[1] - 24576, (byte) 9, (byte) 1);
                                            GameHelper.getPathPoint(GameState.tunnels[0][1] << 2 << 12, GameState.tmpVec);
                                            new Actor((byte) 66, GameState.tmpVec[0], GameState.tmpVec[1] - 24576, (byte) 9, (byte) 1);
                                        }
                                    }
                                }
                                // A ball with bit 4 steers its neighbour rolling in beside it: the
                                // neighbour's angle offset eases toward the path direction, ahead
                                // or behind, at 230 degrees per 1024 units.
                                if ((seg.flags & 4) != 0) {
                                    // a ball rolling into place beside this one
                                    boolean ahead = true;
                                    Actor inserted = null;
                                    if (seg.next != null && seg.next.owner == seg) {
                                        ahead = true;
                                        inserted = seg.next;
                                    } else if (seg.prev != null && seg.prev.owner == seg) {
                                        ahead = false;
                                        inserted = seg.prev;
                                    }
                                    boolean settled = false;
                                    if (ahead) {
                                        seg.offset -= (seg.offset < 0 ? -1 : 1) * GameState.frameTime * 942080 >> 10;
                                        // Counts as settled once within about 28 degrees (115007)
                                        // of straight ahead, or of straight behind for the other
                                        // side.
                                        if ((seg.offset < 0 ? -seg.offset : seg.offset) < 115007) {
                                            settled = true;
                                        }
                                    } else {
                                        seg.offset += (seg.offset < 0 ? -1 : 1) * GameState.frameTime * 942080 >> 10;
                                        if (737280 - (seg.offset < 0 ? -seg.offset : seg.offset) < 115007) {
                                            settled = true;
                                        }
                                    }
                                    Actor pushed = null;
                                    // Places the rolling-in ball at twice 21400 from this ball at
                                    // the current angle.
                                    seg.computeOffset(inserted.pos);
                                    // When rolling in ahead, the ball beyond is checked: up to 5
                                    // forward steps of 4096 along the path look for where spacing
                                    // from the new ball reaches 42800, whose square is 447226.
                                    if (ahead && inserted.next != null) {
                                        Actor following = inserted.next;
                                        int steps = 0;
                                        int probe = following.pathPos + push;
                                        int dx = following.pos[0] - inserted.pos[0];
                                        int dy = following.pos[1] - inserted.pos[1];
                                        int dist = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12);
                                        while (dist < 447226) {
                                            steps++;
                                            probe += 4096;
                                            if (!GameHelper.getPathPoint(probe, GameState.tmpVec)) {
                                                break;
                                            }
                                            int px = GameState.tmpVec[0] - inserted.pos[0];
                                            int py = GameState.tmpVec[1] - inserted.pos[1];
                                            dist = (int) ((long) px * px >> 12) + (int) ((long) py * py >> 12);
                                            if (steps == 5) {
                                                break;
                                            }
                                        }
                                        int shift;
                                        // steps << 12 extra push is added, so the balls ahead in
                                        // this group are shoved forward by the space the new ball
                                        // needs, and the new ball is linked.
                                        if ((shift = steps == 0 ? -1 : steps << 12) >= 0) {
                                            inserted.referencePos = 1;
                                            push += shift;
                                            pushed = inserted.next;
                                        }
                                    } else if (!ahead && inserted.prev != null) {
                                        Actor before = inserted.prev;
                                        int steps = 0;
                                        int dx = inserted.pos[0] - before.pos[0];
                                        int dy = inserted.pos[1] - before.pos[1];
                                        int dist = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12);
                                        while (dist < 447226) {
                                            steps++;
                                            seg.pathPos += 4096;
                                            if (!GameHelper.getPathPoint(seg.pathPos, seg.pos)) {
                                                break;
                                            }
                                            seg.computeOffset(inserted.pos);
                                            int px = inserted.pos[0] - before.pos[0];
                                            int py = inserted.pos[1] - before.pos[1];
                                            dist = (int) ((long) px * px >> 12) + (int) ((long) py * py >> 12);
                                            if (steps == 5) {
                                                break;
                                            }
                                        }
                                        int shift;
                                        if ((shift = steps == 0 ? -1 : steps << 12) >= 0) {
                                            inserted.prev.referencePos = 1;
                                            push += shift;
                                            pushed = inserted.prev;
                                        }
                                    }
                                    // The ball that was shoved is checked: type 14 destroys the
                                    // new ball, a type-16 run marks its companions, and other
                                    // special types of 9 and above explode, with the new ball
                                    // matched or destroyed.
                                    if (pushed != null) {
                                        if (pushed.informed >= 9 && pushed.informed != 18 && pushed.informed != 19) {
                                            if (pushed.informed == 14) {
                                                inserted.destroy(20, 0);
                                                GameHelper.playSound(27);
                                            } else if (pushed.informed == 16) {
                                                Actor[] run = new Actor[2];
                                                ScreenRenderer.findRun(pushed, run);
                                                for (Actor member = run[0]; member != run[1].next; member = member.next) {
                                                    member.owner.referencePos = 1;
                                                }
                                            } else {
                                                pushed.explode(9, 0);
                                                if (!ScreenRenderer.tryMergeChain(inserted, false)) {
                                                    inserted.destroy(-1, -1);
                                                }
                                            }
                                        }
                                        // Shoving a bonus ball resolves it, and the new ball must
                                        // match immediately or is destroyed.
                                        if ((pushed.flags & 0x2000000) != 0) {
                                            ScreenRenderer.tryMergeChain(pushed, true);
                                            if ((inserted.flags & 0x400) == 0 && !ScreenRenderer.tryMergeChain(inserted, false)) {
                                                inserted.destroy(-1, -1);
                                            }
                                        }
                                        // With the combo timer running, a new colour ball tries to
                                        // match at once.
                                        if (GameState.comboTimer > 0 && inserted.informed < 9 && (inserted.flags & 0x400) == 0) {
                                            ScreenRenderer.tryMergeChain(inserted, false);
                                        }
                                    }
                                    if (seg.pathPos < 0) {
                                        settled = true;
                                    }
                                    // Once settled, or when the group has gone behind the path
                                    // start, the insertion is finished with attachEntity and the
                                    // group walk stops.
                                    if (settled) {
                                        ScreenRenderer.attachEntity(seg, inserted);
                                        break;
                                    }
                                }
                                // The walk ends at the first ball not linked to the one ahead.
                                if (seg.referencePos != 1) {
                                    break;
                                }
                            }
                        }
                    }
                    // Path zone flags are recomputed each frame: a ball gets a bit only if the
                    // zones 21400 behind and ahead of it both have it.
                    flags &= ~0x6002;
                    // A rolling-in ball uses its point on the orbit around its owner, found from
                    // the owner's pathPos plus the sine of the offset angle times 42800.
                    if ((flags & 8) != 0) {
                        scratch = owner.pathPos + (21400 * SpriteFont.sinDegrees(owner.offset + 2048 >> 12) >> 11);
                    } else {
                        scratch = pathPos;
                    }
                    // Zone index is the fixed-point path distance shifted right by 14. Both ends
                    // must lie inside pathFlags, or no bits are set.
                    int zoneStart = scratch - 21400 >> 14;
                    int zoneEnd = scratch + 21400 >> 14;
                    if (zoneStart >= 0 && zoneStart < GameState.pathFlags.length && zoneEnd >= 0 && zoneEnd < GameState.pathFlags.length) {
                        flags |= GameState.pathFlags[zoneStart] & GameState.pathFlags[zoneEnd] & 0x6002;
                    }
                    // Bit 0x20 runs the match check once; bit 0x10 turns into 0x20, so that check
                    // comes one frame later.
                    if ((flags & 0x20) != 0) {
                        flags &= ~0x20;
                        ScreenRenderer.tryMergeChain(this, false);
                    }
                    if ((flags & 0x10) != 0) {
                        flags &= ~0x10;
                        flags |= 0x20;
                        return;
                    }
                }
                return;
            // A splash copies its owner's flags so path zones hide it along with the ball, then
            // shares the rule below.
            case 27:
                if (owner != null) {
                    flags = owner.flags;
                }
                // falls through
            case 5:
            case 7:
            case 19:
            case 34:
            case 40:
            case 50:
                if (!isAnimDone(GameState.sprites[animIndex]) && (flags & 2) == 0) {
                    return;
                }
                updateDelay = 0;
                return;
            case 8: {
                int seq = animSeq;
                // informed holds the sequence length in fixed point (frame count << 12) and is
                // refreshed whenever the sequence changes.
                if (informed < 0) {
                    informed = GameState.sprites[animIndex].getAnchorX(seq) << 12;
                }
                // Animation speed follows progress: 30 frames per 1024 units after a cleared
                // level, 0 under slow type 2, then a rising curve. Slow type 0 reverses it and
                // slow type 1 halves it.
                if (GameState.levelCleared && !GameState.fastForward) {
                    scratch = 122880;
                } else {
                    int slowType;
                    if ((slowType = GameState.slowEffect == 0 ? -1 : GameState.slowEffect >>> 24) == 2) {
                        scratch = 0;
                    } else if (GameState.progress < 1638) {
                        scratch = (int) (((long) GameState.progress << 24) / 1638L >> 12);
                        scratch = 20480 - (int) (-40960L * scratch >> 12);
                    } else if (GameState.progress < 3276) {
                        scratch = 61440;
                    } else {
                        // Between 1638 and 3276 the speed holds at 15. Beyond that it rises by 15
                        // more per 820 of progress.
                        scratch = GameState.progress - 3276;
                        scratch = (int) (((long) scratch << 24) / 820L >> 12);
                        scratch = 61440 - (int) (-61440L * scratch >> 12);
                    }
                    if (slowType == 0) {
                        scratch = -scratch;
                    } else if (slowType == 1) {
                        scratch >>= 1;
                    }
                }
                // frameTimer wraps within 0..informed in both directions, so reversed playback
                // cycles too; frameIdx is its integer part.
                frameTimer += scratch * GameState.frameTime >> 10;
                if (frameTimer >= informed) {
                    frameTimer -= informed;
                }
                if (frameTimer < 0) {
                    frameTimer += informed;
                }
                frameIdx = frameTimer >> 12;
                // Sequence 1 shows while shields are left and sequence 0 otherwise, each with its
                // own length.
                if (GameState.shieldCount > 0) {
                    if (seq != 1) {
                        playAnim(1, true);
                        informed = GameState.sprites[animIndex].getAnchorX(1) << 12;
                        return;
                    }
                    return;
                }
                if (seq != 0) {
                    playAnim(0, true);
                    informed = GameState.sprites[animIndex].getAnchorX(0) << 12;
                    return;
                }
                return;
            }
            // Breaking to the shared updateDelay = 0 removes the effect once its animation ends.
            case 9:
                if (!isAnimDone(GameState.sprites[animIndex])) {
                    if (GameState.activeEffect == 7) {
                        GameState.tutorialFlags |= 0x10;
                        return;
                    }
                    return;
                }
                break;
            // Lives until its animation ends or a zone hides it. An untagged one (informed -1)
            // seen during effect 4 sets a tutorial bit.
            case 10:
                if (!isAnimDone(GameState.sprites[animIndex]) && (flags & 2) == 0) {
                    if (informed == -1 && GameState.activeEffect == 4) {
                        GameState.tutorialFlags |= 8;
                        return;
                    }
                    return;
                }
                updateDelay = 0;
                return;
            // Expires at once and, while running, destroys its owner ball.
            case 11:
                updateDelay = 0;
                if (running && owner != null) {
                    GameHelper.playSound(27);
                    owner.destroy(-1, -1);
                    owner = null;
                    return;
                }
                return;
            // Labels drift by vel and count frameTimer down, but hold still during messages unless
            // informed is negative. Scene phase 7 zeroes the timer so the label expires on the
            // next running frame.
            case 12:
                GameState.drawPass = false;
                if (GameState.scenePhase == 7) {
                    frameTimer = 0;
                }
                if (running && (informed < 0 || !GameState.messageActive)) {
                    pos[0] += vel[0] * GameState.frameTime >> 10;
                    pos[1] += vel[1] * GameState.frameTime >> 10;
                    frameTimer -= GameState.frameTime;
                    if (frameTimer < 0) {
                        updateDelay = 0;
                        // Clears the back link from the actor this label belonged to, so it does
                        // not keep pointing at an expired label.
                        if (owner != null) {
                            owner.owner = null;
                            return;
                        }
                        return;
                    }
                }
                return;
            // A paint effect follows its ball. When the animation reaches frame value 0, the ball
            // takes the paint colour, and it also takes it if a zone hides the effect.
            case 13:
                if (!isAnimDone(GameState.sprites[animIndex]) && (owner.flags & 0x400) == 0) {
                    if ((flags & 2) != 0) {
                        updateDelay = 0;
                        owner.informed = informed;
                        owner.playAnim(0, true);
                        return;
                    }
                    // frameValue reads the frame record's raw value, letting effects act on one
                    // specific frame of their sequence.
                    if (0 == frameValue(GameState.sprites[animIndex])) {
                        owner.informed = informed;
                        owner.playAnim(0, true);
                    }
                    pos[0] = owner.pos[0];
                    pos[1] = owner.pos[1];
                    if (GameState.activeEffect != 4 && GameState.activeEffect != 11 && GameState.activeEffect != 13) {
                        return;
                    }
                    GameState.tutorialFlags |= 1;
                    return;
                }
                updateDelay = 0;
                return;
            // informed counts down while play runs. The owner ball is released when the animation
            // reaches frame value 1, or when the effect is hidden by a zone while the owner is
            // still linked.
            case 15: {
                boolean release = false;
                if (running && !GameState.messageActive) {
                    if (informed > 0) {
                        informed -= GameState.frameTime;
                    } else {
                        informed = 0;
                    }
                }
                if ((flags & 2) != 0) {
                    updateDelay = 0;
                    if (owner != null && (owner.flags & 0x400) == 0) {
                        release = true;
                    }
                } else if (isAnimDone(GameState.sprites[animIndex])) {
                    updateDelay = 0;
                } else if (owner != null) {
                    if ((owner.flags & 0x400) != 0) {
                        updateDelay = 0;
                    } else {
                        GameState.tutorialFlags |= 2;
                        pos[0] = owner.pos[0];
                        pos[1] = owner.pos[1];
                        if (1 == frameValue(GameState.sprites[animIndex])) {
                            release = true;
                        }
                    }
                }
                // Releasing destroys the owner ball and frees a type-16 owner's companion, with a
                // one-time hint pointing at the spot.
                if (release && owner != null) {
                    if (owner.informed == 16 && owner.owner != null) {
                        owner.owner.updateDelay = 0;
                    }
                    if (ScreenRenderer.showTipOnce(29, 288)) {
                        // The hint is put on the side away from the nearest screen edge: right of
                        // x < 5 px, left of x > 123 px, below y < 18 px, otherwise above, with
                        // sequences 3, 2, 1 and 0.
                        if (pos[0] < 20480) {
                            Actor hint;
                            (hint = new Actor((byte) 66, pos[0] + 24576, pos[1], (byte) 9, (byte) 1)).playAnim(3, true);
                        } else if (pos[0] > 503808) {
                            Actor hint;
                            (hint = new Actor((byte) 66, pos[0] - 24576, pos[1], (byte) 9, (byte) 1)).playAnim(2, true);
                        } else if (pos[1] < 73728) {
                            Actor hint;
                            (hint = new Actor((byte) 66, pos[0], pos[1] + 24576, (byte) 9, (byte) 1)).playAnim(1, true);
                        } else {
                            new Actor((byte) 66, pos[0], pos[1] - 24576, (byte) 9, (byte) 1);
                        }
                    }
                    owner.destroy(-1, -1);
                    owner = null;
                    GameHelper.playSound(28);
                    return;
                }
                return;
            }
            // This kind stays only in low-detail mode; otherwise it is removed on its first
            // update.
            case 18:
                if (!GameState.lowDetail) {
                    break;
                }
                return;
            case 20:
                if (!isAnimDone(GameState.sprites[animIndex]) && (flags & 2) == 0) {
                    // On frame value 1, once per actor (referencePos becomes 1), two bubbles
                    // launch 8 px away at opposite angles. Both fly toward (13, 139) px.
                    if (!GameState.rowArrived && frameValue(GameState.sprites[animIndex]) == 1 && referencePos == 0
                            && !GameState.lowDetail && !GameState.aimLocked) {
                        referencePos = 1;
                        scratch = GameState.random.nextInt();
                        int angle = (scratch < 0 ? -scratch : scratch) % 1474560;
                        for (int bubbleNo = 0; bubbleNo < 2; bubbleNo++) {
                            // The bubble centre offset is 8 px (32768) in the chosen direction;
                            // the second bubble is 180 degrees (737280) around.
                            int dx = (int) (32768L * SpriteFont.sinDegrees(angle + 2048 >> 12) >> 12);
                            int dy = (int) (32768L * SpriteFont.sinDegrees(90 - (angle + 2048 >> 12)) >> 12);
                            Actor bubble;
                            (bubble = new Actor((byte) 21, pos[0] + dx, pos[1] + dy, (byte) 10)).informed = 21;
                            // offset and referencePos are the homing target in whole pixels;
                            // update case 21 shifts them left by 12.
                            bubble.offset = 13;
                            bubble.referencePos = 139;
                            scratch = GameState.random.nextInt();
                            scratch = (scratch < 0 ? -scratch : scratch) % 1474560;
                            // Each bubble starts in a random direction at 350 px per 1024 units.
                            bubble.vel[0] = (int) (1433600L * SpriteFont.sinDegrees(scratch + 2048 >> 12) >> 12);
                            bubble.vel[1] = (int) (1433600L * SpriteFont.sinDegrees(90 - (scratch + 2048 >> 12)) >> 12);
                            angle = (angle + 737280) % 1474560;
                        }
                    }
                    return;
                }
                updateDelay = 0;
                return;
            case 21: {
                GameState.drawPass = false;
                int[] toTarget;
                (toTarget = new int[2])[0] = (offset << 12) - pos[0];
                toTarget[1] = (referencePos << 12) - pos[1];
                // A bubble ends within 5 px of its target or when it leaves the screen area. Every
                // second arrival adds progress 4096 unless pierceActive is set.
                if ((toTarget[0] < 0 ? -toTarget[0] : toTarget[0]) < 20480 && (toTarget[1] < 0 ? -toTarget[1] : toTarget[1]) < 20480
                        || GameState.outOfBounds(pos[0], pos[1], 20480)) {
                    updateDelay = 0;
                    if (!GameState.pierceActive && ++GameState.collectCount >= 2) {
                        GameState.collectCount = 0;
                        GameHelper.addProgress(4096);
                        return;
                    }
                    return;
                }
                // Steering: add 3000 px per 1024 units toward the target, then rescale to a
                // constant 350, so the bubble curves in rather than speeding up.
                SpriteFont.normalizeVector(toTarget);
                SpriteFont.scaleVector(toTarget, 12288000);
                vel[0] += toTarget[0] * GameState.frameTime >> 10;
                vel[1] += toTarget[1] * GameState.frameTime >> 10;
                SpriteFont.normalizeVector(vel);
                SpriteFont.scaleVector(vel, 1433600);
                pos[0] += vel[0] * GameState.frameTime >> 10;
                pos[1] += vel[1] * GameState.frameTime >> 10;
                return;
            }
            // A coin flies to (offset, referencePos) at the speed set by explode. On arrival it
            // plays 5 more loops, and its informed value decides when onCoinArrived runs.
            case 23:
                if (isAnimDone(GameState.sprites[animIndex])) {
                    updateDelay = 0;
                    if (informed == 0) {
                        GameHelper.onCoinArrived(true);
                        return;
                    }
                    return;
                }
                // loopCount < 0 means the looping animation is still running, so the arrival
                // branch runs only once.
                if (GameState.activeEffect != 29 && moveTowards(offset, referencePos, 0, GameState.frameTime) && loopCount < 0) {
                    loopCount = 5;
                    if (informed == 1) {
                        GameHelper.onCoinArrived(false);
                        return;
                    }
                }
                return;
            // Wheel slots sit on a 30 px circle around the player's shooter, spaced 360 degrees
            // divided by wheelSlotCount, turning with wheelAngle.
            case 24:
                visible = true;
                if (pathPos >= 0) {
                    int centerX = GameState.shooters[GameState.playerIndex].pos[0];
                    int centerY = GameState.shooters[GameState.playerIndex].pos[1];
                    int spacing = 1474560 / GameState.wheelSlotCount;
                    int angle = (GameState.wheelAngle + pathPos * spacing) % 1474560;
                    // sinDegrees returns a 12-bit fraction, so multiplying by 30 yields 30 px in
                    // fixed point.
                    int slotX = centerX + 30 * SpriteFont.sinDegrees(angle + 2048 >> 12);
                    int slotY = centerY + 30 * SpriteFont.sinDegrees(90 - (angle + 2048 >> 12));
                    // referencePos 0 is the fly-in phase: the slot steers at 2500 px per 1024
                    // units of turn, holding a constant 200 px speed.
                    if (referencePos == 0) {
                        GameState.slotTicks++;
                        if (vel[0] == 0 && vel[1] == 0) {
                            vel[0] = slotX - pos[0];
                            vel[1] = slotY - pos[1];
                            SpriteFont.normalizeVector(vel);
                            SpriteFont.scaleVector(vel, 819200);
                        }
                        int[] steer = new int[2];
                        int distance = SpriteFont.vectorLength(GameState.shooters[GameState.playerIndex].pos[0] - pos[0],
                                GameState.shooters[GameState.playerIndex].pos[1] - pos[1]);
                        // Entering the 30 px circle ends the fly-in; from the next frame the slot
                        // snaps to its place on the circle.
                        if (distance < 30 << 12) {
                            referencePos = 1;
                            return;
                        }
                        steer[0] = slotX - pos[0];
                        steer[1] = slotY - pos[1];
                        SpriteFont.normalizeVector(steer);
                        SpriteFont.scaleVector(steer, 10240000);
                        vel[0] += steer[0] * GameState.frameTime >> 10;
                        vel[1] += steer[1] * GameState.frameTime >> 10;
                        SpriteFont.normalizeVector(vel);
                        SpriteFont.scaleVector(vel, 819200);
                        pos[0] += vel[0] * GameState.frameTime >> 10;
                        pos[1] += vel[1] * GameState.frameTime >> 10;
                        return;
                    }
                    pos[0] = slotX;
                    pos[1] = slotY;
                    return;
                }
                return;
            // pathPos is the piece's speed: it moves along vel at that speed, which decays by 200
            // px per 1024 units, and the piece is removed once below 4096.
            case 28:
                GameState.tutorialFlags |= 0x40;
                if (pathPos >= 4096) {
                    SpriteFont.normalizeVector(vel);
                    SpriteFont.scaleVector(vel, pathPos);
                    pos[0] += vel[0] * GameState.frameTime >> 10;
                    pos[1] += vel[1] * GameState.frameTime >> 10;
                    pathPos -= 819200 * GameState.frameTime >> 10;
                    return;
                }
                break;
            // Waits pathPos time units, then flies to (referencePos, offset); each arrival adds
            // one to coinCount.
            case 29:
                if (pathPos > 0) {
                    pathPos -= GameState.frameTime;
                    return;
                }
                if (moveTowards(referencePos, offset, 0, GameState.frameTime)) {
                    updateDelay = 0;
                    GameState.coinCount++;
                    return;
                }
                return;
            // Removed once its one-shot animation ends; a positive informed is reset to 0 once no
            // message is showing.
            case 30:
                if (updateDelay == -1 && isAnimDone(GameState.sprites[animIndex])) {
                    updateDelay = 0;
                }
                if (informed > 0 && !GameState.messageActive) {
                    informed = 0;
                    return;
                }
                return;
            // Sequence 0 plays once and switches to looping sequence 1. Sequence 1 rises until it
            // crosses the fill line, then plays sequence 2 and is removed when that ends.
            case 31: {
                int seq = animSeq;
                if (isAnimDone(GameState.sprites[animIndex])) {
                    if (seq == 0) {
                        playAnim(1, true);
                        return;
                    }
                    if (seq == 2) {
                        break;
                    }
                    return;
                }
                if (seq == 1) {
                    // The fill line sits at 156 px minus 15 units per fillLevel.
                    scratch = 638976 - 15 * GameState.fillLevel;
                    if (pos[1] < scratch) {
                        pos[1] = scratch + 2;
                        playAnim(2, false);
                        return;
                    }
                    // Between 132 and 146 px high, a sprite more than 3 px from x 13 moves
                    // diagonally toward x 13; elsewhere it rises straight up at 100 px.
                    if (pos[1] + 2048 >> 12 < 146 && pos[1] + 2048 >> 12 > 132 && (13 - (pos[0] + 2048 >> 12) < 0
                            ? -(13 - (pos[0] + 2048 >> 12)) : 13 - (pos[0] + 2048 >> 12)) > 3) {
                        vel[1] = -289500;
                        vel[0] = (13 - (pos[0] + 2048 >> 12) < 0 ? -1 : 1) * (vel[1] < 0 ? -vel[1] : vel[1]);
                    } else {
                        vel[0] = 0;
                        vel[1] = -409600;
                    }
                    pos[0] += vel[0] * GameState.frameTime >> 10;
                    pos[1] += vel[1] * GameState.frameTime >> 10;
                    return;
                }
                return;
            }
            // Sequence 2 holds a type-16 ball. When it ends, is hidden, or reaches frame value 2,
            // the ball is destroyed with the companion's saved tag. After holdTime exceeds 10000,
            // sequence 3 plays instead.
            case 32: {
                int seq = animSeq;
                if (seq == 2) {
                    boolean finished = false;
                    if (isAnimDone(GameState.sprites[animIndex]) || (flags & 2) != 0) {
                        updateDelay = 0;
                        finished = true;
                    }
                    if (frameValue(GameState.sprites[animIndex]) == 2) {
                        finished = true;
                    }
                    if (owner != null) {
                        if (finished) {
                            // The saved tag goes back into the ball's vel[1] so the score goes to
                            // the shot that froze it. updateDelay -1 keeps the companion alive to
                            // finish its animation.
                            owner.vel[1] = pathPos;
                            owner.destroy(-1, -1);
                            owner = null;
                            updateDelay = -1;
                            GameHelper.playSound(27);
                            return;
                        }
                        pos[0] = owner.pos[0];
                        pos[1] = owner.pos[1];
                        flags = owner.flags;
                        if (GameState.holdTime > 10000) {
                            playAnim(3, false);
                            return;
                        }
                    }
                    return;
                }
                // Sequence 3 follows the ball. When it ends, the ball is restored to its saved
                // type, unless updateChain set referencePos, in which case the ball is destroyed.
                if (seq == 3) {
                    pos[0] = owner.pos[0];
                    pos[1] = owner.pos[1];
                    flags = owner.flags;
                    if (!isAnimDone(GameState.sprites[animIndex]) && (flags & 2) == 0) {
                        return;
                    }
                    updateDelay = 0;
                    if (referencePos == 0) {
                        owner.informed = informed;
                        return;
                    }
                    owner.vel[1] = pathPos;
                    owner.destroy(-1, -1);
                    owner = null;
                    return;
                }
                return;
            }
            // Removed when its animation ends. During effect 27, sequence 2's frame value 5 sets
            // direction 0, which stops its playback, and the tutorial bit is set only while
            // direction is not 0.
            case 33:
                if (isAnimDone(GameState.sprites[animIndex]) || (flags & 2) != 0) {
                    updateDelay = 0;
                }
                if (animSeq == 2) {
                    if (GameState.activeEffect == 27) {
                        if (frameValue(GameState.sprites[animIndex]) == 5) {
                            direction = 0;
                        }
                    } else if (direction == 0) {
                        direction = 1;
                    }
                }
                if (direction != 0) {
                    GameState.tutorialFlags |= 0x20;
                    return;
                }
                return;
            // Moves right at vel[0] and bobs 15 px on a cosine. One wave spans 100 px (409600) of
            // x plus the random phase. The sprite is removed past about 133 px.
            case 35:
                GameState.eventFlags |= 4;
                pos[0] += vel[0] * GameState.frameTime >> 10;
                // (x + phase) * 360 / 409600 gives the wave angle in fixed-point degrees. For
                // example, x + phase = 204800 (50 px) gives 180 degrees.
                scratch = (int) (((long) (int) ((pos[0] + informed) * 1474560L >> 12) << 24) / 409600L >> 12);
                pos[1] = vel[1] + (61440 * SpriteFont.sinDegrees(90 - (scratch + 2048 >> 12)) >> 12);
                if (pos[0] > 545688) {
                    break;
                }
                return;
            // Rises until within 1 px of referencePos, then bursts into 20 kind-28 pieces 18
            // degrees apart. Each piece gets a random speed of 50..249 px and a random colour.
            case 36:
                if (pos[1] - referencePos < 4096) {
                    updateDelay = 0;
                    for (int pieceNo = 0; pieceNo < 20; pieceNo++) {
                        Actor piece = new Actor((byte) 28, offset, referencePos, (byte) 8);
                        int angle = pieceNo * 18;
                        scratch = GameState.random.nextInt();
                        piece.pathPos = 204800 + (scratch < 0 ? -scratch : scratch) % 819200;
                        piece.vel[0] = (int) ((long) piece.pathPos * SpriteFont.sinDegrees(angle) >> 12);
                        piece.vel[1] = (int) ((long) piece.pathPos * SpriteFont.sinDegrees(90 - angle) >> 12);
                        scratch = GameState.random.nextInt();
                        piece.team = (byte) ((scratch < 0 ? -scratch : scratch) % 4);
                    }
                    GameState.tutorialFlags |= 0x40;
                    return;
                }
                pos[0] += vel[0] * GameState.frameTime >> 10;
                pos[1] += vel[1] * GameState.frameTime >> 10;
                return;
            // While the beam is active, aimAngle is dragged to stay within 30 degrees (122880) of
            // the beam angle, wrapped into 0..360.
            case 37:
                if (GameState.beamActive) {
                    pathPos = GameState.beamPos;
                    trailX[0] = pos[0];
                    trailY[0] = pos[1];
                    if (((scratch = GameState.angleDelta(GameState.beamAngle, GameState.aimAngle)) < 0 ? -scratch : scratch) > 122880
                            && !GameState.aimLocked) {
                        scratch = (scratch < 0 ? -1 : 1) * 122880;
                        GameState.aimAngle = GameState.beamAngle + scratch;
                        GameState.aimAngle = (GameState.aimAngle + 1474560) % 1474560;
                        GameHelper.updateAimPoints();
                    }
                    // The beam turns toward the aim at a rate in proportion to the gap, up to 80
                    // degrees per 1024 units at the full 30 degrees.
                    scratch = (int) (((long) (int) (scratch * 327680L >> 12) << 24) / 122880L >> 12);
                    GameState.beamAngle += scratch * GameState.frameTime >> 10;
                    // Reach depends on remaining = beamDuration - specialTime. Below half of
                    // beamWindow it is 79 px times the cosine of remaining * 180 / beamWindow.
                    // Above that it is 79 px times the sine of a 0..90 degree ramp over the rest
                    // of the duration.
                    if ((scratch = GameState.beamDuration - GameState.specialTime) < GameState.beamWindow >> 1) {
                        scratch = (int) (((long) (scratch * 180) << 24) / GameState.beamWindow >> 12);
                        scratch = (int) (323584L * SpriteFont.sinDegrees(90 - (scratch + 2048 >> 12)) >> 12);
                    } else {
                        scratch = (int) (((long) ((scratch - (GameState.beamWindow >> 1)) * 90) << 24)
                                / (GameState.beamDuration - (GameState.beamWindow >> 1)) >> 12);
                        scratch = (int) (323584L * SpriteFont.sinDegrees(scratch + 2048 >> 12) >> 12);
                    }
                    GameState.beamReach = scratch;
                    // Spin rate rises from 200 to 650 degrees per 1024 units as the reach grows to
                    // its 79 px maximum.
                    vel[0] = 819200 + (int) (((long) (int) (GameState.beamReach * 1843200L >> 12) << 24) / 323584L >> 12);
                    offset -= vel[0] * GameState.frameTime >> 10;
                    pos[0] = GameState.shooters[GameState.playerIndex].pos[0];
                    pos[1] = GameState.shooters[GameState.playerIndex].pos[1];
                    pos[0] += (int) ((long) GameState.beamReach * SpriteFont.sinDegrees(GameState.beamAngle + 2048 >> 12) >> 12);
                    pos[1] += (int) ((long) GameState.beamReach * SpriteFont.sinDegrees(90 - (GameState.beamAngle + 2048 >> 12)) >> 12);
                    // Past 1 px of reach, findTarget in mode 17 captures every ball within
                    // beamLength of the beam's swept path.
                    if (GameState.beamReach > 4096) {
                        findTarget(17, GameState.beamLength);
                        return;
                    }
                    return;
                }
                // While inactive, the beam sits on the shooter, spins at 200 degrees per 1024
                // units and grows beamLength toward beamTarget, clamped there.
                pos[0] = GameState.shooters[GameState.playerIndex].pos[0];
                pos[1] = GameState.shooters[GameState.playerIndex].pos[1];
                offset -= 819200 * GameState.frameTime >> 10;
                if (GameState.beamTarget > 0) {
                    if (GameState.beamLength < GameState.beamTarget
                            && (GameState.beamLength += GameState.beamGrowth * GameState.frameTime >> 10) > GameState.beamTarget) {
                        GameState.beamLength = GameState.beamTarget;
                        return;
                    }
                    return;
                }
                // With no target the beam shrinks and is removed once its length is 1 px (4096) or
                // less.
                if (GameState.beamLength > 0) {
                    GameState.beamLength -= GameState.beamGrowth * GameState.frameTime >> 10;
                }
                if (GameState.beamLength <= 4096) {
                    break;
                }
                return;
            // A captured ball circles its beam: velocity is 250 px sideways to the beam direction
            // minus four times the offset, so it spirals inward. It is removed once out of bounds.
            case 38: {
                int dx = owner.pos[0] - pos[0];
                int dy = owner.pos[1] - pos[1];
                vel[0] = -dy;
                vel[1] = dx;
                SpriteFont.normalizeVector(vel);
                SpriteFont.scaleVector(vel, 1024000);
                vel[0] -= dx << 2;
                vel[1] -= dy << 2;
                pos[0] += vel[0] * GameState.frameTime >> 10;
                pos[1] += vel[1] * GameState.frameTime >> 10;
                if (GameState.outOfBounds(pos[0], pos[1], 21400)) {
                    break;
                }
                return;
            }
            // Slides left 10 px per update, not scaled by frameTime, until left of about 5 px. It
            // then counts one more result row, sets rowArrived and stops (pathPos 1).
            case 39:
                if (pos[0] < 21400 && pathPos == 0) {
                    GameState.tutorialFlags &= ~0x100;
                    GameState.resultRow++;
                    GameState.rowArrived = true;
                    pathPos = 1;
                    return;
                }
                if (pathPos == 0) {
                    pos[0] -= 40960;
                    return;
                }
                return;
            // Ring pieces in sequence 4 sit blastRadius away from the centre in vel. Shifting by 4
            // and then 8 keeps the product in int range while scaling like one 12-bit shift.
            case 41:
                if (animSeq == 4) {
                    pos[0] = vel[0];
                    pos[1] = vel[1];
                    pos[0] += (GameState.blastRadius >> 4) * SpriteFont.sinDegrees(offset + 2048 >> 12) >> 8;
                    pos[1] += (GameState.blastRadius >> 4) * SpriteFont.sinDegrees(90 - (offset + 2048 >> 12)) >> 8;
                    // When specialTime runs out or the level is cleared, the piece switches to
                    // sequence 2; when that ends, blastRadius is cleared and the piece removed.
                    if (GameState.specialTime > 0 && !GameState.levelCleared) {
                        return;
                    }
                    playAnim(2, false);
                    return;
                }
                if (isAnimDone(GameState.sprites[animIndex])) {
                    GameState.blastRadius = 0;
                    break;
                }
                return;
            // Moves by vel while no message is shown; the animation end is checked only then too.
            case 42:
                if (!GameState.messageActive) {
                    pos[0] += vel[0] * GameState.frameTime >> 10;
                    pos[1] += vel[1] * GameState.frameTime >> 10;
                    if (isAnimDone(GameState.sprites[animIndex])) {
                        break;
                    }
                }
                return;
            // Moves on screen 16 until its animation ends, otherwise expires, and is hidden while
            // frozen.
            case 49:
                if (!isAnimDone(GameState.sprites[animIndex]) && GameState.currentScreen == 16) {
                    pos[0] += vel[0] * GameState.frameTime >> 10;
                    pos[1] += vel[1] * GameState.frameTime >> 10;
                } else {
                    updateDelay = 0;
                }
                visible = !GameState.frozen;
                return;
            // Drops to its landing point, then plays sequence 1. On frame value 3 it destroys its
            // owner once, with informed turning from negative to 0, and it is removed when the
            // animation ends.
            case 56: {
                GameState.tutorialFlags |= 0x800;
                // Drops an owner already unlinked from its list so the destroy below never runs on
                // it.
                if (owner != null && (owner.flags & 0x400) != 0) {
                    owner = null;
                }
                int seq = animSeq;
                if (seq == 0) {
                    if (moveTowards(offset, referencePos, 0, GameState.frameTime)) {
                        playAnim(1, false);
                        return;
                    }
                    return;
                }
                if (seq == 1) {
                    if (informed < 0 && frameValue(GameState.sprites[animIndex]) == 3) {
                        informed = 0;
                        if (owner != null) {
                            owner.destroy(-1, -1);
                            owner = null;
                            GameHelper.playSound(32);
                        }
                    }
                    if (isAnimDone(GameState.sprites[animIndex])) {
                        break;
                    }
                }
                return;
            }
            // Menu cursor on screen 16. Team 1 glides to the selected entry's position from
            // GameState.menuPositions. Leaving screen 16 removes it.
            case 58:
                if (GameState.currentScreen == 16) {
                    if (GameState.menuHover == -1) {
                        visible = true;
                    }
                    if (team == 1) {
                        int selection = GameState.listSelected;
                        int targetX = GameState.menuPositions[selection << 1];
                        int targetY = GameState.menuPositions[(selection << 1) + 1];
                        // scrollPos 1 starts a glide at 140 px per 1024 units (573440) and sets
                        // scrollPos 2. Arrival adopts the new selection, restarts screenTime and
                        // resets scrollPos to 0.
                        if (GameState.scrollPos == 1) {
                            if (selection != informed) {
                                moveTowards(targetX << 12, targetY << 12, 573440, -1);
                                GameState.scrollPos = 2;
                            }
                        } else if (moveTowards(targetX << 12, targetY << 12, 0, GameState.frameTime)) {
                            if (informed != selection) {
                                GameState.screenTime = 0;
                                informed = selection;
                            }
                            GameState.scrollPos = 0;
                        }
                        recordTrail();
                        return;
                    }
                    return;
                }
                break;
            // Waits while any effect other than 8 is active. Then pathPos counts elapsed time up
            // to informed, which is the flight duration.
            case 59: {
                GameState.tutorialFlags |= 0x2000;
                if (GameState.activeEffect != 8 && GameState.activeEffect != -1) {
                    return;
                }
                pathPos += GameState.frameTime;
                boolean arrived;
                // At the end it is removed; otherwise t = pathPos / informed runs from 0 to 4096,
                // and pos = a*t^3 + b*t^2 + c*t + start, with the start point in vel.
                if (pathPos >= informed) {
                    arrived = true;
                } else {
                    // cubic curve with coefficients kept in trailX
                    int t = (pathPos << 12) / informed;
                    int t2 = (int) ((long) t * t >> 12);
                    int t3 = (int) ((long) t2 * t >> 12);
                    pos[0] = (int) ((long) trailX[0] * t3 >> 12) + (int) ((long) trailX[1] * t2 >> 12)
                            + (int) ((long) trailX[2] * t >> 12) + vel[0];
                    pos[1] = (int) ((long) trailX[3] * t3 >> 12) + (int) ((long) trailX[4] * t2 >> 12)
                            + (int) ((long) trailX[5] * t >> 12) + vel[1];
                    arrived = false;
                }
                if (arrived) {
                    break;
                }
                return;
            }
            // The hint bobs 3 px along its direction from the anchor in vel: down for sequence 0,
            // up for 1, right for 2, left for 3, offset by 1 px.
            case 66: {
                SpriteFont.copyVector(pos, vel);
                int bob = 3 * SpriteFont.sinDegrees(90 - (GameState.screenTime >> 1));
                if (animSeq == 0) {
                    pos[1] += bob - 4096;
                } else if (animSeq == 1) {
                    pos[1] -= bob - 4096;
                } else if (animSeq == 2) {
                    pos[0] += bob - 4096;
                } else if (animSeq == 3) {
                    pos[0] -= bob - 4096;
                }
                // Lifetime counts down, and expiry waits until no message is showing.
                if (informed > 0) {
                    informed -= GameState.frameTime;
                } else if (!GameState.messageActive) {
                    updateDelay = 0;
                }
                // A hint left from another scene is removed.
                if (GameState.sceneId != referencePos) {
                    break;
                }
                return;
            }
            default:
                return;
        }
        // Reached by every case that breaks out of the switch; the actor is unlinked on its list's
        // next pass.
        updateDelay = 0;
    }

    /**
     * Plays a sequence forever (continuous) or once, after which isAnimDone can report true.
     */
    public final void playAnim(int animSeq, boolean continuous) {
        if (continuous) {
            setAnimState(animSeq, -1);
            return;
        }
        setAnimState(animSeq, 1);
    }

    /**
     * Restarts the sequence at frame 0, forward; loops is -1 for endless or the number of plays.
     */
    private void setAnimState(int sequence, int loops) {
        this.animSeq = sequence;
        frameIdx = 0;
        frameTimer = 0;
        loopCount = loops;
        direction = 1;
    }

    /**
     * Returns the raw first field of the current frame record. drawSprite masks the same field to
     * get the frame to draw, and update reads the raw value to fire events on specific frames.
     */
    private int frameValue(SpriteFont sprite) {
        return sprite.anchorData[(sprite.anchorY[animSeq] + frameIdx) * 5];
    }

    /**
     * Draws the current frame of animSeq and, when animate is set, advances playback. Each frame
     * record has five ints: frame, duration in draw calls, x and y offsets, and a transform in the
     * low 4 bits. Animation speed therefore follows how often the actor is drawn.
     */
    private int drawSprite(Graphics g, SpriteFont sprite, int x, int y, int transform, int refX, int refY, boolean animate) {
        int base = (sprite.anchorY[animSeq] + frameIdx) * 5;
        int frame = sprite.anchorData[base] & 0xff;
        int offX = 0 - sprite.anchorData[base + 2];
        int offY = 0 - sprite.anchorData[base + 3];
        // Kind 4 gets an opaque black 11 by 13 box under its sprite while visible.
        if (kind == 4 && visible) {
            g.setColor(-16777216);
            g.fillRect(x - offX - 6, y - offY - 8, 11, 13);
        }
        sprite.drawFrame(g, frame, x - offX, y - offY, 0 ^ sprite.anchorData[base + 4] & 0xf, offX, offY);
        // direction 0 freezes the frame; negative plays backward.
        if (animate && direction != 0) {
            if (direction > 0) {
                if (++frameTimer >= (sprite.anchorData[base + 1] & 0xff)) {
                    if (++frameIdx >= sprite.getAnchorX(animSeq)) {
                        // Finishing a pass decrements a positive loop count. A finite count at 0
                        // holds the last frame with frameTimer left at its duration, which is the
                        // state isAnimDone tests. For example, with loopCount 1 and 3 frames, the
                        // third frame stays once its time is up.
                        if (loopCount > 0) {
                            loopCount--;
                        }
                        if (loopCount != -1 && loopCount <= 0) {
                            frameIdx--;
                        } else {
                            frameTimer = 0;
                            frameIdx = 0;
                        }
                    } else {
                        frameTimer = 0;
                    }
                }
            } else if (--frameTimer <= 0) {
                if (--frameIdx < 0) {
                    if (loopCount > 0) {
                        loopCount--;
                    }
                    if (loopCount != -1 && loopCount <= 0) {
                        frameIdx++;
                    } else {
                        frameTimer = sprite.anchorData[base + 1] & 0xff;
                        frameIdx = sprite.getAnchorX(animSeq) - 1;
                    }
                } else {
                    frameTimer = sprite.anchorData[base + 1] & 0xff;
                }
            }
        }
        // Returns the frame index after any advance; the callers in this class ignore it.
        return frameIdx;
    }

    /**
     * True only in the state drawSprite leaves after the last finite pass: count 0, last frame,
     * and its time used up. Looping sequences never get there, and nor does an actor that is not
     * drawn with animation on.
     */
    private boolean isAnimDone(SpriteFont sprite) {
        int base = (sprite.anchorY[animSeq] + frameIdx) * 5;
        if (loopCount == 0 && frameIdx + 1 == sprite.getAnchorX(animSeq) && frameTimer >= (sprite.anchorData[base + 1] & 0xff)) {
            return true;
        }
        return false;
    }

    /**
     * Stores pos at trailIdx and wraps at the buffer length. trailX and trailY must be allocated
     * for this actor.
     */
    private void recordTrail() {
        trailX[trailIdx] = pos[0];
        trailY[trailIdx] = pos[1];
        trailIdx++;
        if (trailIdx == trailX.length) {
            trailIdx = 0;
        }
    }

    /**
     * Swept hit test of the segment from the previous trail point to pos against one actor
     * (single) or a list. Actors flagged 0x20000 are skipped, and so are the player's team when
     * skipOwnTeam is set. Hits get 0x200000.
     */
    private int findInRange(Actor actor, int range, boolean single, boolean skipOwnTeam) {
        // The previous point is taken from a ring of 4 entries, one before trailIdx.
        int last = (trailIdx - 1 + 4) % 4;
        for (; actor != null; actor = single ? null : actor.next) {
            // A cheap bounding box test runs first: the segment's box widened by range plus 21400
            // on every side must overlap the actor's position.
            if ((actor.flags & 0x20000) == 0 && (actor.team != GameState.playerIndex || !skipOwnTeam)) {
                int maxX = trailX[last] > pos[0] ? trailX[last] : pos[0];
                if (actor.pos[0] - range < maxX + 21400) {
                    int minX = trailX[last] < pos[0] ? trailX[last] : pos[0];
                    if (actor.pos[0] + range > minX - 21400) {
                        int maxY = trailY[last] > pos[1] ? trailY[last] : pos[1];
                        if (actor.pos[1] - range < maxY + 21400) {
                            int minY = trailY[last] < pos[1] ? trailY[last] : pos[1];
                            if (actor.pos[1] + range > minY - 21400) {
                                GameState.tmpVec[0] = trailX[last];
                                GameState.tmpVec[1] = trailY[last];
                                // The exact test compares the segment's distance to the actor with
                                // range plus 21400, and also stores the closest point in
                                // GameState.closestPoint.
                                if ((scratch = SpriteFont.segmentDistance(pos, GameState.tmpVec, actor.pos, GameState.closestPoint)) < range + 21400) {
                                    actor.flags |= 0x200000;
                                    // Single mode returns 1 on a hit; list mode returns the team
                                    // of the first actor hit; -1 means no hit.
                                    if (single) {
                                        return 1;
                                    }
                                    return actor.team;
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
     * Searches the chain for balls within extra + 21400 of the shot's swept segment. Modes 1 and
     * 16 return the nearest ball and move the shot back against it. Modes 9, 10 and 17 remove
     * every ball touched, mode 13 paints them, and these modes return null.
     */
    private Actor findTarget(int mode, int extra) {
        int reach = extra + 21400;
        int last = (trailIdx - 1 + 4) % 4;
        int minX = (trailX[last] < pos[0] ? trailX[last] : pos[0]) - reach;
        int maxX = (trailX[last] > pos[0] ? trailX[last] : pos[0]) + reach;
        int minY = (trailY[last] < pos[1] ? trailY[last] : pos[1]) - reach;
        int maxY = (trailY[last] > pos[1] ? trailY[last] : pos[1]) + reach;
        GameState.tmpVec[0] = trailX[last];
        GameState.tmpVec[1] = trailY[last];
        int[] hitPoint = new int[2];
        int bestDist = -1;
        Actor closest = null;
        Actor candidate = lists[4];
        int removedPos = 0;
        boolean removed = false;
        while (candidate != null) {
            // Balls flagged 0x2000 count only for modes 9, 10, 13, 16 and 17, balls flagged 2 only
            // for 9 and 13, and balls before the path start never count.
            if ((candidate.flags & 0x2000) != 0 && mode != 9 && mode != 10 && mode != 16 && mode != 17 && mode != 13
                    || (candidate.flags & 2) != 0 && mode != 9 && mode != 13 || candidate.pathPos < 0) {
                candidate = candidate.next;
                continue;
            }
            // The freeze search ignores balls already of type 16.
            if (candidate.informed == 16 && mode == 16) {
                candidate = candidate.next;
                continue;
            }
            if (candidate.pos[1] <= maxY && candidate.pos[1] >= minY && candidate.pos[0] <= maxX && candidate.pos[0] >= minX
                    && (scratch = SpriteFont.segmentDistance(pos, GameState.tmpVec, candidate.pos, GameState.closestPoint)) < reach) {
                // Paint mode spawns a kind-13 paint effect in list 8 on each colour ball in reach.
                if (mode == 13) {
                    if (candidate.informed < 9) {
                        Actor paint;
                        (paint = new Actor((byte) 13, candidate.pos[0], candidate.pos[1], (byte) 8)).informed = GameState.paintColor;
                        paint.flags = candidate.flags;
                        paint.owner = candidate;
                    }
                } else if ((mode == 9 || mode == 10 || mode == 17) && candidate.informed != 14 && candidate.informed != 19) {
                    if (candidate.informed == 18) {
                        return null;
                    }
                    if (mode == 9) {
                        Actor blast;
                        (blast = new Actor((byte) 33, candidate.pos[0], candidate.pos[1], (byte) 5, (byte) 1)).flags = candidate.flags;
                        blast.playAnim(2, false);
                    }
                    if (mode == 10) {
                        GameHelper.playSound(27);
                        Actor burn;
                        (burn = new Actor((byte) 34, candidate.pos[0], candidate.pos[1], (byte) 8)).flags = candidate.flags;
                        burn.playAnim(9, false);
                    }
                    // The ball behind is unlinked from this one. If the balls on both sides match,
                    // it gets bit 16 set in vel[1] plus the shot's tag, and otherwise its tag is
                    // cleared.
                    removedPos = candidate.pathPos;
                    if (candidate.prev != null) {
                        candidate.prev.referencePos = 0;
                        if (candidate.next != null && candidate.prev.informed == candidate.next.informed) {
                            candidate.prev.vel[1] = 65536;
                            candidate.prev.vel[1] |= pathPos;
                        } else {
                            candidate.prev.vel[1] = 0;
                        }
                    }
                    removed = true;
                    // Destroying a bonus ball resets the bonus timer and counts it.
                    if ((candidate.flags & 0x2000000) != 0) {
                        GameState.bonusTimer = 5000;
                        GameState.bonusActive = false;
                        GameState.channelFlags[1] = false;
                        GameState.bonusCount++;
                    }
                    GameHelper.addScore(candidate.informed, 1, 0, 0, pathPos);
                }
                // Keeps the ball nearest the previous trail point, using squared distance, along
                // with its closest point on the segment.
                int dx = candidate.pos[0] - trailX[last];
                int dy = candidate.pos[1] - trailY[last];
                scratch = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12);
                if (closest == null || scratch < bestDist) {
                    closest = candidate;
                    bestDist = scratch;
                    hitPoint[0] = GameState.closestPoint[0];
                    hitPoint[1] = GameState.closestPoint[1];
                }
            }
            // Removal happens after the distance check so the walk can continue from the returned
            // next ball. Any neighbour rolling in is finished first, and the owner's bit 4 is
            // cleared.
            if (removed) {
                removed = false;
                if ((candidate.flags & 4) != 0) {
                    if (candidate.prev != null && candidate.prev.owner == candidate) {
                        ScreenRenderer.attachEntity(candidate, candidate.prev);
                    }
                    if (candidate.next != null && candidate.next.owner == candidate) {
                        ScreenRenderer.attachEntity(candidate, candidate.next);
                    }
                }
                if ((candidate.flags & 8) != 0) {
                    candidate.owner.flags &= ~4;
                }
                Actor taken = candidate;
                // removeFromList hands back the next ball, so the loop skips the usual advance.
                candidate = removeFromList(candidate, 4);
                // The beam keeps a removed ball as a kind-38 actor it owns. List-4 removal leaves
                // links in place, so they are cleared before the ball is put at the head of list
                // 8.
                if (mode == 17) {
                    GameHelper.playSound(34);
                    taken.kind = 38;
                    taken.owner = this;
                    taken.next = null;
                    taken.prev = null;
                    addToList(taken, 8, false);
                }
                continue;
            }
            candidate = candidate.next;
        }
        if (mode != 9 && mode != 10 && mode != 17 && mode != 13) {
            if (closest != null) {
                // step back along the travel direction until the shot no longer overlaps
                GameState.tmpVec[0] = vel[0] + 2048 >> 12;
                GameState.tmpVec[1] = vel[1] + 2048 >> 12;
                SpriteFont.normalizeVector(GameState.tmpVec);
                SpriteFont.scaleVector(GameState.tmpVec, -4096);
                // Starting from the closest point, the shot steps back 1 px at a time until its
                // squared distance to the ball is at least reach squared, so it ends just touching
                // the ball.
                scratch = reach;
                scratch = (int) ((long) reach * scratch >> 12);
                pos[0] = hitPoint[0];
                pos[1] = hitPoint[1];
                int dx = closest.pos[0] - pos[0];
                int dy = closest.pos[1] - pos[1];
                int steps = 0;
                for (int dist = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12); dist < scratch;
                        dist = (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12)) {
                    steps++;
                    dx -= GameState.tmpVec[0];
                    dy -= GameState.tmpVec[1];
                }
                pos[0] += steps * GameState.tmpVec[0];
                pos[1] += steps * GameState.tmpVec[1];
            }
            return closest;
        }
        // After destructive modes, the last removed ball's pathPos is kept when the game is over.
        if (GameHelper.checkGameOver()) {
            GameState.lastPos = removedPos;
        }
        return null;
    }

    /**
     * Writes into a the point twice 21400 from this ball at the path tangent angle plus offset.
     * pos temporarily receives the tangent and is then restored, so pos must not be read in
     * between.
     */
    public final void computeOffset(int[] a) {
        int oldX = pos[0];
        int oldY = pos[1];
        GameHelper.getPathTangent(pathPos, pos);
        int angle = SpriteFont.angleOf(pos[1], pos[0]);
        pos[0] = oldX;
        pos[1] = oldY;
        a[0] = pos[0] + (21400 * SpriteFont.sinDegrees(angle + offset + 2048 >> 12) >> 11);
        a[1] = pos[1] + (21400 * SpriteFont.sinDegrees(90 - (angle + offset + 2048 >> 12)) >> 11);
    }

    /**
     * Explodes a ball with its type's reward and then destroys it. Bonus balls launch a coin
     * instead of the effect; item balls apply an item and label it. effectKind and effectSeq
     * choose the effect actor destroy spawns.
     */
    public final Actor explode(int effectKind, int effectSeq) {
        if ((flags & 0x2000000) != 0) {
            effectKind = -1;
            GameState.channelFlags[1] = true;
            // The low 16 bits of vel[1] are the score tag of the shot that caused the explosion.
            GameState.wheelParam = vel[1] & 0xffff;
            GameState.wheelTag = pathPos;
            // A label 10 px above shows text 133 with the value 500, floating upward.
            create(pos[0], pos[1] - 40960, 133, 500, 1);
            Actor coin = new Actor((byte) 23, pos[0], pos[1], (byte) 10);
            // The first two streaks send the coin to a slot at x = 97 + 12 * streak px, y = 141
            // px. Later ones call onCoinArrived at once and send the coin to the shooter.
            if (GameState.streakCount < 2) {
                coin.informed = 0;
                coin.offset = 97 + GameState.streakCount * 12 << 12;
                coin.referencePos = 577536;
                coin.moveTowards(coin.offset, coin.referencePos, 1556480, -1);
            } else {
                GameHelper.onCoinArrived(true);
                coin.informed = 1;
                coin.offset = GameState.shooters[GameState.playerIndex].pos[0];
                coin.referencePos = GameState.shooters[GameState.playerIndex].pos[1];
                coin.moveTowards(coin.offset, coin.referencePos, 1024000, -1);
            }
        } else {
            // Item balls (type 20 and above) take their reward from worldRewards; if it is not
            // available, pickItem chooses a replacement.
            int slot = informed - 20;
            int item = informed >= 20 ? GameState.worldRewards[slot] : 0;
            if (informed >= 20) {
                if (!ScreenRenderer.isItemAvailable(item)) {
                    item = ScreenRenderer.pickItem(slot, true, false);
                }
                ScreenRenderer.applyItem(item, vel[1], pathPos);
                GameHelper.playSound(item == 4 ? 34 : 26);
                Actor label;
                (label = create(pos[0], pos[1], GameState.itemTable[item][2], 0, 3)).informed = 1;
                if (item == 5) {
                    create(pos[0], pos[1] - 61440, 133, 2500, 1);
                }
            }
            // Type 21 uses effect kind 19, sequence 1. With item 8 it also releases 18 sparks, one
            // every 20 degrees, that curve into the last hole.
            if (informed == 21) {
                effectKind = 19;
                effectSeq = 1;
                if (item == 8) {
                    for (int angle = 0; angle < 360; angle += 20) {
                        Actor spark;
                        (spark = new Actor((byte) 59, pos[0], pos[1], (byte) 8)).vel[0] = spark.pos[0]
                                + (int) (204800L * SpriteFont.sinDegrees(angle) >> 12);
                        spark.vel[1] = spark.pos[1] + (int) (204800L * SpriteFont.sinDegrees(90 - angle) >> 12);
                        int holeX = GameState.holeX[GameState.holeCount - 1];
                        int holeY = GameState.holeY[GameState.holeCount - 1];
                        int controlX = holeX + (int) ((long) 409600 * SpriteFont.sinDegrees(angle) >> 12);
                        int controlY = holeY + (int) ((long) 409600 * SpriteFont.sinDegrees(90 - angle) >> 12);
                        spark.trailX[2] = 3 * (spark.vel[0] - spark.pos[0]);
                        spark.trailX[1] = 3 * (controlX - spark.vel[0]) - spark.trailX[2];
                        spark.trailX[0] = holeX - spark.pos[0] - spark.trailX[2] - spark.trailX[1];
                        spark.trailX[5] = 3 * (spark.vel[1] - spark.pos[1]);
                        spark.trailX[4] = 3 * (controlY - spark.vel[1]) - spark.trailX[5];
                        spark.trailX[3] = holeY - spark.pos[1] - spark.trailX[5] - spark.trailX[4];
                        // The flight lasts 1500 time units, and vel is reset to the start point,
                        // which is the curve's constant term.
                        spark.informed = 1500;
                        spark.pathPos = 0;
                        spark.vel[0] = spark.pos[0];
                        spark.vel[1] = spark.pos[1];
                    }
                }
            }
        }
        return destroy(effectKind, effectSeq);
    }

    /**
     * Removes a chain ball and returns the ball that followed it. A ball already unlinked returns
     * null and only records lastPos when the game is over.
     */
    public final Actor destroy(int effectKind, int effectSeq) {
        if ((flags & 0x400) != 0) {
            if (GameHelper.checkGameOver()) {
                GameState.lastPos = pathPos;
            }
            return null;
        }
        // Any neighbour still rolling in beside this ball is finished first so it is not left
        // orbiting a ball that is gone.
        if ((flags & 4) != 0) {
            if (prev != null && prev.owner == this) {
                ScreenRenderer.attachEntity(this, prev);
            }
            if (next != null && next.owner == this) {
                ScreenRenderer.attachEntity(this, next);
            }
        }
        if ((flags & 8) != 0) {
            owner.flags &= ~4;
        }
        if ((flags & 0x2000000) != 0) {
            GameState.bonusTimer = 5000;
            GameState.bonusActive = false;
        }
        // A type-16 ball's companion expires with it.
        if (informed == 16) {
            owner.updateDelay = 0;
        }
        if (this == null) {
            return null;
        }
        // A non-negative effectKind spawns that kind in list 5 with team 0, playing effectSeq
        // once.
        if (effectKind >= 0) {
            Actor effect;
            (effect = new Actor((byte) effectKind, pos[0], pos[1], (byte) 5)).playAnim(effectSeq, false);
            effect.team = 0;
        }
        if (prev != null) {
            prev.referencePos = 0;
        }
        int removedPos = pathPos;
        // Bonus balls score as type 15; the score tag's low 16 bits credit the shot responsible.
        GameHelper.addScore((flags & 0x2000000) != 0 ? 15 : informed, 1, 0, 0, vel[1] & 0xffff);
        Actor following = removeFromList(this, 4);
        if (GameHelper.checkGameOver()) {
            GameState.lastPos = removedPos;
        }
        return following;
    }

    /**
     * Marks the kind-32 companion of every ball in this ball's run with referencePos 1, so each
     * companion destroys its ball instead of restoring it. Every ball in the run must have an
     * owner.
     */
    public final void updateChain() {
        Actor[] run = new Actor[2];
        ScreenRenderer.findRun(this, run);
        Actor ball = run[0];
        scratch = 0;
        while (ball != run[1].next) {
            ball.owner.referencePos = 1;
            ball = ball.next;
            scratch++;
        }
        scratch = 100 + 50 * scratch;
        scratch = 3000 < scratch ? 3000 : scratch;
    }

    /**
     * Creates a kind-12 text label in list 9 and keeps it on screen and clear of other labels.
     * textId goes in animSeq and value in loopCount, where 0 means no number.
     */
    public static Actor create(int x, int y, int textId, int value, int style) {
        // Style 1 starts 5 px higher and floats up at 17 px per 1024 units.
        if (style == 1) {
            y -= 20480;
        }
        Actor label;
        (label = new Actor((byte) 12, x, y, (byte) 9)).animSeq = textId;
        label.loopCount = value;
        label.animIndex = 0;
        if (style != 0 && style == 1) {
            label.vel[1] = -69632;
        }
        // Measures the label so its width can be clamped between 15 and 113 px.
        GameState.titleFont.measureText(label.getLabel());
        int left = (label.pos[0] + 2048 >> 12) - (SpriteFont.maxLineWidth >> 1);
        int right = (label.pos[0] + 2048 >> 12) + (SpriteFont.maxLineWidth >> 1);
        if (label.referencePos != 0) {
            left -= 25;
            right += 25;
        }
        if (left < 15) {
            label.pos[0] += 15 - left << 12;
        }
        // Parenthesised, this shifts left by right - 113 px, bringing the right edge back to 113.
        if (right > 113) {
            label.pos[0] -= right - 128 + 15 << 12;
        }
        // Clamps the label vertically between 7 px plus the text height and 140 px minus it.
        if (label.pos[1] > 140 - SpriteFont.textHeight << 12) {
            label.pos[1] = 140 - SpriteFont.textHeight << 12;
        }
        if (label.pos[1] < 7 + SpriteFont.textHeight << 12) {
            label.pos[1] = 7 + SpriteFont.textHeight << 12;
        }
        // keep labels from overlapping each other
        for (Actor other = lists[9]; other != null; other = other.next) {
            int gap;
            // Another label within 30 px vertically pushes this one to exactly 30 px below it, or
            // above when this label sits lower than 79 px. The pass runs once, so a move can land
            // near a label checked earlier.
            if (other.kind == 12 && other != label && ((gap = label.pos[1] - other.pos[1]) < 0 ? -gap : gap) < 122880) {
                int side = label.pos[1] > 323584 ? -1 : 1;
                label.pos[1] = other.pos[1] + side * 122880;
            }
        }
        return label;
    }

    /**
     * Decodes the string chosen by animSeq and fills in loopCount as a formatted number when it is
     * non-zero.
     */
    private String getLabel() {
        String s = GameState.decodeText(GameState.strings[animSeq]);
        if (loopCount != 0) {
            s = GameState.formatWith(s, GameState.formatNumber(loopCount));
        }
        return s;
    }

    /**
     * Spawns a kind-29 particle scattered around a target that flies back to it after delay. Its
     * direction lies within spread degrees centred on angle; spread and radius must not be 0.
     */
    public static void spawnScatter(int targetX, int targetY, int radius, int angle, int spread, int speed, int delay, int playAnim) {
        scratch = GameState.random.nextInt();
        int dir = angle - (spread >> 1) + (scratch < 0 ? -scratch : scratch) % spread;
        int dist;
        // nextInt % radius can be negative, which places the particle on the opposite side of the
        // target.
        int dx = (int) ((long) (dist = GameState.random.nextInt() % radius) * SpriteFont.sinDegrees(dir) >> 12);
        int dy = (int) ((long) dist * SpriteFont.sinDegrees(90 - dir) >> 12);
        Actor particle;
        (particle = new Actor((byte) 29, targetX + dx, targetY + dy, (byte) 8)).referencePos = targetX;
        particle.offset = targetY;
        particle.pathPos = delay;
        // Velocity points back at the target at the given speed; update case 29 stops the particle
        // there.
        particle.vel[0] = -dx;
        particle.vel[1] = -dy;
        particle.playAnim(playAnim, true);
        SpriteFont.normalizeVector(particle.vel);
        SpriteFont.scaleVector(particle.vel, speed);
    }

    /**
     * Spawns a kind-36 drop at the bottom edge (y 159 px) rising 250 px per 1024 units. It bursts
     * into pieces when it reaches (x, y), which are kept in offset and referencePos.
     */
    public static void spawnDrop(int x, int y) {
        Actor actor;
        (actor = new Actor((byte) 36, x, 651264, (byte) 8)).offset = x;
        actor.referencePos = y;
        actor.vel[0] = 0;
        actor.vel[1] = -1024000;
    }

    /**
     * Calling with step -1 aims vel at the target at the given speed. Other calls move by vel for
     * step time units and return true on arrival.
     */
    public final boolean moveTowards(int targetX, int targetY, int speed, int step) {
        if (step == -1) {
            vel[0] = targetX - pos[0];
            vel[1] = targetY - pos[1];
            SpriteFont.normalizeVector(vel);
            SpriteFont.scaleVector(vel, speed);
        } else {
            pos[0] += vel[0] * step >> 10;
            pos[1] += vel[1] * step >> 10;
            // Arrival means either axis has overshot: the sign of vel differs from the sign of the
            // remaining distance, with zero counting as positive. The actor then snaps to the
            // target and its velocity is zeroed.
            if ((vel[0] < 0 ? -1 : 1) != (targetX - pos[0] < 0 ? -1 : 1) || (vel[1] < 0 ? -1 : 1) != (targetY - pos[1] < 0 ? -1 : 1)
                    || targetY == pos[1] && targetX == pos[0]) {
                vel[0] = 0;
                vel[1] = 0;
                pos[0] = targetX;
                pos[1] = targetY;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the satellites circling a ball in two passes: drawFront true before the ball, false
     * after. Each satellite is drawn in the pass set by its angle, so the orbit passes behind and
     * in front of the ball.
     */
    private static void drawOrbit(Graphics g, int x, int y, boolean drawFront, boolean burning) {
        if (drawFront) {
            if (burning) {
                orbitBase = GameState.screenTime;
            }
            // The angle advances 100 degrees per 256 screenTime units. For example, orbitBase 512
            // gives angle 200.
            orbitAngle = (orbitBase * 100 >> 8) % 360;
            orbitSin = 10 * SpriteFont.sinDegrees(orbitAngle) >> 12;
            orbitCos = 10 * SpriteFont.sinDegrees(90 - orbitAngle) >> 12;
        }
        // Below matchCount 3 two satellites are drawn, blinking every 512 ms once comboTimer falls
        // to 4000 or less. Above 3 there are four satellites that never blink.
        if (GameState.matchCount < 3) {
            if (GameState.comboTimer > 4000 || (System.currentTimeMillis() & 0x200L) != 0L) {
                if (drawFront != (orbitAngle > 180 && orbitAngle < 360)) {
                    GameState.sprites[2].drawFrame(g, 14, x + orbitSin, y + orbitSin, 0, 0, 0);
                }
                if (drawFront != (orbitAngle > 90 && orbitAngle < 270)) {
                    GameState.sprites[2].drawFrame(g, 15, x + orbitCos, y - orbitCos, 0, 0, 0);
                    return;
                }
            }
        } else {
            if (drawFront != (orbitAngle > 180 && orbitAngle < 360)) {
                GameState.sprites[2].drawFrame(g, 16, x + orbitSin, y + orbitSin, 0, 0, 0);
            }
            if (drawFront != (orbitAngle > 90 && orbitAngle < 270)) {
                GameState.sprites[2].drawFrame(g, 17, x + orbitCos, y - orbitCos, 0, 0, 0);
            }
            if (drawFront != (orbitAngle > 180 && orbitAngle < 360)) {
                GameState.sprites[2].drawFrame(g, 16, x - orbitSin, y, 0, 0, 0);
            }
            if (drawFront != (orbitAngle > 90 && orbitAngle < 270)) {
                GameState.sprites[2].drawFrame(g, 17, x, y + orbitCos, 0, 0, 0);
            }
        }
    }

    /**
     * Creates an actor at a fixed-point position and appends it to list kind3.
     */
    public Actor(byte kind2, int x, int y, byte kind3) {
        this(kind2, x, y, kind3, (byte) 2);
    }

    /**
     * Sets kind and position, runs initState, then links into list kind3 when it is non-negative.
     * listType 2 appends, 1 prepends, and any other value links nowhere.
     */
    public Actor(byte kind2, int x, int y, byte kind3, byte listType) {
        this.kind = kind2;
        pos[0] = x;
        pos[1] = y;
        initState();
        if (kind3 >= 0) {
            if (listType == 2) {
                addToList(this, kind3, true);
                return;
            }
            if (listType == 1) {
                addToList(this, kind3, false);
            }
        }
    }

    /**
     * Builds a kind-3 ball at the head of list 4 and places it at pathPos on the path; the kind,
     * listIndex and listType arguments are not read.
     */
    public Actor(byte kind, int pathPos, byte listIndex, byte listType) {
        this((byte) 3, 0, 0, (byte) 4, (byte) 1);
        this.pathPos = pathPos;
        GameHelper.getPathPoint(pathPos, pos);
    }

    /**
     * Creates an actor of the given kind at pathPos on the path, appended to list listIndex.
     */
    public Actor(byte kind, int pathPos, byte listIndex) {
        this(kind, 0, 0, listIndex);
        this.pathPos = pathPos;
        GameHelper.getPathPoint(pathPos, pos);
    }

    /**
     * Builds the shooter's kind-30 companion; it goes into no list, so only its shooter updates
     * and draws it.
     */
    private Actor(byte kind) {
        this.kind = 30;
        initState();
    }

    /**
     * Draws lists 2 to 8 in order, so list 8 effects end up on top of list 4 balls.
     */
    public static void drawAll(Graphics g) {
        GameState.drawPass = true;
        for (int list = 2; list < 9; list++) {
            drawList(g, list);
        }
    }

    /**
     * Updates lists 0 to 10 in order.
     */
    public static void updateAll() {
        for (int list = 0; list < 11; list++) {
            // Cleared just before shots update, so it ends the frame true only if a special shot
            // still exists.
            if (list == 6) {
                GameState.specialActive = false;
            }
            updateList(list);
        }
    }

    /**
     * Skips actors that are hidden or expired (updateDelay 0).
     */
    public static void drawList(Graphics g, int m) {
        for (Actor actor = lists[m]; actor != null; actor = actor.next) {
            if (actor.visible && actor.updateDelay != 0) {
                actor.render(g);
            }
        }
    }

    /**
     * Unlinks actors whose updateDelay reached 0, counts positive delays down, and updates the
     * rest. Actors removed this way are not updated again.
     */
    public static void updateList(int m) {
        Actor actor = lists[m];
        while (actor != null) {
            if (actor.updateDelay >= 0) {
                if (actor.updateDelay == 0) {
                    actor = removeFromList(actor, m);
                    continue;
                }
                actor.updateDelay--;
            }
            // A shot leaves list 6 in its own update (removed, or moved into the chain), so the
            // walk goes on from the actor that followed it; the chain's balls keep their links.
            Actor following = actor.next;
            actor.update();
            actor = m == 4 ? actor.next : following;
        }
        // After the chain moves, each type-2 tunnel records in column 3 the pathPos of the ball
        // just before its entrance and in column 4 the first ball past its exit. A column stays -1
        // when no ball borders that side.
        if (m == 4) {
            SpriteFont.updateHudFlags();
            Actor ball = lists[4];
            int tunnel = 0;
            for (int row = 0; row < GameState.tunnels.length; row++) {
                GameState.tunnels[row][3] = -1;
                GameState.tunnels[row][4] = -1;
            }
            // Skips to the first type-2 tunnel. Tunnels and balls are both walked forward, which
            // assumes tunnels are listed in path order.
            for (; tunnel < GameState.tunnels.length && GameState.tunnels[tunnel][2] != 2; tunnel++) {
            }
            // record the balls bordering each tunnel
            for (; ball != null && tunnel < GameState.tunnels.length; tunnel++) {
                if (GameState.tunnels[tunnel][2] == 2) {
                    // Tunnel bounds are stored in coarser units and shifted left by 14 to compare
                    // with pathPos.
                    while (ball.pathPos < GameState.tunnels[tunnel][0] << 2 << 12) {
                        if (ball.next == null && ball.prev != null) {
                            GameState.tunnels[tunnel][3] = ball.pathPos;
                        }
                        if ((ball = ball.next) == null) {
                            return;
                        }
                    }
                    if (ball.prev != null) {
                        GameState.tunnels[tunnel][3] = ball.prev.pathPos;
                    }
                    while (ball.pathPos < GameState.tunnels[tunnel][1] << 2 << 12) {
                        if ((ball = ball.next) == null) {
                            return;
                        }
                    }
                    GameState.tunnels[tunnel][4] = ball.pathPos;
                }
            }
        }
    }

    /**
     * Clears the heads of lists 0 to 10 and the nine cached images; the actors stay linked to each
     * other but become unreachable.
     */
    public static void clearLists() {
        for (int list = 0; list < 11; list++) {
            lists[list] = null;
        }
        for (int image = 0; image < 9; image++) {
            GameState.cachedImages[image] = null;
        }
    }

    /**
     * Results screen: idx 0 sets up and saves the results, idx 1 handles input and row updates,
     * idx 2 draws, idx 3 resets counters.
     */
    public static void handleResultsScreen(int idx) {
        // Entry shows message 12 in game mode 0 and message 7 otherwise. It saves the score,
        // updates progress in mode 0 and high scores in all modes, and writes the record store.
        if (idx == 0) {
            GameState.redraw = true;
            if (GameState.gameMode == 0) {
                GameHelper.setMessage(12, 5, true);
            } else {
                GameHelper.setMessage(7, 5, true);
            }
            GameState.resultRow = 0;
            ScreenRenderer.showScreen(2);
            GameState.resultPage = 0;
            GameState.bestScore = GameState.score;
            if (GameState.gameMode == 0) {
                GameHelper.updateProgress();
            }
            GameHelper.updateHighScores();
            GameState.totalScore = GameHelper.sumScores();
            GameHelper.saveRecordStore(true);
            GameHelper.playSound(11);
        }
        // A confirmed dialog 101 leaves for screen 16, which is the world's level list in mode 0,
        // or screen 10 otherwise.
        if (idx == 1) {
            if (GameState.dialogClosed) {
                GameState.dialogClosed = false;
                GameState.redraw = true;
                if (GameState.dialogId == 101 && GameState.dialogAnswer == 1) {
                    if (GameState.gameMode == 0) {
                        GameState.menuSelections[6] = GameState.currentWorld;
                        GameState.nextScreen = 16;
                    } else {
                        GameState.nextScreen = 10;
                    }
                    GameState.transition = 0;
                    GameHelper.setScreen(3);
                }
            } else if ((GameState.keysPressed & 0x4000) != 0) {
                GameState.showDialog(101, 0, true);
            } else {
                // Page 0 lists the stat rows. A confirm key then finishes, or opens page 1 when
                // unlock pages are queued in listCount.
                switch (GameState.resultPage) {
                    case 0:
                        if (GameState.resultRow <= 6) {
                            // All rows from resultRow to 6 are created in one pass, 9 px apart
                            // from y 40, with vel[0] as the label string and vel[1] as the value.
                            for (int row = GameState.resultRow; row <= 7; row++) {
                                if (row <= 6) {
                                    Actor it;
                                    (it = new Actor((byte) 39, 0, 40 + row * 9 << 12, (byte) 10)).team = 0;
                                    switch (row) {
                                        case 0:
                                            it.vel[0] = 136;
                                            it.vel[1] = GameState.resultBalls;
                                            break;
                                        case 1:
                                            it.vel[0] = 137;
                                            it.vel[1] = GameState.bestCleared;
                                            it.informed = row;
                                            break;
                                        case 2:
                                            it.vel[0] = 138;
                                            it.vel[1] = GameState.bestChain;
                                            break;
                                        case 3:
                                            it.vel[0] = 160;
                                            it.vel[1] = GameState.elapsedTime;
                                            it.referencePos = GameState.parTime;
                                            it.team = 3;
                                            break;
                                        case 4: {
                                            // The time-bonus row is only kept in game modes 0 and
                                            // 2; otherwise it expires at once.
                                            if (GameState.gameMode != 0 && GameState.gameMode != 2) {
                                                it.updateDelay = 0;
                                                break;
                                            }
                                            int timeBonus = 0;
                                            if (GameState.elapsedTime < GameState.parTime) {
                                                // The time bonus is 200 per full 1000 units under
                                                // parTime, times profileIndex + 1. For example,
                                                // 15000 under par with profileIndex 0 gives 3000.
                                                timeBonus = 200 * ((GameState.parTime - GameState.elapsedTime) / 1000) * (GameState.profileIndex + 1);
                                            }
                                            it.vel[0] = 161;
                                            it.vel[1] = timeBonus;
                                            break;
                                        }
                                        case 5:
                                            it.vel[0] = 152;
                                            it.vel[1] = GameState.bestScore;
                                            break;
                                        case 6:
                                            // The final score row is drawn 4 px lower and in the
                                            // highlight layout (team 1).
                                            it.pos[1] += 16384;
                                            it.vel[0] = 153;
                                            it.vel[1] = GameState.score;
                                            it.team = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Rows are created with pathPos 0, which makes them slide; setting it
                            // to 1 stops them where they are.
                            for (Actor it2 = lists[10]; it2 != null; it2 = it2.next) {
                                if (it2.kind == 39) {
                                    it2.pathPos = 1;
                                }
                            }
                            GameState.resultRow = 7;
                        } else if ((GameState.keysPressed & 0x80040) != 0 || (GameState.keysPressed & 0x2000) != 0) {
                            if (GameState.listCount == 0) {
                                GameState.redraw = false;
                                ScreenRenderer.finishResults();
                            } else {
                                GameState.resultPage = 1;
                            }
                        }
                        if (lists[10] != null) {
                            updateList(10);
                        }
                        break;
                    case 1:
                        // Each confirm on page 1 moves to the next page. When listCount reaches 0
                        // it is set back to 1 and the results are finished.
                        if ((GameState.keysPressed & 0x80040) == 0 && (GameState.keysPressed & 0x2000) == 0 || --GameState.listCount != 0) {
                            break;
                        }
                        GameState.listCount = 1;
                        GameState.redraw = false;
                        ScreenRenderer.finishResults();
                        break;
                    default:
                        break;
                }
            }
        }
        // Draws the back buffer and a heading. The world name and stage, mode 1 title, or
        // endurance count are drawn unless page 1 is showing, and the body is clipped to x 5..123.
        if (idx == 2) {
            GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, 20);
            if (GameState.resultPage != 1) {
                GameState.numberFont.setCurrentMap(1);
                GameState.numberFont.drawEncodedText(GameState.screenGraphics, GameState.strings[118], 64, 19, 3);
                String label;
                if (GameState.gameMode == 0) {
                    label = GameState.decodeText(GameState.strings[62 + GameState.currentWorld]) + " " + GameState.decodeText(GameState.strings[50]) + " "
                            + (GameState.stage + 1);
                } else if (GameState.gameMode == 1) {
                    label = GameState.decodeText(GameState.strings[265]);
                } else {
                    label = GameState.decodeText(GameState.strings[267]) + " " + GameState.endurance;
                }
                GameState.numberFont.setCurrentMap(0);
                GameState.numberFont.drawText(GameState.screenGraphics, label, 64, 28, 3);
            }
            GameState.screenGraphics.setClip(5, 0, 118, 159);
            drawPages: {
                if (GameState.resultPage == 1) {
                    // Each unlock page takes four ints of listItems, starting at 4 * (resultTotal
                    // - listCount), with the page type first.
                    int base = 4 * (GameState.resultTotal - GameState.listCount);
                    int pageType;
                    if ((pageType = GameState.listItems[base]) == 0) {
                        Graphics g = GameState.screenGraphics;
                        int ballType = GameState.listItems[base + 1];
                        int oldItem = GameState.listItems[base + 2];
                        int newItem = GameState.listItems[base + 3];
                        int oldText = GameState.itemTable[oldItem][2];
                        int newText = GameState.itemTable[newItem][2];
                        GameState.numberFont.setCurrentMap(1);
                        GameState.numberFont.drawEncodedText(g, GameState.strings[223], 64, 19, 3);
                        // Ball type 3 uses icon 15; others use ballSprites[type + 20], drawn at
                        // both sides of the heading.
                        byte icon = GameState.ballSprites[ballType == 3 ? 15 : ballType + 20];
                        GameState.sprites[icon].drawFrame(g, 0, 20, 19, 0, 0, 0);
                        GameState.sprites[icon].drawFrame(g, 0, 108, 19, 0, 0, 0);
                        GameState.titleFont.drawEncodedText(g, GameState.strings[oldText], 64, 35, 3);
                        GameState.titleFont.drawEncodedText(g, GameState.strings[newText], 64, 67, 3);
                        GameState.numberFont.setCurrentMap(0);
                        GameState.numberFont.drawEncodedText(g, GameState.strings[224], 64, 51, 3);
                        GameState.textFont.setCurrentMap(0);
                        GameState.textFont.drawEncodedParagraphLines(g, GameState.strings[newText + 1], 64, 93, 3, 116);
                    } else if (pageType == 2) {
                        Graphics g = GameState.screenGraphics;
                        int hintText = GameState.listItems[base + 1];
                        int pairText = GameState.listItems[base + 2];
                        GameState.numberFont.setCurrentMap(1);
                        GameState.numberFont.drawEncodedText(g, GameState.strings[256], 64, 19, 3);
                        GameState.textFont.setCurrentMap(0);
                        GameState.textFont.drawEncodedParagraphLines(g, GameState.strings[257], 64, 35, 3, 116);
                        GameState.numberFont.setCurrentMap(1);
                        GameState.titleFont.drawEncodedText(g, GameState.strings[pairText + 240], 64, 55, 3);
                        GameState.numberFont.setCurrentMap(1);
                        GameState.titleFont.drawEncodedText(g, GameState.strings[pairText + 240 + 1], 64, 81, 3);
                        GameState.numberFont.setCurrentMap(0);
                        GameState.numberFont.drawEncodedText(g, GameState.strings[268], 64, 69, 3);
                        GameState.textFont.setCurrentMap(0);
                        GameState.textFont.drawEncodedParagraphLines(g, GameState.strings[hintText + 250], 64, 109, 3, 116);
                    } else if (pageType == 1) {
                        Graphics g = GameState.screenGraphics;
                        int topic = GameState.listItems[base + 1];
                        // Topics 3, 4 and 5 choose the title and body strings. Any other topic
                        // breaks drawPages and draws nothing.
                        if (topic == 3) {
                            GameState.scratchValue = 263;
                        } else if (topic == 4) {
                            GameState.scratchValue = 264;
                        } else {
                            if (topic != 5) {
                                break drawPages;
                            }
                            GameState.scratchValue = 266;
                        }
                        GameState.titleFont.setCurrentMap(0);
                        GameState.titleFont.drawEncodedText(g, GameState.strings[GameState.scratchValue], 64, 19, 3);
                        if (topic == 3) {
                            GameState.scratchValue = 258;
                        } else if (topic == 4) {
                            GameState.scratchValue = 259;
                        } else if (topic == 5) {
                            GameState.scratchValue = 260;
                        }
                        GameState.textFont.setCurrentMap(0);
                        GameState.textFont.drawEncodedParagraphLines(g, GameState.strings[GameState.scratchValue], 64, 84, 3, 116);
                    }
                } else if (lists[10] != null) {
                    drawList(GameState.screenGraphics, 10);
                }
            }
            GameState.screenGraphics.setClip(0, 0, 128, 159);
        }
        // Leaving the screen resets the counters kept by SpriteFont.
        if (idx == 3) {
            SpriteFont.resetCounters();
        }
    }

    /**
     * Pause menu: idx 0 opens it, 3 hides the cursor and saves the selection, 6 resets the
     * selection, 1 handles dialogs and keys, 2 draws.
     */
    public static void handlePauseScreen(int idx) {
        if (idx == 0) {
            GameHelper.setMessage(3, 4, true);
            // Coming from screen 19 opens the help menu; otherwise the pause menu, with entry 49
            // removed outside mode 0 play and entry 18 removed outside mode 0.
            if (GameState.previousScreen == 19) {
                GameHelper.startScene(5, GameState.helpMenu, 3);
            } else {
                GameState.menuSelections[3] = 0;
                GameHelper.startScene(3, GameState.pauseMenu, 3);
                if (GameState.gameMode != 0 || GameState.scenePhase != 6) {
                    SpriteFont.removeListEntry(49);
                }
                if (GameState.gameMode != 0) {
                    SpriteFont.removeListEntry(18);
                }
            }
            GameState.paused = true;
            GameState.resumed = false;
            GameState.redraw = true;
        }
        if (idx == 3) {
            GameState.cursorActor.visible = false;
            GameState.menuSelections[5] = GameState.listSelected;
        }
        if (idx == 6 && GameState.currentMenu == GameState.pauseMenu) {
            GameState.listSelected = 0;
            GameState.listTop = 0;
        }
        if (idx == 1) {
            SpriteFont.handleScrollInput();
            if (GameState.dialogClosed) {
                GameState.dialogClosed = false;
                GameState.redraw = true;
                if (GameState.dialogId != 91 && GameState.dialogId != 88 && GameState.dialogId != 101) {
                    // Confirming dialog 95 restarts the level. Effects and timers are cleared, the
                    // saved level is kept across resetScreenState, and every transient actor kind
                    // is marked to expire before the chain and label lists are dropped.
                    if (GameState.dialogId == 95 && GameState.dialogAnswer == 1) {
                        GameState.activeEffect = -1;
                        GameState.pendingEvent = -1;
                        GameState.queuedTime = -1;
                        GameState.beamTarget = 0;
                        GameState.shakeTime = 0;
                        int level = GameState.savedLevel;
                        SpriteFont.resetScreenState(false);
                        GameState.savedLevel = level;
                        GameState.streakCount = level;
                        GameState.levelFailed = false;
                        GameState.specialActive = false;
                        GameState.specialTime = 0;
                        GameState.scenePhase = 2;
                        GameState.resetLevel();
                        lists[9] = null;
                        for (int counter = 0; counter < 4; counter++) {
                            GameState.effectCounters[counter] = 0;
                        }
                        // Shooters stay, but their companions expire; shots and their effects
                        // expire.
                        for (Actor a = lists[6]; a != null; a = a.next) {
                            if (a.kind == 3 || a.kind == 50 || a.kind == 5 || a.kind == 42) {
                                a.updateDelay = 0;
                            }
                            if (a.kind == 1) {
                                a.owner.updateDelay = 0;
                            }
                        }
                        for (Actor a = lists[8]; a != null; a = a.next) {
                            if (a.kind == 15 || a.kind == 14 || a.kind == 21 || a.kind == 56 || a.kind == 40 || a.kind == 41
                                    || a.kind == 34 || a.kind == 59 || a.kind == 7 || a.kind == 9 || a.kind == 22 || a.kind == 29
                                    || a.kind == 13 || a.kind == 37 || a.kind == 38 || a.kind == 27) {
                                a.updateDelay = 0;
                                a.owner = null;
                            }
                        }
                        Actor a;
                        for (a = lists[10]; a != null; a = a.next) {
                            if (a.kind == 21 || a.kind == 23 || a.kind == 22 || a.kind == 31) {
                                a.updateDelay = 0;
                            }
                        }
                        for (; a != null; a = a.next) {
                            if (a.kind == 68) {
                                a.updateDelay = 0;
                            }
                        }
                        for (Actor b = lists[5]; b != null; b = b.next) {
                            if (b.kind == 32 || b.kind == 68 || b.kind == 10 || b.kind == 33 || b.kind == 20 || b.kind == 19
                                    || b.kind == 9) {
                                b.updateDelay = 0;
                            }
                        }
                        // The chain list head is simply dropped; its balls are not updated again.
                        lists[4] = null;
                        if (GameState.tutorialMode && GameState.stage < 2) {
                            ScreenRenderer.showScreen(1);
                            GameState.resumed = true;
                            GameState.reloadTimer = GameState.reloadTime;
                        }
                        GameHelper.setScreen(31);
                        GameHelper.refreshMusic();
                        return;
                    }
                } else if (GameState.dialogAnswer == 1) {
                    if (GameState.scenePhase != 8 && GameState.scenePhase != 9) {
                        GameState.scratchValue = GameHelper.readInt(82);
                        GameHelper.writeInt(82, GameState.scratchValue + 1);
                    } else {
                        if (GameState.gameMode == 0) {
                            GameHelper.updateProgress();
                        }
                        GameHelper.updateHighScores();
                    }
                    GameHelper.saveRecordStore(true);
                    if (GameState.dialogId == 91) {
                        ScreenRenderer.quitApp();
                        return;
                    }
                    // Leaving through entry 18 goes to the level list of the current world (saving
                    // world 0 as finished) in mode 0, or of world 0 in other modes.
                    if (GameState.listItems[GameState.listSelected] == 18) {
                        if (GameState.gameMode == 0) {
                            GameState.menuSelections[6] = GameState.currentWorld;
                            if (GameState.currentWorld == 0) {
                                GameHelper.finishWorld(0);
                                GameHelper.saveRecordStore(true);
                            }
                        } else {
                            GameState.menuSelections[6] = 0;
                        }
                        GameState.nextScreen = 16;
                    } else {
                        GameState.nextScreen = 10;
                    }
                    GameState.transition = 0;
                    GameHelper.setScreen(3);
                }
            }
            // Confirm keys act on the selected entry: 47 resumes, 23 opens options, 20 help, and
            // 43, 44, 39 and 52 go to screen 19 with a parameter. 49, 25, 48 and 18 open confirm
            // dialogs.
            if ((GameState.keysPressed & 0x80040) != 0 || (GameState.keysPressed & 0x2000) != 0) {
                if (GameState.listItems[GameState.listSelected] == 47) {
                    GameHelper.setScreen(31);
                } else if (GameState.listItems[GameState.listSelected] == 23) {
                    GameState.redraw = true;
                    GameState.menuSelections[3] = GameState.listSelected;
                    GameHelper.startScene(-1, GameState.optionsMenu, 3);
                    SpriteFont.setFirstToggle(GameState.soundEnabled);
                    SpriteFont.setSecondToggle(GameHelper.readByte(3) != 0);
                } else if (GameState.listItems[GameState.listSelected] == 20) {
                    GameState.redraw = true;
                    GameState.menuSelections[3] = GameState.listSelected;
                    GameHelper.startScene(-1, GameState.helpMenu, 3);
                } else if (GameState.listItems[GameState.listSelected] == 43) {
                    GameState.menuParam = 0;
                    GameHelper.setScreen(19);
                } else if (GameState.listItems[GameState.listSelected] == 44) {
                    GameState.menuParam = 0;
                    GameHelper.setScreen(19);
                } else if (GameState.listItems[GameState.listSelected] == 39) {
                    GameState.menuParam = 1;
                    GameHelper.setScreen(19);
                } else if (GameState.listItems[GameState.listSelected] == 52) {
                    GameState.menuParam = 2;
                    GameHelper.setScreen(19);
                } else if (GameState.listItems[GameState.listSelected] != 48 && GameState.listItems[GameState.listSelected] != 18) {
                    if (GameState.listItems[GameState.listSelected] == 49) {
                        GameState.showDialog(95, 0, true);
                    } else if (GameState.listItems[GameState.listSelected] == 25) {
                        GameState.showDialog(91, 0, true);
                    } else {
                        SpriteFont.handleMenuSelect(GameState.listItems[GameState.listSelected]);
                    }
                } else if (GameState.scenePhase != 8 && GameState.scenePhase != 9) {
                    GameState.showDialog(88, 0, true);
                } else {
                    GameState.showDialog(101, 0, true);
                }
            }
            // Back resumes from the pause menu, or returns to it from options or help with the
            // saved selection and the same entries removed.
            if ((GameState.keysPressed & 0x4000) != 0) {
                if (GameState.currentMenu == GameState.pauseMenu) {
                    GameHelper.setScreen(31);
                } else if (GameState.currentMenu == GameState.optionsMenu || GameState.currentMenu == GameState.helpMenu) {
                    GameState.redraw = true;
                    GameHelper.startScene(3, GameState.pauseMenu, 3);
                    GameState.listSelected = GameState.menuSelections[3];
                    if (GameState.gameMode != 0 || GameState.scenePhase != 6) {
                        SpriteFont.removeListEntry(49);
                    }
                    if (GameState.gameMode != 0) {
                        SpriteFont.removeListEntry(18);
                    }
                }
            }
        }
        // Redraws the frozen scene, HUD and level title only when redraw is set, then draws the
        // menu list every frame.
        if (idx == 2) {
            if (GameState.redraw) {
                GameState.redraw = false;
                GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, 20);
                ScreenRenderer.drawHud(GameState.screenGraphics);
                if (!GameState.frozen) {
                    GameState.titleFont.setCurrentMap(0);
                    String diff = null;
                    String name = null;
                    if (GameState.gameMode == 0) {
                        if (GameState.currentWorld == 0) {
                            if (GameState.stage < 2) {
                                diff = GameState.decodeText(GameState.strings[62]) + " " + (GameState.stage + 1);
                            } else if (GameState.stage == 2) {
                                diff = GameState.decodeText(GameState.strings[51]);
                                name = GameState.decodeText(GameState.strings[39]);
                            } else {
                                diff = GameState.decodeText(GameState.strings[51]);
                                name = GameState.decodeText(GameState.strings[52]);
                            }
                        } else {
                            diff = GameState.decodeText(GameState.strings[62 + GameState.currentWorld]) + " " + (GameState.stage + 1);
                        }
                    } else if (GameState.gameMode == 1) {
                        diff = GameState.decodeText(GameState.strings[264]);
                        name = GameState.decodeText(GameState.strings[62 + GameState.currentWorld]) + " " + (GameState.stage + 1);
                    } else if (GameState.gameMode == 2) {
                        diff = GameState.decodeText(GameState.strings[267]) + " " + (GameState.endurance + (GameState.levelCleared ? 0 : 1));
                        name = GameState.decodeText(GameState.strings[62 + GameState.currentWorld]) + " " + (GameState.stage + 1);
                    }
                    GameState.titleFont.drawText(GameState.screenGraphics, diff, 64, 7, 3);
                    if (name != null) {
                        GameState.titleFont.drawText(GameState.screenGraphics, name, 64, 22, 3);
                    }
                }
            }
            // The menu list starts 15 px lower for the first two stages of world 0 in mode 0 and
            // 35 px lower for other levels with a second title line. Other mode 0 worlds use no
            // offset.
            GameState.scratchValue = 0;
            if (GameState.gameMode == 0) {
                if (GameState.currentWorld == 0) {
                    if (GameState.stage < 2) {
                        GameState.scratchValue = 15;
                    } else {
                        GameState.scratchValue = 35;
                    }
                }
            } else {
                GameState.scratchValue = 35;
            }
            ScreenRenderer.drawMenuList(GameState.screenGraphics, 59 + GameState.scratchValue, 1);
        }
    }

    /**
     * Sound prompt: state 0 asks dialog 87, state 1 applies the answer and moves on to screen 4,
     * state 2 clears the screen to opaque black.
     */
    public static void handleSoundScreen(int state) {
        if (state == 0) {
            GameState.showDialog(87, 0, false);
        }
        if (state == 1 && GameState.dialogClosed) {
            GameState.dialogClosed = false;
            if (GameState.dialogId == 87) {
                GameState.soundEnabled = GameState.dialogAnswer == 1;
                GameState.playMusic(15, false, false);
                GameHelper.setScreen(4);
            }
        }
        if (state == 2) {
            GameState.screenGraphics.setColor(-16777216);
            GameState.screenGraphics.fillRect(0, 0, 128, 159);
        }
    }

    /**
     * Draws the aim guide. With the beam active and aim not locked, dots lead from the aim toward
     * the beam angle. Otherwise it is a dotted line along the aim points, coloured by the next
     * ball.
     */
    private static void drawAimGuide(Graphics g) {
        if (GameState.pathSprites == null) {
            GameState.pathSprites = GameState.sprites[6];
        }
        int passed = 0;
        if (GameState.beamActive && !GameState.aimLocked) {
            int dots;
            // Dot count is (beamReach - beamLength + 6 px) / 8 px. Dots start 14 px out, 8 px
            // apart, with the angle interpolated evenly from the aim to the beam.
            if ((dots = (GameState.beamReach - GameState.beamLength - 57344 + 81920) / 32768) > 0) {
                int radius = 57344;
                int angle = GameState.aimAngle;
                int angleStep = GameState.angleDelta(GameState.aimAngle, GameState.beamAngle) / dots;
                g.setColor(-1);
                for (int dot = 0; dot < dots; dot++) {
                    int centerX = GameState.shooters[GameState.playerIndex].pos[0];
                    int centerY = GameState.shooters[GameState.playerIndex].pos[1];
                    int rX = centerX + (int) ((long) radius * SpriteFont.sinDegrees(angle + 2048 >> 12) >> 12);
                    int rY = centerY + (int) ((long) radius * SpriteFont.sinDegrees(90 - (angle + 2048 >> 12)) >> 12);
                    int xint = rX + 2048 >> 12;
                    int yint = rY + 2048 >> 12;
                    GameState.sprites[8].setCurrentMap(1);
                    GameState.sprites[8].drawFrame(g, 0, xint, yint, 0, 0, 0);
                    angle += angleStep;
                    radius += 32768;
                }
            }
        } else {
            // passed runs 0..0.9 in steps of 0.1 over 10 frames, moving each dot from one aim
            // point toward the next so the line appears to flow. It stays 0 while paused.
            if (!GameState.paused) {
                passed = (int) (((long) ((GameState.frameCount % 10) << 12) << 24) / 40960L >> 12);
            }
            GameState.scratchValue = ScreenRenderer.peekNextColor(0);
            // The next colour below 9 tints the dots unless the beam is active, which uses palette
            // 8; type 11 uses a different sprite frame.
            GameState.pathSprites.setCurrentMap(GameState.scratchValue < 9 && !GameState.beamActive ? GameState.scratchValue : 8);
            for (int point = 0; point < GameState.aimPointCount - 1; point++) {
                int x = GameState.aimPointsX[point] + (int) ((long) (GameState.aimPointsX[point + 1] - GameState.aimPointsX[point]) * passed >> 12);
                int y = GameState.aimPointsY[point] + (int) ((long) (GameState.aimPointsY[point + 1] - GameState.aimPointsY[point]) * passed >> 12);
                if (GameState.scratchValue == 11) {
                    GameState.sprites[12].drawFrame(g, 10, x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
                } else {
                    GameState.pathSprites.drawFrame(g, 4, x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Draws the 62 px dialogue panel at the bottom of the 159 px screen, slid by slideOffsets[0].
     * Narration is centred; a speaker's name is drawn on the right or left with the text indented.
     */
    public static void drawMessagePanel(Graphics g) {
        int scrollTop = GameState.slideOffsets[0] + 2048 >> 12;
        GameState.textFont.setLineSpacing(2);
        if (GameState.speaker == 0) {
            drawPanelFrame(g, scrollTop + 159 - 62, 62, 2);
            GameState.textFont.setCurrentMap(0);
            GameState.textFont.drawWrappedLines(g, GameState.dialogText, 64, scrollTop + 159 - 31 - 3, 3, GameState.textStart, GameState.textEnd, 97);
            // A more-text prompt appears while further pages remain.
            if (GameState.dialogPage < GameState.listCount - 1) {
                GameState.textFont.setCurrentMap(1);
                GameState.textFont.drawEncodedText(g, GameState.strings[13], 3, scrollTop + 159 - 3, 36);
            }
        } else if (GameState.speakerLeft) {
            drawPanelFrame(g, scrollTop + 159 - 62, 62, 0);
            GameState.textFont.setCurrentMap(1);
            GameState.textFont.drawEncodedText(g, GameState.strings[67 + (GameState.speaker - 1)], 126, scrollTop + 159 - 62 + 2, 24);
            GameState.textFont.setCurrentMap(0);
            GameState.textFont.drawWrappedLines(g, GameState.dialogText, 10, scrollTop + 159 - 31 - 3, 6, GameState.textStart, GameState.textEnd, 97);
            if (GameState.dialogPage < GameState.listCount - 1) {
                GameState.textFont.setCurrentMap(1);
                GameState.textFont.drawEncodedText(g, GameState.strings[13], 3, scrollTop + 159 - 3, 36);
            }
        } else {
            drawPanelFrame(g, scrollTop + 159 - 62, 62, 1);
            GameState.textFont.setCurrentMap(1);
            GameState.textFont.drawEncodedText(g, GameState.strings[67 + (GameState.speaker - 1)], 2, scrollTop + 159 - 62 + 2, 20);
            GameState.textFont.setCurrentMap(0);
            GameState.textFont.drawWrappedLines(g, GameState.dialogText, 21, scrollTop + 159 - 31 - 3, 6, GameState.textStart, GameState.textEnd, 97);
            if (GameState.dialogPage < GameState.listCount - 1) {
                GameState.textFont.setCurrentMap(1);
                GameState.textFont.drawEncodedText(g, GameState.strings[13], 125, scrollTop + 159 - 3, 40);
            }
        }
        if (GameState.messageActive) {
            GameState.textFont.setCurrentMap(1);
            GameState.textFont.drawEncodedText(g, GameState.strings[109], 64, scrollTop + 159 - 3, 33);
            // The arrow next to the continue prompt bobs 0..4 px from a cosine of screenTime.
            int jitter = 2 - (2 * SpriteFont.sinDegrees(90 - (GameState.screenTime >> 1)) >> 12);
            GameState.arrowSprite.drawFrame(g, 9, 64 + (SpriteFont.maxLineWidth >> 1) + 12,
                    scrollTop + 159 - 3 - SpriteFont.textHeight / 2 + jitter, 0, 0, 0);
            GameState.textFont.setCurrentMap(0);
        }
        GameState.textFont.setLineSpacing(1);
    }

    /**
     * Panel background: a 15 px gradient header and a 46 px gradient body inside a border. Side 0
     * adds a left tab, 1 a right tab, and 2 the left tab plus a bottom-right corner.
     */
    private static void drawPanelFrame(Graphics g, int y, int h, int side) {
        if (side == 0) {
            GameHelper.fillGradientRect(g, 0, y, 128, 15, -4168506, -7653230);
            GameHelper.fillGradientRect(g, 0, y + 16, 128, 46, -7653230, -12052652);
            g.setColor(-13432507);
            g.drawRect(0, y, 128, 62);
            GameState.arrowSprite.drawFrame(g, 11, 0, y, 0, 0, 0);
            return;
        }
        if (side == 1) {
            GameHelper.fillGradientRect(g, 0, y, 128, 15, -4168506, -7653230);
            GameHelper.fillGradientRect(g, 0, y + 16, 128, 46, -7653230, -12052652);
            g.setColor(-13432507);
            g.drawRect(0, y, 128, 62);
            GameState.arrowSprite.drawFrame(g, 12, 128, y, 0, 0, 0);
            return;
        }
        if (side == 2) {
            GameHelper.fillGradientRect(g, 0, y, 128, 15, -4168506, -7653230);
            GameHelper.fillGradientRect(g, 0, y + 16, 128, 46, -7653230, -12052652);
            g.setColor(-13432507);
            g.drawRect(0, y, 128, 62);
            GameState.arrowSprite.drawFrame(g, 11, 0, y, 0, 0, 0);
            GameState.arrowSprite.drawFrame(g, 13, 128, y + 62, 0, 0, 0);
        }
    }

    /**
     * Framed box with a black middle between 11 px gradient caps. Style 1 is 106 px wide from x
     * 11, style 0 is 118 px wide from x 5, and other styles only set the colour.
     */
    public static void drawFrameBox(Graphics g, int top, int height, int style) {
        g.setColor(-16777216);
        if (style == 1) {
            g.fillRect(11, top + 11, 106, height - 22);
            GameHelper.fillGradientRect(g, 11, top, 106, 11, -6611786, -16777216);
            GameHelper.fillGradientRect(g, 11, top + height - 11, 106, 11, -16777216, -6611786);
            GameState.arrowSprite.drawFrame(g, 0, 64, top, 0, 0, 0);
            GameState.arrowSprite.drawFrame(g, 1, 64, top + height, 0, 0, 0);
            return;
        }
        if (style == 0) {
            g.fillRect(5, top + 11, 118, height - 22);
            GameHelper.fillGradientRect(g, 5, top, 118, 11, -6611786, -16777216);
            GameHelper.fillGradientRect(g, 5, top + height - 11, 118, 11, -16777216, -6611786);
            GameState.arrowSprite.drawFrame(g, 2, 64, top, 0, 0, 0);
            GameState.arrowSprite.drawFrame(g, 3, 64, top + height, 0, 0, 0);
        }
    }
}
