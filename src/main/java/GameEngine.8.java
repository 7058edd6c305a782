import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
    // shade offsets for collision values 128..255, indexed by (value >> 4) - 8
    private static final int[] SHADE_OFFSETS = {-3, -1, 1, 3, 2, -1, -2, -4};
    public boolean ready;
    public byte[] inBuffer = new byte[2048];
    public byte[] codeBuffer = new byte[2048];
    public long lastTick;
    public int counter;
    public int cursorX;
    public int goalY;
    public int animSpeed;
    public int frameCount3;
    public int keyState;
    private Image[] images = null;
    private Image[] altImages = null;
    private Command command;
    private byte[] costs = new byte[18];
    public Layer[] hazards;
    public Contact[] contacts;
    public Contact[] altObjectDefs;
    public Point[] points;
    public Box[] boxes;
    public GameObject[] animations;
    public Hazard[] checkpoints;
    public int contactCount;
    public int altObjectCount;
    public int mapScrollY;
    public byte[] saveBuffer;
    public int[] colorTable2;
    public byte[] levelData;
    public byte[] collisionMap = null;
    public byte[] coverage = null;
    public int[] divTable = new int[512];  // 16.16 fixed-point reciprocals used for edge slopes
    public short lastLevel = -1;
    public boolean running = false;
    public int animTicks;
    public int clipWidth;
    public int clipHeight;

    // Reads a little-endian 32-bit int; 0 on error
    private int readInt32(InputStream s) {
        try {
            // Bytes combine low first, so 01 02 03 04 gives 0x04030201. The shift binds tighter
            // than |, so each byte lands in its place.
            return s.read() | s.read() << 8 | (s.read() | s.read() << 8) << 16;
        } catch (Exception ex) {
            return 0;
        }
    }

    // Reads a little-endian signed 16-bit value; 0 on error
    private short readShort(InputStream s) {
        try {
            int v = s.read() | s.read() << 8;
            // This sign-extends: bytes FE FF give 0xFFFE, then -2.
            if (v > 0x7fff) v -= 0x10000;
            return (short) v;
        } catch (Exception ex) {
            return 0;
        }
    }

    public int unsignedByte(int value) {
        // Maps a signed byte -128..-1 to 128..255; -112 becomes 144.
        if (value < 0) {
            value = 256 + value;
        }

        return value;
    }

    // Fills a triangle into coverage[] with the given value, one row at a time
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int step = 0;

        // sort the vertices by y
        if (y3 < y1) {
            y3 ^= y1;
            y1 ^= y3;
            y3 ^= y1;
            x3 ^= x1;
            x1 ^= x3;
            x3 ^= x1;
        }

        if (y3 < y2) {
            y3 ^= y2;
            y2 ^= y3;
            y3 ^= y2;
            x3 ^= x2;
            x2 ^= x3;
            x3 ^= x2;
        }

        if (y2 < y1) {
            y2 ^= y1;
            y1 ^= y2;
            y2 ^= y1;
            x2 ^= x1;
            x1 ^= x2;
            x2 ^= x1;
        }

        int ySav = y1;
        int lowerRows = 1;
        int startX = x1 << 16;
        int shortX = startX;
        int lastHalf;
        int rows;
        int longSlope;
        int shortSlope;
        int longX;
        if (y1 == y2) {
            lastHalf = 1;
            rows = y3 - y2;
            int rowX = x2 << 16;
            int reciprocal = y3 - y1 < 2 ? 0x10000 : this.divTable[y3 - y1 - 1];
            longSlope = (x3 - x1) * reciprocal;
            shortSlope = (x3 - x2) * reciprocal;
            shortX = rowX - shortSlope;
            // Edge x positions are 16.16 fixed point and start one slope behind, because the loop
            // adds the slope before drawing each row.
            longX = startX - longSlope;
        } else if (y2 == y3) {
            lastHalf = 1;
            rows = y3 - y1 + 1;
            int reciprocal = y3 - y1 < 1 ? 0x10000 : this.divTable[y3 - y1];
            longSlope = (x3 - x1) * reciprocal;
            shortSlope = (x2 - x1) * reciprocal;
            longX = startX - longSlope;
        } else {
            lastHalf = 0;
            rows = y2 - y1 + 1;
            lowerRows = y3 - y2;
            int reciprocal = y2 - y1 < 1 ? 0x10000 : this.divTable[y2 - y1];
            shortSlope = (x2 - x1) * reciprocal;
            int lowerReciprocal = y3 - y2 < 1 ? 0x10000 : this.divTable[y3 - y2];
            step = (x3 - x2) * lowerReciprocal;
            int longReciprocal = y3 - y1 < 1 ? 0x10000 : this.divTable[y3 - y1];
            longSlope = (x3 - x1) * longReciprocal;
            longX = startX - longSlope;
        }

        while (true) {
            shortX += shortSlope;
            longX += longSlope;
            // Rows outside 0..255 are skipped but still advance x, so clipping does not shift the
            // shape.
            if (ySav >= 0 && ySav <= 255) {
                int xL;
                int xR;
                // The left end is floored and the right end rounded up, so cells only partly
                // inside are filled on both sides.
                if (longX < shortX) {
                    xL = longX >> 16;
                    xR = shortX + 65535 >> 16;
                } else {
                    xL = shortX >> 16;
                    xR = longX + 65535 >> 16;
                }

                if (xL < 0) {
                    xL = 0;
                }

                if (xR > 255) {
                    xR = 255;
                }

                int span = xR - xL + 1;
                if (span > 0) {
                    int offset = (ySav << 8) + xL;
                    for (int i = 0; i < span; ++i) {
                        this.coverage[offset++] = (byte) color;
                    }
                }
            }

            ySav++;
            // rows-- == 0 means rows + 1 rows are drawn. With y1 = y2 = 10 and y3 = 14, rows = 4
            // and rows 10..14 are drawn.
            if (rows-- == 0) {
                if (lastHalf != 0) {
                    return;
                }

                // switch to the lower half of the triangle
                lastHalf = 1;
                // shortX carries on from where the upper short edge stopped; only its slope
                // changes, to the vertex 2 to 3 edge. longX continues unchanged.
                rows = lowerRows - 1;
                shortSlope = step;
            }
        }
    }

    public void restartLevel() {
        // The references are dropped before collectGarbage so those images can be reclaimed before
        // the game is reset.
        this.images[4] = null;
        this.images[6] = null;
        this.collectGarbage();
        this.clipWidth = 146;
        this.clipHeight = 0;
        this.setScreenState(28, 111);
        this.resetGame();
    }

    // Fills a quad as two triangles
    public void fillQuad(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int color) {
        // Triangles (a, b, c) and (b, c, d) share the b-c diagonal, so a and d must be opposite
        // corners. Callers pass one edge's previous and current point, then the other edge's.
        this.fillTriangle(ax, ay, bx, by, cx, cy, color);
        this.fillTriangle(bx, by, cx, cy, dx, dy, color);
    }

    // Fills the band between the cubic Bezier edges altObjectDefs[index] and altObjectDefs[index + 1] in steps segments
    public void drawCurve(int index, int steps, int color) {
        // steps must be at least 1. dt is truncated, so t never reaches 32768 in the loop; the
        // closing fillQuad joins the last samples to the exact end points.
        int dt = 32768 / steps;
        int t = 0;
        int u = 32768;
        short x1 = (this.points[this.altObjectDefs[index].startPoint]).x;
        short x2 = (this.points[this.altObjectDefs[index].endPoint]).x;
        short y1 = (this.points[this.altObjectDefs[index].startPoint]).y;
        short y2 = (this.points[this.altObjectDefs[index].endPoint]).y;
        byte x1b = this.altObjectDefs[index].startDx;
        byte x1b2 = this.altObjectDefs[index].endDx;
        byte y1b = this.altObjectDefs[index].startDy;
        byte y1b2 = this.altObjectDefs[index].endDy;
        short x3 = (this.points[this.altObjectDefs[index + 1].startPoint]).x;
        short x4 = (this.points[this.altObjectDefs[index + 1].endPoint]).x;
        short y3 = (this.points[this.altObjectDefs[index + 1].startPoint]).y;
        short y4 = (this.points[this.altObjectDefs[index + 1].endPoint]).y;
        byte x2b = this.altObjectDefs[index + 1].startDx;
        byte x2b2 = this.altObjectDefs[index + 1].endDx;
        byte y2b = this.altObjectDefs[index + 1].startDy;
        byte y2b2 = this.altObjectDefs[index + 1].endDy;
        int prevX1 = x1;
        int prevY1 = y1;
        int prevX2 = x3;
        int prevY2 = y3;

        // t + u stays 32768, so both edges are sampled at the same parameter and the strip between
        // them is filled quad by quad.
        for (int i = 1; i < steps; ++i) {
            t += dt;
            u -= dt;
            // Bernstein weights in 1.15 fixed point
            int ttt = (t * t >> 15) * t >> 15;
            int ttu = (t * t >> 15) * u >> 15;
            int tuu = (t * u >> 15) * u >> 15;
            int uuu = (u * u >> 15) * u >> 15;
            // Control points are start + (startDx, startDy) and end + (endDx, endDy). Each product
            // is shifted back by 15 so it fits in an int. At t = u = 16384 every weight is 4096,
            // giving (x1 + 3 * c1 + 3 * c2 + x2) / 8.
            int curX1 = x2 * ttt + 3 * (x2 + x1b2) * ttu + 3 * (x1 + x1b) * tuu + x1 * uuu >> 15;
            int curY1 = y2 * ttt + 3 * (y2 + y1b2) * ttu + 3 * (y1 + y1b) * tuu + y1 * uuu >> 15;
            int curX2 = x4 * ttt + 3 * (x4 + x2b2) * ttu + 3 * (x3 + x2b) * tuu + x3 * uuu >> 15;
            int curY2 = y4 * ttt + 3 * (y4 + y2b2) * ttu + 3 * (y3 + y2b) * tuu + y3 * uuu >> 15;
            if (i != 0) {
                this.fillQuad(prevX1, prevY1, curX1, curY1, prevX2, prevY2, curX2, curY2, color);
            }

            prevX1 = curX1;
            prevY1 = curY1;
            prevX2 = curX2;
            prevY2 = curY2;
        }

        this.fillQuad(prevX1, prevY1, x2, y2, prevX2, prevY2, x4, y4, color);
    }

    // Stamps a coverage spline segment into coverage[] via fillQuad or drawCurve
    public void renderCurve(int index, int color) {
        // A segment whose start and end points coincide draws nothing. With all four offsets zero
        // the edges are straight, so one quad replaces the sampled curve. Entry index + 1 is the
        // opposite edge.
        if ((this.altObjectDefs[index]).startPoint != (this.altObjectDefs[index]).endPoint) {
            if ((this.altObjectDefs[index]).startDx == 0 && (this.altObjectDefs[index]).endDx == 0 && (this.altObjectDefs[index]).startDy == 0 && (this.altObjectDefs[index]).endDy == 0) {
                this.fillQuad((this.points[(this.altObjectDefs[index]).startPoint]).x, (this.points[(this.altObjectDefs[index]).startPoint]).y, (this.points[(this.altObjectDefs[index]).endPoint]).x, (this.points[(this.altObjectDefs[index]).endPoint]).y, (this.points[(this.altObjectDefs[index + 1]).startPoint]).x, (this.points[(this.altObjectDefs[index + 1]).startPoint]).y, (this.points[(this.altObjectDefs[index + 1]).endPoint]).x, (this.points[(this.altObjectDefs[index + 1]).endPoint]).y, color);
            } else {
                this.drawCurve(index, (this.altObjectDefs[index]).steps, color);
            }

        }
    }

    // Steps along an edge one row at a time, writing the type of the side it faces into collisionMap
    public void drawEdgeLine(int x1, int y1, int x2, int y2, int leftType, int rightType) {
        if (y1 != y2) {
            // The type written is the one on the right in scan order: for an edge heading up (y2 <
            // y1) that is its left side, for one heading down its right side. Direction is taken
            // before the x swap below, which may reverse the endpoints.
            int edgeType = y2 - y1 < 0 ? leftType : rightType;
            int marker = 0;
            // When the far side is type 2, the edge cell itself gets 2 and the near side's type is
            // written one slope step further along the row.
            if ((y2 - y1 < 0 ? rightType : leftType) == 2) {
                marker = 2;
            }

            if (x2 < x1) {
                x2 ^= x1;
                x1 ^= x2;
                x2 ^= x1;
                y2 ^= y1;
                y1 ^= y2;
                y2 ^= y1;
            }

            int x = x1 << 16;
            int dir = y1 < y2 ? 1 : -1;
            // y1 != y2 here, so the index is at least 0. The row difference must not exceed the
            // table size of 512.
            int slope = (x2 - x1 + 1) * this.divTable[(y2 - y1) * dir - 1];

            for (int y = y1; dir == 1 ? y <= y2 : y >= y2; y += dir) {
                if (y >= 0 && y < 256 && x >> 16 >= 0 && x >> 16 < 256) {
                    if (marker == 2) {
                        this.collisionMap[y << 8 | x >> 16] = (byte) marker;
                        this.collisionMap[y << 8 | x + slope >> 16] = (byte) edgeType;
                    } else {
                        this.collisionMap[y << 8 | x >> 16] = (byte) edgeType;
                    }
                }

                x += slope;
            }

            // Both endpoints are written with the edge type last, so they never keep the 2 marker.
            if (x1 >= 0 && x1 < 256 && y1 >= 0 && y1 < 256) {
                this.collisionMap[(y1 << 8) | x1] = (byte) edgeType;
            }

            if (x2 >= 0 && x2 < 256 && y2 >= 0 && y2 < 256) {
                this.collisionMap[(y2 << 8) | x2] = (byte) edgeType;
            }

        }
    }

    // Draws the cubic Bezier edge contacts[index] into collisionMap in steps segments
    public void drawSimpleCurve(int index, int steps) {
        // This uses the same sampling as drawCurve, traced as a polyline of steps segments through
        // drawEdgeLine. steps must be at least 1.
        int dt = 32768 / steps;
        int t = 0;
        int u = 32768;
        short x1 = (this.points[this.contacts[index].startPoint]).x;
        short x2 = (this.points[this.contacts[index].endPoint]).x;
        short y1 = (this.points[this.contacts[index].startPoint]).y;
        short y2 = (this.points[this.contacts[index].endPoint]).y;
        int prevX = x1;
        int prevY = y1;

        for (int i = 1; i < steps; ++i) {
            t += dt;
            u -= dt;
            int ttt = (t * t >> 15) * t >> 15;
            int ttu = (t * t >> 15) * u >> 15;
            int tuu = (t * u >> 15) * u >> 15;
            int uuu = (u * u >> 15) * u >> 15;
            int curX = x2 * ttt + 3 * (x2 + this.contacts[index].endDx) * ttu + 3 * (x1 + this.contacts[index].startDx) * tuu + x1 * uuu >> 15;
            int curY = y2 * ttt + 3 * (y2 + this.contacts[index].endDy) * ttu + 3 * (y1 + this.contacts[index].startDy) * tuu + y1 * uuu >> 15;
            if (i != 0) {
                this.drawEdgeLine(prevX, prevY, curX, curY, this.contacts[index].leftType, this.contacts[index].rightType);
            }

            prevX = curX;
            prevY = curY;
        }

        this.drawEdgeLine(prevX, prevY, x2, y2, this.contacts[index].leftType, this.contacts[index].rightType);
    }

    public void drawCurveSpan(int index) {
        // The rules match renderCurve, but for a single edge written into collisionMap.
        if ((this.contacts[index]).startPoint != (this.contacts[index]).endPoint) {
            if ((this.contacts[index]).startDx == 0 && (this.contacts[index]).endDx == 0 && (this.contacts[index]).startDy == 0 && (this.contacts[index]).endDy == 0) {
                this.drawEdgeLine((this.points[(this.contacts[index]).startPoint]).x, (this.points[(this.contacts[index]).startPoint]).y, (this.points[(this.contacts[index]).endPoint]).x, (this.points[(this.contacts[index]).endPoint]).y, (this.contacts[index]).leftType, (this.contacts[index]).rightType);
            } else {
                this.drawSimpleCurve(index, (this.contacts[index]).steps);
            }

        }
    }

    // Rebuilds the collision byte map; returns true if aborted
    public boolean buildCollisionMap() {
        // collisionMap and coverage must each hold at least 65536 bytes: 256 rows of 256 cells,
        // indexed (row << 8) | column.
        int i;
        for (i = 0; i < 65536; ++i) {
            this.collisionMap[i] = 0;
            this.coverage[i] = 0;
        }

        // Column 0 of every row is seeded with 1 so the flood below starts each row at type 1. An
        // edge drawn later in column 0 replaces the seed.
        for (i = 0; i < 256; ++i) {
            this.collisionMap[i << 8] = 1;
        }

        for (i = 0; i < this.contactCount; ++i) {
            this.drawCurveSpan(i);
        }

        // flood each row with the last edge type seen
        byte fill = 1;

        // The flood runs over the whole map as one sequence, not row by row. The type-1 seed in
        // column 0 is what keeps one row's last type from spilling into the next row. Each zero
        // cell takes the nearest nonzero value to its left, so an edge's type covers every cell up
        // to the next edge on that row.
        for (i = 0; i < 65536; ++i) {
            if (this.collisionMap[i] != 0) {
                fill = this.collisionMap[i];
            } else {
                this.collisionMap[i] = fill;
            }
        }

        // A set running flag stops the rebuild and returns true. The map is then complete only up
        // to the stage reached. The flag is checked after the flood and before each checkpoint.
        if (this.running) {
            return true;
        }

        // Coverage curves come in pairs, so i steps by 2 and renderCurve reads entries i and i +
        // 1. altObjectCount must be even for the last pair to stay within the counted entries.
        for (i = 0; i < this.altObjectCount; i += 2) {
            this.renderCurve(i, 2);
        }

        for (i = 0; i < this.mapScrollY; ++i) {
            if (this.running) {
                return true;
            }

            // Checkpoint i is stamped as 64 + i. This stays within the 64..127 band that
            // renderTileImage treats as markers only while i < 64.
            int marker = 64 + i;
            int width;
            int height;

            switch (this.checkpoints[i].type) {
                case 1:
                case 10:
                case 11:
                case 12:
                case 13:
                    for (int row = this.checkpoints[i].y - 2; row <= this.checkpoints[i].y + 7; ++row) {
                        for (int col = this.checkpoints[i].x - 2; col <= this.checkpoints[i].x + 7; ++col) {
                            // Only cells that are 3 or unsigned 128 and above are replaced, so
                            // other types and earlier markers stay. This box spans x - 2..x + 7
                            // and y - 2..y + 7 without bounds checks, so the index must stay
                            // within the map. Width and height 0 then skip the general box below.
                            if (this.collisionMap[col + (row << 8)] == 3 || unsignedByte(this.collisionMap[col + (row << 8)]) > 127) {
                                this.collisionMap[col + (row << 8)] = (byte) marker;
                            }
                        }
                    }
                    width = 0;
                    height = 0;
                    break;
                case 2:
                    width = 10;
                    height = 10;
                    break;
                case 3:
                    width = 14;
                    height = 14;
                    break;
                case 4:
                    width = 43;
                    height = 50;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    width = 16;
                    height = 16;
                    break;
                default:
                    width = 0;
                    height = 0;
                    break;
            }

            // The general box starts at the checkpoint's corner and is clipped per cell to the
            // map.
            for (int row = this.checkpoints[i].y; row < this.checkpoints[i].y + height; ++row) {
                for (int col = this.checkpoints[i].x; col < this.checkpoints[i].x + width; ++col) {
                    if (col >= 0 && col < 256 && row >= 0 && row < 256
                            && (this.collisionMap[col + (row << 8)] == 3 || unsignedByte(this.collisionMap[col + (row << 8)]) > 127)) {
                        this.collisionMap[col + (row << 8)] = (byte) marker;
                    }
                }
            }
        }

        return false;
    }

    // Renders the terrain image into images[15] and stores tile indices in coverage[]; returns true if aborted
    public boolean renderTileImage() {
        int tile = 0;
        collectGarbage();
        // A fresh 256 x 256 mutable image replaces images[15] on every call.
        this.images[15] = Image.createImage(256, 256);
        int[] pixels = new int[4096];
        Graphics graphics = this.images[15].getGraphics();
        graphics.setClip(0, 0, 256, 256);

        for (int index = 0; index < 65536; ++index) {
            int column = index & 0xff;
            int row = index >> 8;
            int type = unsignedByte(this.collisionMap[index]);
            int shade = 0;
            int flippedRow = 255 - row;
            int neighbor;
            // coverage still holds the value 2 from renderCurve here, read at the vertically
            // flipped row. The same cell is overwritten with the tile index at the end of this
            // iteration, so each cell is read before it is replaced.
            if (this.coverage[column | flippedRow << 8] == 2) {
                shade = -2;
            }

            // 48..55 render as type 3 and 56..63 as type 6. Values below 64 that match no branch,
            // such as 8..47, leave tile unchanged, so the cell repeats the previous cell's tile.
            if (type < 64) {
                if (type >= 48) {
                    if (type < 56) {
                        type = 3;
                    } else {
                        type = 6;
                    }
                }

                if (type == 1) {
                    // ((index >> 4) & 0xf0) | (index & 0xf) is (row & 15) * 16 + (column & 15),
                    // which tiles a 16x16 texture; row 18, column 37 gives 2 * 16 + 5 = 37. OR-ing
                    // in 256, 512, 768 or 1024 selects the next 256-byte texture in saveBuffer.
                    // (shade + 4) * 32 picks one of eight 32-entry bands of colorTable2, so shade
                    // must stay within -4..3; shade -2 gives base 64.
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf)]);
                } else if (type == 2) {
                    type = 0;
                    // Offsets are row * 256 + column deltas: -510 is two rows up and two columns
                    // right, +257 one row down and one column right. A neighbour outside 0..65535
                    // reads as 0, which counts as not 2. Any miss among these seven sets type to
                    // -1, which is then used as the shade.
                    neighbor = index - 510;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 510 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 510]);
                    }

                    if (neighbor != 2) {
                        type = -1;
                    } else {
                        neighbor = index + 510;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index + 510 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index + 510]);
                        }

                        if (neighbor != 2) {
                            type = -1;
                        } else {
                            neighbor = index - 255;
                            if (neighbor < 0) {
                                neighbor = 0;
                            } else if (index - 255 > 65535) {
                                neighbor = 0;
                            } else {
                                neighbor = unsignedByte(this.collisionMap[index - 255]);
                            }

                            if (neighbor != 2) {
                                type = -1;
                            } else {
                                neighbor = index + 255;
                                if (neighbor < 0) {
                                    neighbor = 0;
                                } else if (index + 255 > 65535) {
                                    neighbor = 0;
                                } else {
                                    neighbor = unsignedByte(this.collisionMap[index + 255]);
                                }

                                if (neighbor != 2) {
                                    type = -1;
                                } else {
                                    neighbor = index - 514;
                                    if (neighbor < 0) {
                                        neighbor = 0;
                                    } else if (index - 514 > 65535) {
                                        neighbor = 0;
                                    } else {
                                        neighbor = unsignedByte(this.collisionMap[index - 514]);
                                    }

                                    if (neighbor != 2) {
                                        type = -1;
                                    } else {
                                        neighbor = index - 257;
                                        if (neighbor < 0) {
                                            neighbor = 0;
                                        } else if (index - 257 > 65535) {
                                            neighbor = 0;
                                        } else {
                                            neighbor = unsignedByte(this.collisionMap[index - 257]);
                                        }

                                        if (neighbor != 2) {
                                            type = -1;
                                        } else {
                                            neighbor = index + 771;
                                            if (neighbor < 0) {
                                                neighbor = 0;
                                            } else if (index + 771 > 65535) {
                                                neighbor = 0;
                                            } else {
                                                neighbor = unsignedByte(this.collisionMap[index + 771]);
                                            }

                                            if (neighbor != 2) {
                                                type = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This check is independent of the chain above; a miss here gives -2 whatever
                    // the chain found.
                    neighbor = index + 257;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index + 257 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index + 257]);
                    }

                    if (neighbor != 2) {
                        type = -2;
                    }

                    tile = (type + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 256]);
                } else if (type == 3 || type == 5) {
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
                } else if (type == 4 || type == 7) {
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 768]);
                } else if (type == 6) {
                    // A 2 four or three cells up and left darkens by one step. The type-6 test
                    // after it can still force -2.
                    neighbor = index - 1028;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 1028 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 1028]);
                    }

                    if (neighbor == 2) {
                        shade = -1;
                    } else {
                        neighbor = index - 771;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index - 771 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index - 771]);
                        }

                        if (neighbor == 2) {
                            shade = -1;
                        }
                    }

                    neighbor = index - 514;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 514 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 514]);
                    }

                    if (neighbor != 6) {
                        shade = -2;
                    } else {
                        neighbor = index - 257;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index - 257 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index - 257]);
                        }

                        if (neighbor != 6) {
                            shade = -2;
                        }
                    }

                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 1024]);
                }
            } else if (type < 128) {
                tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
            } else {
                // Values 128..255 give 8..15 here, so the range test always holds; 154 >> 4 = 9
                // adds SHADE_OFFSETS[1] = -1. The clamps keep (shade + 4) within 0..7.
                type = type >> 4;
                if (type > 7 && type < 16) {
                    shade += SHADE_OFFSETS[type - 8];
                }

                if (shade < -4) {
                    shade = -4;
                }

                if (shade > 3) {
                    shade = 3;
                }

                tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
            }

            // Tile indices go to the flipped row, matching the coverage layout read above. The
            // image below uses the unflipped row.
            this.coverage[column | flippedRow << 8] = (byte) tile;
            // pixels holds one band of 16 rows of 256 cells; index & 0xfff is the position within
            // the current band.
            int pixelIndex = index & 0xfff;
            pixels[pixelIndex] = this.colorTable2[tile];
            // a band of 16 rows is complete
            if (column == 255 && (row & 0xf) == 15) {
                // The abort check runs only between bands, so an aborted image holds whole bands
                // only.
                if (this.running) {
                    return true;
                }

                int bandTop = row - 15;
                // drawRGB reads with scan length 256, so pixels must hold exactly 16 * 256 = 4096
                // entries.
                graphics.drawRGB(pixels, 0, 256, 0, bandTop, 256, 16, false);
            }
        }

        return false;
    }

    public void releaseResources() {
        // Every array cleared here must be rebuilt before buildCollisionMap or renderTileImage
        // runs again.
        this.images[4] = null;
        this.hazards = null;
        this.contacts = null;
        this.altObjectDefs = null;
        this.points = null;
        this.animations = null;
        this.checkpoints = null;
        this.saveBuffer = null;
        this.levelData = null;
        this.colorTable2 = null;
        this.coverage = null;
        this.altImages = null;
        this.boxes = null;
        this.collisionMap = null;
        this.getFreeMemoryPercent();
        this.setScreenState(28, 112);
    }
}
