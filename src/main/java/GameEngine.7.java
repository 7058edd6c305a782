import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
	private int inputMode = 17;

	public boolean launched;

	public boolean musicOn;
	public boolean gameStarted;
	public boolean ready;
	public boolean hintsOn;

	public int difficulty;
	public int bestStrokes;
	public int bestTimeSec;
	public int ballCount;
	public int timeLimit;
	public int bestScore2;
	public int bestMoves;
	public int comboCount;
	public int elapsedTicks;
	public int depth;
	public int[] ballPositions = new int[18];
	public int credits;
	public int checkpointLevel = 0;
	public int bonus = 0;
	public int checkpointX = 0;
	public int checkpointY = 0;

	public int[][] courseTable;

	public int avatarGender;

	public byte playerRecord[] = new byte[2048];
	public byte playerRecord2[] = new byte[2048];

	public byte stringTable[][];

	public long lastTick;

	public int shotPower;

	public int firstRow;

	public int cursorIndex;

	public int itemCount;
	public int visibleRows;

	public int headerY;
	public int cellSize;

	public int pageIndex;

	public int counter;

	public int fadeTarget;

	public int backScreen;
	public int fixedLimitX;

	public int currentState;

	public int accumulator;

	public int maxY;
	public int boxLeft;
	public int baseX;

	public int boxTop;
	public int baseY;

	public int areaWidth;
	public int baseW;

	public int areaHeight;
	public int baseH;

	public int cameraZoom;

	public int flashColor;

	public int frameCounter;

	public int columnCount;

	public boolean confirmMode;

	public boolean centered;
	public boolean exitPending;
	public int[] cellOrder = new int[18];
	public int[] holeDone = new int[18];
	public int lastDirection;
	public int choice2;

	public int attempts;

	public int keyState;

	public int holeNumber;

	public Display display;

	public byte[] actionFlags = null;

	private Image[] images = null;
	private Image[] altImages = null;

	private int menuIndex = 0;
	private MG host;
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Command fireCommand = null;
	private Command backCommand = null;
	private Command backCommand5;
	private Command backCommand3;
	private Command confirmCommand;
	private Command closeCommand;
	private Command backCommand4;
	private Command itemCommand;
	private Command cancelCommand2;

	private Player[] musicPlayers = null;
	private Player[] sfxPlayers = null;
	private byte[] costs = new byte[18];
	public int currentMusic = -1;
	public Animation[] animationSets;
	public int animationLimit;
	public byte[] saveBuffer;
	public byte[] collisionMap = null;

	public boolean finished2;

	public void showTitleMenu() {
		// When centered, the current box is saved into the base fields before it is overwritten.
		if (centered) {
			fireCommand = leftCommand;
			backCommand = rightCommand;
			copyText(stringTable[161], 0);
		} else {
			copyText(stringTable[83], 0);
		}
		currentState = 18;
		if (confirmMode || centered) {
			if (centered) {
				baseX = boxLeft;
				baseY = boxTop;
				baseW = areaWidth;
				baseH = areaHeight;
			}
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
		headerY = 82;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		// At most 7 rows are shown at once. Longer text scrolls with the cursor.
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		backScreen = 14;
		fadeTarget = 14;
		counter = 0;
		repaint();
	}

	public void showIntro() {
		currentState = 18;
		copyText(stringTable[11], 0);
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
		headerY = 3;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(15, 15);
		repaint();
	}

	public void showVersion() {
		currentState = 10;
		String appVersion = host.getAppProperty("MIDlet-Version");
		if (appVersion != null) {
			// The text is built in playerRecord from string 162, the version, a separator and
			// string 87. Without the property, only string 87 is shown.
			int offset = copyString(stringTable[162], this.playerRecord, 0);
			offset = writeString(appVersion, this.playerRecord, offset);
			offset = writeString("``", this.playerRecord, offset);
			copyString(stringTable[87], this.playerRecord, offset);
		} else {
			copyText(stringTable[87], 0);
		}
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
		headerY = 86;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(16, 16);
		repaint();
	}

	public void showPage(int page) {
		currentState = 11;
		copyText(stringTable[page], 0);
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
		headerY = 109;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(21, 21);
		repaint();
	}

	public void showLevelInfo(int level) {
		currentState = 12;
		// Levels not listed here, including 0 and anything above 14, fall back to string 45, the
		// same as level 1.
		int i1 = 45;
		switch (level) {
		case 1:
			i1 = 45;
			break;
		case 2:
			i1 = 46;
			break;
		case 3:
			i1 = 47;
			break;
		case 4:
			i1 = 48;
			break;
		case 5:
			i1 = 49;
			break;
		case 6:
			i1 = 93;
			break;
		case 8:
			i1 = 85;
			break;
		case 7:
		case 9:
			i1 = 84;
			break;
		case 10:
			i1 = 148;
			break;
		case 11:
			i1 = 157;
			break;
		case 12:
			i1 = 173;
			break;
		case 13:
			i1 = 175;
			break;
		case 14:
			i1 = 114;
		}
		copyText(stringTable[i1], 0);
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
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(backCommand4, itemCommand);
		columnCount = 0;
		pageIndex = 0;
		// columnCount is cleared and then set to the level, so the level is still known when this
		// screen is acted on.
		columnCount = level;
		setScreenState(18, 18);
		repaint();
	}

	public void showToggle(boolean t) {
		exitPending = t;
		currentState = 13;
		if (exitPending) {
			copyText(stringTable[50], 0);
		} else {
			copyText(stringTable[94], 0);
		}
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
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, cancelCommand2);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(19, 19);
		repaint();
	}

	public void handleKey(int key) {
		switch (key) {
		// Key 1 moves up, 6 moves down and 8 fires. Each press bumps pageIndex, and the cursor
		// moves only while pageIndex is at most 3; the show methods reset it to 0.
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				// On screen 11 the top row stays fixed. Elsewhere firstRow follows the cursor to
				// keep it inside a 7-row window.
				if (backScreen != 11) {
					if (cursorIndex < firstRow)
						firstRow = cursorIndex;
				}
				repaint();
			}
			break;
		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				if (cursorIndex == itemCount)
					cursorIndex = itemCount - 1;
				if (backScreen != 11) {
					if (cursorIndex >= (firstRow + 7))
						firstRow++;
				}
				repaint();
			}
			break;

		case 8:
			if (rightCommand == backCommand5) {
				onSoftKey(rightCommand);
			}
			break;
		}
	}

	public void onSoftKey(Command c) {
		dispatchCommand(c);
	}

	public void handleListKey(int key) {
		switch (key) {
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				repaint();
			}
			break;

		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				// Here cursorIndex is the top visible row, clamped so that a full page of cellSize
				// rows fits. For example, 10 items with cellSize 7 allow a top row of at most 3,
				// and fewer items than cellSize pin it at 0.
				if (cursorIndex + cellSize > itemCount) {
					cursorIndex = itemCount - cellSize;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
				repaint();
			}
			break;

		case 8:
			if (rightCommand != null) {
				dispatchCommand(rightCommand);
			}
			break;
		}
	}

	public void onAltKey(Command c) {
		dispatchCommand(c);
	}

	public void onConfirm(Command c) {
		if (c == confirmCommand) {
			setScreenState(28, 18);
			showLevelInfo(5);
		} else {
			playSound(1);
			setScreenState(28, 3);
			showMainMenu();
		}
	}

	public void showCourseSelect() {
		currentState = 15;
		courseTable = softKeyLayoutB;
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = 2;
		visibleRows = 2;
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, backCommand5);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(23, 23);
		repaint();
	}

	public void showHardCourses() {
		// The box is saved only on entry. A repeat call while confirmMode is already set would
		// otherwise overwrite the saved box with the hard-mode one.
		if (!confirmMode) {
			baseX = boxLeft;
			baseY = boxTop;
			baseW = areaWidth;
			baseH = areaHeight;
		}
		currentState = 14;
		courseTable = textLayoutA;
		confirmMode = true;
		headerY = 28;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = 6;
		visibleRows = 6;
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(backCommand3, backCommand5);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(25, 25);
		repaint();
	}

	public void showHoleList() {
		cellSize = 7;
		int i;
		// itemCount is the number of entries before the first -1 in cellOrder, at most 18.
		for (i = 0; i < 18; i++) {
			if (cellOrder[i] == -1)
				break;
		}
		headerY = 30;
		firstRow = 0;
		itemCount = i;
		visibleRows = i;
		if (itemCount > 7)
			visibleRows = 7;
		// start a few rows above the first hole not yet done
		for (i = 0; i < 18; i++) {
			// The range check keeps the holeDone lookup in bounds. An out-of-range entry also ends
			// the search.
			if (cellOrder[i] >= 0 && cellOrder[i] <= 17) {
				if (holeDone[cellOrder[i]] == 0)
					break;
			} else {
				break;
			}
		}
		// If the first unfinished hole is at position 5, the list opens with row 2 on top; the
		// value is clamped at 0 near the start.
		cursorIndex = i - 3;
		if (cursorIndex < 0)
			cursorIndex = 0;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(26, 26);
		repaint();
	}

	public void handleSelect(int key) {
		switch (key) {
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				repaint();
			}
			break;

		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				if (cursorIndex + cellSize > itemCount) {
					cursorIndex = itemCount - cellSize;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
				repaint();
			}
			break;

		case 8:
			playSound(1);
			// Outside confirmMode, fire starts the chapter. Inside it, fire reopens the
			// hard-course list.
			if (!confirmMode) {
				startChapter();
			} else {
				setScreenState(28, 25);
				showHardCourses();
			}
			break;
		}
	}

	public void onSelectKey(Command c) {
		handleSelect(8);
	}

	/**
	 * Returns true only when the store opens but holds no records, which is the first-run case. It
	 * returns false after a read, and also when the store cannot be opened.
	 */
	public boolean loadRecords() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("Minigolf", true);
			if (recordStore.getNumRecords() != 0) {
				try {
					byte[] buffer = recordStore.getRecord(1);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					// Fields are read in exactly the order saveRecords writes them. Any change to
					// one method must be mirrored in the other, or every later field is misread.
					launched = dataInputStream.readBoolean();
					musicOn = dataInputStream.readBoolean();
					gameStarted = dataInputStream.readBoolean();
					ready = dataInputStream.readBoolean();
					hintsOn = dataInputStream.readBoolean();
					difficulty = dataInputStream.readInt();
					bestStrokes = dataInputStream.readInt();
					bestTimeSec = dataInputStream.readInt();
					ballCount = dataInputStream.readInt();
					timeLimit = dataInputStream.readInt();
					bestScore2 = dataInputStream.readInt();
					bestMoves = dataInputStream.readInt();
					comboCount = dataInputStream.readInt();
					elapsedTicks = dataInputStream.readInt();
					depth = dataInputStream.readInt();
					for (int i = 0; i < 18; ++i) {
						ballPositions[i] = dataInputStream.readInt();
					}
					credits = dataInputStream.readInt();
					checkpointLevel = dataInputStream.readInt();
					bonus = dataInputStream.readInt();
					checkpointX = dataInputStream.readInt();
					checkpointY = dataInputStream.readInt();
				} catch (IOException iOException) {
				}
			} else {
				return true;
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException recordStoreException) {
		}
		return false;
	}

	public void saveRecords() {
		ByteArrayOutputStream byteArrayOutputStream;
		DataOutputStream dataOutputStream;
		byte[] arrby = null;
		RecordStore recordStore;
		byteArrayOutputStream = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			// Everything is kept in a single record with id 1, in the same field order that
			// loadRecords reads.
			recordStore = RecordStore.openRecordStore("Minigolf", true);
			try {
				dataOutputStream.writeBoolean(this.launched);
				dataOutputStream.writeBoolean(this.musicOn);
				dataOutputStream.writeBoolean(this.gameStarted);
				dataOutputStream.writeBoolean(this.ready);
				dataOutputStream.writeBoolean(this.hintsOn);
				dataOutputStream.writeInt(this.difficulty);
				dataOutputStream.writeInt(this.bestStrokes);
				dataOutputStream.writeInt(this.bestTimeSec);
				dataOutputStream.writeInt(this.ballCount);
				dataOutputStream.writeInt(this.timeLimit);
				dataOutputStream.writeInt(this.bestScore2);
				dataOutputStream.writeInt(this.bestMoves);
				dataOutputStream.writeInt(this.comboCount);
				dataOutputStream.writeInt(this.elapsedTicks);
				dataOutputStream.writeInt(this.depth);
				for (int i = 0; i < 18; ++i) {
					dataOutputStream.writeInt(this.ballPositions[i]);
				}
				dataOutputStream.writeInt(this.credits);
				dataOutputStream.writeInt(this.checkpointLevel);
				dataOutputStream.writeInt(this.bonus);
				dataOutputStream.writeInt(this.checkpointX);
				dataOutputStream.writeInt(this.checkpointY);
				arrby = byteArrayOutputStream.toByteArray();

				dataOutputStream.close();
			} catch (IOException iOException) {
			}
			// arrby stays null when serialisation throws, so a failed write leaves the stored
			// record untouched.
			if (arrby != null) {
				// On an empty store, addRecord creates the record that the later setRecord(1, ...)
				// calls and getRecord(1) rely on.
				if (recordStore.getNumRecords() <= 0) {
					recordStore.addRecord(arrby, 0, arrby.length);
				} else {
					recordStore.setRecord(1, arrby, 0, arrby.length);
				}
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException recordStoreException) {
		}
	}

	public void playMusic(int music) {
		// currentMusic is set below even when sound is off, so asking for the same track again is
		// a no-op until stopAllSound resets it to -1.
		if (this.currentMusic == music) {
			return;
		}
		int i = 0;
		boolean b = false;
		// Tracks 0 and 1 follow musicOn and loop forever. Every other track follows gameStarted
		// and plays once.
		if (music < 2) {
			b = this.musicOn;
		} else
			b = gameStarted;
		this.currentMusic = music;
		if (b) {
			try {
				int l;
				// Every music and sound player is stopped (state 400, STARTED) and then
				// deallocated (state 300, PREFETCHED) so that only the new track holds resources.
				// Any exception, such as an out-of-range index, is swallowed silently.
				for (l = 0; l < 6; l++) {
					if (this.musicPlayers[l] != null) {
						if (this.musicPlayers[l].getState() == 400) {
							this.musicPlayers[l].stop();
						}
						if (this.musicPlayers[l].getState() == 300) {
							this.musicPlayers[l].deallocate();
						}
					}
				}
				for (l = 0; l < 9; l++) {
					if (this.sfxPlayers[l] != null) {
						if (this.sfxPlayers[l].getState() == 400) {
							this.sfxPlayers[l].stop();
						}
						if (this.sfxPlayers[l].getState() == 300) {
							this.sfxPlayers[l].deallocate();
						}
					}
				}
				if (music < 2) {
					musicPlayers[music].setLoopCount(-1);
				} else
					musicPlayers[music].setLoopCount(1);
				musicPlayers[music].start();
			} catch (Exception exception) {
			}
		}
	}

	public void playSound(int sfx) {
		// Sound effects follow gameStarted, not musicOn. Only other effects are stopped here; the
		// music keeps playing.
		if (gameStarted) {
			try {
				int l;
				for (l = 0; l < 9; l++) {
					if (this.sfxPlayers[l] != null) {
						if (this.sfxPlayers[l].getState() == 400) {
							this.sfxPlayers[l].stop();
						}
						if (this.sfxPlayers[l].getState() == Player.PREFETCHED) {
							this.sfxPlayers[l].deallocate();
						}
					}
				}
				this.sfxPlayers[sfx].setLoopCount(1);
				this.sfxPlayers[sfx].start();
			} catch (Exception exception) {
			}
		}
	}

	public void stopAllSound() {
		this.currentMusic = -1;
		int l;
		try {
			for (l = 0; l < 6; l++) {
				if (this.musicPlayers[l] != null) {
					if (this.musicPlayers[l].getState() == 400) {
						this.musicPlayers[l].stop();
					}
					if (this.musicPlayers[l].getState() == Player.PREFETCHED) {
						this.musicPlayers[l].deallocate();
					}
				}
			}
			for (l = 0; l < 9; l++) {
				if (this.sfxPlayers[l] != null) {
					if (this.sfxPlayers[l].getState() == 400) {
						this.sfxPlayers[l].stop();
					}
					if (this.sfxPlayers[l].getState() == Player.PREFETCHED) {
						this.sfxPlayers[l].deallocate();
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	public void vibrate(int duration, boolean auto) {
		this.stopAllSound();
		// A duration of 0 always cancels vibration. Any other duration vibrates only when ready is
		// set or the caller forces it with auto.
		if (duration == 0) {
			this.display.vibrate(0);
		} else if (this.ready || auto) {
			this.display.vibrate(duration);
		}
	}

	public void reloadImages() {
		try {
			// The old images are dropped and memory is collected before the replacements are
			// loaded, so both copies are never held at once.
			this.images[4] = null;
			this.images[6] = null;
			this.collectGarbage();

			images[4] = Image.createImage("/bg.png");
			images[6] = Image.createImage("/larrow.png");
		} catch (Exception e) {
		}
	}

	public void exitHardMode(boolean b) {
		confirmMode = false;
		setScreenState(24, 24);
	}

	public void releaseImages() {
		try {
			this.images[15] = null;
			this.collisionMap = null;
			this.altImages = null;
			this.collectGarbage();
		} catch (Exception e) {
			System.out.println("ex");
		}
	}

	public void startSplash() {
		lastTick = System.currentTimeMillis();
		setScreenState(0, 0);
		repaint();
	}

	public void restartSplash() {
		shotPower = 0;
		lastTick = System.currentTimeMillis();
		setScreenState(2, 2);
		repaint();

		playMusic(0);
	}

	public void returnToTitle() {
		goToTitle();
	}

	public void loadAndStart() {
		loadImages2();
	}

	public void loadImages2() {
		setScreenState(28, 0);
		try {
			// The splash sheet is released before the fonts and title images are loaded, which
			// frees its memory first.
			images[11] = null;
			System.gc();
			images[1] = Image.createImage("/fonts.png");
			images[2] = Image.createImage("/smallfonts.png");
			images[0] = Image.createImage("/bigfont.png");
			images[3] = Image.createImage("/ballbullet.png");
			images[6] = Image.createImage("/title.png");
		} catch (Exception e) {
		}
		startSplash();
	}

	public void goToTitle() {
		setScreenState(28, 28);
		showMainMenu();
	}

	public void drawLogo(Graphics g) {
		g.drawImage(images[6], 0, 0, 20);
	}

	public void checkSplashTimeout() {
		// The logo stays on screen for 5 seconds before the game goes to the title menu.
		if (System.currentTimeMillis() - lastTick > 5000L)
			goToTitle();
	}

	public void drawSplash(Graphics g) {
		// The whole 176 by 182 area is cleared to white before the pieces are drawn.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 182);

		// each later step also draws the pieces of the earlier ones
		switch (shotPower) {
		case 3:
			// Each clip cuts one piece out of the single sheet images[11]. The image offset lines
			// that piece up with the clip box.
			g.setClip(75, 48, 18, 18);
			g.drawImage(images[11], 36, 48, 20);
		case 2:
			g.setClip(71, 60, 13, 13);
			g.drawImage(images[11], 45, 60, 20);
		case 1:
			g.setClip(74, 72, 11, 10);
			g.drawImage(images[11], 59, 72, 20);
		case 0:
			g.setClip(31, 83, 57, 15);
			g.drawImage(images[11], 31, 43, 20);
			g.setClip(88, 83, 57, 21);
			g.drawImage(images[11], 88, 64, 20);
		}
	}

	public void advanceSplash() {
		// Each splash step lasts 1.5 seconds. After step 3 the game moves on to load the fonts and
		// title images.
		if (System.currentTimeMillis() - lastTick > 1500L) {
			shotPower++;
			if (shotPower > 3)
				loadImages2();
			else {
				lastTick = System.currentTimeMillis();
				repaint();
			}
		}
	}

	public void paint(Graphics g) {
		try {
			// The game scene is checked before the menu screens. Any drawing exception, such as a
			// missing image, skips the rest of that frame.
			if (backScreen == 24) {
				paintScene(g);
				return;
			}
			switch (backScreen) {
			case 0:
				drawLogo(g);
				break;
			case 2:
				drawSplash(g);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 13:
			case 25:
				paintMenu(g);
				break;
			case 12:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 21:
				paintList(g);
				break;
			case 26:
				paintPanel(g);
				break;
			case 27:
				paintCharacters(g);
				break;
			case 110:
			case 111:
			case 112:
			case 114:
				paintDialogueBox(g);
			}
		} catch (Exception exception) {
		}
	}
}
