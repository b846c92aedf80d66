import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder art into src/main/resources, in the formats the
 * loaders document (GameData, AnimationLoader, Animation, ImageResource, Script, MapRenderer,
 * Bootstrap, and the canvas for map.bin and help_about.bin). Run by hand from the project's root:
 * java tools/MakeData.java
 * <p>
 * Art is one-colour rectangles, a colour per kind; the music is a silent MIDI track.
 */
public class MakeData {

	static final String OUT = "src/main/resources";

	static final int HERO = 0xFF2060E0, ENEMY = 0xFFD02020, NPC = 0xFF20B040, GATE = 0xFFA040E0,
			WEAPON = 0xFFF0D020, AVATAR = 0xFFF09060, PLAIN = 0xFF40C0C0;

	public static void main(String[] args) throws IOException {
		new File(OUT + "/bin").mkdirs();
		new File(OUT + "/img").mkdirs();
		new File(OUT + "/music").mkdirs();
		images();
		helpAbout();
		write("/bin/level.bin", levels());
		write("/bin/vars.bin", vars());
		Bytes animations = animations(new Anim[] { actor(HERO), actor(ENEMY), actor(NPC),
				actor(GATE), weapon(), avatar(), actor(PLAIN) });
		write("/bin/animation.bin", animations);
		write("/bin/res.bin", animations(new Anim[] { menuBox(0xFF303060), menuBox(0xFF604020) }));
		write("/bin/text.bin", texts());
		write("/bin/table.bin", tables());
		write("/bin/data.bin", new Bytes().i(2).i(7).i(7).i(2).i(2));
		Map[] maps = maps();
		write("/bin/map.bin", mapFile(maps));
		write("/bin/actor.bin", perMap(maps, 0));
		write("/bin/script.bin", perMap(maps, 1));
		write("/bin/scene.bin", perMap(maps, 2));
		silentMidi();
	}

	// ---------------------------------------------------------------- placeholder images

	static void images() throws IOException {
		png("logo_1", 140, 60, 0xFF3050C0);
		png("logo_2", 140, 60, 0xFFC05030);
		png("logo_3", 140, 60, 0xFF30A050);
		png("f1", 200, 220, 0xFF402810);
		png("f2", 150, 7 * 23, 0xFF905020);
		png("f3", 14, 16, 0xFFFFE060);
		for (String s : new String[] { "001", "002", "003", "ui" }) {
			png(s, 40, 40, 0xFF506070);
		}
		png("border", 8, 8, 0xFFC09050);
		png("borderTop", 240, 8, 0xFFC09050);
		png("borderBtm", 240, 8, 0xFFC09050);
		png("loading1", 100, 4 * 66, HERO);
		png("loading2", 42, 4 * 48, ENEMY);
		png("ScrollGem", 12, 12, 0xFF40E0E0);
		png("g1", 240, 170, 0xFF203050);
		png("g2", 240, 170, 0xFF502030);
		png("s_s", 200, 30, 0xFFB08030);
		png("pause", 120, 60, 0xFF606060);
		png("ci", 160, 100, 0xFF705030);
		png("sw", 200, 100, 0xFF600000);
		png("yinyue", 160, 60, 0xFF305080);
		png("kaiqiyinyue", 160, 16, 0xFF4070A0);
		png("jianyi", 160, 16, 0xFF4070A0);
		png("shifou", 41, 18, 0xFF80A040);
		png("HintIcon", 60, 14, 0xFF406080);
		png("xuecao", 150, 56, 0xFF303030);
		png("yb", 100, 12, 0xFF505050);
		png("dou", 12, 12, 0xFF40E0E0);
		png("texiao", 45, 15, 0xFFFFFFFF);
		png("hong", 80, 8, 0xFFE02020);
		png("lve", 80, 4, 0xFF20C0E0);
		png("lvnum", 100, 12, 0xFFFFFFFF);
		png("smallnum", 160, 14, 0xFFE0E0E0);
		png("MNumImg", 100, 14, 0xFFFFD060);
	}

