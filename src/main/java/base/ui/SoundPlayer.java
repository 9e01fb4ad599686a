package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Encapsules sound/music play actitivity according to the specified
 * playback mode and native aps settings.
 */
public final class SoundPlayer implements Runnable, PlayerListener
{
    /**
     * The order of the modes matters. Modes below MODE_THREADED start a worker thread. Modes above
     * MODE_LOOP start playback directly in the caller. MODE_STATIC and MODE_PREFETCH prefetch at
     * creation.
     */
    public static int MODE_STATIC = 0;
    public static int MODE_PLAY_ONCE = 1;
    public static int MODE_LOOP = 2;
    public static int MODE_THREADED = 3;
    public static int MODE_PREFETCH = 4;   
    
    private static int mode = SoundPlayer.MODE_STATIC;    

    private static boolean muted = false;
    private Thread worker;
    private volatile boolean pending = false;

    /** List of Players! */
    public Player[] players;
    
    /** Currently active Player. */
    private Player current;
    
    /** The player to be started next! */
    private Player next;
    
    /** Indicates how often the current music is looped. */
    private int loopsLeft = 1;
    
    /** Keeps the worker thread running. */
    private volatile boolean running;
    
    /** Store the instance current midlet to allow vibration */
    private static MIDlet midlet;
    
    /** The canvas handed over at construction. */
    private static Canvas canvas;
    
    /** Are we in vibration mode? */
    public static boolean vibrateEnabled = false;
    
    /** Sound enabled? */
    public static boolean enabled = false;
    
    /** Internal error tracking */
    public static boolean failed = false;

    /**
     * Convenience constructor without midlet, canvas and mode.
     */
    public SoundPlayer(String[] assetNames)
    {
    	this(null, null, assetNames, SoundPlayer.MODE_STATIC, false);    	
    }

    /**
     * Convenience constructor that keeps the midlet for vibration.
     */
    public SoundPlayer(MIDlet midlet, Canvas canvas, String[] assetNames)
    {
    	this(midlet, canvas, assetNames, SoundPlayer.MODE_STATIC, false);
    }


    /**
     * Convenience constructor without midlet and canvas.
     */
    public SoundPlayer(String[] assetNames, int mode, boolean muted)
    {
    	this(null, null, assetNames, mode, muted);
    }

    /**
     * Convenience constructor without midlet and canvas.
     */
    public SoundPlayer(String[] assetNames, int mode)
    {
    	this(null, null, assetNames, mode, false);
    }
    
    
    /**
     * Represents an utility class to play MIDIs with a player.
     * @param midlet the MIDlet used for vibration
     * @param canvas the game canvas
     * @param assetNames an array of names of the JAR-file sounds (but without the endings mid/mmf/wav/amr)
     * @param mode the playback mode; invalid values fall back to MODE_STATIC
     * @param mute if set, a playing player may be restarted by another one
     */
    public SoundPlayer(MIDlet midlet, Canvas canvas, String[] assetNames, int mode, boolean mute)
    {   
 		SoundPlayer.midlet = midlet;
 		SoundPlayer.canvas = canvas;
 		// mode is static, so the newest constructor call sets the mode for every instance.
 		SoundPlayer.mode = mode;
        
    	// need to validate mode?
        if (SoundPlayer.mode < MODE_STATIC || SoundPlayer.mode > MODE_PREFETCH)
            SoundPlayer.mode = SoundPlayer.MODE_STATIC;

        
        // When false, a STARTED current player blocks any other start until it ends.
        muted = mute;
        
        // init players
        players = new Player[assetNames.length];
        for (int i = 0; i < assetNames.length; i++)
            players[i] = createPlayer(assetNames[i]);
        
        // start worker thread
    	if(SoundPlayer.mode < MODE_THREADED)
    	{
	        running = true;
	        worker = new Thread(this);
	        
	        worker.setPriority(Thread.MIN_PRIORITY);
	        worker.start();        
    	}
    }

