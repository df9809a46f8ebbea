/*
 * A tower behaviour with the same targeting, facing and damage steps as the fixed turret, plus an
 * aim marker that glides from the tower cell centre to the stored target point. tryTarget runs
 * findTarget and setTarget to store the enemy index and point, then updateFacing, which also sets
 * direction to facing % 4 whenever facing changes. After checkHit starts busy, each hasArrived
 * call runs aimAt, which advances stepAim by one step and, until the last step, has updateFrame
 * choose a drawRegion transform from direction. stepCount, aimX and aimY persist between calls.
 * draw renders the marker at aimX and aimY with that transform.
 */
import javax.microedition.lcdui.Graphics;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT90;

public final class RotatingTurret extends Effect {

    // 瞄准动画插值步数
    private int stepCount;
    // 瞄准标记当前屏幕 x
    private int aimX;
    // 瞄准标记当前屏幕 y
    private int aimY;
    // 当前帧所在的图像列
    private int frame;
    // drawRegion 的变换参数
    private int rotation;
    // 最近一次确定的 4 方向索引（0-3）
    private int direction;

    public RotatingTurret(int statsIndex) {
        // 重置主要状态字段
        this.damage = LevelData.damages[statsIndex];
        // Ranges are scaled by 4096 to match dist in findTarget; a table value of 4 becomes 16384.
        this.maxRange = LevelData.maxRanges[statsIndex] * 4096;
        this.minRange = LevelData.minRanges[statsIndex] * 4096;
        this.targetData = new int[4];
        // -1 in slot 0 marks no locked enemy; updateFacing resets it to -1 when unlocking.
        this.targetData[0] = -1;
        initAnims();
        this.priority = 3;
    }

    // 忙碌时逐帧插值瞄准并返回 false；空闲时重置光标并返回 true
    public final boolean hasArrived(int towerIndex) {
        // 插值完成后结束忙碌并重置步数
        if (busy) {
            // The aim glide runs only while busy; the enemy's hit sprite is shown once, on the
            // frame the glide completes.
            if (aimAt(towerIndex)) {
                // While busy this method returns false even on the call that finishes the glide,
                // so the caller first sees true on the following call.
                busy = false;
                if (targetIndex != -1) {
                    GameData.enemyScripts[targetIndex].hitShown = true;
                }
                this.stepCount = 0;
            }
            return false;
        }
        // Idle path: each call rewinds the locked enemy's hit sprite to frame 0.
        if (targetIndex != -1) GameData.enemyScripts[targetIndex].hitSprite.frameIndex = 0;
        return true;
    }

    // 逐步插值移动瞄准点（缓动效果），共 6 步
    private boolean stepAim(int toX, int toY, int fromX, int fromY) {
        // The same 16-pixel shift is applied to both ends, and the camera subtraction below leaves
        // every value, and so aimX and aimY, in screen coordinates.
        toX -= 16;
        toY -= 16;
        fromX -= 16;
        fromY -= 16;
        // 减去相机坐标转为屏幕坐标
        toX = toX - Camera.getCameraX();
        toY = toY - Camera.getCameraY();
        fromX = fromX - Camera.getCameraX();
        fromY = fromY - Camera.getCameraY();
        // Trace from 0 to 60: the first step sets the aim to 10, later steps add 50/5, 40/4, 30/3,
        // 20/2 and 10/1, giving 20, 30, 40, 50 and 60.
        if (stepCount == 0) {
            // 第一步：瞄准点从起点向终点移动 1/6
            aimX = fromX + ((toX - fromX) / (3 + 3));
            aimY = fromY + ((toY - fromY) / (3 + 3));
        } else if (3 + 3 - stepCount != 0) {
            // 后续步骤：按递减比例插值，最后一步完全对齐
            aimX += ((toX - aimX) / ((3 + 3) - stepCount));
            aimY += ((toY - aimY) / ((3 + 3) - stepCount));
        }
        stepCount++;
        // The sixth call returns true and resets the counter, so the next glide starts again from
        // the tower centre.
        if (stepCount >= 3 + 3) {
            this.stepCount = 0;
            return true;
        }
        return false;
    }

    // 根据当前 direction 更新 frame（region 列偏移）和 rotation（旋转标识）
    private void updateFrame() {
        // frame is always 0, so only the left half of the image is used.
        switch (direction) {
            case 0:
                this.frame = 0;
                this.rotation = TRANS_MIRROR_ROT180;
                return;
            case 1:
                this.frame = 0;
                this.rotation = TRANS_NONE;
                return;
            case 2:
                this.frame = 0;
                this.rotation = TRANS_MIRROR_ROT270;
                return;
            case 3:
                this.frame = 0;
                this.rotation = TRANS_ROT90;
                break;
        }
    }

    // 执行一步瞄准插值，若插值未完成则刷新帧并返回 false
    private boolean aimAt(int towerIndex) {
        // The tower cell centre is recomputed on every call but is only read by stepAim when
        // stepCount is 0.
        int mapCol = GameData.towerCells[towerIndex][0];
        int mapRow = GameData.towerCells[towerIndex][1];
        // The target point from targetData 1 and 2 is the destination; the tower cell centre is the
        // start.
        if (!stepAim(targetData[1], targetData[2], TowerGameCanvas.cellCenterX(mapCol), TowerGameCanvas.cellCenterY(mapRow))) {
            // updateFrame runs only on non-final steps, so the call that completes the glide
            // leaves the transform as it was.
            updateFrame();
            return false;
        }
        return true;
    }

