package unnamed;

/**
 * An item kind from the global tables. Type 0 is equipment, worn in slot (0 to 4, slot 1 the
 * weapon) and adding attack, defence and max HP; type 1 is a potion, restoring hp points of HP
 * (slot 0) or of MP (slot 1).
 */
public final class Item {

	/**
	 * [type][id], filled by GameData.
	 */
	public static Item[][] table;

	public int type;

	public int id;

	public String name;

	public int slot;

	public int attack;

	public int defence;

	public int hp;

	public static Item get(short type, short id) {
		return table[type][id];
	}

	public String getName() {
		return name;
	}
}
