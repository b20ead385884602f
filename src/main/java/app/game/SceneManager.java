/*
 * Runs one scene: it keeps the player, the splash and monster pools, and the counters derived from
 * held keys. setKey records key state. Each update turns that state into a speed level and hold
 * timers, clamps lives, and steps every active sprite. render then draws all of them in screen
 * space. Spawns use round-robin indices that advance only onto free slots. The pools, player and
 * game are static, so the static render and spawnEffects act on the pools of the most recently
 * constructed SceneManager.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Owns pooled sprites: 2 Splash slots and 23 Monster slots. spawnBullet uses only the first 20
 * slots and spawnEffects uses the last 3.
 */
public final class SceneManager {
    private static GameCanvas2 game;
    
    public static Player2 player;
    private static Splash[] splashes;
    private static Monster[] bullets;
    
    /**
     * Ranges from -3 to 3. It is negative while key 0 is held (facing 1), positive for key 1
     * (facing 2), and 0 when neither is held.
     */
    protected int speedLevel;
    private int splashIndex;
    /**
     * Indexed by setKey. Keys 0 and 1 steer, and keys 2, 3 and 4 feed fireTimer, jumpTimer and
     * fallTimer.
     */
    private boolean[] keyStates = { false, false, false, false, false };
    /**
     * Counts ticks of one direction held, from -20 to 20. Switching direction first resets it to
     * 0.
     */
    protected int tilt;
    /**
     * Each hold timer counts ticks held up to 10 and returns to 0 on release, so a value of 1
     * marks the first tick of a press.
     */
    protected int fireTimer;
    protected int jumpTimer;
    protected int leftTimer;
    protected int rightTimer;
    protected int fallTimer;
    
    private int bulletIndex;
    protected byte[] offsets = { -4, -4, -3, -3, -2, -2, -2, 0, 0, 0, 0, 2, 2, 2, 3, 3, 4, 4 };
    
