/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor runs a frame
 * about every 50 ms, and paint dispatches on screenId to an update step and then a draw step; it
 * checks screenId again before drawing because the update may have switched screens. setScreen is
 * the only place screenId changes: it first frees what the screen being left loaded, then prepares
 * the new one. Map changes go through changeMap into loading screen 3, where loadMapData works at
 * steps 1, 15, 25, 59 and 80, and updateLoading waits for loadStep and loadPercent to reach 100
 * before placing the hero by gameState. Map actors live in 120 shells linked into an active list
 * and a free list; updateActorActivation fills and drains these by camera view, and drawWorld
 * sorts them by layer.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames come from run on its own thread, while key and pointer callbacks come from the platform;
 * the two meet through the bits in Input.state.
 */
public final class GameCanvasMain extends FullCanvas implements Runnable {

	/**
	 * The hero. resetMapActors keeps it in shell 0 and reuses the same object across map loads,
	 * creating it only when it is still null.
	 */
	public static Hero player;

	/**
	 * Current screen code that paint dispatches on; only setScreen assigns it.
	 */
	public static int screenId;

	/**
	 * Screen that was current before the last setScreen call. Back and cancel actions return to
	 * it, so calling setScreen(previousScreenId) makes the two values swap.
	 */
	public static int previousScreenId;

	/**
	 * Graphics of the latest paint call. setScreen(18) reads its font, so at least one paint must
	 * have run before that screen opens.
	 */
	public static Graphics graphics;

	/**
	 * DirectGraphics wrapper, fetched again at the start of every paint that is not paused.
	 */
	public static DirectGraphics directGraphics;

	public static boolean frameSkip = false;

	/**
	 * Frame counter shared by screens: it times the logos on screen 0 and is the scroll offset on
	 * screen 10. Every setScreen call resets it to 0.
	 */
	private static int introTimer;

	public static ResourceManager resources = ResourceManager.getInstance();

	private static GameData assets = GameData.getInstance();

	/**
	 * Renderer for the current map, built at load step 15 from the map data just read.
	 */
	public static MapRenderer mapRenderer;

	// help pages read from help_about.bin
	private static String[] helpTexts;

	// about pages read from help_about.bin
	private static String[] aboutTexts;

	/**
	 * help_about.bin holds both helpTexts and aboutTexts, which loadHelpText reads in that order.
	 */
	private static String aboutResourcePath = "/bin/help_about.bin";

	/**
	 * Read from the first byte of /bin/switch.bin: false when that byte is 57, true when the file
	 * can't be read. While false, main menu items 0 and 1 act whatever checkEnvironment returns.
	 */
	private static boolean soundEnabled = true;

	/**
	 * Set at the end of the constructor; pointerPressed sends its synthetic key presses through
	 * it.
	 */
	private static GameCanvasMain instance;

	/**
	 * Frames since showHud. updateGameplay hides the HUD once this passes 140, about seven seconds
	 * at 50 ms a frame.
	 */
	private static int hudTimer = 0;

	public static boolean hudVisible = true;

	/**
	 * Shared timer with two uses. On screen 27 it counts frames of story scrolling. While
	 * countdownRunning is set it holds the remaining countdown in milliseconds, and drawHud takes
	 * 50 from it per frame.
	 */
	public static int scrollTimer = 0;

	/**
	 * While true, drawHud shows the countdown and sends the game to screen 23 once it drops below
	 * zero. countdownPaused stops the decrease but keeps the countdown drawn.
	 */
	public static boolean countdownRunning = false;

	public static boolean countdownPaused = false;

	/**
	 * Left holding the type of the last active quest checked when screen 26 opens.
	 */
	private static byte questType;

	private static Image logoImage1;

	private static Image logoImage2;

	private static Image logoImage3;

	public static int questionIndex = 0;

	/**
	 * Highlighted answer on the challenge screen: 0 is yes, 1 is no.
	 */
	private static int answerIndex = 0;

	/**
	 * Two questions. questionIndex counts the challenges taken (0 to 2); once both are taken, the
	 * last question is shown again. Each question owns two consecutive entries of answerTexts.
	 */
	private static String[] questionTexts = {
			"Có hay chơi chế độ khiêu chiến luyện ngục không? ",
			"Có hay chơi chế độ khiêu chiến truyền kỳ không? " };

	/**
	 * Lines drawn above the challenge question, one default-font line each, starting at y 50.
	 */
	private static String[] introStoryTexts = {
			"Bạn đã hoàn thành nhiệm vụ trong nhân gian",
			"Nhưng mạo hiểm thì không có kết thúc.",
			" người/cái kế tiếp thế giới có cường đại hơn đích địch nhân . ",
			"Đồng thời vũ khí của bạn cũng có thể đạt được lực công phá cường đại hơn." };

	private static String[] answerTexts = {
			"Luyện ngục mô thức hạ",
			"Vũ khí của bạn đã tăng đến cấp 20 cao nhất",
			"Truyền kỳ chế độ hạ",
			"Vũ khí của bạn đã tăng đến cấp 99 cao nhất" };

	/**
	 * Story length in frames: wrapped line count times line height, plus 200. updateStory ends 60
	 * frames before this, and drawStory times its background fades from half of it.
	 */
	private static int scrollLength;

	private static Image storyBackground1;

	private static Image storyBackground2;

	private static Image storyTitle;

	private static String storyText = "Ngàn năm trước, chư thần trên Thiên Đình hỗn chiến. Thượng cổ Thần cung tham chiến, vì tên lạc bắn chết con thứ 9 của Thiên Đế, bị Thiên Đế giáng xuống nhân gian đầu thai.||Ngàn năm sau, ở một thị trấn nhỏ yên bình, chàng trai trẻ Tam Thán một đêm trong mộng, mơ thấy mình cầm trong tay Thần cung Tuyệt thế chém quỷ giết thần, truy đuổi kẻ ác. Sau đó Tam Thán dấn thân hiểm nguy, tìm kiếm chân tướng của sự việc!";

	private static String[] storyLines;

	/**
	 * Phase 1 fades the black overlay on the story picture down by 5 alpha per frame; phase 2
	 * raises it by 5. Alpha stays clamped to 0..255.
	 */
	private static byte storyFadePhase = 0;

	private static short storyFadeAlpha = 255;

	/**
	 * Menu animation. Action 0 is the opening; drawMainMenu switches to action 1, the loop, when
	 * the opening raises state 4.
	 */
	private static AnimationPlayer menuAnimation;

	private static Image menuBackground = null;

	private static Image menuHighlight = null;

	private static Image menuArrow = null;

	private static boolean menuAnimationShown = false;

	/**
	 * Becomes true once the menu animation is on action 1. Until then updateMainMenu clears input,
	 * so early key presses are lost, and the menu panel is not drawn.
	 */
	private static boolean menuVisible = false;

	/**
	 * Index order matches the switch in updateMainMenu: start, continue, a billing request, sound
	 * options, help, about and exit.
	 */
	private static String[] mainMenuItems = { "Bắt đầu chơi", "Tiếp tục chơi",
			"qq trong trò chơi tâm ", "Tùy chọn", "Trợ giúp", "Giới thiệu",
			"Quay lại" };

	/**
	 * Entry 1 is set to null below map 3; navigateMenu and drawPauseMenu both skip null entries.
	 */
	private static String[] pauseMenuItems = { "Tiếp tục chơi", "Cửa hàng",
			"Trợ giúp", "Tùy chọn", "Vê menu chính" };

	/**
	 * Cursor shared by the main menu, the pause menu and sound options; setScreen sets it on
	 * entering each of them.
	 */
	private static int menuCursor;

	/**
	 * Shown when continue fails to load the save records. Only the back key or its touch area
	 * clears it.
	 */
	private static boolean backPromptShown;

	/**
	 * Shown when starting a new game while a save exists. Confirm deletes the save and starts the
	 * story.
	 */
	private static boolean confirmPromptShown;

	/**
	 * When true, the start item sends its billing request and goes no further.
	 */
	public static boolean continueDisabled = false;

	/**
	 * Progress counter that loadMapData raises by one per call. updateLoading needs it at 100 as
	 * well as loadPercent.
	 */
	private static int loadStep;

	/**
	 * Displayed percentage. It rises by one per frame and stops at 100, so loading lasts at least
	 * 100 frames however fast the data arrives.
	 */
	private static int loadPercent;

	/**
	 * Pan speed for screen 17 in 1/256 pixel units per frame: 1280 is 5 pixels per frame. A value
	 * of zero or less is replaced by 1280, but only after that entry's per-frame steps were
	 * computed.
	 */
	public static int cameraSpeed = 1280;

	/**
	 * Per-frame pan step in 1/256 pixels, split along the angle toward the target.
	 */
	private static int cameraDx;

	private static int cameraDy;

	/**
	 * Pan target in 1/256 pixel units, compared against camX and camY.
	 */
	public static int targetX;

	public static int targetY;

	/**
	 * Screen centre during a pan in 1/256 pixels: the camera corner plus (120, 160), shifted left
	 * by 8.
	 */
	private static int camX;

	private static int camY;

	/**
	 * Frames left in the pan. At zero, updateCameraPan hands over to screen 16.
	 */
	private static int moveSteps;

	/**
	 * Tells updateLoading how to place the hero once loading ends: 0 new game, 1 loaded save, 2
	 * map transition.
	 */
	private static byte gameState;

	private static int unusedCount = 0;

	public static boolean resetPending = true;

	/**
	 * Index of a tip pair. Texts.tips holds two strings per tip, which drawLoading joins.
	 */
	private static int tipIndex;

	private static Image loadingImage1;

	private static Image loadingImage2;

	/**
	 * Cycles 0 to 7. drawLoading shows frame loadingFrame / 2, so each animation frame lasts two
	 * paints.
	 */
	private static int loadingFrame = 0;

	private static int loadingCounter = 0;

	/**
	 * Wrapped lines for the help list, the about scroller and the story; null on screens that
	 * don't use them.
	 */
	private static String[] listItems;

	/**
	 * Number of ten-line pages. drawList recomputes it every frame and updateList uses the last
	 * value.
	 */
	private static int listPageCount;

	private static int listPage = 0;

	/**
	 * Slide offset of the pause panel, halved every frame from 260 down to 0.
	 */
	private static int menuOffset = 260;

	private static Image switchImage;

	private static Image musicImage;

	private static Image musicOnImage;

	private static Image soundImage;

	private static Image yesNoImage = null;

	/**
	 * Enables the hint marquee that drawHud shows on map 0 during gameplay; it turns itself off
	 * after hint 9.
	 */
	public static boolean showHint = false;

	/**
	 * Blocks the pause and inventory keys in updateGameplay.
	 */
	public static boolean actionLocked = false;

	private static Image fadeImage;

	public static boolean mapOverlayVisible;

	/**
	 * While true, drawGameplay runs the "ci" image wipe, which ends after the image width plus 20
	 * frames.
	 */
	public static boolean fadeActive = false;

	private static int fadeTimer = 0;

	private static Image hpBarImage = null;

	private static Image hpBarFrame = null;

	private static Image effectImage = null;

	private static Image hpFillImage = null;

	private static Image expBarImage = null;

	private static Image coinImage = null;

	private static Image levelNumbers = null;

	private static Image smallNumbers = null;

	private static Image mNumbers = null;

	/**
	 * Pixel width of the HP fill: current HP times the fill image width, divided by maximum HP.
	 */
	private static int hpFillWidth;

	/**
	 * Tick counter of the three-frame HUD effect. The frame is effectFrame / 4, so each frame
	 * lasts four paints and the effect ends on tick 12.
	 */
	private static int effectFrame = 0;

	/**
	 * Horizontal slot of the effect, drawn at x 50 + slot × 24.
	 */
	public static int effectSlot = 0;

	public static boolean effectActive = false;

	/**
	 * How far the HUD is slid off screen: 0 is fully shown, up to 56 hidden. Top items move up by
	 * it and bottom items move down.
	 */
	public static int hudOffset = 0;

	private static int coinX = 65;

	private static int coinY = 31;

	private static int coinSpacing = 16;

	/**
	 * Toggled every frame while six orb icons are shown, so all of them blink.
	 */
	private static boolean coinBlink = false;

	/**
	 * Frames of the weapon portrait flash; the flash ends after 9.
	 */
	private static int flashTimer = 0;

	private static int hpFillX;

	private static int hpFillY;

	private static int expX;

	private static int expY;

	private static int portraitX;

	private static int portraitY;

	private static int levelNumX;

	private static int levelNumY;

	private static int hpFrameX;

	private static int hpFrameY;

	private static int smallNumX;

	private static int smallNumY;

	/**
	 * Marquee scroll position in pixels, advanced 3 per frame.
	 */
	private static int textOffset = 0;

	/**
	 * Hint index the marquee currently shows. When Texts.hintIndex differs, the band animation
	 * plays before the new text scrolls.
	 */
	private static int shownTextIndex = 0;

	/**
	 * Small animation counter shared by the pause menu highlight pulse and the growth of the hint
	 * band.
	 */
	private static int menuAnim = 0;

	/**
	 * Dialog window layout. Modes 0, 2 and 3 use a box at the bottom and mode 1 a box in the
	 * middle. Mode 2 also confirms itself after a short wait and draws no text.
	 */
	public static short dialogMode;

	public static short dialogActorId;

	/**
	 * Portrait side: 1 puts the portrait at x 200 instead of 30, and any nonzero value sets the
	 * portrait transform to -1 before drawing.
	 */
	public static short dialogSubtype;

	/**
	 * Action of the portrait animation; -1 means no portrait.
	 */
	public static short dialogAvatarAction;

	/**
	 * Row into Script.dialogTexts and Script.dialogSigns for the current line.
	 */
	public static short dialogRowIndex;

	private static Actor dialogActor;

	private static String dialogText;

	/**
	 * Markup for dialogText as triplets of character index, kind and value. Kind 0 breaks the
	 * line, 1 sets the speaker's expression, 2 switches to a text style and 3 resets to style 0.
	 */
	private static short[] dialogSigns;

	/**
	 * Colour the next dialog page starts in. updateDialog copies savedColor into it, so a style
	 * change survives paging.
	 */
	private static int textColor;

	/**
	 * Colour in effect after the last character drawn, recorded by both text drawers.
	 */
	private static int savedColor;

	/**
	 * Range of text on the current page. Drawing shortens textEnd when the box fills, and paging
	 * moves textStart up to it.
	 */
	private static int textStart;

	private static int textEnd;

	/**
	 * Dialog box as {0, x, y, width, height}; the drawers read entries 1 to 4.
	 */
	private static int[] dialogRect;

	private static int[] choiceRect;

	/**
	 * Frames waited in dialog mode 2 before the confirm bit is injected.
	 */
	private static int autoConfirmTimer;

	public static int unusedValue;

	/**
	 * Highlighted option, an absolute index into choiceTexts.
	 */
	private static int selectedChoice;

	private static String[] choiceTexts;

	private static String dialogFullText;

	/**
	 * Selects the question, sign data and options from GameData, and the slot of
	 * GameData.choiceAnswers that receives the answer.
	 */
	public static byte dialogSetId;

	private static short[] dialogSignData;

	/**
	 * Number of option rows visible at once; setScreen(18) caps it at 3.
	 */
	private static byte choiceVisibleRows;

	/**
	 * Total number of options.
	 */
	private static byte choiceCount;

	/**
	 * Index of the first visible option.
	 */
	private static byte choiceOffset;

	/**
	 * Portrait for the current dialog line, released when leaving screen 15.
	 */
	private static AnimationPlayer avatarPortrait;

	public static boolean pendingTransition = false;

	/**
	 * On screen 16, draws the inventory page instead of the world.
	 */
	public static boolean showMapPage = false;

	/**
	 * While positive, paint covers the finished frame in black and counts down by one.
	 */
	public static int fadeOutFrames = 0;

	private static Image pauseImage = null;

	private static boolean unusedFlag = false;

	/**
	 * Position passed to Billing.draw on screen 24.
	 */
	private static short panelX = 210;

	private static short panelY = 250;

	/**
	 * Row order matches the billing request sent on confirm: 2, 4 and 3.
	 */
	private static String[] shopItems = { "Mua 4000 kim tiền", "Nhanh chóng thăng cấp",
			"Mua đủ bộ Trân Châu" };

	private static int shopCursor = 0;

	/**
	 * Slide offset of the shop panel, halved each frame from 200 down to 0.
	 */
	private static int shopScroll = 200;

	/**
	 * Code of the last key pressed, 0 after a release. On screen 24, paint passes it to Billing
	 * every frame.
	 */
	public static int lastKeyCode;

	/**
	 * Cleared to stop the frame loop in run, which then destroys the app.
	 */
	public static boolean gameRunning = true;

	/**
	 * Animation ids the current map needs, found at load step 25 and loaded at step 59.
	 */
	private static int[] mapAnimations;

	/**
	 * Animation ids of the map left behind, as released at load step 1.
	 */
	private static int[] previousAnimationIds;

	/**
	 * Map shown before the last changeMap, -1 until the first one; loadMapData frees its
	 * animations.
	 */
	private static int previousMapId = -1;

	public static int currentMap = 0;

	/**
	 * The 120 actor shells; an actor's position in this array is its shell index.
	 */
	public static Actor[] actors = new Actor[120];

	/**
	 * Next shell in whichever list the shell is on: the active list from actorListHead or the free
	 * list from actorFreeHead. A value of -1 ends the list.
	 */
	public static int[] actorNextIndex = new int[120];

	/**
	 * Previous shell in the same list, -1 at the head. It lets deactivateActor unlink a shell
	 * without walking the list.
	 */
	private static int[] actorPrevIndex = new int[120];

	/**
	 * Draw-order list that drawWorld builds each frame; it is kept separate so the active list is
	 * not disturbed.
	 */
	private static int[] actorDrawNext = new int[120];

	static {
		// Runs once when the class is initialised, after the static fields declared above it and
		// before those below.
		MapRenderer.init();
	}

	/**
	 * First active shell, -1 when no actor is active.
	 */
	public static int actorListHead;

	/**
	 * First free shell, -1 when all 120 are in use.
	 */
	private static int actorFreeHead;

	/**
	 * Next shell to visit, saved before each actor is ticked so the walk still continues if the
	 * current shell leaves the active list during its turn.
	 */
	public static int nextShellIndex;

	/**
	 * Maps a map actor id to its shell index, -1 while inactive. unloadResources nulls it, and the
	 * activation code requires it.
	 */
	public static short[] actorIndexMap;

	/**
	 * For each map actor, the 256-pixel zones its bounds cover, built by computeZoneMask in
	 * resetMapActors.
	 */
	public static long[] actorZoneMasks;

	/**
	 * Class that activateActor uses for an activation with no actor id; it is cleared after one
	 * use.
	 */
	private static int pendingClassId = -1;

	private static Image hintIcon = null;

	/**
	 * While set, drawWorld writes the current map's name in the top right corner.
	 */
	private static boolean mapTitleShown;

	/**
	 * Display name for each map id, indexed by currentMap.
	 */
	public static String[] mapNames = new String[] { "Cửu Thiên Chi Ngoại",
			"Cửu Thiên Chi Ngoại", "Thành Giao", "Bình An Trấn",
			"Tây Thành Giao", "Trung Thành Giao", "Đông Thành Giao",
			"Ngoài xa Thành Giao", "Địa điểm Thần bí", "Liệt Diễm Động",
			"Dung Hỏa Động", "Tán Phách Sảnh", "Trấn Hồn Sảnh", "Quỷ Giới",
			"Tu La Điện", "Chuyển Kính Đài", "Vô Thường Điện", "Huyền Thiên Cung",
			"Biến Thiên Cung", "Viêm Thiên Cung", "Cửu Thiên" };

