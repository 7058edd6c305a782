import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
	private int tickScale = 17;

	public boolean launched;

	public boolean started;

	public int bestTimeSec;

	public int ballCount;

	public int bestMoves;

	public int comboCount;

	public int depth;

	public int checkpointLevel = 0;

	public int bonus = 0;

	public boolean[] ballActive = new boolean[18];

	public long startTime;

	public int cursorIndex;

	public int angle;

	public int screenId;

	public int stateTimer;

	public int menuCount;

	public int pointerY;

	public int currentState;

	public int velX;

	public int velY;

	public int posX;

	public int posY;

	public int distance;

	public int minX;

	public int maxX;

	public int minY;

	public int maxY;

	public int transitionLength;

	public int bounceCount;

	public int levelOffset;

	public int animSpeed;

	public int cameraY2;

	public int boxLeft;

	public int boxTop;

	public int areaWidth;

	public int areaHeight;

	public int cameraX;

	public int flashTimer;

	public int flashColor;

	public int savedX;

	public int frameCounter;

	public int levelIndex;

	public int itemCount;

	public int buttonCount;

	public int cacheState;

	public boolean autoPlay;

	public int[] holeDone = new int[18];

	public int[] sizes = new int[18];

	public int avatarToggle = 0;

	public int selectedRow;

	public int selectedOption;

	public int selectedColumn;

	public int eventTimer;

	public int effectTimer;

	public byte[] actionFlags = null;

	public int nextState2;

	private Image[] images = null;

	private Command leftCommand = null, rightCommand;

	/**
	 * Per-hole cost, indexed by levelIndex, compared with bounceCount to pick the finish sound.
	 */
	private byte[] costs = new byte[18];

	public int keyState;

	public boolean finished;

	/**
	 * Draws only when dirty is set, and clears it before drawing.
	 */
	public final void paintScene(Graphics g) {
		if (!this.dirty) {
			return;
		}
		this.dirty = false;

		// On screens 90, 3 and 103 scrollPos is kept off zero, so sprite frames and levelOffset
		// stop advancing; elsewhere they step once per wrap, e.g. mapTilesWide 4 and lastDelta 17
		// wrap every 4 paints.
		if (this.screenId == 90 || this.screenId == 3 || this.screenId == 103) {
			if (this.scrollPos == 0)
				this.scrollPos++;
		} else {
			this.scrollPos += this.lastDelta;
			if (this.scrollPos >= this.mapTilesWide * this.tickScale)
				this.scrollPos = 0;
		}

		drawTile(g, 0, 8, 176, 166, 15, this.scrollX, this.scrollY);

		// Entities with flag bit 0 set are drawn here, under the ball and player; the pass after
		// the player draws the rest on top.
		for (int i = 0; i < this.entityCount; i++) {

			if ((this.animations[i].flags & 0x1) != 0) {
				// Entities whose animIndex is at or past animationLimit are skipped; a frameCount
				// of 0 falls back to cell 0.
				if (!(this.animations[i].animIndex < this.animationLimit)) {

					continue;
				}
				if (this.scrollPos == 0)
					this.animations[i].frame++;
				if (this.animations[i].frame >= (this.animationSets[this.animations[i].animIndex]).frameCount) {
					this.animations[i].frame = 0;
				}
				int cx;
				if ((this.animationSets[this.animations[i].animIndex]).frameCount == 0) {
					cx = 0;
				} else {
					// The low 9 bits of a frame entry pick the cell; cells at or past frameCount2
					// are not drawn.
					cx = (this.animationSets[this.animations[i].animIndex]).frames[this.animations[i].frame] & 0x1FF;
				}
				if (cx < this.frameCount2) {
					drawClipped(g, this.animations[i].x - this.scrollX, this.animations[i].y - this.scrollY, (this.boxes[cx]).width, (this.boxes[cx]).height, 0, 0, cx | 0x1000);
				}
			}
		}

		if (this.screenId == 2 || this.screenId == 102 || this.screenId == 3 || this.screenId == 103) {
			g.setClip(this.boxLeft, this.boxTop, this.areaWidth, this.areaHeight);

			int ang = this.angle;
			int p0x = cosScaled(ang);
			// Negated because screen y grows downward.
			int p0y = -sinScaled(ang);
			int p1x = -p0x;
			int p1y = p0y;
			int trajLimit = this.pointerY;

			int sx = (this.posX >> 16) - this.scrollX;
			int sy = (this.posY >> 16) - this.scrollY;

			g.setColor(255, 255, 255);
			g.setClip(this.boxLeft, this.boxTop, this.areaWidth, this.areaHeight);
			// Dots are flashColor pixels apart, which must be positive; the stateTimer term shifts
			// them along the aim line each frame, and they stop at pointerY.
			for (int dStart = this.stateTimer >> 2, step = dStart % this.flashColor + this.flashTimer;
					step < trajLimit;
					step += this.flashColor) {

				// The >> 16 removes the fixed-point scale of the direction.
				int px = sx + ((p0x * step) >> 16);
				int py = sy + ((p0y * step) >> 16);

				g.fillRect(px + this.boxLeft, py + this.boxTop, 2, 2);
			}

		}

		if (this.screenId == 1) {
			// Steps every 4 ticks through 0, 1, 2, 1, swinging back and forth rather than jumping
			// 2 to 0.
			int i2 = this.stateTimer >> 2 & 0x3;
			if (i2 == 3)
				i2 = 1;
			drawClipped(g, (this.posX >> 16) - this.scrollX - 7, (this.posY >> 16) - this.scrollY - 6, 16, 15, 16 * i2, 0, 10);
		}

		// Adds squared speed, so a faster ball turns its rolling frame (distance >> 16 & 3)
		// sooner.
		if (this.screenId == 20)

			this.distance += (this.velX >> 8) * (this.velX >> 8) + (this.velY >> 8) * (this.velY >> 8);

		if (this.screenId != 21 && this.screenId != 22) {
			// menuCount 0 draws the rolling ball, 1 to 3 draw the frames at x 16, 20 and 24, and 4
			// or more draw nothing.
			if (this.menuCount == 0) {

				drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.distance >> 16 & 0x3) * 4, 0, 13);

			} else if (this.menuCount < 4) {

				drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.menuCount + 3) * 4, 0, 13);
			}
		}

		if (!(this.screenId == 1 ||

				this.screenId == 2 || this.screenId == 3 || this.screenId == 4 || this.screenId == 5 || this.screenId == 6 || this.screenId == 7 || this.screenId == 8 || this.screenId == 40 || this.screenId == 50 || this.screenId == 101 || this.screenId == 102 || this.screenId == 103 || this.screenId >= 200)) {

			drawPlayer(g, this.savedX, this.frameCounter, this.scrollX, this.scrollY, this.angle, false);
		}

		for (int i = 0; i < this.entityCount; i++) {

			if ((this.animations[i].flags & 0x1) == 0) {
				if (!(this.animations[i].animIndex < this.animationLimit)) {

					continue;
				}
				if (this.scrollPos == 0)
					this.animations[i].frame++;
				if (this.animations[i].frame >= (this.animationSets[this.animations[i].animIndex]).frameCount) {
					this.animations[i].frame = 0;
				}
				int cx;
				if ((this.animationSets[this.animations[i].animIndex]).frameCount == 0) {
					cx = 0;
				} else {
					cx = (this.animationSets[this.animations[i].animIndex]).frames[this.animations[i].frame] & 0x1FF;
				}
				if (cx < this.frameCount2) {
					drawClipped(g, this.animations[i].x - this.scrollX, this.animations[i].y - this.scrollY, (this.boxes[cx]).width, (this.boxes[cx]).height, 0, 0, cx | 0x1000);
				}
			}
		}

		if (this.scrollPos == 0)
			this.levelOffset = ++this.levelOffset & 0xFF;

		if (this.screenId == 2 || this.screenId == 102 || this.screenId == 3 || this.screenId == 103 || this.screenId == 4) {

			drawPlayer(g, this.posX, this.posY, this.scrollX, this.scrollY, this.angle, (this.pointerY < 30));

			drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.distance >> 16 & 0x3) * 4, 0, 13);
		}

		int iii = abs(sinScaled(this.stateTimer << 3) >> 14);

		if (this.screenId > 100 &&
				this.screenId < 200) {

			// Shift binds looser than minus, so this compares against (maxX - areaWidth) << 16,
			// the right camera limit in 16.16 fixed point; an arrow shows only while the camera
			// can still move that way.
			if (this.animSpeed != this.maxX - this.areaWidth << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii, this.areaHeight / 2 - 6, 13, 13, 0, 0, 9);
			}
			if (this.animSpeed != this.maxX - this.areaWidth << 16 || this.cameraY2 > this.minY << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii - 3, -2 + iii + 3, 13, 13, 13, 0, 9);
			}
			if (this.cameraY2 > this.minY << 16) {
				drawClipped(g, this.areaWidth / 2 - 6, -2 + iii, 13, 13, 26, 0, 9);
			}
			if (this.animSpeed > this.minX << 16 || this.cameraY2 > this.minY << 16) {
				drawClipped(g, -2 + iii + 3, -2 + iii + 3, 13, 13, 39, 0, 9);
			}
			if (this.animSpeed > this.minX << 16) {
				drawClipped(g, -2 + iii, this.areaHeight / 2 - 6, 13, 13, 52, 0, 9);
			}
			if (this.animSpeed > this.minX << 16 || this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, -2 + iii + 3, this.areaHeight + 2 - 12 - iii - 3, 13, 13, 65, 0, 9);
			}
			if (this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, this.areaWidth / 2 - 6, this.areaHeight + 2 - 12 - iii, 13, 13, 78, 0, 9);
			}
			if (this.animSpeed != this.maxX - this.areaWidth << 16 || this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii - 3, this.areaHeight + 2 - 12 - iii - 3, 13, 13, 91, 0, 9);
			}
		}

		g.setClip(0, 0, 176, 182);

		if (this.cameraX != 1) {
			if (this.actionFlags[0] != 0) {
				// The shown hole number starts at 1.
				int lvl = this.levelIndex + 1;

				g.setClip(0, 0, 176, 182);

				int j = 0;
				// Six 30-pixel tiles cover x 0 to 179.
				for (; j <= 146; j += 30)
					drawTile(g, j, 0, 30, 9, 14, 0, 0);
				if (j != 176)
					drawTile(g, j, 0, 30, 9, 14, 0, 0);

				drawTile(g, 3, 0, 23, 8, 12, 0, 0);
				g.drawImage(this.images[12], 3, 0, 20);
				formatInt(this.arrowBuf, lvl, 0);
				drawTextAligned(g, this.arrowBuf, 12, 1, 17);
				drawTextAligned(g, this.stringTable[76], 30, 1, 18);

				formatInt(this.arrowBuf, this.costs[this.levelIndex], 0);
				drawTextAligned(g, this.arrowBuf, 54, 1, 17);
				formatInt(this.arrowBuf, this.bounceCount, 0);
				drawTextAligned(g, this.stringTable[77], 65, 1, 18);
				drawTextAligned(g, this.arrowBuf, 105, 1, 17);
			}

			drawTile(g, 3, 8, 3, 2, 12, 0, 8);
		}

		if (this.actionFlags[1] != 0) {
			int h = 8;

			g.setColor(0, 0, 255);
			g.setClip(0, 0, 176, 182);

			int i = 182 - h;
			int j = 0;
			for (; j <= 146; j += 30) {
				drawTile(g, j, i, 30, 9, 14, 0, 0);
			}

			if (j != 176)
				drawTile(g, j, i, 30, 9, 14, 0, 0);

			if (this.screenId == 23 || this.screenId == 24) {
				// The marker crosses the bar as stateTimer goes from 0 to transitionLength, which
				// must be nonzero; stateTimer 50 of 100 puts it at x 87.
				int sx = (this.stateTimer * 184) / this.transitionLength - 4 - 1;
				int sy = i + h - 5 - 1;
				drawTile(g, sx, sy, 4, 5, 13, 0, 0);
			}

			if (this.nextState2 > 0) {
				drawTextAligned(g, this.stringTable[this.nextState2], 88, 175, 17);
			}
		}

		if (this.actionFlags[2] != 0) {

			if (this.screenId != 90) {
			}
		}

		if (this.screenId == 10) {
			int nn = (this.avatarToggle == 1) ? 97 : 96;

			short w1 = measureText(this.stringTable[nn], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			// Centres a box 10 pixels wider than the text on the 176-pixel screen; text 60 wide
			// starts at 53.
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			drawTextAligned(g, this.stringTable[nn], 88, 86, 1);
		}

		if (this.screenId == 8) {
			short w1 = measureText(this.stringTable[7], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 17);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 17);
			drawTextAligned(g, this.stringTable[7], 88, 86, 1);
		}

		if (this.screenId == 3) {
			int pw = 108;
			int ph = 20;
			// fw is the unfilled width: power 0 gives 88, leaving 20 pixels filled, and power
			// 32768 gives 0, a full bar.
			int fw = pw - (computePower() * 88 >> 15) - 20;
			drawClipped(g, (this.areaWidth - pw) / 2, this.areaHeight - ph - 2, pw - fw, ph, 0, 0, 8);
			drawClipped(g, (this.areaWidth - pw) / 2 + pw - fw, this.areaHeight - ph - 2, fw, ph, pw - fw, ph, 8);

			// Raised only for the marker and lowered right after; the two lines must stay paired.
			this.areaHeight += 5;
			drawClipped(g, (this.areaWidth - pw) / 2 + pw - fw - 8, this.areaHeight - ph - 7, 16, ph, 0, 0, 11);
			this.areaHeight -= 5;

			// Keeps the bottom bar on while power is shown.
			this.actionFlags[1] = 1;
		}

		if (this.screenId == 6) {
			short w1 = measureText(this.stringTable[174], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			drawTextAligned(g, this.stringTable[174], 88, 86, 1);
		}

		// Runs once per finished hole because screenId becomes 90 at the end; stats count only
		// when cacheState is 1.
		if (this.screenId == 40) {
			if (this.cacheState == 1)
				this.bestTimeSec++;

			if (!this.autoPlay) {
				if (this.cacheState == 1) {
					// Accumulates moves over or under the hole's cost, so it can drop below zero.
					this.bestMoves += this.bounceCount - this.costs[this.levelIndex];
				}
				if (this.bounceCount == 1) {
					if (this.cacheState == 1) {
						// A one-move finish on hole index 17 adds to comboCount only if holes 0 to
						// 16 were all done in one move.
						if (this.levelIndex == 17) {
							int ii;
							for (ii = 0; ii < 17 && this.holeDone[ii] == 1; ii++)
								;
							if (ii == 17) {
								this.comboCount++;
							}
						}
						this.ballCount++;
					}
					playMusic(2);
				} else if (this.bounceCount < this.costs[this.levelIndex]) {
					playMusic(3);
				} else if (this.bounceCount == this.costs[this.levelIndex]) {
					playMusic(5);
				} else {
					playMusic(4);
				}
			} else if (this.bounceCount == 1) {
				playSound(2);
			} else if (this.bounceCount < this.costs[this.levelIndex]) {
				playSound(3);
			} else if (this.bounceCount == this.costs[this.levelIndex]) {
				playSound(5);
			} else {
				playSound(4);
			}

			if (this.autoPlay) {
				this.holeDone[this.levelIndex] = this.eventTimer;
				this.sizes[this.levelIndex] = this.effectTimer;
			} else {
				this.holeDone[this.levelIndex] = this.bounceCount;
			}

			if (this.cacheState == 1) {
				this.checkpointLevel = 0;
				this.bonus = 0;
				this.launched = true;
				this.ballPositions[this.depth] = this.bounceCount;
				// depth is raised only around saveRecords, which sees the next depth and launched
				// false once all 18 holes are stored.
				this.depth++;
				if (this.depth >= 18)
					this.launched = false;
				saveRecords();
				this.depth--;
			}
			this.ballActive[this.levelIndex] = true;
			this.screenId = 90;
			showHoleList();
		}

		g.setClip(0, 0, 176, 182);
	}

	private void drawTextAligned(Graphics g, byte[] string, int x, int y, int anchor) {
		drawTextAt(g, string, x, y, anchor, 0);
	}

	// Draws zero-terminated text; '`' starts a new line, 'r', 'l' and 'c' realign the line,
	// 't' advances to the next 16-pixel tab stop.
	private void drawTextAt(Graphics g, byte[] str, int x, int y, int anchor, int offset) {
		int x1 = x;
		if ((anchor & 0x1) != 0)
			x1 = x - measureText(str, offset, anchor) / 2;
		else if ((anchor & 0x4) != 0)
			x1 = x - measureText(str, offset, anchor);
		// Glyph bytes must lie in 32..95, the 64 entries of the width table; 0 ends the text.
		for (int src = offset; str[src] != 0; src++) {
			if (str[src] == 32) {
				if ((anchor & 0x20) != 0) {
					x1 += CourseTables.charWidths[0];
				} else if ((anchor & 0x10) != 0) {
					x1 += this.packedCharWidths[0] >> 3;
				} else {
					x1 += this.packedCharWidths[0] & 0x7;
				}
			} else if (str[src] == 96) {
				if ((anchor & 0x1) != 0) {
					x1 = alignedStart(str, src + 1, x, anchor);
				} else if ((anchor & 0x4) != 0) {
					x1 = x - measureText(str, src + 1, anchor);
				} else if ((anchor & 0x2) != 0) {
					x1 = x;
				}
				if ((anchor & 0x20) != 0) {
					// Line steps are 12, 6 and 9 pixels for the large, small and default fonts.
					y += 9 + 3;
				} else if ((anchor & 0x10) != 0) {
					y += 3 + 3;
				} else {
					y += 6 + 3;
				}
			} else if (str[src] == 114) {
				// 'r' aligns to the right edge at x + areaWidth, 'c' below centres on x +
				// areaWidth / 2.
				x1 = x + this.areaWidth - measureText(str, src + 1, anchor);
			} else if (str[src] == 108) {
				x1 = x;
			} else if (str[src] == 99) {
				x1 = alignedStart(str, src + 1, x + this.areaWidth / 2, anchor);
			} else if (str[src] == 116) {
				x1 += 16 - x1 % 16;
			} else {
				int w;
				if ((anchor & 0x20) != 0) {
					w = CourseTables.charWidths[str[src] - 32];
					g.setClip(x1, y, w + 1, 12);
					// Each font is one strip image starting at '!'; clipping to the glyph's cell
					// and shifting the strip by its pitch (12, 4 or 7) shows one glyph.
					g.drawImage(this.images[0], x1 - 12 * (str[src] - 33), y, 4 | 0x10);
				} else if ((anchor & 0x10) != 0) {
					w = this.packedCharWidths[str[src] - 32] >> 3;
					g.setClip(x1, y, w - 1, 6);
					g.drawImage(this.images[2], x1 - 4 * (str[src] - 33), y, 4 | 0x10);
				} else {
					w = this.packedCharWidths[str[src] - 32] & 0x7;
					g.setClip(x1, y, w + 1, 9);
					g.drawImage(this.images[1], x1 - 7 * (str[src] - 33), y, 4 | 0x10);
				}
				x1 += w;
			}
		}
	}

	/**
	 * Stops at the terminator or any control byte, so it measures only the current segment.
	 */
	private short measureText(byte[] str, int src, int anchor) {
		byte c;
		short w = 0;
		while ((c = str[src++]) != 0 && c != 96 && c != 114 && c != 108 && c != 99 && c != 116) {
			if ((anchor & 0x20) != 0) {
				w = (short) (w + CourseTables.charWidths[c - 32]);
			} else if ((anchor & 0x10) != 0) {
				w = (short) (w + (this.packedCharWidths[c - 32] >> 3));
			} else {
				w = (short) (w + (this.packedCharWidths[c - 32] & 0x7));
			}
		}
		return w;
	}

	private int alignedStart(byte[] str, int src, int x, int anchor) {
		return x - (measureText(str, src, anchor) >> 1);
	}

	// Writes value as zero-terminated decimal text into out at idx; returns the end index.
	private int formatInt(byte[] out, int value, int idx) {
		// Digits are written lowest first, the sign last, then reversed: -42 is built as "24-" and
		// turned into "-42".
		int val2 = (value < 0) ? -value : value;
		int j = 0;
		do {
			out[idx + j] = (byte) (val2 % 10 + 48);
			j++;
			val2 /= 10;
		} while (val2 > 0);

		if (value < 0)
			out[idx + j++] = 45;

		out[idx + j] = 0;

		int k = idx + j - 1, l = idx;
		while (l < k) {
			byte by = out[l];
			out[l++] = out[k];
			out[k--] = by;
		}

		// Returns the index of the terminator, so more text can be appended there; arrowBuf fits 7
		// characters.
		return idx + j;
	}

	// Reads the strings of /str.txt, separated by control characters, into stringTable[1..175].
	private void loadStrings() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/str.txt"));
		this.stringTable = new byte[176][];
		try {
			int i = 1;
			// Entry 0 stays null; the end of the resource throws EOFException, which ends the
			// loop.
			while (i < 176) {
				int idx;
				byte b;
				// Any byte below 32 ends a string; runs of separators such as CR LF yield empty
				// strings, which are skipped without using an index.
				for (idx = 0; (b = dis.readByte()) >= 32;)
					this.inBuffer[idx++] = b;
				if (idx != 0) {
					this.inBuffer[idx++] = 0;
					this.stringTable[i] = new byte[idx];
					for (int j = 0; j < idx; j++) {
						this.stringTable[i][j] = this.inBuffer[j];
					}
					i++;
				}
			}
			dis.close();
		} catch (IOException iOException) {
		}
		System.gc();
	}

	private int copyText(byte[] text, int offset) {
		int j = 0;
		// Stops at a terminator or the end of text, then terminates the copy and returns that
		// index for chaining.
		for (; j < text.length && text[j] != 0; j++)
			this.inBuffer[offset + j] = text[j];
		this.inBuffer[offset + j] = 0;
		return offset + j;
	}

	public void dispatchCommand(Command cmd) {
		// No click in state 1, nor in state 2 while cursorIndex is 2 or less.
		if (this.currentState != 1 && (this.currentState != 2 || this.cursorIndex > 2)) {
			playSound(1);
		}
		switch (this.currentState) {
		case 1:
			handleGameCommand(cmd);
			break;
		case 3:
			handleStartCommand(cmd);
			break;
		case 2:
			handleOptionCommand(cmd);
			break;
		case 5:
			handleCellCommand(cmd);
			break;
		case 6:
			handleHelpCommand(cmd);
			break;
		// States 15 and 16 share one handler.
		case 15:
			handleDigitCommand(cmd);
			break;
		case 16:
			handleDigitCommand(cmd);
			break;
		case 7:
			handleAddDigit(cmd);
			break;
		case 8:
			handleBackCommand(cmd);
			break;
		case 9:
			handleMenuCommand(cmd);
			break;
		case 10:
			handleCancelCommand(cmd);
			break;
		case 11:
			handleInfoCommand(cmd);
			break;
		case 12:
			handleLeftCommand(cmd);
			break;
		case 13:
			handleSoftAltCommand(cmd);
			break;
		case 14:
			handleMenuOk(cmd);
			break;
		case 18:
			handleConfirmCommand(cmd);
			break;
		}
	}

	public byte[] arrowBuf = new byte[8];

	public byte[][] stringTable;

	public int[] ballPositions = new int[18];

	private byte[] packedCharWidths = new byte[64];

	public byte[] inBuffer = new byte[2048];

	public byte[] codeBuffer = new byte[2048];

	public short scrollX, scrollY;

	public boolean dirty = false;

	public Box[] boxes;

	public Animation[] animationSets;

	public int scrollPos, lastDelta, mapTilesWide;

	public GameObject[] animations;

	public int entityCount;

	public int frameCount2;

	public int animTicks;

	public int animationLimit;

}