    /**
     * Both pools must exist before reset runs, because reset walks them. Building another
     * SceneManager replaces the static pools for every instance.
     */
    public SceneManager(GameCanvas2 g) {
        player = new Player2(g, this);
		splashes = new Splash[2];
		for (int i = 0; i < splashes.length; i++) {
            splashes[i] = new Splash(g);
        }
        bullets = new Monster[23];
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Monster(g, this);
        }
        game = g;
        reset();
    }
    
    public final void update() {
        // The index moves only past a busy slot, so spawnSplash tries the next one; past the end it
        // wraps to 0.
        if (splashIndex < splashes.length) {
            if (splashes[splashIndex].isUpdating()) {
                splashIndex++;
            }
        } else {
            splashIndex = 0;
        }
        // The player is enabled only while both direction keys are up.
        player.enabled = !keyStates[0] && !keyStates[1];
        if (keyStates[0]) {
            player.moving = true;
            player.facing = 1;
            if (tilt > 0) {
                tilt = 0;
            }
            // speedLevel changes only as tilt reaches -1, -5 and -9. Holding from rest therefore
            // gives -1 on tick 1, -2 on tick 5 and -3 on tick 9, and it stays at -3 after that,
            // including once tilt stops at -20.
            if (tilt > -20) {
                tilt--;
            }
            switch (tilt) {
                case -1:
                    speedLevel = -1;
                    break;
                case -5:
                    speedLevel = -2;
                    break;
                case -9:
                    speedLevel = -3;
                    break;
            }
        } else if (keyStates[1]) {
            player.moving = true;
            player.facing = 2;
            if (tilt < 0) {
                tilt = 0;
            }
            if (tilt < 20) {
                tilt++;
            }
            switch (tilt) {
                case 1:
                    speedLevel = 1;
                    break;
                case 5:
                    speedLevel = 2;
                    break;
                case 9:
                    speedLevel = 3;
                    break;
            }
        } else {
            player.moving = false;
            speedLevel = 0;
            tilt = 0;
        }
        if (keyStates[2]) {
            if (fireTimer < 10) {
                fireTimer++;
            }
        } else {
            fireTimer = 0;
        }
        if (keyStates[3]) {
            if (jumpTimer < 10) {
                jumpTimer++;
            }
        } else {
            jumpTimer = 0;
        }
        if (keyStates[4]) {
            if (fallTimer < 10) {
                fallTimer++;
            }
        } else {
            fallTimer = 0;
        }
        // leftTimer and rightTimer run only while the player moves crouched, each in its own
        // facing.
        if (player.moving && player.crouching && player.facing == 1) {
            if (leftTimer < 10) {
                leftTimer++;
            }
        } else {
            leftTimer = 0;
        }
        if (player.moving && player.crouching && player.facing == 2) {
            if (rightTimer < 10) {
                rightTimer++;
            }
        } else {
            rightTimer = 0;
        }
        // Lives are clamped to 0..3; at 0 the player is marked dead and loses invulnerability.
        if (game.lives <= 0) {
            game.lives = 0;
            player.invulnerable = false;
            player.dead = true;
        }
        if (game.lives > 3) {
            game.lives = 3;
        }
        if (player.isUpdating()) {
            player.update();
        }
        for (int i = 0; i < splashes.length; i++) {
            if (splashes[i].isUpdating()) {
                splashes[i].update();
            }
        }
        // Same round-robin as splashIndex, but it wraps to 0 once it reaches index 20, so the last
        // three slots are never taken by spawnBullet.
        if (bulletIndex < bullets.length - 3) {
            if (bullets[bulletIndex].isUpdating()) {
                bulletIndex++;
            }
        } else {
            bulletIndex = 0;
        }
        // All 23 slots update here, including the three effect slots.
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isUpdating()) {
                bullets[i].update();
            }
        }
    }
    
    /**
     * Each sprite is moved from world to screen coordinates, drawn, and moved back, so x and y
     * stay in world space between frames. For example, x=120 with cameraX=100 and viewX=8 draws at
     * 28 and is restored to 120.
     */
    public static void render(Graphics g) {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isDrawable() && bullets[i].visible) {
                bullets[i].x -= game.cameraX;
                bullets[i].y -= game.cameraY;
                bullets[i].x = game.viewX + bullets[i].x;
                bullets[i].y = game.viewY + bullets[i].y;
                // A slot with nonzero points draws its value as digits through drawNumber instead
                // of its image.
                if (bullets[i].points == 0) {
                    bullets[i].render(g);
                } else {
                    game.drawNumber(g, String.valueOf(bullets[i].points), bullets[i].x, bullets[i].y, String.valueOf(bullets[i].points).length(), 1);
                }
                bullets[i].x = bullets[i].x - game.viewX;
                bullets[i].y = bullets[i].y - game.viewY;
                bullets[i].x += game.cameraX;
                bullets[i].y += game.cameraY;
            }
        }        
        if (player.isDrawable()) {
            player.x -= game.cameraX;
            player.y -= game.cameraY;
            player.x = game.viewX + player.x;
            player.y = game.viewY + player.y;
            // The player is drawn when it is neither invulnerable nor attacking, only on animTick
            // 1 while invulnerable, and only after animTick 2 while attackCount is nonzero.
            if ((!player.invulnerable && player.attackCount == 0) || (player.invulnerable && player.animTick == 1) || (player.attackCount != 0 && player.animTick > 2)) {
                player.render(g);
            }
            player.x = player.x - game.viewX;
            player.y = player.y - game.viewY;
            player.x += game.cameraX;
            player.y += game.cameraY;
        }
        // Splashes are drawn last, so they appear over the monsters and the player.
        for (int i = 0; i < splashes.length; i++) {
            if (splashes[i].isDrawable()) {
                splashes[i].x -= game.cameraX;
                splashes[i].y -= game.cameraY;
                splashes[i].x = game.viewX + splashes[i].x;
                splashes[i].y = game.viewY + splashes[i].y;
                splashes[i].render(g);
                splashes[i].x = splashes[i].x - game.viewX;
                splashes[i].y = splashes[i].y - game.viewY;
                splashes[i].x += game.cameraX;
                splashes[i].y += game.cameraY;
            }
        }
    }
    
    /**
     * Deactivates every active sprite in both pools and zeroes the counters and indices. The
     * player and keyStates are left untouched.
     */
    public final void reset() {
        speedLevel = 0;
        splashIndex = 0;
        tilt = 0;
        fireTimer = 0;
        jumpTimer = 0;
        leftTimer = 0;
        rightTimer = 0;
        fallTimer = 0;
        for (int i = 0; i < splashes.length; i++) {
            if (splashes[i].isUpdating()) {
                splashes[i].deactivate();
            }
        }
        bulletIndex = 0;
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isUpdating()) {
                bullets[i].deactivate();
            }
        }
    }
    
    /**
     * If the slot at splashIndex is busy nothing spawns here; update advances the index later.
     */
    public final void spawnSplash(int x, int y) {
        if (splashIndex < splashes.length) {
            if (!splashes[splashIndex].isUpdating()) {
                splashes[splashIndex].spawn(x, y);
                splashIndex++;
            }
        }
    }
    
    /**
     * key must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final void setKey(int key, boolean keyState) {
        keyStates[key] = keyState;
    }
    
    /**
     * If the slot at bulletIndex is busy, the spawn is dropped, and update moves the index on a
     * later tick.
     */
    public final void spawnBullet(int id, int x, int y, int vx, int vy, int ay) {
        if (bulletIndex < bullets.length - 3) {
            if (!bullets[bulletIndex].isUpdating()) {
                bullets[bulletIndex].setup(id, x, y, vx, vy, ay);
                bulletIndex++;
            }
        }
    }
    
    /**
     * Fills each free slot among the last three. It uses id 10 when randomBounded(0, max) returns
     * 0, and id 11 otherwise. max is 50 at 3 lives, 25 at 2 and 10 below that. The three slots get
     * velocityX -2, 0 and 2, so the effects spread left, straight and right.
     */
    public static void spawnEffects(int x, int y) {
        for (int i = bullets.length - 3; i < bullets.length; i++) {
			int min;
			int max;
            if (game.lives == 3) {
                min = 0;
                max = 50;
            } else if (game.lives == 2) {
                min = 0;
                max = 25;
            } else {
                min = 0;
                max = 10;
            }
            // A value is drawn for every slot, including busy ones that are then skipped.
            int r = GameCanvas2.randomBounded(min, max);
            if (!bullets[i].isUpdating()) {
                if (r == 0) {
                    bullets[i].setup(10, x - 7, y, 0, 0, 0);
                } else {
                    bullets[i].setup(11, x - 5, y, 0, 0, 0);
                }
                if (i == bullets.length - 3) {
                    bullets[i].velocityX = -2;
                } else if (i == bullets.length - 2) {
                    bullets[i].velocityX = 0;
                } else {
                    bullets[i].velocityX = 2;
                }
            }
        }
    }
}
