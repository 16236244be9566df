import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSave extends Canvas implements Runnable {

    private boolean paused = false;
    private static int sharedCounter;
    private static boolean sharedFlag = false;
    private Graphics screenGraphics;
    private Graphics offscreenGraphics;
    private int tickCounter = 0;
    int selection = 1;
    private Random random;
    private int[][] hitboxes;
    private byte[] animFrames;
    private byte[] itemCodes;
    private byte[][] frameLengths;
    private byte[][] animTable;
    private int bestScore;
    private int cameraMode;
    private int actionTaken;
    private int activeCount;
    private int roundIndex;
    private int menuCount;
    private int maxCameraX;
    private int[][] spriteTable;
    private int[][] actors;
    private int[] playerStats;
    private int[][] animTable2;
    private int[] rectA;
    private int[] rectB;
    private int    frameIndex2;
    private Image[] icons;
    private int[][] effects;
    private int[] animState;
    private int cameraX;
    private int cameraY;
    private int difficulty;
    byte colorIndex;
    private int baseScore;
    private int otherX;
    private int otherY;
    private int otherHalfWidth;
    private int otherHalfHeight;
    byte[] boardCells;

    /**
     * Steps the three actor slots through their state machines once per call. Fields are copied
     * into locals and written back at the end, so changes made through the locals last only if
     * they are in that write-back.
     */
    private void updateActors() {
        int startX = spriteTable[0][0];
        int startY = spriteTable[0][1];
        int playerStage = playerStats[10];
        int playerHalfWidth = hitboxes[1][0];
        int playerHalfHeight = hitboxes[1][1];

        for (int i = 0; i < 3; i++) {
            // State 14 is the removed state; such slots are left untouched.
            if (actors[i][0] == 14) continue;

            int[] enemy = actors[i];
            byte[] enemyData = animTable[enemy[15]];
            int state = enemy[0], dir = enemy[10],
                    type = enemy[14], health = enemy[2], speed = enemy[13],
                    waitTime = enemy[16], extra = enemy[17],
                    currentTick = enemy[6], duration = enemy[5],
                    targetX = enemy[18], targetY = enemy[19],
                    overrideDamage = enemy[4], animIndex = enemy[7];

            int posX = 0, posY = 0;
            boolean dataChanged = false;

            if (state == 0) {
                activeCount++;
                health = enemyData[0] * 10;
                enemy[3] = enemyData[0] * 10;
                speed = enemyData[8];
                type = enemyData[1];
                animIndex = enemyData[5];
                overrideDamage = 0;
                dataChanged = true;

                if (type == 7 || type == 8) frameIndex2 = 0;

                // A non-negative enemy[21] is a fixed spawn index. A negative one encodes a spawn
                // rule as -(rule + 1), so -1 is rule 0 and -3 is rule 2.
                if (enemy[21] >= 0) {
                    int spawnInfo = enemy[21];

                    if (cameraMode == 0) {
                        posX = computeX(spawnInfo);
                        posY = columnOffset(spawnInfo);
                        state = 11;
                    } else {
                        // Every three indexes start a new 32-pixel column. Index 4 with cameraX 0
                        // gives x = 32 + 5 + 160 = 197 and y = 18 + 2 = 20.
                        posX = (spawnInfo / 3) * 32 + (spawnInfo % 3) * 5 + cameraX + 160;
                        posY = (spawnInfo % 3) * 18 + 9 - 7;

                        state = 2;
                        waitTime = 1;
                    }
                } else {
                    int spawnRule = -enemy[21] - 1;

                    int side = 0;
                    // Rule 0 always spawns left of cameraX, rule 2 picks a side at random, and any
                    // other rule spawns right of maxCameraX.
                    if (spawnRule == 0) side = 1;
                    else if (spawnRule == 2) side = Math.abs(random.nextInt() % 2);

                    int offset = Math.abs(random.nextInt() % 32);

                    if (side == 0) posX = maxCameraX + 15 + offset;
                    else if (side == 1) posX = cameraX - 15 - offset;

                    posY = columnOffset(i);
                    state = 2;
                }

                // addNode's result is the sprite slot, and every later spriteTable access for this
                // actor goes through it.
                enemy[1] = addNode(2, i, posX, posY);
                enemy[8] = enemyData[6];
                dir = 1;
            }

            int slot = enemy[1];
            int flags = spriteTable[slot][5];
            int x = spriteTable[slot][0], y = spriteTable[slot][1];
            boolean faceLeft = true, canShoot = false, movement = false;

            // In this camera mode actors never turn. Once the right edge passes left of cameraX,
            // the actor is removed.
            if (cameraMode == 1) {
                faceLeft = false;
                if (x + playerHalfWidth < cameraX) {
                    state = 14;
                    dataChanged = true;
                }
            }

            if (state != 9) {
                currentTick++;
                if (waitTime != -1) waitTime--;

                // Bit 1 of the flags stays set while enemy[12] counts down. Starting from 10 that
                // is 11 ticks, after which the bit is cleared.
                if (enemy[12] != -1) {
                    flags |= 0x00000002;
                    enemy[12]--;
                } else {
                    flags &= 0xFFFFFFFD;
                }
            }

            int stage = playerStats[0];
            // Forcing -1 cancels any pending countdown, so no scheduled attack fires in these
            // player stages.
            if (stage == 7 || stage == 5 || stage == 9 || stage == 10) {
                waitTime = -1;
            }

            if (difficulty == 5 && (animState[0] == 10 || x - cameraX < 0)) {
                waitTime = -1;
            }

            int dxTarget; int dyTarget;
            // A cooldown reaching exactly 0 starts the attack. The next tick drops it to -1, which
            // re-enables the range checks further down.
            if (waitTime == 0) {
                dataChanged = true;
                if (type == 4 || type == 5) {
                    state = 4;
                    if (type == 5) waitTime = enemyData[3];
                } else {
                    state = 3;
                    // A type 8 actor more than 32 pixels from the player shoots instead of
                    // striking.
                    if (type == 8 && Math.abs(x - spriteTable[0][0]) > 32) {
                        state = 4;
                    }
                }
            }

            // A nonzero value means a hit arrived this tick, and -1 means a hit that takes all
            // remaining health. State 5 blocks the hit unless extra is 2.
            if (overrideDamage != 0) {
                dataChanged = true;
                boolean takesDamage = true;

                if (state == 5 && extra != 2) {
                    state = 6;
                    takesDamage = false;
                }

                if (takesDamage) {
                    if (extra == 2 && enemy[12] == -1) enemy[12] = 10;

                    if (overrideDamage == -1) overrideDamage = health;

                    health -= overrideDamage;
                    baseScore += overrideDamage;

                    // frameIndex2 is shared by all actors. It adds up damage to types 7 and 8
                    // until it passes 30 at the end of state 8.
                    if (type == 7 || type == 8) frameIndex2 += overrideDamage;

                    if (health <= 0) {
                        health = 0;
                        state = 10;
                    } else {
                        state = 7;
                    }
                }
            }

            // Per-state updates run only when nothing above changed the state this tick, so a new
            // state always gets its entry setup below before its first update.
            if (dataChanged == false) {

                int dX, dY;

                if (state == 1) {
                    if (currentTick == duration) {
                        dataChanged = true;
                        if (type == 0) state = 1;
                        else state = 2;
                        movement = true;
                    }
                    canShoot = true;
                }
                else if (state == 5) {
                    if (currentTick == duration) {
                        state = 2;
                        dataChanged = true;
                    }
                    canShoot = true;
                }
                else if (state == 2) {
                    canShoot = true;

                    dX = 0;
                    dY = 0;

                    // An axis stops once it is within speed of the target. With speed 2 and
                    // targetX 13, x 10 steps by +1, while x 12 does not move.
                    if (x - targetX > speed) dX = -1;
                    else if (x - targetX < -speed) dX = 1;

                    if (y - targetY > speed) dY = -1;
                    else if (y - targetY < -speed) dY = 1;

                    if (dX == 0 && dY == 0) {
                        state = 1;
                        dataChanged = true;
                    } else {
                        dxTarget = dX * speed;
                        dyTarget = dY * speed;

                        if (cameraMode == 0) {

                            rectA[0] = x - playerHalfWidth;
                            rectA[1] = y - playerHalfHeight;
                            rectA[2] = x + playerHalfWidth;
                            rectA[3] = y + playerHalfHeight;

                            // stop the step on any axis that would run into another solid sprite
                            for (int j = 0; j < 120; j++) {
                                int category = spriteTable[j][2];

                                if (j != enemy[1] && (category == 3 || category == 2 || category == 1)) {
                                    otherX = spriteTable[j][0];
                                    otherY = spriteTable[j][1];
                                    otherHalfWidth = hitboxes[2][0];
                                    otherHalfHeight = hitboxes[2][1];

                                    rectB[0] = otherX - otherHalfWidth;
                                    rectB[1] = otherY - otherHalfHeight;
                                    rectB[2] = otherX + otherHalfWidth;
                                    rectB[3] = otherY + otherHalfHeight;

                                    if (rectsOverlap(rectA, rectB, dxTarget, dyTarget) == 1) {

                                        // When the diagonal step collides, each axis is retried
                                        // alone and only the colliding axis is dropped, so the
                                        // actor slides along the obstacle.
                                        if (dxTarget != 0 && rectsOverlap(rectA, rectB, dxTarget, 0) == 1) {
                                            dxTarget = 0;
                                        }

                                        if (dyTarget != 0 && rectsOverlap(rectA, rectB, 0, dyTarget) == 1) {
                                            dyTarget = 0;
                                        }
                                    }

                                    // If the actor still overlaps while unable to move, it is
                                    // pushed vertically away from the other sprite to separate
                                    // them.
                                    if (dxTarget == 0 && dyTarget == 0 && rectsOverlap(rectA, rectB, 0, 0) == 1) {
                                        dyTarget = speed;
                                        if (y < otherY) dyTarget = -speed;
                                    }
                                }
                            }
                        }

                        // y is kept within 0 to 32, and a step that would leave that range is
                        // dropped.
                        if (y + dyTarget > 32) dyTarget = 0;
                        if (y + dyTarget < 0) dyTarget = 0;

                        if (dxTarget == 0 && dyTarget == 0) {
                            state = 1;
                            dataChanged = true;
                        } else {
                            x += dxTarget;
                            y += dyTarget;
                        }
                    }
                    movement = true;
                }
                else if (state == 7) {
                    // Knockback is 3 pixels per tick in the direction of dir, which points away
                    // from the player.
                    int push = -1;
                    if (dir == 1) push = 1;
                    x += push * 3;
                    if (currentTick == duration) {
                        state = 8;
                        flags &= 0xFFFFFFFE;
                        dataChanged = true;
                    }
                }
                else if (state == 8) {
                    if (currentTick == duration) {
                        if ((type == 7 || type == 8) && frameIndex2 > 30) {
                            int facing = 1;
                            if (playerStage == 0) facing = -1;
                            targetX = startX + (facing * 25);
                            // The jump target must lie strictly between menuCount and maxCameraX,
                            // the same horizontal bounds that remove projectiles.
                            if (targetX > menuCount && targetX < maxCameraX) {
                                state = 12;
                                waitTime = -1;
                            } else {
                                state = 1;
                            }
                        } else {
                            state = 1;
                        }
                        dataChanged = true;
                    }
                }
                else if (state == 6) {
                    int push = -1;
                    if (dir == 1) push = 1;
                    x += push * 3;
                    if (currentTick == duration) {
                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 12) {
                    // States 12 and 13 advance currentTick a second time on top of the shared
                    // increment above, so they last about half their duration; that is why they
                    // test with >= rather than ==.
                    currentTick++;
                    if (currentTick >= duration) {
                        state = 13;
                        frameIndex2 = 0;
                        dataChanged = true;
                    }
                }
                else if (state == 13) {
                    currentTick++;
                    if (currentTick >= duration) {
                        state = 3;
                        flags &= 0xFFFFFFDF;
                        dataChanged = true;
                    }
                }
                else if (state == 3) {
                    // The strike lands two ticks before the attack state ends.
                    if (currentTick == duration - 2)
                        applyHit(slot, enemyData[7], false);

                    if (currentTick >= duration) {
                        state = 1;
                        dataChanged = true;
                    }
                    faceLeft = false;
                }
                else if (state == 4) {
                    if (currentTick == duration - 2) {
                        int bType = 0;
                        if ((enemy[15] == 9 )) bType = 1;
                        if ((type == 7 || type == 8 )) bType = 2;

                        posX = 10;
                        posY = y;
                        if (dir == 1) posX = -10;
                        posX = x + posX;

                        // take the first free projectile slot, if there is one
                        int b;
                        // A value of 1 at index 2 marks a free projectile slot. If all three are
                        // in use, the shot is dropped.
                        for (b = 0; b < 3 && animTable2[b][2] != 1; b++) {}
                        if (b != 3) {
                            animTable2[b][0] = dir;
                            animTable2[b][1] = slot;
                            animTable2[b][2] = 0;
                            animTable2[b][3] = bType;
                            animTable2[b][5] = 0;
                            animTable2[b][4] = addNode(5, b, posX, posY);
                        }
                    }

                    if (currentTick == duration) {
                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 11) {
                    if (x < cameraX + 128) {
                        if (type == 7 || type == 8 ) matchEntry();

                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 10) {
                    // Using > keeps the dying actor one tick past its duration before removal.
                    if (currentTick > duration) {
                        if (type == 7 || type == 8) actionTaken = 2;
                        state = 14;
                        dataChanged = true;
                    }
                }
            }

            // These checks run only when no attack is pending. Once an attack is found, the
            // cooldown restarts and a walking actor stops.
            if (waitTime == -1) {
                boolean attack = false;

                if (canShoot == true && type != 4 && type != 5) {
                    if (applyHit(slot, enemyData[7], true)) attack = true;
                }

                if (movement == true && (type == 4 || type == 5 || type == 8) && x > menuCount && x < maxCameraX) {
                    if (Math.abs(startY - y) < hitboxes[0][1] + hitboxes[4][1])
                        attack = true;
                }

                if (attack == true) {
                    waitTime = enemyData[3];
                    if (state == 2) {
                        state = 1;
                        dataChanged = true;
                    }
                }
            }

            // Entry setup for the new state. ttick -1 takes the duration from the animation, 0
            // keeps the running timer, and any other value becomes the fixed duration.
            if (dataChanged == true) {
                int ttick = -1;
                int dX, dY, abX, abY;
                int fX, fY;

                // Setting ttick to the current duration restarts the timer with the previous
                // length. Bit 0 set here is cleared when state 8 begins.
                if (state == 7) {
                    currentTick = 0;
                    waitTime = -1;
                    ttick = duration;
                    flags |= 0x00000001;
                }

                if (state == 5) {
                    currentTick = 0;
                    waitTime = -1;
                    ttick = duration;
                }

                if (state == 8) {
                    ttick = 2;
                    waitTime = -1;
                }
                else if (state == 10) {
                    waitTime = -1;
                    ttick = 5;
                    flags |= 0x00000010;
                }
                else if (state == 6) {
                    waitTime = -1;
                    ttick = 2;
                }
                else if (state == 2) {

                    boolean locPick = true;

                    if (type == 0 || type == 5) {
                        targetX = x;
                        targetY = y;
                        locPick = false;
                    }

                    if (type == 1) {
                        targetX = startX;
                        targetY = startY;
                    }

                    if (type == 2 || type == 6 || type == 7 || type == 8) {
                        dX = 1;
                        dY = 1;

                        fX = startX - x;
                        fY = startY - y;

                        abX = 1;
                        abY = 1;

                        if (fX < 0) {
                            dX = -1;
                            fX = -fX;
                        }
                        if (fY < 0) {
                            dY = -1;
                            fY = -fY;
                        }

                        // Types 2, 6, 7 and 8 step toward the player on each axis, but away from
                        // the player when within 25 pixels horizontally or 2 pixels vertically.
                        // With x 100 and startX 150 the target x becomes 110 or 120.
                        if (fX < 25) abX = -1;
                        if (fY <  2) abY = -1;

                        int rInt = Math.abs(random.nextInt() % 2) + 1;

                        targetX = x + (abX * dX) * 10 * rInt;
                        targetY = y + (abY * dY) * 10 * rInt;
                    }

                    if (type == 3) {
                        int facing = 1;
                        fX = startX - x;
                        fY = Math.abs(startY - y);
                        if (fX < 0) facing = -1;

                        if (playerStage == 0 && facing == -1
                            || playerStage == 1 && facing == 1) {
                            if (fY < playerHalfHeight + 2) {
                                dX = x;
                                // Without Math.abs the remainder is -1, 0 or 1, so the vertical
                                // step is -10, 0 or +10.
                                dY = y + (random.nextInt() % 2) * 10;

                                targetX = dX;
                                targetY = dY;
                            } else {
                                // This draw is discarded so the branch consumes the same number of
                                // random values as the branch above.
                                random.nextInt();
                                dX = startX + facing * 40;
                                dY = y;

                                targetX = dX;
                                targetY = dY;
                            }
                        } else {
                            dX = startX;
                            dY = startY;

                            targetX = dX;
                            targetY = dY;
                        }
                    }

                    if (type == 4) {
                        int facing = 1;
                        fX = startX - x;
                        fY = Math.abs(startY - y);

                        if (fX < 0) {
                            facing = -1;
                            fX = -fX;
                        }

                        if (fX < playerHalfWidth + 25) {
                            if (fY < playerHalfHeight + 2) {
                                dX = x;
                                dY = y + (random.nextInt() % 2) * 10;

                                targetX = dX;
                                targetY = dY;
                            } else {
                                int rNum = random.nextInt() % 2;
                                if (rNum > 0) {
                                    dX = cameraX + playerHalfWidth;
                                } else {
                                    dX = (cameraX + 128) - playerHalfWidth;
                                }
                                dY = y;

                                targetX = dX;
                                targetY = dY;
                            }
                        } else {
                            if (facing == -1) {
                                dX = (cameraX + 128) - playerHalfWidth;
                            } else {
                                dX = cameraX - playerHalfWidth;
                                if (dX < maxCameraX - 160) {
                                    dX = maxCameraX - 160;
                                }
                            }
                            dY = startY;

                            targetX = dX;
                            targetY = dY;
                        }
                    }

                    if (locPick == true) {
                        // Jitter of -4 to +4 on each axis, since the remainder keeps the sign of
                        // nextInt().
                        targetX = targetX + (random.nextInt() % 5);
                        targetY = targetY + (random.nextInt() % 5);
                    }
                }
                else if (state == 1) {
                    boolean standAction = true;
                    int rNum = 0;

                    // The state switches to 5 inside the setup. The animation lookup below then
                    // uses state 5.
                    if (type == 6) {
                        rNum = Math.abs(random.nextInt() % 100);
                        if (rNum < 50) {
                            state = 5;
                            ttick = 20;
                            standAction = false;
                        }
                    }

                    if (type == 7 || type == 8 ) {
                        rNum = Math.abs(random.nextInt() % 100);
                        if (rNum < 30) {
                            int facing = 1;
                            if (playerStage == 0) facing = -1;

                            targetX = startX + (facing * 25);
                            if (playerStage != dir && targetX > menuCount && targetX < maxCameraX) {
                                state = 12;
                                waitTime = -1;
                                standAction = false;
                            }
                        }
                    }

                    if (type == 5) {
                        ttick = 1;
                    }

                    if (standAction == true) {
                        ttick = 10;
                    }
                }
                else if (state == 13) {
                    x = targetX;
                    y = startY;
                    flags |= 0x00000020;
                }
                else if (state == 14) {
                    // Category 0 frees the sprite slot. Unless enemy[20] is 3, a node of kind 4 is
                    // added at the actor's position.
                    activeCount--;
                    health = 0;
                    spriteTable[slot][2] = 0;
                    if (enemy[20] != 3)
                        addNode(4, enemy[20], x, y);
                    ttick = -1;
                }

                // animFrames is laid out in rows of 8 per animation, so animIndex must be at least
                // 1. For example animIndex 2 and step 3 read entry 11.
                byte animStep = itemCodes[state];
                enemy[9] = animFrames[((animIndex - 1) << 3) + animStep];

                if (ttick != 0) {
                    currentTick = 0;
                    if (ttick == -1) {
                        // Odd entries of the frame length row give the length, doubled into ticks.
                        // A stored 4 gives a duration of 8.
                        duration = frameLengths[animIndex][(enemy[9] << 1) + 1] << 1;
                    } else {
                        duration = ttick;
                    }
                }
            }

            // Facing follows the player except in camera mode 1 and during the state 3 strike.
            if (faceLeft == true) {
                if (x - startX > 0) dir = 1;
                else dir = 0;
            }

            spriteTable[slot][0] = x;
            spriteTable[slot][1] = y;
            spriteTable[slot][5] = flags;
            actors[i][0] = state;
            actors[i][10] = dir;
            actors[i][2] = health;
            actors[i][13] = speed;
            actors[i][16] = waitTime;
            actors[i][14] = type;
            actors[i][6] = currentTick;
            actors[i][5] = duration;
            actors[i][18] = targetX;
            actors[i][19] = targetY;
            // The pending damage is cleared after every pass, so a hit is applied exactly once.
            actors[i][4] = 0;
            actors[i][7] = animIndex;
        }
    }


    /**
     * Moves each live projectile by directionSign shifted left by two. A projectile that hits or
     * leaves the menuCount to maxCameraX range is freed, though its new x is still stored.
     */
    private void updateProjectiles() {
        int getSprite; int nextX;
        for (int i = 0; i < 3; i++) {
            int[] bullet = animTable2[i];
            if (bullet[2] == 1) continue;

            getSprite = bullet[4];
            int x = spriteTable[getSprite][0];
            int sts = bullet[3];

            animTable2[i][5]++;
            nextX = x + (directionSign(bullet[0]) << 2);

            if (applyHit(getSprite, sts, false) || nextX < menuCount || nextX > maxCameraX) {
                spriteTable[getSprite][2] = 0;
                bullet[2] = 1;
            }

            spriteTable[getSprite][0] = nextX;
        }
    }


    /**
     * Draws the effects whose index is no more than two below roundIndex. Layer 0 draws at cameraY
     * and any other layer 32 pixels lower. 32|4 anchors at BOTTOM|LEFT and 4|16 at LEFT|TOP.
     */
    private void drawEnemies(int layer) {
        int pX; int lX;
        for (int i = 0; i < 3; i++) {
            if (effects[i][7] < roundIndex - 2) continue;

            int sts = effects[i][6];

            if (sts == 1 || sts == 2) {
                pX = -1;
                if (sts == 1) pX -= 3;

                for (int j = 0; j < 2; j++) {
                    int x = effects[i][7];
                    if (sts == 2) x--;

                    // With x 3 and sts 1, pX is -4, so j 0 gives 4 * 160 - 128 = 512 before
                    // subtracting cameraX. Pieces wholly outside 0 to 128 are skipped.
                    lX = (x + 1) * 160 + ((pX + j)<< 5) - cameraX;
                    if (lX + 32 > 0 && lX < 128) {

                        if (layer == 0) {
                            screenGraphics.drawImage(icons[0], lX, cameraY, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 8, cameraY, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 16, cameraY, 32|4);
                            screenGraphics.drawImage(icons[0], lX + 24, cameraY, 32|4);

                            screenGraphics.drawImage(icons[2], lX, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 8, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 16, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 24, cameraY, 4|16);
                        } else {
                            screenGraphics.drawImage(icons[0], lX, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 8, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 16, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[0], lX + 24, cameraY + 32, 32|4);

                            screenGraphics.drawImage(icons[3], lX, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[4], lX + 8, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[4], lX + 16, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[3], lX + 24, cameraY + 32, 4|16);
                        }

                    }
                }
            }
        }
    }

}
