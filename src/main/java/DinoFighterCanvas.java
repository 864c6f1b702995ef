/*
 * Runs the game's screens as a state machine on a full-screen canvas. startThread launches run,
 * which on each tick of at least 120 ms does the work of the current state, such as scrolling text
 * or updating the GameScreen stage. It then repaints synchronously and passes a held key to
 * handleKey. paint draws whatever the current state shows. Both methods share state, frame,
 * cursor, menuState and stage, so a transition is an assignment to state, usually with frame
 * reset. Key events only record the key, and sprites are loaded on demand and nulled when a screen
 * is left so their memory can be reclaimed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Being Runnable lets the canvas itself be the body of gameThread; FullCanvas gives the whole
 * 176x208 display with no command area.
 */
final public class DinoFighterCanvas extends FullCanvas
  implements Runnable
{
  // Runtime state
  int errorCode;
  String errorReport;
  /**
   * Sentinel state that run switches to when its loop throws; paint then shows only errorCode.
   */
  final int errorState = 999;

  // Games shared data
  GameMIDlet midlet;
  /**
   * Gameplay model built by createStage when a game starts and dropped by returnToMenu, so it is
   * null before the first game and after leaving one.
   */
  GameScreen stage;

  /**
   * Display size in pixels; all drawing coordinates below assume these values.
   */
  public final int screenWidth = 176, screenHeight = 208;
  /**
   * Minimum tick length in milliseconds; run sleeps for whatever part of it the tick's work did
   * not use.
   */
  private final int frameDelay = 120;

  // Images
  private Image introImage;
  private Image scrollImage;
  private Image cloudImage;
  private Image menuSprite;
  private Image footerImage;
  private Image buttonImage;
  private Image headerImage;
  private Image bottomImage;
  /**
   * X position of the main menu cloud; it starts at the right edge and is moved left by paint.
   */
  private int scrollX = screenWidth;

  // Threading
  private Thread gameThread;
  /**
   * Screen state: 0 splash, 2 intro text, 3 gameplay, 4 defeat, 5 credits, 6 main menu, 7 pause
   * menu, 8 suspended gameplay, 9 closing message, errorState after a crash. It starts at 0, so
   * the splash comes first.
   */
  private int state;
  /**
   * Sub-screen inside state 6: 0 main list, 1 sound option, 2 help pages, 3 version screen.
   */
  private int menuState;
  /**
   * Per-state frame counter whose meaning depends on the state: splash timing, the text
   * build-then-scroll gate, and the 1 to 80 menu cloud cycle.
   */
  public int frame = 0;
  /**
   * Set only by paint's exception handler; it ends the loop in run, which then quits the MIDlet.
   */
  private boolean stopped = false;
  /**
   * True from key press until release; handleKey clears it for keys that must act only once per
   * press.
   */
  private boolean keyHeld;

  /**
   * Counts ticks that the current key has been held; reset on release. It decides when the 5 key
   * switches from the basic attack to the heavy one.
   */
  private int holdCount;
  /**
   * Raw key code of the latest press or release. It is compared against digit codes (48 plus the
   * digit) and the negative FullCanvas arrow and soft-key codes.
   */
  private int lastKey;
  // Menu
  private int helpPage = 0;
  /**
   * Where the help screen returns to: 0 main menu, 1 pause menu.
   */
  private int helpSource;
  /**
   * Ticks during which menu input is ignored. handleKey sets it to 4 after each accepted menu key,
   * and run lowers it once per tick, so menu keys act at most about every 480 ms.
   */
  private int inputCooldown = 0;

  // Double-tap timers, set when a key is released
  private int leftTimer;
  private int rightTimer;

  // Menu options
  private boolean soundOn = false;
  private int optionsReturn;   // Which screen opened Options: 0=main menu, 1=paused

  // Menu cursor
  private int cursor;

  private final int stepZero = 0;
  private final int stepOne = 1;
  private final int stepTwo = 2;
  private final int stepThree = 3;
  private final int stepFour = 4;
  private final int stepFive = 5;
  private final int stepSix = 6;
  private final int stepSeven = 7;
  private final int stepEight = 8;
  private final int stepNine = 9;

  private final int ctrlZero = 0;
  private final int ctrlOne = 1;
  private final int ctrlTwo = 2;
  private final int ctrlThree = 3;

  private final int keyZero = 0;
  private final int keyOne = 1;
  private final int keyTwo = 2;
  private final int keyThree = 3;
  private final int keyFour = 4;
  private final int keyFive = 5;
  private final int keySix = 6;
  private final int keySeven = 7;
  private final int keyEight = 8;
  private final int keyNine = 9;
  private final int keyTen = 10;

  // Intro text
  String[] introLines;
  /**
   * Current y of each intro line; paint fills it on frame 0 and run lowers every entry by 3 px per
   * tick.
   */
  int[] introY;

  // Ending credits text
  String[] creditLines;
  /**
   * Current y of each credits line, filled and scrolled the same way as introY.
   */
  int[] creditY;

  Graphics drawContext;

  int spare;

  // Sound effects
  Sound boxSound;
  Sound bombSound;

  // Source of the intro and ending text
  LevelData levelData;

  Image spareImage;

  // Input flag
  boolean startGame = false;
  /**
   * Set when the intro text has scrolled away or 5 is pressed; the next run tick frees the intro
   * text and enters gameplay.
   */
  boolean loadRequested = false;

  // ──────────────────────────────────────────────
  // Constructor / No-op
  // ──────────────────────────────────────────────

  public DinoFighterCanvas(GameMIDlet paramMIDlet)
  {
    // Both clips are built once here and reused for every hit; loadSound returns null if a clip
    // can't be read.
    this.midlet = paramMIDlet;
    this.boxSound = loadSound("/BOX.wav");
    this.bombSound = loadSound("/BOMB4.wav");
  }

  private final void emptyHook()
  {
  }

  /**
   * The old stage reference is cleared before the new GameScreen is built, so both never need to
   * be held at once. If the constructor throws, stage stays null.
   */
  private void createStage() {
    this.stage = null;

    try {
      this.stage = new GameScreen(screenWidth, screenHeight);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each call creates and starts a new thread running run on this canvas.
   */
  public final void startThread() {
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Only clears the thread reference and requests a collection; the loop in run ends when stopped
   * is set.
   */
  public final void stopThread() {
    this.gameThread = null;
    System.gc();
  }

  /**
   * Draws the screen for the current state. run calls repaint and then serviceRepaints, so each
   * tick paints once. Some states also advance frame or change state from inside this method.
   */
  protected final void paint(Graphics g)
  {
    try {
      switch (this.state) {
      case 0:
        // drawIntro advances frame itself and switches to the main menu when its animation ends.
        drawIntro(g);
        break;
      case 1:
        break;
      case 2:
        // After loadRequested is set, only a loading screen is drawn until run moves to gameplay.
        if (this.loadRequested)
        {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(16777215);
          // Anchor 17 is TOP|HCENTER, so the text is centred on x 88 with its top at y 168.
          g.drawString("Loading...", screenWidth / 2, 168, 17);
        }
        else {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The clip stops at y 188, so the scrolling text can never cover the 20 px hint strip at
          // the bottom.
          g.setClip(0, 0, screenWidth, 188);
          g.setColor(16777215);

          // Frame 0 only builds the arrays. LevelData is created just to copy introText and is
          // released at once.
          if (this.frame == 0) {
            this.introLines = new String[24];
            this.introY = new int[24];
            this.levelData = new LevelData();

            for (int i = 0; i < 24; i++) {
              this.introLines[i] = this.levelData.introText[i];
              this.introY[i] = (125 + i * 18);
            }

            this.levelData = null;
          }

          g.setFont(Font.getFont(0, 0, 0));
          // On frame 0 the arrays have only just been built, so drawing starts on frame 1.
          if (this.frame > 0) {
            for (int j = 0; j < 24; j++) {
              g.drawString(this.introLines[j], screenWidth / 2, 
                this.introY[j], 17);
            }
          }

          // The clip is switched to the bottom strip so the hint is drawn there and nowhere else.
          g.setClip(0, 188, screenWidth, 20);
          g.setFont(Font.getFont(0, 0, 8));
          g.setColor(248, 228, 5);
          // Anchor 33 is BOTTOM|HCENTER, so the hint sits centred with its bottom at y 206.
          g.drawString("Press 5 to skip", screenWidth / 2, 206, 33);

          // The last line starts at 539 and moves 3 px per scroll tick, so it passes -20 after 187
          // ticks (539 - 561 = -22), and loadRequested then hands over to gameplay.
          if (this.introY[23] < -20) {
            this.loadRequested = true;
          }

          // run scrolls only once frame is above 1, so frame 1 shows the text still at its start
          // positions.
          this.frame += 1;
        }

        break;
      case 3:
        // Gameplay drawing is done entirely by the stage.
        this.stage.paint(g);
        break;
      case 4:
        // The footer is loaded only if no earlier screen left it cached.
        if (this.footerImage == null)
          this.footerImage = loadSprite((short)6);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16776960);
        g.drawString("You loss!", screenWidth / 2, 84, 17);
        g.drawString("Please do it again!", screenWidth / 2, 109, 17);
        // Anchor 36 is BOTTOM|LEFT, so the footer image hugs the bottom-left corner of the screen.
        g.drawImage(this.footerImage, 0, screenHeight, 36);
        g.setColor(16777215);
        break;
      case 5:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, 188);
        g.setColor(16777215);

        if (this.frame == 0) {
          // Nine credit lines start at y 215, just below the screen, and scroll up like the intro
          // text.
          this.creditLines = new String[9];
          this.creditY = new int[9];
          this.levelData = new LevelData();

          for (int k = 0; k < 9; k++) {
            this.creditLines[k] = this.levelData.endingText[k];
            this.creditY[k] = (215 + k * 18);
          }

          this.levelData = null;
        }

        g.setFont(Font.getFont(0, 0, 0));
        if (this.frame > 0) {
          for (int m = 0; m < 9; m++) {
            g.drawString(this.creditLines[m], screenWidth / 2, 
              this.creditY[m], 17);
          }

        }

        g.setClip(0, 188, screenWidth, 20);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(248, 228, 5);
        g.drawString("Press 5 to skip", screenWidth / 2, 206, 33);

        // creditY[8] starts at 359 and loses 3 px per tick, so after 120 ticks it reaches -1. The
        // arrays are then freed and the closing message follows.
        if (this.creditY[8] < 0) {
          this.creditLines = null;
          this.creditY = null;
          this.state = 9;
        }

        this.frame += 1;

        break;
      case 9:
        if (this.footerImage == null)
          this.footerImage = loadSprite((short)6);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16776960);
        g.drawString("Thank for purchasing", screenWidth / 2, 70, 17);
        g.drawString("our game! Enjoy it!", screenWidth / 2, 110, 
          17);
        g.drawImage(this.footerImage, 0, screenHeight, 36);
        g.setColor(16777215);

        break;
      case 6:
        // Menu images load on the first menu frame only, and frame then becomes 1. Every way into
        // state 6 sets frame to 0 first, so they reload on each entry.
        if (this.frame == 0)
        {
          this.scrollImage = loadSprite((short)3);
          this.cloudImage = loadSprite((short)4);
          // The footer may still be cached from the defeat, closing or pause screen, so it is
          // loaded only when missing.
          if (this.footerImage == null)
            this.footerImage = loadSprite((short)6);

          this.buttonImage = loadSprite((short)0);
          this.headerImage = loadSprite((short)8);
          this.bottomImage = loadSprite((short)2);

          this.frame += 1;
        }

        switch (this.menuState) {
        case 0:
          // While startGame waits for run to build the stage, only the loading screen is drawn and
          // the rest of the menu is skipped.
          if (this.startGame) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("Loading...", screenWidth / 2, 168, 17);
            return;
          }
          // frame cycles from 1 to 80: reaching 81 puts it back to 1.
          this.frame += 1;

          if (this.frame >= 81) {
            this.frame = 1;
          }
          g.drawImage(this.scrollImage, 0, 0, 20);
          g.drawImage(this.cloudImage, this.scrollX, 54, 20);
          g.drawImage(this.footerImage, 0, screenHeight, 36);
          g.drawImage(this.buttonImage, screenWidth, screenHeight, 40);
          // The cloud moves 4 px per frame except on frames 44 to 51, where it holds still. Over
          // frames 2 to 80 it moves 71 times, reaching 176 - 284 = -108, and on frame 1 it jumps
          // back to x 176.
          if ((this.frame < 44) || (this.frame > 51)) {
            this.scrollX -= 4;

            if (this.frame <= 1) {
              this.scrollX = screenWidth;
            }
          }

          g.setColor(252, 255, 0);
          // Highlight boxes for the five entries: cursor 0 starts a game, 1 opens sound options, 2
          // help, 3 the version screen, 4 quits. The rectangles fit the menu artwork.
          if (this.cursor == 0) {
            g.drawRect(2, 79, 31, 13);
          } else if (this.cursor == 1) {
            g.drawRect(2, 97, 41, 13);
          } else if (this.cursor == 2) {
            g.drawRect(2, 116, 26, 13);
          } else if (this.cursor == 3) {
            g.drawRect(2, 133, 32, 13);
          } else {
            // A cursor outside 0 to 4 draws no highlight.
            if (this.cursor != 4) break;
            g.drawRect(2, 151, 22, 13);
          }

          break;
        case 1:
          // Sound option screen: cursor 5 marks ON and 6 marks OFF.
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(255, 255, 0);
          g.drawString("SOUND", screenWidth / 2, 40, 17);
          // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so ON ends 20 px left of the centre and OFF
          // begins 20 px right of it.
          g.drawString("ON", screenWidth / 2 - 20, 90, 24);
          g.drawString("OFF", screenWidth / 2 + 20, 90, 20);
          Font font = g.getFont();
          if (this.cursor == 5) {
            // The underline is as long as the font height and sits just under the chosen word, at
            // y 92 plus the font height.
            g.drawLine(screenWidth / 2 - 20 - font.getHeight(), 92 + font.getHeight(), screenWidth / 2 - 20, 92 + font.getHeight());
          }
          else if (this.cursor == 6) {
            g.drawLine(screenWidth / 2 + 20, 92 + font.getHeight(), screenWidth / 2 + 20 + font.getHeight(), 92 + font.getHeight());
          }

          g.drawImage(this.footerImage, 0, screenHeight, 
            36);
          break;
        case 2:
          // Help pages 0 to 4; handleKey keeps helpPage inside that range.
          if (this.helpPage == 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // 65535 is RGB 0x00FFFF, cyan, used for all help text.
            g.setColor(65535);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString("6/right-right", 35, 25, 20);
            g.drawString("2/up-up", 35, 50, 20);
            g.drawString("8/down-down", 35, 75, 20);
            g.drawString("4/left-left", 35, 100, 20);
            g.drawString("5-attack", 35, 125, 20);
            g.drawString("3-jump kick", 35, 150, 20);
            g.drawString("9-unique skill", 35, 175, 20);
            g.setColor(16777215);
            g.drawImage(this.buttonImage, screenWidth, screenHeight, 40);
            g.drawImage(this.bottomImage, screenWidth / 2, screenHeight, 
              33);
          }
          else if (this.helpPage == 1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawImage(this.headerImage, screenWidth / 2, 0, 
              17);
            g.drawImage(this.buttonImage, screenWidth, screenHeight, 
              40);
            g.drawImage(this.bottomImage, screenWidth / 2, screenHeight, 
              33);
            g.setColor(65535);
            g.drawString("7-use prop", 35, 25, 20);
            g.drawString("Continuously press", 35, 50, 20);
            g.drawString("Left or right -", 35, 75, 20);
            g.drawString("flying kick.", 35, 100, 20);
            g.drawString("Instructions:", 28, 125, 20);
            g.drawString("Player can use", 28, 150, 20);
          }
          else if (this.helpPage == 2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawImage(this.headerImage, screenWidth / 2, 0, 
              17);
            g.drawImage(this.buttonImage, screenWidth, screenHeight, 
              40);
            g.drawImage(this.bottomImage, screenWidth / 2, screenHeight, 
              33);
            g.setColor(65535);
            g.drawString("Diamond System to", 28, 25, 20);
            g.drawString("get more life or", 28, 50, 20);
            g.drawString("change your ", 28, 75, 20);
            g.drawString("outfit.  Ruby - ", 28, 100, 20);
            g.drawString("regenerates life;", 28, 125, 20);
            g.drawString("sapphire - ", 28, 150, 20);
          }
          else if (this.helpPage == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawImage(this.headerImage, screenWidth / 2, 0, 
              17);
            g.drawImage(this.buttonImage, screenWidth, screenHeight, 
              40);
            g.drawImage(this.bottomImage, screenWidth / 2, screenHeight, 
              33);
            g.setColor(65535);
            g.drawString("changes outfit.", 28, 25, 20);
            g.drawString("When the diamond", 28, 50, 20);
            g.drawString("is twinkling that", 28, 75, 20);
            g.drawString("means you can ", 28, 100, 20);
            g.drawString("change your", 28, 125, 20);
            g.drawString("outfit. Press 7", 28, 150, 20);
          }
          else if (this.helpPage == 4) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawImage(this.headerImage, screenWidth / 2, 0, 
              17);
            g.drawImage(this.buttonImage, screenWidth, screenHeight, 
              40);
            g.setColor(65535);
            g.drawString("to change into a", 28, 25, 20);
            g.drawString("dragon. You will", 28, 50, 20);
            g.drawString("have another ", 28, 75, 20);
            g.drawString("change to continue ", 28, 100, 20);
            g.drawString("if you get a ", 28, 125, 20);
            g.drawString("certain score.", 28, 150, 20);
          }

          break;
        case 3:
          // The version screen reuses the splash sprite for its logo, and the button image marks
          // the exit key corner.
          drawVersionScreen(g, "DINO FIGHTER", "1.0");
          g.drawImage(this.buttonImage, screenWidth, screenHeight, 
            40);
        }
        break;
      case 7:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Each pause label is cut out of menuSprite: the clip shows a window and the image offset
        // shifts the wanted region into it. Here the image sits at x 50 under a clip from x 64, so
        // sprite columns 14 to 66 show.
        g.setClip(64, 62, 53, 13);
        g.drawImage(this.menuSprite, 64 - 12 - 2, 62, 20);

        g.setClip(64, 92, 33, 13);
        g.drawImage(this.menuSprite, 64 - 64 - 2, 92, 20);

        g.setClip(64, 122, 55, 13);
        g.drawImage(this.menuSprite, 64 - 99, 122, 20);

        g.setClip(64, 152, 80, 13);
        // 86 - 175 = -89, so under the clip from x 64 sprite columns 153 to 232 show, giving the
        // fourth and widest label.
        g.drawImage(this.menuSprite, 86 - 175, 152, 20);

        // The clip must be reset here, or the footer would be cut to the last label's window.
        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(this.footerImage, 0, screenHeight, 36);

        // Pause cursor 7 resumes, 8 opens help, 9 sound options, 10 returns to the main menu. The
        // marker is the sprite's top-left 14x16 region drawn beside the selected row.
        switch (this.cursor) {
        case 7:
          g.setClip(17, 60, 14, 16);
          g.drawImage(this.menuSprite, 17, 60, 20);

          break;
        case 8:
          g.setClip(17, 90, 14, 16);
          g.drawImage(this.menuSprite, 17, 90, 20);

          break;
        case 9:
          g.setClip(17, 120, 14, 16);
          g.drawImage(this.menuSprite, 17, 120, 20);

          break;
        case 10:
            g.setClip(17, 150, 14, 16);
            g.drawImage(this.menuSprite, 17, 150, 20);
        }

        break;
      case 8:
        break;
      // The error screen shows only the numeric errorCode.
      case errorState:
        g.drawString("" + this.errorCode, 20, 40, 20);
      }

    }
    catch (Exception e)
    {
      // If drawing throws, the message is drawn and this call then busy-waits for 10 seconds so it
      // stays on screen. stopped then ends run's loop.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawString(e.toString() + this.errorCode + "game" + this.state, 20, 20, 20);

      e.printStackTrace();

      long shownAt = System.currentTimeMillis();
      while (System.currentTimeMillis() - shownAt < 10000L);
      this.stopped = true;
    }
  }

  /**
   * Loop body per tick: per-state work and repaint, then pending transitions, then input, then
   * sleep to fill the 120 ms tick. Any exception ends the loop, and the MIDlet quits afterwards.
   */
  public final void run()
  {
    long tickStart = 0L;
    long elapsed = 0L;
    try {
      while (!this.stopped) {
        tickStart = System.currentTimeMillis();
        switch (this.state) {
        case 0:
          repaint();
          serviceRepaints();

          break;
        // State 9 has no break, so it also runs state 1's repaint and paints twice per tick.
        case 9:
          repaint();
          serviceRepaints();
        case 1:
          repaint();
          serviceRepaints();

          break;
        case 2:
          // introY is built by paint on frame 0, so scrolling waits until frame is above 1.
          if (this.frame > 1) {
            for (int i = 0; i < 24; i++) {
              this.introY[i] -= 3;
            }
          }
          repaint();
          serviceRepaints();

          break;
        case 3:
          // The stage updates first, so syncStageState sees this tick's flags. Any state change
          // then takes effect before the repaint below.
          this.stage.update();
          syncStageState();
          updateTimersAndSound();

          repaint();
          serviceRepaints();

          break;
        case 4:
          repaint();
          serviceRepaints();

          break;
        case 5:
          // creditY, like introY, exists only after paint's frame 0, hence the same frame gate.
          if (this.frame > 1) {
            for (int j = 0; j < 9; j++) {
              this.creditY[j] -= 3;
            }
          }
          repaint();
          serviceRepaints();

          break;
        case 6:
          repaint();
          serviceRepaints();

          break;
        // State 7 falls into the empty case 8, so a suspended game (state 8) neither updates nor
        // repaints.
        case 7:
          repaint();
          serviceRepaints();
        case 8:
        }

        // State 2 is only reached from gameplay, so stage already exists. Freeing the intro text
        // and switching to 3 resumes it.
        if (this.loadRequested)
        {
          this.introLines = null;
          this.introY = null;

          System.gc();
          Thread.yield();
          this.state = 3;
          this.loadRequested = false;
        }

        // The menu images are dropped before the stage is built, so both sets are never held in
        // memory at once.
        if (this.startGame)
        {
          this.scrollImage = null;
          this.cloudImage = null;
          this.footerImage = null;
          this.buttonImage = null;
          this.headerImage = null;
          this.bottomImage = null;

          createStage();

          this.state = 3;
          this.startGame = false;
          this.frame = 0;
        }

        // A held key is handled on every tick, so movement repeats while held. With no key down, a
        // gameplay tick gives the player action 0 unless it is hurt.
        if (this.keyHeld) {
          handleKey();
        }
        else if (!this.keyHeld)
        {
          if ((this.state == 3) && (!this.stage.player.hurt))
          {
            this.stage.player.applyAction((byte)0);
          }
        }
        // The cooldown counts down on every tick, whatever the state.
        if (this.inputCooldown > 0) this.inputCooldown -= 1;

        System.gc();
        // Pads each tick to 120 ms: 30 ms of work sleeps 90 ms, and work over 120 ms does not
        // sleep at all.
        elapsed = System.currentTimeMillis() - tickStart;
        if (elapsed < frameDelay)
          Thread.sleep(frameDelay - elapsed);
      }
    }
    catch (Exception e)
    {
      // The error state is painted once before the loop ends and the MIDlet quits.
      System.out.println("game error" + e.toString() + this.errorCode);
      this.errorReport = 
        e.toString() + ";game_state=" + this.state + ";Error=" + this.errorCode;
      e.printStackTrace();
      this.state = errorState;

      repaint();
      serviceRepaints();
    }

    // Reached when stopped ends the loop or after the error handler, so leaving the loop always
    // quits the MIDlet.
    this.midlet.quit();
  }

  /**
   * Only records the key; the reaction happens on the game thread in handleKey.
   */
  protected final void keyPressed(int keyCode)
  {
    this.keyHeld = true;
    this.lastKey = keyCode;
  }

  /**
   * Release zeroes holdCount, so the next press of 5 starts again with basic attacks.
   */
  protected final void keyReleased(int keyCode)
  {
    this.lastKey = keyCode;
    this.keyHeld = false;
    this.holdCount = 0;

    // Releasing 6 or right arms rightTimer, and releasing 4 or left arms leftTimer. Each is set
    // to 10 and counted down once per gameplay tick.
    if ((keyCode == 54) || (keyCode == -4)) {
      this.rightTimer = 10;
    }
    else if ((keyCode == 52) || (keyCode == -3))
      this.leftTimer = 10;
  }

  // Counts down the double-tap timers and plays the hit sounds.
  private void updateTimersAndSound()
  {
    // Both timers stop at -10. A release sets 10 and the same gameplay tick lowers it before
    // handleKey, so a press 1 to 4 ticks after release sees 9 to 6, which counts as a double tap.
    if (this.leftTimer > -10) this.leftTimer -= 1;
    if (this.rightTimer > -10) this.rightTimer -= 1;

    // The box sound plays when the player is in state 5 or 11 at sequence step 1; both clips are
    // stopped first so only one sound plays.
    if ((this.stage.player.state == 5) && (this.stage.player.sequenceIndex == 1) && 
      (this.soundOn)) {
      this.boxSound.stop();
      this.bombSound.stop();
      this.boxSound.play(1);
      System.out.println("haha1");
    }

    if ((this.stage.player.state == 11) && (this.stage.player.sequenceIndex == 1) && 
      (this.soundOn)) {
      this.boxSound.stop();
      this.bombSound.stop();
      this.boxSound.play(1);
      System.out.println("haha2");
    }

    // The bomb sound is keyed to slot 5's counter equal to 4; the key 9 barrage sets that counter
    // to 5 in every slot.
    if ((this.stage.explosions[5][3] == 4) && (this.soundOn)) {
      this.boxSound.stop();
      this.bombSound.stop();
      this.bombSound.play(1);
    }
  }

  // ──────────────────────────────────────────────
  // Input dispatch
  // ──────────────────────────────────────────────

  private final void handleKey()
  {
    // errorCode 2 is reported by both exception handlers if a failure comes after this point.
    errorCode = 2;
    switch (state) {
    case 0:
      break;
    case 1:
      break;
    case 2:
      // 5 skips the intro text; the loading switch happens on the next pass through run.
      if (this.lastKey == 53) {
        this.keyHeld = false;
        this.loadRequested = true;
      }
      break;
    case 3:
      // Soft key 1 (-6) pauses: the pause images load, state 7 stops stage updates, and the cursor
      // starts on Resume.
      if (this.lastKey == -6) {
        this.keyHeld = false;

        this.menuSprite = loadSprite((short)7);
        if (this.footerImage == null)
          this.footerImage = loadSprite((short)6);

        this.buttonImage = loadSprite((short)0);
        this.headerImage = loadSprite((short)8);
        this.bottomImage = loadSprite((short)2);

        this.state = 7;
        this.cursor = 7;
      }
      else if (this.stage.hintIndex >= 0) {
        // Each tutorial hint waits for one key: 0 up, 1 left, 2 right, 3 down, 4 key 5, 5 key 3, 6
        // key 9, 7 key 7. Only the expected key advances the hint, and the key still acts normally
        // below.
        if (((this.stage.hintIndex == 0) && ((this.lastKey == 50) || (this.lastKey == -1))) || ((this.stage.hintIndex == 1) && ((this.lastKey == 52) || (this.lastKey == -3))) || ((this.stage.hintIndex == 2) && ((this.lastKey == 54) || (this.lastKey == -4))) || ((this.stage.hintIndex == 3) && ((this.lastKey == 56) || (this.lastKey == -2))) || ((this.stage.hintIndex == 4) && (this.lastKey == 53)) || ((this.stage.hintIndex == 5) && (this.lastKey == 51)) || ((this.stage.hintIndex == 6) && (this.lastKey == 57)) || ((this.stage.hintIndex == 7) && (this.lastKey == 55)))
        {
          this.stage.hintIndex += 1;
        }

        // The tutorial ends once the index passes the last line. With 8 lines, the expected key at
        // index 7 gives 8, which sets hintIndex to -1 and hintPhase to 2.
        if (this.stage.hintIndex == this.stage.hintLines.length) {
          this.stage.hintIndex = -1;
          this.stage.hintPhase = 2;
        }
      }

      // Up: in powerState 0, 4 or 6 it asks the player for action 3 when not hurt, free to move
      // up, and with deathCountdown at least 50. In powerState 100 it moves bossArea[1] up 4 px
      // instead.
      if ((this.lastKey == 50) || (this.lastKey == -1))
      {
        if (this.stage.powerState[0] == 0)
        {
          if ((!this.stage.player.hurt) && (this.stage.player.canMoveUp) && (this.stage.player.deathCountdown >= 50))
          {
            this.stage.player.applyAction((byte)3);
          }
        }
        else if ((this.stage.powerState[0] != 4) && (this.stage.powerState[0] != 6))
        {
          if (this.stage.powerState[0] == 100)
          {
            // Clamped to the first lane: with bossArea[1] 40 and lanePositions[0] 38, 40 - 4 = 36
            // becomes 38.
            this.stage.bossArea[1] -= 4;
            if (this.stage.bossArea[1] <= this.stage.lanePositions[0])
              this.stage.bossArea[1] = this.stage.lanePositions[0];
          }
        }
        else if ((!this.stage.player.hurt) && (this.stage.player.canMoveUp) && (this.stage.player.deathCountdown >= 50))
        {
          this.stage.player.applyAction((byte)3);
        }
      }
      else if ((this.lastKey == 56) || (this.lastKey == -2))
      {
        // Down mirrors up with action 4, and in powerState 100 it clamps bossArea[1] to the last
        // lane.
        if (this.stage.powerState[0] == 0)
        {
          if ((!this.stage.player.hurt) && (this.stage.player.canMoveDown) && (this.stage.player.deathCountdown >= 50))
          {
            this.stage.player.applyAction((byte)4);
          }
        }
        else if ((this.stage.powerState[0] != 4) && (this.stage.powerState[0] != 6))
        {
          if (this.stage.powerState[0] == 100)
          {
            this.stage.bossArea[1] += 4;
            if (this.stage.bossArea[1] >= this.stage.lanePositions[(this.stage.lanePositions.length - 1)]) {
              this.stage.bossArea[1] = this.stage.lanePositions[(this.stage.lanePositions.length - 1)];
            }
          }
        }
        else if ((!this.stage.player.hurt) && (this.stage.player.canMoveDown) && (this.stage.player.deathCountdown >= 50))
        {
          this.stage.player.applyAction((byte)4);
        }
      }
      else if ((this.lastKey == 52) || (this.lastKey == -3))
      {
        // Left in the normal form. State 9 blocks it entirely, and facing is not changed during
        // state 12.
        if (this.stage.powerState[0] == 0)
        {
          if ((!this.stage.player.hurt) && (this.stage.player.canMoveLeft))
          {
            if ((this.stage.player.state != 9) && (this.stage.player.deathCountdown >= 50))
            {
              if ((this.stage.player.state != 12) && (this.stage.player.state != 9))
                this.stage.player.facing = 0;

              // A left press within the double-tap window of leftTimer (6 to 9) gives action 12
              // instead of the plain step, action 1.
              if ((this.leftTimer > 5) && (this.leftTimer < 10))
                this.stage.player.applyAction((byte)12);
              else this.stage.player.applyAction((byte)1);

              // Keeps the player at screen x 83 while more than 82 px from the left edge and at
              // least 86 px from the right one. With edges 0 and 600: x 300 gives scrollX -217; x
              // 50 gives scrollX 0 and screenX 50; x 550 gives scrollX -424 and screenX 126.
              if ((this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] > 82) && (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX >= 86))
              {
                this.stage.player.screenX = 83;
                this.stage.scrollX = (this.stage.player.screenX - this.stage.player.positionX);
              }
              else if (this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] <= 82)
              {
                this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
                this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
              }
              else if (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX < 86)
              {
                this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
                this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
              }

              // Final clamp so the view never scrolls past the stage's left edge.
              if (this.stage.scrollX >= -this.stage.stageLeftEdge[this.stage.stageIndex])
                this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
            }
          }
        }
        else if (((this.stage.powerState[0] == 4) || (this.stage.powerState[0] == 6)) && (!this.stage.player.hurt) && (this.stage.player.canMoveLeft) && (this.stage.player.deathCountdown >= 50))
        {
          // The powered forms (powerState 4 or 6) always face left and take action 1, without the
          // double tap. Centring also requires the player to be in state 1.
          this.stage.player.facing = 0;
          this.stage.player.applyAction((byte)1);

          if ((this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] > 82) && (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX >= 86) && (this.stage.player.state == 1))
          {
            this.stage.player.screenX = 83;
            this.stage.scrollX = (this.stage.player.screenX - this.stage.player.positionX);
          }
          else if (this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] <= 82)
          {
            this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
            this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
          }
          else if (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX < 86)
          {
            this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
            this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
          }

          if (this.stage.scrollX >= -this.stage.stageLeftEdge[this.stage.stageIndex])
            this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
        }
      }
      else if ((this.lastKey == 54) || (this.lastKey == -4))
      {
        // Right mirrors left with facing 1 and actions 2 and 12. Its centring test is >= 82 from
        // the left and > 86 from the right, so the bounds are inclusive on the other side.
        if (this.stage.powerState[0] == 0)
        {
          if ((!this.stage.player.hurt) && (this.stage.player.canMoveRight))
          {
            if ((this.stage.player.state != 9) && (this.stage.player.deathCountdown >= 50))
            {
              if ((this.stage.player.state != 12) && (this.stage.player.state != 9))
                this.stage.player.facing = 1;

              // Double tap: a right press while rightTimer is 6 to 9 triggers action 12.
              if ((this.rightTimer > 5) && (this.rightTimer < 10)) {
                this.stage.player.applyAction((byte)12);
              }
              else {
                this.stage.player.applyAction((byte)2);
              }

              // With edges 0 and 600 and x 82, this branch gives screenX 83 and scrollX 1. The
              // clamps below then correct the view, since scrollX may not exceed 0.
              if ((this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] >= 82) && (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX > 86))
              {
                this.stage.player.screenX = 83;
                this.stage.scrollX = (this.stage.player.screenX - this.stage.player.positionX);
              }
              else if (this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] <= 82)
              {
                this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
                this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
              }
              else if (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX < 86)
              {
                this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
                this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
              }

              // Clamp so the view never shows past the right edge: scrollX is at least 176 minus
              // the right edge, such as -424 for an edge at 600.
              if (this.stage.scrollX <= screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]) {
                this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
              }
            }
          }
        }
        else if (((this.stage.powerState[0] == 4) || (this.stage.powerState[0] == 6)) && (!this.stage.player.hurt) && (this.stage.player.canMoveRight) && (this.stage.player.deathCountdown >= 50))
        {
          this.stage.player.facing = 1;
          this.stage.player.applyAction((byte)2);

          if ((this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] >= 82) && (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX > 86) && (this.stage.player.state == 2))
          {
            this.stage.player.screenX = 83;
            this.stage.scrollX = (this.stage.player.screenX - this.stage.player.positionX);
          }
          else if (this.stage.player.positionX - this.stage.stageLeftEdge[this.stage.stageIndex] <= 82)
          {
            this.stage.scrollX = (-this.stage.stageLeftEdge[this.stage.stageIndex]);
            this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
          }
          else if (this.stage.stageRightEdge[this.stage.stageIndex] - this.stage.player.positionX < 86)
          {
            this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
            this.stage.player.screenX = (this.stage.scrollX + this.stage.player.positionX);
          }

          if (this.stage.scrollX <= screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]) {
            this.stage.scrollX = (screenWidth - this.stage.stageRightEdge[this.stage.stageIndex]);
          }
        }
      }
      else if (this.lastKey == 53)
      {
        // Key 5 in the normal form, in order: throw a held enemy (action 16 in state 13), then
        // action 14 while playerSlots[0] is above 0, then basic attacks (action 5) for the first
        // 15 counts of holdCount, then the heavy attack (action 11).
        if (this.stage.powerState[0] == 0)
        {
          if ((!this.stage.player.hurt) && (this.stage.player.deathCountdown >= 50))
          {
            if ((this.stage.player.state == 13) && (this.stage.heldEnemyIndex != -1) && (this.stage.player.canAttack))
            {
              this.stage.player.applyAction((byte)16);
            }
            else if ((this.stage.playerSlots[0] > 0) && (this.stage.player.canAttack)) {
              this.stage.player.applyAction((byte)14);
            } else if ((this.holdCount < 15) && (this.stage.player.canAttack)) {
              this.stage.player.applyAction((byte)5);
              // holdCount already rises once per held tick at the end of handleKey. This adds one
              // more when the attack reaches attackFrames[1], so holding 5 reaches the heavy
              // attack in fewer than 15 ticks.
              if (this.stage.player.frame == this.stage.player.attackFrames[1])
                this.holdCount += 1;
            }
            else {
              if (this.stage.player.canAttack) {
                this.stage.player.applyAction((byte)11);
              }
              // After the held-attack branch, holdCount is cleared once the current value matches
              // heavyAttackFrames[1], so the next press starts a new count.
              if (this.stage.player.frame == this.stage.player.heavyAttackFrames[1]) {
                this.holdCount = 0;
              }
            }
          }
        }
        else if (((this.stage.powerState[0] == 4) || (this.stage.powerState[0] == 6)) && (!this.stage.player.hurt) && (this.stage.player.deathCountdown >= 50) && (this.stage.player.canAttack))
        {
          // The powered forms only have the basic attack on 5.
          this.stage.player.applyAction((byte)5);
        }
      }
      else if ((this.lastKey == 51) && (this.stage.player.deathCountdown == 50) && (this.stage.player.canAttack))
      {
        // Key 3 needs deathCountdown exactly 50, while the other actions accept 50 or more.
        if ((this.stage.powerState[0] == 0) || (this.stage.powerState[0] == 4) || (this.stage.powerState[0] == 6))
        {
          this.stage.player.applyAction((byte)6);
        }
      }
      else if (this.lastKey == 57) {
        // Key 9 acts once per press. The barrage needs powerState 0, 4 or 6, no running barrage,
        // and more than 15 hit points, and it costs 15.
        this.keyHeld = false;
        boolean isValid = true;
        // Only the first explosion slot decides whether a barrage is still running.
        if ((this.stage.explosions.length > 0) && (this.stage.explosions[0][3] > 0)) {
          isValid = false;
        }
        if (((this.stage.powerState[0] == 0) || (this.stage.powerState[0] == 4) || (this.stage.powerState[0] == 6)) && (isValid) && (this.stage.player.hitPoints > 15)) {
          this.stage.attackAllowed = false;

          for (int i = 0; i < this.stage.explosions.length; i++) {
            // x is one of 11 columns 16 px apart, from 10 + 0 * 16 = 10 to 10 + 10 * 16 = 170,
            // because % and * are applied left to right.
            this.stage.explosions[i][0] = (10 + Math.abs(this.stage.random.nextInt()) % 11 * 16);
            // Each slot targets a random lane, starts 100 px above it, and gets counter 5.
            this.stage.explosions[i][2] = this.stage.lanePositions[(Math.abs(this.stage.random.nextInt()) % this.stage.lanePositions.length)];
            this.stage.explosions[i][1] = (this.stage.explosions[i][2] - 100);
            this.stage.explosions[i][3] = 5;
          }

          this.stage.player.hitPoints -= 15;
        }
      }
      else if (this.lastKey == 55) {
        // Key 7 uses the two stored slots 2 and 3: a 1 and a 2 give form 4 for 250, two 2s give
        // form 6 for 350, two 1s add 80 hit points, and a single 1 adds 20. With 70 of 100 hit
        // points, two 1s give 150, clamped to 100.
        this.keyHeld = false;

        if (((this.stage.playerSlots[2] == 1) && (this.stage.playerSlots[3] == 2)) || ((this.stage.playerSlots[2] == 2) && (this.stage.playerSlots[3] == 1))) {
          this.stage.attackAllowed = false;
          this.stage.powerState[1] = 4;
          this.stage.powerState[2] = 0;
          this.stage.powerState[3] = 250;
          this.stage.powerState[4] = 20;
          this.stage.playerSlots[0] = 0;
          this.stage.playerSlots[1] = 0;
        } else if ((this.stage.playerSlots[2] == 2) && (this.stage.playerSlots[3] == 2)) {
          this.stage.attackAllowed = false;
          this.stage.powerState[1] = 6;
          this.stage.powerState[2] = 0;
          this.stage.powerState[3] = 350;
          this.stage.powerState[4] = 20;
          this.stage.playerSlots[0] = 0;
          this.stage.playerSlots[1] = 0;
        } else if ((this.stage.playerSlots[2] == 1) && 
          (this.stage.playerSlots[3] == 1) && 
          (this.stage.player.deathCountdown >= 50) && 
          (this.stage.player.hitPoints > 0)) {
          this.stage.player.hitPoints += 80;
          if (this.stage.player.hitPoints >= this.stage.maxEnergy[0]) {
            this.stage.player.hitPoints = this.stage.maxEnergy[0];
          }
        }
        else if ((((this.stage.playerSlots[2] == 1) && (this.stage.playerSlots[3] == 0)) || ((this.stage.playerSlots[2] == 0) && (this.stage.playerSlots[3] == 1))) && 
          (this.stage.player.deathCountdown >= 50) && 
          (this.stage.player.hitPoints > 0)) {
          this.stage.player.hitPoints += 20;
          if (this.stage.player.hitPoints >= this.stage.maxEnergy[0]) {
            this.stage.player.hitPoints = this.stage.maxEnergy[0];
          }
        }
        // Both slots are cleared on every press of 7, even when no pair matched.
        this.stage.playerSlots[2] = 0;
        this.stage.playerSlots[3] = 0;
      }

      break;
    case 4:
      // On the defeat screen only soft key 1 acts, returning to the main menu.
      this.keyHeld = false;

      if (this.lastKey == -6) {
        returnToMenu();
      }
      break;
    case 5:
      this.keyHeld = false;
      // 5 skips the credits straight to the closing message.
      if (this.lastKey == 53) {
        this.creditLines = null;
        this.creditY = null;
        this.state = 9;
      }

      break;
    case 6:
      // Menu keys are throttled: after an accepted key, 4 ticks pass before the next one counts.
      if (this.inputCooldown != 0) break;
      this.inputCooldown = 4;
      this.keyHeld = false;

      switch (this.menuState) {
      case 0:
        // Up and down wrap the cursor: up from 0 goes to 4, and down from 4 goes to 0.
        if ((this.lastKey == 50) || (this.lastKey == -1)) {
          if (this.cursor == 0) {
            this.cursor = 4;
          }
          else this.cursor -= 1;
        }
        else if ((this.lastKey == 56) || (this.lastKey == -2)) {
          if (this.cursor == 4) {
            this.cursor = 0;
          }
          else this.cursor += 1;
        }
        else if (this.lastKey == -6) {
          // Soft key 1 selects the highlighted entry; starting a game only sets startGame, and run
          // builds the stage.
          if (this.cursor == 0)
            this.startGame = true;
          else if (this.cursor == 1) {
            this.menuState = 1;
            this.optionsReturn = 0;
            // The sound screen opens with the cursor on the current setting.
            if (this.soundOn)
              this.cursor = 5;
            else
              this.cursor = 6;
          }
          else if (this.cursor == 2)
          {
            this.menuState = 2;
            this.helpPage = 0;
            this.helpSource = 0;
          }
          else if (this.cursor == 3) {
            this.menuState = 3;
          }
          else if (this.cursor == 4) {
            this.midlet.quit();
          }
        }
        else if (this.lastKey == -7) {
          // Soft key 2 (-7) quits from the main list.
          this.midlet.quit();
        }
        break;
      case 1:
        // Left and right both swap between ON (5) and OFF (6).
        if ((this.lastKey == 52) || (this.lastKey == -3)) {
          if (this.cursor == 5) {
            this.cursor = 6;
          }
          else if (this.cursor == 6) {
            this.cursor = 5;
          }
        }
        else if ((this.lastKey == 54) || (this.lastKey == -4)) {
          if (this.cursor == 5) {
            this.cursor = 6;
          }
          else if (this.cursor == 6) {
            this.cursor = 5;
          }
        }
        else if (this.lastKey == -6) {
          // Selecting stores the setting and returns to wherever options were opened from.
          if (this.cursor == 5)
            this.soundOn = true;
          else if (this.cursor == 6) {
            this.soundOn = false;
          }

          if (this.optionsReturn == 0) {
            this.menuState = 0;
            this.cursor = 0;
          } else if (this.optionsReturn == 1) {
            this.state = 7;
            this.cursor = 7;
          }
        }

        break;
      case 2:
        // Help pages go back with 1 or up and forward with 7 or down, held between 0 and 4.
        if ((this.lastKey == 49) || (this.lastKey == -1)) {
          if (this.helpPage < 1)
            this.helpPage = 0;
          else {
            this.helpPage -= 1;
          }
        }
        else if ((this.lastKey == 55) || (this.lastKey == -2)) {
          if (this.helpPage >= 4)
            this.helpPage = 4;
          else {
            this.helpPage += 1;
          }

        }
        else if (this.lastKey == -7) {
          // Soft key 2 leaves help for the screen that opened it.
          if (this.helpSource == 0) {
            this.menuState = 0;
            this.cursor = 0;
          } else if (this.helpSource == 1) {
            this.state = 7;
            this.cursor = 7;
          }
        }

        break;
      case 3:
        // Soft key 2 leaves the version screen for the main list.
        if (this.lastKey == -7) {
          this.menuState = 0;
          this.cursor = 0;
        }
        break;
      }
      break;
    case 7:
      // The pause cursor stops at 7 and 10 rather than wrapping.
      if ((this.lastKey == 50) || (this.lastKey == -1)) {
        this.keyHeld = false;

        if (this.cursor > 7) {
          this.cursor -= 1;
        }
      }
      else if ((this.lastKey == 56) || (this.lastKey == -2)) {
        this.keyHeld = false;

        if (this.cursor < 10) {
          this.cursor += 1;
        }
      }
      else if (this.lastKey == -6)
      {
        this.keyHeld = false;

        // Resume frees the pause images and goes back to state 3 with the stage as it was.
        if (this.cursor == 7) {
          this.menuSprite = null;
          this.footerImage = null;
          this.buttonImage = null;
          this.headerImage = null;
          this.bottomImage = null;
          
          System.gc();
          Thread.yield();

          this.state = 3;
        }
        else if (this.cursor == 10) {
          this.menuSprite = null;
          this.footerImage = null;
          this.buttonImage = null;
          this.headerImage = null;
          this.bottomImage = null;

          returnToMenu();
        }
        else if (this.cursor == 8) {
          // Help from the pause menu runs inside state 6. frame 0 makes paint reload the images
          // help needs, and helpSource 1 brings the player back to the pause menu.
          this.state = 6;
          this.menuState = 2;
          this.frame = 0;
          this.helpPage = 0;
          this.helpSource = 1;
        }
        else if (this.cursor == 9) {
          this.state = 6;
          this.menuState = 1;
          // Options from the pause menu also open inside state 6; optionsReturn 1 later returns to
          // the pause menu.
          if (this.soundOn)
            this.cursor = 5;
          else {
            this.cursor = 6;
          }
          this.frame = 0;
          this.optionsReturn = 1;
        }
      }
      break;
    case 8:
      break;
    case 9:
      // The closing message goes back to the main menu with soft key 1.
      this.keyHeld = false;

      if (this.lastKey == -6)
        returnToMenu();
      break;
    case errorState:
    }
    // A branch that cleared keyHeld also resets holdCount, so one-shot keys never build up a
    // count.
    if (this.keyHeld)
      this.holdCount += 1;
    else
      this.holdCount = 0;
  }

  /**
   * Returns null, after printing the stack trace, when the image can't be created.
   */
  private Image loadImageFile(String path)
  {
    Image image = null;
    try {
      image = Image.createImage(path);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return image;
  }

  // ──────────────────────────────────────────────
  // Return from gameplay / credits to start menu
  // ──────────────────────────────────────────────

  private void returnToMenu()
  {
    // The stage's large arrays are released before the stage itself. frame 0 then makes the next
    // menu frame reload the menu images.
    this.stage.leftFrames = null;
    this.stage.rightFrames = null;
    this.stage.decorations = null;
    this.stage = null;
    
    System.gc();

    this.frame = 0;
    this.state = 6;
    this.menuState = 0;
    this.cursor = 0;
  }

  // ──────────────────────────────────────────────
  // Sync GameScreen's flag fields with canvas state
  // ──────────────────────────────────────────────

  private void syncStageState()
  {
    // Loading on level 1 shows the intro text (state 2); other levels keep playing with frame
    // reset. Checked in this order, a victory flag wins over gameOver set in the same tick.
    if (this.stage.loading) {
      if (this.stage.levelIndex == 1) {
        this.state = 2;
      }
      this.frame = 0;
    }

    if (this.stage.gameOver) {
      this.state = 4;
      this.frame = 0;
    }

    if (this.stage.victory) {
      this.state = 5;
      this.frame = 0;
    }
  }

  // ──────────────────────────────────────────────
  // App lifecycle callbacks
  // ──────────────────────────────────────────────

  protected void hideNotify()
  {
    // Only gameplay is suspended when the canvas is hidden; state 8 gets no updates or repaints in
    // run.
    if (this.state == 3)
      this.state = 8;
  }

  protected void showNotify()
  {
    // Gameplay resumes only if it was the state that was suspended.
    if (this.state == 8)
      this.state = 3;
  }

  // ──────────────────────────────────────────────
  // Splash-screen animation
  // ──────────────────────────────────────────────

  protected void drawIntro(Graphics g)
  {
    // DirectGraphics is needed for the ARGB fill, which plain Graphics lacks.
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    // Each row is {srcX, srcY, width, height, offsetX, offsetY}. The clip is placed at the logo
    // origin plus the offsets, and the image is shifted so sprite point (srcX, srcY) lands on the
    // clip's corner.
    int[][] regions = { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 }, { 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };

    // Origin of the splash logo on screen.
    int left = 29; int top = 80;

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // The splash sprite is kept after the splash, and drawVersionScreen loads it the same way if
    // it is missing.
    if (null == this.introImage) {
      this.introImage = loadSprite((short)1);
    }

    for (int row = 0; row < regions.length; row++) {
      // The table is rebuilt on each call, so += starts from 16. Row 1 slides right on frames 19
      // to 32 (frame 20 gives 16 + 10 = 26); otherwise an offset of -500 puts it off screen.
      if (row == 1) {
        if ((this.frame > 18) && (this.frame < 33)) {
          regions[row][4] += (this.frame - 18) * 5;
        }
        else regions[row][4] = -500;

      }
      else if (row == 3) {
        // Row 3 drops into place: frame 41 gives 25 + 36 * 3 = 133, frame 44 gives 25 + 9 * 3 =
        // 52, and from frame 45 it rests at 25. Before frame 41 it is hidden.
        if (this.frame >= 45) {
          regions[row][5] = 25;
        } else if ((this.frame > 40) && (this.frame < 47)) {
          regions[row][5] = 25;
          regions[row][5] += (7 - (this.frame - 40)) * (7 - (this.frame - 40)) * 3;
        }
        else {
          regions[row][5] = -500;
        }

      }

      g.setClip(left + regions[row][4], top + regions[row][5], 
        regions[row][2], regions[row][3]);
      g.drawImage(this.introImage, left - regions[row][0] + 
        regions[row][4], top - regions[row][1] + regions[row][5], 20);

      // Row 0 stays under a black box until frame 5. The box then shrinks toward its middle by 1
      // px per edge per frame (frame 8: top +3, height 13 - 6 = 7) until nothing is left to cover.
      if (row == 0) {
        if (this.frame < 5) {
          g.fillRect(left + regions[row][4], top + regions[row][5], 
            regions[row][2], regions[row][3]);
        } else if ((this.frame >= 5) && (this.frame < 13)) {
          g.fillRect(left + regions[row][4], top + regions[row][5] + this.frame - 5, 
            regions[row][2], regions[row][3] - (this.frame - 5) * 2);
        }

      }
      else if (row == 12) {
        if (this.frame < 15) {
          directGraphics.setARGBColor(0 + (15 - this.frame) * 17 * 16777216);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }

      }
      else if (row == 3) {
        // The clip is reset so the closing bars can cover the whole screen, since row 3 is drawn
        // last.
        g.setClip(0, 0, screenWidth, screenHeight);
        if ((this.frame > 60) && (this.frame < 69)) {
          // Two black bars close in from both sides: on frame 63 each is 176 * 3 / 6 = 88 px wide
          // and together they fill the screen.
          g.fillRect(0, 0, screenWidth * (this.frame - 60) / 6, 
            screenHeight);

          g.fillRect(screenWidth - screenWidth * (this.frame - 60) / 6, 0, 
            screenWidth * (this.frame - 60) / 6, 
            screenHeight);
        } else if (this.frame == 69) {
          g.fillRect(0, 0, screenWidth * (this.frame - 60) / 6, 
            screenHeight);

          g.fillRect(screenWidth - screenWidth * (this.frame - 60) / 6, 0, 
            screenWidth * (this.frame - 60) / 6, 
            screenHeight);

          // The splash ends on frame 69. frame is set to -1 so the increment below leaves 0, which
          // makes the menu load its images on its first paint.
          this.introImage = null;
          this.frame = -1;
          this.state = 6;
        }
      }
    }

    this.frame += 1;
  }

  protected void drawVersionScreen(Graphics g, String title, String version)
  {
    // Bold small system font for all of this screen's text.
    g.setFont(Font.getFont(0, 1, 8));

    int textHeight = 14;
    int[] logo = { 0, 15, 85, 13 };

    // The logo is cut from the same sprite region as the splash's first row.
    if (null == this.introImage) {
      this.introImage = loadSprite((short)1);
    }

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.setColor(16776960);
    // Text lines are stacked 16 px apart (textHeight + 2) above the logo. The logo is 13 px tall,
    // so half is 6, and the title baseline is 104 - 6 - 8 - 32 = 58, then 74 and 90. The logo top
    // is at 102 and the lower lines start at 126 and 142.
    g.drawString(title, screenWidth / 2, 104 - logo[3] / 2 - 8 - 2 * (textHeight + 2), 
      33);

    g.drawString("Version: " + version, screenWidth / 2, 
      104 - logo[3] / 2 - 8 - 1 * (textHeight + 2), 33);

    g.drawString("www.gamestudio.example", screenWidth / 2, 
      104 - logo[3] / 2 - 8 - 0 * (textHeight + 2), 33);

    g.setClip(screenWidth / 2 - logo[2] / 2, 104 - logo[3] / 2 + 4, 
      logo[2], logo[3]);
    g.drawImage(this.introImage, screenWidth / 2 - logo[2] / 2 - logo[0], 
      104 - logo[3] / 2 - logo[1] + 4, 20);

    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawString("Copyright Example Games Ltd 2005", screenWidth / 2, 
      104 + logo[3] / 2 + 16 + 0 * (textHeight + 2), 17);

    g.drawString("All Rights Reserved", screenWidth / 2, 
      104 + logo[3] / 2 + 16 + 1 * (textHeight + 2), 17);
  }

  // ──────────────────────────────────────────────
  // Utility: load sound effect
  // ──────────────────────────────────────────────

  private Sound loadSound(String path)
  {
    // A single read fills up to 4000 bytes and the Sound is built from the full array. Any
    // exception, such as a missing resource, leaves the result null.
    Sound sound = null;
    try {
      InputStream stream = getClass().getResourceAsStream(path);
      byte[] data = new byte[4000];
      stream.read(data);
      sound = new Sound(data, 5);

      stream.close();
    } catch (Exception e) {
      System.out.println("createMusic Error!");
    }
    return sound;
  }

  // ──────────────────────────────────────────────
  // Utility: load encoded sprites (every byte stored plus one)
  // ──────────────────────────────────────────────

  private Image loadSprite(short id)
  {
    // Exact byte length of each sprite resource, indexed by id 0 to 8; loadSprite reads exactly
    // that many bytes.
    int[] sizes = { 173, 915, 167, 16848, 519, 198, 171, 763, 
      170 };

    byte[] data = new byte[sizes[id]];
    // Resource name from the id, e.g. id 3 gives "/03.png".
    String path = "/0" + id + ".png";
    try
    {
      InputStream stream = getClass().getResourceAsStream(path);

      for (int j = 0; j < sizes[id]; j++) {
        // Each stored byte is one above the image byte, so 1 is subtracted. read gives 0 to 255,
        // so stored 0 wraps to byte -1 (0xFF).
        data[j] = (byte)(stream.read() - 1);
      }
      stream.close();
      Image image = Image.createImage(data, 0, 
        sizes[id]);
      data = null;

      // A collection and a yield after each decode help keep the heap low on small devices.
      System.gc();
      Thread.yield();

      return image;
    } catch (Exception e) {
      // Any read or decode failure returns null to the caller.
      e.printStackTrace();
    }return null;
  }
}
