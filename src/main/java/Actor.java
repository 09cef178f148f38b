/*
 * Each Actor is one game object, and its kind is the pattern typeId >> 5. Pattern 0 is the player,
 * 1 an enemy, 6 and 7 pickups, 3, 4, 9 and 10 moving blocks, and 8 is linked to a block by index.
 * Per-level type tables are static. loadTypes fills them, readActor and restoreState build actors
 * from them, and saveState and loadState write and read a matching record. Each update method
 * first recomputes visibility and then works only when tickInterval ms have passed since lastTick.
 * For the player, update runs the action state, then applyGravity, then checkCollisions, whose
 * static collisionFlags bits it resolves.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Which fields matter depends on the pattern. rangeMin, rangeMax and targetPos drive enemies and
 * blocks, while the static input and score fields belong to the player.
 */
class Actor {

    /**
     * Most update methods recompute this from the camera rectangle on every call, before the tick
     * gate, and skip their work when it is false.
     */
    boolean active = true;

    /**
     * Indexed by pattern, this gives how many bytes loadType reads into byteData[index] after the
     * extra shorts. Pattern 5 reads four, which createActor uses as spawn offsets.
     */
    static byte[] extraByteCounts = {0,1,0,2,2,4,0,0,0,1,1};
    /**
     * Indexed by type index, not type id. Entries stay null for patterns whose count is zero.
     */
    static byte[][] byteData;

    // Extra short slots each type reads after its frame sets
    static byte[] extraShortCounts = {1,2,0,0,0,0,0,0,0,0,0};

    /**
     * The meaning depends on the kind. For projectiles and debris these are per-step velocities.
     * For blocks velX is the step size and velY is the hitbox top offset. For enemies the sign of
     * velX picks the axis and velY holds its magnitude.
     */
    byte velX, velY;
    int width, height;
    Sprite sprite;
    /**
     * Holds the time of the last accepted step, which the tick gate compares against
     * MainCanvas.lastTick.
     */
    long lastTick;
    /**
     * Holds the time of the last spawnChild call, or for debris and restored actors the creation
     * time.
     */
    long lastActTick;
    int tickInterval;
    /**
     * Counts steps since the current sequence was set, so that comparing it with
     * getSequenceLength() detects the end of one pass of the animation.
     */
    int frameCounter;
    /**
     * Holds frame sequences chosen by action and facing. The player's left-facing sets sit 9 after
     * the right-facing ones (1 and 10), and an enemy's sit 5 after (1 and 6).
     */
    int[][] frames;
    static int[][][] frameData; // per-type sprite frame tables
    /**
     * The bits from 5 upward give the pattern that every switch here dispatches on.
     */
    short typeId;

    /**
     * These are the movement limits along the actor's axis. For pattern 8, rangeMax is used as an
     * index into GameScreen.blocks.
     */
    int rangeMin, rangeMax;
    int posX, posY;
    /**
     * Static, because only the player's checkCollisions writes them; they are copied from the
     * sprite's last map probe.
     */
    static int tileCol, tileRow;
    /**
     * Holds the position along the movement axis, copied into posX or posY after each step.
     */
    int targetPos;
    int state;
    /**
     * setState(0) stores state here before pausing, and setState(4) puts it back.
     */
    int savedState;
    boolean facingLeft;

    /**
     * Holds a type index, not a type id, because findTypeIndex converts it. A value of -1 means
     * the child type is absent.
     */
    short childTypeId;
    short fireInterval;
    static short[][] shortData;
    static short[] typeIds;

    /**
     * These input and jump flags are static and shared, since only the player actor reads them.
     */
    static boolean wantsLeft, wantsRight, fired, jumpHeld, canJump;
    static boolean lookAhead;
    boolean friendly;
    /**
     * collisionFlags bits are: 0x1 map, 0x2 block, 0x4 block side, 0x8 pattern 10 body, 0x10
     * standing on pattern 3 or 4, 0x20 head on tile, 0x40 feet on tile, 0x80 or 0x100 left or
     * right wall, 0x200 enemy, and 0x400 stomp.
     */
    static int collisionFlags, jumpStartY, prevY;
    /**
     * These player counters are written and read only through the pattern 0 branch of saveState
     * and loadState.
     */
    static short ammo, kills, stompCount;
    static Actor nearestPlatform;
    static Actor nearestEnemy;
    /**
     * Holds the block the player last landed on; updatePosition moves the player by the same delta
     * as this block.
     */
    static Actor carrier;
    static Random rng = new Random();


    //=== Constructor ===
    Actor(SpriteData data, int w, int h) {
        this.width = w;
        this.height = h;
        this.sprite = new Sprite(data, w, h);
    }



