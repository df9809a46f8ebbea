import javax.microedition.lcdui.Graphics;

/**
 * Base for one tower slot. The int id passed to most methods indexes the parallel GameData arrays
 * (effects, effectSprites, hitPoints, attackFlags, lockTargets), so it must be the slot this
 * object occupies.
 */
public abstract class Effect
{

    public abstract boolean hasArrived(int id);

    public abstract void draw(Graphics g);

    public abstract boolean tryTarget(Sprite attacker);

    public abstract void setTarget(Sprite attacker, int id, int type);

    public abstract void applyMove(Sprite attacker, int startX, int startY, int endX, int endY, boolean fromEnemy);

    public abstract void finishAction(int id);

    public abstract void drawEffect(Graphics g);

    public abstract void checkHit(int id);

    public final void startAction(int id)
    {
        stepFrame(id);
    }

    public abstract void drawAt(Graphics g, int id);
    public boolean enabled;
    public int baseIndex;
    public byte frameOffset;
    public int sinValue;
    public int maxRange;
    public int minRange;
    public Sprite homePoint;
    public Sprite targetPoint;

    public boolean attacking;
    public boolean pathActive;
    public boolean blocked;
    public boolean completed;
    public boolean engaged;
    public boolean reloading;
    public int priority;
    public int targetIndex;

    public int lockedX;
    public int lockedY;
    public boolean hitPending;
    public int[] routeData;  // {target index, x, y, target type}

    /**
     * facing 0-3 is an idle direction. Subclasses add 4 (or 8 when GameData.flipped) while aiming
     * at an enemy. lastFacing holds the value last passed to setAnimIndex.
     */
    public int facing;
    public int lastFacing;

    // fixed-point (x4096) sines of +-45 and +-135 degrees and cosines of +-45 degrees
    public static int SIN_45;
    public static int SIN_NEG_45;
    public static int SIN_135;
    public static int SIN_NEG_135;
    public static int COS_45;
    public static int COS_NEG_45;
    static
    {
        Math.sin(0.392699081625D);
        Math.sin(-0.392699081625D);
        Math.sin(1.963495408125D);
        Math.sin(-1.963495408125D);
        Math.cos(0.392699081625D);
        Math.cos(-0.392699081625D);
        Math.cos(1.963495408125D);
        Math.cos(-1.963495408125D);
        Math.sin(1.178097244875D);
        Math.sin(-1.178097244875D);
        Math.sin(2.748893571375D);
        Math.sin(-2.748893571375D);
        Math.cos(1.178097244875D);
        Math.cos(-1.178097244875D);
        Math.cos(2.748893571375D);
        Math.cos(-2.748893571375D);
        SIN_45 = (int)(Math.sin(0.78539816325D) * 4096D);
        SIN_NEG_45 = (int)(Math.sin(-0.78539816325D) * 4096D);
        SIN_135 = (int)(Math.sin(2.35619448975D) * 4096D);
        SIN_NEG_135 = (int)(Math.sin(-2.35619448975D) * 4096D);
        COS_45 = (int)(Math.cos(0.78539816325D) * 4096D);
        COS_NEG_45 = (int)(Math.cos(-0.78539816325D) * 4096D);
        Math.cos(2.35619448975D);
        Math.cos(-2.35619448975D);
        Math.sin(0.5235987755D);
        Math.sin(-0.5235987755D);
        Math.sin(1.047197551D);
        Math.sin(-1.047197551D);
        Math.sin(0.26179938775D);
        Math.sin(-0.26179938775D);
        Math.sin(1.30899693875D);
        Math.sin(-1.30899693875D);
        Math.cos(0.5235987755D);
        Math.cos(-0.5235987755D);
        Math.cos(1.047197551D);
        Math.cos(-1.047197551D);
        Math.cos(0.26179938775D);
        Math.cos(-0.26179938775D);
        Math.cos(1.30899693875D);
        Math.cos(-1.30899693875D);
        Math.sin(1.83259571425D);
        Math.sin(-1.83259571425D);
        Math.sin(2.094395102D);
        Math.sin(-2.094395102D);
        Math.sin(2.6179938775D);
        Math.sin(-2.6179938775D);
        Math.sin(2.8797932652499996D);
        Math.sin(-2.8797932652499996D);
        Math.cos(1.83259571425D);
        Math.cos(-1.83259571425D);
        Math.cos(2.094395102D);
        Math.cos(-2.094395102D);
        Math.cos(2.6179938775D);
        Math.cos(-2.6179938775D);
        Math.cos(2.8797932652499996D);
        Math.cos(-2.8797932652499996D);
        Math.cos(0.0D);
        Math.cos(3.141592653D);
        Math.cos(1.5707963265D);
        Math.cos(-1.5707963265D);
        Math.sin(0.0D);
        Math.sin(3.141592653D);
        Math.sin(1.5707963265D);
        Math.sin(-1.5707963265D);
    }