	/**
	 * Hero position in pixels on first arrival at maps 3 and up, indexed by map id minus 3.
	 */
	public static int[][] mapArrivals = { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 0 } };

	/**
	 * Set to 1 once the map at index + 3 has recorded its arrival point.
	 */
	public static int[] mapReached = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };

	/**
	 * Passed to mapRenderer.update and cleared after one frame; resetMapActors sets it to force a
	 * full refresh.
	 */
	private static boolean mapNeedsRefresh = true;

	/**
	 * Running path scene, -1 when none is running.
	 */
	public static int selectedPath;

	/**
	 * Step of the running path, -1 until updatePath has started it.
	 */
	public static int pathIndex;

	/**
	 * Time on the path, counted in thirds of a step.
	 */
	public static int pathTime;

	/**
	 * Map actor id whose shell endPath deactivates.
	 */
	public static int pathCameraActor;

	/**
	 * Actor whose property 16399 chooses how the camera follows during a path.
	 */
	public static Actor cameraTarget;

	/**
	 * Where updateLoading places the hero after a map transition. spawnMode gives the facing, and
	 * spawnFlag sends the game to the script screen instead of gameplay.
	 */
	private static int spawnX;

	private static int spawnY;

	private static int spawnMode;

	private static boolean spawnFlag;

	/**
	 * Persistent actor fields keyed by the packed string from storeActorData; cleared along with
	 * the quest state.
	 */
	public static Hashtable savedActorData = new Hashtable();

	/**
	 * HUD images, loaded on the first loading screen and kept afterwards.
	 */
	private static Image[] hudImages;

	/**
	 * Window border images. Entries 0, 1 and 5 are transformed copies made from 2, 3 and 4.
	 */
	public static Image[] borderImages;

	public static Image unusedImage = null;

	public static Image overlayImage = null;

	public static Image alphaImage = null;

	/**
	 * Set by hideNotify. paint then shows only the pause image until the back key is pressed.
	 */
	private static boolean paused = false;

	/**
	 * Track to resume after a pause or after the billing screen.
	 */
	private static int savedTrack = 0;

	/**
	 * Touch rectangles for pointerPressed: four bounds, plus in most rows a fifth value that the
	 * sound option rows use as the cursor they select. isInside reads only the first four.
	 */
	private static final short[][] hitRects = {
			{ 0, 295, 40, 320, 0 }, { 200, 295, 240, 320, 0 },
			{ 50, 240, 87, 300, 0 }, { 157, 249, 195, 294, 1 },
			{ 93, 258, 152, 289, 2 }, { 80, 178, 160, 198, 3 },
			{ 80, 205, 160, 228, 4 }, { 100, 106, 139, 123, 0 },
			{ 98, 130, 142, 143, 1 }, { 85, 296, 120, 311, 0 },
			{ 123, 297, 150, 314, 1 }, { 11, 94, 42, 210, 0 },
			{ 196, 94, 230, 210, 0 }, { 80, 105, 160, 125, 0 },
			{ 80, 126, 160, 146, 1 }, { 80, 147, 160, 167, 2 },
			{ 80, 168, 160, 188, 3 }, { 10, 190, 45, 211, 0 },
			{ 196, 190, 230, 211, 1 }, { 0, 266, 50, 310, 0 },
			{ 190, 266, 240, 310, 1 }, { 36, 237, 66, 260, 0 },
			{ 155, 234, 200, 260, 1 }, { 71, 77, 170, 98 },
			{ 71, 98, 170, 119 }, { 71, 119, 170, 140 },
			{ 71, 140, 170, 161 } };

	/**
	 * Quest board that screen 14 opens.
	 */
	public static int boardNumber;

	private static QuestBoard currentBoard;

	/**
	 * First quest shown in the three-row list.
	 */
	private static int questScroll;

	/**
	 * Highlighted row, 0 to 2, so the selected quest is questScroll + questRow.
	 */
	private static int questRow;

	/**
	 * updateQuestMenu checks the flags from questAcceptedView on in a fixed order, then this one;
	 * the first flag set decides what the keys do.
	 */
	private static boolean questConfirmPrompt;

	// 0 = accept, 1 = decline
	private static int confirmChoice;

	private static boolean questTakenView;

	private static boolean questCompletedView;

	private static boolean questAcceptedView;

	private static boolean questDoneConfirm;

	private static boolean questRewardView;

	/**
	 * Boxes use the layout {0, x, y, width, height}. This one is the centred message box;
	 * questBoxRect holds the description and rewardBoxRect the quest list.
	 */
	private static int[] confirmBoxRect = new int[] { 0, 45, 125, 150, 70 };

	private static int[] questBoxRect = new int[] { 0, 10, 230, 220, 80 };

	/**
	 * A box 12 characters wide and centred, whose height is three lines plus 8 but at least 64,
	 * centred on y 160. With charWidth 12 and lineHeight 16 that gives x 48, width 144, y 128 and
	 * height 64.
	 */
	private static int[] rewardBoxRect = new int[] { 0, (240 - 12 * Style.charWidth) / 2,
			160 - Math.max(Style.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * Style.charWidth),
			Math.max(Style.lineHeight * 3 + 8, 64) };

	private static String acceptQuestText = "Bạn có nhận nhiệm vụ này không?";

	/**
	 * Vertical offset of the description text. It starts at the box height and drops by 2 per
	 * frame.
	 */
	private static int rewardScrollY;

	/**
	 * Small system font, created again on each drawWrappedText call.
	 */
	private static Font smallFont;

	/**
	 * Reads help_about.bin: an int count of help pages and that many UTF strings, then an int
	 * count and the UTF strings of the about pages. A read error is printed and leaves whatever
	 * was read so far.
	 */
	private void loadHelpText() {
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream(aboutResourcePath));
		try {
			helpTexts = new String[in.readInt()];
			System.out.println("helps len =" + helpTexts.length);
			for (int i = 0; i < helpTexts.length; i++) {
				helpTexts[i] = in.readUTF();
				System.out.println("helps[" + i + "]=" + helpTexts[i]);
			}

			aboutTexts = new String[in.readInt()];
			System.out.println("strAbout len =" + aboutTexts.length);
			for (int i = 0; i < aboutTexts.length; i++) {
				aboutTexts[i] = in.readUTF();
				System.out.println("strAbout[" + i + "]=" + aboutTexts[i]);
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when either of two classes, named by the byte arrays below, can be loaded, or
	 * when the runtime reports exactly 8,000,000 bytes of total memory. Each later test runs only
	 * if the earlier ones found nothing.
	 */
	private static boolean checkEnvironment() {
		boolean detected = false;
		try {
			if (Class.forName(new String(new byte[] { 106, 97, 118, 97, 46, 97,
					112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116 })) != null) {
				detected = true;
			}
		} catch (ClassNotFoundException ex1) {
		}
		try {
			if (!detected
					&& Class.forName(new String(new byte[] { 101, 109, 117,
							108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97,
							116, 111, 114 })) != null) {
				detected = true;
			}
		} catch (ClassNotFoundException ex1) {
		}
		if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
			detected = true;
		}
		return detected;
	}

	/**
	 * Setup order matters. assets.load runs before setScreen(0) loads the logos, game data and
	 * help text are read before the frame thread starts, and instance is set just before that
	 * thread so touch forwarding has a target.
	 */
	public GameCanvasMain() {
		new Billing();
		if (Billing.isExpired(-1)) {
			CMIDlet.instance.destroyApp(true);
		}

		// initialisation stops here when the named class can be loaded
		try {
			if (Class.forName(new String(new byte[] { 88, 67, 111, 110,
					110, 101, 99, 116, 105, 111, 110 })) == null
					|| Class.forName(new String(new byte[] { 88, 67, 111,
							110, 110, 101, 99, 116, 105, 111, 110 })) != null) {
				return;
			}
		} catch (ClassNotFoundException ex1) {
		}

		assets.load();
		setScreen(0);
		Script.init();
		GameData.loadStrings();
		GameData.loadTables();
		new Bootstrap();
		Preloader.init();
		loadHelpText();
		try {
			soundEnabled = new DataInputStream(
					"".getClass().getResourceAsStream(
							"/bin/switch.bin")).readByte() != 57;
		} catch (Exception ex) {
		}
		// Music stays off until the player answers the music prompt on screen 22.
		Music.enabled = false;
		instance = this;
		new Thread(this).start();
	}

	/**
	 * Switches screens in two passes: the first switch frees what the screen being left loaded,
	 * the second prepares the new one. screenId changes between them, so each pass sees the right
	 * screen. Calling it with the current id tears that screen down and sets it up again. The map
	 * renderer is marked dirty at the end in every case.
	 */
	public static final void setScreen(int id) {
		previousScreenId = screenId;
		introTimer = 0;
		// Teardown of the screen being left.
		switch (previousScreenId) {
		case 0:
			logoImage1 = null;
			logoImage2 = null;
			logoImage3 = null;
			introTimer = 0;
			break;
		case 2:
			menuBackground = null;
			menuHighlight = null;
			menuArrow = null;
			menuVisible = false;
			menuAnimation = null;
			menuAnimationShown = false;
			// Frees menu animations 0 and 1 and their images from the menu pools.
			AnimationLoader.unload(new int[] { 0, 1 }, GameData.menuAnimations, GameData.menuImages);
			break;
		case 3:
			Ui.closeAll();
			loadingFrame = 0;
			loadingImage1 = null;
			loadingImage2 = null;
			break;
		case 7:
			menuAnim = 0;
			break;
		case 10:
			listItems = null;
			break;
		case 14:
			// Leaving the quest board or the choice dialog also closes the two windows they
			// opened.
			Input.clear();
			Ui.close(Ui.mainWindow);
			Ui.close(Ui.choiceWindow);
			break;
		case 15:
			if (dialogActor != null) {
				dialogActor = null;
			}
			dialogText = null;
			dialogSigns = null;
			dialogRect = null;
			if (avatarPortrait != null) {
				avatarPortrait.release();
				avatarPortrait = null;
			}
			break;
		case 16:
			Script.active = false;
			Input.clear();
			break;
		case 18:
			Input.clear();
			Ui.close(Ui.mainWindow);
			Ui.close(Ui.choiceWindow);
			break;
		case 20:
			System.gc();
			break;
		case 24:
			// Leaving the billing screen resumes the track that entering it stopped.
			if (Music.enabled) {
				Music.play(savedTrack);
			}
			break;
		case 27:
			storyTitle = null;
			storyBackground2 = null;
			storyBackground1 = null;
			listItems = null;
			break;
		case 33:
			dialogRect = null;
			Ui.closeAll();
			break;
		default:
			break;
		}
		screenId = id;
		// Setup of the new screen.
		switch (id) {
		case 0:
			logoImage1 = Util.loadImage("logo_1");
			logoImage2 = Util.loadImage("logo_2");
			logoImage3 = Util.loadImage("logo_3");
			introTimer = 0;
			break;
		// Menu images load only when missing, but the animation is rewound every time, so the
		// opening plays on each return to the menu.
		case 2: {
			Music.play(0);
			scrollTimer = 0;
			countdownPaused = false;
			countdownRunning = false;
			menuCursor = 0;
			if (menuBackground == null) {
				menuBackground = Util.loadImage("f1");
				menuHighlight = Util.loadImage("f2");
				menuArrow = Util.loadImage("f3");
			}
			if (menuAnimation == null) {
				// Loads menu animations 0 and 1 into the menu pools, and plays animation 1 as the
				// opening animation.
				AnimationLoader.load("/bin/res.bin", new int[] { 0, 1 }, GameData.menuAnimations, GameData.menuImages);
				menuAnimation = new AnimationPlayer(GameData.menuAnimations[1]);
			}
			menuAnimation.setAction(0);
			menuAnimation.frame = 0;
			menuAnimation.frameTick = 0;
			menuAnimation.x = 120;
			menuAnimation.y = 160;
			AnimationLoader.currentImages = GameData.menuImages;
			Ui.reset();
			Ui.flags[15] = 1;
			break;
		}
		case 3:
			Music.stop();
			// HUD and border images survive later loads; each one is loaded only when missing.
			if (hudImages == null) {
				hudImages = new Image[4];
			}
			if (hudImages[0] == null) {
				hudImages[0] = Util.loadImage("001");
			}
			if (hudImages[1] == null) {
				hudImages[1] = Util.loadImage("002");
			}
			if (hudImages[2] == null) {
				hudImages[2] = Util.loadImage("003");
			}
			if (hudImages[3] == null) {
				hudImages[3] = Util.loadImage("ui");
			}
			if (borderImages == null) {
				borderImages = new Image[6];
			}
			if (borderImages[4] == null) {
				borderImages[4] = Util.loadImage("border");
				int bw = borderImages[4].getWidth();
				int bh = borderImages[4].getHeight();
				// Entry 5 is entry 4 drawn with transform 7 (mirror, then rotate 90 degrees).
				// Entries 1 and 0 are mirrored copies of the bottom and top borders.
				borderImages[5] = Image.createImage(borderImages[4], 0, 0, bw,
						bh, 7);
			}
			if (borderImages[2] == null || borderImages[3] == null) {
				borderImages[3] = Util.loadImage("borderBtm");
				borderImages[2] = Util.loadImage("borderTop");
				int bw = borderImages[3].getWidth();
				int bh = borderImages[3].getHeight();
				int bw2 = borderImages[2].getWidth();
				int bh2 = borderImages[2].getHeight();
				borderImages[1] = Image.createImage(borderImages[3], 0, 0, bw,
						bh, 2);
				borderImages[0] = Image.createImage(borderImages[2], 0, 0, bw2,
						bh2, 2);
			}
			loadStep = 0;
			loadPercent = 0;
			loadingImage1 = Util.loadImage("loading1");
			loadingImage2 = Util.loadImage("loading2");
			// Map data is loaded step by step while the loading screen counts up. updateLoading
			// waits for loadStep to reach 100.
			new LoaderThread().start();
			// Texts.tips holds two strings per tip, so the random pick covers half its length.
			tipIndex = Util.random(0, Texts.tips.length / 2 - 1);
			NpcActor.blocked = false;
			break;
		case 4:
			AnimationLoader.currentImages = GameData.images;
			break;
		case 7:
			menuCursor = 0;
			menuAnim = 0;
			menuOffset = 260;
			// Maps 0 to 2 have no shop, so the shop entry is hidden there and restored from map 3
			// on.
			if (currentMap < 3) {
				pauseMenuItems[1] = null;
				break;
			}
			pauseMenuItems[1] = "Cửa hàng";
			break;
		case 9:
			if (listItems == null) {
				// Help text is wrapped only when listItems is empty; leaving the about and story
				// screens empties it.
				listItems = Util.wrapText(helpTexts[0], Style.fontNormal, 210);
			}
			break;
		case 10:
			// About text is wrapped at 230 pixels on every entry.
			listItems = Util.wrapText(aboutTexts[0], Style.fontNormal, 230);
			break;
		case 14:
			openQuestMenu();
			break;
		case 15:
			setupDialog();
			break;
		case 16:
			player.focusCamera();
			Hero.setMode(15);
			break;
		case 17: {
			// The shift applies after the addition, so this is (Camera.x + 120) << 8. With
			// Camera.x at 100, camX is 220 × 256 = 56320.
			camX = Camera.x + 120 << 8;
			camY = Camera.y + 160 << 8;
			int angle = Util.angle(targetX - camX, targetY - camY);
			cameraDx = Util.cosScaled(cameraSpeed, angle);
			cameraDy = Util.sinScaled(cameraSpeed, angle);
			if (cameraSpeed <= 0) {
				cameraSpeed = 1280;
			}
			// Step count is the pixel distance divided by whole pixels per step: 100 pixels at
			// speed 1280 (5 pixels per step) takes 20 frames.
			moveSteps = Util.distance(Math.abs(camX - targetX) >> 8,
					Math.abs(camY - targetY) >> 8) / (cameraSpeed >> 8);
			break;
		}
		case 18: {
			// Screen 18 reads the question, its sign markup and the options for dialogSetId, and
			// starts with the whole question as one page.
			dialogFullText = GameData.choiceQuestions[dialogSetId];
			dialogSignData = GameData.choiceSigns[dialogSetId];
			choiceTexts = GameData.choiceOptions[dialogSetId];
			textStart = 0;
			textEnd = dialogFullText.length();
			// At most three options are shown at once. With fewer than three, the window holds one
			// row per option.
			if (choiceTexts.length >= 3) {
				setChoiceRange((byte) 3, (byte) choiceTexts.length);
			} else {
				setChoiceRange((byte) choiceTexts.length, (byte) choiceTexts.length);
			}
			// The question box sits at the bottom and the option box is centred on y 160. Both are
			// also stored as {0, x, y, width, height} for the drawers.
			Ui.mainWindow = Ui.open(10, 230, 220, 80, 6, Ui.windowStyle, 3);
			dialogRect = new int[] { 0, 10, 230, 220, 80 };
			// The option box is three font lines plus 8 pixels tall, and at least 64 pixels.
			int boxH = Math.max(
					graphics.getFont().getHeight() * 3 + 8, 64);
			int boxY = 160 - boxH / 2;
			Ui.choiceWindow = Ui.open(30, boxY, 180, boxH, 6, Ui.windowStyle, 3);
			choiceRect = new int[] { 0, 30, boxY, 180, boxH };
			Input.clear();
			selectedChoice = 0;
			break;
		}
		case 20:
			if (InventoryScreen.gemImage == null) {
				InventoryScreen.gemImage = Util.loadImage("ScrollGem");
			}
			break;
		case 21:
			if (Music.enabled) {
				menuCursor = 0;
				break;
			}
			menuCursor = 1;
			break;
		case 24:
			if (Music.enabled) {
				savedTrack = Music.current;
				Music.stop();
			}
			break;
		case 26: {
			// Walks the active quests; questType ends up as the type of the last one.
			int[] activeQuests = Script.getActiveQuests();
			for (int idx = 0; idx < activeQuests.length; idx++) {
				if ((questType = Quest.quests[activeQuests[idx]].type) == 0) {
					new StringBuffer("Nhiệm vụ:")
							.append(Quest.quests[activeQuests[idx]].title).append("(")
							.append(Quest.quests[activeQuests[idx]].description).append(")")
							.toString();
				}
			}
			break;
		}
		case 27:
			if (storyBackground1 == null) {
				storyBackground1 = Util.loadImage("g1");
				storyBackground2 = Util.loadImage("g2");
				storyTitle = Util.loadImage("s_s");
			}
			// The story wraps at 210 pixels. For 12 lines of 16 pixels, scrollLength is 12 × 16 +
			// 200 = 392 frames.
			storyLines = Util.wrapText(storyText, Style.fontNormal, 210);
			Ui.flags[15] = 1;
			scrollTimer = 0;
			scrollLength = storyLines.length * Style.lineHeight + 200;
			break;
		case 28:
			answerIndex = 0;
			break;
		case 30:
			shopCursor = 0;
			shopScroll = 200;
			break;
		case 33:
			Ui.mainWindow = Ui.open(10, 130, 220, 60, 6, Ui.windowStyle, 3);
			break;
		default:
			break;
		}
		MapRenderer.dirty = true;
	}

	/**
	 * Goes to the billing notice (screen 32) when Billing.state is 1. Otherwise it moves on to the
	 * music prompt (screen 22) on the 61st frame.
	 */
	private static void updateIntro() {
		if (Billing.state == 1) {
			setScreen(32);
			return;
		}
		introTimer++;
		if (introTimer > 60) {
			setScreen(22);
		}
	}

	/**
	 * Shows logo 1 while the timer is 0 to 19, logo 2 for 20 to 39 and logo 3 from 40. For each
	 * missing logo whose time has started, each paint adds 10 to the timer, so the intro passes
	 * faster.
	 */
	private static void drawIntro(Graphics g) {
		fillBackground(g, 0xFFFFFF);
		if (introTimer >= 40 && logoImage3 != null) {
			g.drawImage(logoImage3, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		} else if (introTimer >= 20 && logoImage2 != null) {
			g.drawImage(logoImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		} else if (introTimer >= 0 && logoImage1 != null) {
			g.drawImage(logoImage1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (logoImage1 == null && introTimer >= 0) {
			introTimer += 10;
		}
		if (logoImage2 == null && introTimer >= 20) {
			introTimer += 10;
		}
		if (logoImage3 == null && introTimer >= 40) {
			introTimer += 10;
		}
	}

	/**
	 * Clears inventory, effects, gates, script timers and hint progress. Quest data and script
	 * variables are cleared separately by clearQuestState.
	 */
	private static void resetGameState() {
		Bag.clear();
		Effects.list.removeAllElements();
		for (int i = 0; i < 5; i++) {
			Bag.slots[i] = null;
		}
		NpcActor.gateIndex = 0;
		NpcActor.gateCount = 0;
		EnemyActor.spawnEnabled = true;
		for (int i = 0; i < NpcActor.gateFlags.length; i++) {
			NpcActor.gateFlags[i] = false;
		}
		NpcActor.timersVisible = NpcActor.timerExpired = false;
		resetPending = true;
		questionIndex = 0;
		Input.locked = false;
		Texts.hintIndex = 0;
	}

	/**
	 * The story lines run from y 50, and the question sits two blank lines below them in red. The
	 * highlighted answer is wrapped in > <, and the question's answer pair is drawn in red at the
	 * bottom of the screen.
	 */
	private static void drawChallenge(Graphics g) {
		int question = Math.min(questionIndex, questionTexts.length - 1);
		fillBackground(g, 0);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < introStoryTexts.length; i++) {
			g.drawString(introStoryTexts[i], 120, 50 + Font.getDefaultFont().getHeight() * i,
					Graphics.TOP | Graphics.HCENTER);
		}

		int yPos = 50 + Font.getDefaultFont().getHeight() * (introStoryTexts.length + 2);
		g.setColor(0xFF0000);
		g.drawString(questionTexts[question], 120, yPos,
				Graphics.TOP | Graphics.HCENTER);

		yPos += Font.getDefaultFont().getHeight();
		g.setColor(0xFFFFFF);
		g.drawString(answerIndex == 0 ? ">Có<" : "Có", 120, yPos + 20,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString(answerIndex == 1 ? ">Không<" : "Không", 120,
				yPos + 20 + Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xFF0000);
		g.drawString(answerTexts[question << 1], 120, 290,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(answerTexts[(question << 1) + 1], 120, 320,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Key bit 1 selects yes, bit 2 selects no, and the 20480 mask confirms. Yes counts the
	 * challenge, clears the quest state and enters map 2 at (344, 216). No unloads everything and
	 * returns to the main menu.
	 */
	private static void updateChallenge() {
		if (Input.isPressed(1)) {
			answerIndex = 0;
		}
		if (Input.isPressed(2)) {
			answerIndex = 1;
		}
		if (Input.isPressed(20480)) {
			if (answerIndex == 1) {
				unloadResources(true);
				setScreen(2);
				return;
			}
			questionIndex++;
			clearQuestState();
			// Uses the map transition path (gameState 2), so updateLoading places the hero at
			// these coordinates with its current facing.
			enterMap(2, 344, 216, player.getDirection(), false);
			Camera.locked = false;
			return;
		}
		if (Input.isPressed(8192)) {
			return;
		}
	}

	/**
	 * Ends the story on the back key or 60 frames before scrollLength. It clears quests and game
	 * state, then loads map 0 as a new game.
	 */
	private static void updateStory() {
		scrollTimer++;
		if (Input.isPressed(8192) || scrollTimer > scrollLength - 60) {
			clearQuestState();
			resetGameState();
			// gameState 0 makes updateLoading build a fresh hero once the map has loaded.
			gameState = 0;
			changeMap(0);
			confirmPromptShown = false;
			Ui.flags[15] = 0;
		}
	}

	/**
	 * The background switches at half the story length, a black overlay fades at multiples of that
	 * half rounded down to 16, and the text scrolls up one pixel per frame in a band under the
	 * title.
	 */
	private static void drawStory(Graphics g) {
		fillBackground(g, 0);
		g.setClip(0, 0, 240, 320);

		if (storyBackground1 == null) {
			storyBackground1 = Util.loadImage("g1");
		}
		if (storyBackground2 == null) {
			storyBackground2 = Util.loadImage("g2");
		}
		// With scrollLength 392, half is 196 and rounds down to 192, so fade-out phases start at
		// frames 0 and 192. The second test uses 196 - 51 rounded down to 144, giving fade-in
		// phases at frames 144 and 288.
		if (scrollTimer % ((scrollLength >> 1) & ~15) == 0) {
			storyFadeAlpha = 255;
			storyFadePhase = 1;
		} else if (scrollTimer % (((scrollLength >> 1) - 51) & ~15) == 0) {
			storyFadeAlpha = 0;
			storyFadePhase = 2;
		}
		// Background 1 is drawn until 8 frames before the midpoint and background 2 after it,
		// leaving a few black frames in between.
		if (scrollTimer < (scrollLength >> 1) - 8) {
			g.drawImage(storyBackground1, 120, 0, Graphics.TOP | Graphics.HCENTER);
		} else if (scrollTimer > (scrollLength >> 1)) {
			g.drawImage(storyBackground2, 120, 0, Graphics.TOP | Graphics.HCENTER);
		}

		switch (storyFadePhase) {
		case 1:
			if (storyFadeAlpha >= 0) {
				// The alpha sits in the top byte of an ARGB colour, so this lays black at that
				// opacity over the top 180 pixels.
				Util.fillAlpha(g, 0, 0, 240, 180, storyFadeAlpha << 24);
				storyFadeAlpha = storyFadeAlpha - 5 < 0 ? 0 : (short) (storyFadeAlpha - 5);
			} else {
				storyFadePhase = -1;
			}
			break;
		case 2:
			if (storyFadeAlpha <= 255) {
				Util.fillAlpha(g, 0, 0, 240, 180, storyFadeAlpha << 24);
				storyFadeAlpha = storyFadeAlpha + 5 > 255 ? 255 : (short) (storyFadeAlpha + 5);
			} else {
				storyFadePhase = -1;
			}
			break;
		default:
			break;
		}

		Util.drawOutlinedText(g, "Bỏ qua", 240, 320, Graphics.BOTTOM | Graphics.RIGHT, 0xFFF000, 0x8F2157);

		// Text is clipped to the band from y 170 to 300. Its bottom line starts at 305 -
		// scrollTimer, so the lines rise one pixel per frame.
		g.setClip(0, 170, 240, 130);
		Util.drawLines(storyLines, 120, 320 - scrollTimer - 15, 0xF1AD55, -1,
				Graphics.BOTTOM | Graphics.HCENTER);

		g.drawImage(storyTitle, 120, 170, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Handles keys in priority order: the no-save notice, then the overwrite prompt, then the menu
	 * itself. Cursor movement runs after the confirm check, so a confirm acts on the item
	 * highlighted before this frame's move.
	 */
	private static void updateMainMenu() {
		if (!menuVisible) {
			Input.clear();
		}
		int currentCursor = menuCursor;
		if (backPromptShown) {
			if (Input.isPressed(8192)) {
				backPromptShown = false;
			}
		} else if (confirmPromptShown) {
			if (Input.isPressed(20480)) {
				resetGameState();
				SaveGame.delete();
				setScreen(27);
			} else if (Input.isPressed(8192)) {
				confirmPromptShown = false;
			}
		} else if (Input.isPressed(20480)) {
			// Items other than start and continue always act. Start and continue act unless
			// checkEnvironment and soundEnabled are both true; in that case only an empty line is
			// printed.
			if (currentCursor != 0 && currentCursor != 1 || !checkEnvironment() || !soundEnabled) {
				switch (currentCursor) {
				case 0:
					Billing.request((byte) 5, true);
					// With a save present, the overwrite prompt decides; otherwise the story
					// starts directly.
					if (!continueDisabled) {
						clearQuestState();
						resetGameState();
						Ui.flags[15] = 0;
						if (SaveGame.exists()) {
							confirmPromptShown = true;
							break;
						}
						Billing.request((byte) 5, true);
						setScreen(27);
					}
					break;
				case 1:
					resetGameState();
					// Continue needs both save records to load; the second is tried only if the
					// first loads, and a failure shows the no-save notice.
					if (SaveGame.load("EE_GAME", 1)
							&& SaveGame.load("EE_CLEARGAME", 1)) {
						// gameState 1 makes updateLoading restore the hero from the save once the
						// map has loaded.
						gameState = 1;
						changeMap(currentMap);
						break;
					}
					backPromptShown = true;
					break;
				case 2:
					Billing.request(Billing.defaultChannel, false);
					break;
				case 3:
					setScreen(21);
					break;
				case 4:
					setScreen(9);
					break;
				case 5:
					setScreen(10);
					break;
				case 6:
					setScreen(8);
					break;
				default:
					break;
				}
			} else {
				System.out.println("");
			}
		}
		navigateMenu(mainMenuItems);
	}

	/**
	 * Plays the opening action, then the looping action. Once the menu is visible it dims the
	 * screen and draws the panel, a pair of arrows and a highlight strip for the cursor row.
	 */
	private static void drawMainMenu(Graphics g) {
		fillBackground(g, 0);
		if (menuAnimation != null && menuAnimation.action == 0) {
			menuAnimation.draw(g);
			menuAnimation.update();
			if (menuAnimation.hasState(4)) {
				menuAnimation.setAction(1);
				menuAnimation.clearState(4);
			}
		}
		if (menuAnimation != null && menuAnimation.action == 1) {
			menuVisible = true;
			menuAnimation.draw(g);
			menuAnimation.update();
		}
		if (menuVisible) {
			Util.fillAlpha(g, 0, 0, 240, 320, 0xA0000000);
			g.drawImage(menuBackground, 120, 160, Graphics.VCENTER
					| Graphics.HCENTER);
			// The arrow is drawn twice, meeting at x 120: once mirrored (transform 2) and anchored
			// on its right edge, once plain and anchored on its left. Rows are 28 pixels apart
			// from y 58, so cursor 2 puts the arrows at y 114.
			g.drawRegion(menuArrow, 0, 0, menuArrow.getWidth(),
					menuArrow.getHeight(), 2, 120,
					58 + menuCursor * 28, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(menuArrow, 120, 58 + menuCursor * 28, Graphics.TOP
					| Graphics.LEFT);
			// The highlight image holds one 23-pixel strip per row. The strip for the cursor row
			// is centred at y 75 + 28 × cursor.
			g.drawRegion(menuHighlight, 0, menuCursor * 23,
					menuHighlight.getWidth(), 23, 0, 120,
					75 + menuCursor * 28, Graphics.VCENTER | Graphics.HCENTER);
		}
		Ui.drawWindows(g);
		if (backPromptShown) {
			Util.drawPrompt(g, Texts.noSaveText, null, "Trở về",
					0xFFFF00, 0);
		}

		if (confirmPromptShown) {
			Util.drawPrompt(g, Texts.overwriteText,
					"Xác nhận", "Hủy bỏ", 0xD0D59B, 0);
		}
	}

	/**
	 * Moves the cursor up on key bits 5 or down on key bits 10, wrapping at the ends and skipping
	 * null and empty entries, so the list needs at least one non-empty entry. Does nothing while a
	 * prompt is open; returns true only for an upward move.
	 */
	private static boolean navigateMenu(String[] items) {
		if (!confirmPromptShown && !backPromptShown) {
			if (Input.isPressed(5)) {
				menuCursor = menuCursor == 0 ? items.length - 1 : --menuCursor;
				while (items[menuCursor] == null || items[menuCursor].equals("")) {
					menuCursor = menuCursor == 0 ? items.length - 1 : --menuCursor;
				}
				return true;
			}
			if (Input.isPressed(10)) {
				menuCursor = menuCursor == items.length - 1 ? 0 : ++menuCursor;
				while (items[menuCursor] == null || items[menuCursor].equals("")) {
					menuCursor = menuCursor == items.length - 1 ? 0 : ++menuCursor;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Confirm ends the frame loop, which then destroys the app. When the previous screen was the
	 * pause menu, all resources are unloaded first.
	 */
	private static void updateExitPrompt() {
		if (Input.isPressed(20480)) {
			if (previousScreenId == 7) {
				unloadResources(true);
			}
			gameRunning = false;
			return;
		}
		if (Input.isPressed(8192)) {
			setScreen(previousScreenId);
		}
	}

	private static void drawExitPrompt(Graphics g) {
		fillBackground(g, 0);
		Util.drawOutlinedText(g, "Bạn có muốn thoát khỏi trò chơi không?", 120, 160,
				Graphics.BOTTOM | Graphics.HCENTER, 0x6E0CAB, -1);
		drawSoftKeys(g, "Xác nhận", "Trở về", 0x6E0CAB, 0);
	}

	/**
	 * Labels sit on the bottom text line, the left one left-aligned and the right one
	 * right-aligned. A null label is skipped, and the clip is reset to the full screen first.
	 */
	public static final void drawSoftKeys(Graphics g, String leftText, String rightText,
			int textColor, int outlineColor) {
		g.setClip(0, 0, 240, 320);
		if (leftText != null) {
			Util.drawOutlinedText(g, leftText, 0, 320 - Style.lineHeight,
					Graphics.TOP | Graphics.LEFT, textColor, outlineColor);
		}
		if (rightText != null) {
			Util.drawOutlinedText(g, rightText, 240, 320 - Style.lineHeight,
					Graphics.TOP | Graphics.RIGHT, textColor, outlineColor);
		}
	}

	/**
	 * Moves the screen centre one step per frame and runs the world so actors keep moving. On the
	 * frame after the last step it switches to the script screen.
	 */
	private static void updateCameraPan() {
		if (moveSteps == 0) {
			setScreen(16);
			return;
		}
		moveSteps--;
		camX += cameraDx;
		camY += cameraDy;
		Camera.moveTo(camX >> 8, camY >> 8);
		updateWorldTick();
	}

	/**
	 * Rebuilds the actor pool for a freshly loaded map: releases old animations, puts a new Actor
	 * in every shell with the hero in shell 0, chains all 120 shells into the free list, clears
	 * the id map and computes each map actor's zone mask. It then activates map actor 0 as primary
	 * into shell 0 and resets the camera, script counters and input. actorIndexMap and
	 * actorZoneMasks must already be sized for this map.
	 */
	private static void resetMapActors() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].animPlayer != null) {
				actors[i].animPlayer.release();
				actors[i].animPlayer = null;
			}
			actors[i] = new Actor();
		}
		if (player == null) {
			player = new Hero();
		}
		player.animPlayer = null;
		actors[0] = player;
		if (Debug.enabled) {
			Debug.activeActors = 0;
		}
		// Builds the free list 0 → 1 → … → 119; the active list starts empty.
		for (int i = 0; i < 120; i++) {
			actorNextIndex[i] = (short) (i + 1);
			actorPrevIndex[i] = (short) (i - 1);
			actors[i].slot = -1;
		}
		actorPrevIndex[0] = -1;
		actorNextIndex[119] = -1;
		actorListHead = -1;
		actorFreeHead = 0;
		for (int i = 0; i < GameData.actorCount; i++) {
			actorIndexMap[i] = -1;
			copyActorBounds(i, Actor.boundsBuffer);
			actorZoneMasks[i] = computeZoneMask(Actor.boundsBuffer);
		}
		Actor.spawnCount = 0;
		Camera.locked = false;
		Ui.reset();
		activateActor(0, true);
		player.init();
		Script.active = false;
		player.focusCamera();
		Camera.follow(false);
		Script.moveCount = 0;
		Script.runCount = 0;
		mapNeedsRefresh = true;
		Ui.scrollX = 0;
		Ui.scrollY = 0;
		Input.clear();
		// First renderer update with a full refresh, so the first frame is complete.
		mapRenderer.update(Camera.x, Camera.y, mapNeedsRefresh);
		System.gc();
	}

	/**
	 * Copies the persistent actor fields of the current map into savedActorData before writing the
	 * two save records.
	 */
	public static final void saveGame() {
		storeMapActors(currentMap);
		SaveGame.save("EE_GAME", 1);
		SaveGame.save("EE_CLEARGAME", 1);
	}

	/**
	 * Counts loadPercent up one per frame. When it and loadStep have both reached 100, it places
	 * the hero by gameState, then runs the shared finish: bag refresh, reset of type-2 script
	 * variables, a UI fade, camera follow, music and renderer reset. The first arrival on each map
	 * from 3 up is recorded in mapArrivals.
	 */
	private static void updateLoading() {
		loadPercent++;
		if ((loadPercent = Math.min(100, loadPercent)) >= 100 && loadStep >= 100) {
			loadPercent = 0;
			mapTitleShown = true;

			switch (gameState) {
			case 0:
				// The screen switch comes first, so the gameplay image pool is current while the
				// new hero is built.
				setScreen(4);
				resetMapActors();
				player.initNewGame();
				// A new game on map 0 gets the starting bag contents and full HP. stats[0] is the
				// HP that drawWorld draws against the maximum in stats[1].
				if (currentMap == 0) {
					Bag.add(0, 2, 1);
					Bag.add(0, 21, 1);
					Bag.add(0, 36, 1);
					Bag.add(0, 30, 1);
					Bag.add(0, 44, 1);
					Bag.equip(0);
					Bag.equip(0);
					Bag.equip(0);
					Bag.equip(0);
					Bag.equip(0);
					Bag.add(0, 37, 1);
					Bag.add(0, 38, 1);
					Bag.add(0, 39, 1);
					Bag.add(0, 40, 1);
					Bag.add(1, 0, 3);
					Bag.add(1, 1, 4);
					Bag.add(1, 2, 5);
					player.stats[0] = player.stats[1];
				}
				EnemyActor.spawnEnabled = true;
				NpcActor.gateCount = 0;
				NpcActor.gateIndex = 0;
				for (int i = 0; i < NpcActor.gateFlags.length; i++) {
					NpcActor.gateFlags[i] = false;
				}
				resetPending = true;
				break;
			case 1:
				resetMapActors();
				// Loaded game: the hero's data and position come from the save. Actors in view are
				// then activated so the saved fields for this map can be applied to them.
				player.copyFrom(SaveGame.hero);
				player.setAnimation(0, false);
				player.posX = SaveGame.hero.posX;
				player.posY = SaveGame.hero.posY;
				player.focusCamera();
				Camera.follow(false);
				updateActorActivation();
				restoreActorData(currentMap);
				setScreen(4);
				break;
			// Map transition: the hero appears at the stored spawn point facing spawnMode. Actors
			// are activated before their saved fields are restored, since restoreActorData only
			// touches active actors.
			case 2:
				resetMapActors();
				player.setPosition(spawnX, spawnY);
				player.setAnimation(player.attributes[37], false);
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				player.face(Actor.toFacing(spawnMode));
				player.changeAction(0, -1, true);
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				updateActorActivation();
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				restoreActorData(currentMap);
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				player.focusCamera();
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				Camera.follow(false);
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				resetPending = true;
				if (spawnFlag) {
					setScreen(16);
				} else {
					setScreen(4);
				}
				System.out.println("X:" + (player.posX >> 8) + "Y:"
						+ (player.posY >> 8));
				break;
			default:
				break;
			}
			Bag.refresh();
			// Script variables of type 2 are reset on every map load.
			for (int j = 0; j < Script.variables.length; j++) {
				if (Script.variableTypes[j] == 2) {
					Script.variables[j] = 0;
				}
			}
			Ui.startFade(1, 1);
			Input.clear();
			Camera.follow(false);
			Ui.reset();
			player.setMotion(0, Hero.idleAction, 0);
			Music.play(0);
			mapRenderer.reset();

			// Maps 0 to 2 are not tracked, hence the offset of 3.
			if (currentMap >= 3 && mapReached[currentMap - 3] == 0) {
				mapArrivals[currentMap - 3][0] = player.posX >> 8;
				mapArrivals[currentMap - 3][1] = player.posY >> 8;
				mapReached[currentMap - 3] = 1;
			}
		}
	}

	/**
	 * Draws the progress text, two running sprites that cross the screen as loadPercent rises, and
	 * a random tip wrapped at 220 pixels.
	 */
	private static void drawLoading(Graphics g) {
		loadingCounter = 0;
		fillBackground(g, 0);
		Util.drawOutlinedText(g, "Loading " + loadPercent + "%", 120, 300,
				Graphics.BOTTOM | Graphics.HCENTER, 0xFFF000, 0x8F2157);
		int frame;
		// loadingFrame cycles 0 to 7, so the frame stays within 0 to 3. The sprite x is
		// loadPercent × 240 / 100: at 50% the first sprite is at x 120 and the second 100 pixels
		// to its right, and the second moves down 2 pixels on odd frames.
		if ((frame = loadingFrame / 2) < 4 && loadingImage1 != null) {
			g.drawRegion(loadingImage1, 0, frame * 66, 100, 66,
					0, loadPercent * 240 / 100, 210,
					Graphics.TOP | Graphics.HCENTER);
			g.drawRegion(loadingImage2, 0, frame * 48, 42, 48,
					0, 100 + loadPercent * 240 / 100,
					220 + (frame % 2 << 1), Graphics.TOP | Graphics.HCENTER);
		}
		if (++loadingFrame > 7) {
			loadingFrame = 0;
		}
		Util.drawOutlinedText(g, "Mẹo chơi game", 120, 40, Graphics.TOP
				| Graphics.HCENTER, 0xFFCC77, -1);
		String tip = Texts.tips[tipIndex << 1] + " "
				+ Texts.tips[(tipIndex << 1) + 1];
		String[] tipLines = Util.wrapText(tip, g.getFont(), 220);
		int lineHeight = g.getFont().getHeight();
		for (int i = 0; i < tipLines.length; i++) {
			Util.drawOutlinedText(g, tipLines[i], 120, 70 + lineHeight * i,
					Graphics.TOP | Graphics.HCENTER, 0x03ACFF, -1);
		}
	}

	/**
	 * Back returns to the previous screen. Key bits 8 and 4 page forward and back within the page
	 * count set by the last drawList.
	 */
	private static void updateList() {
		if (Input.isPressed(8192)) {
			setScreen(previousScreenId);
		}
		if (Input.isPressed(8)) {
			if (listPage < listPageCount - 1) {
				listPage++;
			}
		} else if (Input.isPressed(4)) {
			if (listPage > 0) {
				listPage--;
			}
		}
	}

	private static void drawList(Graphics g) {
		fillBackground(g, 0);
		listPageCount = (listItems.length - 1) / 10 + 1;
		if (listPage >= listPageCount || listPage < 0) {
			listPage = (listPage + listPageCount) % listPageCount;
		}
		int startIndex = listPage * 10;
		for (int i = 0; i < 10 && startIndex + i < listItems.length; i++) {
			Util.drawOutlinedText(g, listItems[startIndex + i], 120, 60
					+ (Style.lineHeight + 3) * i, Graphics.BOTTOM
					| Graphics.HCENTER, 0xFFCC00, -1);
		}
		if (listPage != 0) {
			Util.drawOutlinedText(g, "<<", 105, 295, Graphics.TOP
					| Graphics.HCENTER, 0xFFCC00, -1);
		}
		if (listPage != listPageCount - 1) {
			Util.drawOutlinedText(g, ">>", 135, 295, Graphics.TOP
					| Graphics.HCENTER, 0xFFCC00, -1);
		}
		drawSoftKeys(g, "", Style.softKeyLabels[1], 0xFFCC00, 0);
	}

	/**
	 * Scrolls the about text up as introTimer grows and restarts once the text has scrolled 320
	 * pixels plus 20 per line.
	 */
	private static void drawScrollList(Graphics g) {
		fillBackground(g, 0);
		if (listItems != null) {
			Util.drawLines(listItems, 120, 320 - introTimer, 0xFFCC00,
					-1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (introTimer - 320 >= listItems.length * 20) {
			introTimer = 0;
		}
		drawSoftKeys(g, "", Style.softKeyLabels[1], 0xFFCC00, 0);
	}

	/**
	 * Resume returns to the previous screen if it was gameplay (4) or the script screen (16), and
	 * to gameplay otherwise. The other items open the shop, help, sound options and the
	 * return-to-menu prompt; back also resumes gameplay.
	 */
	private static void updatePauseMenu() {
		navigateMenu(pauseMenuItems);
		if (Input.isPressed(20480)) {
			switch (menuCursor) {
			case 0:
				if (previousScreenId != 4 && previousScreenId != 16) {
					setScreen(4);
					return;
				}
				setScreen(previousScreenId);
				return;
			case 1:
				setScreen(30);
				return;
			case 2:
				setScreen(9);
				return;
			case 3:
				setScreen(21);
				return;
			case 4:
				setScreen(29);
				break;
			default:
				break;
			}
			return;
		}
		if (Input.isPressed(8192)) {
			setScreen(4);
		}
	}

	/**
	 * Draws the world under a panel that slides in as menuOffset halves (260, 130, 65 … 0), with a
	 * pulsing highlight. Rows of hidden entries are removed from the layout.
	 */
	private static void drawPauseMenu(Graphics g) {
		drawWorld(g);
		g.setClip(0, 0, 240, 320);
		menuOffset /= 2;
		Ui.drawPanel(g, 40, 100 - menuOffset, 160, 160, Integer.MIN_VALUE, 0);
		// menuAnim climbs by 2 and resets at 10, so the fade argument steps through 80, 60, 40, 20
		// and 0.
		menuAnim += 2;
		int offsetY = 0;
		for (int i = 0; i < pauseMenuItems.length; i++) {
			if (pauseMenuItems[i] != null && !pauseMenuItems[i].equals("")) {
				if (i == menuCursor) {
					// Hidden entries above the cursor pull the highlight up by a row: with the
					// shop hidden and the cursor on 2, it sits on the second visible row.
					Util.fillFading(g, 0xFF0000, 40, offsetY + 106
							+ (Style.lineHeight + 5) * menuCursor - 1
							- menuOffset, 160, Style.lineHeight + 2, 100 - 10
							* menuAnim);
				}
			} else {
				offsetY -= Style.lineHeight + 5;
			}
		}
		if (menuAnim >= 10) {
			menuAnim = 0;
		}
		int textOffsetY = 0;
		for (int i = 0; i < pauseMenuItems.length; i++) {
			if (pauseMenuItems[i] != null && !pauseMenuItems[i].equals("")) {
				if (pauseMenuItems[i].startsWith("Tinh Phẩm")) {
					Util.drawOutlinedText(g, pauseMenuItems[i], 120, textOffsetY + 106
							+ (Style.lineHeight + 5) * i - menuOffset, Graphics.TOP
							| Graphics.HCENTER, 0xFF, 0x03ACFF);
				} else {
					Util.drawOutlinedText(g, pauseMenuItems[i], 120, textOffsetY + 106
							+ (Style.lineHeight + 5) * i - menuOffset, Graphics.TOP
							| Graphics.HCENTER, 0xFFFF00, -1);
				}
			} else {
				textOffsetY -= Style.lineHeight + 5;
			}
		}
		g.setColor(0x00FF00);
		g.drawString("Xác nhận", 40, 260 - menuOffset,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Trở về", 200, 260 - menuOffset,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static final void resetImagePool() {
		AnimationLoader.currentImages = GameData.images;
	}

	public static final void showHud() {
		hudTimer = 0;
		hudVisible = true;
	}

	/**
	 * Runs one gameplay frame: world update, death check, path skipping, hero input, HUD timeout,
	 * the pause and inventory keys, and gate travel.
	 */
	private static void updateGameplay() {
		// Positions are in 1/256 pixels: the billing prompt appears on map 0 beyond x 1608 and
		// above y 264 pixels while Billing.purchased[0] is false.
		if (player.posX >= 411648 && player.posY <= 67584
				&& currentMap == 0 && !Billing.purchased[0]) {
			Billing.prompt((byte) 0);
		}
		// Captured before the world update, which can end the path.
		boolean pathWasActive = selectedPath >= 0;
		updateWorldTick();
		if (Hero.dead) {
			// Death on maps above 1 opens the revive prompt (screen 33); on maps 0 and 1 it goes
			// to screen 23.
			if (currentMap > 1) {
				setScreen(33);
				Input.clear();
			} else {
				setScreen(23);
				Input.clear();
			}
		}
		// skip the running path scene
		if (cameraTarget != null && cameraTarget.getProperty(16399) == 0
				&& pathWasActive && Input.isPressed(4096)) {
			// Runs world updates without drawing until the path finishes.
			while (selectedPath >= 0 && pathIndex >= 0) {
				updateWorldTick();
			}
		}
		player.handleInput();
		if (++hudTimer > 140) {
			hudVisible = false;
		}
		if (Input.isPressed(4096) && player.stats[0] > 0 && !actionLocked) {
			setScreen(7);
		} else if (Input.isPressed(8192) && player.stats[0] > 0 && !actionLocked) {
			player.velocityY = 0;
			player.velocityX = 0;
			setScreen(20);
			InventoryScreen.open(0);
			InventoryScreen.cursor = 0;
			Input.clear();
		}
		if (NpcActor.gateTriggered) {
			Camera.locked = false;
			// Gate targets are map gateIndex + 3 at tile centres: tile (10, 4) becomes pixel (168,
			// 72).
			int targetMapId = NpcActor.gateIndex + 3;
			int targetGridX = NpcActor.gateCoords[NpcActor.gateIndex << 1];
			int targetGridY = NpcActor.gateCoords[(NpcActor.gateIndex << 1) + 1];
			short targetWorldX = (short) ((targetGridX << 4) + 8);
			short targetWorldY = (short) ((targetGridY << 4) + 8);
			Input.clear();
			// A gate into the map already loaded only clears the trigger.
			if (targetMapId != currentMap) {
				enterMap(targetMapId, targetWorldX, targetWorldY, player.getDirection(),
						false);
				return;
			}
			NpcActor.gateTriggered = false;
		}
	}

	/**
	 * Draws the HUD and world, an optional map overlay and, while fadeActive, a wipe. A black bar
	 * over the "ci" image shrinks by one pixel per frame from its right end, then 20 more frames
	 * pass before the transition ends.
	 */
	private static void drawGameplay(Graphics g) {
		drawHud(g);
		if (mapOverlayVisible) {
			mapRenderer.drawOverlay(g);
		}
		if (fadeActive) {
			fadeTimer++;
			if (fadeImage == null) {
				fadeImage = Util.loadImage("ci");
			}
			fillBackground(g, 0);
			g.drawImage(fadeImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0);
			g.fillRect((240 - fadeImage.getWidth()) / 2,
					(320 - fadeImage.getHeight()) / 2,
					fadeImage.getWidth() - fadeTimer, fadeImage.getHeight());

			Ui.drawTransition(g);
			if (fadeTimer == fadeImage.getWidth() + 20) {
				fadeImage = null;
				fadeActive = false;
				fadeTimer = 0;
				Ui.endTransition();
			}
		}
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds, leaving out zero hours and minutes:
	 * 3725000 gives "1 giờ2 phút5 giây".
	 */
	private static String getElapsedTimeText(long t) {
		String str = "";
		long seconds;
		if ((seconds = t / 1000L) / 3600L > 0L) {
			str = new StringBuffer().append(str).append(seconds / 3600L)
					.append(" giờ").toString();
			seconds %= 3600L;
		}
		if (seconds / 60L > 0L) {
			str = new StringBuffer().append(str).append(seconds / 60L)
					.append(" phút").toString();
			seconds %= 60L;
		}
		return new StringBuffer().append(str).append(seconds).append(
				" giây").toString();
	}

	/**
	 * Draws a gameplay frame in layers: world, windows, effects and foreground, then the
	 * countdown, the hint marquee and the NPC timers. The countdown and the timers lose 50 ms per
	 * draw, matching the 50 ms frame.
	 */
	private static void drawHud(Graphics g) {
		fillBackground(g, 0);
		Ui.update();
		drawWorld(g);
		Ui.drawWindows(g);
		Effects.draw(g);
		Ui.drawForeground(g);
		if (countdownRunning) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString(getElapsedTimeText(scrollTimer), 120, 60,
					Graphics.BOTTOM | Graphics.HCENTER);
			if (!countdownPaused) {
				scrollTimer -= 50;
			}
			if (scrollTimer < 0) {
				countdownRunning = false;
				setScreen(23);
			}
		}
		if (currentMap == 0 && showHint && screenId == 4) {
			if (shownTextIndex != Texts.hintIndex) {
				// A new hint first grows a coloured band by 2 pixels per frame until it is half a
				// line tall, then swaps in the text.
				if (menuAnim < Style.lineHeight / 2) {
					if ((menuAnim += 2) > Style.lineHeight / 2) {
						menuAnim = Style.lineHeight / 2;
					}
					Util.fillFading(g, 0xA003ACFF, 0, 55 + Style.lineHeight
							/ 2 - menuAnim, 240, Style.lineHeight
							/ 2 + 2 * menuAnim, 100 - 10 * menuAnim);
				} else {
					shownTextIndex = Texts.hintIndex;
					textOffset = 0;
					menuAnim = 0;
				}
			} else {
				Util.fillAlpha(g, 0, 55, 240, Style.lineHeight, 0xA0000000);
				// Text scrolls until its full width plus the screen width has passed. Hint 9 then
				// ends the marquee; the others repeat.
				if (textOffset < 240 + Texts.hints[Texts.hintIndex].length()
						* Style.charWidth) {
					textOffset += 3;
				} else if (Texts.hintIndex == 9) {
					showHint = false;
				} else {
					textOffset = 0;
				}
				// Right-anchored at 240 - textOffset + text width, so the text starts just off the
				// right edge and moves left. A 20-character hint at charWidth 12 starts with its
				// left edge at x 240.
				Util.drawOutlinedText(g, Texts.hints[Texts.hintIndex],
						240 - textOffset + Texts.hints[Texts.hintIndex].length() * Style.charWidth,
						55 + Style.lineHeight, Graphics.BOTTOM | Graphics.RIGHT, 0x03ACFF, -1);
			}
		}
		if (NpcActor.timersVisible) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFFFF00);
			for (int i = 0; i < NpcActor.timerOwners.length; i++) {
				if (NpcActor.timerOwners[i] != null && NpcActor.timers[i] > 0) {
					// Each running timer is drawn above the hero, 15 pixels higher per timer
					// index.
					g.drawString(getElapsedTimeText(NpcActor.timers[i]), (player.posX >> 8)
							- Camera.view[0], (player.posY >> 8) - Camera.view[1] - 100
							- i * 15, Graphics.TOP | Graphics.HCENTER);
					NpcActor.timers[i] -= 50;
					// A timer that drops below 60 ms expires: it is zeroed, timers are hidden and
					// timerExpired is raised.
					if (NpcActor.timers[i] < 60) {
						NpcActor.timers[i] = 0;
						NpcActor.timersVisible = false;
						NpcActor.timerExpired = true;
					}
				}
			}
		}
	}

	/**
	 * Screen 19 runs actor activation and ticking, the path and a map refresh, without the
	 * gameplay keys.
	 */
	private static void updateCutscene() {
		updateActorActivation();
		updatePath();
		mapRenderer.update(Camera.x, Camera.y, mapNeedsRefresh);
		mapNeedsRefresh = false;
	}

	/**
	 * visibleRows is the number of visible rows, count the total option count.
	 */
	private static void setChoiceRange(byte visibleRows, byte count) {
		choiceVisibleRows = visibleRows;
		choiceCount = count;
		selectedChoice = 0;
		choiceOffset = 0;
	}

	/**
	 * Waits for the windows to open, then moves the highlight with scrolling, pages the question
	 * on key bits 8, and on 16384 stores the answer and returns to the script screen.
	 */
	private static void updateChoice() {
		tickActors();
		if (!Ui.windowsReady) {
			return;
		}
		if (Input.isPressed(1)) {
			if (--selectedChoice < choiceCount - choiceVisibleRows
					&& choiceOffset >= choiceCount - choiceVisibleRows) {
				choiceOffset--;
			}
			if (selectedChoice == -1) {
				// Moving up from the first option wraps to the last, with the window scrolled to
				// the bottom.
				selectedChoice = choiceTexts.length - 1;
				choiceOffset = (byte) (choiceCount - choiceVisibleRows);
			}
			Input.clear();
		} else if (Input.isPressed(2)) {
			// With 5 options and 3 rows, moving down to option 3 scrolls to offset 1 and option 4
			// to offset 2. Moving down again wraps to option 0 at offset 0.
			if (++selectedChoice >= choiceVisibleRows
					&& selectedChoice <= choiceCount
					&& choiceOffset + choiceVisibleRows < choiceCount) {
				choiceOffset++;
			}
			if (selectedChoice == choiceTexts.length) {
				selectedChoice = 0;
				choiceOffset = 0;
			}
			Input.clear();
		}
		if (Input.isPressed(8)) {
			// Pages through the question: from the last page back to the start, otherwise on from
			// where the last draw stopped.
			if (textEnd == dialogFullText.length()) {
				textStart = 0;
				textEnd = dialogFullText.length();
			} else {
				textStart = textEnd;
				textEnd = dialogFullText.length();
			}
			Input.clear();
		}
		if (Input.isPressed(16384) && selectedChoice != -1) {
			GameData.choiceAnswers[dialogSetId] = selectedChoice;
			setScreen(16);
			Input.clear();
		}
	}

	/**
	 * Lays out the question one character at a time in the question box, applying sign markup and
	 * wrapping at the right edge or at a space close to it. It stops after four lines by cutting
	 * textEnd there, and each character gets a one-pixel outline. The options are then drawn in
	 * their own box.
	 */
	private static void drawChoiceDialog(Graphics g) {
		drawHud(g);
		if (Ui.windowsReady) {
			String text = dialogFullText;
			short[] signs = dialogSignData;
			int[] rect = dialogRect;
			int x = rect[1];
			int y = rect[2] + 3;
			int lineCount = 0;
			g.setColor(textColor);
			g.setFont(Style.fontNormal);
			int rightLimit = rect[1] + rect[3];
			// A space becomes a break point once it passes the margin left by the width of
			// "nhung", so a line can end at a space before the right edge.
			int spaceLimit = rightLimit - g.getFont().stringWidth("nhung");
			for (int ch = textStart; ch < textEnd; ch++) {
				boolean lineBreak = false;
				int signIndex = 0;
				// Every triplet is checked for each character, so several signs can apply at one
				// position.
				for (int j = 0; j < signs.length / 3; j++) {
					if (ch == signs[signIndex]) {
						switch (signs[signIndex + 1]) {
						case 0:
							lineBreak = true;
							break;
						case 1:
							break;
						case 2: {
							short style = signs[signIndex + 2];
							g.setColor(getDialogColor(style));
							g.setFont(getDialogFont(style));
							break;
						}
						case 3:
							g.setColor(getDialogColor(0));
							g.setFont(getDialogFont(0));
							break;
						default:
							System.out.println("matchDialogSign():no match the dialog text sign = "
									+ signs[j + 1]);
							break;
						}
					}
					signIndex += 3;
				}
				char c = text.charAt(ch);
				int charWidth = g.getFont().charWidth(c);
				int nextX = x + charWidth;
				if (lineBreak || nextX > rightLimit || c == ' ' && nextX > spaceLimit) {
					lineCount++;
					x = nextX = rect[1];
					if (c == ' ') {
						nextX -= charWidth;
					}
					y += Style.lineHeight;
					if (lineCount >= 4) {
						// Cutting textEnd also ends the loop; the next page starts at this
						// character.
						textEnd = ch;
						continue;
					}
				}
				savedColor = g.getColor();
				g.setColor(0xFFFF);
				g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(savedColor);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				x = nextX;
				// Drawing the last character restores the full length, which is how updateChoice
				// knows the question is finished.
				if (ch == text.length() - 1) {
					textEnd = text.length();
				}
			}
			drawChoices(g, choiceRect, 0xFFFFFF, 0);
		}
	}

	/**
	 * Draws the visible option rows, one line each from choiceOffset; the highlighted option is
	 * cyan and the others white.
	 */
	private static void drawChoices(Graphics g, int[] rect, int color,
			int anchor) {
		int x = rect[1];
		int y = rect[2] + 3;
		int width = rect[3];
		int lineHeight = Style.lineHeight;
		for (int idx = choiceOffset; idx < choiceVisibleRows + choiceOffset; idx++) {
			if (selectedChoice == idx) {
				Util.drawTextInBox(g, choiceTexts[idx], x, y + lineHeight
						* (idx - choiceOffset), width, Style.lineHeight, 0xFFFF, 0);
			} else {
				Util.drawTextInBox(g, choiceTexts[idx], x, y + lineHeight
						* (idx - choiceOffset), width, Style.lineHeight, 0xFFFFFF, 0);
			}
		}
	}

	/**
	 * Loads the line, its markup and its speaker for screen 15, creates the portrait once if the
	 * line has one, and opens the dialog box for the mode. The full text starts as one page in
	 * white.
	 */
	private static void setupDialog() {
		dialogActor = Script.getActor(dialogActorId);
		dialogText = Script.dialogTexts[dialogRowIndex];
		dialogSigns = Script.dialogSigns[dialogRowIndex];
		if (dialogAvatarAction != -1 && GameData.avatarAnimation >= 0) {
			int avatarX = 30;
			if (dialogSubtype == 1) {
				avatarX = 200;
			}
			if (avatarPortrait == null) {
				avatarPortrait = new AnimationPlayer(GameData.animations[GameData.avatarAnimation],
						avatarX, 242, dialogAvatarAction);
			}
		}
		textStart = 0;
		textEnd = dialogText.length();
		textColor = 0xFFFFFF;
		switch (dialogMode) {
		case 0:
		case 2:
		case 3:
			Ui.mainWindow = Ui.open(10, 242, 220, 64, 6, Ui.windowStyle, 3);
			dialogRect = new int[] { 0, 10, 242, 220, 64 };
			return;
		case 1:
			Ui.mainWindow = Ui.open(20, 120, 200, 80, 6, Ui.windowStyle, 3);
			dialogRect = new int[] { 0, 20, 120, 200, 80 };
			break;
		default:
			break;
		}
	}

	/**
	 * Ticks every active actor, reading the next link before each tick.
	 */
	public static final void tickActors() {
		for (int shellIndex = actorListHead; shellIndex >= 0; shellIndex = nextShellIndex) {
			nextShellIndex = actorNextIndex[shellIndex];
			actors[shellIndex].tick();
		}
	}

	/**
	 * Once the window is open, confirm either closes the box and returns to the script screen when
	 * the last page is shown, or moves on to the next page. Mode 2 injects the confirm bit into
	 * Input.state after 19 frames, so its lines advance by themselves.
	 */
	private static void updateDialog() {
		tickActors();
		if (!Ui.windowsReady) {
			return;
		}
		switch (dialogMode) {
		case 2:
			if (Input.isPressed(16384)) {
				autoConfirmTimer = 0;
				break;
			}
			// confirms the line automatically after a short wait
			if (++autoConfirmTimer > 18) {
				autoConfirmTimer = 0;
				Input.state |= 0x4000;
			}
			break;
		default:
			break;
		}
		if (Input.isPressed(16384)) {
			if (textEnd == dialogText.length()) {
				Ui.dismiss(Ui.mainWindow);
				setScreen(16);
			} else {
				textStart = textEnd;
				textEnd = dialogText.length();
				textColor = savedColor;
			}
			Input.clear();
		}
	}

	/**
	 * Draws the HUD, then the portrait and dialog text once the window is open. Mode 1 has no
	 * portrait and mode 2 shows no text.
	 */
	private static void drawDialogFrame(Graphics g) {
		drawHud(g);
		switch (dialogMode) {
		case 0:
		case 3:
			if (dialogSubtype == 0) {
				if (Ui.windowsReady) {
					if (avatarPortrait != null) {
						drawPortrait(g, avatarPortrait);
					}
					drawDialogLines(g, 2, -1, dialogRect, 0x9F5400);
					return;
				}
				break;
			}
			if (Ui.windowsReady) {
				if (avatarPortrait != null) {
					avatarPortrait.transform = -1;
					drawPortrait(g, avatarPortrait);
				}
				drawDialogLines(g, 2, -1, dialogRect, 0x9F5400);
				return;
			}
			break;
		case 1:
			if (Ui.windowsReady) {
				drawDialogLines(g, 2, -1, dialogRect, 0x9F5400);
			}
			break;
		case 2:
			return;
		default:
			break;
		}
	}

	/**
	 * Same layout as the question drawer, but it starts 4 pixels inside the box, stops after two
	 * lines and outlines in brown. Sign kind 1 sets the speaker's expression to value - 1.
	 */
	private static void drawDialogLines(Graphics g, int selectedId,
			int counter, int[] rect, int drawFrameColor) {
		int x = rect[1] + 4;
		int y = rect[2] + 4;
		int lineCount = 0;
		g.setColor(textColor);
		g.setFont(Style.fontNormal);
		int rightLimit = rect[1] + rect[3];
		int spaceLimit = rightLimit - g.getFont().stringWidth("nhung");
		for (int ch = textStart; ch < textEnd; ch++) {
			boolean lineBreak = false;
			int signIndex = 0;
			for (int j = 0; j < dialogSigns.length / 3; j++) {
				if (ch == dialogSigns[signIndex]) {
					switch (dialogSigns[signIndex + 1]) {
					case 0:
						lineBreak = true;
						break;
					case 1:
						if (dialogActor != null) {
							dialogActor.setExpression(dialogSigns[signIndex + 2] - 1);
						}
						break;
					case 2: {
						short style = dialogSigns[signIndex + 2];
						g.setColor(getDialogColor(style));
						g.setFont(getDialogFont(style));
						break;
					}
					case 3:
						g.setColor(getDialogColor(0));
						g.setFont(getDialogFont(0));
						break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = "
								+ dialogSigns[j + 1]);
						break;
					}
				}
				signIndex += 3;
			}
			char c = dialogText.charAt(ch);
			int charWidth = g.getFont().charWidth(c);
			int nextX = x + charWidth;
			if (lineBreak || nextX > rightLimit || c == ' ' && nextX > spaceLimit) {
				lineCount++;
				x = nextX = rect[1] + 4;
				if (c == ' ') {
					nextX -= charWidth;
				}
				y += Style.lineHeight;
				if (lineCount >= 2) {
					textEnd = ch;
					continue;
				}
			}
			savedColor = g.getColor();
			g.setColor(0x9F5400);
			g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(savedColor);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x = nextX;
			if (ch == dialogText.length() - 1) {
				textEnd = dialogText.length();
			}
		}
		// Kept so the next page continues in the last colour used.
		savedColor = g.getColor();
	}

	/**
	 * Column 1 of the style row picks the font: 0 normal, 1 bold, 2 large, anything else normal.
	 */
	private static Font getDialogFont(int i) {
		switch (GameData.textStyles[i][1]) {
		case 0:
			return Style.fontNormal;
		case 1:
			return Style.fontBold;
		case 2:
			return Style.fontLarge;
		default:
			return Style.fontNormal;
		}
	}

	/**
	 * Column 0 of the style row picks the colour: 0 is white, and other values index Style.colors.
	 */
	private static int getDialogColor(int i) {
		short color;
		switch (color = GameData.textStyles[i][0]) {
		case 0:
			return 0xFFFFFF;
		default:
			return Style.colors[color];
		}
	}

	/**
	 * Style 0 uses 20 pixels; the others come from Style.lineHeights.
	 */
	public static final int getDialogLineHeight(int i) {
		switch (i) {
		case 0:
			return 20;
		default:
			return Style.lineHeights[i];
		}
	}

	/**
	 * Advances and draws the animation, returning true on frames where its state flag 4 is set. A
	 * null animation draws nothing and returns false.
	 */
	public static final boolean drawDialogBox(Graphics g, AnimationPlayer box) {
		if (box == null) {
			return false;
		}
		box.update();
		box.drawWith(g, null);
		if (box.hasState(4)) {
			return true;
		}
		return false;
	}

	/**
	 * The image pool is switched before the null check, so it changes even when nothing is drawn.
	 */
	public static final void drawPortrait(Graphics g, AnimationPlayer portrait) {
		AnimationLoader.currentImages = GameData.images;
		if (portrait == null) {
			return;
		}
		portrait.draw(g);
		portrait.update();
	}

	/**
	 * On screen 16, shows the inventory page instead of the world when showMapPage is set, then
	 * restores the gameplay image pool and the full clip.
	 */
	private static void drawMapPageOrWorld(Graphics g) {
		if (showMapPage) {
			InventoryScreen.draw(g);
			resetImagePool();
			g.setClip(0, 0, 240, 320);
			return;
		}
		drawHud(g);
	}

	/**
	 * Each paint is one game frame. While paused it only shows the pause image and listens for
	 * back. Otherwise it runs the current screen's update and draw, then the fade-out cover.
	 */
	public final void paint(Graphics g) {
		if (!gameRunning) {
			return;
		}
		graphics = g;
		if (paused) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			if (pauseImage == null) {
				pauseImage = Util.loadImage("pause");
			}
			if (pauseImage != null) {
				graphics.drawImage(pauseImage, 120, 160, Graphics.VCENTER
						| Graphics.HCENTER);
				graphics.setColor(0xFFFF00);
				graphics.drawString("Trở về", 237, 300,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			// The paused state has no update step, so its back key is handled here during drawing.
			if (Input.isPressed(8192)) {
				paused = false;
				if (Music.enabled) {
					Music.play(savedTrack);
				}
				Input.clear();
			}
			return;
		}

		directGraphics = DirectUtils.getDirectGraphics(g);

		// UI flags are read fresh each frame, before any screen uses them.
		Ui.flags = Ui.readFlags();
		g.setFont(Style.fontNormal);
		switch (screenId) {
		case 0:
			updateIntro();
			if (screenId == 0) {
				drawIntro(graphics);
			}
			break;
		case 2:
			updateMainMenu();
			if (screenId == 2) {
				drawMainMenu(graphics);
			}
			break;
		case 3:
			updateLoading();
			if (screenId == 3) {
				drawLoading(graphics);
			}
			break;
		case 4:
			updateGameplay();
			if (screenId == 4) {
				drawGameplay(graphics);
			}
			break;
		case 7:
			updatePauseMenu();
			if (screenId == 7) {
				drawPauseMenu(graphics);
			}
			break;
		case 8:
			updateExitPrompt();
			if (screenId == 8) {
				drawExitPrompt(graphics);
			}
			break;
		case 9:
			updateList();
			if (screenId == 9) {
				drawList(graphics);
			}
			break;
		case 10:
			// Paint itself advances the about scroller two pixels per frame and handles its back
			// key.
			introTimer += 2;
			if (Input.isPressed(8192)) {
				setScreen(previousScreenId);
			}
			if (screenId == 10) {
				drawScrollList(graphics);
			}
			break;
		case 14:
			updateQuestMenu();
			if (14 == screenId) {
				drawQuestMenu(graphics);
			}
			break;
		case 15:
			updateDialog();
			if (screenId == 15) {
				drawDialogFrame(graphics);
			}
			break;
		case 16:
			Script.update();
			if (screenId == 16) {
				drawMapPageOrWorld(graphics);
			}
			break;
		case 17:
			updateCameraPan();
			if (screenId == 17) {
				drawHud(graphics);
			}
			break;
		case 18:
			updateChoice();
			if (screenId == 18) {
				drawChoiceDialog(graphics);
			}
			break;
		case 19:
			updateCutscene();
			if (screenId == 19) {
				drawHud(graphics);
			}
			break;
		case 20:
			InventoryScreen.update();
			if (screenId == 20) {
				InventoryScreen.draw(graphics);
			}
			break;
		case 21: {
			// Sound options: item 0 turns music on and starts track 0, item 1 turns it off. Either
			// choice, or back, returns to the previous screen.
			navigateMenu(Texts.soundOptions);
			if (Input.isPressed(20480)) {
				if (menuCursor == 0) {
					Music.enabled = true;
					Music.play(0);
				} else {
					Music.enabled = false;
					Music.stop();
				}
				setScreen(previousScreenId);
			} else if (Input.isPressed(8192)) {
				setScreen(previousScreenId);
			}
			if (screenId == 21) {
				fillBackground(g, 0);
				for (int i = 0; i < Texts.soundOptions.length; i++) {
					Util.drawOutlinedText(g, Texts.soundOptions[i], 120,
							106 + (Style.lineHeight + 5) * i,
							Graphics.TOP | Graphics.HCENTER,
							0xFFCC00, -1);
				}
				Util.drawOutlinedText(g, Texts.soundOptions[menuCursor],
						120, 106 + (Style.lineHeight + 5)
								* menuCursor, Graphics.TOP
								| Graphics.HCENTER, 0xFFFFFF, 0x9F5400);
				drawSoftKeys(g, "Xác nhận", "Hủy bỏ", 0xFFCC00, -1);
			}
			break;
		}
		case 22:
			// Startup music prompt: confirm turns music on and back turns it off. Both drop the
			// prompt images and open the main menu.
			if (Input.isPressed(20480)) {
				musicImage = null;
				yesNoImage = null;
				Music.enabled = true;
				setScreen(2);
				if (!SaveGame.exists()) {
					menuCursor = 0;
				}
			} else if (Input.isPressed(8192)) {
				musicImage = null;
				yesNoImage = null;
				Music.enabled = false;
				setScreen(2);
				if (!SaveGame.exists()) {
					menuCursor = 0;
				}
			}
			if (screenId == 22) {
				fillBackground(g, 0);
				if (musicImage == null) {
					musicImage = Util.loadImage("yinyue");
					musicOnImage = Util.loadImage("kaiqiyinyue");
					soundImage = Util.loadImage("jianyi");
					yesNoImage = Util.loadImage("shifou");
				}
				g.setColor(0xFFCC00);
				g.drawImage(musicImage, 120, 120,
						Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(musicOnImage, 120, 210,
						Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(soundImage, 120, 230,
						Graphics.VCENTER | Graphics.HCENTER);
				g.drawRegion(yesNoImage, 21, 0, 20, 18,
						0, 237, 310,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.drawRegion(yesNoImage, 0, 0, 20, 18, 0, 3,
						310, Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		case 23:
			// Back unloads everything and returns to the main menu.
			if (Input.isPressed(8192)) {
				unloadResources(true);
				setScreen(2);
			}
			if (screenId == 23) {
				g.setClip(0, 0, 240, 320);
				fillBackground(g, 0);
				if (switchImage == null) {
					switchImage = Util.loadImage("sw");
				}
				g.drawImage(switchImage, 120, 160, Graphics.VCENTER
						| Graphics.HCENTER);
				Util.drawOutlinedText(g, "Trở về",
						235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0xFFCC00,
						0x8D560F);
			}
			break;
		case 24:
			// Billing receives the last key code every frame while this screen is shown.
			Billing.handleKey(lastKeyCode);
			if (screenId == 24) {
				// The world is drawn behind the billing panel except in billing mode 5.
				if (screenId != 2 && 5 != Billing.mode) {
					drawWorld(g);
				}
				Billing.draw(g, panelX, panelY);
			}
			break;
		case 27:
			updateStory();
			if (screenId == 27) {
				drawStory(graphics);
			}
			break;
		case 28:
			updateChallenge();
			if (screenId == 28) {
				drawChallenge(graphics);
			}
			break;
		case 29:
			// Return-to-menu prompt from the pause menu: confirm unloads everything first, back
			// returns to the previous screen.
			if (Input.isPressed(20480)) {
				unloadResources(true);
				setScreen(2);
			} else if (Input.isPressed(8192)) {
				setScreen(previousScreenId);
			}
			if (screenId == 29) {
				fillBackground(g, 0);
				Util.drawOutlinedText(g, Texts.exitText, 120, 160,
						Graphics.BOTTOM | Graphics.HCENTER, 0x6E0CAB, -1);
				drawSoftKeys(g, "Xác nhận", "Hủy bỏ", 0x6E0CAB, 0);
			}
			break;
		case 30:
			// Shop: up and down wrap over the three items, confirm sends the matching billing
			// request, and back returns to the pause menu.
			if (Input.isPressed(1)) {
				shopCursor = shopCursor == 0 ? shopItems.length - 1
						: --shopCursor;
			}
			if (Input.isPressed(2)) {
				shopCursor = shopCursor == shopItems.length - 1 ? 0
						: ++shopCursor;
			}
			if (Input.isPressed(20480)) {
				if (shopCursor == 0) {
					Billing.request((byte) 2, false);
				} else if (shopCursor == 1) {
					Billing.request((byte) 4, false);
				} else if (shopCursor == 2) {
					Texts.message = "Đã mua rồi, không cần mua lại!";
					Billing.request((byte) 3, true);
				}
			}
			if (Input.isPressed(8192)) {
				setScreen(7);
			}
			if (screenId == 30) {
				drawWorld(g);
				g.setClip(0, 0, 240, 320);
				Ui.drawPanel(g, 40, 70 - shopScroll, 160, 120, Integer.MIN_VALUE, 0);
				for (int i = 0; i < shopItems.length; i++) {
					Util.drawOutlinedText(g, shopItems[i], 120,
							80 + (Style.lineHeight + 5) * i - shopScroll,
							Graphics.TOP | Graphics.HCENTER,
							0xFFFF00, -1);
				}
				Util.drawOutlinedText(g,
						shopItems[shopCursor], 120,
						80 + (Style.lineHeight + 5) * shopCursor - shopScroll,
						Graphics.TOP | Graphics.HCENTER, 0xFF, 0x03ACFF);
				g.setColor(0xFFFF00);
				g.drawString("Xác nhận", 40, 190 - shopScroll,
						Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("Trở về", 200, 190 - shopScroll,
						Graphics.BOTTOM | Graphics.RIGHT);
				// The offset halves each frame: 200, 100, 50, 25, 12, 6, 3, 1, 0.
				if (shopScroll > 0) {
					shopScroll /= 2;
				}
			}
			break;
		case 31:
			// Message box over the dimmed world; back returns to the previous screen.
			if (Input.isPressed(8192)) {
				setScreen(previousScreenId);
			}
			if (screenId == 31) {
				drawWorld(g);
				g.setClip(0, 0, 240, 320);
				Util.fillAlpha(g, 0, 0, 240, 320, 0x60404040);
				Ui.drawPanel(g, 20, 130, 200, 60, Integer.MIN_VALUE, 0);
				Util.drawOutlinedText(g, Texts.message, 120, 160 - Style.lineHeight,
						Graphics.TOP | Graphics.HCENTER, 0xFFFFFF,
						0x9F5400);
				g.setColor(0x00FF00);
				g.drawString("Trở về", 220, 190, Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		case 32:
			// Billing notice: confirm calls Billing.confirm, and either key moves on to the music
			// prompt.
			if (Input.isPressed(20480)) {
				Billing.confirm();
				setScreen(22);
			} else if (Input.isPressed(8192)) {
				setScreen(22);
			}
			if (screenId == 32) {
				fillBackground(g, 0);
				short[] bounds = { 0, 0, 240, (short) (320 - Style.lineHeight) };
				TextBox.draw(g, Billing.messages[0], 0, bounds,
						Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
				drawSoftKeys(g, Style.softKeyLabels[0],
						Style.softKeyLabels[1], 0xFFFFFF, -1);
			}
			break;
		case 33:
			updateGameOver();
			if (33 == screenId) {
				drawGameOver(graphics);
			}
			break;
		default:
			break;
		}

		// Drawn last so it covers everything the screen drew.
		if (fadeOutFrames > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			fadeOutFrames--;
		}
	}

	/**
	 * Confirm sends billing request 1; back goes to screen 23.
	 */
	private static void updateGameOver() {
		if (Input.isPressed(20480)) {
			Billing.request((byte) 1, false);
			return;
		}
		if (Input.isPressed(8192)) {
			setScreen(23);
			Input.clear();
		}
	}

	/**
	 * Draws the revive question and the yes/no labels over the HUD once the window opened by
	 * setScreen(33) is ready.
	 */
	private static void drawGameOver(Graphics g) {
		drawHud(g);
		if (Ui.windowsReady) {
			g.setColor(0x9FFF00);
			Util.drawOutlinedText(g, "Bạn đã tử vong", 120, 135,
					Graphics.TOP | Graphics.HCENTER, 0xFFF000, 0x8F2157);
			Util.drawOutlinedText(g, "Bạn có muốn sống lại không?", 120, 151,
					Graphics.TOP | Graphics.HCENTER, 0xFFF000, 0x8F2157);
			Util.drawOutlinedText(g, "Có", 12, 185, Graphics.BOTTOM | Graphics.LEFT, 0xFFF000, 0x8F2157);
			Util.drawOutlinedText(g, "Không", 228, 185, Graphics.BOTTOM | Graphics.RIGHT, 0xFFF000, 0x8F2157);
		}
	}

	/**
	 * Records the raw key code. On the billing screen the absolute code goes straight to Billing.
	 * Elsewhere the mapped bits are set in Input.state, where they stay until keyReleased or
	 * pointerReleased clears them.
	 */
	public final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		keyCode = Math.abs(keyCode);
		if (screenId == 24) {
			Billing.handleKey(keyCode);
			return;
		}
		lastKeyCode = keyCode;
		Input.set(Input.state |= Input.mapKey(keyCode));
	}

	/**
	 * Clears the mapped bits of the released key and resets the stored code.
	 */
	public final void keyReleased(int keyCode) {
		lastKeyCode = 0;
		Input.set(Input.state &= ~Input.mapKey(keyCode));
	}

	/**
	 * Frame loop: each frame gets 50 ms from its start, polls input, repaints synchronously, then
	 * yields until the deadline. That gives at most 20 frames a second, and a slow frame starts
	 * the next one at once.
	 */
	public final void run() {
		while (gameRunning) {
			long frameEnd = System.currentTimeMillis() + 50L;
			Input.poll();
			this.repaint();
			this.serviceRepaints();
			while (frameEnd > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (!gameRunning) {
			CMIDlet.instance.destroyApp(true);
		}
	}

	public static final void exitApp() {
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * Also resets the clip to the full 240 × 320 screen.
	 */
	public static final void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Does the map-load work due at the current step and returns the incremented step. Step 1
	 * frees the old map, 15 reads the map and its images from map.bin, 25 lists the map's
	 * animations, 59 loads them and 80 loads map data and scenes. Other steps do nothing, so
	 * loading ends when the count reaches 100.
	 */
	private static int loadMapData() {
		if (loadStep == 1) {
			// Keeps the shared images loaded, so step 15 can reuse the ones the new map needs.
			unloadResources(false);
			if (previousMapId != -1) {
				int previousMap = previousMapId;
				int[] animationIds;
				if (previousMap == -1) {
					animationIds = null;
				} else {
					// A bit set removes duplicates and sorts the previous map's animation ids:
					// {70, 3, 70} sets bit 3 of word 0 and bit 6 of word 1, giving [3, 70].
					long[] usedBits = new long[GameData.animationCount / 64 + 1];
					for (int i = GameData.mapAnimationIds[previousMap].length - 1; i >= 0; i--) {
						short animId = GameData.mapAnimationIds[previousMap][i];
						usedBits[animId / 64] |= 1L << animId % 64;
					}
					int[] buffer = new int[GameData.animationCount];
					int count = 0;
					for (int i = 0; i < GameData.animationCount; i++) {
						int idx = i / 64;
						int bit = i % 64;
						if ((usedBits[idx] & 1L << bit) != 0L) {
							buffer[count] = i;
							count++;
						}
					}
					animationIds = new int[count];
					System.arraycopy(buffer, 0, animationIds, 0, count);
				}
				previousAnimationIds = animationIds;
				AnimationLoader.unload(animationIds, GameData.animations, GameData.images);
			}
			System.gc();
		} else if (loadStep == 15) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			MapData mapData = MapData.create();
			int mapIndex = currentMap;
			try {
				if (MapData.loadedImages == null) {
					MapData.loadedImages = new long[GameData.imageCount / 64 + 1];
				}
				// bit sets of the shared images this map needs, drops and adds
				long[] needed = new long[MapData.loadedImages.length];
				long[] released = new long[MapData.loadedImages.length];
				long[] added = new long[MapData.loadedImages.length];
				InputStream resourceStream = "".getClass().getResourceAsStream("/bin/map.bin");
				DataInputStream stream = new DataInputStream(resourceStream);
				// map.bin starts with a table of header offsets (a count byte, then count + 1
				// ints); it is read but not used for seeking.
				int[] headerOffsets = new int[stream.readByte() + 1];
				for (int i = 0; i < headerOffsets.length; i++) {
					headerOffsets[i] = stream.readInt();
				}
				byte mapCount;
				// Map offsets count from the end of this table. After reading record mapIndex, the
				// stream sits at mapOffsets[mapIndex + 1].
				int[] mapOffsets = new int[(mapCount = stream.readByte()) + 1];
				for (int i = 0; i < mapOffsets.length; i++) {
					mapOffsets[i] = stream.readInt();
				}
				stream.skip(mapOffsets[mapIndex]);
				// Columns and rows are stored as shorts but kept within 0 to 255.
				mapData.columns = stream.readShort() & 0xff;
				mapData.rows = stream.readShort() & 0xff;
				MapData.tileWidth = stream.readByte();
				MapData.tileHeight = stream.readByte();
				mapData.pixelWidth = (short) (mapData.columns * MapData.tileWidth);
				mapData.pixelHeight = (short) (mapData.rows * MapData.tileHeight);
				byte backLayerIndex = stream.readByte();
				byte frontLayerIndex = stream.readByte();
				mapData.backTiles = new byte[mapData.columns * mapData.rows];
				stream.read(mapData.backTiles);
				mapData.frontTiles = new byte[mapData.columns * mapData.rows];
				stream.read(mapData.frontTiles);
				mapData.tileFlags = new byte[mapData.columns * mapData.rows];
				stream.read(mapData.tileFlags);
				mapData.prepare();
				// Skips the remaining map records. With offsets {0, 500, 900} and map 0, it skips
				// 0, reads 500 bytes, then skips 400 to reach the back-layer table.
				stream.skip(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
				int backCount;
				int[] backOffsets = new int[(backCount = stream.readByte() & 0xff) + 1];
				for (int i = 0; i < backOffsets.length; i++) {
					backOffsets[i] = stream.readInt();
				}
				stream.skip(backOffsets[backLayerIndex]);
				mapData.backImageCount = stream.readByte();
				mapData.backImageIds = new short[mapData.backImageCount];
				mapData.backImageFrames = new short[mapData.backImageCount][];
				for (int i = 0; i < mapData.backImageCount; i++) {
					mapData.backImageIds[i] = stream.readShort();
					// Marks each image a back-layer part needs, at bit id % 64 of word id / 64.
					needed[mapData.backImageIds[i] / 64] |= 1L << mapData.backImageIds[i] % 64;
				}
				for (int i = 0; i < mapData.backImageCount; i++) {
					short frameCount = stream.readShort();
					mapData.backImageFrames[i] = new short[frameCount];
					for (int j = 0; j < frameCount; j++) {
						mapData.backImageFrames[i][j] = stream.readShort();
					}
				}
				// Clip tables hold two bytes per counted entry.
				mapData.backClips = new byte[(stream.readByte() & 0xff) << 1];
				stream.read(mapData.backClips);
				mapData.backClipFlags = new byte[(stream.readByte() & 0xff) << 1];
				stream.read(mapData.backClipFlags);
				stream.skip(backOffsets[backCount] - backOffsets[backLayerIndex + 1]);
				int frontCount;
				int[] frontOffsets = new int[(frontCount = stream.readByte() & 0xff) + 1];
				for (int i = 0; i < frontOffsets.length; i++) {
					frontOffsets[i] = stream.readInt();
				}
				stream.skip(frontOffsets[frontLayerIndex]);
				mapData.frontImageCount = stream.readByte();
				mapData.frontImageIds = new short[mapData.frontImageCount];
				mapData.frontImageFrames = new short[mapData.frontImageCount][];
				for (int i = 0; i < mapData.frontImageCount; i++) {
					mapData.frontImageIds[i] = stream.readShort();
					needed[mapData.frontImageIds[i] / 64] |= 1L << mapData.frontImageIds[i] % 64;
				}
				for (int i = 0; i < mapData.frontImageCount; i++) {
					short frameCount = stream.readShort();
					mapData.frontImageFrames[i] = new short[frameCount];
					for (int j = 0; j < frameCount; j++) {
						mapData.frontImageFrames[i][j] = stream.readShort();
					}
				}
				mapData.frontClips = new byte[(stream.readByte() & 0xff) << 1];
				stream.read(mapData.frontClips);
				mapData.frontClipFlags = new byte[(stream.readByte() & 0xff) << 1];
				stream.read(mapData.frontClipFlags);
				stream.skip(frontOffsets[frontCount] - frontOffsets[frontLayerIndex + 1]);
				int[] imageOffsets = new int[GameData.imageCount + 1];
				for (int i = 0; i < imageOffsets.length; i++) {
					imageOffsets[i] = stream.readInt();
				}
				for (int i = 0; i < MapData.loadedImages.length; i++) {
					// released is loaded but not needed; added is needed but not loaded. Loaded
					// {1, 2} and needed {2, 3} give released {1} and added {3}, and loaded becomes
					// {2, 3}.
					released[i] = (MapData.loadedImages[i] ^ needed[i]) & MapData.loadedImages[i];
					added[i] = (MapData.loadedImages[i] ^ needed[i]) & needed[i];
					MapData.loadedImages[i] |= added[i];
					MapData.loadedImages[i] &= ~released[i];
				}
				for (int i = 0; i < GameData.imageCount; i++) {
					if ((released[i / 64] & 1L << i % 64) != 0L) {
						MapData.images[i].release();
					}
				}
				// Images are stored in id order. Added ones are read from the stream and the rest
				// skipped by their offset difference, so ImageResource.load must consume exactly
				// one entry.
				for (int i = 0; i < GameData.imageCount; i++) {
					if ((added[i / 64] & 1L << i % 64) != 0L) {
						MapData.images[i] = ImageResource.load(stream);
					} else {
						stream.skip(imageOffsets[i + 1] - imageOffsets[i]);
					}
				}
				stream.close();
			} catch (Exception e1) {
				// A read error is printed, and the renderer is still built from whatever was read.
				e1.printStackTrace();
			}
			mapRenderer = new MapRenderer(mapData);
			System.out.println("Map Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
			Script.load(currentMap);
		} else if (loadStep == 25) {
			mapAnimations = AnimationLoader.getMapAnimations(currentMap);
		} else if (loadStep == 59) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			AnimationLoader.load("/bin/animation.bin", mapAnimations, GameData.animations,
					GameData.images);
			AnimationLoader.currentImages = GameData.images;
			System.out.println("Animation Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		} else if (loadStep == 80) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			assets.loadMap(currentMap);
			MapRenderer.loadScenes(currentMap);
			System.out.println("Scenes+Script Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		}
		// Steps without work still count, so loading ends at step 100.
		return ++loadStep;
	}

	/**
	 * True when any bit of flag is also set in GameData.flags.
	 */
	public static final boolean hasFlag(byte flag) {
		if ((GameData.flags & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the map tiles, actor table, paths and scripts. With unloadAll false, the shared map
	 * images and animations stay for loadMapData to reuse or release by difference. With true,
	 * every image and animation is released and the loaded-image set is dropped, so the next load
	 * treats every image as new.
	 */
	public static final void unloadResources(boolean unloadAll) {
		EnemyActor.targets = null;
		GameData.actorData = null;
		GameData.actorOffsets = null;
		actorIndexMap = null;
		actorZoneMasks = null;
		if (mapRenderer != null) {
			MapData mapData = MapRenderer.mapData;
			mapData.columns = 0;
			mapData.rows = 0;
			mapData.backTiles = null;
			mapData.frontTiles = null;
			mapData.tileFlags = null;
			mapData.backImageIds = null;
			mapData.backClips = null;
			mapData.backClipFlags = null;
			mapData.backImageCount = 0;
			mapData.frontImageIds = null;
			mapData.frontClips = null;
			mapData.frontClipFlags = null;
			mapData.frontImageCount = 0;
			if (unloadAll) {
				for (int i = 0; i < MapData.images.length; i++) {
					if (MapData.images[i] != null) {
						MapData.images[i].release();
						MapData.images[i] = null;
					}
				}
			}
			System.gc();
		}
		if (unloadAll) {
			for (int i = 0; i < GameData.animationCount; i++) {
				if (GameData.animations[i] != null) {
					GameData.animations[i].release();
					GameData.animations[i] = null;
					System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
				}
			}
			for (int i = 0; i < GameData.images.length; i++) {
				if (GameData.images[i] != null) {
					GameData.images[i].release();
					GameData.images[i] = null;
				}
			}
			MapData.loadedImages = null;
		}
		GameData.pathLengths = null;
		GameData.pathActorCounts = null;
		GameData.pathActors = null;
		GameData.pathPositions = null;
		selectedPath = -1;
		pathIndex = -1;
		pathCameraActor = -1;
		Script.scripts = null;
		Script.events = null;
		Script.dialogTexts = null;
		if (InventoryScreen.weaponAnim != null) {
			InventoryScreen.weaponAnim.release();
			InventoryScreen.weaponAnim = null;
		}
		System.gc();
	}

	/**
	 * Looks up the class of map actor classId, from its record's first entry through
	 * GameData.classIds, for the next activation without an actor id.
	 */
	public static final void setPendingClass(int classId) {
		pendingClassId = GameData.classIds[classId < 0 ? -1
				: GameData.actorData[GameData.actorOffsets[classId]]];
	}

	/**
	 * Takes the first free shell, puts in it a new object of the kind its class id calls for,
	 * activates it and moves the shell to the head of the active list, mapping the actor id to it.
	 * Returns the actor, or null when activate refuses.
	 */
	public static final Actor activateActor(int actorId, boolean isPrimary) {
		Debug.check(actorFreeHead >= 0, "No available actor shells!");
		Debug.check(actorId < 0 || actorIndexMap[actorId] < 0, "actor #" + actorId
				+ " has been already activated.");
		short shellIndex = (short) actorFreeHead;
		creation: {
			if (actorId >= 0 || isPrimary) {
				int classId;
				if (actorId >= 0) {
					// Actors with bit 2 set in record entry 2 get a new object only when activated
					// as primary; otherwise the shell's existing object is activated as it is.
					if ((GameData.actorData[2 + GameData.actorOffsets[actorId]] & 2) != 0 && !isPrimary) {
						break creation;
					}
					short classIndex = GameData.actorData[GameData.actorOffsets[actorId]];
					classId = GameData.classIds[classIndex];
				} else {
					classId = pendingClassId;
				}
				if (classId < 0) {
					Debug.log("ClassID không tồn tại ");
				} else {
					// Class ids in the first group become NPCs and the second group enemies drawn
					// with a red tint. 123 keeps the shell's existing object, and any other id
					// gets a plain Actor unless the shell holds the hero.
					switch (classId) {
					case 3:
					case 4:
					case 7:
					case 8:
					case 9:
					case 107:
					case 108:
					case 109:
					case 121:
					case 126:
					case 202:
					case 204:
					case 211:
					case 213:
					case 214:
					case 300:
					case 400:
					case 444:
					case 500:
					case 501:
					case 502:
					case 503:
					case 504:
					case 505:
					case 508:
					case 509:
					case 515:
					case 526:
					case 1000:
						actors[shellIndex] = new NpcActor();
						break;
					case 100:
					case 101:
					case 102:
					case 105:
					case 106:
					case 120:
					case 125:
					case 210:
					case 301:
					case 506:
					case 507:
					case 522:
					case 523:
					case 524:
					case 525:
					case 527:
						// With enemy spawning off, class 125 also keeps the existing object.
						if (classId == 125 && !EnemyActor.spawnEnabled) {
							break;
						}
						// falls through
					case 55:
					case 521:
					case 600:
						actors[shellIndex] = new EnemyActor();
						actors[shellIndex].tint = 0xFF0000;
						break;
					case 123:
						break;
					default:
						if (actors[shellIndex] != player) {
							actors[shellIndex] = new Actor();
						}
						break;
					}
					actors[shellIndex].slot = -1;
					if (pendingClassId >= 0) {
						pendingClassId = -1;
					}
				}
			}
		}
		if (shellIndex < 0) {
			return null;
		}
		if (actors[shellIndex].activate(shellIndex, actorId, isPrimary)) {
			if (actorId >= 0) {
				actorIndexMap[actorId] = shellIndex;
			}
			// take the shell off the free list and put it at the head of the active list
			if ((actorFreeHead = actorNextIndex[shellIndex]) >= 0) {
				actorPrevIndex[actorFreeHead] = -1;
			}
			actorNextIndex[shellIndex] = actorListHead;
			if (actorListHead >= 0) {
				actorPrevIndex[actorListHead] = shellIndex;
			}
			actorListHead = shellIndex;
			Debug.countActor();
			return actors[shellIndex];
		}
		return null;
	}

	/**
	 * Deactivates the actor in a shell. If it agrees, clears its id mapping, unlinks the shell
	 * from the active list and pushes it onto the head of the free list. Returns the actor, or
	 * null when deactivate refuses.
	 */
	public static final Actor deactivateActor(int shellIndex) {
		Actor actor;
		int actorId = (actor = actors[shellIndex]).actorId;
		Debug.check(actorId < 0 || actorIndexMap[actorId] >= 0,
				"actor " + actorId + " has not been activated yet.");
		if (actor.deactivate()) {
			if (actorId >= 0) {
				actorIndexMap[actorId] = -1;
			}
			// Unlinking: the predecessor skips this shell, or the list head moves past it when
			// there is no predecessor.
			if (actorPrevIndex[shellIndex] >= 0) {
				actorNextIndex[actorPrevIndex[shellIndex]] = actorNextIndex[shellIndex];
			} else {
				actorListHead = actorNextIndex[shellIndex];
			}
			if (actorNextIndex[shellIndex] >= 0) {
				actorPrevIndex[actorNextIndex[shellIndex]] = actorPrevIndex[shellIndex];
			}
			actorPrevIndex[shellIndex] = -1;

			actorNextIndex[shellIndex] = actorFreeHead;
			if (actorFreeHead >= 0) {
				actorPrevIndex[actorFreeHead] = (short) shellIndex;
			}
			actorFreeHead = (short) shellIndex;

			Debug.activeActors--;
			if (Debug.enabled) {
				Debug.log(" -- _active_actors_count " + Debug.activeActors);
			}
			return actors[shellIndex];
		}
		return null;
	}

	/**
	 * Returns the actor for a map id, first activating it as primary and initialising it when it
	 * is inactive.
	 */
	public static final Actor getActor(int actorId) {
		if (actorIndexMap[actorId] < 0) {
			activateActor(actorId, true).init();
		}
		return actors[actorIndexMap[actorId]];
	}

	/**
	 * Draws the map, the actors in layer order with map parts drawn after each, the map name, the
	 * overlay and, on the gameplay screen, the sliding HUD.
	 */
	public static final void drawWorld(Graphics g) {
		mapRenderer.draw(g, Camera.x, Camera.y);
		Ui.drawBackground(g);
		// sort the visible actors by layer into a draw list
		int drawListHead = -1;
		// Insertion sort into actorDrawNext by ascending layer. An actor goes in front of others
		// with the same layer, so visiting layers 2 (A), 1 (B), 2 (C) yields B, C, A.
		for (int i = actorListHead; i >= 0; i = actorNextIndex[i]) {
			int depth;
			// Only actors with a layer of 0 or more that pass hasFlags(0x80000008) are drawn.
			if ((depth = actors[i].layer) >= 0
					&& actors[i].hasFlags(0x80000008)) {
				int curr = drawListHead;
				int prev = -1;
				for (; curr >= 0 && actors[curr].layer < depth; curr = actorDrawNext[curr]) {
					prev = curr;
				}
				if (prev < 0) {
					drawListHead = i;
				} else {
					actorDrawNext[prev] = i;
				}
				actorDrawNext[i] = curr;
			}
		}
		nextShellIndex = drawListHead;
		while (nextShellIndex >= 0) {
			actors[nextShellIndex].draw(g);
			mapRenderer.drawAfterActor(actors[nextShellIndex]);
			nextShellIndex = actorDrawNext[nextShellIndex];
		}
		if (mapTitleShown) {
			g.setColor(0xFFFFFF);
			Font previousFont = g.getFont();
			g.setFont(Style.fontTitle);
			g.setClip(0, 0, 240, 320);
			Util.drawOutlinedText(g, mapNames[currentMap], 235, 40,
					Graphics.TOP | Graphics.RIGHT, 0xFFCC00, 0x8D560F);
			g.setFont(previousFont);
		}
		Ui.drawOverlay(g);
		if (hintIcon == null) {
			hintIcon = Util.loadImage("HintIcon");
		}
		if (screenId == 4) {
			if (hudVisible) {
				// While the HUD is in use it slides in 3 pixels per frame. After the HUD timeout
				// it slides out 1 pixel per frame, up to 56 pixels.
				if (hudOffset > 0) {
					hudOffset -= 3;
				} else {
					hudOffset = 0;
				}
			} else if (hudOffset <= 55) {
				hudOffset++;
			}

			coinX = 65;
			coinY = 31;
			hpFillX = 61;
			hpFillY = 5;
			expX = 61;
			expY = 18;
			portraitX = 226;
			portraitY = 13;
			hpFrameX = 60;
			hpFrameY = 48;
			levelNumX = 75;
			levelNumY = 48;
			smallNumX = 149;
			smallNumY = 16;
			g.setClip(0, 0, 240, 320);

			if (hpBarImage == null) {
				hpBarImage = Util.loadImage("xuecao");
			}
			if (hpBarFrame == null) {
				hpBarFrame = Util.loadImage("yb");
			}
			if (coinImage == null) {
				coinImage = Util.loadImage("dou");
			}
			if (effectImage == null) {
				effectImage = Util.loadImage("texiao");
			}
			if (hpFillImage == null) {
				hpFillImage = Util.loadImage("hong");
			}
			if (expBarImage == null) {
				expBarImage = Util.loadImage("lve");
			}
			if (levelNumbers == null) {
				levelNumbers = Util.loadImage("lvnum");
			}
			if (smallNumbers == null) {
				smallNumbers = Util.loadImage("smallnum");
			}
			if (mNumbers == null) {
				mNumbers = Util.loadImage("MNumImg");
			}

			g.drawImage(hpBarImage, 0, -hudOffset,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(hpBarFrame, hpFrameX, hpFrameY - hudOffset,
					Graphics.VCENTER | Graphics.LEFT);
			// Two orbs make one icon, spaced 16 pixels apart: 7 orbs show 3 icons. At 6 icons they
			// are drawn every other frame.
			int coinCount = Hero.orbCount / 2;
			if (Hero.orbCount > 0) {
				for (int i = 0; i < coinCount; i++) {
					if (!coinBlink) {
						g.drawImage(coinImage, i * coinSpacing + coinX, coinY - hudOffset,
								Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
			if (coinCount == 6) {
				coinBlink = !coinBlink;
			} else {
				coinBlink = false;
			}
			// Bars scale the image width. An exp bar 100 pixels wide with 30 of 120 exp shows 25
			// pixels; the HP fill does the same with current over maximum HP.
			int expWidth = expBarImage.getWidth() * player.stats[35]
					/ player.attributes[11];
			hpFillWidth = player.stats[0] * hpFillImage.getWidth()
					/ player.stats[1];
			g.drawRegion(expBarImage, 0, 0, expWidth, expBarImage
					.getHeight(), 0, expX, expY - hudOffset,
					Graphics.TOP | Graphics.LEFT);
			g.drawRegion(hpFillImage, 0, 0, hpFillWidth,
					hpFillImage.getHeight(), 0, hpFillX,
					hpFillY - hudOffset, Graphics.TOP | Graphics.LEFT);
			g.drawImage(hintIcon, 120, 320 + hudOffset,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(0, 0, 240, 320);

			if (Bag.slots[1] != null) {
				EquipSlot weapon = Bag.slots[1];
				// The weapon portrait is created on the first frame a weapon is equipped and drawn
				// from the next. While Bag.flashing is set it is drawn without a new pose, and the
				// flash ends after 9 frames; otherwise its pose is set to level + 1 each frame.
				if (InventoryScreen.weaponAnim != null) {
					if (InventoryScreen.weaponAnim.y > 80) {
						InventoryScreen.setWeaponPose(portraitX, portraitY - hudOffset, weapon.level);
					}
					if (Bag.flashing && Bag.flashIndex != -1) {
						flashTimer++;
						drawPortrait(g, InventoryScreen.weaponAnim);
						if (flashTimer >= 9) {
							Bag.flashing = false;
							flashTimer = 0;
						}
					} else {
						InventoryScreen.setWeaponPose(portraitX, portraitY - hudOffset, weapon.level + 1);
						drawPortrait(g, InventoryScreen.weaponAnim);
					}
				} else if (InventoryScreen.weaponAnim == null) {
					InventoryScreen.weaponAnim = new AnimationPlayer(
							GameData.animations[GameData.weaponAnimation],
							portraitX, portraitY, weapon.level);
					AnimationLoader.currentImages = GameData.images;
				}
			}

			int weaponLevel = player.stats[19];
			Util.drawNumber(g, smallNumbers, String.valueOf(weaponLevel), smallNumX,
					smallNumY - hudOffset, Graphics.TOP | Graphics.LEFT, 16);
			Util.drawNumber(g, mNumbers, String.valueOf(player.level), levelNumX,
					levelNumY - hudOffset, Graphics.VCENTER | Graphics.LEFT, 10);

			if (effectActive) {
				int frame;
				// Three 15-pixel frames of four ticks each; the effect ends on tick 12 and moves
				// down by hudOffset as the HUD hides.
				if ((frame = ++effectFrame / 4) >= 3) {
					effectFrame = 0;
					effectActive = false;
					frame = 0;
				}
				g.drawRegion(effectImage, frame * 15, 0, 15, effectImage
						.getHeight(), 0, 50 + effectSlot * 24,
						310 + hudOffset, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/**
	 * One world step: activate and tick actors, then either advance the running path or let the
	 * camera follow (not during a pan or a running script), and update the map view.
	 */
	private static void updateWorldTick() {
		updateActorActivation();
		if (selectedPath >= 0) {
			updatePath();
		} else {
			Camera.follow(screenId != 17 && Script.runCount <= 0);
		}
		mapRenderer.update(Camera.x, Camera.y, mapNeedsRefresh);
		mapNeedsRefresh = false;
	}

	/**
	 * Activates map actors that are in view or always active (bit 4 of record entry 2) and
	 * deactivates the rest. It then runs each active actor by priority: path actors step their
	 * path, script-running and script-moving actors run their scripts, and the others tick and
	 * move.
	 */
	private static void updateActorActivation() {
		for (int i = GameData.actorCount - 1; i >= 0; i--) {
			short flag = GameData.actorData[2 + GameData.actorOffsets[i]];
			boolean alwaysActive = (flag & 4) == 4;
			boolean inView = Util.overlaps(Camera.view, copyActorBounds(i, Actor.boundsBuffer));
			boolean shouldActivate = alwaysActive || inView;
			short shellIndex = actorIndexMap[i];
			if (shouldActivate) {
				Actor actor;
				if (shellIndex < 0 && (actor = activateActor(i, false)) != null) {
					actor.init();
				}
			} else {
				NpcActor.timersVisible = false;
				Actor actor;
				if (shellIndex >= 0
						&& (actor = deactivateActor(shellIndex)) != null) {
					actor.onDeactivated();
				}
				// An actor leaving view with bits 0x40 and 2 both set has bit 2 cleared in its
				// stored record.
				if ((flag & 0x42) == 0x42) {
					Actor.setProperty(i, (short) 2, flag & ~2);
				}
			}
		}
		// The path drives actors only once updatePath has started it.
		boolean pathCameraActive = pathIndex >= 0 && selectedPath >= 0;
		for (int shellIndex = actorListHead; shellIndex >= 0; shellIndex = nextShellIndex) {
			nextShellIndex = actorNextIndex[shellIndex];
			Actor nextActor = actors[shellIndex];
			if (pathCameraActive && nextActor.pathStep >= 0) {
				nextActor.tick();
				nextActor.stepPath();
			} else if (Script.runCount > 0 && nextActor.scriptRunning
					&& screenId != 19) {
				nextActor.tick();
				nextActor.runScript();
				// When a script step reports the script done, the frame ends and control returns
				// to the script screen.
				if (!Script.runStep() && Script.current != null
						&& Script.current.done) {
					setScreen(16);
					return;
				}
			} else if (Script.moveCount > 0 && nextActor.scriptMoving
					&& screenId != 19) {
				nextActor.runScriptMove();
				if (!Script.moveStep() && Script.current != null
						&& Script.current.done) {
					setScreen(16);
					return;
				}
			} else {
				if (!EnemyActor.frozen || !(nextActor instanceof EnemyActor)) {
					// Post-decrement: updateHit runs on each frame while hitTimer was still
					// positive.
					if (nextActor == player && player.hitTimer-- > 0) {
						player.updateHit();
					}
					nextActor.tick();
				}
				// During a pan the hero stays put while the other actors move.
				if (screenId == 17) {
					if (nextActor != player) {
						nextActor.move();
						nextActor.updateState();
					}
				} else {
					// While a script drives actors, the walk stops at the hero, so shells after it
					// do not move this frame.
					if ((Script.moveCount > 0 || Script.runCount > 0)
							&& nextActor == player) {
						return;
					}
					nextActor.move();
					nextActor.updateState();
					// On the script screen the walk stops after the first actor moved here.
					if (screenId == 16) {
						return;
					}
					// The camera focuses on Camera.target if it is set, otherwise on the hero.
					if (Camera.target != null) {
						Camera.target.focusCamera();
					} else if (player == nextActor) {
						player.focusCamera();
					}
				}
			}
		}
	}

	// one bit per 256-pixel zone of the map, row by row
	public static final long computeZoneMask(short[] bounds) {
		// Bounds are left, top, right and bottom in pixels, clamped to the map. For a 1024 × 512
		// map (4 × 2 zones), bounds (300, 100, 700, 300) cover columns 1 and 2 of rows 0 and 1,
		// giving bits 1, 2, 5 and 6, mask 0x66.
		long zoneMask = 0L;
		int lastColumn = MapRenderer.mapData.pixelWidth - 1 >> 8;
		int lastRow = MapRenderer.mapData.pixelHeight - 1 >> 8;
		int right;
		if ((right = bounds[2] >> 8) > lastColumn) {
			right = lastColumn;
		}
		int bottom;
		if ((bottom = bounds[3] >> 8) > lastRow) {
			bottom = lastRow;
		}
		int top;
		if ((top = bounds[1] >> 8) < 0) {
			top = 0;
		}
		int left;
		if ((left = bounds[0] >> 8) < 0) {
			left = 0;
		}
		int rowStride = lastColumn + 1;
		long bit = 1L << top * rowStride;
		for (; top <= bottom; top++) {
			for (int x = left; x <= right; x++) {
				zoneMask |= bit << x;
			}
			bit <<= rowStride;
		}
		return zoneMask;
	}

	/**
	 * Copies the four bounds stored at entry 10 of the actor's record into target and returns
	 * target.
	 */
	private static short[] copyActorBounds(int actorId, short[] target) {
		System.arraycopy(GameData.actorData,
				GameData.actorOffsets[actorId] + 10, target, 0, 4);
		return target;
	}

	/**
	 * Returns the first path whose actor list contains the actor, or -1.
	 */
	public static final int findActorPath(int actorId) {
		for (int i = 0; i < GameData.pathCount; i++) {
			for (int j = 0; j < GameData.pathActorCounts[i]; j++) {
				if (GameData.pathActors[i][j] == actorId) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Stops the path: clears the path state, deactivates the path camera actor if it is active and
	 * sets letterbox mode 3. If the hero was on the path, it is returned to action 0 with its
	 * flags cut to the kept bits plus 0x40400000.
	 */
	public static final void endPath() {
		selectedPath = -1;
		pathIndex = -1;
		pathTime = -1;
		short shellIndex;
		if ((shellIndex = actorIndexMap[pathCameraActor]) >= 0) {
			actors[shellIndex].setActive(false);
		}
		pathCameraActor = -1;
		cameraTarget = null;
		Ui.setLetterbox(3);
		if (player.pathStep >= 0) {
			player.resetPathState();
			player.changeAction(0, -1, true);
			player.flags &= 0x300000ff;
			player.addFlags(0x40400000);
		}
	}

	/**
	 * The first call starts the path: it clears every active actor's step, activates each listed
	 * actor with its order, steps each once, and calls setLetterbox(0) for camera modes 0 and 1.
	 * Later calls advance the path, end it at its length, and steer the camera by the target's
	 * mode.
	 */
	private static void updatePath() {
		if (pathIndex < 0) {
			for (int i = actorListHead; i >= 0; i = actorNextIndex[i]) {
				actors[i].pathStep = -1;
			}
			pathIndex = 0;
			pathTime = 0;
			for (int i = 0; i < GameData.pathActorCounts[selectedPath]; i++) {
				Actor pathActor = getActor(GameData.pathActors[selectedPath][i]);
				pathActor.pathStep = i;
				pathActor.pathTimer = 0;
				pathActor.stepPath();
			}
			if (cameraTarget.getProperty(16399) == 0
					|| cameraTarget.getProperty(16399) == 1) {
				Ui.setLetterbox(0);
			}
			return;
		}
		if (Ui.slowMotion) {
			// pathTime counts thirds of a step either way: normal frames add 3 and step once,
			// slow-motion frames add 1 and step every third frame.
			if (++pathTime % 3 == 0) {
				pathIndex++;
			}
		} else {
			pathTime += 3;
			pathIndex++;
		}
		if (selectedPath != -1
				&& pathIndex >= GameData.pathLengths[selectedPath]) {
			endPath();
			if (screenId == 19) {
				setScreen(previousScreenId);
				return;
			}
		} else if (cameraTarget.getProperty(16399) != 2
				&& cameraTarget.getProperty(16399) != 1) {
			Camera.focusX = cameraTarget.posX >> 8;
			Camera.focusY = cameraTarget.posY >> 8;
			if (cameraTarget.pathTimer == 0) {
				Camera.follow(true);
				return;
			}
			Camera.follow(false);
		} else {
			Camera.follow(true);
			if (cameraTarget.getProperty(16399) == 1) {
				player.focusCamera();
				return;
			}
		}
	}

	/**
	 * Leaves the current map. Live actor state is written into the actor table, persistent fields
	 * go into savedActorData under the old map id, and after map targetMapId loads the loader
	 * places the hero at (x, y) facing mode.
	 */
	public static final void enterMap(int targetMapId, int x, int y, int mode,
			boolean activate) {
		Effects.list.removeAllElements();
		spawnX = x;
		System.out.println("X vị trí:" + player.posX);
		System.out.println("X vị trí:" + (x << 8));
		spawnY = y;
		spawnMode = mode;
		spawnFlag = activate;
		saveActorStates();
		System.out.println("X vị trí:" + player.posX);
		storeMapActors(currentMap);
		System.out.println("X vị trí:" + player.posX);
		gameState = 2;
		changeMap(targetMapId);
		System.out.println("X vị trí:" + player.posX);
	}

	/**
	 * Remembers the old map, whose animations load step 1 releases, and opens the loading screen.
	 */
	private static void changeMap(int targetMapId) {
		previousMapId = currentMap;
		currentMap = targetMapId;
		setScreen(3);
	}

	/**
	 * For each active actor that passes hasFlags(0x80000014), writes its flags, position in
	 * pixels, direction and state into its table record as properties 2, 8, 9, 7 and 3.
	 */
	private static final void saveActorStates() {
		for (int i = actorListHead; i >= 0; i = actorNextIndex[i]) {
			Actor actor;
			if ((actor = actors[i]) != null
					&& actor.hasFlags(0x80000014)) {
				Actor.setProperty(actor.actorId, (short) 2, actor.flags);
				Actor.setProperty(actor.actorId, (short) 8, actor.posX >> 8);
				Actor.setProperty(actor.actorId, (short) 9, actor.posY >> 8);
				Actor.setProperty(actor.actorId, (short) 7, actor.direction);
				Actor.setProperty(actor.actorId, (short) 3, actor.state);
			}
		}
	}

	/**
	 * For each actor whose record has both bits 4 and 0x10 set, copies the table fields listed in
	 * the first persistent id array into a values array stored under this map. The array also
	 * reserves zeroed slots for the second id array, which restoreActorData reads after the first.
	 */
	public static final void storeMapActors(int mapId) {
		for (int i = GameData.actorCount - 1; i >= 0; i--) {
			short bits;
			byte[][] ids;
			boolean persistent = ((bits = GameData.actorData[2 + GameData.actorOffsets[i]]) & 4) == 4
					&& (bits & 0x10) == 0x10;
			if (persistent && (ids = Actor.getPersistentFields()) != null) {
				if (ids.length != 2) {
					System.out.println("ERROR:, đạt được bảo tồn tin tức xuất lỗi! ước định trở về vì 2 duy đếm tổ ");
				} else {
					int fieldCount = ids[0] == null ? 0 : ids[0].length;
					short[] values = new short[fieldCount + (ids[1] == null ? 0 : ids[1].length)];
					int valueIndex = 0;
					if (ids[0] != null) {
						for (int slot = 0; slot < fieldCount; slot++) {
							values[valueIndex++] = GameData.actorData[(ids[0][slot] & 0xff)
									+ GameData.actorOffsets[i]];
						}
					}
					storeActorData(0, mapId, i, values);
				}
			}
		}
	}

	// key packs kind (2 bits), map (6 bits) and actor id (24 bits)
	public static final void storeActorData(int kind, int mapId, int actorId,
			short[] data) {
		// Example: kind 0, map 5, actor 12 gives 5 << 24 | 12 = 83886092. Kinds 2 and 3 set the
		// sign bit; restoreActorData recovers the parts with arithmetic shifts and masks, so
		// negative keys still decode.
		savedActorData.put(String.valueOf((kind & 3) << 30
				| (mapId & 0x3f) << 24
				| actorId & 0xffffff), data);
	}

	/**
	 * Applies the saved fields for this map to active actors. Each value goes back into the table
	 * and, for flags, position, direction and state, onto the live actor. Actors that then pass
	 * hasFlags(0x80000080) are deactivated and skip their attribute values. Only kind 0 is
	 * handled, and inactive actors are skipped.
	 */
	private static final void restoreActorData(int mapId) {
		Enumeration keyEnum = savedActorData.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			int k = Integer.parseInt(key);
			if (mapId == (k >> 24 & 0x3f)) {
				int kind = k >> 30 & 3;
				int actorId = k & 0xffffff;
				short[] values = (short[]) savedActorData.get(key);
				switch (kind) {
				case 0: {
					if (actorIndexMap[actorId] < 0) {
						System.out.println("vĩnh cửu tính đối tượng không có toàn cục kích hoạt, actorId = "
								+ actorId);
						continue;
					}
					Actor actor;
					byte[][] ids;
					if ((actor = actors[actorIndexMap[actorId]]) != null
							&& actor.hasFlags(0x80000014)
							&& (ids = Actor.getPersistentFields()) != null) {
						int valueIndex = 0;
						if (ids[0] != null) {
							int count = ids[0].length;
							for (int i = 0; i < count; i++) {
								short value = values[valueIndex++];
								Actor.setProperty(actor.actorId, (short) ids[0][i], value);
								if (ids[0][i] == 2) {
									actor.flags = value;
								} else if (ids[0][i] == 8) {
									actor.posX = value << 8;
								} else if (ids[0][i] == 9) {
									actor.posY = value << 8;
								} else if (ids[0][i] == 7) {
									actor.direction = value;
									actor.setDirection(actor.direction);
								} else if (ids[0][i] == 3) {
									actor.state = value;
									actor.setState(actor.state);
								}
							}
						}
						if (actor.hasFlags(0x80000080)) {
							actor.setActive(false);
							continue;
						}
						if (ids[1] != null) {
							int count = ids[1].length;
							for (int i = 0; i < count; i++) {
								actor.attributes[ids[1][i]] = values[valueIndex++];
							}
						}
						System.out.println("Sửa đổi đối tượng, actorID = "
								+ actor.actorId);
					}
					continue;
				}
				default:
					continue;
				}
			}
		}
	}

	/**
	 * Zeroes every script variable and quest status and drops all saved actor fields.
	 */
	private static void clearQuestState() {
		for (int i = 0; i < Script.variables.length; i++) {
			Script.variables[i] = 0;
		}
		for (int i = 0; i < Quest.quests.length; i++) {
			if (Quest.quests[i] != null) {
				Quest.quests[i].status = 0;
			}
		}
		savedActorData.clear();
	}

	public final void showNotify() {
	}

	/**
	 * When the app is hidden, play pauses (except on the billing screen) and music stops with its
	 * track remembered.
	 */
	public final void hideNotify() {
		if (screenId != 24) {
			paused = true;
		}
		if (Music.enabled) {
			savedTrack = Music.current;
			Music.stop();
		}
	}

	/**
	 * Turns taps into key presses for each screen's layout. The gameplay, script, dialog and
	 * choice screens pass the tap to the hero instead.
	 */
	public final void pointerPressed(int x, int y) {
		if (paused) {
			// While paused, only the bottom-right corner acts.
			if (isInside(x, y, new short[] { 200, 280, 240, 320 })) {
				instance.keyPressed(7);
			}
			return;
		}
		if (screenId == 20) {
			InventoryScreen.onPointer(x, y);
			return;
		}
		if (screenId != 4 && screenId != 16 && screenId != 15 && screenId != 18) {
			if (screenId == 33) {
				if (isInside(x, y, new short[] { 5, 160, 45, 200 })) {
					CMIDlet.canvas.keyPressed(6);
					return;
				}
				if (isInside(x, y, new short[] { 200, 160, 230, 200 })) {
					instance.keyPressed(7);
				}
				return;
			}
			if (backPromptShown) {
				if (isInside(x, y, new short[] { 10, 185, 59, 215 })) {
					CMIDlet.canvas.keyPressed(8192);
					backPromptShown = false;
				}
				return;
			}
			if (confirmPromptShown) {
				if (isInside(x, y, hitRects[17])) {
					instance.keyPressed(6);
					return;
				}
				if (isInside(x, y, hitRects[18])) {
					instance.keyPressed(7);
				}
				return;
			}
			if (screenId == 22) {
				if (isInside(x, y, hitRects[19])) {
					instance.keyPressed(6);
					return;
				}
				if (isInside(x, y, hitRects[20])) {
					instance.keyPressed(7);
				}
				return;
			}
			// The help and sound screens take their own rows and arrows here, and their soft keys
			// below.
			if (screenId != 10 && screenId != 8 && (screenId != 9 && screenId != 21
					|| !isInside(x, y, hitRects[0]) && !isInside(x, y, hitRects[1]))) {
				if (screenId == 30) {
					// Tapping a shop row highlights it; tapping the highlighted row again sends
					// key code 5.
					for (int i = 23; i <= 25; i++) {
						if (isInside(x, y, hitRects[i])) {
							if (shopCursor != i - 23) {
								shopCursor = i - 23;
							} else {
								instance.keyPressed(5);
							}
						}
					}
					if (isInside(x, y, new short[] { 36, 169, 80, 200 })) {
						instance.keyPressed(6);
						return;
					}
					if (isInside(x, y, new short[] { 166, 169, 200, 200 })) {
						instance.keyPressed(7);
					}
					return;
				}
				if (screenId == 29) {
					if (isInside(x, y, hitRects[0])) {
						instance.keyPressed(6);
						return;
					}
					if (isInside(x, y, hitRects[1])) {
						instance.keyPressed(7);
					}
					return;
				}
				if (screenId == 26) {
					if (isInside(x, y, hitRects[1])) {
						instance.keyPressed(48);
					}
					return;
				}
				if (screenId == 7) {
					// Rows 13 to 16 map to pause items 0 to 3; a second tap on the highlighted row
					// sends key code 5.
					for (int i = 13; i <= 16; i++) {
						if (isInside(x, y, hitRects[i])) {
							if (menuCursor != i - 13) {
								menuCursor = i - 13;
							} else {
								instance.keyPressed(5);
							}
						}
					}
					if (isInside(x, y, hitRects[21])) {
						instance.keyPressed(6);
						return;
					}
					if (isInside(x, y, hitRects[22])) {
						instance.keyPressed(7);
					}
					return;
				}
				if (screenId == 2) {
					if (isInside(x, y, hitRects[2])) {
						instance.keyPressed(3);
						return;
					}
					if (isInside(x, y, hitRects[3])) {
						instance.keyPressed(4);
						return;
					}
					if (isInside(x, y, hitRects[4])) {
						instance.keyPressed(5);
					}
					return;
				}
				if (screenId == 21) {
					// The fifth entry of rows 7 and 8 is the option that the row selects.
					if (isInside(x, y, hitRects[7])) {
						if (menuCursor == hitRects[7][4]) {
							instance.keyPressed(5);
							return;
						}
						menuCursor = hitRects[7][4];
						return;
					}
					if (isInside(x, y, hitRects[8])) {
						if (menuCursor == hitRects[8][4]) {
							instance.keyPressed(5);
							return;
						}
						menuCursor = hitRects[8][4];
					}
					return;
				}
				if (screenId == 9) {
					if (isInside(x, y, hitRects[9])) {
						instance.keyPressed(3);
						return;
					}
					if (isInside(x, y, hitRects[10])) {
						instance.keyPressed(4);
					}
					return;
				}
				if (screenId == 23) {
					if (isInside(x, y, new short[] { 200, 290, 240, 320 })) {
						instance.keyPressed(6);
					}
					return;
				}
				if (screenId == 31 && isInside(x, y, new short[] { 18, 167, 60, 190 })) {
					CMIDlet.canvas.keyPressed(8192);
					setScreen(7);
				}
				return;
			}
			if (isInside(x, y, hitRects[0])) {
				instance.keyPressed(6);
				return;
			}
			if (isInside(x, y, hitRects[1])) {
				instance.keyPressed(7);
			}
			return;
		}
		player.onPointerPressed(x, y);
	}

	/**
	 * Any release clears all input, so a tap acts as a press that lasts until the finger lifts.
	 */
	public final void pointerReleased(int x, int y) {
		lastKeyCode = 0;
		Input.clear();
	}

	/**
	 * Passes only the four bounds to Util.contains, ignoring any fifth entry.
	 */
	public static final boolean isInside(int px, int py, short[] rect) {
		return Util.contains(px, py, new short[] { rect[0], rect[1],
				rect[2], rect[3] });
	}

	/**
	 * Opens the description and list windows for the board and starts the description scroll at
	 * the box height.
	 */
	private static void openQuestMenu() {
		Input.clear();
		// Boards are numbered from 1, so boardNumber must be at least 1.
		currentBoard = QuestBoard.boards[boardNumber - 1];
		questScroll = 0;
		questRow = 0;
		Ui.mainWindow = Ui.open(questBoxRect[1],
				questBoxRect[2], questBoxRect[3], questBoxRect[4], 6, Ui.windowStyle, 3);
		rewardScrollY = questBoxRect[4];
		Ui.choiceWindow = Ui.open(rewardBoxRect[1],
				rewardBoxRect[2], rewardBoxRect[3], rewardBoxRect[4], 6, Ui.windowStyle, 3);
	}

	/**
	 * Quest board keys. Status codes: 0 not accepted, 1 accepted, 99 done but not handed in, 100
	 * handed in. Accepting sets 1. Selecting a 99 quest sets 100 and shows its completion text,
	 * then the reward text, and closing that grants the reward. The list shows three rows from
	 * questScroll.
	 */
	private static void updateQuestMenu() {
		if (questAcceptedView) {
			if (Input.isPressed(16384)) {
				questAcceptedView = false;
				Ui.close(Ui.messageWindow);
				Ui.mainWindow = Ui.open(questBoxRect[1], questBoxRect[2], questBoxRect[3], questBoxRect[4], 6, Ui.windowStyle, 3);
				Ui.choiceWindow = Ui.open(rewardBoxRect[1], rewardBoxRect[2], rewardBoxRect[3], rewardBoxRect[4], 6, Ui.windowStyle, 3);
				return;
			}
		} else if (questDoneConfirm) {
			if (Input.isPressed(16384)) {
				questDoneConfirm = false;
				questRewardView = true;
				return;
			}
		} else if (questRewardView) {
			if (Input.isPressed(16384)) {
				questRewardView = false;
				Ui.close(Ui.messageWindow);
				Ui.mainWindow = Ui.open(questBoxRect[1],
						questBoxRect[2], questBoxRect[3], questBoxRect[4], 6, Ui.windowStyle, 3);
				Ui.choiceWindow = Ui.open(rewardBoxRect[1],
						rewardBoxRect[2], rewardBoxRect[3], rewardBoxRect[4], 6, Ui.windowStyle, 3);
				Script.giveReward(currentBoard.questIds[questScroll + questRow]);
				return;
			}
		} else if (questTakenView) {
			if (Input.isPressed(16384)) {
				questTakenView = false;
				return;
			}
		} else if (questCompletedView) {
			if (Input.isPressed(16384)) {
				questCompletedView = false;
				return;
			}
		} else if (questConfirmPrompt) {
			if (Input.isPressed(1)) {
				confirmChoice = 0;
			}
			if (Input.isPressed(2)) {
				confirmChoice = 1;
			}
			if (Input.isPressed(16384)) {
				switch (confirmChoice) {
				case 0:
					Quest.quests[currentBoard.questIds[questScroll + questRow]].status = 1;
					questConfirmPrompt = false;
					confirmChoice = 0;
					questAcceptedView = true;
					Ui.close(Ui.mainWindow);
					Ui.close(Ui.choiceWindow);
					Ui.messageWindow = Ui.open(confirmBoxRect[1],
							confirmBoxRect[2], confirmBoxRect[3],
							confirmBoxRect[4], 6, Ui.windowStyle, 3);
					return;
				case 1:
					questConfirmPrompt = false;
					confirmChoice = 0;
					break;
				default:
					break;
				}
				return;
			}
		} else {
			if (Input.isPressed(1)) {
				questCompletedView = false;
				questTakenView = false;
				if (questRow == 0) {
					if (questScroll != 0) {
						questScroll--;
					}
				} else {
					questRow--;
				}
			} else if (Input.isPressed(2)) {
				questCompletedView = false;
				questTakenView = false;
				// Down moves the row up to 2, then scrolls instead. With 5 quests the selection
				// stops at questScroll 2, row 2, which is quest 4.
				if (questScroll + questRow + 1 < currentBoard.count) {
					if (questRow < 2) {
						questRow++;
					} else {
						questScroll++;
					}
				}
			}
			if (Input.isPressed(16384)) {
				Quest selected = Quest.quests[currentBoard.questIds[questScroll + questRow]];
				if (selected.status == 0) {
					questConfirmPrompt = true;
				} else if (selected.status == 99) {
					selected.status = 100;
					questDoneConfirm = true;
					Ui.close(Ui.mainWindow);
					Ui.close(Ui.choiceWindow);
					Ui.messageWindow = Ui.open(confirmBoxRect[1],
							confirmBoxRect[2], confirmBoxRect[3],
							confirmBoxRect[4], 6, Ui.windowStyle, 3);
				} else if (selected.status == 100) {
					questCompletedView = true;
				} else {
					questTakenView = true;
				}
			}
			if (Input.isPressed(8192)) {
				setScreen(16);
			}
		}
	}

	/**
	 * The accept, completion and reward messages are each drawn alone in the message box.
	 * Otherwise it draws the quest list plus either a status message, the accept prompt, or the
	 * scrolling description with status and reward.
	 */
	private static void drawQuestMenu(Graphics g) {
		drawHud(g);
		if (Ui.windowsReady) {
			if (questAcceptedView) {
				g.setColor(0xFF0000);
				drawWrappedText(g, Quest.quests[currentBoard.questIds[questScroll
						+ questRow]].acceptText, confirmBoxRect, 0xFFFF00, 0xFFFF00,
						false);
				return;
			}
			if (questDoneConfirm) {
				g.setColor(0xFF0000);
				drawWrappedText(g, Quest.quests[currentBoard.questIds[questScroll
						+ questRow]].completeText, confirmBoxRect, 0xFFFF00, 0xFFFF00,
						false);
				return;
			}
			if (questRewardView) {
				g.setColor(0xFF0000);
				drawWrappedText(g, "Đạt được phần thưởng:"
						+ getRewardText(currentBoard.questIds[questScroll + questRow]),
						confirmBoxRect, 0xFFFF00, 0xFFFF00, false);
				return;
			}
			drawQuestList(g, rewardBoxRect, 0xFFFFFF, 0xFFFF);
			int[] rect = questBoxRect;
			if (questTakenView) {
				g.setColor(0xFFFF);
				g.drawString("Bạn đã nhận nhiệm vụ này!", rect[1], rect[2], 0);
				return;
			}
			if (questCompletedView) {
				g.setColor(0xFFFF);
				g.drawString("Bạn đã hoàn thành nhiệm vụ này!", rect[1],
						rect[2], 0);
				return;
			}
			if (questConfirmPrompt) {
				g.setColor(0xFFFF);
				g.drawString(acceptQuestText, rect[1], rect[2], 0);
				switch (confirmChoice) {
				case 0:
					g.setColor(0xFFFFFF);
					g.drawString("Có", rect[1], rect[2] + 20, 0);
					g.setColor(0xFFFF);
					g.drawString("Không", rect[1], rect[2] + 40, 0);
					return;
				case 1:
					g.setColor(0xFFFF);
					g.drawString("Có", rect[1], rect[2] + 20, 0);
					g.setColor(0xFFFFFF);
					g.drawString("Không", rect[1], rect[2] + 40, 0);
					break;
				default:
					break;
				}
				return;
			}
			Quest quest = Quest.quests[currentBoard.questIds[questScroll + questRow]];
			String statusText = "";
			switch (quest.status) {
			case 0:
				statusText = "Không tiếp nhận";
				break;
			case 1:
				statusText = "Chưa hoàn thành";
				break;
			case 99:
				statusText = "Đã hoàn thành, không giao nữa!";
				break;
			case 100:
				statusText = "Đã hoàn thành";
				break;
			default:
				break;
			}
			String text = quest.description + "|Trạng thái nhiệm vụ:" + statusText;
			String fullText = text + "|Phần thưởng nhiệm vụ:|"
					+ getRewardText(currentBoard.questIds[questScroll + questRow]);
			g.setColor(0xFFFF);
			int bottom = drawParagraph(g, fullText, rewardScrollY -= 2, rect, 20);
			// bottom - rect[2] is the height of all lines, so once the text has risen past its own
			// height it restarts from the bottom of the box.
			if (-rewardScrollY > bottom - rect[2]) {
				rewardScrollY = rect[4];
			}
		}
	}

	/**
	 * Lists up to two stat rewards, an item and a piece of equipment, separated by commas.
	 * Short.MIN_VALUE marks a missing reward, and unknown stat types add nothing.
	 */
	private static String getRewardText(int index) {
		Quest qd = Quest.quests[index];
		String rewardText = "";
		if (qd.reward1Type != Short.MIN_VALUE) {
			switch (qd.reward1Type) {
			case 1:
				rewardText = new StringBuffer().append(rewardText).append(" max sinh mạng +").append(qd.reward1Value).toString();
				break;
			case 3:
				rewardText = new StringBuffer().append(rewardText).append(" max ma pháp +").append(qd.reward1Value).toString();
				break;
			case 4:
				rewardText = new StringBuffer().append(rewardText).append("Công kích +").append(qd.reward1Value).toString();
				break;
			case 5:
				rewardText = new StringBuffer().append(rewardText).append(" Phòng ngự +").append(qd.reward1Value).toString();
				break;
			case 14:
				rewardText = new StringBuffer().append(rewardText).append(" Kim tiền +").append(qd.reward1Value).toString();
				break;
			case 19:
				rewardText = new StringBuffer().append(rewardText).append("Cấp bậc +").append(qd.reward1Value).toString();
				break;
			case 35:
				rewardText = new StringBuffer().append(rewardText).append(" Kinh nghiệm +").append(qd.reward1Value).toString();
				break;
			default:
				break;
			}
		}
		if (qd.reward2Type != Short.MIN_VALUE) {
			if (!"".equals(rewardText)) {
				rewardText = new StringBuffer().append(rewardText).append(",").toString();
			}
			switch (qd.reward2Type) {
			case 1:
				rewardText = new StringBuffer().append(rewardText).append(" max sinh mạng +").append(qd.reward2Value).toString();
				break;
			case 3:
				rewardText = new StringBuffer().append(rewardText).append(" max ma pháp +").append(qd.reward2Value).toString();
				break;
			case 4:
				rewardText = new StringBuffer().append(rewardText).append("Công kích +").append(qd.reward2Value).toString();
				break;
			case 5:
				rewardText = new StringBuffer().append(rewardText).append(" Phòng ngự +").append(qd.reward2Value).toString();
				break;
			case 14:
				rewardText = new StringBuffer().append(rewardText).append(" Kim tiền +").append(qd.reward2Value).toString();
				break;
			case 19:
				rewardText = new StringBuffer().append(rewardText).append("Cấp bậc +").append(qd.reward2Value).toString();
				break;
			case 35:
				rewardText = new StringBuffer().append(rewardText).append(" Kinh nghiệm +").append(qd.reward2Value).toString();
				break;
			default:
				break;
			}
		}
		if (qd.itemId != Short.MIN_VALUE) {
			if (!"".equals(rewardText)) {
				rewardText += ",";
			}
			Item itemDef = Item.get((short) 1, qd.itemId);
			rewardText += itemDef.getName() + "X" + qd.itemCount;
		}
		if (qd.equipId != Short.MIN_VALUE) {
			if (!"".equals(rewardText)) {
				rewardText += ",";
			}
			Item itemDef = Item.get((short) 0, qd.equipId);
			rewardText += itemDef.getName() + "X" + qd.equipCount;
		}
		return rewardText;
	}

	/**
	 * Draws up to three rows 20 pixels apart, with 1-based numbers and main or side quest labels.
	 * The highlighted row uses selectedTextColor and handed-in quests are grey.
	 */
	private static void drawQuestList(Graphics g, int[] rect, int selectedTextColor,
			int baseTextColor) {
		for (int row = 0; row < 3; row++) {
			if (questScroll + row >= currentBoard.count) {
				return;
			}
			Quest quest = Quest.quests[currentBoard.questIds[questScroll + row]];
			String label;
			if (quest.type == 0) {
				label = new StringBuffer().append(questScroll + row + 1).append(".Nhiệm vụ chính:").append(quest.title).toString();
			} else {
				label = new StringBuffer().append(questScroll + row + 1).append(".Nhiệm vụ phụ: ").append(quest.title).toString();
			}

			if (questRow == row) {
				g.setColor(selectedTextColor);
				g.drawString(label, rect[1], rect[2] + row * 20, 0);
			} else if (quest.status == 100) {
				g.setColor(125, 125, 125);
				g.drawString(label, rect[1], rect[2] + row * 20, 0);
			} else {
				g.setColor(baseTextColor);
				g.drawString(label, rect[1], rect[2] + row * 20, 0);
			}
		}
	}

	// '|' starts a new line; returns the y below the last drawn line
	private static int drawParagraph(Graphics g, String paragraph, int offY,
			int[] rect, int color) {
		String lineBuffer = null;
		int lineWidth = 0;
		int startX = rect[1];
		int startY = rect[2];
		int maxWidth = rect[3];
		int lastY = 0;
		int lineStart = 0;

		// Widths build up per character. When a line overflows, the index steps back so the
		// overflowing character starts the next line, and offY shifts every line for scrolling
		// inside the clipped box.
		for (int i = 0; i < paragraph.length(); i++) {
			lineWidth += g.getFont().charWidth(paragraph.charAt(i));
			if (paragraph.charAt(i) == '|') {
				lineBuffer = paragraph.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				i--;
				lineBuffer = paragraph.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == paragraph.length() - 1) {
				lineBuffer = paragraph.substring(lineStart, i + 1);
				lineWidth = 0;
			}
			if (lineBuffer != null) {
				g.setClip(rect[1], rect[2], rect[3], rect[4]);
				g.drawString(lineBuffer, startX, startY + offY,
						Graphics.TOP | Graphics.LEFT);
				lastY = startY += g.getFont().getHeight() + 2;
				lineBuffer = null;
				g.setClip(0, 0, 240, 320);
			}
		}
		return lastY;
	}

	// '#' starts a new line
	private static void drawWrappedText(Graphics g, String text, int[] rect, int txtColor1,
			int txtColor2, boolean flag) {
		// Font 0, 0, 8 is the small plain system font. Each line grows until it reaches the box
		// width minus 4, then drops its last character; a '#' ends the line and is skipped. Lines
		// start 2 pixels inside the box.
		smallFont = Font.getFont(0, 0, 8);
		int basePos = 0;
		int breakPos = 0;
		int lineHeight = smallFont.getHeight();
		int startX = rect[1];
		int drawWidth = rect[3];
		int cursorY = rect[2];
		int leftIndent = startX + 2;

		g.setClip(rect[1], rect[2], rect[3], rect[4]);
		g.setFont(smallFont);
		g.setColor(0xFFFF00);

		boolean completed = false;
		boolean hashBreak = false;
		int lineIndex = 0;

		while (!completed) {
			while (smallFont.stringWidth(text.substring(basePos, breakPos)) < drawWidth - 4) {
				breakPos++;
				if (breakPos > text.length()) {
					completed = true;
					break;
				}
				if (breakPos < text.length()
						&& text.charAt(breakPos) == '#') {
					hashBreak = true;
					break;
				}
			}
			if (!hashBreak) {
				breakPos--;
			}
			g.drawString(text.substring(basePos, breakPos), leftIndent,
					cursorY + lineIndex * lineHeight + 2, Graphics.TOP
							| Graphics.LEFT);
			if (hashBreak) {
				breakPos++;
			}
			basePos = breakPos;
			lineIndex++;
			hashBreak = false;
		}
	}

	public static final int getLoadStep() {
		return loadStep;
	}

	/**
	 * Runs one loadMapData step and returns the new step count.
	 */
	public static final int nextLoadStep() {
		return loadMapData();
	}
}
