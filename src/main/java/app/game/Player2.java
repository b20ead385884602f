/*
 * Runs a player sprite one tick at a time: update reads input timers and tilt from the shared
 * scene manager and steps any jump or bounce through a table of per-tick vertical velocities. It
 * then checks walls, ground and slopes by probing tile types on the canvas, handles 32-pixel slots
 * that move the sprite to a paired slot or load the next level, and pans the canvas camera from
 * the final velocity. The canvas and scene manager sit in static fields set by the constructor, so
 * all instances share the pair passed in last. spawn must run before update, because it resets
 * every state field and activates the sprite. Other objects call checkPlayerContact and
 * detectPlayer to test overlaps, and applyPlayerEffect to push landings, bounces or damage into
 * the sprite.
 */
package app.game;

public final class Player2 extends Sprite {
    /**
     * Static, so constructing another Player2 changes the canvas every instance reads.
     */
    private static GameCanvas2 level;
    private static SceneManager keys;

    /**
     * By the code, 1 means moving toward smaller x (velocity -2, set by leftTimer), 2 toward
     * larger x, and 3 is set while standing on a slot, which blocks crouching and jumping.
     */
    protected int facing;
    protected boolean enabled;
    protected boolean moving;
    private boolean turned;
    protected boolean crouching;
    /**
     * 0 is idle, 1 a bounce from applyPlayerEffect events 5 or 6, 2 a jump from a crouch, 3 a
     * standing jump, and 4 and 5 jumps that drift toward smaller or larger x.
     */
    private int animPhase;
    /**
     * Index into the current jumpOffsets row; a value at or past the row length means no jump is
     * running, which is why spawn and every landing store a row length here.
     */
    private int frame;
    private int poseIndex;

    /**
     * Each entry is the vertical velocity for one tick, negative rising. Rows hold 16, 26 and 24
     * entries, and each sums to zero (row 2 rises 24 px and falls 24 px), so a full jump ends at
     * the starting height.
     */
    private byte[][] jumpOffsets = {
        { -4, -3, -2, -2, -2, -1, 0, 0, 0, 0, 1, 2, 2, 2, 3, 4 },
        { -5, -5, -4, -4, -4, -3, -3, -3, -2, -2,
          -1, 0, 0, 0, 0, 1, 2, 2, 3, 3,
          3, 4, 4, 4, 5, 5 },
        { -4, -3, -3, -3, -2, -2, -2, -2, -2,
          -1, 0, 0, 0, 0, 1, 2, 2, 2, 2,
          2, 3, 3, 3, 4 }
    };

    private boolean falling;
    private boolean onGround;
    private boolean climbing;

    protected boolean invulnerable;
    protected boolean dead;
    protected int animTick;
    private int timer;
    private boolean firing;
    /**
     * Counts ticks spent firing inside a slot; at 50 the slot takes effect and the count returns
     * to 0.
     */
    protected int attackCount;
    /**
     * Inclusive range of slot indices checked this tick, with skipSlot gated by the canvas's
     * pendingSteps.
     */
    private int firstSlot;
    private int lastSlot;
    private int skipSlot;

    private int tileX;
    private int tileY;

    // Slot x positions
    private short[] slotX = { 16, 272, 16, 160, 192, 48, 176, 240, 16, 128,
                             160, 160, 16, 80, 128, 16, 240, 16, 144, 16,
                             272, 64, 272, 208, 16 };

    // Slot y positions
    private short[] slotY = { 192, 240, 128, 224, 176, 128, 128, 16, 128, 192,
                             128, 32, 128, 32, 32, 272, 32, 128, 192, 32,
                             272, 16, 272, 176, 80 };

    /**
     * Only stores the shared references and hands the canvas's icon sheet to Sprite; the state
     * stays unset until spawn.
     */
    public Player2(GameCanvas2 canvas, SceneManager sceneManager) {
        super(canvas.iconSheet);
        level = canvas;
        keys = sceneManager;
    }

