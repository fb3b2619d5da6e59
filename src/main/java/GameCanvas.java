/*
 * Runs a choice-driven game: it unpacks text, glyphs, cards and compressed pages from resource
 * files, lays glyph codes out as wrapped lines with selectable labels, and drives menus, stat
 * purchases, dice tests and turn-based battles from a byte-coded event script. In run's loop,
 * checkEvent autosaves and lays out the current event through runEvents, pickEntry lets the player
 * choose a label, and runScript performs the chosen action, which may set currentEvent. Player
 * state lives in gameStateArrays, which saveState and loadState serialise in the same order. Key
 * and command callbacks pass input to the blocked game thread through inputKey and lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text engine, menus, script interpreter and dice battles in one canvas. All drawing goes to
 * areaImage through screenGraphics, and paint() copies it into backBuffer inside a 7-pixel frame
 * that loadResources draws once.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * Glyph codes of the page being laid out. Values below glyphCount are glyphs, -1 is a space
	 * where a line may break, and glyphCount plus n marks label n. appendByte doubles the array
	 * when it is full.
	 */
	public byte textBuffer[] = new byte[1000];
	/**
	 * End offset in textBuffer of each closed line, so line n covers getLineStart(n) up to this
	 * value. loadResources also borrows this array, together with writePos, as a stack while it
	 * builds codeTrees.
	 */
	public short entryOffsets[] = new short[100];
	/**
	 * Alignment mode of each line as read by drawAligned: 0 left, 1 justified, 2 centred, 3 last
	 * word pushed right, 4 one 12-pixel slice of an image.
	 */
	public byte entryFlags[] = new byte[100];
	/**
	 * For each label: the line it sits on (writePos when addLabel ran) and, in labelValue, the
	 * value pickEntry returns when it is chosen. Both arrays hold 100 labels per page.
	 */
	public final short labelIndex[] = new short[100];
	public final short labelValue[] = new short[100];
	/**
	 * Field initialisers run in text order. This stream must open before blockTable reads from it.
	 * slotLabels, columnLabels and defeatTexts can only index blockTable because they are declared
	 * after it.
	 */
	DataInputStream resourceIn = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
	/**
	 * One count byte, then each block as a length byte followed by its bytes.
	 */
	public byte blockTable[][] = readBlockTable();
	/**
	 * menuTitles is indexed by menu number. menuEntries holds the row texts of menus 0..6; menu 17
	 * reuses menu 0's rows and set 2 also titles the inventory lists. cardDetails holds the
	 * info-row labels of each card type, and a null row shows no label.
	 */
	public byte menuTitles[][];
	public byte menuEntries[][][];
	public byte cardDetails[][][];

	public final Command backCommand = new Command("Back", Command.BACK, 1);
	public final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
	public final Command infoCommand = new Command("Info", Command.SCREEN, 1);
	public final Command valuesCommand = new Command("Values", Command.SCREEN, 1);
	public final Command costCommand = new Command("Cost", Command.SCREEN, 1);
	/**
	 * True until run has finished the splash; while it is set, paint shows splashImage instead of
	 * areaImage.
	 */
	public boolean loading;
	/**
	 * State of the linear congruential generator in nextRandom. It is reseeded from the clock at
	 * construction and before each test and battle, and loadState restores it from a save.
	 */
	public long seed;

	public GameMidlet midlet;
	public Date now = new Date();
	public Calendar calendar = Calendar.getInstance();

	/**
	 * Layout cursor: bufferLength bytes of textBuffer are in use, writePos lines are closed and
	 * labelCount labels are recorded. clearEntries zeroes all three.
	 */
	public int bufferLength;
	public int writePos;
	public int labelCount;
	/**
	 * Script variables set by event op 6 and read by expressions. Their count comes from main.dat
	 * and they are saved with the game.
	 */
	public byte flagBytes[];

	/**
	 * Pairs of (flag byte index, text block). Note n appears in inventory list 4 once its flag
	 * byte is nonzero.
	 */
	public byte notes[];

	/**
	 * Index of the event page the run loop lays out next. runScript, event op 25, tests, battles
	 * and a new game set it.
	 */
	public short currentEvent;
	/**
	 * Event runScript op 7 moves to when money would go negative; event op 24 sets it.
	 */
	public short defaultEvent;
	/**
	 * Award triples (event, award bit, experience) from the last top-level page. awardsLength
	 * counts shorts, three per award.
	 */
	public final short awards[] = new short[50];
	public int awardsLength;
	/**
	 * 160 entries: 32 levels times 5 price columns, read by getPrice at level * 5 + column.
	 */
	short expTable[] = new short[160];
	/**
	 * Nine groups of four stat indices: a head skill followed by three alternatives, with a
	 * negative entry for none. resolveSkill and isPricedByLevel search the heads at every fourth
	 * byte.
	 */
	byte skillGroups[] = new byte[36];
	/**
	 * Label of each of the three equipment slots, shown in rows 1..3 of the character sheet (menu
	 * 11).
	 */
	public final byte slotLabels[][] = {
		blockTable[25],
		blockTable[26],
		blockTable[27]
	};
	/**
	 * Nine 7-byte ability rows, laid out as described on countRequirements.
	 */
	public byte abilityData[] = new byte[63];
	/**
	 * 72 bytes per character: 4 flag bytes copied to gameStateArrays[1], 48 base stats at offset
	 * 4, and 20 starting inventory card ids at offset 52. characterNames holds two name blocks per
	 * character, and flag 9 chooses between them.
	 */
	public byte characterData[];
	public byte characterNames[];
	/**
	 * Saved player state: 0 name codes, 1 the 32 flags, 2 granted-award bits, 3 modifiers set by
	 * scripts and 4 modifiers bought with points (56 entries each, where 52..55 also hold the
	 * money positions), 5 twenty inventory slots of card ids (-1 empty), 6 the inventory slot
	 * equipped in each of 3 slots, 7 used one-shot bits.
	 */
	byte gameStateArrays[][];
	/**
	 * currentIndex is the chosen characterData row. experience is the running total that sets the
	 * level, and points is the part not yet spent.
	 */
	byte currentIndex;
	short experience;
	short points;
	/**
	 * Bit counts of gameStateArrays[2] and [7], read from main.dat.
	 */
	int awardCount;
	int oneShotCount;
	/**
	 * Three component stat indices for each of skills 24..47.
	 */
	byte talentStats[] = new byte[72];
	/**
	 * One factor for each skill 11..38, used by getEncumbrance.
	 */
	byte encumbranceFactors[] = new byte[28];
	/**
	 * 7 bytes per enemy, copied into fields 1..7 of a battle unit.
	 */
	byte enemyRecords[];
	/**
	 * One cardTable row per card. Byte 0 is the type, and a row has length 9, 4, 5, 3 or 2 for
	 * types 0..4. costs holds each card's base price.
	 */
	byte cardTable[][];
	short costs[];
	/**
	 * Byte values read by expression source 2.
	 */
	byte constants[];
	/**
	 * Text blocks addressed by an unsigned byte through getBlock.
	 */
	byte glyphTables[][];
	/**
	 * One decoding tree per previously emitted code (glyphCount + 3 of them), and emitPage
	 * switches between them as it decodes. loadResources describes the node layout.
	 */
	short codeTrees[][];
	/**
	 * A pair of codes for each combined code from glyphCount + 3 up to 255, expanded by emitRef.
	 */
	byte lookupTable[];

	String opText[] = {
		" nicht ", " - ", " * ", " / ", " + ", " - ", " < ", " > ", " == ", " <= ", " >= ",
		" == ", " und ", " oder "
	};
	/**
	 * Current viewport inside areaImage. drawBox, drawWrapped and drawValue position by viewX and
	 * viewY, and clip or wrap at viewW and viewH.
	 */
	public int viewX;
	public int viewY;
	public int viewW;
	public int viewH;
	/**
	 * Start in textBuffer of the line being laid out, and the pixel width of its bytes so far.
	 * appendByte wraps when spanSum passes areaWidth.
	 */
	public int baseIndex;
	public int spanSum;
	/**
	 * showCosts switches menus 7..9 between values and prices. parrySelected makes a menu 8
	 * purchase raise the parry half of a split skill.
	 */
	public boolean showCosts;
	public boolean parrySelected;
	/**
	 * Headers over the four counter columns of the battle screen.
	 */
	public byte columnLabels[][] = {
		blockTable[58],
		blockTable[59],
		blockTable[63],
		blockTable[64]
	};

	/**
	 * Text area inside the 7-pixel frame, holding rowCount lines of 12 pixels.
	 */
	public int areaWidth;
	public int areaHeight;
	public int rowCount;
	/**
	 * Image id of the first frame piece, and after loadResources adds 8, of the first splash
	 * image.
	 */
	public short imageIndex;
	public Image splashImage;
	public Image areaImage;

	/**
	 * Canvas size as reported at construction; loadResources derives the text area from it.
	 */
	public int canvasWidth = getWidth();
	public int canvasHeight = getHeight();
	public Image backBuffer = Image.createImage(canvasWidth, canvasHeight);
	public Graphics backGraphics = backBuffer.getGraphics();
	public Graphics screenGraphics;
	/**
	 * Glyph cells per row in each atlas, on a grid of 12-pixel cells.
	 */
	public int glyphColumns;
	/**
	 * Last game action or command code (-1 menu, -2 info, -3 back, -4 values/cost). The input
	 * callbacks write it, and the game thread reads it after waitInput wakes.
	 */
	public int inputKey;

	/**
	 * Right-hand x positions: menuX for signed counters, valueX for the roll column and columnX
	 * for the four battle columns.
	 */
	public int menuX;
	public int valueX;
	public int columnX[];

	/**
	 * One battle-unit record for the player, filled by fillStats for the inventory list headers.
	 */
	public final byte statBuffer[] = new byte[12];
	/**
	 * The single cached image; getImage drops it when a different id is requested.
	 */
	public Image currentImage;

	/**
	 * Image 0, drawn behind each d20 roll.
	 */
	public Image dieImage;

	/**
	 * Palette by colorIndex, combined with whiteColors by pickColor and pickBgColor. An unselected
	 * cell is colors[i] on white. A selected cell is white on colors[i] for indices 0 and 1, and
	 * colors[i] on black for 2 and 3. drawCell uses 1 for raised values and 2 for lowered or
	 * unaffordable ones.
	 */
	public int colors[] = {
		0, 127, 0xff0000, 127
	};
	public int whiteColors[] = {
		0xffffff, 0xffffff
	};
	/**
	 * Eight pre-rendered glyph sheets, one per colorIndex and selection state, at index colorIndex
	 * * 2 + (selected ? 1 : 0).
	 */
	public Image glyphAtlases[];
	/**
	 * Two 12-pixel label markers side by side; drawSlot shows the right one for the chosen label.
	 */
	public final Image cursorImage = Image.createImage(24, 12);

	/**
	 * One bit per card offered by the current shop, read from the script by op 22.
	 */
	public byte shopOffers[];
	/**
	 * Text block of each save slot's name.
	 */
	public byte savePointNames[];
	/**
	 * Reads the whole script held in pageBuffers[2]. Callers reset it to offset 0 and skip forward
	 * to jump to a position.
	 */
	DataInputStream scriptStream;
	int scriptSize;
	public int glyphCount;
	public byte glyphWidths[];
	/**
	 * Added to the image number in event op 3.
	 */
	public byte imageBaseCode;
	public byte splashCount;
	/**
	 * Percent added to a card's cost when buying and selling (a negative value lowers it), set by
	 * shop op 22.
	 */
	int buyPercent;
	int sellPercent;
	/**
	 * Palette row used by the next drawing call; callers set it back to 0 after use.
	 */
	public int colorIndex;
	/**
	 * Id of currentImage, or -1 when nothing is cached.
	 */
	public int imageId = -1;
	/**
	 * Outcome texts. runBattle shows entry 1 or 2 for its outcomes 1 and 2 and entry 0 otherwise;
	 * runEvents shows entry 2 when stat 9 drops below 5.
	 */
	byte defeatTexts[][] = {
		blockTable[81],
		blockTable[82],
		blockTable[83]
	};
	/**
	 * Rounds fought in the current battle, readable by expressions.
	 */
	int turnCount;
	/**
	 * battleUnits holds 12 bytes per unit, with unit 0 the player: 0 name block, 1 card id or -1,
	 * 2 initiative, 3 attack, 4 parry, 5 stat 9, 6 armour, 7 enemy flags, 8 damage (dice in bits
	 * 5..7, bonus in 0..4), 9 carried modifier, 10 per-round loss, 11 already defended this round.
	 * battleOrder maps menu 20 rows to units.
	 */
	byte battleUnits[];
	byte battleOrder[];
	/**
	 * Margin of the last test, readable by expressions.
	 */
	public int lastResult;
	/**
	 * Progress bar: lastBarX is the width already drawn, and step is the least growth that redraws
	 * row 0.
	 */
	int lastBarX;
	int barWidth;
	int step = getWidth() / 10;
	/**
	 * Monitor that waitInput blocks on and the input callbacks notify.
	 */
	Object lock = new Object();

	/**
	 * Reads i blocks, each a length byte then its bytes. At end of stream read() gives -1, the
	 * negative array size throws, and this entry and all later ones stay null.
	 */
	public byte[][] readBlocks(int i) {
		byte[][] abyte0 = new byte[i][];
		try {
			for (int j = 0; j < abyte0.length; j++) {
				abyte0[j] = new byte[resourceIn.read()];
				resourceIn.readFully(abyte0[j]);
			}
		} catch (Exception exception) {
		}
		return abyte0;
	}

	/**
	 * Reads a count byte, then one blockTable index per entry. An index at or past blockTable's
	 * length leaves that entry null.
	 */
	public byte[][] readTable() throws Exception {
		byte[][] abyte0 = new byte[resourceIn.read()][];
		for (int i = 0; i < abyte0.length; i++) {
			int j;
			if ((j = resourceIn.read()) < blockTable.length) {
				abyte0[i] = blockTable[j];
			}
		}
		return abyte0;
	}

	public byte[][][] readBlockSets(int i) throws Exception {
		byte[][][] abyte0 = new byte[i][][];
		for (int j = 0; j < abyte0.length; j++) {
			abyte0[j] = readTable();
		}
		return abyte0;
	}

	/**
	 * Reads the count byte, then the blocks. This runs as a field initialiser, so a failing stream
	 * yields null instead of an exception.
	 */
	public byte[][] readBlockTable() {
		byte[][] abyte0 = null;
		try {
			abyte0 = readBlocks(resourceIn.read());
		} catch (Exception exception) {
		}
		return abyte0;
	}

	/**
	 * Reads continue where blockTable stopped: menuTitles, then 7 sets for menuEntries, then 3 for
	 * cardDetails. Any failure is swallowed and leaves the later tables null.
	 */
	public GameCanvas(GameMidlet gamemidlet) {
		midlet = gamemidlet;
		try {
			menuTitles = readTable();
			menuEntries = readBlockSets(7);
			cardDetails = readBlockSets(3);
			resourceIn.close();
		} catch (Exception exception) {
		}
		// While loading is true, paint shows the splash; run clears the flag once the splash is
		// over.
		loading = true;
		reseed();
	}

	public void reseed() {
		seed = System.currentTimeMillis();
	}

	/**
	 * Steps the generator modulo 2^32 and scales its top 16 bits to 0..i-1. With those bits at
	 * 43690 and i = 6, 43690 * 6 >>> 16 gives 3.
	 */
	public int nextRandom(int i) {
		seed = seed * 1091289595L + 2542161L & 0xffffffffL;
		return ((int) seed >>> 16) * i >>> 16;
	}

	/**
	 * Appends one code and wraps the open line when its width passes areaWidth. It searches back
	 * for the last space after baseIndex, deletes that space and closes the line there as
	 * justified. With no such space it closes the line before the new byte, which then starts the
	 * next line. In both cases addEntry remeasures the carried bytes.
	 */
	public void appendByte(byte byte0) {
		if (bufferLength >= textBuffer.length) {
			System.gc();
			byte abyte0[] = new byte[textBuffer.length * 2];
			System.arraycopy(textBuffer, 0, abyte0, 0, textBuffer.length);
			textBuffer = abyte0;
			System.gc();
		}
		textBuffer[bufferLength] = byte0;
		spanSum += widthOf(byte0);
		bufferLength++;
		if (spanSum > areaWidth) {
			short word0;
			for (word0 = (short) (bufferLength - 1); word0 >= baseIndex && textBuffer[word0] != -1; word0--) {
			}
			if (word0 > baseIndex) {
				// drop the break space and wrap the line there
				bufferLength--;
				for (int i = word0; i < bufferLength; i++) {
					textBuffer[i] = textBuffer[i + 1];
				}
				addEntry(word0, (byte) 1);
				return;
			}
			// No space found: break the line before this byte, left aligned.
			addEntry((short) (bufferLength - 1), (byte) 0);
		}
	}

	/**
	 * For each of the three slots, equips the first inventory slot holding a card of that slot's
	 * type, or -1 when none does.
	 */
	void refreshEquipped() {
		for (int i = 0; i < gameStateArrays[6].length; i++) {
			gameStateArrays[6][i] = -1;
			for (byte byte0 = 0; byte0 < 20; byte0++) {
				byte abyte0[];
				if ((abyte0 = getCard(byte0)) != null && abyte0[0] == i) {
					gameStateArrays[6][i] = byte0;
					break;
				}
			}
		}
	}

	/**
	 * New character: choose the variant that sets flag 9, pick a row of characterData, copy its
	 * flags and starting cards, reset the modifiers, then prompt for a name. A cancel or exception
	 * returns false.
	 */
	public boolean newGame() {
		try {
			initState();
			int i;
			// Menu 5 has two rows, and row 0 sets flag 9.
			if ((i = runMenu(5, -1, 2, true)) < 0) {
				return false;
			}
			boolean flag = i == 0;
			// Set before menu 12 because getCharacterName reads flag 9 to pick each row's name. It
			// is set again after the copy below, which overwrites all four flag bytes.
			setFlag(9, flag);
			// Menu 12 lists one row per 72-byte characterData record.
			if ((currentIndex = (byte) runMenu(12, -1, characterData.length / 72, true)) < 0) {
				return false;
			}
			// Copies the character's 4 flag bytes.
			System.arraycopy(characterData, currentIndex * 72, gameStateArrays[1], 0, gameStateArrays[1].length);
			setFlag(9, flag);
			// Starting inventory: the 20 card ids that follow the 4 flag bytes and 48 base stats.
			System.arraycopy(characterData, currentIndex * 72 + 4 + 48, gameStateArrays[5], 0, 20);
			for (int j = 0; j < gameStateArrays[3].length; j++) {
				gameStateArrays[3][j] = 0;
				gameStateArrays[4][j] = 0;
			}

			points = experience = 0;
			// Starting money is stat 8 cubed, given at position 2. Stat 8 of 3 adds 27, which
			// addMoney stores as 2 at position 1 and 7 at position 2.
			i = getStat(8);
			addMoney(2, i * i * i);
			refreshEquipped();
			// A null from the name prompt cancels the new game.
			if ((gameStateArrays[0] = midlet.promptName()) == null) {
				return false;
			}
			// Capitalises the name: the first code becomes upper case and the rest lower case.
			for (int k = 0; k < gameStateArrays[0].length; k++) {
				if (k == 0) {
					gameStateArrays[0][k] = toUpperCase(gameStateArrays[0][k]);
				} else {
					gameStateArrays[0][k] = toLowerCase(gameStateArrays[0][k]);
				}
			}

			// Opens the character sheet (group 1 row 0) before play starts.
			handleCommand(1, 0);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Card row equipped in slot 0..2, or null when that slot is empty.
	 */
	byte[] getSlotData(byte byte0) {
		return getCard(gameStateArrays[6][byte0]);
	}

	/**
	 * For a skill whose total is zero and which heads a skillGroups entry, returns the group
	 * member with the highest total, else the skill itself. Callers subtract 2 when a substitute
	 * is used, and fillStats also subtracts 3 from parry.
	 */
	byte resolveSkill(byte byte0) {
		if (lowBits(getStat(byte0)) == 0) {
			for (int i = 0; i < 9; i++) {
				if (skillGroups[i * 4] == byte0) {
					for (int j = 1; j < 4; j++) {
						if (skillGroups[i * 4 + j] >= 0 && lowBits(getStat(skillGroups[i * 4 + j])) > lowBits(getStat(byte0))) {
							byte0 = skillGroups[i * 4 + j];
						}
					}

					return byte0;
				}
			}

			return byte0;
		}
		return byte0;
	}

	/**
	 * Builds the player's 12-byte record in the battleUnits layout: field 2 from stat 50, fields 3
	 * and 4 from stats 48 and 49 plus the weapon skill's split parts, 5 stat 9, 6 armour, 8 weapon
	 * damage. The cards in slots 0, 1 and 2 adjust these values. Half the encumbrance then comes
	 * off attack (rounded down) and half off parry (rounded up).
	 */
	void fillStats(byte abyte0[]) {
		try {
			abyte0[0] = -1;
			abyte0[2] = (byte) getStat(50);
			byte byte1 = (byte) getStat(48);
			byte byte2 = (byte) getStat(49);
			abyte0[8] = 0;
			abyte0[5] = (byte) getStat(9);
			abyte0[6] = 0;
			byte abyte1[] = getSlotData((byte) 0);
			byte byte0;
			if (abyte1 != null) {
				// Field 1 holds the card id of the equipped slot 0 card.
				abyte0[1] = gameStateArrays[5][gameStateArrays[6][0]];
				byte0 = resolveSkill(abyte1[8]);
				// A substituted skill costs 2 attack and 3 parry.
				if (byte0 != abyte1[8]) {
					byte1 -= 2;
					byte2 -= 3;
				}
				byte1 = (byte) (byte1 + attackPart(getStat(byte0)));
				byte2 = (byte) (byte2 + parryPart(getStat(byte0)));
				byte1 = (byte) (byte1 + abyte1[5]);
				byte2 = (byte) (byte2 + abyte1[6]);
				abyte0[2] += abyte1[7];
				abyte0[8] = abyte1[2];
				// Damage bonus is one point per full step of byte 4 by which stat 7 exceeds byte
				// 3. Stat 7 of 16, a threshold of 14 and a step of 1 add 2.
				int i = (getStat(7) - abyte1[3]) / abyte1[4];
				if (i > 0) {
					abyte0[8] += i;
				}
			} else {
				abyte0[1] = -1;
				// No weapon: 32 means one die with no bonus.
				abyte0[8] = 32;
				byte0 = -1;
			}
			byte abyte2[] = getSlotData((byte) 1);
			if (abyte2 != null) {
				abyte0[2] -= getArmourEncumbrance(false);
				abyte0[6] += abyte2[2];
			}
			byte abyte3[] = getSlotData((byte) 2);
			if (abyte3 != null) {
				abyte0[2] += abyte3[4];
				// With a slot 2 card, parry is rebuilt from stat 49 plus the card's byte 3. It
				// gets 1 more if the previous parry was 15 or more, and is then raised by flags 3,
				// 7 and 8.
				int i = byte2 >= 15 ? 1 : 0;
				byte1 += abyte3[2];
				byte2 = (byte) (i + (getStat(49) + abyte3[3]));
				if (hasFlag(3)) {
					byte2++;
				}
				if (hasFlag(7)) {
					byte2 += 2;
				}
				if (hasFlag(8)) {
					byte2 += 2;
				}
			}
			// Encumbrance 3 costs 1 attack and 2 parry.
			byte byte3 = getEncumbrance(byte0, false);
			byte byte4 = (byte) (byte1 - byte3 / 2);
			byte byte5 = (byte) (byte2 - (byte3 + 1) / 2);
			abyte0[3] = byte4;
			abyte0[4] = byte5;
		} catch (Exception exception) {
		}
	}

	/**
	 * Base value comes from the character row, and stats 9 and 10 add derived halves. Stat 6 of 12
	 * and stat 7 of 11 give stat 9 a bonus of (24 + 11 + 1) / 2 = 18.
	 */
	public int getBaseStat(int i) {
		int j = characterData[currentIndex * 72 + 4 + i];
		if (i == 9) {
			j += (getStat(6) * 2 + getStat(7) + 1) / 2;
		}
		if (i == 10) {
			j += (getStat(0) + getStat(6) + getBaseStat(5) + 1) / 2;
		}
		return j;
	}

	/**
	 * Stats 0..47 come from the character, 48..50 are rounded fifths of three stats, 51 is the
	 * level, and any other index gives 0. Both modifier arrays are then added for indices below
	 * 56.
	 */
	int getStat(int i) {
		int j;
		if (i >= 0 && i < 48) {
			j = getBaseStat(i);
		} else {
			switch (i) {
				case 48:
					j = roundDiv(getStat(0) + getStat(5) + getStat(7), 5);
					break;
				case 49:
					j = roundDiv(getStat(2) + getStat(5) + getStat(7), 5);
					break;
				case 50:
					j = roundDiv(getStat(0) * 2 + getStat(2) + getStat(5), 5);
					break;
				case 51:
					// Level is the smallest j for which (j + 1) * j * 50 exceeds experience. 250
					// experience gives level 2, since 100 <= 250 < 300.
					for (j = 1; (j + 1) * j * 50 <= experience; j++) {
					}
					break;
				default:
					j = 0;
					break;
			}
		}
		if (i < gameStateArrays[3].length) {
			j += gameStateArrays[3][i] + gameStateArrays[4][i];
		}
		return j;
	}

	/**
	 * Total money counted in position 3 units: stat 55 counts ones, 54 tens, 53 hundreds and 52
	 * thousands, each an unsigned byte that may exceed 9.
	 */
	int readMoney() {
		int i = 0;
		int j = 1;
		for (int k = 55; k >= 52; k--) {
			i += (getStat(k) & 0xff) * j;
			j *= 10;
		}

		return i;
	}

	/**
	 * A money stat reports the total in its own position's units, truncated, so stat 53 of a 1234
	 * total returns 12.
	 */
	int getStatValue(int i) {
		int j;
		if (i >= 52 && i < 56) {
			j = readMoney();
			for (int k = 3; k > i - 52; k--) {
				j /= 10;
			}
			return j;
		}
		return getStat(i);
	}

	/**
	 * Bytes needed for i bits, at least one: 9 bits give 2 bytes and 0 bits give 1.
	 */
	public byte[] newBitArray(int i) {
		return new byte[(i - 1) / 8 + 1];
	}

	byte[] getBlock(byte byte0) {
		return glyphTables[byte0 & 0xff];
	}

	void setFlagByte(int index, byte value) {
		flagBytes[index] = value;
	}

	/**
	 * Each character has two names, and flag 9 picks the first. The first code of the stored block
	 * itself is changed to the requested case, so the last call decides how that name appears
	 * elsewhere.
	 */
	byte[] getCharacterName(int index, boolean flag) {
		int j = index * 2;
		if (!hasFlag(9)) {
			j++;
		}
		byte abyte0[] = getBlock(characterNames[j]);
		if (flag) {
			abyte0[0] = toUpperCase(abyte0[0]);
		} else {
			abyte0[0] = toLowerCase(abyte0[0]);
		}
		return abyte0;
	}

	/**
	 * Maps an inventory slot to its card row; null for a negative slot or an empty one.
	 */
	byte[] getCard(byte byte0) {
		byte byte1;
		if (byte0 >= 0 && (byte1 = gameStateArrays[5][byte0]) >= 0) {
			return cardTable[byte1];
		}
		return null;
	}

	/**
	 * Evaluates one prefix-coded expression from scriptStream. An even byte is the literal byte /
	 * 2 (0..127). An odd byte carries an operator in bits 1..4, and its operands follow: 0 not, 1
	 * negate, 2..13 arithmetic, comparison and logic, 14 a built-in source, 15 a variable named by
	 * the next byte. The bytes 9, 6, 10 give 3 + 5 = 8.
	 */
	int readExpression() throws Exception {
		int i = scriptStream.readUnsignedByte();
		if ((i & 1) == 0) {
			return i >> 1;
		}
		int j = i >> 1 & 0xf;
		if (j >= 0 && j <= 1) {
			int k = readExpression();
			switch (j) {
				case 0:
					return k == 0 ? 1 : 0;
				case 1:
					return -k;
				default:
					break;
			}
		}
		if (j >= 2 && j <= 13) {
			int k = readExpression();
			int l = readExpression();
			switch (j) {
				case 2:
					return k * l;
				case 3:
					return k / l;
				case 4:
					return k + l;
				case 5:
					return k - l;
				case 6:
					return k < l ? 1 : 0;
				case 7:
					return k > l ? 1 : 0;
				case 8:
					return k == l ? 1 : 0;
				case 9:
					return k <= l ? 1 : 0;
				case 10:
					return k >= l ? 1 : 0;
				case 11:
					return k == l ? 0 : 1;
				case 12:
					return k != 0 && l != 0 ? 1 : 0;
				case 13:
					return k != 0 || l != 0 ? 1 : 0;
				default:
					break;
			}
		}
		if (j == 14) {
			// Bits 5..7 pick the source: 0 a d6, 1 a d20, 2 constants at a sub-expression, 3
			// lastResult, 4 turnCount, 5..7 the number of held cards of type 0..2.
			int k = i >>> 5;
			switch (k) {
				case 0:
					return nextRandom(6) + 1;
				case 1:
					return nextRandom(20) + 1;
				case 2:
					return constants[readExpression()];
				case 3:
					return lastResult;
				case 4:
					return turnCount;
				case 5:
				case 6:
				case 7: {
					int count = 0;
					for (int i2 = 0; i2 < gameStateArrays[5].length; i2++) {
						byte abyte0[];
						if ((abyte0 = getCard((byte) i2)) != null && abyte0[0] == k - 5) {
							count++;
						}
					}
					return count;
				}
				default:
					break;
			}
		}
		if (j == 15) {
			int k = i >>> 5;
			// Variable kinds: 0 a script flag byte, 1 a stat through getStatValue, 3 field 5 of a
			// battle unit. Any other kind gives 0.
			byte k2 = scriptStream.readByte();
			switch (k) {
				case 0:
					return flagBytes[k2];
				case 1:
					return getStatValue(k2);
				case 3:
					if (battleUnits != null) {
						return battleUnits[k2 * 12 + 5];
					}
					break;
				default:
					break;
			}
		}
		return 0;
	}

	/**
	 * i chooses modifier array 3 (i = 0) or 4 (i = 1); money stats go through addMoney either way.
	 * A change to stat 9 in array 3 never leaves that entry above 0: -4 plus 6 becomes 0.
	 */
	void addStat(int i, int j, int k) {
		if (j >= 52 && j < 56) {
			addMoney(j - 52, k);
		} else {
			gameStateArrays[3 + i][j] += k;
			if (i == 0 && j == 9 && gameStateArrays[3 + i][j] > 0) {
				gameStateArrays[3 + i][j] = 0;
			}
		}
	}

	/**
	 * Moves as much of amount k, in position i units, as fits into money position j, and returns
	 * what is left in position i units. Both sides are scaled to position 3 units, summed,
	 * converted back to position j with truncation and clamped to 0..255. The applied change is
	 * converted to position i and subtracted from k. With k = 27 at i = 2 and an empty position 1,
	 * (0 + 270) / 100 puts 2 there, worth 20, so 7 is returned.
	 */
	public int adjustDigit(int i, int j, int k) {
		int i1 = k;
		int j1 = gameStateArrays[4][52 + j] & 0xff;
		for (int k1 = j; k1 < 3; k1++) {
			j1 *= 10;
		}

		for (int l1 = i; l1 < 3; l1++) {
			i1 *= 10;
		}

		int i2 = j1 + i1;
		int j2;
		for (j2 = 3; j2 > j; j2--) {
			i2 /= 10;
		}

		if (i2 < 0) {
			i2 = 0;
		}
		if (i2 > 255) {
			i2 = 255;
		}
		int k2 = i2 - (gameStateArrays[4][52 + j] & 0xff);
		gameStateArrays[4][52 + j] = (byte) i2;
		for (; j2 > i; j2--) {
			k2 /= 10;
		}

		for (; j2 < i; j2++) {
			k2 *= 10;
		}

		return k - k2;
	}

	/**
	 * Passes amount j, in position i units, through positions 0 to 3, largest first. The amount
	 * settles into the highest positions it can, negative amounts borrow from them, and anything
	 * left after clamping is dropped. An i outside 0..3 is ignored.
	 */
	void addMoney(int i, int j) {
		if (i >= 0 && i < 4) {
			for (int k = 0; k < 4; k++) {
				j = adjustDigit(i, k, j);
			}
		}
	}

	/**
	 * Reads a record written by saveState, starting i bytes in. With flag set, the stored seed is
	 * read and discarded, the name and character index are not read, and reading goes straight on
	 * to experience. Array lengths come from the current gameStateArrays, so initState must have
	 * sized them first. Errors stop reading silently.
	 */
	void loadState(byte abyte0[], int i, boolean flag) {
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
		try {
			datainputstream.skipBytes(i);
			currentEvent = datainputstream.readShort();
			if (flag) {
				datainputstream.readLong();
			} else {
				seed = datainputstream.readLong();
				gameStateArrays[0] = new byte[datainputstream.readUnsignedByte()];
				datainputstream.read(gameStateArrays[0]);
				currentIndex = datainputstream.readByte();
			}
			experience = datainputstream.readShort();
			points = datainputstream.readShort();
			for (int j = 1; j < 8; j++) {
				datainputstream.read(gameStateArrays[j]);
			}

			datainputstream.read(flagBytes);
			datainputstream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Experience counts toward the level; points is the amount left to spend.
	 */
	public void addExperience(short word0) {
		experience += word0;
		points += word0;
	}

	/**
	 * Rounds i / j to the nearest integer, halves up for non-negative values: 37 / 5 gives 7 and
	 * 38 / 5 gives 8.
	 */
	byte roundDiv(int i, int j) {
		return (byte) (((i << 1) / j + 1) >> 1);
	}

	/**
	 * Puts card byte0 into the first empty inventory slot. With all 20 slots full, it shows a
	 * message and menu 18 so the player can pick a slot to overwrite; the old card is removed and
	 * unequipped first. Returns false when the player backs out.
	 */
	boolean addCard(byte byte0) {
		int j = -1;
		for (int k = 0; k < 20; k++) {
			if (gameStateArrays[5][k] == -1) {
				j = k;
				break;
			}
		}

		if (j < 0) {
			// inventory is full: ask which card to replace
			emitBytes(blockTable[45]);
			emitBytes(getBlock(cardTable[byte0][1]));
			emitBytes(blockTable[46]);
			addTerminator((byte) 0);
			pickEntry(1, 0);
			j = runMenu(18, -1, 20, true);
		}
		if (j >= 0) {
			removeCard((byte) j);
			gameStateArrays[5][j] = byte0;
			return true;
		}
		return false;
	}

	/**
	 * Empties an inventory slot and unequips it from any equipment slot that pointed at it.
	 */
	void removeCard(byte byte0) {
		gameStateArrays[5][byte0] = -1;
		for (int i = 0; i < gameStateArrays[6].length; i++) {
			if (byte0 == gameStateArrays[6][i]) {
				gameStateArrays[6][i] = -1;
			}
		}

	}

	/**
	 * Record layout: event short, seed long, name length and codes, character index, experience,
	 * points, arrays 1..7, then flagBytes. loadState reads the same order. Returns null on
	 * failure.
	 */
	byte[] saveState() {
		byte abyte0[] = null;
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeShort(currentEvent);
			dataoutputstream.writeLong(seed);
			dataoutputstream.writeByte(gameStateArrays[0].length);
			dataoutputstream.write(gameStateArrays[0]);
			dataoutputstream.writeByte(currentIndex);
			dataoutputstream.writeShort(experience);
			dataoutputstream.writeShort(points);
			for (int i = 1; i < 8; i++) {
				dataoutputstream.write(gameStateArrays[i]);
			}

			dataoutputstream.write(flagBytes);
			abyte0 = bytearrayoutputstream.toByteArray();
			dataoutputstream.close();
			return abyte0;
		} catch (Exception exception) {
		}
		return abyte0;
	}

	/**
	 * Body of the game thread. After the splash it opens the main menu, then loops forever: it
	 * lays out the current event and lets the player pick a label. A plain label value runs the
	 * script action at that offset; a value with bit 15 set removes the offered card and moves to
	 * its event. Any exception ends the thread.
	 */
	public void run() {
		try {
			if (loading) {
				// Splash images are shown one by one with a pause; the last waits for fire.
				int j = 0;
				while (j < splashCount) {
					splashImage = null;
					System.gc();
					splashImage = getImage(imageIndex + j);
					repaint();
					serviceRepaints();
					j++;
					if (j < splashCount) {
						pause(false);
						continue;
					}
					// The last splash image waits for FIRE.
					while (waitInput() != FIRE) {
					}
				}

				currentImage = null;
				splashImage = null;
				System.gc();
				areaImage = Image.createImage(areaWidth, areaHeight);
				screenGraphics = areaImage.getGraphics();
				// From here paint() shows areaImage instead of the splash.
				loading = false;
				// Main menu, with row 4 preselected when a game is already loaded.
				runMenu(0, 0, menuEntries[0].length, true);
			}
			while (true) {
				System.gc();
				redraw();
				repaint();
				serviceRepaints();

				// checkEvent returns false when the page itself moved currentEvent; the loop then
				// lays out the new event without waiting for input.
				if (checkEvent(currentEvent)) {
					addCommand(menuCommand);
					int j = pickEntry(1, 0);
					removeCommand(menuCommand);
					if (j >= 0) {
						if ((j & 0x8000) == 0) {
							runScript(j);
							continue;
						}
						// Offer labels from event op 23 carry event * 20 + slot, so 143 means slot
						// 3 and event 7.
						int k = j & 0x7fff;
						removeCard((byte) (k % 20));
						currentEvent = (short) (k / 20);
					}
				}
			}
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Lays out one choice line: label marker, space, text, then a line end.
	 */
	public void addChoice(short word0, byte abyte0[]) {
		addLabel(word0);
		emitCode(255);
		emitBytes(abyte0);
		addTerminator((byte) 0);
	}

	/**
	 * Back is offered on every menu except 17, 20, and menu 0 when nothing is laid out. Selectable
	 * menus also get Cost/Values on menus 7..9, and Info on inventory lists 0..2 and menus 15, 16
	 * and 18.
	 */
	public void addCommands(int i, boolean flag) {
		if (i != 20 && i != 17) {
			if (i != 0 || bufferLength != 0) {
				addCommand(backCommand);
			}
		}
		if (flag) {
			if (i >= 7 && i <= 9) {
				addCommand(showCosts ? valuesCommand : costCommand);
			}
			if (i >> 8 == 2 && (i & 0xff) <= 2 || i == 15 || i == 16 || i == 18) {
				addCommand(infoCommand);
			}
		}
	}

	/**
	 * Removes all four commands, whatever the arguments.
	 */
	public void removeCommands(int i, boolean flag) {
		removeCommand(backCommand);
		removeCommand(valuesCommand);
		removeCommand(costCommand);
		removeCommand(infoCommand);
	}

	/**
	 * Shows menu i with k rows. Returns the chosen row, -1 on back or when no row is visible, or
	 * handleCommand(j, row)'s negative result when j is not -1. The outer loop clears and
	 * remeasures everything, while the inner loop redraws only the rows that changed and handles
	 * keys. Setting drawn to -1 and continuing leaves the inner loop and forces a full redraw.
	 */
	public int runMenu(int i, int j, int k, boolean flag) {
		int l = 0;
		// Initial selection is row 4 on the main menu with a game loaded, and row 2 on menu 17.
		if (i == 0 && gameStateArrays != null) {
			l = 4;
		}
		if (i == 17) {
			l = 2;
		}
		int result = 0;
		int drawn = -1;
		int lastScroll = 0;
		int scroll = 0;
		int x = 0;
		int y = 0;
		int width = areaWidth;
		int height = areaHeight;
		int lastIndex = 0;
		// Height in rows of each entry; 0 hides the entry.
		byte abyte0[] = new byte[k];
		boolean running = true;
		while (running) {
			setViewport(x, y, width, height);
			fillRect(x, y, width, height, 0xffffff);
			// Header rows above the list; menus 7..9 get one more for the help line.
			byte byte0 = getCellSpan(i);
			if (i >= 7 && i <= 9) {
				byte0++;
			}
			int top = y + 12 * byte0;
			int listHeight = height - 12 * byte0;
			int rows = listHeight / 12;
			drawStatLine(i);
			setViewport(x, top, width, listHeight);
			int visible = 0;
			int total = 0;
			for (int n = 0; n < k; n++) {
				if ((abyte0[n] = getCellState(i, n)) != 0) {
					visible++;
				}
				total += abyte0[n];
			}

			// A menu whose rows are all hidden behaves as not selectable.
			flag = flag && total != 0;
			addCommands(i, flag);
			do {
				if (flag) {
					// move the selection onto a visible entry
					if (l < drawn) {
						for (; l >= 0 && abyte0[l] == 0; l--) {
						}
					}
					if (l > drawn) {
						for (; l < k && abyte0[l] == 0; l++) {
						}
					}
					// Then clamps into range, stepping past hidden rows: upward from below 0, then
					// downward from k or above.
					for (; l < 0 || l < k && abyte0[l] == 0; l++) {
					}
					for (; l >= k || l >= 0 && abyte0[l] == 0; l--) {
					}
				}
				if (i >= 7 && i <= 9 || i == 14) {
					int helpY = (byte0 - 1) * 12;
					setViewport(x, y, width, height);
					colorIndex = 0;
					drawBox(0, helpY, width, 12, false);
					drawCellHelp(i, l, helpY);
					setViewport(x, top, width, listHeight);
				}
				// If the scroll moved since the last frame, the pixels already drawn are shifted
				// by delta rows with drawRow. The shift runs top down when scrolling forward and
				// bottom up when scrolling back, so only uncovered rows need repainting.
				int delta = lastScroll - scroll;
				if (delta < 0) {
					for (int r = byte0; r < byte0 + rows + delta; r++) {
						drawRow(r, delta);
					}
				} else if (delta > 0) {
					for (int r = byte0 + rows - 1; r >= byte0 + delta; r--) {
						drawRow(r, delta);
					}
				}
				lastScroll = scroll;
				// Finds the first entry visible at this scroll and its top y, which is 0 or
				// negative when the entry is partly scrolled off.
				int offset = scroll * -12;
				int n = 0;
				for (; offset <= 0 && n < k; offset += abyte0[n++] * 12) {
				}
				n--;
				int cellY = offset - abyte0[n] * 12;
				int first = n;
				// Keeps the selection visible by scrolling up while it lies above the first shown
				// entry.
				if (flag) {
					if (first > l) {
						scroll--;
						continue;
					}
					if (first == l && cellY < 0) {
						scroll += cellY / 12;
						continue;
					}
				}
				for (; n < k && cellY < listHeight; n++) {
					boolean selected = flag && n == l;
					// Draws every entry on a full redraw, only the old and new selection when the
					// selection moved, and all rows when the menu is not selectable.
					if (abyte0[n] != 0 && (drawn < 0 || flag && drawn != l && (n == drawn || selected) || !flag)) {
						colorIndex = 0;
						setViewport(x, top, width, listHeight);
						drawBox(0, cellY, width, 12 * abyte0[n], selected);
						drawCell(i, n, cellY, selected);
					}
					cellY += abyte0[n] * 12;
					lastIndex = n;
				}

				// Scrolls down while the selection lies below the last drawn entry or overhangs
				// the bottom.
				if (flag) {
					if (abyte0[l] == 0) {
						continue;
					}
					if (lastIndex < l) {
						scroll++;
						continue;
					}
					if (lastIndex == l && cellY > listHeight) {
						scroll += (cellY - listHeight) / 12;
						continue;
					}
				}
				drawn = l;
				repaint();
				serviceRepaints();
				int key = waitInput();
				if (key < 0) {
					if (key == -2) {
						// Info: inventory-based lists map the row through the inventory to a card
						// id, while other lists use the row as the card id. Only card types that
						// have detail rows open menu 0x15nn.
						int i7 = i >> 8 != 2 && i != 18 && i != 16 ? l : gameStateArrays[5][l] & 0xff;
						if (cardTable[i7][0] < cardDetails.length) {
							removeCommands(i, flag);
							runMenu(0x1500 | i7, -1, cardDetails[cardTable[i7][0]].length, false);
							drawn = -1;
							addCommands(i, flag);
						}
						continue;
					}
					if (key == -3) {
						running = false;
						drawn = -1;
						result = -1;
						continue;
					}
					if (key == -4) {
						showCosts = !showCosts;
						drawn = -1;
					}
					continue;
				}
				// Negative keys come from commands: -2 info, -3 back, -4 values/cost.
				switch (key) {
					case UP:
						if (flag) {
							l--;
							break;
						}
						if (scroll > 0) {
							scroll--;
						}
						break;
					case LEFT:
					case RIGHT:
						// LEFT or RIGHT on menu 8 switches which half of a split skill a purchase
						// raises.
						if (i == 8) {
							parrySelected = !parrySelected;
							drawn = -1;
						}
						break;
					case DOWN:
						if (flag) {
							l++;
							break;
						}
						if (scroll < total - rows) {
							scroll++;
						}
						break;
					case FIRE:
						// With a command group the menu stays open, unless handleCommand returns a
						// negative value, which is passed back.
						if (flag && j != -1) {
							removeCommands(i, flag);
							result = handleCommand(j, l);
							running = result >= 0;
							addCommands(i, flag);
						} else {
							running = false;
							if (visible == 0) {
								result = -1;
							} else {
								result = l;
							}
						}
						drawn = -1;
						break;
					default:
						break;
				}
			} while (drawn >= 0);
			removeCommands(i, flag);
			colorIndex = 0;
		}
		System.gc();
		return result;
	}

	public void setViewport(int i, int j, int k, int l) {
		viewX = i;
		viewY = j;
		viewW = k;
		viewH = l;
	}

	/**
	 * Fills a box given in viewport coordinates, clipped to the viewport's width and height, in
	 * the background colour for colorIndex and the selection state.
	 */
	public void drawBox(int i, int j, int k, int l, boolean flag) {
		int i1 = viewX + Math.max(i, 0);
		int j1 = viewY + Math.max(j, 0);
		int k1 = Math.min(viewW - i, k);
		int l1 = Math.min(viewH - j, l);
		if (l > 0 && k > 0) {
			fillRect(i1, j1, k1, l1, pickBgColor(colorIndex, flag));
		}
	}

	/**
	 * Closes the open line at offset i with alignment byte0 and starts the next line there,
	 * growing both arrays by doubling. spanSum is then remeasured over the bytes already past i,
	 * which are the word carried over by a wrap.
	 */
	public void addEntry(int i, byte byte0) {
		if (writePos >= entryOffsets.length) {
			System.gc();
			short aword0[] = new short[entryOffsets.length * 2];
			System.arraycopy(entryOffsets, 0, aword0, 0, entryOffsets.length);
			entryOffsets = aword0;
			System.gc();
		}
		entryOffsets[writePos] = (short) i;
		if (writePos >= entryFlags.length) {
			System.gc();
			byte abyte0[] = new byte[entryFlags.length * 2];
			System.arraycopy(entryFlags, 0, abyte0, 0, entryFlags.length);
			entryFlags = abyte0;
			System.gc();
		}
		entryFlags[writePos] = byte0;
		writePos++;
		baseIndex = i;
		spanSum = 0;
		for (int j = baseIndex; j < bufferLength; j++) {
			spanSum += widthOf(textBuffer[j]);
		}

	}

	/**
	 * Closes the open line at the end of the buffer; with nothing added since the last close, this
	 * makes an empty line.
	 */
	public void addTerminator(byte byte0) {
		addEntry(bufferLength, byte0);
	}

	/**
	 * 254 closes the line, 255 becomes a breakable space (-1), and any other value is appended as
	 * a code.
	 */
	public void emitCode(int i) {
		if (i == 254) {
			addTerminator((byte) 0);
		} else if (i == 255) {
			appendByte((byte) -1);
		} else {
			appendByte((byte) i);
		}
	}

	/**
	 * Maps a character to a glyph code: digits 0..9, '+' 10, '-' 11, A..Z 12..37, upper-case
	 * umlauts 38..40, a..z 41..66, lower-case umlauts 67..69, sharp s 70, then ':', ',', '.' and
	 * '/' at 71..74. Any other character gives 255, which emitCode lays out as a space.
	 */
	public int charToCode(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 12;
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 41;
		}
		switch (c) {
			case '+':
				return 10;
			case '-':
				return 11;
			case '.':
				return 73;
			case ',':
				return 72;
			case '/':
				return 74;
			case ':':
				return 71;
			case '\u00c4':
				return 38;
			case '\u00d6':
				return 39;
			case '\u00dc':
				return 40;
			case '\u00e4':
				return 67;
			case '\u00f6':
				return 68;
			case '\u00fc':
				return 69;
			case '\u00df':
				return 70;
		}
		return 255;
	}

	/**
	 * Codes 12..40 (upper-case letters and umlauts) move up 29 to their lower-case codes 41..69.
	 * The unsigned byte compare tests the range in one step.
	 */
	public byte toLowerCase(byte byte0) {
		if ((byte0 - 12 & 0xff) < 29) {
			return (byte) (byte0 + 29);
		}
		return byte0;
	}

	/**
	 * Inverse of toLowerCase for codes 41..69; other codes, including 70, stay as they are.
	 */
	public byte toUpperCase(byte byte0) {
		if ((byte0 - 41 & 0xff) < 29) {
			return (byte) (byte0 - 29);
		}
		return byte0;
	}

	public void emitChar(char c) {
		emitCode(charToCode(c));
	}

	public void emitBytes(byte abyte0[]) {
		for (int i = 0; i < abyte0.length; i++) {
			emitCode(abyte0[i] & 0xff);
		}

	}

	public void emitByteString(byte byte0) {
		emitBytes(getBlock(byte0));
	}

	/**
	 * Codes from glyphCount + 3 up stand for a pair of codes in lookupTable, two bytes each, and
	 * expand recursively. Lower codes emit code - 3: 0 gives 253, 1 a line end (254), 2 a space
	 * (255). Returns the last leaf code, which selects the next tree in emitPage.
	 */
	public int emitRef(int i) {
		if (i >= glyphCount + 3) {
			int j = (i - glyphCount - 3) * 2;
			i = emitRef(lookupTable[j++] & 0xff);
			i = emitRef(lookupTable[j] & 0xff);
		} else {
			emitCode(i - 3 & 0xff);
		}
		return i;
	}

	/**
	 * Decodes text page i of page group 0 into the layout. Bits are read most significant first.
	 * At a branch node (negative), a 1 jumps -word0 entries ahead and a 0 moves to the next entry.
	 * A positive leaf is expanded by emitRef, and the code it ends on picks the tree for the next
	 * symbol; a leaf of 0 ends the page. With flag set, row 0 is cleared and shows a progress bar.
	 */
	public void emitPage(int i, boolean flag) {
		try {
			midlet.loadPage(0, i);
			int j = -1;
			int k = 0;
			byte byte0 = 0;
			short aword0[] = codeTrees[0];
			byte abyte0[] = midlet.pageBuffers[0];
			if (flag) {
				clearRow(0);
			}
			int l = 0;
			int i1 = midlet.pageLengths[0];
			int j1 = i1 - 1;
			while (j < i1) {
				if (flag) {
					drawProgress(0, j, j1);
				}
				short word0 = aword0[l];
				if (word0 < 0) {
					// branch node: follow the next bit of the page
					if (--k < 0) {
						j++;
						k += 8;
						byte0 = abyte0[j];
					}
					if ((byte0 >> k & 1) != 0) {
						l -= word0;
						continue;
					}
					l++;
					continue;
				}
				if (word0 <= 0) {
					return;
				}
				aword0 = codeTrees[emitRef(word0)];
				l = 0;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Digit codes equal their values, so i % 10 is the glyph.
	 */
	public void emitDigit(int i) {
		appendByte((byte) (i % 10));
	}

	/**
	 * Emits a signed decimal number, most significant digit first: -105 gives '-', 1, 0, 5.
	 */
	public void emitNumber(int i) {
		if (i < 0) {
			emitChar('-');
			i = -i;
		}
		if (i >= 10) {
			emitNumber(i / 10);
		}
		emitDigit(i);
	}

	public int getLineStart(int i) {
		return i != 0 ? Math.abs(entryOffsets[i - 1]) : 0;
	}

	/**
	 * Appends marker code glyphCount + labelCount, which drawRange shows as a cursor slot. Records
	 * the line being built and the value to return.
	 */
	public void addLabel(short word0) {
		appendByte((byte) (glyphCount + labelCount));
		labelIndex[labelCount] = (short) writePos;
		labelValue[labelCount] = word0;
		labelCount++;
	}

	/**
	 * Writes the last two decimal digits of j as codes at i and i + 1: 7 gives 0, 7 and 123 gives
	 * 2, 3.
	 */
	public void setDigits(byte abyte0[], int i, int j) {
		abyte0[i + 1] = (byte) (j % 10);
		abyte0[i] = (byte) (j / 10 % 10);
	}

	/**
	 * Reserves ceil(height / 12) lines for an image, each holding the image code and its slice
	 * number with alignment 4. An unclosed tail after the last closed line is closed first, so the
	 * image starts on a line of its own.
	 */
	public void emitImage(byte byte0) {
		Image image;
		if ((image = getImage(byte0)) != null) {
			int i = (image.getHeight() - 1) / 12 + 1;
			if (writePos > 0 && entryOffsets[writePos - 1] != bufferLength) {
				addTerminator((byte) 0);
			}
			for (byte byte1 = 0; byte1 < i; byte1++) {
				appendByte(byte0);
				appendByte(byte1);
				addTerminator((byte) 4);
			}

		}
	}

	/**
	 * Draws codes k..l-1 from x = i and returns the next x. Spaces advance 2 pixels, glyphs are
	 * drawn from the atlas, and label markers draw a cursor slot, shown selected when their label
	 * index equals i1.
	 */
	public int drawRange(int i, int j, byte abyte0[], int k, int l, int i1) {
		for (int j1 = k; j1 < l; j1++) {
			int k1 = abyte0[j1] & 0xff;
			if (k1 == 255) {
				i += 2;
			} else if (k1 < glyphCount) {
				i = drawSymbol(i, j, false, k1);
			} else {
				i = drawSlot(i, j, i1 == k1 - glyphCount);
			}
		}

		return i;
	}

	/**
	 * Draws bytes j..k-1 on the row at y = i with alignment byte0; l is the selected label.
	 */
	public void drawAligned(int i, byte abyte0[], int j, int k, byte byte0, int l) {
		int i1 = 0;
		int j1 = 0;
		int k1 = areaWidth;
		switch (byte0) {
			case 2:
				// Centring falls through to the left-aligned draw with a start offset.
				i1 = (areaWidth - sumWidths(abyte0, j, k)) / 2;

			case 0:
				drawRange(i1, i, abyte0, j, k, l);
				break;

			case 1: {
				// justify: spread the free width over the gaps
				for (int l1 = j; l1 < k; l1++) {
					if (abyte0[l1] == -1) {
						j1++;
					} else {
						k1 -= widthOf(abyte0[l1]);
					}
				}

				int start = j;
				for (int gap = 0; gap <= j1; gap++) {
					int end;
					for (end = start; end < k && abyte0[end] != -1; end++) {
					}
					i1 = drawRange(i1, i, abyte0, start, end, l);
					if (gap < j1) {
						// Gap g gets floor(free * (g + 1) / gaps) - floor(free * g / gaps), so the
						// pixels add up exactly: 10 free pixels over 3 gaps give 3, 3 and 4.
						i1 += (k1 * (gap + 1)) / j1 - (k1 * gap) / j1;
					}
					start = end + 1;
				}

				break;
			}

			// Mode 3 draws up to the last space, then starts the rest at areaWidth minus its
			// width. k1 has already lost the space's 2 pixels, hence the + 2.
			case 3: {
				int k2 = j;
				for (int k3 = j; k3 < k; k3++) {
					if (abyte0[k3] == -1) {
						k2 = k3;
					}
					k1 -= widthOf(abyte0[k3]);
				}

				drawRange(drawRange(i1, i, abyte0, j, k2, l) + k1 + 2, i, abyte0, k2 + 1, k, l);
				break;
			}

			case 4: {
				byte l2 = abyte0[j];
				byte l3 = abyte0[j + 1];
				Image image = getImage(l2);
				// Each image line shows its 12-pixel slice by drawing the whole image raised by
				// row * 12.
				screenGraphics.drawImage(image, (areaWidth - image.getWidth()) / 2, i - l3 * 12, Graphics.TOP | Graphics.LEFT);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Clears one 12-pixel row at y = i and draws line j if it exists. With flag set, justified
	 * lines are drawn left aligned.
	 */
	public void drawEntry(int i, int j, int k, boolean flag) {
		fillRect(0, i, areaWidth, 12, 0xffffff);
		if (j < writePos) {
			int l = getLineStart(j);
			short word0 = entryOffsets[j];
			byte byte0 = entryFlags[j];
			if (byte0 == 1 && flag) {
				byte0 = 0;
			}
			drawAligned(i, textBuffer, l, word0, byte0, k);
		}
	}

	/**
	 * Shows the laid-out lines from row j down and lets the player choose a label. Mode 1 scrolls
	 * the page, mode 2 moves between labels with up and down, and mode 3 only draws and returns
	 * -1. Returns the chosen label's value as 0..65535, -3 on back or when FIRE finds no labels,
	 * and -1 when the main menu closed for a new or loaded game. The layout is always cleared
	 * afterwards, so a mode 3 call with nothing laid out just blanks the rows.
	 */
	public int pickEntry(int i, int j) {
		int k = -1;
		int l = rowCount - j;
		int minScroll = 0;
		int minLabel = 0;
		int lastEntry = writePos - 1;
		int lastLabel = labelCount - 1;
		boolean done = false;
		int label = 0;
		int drawnLabel = label;
		int scroll = 0;
		int drawnScroll = -1;
		boolean recenter = false;
		while (!done) {
			// Redraws when the scroll changed or a label must be brought into view.
			if (scroll != drawnScroll || recenter) {
				if (recenter) {
					// scroll so that the chosen label is visible
					if (scroll > labelIndex[label]) {
						scroll = labelIndex[label];
					}
					if (scroll < labelIndex[label] - l + 1) {
						scroll = labelIndex[label] - l + 1;
					}
					recenter = false;
				}
				if (drawnScroll >= 0) {
					int k3 = drawnScroll - scroll;
					if (k3 < 0) {
						for (int l4 = 0; l4 < l + k3; l4++) {
							drawRow(l4 + j, k3);
						}
					} else if (k3 > 0) {
						for (int j5 = l - 1; j5 >= k3; j5--) {
							drawRow(j5 + j, k3);
						}
					}
				}
				for (int l3 = 0; l3 < l; l3++) {
					// Draws rows that are new, that just scrolled in, or that hold the old or new
					// selected label.
					if (drawnScroll < 0 || l3 + scroll < drawnScroll || l3 + scroll >= drawnScroll + l
							|| label != drawnLabel && (drawnLabel >= 0 && l3 + scroll == labelIndex[drawnLabel] || l3 + scroll == labelIndex[label])) {
						// Justified lines appear only on mode 1 pages while flag 12 is clear.
						drawEntry((l3 + j) * 12, l3 + scroll, label, i != 1 || hasFlag(12));
					}
				}

				drawnLabel = label;
				drawnScroll = scroll;
				repaint();
				serviceRepaints();
			}
			if (i == 3) {
				break;
			}
			int key = waitInput();
			// In mode 2, up or down moves to the neighbouring label instead of scrolling once that
			// label's line is within one step of the view.
			if (i == 2) {
				if (key == UP && drawnLabel > minLabel && drawnScroll - 1 <= labelIndex[drawnLabel - 1]) {
					key = LEFT;
				}
				if (key == DOWN && drawnLabel < lastLabel && drawnScroll + 1 >= labelIndex[drawnLabel + 1] - l + 1) {
					key = RIGHT;
				}
			}
			if (key < 0) {
				if (key == -1) {
					removeCommand(menuCommand);
					// The menu command opens the main menu. If that returns -2 (new or loaded
					// game), the choice ends with -1; otherwise the page is fully redrawn.
					k = runMenu(0, 0, menuEntries[0].length, true);
					done = ++k < 0;
					addCommand(menuCommand);
					drawnScroll = -1;
					continue;
				}
				if (key == -3) {
					k = key;
					done = true;
				}
				continue;
			}
			switch (key) {
				case UP:
					if (drawnScroll > minScroll) {
						scroll = drawnScroll - 1;
					}
					break;
				case LEFT:
					if (drawnLabel > minLabel) {
						label = drawnLabel - 1;
					}
					recenter = true;
					break;
				case RIGHT:
					if (drawnLabel < lastLabel) {
						label = drawnLabel + 1;
					}
					recenter = true;
					break;
				case DOWN:
					if (drawnScroll <= lastEntry - l) {
						scroll = drawnScroll + 1;
					}
					break;
				case FIRE:
					if (drawnLabel >= minLabel && drawnLabel <= lastLabel) {
						// FIRE chooses the label only while its line is on screen; otherwise it
						// scrolls there first.
						if (scroll <= labelIndex[label] && scroll > labelIndex[label] - l) {
							k = labelValue[drawnLabel] & 0xffff;
							done = true;
							drawnScroll = -1;
							break;
						}
						recenter = true;
						break;
					}
					k = -3;
					done = true;
					break;
				default:
					break;
			}
		}
		clearEntries();
		return k;
	}

	/**
	 * Resets the layout. The bytes in textBuffer remain but are no longer counted.
	 */
	public void clearEntries() {
		bufferLength = 0;
		writePos = 0;
		labelCount = 0;
		baseIndex = 0;
		spanSum = 0;
	}

	/**
	 * Header height in rows: 1 title row, one more for menus 7..10, 14, 15, 16 and 20, two more
	 * for inventory lists 0..2 and one more for list 3.
	 */
	public byte getCellSpan(int i) {
		byte byte0 = 1;
		if (i >= 7 && i <= 10 || i >= 15 && i <= 16 || i == 20 || i == 14) {
			byte0++;
		}
		if (i >> 8 == 2) {
			int j = i & 0xff;
			if (j <= 2) {
				byte0 += 2;
			} else if (j == 3) {
				byte0++;
			}
		}
		return byte0;
	}

	/**
	 * Draws the header rows of menu i: a title from menuTitles, an inventory list title from
	 * menuEntries[2] or a card's name, plus value rows for the point, shop, battle and inventory
	 * menus.
	 */
	public void drawStatLine(int i) {
		byte abyte0[] = null;
		int l = i >> 8;
		int i1 = i & 0xff;
		if (l == 0) {
			if (i1 < menuTitles.length) {
				abyte0 = menuTitles[i1];
			}
		} else {
			switch (l) {
				case 2:
					abyte0 = menuEntries[l][i1];
					if (i1 <= 2) {
						fillStats(statBuffer);
						byte abyte1[] = concatBytes(new byte[][]{blockTable[47], intToBytes(statBuffer[3]), blockTable[48], intToBytes(statBuffer[4]), blockTable[49], intToBytes(statBuffer[2]), {(byte) charToCode(' ')}});
						drawAligned(12, abyte1, 0, abyte1.length, (byte) 1, 0);
						System.gc();
						byte byte0 = statBuffer[8];
						// Damage byte: dice count in bits 5..7 and bonus in bits 0..4, so 0x43
						// gives 2 and 3.
						int j1 = byte0 >> 5 & 7;
						int k1 = byte0 & 0x1f;
						byte abyte2[] = getSlotData((byte) 0);
						byte abyte3[] = concatBytes(new byte[][]{blockTable[50], intToBytes(j1), blockTable[51], intToBytes(k1), blockTable[52], intToBytes(statBuffer[6]), blockTable[53], intToBytes(getEncumbrance(abyte2 != null ? abyte2[8] : (byte) -1, false)), {(byte) charToCode(' ')}});
						drawAligned(24, abyte3, 0, abyte3.length, (byte) 1, 0);
						System.gc();
						break;
					}
					if (i1 == 3) {
						drawWrapped(0, 12, false, blockTable[54], (byte) 0);
						drawValue(viewW, 12, false, getStat(9), (byte) 6);
					}
					break;
				case 21:
					abyte0 = getBlock(cardTable[i1][1]);
					break;
				default:
					break;
			}
		}
		if (abyte0 != null) {
			colorIndex = 1;
			drawBox(0, 0, viewW, 12, true);
			drawWrapped(0, 0, true, abyte0, (byte) 2);
			colorIndex = 0;
		}
		// Menus 7..10 show the unspent points.
		if (i >= 7 && i <= 10) {
			drawWrapped(0, 12, false, blockTable[55], (byte) 0);
			drawValue(viewW, 12, false, points, (byte) 6);
		}
		// Shops show the money counted at position 1.
		if (i >= 15 && i <= 16) {
			drawWrapped(0, 12, false, blockTable[56], (byte) 0);
			drawValue(viewW, 12, false, getStatValue(53), (byte) 6);
		}
		if (i == 20) {
			drawColumnLabels();
			drawUnit(12, 0, false);
		}
	}

	/**
	 * Help line for the selected row j at y = k. For menus 7..9 it shows the price of the selected
	 * stat, using the same row-to-stat mapping as drawCell, or a fixed label in cost view. For
	 * menu 14 it shows slotScores[j], read as milliseconds since the epoch, as dd-mm-yy hh:mm:ss.
	 */
	public void drawCellHelp(int i, int j, int k) {
		if (i >= 7 && i <= 9) {
			if (showCosts) {
				drawWrapped(viewW, k, false, blockTable[57], (byte) 6);
			} else {
				if (i == 7) {
					if (j < 2) {
						j += 9;
					} else {
						j -= 2;
					}
				}

				if (i == 8) {
					drawWrapped(viewW - 18, k, !parrySelected, blockTable[58], (byte) 6);
					drawWrapped(viewW, k, parrySelected, blockTable[59], (byte) 6);
					j += 11;
				}
				if (i == 9) {
					drawWrapped(viewW, k, false, blockTable[60], (byte) 6);
					j += 24;
				}
				drawWrapped(drawValue(0, k, false, getPrice(j), (byte) 0) + 2, k, false, blockTable[57], (byte) 0);
			}
		}
		if (i == 14) {
			byte abyte0[] = new byte[17];
			if (midlet.slotScores[j] > 0L) {
				now.setTime(midlet.slotScores[j]);
				calendar.setTime(now);
				setDigits(abyte0, 0, calendar.get(Calendar.DAY_OF_MONTH));
				abyte0[2] = (byte) charToCode('-');
				// The month counts from 0. setDigits keeps only the last two digits of each.
				setDigits(abyte0, 3, calendar.get(Calendar.MONTH) + 1);
				abyte0[5] = abyte0[2];
				setDigits(abyte0, 6, calendar.get(Calendar.YEAR));
				abyte0[8] = (byte) charToCode(' ');
				setDigits(abyte0, 9, calendar.get(Calendar.HOUR_OF_DAY));
				abyte0[11] = (byte) charToCode(':');
				setDigits(abyte0, 12, calendar.get(Calendar.MINUTE));
				abyte0[14] = abyte0[11];
				setDigits(abyte0, 15, calendar.get(Calendar.SECOND));
				drawWrapped(0, k, false, abyte0, (byte) 2);
			}
		}
	}

	/**
	 * Row height of row j in menu i, where 0 hides the row. Menu 0 always hides rows 1 and 2 and
	 * menu 17 hides rows 1, 2 and 4; both also hide rows 2..6 while no game is loaded. Most other
	 * fixed menus return 1, and the rest depend on text wrap, ownership or availability.
	 */
	public byte getCellState(int i, int j) {
		byte byte0 = 0;
		int k = i >> 8;
		int l = i & 0xff;
		if (k == 0) {
			switch (l) {
				case 0:
					if (j == 2) {
						return byte0;
					}

				case 17:
					if (l == 17 && j == 4 || j >= 1 && j <= 2 || gameStateArrays == null && j >= 2 && j <= 6) {
						return byte0;
					}
					break;

				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 13:
				case 18:
				case 20:
					break;

				case 10:
					// The name row, plus a header and one row per requirement when anything is
					// unmet.
					return (byte) (countRequirements(j, 0, false, false) + 1);

				case 11:
					// Character sheet rows: 0 name and character, 1..3 equipment slots, 4..7 stats
					// 48..51, 8 experience. Row 3 (third slot) and row 6 (stat 50) are one line
					// taller.
					if (j == 0) {
						byte abyte0[][] = {gameStateArrays[0], blockTable[61], getCharacterName(currentIndex, false)};
						return (byte) (countLines(viewW, concatBytes(abyte0)) + 1);
					}
					if (--j < 3) {
						byte abyte0[] = getSlotData((byte) j);
						if (abyte0 != null) {
							byte abyte1[][] = {slotLabels[j], blockTable[62], getBlock(abyte0[1])};
							byte0 = countLines(viewW, concatBytes(abyte1));
						}
						if (j == 2) {
							byte0++;
						}
						return byte0;
					}
					j -= 3;
					if (j < 4) {
						byte0 = 1;
						if (j == 2) {
							byte0++;
						}
						return byte0;
					}
					j -= 4;
					if (j == 0) {
						byte0 = 1;
					}
					return byte0;

				case 12:
					return countLines(viewW, getCharacterName(j, true));

				case 14:
					if (midlet.slotScores[j] > 0L) {
						byte0 = 1;
					}
					return byte0;

				case 15:
					if (getBit(shopOffers, j)) {
						byte0 = 1;
					}
					return byte0;

				case 16:
					if (gameStateArrays[5][j] != -1) {
						byte0 = 1;
					}
					return byte0;

				case 19:
					// Loot rows are units other than the player that still hold a card.
					if (j > 0 && battleUnits[j * 12 + 1] >= 0) {
						byte0 = 1;
					}
					return byte0;

				default:
					return byte0;
			}
			byte0++;
		} else {
			switch (k) {
				case 2:
					if (l < 4) {
						byte abyte2[] = getCard((byte) j);
						if (abyte2 != null && abyte2[0] == l) {
							break;
						}
						return byte0;
					}
					// List 4 shows a note once its flag byte is nonzero.
					if (flagBytes[notes[j * 2]] == 0) {
						return byte0;
					}
					break;

				case 21:
					break;

				default:
					return byte0;
			}
			byte0 = 1;
		}
		return byte0;
	}

	/**
	 * Draws row j of menu i at y = k, selected when flag is set. Stat menus draw the value right
	 * aligned first, then narrow the viewport to its left edge so the name is clipped before it.
	 */
	public void drawCell(int i, int j, int k, boolean flag) {
		int l = i >> 8;
		int i1 = i & 0xff;
		if (l == 0) {
			switch (i) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
					break;

				case 6:
					// Option mark, glyph 10 ('+') or 11 ('-'). Adding j flips the meaning on odd
					// rows: row 0 shows 10 when flag 11 is set, and row 1 shows 10 when flag 12 is
					// clear.
					drawSymbol(viewX + 3, viewY + k, flag, 10 + ((hasFlag(11 + j) ? 0 : 1) + j & 1));
					drawWrapped(12, k, flag, menuEntries[i][j], (byte) 0);
					return;

				case 7: {
					// Menu 7 rows 0 and 1 are stats 9 and 10, and rows 2 and up are stats 0 and
					// up.
					if (j < 2) {
						j += 9;
					} else {
						j -= 2;
					}
					int j1;
					if (showCosts) {
						j1 = getPrice(j);
						// In cost view a price above points is red, and a price of -1 (maximum
						// reached) draws nothing more. In value view colour 1 or 2 marks a
						// positive or negative script modifier.
						if (j1 > points) {
							colorIndex = 2;
						}
						if (j1 < 0) {
							return;
						}
					} else {
						j1 = getStat(j);
						if (gameStateArrays[3][j] > 0) {
							colorIndex = 1;
						}
						if (gameStateArrays[3][j] < 0) {
							colorIndex = 2;
						}
					}
					int l3 = drawValue(viewW, k, flag, j1, (byte) 6);
					colorIndex = 0;
					setViewport(viewX, viewY, l3, viewH);
					drawWrapped(0, k, flag, getBlock((byte) j), (byte) 0);
					return;
				}

				case 8: {
					int k1 = j + 11;
					int j1;
					if (showCosts) {
						j1 = getPrice(k1);
						if (j1 > points) {
							colorIndex = 2;
						}
						if (j1 < 0) {
							return;
						}
					} else {
						j1 = getStat(k1);
						if (gameStateArrays[3][k1] > 0) {
							colorIndex = 1;
						}
						if (gameStateArrays[3][k1] < 0) {
							colorIndex = 2;
						}
					}
					int l4 = viewW;
					if (showCosts) {
						if (j1 >= 0) {
							l4 = drawValue(viewW, k, flag, j1, (byte) 6);
						}
					} else if (j < 12) {
						l4 = drawValue(viewW - 18, k, flag, attackPart(j1), (byte) 6);
						drawValue(viewW, k, flag, parryPart(j1), (byte) 6);
					} else {
						l4 = drawValue(viewW - 18, k, flag, j1, (byte) 6);
					}
					colorIndex = 0;
					setViewport(viewX, viewY, l4, viewH);
					drawWrapped(0, k, flag, getBlock((byte) k1), (byte) 0);
					return;
				}

				case 9: {
					j += 24;
					int j1;
					if (showCosts) {
						j1 = getPrice(j);
						if (j1 > points) {
							colorIndex = 2;
						}
						if (j1 < 0) {
							return;
						}
					} else {
						j1 = getStat(j);
						if (gameStateArrays[3][j] > 0) {
							colorIndex = 1;
						}
						if (gameStateArrays[3][j] < 0) {
							colorIndex = 2;
						}
					}
					int i5 = viewW;
					if (!showCosts || j1 >= 0) {
						i5 = drawValue(viewW, k, flag, j1, (byte) 6);
					}
					colorIndex = 0;
					setViewport(viewX, viewY, i5, viewH);
					drawWrapped(0, k, flag, getBlock((byte) j), (byte) 0);
					return;
				}

				case 10:
					drawWrapped(0, k, flag, getBlock(abilityData[j * 7]), (byte) 0);
					if (!hasFlag(j)) {
						drawValue(viewW, k, flag, getAbilityCost(j), (byte) 6);
					}
					countRequirements(j, k + 12, true, flag);
					return;

				case 11:
					if (j == 0) {
						drawWrapped(0, k, flag, concatBytes(new byte[][]{gameStateArrays[0], blockTable[61], getCharacterName(currentIndex, false)}), (byte) 5);
						return;
					}
					if (--j < 3) {
						byte abyte0[] = getSlotData((byte) j);
						if (abyte0 != null) {
							drawWrapped(0, k, flag, concatBytes(new byte[][]{slotLabels[j], blockTable[62], getBlock(abyte0[1])}), (byte) 5);
						}
						return;
					}
					j -= 3;
					if (j < 4) {
						int k4 = 48 + j;
						drawWrapped(0, k, flag, getBlock((byte) k4), (byte) 0);
						if (gameStateArrays[3][k4] > 0) {
							colorIndex = 1;
						}
						if (gameStateArrays[3][k4] < 0) {
							colorIndex = 2;
						}
						drawValue(viewW, k, flag, getStat(k4), (byte) 6);
						return;
					}
					j -= 4;
					if (j == 0) {
						drawWrapped(0, k, flag, blockTable[55], (byte) 0);
						drawValue(viewW, k, flag, experience, (byte) 6);
					}
					return;

				case 12:
					drawWrapped(0, k, flag, getCharacterName(j, true), (byte) 5);
					return;

				case 13: {
					int j4 = 52 + j;
					drawWrapped(0, k, flag, getBlock((byte) j4), (byte) 0);
					drawValue(viewW, k, flag, getStat(j4) & 0xff, (byte) 6);
					return;
				}

				case 14:
					drawWrapped(0, k, flag, getBlock(savePointNames[midlet.slotOrder[j]]), (byte) 2);
					return;

				case 16:
					j = gameStateArrays[5][j];

				case 15: {
					// Menu 16 rows are inventory slots, already mapped to card ids. The price is
					// the cost scaled by the buy or sell percent, shown in red in the shop when it
					// is above the money at position 1.
					int l2 = scaleCost(j, i == 15 ? buyPercent : sellPercent);
					if (i == 15 && l2 > getStatValue(53)) {
						colorIndex = 2;
					}
					drawWrapped(0, k, flag, getBlock(cardTable[j][1]), (byte) 0);
					drawValue(viewW, k, flag, l2, (byte) 6);
					return;
				}

				case 17:
					i = 0;
					break;

				case 18:
					drawWrapped(0, k, flag, getBlock(cardTable[gameStateArrays[5][j]][1]), (byte) 0);
					return;

				case 19:
					drawWrapped(0, k, flag, getBlock(cardTable[battleUnits[j * 12 + 1]][1]), (byte) 0);
					return;

				case 20:
					drawUnit(k, battleOrder[j], flag);
					return;

				default:
					return;
			}
			drawWrapped(0, k, flag, menuEntries[i][j], (byte) 2);
		} else {
			switch (l) {
				case 2:
					if (i1 < 4) {
						byte abyte3[] = getCard((byte) j);
						if (abyte3 != null && abyte3[0] == i1) {
							// Lists 0..2, the equipment slot types, mark the equipped card with
							// glyph 10 and the others with 11.
							if (i1 <= 2) {
								drawSymbol(viewX + 3, viewY + k, flag, j == gameStateArrays[6][i1] ? 10 : 11);
							}
							drawWrapped(i1 <= 2 ? 12 : 0, k, flag, getBlock(abyte3[1]), (byte) 0);
						}
						break;
					}
					drawWrapped(0, k, flag, getBlock(notes[j * 2 + 1]), (byte) 0);
					break;

				case 21: {
					byte abyte5[] = cardTable[i1];
					byte byte10 = abyte5[0];
					byte abyte6[] = cardDetails[byte10][j];
					if (abyte6 != null) {
						drawWrapped(0, k, flag, abyte6, (byte) 0);
					}
					// Type 0 cards: row 0 shows damage as dice and bonus, row 1 bytes 3 and 4
					// joined by '/', a labelled row byte 3 + j, and an unlabelled row the block
					// named by byte 8, centred. Other types show byte 2 + j.
					if (byte10 == 0) {
						if (j == 0) {
							byte i6 = abyte5[2];
							byte abyte7[][] = {intToBytes(i6 >> 5 & 7), blockTable[51], intToBytes(i6 & 0x1f)};
							drawWrapped(viewW, k, flag, concatBytes(abyte7), (byte) 6);
						} else if (j == 1) {
							byte abyte8[][] = {intToBytes(abyte5[3]), {(byte) charToCode('/')}, intToBytes(abyte5[4])};
							drawWrapped(viewW, k, flag, concatBytes(abyte8), (byte) 6);
						} else if (abyte6 != null) {
							drawValue(viewW, k, flag, abyte5[3 + j], (byte) 6);
						} else {
							drawWrapped(0, k, flag, getBlock(abyte5[8]), (byte) 2);
						}
						System.gc();
						break;
					}
					drawValue(viewW, k, flag, abyte5[2 + j], (byte) 6);
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Decimal digit codes, with a leading '-' code for negatives: -12 gives charToCode('-'), 1, 2.
	 */
	public byte[] intToBytes(int i) {
		boolean flag = i < 0;
		int j = 0;
		if (flag) {
			j++;
			i = -i;
		}
		int k = i;
		do {
			j++;
			k /= 10;
		} while (k != 0);
		byte abyte0[] = new byte[j];
		do {
			abyte0[--j] = (byte) (i % 10);
			i /= 10;
		} while (i != 0);
		if (flag) {
			abyte0[--j] = (byte) charToCode('-');
		}
		return abyte0;
	}

	/**
	 * Draws number k through drawWrapped only when row j is inside the viewport; otherwise returns
	 * i.
	 */
	public int drawValue(int i, int j, boolean flag, int k, byte byte0) {
		int l = i;
		if (j >= 0 && j < viewH) {
			l = drawWrapped(i, j, flag, intToBytes(k), byte0);
			System.gc();
		}
		return l;
	}

	/**
	 * Joins the arrays in order and skips nulls, so callers can leave unused parts empty.
	 */
	public byte[] concatBytes(byte abyte0[][]) {
		int i = 0;
		for (int j = 0; j < abyte0.length; j++) {
			if (abyte0[j] != null) {
				i += abyte0[j].length;
			}
		}

		byte abyte1[] = new byte[i];
		int l = 0;
		for (int k = 0; k < abyte0.length; k++) {
			if (abyte0[k] != null) {
				System.arraycopy(abyte0[k], 0, abyte1, l, abyte0[k].length);
				l += abyte0[k].length;
			}
		}

		return abyte1;
	}

	/**
	 * Lines needed to show the codes within width i. When the width is exceeded, measuring
	 * restarts from the last space seen.
	 */
	public byte countLines(int i, byte abyte0[]) {
		byte byte0 = 1;
		int k2 = 0;
		int k = abyte0.length;
		int j = 0;
		int i1 = k2;
		int j1 = k2 - 1;
		while (i1 < k) {
			byte byte1 = abyte0[i1];
			if (byte1 < 0) {
				j1 = i1;
			}
			j += widthOf(byte1);
			if (j > i) {
				// wrap at the last space and measure again from there
				if (j1 >= k2) {
					i1 = j1;
					k2 = j1 + 1;
				}
				j = 0;
				byte0++;
				continue;
			}
			i1++;
		}

		return byte0;
	}

	/**
	 * Draws codes at x = i, y = j in viewport coordinates and returns the x after the last code,
	 * or the left edge in mode 6. Mode 0 draws one line cut to fit, 2 centres one line, 6 right
	 * aligns one line ending at i, and 5 wraps at spaces over as many 12-pixel lines as needed,
	 * cutting a word that has no space before it. Lines outside the viewport advance but are not
	 * drawn.
	 */
	public int drawWrapped(int i, int j, boolean flag, byte abyte0[], byte byte0) {
		int k = 0;
		int l = abyte0.length;
		int k1 = i;
		int l2 = i;
		while (k < abyte0.length) {
			int j1 = sumWidths(abyte0, k, l);
			if (byte0 == 5) {
				if (sumWidths(abyte0, k, l) > viewW) {
					do {
						if (l <= k) {
							break;
						}
						l--;
					} while (abyte0[l] >= 0);
				}
				if (l == k) {
					l = abyte0.length;
					for (; j1 > viewW; j1 -= widthOf(abyte0[l])) {
						l--;
					}
				} else {
					j1 = sumWidths(abyte0, k, l);
				}
			} else if (byte0 == 0) {
				j1 += i;
				for (; j1 > viewW && l > 0; l--, j1 -= widthOf(abyte0[l])) {
				}
			}
			if (j >= 0 && j < viewH) {
				if (byte0 == 2) {
					k1 = (viewW - j1) / 2;
				}
				if (byte0 == 6) {
					k1 = i - j1;
				}
				l2 = drawBytes(viewX + k1, viewY + j, flag, abyte0, k, l);
				if (byte0 == 6) {
					l2 = k1;
				}
			}
			j += 12;
			k = l;
			l = abyte0.length;
			if (byte0 == 0) {
				k = l;
			}
		}

		return l2;
	}

	/**
	 * Executes the action at script offset i, which is a label value from runEvents. Bit 0x20 of
	 * the opcode byte means a one-shot index follows; its bit in gameStateArrays[7] is set after
	 * the action, and from then on runEvents switches that op off. Opcodes: 2 jump to an event, 4
	 * stat test, 5 battle, 13 take a card then jump, 15 load through handleCommand(0, 5), 7 and 19
	 * a failure path, 22 shop.
	 */
	public void runScript(int i) {
		try {
			scriptStream.reset();
			scriptStream.skip(i);
			int j = -1;
			int available = scriptStream.available();
			int k = scriptStream.readUnsignedByte();
			if ((k & 0x20) != 0) {
				k &= 0x1f;
				j = scriptStream.read();
			}
			switch (k) {
				case 2:
					currentEvent = scriptStream.readShort();
					break;
				case 4:
					showOutcome(scriptStream.readByte(), (byte) readExpression(), scriptStream.readShort(), scriptStream.readShort());
					break;
				case 5:
					// Battle data starts right after the opcode bytes just read.
					runBattle(i + (available - scriptStream.available()));
					break;
				case 13:
					if (addCard(scriptStream.readByte())) {
						currentEvent = scriptStream.readShort();
					} else {
						// Backing out of the full-inventory prompt reloads the autosave and leaves
						// the one-shot bit clear.
						j = -1;
						midlet.loadAutoSave();
					}
					break;
				case 15:
					handleCommand(0, 5);
					break;
				case 7:
					// The money-shortage choice goes to the default event; the one for life below 5
					// falls into the game-over menu.
					if (scriptStream.readUnsignedByte() >> 1 != 9) {
						currentEvent = defaultEvent;
						break;
					}
				case 19:
					runMenu(17, 17, menuEntries[0].length, true);
					break;
				case 22: {
					// Shop data: buy and sell percents, the event to go to afterwards, then the
					// offer bits.
					buyPercent = readExpression();
					sellPercent = readExpression();
					short word0 = scriptStream.readShort();
					scriptStream.read(shopOffers);
					runMenu(3, 3, menuEntries[3].length, true);
					currentEvent = word0;
					break;
				}
				default:
					break;
			}
			if (j >= 0) {
				setBit(gameStateArrays[7], j, true);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Performs row j of command group i for runMenu; a negative return closes the menu and is
	 * passed on. Groups: 0 and 17 main menu, 1 character submenus, 2 inventory lists, 3 opening
	 * buy or sell, 6 options, 7..10 purchases, 15 and 16 shop rows, 19 loot. A second switch on
	 * the high byte of i handles equip and use in the inventory lists.
	 */
	public int handleCommand(int i, int j) {
		switch (i) {
			case 0:
			case 17:
				switch (j) {
					case 0:
					case 1: {
						// Keeps the current state so that a cancelled new game leaves it
						// untouched; row 1 always takes the restore path.
						byte abyte0[][] = gameStateArrays;
						short word1 = points;
						short word2 = experience;
						byte byte2 = currentIndex;
						if (j == 0 ? newGame() : isFalse()) {
							// -2 closes the main menu and the page choice, so run lays out event
							// 0.
							midlet.clearAllStores();
							for (int l = 0; l < flagBytes.length; l++) {
								flagBytes[l] = 0;
							}

							currentEvent = 0;
							return -2;
						}
						gameStateArrays = abyte0;
						experience = word2;
						points = word1;
						currentIndex = byte2;
						System.gc();
						break;
					}

					case 3:
						runMenu(1, 1, menuEntries[1].length, true);
						return 0;

					case 4:
						// -1 closes the main menu.
						return -1;

					case 5:
						return midlet.loadTopSlot() ? -2 : 0;

					case 6:
						runMenu(6, 6, menuEntries[6].length, true);
						break;

					case 7:
						midlet.destroyApp(false);
						break;

					default:
						break;
				}
				break;

			case 1:
				showCosts = false;
				parrySelected = false;
				switch (j) {
					case 0:
						runMenu(11, -1, 9, false);
						break;

					case 1:
						runMenu(7, 7, 10, true);
						break;

					case 2:
						runMenu(8, 8, 13, true);
						break;

					case 3:
						runMenu(9, 9, 24, true);
						break;

					case 4:
						runMenu(10, 10, 9, true);
						break;

					case 5:
						runMenu(2, 2, 5, true);
						break;

					case 6:
						runMenu(13, -1, 4, false);
						break;

					default:
						break;
				}
				break;

			case 2:
				// Lists 0..3 show the 20 inventory slots. List 4 shows the notes' pairs (flag
				// index, text) and is not selectable.
				runMenu(0x200 | j, 0x200 | j, j < 4 ? 20 : notes.length / 2, j != 4);
				break;

			case 3:
				if (j == 0) {
					runMenu(15, 15, cardTable.length, true);
					break;
				}
				runMenu(16, 16, gameStateArrays[5].length, true);
				break;

			case 6:
				setFlag(11 + j, !hasFlag(11 + j));
				break;

			case 9:
				// 9 falls into 8 and 8 into 7. Menu 9 rows map to stats 24 and up, menu 8 rows to
				// 11 and up, plus 48 while parrySelected is set.
				j += 13;

			case 8:
				j += 11;
				if (parrySelected) {
					j += 48;
				}

			case 7:
				// Menu 7 rows 0 and 1 become stats 9 and 10, and rows 2..10 become 0..8. Indices
				// of 11 and above from menus 8 and 9 pass unchanged. Menu 9 row 0 becomes 0 + 13 +
				// 11 = 24. Menu 8 row 1 with parry becomes 12 + 48 = 60, which buyItem reads as
				// stat 12, half 1.
				if (j < 2) {
					j += 9;
				} else if (j < 11) {
					j -= 2;
				}
				buyItem(j);
				break;

			case 10:
				// 96 and up selects a special ability purchase in buyItem (i / 48 of 2 or more).
				j += 96;
				buyItem(j);
				break;

			case 15: {
				int i2 = scaleCost(j, buyPercent);
				// Buying needs the scaled price to be at most the money at position 1, and a free
				// or replaced slot; the price is then taken from position 1.
				if (i2 <= getStatValue(53) && addCard((byte) j)) {
					addMoney(1, -i2);
				}
				break;
			}

			case 16:
				addMoney(1, scaleCost(gameStateArrays[5][j], sellPercent));
				removeCard((byte) j);
				break;

			case 19:
				if (addCard(battleUnits[j * 12 + 1])) {
					battleUnits[j * 12 + 1] = -1;
				}
				break;

			default:
				break;
		}
		int j2 = i & 0xff;
		switch (i >> 8) {
			case 2:
				switch (j2) {
					case 0:
					case 1:
					case 2:
						// Selecting the equipped card unequips it; selecting any other card of
						// that type equips it.
						gameStateArrays[6][j2] = j == gameStateArrays[6][j2] ? (byte) -1 : (byte) j;
						return 0;

					case 3: {
						// Using a list 3 card adds its byte 2 to stat 9. The card is used up only
						// if stat 9 changed, which addStat's cap can prevent.
						int k2 = getStat(9);
						addStat(0, 9, cardTable[gameStateArrays[5][j]][2]);
						if (k2 != getStat(9)) {
							gameStateArrays[5][j] = -1;
						}
						return 0;
					}

					default:
						return 0;
				}
			default:
				break;
		}
		return 0;
	}

	public void showNotify() {
		synchronized (midlet) {
			midlet.notify();
		}
	}

	/**
	 * Allocates fresh player state with the sizes saveState writes: no name, 4 flag bytes, award
	 * and one-shot bit arrays, two 56-entry modifier arrays, 20 empty inventory slots and 3 empty
	 * equipment slots.
	 */
	public void initState() {
		gameStateArrays = new byte[8][];
		gameStateArrays[0] = null;
		gameStateArrays[1] = new byte[4];
		gameStateArrays[2] = newBitArray(awardCount);
		gameStateArrays[7] = newBitArray(oneShotCount);
		gameStateArrays[3] = new byte[56];
		gameStateArrays[4] = new byte[56];
		gameStateArrays[5] = new byte[20];
		for (int i = 0; i < gameStateArrays[5].length; i++) {
			gameStateArrays[5][i] = -1;
		}

		gameStateArrays[6] = new byte[3];
		for (int j = 0; j < gameStateArrays[6].length; j++) {
			gameStateArrays[6][j] = -1;
		}

	}

	/**
	 * Reads main.dat in one pass in a fixed order, builds the glyph atlases, the cursor, the text
	 * trees and the screen frame, then loads para0.dat whole as the script. A failure skips
	 * everything after it, but the autosave load and the command listener still run.
	 */
	public void loadResources() {
		try {
			DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/main.dat"));
			System.gc();
			splashCount = datainputstream.readByte();
			flagBytes = new byte[datainputstream.readUnsignedByte()];
			// Notes are pairs, so the count is doubled.
			notes = new byte[datainputstream.readUnsignedByte() * 2];
			for (int i = 0; i < notes.length; i++) {
				notes[i] = datainputstream.readByte();
			}

			midlet.slotCount = datainputstream.readUnsignedByte();
			savePointNames = new byte[midlet.slotCount];
			datainputstream.readFully(savePointNames);
			awardCount = datainputstream.readUnsignedByte();
			oneShotCount = datainputstream.readUnsignedByte();
			int j = datainputstream.readUnsignedByte();
			characterData = new byte[j * 72];
			characterNames = new byte[j * 2];
			for (int j1 = 0; j1 < j; j1++) {
				datainputstream.readFully(characterNames, j1 * 2, 2);
				datainputstream.readFully(characterData, j1 * 72, 72);
			}

			enemyRecords = new byte[datainputstream.readUnsignedByte() * 7];
			datainputstream.readFully(enemyRecords);
			cardTable = new byte[datainputstream.readUnsignedByte()][];
			costs = new short[cardTable.length];
			// Record length per card type 0..4, counting the type byte.
			byte abyte0[] = {
				9, 4, 5, 3, 2
			};
			for (int l1 = 0; l1 < cardTable.length; l1++) {
				byte byte2 = datainputstream.readByte();
				costs[l1] = datainputstream.readShort();
				byte byte3 = abyte0[byte2];
				cardTable[l1] = new byte[byte3];
				cardTable[l1][0] = byte2;
				datainputstream.readFully(cardTable[l1], 1, byte3 - 1);
			}

			datainputstream.readFully(abilityData);
			midlet.recordSize = 18 + (awardCount - 1) / 8 + 1 + (oneShotCount - 1) / 8 + 1 + 112 + 20 + 3 + flagBytes.length;
			// readBlocks reads from resourceIn, so resourceIn is pointed at main.dat for this
			// call.
			resourceIn = datainputstream;
			glyphTables = readBlocks(datainputstream.readUnsignedByte());
			resourceIn = null;
			// Most bytes a page chunk may hold.
			short word0 = datainputstream.readShort();
			imageBaseCode = datainputstream.readByte();
			int i2 = 0;
			while (i2 < 3) {
				// For each of three page groups, item lengths are summed. A new chunk, recorded in
				// pageBoundaries, starts at the first item and whenever the running sum passes
				// word0; pageOffsets holds each item's end offset within its chunk. Groups 0 and 1
				// get a buffer as long as their largest item, and group 2 one as long as its last
				// chunk.
				midlet.pageBoundaries[i2] = new short[datainputstream.readUnsignedByte()];
				midlet.pageOffsets[i2] = new short[datainputstream.readUnsignedShort()];
				int k2 = 0;
				int k3 = 0;
				int k4 = 0;
				for (int i5 = 0; i5 < midlet.pageOffsets[i2].length; i5++) {
					int k5;
					if ((k5 = datainputstream.readUnsignedShort()) > k3) {
						k3 = k5;
					}
					k2 += k5;
					if (i5 == 0 || k2 > word0) {
						k2 = k5;
						midlet.pageBoundaries[i2][k4++] = (short) i5;
					}
					midlet.pageOffsets[i2][i5] = (short) k2;
				}

				midlet.pageBuffers[i2] = new byte[i2 >= 2 ? k2 : k3];
				i2++;
			}

			glyphCount = datainputstream.readByte();
			glyphWidths = new byte[glyphCount];
			datainputstream.readFully(glyphWidths);
			// Glyphs sit in a 21-column grid of 12-pixel cells.
			glyphColumns = 21;
			int l2 = glyphColumns * 12;
			int j3 = (glyphCount / glyphColumns + 1) * 12;
			glyphAtlases = new Image[8];
			Graphics agraphics[] = new Graphics[glyphAtlases.length];
			for (int l3 = 0; l3 < agraphics.length; l3++) {
				glyphAtlases[l3] = Image.createImage(l2, j3);
				agraphics[l3] = glyphAtlases[l3].getGraphics();
				// Atlas l3 uses colorIndex l3 >> 1 and selection l3 & 1. It is filled with its
				// background, and its foreground is set for the pixels plotted below.
				agraphics[l3].setColor(pickBgColor(l3 >> 1, (l3 & 1) != 0));
				agraphics[l3].fillRect(0, 0, l2, j3);
				agraphics[l3].setColor(pickColor(l3 >> 1, (l3 & 1) != 0));
			}

			// Glyph bitmaps: 12 rows of glyphWidths[k] pixels each, most significant bit first,
			// with the bits running on across glyphs. Each set pixel is plotted into all 8
			// atlases.
			int i4 = 0;
			int l4 = 0;
			int k1 = 0;
			do {
				if (k1 >= glyphCount) {
					break;
				}
				int l5 = (k1 % glyphColumns) * 12;
				int i6 = (k1 / glyphColumns) * 12;
				for (int j6 = 0; j6 < 12; j6++) {
					for (int k6 = 0; k6 < glyphWidths[k1]; k6++) {
						if (--i4 < 0) {
							l4 = datainputstream.readUnsignedByte();
							i4 += 8;
						}
						if ((l4 >> i4 & 1) != 0) {
							for (int i7 = 0; i7 < agraphics.length; i7++) {
								agraphics[i7].drawLine(l5 + k6, i6 + j6, l5 + k6, i6 + j6);
							}
						}
					}

				}

				k1++;
			} while (true);
			// The 24x12 cursor bitmap starts on a fresh byte.
			int j4 = 0;
			int l7 = 0;
			Graphics graphics = cursorImage.getGraphics();
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 24, 12);
			graphics.setColor(0);
			for (int i8 = 0; i8 < 12; i8++) {
				for (int j8 = 0; j8 < 24; j8++) {
					if (--j4 < 0) {
						l7 = datainputstream.readUnsignedByte();
						j4 += 8;
					}
					if ((l7 >> j4 & 1) != 0) {
						graphics.drawLine(j8, i8, j8, i8);
					}
				}

			}

			System.gc();
			// One pair for each code from glyphCount + 3 up to 255, which is 253 - glyphCount
			// pairs.
			lookupTable = new byte[(253 - glyphCount) * 2];
			datainputstream.readFully(lookupTable);
			codeTrees = new short[glyphCount + 3][];
			byte abyte1[] = new byte[256];
			// For each tree: a leaf count (0 leaves the tree null), the leaf codes, a node count,
			// then one bit per node.
			for (int i9 = 0; i9 < codeTrees.length; i9++) {
				int j9;
				if ((j9 = datainputstream.readUnsignedByte()) > 0) {
					datainputstream.readFully(abyte1, 0, j9);
					int k7 = datainputstream.readUnsignedShort();
					codeTrees[i9] = new short[k7];
					int k8 = 0;
					int l8 = 0;
					int m8 = 0;
					// Bits give each tree in pre-order: 0 opens a branch, 1 places the next leaf
					// from abyte1. Storing b - n - 1 makes emitPage's l -= word0 land on n + 1.
					// A complete tree leaves writePos at 0 again.
					for (int n = 0; n < k7; n++) {
						if (--l8 < 0) {
							m8 = datainputstream.readUnsignedByte();
							l8 += 8;
						}
						if ((m8 >> l8 & 1) != 0) {
							// leaf: close the most recent open branch (entryOffsets is used as a stack)
							codeTrees[i9][n] = (short) (abyte1[k8++] & 0xff);
							if (writePos > 0) {
								writePos--;
								codeTrees[i9][entryOffsets[writePos]] = (short) (entryOffsets[writePos] - n - 1);
							}
						} else {
							entryOffsets[writePos++] = (short) n;
						}
					}

				}
			}

			abyte1 = null;
			System.gc();
			datainputstream.readFully(talentStats);
			datainputstream.readFully(encumbranceFactors);
			datainputstream.readFully(skillGroups);
			for (int k9 = 0; k9 < expTable.length; k9++) {
				expTable[k9] = datainputstream.readShort();
			}

			constants = new byte[datainputstream.readUnsignedByte()];
			datainputstream.readFully(constants);
			datainputstream.close();
			datainputstream = null;
			System.gc();
			shopOffers = newBitArray(cardTable.length);
			System.gc();
			imageIndex = 1;
			// The frame takes 7 pixels on each side, so a 176 x 208 canvas gives 16 rows, an
			// areaWidth of 162 and an areaHeight of 192.
			rowCount = (canvasHeight - 14) / 12;
			areaWidth = canvasWidth - 14;
			areaHeight = rowCount * 12;
			// Image 0 is the die, and the frame pieces follow from imageIndex. They are held in
			// locals because getImage caches only one image.
			dieImage = getImage(0);
			int l9 = imageIndex;
			Image image = getImage(l9);
			Image image1 = getImage(l9 + 3);
			Image image2 = getImage(l9 + 7);
			Image image3 = getImage(l9 + 6);
			int i10 = 0;
			int j10 = canvasWidth;
			int k10 = image.getWidth();
			int l10 = j10 - image1.getWidth();
			int i11 = 0;
			int j11 = canvasHeight;
			int k11 = image.getHeight();
			int l11 = j11 - image2.getHeight();
			backGraphics.setColor(0xffffff);
			backGraphics.setClip(0, 0, j10, j11);
			backGraphics.fillRect(0, 0, j10, j11);
			// Frame images from imageIndex: 0 top left, 3 top right, 7 bottom left, 6 bottom
			// right, 4 and 5 the sides, 1 and 2 top and bottom.
			backGraphics.drawImage(image, i10, i11, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(image1, j10, i11, Graphics.TOP | Graphics.RIGHT);
			backGraphics.drawImage(image2, i10, j11, Graphics.BOTTOM | Graphics.LEFT);
			backGraphics.drawImage(image3, j10, j11, Graphics.BOTTOM | Graphics.RIGHT);
			Image image4 = getImage(l9 + 4);
			Image image5 = getImage(l9 + 5);
			int k13 = image4.getHeight();
			int l13 = image5.getHeight();
			// Tiling of sides and edges: image5 (or image7) repeats as many whole times as fit,
			// centred, and image4 (or image6) fills the gaps from each corner.
			int i14 = (l11 - k11) / l13;
			int j14 = (k11 + l11 - i14 * l13) / 2;
			int k14 = j14 + i14 * l13;
			int i12 = k11;
			do {
				if (i12 >= j14) {
					break;
				}
				backGraphics.drawImage(image4, i10, i12, Graphics.TOP | Graphics.LEFT);
				backGraphics.drawImage(image4, j10, i12, Graphics.TOP | Graphics.RIGHT);
				i12 += k13;
			} while (true);
			int j12 = l11;
			do {
				if (j12 < k14) {
					break;
				}
				backGraphics.drawImage(image4, i10, j12, Graphics.BOTTOM | Graphics.LEFT);
				backGraphics.drawImage(image4, j10, j12, Graphics.BOTTOM | Graphics.RIGHT);
				j12 -= k13;
			} while (true);
			int l12 = j14;
			do {
				if (l12 >= k14) {
					break;
				}
				backGraphics.drawImage(image5, i10, l12, Graphics.TOP | Graphics.LEFT);
				backGraphics.drawImage(image5, j10, l12, Graphics.TOP | Graphics.RIGHT);
				l12 += l13;
			} while (true);
			Image image6 = getImage(l9 + 1);
			Image image7 = getImage(l9 + 2);
			int i15 = image6.getWidth();
			int j15 = image7.getWidth();
			int k15 = (l10 - k10) / j15;
			int l15 = (k10 + l10 - k15 * j15) / 2;
			int i16 = l15 + k15 * j15;
			int k12 = k10;
			do {
				if (k12 >= l15) {
					break;
				}
				backGraphics.drawImage(image6, k12, i11, Graphics.TOP | Graphics.LEFT);
				backGraphics.drawImage(image6, k12, j11, Graphics.BOTTOM | Graphics.LEFT);
				k12 += i15;
			} while (true);
			int i13 = l10;
			do {
				if (i13 < i16) {
					break;
				}
				backGraphics.drawImage(image6, i13, i11, Graphics.TOP | Graphics.RIGHT);
				backGraphics.drawImage(image6, i13, j11, Graphics.BOTTOM | Graphics.RIGHT);
				i13 -= i15;
			} while (true);
			int j13 = l15;
			do {
				if (j13 >= i16) {
					break;
				}
				backGraphics.drawImage(image7, j13, i11, Graphics.TOP | Graphics.LEFT);
				backGraphics.drawImage(image7, j13, j11, Graphics.BOTTOM | Graphics.LEFT);
				j13 += j15;
			} while (true);
			// Splash images follow the eight frame pieces.
			imageIndex += 8;
			menuX = areaWidth - 18;
			valueX = areaWidth - 12;
			columnX = new int[4];
			for (int k16 = 0; k16 < columnX.length; k16++) {
				// Columns are 18 pixels apart and end 16 pixels from the right edge: an areaWidth
				// of 162 gives 92, 110, 128 and 146.
				columnX[k16] = areaWidth + 2 - (4 - k16) * 18;
			}

			inputKey = 0;
			InputStream inputstream = getClass().getResourceAsStream("/para0.dat");
			scriptSize = midlet.pageBuffers[2].length;
			// The script file fills pageBuffers[2] entirely, and scriptStream reads it from
			// memory.
			new DataInputStream(inputstream).readFully(midlet.pageBuffers[2], 0, scriptSize);
			inputstream.close();
			inputstream = null;
			System.gc();
			scriptStream = new DataInputStream(new ByteArrayInputStream(midlet.pageBuffers[2]));
			System.gc();
		} catch (Exception exception) {
		}
		// Runs even after a failed load.
		midlet.loadAutoSave();
		setCommandListener(this);
	}

	/**
	 * The four flag bytes form a big-endian 32-bit value, and flag i is bit i of it, so flag 9 is
	 * bit 1 of byte 2. Returns false while no game exists.
	 */
	public boolean hasFlag(int i) {
		if (gameStateArrays != null) {
			return getBit(gameStateArrays[1], (3 - i / 8) * 8 + i % 8);
		}
		return false;
	}

	public void setFlag(int i, boolean flag) {
		setBit(gameStateArrays[1], (3 - i / 8) * 8 + i % 8, flag);
	}

	/**
	 * Bit i is bit i % 8 of byte i / 8, least significant first.
	 */
	public boolean getBit(byte abyte0[], int i) {
		return (abyte0[i / 8] >> i % 8 & 1) == 1;
	}

	public void setBit(byte abyte0[], int i, boolean flag) {
		int j = 1 << i % 8;
		int k = i / 8;
		if (flag) {
			abyte0[k] |= j;
		} else {
			abyte0[k] &= ~j;
		}
	}

	/**
	 * Lays out event page i of script group 2 and adds labels for its actions. j = 1 is the
	 * top-level page, which loads the award table and shows progress in row 1; j = 0 is an
	 * included page, which skips the awards. k counts enclosing blocks that are switched off.
	 * Output and state changes happen only at depth 0, but every op's operands are still read so
	 * the stream stays in step.
	 */
	void runEvents(int i, int j) throws Exception {
		System.gc();
		int k = 0;
		int l = midlet.getPageOffset(2, i);
		int i1 = midlet.pageOffsets[2][i] - l;
		scriptStream.reset();
		scriptStream.skip(l);
		int j1 = scriptStream.available();
		if (j != 0) {
			awardsLength = scriptStream.readUnsignedByte() * 3;
			for (int i2 = 0; i2 < awardsLength; i2++) {
				awards[i2] = scriptStream.readShort();
			}

		} else {
			clearRow(0);
			scriptStream.skip(scriptStream.readUnsignedByte() * 6);
		}
		int k2 = 0;
		int k1;
		// k counts nested blocks whose condition is false
		while ((k1 = j1 - scriptStream.available()) < i1) {
			// Offset of this op in the script; a label with this value lets runScript execute it.
			short word0 = (short) (l + k1);
			drawProgress(j, k1, i1);
			int j2 = scriptStream.readUnsignedByte();
			boolean flag = false;
			// A used one-shot op is switched off for this op only, and the depth is restored at
			// the end of the loop.
			if ((j2 & 0x20) != 0) {
				j2 &= 0x1f;
				int l2 = scriptStream.readUnsignedByte();
				if (getBit(gameStateArrays[7], l2)) {
					k++;
					flag = true;
				}
			}
			switch (j2) {
				case 0:
					k2 = scriptStream.readUnsignedShort();
					if (k == 0) {
						emitPage(k2, j != 0);
					}
					break;

				case 1: {
					int l3 = scriptStream.readUnsignedShort();
					int l4 = scriptStream.readUnsignedShort();
					if (k == 0) {
						emitPage(hasFlag(9) ? l3 : l4, j != 0);
					}
					break;
				}

				// Ops 13, 2, 15 and 19 are actions. 13 and 2 skip their operands (a card byte, an
				// event short), and all four add a label at this op.
				case 13:
					scriptStream.skip(1L);

				case 2:
					scriptStream.skip(2L);

				case 15:
				case 19:
					if (k == 0) {
						addLabel(word0);
					}
					break;

				case 3:
					k2 = scriptStream.readUnsignedByte();
					if (k == 0) {
						emitImage((byte) (imageBaseCode + k2));
					}
					break;

				// Test action: skips the stat byte, the modifier expression and the two events.
				case 4:
					if (k == 0) {
						addLabel(word0);
					}
					scriptStream.skip(1L);
					readExpression();
					scriptStream.skip(4L);
					break;

				case 5:
					if (k == 0) {
						addLabel(word0);
					}
					// Battle action: skips count * 2 enemy bytes, the flags byte and three event
					// shorts, then the fourth event, plus its condition when that event is not
					// negative.
					scriptStream.skipBytes(scriptStream.readUnsignedByte() * 2);
					scriptStream.skipBytes(7);
					if (scriptStream.readShort() >= 0) {
						readExpression();
					}
					break;

				case 6: {
					int i3 = scriptStream.readUnsignedByte();
					k2 = readExpression();
					if (k == 0) {
						setFlagByte(i3, (byte) k2);
					}
					break;
				}

				case 7: {
					int i3 = scriptStream.readUnsignedByte();
					k2 = readExpression();
					if (k == 0) {
						int j3 = i3 & 1;
						int k3 = i3 >> 1;
						// Money that would go negative shows a message, adds a label for
						// runScript's op 7, and switches off the rest of the page like a false
						// block. Stat 9 below 5 does the same with defeatTexts[2].
						if (k3 >= 52 && k3 < 56 && getStatValue(k3) + k2 < 0) {
							emitBytes(blockTable[65]);
							addLabel(word0);
							k++;
						} else {
							addStat(j3, k3, k2);
						}
						if (getStat(9) < 5) {
							emitBytes(defeatTexts[2]);
							addLabel(word0);
							k++;
						}
					}
					break;
				}

				// If: a false condition, or any enclosing switched-off block, opens one more
				// switched-off level. The condition is always read.
				case 8:
					if (readExpression() != 0 && k <= 0) {
						break;
					}
					k++;
					break;

				// Else flips the depth only between 0 and 1, so an else inside a switched-off
				// outer block stays off.
				case 9:
					if (k <= 1) {
						k ^= 1;
					}
					break;

				case 10:
					if (k > 0) {
						k--;
					}
					break;

				case 11:
					k2 = readExpression();
					if (k == 0) {
						emitNumber(k2);
					}
					break;

				case 12:
					k2 = scriptStream.readShort();
					if (k == 0) {
						addExperience((short) k2);
					}
					break;

				case 14:
					k2 = scriptStream.readUnsignedByte();
					if (k == 0) {
						drawCentered(24, getBlock(savePointNames[k2]));
						// Repaints the saved name line, at the 7-pixel frame offset plus row 2.
						repaint(7, 31, areaWidth, 12);
						midlet.saveSlot(k2);
					}
					break;

				// Rolls |k2| d6, adding them for positive k2 and subtracting them for negative k2,
				// then prints the change stat 9 actually took after addStat's cap.
				case 20:
					k2 = readExpression();
					if (k == 0) {
						int i3 = 0;
						for (int j3 = 0; j3 < k2; j3++) {
							i3 += nextRandom(6) + 1;
						}

						for (int j3 = 0; j3 > k2; j3--) {
							i3 -= nextRandom(6) + 1;
						}

						int j3 = getStat(9);
						addStat(0, 9, i3);
						emitNumber(Math.abs(getStat(9) - j3));
					}
					break;

				case 21: {
					int i3 = scriptStream.readUnsignedByte();
					if (k == 0) {
						gameStateArrays[3][i3] = 0;
					}
					break;
				}

				case 22:
					if (k == 0) {
						addLabel(word0);
					}
					readExpression();
					readExpression();
					// Same layout as runScript opcode 22: two expressions, an event short and
					// shopOffers.
					scriptStream.skip(2 + shopOffers.length);
					break;

				// Operand byte: bit 0 clear mode, bit 1 offer mode with an event short, bits 2..6
				// card types 0..4. Clear mode unequips that type and either removes its cards or,
				// when offering, lists each as a label valued (event * 20 + slot) | 0x8000. With
				// neither bit set, only the equipped card of the type is removed.
				case 23: {
					int i4 = scriptStream.read();
					boolean clear = (i4 & 1) != 0;
					int mask = i4 >> 1;
					boolean offer = (mask & 1) != 0;
					if (offer) {
						k2 = scriptStream.readUnsignedShort();
					}
					if (k == 0) {
						for (int i5 = 0; i5 < 5; i5++) {
							mask >>= 1;
							if ((mask & 1) != 0) {
								if (clear) {
									if (i5 < gameStateArrays[6].length) {
										gameStateArrays[6][i5] = -1;
									}
									for (int k5 = 0; k5 < 20; k5++) {
										byte abyte0[];
										if ((abyte0 = getCard((byte) k5)) != null && abyte0[0] == i5) {
											if (offer) {
												addLabel((short) (k2 * 20 + k5 | 0x8000));
												emitCode(255);
												emitBytes(getBlock(abyte0[1]));
												emitCode(254);
											} else {
												gameStateArrays[5][k5] = -1;
											}
										}
									}
									continue;
								}
								if (!offer && i5 < gameStateArrays[6].length && gameStateArrays[6][i5] != -1) {
									gameStateArrays[5][gameStateArrays[6][i5]] = -1;
									gameStateArrays[6][i5] = -1;
								}
							}
						}

					}
					break;
				}

				case 24: {
					int i3 = scriptStream.readUnsignedShort();
					if (k == 0) {
						defaultEvent = (short) i3;
					}
					break;
				}

				case 25:
					k2 = scriptStream.readShort();
					if (k == 0) {
						currentEvent = (short) k2;
					}
					break;

				// Include: lays out event k2 inline, then moves the stream back to just after this
				// op.
				case 26:
					k2 = scriptStream.readShort();
					if (k == 0) {
						int k4 = j1 - scriptStream.available();
						runEvents(k2, 0);
						scriptStream.reset();
						scriptStream.skip(l + k4);
					}
					break;

				default:
					break;
			}
			if (flag) {
				k--;
			}
		}
	}

	/**
	 * Grants awards that match currentEvent from the previous page's table, each once by its bit
	 * in gameStateArrays[2], and shows the amount in row 3. Then it autosaves and lays out event
	 * word0. Returns true when that page did not move currentEvent.
	 */
	boolean checkEvent(short word0) {
		try {
			clearEntries();
			if (gameStateArrays != null) {
				for (int i = 0; i < awardsLength; i += 3) {
					if (awards[i] == currentEvent) {
						if (getBit(gameStateArrays[2], awards[i + 1])) {
							break;
						}
						drawText(drawNumber(0, 36, awards[i + 2]) + 1, 36, blockTable[55]);
						repaint(7, 43, areaWidth, 12);
						addExperience(awards[i + 2]);
						setBit(gameStateArrays[2], awards[i + 1], true);
					}
				}

			}
			// The autosave runs before the page does, so it holds the state on arrival at the
			// event.
			midlet.writeRecordStore(midlet.autoSaveStoreName, saveState());
			runEvents(word0, 1);
			addTerminator((byte) 0);
			System.gc();
		} catch (Exception exception) {
		}
		return currentEvent == word0;
	}

	/**
	 * 2000 ms, a quarter of that with flag, then a fifth with flag 11: 500 ms becomes 100.
	 */
	public void pause(boolean flag) {
		try {
			int i = 2000;
			if (flag) {
				i /= 4;
			}
			if (hasFlag(11)) {
				i /= 5;
			}
			Thread.sleep(i);
		} catch (Exception exception) {
		}
	}

	/**
	 * A space is 2 pixels, a glyph is its width plus a 1-pixel gap, and any other code, such as a
	 * label marker, is 12.
	 */
	public int widthOf(int i) {
		if (i == -1) {
			return 2;
		}
		return i < 0 || i >= glyphCount ? 12 : glyphWidths[i] + 1;
	}

	public boolean isFalse() {
		return false;
	}

	/**
	 * Clears the whole text area after resetting the clip.
	 */
	public void redraw() {
		clipScreen();
		fillRect(0, 0, areaWidth, areaHeight, 0xffffff);
	}

	public void clipScreen() {
		screenGraphics.setClip(0, 0, areaWidth, areaHeight);
	}

	/**
	 * Clips to the glyph cell at (i, j) and draws the atlas for colorIndex and selection, shifted
	 * so glyph k lands there. Returns the next x; negative codes only advance.
	 */
	public int drawSymbol(int i, int j, boolean flag, int k) {
		int l = widthOf(k);
		if (k >= 0) {
			screenGraphics.setClip(i, j, l, 12);
			if (glyphAtlases != null) {
				screenGraphics.drawImage(glyphAtlases[(colorIndex << 1) + (flag ? 1 : 0)], i - (k % glyphColumns) * 12, j - (k / glyphColumns) * 12, Graphics.TOP | Graphics.LEFT);
			}
		}
		return i + l;
	}

	/**
	 * Decodes item i of page group 1 into an image, or returns null when loading the page or
	 * decoding fails.
	 */
	public Image loadImage(int i) {
		Image image = null;
		if (midlet.loadPage(1, i)) {
			try {
				image = Image.createImage(midlet.pageBuffers[1], 0, midlet.pageLengths[1]);
			} catch (Exception exception) {
			}
		}
		return image;
	}

	/**
	 * One-image cache: a new id drops the old image before loading, so callers that need several
	 * images keep their own references.
	 */
	public Image getImage(int i) {
		try {
			if (i != imageId) {
				currentImage = null;
				imageId = -1;
				System.gc();
				if ((currentImage = loadImage(i)) != null) {
					imageId = i;
				}
			}
		} catch (Exception exception) {
		}
		return currentImage;
	}

	public int sumWidths(byte abyte0[], int i, int j) {
		int k = 0;
		for (int l = i; l < j; l++) {
			k += widthOf(abyte0[l]);
		}

		return k;
	}

	public int textWidth(byte abyte0[]) {
		return sumWidths(abyte0, 0, abyte0.length);
	}

	/**
	 * Centres on the full text area width, not on the viewport.
	 */
	public void drawCentered(int i, byte abyte0[]) {
		drawText((areaWidth - textWidth(abyte0)) / 2, i, abyte0);
	}

	public int drawText(int i, int j, byte abyte0[]) {
		return drawBytes(i, j, false, abyte0, 0, abyte0.length);
	}

	public int pickColor(int i, boolean flag) {
		return flag ? i >= whiteColors.length ? colors[i] : whiteColors[i] : colors[i];
	}

	public int pickBgColor(int i, boolean flag) {
		return i >= whiteColors.length ? flag ? 0 : 0xffffff : flag ? colors[i] : whiteColors[i];
	}

	/**
	 * Draws codes k..l-1 at absolute (i, j) and returns the next x. A 1-pixel background column is
	 * painted left of the text first, and non-glyph codes advance 2 pixels.
	 */
	public int drawBytes(int i, int j, boolean flag, byte abyte0[], int k, int l) {
		fillRect(i - 1, j, 1, 12, pickBgColor(colorIndex, flag));
		for (int i1 = k; i1 < l; i1++) {
			int j1 = abyte0[i1] & 0xff;
			if (j1 < glyphCount) {
				i = drawSymbol(i, j, flag, j1);
			} else {
				i += 2;
			}
		}

		return i;
	}

	/**
	 * Draws the last two digits of |k| at x = i, leaving out the tens below 10, and returns i +
	 * 13.
	 */
	public int drawNumber(int i, int j, int k) {
		int l = Math.abs(k);
		if (l >= 10) {
			drawSymbol(i, j, false, l / 10 % 10);
		}
		drawSymbol(i + 6, j, false, l % 10);
		return i + 12 + 1;
	}

	/**
	 * Works like drawNumber but over a cleared box (black when flag is set), with a '+' or '-'
	 * glyph first when flag1 is set.
	 */
	public int drawCounter(int i, int j, boolean flag, boolean flag1, int k) {
		clipScreen();
		fillRect(i - 1, j, (flag1 ? 3 : 2) * 12 / 2 + 1, 12, flag ? 0 : 0xffffff);
		if (flag1) {
			if (k < 0) {
				drawSymbol(i, j, flag, 11);
			}
			if (k >= 0) {
				drawSymbol(i, j, flag, 10);
			}
			i += 6;
		}
		int l = Math.abs(k);
		if (l >= 10) {
			drawSymbol(i, j, flag, l / 10 % 10);
		}
		drawSymbol(i + 6, j, flag, l % 10);
		return i + 12 + 1;
	}

	/**
	 * Draws the 12-pixel marker, using the selected half when flag is set.
	 */
	public int drawSlot(int i, int j, boolean flag) {
		screenGraphics.setClip(i, j, 12, 12);
		screenGraphics.drawImage(cursorImage, i - (flag ? 12 : 0), j, Graphics.TOP | Graphics.LEFT);
		return i + 12;
	}

	public void drawDot(int i, int j) {
		fillRect(i, j, 2, 2, 0);
	}

	/**
	 * A 14-pixel die face with pips for 1..6; any other value leaves it blank.
	 */
	public void drawDice(int i, int j, int k) {
		fillRect(i, j, 14, 14, 0);
		fillRect(i + 1, j + 1, 12, 12, 0xffffff);
		if (k < 1 || k > 6) {
			return;
		}
		if (k >= 4) {
			drawDot(i + 2, j + 2);
		}
		if (k >= 2) {
			drawDot(i + 10, j + 2);
		}
		if (k == 6) {
			drawDot(i + 2, j + 6);
		}
		if (k % 2 == 1) {
			drawDot(i + 6, j + 6);
		}
		if (k == 6) {
			drawDot(i + 10, j + 6);
		}
		if (k >= 2) {
			drawDot(i + 2, j + 10);
		}
		if (k >= 4) {
			drawDot(i + 10, j + 10);
		}
	}

	/**
	 * Animates a d6 at (i, j) and returns a result drawn before the animation. Frames wait 100 ms
	 * until flag is set or FIRE is pressed, then 100 ms longer each, ending at 500. On the last
	 * frame the seed is restored, so that frame shows the real result and the generator ends
	 * exactly one draw on.
	 */
	public int rollValue(int i, int j, boolean flag) {
		int k = 100;
		long l = seed;
		int i1 = nextRandom(6) + 1;
		inputKey = 0;
		do {
			if (inputKey == FIRE) {
				flag = true;
			}
			if (flag) {
				k += 100;
			}
			if (k >= 500) {
				seed = l;
			}
			drawDice(i, j, nextRandom(6) + 1);
			repaint();
			delay(k);
		} while (k < 500);
		drawDice(i, j, i1);
		inputKey = 0;
		return i1;
	}

	/**
	 * Same scheme for a d20 drawn over dieImage; the final frame shows the result.
	 */
	public int rollDie(int i, int j, boolean flag) {
		int k = 100;
		long l = seed;
		int i1 = nextRandom(20) + 1;
		inputKey = 0;
		do {
			if (inputKey == FIRE) {
				flag = true;
			}
			if (flag) {
				k += 100;
			}
			if (k >= 500) {
				seed = l;
			}
			clipScreen();
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawImage(dieImage, i, j, Graphics.TOP | Graphics.LEFT);
			drawCounter(i + 6, j + 6, false, false, nextRandom(20) + 1);
			repaint();
			delay(k);
		} while (k < 500);
		inputKey = 0;
		return i1;
	}

	public void delay(int i) {
		try {
			Thread.sleep(i);
		} catch (Exception exception) {
		}
	}

	/**
	 * Column of expTable for stat i: 4 for 0..9, 3 for 10, 11, 13, 18 and 22, 1 for 23, 0 from 34
	 * up, and 2 otherwise.
	 */
	public byte getPriceColumn(int i) {
		if (i > 9) {
			if (i >= 34) {
				return 0;
			}
			switch (i) {
				case 10:
				case 11:
				case 13:
				case 18:
				case 22:
					return 3;

				case 23:
					return 1;

				default:
					return 2;
			}
		}
		return 4;
	}

	/**
	 * True for a skill 11..23 with a zero total that heads a skill group, or for any other stat
	 * whose total is negative. getPrice then charges by character level.
	 */
	public boolean isPricedByLevel(int i) {
		int j = getStat(i);
		if (i >= 11 && i < 24) {
			if (lowBits(j) == 0) {
				for (int k = 0; k < skillGroups.length; k += 4) {
					if (i == skillGroups[k]) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
		return j < 0;
	}

	/**
	 * Price of raising stat i by one step. Stats 9 and 10 go by the number already bought, and
	 * other stats by the low 5 bits of the total plus 1. Returns -1 beyond getMaxLevel. The level
	 * is capped at 31, so the index stays within 160.
	 */
	public int getPrice(int i) {
		byte byte2 = getPriceColumn(i);
		if (isPricedByLevel(i)) {
			return expTable[getStat(51) * 5 + byte2];
		}
		int level;
		if (i != 9 && i != 10) {
			level = lowBits(getStat(i)) + 1;
		} else {
			level = gameStateArrays[4][i] + 1;
		}
		if (level > getMaxLevel(i)) {
			return -1;
		}
		if (level >= 32) {
			level = 31;
		}
		return expTable[level * 5 + byte2];
	}

	/**
	 * Upper limits: base stats min(base * 3 / 2, 21) (base 12 gives 18), stat 9 (stat 6 + 1) / 2,
	 * stat 10 stat 6 * 2, skills 11..23 the larger of stats 5 and 7 plus 3, skills 24 and up the
	 * best component stat plus 3.
	 */
	public int getMaxLevel(int i) {
		if (i < 9) {
			return Math.min(getBaseStat(i) * 3 / 2, 21);
		}
		if (i == 9) {
			return (getStat(6) + 1) / 2;
		}
		if (i == 10) {
			return getStat(6) * 2;
		}
		if (i < 24) {
			return Math.max(getStat(5), getStat(7)) + 3;
		}
		int j = (i - 24) * 3;
		int k = 0;
		for (int i1 = 0; i1 < 3; i1++) {
			k = Math.max(getStat(talentStats[j + i1]), k);
		}

		return k + 3;
	}

	/**
	 * i / 48 selects the half of a split skill (0 or 1), or a special ability from 2 on; i % 48
	 * gives the stat or ability.
	 */
	public void buyItem(int i) {
		int j = i / 48;
		int l = i % 48;
		if (j < 2) {
			int k = getPrice(l);
			if (k > points || k < 0) {
				return;
			}
			if (l >= 11 && l < 23) {
				// split skills: j selects which half the point goes to
				byte byte2 = (byte) j;
				byte byte3 = (byte) (1 - byte2);
				int m = getStat(l);
				byte byte0 = (byte) (byte3 + attackPart(m));
				byte byte1 = (byte) (byte2 + parryPart(m));
				// j = 0 raises attack and j = 1 raises parry, and the two parts may differ by at
				// most 5. The bought modifier is stored as the packed value minus the base, so
				// getStat returns the packed value.
				if (Math.abs(byte0 - byte1) <= 5) {
					points -= k;
					gameStateArrays[4][l] = (byte) (packStat(byte0, byte1) - getBaseStat(l));
				}
			} else {
				points -= k;
				gameStateArrays[4][l]++;
			}
		} else if (!hasFlag(l) && countRequirements(l, 0, false, false) == 0 && getAbilityCost(l) <= points) {
			points -= getAbilityCost(l);
			setFlag(l, true);
		}
	}

	/**
	 * Counts the unmet requirements of special ability i and draws them when flag is set. Its
	 * 7-byte abilityData row is: name, cost in two bytes, then two pairs of (stat, minimum) or
	 * (negative, required ability). When not drawing, a nonzero count gets 1 more for the header
	 * line; 0 means the ability can be bought.
	 */
	public byte countRequirements(int i, int j, boolean flag, boolean flag1) {
		byte byte0 = 0;
		int k = i * 7;
		// When drawing, the header comes first if any requirement is unmet.
		if (flag && countRequirements(i, 0, false, false) > 0) {
			drawWrapped(12, j, flag1, blockTable[66], (byte) 0);
			byte0++;
		}
		int l = 3;
		do {
			if (l >= 7) {
				break;
			}
			byte byte1 = abilityData[k + l];
			byte byte2 = abilityData[k + l + 1];
			if (byte1 < 0) {
				if (byte2 >= 0 && !hasFlag(byte2)) {
					if (flag) {
						drawWrapped(12, j + byte0 * 12, flag1, getBlock(abilityData[byte2 * 7]), (byte) 0);
					}
					byte0++;
				}
			} else if (getStat(byte1) < byte2) {
				if (flag) {
					int j1 = drawWrapped(12, j + byte0 * 12, flag1, getBlock(byte1), (byte) 0);
					drawValue(j1 + 2, j + byte0 * 12, flag1, byte2, (byte) 0);
				}
				byte0++;
			}
			l += 2;
		} while (true);
		if (!flag && byte0 > 0) {
			byte0++;
		}
		return byte0;
	}

	/**
	 * Cost from bytes 1 and 2 of the row, with the high byte signed.
	 */
	public short getAbilityCost(int i) {
		return (short) ((abilityData[i * 7 + 1] << 8) | (abilityData[i * 7 + 2] & 0xff));
	}

	/**
	 * Steps two counters one unit at a time toward their targets, pausing 500 ms (100 with flag
	 * 11) twice per step, and draws only counters whose start differs from their target. Stops
	 * when both arrive, or when a counter drawn without a sign reaches 0 or less.
	 */
	public void animateSlide(boolean flag, int i, int j, int k, int l, boolean flag1, int i1, int j1, int k1, int l1) {
		int j4 = i;
		int l4 = i1;
		if (i != j) {
			drawCounter(k, l, false, flag, i);
		}
		if (i1 != j1) {
			drawCounter(k1, l1, false, flag1, i1);
		}
		repaint();
		serviceRepaints();
		pause(true);
		while ((j4 != j || l4 != j1) && (j4 > 0 || flag) && (l4 > 0 || flag1)) {
			clipScreen();
			screenGraphics.setColor(0xffffff);
			if (i != j) {
				fillRect(k, l, flag ? 18 : 12, 12, 0xffffff);
			}
			if (i1 != j1) {
				fillRect(k1, l1, flag1 ? 18 : 12, 12, 0xffffff);
			}
			repaint();
			serviceRepaints();
			pause(true);
			if (j4 > j) {
				j4--;
			}
			if (j4 < j) {
				j4++;
			}
			if (l4 > j1) {
				l4--;
			}
			if (l4 < j1) {
				l4++;
			}
			if (i != j) {
				drawCounter(k, l, false, flag, j4);
			}
			if (i1 != j1) {
				drawCounter(k1, l1, false, flag1, l4);
			}
			repaint();
			serviceRepaints();
			pause(true);
		}
	}

	/**
	 * Byte 3 of the equipped slot 1 card, less 1 with flag 4 (and not 5) when it is the
	 * character's starting type-1 card, and less 1 each for flags 5 and 6, never below 0. With
	 * flag set, byte 3 of every other carried type-1 card is added.
	 */
	public byte getArmourEncumbrance(boolean flag) {
		byte byte0 = 0;
		byte abyte0[];
		if ((abyte0 = getSlotData((byte) 1)) != null) {
			byte0 = abyte0[3];
			if (hasFlag(4) && !hasFlag(5)) {
				byte byte1 = -1;
				for (byte byte2 = 0; byte2 < 20; byte2++) {
					byte byte3 = characterData[currentIndex * 72 + 4 + 48 + byte2];
					if (byte3 >= 0 && cardTable[byte3][0] == 1) {
						byte1 = byte3;
						break;
					}
				}

				if (byte1 == gameStateArrays[5][gameStateArrays[6][1]]) {
					byte0--;
				}
			}
			if (hasFlag(5)) {
				byte0--;
			}
			if (hasFlag(6)) {
				byte0--;
			}
			if (byte0 < 0) {
				byte0 = 0;
			}
		}
		if (flag) {
			for (byte byte4 = 0; byte4 < 20; byte4++) {
				if (byte4 != gameStateArrays[6][1]) {
					byte abyte1[] = getCard(byte4);
					if (abyte1 != null && abyte1[0] == 1) {
						byte0 += abyte1[3];
					}
				}
			}

		}
		return byte0;
	}

	public byte getEncumbrance(byte byte0, boolean flag) {
		byte byte1 = 0;
		// No weapon skill counts as 3.
		if (byte0 < 0) {
			byte1 = 3;
		} else if (byte0 >= 11 && byte0 < 39) {
			// encumbranceFactors has one entry per skill 11..38. A negative entry adds to the
			// armour's encumbrance and a positive one multiplies it. Encumbrance 3 with -2 gives 1,
			// with 2 gives 6; never below 0.
			byte byte2 = encumbranceFactors[byte0 - 11];
			byte byte3 = getArmourEncumbrance(flag);
			if (byte2 < 0) {
				byte1 = (byte) (byte3 + byte2);
			} else {
				byte1 = (byte) (byte3 * byte2);
			}
			if (byte1 < 0) {
				byte1 = 0;
			}
		}
		return byte1;
	}

	/**
	 * Low 5 bits: the total of a packed split skill.
	 */
	public byte lowBits(int i) {
		return (byte) (i & 0x1f);
	}

	/**
	 * Bits 0..4 hold the total, bits 5..7 the first part minus its default share max((total-4)/2,
	 * 0). packStat(6, 4): total 10, share 3, bias 3, byte 106. attackPart(106) then gives 6 and
	 * parryPart gives 4.
	 */
	public byte packStat(byte byte0, byte byte1) {
		int i = byte0 + byte1;
		return (byte) ((i | ((byte0 - Math.max((i - 4) / 2, 0)) << 5)) & 0xff);
	}

	/**
	 * The default share plus the bias in bits 5..7.
	 */
	public byte attackPart(int i) {
		return (byte) (Math.max((lowBits(i) - 4) / 2, 0) + (i >> 5 & 7));
	}

	public byte parryPart(int i) {
		return (byte) (lowBits(i) - attackPart(i));
	}

	public void drawColumnLabels() {
		for (int i = 0; i < 4; i++) {
			drawText(columnX[i], 0, columnLabels[i]);
		}

	}

	/**
	 * Draws unit j's name at row y = i (the player's own name for unit 0), then its fields 3, 4, 6
	 * and 5 as counters in the four columns.
	 */
	public void drawUnit(int i, int j, boolean flag) {
		int k = j * 12;
		if (j == 0) {
			drawWrapped(0, i, flag, gameStateArrays[0], (byte) 0);
		} else {
			drawWrapped(0, i, flag, getBlock(battleUnits[k]), (byte) 0);
		}
		int i1 = i + viewY;
		drawCounter(columnX[0], i1, flag, false, battleUnits[k + 3]);
		drawCounter(columnX[1], i1, flag, false, battleUnits[k + 4]);
		drawCounter(columnX[2], i1, flag, false, battleUnits[k + 6]);
		drawCounter(columnX[3], i1, flag, false, battleUnits[k + 5]);
	}

	/**
	 * Succeeds when a d20 plus modifier j is at most i, and shows i - j in column 0 of row 1.
	 * Attack 12 with modifier 3 needs a roll of 9 or less.
	 */
	public boolean attackerTest(int i, int j, boolean flag) {
		drawCounter(columnX[0], 12, true, false, i - j);
		return rollDie(0, 38, flag) + j <= i;
	}

	/**
	 * Same test for the defender, shown in column 1 of row 2 and never below 0, with the die at
	 * the right edge.
	 */
	public boolean defenderTest(int i, int j, boolean flag) {
		drawCounter(columnX[1], 24, true, false, Math.max(i - j, 0));
		return rollDie(areaWidth - dieImage.getWidth(), 38, flag) + j <= i;
	}

	/**
	 * Rolls damage from byte0 (dice in bits 5..7, bonus in 0..4) plus byte1, tripled with flag1,
	 * halved with flag, less armour byte2 unless flag2, never below 0. The working is shown as
	 * text at y = i, and the result is slid off byte3 in column 3 of row 1 (flag) or row 2; the
	 * new byte3 is returned. 0x43 rolling 4 and 5 gives 9 + 3 + 2 = 14, less armour 4 gives 10.
	 */
	public byte rollDamage(byte byte0, byte byte1, byte byte2, byte byte3, int i, boolean flag, boolean flag1,
			boolean flag2) {
		int j = 0;
		byte abyte0[][] = new byte[22][];
		int k = byte0 >>> 5 & 7;
		int m = byte0 & 0x1f;
		fillRect(dieImage.getWidth(), 36, areaWidth - dieImage.getWidth() * 2, 24, 0xffffff);
		if (!flag) {
			drawCentered(36, blockTable[69]);
		}
		for (int j1 = 0; j1 < k; j1++) {
			j += rollValue((areaWidth * (j1 + 1)) / (k + 1) - 6, 48, true);
		}

		repaint();
		abyte0[0] = intToBytes(j);
		if (m > 0) {
			abyte0[1] = blockTable[67];
			abyte0[2] = intToBytes(m);
			j += m;
		}
		if (byte1 != 0) {
			abyte0[3] = blockTable[67];
			abyte0[4] = intToBytes(byte1);
			j += byte1;
		}
		abyte0[5] = blockTable[62];
		abyte0[6] = intToBytes(j);
		if (flag1) {
			abyte0[7] = blockTable[70];
			abyte0[8] = intToBytes(3);
			j *= 3;
			abyte0[9] = blockTable[62];
			abyte0[10] = intToBytes(j);
		}
		if (flag) {
			abyte0[11] = blockTable[71];
			abyte0[12] = intToBytes(2);
			j /= 2;
			abyte0[13] = blockTable[62];
			abyte0[14] = intToBytes(j);
		}
		abyte0[15] = blockTable[72];
		if (byte2 > 0 && !flag2) {
			abyte0[16] = blockTable[68];
			abyte0[17] = intToBytes(byte2);
			abyte0[18] = blockTable[73];
			j -= byte2;
			if (j < 0) {
				j = 0;
			}
		}
		abyte0[19] = blockTable[62];
		abyte0[20] = intToBytes(j);
		abyte0[21] = blockTable[74];
		drawWrapped(0, i, false, concatBytes(abyte0), (byte) 5);
		repaint();
		pause(false);
		if (j > 0) {
			animateSlide(false, j, j, 0, i, false, byte3, byte3 - j, columnX[3], 12 * (flag ? 1 : 2));
			byte3 -= j;
		}
		return byte3;
	}

	/**
	 * Least modifier for battle options 1..3; 0 for option 0.
	 */
	public int minModifier(int i) {
		switch (i) {
			case 1:
			case 2:
				return 1;

			case 3:
				return 8;

			default:
				return 0;
		}
	}

	/**
	 * Largest modifier: option 1 up to attack - 1 and the weapon skill, option 2 up to attack - 1,
	 * option 3 at most 8 unless flag 0 allows up to the skill. An option whose range is empty is
	 * not offered.
	 */
	public int maxModifier(int i, int j, int k) {
		switch (i) {
			case 1:
				return Math.min(j, k);

			case 2:
				return j;

			case 3:
				if (hasFlag(0)) {
					return Math.min(j, k);
				}
				return Math.min(j, 8);

			default:
				return 0;
		}
	}

	/**
	 * One attack by unit i on unit j; flag stops j from defending. The player first picks an
	 * option and its modifier. The attacker must pass attackerTest, and j then defends unless flag
	 * is set or j already defended this round. A parry can cost an unarmed player damage from j's
	 * weapon and allows a test on field 7's high nibble that sets j's field 10; a hit calls
	 * rollDamage on j.
	 */
	public void battleTurn(int i, int j, boolean flag) {
		int k = i * 12;
		int l = j * 12;
		byte byte0 = 0;
		byte byte1 = 0;
		byte byte2 = 0;
		setViewport(0, 0, areaWidth, areaHeight);
		redraw();
		drawColumnLabels();
		drawUnit(12, i, false);
		drawUnit(24, j, false);
		int l1 = 0;
		short word0 = 0;
		boolean flag2 = false;
		if (i == 0) {
			byte abyte1[] = getSlotData((byte) 0);
			flag2 = abyte1 == null;
			int l3 = battleUnits[3] - 1;
			byte byte3 = abyte1 != null ? lowBits(getStat(abyte1[8])) : (byte) 0;
			// Option 0 is always offered. The others need a weapon (option 2 excepted), flag
			// (option - 1) and a nonempty modifier range.
			for (short word1 = 0; word1 < menuEntries[4].length; word1++) {
				if (word1 == 0 || (word1 == 2 || abyte1 != null) && hasFlag(word1 - 1) && minModifier(word1) <= maxModifier(word1, l3, byte3)) {
					addChoice(word1, menuEntries[4][word1]);
				}
			}

			// A mode 2 choice among the options, then a mode 3 call that blanks those rows.
			word0 = (short) pickEntry(2, 3);
			pickEntry(3, 3);
			if (word0 > 0) {
				l1 = chooseModifier(menuEntries[4][word0], (byte) 3, minModifier(word0), maxModifier(word0, l3, byte3));
				pickEntry(3, 3);
			}
			// Option 1 adds an attack penalty and extra damage. Option 2 adds an attack penalty
			// and the same penalty on j's parry. Option 3 adds an attack penalty and triples the
			// damage, with l1 - 8 as extra damage.
			switch (word0) {
				case 1:
					byte0 += l1;
					byte2 += l1;
					break;

				case 2:
					byte0 += l1;
					byte1 += l1;
					break;

				case 3:
					byte0 += l1;
					byte2 = (byte) (l1 - 8);
					break;

				default:
					break;
			}
		}
		// Modifiers carried from the last round are used once, then cleared.
		byte byte3 = (byte) (byte0 + battleUnits[k + 9]);
		battleUnits[k + 9] = 0;
		byte byte4 = (byte) (byte1 + battleUnits[l + 9]);
		battleUnits[l + 9] = 0;
		if (word0 > 0) {
			int i1 = dieImage.getWidth() + 2;
			int i2 = 36;
			drawNumber(drawText(drawText(i1, i2, menuEntries[4][word0]), i2, blockTable[75]), i2, l1);
		}
		int i3 = 6;
		if (attackerTest(battleUnits[k + 3], byte3, hasFlag(11))) {
			if (!flag && battleUnits[l + 11] == 0 && defenderTest(battleUnits[l + 4], byte4, hasFlag(11))) {
				drawCentered(48, blockTable[76]);
				switch (word0) {
					case 1:
					case 2:
						// After a parried option 1 or 2, the attacker's next roll carries the same
						// modifier.
						battleUnits[k + 9] = (byte) l1;
						break;

					default:
						break;
				}
				if (flag2 && battleUnits[l + 1] != -1) {
					battleUnits[k + 5] = rollDamage(battleUnits[l + 8], (byte) 0, (byte) 0, battleUnits[k + 5], i3 * 12, true, false, false);
				}
				if ((battleUnits[k + 7] >> 4) > 0 && battleUnits[l + 10] == 0) {
					repaint();
					pause(false);
					fillRect(0, 36, areaWidth, areaHeight, 0xffffff);
					drawCentered(36, blockTable[77]);
					if (attackerTest(battleUnits[k + 7] >> 4, 0, hasFlag(11))) {
						drawCentered(48, blockTable[78]);
						battleUnits[l + 10] = 1;
					} else {
						drawText(dieImage.getWidth() + 2, 48, blockTable[79]);
					}
				}
			} else {
				battleUnits[l + 5] = rollDamage(battleUnits[k + 8], byte2, battleUnits[l + 6], battleUnits[l + 5], i3 * 12, false, word0 == 3, (battleUnits[k + 7] & 2) != 0);
				if (j != 0 && !isAlive(j)) {
					emitByteString(battleUnits[l]);
					emitBytes(blockTable[80]);
					addTerminator((byte) 2);
					pickEntry(3, 6);
				}
			}
			battleUnits[l + 11] = 1;
		} else {
			drawText(dieImage.getWidth() + 2, 48, blockTable[79]);
			// A missed option 3 leaves the attacker unable to defend this round.
			if (word0 == 3) {
				battleUnits[k + 11] = 1;
			}
		}
		repaint();
		pause(false);
	}

	/**
	 * Shows the label, waits out one key, then steps the signed value between i and j with up and
	 * down until FIRE.
	 */
	public int chooseModifier(byte[] abyte0, byte byte0, int i, int j) {
		int l = i;
		drawText(0, byte0 * 12, abyte0);
		waitInput();
		int j1;
		do {
			drawCounter(menuX, byte0 * 12, false, true, l);
			repaint();
			j1 = waitInput();
			switch (j1) {
				case UP:
					if (l < j) {
						l++;
					}
					break;

				case DOWN:
					if (l > i) {
						l--;
					}
					break;

				default:
					break;
			}

		} while (j1 != FIRE);
		return l;
	}

	/**
	 * Field 5 must be above 0, and also at least 5 unless bit 0 of field 7 is set. The player's
	 * field 7 is 0, so the player needs 5.
	 */
	public boolean isAlive(int i) {
		int j = i * 12;
		return battleUnits[j + 5] > 0 && ((battleUnits[j + 7] & 1) != 0 || battleUnits[j + 5] >= 5);
	}

	/**
	 * Runs a battle whose data starts at script offset i: an enemy count, then an enemy record
	 * index and a name block per enemy, a flags byte, four event shorts, and a condition when the
	 * fourth event is not negative. Each round the player chooses how to go on, then every unit
	 * still standing acts in initiative order. On exit the player's stat 9 loss goes into
	 * gameStateArrays[3], and loot is offered if all enemies fell.
	 */
	public void runBattle(int i) {
		try {
			reseed();
			int j1 = scriptStream.available();
			turnCount = 0;
			int l = scriptStream.readUnsignedByte() + 1;
			battleUnits = new byte[l * 12];
			battleOrder = new byte[l];
			byte abyte0[] = new byte[l];
			fillStats(battleUnits);
			int i1 = 12;
			int level = getStat(51) - 1;
			for (int j = 1; j < l; j++) {
				byte byte0 = scriptStream.readByte();
				battleUnits[i1] = scriptStream.readByte();
				System.arraycopy(enemyRecords, byte0 * 7, battleUnits, i1 + 1, 7);
				// Bit 0 clear: byte 1 is a card and damage comes from its byte 2. Bit 0 set: byte
				// 1 is the damage itself.
				if ((battleUnits[i1 + 7] & 1) == 0) {
					battleUnits[i1 + 8] = cardTable[battleUnits[i1 + 1]][2];
				} else {
					battleUnits[i1 + 8] = battleUnits[i1 + 1];
					battleUnits[i1 + 1] = -1;
				}
				// Bit 2 adds half of level to attack and half to parry, and bit 3 adds level to
				// field 5, where level is the player's level minus 1.
				if ((battleUnits[i1 + 7] & 4) != 0) {
					battleUnits[i1 + 3] += (level + 1) / 2;
					battleUnits[i1 + 4] += level / 2;
				}
				if ((battleUnits[i1 + 7] & 8) != 0) {
					battleUnits[i1 + 5] += level;
				}
				i1 += 12;
			}

			byte byte1 = scriptStream.readByte();
			// High nibble: loot after victory. Low nibble, sign-extended: free rounds, positive
			// for the player and negative for the enemies.
			boolean loot = byte1 >> 4 != 0;
			byte byte8 = (byte) ((byte) (byte1 << 4) >> 4);
			for (int i2 = 0; i2 < l; i2++) {
				// Initiative gets one d6 per unit, then the units are sorted by it, highest first.
				battleUnits[i2 * 12 + 2] += nextRandom(6) + 1;
				abyte0[i2] = (byte) i2;
			}

			// order by initiative, highest first
			for (int i2 = 0; i2 < l; i2++) {
				for (int k3 = i2 + 1; k3 < l; k3++) {
					if (battleUnits[abyte0[i2] * 12 + 2] < battleUnits[abyte0[k3] * 12 + 2]) {
						byte byte11 = abyte0[i2];
						abyte0[i2] = abyte0[k3];
						abyte0[k3] = byte11;
					}
				}

			}

			short word0 = scriptStream.readShort();
			short word1 = scriptStream.readShort();
			short word2 = scriptStream.readShort();
			short word3 = scriptStream.readShort();
			int i3 = i + (j1 - scriptStream.available());
			int l1 = 0;
			byte byte10;
			do {
				byte10 = 0;
				for (int j2 = 1; j2 < l; j2++) {
					if (isAlive(j2)) {
						byte10++;
					}
				}

				// Normal rounds offer choices; during free rounds, currentEvent -1 goes straight
				// to fighting.
				if (byte8 == 0) {
					setViewport(0, 0, areaWidth, areaHeight);
					redraw();
					drawColumnLabels();
					byte byte7 = 1;
					for (int k2 = 0; k2 < l; k2++) {
						if (isAlive(abyte0[k2])) {
							drawUnit(byte7++ * 12, abyte0[k2], false);
						}
					}

					// The player's field 10 costs that much stat 9 at the start of each round.
					if (battleUnits[10] > 0) {
						drawCentered(byte7 * 12, blockTable[84]);
						repaint();
						pause(false);
						battleUnits[5] -= battleUnits[10];
						drawUnit(12, 0, false);
						repaint();
						pause(false);
					}
					int mode;
					// Choices: the victory event when no enemy stands; otherwise the word3 event
					// if its condition holds, else fight (-1) plus word2 when it is set.
					if (isAlive(0)) {
						if (byte10 == 0) {
							addChoice(word0, blockTable[85]);
						} else {
							scriptStream.reset();
							scriptStream.skip(i3);
							if (word3 >= 0 && readExpression() != 0) {
								addChoice(word3, blockTable[88]);
							} else {
								addChoice((short) -1, blockTable[86]);
								if (word2 >= 0) {
									addChoice(word2, blockTable[87]);
								}
							}
						}
						mode = 2;
					} else {
						byte byte4[];
						switch (l1) {
							case 1:
							case 2:
								byte4 = defeatTexts[l1];
								break;

							default:
								byte4 = defeatTexts[0];
								battleUnits[5] = 0;
								break;
						}
						short l2;
						// Defeat text, with a label to word1 when stat 9 is down to 0 and to word2
						// otherwise.
						if (battleUnits[5] <= 0) {
							l2 = word1;
						} else {
							l2 = word2;
						}
						emitBytes(byte4);
						addLabel(l2);
						addTerminator((byte) 0);
						mode = 1;
					}
					// The choice is drawn from row byte7 down, and -1 means fight this round.
					// Afterwards every unit may defend again.
					currentEvent = (short) pickEntry(mode, byte7);
					for (int j3 = 0; j3 < l; j3++) {
						battleUnits[j3 * 12 + 11] = 0;
					}

					turnCount++;
				} else {
					currentEvent = -1;
				}
				if (currentEvent < 0) {
					for (int i4 = 0; i4 < l; i4++) {
						byte byte9 = abyte0[i4];
						if (isAlive(byte9)) {
							if (byte9 == 0) {
								if (byte8 >= 0) {
									int l3 = 0;
									for (int i5 = 0; i5 < abyte0.length; i5++) {
										if (abyte0[i5] != 0 && isAlive(abyte0[i5])) {
											battleOrder[l3++] = abyte0[i5];
										}
									}

									// The player picks a target with menu 20 when more than one
									// enemy stands.
									battleTurn(byte9, battleOrder[l3 > 1 ? runMenu(20, -1, l3, true) : 0], byte8 > 0);
									if (byte8 > 0) {
										byte8--;
									}
								}
							} else if (byte8 <= 0) {
								battleTurn(byte9, 0, byte8 < 0);
								if (byte8 < 0) {
									byte8++;
								}
							}
							if (battleUnits[5] < 5) {
								if (battleUnits[5] > 0) {
									if ((battleUnits[byte9 * 12 + 7] & 1) == 0 && word2 >= 0) {
										l1 = 1;
										break;
									}
									l1 = 2;
									battleUnits[5] = 0;
									break;
								}
								l1 = 3;
								break;
							}
						}
					}
				}
			} while (currentEvent < 0);
			gameStateArrays[3][9] -= getStat(9) - battleUnits[5];
			if (loot && byte10 == 0) {
				runMenu(19, 19, l, true);
			}
			battleUnits = null;
		} catch (Exception exception) {
		}
	}

	public int scaleCost(int i, int j) {
		return (costs[i] * (100 + j)) / 100;
	}

	public int waitInput() {
		try {
			synchronized (lock) {
				lock.wait();
			}
		} catch (Exception exception1) {
		}
		return inputKey;
	}

	public int testRow(byte byte0, int i, int j, int k, int l, int i1) {
		int i2 = i * 12;
		fillRect(valueX - 1, i2, 13, 12, 0);
		repaint();
		int roll = rollDie(areaWidth - 54, 67, false);
		drawCounter(valueX, i2, false, false, roll);
		repaint();
		int j2 = testValue(byte0) - roll;
		if (k >= 0 && (j2 < 0) ^ (j > 0)) {
			animateSlide(true, j, 0, menuX, k * 12, false, roll, roll + j, valueX, i2);
			roll += j;
			j2 -= j;
		}
		if (i1 >= 0) {
			int min = Math.min(Math.max(-j2, 0), l);
			if ((j2 < 0) ^ (min < 0)) {
				animateSlide(false, roll, roll - min, valueX, i2, true, l, l - min, menuX, i1 * 12);
				if (min < 0) {
					drawCounter(menuX, i1 * 12, false, true, l);
					j2 += min;
				}
			}
		}
		return j2;
	}

	public int testValue(byte byte0) {
		int j;
		if (byte0 >= 11 && byte0 < 24) {
			if (byte0 == 23) {
				j = roundDiv(getStat(2) + getStat(4) + getStat(7), 5) + lowBits(getStat(byte0));
			} else {
				j = getStat(48);
				byte byte1 = resolveSkill(byte0);
				if (byte1 != byte0) {
					j -= 2;
				}
				j += attackPart(getStat(byte1));
			}
		} else {
			j = getStat(byte0);
		}
		return j;
	}

	public void drawTestLine(byte i, int j) {
		drawText(0, j, getBlock(i));
		drawCounter(areaWidth - 36, j, false, false, testValue(i));
	}

	public int singleTest(byte byte0, byte byte1) {
		redraw();
		drawText(0, 0, blockTable[89]);
		byte abyte0[];
		if (byte1 < 0) {
			abyte0 = blockTable[90];
		} else if (byte1 > 0) {
			abyte0 = blockTable[91];
		} else {
			abyte0 = blockTable[92];
		}
		drawText(0, 12, abyte0);
		drawCounter(menuX, 12, false, true, byte1);
		drawTestLine(byte0, 36);
		return testRow(byte0, 3, byte1, 1, 0, -1);
	}

	/**
	 * Group test of skill 24..47 with the three component stats from talentStats. Shortfalls on
	 * their rolls are paid from a pool of skill value minus modifier and cost; a negative pool
	 * fails.
	 */
	public int groupTest(byte byte0, byte byte1) {
		int i = (byte0 - 24) * 3;
		int j = getStat(byte0);
		redraw();
		int l = drawText(0, 0, blockTable[93]);
		byte abyte0[];
		if (byte1 < 0) {
			abyte0 = blockTable[90];
		} else if (byte1 > 0) {
			abyte0 = blockTable[91];
		} else {
			abyte0 = blockTable[92];
		}
		drawText(l, 0, abyte0);
		drawCounter(menuX, 0, false, true, byte1);
		drawText(0, 12, getBlock(byte0));
		drawCounter(menuX, 12, false, true, j);
		for (int i1 = 0; i1 < 3; i1++) {
			drawTestLine(talentStats[i + i1], (i1 + 2) * 12);
		}

		int j1 = j - byte1;
		int k1 = 0;
		drawText(0, 60, blockTable[94]);
		drawCounter(menuX, 60, false, true, j1);
		byte l1 = getEncumbrance(byte0, true);
		if (l1 > 0) {
			drawText(0, 72, blockTable[44]);
			drawCounter(valueX, 72, false, false, l1);
			repaint();
			pause(false);
			animateSlide(false, l1, 0, valueX, 72, true, j1, j1 - l1, menuX, 60);
			j1 -= l1;
			fillRect(0, 72, areaWidth, 12, 0xffffff);
		}
		for (int i2 = 0; i2 < 3; i2++) {
			int l2 = testRow(talentStats[i + i2], (byte) (i2 + 2), k1, -1, j1, 5);
			if (l2 < 0) {
				j1 += l2;
				if (j1 < 0) {
					return j1;
				}
			}
		}

		return Math.max(0, j1);
	}

	/**
	 * Stats 0..9 and 11..23 get a single test, 24..47 a group test. The result goes to lastResult
	 * and chooses word0 (success) or word1.
	 */
	public void showOutcome(byte byte0, byte byte1, short word0, short word1) {
		reseed();
		int i = 0;
		if (byte0 >= 0 && byte0 <= 9 || byte0 >= 11 && byte0 < 24) {
			i = singleTest(byte0, byte1);
		} else if (byte0 >= 24 && byte0 < 48) {
			i = groupTest(byte0, byte1);
		}
		lastResult = i;
		byte abyte2[];
		if (i >= 0) {
			abyte2 = blockTable[95];
			currentEvent = word0;
		} else {
			abyte2 = blockTable[96];
			currentEvent = word1;
		}
		drawText(0, 84, abyte2);
		repaint();
		pause(false);
	}

	public void fillRect(int i, int j, int k, int l, int i1) {
		screenGraphics.setColor(i1);
		screenGraphics.setClip(i, j, k, l);
		screenGraphics.fillRect(i, j, k, l);
	}

	/**
	 * Copies areaImage onto itself shifted by j rows, clipped to row i.
	 */
	public void drawRow(int i, int j) {
		screenGraphics.setClip(0, i * 12, areaWidth, 12);
		screenGraphics.drawImage(areaImage, 0, j * 12, Graphics.TOP | Graphics.LEFT);
	}

	public void clearRow(int i) {
		lastBarX = 0;
		fillRect(0, 12 * i, areaWidth, 12, 0xffffff);
	}

	public void drawProgress(int i, int j, int k) {
		if (k > 0 && (barWidth = areaWidth * j / k) != lastBarX && (i != 0 || (j == k) || (barWidth - lastBarX) > step)) {
			fillRect(0, 12 * i, barWidth, 12 - 1, 0);
			repaint(7, 7 + 12 * i, areaWidth, 12);
			serviceRepaints();
			lastBarX = barWidth;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == menuCommand) {
			inputKey = -1;
		}
		if (command == backCommand) {
			inputKey = -3;
		}
		if (command == infoCommand) {
			inputKey = -2;
		}
		if (command == valuesCommand || command == costCommand) {
			inputKey = -4;
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	public void keyPressed(int i) {
		inputKey = getGameAction(i);
		synchronized (lock) {
			lock.notify();
		}
	}

	public void paint(Graphics graphics) {
		if (!loading) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, areaHeight, canvasWidth, canvasHeight - areaHeight);
			// areaImage sits at 7, 7 inside the frame in backBuffer.
			backGraphics.drawImage(areaImage, 7, 7, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (splashImage != null) {
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		}
	}

	public void addCommand(Command command) {
		super.addCommand(command);
		setCommandListener(this);
	}
}
