/*
 * MIDlet entry point: the constructor registers the instance and builds the single GameScreen.
 * startApp shows that screen and resumes it, and pauseApp parks the game in PAUSE_STATE. The
 * static fields let other classes reach the midlet, the display and the screen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet
{
	public static GameScreen mainScreen;
	public static Display display;

	public static AppMidlet instance;

	public AppMidlet()
	{
		AppMidlet.instance = this;
		mainScreen = new GameScreen();
		display = Display.getDisplay( this );
	}

	protected void startApp()
	{
		display.setCurrent( mainScreen );
		GameScreen.resume();
	}

	protected void pauseApp()
	{
		// Returns early when already paused or in the menu, so a second pause cannot overwrite the
		// saved mode with PAUSE_STATE.
		if ( mainScreen == null || GameScreen.screenState == GameScreen.PAUSE_STATE || GameScreen.screenState == GameScreen.MENU_STATE )
		{
			return;
		}
		GameScreen.mode = GameScreen.screenState;
		GameScreen.currentState = GameScreen.screenState;
		GameScreen.screenState = GameScreen.PAUSE_STATE;
		GameScreen.stopMusic();
	}

	protected void destroyApp( boolean conditional )
	{
	}

	public static void quit()
	{
		// destroyApp is empty, so quitting amounts to notifyDestroyed telling the platform to end
		// the midlet.
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}

	public final void openUrl( String url )
	{
		try
		{
			this.platformRequest( url );
		}
		catch ( ConnectionNotFoundException ex )
		{
			ex.printStackTrace();
		}

	}
}