    public final void spawn(int facing, int x, int y) {
        setImage(level.iconSheet);
        setPosition(x, y);
        setAnimation(0, 0, 0, 0);
        setFrameSize(17, 18);
        setAnimationDelay(5);

        this.facing = facing;
        enabled = true;
        moving = false;
        turned = false;
        crouching = false;
        animPhase = 0;
        // 26 is the longest row length, so frame is not below the length of any row: no jump step
        // runs and frame is past every landing threshold.
        frame = jumpOffsets[1].length;
        poseIndex = 0;
        falling = false;
        onGround = true;
        climbing = false;
        invulnerable = false;
        dead = false;
        animTick = 0;
        timer = 0;
        firing = false;
        attackCount = 0;
        firstSlot = -1;
        lastSlot = -1;
        skipSlot = -1;
        tileX = -1;
        tileY = -1;

        // Runs last, after every field is reset.
        activate();
    }

    /**
     * The steps run in a fixed order: velocity is zeroed, then set by walking, crouching, jumping
     * and falling, and only then tested against tiles at x + velocityX and used for the camera, so
     * moving a step changes what the probes see.
     */
    public final void update() {
        if (!dead) {
            // With no velocity and no input, hudProgress climbs to at most 120 and the canvas
            // timer to 350; any motion or input sets both back to 0.
            if (velocityX == 0 && velocityY == 0 && keys.tilt == 0
                    && keys.fireTimer == 0 && keys.jumpTimer == 0
                    && keys.leftTimer == 0 && keys.rightTimer == 0
                    && keys.fallTimer == 0) {
                if (level.hudProgress < 120) {
                    level.hudProgress++;
                }
                if (level.timer < 350) {
                    level.timer++;
                }
            } else {
                level.hudProgress = 0;
                level.timer = 0;
            }

            // Velocity is cleared every tick on the ground, so walking must set it again below;
            // the camera nudge happens only if the sprite had been moving.
            if (enabled && onGround) {
                if (velocityX != 0 || velocityY != 0) {
                    level.moveCamera(1, 0, false);
                }
                setVelocity(0, 0);
                setAnimation((facing == 1) ? 0 : 68, 0, 0, 0);
            }

            if (moving && !falling && onGround && animPhase == 0 && attackCount == 0) {
                crouching = false;

                // turned holds the previous tick's edge step, and while it is set the walking
                // speed is skipped so the 1 px edge velocity set later takes over.
                if (!turned) {
                    setVelocity(keys.speedLevel, velocityY);
                }

                if (facing == 1) {
                    if (keys.tilt == -1) {
                        setAnimation(0, 0, 3, 0);
                    }
                } else if (keys.tilt == 1) {
                    setAnimation(68, 0, 3, 0);
                }
            } else {
                // Tilt is cleared whenever walking is not allowed, so a tilt held through a jump
                // or slot is dropped.
                keys.tilt = 0;
            }

            if (keys.fireTimer == 1 && onGround && facing != 3 && attackCount == 0) {
                crouching = !crouching;
                // Marks the press as used, so this branch cannot toggle crouch again until
                // fireTimer returns to 1.
                keys.fireTimer = 2;
            }

            // Crouching overrides any walking velocity set above.
            if (crouching) {
                level.hudProgress = 0;
                setVelocity(0, 0);
                setAnimation((facing == 1) ? 51 : 119, 0, 0, 0);
            }

            if (onGround && !climbing && animPhase == 0 && facing != 3 && attackCount == 0) {
                // A new press of jump, left or right starts a jump; from a crouch it uses phase 2,
                // whose 26-entry row rises 36 px instead of 24.
                if (keys.jumpTimer == 1 || keys.leftTimer == 1 || keys.rightTimer == 1) {
                    if (crouching) {
                        animPhase = 2;
                        frame = 0;
                        crouching = false;
                    } else {
                        animPhase = 3;
                        frame = 0;

                        if (keys.leftTimer == 1) {
                            animPhase = 4;
                            facing = 1;
                        } else if (keys.rightTimer == 1) {
                            animPhase = 5;
                            facing = 2;
                        }
                    }
                }
            }

            if (animPhase != 0) {
                if (animPhase == 1) {
                    // frame is still 1 here before it increments, so a phase-1 bounce spawns
                    // exactly one splash at the feet.
                    if (frame == 1) {
                        keys.spawnSplash(x, y + frameHeight);
                    }
                }

                // Before the apex the rising frame is shown; the switch comes at length / 2 + 2,
                // which is tick 14 for the 24-entry row. Phase 2 always uses 153.
                setAnimation(
                    (animPhase == 2) ? 153
                        : (frame <= jumpOffsets[poseIndex].length / 2 + 2)
                            ? ((facing == 1) ? 34 : 102)
                            : ((facing == 1) ? 51 : 119),
                    0, 0, 0
                );

                // When the row is used up the phase returns to 0 but frame stays at the length,
                // which keeps the idle state.
                if (frame < jumpOffsets[poseIndex].length) {
                    setVelocity(0, jumpOffsets[poseIndex][frame]);
                    frame++;
                } else {
                    animPhase = 0;
                }

                // Horizontal drift of 2 px per tick lasts while frame is at most 20. Phases 4 and
                // 5 always drift, phases 1 and 3 only while moving, and phase 2 never does; on the
                // 24-entry row that is about 40 px.
                if (moving && animPhase == 1 && frame <= 20
                        || moving && animPhase == 3 && frame <= 20
                        || animPhase == 4 && frame <= 20
                        || animPhase == 5 && frame <= 20) {
                    if (facing == 1) {
                        setVelocity(-2, velocityY);
                    } else {
                        setVelocity(2, velocityY);
                    }
                } else {
                    setVelocity(0, velocityY);
                }
            }

            // Worked out after the phase step, so the next tick reads this row: phase 1 uses row
            // 0, phase 2 row 1, and all other phases row 2.
            poseIndex = (animPhase >= 1 && animPhase <= 3) ? animPhase - 1 : 2;

            if (falling && animPhase == 0) {
                // A fall outside a jump uses a fixed 3 px per tick.
                setVelocity(0, 3);
                setAnimation((facing == 1) ? 51 : 119, 0, 0, 0);
            }

            // While invulnerable, animTick cycles 0 to 2 for display and timer counts to 61 ticks
            // before the state ends.
            if (invulnerable) {
                animTick++;
                timer++;

                if (animTick > 2) {
                    animTick = 0;
                }

                if (timer > 60) {
                    invulnerable = false;
                    animTick = 0;
                    timer = 0;
                }
            } else if (attackCount == 0) {
                animTick = 0;
            }

            // Firing is armed only while standing idle; releasing clears it unless a slot count is
            // running.
            if (keys.fallTimer == 1) {
                if (!crouching && !falling && onGround && animPhase == 0 && !firing) {
                    firing = true;
                }
            } else if (attackCount == 0) {
                firing = false;
            }

            // Level 1 checks slots 4 to 6, with slot 6 gated, and marks tile (11, 8); other levels
            // check slots 7 and 8 without a gated slot.
            if (level.level == 1) {
                firstSlot = 4;
                lastSlot = 6;
                skipSlot = 6;
                tileX = 11;
                tileY = 8;
            } else {
                firstSlot = 7;
                lastSlot = 8;
                skipSlot = -1;
            }

            // Runs once when pendingSteps reaches 0: it writes tiles 53 and 54 side by side, and
            // -1 both stops a repeat and opens the gated slot, whose test is pendingSteps <= 0.
            if (tileX != -1 && tileY != -1 && level.pendingSteps == 0) {
                level.setTile(53, tileX, tileY);
                level.setTile(54, tileX + 1, tileY);
                level.pendingSteps = -1;
            }

            if (firstSlot != -1 && lastSlot != -1) {
                for (int slot = firstSlot; slot <= lastSlot; slot++) {
                    // The sprite centre must lie inside the slot's 32 px square, bounds included;
                    // slot 4 covers x 192 to 224 and y 176 to 208.
                    if (firing
                            && x + frameWidth / 2 >= slotX[slot]
                            && x + frameWidth / 2 <= slotX[slot] + 32
                            && y + frameHeight / 2 >= slotY[slot]
                            && y + frameHeight / 2 <= slotY[slot] + 32
                            && (slot != skipSlot || slot == skipSlot && level.pendingSteps <= 0)) {
                        attackCount++;
                        // Centres the sprite on the slot horizontally and keeps it there for the
                        // count.
                        setPosition(slotX[slot] + 16 - frameWidth / 2, y);
                        facing = 3;
                    }

                    // Slots pair up (0 and 1, 4 and 5, and so on), and each sends the sprite to
                    // the other slot centred with its feet on the slot's bottom edge. With a 17x18
                    // frame, slot 4 sends it to (48 + 16 - 8, 128 + 32 - 18) = (56, 142). Other
                    // slots load the next level.
                    if (attackCount == 50) {
                        switch (slot) {
                            case 0:
                            case 4:
                            case 7:
                            case 9:
                            case 11:
                            case 14:
                            case 16:
                            case 19:
                            case 22:
                                setPosition(
                                    slotX[slot + 1] + 16 - frameWidth / 2,
                                    slotY[slot + 1] + 32 - frameHeight
                                );
                                break;

                            case 1:
                            case 5:
                            case 8:
                            case 10:
                            case 12:
                            case 15:
                            case 17:
                            case 20:
                            case 23:
                                setPosition(
                                    slotX[slot - 1] + 16 - frameWidth / 2,
                                    slotY[slot - 1] + 32 - frameHeight
                                );
                                break;

                            case 2:
                            case 3:
                            case 6:
                            case 13:
                            case 18:
                            case 21:
                            case 24:
                                level.loadLevel(level.level + 1);
                                break;
                        }

                        if (GameCanvas2.settings[5] != 0) {
                            GameCanvas2.playSound(2, 1);
                        }

                        // Centres the camera on the sprite after the jump.
                        level.cameraX = x + frameWidth / 2 - level.viewWidth / 2;
                        level.cameraY = y + frameHeight / 2 - level.viewHeight / 2;
                        level.moveCamera(1, 0, false);
                        firing = false;
                        attackCount = 0;
                    }
                }
            }

            // Handling animation
            if (facing == 3) {
                // animTick cycles 0 to 5 while a slot count runs.
                setAnimation(136, 0, 0, 0);

                if (attackCount != 0) {
                    animTick++;

                    if (animTick > 5) {
                        animTick = 0;
                    }
                } else if (!invulnerable) {
                    animTick = 0;
                }
            }

            // Handling collisions
            if ((facing == 1 && level.getTileType(
                    x + velocityX, y + (frameHeight - 4)) == 4)
                    || (facing == 2 && level.getTileType(
                    x + frameWidth + velocityX, y + (frameHeight - 4)) == 4)) {
                // A type 4 tile at the leading edge, 4 px above the feet and at next tick's x,
                // stops horizontal motion and keeps vertical motion.
                setVelocity(0, velocityY);
            }

            // While hudCount is above 0, touching type 104 uses one count and writes tile 31 into
            // that tile and the one above it; the row is pixel y divided by tileHeight.
            if (onGround && level.hudCount > 0) {
                if (facing == 1 && level.getTileType(
                        x + velocityX, y + (frameHeight - 4)) == 104) {
                    level.hudCount--;
                    level.setTile(31,
                        (x + velocityX) / level.tileWidth,
                        (y + (frameHeight - 4)) / level.tileHeight - 1
                    );
                    level.setTile(31,
                        (x + velocityX) / level.tileWidth,
                        (y + (frameHeight - 4)) / level.tileHeight
                    );
                }

                if (facing == 2 && level.getTileType(
                        x + frameWidth + velocityX, y + (frameHeight - 4)) == 104) {
                    level.hudCount--;
                    level.setTile(31,
                        (x + frameWidth + velocityX) / level.tileWidth,
                        (y + (frameHeight - 4)) / level.tileHeight - 1
                    );
                    level.setTile(31,
                        (x + frameWidth + velocityX) / level.tileWidth,
                        (y + (frameHeight - 4)) / level.tileHeight
                    );
                }
            }

            if ((facing == 1 && level.getTileType(
                    x + velocityX, y + (frameHeight - 4)) == 104)
                    || (facing == 2 && level.getTileType(
                    x + frameWidth + velocityX, y + (frameHeight - 4)) == 104)) {
                // Tested after any replacement above, so a 104 still reported at the edge blocks
                // horizontal motion like type 4.
                setVelocity(0, velocityY);
            }

            // Lands when either foot probe, 4 px in from a side, finds a solid tile at the feet
            // with empty tile or type 2 5 px above. It counts only at or past the apex threshold,
            // so a rising sprite passes through.
            if (level.getTileType(x + 4, y + frameHeight) != 0
                    && level.getTileType(x + 4, y + (frameHeight - 5)) == 0
                    && frame >= jumpOffsets[poseIndex].length / 2 + 2
                    || level.getTileType(x + (frameWidth - 4), y + frameHeight) != 0
                    && level.getTileType(x + (frameWidth - 4), y + (frameHeight - 5)) == 0
                    && frame >= jumpOffsets[poseIndex].length / 2 + 2
                    || level.getTileType(x + 4, y + frameHeight) != 0
                    && level.getTileType(x + 4, y + frameHeight) != 2
                    && level.getTileType(x + 4, y + (frameHeight - 5)) == 2
                    && frame >= jumpOffsets[poseIndex].length / 2 + 2
                    || level.getTileType(x + (frameWidth - 4), y + frameHeight) != 0
                    && level.getTileType(x + (frameWidth - 4), y + frameHeight) != 2
                    && level.getTileType(x + (frameWidth - 4), y + (frameHeight - 5)) == 2
                    && frame >= jumpOffsets[poseIndex].length / 2 + 2) {
                setVelocity(velocityX, 0);
                onGround = true;
                animPhase = 0;
                frame = jumpOffsets[poseIndex].length;
                falling = false;
            }

            // The sprite leaves the ground when both foot probes are empty or the jump is still
            // before the apex; it counts as falling only outside a jump.
            if ((level.getTileType(x + 4, y + frameHeight) == 0
                    || frame < jumpOffsets[poseIndex].length / 2 + 2)
                    && (level.getTileType(x + (frameWidth - 4), y + frameHeight) == 0
                    || frame < jumpOffsets[poseIndex].length / 2 + 2)) {
                onGround = false;
                if (animPhase == 0) {
                    falling = true;
                }
            }

            if (onGround) {
                // A solid tile 1 px above the feet with empty space 5 px above lifts the sprite 1
                // px per tick, which walks it up small steps.
                if ((level.getTileType(x + 4, y + (frameHeight - 1)) != 0
                        && level.getTileType(x + 4, y + (frameHeight - 5)) == 0)
                        || (level.getTileType(x + (frameWidth - 4), y + (frameHeight - 1)) != 0
                        && level.getTileType(x + (frameWidth - 4), y + (frameHeight - 5)) == 0)) {
                    y--;
                } else if (((level.getTileType(x + 4, y + (frameHeight - 1)) != 0
                        && level.getTileType(x + 4, y + (frameHeight - 1)) != 2)
                        || (level.getTileType(x + (frameWidth - 4), y + (frameHeight - 1)) != 0
                        && level.getTileType(x + (frameWidth - 4), y + (frameHeight - 1)) != 2))
                        && animPhase == 0) {
                    falling = true;
                }

                // A type 101 tile 4 px below the centre lifts the sprite and calls applyPowerUp,
                // which costs a life.
                if (level.getTileType(x + frameWidth / 2, y + frameHeight + 4) == 101) {
                    y--;
                    applyPowerUp();
                }

                // At a ledge edge while walking toward smaller x (the near foot over 101, or over
                // empty with the far foot still on solid), the sprite steps 1 px, and turned stops
                // the walking speed on the next tick.
                if (moving && animPhase == 0 && facing == 1 && level.getTileType(x + 1, y + frameHeight + 4) == 101
                        || moving && animPhase == 0 && facing == 1
                        && level.getTileType(x + 1, y + frameHeight + 4) == 0
                        && level.getTileType(x + (frameWidth - 1), y + frameHeight + 4) != 0) {
                    turned = true;
                    setVelocity(-1, velocityY);
                } else if (moving && animPhase == 0 && facing == 2 && level.getTileType(x + (frameWidth - 1), y + frameHeight + 4) == 101
                        || moving && animPhase == 0 && facing == 2
                        && level.getTileType(x + 1, y + frameHeight + 4) != 0
                        && level.getTileType(x + (frameWidth - 1), y + frameHeight + 4) == 0) {
                    turned = true;
                    setVelocity(1, velocityY);
                } else {
                    turned = false;
                }
            } else {
                turned = false;
            }

            // Type 4 at either top corner sets climbing, which blocks new jumps.
            climbing = level.getTileType(x + 4, y) == 4
                    || level.getTileType(x + (frameWidth - 4), y) == 4;

            // Type 4 at either foot probe, 4 px above the feet, pushes the sprite down 2 px.
            if (level.getTileType(x + 4, y + (frameHeight - 4)) == 4
                    || level.getTileType(x + (frameWidth - 4), y + (frameHeight - 4)) == 4) {
                y += 2;
            }

            // camera handling :
            if (facing == 1 && enabled && onGround && x + frameWidth / 2 < level.cameraX + level.viewWidth - level.viewWidth / 4) {
                // Standing and facing 1, the camera pans 4 px per tick until the centre reaches
                // the three-quarter line; with a 240 px view that is cameraX + 180.
                level.moveCamera(2, -4, false);
            }

            if (facing == 2 && enabled && onGround && x + frameWidth / 2 > level.cameraX + level.viewWidth / 4) {
                level.moveCamera(3, 4, false);
            }

            // While the sprite moves, the camera follows by the velocity once the centre passes
            // the quarter lines horizontally, or leaves a 10 px band around the view centre
            // vertically.
            if (velocityX < 0 && x + frameWidth / 2 + velocityX <= level.cameraX + level.viewWidth - level.viewWidth / 4) {
                level.moveCamera(2, velocityX, false);
            }

            if (velocityX > 0 && x + frameWidth / 2 + velocityX >= level.cameraX + level.viewWidth / 4) {
                level.moveCamera(3, velocityX, false);
            }

            if (velocityY < 0 && y + frameHeight / 2 < level.cameraY + level.viewHeight / 2 - 10) {
                level.moveCamera(4, velocityY, false);
            }

            if (velocityY > 0 && y + frameHeight / 2 > level.cameraY + level.viewHeight / 2 + 10) {
                level.moveCamera(5, velocityY, false);
            }
        } else {
            // While dead, after 40 ticks the canvas is switched to playState 5.
            setAnimation(170, 0, 0, 0);
            // timer counts death ticks here; playState changes after 41 of them.
            setVelocity(0, 0);
            timer++;

            if (timer > 40) {
                level.playState = 5;
                timer = 0;
            }
        }

        // Drawable only when the frame overlaps the view shrunk by 2 px on each side.
        if (updating) {
            setDrawable(x + frameWidth > level.cameraX + 2
                    && x < level.cameraX + level.viewWidth - 2
                    && y + frameHeight > level.cameraY + 2
                    && y < level.cameraY + level.viewHeight - 2);
        }

        // Runs after every velocity, animation and position change above is final.
        super.update();
    }

