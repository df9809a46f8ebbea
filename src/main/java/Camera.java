/*
 * Loads a tile map from a resource file, derives from its per-cell type layer a free-or-blocked
 * grid of 2x2 cell blocks and up to three route paths, and draws the map to a fixed 240x320 screen
 * through a wrap-around off-screen tile cache. All state is static and shared, so one map is live
 * at a time. A load runs resetRouteState, sets the map names and mapId, then calls loadMap.
 * loadMap reads the tilesets and map file, runs parseMap (markers, scanDirections, traceRoutes,
 * copyRouteArrays) and scanCells, and finally sizes the cache and camera bounds. Each frame,
 * moveTo clamps the camera and draw redraws only newly exposed tiles before blitting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

    /**
     * Tileset image name, loaded from under /m/; when it equals secondaryMapName, loadMap loads
     * one image and both layers share it.
     */
    public static String primaryMapName = "";

    public static String secondaryMapName = "";

    /**
     * Selects the map file /m/<mapId>.hy that loadMap reads.
     */
    public static int mapId = 0;

    /**
     * Two bytes per cell in row-major order, primary tile byte then secondary tile byte, so cell
     * i's bytes sit at 2i and 2i+1.
     */
    private static byte[] tileLayer;

    /**
     * One type byte per cell: 9 and 10 mark marker areas, 11 and 12 are cells of the two routes,
     * 13 to 16 are direction cells, and 0 is the only value checkCell lets a block be built on.
     */
    private static byte[] tileTypes;

    /**
     * Per cell, 0 leaves the cell free and -1 blocks it; scanCells writes whole 2x2 blocks, and
     * the fresh array from loadMap starts at all 0.
     */
    private static byte[] collisionMap;

    private static int mapWidth;

    private static int mapHeight;

    private static byte tileWidth;

    private static byte tileHeight;

    /**
     * log2 of the 16-pixel tile size, used to turn pixel coordinates into tile indices.
     */
    private static byte tileShift;

    public static Image primaryTileset;

    /**
     * Number of 16-pixel tiles across the tileset image, used to turn a 6-bit tile index into a
     * source column and row.
     */
    private static byte primaryTilesPerRow;

    public static Image secondaryTileset;

    private static byte secondaryTilesPerRow;

    private static int mapPixelWidth;

    private static int mapPixelHeight;

    /**
     * Map pixel width minus the 240-pixel screen width; negative when the map is narrower than the
     * screen.
     */
    private static int maxScrollX;

    private static int maxScrollY;

    /**
     * loadMap sets both origins to 0 and nothing in this class changes them.
     */
    private static int originX;

    private static int originY;

    // Secondary-layer tile ids that leave a cell buildable, one row per group of four chapters
    private static byte[][] buildableTileIds = { { 63, 0, 11, 54, -10, -5, -64 },
        { 63, -5, 8, 11, 19, -8, -13 }, { 63 }, { 63 } };

    /**
     * Top-left cell index of each 2-wide, 4-tall area of type 9, in row-major scan order.
     */
    private static int[] cityTiles;

    /**
     * Same for type 10; scanDirections seeds the routes from these blocks.
     */
    private static int[] spawnTiles;

    /**
     * Final block list of the type 11 route when both route types exist: the lower half of a type
     * 10 block, then the top-left cell of each 2x2 block walked. B is the same for type 12;
     * traceRoutes extends C only when routeCount is 1.
     */
    public static int[] routeTilesA;

    public static int[] routeTilesB;

    public static int[] routeTilesC;

    /**
     * Set to 1 or 2 by parseMap, and stays 0 when neither 11 nor 12 occurs.
     */
    public static int routeCount;

    public static boolean hasTypeEleven = false;

    public static boolean hasTypeTwelve = false;

    /**
     * Current direction code of each route while it is traced, in the codes findAdjacentTile
     * takes.
     */
    private static int routeHeadingA = 0;

    private static int routeHeadingB = 0;

    private static int routeHeadingC = 0;

    /**
     * Top-left cell of the block each route has reached; collectTiles moves it and traceRoutes
     * steps from it.
     */
    private static int routeStartA = 0;

    private static int routeStartB = 0;

    private static int routeStartC = 0;

    /**
     * Blocks with direction cells each route has passed through; collectTiles counts earlier
     * visits of a block here to pick which of its cells gives the next heading.
     */
    private static int[] routeListA;

    private static int routeListACount;

    private static int[] routeListB;

    private static int routeListBCount;

    private static int[] routeListC;

    private static int routeListCCount;

    /**
     * Working lists appended to during tracing; copyRouteArrays trims them into routeTilesA, B and
     * C, and clearRouteData then drops them.
     */
    private static int[] stagingA;

    private static int stagingACount = 0;

    private static int[] stagingB;

    private static int stagingBCount = 0;

    private static int[] stagingC;

    private static int stagingCCount = 0;

    /**
     * Off-screen tile image used as a ring buffer in both axes: map pixel p lands at p modulo the
     * cache size.
     */
    public static Image cacheImage;

    public static Graphics cacheGraphics;

    private static int cacheWidth;

    private static int cacheHeight;

    /**
     * When set, the next draw repaints the whole visible tile range into the cache instead of only
     * the new strips.
     */
    public static boolean cacheDirty;

    /**
     * Inclusive tile column and row range the cache currently holds, compared with the new view
     * range in draw.
     */
    private static int cellX0;

    private static int cellY0;

    private static int cellX1;

    private static int cellY1;

    /**
     * Visible map area in pixels: the map size when it fits on the 240x320 screen, otherwise the
     * screen size.
     */
    private static int viewWidth;

    private static int viewHeight;

    /**
     * 1 when the map is no wider (or, below, no taller) than the screen, so draw fills bars on
     * both sides.
     */
    private static int hasHorizontalPad;

    private static int hasVerticalPad;

    private static int cameraX;

    private static int cameraY;

    /**
     * Camera limits from computeViewBounds; min and max are equal, at the centering offset, when
     * the map fits on screen in that axis.
     */
    private static int minCameraX;

    private static int maxCameraX;

    private static int minCameraY;

    private static int maxCameraY;

    /**
     * Index is row * mapWidth + column; returns the 0 or -1 that scanCells left for that cell.
     */
    public static byte getCollision(int index) {
        return collisionMap[index];
    }

    /**
     * Map file layout: a width byte, a height byte, two tile bytes per cell (primary id, then
     * secondary id), then one type byte per cell. Any failure is printed, and the cache and view
     * bounds are still set up from whatever was loaded.
     */
    public static void loadMap() {
        // If a tileset fails to load, stream is still null when close runs below; the resulting
        // exception is absorbed by the empty catch.
        DataInputStream stream = null;
        try {
            if (!secondaryMapName.equals(primaryMapName)) {
                primaryTileset = GameData.loadImage("/m/" + primaryMapName);
                secondaryTileset = GameData.loadImage("/m/" + secondaryMapName);
            } else {
                primaryTileset = secondaryTileset = GameData.loadImage("/m/" + primaryMapName);
            }
            String fileName = "/m/" + mapId + ".hy";
            stream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            tileWidth = 16;
            tileHeight = 16;
            tileShift = 4;
            // Example: a 64-pixel-wide tileset gives 64 >> 4 = 4 tiles per row.
            primaryTilesPerRow = (byte) (primaryTileset.getWidth() >> tileShift);
            secondaryTilesPerRow = (byte) (secondaryTileset.getWidth() >> tileShift);
            mapPixelWidth = mapWidth * tileWidth;
            mapPixelHeight = mapHeight * tileHeight;
            maxScrollX = mapWidth * tileWidth - 240;
            maxScrollY = mapHeight * tileHeight - 320;
            originX = 0;
            originY = 0;
            // Two bytes per cell: a 15x20 map needs 600 bytes here and 300 in each of the next two
            // arrays.
            tileLayer = new byte[mapWidth * mapHeight * 2];
            tileTypes = new byte[mapWidth * mapHeight];
            collisionMap = new byte[mapWidth * mapHeight];
            // The type layer follows all tile bytes in the file, so tileLayer must be read in full
            // first.
            stream.readFully(tileLayer);
            stream.readFully(tileTypes);
            // parseMap runs before scanCells; scanCells reads the chapter index and the sprite
            // list at this moment, so both must be set before loadMap.
            parseMap(tileTypes);
            scanCells(tileTypes, tileLayer);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            stream.close();
        } catch (Exception exception) {
        }
        initCache();
        computeViewBounds();
    }

    /**
     * Drops the tile images and layers only; collisionMap, the route arrays and the cache image
     * stay, so getCollision still answers after this.
     */
    public static void unloadMap() {
        primaryTileset = null;
        secondaryTileset = null;
        tileLayer = null;
        tileTypes = null;
    }

    /**
     * Visits the map in 2x2 blocks whose top-left cell has an even row and column; the row bound
     * equals mapHeight / 2. Example: a 15x20 map gives 10 block rows and 7 block columns, so
     * column 14 is never visited and keeps 0.
     */
    private static void scanCells(byte[] types, byte[] layer) {
        for (int row = 0; row < collisionMap.length / mapWidth / 2; row++) {
            for (int col = 0; col < mapWidth / 2; col++) {
                checkCell(types, layer, row * 2 * mapWidth + col * 2);
            }
        }
    }

    /**
     * Decides each 2x2 block as a unit: it becomes -1 if any cell has a nonzero type, any
     * secondary tile id is not in this chapter group's list, a sprite stands on any cell, or a
     * sprite covers the block's centre point; otherwise it keeps the 0 set at allocation.
     */
    private static void checkCell(byte[] types, byte[] layer, int start) {
        int[] cells = new int[4];
        boolean[] buildable = { false, false, false, false };
        for (int k = 0; k < cells.length / 2; k++) {
            // Order is top-left, top-right, bottom-left, bottom-right. Example: mapWidth 10 and
            // start 22 give 22, 23, 32, 33.
            cells[k * 2] = start + k * mapWidth;
            cells[k * 2 + 1] = start + k * mapWidth + 1;
        }
        for (int c = 0; c < cells.length; c++) {
            // A nonzero type anywhere blocks the whole block at once and skips the sprite checks.
            if (types[cells[c]] != 0) {
                setCollision(cells, (byte) -1);
                return;
            }
            // chapterIndex / 4 picks the row, so chapters 0 to 3 use row 0 and 4 to 7 row 1. The
            // test is on the raw signed byte, hence the negative entries; 63, present in every
            // row, is the secondary value redrawCache leaves undrawn.
            for (int t = 0; t < buildableTileIds[TowerGameCanvas.chapterIndex / 4].length; t++) {
                if (layer[cells[c] * 2 + 1] == buildableTileIds[TowerGameCanvas.chapterIndex / 4][t]) {
                    buildable[c] = true;
                }
            }
            for (int index = GameData.firstSpriteIndex; index < GameData.spriteCount; index++) {
                short posX = GameData.towerSprites[index].posX;
                short posY = GameData.towerSprites[index].posY;
                // Maps a sprite position, less 8 pixels, to a cell index. Example: posX 40, posY
                // 24 gives 2 + 1 * mapWidth.
                int spriteCell = (posX - 8) / 16 + (posY - 8) / 16 * mapWidth;
                if (cells[c] == spriteCell) {
                    buildable[c] = false;
                }
            }
            // Pixel centre of the cell. Example: cell 33 with mapWidth 10 is column 3, row 3, so
            // centre 56, 56.
            int cellCx = cells[c] % mapWidth * 16 + 8;
            int cellCy = cells[c] / mapWidth * 16 + 8;
            for (int index = GameData.firstSpriteIndex; index < GameData.spriteCount; index++) {
                // Box test where the left and top edges count as inside and the right and bottom
                // edges do not.
                if (GameData.towerSprites[index].getBottom() > cellCy
                        && GameData.towerSprites[index].getRight() > cellCx
                        && GameData.towerSprites[index].getLeft() <= cellCx
                        && GameData.towerSprites[index].getTop() <= cellCy) {
                    buildable[c] = false;
                }
            }
        }
        // All four cells must pass; one failing cell blocks the whole block.
        if (!buildable[0] || !buildable[1] || !buildable[2] || !buildable[3]) {
            setCollision(cells, (byte) -1);
        }
        // Top-left pixel of the bottom-right cell, which is the centre of the 32x32 block.
        int lastX = cells[3] % mapWidth * 16;
        int lastY = cells[3] / mapWidth * 16;
        for (int index = GameData.firstSpriteIndex; index < GameData.spriteCount; index++) {
            if (GameData.towerSprites[index].getBottom() > lastY
                    && GameData.towerSprites[index].getRight() > lastX
                    && GameData.towerSprites[index].getLeft() <= lastX
                    && GameData.towerSprites[index].getTop() <= lastY) {
                setCollision(cells, (byte) -1);
            }
        }
    }

    private static void setCollision(int[] cells, byte value) {
        for (int k = 0; k < cells.length; k++) {
            collisionMap[cells[k]] = value;
        }
    }

    /**
     * Must run before loading another map: parseMap only adds to routeCount and only ever sets the
     * two flags to true.
     */
    public static void resetRouteState() {
        // The arrays are zeroed in place; parseMap and copyRouteArrays replace them with new
        // arrays on the next load.
        if (cityTiles != null) {
            for (int k = 0; k < cityTiles.length; k++) {
                cityTiles[k] = 0;
            }
        }
        if (spawnTiles != null) {
            for (int k = 0; k < spawnTiles.length; k++) {
                spawnTiles[k] = 0;
            }
        }
        if (routeTilesA != null) {
            for (int k = 0; k < routeTilesA.length; k++) {
                routeTilesA[k] = 0;
            }
        }
        if (routeTilesB != null) {
            for (int k = 0; k < routeTilesB.length; k++) {
                routeTilesB[k] = 0;
            }
        }
        if (routeTilesC != null) {
            for (int k = 0; k < routeTilesC.length; k++) {
                routeTilesC[k] = 0;
            }
        }
        routeCount = 0;
        hasTypeEleven = false;
        hasTypeTwelve = false;
    }

    /**
     * Runs at the end of parseMap, after copyRouteArrays has copied the staging lists, so only
     * routeTilesA, B and C survive a load.
     */
    private static void clearRouteData() {
        for (int k = 0; k < stagingA.length; k++) {
            stagingA[k] = 0;
        }
        for (int k = 0; k < stagingB.length; k++) {
            stagingB[k] = 0;
        }
        for (int k = 0; k < stagingC.length; k++) {
            stagingC[k] = 0;
        }
        stagingA = null;
        stagingB = null;
        stagingC = null;
        stagingACount = 0;
        stagingBCount = 0;
        stagingCCount = 0;
        routeHeadingA = 0;
        routeHeadingB = 0;
        routeHeadingC = 0;
        routeStartA = 0;
        routeStartB = 0;
        routeStartC = 0;
        routeListA = null;
        routeListACount = 0;
        routeListB = null;
        routeListBCount = 0;
        routeListC = null;
        routeListCCount = 0;
    }

    /**
     * Checks whether the 2x2 block at start suits the route named by tileType (11 for A, 12 for B,
     * 50 for both; read only when routeCount is 2) and, if so, moves that route's start there. If
     * the block has a direction cell, it also logs the visit and may reset the heading from one of
     * the block's cells.
     */
    private static int[] collectTiles(byte[] types, int start, int tileType) {
        int[] result = new int[routeCount];
        int rowWidth = mapWidth;
        int[] cells = new int[4];
        try {
            if (start == -100) {
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < 2; k++) {
            cells[k * 2] = start + rowWidth * k;
            cells[k * 2 + 1] = start + rowWidth * k + 1;
        }
        int hasEleven = 0;
        int hasTwelve = 0;
        int hasDirection = 0;
        for (int c = 0; c < cells.length; c++) {
            if (types[cells[c]] == 11) {
                hasEleven = 1;
            }
            if (types[cells[c]] == 12) {
                hasTwelve = 1;
            }
            if (types[cells[c]] >= 13 && types[cells[c]] <= 16) {
                hasDirection = 1;
            }
        }
        // A block counts for a route if it holds that route's type or any direction cell; tileType
        // 50 needs both 11 and 12 unless a direction cell is present.
        if (routeCount == 1) {
            if (hasEleven != 0 || hasTwelve != 0 || hasDirection != 0) {
                result[0] = cells[0];
                routeStartC = cells[0];
            }
        } else if (routeCount == 2) {
            if (tileType == 11 && (hasEleven != 0 || hasDirection != 0)) {
                result[0] = cells[0];
                routeStartA = cells[0];
            }
            if (tileType == 12 && (hasTwelve != 0 || hasDirection != 0)) {
                result[1] = cells[0];
                routeStartB = cells[0];
            }
            if (tileType == 50
                    && ((hasEleven != 0 && hasTwelve != 0) || hasDirection != 0)) {
                result[0] = cells[0];
                routeStartA = cells[0];
                result[1] = cells[0];
                routeStartB = cells[0];
            }
        }
        if (hasDirection != 0) {
            if (routeCount == 1) {
                // The n-th visit to the same block, counting from 0, takes the heading from its
                // n-th cell in top-left, top-right, bottom-left, bottom-right order, so a crossing
                // can send the route a different way each time; from the fifth visit on the
                // heading is left as it is.
                int count = 0;
                for (int k = 0; k < routeListCCount; k++) {
                    if (routeListC[k] == cells[0]) {
                        count++;
                    }
                }
                if (count < 4) {
                    routeHeadingC = types[cells[count]];
                }
                routeListC[routeListCCount] = cells[0];
                routeListCCount++;
                return result;
            }
            if (routeCount == 2) {
                // Route A reads only the top row (cells 0 and 1) and route B only the bottom row
                // (cells 2 and 3), so one block can steer the two routes differently; each reads a
                // new heading on at most two visits.
                if (tileType == 50) {
                    int count = 0;
                    for (int k = 0; k < routeListACount; k++) {
                        if (routeListA[k] == cells[0]) {
                            count++;
                        }
                    }
                    if (count < 2) {
                        routeHeadingA = types[cells[count]];
                    }
                    routeListA[routeListACount] = cells[0];
                    routeListACount++;
                    count = 0;
                    for (int k = 0; k < routeListBCount; k++) {
                        if (routeListB[k] == cells[0]) {
                            count++;
                        }
                    }
                    if (count < 2) {
                        routeHeadingB = types[cells[count + 2]];
                    }
                    routeListB[routeListBCount] = cells[0];
                    routeListBCount++;
                }
                if (tileType == 11) {
                    int count = 0;
                    for (int k = 0; k < routeListACount; k++) {
                        if (routeListA[k] == cells[0]) {
                            count++;
                        }
                    }
                    if (count < 2) {
                        routeHeadingA = types[cells[count]];
                    }
                    routeListA[routeListACount] = cells[0];
                    routeListACount++;
                }
                if (tileType == 12) {
                    int count = 0;
                    for (int k = 0; k < routeListBCount; k++) {
                        if (routeListB[k] == cells[0]) {
                            count++;
                        }
                    }
                    if (count < 2) {
                        routeHeadingB = types[cells[count + 2]];
                    }
                    routeListB[routeListBCount] = cells[0];
                    routeListBCount++;
                    return result;
                }
            }
        }
        return result;
    }

    // Index of the 2x2 block next to the given block (13 up, 14 down, 15 left, 16 right),
    // or -100 when that block is not part of a route
    private static int findAdjacentTile(byte[] types, int start, byte width, byte height,
            int direction) {
        int result = -100;
        int rowWidth = mapWidth;
        int[] cells = new int[width * height];
        // The loop fills two cells per row, so width must be 2; height is 2 for a route block and
        // 4 for a type 10 block.
        for (int k = 0; k < height; k++) {
            cells[k * 2] = start + rowWidth * k;
            cells[k * 2 + 1] = start + rowWidth * k + 1;
        }
        switch (direction) {
            case 13:
                // Example: mapWidth 10, start 42: up gives 22, down gives 62 with height 2 or 82
                // with height 4; left and right step two columns from the top row, or from the
                // third row (cells[4], 62) when height is 4, giving 60 and 64.
                result = cells[0] - rowWidth * 2;
                break;
            case 14:
                result = cells[0] + rowWidth * height;
                break;
            case 15:
                if (height == 2) {
                    result = cells[0] - width;
                } else if (height == 4) {
                    result = cells[4] - width;
                }
                break;
            case 16:
                if (height == 2) {
                    result = cells[0] + width;
                } else if (height == 4) {
                    result = cells[4] + width;
                }
                break;
        }
        // The neighbour is rejected only when some cell of its 2x2 block lies outside 11 to 16 and
        // its top-left cell is neither 9 nor 0, so a block starting with 9 or 0 is returned even
        // when mixed; callers check its type afterwards.
        if ((types[result] != 11 && types[result] != 12 && types[result] != 13
                && types[result] != 14 && types[result] != 15 && types[result] != 16
                || types[result + 1] != 11 && types[result + 1] != 12
                && types[result + 1] != 13 && types[result + 1] != 14
                && types[result + 1] != 15 && types[result + 1] != 16
                || types[result + mapWidth] != 11 && types[result + mapWidth] != 12
                && types[result + mapWidth] != 13 && types[result + mapWidth] != 14
                && types[result + mapWidth] != 15 && types[result + mapWidth] != 16
                || types[result + 1 + mapWidth] != 11 && types[result + 1 + mapWidth] != 12
                && types[result + 1 + mapWidth] != 13 && types[result + 1 + mapWidth] != 14
                && types[result + 1 + mapWidth] != 15 && types[result + 1 + mapWidth] != 16)
                && types[result] != 9 && types[result] != 0) {
            return -100;
        }
        return result;
    }

    // True when the step from the block in the given direction would leave the map
    private static boolean isEdgeBlocked(byte[] types, int start, byte width, byte height,
            int direction) {
        int rowWidth = mapWidth;
        int[] cells = new int[width * height];
        // A start outside the map counts as blocked. The checks below require all four cells of
        // the neighbouring 2x2 block to be inside the map and, for sideways steps, on the same
        // rows.
        if (start <= rowWidth * mapHeight - 1 && start >= 0) {
            for (int k = 0; k < height; k++) {
                cells[k * 2] = start + rowWidth * k;
                cells[k * 2 + 1] = start + rowWidth * k + 1;
            }
            switch (direction) {
                case 13:
                    if (cells[0] - rowWidth * 2 < 0) {
                        return true;
                    }
                    break;
                case 14:
                    // Example: height 2, start 42, mapWidth 10: the last cell 53 plus two rows is
                    // 73, which must not exceed the last index.
                    if (cells[cells.length - 1] + rowWidth * 2 > types.length - 1) {
                        return true;
                    }
                    break;
                case 15:
                    if (height == 2) {
                        if (cells[0] - width < 0) {
                            return true;
                        }
                        // Stepping left two columns must not wrap onto the previous row. Example:
                        // start 40 is at the start of row 4, and 38 < 40, so it is blocked.
                        if (cells[0] - width < cells[0] / rowWidth * rowWidth) {
                            return true;
                        }
                    } else if (height == 4) {
                        if (cells[4] - width < cells[4] / rowWidth * rowWidth) {
                            return true;
                        }
                    }
                    break;
                case 16:
                    if (height == 2) {
                        // The neighbour's right cell, cells[1] + 2, must stay on this row.
                        // Example: mapWidth 10, start 46 gives 49, allowed; start 48 gives 51,
                        // blocked.
                        if (cells[1] + width > (cells[1] / rowWidth + 1) * rowWidth - 1) {
                            return true;
                        }
                    } else if (height == 4) {
                        if (cells[1] + width > (cells[1] / rowWidth + 1) * rowWidth - 1) {
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Each route and staging list holds at most 100 block indices, and 'found' at most 10 markers.
     * Exceeding either throws an index exception, which loadMap prints.
     */
    private static void parseMap(byte[] types) {
        routeListC = new int[100];
        routeListCCount = 0;
        routeListA = new int[100];
        routeListACount = 0;
        routeListB = new int[100];
        routeListBCount = 0;
        stagingA = new int[100];
        stagingACount = 0;
        stagingB = new int[100];
        stagingBCount = 0;
        stagingC = new int[100];
        stagingCCount = 0;
        int[] found = new int[10];
        int foundCount = 0;
        byte countA = 0;
        byte countB = 0;
        // Any cell that starts a 2-wide, 4-tall area of 9 or 10 is a marker, so an area wider or
        // taller than that yields several overlapping markers; a 3-wide, 4-tall area yields two.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 11) {
                hasTypeEleven = true;
            }
            if (types[i] == 12) {
                hasTypeTwelve = true;
            }
            if (types[i] == 9 && isMarkerTile(types, (byte) 9, i)) {
                found[foundCount] = i;
                foundCount++;
                countA++;
            }
            if (types[i] == 10 && isMarkerTile(types, (byte) 10, i)) {
                found[foundCount] = i;
                foundCount++;
                countB++;
            }
        }
        // found keeps scan order, so both arrays list markers in row-major order.
        cityTiles = new int[countA];
        spawnTiles = new int[countB];
        int idxA = 0;
        int idxB = 0;
        for (int k = 0; k < foundCount; k++) {
            if (types[found[k]] == 9) {
                cityTiles[idxA] = found[k];
                idxA++;
            }
            if (types[found[k]] == 10) {
                spawnTiles[idxB] = found[k];
                idxB++;
            }
        }
        // routeCount is incremented, not assigned: 1 when only one of types 11 and 12 occurs, 2
        // when both do. It is only correct if resetRouteState zeroed it before this map.
        if (hasTypeEleven) {
            routeCount++;
        }
        if (hasTypeTwelve) {
            routeCount++;
        }
        // Order matters: scanDirections sets each route's first block and heading, traceRoutes
        // extends from there, copyRouteArrays publishes the lists, and clearRouteData then drops
        // the working lists.
        scanDirections(types);
        traceRoutes(types);
        copyRouteArrays();
        clearRouteData();
    }

    /**
     * Trims each staging list to its used length.
     */
    private static void copyRouteArrays() {
        routeTilesA = new int[stagingACount];
        routeTilesB = new int[stagingBCount];
        routeTilesC = new int[stagingCCount];
        for (int k = 0; k < stagingACount; k++) {
            routeTilesA[k] = stagingA[k];
        }
        for (int k = 0; k < stagingBCount; k++) {
            routeTilesB[k] = stagingB[k];
        }
        for (int k = 0; k < stagingCCount; k++) {
            routeTilesC[k] = stagingC[k];
        }
    }

    /**
     * From each type 10 block, tries right, left, down and up in that order (16 - n) and seeds a
     * route at each neighbouring route block. Each seeded list starts with the lower half of the
     * type 10 block (start plus two rows) and the neighbour, and the heading becomes the direction
     * taken; a later hit overwrites heading and start set earlier.
     */
    private static void scanDirections(byte[] types) {
        int hit;
        for (int m = 0; m < spawnTiles.length; m++) {
            for (int n = 0; n < 4; n++) {
                if (!isEdgeBlocked(types, spawnTiles[m], (byte) 2, (byte) 4, 16 - n)
                        && (hit = findAdjacentTile(types, spawnTiles[m], (byte) 2, (byte) 4,
                                16 - n)) != -100) {
                    int tileType = 0;
                    // The neighbour's top-left and bottom-right cells decide whether it belongs to
                    // both routes (50) or to one; any other pair gives 0.
                    if (types[hit] == 11 && types[hit + mapWidth + 1] == 12
                            || types[hit] == 12 && types[hit + mapWidth + 1] == 11) {
                        tileType = 50;
                    } else if (types[hit] == 11) {
                        tileType = 11;
                    } else if (types[hit] == 12) {
                        tileType = 12;
                    }
                    collectTiles(types, hit, tileType);
                    // With both route types, 11 feeds route A and 12 route B; with one route type,
                    // and for a direction-only block (49) in any case, the break falls through to
                    // staging C below. A type 0 block is skipped.
                    switch (getCellType(types, hit)) {
                        case 12:
                            if (routeCount == 1) {
                                routeHeadingC = 16 - n;
                                break;
                            }
                            if (routeCount == 2) {
                                routeHeadingB = 16 - n;
                                stagingB[stagingBCount] = spawnTiles[m] + 2 * mapWidth;
                                stagingBCount++;
                                stagingB[stagingBCount] = hit;
                                stagingBCount++;
                            }
                            continue;
                        case 50:
                            routeHeadingA = 16 - n;
                            routeHeadingB = 16 - n;
                            stagingA[stagingACount] = spawnTiles[m] + 2 * mapWidth;
                            stagingACount++;
                            stagingA[stagingACount] = hit;
                            stagingACount++;
                            stagingB[stagingBCount] = spawnTiles[m] + 2 * mapWidth;
                            stagingBCount++;
                            stagingB[stagingBCount] = hit;
                            stagingBCount++;
                            continue;
                        case 49:
                            break;
                        case 11:
                            if (routeCount == 1) {
                                routeHeadingC = 16 - n;
                                break;
                            }
                            if (routeCount == 2) {
                                routeHeadingA = 16 - n;
                                stagingA[stagingACount] = spawnTiles[m] + 2 * mapWidth;
                                stagingACount++;
                                stagingA[stagingACount] = hit;
                                stagingACount++;
                            }
                            continue;
                        default:
                            continue;
                    }
                    stagingC[stagingCCount] = spawnTiles[m] + 2 * mapWidth;
                    stagingCCount++;
                    stagingC[stagingCCount] = hit;
                    stagingCCount++;
                }
            }
        }
    }

    /**
     * Walks each route block by block from its seed until it reaches a block whose top-left cell
     * is 9, the map's edge or a dead end. Returning is the only way out of this loop, so it ends
     * only when every walked route has ended so, or at once when the map has no route cells.
     */
    private static void traceRoutes(byte[] types) {
        int doneA = 0;
        int doneB = 0;
        for (;;){
            // Both routes advance one block per pass, B before A; a finished route is skipped
            // while the other continues.
            if (routeCount == 2) {
                int tile;
                if (doneB == 0
                        && !isEdgeBlocked(types, routeStartB, (byte) 2, (byte) 2, routeHeadingB)) {
                    // Route B accepts blocks holding 12, only a direction cell (49), or both types
                    // (50); route A below accepts 11, 49 or 50.
                    tile = findAdjacentTile(types, routeStartB, (byte) 2, (byte) 2, routeHeadingB);
                    if (getCellType(types, tile) == 12 || getCellType(types, tile) == 49
                            || getCellType(types, tile) == 50) {
                        collectTiles(types, tile, 12);
                        stagingB[stagingBCount] = tile;
                        stagingBCount++;
                    } else {
                        // A neighbour whose top-left cell is 9 is appended as the route's last
                        // block.
                        if (types[tile] == 9) {
                            stagingB[stagingBCount] = tile;
                            stagingBCount++;
                            doneB = 1;
                        } else {
                            byte dirB;
                            // Not a route block and not the end: the start block stays put, and
                            // only the heading changes. If findDirection finds nothing, the route
                            // ends here.
                            if ((dirB = findDirection(types, routeStartB, routeHeadingB)) != 0) {
                                routeHeadingB = dirB;
                            } else {
                                doneB = 1;
                            }
                        }
                    }
                } else {
                    doneB = 1;
                }
                byte dirA;
                if (doneA == 0
                        && !isEdgeBlocked(types, routeStartA, (byte) 2, (byte) 2, routeHeadingA)) {
                    tile = findAdjacentTile(types, routeStartA, (byte) 2, (byte) 2, routeHeadingA);
                    if (getCellType(types, tile) == 11 || getCellType(types, tile) == 49
                            || getCellType(types, tile) == 50) {
                        collectTiles(types, tile, 11);
                        stagingA[stagingACount] = tile;
                        stagingACount++;
                    } else {
                        if (types[tile] == 9) {
                            stagingA[stagingACount] = tile;
                            stagingACount++;
                            doneA = 1;
                        } else {
                            if ((dirA = findDirection(types, routeStartA, routeHeadingA)) != 0) {
                                routeHeadingA = dirA;
                            } else {
                                doneA = 1;
                            }
                        }
                    }
                } else {
                    doneA = 1;
                }
                if (doneA != 0 && doneB != 0) {
                    return;
                }
            } else if (routeCount == 1) {
                if (!isEdgeBlocked(types, routeStartC, (byte) 2, (byte) 2, routeHeadingC)) {
                    int tile = findAdjacentTile(types, routeStartC, (byte) 2, (byte) 2,
                            routeHeadingC);
                    byte dirC;
                    // With one route type on the map, getCellType cannot return 50, so 11, 12 and
                    // 49 cover every route block.
                    if (getCellType(types, tile) == 11 || getCellType(types, tile) == 49
                            || getCellType(types, tile) == 12) {
                        collectTiles(types, tile, (types[tile] == 11 && types[tile + mapWidth + 1]
                                == 12) || (types[tile] == 12 && types[tile + mapWidth + 1] == 11)
                                        ? 50
                                        : (types[tile] == 11) ? 11 : (types[tile] == 12) ? 12 : 0);
                        stagingC[stagingCCount] = tile;
                        stagingCCount++;
                    } else {
                        if (types[tile] == 9) {
                            stagingC[stagingCCount] = tile;
                            stagingCCount++;
                            return;
                        }
                        if ((dirC = findDirection(types, routeStartC, routeHeadingC)) != 0) {
                            routeHeadingC = dirC;
                        } else {
                            return;
                        }
                    }
                    continue;
                }
                return;
            } else {
                return;
            }
        }
    }

    // Picks a new direction perpendicular to the current one where the route continues
    private static byte findDirection(byte[] types, int start, int direction) {
        // Turns only by 90 degrees: a vertical heading tries left then right, a horizontal one up
        // then down. A candidate counts only if findAdjacentTile accepts it and its top-left cell
        // is 11 or 12, of either route; 0 means no turn was found.
        int result = 0;
        switch (direction) {
            case 13:
            case 14:
                int first;
                if ((first = findAdjacentTile(types, start, (byte) 2, (byte) 2, 15)) != -100
                        && (types[first] == 11 || types[first] == 12)) {
                    return 15;
                }
                if ((first = findAdjacentTile(types, start, (byte) 2, (byte) 2, 16)) != -100
                        && (types[first] == 11 || types[first] == 12)) {
                    return 16;
                }
                break;
            case 15:
            case 16:
                if ((first = findAdjacentTile(types, start, (byte) 2, (byte) 2, 13)) != -100
                        && (types[first] == 11 || types[first] == 12)) {
                    return 13;
                }
                int second;
                if ((second = findAdjacentTile(types, start, (byte) 2, (byte) 2, 14)) != -100
                        && (types[second] == 11 || types[second] == 12)) {
                    return 14;
                }
                break;
        }
        return 0;
    }

    /**
     * Classifies a 2x2 block by priority: 50 if it holds both 11 and 12, else 11, else 12, else 49
     * if any cell is 13 to 16, else 0. Example: cells 11, 14, 0, 0 give 11, since the route type
     * outranks the direction.
     */
    private static byte getCellType(byte[] types, int start) {
        int[] cells = new int[4];
        int hasEleven = 0;
        int hasTwelve = 0;
        int hasDirection = 0;
        for (int k = 0; k < 2; k++) {
            cells[k * 2] = start + mapWidth * k;
            cells[k * 2 + 1] = start + mapWidth * k + 1;
        }
        for (int k = 0; k < cells.length; k++) {
            if (types[cells[k]] == 11) {
                hasEleven = 1;
            }
            if (types[cells[k]] == 12) {
                hasTwelve = 1;
            }
            if (types[cells[k]] >= 13 && types[cells[k]] <= 16) {
                hasDirection = 1;
            }
        }
        if (hasEleven != 0 && hasTwelve != 0) {
            return 50;
        }
        if (hasEleven != 0) {
            return 11;
        }
        if (hasTwelve != 0) {
            return 12;
        }
        if (hasDirection != 0) {
            return 49;
        }
        return 0;
    }

    /**
     * Only 9 and 10 can be markers; any other value returns false.
     */
    private static boolean isMarkerTile(byte[] types, byte tileValue, int start) {
        switch (tileValue) {
            case 9:
            case 10:
                if (isUniformBlock(types, tileValue, start)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Requires the 2-wide, 4-tall area at start to be all tileValue; the first test keeps the
     * farthest index, start plus three rows plus one, inside the array.
     */
    private static boolean isUniformBlock(byte[] types, byte tileValue, int start) {
        if (start + mapWidth * 3 + 1 < types.length && types[start] == tileValue
                && types[start + 1] == tileValue && types[start + mapWidth] == tileValue
                && types[start + 1 + mapWidth] == tileValue
                && types[start + mapWidth * 2] == tileValue
                && types[start + 1 + mapWidth * 2] == tileValue
                && types[start + mapWidth * 3] == tileValue
                && types[start + 1 + mapWidth * 3] == tileValue) {
            return true;
        }
        return false;
    }

    /**
     * The cache is created once and kept across maps; later loads only mark it dirty. Its size
     * rounds the screen plus two tiles, less one, down to a tile multiple: (240 + 32 - 1) & ~15 =
     * 256 and (320 + 32 - 1) & ~15 = 336, that is 16 columns and 21 rows.
     */
    private static void initCache() {
        if (cacheImage != null) {
            cacheDirty = true;
            return;
        }
        cacheWidth = 240 + (tileWidth << 1) - 1 & ~(tileWidth - 1);
        cacheHeight = 320 + (tileHeight << 1) - 1 & ~(tileHeight - 1);
        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();
        // redrawCache fills primary-63 cells with whatever color cacheGraphics holds, which is set
        // here.
        cacheGraphics.setColor(528397);
        cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
        cacheDirty = true;
    }

    // The cache image wraps around; only newly exposed tile rows and columns are redrawn
    public static void draw(Graphics graphics, int x, int y) {
        // Tile ranges are inclusive: with viewWidth 240, x 0 covers columns 0 to 15 and x 8 also
        // covers 0 to 15, so a full-size view needs 16 columns and 21 rows, exactly what the cache
        // holds.
        int tileX0 = x >> tileShift;
        int tileY0 = y >> tileShift;
        int tileX1 = x + viewWidth >> tileShift;
        int tileY1 = y + viewHeight >> tileShift;
        int srcY2;
        int srcX2;
        int srcY;
        int srcX;
        if (cacheDirty) {
            cacheDirty = false;
            redrawCache(tileX0, tileY0, tileX1, tileY1);
            cellX0 = tileX0;
            cellY0 = tileY0;
            cellX1 = tileX1;
            cellY1 = tileY1;
        } else {
            int fromX;
            int toX;
            int fromY;
            int toY;
            // Only one side is redrawn per axis: a move right redraws from the old right edge plus
            // one to the new right edge, otherwise the new left columns. Example: x from 0 to 20
            // moves columns 0-15 to 1-16, so only column 16 is drawn, at cache x 256 % 256 = 0,
            // over column 0, which has just left view.
            if (cellX0 != tileX0 || cellX1 != tileX1) {
                if (cellX0 < tileX0 || cellX1 < tileX1) {
                    fromX = cellX1 + 1;
                    toX = tileX1;
                } else {
                    fromX = tileX0;
                    toX = cellX0 - 1;
                }
                redrawCache(fromX, tileY0, toX, tileY1);
                cellX0 = tileX0;
                cellX1 = tileX1;
            }
            // Each strip spans the full new range of the other axis, so a diagonal move also fills
            // the corner.
            if (cellY0 != tileY0 || cellY1 != tileY1) {
                if (cellY0 < tileY0 || cellY1 < tileY1) {
                    fromY = cellY1 + 1;
                    toY = tileY1;
                } else {
                    fromY = tileY0;
                    toY = cellY0 - 1;
                }
                redrawCache(tileX0, fromY, tileX1, toY);
                cellY0 = tileY0;
                cellY1 = tileY1;
            }
        }
        // Cache position of the view's top-left; when the end position is not greater than the
        // start, the view wraps past the cache edge in that axis and is blitted in two or four
        // pieces.
        srcX = x % cacheWidth;
        srcY = y % cacheHeight;
        srcX2 = (x + viewWidth) % cacheWidth;
        srcY2 = (y + viewHeight) % cacheHeight;
        if (srcX2 > srcX) {
            if (srcY2 > srcY) {
                Renderer.drawImageRegion(graphics, cacheImage, srcX, srcY, 240, 320, 0, 0, 0);
            } else {
                // Example: y 100, viewHeight 320, cache height 336: srcY 100 and srcY2 84, so
                // cache rows 100 to 335 (236 rows) go to screen y 0 and rows 0 to 83 to screen y
                // 236.
                Renderer.drawImageRegion(graphics, cacheImage, srcX, srcY, 240, 320 - srcY2, 0, 0, 0);
                Renderer.drawImageRegion(graphics, cacheImage, srcX, 0, 240, srcY2, 0, 0, 320 - srcY2);
            }
        } else if (srcY2 > srcY) {
            Renderer.drawImageRegion(graphics, cacheImage, srcX, srcY, 240 - srcX2, 320, 0, 0, 0);
            Renderer.drawImageRegion(graphics, cacheImage, 0, srcY, srcX2, 320, 0, 240 - srcX2, 0);
        } else {
            Renderer.drawImageRegion(graphics, cacheImage, srcX, srcY, 240 - srcX2, 320 - srcY2, 0, 0, 0);
            Renderer.drawImageRegion(graphics, cacheImage, srcX, 0, 240 - srcX2, srcY2, 0, 0, 320 - srcY2);
            Renderer.drawImageRegion(graphics, cacheImage, 0, srcY, srcX2, 320 - srcY2, 0, 240 - srcX2, 0);
            Renderer.drawImageRegion(graphics, cacheImage, 0, 0, srcX2, srcY2, 0, 240 - srcX2, 320 - srcY2);
        }
        // When the map is narrower than the screen, cameraX holds the negative centering offset,
        // so -cameraX is the bar width. Example: a 12-tile map, 192 pixels, gives cameraX -24 and
        // bars 24 wide at x 0 and x 216.
        switch (hasHorizontalPad) {
            case 1:
                Renderer.fillRect(graphics, 0, 0, -cameraX, 320, 0);
                Renderer.fillRect(graphics, 240 + cameraX, 0, -cameraX, 320, 0);
                break;
        }
        switch (hasVerticalPad) {
            case 1:
                Renderer.fillRect(graphics, 0, 0, 240, -cameraY, 0);
                Renderer.fillRect(graphics, 0, 320 + cameraY, 240, -cameraY, 0);
                break;
        }
    }

    /**
     * Paints map tile columns fromX to toX and rows fromY to toY, inclusive, into the cache at
     * their wrapped positions, primary layer first and secondary over it. A negative start is
     * moved to 0 and the end shifted right by the same amount, keeping the tile count: fromX -3,
     * toX 10 draws columns 0 to 13.
     */
    private static void redrawCache(int fromX, int fromY, int toX, int toY) {
        int startX = toX < 0 ? 0 : toX;
        int clipX = fromX < 0 ? startX - fromX : startX;
        int startY = toY < 0 ? 0 : toY;
        int clipY = fromY < 0 ? startY - fromY : startY;
        int minX = fromX < 0 ? 0 : fromX;
        int minY = fromY < 0 ? 0 : fromY;
        int layerIndex = (minY * mapWidth + minX) * 2;
        // Bytes to skip from the last drawn cell of one row to the first of the next. Example:
        // mapWidth 20 and the single column 16 give (20 - 1 - 16 + 16) * 2 = 38, that is 19 cells.
        int rowSkip = (mapWidth - 1 - clipX + minX) * 2;
        int py = (minY << tileShift) % cacheHeight;
        int px = (minX << tileShift) % cacheWidth;
        for (int row = minY; row <= clipY; row++) {
            int cx = px;
            for (int col = minX; col <= clipX; col++) {
                // Reads stop at the end of tileLayer, so cells past the map's last byte are not
                // painted.
                if (layerIndex < tileLayer.length) {
                    int primaryTile = tileLayer[layerIndex++] & 0xff;
                    if (layerIndex < tileLayer.length) {
                        int secondaryTile = tileLayer[layerIndex++] & 0xff;
                        // Tile byte: the low 6 bits are the tile index, and bits 7 and 6 are
                        // passed to getFlipFlags. Only a raw primary byte of 63 fills the cell
                        // with the current cacheGraphics color.
                        if (primaryTile != 63) {
                            int flip = Renderer.getFlipFlags((primaryTile & 0x80) != 0, (primaryTile & 0x40) != 0);
                            int tileIndex;
                            // Example: primary byte 0x85 gives flip bits 1 and 0 and index 5; with
                            // 4 tiles per row that is source x 16, y 16.
                            int srcX = ((tileIndex = primaryTile & 0x3f) % primaryTilesPerRow) << tileShift;
                            int srcY = (tileIndex / primaryTilesPerRow) << tileShift;
                            Renderer.drawImageRegion(cacheGraphics, primaryTileset, srcX, srcY, tileWidth, tileHeight,
                                    flip, cx, py);
                        } else {
                            // The clip is reset to the whole cache so the fill is not cut by an
                            // earlier clip on cacheGraphics.
                            cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
                            cacheGraphics.fillRect(cx, py, tileWidth, tileHeight);
                        }
                        // A secondary byte of 63 draws nothing, leaving the primary tile visible.
                        if (secondaryTile != 63) {
                            int flip = Renderer.getFlipFlags((secondaryTile & 0x80) != 0, (secondaryTile & 0x40) != 0);
                            int tileIndex;
                            int srcX = ((tileIndex = secondaryTile & 0x3f) % secondaryTilesPerRow) << tileShift;
                            int srcY = (tileIndex / secondaryTilesPerRow) << tileShift;
                            Renderer.drawImageRegion(cacheGraphics, secondaryTileset, srcX, srcY, tileWidth, tileHeight,
                                    flip, cx, py);
                        }
                        // Destination x wraps at the cache width, matching the modulo used for px.
                        if ((cx += tileWidth) >= cacheWidth) {
                            cx -= cacheWidth;
                        }
                    }
                }
            }
            layerIndex += rowSkip;
            if ((py += tileHeight) >= cacheHeight) {
                py -= cacheHeight;
            }
        }
    }

    /**
     * Limits the camera to map size minus screen size minus one pixel. When the map fits on screen
     * in an axis, the camera is pinned to a negative offset that centres it, and draw fills the
     * margins. Example: a 10-tile-wide map gives viewWidth 160 and cameraX -((240 - 160) >> 1) =
     * -40.
     */
    private static void computeViewBounds() {
        minCameraX = 0;
        minCameraY = 0;
        maxCameraX = (mapWidth << tileShift) - 240 - 1;
        maxCameraY = (mapHeight << tileShift) - 320 - 1;
        if (mapWidth << tileShift <= 240) {
            viewWidth = mapWidth << 4;
            int centered = -(240 - viewWidth >> 1);
            maxCameraX = centered;
            minCameraX = centered;
            cameraX = centered;
            hasHorizontalPad = 1;
        } else {
            viewWidth = 240;
            hasHorizontalPad = 0;
        }
        if (mapHeight << tileShift <= 320) {
            viewHeight = mapHeight << 4;
            int centered = -(320 - viewHeight >> 1);
            maxCameraY = centered;
            minCameraY = centered;
            cameraY = centered;
            hasVerticalPad = 1;
        } else {
            viewHeight = 320;
            hasVerticalPad = 0;
        }
    }

    private static void clampCamera() {
        cameraX = MathUtil.clamp(cameraX, minCameraX, maxCameraX);
        cameraY = MathUtil.clamp(cameraY, minCameraY, maxCameraY);
    }

    /**
     * Collapses both ranges to 0, so moveTo and the clamp helpers return 0 until computeViewBounds
     * runs again in loadMap.
     */
    public static void resetCamera() {
        maxCameraX = 0;
        minCameraX = 0;
        cameraX = 0;
        maxCameraY = 0;
        minCameraY = 0;
        cameraY = 0;
    }

    /**
     * Returns the clamped value without moving the camera.
     */
    public static int clampCameraX(int x) {
        return MathUtil.clamp(x, minCameraX, maxCameraX);
    }

    public static int clampCameraY(int y) {
        return MathUtil.clamp(y, minCameraY, maxCameraY);
    }

    /**
     * Sets then clamps, so after this call the camera lies inside the current bounds.
     */
    public static void moveTo(int x, int y) {
        cameraX = x;
        cameraY = y;
        clampCamera();
    }

    /**
     * Unlike moveTo, these setters do not clamp to the view bounds.
     */
    public static void setCameraX(int x) {
        cameraX = x;
    }

    public static void setCameraY(int y) {
        cameraY = y;
    }

    public static int getMapWidth() {
        return mapWidth;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static int getMapPixelWidth() {
        return mapPixelWidth;
    }

    public static int getMapPixelHeight() {
        return mapPixelHeight;
    }

    public static int getMaxScrollX() {
        return maxScrollX;
    }

    public static int getMaxScrollY() {
        return maxScrollY;
    }

    public static int getOriginX() {
        return originX;
    }

    public static int getOriginY() {
        return originY;
    }

    /**
     * Matches the 16-pixel tileWidth and tileHeight that loadMap sets.
     */
    public static int getTileSize() {
        return 16;
    }
}