    /**
     * Reads the stats for the current offset. Ranges are scaled by 4096 to match distances
     * computed as sqrt(...) * 4096, so a table range of 3 becomes 12288.
     */
    private void loadFrameData()
    {
        sinValue = LevelData.sinValues[baseIndex + frameOffset];
        maxRange = LevelData.maxRanges[baseIndex + frameOffset] * 4096;
        minRange = LevelData.minRanges[baseIndex + frameOffset] * 4096;
    }

    /**
     * The first applyMove (not from an enemy) returns facing to the idle range on the old sprite
     * before that sprite is replaced. The frame id is read at frameOffset + 1 before the
     * increment, so the new sprite and the reloaded stats refer to the same offset. baseIndex +
     * frameOffset + 1 must stay inside the tables.
     */
    private void advanceFrame(int id)
    {
        applyMove(GameData.effectSprites[id], -1, -1, -1, -1, false);
        GameData.effectSprites[id] = Sprite.createSprite(GameData.frameIds[GameData.frameBase + baseIndex + frameOffset + 1]);
        frameOffset++;
        loadFrameData();
        applyMove(GameData.effectSprites[id], -1, -1, -1, -1, false);
    }

    private void stepFrame(int id)
    {
        advanceFrame(id);
    }

    public final void resetUnit(int id)
    {
        clearSlot(id);
    }

    /**
     * Refunds half the summed weights of every offset up to and including the current one,
     * truncated: weights 10 and 15 at frameOffset 1 give 12. The slot is then emptied in every
     * GameData array.
     */
    private void clearSlot(int id)
    {
        int frames = 0;
        int idx = baseIndex;
        for(int step = 0; step <= frameOffset; step++)
            frames += LevelData.weights[idx + step];

        GameData.refund(frames / 2);
        frameOffset = 0;
        TowerGameCanvas.menuOpen = false;
        GameData.towers[id] = null;
        GameData.effectSprites[id] = null;
        GameData.towerActive[id] = false;
        GameData.lockTargets[id] = -1;
        GameData.hitPoints[id][0] = -32;
        GameData.hitPoints[id][1] = -32;
    }

    public final void initPoints()
    {
        homePoint = Sprite.createSprite(GameData.homeImage);
        targetPoint = Sprite.createSprite(GameData.targetImage);
    }

    /**
     * The short-circuit keeps tryTarget from running while a hit is pending, so the target cannot
     * change mid-attack.
     */
    private void markHit(int id)
    {
        if(!hitPending && tryTarget(GameData.effectSprites[id]))
        {
            hitPending = true;
            attacking = true;
        }
    }

    /**
     * Order per tick: acquire a target, let the attack animation finish (skipped while paused),
     * then move the shot.
     */
    public final void update(int id)
    {
        if(!GameData.towers[id].engaged)
            markHit(id);
        if(!GameData.paused)
            checkHit(id);
        processMove(id);
    }

    /**
     * Runs only after checkHit has set pathActive. Once hasArrived reports true, all attack flags
     * are cleared so markHit can fire again.
     */
    public final void processMove(int id)
    {
        if(pathActive)
        {
            // A -1 in routeData[0] means no target. The lock still takes the last stored
            // coordinates.
            if(routeData[0] == -1)
                setLock(routeData[1], routeData[2], routeData[0]);
            else
            {
                // May replace routeData with another living enemy of the same type before locking.
                retargetNearby();
                setLock(routeData[1], routeData[2], routeData[0]);
            }
            if(hasArrived(id))
            {
                finishAction(id);
                attacking = false;
                pathActive = false;
                hitPending = false;
                completed = false;
            }
        }
    }

    public final void setLock(int px, int py, int name)
    {
        lockedX = px;
        lockedY = py;
        targetIndex = name;
    }

    /**
     * Only the index is cleared. The stored coordinates stay for the lock.
     */
    public final void validateTarget()
    {
        if(routeData[0] != -1 && (!GameData.enemyVisible[routeData[0]] || !GameData.enemyAlive[routeData[0]]))
            routeData[0] = -1;
    }

    /**
     * Each match overwrites the previous one, so the living enemy of routeData[3]'s type with the
     * highest index wins. Visibility is not checked.
     */
    public final void retargetNearby()
    {
        for(int i = 0; i < GameData.enemies.length; i++)
            if(GameData.enemyAlive[i] && GameData.enemyTypes[i] == routeData[3])
                setTarget(GameData.enemies[i], i, routeData[3]);

    }
}