	static byte[] pngBytes(int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * A strip of one-colour tiles, one colour per tile.
	 */
	static byte[] tileStrip(int[] colors) throws IOException {
		BufferedImage img = new BufferedImage(16 * colors.length, 16, BufferedImage.TYPE_INT_ARGB);
		for (int t = 0; t < colors.length; t++) {
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					img.setRGB(t * 16 + x, y, colors[t]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void png(String name, int w, int h, int argb) throws IOException {
		try (FileOutputStream out = new FileOutputStream(OUT + "/img/" + name + ".png")) {
			out.write(pngBytes(w, h, argb));
		}
	}

	// ---------------------------------------------------------------- texts and tables

	static void helpAbout() throws IOException {
		Bytes b = new Bytes();
		b.i(1).utf("Hướng dẫn chơi||Di chuyển: phím mũi tên hoặc phím 2, 4, 6, 8. Giữ phím để đi liên tục.|"
				+ "Tấn công: phím 5 hoặc phím giữa. Đứng trước nhân vật và nhấn phím 5 để nói chuyện.|"
				+ "Phím mềm trái: menu tạm dừng. Phím mềm phải: túi đồ.|"
				+ "Phím 1, 3, 7: dùng nhanh thuốc hồi máu nhỏ, thuốc hồi máu lớn và thuốc pháp lực.|"
				+ "Phím 9: bật hoặc tắt bản đồ nhỏ.||"
				+ "Mỗi quái vật bị hạ cho kinh nghiệm và một viên ngọc. Đủ kinh nghiệm thì lên cấp: "
				+ "sinh mạng, công kích và phòng ngự đều tăng. Đủ 12 viên ngọc thì vũ khí lên một cấp.||"
				+ "Nhận nhiệm vụ ở bảng nhiệm vụ của các nhân vật trong làng, hoàn thành để nhận thưởng. "
				+ "Đi qua cổng dịch chuyển để đến vùng đất mới.");
		b.i(1).utf("Giới thiệu||Trò chơi nhập vai hành động.|"
				+ "Bạn vào vai chàng trai trẻ Tam Thán, cầm Thần cung đi khắp nhân gian tìm chân tướng.||"
				+ "Phiên bản 1.0|Chúc bạn chơi vui vẻ!");
		write("/bin/help_about.bin", b);
	}

	/**
	 * Per level: max HP, max MP, attack, defence, experience for the next level.
	 */
	static Bytes levels() throws IOException {
		Bytes b = new Bytes().s(30);
		for (int l = 1; l <= 30; l++) {
			b.s(100 + 20 * (l - 1)).s(50 + 5 * (l - 1)).s(10 + 3 * (l - 1)).s(5 + 2 * (l - 1)).s(50 * l);
		}
		return b;
	}

	static Bytes vars() throws IOException {
		return new Bytes().s(4).b(0).b(1).b(2).b(2);
	}

	static final String[] SLOT_NAMES = { "Áo", "Cung", "Nhẫn", "Giày", "Ngọc bội" };

	/**
	 * The slot of equipment id: 0-9 armour, 10-29 bows, 30-35 boots, 36-40 rings, 41-44 jade.
	 */
	static int slotOf(int id) {
		return id < 10 ? 0 : id < 30 ? 1 : id < 36 ? 3 : id < 41 ? 2 : 4;
	}

	static final String[] POTIONS = { "Thuốc hồi máu nhỏ", "Thuốc hồi máu lớn", "Thuốc pháp lực" };

	static Bytes texts() throws IOException {
		Bytes b = new Bytes().s(2).s(45);
		for (int id = 0; id < 45; id++) {
			b.utf(SLOT_NAMES[slotOf(id)] + " " + (id + 1));
		}
		b.s(3);
		for (String p : POTIONS) {
			b.utf(p);
		}
		b.s(3);
		b.utf("Diệt yêu quái").utf("Hạ những yêu quái ngoài làng.").utf("Hãy hạ yêu quái rồi quay lại!")
				.utf("Làm tốt lắm, đây là phần thưởng.");
		b.utf("Tìm đường").utf("Hỏi trưởng làng đường đi.").utf("Hãy hỏi trưởng làng.")
				.utf("Cảm ơn, đây là phần thưởng.");
		b.utf("Luyện tập").utf("Luyện tập với hình nộm.").utf("Hãy luyện tập chăm chỉ.")
				.utf("Tốt lắm!");
		b.s(2);
		b.utf("Bạn có muốn nghe chuyện về Thần cung không?").s(3).utf("Có").utf("Không").utf("Để sau");
		b.utf("Ngươi muốn đi đâu?").s(4).utf("Khiêu chiến").utf("Thành Giao").utf("Hồi ức")
				.utf("Đếm ngược");
		return b;
	}

	static Bytes tables() throws IOException {
		Bytes b = new Bytes();
		// class ids: 0 hero, 1 talker (4), 2 enemy (100), 3 gate (3), 4 plain actor (1)
		b.s(5).s(0).s(4).s(100).s(3).s(1);
		b.s(21);
		for (int m = 0; m < 21; m++) {
			b.s(7).s(0).s(1).s(2).s(3).s(4).s(5).s(6);
		}
		b.s(3).s(0).s(0).s(3).s(1).s(1).s(2);
		// choice signs: set 0 shows "Thần cung" in style 1 from char 27 and resets at 36
		b.s(6).s(27).s(2).s(1).s(36).s(3).s(0);
		b.s(0);
		// quests: type, reward1 type/value, reward2 type/value, item id/count, equip id/count
		b.b(0).s(35).s(60).s(14).s(200).s(0).s(2).s(37).s(1);
		b.b(1).s(4).s(2).s(Short.MIN_VALUE).s(0).s(Short.MIN_VALUE).s(0).s(Short.MIN_VALUE).s(0);
		b.b(1).s(5).s(1).s(1).s(20).s(Short.MIN_VALUE).s(0).s(Short.MIN_VALUE).s(0);
		b.s(1).s(3).s(0).s(1).s(2);
		for (int id = 0; id < 45; id++) {
			int slot = slotOf(id);
			b.s(slot).s(slot == 1 ? 8 + id % 10 : 1).s(slot == 0 ? 4 + id % 5 : 1).s(slot == 0 ? 20 : 0);
		}
		b.s(0).s(0).s(0).s(50);
		b.s(0).s(0).s(0).s(150);
		b.s(1).s(0).s(0).s(50);
		b.s(5).s(4).i(0);
		// gate coordinates (tiles): gate 0 leads to map 3, gate 1 to map 4
		b.s(4).s(4).s(4).s(4).s(4);
		return b;
	}

	// ---------------------------------------------------------------- animations

	/**
	 * An animation: its image (w x h, one colour) and its actions, each frame eight shorts.
	 */
	static class Anim {
		int w, h, color;
		List<List<int[]>> actions = new ArrayList<>();

		Anim(int w, int h, int color) {
			this.w = w;
			this.h = h;
			this.color = color;
		}

		/**
		 * Adds an action of frames {clipW, clipH, offX, offY, ticks}, each cut from the image's
		 * top left.
		 */
		Anim action(int[]... frames) {
			List<int[]> list = new ArrayList<>();
			for (int[] f : frames) {
				list.add(new int[] { 0, 0, 0, f[0], f[1], f[2], f[3], f[4] });
			}
			actions.add(list);
			return this;
		}
	}

	/**
	 * A standing figure, feet at the actor's position: 0 stand, 1 walk (bobbing), 2 attack
	 * (wider), 3 hit.
	 */
	static Anim actor(int color) {
		return new Anim(36, 32, color).action(new int[] { 20, 30, -10, -30, 10 })
				.action(new int[] { 20, 30, -10, -30, 3 }, new int[] { 20, 28, -10, -28, 3 })
				.action(new int[] { 24, 30, -12, -30, 2 }, new int[] { 36, 30, -10, -30, 3 },
						new int[] { 24, 30, -12, -30, 2 })
				.action(new int[] { 18, 26, -9, -26, 4 });
	}

	/**
	 * The weapon portrait: a pose per level, growing with it.
	 */
	static Anim weapon() {
		Anim a = new Anim(26, 26, WEAPON);
		for (int level = 0; level < 12; level++) {
			int s = 12 + Math.min(level, 14);
			a.action(new int[] { s, s, -s / 2, 0, 4 });
		}
		return a;
	}

	/**
	 * The dialog portrait: three expressions of different heights.
	 */
	static Anim avatar() {
		return new Anim(48, 64, AVATAR).action(new int[] { 48, 64, -24, -64, 10 })
				.action(new int[] { 48, 56, -24, -56, 10 }).action(new int[] { 48, 48, -24, -48, 10 });
	}

	/**
	 * The main menu's opening: a box growing over ten frames, then standing.
	 */
	static Anim menuBox(int color) {
		Anim a = new Anim(220, 300, color);
		int[][] grow = new int[10][];
		for (int i = 0; i < 10; i++) {
			int w = 22 * (i + 1), h = 30 * (i + 1);
			grow[i] = new int[] { w, h, -w / 2, -h / 2, 2 };
		}
		return a.action(grow).action(new int[] { 220, 300, -110, -150, 10 });
	}

	/**
	 * Animation i uses image i of the file.
	 */
	static Bytes animations(Anim[] anims) throws IOException {
		List<Bytes> records = new ArrayList<>();
		for (int i = 0; i < anims.length; i++) {
			Bytes r = new Bytes().s(1).s(i).s(anims[i].actions.size());
			for (List<int[]> action : anims[i].actions) {
				r.s(action.size());
				for (int[] f : action) {
					f[0] = i;
					for (int v : f) {
						r.s(v);
					}
				}
			}
			records.add(r);
		}
		List<Bytes> images = new ArrayList<>();
		for (Anim a : anims) {
			images.add(image(pngBytes(a.w, a.h, a.color)));
		}
		return table(records, true).append(table(images, true));
	}

	static Bytes image(byte[] png) throws IOException {
		return new Bytes().i(png.length).raw(png);
	}

	/**
	 * A count (int or byte), count + 1 int offsets counted from the first record, the records.
	 */
	static Bytes table(List<Bytes> records, boolean intCount) throws IOException {
		Bytes b = new Bytes();
		if (intCount) {
			b.i(records.size());
		} else {
			b.b(records.size());
		}
		int pos = 0;
		for (Bytes r : records) {
			b.i(pos);
			pos += r.size();
		}
		b.i(pos);
		for (Bytes r : records) {
			b.append(r);
		}
		return b;
	}

	// ---------------------------------------------------------------- maps

	/**
	 * A map: size in tiles, layers and flags, its actor records, script data and path scenes.
	 */
	static class Map {
		int cols, rows;
		byte[] back, front, flags;
		List<int[]> actors = new ArrayList<>();
		Bytes script = new Bytes().s(0).s(0).s(0);
		Bytes scenes = new Bytes().s(0);

		Map(int cols, int rows) throws IOException {
			this.cols = cols;
			this.rows = rows;
			back = new byte[cols * rows];
			front = new byte[cols * rows];
			flags = new byte[cols * rows];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					boolean edge = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
					set(c, r, edge);
				}
			}
		}

		void set(int c, int r, boolean wall) {
			back[r * cols + c] = (byte) (wall ? 2 : 1);
			flags[r * cols + c] = (byte) (wall ? 1 : 0);
		}

		void wall(int c0, int r0, int c1, int r1) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					set(c, r, true);
				}
			}
		}

