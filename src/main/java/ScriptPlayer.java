/*
 * Runs the scripted scenes of a level and also models one moving unit with a timed slow. The
 * static side works like this: loadScript turns a text resource into rows of signed bytes plus a
 * pool of strings, and runScript then executes the row at pc by its first byte, driving the
 * camera, entities, flags and screens through TowerGameCanvas, Camera and GameData. Rows that hand
 * control back to the game clear running and end the loop. The public advanceScript and
 * updateTimer set it again, so a later runScript call carries on from the next row. The instance
 * side takes its stats from TowerStats by type, and currentSpeed, startSlow and tickSlow together
 * give a slow that expires. All script state is static, so every instance shares one interpreter.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptPlayer
{
    /**
     * Copied from TowerStats.maxHealth at the constructor's type index. It stays 0 for a type
     * outside 0 to 8 and for the no-argument constructor; killGold and killScore follow the same
     * rule.
     */
    public int maxHealth;
    public int killGold;
    /**
     * Base movement per step. It is 3 for types 2 and 3 and 2 for the other known types, and it is
     * read through currentSpeed, which lowers it while frozen or slowed.
     */
    private int speed;
    public Sprite hitSprite;
    public boolean hitShown;
    /**
     * Set by startSlow and cleared by tickSlow once slowTimer has run down.
     */
    public boolean slowed;
    public int slowTimer;
    public int killScore;
    /**
     * Row index of the current instruction. After reset or a failed branch search it is -1, so the
     * next advanceScript lands on row 0.
     */
    private static int pc = -1;
    /**
     * Second byte of the most recent opcode-0 row. Opcodes 4, 20 and 32 reset it to 0.
     */
    private static byte subOp = -1;
    /**
     * Compared against the first operand of opcode 7 to choose between waiting and starting a
     * wave.
     */
    public static int score = 0;
    /**
     * String pool filled from '$' lines of the script file, indexed by opcode 29.
     */
    private static String[] strings;
    private static int scriptLength;
    /**
     * One byte array per non-empty script line, with the opcode at index 0 and the operands after
     * it.
     */
    private static byte[][] script;
    /**
     * Loop condition of runScript. It is cleared by stopScript and set by advanceScript and
     * skipInstruction.
     */
    private static boolean running = false;
    /**
     * Cleared by loadLevel; no code here sets it back to true.
     */
    public static boolean sceneReady = false;
    public static int frame = 0;
    /**
     * Reset to 0 by clearState.
     */
    public static int counter = 0;
    
         /**
          * One row per scene. loadLevel copies column 0 into TowerGameCanvas.chapterIndex, and
          * those first-column values 7, 8, 16, 23 and 29 match the thresholds resetSlots uses.
          */
         public static int[][] sceneData = { { 7, 233, 583, 1 }, { 8, 227, 427, 0 }, { 16, 135, 595, 0 }, { 23, 357, 314, 2 }, { 29, 55, 605, 3 } };
    
         /**
          * True from showSkillAt until checkSkillEffect sees the skill animation finish.
          */
         private static boolean skillShowing = false;
    
         /**
          * For each entry of the last opcode-51 row, the index into GameData.entities of the
          * entity that entry moves.
          */
         public static int[] targetIndices;
    
         /**
          * Per-entry horizontal step from opcode 51: the entry's speed, negated when the entity
          * starts right of its target.
          */
         private static int[] stepX;
    
         private static int[] stepY;
    
         /**
          * Per-entry destination decoded by opcode 51 from two operand bytes.
          */
         private static int[] targetX;
    
         private static int[] targetY;
    
         /**
          * Action to apply later on the axis that moves second; only the one opposite the chosen
          * first axis is written.
          */
         private static byte[] pendingAnimX;
    
         private static byte[] pendingAnimY;
    
         private static boolean[] finished;
    
         /**
          * Opcode 51 sets exactly one of xFirst and yFirst per entry, from the entry's axis-order
          * byte.
          */
         private static boolean[] xFirst;
    
         private static boolean[] yFirst;
    
         /**
          * Per-entry byte copied from the entry's offset 11 by opcode 51.
          */
         private static byte[] mode;
    
         /**
          * Entity indices picked by opcode 43, in operand order. It is set to null when that
          * opcode carries no id list.
          */
         public static int[] selection = null;
    
         /**
          * Destination most recently passed to setTarget or moveHero.
          */
         private static int lastX = 0;
    
         private static int lastY = 0;
    
         /**
          * Per-slot movement state sized for 20 slots, of which moveHero writes only slot 0.
          */
         private static boolean[] dirty = new boolean[20];
    
         private static int[] dirX = new int[20];
    
         private static int[] dirY = new int[20];
    /**
     * Four (x, y) offset pairs: two vertical ones of 14 pixels and two horizontal ones of 23
     * pixels.
     */
    private static final byte[][] directionTable = { { 0, -14 }, { -23, 0 }, { 23, 0 }, { 0, 14 } };
    private static final byte[][] padTable = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    /**
     * Camera origin goal, already shifted and clamped by setCameraTarget or copied from the
     * current camera X.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static boolean deferred;
    /**
     * While true, each updateTimer call counts timerTicks down and then resumes the script.
     */
    private static boolean timerActive;
    private static int timerTicks;
    
    static {
        ScriptPlayer.cameraTargetX = 0;
        ScriptPlayer.cameraTargetY = 0;
        ScriptPlayer.deferred = false;
        ScriptPlayer.timerActive = false;
        // -1 means no wait is loaded; opcode 6 overwrites it before timerActive is set.
        ScriptPlayer.timerTicks = -1;
    }
    
         /**
          * Leaves every stat at 0 and hitSprite null, so currentSpeed returns 0 until speed is
          * set.
          */
         public ScriptPlayer() {
    }
    
         public ScriptPlayer(final int type) {
        // Created before the switch, so an unknown type still gets a hit sprite while its stats
        // stay 0.
        this.hitSprite = Sprite.createSprite(GameData.hitSprite);
        switch (type) {
            case 0: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[0];
                this.killScore = TowerStats.killScore[0];
                this.killGold = TowerStats.killGold[0];
                return;
            }
            case 1: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[1];
                this.killScore = TowerStats.killScore[1];
                this.killGold = TowerStats.killGold[1];
                return;
            }
            // Types 2 and 3 are the only ones given speed 3.
            case 2: {
                this.speed = 3;
                this.maxHealth = TowerStats.maxHealth[2];
                this.killScore = TowerStats.killScore[2];
                this.killGold = TowerStats.killGold[2];
                return;
            }
            case 3: {
                this.speed = 3;
                this.maxHealth = TowerStats.maxHealth[3];
                this.killScore = TowerStats.killScore[3];
                this.killGold = TowerStats.killGold[3];
                return;
            }
            case 4: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[4];
                this.killScore = TowerStats.killScore[4];
                this.killGold = TowerStats.killGold[4];
                return;
            }
            case 5: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[5];
                this.killScore = TowerStats.killScore[5];
                this.killGold = TowerStats.killGold[5];
                return;
            }
            case 6: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[6];
                this.killScore = TowerStats.killScore[6];
                this.killGold = TowerStats.killGold[6];
                return;
            }
            case 7: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[7];
                this.killScore = TowerStats.killScore[7];
                this.killGold = TowerStats.killGold[7];
                return;
            }
            case 8: {
                this.speed = 2;
                this.maxHealth = TowerStats.maxHealth[8];
                this.killScore = TowerStats.killScore[8];
                this.killGold = TowerStats.killGold[8];
                break;
            }
            // Any other type keeps speed, health, score and gold at 0.
            default: {
                break;
            }
        }
    }
    
         /**
          * Zero while the game is frozen. One fewer while slowed.
          */
         public final int currentSpeed() {
        // For example, speed 3 gives 3 normally, 2 while slowed and 0 while GameData.frozen is
        // set, whatever the slow state.
        if (!GameData.frozen) {
            if (!this.slowed) {
                return this.speed;
            }
            return this.speed - 1;
        }
        else {
            return 0;
        }
    }
    
         /**
          * Counts down once per call. When the count reaches zero, the next call clears the
          * slow.
          */
         public final void tickSlow() {
        // After startSlow the count goes from 50 down to 0 over 50 calls, and the 51st call is the
        // one that clears slowed.
        if (this.slowTimer > 0) {
            --this.slowTimer;
        }
        else {
            this.slowed = false;
            this.slowTimer = 0;
        }
    }
    
         /**
          * Calling it again while already slowed restarts the count at 50 instead of adding to it.
          */
         public final void startSlow() {
        this.slowed = true;
        // The slow lasts 50 ticks before tickSlow clears it.
        this.slowTimer = 50;
    }
    
         /**
          * Moves to the next row and re-arms the loop. It does not run anything itself; the next
          * runScript call executes the new row.
          */
         public static void advanceScript() {
        ++pc;
        ScriptPlayer.running = true;
    }
    
         /**
          * Skips the following row: pc goes from n to n + 2.
          */
         private static void skipInstruction() {
        pc += 2;
        ScriptPlayer.running = true;
    }
    
         /**
          * Only clears the flag, so runScript leaves its loop at the next check, after the current
          * case has finished.
          */
         private static void stopScript() {
        ScriptPlayer.running = false;
    }
    
         /**
          * Marks the first N entries of Renderer.slotStates with 1, where N grows with the
          * chapter: chapter 10 is above 8 but at most 16, so slots 0 to 2 are set. Entries past N
          * keep their previous values.
          */
         public static void resetSlots() {
        int count;
        if (TowerGameCanvas.chapterIndex <= 7) {
            count = 1;
        }
        else if (TowerGameCanvas.chapterIndex <= 8) {
            count = 2;
        }
        else if (TowerGameCanvas.chapterIndex <= 16) {
            count = 3;
        }
        else if (TowerGameCanvas.chapterIndex <= 23) {
            count = 4;
        }
        else {
            count = 5;
        }
        for (int i = 0; i < count; ++i) {
            Renderer.slotStates[i] = 1;
        }
    }
    
         /**
          * Index into sceneData, not a chapter number. Level 2, for example, selects chapter 16
          * and then starts transition 7 with the cached images dropped.
          */
         public static void loadLevel(final int level) {
        ScriptPlayer.sceneReady = false;
        TowerGameCanvas.chapterIndex = (byte)ScriptPlayer.sceneData[level][0];
        TowerGameCanvas.startTransition((byte)7);
        clearState();
    }
    
         /**
          * Drops the first six loaded images and the scene image so the next scene loads its own.
          */
         public static void clearState() {
        for (int i = 0; i < 6; ++i) {
            GameData.loadedImages[i] = null;
        }
        Renderer.sceneImage = null;
        ScriptPlayer.counter = 0;
    }
    
         // Executes instructions while the script is running; an instruction that
         // leaves the switch with break moves on to the next instruction.
         public static void runScript() {
        // Every pass sleeps 10 ms first, so an instruction that neither moves pc nor stops the
        // loop is checked again after that pause.
        while (ScriptPlayer.running) {
            TowerGameCanvas.sleepMs(10);
            // A case that uses continue leaves pc as it set it. A case that uses break gets one
            // extra advanceScript at the bottom of the loop, so a jump or wait there ends one row
            // past the value it wrote.
            switch (ScriptPlayer.script[ScriptPlayer.pc][0]) {
                case 98: {
                    advanceScript();
                    continue;
                }
                case 99: {
                    // Access check: on failure the script stops on this row, and on success the
                    // next row is skipped.
                    if (!TowerGameCanvas.checkAccess(ScriptPlayer.script[ScriptPlayer.pc][1])) {
                        stopScript();
                        continue;
                    }
                    skipInstruction();
                    continue;
                }
                case 40: {
                    advanceScript();
                    continue;
                }
                case 18: {
                    advanceScript();
                    continue;
                }
                case 5: {
                    stopScript();
                    continue;
                }
                case 39: {
                    stopScript();
                    continue;
                }
                case 17: {
                    advanceScript();
                    continue;
                }
                case 49: {
                    advanceScript();
                    continue;
                }
                case 50: {
                    advanceScript();
                    continue;
                }
                case 57: {
                    advanceScript();
                    continue;
                }
                case 56: {
                    advanceScript();
                    continue;
                }
                case 54: {
                    advanceScript();
                    continue;
                }
                case 41: {
                    // Copies operands 1 to 3 into the Overlay flash settings.
                    setFlash(ScriptPlayer.script[ScriptPlayer.pc][1], ScriptPlayer.script[ScriptPlayer.pc][2], ScriptPlayer.script[ScriptPlayer.pc][3]);
                    advanceScript();
                    continue;
                }
                // Camera move. A 3-byte row targets the position of the entity whose id is operand
                // 1, with operand 2 as speed; a longer row carries x and y as byte pairs 1-2 and
                // 3-4, with speed in byte 5.
                case 1: {
                    int destX = 0;
                    int destY = 0;
                    byte speed;
                    if (ScriptPlayer.script[ScriptPlayer.pc].length == 3) {
                        // If no entity has that id, the destination stays (0, 0).
                        for (byte i = 0; i < GameData.entityCount; ++i) {
                            if (GameData.entities[i].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                                destX = GameData.entities[i].posX;
                                destY = GameData.entities[i].posY;
                                break;
                            }
                        }
                        speed = ScriptPlayer.script[ScriptPlayer.pc][2];
                    }
                    else {
                        destX = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][1], ScriptPlayer.script[ScriptPlayer.pc][2]);
                        destY = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][3], ScriptPlayer.script[ScriptPlayer.pc][4]);
                        speed = ScriptPlayer.script[ScriptPlayer.pc][5];
                    }
                    // A zero or negative speed snaps the camera at once, with its origin 120 left
                    // of and 160 above the point, and the script carries on; a positive speed only
                    // records a clamped target and stops the script.
                    if (speed <= 0) {
                        Camera.moveTo(destX - 120, destY - 160);
                        break;
                    }
                    setCameraTarget(destX, destY, speed, true);
                    stopScript();
                    continue;
                }
                case 19: {
                    TowerGameCanvas.waveActive = true;
                    stopScript();
                    continue;
                }
                case 2: {
                    TowerGameCanvas.waveActive = true;
                    stopScript();
                    continue;
                }
                // No-op rows that simply advance.
                case 100:
                case 27: {
                    break;
                }
                // Waits until TowerGameCanvas.clickLock is false, polling every pass; opcode 26
                // waits for the opposite state.
                case 25: {
                    if (!TowerGameCanvas.clickLock) {
                        break;
                    }
                    continue;
                }
                case 26: {
                    if (TowerGameCanvas.clickLock) {
                        break;
                    }
                    continue;
                }
                // Places the marker over the entity with id operand 1, using animation operand 2,
                // and then stops. The return ends this call at once.
                case 13: {
                    for (int i = 0; i < GameData.entityCount; ++i) {
                        if (GameData.entities[i].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            showMarkerAt(GameData.entities[i], ScriptPlayer.script[ScriptPlayer.pc][2], true);
                            stopScript();
                            return;
                        }
                    }
                    continue;
                }
                // Starts the skill effect on the entity and advances, then returns. running stays
                // true, so a later runScript call continues from the next row.
                case 21: {
                    for (int i = 0; i < GameData.entityCount; ++i) {
                        if (GameData.entities[i].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            showSkillAt(GameData.entities[i], ScriptPlayer.script[ScriptPlayer.pc][2]);
                            advanceScript();
                            return;
                        }
                    }
                    continue;
                }
                // Resets subOp, switches to screen 10, opens guide 3 and stops.
                case 32: {
                    subOp = 0;
                    TowerGameCanvas.setScreen(10);
                    GameMenuScreens.showGuide(3);
                    stopScript();
                    continue;
                }
                // Operand 2 equal to 0 sets branch flag operand 1, and any other value clears it.
                case 28: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][2] == 0) {
                        TowerGameCanvas.setBranchFlag(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    else {
                        TowerGameCanvas.clearBranchFlag(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    advanceScript();
                    continue;
                }
                // Relative jump when the flag is set. At pc 10 with offset 3, pc becomes 13 and
                // then advanceScript moves it to 14; with the flag clear it just moves to 11.
                case 30: {
                    if (!TowerGameCanvas.isBranchFlagClear(ScriptPlayer.script[ScriptPlayer.pc][1])) {
                        ScriptPlayer.pc += ScriptPlayer.script[ScriptPlayer.pc][2];
                    }
                    advanceScript();
                    continue;
                }
                // Jumps by the offset stored at the position of the current list choice, read from
                // the current row before pc changes. At pc 20 with cursor 1 and byte 2 equal to 4,
                // pc becomes 24 and then 25 after the loop's advance.
                case 31: {
                    ScriptPlayer.pc += ScriptPlayer.script[ScriptPlayer.pc][TowerGameCanvas.listCursor + 1];
                    break;
                }
                case 38: {
                    stopScript();
                    TowerGameCanvas.startTransition((byte)13);
                    continue;
                }
                case 35: {
                    resetMapPosition(ScriptPlayer.script[ScriptPlayer.pc][1], ScriptPlayer.script[ScriptPlayer.pc][2]);
                    stopScript();
                    continue;
                }
                // Hero move with x and y from byte pairs 1-2 and 3-4, speed in byte 5 and camera
                // mode in byte 7; opcode 16 differs only in the flag passed as the last argument.
                case 16:
                case 12: {
                    moveHero(MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][1], ScriptPlayer.script[ScriptPlayer.pc][2]), MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][3], ScriptPlayer.script[ScriptPlayer.pc][4]), ScriptPlayer.script[ScriptPlayer.pc][5], ScriptPlayer.script[ScriptPlayer.pc][6], ScriptPlayer.script[ScriptPlayer.pc][7], ScriptPlayer.script[ScriptPlayer.pc][0] == 16);
                    // A non-zero speed stops the script; speed 0 lets it run straight on to the
                    // next row.
                    if (ScriptPlayer.script[ScriptPlayer.pc][5] != 0) {
                        stopScript();
                        continue;
                    }
                    break;
                }
                // Operand 2 equal to 1 records the current camera X and sets deferred; any other
                // value only advances.
                case 44: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][2] == 1) {
                        deferMapPosition(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    advanceScript();
                    continue;
                }
                // Absolute jump to the row given by bytes 1-2. Because of the advance after break,
                // execution resumes one row after that target: a target of 40 runs row 41 next.
                case 11: {
                    ScriptPlayer.pc = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][1], ScriptPlayer.script[ScriptPlayer.pc][2]);
                    break;
                }
                // Operand 1 of 1 starts transition 15 and operand 2 switches to screen 19, both
                // stopping the script; any other value is stored as the pending screen and the
                // script continues.
                case 20: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][1] == 1) {
                        TowerGameCanvas.startTransition((byte)15);
                        subOp = 0;
                        stopScript();
                        return;
                    }
                    if (ScriptPlayer.script[ScriptPlayer.pc][1] == 2) {
                        TowerGameCanvas.setScreen(19);
                        subOp = 0;
                        stopScript();
                        return;
                    }
                    TowerGameCanvas.pendingScreen = ScriptPlayer.script[ScriptPlayer.pc][1];
                    break;
                }
                case 36: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][2] == 0) {
                        TowerGameCanvas.setHideFlag(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    else {
                        TowerGameCanvas.clearHideFlag(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    advanceScript();
                    continue;
                }
                // Group move setup. Byte 1 is the entry count and byte 2 the entry size, and entry
                // j starts at byte j*stride+3 with this layout: id, x pair, y pair, x action, y
                // action, speed, mode, axis order.
                case 51: {
                    ScriptPlayer.targetIndices = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.targetX = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.targetY = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    int[] speeds = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.stepX = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.stepY = new int[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.finished = new boolean[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.xFirst = new boolean[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.yFirst = new boolean[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.mode = new byte[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.pendingAnimX = new byte[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    ScriptPlayer.pendingAnimY = new byte[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    // number of bytes per entry in this instruction
                    final byte stride = ScriptPlayer.script[ScriptPlayer.pc][2];
                    // Every array above is sized from byte 1, so each entry index j lines up
                    // across all of them.
                    for (int j = 0; j < ScriptPlayer.script[ScriptPlayer.pc][1]; ++j) {
                        for (int k = 0; k < GameData.entityCount; ++k) {
                            // The entity search does not stop at a match, so if two entities share
                            // an id the later one wins. An entry with no match keeps entity index
                            // 0, target (0, 0) and finished false.
                            if (GameData.entities[k].getId() == ScriptPlayer.script[ScriptPlayer.pc][j * stride + 3]) {
                                ScriptPlayer.targetX[j] = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][j * stride + 4], ScriptPlayer.script[ScriptPlayer.pc][j * stride + 5]);
                                ScriptPlayer.targetY[j] = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][j * stride + 6], ScriptPlayer.script[ScriptPlayer.pc][j * stride + 7]);
                                // Axis order 1 means move along x first. The first axis's action
                                // starts now only if the entity is not already level with the
                                // target on that axis, and the other axis's action is stored for
                                // later.
                                if (ScriptPlayer.script[ScriptPlayer.pc][j * stride + 12] == 1) {
                                    ScriptPlayer.xFirst[j] = true;
                                    ScriptPlayer.yFirst[j] = false;
                                    if (ScriptPlayer.script[ScriptPlayer.pc][j * stride + 8] >= 0 && GameData.entities[k].posX != ScriptPlayer.targetX[j]) {
                                        GameData.entities[k].setAction(ScriptPlayer.script[ScriptPlayer.pc][j * stride + 8]);
                                    }
                                    ScriptPlayer.pendingAnimY[j] = ScriptPlayer.script[ScriptPlayer.pc][j * stride + 9];
                                }
                                else {
                                    ScriptPlayer.yFirst[j] = true;
                                    ScriptPlayer.xFirst[j] = false;
                                    if (ScriptPlayer.script[ScriptPlayer.pc][j * stride + 9] >= 0 && GameData.entities[k].posY != ScriptPlayer.targetY[j]) {
                                        GameData.entities[k].setAction(ScriptPlayer.script[ScriptPlayer.pc][j * stride + 9]);
                                    }
                                    ScriptPlayer.pendingAnimX[j] = ScriptPlayer.script[ScriptPlayer.pc][j * stride + 8];
                                }
                                // Each step points toward the target. An entity at x 50 with
                                // target 30 and speed 2 gets stepX -2, while an entity already at
                                // the target coordinate gets +2.
                                speeds[j] = ScriptPlayer.script[ScriptPlayer.pc][j * stride + 10];
                                ScriptPlayer.stepX[j] = speeds[j];
                                if (GameData.entities[k].posX - ScriptPlayer.targetX[j] > 0) {
                                    ScriptPlayer.stepX[j] = -speeds[j];
                                }
                                ScriptPlayer.stepY[j] = speeds[j];
                                if (GameData.entities[k].posY - ScriptPlayer.targetY[j] > 0) {
                                    ScriptPlayer.stepY[j] = -speeds[j];
                                }
                                ScriptPlayer.targetIndices[j] = k;
                                ScriptPlayer.mode[j] = ScriptPlayer.script[ScriptPlayer.pc][j * stride + 11];
                                ScriptPlayer.finished[j] = false;
                            }
                        }
                    }
                    // Stops so the per-frame movement code can carry the group to their targets
                    // before resuming the script.
                    stopScript();
                    continue;
                }
                // Builds a list from consecutive pool strings: count 3 starting at pool index 5
                // shows strings 5, 6 and 7, and then the script stops to wait for a choice.
                case 29: {
                    final String[] lines = new String[ScriptPlayer.script[ScriptPlayer.pc][1]];
                    for (int j = 0; j < ScriptPlayer.script[ScriptPlayer.pc][1]; ++j) {
                        lines[j] = ScriptPlayer.strings[MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][2], ScriptPlayer.script[ScriptPlayer.pc][3]) + j];
                    }
                    TowerGameCanvas.setList(lines);
                    stopScript();
                    continue;
                }
                // Selection setup. A row of at most two bytes clears the selection, and a zero
                // count keeps the previous one; both advance and end this call.
                case 43: {
                    if (ScriptPlayer.script[ScriptPlayer.pc].length <= 2) {
                        ScriptPlayer.selection = null;
                        advanceScript();
                        return;
                    }
                    if (ScriptPlayer.script[ScriptPlayer.pc][2] == 0) {
                        advanceScript();
                        return;
                    }
                    ScriptPlayer.selection = new int[ScriptPlayer.script[ScriptPlayer.pc][2]];
                    // Ids are matched against operand bytes 3 onward in order. An id that matches
                    // no entity leaves its slot at 0, and a repeated match keeps the highest
                    // entity index.
                    for (int j = 0; j < GameData.entityCount; ++j) {
                        for (int k = 0; k < ScriptPlayer.script[ScriptPlayer.pc][2]; ++k) {
                            if (GameData.entities[j].getId() == ScriptPlayer.script[ScriptPlayer.pc][3 + k]) {
                                ScriptPlayer.selection[k] = j;
                            }
                        }
                    }
                    break;
                }
                // Hides the first entity with id operand 1, then advances and ends this call.
                case 15: {
                    for (int j = 0; j < GameData.entityCount; ++j) {
                        if (GameData.entities[j].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            GameData.entities[j].setVisible(false);
                            advanceScript();
                            return;
                        }
                    }
                    continue;
                }
                // Shows the entity, first setting action operand 2 when that is not negative, and
                // stops. Opcode 52 below does the same but keeps going.
                case 9: {
                    for (int j = 0; j < GameData.entityCount; ++j) {
                        if (GameData.entities[j].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            if (ScriptPlayer.script[ScriptPlayer.pc][2] >= 0) {
                                GameData.entities[j].setAction(ScriptPlayer.script[ScriptPlayer.pc][2]);
                            }
                            GameData.entities[j].setVisible(true);
                            stopScript();
                            return;
                        }
                    }
                    continue;
                }
                case 52: {
                    for (int j = 0; j < GameData.entityCount; ++j) {
                        if (GameData.entities[j].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            if (ScriptPlayer.script[ScriptPlayer.pc][2] >= 0) {
                                GameData.entities[j].setAction(ScriptPlayer.script[ScriptPlayer.pc][2]);
                            }
                            GameData.entities[j].setVisible(true);
                            advanceScript();
                            return;
                        }
                    }
                    continue;
                }
                // Entity move to the x and y held in byte pairs 2-3 and 4-5, with action byte 6,
                // speed byte 7 and camera mode byte 8.
                case 10: {
                    for (int j = 0; j < GameData.entityCount; ++j) {
                        if (GameData.entities[j].getId() == ScriptPlayer.script[ScriptPlayer.pc][1]) {
                            final int destX = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][2], ScriptPlayer.script[ScriptPlayer.pc][3]);
                            final int destY = MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][4], ScriptPlayer.script[ScriptPlayer.pc][5]);
                            if (ScriptPlayer.script[ScriptPlayer.pc][6] >= 0) {
                                GameData.entities[j].setAction(ScriptPlayer.script[ScriptPlayer.pc][6]);
                            }
                            final byte speed;
                            // Zero or negative speed places the entity at once. The camera follows
                            // only when byte 8 is 0.
                            if ((speed = ScriptPlayer.script[ScriptPlayer.pc][7]) <= 0) {
                                GameData.entities[j].setX(destX);
                                GameData.entities[j].setY(destY);
                                if (ScriptPlayer.script[ScriptPlayer.pc][8] == 0) {
                                    Camera.moveTo(destX - 120, destY - 160);
                                }
                                GameData.entities[j].setVisible(true);
                                advanceScript();
                                return;
                            }
                            // A destination coordinate of 0 leaves that axis's step at 0, so that
                            // axis is not moved.
                            int dx = 0;
                            if (destX != 0) {
                                dx = speed;
                                if (GameData.entities[j].posX - destX > 0) {
                                    dx = -speed;
                                }
                            }
                            int dy = 0;
                            if (destY != 0) {
                                dy = speed;
                                if (GameData.entities[j].posY - destY > 0) {
                                    dy = -speed;
                                }
                            }
                            // Records the destination and stops. This break leaves only the entity
                            // loop, and the continue after it skips the bottom advance.
                            setTarget(j, destX, destY, dx, dy, ScriptPlayer.script[ScriptPlayer.pc][8]);
                            stopScript();
                            break;
                        }
                    }
                    continue;
                }
                // Operand 1 at or above score is stored as pendingArg and the script advances; a
                // smaller value starts the wave and stops.
                case 7: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][1] >= ScriptPlayer.score) {
                        TowerGameCanvas.pendingArg = ScriptPlayer.script[ScriptPlayer.pc][1];
                        advanceScript();
                        return;
                    }
                    TowerGameCanvas.waveActive = true;
                    stopScript();
                    continue;
                }
                // Switches to screen 10 with the wave off and subOp reset, then stops.
                case 4: {
                    if (ScriptPlayer.subOp != 0) {
                        ScriptPlayer.subOp = 0;
                    }
                    TowerGameCanvas.setScreen(10);
                    TowerGameCanvas.waveActive = false;
                    stopScript();
                    continue;
                }
                // Timed wait. Operand 3 makes updateTimer count 2, 1, 0, -1, so the fourth call
                // resumes the script; a negative operand resumes on the first call.
                case 6: {
                    ScriptPlayer.timerTicks = ScriptPlayer.script[ScriptPlayer.pc][1];
                    ScriptPlayer.timerActive = true;
                    stopScript();
                    continue;
                }
                // Branch row whose behaviour depends on byte 1, which is also kept in subOp. An
                // unknown subOp neither moves pc nor stops the loop.
                case 0: {
                    ScriptPlayer.subOp = ScriptPlayer.script[ScriptPlayer.pc][1];
                    switch (ScriptPlayer.subOp) {
                        case 1: {
                            // Matches when operand 2 equals pendingArg or is -1. In that case the
                            // camera moves, when the row carries a point, and screen 9 opens.
                            if (ScriptPlayer.script[ScriptPlayer.pc][2] == TowerGameCanvas.pendingArg || ScriptPlayer.script[ScriptPlayer.pc][2] == -1) {
                                if (ScriptPlayer.script[ScriptPlayer.pc].length > 3) {
                                    Camera.moveTo(MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][3], ScriptPlayer.script[ScriptPlayer.pc][4]) - 120, MathUtil.combineBytes(ScriptPlayer.script[ScriptPlayer.pc][5], ScriptPlayer.script[ScriptPlayer.pc][6]) - 160);
                                }
                                TowerGameCanvas.setScreen(9);
                                advanceScript();
                                return;
                            }
                            // On a mismatch the search moves on to the next opcode-0 row below.
                            seekNextBranch(false);
                            return;
                        }
                        case 0: {
                            TowerGameCanvas.setScreen(10);
                            stopScript();
                            return;
                        }
                        // Requests a save, starts transition 7 and advances.
                        case 2: {
                            TowerGameCanvas.wantSave = true;
                            TowerGameCanvas.startTransition((byte)7);
                            advanceScript();
                            return;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                // Operand 3 at or below pendingArg switches to chapter operand 2 and stops;
                // otherwise the script continues.
                case 8: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][3] <= TowerGameCanvas.pendingArg) {
                        TowerGameCanvas.chapterIndex = ScriptPlayer.script[ScriptPlayer.pc][2];
                        TowerGameCanvas.startTransition((byte)7);
                        stopScript();
                        return;
                    }
                    advanceScript();
                    continue;
                }
                // Operand 2 equal to 0 sets D bit operand 1, and any other value clears it.
                case 24: {
                    if (ScriptPlayer.script[ScriptPlayer.pc][2] == 0) {
                        TowerGameCanvas.setBitD(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    else {
                        TowerGameCanvas.clearBitD(ScriptPlayer.script[ScriptPlayer.pc][1]);
                    }
                    advanceScript();
                    continue;
                }
                default: {
                    continue;
                }
            }
            // Reached only through break, and gives those cases their move to the next row.
            advanceScript();
        }
    }
    
         /**
          * Scans forward from the row after pc for opcode-0 rows. A matching subOp-1 row is
          * entered at its next row through fast transition 9, and a subOp-0 row stops the script
          * there through fast transition 10. Rows with other subOps are passed over, though each
          * one still overwrites subOp.
          */
         private static void seekNextBranch(final boolean b) {
        for (int i = ScriptPlayer.pc + 1; i < ScriptPlayer.scriptLength; ++i) {
            if (ScriptPlayer.script[i][0] == 0) {
                ScriptPlayer.subOp = ScriptPlayer.script[i][1];
                switch (ScriptPlayer.subOp) {
                    case 1: {
                        if (ScriptPlayer.script[i][2] == TowerGameCanvas.pendingArg || ScriptPlayer.script[i][2] == -1) {
                            if (ScriptPlayer.script[i].length > 3) {
                                Camera.moveTo(MathUtil.combineBytes(ScriptPlayer.script[i][3], ScriptPlayer.script[i][4]) - 120, MathUtil.combineBytes(ScriptPlayer.script[i][5], ScriptPlayer.script[i][6]) - 160);
                            }
                            TowerGameCanvas.startTransitionFast((byte)9);
                            ScriptPlayer.pc = i;
                            advanceScript();
                            return;
                        }
                        // A non-matching subOp-1 row becomes the new starting point, so the
                        // recursive call resumes the scan from the row after it.
                        ScriptPlayer.pc = i;
                        seekNextBranch(b);
                        return;
                    }
                    case 0: {
                        ScriptPlayer.pc = i;
                        TowerGameCanvas.startTransitionFast((byte)10);
                        stopScript();
                        return;
                    }
                }
            }
        }
        // No branch found: pc returns to -1, so a later advanceScript restarts at row 0.
        ScriptPlayer.pc = -1;
    }
    
         /**
          * Empties the script and pool. Call it before any new loadScript; loadScript already
          * calls it first.
          */
         public static void reset() {
        ScriptPlayer.pc = -1;
        ScriptPlayer.strings = null;
        ScriptPlayer.scriptLength = 0;
        ScriptPlayer.script = null;
    }
    
    /**
     * Loads the script of a level from /d/<level>.txt: one instruction a line, its bytes as
     * numbers split by spaces, the opcode first. A line starting with '$' is a string for
     * opcode 29 instead.
     */
    public static void loadScript(final int level) {
        reset();
        final Vector rows = new Vector();
        final Vector texts = new Vector();
        try {
            // getResourceAsStream returns null for a missing file. The read then throws, the
            // exception is caught below, and the script ends up empty.
            final InputStream in = ScriptPlayer.class.getResourceAsStream("/d/" + level + ".txt");
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                data.write(b);
            }
            in.close();
            // The added newline makes the last line get processed even when the file does not end
            // with one.
            final String text = new String(data.toByteArray(), "UTF-8") + "\n";
            int start = 0;
            for (int end = text.indexOf('\n'); end != -1; start = end + 1, end = text.indexOf('\n', start)) {
                // Trimming removes carriage returns and edge spaces, so blank lines are skipped
                // and "$" lines are recognised even when indented.
                final String line = text.substring(start, end).trim();
                if (line.startsWith("$")) {
                    texts.addElement(line.substring(1));
                }
                else if (line.length() > 0) {
                    final Vector values = new Vector();
                    int from = 0;
                    // Splits on single spaces. Runs of spaces produce empty slices, which the to >
                    // from test drops. When no space remains, to becomes the line length and the
                    // loop ends after the last token.
                    for (int to = line.indexOf(' '); from <= line.length(); from = to + 1, to = line.indexOf(' ', from)) {
                        if (to == -1) {
                            to = line.length();
                        }
                        if (to > from) {
                            values.addElement(line.substring(from, to));
                        }
                    }
                    final byte[] row = new byte[values.size()];
                    for (int i = 0; i < row.length; ++i) {
                        // Each token is cut to a signed byte, so 200 is stored as -56. Values
                        // above 127 only survive through code that rebuilds them, such as
                        // MathUtil.combineBytes on byte pairs.
                        row[i] = (byte)Integer.parseInt((String)values.elementAt(i));
                    }
                    rows.addElement(row);
                }
            }
        }
        catch (final Exception e) {
            // A bad token or read error ends parsing there, but the rows and strings gathered so
            // far are still installed below.
            e.printStackTrace();
        }
        ScriptPlayer.scriptLength = rows.size();
        ScriptPlayer.script = new byte[ScriptPlayer.scriptLength][];
        rows.copyInto(ScriptPlayer.script);
        ScriptPlayer.strings = new String[texts.size()];
        texts.copyInto(ScriptPlayer.strings);
        // Loading never starts execution; running stays false until advanceScript is called.
        ScriptPlayer.running = false;
    }
    
         /**
          * Shows the marker 10 pixels left of and 45 pixels above the sprite's position.
          */
         private static void showMarkerAt(final Sprite sprite, final byte animIndex, final boolean visible) {
        GameData.markerSprite.show(sprite.posX - 10, sprite.posY - 45, animIndex);
        GameData.markerSprite.setVisible(true);
    }
    
         private static void showSkillAt(final Sprite sprite, final byte animIndex) {
        GameData.skillSprite.show(sprite.posX, sprite.posY, animIndex);
        GameData.skillSprite.setVisible(true);
        ScriptPlayer.skillShowing = true;
    }
    
         /**
          * Returns whether the skill effect is still on screen after this check.
          */
         private static boolean checkSkillEffect() {
        // The flag clears only once the effect animation reports it has finished.
        if (ScriptPlayer.skillShowing && GameData.skillSprite.isActionDone(1)) {
            GameData.skillSprite.setVisible(false);
            ScriptPlayer.skillShowing = false;
        }
        return ScriptPlayer.skillShowing;
    }
    
         /**
          * Copies the three values into Overlay unchanged.
          */
         private static void setFlash(final int flashFrames, final int tick, final int flashMode) {
        Overlay.flashFrames = flashFrames;
        Overlay.tick = tick;
        Overlay.flashMode = flashMode;
    }
    
         /**
          * Only the destination is kept, in lastX and lastY; the step and camera arguments are not
          * stored.
          */
         private static void setTarget(final int index, final int x, final int y, final int dx, final int dy, final byte cameraMode) {
        ScriptPlayer.lastX = x;
        ScriptPlayer.lastY = y;
    }
    
         /**
          * Records the destination. Under clickLock, speed 0 places the hero at once; otherwise
          * the per-axis direction is prepared in slot 0. Without clickLock only the camera target
          * may change.
          */
         private static void moveHero(final int x, final int y, final int speed, final byte b, final byte cameraMode, final boolean b3) {
        ScriptPlayer.lastX = x;
        ScriptPlayer.lastY = y;
        if (TowerGameCanvas.clickLock) {
            if (speed == 0) {
                GameData.hero.setX(ScriptPlayer.lastX);
                GameData.hero.setY(ScriptPlayer.lastY);
                GameData.hero.setVisible(true);
                if (cameraMode == 0) {
                    Camera.moveTo(x - 120, y - 160);
                }
                return;
            }
            if (cameraMode == 0) {
                setCameraTarget(x, y, speed, false);
            }
            ScriptPlayer.dirty[0] = false;
            final int distX = x - GameData.hero.posX;
            final int distY = y - GameData.hero.posY;
            // Both branches give each axis a step of plus or minus speed toward the destination,
            // and plus when already level. A hero at (100, 50) heading to (60, 50) at speed 3 gets
            // dirX -3 and dirY +3.
            if (Math.abs(distX) < Math.abs(distY)) {
                if (x < GameData.hero.posX) {
                    ScriptPlayer.dirX[0] = -speed;
                }
                else {
                    ScriptPlayer.dirX[0] = speed;
                }
                if (y < GameData.hero.posY) {
                    ScriptPlayer.dirY[0] = -speed;
                }
                else {
                    ScriptPlayer.dirY[0] = speed;
                }
            }
            else {
                if (y < GameData.hero.posY) {
                    ScriptPlayer.dirY[0] = -speed;
                }
                else {
                    ScriptPlayer.dirY[0] = speed;
                }
                if (x < GameData.hero.posX) {
                    ScriptPlayer.dirX[0] = -speed;
                }
                else {
                    ScriptPlayer.dirX[0] = speed;
                }
            }
        }
        else if (cameraMode == 0) {
            setCameraTarget(x, y, speed, false);
        }
    }
    
         /**
          * Shifts the point to a camera origin and clamps it to the map. A point at x 300 and y
          * 400 becomes 180 and 240 before Camera clamps them.
          */
         private static void setCameraTarget(int x, int y, final int speed, final boolean b) {
        x -= 120;
        x = Camera.clampCameraX(x);
        y = Camera.clampCameraY(y -= 160);
        ScriptPlayer.cameraTargetX = x;
        ScriptPlayer.cameraTargetY = y;
    }
    
         /**
          * Keeps the camera X as the target; the target Y is left unchanged.
          */
         private static void resetMapPosition(final int n, final int n2) {
        ScriptPlayer.cameraTargetX = Camera.getCameraX();
    }
    
         private static void deferMapPosition(final int n) {
        ScriptPlayer.deferred = true;
        ScriptPlayer.cameraTargetX = Camera.getCameraX();
    }
    
         /**
          * Call once per game tick. It returns true while a wait from opcode 6 is still running,
          * and also keeps the skill effect's visibility up to date during that wait.
          */
         public static boolean updateTimer() {
        if (ScriptPlayer.timerActive) {
            checkSkillEffect();
            --ScriptPlayer.timerTicks;
            if (ScriptPlayer.timerTicks < 0) {
                ScriptPlayer.timerActive = false;
                advanceScript();
            }
        }
        return ScriptPlayer.timerActive;
    }
    
         /**
          * Cancels any pending timed wait and forgets the skill effect without hiding its sprite.
          */
         public static void clearFlags() {
        ScriptPlayer.timerActive = false;
        ScriptPlayer.skillShowing = false;
    }
}
