/*
 * Runs one game of a three-lane, turn-based tile game. It owns the wall, the three hands plus a
 * spare hand, three shared slots plus a spare slot, the renderer and the AI brain. Each key goes
 * through handleKey, which handles pause, preview and hint cards first, then moves the cursor for
 * the current state. It then runs any queued nextStep through advanceStep, and finally acts on a
 * confirm key by setting the next step or state; on computer lanes it calls the brain instead.
 * advanceStep and commitPending drive the renderer with int-array events, and handleCommand
 * applies int-array commands that change lanes, coins and slots. serialize writes fields in
 * exactly the order the byte[] constructor reads them back.
 */
package base;

import javax.microedition.lcdui.Graphics;

public class CardGame
{
	/**
	 * Owning canvas: it supplies the save blob (setSaveData/getSaveData), saveGame and the hint
	 * card array read in resetState.
	 */
	public GameCanvasView host;
	/**
	 * Values held in state; handleKey picks its navigation and confirm branches by this value.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_CLAIM = 2;
	public static final int STATE_ACTIONS = 3;
	public static final int STATE_STEAL = 4;
	public static final int STATE_OUTCOMES = 5;
	public static final int STATE_SWAP = 6;
	public static final int STATE_PAUSED = 7;
	public static final int STATE_PREVIEW = 8;
	/**
	 * Of these, only ACTION_SELECT is compared here, as the select key; handleKey also stores it
	 * into nextStep, where the value 6 is the step that returns from the actions picker to the
	 * menu.
	 */
	public static final int ACTION_NOOP = 0;
	public static final int ACTION_DRAW = 1;
	public static final int ACTION_PLAY = 2;
	public static final int ACTION_DISCARD = 3;
	public static final int ACTION_PASS = 4;
	public static final int ACTION_SELECT = 6;
	public static final int ACTION_CONFIRM = 7;
	public static final int ACTION_CANCEL = 8;
	public static final int ACTION_UNDO = 9;
	public static final int ACTION_SKIP = 10;
	public static final int ACTION_HINT = 11;
	public static final int ACTION_END = 12;
	/**
	 * Sentinel meaning nothing queued; it is lower than the sound values queued here (3 and 4), so
	 * the first queued sound always replaces it.
	 */
	public static final byte SOUND_NONE = -56;
	/**
	 * queueSound treats FLAG_CLEAR as a vibration request and then stores FLAG_SET into
	 * pendingVibration.
	 */
	public static final byte FLAG_CLEAR = 0;
	public static final byte FLAG_SET = 1;
	public static final byte FLAG_TWO = 2;
	public static final byte FLAG_THREE = 3;
	public static final byte FLAG_FOUR = 4;
	public static final byte FLAG_FOUR_B = 4;
	public static final byte FLAG_FIVE = 5;
	public static final byte FLAG_SIX = 6;
	/**
	 * In AI mode the lanes are built from GameCanvasView.playerTypes, hint cards are skipped, and
	 * pause entry 1 returns 3 instead of redealing.
	 */
	public boolean aiMode;
	public TileWall wall;
	/**
	 * Three hands indexed by lane 0..2; outside AI mode, lanes 1 and 2 take their level from
	 * GameCanvasView.playerWins.
	 */
	public MahjongHand[] lanes;
	/**
	 * Returned by getLane for any lane index above 2.
	 */
	public MahjongHand tempLane;
	/**
	 * Three shared slots; menu cursor positions 2..4 map to slots[cursor - 2].
	 */
	public Slots[] slots;
	/**
	 * Returned by getSlot for any lane index above 2.
	 */
	public Slots extraSlot;
	public BattleView renderer;
	public int currentLane;
	private int state;
	/**
	 * True during the two-pick claim flow started from an outcome tile in 8..11; while set, mode-2
	 * masks leave entry 25 off.
	 */
	private boolean selecting;
	/**
	 * State to restore when the pause picker is left without returning to the menu.
	 */
	private int savedState;
	/**
	 * Menu cursor 0..4: 0 opens the actions picker, 1 draws, 2..4 are the slots.
	 */
	private int cursor = 1;
	/**
	 * Tile drawn from the wall and not yet placed, or -1; while set, the mode-1 mask offers only
	 * slots with room.
	 */
	private int pendingIndex = -1;
	/**
	 * Step for advanceStep to run on the next handleKey call; -1 means none.
	 */
	private int nextStep = -1;
	/**
	 * Placement {2, tile, slot} recorded by step 2; commitPending adds it to the slot once the
	 * renderer is idle, and computer lanes wait while it is set.
	 */
	private int[] lastAction;
	/**
	 * Last mask from computeMask: 5 entries in the menu, 26 in claim and 6 in the actions picker.
	 */
	public int[] allowedMoves;
	private int selectedSlot = -1;
	/**
	 * Sub-step of the swap flow (step 11): 0 start, 1 waiting for the first pick, 2 waiting for
	 * the second, 5 choosing from menuOptionRows, 6 after that choice.
	 */
	private int subState = 0;
	private Brain brain;
	/**
	 * Wraps 0..2 and becomes the next lane whenever no lane is ready.
	 */
	private int turnCounter;
	public int currentCode;
	/**
	 * Navigation rows: columns 0..2 copied from BattleView.cellPositions, column 3 the cell code
	 * that currentCode takes.
	 */
	public int[][] choiceRows;
	/**
	 * Code confirmed in the claim state, or -1; step 4 applies it and then resets it.
	 */
	private int selectedCode;
	/**
	 * Actions picker entry; 5 is the back entry and 0..4 match the buildActionFlags indices.
	 */
	private int pickerIndex = 0;
	private int lastPickerIndex = 0;
	public int[] menuOptions;
	public int[][] menuOptionRows;
	public int menuIndex;
	/**
	 * Tile chosen from a steal, outcome or swap menu, or -1. It is static, so every instance
	 * shares it.
	 */
	public static int pendingTarget;
	/**
	 * State the target came from; it is queued with event 33 and returns as command[1], where 4
	 * (STATE_STEAL) steals and 5 (STATE_OUTCOMES) pays a coin and removes the tile.
	 */
	public int lastCategory;
	public boolean gameOver;
	/**
	 * Set once the wall holds fewer than 15 tiles; a pass in the last round with all slots empty
	 * ends the game.
	 */
	public boolean lastRound;
	public boolean canActCache;
	/**
	 * When true, canAct recomputes the action flags; canAct and serialize both clear it.
	 */
	public boolean dirty = true;
	/**
	 * Running total; each pauseTimer call adds the span since startTime.
	 */
	private long totalElapsed;
	private long lastElapsed;
	private long startTime;
	/**
	 * Set when a steal, outcome or swap starts; while set, the select key reloads the last saved
	 * snapshot instead of pausing, and step 8 clears it.
	 */
	public boolean pendingCancel;
	/**
	 * handleKey sends keys to the pause picker while this is set; exitPreview clears it.
	 */
	public boolean paused;
	/**
	 * Browsing lanes: previewLane wraps over 0..2, previewIndex is clamped to 0..1.
	 */
	public boolean inPreview;
	public int previewLane;
	public int previewIndex;
	/**
	 * Indexed by row in emitMoveAction; rows with a positive entry get an extra event 24 when the
	 * bump is allowed.
	 */
	public static final int[] STEP_DELTA = { 1, 2, 0, 0, 1 };
	/**
	 * Rows picked in the swap flow, first and second; row 5 opens a count menu instead of being
	 * swapped directly.
	 */
	private int newCardIndex = -1;
	private int otherCardIndex = -1;
	/**
	 * Cached getCandidateCards result for the current swap pick; it is nulled whenever the pick
	 * changes.
	 */
	private int[] cardCandidates = null;
	/**
	 * Hint card shown to the human in lane 0, or -1 when none.
	 */
	private int pendingCard = -1;
	/**
	 * Same array object as host.hintCards, so the -1 marks written by removeCard show in the
	 * host's array too.
	 */
	private byte[] cardIds;
	public byte[] defaultCodes = new byte[]
	{ 5, 6, -1, 7, -1, 0, -1, -1, -1, -1 };
	public byte pendingSound = SOUND_NONE;
	public byte pendingVibration = SOUND_NONE;
	
	/**
	 * Starts a new game: clears the host's save blob and saves before building fresh state from
	 * the participant names.
	 */
	public CardGame(GameCanvasView canvas, int[] options,
			int mode, String[] participants, boolean aiMode)
	{
		host = canvas;
		this.aiMode = aiMode;
		host.setSaveData((byte[]) null);
		host.saveGame();
		this.initFromNames(participants);
	}
	
