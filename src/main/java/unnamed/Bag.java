package unnamed;

import java.util.Vector;

/**
 * The hero's inventory: the five equipment slots (slot 1 the weapon), the equipment carried and
 * the potion counts.
 */
public final class Bag {

	public static EquipSlot[] slots = new EquipSlot[5];

	/**
	 * Equipment carried but not worn, EquipSlot elements.
	 */
	public static Vector carried = new Vector();

	/**
	 * Potion counts by potion id.
	 */
	public static int[] potions = new int[3];

	/**
	 * Set while the HUD's weapon portrait shows a level-up; flashIndex is the slot that flashes.
	 */
	public static boolean flashing;

	public static int flashIndex = -1;

	public static void clear() {
		carried.removeAllElements();
		for (int i = 0; i < potions.length; i++) {
			potions[i] = 0;
		}
		flashing = false;
		flashIndex = -1;
	}

	/**
	 * Adds count items: type 0 adds that many pieces of equipment id at level 0, type 1 that many
	 * potions id.
	 */
	public static void add(int type, int id, int count) {
		if (type == 1) {
			potions[id] += count;
			return;
		}
		for (int i = 0; i < count; i++) {
			carried.addElement(new EquipSlot(Item.get((short) 0, (short) id), 0));
		}
	}

	/**
	 * Wears the carried piece at index in its slot; the piece worn there goes back into the bag.
	 * For example with pieces A (slot 0) and B (slot 1) carried, equip(0) twice wears both.
	 */
	public static void equip(int index) {
		EquipSlot piece = (EquipSlot) carried.elementAt(index);
		carried.removeElementAt(index);
		EquipSlot worn = slots[piece.item.slot];
		slots[piece.item.slot] = piece;
		if (worn != null) {
			carried.addElement(worn);
		}
		refresh();
	}

	/**
	 * Recomputes the hero's max HP, attack and defence: its base values (attributes 1, 4 and 5)
	 * plus what is worn. A worn piece adds its attack plus its level. HP is capped at the new
	 * max. Stat 19 takes the worn weapon's level as the HUD shows it.
	 */
	public static void refresh() {
		Hero hero = GameCanvasMain.player;
		if (hero == null) {
			return;
		}
		int maxHp = hero.attributes[1];
		int attack = hero.attributes[4];
		int defence = hero.attributes[5];
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				maxHp += slots[i].item.hp;
				attack += slots[i].item.attack + slots[i].level;
				defence += slots[i].item.defence;
			}
		}
		hero.stats[1] = maxHp;
		hero.stats[4] = attack;
		hero.stats[5] = defence;
		hero.stats[19] = slots[1] == null ? 1 : slots[1].level + 1;
		if (hero.stats[0] > maxHp) {
			hero.stats[0] = maxHp;
		}
	}

	/**
	 * Uses one potion id, if there is one: it restores its points of HP or MP up to the max.
	 * Returns whether one was used.
	 */
	public static boolean use(int id) {
		if (potions[id] <= 0) {
			return false;
		}
		potions[id]--;
		Item potion = Item.get((short) 1, (short) id);
		int stat = potion.slot == 0 ? 0 : 2;
		Hero hero = GameCanvasMain.player;
		hero.stats[stat] = Math.min(hero.stats[stat] + potion.hp, hero.stats[stat + 1]);
		return true;
	}
}
