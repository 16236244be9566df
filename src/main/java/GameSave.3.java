import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameSave extends Canvas implements Runnable {
	private boolean paused = false;
	private boolean[] flags;
	private static int delayCounter;
	private static boolean running = true;
	private int frameCounter = 0;
	private char[] textBuffer = null;
	private char[] wordBuffer = null;
	private int cursor2 = 0;
	private int clipOffset = 0;
	int level = 1;
	private int baseY = 0;
	private MidiPlayer scene = null;
	private static int currentMenu = -1;
	private static boolean cueActive = false;
	private static Font font;
	private static int cursorRow;
	private static StringBuffer[] strings;
	private static Graphics graphics;
	private static int colorA;
	private static int colorB;
	private static int colorC;
	private static int colorD;
	private static int colorE;
	private static int colorF;
	private static int colorG;
	private static int colorH;
	private static char[] charTable = new char[64];
	private static char[] charTableB = new char[64];
	private int gameTime;
	private int keyWrite;
	private int keysState;
	private int keysHeld;
	private int[] pressBuf;
	private int[] releaseBuf;
	private int inputKeys;
	private int keysPrev;
	private int keyState;
	private int animTimer;
	private int animSpeed;
	private int[] activeFrames;
	private boolean queueKeys = false;
	private int[] eventQueue = new int[10];
	private int queueHead = 0;
	private boolean clearPending = false;
	private Random random;
	private int[] defaultOptions;
	private int[] enemyY;
	private int[] enemyState;
	private int[] enemyDelays = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 21};
	private int[][] enemySprites;
	private int[] bonus = new int[5];
	private byte[] frameData;
	private byte[] cellData;
	private byte[] animTimes;
	private byte[] animFrames2;
	private byte[] animOffsets2;
	private byte[] animFlags;
	private byte[] animIndex;
	private byte[] cellFlags;
	private int[] eventTable;
	private byte[] monsterData;
	private byte[] itemCodes;
	private byte[] itemFlags;
	private int[] frameTable;
	private int[] intTable;
	private byte[] byteTableA;
	private int[] expTable;
	private byte[][] byteChunks;
	private byte[] byteTableB;
	private byte[][] animTable;
	private int[] bonusTable;
	private Image bgImage;
	private Image gcImage;
	private int animTimer2;
	byte mode;
	private Image backgroundImage;
	private int[] cursorStops;
	private int bestScore;
	private int[] comboTable;
	private boolean cheatsEnabled;
	private boolean bonusActive;
	private char[] charBuf2;
	int[] choiceScores;
	char[][] highScoreNames;
	private char[][] charLines;
	private int lineCount;
	private int[] playerStats;
	private int[][] effects;
	private int[][] effectBuffer;
	private int difficulty;
	byte colorIndex;
	private byte bonusFlag;
	private int pendingLoad;
	byte[] boardCells;
	private int cameraSpeed;
	private long cueUntil;
	private int cueTimer;
	private byte[] dataBytes;
	private short[][] regionX;
	private short[][] regionY;
	private short[][] regionWidth;
	private short[][] regionHeight;
	private short[][] offsetX;
	private short[][] offsetY;
	private Image[] imagesD;
	private byte byteCode;
	private byte[] byteArray;
	private boolean finished;

	public final void pause() {
		if(!running) {
			return;
		} else {
			// Only the first call acts until resume. It stops the music, clears the keys and sets
			// finished, so play waits for '*'.
			if(!this.paused) {
				this.paused = true;
				if(this.scene != null) {
					this.scene.stopPlayback();
				}

				currentMenu = -1;
				delayCounter = 3;
				cueActive = false;
				if(this.cameraSpeed == 2 || this.cameraSpeed == 3) {
					this.cameraSpeed = -1;
				}

				if(this.cueUntil > 0L) {
					this.cueUntil = 0L;
				}

				this.finished = true;
				this.resetKeys();
			}

		}
	}

	public final void resume() {
		if(!running) {
			return;
		} else {
			this.paused = false;
		}
	}

	protected final void hideNotify() {
		this.pause();
	}

	protected final void showNotify() {
		this.resume();
	}

	private void setText(char[] words, char[] text) {
		this.frameCounter = 1;
		this.wordBuffer = words;
		this.textBuffer = text;
	}

	// Loads the game data one stage per call; returns true once everything is loaded.
	private boolean loadStep() {
		// Loading advances one stage per call, with baseY as the stage counter 0..10. While paused
		// no stage runs; the method only reports whether all stages are done.
		if(this.paused) {
			if(this.baseY == 10) {
				return true;
			} else {
				return false;
			}
		} else {
			InputStream stream;
			switch(this.baseY) {
			case 0:
				this.pressBuf = new int[16];
				this.releaseBuf = new int[16];
				// pressBuf and releaseBuf must be allocated before this, since resetKeys clears
				// both.
				this.resetKeys();
				this.setClipRegion(0, 0, 128, 160);
				this.dataBytes = new byte[71];
				this.regionX = new short[71][];
				this.regionY = new short[71][];
				this.regionWidth = new short[71][];
				this.regionHeight = new short[71][];
				this.offsetX = new short[71][];
				this.offsetY = new short[71][];
				this.imagesD = new Image[71];

				for(int i = 0; i < 71; ++i) {
					this.dataBytes[i] = (byte)-1;
				}

				this.byteArray = new byte[14];
				this.byteCode = 0;

				for(int i = 0; i < 14; ++i) {
					this.byteArray[i] = (byte)-1;
				}

				strings = new StringBuffer[20];
				this.random = new Random();
				new Random();
				this.defaultOptions = new int[35];
				this.enemyY = new int[35];
				this.enemyState = new int[35];
				this.bgImage = loadImage("D.png");
				this.gcImage = loadImage("GC.png");
				this.baseY = 1;
				break;
			case 1:
				stream = this.openResource("D0");
				skipBytes(stream, 0);
				readInts(stream, this.defaultOptions, 0, 35);
				readInts(stream, this.enemyY, 0, 35);
				readInts(stream, this.enemyState, 0, 35);
				closeQuietly(stream);
				this.baseY = 2;
				break;
			case 2:
				stream = this.openResource("D33");
				// Row lengths come from enemyDelays: 29 rows of 3 ints and one of 21, so 108 ints
				// (432 bytes) are read from D33.
				this.enemySprites = new int[30][];

				for(int i = 0; i < 30; ++i) {
					int count = this.enemyDelays[i];
					this.enemySprites[i] = new int[count];
					readInts(stream, this.enemySprites[i], 0, count);
				}

				closeQuietly(stream);
				this.baseY = 3;
				break;
			case 3:
				stream = this.openResource("D34");
				readInts(stream, this.bonus, 0, 5);
				readBytes(stream, this.frameData, 0, 30);
				readBytes(stream, this.cellData, 0, 44);
				closeQuietly(stream);
				this.baseY = 4;
				break;
			case 4:
				stream = this.openResource("D35");
				readBytes(stream, this.animTimes, 0, 24);
				readBytes(stream, this.animFrames2, 0, 72);
				readBytes(stream, this.animOffsets2, 0, 120);
				readBytes(stream, this.animFlags, 0, 120);
				readBytes(stream, this.animIndex, 0, 33);
				closeQuietly(stream);
				this.baseY = 5;
				break;
			case 5:
				stream = this.openResource("D43");
				readBytes(stream, this.cellFlags, 0, 16);
				readInts(stream, this.eventTable, 0, 128);
				readBytes(stream, this.monsterData, 0, 24);
				readBytes(stream, this.itemCodes, 0, 15);
				readBytes(stream, this.itemFlags, 0, 11);
				readInts(stream, this.frameTable, 0, 21);
				closeQuietly(stream);
				this.effects = new int[3][8];
				this.effectBuffer = new int[2][4];
				this.baseY = 6;
				break;
			case 6:
				stream = this.openResource("D44");
				readInts(stream, this.intTable, 0, 27);
				readBytes(stream, this.byteTableA, 0, 56);
				readInts(stream, this.expTable, 0, 33);
				closeQuietly(stream);
				this.baseY = 7;
				break;
			case 7:
				stream = this.openResource("D45");

				for(int i = 0; i < 13; ++i) {
					readBytes(stream, this.byteChunks[i], 0, 10);
				}

				readBytes(stream, this.byteTableB, 0, 15);

				for(int i = 0; i < 15; ++i) {
					readBytes(stream, this.animTable[i], 0, 9);
				}

				readInts(stream, this.bonusTable, 0, 21);
				closeQuietly(stream);
				this.baseY = 8;
				break;
			case 8:
				this.boardCells = new byte[68];
				this.boardCells[0] = (byte)-1;
				this.difficulty = -1;
				GameSave game = this;
				this.cursorStops = new int[31];
				game.backgroundImage = null;
				game.choiceScores = new int[5];
				game.highScoreNames = new char[5][3];
				game.charBuf2 = new char[3];
				game.loadSettings();
				game.comboTable = new int[31];
				stream = game.openResource("D43");
				// Stage 5 reads 16 + 128*4 + 24 + 15 + 11 + 21*4 = 662 bytes of D43, so this skip
				// lands on the 31 combo ints stored right after those tables.
				skipBytes(stream, 662);
				readInts(stream, game.comboTable, 0, 31);
				closeQuietly(stream);
				this.baseY = 9;
				break;
			case 9:
				this.scene = new MidiPlayer();
				this.scene.loadTracks(0, 4);
				this.baseY = 10;
				break;
			default:
				break;
			}

			if(this.baseY == 10) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Little-endian 32-bit value from a byte array.
	private static int readIntAt(byte[] data, int offset) {
		// Adding 256 and masking with 255 turns each signed byte into 0..255. The top byte stays
		// signed so the sign lands in bit 31. Bytes 6F 00 00 00 give 111.
		return data[offset++] + 256 & 255 | (data[offset++] + 256 & 255) << 8 | (data[offset++] + 256 & 255) << 16 | data[offset] << 24;
	}

	/**
	 * Little-endian; returns the index just after the 4 bytes written.
	 */
	public static int writeIntAt(int value, byte[] data, int index) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >> 8);
		data[index++] = (byte)(value >> 16);
		data[index++] = (byte)(value >>> 24);
		return index;
	}

	private InputStream openResource(String name) {
		// The leading "/" makes the name absolute from the root of the jar.
		return this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
	}

	private static int readByte(InputStream in) {
		try {
			return in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	private static byte readSignedByte(InputStream in) {
		try {
			return (byte)in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	private static short readShort(InputStream in) {
		short value = 0;

		try {
			value |= in.read();
			value = (short)(value | in.read() << 8);
		} catch (Exception e) {
			;
		}

		return value;
	}

	/**
	 * Little-endian, low byte first.
	 */
	private static int readLittleInt(InputStream in) {
		int value = 0;

		try {
			value |= in.read();
			value |= in.read() << 8;
			value |= in.read() << 16;
			value |= in.read() << 24;
		} catch (Exception e) {
			;
		}

		return value;
	}

	/**
	 * Failures are swallowed; entries not yet written keep their old values.
	 */
	private static void readBytes(InputStream in, byte[] dest, int offset, int count) {
		try {
			for(int i = 0; i < count; ++i) {
				dest[offset++] = readSignedByte(in);
			}

		} catch (Exception e) {
			;
		}
	}

	private static void readInts(InputStream in, int[] dest, int offset, int count) {
		try {
			for(int i = 0; i < count; ++i) {
				dest[offset++] = readLittleInt(in);
			}

		} catch (Exception e) {
			;
		}
	}

	private static int skipBytes(InputStream in, int count) {
		try {
			return (int)in.skip((long)count);
		} catch (Exception e) {
			return -1;
		}
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
			;
		}

		System.currentTimeMillis();
	}

	public static int saveRecord(String name, int reserved, int length, byte[] data) {
		Object unused = null;

		int result;
		try {
			RecordStore store;
			int count;
			// Makes sure record 1 exists by adding an empty record to an empty store.
			for(count = (store = RecordStore.openRecordStore(name, true)).getNumRecords(); count <= 0; ++count) {
				store.addRecord((byte[])null, 0, 0);
			}

			int available;
			// setRecord replaces record 1, so its current size counts as free space. Returns -1 if
			// the data still would not fit.
			if((available = store.getSizeAvailable() + store.getRecordSize(1)) < length) {
				store.closeRecordStore();
				return -1;
			}

			store.setRecord(1, data, 0, length);
			result = length;
			if(store != null) {
				store.closeRecordStore();
			}

			return result;
		} catch (RecordStoreException e) {
			result = -1;
		}

		return result;
	}

	private static byte[] loadRecord(String name, int reserved) {
		Object unused = null;

		byte[] record;
		try {
			RecordStore store;
			int count;
			// Returns null when the store is empty or, through the caught exception, missing. Only
			// record 1 is read.
			if((count = (store = RecordStore.openRecordStore(name, false)).getNumRecords()) <= 0) {
				return null;
			}

			record = store.getRecord(1);
			if(store != null) {
				store.closeRecordStore();
			}

			return record;
		} catch (RecordStoreException e) {
			record = null;
		}

		return record;
	}

	private static void initFont(Graphics g, int x, int y, int anchor) {
		font = Font.getFont(0, 0, 0);
		if(g != null) {
			g.setFont(font);
		}

		// The width of a space is the gap added between words on a line.
		colorA = font.charWidth(' ');
		graphics = g;
	}

	private static void initTextStyle(int style, int textColor, int outlineColor, int reserved, int maxWidth, int maxHeight, int startIndex) {
		// Line height is fixed at 22. colorE is the wrap width, colorF the height limit and colorG
		// the start offset in the text.
		colorB = 22;
		colorC = textColor;
		colorD = outlineColor;
		colorE = maxWidth;
		colorF = maxHeight;
		colorG = startIndex;
	}

	// Word-wraps and draws text. Codes: 0xA7 is a non-breaking space, 0xA4 ends the text,
	// '@' breaks the line and '&' followed by a digit inserts strings[digit - 1].
	// Option bit 1 adds an outline, bit 2 centers the text vertically around y,
	// bit 4 stops at the height limit and remembers where to go on.
	private static int layoutText(char[] text, int x, int y, int anchor, int options) {
		while(true) {
			int length = text.length;
			char[] chars = text;
			int lineStart = 0;
			if(colorG != 0) {
				lineStart = colorG;
			}

			int pos = lineStart;
			int lineLen = 0;
			int wordLen = 0;
			int lineWidth = 0;
			int state = 0;
			int textHeight = 0;
			cursorRow = 0;

			while(true) {
				if((state & 7) == 0) {
					char ch;
					if((ch = chars[pos++]) == 32) {
						state |= 1;
					} else if(ch == 167) {
						charTableB[wordLen++] = 32;
					} else if(ch == 164) {
						state |= 7;
					} else if(ch == 64) {
						state |= 3;
					} else if(ch == 38) {
						// The digit after '&' is 1-based: "&1" inserts strings[0].
						int index = chars[pos++] - 49;
						int insertLength = strings[index].length();
						strings[index].getChars(0, insertLength, charTableB, wordLen);
						wordLen += insertLength;
						lineStart = pos;
					} else {
						charTableB[wordLen++] = ch;
					}

					if(pos >= length) {
						state |= 3;
					}
				}

				if((state & 1) != 0) {
					if(wordLen != 0) {
						int wordWidth = wordLen * 0 + font.charsWidth(charTableB, 0, wordLen);
						if(lineWidth + wordWidth >= colorE) {
							state |= 2;
						} else {
							if(lineLen != 0) {
								charTable[lineLen++] = 32;
								lineWidth += colorA;
							}

							// In the measuring pass, or with no Graphics, words are only measured
							// and never copied.
							if((options & 2) == 0 && graphics != null) {
								System.arraycopy(charTableB, 0, charTable, lineLen, wordLen);
							}

							lineStart = pos;
							lineWidth += wordWidth;
							lineLen += wordLen;
							wordLen = 0;
							state &= ~1;
							if(pos == length) {
								state |= 2;
							}
						}
					} else {
						lineStart = pos;
						state &= ~1;
					}
				}

				layoutLine: {
					if((state & 6) != 0) {
						if(lineWidth > cursorRow) {
							cursorRow = lineWidth;
						}

						if(lineLen != 0 && (options & 2) == 0 && graphics != null) {
							int shift = 0;
							if((anchor & 1) != 0) {
								int centerLen = lineLen;
								shift = 0 >> 1;
							}

							// The outline is the text drawn at the eight neighbouring pixels in
							// colorD, then overdrawn in colorC.
							if((options & 1) != 0) {
								graphics.setColor(colorD);
								graphics.drawChars(charTable, 0, lineLen, x - shift - 1, y - 1, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift, y - 1, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift + 1, y - 1, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift - 1, y, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift + 1, y, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift - 1, y + 1, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift, y + 1, anchor);
								graphics.drawChars(charTable, 0, lineLen, x - shift + 1, y + 1, anchor);
							}

							graphics.setColor(colorC);
							graphics.drawChars(charTable, 0, lineLen, x - shift, y, anchor);
						}

						lineLen = 0;
						lineWidth = 0;
						y += colorB;
						textHeight += colorB;
						state &= ~2;
						// With bit 4 set, layout stops before a line that would pass colorF, or at
						// the end code.
						if((options & 4) != 0 && (textHeight + colorB > colorF || state == 4)) {
							break layoutLine;
						}
					}

					if(lineStart < length || state != 0) {
						continue;
					}
				}

				// Measuring pass done: lay the text out again, centered vertically around y.
				if((options & 2) != 0) {
					// top is the y passed in, since each line added colorB to both y and
					// textHeight. Three lines of 22 give 66, so drawing starts 33 above it.
					int top = y - textHeight;
					int centeredY = top - (textHeight >> 1);
					// Clears bit 2 so the next pass draws instead of measuring.
					options &= -3;
					y = centeredY;
					break;
				}

				// colorH gets the offset to resume from when bit 4 stopped the text early,
				// otherwise 0. cursorRow holds the widest line's width.
				if((options & 4) != 0 && lineStart < length) {
					colorH = lineStart;
				} else {
					colorH = 0;
				}

				return y;
			}
		}
	}

	/**
	 * Returns null when the image cannot be loaded.
	 */
	private static Image loadImage(String name) {
		String path = new StringBuffer().append("/Z/").append(name).toString();

		try {
			Image image;
			(image = Image.createImage(path)).getWidth();
			image.getHeight();
			System.currentTimeMillis();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	// Maps a key code to the index of its entry in activeFrames.
	private int mapKey(int keyCode) {
		if(keyCode == -6) {
			return 15;
		} else if(keyCode == -7) {
			return 16;
		} else if(keyCode == 8) {
			return 17;
		} else if(keyCode == -8) {
			return 16;
		} else if(keyCode == 48) {
			return 0;
		} else if(keyCode == 49) {
			return 1;
		} else if(keyCode == 50) {
			return 2;
		} else if(keyCode == 51) {
			return 3;
		} else if(keyCode == 52) {
			return 4;
		} else if(keyCode == 53) {
			return 5;
		} else if(keyCode == 54) {
			return 6;
		} else if(keyCode == 55) {
			return 7;
		} else if(keyCode == 56) {
			return 8;
		} else if(keyCode == 57) {
			return 9;
		} else if(keyCode == 42) {
			return 10;
		} else if(keyCode == 35) {
			return 11;
		} else if(keyCode == 32768) {
			return 32;
		} else if(keyCode == 32769) {
			return 33;
		} else {
			int gameAction;
			// Game actions: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8, GAME_A..GAME_D 9-12. Anything
			// else gets 34.
			if((gameAction = this.getGameAction(keyCode)) == 1) {
				return 23;
			} else if(gameAction == 6) {
				return 24;
			} else if(gameAction == 2) {
				return 25;
			} else if(gameAction == 5) {
				return 26;
			} else if(gameAction == 8) {
				return 27;
			} else if(gameAction == 9) {
				return 28;
			} else if(gameAction == 10) {
				return 29;
			} else if(gameAction == 11) {
				return 30;
			} else if(gameAction == 12) {
				return 31;
			} else {
				return 34;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if(this.clipOffset == 7 && !this.paused) {
			if(keyCode == -10) {
				return;
			} else {
				this.releaseKeyBit(this.activeFrames[this.mapKey(keyCode)]);
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		if(this.finished) {
			// After a pause only '*' (key code 42) leaves the finished state and asks for a
			// reload.
			if(keyCode == 42) {
				this.finished = false;
				this.pendingLoad = 1;
				this.frameCounter = 1;
				this.cursor2 = 0;
				this.clearPending = true;
				if(this.level == 1) {
					this.cueTimer = 5;
				}
			}

		} else if(this.clipOffset == 7 && !this.paused) {
			if(keyCode == -10) {
				return;
			} else {
				if(this.cheatsEnabled && this.animTimer2 == 0 && this.difficulty == 0 && keyCode == 48) {
					this.bonusActive = !this.bonusActive;
					System.out.println(new StringBuffer().append("lifeCheat=").append(this.bonusActive).toString());
				}

				int cursor = this.cursor2;
				// animSpeed counts repeated presses of the same key; a different key restarts it
				// at 1.
				if(this.animTimer == keyCode) {
					this.animSpeed++;
				} else {
					this.animSpeed = 1;
				}

				this.animTimer = keyCode;
				int bit = this.activeFrames[this.mapKey(keyCode)];
				GameSave game = this;
				game.keysState |= bit;
				int[] presses = game.pressBuf;
				int slot = game.keyWrite;
				game.keyWrite = slot + 1;
				presses[slot] |= bit;
				// pressBuf is a 16-slot ring; the write index wraps with & 15.
				game.keyWrite &= 15;
				this.queueKeys = true;
			}
		}
	}

	private void releaseKeyBit(int bit) {
		// After a press, releases go to the 10-slot eventQueue instead. The head wraps without a
		// full check, so an eleventh pending release overwrites the oldest.
		if(this.queueKeys) {
			synchronized(this.eventQueue) {
				this.eventQueue[this.queueHead] = bit;
				this.queueHead = (this.queueHead + 1) % this.eventQueue.length;
			}
		} else {
			// -1 - bit equals ~bit, so this clears only that key's bit.
			this.keysState &= -1 - bit;
			int[] releases = this.releaseBuf;
			int slot = this.keyWrite;
			this.keyWrite = slot + 1;
			releases[slot] |= bit;
			this.keyWrite &= 15;
		}
	}

	private void updateKeys() {
		this.inputKeys = this.keysState;
		// Bits newly down this frame: prev 01 and now 11 give 10.
		this.keyState = (this.inputKeys ^ this.keysPrev) & this.inputKeys;
		this.keysPrev = this.inputKeys;
	}

	private void advanceKeys() {
		// Releases for a slot are applied before presses, so a key with both bits in one slot ends
		// up held.
		this.keysHeld &= -1 - this.releaseBuf[this.gameTime];
		this.keysHeld |= this.pressBuf[this.gameTime];
		int[] releases = this.releaseBuf;
		int slot = this.gameTime;
		this.pressBuf[this.gameTime] = 0;
		releases[slot] = 0;
		// The read slot moves only while it is behind the write slot. Once caught up it keeps
		// rereading the slot it just cleared.
		if(this.gameTime != this.keyWrite) {
			this.gameTime = this.gameTime + 1 & 15;
		}

		this.inputKeys = this.keysHeld;
		this.keyState = (this.inputKeys ^ this.keysPrev) & this.inputKeys;
		this.keysPrev = this.inputKeys;
	}

	private void resetKeys() {
		for(this.gameTime = 0; this.gameTime < 16; ++this.gameTime) {
			int[] presses = this.pressBuf;
			int slot = this.gameTime;
			this.releaseBuf[this.gameTime] = 0;
			presses[slot] = 0;
		}

		this.animSpeed = this.animTimer = 0;
		this.keyState = this.keysPrev = this.inputKeys = 0;
		this.keysState = this.keysHeld = 0;
		this.keyWrite = 0;
		// Leaves the reader at 15, one slot behind the writer at 0, so the first advanceKeys reads
		// an empty slot and then moves to 0.
		this.gameTime = 15;
	}

	private void startLoader() {
		new SaveThread(this).start();
	}

	private void loadSettings() {
		// The lineCount flag makes this run once. choiceScores, highScoreNames and boardCells must
		// already be allocated, as stage 8 does before calling it.
		if(this.lineCount != 1) {
			this.lineCount = 1;
			byte[] record;
			int i;
			// Record layout: magic 111 at 0, level/mode/colorIndex at bytes 5-7, 68 board cells at
			// 8-75, five score ints at 76-95, five 3-char names at 96-110.
			if((record = loadRecord("S0", 0)) != null && readIntAt(record, 0) == 111) {
				this.level = record[5];
				this.mode = record[6];
				this.colorIndex = record[7];

				for(i = 0; i < 5; ++i) {
					this.choiceScores[i] = readIntAt(record, 76 + (i << 2));

					for(int j = 0; j < 3; ++j) {
						this.highScoreNames[i][j] = (char)record[96 + i * 3 + j];
					}
				}

				System.arraycopy(record, 8, this.boardCells, 0, 68);
				this.bonusFlag = 0;
			} else {
				this.level = 1;
				this.boardCells[0] = (byte)-1;
				this.colorIndex = 0;
				this.bonusFlag = 1;

				for(i = 0; i < 5; ++i) {
					// With no valid record the scores default to 5000, 2500, 1666, 1250, 1000.
					this.choiceScores[i] = 5000 / (i + 1);

					for(int j = 0; j < 3; ++j) {
						this.highScoreNames[i][j] = this.charLines[i][j];
					}
				}
			}

		}
	}
}
