import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: the game class on this MIDlet's display, its loop running. */
public final class GameMIDlet extends MIDlet {
    private FontBank game;

    protected void startApp() {
        if (game == null)
            game = new FontBank(this, Display.getDisplay(this));
        game.start();
    }

    protected void pauseApp() {
        game.onStop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