    /**
     * Worker thread method which gets called every 10 ms and the processes a pending
     * sound.
     */
    public void run()
    {
    	// A pending start is retried every 10 ms until startPlayer succeeds, for example once the
    	// current player is no longer STARTED.
    	while(running)
    	{
    		if(pending)
    		{
    			// have we started the next player successfully?
    			if(startPlayer(next))
    			{
    				pending = false;
    				next = null;
    			}
    		}
    	
    		// no busy-wait!
    		Thread.yield();
    		try
    		{
    			Thread.sleep(10);
		    }
		    catch(InterruptedException ex)
		    {
		    }
    	}
    }
    
    /**
     * Registers if the player finished and restarts it if needed!
     */
    public void playerUpdate(Player player, String event, Object eventData)
    {   	
        // we don't care about anything else here
        if( event.equals(PlayerListener.END_OF_MEDIA)
    		|| event.equals(PlayerListener.STOPPED))
        {
            // should we restart?
            if (loopsLeft == -1 || --loopsLeft > 0)
            {
                try
                {
                	// set us pending and note the active player
        			this.next = player;
        			this.pending = true;
            		
        			// without worker thread start the player right away
        			if(mode > MODE_LOOP)
        			{
        				startPlayer(next);
        			}
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public Player createPlayer(String asset)
    {
    	Player player = null;
		
		// mime types to try in order of likeliness
	    String[] types = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf" };
	
	    // potential extensions
	    String[] extensions = { ".mid", ".amr", ".wav", ".mmf" };

	    // iteratively try to create a player until mime type mismatch
	    for (int i = 0; player == null && i < types.length; i++)
	    {
			try
			{
			    player = Manager.createPlayer
					(
					    getClass().getResourceAsStream(asset + extensions[i]),
					    types[i]
					);

			    // The constructor sets mode before creating players, so this check sees the new
			    // mode.
			    if(mode == SoundPlayer.MODE_STATIC || mode == SoundPlayer.MODE_PREFETCH)
			    {
			    	player.prefetch();
                }
			    
			    player.realize();
			}
			catch (Exception e)
			{
			    // try the next type
			    player = null;
			}
	    }
	    
		return player;
    }
    
    /**
     * Returns true if the current player is looping endlessly or playing, else false.
     */
    public boolean isReady()
    {
    	if(current != null)    		
    	{
	        // always ready in looped playback!
	        if (loopsLeft == -1)
	            return true;
	        
	        // otherwise always check
	        return (current.getState() == Player.STARTED); 
    	}
    	
    	return false;
    }

    
    /**
     * Starts playback of a player with the number index. If this player is currently
     * playing it is restarted.
     * @param index The number of the player. 
     * @return The number of the player that is now playing or -1 if an error 
     *         happened!
     */
    public int play(int index, int loops)
    {
        if (!failed)
        {
        	// Played indices are logged up to about 30 characters and then the log restarts. This
        	// happens even when sound is disabled, but stops once failed is set.
        	if(GameScreen.debugLog == null)
        		GameScreen.debugLog = "";
        	
        	if(GameScreen.debugLog.length() > 30)
        		GameScreen.debugLog = "";
        	
        	GameScreen.debugLog += ""+index+",";
        }
        
        if(!enabled)
        {
        	return -1;
        }
        
        // is the player valid?
        if (players[index] == null)
        	return -1;
        	
        // stop only in MODE_PLAY_ONCE, as music continues and
		// listener looping services may play in the background!
        if(mode == SoundPlayer.MODE_PLAY_ONCE)
        {
        	stopCurrent();
        }        
        
        // set amount of loops to count
        loopsLeft = loops;
        
        // next player
        next = players[index];
        pending = true;
        
        // for non-threaded modes: instantly try playback
        if(mode > SoundPlayer.MODE_LOOP)
        {
        	if(!startPlayer(next))
        		return -1;
        }

        // return the player index to be handled later
        return index;
    }

    // private playback function
    private boolean startPlayer(Player player)
    {
        // do not restart current player if continous playback!
        if (!muted && current != null)
        {
        	if(current.getState() == Player.STARTED)
        		return false;
        }

        
        if(mode == SoundPlayer.MODE_PLAY_ONCE)
        {
		    try
		    {
		        player.prefetch();
		    }
		    catch (Exception e)
		    {
		        // current is assigned so that stopCurrent releases this player.
		        current = player;
		        stopCurrent();

		        // we have failed to start the sound!
		        return false;
		    }
		    	
        }
        else if(mode == SoundPlayer.MODE_LOOP || mode == SoundPlayer.MODE_THREADED)
        {
            if (player != current)
            {
                // stop old player
                stopCurrent();
                
			    try
			    {
                    player.prefetch();
                }
                catch (Exception e)
                {
                	// In this class, failed only stops the debug log in play.
                	failed = true;
                    current = player;
                    stopCurrent();

                    // we have failed to start the sound!
                    return false;
                }        		
            }
            else if (player.getState() == Player.STARTED)
            {
                try
                {
                    // The same player is restarted from the beginning.
                    player.stop();
                    player.setMediaTime(0);            		
                }
                catch (Exception e)
                {
                    current = player;
                    stopCurrent ();
                    // we have failed to start the sound!
                    return false;
                }
  		            	
            }           	
        }
        
        // start
        try
        {        
            if ( mode == SoundPlayer.MODE_PLAY_ONCE || 
            	 mode == SoundPlayer.MODE_LOOP)
            {
                // A listener is needed only when more than one play remains. These modes loop
                // through playerUpdate, while the others use setLoopCount.
                try
                {
                    if (loopsLeft == -1 || loopsLeft > 1)
                        player.addPlayerListener(this);
                }
                catch (Exception e)
                {                	
                }
            }
            else
            {
            	player.setLoopCount(loopsLeft);
            }
            
            player.start();
            current = player;
        }       
        catch (Exception e)
        {
            current = player;
            stopCurrent();
            
            return false;
        }
        
        return true;
    }

    public void stopCurrent()
    {
    	// stop next request
    	pending = false;
    	
        if(current != null)
        {
            // discard looping attempt
            loopsLeft = 1;

            // remove listeners if necessary
		    if(mode == SoundPlayer.MODE_PLAY_ONCE || mode == SoundPlayer.MODE_LOOP)
		    {
                // The listener is removed before stop, so the STOPPED event does not reach
                // playerUpdate.
                current.removePlayerListener(this);
            }
            
            // stop if necessary stop
            if (current.getState() == Player.STARTED)
            {
                try
                {
                    current.stop();
                }
                catch (MediaException ex)
                {
                }                
            }

            // deallocate?
            if(mode == SoundPlayer.MODE_PLAY_ONCE || mode == SoundPlayer.MODE_LOOP || mode == SoundPlayer.MODE_THREADED)
            {
	            // Deallocation happens only from PREFETCHED. MODE_STATIC and MODE_PREFETCH keep
	            // resources allocated.
	            if (current.getState() == Player.PREFETCHED)
	            {
	                current.deallocate();
	            }            	
            }
            
            // all right to loose references for now!
    	    current = null;
        }
    }
 
    public void dispose()
    {
        stopCurrent();
        
        // signal worker thread to stop
        running = false;
        
    	for (int i = 0; players != null && i < players.length; i++)
    		if (players[i] != null)
    			players[i].close();
    	players = null;
    	
        if(worker != null)
        {
        	try
        	{
        		worker.join();
        	}
        	catch(Exception ex)
        	{
        	}

    		worker= null;
        }
    }
    
    public void setThreadPriority(String prio)
    {
    	int t = 0;
    	
    	// An unknown name leaves the priority unchanged.
    	if(prio.equals("NORM_PRIORITY"))
    		t = Thread.NORM_PRIORITY;
    	else if(prio.equals("MIN_PRIORITY"))
    		t = Thread.MIN_PRIORITY;
    	else if(prio.equals("MAX_PRIORITY"))
    		t = Thread.MAX_PRIORITY;
    	else
    		return;
    	
    	if(this.worker != null)
    		this.worker.setPriority(t);
    }
        


    public static void vibrate(int time)
    {
    	if(vibrateEnabled)
    	{
    		// Vibration needs the midlet passed to the full constructor.
    		if(midlet == null)
    			return;
    		
    		try
			{
    			Display d = Display.getDisplay(midlet);
				d.vibrate(time);
			}
			catch(Exception ex)
			{
			}
    	}
    }    
}
