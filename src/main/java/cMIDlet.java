import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//------------------------------------------------------------------------------
public class cMIDlet extends MIDlet {
	// Constructor
	public cMIDlet() {
		// Set first, so instance is already non-null while GameCanvas is built.
		instance = this;
		game = new GameCanvas();
	}
	
    // Start
	public final void startApp() {
		game.resume();
	}
	
	// Pause
	protected final void pauseApp() {
		GameCanvas.pause();
		notifyPaused();
	}
	
	// Quit
	protected final void destroyApp( boolean unconditional ) {
		// The resources are unloaded before the display is cleared and destruction is reported.
		GameCanvas.unloadResources();		
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed();
	}

	// We're the main class, so keep track of it
	static cMIDlet instance;

	// GameCanvas	
	static GameCanvas game;
}
