/*
 * Runs a grid game in which the player's unit and computer-driven units move cell by cell, each
 * dragging a trail of fixed length, and a unit that enters a wall, a trail or another head
 * explodes unless ghost form lets it pass. resetLevel builds the occupant lists, unit rows, trails
 * and items from Config.levelData, and gameLoop then adds 50 ms of game time per call and calls
 * updateUnits. updateUnits moves each unit by sub-pixel offsets, picks turns at cell centres
 * through chooseDirection and assignShape, and at cell edges claims the next cell, settles
 * collisions and items, and shifts the trail with moveTrail. handleKeyPress queues the player's
 * turns and speed changes and moves the integer state between level select, play, results and end
 * screens, and render draws whichever screen that state selects. These methods all share the
 * instance's parallel arrays indexed by unit number, and unit 0 is treated as the player
 * throughout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas {
   /**
    * Set by the constructor so other code can reach the running screen; a second construction
    * replaces it.
    */
   static GameScreen instance;
   Image spareImage = null;
   Image cacheImageA = null;
   Image cacheImageB = null;
   Image cacheImageC = null;
   Image cacheImageD = null;
   Image cacheImageE = null;
   Image cacheImageF = null;
   Image cacheImageG = null;
   Image cacheImageH = null;
   /**
    * Static, so one flag covers every instance. While it is set, render draws nothing and gameLoop
    * stops the music. The pause key and pauseGame set it, and the two paths back to the menu clear
    * it.
    */
   static boolean paused;
   /**
    * Whether the remaining-time bonus of the results screen (state 6) has been paid. gameLoop pays
    * it in steps until the flag is set, and the first fire press pays the rest at once.
    */
   boolean bonusTaken = false;
   GameImage baseTile;
   GameImage background;
   /**
    * Indexed [axis][variant]: [0] holds the horizontal trail images and [1] the vertical ones.
    * drawPathSegment picks the variant from the trail entry's sprite set, and drawHeadStub picks
    * it by whether the unit is the player.
    */
   GameImage[][] trailTiles;
   /**
    * Indexed [sprite set][direction]. extendedCycleTiles, with the same layout, replaces it once a
    * unit has taken a 91 item.
    */
   GameImage[][] cycleTiles;
   GameImage[][] extendedCycleTiles;
   GameImage consoleImage;
   GameImage speedBar;
   GameImage itemIcon;
   GameImage[][] explosionTiles;
   GameImage[][][] ghostFrames;
   /**
    * Counts played frames. drawUnits uses frameTick % 4 to switch ghost frames every two frames.
    */
   int frameTick = 0;
   int pendingIndex;
   /**
    * -1 while a unit moves normally. A count from 0 to 9 runs the explosion, after which
    * advanceExplosion removes the unit.
    */
   int[] explosionStep;
   /**
    * Wrapped stage text shown in state 7. It is null once the level starts.
    */
   String[] messageLines = null;
   final int initialCount;
   /**
    * Per-cell occupant lists, indexed [x][y]. Entry 0 decides what a cell is: 999 is the border
    * wall, -1 is empty, 101 is an item, and any other value is the index of a unit whose head or
    * trail covers the cell. A list grows past one entry only when a unit in ghost form shares a
    * cell. addOccupant puts the newest unit first, so entry 0 stays a unit index.
    */
   int[][][] cellOccupants;
   /**
    * Trail per unit, newest entry first: [0] sprite set, [1] column, [2] row, [3] shape key from
    * assignShape or -1 for none. Entry 0 mirrors the head and unused entries hold -1. The
    * length is units[u][4], doubled once by the 91 item.
    */
   int[][][] pathSegments;
   int[][][] tempGrid;
   int[] initialMoves;
   /**
    * Screen state: -1 before loadAssets, 0 level select, 1 play, 2 level cleared, 3 life lost, 4
    * game over, 5 last level finished, 6 time-bonus results, 7 stage message. handleKeyPress and
    * gameLoop move between these states, and render draws by them.
    */
   int state;
   /**
    * Row of Config.levelTable for the current level. It is set when a stage message is shown and
    * read by drawStage.
    */
   int levelIndex;
   /**
    * One row per unit copied from level data: [0] sprite set, or -1 once removed, [1] direction
    * from the data, [2] column, [3] row, [4] trail length, [5] turn chance out of 10 (for unit 0,
    * the level time in seconds), [6] speed level in use.
    */
   int[][] units;
   /**
    * One row per item, taken from the level-data rows after the units: [1] kind (91, 92 or 93, set
    * to 90 once collected), [2] column, [3] row.
    */
   int[][] items;
   /**
    * The player's queued direction. chooseDirection copies it into unitMoves[0] each time the
    * player is at a cell centre.
    */
   int pendingDirection;
   /**
    * Shape key worked out by assignShape at a cell centre. It is written into trail entry 0 when
    * the unit leaves that cell.
    */
   int[] shapeKeys;
   int[] previousMoves;
   /**
    * The current direction. previousMoves holds the one used through the previous cell, and corner
    * shapes come from the pair.
    */
   int[] unitMoves;
   /**
    * Offset of each unit from its cell centre, [0] horizontal and [1] vertical, kept between
    * -halfTileWidth * 12 and +halfTileWidth * 12 on both axes. A unit sits at its cell centre when
    * the offset on its moving axis is 0.
    */
   int[][] unitOffsets;
   /**
    * Speed level requested for each unit, an index into speedTable. The player's keys change it,
    * and it is copied into units[u][6] only at cell centres and cell edges, so a change takes
    * effect there.
    */
   int[] unitSpeedLevel;
   /**
    * Offset added per frame for each speed level. For example, speed 24 with 10-pixel tiles gives
    * 12, which is one pixel per frame.
    */
   int[] speedTable;
   /**
    * Lives left besides those earned from score. The HUD and the life-lost check both add score /
    * Config.pointsPerLife to it.
    */
   int lives;
   /**
    * Number of non-player units still present after the last updateUnits; gameLoop ends the level
    * when it reaches 0.
    */
   int activeUnits;
   int score;
   long lastTick;
   /**
    * Game clock in ms, raised by 50 per played frame. Ghost timing and the level timer are
    * measured on it, so the two intro holds do not count.
    */
   long gameTime;
   /**
    * Elapsed ms of the level; the HUD shows timeLimit - levelTimer. On the results screen it is
    * stepped up to timeLimit to pay out the time bonus.
    */
   long levelTimer;
   int level;
   int highestLevel;
   /**
    * Whether a unit has taken the 91 item. Its trail then has twice units[u][4] entries and it is
    * drawn with extendedCycleTiles.
    */
   boolean[] extended;
   /**
    * Burst state per item: [0] is 1 while active, [1] is the unit that fired it and is spared, [2]
    * and [3] are the column and row of the cross centre, and [4] is an index into
    * Config.glowLengths that sets the cross width.
    */
   int[][] itemEffects;
   /**
    * Ghost form flag per unit. A ghosted unit may enter an occupied cell that is not part of the
    * border.
    */
   boolean[] ghosted;
   /**
    * gameTime at which each unit's ghost form began.
    */
   long[] ghostStart;
   /**
    * Level time in ms. For example, 90 in unit 0's field 5 gives 90000, and the HUD starts at
    * 90:00.
    */
   long timeLimit;
   /**
    * Wall-clock time of the last pause key press.
    */
   static long pauseStart;
   long pausedTime;
   /**
    * Ghost charges the player holds from 93 items. Each fire press in play spends one.
    */
   int ghostCharges;
   /**
    * Indices of the 92 items the player holds, oldest first, or null when none are held.
    * fireStoredBurst fires entry 0.
    */
   int[] storedBursts;
   /**
    * 0 and 1 are the two half-second intro messages of a level and 2 is play. The direction keys
    * do nothing until 2.
    */
   int introPhase;
   /**
    * Whether a non-player unit has already chosen its turn for the current cell. It is cleared at
    * each cell edge and set by chooseDirection.
    */
   boolean[] decided;
   GameGraphics graphics;

   /**
    * Leaves state at -1 until loadAssets runs; handleKeyPress ignores every key in that state.
    */
   public GameScreen() {
      this.initialCount = 2;
      this.state = -1;
      this.pendingDirection = -1;
      this.lives = 2;
      this.activeUnits = -1;
      this.score = 0;
      this.introPhase = 0;
      instance = this;
   }

   /**
    * Switches to the mirrored 15 x 13 layout when the screen is less than four tiles taller than
    * it is wide. For example, 176 x 208 with 10-pixel tiles gives 32 < 40. It reads
    * Config.tileWidth, so it must run after the base tile sets it; otherwise Config keeps its own
    * sizes.
    */
   public void configureScreen() {
      if(Platform.getHeight() - Platform.getWidth() < 4 * Config.tileWidth) {
         Config.mirrored = true;
         Config.cols = 15;
         Config.rows = 13;
         Config.footerOffset = 0;
         // Very short screens also get footerOffset -5. The HUD places items at height -
         // footerOffset, so this moves them 5 pixels lower.
         if(Platform.getHeight() < 130) {
            Config.footerOffset = -5;
         }
      }

   }

   /**
    * Loads every sprite, then takes the tile size from base.png, picks the layout and allocates
    * cellOccupants at Config.cols x Config.rows. The order matters: configureScreen reads
    * tileWidth and may change cols and rows, so the grid is allocated only afterwards. It leaves
    * state 0, level select at level 1, and returns true.
    */
   public boolean loadAssets() {
      GameEngine.instance.loadSettings(0);
      this.baseTile = Platform.loadImage(0, "/base.png");
      this.consoleImage = Platform.loadImage(0, "/console.png");
      this.speedBar = Platform.loadImage(0, "/speed.png");
      this.itemIcon = Platform.loadImage(0, "/i_p.png");
      this.trailTiles = new GameImage[2][2];
      this.trailTiles[0][0] = Platform.loadImage(0, "/0.png");
      this.trailTiles[0][1] = Platform.loadImage(0, "/1.png");
      this.trailTiles[1][0] = Platform.loadImage(0, "/2.png");
      this.trailTiles[1][1] = Platform.loadImage(0, "/3.png");
      this.cycleTiles = new GameImage[2][4];
      this.extendedCycleTiles = new GameImage[2][4];

      // Kind 0 loads the p and lp files and kind 1 the e and le files. units[u][0] selects the
      // kind and unitMoves selects the direction.
      for(int kind = 0; kind < 2; ++kind) {
         for(int dir = 0; dir < 4; ++dir) {
            if(kind == 0) {
               this.cycleTiles[kind][dir] = Platform.loadImage(0, "/p" + dir + ".png");
               this.extendedCycleTiles[kind][dir] = Platform.loadImage(0, "/lp" + dir + ".png");
            } else {
               this.cycleTiles[kind][dir] = Platform.loadImage(0, "/e" + dir + ".png");
               this.extendedCycleTiles[kind][dir] = Platform.loadImage(0, "/le" + dir + ".png");
            }
         }
      }

      // Indexed [sprite set][direction][blink frame].
      this.ghostFrames = new GameImage[2][4][2];
      this.ghostFrames[0][0][0] = Platform.loadImage(0, "/ghost000.png");
      this.ghostFrames[0][0][1] = Platform.loadImage(0, "/ghost001.png");
      this.ghostFrames[0][1][0] = Platform.loadImage(0, "/ghost010.png");
      this.ghostFrames[0][1][1] = Platform.loadImage(0, "/ghost011.png");
      this.ghostFrames[0][2][0] = Platform.loadImage(0, "/ghost020.png");
      this.ghostFrames[0][2][1] = Platform.loadImage(0, "/ghost021.png");
      this.ghostFrames[0][3][0] = Platform.loadImage(0, "/ghost030.png");
      this.ghostFrames[0][3][1] = Platform.loadImage(0, "/ghost031.png");
      this.ghostFrames[1][0][0] = Platform.loadImage(0, "/ghost100.png");
      this.ghostFrames[1][0][1] = Platform.loadImage(0, "/ghost101.png");
      this.ghostFrames[1][1][0] = Platform.loadImage(0, "/ghost110.png");
      this.ghostFrames[1][1][1] = Platform.loadImage(0, "/ghost111.png");
      this.ghostFrames[1][2][0] = Platform.loadImage(0, "/ghost120.png");
      this.ghostFrames[1][2][1] = Platform.loadImage(0, "/ghost121.png");
      this.ghostFrames[1][3][0] = Platform.loadImage(0, "/ghost130.png");
      this.ghostFrames[1][3][1] = Platform.loadImage(0, "/ghost131.png");
      // Row 0 is used for the player's explosion and row 1 for every other unit. drawUnits picks
      // the column as explosionStep / 2.
      this.explosionTiles = new GameImage[2][5];
      this.explosionTiles[0][0] = Platform.loadImage(0, "/b1.png");
      this.explosionTiles[0][1] = Platform.loadImage(0, "/b2.png");
      this.explosionTiles[0][2] = Platform.loadImage(0, "/b3.png");
      this.explosionTiles[0][3] = Platform.loadImage(0, "/b4.png");
      this.explosionTiles[0][4] = Platform.loadImage(0, "/b5.png");
      this.explosionTiles[1][0] = Platform.loadImage(0, "/r1.png");
      this.explosionTiles[1][1] = Platform.loadImage(0, "/r2.png");
      this.explosionTiles[1][2] = Platform.loadImage(0, "/r3.png");
      this.explosionTiles[1][3] = Platform.loadImage(0, "/r4.png");
      this.explosionTiles[1][4] = Platform.loadImage(0, "/r5.png");
      // All board geometry scales with the base image, since every tile size is read from it.
      Config.tileWidth = this.baseTile.getWidth();
      Config.tileHeight = this.baseTile.getHeight();
      Config.halfTileWidth = Config.tileWidth >> 1;
      Config.halfTileHeight = Config.tileHeight >> 1;
      this.configureScreen();
      // Each cell starts as a one-entry list; resetLevel refills the grid for each level.
      this.cellOccupants = new int[Config.cols][Config.rows][1];
      this.state = 0;
      this.lives = 2;
      this.score = 0;
      this.level = 1;
      return true;
   }

   /**
    * Builds a fresh level from Config.levelData[level - 1]: walls and empty cells, unit rows,
    * items, movement state, trails and speeds. It then enters play (state 1) at introPhase 0.
    * Level data must list every unit before any item, because units are read from rows 0 to
    * unitCount - 1 and items from the rows after. Items are marked 101 before the units are
    * placed, so a unit that starts on an item cell overwrites the mark.
    */
   public void resetLevel() {
      this.introPhase = 0;
      this.levelTimer = 0L;
      this.bonusTaken = false;
      this.background = null;
      // Five backgrounds repeat. For example, level 7 uses background2.png, since (7 - 1) % 5 + 1
      // = 2.
      this.background = Platform.loadImage(0, "/background" + ((this.level - 1) % 5 + 1) + ".png");
      int unitCount = 0;
      this.tempGrid = null;
      this.ghostCharges = 0;
      this.storedBursts = null;

      // every cell becomes a one-entry list again: border cells are walls (999), inner cells empty (-1)
      for(int x = 0; x < Config.cols; ++x) {
         for(int y = 0; y < Config.rows; ++y) {
            this.cellOccupants[x][y] = new int[1];
            if(x == 0 || y == 0 || x == Config.cols - 1 || y == Config.rows - 1) {
               this.cellOccupants[x][y][0] = 999;
            } else {
               this.cellOccupants[x][y][0] = -1;
            }
         }
      }

      int index;
      // Counts units as the rows whose field 0 is not 101.
      for(index = 0; index < Config.levelData[this.level - 1].length; ++index) {
         if(Config.levelData[this.level - 1][index][0] != 101) {
            ++unitCount;
         }
      }

      this.units = null;
      // Every unit row takes the width of row 0.
      this.units = new int[unitCount][Config.levelData[this.level - 1][0].length];
      this.ghosted = null;
      this.ghosted = new boolean[unitCount];
      this.ghostStart = new long[unitCount];
      this.decided = new boolean[unitCount];

      // decided starts true, so each unit keeps its level-data direction through its first cell
      // and first rolls only after its first cell edge clears the flag.
      for(index = 0; index < unitCount; ++index) {
         this.ghosted[index] = false;
         this.decided[index] = true;
         this.ghostStart[index] = 0L;

         for(int field = 0; field < Config.levelData[this.level - 1][index].length; ++field) {
            if(Config.mirrored) {
               // mirrored layout swaps the axes of directions and coordinates
               switch(field) {
               case 1:
                  // Direction 0 swaps with 1 and 2 with 3, so right becomes down and left becomes
                  // up, matching the swap of column and row below.
                  switch(Config.levelData[this.level - 1][index][field]) {
                  case 0:
                     this.units[index][field] = 1;
                     break;
                  case 1:
                     this.units[index][field] = 0;
                     break;
                  case 2:
                     this.units[index][field] = 3;
                     break;
                  case 3:
                     this.units[index][field] = 2;
                  }
                  break;
               case 2:
                  this.units[index][field] = Config.levelData[this.level - 1][index][3];
                  break;
               case 3:
                  this.units[index][field] = Config.levelData[this.level - 1][index][2];
                  break;
               default:
                  this.units[index][field] = Config.levelData[this.level - 1][index][field];
               }
            } else {
               this.units[index][field] = Config.levelData[this.level - 1][index][field];
            }
         }
      }

      // Only unit 0's field 5 is read as time; for the other units the same field is the turn
      // chance that chooseDirection reads.
      this.timeLimit = 1000 * this.units[0][5];
      this.pausedTime = 0L;
      this.items = null;
      this.itemEffects = null;
      // Rows after the units are items. Each gets an idle effect, step -1 and no owner, and marks
      // its cell 101. Item rows take the width of the first item row.
      if(Config.levelData[this.level - 1].length > unitCount) {
         this.items = new int[Config.levelData[this.level - 1].length - unitCount][Config.levelData[this.level - 1][unitCount].length];
         this.itemEffects = new int[Config.levelData[this.level - 1].length - unitCount][5];

         for(index = unitCount; index < Config.levelData[this.level - 1].length; ++index) {
            this.itemEffects[index - unitCount][0] = 0;
            this.itemEffects[index - unitCount][1] = -1;
            this.itemEffects[index - unitCount][2] = -1;
            this.itemEffects[index - unitCount][3] = -1;
            this.itemEffects[index - unitCount][4] = -1;

            for(int field = 0; field < Config.levelData[this.level - 1][unitCount].length; ++field) {
               if(Config.mirrored) {
                  if(field == 2) {
                     this.items[index - unitCount][field] = Config.levelData[this.level - 1][index][3];
                  } else if(field == 3) {
                     this.items[index - unitCount][field] = Config.levelData[this.level - 1][index][2];
                  } else {
                     this.items[index - unitCount][field] = Config.levelData[this.level - 1][index][field];
                  }
               } else {
                  this.items[index - unitCount][field] = Config.levelData[this.level - 1][index][field];
               }
            }

            // The 101 mark makes chooseDirection count the cell as free and makes updateUnits
            // collect the item there.
            this.cellOccupants[this.items[index - unitCount][2]][this.items[index - unitCount][3]][0] = 101;
         }
      }

      this.shapeKeys = null;
      this.shapeKeys = new int[this.units.length];
      this.explosionStep = null;
      this.explosionStep = new int[this.units.length];
      this.previousMoves = new int[this.units.length];
      this.unitMoves = new int[this.units.length];

      // Each unit starts with its previous and current direction equal to its data direction and
      // claims its start cell.
      for(index = 0; index < this.units.length; ++index) {
         this.explosionStep[index] = -1;
         this.previousMoves[index] = this.units[index][1];
         this.unitMoves[index] = this.units[index][1];
         this.cellOccupants[this.units[index][2]][this.units[index][3]][0] = index;
      }

      this.pathSegments = null;
      this.pathSegments = new int[unitCount][][];
      this.extended = null;
      this.extended = new boolean[unitCount];
      this.unitOffsets = null;
      this.unitOffsets = new int[unitCount][2];
      this.unitSpeedLevel = new int[unitCount];

      // Each trail starts with only entry 0, the head, filled. The other entries fill one per cell
      // crossed until the oldest starts dropping off.
      for(index = 0; index < unitCount; ++index) {
         this.unitSpeedLevel[index] = this.units[index][6];
         this.unitOffsets[index][0] = 0;
         this.unitOffsets[index][1] = 0;
         this.extended[index] = false;
         int segmentCount = this.units[index][4];
         this.pathSegments[index] = new int[segmentCount][4];

         for(int segment = 0; segment < segmentCount; ++segment) {
            if(segment == 0) {
               this.pathSegments[index][segment][0] = this.units[index][0];
               this.pathSegments[index][segment][1] = this.units[index][2];
               this.pathSegments[index][segment][2] = this.units[index][3];
               this.pathSegments[index][segment][3] = -1;
            } else {
               this.pathSegments[index][segment][0] = -1;
               this.pathSegments[index][segment][1] = -1;
               this.pathSegments[index][segment][2] = -1;
               this.pathSegments[index][segment][3] = -1;
            }
         }
      }

      this.initialMoves = null;
      this.initialMoves = new int[this.units.length];

      for(index = 0; index < this.initialMoves.length; ++index) {
         this.initialMoves[index] = this.units[index][1];
      }

      this.speedTable = null;
      this.speedTable = new int[Config.speeds.length];

      // Integer scaling by tile width over 20 truncates. For example, 15 * 10 / 20 gives 7.
      for(index = 0; index < Config.speeds.length; ++index) {
         this.speedTable[index] = Config.speeds[index] * this.baseTile.getWidth() / 20;
      }

      // The player's queue starts on the player's own direction, so the first cell centre keeps
      // it.
      this.pendingDirection = this.initialMoves[0];
      this.state = 1;
      this.pendingIndex = -1;
      this.gameTime = 0L;
      this.lastTick = 0L;

      // Reloads high scores from settings slots 1 onward, one slot per entry.
      for(index = 0; index < GameEngine.highScores.length; ++index) {
         GameEngine.instance.loadSettings(1 + index);
      }

   }

   /**
    * Inserts newScore into GameEngine.highScores, which is kept in descending order, when it beats
    * entry 4, the fifth; the last entry drops off. A score equal to an existing one goes above it.
    * Example: [500, 400, 300, 200, 100] with 350 gives [500, 400, 350, 300, 200].
    */
   public void insertHighScore(int newScore) {
      if(newScore > GameEngine.highScores[4]) {
         int[] ranked = new int[GameEngine.highScores.length];
         int insertAt = 0;

         int i;
         // Entries strictly above newScore keep their places, and insertAt ends one past the last
         // of them, which is 2 in the example.
         for(i = 0; i < GameEngine.highScores.length; ++i) {
            if(GameEngine.highScores[i] > newScore) {
               ranked[i] = GameEngine.highScores[i];
               insertAt = i + 1;
            }
         }

         // Filled from the bottom: each slot below insertAt takes the old entry one above it, and
         // slot insertAt takes newScore.
         for(i = GameEngine.highScores.length - 1; i >= insertAt; --i) {
            if(i == insertAt) {
               ranked[i] = newScore;
            } else {
               ranked[i] = GameEngine.highScores[i - 1];
            }
         }

         GameEngine.highScores = ranked;
      }

   }

   /**
    * Maps key codes to actions by state. In play, once the intro is over, a direction key along
    * the current axis changes speed. The key for the opposite direction lowers unitSpeedLevel[0],
    * not below 0, and the key for the current direction raises it, up to the last speedTable
    * level. A key across the axis queues a turn in pendingDirection, unless a turn the opposite
    * way is already queued.
    */
   public void handleKeyPress(int key) {
      if(this.state != -1) {
         switch(key) {
         case 3:
         case 17:
            // On level select this key steps the level down, wrapping from 1 to Config.maxLevel,
            // which gameLoop raises as levels are cleared.
            if(this.state == 0) {
               if(this.level > 1) {
                  --this.level;
               } else {
                  this.level = Config.maxLevel;
               }

               return;
            }

            if(this.state == 1 && this.introPhase > 1) {
               // Braking also resets the queue to the current direction, which cancels any turn
               // already queued.
               if(this.unitMoves[0] == 1) {
                  this.pendingDirection = 1;
                  if(this.unitSpeedLevel[0] > 0) {
                     --this.unitSpeedLevel[0];
                  }
               } else if(this.unitMoves[0] == 3) {
                  if(this.unitSpeedLevel[0] < this.speedTable.length - 1) {
                     ++this.unitSpeedLevel[0];
                  }
               } else if(this.pendingDirection != 1 && this.unitMoves[0] != 1) {
                  this.pendingDirection = 3;
               }
            }
            break;
         // Same scheme for direction 2: moving right brakes, moving left speeds up, and any other
         // direction queues a left turn.
         case 5:
         case 19:
            if(this.state == 1 && this.introPhase > 1) {
               if(this.unitMoves[0] == 0) {
                  this.pendingDirection = 0;
                  if(this.unitSpeedLevel[0] > 0) {
                     --this.unitSpeedLevel[0];
                  }
               } else if(this.unitMoves[0] == 2) {
                  if(this.unitSpeedLevel[0] < this.speedTable.length - 1) {
                     ++this.unitSpeedLevel[0];
                  }
               } else if(this.pendingDirection != 0 && this.unitMoves[0] != 0) {
                  this.pendingDirection = 2;
               }
            }
            break;
         case 6:
         case 16:
            // Fire or confirm steps through the screens. The checks below run one after another,
            // so a state set here is seen again by later checks in the same press. After
            // resetLevel the state is 1, but ghostCharges and storedBursts were just cleared, so
            // the state 1 block does nothing.
            if(this.state == 0 || this.state == 6 || this.state == 5 || this.state == 3 || this.state == 4) {
               // After game over or the final level, the score goes into the table, every slot is
               // saved, and the session resets to level 1 before returning to the menu.
               if(this.state == 4 || this.state == 5) {
                  this.insertHighScore(this.score);

                  for(int i = 0; i < GameEngine.highScores.length; ++i) {
                     GameEngine.instance.saveSettings(1 + i);
                  }

                  this.lives = 2;
                  this.score = 0;
                  this.level = 1;
                  GameEngine.instance.showForm(GameEngine.gameMenu);
                  paused = false;
                  GameEngine.instance.startSplash();
                  return;
               }

               if(this.state == 3) {
                  // Losing a life: the score-earned lives are added back, and a negative total
                  // means game over. Example: lives 0 and score 900 with pointsPerLife 1000 gives
                  // -1 + 0 < 0, so state 4. Otherwise the same level restarts below.
                  --this.lives;
                  if(this.lives + this.score / Config.pointsPerLife < 0) {
                     this.state = 4;
                     return;
                  }
               }

               if(this.state == 6) {
                  // The first press pays the rest of the time bonus at 10 points per whole second
                  // left; for example, 12700 ms left adds 120. The second press moves to the next
                  // level.
                  if(!this.bonusTaken) {
                     this.bonusTaken = true;
                     this.score = (int)(this.score + (this.timeLimit - this.levelTimer) / 1000L * 10L);
                     this.levelTimer = this.timeLimit;
                     return;
                  }

                  // Every new level starts with lives back at 2, besides those earned from score.
                  this.lives = 2;
                  ++this.level;
                  if(this.level > Config.levelData.length) {
                     this.state = 5;
                     return;
                  }
               }

               // In the demo, reaching Config.demoLevelLimit shows the demo end form; the code
               // below still prepares the level.
               if(GameEngine.demoEnabled && this.level >= Config.demoLevelLimit) {
                  GameEngine.state = 2;
                  GameEngine.instance.showForm(MainMenu.mainMenu.buildDemoEndScreen());
               }

               // A level listed in Config.levelTable first shows a stage message (state 7) with
               // its wrapped text and background. The next fire press then starts the level.
               for(int i = 0; i < Config.levelTable.length; ++i) {
                  if(this.level == Config.levelTable[i][0]) {
                     this.levelIndex = i;
                     this.state = 7;
                     this.messageLines = Form.wrapText(MainMenu.localTexts[this.levelIndex], Platform.getWidth() - 2 * Config.margin, 1);
                     this.background = null;
                     this.background = Platform.loadImage(0, "/background" + ((this.level - 1) % 5 + 1) + ".png");
                     return;
                  }
               }

               this.resetLevel();
            }

            // Coming from the stage message: build the level and drop the text.
            if(this.state == 7) {
               this.resetLevel();
               this.messageLines = null;
            }

            // A cleared level moves to the results screen, where gameLoop counts the bonus.
            if(this.state == 2) {
               this.state = 6;
            }

            if(this.state == 1) {
               // Either action may be absent. A held ghost charge is spent, and the oldest stored
               // burst fires on the same press.
               if(this.ghostCharges > 0) {
                  --this.ghostCharges;
                  this.startGhost(0);
               }

               this.fireStoredBurst();
            }
            break;
         // Same scheme for direction 0: moving left brakes, moving right speeds up, and any other
         // direction queues a right turn.
         case 7:
         case 20:
            if(this.state == 1 && this.introPhase > 1) {
               if(this.unitMoves[0] == 2) {
                  this.pendingDirection = 2;
                  if(this.unitSpeedLevel[0] > 0) {
                     --this.unitSpeedLevel[0];
                  }
               } else if(this.unitMoves[0] == 0) {
                  if(this.unitSpeedLevel[0] < this.speedTable.length - 1) {
                     ++this.unitSpeedLevel[0];
                  }
               } else if(this.pendingDirection != 2 && this.unitMoves[0] != 2) {
                  this.pendingDirection = 0;
               }
            }
            break;
         // On level select this key steps the level up, wrapping from Config.maxLevel back to 1.
         // In play it uses the same scheme for direction 1: moving up brakes, moving down speeds
         // up, and any other direction queues a down turn.
         case 9:
         case 18:
            if(this.state == 0) {
               if(this.level < Config.maxLevel) {
                  ++this.level;
               } else {
                  this.level = 1;
               }

               return;
            }

            if(this.state == 1 && this.introPhase > 1) {
               if(this.unitMoves[0] == 3) {
                  this.pendingDirection = 3;
                  if(this.unitSpeedLevel[0] > 0) {
                     --this.unitSpeedLevel[0];
                  }
               } else if(this.unitMoves[0] == 1) {
                  if(this.unitSpeedLevel[0] < this.speedTable.length - 1) {
                     ++this.unitSpeedLevel[0];
                  }
               } else if(this.pendingDirection != 3 && this.unitMoves[0] != 3) {
                  this.pendingDirection = 1;
               }
            }
            break;
         case 13:
         case 15:
            // On level select this key returns to the menu with the level reset to 1.
            if(this.state == 0) {
               this.level = 1;
               GameEngine.instance.showForm(GameEngine.gameMenu);
               paused = false;
               GameEngine.instance.startSplash();
            }
            break;
         case 14:
            // A second press while paused leaves pauseStart at the first press.
            if(!paused) {
               paused = true;
               pauseStart = System.currentTimeMillis();
            }
         }

      }
   }

   public void onKeyRelease(int key) {
   }

   /**
    * Sets the shared pause flag and stops the sound.
    */
   protected void pauseGame() {
      paused = true;
      Sound.stop();
   }

   protected void onResume() {
   }

   /**
    * Draws the screen for the current state and then the footer, or nothing at all while paused.
    * In play the board is drawn in layers: grid, burst crosses, trails, units and items, then the
    * HUD. The board is shifted to centre its cols * tileWidth width and raised 7 pixels.
    */
   public void render() {
      this.graphics = Platform.getGraphics();
      if(!paused) {
         switch(this.state) {
         case 0: {
            // Level select clears the screen, then shows the title art, a heading, and the chosen
            // level.
            this.graphics.setColor(0);
            this.graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(MainMenu.titleImage != null) {
               this.graphics.drawImage(MainMenu.titleImage, Platform.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }

            String title = GameEngine.messages[118];
            int titleX = Platform.getWidth() >> 1;
            int titleY = (Platform.getHeight() >> 1) - 10;
            LangLoader.drawText(4, title, titleX, titleY, Graphics.HCENTER | Graphics.BOTTOM);
            // The top half of uiImages[0] goes above the level line and the bottom half below
            // it.
            this.graphics.drawImage(GameEngine.uiImages[0], 0, 0, GameEngine.uiImages[0].getWidth(), GameEngine.uiImages[0].getHeight() >> 1, 0, Platform.getWidth() >> 1, (Platform.getHeight() >> 1) + 30 - 15, Graphics.HCENTER | Graphics.BOTTOM);
            String levelText = GameEngine.messages[93] + ": " + this.level;
            int levelX = Platform.getWidth() >> 1;
            int levelY = (Platform.getHeight() >> 1) + 30;
            LangLoader.drawText(1, levelText, levelX, levelY, Graphics.HCENTER | Graphics.VCENTER);
            this.graphics.drawImage(GameEngine.uiImages[0], 0, GameEngine.uiImages[0].getHeight() >> 1, GameEngine.uiImages[0].getWidth(), GameEngine.uiImages[0].getHeight() >> 1, 0, Platform.getWidth() >> 1, (Platform.getHeight() >> 1) + 30 + 15, Graphics.HCENTER | Graphics.TOP);
            this.drawBackKey();
            break;
         }
         case 1:
            this.graphics.drawImage(this.background, 0, 0, 0);
            // Centres the board. With 15 columns of 10 pixels on a 128-pixel screen the shift is
            // -(150 - 128) >> 1 = -11, and the translate after drawItems moves the origin back.
            this.graphics.translate(-(Config.tileWidth * Config.cols - Platform.getWidth()) >> 1, -7);
            this.drawGrid(this.graphics);
            this.drawItemHighlights(this.graphics);
            this.drawPaths(this.graphics);
            this.drawUnits(this.graphics);
            this.drawItems(this.graphics);
            this.graphics.translate(Config.tileWidth * Config.cols - Platform.getWidth() >> 1, 7);
            this.drawHud(this.graphics);
            // introPhase 0 and 1 each overlay their own message, and gameLoop holds each one for
            // 500 ms.
            if(this.introPhase == 0) {
               String text = GameEngine.messages[119];
               int textX = Platform.getWidth() >> 1;
               int textY = (Platform.getHeight() >> 1) - 20;
               LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            } else if(this.introPhase == 1) {
               String text = GameEngine.messages[120];
               int textX = Platform.getWidth() >> 1;
               int textY = (Platform.getHeight() >> 1) - 20;
               LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            }
            break;
         case 2: {
            // Level cleared shows the level and a message until the fire key moves to results.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(MainMenu.titleImage != null) {
               this.graphics.drawImage(MainMenu.titleImage, Platform.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }

            String levelText = GameEngine.messages[93] + ": " + this.level;
            int levelX = Platform.getWidth() >> 1;
            int levelY = (Platform.getHeight() >> 1) - 30;
            LangLoader.drawText(4, levelText, levelX, levelY, Graphics.HCENTER | Graphics.TOP);
            String text = GameEngine.messages[117];
            int textX = Platform.getWidth() >> 1;
            int textY = (Platform.getHeight() >> 1) - 10;
            LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            break;
         }
         case 3: {
            // Life lost shows a message until the fire key either restarts the level or ends the
            // game.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(MainMenu.titleImage != null) {
               this.graphics.drawImage(MainMenu.titleImage, Platform.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }

            String text = GameEngine.messages[124];
            int textX = Platform.getWidth() >> 1;
            int textY = (Platform.getHeight() >> 1) - 20;
            LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            break;
         }
         case 4: {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            String text = GameEngine.messages[103];
            int textX = Platform.getWidth() >> 1;
            int textY = (Platform.getHeight() >> 1) - 20;
            LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            break;
         }
         case 5: {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(MainMenu.titleImage != null) {
               this.graphics.drawImage(MainMenu.titleImage, Platform.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }

            String text = GameEngine.messages[123];
            int textX = Platform.getWidth() >> 1;
            int textY = (Platform.getHeight() >> 1) - 20;
            LangLoader.drawText(4, text, textX, textY, Graphics.HCENTER | Graphics.TOP);
            break;
         }
         case 6: {
            // The results screen shows the level, the remaining time in formatTime's form, and the
            // score, which gameLoop raises while the bonus is counted.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if(MainMenu.titleImage != null) {
               this.graphics.drawImage(MainMenu.titleImage, Platform.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }

            String levelText = GameEngine.messages[93] + ": " + this.level;
            int levelX = Platform.getWidth() >> 1;
            LangLoader.drawText(4, levelText, levelX, 20, Graphics.HCENTER | Graphics.TOP);
            String doneText = GameEngine.messages[117];
            int doneX = Platform.getWidth() >> 1;
            LangLoader.drawText(4, doneText, doneX, 40, Graphics.HCENTER | Graphics.TOP);
            String timeLabel = GameEngine.messages[121] + ": ";
            int timeLabelY = Platform.getHeight() >> 1;
            LangLoader.drawText(1, timeLabel, 15, timeLabelY, Graphics.LEFT | Graphics.TOP);
            String timeText = this.formatTime(this.timeLimit - this.levelTimer);
            int timeX = Platform.getWidth() - 15;
            int timeY = Platform.getHeight() >> 1;
            LangLoader.drawText(1, timeText, timeX, timeY, Graphics.RIGHT | Graphics.TOP);
            String scoreLabel = GameEngine.messages[122] + ":";
            int scoreLabelY = (Platform.getHeight() >> 1) + 20;
            LangLoader.drawText(1, scoreLabel, 15, scoreLabelY, Graphics.LEFT | Graphics.TOP);
            String scoreText = "" + this.score;
            int scoreX = Platform.getWidth() - 15;
            int scoreY = (Platform.getHeight() >> 1) + 20;
            LangLoader.drawText(1, scoreText, scoreX, scoreY, Graphics.RIGHT | Graphics.TOP);
            break;
         }
         case 7:
            this.drawStage(this.graphics);
         }

         this.drawFooter(this.graphics);
      }
   }

   /**
    * Draws frame 2 of the five-frame strip uiImages[2] in the bottom-right corner, one frame width
    * in from the right edge.
    */
   protected void drawBackKey() {
      int keyFrame = 2;
      if(keyFrame != -1) {
         ImageUtil.drawSprite(GameEngine.uiImages[2], GameEngine.canvasWidth - GameEngine.getImageWidth(2) / 5, GameEngine.canvasHeight - GameEngine.getImageHeight(2), 5, 1, keyFrame, 0);
      } else {
         LangLoader.drawText(1, GameEngine.messages[4], GameEngine.canvasWidth, GameEngine.canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   /**
    * Formats ms as seconds and hundredths, each padded to two digits; seconds are not folded into
    * minutes. Example: 65432 gives "65:43" and 5070 gives "05:07".
    */
   protected String formatTime(long millis) {
      String seconds;
      if(millis / 1000L < 10L) {
         seconds = "0" + millis / 1000L;
      } else {
         seconds = "" + millis / 1000L;
      }

      String hundredths;
      if(millis % 1000L / 10L < 10L) {
         hundredths = "0" + millis % 1000L / 10L;
      } else {
         hundredths = "" + millis % 1000L / 10L;
      }

      return seconds + ":" + hundredths;
   }

   /**
    * Resets the clip to the whole screen so no earlier clip cuts the footer, then draws
    * uiImages[1] in the bottom-left corner.
    */
   protected final void drawFooter(GameGraphics gfx) {
      gfx.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
      gfx.drawImage(GameEngine.uiImages[1], 1, Platform.getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
   }

   /**
    * Shows the stage message: the background, then the icon of the item kind named in the
    * levelTable row (none for other kinds), then messageLines stacked from y = 50, one font height
    * plus 2 pixels apart. messageLines must be set, as handleKeyPress does on entering state 7.
    */
   public void drawStage(GameGraphics gfx) {
      gfx.drawImage(this.background, 0, 0, 0);
      GameImage bonus = null;
      switch(Config.levelTable[this.levelIndex][1]) {
      case 91:
         bonus = GameEngine.bonusImages[0];
         break;
      case 92:
         bonus = GameEngine.bonusImages[1];
         break;
      case 93:
         bonus = GameEngine.bonusImages[2];
      }

      if(bonus != null) {
         if(Platform.getHeight() < 130) {
            gfx.drawImage(bonus, 10, 5, 0);
         } else {
            gfx.drawImage(bonus, 10, 10, 0);
         }
      }

      gfx.setColor(65280);

      for(int line = 0; line < this.messageLines.length; ++line) {
         LangLoader.drawText(1, this.messageLines[line], Config.margin, 50 + line * (LangLoader.fontHeight(1) + 2), 0);
      }

   }

   /**
    * Draws each active burst as a cross: a horizontal band along the burst's row and a vertical
    * band along its column. Each band is 2 * Config.glowLengths[step] + 1 pixels thick, so
    * glowLengths[step] of 3 gives 7. The bands are clipped to the board between the centres of the
    * outermost interior cells.
    */
   public void drawItemHighlights(GameGraphics gfx) {
      if(this.items != null) {
         for(int item = 0; item < this.items.length; ++item) {
            if(this.itemEffects[item][0] == 1) {
               gfx.setColor(13959160);
               gfx.setClip(Config.tileWidth + Config.halfTileWidth - 1, Config.tileHeight + Config.halfTileHeight - 1, (Config.cols - 3) * Config.tileWidth + 1, (Config.rows - 3) * Config.tileHeight + 1);
               gfx.fillRect(Config.tileWidth + Config.halfTileWidth, this.itemEffects[item][3] * Config.tileHeight + Config.halfTileHeight - 1 - Config.glowLengths[this.itemEffects[item][4]], (Config.cols - 1) * Config.tileWidth - Config.halfTileWidth - 2, 2 * Config.glowLengths[this.itemEffects[item][4]] + 1);
               gfx.fillRect(this.itemEffects[item][2] * Config.tileWidth + Config.halfTileWidth - 1 - Config.glowLengths[this.itemEffects[item][4]], Config.tileHeight + Config.halfTileHeight, 2 * Config.glowLengths[this.itemEffects[item][4]] + 1, (Config.rows - 1) * Config.tileHeight - Config.halfTileHeight - 2);
            }
         }
      }

   }

   /**
    * Draws each uncollected item's icon centred on its cell; collected items carry kind 90 and
    * match no case.
    */
   public void drawItems(GameGraphics gfx) {
      if(this.items != null) {
         for(int item = 0; item < this.items.length; ++item) {
            switch(this.items[item][1]) {
            case 91:
               gfx.drawImage(GameEngine.bonusImages[0], this.items[item][2] * Config.tileWidth + Config.halfTileWidth, this.items[item][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               break;
            case 92:
               gfx.drawImage(GameEngine.bonusImages[1], this.items[item][2] * Config.tileWidth + Config.halfTileWidth, this.items[item][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               break;
            case 93:
               gfx.drawImage(GameEngine.bonusImages[2], this.items[item][2] * Config.tileWidth + Config.halfTileWidth, this.items[item][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

   }

   /**
    * Draws the score, the remaining time, the console art (tall screens only), the speed bar, the
    * lives, and the held ghost or burst count. The two counts share one spot, so when both are
    * held the burst count draws over the ghost count.
    */
   public void drawHud(GameGraphics gfx) {
      gfx.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
      LangLoader.drawText(1, GameEngine.messages[122] + ": " + this.score, Platform.getWidth() - 10, 2, Graphics.RIGHT | Graphics.TOP);
      LangLoader.drawText(1, this.formatTime(this.timeLimit - this.levelTimer), 10, 2, Graphics.LEFT | Graphics.TOP);
      if(Platform.getHeight() >= 130) {
         gfx.drawImage(this.consoleImage, Platform.getWidth() >> 1, Platform.getHeight() - Config.footerOffset, Graphics.HCENTER | Graphics.BOTTOM);
      }

      // clip the speed bar to the player's current speed
      gfx.setClip(Platform.getWidth() - this.speedBar.getWidth() >> 1, Platform.getHeight() - Config.footerOffset - 15 - this.speedBar.getHeight(), this.speedTable[this.units[0][6]] * this.speedBar.getWidth() / this.speedTable[1], this.speedBar.getHeight());
      // The clip set just above scales the bar against speedTable[1], so speed level 1 shows the
      // whole bar; for example, speedTable {6, 12, 18} at level 0 shows half of it.
      gfx.drawImage(this.speedBar, Platform.getWidth() - this.speedBar.getWidth() >> 1, Platform.getHeight() - Config.footerOffset - 15, Graphics.LEFT | Graphics.BOTTOM);
      gfx.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
      gfx.drawImage(this.itemIcon, (Platform.getWidth() >> 1) - 55, Platform.getHeight() - Config.footerOffset - 9, Graphics.RIGHT | Graphics.BOTTOM);
      // The lives shown include one per Config.pointsPerLife points: lives 2 and score 2500 with
      // 1000 per life show x4.
      LangLoader.drawText(1, "x" + (this.lives + this.score / Config.pointsPerLife), (Platform.getWidth() >> 1) - 55, Platform.getHeight() - Config.footerOffset - 9, Graphics.LEFT | Graphics.BOTTOM);
      if(this.ghostCharges > 0) {
         gfx.drawImage(GameEngine.bonusImages[2], (Platform.getWidth() >> 1) + 55, Platform.getHeight() - Config.footerOffset - 9, Graphics.RIGHT | Graphics.BOTTOM);
         LangLoader.drawText(1, "X" + this.ghostCharges, (Platform.getWidth() >> 1) + 57, Platform.getHeight() - Config.footerOffset - 9, Graphics.LEFT | Graphics.BOTTOM);
      }

      if(this.storedBursts != null) {
         gfx.drawImage(GameEngine.bonusImages[1], (Platform.getWidth() >> 1) + 55, Platform.getHeight() - Config.footerOffset - 9, Graphics.RIGHT | Graphics.BOTTOM);
         LangLoader.drawText(1, "X" + this.storedBursts.length, (Platform.getWidth() >> 1) + 57, Platform.getHeight() - Config.footerOffset - 9, Graphics.LEFT | Graphics.BOTTOM);
      }

   }

   /**
    * Tiles every cell, but the clip spans only from the centre of column 1 to the centre of column
    * cols - 2, and likewise for rows, which is where trails run. For example, 10-pixel tiles and
    * 15 columns clip x to 14 through 134.
    */
   public void drawGrid(GameGraphics gfx) {
      gfx.setClip(Config.tileWidth + Config.halfTileWidth - 1, Config.tileHeight + Config.halfTileHeight - 1, (Config.cols - 3) * Config.tileWidth + 1, (Config.rows - 3) * Config.tileHeight + 1);

      for(int col = 0; col < Config.cols; ++col) {
         for(int row = 0; row < Config.rows; ++row) {
            gfx.drawImage(this.baseTile, col * Config.tileWidth, row * Config.tileHeight, 0);
         }
      }

   }

   /**
    * Segment 0 is the head and goes through drawHeadStub. Removed units draw no trail.
    */
   public void drawPaths(GameGraphics gfx) {
      gfx.setClip(0, 0, Platform.getWidth(), Platform.getHeight());

      for(int unit = 0; unit < this.pathSegments.length; ++unit) {
         for(int segment = 0; segment < this.pathSegments[unit].length; ++segment) {
            if(this.units[unit][0] != -1) {
               if(segment == 0) {
                  this.drawHeadStub(gfx, unit);
               } else {
                  this.drawPathSegment(gfx, unit, segment);
               }
            }
         }
      }

   }

   /**
    * Draws the head's stub from the first third of the trail image, on the side of the cell the
    * unit came in from, chosen by previousMoves. The player uses variant 0 and all other units
    * variant 1.
    */
   public void drawHeadStub(GameGraphics gfx, int unit) {
      gfx.setClip(Config.tileWidth + Config.halfTileWidth - 1, Config.tileHeight + Config.halfTileHeight - 1, (Config.cols - 3) * Config.tileWidth + 1, (Config.rows - 3) * Config.tileHeight + 1);
      switch(this.previousMoves[unit]) {
      case 0: {
         GameImage tile;
         if(unit == 0) {
            tile = this.trailTiles[0][0];
         } else {
            tile = this.trailTiles[0][1];
         }

         gfx.drawImage(tile, 0, 0, tile.getWidth() / 3, tile.getHeight(), 0, this.units[unit][2] * Config.tileWidth, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         break;
      }
      case 1: {
         GameImage tile;
         if(unit == 0) {
            tile = this.trailTiles[1][0];
         } else {
            tile = this.trailTiles[1][1];
         }

         gfx.drawImage(tile, 0, 0, tile.getWidth(), tile.getHeight() / 3, 0, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth - 1, this.units[unit][3] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         break;
      }
      case 2: {
         GameImage tile;
         if(unit == 0) {
            tile = this.trailTiles[0][0];
         } else {
            tile = this.trailTiles[0][1];
         }

         gfx.drawImage(tile, 0, 0, tile.getWidth() / 3, tile.getHeight(), 0, (this.units[unit][2] + 1) * Config.tileWidth, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.RIGHT | Graphics.VCENTER);
         break;
      }
      case 3: {
         GameImage tile;
         if(unit == 0) {
            tile = this.trailTiles[1][0];
         } else {
            tile = this.trailTiles[1][1];
         }

         gfx.drawImage(tile, 0, 0, tile.getWidth(), tile.getHeight() / 3, 0, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth - 1, (this.units[unit][3] + 1) * Config.tileHeight, Graphics.HCENTER | Graphics.BOTTOM);
      }
      }

   }

   /**
    * Draws one trail entry from its shape key. Keys 0 and 1 draw a whole horizontal or vertical
    * trail tile, clipped to the board interior. Corner keys draw both tiles, each clipped to the
    * half cell the trail enters or leaves by: 2 and 9 left and bottom, 3 and 5 left and top, 4 and
    * 6 right and top, 7 and 8 right and bottom. Unused entries hold key -1 and draw nothing.
    */
   public void drawPathSegment(GameGraphics gfx, int unit, int segment) {
      switch(this.pathSegments[unit][segment][3]) {
      case 0:
         gfx.setClip(Config.tileWidth + Config.halfTileWidth - 1, Config.tileHeight, (Config.cols - 3) * Config.tileWidth + 1, (Config.rows - 2) * Config.tileHeight);
         gfx.drawImage(this.trailTiles[0][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         break;
      case 1:
         gfx.setClip(Config.tileWidth, Config.tileHeight + Config.halfTileHeight - 1, (Config.cols - 2) * Config.tileWidth, (Config.rows - 3) * Config.tileHeight + 1);
         gfx.drawImage(this.trailTiles[1][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth - 1, this.pathSegments[unit][segment][2] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         break;
      case 2:
      case 9:
         // Each arm is drawn only if the cell it points to is not in the border ring. The left arm
         // is skipped in column 1 and the bottom arm in row rows - 2, and the cases below skip the
         // right arm in column cols - 2 and the top arm in row 1.
         if(this.pathSegments[unit][segment][1] > 1) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.halfTileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[0][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         }

         if(this.pathSegments[unit][segment][2] < Config.rows - 2) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight, Config.tileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[1][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth - 1, this.pathSegments[unit][segment][2] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         }
         break;
      case 3:
      case 5:
         if(this.pathSegments[unit][segment][1] > 1) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.halfTileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[0][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         }

         if(this.pathSegments[unit][segment][2] > 1) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.tileWidth, Config.halfTileHeight);
            gfx.drawImage(this.trailTiles[1][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth - 1, this.pathSegments[unit][segment][2] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         }
         break;
      case 4:
      case 6:
         if(this.pathSegments[unit][segment][1] < Config.cols - 2) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.tileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[0][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         }

         if(this.pathSegments[unit][segment][2] > 1) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.tileWidth, Config.halfTileHeight);
            gfx.drawImage(this.trailTiles[1][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth - 1, this.pathSegments[unit][segment][2] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         }
         break;
      case 7:
      case 8:
         if(this.pathSegments[unit][segment][1] < Config.cols - 2) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight, Config.tileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[0][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight - 1, Graphics.LEFT | Graphics.VCENTER);
         }

         if(this.pathSegments[unit][segment][2] < Config.rows - 2) {
            gfx.setClip(this.pathSegments[unit][segment][1] * Config.tileWidth, this.pathSegments[unit][segment][2] * Config.tileHeight + Config.halfTileHeight, Config.tileWidth, Config.tileHeight);
            gfx.drawImage(this.trailTiles[1][this.pathSegments[unit][segment][0]], this.pathSegments[unit][segment][1] * Config.tileWidth + Config.halfTileWidth - 1, this.pathSegments[unit][segment][2] * Config.tileHeight, Graphics.HCENTER | Graphics.TOP);
         }
      }

   }

   /**
    * Draws each unit still present: its explosion frame while exploding, otherwise its normal or
    * extended sprite for the current direction, plus a blinking ghost overlay. The position is the
    * cell origin plus the offset on the moving axis in pixels (offset / 12) and a literal 5. With
    * 10-pixel tiles, offset -60 moving right puts the centre at the cell's left edge and offset 0
    * at its centre.
    */
   public void drawUnits(GameGraphics gfx) {
      gfx.setClip(0, 0, Platform.getWidth() + 20, Platform.getHeight());

      for(int unit = 0; unit < this.units.length; ++unit) {
         if(this.units[unit][0] != -1) {
            GameImage sprite;
            if(this.explosionStep[unit] != -1) {
               if(unit == 0) {
                  // Halving maps explosionStep 0..9 onto explosion frames 0..4; 9/2 is still 4, the
                  // last of the five.
                  sprite = this.explosionTiles[0][this.explosionStep[unit] / 2];
               } else {
                  sprite = this.explosionTiles[1][this.explosionStep[unit] / 2];
               }
            } else if(this.extended[unit]) {
               sprite = this.extendedCycleTiles[this.units[unit][0]][this.unitMoves[unit]];
            } else {
               sprite = this.cycleTiles[this.units[unit][0]][this.unitMoves[unit]];
            }

            GameImage ghost = null;
            if(this.ghosted[unit]) {
               // The overlay alternates frames every two ticks: ticks 0 and 1 show frame 0, ticks
               // 2 and 3 show frame 1.
               if(this.frameTick % 4 < 2) {
                  ghost = this.ghostFrames[this.units[unit][0]][this.unitMoves[unit]][0];
               } else {
                  ghost = this.ghostFrames[this.units[unit][0]][this.unitMoves[unit]][1];
               }
            }

            switch(this.unitMoves[unit]) {
            case 0:
               gfx.drawImage(sprite, this.units[unit][2] * Config.tileWidth + this.unitOffsets[unit][0] / 12 + 5, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               if(ghost != null) {
                  gfx.drawImage(ghost, this.units[unit][2] * Config.tileWidth + this.unitOffsets[unit][0] / 12 + 5, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            case 1:
               gfx.drawImage(sprite, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth, this.units[unit][3] * Config.tileHeight + this.unitOffsets[unit][1] / 12 + 5, Graphics.HCENTER | Graphics.VCENTER);
               if(ghost != null) {
                  gfx.drawImage(ghost, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth, this.units[unit][3] * Config.tileHeight + this.unitOffsets[unit][1] / 12 + 5, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            case 2:
               gfx.drawImage(sprite, (this.units[unit][2] + 1) * Config.tileWidth + this.unitOffsets[unit][0] / 12 - 5, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               if(ghost != null) {
                  gfx.drawImage(ghost, (this.units[unit][2] + 1) * Config.tileWidth + this.unitOffsets[unit][0] / 12 - 5, this.units[unit][3] * Config.tileHeight + Config.halfTileHeight, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            case 3:
               gfx.drawImage(sprite, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth, (this.units[unit][3] + 1) * Config.tileHeight + this.unitOffsets[unit][1] / 12 - 5, Graphics.HCENTER | Graphics.VCENTER);
               if(ghost != null) {
                  gfx.drawImage(ghost, this.units[unit][2] * Config.tileWidth + Config.halfTileWidth, (this.units[unit][3] + 1) * Config.tileHeight + this.unitOffsets[unit][1] / 12 - 5, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }
      }

   }

   /**
    * Advances the trail after the head has moved into a new cell. It frees the cell of the oldest
    * entry if that entry is used, shifts every entry one step older, and writes the new head into
    * entry 0. The shape key of entry 0 moves into entry 1 but also stays in entry 0 until the next
    * cell edge overwrites it. The two branches differ only in length: 2 * units[u][4] once
    * extended, units[u][4] before.
    */
   public void moveTrail(int unit) {
      // A fresh one-entry empty list; it replaces the freed cell's list when this unit was the
      // cell's only occupant.
      int[] emptyCell = new int[]{-1};
      int segment;
      if(this.extended[unit]) {
         if(this.pathSegments[unit][2 * this.units[unit][4] - 1][0] != -1) {
            // A shared cell, from a ghost overlap, keeps its other occupants and loses only this
            // unit's entry.
            if(this.cellOccupants[this.pathSegments[unit][2 * this.units[unit][4] - 1][1]][this.pathSegments[unit][2 * this.units[unit][4] - 1][2]].length > 1) {
               this.removeOccupant(unit, this.pathSegments[unit][2 * this.units[unit][4] - 1][1], this.pathSegments[unit][2 * this.units[unit][4] - 1][2]);
            } else {
               this.cellOccupants[this.pathSegments[unit][2 * this.units[unit][4] - 1][1]][this.pathSegments[unit][2 * this.units[unit][4] - 1][2]] = emptyCell;
            }
         }

         // Walks from the end so each entry is copied before it is overwritten; the previous
         // oldest entry falls off.
         for(segment = 2 * this.units[unit][4] - 1; segment >= 0; --segment) {
            if(segment == 0) {
               this.pathSegments[unit][segment][0] = this.units[unit][0];
               this.pathSegments[unit][segment][1] = this.units[unit][2];
               this.pathSegments[unit][segment][2] = this.units[unit][3];
            } else {
               this.pathSegments[unit][segment][0] = this.pathSegments[unit][segment - 1][0];
               this.pathSegments[unit][segment][1] = this.pathSegments[unit][segment - 1][1];
               this.pathSegments[unit][segment][2] = this.pathSegments[unit][segment - 1][2];
               this.pathSegments[unit][segment][3] = this.pathSegments[unit][segment - 1][3];
            }
         }
      } else {
         if(this.pathSegments[unit][this.units[unit][4] - 1][0] != -1) {
            if(this.cellOccupants[this.pathSegments[unit][this.units[unit][4] - 1][1]][this.pathSegments[unit][this.units[unit][4] - 1][2]].length > 1) {
               this.removeOccupant(unit, this.pathSegments[unit][this.units[unit][4] - 1][1], this.pathSegments[unit][this.units[unit][4] - 1][2]);
            } else {
               this.cellOccupants[this.pathSegments[unit][this.units[unit][4] - 1][1]][this.pathSegments[unit][this.units[unit][4] - 1][2]] = emptyCell;
            }
         }

         for(segment = this.units[unit][4] - 1; segment >= 0; --segment) {
            if(segment == 0) {
               this.pathSegments[unit][segment][0] = this.units[unit][0];
               this.pathSegments[unit][segment][1] = this.units[unit][2];
               this.pathSegments[unit][segment][2] = this.units[unit][3];
            } else {
               this.pathSegments[unit][segment][0] = this.pathSegments[unit][segment - 1][0];
               this.pathSegments[unit][segment][1] = this.pathSegments[unit][segment - 1][1];
               this.pathSegments[unit][segment][2] = this.pathSegments[unit][segment - 1][2];
               this.pathSegments[unit][segment][3] = this.pathSegments[unit][segment - 1][3];
            }
         }
      }

   }

   /**
    * Advances an explosion by one frame. On the tenth call (explosionStep past 8) the player's life
    * ends with a 300 ms pause and state 3, while any other unit is marked removed. In both cases
    * every cell naming the unit is cleared.
    */
   public void advanceExplosion(int unit) {
      if(this.explosionStep[unit] > 8) {
         if(unit == 0) {
            Platform.sleep(300);
            this.state = 3;
         } else {
            this.units[unit][0] = -1;
         }

         // Shared cells lose this unit's entry through removeOccupantById, and single-entry cells
         // naming the unit become -1. Cells holding any other value are left as they are.
         for(int x = 0; x < Config.cols; ++x) {
            for(int y = 0; y < Config.rows; ++y) {
               if(this.cellOccupants[x][y].length > 1) {
                  for(int i = 0; i < this.cellOccupants[x][y].length; ++i) {
                     this.removeOccupantById(unit, x, y);
                  }
               } else if(this.cellOccupants[x][y][0] == unit) {
                  this.cellOccupants[x][y][0] = -1;
               }
            }
         }
      }

      // Still counts up after the last frame. updateUnits skips removed units, so a non-player
      // unit stops at 10.
      ++this.explosionStep[unit];
   }

   /**
    * Maps the previous direction (previousMoves) and the new one (unitMoves) to the shape key for
    * the cell: right then down gives 2, and going straight gives 0 or 1.
    */
   public void assignShape(int unit) {
      // Full table: 2 right then down, 3 right then up, 4 down then right, 5 down then left, 6
      // left then up, 7 left then down, 8 up then right, 9 up then left. A reversal such as 0 then
      // 2 gives the straight key of that axis.
      switch(this.previousMoves[unit]) {
      case 0:
         switch(this.unitMoves[unit]) {
         case 0:
            this.shapeKeys[unit] = 0;
            break;
         case 1:
            this.shapeKeys[unit] = 2;
            break;
         case 2:
            this.shapeKeys[unit] = 0;
            break;
         case 3:
            this.shapeKeys[unit] = 3;
         }
         break;
      case 1:
         switch(this.unitMoves[unit]) {
         case 0:
            this.shapeKeys[unit] = 4;
            break;
         case 1:
            this.shapeKeys[unit] = 1;
            break;
         case 2:
            this.shapeKeys[unit] = 5;
            break;
         case 3:
            this.shapeKeys[unit] = 1;
         }
         break;
      case 2:
         switch(this.unitMoves[unit]) {
         case 0:
            this.shapeKeys[unit] = 0;
            break;
         case 1:
            this.shapeKeys[unit] = 7;
            break;
         case 2:
            this.shapeKeys[unit] = 0;
            break;
         case 3:
            this.shapeKeys[unit] = 6;
         }
         break;
      case 3:
         switch(this.unitMoves[unit]) {
         case 0:
            this.shapeKeys[unit] = 8;
            break;
         case 1:
            this.shapeKeys[unit] = 1;
            break;
         case 2:
            this.shapeKeys[unit] = 9;
            break;
         case 3:
            this.shapeKeys[unit] = 1;
         }
      }

   }

   /**
    * Runs when a unit is at a cell centre, and expects the unit to be inside the border ring so
    * all four neighbours are in range. It first applies the requested speed and works out which
    * neighbours are free. Then the player takes pendingDirection, and a non-player unit picks once
    * per cell from the free flags using a random roll.
    */
   public void chooseDirection(int unit) {
      this.units[unit][6] = this.unitSpeedLevel[unit];
      int rightCell = this.cellOccupants[this.units[unit][2] + 1][this.units[unit][3]][0];
      int leftCell = this.cellOccupants[this.units[unit][2] - 1][this.units[unit][3]][0];
      int downCell = this.cellOccupants[this.units[unit][2]][this.units[unit][3] + 1][0];
      int upCell = this.cellOccupants[this.units[unit][2]][this.units[unit][3] - 1][0];
      // Only -1 and 101 count as free, so walls and every trail or head, including the unit's own,
      // block.
      boolean rightFree = rightCell == -1 || rightCell == 101;
      boolean leftFree = leftCell == -1 || leftCell == 101;
      boolean downFree = downCell == -1 || downCell == 101;
      boolean upFree = upCell == -1 || upCell == 101;

      // avoid head-on collisions with units two cells away moving towards us
      for(int other = 1; other < this.units.length; ++other) {
         if(unit != other) {
            if(this.units[unit][1] == 2 && this.units[unit][2] + 2 == this.units[other][2] && this.units[unit][3] == this.units[other][3] && this.units[other][1] == 0) {
               rightFree = false;
            }

            if(this.units[unit][1] == 0 && this.units[unit][2] - 2 == this.units[other][2] && this.units[unit][3] == this.units[other][3] && this.units[other][1] == 2) {
               leftFree = false;
            }

            if(this.units[unit][1] == 3 && this.units[unit][2] == this.units[other][2] && this.units[unit][3] + 2 == this.units[other][3] && this.units[other][1] == 1) {
               downFree = false;
            }

            if(this.units[unit][1] == 1 && this.units[unit][2] == this.units[other][2] && this.units[unit][3] - 2 == this.units[other][3] && this.units[other][1] == 3) {
               upFree = false;
            }
         }
      }

      // The player turns exactly as queued. The free flags are not consulted, so steering into a
      // wall or a trail ends in explodeUnitsAt.
      if(unit == 0) {
         this.unitMoves[unit] = this.pendingDirection;
      } else if(!this.decided[unit]) {
         int turnChance = this.units[unit][5];
         // roll runs from 0 to 9. With turn chance t, each side turn gets t chances in 10 when
         // both sides are free, and 2t when only one side is free.
         int roll = Math.abs((new Random()).nextInt()) % 10;
         switch(this.previousMoves[unit]) {
         case 0:
            // Straight and both sides free: with t = 2, rolls 0 and 1 turn down, 2 and 3 turn up,
            // and 4 to 9 go straight.
            if(rightFree) {
               if(downFree && upFree) {
                  if(roll < turnChance) {
                     this.unitMoves[unit] = 1;
                  } else if(roll >= turnChance && roll < 2 * turnChance) {
                     this.unitMoves[unit] = 3;
                  } else {
                     this.unitMoves[unit] = 0;
                  }
               } else if(!downFree && upFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 3;
                  } else {
                     this.unitMoves[unit] = 0;
                  }
               } else if(downFree && !upFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 1;
                  } else {
                     this.unitMoves[unit] = 0;
                  }
               } else {
                  this.unitMoves[unit] = 0;
               }
            } else if(downFree && upFree) {
               if(roll < 5) {
                  this.unitMoves[unit] = 1;
               } else {
                  this.unitMoves[unit] = 3;
               }
            } else if(!downFree && upFree) {
               this.unitMoves[unit] = 3;
            } else if(downFree && !upFree) {
               this.unitMoves[unit] = 1;
            }
            break;
         // The other previous directions follow the same rules with the axes turned.
         case 1:
            if(downFree) {
               if(rightFree && leftFree) {
                  if(roll < turnChance) {
                     this.unitMoves[unit] = 0;
                  } else if(roll >= turnChance && roll < 2 * turnChance) {
                     this.unitMoves[unit] = 2;
                  } else {
                     this.unitMoves[unit] = 1;
                  }
               } else if(!rightFree && leftFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 2;
                  } else {
                     this.unitMoves[unit] = 1;
                  }
               } else if(rightFree && !leftFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 0;
                  } else {
                     this.unitMoves[unit] = 1;
                  }
               } else {
                  this.unitMoves[unit] = 1;
               }
            } else if(rightFree && leftFree) {
               if(roll < 5) {
                  this.unitMoves[unit] = 0;
               } else {
                  this.unitMoves[unit] = 2;
               }
            } else if(!rightFree && leftFree) {
               this.unitMoves[unit] = 2;
            } else if(rightFree && !leftFree) {
               this.unitMoves[unit] = 0;
            }
            break;
         case 2:
            if(leftFree) {
               if(downFree && upFree) {
                  if(roll < turnChance) {
                     this.unitMoves[unit] = 1;
                  } else if(roll >= turnChance && roll < 2 * turnChance) {
                     this.unitMoves[unit] = 3;
                  } else {
                     this.unitMoves[unit] = 2;
                  }
               } else if(!downFree && upFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 3;
                  } else {
                     this.unitMoves[unit] = 2;
                  }
               } else if(downFree && !upFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 1;
                  } else {
                     this.unitMoves[unit] = 2;
                  }
               } else {
                  this.unitMoves[unit] = 2;
               }
            } else if(downFree && upFree) {
               if(roll < 5) {
                  this.unitMoves[unit] = 1;
               } else {
                  this.unitMoves[unit] = 3;
               }
            } else if(!downFree && upFree) {
               this.unitMoves[unit] = 3;
            } else if(downFree && !upFree) {
               this.unitMoves[unit] = 1;
            }
            break;
         case 3:
            if(upFree) {
               if(rightFree && leftFree) {
                  if(roll < turnChance) {
                     this.unitMoves[unit] = 0;
                  } else if(roll >= turnChance && roll < 2 * turnChance) {
                     this.unitMoves[unit] = 2;
                  } else {
                     this.unitMoves[unit] = 3;
                  }
               } else if(!rightFree && leftFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 2;
                  } else {
                     this.unitMoves[unit] = 3;
                  }
               } else if(rightFree && !leftFree) {
                  if(roll < 2 * turnChance) {
                     this.unitMoves[unit] = 0;
                  } else {
                     this.unitMoves[unit] = 3;
                  }
               } else {
                  this.unitMoves[unit] = 3;
               }
            } else if(rightFree && leftFree) {
               if(roll < 5) {
                  this.unitMoves[unit] = 0;
               } else {
                  this.unitMoves[unit] = 2;
               }
            } else if(!rightFree && leftFree) {
               this.unitMoves[unit] = 2;
            } else if(rightFree && !leftFree) {
               this.unitMoves[unit] = 0;
            }
         }

         // Blocks another roll until updateUnits clears the flag at the next cell edge.
         this.decided[unit] = true;
      }

   }

   /**
    * Item 91 doubles the unit's trail capacity once, keeping existing entries and padding with -1.
    * Item 92 is stored by the player for later and fired at once by any other unit. Item 93 gives
    * the player a ghost charge, which fire spends to put the player in ghost form, while any other
    * unit takes ghost form straight away. The item then becomes 90, which drawItems skips. The unit
    * claims the cell, and the player scores 100.
    */
   public void collectItem(int unit, int item) {
      if(this.items != null) {
         switch(this.items[item][1]) {
         case 91:
            // Only the first 91 item extends the trail; a second one is still used up and scored.
            if(!this.extended[unit]) {
               this.extended[unit] = true;
               // For example, units[u][4] of 4 gives 8 entries, and the first 4 keep the current
               // trail.
               int[][] longer = new int[this.units[unit][4] * 2][4];

               int segment;
               for(segment = 0; segment < longer.length; ++segment) {
                  if(segment < this.units[unit][4]) {
                     longer[segment][0] = this.pathSegments[unit][segment][0];
                     longer[segment][1] = this.pathSegments[unit][segment][1];
                     longer[segment][2] = this.pathSegments[unit][segment][2];
                     longer[segment][3] = this.pathSegments[unit][segment][3];
                  } else {
                     longer[segment][0] = -1;
                     longer[segment][1] = -1;
                     longer[segment][2] = -1;
                     longer[segment][3] = -1;
                  }
               }

               this.pathSegments[unit] = longer;
            }
            break;
         case 92:
            if(unit == 0) {
               this.storeBurst();
            } else {
               this.fireBurst(unit);
            }
            break;
         case 93:
            if(unit == 0) {
               ++this.ghostCharges;
            } else {
               this.startGhost(unit);
            }
         }

         this.items[item][1] = 90;
         // Replaces the 101 mark with the unit, so the cell joins its trail and later heads
         // collide with it.
         this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] = unit;
         if(unit == 0) {
            this.score += 100;
         }
      }

   }

   /**
    * Appends the index of the item under the player's head to storedBursts, copying into an array
    * one longer; for example, [2] becomes [2, 5].
    */
   public void storeBurst() {
      int[] grown;
      int i;
      if(this.storedBursts == null) {
         this.storedBursts = new int[1];
         this.storedBursts[0] = this.findItemIndex(this.units[0][2], this.units[0][3]);
      } else {
         grown = new int[this.storedBursts.length + 1];

         for(i = 0; i < grown.length; ++i) {
            if(i == grown.length - 1) {
               grown[i] = this.findItemIndex(this.units[0][2], this.units[0][3]);
            } else {
               grown[i] = this.storedBursts[i];
            }
         }

         this.storedBursts = grown;
      }

   }

   /**
    * Fires the oldest stored burst centred on the player's current cell, not where the item lay,
    * with the player as the spared owner, and then drops that entry. Firing the last one sets
    * storedBursts back to null, so drawHud hides the counter.
    */
   public void fireStoredBurst() {
      if(this.storedBursts != null) {
         this.itemEffects[this.storedBursts[0]][0] = 1;
         this.itemEffects[this.storedBursts[0]][1] = 0;
         this.itemEffects[this.storedBursts[0]][2] = this.units[0][2];
         this.itemEffects[this.storedBursts[0]][3] = this.units[0][3];
         this.itemEffects[this.storedBursts[0]][4] = 0;
         if(this.storedBursts.length == 1) {
            this.storedBursts = null;
         } else {
            int[] remaining = new int[this.storedBursts.length - 1];

            for(int i = 0; i < remaining.length; ++i) {
               remaining[i] = this.storedBursts[i + 1];
            }

            this.storedBursts = remaining;
         }
      }
   }

   /**
    * Fires the burst of the item under the unit straight away, centred on that cell and sparing
    * the unit. Each line looks the item up again by position.
    */
   public void fireBurst(int unit) {
      this.itemEffects[this.findItemIndex(this.units[unit][2], this.units[unit][3])][0] = 1;
      this.itemEffects[this.findItemIndex(this.units[unit][2], this.units[unit][3])][1] = unit;
      this.itemEffects[this.findItemIndex(this.units[unit][2], this.units[unit][3])][2] = this.units[unit][2];
      this.itemEffects[this.findItemIndex(this.units[unit][2], this.units[unit][3])][3] = this.units[unit][3];
      this.itemEffects[this.findItemIndex(this.units[unit][2], this.units[unit][3])][4] = 0;
   }

   /**
    * Returns the index of the item at (x, y), the last match if several share the cell, or -1 when
    * there is none or no items. Collected items keep their position, so they still match.
    */
   public int findItemIndex(int x, int y) {
      int found = -1;
      if(this.items != null) {
         for(int i = 0; i < this.items.length; ++i) {
            if(x == this.items[i][2] && y == this.items[i][3]) {
               found = i;
            }
         }
      }

      return found;
   }

   /**
    * Steps every active burst and explodes this unit if it lies on a burst's row or column and did
    * not fire it. updateUnits calls it once per moving unit per frame, and each call advances the
    * step. With three moving units and six glow lengths, an effect ends in its second frame.
    */
   public void updateItemEffects(int unit) {
      if(this.items != null) {
         for(int i = 0; i < this.itemEffects.length; ++i) {
            if(this.itemEffects[i][0] == 1) {
               if(this.itemEffects[i][4] < Config.glowLengths.length - 1) {
                  ++this.itemEffects[i][4];
               } else {
                  this.itemEffects[i][0] = 0;
               }

               // The hit test also runs on the call that switches the effect off. Setting step 0
               // and then advancing at once starts the explosion at step 1.
               if(this.itemEffects[i][1] != unit && (this.units[unit][2] == this.itemEffects[i][2] || this.units[unit][3] == this.itemEffects[i][3])) {
                  this.explosionStep[unit] = 0;
                  this.advanceExplosion(unit);
               }
            }
         }
      }

   }

   /**
    * Records the game time when ghost form starts; updateUnits ends it.
    */
   public void startGhost(int unit) {
      this.ghosted[unit] = true;
      this.ghostStart[unit] = this.gameTime;
   }

   /**
    * Puts the unit at the front of the cell's list, copying into an array one longer: [5] with
    * unit 2 becomes [2, 5].
    */
   public void addOccupant(int unit, int x, int y) {
      int[] grown = new int[this.cellOccupants[x][y].length + 1];

      for(int i = 0; i < grown.length; ++i) {
         if(i == 0) {
            grown[i] = unit;
         } else {
            grown[i] = this.cellOccupants[x][y][i - 1];
         }
      }

      this.cellOccupants[x][y] = grown;
   }

   /**
    * Removes the first occurrence of the unit from the cell's list into an array one shorter; the
    * backward scan leaves position at the lowest matching index. For example, [3, 0, 3] without 3
    * gives [0, 3]. If the unit is absent, position stays -1 and the list loses entry 0 instead.
    */
   public void removeOccupant(int unit, int x, int y) {
      int position = -1;
      int[] shrunk = new int[this.cellOccupants[x][y].length - 1];

      int i;
      for(i = this.cellOccupants[x][y].length - 1; i >= 0; --i) {
         if(unit == this.cellOccupants[x][y][i]) {
            position = i;
         }
      }

      for(i = 0; i < shrunk.length; ++i) {
         if(i < position) {
            shrunk[i] = this.cellOccupants[x][y][i];
         } else {
            shrunk[i] = this.cellOccupants[x][y][i + 1];
         }
      }

      this.cellOccupants[x][y] = shrunk;
   }

   /**
    * Removes the unit only if it is listed. Each match calls removeOccupant, which re-scans the
    * shrinking list and takes out the first occurrence.
    */
   public void removeOccupantById(int unit, int x, int y) {
      for(int i = 0; i < this.cellOccupants[x][y].length; ++i) {
         if(this.cellOccupants[x][y][i] == unit) {
            this.removeOccupant(unit, x, y);
         }
      }

   }

   /**
    * Starts the explosion of every unit still present whose head is on (x, y). Trails are not
    * checked, so running into a trail explodes only the arriving unit, while two heads meeting on
    * one cell both explode. A unit already exploding restarts at step 0.
    */
   public void explodeUnitsAt(int x, int y) {
      for(int i = 0; i < this.units.length; ++i) {
         if(this.units[i][0] != -1 && this.units[i][2] == x && this.units[i][3] == y) {
            this.explosionStep[i] = 0;
         }
      }

   }

   /**
    * One frame for every unit in index order, so the player goes first. Each unit either advances
    * its explosion or moves: it decides only on a frame where its offset is exactly 0, steps
    * inside the cell, and crosses when past the half-cell mark. With halfTileWidth 5 and speed 12
    * the offset climbs 0, 12 ... 60 over five frames, the sixth crosses and sets -60, and five
    * more bring it back to 0, giving 11 frames per cell.
    */
   public void updateUnits() {
      this.activeUnits = 0;

      for(int unit = 0; unit < this.units.length; ++unit) {
         // Ghost form lasts Config.ghostDuration ms of game time. At 50 ms per frame, 3000 would be
         // 60 frames.
         if(this.ghosted[unit] && this.gameTime - this.ghostStart[unit] > Config.ghostDuration) {
            this.ghosted[unit] = false;
         }

         // Units marked -1 by advanceExplosion are skipped. Every other non-player unit counts
         // toward activeUnits, even while it is exploding.
         if(this.units[unit][0] != -1 && this.units[unit][0] != 101) {
            if(unit != 0) {
               ++this.activeUnits;
            }

            // offsets are kept in 1/12 pixel steps
            switch(this.unitMoves[unit]) {
            case 0:
               if(this.explosionStep[unit] != -1) {
                  this.advanceExplosion(unit);
               } else {
                  if(this.unitOffsets[unit][0] == 0) {
                     this.chooseDirection(unit);
                     this.assignShape(unit);
                  }

                  // Still inside the cell, the unit steps by the speed of units[u][6]; the burst
                  // test runs only on these frames.
                  if(this.unitOffsets[unit][0] < Config.halfTileWidth * 12) {
                     this.unitOffsets[unit][0] += this.speedTable[this.units[unit][6]];
                     this.updateItemEffects(unit);
                  } else {
                     // At the cell edge, in this order: apply the queued speed level, allow a new
                     // AI decision for the next cell, and stamp the shape of the cell just left
                     // into trail entry 0. moveTrail then shifts that entry into slot 1.
                     this.units[unit][6] = this.unitSpeedLevel[unit];
                     this.decided[unit] = false;
                     this.pathSegments[unit][0][3] = this.shapeKeys[unit];
                     this.unitOffsets[unit][0] = -Config.halfTileWidth * 12;
                     ++this.units[unit][2];
                     // What the new cell holds decides the outcome. An item is collected. A
                     // ghosted unit passes through any occupied non-border cell by joining its
                     // list. Otherwise explodeUnitsAt starts the explosion of every live unit on
                     // that cell, and that includes the arriving unit, whose column and row are
                     // already updated.
                     if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != -1) {
                        if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] == 101) {
                           this.collectItem(unit, this.findItemIndex(this.units[unit][2], this.units[unit][3]));
                        } else if(this.ghosted[unit] && this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != 999) {
                           this.addOccupant(unit, this.units[unit][2], this.units[unit][3]);
                        } else {
                           this.explodeUnitsAt(this.units[unit][2], this.units[unit][3]);
                        }
                     } else {
                        this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] = unit;
                     }

                     // Must run after the head position changes. moveTrail frees the oldest trail
                     // cell and copies the new head into entry 0.
                     this.moveTrail(unit);
                     // From here on the direction just used counts as the previous one, for
                     // assignShape and drawHeadStub.
                     this.previousMoves[unit] = this.unitMoves[unit];
                  }
               }
               break;
            // Direction 1 repeats the steps of direction 0 on offsets[1] and the row.
            case 1:
               if(this.explosionStep[unit] != -1) {
                  this.advanceExplosion(unit);
               } else {
                  if(this.unitOffsets[unit][1] == 0) {
                     this.chooseDirection(unit);
                     this.assignShape(unit);
                  }

                  if(this.unitOffsets[unit][1] < Config.halfTileWidth * 12) {
                     this.unitOffsets[unit][1] += this.speedTable[this.units[unit][6]];
                     this.updateItemEffects(unit);
                  } else {
                     this.units[unit][6] = this.unitSpeedLevel[unit];
                     this.decided[unit] = false;
                     this.pathSegments[unit][0][3] = this.shapeKeys[unit];
                     this.unitOffsets[unit][1] = -Config.halfTileWidth * 12;
                     ++this.units[unit][3];
                     if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != -1) {
                        if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] == 101) {
                           this.collectItem(unit, this.findItemIndex(this.units[unit][2], this.units[unit][3]));
                        } else if(this.ghosted[unit] && this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != 999) {
                           this.addOccupant(unit, this.units[unit][2], this.units[unit][3]);
                        } else {
                           this.explodeUnitsAt(this.units[unit][2], this.units[unit][3]);
                        }
                     } else {
                        this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] = unit;
                     }

                     this.moveTrail(unit);
                     this.previousMoves[unit] = this.unitMoves[unit];
                  }
               }
               break;
            // Directions 2 and 3 move the offset down to -halfTileWidth * 12, then flip it to the
            // plus side and step the column or row back by one.
            case 2:
               if(this.explosionStep[unit] != -1) {
                  this.advanceExplosion(unit);
               } else {
                  if(this.unitOffsets[unit][0] == 0) {
                     this.chooseDirection(unit);
                     this.assignShape(unit);
                  }

                  if(this.unitOffsets[unit][0] > -Config.halfTileWidth * 12) {
                     this.unitOffsets[unit][0] -= this.speedTable[this.units[unit][6]];
                     this.updateItemEffects(unit);
                  } else {
                     this.units[unit][6] = this.unitSpeedLevel[unit];
                     this.decided[unit] = false;
                     this.pathSegments[unit][0][3] = this.shapeKeys[unit];
                     this.unitOffsets[unit][0] = Config.halfTileWidth * 12;
                     --this.units[unit][2];
                     if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != -1) {
                        if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] == 101) {
                           this.collectItem(unit, this.findItemIndex(this.units[unit][2], this.units[unit][3]));
                        } else if(this.ghosted[unit] && this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != 999) {
                           this.addOccupant(unit, this.units[unit][2], this.units[unit][3]);
                        } else {
                           this.explodeUnitsAt(this.units[unit][2], this.units[unit][3]);
                        }
                     } else {
                        this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] = unit;
                     }

                     this.moveTrail(unit);
                     this.previousMoves[unit] = this.unitMoves[unit];
                  }
               }
               break;
            case 3:
               if(this.explosionStep[unit] != -1) {
                  this.advanceExplosion(unit);
               } else {
                  if(this.unitOffsets[unit][1] == 0) {
                     this.chooseDirection(unit);
                     this.assignShape(unit);
                  }

                  if(this.unitOffsets[unit][1] > -Config.halfTileWidth * 12) {
                     this.unitOffsets[unit][1] -= this.speedTable[this.units[unit][6]];
                     this.updateItemEffects(unit);
                  } else {
                     this.units[unit][6] = this.unitSpeedLevel[unit];
                     this.decided[unit] = false;
                     this.pathSegments[unit][0][3] = this.shapeKeys[unit];
                     this.unitOffsets[unit][1] = Config.halfTileWidth * 12;
                     --this.units[unit][3];
                     if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != -1) {
                        if(this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] == 101) {
                           this.collectItem(unit, this.findItemIndex(this.units[unit][2], this.units[unit][3]));
                        } else if(this.ghosted[unit] && this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] != 999) {
                           this.addOccupant(unit, this.units[unit][2], this.units[unit][3]);
                        } else {
                           this.explodeUnitsAt(this.units[unit][2], this.units[unit][3]);
                        }
                     } else {
                        this.cellOccupants[this.units[unit][2]][this.units[unit][3]][0] = unit;
                     }

                     this.moveTrail(unit);
                     this.previousMoves[unit] = this.unitMoves[unit];
                  }
               }
            }
         }
      }

   }

   /**
    * One tick of the game, meant to be called repeatedly. In play it runs the two intro phases as
    * blocking 500 ms holds, then adds 50 ms of game time, moves the units, and checks the timer
    * and the end of the level. On the results screen it pays the time bonus. Every tick ends by
    * flushing the screen, and any exception is printed and the tick dropped.
    */
   public void gameLoop() {
      try {
         if(this.state == 1) {
            if(!paused) {
               Sound.play(2, true);
            } else {
               Sound.stop();
            }

            if(this.introPhase == 0) {
               Platform.flushScreen();
               Platform.sleep(500);
               this.introPhase = 1;
               return;
            }

            if(this.introPhase == 1) {
               Platform.flushScreen();
               Platform.sleep(500);
               this.introPhase = 2;
               return;
            }

            this.gameTime += 50L;
            ++this.frameTick;
            // Measured from lastTick, which resetLevel sets to 0.
            this.levelTimer = this.gameTime - this.lastTick;
            this.updateUnits();
            // Running out of time loses a life. The timer is clamped so the HUD shows 00:00.
            if(this.levelTimer > this.timeLimit) {
               this.state = 3;
               this.levelTimer = this.timeLimit;
            }

            // Checked after the timeout, so clearing the last unit on the same tick replaces a
            // timeout with state 2, unless the player is exploding, which gives state 3.
            if(this.activeUnits == 0) {
               if(this.explosionStep[0] != -1) {
                  this.state = 3;
               } else {
                  // Clearing the highest unlocked level unlocks the next one, up to the number of
                  // levels, and saves settings slot 0.
                  if(this.level >= Config.maxLevel) {
                     if(Config.maxLevel < Config.levelData.length) {
                        Config.maxLevel = this.level + 1;
                     }

                     GameEngine.instance.saveSettings(0);
                  }

                  this.state = 2;
               }
            }
         } else {
            Sound.stop();
         }

         // On the results screen each tick adds one second of bonus worth 10 points until the
         // remaining time is used up. A partial last second still pays 10, and then levelTimer is
         // clamped and the bonus is marked taken.
         if(this.state == 6 && !this.bonusTaken) {
            if(this.timeLimit > this.levelTimer) {
               this.levelTimer += 1000L;
               this.score += 10;
            } else {
               this.levelTimer = this.timeLimit;
               this.bonusTaken = true;
            }
         }

         Platform.flushScreen();
      } catch (Exception e) {
         System.out.println("run = " + e.toString());
      }

   }
}