    public final void draw(Graphics graphics) {
        // 绘制当前帧，region 列由 frame * 半宽确定
        int frameHalfWidth = TowerGameCanvas.gongjianImage.getWidth() / 2;
        int frameHeight = TowerGameCanvas.gongjianImage.getHeight();
        // The clip limits drawing to one half-width column of the image.
        graphics.setClip(aimX - (frameHalfWidth / 2), aimY - frameHeight, TowerGameCanvas.gongjianImage.getWidth() / 2, TowerGameCanvas.gongjianImage.getHeight());
        graphics.drawRegion(TowerGameCanvas.gongjianImage, frame * TowerGameCanvas.gongjianImage.getWidth() / 2, 0, TowerGameCanvas.gongjianImage.getWidth() / 2, TowerGameCanvas.gongjianImage.getHeight(), rotation, aimX - (frameHalfWidth / 2), aimY - frameHeight, 0x14);
    }

    // 搜索射程内敌人，更新炮塔朝向，返回是否有目标
    public final boolean tryTarget(Sprite tower) {
        // findTarget runs first because updateLock reads the index that setTarget just stored.
        boolean found = findTarget(tower);
        updateLock(tower, found);
        return found;
    }

    // 根据搜索结果更新炮塔朝向（锁定/解锁）
    private void updateLock(Sprite tower, boolean found) {
        if (found) {
            int[] towerCenter = offsetPoint(tower.posX, tower.posY);
            // Both points move up by the same 8 pixels, so the offset cancels in the direction
            // vector.
            int[] enemyCenter = offsetPoint(GameData.enemies[targetData[0]].posX, GameData.enemies[targetData[0]].posY);
            // Enemy is passed as the first point, the turret as the second, so the vector used in
            // updateFacing points from enemy to turret.
            updateFacing(tower, enemyCenter[0], enemyCenter[1], towerCenter[0], towerCenter[1], true);
            return;
        }
        // Unlocking also clears targetData[0], so fire afterwards targets index -1 through getSlot.
        updateFacing(tower, -1, -1, -1, -1, false);
    }

    // 锁定目标：记录敌人索引、转换后的坐标和敌人类型
    public final void setTarget(Sprite enemy, int enemyId, int enemyType) {
        targetData[0] = enemyId;
        // Stores the converted position of the enemy sprite passed in as enemy, not the turret.
        int[] enemyPoint = TowerGameCanvas.offsetPoint(new int[]{enemy.posX, enemy.posY});
        targetData[1] = enemyPoint[0];
        targetData[2] = enemyPoint[1];
        targetData[3] = enemyType;
    }

    // 将点向上偏移 8 像素
    private static int[] offsetPoint(int x, int y) {
        // Only the y value changes; x is returned as given.
        return new int[]{x, y - 8};
    }

    // 槽位读取（模 4 包裹）
    private int getSlot(int i) {
        // Index wraps modulo 4, so getSlot(5) reads targetData[1]; a negative i still fails.
        return targetData[i % 4];
    }

