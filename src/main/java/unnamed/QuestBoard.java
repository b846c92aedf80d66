package unnamed;

/**
 * A board of quests an NPC offers; scripts open the board GameCanvasMain.boardNumber (from 1).
 */
public final class QuestBoard {

	public static QuestBoard[] boards;

	public short[] questIds;

	public int count;
}
