package unnamed;

import java.io.DataInputStream;

/**
 * The map's event scripts. A talk starts the script of an event on screen 16; update runs its
 * commands until one hands over to another screen (dialog 15, choice 18, quest board 14, camera
 * pan 17, path scene 19, play 4 while actors move or act, challenge 28), which comes back to 16
 * when it is done, or until the script ends and play goes on on screen 4.
 * <p>
 * A script is a list of shorts: an opcode and its arguments (count in ARGS).
 * 0 end; 1 dialog mode, actor, subtype, portrait action (-1 none), text row; 2 choice set;
 * 3 jump to arg 2 when choice set arg 0 was answered arg 1; 4 jump; 5 camera pan to pixel x, y
 * at speed (1/256 pixel per tick); 6 path scene path, camera actor; 7 move actor to pixel x, y;
 * 8 actor plays action once; 9 quest board (from 1); 10 quest done (status 1 becomes 99);
 * 11 hint ticker on (1) or off (0) from hint arg 1; 12 countdown of ms; 13 timer slot, actor, ms;
 * 14 jump when a timer ran out; 15 set variable to value; 16 jump to arg 2 when variable arg 0
 * equals arg 1; 17 lock the pause and bag keys (1) or free them (0); 18 fade scene; 19 map page
 * in place of the world for arg 0 frames; 20 save; 21 go to map, pixel x, y, direction and go on there;
 * 22 challenge question.
 * <p>
 * /bin/script.bin: byte mapCount, mapCount + 1 ints (offsets counted from the first record), then
 * per map short eventCount and the script index of each event; short scriptCount and per script
 * short n and its n shorts; short textCount and per text UTF text, short n and n shorts of signs
 * (char index, kind, argument). /bin/vars.bin: short n and n bytes, the type of each variable
 * (type 2 is reset on map entry).
 */
public final class Script {

	private static final int[] ARGS = { 0, 5, 1, 3, 1, 3, 2, 3, 2, 1, 1, 2, 1, 3, 1, 2, 3, 1, 0,
			1, 0, 4, 0 };

	public static int[] variables;

	public static byte[] variableTypes;

	public static short[] events;

	public static short[][] scripts;

	public static String[] dialogTexts;

	public static short[][] dialogSigns;

	/**
	 * Whether a script has run on screen 16 since that screen was entered.
	 */
	public static boolean active;

	/**
	 * Actors still moving or acting for the script.
	 */
	public static int moveCount;

	public static int runCount;

	/**
	 * The running script, or null.
	 */
	public static Script current;

	/**
	 * Set once the command that handed play over has been issued; the canvas returns to screen
	 * 16 when its moves or actions have ended.
	 */
	public boolean done;

	private short[] code;

	private int pc;

	/**
	 * Frames left of a wait.
	 */
	private int wait;

	/**
	 * Reads the variable types and clears the variables.
	 */
	public static void init() {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/vars.bin");
		try {
			variableTypes = new byte[in.readShort()];
			in.readFully(variableTypes);
		} catch (Exception e) {
			e.printStackTrace();
			variableTypes = new byte[0];
		} finally {
			ResourceManager.close(in);
		}
		variables = new int[variableTypes.length];
	}

