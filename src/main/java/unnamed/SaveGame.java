/*
 * Saves and restores game progress as byte records in two MIDP record stores; the store name
 * decides which layout is written or read. save serializes the static state of GameCanvasMain,
 * Hero, Bag, Quest, Script and NpcActor, then stores the bytes in the given record. load parses a
 * record twice: a dry run into locals that must consume every byte, then a second run that copies
 * the values into that shared state, so a short or long record changes nothing. Each write method
 * and its read method must handle the same fields in the same order with the same widths. A loaded
 * hero goes to SaveGame.hero, not to GameCanvasMain.player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/**
 * The saved game in two record stores. "EE_GAME" holds the current map, the hero (position,
 * direction, stats, attributes, level, orbs), the bag, the quest statuses, the script variables,
 * the maps reached and the stored actor fields; "EE_CLEARGAME" the challenge progress and the
 * gates reached.
 */
public final class SaveGame {

	/**
	 * The hero of the last save loaded.
	 */
	public static Hero hero;

	/**
	 * Writes the store name into the given record, creating it when missing.
	 */
	public static void save(String name, int record) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Any name other than "EE_GAME" writes the clear-game layout.
			if (name.equals("EE_GAME")) {
				writeGame(out);
			} else {
				writeClear(out);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Record IDs start at 1, so empty records are added until the ID exists. For example,
			// saving record 1 in a new store adds one empty record (ID 1), and setRecord then
			// overwrites it.
			while (rs.getNumRecords() < record) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(record, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			// Failures are only printed, and the caller gets no signal.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the store name's record into the game. A missing or broken record changes nothing and
	 * gives false.
	 */
	public static boolean load(String name, int record) {
		byte[] data;
		try {
			// With false, a missing store throws, and load returns false.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			data = rs.getRecord(record);
			rs.closeRecordStore();
			// the first pass only checks that the whole record reads
			read(name, data, false);
		} catch (Exception e) {
			return false;
		}
		// The same bytes are parsed again, and this time the values are written into the game.
		try {
			read(name, data, true);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private static void read(String name, byte[] data, boolean apply) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (name.equals("EE_GAME")) {
			readGame(in, apply);
		} else {
			readClear(in, apply);
		}
		// Bytes left after the last field count as a broken record, so a record written with
		// longer tables fails.
		if (in.available() != 0) {
			throw new IOException("record too long");
		}
	}

	/**
	 * Whether a saved game exists.
	 */
	public static boolean exists() {
		// This returns null when the program has no record stores, which the loop checks.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals("EE_GAME")) {
				return true;
			}
		}
		return false;
	}

	public static void delete() {
		// Each store is deleted in its own try, so a missing first store does not stop the second.
		try {
			RecordStore.deleteRecordStore("EE_GAME");
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore("EE_CLEARGAME");
		} catch (Exception e) {
		}
	}

	private static void writeGame(DataOutputStream out) throws IOException {
		Hero h = GameCanvasMain.player;
		// The map index takes one byte and is read back with readByte.
		out.writeByte(GameCanvasMain.currentMap);
		out.writeInt(h.posX);
		out.writeInt(h.posY);
		out.writeByte(h.direction);
		for (int i = 0; i < h.stats.length; i++) {
			out.writeInt(h.stats[i]);
		}
		for (int i = 0; i < h.attributes.length; i++) {
			out.writeInt(h.attributes[i]);
		}
		out.writeShort(h.level);
		out.writeByte(Hero.orbCount);
		// An empty equipment slot is written as id -1 and level 0, which readGame turns back into
		// null.
		for (int i = 0; i < 5; i++) {
			out.writeShort(Bag.slots[i] == null ? -1 : Bag.slots[i].item.id);
			out.writeShort(Bag.slots[i] == null ? 0 : Bag.slots[i].level);
		}
		out.writeShort(Bag.carried.size());
		for (int i = 0; i < Bag.carried.size(); i++) {
			EquipSlot piece = (EquipSlot) Bag.carried.elementAt(i);
			out.writeShort(piece.item.id);
			out.writeShort(piece.level);
		}
		for (int i = 0; i < Bag.potions.length; i++) {
			out.writeShort(Bag.potions[i]);
		}
		for (int i = 0; i < Quest.quests.length; i++) {
			out.writeByte(Quest.quests[i].status);
		}
		for (int i = 0; i < Script.variables.length; i++) {
			out.writeInt(Script.variables[i]);
		}
		for (int i = 0; i < GameCanvasMain.mapReached.length; i++) {
			out.writeByte(GameCanvasMain.mapReached[i]);
			out.writeShort(GameCanvasMain.mapArrivals[i][0]);
			out.writeShort(GameCanvasMain.mapArrivals[i][1]);
		}
		// Entries are written in the Hashtable's enumeration order, and readGame restores them by
		// key, so the order does not matter.
		out.writeShort(GameCanvasMain.savedActorData.size());
		Enumeration keys = GameCanvasMain.savedActorData.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			short[] values = (short[]) GameCanvasMain.savedActorData.get(key);
			out.writeUTF(key);
			out.writeShort(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeShort(values[i]);
			}
		}
	}

