package base.ui;

import base.GameCanvasView;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A rather simple abstraction of the GameCanvas using J2ME`s GameCanvas as
 * the main system to render onto.<br>
 * This class is used to provide basic but generic game rendering functions and
 * event callbacks for game specific sub classes.
 */
public class GameScreen extends GameCanvas implements CommandListener
{
	/** The layout column, from the STAGE setting. */
	public static int stage = 3;

	/** A flag whether the game is paused or not. */
	public static boolean paused = false;

	/** The background image. */
	public static Image background = null;
	
	/** A reference to the graphics object used for the operation */
	private static Graphics graphics;
	
	/** The width of the game screen. */
	public static int screenWidth = 240;
	
	/** The height of the game screen. */
	public static int screenHeight = 320;
	
	/** The design height of the game screen. */
	public static int designHeight = 320;

	public static boolean softKeysSwapped = false;
	/**
	 * Both commands are shared statics with empty labels.
	 */
	public static Command leftCommand = new Command("", Command.OK, 1);
	public static Command rightCommand = new Command("", Command.SCREEN, 2);

	
	public static String debugLog = null;

	/**
	 * Creates a full screen game screen and fetches its graphics and size.
	 */
    public GameScreen()
    {
    	// Passing false keeps key events flowing to keyPressed, which commandAction relies on.
    	super(false);      
    	
    	// enable full screen and prepare flow
    	setFullScreenMode(true);
    	// graphics is static, so render draws into the buffer of the most recently constructed
    	// screen.
    	graphics = getGraphics();

    	// get size
    	screenWidth = getWidth();
    	// The size is read after full-screen mode is enabled, so it reflects the full-screen area.
    	screenHeight = getHeight();
    }
    
    public void initCommands()
    {
    	this.addCommand(leftCommand);
    	this.addCommand(rightCommand);
    	this.setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable s)
    {
    	// Commands are turned into soft-key presses, so subclasses handle everything in
    	// keyPressed. When softKeysSwapped is set, the left command reports the right soft key and
    	// the right command the left.
    	if(c == leftCommand)
		{
			if(GameScreen.softKeysSwapped)
			{
	    		this.keyPressed(GameCanvasView.rightSoftKey);
	    	}
			else
			{
				this.keyPressed(GameCanvasView.leftSoftKey);
			}
		}
		else if(c == rightCommand)
		{
			if(GameScreen.softKeysSwapped)
			{
	    		this.keyPressed(GameCanvasView.leftSoftKey);
	    	}
			else
			{
	    		this.keyPressed(GameCanvasView.rightSoftKey);
			}
		}
    }
    

	
	
	/**
	 * The render cycle entry point. Overwrite scene but keep this final to get 
	 * rid of flickering.
	 */
	public final void render()
	{
		// The scene is painted into the off-screen buffer, and flushGraphics then shows it in one
		// step.
		paintScene(graphics);	
		
		// flush
		flushGraphics();
	}
	
	/**
	 * Draws the game scene. Should be overwritten by subclasses.
	 */
	public void paintScene(Graphics g)
	{
	}
	
	/**
	 * Tells whether an optional feature is enabled; none currently is.
	 */
	public static boolean isFeatureEnabled(String featureName)
	{
		boolean result = false;
		
		return result;
	}
}
