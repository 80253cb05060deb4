/*
 * Runs the MIDlet lifecycle: startApp builds the game canvas once, shows it while resources load,
 * restores saved settings, initialises the game and starts a thread running the canvas. pauseApp
 * only raises the canvas paused flag, and destroyApp writes settings back before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class City extends MIDlet {
    
    private Display disp;      
    private GameView canvas;
    private Thread gameThread;
    
    public void startApp() throws MIDletStateChangeException {
	// startApp runs again on resume; the canvas and game thread from the first start carry on
	if (canvas != null) return;
	canvas = new GameView(this);
        canvas.loading = true;
        Display.getDisplay(this).setCurrent(canvas);

        // Forces a paint now, while loading is still set, so the screen updates before the
        // blocking load calls below.
        canvas.repaint();
        canvas.serviceRepaints();
        // Saved settings are read before the resources load and the game initialises.
        GameData.persistSettings(false);
        canvas.loadResources();
        canvas.initGame();
        disp = Display.getDisplay(this);
        Display.getDisplay(this).setCurrent(canvas);
	GameData.soundSuppressed = true;
        canvas.setState(-1);
        gameThread = new Thread(canvas);
	gameThread.start();
        // Cleared only after the game thread has started.
        canvas.loading=false;
    }
    
    void resetLevel()
    {
        // Stores the level one below the canvas level number.
        GameData.level = (byte)(canvas.levelNumber-1);
        canvas.levelTimer = 100;
    }
    
    public void pauseApp() {
        canvas.paused = true;        
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        // Settings are written before notifyDestroyed ends the MIDlet.
        GameData.persistSettings(true);
	notifyDestroyed();
    }
    
    void exitGame(){
	try {
	    destroyApp(true);
	}
	catch (MIDletStateChangeException  mcse) { }
    }
}