	private static void readGame(DataInputStream in, boolean apply) throws IOException {
		int map = in.readByte();
		// A fresh Hero is filled here and only published through SaveGame.hero when applying.
		Hero h = new Hero();
		h.posX = in.readInt();
		h.posY = in.readInt();
		h.direction = in.readByte();
		for (int i = 0; i < h.stats.length; i++) {
			h.stats[i] = in.readInt();
		}
		for (int i = 0; i < h.attributes.length; i++) {
			h.attributes[i] = in.readInt();
		}
		h.level = in.readShort();
		int orbs = in.readByte();
		EquipSlot[] slots = new EquipSlot[5];
		for (int i = 0; i < 5; i++) {
			short id = in.readShort();
			int level = in.readShort();
			slots[i] = id < 0 ? null : new EquipSlot(Item.get((short) 0, id), level);
		}
		EquipSlot[] carried = new EquipSlot[in.readShort()];
		for (int i = 0; i < carried.length; i++) {
			// Java evaluates arguments left to right, so the id is read before the level, matching
			// writeGame.
			carried[i] = new EquipSlot(Item.get((short) 0, in.readShort()), in.readShort());
		}
		// Table sizes come from the tables already loaded, not from the record, so Bag, Quest and
		// Script data must be set up before a load.
		int[] potions = new int[Bag.potions.length];
		for (int i = 0; i < potions.length; i++) {
			potions[i] = in.readShort();
		}
		int[] status = new int[Quest.quests.length];
		for (int i = 0; i < status.length; i++) {
			// The mask keeps statuses from 0 to 255, so 99 and 100 come back unchanged.
			status[i] = in.readByte() & 0xff;
		}
		int[] vars = new int[Script.variables.length];
		for (int i = 0; i < vars.length; i++) {
			vars[i] = in.readInt();
		}
		int[][] reached = new int[GameCanvasMain.mapReached.length][3];
		for (int i = 0; i < reached.length; i++) {
			reached[i][0] = in.readByte();
			reached[i][1] = in.readShort();
			reached[i][2] = in.readShort();
		}
		int n = in.readShort();
		String[] keys = new String[n];
		short[][] values = new short[n][];
		for (int i = 0; i < n; i++) {
			keys[i] = in.readUTF();
			values[i] = new short[in.readShort()];
			for (int j = 0; j < values[i].length; j++) {
				values[i][j] = in.readShort();
			}
		}
		// The dry run ends here, after every field has been read.
		if (!apply) {
			return;
		}
		GameCanvasMain.currentMap = map;
		hero = h;
		Hero.orbCount = orbs;
		// The bag is cleared first so that loaded carried items are not appended to the old ones.
		Bag.clear();
		for (int i = 0; i < 5; i++) {
			Bag.slots[i] = slots[i];
		}
		for (int i = 0; i < carried.length; i++) {
			Bag.carried.addElement(carried[i]);
		}
		System.arraycopy(potions, 0, Bag.potions, 0, potions.length);
		for (int i = 0; i < status.length; i++) {
			Quest.quests[i].status = status[i];
		}
		System.arraycopy(vars, 0, Script.variables, 0, vars.length);
		for (int i = 0; i < reached.length; i++) {
			GameCanvasMain.mapReached[i] = reached[i][0];
			GameCanvasMain.mapArrivals[i][0] = reached[i][1];
			GameCanvasMain.mapArrivals[i][1] = reached[i][2];
		}
		// Stored actor fields from before the load are dropped.
		GameCanvasMain.savedActorData.clear();
		for (int i = 0; i < n; i++) {
			GameCanvasMain.savedActorData.put(keys[i], values[i]);
		}
	}

	/**
	 * The layout is the question index byte, the gate count byte, and then one boolean per gate
	 * flag.
	 */
	private static void writeClear(DataOutputStream out) throws IOException {
		out.writeByte(GameCanvasMain.questionIndex);
		out.writeByte(NpcActor.gateCount);
		for (int i = 0; i < NpcActor.gateFlags.length; i++) {
			out.writeBoolean(NpcActor.gateFlags[i]);
		}
	}

	private static void readClear(DataInputStream in, boolean apply) throws IOException {
		int question = in.readByte();
		int count = in.readByte();
		// The number of flags read comes from the current NpcActor.gateFlags length.
		boolean[] flags = new boolean[NpcActor.gateFlags.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = in.readBoolean();
		}
		if (apply) {
			GameCanvasMain.questionIndex = question;
			NpcActor.gateCount = count;
			System.arraycopy(flags, 0, NpcActor.gateFlags, 0, flags.length);
		}
	}
}
