import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.imageio.ImageIO;

/**
 * The project's resource builder, run by the Maven build before packaging:
 * {@code java ResourceBuilder.java game.txt outputDir}. It reads the readable game source and writes
 * the five files the MIDlet opens, in the layouts that GameCanvas.loadResources, readBlockTable,
 * runEvents and emitPage read: strings.dat, main.dat, para0.dat, text0.dat and pics0.dat.
 */
public class ResourceBuilder {
	/** The glyphs in GameCanvas.charToCode order: a character's code is its index here. */
	static final String GLYPHS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,./";
	/** Page symbols of emitPage: 0 ends a text, 1 a line end, 2 a space, glyph code + 3. */
	static final int END = 0, LINE = 1, SPACE = 2;
	/**
	 * The index is the operator code, written as index << 1 | 1. Codes 0 and 1 take one operand,
	 * the rest two.
	 */
	static final String[] OPERATORS = {"not", "neg", "*", "/", "+", "-", "<", ">", "==", "<=", ">=", "!=", "and", "or"};
	/**
	 * The index goes in bits 5..7 of a byte whose low bits are 0x1d, so "held" plus its number may
	 * reach at most 7.
	 */
	static final String[] SOURCES = {"W6", "W20", "unit", "last", "turns", "held"};
	static final String[] VALUES = {"flag", "stat", "", "foe"};
	/**
	 * The index is the opcode, written in the low 5 bits with 0x20 marking "once", so there can be
	 * at most 32 opcodes.
	 */
	static final String[] OPCODES = {"text", "textv", "choice", "image", "test", "fight", "set", "change", "if", "else",
		"end", "print", "exp", "take", "save", "load", "", "", "", "gameover", "dice", "clear", "shop", "cards",
		"default", "jump", "include"};

	/**
	 * Linked so that [character ...] sections are written in source order.
	 */
	final Map<String, List<List<String>>> sections = new LinkedHashMap<>();
	/**
	 * The index is the blockTable index. Null slots are gaps left by explicit [strings] indices.
	 */
	final List<byte[]> strings = new ArrayList<>();
	/**
	 * The first 56 entries must be the stat names, so that stat i is name i.
	 */
	final List<byte[]> names = new ArrayList<>();
	final Map<String, Integer> cards = new HashMap<>();
	final Map<String, Integer> enemies = new HashMap<>();
	final List<int[]> texts = new ArrayList<>();
	final List<byte[]> pictures = new ArrayList<>();
	final List<byte[]> events = new ArrayList<>();
	/**
	 * Counters handed out in script order. main.dat stores each as one byte.
	 */
	int expBits, onceBits;