		/**
		 * Adds a record: class index, animation, flags, x, y (pixels), HP, attack, defence and
		 * the class's value. Activation bounds are 48 pixels around the spot.
		 */
		int actor(int cls, int anim, int flags, int x, int y, int hp, int atk, int def, int value) {
			actors.add(new int[] { cls, anim, flags, 0, 1, hp, atk, 0, x, y, x - 48, y - 48, x + 48,
					y + 48, def, value });
			return actors.size() - 1;
		}
	}

	static Map[] maps() throws IOException {
		Map[] maps = new Map[21];
		for (int m = 0; m < 21; m++) {
			maps[m] = new Map(m == 0 ? 110 : m == 2 ? 30 : m == 3 || m == 4 ? 30 : 16, m == 0 ? 30
					: m == 2 ? 25 : m == 3 || m == 4 ? 30 : 20);
			maps[m].actor(0, 0, 4 | 8, 120, 150, 0, 0, 0, 0);
		}
		Map m0 = maps[0];
		m0.actors.get(0)[8] = 120;
		m0.actors.get(0)[9] = 300;
		m0.wall(20, 5, 24, 12);
		m0.wall(40, 18, 46, 22);
		m0.wall(70, 3, 72, 20);
		for (int c = 30; c < 36; c++) {
			m0.front[10 * m0.cols + c] = 1;
		}
		m0.actor(1, 2, 4 | 8 | 0x10, 200, 300, 0, 0, 0, 0);
		m0.actor(1, 2, 4 | 8, 240, 250, 0, 0, 0, 1);
		m0.actor(2, 1, 8, 500, 300, 30, 12, 2, 20);
		m0.actor(2, 1, 8, 700, 220, 30, 12, 2, 20);
		m0.actor(2, 1, 8, 900, 360, 60, 18, 4, 40);
		m0.actor(3, 3, 4 | 8, 1680, 200, 0, 0, 0, 0);
		int messenger = m0.actor(4, 6, 8, 320, 120, 0, 0, 0, 0);
		m0.script = map0Script();
		Bytes path = new Bytes().s(1).s(40).s(1).s(messenger);
		for (int i = 0; i < 40; i++) {
			path.s(320 + 4 * i).s(120 + (i < 20 ? 2 * i : 80 - 2 * i));
		}
		m0.scenes = path;
		maps[2].actors.get(0)[8] = 344;
		maps[2].actors.get(0)[9] = 216;
		maps[2].script = new Bytes().s(0).s(0).s(1).utf("Đây là Thành Giao.").s(0);
		maps[3].actor(3, 3, 4 | 8, 400, 400, 0, 0, 0, 1);
		maps[3].actor(2, 1, 8, 300, 250, 80, 25, 6, 60);
		maps[4].actor(3, 3, 4 | 8, 400, 400, 0, 0, 0, 0);
		maps[4].actor(2, 1, 8, 250, 300, 80, 25, 6, 60);
		return maps;
	}

	/**
	 * The scripts of map 0. Event 0 (the first NPC) shows the dialog modes, a choice that
	 * branches, a camera pan, a path scene, a move and an action, the quest board, quest
	 * completion, variables, the map page and a save. Event 1 (the second NPC) offers the
	 * challenge question, a map change that goes on on map 2 (with a timer over the hero there), a
	 * fade scene and a countdown.
	 */
	static Bytes map0Script() throws IOException {
		int[] s0 = { 11, 1, 0, // hint ticker from hint 0
				1, 0, 1, 0, 0, 0, // dialog at the bottom, NPC speaks, portrait action 0, text 0
				1, 1, 0, 0, -1, 1, // centred dialog, text 1
				2, 0, // choice set 0
				3, 0, 1, 63, // "Không": jump to the short goodbye
				5, 600, 300, 1280, // pan away
				5, 200, 300, 1280, // and back
				6, 0, 7, // path scene 0, the camera on the messenger
				7, 1, 230, 300, // the NPC steps aside
				8, 1, 2, // and raises its bow
				9, 1, // quest board 1
				10, 0, // quest 0 done, if it was taken
				15, 2, 1, // variable 2 (reset on map entry) = 1
				14, 59, // skip the rest once a timer has run out
				17, 0, // pause and bag keys free
				19, 40, // the map page for 2 seconds
				20, // save
				1, 2, 1, 0, -1, 2, // a line that confirms itself
				11, 1, 9, // 59: the last hint, which ends the ticker
				0,
				1, 0, 1, 1, 1, 3, // 63: goodbye, portrait on the right
				0 };
		int[] s1 = { 2, 1, // where to?
				3, 1, 0, 19, 3, 1, 1, 21, 3, 1, 2, 37, 3, 1, 3, 39, 0,
				22, 0, // 19: the challenge question
				21, 2, 344, 216, 0, // 21: to map 2, where the script goes on
				1, 0, 0, 0, -1, 0, // with map 2's text 0
				13, 0, 0, 10000, 0, // and a 10 s timer over the hero
				18, 0, // 37: fade scene
				12, 30000, 0 }; // 39: a 30-second countdown
		Bytes b = new Bytes().s(2).s(0).s(1).s(2);
		b.s(s0.length);
		for (int v : s0) {
			b.s(v);
		}
		b.s(s1.length);
		for (int v : s1) {
			b.s(v);
		}
		b.s(4);
		b.utf("Chào người trẻ tuổi! Ta nghe nói ngươi mơ thấy Thần cung.")
				.s(6).s(0).s(1).s(2).s(14).s(2).s(1);
		b.utf("Con đường phía trước đầy hiểm nguy, hãy cẩn thận.").s(3).s(24).s(3).s(0);
		b.utf("Hãy đi đi, chúc ngươi may mắn.").s(3).s(5).s(0).s(0);
		b.utf("Vậy hẹn ngươi lần sau.").s(0);
		return b;
	}

	/**
	 * map.bin as the canvas reads it: header table, map records, back layers, front layers,
	 * images.
	 */
	static Bytes mapFile(Map[] maps) throws IOException {
		Bytes b = new Bytes().b(0).i(0);
		List<Bytes> records = new ArrayList<>();
		for (Map m : maps) {
			records.add(new Bytes().s(m.cols).s(m.rows).b(16).b(16).b(0).b(0).raw(m.back)
					.raw(m.front).raw(m.flags));
		}
		b.append(table(records, false));
		// back layer 0: image 0 (floor, wall); clip t-1 = {slot 0, frame t-1}
		Bytes back = new Bytes().b(1).s(0).s(2).s(0).s(1).b(2).b(0).b(0).b(0).b(1).b(2).raw(new byte[4]);
		b.append(table(List.of(back), false));
		Bytes front = new Bytes().b(1).s(1).s(1).s(0).b(1).b(0).b(0).b(1).raw(new byte[2]);
		b.append(table(List.of(front), false));
		List<Bytes> images = new ArrayList<>();
		images.add(image(tileStrip(new int[] { 0xFF3C6E3C, 0xFF707070 })));
		images.add(image(tileStrip(new int[] { 0xC0145014 })));
		int pos = 0;
		for (Bytes img : images) {
			b.i(pos);
			pos += img.size();
		}
		b.i(pos);
		for (Bytes img : images) {
			b.append(img);
		}
		return b;
	}

	/**
	 * A per-map file: byte count, offsets, and each map's actors (0), scripts (1) or scenes (2).
	 */
	static Bytes perMap(Map[] maps, int kind) throws IOException {
		List<Bytes> records = new ArrayList<>();
		for (Map m : maps) {
			if (kind == 0) {
				Bytes r = new Bytes().s(m.actors.size());
				for (int[] a : m.actors) {
					r.s(a.length);
					for (int v : a) {
						r.s(v);
					}
				}
				records.add(r);
			} else {
				records.add(kind == 1 ? m.script : m.scenes);
			}
		}
		return table(records, false);
	}

	// ---------------------------------------------------------------- music and output

	/**
	 * A MIDI file of one track holding only its end, so it plays silence.
	 */
	static void silentMidi() throws IOException {
		Bytes b = new Bytes().raw("MThd".getBytes()).i(6).s(0).s(1).s(96).raw("MTrk".getBytes()).i(4)
				.raw(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		write("/music/0.mid", b);
	}

	static void write(String path, Bytes b) throws IOException {
		try (FileOutputStream out = new FileOutputStream(OUT + path)) {
			out.write(b.toByteArray());
		}
	}

	static class Bytes {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		Bytes b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Bytes s(int v) throws IOException {
			out.writeShort(v);
			return this;
		}

		Bytes i(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		Bytes utf(String v) throws IOException {
			out.writeUTF(v);
			return this;
		}

		Bytes raw(byte[] v) throws IOException {
			out.write(v);
			return this;
		}

		Bytes append(Bytes other) throws IOException {
			return raw(other.toByteArray());
		}

		int size() {
			return buf.size();
		}

		byte[] toByteArray() {
			return buf.toByteArray();
		}
	}
}
