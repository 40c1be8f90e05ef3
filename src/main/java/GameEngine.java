/*
 * Runs a canvas game as a state machine. runFrame is called once per tick and switches on the
 * static state, stepping through a subPhase counter inside the loading, level-loading and splash
 * states. paint switches on phase to choose what to draw, and every transition sets state and
 * phase together. Keys enter through handleKey: during play they go straight to the screen,
 * otherwise they wait in pendingKey until the menu state reads them. Forms are built by factory
 * helpers and shown through showForm, which tracks currentForm. Subclasses supply the abstract
 * menus and fill in the empty hook methods.
 */
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses must build the main, exit and game forms and handle commands. The empty protected
 * methods are hooks called at fixed points of runFrame and paint.
 */
public abstract class GameEngine extends BaseCanvas {

	/** The singleton instance of this game application. */
	public static GameEngine instance;

	/**
	 * When set, level loading in state 3 calls screen.resetLevel once the screen's assets have
	 * loaded.
	 */
	public boolean needsReload;

	static final int[] offOnLabels = { 7, 6 };
	/**
	 * state picks the runFrame branch and phase picks the paint branch; for example, play is state
	 * 4 with phase 3.
	 */
	protected static int state = 0;
	protected static int phase = 0;

	public static GameScreen screen;

	public static int canvasWidth, canvasHeight;
	/**
	 * One-slot key buffer: a new key overwrites one not yet read, and states 2 and 7 clear it
	 * after reading.
	 */
	public static int pendingKey;

	/**
	 * While true, handleKey discards keys and handleKeyRelease ignores releases.
	 */
	public static boolean transitioning = false;
	public static boolean langEnabled;
	/**
	 * Stays -1 until loadLangList runs, which sets it to the number of language codes whose text
	 * resource exists.
	 */
	public static int langCount = -1;
	public static int langSelected = -1;
	private boolean langsLoaded;
	public static String[] langCodes;
	public static String[] messages;

	public static String moreGamesUrl;
	public static String siteUrl;
	public static boolean demoEnabled;
	public static String[] demoMessages;
	public static String[] demoUrls;

	public static boolean mrcEnabled = false;

	/**
	 * Entered digits are packed four bits each, newest in the low nibble, with at most four
	 * digits.
	 */
	private int keyBuffer;
	private int keyCount;

	boolean debugOn = false, codeEntry;
	private boolean debugSaved;
	private boolean pauseFlag = false;

	static Form currentForm;
	static Form gameMenu;
	static Form pauseMenu;
	static Form aboutMenu;
	static Form highScoreForm;
	static Form extraMenu;
	public boolean resumed, interrupted;

	/**
	 * Step counter within a state: 0 to 12 during loading, 20 to 22 during level loading and 30 to
	 * 35 during the splash sequence.
	 */
	static int subPhase;
	static boolean timerStarted;
	static long startTime;
	static int keyTime, keyDelay;

	public static GameImage[] uiImages;

	public static GameImage[] bonusImages;
	public static byte[] imageFlags;
	public static GameImage[] textImages;

	public static byte[] textFlags;

	/**
	 * The singleton is stored first because createMenuForm registers instance as each menu's
	 * listener.
	 */
	public GameEngine() {
		instance = this;
		startTime = Platform.currentTimeMillis();
		uiImages = new GameImage[5];
		imageFlags = new byte[5];
		bonusImages = new GameImage[3];
	}

	/**
	 * Sets interrupted; states 2, 4 and 7 of runFrame then do nothing until resume sets resumed.
	 */
	public void pause() {
		interrupted = true;
		Sound.stop();
		if (screen != null)
			screen.pauseGame();
	}

	public void resume() {
		resumed = true;
		pendingKey = 0;
	}

