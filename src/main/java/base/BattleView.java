/*
 * Runs the battle screen of a card game on a Java ME Graphics canvas. It keeps a queue of
 * int-array commands that animate the board camera, the cursors, flying icons, fades, menus and
 * popups, and it draws the board, the HUD and the overlays. Other code adds commands through
 * enqueue. Once per frame, render steps the head command through runCommands and then draws, so a
 * state change made by a command shows in that same frame. Each command runs a one-time start
 * action, then counts frames until it removes itself, and many commands call back into CardGame to
 * change coins, slots or the selection. A separate preview mode draws one lane's unit panel and
 * slides it horizontally and vertically, as set up by initSlide and startSlide.
 */
package base;

import javax.microedition.lcdui.Graphics;

public class BattleView {
    /**
     * The CMD_ values are the type codes held in element 0 of each queued command. runCommands,
     * enqueue and render compare element 0 against the bare numbers rather than these names, so
     * renumbering a constant also means changing those literals.
     */
    public static final int CMD_SET_BOARD_POS = 0;
    public static final int CMD_MOVE_BOARD_POS = 1;
    public static final int CMD_DELAY = 2;
    public static final int CMD_CELL_EFFECT = 3;
    public static final int CMD_SHOW_HUD = 4;
    public static final int CMD_ROW_SLIDE = 5;
    public static final int CMD_CLEAR_ROW = 6;
    public static final int CMD_REVEAL = 7;
    public static final int CMD_FLY_TO_CURSOR = 8;
    public static final int CMD_FLY_TO_ROW = 9;
    public static final int CMD_DROP_EFFECT = 10;
    public static final int CMD_SPECIAL = 11;
    public static final int CMD_FADE_OUT = 12;
    public static final int CMD_FADE_IN = 13;
    public static final int CMD_MOVE_TARGET = 14;
    public static final int CMD_SET_TARGET = 15;
    public static final int CMD_SET_CURSOR_STYLE = 16;
    public static final int CMD_SHOW_TARGETS = 17;
    public static final int CMD_REFRESH_CURSOR = 18;
    public static final int CMD_RELAY_SINGLE = 19;
    public static final int CMD_RELAY_EMPTY = 20;
    public static final int CMD_RELAY_PAIR = 21;
    public static final int CMD_RELAY_VALUE = 22;
    public static final int CMD_SHOW_LABEL = 23;
    public static final int CMD_SLOT_EFFECT = 24;
    public static final int CMD_OPEN_MOVE_MENU = 25;
    public static final int CMD_MOVE_MENU_CURSOR = 26;
    public static final int CMD_CLOSE_MENU_SHOW_HUD = 27;
    public static final int CMD_CLOSE_MENU_HIDE_HUD = 28;
    public static final int CMD_DISCARD_TWO = 29;
    public static final int CMD_SHOW_TITLE = 30;
    public static final int CMD_SHOW_POPUP = 31;
    public static final int CMD_FLY_TO_BANNER = 32;
    public static final int CMD_RELAY_AND_CLEAR_BANNER = 33;
    public static final int CMD_PAUSE = 34;
    public static final int CMD_SEQUENCE = 35;
    public static final int CMD_DISCARD_ONE = 36;
    public static final int CMD_STEAL = 37;
    public static final int CMD_DISCARD_MANY = 38;
    public static final int CMD_MESSAGE = 39;
    public static final int CMD_BLINK_TEXT = 40;
    public static final int CMD_JUMP_TO_ITEM = 41;
    public static final int CMD_PANEL_SLIDE_IN = 42;
    public static final int CMD_PANEL_SLIDE_OUT = 43;
    public static final int CMD_SHOW_LOG = 44;
    public static final int CMD_MOVE_ICON = 45;
    /**
     * Board coordinates for each cell, indexed by cell number. The field is null until it is
     * assigned, and placeCursor, enqueue and the draw methods index it directly, so it must be
     * filled before a BattleView is built.
     */
    public static int[][] cellPositions;
    /**
     * Offsets from origin, indexed by selection. setSelection and the type 14 and 15 commands add
     * origin to them to get the target cursor position. The damage marker also uses them.
     */
    public static int[][] unitOffsets;
    /**
     * Per-slot coordinates. They are used by the label command (its preceding board move), by slot
     * effects (type 24) and by drawLabel.
     */
    public static int[][] slotPositions;
    /**
     * Move-menu row offsets relative to menuPos. drawMenuPanel reads six rows, and the open and
     * cursor-move commands read the row at menuIndex.
     */
    public static int[][] menuPositions;
    /**
     * Maps the argument of a jump-to-item command to a board cell. For example, after enqueue
     * adjusts the argument, 4 becomes 3 and resolves to cell 20.
     */
    public static int[] itemIndices = {0, 7, 10, 20, 25};
    /**
     * Pause-menu row offsets relative to menuBase. The menu cursor moves between these rows.
     */
    public static int[][] rowOffsets;
    /**
     * Indices into GameCanvasView.textArray for the five pause-menu labels that drawMenu writes.
     */
    public static int[] menuIcons = {63, 64, 2, 65, 66};
    private CardGame game;
    // cosine values scaled by 100, one entry per degree
    private static final int[] cosTable = new int[]{
        100, 100, 99, 99, 99, 99, 99, 99, 99, 98, 98, 98, 97, 97, 97,
        96, 96, 95, 95, 94, 93, 93, 92, 92, 91, 90, 89, 89, 88, 87,
        86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 71,
        70, 69, 68, 66, 65, 64, 62, 61, 60, 58, 57, 55, 54, 53, 51,
        50, 48, 46, 45, 43, 42, 40, 39, 37, 35, 34, 32, 30, 29, 27,
        25, 24, 22, 20, 19, 17, 15, 13, 12, 10, 8, 7, 5, 3, 1, 0, -1,
        -3, -5, -6, -8, -10, -12, -13, -15, -17, -18, -20, -22, -24, -25,
        -27, -29, -30, -32, -34, -35, -37, -38, -40, -42, -43, -45, -46,
        -48, -49, -51, -52, -54, -55, -57, -58, -60, -61, -62, -64, -65,
        -66, -68, -69, -70, -71, -73, -74, -75, -76, -77, -78, -79, -80,
        -81, -82, -83, -84, -85, -86, -87, -88, -89, -89, -90, -91, -91,
        -92, -93, -93, -94, -95, -95, -96, -96, -96, -97, -97, -98, -98,
        -98, -99, -99, -99, -99, -99, -99, -99, -100
    };
    /**
     * Top-left corner of the HUD panel, measured back from the right and bottom screen edges by
     * table values in resetState. Slots and cursors are placed relative to it.
     */
    private int[] origin = new int[2];
    /**
     * X and y positions of the three HUD slot columns and rows. Each step is a fixed table value,
     * so slotY[i] grows by the same amount for each row.
     */
    private int[] slotX;
    private int[] slotY;
    private int[] cursorPos;
    /**
     * Command queue with its head at index 0. Element 0 is the type and element 1 is the phase
     * flag; the layout of the remaining elements depends on the type and is set in enqueue.
     */
    public int[][] commands;
    /**
     * Number of live entries in commands. Entries at or beyond this index are stale and are never
     * read.
     */
    private int commandCount;
    /**
     * Point the scene camera is told to follow at the start of every runCommands call. Move
     * commands change it one step at a time.
     */
    private int[] boardPos = {0, 0};
    private int effectFrame = 0;
    /**
     * Screen position of the target cursor drawn with group 15. Type 14 commands move it gradually
     * and type 15 commands set it directly.
     */
    private int[] targetPos = new int[2];
    public int selection;
    public int cursorStyle;
    /**
     * When true, render draws the lower HUD panel with its slots, cursor and target cursor. The
     * show-HUD, open-menu and close-menu commands switch it.
     */
    public boolean waiting;
    /**
     * Row index whose panel stays drawn after a row slide finishes. -1 means there is none, and a
     * clear-row command resets it to -1.
     */
    private int pendingButton;
    /**
     * Icon code shown at cursorPos after a reveal finishes, or -1 for none. A fly-to-cursor
     * command sets it back to -1 when it starts.
     */
    private int highlightIndex;
    private boolean cursorVisible;
    private boolean boardVisible;
    private boolean showTargets;
    /**
     * Animation frames that drawCursorSprite passes to drawGroupStep and stores back. One counter
     * is kept per sprite kind, so the ordinary and special cells animate independently.
     */
    private int flashFrame1;
    private int flashFrame2;
    private int flashFrame3;
    private boolean targetHighlight;
    /**
     * Cell index taken from the last board move. render compares it with each target cell,
     * together with targetHighlight, to decide which cell flashes.
     */
    private int selectedUnit;
    public int focusIndex;
    public int[] menuPos = new int[2];
    public boolean menuOpen;
    public boolean returnToMenu;
    public boolean refreshMenu;
    public int[] menuCursorPos = new int[2];
    public int menuIndex;
    private boolean showingTitle;
    private boolean showingPopup;
    private boolean showingLog;
    /**
     * Icon code drawn as a banner near the bottom-right corner, or -1 for none. Fly-to-banner,
     * discard and steal commands set it, and the relay-and-clear-banner command clears it.
     */
    public int pendingEvent;
    /**
     * A single frame counter shared by drawCounter and drawBanner, so when both draw in one frame
     * each advances the other's animation.
     */
    public int animState;
    private boolean pauseActive;
    private int blinkTick;
    /**
     * Despite its name, it holds the value returned by drawWrappedText, which the callers use as a
     * line count. -1 means the text has not been measured yet; a message command resets it to -1,
     * and both message drawing and drawDamage measure only while it is negative.
     */
    public int messageWidth;
    public int[] menuBase = new int[2];
    public int[] menuCurrentPos = new int[2];
    public int menuSelection;
    private int[] menuTarget = new int[2];
    /**
     * Per-position offsets for unit icons on the preview card. Positions are numbered by
     * flattening the lane's slot groups in order, the same way render numbers board cells.
     */
    public static int[][] glyphPositions;
    /**
     * Frame counters for the preview panel's animated strip and its four-frame scroll hint.
     */
    private int flashState;
    private int blinkPhase;
    /**
     * Preview slide state. slideDir is -1, 0 or 1 for a horizontal change of lane, slideX moves
     * toward slideStartX, and slideY moves toward slideTargetY while slideSteps is nonzero.
     * slideSpeed is the step size for both movements, and slideTargetCol is the lane being slid
     * in.
     */
    private int slideDir;
    private int slideColumn;
    private int slideStartX;
    private int slideTargetY;
    private int slideSteps;
    private int slideSpeed;
    private int slideX;
    private int slideY;
    private int slideTargetCol;