	/**
	 * Clears turn and selection state and sets nextStep to 0, so the first handleKey queues the
	 * opening menu events. Wall, lanes and slots are left alone.
	 */
	private void resetState()
	{
		this.cardIds = host.hintCards;
		pendingIndex = -1;
		state = STATE_MENU;
		selecting = false;
		nextStep = 0;
		lastAction = null;
		cursor = 1;
		selectedSlot = -1;
		currentLane = 0;
		turnCounter = 0;
		selectedCode = -1;
		pendingTarget = -1;
		lastCategory = -1;
		subState = 0;
		pickerIndex = 0;
		lastPickerIndex = 0;
		gameOver = false;
		pendingCancel = false;
		paused = false;
		inPreview = false;
		newCardIndex = -1;
		otherCardIndex = -1;
	}
	
	/**
	 * Restores a game from bytes read in the same order serialize writes them; each block is
	 * length-prefixed through ByteStream.readBytes.
	 */
	public CardGame(GameCanvasView canvas, int[] options,
			int mode, byte[] data)
	{
		host = canvas;
		resetState();
		ByteStream stream = new ByteStream(data);
		byte[] wallBytes = stream.readBytes();
		wall = new TileWall(wallBytes);
		
		// A saved game with under 15 tiles left resumes straight into the last round; otherwise
		// commitPending would set it only after the next placement.
		if (wall.size < 15) {
			lastRound = true;
		}
		
		lanes = new MahjongHand[3];
		for (int idx = 0; idx < lanes.length; idx++) {
			byte[] laneBytes = stream.readBytes();
			lanes[idx] = new MahjongHand(laneBytes);
			
			// After loading, lanes 1 and 2 take their level from the current playerWins.
			if (idx > 0) {
				int score = GameCanvasView.playerWins[idx - 1];
				lanes[idx].level = score;
			}
		}
		
		byte[] tempBytes = stream.readBytes();
		tempLane = new MahjongHand(tempBytes);
		slots = new Slots[3];
		
		for (int idx = 0; idx < 3; idx++) {
			byte[] slotBytes = stream.readBytes();
			slots[idx] = new Slots(slotBytes);
		}
		
		byte[] extraBytes = stream.readBytes();
		extraSlot = new Slots(extraBytes);
		currentLane = stream.readUnsignedByte();
		turnCounter = stream.readUnsignedByte();
		renderer = new BattleView(this);
		byte[] brainBytes = stream.readBytes();
		brain = new Brain(this, brainBytes);
		// Computed only after lanes, slots and the wall are loaded, because computeMask reads all
		// of them.
		allowedMoves = computeMask(1, currentLane);
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Undoes a started steal, outcome or swap by reloading the snapshot that handleCommand 19
	 * saved at the start of this lane's turn. Only the hands, currentLane and turnCounter are
	 * restored; the other blocks are read and thrown away to keep the stream aligned. The cursor
	 * survives the reset.
	 */
	private void reloadState()
	{
		int savedCursor = cursor;
		resetState();
		cursor = savedCursor;
		dirty = true;
		ByteStream stream = new ByteStream(host.getSaveData());
		stream.readBytes();
		
		for (int idx = 0; idx < lanes.length; idx++) {
			byte[] laneBytes = stream.readBytes();
			lanes[idx].load(laneBytes);
		}
		
		stream.readBytes();
		
		for (int idx = 0; idx < 3; idx++) {
			stream.readBytes();
		}
		
		stream.readBytes();
		currentLane = stream.readUnsignedByte();
		turnCounter = stream.readUnsignedByte();
		renderer.reset(false);
		stream.readBytes();
	}
	
	/**
	 * Writes wall, three hands, spare hand, three slots, spare slot, lane, turn counter and brain.
	 * The lane and counter fit one byte because both stay in 0..2. It also clears dirty, so the
	 * next canAct returns canActCache without recomputing.
	 */
	public byte[] serialize()
	{
		ByteStream stream = new ByteStream(1024);
		stream.writeBytes(wall.toBytes());
		
		for (int i = 0; i < lanes.length; i++) {
			stream.writeBytes(lanes[i].toBytes());
		}
		
		stream.writeBytes(tempLane.toBytes());
		
		for (int i = 0; i < slots.length; i++) {
			stream.writeBytes(slots[i].toBytes());
		}
		
		stream.writeBytes(extraSlot.toBytes());
		stream.writeByte((byte) currentLane);
		stream.writeByte((byte) turnCounter);
		stream.writeBytes(brain.serialize());
		dirty = false;
		return stream.toArray();
	}
	
	/**
	 * Needs at least three names. In AI mode, lanes whose playerTypes entry is nonzero get level
	 * 20; otherwise lanes 1 and 2 use playerWins.
	 */
	private void initFromNames(String[] names)
	{
		MahjongHand lane;
		resetState();
		wall = new TileWall();
		createSlots();
		lanes = new MahjongHand[3];
		
		for (int i = 0; i < 3; i++) {
			if (aiMode) {
				lane = new MahjongHand(names[i],
						GameCanvasView.playerTypes[i] != 0);
				lanes[i] = lane;
				
				if (GameCanvasView.playerTypes[i] != 0) {
					lane.level = 20;
				}
				
			} else {
				lane = new MahjongHand(names[i], i != 0);
				lanes[i] = lane;
				
				if (i > 0) {
					lane.level = GameCanvasView.playerWins[i - 1];
				}
			}
		}
		
		tempLane = new MahjongHand("temp", true);
		renderer = new BattleView(this);
		brain = new Brain(this);
		// currentLane is 0 here because resetState ran first.
		allowedMoves = computeMask(1, currentLane);
		totalElapsed = 0L;
		startTime = System.currentTimeMillis();
	}
	
	private void createSlots()
	{
		slots = new Slots[3];
		
		for (int i = 0; i < 3; i++) {
			slots[i] = new Slots();
		}
		
		extraSlot = new Slots();
	}
	
	/**
	 * Redeals within the same game: rebuilds the wall, resets slots and hands (refreshing levels),
	 * resets turn state to lane 0 and clears the saved snapshot. The pause picker calls it outside
	 * AI mode.
	 */
	private void endRound()
	{
		wall.buildDeck();
		
		for (int i = 0; i < 3; i++) {
			slots[i].reset();
		}
		
		for (int i = 0; i < 3; i++) {
			lanes[i].reset();
			
			if (i > 0) {
				lanes[i].level = GameCanvasView.playerWins[i - 1];
			}
		}
		
		lastRound = false;
		tempLane.reset();
		resetState();
		allowedMoves = computeMask(1, currentLane);
		renderer.reset(true);
		brain.clearPending();
		host.setSaveData((byte[]) null);
		host.saveGame();
	}
	
	public void onEnter()
	{
	}
	
	public long getTotalElapsed()
	{
		return totalElapsed;
	}
	
	public long getLastElapsed()
	{
		return lastElapsed;
	}
	
	/**
	 * Call once per pause; a second call before restartTimer adds the same span again.
	 */
	public void pauseTimer()
	{
		lastElapsed = System.currentTimeMillis() - startTime;
		totalElapsed += lastElapsed;
	}
	
	/**
	 * Also leaves the pause picker if it is still open, and puts the cursor back before restarting
	 * the clock.
	 */
	public void restartTimer()
	{
		if (paused) {
			exitPreview();
		}
		
		renderer.placeCursor(false);
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Keeps the highest sound until takePending: queueing 3 then 4 leaves 4, and queueing 4 then 3
	 * also leaves 4.
	 */
	public void queueSound(byte sound)
	{
		if (sound == FLAG_CLEAR)
		{
			pendingVibration = FLAG_SET;
		}
		else if (pendingSound < sound)
		{
			pendingSound = sound;
		}
	}
	
	/**
	 * Returns {sound, vibration} and resets both to SOUND_NONE, so each is delivered once.
	 */
	public byte[] takePending()
	{
		byte[] pending = { pendingSound, pendingVibration };
		pendingSound = SOUND_NONE;
		pendingVibration = SOUND_NONE;
		return pending;
	}
	
	/**
	 * Among slots flagged in a mode-1 mask (entries 2..4), returns the first one holding 3 tiles,
	 * or -1. For example, flags {1,1,0,1,1} give slots {1,2}; if slot 1 holds 3 tiles the result
	 * is 1.
	 */
	private int findFirstMatch(int[] flags)
	{
		int[] indices = indicesOfFlags(flags);
		
		if (indices != null)
		{
			for (int i = 0; i < indices.length; ++i)
			{
				if (slots[indices[i]].query(Slots.MODE_COUNT)[0] == 3)
				{
					return indices[i];
				}
			}
			
			return -1;
		}
		
		return -1;
	}
	
	/**
	 * Marks only the first matching entry; a hint shown once is never offered again.
	 */
	private void removeCard(int cardId)
	{
		int length = cardIds.length;
		
		for (int j = 0; j < length; ++j)
		{
			if (cardIds[j] == cardId)
			{
				cardIds[j] = -1;
				return;
			}
		}
	}
	
	/**
	 * Chooses the next hint for the human by priority; it does nothing while one is showing. In
	 * the menu the order is hint 0 always, then 1 if drawing is allowed, 2 if it is not, 3 if an
	 * offered slot is full, and 4 for actions with at least 3 coins. Hints 2, 3 and 4 also move
	 * the cursor to the item they point at.
	 */
	private void updateAutoSelection()
	{
		if (pendingCard >= 0)
		{
			return;
		}
		
		if (state == STATE_MENU)
		{
			int[] menuMask = computeMask(1, currentLane);
			
			if (cardIds[0] >= 0)
			{
				pendingCard = cardIds[0];
			}
			else if (menuMask[1] == 1 && cardIds[1] >= 0)
			{
				pendingCard = cardIds[1];
			}
			else if (menuMask[1] == 0 && cardIds[2] >= 0)
			{
				pendingCard = cardIds[2];
				cursor = 2;
				renderer.enqueue(new int[] { 15, 2 });
			}
			else if (findFirstMatch(menuMask) >= 0 && cardIds[3] >= 0)
			{
				pendingCard = cardIds[3];
				// findFirstMatch gives the slot index; +2 turns it into its cursor position.
				cursor = findFirstMatch(menuMask) + 2;
				renderer.enqueue(new int[] { 15, cursor });
			}
			else if (menuMask[0] == 1
					&& selectedSlot == -1
					&& lanes[currentLane].coins >= 3
					&& cardIds[4] >= 0)
			{
				pendingCard = cardIds[4];
				cursor = 0;
				renderer.enqueue(new int[] { 15, cursor });
			}
		}
		else if (state == STATE_CLAIM && renderer.isIdle())
		{
			int tile = -1;
			
			if (selectedSlot >= 0)
			{
				tile = slots[selectedSlot].query(Slots.MODE_FIRST)[0];
			}
			
			if (cardIds[5] >= 0)
			{
				pendingCard = cardIds[5];
			}
			else if (currentCode == 25 && cardIds[8] >= 0)
			{
				pendingCard = cardIds[8];
			}
			else if (currentCode == 0 && cardIds[9] >= 0)
			{
				pendingCard = cardIds[9];
			}
			else if (tile > 7 && tile < 12 && cardIds[6] >= 0)
			{
				pendingCard = cardIds[6];
			}
			else if (tile >= 20 && cardIds[7] >= 0)
			{
				pendingCard = cardIds[7];
			}
		}
	}
	
	public int getPendingCard()
	{
		return pendingCard;
	}
	
	// Runs one queued step of the turn, feeding the renderer its events.
	private void advanceStep()
	{
		// Step 0, set by resetState: refreshes the menu mask and queues the opening menu events.
		if (nextStep == 0)
		{
			allowedMoves = computeMask(1, currentLane);
			renderer.enqueue(new int[] { 4, 1 });
			renderer.enqueue(new int[] { 16, allowedMoves[cursor] });
			nextStep = -1;
		}
		else if (nextStep == 1)
		{
			// The mask is rebuilt after the draw because a set pendingIndex switches mode 1 to the
			// slots-with-room form.
			allowedMoves = computeMask(1, currentLane);
			pendingIndex = wall.drawTile();
			allowedMoves = computeMask(1, currentLane);
			renderer.enqueue(new int[] { 16, allowedMoves[cursor] });
			renderer.enqueue(new int[] { 7, pendingIndex });
			nextStep = -1;
		}
		else if (nextStep == 2)
		{
			// Step 2 only animates the placement of the drawn tile into slot cursor-2 at its free
			// index; the slot itself changes later in commitPending through lastAction.
			int slotIndex = cursor - 2;
			renderer.enqueue(new int[] { 16, allowedMoves[cursor] });
			int[] slotInfo = slots[slotIndex].query(Slots.MODE_FREE_INDEX);
			renderer.enqueue(new int[] { 8, pendingIndex, slotIndex, slotInfo[0] });
			lastAction = new int[] { 2, pendingIndex, slotIndex };
			pendingIndex = -1;
			nextStep = -1;
		}
		else if (nextStep == 3)
		{
			// Step 3 takes from the chosen slot and chains into step 4 on the next call.
			selectedSlot = cursor - 2;
			renderer.enqueue(new int[] { 5, selectedSlot });
			nextStep = 4;
		}
		else if (nextStep == 4)
		{
			// Step 4 resolves one tile, either from a menu target (amount 2) or from the selected
			// slot's first tile and amount. Tile 12 pays coins through command 10, which re-queues
			// step 4. Tile -1 means the slot is used up and the lane passes. Otherwise it opens or
			// applies the claim.
			int[] tiles = new int[2];
			int[] amounts = new int[2];
			
			if (pendingTarget == -1)
			{
				// Neither a target nor a slot is selected, so the turn goes straight to end of
				// turn.
				if (selectedSlot == -1) {
					nextStep = 8;
					return;
				}
				
				tiles = slots[selectedSlot].query(Slots.MODE_FIRST);
				amounts = slots[selectedSlot].query(Slots.MODE_FILLED_INDEX);
			}
			else
			{
				tiles[0] = pendingTarget;
				amounts[0] = 2;
			}
			
			if (tiles[0] == 12)
			{
				renderer.enqueue(new int[] { 10, amounts[0] });
				slots[selectedSlot].clearFirst();
			}
			else if (tiles[0] == -1)
			{
				lanes[currentLane].ready = false;
				slots[selectedSlot].active = false;
				int nextLane = nextPlayableLane();
				allowedMoves = computeMask(1, currentLane);
				state = STATE_MENU;
				selectedSlot = -1;
				renderer.enqueue(new int[] { 6 });
				
				boolean newDeal = false;
				boolean allEmpty = true;
				
				for (int slot = 0; slot < 3; slot++) {
					if (slots[slot].query(Slots.MODE_COUNT)[0] != 0) {
						allEmpty = false;
						break;
					}
				}
				
				// nextStep stays 4 here, but handleKey returns 2 on gameOver before it can reach
				// advanceStep again.
				if (lastRound && allEmpty)
				{
					gameOver = true;
					renderer.enqueue(new int[] { 34, 40 });
					return;
				}
				
				renderer.enqueue(new int[] { 12 });
				
				// No lane is ready, so every lane and slot reopens and turnCounter advances and
				// becomes the next lane; for example, 2 becomes 3 and wraps to 0.
				if (nextLane == -1)
				{
					for (int slot = 0; slot < 3; slot++) {
						lanes[slot].ready = true;
						slots[slot].active = true;
					}
					
					++turnCounter;
					
					if (turnCounter > 2) {
						turnCounter = 0;
					}
					
					renderer.enqueue(new int[] { 19, turnCounter });
					newDeal = true;
				}
				else
				{
					renderer.enqueue(new int[] { 19, nextLane });
				}
				
				renderer.enqueue(new int[] { 18, 0 });
				renderer.enqueue(new int[] { 13 });
				
				if (newDeal)
				{
					renderer.enqueue(new int[] { 30, 20 });
				}
				
				renderer.enqueue(new int[] { 15, 1 });
				renderer.enqueue(new int[] { 4, 1 });
				
				if (currentLane != 0)
				{
					renderer.enqueue(new int[] { 2, 15 });
				}
				
				renderer.enqueue(new int[] { 17, 0 });
				cursor = 1;
			}
			else if (selectedCode == -1)
			{
				allowedMoves = computeMask(2, currentLane);
				choiceRows = buildValidRows();
				
				if ((!lanes[currentLane].computer) && (tiles[0] != 12))
				{
					currentCode = pickBestCard(choiceRows);
					renderer.enqueue(new int[] { 1, currentCode });
					renderer.enqueue(new int[] { 17, 1 });
				}
				
				state = STATE_CLAIM;
			}
			else if (selectedCode != -1)
			{
				renderer.enqueue(new int[] { 17, 0 });
				renderer.enqueue(new int[] { 1, currentCode });
				
				if (pendingTarget != -1)
				{
					renderer.enqueue(new int[] { 33, lastCategory });
				}
				else
				{
					renderer.enqueue(new int[] { 20, 0 });
				}
				
				renderer.enqueue(new int[] { 9, tiles[0], amounts[0], currentCode });
				
				if (currentCode != 25)
				{
					renderer.enqueue(new int[] { 21, tiles[0], 0 });
				}
				else
				{
					renderer.enqueue(new int[] { 22, tiles[0] });
				}
				
				selectedCode = -1;
				
				if (pendingTarget != -1)
				{
					nextStep = 8;
				}
				else
				{
					nextStep = 4;
				}
				return;
			}
			
			nextStep = -1;
		}
		else if (nextStep == 6)
		{
			renderer.enqueue(new int[] { 27, 1 });
			allowedMoves = computeMask(1, currentLane);
			state = STATE_MENU;
			nextStep = -1;
		}
		else if (nextStep == 10)
		{
			renderer.enqueue(new int[] { 28, 0 });
			renderer.enqueue(new int[] { 41, otherCardIndex });
			
			int[] event = new int[50];
			int count = 0;
			event[count++] = 35;
			event[count++] = 0;
			event[count++] = 0;
			event[count++] = 20;
			event[count++] = newCardIndex;
			event[count++] = otherCardIndex;
			
			int[][] firstTiles = lanes[currentLane].listTilesInGroup(newCardIndex);
			int firstCount = firstTiles.length;
			int[] firstTargets = lanes[currentLane].getGroupSlots(otherCardIndex, firstCount);
			
			for (int k = 0; k < firstTargets.length; k++)
			{
				event[count++] = firstTiles[k][0];
				event[count++] = firstTiles[k][1];
				event[count++] = firstTargets[k];
			}
			
			int[][] secondTiles = lanes[currentLane].listTilesInGroup(otherCardIndex);
			int secondCount = secondTiles.length;
			int[] secondTargets = lanes[currentLane].getGroupSlots(newCardIndex, secondCount);
			
			for (int k = 0; k < secondTargets.length; k++)
			{
				event[count++] = secondTiles[k][0];
				event[count++] = secondTiles[k][1];
				event[count++] = secondTargets[k];
			}
			
			int[] trimmed = new int[count];
			for (int k = 0; k < count; k++)
			{
				trimmed[k] = event[k];
			}
			
			renderer.enqueue(trimmed);
			renderer.enqueue(new int[] { 2, 10 });
			nextStep = 8;
			return;
		}
		else if (nextStep == 7)
		{
			renderer.enqueue(new int[] { 28, 0 });
			renderer.enqueue(new int[] { 1, 22 });
			renderer.enqueue(new int[] { 11, 0 });
			renderer.enqueue(new int[] { 2, 10 });
			nextStep = 8;
		}
		else if (nextStep == 12)
		{
			lanes[currentLane].setSlotValue(newCardIndex, -1);
			renderer.enqueue(new int[] { 45, newCardIndex, otherCardIndex, pendingTarget });
			renderer.enqueue(new int[] { 2, 10 });
			renderer.pendingEvent = -1;
			nextStep = 8;
		}
		else if (nextStep == 9)
		{
			renderer.enqueue(new int[] { 28, 0 });
			renderer.enqueue(new int[] { 29, 0 });
			renderer.enqueue(new int[] { 2, 10 });
			nextStep = 8;
		}
		else if (nextStep == 8)
		{
			int previousLane = currentLane;
			int nextLane = nextPlayableLane();
			
			if (nextLane != previousLane)
			{
				renderer.enqueue(new int[] { 12 });
				renderer.enqueue(new int[] { 19, nextLane });
				renderer.enqueue(new int[] { 13 });
			}
			else
			{
				renderer.enqueue(new int[] { 19, nextLane });
			}
			
			renderer.enqueue(new int[] { 18, 0 });
			renderer.enqueue(new int[] { 15, 1 });
			renderer.enqueue(new int[] { 4, 1 });
			dirty = true;
			pendingCancel = false;
			allowedMoves = computeMask(1, currentLane);
			state = STATE_MENU;
			cursor = 1;
			nextStep = -1;
		}
		else if (nextStep == 11)
		{
			switch (subState)
			{
				// Starts the swap with the first candidate highlighted; handleKey then fills
				// newCardIndex and otherCardIndex as picks are confirmed.
				case 0:
				{
					cardCandidates = null;
					currentCode = getCandidateCards(-1)[0];
					int row = lanes[currentLane].getRowOf(currentCode);
					renderer.enqueue(new int[] { 28, 0 });
					renderer.enqueue(new int[] { 38, 1 });
					renderer.enqueue(new int[] { 41, row });
					renderer.enqueue(new int[] { 39, 36, 30 });
					renderer.enqueue(new int[] { 17, 1 });
					state = STATE_SWAP;
					newCardIndex = -1;
					otherCardIndex = -1;
					++subState;
					break;
				}
				
				case 1:
					if (newCardIndex >= 0)
					{
						cardCandidates = null;
						
						// Row 5 opens a count menu; when the hand has exactly one group, that
						// group's count is left out.
						if (newCardIndex == 5)
						{
							int[][] stats = lanes[currentLane].getGroupInfo();
							
							if (stats.length == 1)
							{
								menuOptionRows = lanes[currentLane]
										.getCountsExcluding(stats[0][0]);
							}
							else
							{
								menuOptionRows = lanes[currentLane]
										.getAllCounts();
							}
							
							menuIndex = 0;
							renderer.enqueue(new int[] { 44, 1 });
							subState = 5;
							break;
						}
						
						int[] others = getCandidateCards(newCardIndex);
						// No row can swap with this pick, so the pick is cleared and the flow
						// waits for another.
						if (others == null)
						{
							newCardIndex = -1;
							break;
						}
						
						currentCode = others[0];
						int row = lanes[currentLane].getRowOf(currentCode);
						renderer.enqueue(new int[] { 17, 0 });
						renderer.enqueue(new int[] { 41, row });
						renderer.enqueue(new int[] { 39, 37, 30 });
						renderer.enqueue(new int[] { 17, 1 });
						++subState;
					}
					break;
					
				case 2:
					if (otherCardIndex >= 0)
					{
						if (otherCardIndex == 5)
						{
							menuOptionRows = lanes[currentLane]
									.getCountsExcluding(lanes[currentLane]
											.getGroupBase(newCardIndex));
							if (menuOptionRows == null)
							{
								otherCardIndex = -1;
								break;
							}
							
							menuIndex = 0;
							renderer.enqueue(new int[] { 44, 1 });
							subState = 5;
							break;
						}
						
						renderer.enqueue(new int[] { 17, 0 });
						nextStep = 10;
						++subState;
					}
					break;
					
				// Runs after a count-menu choice. With no second pick yet, the menu belonged to
				// the first pick and the flow moves on to partner choice; otherwise the swap is
				// launched.
				case 6:
					renderer.enqueue(new int[] { 44, 0 });
					
					if (otherCardIndex == -1)
					{
						if (newCardIndex == 5)
						{
							int[] others = getCandidateCards(newCardIndex);
							if (others == null)
							{
								newCardIndex = -1;
								subState = 1;
								break;
							}
							
							currentCode = others[0];
							int row = lanes[currentLane].getRowOf(currentCode);
							renderer.enqueue(new int[] { 17, 0 });
							renderer.enqueue(new int[] { 41, row });
							renderer.enqueue(new int[] { 39, 37, 30 });
							renderer.enqueue(new int[] { 17, 1 });
						}
						
						subState = 2;
						break;
					}
					
					renderer.enqueue(new int[] { 17, 0 });
					nextStep = 10;
					++subState;
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * Applies a recorded placement only once the renderer is idle, then passes the turn. The first
	 * time the wall drops below 15 it starts the last round and queues its event.
	 */
	public void commitPending()
	{
		if (!renderer.isIdle()) {
			return;
		}
		
		if (lastAction == null) {
			return;
		}
		
		if (lastAction[0] == 2)
		{
			slots[lastAction[2]].addItem(lastAction[1]);
			int previousLane = currentLane;
			int nextLane = nextPlayableLane();
			
			if (nextLane != previousLane)
			{
				renderer.enqueue(new int[] { 12 });
				renderer.enqueue(new int[] { 19, nextLane });
				renderer.enqueue(new int[] { 13 });
			}
			else
			{
				renderer.enqueue(new int[] { 19, nextLane });
			}
			
			renderer.enqueue(new int[] { 18, 0 });
			
			if ((wall.size < 15) && (lastRound == false))
			{
				lastRound = true;
				renderer.enqueue(new int[] { 30, 50 });
			}
			
			lastAction = null;
		}
		
		dirty = true;
	}
	
	/**
	 * Applies a command in the same int-array form as the queued events. Command 19 switches lanes
	 * and stores a fresh snapshot to the host, which reloadState restores later.
	 */
	public void handleCommand(int[] command)
	{
		if (command[0] == 19)
		{
			currentLane = command[1];
			dirty = true;
			allowedMoves = computeMask(1, currentLane);
			if (!lanes[currentLane].computer)
			{
				cursor = 1;
				renderer.setSelection(cursor);
				renderer.cursorStyle = allowedMoves[cursor];
				selectedSlot = -1;
				nextStep = -1;
			}
			else
			{
				brain.markPending();
			}
			host.setSaveData(serialize());
		}
		else if (command[0] == 10)
		{
			// Command 10 adds coins and resumes step 4, so the slot's next tile is taken.
			lanes[currentLane].coins += command[1];
			nextStep = 4;
		}
		else if (command[0] == 20)
		{
			slots[selectedSlot].clearFirst();
		}
		else if (command[0] == 33)
		{
			if (command[1] == 4)
			{
				stealCard(pendingTarget);
			}
			else if (command[1] == 5)
			{
				--lanes[currentLane].coins;
				lanes[currentLane].removeTile(pendingTarget);
			}
			
			queueSound((byte) 4);
			pendingTarget = -1;
		}
		else if (command[0] == 21)
		{
			boolean emitMove = true;
			// Command 21 places the current code's tile. A command whose third entry is 1, as
			// emitCardActions queues, suppresses the bump event.
			lanes[currentLane].setSlot(currentCode, command[1]);
			
			if (command[2] == 1)
			{
				emitMove = false;
			}
			
			int row = lanes[currentLane].getRowOf(currentCode);
			emitCardActions(row);
			emitMoveAction(row, emitMove);
		}
		else if (command[0] == 22)
		{
			lanes[currentLane].addTile(command[1]);
		}
	}
	
	/**
	 * If the row mixes groups, it pulls out a special tile and either places it in an empty slot
	 * (queuing command 21 with the bump off) or queues command 22, which returns it to the hand.
	 */
	public void emitCardActions(int row)
	{
		if (lanes[currentLane].hasMixedGroups(row))
		{
			int emptySlot = lanes[currentLane].findEmptySlotIndex(row);
			int special = lanes[currentLane].extractSpecial(row);
			
			if (emptySlot != -1)
			{
				currentCode = emptySlot;
				renderer.enqueue(new int[] { 1, emptySlot });
				renderer.enqueue(new int[] { 3, emptySlot });
				renderer.enqueue(new int[] { 21, special, 1 });
			}
			else
			{
				renderer.enqueue(new int[] { 22, special });
			}
		}
	}
	
	public void emitMoveAction(int row, boolean emitBump)
	{
		// Rows -1, 3 and 5 are skipped, which also keeps the index inside STEP_DELTA's five
		// entries.
		if ((row != -1) && (row != 3) && (row != 5)
				&& (lanes[currentLane].isFull(row)))
		{
			renderer.enqueue(new int[] { 23, row });
			if ((STEP_DELTA[row] > 0) && (emitBump))
			{
				renderer.enqueue(new int[] { 24, row });
			}
		}
	}
	
	/**
	 * Runs the same row checks as a single placement on both swapped rows; row 5 skips the group
	 * check, and emitMoveAction ignores it anyway.
	 */
	public void clearSelection()
	{
		if (newCardIndex != 5)
		{
			emitCardActions(newCardIndex);
		}
		
		emitMoveAction(newCardIndex, false);
		if (otherCardIndex != 5)
		{
			emitCardActions(otherCardIndex);
		}
		
		emitMoveAction(otherCardIndex, false);
		pendingTarget = -1;
		newCardIndex = -1;
		otherCardIndex = -1;
	}
	
	public void cancelSelection()
	{
		// Writes the held target back into the second pick's row slot before clearing both picks.
		lanes[currentLane].setSlotValue(otherCardIndex, pendingTarget);
		
		selecting = false;
		pendingTarget = -1;
		newCardIndex = -1;
		otherCardIndex = -1;
	}
	
	/**
	 * Lists item ids for rows that can be picked in a swap; rows above 3 shift down by one when
	 * indexed into BattleView.itemIndices. With a first pick, rows of the same group are skipped,
	 * and so are rows that cannot hold each other's tiles or have the same length. Returns null
	 * when nothing qualifies.
	 */
	public int[] getCandidateCards(int excludedRow)
	{
		MahjongHand hand = getLane(currentLane);
		int excludedItem = -1;
		
		if (excludedRow >= 0)
		{
			if (excludedRow > 3)
			{
				excludedItem = BattleView.itemIndices[excludedRow - 1];
			}
			else
			{
				excludedItem = BattleView.itemIndices[excludedRow];
			}
		}
		int found = 0;
		int[] candidateRows = hand.getCandidateActions();
		
		if (candidateRows == null)
		{
			return null;
		}
		
		int[] items = new int[candidateRows.length];
		int length = candidateRows.length;
		int groupBase = -1;
		
		if (excludedRow >= 0)
		{
			// For row 5 the group base is the tile chosen from the count menu, not a hand lookup.
			if (excludedRow == 5)
			{
				groupBase = pendingTarget;
			}
			else
			{
				groupBase = hand.getGroupBase(excludedRow);
			}
		}
		
		if (excludedRow == 5)
		{
			for (int k = 0; k < length; k++)
			{
				int row = candidateRows[k];
				
				if ((row == excludedRow) || (hand.getGroupBase(row) == groupBase))
				{
					continue;
				}
				
				if (row > 3)
				{
					row--;
				}
				
				if (BattleView.itemIndices[row] != excludedItem)
				{
					items[found] = BattleView.itemIndices[row];
					found++;
				}
			}
		}
		else
		{
			for (int k = 0; k < length; k++)
			{
				int row = candidateRows[k];
				
				if (row == excludedRow)
				{
					continue;
				}
				
				if (excludedRow >= 0)
				{
					if (row != 5)
					{
						if (hand.getGroupBase(row) == groupBase)
						{
							continue;
						}
						
						boolean rowFits = hand.slots[row].length >= hand
								.countTiles(excludedRow);
						
						if (!rowFits)
						{
							continue;
						}
						
						boolean excludedFits = hand.slots[excludedRow].length >= hand
								.countTiles(row);
						
						if (!excludedFits)
						{
							continue;
						}
						
						boolean sizesDiffer = hand.slots[excludedRow].length != hand
								.slots[row].length;
						
						if (!sizesDiffer)
						{
							continue;
						}
					}
				}
				
				if (row > 3)
				{
					row--;
				}
				
				if (BattleView.itemIndices[row] != excludedItem)
				{
					items[found] = BattleView.itemIndices[row];
					found++;
				}
			}
		}
		
		if (found == 0)
		{
			return null;
		}
		
		int[] result = new int[found];
		System.arraycopy(items, 0, result, 0, found);
		return result;
	}
	
	/**
	 * Leaves the pause picker. If the renderer asked for the menu, turn state is reset to the
	 * menu; otherwise the state saved on pausing comes back.
	 */
	public void exitPreview()
	{
		paused = false;
		
		if (renderer.returnToMenu)
		{
			renderer.refreshMenu = true;
			renderer.returnToMenu = false;
			allowedMoves = computeMask(1, currentLane);
			state = STATE_MENU;
			nextStep = -1;
		}
		else
		{
			state = savedState;
		}
	}
	
	/**
	 * Returns 0 normally, 2 on game over, and 1, 3 or 4 for pause entries 3, 1 (AI mode) and 2.
	 * Input is handled in order: select, pause picker, preview, busy renderer, hints, navigation,
	 * queued step, confirm.
	 */
	public int handleKey(int key)
	{
		if (key == ACTION_SELECT)
		{
			// Select during a started steal, outcome or swap undoes it by reloading the turn
			// snapshot.
			if (pendingCancel)
			{
				reloadState();
				queueSound((byte) 3);
				return 0;
			}
			
			if (inPreview)
			{
				inPreview = false;
			}
			else if (paused)
			{
				exitPreview();
			}
			else if (state == STATE_ACTIONS)
			{
				nextStep = ACTION_SELECT;
			}
			else
			{
				savedState = state;
				renderer.resetMenuCursor();
				state = STATE_PAUSED;
				lastPickerIndex = 0;
			}
			
			return 0;
		}
		
		if (paused)
		{
			// Key 4 confirms the pause picker entry; entries 0 and 4 stay in the game here.
			if (key == 4)
			{
				if (lastPickerIndex == 0)
				{
					exitPreview();
					inPreview = true;
					
					if (!lanes[currentLane].computer)
					{
						previewLane = currentLane;
					}
					else
					{
						previewLane = 0;
					}
					
					previewIndex = 0;
					renderer.initSlide(previewLane);
					return 0;
				}
				
				if (lastPickerIndex == 1)
				{
					if (aiMode)
					{
						return 3;
					}
					
					exitPreview();
					endRound();
					return 0;
				}
				
				if (lastPickerIndex == 2)
				{
					return 4;
				}
				
				if (lastPickerIndex == 3)
				{
					return 1;
				}
				
				if (lastPickerIndex == 4)
				{
					exitPreview();
					return 0;
				}
			}
			
			// Movement is ignored while the picker is still animating.
			if (!renderer.isMenuMoving())
			{
				int previous = lastPickerIndex;
				lastPickerIndex = renderer.findNeighbor(lastPickerIndex, key,
						BattleView.rowOffsets, new int[] { 0, 0, 1, 1 });
				
				if (previous != lastPickerIndex) {
					renderer.setMenuIndex(lastPickerIndex);
				}
			}
		}
		else if (inPreview)
		{
			if (key == 1)
			{
				// Left and right wrap the lane over 0..2; up and down clamp the index to 0..1.
				int lane = previewLane - 1;
				
				if (lane < 0) {
					lane = 2;
				}
				
				renderer.startSlide(lane, previewIndex);
			}
			else if (key == 0)
			{
				int lane = previewLane + 1;
				
				if (lane > 2) {
					lane = 0;
				}
				
				renderer.startSlide(lane, previewIndex);
			}
			else if (key == 2)
			{
				int index = previewIndex - 1;
				
				if (index < 0) {
					index = 0;
				}
				
				renderer.startSlide(previewLane, index);
			}
			else if (key == 3)
			{
				int index = previewIndex + 1;
				
				if (index > 1) {
					index = 1;
				}
				
				renderer.startSlide(previewLane, index);
			}
			
			return 0;
		}
		
		// Every key is dropped until the renderer's queue has played out.
		if (!renderer.isIdle()) {
			return 0;
		}
		
		if (gameOver) {
			return 2;
		}
		
		// Only a human in lane 0 outside AI mode gets hints. While one shows, every key is
		// swallowed; key 4 dismisses it for good and shows the next, or queues 43 when none are
		// left.
		if ((!aiMode) && (currentLane == 0))
		{
			int previousCard = pendingCard;
			
			updateAutoSelection();
			
			if ((pendingCard >= 0) && (pendingCard != previousCard))
			{
				renderer.messageWidth = -1;
				host.saveGame();
				
				if (previousCard == -1)
				{
					renderer.enqueue(new int[] { 42 });
				}
			}
			if (pendingCard >= 0)
			{
				if (key == 4)
				{
					renderer.messageWidth = -1;
					removeCard(pendingCard);
					pendingCard = -1;
					updateAutoSelection();
					if (pendingCard == -1)
					{
						renderer.enqueue(new int[] { 43 });
					}
				}
				return 0;
			}
		}
		
		if (!lanes[currentLane].computer)
		{
			if (state == STATE_MENU)
			{
				if (key == 2)
				{
					// Moving left skips inactive slots downward and may land on 1; for example,
					// from 4 with slot 1 inactive and slot 0 active, the cursor goes to 2.
					if (cursor != 0)
					{
						cursor--;
						
						if (cursor >= 2)
						{
							int candidate;
							for (candidate = cursor; candidate >= 2
									&& !slots[candidate - 2].active; candidate--) {
							}
							cursor = candidate;
						}
						
						renderer.enqueue(new int[] { 14, cursor });
						renderer.enqueue(new int[] { 16, allowedMoves[cursor] });
					}
				}
				else if (key == 3 && cursor != 4)
				{
					// Moving right skips inactive slots upward; if the search reaches 4 and that
					// slot is inactive, the cursor stays where it was.
					int previous = cursor;
					cursor++;
					
					if (cursor >= 2)
					{
						int candidate = cursor;
						while (true)
						{
							if (candidate == 4 && !slots[candidate - 2].active)
							{
								cursor = previous;
								break;
							}
							
							if (slots[candidate - 2].active)
							{
								cursor = candidate;
								break;
							}
							
							candidate++;
						}
					}
					
					if (previous != cursor)
					{
						renderer.enqueue(new int[] { 14, cursor });
						renderer.enqueue(new int[] { 16, allowedMoves[cursor] });
					}
				}
			}
			else if (state == STATE_CLAIM)
			{
				int previous = currentCode;
				int found = -1;
				for (int n = 0; n < choiceRows.length; n++)
				{
					if (choiceRows[n][3] == currentCode)
					{
						found = n;
					}
				}
				int neighbor = renderer.findNeighbor(found, key, choiceRows,
						new int[] { 1, 1, 1, 1 });
				
				currentCode = choiceRows[neighbor][3];
				
				if (previous != currentCode)
				{
					renderer.enqueue(new int[] { 1, currentCode });
				}
			}
			else if (state == STATE_ACTIONS)
			{
				int previous = pickerIndex;
				pickerIndex = renderer.findNeighbor(pickerIndex, key,
						BattleView.menuPositions, new int[] { 0, 0, 1, 1 });
				if (previous != pickerIndex)
				{
					renderer.enqueue(new int[] { 26, pickerIndex });
				}
			}
			else if ((state != STATE_STEAL) && (state != STATE_OUTCOMES))
			{
				if (state == STATE_SWAP)
				{
					// Navigation runs over this pick's candidates only; if the highlighted code is
					// not among them, the cursor does not move.
					if (subState < 5)
					{
						int previous = currentCode;
						int found = -1;
						if (cardCandidates == null)
						{
							cardCandidates = getCandidateCards(newCardIndex);
						}
						int[] candidates = cardCandidates;
						int[][] candidateRows = new int[candidates.length][4];
						
						for (int k = 0; k < candidates.length; k++)
						{
							candidateRows[k][0] = BattleView.cellPositions[candidates[k]][0];
							candidateRows[k][1] = BattleView.cellPositions[candidates[k]][1];
							candidateRows[k][3] = candidates[k];
						}
						for (int k = 0; k < candidateRows.length; k++)
						{
							if (candidateRows[k][3] == currentCode)
							{
								found = k;
								break;
							}
						}
						
						if (found >= 0)
						{
							currentCode = candidateRows[renderer.findNeighbor(found, key,
									candidateRows, new int[] { 1, 1, 1, 1 })][3];
							
							if (previous != currentCode)
							{
								renderer.enqueue(new int[] { 1, currentCode });
							}
						}
					}
					else if (subState == 5)
					{
						int previous = menuIndex;
						if (key == 1)
						{
							if (menuIndex != 0)
							{
								menuIndex--;
							}
						}
						else if (key == 0 && menuOptionRows.length - 1 > menuIndex)
						{
							menuIndex++;
						}
					}
				}
			}
			else
			{
				int previous = menuIndex;
				if (key == 1)
				{
					if (menuIndex != 0)
					{
						menuIndex--;
					}
				}
				else if (key == 0 && menuOptions.length - 1 > menuIndex)
				{
					menuIndex++;
				}
			}
		}
		
		// The queued step runs after navigation but before confirm handling, so a step that this
		// key's confirm sets runs on the next call.
		if (nextStep != -1)
		{
			advanceStep();
		}
		
		if (!lanes[currentLane].computer)
		{
			if (state == STATE_MENU)
			{
				if (key == 4)
				{
					// A cursor of 0 opens the actions picker, 1 draws, and 2..4 place the drawn
					// tile if there is one, otherwise take from that slot.
					if ((cursor == 0) && (allowedMoves[0] == 1))
					{
						pickerIndex = 0;
						allowedMoves = computeMask(3, currentLane);
						renderer.enqueue(new int[] { 25, 0 });
						state = STATE_ACTIONS;
					}
					
					if ((cursor == 1) && (allowedMoves[1] == 1))
					{
						nextStep = 1;
					}
					else if ((cursor >= 2) && (cursor <= 4)
							&& (allowedMoves[cursor] == 1))
					{
						if (pendingIndex != -1)
						{
							nextStep = 2;
						}
						else
						{
							nextStep = 3;
						}
					}
				}
			}
			else if (state == STATE_CLAIM)
			{
				if (key == 4 && renderer.isIdle())
				{
					// Two-pick claim: the first confirm holds the tile in the chosen cell and
					// rebuilds the choices, and the second queues step 12.
					if (selecting)
					{
						if (pendingTarget == -1)
						{
							pendingTarget = lanes[currentLane].getSlot(currentCode);
							newCardIndex = currentCode;
							renderer.pendingEvent = pendingTarget;
							allowedMoves = computeMask(2, currentLane);
							choiceRows = buildValidRows();
							currentCode = choiceRows[0][3];
							renderer.enqueue(new int[] { 1, currentCode });
						}
						else
						{
							otherCardIndex = currentCode;
							renderer.enqueue(new int[] { 17, 0 });
							nextStep = 12;
						}
						
						return 0;
					}
					
					// Marks the code as confirmed; step 4 then applies it.
					selectedCode = currentCode;
					nextStep = 4;
				}
			}
			else if (state == STATE_ACTIONS)
			{
				if (key == 4)
				{
					if (pickerIndex == 5)
					{
						nextStep = 6;
					}
					else if (allowedMoves[pickerIndex] == 1)
					{
						if (pickerIndex == 0)
						{
							nextStep = 7;
						}
						else if (pickerIndex == 1)
						{
							pendingCancel = true;
							state = STATE_OUTCOMES;
							menuOptions = lanes[currentLane].getAvailableOutcomes();
							menuIndex = 0;
							renderer.enqueue(new int[] { 31, 1 });
							pickerIndex = -1;
						}
						else if (pickerIndex == 2)
						{
							pendingCancel = true;
							subState = 0;
							nextStep = 11;
						}
						else if (pickerIndex == 3)
						{
							pendingCancel = true;
							state = STATE_STEAL;
							menuOptions = collectAllCards();
							
							// The steal list starts at entry 2 when it has three or more entries,
							// otherwise at its last entry.
							if (menuOptions.length >= 3)
							{
								menuIndex = 2;
							}
							else
							{
								menuIndex = menuOptions.length - 1;
							}
							
							renderer.enqueue(new int[] { 31, 1 });
							pickerIndex = -1;
						}
						else if (pickerIndex == 4)
						{
							nextStep = 9;
						}
					}
				}
			}
			else if ((state != STATE_STEAL) && (state != STATE_OUTCOMES))
			{
				if (state == STATE_SWAP && key == 4)
				{
					// The highlighted item is mapped back to its row, adding one from index 3 up
					// to skip row 3. The first confirm fills newCardIndex and the second fills
					// otherCardIndex, and step 11 picks them up.
					if (subState != 5)
					{
						int found = -1;
						
						for (int n = 0; n < BattleView.itemIndices.length; n++)
						{
							if (currentCode == BattleView.itemIndices[n])
							{
								found = n;
								break;
							}
						}
						
						if (found >= 0)
						{
							if (found >= 3)
							{
								found++;
							}
							if (newCardIndex == -1)
							{
								newCardIndex = found;
								return 0;
							}
							if (otherCardIndex == -1)
							{
								otherCardIndex = found;
								return 0;
							}
						}
						return 0;
					}
					
					// A count-menu confirm stores the chosen count's tile and sends step 11 to its
					// subState 6 branch.
					subState = 6;
					pendingTarget = menuOptionRows[menuIndex][0];
				}
			}
			else if (key == 4)
			{
				pendingTarget = menuOptions[menuIndex];
				lastCategory = state;
				
				// Outcome tiles 8..11 start a two-pick claim over the occupied cells of hand row
				// 3; other targets go straight into a normal claim.
				if ((state == STATE_OUTCOMES) && (pendingTarget > 7) & (pendingTarget < 12))
				{
					choiceRows = buildChoiceRows();
					currentCode = choiceRows[0][3];
					pendingTarget = -1;
					state = STATE_CLAIM;
					selecting = true;
					renderer.enqueue(new int[] { 31, 0 });
					renderer.enqueue(new int[] { 38, 1 });
					renderer.enqueue(new int[] { 1, currentCode });
					renderer.enqueue(new int[] { 17, 1 });
					return 0;
				}
				
				state = STATE_CLAIM;
				allowedMoves = computeMask(2, currentLane);
				choiceRows = buildValidRows();
				currentCode = pickBestCard(choiceRows);
				renderer.enqueue(new int[] { 32, pendingTarget });
				renderer.enqueue(new int[] { 1, currentCode });
				renderer.enqueue(new int[] { 17, 1 });
			}
		}
		else if ((nextStep == -1) && (lastAction == null))
		{
			brain.act(currentLane);
		}
		return 0;
	}
	
	public void paint(Graphics graphics, int x, int y)
	{
		renderer.render(graphics, x, y);
	}
	
	/**
	 * One row per occupied entry of hand row 3, with that entry's cell code in column 3; null when
	 * the row is empty.
	 */
	private int[][] buildChoiceRows()
	{
		MahjongHand lane = lanes[currentLane];
		int count = lane.countTiles(3);
		
		if (count == 0)
		{
			return null;
		}
		
		int[][] rows = new int[count][4];
		
		int idx = 0;
		int len = lane.slots[3].length;
		
		for (int i = 0; i < len; i++)
		{
			if (lane.slots[3][i] < 0)
			{
				continue;
			}
			
			int cellIndex = lane.indexOf(3, i);
			
			for (int m = 0; m < 3; m++)
			{
				rows[idx][m] = BattleView.cellPositions[cellIndex][m];
			}
			
			rows[idx][3] = cellIndex;
			idx++;
		}
		
		return rows;
	}
	
	/**
	 * One row per mask entry equal to 1, in index order; a mask with entries 4 and 25 on gives two
	 * rows with codes 4 and 25.
	 */
	private int[][] buildValidRows()
	{
		if (allowedMoves == null)
			return null;
		
		int count = 0;
		
		for (int j = 0; j < allowedMoves.length; j++)
		{
			if (allowedMoves[j] == 1)
			{
				count++;
			}
		}
		
		int[][] rows = new int[count][4];
		int idx = 0;
		
		for (int i = 0; i < allowedMoves.length; i++) 
		{
			if (allowedMoves[i] != 1)
			{
				continue;
			}
			
			for (int m = 0; m < 3; m++)
			{
				rows[idx][m] = BattleView.cellPositions[i][m];
			}
			
			rows[idx][3] = i;
			idx++;
		}
		return rows;
	}
	
	/**
	 * Prefers the first non-25 code whose hand row holds a tile with the same base as the target
	 * tile; otherwise falls back to the first row. A null rows array gives 25.
	 */
	private int pickBestCard(int[][] rows)
	{
		if (rows == null)
		{
			return 25;
		}
		
		int i = 0;
		int tile;
		
		if (pendingTarget != -1)
		{
			tile = pendingTarget;
		}
		else
		{
			tile = getSlot(currentLane).query(Slots.MODE_FIRST)[0];
		}
		
		MahjongHand hand = getLane(currentLane);
		int baseTile = hand.toBaseTile(tile);
		
		while (i < rows.length)
		{
			int code = rows[i][3];
			
			if (code != 25)
			{
				int row = hand.getRowOf(code);
				
				for (int k = 0; k < hand.slots[row].length; k++)
				{
					if (hand.toBaseTile(hand.slots[row][k]) == baseTile)
					{
						return rows[i][3];
					}
				}
			}
			
			i++;
		}
		
		return rows[0][3];
	}
	
	public MahjongHand getLane(int lane)
	{
		return lane > 2 ? tempLane : lanes[lane];
	}
	
	/**
	 * For lanes 0..2 this returns the selected slot whatever the lane, so selectedSlot must be
	 * 0..2.
	 */
	public Slots getSlot(int lane)
	{
		return lane > 2 ? extraSlot : slots[selectedSlot];
	}
	
	public Slots getSlotAt(int index)
	{
		return slots[index];
	}
	
	/**
	 * Mode 1 gives {actions, draw, slot0, slot1, slot2}. Mode 2 gives 26 claim flags in blocks at
	 * 0, 4, 9, 15 and 20, plus 25. Mode 3 gives the action flags, and any other mode gives null.
	 */
	public int[] computeMask(int mode, int lane)
	{
		int[] mask = null;
		
		if (mode == 1)
		{
			mask = new int[5];
			if (pendingIndex == -1)
			{
				if (canAct())
				{
					mask[0] = 1;
				}
				
				// Drawing needs an active slot under 3 tiles and a non-empty wall. With slot
				// counts {3,1,0}, all active, two are open, so draw is on and slots 0 and 1 are
				// on.
				int openSlots = 3;
				for (int k = 0; k < 3; k++)
				{
					if ((slots[k].active == false) || (slots[k].query(Slots.MODE_COUNT)[0] == 3))
					{
						openSlots--;
					}
				}
				
				if ((openSlots != 0) && (wall.size != 0))
				{
					mask[1] = 1;
				}
				for (int m = 0; m < 3; m++)
				{
					if ((slots[m].active) && (slots[m].query(Slots.MODE_COUNT)[0] != 0))
					{
						mask[(m + 2)] = 1;
					}
				}
				return mask;
			}
			
			// With a drawn tile only placement is possible: active slots below 3 tiles.
			for (int j = 0; j < 3; j++)
			{
				if ((slots[j].active) && (slots[j].query(Slots.MODE_COUNT)[0] != 3))
				{
					mask[(j + 2)] = 1;
				}
			}
			return mask;
		}
		if (mode == 2)
		{
			mask = new int[26];
			if (!selecting)
			{
				mask[25] = 1;
			}
			
			int tile = 0;
			
			if (pendingTarget != -1)
			{
				tile = pendingTarget;
			}
			else
			{
				tile = getSlot(lane).query(Slots.MODE_FIRST)[0];
			}
			
			MahjongHand hand = getLane(lane);
			int[] group0 = hand.getAllowedTiles(0, tile);
			
			for (int k = 0; k < group0.length; k++)
			{
				mask[k] = group0[k];
			}
			
			int[] group1 = hand.getAllowedTiles(1, tile);
			
			for (int k = 0; k < group1.length; k++)
			{
				mask[(k + 4)] = group1[k];
			}
			
			int[] group2 = hand.getAllowedTiles(2, tile);
			
			for (int k = 0; k < group2.length; k++)
			{
				mask[(k + 9)] = group2[k];
			}
			
			int[] group3 = hand.getAllowedTiles(3, tile);
			
			for (int k = 0; k < group3.length; k++)
			{
				mask[(k + 15)] = group3[k];
			}
			
			if (hand.hasExtension)
			{
				int[] group4 = hand.getAllowedTiles(4, tile);
				
				for (int k = 0; k < group4.length; k++)
				{
					mask[(k + 20)] = group4[k];
				}
			}
			else
			{
				// Without the extension, entry 19 written by the fourth block is forced off.
				mask[19] = 0;
			}
			
			return mask;
			
		}
		if (mode == 3)
		{
			mask = buildActionFlags();
		}
		
		return mask;
	}
	
	/**
	 * Uses the first five action flags; flags[5], the back entry, is always on and would always
	 * count.
	 */
	private boolean canAct()
	{
		if (!dirty)
		{
			return canActCache;
		}
		
		dirty = false;
		
		int[] flags = buildActionFlags();
		
		for (int i = 0; i < 5; i++)
		{
			if (flags[i] == 1)
			{
				canActCache = true;
				return true;
			}
		}
		
		canActCache = false;
		
		return false;
	}
	
	public boolean hasPendingCards()
	{
		int[] isCurrent = new int[3];
		isCurrent[currentLane] = 1;
		
		for (int i = 0; i < 3; i++) {
			if ((isCurrent[i] == 0) && (lanes[i].entryCount > 0))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Finds the tile's owner among the other lanes; the current lane pays 2 coins and the owner
	 * gains 1 and loses the tile. An unknown tile changes nothing.
	 */
	public void stealCard(int tile)
	{
		int[][] stealable = collectStealable();
		
		int owner = -1;
		for (int k = 0; k < stealable.length; k++)
		{
			if (stealable[k][0] == tile)
			{
				owner = stealable[k][1];
				break;
			}
		}
		
		if (owner != -1)
		{
			lanes[currentLane].coins -= 2;
			
			++lanes[owner].coins;
			
			lanes[owner].removeTile(tile);
		}
	}
	
	/**
	 * Distinct tile values from the other lanes' entries, each with the first lane, in index
	 * order, that holds it; at most 30 are kept.
	 */
	public int[][] collectStealable()
	{
		int[][] found = new int[30][2];
		int i = 0;
		int[] isCurrent = new int[3];
		isCurrent[currentLane] = 1;
		
		for (int j = 0; j < 3; j++)
		{
			if (isCurrent[j] != 0)
			{
				continue;
			}
			
			for (int k = 0; k < lanes[j].entryCount; k++)
			{
				boolean flag = true;
				int m = lanes[j].counts[k][0];
				for (int i1 = 0; i1 < i; i1++)
				{
					if (found[i1][0] == m)
					{
						flag = false;
						break;
					}
				}
				
				if (flag)
				{
					found[i][0] = m;
					found[(i++)][1] = j;
				}
			}
		}
		
		int[][] result = new int[i][2];
		for (int k = 0; k < i; k++)
		{
			result[k][0] = found[k][0];
			result[k][1] = found[k][1];
		}
		
		return result;
	}
	
	public int[] collectAllCards()
	{
		int[] found = new int[30];
		int i = 0;
		int[] isCurrent = new int[3];
		isCurrent[currentLane] = 1;
		
		for (int j = 0; j < 3; j++)
		{
			if (isCurrent[j] != 0)
			{
				continue;
			}
			
			for (int k = 0; k < lanes[j].entryCount; k++)
			{
				boolean flag = true;
				int m = lanes[j].counts[k][0];
				for (int i1 = 0; i1 < i; i1++)
				{
					if (found[i1] == m)
					{
						flag = false;
						break;
					}
				}
				
				if (flag)
				{
					found[(i++)] = m;
				}
			}
		}
		
		int[] result = new int[i];
		for (int k = 0; k < i; k++) {
			result[k] = found[k];
		}
		
		return result;
	}
	
	/**
	 * Flags match pickerIndex: 0 needs no extension and 3 coins, 1 needs a coin and outcomes, 2
	 * needs a coin and two swap candidates, 3 needs another lane's entries and 2 coins, 4 needs
	 * own entries and 2 coins. Entry 5 is always on.
	 */
	public int[] buildActionFlags()
	{
		int[] flags = new int[6];
		flags[5] = 1;
		
		if ((!lanes[currentLane].hasExtension)
				&& (lanes[currentLane].coins >= 3))
		{
			flags[0] = 1;
		}
		
		if ((lanes[currentLane].coins >= 1)
				&& (lanes[currentLane].getAvailableOutcomes() != null))
		{
			flags[1] = 1;
		}
		
		if ((hasPendingCards()) && (lanes[currentLane].coins >= 2))
		{
			flags[3] = 1;
		}
		if (lanes[currentLane].coins >= 1)
		{
			int[] candidates = getCandidateCards(-1);
			if ((candidates != null) && (candidates.length > 1))
			{
				flags[2] = 1;
			}
		}
		if ((lanes[currentLane].entryCount > 0)
				&& (lanes[currentLane].coins >= 2))
		{
			flags[4] = 1;
		}
		return flags;
	}
	
	/**
	 * Scans the lanes after the current one cyclically, checking five positions, so the current
	 * lane is checked last; from lane 1 it checks 2, 0, 1. Returns -1 when no lane is ready.
	 */
	private int nextPlayableLane()
	{
		int i = currentLane;
		++i;
		
		if (i > 2) {
			i = 0;
		}
		
		int k = 0;
		do
		{
			if (lanes[i].ready) {
				return i;
			}
			
			++i;
			
			if (i > 2) {
				i = 0;
			}
		}
		while (k++ <= 3);
		
		return -1;
	}
	
	/**
	 * Two calcScore values per lane, flattened to {lane0a, lane0b, lane1a, ...}.
	 */
	public int[] getLaneCounts()
	{
		int[] counts = new int[6];
		int idx = 0;
		int m = 0;
		
		while (m < 3)
		{
			int[] score = lanes[m].calcScore();
			counts[idx++] = score[0];
			counts[idx++] = score[1];
			m++;
		}
		
		return counts;
	}
	
	public int computeSequenceScore()
	{
		int[][] scores = new int[lanes.length][2];
		int i = 0;
		
		while (i < lanes.length)
		{
			int[] score = lanes[i].calcScore();
			scores[i][0] = score[0];
			scores[i][1] = score[1];
			i++;
		}
		
		return Brain.bestIndex(scores);
	}
	
	/**
	 * Reads only the slot entries 2..4 of a mode-1 mask and returns slot indices 0..2, or null
	 * when none are set.
	 */
	public int[] indicesOfFlags(int[] flags)
	{
		int[] found = new int[3];
		int i = 0;
		
		for (int k = 0; k < 3; k++)
		{
			if ((flags[k + 2] == 1))
			{
				found[(i++)] = k;
			}
		}
		
		if (i == 0)
		{
			return null;
		}
		
		int[] result = new int[i];
		for (int k = 0; k < i; k++)
		{
			result[k] = found[k];
		}
		
		return result;
	}
	
	/**
	 * Scans entries 0..24 only, so code 25 never appears in the result.
	 */
	public int[] flagsToIndices(int[] flags)
	{
		int[] found = new int[26];
		int i = 0;
		
		for (int k = 0; k < 25; k++)
		{
			if (flags[k] == 1)
			{
				found[(i++)] = k;
			}
		}
		
		if (i == 0)
		{
			return null;
		}
		
		int[] result = new int[i];
		for (int k = 0; k < i; k++)
		{
			result[k] = found[k];
		}
		
		return result;
	}
	
	public void setNextStep(int step)
	{
		nextStep = step;
	}
	
	public int getPendingIndex()
	{
		return pendingIndex;
	}
	
	public int getSelectedSlot()
	{
		return selectedSlot;
	}
	
	public void setSelectedSlot(int slot)
	{
		selectedSlot = slot;
	}
	
	public int getCurrentCode()
	{
		return currentCode;
	}
	
	/**
	 * Sets both fields, so the next step 4 treats the code as already confirmed.
	 */
	public void setCurrentCode(int code)
	{
		currentCode = code;
		selectedCode = code;
	}
	
	public void setCursor(int value)
	{
		cursor = value;
	}
	
	public int getCurrentLane()
	{
		return currentLane;
	}
	
	/**
	 * Sets both swap rows and queues step 10 directly, without the pick flow.
	 */
	public void queueRelocation(int first, int second)
	{
		newCardIndex = first;
		otherCardIndex = second;
		setNextStep(10);
	}
}