	public void handleKey(int keyCode) {
		// Keys are ignored entirely during level loading (state 3) and while the orientation
		// message is shown (state 6).
		if (state == 3)
			return;
		if (state == 6)
			return;
		// Outside state 7, key 13 acts as exit or back: it exits during loading, exits on forms
		// with style bit 0x1000, opens the exit form from the game menu and resumes from the pause
		// menu. In any other case it falls through to normal handling.
		if (keyCode == 13 && state != 7) {
			if (phase == 1 || phase == 0) {
				Platform.exit();
				return;
			} else if (currentForm != null) {
				int style = currentForm.style;
				if ((style & 0x1000) != 0) {
					Platform.exit();
					return;
				} else if (currentForm == gameMenu) {
					showForm(createExitForm());
					return;
				} else if (currentForm == pauseMenu) {
					resumeFromPause();
					return;
				}
			}
		}
		if (transitioning) {
			pendingKey = 0;
			return;
		}
		// Records the time of the first key once, together with a random value below 32.
		if (keyTime == 0) {
			timerStarted = true;
			keyTime = (int) Platform.currentTimeMillis();
			keyDelay = ImageUtil.nextRandom(32);
		}
		// In code entry, keys 1 to 10 add a nibble of keyCode - 1, up to four. Key 11 ends entry
		// and toggles debugOn only when the buffer is 0 after three digits, which means three
		// presses of key 1. Any other key ends entry with no change.
		if (codeEntry) {
			if (keyCode == 11) {
				if (keyBuffer == 0 && keyCount == 3)
					debugOn = !debugOn;
				else
					debugSaved = debugOn;
				codeEntry = false;
				return;
			}
			if (keyCount != 4 && keyCode >= 1 && keyCode <= 10) {
				keyBuffer = keyBuffer << 4 | keyCode - 1;
				keyCount++;
				return;
			} else {
				codeEntry = false;
				return;
			}
		} else {
			// Key 12 is dropped while debug is on or the about form is shown.
			if (keyCode == 12 && (debugOn || currentForm == aboutMenu))
				return;
			else if (phase == 3)
				screen.handleKeyPress(keyCode);
			else
				pendingKey = keyCode;
			return;
		}
	}

	public void handleKeyRelease(int keyCode) {
		if (transitioning)
			return;
		if (phase == 3)
			screen.onKeyRelease(keyCode);
	}

	long frameStart = 0, frameTime = 0;

