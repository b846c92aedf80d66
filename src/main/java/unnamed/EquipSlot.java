package unnamed;

/**
 * One piece of equipment the hero owns, with its level.
 */
public final class EquipSlot {

	public Item item;

	public int level;

	public EquipSlot(Item item, int level) {
		this.item = item;
		this.level = level;
	}
}
