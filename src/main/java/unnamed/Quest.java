package unnamed;

/**
 * A quest of the global tables. status: 0 not taken, 1 taken, 99 done with the reward pending,
 * 100 rewarded. Reward types are Hero stats indexes; Short.MIN_VALUE marks an unused reward.
 */
public final class Quest {

	public static Quest[] quests;

	public byte type;

	public String title;

	public String description;

	public String acceptText;

	public String completeText;

	public int status;

	public short reward1Type;

	public short reward1Value;

	public short reward2Type;

	public short reward2Value;

	public short itemId;

	public short itemCount;

	public short equipId;

	public short equipCount;
}
