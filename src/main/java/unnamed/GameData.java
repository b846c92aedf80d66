package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's global data, read once at start, and the actor records of the loaded map.
 * <p>
 * /bin/data.bin (load): int imageCount (images of map.bin), int animationCount and int
 * animationImageCount (animation.bin), int menuAnimationCount and int menuImageCount (res.bin).
 * <p>
 * /bin/text.bin (loadStrings): short itemTypeCount, then per type short n and n item names; short
 * questCount, then per quest UTF title, description, accept text, complete text; short
 * choiceCount, then per choice UTF question and short n with n UTF options.
 * <p>
 * /bin/table.bin (loadTables): short classCount and the class ids; short mapCount, then per map
 * short n and n animation ids; short styleCount, then per style short colour and short font;
 * per choice (as many as text.bin has) short n and n shorts of signs (char index, kind, argument);
 * per quest byte type and shorts reward1Type, reward1Value, reward2Type, reward2Value, itemId,
 * itemCount, equipId, equipCount (Short.MIN_VALUE for none); short boardCount, then per board
 * short n and n quest ids; per item type and item (as text.bin has them) shorts slot, attack,
 * defence, hp; short avatarAnimation, short weaponAnimation, int flags; short n and n shorts of
 * gate coordinates (NpcActor.gateCoords).
 * <p>
 * /bin/actor.bin (loadMap): byte mapCount, mapCount + 1 ints (record offsets counted from the
 * first record), then per map short actorCount and per actor short n and its n record slots.
 */
public final class GameData {

	private static GameData instance;

	public static int imageCount;

	public static int animationCount;

	public static ImageResource[] images;

	public static Animation[] animations;

	public static ImageResource[] menuImages;

	public static Animation[] menuAnimations;

	public static short[] classIds;

	public static short[][] mapAnimationIds;

	public static short[][] textStyles;

	public static String[] choiceQuestions;

	public static short[][] choiceSigns;

	public static String[][] choiceOptions;

	/**
	 * The option chosen last for each choice set, read by the scripts.
	 */
	public static int[] choiceAnswers;

	public static short avatarAnimation;

	public static int weaponAnimation;

	public static int flags;

	public static int actorCount;

	public static short[] actorData;

	public static int[] actorOffsets;

	public static int pathCount;

	public static int[] pathLengths;

	public static int[] pathActorCounts;

	public static short[][] pathActors;

	/**
	 * [path][actor][step * 2] pixel positions, x then y.
	 */
	public static short[][][] pathPositions;

	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	/**
	 * Sizes the image and animation pools from the counts of /bin/data.bin.
	 */
	public void load() {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/data.bin");
		try {
			imageCount = in.readInt();
			animationCount = in.readInt();
			images = new ImageResource[in.readInt()];
			animations = new Animation[animationCount];
			menuAnimations = new Animation[in.readInt()];
			menuImages = new ImageResource[in.readInt()];
			MapData.images = new ImageResource[imageCount];
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * Reads item names, quest texts and choice texts from /bin/text.bin.
	 */
	public static void loadStrings() {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/text.bin");
		try {
			Item.table = new Item[in.readShort()][];
			for (int t = 0; t < Item.table.length; t++) {
				Item.table[t] = new Item[in.readShort()];
				for (int i = 0; i < Item.table[t].length; i++) {
					Item.table[t][i] = new Item();
					Item.table[t][i].type = t;
					Item.table[t][i].id = i;
					Item.table[t][i].name = in.readUTF();
				}
			}
			Quest.quests = new Quest[in.readShort()];
			for (int i = 0; i < Quest.quests.length; i++) {
				Quest quest = Quest.quests[i] = new Quest();
				quest.title = in.readUTF();
				quest.description = in.readUTF();
				quest.acceptText = in.readUTF();
				quest.completeText = in.readUTF();
			}
			int n = in.readShort();
			choiceQuestions = new String[n];
			choiceOptions = new String[n][];
			choiceAnswers = new int[n];
			for (int i = 0; i < n; i++) {
				choiceQuestions[i] = in.readUTF();
				choiceOptions[i] = new String[in.readShort()];
				for (int j = 0; j < choiceOptions[i].length; j++) {
					choiceOptions[i][j] = in.readUTF();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * Reads the number tables from /bin/table.bin. Runs after loadStrings, whose counts it uses.
	 */
	public static void loadTables() {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/table.bin");
		try {
			classIds = readShorts(in);
			mapAnimationIds = new short[in.readShort()][];
			for (int i = 0; i < mapAnimationIds.length; i++) {
				mapAnimationIds[i] = readShorts(in);
			}
			textStyles = new short[in.readShort()][2];
			for (int i = 0; i < textStyles.length; i++) {
				textStyles[i][0] = in.readShort();
				textStyles[i][1] = in.readShort();
			}
			choiceSigns = new short[choiceQuestions.length][];
			for (int i = 0; i < choiceSigns.length; i++) {
				choiceSigns[i] = readShorts(in);
			}
			for (int i = 0; i < Quest.quests.length; i++) {
				Quest quest = Quest.quests[i];
				quest.type = in.readByte();
				quest.reward1Type = in.readShort();
				quest.reward1Value = in.readShort();
				quest.reward2Type = in.readShort();
				quest.reward2Value = in.readShort();
				quest.itemId = in.readShort();
				quest.itemCount = in.readShort();
				quest.equipId = in.readShort();
				quest.equipCount = in.readShort();
			}
			QuestBoard.boards = new QuestBoard[in.readShort()];
			for (int i = 0; i < QuestBoard.boards.length; i++) {
				QuestBoard board = QuestBoard.boards[i] = new QuestBoard();
				board.questIds = readShorts(in);
				board.count = board.questIds.length;
			}
			for (int t = 0; t < Item.table.length; t++) {
				for (int i = 0; i < Item.table[t].length; i++) {
					Item item = Item.table[t][i];
					item.slot = in.readShort();
					item.attack = in.readShort();
					item.defence = in.readShort();
					item.hp = in.readShort();
				}
			}
			avatarAnimation = in.readShort();
			weaponAnimation = in.readShort();
			flags = in.readInt();
			NpcActor.gateCoords = readShorts(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * Reads a short count and that many shorts.
	 */
	static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/**
	 * Reads the actor records of map from /bin/actor.bin and sizes actorIndexMap and
	 * actorZoneMasks for them.
	 */
	public void loadMap(int map) {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/actor.bin");
		try {
			ResourceManager.skipToMap(in, map);
			actorCount = in.readShort();
			actorOffsets = new int[actorCount];
			short[][] records = new short[actorCount][];
			int total = 0;
			for (int i = 0; i < actorCount; i++) {
				records[i] = readShorts(in);
				actorOffsets[i] = total;
				total += records[i].length;
			}
			actorData = new short[total];
			for (int i = 0; i < actorCount; i++) {
				System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
		GameCanvasMain.actorIndexMap = new short[actorCount];
		GameCanvasMain.actorZoneMasks = new long[actorCount];
	}
}