    //=== Pickup update ===
    void collectPickup() {
        // Visibility is recomputed before the tick gate, so it stays current even on calls that do
        // no other work.
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height);
        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;
        if (!active) return;
        sprite.nextFrame();
        // Touching the player raises a counter by pattern and removes this pickup; removeActor
        // returns the new count.
        if (sprite.collidesWith(GameScreen.player.sprite, false)) {
            switch (typeId >> 5) {
                case 0x7:
                    kills++;
                    if (GameScreen.soundOn) GameScreen.playSound(3);
                    break;
                case 0x6:
                    ammo++;
                    if (GameScreen.soundOn) GameScreen.playSound(4);
                    break;
            }
            GameScreen.pickupCount = GameScreen.removeActor(GameScreen.pickups, GameScreen.pickupCount, this);
        }
    }

    // 0: flying with its own frames, 1: switch to the shared hit effect sprite
    void setMode(int mode) {
        switch (mode) {
            case 0:
                sprite.setSequence(frames[facingLeft ? 3 : 1]);
                sprite.setBounds(0, 0, width, height);
                state = 0;
                break;
            case 1:
                // Swaps to the shared effect sprite and recentres it on the old box. The shift
                // binds looser than the minus, so a 12-wide projectile with a 24-wide effect gives
                // posX += -6.
                sprite = GameScreen.panels[2];
                posX += width - sprite.width >> 1;
                posY += height - sprite.height >> 1;
                sprite.setPosition(posX, posY);
                width = sprite.width;
                height = sprite.height;
                sprite.setSequence(frames[0]);
                state = 1;
                // Resetting the counter makes state 1 in updateProjectile end after exactly one
                // pass of frames[0].
                frameCounter = 0;
                break;
        }
    }


    //=== Projectile update ===
    void updateProjectile() {
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height);
        // An off-screen projectile is dropped at once, without showing the effect.
        if (!active) {
            sprite = null;
            GameScreen.projectileCount = GameScreen.removeActor(GameScreen.projectiles, GameScreen.projectileCount, this);
            return;
        }
        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;
        sprite.nextFrame();
        frameCounter++;
        switch (state) {
            case 0:
                // Velocity rises before the move. Starting from createActor's -5, the projectile
                // climbs 4+3+2+1 = 10 pixels, then falls faster each step.
                velY++;
                posX += velX; posY += velY;
                sprite.setPosition(posX, posY);
                if (sprite.collidesWithMap(GameScreen.map, false))      { setMode(1); return; }
                // Only active pattern 9 blocks stop a projectile, and the scan runs from the last
                // block down.
                for (int j = GameScreen.blockCount; --j >= 0; ) {
                    Actor a = GameScreen.blocks[j];
                    if (a.active && a.typeId >> 5 == 0x9
                            && sprite.collidesWith(a.sprite, false)) {
                        // Snaps to the block face the projectile came from: its right edge when
                        // moving left, or posX = block.posX - width when moving right.
                        posX = sprite.x = a.posX + (facingLeft ? a.width : -width);
                        setMode(1);
                        return;
                    }
                }
                // Friendly projectiles are those spawned by the player. They destroy the first
                // active enemy they touch and count it in stompCount.
                if (friendly) {
                    for (int j = GameScreen.enemyCount; --j >= 0; ) {
                        Actor a = GameScreen.enemies[j];
                        if (a.active && sprite.collidesWith(a.sprite, false)) {
                            stompCount++;
                            a.setBehavior(0x3);
                            setMode(1);
                            return;
                        }
                    }
                } else if (sprite.collidesWith(GameScreen.player.sprite, false) && (GameScreen.vulnerable)) {
                    GameScreen.player.setAction(0x3);
                    setMode(1);
                }
                break;
            case 1:
                // State 1 lasts one pass of the effect animation, then the actor clears its sprite
                // and leaves the projectile list.
                if (frameCounter == sprite.getSequenceLength()) {
                    sprite = null;
                    GameScreen.projectileCount = GameScreen.removeActor(GameScreen.projectiles, GameScreen.projectileCount, this);
                }
                break;
        }
    }

    //=== Debris particle update ===
    void updateParticle() {
        if (MainCanvas.lastTick - lastTick < 100L) return;
        lastTick = MainCanvas.lastTick;
        velY++;
        posX += velX; posY += velY;
        sprite.setPosition(posX, posY);
        sprite.nextFrame();
        // Debris leaves the particle list about 2 seconds after it spawns; it moves at a fixed
        // 100 ms step, not at tickInterval.
        if (MainCanvas.lastTick - lastActTick > 2000L)
            GameScreen.particleCount = GameScreen.removeActor(GameScreen.particles, GameScreen.particleCount, this);
    }

    // Bounce the player up when it falls onto this actor
    void bouncePlayer() {
        // A pattern in state 3 counts as inactive even when it is on screen.
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height) && state != 3;

        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;
        if (!active) return;
        sprite.nextFrame();
        frameCounter++;
        // Only a player falling faster than 3 per step bounces. The -21 launch then decays by 2
        // per step in applyGravity.
        if (GameScreen.player.velY > 3 && sprite.collidesWith(GameScreen.player.sprite, false)) {
            GameScreen.player.velY = -21;
            GameScreen.locked = false;
            if (GameScreen.soundOn) GameScreen.playSound(5);
        }
    }

    /**
     * Mode 0 pauses and remembers the state, and mode 4 resumes it. Mode 3 reverses the direction
     * (2 becomes 1, anything else becomes 2).
     */
    void setState(int dir) {
        switch (dir) {
            case 0:
                savedState = state;
                state = 0;
                return;
            case 4:
                state = savedState;
                return;
            case 3:
                state = (state == 2) ? 1 : 2;
                // A pattern 9 block pauses after reversing, keeping the new direction for a later
                // resume. Other blocks push lastTick 3000 ms ahead, so the tick gate holds them
                // about 3 s at each end.
                if (typeId >> 5 == 0x9) setState(0);
                else lastTick += 3000L;
                return;
        }
    }


    //=== Moving platform update ===
    void updatePosition() {
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height);
        int pat = typeId >> 5;
        // Only pattern 10 stops while off screen; the other block patterns keep moving out of
        // view.
        if (pat == 0xA && !active) return;

        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;
        sprite.nextFrame();
        switch (state) {
            case 0:
                return;
            case 1:
                // State 1 moves toward rangeMin and state 2 toward rangeMax. Reaching a limit
                // clamps targetPos and calls setState(3) to turn around.
                targetPos -= velX;
                if (targetPos <= rangeMin) { targetPos = rangeMin; setState(0x3); }
                break;
            case 2:
                targetPos += velX;
                if (targetPos >= rangeMax) { targetPos = rangeMax; setState(0x3); }
                break;
        }
        switch (pat) {
            case 0x3:
            case 0x4:
            case 0x9:
            case 0xA:
                // The carried player moves by the delta before posY is overwritten. For example,
                // targetPos 100 and posY 104 lifts the player by 4.
                if (carrier == this) GameScreen.player.sprite.y = (GameScreen.player.posY += targetPos - posY);
                sprite.y = posY = targetPos;
                break;
            default:
                if (carrier == this) GameScreen.player.sprite.x = (GameScreen.player.posX += targetPos - posX);
                sprite.x = posX = targetPos;
                break;
        }
    }

    //=== Enemy behaviour change ===
    void setBehavior(int mode) {
        // Enemy states are 0 idle, 1 walking, 2 turning, 3 destroyed and 4 firing. Facing left
        // uses the sequence 5 above the right-facing one.
        switch (mode) {
            case 0:
                sprite.setSequence(frames[facingLeft ? 6 : 1]);
                state = 0;
                return;
            case 4:
                sprite.setSequence(frames[facingLeft ? 7 : 2]);
                state = 4;
                frameCounter = 0;
                return;
            case 1:
                sprite.setSequence(frames[facingLeft ? 5 : 0]);
                state = 1;
                return;
            case 3:
                state = 3;
                // State 3 does not change the sequence; updateEnemy's next visibility check makes
                // the enemy inactive, so it stops updating.
                spawnDebris(this);
                if (GameScreen.soundOn) GameScreen.playSound(2);
                MainCanvas.vibrate();
                return;
            case 2:
                sprite.setSequence(frames[facingLeft ? 8 : 3]);
                state = 2;
                frameCounter = 0;
                return;
        }
    }

    //=== Enemy update ===
    void updateEnemy() {
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height) && state != 3;

        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;
        if (!active) return;
        sprite.nextFrame();
        frameCounter++;
        switch (state) {
            case 1:
                // The enemy moves by velY, the speed, along whichever axis velX's sign selects.
                targetPos += (facingLeft ? -velY : velY);
                if ((facingLeft & targetPos <= rangeMin) | (!facingLeft & targetPos >= rangeMax)) {
                    targetPos = facingLeft ? rangeMin : rangeMax;
                    setBehavior(0x2);
                }
                break;
            case 2:
                // Turning plays one sequence and then flips the facing and plays frames 4 or 9. At
                // twice the sequence length it resumes walking.
                if (frameCounter == sprite.getSequenceLength()) {
                    facingLeft = !facingLeft;
                    sprite.setSequence(frames[facingLeft ? 9 : 4]);
                }
                if (frameCounter == sprite.getSequenceLength() << 1)
                    setBehavior(0x1);
                break;
            case 4:
                // After the fire animation finishes, it spawns the child. An enemy with an empty
                // range (rangeMin == rangeMax) goes back to idle, and the others go back to
                // walking.
                if (frameCounter == sprite.getSequenceLength()) {
                    spawnChild();
                    setBehavior((rangeMin == rangeMax) ? 0 : 1);
                }
                break;
        }
        // childTypeId is -1 when the child type was not found, which turns firing off; otherwise
        // the enemy fires once every fireInterval ms.
        if (childTypeId >= 0 && state != 4
                && MainCanvas.lastTick - lastActTick >= fireInterval)
            setBehavior(0x4);
        // A negative velX marks a vertical walker, which moves on Y and gets a guide line drawn in
        // paint.
        if (velX >= 0)
            sprite.x = posX = targetPos;
        else
            sprite.y = posY = targetPos;
    }

    //=== Player action change ===
    void setAction(int type) {
        // Every action resets velX to the walking step of 4; only the jump in case 6 raises it to
        // 5.
        velX = 4;
        switch (type) {
            case 0:
                sprite.setSequence(frames[facingLeft ? 10 : 1]);
                state = 0;
                return;
            // Starting a jump takes facing from input. If the player is airborne it falls back to
            // walking when a direction is held. Otherwise it picks the running or standing crouch.
            case 0x5:
                if (wantsLeft) facingLeft = true;
                if (wantsRight) facingLeft = false;
                if (!canJump) {
                    if (wantsLeft || wantsRight) setAction(1);
                    return;
                }
                if (wantsLeft || wantsRight)
                    sprite.setSequence(frames[facingLeft ? 14 : 5]);
                else
                    sprite.setSequence(frames[facingLeft ? 17 : 8]);
                state = 5;
                frameCounter = 0;
                canJump = false;
                return;
            case 0x6:
                // This freezes on the frame shown in the crouch's last step; update calls it when
                // frameCounter equals the sequence length. jumpStartY and locked are later
                // released in update.
                sprite.setSequence(new int[] { sprite.sequence[frameCounter - 1] });
                velX = 5; velY = -14;
                state = 6;
                jumpStartY = posY;
                GameScreen.locked = true;
                return;
            case 0x3:
                // Death plays sequence 7 or 16, launches upward, and stamps GameScreen.stateTimer.
                sprite.setSequence(frames[facingLeft ? 16 : 7]);
                velY = -14;
                state = 3;
                GameScreen.stateTimer = MainCanvas.lastTick;
                frameCounter = 0;
                if (GameScreen.soundOn) GameScreen.playSound(2);
                MainCanvas.vibrate();
                return;
            case 0x8:
                // State 8 keeps walking until update finds posX % 8 <= 3.
                if (state != 1) setAction(1);
                state = 8;
                return;
            case 0x4:
                {
                    sprite.setBounds(6, 6, 16, 24);
                    int j = GameScreen.leverCount;
                    // Scans the levers from the last one down; if none touches the player, it
                    // throws instead, but only when ammo is above zero.
                    do {
                        if (--j < 0) {
                            if (ammo > 0) {
                                sprite.setSequence(frames[facingLeft ? 11 : 2]);
                                state = 4;
                                frameCounter = 0;
                            }
                            return;
                        }
                    } while (!sprite.collidesWith(GameScreen.levers[j].sprite, false));
                    // A touched lever takes over. GameScreen enters state 10 with this lever as
                    // currentActor, timed from stateTimer.
                    GameScreen.currentActor = GameScreen.levers[j];
                    GameScreen.stateTimer = MainCanvas.lastTick;
                    GameScreen.state = 10;
                    GameScreen.eventStep = 0;
                    return;
                }
            case 0x9:
                // Action 9 heads right, turning first if the player faces left; action 10 below
                // mirrors it.
                setAction(facingLeft ? 2 : 1);
                return;
            case 0xA:
                setAction(facingLeft ? 1 : 2);
                return;
            case 0x1:
                sprite.setSequence(frames[facingLeft ? 9 : 0]);
                state = 1;
                return;
            case 0x7:
                sprite.setSequence(frames[facingLeft ? 15 : 6]);
                state = 7;
                frameCounter = 0;
                // Landing clears GameScreen.locked.
                GameScreen.locked = false;
                return;
            case 0x2:
                sprite.setSequence(frames[facingLeft ? 12 : 3]);
                state = 2;
                frameCounter = 0;
                return;
        }
    }

    /**
     * Each step adds 2 and caps at 6. From a -14 jump the steps are -12, -10, ... 0, a rise of 42
     * pixels. prevY keeps the position before the move.
     */
    void applyGravity() {
        velY += 2;
        if (velY > 6) velY = 6;
        prevY = posY;
        sprite.y = (posY += velY);
    }

    boolean checkCollisions() {
        // This reshapes the player's and other sprites' bounds while probing; the next call resets
        // the body box, and enemy and pattern 10 boxes are put back.
        collisionFlags = 0;
        // A dead player only probes the feet strip, and only while falling, so it can land on
        // tiles and nothing else.
        if (state == 3) {
            if (velY > 0) {
                sprite.setBounds(8, 27, 12, 3);
                if (sprite.collidesWithMap(GameScreen.map, false)) {
                    collisionFlags |= 0x41;
                    tileRow = sprite.tileRow;
                }
            }
            return collisionFlags != 0;
        }
        nearestEnemy = nearestPlatform = null;
        sprite.setBounds(6, 6, 16, 24);
        // Only the first active overlapping block and the first enemy are kept.
        for (int j = 0; j < GameScreen.blockCount; j++) {
            if (GameScreen.blocks[j].active && sprite.collidesWith(GameScreen.blocks[j].sprite, false)) {
                nearestPlatform = GameScreen.blocks[j];
                collisionFlags |= 0x2;
                break;
            }
        }
        for (int j = 0; j < GameScreen.enemyCount; j++) {
            if (GameScreen.enemies[j].active && sprite.collidesWith(GameScreen.enemies[j].sprite, false)) {
                nearestEnemy = GameScreen.enemies[j];
                collisionFlags |= 0x200;
                break;
            }
        }
        if (sprite.collidesWithMap(GameScreen.map, false))
            collisionFlags |= 0x1;
        if (nearestPlatform != null) {
            Sprite s = nearestPlatform.sprite;
            // For pattern 9 any overlap counts as a side hit. For patterns 3 and 4 the feet strip
            // tests standing. For pattern 10 the body is tested against a box inset 2 px per side:
            // a hit gives 0x8, otherwise 0x4.
            switch (nearestPlatform.typeId >> 5) {
                case 0x9:
                    collisionFlags |= 0x4;
                    break;
                case 0x3:
                case 0x4:
                    sprite.setBounds(8, 27, 12, 3);
                    if (sprite.collidesWith(s, false)) collisionFlags |= 0x10;
                    break;
                case 0xA:
                    sprite.setBounds(8, 6, 12, 24);
                    s.setBounds(2, 0, nearestPlatform.width - 4, nearestPlatform.height);
                    collisionFlags |= sprite.collidesWith(s, false) ? 0x8 : 0x4;
                    // This puts back the pattern 10 box set by restoreState, which starts velY
                    // pixels down.
                    s.setBounds(0, nearestPlatform.velY, nearestPlatform.width, nearestPlatform.height - nearestPlatform.velY);
                    break;
            }
        }
        // Finer map probes run only after the body touched tiles. A 2-px strip on the leading side
        // finds walls, and a head or feet strip chosen by velY's sign finds ceilings or floors.
        if ((collisionFlags & 0x1) != 0) {
            sprite.setBounds(6 + (facingLeft ? 0 : 14), 9, 2, 18);
            if (sprite.collidesWithMap(GameScreen.map, false)) {
                collisionFlags |= facingLeft ? 0x80 : 0x100;
                tileCol = sprite.tileCol;
            }
            sprite.setBounds(8, 6 + (velY > 0 ? 21 : 0), 12, 3);
            if (sprite.collidesWithMap(GameScreen.map, false)) {
                collisionFlags |= velY > 0 ? 0x40 : 0x20;
                tileRow = sprite.tileRow;
            }
        }
        // A stomp needs a falling player whose bottom 7 px meet the enemy's top 5 px.
        if (nearestEnemy != null && velY > 0) {
            Sprite s = nearestEnemy.sprite;
            sprite.setBounds(6, 23, 16, 7);
            s.setBounds(2, 0, nearestEnemy.width - 4, 5);
            if (sprite.collidesWith(s, false))
                collisionFlags |= 0x400;
            // Restores the enemy hitbox to its normal box.
            s.setBounds(2, 0, nearestEnemy.width - 4, nearestEnemy.height);
        }
        return collisionFlags != 0;
    }


    //=== Player update, dispatches by state ===
    void update() {
        if (MainCanvas.lastTick - lastTick < tickInterval) return;
        lastTick = MainCanvas.lastTick;

        // While idle the animation advances only every 32nd step; other states advance every step.
        if ((frameCounter & 31) == 0 || state != 0)
            sprite.nextFrame();
        frameCounter++;

        switch (state) {
            case 0:
                break;
            case 4:
                if (frameCounter == sprite.getSequenceLength()) {
                    ammo--;
                    spawnChild();
                    setAction(0);
                }
                break;
            case 1:
                moveHorizontally();
                break;
            case 2:
                if (frameCounter == sprite.getSequenceLength()) {
                    facingLeft = !facingLeft;
                    sprite.setSequence(frames[facingLeft ? 13 : 4]);
                }
                if (frameCounter == sprite.getSequenceLength() << 1)
                    setAction((facingLeft && wantsLeft) || (!facingLeft && wantsRight) ? 1 : 0);
                break;
            case 5:
                if (frameCounter == sprite.getSequenceLength())
                    setAction(6);
                break;
            case 7:
                if (frameCounter == sprite.getSequenceLength()) {
                    if (jumpHeld) setAction(5);
                    else if (wantsLeft) setAction(10);
                    else if (wantsRight) setAction(9);
                    else setAction(0);
                }
                break;
            case 6:
                if (wantsLeft || wantsRight)
                    moveHorizontally();
                break;
            case 3:
                // The death animation holds on its second-to-last frame by stepping the counter
                // back; landing in state 3 later shows the last frame.
                if (frameCounter == sprite.getSequenceLength() - 1) {
                    frameCounter--;
                    sprite.frameIndex = sprite.sequence[sprite.getSequenceLength() - 2];
                }
                break;
            case 8:
                moveHorizontally();
                // For example, facing right from posX 30 (30 % 8 = 6), one 4-px step reaches 34
                // (remainder 2) and the player stops.
                if (posX % 8 <= 3) setAction(0);
                break;
        }

        applyGravity();

        if (checkCollisions()) {
            if ((collisionFlags & 0x1) != 0) {
                boolean allowHTile = true;
                // A head bump puts the player just below the tile row and skips the wall handling
                // for this step.
                if ((collisionFlags & 0x20) != 0) {
                    velY = 0;
                    posY = (tileRow + 1) * GameScreen.map.tileHeight;
                    allowHTile = false;
                } else if ((collisionFlags & 0x40) != 0) {
                    velY = 0;
                    // Puts the feet on the tile top; tileRow 10, tileHeight 16 and height 30 give
                    // posY 130. The landing animation plays only if the snap still left the player
                    // lower than before and not on a block.
                    posY = tileRow * GameScreen.map.tileHeight - height;
                    if (state == 3)
                        sprite.frameIndex = sprite.sequence[sprite.getSequenceLength() - 1];
                    else if (posY > prevY && (collisionFlags & 0x10) == 0)
                        setAction(7);
                    canJump = true;
                }
                // The offsets 6 and 23 put the 16-wide body box, which starts 6 px in, against the
                // wall tile. Any floor snap that raised the player is undone by one tile, and the
                // player stops.
                if (allowHTile && (state == 1 || state == 8 || state == 0 || state == 6)) {
                    if ((collisionFlags & 0x80) != 0 && facingLeft) {
                        posX = (tileCol + 1) * GameScreen.map.tileWidth - 6;
                        if ((collisionFlags & 0x40) != 0 && posY < prevY)
                            posY += GameScreen.map.tileHeight;
                        setAction(0);
                    } else if ((collisionFlags & 0x100) != 0 && !facingLeft) {
                        posX = tileCol * GameScreen.map.tileWidth - 23;
                        if ((collisionFlags & 0x40) != 0 && posY < prevY)
                            posY += GameScreen.map.tileHeight;
                        setAction(0);
                    }
                }
            }

            if ((collisionFlags & 0x2) != 0) {
                if ((collisionFlags & 0x10) != 0) {
                    // Blocks' hitboxes start velY pixels down, so this puts the feet on the
                    // visible top. The landing action plays only on the first contact with a new
                    // carrier.
                    posY = nearestPlatform.posY + nearestPlatform.velY - height;
                    if (carrier != nearestPlatform)
                        setAction(velY > 3 ? 7 : 0);
                    GameScreen.locked = false;
                    carrier = nearestPlatform;
                    velY = 0;
                    canJump = true;
                }
                if ((collisionFlags & 0x4) != 0) {
                    // Compares centres, taking the player as 28 wide: off = (block centre) - (posX
                    // + 14). A negative off while facing left pushes the player to the block's
                    // right side.
                    int off = nearestPlatform.posX - posX + ((nearestPlatform.width - 28) >> 1);
                    if (facingLeft && off < 0) {
                        posX = nearestPlatform.posX + nearestPlatform.width - 6;
                        setAction(0);
                    }
                    if (!facingLeft && off > 0) {
                        posX = nearestPlatform.posX - 23;
                        setAction(0);
                    }
                }
                if ((collisionFlags & 0x8) != 0 && GameScreen.vulnerable)
                    setAction(3);
            } else {
                // Leaving every block drops the carrier, so updatePosition stops moving the
                // player.
                carrier = nearestPlatform = null;
            }

            if ((collisionFlags & 0x200) != 0) {
                if ((collisionFlags & 0x400) != 0) {
                    stompCount++;
                    nearestEnemy.setBehavior(0x3);
                    nearestEnemy = null;
                    // A stomp with jump held chains into a full jump; otherwise the player gets a
                    // small -7 bounce.
                    if (jumpHeld) { canJump = true; setAction(5); }
                    else          velY = -7;
                } else if (GameScreen.vulnerable) {
                    setAction(3);
                }
            }
        } else {
            // Touching nothing means airborne, so a new jump is refused until something is landed
            // on.
            carrier = null;
            canJump = false;
        }

        // The lock lifts once the player is back at or below the jump start, or has risen more
        // than 6 px above the camera top.
        if (GameScreen.locked && (jumpStartY <= posY || posY + 6 < GameScreen.cameraY))
            GameScreen.locked = false;

        sprite.setPosition(posX, posY);
        // Falling below the map kills the player.
        if (posY > GameScreen.map.pixelHeight && state != 3)
            setAction(3);
    }

    void moveHorizontally() {
        // The player moves by velX in the facing direction and is clamped to the map's width.
        // Hitting either edge stops it with action 0.
        posX += facingLeft ? -velX : velX;
        if (facingLeft) {
            if (posX < 0) { posX = 0; setAction(0); }
        } else {
            if (posX > GameScreen.map.pixelWidth - width) {
                posX = GameScreen.map.pixelWidth - width;
                setAction(0);
            }
        }
        sprite.x = posX;
    }

    void toggleMode() {
        // Flips state between 0 and 1 and shows the frame with the same number.
        sprite.setFrame(state = state == 0 ? 1 : 0);
    }

    void updateVisibility() {
        active = Game.rectsOverlap(GameScreen.cameraX, GameScreen.cameraY,
                GameScreen.viewRight, GameScreen.viewBottom,
                posX, posY, posX + width, posY + height);
    }

    // Draw a vertical line from the top of the range when moving vertically, then draw sprite
    void paint(Graphics g) {
        if (velX < 0) {
            g.setColor(0x1A5D68);
            // The guide line runs from rangeMin down to the sprite's centre.
            int cx = posX + (width >> 1);
            g.drawLine(cx, rangeMin, cx, posY + (height >> 1));
        }
        sprite.draw(g);
    }

    // Factory: create a spawned child actor from a template type
    static Actor createActor(int baseX, int baseY, boolean facing, short type, boolean friendly) {
        // Here type is a type index. The four offset bytes pick a left-facing pair (0,1) or a
        // right-facing pair (2,3), so the type needs four extra bytes, as pattern 5 loads.
        short[] shorts = Actor.shortData[type];
        byte[]  bytes  = Actor.byteData[type];
        Actor a = new Actor(GameScreen.findResource(shorts[0]), shorts[1], shorts[2]);
        a.frames        = frameData[type];
        a.tickInterval  = shorts[3];
        a.typeId        = typeIds[type];
        a.posX          = baseX + bytes[facing ? 0 : 2];
        a.posY          = baseY + bytes[facing ? 1 : 3];
        a.facingLeft    = facing;
        a.velX          = (byte)(facing ? -15 : 15);
        a.velY          = -5;
        a.friendly      = friendly;
        a.active        = true;
        a.setMode(0);
        return a;
    }

    // Spawn 8 particle debris at parent's center
    static void spawnDebris(Actor origin) {
        SpriteData data = GameScreen.findResource(800);
        int centerX = origin.posX + (origin.width >> 1);
        int centerY = origin.posY + (origin.height >> 1);
        for (int j = 8; --j >= 0; ) {
            Actor shard = new Actor(data, 4, 4);
            // Java's % keeps the sign, so each offset and velocity falls in -7..7. Vertical speed
            // is then forced to zero or upward.
            int vx = rng.nextInt() % 8;
            int vy = rng.nextInt() % 8;
            shard.posX = centerX + vx;
            shard.posY = centerY + vy;
            shard.velX = (byte)vx;
            shard.velY = (byte)(vy > 0 ? -vy : vy);
            // Both timestamps start now, so the 2 s lifetime in updateParticle counts from
            // spawning.
            shard.lastTick = shard.lastActTick = MainCanvas.lastTick;
            // appendActor may return a new array, so the result is stored before the count grows.
            GameScreen.particles = GameScreen.appendActor(GameScreen.particles, GameScreen.particleCount, shard);
            GameScreen.particleCount++;
        }
    }

    // Load a type's sprite frames and data from pak
    static void loadType(short typeId, int index, DataInputStream in) throws Exception {
        // The record is four shorts (resource id, width, height, tick interval), a frame set count
        // and arrays, the extra shorts, and then the extra bytes.
        int pat = typeId >> 5;
        shortData[index] = new short[4 + extraShortCounts[pat]];
        shortData[index][0] = in.readShort();
        shortData[index][1] = in.readShort();
        shortData[index][2] = in.readShort();
        shortData[index][3] = in.readShort();

        short sets = in.readShort();
        if (sets != 0) {
            int[][] frameSets = new int[sets][];
            for (int j = 0; j < sets; j++)
                frameSets[j] = Game.readIntArray(in);
            frameData[index] = frameSets;
            // A pattern 5 type with resource id under 1024 reuses its sets 0 and 1 as 2 and 3.
            // These slots must exist, so such a type loads at least four sets.
            if (pat == 0x5 && shortData[index][0] < 1024) {
                frameSets[2] = frameSets[0];
                frameSets[3] = frameSets[1];
            }
        }

        for (int j = 0; j < extraShortCounts[pat]; j++)
            shortData[index][4 + j] = in.readShort();

        if (extraByteCounts[pat] > 0)
            Game.readFully(in, byteData[index] = new byte[extraByteCounts[pat]],
                    0, extraByteCounts[pat]);
    }

    void release() {
        if (sprite != null) sprite.release();
        frames = null;
        sprite = null;
    }

    // Free all loaded level objects
    static void unloadTypes() {
        // Clears every per-type entry and each type's frame arrays before dropping the tables.
        if (typeIds != null) {
            for (int i = typeIds.length; --i >= 0; ) {
                byteData[i]  = null;
                shortData[i] = null;
                int[][] fr = frameData[i];
                frameData[i] = null;
                if (fr != null) {
                    for (int j = fr.length; --j >= 0; )
                        fr[j] = null;
                }
            }
        }
        typeIds   = null;
        byteData  = null;
        shortData = null;
        frameData = null;
    }

    // Read an actor: type id, then create it and deserialize its state
    static Actor readActor(DataInputStream in) throws Exception {
        // Reads the type id, resolves it to a table index, and builds the actor from that type's
        // resource, size and tick data. The rest of the record is left to restoreState.
        short type = in.readShort();
        short idx  = findTypeIndex(type);
        short[] shorts = shortData[idx];
        Actor a = new Actor(GameScreen.findResource(shorts[0]), shorts[1], shorts[2]);
        a.frames       = frameData[idx];
        a.tickInterval = shorts[3];
        a.typeId       = type;
        a.restoreState(in, idx);
        return a;
    }

    // Lookup type array index by type id
    static short findTypeIndex(int type) {
        // The search runs from the end of typeIds and gives -1 when the id is absent.
        int j = typeIds.length;
        do {
            if (--j < 0) return -1;
        } while (type != typeIds[j]);
        return (short)j;
    }

    // Deserialize per-pattern actor state
    void restoreState(DataInputStream in, int typeIndex) throws Exception {
        // The record starts with x and y as shorts; the fields read after that depend on the
        // pattern.
        sprite.setPosition(posX = in.readShort(), posY = in.readShort());
        sprite.setBounds(0, 0, width, height);
        short[] shorts = shortData[typeIndex];
        byte[]  bytes  = byteData[typeIndex];
        int pat = typeId >> 5;

        switch (pat) {
            case 0x1:
                rangeMin    = in.readShort();
                rangeMax    = in.readShort();
                targetPos   = in.readShort();
                facingLeft  = in.readBoolean();
                velX        = bytes[0];
                // The speed is the magnitude of velX, and velX's sign only chooses the axis in
                // updateEnemy and paint.
                velY        = (byte)Math.abs(velX);
                fireInterval = shorts[5];
                childTypeId = findTypeIndex(shorts[4]);
                setBehavior(rangeMin == rangeMax ? 0 : 1);
                // The hitbox is inset 2 px per side, the same box checkCollisions puts back after
                // a stomp test.
                sprite.setBounds(2, 0, width - 4, height);
                break;
            case 0x8:
                sprite.setFrame(state = in.readByte());
                rangeMin = in.readShort();
                rangeMax = in.readShort();
                // A pattern 8 actor in state 0 pauses the block whose index is rangeMax.
                if (state == 0)
                    GameScreen.blocks[rangeMax].setState(0);
                break;
            case 0x0:
                posY--;
                facingLeft  = in.readBoolean();
                fired       = wantsRight = wantsLeft = jumpHeld = false;
                childTypeId = findTypeIndex(shorts[4]);
                setAction(0);
                break;
            case 0x3:
            case 0x4:
            case 0x9:
            case 0xA:
                rangeMin   = in.readShort();
                rangeMax   = in.readShort();
                targetPos  = in.readShort();
                // With range 0..100: target 100 gives state 1 (toward 0), and target 0 gives state
                // 2. Target 50 gives state 2, except for pattern 9, where it gives state 1.
                facingLeft = rangeMin - targetPos != 0;
                if (pat != 0x9) facingLeft &= rangeMax - targetPos == 0;
                state = facingLeft ? 1 : 2;
                velX  = bytes[0];
                // Only patterns 3 and 4 load two bytes; patterns 9 and 10 keep velY at 0 and a
                // full-height hitbox.
                if (pat <= 0x4) velY = bytes[1];
                sprite.setBounds(0, velY, width, height - velY);
                break;
        }
        lastTick = lastActTick = MainCanvas.lastTick;
    }

    // Restore actor state from a save
    void loadState(DataInputStream in) throws Exception {
        // Reads and drops the type id that saveState writes first; the actor was already built for
        // that type.
        in.readShort();
        sprite.setPosition(posX = in.readShort(), posY = in.readShort());

        switch (typeId >> 5) {
            case 0x0:
                facingLeft  = in.readBoolean();
                ammo        = in.readShort();
                kills       = in.readShort();
                stompCount  = in.readShort();
                break;
            case 0x8:
                sprite.setFrame(state = in.readInt());
                break;
            case 0x1:
                facingLeft = in.readBoolean();
                // This relies on rangeMin and rangeMax already set by restoreState for this actor.
                setBehavior(rangeMin == rangeMax ? 0 : 1);
                if (in.readBoolean()) state = 3;
                active = state != 3;
                targetPos = in.readInt();
                break;
            case 0x3:
            case 0x4:
            case 0x9:
            case 0xA:
                state       = in.readInt();
                savedState  = in.readInt();
                targetPos   = in.readInt();
                // A pattern 9 block faces left exactly when it sits at rangeMax.
                if (typeId >> 5 == 0x9) facingLeft = (posY == rangeMax);
                break;
        }
    }

    // Load the level's object type table, reading each type's data from obj.pak
    static void loadTypes(DataInputStream in) throws Exception {
        int total;
        // Without a reload, the type table is skipped by its count times 2 bytes. Otherwise the
        // tables are sized, obj.pak is opened, and each id's entry is reached via skipAhead before
        // loadType.
        if (!GameScreen.reloadRequested) { in.skip((in.readShort()) << 1); }
        else {
            typeIds   = new short[in.readShort()];
            shortData = new short[typeIds.length][];
            byteData  = new byte[typeIds.length][];
            frameData = new int[typeIds.length][][];
            total = 0;
            Game.loadPak("/obj.pak");
            for (; total < typeIds.length; total++) {
                short t;
                typeIds[total] = t = in.readShort();
                while (t != Game.currentId) Game.skipAhead();
                loadType(t, total, Game.nextStream());
            }
            Game.closeStream();
        }
    }

    // Save actor state
    void saveState(DataOutputStream out) throws Exception {
        // The layout mirrors loadState: type id, x and y as shorts, then the fields for the
        // pattern.
        out.writeShort(typeId);
        out.writeShort(posX);
        out.writeShort(posY);
        switch (typeId >> 5) {
            case 0x0:
                out.writeBoolean(facingLeft);
                out.writeShort(ammo);
                out.writeShort(kills);
                out.writeShort(stompCount);
                break;
            case 0x8:
                out.writeInt(state);
                break;
            case 0x1:
                out.writeBoolean(facingLeft);
                out.writeBoolean(state == 3);
                out.writeInt(targetPos);
                break;
            case 0x3:
            case 0x4:
            case 0x9:
            case 0xA:
                out.writeInt(state);
                out.writeInt(savedState);
                out.writeInt(targetPos);
                break;
        }
    }

    // Spawn a child actor (projectile/effect) and register it
    void spawnChild() {
        // Stamping lastActTick restarts the enemy's fire interval. Children of pattern 0 (the
        // player) are marked friendly.
        lastActTick = MainCanvas.lastTick;
        Actor child = createActor(posX, posY, facingLeft, childTypeId, typeId >> 5 == 0);
        GameScreen.projectiles = GameScreen.appendActor(GameScreen.projectiles, GameScreen.projectileCount, child);
        GameScreen.projectileCount++;
        if (GameScreen.soundOn) GameScreen.playSound(1);
    }

}