	/**
	 * Runs one tick, then sleeps so a tick lasts at least 10 ms; a 4 ms tick sleeps 6 ms.
	 */
	public void runFrame() {

		frameStart = System.currentTimeMillis();

		switch (state) {
		case 0:
			// init
			transitioning = true;
			state = 1;
			phase = 1;
			// May switch straight to the orientation message (phase 5), which is why the repaint
			// below is conditional.
			onOrientationChange(Platform.getWidth(), Platform.getHeight());
			if (phase == 5)
				Platform.repaint();
			transitioning = false;
			break;

		case 1:
			// loading languages, images and menus
			transitioning = true;

			// advancePhase(false) at the end adds one each frame, so each step runs on its own
			// frame, and numbers with no case, such as 0, 4 and 10, simply pass.
			switch (subPhase) {
			case 1:
				langsLoaded = loadLangList();
				break;

			case 2:
				// A failed subscription check quits the application during loading.
				if (!checkSubscription()) {
					Platform.exit();
					return;
				}
				break;

			case 3:
				if (langEnabled)
					MainMenu.drawOverlayText();
				loadImages();
				break;

			case 5:
				loadLangData();
				break;

			case 6:
				reloadLanguage();
				break;

			case 7:
				onPreload();
				break;

			case 8:
				// Blocks this thread, polling every 200 ms, until onOrientationChange clears the
				// orientation message.
				while (phase == 5)
					Platform.sleep(200);
				gameMenu = createGameForm();
				break;

			case 9:
				onTick();
				// The language picker is shown only when enabled and when loadLangList reported a
				// choice among several languages.
				if (langEnabled && langsLoaded)
					showForm(createLangSelectMenu());
				else
					showForm(createMenu());
				break;

			case 11:
				// The base advancePhase always returns false, so this returns before the increment
				// and step 11 repeats until an override returns true.
				if (!advancePhase(true))
					return;
				break;

			case 12:
				Loader.finishLoad();
				onEnter();
				while (phase == 5)
					Platform.sleep(200);
				// Loading ends in the menu state, and any key queued during loading is dropped.
				state = 2;
				phase = 2;
				pendingKey = 0;
				transitioning = false;
				break;
			}

			advancePhase(false);
			break;

		case 3:
			// Entered from startGame at 20. Step 21 repeats each frame until screen.loadAssets
			// returns true, then step 22 switches to play.
			switch (subPhase) {

			case 20:
				Loader.startLoad();
				subPhase = 21;
				break;

			case 21:
				if (screen.loadAssets()) {
					if (needsReload)
						screen.resetLevel();
					subPhase = 22;
				}
				break;

			case 22:
				state = 4;
				phase = 3;
				Loader.finishLoad();
				break;
			}
			Platform.repaint();
			break;

		case 5:

			// Entered from startSplash at 30, with phase 4 drawing the background. Steps 30 and 31
			// only let two frames pass, and step 32 drops the old screen and collects garbage
			// before the preload and start hooks.
			switch (subPhase) {

			case 30:
				subPhase++;
				break;
			case 31:
				subPhase++;
				break;
			case 32:
				screen = null;
				Platform.sleep(150);
				Platform.collectGarbage();
				subPhase++;
				break;

			case 33:
				onPreload();
				subPhase++;
				break;

			case 34:
				onStart();
				subPhase++;
				break;

			case 35:
				onReady();
				state = 2;
				phase = 2;
				Sound.play(1, true);
				break;
			}
			Platform.repaint();
			break;

		case 4:
			// The game loop is skipped while interrupted, and the frame returns early until resume
			// is called.
			if (!interrupted)
				screen.gameLoop();
			int wasInterrupted = 0;
			if (interrupted) {
				wasInterrupted = 1;
				Sound.stop();
				if (!resumed)
					return;
				interrupted = false;
				resumed = false;
			}
			boolean paused = GameScreen.paused;
			// Both a platform interruption and an in-game pause end in the pause menu; showForm
			// then turns phase 3 into phase 2.
			if (wasInterrupted != 0 || paused) {
				if (paused)
					screen.pauseGame();
				state = 2;
				pauseMenu.refresh();
				showForm(pauseMenu);
			}
			break;

		case 2:
			// After an interruption the menu moves to state 7 with phase 6, which waits for key 15
			// or 13 before returning here.
			if (interrupted) {
				if (!resumed)
					return;
				pendingKey = 0;
				interrupted = false;
				resumed = false;
				state = 7;
				phase = 6;
				flush();
				Sound.stop();
				break;
			}

			// The key is taken and cleared so it is handled only once; if handling it changed the
			// state, for example through startGame, the rest of the menu frame is skipped.
			int key = pendingKey;
			pendingKey = 0;
			if (screen == null)
				Sound.play(1, true);

			if (key != 0) {
				handleMenuKey(currentForm, key);
				if (state != 2)
					break;
			}

			if (currentForm != null) {
				int style = currentForm.style;
				// For forms with bit 0x4000, once viewY is at or below -height and bit 0x10000 is
				// set, the game menu replaces the form.
				if ((style & 0x4000) != 0) {
					int scrollStep = 0;
					if (currentForm.viewY > -currentForm.height) {
						currentForm.viewY -= scrollStep;
					} else if ((style & 0x10000) != 0) {
						showForm(gameMenu);
					}
				}
			}

			onUpdate();
			flush();
			break;

		case 6:
			Platform.repaint();
			Platform.sleep(200);
			break;

		case 7:
			// Waits for resume after an interruption, then for key 15 or 13 before going back to
			// the menu.
			if (interrupted) {
				if (!resumed)
					return;
			}

			if (pendingKey == 15 || pendingKey == 13) {
				interrupted = false;
				pendingKey = 0;
				state = 2;
				phase = 2;
			}

			flush();
			break;

		default:
			break;
		}

		frameTime = System.currentTimeMillis() - frameStart;
		if (frameTime < 10)

			try {
				Thread.sleep(10 - frameTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	}

	protected void onStart() {
	}

	protected void onReady() {
	}

	protected void onTick() {
	}

	protected void flush() {
		Platform.repaint();
	}

	protected void onUpdate() {
	}

	protected void drawLoading(GameGraphics g) {
	}

	protected void onEnter() {
	}

	/**
	 * Adds one to subPhase unless flag is true, repaints, and always returns false.
	 */
	protected boolean advancePhase(boolean flag) {
		subPhase += flag ? 0 : 1;
		Platform.repaint();
		return false;
	}

	protected void loadLangData() {
		// Does nothing until LangLoader reports it is ready.
		if (!LangLoader.isReady())
			return;
		Bundle resource = Platform.openResource(LangLoader.langFile);
		LangLoader.load(resource);
		resource.close();
		resource = null;
	}

	/**
	 * Reads language codes from /lang and keeps those whose "/l18n__" resource opens, moving them
	 * to the front in order. For example, en, xx, de with xx missing becomes en, de, de with
	 * langCount 2, so only the first langCount entries count.
	 */
	public boolean loadLangList() {
		Bundle r = Platform.openResource("/lang");
		if (r == null) {
			langCount = 0;
			langCodes = null;
			return false;
		}
		langCodes = ImageUtil.readStrings(r);
		int type = 0;
		for (int i = 0; i < langCodes.length; i++) {
			Platform.check(langCodes[i] != null, "invalid langCodes");
			Bundle r2 = Platform.openResource("/l18n__".concat(langCodes[i]));
			if (r2 == null) {
				langCodes[i] = null;
				continue;
			}
			langCodes[type] = langCodes[i];
			r2.close();
			r2 = null;
			type++;
		}

		langCount = type;

		demoUrls = new String[langCount];
		demoMessages = new String[langCount];
		// The rest of /lang is read as key and text pairs. A key "demoMsg__" plus a two-character
		// code, such as "demoMsg__de" (9 + 2 = 11 characters), stores its text for every language
		// whose code matches those last two characters.
		while (!r.isEnd()) {
			String demoKey = r.readString();
			int keyLength = demoKey.length();

			// A non-empty DemoMode property turns demo mode on only when it equals "ON".
			String demoMode = Platform.getProperty("DemoMode");
			if (demoMode != null) {
				if (demoMode.length() > 0)
					demoEnabled = demoMode.equals("ON");
			}

			String demoText = r.readString();

			for (int i = 0; i < langCount; i++)
				demoUrls[i] = Platform.getProperty("DemoURL");

			if (demoKey.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
				for (int i = 0; i < langCount; i++) {
					if (demoKey.startsWith(langCodes[i], keyLength - 2))
						demoMessages[i] = demoText;
				}

			}

		}

		if (r != null) {
			r.close();
			r = null;
		}

		// An already valid selection is kept, and false is returned so the picker is not shown
		// again.
		if (langSelected >= 0 && langSelected < langCount)
			return false;

		String savedCode = null;

		// With no saved code, the first language is selected.
		if (savedCode == null) {
			langSelected = 0;
		} else {
			for (langSelected = 0; langSelected < langCount; ++langSelected)
				if (savedCode.startsWith(langCodes[langSelected]))
					break;

			if (langSelected >= langCount)
				langSelected = 0;
		}

		// Returns true only when there are at least two languages to choose from.
		return langCount > 1;

	}

	protected void loadImages() {

		// Loads /l000.png to /l004.png; paint draws entry 3 as the demo banner.
		for (int i = 0; i < uiImages.length; i++) {
			uiImages[i] = Platform.loadImage(0, "/l00" + i + ".png");
		}

		bonusImages[0] = Platform.loadImage(0, "/bonus0.png");
		bonusImages[1] = Platform.loadImage(0, "/bonus1.png");
		bonusImages[2] = Platform.loadImage(0, "/bonus2.png");
	}

	protected void onPreload() {
	}

	/**
	 * Hides any form, creates a new GameScreen and starts level loading at step 20.
	 */
	protected void startGame() {
		showForm(null);
		Sound.stop();
		screen = new GameScreen();
		state = 3;
		phase = 4;
		subPhase = 20;
		Platform.repaint();
	}

	protected void startSplash() {
		Sound.stop();
		state = 5;
		phase = 4;
		subPhase = 30;
	}

	protected void resumeFromPause() {
		showForm(null);
		screen.onResume();
		state = 4;
		phase = 3;
		GameScreen.paused = false;
		// Adds the time since GameScreen.pauseStart to the screen's pausedTime.
		screen.pausedTime += System.currentTimeMillis() - GameScreen.pauseStart;
	}

	protected static byte pendingCommand = -1;

	/**
	 * Score slots match record ids 1 to 5 at index id - 1, each defaulting to 1000.
	 */
	static int[] highScores = { 1000, 1000, 1000, 1000, 1000 };

	private static int lastSignal = -1;

	static String[] overlayLines;

	static int savedState;
	static int savedPhase;
	protected static byte[] keyMap = { 0, 0, 1 };

	public static boolean reservedOption = false;
	public static boolean reservedSetting = false;

	public void paint() {		
		GameGraphics graphics = Platform.getGraphics();
		// Clears any translation left by earlier drawing so each branch draws in screen
		// coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		switch (phase) {
		case 1:
			canvasWidth = Platform.getWidth();
			canvasHeight = Platform.getHeight();
			drawLoading(graphics);
			break;
		case 2:
			drawMenu(currentForm);
			if (demoEnabled && currentForm != null) {
				graphics.setClip(0, 0, 240, 320);
				// The banner is centred at 38.2% of the width; on a 240-pixel screen x = 240 * 382
				// / 1000 = 91.
				graphics.drawImage(uiImages[3], (Platform.getWidth() * 382) / 1000, 0, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3:
			screen.render();
			if (demoEnabled) {
				graphics.drawImage(uiImages[3], (Platform.getWidth() * 382) / 1000, 0, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 4:
			drawBackground(graphics);
			break;
		case 6:
			drawPausedScreen(currentForm);
			break;
		case 5:
			drawOverlayText();
			break;
		default:
			break;
		}
		// The debug text is 'C', followed during code entry by a form feed and the digits, high
		// nibble first. For example, keyCount 2 and keyBuffer 0x12 give shifts 4 and 0, which
		// print "12".
		if (debugOn) {
			int length = 0;
			char[] text = ImageUtil.charBuffer;
			text[length++] = 'C';
			if (codeEntry) {
				text[length++] = '\f';
				int shift = 4 * keyCount - 4;
				for (int k = 0; k < keyCount; k++) {
					int digit = keyBuffer >> shift & 0xf;
					text[length++] = (char) ('0' + digit);
					shift -= 4;
				}
			}
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(0x00FF00);
			graphics.drawChars(0, text, 0, length, 0, 12, 0);
		}
	}

	/**
	 * Showing the current form again does nothing. currentForm is cleared before onFormHidden
	 * runs, and a form shown during play switches paint to the menu phase; null only hides.
	 */
	public void showForm(Form form) {
		if (currentForm == form)
			return;
		Form previous = currentForm;
		currentForm = null;
		if (previous != null)
			onFormHidden(previous);
		if (form != null) {
			onFormShown(form);
			currentForm = form;
			if (phase == 3)
				phase = 2;
			currentForm.refresh();
			currentForm.updateLabels();
		}
	}

	protected void onFormHidden(Form form) {
	}

	protected void onFormShown(Form form) {
	}

	/**
	 * A menu centred at half the width, 80 pixels down, with its maximum height fixed to the
	 * fitted height.
	 */
	public static Form createMenuForm() {
		int height = ImageUtil.fitHeight(80, 25);
		Form form = new Form(canvasWidth - 30, height);
		form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
		form.viewY = 80;
		form.viewX = canvasWidth / 2;
		form.maxHeight = form.height;
		form.style = 32;
		form.listener = instance;
		return form;
	}

	public static Item createMenuItem(int label, String[] labels) {
		Item item = new Item(0, label);
		item.normalFont = 3;
		item.focusFont = 4;
		item.labels = labels;
		return item;
	}

	/**
	 * The label argument is ignored and the item always shows the fixed text.
	 */
	public static Item createHighScoreItem(int label, String[] labels) {
		Item item = new Item(0, "high score");
		item.normalFont = 3;
		item.focusFont = 4;
		item.labels = labels;
		return item;
	}

	/**
	 * A type-3 item whose value is the form it leads to.
	 */
	public static Item createNavItem(int label, Form target) {
		Item item = new Item(3, label);
		item.value = target;
		return item;
	}

	protected Form createEnableSoundForm(Form form) {
		Item item = createNavItem(8, form);
		item.id = 1;
		Form prompt = createFormWithLink(item, form, messages[30]);
		prompt.style |= 0x1000;
		return prompt;
	}

	/**
	 * Sums the heights of the rows appended for the text. If they are shorter than the form, the
	 * form is centred vertically: with canvasHeight 320 and textHeight 100, viewY = (320 - 100) >>
	 * 1 = 110.
	 */
	protected Form createForm(String text, Item item, Item item2) {
		int height = ImageUtil.fitHeight(90, 35);
		Form form = new Form(canvasWidth - 50, height);
		form.style |= 0x10;
		form.viewY = 90;
		form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
		form.viewX = canvasWidth >> 1;
		form.textFont = 1;
		form.append2(text);
		int textHeight = 0;
		for (int i = 0; i < form.items.size(); i++) {
			Item row = (Item) form.items.elementAt(i);
			if (row != null)
				textHeight += row.padY + row.getHeight();
		}

		if (textHeight < form.height)
			form.viewY = canvasHeight - textHeight >> 1;
		form.leftCommand = item;
		form.rightCommand = item2;
		form.refresh();
		form.listener = this;
		return form;
	}

	/**
	 * The right command leads back to form under label 9, or is absent when form is null.
	 */
	protected Form createFormWithLink(Item command, Form form, String message) {
		Item link = null;
		if (form != null)
			link = createNavItem(9, form);
		form = createForm(message, command, link);
		return form;
	}

	protected Form createFormWithButtons(Item leftCommand, Item rightCommand, String message) {
		Form form = createForm(message, leftCommand, rightCommand);
		form.viewY = 95;
		return form;
	}

	protected Form createFormWithBackLink(Item command, Form form, String message) {
		Item navItem = null;
		if (form != null)
			navItem = createNavItem(4, form);
		Form linkedForm = createForm(message, command, navItem);
		linkedForm.viewY = 95;
		return linkedForm;
	}

	public static final int getImageWidth(int i) {
		return uiImages[i].getWidth();
	}

	public static final int getImageHeight(int i) {
		return uiImages[i].getHeight();
	}

	protected Form createPlainForm() {

		int height = ImageUtil.fitHeight(105, 30);
		Form form = new Form(canvasWidth - 40, height);
		form.style = 264;
		form.itemAnchor = Graphics.TOP | Graphics.LEFT;
		form.viewX = 20;
		form.viewY = 105;
		form.textFont = 1;
		return form;
	}

	/**
	 * Also stored in highScoreForm, with one numbered row per score slot.
	 */
	protected Form createHighScoreForm(Item item) {

		int height = ImageUtil.fitHeight(105, 30);
		highScoreForm = new Form(canvasWidth - 30, height);
		highScoreForm.rightCommand = item;
		highScoreForm.itemAnchor = Graphics.TOP | Graphics.LEFT;
		highScoreForm.viewX = 20;
		highScoreForm.viewY = 100;
		highScoreForm.style = 520;

		for (int j = 0; j < highScores.length; j++) {
			highScoreForm.append2("|" + (j + 1) + ".               " + highScores[j]);
		}

		return highScoreForm;
	}

	/**
	 * Stored in aboutMenu, which handleKey checks in order to ignore key 12 while it is shown.
	 */
	protected Form createAboutMenu(Item item) {
		aboutMenu = createPlainForm();
		aboutMenu.style |= 0x10000;
		aboutMenu.style |= 0x200;
		aboutMenu.rightCommand = item;

		String line;
		line = "RaceOfDeath|Version: 1.0.0|Game Developed by:|Sample Studio Ltd.|Visit us:|www.sample-|studio.example";
		aboutMenu.append2(line);
		Platform.repaint();

		return aboutMenu;
	}

	protected Form createLangSelectMenu() {
		int menuHeight = ImageUtil.fitHeight(80, 25);
		Form menu = new Form(canvasWidth - 50, menuHeight);
		menu.style |= 0x20 | 0x800;
		menu.itemAnchor = Graphics.TOP | Graphics.RIGHT;
		menu.viewX = canvasWidth - (canvasWidth / 8);
		menu.viewY = 80;
		int maxItemHeight = 0;
		// only the first langCount entries hold available languages
		for (int i = 0; i < langCount; i++) {
			// Each language shows its "/lp__" image when it loads, otherwise its code as text; the
			// item id holds its index into langCodes.
			GameImage image = Platform.loadImage(0, "/lp__".concat(langCodes[i]));
			Platform.check(image != null, "GMain.createLangForm");
			Item menuItem;
			if (image != null) {
				maxItemHeight = Math.max(maxItemHeight, image.getHeight());
				menuItem = menu.addItem(new Item(0, image));
			} else {
				menuItem = menu.addItem(new Item(0, langCodes[i]));
			}
			menuItem.id = (byte) i;
		}
		menu.leftCommand = new Item(3, 10);
		menu.listener = this;
		menu.updateLabels();
		menu.refresh();
		menu.padding = -1;

		return menu;
	}

	protected void drawMenu(Form form) {
		if (form == null)
			return;
		// A negative maxHeight marks a form that must be reset to its height and refreshed before
		// painting.
		if (form.maxHeight < 0)
			resetForm(form);
		drawFormBody(form, false);
		GameGraphics g = Platform.getGraphics();
		g.setClip(0, 0, canvasWidth, canvasHeight);
		form.paint(g);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	protected void resetForm(Form form) {
		form.maxHeight = form.height;
		form.refresh();
	}

	protected void drawFormBody(Form form, boolean flag) {
	}

	protected void drawPausedScreen(Form form) {
	}

	public void drawScrollArrows(Form form, boolean canScrollDown, boolean canScrollUp, boolean showTopArrow, boolean showBottomArrow, int x, int y) {
	}

	/**
	 * When there is no record, readSetting receives a null stream and applies defaults.
	 */
	public void loadSettings(int id) {
		byte bytes[] = Platform.loadRecord(id);
		DataStream stream = null;
		if (bytes != null) {
			stream = new DataStream();
			stream.open(bytes, 0, bytes.length);
		}
		readSetting(id, stream);

	}

	/**
	 * Writes into a 1024-byte buffer and stores only the stream.size() bytes actually written.
	 */
	public void saveSettings(int id) {
		DataStream stream = new DataStream();
		byte bytes[] = new byte[1024];
		stream.open(bytes, 0, bytes.length);
		writeSetting(id, stream);
		Platform.saveRecord(id, bytes, stream.size());
	}

	/**
	 * Id 0 holds Config.defaultSlots (default 10), and ids 1 to 5 hold highScores[id - 1] (default
	 * 1000); other ids fall outside the array.
	 */
	protected void readSetting(int id, DataStream stream) {
		if (id == 0)
			Config.defaultSlots = stream != null ? stream.readInt() : 10;
		else if (stream != null) {
			highScores[id - 1] = stream.readInt();

		} else
			highScores[id - 1] = 1000;
	}

	protected void writeSetting(int id, DataStream stream) {
		if (id == 0)
			stream.writeInt(Config.defaultSlots);
		else {
			stream.writeInt(highScores[id - 1]);

		}
	}

	/**
	 * Reads "/l18n__" plus the selected code, or "/l18n" when there is no language list, then
	 * relabels the current form.
	 */
	protected void reloadLanguage() {
		String path = "/l18n";

		if (langCodes != null)
			path = "/l18n__".concat(langCodes[langSelected]);

		Bundle r = Platform.openResource(path);

		if (r != null) {
			loadTextResource(r);

			if (r != null) {
				r.close();
				r = null;
			}
		}

		Form menu = currentForm;
		if (menu != null)
			menu.updateLabels();
	}

	/**
	 * The first int is the number of images. The arrays are created only on the first call, so
	 * later resources must not hold more images; the resource is reset again so onTextLoaded reads
	 * it from the start.
	 */
	protected void loadTextResource(Bundle r) {
		r.reset();

		int numTextImages = r.readInt();

		if (textImages == null) {
			textImages = new GameImage[numTextImages];
			textFlags = new byte[numTextImages];
		}

		for (int i = 0; i < numTextImages; i++) {
			textImages[i] = null;
			textFlags[i] = 0;
		}

		ImageUtil.readImages(r, textImages, textFlags, numTextImages);
		r.reset();
		onTextLoaded(r);
	}

	protected void onTextLoaded(Bundle r) {
	}

	/**
	 * An existing array is filled in place, so references to it elsewhere see the new strings, and
	 * the check compares its length with the new strings'.
	 */
	public static String[] loadMessages(String messages[], Bundle r) {
		String strings[] = ImageUtil.readStrings(r);
		if (messages == null)
			messages = strings;
		else {
			Platform.check(messages.length == strings.length,
					"illegal messages: old=" + messages.length + " new=" + strings.length);
			for (int i = 0; i < strings.length; i++)
				messages[i] = strings[i];

		}
		return messages;
	}

	protected void handleMenuKey(Form form, int keyCode) {
		if (form == null)
			return;
		// On paged forms, keys 19 and 5 move to the previous group and 20 and 7 to the next, with
		// the arrow flags stopping at either end. For example, with three groups, index 1 moving
		// down becomes 2 and clears showBottomArrow.
		if (form.itemGroups != null) {
			if (keyCode == 20 || keyCode == 19 || keyCode == 5 || keyCode == 7) {
				if (keyCode != 20 && keyCode != 7) {
					if (form.showTopArrow) {
						form.showBottomArrow = true;
						if (--form.groupIndex == 0)
							form.showTopArrow = false;
						else
							form.showTopArrow = true;
					}

				} else if (form.showBottomArrow) {
					form.showTopArrow = true;
					if (++form.groupIndex == form.itemGroups.length - 1)
						form.showBottomArrow = false;
					else
						form.showBottomArrow = true;
				}
				form.items = form.itemGroups[form.groupIndex];
				form.refresh();
			} else {
				form.keyPressed(keyCode);
			}
		} else {
			form.keyPressed(keyCode);
		}
	}

	protected void drawBackground(GameGraphics g) {
	}

	protected abstract Form createMenu();

	protected abstract Form createExitForm();

	protected abstract Form createGameForm();

	protected abstract void onCommand(Item item, Form form);

	protected void onMenuItem(Form form, Item item, int i) {
	}

	protected abstract void bindMenuCommands(Form form, Item item, Item item2);

	protected void showText(String text) {
		Platform.showAlert(text);
	}

	/**
	 * A height of 240 is treated as unsupported. It saves state and phase and shows the wrapped
	 * message, taken from messages[67] when present. The early return stops a repeated call from
	 * saving the message state over the real one, and any other height restores the saved pair.
	 */
	public void onOrientationChange(int width, int height) {
		if ( height == 240) {
			if (phase == 5)
				return;

			String prefix = "Orientation not supported";

			if (messages != null)
				if (messages[67] != null)
					prefix = messages[67];

			overlayLines = Form.wrapText(prefix, width, 2);
			savedState = state;
			savedPhase = phase;
			state = 6;
			phase = 5;
			canvasWidth = width;
			canvasHeight = height;
			Platform.repaint();
		} else if (phase == 5) {
			state = savedState;
			phase = savedPhase;
			canvasWidth = width;
			canvasHeight = height;
		}
	}

	private void drawOverlayText() {

		int screenWidth = Platform.getWidth();
		int screenHeight = Platform.getHeight();

		GameGraphics g = Platform.getGraphics();

		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (overlayLines == null)
			return;

		int lineHeight = LangLoader.fontHeight(2);
		int x = screenWidth / 2;
		// Centres the block of lines vertically; three lines of 20 pixels on a 320-pixel screen
		// start at y = 130.
		int y = (screenHeight - lineHeight * overlayLines.length) / 2;
		g.setColor(0xFFFFFF);

		for (int i = 0; i < overlayLines.length; i++) {
			g.drawString(2, overlayLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}

	public static void toggleSound() {
		Sound.enabled = !Sound.enabled;
		if (!Sound.enabled)
			Sound.stop();
	}

	/**
	 * Applies only when EnableMRC is "ON". It requests MRC-URL with the device id as subNo, reads
	 * at most 10 bytes and succeeds only when the trimmed text equals "valid". Any exception gives
	 * false.
	 */
	public boolean checkSubscription() {
		mrcEnabled = "ON".equals(Platform.getProperty("EnableMRC"));

		if (mrcEnabled) {
			boolean subscriptionValid = false;
			String url;
			url = Platform.getProperty("MRC-URL") + "&subNo=" + Platform.getProperty("CarrierDeviceId");

			String message = "expired";

			try {
				HttpConnection connection = (HttpConnection) Connector.open(url);
				InputStream inputStream = ((InputConnection) connection).openInputStream();
				byte chunk[] = new byte[10];
				int i = 0;
				int byteRead;
				while ((byteRead = inputStream.read()) != -1 && i < chunk.length)
					chunk[i++] = (byte) byteRead;

			
				message = new String(chunk, 0, i).trim();

				if (message.equals("valid"))
					subscriptionValid = true;

				inputStream.close();
				((Connection) connection).close();
			} catch (Exception ex) {
				message = "connection failed";
			}

			Platform.log(message);
			return subscriptionValid;
		} else {
			return true;
		}

	}

	public void onDispose() {
	}

	public void onHide() {
	}

}
