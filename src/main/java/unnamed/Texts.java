package unnamed;

/**
 * The fixed strings of the interface: loading tips, the map-0 hint ticker, the sound options,
 * prompts and the shop message.
 */
public final class Texts {

	/**
	 * Tips in pairs: a heading and its text.
	 */
	public static final String[] tips = { "Di chuyển:", "Giữ phím mũi tên hoặc 2, 4, 6, 8 để đi.",
			"Tấn công:", "Nhấn phím 5 để tấn công quái vật trước mặt.",
			"Nói chuyện:", "Đứng trước nhân vật và nhấn phím 5.",
			"Thuốc:", "Phím 1, 3, 7 dùng nhanh ba loại thuốc.",
			"Bản đồ:", "Phím 9 bật hoặc tắt bản đồ nhỏ." };

	/**
	 * The hint ticker of map 0. Index 9 ends it.
	 */
	public static final String[] hints = { "Chào mừng đến với Cửu Thiên Chi Ngoại!",
			"Giữ phím mũi tên để di chuyển.", "Nhấn phím 5 để tấn công.",
			"Đứng trước nhân vật và nhấn 5 để nói chuyện.", "Phím mềm trái mở menu tạm dừng.",
			"Phím mềm phải mở túi đồ.", "Phím 1, 3, 7 dùng thuốc.",
			"Mỗi quái vật bị hạ cho một viên ngọc.", "Đủ 12 viên ngọc, vũ khí sẽ lên cấp.",
			"Chúc bạn may mắn!" };

	public static int hintIndex = 0;

	public static final String[] soundOptions = { "Mở âm thanh", "Tắt âm thanh" };

	public static final String noSaveText = "Không có dữ liệu lưu!";

	public static final String overwriteText = "Đã có dữ liệu lưu. Chơi mới sẽ xóa nó, tiếp tục không?";

	public static final String exitText = "Bạn có muốn về menu chính không?";

	/**
	 * The text of the message screen 31.
	 */
	public static String message = "";
}