	public static void main(String[] args) throws Exception {
		ResourceBuilder builder = new ResourceBuilder();
		builder.parse(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8));
		File out = new File(args[1]);
		out.mkdirs();
		builder.write(new File(out, "strings.dat"), builder.stringsDat());
		// Must run before the last three files: mainDat fills events, encodedTexts and pictures.
		builder.write(new File(out, "main.dat"), builder.mainDat());
		builder.write(new File(out, "para0.dat"), concat(builder.events));
		builder.write(new File(out, "text0.dat"), builder.encodedTexts);
		builder.write(new File(out, "pics0.dat"), concat(builder.pictures));
	}

	void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	static byte[] concat(List<byte[]> parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** Splits each line into words and "quoted texts"; # starts a comment, [name] a section. */
	void parse(List<String> lines) {
		List<List<String>> current = null;
		for (String line : lines) {
			List<String> tokens = new ArrayList<>();
			for (int i = 0; i < line.length();) {
				char c = line.charAt(i);
				if (c == '#') {
					break;
				} else if (c == '"') {
					// A quoted text may hold spaces and #.
					int end = line.indexOf('"', i + 1);
					// The quotes are kept. codes and text strip them.
					tokens.add(line.substring(i, end + 1));
					i = end + 1;
				} else if (c > ' ') {
					int end = i;
					while (end < line.length() && line.charAt(end) > ' ') {
						end++;
					}
					tokens.add(line.substring(i, end));
					i = end;
				} else {
					i++;
				}
			}
			if (tokens.isEmpty()) {
				continue;
			}
			if (tokens.get(0).startsWith("[")) {
				current = new ArrayList<>();
				// The name is the tokens joined with one space, brackets removed: "[event 3]"
				// gives "event 3".
				sections.put(String.join(" ", tokens).replaceAll("[\\[\\]]", ""), current);
			} else {
				// current is still null before the first header, so every other line must follow
				// one.
				current.add(tokens);
			}
		}
	}

	List<List<String>> section(String name) {
		List<List<String>> lines = sections.get(name);
		if (lines == null) {
			throw new IllegalArgumentException("missing section [" + name + "]");
		}
		return lines;
	}

	/** Glyph codes of a quoted text; a space is 255 as charToCode gives it. */
	static byte[] codes(String quoted) {
		String text = quoted.substring(1, quoted.length() - 1);
		byte[] result = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			result[i] = (byte) glyph(text.charAt(i));
		}
		return result;
	}

	static int glyph(char c) {
		if (c == ' ') {
			// Written as (byte) 255, that is -1, which is how the tests separate words.
			return 255;
		}
		int code = GLYPHS.indexOf(c);
		if (code < 0) {
			throw new IllegalArgumentException("no glyph for '" + c + "'");
		}
		return code;
	}

	static int number(String token) {
		// decode also reads 0x and # as hex, and a leading 0 as octal: "010" is 8.
		return Integer.decode(token);
	}

	/** A damage code as fillStats and runBattle read it: dice in bits 5..7, the bonus in 0..4. */
	static int damage(String token) {
		// "2W+3" splits to 2 and 3, giving 2 << 5 | 3 = 67. "1W" gives 32. Dice above 7 or a bonus
		// above 31 spill out of the byte.
		String[] parts = token.split("W\\+?");
		return number(parts[0]) << 5 | (parts.length > 1 ? number(parts[1]) : 0);
	}

	/** Index of a name in glyphTables, added on first use. */
	int name(String quoted) {
		byte[] code = codes(quoted);
		// Equal glyph codes share one index, so a name is stored once however often it is used.
		for (int i = 0; i < names.size(); i++) {
			if (Arrays.equals(names.get(i), code)) {
				return i;
			}
		}
		names.add(code);
		return names.size() - 1;
	}

	/** Index of a UI string in blockTable; "-" gives 255, an index past the end that reads as null. */
	int string(String quoted) {
		if (quoted.equals("-")) {
			return 255;
		}
		byte[] code = codes(quoted);
		for (int i = 0; i < strings.size(); i++) {
			// Gaps from [strings] are null and match nothing.
			if (strings.get(i) != null && Arrays.equals(strings.get(i), code)) {
				return i;
			}
		}
		strings.add(code);
		return strings.size() - 1;
	}

	/** blockTable, then menuTitles, the 7 menus of menuEntries and the 3 lists of cardDetails. */
	byte[] stringsDat() throws IOException {
		for (List<String> line : section("strings")) {
			int index = number(line.get(0));
			// Explicit indices are placed first. Menu and detail strings added later by string()
			// get the indices after them.
			while (strings.size() <= index) {
				strings.add(null);
			}
			strings.set(index, codes(line.get(1)));
		}
		List<List<Integer>> tables = new ArrayList<>();
		String[] tableNames = {"titles", "menu 0", "menu 1", "menu 2", "menu 3", "menu 4", "menu 5", "menu 6",
			"details 0", "details 1", "details 2"};
		for (String tableName : tableNames) {
			List<Integer> table = new ArrayList<>();
			for (List<String> line : section(tableName)) {
				table.add(string(line.get(0)));
			}
			tables.add(table);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One count byte. 255 is the "-" mark, so at most 255 strings.
		out.writeByte(strings.size());
		for (byte[] string : strings) {
			// A gap is written as an empty block.
			block(out, string == null ? new byte[0] : string);
		}
		for (List<Integer> table : tables) {
			out.writeByte(table.size());
			for (int index : table) {
				out.writeByte(index);
			}
		}
		return bytes.toByteArray();
	}

	static void block(DataOutputStream out, byte[] block) throws IOException {
		// The length is one byte, so a block holds at most 255 glyphs.
		out.writeByte(block.length);
		out.write(block);
	}

	List<String> values(String sectionName) {
		List<String> all = new ArrayList<>();
		for (List<String> line : section(sectionName)) {
			all.addAll(line);
		}
		return all;
	}

	Map<String, List<String>> keyed(String sectionName) {
		Map<String, List<String>> map = new HashMap<>();
		for (List<String> line : section(sectionName)) {
			// A repeated key keeps its last line.
			map.put(line.get(0), line.subList(1, line.size()));
		}
		return map;
	}

	byte[] encodedTexts;

	/** main.dat in the order loadResources reads it; assembles the script and pages first. */
	byte[] mainDat() throws IOException {
		for (List<String> line : section("stats")) {
			name(line.get(0));
		}
		// stats runs before any other name() call, so 56 distinct stat names fill indices 0..55. A
		// repeated name collapses and fails here.
		if (names.size() != 56) {
			throw new IllegalArgumentException("[stats] needs the 56 stat names");
		}
		ByteArrayOutputStream cardBytes = new ByteArrayOutputStream();
		DataOutputStream cardOut = new DataOutputStream(cardBytes);
		// Indexed by card type. A card line has recordSizes[type] + 2 tokens and writes that many
		// bytes: type 0 gives 11 tokens, 7 values, 11 bytes.
		int[] recordSizes = {9, 4, 5, 3, 2};
		for (List<String> line : section("cards")) {
			int type = number(line.get(1));
			// A card's id is its position in [cards].
			cards.put(line.get(0), cards.size());
			cardOut.writeByte(type);
			cardOut.writeShort(number(line.get(2)));
			cardOut.writeByte(name(line.get(3)));
			for (int i = 4; i < line.size(); i++) {
				// A value containing W is a damage code. Any other value is a plain number.
				cardOut.writeByte(line.get(i).contains("W") ? damage(line.get(i)) : number(line.get(i)));
			}
			if (line.size() != recordSizes[type] + 2) {
				throw new IllegalArgumentException("card " + line.get(0) + " needs " + (recordSizes[type] - 2) + " values");
			}
		}
		ByteArrayOutputStream enemyBytes = new ByteArrayOutputStream();
		for (List<String> line : section("enemies")) {
			enemies.put(line.get(0), enemies.size());
			String weapon = line.get(1);
			// The weapon is either a card id or a damage code.
			enemyBytes.write(cards.containsKey(weapon) ? cards.get(weapon) : damage(weapon));
			// 1 weapon byte plus 6 values: 7 bytes per enemy.
			for (int i = 2; i < 8; i++) {
				enemyBytes.write(number(line.get(i)));
			}
		}
		ByteArrayOutputStream characterBytes = new ByteArrayOutputStream();
		int characterCount = 0;
		for (String key : sections.keySet()) {
			if (key.startsWith("character ")) {
				characterBytes.write(character(keyed(key)));
				characterCount++;
			}
		}
		ByteArrayOutputStream abilities = new ByteArrayOutputStream();
		for (List<String> line : section("abilities")) {
			abilities.write(name(line.get(0)));
			int cost = number(line.get(1));
			// The cost is written high byte first, giving 7 bytes per ability.
			abilities.write(cost >> 8);
			abilities.write(cost);
			for (int i = 2; i < 6; i++) {
				abilities.write(number(line.get(i)));
			}
		}
		List<List<String>> notes = section("notes");
		byte[] noteBytes = new byte[notes.size() * 2];
		for (int i = 0; i < notes.size(); i++) {
			noteBytes[i * 2] = (byte) number(notes.get(i).get(0));
			noteBytes[i * 2 + 1] = (byte) name(notes.get(i).get(1));
		}
		List<List<String>> savePoints = section("savepoints");
		byte[] slotNames = new byte[savePoints.size()];
		for (int i = 0; i < slotNames.length; i++) {
			slotNames[i] = (byte) name(savePoints.get(i).get(0));
		}
		// The script needs cards, enemies and the stat names already in place. It also adds names,
		// so the names block must be written after it.
		script();
		// Sets storyImages, which is written below.
		pictures();
		Map<String, List<String>> game = keyed("game");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(number(game.get("splash").get(0)));
		out.writeByte(number(game.get("flags").get(0)));
		out.writeByte(notes.size());
		out.write(noteBytes);
		out.writeByte(slotNames.length);
		out.write(slotNames);
		out.writeByte(expBits);
		out.writeByte(onceBits);
		out.writeByte(characterCount);
		out.write(characterBytes.toByteArray());
		out.writeByte(enemies.size());
		out.write(enemyBytes.toByteArray());
		out.writeByte(cards.size());
		out.write(cardBytes.toByteArray());
		out.write(abilities.toByteArray());
		out.writeByte(names.size());
		for (byte[] name : names) {
			block(out, name);
		}
		// One page chunk per kind: the chunk size covers the largest page file.
		out.writeShort(Short.MAX_VALUE);
		out.writeByte(storyImages);
		// The records of text0.dat, pics0.dat and para0.dat in this order, each as one chunk with
		// one length per record.
		for (List<byte[]> kind : List.of(textRecords, pictures, events)) {
			if (concat(kind).length > Short.MAX_VALUE) {
				throw new IllegalArgumentException("a page file outgrows one chunk");
			}
			out.writeByte(1);
			out.writeShort(kind.size());
			for (byte[] record : kind) {
				out.writeShort(record.length);
			}
		}
		font(out);
		// (253 - 75) * 2 = 356 zero bytes for the 75 glyphs now in GLYPHS.
		out.write(new byte[(253 - GLYPHS.length()) * 2]);
		out.write(trees);
		for (String table : new String[] {"talents", "encumbrance"}) {
			for (String value : values(table)) {
				out.writeByte(number(value));
			}
		}
		List<String> groups = values("groups");
		// Padded to 36 entries with -1.
		for (int i = 0; i < 36; i++) {
			out.writeByte(i < groups.size() ? number(groups.get(i)) : -1);
		}
		List<String> prices = values("prices");
		for (int level = 0; level < 32; level++) {
			for (int column = 0; column < 5; column++) {
				// The price is the level times the column base, so level 0 costs 0 and base 5 at
				// level 3 costs 15.
				out.writeShort(level * number(prices.get(column)));
			}
		}
		List<String> constants = values("constants");
		out.writeByte(constants.size());
		for (String value : constants) {
			out.writeByte(number(value));
		}
		return bytes.toByteArray();
	}

	/**
	 * A row of characterData: 4 flag bytes, 48 base stats (attributes 0..8, life and endurance
	 * 9..10, combat skills 11..23 with split skills as attack/parry, talents 24..47), then 20
	 * starting card slots.
	 */
	byte[] character(Map<String, List<String>> entry) {
		// 2 name bytes + 4 flags + 48 stats + 20 card slots = 74.
		byte[] row = new byte[74];
		row[0] = (byte) name(entry.get("names").get(0));
		row[1] = (byte) name(entry.get("names").get(1));
		int pos = 2;
		for (String key : new String[] {"flags", "attributes", "life", "combat", "talents"}) {
			for (String value : entry.get(key)) {
				String[] split = value.split("/");
				// "a/b" is a split skill, packed as attack/parry.
				row[pos++] = (byte) (split.length == 2 ? pack(number(split[0]), number(split[1])) : number(value));
			}
		}
		if (pos != 54) {
			throw new IllegalArgumentException("a character needs 4 flags and 48 stats");
		}
		for (String card : entry.get("cards")) {
			// Every card must be in [cards]. More than 20 overruns the row.
			row[pos++] = (byte) (int) cards.get(card);
		}
		while (pos < 74) {
			// -1 marks an empty card slot.
			row[pos++] = -1;
		}
		return row;
	}

	/** GameCanvas.packStat: the total in bits 0..4, the attack part over its default share above. */
	static int pack(int attack, int parry) {
		int total = attack + parry;
		// Attack 4 and parry 3 give total 7 and a default share of (7 - 4) / 2 = 1, so the byte is
		// (4 - 1) << 5 | 7 = 103. The total must fit 0..31.
		return (total | (attack - Math.max((total - 4) / 2, 0)) << 5) & 0xff;
	}

	final List<byte[]> textRecords = new ArrayList<>();
	byte[] trees;

	/** Assembles every [event N] into para0.dat records, then codes the collected texts. */
	void script() throws IOException {
		// Events are numbered from 0. The first missing number ends the script.
		for (int event = 0; sections.containsKey("event " + event); event++) {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int awards = 0;
			for (List<String> line : section("event " + event)) {
				// An award line may stand anywhere in the event but goes to the header: 6 bytes
				// each, taking the next exp bit.
				if (line.get(0).equals("award")) {
					DataOutputStream out = new DataOutputStream(header);
					out.writeShort(number(line.get(1)));
					out.writeShort(expBits++);
					out.writeShort(number(line.get(2)));
					awards++;
				} else {
					// A copy, because instruction removes words and the section must stay whole.
					instruction(new ArrayList<>(line), new DataOutputStream(body));
				}
			}
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			record.write(awards);
			header.writeTo(record);
			body.writeTo(record);
			events.add(record.toByteArray());
		}
		codeTexts();
	}

	void instruction(List<String> words, DataOutputStream out) throws IOException {
		boolean once = words.get(0).equals("once");
		if (once) {
			words.remove(0);
		}
		String op = words.remove(0);
		// "words" is opcode 0 like "text", but without the line end.
		int opcode = op.equals("words") ? 0 : Arrays.asList(OPCODES).indexOf(op);
		if (opcode < 0) {
			throw new IllegalArgumentException("unknown instruction " + op);
		}
		// Kept before the increment so the label page reuses the same once bit.
		int bit = onceBits;
		out.writeByte(opcode | (once ? 0x20 : 0));
		if (once) {
			out.writeByte(onceBits++);
		}
		String label = null;
		switch (op) {
			case "text":
			case "words":
				out.writeShort(text(words.get(0), op.equals("text")));
				break;
			case "textv":
				out.writeShort(text(words.get(0), true));
				out.writeShort(text(words.get(1), true));
				break;
			case "choice":
				out.writeShort(number(words.get(0)));
				label = words.get(1);
				break;
			case "image":
			case "save":
			case "clear":
				out.writeByte(number(words.get(0)));
				break;
			case "test":
				// test stat success failure "label" modifier
				out.writeByte(number(words.get(0)));
				label = words.get(3);
				expression(words.subList(4, words.size()), out);
				out.writeShort(number(words.get(1)));
				out.writeShort(number(words.get(2)));
				break;
			case "fight": {
				// fight loot freeRounds victory defeat flight giveUp "label" enemy "name" ... [when condition]
				int when = words.indexOf("when");
				// The enemy key and quoted name pairs run from word 7 to "when". An odd count
				// leaves the last pair short.
				List<String> foes = words.subList(7, when < 0 ? words.size() : when);
				out.writeByte(foes.size() / 2);
				for (int i = 0; i < foes.size(); i += 2) {
					out.writeByte(enemies.get(foes.get(i)));
					out.writeByte(name(foes.get(i + 1)));
				}
				// Loot in the high nibble, free rounds in the low one: both 0..15.
				out.writeByte(number(words.get(0)) << 4 | number(words.get(1)) & 0xf);
				// The victory, defeat, flight and giveUp targets.
				for (int i = 2; i < 6; i++) {
					out.writeShort(number(words.get(i)));
				}
				if (when >= 0) {
					expression(words.subList(when + 1, words.size()), out);
				}
				label = words.get(6);
				break;
			}
			case "set":
				out.writeByte(number(words.get(0)));
				expression(words.subList(1, words.size()), out);
				break;
			case "change":
				// change stat temp|perm amount
				out.writeByte(number(words.get(0)) << 1 | (words.get(1).equals("perm") ? 1 : 0));
				expression(words.subList(2, words.size()), out);
				break;
			case "if":
			case "print":
			case "dice":
				expression(words, out);
				break;
			case "exp":
			case "jump":
			case "include":
			case "default":
				out.writeShort(number(words.get(0)));
				break;
			case "take":
				out.writeByte(cards.get(words.get(0)));
				out.writeShort(number(words.get(1)));
				label = words.get(2);
				break;
			case "load":
			case "gameover":
				label = words.get(0);
				break;
			case "shop": {
				// shop event "label" buyLevel sellLevel card ...; each level is one expression
				List<String> rest = new ArrayList<>(words.subList(2, words.size()));
				expression(rest, out);
				expression(rest, out);
				out.writeShort(number(words.get(0)));
				// One bit per card id: 9 cards need 2 bytes, and id 10 is bit 2 of byte 1. With no
				// cards it is still 1 byte.
				byte[] offered = new byte[(cards.size() - 1) / 8 + 1];
				for (String card : rest) {
					int id = cards.get(card);
					offered[id / 8] |= 1 << id % 8;
				}
				out.write(offered);
				label = words.get(1);
				break;
			}
			case "cards": {
				// cards unequip|discard|offer [event] type ...
				String mode = words.remove(0);
				// unequip 0, discard 1, offer 3. Each listed type sets bit type + 2, so types 0..5
				// fit.
				int mask = mode.equals("unequip") ? 0 : mode.equals("discard") ? 1 : 3;
				int event = mode.equals("offer") ? number(words.remove(0)) : -1;
				for (String type : words) {
					mask |= 1 << number(type) + 2;
				}
				out.writeByte(mask);
				if (event >= 0) {
					out.writeShort(event);
				}
				break;
			}
			default:
				break;
		}
		if (label != null) {
			// the text of a choice follows its label as a page of its own, hidden by the same bit
			out.writeByte(once ? 0x20 : 0);
			if (once) {
				out.writeByte(bit);
			}
			// "\"Run\"" becomes the page " Run" plus a line end. The page opens with a space
			// symbol.
			out.writeShort(text("\" " + label.substring(1), true));
		}
	}

	/**
	 * A prefix expression of readExpression, taken from the front of the words: a literal 0..127,
	 * an operator and its operands, or a value source.
	 */
	void expression(List<String> words, DataOutputStream out) throws IOException {
		String word = words.remove(0);
		// Operator bytes are odd 1..27. Low bits 0x1d and 0x1f set sources and value references
		// apart from them, and even bytes are literals.
		int operator = Arrays.asList(OPERATORS).indexOf(word);
		int source = Arrays.asList(SOURCES).indexOf(word);
		int value = Arrays.asList(VALUES).indexOf(word);
		if (operator >= 0) {
			out.writeByte(operator << 1 | 1);
			expression(words, out);
			// Only not and neg are unary.
			if (operator >= 2) {
				expression(words, out);
			}
		} else if (source >= 0) {
			if (word.equals("held")) {
				source += number(words.remove(0));
			}
			out.writeByte(source << 5 | 0x1d);
			if (word.equals("unit")) {
				// "unit" takes an expression as its operand.
				expression(words, out);
			}
		} else if (value >= 0) {
			out.writeByte(value << 5 | 0x1f);
			out.writeByte(number(words.remove(0)));
		} else if (number(word) < 0) {
			out.writeByte(1 << 1 | 1);
			out.writeByte(-number(word) << 1);
		} else {
			out.writeByte(number(word) << 1);
		}
	}

	/** Adds a story page: its symbols, with a line end at the end when asked, then the end symbol. */
	int text(String quoted, boolean lineEnd) {
		// "~" inside a text is a line end. The extra line end goes before the end symbol.
		String text = quoted.substring(1, quoted.length() - 1) + (lineEnd ? "~" : "");
		int[] symbols = new int[text.length() + 1];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Glyph codes are shifted by 3 past END, LINE and SPACE.
			symbols[i] = c == '~' ? LINE : c == ' ' ? SPACE : glyph(c) + 3;
		}
		symbols[text.length()] = END;
		texts.add(symbols);
		return texts.size() - 1;
	}

	/**
	 * One code tree per previous symbol, from the texts' own symbol counts (Huffman). Each tree is
	 * written as loadResources reads it: leaf count, leaves in pre-order, node count, then one bit
	 * per node in pre-order, 0 for a branch and 1 for a leaf. Each text is then the codes of its
	 * symbols, most significant bit first, each coded with the tree of the symbol before it.
	 */
	void codeTexts() throws IOException {
		// 75 glyphs + 3 = 78 symbols, each also a context.
		int contexts = GLYPHS.length() + 3;
		int[][] counts = new int[contexts][contexts];
		for (int[] text : texts) {
			// The first symbol of a text uses the tree of END.
			int previous = 0;
			for (int symbol : text) {
				counts[previous][symbol]++;
				previous = symbol;
			}
		}
		String[][] codes = new String[contexts][];
		ByteArrayOutputStream treeBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(treeBytes);
		for (int context = 0; context < contexts; context++) {
			Object tree = huffman(counts[context]);
			if (tree == null) {
				// A symbol never followed by another writes a leaf count of 0 and nothing else.
				out.writeByte(0);
				continue;
			}
			codes[context] = new String[contexts];
			List<Integer> leaves = new ArrayList<>();
			StringBuilder shape = new StringBuilder();
			walk(tree, "", codes[context], leaves, shape);
			out.writeByte(leaves.size());
			for (int leaf : leaves) {
				out.writeByte(leaf);
			}
			out.writeShort(shape.length());
			out.write(bits(shape));
		}
		trees = treeBytes.toByteArray();
		for (int[] text : texts) {
			StringBuilder code = new StringBuilder();
			int previous = 0;
			for (int symbol : text) {
				code.append(codes[previous][symbol]);
				previous = symbol;
			}
			// Each text is padded to a whole byte, so every record starts on a byte boundary.
			textRecords.add(bits(code));
		}
		encodedTexts = concat(textRecords);
	}

	/** A Huffman tree of the symbols with a count: a leaf is an Integer, a branch an Object[2]. */
	static Object huffman(int[] counts) {
		PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> (int) a[0] != (int) b[0]
			? Integer.compare((int) a[0], (int) b[0]) : Integer.compare((int) a[1], (int) b[1]));
		int order = 0;
		for (int symbol = 0; symbol < counts.length; symbol++) {
			if (counts[symbol] > 0) {
				queue.add(new Object[] {counts[symbol], order++, symbol});
			}
		}
		if (queue.isEmpty()) {
			return null;
		}
		while (queue.size() > 1) {
			Object[] a = queue.poll();
			Object[] b = queue.poll();
			queue.add(new Object[] {(int) a[0] + (int) b[0], order++, new Object[] {a[2], b[2]}});
		}
		return queue.poll()[2];
	}

	static void walk(Object node, String path, String[] codes, List<Integer> leaves, StringBuilder shape) {
		if (node instanceof Integer) {
			// A tree with one leaf gives it the empty code: that symbol then costs no bits.
			codes[(Integer) node] = path;
			leaves.add((Integer) node);
			shape.append('1');
		} else {
			shape.append('0');
			walk(((Object[]) node)[0], path + "0", codes, leaves, shape);
			walk(((Object[]) node)[1], path + "1", codes, leaves, shape);
		}
	}

	/** Packs a string of 0 and 1 into bytes, most significant bit first. */
	static byte[] bits(CharSequence bits) {
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				bytes[i / 8] |= 0x80 >> i % 8;
			}
		}
		return bytes;
	}

	/**
	 * glyphCount, the widths, the glyph bitmaps (12 rows of each glyph's width, one bit stream for
	 * all) drawn from a JDK font, then the cursor: 12 rows of 24 bits, a plain and a selected mark.
	 */
	void font(DataOutputStream out) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		StringBuilder bitmaps = new StringBuilder();
		byte[] widths = new byte[GLYPHS.length()];
		for (int k = 0; k < GLYPHS.length(); k++) {
			// A binary 16 x 12 cell. The text is drawn at x 2 on baseline 10, and the width is
			// trimmed to the inked columns.
			BufferedImage cell = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = cell.createGraphics();
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.drawString(GLYPHS.substring(k, k + 1), 2, 10);
			int left = 16;
			int right = -1;
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 12; y++) {
					if ((cell.getRGB(x, y) & 0xffffff) != 0) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			// A glyph that inks nothing gets width 0 and no bitmap bits.
			widths[k] = (byte) (right - left + 1);
			for (int y = 0; y < 12; y++) {
				for (int x = left; x <= right; x++) {
					bitmaps.append((cell.getRGB(x, y) & 0xffffff) != 0 ? '1' : '0');
				}
			}
		}
		out.writeByte(GLYPHS.length());
		out.write(widths);
		out.write(bits(bitmaps));
		StringBuilder cursor = new StringBuilder();
		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 24; x++) {
				// a triangle pointing right: outlined on the left, filled on the right
				int dx = x % 12 - 3;
				int dy = Math.abs(y - 6);
				boolean inside = dx >= 0 && dx <= 5 - dy && y > 0;
				boolean edge = dx == 0 || dx == 5 - dy;
				cursor.append(inside && (x >= 12 || edge) ? '1' : '0');
			}
		}
		// 12 rows of 24 bits: 36 bytes.
		out.write(bits(cursor));
	}

	/**
	 * Blank PNG placeholders: the die background, the eight frame pieces, the splash images, then
	 * the story images, each a plain grey area of the size [pictures] gives.
	 */
	int storyImages;

	void pictures() throws IOException {
		for (List<String> line : section("pictures")) {
			// The index of the first story picture, counting a frame line as 8.
			if (line.get(0).equals("story") && storyImages == 0) {
				storyImages = pictures.size();
			}
			BufferedImage image = new BufferedImage(number(line.get(1)), number(line.get(2)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(Integer.decode(line.get(3))));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// A frame line stands for all eight frame pieces, one copy each.
			int count = line.get(0).equals("frame") ? 8 : 1;
			for (int i = 0; i < count; i++) {
				pictures.add(png.toByteArray());
			}
		}
	}
}
