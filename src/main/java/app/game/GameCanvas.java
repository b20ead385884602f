/*
 * Provides a full-screen Canvas base with two clipped image-drawing helpers and one shared MIDI
 * player for the whole game. The two-argument constructor stores the midlet and game in static
 * fields; createPlayer reads the midlet to locate sound resources under /x/g/. playSound stops
 * whatever is playing, builds a player for sound id 0, 1 or 2, sets its loop count and starts it.
 * Stopped players are later closed by playerUpdate. currentPlayer is static, so at most one player
 * started by playSound is tracked at a time.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener {
    private static Incubation midlet;
    private static GameCanvas2 game;
    protected boolean doubleBuffered;
    private boolean sizeKnown;
    protected int canvasWidth;
    protected int canvasHeight;
     
    /**
     * Sets only the static midlet and game shared by every instance. If no instance was built this
     * way, createPlayer's resource lookup throws, the exception is caught, and no sound plays.
     */
    public GameCanvas(Incubation m, GameCanvas2 l) {
        midlet = m;
        game = l;
    }
    
    /**
     * Reads the size before switching to full-screen mode. The first updateSize call then replaces
     * that size with the clip of the Graphics it is given.
     */
    public GameCanvas() {
        doubleBuffered = isDoubleBuffered();
        sizeKnown = false;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        setFullScreenMode(true);
        currentPlayer = null;
    }
    
    public void paint(Graphics g) {}
    
    /**
     * Only the first call takes effect, because sizeKnown is set afterwards. That call should pass
     * a Graphics whose clip covers the whole canvas.
     */
    public final void updateSize(Graphics g) {
        if (!sizeKnown) {
            canvasWidth = g.getClipWidth();
            canvasHeight = g.getClipHeight();
            sizeKnown = true;
        }
    }
    
    /**
     * Draws the sw by sh region at (sx, sy) of the image with its corner at (dx, dy). The clip
     * limits output to that box, and the image is shifted so the source corner lands on it. For
     * example, sx=16 and dx=40 place the image at x=24, so image column 16 shows at 40. The clip
     * is left set afterwards.
     */
    public static void drawClipped(Graphics g, Image i, int sx, int sy, int sw, int sh, int dx, int dy) {
        if (i != null) {
            g.setClip(dx, dy, sw, sh);
            g.drawImage(i, dx - sx, dy - sy, 0);
        }
    }
    
    /**
     * Unlike drawClipped, the clip box and the image position are given separately, and the image
     * is placed at (tx, ty) without any offset.
     */
    public static void drawAt(Graphics g, Image i, int cx, int cy, int cw, int ch, int tx, int ty) {
        if (i != null) {
            g.setClip(cx, cy, cw, ch);
            g.drawImage(i, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Cleared whenever it is stopped, closed or fails to start, so null means no tracked sound is
     * playing.
     */
    private static Player currentPlayer;
    /**
     * currentPlayer is cleared only when it is the same player being closed, so a newer sound that
     * has already replaced it stays tracked.
     */
    public final void playerUpdate(Player p, String e, Object d) {
        // An END_OF_MEDIA from a still-running loop does not close the player.
        if (e == PlayerListener.STOPPED || (e == PlayerListener.END_OF_MEDIA && p.getState() != Player.STARTED)) {
            if (p == currentPlayer) {
                currentPlayer = null;
            }
            p.close();
        }
    }
    
    /**
     * Only the ".mid" extension builds a player; any other extension returns null. If an exception
     * occurs, a partly built player is closed and null is returned, so callers need only a null
     * check.
     */
    private static Player createPlayer(String f, String e, String t) {
        Player p = null;
        try {
            if (e.equals(".mid")) {
                p = Manager.createPlayer(midlet.getClass().getResourceAsStream("/x/g/" + f + e), t);                
                p.addPlayerListener(GameCanvas2.soundListener);
            }
        } catch (Exception ex) {
            if (p != null) {
                p.close();
                p = null;
            }
        } return p;
    }
    
    /**
     * Ids other than 0, 1 and 2 leave currentPlayer null, so nothing starts. The argument l goes
     * straight to setLoopCount.
     */
    public static void playSound(int id, int l) {
        try {
            stopSound();
            if (currentPlayer == null) {
                String f = null;
                switch (id) {
                    case 0:
                        f = "sonido1";
                        currentPlayer = createPlayer(f, ".mid", "audio/midi");
                    break;
                    case 1:
                        f = "sonido2";
                        currentPlayer = createPlayer(f, ".mid", "audio/midi");
                    break;
                    case 2:
                        f = "sonido3";
                        currentPlayer = createPlayer(f, ".mid", "audio/midi");
                    break;
                }
            }
            if (currentPlayer != null) {
                currentPlayer.setLoopCount(l);
                currentPlayer.start();
            }
        } catch (Exception ex) {
            // A player that failed to start sends no STOPPED event, so it is closed here.
            if (currentPlayer != null) {
                currentPlayer.close();
                currentPlayer = null;
            }
        }
    }
    
    /**
     * Stops without closing; the player is closed when its STOPPED event reaches playerUpdate. Any
     * exception from stop is swallowed, and the field is then left as it was.
     */
    private static void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception ex) {
        }
    }
}
