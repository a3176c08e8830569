/*
 * Draws every screen of the game on a 96 by 65 pixel full-screen canvas, choosing what to paint
 * from engine.state. It holds the sprites, tile maps, draw lists and menus for those screens. The
 * constructor opens the splash reader, font, text pages, key map, layout and menus. loadAllImages
 * later reads the rest of the splash data, closes that reader and builds the layers, while initMap
 * and initBrain copy the engine's grids into tile maps. The camera methods clamp view offsets to
 * the 160 by 160 pixel maps, and paint does nothing until engine is assigned.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morpheme.balloonmaze.BalloonMaze;

public class GameCanvas extends FullCanvas
{
  private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Game engine;
  private BalloonMaze midlet;
  public BitmapFont fontRenderer;
  public KeyMap inputHandler;
  /**
   * Set this true to have the next paint clear the screen once to a light fill; paint then resets
   * it.
   */
  public boolean repaintNeeded = false;
  /**
   * When this is set, the next state 4 paint moves the cursor to another level, recentres the
   * brain view and clears the flag.
   */
  public boolean pickNextLevel;
  /**
   * Stays false until the first state 4 paint places the dot at the cursor.
   */
  public boolean dotPlaced;
  public boolean spare1;
  public boolean sceneLoaded;
  /**
   * In state 5 the duration box is drawn only while this is set, and that paint then sets
   * durationShown.
   */
  public boolean showDuration;
  public boolean durationShown;
  /**
   * View offset of the level map in pixels, set by updateCameraFromPlayer and clamped to
   * 0..maxCamX and 0..maxCamY.
   */
  public int camX;
  public int camY;
  /**
   * View offset of the brain map, set by updateCameraFromCursor.
   */
  public int cursorCamX;
  public int cursorCamY;
  public int titleX;
  public int avatarX;
  public int avatarY = 0;
  private int slotX;
  private int iconX1;
  private int iconX2;
  private int hudY;
  private int layoutEndY;
  /**
   * Holds -500 until the first key press replaces it.
   */
  public int lastKey = -500;
  public byte iconSize = 24;
  private byte spriteSize = 16;
  private byte panelGap = 24;
  private byte buttonWidth = 40;
  private byte spareSize1 = 47;
  private byte spareSize2 = 38;
  private byte spareSize3 = 64;
  private byte textX = 10;
  public byte panelWidth = 80;
  private byte bannerH = 16;
  /**
   * Subtraction binds tighter than the shift, so this is (96 - 80) >> 1 = 8, which centres the
   * panel on the 96-pixel width.
   */
  public int panelX = (96 - this.panelWidth >> 1);
  /**
   * 32 - 16 = 16, the row where the state 16 banner strip is filled and drawn.
   */
  public int bannerY = 32 - this.bannerH;
  private byte spareByte1 = 11;
  private byte spareByte2 = 23;
  private byte spareByte3 = 21;
  public String[] menuItems;
  private byte listWidth = 86;
  private byte listHeight = 55;
  private byte pageHeight = 48;
  private byte pageWidth = 76;
  private DrawableList mapLayer;
  private DrawableList brainLayer;
  private DrawableList hudLayer;
  private DrawableList spriteLayer;
  private DrawableList frontLayer;
  private DrawableList bannerLayer;
  public TileMap mapTiles;
  public TileMap brainTiles;
  public Sprite playerSprite;
  public Sprite iconSprite;
  public Sprite bannerSprite;
  public Image introImage;
  public Image spareImage;
  private Sprite btnLeft;
  private Sprite btnMid;
  private Sprite btnRight;
  private Sprite dotSprite;
  public Animator playerAnim;
  public Animator dotAnim;
  public Image[] mapImages;
  public Image[] brainImages;
  public byte[] tileMasks;
  public byte[] balloonMasks;
  private byte[] mapTileData;
  private byte[] brainTileData;
  private String hintText;
  private Random random;
  /**
   * Camera limits set by initLayout; the clamps in the camera methods use 0 and the max values.
   */
  public int minCamX;
  public int maxCamX;
  public int minCamY;
  public int maxCamY;
  private boolean tutorialShown;
  public ResourceReader splashReader;
  public ListMenu titleMenu;
  public ListMenu levelMenu;
  public ListMenu optionsMenu;
  public ListMenu confirmMenu;
  public ListMenu clearMenu;
  public PagedText levelText;
  public PagedText introText;
  private InputStream cachedStream;
  private int spareTimer = 120;

  /**
   * Must run after StringTable.loadStrings, because initMenus reads StringTable.strings.
   * splashReader stays open: states 0 and 1 draw images from it, and loadAllImages later reads the
   * next data from the same stream.
   */
  public GameCanvas(BalloonMaze parent) {
    this.midlet = parent;
    // Sets device light 0 to level 100 through the Nokia UI API.
    DeviceControl.setLights(0, 100);

    this.splashReader = ResourceReader.open("/singleimageres.dat");
    this.fontRenderer = new BitmapFont("/Morpheme_8x8_black.font");
    this.levelText = new PagedText(null, null, this.pageWidth, this.pageHeight, this.fontRenderer);
    this.introText = new PagedText(null, null, this.pageWidth, this.pageHeight, this.fontRenderer);
    this.inputHandler = new KeyMap();
    this.random = new Random();
    this.dotPlaced = false;
    initLayout();
    initMenus();
    System.gc();
  }

  /**
   * Drops the references to the map tile array and the cached stream, so the following System.gc
   * can reclaim them if nothing else holds them.
   */
  public void releaseResources()
  {
    this.mapTileData = null;
    this.cachedStream = null;
    System.gc();
  }

  /**
   * Resets every balloon and shows its sprite again, along with the player's.
   */
  public void resetBalloons() {
    this.playerSprite.visible = true;
    // balloons is read only when hasBalloons is set, and then only its first balloonCount entries.
    if (this.engine.hasBalloons) {
      for (int i = 0; i < this.engine.balloonCount; i++) {
        this.engine.balloons[i].reset();
        this.engine.balloons[i].sprite.visible = true;
      }
    }
    System.gc();
  }

  /**
   * The maps are 20 tiles of 8 pixels, 160 pixels a side, so the 96 by 65 view can move to maxCamX
   * 64 and maxCamY 95. With 40-pixel buttons and a 24-pixel gap, slotX is (96 - 80 - 24) / 2 = -4,
   * iconX1 is 20 - 12 = 8 and iconX2 is 96 - 32 = 64.
   */
  public void initLayout()
  {
    this.minCamX = 0;
    this.maxCamX = ((20 << 3) - 96);
    this.minCamY = 0;
    this.maxCamY = ((20 << 3) - 65);
    this.slotX = ((96 - this.buttonWidth * 2 - this.panelGap) / 2);
    this.iconX1 = ((this.buttonWidth >> 1) - (this.iconSize >> 1));
    this.iconX2 = (96 - ((this.buttonWidth >> 1) + (this.iconSize >> 1)));
    this.hudY = this.panelGap;
    System.gc();
  }
  /**
   * Frees the intro images and collects garbage before reading, so the old images can be reclaimed
   * before the new ones load. Afterwards it loads intro_scene.png again and resets the engine
   * camera.
   */
  public void loadLevelImages() {
    try {
      this.introImage = null;
      this.spareImage = null;
      System.gc();
      ResourceReader resourceReader = ResourceReader.open("/loadonce.bin");
      // Skipping six length-prefixed blocks passes the six image sets that loadAllImages reads
      // ahead of the map and brain sets.
      resourceReader.skipBlocks(6);
      this.mapImages = resourceReader.readImages();
      this.brainImages = resourceReader.readImages();
      resourceReader.close();

      this.introImage = Image.createImage("/intro_scene.png");
      this.engine.resetCamera();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs engine to be set, because the animators take their tables from it. It must run after the
   * splash screens, because it closes splashReader once it has read the two mask arrays. On an
   * exception it prints a message and leaves every field after the failing step unset.
   */
  public void loadAllImages() {
    this.mapLayer = new DrawableList();
    try {
      this.tileMasks = this.splashReader.readByteArray();
      this.balloonMasks = this.splashReader.readByteArray();
      this.introImage = Image.createImage("/intro_scene.png");
      this.splashReader.close();

      ResourceReader sprites = ResourceReader.open("/sprites.bin");

      this.playerSprite = new Sprite(sprites.readImages(), this.spriteSize, this.spriteSize);
      this.playerAnim = new Animator(this.engine, this.playerSprite, this.engine.getAnimTable(-2, -1, -1));
      sprites.close();

      // Each readImages call takes the next image set in the file, so these calls must keep their
      // order.
      ResourceReader loadonce = new ResourceReader(getClass().getResourceAsStream("/loadonce.bin"));
      this.dotSprite = new Sprite(loadonce.readImages(), 8, 8);
      this.dotAnim = new Animator(this.engine, this.dotSprite, this.engine.getAnimTable(-1, -1, -1));


      this.btnLeft = new Sprite(loadonce.readImages(), 40, 16);
      this.btnMid = new Sprite(loadonce.readImages(), 40, 16);
      this.iconSprite = new Sprite(loadonce.readImages(), 24, 24);
      this.btnRight = new Sprite(loadonce.readImages(), 24, 24);
      this.bannerSprite = new Sprite(loadonce.readImages(), 80, 16);
      this.mapImages = loadonce.readImages();
      this.brainImages = loadonce.readImages();
      loadonce.close();

      this.frontLayer = new DrawableList();
      this.hudLayer = new DrawableList();
      this.bannerLayer = new DrawableList();
      this.spriteLayer = new DrawableList();

      this.engine.loadSound("introBubble3510");
      // The balloon sprites are taken from engine.balloons only after resetLevel has run.
      this.engine.resetLevel();

      // iconSprite is in both frontLayer and hudLayer; state 15 and updateHint each set its
      // position before drawing.
      this.frontLayer.add(this.iconSprite);
      if (this.engine.hasBalloons) {
        for (int i = 0; i < this.engine.balloonCount; i++) {
          this.frontLayer.add(this.engine.balloons[i].sprite);
        }
      }
      this.hudLayer.add(this.btnLeft);
      this.hudLayer.add(this.btnMid);
      this.hudLayer.add(this.btnRight);
      this.hudLayer.add(this.iconSprite);

      this.bannerLayer.add(this.bannerSprite);
      // The same player sprite is in both the sprite layer and the banner layer. States 16 and 11
      // set its position.
      this.spriteLayer.add(this.playerAnim.sprite);
      this.bannerLayer.add(this.playerAnim.sprite);

      System.gc();
    } catch (Exception e) {
      System.out.println("Exception in loadAllImages");
      e.printStackTrace();
    }
  }

  /**
   * Builds a new brainLayer on each call and reuses an existing brain TileMap by swapping in the
   * new tile ids. Exceptions are printed, and the layer may then be left partly built.
   */
  public void initBrain() {
    try {
      this.brainLayer = new DrawableList();

      // Copies brainGrid[i][m] to index i + m * 20, so brainGrid[3][2] lands at 43; the first grid
      // index runs along each 20-entry row.
      this.brainTileData = new byte[20 * 20];
      for (int i = 0; i < 20; i++) {
        for (int m = 0; m < 20; m++)
          this.brainTileData[(i + m * 20)] = this.engine.brainGrid[i][m];
      }
      // The map is sized 20 by 20 tiles and given the 96 by 65 view.
      if (this.brainTiles == null)
        this.brainTiles = new TileMap(20, 20, this.brainImages, this.brainTileData, 96, 65);
      else
        this.brainTiles.tileIds = this.brainTileData;
      this.brainTiles.visible = true;
      this.brainLayer.add(this.brainTiles);
      this.brainLayer.add(this.dotAnim.sprite);
    } catch (Exception ex) {
      System.out.println(":initBrain(): " + ex);
    }
  }

  /**
   * Rebuilds mapLayer from scratch on each call, so sprites from an earlier level are not kept. It
   * writes the remapped tile ids back into engine.tiles as well as into mapTileData, and it
   * ignores exceptions.
   */
  public void initMap()
  {
    try {
      this.mapLayer = null;
      System.gc();
      this.mapLayer = new DrawableList();
      this.mapTileData = new byte[400];
      for (int i = 0; i < 20; i++)
      {
        for (int m = 0; m < 20; m++)
        {
          // Clear marker tiles and shift the higher tile ids down to the map tile set
          if ((this.engine.tiles[i][m] == 50) || ((26 <= this.engine.tiles[i][m]) && (this.engine.tiles[i][m] <= 41)))
          {
            this.engine.tiles[i][m] = 0;
          }
          // Ids above 41 move down by 19, so 42 becomes 23 and 51 becomes 32; 50 has already been
          // cleared to 0 above.
          if (this.engine.tiles[i][m] > 41)
          {
            this.engine.tiles[i][m] = ((byte)(this.engine.tiles[i][m] - 19));
          }
          this.mapTileData[(i + m * 20)] = this.engine.tiles[i][m];
        }
      }

      // A TileMap is reused only if it already has images; otherwise a new one is built from
      // mapImages.
      if ((this.mapTiles != null) && (this.mapTiles.tileImages != null))
      {
        this.mapTiles.tileIds = this.mapTileData;
      } else {
        this.mapTiles = new TileMap(20, 20, this.mapImages, this.mapTileData, 96, 65);

        System.gc();
      }
      this.playerSprite.visible = true;
      this.mapLayer.add(this.mapTiles);
      // Layer contents in order: the tiles, each node sprite up to nodeCount, the player, then the
      // balloons.
      for (int i = 0; i < this.engine.nodeCount; i++) {
        this.mapLayer.add(this.engine.nodes[i].sprite);
      }
      this.mapLayer.add(this.playerSprite);
      if (this.engine.hasBalloons) {
        for (int i = 0; i < this.engine.balloonCount; i++)
        {
          this.mapLayer.add(this.engine.balloons[i].sprite);
        }
      }
      this.mapTiles.visible = true;
      System.gc();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Each call reads the next image from the stream, so every repaint moves it forward.
   */
  public void drawReaderImage(Graphics g, ResourceReader reader) {
    try {
      g.drawImage(reader.readImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Repeats are handled as fresh presses, so holding a key keeps feeding the KeyMap.
   */
  public void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }

  /**
   * Records the raw code in lastKey before passing it to the KeyMap.
   */
  public void keyPressed(int keyCode) {
    this.lastKey = keyCode;
    this.inputHandler.pressOnly(keyCode);
  }

  public void keyReleased(int keyCode) {
    this.inputHandler.releaseKey(keyCode);
  }

  private void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, 96, 65);
  }

  /**
   * Positions the HUD buttons and icon and picks a hint page for the level node under the cursor.
   * btnMid sits at x 56 and btnRight at slotX + 40 = 36. The icon goes to iconX1 (8), or to iconX2
   * (64) when the engine is not compact. Any node not listed for the current state leaves frame -1
   * and empty text.
   */
  private void updateHint(int node)
  {
    int frame = -1;
    this.hintText = "";
    this.btnLeft.setPosition(0, 0);
    this.btnMid.setPosition(96 - this.buttonWidth, 0);
    this.btnRight.setPosition(this.slotX + this.buttonWidth, 0);
    this.iconSprite.setPosition(this.iconX1, 0);
    if (!this.engine.compact) {
      this.iconSprite.setPosition(this.iconX2, 0);
    }
    if (this.engine.state == 14)
    {
      // In state 14, nodes 1, 7, 13 and 19 each get two strings joined by the two-character
      // sequence \p, with button frames 1, 2, 3 and 0.
      if (node == 1) {
        frame = 1;
        this.hintText = (StringTable.strings[0] + "\\p" + StringTable.strings[1]);
      }
      if (node == 7) {
        frame = 2;
        this.hintText = (StringTable.strings[2] + "\\p" + StringTable.strings[3]);
      }
      if (node == 13) {
        frame = 3;
        this.hintText = (StringTable.strings[4] + "\\p" + StringTable.strings[5]);
      }
      if (node == 19) {
        frame = 0;
        this.hintText = (StringTable.strings[6] + "\\p" + StringTable.strings[7]);
      }
    }
    else if (this.engine.state == 17) {
      // In state 17, nodes 6, 12 and 18 each get a single string and frames 1 to 3.
      if (node == 6) {
        frame = 1;
        this.hintText = StringTable.strings[8];
      }
      if (node == 12) {
        frame = 2;
        this.hintText = StringTable.strings[9];
      }
      if (node == 18) {
        frame = 3;
        this.hintText = StringTable.strings[10];
      }
    }
    this.levelText.setText(this.hintText);
    this.btnLeft.frame = frame;
    this.btnMid.frame = frame;
  }

  /**
   * Runs on every state 2 paint. It opens its own reader on the splash file, so splashReader's
   * position is untouched. It skips four blocks to take the fifth image, then hands introText the
   * text, which ends with the sequence \i00, together with that image.
   */
  private void drawIntroText(Graphics g) {
    String mainText = StringTable.strings[11] + "\n" + StringTable.strings[12] + "\\i00";
    try {
      ResourceReader rr = ResourceReader.open("/singleimageres.dat");
      rr.skipBlocks(4);
      Image[] imgs = new Image[1];
      imgs[0] = rr.readImage();
      this.introText.setTextAndImages(mainText, imgs);
      rr.close();

      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets the clip to the w by h area first, so an earlier clip cannot limit the fill.
   */
  public void clipFill(Graphics g, int w, int h, int color) {
    g.setClip(0, 0, w, h);
    g.setColor(color);
    g.fillRect(0, 0, w, h);
  }

  /**
   * Draws wrapped text, optionally over a rounded panel, and leaves layoutEndY at the row below
   * the last line. Widths are capped at 96, and an x of -1 centres the box: a 60-pixel text gives
   * (96 - 60) >> 1 = 18. With charHeight 8 each line takes 10 pixels, so two lines make a panel 28
   * pixels high.
   */
  private void drawBox(BitmapFont f, Graphics g, int x, int y, boolean drawBackground, int txtCol, int bgCol, String text)
  {
    int textWidth = f.getStringWidth(text);
    int lineHeight = f.charHeight + 2;
    int maxBoxWidth = 96;

    if (textWidth > maxBoxWidth) {
      textWidth = maxBoxWidth;
    }
    if (x == -1)
      x = 96 - textWidth >> 1;
    String[] lines = f.wrapText(text, maxBoxWidth);
    int lineCount = lines.length;

    int pad = 4;
    int borderWidth = 2;
    int inset = pad - borderWidth;

    if (drawBackground)
    {
      // The black rect sits at (x, y) while the coloured one is drawn 4 pixels up and left, so the
      // black shows as a shadow at the lower right.
      g.setColor(0);
      g.fillRoundRect(x, y, textWidth + pad * 2, lineHeight * lineCount + pad * 2, 12, 12);

      if (bgCol == -1)
      {
        bgCol = 13209;
      }
      if (txtCol == -1)
      {
        txtCol = 16773365;
      }
      // bgCol fills the outer rect and txtCol fills a rect inset by 2, which leaves a 2-pixel
      // bgCol border around a txtCol panel; -1 for either picks the defaults above.
      g.setColor(bgCol);
      g.fillRoundRect(x - pad, y - pad, textWidth + pad * 2, lineHeight * lineCount + pad * 2, 12, 12);
      g.setColor(txtCol);

      g.fillRoundRect(x - inset, y - inset, textWidth + inset * 2, lineHeight * lineCount + inset * 2, 12, 12);
    }

    for (int j = 0; j < lines.length; j++)
    {
      g.setClip(0, 0, 96, 65);
      f.drawString(g, lines[j], x, y, Graphics.LEFT);
      y += lineHeight;
    }
    this.layoutEndY = y;
  }

  /**
   * Builds a new item array for the menu of the given state and stores it in menuItems. Any state
   * other than 7, 8, 12, 13 and 18 returns the previous array unchanged, or null before the first
   * call.
   */
  public String[] buildMenuItems(int topState)
  {
    if (topState == 7)
    {
      this.menuItems = new String[4];
      this.menuItems[0] = StringTable.strings[16];
      this.menuItems[1] = StringTable.strings[17];
      this.menuItems[2] = StringTable.strings[18];
      this.menuItems[3] = StringTable.strings[19];
    }
    else if (topState == 8)
    {
      this.menuItems = new String[5];
      this.menuItems[0] = StringTable.strings[22];

      this.menuItems[1] = StringTable.strings[30];
      this.menuItems[2] = StringTable.strings[17];
      this.menuItems[3] = StringTable.strings[18];
      this.menuItems[4] = StringTable.strings[19];
    }
    else if (topState == 12)
    {
      this.menuItems = new String[3];
      this.menuItems[0] = StringTable.strings[20];

      String soundItemText;

      // The sound label follows musicOn at the moment of the call.
      if (this.engine.musicOn)
      {
        soundItemText = StringTable.strings[34];
      } else {
        soundItemText = StringTable.strings[35];
      }
      this.menuItems[1] = soundItemText;
      this.menuItems[2] = StringTable.strings[21];
    }
    else if (topState == 13)
    {
      this.menuItems = new String[2];
      this.menuItems[0] = StringTable.strings[24];
      this.menuItems[1] = StringTable.strings[25];
    }
    else if (topState == 18)
    {
      this.menuItems = new String[2];
      this.menuItems[0] = StringTable.strings[24];
      this.menuItems[1] = StringTable.strings[25];
    }
    return this.menuItems;
  }

  /**
   * optionsMenu gets no items here; paint sets its title and items each time state 12 is drawn.
   */
  public void initMenus()
  {
    this.titleMenu = new ListMenu(this.listWidth, this.listHeight, this.fontRenderer);
    this.titleMenu.setTitleAndItems(StringTable.strings[40], buildMenuItems(7));
    this.levelMenu = new ListMenu(this.listWidth, this.listHeight, this.fontRenderer);
    this.levelMenu.setTitleAndItems(StringTable.strings[40], buildMenuItems(8));
    this.optionsMenu = new ListMenu(this.listWidth, this.listHeight, this.fontRenderer);

    this.confirmMenu = new ListMenu(this.listWidth, this.listHeight, this.fontRenderer);
    this.confirmMenu.setTitleAndItems(StringTable.strings[23], buildMenuItems(13));
    this.clearMenu = new ListMenu(this.listWidth, this.listHeight, this.fontRenderer);
    this.clearMenu.setTitleAndItems(StringTable.strings[39], buildMenuItems(18));
  }

  /**
   * Draws the screen for the current engine.state; any other state draws nothing beyond the
   * optional background clear. Exceptions are caught and printed.
   */
  public void paint(Graphics g) {
    if (this.engine == null) {
      return;
    }
    try
    {
      if (this.repaintNeeded) {
        fillBackground(g, 15792383);
        this.repaintNeeded = false;
      }
      // States 0 and 1 share the same splash stream.
      if (this.engine.state == 0) {
        drawReaderImage(g, this.splashReader);
      } else if (this.engine.state == 1) {
        drawReaderImage(g, this.splashReader);
      } else if (this.engine.state == 2) {
        fillBackground(g, 13421823);
        drawIntroText(g);
        this.introText.drawPage(g, 10, 10);
      } else if (this.engine.state == 7) {
        this.titleMenu.paint(g);
      } else if (this.engine.state == 8) {
        this.levelMenu.paint(g);
      } else if (this.engine.state == 12) {
        // Rebuilding the menu on every paint makes a sound toggle show on the next frame.
        this.optionsMenu.setTitleAndItems(StringTable.strings[17], buildMenuItems(12));
        this.optionsMenu.paint(g);
      } else if (this.engine.state == 13) {
        this.confirmMenu.paint(g);
      } else if (this.engine.state == 18) {
        this.clearMenu.paint(g);
      } else if (this.engine.state == 15) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);

        g.drawImage(this.introImage, 5, 0, Graphics.TOP | Graphics.LEFT);
        // The icon sits at the bottom left, 65 - 24 = 41 pixels down.
        this.iconSprite.setPosition(0, 65 - this.iconSize);
        this.frontLayer.draw(g, 0, 0);
      } else if ((this.engine.state == 14) || (this.engine.state == 17)) {
        // The hint follows whichever level node is under the cursor on each frame.
        updateHint(this.engine.levelAt(this.engine.cursorX, this.engine.cursorY));
        clipFill(g, 96, 65, 13421823);

        this.levelText.drawPage(g, this.textX, this.panelGap);
        this.hudLayer.draw(g, 0, 0);
      } else if (this.engine.state == 4) {
        // pickNextLevel moves the cursor on. A first play gives 1. A changed level continues from
        // maxLevel + 1. Otherwise it is currentLevel + 1, and after 24 it wraps to 1.
        if (this.pickNextLevel) {
          if (this.engine.maxLevel < 1)
          {
            this.engine.setLevel(1);
          }
          else {
            int level = -1;
            if (this.engine.levelChanged) {
              level = this.engine.maxLevel;
              this.engine.levelChanged = false;
            } else {
              level = this.engine.currentLevel;
            }
            if (level < 24) {
              this.engine.setLevel(level + 1);
            }
            else {
              this.engine.setLevel(1);
            }
          }
          // Cursor cells are 8 pixels, so cursor (5, 3) puts the dot at (40, 24) before the brain
          // view is recentred.
          this.dotAnim.sprite.setPosition(this.engine.cursorX << 3, this.engine.cursorY << 3);
          updateCameraFromCursor();
          this.pickNextLevel = false;
        }
        // Places the dot once, even if pickNextLevel was never set.
        if (!this.dotPlaced) {
          this.dotAnim.sprite.setPosition(this.engine.cursorX << 3, this.engine.cursorY << 3);
          this.dotPlaced = true;
        }
        // The brain map is drawn shifted by the negated cursor camera offset.
        this.brainLayer.draw(g, -this.cursorCamX, -this.cursorCamY);
        int node = this.engine.levelAt(this.engine.cursorX, this.engine.cursorY);

        String boxText = "";

        // The box shows one string when the engine reports completion. When the timer is stopped
        // and hasTime(node) holds, it shows string 31 with %engine.levelTime[node]% replaced by
        // levelTimes[node]. Otherwise it shows another string.
        if (this.engine.isComplete())
        {
          boxText = StringTable.strings[27];
        }
        else if ((!this.engine.timerRunning) && (this.engine.hasTime(node)))
        {
          boxText = StringTable.lookup(31, new String[] { "engine.levelTime[node]", "" + this.engine.levelTimes[node] });
        }
        else {
          boxText = StringTable.strings[28];
        }
        // No box is drawn at y 50 when node is -1.
        if (node != -1)
        {
          drawBox(this.fontRenderer, g, this.textX, 50, true, -1, -1, StringTable.strings[29] + node + boxText);
        }
      }
      else if ((this.engine.state == 3) || (this.engine.state == 5)) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);

        // Both the tile offset and the layer shift come from camX and camY.
        this.mapTiles.setOffset(this.camX, this.camY);
        this.mapLayer.draw(g, -this.camX, -this.camY);

        if ((this.engine.state == 5) && (this.showDuration)) {
          // A centred box at y 32, with %duration% replaced by elapsedSecs.
          drawBox(this.fontRenderer, g, -1, 32, true, 16773365, 13369344, StringTable.lookup(13, new String[] { "duration", "" + this.engine.elapsedSecs }));

          this.durationShown = true;
        }
      }
      else if (this.engine.state == 16) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);

        g.drawImage(this.introImage, 5, 0, Graphics.TOP | Graphics.LEFT);

        // The banner layer is drawn at bannerY, so these positions are relative to the banner
        // strip.
        this.bannerSprite.setPosition(this.titleX, 0);
        this.playerAnim.sprite.setPosition(this.avatarX, this.avatarY);

        if (!this.engine.showResults)
        {
          // A failed level hides the avatar; otherwise both the avatar and the banner are shown.
          if (this.engine.levelFailed) {
            this.playerAnim.sprite.visible = false;
          }
          else {
            this.playerAnim.sprite.visible = true;
            this.bannerSprite.visible = true;
          }

          g.setColor(13421823);
          g.fillRect(0, this.bannerY, 96, this.bannerH);
          this.bannerLayer.draw(g, 0, this.bannerY);
        }
        else
        {
          g.setColor(13421823);
          g.fillRect(0, this.bannerY, 96, this.bannerH);
          // Shows elapsedSecs through string 38 when there is no best time, otherwise the best
          // time for currentLevel through string 32.
          if (!this.engine.hasBest)
          {
            drawBox(this.fontRenderer, g, -1, this.bannerY + 5, false, -1, -1, StringTable.lookup(38, new String[] { "engine.totalSecs", "" + this.engine.elapsedSecs }));
          }
          else
          {
            drawBox(this.fontRenderer, g, -1, this.bannerY + 5, false, -1, -1, StringTable.lookup(32, new String[] { "engine.getBestTime(engine.currentLevel)", "" + this.engine.getBestTime(this.engine.currentLevel) }));
          }

        }

        drawBox(this.fontRenderer, g, -1, 50, true, -1, -1, StringTable.strings[33]);

        // maxLevel is raised to currentLevel every time this screen is painted, and state 4 later
        // reads it to pick the next level.
        if (this.engine.maxLevel < this.engine.currentLevel)
        {
          this.engine.maxLevel = this.engine.currentLevel;
        }

      }
      else if (this.engine.state == 11) {
        // The scene image is read once, from the sixth block of the splash file, and stored in
        // introImage in place of intro_scene.png.
        if (!this.sceneLoaded) {
          ResourceReader resourceReader = ResourceReader.open("/singleimageres.dat");
          resourceReader.skipBlocks(5);
          this.introImage = resourceReader.readImage();
          this.sceneLoaded = true;
          resourceReader.close();
        }
        if (!this.engine.showingTutorial) {
          g.setColor(0);
          g.fillRect(0, 0, 96, 65);
          g.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          this.spriteLayer.draw(g, 0, 0);
          // The position is set after spriteLayer is drawn, so the sprite shows at the new grid
          // position on the next paint.
          this.playerAnim.sprite.setPosition(this.engine.player.gridX, this.engine.player.gridY);
          this.playerAnim.sprite.visible = true;
        } else if (!this.tutorialShown) {
          drawBox(this.fontRenderer, g, -1, 30, true, -1, -1, StringTable.strings[36]);

          this.tutorialShown = true;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Centres the 96 by 65 view on a point 4 past the player's tile coordinates, then clamps it. A
   * getTileX of 100 gives 56, while 20 gives -24 and is clamped to 0; the maximum is 64.
   */
  public void updateCameraFromPlayer() {
    this.camX = (this.engine.player.getTileX() + 4 - 48);
    this.camY = (this.engine.player.getTileY() + 4 - 32);
    this.camX = (this.camX < 0 ? 0 : this.camX > this.maxCamX ? this.maxCamX : this.camX);
    this.camY = (this.camY < 0 ? 0 : this.camY > this.maxCamY ? this.maxCamY : this.camY);
  }

  /**
   * Uses the same centring for the cursor with 8-pixel cells: cursorX 10 gives 80 + 8 - 48 = 40,
   * and cursorX 19 gives 112, which is clamped to 64. Needs brainTiles, so initBrain must have run
   * first.
   */
  public void updateCameraFromCursor() {
    this.cursorCamX = ((this.engine.cursorX << 3) + 8 - 48);
    this.cursorCamY = ((this.engine.cursorY << 3) + 8 - 32);

    this.cursorCamX = (this.cursorCamX < 0 ? 0 : this.cursorCamX > this.maxCamX ? this.maxCamX : this.cursorCamX);
    this.cursorCamY = (this.cursorCamY < 0 ? 0 : this.cursorCamY > this.maxCamY ? this.maxCamY : this.cursorCamY);

    this.brainTiles.setOffset(this.cursorCamX, this.cursorCamY);
  }

  /**
   * When the canvas is hidden mid-level (state 3), the engine moves to state 8, so the level menu
   * is painted before the engine pauses.
   */
  public void hideNotify() {
    if (this.engine.state == 3) {
      this.engine.state = 8;
    }
    repaint();
    serviceRepaints();
    this.engine.pause();
  }

  public void showNotify()
  {
    // Starts the engine through the MIDlet if it reports ready.
    this.midlet.startGameIfReady();
    repaint();
    // The host makes this canvas current only after showNotify returns; until then serviceRepaints
    // throws on its event thread.
    if (isShown()) {
      serviceRepaints();
    }
  }
}
