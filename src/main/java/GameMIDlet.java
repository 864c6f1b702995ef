/*
 * Starts the game: the constructor builds the canvas, makes it current and starts its thread. quit
 * stops that thread, clears the display and ends the app through destroyApp, which calls
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet{

	private DinoFighterCanvas gameCanvas;
	 
	public GameMIDlet() {
		gameCanvas= new DinoFighterCanvas(this);
		Display dp= Display.getDisplay(this);
		dp.setCurrent(gameCanvas);
		gameCanvas.startThread();
	}
  
	public void pauseApp () {}
    
    public void startApp () {}
    
    public void quit () {
    	gameCanvas.stopThread();  
    	Display.getDisplay( this ).setCurrent( null );
    	destroyApp(true);
	}
    
    public void destroyApp (boolean unconditional) {
    	notifyDestroyed();
    }
}
