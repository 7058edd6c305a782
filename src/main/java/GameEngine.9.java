import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
    public Thread gameThread;
    private int lastKey = 17;
    public boolean musicOn;
    public boolean ready;
    public int depth;

    public int checkpointLevel = 0;
    public int checkpointX = 0;
    public int checkpointY = 0;
    public int mapIndex = 0;
    public byte[] inBuffer = new byte[(int) 2048L];
    public byte[] codeBuffer = new byte[(int) 2048L];
    public long lastTick;
    public int fixedLimitX;
    public int velX;
    public int velY;
    public int posX;
    public int posY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int enemyX;
    public int[] enemyXs = new int[16];
    public int[] enemyYs = new int[16];
    public int arriveRadius;
    public int enemyOffsetY;
    public int bounceCount;
    public int mapTilesWide;
    public int scrollPos;
    public int scrollDelta;
    public int animSpeed;
    public int cameraX;
    public int cameraZoom;
    public int moveUpCode;
    public int moveDownCode;
    public int flashTimer;
    public int flashColor;
    public int musicTrack;
    public int nameBuffer;
    public int bounceFactor;
    public int headerSize;
    public int letterIndex;
    public int headerParam;
    public int baseValue;
    public int levelIndex;
    public int frameCount3;
    public int cacheState;
    public boolean autoPlay;
    public int avatarToggle = 0;
    public int lastDirection;
    public int cooldown;
    public int keyState;
    public int eventTimer;
    public int effectTimer;

    private Image[] images = null;
    private Image[] altImages = null;

    private Command backCommand = null;
    private Command backCommand4;

    private byte[] costs = new byte[18];

    // true when the level area is larger than the screen
    private boolean hasAltCommand = false;

    public Segment[] actors;
    public Bumper[] bumpers;
    public Layer[] hazards;
    public Contact[] contacts;
    public Contact[] altObjectDefs;
    public Point[] points;
    public Box[] boxes;
    public Animation[] animationSets;
    public Emitter[] animations;
    public Hazard[] checkpoints;

    public int contactCount;
    public int altObjectCount;
    public int pointCount;
    public int entityCount;
    public int checkpointCount;
    public int animationLimit;
    public int frameCount2;
    public int wallCount;
    public int bumperCount;

    public byte[] saveBuffer;
    public int[] colorTable2;
    public byte[] levelData;

    public byte[] collisionMap = null;
    public byte[] coverage = null;
    public short lastLevel = -1;

    public boolean cancelled = false;
    public int attemptCount;
    // loading progress counter
    public int clipHeight;
    public boolean finished2;


    /**
     * Loads palette and animations, then geometry, the collision map and tile images. Returns true
     * as soon as cancelled is seen or map building or tile rendering returns true; otherwise
     * returns false after onSelect(0). An exception is printed and the method still ends with
     * releaseResourceData.
     */
    public boolean loadLevel() {
        setScreenState(111, 111);
        cancelled = false;
        // Old level references are dropped before the large arrays below are allocated, so the
        // previous level can be collected first.
        images[4] = null;
        hazards = null;
        contacts = null;
        altObjectDefs = null;
        points = null;
        animations = null;
        checkpoints = null;
        getFreeMemoryPercent();

        avatarToggle = 0;
        loadImages();
        clipHeight++;
        System.gc();

        saveBuffer = new byte[1280];
        levelData = new byte[1024];
        colorTable2 = new int[256];
        coverage = new byte[65536];
        bounceCount = 0;
        eventTimer = 0;
        effectTimer = 0;
        // With cacheState 1, bounceCount restarts from the saved checkpoint level instead of 0.
        if (cacheState == 1) {
            bounceCount = checkpointLevel;
        }
        stopAllSound();
        try {

            // baseValue is written as two digits, so 7 loads "c07.bin". After 4 skipped bytes come
            // 1024 bytes of palette and 1280 bytes for saveBuffer.
            byte[] data = loadResource("c" + (baseValue / 10) + (baseValue % 10) + ".bin");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.skip(4L);

            in.read(levelData, 0, 1024);

            in.read(saveBuffer, 0, 1280);

            int i = 0;
            for (; i < 256; i++) {
                // Each palette entry takes 4 bytes from levelData, with byte 2 as the top 8 bits
                // and byte 0 as the lowest; byte 3 is ignored. Bytes 0x10, 0x20, 0x30 give
                // 0x302010.
                colorTable2[i] = ((unsignedByte(levelData[i * 4 + 2]) << 16 | unsignedByte(levelData[i * 4 + 1]) << 8) | unsignedByte(levelData[i * 4 + 0]));
            }
            levelData = null;
            clipHeight++;

            animationSets = null;
            altImages = null;
            boxes = null;
            collectGarbage();
            int count = readInt32(in);
            animationSets = new Animation[count];
            animationLimit = count;
            int i2 = 0;
            mapIndex = 0;
            for (; i2 < count; i2++) {
                int objCount = readShort(in);
                animationSets[i2] = new Animation();
                animationSets[i2].frameCount = (short) ((short) objCount);
                animationSets[i2].frames = new short[animationSets[i2].frameCount];
                int j = 0;
                for (; j < animationSets[i2].frameCount; j++) {
                    animationSets[i2].frames[j] = readShort(in);
                    // The low 9 bits of a frame are a tile index. mapIndex holds the highest one
                    // seen and, after the increment, becomes the tile count, so a highest index of
                    // 37 gives 38 tiles.
                    if ((animationSets[i2].frames[j] & 511) > mapIndex) {
                        mapIndex = animationSets[i2].frames[j] & 511;
                    }
                }
            }
            mapIndex++;

            altImages = null;
            altImages = new Image[mapIndex];

            boxes = new Box[mapIndex];

            lastLevel = (short) baseValue;
            in.close();
            data = null;
            images[14] = loadImage("hud" + baseValue + ".png");
            clipHeight++;
            // Both numbers are written as two digits, so level 3 with index 12 loads "h03_12.bin".
            data = loadResource("h" + (lastLevel / 10) + (lastLevel % 10) + "_" + (levelIndex / 10) + (levelIndex % 10) + ".bin");

            DataInputStream levelStream = new DataInputStream(new ByteArrayInputStream(data));
            // The header length includes its own 4 bytes. This field plus the 25 ints read below
            // come to 104 bytes, so only a longer header has extra bytes to skip.
            int headerLength = readInt32(levelStream);
            points = null;
            contacts = null;
            altObjectDefs = null;
            animations = null;
            checkpoints = null;
            actors = null;
            bumpers = null;
            hazards = null;
            collectGarbage();
            headerSize = readInt32(levelStream);
            bounceFactor = readInt32(levelStream);
            nameBuffer = readInt32(levelStream);
            letterIndex = readInt32(levelStream);
            headerParam = readInt32(levelStream);
            arriveRadius = readInt32(levelStream);
            int temp = readInt32(levelStream);
            // Two 16-bit values are packed in one int: the low half is x and the high half is y
            // through a signed shift. So 0x00A00050 gives x = 80 and y = 160.
            minX = temp & 65535;
            minY = temp >> 16;
            temp = readInt32(levelStream);
            maxX = temp & 65535;
            maxY = temp >> 16;
            // For example, minX 0 and maxX 200 give a width of 200, above 176.
            hasAltCommand = maxX - minX > 176 || maxY - minY > 166;
            enemyX = readInt32(levelStream);
            i2 = 0;
            for (; i2 < 16; i2++) {
                temp = readInt32(levelStream);
                enemyXs[i2] = temp & 65535;
                enemyYs[i2] = temp >> 16;
            }
            // The high half of arriveRadius holds mapTilesWide, which must be non-zero because it
            // divides 350; a value of 7 gives lastKey = 50. Only the low half is kept as
            // arriveRadius.
            mapTilesWide = (arriveRadius >> 16);

            lastKey = 350 / mapTilesWide;
            arriveRadius = arriveRadius & 65535;


            scrollPos = 0;
            clipHeight++;

            // the fixed header is 104 bytes; skip anything beyond it
            if (headerLength > 104) {
                levelStream.skip(headerLength - 104);
            }

            // Each section starts with its byte length, which counts the 4-byte length field
            // itself. A point is two shorts, 4 bytes, so a length of 404 gives 100 points.
            pointCount = (readInt32(levelStream) - 4) / 4;
            points = new Point[pointCount];
            i = 0;
            for (; i < pointCount; i++) {
                points[i] = new Point();
                points[i].x = readShort(levelStream);
                points[i].y = readShort(levelStream);
            }

            clipHeight++;
            // A contact record is 12 bytes: two point indices as shorts, then eight single bytes.
            contactCount = (readInt32(levelStream) - 4) / 12;
            contacts = new Contact[contactCount];
            i = 0;
            for (; i < contactCount; i++) {
                contacts[i] = new Contact();
                contacts[i].firstPoint = readShort(levelStream);
                contacts[i].secondPoint = readShort(levelStream);
                contacts[i].extraA = (byte) levelStream.read();
                contacts[i].extraB = (byte) levelStream.read();
                contacts[i].extraC = (byte) levelStream.read();
                contacts[i].extraD = (byte) levelStream.read();
                contacts[i].frontType = (short) levelStream.read();
                contacts[i].backType = (short) levelStream.read();
                contacts[i].frontParam = (short) levelStream.read();
                contacts[i].backParam = (short) levelStream.read();
            }
            clipHeight++;
            altObjectCount = (readInt32(levelStream) - 4) / 12;
            altObjectDefs = new Contact[altObjectCount];

            i = 0;
            for (; i < altObjectCount; i++) {
                altObjectDefs[i] = new Contact();
                altObjectDefs[i].firstPoint = readShort(levelStream);
                altObjectDefs[i].secondPoint = readShort(levelStream);
                altObjectDefs[i].extraA = (byte) levelStream.read();
                altObjectDefs[i].extraB = (byte) levelStream.read();
                altObjectDefs[i].extraC = (byte) levelStream.read();
                altObjectDefs[i].extraD = (byte) levelStream.read();
                altObjectDefs[i].frontType = (short) levelStream.read();
                altObjectDefs[i].backType = (short) levelStream.read();
                altObjectDefs[i].frontParam = (short) levelStream.read();
                altObjectDefs[i].backParam = (short) levelStream.read();
            }
            clipHeight++;
            // An emitter record is four shorts, 8 bytes, and its frame always starts at 0.
            entityCount = (readInt32(levelStream) - 4) / 8;
            animations = new Emitter[entityCount];
            i = 0;
            for (; i < entityCount; i++) {
                animations[i] = new Emitter();
                animations[i].x = readShort(levelStream);
                animations[i].y = readShort(levelStream);
                animations[i].animation = readShort(levelStream);
                animations[i].flags = readShort(levelStream);
                animations[i].frame = 0;
            }
            clipHeight++;
            // A checkpoint record is two shorts and an int, 8 bytes.
            checkpointCount = (readInt32(levelStream) - 4) / 8;
            checkpoints = new Hazard[checkpointCount];
            i = 0;
            for (; i < checkpointCount; i++) {
                checkpoints[i] = new Hazard();
                checkpoints[i].x = readShort(levelStream);
                checkpoints[i].y = readShort(levelStream);
                checkpoints[i].type = readInt32(levelStream);
            }
            clipHeight++;
            // An actor record is two shorts and three ints, 16 bytes.
            int count_bunshins = (readInt32(levelStream) - 4) / 16;
            actors = new Segment[count_bunshins];
            i = 0;
            for (; i < count_bunshins; i++) {
                actors[i] = new Segment();
                actors[i].x = readShort(levelStream);
                actors[i].y = readShort(levelStream);
                actors[i].type = readInt32(levelStream);
                actors[i].paramA = readInt32(levelStream);
                actors[i].paramB = readInt32(levelStream);
            }
            clipHeight++;
            // count one-sided walls
            i = 0;
            int c = 0;
            for (; i < contactCount; i++) {
                // A side of type 2 facing a side that is not 2, 1 or 6 makes a one-sided wall, and
                // at most one of the two tests can hold for a contact. This test must stay
                // identical in the counting, filling and corner-marking loops, or hazards and
                // bumpers get the wrong size.
                if (contacts[i].backType == 2 && contacts[i].frontType != 2 && contacts[i].frontType != 1 && contacts[i].frontType != 6) {
                    c++;
                }
                if (contacts[i].frontType == 2 && contacts[i].backType != 2 && contacts[i].backType != 1 && contacts[i].backType != 6) {
                    c++;
                }
            }
            wallCount = c;
            hazards = new Layer[c];
            i2 = 0;
            int deger = 0;

            for (; i2 < contactCount; i2++) {
                if (contacts[i2].backType == 2 && contacts[i2].frontType != 2 && contacts[i2].frontType != 1 && contacts[i2].frontType != 6) {
                    hazards[deger] = new Layer();
                    // When the back side is the type-2 side, the end points are taken in reverse
                    // order, which flips the direction of the normal computed below.
                    hazards[deger].x1 = points[contacts[i2].secondPoint].x;
                    hazards[deger].y1 = points[contacts[i2].secondPoint].y;
                    hazards[deger].x2 = points[contacts[i2].firstPoint].x;
                    hazards[deger].y2 = points[contacts[i2].firstPoint].y;
                    deger++;
                }
                if (contacts[i2].frontType == 2 && contacts[i2].backType != 2 && contacts[i2].backType != 1 && contacts[i2].backType != 6) {
                    hazards[deger] = new Layer();
                    hazards[deger].x1 = points[contacts[i2].firstPoint].x;
                    hazards[deger].y1 = points[contacts[i2].firstPoint].y;
                    hazards[deger].x2 = points[contacts[i2].secondPoint].x;
                    hazards[deger].y2 = points[contacts[i2].secondPoint].y;
                    deger++;
                }
            }
            // unit normals of the walls in 16.16 fixed point
            i2 = 0;
            for (; i2 < wallCount; i2++) {
                int i3 = hazards[i2].y2 - hazards[i2].y1;
                i = hazards[i2].x1 - hazards[i2].x2;
                // The squared length is shifted before the square root, so i4 is the wall length
                // times 256 and each normal component comes out scaled by 256. For dy = 3 and dx =
                // 4, i4 = 1280 and normalX = 3 * 65536 / 1280 = 153. The vector (dy, -dx) is
                // perpendicular to the wall.
                int i4 = integerSqrt((long) ((i3 * i3 + i * i) << 16));
                hazards[i2].normalX = (i3 << 16) / i4;
                hazards[i2].normalY = (i << 16) / i4;
            }
            clipHeight++;
            // Marks every point that ends a wall. A point shared by several walls is marked once
            // and yields one bumper.
            short[] backup = new short[(pointCount * 2)];
            i2 = 0;
            int j = 0;
            for (; i2 < pointCount; i2++) {
                backup[i2] = 0;
            }
            i2 = 0;
            for (; i2 < contactCount; i2++) {
                if (contacts[i2].backType == 2 && contacts[i2].frontType != 2 && contacts[i2].frontType != 1 && contacts[i2].frontType != 6) {
                    backup[contacts[i2].firstPoint] = 1;
                    backup[contacts[i2].secondPoint] = 1;
                }
                if (contacts[i2].frontType == 2 && contacts[i2].backType != 2 && contacts[i2].backType != 1 && contacts[i2].backType != 6) {
                    backup[contacts[i2].firstPoint] = 1;
                    backup[contacts[i2].secondPoint] = 1;
                }
            }
            clipHeight++;
            i2 = 0;
            for (; i2 < pointCount; i2++) {
                if (backup[i2] == 1) {
                    j++;
                }
            }
            bumperCount = j;
            bumpers = new Bumper[j];
            i2 = 0;
            deger = 0;
            for (; i2 < pointCount; i2++) {
                if (backup[i2] == 1) {
                    bumpers[deger] = new Bumper();
                    bumpers[deger].x = points[i2].x;
                    bumpers[deger].y = points[i2].y;
                    bumpers[deger].normalX = 0;
                    bumpers[deger].normalY = 0;
                    deger++;
                }
            }
            clipHeight++;
            // sum the normals of the walls meeting at each wall corner
            i2 = 0;
            for (; i2 < bumperCount; i2++) {
                j = 0;
                for (; j < wallCount; j++) {

                    // Corners match walls by coordinates, not by point index. So every wall ending
                    // at the same position contributes, even through a different point.
                    if ((bumpers[i2].x == hazards[j].x1 && bumpers[i2].y == hazards[j].y1) || (bumpers[i2].x == hazards[j].x2 && bumpers[i2].y == hazards[j].y2)) {
                        bumpers[i2].normalX = bumpers[i2].normalX + hazards[j].normalX;
                        bumpers[i2].normalY = bumpers[i2].normalY + hazards[j].normalY;
                    }
                }
            }
            clipHeight++;
            i2 = 0;
            for (; i2 < bumperCount; i2++) {
                deger = bumpers[i2].normalX;
                i = bumpers[i2].normalY;
                int i5 = integerSqrt((long) (deger * deger + i * i));
                if (i5 == 0) {
                    bumpers[i2].normalX = 0;
                    bumpers[i2].normalY = 0;
                } else {
                    // This uses the same scaling as the wall normals: the summed vector is divided
                    // by its own length and multiplied by 256. A zero sum, as when two opposite
                    // walls meet, leaves the corner normal at zero instead of dividing by zero.
                    bumpers[i2].normalX = (deger << 8) / i5;
                    bumpers[i2].normalY = (i << 8) / i5;
                }
            }
            clipHeight++;

            velX = 0;
            velY = 0;

            if (cancelled) {
                return true;
            }
            collectGarbage();
            collisionMap = new byte[65536];
            if (buildCollisionMap() || cancelled) {
                return true;
            }
            clipHeight++;
            if (renderTileImage() || cancelled) {
                return true;
            }
            clipHeight++;
            // These buffers are released only after the collision map and tile image are built.
            saveBuffer = null;
            colorTable2 = null;
            coverage = null;
            collectGarbage();
            levelStream.close();
            resetLayout();
            fixedLimitX = 49152;
            cameraX = 131072;
            cameraZoom = 4096;
            moveUpCode = 1;
            moveDownCode = 2;
            flashTimer = 8;
            flashColor = 9;
            musicTrack = 0;
            if (cacheState == 1) {
                bounceCount = checkpointLevel;
            }
            startRound(false);
            avatarToggle = 0;
            // Auto-play saves a state for avatar 0 and then for avatar 1, so avatarToggle must be
            // set before each saveState call.
            if (autoPlay) {
                avatarToggle = 0;
                saveState();
                avatarToggle = 1;
                saveState();
                lastDirection = 0;
                cooldown = 0;
                toggleAvatar();
            }
            // The saved position is used only with cacheState 1 and a non-zero checkpointLevel;
            // otherwise posX and posY are left as they are.
            if (cacheState == 1 && checkpointLevel != 0) {
                posX = checkpointX;
                posY = checkpointY;
            }
            clipHeight++;
            // load only the tile images used by the level's entities
            boolean[] usedTiles = new boolean[mapIndex];
            i = 0;
            for (; i < mapIndex; i++) {
                usedTiles[i] = false;
            }
            i = 0;
            for (; i < entityCount; i++) {
                // Emitters whose animation index is not below animationLimit are skipped and mark
                // no tiles. Tiles no emitter uses get no image and no Box, so readers of altImages
                // and boxes must accept null there.
                if (animations[i].animation < animationLimit) {
                    j = 0;
                    for (; j < animationSets[animations[i].animation].frameCount; j++) {
                        usedTiles[animationSets[animations[i].animation].frames[j] & 511] = true;
                    }
                }
            }
            i = 0;
            for (; i < mapIndex; i++) {
                if (cancelled) {
                    return true;
                }
                if (!(usedTiles[i])) {
                    boxes[i] = null;
                    altImages[i] = null;
                } else {
                    // Tile indices below 10 get a leading zero: tile 5 of baseValue 7 is
                    // "c07_05.png", tile 12 is "c07_12.png".
                    if (i < 10) {
                        altImages[i] = loadImage("c" + (baseValue / 10) + (baseValue % 10) + "_0" + i + ".png");
                    } else {
                        altImages[i] = loadImage("c" + (baseValue / 10) + (baseValue % 10) + "_" + (i) + ".png");
                    }
                    boxes[i] = new Box();
                    boxes[i].width = (short) altImages[i].getWidth();
                    boxes[i].height = (short) altImages[i].getHeight();

                }
            }
            frameCount2 = mapIndex;
            if (musicOn) {
                playMusic(1);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        releaseResourceData();
        finished2 = true;
        boolean onSelect = false;
        onSelect(0);

        return onSelect;
    }

    /**
     * Returns 1 when cell (i, j) is blocked and 0 when free. Anything outside 0..255 on either
     * axis counts as blocked.
     */
    public int isBlocked(int i, int j) {  // i -> x ; j -> y
        if (i < 0)
            return 1;
        if (j < 0)
            return 1;
        if (i > 255)
            return 1;
        if (j > 255)
            return 1;
        // The map is 256 by 256 with rows of 256 bytes. The cell is read unsigned, so values above
        // 127 are not negative.
        int cell = unsignedByte(collisionMap[(i + (j << 8))]);
        if (cell == 2)
            return 1;
        if (cell >= 48 && cell < 64)
            return 1;
        // cells 64..127 refer to an entry of checkpoints
        if (cell >= 64 && cell < 128) {
            // A type-1 checkpoint blocks a disc of squared radius 20 around its position offset by
            // 4 on both axes. At (10, 10) the centre is (14, 14), so cell (17, 16), with 9 + 4 =
            // 13, is blocked. Other types fall through to the wall test.
            switch (checkpoints[cell - 64].type) {
                case 1:
                    if ((i - (checkpoints[cell - 64].x + 4)) * (i - (checkpoints[cell - 64].x + 4))
                            + (j - (checkpoints[cell - 64].y + 4)) * (j - (checkpoints[cell - 64].y + 4)) <= 20)
                        return 1;
                    break;
                default:
                    break;
            }
        }
        // blocked when close to a wall and between its end points
        int nearest = -1;
        // The result depends only on whether some wall qualifies. nearestDist narrows the window
        // as walls are found, but the return only checks that nearest was set.
        int nearestDist = 544;
        for (int k = 0; k < wallCount; k++) {
            // Because the normals are scaled by 256, dist is the signed distance from the wall
            // line times 256. So 544 is 2.125 cells in front and -512 is 2 cells behind. Both dot
            // products must be strictly positive, meaning the cell projects between the two end
            // points; cells beyond either end are not blocked by this wall.
            int dist = hazards[k].normalX * (i - hazards[k].x1) + hazards[k].normalY * (j - hazards[k].y1);
            if (dist > -512 && dist < nearestDist
                    && (i - hazards[k].x1) * (hazards[k].x2 - hazards[k].x1) + (j - hazards[k].y1) * (hazards[k].y2 - hazards[k].y1) > 0
                    && (i - hazards[k].x2) * (hazards[k].x1 - hazards[k].x2) + (j - hazards[k].y2) * (hazards[k].y1 - hazards[k].y2) > 0) {
                nearest = k;
                nearestDist = dist;
            }
        }
        if (nearest == -1) {
            return 0;
        }
        return 1;
    }

    // tile frames of one animation
    public class Animation {
        public short frameCount;
        public short[] frames;
    }

    // wall corner with its averaged normal
    public class Bumper {
        public short x;
        public short y;
        public int normalX;
        public int normalY;
    }

    // size of a tile image
    public class Box {
        public short width;
        public short height;
    }

    public class Point {
        public short x;
        public short y;
    }

    public class Segment {
        public short x;
        public short y;
        public int type;
        public int paramA;
        public int paramB;
    }

    public class Hazard {
        public short x;
        public short y;
        public int type;
    }

    public class Emitter {
        public short x;
        public short y;
        public short flags;
        public short frame;
        public short animation;
    }

    // wall between two points with its unit normal
    public class Layer {
        public short x1;
        public short y1;
        public short x2;
        public short y2;
        public int normalX;
        public int normalY;
    }

    // line between two points, with the types of its two sides
    public class Contact {
        public short firstPoint;
        public short secondPoint;
        public byte extraA;
        public byte extraB;
        public byte extraC;
        public byte extraD;
        public short frontType;
        public short backType;
        public short frontParam;
        public short backParam;
    }
}
