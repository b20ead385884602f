/*
 * Drives one enemy or pickup sprite per instance. A numeric type, set in setup, picks its look and
 * behaviour, and update advances it once per tick. update first decides from the camera position
 * whether the sprite is active, then runs the branch for its type, then records visibility and
 * calls Sprite.update. A shared timer and hits counter form each type's state machine: hits above
 * zero means alive, zero means destroyed, and minus one means a collected pickup. Player
 * interaction goes through assets.player, whose contact codes decide whether the player is hurt or
 * the monster is struck.
 */
package app.game;

public final class Monster extends Sprite {

	/**
	 * Static, so every Monster shares the world and assets given to the most recent constructor
	 * call.
	 */
	private static GameCanvas2 world;
	private static SceneManager assets;

	private boolean active;
	protected boolean visible;
	private int type, direction, boundMin, boundMax, hits, timer, frame;

 protected int points;

	/**
	 * Starts deactivated; only setup activates it.
	 */
	public Monster( GameCanvas2 world, SceneManager assets) {
		super(world.iconSheet);
		this.world = world;
		this.assets = assets;
		deactivate();
	}

	/**
	 * Resets all per-spawn state so a deactivated instance can be set up again; i and j are the
	 * spawn position.
	 */
	public final void setup ( int type, int i, int j, int boundMin, int boundMax, int direction ) {
		setImage(world.iconSheet);
		setPosition(i, j);
		setVelocity(0, 0);
		setAnimationDelay(5);
		active = true;
		visible = false;
		this.type = type;
		this.direction = direction;
		this.boundMin = boundMin;
		this.boundMax = boundMax;
		hits = 1;
		timer = 0;
		frame = 0;
		points = 0;

		if (type == 1) {
			setAnimation(184, 40, 0, 0);
			setFrameSize(28, 10);
		} else if (type == 2) {
			setAnimation(191 ,15, 0, 0);
			setFrameSize(12, 9);
		} else if (type == 3) {
			setAnimation(152, 28, 0, 0);
			setFrameSize( 10, 4);
			// types 3 and 4 keep their spawn point in the bounds
			this.boundMin = i;
			this.boundMax = j;
		} else if (type == 4) {
			setAnimation(152, 18, 0, 0);
			setFrameSize( 4, 10);
			this.boundMin = i;
			this.boundMax = j;
		}


		else if (type == 5) {
			setAnimation(0, 18, 0, 0);
			setFrameSize(19, 14);
			// Types 5 and 6 start with two hits, so they take two strikes before dying.
			this.hits = 2;
		} else if (type == 6) {
			setAnimation(76, 18, 0, 0);
			setFrameSize(19, 14);
			this.hits = 2;
		} else if (type == 7) {
			setAnimation(0, 32, 0, 0);
			setFrameSize(25, 18);
		} else if (type == 8) {
			setAnimation(180, 18, 0, 0);
			setFrameSize(11, 15);
		} else if (type == 9) {
			setAnimation(171, 41, 0, 0);
			setFrameSize(13, 9);
		} else if (type == 10) {
			setAnimation(166, 18, 0, 0);
			setFrameSize(14, 14);
		} else if (type == 11) {
			setAnimation(156, 18, 0, 0);
			setFrameSize(10, 9);
		}
		activate();
	}