    // 根据两个坐标点向量计算 4 方向 facing，更新并锁定或解锁目标
    public final void updateFacing(Sprite tower, int x1, int y1, int x2, int y2, boolean locked) {
        // 锁定时 facing 加 4（或 8），解锁时还原
        if (locked) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            // When the points coincide, the double division is NaN and the int cast gives 0 for
            // both components.
            int dirY = (int) ((dy / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            int dirX = (int) ((dx / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            // 根据单位方向向量确定 facing
            if (SIN_45 < dirX && SIN_135 < dirX) {
                facing = 2;
            } else if (SIN_NEG_45 > dirX && SIN_NEG_135 > dirX) {
                facing = 3;
            } else if (COS_45 < dirY && COS_NEG_45 < dirY) {
                facing = 1;
            } else if (COS_45 > dirY && COS_NEG_45 > dirY) {
                facing = 0;
            }
            // Only 0–3 are shifted, so locking twice does not stack: facing 3 becomes 7, or 11
            // when flipped.
            if (GameData.flipped) {
                if (facing >= 0 && facing <= 3) facing += 8;
            } else {
                if (facing >= 0 && facing <= 3) facing += 4;
            }
        } else {
            // Unlocking maps 4–7, or 8–11 when flipped, back to 0–3; other values stay as they
            // are.
            if (GameData.flipped) {
                if (facing >= 8 && facing <= 11) facing -= 8;
            } else if (facing >= 4 && facing <= 7) {
                facing -= 4;
            }
            targetData[0] = -1;
        }
        // 仅当 facing 变化时才更新 sprite
        if (lastFacing != facing) {
            // Example: facing 6 gives direction 2, which the next updateFrame turns into
            // TRANS_MIRROR_ROT270.
            direction = facing % 4;
            lastFacing = facing;
            tower.setAction((byte) lastFacing);
        }
    }

    // 类型不为 0-3 的塔对目标扣血
    private static void applyDamage(int towerIndex, int enemyIndex, int lockedIndex) {
        byte anim;
        // Tower sprites with animIndex 0–3, or a targetIndex of -1, skip the damage.
        if ((anim = GameData.towerSprites[towerIndex].animIndex) == 0 || anim == 1 || anim == 2 || anim == 3 || lockedIndex == -1) {
            return;
        }
        // 减敌人 HP
        GameData.enemyHealth[enemyIndex] = GameData.enemyHealth[enemyIndex] - GameData.towers[towerIndex].damage;
    }

    // 对锁定目标造成伤害
    public final void finishAction(int towerIndex) {
        // The enemy index comes from targetData[0] and the lock check from targetIndex;
        // updateKills runs either way.
        applyDamage(towerIndex, getSlot(0), targetIndex);
        TowerGameCanvas.updateKills();
    }

    // 无额外绘制
    public final void drawEffect(Graphics graphics) {}

    // 冷却满时进入忙碌状态并清零冷却
    public final void checkHit(int towerIndex) {
        // Fires only when hitPending is set and the tower sprite is on its last frame; resetting
        // the sprite to frame 0 stops it firing again until the animation completes once more.
        if (!hitPending || GameData.towerSprites[towerIndex].frameIndex != GameData.towerSprites[towerIndex].getLastFrameIndex()) return;
        busy = true;
        pathActive = true;
        this.attacking = false;
        GameData.towerSprites[towerIndex].frameIndex = 0;
    }

    // 遍历活跃敌人，锁定第一个在射程内的目标，返回是否找到
    private boolean findTarget(Sprite tower) {
        boolean hasTarget = false;
        for (int i = 0; i < GameData.enemies.length; i++) {
            // 已有目标或敌人未活跃则跳过
            if (!GameData.enemyVisible[i] || hasTarget) continue;
            // 计算相对距离
            int deltaX = TowerGameCanvas.cellCenterX(tower.posX) - TowerGameCanvas.cellCenterX(GameData.enemies[i].posX);
            int deltaY = TowerGameCanvas.cellCenterY(tower.posY) - TowerGameCanvas.cellCenterY(GameData.enemies[i].posY);
            // Scaled by 4096 and truncated; both bounds are exclusive, so with maxRange 16384 a
            // distance of exactly 4.0 is rejected.
            int dist = (int) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) * 4096.0d);
            // 超出最大范围或不超过最小范围则跳过
            if (dist >= maxRange) continue;
            if (dist <= minRange) continue;
            setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
            hasTarget = true;
        }
        return hasTarget;
    }

    // 以塔格中心为原点，将图像四向镜像拼接绘制
    public final void drawRange(Graphics graphics, int towerIndex) {
        // Camera offsets convert the tower cell's world centre into screen coordinates.
        int towerCenterX = TowerGameCanvas.cellCenterX(GameData.towerCells[towerIndex][0]) - Camera.getCameraX();
        int towerCenterY = TowerGameCanvas.cellCenterY(GameData.towerCells[towerIndex][1]) - Camera.getCameraY();
        // The clip box is twice the quarter image in each dimension, centred on the tower, and
        // remains set after return.
        graphics.setClip(towerCenterX - TowerGameCanvas.rotatingQuarterImage.getWidth(), towerCenterY - TowerGameCanvas.rotatingQuarterImage.getHeight(), TowerGameCanvas.rotatingQuarterImage.getWidth() * 2, TowerGameCanvas.rotatingQuarterImage.getHeight() * 2);
        // The plain image fills the top-left quadrant; the three transformed copies below fill
        // top-right (mirror), bottom-left (vertical flip) and bottom-right (180°).
        graphics.drawImage(TowerGameCanvas.rotatingQuarterImage, towerCenterX - TowerGameCanvas.rotatingQuarterImage.getWidth(), towerCenterY - TowerGameCanvas.rotatingQuarterImage.getHeight(), 0x14);
        graphics.drawRegion(TowerGameCanvas.rotatingQuarterImage, 0, 0, TowerGameCanvas.rotatingQuarterImage.getWidth(), TowerGameCanvas.rotatingQuarterImage.getHeight(), TRANS_MIRROR, towerCenterX, towerCenterY - TowerGameCanvas.rotatingQuarterImage.getHeight(), 0x14);
        graphics.drawRegion(TowerGameCanvas.rotatingQuarterImage, 0, 0, TowerGameCanvas.rotatingQuarterImage.getWidth(), TowerGameCanvas.rotatingQuarterImage.getHeight(), TRANS_MIRROR_ROT180, towerCenterX - TowerGameCanvas.rotatingQuarterImage.getWidth(), towerCenterY, 0x14);
        graphics.drawRegion(TowerGameCanvas.rotatingQuarterImage, 0, 0, TowerGameCanvas.rotatingQuarterImage.getWidth(), TowerGameCanvas.rotatingQuarterImage.getHeight(), TRANS_ROT180, towerCenterX, towerCenterY, 0x14);
    }
}
