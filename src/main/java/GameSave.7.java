import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSave extends Canvas implements Runnable {

	private boolean[] flags;

	private static long frameTime = 0L;

	private static int delayCounter;

	private static boolean paused2 = false;

	private static boolean ready = false;

	private int frameCounter = 0;

	private char[] textBuffer = null;

	private char[] wordBuffer = null;

	private int cursor2 = 0;

	private Graphics screenGraphics;

	private Graphics bufferGraphics;

	private int clipOffset = 0;

	private int clipY2 = 0;

	int level = 1;

	private int baseY = 0;

	private MidiPlayer scene = null;

	private static int currentMenu = -1;

	private static boolean cueActive = false;

	private static Font font;

	private static int cursorRow;

	private int inputKeys;

	private int[] activeFrames;

	private Random random;

	private int[] enemyY;

	private int[] enemyState;

	private int[] bonus = new int[5];

	private byte[] cellData;

	private int[][] frameCounts;

	private byte[] enemyTypes;

	private byte[] animIndex;

	private byte[][] levelRows;

	private int[][] hitboxes;

	private int[] frameTable;

	private byte[][] animFrames;

	private byte[][] animIndex2;

	private int[] intTable;

	private byte[] byteTableA;

	private byte[][] animTable;

	private int animTimer2;

	private int animTimerMax;

	byte mode;

	private int introTimer;

	private boolean cheatsEnabled;

	private boolean bonusActive;

	private int loadStep;

	private int initDone;

	private int cameraMode;

	private int currentLevel;

	private int cellH;

	private int actionTaken;

	private int bossTimer;

	private int activeCount;

	private int roundIndex;

	private int cellX2;

	private int currentLevelRow;

	private int bannerHeight;

	private int currentIndex;

	private int healthCount;

	private Image backgroundImage2;

	private int layerCount;

	private int backgroundMode;

	private int menuCount;

	private int maxCameraX;

	private int horizon;

	private int imageHeight2;

	private int[][] spriteTable;

	private int[][] actors;

	private int[] playerStats;

	private int[][] animTable2;

	private int[][] hitBoxes;

	private int[][] hitBoxes2;

	private Image[] tileImages;

	private Image[] layerImages;

	private int[][] effects;

	private int[][] effectBuffer;

	private int[] animState;

	private int keyCount;

	private int keyIndex;

	private int cameraX;

	private int cameraY;

	private int groundY;

	private int lastAttack;

	private int cooldown;

	private int cursorIndex;

	private int dragX;

	private int cutsceneStep;

	private int fadeAlpha;

	private int attackTimer;

	private int cooldown2;

	private int cutscene;

	private int bossSprite;

	private int shakeTimer;

	private int dropCount;

	private int[][] bonusTable2;

	private int difficulty;

	byte colorIndex;

	private int frameParity;

	private int pendingLoad;

	byte[] boardCells;

	private int animSpeed2;

	private int cameraSpeed;

	private long cueUntil;

	private int cueTimer;

	// Steps the three effect slots that are active for the current round.
	private void updateSprites() {
		
		int spriteIdx, j;

		for (j = 0; j < 3; j++) {
			int[] effect;

			if ((
				effect = this.effects[j]
			)[7] > this.roundIndex - 1) {

				spriteIdx = effect[1];
				int flags = this.spriteTable[spriteIdx][5];
				int state = effect[0];
				int timer = effect[5];
				int kind = effect[6];
				
				// Pending damage: either dies or flashes briefly
				if (effect[4] != 0) {
					effect[2] -= effect[4];
					timer = 5;

					// Damage that reaches 0 starts dying (state 3, flag 16, 5 ticks). Otherwise a
					// 3-tick flash uses flag 4.
					if (effect[2] <= 0) {
						state = 3;
						flags |= 16;
					} else {
						state = 2;
						timer = 3;
						flags |= 4;
					}

					// Damage is consumed here so it applies only once.
					effect[4] = 0;
				}

				if (state == 0) {
					if (kind == 2 && this.roundIndex == effect[7]) {
						int bound = 9;
						
						if (kind == 2) {
							bound = 5;
						}
						effect[2] = 100;
						effect[3] = 100;
						
						effect[1] = addNode(7, j, computeX(bound), columnOffset(bound));

						flags = this.spriteTable[spriteIdx][5];
						
						state = 1;
						this.actionTaken = 1;
					}

					if (kind == 3 && this.cellX2 == 2) {
						effect[2] = 10;
						state = 1;
					}

					effect[4] = 0;
				} else if (state == 1) {
					if (kind == 3) {
						if (effect[2] > 0) {
							// Kind 3 counts effect[2] down every 27 ticks and alternates between
							// the two effectBuffer rows. It finishes when the count reaches 0.
							if (--timer <= 0) {
								this.effectBuffer[effect[2] % 2][0] = 0;
								timer = 27;

								effect[2]--;
							}
						} else {
							state = 4;
						}
					}
				} else if (state == 2) {
					if (--timer <= 0) {
						state = 1;
						// -5 is ~4, which clears the flash flag set on hit.
						flags &= -5;
					}
				} else if (state == 3 && --timer <= 0) {
					// -17 is ~16, which clears the dying flag.
					flags &= -17;
					state = 4;
					this.actionTaken = 2;

					this.spriteTable[spriteIdx][2] = 0;
					this.lastAttack = 10;

					if (kind == 2) {
						// This raises the camera's left bound (see updateCamera) by 32 px.
						this.menuCount += 32;
					}

				}

				this.spriteTable[spriteIdx][5] = flags;
				effect[0] = state;

				effect[5] = timer;
			}
		}
	}

	private void setPhase(int keyCount) {
		this.keyCount = keyCount;
		this.animState[9] = 0;

		// One key drops the hero in from above (phase 5). Otherwise the sequence is idle.
		if (this.keyCount == 1) {
			this.animState[0] = 5;
		} else {
			this.animState[0] = 0;
		}

		this.keyIndex = 0;
		this.animState[6] = 0;
		this.animState[5] = 0;
		this.animState[7] = 5;

		if (this.difficulty == 0) {
			this.animState[8] = 12;
		} else {
			this.animState[8] = 13;
		}

		// Runs once now, so phase 5 adds its node in this same call.
		advanceSequence();
	}

	private void advanceSequence() {
		int phase;
		
		if ((phase = this.animState[0]) != 0) {
			this.animState[6]++;
			int phaseFrame = this.animState[11];
			int phaseLength = this.animState[5];

			int spriteIdx = this.animState[1];
			int[] sprite;

			int spriteX = (sprite = this.spriteTable[spriteIdx])[0];
			int spriteY = sprite[1];

			phaseFrame++;

			// On difficulty 5 the speed-up and slow-down start one frame in, and x is pinned to
			// just left of the camera.
			if (this.difficulty == 5) {
				if (phase == 11) {
					phaseFrame = 1;
					phaseLength = 4;
					phase = 12;
				} else if (phase == 13) {
					phaseFrame = 1;
					phaseLength = 4;
					phase = 14;
				}

				spriteX = this.cameraX - 1;
			}
			
			if (phase == 2) {
				spriteX += 2;

				if (phaseFrame >= phaseLength) {
					spriteX = this.cameraX - 1;
					phaseFrame = 0;
					phaseLength = 16;
					phase = 3;
					this.keyIndex = 1;
				}
			} else if (phase == 3) {
				spriteY -= 2;
				this.lastAttack = 1;

				if (phaseFrame >= phaseLength) {
					phaseFrame = 0;
					phaseLength = 14;
					phase = 4;
					this.keyIndex = 0;
				}

			} else if (phase == 4) {
				spriteX -= 2;
				
				if (phaseFrame >= phaseLength) {
					phase = 0;
					sprite[2] = 0;

					for (int loop = 0; loop < 120; loop++) {
						
						if (this.spriteTable[loop][2] == 2) {
							int actorIndex = this.spriteTable[loop][3];
							int[] actor;
							
							(
								actor = this.actors[actorIndex]
							)[17] = 2;

							// 25*(s<<2)>>3 is 12.5*s rounded down. For example, s = 3 gives 300 >>
							// 3 = 37.
							actor[4] = 25 * (this.playerStats[25] << 2) >> 3;
							actor[5] = 2;
						}
					}

				}
			}

			if (phase == 6) {
				spriteY += 3;

				if (spriteY >= 28) {
					phaseFrame = 0;
					phase = 8;
				}
			}

			if (phase == 7) {
				spriteY -= 3;

				if (spriteY < -this.groundY) {
					phase = 0;
				}
			} else if (phase == 12) {
				// This speeds up by the frame number: 1+2+3+4 = 10 px over the four frames. Phase
				// 15 then continues at 4 px per frame.
				spriteX -= phaseFrame;

				if (phaseFrame >= phaseLength) {
					phase = 15;
				}
			} else if (phase == 14) {
				// This slows down: 3+2+1+0 = 6 px, then phase 8 holds still.
				spriteX -= 4 - phaseFrame;

				if (phaseFrame >= phaseLength) {
					phase = 8;
				}
			} else if (phase == 8) {
			} else if (phase == 15) {
				spriteX -= 4;
			} else if (phase == 10 && phaseFrame > phaseLength) {
				sprite[5] = sprite[5] & -17;
				phaseFrame = 0;
				phase = 8;
			}

			// Phases 1, 5 and 9 are tested after the movement branches, so they set up their first
			// moving phase within the same call.
			if (phase == 1) {
				spriteY = 32;
				spriteX = this.cameraX - 28;

				this.animState[1] = addNode(9, 0, spriteX, 32);
				phaseFrame = 0;
				phaseLength = 14;
				phase = 2;

				if (this.keyCount == 0) {
					for (int slot = 0; slot < 3; slot++) {
						int[] keyA;
						if ((
							keyA = this.animTable2[slot]
						)[2] != 1) {
							keyA[2] = 1;
							int spriteNum = keyA[4];
							this.spriteTable[spriteNum][2] = 0;
						}
					}
				}
			}

			if (phase == 5) {
				spriteY = -this.groundY;
				spriteX = -1;
				this.animState[1] = addNode(9, 0, -1, spriteY);
				phaseFrame = 0;
				phase = 6;
				
			} else if (phase == 9) {
				sprite[5] = sprite[5] | 16;
				phaseFrame = 0;
				phaseLength = 10;
				phase = 10;
				this.keyIndex = 0;				
			}

			// Phases 1 and 5 replace animState[1] with a newly added node, so the index is read
			// again here to store the position on that node and not on the old one.
			spriteIdx = this.animState[1];
			this.animState[0] = phase;
			this.animState[11] = phaseFrame;
			this.animState[5] = phaseLength;
			this.spriteTable[spriteIdx][0] = spriteX;
			this.spriteTable[spriteIdx][1] = spriteY;
		}
	}

	private void updateCamera() {
		int dir = 1;
		int lean = 0;
		int targetX = 0;
		
		if (this.cameraMode == 0 && this.playerStats[10] == 1) {
			dir = -1;
		}

		int heroX = this.spriteTable[0][0];
		int heroY = this.spriteTable[0][1];
		int shaking;
		
		if (this.lastAttack != 0) {
			this.lastAttack--;
			shaking = 1;
		} else {
			shaking = 0;
		}

		// Jitter the view by one pixel on alternate frames while shaking
		if (shaking == 1) {
			lean = 1;

			if ((this.frameParity & 1) == 0) {
				lean = -1;
			}
		}
		
		if (this.difficulty == 0) {
			// dir<<7>>2 is 32*dir. Facing right leaves the hero 32 px from the left edge;
			// otherwise the hero is 96 px from it.
			targetX = heroX - 64 + (dir << 7 >> 2);
			
			if (targetX < this.menuCount) {
				targetX = this.menuCount;
			}
			// The right clamp comes after the left one, so it wins when the range is narrower than
			// the 128-px screen.
			if (targetX + 128 > this.maxCameraX) {
				targetX = this.maxCameraX - 128;
			}
		} else {
			// Auto-scroll speeds up every three rounds. Round 6 moves 5 px per frame.
			this.cameraX += 3 + this.roundIndex / 3;
		}
		int targetY;
		if ((
			targetY = 105 - heroY + lean
		) > this.horizon) {
			targetY = this.horizon;
		}
		// This keeps the bottom of the 140-px view from passing below the image.
		if (140 - targetY > this.imageHeight2) {
			targetY = 140 - this.imageHeight2;
		}
		// The camera eases toward the target at 6 px per frame, snapping to it on overshoot. It
		// moves only while no hero sequence is running.
		if (this.cameraMode == 0 && this.animState[0] == 0 && this.cameraX != targetX) {
			if (targetX - this.cameraX < 0) {
				this.cameraX -= 6;
				if (targetX - this.cameraX > 0) {
					this.cameraX = targetX;
				}
			} else {
				this.cameraX += 6;
				if (targetX - this.cameraX < 0) {
					this.cameraX = targetX;
				}
			}
		}
		this.cameraY = targetY;
	}

	private void paintFrame() {
		// Loading sets animSpeed2 to a nonzero value, which suppresses painting.
		if (this.animSpeed2 == 0) {
			this.screenGraphics.setClip(0, 0, 128, 140);
			setClipRegion(0, 0, 128, 140);

			drawBackground();
			drawHeader();
			drawSprites(0);
			drawOverlay();
		}
	}
	
	private int updateLoading2() {
		this.activeFrames = this.enemyY;

		if (this.loadStep != 100) {
			loadStageImages();
		} else if (this.cooldown == 0) {
			this.animSpeed2 = 3;

			int dragX = this.dragX;
			int initDone = this.initDone;
			
			// byteTableA holds 14 entries of 4 bytes each (kind, column, value, owner). Only
			// entries owned by cursorIndex get a hitbox, placed in the next dragX slot.
			if (this.byteTableA[(initDone << 2) + 3] == this.cursorIndex) {
				byte kindByte = this.byteTableA[initDone << 2];
				this.hitBoxes[dragX][3] = kindByte;
				this.hitBoxes[dragX][5] = this.byteTableA[(initDone << 2) + 2];
				byte columnByte = this.byteTableA[(initDone << 2) + 1];
				int x = computeX(columnByte);
				int offset = columnOffset(columnByte);

				if (kindByte == 12) {
					x = -1;
				}

				this.hitBoxes[dragX][0] = addNode(10, dragX, x, offset);
				
				triggerEvents(kindByte);
				this.dragX++;
			}
			

			this.initDone++;

			if (this.initDone == 14) {
				if (140 - this.cameraY > this.imageHeight2) {
					this.cameraY = 140 - this.imageHeight2;
				}
				this.cooldown = 2;
				buildPriorityQueue();
				this.animSpeed2 = 0;
				System.currentTimeMillis();
			}
		} else if (this.cooldown == 2) {
			this.introTimer = this.intTable[this.cursorIndex * 3 + 2];
			this.animTimer2 = 23;
			this.animTimerMax = 23;
			this.cooldown = 4;
		} else if (this.cooldown == 4) {
			this.currentLevel = this.cellH;

			if (this.intTable[this.cursorIndex * 3 + 1] == 0) {
				return 0;
			}
			return 3;
		}
		return 2;
	}

	private void paintScene() {
		if (this.animSpeed2 == 0) {
			this.screenGraphics.setClip(0, 0, 128, 140);
			setClipRegion(0, 0, 128, 140);

			int color = this.bonus[this.cellData[(this.currentIndex << 2) + 3]];
			
			if (this.currentLevel == 9) {
				color = 8170456;
			}

			if (this.currentLevel == 5) {
				color = 11463167;
			}

			this.screenGraphics.setColor(color);
			this.screenGraphics.fillRect(0, 0, 128, 140);

			// Parallax layers, farther ones scroll slower
			for (int i = 0; i < this.layerCount; i++) {
				// Each layer further back is shifted half as much. With 3 layers and healthCount
				// 64, the offsets are 16, 32 and 64.
				drawTiled(this.layerImages[i], this.healthCount >> this.layerCount - i - 1, this.cameraY + 56, 36);
			}

			for (int obj = 0; obj < 3; obj++)
				if (this.bonusTable2[obj][0] != 0) {
					int x2 = this.bonusTable2[obj][0] - this.cameraX;
					int y2 = this.bonusTable2[obj][1] + this.cameraY;

					drawClippedSprite(x2, y2, 786432 + this.bonusTable2[obj][2], this.screenGraphics);

					// The net +1 places the first repeat under the sprite. Repeats every 24 px
					// continue until y reaches 180, which is below the 140-px screen.
					for (y2 += 7, y2 -= 6; y2 < 180; y2 += 24) {
						drawClippedSprite(x2, y2, 786434, this.screenGraphics);

					}

				}

			drawSprites(0);
			drawHud();

			if (this.cutsceneStep == 3 || this.cutsceneStep == 4) {
				clearBackground();
			}
		}
	}

	private int updateGame() {
		if (this.pendingLoad == 1 && this.cutsceneStep == 1) {
			setText(null, getMessageText(0));
			this.pendingLoad = 0;
		}

		this.activeFrames = this.enemyState;

		if (this.cutsceneStep == 0) {
			// Loads the stage one step per call
			if (this.loadStep != 100) {
				this.animSpeed2 = 3;

				if (this.loadStep == 0) {
					this.layerCount = this.frameCounts[this.currentIndex].length;

					this.layerImages = new Image[this.layerCount];

					for (int i = 0; i < this.layerCount; i++) {
						int frameHeight = this.frameCounts[this.currentIndex][i] + 8;

						this.layerImages[i] = loadTileImage(0, this.cellData[this.currentIndex << 2], frameHeight);
					}
				}

				if (this.loadStep == 1) {
					this.backgroundMode = 0;
					this.imageHeight2 = 56;

					this.bannerHeight = this.layerImages[0].getHeight();

					if (this.cellData[(this.currentIndex << 2) + 2] == 1) {
						int width = this.tileImages[0].getWidth();
						int backH = 0;
						int rows = 0;
						
						// Tile rows are stacked only while they are still needed to fill the gap
						// between the banner and groundY. If none are needed, backgroundMode stays
						// 0.
						while (backH < this.groundY - this.bannerHeight) {
							backH += this.tileImages[0].getHeight();
							rows++;
							this.backgroundMode = 1;
						}

						if (this.backgroundMode == 1) {
							this.backgroundImage2 = Image.createImage(width, backH);
							int drawY = backH;
							Graphics graphics = this.backgroundImage2.getGraphics();

							for (int row = 0; row < rows; row++) {
								// Anchor 36 is BOTTOM|LEFT. Drawing starts at the image bottom and
								// moves up one tile height per row.
								graphics.drawImage(this.tileImages[0], 0, drawY, 36);
								drawY -= this.tileImages[0].getHeight();
							}

						}
					}
				}

				if (this.loadStep == 2) {
					this.getStage(5);
				}

				if (this.loadStep == 3) {
					for (int j = 0; j < 7; j++) {
						// Each resource "D36".."D42" stores the frame bytes (width*height from
						// frameTable) and then the index table (2 bytes per entry). The reads must
						// stay in this order.
						InputStream stream = openResource(new StringBuffer("D").append(j + 36).toString());
						int frameBytes = this.frameTable[j * 3 + 1] * this.frameTable[j * 3];
												
						this.animFrames[j] = new byte[frameBytes];
						readBytes(stream, this.animFrames[j], 0, frameBytes);

						int indexBytes = this.frameTable[j * 3 + 2] << 1;
						
						this.animIndex2[j] = new byte[indexBytes];
						readBytes(stream, this.animIndex2[j], 0, indexBytes);
						
						closeQuietly(stream);
					}
				}

				if (this.loadStep == 4) {
					this.getStage(11);
				}

				if (this.loadStep == 6) {
					this.getStage(7);
				}

				if (this.loadStep == 7) {
					this.getStage(70);
				}

				if (this.loadStep == 8) {
					this.triggerEvents(13);
				}

				if (this.loadStep == 9) {
					for (int idx = 0; idx < 120; idx++) {
						if (this.spriteTable[idx][4] == this.roundIndex - 2) {
							this.spriteTable[idx][2] = 0;
						}

					}

				}

				if (this.loadStep == 10) {
					this.getStage(7);
				}

				if (this.loadStep == 11) {
					this.getStage(12);
				}

				// This runs for steps 12, 13 and 14, so enemy slots 0..2 get filled. Step 14 also
				// finishes loading.
				if (this.loadStep >= 12) {
					int enemySlot = this.loadStep - 12;
					byte type = this.enemyTypes[enemySlot];
					
					this.hitBoxes2[enemySlot][0] = type;
					
					triggerEvents(this.animTable[type][6]);
				}

				if (this.loadStep == 14) {
					// A fixed seed makes every play of the stage draw the same spawn frames.
					this.random.setSeed(0L);
					System.gc();
					// Set to 99 because the increment below then makes it 100, which ends loading.
					this.loadStep = 99;
					this.animSpeed2 = 0;
					System.currentTimeMillis();
				}

                this.loadStep++;
				
                this.animSpeed2 = 1;
			} else {
                matchEntry();

                this.pendingLoad = 1;
				this.cutsceneStep = 1;
			}
		} else if (this.cutsceneStep == 1) {
			int[] hero = this.spriteTable[0];
			
			this.keyIndex = 0;

			// Both camera bounds follow the camera each frame, so the left clamp never pulls it
			// back.
			this.menuCount = this.cameraX;
			this.maxCameraX = this.cameraX + 160;

			if (this.cutscene == 0) {
				if (this.attackTimer != 0) {
					this.attackTimer--;
					this.keyIndex = 1;
				}

				if (this.cooldown2 != 0) {
					this.cooldown2--;
					this.fadeAlpha = 0;

					if (this.cooldown2 == 0) {
						this.fadeAlpha = 100;
					}
				}

				// Attacking drains fadeAlpha by 10 per frame and idling refills it by 1, capped at
				// 100. From full, about 10 attack frames are possible.
				if (this.cooldown2 == 0) {
					if (this.attackTimer == 0) {
						this.fadeAlpha++;

						if (this.fadeAlpha > 100) {
							this.fadeAlpha = 100;
						}
					} else {
						this.fadeAlpha -= 10;

						if (this.fadeAlpha < 0) {
							this.fadeAlpha = 0;
						}
					}

					if (this.cooldown2 != 0) {
						this.cooldown2--;
						this.fadeAlpha = 0;
					}
				}

				int state;
				if ((
					state = this.animState[0]
				) != 6) {
					// shakeTimer works as a vertical speed. It grows by 1 per held frame up to ±5,
					// resets to 0 on reversing, and decays toward 0 when no key is held.
					int push = 0;

					if ((this.inputKeys & 4) != 0) {
						push = -1;
					} else if ((this.inputKeys & 8) != 0) {
						push = 1;
					} else {
						if (this.shakeTimer > 0) {
							this.shakeTimer--;
						}
						if (this.shakeTimer < 0) {
							this.shakeTimer++;
						}
					}

					if (this.shakeTimer > 0 && push < 0) {
						this.shakeTimer = 0;
					}
					if (this.shakeTimer < 0 && push > 0) {
						this.shakeTimer = 0;
					}

					this.shakeTimer += push;
					if (this.shakeTimer > 5) {
						this.shakeTimer = 5;
					}
					if (this.shakeTimer < -5) {
						this.shakeTimer = -5;
					}

					if ((this.inputKeys & 2) != 0 || (this.inputKeys & 16) != 0) {
						this.attackTimer = 4;
						this.keyIndex = 1;
					}

				}

				// An empty meter forces attack off and holds fadeAlpha at 0 for 20 frames, then
				// restores it to 100.
				if (this.fadeAlpha == 0) {
					this.keyIndex = 0;
					this.attackTimer = 0;
					if (this.cooldown2 == 0) {
						this.cooldown2 = 20;
					}
				}

				if (state != 6) {
					hero[1] += this.shakeTimer;
					if (hero[1] > 56) {
						hero[1] = 56;
					}
					if (hero[1] < 0) {
						hero[1] = 0;
					}
				}

				// Releasing attack during fast travel (15) starts the slow-down (13 -> 14).
				// Attacking while holding (8) starts the speed-up (11 -> 12).
				if (this.keyIndex == 0 && state == 15) {
					state = 13;
				}

				if (this.keyIndex == 1 && state == 8) {
					state = 11;
				}

				this.animState[0] = state;
				
				if (this.keyIndex == 1) {
					this.lastAttack = 1;
					for (int actorIndex = 0; actorIndex < 3; actorIndex++) {
						if (this.actors[actorIndex][0] != 14) {
							int spriteIdx = this.actors[actorIndex][1];
							int spriteY = this.spriteTable[spriteIdx][1];
							int spriteX = this.spriteTable[spriteIdx][0];
							
							if (Math.abs(hero[1] - 7 - spriteY) < 18 && spriteX < this.cameraX + 128 + this.hitboxes[1][0]) {
								this.actors[actorIndex][4] = -1;
							
								if (this.actors[actorIndex][12] == -1) {
									this.actors[actorIndex][12] = 10;
								}
							}
						}
					}
				}

				int alive = 3;

				for (int slot = 0; slot < 3; slot++) {

					// Entries more than 63 px left of the camera are cleared. Cleared entries keep
					// counting as gone, so the round advances once all three are gone, no actor is
					// active, and the hero is not dropping in.
					if (this.bonusTable2[slot][0] - this.cameraX + 63 < 0) {
						this.bonusTable2[slot][0] = 0;
						alive--;
					}
				}

				if (state != 6 && alive == 0 && this.activeCount == 0) {
					this.roundIndex++;

					if (this.roundIndex < this.levelRows[this.currentLevel].length) {
						this.currentLevelRow = this.levelRows[this.currentLevel][this.roundIndex];

						for (int part = 0; part < 3; part++) {
							// Each level row holds three bytes. Bits 3..6 give the spawn type,
							// where 15 means no spawn, and bits 0..2 give the lane. For example,
							// 41 gives type 5 and lane 1.
							byte spawnType = (byte) (this.animIndex[this.currentLevelRow * 3 + part] >> 3 & 0xf);
							byte spawnLane = (byte) (this.animIndex[this.currentLevelRow * 3 + part] & 7);

							if (spawnType != 15) {
								int spawnSprite = this.hitBoxes2[spawnLane][0];
								int freeSlot;
								
								// Type 14 marks an empty actor slot
								for (freeSlot = 0; this.actors[freeSlot][0] != 14; freeSlot++) {
								}
								
								this.actors[freeSlot][0] = 0;
								this.actors[freeSlot][15] = spawnSprite;
								this.actors[freeSlot][20] = 3;
								this.actors[freeSlot][21] = spawnType;
								// bonusTable2 is indexed by the same slot as the actor, which
								// keeps the two rows paired. For type 5 the x is 1*32 + 2*5 = 42
								// px past cameraX + 160, and the y is 2*18 + 2 = 38.
								this.bonusTable2[freeSlot][0] = (spawnType / 3 << 5) + spawnType % 3 * 5 + this.cameraX + 160;
								this.bonusTable2[freeSlot][1] = spawnType % 3 * 18 + 9 - 7;
								// nextInt() % 2 can be -1, so abs keeps the frame at 0 or 1.
								this.bonusTable2[freeSlot][2] = Math.abs(this.random.nextInt() % 2);
							}
						}

					} else {
						this.bossSprite = addNode(4, 2, this.cameraX + 128 + 10, hero[1] - 18);
						
						this.cutscene = 1;
						this.cameraSpeed = 2;
						this.cueTimer = 3;
					}
				}

				updateActors();
				updateProjectiles();

				if (this.playerStats[4] != 0) {
					int damage = this.playerStats[4];
					
					// Damage is ignored only when both flags are set.
					if (this.cheatsEnabled && this.bonusActive) {
						damage = 0;
					}

					this.playerStats[2] -= damage;
					this.animState[0] = 9;

					// Only health below 0 ends the run; exactly 0 survives. dropCount 1 marks this
					// path for step 3.
					if (this.playerStats[2] < 0) {
						this.playerStats[2] = 0;
						this.cutsceneStep = 3;

						this.bossTimer = 136;
						this.dropCount = 1;
						this.cameraSpeed = 3;
						this.cueTimer = 3;
					}
				}

				this.playerStats[4] = 0;
			} else if (this.spriteTable[this.bossSprite][0] < this.cameraX + 28) {
				this.spriteTable[this.bossSprite][2] = 0;
				this.playerStats[17]++;
				this.cutsceneStep = 2;
				this.animState[0] = 7;
				this.bossTimer = 12;
			}

			buildPriorityQueue();

			// This matches only when 128 is the sole key held.
			if (this.inputKeys == 128) {
				this.animTimer2 = 25;
				this.animTimerMax = 25;
			}

		} else if (this.cutsceneStep == 2) {
			this.bossTimer--;

			if (this.bossTimer == 0) {
				this.cutsceneStep = 3;
				this.bossTimer = 136;
			}
		} else if (this.cutsceneStep == 3) {
			// Counting 136 down by 8 takes 17 frames.
			this.bossTimer -= 8;

			if (this.bossTimer <= 0) {
				if (this.dropCount == 1) {
					this.introTimer = 24;
					this.animTimerMax = 22;
					this.animTimer2 = 22;
				}
				
				this.cutsceneStep = 4;
			}

		} else if (this.cutsceneStep == 4) {
			// Setting -1 keeps this exit from firing again. It returns 1 to leave the game loop.
			if (this.cueUntil == 0L || (this.inputKeys & 16) != 0) {
				this.cueUntil = -1L;

				this.currentLevel = this.cellH;
				
				return 1;
			}
		}

		// The camera and the hero sequence run only after loading has finished.
		if (this.cutsceneStep != 0) {
			updateCamera();
			advanceSequence();
		}
		return 5;
	}
}