	/**
	 * Reads the events, scripts and dialog texts of map.
	 */
	public static void load(int map) {
		DataInputStream in = ResourceManager.getInstance().openData("/bin/script.bin");
		try {
			ResourceManager.skipToMap(in, map);
			events = GameData.readShorts(in);
			scripts = new short[in.readShort()][];
			for (int i = 0; i < scripts.length; i++) {
				scripts[i] = GameData.readShorts(in);
			}
			dialogTexts = new String[in.readShort()];
			dialogSigns = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++) {
				dialogTexts[i] = in.readUTF();
				dialogSigns[i] = GameData.readShorts(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceManager.close(in);
		}
	}

	/**
	 * Runs the script of event on screen 16. An event without a script does nothing.
	 */
	public static void start(int event, Actor speaker) {
		if (events == null || event < 0 || event >= events.length) {
			NpcActor.blocked = false;
			return;
		}
		current = new Script();
		current.code = scripts[events[event]];
		GameCanvasMain.setScreen(16);
	}

	public static Actor getActor(int id) {
		return GameCanvasMain.getActor(id);
	}

	/**
	 * Runs commands until one hands over to another screen or the script ends.
	 */
	public static void update() {
		active = true;
		while (GameCanvasMain.screenId == 16) {
			if (current == null) {
				finish();
				return;
			}
			if (current.step()) {
				return;
			}
		}
	}

	/**
	 * Ends the running script: play goes on on screen 4.
	 */
	private static void finish() {
		current = null;
		NpcActor.blocked = false;
		GameCanvasMain.showMapPage = false;
		GameCanvasMain.setScreen(4);
		Hero.setMode(0);
	}

	/**
	 * Runs one command. Returns true when the script waits for the next frame.
	 */
	private boolean step() {
		if (wait > 0) {
			if (--wait == 0) {
				GameCanvasMain.showMapPage = false;
			}
			return true;
		}
		if (pc >= code.length || code[pc] == 0) {
			finish();
			return true;
		}
		int op = code[pc];
		int arg0 = pc + 1 < code.length ? code[pc + 1] : 0;
		int arg1 = pc + 2 < code.length ? code[pc + 2] : 0;
		int arg2 = pc + 3 < code.length ? code[pc + 3] : 0;
		pc += 1 + ARGS[op];
		switch (op) {
		case 1:
			GameCanvasMain.dialogMode = (short) arg0;
			GameCanvasMain.dialogActorId = (short) arg1;
			GameCanvasMain.dialogSubtype = (short) arg2;
			GameCanvasMain.dialogAvatarAction = code[pc - 2];
			GameCanvasMain.dialogRowIndex = code[pc - 1];
			GameCanvasMain.setScreen(15);
			break;
		case 2:
			GameCanvasMain.dialogSetId = (byte) arg0;
			GameCanvasMain.setScreen(18);
			break;
		case 3:
			if (GameData.choiceAnswers[arg0] == arg1) {
				pc = arg2;
			}
			break;
		case 4:
			pc = arg0;
			break;
		case 5:
			GameCanvasMain.targetX = arg0 << 8;
			GameCanvasMain.targetY = arg1 << 8;
			GameCanvasMain.cameraSpeed = arg2;
			GameCanvasMain.setScreen(17);
			break;
		case 6:
			GameCanvasMain.selectedPath = arg0;
			GameCanvasMain.pathCameraActor = arg1;
			GameCanvasMain.cameraTarget = getActor(arg1);
			GameCanvasMain.setScreen(19);
			break;
		case 7: {
			Actor actor = getActor(arg0);
			actor.moveX = arg1;
			actor.moveY = arg2;
			actor.scriptMoving = true;
			moveCount++;
			handOver(7);
			break;
		}
		case 8: {
			Actor actor = getActor(arg0);
			actor.changeAction(arg1, -1, true);
			actor.scriptRunning = true;
			runCount++;
			handOver(8);
			break;
		}
		case 9:
			GameCanvasMain.boardNumber = arg0;
			GameCanvasMain.setScreen(14);
			break;
		case 10:
			if (Quest.quests[arg0].status == 1) {
				Quest.quests[arg0].status = 99;
			}
			break;
		case 11:
			GameCanvasMain.showHint = arg0 != 0;
			Texts.hintIndex = arg1;
			break;
		case 12:
			GameCanvasMain.scrollTimer = arg0;
			GameCanvasMain.countdownRunning = true;
			break;
		case 13:
			NpcActor.timers[arg0] = arg2;
			NpcActor.timerOwners[arg0] = getActor(arg1);
			NpcActor.timersVisible = true;
			NpcActor.timerExpired = false;
			break;
		case 14:
			if (NpcActor.timerExpired) {
				pc = arg0;
			}
			break;
		case 15:
			variables[arg0] = arg1;
			break;
		case 16:
			if (variables[arg0] == arg1) {
				pc = arg2;
			}
			break;
		case 17:
			GameCanvasMain.actionLocked = arg0 != 0;
			break;
		case 18:
			GameCanvasMain.fadeActive = true;
			Ui.startFade(1, 1);
			break;
		case 19:
			GameCanvasMain.showMapPage = true;
			wait = arg0;
			return true;
		case 20:
			GameCanvasMain.saveGame();
			break;
		case 21:
			GameCanvasMain.enterMap(arg0, arg1, arg2, code[pc - 1], true);
			break;
		case 22:
			GameCanvasMain.setScreen(28);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Lets the world run on screen 4 while actors move or act, unless the next command starts
	 * another one of the same kind; the canvas comes back to 16 once they are done.
	 */
	private void handOver(int op) {
		done = pc >= code.length || code[pc] != op;
		if (done) {
			GameCanvasMain.setScreen(4);
		}
	}

	/**
	 * Counts the actors still acting for the script. Returns whether any is.
	 */
	public static boolean runStep() {
		return (runCount = count(false)) > 0;
	}

	/**
	 * Counts the actors still moving for the script. Returns whether any is.
	 */
	public static boolean moveStep() {
		return (moveCount = count(true)) > 0;
	}

	/**
	 * The active actors moving (moving) or acting for the script.
	 */
	private static int count(boolean moving) {
		int n = 0;
		for (int i = GameCanvasMain.actorListHead; i >= 0; i = GameCanvasMain.actorNextIndex[i]) {
			Actor actor = GameCanvasMain.actors[i];
			if (moving ? actor.scriptMoving : actor.scriptRunning) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Gives a quest's rewards: stat rewards add to the hero (max HP, max MP, attack and defence
	 * to its base values, experience through levelling), items and equipment go to the bag.
	 */
	public static void giveReward(int questId) {
		Quest quest = Quest.quests[questId];
		Hero hero = GameCanvasMain.player;
		reward(hero, quest.reward1Type, quest.reward1Value);
		reward(hero, quest.reward2Type, quest.reward2Value);
		if (quest.itemId != Short.MIN_VALUE) {
			Bag.add(1, quest.itemId, quest.itemCount);
		}
		if (quest.equipId != Short.MIN_VALUE) {
			Bag.add(0, quest.equipId, quest.equipCount);
		}
		Bag.refresh();
	}

	private static void reward(Hero hero, int type, int value) {
		if (type == Short.MIN_VALUE) {
			return;
		}
		if (type == 35) {
			hero.gainExperience(value);
		} else if (type == 1 || type == 3 || type == 4 || type == 5) {
			hero.attributes[type] += value;
		} else {
			hero.stats[type] += value;
		}
	}

	/**
	 * The ids of the quests taken and not yet rewarded (status 1 or 99).
	 */
	public static int[] getActiveQuests() {
		int n = 0;
		for (int i = 0; i < Quest.quests.length; i++) {
			if (Quest.quests[i].status == 1 || Quest.quests[i].status == 99) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 0; i < Quest.quests.length; i++) {
			if (Quest.quests[i].status == 1 || Quest.quests[i].status == 99) {
				ids[n++] = i;
			}
		}
		return ids;
	}
}