    /**
     * Restores every flag and layout value to its start state without touching game, which lets
     * the constructor call it before game is assigned.
     */
    private void resetState() {
        this.highlightIndex = -1;
        // The 50-entry queue is allocated only once. Setting commandCount to 0 discards any
        // pending commands while reusing the same array.
        if (this.commands == null) {
            this.commands = new int[50][];
        }
        this.commandCount = 0;
        this.waiting = true;
        this.cursorVisible = true;
        this.selection = 1;
        this.cursorStyle = 1;
        this.pendingButton = -1;
        this.boardVisible = true;
        this.showTargets = false;
        this.flashFrame1 = 0;
        this.selectedUnit = -1;
        this.focusIndex = -1;
        this.menuOpen = false;
        this.menuIndex = 0;
        this.showingTitle = false;
        this.showingPopup = false;
        this.showingLog = false;
        this.pendingEvent = -1;
        this.pauseActive = false;
        // Table values are subtracted from the screen size, so the HUD stays anchored to the
        // bottom-right corner on any screen size.
        this.origin[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(13);
        this.origin[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(14);
        if (this.cursorPos == null) {
            this.cursorPos = new int[2];
        }
        this.cursorPos[0] = this.origin[0] + GameCanvasView.getTableValue(25);
        this.cursorPos[1] = this.origin[1] + GameCanvasView.getTableValue(26);
        if (this.slotX == null) {
            this.slotX = new int[3];
        }
        if (this.slotY == null) {
            this.slotY = new int[3];
        }
        // Slot i sits at the first-slot offset plus i steps. For example, slot 2 is at origin plus
        // table value 17 plus twice table value 19 horizontally.
        for (int i = 0; i < 3; i++) {
            this.slotX[i] = this.origin[0] + GameCanvasView.getTableValue(17) + GameCanvasView.getTableValue(19) * i;
            this.slotY[i] = this.origin[1] + GameCanvasView.getTableValue(18) + GameCanvasView.getTableValue(20) * i;
        }
        // The subtraction binds tighter than >>, so this centres the menu: a 240-wide screen with
        // a 200-wide menu gives (240 - 200) >> 1 = 20.
        this.menuPos[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(60) >> 1;
        this.menuPos[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(61) >> 1;
        this.menuBase[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(73) >> 1;
        this.menuBase[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(74) >> 1;
    }

    /**
     * game has to be set before placeCursor, which reads lanes and the scene from it. setSelection
     * only needs the static unitOffsets table.
     */
    public BattleView(CardGame game) {
        this.resetState();
        this.game = game;
        this.setSelection(1);
        this.placeCursor(true);
    }

    /**
     * With fromLane true, the selection goes back to 1 and the camera snaps to the current lane's
     * start cell. Otherwise the camera snaps to the cell given by game.currentCode and the
     * selection stays as resetState left it (1).
     */
    public void reset(boolean fromLane) {
        this.resetState();
        if (fromLane) {
            this.setSelection(1);
        }
        this.placeCursor(fromLane);
    }

    /**
     * Snaps the camera to a cell without animating: one updateView call runs while the third
     * configure argument is 0, and the value is set back to 10 afterwards. Swapping these steps
     * would make that single update run under the later setting.
     */
    public void placeCursor(boolean fromLane) {
        if (fromLane) {
            this.boardPos[0] = cellPositions[this.game.lanes[this.game.currentLane].startCell][0];
            this.boardPos[1] = cellPositions[this.game.lanes[this.game.currentLane].startCell][1];
        } else {
            this.boardPos[0] = cellPositions[this.game.currentCode][0];
            this.boardPos[1] = cellPositions[this.game.currentCode][1];
        }
        this.game.host.scene.configure(100, 100, 0, 0);
        this.game.host.scene.setTargetPosition(this.boardPos[0], this.boardPos[1], 0);
        this.game.host.scene.updateView();
        this.game.host.scene.configure(100, 100, 10, 0);
    }

    /**
     * Builds the same layout as resetState but has no CardGame, so it cannot be followed by any
     * call that reaches game. Unlike resetState, it also zeroes menuSelection and leaves
     * showingLog at its default.
     */
    private BattleView() {
        this.highlightIndex = -1;
        this.commands = new int[50][];
        this.waiting = true;
        this.cursorVisible = true;
        this.selection = 1;
        this.cursorStyle = 1;
        this.pendingButton = -1;
        this.boardVisible = true;
        this.showTargets = false;
        this.flashFrame1 = 0;
        this.selectedUnit = -1;
        this.focusIndex = -1;
        this.menuOpen = false;
        this.menuIndex = 0;
        this.menuSelection = 0;
        this.showingTitle = false;
        this.showingPopup = false;
        this.pendingEvent = -1;
        this.pauseActive = false;
        this.origin[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(13);
        this.origin[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(14);
        this.cursorPos = new int[2];
        this.cursorPos[0] = this.origin[0] + GameCanvasView.getTableValue(25);
        this.cursorPos[1] = this.origin[1] + GameCanvasView.getTableValue(26);
        this.slotX = new int[3];
        this.slotY = new int[3];

        for (int i = 0; i < 3; i++) {
            this.slotX[i] = this.origin[0] + GameCanvasView.getTableValue(17) + GameCanvasView.getTableValue(19) * i;
            this.slotY[i] = this.origin[1] + GameCanvasView.getTableValue(18) + GameCanvasView.getTableValue(20) * i;
        }

        this.menuPos[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(60) >> 1;
        this.menuPos[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(61) >> 1;
        this.menuBase[0] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(73) >> 1;
        this.menuBase[1] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(74) >> 1;
    }

    /**
     * The selection must be a valid row of unitOffsets. The target cursor jumps straight to that
     * row's point relative to origin.
     */
    public void setSelection(int selection) {
        this.selection = selection;
        this.targetPos[0] = unitOffsets[this.selection][0] + this.origin[0];
        this.targetPos[1] = unitOffsets[this.selection][1] + this.origin[1];
    }

    /**
     * Sets game.paused, which stops command processing in render and makes render draw the pause
     * menu. The menu cursor is placed on row 0 with its target equal to its position, so it starts
     * at rest.
     */
    public void resetMenuCursor() {
        this.game.paused = true;
        this.menuSelection = 0;
        this.menuCurrentPos[0] = this.menuBase[0] + rowOffsets[this.menuSelection][0];
        this.menuCurrentPos[1] = this.menuBase[1] + rowOffsets[this.menuSelection][1];
        this.menuTarget[0] = this.menuCurrentPos[0];
        this.menuTarget[1] = this.menuCurrentPos[1];
    }

    /**
     * Changes only the target. drawMenu then moves menuCurrentPos toward it by up to 10 per frame,
     * and isMenuMoving stays true until it arrives.
     */
    public void setMenuIndex(int menuSelection) {
        this.menuSelection = menuSelection;
        this.menuTarget[0] = this.menuBase[0] + rowOffsets[this.menuSelection][0];
        this.menuTarget[1] = this.menuBase[1] + rowOffsets[this.menuSelection][1];
    }

    public boolean isMenuMoving() {
        return this.menuCurrentPos[0] != this.menuTarget[0] || this.menuCurrentPos[1] != this.menuTarget[1];
    }

    // Steps the command at the head of the queue: element 1 is 0 before its first step and 1 afterwards.
    private void runCommands() {
        // The camera is re-aimed at boardPos every frame. The loop repeats updateView while it
        // keeps returning true, up to 22 calls, which lets the view catch up faster than one step
        // per frame.
        this.game.host.scene.setTargetPosition(this.boardPos[0], this.boardPos[1], 0);
        int steps = 0;

        boolean moving;
        do {
            moving = this.game.host.scene.updateView();
        } while ((!moving || steps++ <= 20) && moving);

        // Each call runs either the start action (phase 0) or one timed step (phase 1), never
        // both. An instant command therefore finishes in one frame, and the next command starts on
        // the following frame.
        if (this.commandCount != 0) {
            if (this.commands[0][1] == 0) {
                this.commands[0][1] = 1;
                // Start actions. Types with no branch here only have their phase flag set.
                // Branches that call dequeue complete immediately; the others continue in phase 1
                // on later frames.
                if (this.commands[0][0] == 5) {
                    this.waiting = false;
                } else if (this.commands[0][0] == 6) {
                    this.pendingButton = -1;
                    this.dequeue();
                } else if (this.commands[0][0] == 32) {
                    this.showingPopup = false;
                } else if (this.commands[0][0] == 11) {
                    // The coin costs of the special, discard and steal commands are charged when
                    // the command starts, before the animation that follows plays.
                    this.game.lanes[this.game.currentLane].coins -= 3;
                    this.game.queueSound((byte) 4);
                } else if (this.commands[0][0] == 30) {
                    this.showingTitle = true;
                } else if (this.commands[0][0] == 34) {
                    this.pauseActive = true;
                } else if (this.commands[0][0] == 31) {
                    // Element 2 of a popup command decides whether the popup is shown, and the
                    // move menu is closed either way.
                    this.showingPopup = this.commands[0][2] == 1;
                    this.menuOpen = false;
                    this.dequeue();
                } else if (this.commands[0][0] == 44) {
                    this.showingLog = this.commands[0][2] == 1;
                    this.dequeue();
                } else if (this.commands[0][0] == 36) {
                    this.game.lanes[this.game.currentLane].coins--;
                    this.game.queueSound((byte) 4);
                } else if (this.commands[0][0] == 37) {
                    this.game.stealCard(this.commands[0][5]);
                    this.game.queueSound((byte) 4);
                } else if (this.commands[0][0] == 29) {
                    this.game.lanes[this.game.currentLane].coins -= 2;
                    this.game.queueSound((byte) 4);
                } else if (this.commands[0][0] == 38) {
                    this.game.lanes[this.game.currentLane].coins -= this.commands[0][5];
                    this.game.queueSound((byte) 4);
                } else if (this.commands[0][0] == 25) {
                    // Opening the move menu hides the HUD and puts the menu cursor on row 0 at
                    // once, without animating.
                    this.waiting = false;
                    this.menuOpen = true;
                    this.menuIndex = 0;
                    this.menuCursorPos[0] = this.menuPos[0] + menuPositions[this.menuIndex][0];
                    this.menuCursorPos[1] = this.menuPos[1] + menuPositions[this.menuIndex][1];
                    this.dequeue();
                } else if (this.commands[0][0] == 27) {
                    this.waiting = true;
                    this.menuOpen = false;
                    this.dequeue();
                } else if (this.commands[0][0] == 28) {
                    this.waiting = false;
                    this.menuOpen = false;
                    this.dequeue();
                } else if (this.commands[0][0] == 18) {
                    // The cursor is shown only when the second allowed-move flag is 1.
                    this.cursorVisible = this.game.allowedMoves[1] == 1;
                    this.dequeue();
                } else if (this.commands[0][0] == 19) {
                    // Types 19 to 22 and 33 do no drawing of their own. They forward their
                    // arguments to game.handleCommand in a new array and finish at once.
                    this.game.handleCommand(new int[]{19, this.commands[0][2]});
                    this.dequeue();
                } else if (this.commands[0][0] == 20) {
                    this.game.handleCommand(new int[]{20});
                    this.dequeue();
                } else if (this.commands[0][0] == 33) {
                    this.game.handleCommand(new int[]{33, this.commands[0][2]});
                    this.pendingEvent = -1;
                    this.dequeue();
                } else if (this.commands[0][0] == 21) {
                    this.game.handleCommand(new int[]{21, this.commands[0][2], this.commands[0][3]});
                    this.dequeue();
                } else if (this.commands[0][0] == 22) {
                    this.game.handleCommand(new int[]{22, this.commands[0][2]});
                    this.dequeue();
                } else if (this.commands[0][0] == 8) {
                    this.highlightIndex = -1;
                    this.cursorVisible = false;
                } else if (this.commands[0][0] == 13) {
                    this.boardVisible = true;
                } else if (this.commands[0][0] == 17) {
                    this.showTargets = this.commands[0][2] != 0;
                    this.dequeue();
                } else if (this.commands[0][0] == 14) {
                    this.cursorStyle = 0;
                } else if (this.commands[0][0] == 16) {
                    this.cursorStyle = this.commands[0][2];
                    this.dequeue();
                } else if (this.commands[0][0] == 0) {
                    // Places the board cursor on the cell with no animation and marks it as
                    // reached, so render highlights that cell straight away.
                    this.selectedUnit = this.commands[0][4];
                    this.boardPos[0] = this.commands[0][2];
                    this.boardPos[1] = this.commands[0][3];
                    this.targetHighlight = true;
                    this.dequeue();
                } else if (this.commands[0][0] == 15) {
                    this.targetPos[0] = this.commands[0][2];
                    this.targetPos[1] = this.commands[0][3];
                    this.dequeue();
                }
            } else if (this.commands[0][1] == 1) {
                if (this.commands[0][0] == 1) {
                    this.selectedUnit = this.commands[0][4];
                    // approach moves each coordinate toward the command's target by up to 10 per
                    // frame. targetHighlight stays false until both coordinates match, and only
                    // then does the move finish.
                    this.boardPos[0] = this.game.host.scene.approach(this.boardPos[0], this.commands[0][2], 10);
                    this.boardPos[1] = this.game.host.scene.approach(this.boardPos[1], this.commands[0][3], 10);
                    if (this.commands[0][2] == this.boardPos[0] && this.commands[0][3] == this.boardPos[1]) {
                        this.targetHighlight = true;
                        this.dequeue();
                    } else {
                        this.targetHighlight = false;
                    }
                } else if (this.commands[0][0] == 2) {
                    // A delay of n decrements once per frame after its start frame, so it holds
                    // the queue for n + 1 frames. It finishes only when the count equals exactly
                    // 0, so n has to be positive.
                    this.commands[0][2]--;
                    if (this.commands[0][2] == 0) {
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 32) {
                    // Element 5 counts up to the total in element 4, which enqueue sets to 10. On
                    // arrival the glyph is handed over to the banner through pendingEvent.
                    this.commands[0][5]++;
                    if (this.commands[0][5] == this.commands[0][4]) {
                        this.pendingEvent = this.commands[0][3];
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 35) {
                    // On the first timed step, while element 2 is still 0, the two slots named in
                    // elements 4 and 5 are swapped in the lane. The step count then climbs to
                    // element 3, and when it gets there the lane's pending change is applied and
                    // the selection cleared.
                    if (this.commands[0][2] == 0) {
                        this.game.lanes[this.game.currentLane].exchangeSlots(this.commands[0][4], this.commands[0][5]);
                        this.game.queueSound((byte) 2);
                    }

                    this.commands[0][2]++;
                    if (this.commands[0][2] == this.commands[0][3]) {
                        this.dequeue();
                        this.game.lanes[this.game.currentLane].applyPending();
                        this.game.clearSelection();
                    }
                } else if (this.commands[0][0] == 45) {
                    // The icon move runs for the 20 frames that enqueue sets, and then the game's
                    // selection is cancelled.
                    this.commands[0][2]++;
                    if (this.commands[0][2] == this.commands[0][3]) {
                        this.dequeue();
                        this.game.cancelSelection();
                    }
                } else if (this.commands[0][0] == 30) {
                    this.commands[0][2]--;
                    if (this.commands[0][2] == 0) {
                        this.showingTitle = false;
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 34) {
                    this.commands[0][2]--;
                    if (this.commands[0][2] == 0) {
                        this.pauseActive = false;
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 23) {
                    // The label stays on screen for 10 timed steps after its start frame.
                    this.commands[0][3]++;
                    if (this.commands[0][3] == 10) {
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 14) {
                    // The arrival check runs before the step, so the command finishes one frame
                    // after targetPos reaches its goal.
                    if (this.targetPos[0] == this.commands[0][2] && this.targetPos[1] == this.commands[0][3]) {
                        this.dequeue();
                    } else {
                        this.targetPos[0] = this.game.host.scene.approach(this.targetPos[0], this.commands[0][2], 10);
                        this.targetPos[1] = this.game.host.scene.approach(this.targetPos[1], this.commands[0][3], 10);
                    }
                } else if (this.commands[0][0] == 26) {
                    if (this.menuCursorPos[0] == this.commands[0][2] && this.menuCursorPos[1] == this.commands[0][3]) {
                        this.dequeue();
                    } else {
                        this.menuCursorPos[0] = this.game.host.scene.approach(this.menuCursorPos[0], this.commands[0][2], 10);
                        this.menuCursorPos[1] = this.game.host.scene.approach(this.menuCursorPos[1], this.commands[0][3], 10);
                    }
                } else if (this.commands[0][0] == 4) {
                    // Sets whether the HUD is shown on the frame after the start frame.
                    this.waiting = this.commands[0][2] == 1;
                    this.dequeue();
                } else if (this.commands[0][0] == 5) {
                    // Row slide: element 6 counts up to the frame total in element 3. When it gets
                    // there, the row's panel is kept on screen through pendingButton.
                    this.commands[0][6]++;
                    if (this.commands[0][6] == this.commands[0][3]) {
                        this.pendingButton = this.commands[0][2];
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 7) {
                    // Reveal: element 2 counts down from 4 while element 3 advances the reveal
                    // animation frame. At the end, the revealed icon replaces the cursor.
                    this.commands[0][2]--;
                    this.commands[0][3]++;
                    if (this.commands[0][2] == 0) {
                        this.cursorVisible = false;
                        this.highlightIndex = this.commands[0][4];
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 8) {
                    // The countdown in element 4 starts at 6, 9 or 12 frames depending on the row.
                    // A sound is queued when 2 frames remain, and game.commitPending runs only
                    // after the icon has landed.
                    this.commands[0][4]--;
                    this.commands[0][5]++;
                    if (this.commands[0][4] == 2) {
                        this.game.queueSound((byte) 1);
                    }

                    if (this.commands[0][4] == 0) {
                        this.dequeue();
                        this.game.commitPending();
                    }
                } else if (this.commands[0][0] == 3) {
                    this.commands[0][4]--;
                    this.commands[0][5]++;
                    if (this.commands[0][4] == 0) {
                        this.dequeue();
                    }
                } else if (this.commands[0][0] == 9) {
                    // The sound for a fly-to-row is chosen once, on its first timed step: the fly
                    // starting from cell 25 uses sound 5 and every other cell uses sound 2.
                    this.commands[0][5]--;
                    this.commands[0][6]++;
                    if (this.commands[0][6] == 1) {
                        if (this.commands[0][8] == 25) {
                            this.game.queueSound((byte) 5);
                        } else {
                            this.game.queueSound((byte) 2);
                        }
                    }

                    if (this.commands[0][5] == 0) {
                        this.dequeue();
                    }
                } else if (this.commands[0][0] != 10 && this.commands[0][0] != 24) {
                    if (this.commands[0][0] == 11) {
                        // The extension is marked on the lane only after the 21-frame animation
                        // has played.
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                            this.game.lanes[this.game.currentLane].hasExtension = true;
                        }
                    } else if (this.commands[0][0] == 36) {
                        // The removed tile's code is shown as a banner before it is taken off the
                        // lane.
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.pendingEvent = this.commands[0][5];
                            this.game.lanes[this.game.currentLane].removeTile(this.commands[0][5]);
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 37) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.pendingEvent = this.commands[0][5];
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 29) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                            this.game.lanes[this.game.currentLane].removeLowestCount();
                        }
                    } else if (this.commands[0][0] == 12) {
                        // Fade-out hides the board when it ends, so render fills the screen with
                        // black from then on, until a fade-in starts.
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                            this.boardVisible = false;
                        }
                    } else if (this.commands[0][0] == 13) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 38) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 39) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 40) {
                        this.commands[0][2]--;
                        this.commands[0][3]++;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 42) {
                        // The panel slide-in and slide-out commands only count frames here; render
                        // uses the remaining count to position the panel.
                        this.commands[0][2]--;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    } else if (this.commands[0][0] == 43) {
                        this.commands[0][2]--;
                        if (this.commands[0][2] == 0) {
                            this.dequeue();
                        }
                    }
                } else {
                    // Drop effects and slot effects: element 4 counts down and element 5 up. When
                    // they finish, element 9 is forwarded as the argument of command 10; for a
                    // drop effect enqueue sets it to 1, and for a slot effect it comes from
                    // CardGame.STEP_DELTA.
                    this.commands[0][4]--;
                    this.commands[0][5]++;
                    if (this.commands[0][4] == 0) {
                        this.game.handleCommand(new int[]{10, this.commands[0][9]});
                        this.dequeue();
                    }
                }
            }
        }

    }

    /**
     * True once every queued command, including its final step, has been removed.
     */
    public boolean isIdle() {
        return this.commandCount == 0;
    }

    /**
     * Nothing is drawn on the first timed step, while element 2 is 0. The slot swap happens on
     * that same step.
     */
    public void drawSequence(Graphics g, int[] command, int viewX, int viewY) {
        if (command[2] != 0) {
            // Moves start at index 6 and take three ints each (icon, then two cell indices), so a
            // 12-element command holds (12 - 6) / 3 = 2 moves. This works because enqueue keeps
            // the caller's array as the entry, whatever its length.
            int moveCount = (command.length - 6) / 3;
            int progress = command[2];

            for (int move = 0; move < moveCount; move++) {
                int base = 6 + move * 3;
                int[] to = cellPositions[command[base + 1]];
                int[] from = cellPositions[command[base + 2]];
                // The timing values come from the queue head. render passes that same array as
                // command, so they match the command being drawn.
                int[] point = this.game.host.scene.interpolate(from[0], from[1], to[0], to[1], this.commands[0][3], this.commands[0][2]);
                this.drawIconAt(g, command[base], point[0] - viewX, point[1] - viewY);
            }
        }

    }

    /**
     * Draws one icon moving between the two cells given by elements 4 and 5, timed by elements 2
     * and 3, with the icon code in element 6.
     */
    public void drawEffect(Graphics g, int[] command, int viewX, int viewY) {
        int[] to = cellPositions[command[4]];
        int[] from = cellPositions[command[5]];
        int[] point = this.game.host.scene.interpolate(from[0], from[1], to[0], to[1], this.commands[0][3], this.commands[0][2]);
        this.drawIconAt(g, command[6], point[0] - viewX, point[1] - viewY);
    }

    /**
     * Draws the coin count in the top area when it is positive, then one group sprite and number
     * per entry from getGroupInfo.
     */
    public void drawUnitStats(Graphics g, int lane) {
        int groupIcon = 37;
        int top = GameCanvasView.getTableValue(32);
        int left = GameCanvasView.getTableValue(10);
        if (this.game.lanes[lane].coins > 0) {
            this.game.host.scene.drawGroupStep(g, 18, 0, left, top + GameCanvasView.getTableValue(11));
            GameCanvasView.fonts[2].drawString(g, Integer.toString(this.game.lanes[lane].coins), left + GameCanvasView.getTableValue(34), top + GameCanvasView.getTableValue(9), 32);
        }

        int[][] stats = this.game.lanes[lane].getGroupInfo();
        if (stats == null) {
            return;
        }

        // The first entry is drawn rightmost, and each later entry moves one table step to the
        // left.
        int x = GameCanvasView.screenWidth - GameCanvasView.getTableValue(31) - GameCanvasView.getTableValue(33);

        for (int i = 0; i < stats.length; i++) {
            this.game.host.scene.drawGroupStep(g, groupIcon, stats[i][0], x, top);
            // A star is drawn in place of the number when the entry's second and third values are
            // equal.
            if (stats[i][1] == stats[i][2]) {
                GameCanvasView.fonts[2].drawString(g, "*", x + GameCanvasView.getTableValue(34), top + GameCanvasView.getTableValue(9), 32);
            } else {
                GameCanvasView.fonts[2].drawString(g, Integer.toString(stats[i][1]), x + GameCanvasView.getTableValue(34), top + GameCanvasView.getTableValue(9), 32);
            }

            x -= GameCanvasView.getTableValue(33);
        }

    }

    /**
     * A negative slide moves the panel out to the left, a positive one brings it in, and zero
     * draws the full panel with its marker and text. For example, with a panel width of 200, a
     * slide of -9 places it at x = -200 + 9 * 20 = -20.
     */
    private void drawDamage(Graphics g, int slide, int offsetX, int offsetY) {
        if (slide < 0) {
            int x = -GameCanvasView.getTableValue(37) - slide * (GameCanvasView.getTableValue(37) / 10);
            this.game.host.scene.drawGroupStep(g, 25, 0, x, GameCanvasView.screenHeight - GameCanvasView.getTableValue(38));
        } else if (slide > 0) {
            int x = -slide * (GameCanvasView.getTableValue(37) / 10);
            this.game.host.scene.drawGroupStep(g, 25, 0, x, GameCanvasView.screenHeight - GameCanvasView.getTableValue(38));
        } else {
            this.game.host.scene.drawGroupStep(g, 25, 0, 0, GameCanvasView.screenHeight - GameCanvasView.getTableValue(38));
            // The marker is drawn only when the pending card has a default code of 0 or more. Card
            // 5 is pinned near cell 17 and follows the board offset; other cards use the HUD unit
            // position.
            int card = this.game.getPendingCard();
            if (this.game.defaultCodes[card] >= 0) {
                int markerX;
                int markerY;
                if (card == 5) {
                    markerX = cellPositions[17][0] + GameCanvasView.getTableValue(104) + offsetX;
                    markerY = cellPositions[17][1] + GameCanvasView.getTableValue(105) + offsetY;
                } else {
                    markerX = unitOffsets[this.game.defaultCodes[card]][0] + this.origin[0];
                    markerY = unitOffsets[this.game.defaultCodes[card]][1] + this.origin[1];
                }

                // The marker jitters by one pixel between frames: it is drawn at (x, y) on even
                // ticks and at (x + 1, y - 1) on odd ticks.
                if ((this.blinkTick & 1) == 0) {
                    this.game.host.scene.drawGroupStep(g, 39, 0, markerX, markerY);
                } else {
                    this.game.host.scene.drawGroupStep(g, 39, 0, markerX + 1, markerY - 1);
                }

                this.blinkTick++;
            }

            String text = GameCanvasView.textArray[card + 48];
            int maxLines = 10;
            int wrapWidth;
            // The text wrap width depends on GameCanvasView.stage, with each listed stage
            // subtracting its own amount from table value 43.
            if (GameCanvasView.stage == 2) {
                wrapWidth = GameCanvasView.getTableValue(43) - 1;
            } else if (GameCanvasView.stage == 4) {
                wrapWidth = GameCanvasView.getTableValue(43) - 35;
            } else if (GameCanvasView.stage == 5) {
                wrapWidth = GameCanvasView.getTableValue(43) - 5;
            } else if (GameCanvasView.stage == 6) {
                wrapWidth = GameCanvasView.getTableValue(43) - 75;
            } else if (GameCanvasView.stage == 8) {
                wrapWidth = GameCanvasView.getTableValue(43) - 43;
            } else {
                wrapWidth = GameCanvasView.getTableValue(43) - 10;
            }

            // The text is measured only once per message. The first call draws it at the screen's
            // far corner, and its return value becomes the cached line count.
            if (this.messageWidth < 0) {
                this.messageWidth = this.game.host.scene.drawWrappedText(g, text, 3, GameCanvasView.screenWidth, GameCanvasView.screenHeight, 0, wrapWidth, GameCanvasView.getTableValue(42));
            }

            // The line count is capped at 11 on stage 2 and at 10 otherwise, and maxLines matches
            // the cap. Three lines on another stage pick frame 10 - 3 = 7 of group 38.
            if (GameCanvasView.stage == 2) {
                if (this.messageWidth > 11) {
                    this.messageWidth = 11;
                }

                maxLines = 11;
            } else if (this.messageWidth > 10) {
                this.messageWidth = 10;
            }

            this.game.host.scene.drawGroupStep(g, 38, maxLines - this.messageWidth, GameCanvasView.screenWidth - GameCanvasView.getTableValue(39), GameCanvasView.screenHeight - GameCanvasView.getTableValue(40));
            // The text block's top is worked out upward from the screen bottom, using the line
            // height times the line count, a bottom margin, and the spacing between lines.
            int textY = GameCanvasView.screenHeight - this.messageWidth * GameCanvasView.getTableValue(41) - GameCanvasView.getTableValue(44) - (this.messageWidth - 1) * GameCanvasView.getTableValue(42);
            this.game.host.scene.drawWrappedText(g, text, 3, GameCanvasView.screenWidth - GameCanvasView.getTableValue(43), textY, 0, wrapWidth, GameCanvasView.getTableValue(42));
        }

    }

    /**
     * Lays out up to three rows of perRow merged counts, each row centred on centerX. Entries
     * beyond three full rows are not drawn.
     */
    private void drawItemList(Graphics g, int lane, int centerX, int top) {
        int[][] counts = this.getItemCounts(lane);
        if (counts == null) {
            return;
        }

        int total = counts.length;
        int index = 0;
        int y = top + GameCanvasView.getTableValue(82) + GameCanvasView.getTableValue(100);
        int remaining = total;
        int perRow = GameCanvasView.getTableValue(101);

        // Each row is centred on how many entries it holds. With 7 entries and 5 per row, row 0 is
        // centred on 5 and row 1 on the remaining 2.
        for (int row = 0; row < 3; row++) {
            int x;
            if (remaining >= perRow) {
                x = centerX - GameCanvasView.getTableValue(56) * perRow / 2;
            } else {
                x = centerX - GameCanvasView.getTableValue(56) * remaining / 2;
            }

            for (int column = 0; column < perRow; column++) {
                if (index >= total) {
                    return;
                }

                this.drawGlyph(g, counts[index][0], x, y);
                GameCanvasView.fonts[2].drawString(g, Integer.toString(counts[index][1]), x + GameCanvasView.getTableValue(58), y + GameCanvasView.getTableValue(59), 8);
                x += GameCanvasView.getTableValue(56);
                ++index;
            }

            // remaining is reduced only after a full row, so a short final row keeps its own count
            // for centring.
            if (remaining >= perRow) {
                remaining -= perRow;
            }

            y += GameCanvasView.getTableValue(57);
        }

    }

    /**
     * Picks frame 1 of the card background when the lane has its extension and frame 0 otherwise,
     * then places each non-empty slot at its flattened glyph position.
     */
    private void drawUnitCard(Graphics g, int lane, int centerX, int top) {
        int left = centerX - GameCanvasView.getTableValue(81) / 2;
        if (!this.game.lanes[lane].hasExtension) {
            this.game.host.scene.drawGroupStep(g, 44, 0, left, top);
        } else {
            this.game.host.scene.drawGroupStep(g, 44, 1, left, top);
        }

        // The flattened position is the slot index plus the sizes of all earlier groups. With
        // groups of 3 and 4, slot 2 of group 1 is position 5.
        int slotBase = 0;
        for (int group = 0; group < 5; group++) {
            int length = this.game.lanes[lane].slots[group].length;
            for (int slot = 0; slot < length; slot++) {
                if (this.game.lanes[lane].slots[group][slot] != -1) {
                    int position = slot + slotBase;
                    this.drawSmallIcon(g, this.game.lanes[lane].slots[group][slot], glyphPositions[position][0] + left, glyphPositions[position][1] + top);
                }
            }

            slotBase += this.game.lanes[lane].slots[group].length;
        }
    }

    /**
     * Returns the screen height minus two table values. Callers treat the result as the vertical
     * space available to the preview list.
     */
    private int getPanelX() {
        return GameCanvasView.screenHeight - GameCanvasView.getTableValue(80) - GameCanvasView.getTableValue(8);
    }

    /**
     * Card height plus the list block. Rows are rounded up, so 7 entries at 5 per row need 2 rows,
     * plus a fixed gap.
     */
    private int getListHeight(int lane) {
        int listHeight = 0;
        int count = 0;
        int[][] counts = this.getItemCounts(lane);
        if (counts != null) {
            count = counts.length;
        }

        if (count != 0) {
            int rows = count / GameCanvasView.getTableValue(101);
            if (count - rows * GameCanvasView.getTableValue(101) > 0) {
                ++rows;
            }

            listHeight = rows * GameCanvasView.getTableValue(57) + GameCanvasView.getTableValue(100);
        }

        return GameCanvasView.getTableValue(82) + listHeight;
    }

    /**
     * Column 1 of a list taller than the panel is shifted up by the overflow and a margin, so the
     * bottom of the list is visible. Otherwise the list is centred in the panel but never placed
     * above its top.
     */
    private int computeListY(int lane, int column) {
        int panelHeight = this.getPanelX();
        int center = panelHeight / 2 + GameCanvasView.getTableValue(80);
        int listHeight = this.getListHeight(lane);
        int y;
        if (listHeight > panelHeight && column == 1) {
            y = GameCanvasView.getTableValue(80) - (listHeight - panelHeight) - GameCanvasView.getTableValue(102);
        } else {
            y = center - listHeight / 2;
            if (y < GameCanvasView.getTableValue(80)) {
                y = GameCanvasView.getTableValue(80);
            }
        }

        return y;
    }

    /**
     * During a horizontal slide, a second copy for the incoming lane is drawn one screen width
     * away. Bars, score and coins are drawn on top of the cards, and the slide state is then
     * advanced at the end of the call.
     */
    private void drawUnitPanel(Graphics g, int lane) {
        int width = GameCanvasView.screenWidth;
        int height = GameCanvasView.screenHeight;
        this.drawUnitCard(g, lane, this.slideX, this.slideY);
        this.drawItemList(g, lane, this.slideX, this.slideY);
        // With the screen width W and dir 1, slideStartX is centre + W. As slideX reaches it, the
        // incoming card at slideX - W lands exactly in the centre.
        if (this.slideDir != 0) {
            int nextY = this.computeListY(this.slideTargetCol, this.slideColumn);
            this.drawUnitCard(g, this.slideTargetCol, this.slideX - width * this.slideDir, nextY);
            this.drawItemList(g, this.slideTargetCol, this.slideX - width * this.slideDir, nextY);
        }

        this.game.host.scene.drawGroupStep(g, 0, lane + 3, 0, 0);
        if (GameCanvasView.screenHeight == 348) {
            this.game.host.scene.drawGroupStep(g, 1, 0, 0, height - GameCanvasView.getTableValue(6) - 28);
        } else {
            this.game.host.scene.drawGroupStep(g, 1, 0, 0, height - GameCanvasView.getTableValue(6));
        }

        int score = (this.game.lanes[lane].calcScore())[1];
        if (score < 0) {
            score = 0;
        }

        GameCanvasView.fonts[0].drawString(g, Integer.toString(score), GameCanvasView.getTableValue(103), GameCanvasView.getTableValue(79), 8);
        if (this.game.lanes[lane].coins > 0) {
            this.game.host.scene.drawGroupStep(g, 0, 6, 0, 0);
            GameCanvasView.fonts[0].drawString(g, Integer.toString(this.game.lanes[lane].coins), GameCanvasView.getTableValue(78), GameCanvasView.getTableValue(79), 0);
        }

        if (this.slideDir == 0) {
            this.flashState = this.game.host.scene.drawGroupStep(g, 43, this.flashState, 0, GameCanvasView.getTableValue(77));
            if (this.getListHeight(lane) > this.getPanelX()) {
                // The scroll hint is shown only when the list is taller than the panel. Its frames
                // 0 to 3 cycle, and 4 is added for column 0.
                this.game.host.scene.drawGroupStep(g, 46, this.blinkPhase + ((this.slideColumn ^ 1) << 2), width - GameCanvasView.getTableValue(98) >> 1, height - GameCanvasView.getTableValue(99));
                this.blinkPhase = this.blinkPhase + 1 & 3;
            }
        }

        // The speed increases by 10 per frame up to 50. On arrival the slide is reset to centre,
        // and previewLane switches to the lane that slid in.
        if (this.slideDir != 0) {
            this.slideX = this.game.host.scene.approach(this.slideX, this.slideStartX, this.slideSpeed);
            this.slideSpeed = this.game.host.scene.approach(this.slideSpeed, 50, 10);
            if (this.slideX == this.slideStartX) {
                this.slideDir = 0;
                this.slideX = width >> 1;
                this.slideStartX = this.slideX;
                this.game.previewLane = this.slideTargetCol;
                this.slideY = this.computeListY(this.slideTargetCol, this.slideColumn);
            }
        }

        // The vertical scroll uses the same speed value. When it arrives, game.previewIndex takes
        // the new column and slideY is worked out again for it.
        if (this.slideSteps != 0) {
            this.slideY = this.game.host.scene.approach(this.slideY, this.slideTargetY, this.slideSpeed);
            if (this.slideY == this.slideTargetY) {
                this.slideSteps = 0;
                this.slideY = this.computeListY(lane, this.slideColumn);
                this.slideTargetY = this.slideY;
                this.game.previewIndex = this.slideColumn;
                this.slideY = this.computeListY(this.slideTargetCol, this.slideColumn);
            }
        }

    }

    /**
     * Returns false and changes nothing while a slide is still running, so the caller has to retry
     * later. Otherwise it starts a horizontal slide, a vertical scroll, both or neither.
     */
    public boolean startSlide(int lane, int column) {
        int delta = lane - this.game.previewLane;
        if (this.slideDir == 0 && this.slideSteps == 0) {
            this.slideTargetCol = lane;
            // A lane delta of -1 or 2 slides with dir 1, a delta of 1 or -2 slides with dir -1,
            // and any other delta does not slide. For example, going from lane 0 to lane 2 gives
            // delta 2 and dir 1.
            if (delta != -1 && delta != 2) {
                if (delta != 1 && delta != -2) {
                    this.slideDir = 0;
                } else {
                    this.slideDir = -1;
                }
            } else {
                this.slideDir = 1;
            }

            if (this.slideDir != 0) {
                this.slideStartX += GameCanvasView.screenWidth * this.slideDir;
                this.slideSpeed = 10;
            }

            // The vertical scroll starts only when the target lane's list is taller than the panel
            // and the requested column differs from the current one.
            if (this.getListHeight(lane) > this.getPanelX()) {
                this.slideSteps = -(column - this.slideColumn);
                this.slideColumn = column;
                if (this.slideSteps != 0) {
                    this.slideTargetY = this.computeListY(lane, column);
                    this.slideSpeed = 10;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the preview at rest on the given lane, centred horizontally, showing column 0.
     */
    public void initSlide(int lane) {
        this.slideTargetCol = lane;
        this.slideColumn = 0;
        this.slideDir = 0;
        this.slideSteps = 0;
        this.slideX = GameCanvasView.screenWidth / 2;
        this.slideStartX = this.slideX;
        this.slideY = this.computeListY(lane, 0);
        this.slideTargetY = this.slideY;
    }

    /**
     * The highlighted row is drawn only while the queue is empty, so it disappears while the
     * cursor command is moving. Six label rows are written, and the first five are greyed out
     * where their move is not allowed.
     */
    private void drawMenuPanel(Graphics g) {
        this.game.host.scene.drawGroupStep(g, 16, 0, this.menuPos[0], this.menuPos[1]);
        if (this.commandCount == 0) {
            this.game.host.scene.drawGroupStep(g, 16, this.menuIndex + 1, this.menuPos[0], this.menuPos[1]);
        }

        for (int i = 0; i < 6; i++) {
            GameCanvasView.fonts[1].drawString(g, GameCanvasView.textArray[i + 12], this.menuPos[0] + GameCanvasView.getTableValue(63), this.menuPos[1] + menuPositions[i][1] + GameCanvasView.getTableValue(96), 4);
        }

        GameCanvasView.fonts[1].drawString(g, GameCanvasView.textArray[11], GameCanvasView.screenWidth >> 1, this.menuPos[1] + GameCanvasView.getTableValue(62), 1);
        // The cursor frame is the allowed flag of the current row, and frame 0 is forced while
        // commands are pending.
        int cursorFrame = this.game.allowedMoves[this.menuIndex];
        if (this.commandCount != 0) {
            cursorFrame = 0;
        }

        this.game.host.scene.drawGroupStep(g, 15, cursorFrame, this.menuCursorPos[0] + 4, this.menuCursorPos[1] + GameCanvasView.getTableValue(97));

        for (int i = 0; i < 5; i++) {
            if (this.game.allowedMoves[i] == 0) {
                this.game.host.scene.drawGroupStep(g, 16, 7 + i, this.menuPos[0], this.menuPos[1]);
            }
        }

    }

    /**
     * The highlight and the settled cursor frame appear only once the cursor has reached its
     * target. The cursor is advanced here, during drawing, so it moves one step per rendered
     * frame.
     */
    private void drawMenu(Graphics g) {
        this.game.host.scene.drawGroupStep(g, 41, 0, this.menuBase[0], this.menuBase[1]);
        boolean moving;
        if (this.menuCurrentPos[0] == this.menuTarget[0] && this.menuCurrentPos[1] == this.menuTarget[1]) {
            moving = false;
        } else {
            moving = true;
        }

        if (!moving) {
            this.game.host.scene.drawGroupStep(g, 41, this.menuSelection + 1, this.menuBase[0], this.menuBase[1]);
        }

        for (int i = 0; i < 5; i++) {
            GameCanvasView.fonts[1].drawString(g, GameCanvasView.textArray[menuIcons[i]], this.menuBase[0] + GameCanvasView.getTableValue(76), this.menuBase[1] + rowOffsets[i][1] + GameCanvasView.getTableValue(75), 4);
        }

        int cursorFrame = 1;
        if (moving) {
            cursorFrame = 0;
        }

        this.game.host.scene.drawGroupStep(g, 15, cursorFrame, this.menuCurrentPos[0] + 4, this.menuCurrentPos[1]);
        if (moving) {
            this.menuCurrentPos[0] = this.game.host.scene.approach(this.menuCurrentPos[0], this.menuTarget[0], 10);
            this.menuCurrentPos[1] = this.game.host.scene.approach(this.menuCurrentPos[1], this.menuTarget[1], 10);
        }

    }

    /**
     * Preview mode draws only the unit panel and skips command processing, as does a paused game.
     * Drawing order sets the layering: board, fade mask, HUD, command overlays, top and bottom
     * bars, title, popups, banner, flying effects, damage panel, and menus last.
     */
    public void render(Graphics g, int offsetX, int offsetY) {
        if (this.game.inPreview) {
            this.drawUnitPanel(g, this.game.previewLane);
        } else {
            // The queue head is stepped before drawing, so its new state, or the next head after a
            // dequeue, is what this frame shows.
            if (!this.game.paused && this.commandCount != 0) {
                this.runCommands();
            }

            if (this.boardVisible) {
                this.game.host.scene.drawGroup(g, 0, offsetX, offsetY);
                if (!this.game.lanes[this.game.currentLane].hasExtension) {
                    this.game.host.scene.drawGroupStep(g, 3, 0, offsetX + GameCanvasView.getTableValue(0), offsetY + GameCanvasView.getTableValue(1));
                    // Once the special command's frame count reaches 9, the extension sprite
                    // cycles frames 1 to 6 over the board: frame count 14 gives (14 - 9) % 6 + 1 =
                    // 6.
                    if (this.commandCount != 0 && this.commands[0][0] == 11 && this.commands[0][3] >= 9) {
                        this.game.host.scene.drawGroupStep(g, 3, (this.commands[0][3] - 9) % 6 + 1, offsetX + GameCanvasView.getTableValue(0), offsetY + GameCanvasView.getTableValue(1));
                    }
                }

                this.effectFrame = this.game.host.scene.drawGroupStep(g, 2, this.effectFrame, offsetX + GameCanvasView.getTableValue(4), offsetY + GameCanvasView.getTableValue(5));
                // Target cells are drawn only for a human lane and only when allowedMoves has 26
                // entries, one flag per board cell.
                if (this.showTargets && !this.game.lanes[this.game.currentLane].computer && this.game.allowedMoves.length == 26) {
                    for (int cell = 0; cell < 26; cell++) {
                        if (this.game.allowedMoves[cell] == 1) {
                            this.drawCursorSprite(g, cell, offsetX, offsetY, this.targetHighlight && cell == this.selectedUnit);
                        }
                    }
                }

                // Board cells are numbered by flattening the lane's slot groups in order, the same
                // scheme the preview card uses.
                int slotBase = 0;

                for (int group = 0; group < 5; group++) {
                    for (int slot = 0; slot < this.game.lanes[this.game.currentLane].slots[group].length; slot++) {
                        if (this.game.lanes[this.game.currentLane].slots[group][slot] != -1) {
                            this.drawUnitIcon(g, this.game.lanes[this.game.currentLane].slots[group][slot], slot + slotBase, offsetX, offsetY);
                        }
                    }

                    slotBase += this.game.lanes[this.game.currentLane].slots[group].length;
                }

                if (this.showTargets && !this.game.lanes[this.game.currentLane].computer) {
                    this.game.host.scene.drawGroupStep(g, 14, 0, this.boardPos[0] + offsetX + GameCanvasView.getTableValue(28), this.boardPos[1] + offsetY + GameCanvasView.getTableValue(29));
                }

                this.drawItemCounts(g, -1);
            } else {
                // When the board is hidden after a fade-out, the whole screen is filled with black
                // instead.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
            }

            // Fade-out narrows the visible window as its frame count rises (10 minus the count)
            // and fade-in widens it.
            if (this.commandCount != 0) {
                if (this.commands[0][0] == 12) {
                    this.drawDimmer(g, 10 - this.commands[0][3]);
                } else if (this.commands[0][0] == 13) {
                    this.drawDimmer(g, this.commands[0][3]);
                }
            }

            if (this.waiting) {
                this.game.host.scene.drawGroupStep(g, 5, 0, this.origin[0], this.origin[1]);

                for (int row = 0; row < 3; row++) {
                    // Each of the three rows uses frame row + 1 when its slots are active and row
                    // + 4 otherwise.
                    if (this.game.slots[row].active) {
                        this.game.host.scene.drawGroupStep(g, 5, row + 1, this.origin[0], this.origin[1]);
                    } else {
                        this.game.host.scene.drawGroupStep(g, 5, row + 4, this.origin[0], this.origin[1]);
                    }
                }

                if (this.game.allowedMoves[0] == 1) {
                    this.game.host.scene.drawGroupStep(g, 5, 7, this.origin[0], this.origin[1]);
                }

                GameCanvasView.fonts[GameCanvasView.getTableValue(12)].drawString(g, Integer.toString(this.game.wall.size), this.origin[0] + GameCanvasView.getTableValue(15), this.origin[1] + GameCanvasView.getTableValue(16), 1);

                for (int row = 0; row < 3; row++) {
                    this.drawUnitSlots(g, row, 0);
                }

                // The revealed icon is drawn over the cursor position in group 9, with its overlay
                // frame added 13 frames further on.
                if (this.highlightIndex != -1) {
                    int[] parts = this.decodeIcon(this.highlightIndex);
                    this.game.host.scene.drawGroupStep(g, 9, parts[0], this.cursorPos[0], this.cursorPos[1]);
                    if (parts[1] != -1) {
                        this.game.host.scene.drawGroupStep(g, 9, parts[1] + 13, this.cursorPos[0], this.cursorPos[1]);
                    }
                }

                if (this.cursorVisible) {
                    this.game.host.scene.drawGroupStep(g, 8, 1, this.cursorPos[0], this.cursorPos[1]);
                }

                // The target cursor is hidden for computer lanes, while a card is pending, and
                // while a panel slide-out is at the queue head.
                if (!this.game.lanes[this.game.currentLane].computer && this.game.getPendingCard() < 0 && (this.commandCount <= 0 || this.commands[0][0] != 43)) {
                    this.game.host.scene.drawGroupStep(g, 15, this.cursorStyle, this.targetPos[0], this.targetPos[1]);
                }
            }

            if (this.pendingButton != -1) {
                this.game.host.scene.drawGroupStep(g, 20, 0, this.slotX[0] - GameCanvasView.getTableValue(22), this.slotY[2] - GameCanvasView.getTableValue(23));
                // The shift moves the row's icons to row 2's height: slotY[row] + step * (2 - row)
                // equals slotY[2]. This matches where the row slide leaves its panel.
                this.drawUnitSlotsFirst(g, this.pendingButton, GameCanvasView.getTableValue(20) * (2 - this.pendingButton));
            }

            if (!this.game.paused && this.commandCount != 0) {
                if (this.commands[0][0] == 5) {
                    // The panel moves between the two y values that enqueue stored. The icons are
                    // shifted by point minus the start y, so they land at point plus table value
                    // 23 and follow the panel.
                    int[] point = this.game.host.scene.interpolate(0, this.commands[0][5], 0, this.commands[0][4], this.commands[0][3], this.commands[0][6]);
                    this.game.host.scene.drawGroupStep(g, 20, 0, this.slotX[0] - GameCanvasView.getTableValue(22), point[1]);
                    this.drawUnitSlots(g, this.commands[0][2], point[1] - this.commands[0][4]);
                } else if (this.commands[0][0] == 7) {
                    this.game.host.scene.drawGroupStep(g, 19, this.commands[0][3], this.cursorPos[0], this.cursorPos[1]);
                } else if (this.commands[0][0] == 8) {
                    int[] point = this.game.host.scene.interpolate(this.commands[0][3], this.commands[0][2], this.cursorPos[0] + GameCanvasView.getTableValue(27), this.cursorPos[1] + GameCanvasView.getTableValue(27), this.commands[0][7], this.commands[0][5]);
                    this.drawSmallIcon(g, this.commands[0][6], point[0], point[1]);
                } else if (this.commands[0][0] == 3) {
                    this.game.host.scene.drawGroupStep(g, 22, this.commands[0][5], offsetX + this.commands[0][2], offsetY + this.commands[0][3]);
                } else if (this.commands[0][0] == 23) {
                    this.drawLabel(g, this.commands[0][2], offsetX, offsetY);
                } else if (this.commands[0][0] == 39) {
                    if (this.messageWidth < 0) {
                        this.messageWidth = this.game.host.scene.drawWrappedText(g, GameCanvasView.textArray[this.commands[0][5]], 1, GameCanvasView.screenWidth, GameCanvasView.screenHeight, 0, GameCanvasView.getTableValue(50) - 10, GameCanvasView.getTableValue(53));
                    }

                    // Centres the text block vertically; the subtraction binds before >>. The box
                    // frame is capped at three lines, giving frame 0, 1 or 2.
                    int textY = GameCanvasView.screenHeight - this.messageWidth * GameCanvasView.getTableValue(52) - (this.messageWidth - 1) * GameCanvasView.getTableValue(53) >> 1;
                    int lines = this.messageWidth;
                    if (lines > 3) {
                        lines = 3;
                    }

                    this.game.host.scene.drawGroupStep(g, 40, lines - 1, GameCanvasView.screenWidth - GameCanvasView.getTableValue(50) >> 1, GameCanvasView.screenHeight - GameCanvasView.getTableValue(51) >> 1);
                    this.game.host.scene.drawWrappedText(g, GameCanvasView.textArray[this.commands[0][5]], 1, GameCanvasView.screenWidth >> 1, textY, 3, GameCanvasView.getTableValue(50) - 10, GameCanvasView.getTableValue(53));
                } else if (this.commands[0][0] == 40) {
                    // Blink text is drawn only on even frame counts, so it shows on every other
                    // frame.
                    if (this.commands[0][3] % 2 == 0) {
                        this.drawText(g, this.commands[0][5], this.commands[0][6] + GameCanvasView.getTableValue(35) + offsetX, this.commands[0][7] + GameCanvasView.getTableValue(36) + offsetY);
                    }
                } else if (this.commands[0][0] == 35) {
                    this.drawSequence(g, this.commands[0], this.game.host.scene.viewX, this.game.host.scene.viewY);
                } else if (this.commands[0][0] == 45) {
                    this.drawEffect(g, this.commands[0], this.game.host.scene.viewX, this.game.host.scene.viewY);
                } else if (this.commands[0][0] == 9) {
                    // A fly-to-row goes from the source cell's on-screen position, with the scene
                    // view subtracted, to the slot column on row 2's y.
                    int[] point = this.game.host.scene.interpolate(cellPositions[this.commands[0][8]][0] - this.game.host.scene.viewX, cellPositions[this.commands[0][8]][1] - this.game.host.scene.viewY + GameCanvasView.getTableValue(7), this.commands[0][4], this.slotY[2], this.commands[0][7], this.commands[0][6]);
                    this.drawSmallIcon(g, this.commands[0][3], point[0], point[1]);
                }
            }

            // The top bar frame follows the current lane, and the bottom bar is raised by 28 on
            // 348-pixel-high screens.
            this.game.host.scene.drawGroupStep(g, 0, this.game.currentLane, 0, 0);
            int barShift = 0;
            if (GameCanvasView.screenHeight == 348) {
                barShift = 28;
            }

            if (this.game.pendingCancel) {
                this.game.host.scene.drawGroupStep(g, 1, 1, 0, GameCanvasView.screenHeight - GameCanvasView.getTableValue(6) - barShift);
            } else {
                this.game.host.scene.drawGroupStep(g, 1, 0, 0, GameCanvasView.screenHeight - GameCanvasView.getTableValue(6) - barShift);
            }

            this.drawUnitStats(g, this.game.currentLane);
            // The title box shows one text, or a different text when game.lastRound is set. The
            // pause box appears only while a pause command's remaining count is below 20, so a
            // pause of 30 shows no box for its first frames.
            if (this.showingTitle) {
                int boxY = GameCanvasView.screenHeight - GameCanvasView.getTableValue(70) >> 1;
                this.game.host.scene.drawGroupStep(g, 32, 0, GameCanvasView.screenWidth - GameCanvasView.getTableValue(69) >> 1, boxY);
                String title = GameCanvasView.textArray[23];
                if (this.game.lastRound) {
                    title = GameCanvasView.textArray[62];
                }

                GameCanvasView.fonts[GameCanvasView.getTableValue(72)].drawString(g, title, GameCanvasView.screenWidth >> 1, boxY + GameCanvasView.getTableValue(71), 1);
            } else if (this.pauseActive && this.commands[0][2] < 20) {
                int boxY = GameCanvasView.screenHeight - GameCanvasView.getTableValue(70) >> 1;
                this.game.host.scene.drawGroupStep(g, 32, 0, GameCanvasView.screenWidth - GameCanvasView.getTableValue(69) >> 1, boxY);
                GameCanvasView.fonts[GameCanvasView.getTableValue(72)].drawString(g, GameCanvasView.textArray[33], GameCanvasView.screenWidth >> 1, boxY + GameCanvasView.getTableValue(71), 1);
            }

            if (this.showingPopup) {
                this.drawOverlay(g);
            } else if (this.showingLog) {
                this.drawLogOverlay(g);
            }

            // The banner sits at a fixed inset from the bottom-right corner, which is also where
            // fly-to-banner commands end.
            if (this.pendingEvent != -1) {
                this.drawBanner(g, this.pendingEvent, GameCanvasView.screenWidth - GameCanvasView.getTableValue(30), GameCanvasView.screenHeight - GameCanvasView.getTableValue(30));
            }

            if (this.commandCount != 0) {
                if (this.commands[0][0] == 10) {
                    // Drop and slot effects fly in from (10, 10), and their sprite frame in
                    // element 7 is stored back each frame to animate.
                    int[] point = this.game.host.scene.interpolate(10, 10, this.commands[0][3], this.commands[0][8], this.commands[0][6], this.commands[0][5]);
                    this.commands[0][7] = this.game.host.scene.drawGroupStep(g, 21, this.commands[0][7], point[0], point[1]);
                } else if (this.commands[0][0] == 24) {
                    int[] point = this.game.host.scene.interpolate(10, 10, this.commands[0][3] + offsetX, this.commands[0][8] + offsetY, this.commands[0][6], this.commands[0][5]);
                    int group = 21;
                    // A slot effect whose forwarded value is 2 uses sprite group 27 instead of 21.
                    if (this.commands[0][9] == 2) {
                        group = 27;
                    }

                    this.commands[0][7] = this.game.host.scene.drawGroupStep(g, group, this.commands[0][7], point[0], point[1]);
                } else if (this.commands[0][0] == 32) {
                    int[] point = this.game.host.scene.interpolate(this.commands[0][8], this.commands[0][9], this.commands[0][6], this.commands[0][7], this.commands[0][4], this.commands[0][5]);
                    this.drawGlyph(g, this.commands[0][3], point[0], point[1]);
                } else if (this.commands[0][0] == 11) {
                    if (this.commands[0][3] < 9) {
                        this.game.host.scene.drawGroupStep(g, 23, this.commands[0][3], 10, 10);
                    }
                } else if (this.commands[0][0] == 36) {
                    this.game.host.scene.drawGroupStep(g, 30, this.commands[0][3], 10, 10);
                } else if (this.commands[0][0] == 37) {
                    this.game.host.scene.drawGroupStep(g, 30, this.commands[0][3], 10, 10);
                } else if (this.commands[0][0] == 29) {
                    this.game.host.scene.drawGroupStep(g, 30, this.commands[0][3], 10, 10);
                } else if (this.commands[0][0] == 38) {
                    this.game.host.scene.drawGroupStep(g, 30, this.commands[0][3], 10, 10);
                } else if (this.commands[0][0] == 43) {
                    // The slide-out passes the negated remaining count, so the panel moves left as
                    // the count falls from 9 to 1.
                    this.drawDamage(g, -this.commands[0][2], offsetX, offsetY);
                }
            }

            // With a card pending, the damage panel slides in while a slide-in command is at the
            // head, is drawn at rest when the queue is empty, and is otherwise left to the
            // slide-out above.
            if (this.game.getPendingCard() >= 0) {
                if (this.commandCount != 0) {
                    if (this.commands[0][0] == 42) {
                        this.drawDamage(g, this.commands[0][2], offsetX, offsetY);
                    }
                } else {
                    this.drawDamage(g, 0, offsetX, offsetY);
                }
            }

            // The pause menu takes priority over the move menu, and both are drawn last so they
            // cover everything else.
            if (this.game.paused) {
                this.drawMenu(g);
            } else if (this.menuOpen) {
                this.drawMenuPanel(g);
            }

        }
    }

    /**
     * Shows a five-wide strip of menu options centred on game.menuIndex. Indices outside the
     * option list leave their position empty, and frames 1 to 3 are drawn over the glyphs.
     */
    private void drawOverlay(Graphics g) {
        int left = GameCanvasView.screenWidth - GameCanvasView.getTableValue(64) >> 1;
        int top = GameCanvasView.screenHeight - GameCanvasView.getTableValue(65) >> 1;
        this.game.host.scene.drawGroupStep(g, 31, 0, left, top);
        int length = this.game.menuOptions.length;

        for (int i = 0; i < 5; i++) {
            // The strip covers menuIndex - 2 to menuIndex + 2. With menuIndex 0, positions 0 and 1
            // stay blank, and options 0, 1 and 2 fill positions 2 to 4.
            int item = this.game.menuIndex - 2 + i;
            if (item >= 0 && item < length) {
                this.drawGlyph(g, this.game.menuOptions[item], GameCanvasView.getTableValue(68) * i + left + GameCanvasView.getTableValue(66), top + GameCanvasView.getTableValue(67));
            }
        }

        this.game.host.scene.drawGroupStep(g, 31, 1, left, top);
        this.game.host.scene.drawGroupStep(g, 31, 2, left, top);
        this.game.host.scene.drawGroupStep(g, 31, 3, left, top);
    }

    /**
     * Same strip layout as drawOverlay, but each glyph comes from the first value of a row in
     * game.menuOptionRows.
     */
    private void drawLogOverlay(Graphics g) {
        int left = GameCanvasView.screenWidth - GameCanvasView.getTableValue(64) >> 1;
        int top = GameCanvasView.screenHeight - GameCanvasView.getTableValue(65) >> 1;
        this.game.host.scene.drawGroupStep(g, 31, 0, left, top);
        int length = this.game.menuOptionRows.length;
        int[][] rows = this.game.menuOptionRows;

        for (int i = 0; i < 5; i++) {
            int item = this.game.menuIndex - 2 + i;
            if (item >= 0 && item < length) {
                this.drawGlyph(g, rows[item][0], GameCanvasView.getTableValue(68) * i + left + GameCanvasView.getTableValue(66), top + GameCanvasView.getTableValue(67));
            }
        }

        this.game.host.scene.drawGroupStep(g, 31, 1, left, top);
        this.game.host.scene.drawGroupStep(g, 31, 2, left, top);
        this.game.host.scene.drawGroupStep(g, 31, 3, left, top);
    }

    private void drawLabel(Graphics g, int slot, int offsetX, int offsetY) {
        GameCanvasView.fonts[0].drawString(g, GameCanvasView.textArray[22], slotPositions[slot][0] + offsetX, slotPositions[slot][1] + offsetY, 3);
    }

    private void drawText(Graphics g, int textIndex, int x, int y) {
        GameCanvasView.fonts[0].drawString(g, GameCanvasView.textArray[textIndex], x, y, 3);
    }

    // Sums entry counts per item type (types 60 and up fold onto their base type).
    private int[][] getItemCounts(int lane) {
        int entryCount = this.game.lanes[lane].entryCount;
        if (entryCount == 0) {
            return null;
        }

        int[][] entries = this.game.lanes[lane].counts;
        // merged has room for every entry, since merging can only reduce the count. For example,
        // entries (65, 2), (5, 1) and (7, 3) merge to (5, 3) and (7, 3).
        int[][] merged = new int[entryCount][2];
        int mergedCount = 0;

        for (int i = 0; i < entryCount; i++) {
            int type = entries[i][0];
            if (type >= 60) {
                type -= 60;
            }

            boolean isNew = true;

            for (int j = 0; j < mergedCount; j++) {
                if (merged[j][0] == type) {
                    merged[j][1] += entries[i][1];
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                merged[mergedCount][0] = type;
                merged[mergedCount][1] = entries[i][1];
                ++mergedCount;
            }
        }

        // When entryCount is positive at least one group is always formed, so this return is
        // reached only if the loop adds nothing.
        if (mergedCount == 0) {
            return null;
        }

        // The result is cut to the number of distinct types, so callers can use its length as the
        // count.
        int[][] result = new int[mergedCount][2];

        for (int i = 0; i < mergedCount; i++) {
            result[i][0] = merged[i][0];
            result[i][1] = merged[i][1];
        }

        return result;
    }

    /**
     * Stacks the current lane's merged counts upward from a bottom baseline, five per column, in
     * up to three columns, so at most fifteen are drawn.
     */
    private void drawItemCounts(Graphics g, int unused) {
        int[][] counts = this.getItemCounts(this.game.currentLane);
        if (counts == null) {
            return;
        }

        int total = counts.length;
        int index = 0;
        int x = GameCanvasView.getTableValue(54);

        for (int column = 0; column < 3; column++) {
            int y = GameCanvasView.screenHeight - GameCanvasView.getTableValue(55);

            for (int row = 0; row < 5; row++) {
                if (index >= total) {
                    return;
                }

                this.drawGlyph(g, counts[index][0], x, y);
                GameCanvasView.fonts[2].drawString(g, Integer.toString(counts[index][1]), x + GameCanvasView.getTableValue(58), y + GameCanvasView.getTableValue(59), 8);
                ++index;
                y -= GameCanvasView.getTableValue(57);
            }

            x += GameCanvasView.getTableValue(56);
        }

    }

    /**
     * Variant icons (codes 60 to 79) use frames 15 further on, so code 63 draws frame 3 + 15 = 18.
     */
    private void drawUnitIcon(Graphics g, int icon, int cell, int offsetX, int offsetY) {
        int[] parts = this.decodeIcon(icon);
        this.game.host.scene.drawGroupStep(g, 11, parts[0] + parts[2] * 15, cellPositions[cell][0] + offsetX, cellPositions[cell][1] + offsetY);
        if (parts[1] != -1) {
            this.game.host.scene.drawGroupStep(g, 11, parts[1] + 13, cellPositions[cell][0] + offsetX, cellPositions[cell][1] + offsetY);
        }
    }

    /**
     * Draws the icon at absolute coordinates and ignores the variant offset that drawUnitIcon
     * applies.
     */
    private void drawIconAt(Graphics g, int icon, int x, int y) {
        int[] parts = this.decodeIcon(icon);
        this.game.host.scene.drawGroupStep(g, 11, parts[0], x, y);
        if (parts[1] != -1) {
            this.game.host.scene.drawGroupStep(g, 11, parts[1] + 13, x, y);
        }
    }

    private void drawSmallIcon(Graphics g, int icon, int x, int y) {
        int[] parts = this.decodeIcon(icon);
        this.game.host.scene.drawGroupStep(g, 7, parts[0], x, y);
        if (parts[1] != -1) {
            this.game.host.scene.drawGroupStep(g, 7, parts[1] + 13, x, y);
        }
    }

    /**
     * Icon code 8 gets background group 36 and other icons get group 35. The background frame
     * advances through the shared animState.
     */
    private void drawCounter(Graphics g, int icon, int x, int y) {
        int[] parts = this.decodeIcon(icon);
        this.animState = this.game.host.scene.drawGroupStep(g, 35 + (icon == 8 ? 1 : 0), this.animState, x, y);
        this.game.host.scene.drawGroupStep(g, 34, parts[0], x, y);
        if (parts[1] != -1) {
            this.game.host.scene.drawGroupStep(g, 34, parts[1] + 13, x, y);
        }
    }

    private void drawGlyph(Graphics g, int icon, int x, int y) {
        int[] parts = this.decodeIcon(icon);
        this.game.host.scene.drawGroupStep(g, 26, parts[0], x, y);
        if (parts[1] != -1) {
            this.game.host.scene.drawGroupStep(g, 26, parts[1] + 13, x, y);
        }
    }

    /**
     * Draws the animated banner background, then the icon in group 34, offset by one pixel right
     * and down on stage 2.
     */
    private void drawBanner(Graphics g, int icon, int x, int y) {
        int[] parts = this.decodeIcon(icon);
        this.animState = this.game.host.scene.drawGroupStep(g, 33, this.animState, x, y);
        if (GameCanvasView.stage == 2) {
            this.game.host.scene.drawGroupStep(g, 34, parts[0], x + 1, y + 1);
            if (parts[1] != -1) {
                this.game.host.scene.drawGroupStep(g, 34, parts[1] + 13, x + 1, y + 1);
            }
        } else {
            this.game.host.scene.drawGroupStep(g, 34, parts[0], x, y);
            if (parts[1] != -1) {
                this.game.host.scene.drawGroupStep(g, 34, parts[1] + 13, x, y);
            }
        }
    }

    /**
     * Draws the first three entries of the row's slot query at the HUD slot positions, skipping
     * entries that are -1.
     */
    private void drawUnitSlots(Graphics g, int row, int shiftY) {
        int[] icons = this.game.slots[row].query(Slots.MODE_ALL);

        for (int i = 0; i < 3; i++) {
            if (icons[i] != -1) {
                this.drawSmallIcon(g, icons[i], this.slotX[i], this.slotY[row] + shiftY);
            }
        }

    }

    /**
     * Like drawUnitSlots, except that the first non-empty slot is drawn with the animated counter
     * background.
     */
    private void drawUnitSlotsFirst(Graphics g, int row, int shiftY) {
        int[] icons = this.game.slots[row].query(Slots.MODE_ALL);
        boolean drewFirst = false;

        for (int i = 0; i < 3; i++) {
            if (icons[i] != -1) {
                if (!drewFirst) {
                    this.drawCounter(g, icons[i], this.slotX[i], this.slotY[row] + shiftY);
                    drewFirst = true;
                } else {
                    this.drawSmallIcon(g, icons[i], this.slotX[i], this.slotY[row] + shiftY);
                }
            }
        }

    }

    /**
     * Cell 25 uses its own sprite groups and table offsets, with separate flash counters for its
     * highlighted and plain states. Other cells animate only when highlighted and otherwise show
     * frame 0.
     */
    private void drawCursorSprite(Graphics g, int cell, int offsetX, int offsetY, boolean highlighted) {
        if (cell == 25) {
            if (highlighted) {
                this.flashFrame3 = this.game.host.scene.drawGroupStep(g, 29, this.flashFrame3, cellPositions[cell][0] + offsetX + GameCanvasView.getTableValue(2), cellPositions[cell][1] + offsetY + GameCanvasView.getTableValue(3));
            } else {
                this.flashFrame2 = this.game.host.scene.drawGroupStep(g, 28, this.flashFrame2, cellPositions[cell][0] + offsetX + GameCanvasView.getTableValue(2), cellPositions[cell][1] + offsetY + GameCanvasView.getTableValue(3));
            }
        } else if (highlighted) {
            this.flashFrame1 = this.game.host.scene.drawGroupStep(g, 24, this.flashFrame1, cellPositions[cell][0] + offsetX, cellPositions[cell][1] + offsetY);
        } else {
            this.game.host.scene.drawGroupStep(g, 24, 0, cellPositions[cell][0] + offsetX, cellPositions[cell][1] + offsetY);
        }

    }

    /**
     * Blacks out four bands around a centred window that is step tenths of the screen. Step 10
     * leaves the screen clear, and step 0 covers it. On a 240-wide screen, step 5 opens a 120-wide
     * window starting at x = 60.
     */
    private void drawDimmer(Graphics g, int step) {
        int openWidth = GameCanvasView.screenWidth * step / 10;
        int openHeight = GameCanvasView.screenHeight * step / 10;
        int left = GameCanvasView.screenWidth - openWidth >> 1;
        int top = GameCanvasView.screenHeight - openHeight >> 1;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvasView.screenWidth, top);
        g.fillRect(0, top + openHeight, GameCanvasView.screenWidth, top);
        g.fillRect(0, top, left, openHeight);
        g.fillRect(left + openWidth, top, left, openHeight);
    }

    /**
     * Returns the first degree whose entry and the next one bracket the cosine, going down the
     * falling table. A cosine of 0 gives 89, because entries 89 and 90 are 1 and 0.
     */
    private int angleIndex(int cosine) {
        for (int degree = 0; degree < 179; degree++) {
            if (cosTable[degree] >= cosine && cosTable[degree + 1] <= cosine) {
                return degree;
            }
        }

        return 0;
    }

    // Angle in degrees between the vector (x1,y1)->(x2,y2) and the reference vector (-100, 0).
    private int angleBetween(int x1, int y1, int x2, int y2) {
        int refX = -100;
        int refY = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The reference vector has length 100, so the scaled cosine stays within -100 to 100.
        // isqrt rounds the length down, which can only shrink the divisor.
        int angle = this.angleIndex((refX * dx + refY * dy) * 100 / (this.isqrt(refX * refX + refY * refY) * this.isqrt(dx * dx + dy * dy)));
        // When dy is positive the angle is mirrored past 180. Tracing gives 0 for larger... no: 0
        // for smaller x, about 177 for larger x, 89 for smaller y and 271 for larger y.
        if (refX * dy + refY * dx < 0) {
            angle = 360 - angle;
        }

        return angle;
    }

    /**
     * Finds the nearest point lying in a 90-degree sector around the given direction, but only if
     * allowedDirections enables that direction. Null points are skipped, and from is returned when
     * nothing qualifies.
     */
    public int findNeighbor(int from, int direction, int[][] points, int[] allowedDirections) {
        int found = 0;
        int[][] candidates = new int[30][3];
        if (direction >= 0 && direction <= 3) {
            for (int index = 0; index < points.length; index++) {
                if (points[index] != null) {
                    boolean matches = false;
                    int dx = points[from][0] - points[index][0];
                    int dy = points[from][1] - points[index][1];
                    int angle = 0;
                    if (direction >= 0 && direction <= 3 && allowedDirections[direction] == 1) {
                        if (from != index) {
                            angle = this.angleBetween(points[from][0], points[from][1], points[index][0], points[index][1]);
                        }

                        // Using the traced angles, direction 0 selects points with larger x, 1
                        // smaller x, 2 smaller y and 3 larger y.
                        if (direction == 0 && angle > 135 && angle <= 225) {
                            matches = true;
                        }

                        if (direction == 1 && (angle < 45 && angle >= 0 || angle >= 315)) {
                            matches = true;
                        }

                        if (direction == 2 && angle >= 45 && angle <= 135) {
                            matches = true;
                        }

                        if (direction == 3 && angle > 225 && angle < 315) {
                            matches = true;
                        }
                    }

                    // from never qualifies. Distance is the rounded-down Euclidean length; the
                    // sign of dx and dy does not matter because they are squared.
                    if (index != from && matches) {
                        candidates[found][0] = index;
                        candidates[found][1] = this.isqrt(dx * dx + dy * dy);
                        candidates[found][2] = angle;
                        ++found;
                    }
                }
            }
        }

        if (found == 0) {
            return from;
        }

        int bestDistance = 10000;
        int best = 0;

        // Ties keep the point found first, because only a strictly smaller distance replaces the
        // best.
        for (int i = 0; i < found; i++) {
            if (candidates[i][1] < bestDistance) {
                bestDistance = candidates[i][1];
                best = candidates[i][0];
            }
        }

        return best;
    }

    /**
     * Integer Newton iteration returning the square root rounded down. Zero and negative values
     * give 0.
     */
    private int isqrt(int value) {
        int result = value;
        int estimate = value;
        if (value <= 0) {
            return 0;
        }

        while (true) {
            // The addition binds before >>. For 10 the estimates go 5, 3, 3, and it returns 3 once
            // an estimate stops decreasing.
            estimate = value / estimate + estimate >> 1;
            if (result <= estimate) {
                return result;
            }

            result = estimate;
        }
    }

    /**
     * Turns a short request (type followed by arguments) into a 10-int queue entry with its phase
     * set to 0. Positions, frame totals and sounds are filled in according to the type.
     */
    public void enqueue(int[] source) {
        int[] entry = new int[10];
        entry[0] = source[0];
        entry[1] = 0;
        // Types 0 and 1 resolve the cell to coordinates and keep the cell index for the highlight.
        if (source[0] != 1 && source[0] != 0) {
            if (source[0] != 14 && source[0] != 15) {
                // Moving the menu cursor updates menuIndex at once, when the command is queued
                // rather than when it runs. Element 2 and 3 hold the row's screen target.
                if (source[0] == 26) {
                    this.menuIndex = source[1];
                    entry[2] = this.menuPos[0] + menuPositions[this.menuIndex][0];
                    entry[3] = this.menuPos[1] + menuPositions[this.menuIndex][1];
                } else if (source[0] != 16 && source[0] != 18 && source[0] != 4 && source[0] != 17 && source[0] != 2 && source[0] != 19 && source[0] != 20 && source[0] != 22 && source[0] != 25 && source[0] != 27 && source[0] != 28 && source[0] != 30 && source[0] != 31 && source[0] != 44 && source[0] != 33 && source[0] != 34) {
                    if (source[0] == 23) {
                        // move the board cursor to the slot first, then show the label
                        int[] move = new int[5];
                        move[0] = 1;
                        move[1] = 0;
                        move[2] = slotPositions[source[1]][0];
                        move[3] = slotPositions[source[1]][1];
                        move[4] = source[1];
                        this.commands[this.commandCount] = move;
                        ++this.commandCount;
                        entry[2] = source[1];
                        entry[3] = 0;
                        this.game.queueSound((byte) 6);
                    } else if (source[0] == 5) {
                        // The frame total depends on the row: 10 for row 0, 5 for row 1, 1
                        // otherwise. Elements 4 and 5 are the panel's start y and row 2's y, and
                        // element 6 counts frames.
                        entry[2] = source[1];
                        entry[3] = 1;
                        if (entry[2] == 0) {
                            entry[3] = 10;
                        }

                        if (entry[2] == 1) {
                            entry[3] = 5;
                        }

                        entry[4] = this.slotY[entry[2]] - GameCanvasView.getTableValue(23);
                        entry[5] = this.slotY[2] - GameCanvasView.getTableValue(23);
                        entry[6] = 0;
                    } else if (source[0] == 7) {
                        entry[2] = 4;
                        entry[3] = 0;
                        entry[4] = source[1];
                    } else if (source[0] == 35) {
                        // The caller's array becomes the entry itself and is changed while the
                        // command runs, so the caller must not reuse it. The caller supplies the
                        // step count and total in elements 2 and 3.
                        entry = source;
                    } else if (source[0] == 45) {
                        entry[2] = 0;
                        entry[3] = 20;
                        entry[4] = source[1];
                        entry[5] = source[2];
                        entry[6] = source[3];
                    } else if (source[0] == 8) {
                        // Element 4 is the frame count, (row + 1) * 3 + 3: 6, 9 or 12 frames for
                        // rows 0 to 2. Element 7 keeps the original total for the interpolation.
                        entry[2] = this.slotY[source[2]];
                        entry[3] = this.slotX[source[3]];
                        entry[4] = (source[2] + 1) * 3 + 3;
                        entry[5] = 0;
                        entry[6] = source[1];
                        entry[7] = entry[4];
                        entry[8] = source[2];
                        entry[9] = source[3];
                    } else if (source[0] == 32) {
                        // The glyph flies over 10 frames from the screen centre to the banner
                        // corner.
                        entry[3] = source[1];
                        entry[4] = 10;
                        entry[5] = 0;
                        entry[6] = GameCanvasView.screenWidth >> 1;
                        entry[7] = GameCanvasView.screenHeight >> 1;
                        entry[8] = GameCanvasView.screenWidth - GameCanvasView.getTableValue(30);
                        entry[9] = GameCanvasView.screenHeight - GameCanvasView.getTableValue(30);
                    } else if (source[0] == 3) {
                        entry[2] = cellPositions[source[1]][0];
                        entry[3] = cellPositions[source[1]][1];
                        entry[4] = 7;
                        entry[5] = 0;
                    } else if (source[0] == 9) {
                        // Element 3 holds the icon, element 4 the destination slot column,
                        // elements 5 to 7 a 10-frame countdown with its total, and element 8 the
                        // source cell.
                        entry[3] = source[1];
                        entry[4] = this.slotX[source[2]];
                        entry[5] = 10;
                        entry[6] = 0;
                        entry[7] = 10;
                        entry[8] = source[3];
                    } else if (source[0] == 10) {
                        // The drop flies from (10, 10) to the slot column at 50 pixels above the
                        // bottom over 10 frames. Element 9 set to 1 is later forwarded as command
                        // 10's argument.
                        entry[3] = this.slotX[source[1]];
                        entry[4] = 10;
                        entry[5] = 0;
                        entry[6] = 10;
                        entry[7] = 0;
                        entry[8] = GameCanvasView.screenHeight - 50;
                        entry[9] = 1;
                        this.game.queueSound((byte) 4);
                    } else if (source[0] == 21) {
                        entry[2] = source[1];
                        entry[3] = source[2];
                    } else if (source[0] == 24) {
                        // Laid out like a drop effect but aimed at a board slot. Its forwarded
                        // value comes from CardGame.STEP_DELTA for that slot.
                        entry[0] = 24;
                        entry[3] = slotPositions[source[1]][0];
                        entry[4] = 10;
                        entry[5] = 0;
                        entry[6] = 10;
                        entry[7] = 0;
                        entry[8] = slotPositions[source[1]][1];
                        entry[9] = CardGame.STEP_DELTA[source[1]];
                        this.game.queueSound((byte) 4);
                    } else if (source[0] == 11) {
                        // The special command runs for 21 frames; the discard and steal commands
                        // run for 9, and fades for 10.
                        entry[2] = 21;
                        entry[3] = 0;
                        entry[4] = 21;
                    } else if (source[0] == 36) {
                        entry[2] = 9;
                        entry[3] = 0;
                        entry[4] = 9;
                        entry[5] = source[1];
                    } else if (source[0] == 37) {
                        entry[2] = 9;
                        entry[3] = 0;
                        entry[4] = 9;
                        entry[5] = source[1];
                    } else if (source[0] == 29) {
                        entry[2] = 9;
                        entry[3] = 0;
                        entry[4] = 9;
                    } else if (source[0] == 12) {
                        entry[2] = 10;
                        entry[3] = 0;
                        entry[4] = 10;
                    } else if (source[0] == 13) {
                        entry[2] = 10;
                        entry[3] = 0;
                        entry[4] = 10;
                    } else if (source[0] == 38) {
                        entry[2] = 9;
                        entry[3] = 0;
                        entry[4] = 9;
                        entry[5] = source[1];
                    } else if (source[0] == 39) {
                        // Both the countdown and its total come from the second argument and the
                        // text index from the first. messageWidth is reset so the new text gets
                        // measured again.
                        entry[2] = source[2];
                        entry[3] = 0;
                        entry[4] = source[2];
                        entry[5] = source[1];
                        this.messageWidth = -1;
                    } else if (source[0] == 40) {
                        entry[2] = 9;
                        entry[3] = 0;
                        entry[4] = 9;
                        entry[5] = source[1];
                        entry[6] = cellPositions[source[2]][0];
                        entry[7] = cellPositions[source[2]][1];
                    } else if (source[0] == 41) {
                        // Item 3 queues nothing. Items 4 and up are shifted down by one, which
                        // also changes the caller's array.
                        if (source[1] == 3) {
                            return;
                        }

                        if (source[1] >= 4) {
                            --source[1];
                        }

                        // Turns the request into a type 1 board move to the mapped cell. For
                        // example, item 2 goes to cell 10.
                        entry[0] = 1;
                        entry[2] = cellPositions[itemIndices[source[1]]][0];
                        entry[3] = cellPositions[itemIndices[source[1]]][1];
                        entry[4] = itemIndices[source[1]];
                    } else if (source[0] == 42) {
                        entry[2] = 10;
                    } else if (source[0] == 43) {
                        entry[2] = 10;
                    }
                } else {
                    entry[2] = source[1];
                }
            } else {
                // Updates the selection immediately. Its point relative to origin becomes the goal
                // for the move or set.
                this.selection = source[1];
                entry[2] = unitOffsets[this.selection][0] + this.origin[0];
                entry[3] = unitOffsets[this.selection][1] + this.origin[1];
            }
        } else {
            entry[2] = cellPositions[source[1]][0];
            entry[3] = cellPositions[source[1]][1];
            entry[4] = source[1];
        }

        // The queue is not grown or bounds-checked, so the number of pending commands has to stay
        // below the 50 entries allocated.
        this.commands[this.commandCount] = entry;
        ++this.commandCount;
    }

    /**
     * Shifts every entry down by one so that the next command is at index 0. The last old slot
     * keeps a stale reference that is never read.
     */
    private void dequeue() {
        if (this.commandCount != 0) {
            for (int i = 0; i < this.commandCount - 1; i++) {
                this.commands[i] = this.commands[i + 1];
            }

            --this.commandCount;
        }
    }

    // Splits an icon code into {frame, overlay or -1, variant}.
    private int[] decodeIcon(int icon) {
        // Codes 60 to 79 are variants of 0 to 19, codes 20 to 39 get overlay 1 and codes 40 to 59
        // get overlay 0. All other codes pass through unchanged; for example, 45 gives frame 5
        // with overlay 0.
        int frame = icon;
        int overlay = -1;
        int variant = 0;
        if (icon >= 60 && icon < 80) {
            frame = icon - 60;
            variant = 1;
        } else if (icon >= 20 && icon < 40) {
            frame = icon - 20;
            overlay = 1;
        } else if (icon >= 40 && icon < 60) {
            frame = icon - 40;
            overlay = 0;
        }

        return new int[]{frame, overlay, variant};
    }
}
