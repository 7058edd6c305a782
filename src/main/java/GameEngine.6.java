import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas: menu screens, command handling and the flow of a round.
 */
public class GameEngine extends Canvas
        implements Runnable, CommandListener, CourseTables {

    /** Set when music was stopped to vibrate, so it can be resumed on leaving the options */
    public boolean musicEnabled = false;

    private int lastKey = 17;

    public int animFrame2 = 0;

    /** True while a game is in progress (to show the Resume option) */
    public boolean launched;
    public boolean musicOn;
    public boolean gameStarted;
    public boolean ready;

    public boolean hintsOn;

    /** Difficulty level (0-2) */
    public int difficulty;

    public int bestStrokes;

    public int ballCount;

    public int timeLimit;

    public int comboCount;

    /** Best result relative to par */
    public int bestScore2;

    public int bestMoves;

    public int totalRounds;

    public int elapsedTicks;

    /** Number of holes played in the current game */
    public int depth;

    /** Strokes for each hole */
    public int[] ballPositions = new int[18];

    /**
     * Raised only by an under-par 18-hole round, to one more than elapsedTicks.
     */
    public int credits;

    public int checkpointLevel = 0;

    public int bonus = 0;

    public int checkpointX = 0;

    public int checkpointY = 0;

    public static boolean hardMode;

    /** Layout table of the current menu [rows][items] */
    public int[][] courseTable;

    /** Layout table of the hole picker */
    public int[][] numberGrid = new int[9][5];

    public int avatarGender;

    /** Text buffer */
    public byte[] inBuffer = new byte[2048];

    public byte[] codeBuffer = new byte[2048];

    /** String table */
    public byte[][] stringTable;

    public long lastTime;

    /** Highest row shown in scroll view */
    public int firstRow;

    /** Currently selected row in scroll view */
    public int cursorIndex;

    /** Number of menu items */
    public int itemCount;

    /** Number of visible menu rows on screen */
    public int visibleRows;

    public int headerY;

    public int cellSize;

    public int columnCount;

    public int counter;

    public int fadeTarget;

    public int backScreen;

    public int savedFrameCount;

    public int fixedLimitX;

    /** Current screen ID */
    public int currentState;

    public int accumulator;

    public int cursorX;

    public int maxY;

    /** Strokes taken on the current hole */
    public int bounceCount;

    public int levelOffset;

    public int boxLeft;

    public int baseX;
    public int boxTop;
    public int baseY;
    public int areaWidth;
    public int baseW;
    public int areaHeight;
    public int baseH;

    public int flashColor;

    public int animFrames;
    public int baseValue;

    /** Current hole */
    public int levelIndex;

    /** Position in the hole order */
    public int maxShots;

    /** Current dialog ID */
    public int pageIndex;

    /** How the next hole is chosen */
    public int gridWidth;

    public int frameCount3;

    /** Game mode: 1 = continuous game, 4 = single hole practice */
    public int gameMode;

    public boolean autoPlay;

    public boolean confirmMode;

    public boolean centered;

    public boolean exitPending;

    /** Order in which holes are played, ended by -1 */
    public int[] cellOrder = new int[18];

    /**
     * Per-hole values whose total checkGameEnd compares with the total of sizes; cleared before
     * each format.
     */
    public int[] holeDone = new int[18];

    /**
     * Per-hole values totalled against holeDone in checkGameEnd.
     */
    public int[] sizes = new int[18];

    public int choice2;

    public int attempts;

    public int keyState;

    public int holeNumber;

    private Image[] altImages = null;

    private Command fireCommand = null;

    private Command backCommand = null;

    private Command okCommand, cancelCommand, backCommand2, backCommand5, backCommand3, confirmCommand, closeCommand;
    private Command backCommand4;

    private Player[] sfxPlayers = null;

    /** Par of each hole */
    private byte[] costs = new byte[18];

    private boolean hasAltCommand = false;

    public Segment[] actors;

    public Animation[] animationSets;

    public int animTicks;

    public boolean finished2;

    /**
     * Handle a command on the single hole start screen.
     *
     * @param command the pressed command
     */
    public void handleDigitCommand(Command command) {
        if (command == backCommand5) {
            switch (cursorIndex) {
                case 0:
                    releaseImages();
                    levelIndex = levelIndex;
                    // Replays only this hole: a one-entry order ended by -1, started at position
                    // 0.
                    cellOrder[0] = levelIndex;
                    cellOrder[1] = -1;
                    gameMode = 4;
                    maxShots = 0;
                    restartLevel();
                    break;
                case 1:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the pause menu.
     *
     * @param command the pressed command
     */
    public void handleMenuOk(Command command) {
        // The back command and row 0 both resume the game with identical steps; keep the two in
        // step when changing either.
        if (command == backCommand3) {
            confirmMode = false;
            // The box is restored from the base values, which showResultScreen overwrites while
            // paused, before the game screen returns.
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            setScreenState(28, 24);
            savedFrameCount = frameCount3;
            exitHardMode(false);
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
        } else {
            switch (cursorIndex) {
                case 0:
                    /* resume the game */
                    confirmMode = false;
                    boxLeft = baseX;
                    boxTop = baseY;
                    areaWidth = baseW;
                    areaHeight = baseH;
                    setScreenState(28, 24);
                    savedFrameCount = frameCount3;
                    exitHardMode(false);
                    setCommands(okCommand, hasAltCommand ? cancelCommand : null);
                    break;
                case 1:
                    setScreenState(28, 26);
                    showHoleList();
                    break;
                case 2:
                    setScreenState(28, 18);
                    showPage(2);
                    break;
                case 3:
                    setScreenState(28, 18);
                    showPage(4);
                    break;
                case 4:
                    setScreenState(28, 13);
                    showHelpScreen();
                    break;
                case 5:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the cancel command.
     * Routes back to whichever screen is active.
     *
     * @param command the pressed command
     */
    public void handleSoftAltCommand(Command command) {
        // A pending exit is checked first and wins over the pause state.
        if (exitPending) {
            setScreenState(28, 12);
            showResultScreen();
        } else if (confirmMode) {
            confirmMode = false;
            setScreenState(28, 3);
            releaseImages();
            showMainMenu();
        } else {
            setScreenState(28, 4);
            showOptionsMenu();
        }
    }

    /**
     * Handle the answer to a dialog, chosen by the current dialog ID.
     *
     * @param command the pressed command
     */
    public void handleLeftCommand(Command command) {
        if (command == backCommand4) {
            switch (pageIndex) {
                case 1:
                    startNewGame();
                    break;
                case 2:
                    confirmMode = false;
                    exitHardMode(false);
                    bonus = 0;
                    startRound(true);
                    setCommands(okCommand, hasAltCommand ? cancelCommand : null);
                    break;
                case 3:
                    confirmMode = false;
                    break;
                case 4:
                    confirmMode = false;
                    setScreenState(28, 3);
                    releaseImages();
                    showMainMenu();
                    break;
                case 5:
                    /* clear the statistics */
                    bestScore2 = 200;
                    comboCount = 50;
                    timeLimit = 0;
                    bestMoves = 0;
                    ballCount = 0;
                    totalRounds = 0;
                    setScreenState(28, 19);
                    showToggle(true);
                    break;
                case 6:
                    reset(true);
                    launched = false;
                    // launched is cleared before saving, so the saved state has no game to resume.
                    saveRecords();
                    setScreenState(28, 19);
                    showToggle(false);
                    break;
                case 12:
                    setScreenState(28, 5);
                    showLevelMenu();
                    break;
                case 13:
                    setScreenState(28, 28);
                    hardMode = false;
                    break;
                case 14:
                    // Clears both totals before the hole is replayed.
                    for (int i = 0; i < 18; i++) {
                        holeDone[i] = sizes[i] = 0;
                    }
                    restartLevel();
                    break;
                default:
                    break;
            }
        } else {
            switch (pageIndex) {
                case 1:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 2:
                case 3:
                case 4:
                    setScreenState(28, 25);
                    showHardCourses();
                    break;
                case 5:
                    setScreenState(28, 12);
                    showResultScreen();
                    break;
                case 6:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                case 12:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 13:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 14:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the back command.
     *
     * @param command the pressed command
     */
    public void handleBackCommand(Command command) {
        setScreenState(28, 3);
        showMainMenu();
    }

    /**
     * Handle the info command.
     *
     * @param command the pressed command
     */
    public void handleInfoCommand(Command command) {
        if (gameMode == 4) {
            setScreenState(28, 23);
            showCourseSelect();
        } else {
            setScreenState(28, 5);
            showMainMenu();
        }
    }

    /**
     * Handle the cancel command.
     *
     * @param command the pressed command
     */
    public void handleCancelCommand(Command command) {
        // Outside a game with no centered box this is a plain return to the main menu. Otherwise
        // it resumes the game the way the pause menu does.
        if (!centered && !confirmMode) {
            setScreenState(28, 3);
            showMainMenu();
        } else {
            confirmMode = false;
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            centered = false;
            setScreenState(28, 24);
            savedFrameCount = frameCount3;
            exitHardMode(false);
        }
    }

    /**
     * Handle the confirm command.
     *
     * @param command the pressed command
     */
    public void handleConfirmCommand(Command command) {
        if (centered) {
            confirmMode = false;
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            centered = false;
            setScreenState(28, 24);
            savedFrameCount = frameCount3;
            // The commands saved in fireCommand and backCommand are put back before the fields are
            // cleared; clearing first would pass null to setCommands.
            setCommands(fireCommand, backCommand);
            fireCommand = null;
            backCommand = null;
            exitHardMode(false);
        } else {
            setScreenState(28, 13);
            showHelpScreen();
        }
    }

    /**
     * Handle a command in the help menu.
     *
     * @param command the pressed command
     */
    public void handleMenuCommand(Command command) {
        if (command == backCommand3) {
            if (confirmMode) {
                setScreenState(28, 25);
                showHardCourses();
            } else {
                setScreenState(28, 3);
                showMainMenu();
            }
        } else {
            switch (cursorIndex) {
                case 0:
                    setScreenState(28, 14);
                    showTitleMenu();
                    break;
                case 1:
                    setScreenState(28, 15);
                    showIntro();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the play mode menu.
     *
     * @param command the pressed command
     */
    public void handleStartCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 3);
            showMainMenu();
        } else {
            switch (cursorIndex) {
                case 0:
                    gameMode = 2;
                    autoPlay = false;
                    bestStrokes = 0;
                    // Both totals start at zero before a format is chosen, so checkGameEnd
                    // compares only this game.
                    for (int i2 = 0; i2 < 18; i2++) {
                        sizes[i2] = holeDone[i2] = 0;
                    }
                    setScreenState(28, 9);
                    showSpeedMenu();
                    break;
                case 1:
                    gameMode = 2;
                    autoPlay = true;
                    bestStrokes = 1;
                    for (int i2 = 0; i2 < 18; i2++) {
                        sizes[i2] = holeDone[i2] = 0;
                    }
                    setScreenState(28, 9);
                    showSpeedMenu();
                    break;
                case 2:
                    gameMode = 4;
                    autoPlay = false;
                    for (int i2 = 0; i2 < 18; i2++) {
                        holeDone[i2] = 0;
                        // Filling cellOrder with -1 lets the hole picker store its first pick at
                        // slot 0.
                        cellOrder[i2] = -1;
                    }
                    setScreenState(28, 10);
                    showNumberMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the options menu.
     *
     * @param command the pressed command
     */
    public void handleOptionCommand(Command command) {
        if (command == backCommand3) {
            if (confirmMode) {
                // Music is resumed only while paused in a game; the main menu starts its own track
                // in showMainMenu.
                if (musicEnabled) {
                    playMusic(1);
                }
                setScreenState(28, 25);
                showHardCourses();
            } else {
                setScreenState(28, 3);
                showMainMenu();
            }
            // Cleared on both paths, so a later visit to the options starts with no pending
            // resume.
            musicEnabled = false;
        } else {
            switch (cursorIndex) {
                case 0:
                    /* toggle music */
                    if (musicOn) {
                        musicOn = false;
                    } else {
                        musicOn = true;
                    }
                    if (musicOn) {
                    }
                    if (musicOn) {
                        // Track 1 plays while paused in a game and track 0 in the menus, matching
                        // playMusic(0) in showMainMenu.
                        if (confirmMode) {
                            playMusic(1);
                        } else {
                            playMusic(0);
                        }
                    } else {
                        stopAllSound();
                    }
                    saveRecords();
                    repaint();
                    break;
                case 1:
                    /* toggle sound */
                    if (gameStarted) {
                        gameStarted = false;
                    } else {
                        // Turning sound on stops anything still playing and plays sound 0 at once
                        // as a sample.
                        gameStarted = true;
                        stopAllSound();
                        playSound(0);
                    }
                    saveRecords();
                    repaint();
                    break;
                case 2:
                    /* toggle vibration */
                    if (ready) {
                        ready = false;
                    } else {
                        ready = true;
                    }
                    if (ready) {
                        // Music is stopped for the vibration. musicEnabled records this, so
                        // leaving the options while paused restarts track 1.
                        musicEnabled = true;
                        stopAllSound();
                        vibrate(250, true);
                    }
                    saveRecords();
                    repaint();
                    break;
                case 3:
                    /* toggle hints */
                    if (hintsOn) {
                        hintsOn = false;
                    } else {
                        hintsOn = true;
                    }
                    saveRecords();
                    repaint();
                    break;
                case 4:
                    /* cycle difficulty 0-2 */
                    if (confirmMode) {
                        setScreenState(28, 18);
                        showPage(6);
                        break;
                    }
                    difficulty++;
                    // Cycles 0, 1, 2, then back to 0.
                    difficulty %= 3;
                    saveRecords();
                    repaint();
                    break;
                case 5:
                    setScreenState(28, 18);
                    showPage(6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Start a new game over all 18 holes.
     */
    public void startNewGame() {
        autoPlay = false;
        launched = true;
        elapsedTicks = 0;
        depth = 0;
        checkpointLevel = 0;
        bonus = 0;
        checkpointX = 0;
        checkpointY = 0;
        for (int i2 = 0; i2 < 18; i2++) {
            ballPositions[i2] = 0;
        }
        for (int i = 0; i < 18; i++) {
            // No -1 terminator is written: mode 1 moves through the holes by depth in
            // recordTimeSample, not by cellOrder.
            cellOrder[i] = i;
        }
        for (int i = 0; i < 18; i++) {
            holeDone[i] = 0;
        }
        bestStrokes = 1;
        baseValue = 0;
        levelIndex = 0;
        // Saved with depth and launched already set, so the stored state points at hole 0.
        saveRecords();
        gameMode = 1;
        resetCounter();
        restartLevel();
    }

    /**
     * Handle a command in the main menu.
     *
     * @param command the pressed command
     */
    public void handleGameCommand(Command command) {
        if (command == backCommand2) {
            showPage(13);
        } else {
            /* the menu with the Resume option maps its rows to the shared item IDs */
            if (launched) {
                cursorIndex = courseTable[cursorIndex][1];
            }
            // After the mapping above, cursorIndex holds an item ID rather than a row, so cases 16
            // and 17 are only reached through layoutMain.
            switch (cursorIndex) {
                case 0:
                    startNewGame();
                    break;
                case 1:
                    showPage(12);
                    break;
                case 2:
                    setScreenState(28, 12);
                    showResultScreen();
                    break;
                case 3:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                case 4:
                    setScreenState(28, 13);
                    showHelpScreen();
                    break;
                case 5:
                    setScreenState(28, 16);
                    showVersion();
                    break;
                case 16:
                    /* resume the game in progress */
                    autoPlay = false;
                    if (launched) {
                        for (int i2 = 0; i2 < 18; i2++) {
                            // Copy the recorded strokes, then clear every entry from depth on,
                            // since those holes are not yet played in the resumed game.
                            holeDone[i2] = ballPositions[i2];
                        }
                        for (int j = depth; j < 18; j++) {
                            holeDone[j] = 0;
                        }
                        for (int i2 = 0; i2 < 18; i2++) {
                            cellOrder[i2] = i2;
                        }
                        bestStrokes = 1;
                        // These are the same restart values recordTimeSample uses between holes,
                        // so a resumed game continues at the next unplayed hole.
                        baseValue = elapsedTicks;
                        levelIndex = depth;
                        gameMode = 1;
                        resetCounter();
                        restartLevel();
                    }
                    break;
                case 17:
                    showPage(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the hole selection menu.
     *
     * @param command the pressed command
     */
    public void handleCellCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 5);
            showLevelMenu();
        } else {
            for (int i = 0; i < 18; i++) {
                // Per-hole totals are cleared for every format before the first hole starts.
                holeDone[i] = sizes[i] = 0;
            }
            switch (cursorIndex) {
                case 0: {
                    // 3 consecutive holes from a random start
                    int random = randomNonNegative();
                    if (random < 0) {
                        // Maps a negative value to a non-negative one without overflow: -1 becomes
                        // 0 and Integer.MIN_VALUE becomes Integer.MAX_VALUE, which plain negation
                        // could not do.
                        random = -1 - random;
                    }
                    // Start is 0-14, so the third hole is at most 16 and stays inside the 18
                    // holes. A draw of 44 gives start 14 and holes 14, 15, 16.
                    int start = random % 15;
                    levelIndex = start;
                    cellOrder[0] = start;
                    cellOrder[1] = start + 1;
                    cellOrder[2] = start + 2;
                    cellOrder[3] = -1;
                    gridWidth = 0;
                    maxShots = 0;
                    restartLevel();
                    break;
                }
                case 1: {
                    // 6 consecutive holes from a random start
                    int random = randomNonNegative();
                    if (random < 0) {
                        random = -1 - random;
                    }
                    // Start is 0-11, so the sixth hole is at most 16. A draw of 30 gives start 6
                    // and holes 6 to 11.
                    int start = random % 12;
                    levelIndex = start;
                    cellOrder[0] = start;
                    cellOrder[1] = start + 1;
                    cellOrder[2] = start + 2;
                    cellOrder[3] = start + 3;
                    cellOrder[4] = start + 4;
                    cellOrder[5] = start + 5;
                    cellOrder[6] = -1;
                    gridWidth = 1;
                    maxShots = 0;
                    restartLevel();
                    break;
                }
                case 2: {
                    // holes 0-8
                    levelIndex = 0;
                    gridWidth = 2;
                    maxShots = 0;
                    int i;
                    for (i = 0; i < 9; i++) {
                        cellOrder[i] = i;
                    }
                    // The loop leaves i at 9, so this writes the terminator right after the ninth
                    // hole.
                    cellOrder[i] = -1;
                    restartLevel();
                    break;
                }
                case 3: {
                    // holes 9-17
                    levelIndex = 9;
                    // levelIndex starts at 9 and advanceCursor stops at 18, so this plays holes 9
                    // to 17.
                    gridWidth = 3;
                    maxShots = 0;
                    int i;
                    for (i = 0; i < 9; i++) {
                        cellOrder[i] = i + 9;
                    }
                    // The terminator again lands at index 9, after holes 9 to 17.
                    cellOrder[i] = -1;
                    restartLevel();
                    break;
                }
                case 4:
                    // all 18 holes
                    levelIndex = 0;
                    gridWidth = 4;
                    maxShots = 0;
                    // No -1 terminator is written here; this format ends when levelIndex reaches
                    // 18 in advanceCursor, not through cellOrder.
                    for (int i2 = 0; i2 < 18; i2++) {
                        cellOrder[i2] = i2;
                    }
                    restartLevel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the hole group menu.
     *
     * @param command the pressed command
     */
    public void handleHelpCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 5);
            showLevelMenu();
        } else {
            setScreenState(28, 11);
            showDigitPicker(cursorIndex);
        }
    }

    /**
     * Handle a command in the hole picker.
     *
     * @param command the pressed command
     */
    public void handleAddDigit(Command command) {
        if (command != backCommand3) {
            // Put the picked hole into the next empty slot
            levelIndex = courseTable[cursorIndex][1];
            for (int i = 0; i < 18; i++) {
                // Stops at the first free slot or at a slot already holding this hole, so picking
                // the same hole twice never adds a second entry. If all 18 slots hold other holes,
                // nothing is stored and the hole still restarts.
                if (cellOrder[i] == -1 || cellOrder[i] == levelIndex) {
                    cellOrder[i] = levelIndex;
                    break;
                }
            }
            restartLevel();
            return;
        }
        setScreenState(28, 10);
        showNumberMenu();
    }

    /**
     * Record the strokes of the finished hole; after the 18th hole the game is scored.
     */
    public void recordTimeSample() {
        // The finished hole is stored at the current depth before depth advances, so depth always
        // names the next hole to play.
        ballPositions[depth] = bounceCount;
        launched = true;
        depth++;
        launched = true;
        // After the 18th hole depth wraps to 0 and launched is cleared, so the main menu drops the
        // Resume row.
        if (depth >= 18) {
            depth = 0;
            int par = 0;
            int strokes = 0;
            for (int i = 0; i < 18; i++) {
                par += costs[i];
                strokes += ballPositions[i];
            }
            // Positive means over par: 75 strokes on a par of 72 gives 3. Lower is better, so only
            // a smaller value replaces bestScore2.
            int overPar = strokes - par;
            if (overPar < bestScore2) {
                bestScore2 = overPar;
            }
            launched = false;
            if (strokes < par) {
                // under par
                if (elapsedTicks >= credits) {
                    credits = elapsedTicks + 1;
                }
                saveRecords();
                showMessage(113);
            } else if (strokes > par) {
                // over par
                saveRecords();
                showMessage(112);
            } else {
                saveRecords();
                showMessage(160);
            }
        } else {
            // Holes are played in order here, so the next hole index equals depth.
            baseValue = elapsedTicks;
            levelIndex = depth;
            saveRecords();
            restartLevel();
        }
    }

    /**
     * End of the chosen holes: compares both totals in two-player mode,
     * otherwise returns to the play mode menu.
     */
    public void checkGameEnd() {
        if (autoPlay) {
            int sizesTotal = 0;
            int doneTotal = 0;
            for (int i = 0; i < 18; i++) {
                doneTotal += holeDone[i];
                sizesTotal += sizes[i];
            }
            // A lower holeDone total gives message 169, a lower sizes total gives 170, and equal
            // totals give 171.
            if (doneTotal < sizesTotal) {
                showMessage(169);
            } else if (sizesTotal < doneTotal) {
                showMessage(170);
            } else {
                showMessage(171);
            }
        } else {
            setScreenState(28, 9);
            showSpeedMenu();
        }
    }

    /**
     * Advance to the next hole, or end when all chosen holes are played.
     */
    public void advanceCursor() {
        switch (gridWidth) {
            case 0:
            case 1:
                maxShots++;
                // maxShots is incremented before the read, so cellOrder must hold a -1 after the
                // last chosen hole. Without it the walk runs past the chosen holes, or past index
                // 17.
                if (cellOrder[maxShots] == -1) {
                    checkGameEnd();
                    break;
                }
                levelIndex = cellOrder[maxShots];
                restartLevel();
                break;
            case 2:
                // Formats 2-4 count levelIndex directly and ignore cellOrder, so they end at a
                // fixed bound of 9 or 18.
                levelIndex++;
                if (levelIndex >= 9) {
                    checkGameEnd();
                    break;
                }
                restartLevel();
                break;
            case 3:
            case 4:
                levelIndex++;
                if (levelIndex >= 18) {
                    checkGameEnd();
                    break;
                }
                restartLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Continue after a hole is finished, depending on the game mode.
     */
    public void updateTick() {
        // Images are released and reloaded before the next hole or screen is set up.
        releaseImages();
        reloadImages();
        switch (gameMode) {
            case 0:
            case 2:
            case 3:
                advanceCursor();
                break;
            case 1:
                recordTimeSample();
                break;
            case 4:
                // Single hole practice asks through dialog 14 whether to replay the hole;
                // confirming clears the totals and restarts it.
                showPage(14);
                break;
            default:
                break;
        }
    }

    /**
     * Show the main menu.
     */
    public void showMainMenu() {
        reloadImages();
        currentState = 1;
        if (launched) {
            // With a game in progress the seven-row layout adds Resume. handleGameCommand maps its
            // rows to item IDs.
            courseTable = layoutMain;
            itemCount = 7;
            visibleRows = 7;
        } else {
            courseTable = layoutOptions;
            itemCount = 6;
            visibleRows = 6;
        }
        headerY = 1;
        firstRow = 0;
        cursorIndex = 0;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand2, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        setScreenState(3, 3);
        repaint();
        playMusic(0);
    }

    /**
     * Show the options menu.
     */
    public void showOptionsMenu() {
        currentState = 2;
        musicEnabled = false;
        headerY = 5;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 6;
        visibleRows = 6;
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        if (confirmMode) {
            courseTable = layoutPaused;
            // The paused list drops to five rows, overriding the six set above.
            itemCount = 5;
            visibleRows = 5;
        } else {
            courseTable = layoutSettings;
        }
        if (itemCount > 7) {
            visibleRows = 7;
        }
        backScreen = 4;
        fadeTarget = 4;
        counter = 0;
        repaint();
    }

    /**
     * Show the play mode menu.
     */
    public void showLevelMenu() {
        currentState = 3;
        headerY = 16;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 3;
        visibleRows = 3;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        courseTable = layoutCounter;
        backScreen = 5;
        fadeTarget = 5;
        counter = 0;
        repaint();
    }

    /**
     * Show the game format menu.
     */
    public void showSpeedMenu() {
        currentState = 5;
        headerY = 104;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 5;
        visibleRows = 5;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        courseTable = layoutGrid;
        backScreen = 9;
        fadeTarget = 9;
        counter = 0;
        repaint();
    }

    /**
     * Show the hole group menu.
     */
    public void showNumberMenu() {
        currentState = 6;
        headerY = 105;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 2;
        visibleRows = 2;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        courseTable = layoutDigits;
        backScreen = 10;
        fadeTarget = 10;
        counter = 0;
        repaint();
    }

    /**
     * Show the nine holes of a group.
     *
     * @param group group index
     */
    public void showDigitPicker(int group) {
        currentState = 7;
        headerY = 105;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 9;
        visibleRows = 9;
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        loadChapterData();
        for (int i1 = 0; i1 < 9; i1++) {
            // Columns 0 and 1 both hold the hole number; group 1, row 0 gives hole 9.
            // handleAddDigit reads column 1.
            numberGrid[i1][0] = i1 + group * 9;
            numberGrid[i1][1] = i1 + group * 9;
            numberGrid[i1][2] = 40;
            // Column 3 steps by 11 per row: 14, 25 and so on up to 102 for row 8.
            numberGrid[i1][3] = 14 + 11 * i1;
            numberGrid[i1][4] = 130;
        }
        courseTable = numberGrid;
        backScreen = 11;
        fadeTarget = 11;
        counter = 0;
        repaint();
    }

    /**
     * Show the statistics screen.
     */
    public void showResultScreen() {
        currentState = 8;
        inBuffer[0] = 0;
        // Entries are separated by two bytes of 96
        int pos = copyText(stringTable[63], 0);
        pos = formatInt(inBuffer, ballCount, pos);
        inBuffer[pos++] = 96;
        inBuffer[pos++] = 96;
        pos = copyText(stringTable[64], pos);
        pos = formatInt(inBuffer, timeLimit, pos);
        inBuffer[pos++] = 96;
        inBuffer[pos++] = 96;
        pos = copyText(stringTable[65], pos);
        // Values above 180 include the 200 written when the statistics are cleared.
        if (bestScore2 > 180) {
            pos = copyText(stringTable[66], pos);
        } else {
            pos = formatInt(inBuffer, bestScore2, pos);
        }
        inBuffer[pos++] = 96;
        inBuffer[pos++] = 96;
        pos = copyText(stringTable[67], pos);
        // The returned position is dropped because no separator follows the last entry.
        formatInt(inBuffer, bestMoves, pos);
        // The statistics box is smaller while paused in a game: 170 by 86 with cell size 9,
        // against 174 by 90 with cell size 10.
        if (confirmMode) {
            boxLeft = 3;
            boxTop = 55;
            areaWidth = 170;
            areaHeight = 86;
            cellSize = 9;
        } else {
            boxLeft = 1;
            boxTop = 80;
            areaWidth = 174;
            areaHeight = 90;
            cellSize = 10;
        }
        headerY = 4;
        firstRow = 0;
        cursorIndex = 0;
        // Both counts come from wrapText, called twice. More than seven wrapped lines are shown
        // seven at a time.
        itemCount = wrapText();
        visibleRows = wrapText();
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(confirmCommand, closeCommand);
        pageIndex = 0;
        columnCount = 0;
        backScreen = 12;
        fadeTarget = 12;
        counter = 0;
        repaint();
    }

    /**
     * Show the help menu.
     */
    public void showHelpScreen() {
        currentState = 9;
        headerY = 6;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 2;
        visibleRows = 2;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, backCommand5);
        pageIndex = 0;
        columnCount = 0;
        courseTable = layoutWon;
        backScreen = 13;
        fadeTarget = 13;
        counter = 0;
        repaint();
    }

}
