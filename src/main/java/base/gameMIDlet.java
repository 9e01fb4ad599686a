package base;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class that is called when the application is loaded.
 */ 
public class gameMIDlet extends MIDlet
{	
	/**
	 * A static reference to the lastly created instance of this class.
	 */
	private static gameMIDlet instance;
	
	/**
	 * The main canvas to draw the game on.
	 */	
	private GameCanvasView game;
	
	/**
	 * Set from the "GameLinkEnabled" application property.
	 */
	public static boolean linkEnabled = false;
	
	public static String linkUrl = "";
	
	public static int launchCount = 0;
		
	
    /**
     * Creates the singular instance of the MIDlet and initalizes the GameCanvas.
     */
	public gameMIDlet()
	{
		super();
		
        instance = this;
        
		try
		{
			linkEnabled = (this.getAppProperty("GameLinkEnabled").equals("TRUE"));
		}
		catch (Exception ex)
		{
		}
		
		game = new GameCanvasView(this);	
	}	
	
	
	/**
	 * Called when the midlet enters the screen the first time. May also be called
	 * if the application was put to sleep in between.
	 */
	public void startApp()
	{			
		if (GameCanvasView.isPaused)
			game.resume();
		
	    Display.getDisplay(this).setCurrent(game);   
	}
	

	/**
     * Called when the MIDlet is put to the background. 
     */
    public void pauseApp() 
    {
    	game.pause();
    }
	
	
    /**
     * Called when the MIDlet is destroyed (usually on exit of the application).
     * 
     * @param unconditional The device is forcing (true) or asking for (false)
     *                      the termination of the MIDlet.
     */    
	public void destroyApp(boolean unconditional)
	{	
	    System.gc();
	    
	    // give pending cleanup a moment
	    try
	    {
	    	Thread.sleep(200);
	    }
	    catch (InterruptedException e) {}
	    
	    notifyDestroyed();
	}

	
	/**
	 * A wrapper method to allow opening network links from outside the MIDlet class.
	 * @param url The URL to open.
	 */
	public void openUrl(String url)
	{			
        try
		{
			platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
    	}
	}
	
}
