/*
 * Builds and runs the game's menu screens and draws them, along with the startup splash sequence.
 * The screens are the main menu, pause menu, sound, help, exit and quit confirmations, and the
 * demo and buy screens. createGameForm builds the main and pause menus and the two sound screens.
 * onCommand then matches each selected Item by identity against the fields that hold the created
 * items, and switches screens with showForm. drawMenu paints the background, draws a tiled frame
 * for forms with style bit 0x200 and runs the per-form hooks before handing over to the
 * superclass. advancePhase and drawLoading share splashState, stateStartTime and splashBitmap to
 * time and paint the logo and splash images.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu extends GameEngine
{
  public MainMenu()
  {
    // Stores this instance in the static field so static code can reach the menu object; each new
    // construction replaces the stored one.
    mainMenu = this;
  }
  protected void onTick()
  {
  }
  public static void drawOverlayText()
  {
  }
  static MainMenu mainMenu;

  protected Form createMenu()
  {
    // In demo mode the demo screen comes first; its continue item then leads to the same
    // sound-enable form (see onCommand).
    if (demoEnabled)
      return buildDemoScreen();
    else
      return createEnableSoundForm(gameMenu);
  }

  protected Form createExitForm()
  {
    // Built on first use and reused, so confirmExitCommand keeps the same object identity that
    // onCommand compares against.
    if (exitScreen == null)
    {
      confirmExitCommand = createMenuItem(8, messages);
      exitScreen = createFormWithLink(confirmExitCommand, gameMenu, messages[32]);
    }
    return exitScreen;
  }

  protected Form buildQuitGameScreen()
  {
    // Same lazy pattern as createExitForm, but the form links to pauseMenu rather than gameMenu.
    if (quitGameScreen == null)
    {
      confirmQuitGameCommand = createMenuItem(8, messages);
      quitGameScreen = createFormWithLink(confirmQuitGameCommand, pauseMenu, messages[31]);
    }
    return quitGameScreen;
  }

  protected void onTextLoaded(Bundle source)
  {
    // Both text arrays are refreshed from the same bundle, and textCache is dropped so no strings
    // from before the reload remain.
    messages = GameEngine.loadMessages(messages, source);
    localTexts = GameEngine.loadMessages(localTexts, source);
    textCache = null;
  }

  protected void onPreload()
  {
    loadTitleImages();
  }

  private void loadTitleImages()
  {
    // The null check on titleImage alone guards all three loads, so they happen once together;
    // e.g. loadIcon(34) reads "/i34.png".
    if (titleImage == null)
    {
      titleImage = loadIcon(9);
      subtitleImage = loadIcon(34);
      footerImage = loadIcon(35);
    }
  }

  private Form introScreen;
  private Item playCommand;
  private Item newGameCommand;
  private Item resumeGameCommand;
  private Form optionsScreen;
  private Item continueCommand;
  private Item confirmCommand;
  private Item idleCommand;
  private Item soundCommand;
  private Item highScoreCommand;
  private Form soundScreen;
  private Item soundOption;
  private Item languageOption;
  private Item soundBackCommand;
  private Item moreGamesCommand;
  private Item visitSiteCommand;
  private Item helpCommand;
  private Form helpScreen;
  private Form moreGamesScreen;
  private Form visitSiteScreen;
  private Form demoScreen;
  private Form buyScreen;
  private Item aboutCommand;
  private Form hudScreen;
  private Item exitCommand;
  private Item demoContinueCommand;
  private Item buyCommand;
  private Item demoEndBackCommand;
  private Item quitCommand;
  private Item moreGamesUrlCommand;
  private Item siteUrlCommand;
  private Item menuCommand;
  private Item backToMenuCommand;
  private Item backToMainCommand;
  private Form exitScreen;
  private Item confirmExitCommand;
  private Form pauseMenuScreen;
  private Form gameOverScreen;
  private Item optionsCommand;
  private Item resumeCommand;
  private Item backToPauseCommand;
  private Item pauseSoundCommand;
  private Form pauseSoundScreen;
  private Item pauseHelpCommand;
  private Item quitGameCommand;
  private Form quitGameScreen;
  private Item confirmQuitGameCommand;
  /**
   * Incremented once per drawMenu call; onMenuItem tests its bit 4 to blink the focused language
   * entry.
   */
  public static long frameCount;
  public static int[] levelIndices = {2, 0, 1};
  public static String[] localTexts;
  private String[] textCache;
  /**
   * Compared with GameStates.INITIAL when the main menu is rebuilt, to choose which start entries
   * appear.
   */
  public static byte menuState;
  int spacing = 20;

  protected Form createGameForm()
  {
    // Order matters: pauseMenu must exist before backToPauseCommand is bound to it, and
    // soundOption must exist before the sound screens are built.
    gameMenu = buildMainMenuItems();
    pauseMenu = buildPauseMenuItems();
    backToPauseCommand = createNavItem(4, pauseMenu);
    // updateSoundToggle sets index 1 when sound is on and 0 when off, so the labels are read in
    // off/on order.
    soundOption = new Item(0, offOnLabels);
    soundOption.iconIndex = 20;
    // languageOption is created only for more than one language and stays null otherwise.
    if (langCount > 1) {
      // One zero entry per language; e.g. langCount 3 gives {0, 0, 0}.
      int[] sub = new int[langCount];
      for (int i = 0;i < langCount; i++)
      sub[i] = 0;
      languageOption = new Item(0, sub);
      languageOption.iconIndex = 17;
    }
    // soundOption and soundBackCommand must exist before createSoundScreen, which places them on
    // both game screens.
    soundBackCommand = createMenuItem(4, messages);

    // Two separate forms share the one soundOption item, so a toggle made on either screen shows
    // on both.
    soundScreen = createSoundScreen(false);
    pauseSoundScreen = createSoundScreen(true);
    return gameMenu;
  }

  private Form buildMainMenuItems()
  {
    // The first call creates every item and the form. Later calls clear and refill the same form
    // with the same Item objects, so the identity tests in onCommand keep matching.
    if (gameMenu == null)
    {
      playCommand = GameEngine.createMenuItem(35, messages);
      newGameCommand = GameEngine.createMenuItem(27, messages);
      resumeGameCommand = createMenuItem(98, messages);

      continueCommand = createMenuItem(25, messages);
      confirmCommand = createMenuItem(8, messages);
      soundCommand = createMenuItem(16, messages);
      highScoreCommand = createHighScoreItem(16, messages);
      moreGamesCommand = createMenuItem(65, messages);
      
      moreGamesUrl = Platform.getProperty("More-Games-URL");
      // Comparing from the literal also handles a missing property; unless it is exactly "ON",
      // visitSiteCommand stays null and is skipped below.
      if ("ON".equals(Platform.getProperty("Visit-Disney-Enable")))
      {
        visitSiteCommand = createMenuItem(115, messages);
        siteUrl = Platform.getProperty("Visit-Disney-URL");
      }
      helpCommand = createMenuItem(2, messages);
      aboutCommand = createMenuItem(3, messages);
      exitCommand = createMenuItem(1, messages);

      gameMenu = createMenuForm();
      // These navigation items are created only after gameMenu exists, because they are bound to
      // it.
      backToMenuCommand = GameEngine.createNavItem(4, gameMenu);
      backToMainCommand = createNavItem(9, gameMenu);
      menuCommand = GameEngine.createNavItem(15, gameMenu);
      optionsCommand = GameEngine.createNavItem(4, optionsScreen);
    }
    else
    {
      gameMenu.items.removeAllElements();
    }
    // INITIAL shows only playCommand. With hasContinue only continueCommand is shown.
    // Otherwise newGameCommand comes before continueCommand.
    if (menuState == GameStates.INITIAL)
      gameMenu.addItem(playCommand);
    else if (hasContinue)
      gameMenu.addItem(continueCommand);
    else
    {
      gameMenu.addItem(newGameCommand);
      gameMenu.addItem(continueCommand);
    }
    // The remaining entries follow in a fixed order. For example, past INITIAL with hasContinue
    // false and visit-site off, the menu reads: new game, continue, sound, high scores, help,
    // about, exit.
    gameMenu.addItem(soundCommand);
    gameMenu.addItem(highScoreCommand);
    if (visitSiteCommand != null)
      gameMenu.addItem(visitSiteCommand);
    gameMenu.addItem(helpCommand);
    gameMenu.addItem(aboutCommand);
    gameMenu.addItem(exitCommand);
    return gameMenu;
  }

  private Form buildPauseMenuItems()
  {
    // Unlike the main menu, each call creates new pause items and a new form, so the fields always
    // refer to the latest set.
    resumeCommand   = createMenuItem(12, messages);
    pauseSoundCommand  = createMenuItem(16, messages);
    pauseHelpCommand      = createMenuItem(2, messages);
    quitGameCommand     = createMenuItem(72, messages);

    Form menu = createMenuForm();
    menu.addItem(resumeCommand);
    menu.addItem(pauseSoundCommand);
    menu.addItem(pauseHelpCommand);
    menu.addItem(quitGameCommand);
    return menu;
  }

  private Form createSoundScreen(boolean fromPause)
  {
    // The listener is set to this so selections reach onCommand, and refresh runs only after the
    // item and right command are in place.
    Form menu = GameEngine.createMenuForm();
    menu.addItem(soundOption);
    menu.rightCommand = soundBackCommand;
    menu.listener = this;
    menu.refresh();
    return menu;
  }

  private int initialLevel = 3;
  private int selectedLevel = 0;
  private static boolean hasContinue;

  private Form buildMoreGamesScreen()
  {
    moreGamesUrlCommand = createMenuItem(8, messages);
    // A new command and form are made on each call, replacing the previous ones in the fields that
    // onCommand checks.
    moreGamesScreen = createFormWithBackLink(moreGamesUrlCommand, gameMenu, messages[22]);
    // Bit 0x200 makes drawMenu paint a tiled frame behind the form through drawFormFrame.
    moreGamesScreen.style |= 0x200;
    return moreGamesScreen;
  }

  private Form buildVisitSiteScreen()
  {
    siteUrlCommand = createMenuItem(8, messages);
    visitSiteScreen = createFormWithBackLink(siteUrlCommand, gameMenu, messages[22]);
    visitSiteScreen.style |= 0x200;
    return visitSiteScreen;
  }

  private Form buildDemoScreen()
  {
    demoContinueCommand = GameEngine.createMenuItem(8, messages);
    quitCommand = GameEngine.createMenuItem(1, messages);
    // The first button continues into the menu and the second exits.
    demoScreen = createFormWithButtons(demoContinueCommand, quitCommand, messages[60]);
    demoScreen.style |= 0x200;
    return demoScreen;
  }

  private Form buildBuyScreen()
  {
    buyCommand = createMenuItem(66, messages);
    // This reassigns quitCommand, replacing the demo screen's item; both lead to the same
    // Platform.exit branch.
    quitCommand = createMenuItem(1, messages);
    buyScreen = createFormWithButtons(buyCommand, quitCommand, messages[61]);
    buyScreen.style |= 0x200;
    return buyScreen;
  }

  public Form buildDemoEndScreen()
  {
    // Shares the buyScreen field with buildBuyScreen, but pairs the buy item with a back item that
    // returns to the main menu.
    buyCommand = createMenuItem(66, messages);
    demoEndBackCommand = createMenuItem(4, messages);
    buyScreen = createFormWithButtons(buyCommand, demoEndBackCommand, messages[64]);
    buyScreen.style |= 0x200;
    return buyScreen;
  }

  private Form buildHelpScreen(Item backCommand, int demoInfoIdx, int backLabelIdx, int[] levelIndices)
  {
    // Rebuilt on each call. The right command is the caller's back item, so the same help text
    // returns to the main or the pause menu.
    helpScreen = createPlainForm();
    helpScreen.style |= 0x200;
    helpScreen.append2("RaceOfDeath: Arcade|RaceOfDeath is an action game, players compete against the computer in an intense contest of light cycle racing. Players race across the Game Grid,  leaving behind light trails to box in their opponents.||The player presses left, right, up, and down on the phone's D-pad to turn and move his light cycle (pushing a direction 90 degrees from the player's current movement will turn the player's light cycle; pushing the same direction as the player's current movement will speed up the player's light cycle; pushing the opposite direction will slow the player's cycle down).||Each power up will add 100 score, after level passed, the remainder time will add to score. When player get 3000 score will add one life.||Power up:Ghost Form M You may pass through light trails for a very short time. Press OK to use. Longer Trail L Your light trail stays on-screen longer before it fades away. 4-Direction Burst T When you hit this power-up, a wall of force moves away from you quickly in 4 cardinal directions. Any other light-cycles that collide with the 4 burst objects are destroyed.For each level,player has three chances.If level is not completed in 3 chances,game will reset.");

         helpScreen.rightCommand = backCommand;
    return helpScreen;
  }


  /**
   * Tests run in sequence. Some branches have no return and continue through the later tests,
   * which can match only if two fields hold the same item object.
   */
  public void onCommand(Item item, Form form)
  {
    // Because item is never null past this point, a field that was never assigned cannot match any
    // test below.
    if (item == null)
      return;

    // Style flag 0x800 marks a language menu. The item's id becomes the language index, and the
    // texts are reloaded before the menu is rebuilt in the new language.
    if ((form.style & 0x800) != 0)
    {
      langSelected = item.id;
      reloadLanguage();
      loadLangData();
      showForm(createMenu());
      return;
    }

    {
      if (item == continueCommand)
      {
        // The confirmation appears only once menuState is past INITIAL; otherwise the selection
        // does nothing.
        if (menuState > GameStates.INITIAL)
          showForm(createFormWithLink(confirmCommand, gameMenu, messages[97]));
        return;
      }
      if (item == confirmCommand)
      {
      }
      if (item == playCommand || item == newGameCommand)
      {
	// needsReload is set before startGame so that call sees it: true for play or new game, false
	// for resume.
	needsReload = true;
        startGame();
        return;
      }
      if (item == resumeGameCommand)
      {
	   needsReload = false;
           startGame();
        return;
      }
      if (item == idleCommand)
        return;
      if (item == soundCommand)
      {
        updateSoundToggle();
        showForm(soundScreen);
        return;
      }
      if (item == soundOption)
      {
        toggleSound();
        return;
      }
      if (item == soundBackCommand)
      {
        // Both sound screens share this back item, so the target is chosen by game state: a null
        // screen returns to the main menu, and any other value to the pause menu.
        if (screen == null)
          showForm(gameMenu);
        else
          showForm(pauseMenu);
        return;
      }
      if (item == moreGamesUrlCommand)
        showText(moreGamesUrl);

      if (item == demoContinueCommand)
        showForm(createEnableSoundForm(gameMenu));

      // langSelected indexes demoUrls, so it must be within the array's bounds.
      if (item == buyCommand)
        showText(demoUrls[langSelected]);

      if (item == demoEndBackCommand)
      {
        // Needs a non-null screen. Resets the level to 1, returns to the main menu, unpauses and
        // restarts the splash.
        screen.level = 1;
        showForm(gameMenu);
        GameScreen.paused = false;
        startSplash();
      }
      if (item == quitCommand)
        Platform.exit();

      if (item == siteUrlCommand)
        showText(siteUrl);

      if (item == highScoreCommand)
      {
        // Loads settings records 1 through highScores.length before the form is built; e.g. five
        // scores load records 1 to 5.
        for (int j = 0;j < highScores.length; j++)
          loadSettings(1 + j);
        showForm(createHighScoreForm(backToMenuCommand));
        return;
      }
      if (item == helpCommand)
      {
        showForm(buildHelpScreen(backToMenuCommand, 0, initialLevel, levelIndices));
        return;
      }
      if (item == moreGamesCommand)
      {
        showForm(buildMoreGamesScreen());
      }
      if (item == visitSiteCommand)
      {
        showForm(buildVisitSiteScreen());
      }
      if (item == aboutCommand)
      {
        showForm(createAboutMenu(backToMenuCommand));
        return;
      }
      if (item == exitCommand)
      {
        showForm(createExitForm());
        return;
      }
      if (item == confirmExitCommand)
      {
      // In demo mode, confirming exit offers the buy screen instead of ending the application.
      if (demoEnabled)
        showForm(buildBuyScreen());
      else
        Platform.exit();

      }
      if (item == resumeCommand)
      {
        resumeFromPause();
        return;
      }
      if (item == pauseSoundCommand)
      {
        updateSoundToggle();
        showForm(pauseSoundScreen);
        return;
      }
      if (item == pauseHelpCommand)
      {
        showForm(buildHelpScreen(backToPauseCommand, 0, initialLevel, levelIndices));
        return;
      }
      if (item == quitGameCommand)
      {
        showForm(buildQuitGameScreen());
        return;
      }
      if (item == confirmQuitGameCommand)
      {
        // Order: show the main menu, unpause, restart the splash, insert the current score, then
        // save records 1 through highScores.length, the same range the high-score branch loads.
        showForm(gameMenu);
        GameScreen.paused = false;
        startSplash();
        screen.insertHighScore(screen.score);
        for (int j = 0;j < highScores.length; j++)
          instance.saveSettings(1 + j);
        return;
      }
      if (item == backToPauseCommand)
      {
        showForm(pauseMenu);
        return;
      }
    }
  }

  protected void bindMenuCommands(Form menu, Item left, Item right)
  {
  }

  private void updateSoundToggle()
  {
    // Called just before a sound screen is shown, so the option reflects the current Sound.enabled
    // value.
    if (Sound.enabled)
      soundOption.setIndex(1);
    else
      soundOption.setIndex(0);
  }

  protected void onMenuItem(Form form, Item item, int pos)
  {
    GameGraphics g = Platform.getGraphics();
    // An item counts as selected only when the form has style bit 0x20 and the item holds focus.
    boolean selected = (form.style & 0x20) != 0 && form.focusedItem == item;
    if ((form.style & 0x800) != 0)
    {
      // the focused entry of a language menu blinks
      if (selected && (frameCount & 4) == 0)
        return;
      item.paint(g, pos);
      return;
    }
    item.paint(g, pos);
  }
  public void drawScrollArrows(Form f, boolean canScrollDown, boolean canScrollUp, boolean showTopArrow, boolean showBottomArrow, int x, int y)
  {
    // Return without drawing unless at least one flag is set. showTopArrow and showBottomArrow pass
    // this test but draw nothing.
    if (!canScrollDown && !canScrollUp && !showTopArrow && !showBottomArrow)
      return;
    // uiImages[0] holds both arrows stacked. For example, a 10x16 image on a 176x208 canvas gives
    // height2 8: the up half is right-aligned at x 87 and the down half left-aligned at x 89, both
    // with top y 199.
    GameImage image = uiImages[0];
    int width = image.getWidth();
    int height = image.getHeight();

    int height2;
    // The top half of uiImages[0] belongs to canScrollUp and the bottom half to canScrollDown. They
    // are drawn 1 pixel either side of the centre, 1 pixel above the bottom edge.
    height2 = height / 2;
    if (canScrollUp)
      ImageUtil.drawRegion(image, 0, 0,
                        width, height2, canvasWidth / 2 - 1, canvasHeight - height2 - 1,
                        Graphics.TOP|Graphics.RIGHT);
    if (canScrollDown)
      ImageUtil.drawRegion(image, 0, height2,
                        width, height2, canvasWidth / 2 + 1, canvasHeight - height2 - 1,
                        Graphics.TOP|Graphics.LEFT);
  }
  protected void drawBackground(GameGraphics g, Form f)
  {
    // Clears to black, draws the title centred at the top, and adds the subtitle at y 19 unless
    // style bit 0x80 is set. Without a title, drawLogo paints the screen instead.
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    if (titleImage != null)
    {
      g.drawImage(titleImage, canvasWidth >> 1, 0, Graphics.TOP|Graphics.HCENTER);
      if (subtitleImage != null && (f.style & 0x80) == 0)
      {
        g.drawImage(subtitleImage, canvasWidth >> 1, 19, Graphics.TOP|Graphics.HCENTER);
      }
    }
    else
    {
      drawLogo(g);
    }
  }
  public static GameImage titleImage, subtitleImage, footerImage, backgroundImage;
  protected void drawPausedScreen(Form f)
  {
    GameGraphics g = Platform.getGraphics();
    g.setClip(0, 0, canvasWidth, canvasHeight);
    // The background is drawn for currentForm rather than f, so bit 0x80 is read from the current
    // form.
    drawBackground(g, currentForm);
    LangLoader.drawText(2, "PAUSED",
      canvasWidth / 2, 90,
              Graphics.TOP|Graphics.HCENTER);

    // x is the canvas width minus a fifth of image 2's width and y is the canvas height minus its
    // height, placing the sprite against the bottom-right corner.
    ImageUtil.drawSprite(uiImages[2], canvasWidth - GameEngine.getImageWidth(2) / 5, canvasHeight - GameEngine.getImageHeight(2),
                      5, 1, 2, 0);
  }

  private static final int[] palette =
   { 11007217, 10220537, 7467767, 3075312, 647139, 382682, 379599,
     378827, 374459, 369834, 365465, 365465, 357242, 356728,
     356728, };
  protected void drawMenu(Form menu)
  {
    if (menu == null)
      return;

    // Counted before drawing, so the blink test in onMenuItem advances once per menu frame.
    frameCount++;

    GameGraphics g = Platform.getGraphics();
    g.setClip(0, 0, canvasWidth, canvasHeight);

    drawBackground(g, menu);

    // Frame and overlay hooks draw after the background and before super.drawMenu, so the
    // superclass draws on top of them.
    if ((menu.style & 0x200) != 0)
    {
      drawFormFrame(g, menu, GameEngine.uiImages[4]);
    }
    if (menu == hudScreen)
    {
      drawHudLayer(g);
    }
    if (menu == pauseMenuScreen)
    {
      drawHeader(g);
    }

    if (menu == gameOverScreen)
    {
      drawGameOverlay(g);
    }

    if (menu == introScreen)
    {
      drawFooter(g);
    }

    if (menu == optionsScreen)
    {
      drawFrame(g);
    }

    super.drawMenu(menu);
  }

  public static void drawFormFrame(GameGraphics g, Form f, GameImage bg)
  {
    // Geometry comes from currentForm, while f supplies only the anchor. With HCENTER, viewX is
    // the centre, so half the width is subtracted; e.g. width 120 and viewX 88 give startX 28.
    int width = currentForm.width;
    int startX = currentForm.viewX;
    if ((f.itemAnchor & Graphics.HCENTER) != 0)
      startX -= width >> 1;

    drawTiledImage(g, startX,
                                     currentForm.viewY, width, currentForm.height, bg);
  }

  public static void drawTiledImage(GameGraphics g, int startX, int startY,
                                    int width, int height, GameImage image)
  {
    // Forms shorter than 80 pixels get a two-row frame with a top and a bottom strip only.
    if (height < 80)
    {
      drawTiledImageSmall(g, startX, startY, width, height, image);
      return;
    }

    // Rounds up to an even number, because + binds tighter than >>; e.g. 75 becomes 76 and 76
    // stays 76.
    width = width + 1 >> 1 << 1;
    height = height + 1 >> 1 << 1;
    int gap = 10;
    int w2 = image.getWidth();
    int h2 = image.getHeight();
    // Counts middle slices half the image wide that fill the width plus a 10-pixel margin on each
    // side, less one. For example, width 120 and a 40-pixel image give 140 / 20 - 1 = 6.
    int colCount = (width + (gap << 1)) / (w2 >> 1) - 1;
    int rowCount = (height + (gap << 1)) / (h2 >> 1) - 1;

    int x = startX - gap;
    int y = startY - gap;
    // The first row shows only the image's top quarter, which is its top edge.
    int viewH = h2 >> 2;
    int ofsY = 0;
    // each row draws a left edge, repeated middle slices and a right edge, each clipped from the same image
    for (int r = 0;r < rowCount + 2; r++)
    {
      // The left clip shows the image's left quarter; each middle clip shows its centre half while
      // the drawing origin moves in half-image steps.
      g.setClip(x, y + ofsY, w2 >> 2, viewH);
      g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
      for (int c = 0;c < colCount; c++)
      {
        g.setClip(x + (w2 >> 2), y + ofsY, w2 >> 1, viewH);
        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
        x += w2 >> 1;
      }
      x += w2 >> 2;
      // The right edge is drawn so the image's right side lands at the right margin, with the clip
      // starting where the middle slices ended.
      int x2 = startX + (width + gap) - w2;
      g.setClip(x, y + ofsY, w2, viewH);
      g.drawImage(image, x2, y, Graphics.TOP|Graphics.LEFT);

      x = startX - gap;
      if (r == 0)
      {
        // After the top edge, rows show the image's middle half band, from a quarter down to three
        // quarters, and then y moves by half an image per row.
        viewH = h2 >> 1;
        ofsY = h2 >> 2;
      }
      else if (r == rowCount)
      {
        int save = y + viewH + ofsY;
        // For the last row, y moves so the image's bottom meets startY plus height plus the
        // margin. ofsY is set so the clip begins exactly where the previous strip ended, and that
        // row then draws the bottom edge.
        ofsY = save - (y = startY + (height + gap) - h2);
        viewH = h2;
      }
      else
      {
        y += h2 >> 1;
        viewH = h2 >> 1;
      }
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }

  private static void drawTiledImageSmall(GameGraphics g, int startX, int startY,
                                    int width, int height, GameImage image)
  {
    // Only the height is rounded up here; the width is used as given.
    height = height + 1 >> 1 << 1;
    int gap = 10;
    int w2 = image.getWidth();
    int h2 = image.getHeight();

    int colCount = (width + (gap << 1)) / (w2 >> 1) - 1;
    int x = startX - gap;
    int y = startY - gap;
    // The top strip is one margin tall (10 pixels); the second pass aligns the image to the bottom
    // edge the same way as the last row of drawTiledImage.
    int viewH = gap;
    int ofsY = 0;
    for (int r = 0;r < 2; r++)
    {
      g.setClip(x, y + ofsY, w2 >> 2, viewH);
      g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
      for (int c = 0;c < colCount; c++)
      {
        g.setClip(x + (w2 >> 2), y + ofsY, w2 >> 1, viewH);
        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
        x += w2 >> 1;
      }
      x += w2 >> 2;
      int x2 = startX + (width + gap) - w2;
      g.setClip(x, y + ofsY, w2, viewH);
      g.drawImage(image, x2, y, Graphics.TOP|Graphics.LEFT);
      {
        int save = y + viewH + ofsY;
        ofsY = save - (y = startY + (height + gap) - h2);
        viewH = h2;
      }
      x = startX - gap;
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }

  public static void drawLogo(GameGraphics g)
  {
    // The fallback when no title image is loaded: black fill, then the background image centred at
    // the top if it is present.
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    if (backgroundImage != null)
      g.drawImage(backgroundImage, canvasWidth >> 1, 0, Graphics.TOP|Graphics.HCENTER);
  }

  protected void drawFooter(GameGraphics g)
  {
  }

  protected void drawHeader(GameGraphics g)
  {
  }

  protected void drawGameOverlay(GameGraphics g)
  {
  }

  protected void drawHudLayer(GameGraphics g)
  {
  }

  protected void drawFrame(GameGraphics g)
  {
  }

  protected void drawBackground(GameGraphics g)
  {
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);

    // messages[14] is drawn 60 pixels left of centre, two thirds of the way down the canvas.
    LangLoader.drawText(4, GameEngine.messages[14],
      canvasWidth / 2 - 60, 2 * canvasHeight / 3,
          Graphics.TOP|Graphics.LEFT);
  }

  protected void onStart()
  {
  }

  protected void onReady()
  {
  }

  protected void onEnter()
  {
    // Dropping the splash image stops drawLoading from painting and lets the image be released.
    splashBitmap = null;
  }

  protected boolean advancePhase(boolean afterLoading)
  {
    // Measured before any state change. Both times are truncated to int the same way, so the
    // difference stays correct for short intervals.
    int elapsed = (int) Platform.currentTimeMillis() - stateStartTime;
    // The superclass runs first, so subPhase is up to date before the state test.
    super.advancePhase(afterLoading);
    // splash sequence: wait for the loading phase, show the logo, then the splash screen, 2.5 s each
    switch (splashState)
    {
      case 0:
        // Stays in state 0 until the inherited subPhase reaches 3, then shows the logo and starts
        // its timer.
        if (subPhase == 3)
        {
          splashState = 1;
          splashBitmap = Platform.loadImage(0, "/br0.png");
          stateStartTime = (int) Platform.currentTimeMillis();
        }
        return false;
      case 1:
        if (elapsed > 2500)
        {
          // The old image is released before the splash loads, so both are not held at once.
          splashBitmap = null;
          splashBitmap = Platform.loadImage(0, "/splash.png");
          splashState = 2;
          stateStartTime = (int) Platform.currentTimeMillis();
        }
        return false;
      case 2:
        if (elapsed > 2500)
        {
          // This is the only path that returns true: the splash has shown for more than 2.5 s
          // after the logo's 2.5 s.
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  private int stateStartTime;
  private int splashState;
  private GameImage splashBitmap;
  protected void drawLoading(GameGraphics g)
  {
    // Nothing is drawn in state 0 or after onEnter clears the image.
    if (splashBitmap == null)
    {
      return;
    }
    switch (splashState)
    {
      case 1:
        drawSplashImage(g);
        break;
      case 2:
        if (splashBitmap != null)
        {
          g.setColor(0);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
          g.drawImage(splashBitmap, canvasWidth >> 1, 0, Graphics.TOP|Graphics.HCENTER);
          if (subtitleImage != null)
          {
          }
        }
        // In the splash state, messages[14] is drawn centred 6 pixels above the bottom edge, over
        // the splash image.
        LangLoader.drawText(1, GameEngine.messages[14],
              canvasWidth >> 1, canvasHeight - 6,
                Graphics.HCENTER|Graphics.BOTTOM);
        break;
      default:
        break;
    }
  }
  private void drawSplashImage(GameGraphics g)
  {
    if (splashBitmap == null)
    {
      return;
    }
    g.setColor(0);
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    // Used for the logo state; the image is centred on both axes over a black fill.
    g.drawImage(splashBitmap, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER|Graphics.VCENTER);
  }

  public static final GameImage loadIcon(int i)
  {
    // Builds the resource path from the index; e.g. loadIcon(9) loads "/i9.png".
    return Platform.loadImage(0, "/i" + i + ".png");

  }

}
