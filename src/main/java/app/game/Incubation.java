/*
 * Acts as the MIDlet entry point: it builds one GameCanvas2, starts it and shows it in startApp.
 * On destroy it clears the game's running flag and then joins the game thread, so the loop ends
 * before the app exits.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Incubation extends MIDlet {
    private static GameCanvas2 game;

    public Incubation() {
        game = new GameCanvas2(this);
    }
    
    protected final void startApp() {
        if(game != null) {
            game.start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected final void pauseApp() {
        
    }

    protected final void destroyApp(boolean unconditional) {
        try {
            game.running = false;
            if (game.thread != null) {
                try {
                    game.thread.join();
                    game.thread = null;
                } catch (InterruptedException e) {
                }
            }
        } catch (Throwable t) {}
    }

}