    /**
     * The timer == 0 guard stops any effect during invulnerability, because timer is above 0 then.
     * With 3 lives it starts invulnerability and leaves 2; with 1 life it leaves 0 and plays the
     * sound; at 0 lives it only plays the sound.
     */
    private void applyPowerUp() {
        if (level.lives > 1 && timer == 0) {
            invulnerable = true;
            if (GameCanvas2.settings[5] != 0) {
                GameCanvas2.playSound(0, 1);
            }
        }

        if (level.lives > 0 && timer == 0) {
            level.lives--;
        }

        if (level.lives == 0 && timer == 0) {
            if (GameCanvas2.settings[5] != 0) {
                GameCanvas2.playSound(0, 1);
            }
        }
    }

    /**
     * Returns a contact code for a target box at (targetX, targetY), tileSize wide and
     * attackBoxSize tall. Side 1 returns 1 when either foot point is inside the box's x span and
     * the feet lie strictly between targetY - 5 and targetY + attackBoxSize - 1; this case does
     * not check dead.
     */
    public final int checkPlayerContact(int side, int targetX, int targetY, int tileSize, int attackBoxSize) {
        if (side == 1) {
            if (x + 4 > targetX
                    && y + frameHeight > targetY - 5
                    && x + 4 < targetX + tileSize
                    && y + frameHeight < targetY + (attackBoxSize - 1)
                    || x + (frameWidth - 4) > targetX
                    && y + frameHeight > targetY - 5
                    && x + (frameWidth - 4) < targetX + tileSize
                    && y + frameHeight < targetY + (attackBoxSize - 1)) {
                return 1;
            } else {
                return 0;
            }
        } else if (side == 2 || side == 3 && !crouching || side == 4
                || side >= 8 && side <= 11) {
            return !dead
                    && x + 4 - tileSize / 2 <= targetX + tileSize / 2
                    && x + (frameWidth - 4) + tileSize / 2 >= targetX + tileSize / 2
                    && y + 4 - attackBoxSize / 2 <= targetY + attackBoxSize / 2
                    && y + (frameHeight - 4) + attackBoxSize / 2 >= targetY + attackBoxSize / 2 ? 1 : 0;
        } else {
            if (side >= 5 && side <= 7) {
                // Sides 5 to 7 return 1 for a horizontal overlap with the feet between targetY + 7
                // and the box bottom. Failing that, they return 2 when a foot point is within the
                // box's x span and the feet are strictly inside its top 6 px.
                if (!dead && x + 4 - tileSize / 2 <= targetX + tileSize / 2
                        && x + (frameWidth - 4) + tileSize / 2 >= targetX + tileSize / 2
                        && y + frameHeight <= targetY + attackBoxSize
                        && y + frameHeight >= targetY + 7) {
                    return 1;
                } else if (!dead && x + 4 > targetX
                        && y + frameHeight > targetY
                        && x + 4 < targetX + tileSize
                        && y + frameHeight < targetY + 6
                        || !dead && x + (frameWidth - 4) > targetX
                        && y + frameHeight > targetY
                        && x + (frameWidth - 4) < targetX + tileSize
                        && y + frameHeight < targetY + 6) {
                    return 2;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Event 1 carries a landing on a moving surface and is accepted only past length / 2 - 2 (tick
     * 10 for the 24-entry row). Because landing sets frame to the row length, later ticks on the
     * same surface are also accepted.
     */
    public final void applyPlayerEffect(int eventType, int groundY, int offsetX, int offsetY) {
        if (eventType == 1) {
            if (frame > jumpOffsets[poseIndex].length / 2 - 2) {
                level.hudProgress = 0;
                turned = false;
                onGround = true;
                falling = false;
                animPhase = 0;
                frame = jumpOffsets[poseIndex].length;

                x += offsetX;
                // Places the feet on groundY plus the surface's offset and moves x with it.
                y = groundY - frameHeight + offsetY;

                // Pans the camera by the surface's motion only once the centre has passed the view
                // centre in that direction.
                if (offsetX < 0 && x + frameWidth / 2 < level.cameraX + level.viewWidth / 2) {
                    level.moveCamera(2, offsetX, false);
                }

                if (offsetX > 0 && x + frameWidth / 2 > level.cameraX + level.viewWidth / 2) {
                    level.moveCamera(3, offsetX, false);
                }

                if (offsetY < 0 && y + frameHeight / 2 < level.cameraY + level.viewHeight / 2) {
                    level.moveCamera(4, offsetY, false);
                }

                if (offsetY > 0 && y + frameHeight / 2 > level.cameraY + level.viewHeight / 2) {
                    level.moveCamera(5, offsetY, false);
                }

                if (facing == 1 && offsetX == 0 && x + frameWidth / 2 < level.cameraX + level.viewWidth - level.viewWidth / 4) {
                    level.moveCamera(2, -4, false);
                }

                if (facing == 2 && offsetX == 0 && x + frameWidth / 2 > level.cameraX + level.viewWidth / 4) {
                    level.moveCamera(3, 4, false);
                }
            }
        } else if (eventType == 5 || eventType == 6) {
            // Starts a bounce from frame 0; its splash comes on the next update.
            animPhase = 1;
            frame = 0;
            falling = false;
        } else if (eventType == 100) {
            applyPowerUp();
        }
    }

    /**
     * Returns which side of the target the sprite is on within reach cx and cy, and the first
     * match wins: 1 when the centre is within cx to the right of targetX + hitW and 2 when within
     * cx to the left of targetX. 3 means the feet are within cy below the target's bottom and 4
     * within cy above its top. Every case checks the feet against a band, and a dead sprite always
     * gets 0.
     */
    public final int detectPlayer(int cx, int cy, int targetX, int targetY, int hitW, int hitH, int leftX, int rightX) {
        if (!dead
                && x < rightX
                && targetX + hitW <= x + frameWidth / 2
                && targetX + hitW + cx >= x + frameWidth / 2
                && targetY - cy <= y + frameHeight
                && targetY + hitH + 2 >= y + frameHeight) {
            return 1;
        } else if (!dead
                && x + frameWidth > leftX
                && targetX - cx <= x + frameWidth / 2
                && targetX >= x + frameWidth / 2
                && targetY - cy <= y + frameHeight
                && targetY + hitH + 2 >= y + frameHeight) {
            return 2;
        } else if (!dead
                && y < rightX
                && targetX - cx <= x + frameWidth / 2
                && targetX + hitW + cx >= x + frameWidth / 2
                && targetY + hitH <= y + frameHeight
                && targetY + hitH + cy >= y + frameHeight) {
            return 3;
        } else {
            return !dead
                    && y + frameHeight > leftX
                    && targetX - cx <= x + frameWidth / 2
                    && targetX + hitW + cx >= x + frameWidth / 2
                    && targetY - cy <= y + frameHeight
                    && targetY >= y + frameHeight ? 4 : 0;
        }
    }
}
