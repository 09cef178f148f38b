/*
 * Runs a fixed 132 by 176 pixel game screen as a state machine held in the static field state:
 * splash images, loading of shared graphics, the main menu, step-by-step loading of menus or a
 * level, play, in-game menus, results and high-score name entry. render is called once per frame
 * and dispatches on state; keyPressed, keyReleased and commandAction change state, fill menus or
 * call Game.startLoading. While state is 4 or 9, render advances updateLoading by one step per
 * frame until loadStep reaches 1024. All data is static and shared: actor arrays with their
 * counts, tile layers, camera, menus and loaded images. Settings and scores persist in the record
 * "albo2cfg" and a level save in "albo2sv", and each writer and reader must use the same field
 * order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends MainCanvas implements CommandListener {
   /**
    * Reused for several jobs by state: in state 1 a bitmask whose bits 0 to 5 pick the open menu
    * and whose bit 0x40 shows panels[1]; in state 5 the score waiting to be entered; in state 11
    * the state to switch to; during loading the running index into images.
    */
   static int screenFlags;
   /**
    * Values used here: 0 splash, 1 main menu, 2 play, 3 in-game menu, 4 loading a save, 5 name
    * entry, 6 menu after the last life, 7 level results, 8 final results, 9 loading, 10 scripted
    * camera sequence, 11 draw once then jump to screenFlags, 12 loading shared graphics.
    */
   static int state;
   /**
    * Three sprites whose roles depend on the screen: on menus the title image, the menu.pak image
    * and the list marker; during play the digit strip used by drawNumber, the HUD bar at y 160,
    * and a marker.
    */
   static Sprite[] panels;
   static short levelNumber;
   /**
    * Lives left beyond the current one; the HUD shows lives + 1, so 3 displays as 4.
    */
   static byte lives;
   /**
    * Set by loadSaveFlag when a save exists with lives above zero; it adds the first main menu
    * entry and shifts every later index by one.
    */
   static boolean canContinue;
   /**
    * Step of the state 10 sequence; odd steps are waits that end after one second.
    */
   static byte eventStep;
   /**
    * Millisecond tick of the last timed event, compared against MainCanvas.lastTick for splash
    * delays, event waits and the death delay.
    */
   static long stateTimer;
   /**
    * Highest level reached; the level-select menu lists levels 0 to bestLevel.
    */
   static short bestLevel;
   /**
    * Number of the next /spN.bin splash to load; lastSplashIndex keeps the last one that loaded so
    * the menu can show it again as its title.
    */
   static byte splashIndex;
   static byte lastSplashIndex;
   /**
    * Set while a key is down on the main menu; commandAction checks it so an OK command does not
    * toggle an options entry a second time.
    */
   static boolean keyHeld;
   static ListPanel[] menus;
   /**
    * Pak stream that stays open across several frames of loading and is closed and cleared when
    * that loading ends.
    */
   static DataInputStream loader;
   /**
    * Parallel to images; the first resourceCount entries are the shared graphics from gr.pak and
    * any entries after them are the current level's graphics.
    */
   static short[] resourceIds;
   static SpriteData[] images;
   static int resourceCount;
   /**
    * Step counter of the current loading job: an image index in state 12, the updateLoading step
    * otherwise, with 1024 marking the end.
    */
   static int loadStep;
   static String[] menuLabels;
   /**
    * Width in pixels of the loading bar, from 0 to 130.
    */
   static int progress;
   static String[] hudTexts;
   /**
    * Read by updateLoading from step 100 on: true builds the menus, false builds a level.
    */
   static boolean menuLoad;
   static Actor[] particles;
   static int particleCount;
   static Actor player;
   static TileLayer backdrop;
   static TileLayer map;
   static TileLayer background;
   static TileLayer foreground;
   static Actor[] enemies;
   static int enemyCount;
   static Actor[] springs;
   static int springCount;
   static int leverCount;
   static Actor[] levers;
   static Actor[] pickups;
   static int pickupCount;
   static Actor[] blocks;
   static int blockCount;
   static Actor[] projectiles;
   static int projectileCount;
   /**
    * Actor the camera follows in cameraMode 0, set while the state 10 sequence runs.
    */
   static Actor currentActor;
   /**
    * 0 centres on currentActor at once; 1 follows the player through computeCameraX and
    * computeCameraY, at most 16 px per frame on each axis.
    */
   static byte cameraMode;
   static int cameraX;
   static int cameraY;
   /**
    * Right and bottom edges of the visible world in pixels; the bottom is cameraY + 160 because
    * the lowest 16 rows hold the HUD bar.
    */
   static int viewRight;
   static int viewBottom;
   /**
    * When true, play keeps cameraY where it is; level start clears it.
    */
   static boolean locked;
   /**
    * Number of the checkpoint rectangle that last caused a save, -1 after a level loads so the
    * first checkpoint reached saves.
    */
   static int lastZone;
   /**
    * Play time in ms for the level from earlier runs; the current run adds MainCanvas.lastTick -
    * startTime, counted from startTime.
    */
   static long elapsedTime;
   static long startTime;
   static long lastSaveTime;
   static short startStomps;
   static boolean menuVisible;
   static String[] scoreNames;
   static int[] highScores;
   /**
    * Four shorts per rectangle as left, top, right, bottom in world pixels; the last rectangle
    * ends the level.
    */
   static short[] collisionRects;
   /**
    * Read from the level file; 16777215 means drawWorld skips the solid fill.
    */
   static int backgroundColor;
   /**
    * When true, loading frees and reloads the level graphics and actor types; when false the ones
    * in memory are reused.
    */
   static boolean reloadRequested;
   /**
    * Toggled by a key once cheatMatched is set.
    */
   static boolean vulnerable;
   /**
    * Number of keys of cheatCode matched so far.
    */
   static byte cheatIndex;
   static boolean cheatMatched;
   static int[] cheatCode;
   static boolean soundOn;
   static boolean musicOn;
   static boolean vibrateOn;

   static {
      GameScreen.scoreNames = new String[4];
      GameScreen.highScores = new int[4];
      GameScreen.panels = new Sprite[3];
      GameScreen.cheatMatched = false;
      // key sequence that unlocks the cheat keys on the main menu
      GameScreen.cheatCode = new int[]{49, 51, 48, 49, 51, 48};
      GameScreen.vulnerable = true;
      // True at start so the first level load reads its graphics and actor types.
      GameScreen.reloadRequested = true;
   }

   /**
    * Reads the strings of mn.bin only to get the default high-score names for loadConfig, then
    * starts on the splash state.
    */
   GameScreen() throws Exception {
      super(false);
      DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
      String[] texts = Game.readStringArray(stream);
      stream.close();
      loadConfig(texts);
      state = 0;
   }

   /**
    * Puts the score at the first slot holding a strictly lower score, shifts the slots below down
    * by one and drops the last. Scores 80, 68, 55, 32 with 60 give 80, 68, 60, 55; a score equal
    * to an entry goes below it, and one not above any is not stored.
    */
   static void insertScore(String name, int score) {

      int index = 0;

      while(index < 4) {
         if(score > highScores[index]) {
            System.arraycopy(highScores, index, highScores, index + 1, 3 - index);
            System.arraycopy(scoreNames, index, scoreNames, index + 1, 3 - index);
            scoreNames[index] = name;
            highScores[index] = score;
            break;
         }

         ++index;
      }

   }

   /**
    * Returns the array to keep, grown by 4 slots when full (count 8 in an 8-slot array gives 12
    * slots); the caller must store the result and raise its own count.
    */
   static Actor[] appendActor(Actor[] source, int count, Actor actor) {
      if(count == source.length) {
         Actor[] result = new Actor[count + 4];
         System.arraycopy(source, 0, result, 0, count);
         source = result;
      }

      source[count] = actor;
      return source;
   }

   /**
    * The save record starts with the level short; the next byte is the saved lives, and
    * canContinue is set when it is above zero. Any failure, a missing record included, clears it.
    */
   static void loadSaveFlag() {

      try {
         DataInputStream stream = Game.readRecord("albo2sv");
         stream.readShort();
         canContinue = (stream.readByte() > 0);
         stream.close();
      } catch (Exception e) {
         canContinue = false;
      }

   }

   /**
    * Soft-key handler for the current state; any exception ends the call with nothing further
    * done.
    */
   public void commandAction(Command command, Displayable displayable) {
      try {
         switch(state) {
            case 0:
               // Backdates the timer by 1501 ms so the next render sees more than 1500 ms passed
               // and loads the next splash at once.
               stateTimer = MainCanvas.lastTick - 1500L - 1L;
               return;
            case 1:
               // Bit 0 means the main menu is open.
               if((screenFlags & 1) != 0) {
                  // The first command only shows the menu.
                  if(!menuVisible) {
                     menuVisible = true;
                     return;
                  }

                  if(command.getCommandType() == Command.BACK) {
                     menuVisible = false;
                     return;
                  }

                  if(command.getCommandType() == Command.OK) {
                     // without a save game the first main menu entry is missing
                     int choice = menus[0].selected + (canContinue ? 0 : 1);
                     switch(choice) {
                        case 0:
                           // Choice 0 continues the save: its level is read and reloaded with
                           // state 4, so loading ends in loadGameState.
                           state = 4;
                           levelNumber = Game.readRecord("albo2sv").readShort();
                           reloadRequested = true;
                           MainCanvas.stopPlayer(0);
                           Game.startLoading(false);
                           return;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                           // Choices 1 to 5 open menus[choice] by setting its bit: 1 gives 2, the
                           // level select, and 2 gives 4, the options; the others give 8, 16 or
                           // 32, which any later command closes.
                           screenFlags = 1 << choice;
                           return;
                        case 6:
                           Game.exitGame();
                           return;
                        default:
                           return;
                     }
                  }

                  return;
               }

               if((screenFlags & 2) != 0) {
                  if(command.getCommandType() == Command.BACK) {
                     screenFlags = 1;
                     return;
                  }

                  if(command.getCommandType() == Command.OK) {
                     // The last entry of the level list is not a level; any other index is the
                     // level number.
                     int level = menus[1].selected;
                     if(level < menus[1].count - 1) {
                        levelNumber = (short)menus[1].selected;
                        // A level picked here starts a new run with 3 extra lives, 10 ammo and
                        // zeroed counters.
                        lives = 3;
                        Actor.ammo = 10;
                        Actor.stompCount = 0;
                        Actor.kills = 0;
                        MainCanvas.stopPlayer(0);
                        state = 9;
                        reloadRequested = true;
                        Game.startLoading(false);
                        return;
                     }

                     // Choosing the last entry cuts the list to two items, with that entry at
                     // index 1 and selected.
                     menus[1].items[1] = menus[1].items[level];
                     menus[1].count = 2;
                     menus[1].selected = 1;
                     menus[1].scroll = 0;
                     return;
                  }
               }

               // Bits 3 to 5 are panels that return to the main menu on any command.
               if((screenFlags & 0x38) != 0) {
                  screenFlags = 1;
                  return;
               }

               if((screenFlags & 4) != 0) {
                  if(command.getCommandType() == Command.BACK) {
                     // Leaving options copies the check boxes to the flags in the order vibrate,
                     // sound, music; a list of two boxes leaves musicOn as it is.
                     vibrateOn = menus[2].checked[0];
                     soundOn = menus[2].checked[1];
                     if(menus[2].checked.length > 2) {
                        musicOn = menus[2].checked[2];
                     }

                     screenFlags = 1;
                     MainCanvas.syncSound();
                     return;
                  }

                  if(command.getCommandType() == Command.OK && !keyHeld) {
                     keyHeld = true;
                     // Passes key 1 to the options list while keyHeld is set, then clears it.
                     menus[2].keyPressed(1);
                     keyHeld = false;
                     return;
                  }
               }

               return;
            case 2:
               // Any command during play pauses into the in-game menu.
               showGameMenu();
               state = 3;
               return;
            case 3:
               if(command.getCommandType() == Command.BACK) {
                  // BACK returns to play; OK goes on to handleMenuSelect below.
                  state = 2;
               }
               break;
            case 5:
               if(command.getCommandType() == Command.BACK) {
                  // BACK is passed to the name-entry list as key 2.
                  menus[1].keyPressed(2);
               }

               if(command.getCommandType() == Command.OK) {
                  // screenFlags holds the score computed before name entry; then screenFlags 9
                  // makes state 11 switch to loading after one frame.
                  insertScore(menus[1].items[0], screenFlags);
                  state = 11;
                  screenFlags = 9;
                  Game.startLoading(true);
               }
               return;
            case 6:
               break;
            default:
               return;
         }

         if(command.getCommandType() == Command.OK) {
            handleMenuSelect();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Fills menus[0] with four result lines: after a level, texts 0 to 2, stomps this level over
    * enemyCount, and the time as h:m:s without padding (3725 s gives 1:2:5); otherwise texts
    * 5 to 8.
    */
   static void showResults(boolean levelDone) {
      // panel.flags and panel.type are set to the values this results layout needs.
      ListPanel panel = menus[0];
      panel.setCapacity(4);
      panel.count = 0;
      panel.title = "";
      panel.type = 2;
      panel.flags = 90;
      if(levelDone) {
         int seconds = (int)(elapsedTime / 1000L);
         String timeText = hudTexts[3] + seconds / 3600 + ":";
         int rest = seconds % 3600;
         timeText = timeText + rest / 60 + ":";
         timeText = timeText + rest % 60;
         panel.addItem(hudTexts[0]);
         panel.addItem(hudTexts[1]);
         // startStomps holds stompCount at level start: 12 now, 7 at start and 5 enemies show 5/5.
         panel.addItem(hudTexts[2] + (Actor.stompCount - startStomps) + "/" + enemyCount);
         panel.addItem(timeText);
      } else {
         panel.addItem(hudTexts[5]);
         panel.addItem(hudTexts[6]);
         panel.addItem(hudTexts[7]);
         panel.addItem(hudTexts[8]);
      }

      panel.computeSize();
   }

   /**
    * Refills menus[0] with entries for labels 2 and 4, plus 3 except in state 6; handleMenuSelect
    * treats index 0 and 1 by number and any other index as resume, so 6 offers no resume entry.
    * Selection starts on index 1.
    */
   static void showGameMenu() {
      // Refreshes canContinue from the save record before the menu is used.
      loadSaveFlag();
      ListPanel panel = menus[0];
      panel.count = 0;
      panel.selected = 1;
      panel.addItem(menuLabels[2]);
      panel.addItem(menuLabels[4]);
      if(state != 6) {
         panel.addItem(menuLabels[3]);
      }

      panel.computeSize();
      // A list taller than the 176 px screen is cut to screen height.
      if(panel.height > 176) {
         panel.height = 176;
      }

   }

   /**
    * Per-frame drawing and logic; in play it updates actors, moves the camera, checks the
    * checkpoint and exit rectangles and draws the world. Any Throwable ends the frame without
    * further work.
    */
   void render(Graphics graphics) {
      try {
         graphics.setClip(0, 0, 132, 176);
         switch(state) {
            case 0:
               // The first frame of state 0 only starts the timer.
               if(stateTimer == 0L) {
                  stateTimer = MainCanvas.lastTick;
                  return;
               }

               if(MainCanvas.lastTick - stateTimer > 1500L) {
                  try {
                     // Loads /sp<splashIndex>.bin and centres it; when no such resource exists the
                     // catch below runs instead.
                     DataInputStream stream = new DataInputStream("L".getClass().getResourceAsStream("/sp" + splashIndex + ".bin"));
                     SpriteData data = MainCanvas.readSprites((short)0, stream);
                     stream.close();
                     panels[0] = new Sprite(data, data.width, data.height);
                     panels[0].setPosition(132 - data.width >> 1, 176 - data.height >> 1);
                     lastSplashIndex = splashIndex;
                     ++splashIndex;
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 132, 176);
                     drawHud(graphics);
                     stateTimer = System.currentTimeMillis();
                     return;
                  } catch (Exception e) {
                     // no further splash screens: start loading the shared graphics
                     loader = new DataInputStream("L".getClass().getResourceAsStream("/gr.pak"));
                     // gr.pak header: an entry count, then per entry an int id and 8 more bytes
                     // that are skipped; the image data follows and is read one image per frame in
                     // state 12.
                     resourceIds = new short[resourceCount = loader.readInt()];
                     images = new SpriteData[resourceCount];
                     loadStep = 0;

                     while(loadStep < resourceCount) {
                        resourceIds[loadStep] = (short)loader.readInt();
                        loader.skip(8L);
                        ++loadStep;
                     }

                     state = 12;
                     loadStep = 0;
                     return;
                  }
               }
               return;
            case 1:
               graphics.setColor(0);
               graphics.fillRect(0, 0, 132, 176);
               panels[0].draw(graphics);
               if(menuVisible) {
                  int index = 6;

                  // Counts down from 5, so the highest set bit among 0 to 5 picks the menu shown
                  // and keys go to the same one.
                  while(--index >= 0) {
                     if((screenFlags & 1 << index) != 0) {
                        menus[index].paint(graphics);
                        break;
                     }
                  }
               }

               // Bit 0x40 is set when the key sequence on the main menu matches.
               if((screenFlags & 0x40) != 0) {
                  panels[1].draw(graphics);
               }
               return;
            case 2:
               break;
            case 3:
            case 6:
            case 7:
            case 8:
               // These states show the frozen world under a menu; nothing is updated.
               drawWorld(graphics);
               menus[0].paint(graphics);
               if(state == 8) {
                  graphics.setColor(menus[0].textColor);
                  // drawWorld leaves the clip at the top 160 rows, so it is widened again before
                  // the text is drawn.
                  graphics.setClip(0, 0, 132, 176);
                  // The text is centered against the bottom edge.
                  graphics.drawString(hudTexts[9], 66, 176 - graphics.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
               }
               return;
            case 4:
            case 9:
               updateLoading(graphics);
               drawHud(graphics);
               return;
            case 5:
               menus[1].paint(graphics);
               return;
            case 10:
               // Odd steps wait; once a second has passed since the step before, the next step
               // runs.
               if(MainCanvas.lastTick - stateTimer > 1000L && (eventStep & 1) == 1) {
                  ++eventStep;
               }

               switch(eventStep) {
                  case 0:
                     // Step 0 switches currentActor, set elsewhere before state 10; step 2 then
                     // moves the camera to the block indexed by its rangeMax.
                     currentActor.toggleMode();
                     ++eventStep;
                     stateTimer = MainCanvas.lastTick;
                     break;
                  case 2:
                     currentActor = blocks[currentActor.rangeMax];
                     cameraMode = 0;
                     ++eventStep;
                     stateTimer = MainCanvas.lastTick;
                     break;
                  case 4:
                     // Step 4 switches that block between states 0 and 4.
                     currentActor.setState(currentActor.state == 0?4:0);
                     ++eventStep;
                     stateTimer = MainCanvas.lastTick;
                     break;
                  case 5:
                     if(currentActor.typeId >> 5 == 9 && currentActor.state != 0) {
                        // For blocks whose typeId >> 5 is 9, the timer is held 333 ms behind while
                        // the block's state is not 0, so step 5 waits until it reaches 0 and then
                        // a further second.
                        stateTimer = MainCanvas.lastTick - 333L;
                     }
                     break;
                  case 6:
                     // Step 6 ends the sequence and gives the camera back to the player; state 10
                     // breaks into the play update below, so the world keeps moving the whole
                     // time.
                     state = 2;
                     currentActor = null;
                     cameraMode = 1;
                     cameraX = computeCameraX();
                     break;
                  default:
                     break;
               }
               break;
            case 11:
               drawWorld(graphics);
               // State 11 draws one frame of the world and then switches to the state stored in
               // screenFlags.
               state = screenFlags;
               return;
            case 12:
               if(loadStep < resourceCount) {
                  images[loadStep] = MainCanvas.readSprites(resourceIds[loadStep], loader);
                  // Bar width grows with images loaded: 3 of 10 gives 130 * 3 / 10 = 39.
                  progress = 130 * ++loadStep / resourceCount;
                  drawHud(graphics);
                  return;
               }

               loader.close();
               loader = null;
               // Shared graphics are loaded; the next job builds the menus.
               state = 9;
               Game.startLoading(true);
               return;
            default:
               return;
         }

         int index;
         // Blocks are updated before the player.
         for(index = blockCount; --index >= 0; blocks[index].updatePosition()) {
            ;
         }

         player.update();
         switch(cameraMode) {
            case 0:
               {
                  int x = currentActor.posX;
                  // Keeps the target at screen x 66, half the view width, clamped to the map.
                  x -= 66;
                  cameraX = x > 0?x:0;
                  cameraX = cameraX + 132 > map.pixelWidth?map.pixelWidth - 132:cameraX;
                  cameraY = computeCameraY(currentActor.posY);
                  break;
               }
            case 1:
               {
                  int playerX = player.posX;
                  int previousX = cameraX;
                  cameraX = computeCameraX();
                  // Limits each camera move to 16 px per frame: from 100 toward 140 the camera
                  // moves to 116.
                  if(Math.abs(cameraX - previousX) > 16) {
                     cameraX = previousX + (previousX < cameraX?16:-16);
                  }

                  // While locked is set the vertical position stays put.
                  if(!locked) {
                     int previousY = cameraY;
                     cameraY = computeCameraY(player.posY);
                     if(Math.abs(cameraY - previousY) > 16) {
                        cameraY = previousY + (previousY < cameraY?16:-16);
                     }
                  }
                  break;
               }
            default:
               break;
         }

         viewRight = cameraX + 132;
         viewBottom = cameraY + 160;
         // Matches the collision box used below: posX + 6 to posX + 22 and posY + 6 to posY + 30.
         player.sprite.setBounds(6, 6, 16, 24);

         for(index = enemyCount; --index >= 0; enemies[index].updateEnemy()) {
            ;
         }

         for(index = projectileCount; --index >= 0; projectiles[index].updateProjectile()) {
            ;
         }

         for(index = pickupCount; --index >= 0; pickups[index].collectPickup()) {
            ;
         }

         for(index = leverCount; --index >= 0; levers[index].updateVisibility()) {
            ;
         }

         for(index = springCount; --index >= 0; springs[index].bouncePlayer()) {
            ;
         }

         for(index = particleCount; --index >= 0; particles[index].updateParticle()) {
            ;
         }

         int left = player.posX + 6;
         int top = player.posY + 6;
         int right = left + 16;
         int bottom = top + 24;
         int position = 0;

         // the last rectangle is the level exit, the others are checkpoints
         while(position < collisionRects.length) {
            // The four reads advance position by 4 for each rectangle, so after a hit it points
            // just past the rectangle hit.
            if(!Game.rectsOverlap(left, top, right, bottom, collisionRects[position++], collisionRects[position++], collisionRects[position++], collisionRects[position++])) {
               continue;
            }

            // position equal to the array length means the last rectangle, the level exit, was
            // hit.
            if(position == collisionRects.length) {
               elapsedTime += MainCanvas.lastTick - startTime;
               showResults(true);
               state = 7;
               if(soundOn) {
                  MainCanvas.stopPlayer(0);
                  MainCanvas.playSound(7);
               }
            } else {
               // Rectangle number from 1; a new checkpoint saves at once and staying inside the
               // same one saves again once 60 s have passed since the last save.
               int zone = position >> 2;
               if(lastZone != zone || MainCanvas.lastTick - lastSaveTime > 60000L) {
                  lastZone = zone;
                  lastSaveTime = MainCanvas.lastTick;
                  saveGameState();
               }
            }
            // Only the first rectangle touched is handled each frame.
            break;
         }

         drawWorld(graphics);
         // Player state 3 with 3 s gone by since stateTimer, set elsewhere, ends this life: with
         // lives left in the save the save is loaded again, otherwise the game-over menu opens.
         if(player.state == 3 && MainCanvas.lastTick - stateTimer > 3000L) {
            loadSaveFlag();
            if(canContinue) {
               resumeSavedGame();
               return;
            }

            state = 6;
            showGameMenu();
         }
      } catch (Throwable t) {
         ;
      }
   }

   /**
    * Draw order sets layering, from background up to foreground with the player under levers. The
    * HUD bar and numbers are drawn first; world clipping ends at y 160 so they stay visible.
    */
   static void drawWorld(Graphics graphics) {
      panels[1].draw(graphics);
      drawNumber(graphics, lives + 1, 23);
      drawNumber(graphics, Actor.kills, 76);
      drawNumber(graphics, Actor.ammo, 119);
      // Nothing is drawn in the 160 play rows before this fill, so skipping it leaves the previous
      // frame behind the layers.
      if(backgroundColor != 16777215) {
         graphics.setColor(backgroundColor);
         graphics.fillRect(0, 0, 132, 160);
      }

      // the background scrolls proportionally slower than the map
      int offsetX = map.pixelWidth - 132 == 0?0:cameraX * (background.pixelWidth - 132) / (map.pixelWidth - 132);
      int offsetY = map.pixelHeight - 160 == 0?0:cameraY * (background.pixelHeight - 160) / (map.pixelHeight - 160);
      graphics.translate(0 - offsetX, 0 - offsetY);
      graphics.clipRect(offsetX, offsetY, 132, 160);
      background.paint(graphics);
      // Undoes the background offset before the camera translation, so both clips work out to the
      // same 132 by 160 screen area.
      graphics.translate(0 + offsetX, 0 + offsetY);
      graphics.translate(0 - cameraX, 0 - cameraY);
      graphics.clipRect(cameraX, cameraY, 132, 160);
      backdrop.paint(graphics);

      int index;
      Actor actor;
      for(index = blockCount; --index >= 0; ) {
         actor = blocks[index];
         if(actor.active) {
            actor.sprite.draw(graphics);
         }
      }

      map.paint(graphics);

      for(index = enemyCount; --index >= 0; ) {
         actor = enemies[index];
         if(actor.active) {
            actor.paint(graphics);
         }
      }

      for(index = springCount; --index >= 0; ) {
         actor = springs[index];
         if(actor.active) {
            actor.sprite.draw(graphics);
         }
      }

      for(index = pickupCount; --index >= 0; ) {
         actor = pickups[index];
         if(actor.active) {
            actor.sprite.draw(graphics);
         }
      }

      for(index = projectileCount; --index >= 0; projectiles[index].sprite.draw(graphics)) {
         ;
      }

      for(index = particleCount; --index >= 0; particles[index].sprite.draw(graphics)) {
         ;
      }

      player.sprite.draw(graphics);

      for(index = leverCount; --index >= 0; ) {
         actor = levers[index];
         if(actor.active) {
            actor.sprite.draw(graphics);
         }
      }

      foreground.paint(graphics);
      // The translation is restored but the clip stays at the top 160 rows.
      graphics.translate(0 + cameraX, 0 + cameraY);
   }

   /**
    * Draws panels[0] and, after the splash state, a red bar of width progress on the lowest 3
    * rows.
    */
   static void drawHud(Graphics graphics) {
      if(panels != null && panels[0] != null) {
         panels[0].draw(graphics);
      }

      if(state != 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 173, 132, 3);
         graphics.setColor(16711680);
         graphics.drawLine(1, 174, progress, 174);
      }

   }

   /**
    * Draws value right-aligned, one digit frame per 8 px going left from x: 125 at x 119 puts 5 at
    * 119, 2 at 111 and 1 at 103; 0 draws a single 0.
    */
   static void drawNumber(Graphics graphics, int value, int x) {
      Sprite digits = panels[0];

      do {
         digits.frameIndex = value % 10;
         digits.setPosition(x, 165);
         digits.draw(graphics);
         x -= 8;
         value /= 10;
      } while(value > 0);

   }

   /**
    * Searches from the end, so a later duplicate id wins; an id not listed ends the search at -1
    * and the array access throws.
    */
   static SpriteData findResource(int id) {
      int index = resourceIds.length;

      while(--index >= 0 && id != resourceIds[index]) {
         ;
      }

      return images[index];
   }

   /**
    * The margins always sum to 132, fixing the player's screen x; facing left puts the player
    * nearer the right edge. Facing right with no hit and posX 200 gives 195; the result is clamped
    * to 0 through map.pixelWidth - 132.
    */
   static int computeCameraX() {
      int leftMargin;
      int rightMargin;
      // With lookAhead the player sits nearer the screen edge behind them, so more is visible
      // ahead.
      if(Actor.lookAhead) {
         if(player.facingLeft) {
            leftMargin = 104;
            rightMargin = 28;
         } else {
            leftMargin = 0;
            rightMargin = 132;
         }
      } else if(player.facingLeft) {
         leftMargin = 99;
         rightMargin = 33;
      } else {
         leftMargin = 5;
         rightMargin = 127;
      }

      return player.posX <= leftMargin?0:(player.posX >= map.pixelWidth - rightMargin?map.pixelWidth - 132:player.posX - leftMargin);
   }

   /**
    * Keeps y 80 px below the top of the view, that is max(0, y - 80), capped at map.pixelHeight -
    * 160; with lookAhead a positive y is pushed 80 px further. y 200 with map.pixelHeight 480 gives
    * 120.
    */
   static int computeCameraY(int y) {
      if(Actor.lookAhead && y > 0) {
         y += 80;
      }

      int offset;
      // Any y up to 80 gives offset 0, so cameraY is 0 until the player is more than 80 px down.
      if(y <= 80) {
         offset = 0;
      } else if(y > 0) {
         offset = -(y - 80);
      } else {
         offset = 0;
      }

      return map.pixelHeight - 80 <= y?map.pixelHeight - 160:-offset;
   }

   /**
    * Key handler for the current state; codes are first mapped by MainCanvas.mapKeyCode and any
    * exception is dropped.
    */
   protected void keyPressed(int keyCode) {
      try {
         int key = MainCanvas.mapKeyCode(keyCode);
         switch(state) {
            case 0:
               stateTimer = MainCanvas.lastTick - 1500L - 1L;
               return;
            case 1:
               keyHeld = true;
               // The first key only reveals the main menu.
               if(!menuVisible) {
                  menuVisible = true;
                  return;
               }

               if(menuVisible) {
                  if(!cheatMatched) {
                     // A wrong key resets the count to 0 and is not tried again as the first key
                     // of the sequence.
                     if(cheatCode[cheatIndex] == key) {
                        ++cheatIndex;
                     } else {
                        cheatIndex = 0;
                     }

                     if(cheatIndex == cheatCode.length) {
                        screenFlags |= 0x40;
                        cheatMatched = true;
                        return;
                     }
                  }

                  // Once the sequence has matched, the next key only hides the panels[1] overlay.
                  if((screenFlags & 0x40) != 0) {
                     screenFlags &= ~0x40;
                     return;
                  }

                  int index = 6;

                  while(--index >= 0) {
                     if((screenFlags & 1 << index) != 0) {
                        menus[index].keyPressed(key);
                        break;
                     }
                  }
               }
               return;
            case 2:
               // Input is ignored while the player is in states 3 or 8.
               if(player.state != 3 && player.state != 8 && state != 10) {
                  switch(key) {
                     case 1:
                        showGameMenu();
                        state = 3;
                        break;
                     case 3:
                     case 50:
                        // Each key sets a flag read by Actor and passes an action number to
                        // setAction.
                        Actor.jumpHeld = true;
                        player.setAction(5);
                        break;
                     case 4:
                     case 56:
                        Actor.lookAhead = true;
                        break;
                     case 5:
                     case 52:
                        Actor.wantsLeft = true;
                        player.setAction(10);
                        break;
                     case 6:
                     case 54:
                        Actor.wantsRight = true;
                        player.setAction(9);
                        break;
                     case 7:
                     case 53:
                        Actor.fired = true;
                        player.setAction(4);
                        break;
                     case 35:
                        if(cheatMatched) {
                           vulnerable = !vulnerable;
                        }
                        break;
                     case 42:
                        // After the sequence this key ends the level with results, as reaching the
                        // exit does.
                        if(cheatMatched && key == 42) {
                           elapsedTime += MainCanvas.lastTick - startTime;
                           showResults(true);
                           state = 7;
                        }
                        break;
                     case 49:
                        // These two keys set a direction flag and jump together.
                        Actor.wantsLeft = true;
                        Actor.jumpHeld = true;
                        player.setAction(5);
                        break;
                     case 51:
                        Actor.wantsRight = true;
                        Actor.jumpHeld = true;
                        player.setAction(5);
                        break;
                     default:
                        break;
                  }

                  return;
               }
               break;
            case 3:
            case 6:
               menus[0].keyPressed(key);
               break;
            case 5:
               menus[1].keyPressed(key);
               break;
            case 7:
               ++levelNumber;
               // Levels run from 0 to 11; after level 11 the final results show.
               if(levelNumber < 12) {
                  state = 9;
                  reloadRequested = true;
                  panels[0].setPosition(0, 176);
                  Game.startLoading(false);
               } else {
                  showResults(false);
                  state = 8;
               }
               break;
            case 8:
               reloadRequested = true;
               // Score is kills + 3 * stomps + 2 * (ammo - 10); 5 kills, 10 stomps and 14 ammo
               // give 43, which beats the default lowest score 32 and opens name entry.
               screenFlags = Actor.kills + 3 * Actor.stompCount + 2 * (Actor.ammo - 10);
               if(screenFlags > highScores[3]) {
                  state = 5;
               } else {
                  state = 9;
                  Game.startLoading(true);
               }
               break;
            default:
               break;
         }

      } catch (Exception e) {
         ;
      }

   }

   /**
    * Releasing any key clears every movement flag, even if another key is still down.
    */
   protected void keyReleased(int keyCode) {
      try {
         MainCanvas.mapKeyCode(keyCode);
         switch(state) {
            case 1:
               keyHeld = false;
               break;
            case 2:
               if(player.state != 3 && player.state != 8 && state != 10) {
                  // A player in state 1 that was moving gets action 8.
                  if((Actor.wantsLeft || Actor.wantsRight) && player.state == 1) {
                     player.setAction(8);
                  }

                  Actor.wantsRight = false;
                  Actor.wantsLeft = false;
                  Actor.lookAhead = false;
                  Actor.jumpHeld = false;
                  Actor.fired = false;
               }
               break;
            default:
               break;
         }

      } catch (Exception e) {
         ;
      }

   }

   /**
    * Record layout must match saveSettings: short bestLevel, booleans sound, music, vibrate, then
    * four UTF name and int score pairs from index 3 down. Any read failure restores all defaults,
    * names from the mn.bin strings.
    */
   static void loadConfig(String[] defaults) {
      try {
         DataInputStream stream = Game.readRecord("albo2cfg");
         bestLevel = stream.readShort();
         soundOn = stream.readBoolean();
         musicOn = stream.readBoolean();
         vibrateOn = stream.readBoolean();

         for(int index = 4; --index >= 0; highScores[index] = stream.readInt()) {
            scoreNames[index] = stream.readUTF();
         }
      } catch (Exception e) {
         bestLevel = 0;
         soundOn = false;
         musicOn = true;
         vibrateOn = true;
         scoreNames[0] = defaults[2];
         scoreNames[1] = defaults[3];
         scoreNames[2] = defaults[4];
         scoreNames[3] = defaults[5];
         highScores[0] = 80;
         highScores[1] = 68;
         highScores[2] = 55;
         highScores[3] = 32;
      }

   }

   /**
    * Reads in saveGameState's order. Enemy, block and lever counts come from the level file, so a
    * save only fits the level it was written on; pickups carry their own count and the array grows
    * when needed.
    */
   static void loadGameState() throws Exception {
      DataInputStream stream = Game.readRecord("albo2sv");
      stream.readShort();
      // Each load costs a life: a save with lives 3 resumes with 2, and the save written at level
      // start then records 2. Once a save holds 0, loadSaveFlag clears canContinue.
      lives = (byte)(stream.readByte() - 1);

      int index;
      for(index = enemyCount; --index >= 0; enemies[index].loadState(stream)) {
         ;
      }

      for(index = blockCount; --index >= 0; blocks[index].loadState(stream)) {
         ;
      }

      for(index = leverCount; --index >= 0; levers[index].loadState(stream)) {
         ;
      }

      // The level file's pickups are dropped; the saved pickups replace them.
      Game.clearArray(pickups, 2);
      pickupCount = stream.readShort();
      if(pickupCount > pickups.length) {
         pickups = new Actor[pickupCount];
      }

      for(index = pickupCount; --index >= 0; pickups[index] = Actor.readActor(stream)) {
         ;
      }

      player.loadState(stream);
      elapsedTime = stream.readLong();
      // The saved time carries on and the new run is counted from now.
      startTime = MainCanvas.lastTick;
      cameraY = computeCameraY(player.posY);
      stream.close();
   }

   /**
    * One step per call so the bar can repaint. Steps 0 to 8 free the previous screen, steps from
    * 100 build the menus when menuLoad is set and a level otherwise, and 1024 ends the sequence.
    */
   static void updateLoading(Graphics graphics) throws Exception {
      switch(loadStep) {
         case 0:
            // Steps 0 to 5 free menus, texts, layers and actors from the previous screen.
            drawHud(graphics);
            MainCanvas.resetBuffer();
            collisionRects = null;
            Game.clearArray(menus, 3);
            menus = null;
            Game.clearArray(panels, 1);
            progress = 1;
            ++loadStep;
            break;
         case 1:
            Game.clearArray(hudTexts, 0);
            hudTexts = null;
            Game.clearArray(menuLabels, 0);
            menuLabels = null;
            progress = 2;
            ++loadStep;
            break;
         case 2:
            // With no level in memory, as after the menus, freeing level objects is skipped and
            // the job goes on at step 6.
            if(player == null) {
               progress = 7;
               loadStep = 6;
               return;
            }

            player.release();
            player = null;
            map.dispose();
            backdrop.dispose();
            background.dispose();
            if(foreground != null) {
               foreground.dispose();
            }

            foreground = null;
            background = null;
            backdrop = null;
            map = null;
            progress = 3;
            ++loadStep;
            break;
         case 3:
            Game.clearArray(enemies, 2);
            enemies = null;
            Game.clearArray(blocks, 2);
            blocks = null;
            progress = 5;
            ++loadStep;
            break;
         case 4:
            Game.clearArray(pickups, 2);
            pickups = null;
            Game.clearArray(particles, 2);
            particles = null;
            Game.clearArray(springs, 2);
            springs = null;
            progress = 6;
            ++loadStep;
            break;
         case 5:
            Game.clearArray(levers, 2);
            levers = null;
            Game.clearArray(projectiles, 2);
            projectiles = null;
            if(Actor.nearestPlatform != null) {
               Actor.nearestPlatform.release();
            }

            if(Actor.nearestEnemy != null) {
               Actor.nearestEnemy.release();
            }

            if(Actor.carrier != null) {
               Actor.carrier.release();
            }

            Actor.carrier = null;
            Actor.nearestEnemy = null;
            Actor.nearestPlatform = null;
            progress = 7;
            ++loadStep;
            break;
         case 6:
            if(reloadRequested) {
               // Actor types are freed only when a level's graphics will be reloaded too.
               Actor.unloadTypes();
            }

            progress = 10;
            ++loadStep;
            break;
         case 7:
            if(reloadRequested && images != null) {
               // Level graphics sit from index resourceCount on; step 8 frees one per frame.
               screenFlags = resourceCount;
               ++loadStep;
            } else {
               progress = 26;
               loadStep = 100;
            }
            break;
         case 8:
            // releases the level graphics that follow the shared ones
            if(screenFlags < resourceIds.length) {
               if(images[screenFlags] != null) {
                  images[screenFlags].release();
               }

               images[screenFlags] = null;
               ++screenFlags;
               // Progress covers 8% to 20%: 5 of 20 level images freed gives 8 + 3 = 11%, and 130
               // * 11 / 100 = 14 px.
               int percent = 8 + 12 * (screenFlags - resourceCount) / (resourceIds.length - resourceCount);
               progress = 130 * percent / 100;
            } else {
               progress = 26;
               loadStep = 100;
            }
            // Returns early, so a freeing step skips the collection and pause at the end.
            return;
         default:
            break;
      }

      if(menuLoad) {
         switch(loadStep) {
            case 100:
               {
                  loadSaveFlag();
                  menuVisible = false;
                  // The last splash shown is loaded again as the menu title image.
                  DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + lastSplashIndex + ".bin"));
                  SpriteData data = MainCanvas.readSprites((short)0, stream);
                  stream.close();
                  panels[0] = new Sprite(data, data.width, data.height);
                  panels[0].setPosition(132 - data.width >> 1, 176 - data.height >> 1);
                  progress = 46;
                  ++loadStep;
                  break;
               }
            case 101:
               {
                  DataInputStream stream = Game.openAt("/menu.pak", 0);
                  SpriteData data = MainCanvas.readSprites((short)0, stream);
                  panels[1] = new Sprite(data, data.width, data.height);
                  panels[1].setPosition(132 - data.width >> 1, 176 - data.height >> 1);
                  // The second image of menu.pak, loaded with id 1024, becomes the list marker.
                  SpriteData markerData = MainCanvas.readSprites((short)1024, stream);
                  panels[2] = new Sprite(markerData, markerData.width, markerData.height);
                  stream.close();
                  progress = 67;
                  ++loadStep;
                  break;
               }
            case 102:
               {
                  DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                  // mn.bin layout after the strings the constructor read: four colours, three font
                  // ints, then per menu its strings and two ints.
                  Game.clearArray(Game.readStringArray(stream), 0);
                  int color1 = stream.readInt();
                  int color2 = stream.readInt();
                  int color3 = stream.readInt();
                  int color4 = stream.readInt();
                  Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                  menus = new ListPanel[6];

                  for(int menuIndex = 0; menuIndex < 6; ++menuIndex) {
                     String[] texts = Game.readStringArray(stream);
                     // The main menu is built first with an empty title; each later menu takes its
                     // title from the main menu entry that opens it, shifted when the continue
                     // entry is missing.
                     menus[menuIndex] = new ListPanel(stream.readInt(), texts.length, menuIndex == 0?"":menus[0].items[canContinue?menuIndex:menuIndex - 1], stream.readInt(), font, color1, color4, color2, color3);
                     if(menuIndex == 1) {
                        // only levels up to the best one reached can be chosen
                        int index = 0;
                        while(index < texts.length & index <= bestLevel) {
                           menus[menuIndex].addItem(texts[index++]);
                        }

                        // The list ends with its last text after the reachable levels; bestLevel 2
                        // gives levels 0, 1, 2 and that entry.
                        menus[menuIndex].addItem(texts[texts.length - 1]);
                     } else {
                        // Without a save the first text, the continue entry, is left out.
                        int index = menuIndex == 0 && !canContinue?1:0;
                        while(index < texts.length) {
                           menus[menuIndex].addItem(texts[index++]);
                        }
                     }

                     if(menuIndex == 0) {
                        menus[0].x = 4;
                        menus[0].y = 156;
                        menus[0].marker = panels[2];
                     }

                     menus[menuIndex].computeSize();
                     menus[menuIndex].listener = Game.screen;
                     if(menus[menuIndex].height > 176) {
                        menus[menuIndex].height = 176;
                     }
                  }

                  stream.close();
                  menus[3].width = 132;
                  menus[1].width = 132;
                  menus[2].checked[0] = vibrateOn;
                  menus[2].checked[1] = soundOn;
                  if(menus[2].checked.length > 2) {
                     menus[2].checked[2] = musicOn;
                  }

                  progress = 88;
                  ++loadStep;
                  break;
               }
            case 103:
               {
                  DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                  // Skips the four colour ints and three font ints, 28 bytes, and the menu labels,
                  // to reach the HUD texts.
                  stream.skip(28L);
                  Game.readStringArray(stream);
                  hudTexts = Game.readStringArray(stream);
                  stream.close();
                  int index = 0;
                  menus[4].setCapacity(4);

                  for(; index < 4; ++index) {
                     // High-score lines are shown as name, " - ", score.
                     menus[4].addItem(scoreNames[index] + " - " + highScores[index]);
                  }

                  menus[4].computeSize();
                  progress = 109;
                  ++loadStep;
                  break;
               }
            case 104:
               screenFlags = 1;
               menuVisible = true;
               // A state still at 0 is left at 0; any other state goes to the main menu.
               if(state != 0) {
                  state = 1;
               }

               loadStep = 1024;
               progress = 130;
               break;
            default:
               break;
         }
      } else {
         switch(loadStep) {
            case 100:
               {
                  // bestLevel rises as soon as a higher level is loaded.
                  if(levelNumber > bestLevel) {
                     bestLevel = levelNumber;
                  }

                  DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                  int color1 = stream.readInt();
                  int color2 = stream.readInt();
                  int color3 = stream.readInt();
                  int color4 = stream.readInt();
                  Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                  menuLabels = Game.readStringArray(stream);
                  hudTexts = Game.readStringArray(stream);
                  stream.close();
                  menus = new ListPanel[2];
                  // In-game menu with room for all labels but the two used as titles; menus[1]
                  // below is the name-entry list.
                  menus[0] = new ListPanel(0, menuLabels.length - 2, menuLabels[0], 90, font, color1, color4, color2, color3);
                  menus[0].listener = Game.screen;
                  menus[1] = new ListPanel(3, 1, menuLabels[1], 410, font, color1, color4, color2, color3);
                  menus[1].addItem(menuLabels[1]);
                  // Letters for each number key, index 0 to 9, for name entry.
                  menus[1].keyLetters = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                  menus[1].computeSize();
                  // The label sizes the list, then the entry text starts empty.
                  menus[1].items[0] = "";
                  menus[1].width = 124;
                  menus[1].listener = Game.screen;
                  progress = 31;
                  ++loadStep;
                  break;
               }
            case 101:
               {
                  // lev.pak begins with the level's count of image ids, 2 bytes each.
                  loader = Game.openAt("/lev.pak", levelNumber);
                  if(reloadRequested) {
                     // keep the shared graphics and make room for the level's own
                     int total = resourceCount + loader.readShort();
                     short[] ids = new short[total];
                     SpriteData[] data = new SpriteData[total];
                     int index = resourceCount;

                     // Moves the shared graphics into the larger arrays and clears the old slots.
                     while(--index >= 0) {
                        ids[index] = resourceIds[index];
                        data[index] = images[index];
                        images[index] = null;
                     }

                     resourceIds = ids;
                     images = data;
                     Game.loadPak("/gr0.pak");
                     screenFlags = resourceCount;
                     progress = 32;
                     ++loadStep;
                     break;
                  }

                  // Without a reload the id list is skipped and graphics already in memory are
                  // used; the job jumps to step 104.
                  loader.skip(loader.readShort() << 1);
                  progress = 96;
                  loadStep = 104;
                  break;
               }
            case 102:
               if(screenFlags < resourceIds.length) {
                  short id;
                  resourceIds[screenFlags] = id = loader.readShort();

                  // Walks the open pak forward until its current entry has this id, then reads one
                  // image per frame.
                  while(id != Game.currentId) {
                     Game.skipAhead();
                  }

                  images[screenFlags] = MainCanvas.readSprites(id, Game.nextStream());
                  ++screenFlags;
                  // Progress covers 25% to 73% of the bar as level images load.
                  progress = 130 * (25 + 48 * (screenFlags - resourceCount) / (resourceIds.length - resourceCount)) / 100;
                  break;
               }

               ++loadStep;
               break;
            case 103:
               Game.closeStream();
               MainCanvas.resetBuffer();
               progress = 96;
               ++loadStep;
               break;
            case 104:
               {
                  SpriteData digitData = findResource(802);
                  // Resources 802, 803 and 801 must be present in images, or findResource throws;
                  // the digit strip is placed outside the visible area.
                  panels[0] = new Sprite(digitData, 8, 7);
                  panels[0].setPosition(132, 176);
                  SpriteData barData = findResource(803);
                  panels[1] = new Sprite(barData, 132, 16);
                  panels[1].setPosition(0, 160);
                  SpriteData markerData = findResource(801);
                  panels[2] = new Sprite(markerData, 18, 19);
                  progress = 98;
                  ++loadStep;
                  break;
               }
            case 105:
               Actor.loadTypes(loader);
               progress = 101;
               ++loadStep;
               break;
            case 106:
               {
                  short layerCount = loader.readShort();

                  for(int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
                     // Each layer: two shorts, an image id, two shorts, its cells, then origin x
                     // and y.
                     TileLayer layer = new TileLayer(loader.readShort(), loader.readShort(), findResource(loader.readShort()), loader.readShort(), loader.readShort());
                     Game.readFully(loader, layer.cells, 0, layer.cells.length);
                     layer.originX = loader.readShort();
                     layer.originY = loader.readShort();
                     // Layers 0 to 3 are background, backdrop, map and foreground in that order;
                     // any further layers are not kept.
                     switch(layerIndex) {
                        case 0:
                           background = layer;
                           break;
                        case 1:
                           backdrop = layer;
                           break;
                        case 2:
                           map = layer;
                           break;
                        case 3:
                           foreground = layer;
                           break;
                        default:
                           break;
                     }
                  }

                  progress = 110;
                  ++loadStep;
                  break;
               }
            case 107:
               // Actors come in the order player, enemies, springs, blocks, levers, pickups, one
               // group per step.
               player = Actor.readActor(loader);
               enemyCount = loader.readShort();
               enemies = new Actor[enemyCount];

               for(int index = 0; index < enemyCount; ++index) {
                  enemies[index] = Actor.readActor(loader);
               }

               particleCount = 0;
               projectileCount = 0;
               // Projectiles and particles start empty with room for 24 each.
               projectiles = new Actor[24];
               particles = new Actor[24];
               progress = 114;
               ++loadStep;
               break;
            case 108:
               springCount = loader.readShort();
               springs = new Actor[springCount];

               for(int index = 0; index < springCount; ++index) {
                  springs[index] = Actor.readActor(loader);
               }

               progress = 118;
               ++loadStep;
               break;
            case 109:
               blockCount = loader.readShort();
               blocks = new Actor[blockCount];

               for(int index = 0; index < blockCount; ++index) {
                  blocks[index] = Actor.readActor(loader);
               }

               progress = 122;
               ++loadStep;
               break;
            case 110:
               leverCount = loader.readShort();
               levers = new Actor[leverCount];

               for(int index = 0; index < leverCount; ++index) {
                  levers[index] = Actor.readActor(loader);
               }

               pickupCount = loader.readShort();
               pickups = new Actor[pickupCount];

               for(int index = 0; index < pickupCount; ++index) {
                  pickups[index] = Actor.readActor(loader);
               }

               progress = 126;
               ++loadStep;
               break;
            case 111:
               {
                  int length = loader.readShort() << 2;
                  collisionRects = new short[length];

                  // stored as x, y, width, height and kept as left, top, right, bottom
                  for(int index = 0; index < length; index += 4) {
                     collisionRects[index] = loader.readShort();
                     collisionRects[index + 1] = loader.readShort();
                     // Stored width and height become right and bottom edges: 10, 20, 30, 40 gives
                     // 10, 20, 40, 60.
                     collisionRects[index + 2] = (short)(collisionRects[index] + loader.readShort());
                     collisionRects[index + 3] = (short)(collisionRects[index + 1] + loader.readShort());
                  }

                  backgroundColor = loader.readInt();
                  loader.close();
                  loader = null;
                  elapsedTime = 0L;
                  if(state == 4) {
                     // Saved states are applied only after every level object exists, overwriting
                     // the level file's starting values.
                     loadGameState();
                  }

                  lastZone = -1;
                  startTime = MainCanvas.lastTick;
                  locked = false;
                  // A save is written at every level start; as after a failed checkpoint save, play
                  // goes on when it fails.
                  try {
                     saveGameState();
                  } catch (Exception e) {
                     ;
                  }
                  cameraMode = 1;
                  cameraX = computeCameraX();
                  viewRight = cameraX + 132;
                  viewBottom = cameraY + 160;
                  // Stomps at level start, so results count only this level's stomps.
                  startStomps = Actor.stompCount;
                  state = 2;
                  loadStep = 1024;
                  progress = 130;
                  if(soundOn) {
                     MainCanvas.stopPlayer(0);
                     MainCanvas.playSound(6);
                  }
                  break;
               }
            default:
               break;
         }
      }

      // Runs after each step that does not return early, collecting freed data and giving other
      // threads time.
      System.gc();
      Thread.sleep(20L);
      Thread.yield();
   }

   /**
    * Respawns from the save: after one frame in state 11, state 4 loads the saved level and its
    * state, reusing graphics when the level is unchanged.
    */
   static void resumeSavedGame() throws Exception {
      state = 11;
      screenFlags = 4;
      short savedLevel = Game.readRecord("albo2sv").readShort();
      reloadRequested = (savedLevel != levelNumber);
      levelNumber = savedLevel;
      Game.startLoading(false);
   }

   /**
    * Acts on the in-game menu selection by index.
    */
   void handleMenuSelect() throws Exception {
      int selected = menus[0].selected;
      if(selected == 0) {
         // Entry 0 ends the run: a score above the lowest high score opens name entry, otherwise
         // the menus load.
         screenFlags = Actor.kills + 3 * Actor.stompCount + 2 * (Actor.ammo - 10);
         if(screenFlags > highScores[3]) {
            state = 5;
         } else {
            state = 11;
            screenFlags = 9;
            reloadRequested = true;
            Game.startLoading(true);
         }
      } else if(selected == 1) {
         // Entry 1 restarts the current level with fresh lives, ammo and counters, keeping its
         // graphics.
         state = 11;
         screenFlags = 9;
         reloadRequested = false;
         lives = 3;
         Actor.ammo = 10;
         Actor.stompCount = 0;
         Actor.kills = 0;
         Game.startLoading(false);
      } else {
         // Any other entry resumes play, except after the last life, where the menu stays open.
         if(state != 6) {
            state = 2;
         }

      }
   }

   /**
    * Releases the actor and closes the gap, keeping order: removing index 1 of A, B, C leaves A, C
    * and returns 2. An actor not found leaves the count unchanged.
    */
   static int removeActor(Actor[] source, int count, Actor actor) {
      int idx = count;

      while(--idx >= 0) {
         if(source[idx] == actor) {
            source[idx].release();
            System.arraycopy(source, idx + 1, source, idx, count - idx - 1);
            --count;
            source[count] = null;
            break;
         }
      }

      return count;
   }

   static void saveSettings() throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Field order must match loadConfig's reads.
      out.writeShort(bestLevel);
      out.writeBoolean(soundOn);
      out.writeBoolean(musicOn);
      out.writeBoolean(vibrateOn);

      // Pairs are written from index 3 down to 0, name then score.
      for(int index = 4; --index >= 0; out.writeInt(highScores[index])) {
         out.writeUTF(scoreNames[index]);
      }

      Game.writeRecord("albo2cfg", buffer);
   }

   /**
    * Layout: level short, lives byte, enemies, blocks and levers without counts, pickup count
    * and pickups, player, then elapsed time including the current run. loadGameState and
    * loadSaveFlag read it in this order.
    */
   static void saveGameState() throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(levelNumber);
      out.writeByte(lives);

      int index;
      for(index = enemyCount; --index >= 0; enemies[index].saveState(out)) {
         ;
      }

      for(index = blockCount; --index >= 0; blocks[index].saveState(out)) {
         ;
      }

      for(index = leverCount; --index >= 0; levers[index].saveState(out)) {
         ;
      }

      out.writeShort((short)pickupCount);

      for(index = pickupCount; --index >= 0; pickups[index].saveState(out)) {
         ;
      }

      player.saveState(out);
      // Stores total time so far: 60000 ms saved before plus a 30000 ms run gives 90000.
      out.writeLong(elapsedTime + MainCanvas.lastTick - startTime);
      Game.writeRecord("albo2sv", buffer);
   }
}
