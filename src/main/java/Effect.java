import javax.microedition.lcdui.Graphics;

/**
 * Base for one tower slot. The int id passed to most methods indexes the parallel GameData arrays
 * (towers, towerSprites, towerCells, towerActive, lockTargets), so it must be the slot this
 * object occupies.
 */
public abstract class Effect
{

    public abstract boolean hasArrived(int id);

    public abstract void draw(Graphics g);

    public abstract boolean tryTarget(Sprite tower);

    public abstract void setTarget(Sprite enemy, int enemyIndex, int enemyType);

    public abstract void updateFacing(Sprite tower, int startX, int startY, int endX, int endY, boolean hasTarget);

    public abstract void finishAction(int id);

    public abstract void drawEffect(Graphics g);

    public abstract void checkHit(int id);

    public final void levelUp(int id)
    {
        raiseLevel(id);
    }

    public abstract void drawRange(Graphics g, int id);
    public boolean selected;
    public int baseIndex;
    public byte towerLevel;
    public int damage;
    public int maxRange;
    public int minRange;
    public Sprite upgradeAnim;
    public Sprite sellAnim;

    public boolean attacking;
    public boolean pathActive;
    public boolean blocked;
    public boolean busy;
    public boolean upgrading;
    public boolean selling;
    public int priority;
    public int targetIndex;

    public int lockedX;
    public int lockedY;
    public boolean hitPending;
    public int[] targetData;  // {target index, x, y, target type}

    /**
     * facing 0-3 is an idle direction. Subclasses add 4 (or 8 when GameData.flipped) while aiming
     * at an enemy. lastFacing holds the value last passed to setAction.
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
    private void loadStats()
    {
        damage = LevelData.damages[baseIndex + towerLevel];
        maxRange = LevelData.maxRanges[baseIndex + towerLevel] * 4096;
        minRange = LevelData.minRanges[baseIndex + towerLevel] * 4096;
    }

    /**
     * The first updateFacing (without a target) returns facing to the idle range on the old sprite
     * before that sprite is replaced. The next prototype is read at towerLevel + 1 before the
     * increment, so the new sprite and the reloaded stats refer to the same offset. baseIndex +
     * towerLevel + 1 must stay inside the tables.
     */
    private void loadNextLevel(int id)
    {
        updateFacing(GameData.towerSprites[id], -1, -1, -1, -1, false);
        GameData.towerSprites[id] = Sprite.createSprite(GameData.towerPrototypes[GameData.frameBase + baseIndex + towerLevel + 1]);
        towerLevel++;
        loadStats();
        updateFacing(GameData.towerSprites[id], -1, -1, -1, -1, false);
    }

    private void raiseLevel(int id)
    {
        loadNextLevel(id);
    }

    public final void sell(int id)
    {
        clearSlot(id);
    }

    /**
     * Refunds half the summed costs of every level up to and including the current one,
     * truncated: costs 10 and 15 at towerLevel 1 give 12. The slot is then emptied in every
     * GameData array.
     */
    private void clearSlot(int id)
    {
        int totalCost = 0;
        for(int step = 0; step <= towerLevel; step++)
            totalCost += LevelData.costs[baseIndex + step];

        GameData.refund(totalCost / 2);
        towerLevel = 0;
        TowerGameCanvas.menuOpen = false;
        GameData.towers[id] = null;
        GameData.towerSprites[id] = null;
        GameData.towerActive[id] = false;
        GameData.lockTargets[id] = -1;
        GameData.towerCells[id][0] = -32;
        GameData.towerCells[id][1] = -32;
    }

    public final void initAnims()
    {
        upgradeAnim = Sprite.createSprite(GameData.upgradeSprite);
        sellAnim = Sprite.createSprite(GameData.sellSprite);
    }

    /**
     * The short-circuit keeps tryTarget from running while a hit is pending, so the target cannot
     * change mid-attack.
     */
    private void markHit(int id)
    {
        if(!hitPending && tryTarget(GameData.towerSprites[id]))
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
        if(!GameData.towers[id].upgrading)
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
            // A -1 in targetData[0] means no target. The lock still takes the last stored
            // coordinates.
            if(targetData[0] == -1)
                setLock(targetData[1], targetData[2], targetData[0]);
            else
            {
                // May replace targetData with another living enemy of the same type before locking.
                retargetSameType();
                setLock(targetData[1], targetData[2], targetData[0]);
            }
            if(hasArrived(id))
            {
                finishAction(id);
                attacking = false;
                pathActive = false;
                hitPending = false;
                busy = false;
            }
        }
    }

    public final void setLock(int px, int py, int enemyIndex)
    {
        lockedX = px;
        lockedY = py;
        targetIndex = enemyIndex;
    }

    /**
     * Only the index is cleared. The stored coordinates stay for the lock.
     */
    public final void validateTarget()
    {
        if(targetData[0] != -1 && (!GameData.enemyVisible[targetData[0]] || !GameData.enemyAlive[targetData[0]]))
            targetData[0] = -1;
    }

    /**
     * Each match overwrites the previous one, so the living enemy of targetData[3]'s type with the
     * highest index wins. Visibility is not checked.
     */
    public final void retargetSameType()
    {
        for(int i = 0; i < GameData.enemies.length; i++)
            if(GameData.enemyAlive[i] && GameData.enemyTypes[i] == targetData[3])
                setTarget(GameData.enemies[i], i, targetData[3]);

    }
}
