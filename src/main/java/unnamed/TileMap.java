/*
 * Holds one level and runs it: it reads the tile grid, the tile dictionary, the entity layers and
 * the collision geometry from a resource stream, then drives the per-frame update, the rendering
 * and the geometry queries that entities call. load reads everything in one fixed order, builds
 * sensor segments for levers and platform walkers, ranks the pickup colours and finishes with
 * enter. update advances timed actions, effects, layers and the camera; render copies cached tile
 * regions into the static backdrop image, then draws the background, the entity layers in a fixed
 * order, the foreground tiles, the HUD and the events. Cells are 32-pixel squares stored
 * row-major, and each short holds a tile or dictionary index in bits 0–11, a dictionary flag in
 * bit 12, a foreground flag in bit 13 and flip bits from 14 up. Collision queries scan the floor
 * segments, wall segments and zone rectangles linearly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Level size in pixels. It is divided by 32 to get the column and row counts, so a partial
     * strip of cells at the right or bottom edge has no cell data.
     */
    public int     width;
    public int     height;
    public short        tileDefCount; // Tile Dictionary Size
    public TileInfo[]     tileDefs; // Tile Dictionary Data
    public short[]    cells; // Tile Map Data
    public short    layerCount; // Layer Count
    /**
     * Indexed by layer number. With 128 slots, a level file must list no more than 128 layers.
     * Sizes are not cleared by unload.
     */
    public int    layerSizes[] = new int[128]; // Layer Object Count
    /**
     * One row per layer, sized to that layer's count. A row is null when its count is 0. The layer
     * number fixes the entity class that getObject builds, for example 0 for the player, 3 for
     * pickups, 5 for levers, 7 for triggers and 9 for platform walkers.
     */
    public Entity[][] layers = new Entity[128][];
    /**
     * Number of valid leading entries in visiblePickups. computeVisible recomputes it after each
     * updated frame.
     */
    public int    visiblePickupCount;
    /**
     * Static and shared by all instances. computeVisible fills it without a bound check, so at
     * most 50 pickups may fall inside its enlarged view rectangle at one time.
     */
    public static Pickup[]
            visiblePickups = new Pickup[50];
    /**
     * A fixed pool of ten effects, allocated once in the constructor and kept across load and
     * unload. addEffect takes the first one whose state is 0.
     */
    public Effect[]        effects = new Effect[10];
    /**
     * One byte per tile index. A positive value makes the tile passes draw that tile through
     * tileSheet.drawSprite instead of through tileRenderer.
     */
    public byte[] tileFlags;
    public SpriteSheet tileSheet;
    public Scroller       scroller;
    /**
     * The constructor leaves this null, but drawBackground and drawForeground call it, so it must
     * be assigned before render runs.
     */
    public Collision      tileRenderer;
    /**
     * Each count below goes with the array after it. An array stays null when its count is 0, and
     * every loop is bounded by the count, so the null array is never touched.
     */
    public int floorCount;
    public Ground[]    floors;
    public int  wallCount;
    public Hit[] walls;
    public int  ledgeCount;
    public Ground[]       ledges;
    public int  barrierCount;
    public Hit[]       barriers;
    public int stairZoneCount;
    public Rect[]         stairZones;
    public int  hidingZoneCount;
    public Rect[]         hidingZones;
    public int  hazardZoneCount;
    public Rect[]         hazardZones;
    public int  blockerZoneCount;
    public Rect[]            blockerZones;
    public AnimatedSprite effectSprite;
    public Player2         hero;
    public Camera         camera;
    /**
     * -1 marks the first frame after enter, which makes update use a zero time delta.
     */
    public long        lastTime;
    /**
     * When true, drawHud redraws the static HUD frame and the ammo icons. drawHud clears it at the
     * end of each call.
     */
    public boolean       hudDirty;
    /**
     * Ten reusable slots. load creates any that are missing and unload sets them to null.
     */
    public TimedAction[]  timedActions = new TimedAction[10];
    /**
     * Set by updateEvents to the earliest start time among active mode 0 actions, or
     * Long.MAX_VALUE when there are none. drawEvents reads it afterwards.
     */
    public long eventTime;
    public int        kills;
    public int        headshots;
    public int        thirdStat;
    /**
     * Static image. render writes the redrawn tile regions into it through backdropGraphics, and
     * drawBackground draws it as the outdoor backdrop, so it must exist before the first load.
     */
    public static Image backdrop;
    public Graphics backdropGraphics = null;
    public boolean paused;
    /** Kept with a checkpoint by Snapshot. */
    public boolean levelFlag;

    /**
     * Draws every cell that overlaps one DrawRegion into the sprite sheet's pixel buffer, using
     * map pixel coordinates. The start row and column come from the region's first pixel and the
     * end ones from its last pixel, clamped to the map. A composite cell always draws its first
     * two dictionary layers and draws the third and fourth only when their frame is not 4095;
     * later layers draw over earlier ones. Every path returns false, and any exception is printed
     * and swallowed.
     */
    private boolean sweepCells(DrawRegion drawRegion) {
        try {
            int cellWidth = 32;
            int cellHeight = 32;
            int startColumn = drawRegion.x / cellWidth;
            // Uses the last covered pixel. A region with x 40 and width 64 ends at pixel 103, so
            // it spans columns 1 through 3.
            int endColumn = (drawRegion.x + drawRegion.width - 1) / cellWidth;
            int startRow = drawRegion.y / cellHeight;
            int endRow = (drawRegion.y + drawRegion.height - 1) / cellHeight;
            int mapColumns = this.width / cellWidth;
            int mapRows = this.height / cellHeight;

            // Clamping keeps a region that reaches past the map edge from indexing cells in the
            // next row or past the end of the array.
            if (endColumn >= mapColumns) {
                endColumn = mapColumns - 1;
            }
            if (endRow >= mapRows) {
                endRow = mapRows - 1;
            }

            int pixelY = startRow * cellHeight;
            // Offset of the first cell of startRow in the row-major cells array. It advances by
            // mapColumns for each row.
            int cellIndex = startRow * mapColumns;

            for (int row = startRow; row <= endRow; row++) {
                int pixelX = startColumn * cellWidth;
                int cellPos = cellIndex + startColumn;

                for (int col = startColumn; col <= endColumn; col++) {
                    short tile = this.cells[cellPos];
                    int frame;
                    int flip;

                    // Bit 12 marks a dictionary cell, whose low 12 bits index tileDefs instead of
                    // naming a frame directly.
                    if ((tile & 4096) != 0) {
                        int tileId = tile & 4095;
                        TileInfo tileInfo = this.tileDefs[tileId];
                        frame = tileInfo.first & 4095;
                        // The shift passes bit 14 and above as the flip argument. Because a short
                        // is sign-extended, a set bit 15 gives a negative value.
                        flip = tileInfo.first >> 14;
                        this.tileSheet.blitFrame(frame, pixelX, pixelY, flip, drawRegion);
                        frame = tileInfo.second & 4095;
                        flip = tileInfo.second >> 14;
                        this.tileSheet.blitFrame(frame, pixelX, pixelY, flip, drawRegion);
                        frame = tileInfo.third & 4095;
                        if (frame != 4095) {
                            flip = tileInfo.third >> 14;
                            this.tileSheet.blitFrame(frame, pixelX, pixelY, flip, drawRegion);
                        }
                        frame = tileInfo.fourth & 4095;
                        if (frame != 4095) {
                            flip = tileInfo.fourth >> 14;
                            this.tileSheet.blitFrame(frame, pixelX, pixelY, flip, drawRegion);
                        }
                    } else {
                        // A plain cell whose frame is 4095 is empty and draws nothing.
                        flip = tile >> 14;
                        frame = tile & 4095;
                        if (frame != 4095) {
                            this.tileSheet.blitFrame(frame, pixelX, pixelY, flip, drawRegion);
                        }
                    }

                    pixelX += cellWidth;
                    cellPos++;
                }

                cellIndex += mapColumns;
                pixelY += cellHeight;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Needs Game's camera, sheets and sheet types to be set up already, because it copies them
     * into fields. It sets every geometry array to null so that nothing from a previous state is
     * reachable before load, and sizes the scroller to the camera view.
     */
    public TileMap() {
        new DrawRegion();
        this.paused = false;
        this.floors = null;
        this.walls = null;
        this.ledges = null;
        this.barriers = null;
        this.stairZones = null;
        this.hidingZones = null;
        this.hazardZones = null;
        this.blockerZones = null;
        this.tileDefs = null;
        this.cells = null;
        this.camera = Game.camera;

        // The effect pool is created only here and is reused by every level this instance loads.
        for(int i = 0; i < 10; ++i) {
            this.effects[i] = new Effect();
        }

        this.tileFlags = Game.sheetTypes;
        this.tileSheet = Game.sheets[0];
        this.scroller = new Scroller(this.camera.width, this.camera.height);
        this.tileRenderer = null;
    }

    /**
     * Reads a level resource in a fixed order: size, tile dictionary, cells, entity layers,
     * floors, walls, ledges, barriers, and then the four zone lists. It then closes the stream,
     * creates the effect sprite, ranks the pickup colours and calls enter. All values are read as
     * shorts unless noted, so any change here has to match the file format byte for byte.
     */
    public final void load(String levelName) {
        // The Graphics for the static backdrop is fetched once and kept for the life of this map.
        if (this.backdropGraphics == null) {
            this.backdropGraphics = backdrop.getGraphics();
        }

        Game.openResource(levelName);
        this.width = Game.readShort();
        this.height = Game.readShort();
        // Integer division drops partial cells. A 640 by 480 map gives 20 times 15, which is 300
        // cells.
        int cellCount = this.width / 32 * (this.height / 32);
        this.tileDefCount = Game.readShort();
        this.tileDefs = new TileInfo[this.tileDefCount];

        int i;
        // Slots nulled by unload are recreated here. Existing ones are kept and are deactivated
        // later by enter.
        for(i = 0; i < 10; ++i) {
            if (this.timedActions[i] == null) {
                this.timedActions[i] = new TimedAction();
            }
        }

        for(i = 0; i < this.tileDefCount; ++i) {
            this.tileDefs[i] = new TileInfo();
            this.tileDefs[i].first = Game.readShort();
            this.tileDefs[i].second = Game.readShort();
            this.tileDefs[i].third = Game.readShort();
            this.tileDefs[i].fourth = Game.readShort();
        }

        this.cells = new short[cellCount];

        for(i = 0; i < cellCount; ++i) {
            this.cells[i] = Game.readShort();
        }

        this.layerCount = Game.readShort();

        for(int layer = 0; layer < this.layerCount; ++layer) {
            short size = Game.readShort();
            this.layerSizes[layer] = size;
            // An empty layer is stored as null. Every loop over layers is bounded by layerSizes,
            // so it never reads that row.
            if (this.layerSizes[layer] != 0) {
                this.layers[layer] = new Entity[size];
                Entity[] objects = this.layers[layer];

                for(int k = 0; k < size; ++k) {
                    // getObject reads the rest of the entity's record from the stream. It must
                    // consume exactly those bytes, or every later read would be shifted.
                    Entity entity = this.getObject(layer);
                    entity.init();
                    objects[k] = entity;
                }

                // The first entity in layer 0 is cast to Player2 and becomes hero. update, render
                // and the HUD all use hero, so every level needs an entity in layer 0.
                if (layer == 0) {
                    this.hero = (Player2)this.layers[0][0];
                }
            } else {
                this.layers[layer] = null;
            }
        }

        // Taken from layers 5 and 9 before the geometry is read, because each lever adds one wall
        // and each platform walker adds two floors and two walls to the arrays allocated below.
        int leverCount = this.layerSizes[5];
        int walkerCount = this.layerSizes[9];
        short floorsRead = Game.readShort();
        // each platform walker adds two floor sensors and two wall sensors
        this.floorCount = floorsRead + 2 * walkerCount;
        if (this.floorCount != 0) {
            this.floors = new Ground[this.floorCount];

            // Each floor record is three shorts: y, left and right.
            for(i = 0; i < floorsRead; ++i) {
                this.floors[i] = new Ground();
                this.floors[i].y = Game.readShort();
                this.floors[i].left = Game.readShort();
                this.floors[i].right = Game.readShort();
            }

            Entity[] walkers = this.layers[9];

            for(i = 0; i < walkerCount; ++i) {
                // Walker i owns floors[floorsRead + 2i] and floors[floorsRead + 2i + 1]. With 3
                // floors read and 2 walkers, the sensors take slots 3 to 6. findFloorBetween relies
                // on them coming last.
                this.floors[floorsRead + 2 * i] = new Ground();
                this.floors[floorsRead + 1 + 2 * i] = new Ground();
                ((PlatformWalker)walkers[i]).placeFootSensors(this.floors[floorsRead + 2 * i], this.floors[floorsRead + 1 + 2 * i]);
            }
        }

        short wallsRead = Game.readShort();
        // With 4 walls read, 2 levers and 1 walker, wallCount is 4 + 2 + 2 = 8. The lever walls
        // take slots 4 and 5, and the walker's side sensors take slots 6 and 7.
        this.wallCount = wallsRead + leverCount + 2 * walkerCount;
        if (this.wallCount != 0) {
            this.walls = new Hit[this.wallCount];

            for(i = 0; i < wallsRead; ++i) {
                this.walls[i] = new Hit();
                this.walls[i].x = Game.readShort();
                this.walls[i].top = Game.readShort();
                this.walls[i].bottom = Game.readShort();
            }

            Entity[] levers = this.layers[5];

            // Lever i owns walls[wallsRead + i], which lets its wall take part in every wall
            // query.
            for(i = 0; i < leverCount; ++i) {
                this.walls[i + wallsRead] = new Hit();
                ((Lever)levers[i]).attachWall(this.walls[i + wallsRead]);
            }

            Entity[] walkers = this.layers[9];

            // The walker sensor walls come after the lever walls. collidesWith tells a walker's
            // own two sensors apart by object identity, not by slot.
            for(i = 0; i < walkerCount; ++i) {
                this.walls[2 * i + wallsRead + leverCount] = new Hit();
                this.walls[2 * i + wallsRead + leverCount + 1] = new Hit();
                ((PlatformWalker)walkers[i]).placeSideSensors(this.walls[2 * i + wallsRead + leverCount], this.walls[2 * i + wallsRead + leverCount + 1]);
            }
        }

        // Ledges and barriers use the same three-short records as floors and walls. They are kept
        // in their own arrays, and none of the query methods in this class scans them.
        this.ledgeCount = Game.readShort();
        if (this.ledgeCount != 0) {
            this.ledges = new Ground[this.ledgeCount];

            for(i = 0; i < this.ledgeCount; ++i) {
                this.ledges[i] = new Ground();
                this.ledges[i].y = Game.readShort();
                this.ledges[i].left = Game.readShort();
                this.ledges[i].right = Game.readShort();
            }
        }

        this.barrierCount = Game.readShort();
        if (this.barrierCount != 0) {
            this.barriers = new Hit[this.barrierCount];

            for(i = 0; i < this.barrierCount; ++i) {
                this.barriers[i] = new Hit();
                this.barriers[i].x = Game.readShort();
                this.barriers[i].top = Game.readShort();
                this.barriers[i].bottom = Game.readShort();
            }
        }

        // The four zone lists are each read through Rect.read with their own tag byte, 0 to 3.
        this.stairZoneCount = Game.readShort();
        if (this.stairZoneCount != 0) {
            this.stairZones = new Rect[this.stairZoneCount];

            for(i = 0; i < this.stairZoneCount; ++i) {
                this.stairZones[i] = new Rect();
                this.stairZones[i].read((byte)0);
            }
        }

        this.hidingZoneCount = Game.readShort();
        if (this.hidingZoneCount != 0) {
            this.hidingZones = new Rect[this.hidingZoneCount];

            for(i = 0; i < this.hidingZoneCount; ++i) {
                this.hidingZones[i] = new Rect();
                this.hidingZones[i].read((byte)1);
            }
        }

        this.hazardZoneCount = Game.readShort();
        if (this.hazardZoneCount != 0) {
            this.hazardZones = new Rect[this.hazardZoneCount];

            for(i = 0; i < this.hazardZoneCount; ++i) {
                this.hazardZones[i] = new Rect();
                this.hazardZones[i].read((byte)2);
            }
        }

        this.blockerZoneCount = Game.readShort();
        if (this.blockerZoneCount != 0) {
            this.blockerZones = new Rect[this.blockerZoneCount];

            for(i = 0; i < this.blockerZoneCount; ++i) {
                this.blockerZones[i] = new Rect();
                this.blockerZones[i].read((byte)3);
            }
        }

        Game.closeResource();
        this.effectSprite = new AnimatedSprite(0, 0, (byte)0);
        // Must run after the layers are read, because it rewrites the kind of each pickup in layer
        // 3.
        this.assignSlots();
        System.gc();
        // A fresh load passes true; while a saved game is being restored it passes false, so
        // the checkpoint is restored. The flag is cleared afterwards so it applies to this load
        // only.
        this.enter(!Game.restoring);
        // Cleared after enter has used it, so the next load is a fresh start unless something sets
        // the flag again.
        Game.restoring = false;
    }

    /**
     * Releases the level's arrays for garbage collection. The counts and layerSizes keep their
     * values, so only load may follow; update, render or a query in between would reach null
     * arrays. The effect pool and hero are left as they are.
     */
    public final void unload() {
        int i;
        for(i = 0; i < 10; ++i) {
            this.timedActions[i] = null;
        }

        // Each dictionary entry is cleared before the array reference itself is dropped.
        for(i = 0; i < this.tileDefCount; ++i) {
            this.tileDefs[i] = null;
        }

        this.tileDefs = null;
        this.cells = null;

        // Rows of empty layers are already null, but their inner loop does not run because their
        // size is 0.
        for(i = 0; i < this.layerCount; ++i) {
            for(int k = 0; k < this.layerSizes[i]; ++k) {
                this.layers[i][k] = null;
            }

            this.layers[i] = null;
        }

        for(i = 0; i < this.floorCount; ++i) {
            this.floors[i] = null;
        }

        this.floors = null;

        for(i = 0; i < this.wallCount; ++i) {
            this.walls[i] = null;
        }

        this.walls = null;

        for(i = 0; i < this.ledgeCount; ++i) {
            this.ledges[i] = null;
        }

        this.ledges = null;

        for(i = 0; i < this.barrierCount; ++i) {
            this.barriers[i] = null;
        }

        this.barriers = null;

        for(i = 0; i < this.stairZoneCount; ++i) {
            this.stairZones[i] = null;
        }

        this.stairZones = null;

        for(i = 0; i < this.hidingZoneCount; ++i) {
            this.hidingZones[i] = null;
        }

        this.hidingZones = null;

        for(i = 0; i < this.hazardZoneCount; ++i) {
            this.hazardZones[i] = null;
        }

        this.hazardZones = null;

        for(i = 0; i < this.blockerZoneCount; ++i) {
            this.blockerZones[i] = null;
        }

        this.blockerZones = null;
        this.effectSprite = null;
        System.gc();
    }

    // Ranks the pickup kinds of the level and maps them onto colour slots 0..2.
    private void assignSlots() {
        // Finds the lowest and highest pickup kind and one middle kind, loads their colours into
        // slots 0 to 2, and renumbers each pickup's kind to its slot. With kinds 7, 3, 7, 5 the
        // result is lowest 3, middle 5 and highest 7, and the kinds become 1 ... actually 2, 0, 2,
        // 1. With only kinds 3 and 7, 7 moves to slot 1. With a single kind, only slot 0 is set. A
        // pickup whose kind is none of the three chosen keeps its original value.
        int count = this.layerSizes[3];
        // Sentinel for an empty pickup layer. If it survives the first loop, slot 0 is set to
        // zeros and no kinds change.
        int lowest = 9999999;
        int middle = -1;
        int highest = -1;

        Pickup pickup;
        int i;
        for(i = 0; i < count; ++i) {
            pickup = (Pickup)this.layers[3][i];
            if (lowest > pickup.kind) {
                lowest = pickup.kind;
            }

            if (highest < pickup.kind) {
                highest = pickup.kind;
            }
        }

        // When several kinds lie between the extremes, middle ends up as the last such kind in
        // layer order.
        for(i = 0; i < count; ++i) {
            pickup = (Pickup)this.layers[3][i];
            if (pickup.kind != lowest && pickup.kind != highest) {
                middle = pickup.kind;
            }
        }

        if (lowest == 9999999) {
            Game.setColorSlot((short)0, (short)0, (short)0, (short)0);
        } else {
            if (highest == lowest) {
                middle = -1;
                highest = -1;
            } else if (middle == -1) {
                middle = highest;
                highest = -1;
            }

            // pickupColors holds three entries per kind. Kind 3, for example, uses entries 9, 10
            // and 11 as the three colour arguments.
            Game.setColorSlot((short)0, Game.pickupColors[lowest * 3], Game.pickupColors[lowest * 3 + 1], Game.pickupColors[lowest * 3 + 2]);
            if (middle != -1) {
                Game.setColorSlot((short)1, Game.pickupColors[middle * 3], Game.pickupColors[middle * 3 + 1], Game.pickupColors[middle * 3 + 2]);
            }

            if (highest != -1) {
                Game.setColorSlot((short)2, Game.pickupColors[highest * 3], Game.pickupColors[highest * 3 + 1], Game.pickupColors[highest * 3 + 2]);
            }

            for(i = 0; i < count; ++i) {
                pickup = (Pickup)this.layers[3][i];
                if (pickup.kind == lowest) {
                    pickup.kind = 0;
                } else if (pickup.kind == middle) {
                    pickup.kind = 1;
                } else if (pickup.kind == highest) {
                    pickup.kind = 2;
                }
            }

        }
    }

    /**
     * There is only one effect sprite. A request is ignored while it is playing (state 1). update
     * sets it back to 0 when its animation finishes, which frees it for the next request.
     */
    public final void spawnEffect(int x, int y, int animation, byte flags) {
        if (this.effectSprite.state == 0) {
            this.effectSprite.sheet = Game.sheets[5];
            this.effectSprite.animations = Game.objectAnimations;
            this.effectSprite.state = 1;
            this.effectSprite.posX = x;
            this.effectSprite.posY = y;
            this.effectSprite.facing = flags;
            this.effectSprite.setAnim(animation);
        }
    }

    /**
     * Builds a plain decoration sprite on sheet 5 with the shared object animations. startAnim is
     * only stored here, not applied.
     */
    private static AnimatedSprite createSprite(short x, short y, byte facing, byte startAnim) {
        AnimatedSprite sprite = new AnimatedSprite(x, y, facing);
        sprite.animations = Game.objectAnimations;
        sprite.sheet = Game.sheets[5];
        sprite.startAnim = startAnim;
        return sprite;
    }

    /**
     * Every entity record starts with x and y as shorts and a facing byte, followed by extra
     * fields that depend on the layer. A layer number outside 0 to 17 returns null, and load would
     * then call init on it, so the file format must not use those numbers.
     */
    private Entity getObject(int layer) {
        short x = Game.readShort();
        short y = Game.readShort();
        byte facing = Game.readByte();
        switch(layer) {
            case 0:
                // The player record carries one extra boolean after the common fields.
                boolean showsBackdrop = Game.readBoolean();
                return new Player2(x, y, facing, showsBackdrop);
            case 1:
                EnemyActor enemyActor = new EnemyActor(x, y, facing);
                enemyActor.readSetup();
                return enemyActor;
            case 2:
                // A gate record carries two animation bytes: a start animation and a wake
                // animation.
                byte startAnim = Game.readByte();
                byte wakeAnim = Game.readByte();
                return new Gate(x, y, facing, startAnim, wakeAnim);
            case 3:
                Pickup pickup;
                (pickup = new Pickup(x, y, facing)).read();
                return pickup;
            case 4:
                // The extra byte is added to 5 to choose the start animation.
                return createSprite(x, y, facing, (byte)(5 + Game.readByte()));
            case 5:
                return new Lever(x, y, facing);
            case 6:
                Patroller patroller;
                (patroller = new Patroller(x, y, facing)).readState();
                return patroller;
            case 7:
                Trigger trigger;
                (trigger = new Trigger(x, y, facing)).readFrom();
                return trigger;
            case 8:
                return createSprite(x, y, facing, (byte)10);
            case 9:
                return new PlatformWalker(x, y, facing);
            case 10:
                TargetMover targetMover;
                (targetMover = new TargetMover(x, y, facing)).readFlags();
                return targetMover;
            case 11:
                return createSprite(x, y, facing, (byte)12);
            case 12:
                return new Minion(x, y, facing);
            case 13:
                // A lift record adds its top and bottom y as shorts and a message byte.
                short topY = Game.readShort();
                short bottomY = Game.readShort();
                byte lockedMessage = Game.readByte();
                return new Lift(x, y, facing, topY, bottomY, lockedMessage);
            case 14:
                return createSprite(x, y, facing, (byte)15);
            case 15:
                WaitState chute;
                (chute = new WaitState(x, y, facing)).load();
                return chute;
            case 16:
                return createSprite(x, y, facing, (byte)18);
            case 17:
                return new Ambush(x, y, facing);
            default:
                return null;
        }
    }

    /**
     * Resets every entity and timed action and restarts the frame timer. true starts a run: the checkpoint
     * is cleared and elapsed time and the three stats are zeroed unless Game.state is 4, 0 or 18.
     * false restores the checkpoint instead.
     */
    public final void enter(boolean freshStart) {
        this.scroller.dirty = true;
        // Together with the frame timer reset, this makes the first update after enter use a zero
        // delta.
        this.lastTime = -1L;
        Game.resetFrameTimer();
        this.hudDirty = true;

        int layer;
        int i;
        for(layer = 0; layer < this.layerCount; ++layer) {
            int count = this.layerSizes[layer];
            Entity[] objArray = this.layers[layer];

            for(i = 0; i < count; ++i) {
                // Resets every entity, including those in levels restored from a checkpoint. Null
                // rows are skipped because their size is 0.
                objArray[i].reset();
            }
        }

        for(i = 0; i < 10; ++i) {
            this.timedActions[i].deactivate();
        }

        Game.transition.reset();
        if (freshStart) {
            // In states 4, 0 and 18, a fresh start still resets the entities but keeps the
            // checkpoint, the elapsed time and the three stats.
            if (Game.state != 4 && Game.state != 0 && Game.state != 18) {
                Game.checkpoint.reset();
                Game.elapsed = 0L;
                this.kills = 0;
                this.headshots = 0;
                this.thirdStat = 0;
                return;
            }
        } else {
            Game.checkpoint.restore();
        }

    }

    /**
     * Only sets scroller.dirty, just as enter does. It does not change the paused field.
     */
    public final void pause() {
        this.scroller.dirty = true;
    }

    /**
     * No null check is needed: a null row has a size of 0, so the loop body never runs for it.
     */
    private void updateLayer(int layer, long deltaTime) {
        int entityCount = this.layerSizes[layer];
        Entity[] entityArray = this.layers[layer];

        for(int i = 0; i < entityCount; ++i) {
            entityArray[i].update(deltaTime);
        }

    }

    /**
     * Checks run in this order. Hero state 13 and animation 25 are exempt from everything.
     * Touching any hazard zone calls takeHit(3) once and stops. State 3 up to frame 6 is exempt
     * from the layer 14 obstacles. Each overlapping obstacle then calls takeHit(4), so two
     * overlapping obstacles hit twice in one frame.
     */
    private void checkHazards() {
        if (this.hero.state == 13) {
            return;
        }

        int left = this.hero.bounds.left;
        int top = this.hero.bounds.top;
        int right = this.hero.bounds.right;
        int bottom = this.hero.bounds.bottom;
        if (this.hero.currentAnim == 25) {
            return;
        }

        for(int i = 0; i < this.hazardZoneCount; ++i) {
            if (this.hazardZones[i].intersects(left, top, right, bottom)) {
                this.hero.takeHit(3);
                return;
            }
        }

        if (this.hero.state == 3 && this.hero.frameIndex <= 6) {
            return;
        }

        int count = this.layerSizes[14];
        Entity[] obstacles = this.layers[14];

        for(int j = 0; j < count; ++j) {
            Entity obstacle = obstacles[j];
            // The obstacle box spans posX ± 12 and posY - 14 to posY. An obstacle at (100, 200)
            // covers x 88 to 112 and y 186 to 200.
            if (obstacle.posX - 12 <= right && obstacle.posX + 12 >= left && obstacle.posY - 14 <= bottom && obstacle.posY >= top) {
                this.hero.takeHit(4);
            }
        }
    }

    public final void update() {
        long timeDelta = 0L;
        long currTime = Game.now();
        if (this.lastTime != -1L) {
            timeDelta = currTime - this.lastTime;
        }

        // Elapsed time counts only deltas under 128 ms, outside state 4, with no transition
        // running and the hero not in state 13. A 200 ms stall therefore adds nothing.
        if (timeDelta < 128L && Game.state != 4 && !Game.transition.isActive() && this.hero.state != 13) {
            Game.elapsed += timeDelta;
        }

        int nextState;
        // Key mask 16384 in state 1 either finishes an active transition or redraws a frame
        // without sprites and returns without advancing anything. It falls through only when the
        // hero is in state 13, after the key is released.
        if (Game.isKeyDown(16384) && Game.state == 1) {
            if (Game.transition.isActive() && Game.isKeyDown(16384)) {
                Game.releaseKey(16384);
                Game.transition.close();
                // The next state is the transition target plus 7. Target 3 gives state 10 and
                // restores the checkpoint through enter(false); target 7 gives state 14, which
                // skips enter.
                nextState = Game.transition.target + 7;
                if (nextState != 14) {
                    this.enter(false);
                }

                LevelExit.prepare();
                Game.transition.start(nextState);
                Game.redraw();
                return;
            }

            if (this.hero.state != 13 || !Game.isKeyDown(16384)) {
                this.pause();
                this.render(false);
                Game.flushScreen();
                return;
            }

            Game.releaseKey(16384);
        }

        // While paused, no entities update and lastTime is not advanced. The first frame after
        // pausing therefore gets the whole paused span as its delta, which the 128 ms rule keeps
        // out of elapsed.
        if (this.paused) {
            if (Game.transition.isActive()) {
                Game.releaseKey(16384);
                Game.transition.close();
                nextState = Game.transition.target + 7;
                if (nextState != 14) {
                    this.enter(false);
                }

                LevelExit.prepare();
                Game.transition.start(nextState);
                Game.redraw();
            }

            this.pause();
            // The camera is moved down 32 pixels only for this render and then moved back, so
            // camera.y is unchanged after the frame.
            this.camera.y += 32;
            this.render(false);
            this.camera.y -= 32;
            Game.flushScreen();
        } else {
            // Events, effects and the trigger layer 7 run first. A win (hero state 21) is then
            // handled before the hero or any other layer moves.
            this.lastTime = currTime;
            this.updateEvents(timeDelta);
            this.updateEffects(timeDelta);
            this.updateLayer(7, timeDelta);
            if (this.hero.state == 21) {
                Game.score = Game.computeScore(Game.elapsed, this.kills, this.headshots, this.thirdStat);
                // Keeps the best score for each level.
                if (Game.scores[Game.level] < Game.score) {
                    Game.scores[Game.level] = Game.score;
                }

                ++Game.level;
                // Levels run from 0 to 5. Finishing level 2 makes it 3, raises unlockedLevels to
                // at least 4 and switches to state 6. Finishing the sixth level sets the level to
                // -1 and the state to 12.
                if (Game.level < 6) {
                    if (Game.unlockedLevels < Game.level + 1) {
                        Game.unlockedLevels = Game.level + 1;
                    }

                    Game.state = 6;
                    Game.stateChanged = true;
                    Game.stateTime = Game.now();
                    // Clearing saved stops the next level from restoring this level's checkpoint.
                    Game.checkpoint.saved = false;
                    return;
                }

                Game.level = -1;
                Game.restoring = false;
                Game.playing = false;
                Game.state = 12;
            } else {
                this.checkHazards();
                this.updateLayer(0, timeDelta);

                int actionIndex = 0;

                // Finds the first active timed action in mode 1. If there is none, actionIndex
                // ends at 10.
                while(actionIndex < 10 && (!this.timedActions[actionIndex].active || this.timedActions[actionIndex].mode != 1)) {
                    ++actionIndex;
                }

                // enemies (layer 1) stay frozen while a type 1 timed action runs
                boolean blocking = actionIndex < 10;

                for(int layer = 1; layer < this.layerCount; ++layer) {
                    // Layer 7 is skipped because it already ran this frame. Layer 1 runs only with
                    // no blocking action and either state 4, transition mode 0, or transition
                    // progress of 20 or more. With progress 10 in another mode, the enemies wait.
                    if (layer != 7 && (layer != 1 || !blocking && (Game.state == 4 || Game.transition.mode == 0 || Game.transition.progress >= 20))) {
                        this.updateLayer(layer, timeDelta);
                    }
                }

                if (this.effectSprite.state == 1) {
                    this.effectSprite.animate(this.effectSprite.currentAnim, timeDelta);
                    if (this.effectSprite.isFinished()) {
                        this.effectSprite.state = 0;
                    }
                }

                // The camera follows the hero before it updates, and computeVisible runs after
                // that, so the pickup list matches the new view for the next render.
                if (!this.camera.frozen) {
                    this.camera.follow(this.hero, false);
                }

                this.camera.update();
                this.computeVisible();
                Game.endFrame();
            }
        }
    }

    /**
     * Runs the main draw of every entity in a layer. An empty layer returns before its row is
     * read, because that row may be null.
     */
    private void drawLayerFront(int layer, Camera viewport) {
        int count;
        if ((count = this.layerSizes[layer]) == 0) {
            return;
        }

        Entity[] objects = this.layers[layer];

        for(int i = 0; i < count; ++i) {
            objects[i].draw(viewport);
        }

    }

    /**
     * Second pass that calls drawOver. render uses it for layers 1 and 5 after the hero, so those
     * parts appear above it.
     */
    private void drawLayerOver(int layer, Camera viewport) {
        int count;
        if ((count = this.layerSizes[layer]) == 0) {
            return;
        }

        Entity[] objects = this.layers[layer];

        for(int i = 0; i < count; ++i) {
            objects[i].drawOver(viewport);
        }

    }

    public final int getState() {
        return this.hero.state;
    }

    /**
     * Frame 0 of the HUD sheet is drawn only when hudDirty is set. The bottom strip, status image
     * and counter are drawn each time the HUD is showing. Otherwise a black 28-pixel band fills
     * the HUD area.
     */
    private void drawHud(Camera viewport) {
        SpriteSheet hudSheet = Game.sheets[10];
        if (this.hudDirty) {
            hudSheet.drawFrameAt(0, 0, 0, 0, viewport, true);
        }

        if (!Game.hudHidden && Game.state != 8 && Game.state != 6 && Game.state != 12) {
            hudSheet.drawFrameAt(1, 0, Game.screenHeight - 28, 0, viewport, true);
            int clipX = Game.graphics.getClipX();
            int clipY = Game.graphics.getClipY();
            int clipWidth = Game.graphics.getClipWidth();
            int clipHeight = Game.graphics.getClipHeight();
            int imageWidth = Game.statusImage.getWidth();
            int imageHeight = Game.statusImage.getHeight();
            if (this.hero.state != 19 && this.hero.state != 20) {
                // The clip is a band half the status image's height, with its top 20 pixels above
                // the bottom of the screen. Drawing the image half its height higher shows the
                // lower half of the image. States 19 and 20 draw it at the band's top, which shows
                // the upper half. Anchor 20 is the MIDP value TOP | LEFT.
                Game.graphics.clipRect(5, Game.screenHeight - 20, imageWidth, imageHeight / 2);
                Game.graphics.drawImage(Game.statusImage, 5, Game.screenHeight - 20 - imageHeight / 2, 20);
            } else {
                Game.graphics.clipRect(5, Game.screenHeight - 20, imageWidth, imageHeight / 2);
                Game.graphics.drawImage(Game.statusImage, 5, Game.screenHeight - 20, 20);
            }

            // Restores the clip saved above, so the band does not limit later drawing.
            Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Counter frames 0 and 1 are not drawn. Higher frames are placed 12 + frame pixels
            // from the right edge.
            if (Game.counterFrame > 1) {
                hudSheet.drawFrameAt(Game.counterFrame, Game.screenWidth - (12 + Game.counterFrame), Game.screenHeight - 28 + 7, 0, viewport, true);
            }
        } else {
            Game.graphics.setColor(0, 0, 0);
            Game.graphics.fillRect(0, 60 + Game.viewHeight, Game.screenWidth, 28);
        }

        if (Game.state != 6 && this.hero.state != 13 && Game.state != 8 && Game.state != 12 && !Game.hudHidden) {
            if (this.hudDirty) {
                SpriteSheet iconSheet = Game.sheets[5];
                // Items 0 to 2 show one icon (frame 5 + item) per unit of ammo, starting at x 55
                // and spaced by the frame width plus 1. The item icon, frame 2 + item, goes at
                // (82, 15). Other items show no icons.
                if (this.hero.selectedItem < 3) {
                    for(int i = 0; i < this.hero.ammo[this.hero.selectedItem]; ++i) {
                        int frame = 5 + this.hero.selectedItem;
                        iconSheet.drawFrameAt(frame, 55 + i * (iconSheet.widths[frame] + 1), 30, 0, viewport, true);
                    }

                    iconSheet.drawFrameAt(2 + this.hero.selectedItem, 82, 15, 0, viewport, true);
                }
            }

            if (Game.state != 4) {
                drawElapsedTime();
            }
        }

        this.hudDirty = false;
    }

    /**
     * With withSprites false, pickups are left out of the redrawn tile regions. update uses this
     * for the paused frames.
     */
    public final void render(boolean withSprites) {
        // On level 0, an active transition is finished here instead of drawing a frame. It follows
        // the same target + 7 rule as update but skips LevelExit.prepare.
        if (Game.level == 0 && Game.transition.isActive()) {
            Game.transition.close();
            int nextScreen = Game.transition.target + 7;
            if (nextScreen != 14) {
                this.enter(false);
            }

            Game.transition.start(nextScreen);
            Game.redraw();
        } else {
            // For each region the scroller reports, the buffer is cleared, the tiles are drawn,
            // the pickups are optionally blended in, and the palette is applied. The result is
            // then copied into the backdrop image at the region's screen position, with a scan
            // length equal to the region width and no alpha.
            this.scroller.scrollTo(this.camera.x, this.camera.y);

            for(int i = 0; i < this.scroller.regionCount; ++i) {
                DrawRegion region = this.scroller.regions[i];
                SpriteSheet.clearBuffer(region);
                this.sweepCells(region);
                if (withSprites) {
                    this.drawVisibleSprites(region);
                }

                SpriteSheet.applyPalette(region);
                this.backdropGraphics.drawRGB(SpriteSheet.pixelBuffer, 0, region.width, region.screenX, region.screenY, region.width, region.height, false);
            }

            Game.graphics.setClip(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
            this.drawBackground(Game.graphics);
            // Set again after drawBackground so that the entity layers are clipped to the camera
            // view.
            Game.graphics.setClip(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
            // This order decides what overlaps what: the hero (layer 0) comes late and layers 8,
            // 14 and 11 come last. In state 6, layers 12, 1 and 0 are left out. Pickups are not
            // drawn here because they are blended into the tile regions.
            this.drawLayerFront(6, this.camera);
            this.drawLayerFront(15, this.camera);
            this.drawLayerFront(4, this.camera);
            this.drawLayerFront(10, this.camera);
            this.drawLayerFront(17, this.camera);
            if (Game.state != 6) {
                this.drawLayerFront(12, this.camera);
            }

            this.drawLayerFront(13, this.camera);
            this.drawLayerFront(16, this.camera);
            this.drawLayerFront(5, this.camera);
            if (Game.state != 6) {
                this.drawLayerFront(1, this.camera);
            }

            this.drawLayerFront(9, this.camera);
            this.drawLayerFront(2, this.camera);
            if (Game.state != 6) {
                this.drawLayerFront(0, this.camera);
            }

            if (Game.state != 6) {
                this.drawLayerOver(1, this.camera);
            }

            this.hero.deathEffect.draw(this.camera);
            if (this.effectSprite.state != 0) {
                this.effectSprite.draw(this.camera);
            }

            this.drawLayerOver(5, this.camera);
            this.drawLayerFront(8, this.camera);
            this.drawLayerFront(14, this.camera);
            this.drawLayerFront(11, this.camera);
            // Cheat 2 overlays the collision geometry and each entity's debug drawing.
            if (Game.isCheatOn(2)) {
                this.drawDebugLines();
            }

            this.drawEffects(this.camera);
            this.drawForeground(Game.graphics);
            // The full-screen clip lets the cursor, the scrolling text and the HUD draw outside
            // the camera view.
            Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this.hero.state == 19 || this.hero.state == 20) {
                Game.cursor.draw(this.camera);
            }

            // The text band is fontHeight + 10 pixels tall and ends at the top of the 28-pixel HUD
            // strip.
            int textTop = Game.screenHeight - 28 - EA_MoHA_MIDlet.fontHeight - 2 - 8;
            EA_MoHA_MIDlet.drawScrollText(Game.graphics, 0, textTop, Game.screenWidth, EA_MoHA_MIDlet.fontHeight + 2 + 8);
            this.drawHud(this.camera);
            if (!Game.hudHidden) {
                this.drawEvents(this.camera);
            }

            if (Game.transition.isActive() && Game.state == 1) {
                Game.setColor(0, 0, 0);
                // The top bar grows down from y 60 by progress pixels, and the bottom bar starts
                // progress pixels above the end of the view. At progress 20, the top bar covers y
                // 60 to 80.
                Game.fillRect(0, 60, Game.screenWidth, Game.transition.progress);
                Game.fillRect(0, 60 + Game.viewHeight - Game.transition.progress, Game.screenWidth, 60 + Game.transition.progress);
                Game.drawSoftKeys(-1, 116);
            }

            // The fade counter is advanced once per rendered frame while the condition holds, so it
            // grows with the frame count rather than with time.
            if (this.hero.currentAnim == 16 && this.hero.frameIndex >= 1 || this.hero.currentAnim == 36 && this.hero.frameIndex > 20 || this.hero.currentAnim == 35 && this.hero.isFinished()) {
                advanceFadeCounter();
            }

        }
    }

    /**
     * Returns the floor at or below y whose span contains x and whose distance floor.y - y is
     * smallest. With y 100 and floors at 120 and 110, it picks 110. Ties keep the earlier floor.
     * Walker foot sensors are included, unlike in findFloorBetween. Returns null when no floor
     * matches.
     */
    public final Ground findFloorBelow(int x, int y) {
        Ground closest = null;
        int bestDistance = 999999999;

        for(int i = 0; i < this.floorCount; ++i) {
            Ground floor = this.floors[i];
            int distance;
            if (y <= floor.y
                    && floor.left <= x
                    && x <= floor.right
                    && (distance = floor.y - y) < bestDistance) {
                bestDistance = distance;
                closest = floor;
            }
        }

        return closest;
    }

    /**
     * Mask bit 2 tests the floors first and returns an index into floors. Mask bit 1 then tests
     * the walls and returns an index into walls. With mask 3, a floor hit wins and the caller gets
     * a floor index. Returns -1 when nothing overlaps or the mask has neither bit.
     */
    public final int findOverlap(Rect rect, int mask) {
        if ((mask & 2) != 0) {
            for(int i = 0; i < this.floorCount; ++i) {
                Ground floor = this.floors[i];
                if (rect.top <= floor.y
                        && floor.y <= rect.bottom
                        && rect.left <= floor.right
                        && floor.left <= rect.right) {
                    return i;
                }
            }
        }

        if ((mask & 1) != 0) {
            for(int i = 0; i < this.wallCount; ++i) {
                Hit wall = this.walls[i];
                if (rect.left <= wall.x
                        && wall.x <= rect.right
                        && rect.top <= wall.bottom
                        && wall.top <= rect.bottom) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * True when any wall, including lever walls and walker sensors, has its x within left to right
     * and spans y. Edges count as touching.
     */
    public final boolean isSolidAt(int left, int right, int y) {
        for(int i = 0; i < this.wallCount; ++i) {
            Hit wall = this.walls[i];
            if (left <= wall.x
                    && wall.x <= right
                    && wall.top <= y
                    && y <= wall.bottom) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports a wall hit for any wall other than the walker's own two sensors, and a hit for any
     * blocker zone that intersects rect. For hazard zones it tests the walker's fixed box instead
     * of rect: x ± 15 and 24 pixels up from posY. A new Rect is built for each hazard zone on
     * every call.
     */
    public final boolean collidesWith(Rect rect, PlatformWalker walker) {
        for(int i = 0; i < this.wallCount; ++i) {
            Hit wall;
            if ((wall = this.walls[i]) != walker.leftSensor
                    && wall != walker.rightSensor
                    && rect.left <= wall.x
                    && wall.x <= rect.right
                    && wall.top <= rect.bottom
                    && rect.top <= wall.bottom) {
                return true;
            }
        }

        for(int i = 0; i < this.blockerZoneCount; ++i) {
            if (this.blockerZones[i].intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                return true;
            }
        }

        for(int i = 0; i < this.hazardZoneCount; ++i) {
            Rect zone = this.hazardZones[i];
            Rect walkerBox = new Rect(walker.posX - 15, walker.posY - 24, walker.posX + 15, walker.posY);
            if (walkerBox.intersects(zone.left, zone.top, zone.right, zone.bottom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Among the walls inside left to right that span y, fromRight picks the one closest to right
     * and otherwise the one closest to left. With left 0, right 100 and walls at 30 and 80,
     * fromRight gives 80 (distance 20) and the other case gives 30. Returns null when none match.
     */
    public final Hit findWallAt(int y, int left, int right, boolean fromRight) {
        Hit closest = null;
        int bestDistance = 999999999;

        for(int i = 0; i < this.wallCount; ++i) {
            Hit wall = this.walls[i];
            if (left <= wall.x
                    && wall.x <= right
                    && wall.top <= y
                    && y <= wall.bottom) {
                int far = fromRight ? right : wall.x;
                int near = fromRight ? wall.x : left;
                int distance;
                if ((distance = far - near) < bestDistance) {
                    bestDistance = distance;
                    closest = wall;
                }
            }
        }

        return closest;
    }

    /**
     * Among the floors with y between top and bottom whose span contains x, fromBottom picks the
     * one closest to bottom and otherwise the one closest to top. With top 0, bottom 50 and floors
     * at 10 and 40, the results are 40 and 10.
     */
    public final Ground findFloorBetween(int x, int top, int bottom, boolean fromBottom) {
        Ground closest = null;
        int bestDistance = 999999999;
        // walker foot sensors sit at the end of the floor list and are skipped
        int staticFloors = this.floorCount - this.layerSizes[9] * 2;

        for(int i = 0; i < staticFloors; ++i) {
            Ground floor = this.floors[i];
            if (top <= floor.y
                    && floor.y <= bottom
                    && floor.left <= x
                    && x <= floor.right) {
                int far = fromBottom ? bottom : floor.y;
                int near = fromBottom ? floor.y : top;
                int distance;
                if ((distance = far - near) < bestDistance) {
                    bestDistance = distance;
                    closest = floor;
                }
            }
        }

        return closest;
    }

    public final boolean isLineBlocked(int x1, int y1, int x2, int y2, int hintX, int hintY) {
        int floorHit = this.sweepFloors(x1, y1, x2, y2);
        int wallHit = this.sweepWalls(x1, y1, x2, y2);
        // Both sweeps return 327680 (5 << 16) when nothing is hit. Any real crossing is a fraction
        // of at most 65536, so the line is blocked when either sweep finds a crossing.
        int nearest = floorHit < wallHit ? floorHit : wallHit;
        return nearest != 327680;
    }

    // Returns the 16.16 fraction along the segment where it first crosses a floor, or 327680 if none.
    private int sweepFloors(int x1, int y1, int x2, int y2) {
        boolean reversed = false;
        int swap;
        // The endpoints are ordered so that y1 <= y2. reversed remembers the swap, so the fraction
        // can be measured from the caller's starting point again.
        if (y1 > y2) {
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = x1;
            x1 = x2;
            x2 = swap;
            reversed = true;
        }

        int minX;
        int maxX;
        if (x1 <= x2) {
            minX = x1;
            maxX = x2;
        } else {
            minX = x2;
            maxX = x1;
        }

        int best = 327680;

        for(int i = 0; i < this.floorCount; ++i) {
            Ground floor = this.floors[i];
            int floorY = floor.y;
            if (floorY >= y1
                    && floorY <= y2
                    && (y1 != y2 || floorY != y1)
                    && floor.left <= maxX
                    && floor.right >= minX) {
                // crossing is the segment's x at floorY, multiplied by y2 - y1 so no division is
                // needed. For the segment (0,0)-(40,20) and a floor at y 10 from 15 to 30:
                // crossing = 400, which lies between 300 and 600, and the fraction is (10 << 16) /
                // 20 = 32768, the halfway point. The products must fit in an int.
                int crossing = x2 * (floorY - y1) + x1 * (y2 - floorY);
                if (floor.left * (y2 - y1) <= crossing && crossing <= floor.right * (y2 - y1)) {
                    int fraction = (floorY - y1 << 16) / (y2 - y1);
                    if (reversed) {
                        fraction = 65536 - fraction;
                    }

                    if (fraction < best) {
                        best = fraction;
                    }
                }
            }
        }

        return best;
    }

    // Returns the 16.16 fraction along the segment where it first crosses a wall, or 327680 if none.
    private int sweepWalls(int x1, int y1, int x2, int y2) {
        boolean reversed = false;
        int swap;
        // The endpoints are ordered so that x1 <= x2. A vertical segment is excluded just below,
        // which also keeps the division below from dividing by zero.
        if (x1 > x2) {
            swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            reversed = true;
        }

        int minY;
        int maxY;
        if (y1 <= y2) {
            minY = y1;
            maxY = y2;
        } else {
            minY = y2;
            maxY = y1;
        }

        int best = 327680;

        for(int i = 0; i < this.wallCount; ++i) {
            Hit wall = this.walls[i];
            int wallX = wall.x;
            if (wallX >= x1
                    && wallX <= x2
                    && (x1 != x2 || wallX != x1)
                    && wall.top <= maxY
                    && wall.bottom >= minY) {
                // Same scheme as sweepFloors with the axes exchanged: crossing is the segment's y at
                // wallX times (x2 - x1), and the span check scales wall.top and wall.bottom to
                // match.
                int crossing = y2 * (wallX - x1) + y1 * (x2 - wallX);
                if (wall.top * (x2 - x1) <= crossing && crossing <= wall.bottom * (x2 - x1)) {
                    // For the segment (0,0)-(20,10) and a wall at x 5, the fraction is (5 << 16) /
                    // 20 = 16384, a quarter of the way. If the endpoints were swapped, it becomes
                    // 65536 - 16384.
                    int fraction = (wallX - x1 << 16) / (x2 - x1);
                    if (reversed) {
                        fraction = 65536 - fraction;
                    }

                    if (fraction < best) {
                        best = fraction;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Draws in red and converts map coordinates to camera-relative ones by subtracting camera.x
     * and camera.y. The walls include lever walls and walker sensors.
     */
    private void drawDebugLines() {
        Game.setColor(255, 0, 0);

        int i;
        for(i = 0; i < this.floorCount; ++i) {
            Ground floor;
            Game.drawLine((floor = this.floors[i]).left - this.camera.x, floor.y - this.camera.y, floor.right - this.camera.x, floor.y - this.camera.y);
        }

        for(i = 0; i < this.wallCount; ++i) {
            Hit wall;
            Game.drawLine((wall = this.walls[i]).x - this.camera.x, wall.top - this.camera.y, wall.x - this.camera.x, wall.bottom - this.camera.y);
        }

        for(i = 0; i < this.layerCount; ++i) {
            int count = this.layerSizes[i];
            Entity[] objects = this.layers[i];

            for(int k = 0; k < count; ++k) {
                objects[k].drawDebug(this.camera);
            }
        }

    }

    /**
     * Static. It hands the trigger straight to the checkpoint's save.
     */
    public static void addEvent(Trigger event) {
        Game.checkpoint.save(event);
    }

    /**
     * Starts the first idle effect, the one whose state is 0. When all ten are busy, the request
     * is dropped.
     */
    public final void addEffect(int x, int y) {
        for(int i = 0; i < 10; ++i) {
            Effect effect = this.effects[i];
            if (effect.state == 0) {
                effect.start(x, y);
                return;
            }
        }

    }

    /**
     * Updates every slot, whatever its state.
     */
    private void updateEffects(long deltaTime) {
        for(int i = 0; i < 10; ++i) {
            this.effects[i].update(deltaTime);
        }

    }

    private void drawEffects(Camera viewport) {
        for(int i = 0; i < 10; ++i) {
            this.effects[i].draw(viewport);
        }

    }

    /**
     * Only the first trigger of type 7 in layer 7 decides: the level is complete when that
     * trigger's state is 2. Without any type 7 trigger, the result is false.
     */
    public final boolean isLevelComplete() {
        int count = this.layerSizes[7];

        for(int i = 0; i < count; ++i) {
            Trigger trigger;
            if ((trigger = (Trigger)this.layers[7][i]).type == 7) {
                if (trigger.state == 2) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Activates the first inactive slot. When all ten are active, the event is dropped.
     */
    public final void queueEvent(int type, int value, int kind, int code, int duration) {
        for(int i = 0; i < 10; ++i) {
            if (!this.timedActions[i].active) {
                this.timedActions[i].activate(type, value, kind, code, duration);
                return;
            }
        }

    }

    /**
     * Type 0 actions run only when their time equals eventTime, the earliest queued, while all
     * other active types run every frame. drawEvents reuses this eventTime, so it must follow this
     * call.
     */
    private void updateEvents(long deltaTime) {
        this.eventTime = Long.MAX_VALUE;

        int i;
        for(i = 0; i < 10; ++i) {
            // Start times 500, 200 and 200 give an eventTime of 200, and both actions at 200 then
            // run together. Those at 500 wait until the earlier ones become inactive.
            if (this.timedActions[i].active && this.timedActions[i].mode == 0 && this.eventTime >= this.timedActions[i].startTime) {
                this.eventTime = this.timedActions[i].startTime;
            }
        }

        for(i = 0; i < 10; ++i) {
            if (this.timedActions[i].active && (this.timedActions[i].mode != 0 || this.timedActions[i].startTime == this.eventTime)) {
                this.timedActions[i].update(deltaTime);
            }
        }

    }

    /**
     * Uses the same filter as updateEvents, so a mode 0 action is drawn only while its start time
     * is the current eventTime.
     */
    private void drawEvents(Camera viewport) {
        for(int i = 0; i < 10; ++i) {
            if (this.timedActions[i].active && (this.timedActions[i].mode != 0 || this.timedActions[i].startTime == this.eventTime)) {
                this.timedActions[i].render(viewport);
            }
        }

    }

    /**
     * Adds 16 each time render finds the hero in one of the listed animation states.
     */
    private static void advanceFadeCounter() {
        Game.fadeCounter += 16;
    }

    /**
     * formatTime fills Game.timeText. Characters 0, 1, 3 and 4 are drawn one by one at fixed x
     * positions with a top-left anchor; character 2 is not drawn.
     */
    private static void drawElapsedTime() {
        Game.textWrapper.setLayout((byte)1, 0);
        Game.formatTime(Game.elapsed);
        Game.graphics.setColor(231, 211, 132);
        Game.graphics.drawChar(Game.timeText.charAt(0), 87, Game.screenHeight - 28 + 5 + 2, 20);
        Game.graphics.drawChar(Game.timeText.charAt(1), 103, Game.screenHeight - 28 + 5 + 2, 20);
        Game.graphics.drawChar(Game.timeText.charAt(3), 128, Game.screenHeight - 28 + 5 + 2, 20);
        Game.graphics.drawChar(Game.timeText.charAt(4), 144, Game.screenHeight - 28 + 5 + 2, 20);
    }

    /**
     * Collects the pickups that overlap the view, enlarged by half a screen width to each side, a
     * quarter of the view height above, and a quarter plus 16 pixels below. With camera.x 320 and
     * a screen width of 240, the horizontal range is 200 to 680. Each pickup's box comes from its
     * frame size on sheet 1.
     */
    private void computeVisible() {
        int left = this.camera.x - Game.screenWidth / 2;
        int top = this.camera.y - Game.viewHeight / 4;
        int right = this.camera.x + Game.screenWidth + Game.screenWidth / 2;
        int bottom = this.camera.y + Game.viewHeight + Game.viewHeight / 4 + 16;
        this.visiblePickupCount = 0;
        int count;
        if ((count = this.layerSizes[3]) == 0) {
            return;
        }

        Entity[] pickups = this.layers[3];

        for(int i = 0; i < count; ++i) {
            Pickup pickup;
            int pickupLeft = (pickup = (Pickup)pickups[i]).posX;
            int pickupRight = pickup.posX + Game.sheets[1].widths[pickup.frame];
            int pickupTop = pickup.posY;
            int pickupBottom = pickup.posY + Game.sheets[1].heights[pickup.frame];
            if (pickupLeft <= right && pickupRight >= left && pickupBottom >= top && pickupTop <= bottom) {
                visiblePickups[this.visiblePickupCount++] = pickup;
            }
        }

    }

    /**
     * Each visible pickup is blended twice. The second copy is placed one frame width to the
     * right, with bit 0 set in facing.
     */
    private void drawVisibleSprites(DrawRegion region) {
        SpriteSheet sheet = Game.sheets[1];

        for(int i = 0; i < this.visiblePickupCount; ++i) {
            Pickup pickup;
            sheet.blendFrame((pickup = visiblePickups[i]).frame, pickup.kind, pickup.palette, pickup.posX, pickup.posY, pickup.facing, region);
            short frameWidth = sheet.widths[pickup.frame];
            sheet.blendFrame(pickup.frame, pickup.kind, pickup.palette, pickup.posX + frameWidth, pickup.posY, pickup.facing | 1, region);
        }

    }

    /**
     * Outdoors, the backdrop image is drawn three times. The top 97 rows stay fixed, and the area
     * below scrolls at a quarter of the camera speed, wrapping every 300 pixels as two copies side
     * by side. With camera.x 1300, (1300 >> 2) % 300 is 25, so the copies start 25 pixels left of
     * the view and 275 pixels right of it. The tiles are then drawn through tileRenderer. Indoors,
     * this only calls tileRenderer.clear.
     */
    private boolean drawBackground(Graphics g) {
        if (this.hero.outdoors) {
            int clipX = Game.graphics.getClipX();
            int clipY = Game.graphics.getClipY();
            int clipWidth = Game.graphics.getClipWidth();
            int clipHeight = Game.graphics.getClipHeight();
            Game.graphics.clipRect(this.camera.screenX, this.camera.screenY, 300, Game.viewHeight);
            Game.graphics.drawImage(backdrop, this.camera.screenX - Game.screenWidth, this.camera.screenY, 20);
            Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            Game.graphics.clipRect(this.camera.screenX - (this.camera.x >> 2) % 300, this.camera.screenY + 97, 300, Game.viewHeight - 97);
            Game.graphics.drawImage(backdrop, this.camera.screenX - (this.camera.x >> 2) % 300 - Game.screenWidth, this.camera.screenY + 97 - 97, 20);
            Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            Game.graphics.clipRect(this.camera.screenX + (300 - (this.camera.x >> 2) % 300), this.camera.screenY + 97, 300, Game.viewHeight - 97);
            Game.graphics.drawImage(backdrop, this.camera.screenX + (300 - (this.camera.x >> 2) % 300) - Game.screenWidth, this.camera.screenY + 97 - 97, 20);
            Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            this.tileRenderer.begin();
            int startColumn = this.camera.x / 32;
            int endColumn = (this.camera.x + this.camera.width - 1) / 32;
            int startRow = this.camera.y / 32;
            int endRow = (this.camera.y + this.camera.height - 1) / 32;
            int mapColumns = this.width / 32;
            int mapRows = this.height / 32;
            if (endColumn >= mapColumns) {
                endColumn = mapColumns - 1;
            }

            if (endRow >= mapRows) {
                endRow = mapRows - 1;
            }

            // These positions are relative to the camera. tileRenderer takes them as they are,
            // while drawSprite adds camera.screenX and camera.screenY to turn them into screen
            // coordinates.
            int pixelY = startRow * 32 - this.camera.y;
            int rowStart = startRow * mapColumns;

            for(int row = startRow; row <= endRow; ++row) {
                int pixelX = startColumn * 32 - this.camera.x;
                int cellPos = rowStart + startColumn;

                for(int col = startColumn; col <= endColumn; ++col) {
                    short cell;
                    if (((cell = this.cells[cellPos]) & 4096) != 0) {
                        TileInfo tileInfo = this.tileDefs[cell & 4095];
                        // A composite cell is handed whole to drawComposite, together with its
                        // dictionary entry.
                        this.tileRenderer.drawComposite(cell, tileInfo, pixelX, pixelY, g);
                    } else {
                        int flip = cell >> 14;
                        // Bit 0 of bits is the cell's bit 13. Non-sprite tiles with that bit set
                        // are skipped here and drawn by drawForeground after the entities. The
                        // sprite-flag test comes first, so sprite tiles are drawn whatever bit 13
                        // holds.
                        int bits = cell >> 13;
                        short tile;
                        if ((tile = (short)(cell & 4095)) != 4095) {
                            if (this.tileFlags[tile] > 0) {
                                this.tileSheet.drawSprite(tile, pixelX + this.camera.screenX, pixelY + this.camera.screenY, flip, g);
                            } else if (this.tileSheet.opaque[tile] && (bits & 1) == 0) {
                                this.tileRenderer.drawTile(tile, pixelX, pixelY, flip);
                            } else if ((bits & 1) == 0) {
                                this.tileRenderer.drawTileMasked(tile, pixelX, pixelY, flip, bits);
                            }
                        }
                    }

                    pixelX += 32;
                    ++cellPos;
                }

                rowStart += mapColumns;
                pixelY += 32;
            }

            this.tileRenderer.flush();
            this.tileRenderer.end();
            return false;
        } else {
            this.tileRenderer.clear(null);
            return false;
        }
    }

    /**
     * A second tile pass over the camera view that runs after the entity layers, so tiles marked
     * foreground cover them. In a composite cell, each of the four layers is checked for bit 13 on
     * its own, and the third and fourth layers must also not be frame 4095. Exceptions are printed
     * and swallowed, and every path returns false.
     */
    private boolean drawForeground(Graphics g) {
        try {
            int tileWidth = 32;
            int tileHeight = 32;
            int startColumn = this.camera.x / tileWidth;
            int endColumn = (this.camera.x + this.camera.width - 1) / tileWidth;
            int startRow = this.camera.y / tileHeight;
            int endRow = (this.camera.y + this.camera.height - 1) / tileHeight;
            int mapColumns = this.width / tileWidth;
            int mapRows = this.height / tileHeight;
            if (endColumn >= mapColumns) {
                endColumn = mapColumns - 1;
            }

            if (endRow >= mapRows) {
                endRow = mapRows - 1;
            }

            int pixelY = startRow * tileHeight - this.camera.y;
            int rowStart = startRow * mapColumns;

            for(int row = startRow; row <= endRow; ++row) {
                int pixelX = startColumn * tileWidth - this.camera.x;
                int cellPos = rowStart + startColumn;

                for(int col = startColumn; col <= endColumn; ++col) {
                    short cell;
                    // only tiles with bit 13 set belong to the foreground
                    if (((cell = this.cells[cellPos]) & 4096) != 0) {
                        TileInfo tileInfo;
                        if (((tileInfo = this.tileDefs[cell & 4095]).first >> 13 & 1) != 0) {
                            // Sprite-flagged tiles get screen coordinates, while the others go to
                            // tileRenderer in camera-relative coordinates, just as in
                            // drawBackground.
                            if (this.tileFlags[tileInfo.first & 4095] > 0) {
                                this.tileSheet.drawSprite(tileInfo.first & 4095, pixelX + this.camera.screenX, pixelY + this.camera.screenY, tileInfo.first >> 14, g);
                            } else {
                                this.tileRenderer.drawTile(tileInfo.first & 4095, pixelX, pixelY, tileInfo.first >> 14);
                            }
                        }

                        if ((tileInfo.second >> 13 & 1) != 0) {
                            if (this.tileFlags[tileInfo.second & 4095] > 0) {
                                this.tileSheet.drawSprite(tileInfo.second & 4095, pixelX + this.camera.screenX, pixelY + this.camera.screenY, tileInfo.second >> 14, g);
                            } else {
                                this.tileRenderer.drawTile(tileInfo.second & 4095, pixelX, pixelY, tileInfo.second >> 14);
                            }
                        }

                        if ((tileInfo.third & 4095) != 4095 && (tileInfo.third >> 13 & 1) != 0) {
                            if (this.tileFlags[tileInfo.third & 4095] > 0) {
                                this.tileSheet.drawSprite(tileInfo.third & 4095, pixelX + this.camera.screenX, pixelY + this.camera.screenY, tileInfo.third >> 14, g);
                            } else {
                                this.tileRenderer.drawTile(tileInfo.third & 4095, pixelX, pixelY, tileInfo.third >> 14);
                            }
                        }

                        if ((tileInfo.fourth & 4095) != 4095 && (tileInfo.fourth >> 13 & 1) != 0) {
                            if (this.tileFlags[tileInfo.fourth & 4095] > 0) {
                                this.tileSheet.drawSprite(tileInfo.fourth & 4095, pixelX + this.camera.screenX, pixelY + this.camera.screenY, tileInfo.fourth >> 14, g);
                            } else {
                                this.tileRenderer.drawTile(tileInfo.fourth & 4095, pixelX, pixelY, tileInfo.fourth >> 14);
                            }
                        }
                    } else {
                        int flip = cell >> 14;
                        short tile;
                        if ((tile = (short)(cell & 4095)) != 4095 && (cell >> 13 & 1) != 0) {
                            if (this.tileFlags[tile] > 0) {
                                this.tileSheet.drawSprite(tile, pixelX + this.camera.screenX, pixelY + this.camera.screenY, flip, g);
                            } else {
                                this.tileRenderer.drawTile(tile, pixelX, pixelY, flip);
                            }
                        }
                    }

                    pixelX += tileWidth;
                    ++cellPos;
                }

                rowStart += mapColumns;
                pixelY += tileHeight;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
