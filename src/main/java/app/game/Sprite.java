/*
 * Serves as the base for sprites that move by a fixed velocity each update and animate by sliding
 * a frameWidth by frameHeight window over one sheet image. setFrameSize, setAnimation and
 * setAnimationDelay set the window size, the starting offsets and the pacing. update then moves
 * the sprite and advances the offsets, and render draws the current frame at x, y. The updating
 * and drawable flags gate update and render separately. New sprites start with both flags on.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    protected Image image;
    protected boolean updating;
    protected boolean drawable;
    protected int x;
    protected int y;
    protected int frameOffsetX;
    /**
     * Number of frames across the sheet; 0 keeps the horizontal offset fixed. rowCount does the
     * same for frames down the sheet.
     */
    protected int frameCount;
    protected int startOffsetX;
    protected int frameOffsetY;
    protected int rowCount;
    protected int startOffsetY;
    protected int velocityX;
    protected int velocityY;
    protected int frameWidth;
    protected int frameHeight;
    protected int frameTick;
    /**
     * A frame advances once frameTick exceeds this value, so a delay of d shows each frame for d+2
     * updates; with d=0, each frame lasts 2 updates.
     */
    protected int animationDelay;
    
    public Sprite(Image i) {
        image = i;
        updating = true;
        drawable = true;
        x = 0;
        y = 0;
        frameOffsetX = 0;
        frameCount = 0;
        startOffsetX = 0;
        frameOffsetY = 0;
        rowCount = 0;
        startOffsetY = 0;
        velocityX = 0;
        velocityY = 0;
        frameWidth = 0;
        frameHeight = 0;
        frameTick = 0;
        animationDelay = 0;
    }
    
    public void update() {
        if (updating) {
            x += velocityX;
            y += velocityY;
            if (frameTick <= animationDelay) {
                frameTick++;
            } else {
                frameTick = 0;
                if (frameCount > 0) {
                    frameOffsetX += frameWidth;
                }
                if (rowCount > 0) {
                    frameOffsetY += frameHeight;
                }
            }
            // Wraps once the offset passes the last frame. With startOffsetX 32, frameWidth 16 and
            // frameCount 3, the offsets run 32, 48, 64 and then return to 32.
            if (frameOffsetX > startOffsetX + (frameWidth * (frameCount - 1))) {
                frameOffsetX = startOffsetX;
            }
            if (frameOffsetY > startOffsetY + (frameHeight * (rowCount - 1))) {
                frameOffsetY = startOffsetY;
            }
        }
    }
    
    /**
     * Clips to the frame box at (x, y) and shifts the sheet by the frame offsets, so only the
     * current frame shows. The clip stays set afterwards.
     */
    public final void render(Graphics g) {
        if (drawable && image != null) {
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(image, x - frameOffsetX, y - frameOffsetY, 0);
        }
    }
    
    public final void setImage(Image i) {
        image = i;
    }
    
    public final boolean isUpdating() {
        return updating;
    }
    
    public final void setUpdating(boolean u) {
        updating = u;
    }
    
    public final boolean isDrawable() {
        return drawable;
    }
    
    public final void setDrawable(boolean d) {
        drawable = d;
    }
    
    public final void deactivate() {
        setUpdating(false);
        setDrawable(false);
    }
    
    public final void activate() {
        setUpdating(true);
        setDrawable(true);
    }
    
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Sets both the current and the starting offsets, so the animation restarts at (fx1, fx2). fc
     * and fc2 are the frame counts across and down. frameTick is not reset.
     */
    public final void setAnimation(int fx1, int fx2, int fc, int fc2) {
        frameOffsetX = fx1;
        frameCount = fc;
        startOffsetX = fx1;
        frameOffsetY = fx2;
        rowCount = fc2;
        startOffsetY = fx2;
    }
    
    public final void setVelocity(int vx, int vy) {
        velocityX = vx;
        velocityY = vy;
    }
    
    public final void setFrameSize(int fw, int fh) {
        frameWidth = fw;
        frameHeight = fh;
    }
    
    public final void setAnimationDelay(int ad) {
        animationDelay = ad;
    }
}