	public final void update() {
		// The sprite counts as on screen when its frame overlaps the view widened by 32 px on each
		// side horizontally and 16 px vertically.
		if ( x + frameWidth > world.cameraX - 32 && x < world.cameraX + world.viewWidth + 32 && y + frameHeight > world.cameraY - 16 && y < world.cameraY + world.viewHeight + 16 ) {
			active = true;
		} else if ( type != 1 && type != 3 && type != 4 && type != 10 && type != 11 ) {
			active = false;
			if ( hits <= 0 ) {
				deactivate();
			}
		}

		if ( active ) {

			if (type == 1) {
				++timer;
				// Type 1 rests for 40 ticks, then moves 2 px per tick (direction 1 left, 2 right,
				// 3 up, 4 down) until the next step would pass a bound, where it reverses and
				// rests again; for directions 3 and 4 the bounds are y values. Example: direction
				// 2, boundMax 200, x 170, width 28 gives 170 + 28 + 2 = 200, so it turns to
				// direction 1.
				if ( timer < 40 ) {
					setVelocity(0, 0);
				} else {

				if ( direction == 1 ) {
					setVelocity(-2, 0);
					if ( x + velocityX <= boundMin ) {
						timer = 0;
						direction = 2;
					}
				} else if ( direction == 2 ) {
					setVelocity(2, 0);
					if ( x + frameWidth + velocityX >= boundMax ) {
						timer = 0;
						direction = 1;
					}
				} else if ( direction == 3 ) {
					setVelocity(0, -2);
					if ( y + velocityY <= boundMin ) {
						timer = 0;
						direction = 4;
					}
				} else if ( direction == 4 ) {
					setVelocity(0, 2);
					if ( y + frameHeight + velocityY >= boundMax ) {
						timer = 0;
						direction = 3;
					}
				}
			}

				// Checked every tick, including the resting ones.
				if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 1 ) {
					assets.player.applyPlayerEffect (type, y, velocityX, velocityY);
				}
			} else if ( type == 2 ) {
				if ( this.hits > 0 ) {
					// Swaps to the alternate animation strip while any of the three detectPlayer
					// probes returns its expected code.
					if (assets.player.detectPlayer(30, 36, x, y, frameWidth, frameHeight, 0, x + 30) == 1
					|| assets.player.detectPlayer(30, 36, x, y, frameWidth, frameHeight, x - 30, 0) == 2
					|| assets.player.detectPlayer(10, 36, x, y, frameWidth, frameHeight, y - 36, 0) == 4 ) {
						setAnimation(191, 24, 0, 0);
					} else {
						setAnimation(191, 15, 0, 0);
					}

					if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 1 ) {
						// Effect code 100 is used by every harmful contact; the same touch
						// destroys the monster.
						assets.player.applyPlayerEffect (100, 0, 0, 0);
						this.timer = 0;
						this.hits = 0;
					}
				} else {
					if ( timer == 0) {
						// Recentres the 19x18 explosion on the old frame: with width 12 the x
						// shift is 9 - 6 = 3, so the centre stays at x + 6.
						setPosition(x - (9 - frameWidth/2), y - (9 - frameHeight/2));
						setAnimation(50, 32, 2, 0);
						setVelocity(0, 0);
						setFrameSize(19, 18);
						timer = 1;
					} if ( timer == 1 && frameOffsetX >= startOffsetX + ( frameWidth * ( frameCount - 1 ) ) && frameTick >= animationDelay ) {
						deactivate();
					}
				}
			} else if ( type == 3 || type == 4 ) {
				if ( this.hits > 0 ) {
					// Type 3 moves 2 px sideways by direction; type 4 falls 2 px per tick.
					if (type == 3) {
						if ( direction == 1 ) {
							setVelocity(-2, 0);
						} else 	if ( direction == 2 ) {
							setVelocity(2, 0);
						}
					} else if (type == 4) {
							setVelocity(0, 2);
					}

					// Probes the tile just past the leading edge, at mid-height for type 3 or at
					// mid-width below the frame for type 4; any non-zero tile destroys it.
					if ( ( type == 3 && direction == 1 && world.getTileType(x + velocityX, y + (frameHeight / 2)) != 0 )
					|| ( type == 3 && direction == 2 && world.getTileType(x + frameWidth + velocityX, y + (frameHeight / 2)) != 0 )
					|| ( type == 4 && world.getTileType(x + (frameWidth / 2), y + frameHeight + velocityY) != 0 ) ) {
						timer = 0;
						hits = 0;
					}

					if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 1 ) {
						assets.player.applyPlayerEffect (100, 0, 0, 0);
						this.timer = 0;
						this.hits = 0;
					}
				} else {
					if ( timer == 0) {
						setPosition(x - (9 - frameWidth/2), y - (9 - frameHeight/2));
						setAnimation(50, 32, 2, 0);
						setVelocity(0, 0);
						setFrameSize(19, 18);
						timer = 1;
					} if ( timer == 1 && frameOffsetX >= startOffsetX + ( frameWidth * ( frameCount - 1 ) ) && frameTick >= animationDelay ) {
						// After the explosion it hides and jumps back to the spawn point kept in
						// the bounds. Because timer goes from 2 to 3 on the same tick, it
						// reappears with one hit about 78 ticks later.
						setDrawable(false);
						setPosition(boundMin, boundMax);
						timer = 2;
					} if ( timer >= 2 ) {
						timer++;
					} if ( timer > 80 ) {
						if (type == 3) {
							setAnimation(152, 28, 0, 0);
							setFrameSize( 10, 4);
						} else if (type == 4) {
							setAnimation(152, 18, 0, 0);
							setFrameSize( 4, 10);
						}
						setDrawable(true);
						hits = 1;
						timer = 0;
					}
				}
			} else if ( type >= 5 && type <= 7 ) {
				if ( this.hits > 0 ) {
					// A non-zero timer is a pause: no new velocity is set until it counts down to
					// zero.
					if ( timer == 0 ) {
						if ( direction == 1 ) {
							setVelocity(-2, 0);
							if (type ==5) {
								setAnimation(0, 18, 0, 0);
							} else if (type ==6) {
								setAnimation(76, 18, 0, 0);
								// Type 6 speeds up to 3 px per tick when detectPlayer returns 2 on
								// the left probe or 1 on the right.
								if (assets.player.detectPlayer(50, -frameHeight/2, x, y, frameWidth, frameHeight, boundMin, 0) == 2 ) {
									setVelocity(-3, 0);
								}
							} else if (type ==7) {
								setAnimation(0, 32, 0, 0);
							}
						} else if ( direction == 2) {
							setVelocity(2, 0);
							if (type ==5) {
								setAnimation(19, 18, 0, 0);
							} else if (type ==6) {
								setAnimation(95, 18, 0, 0);
								if (assets.player.detectPlayer(50, -frameHeight/2, x, y, frameWidth, frameHeight, 0, boundMax) == 1 ) {
									setVelocity(3, 0);
								}
							} else if (type ==7) {
								setAnimation(25, 32, 0, 0);
							}
						}
					} else {
						timer--;
					}

					if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 1 ) {
						assets.player.applyPlayerEffect (100, 0, 0, 0);
						this.timer = 0;
						this.hits = 0;
					} else if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 2 && (type ==5 || type ==6) ) {
						int i = GameCanvas2.randomBounded(0, 2);
						timer = 5;
						if ( i == 1 ) {
							direction = 1;
						} else if ( i == 2 ) {
							direction = 2;
						} else {
							setVelocity(0, 0);
						}

						if ( direction == 1 ) {
							if ( i != 0 ) {
								setVelocity(-3, 0);
							} if (type ==5) {
								setAnimation(38, 18, 0, 0);
							} else if (type ==6) {
								setAnimation(114, 18, 0, 0);
							}
						} else if ( direction == 2 ) {
							if ( i != 0 ) {
								setVelocity(3, 0);
							} if (type ==5) {
								setAnimation(57, 18, 0, 0);
							} else if (type ==6) {
								setAnimation(133, 18, 0, 0);
							}
						}

						assets.player.applyPlayerEffect (type, 0, 0, 0);
						// timer is always 5 here, so each strike costs one hit; the second strike
						// on a type 5 or 6 destroys it and plays sound 0 when settings[5] is
						// non-zero.
						if ( timer == 5 ) {
							--hits;
							if ( hits <= 0 ) {
								timer = 0;
							}
						} if ( hits == 0 ) {
							if ( world.settings[5] != 0 ) {
								world.playSound(0, 1);
							}
						}
					}
					// Turns at the bounds; type 7 also stops and waits 30 ticks when it reaches a
					// bound while moving toward it.
					if (direction == 1) {
						if ( x + velocityX <= boundMin ) {
							direction = 2;
							if ( ( type == 7 ) && ( velocityX < 0 ) ) {
								setVelocity(0, 0);
								timer = 30;
								if ( hits <= 0 ) {
									timer = 0;
								}
							}
						}
					} else if ( direction == 2 ) {
						if ( x + frameWidth + velocityX >= boundMax ) {
							direction = 1;
							if ( ( type == 7 ) && ( velocityX > 0 ) ) {
								setVelocity(0, 0);
								timer = 30;
								if ( hits <= 0 ) {
									timer = 0;
								}
							}
						}
					}
				} else {
					if ( timer == 0) {
						// Destruction spawns an effect at the top centre; types 5 and 6 recentre
						// only vertically and type 7 only horizontally.
						assets.spawnEffects(x + (frameWidth / 2), y);
						if (type ==5 || type ==6) {
							setPosition(x, y - (9 - frameHeight/2));
						} else if ( type == 7 ) {
							setPosition(x + ((frameWidth / 2) - 9), y);
						}
						setAnimation(50, 32, 2, 0);
						setVelocity(0, 0);
						setFrameSize(19, 18);
						timer = 1;
					} if ( timer == 1 && frameOffsetX >= startOffsetX + ( frameWidth * ( frameCount - 1 ) ) && frameTick >= animationDelay ) {
						deactivate();
					}
				}
			} else if ( type >= 8 && type <= 11 ) {
				if ( this.hits > 0 ) {
					if ( type >= 8 && type <= 9 ) {
						// Types 8 and 9 bob: timer cycles from 1 to 6, raising the sprite 1 px on
						// steps 1 to 3 and lowering it on 4 to 6, so it returns to its start every
						// six ticks.
						timer++;
						if ( timer > 6 ) {
						timer = 1;

						} if ( timer >= 1 && timer <= 3 ) {
							setPosition(x, y - 1);
						} else if ( timer >= 4 && timer <= 6 ) {
							setPosition(x, y + 1);
						}
					}
					// Types 10 and 11 take their vertical speed from assets.offsets, one entry per
					// tick; contact is not checked until the table is used up, so they cannot be
					// collected mid-arc.
					if ( type >= 10 && type <= 11 && frame < assets.offsets.length ) {
						setVelocity(velocityX, assets.offsets[frame]);
						frame++;
					} else if ( assets.player.checkPlayerContact (type, x, y, frameWidth, frameHeight) == 1 ) {
						// Collection sets hits to -1 so the destroyed branch awards score; type 8
						// also lowers credits and pendingSteps, 9 raises hudCount and 10 raises
						// lives.
						if ( type >= 8 && type <= 10 && world.settings[5] != 0 ) {
							world.playSound(1, 1);
						} if ( type == 8 ) {
							--world.credits; --world.pendingSteps;
						} else if ( type == 9 ) {
							++world.hudCount;
						} else if ( type == 10 ) {
							++world.lives;
						}
						timer = 0;
						hits = -1;
					}

					if ( ( type == 10 ) || ( type == 11 ) ) {
						// Reverses horizontally when either side edge's next position meets tile
						// type 4 or 2 at mid-height.
						if ( ( world.getTileType(x + velocityX, y + (frameHeight / 2)) == 4 ) || ( world.getTileType(x + velocityX, y + (frameHeight / 2)) == 2 )
						|| ( world.getTileType(x + frameWidth + velocityX, y + (frameHeight / 2)) == 4 ) || ( world.getTileType(x + frameWidth + velocityX, y + (frameHeight / 2)) == 2 ) ) {
							velocityX = -velocityX;
						}

						// Lands once past the middle of the table plus two entries, with ground
						// under its centre and an empty tile 4 px above the feet, or at once if
						// that tile is type 2; setting frame to the table length ends the arc.
						if ( ( frame >= ( assets.offsets.length / 2 ) + 2 && world.getTileType(x + (frameWidth / 2), y + frameHeight) != 0 && world.getTileType(x + (frameWidth / 2), y + (frameHeight - 4)) == 0 )
						|| ( world.getTileType(x + (frameWidth / 2), y + frameHeight) != 0 && world.getTileType(x + (frameWidth / 2), y + (frameHeight - 4)) == 2 ) ) {
							setVelocity(0, 0);
							--y;

							frame = assets.offsets.length;
						}

						// An uncollected type 10 or 11 expires after 150 ticks with hits 0, so it
						// vanishes without score.
						if ( hits > 0 ) {
							if ( timer < 150 ) {
								++timer;
							} else {
								timer = 0;
								hits = 0;
							}
						}
					}
				} else {
					if ( timer == 0) {
						setPosition(x - (9 - frameWidth/2), y - (9 - frameHeight/2));
						setAnimation(50, 32, 2, 0);
						setVelocity(0, 0);
						setFrameSize(19, 18);
						timer = 1;
					} if ( timer == 1 && frameOffsetX >= startOffsetX + ( frameWidth * ( frameCount - 1 ) ) && frameTick >= animationDelay ) {
						timer = 2;
					} if ( timer >= 2 ) {
						timer++;
						// A collected pickup shows its score as text; an expired one is removed as
						// soon as the explosion ends.
						if ( hits < 0 ) {
							if ( timer == 3 ) {
								if ( type == 11 ) {
									points = world.randomBounded(1, 2000);
								} else {
									points = 500;
								}
								world.score += points;

								// The text is 6 px per digit and is shifted to roughly centre it:
								// 500 has three digits, giving an 18x7 frame moved 1 px left.
								if ( points <= 9 ) {
									setPosition(x + 6, y);
								} else if ( points >= 10 && points <= 99 ) {
									setPosition(x + 3, y);
								} else if ( points >= 100 && points <= 999 ) {
									setPosition(x - 1, y);
								} else {
									setPosition(x - 4, y);
								}

								setAnimation(0, 0, 0, 0);
								// The score text rises 1 px per tick until timer passes 40.
								setVelocity(0, -1);
								setFrameSize(6 * String.valueOf(points).length(), 7);
						}
					} else {
						deactivate();
					} } if ( timer > 40 ) {
						deactivate();
					}
				}
			}
			if ( updating ) {
				// visible records whether the frame lies inside the view shrunk by 2 px on each
				// side.
				visible = ( x + frameWidth > world.cameraX + 2 && x < world.cameraX + world.viewWidth - 2 && y + frameHeight > world.cameraY + 2 && y < world.cameraY + world.viewHeight - 2 );
			}
			super.update();
		}
	}

}
