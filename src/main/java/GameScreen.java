/*
 * Runs a full-screen MIDP game canvas on one thread, which the constructor starts. Each pass of
 * its fixed-delay loop acts on at most one pending key, advances the current mode (splash and
 * title carousel, settings, info scrollers, chapter list, loading, play, status, dialogue) and
 * repaints. Every mode change goes through changeMode, which starts a short black transition;
 * updates pause until it ends. Play is driven by tables. stageConfigs gives a chapter's start,
 * loadStage builds the map and actors from stageTable and DataTable, and triggerTable moves the
 * hero between stages. eventTable scripts camera pans, walks, dialogue pages and stage-changing
 * popups, and finishEvent then adds or uses quest items, unlocks chapters and chains the next
 * event. Quest items, the unlocked chapter count and the volume are shared by the drawing, event
 * and music code; the last two are saved to a record.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//游戏界面
class GameScreen extends Canvas implements Runnable {

	/**
	 * When set, paint draws a one-pixel line across the screen at y 204, clipped to the top 205
	 * rows.
	 */
	boolean showDivider;
	/**
	 * Music track numbers for play, indexed by a stage's map-value number minus one (stageTable
	 * column 1); chooseTrack reads it. Stage 3 uses map value 3, so it plays stageTypes[2], track
	 * 13.
	 */
	byte[] stageTypes = {17, 12, 13, 13, 13, 12, 13, 12, 14, 12, 15, 15, 15, 15, 14, 14, 14, 14, 14, 14, 14, 14, 14};
	/**
	 * The actor the camera follows and scripted walks move; loadStage sets it to the hero,
	 * startEvent can hand it to another actor and finishEvent hands it back to the hero.
	 */
	Monster activeActor;
	/**
	 * One row per stage number, indexed by stage minus one. Column 0 picks the /map_ image set,
	 * column 1 the /mapValue_ file and the music, column 2 the spawn type, and each following
	 * triple gives a random-spawn count and the two values passed to each spawned Monster. A type
	 * below 3 keeps every DataTable entry and 3 or more filters them; type % 3 below 2 adds the
	 * random spawns, so type 2 adds none, 4 filters and adds, and 5 only filters. loadStage
	 * rewrites column 2 of rows 1, 13 and 29–32 for each chapter.
	 */
	int[][] stageTable = {
		/*1*/{1, 1, 2},
		/*2*/{2, 2, 2, 10, 1, 2},
		/*3*/{3, 3, 2},
		/*4*/{3, 5, 2},
		/*5*/{3, 5, 2},
		/*6*/{3, 4, 2},
		/*7*/{3, 5, 2},
		/*8*/{2, 6, 2},
		/*9*/{3, 4, 2},
		/*10*/{3, 5, 2},
		/*11*/{3, 4, 2},
		/*12*/{3, 7, 2},
		/*13*/{5, 8, 2},
		/*14*/{4, 9, 2, 10, 1, 2},
		/*15*/{2, 10, 2},
		/*16*/{3, 3, 2},
		/*17*/{3, 5, 2},
		/*18*/{3, 5, 2},
		/*19*/{3, 4, 2},
		/*20*/{5, 11, 0, 10, 1, 2},
		/*21*/{3, 14, 2},
		/*22*/{3, 13, 2},
		/*23*/{3, 12, 2},
		/*24*/{3, 14, 2},
		/*25*/{4, 15, 2},
		/*26*/{6, 16, 2},
		/*27*/{6, 17, 0, 15, 1, 5},
		/*28*/{6, 18, 1, 15, 1, 5},
		/*29*/{6, 19, 2},
		/*30*/{6, 20, 0, 15, 1, 5},
		/*31*/{6, 21, 0, 15, 1, 5},
		/*32*/{6, 22, 0, 15, 1, 5},
		/*33*/{6, 23, 0, 15, 1, 5},
		/*34*/{1, 1, 2},
		/*35*/{1, 1, 2},
		/*36*/{1, 1, 2}
	};
	/**
	 * Buckets of actors near the screen, one 16-pixel screen row each with up to 40 slots;
	 * rebuildActorGrid refills it on every update and sorts each row by posY.
	 */
	Monster[][] actorGrid;
	/**
	 * Every actor of the loaded stage. loadStage puts the hero in the last slot, and the loops in
	 * updateActors stop at length - 1 to skip it.
	 */
	Monster[] actors;
	/**
	 * These shrine flags and endingStarted are reset to false by each loadStage.
	 */
	boolean shrine30Used;
	boolean shrine31Used;
	boolean shrine32Used;
	boolean endingStarted;
	/**
	 * True when the current stage is listed in bossStages and enemies were present at load;
	 * rebuildActorGrid then keeps enemiesPresent true.
	 */
	boolean onBossStage;
	int[] bossStages = {2, 13, 14, 20, 27, 30, 31, 32, 33};
	/**
	 * Maps each of the 29 sprite records read by loadSprites to its index in the 54-entry sprite
	 * arrays; record 3 lands at index 5, for example, and record 28 at index 50 (the portrait).
	 */
	int[] spriteSlots = {0, 1, 2, 5, 10, 12, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40, 42, 43, 50};
	/**
	 * Set when the loaded stage has enemies. rebuildActorGrid recomputes it on every update; when
	 * the value flips, it releases the held key, puts the hero back to its facing action and
	 * clears flashing.
	 */
	boolean enemiesPresent;
	Animation portraitSprite;
	/**
	 * Item dialog geometry. panelMaxWidth is the width it grows to and textBoxHeight the height
	 * its wrapped text needs. dialogHeight, dialogWidth and dialogY are its animated size and
	 * centre; it starts closed at height 0 and width 4, and dialogY equal to screenH means fully
	 * closed (loadStage resets it to that).
	 */
	int panelMaxWidth = 120;
	int textBoxHeight;
	int dialogHeight = 0;
	int dialogWidth = 4;
	int dialogCenterX = 88;
	int dialogY = 204;
	/**
	 * Text of the item dialog; drawGameScreen calls drawDialog only while this differs from the
	 * empty literal, and drawDialog resets it to that literal after the closing animation.
	 */
	String dialogText = "";
	boolean dialogOpening = true;
	boolean showDebug;
	/**
	 * Transition counter: changeMode sets it to -screenW + 1 and each paint decrements it. The
	 * transition ends once the value drops below -screenW, which happens on the third paint after
	 * the change.
	 */
	int transitionOffset;
	boolean transitioning;
	/**
	 * Pixel offsets that drawMainScreen computes for the title shakes; drawBackground and the
	 * title images add them.
	 */
	int shakeX;
	int shakeY;
	/**
	 * Counts frames once the title curtain is complete; at 4 it starts the first hero's drop.
	 */
	int bounceCount;
	/**
	 * Start value of the drop counters in splashPos[0]. A counter still equal to shakeMax means
	 * that hero has not started, and drawMainScreen does not draw it.
	 */
	int shakeMax = 11;
	/**
	 * Chapter titles shown by drawChapterList, one per row of stageConfigs (eleven each).
	 */
	String[] heroNames = {"天怒人怨", "忠义惩奸", "突出重围", "夜探虎穴", "绝谷逢生", "浴血幽州", "独返龙潭", "挑青龙", "伏白虎", "震朱雀", "破玄武"};
	/**
	 * Chapter starts, indexed by selectedIndex. The columns are the stage number, hero tile x and
	 * y, the facing value passed as nextStage, and an item id that is given first and also counts
	 * the ids 0..n-1 pre-marked as used. The last column is the final eventTable row pre-marked
	 * done. Chapter index 3 starts on stage 20 at tile (5,11), with items 0 and 1 already used,
	 * item 2 pending and events 0–23 done.
	 */
	byte[][] stageConfigs = {
		/*1*/{36, 3, 10, 3, -1, -1},
		/*2*/{8, 34, 8, 1, 0, 11},
		/*3*/{14, 16, 17, 1, 1, 19},
		/*4*/{20, 5, 11, 2, 2, 23},
		/*5*/{26, 7, 7, 0, 4, 32},
		/*6*/{28, 53, 30, 2, 5, 33},
		/*7*/{28, 9, 8, 0, 6, 33},
		/*8*/{30, 26, 30, 0, 7, 41},
		/*9*/{31, 25, 2, 1, 8, 41},
		/*10*/{32, 38, 27, 2, 9, 41},
		/*11*/{33, 3, 24, 3, 10, 41}
	};
	/**
	 * Number of chapters the chapter list offers. finishEvent raises it and saveSettings stores it
	 * in byte 0 of the settings record.
	 */
	int unlockedCount = 1;
	/**
	 * selectedIndex is the highlighted chapter. visibleCount is the number of rows shown, at most
	 * 4. scrollOffset is zero or negative: minus the index of the first row shown.
	 */
	int selectedIndex;
	int visibleCount;
	int scrollOffset;
	/**
	 * Title carousel state per item. Row 0 is the current x, row 1 the drawing state (0, 1 or 2,
	 * which picks the slice in drawMenuItem) and row 2 the target x. Targets put the cursor item
	 * at 88, with steps of 36 on each side; with cursor 0, items 0–4 sit at 88, 124, 160, 16 and
	 * 52.
	 */
	int[][] menuPositions = {{88, 124, 160, 16, 52}, {0, 2, 2, 2, 2}, {88, 124, 160, 16, 52}};
	/**
	 * menuSprite frame per item: row 0 on the title, row 1 in the in-game menu, where item 0 uses
	 * frame 5 instead of 0.
	 */
	int[][] menuFrames = {{0, 1, 2, 3, 4}, {5, 1, 2, 3, 4}};
	/**
	 * menuTexts index per item for the text-only menu; row 1, used in the in-game menu, gives
	 * items 0 and 4 labels 5 and 6.
	 */
	int[][] menuLabelIndex = {{0, 1, 2, 3, 4}, {5, 1, 2, 3, 6}};
	String[] menuTexts = {"开始游戏", "设　　置", "关　　于", "帮　　助", "退　　出", "返回游戏", "返回菜单"};
	/**
	 * Decremented on each drawBackground call to scroll the tiled background diagonally.
	 */
	int bgScroll;
	/**
	 * Hero drop data built in loadMenu: row 0 is each hero's countdown (shakeMax means not
	 * started), rows 1 and 2 the x and y where heroImages[i] is drawn.
	 */
	int[][] splashPos;
	Image[] heroImages;
	/**
	 * x of the title banner uiImages[21]; it starts at the screen's right edge and slides to 62.
	 */
	int slideX = MainMIDlet.screenWidth;
	/**
	 * Frames of horizontal shake left after the banner lands. The prompt image and the key that
	 * activates the menu both wait for it to reach 0.
	 */
	int animTimer;
	String[] subMenuItems;
	/**
	 * Top y of the scrolling text in drawMenuList. scrollSpeed is added to it each frame while a
	 * key is held, and onFrameEnd resets it to 0.
	 */
	int menuScrollY;
	int scrollSpeed;
	/**
	 * Height of each of the 20 volume bars drawn by drawVolumeBars, one bar per 5 volume units.
	 */
	private byte[] volumeBarHeights = {5, 5, 6, 6, 7, 8, 8, 10, 11, 12, 14, 16, 18, 20, 23, 26, 30, 34, 39, 47};
	/**
	 * Wrapped text of the popup that changeMode shows for kind-2 events.
	 */
	String[] popupLines;
	/**
	 * Top margin of the intro text, set to 20 each time the intro is drawn.
	 */
	int hudHeight;
	int pendingItem;
	/**
	 * Frames until the soft-key labels and location name reappear. drawGameScreen holds it at 5
	 * while the hero's action is 4 or more and counts it down otherwise.
	 */
	int softKeyTimer;
	/**
	 * Wrapped hint text for the status screen, built by handlePlayKey.
	 */
	String[] taskLines;
	/**
	 * The at most two dialogue lines currently shown in the bottom bar.
	 */
	String[] npcLines;
	/**
	 * lineIndex and pageIndex give the dialogue position in scriptPages; handleDialogKey advances
	 * lineIndex by 2.
	 */
	int lineIndex;
	int pageIndex;
	/**
	 * Portrait frame for each dialogue page, taken from the page's letter prefix ('A' gives 0).
	 */
	int[] speakerIds;
	String[] gameStrings = GameScript.dialogueLines;
	boolean showMemory;
	int totalMemory = 0;
	int freeMemory = 0;
	/**
	 * Measured length of the last loop pass in milliseconds, shown beside frameDelay in the memory
	 * overlay.
	 */
	int frameTime;
	int stepCount;
	int trapCount;
	boolean hasSpecialItem;
	boolean canSave;
	boolean hasMission;
	/**
	 * Index of the last revealed intro character; typeText shows scriptText up to and including
	 * it.
	 */
	int textPos;
	String scriptText = GameScript.dialogueLines[0];
	/**
	 * Wrapped text pages. The intro uses page 0 only; a dialogue event holds one page per entry
	 * and one string per line.
	 */
	String[][] scriptPages;
	/**
	 * Frames typeText still waits before revealing the next character.
	 */
	int typeDelay;
	/**
	 * Set by checkTriggers; the next updateGame calls changeMode(modePlay), which loads
	 * returnStage.
	 */
	boolean pendingExit;
	/**
	 * Event index found by findEvent. startEvent clears it, and finishEvent chains to the next
	 * event only while it is -1.
	 */
	int pendingEvent = -1;
	/**
	 * False while a kind-2 popup is shown: drawGameScreen then draws the popup instead of the map,
	 * and updateGame skips the world update.
	 */
	boolean isPlaying = true;
	/**
	 * Kind of the current event, from eventTable column 6: 0 pans to an actor and walks it through
	 * waypoints, 1 is dialogue, 2 is a popup or a stage change.
	 */
	int gameMode = 0;
	/**
	 * Scripted events, one row each. Columns 0–4 give the start strip: stage, tile x, tile y,
	 * length, and 1 for a horizontal strip along row y or 0 for a vertical one along column x.
	 * Column 5 is the done flag, column 6 the kind, and column 7 an actor group (kind 0) or a
	 * gameStrings index. Kind-0 rows list waypoint tile pairs from column 8, kind-2 rows a
	 * destination stage, x, y and facing. The last six columns are: next event, item to mark used,
	 * item to add, facing, chapter unlock count, required used item; -1 means none.
	 */
	int[][] eventTable = {
		/*0*/{1, 3, 10, 1, 1, 0, 1, 2, 2, 1, -1, -1, -1, -1, -1},
		/*1*/{-1, -1, -1, -1, -1, 0, 1, 3, 1, 2, -1, -1, -1, -1, -1},
		/*2*/{-1, -1, -1, -1, -1, 0, 1, 4, 5, 3, -1, -1, -1, -1, -1},
		/*3*/{-1, -1, -1, -1, -1, 0, 2, 5, 12, 8, 13, 0, -1, -1, -1, -1, -1, -1, -1},
		/*4*/{12, 8, 13, 1, 1, 0, 1, 6, 3, 5, -1, -1, -1, -1, -1},
		/*5*/{-1, -1, -1, -1, -1, 0, 1, 7, 0, 6, -1, -1, -1, -1, -1},
		/*6*/{-1, -1, -1, -1, -1, 0, 1, 8, 3, 11, -1, -1, -1, -1, -1},
		/*7*/{-1, -1, -1, -1, -1, 0, 2, 9, 13, 17, 8, 2, -1, -1, -1, -1, -1, -1, -1},
		/*8*/{13, 17, 8, 1, 1, 0, 0, 0, 10, 8, 10, 10, 9, -1, -1, -1, -1, -1},
		/*9*/{-1, -1, -1, -1, -1, 0, 1, 10, 15, -1, -1, -1, -1, -1, -1},
		/*10*/{-1, -1, -1, -1, -1, 0, 1, 17, 15, 11, -1, -1, -1, -1, -1},
		/*11*/{-1, -1, -1, -1, -1, 0, 2, 18, 8, 34, 8, 1, -1, -1, -1, 0, -1, 2, -1},
		/*12*/{14, 30, 30, 1, 1, 0, 1, 19, 8, 13, -1, -1, -1, -1, -1},
		/*13*/{-1, -1, -1, -1, -1, 0, 0, 0, 21, 30, 21, 24, 14, -1, -1, -1, -1, -1},
		/*14*/{-1, -1, -1, -1, -1, 0, 1, 20, 0, 15, -1, -1, -1, -1, -1},
		/*15*/{-1, -1, -1, -1, -1, 0, 0, 0, 16, 24, 16, 18, 16, -1, -1, 3, -1, -1},
		/*16*/{-1, -1, -1, -1, -1, 0, 0, 8, 18, 18, 17, -1, -1, -1, -1, -1},
		/*17*/{-1, -1, -1, -1, -1, 0, 1, 21, 8, -1, -1, -1, -1, -1, -1},
		/*18*/{-14, 8, -1, -1, -1, 0, 1, 22, 18, 19, 0, 1, -1, 3, -1},
		/*19*/{-1, -1, -1, -1, -1, 0, 2, 14, -1, -1, -1, -1, -1, -1, -1},
		/*20*/{8, 8, 37, 1, 1, 0, 0, 0, 8, 35, 7, 35, 21, -1, -1, -1, -1, 0},
		/*21*/{-1, -1, -1, -1, -1, 0, 1, 24, 19, 22, -1, -1, -1, -1, -1},
		/*22*/{-1, -1, -1, -1, -1, 0, 2, 25, 20, 5, 11, 2, 2, -1, -1, -1, -1, -1, -1},
		/*23*/{20, 5, 11, 1, 1, 0, 1, 26, 20, -1, 1, 2, -1, 4, -1},
		/*24*/{22, 14, 17, 1, 1, 0, 0, 0, 14, 12, 25, -1, -1, -1, -1, -1},
		/*25*/{-1, -1, -1, -1, -1, 0, 2, 28, 25, 16, 18, 0, -1, -1, -1, -1, -1, -1, -1},
		/*26*/{25, 16, 18, 1, 1, 0, 1, 29, 4, 27, -1, -1, -1, -1, -1},
		/*27*/{-1, -1, -1, -1, -1, 0, 1, 30, 5, 28, -1, -1, -1, -1, -1},
		/*28*/{-1, -1, -1, -1, -1, 0, 2, 31, 1, 3, 10, 3, -1, -1, -1, -1, 3, -1, -1},
		/*29*/{1, 3, 10, 1, 1, 0, 1, 32, 1, 30, -1, -1, -1, -1, -1},
		/*30*/{-1, -1, -1, -1, -1, 0, 1, 33, 4, 31, -1, -1, -1, -1, -1},
		/*31*/{-1, -1, -1, -1, -1, 0, 2, 34, 26, 7, 7, 0, -1, -1, -1, -1, -1, 6, -1},
		/*32*/{26, 7, 7, 1, 1, 0, 1, 35, 3, -1, 3, 4, -1, -1, -1},
		/*33*/{28, 53, 30, 1, 1, 0, 0, 0, 53, 30, -1, 4, 5, -1, 7, -1},
		/*34*/{26, 3, 12, 1, 1, 0, 0, 0, 3, 5, 6, 5, 35, -1, -1, 3, -1, 5},
		/*35*/{-1, -1, -1, -1, -1, 0, 1, 39, 0, 36, -1, -1, 3, -1, -1},
		/*36*/{-1, -1, -1, -1, -1, 0, 2, 40, 34, 6, 9, 0, -1, -1, -1, -1, -1, -1, -1},
		/*37*/{34, 6, 9, 1, 1, 0, 1, 41, 0, 38, -1, -1, -1, -1, -1},
		/*38*/{-1, -1, -1, -1, -1, 0, 2, 42, 35, 6, 9, 0, -1, -1, -1, -1, -1, -1, -1},
		/*39*/{35, 6, 9, 1, 1, 0, 1, 72, 0, 40, -1, -1, -1, -1, -1},
		/*40*/{-1, -1, -1, -1, -1, 0, 2, 73, 29, 13, 14, 0, 3, -1, -1, -1, -1, -1, -1},
		/*41*/{29, 13, 14, 1, 1, 0, 1, 43, 16, -1, 6, 7, -1, 8, -1},
		/*42*/{-1, -1, -1, -1, -1, 0, 2, 1, 1, 3, 10, 3, 1, -1, -1, -1, -1, -1, -1},
		/*43*/{-1, -1, -1, -1, -1, 0, 1, 11, 15, -1, -1, -1, -1, -1, -1},
		/*44*/{-1, -1, -1, -1, -1, 0, 1, 12, 15, -1, -1, -1, -1, -1, -1},
		/*45*/{-1, -1, -1, -1, -1, 0, 1, 13, 15, -1, -1, -1, -1, -1, -1},
		/*46*/{-1, -1, -1, -1, -1, 0, 1, 14, 15, -1, -1, -1, -1, -1, -1},
		/*47*/{-1, -1, -1, -1, -1, 0, 2, 46, 1, 3, 10, 3, 1, -1, -1, -1, -1, -1, -1}
	};
	/**
	 * Camera offsets while panning. camX and camY move up to 4 pixels per axis each frame towards
	 * targetX and targetY, snapping to them once closer than 4.
	 */
	int camX;
	int camY;
	int targetX;
	int targetY;
	/**
	 * Phases of walkToTarget: arrived becomes true when the pan to the followed actor ends, and
	 * walking is set by finishEvent while the camera pans back to the hero.
	 */
	boolean walking;
	boolean arrived;
	/**
	 * Row of eventTable in progress, or -1. eventStep is the column offset of the current waypoint
	 * pair and grows by 2.
	 */
	int currentEvent = -1;
	int eventStep;
	/**
	 * True from startEvent until walkToTarget finishes panning back to the hero. Meanwhile
	 * handlePlayKey passes no keys to the hero and handleKeyEvent will not open the pause menu.
	 */
	boolean followingPath;
	/**
	 * Where loadStage places the hero: nextX and nextY are tiles, and nextStage goes in the
	 * argument the random spawns use for direction (checkTriggers and startEvent fill it with a
	 * facing value). returnStage is the stage the next changeMode(modePlay) loads; 0 means stay.
	 */
	int nextStage;
	int nextX;
	int nextY;
	int returnStage;
	/**
	 * Stage exits. The columns are current stage, tile x, tile y, strip length, destination stage,
	 * destination tile x and y, the facing the hero must have and a required used item or -1.
	 * Facings 2 and 3 test a vertical strip at column x, facings 0 and 1 a horizontal strip at row
	 * y. Row 0 fires on stage 2 when the hero faces 2 on column 28, rows 4–6, and leads to stage 3
	 * at tile (12,11).
	 */
	int[][] triggerTable = {
		/*0*/{2, 28, 4, 3, 3, 12, 11, 2, -1},
		/*1*/{2, 18, 22, 3, 4, 9, 11, 0, -1},
		/*2*/{2, 36, 23, 2, 5, 9, 11, 0, -1},
		/*3*/{2, 5, 28, 3, 6, 1, 11, 3, -1},
		/*4*/{2, 37, 33, 3, 7, 9, 11, 0, -1},
		/*5*/{2, 28, 0, 4, 8, 8, 37, 0, -1},
		/*6*/{2, 43, 33, 5, 15, 1, 35, 3, -1},
		/*7*/{2, 0, 28, 3, 14, 30, 30, 2, -1},
		/*8*/{3, 13, 10, 3, 2, 29, 5, 3, -1},
		/*9*/{4, 8, 12, 3, 2, 19, 22, 1, -1},
		/*10*/{5, 8, 12, 3, 2, 37, 24, 1, -1},
		/*11*/{6, 0, 10, 3, 2, 5, 29, 2, -1},
		/*12*/{7, 8, 12, 3, 2, 38, 33, 1, -1},
		/*13*/{8, 6, 38, 4, 2, 30, 1, 1, -1},
		/*14*/{8, 34, 13, 3, 9, 1, 11, 3, -1},
		/*15*/{8, 19, 26, 4, 10, 9, 11, 0, -1},
		/*16*/{8, 32, 27, 3, 11, 1, 11, 3, -1},
		/*17*/{9, 0, 10, 3, 8, 33, 14, 2, -1},
		/*18*/{10, 8, 12, 3, 8, 21, 26, 1, -1},
		/*19*/{11, 0, 10, 3, 8, 31, 28, 2, -1},
		/*20*/{15, 0, 33, 5, 2, 42, 35, 2, -1},
		/*21*/{15, 7, 25, 3, 16, 12, 11, 2, -1},
		/*22*/{15, 12, 30, 2, 17, 9, 11, 0, -1},
		/*23*/{15, 29, 30, 2, 18, 9, 11, 0, -1},
		/*24*/{15, 38, 34, 2, 19, 1, 11, 3, -1},
		/*25*/{16, 13, 10, 3, 15, 8, 26, 3, -1},
		/*26*/{17, 8, 12, 3, 15, 13, 30, 1, -1},
		/*27*/{18, 8, 12, 3, 15, 30, 30, 1, -1},
		/*28*/{19, 0, 10, 3, 15, 37, 35, 2, -1},
		/*29*/{20, 9, 8, 4, 21, 11, 14, 0, -1},
		/*30*/{20, 40, 7, 4, 22, 14, 17, 0, 2},
		/*31*/{20, 16, 31, 2, 23, 13, 10, 2, -1},
		/*32*/{20, 42, 34, 4, 24, 11, 14, 0, -1},
		/*33*/{21, 9, 15, 4, 20, 11, 8, 1, -1},
		/*34*/{22, 13, 18, 3, 20, 42, 7, 1, -1},
		/*35*/{23, 14, 9, 3, 20, 17, 32, 3, -1},
		/*36*/{24, 9, 15, 4, 20, 44, 34, 1, -1},
		/*37*/{14, 31, 29, 3, 2, 1, 29, 3, 0},
		/*38*/{26, 1, 11, 3, 27, 64, 13, 2, -1},
		/*39*/{27, 65, 12, 3, 26, 3, 12, 3, -1},
		/*40*/{27, 0, 28, 3, 28, 53, 30, 2, -1},
		/*41*/{28, 54, 28, 3, 27, 2, 28, 3, 5},
		/*42*/{29, 14, 0, 3, 30, 26, 31, 0, -1},
		/*43*/{29, 14, 25, 3, 31, 26, 1, 1, 7},
		/*44*/{29, 0, 13, 4, 32, 39, 27, 2, 8},
		/*45*/{29, 32, 11, 3, 33, 2, 25, 3, 9},
		/*46*/{30, 25, 32, 3, 29, 15, 1, 1, -1},
		/*47*/{31, 25, 0, 3, 29, 15, 24, 0, -1},
		/*48*/{32, 40, 26, 4, 29, 1, 14, 3, -1},
		/*49*/{33, 1, 24, 3, 29, 31, 12, 2, -1}
	};
	int spareCounter;
	byte frameNo;
	int frameCount;
	Monster hero;
	int switchesUsed;
	/**
	 * Row 0 lists actor groups 38–40 and row 1 a flag for each. When a stage is reloaded
	 * mid-chapter, loadStage creates role-10 actors of a flagged group already dead. A chapter
	 * start resets every flag to 0.
	 */
	int[][] switchSlots;
	/**
	 * Shown on the status screen and carried with hp and energy across stage loads.
	 */
	int attackValue;
	/**
	 * Two layers built from the same map images: tileMap is drawn into the bgTile buffer,
	 * overlayMap straight to the screen over it. Every offset assignment in this class sets both
	 * layers.
	 */
	MapRenderer tileMap;
	MapRenderer overlayMap;
	/**
	 * Per-tile values from the third table of the stage's map-value file, rescaled in loadStage;
	 * random spawn placement takes the map size from it.
	 */
	short[][] mapData;
	/**
	 * Sprite data for 54 sprite indices filled by loadSprites; only the indices listed in
	 * spriteSlots get data, and only records 0–3 bring hit boxes.
	 */
	short[][] spriteModules;
	short[][][] spriteFrames;
	short[][][] spriteSequences;
	short[][] hitBoxX1;
	short[][] hitBoxY1;
	short[][] hitBoxX2;
	short[][] hitBoxY2;
	Image[] gameImages;
	/**
	 * Per-type values. rebuildActorGrid reads column 3, whose largest entry, 96, adds rows below
	 * the screen to actorGrid.
	 */
	int[][] monsterDefs = {
		/*0*/{0, 0, 22, 43, 8, 1000, 20},
		/*1*/{1, 7, 20, 42, 4, 600, 20},
		/*2*/{2, 0, 20, 41, 4, 130, 8},
		/*3*/{2, 0, 20, 41, 4, 150, 12},
		/*4*/{3, 0, 20, 43, 4, 210, 20},
		/*5*/{3, 0, 17, 43, 4, 255, 23},
		/*6*/{4, 0, 34, 45, 2, 300, 50},
		/*7*/{3, 0, 20, 40, 4, 130, 12},
		/*8*/{5, 11, 34, 45, 4, 5500, 27},
		/*9*/{5, 12, 34, 45, 4, 10000, 37},
		/*10*/{6, 0, 18, 42, 4, 1, 0},
		/*11*/{6, 0, 18, 42, 4, 1, 0},
		/*12*/{8, 0, 18, 37, 4, 1, 0},
		/*13*/{8, 0, 18, 38, 4, 1, 0},
		/*14*/{9, 0, 22, 14, 8, 1, 0},
		/*15*/{9, 0, 30, 20, 8, 1, 0},
		/*16*/{10, 0, 18, 14, 16, 1, 0},
		/*17*/{11, 0, 14, 24, 0, 1, 0},
		/*18*/{11, 0, 16, 26, 0, 1, 0},
		/*19*/{4, 0, 16, 33, 0, 1, 0},
		/*20*/{12, 0, 25, 43, 0, 1, 0},
		/*21*/{13, 0, 18, 39, 0, 1, 0},
		/*22*/{14, 0, 22, 43, 0, 1, 0},
		/*23*/{13, 0, 24, 42, 0, 1, 0},
		/*24*/{15, 0, 22, 42, 0, 1, 0},
		/*25*/{13, 0, 20, 41, 0, 1, 0},
		/*26*/{16, 0, 22, 43, 0, 1, 0},
		/*27*/{17, 0, 20, 41, 0, 1, 0},
		/*28*/{18, 0, 22, 43, 0, 1, 0},
		/*29*/{19, 0, 40, 16, 0, 1, 0},
		/*30*/{20, 0, 22, 26, 0, 1, 0},
		/*31*/{21, 0, 16, 42, 0, 1, 0},
		/*32*/{21, 0, 16, 42, 0, 1, 0},
		/*33*/{21, 0, 16, 42, 0, 1, 0},
		/*34*/{21, 0, 16, 42, 0, 1, 0},
		/*35*/{21, 0, 23, 40, 0, 1, 0},
		/*36*/{22, 0, 23, 36, 0, 1, 0},
		/*37*/{23, 0, 18, 40, 0, 1, 0},
		/*38*/{24, 0, 16, 19, 0, 1, 0},
		/*39*/{25, 0, 21, 40, 0, 1, 0},
		/*40*/{26, 0, 16, 28, 0, 1, 0},
		/*41*/{26, 0, 15, 16, 0, 1, 0},
		/*42*/{26, 0, 15, 16, 0, 1, 0},
		/*43*/{27, 0, 50, 78, 0, 1, 0},
		/*44*/{28, 0, 76, 96, 0, 1, 0},
		/*45*/{24, 0, 76, 96, 0, 1, 0},
		/*46*/{27, 0, 80, 80, 0, 1, 0},
		/*47*/{24, 0, 16, 48, 0, 1, 0},
		/*48*/{27, 0, 18, 42, 0, 1, 0},
		/*49*/{31, 0, 0, 0, 0, 1, 0},
		/*50*/{37, 0, 0, 0, 0, 1, 0},
		/*51*/{3, 0, 21, 3, 0, 1, 0},
		/*52*/{5, 0, 35, 35, 0, 1, 0},
		/*53*/{32, 0, 34, 32, 0, 1, 0}
	};
	Image[] menuImages;
	Image[] uiImages;
	int[] splashStrips;
	/**
	 * Height in pixels of each curtain strip of the title image; splashStrips holds one x per
	 * strip.
	 */
	int curtainStep = 6;
	Animation menuSprite;
	short[] menuSpriteModules = {26, 0, 12, 15, 51, 13, 15, 16, 0, 15, 15, 14, 15, 15, 13, 15, 66, 25, 11, 17, 50, 0, 14, 13, 0, 0, 12, 15, 28, 15, 12, 15, 12, 0, 14, 15, 40, 14, 11, 15, 64, 0, 13, 13, 23, 41, 11, 10, 28, 30, 11, 11, 51, 65, 7, 11, 10, 30, 9, 11, 65, 55, 8, 11, 57, 55, 8, 12, 58, 67, 9, 9, 46, 54, 11, 10, 19, 30, 9, 11, 39, 30, 10, 11, 66, 13, 11, 12, 35, 53, 11, 10, 67, 68, 9, 8, 15, 63, 13, 13, 63, 42, 14, 13, 1, 64, 14, 12, 39, 66, 12, 10, 0, 41, 23, 23, 28, 64, 11, 12, 23, 51, 12, 12, 35, 41, 14, 12, 49, 41, 14, 13, 51, 29, 11, 12, 0, 29, 10, 12, 38, 0, 12, 14};
	short[][] menuSpriteFrames = {
		/*0*/{0, 0, -6, 2, 1, 0, -7, 18, 35, 0, -6, -30, 30, 0, -6, -14},
		/*1*/{2, 0, -7, -23, 3, 0, -6, 5},
		/*2*/{6, 0, -6, -22, 7, 0, -6, 6},
		/*3*/{4, 0, -6, -21, 5, 0, -7, 5},
		/*4*/{8, 0, -6, -24, 9, 0, -5, 4},
		/*5*/{10, 0, -7, -30, 11, 0, -6, -13, 0, 0, -6, 1, 1, 0, -7, 18},
		/*6*/{20, 0, -5, 4, 21, 0, -5, 15, 33, 0, -5, -23, 34, 0, -5, -10},
		/*7*/{18, 0, -4, -18, 19, 0, -4, 2},
		/*8*/{14, 0, -3, -17, 15, 0, -4, 5},
		/*9*/{16, 0, -3, -18, 17, 0, -4, 5},
		/*10*/{12, 0, -4, -16, 13, 0, -2, 2},
		/*11*/{22, 0, -5, -23, 11, 0, -5, -11, 20, 0, -4, 2, 21, 0, -4, 15},
		/*12*/{24, 0, 0, -13, 25, 0, 15, -13},
		/*13*/{26, 0, -29, -12, 27, 0, -12, -10},
		/*14*/{2, 0, -20, -14, 3, 0, 6, -14},
		/*15*/{6, 0, -19, -15, 7, 0, 7, -15},
		/*16*/{4, 0, -18, -17, 5, 0, 5, -13},
		/*17*/{31, 0, 0, -12, 32, 0, 19, -13},
		/*18*/{28, 0, -23, -23},
		/*19*/{28, 0, 0, -23},
		/*20*/{28, 0, -23, -23, 29, 0, -17, -17}
	};
	/**
	 * Off-screen image with two uses. On menus it holds random tiles from menuImages and scrolls
	 * as the background; in play, tileMap draws the map into it through bufferGraphics.
	 */
	Image bgTile;
	Graphics bufferGraphics;
	byte[][] drawnTiles;
	byte[][] tileWindow;
	short[] hitEffectModules = {17, 24, 13, 11, 0, 14, 17, 18, 0, 0, 14, 14, 14, 0, 24, 24};
	short[][] hitEffectFrames = {
		/*0*/{0, 0, -13, -31},
		/*1*/{3, 0, -24, -45},
		/*2*/{1, 0, -24, -45},
		/*3*/{2, 0, -27, -47},
		/*4*/{0, 2, 13, -31},
		/*5*/{3, 2, 24, -45},
		/*6*/{1, 2, 24, -43},
		/*7*/{2, 2, 27, -47}
	};
	short[][] hitEffectSequences = {{4, 5, 6, 7}, {0, 1, 2, 3}};
	/**
	 * 1-based stage number. startEvent makes it negative for a moment so that changeMode reloads
	 * the same stage.
	 */
	int currentStage = 1;
	/**
	 * Incremented on each loop pass; drives the chapter-list blink and the hero's flash frames.
	 */
	int runCounter;
	/**
	 * When set, closing the item dialog returns to the title.
	 */
	boolean needReload;
	boolean inIntro;
	/**
	 * True while loadStage runs; updateLoading leaves the loading screen only after it turns
	 * false.
	 */
	boolean startLoading;
	int menuCursor;
	/**
	 * Loading bar fill. updateLoading adds 1 per frame until it equals loadMax, so from 1 the bar
	 * needs at least loadMax - 1 frames.
	 */
	int loadProgress;
	int loadMax = 50;
	Image splashImage1;
	Image splashImage2;
	Image splashImage3;
	/**
	 * Splash sequence state: each changeMode(modeTitle) moves from splash 1 to 2, then to 3, then
	 * to the menu background, and finally activates the menu.
	 */
	boolean showSplash1;
	boolean showSplash2;
	boolean showSplash3;
	boolean showMenuBg;
	boolean splashTimerOn;
	int splashDelay = 1200;
	boolean menuLoaded;
	long splashStart;
	boolean menuActive;
	/**
	 * True until the first stage load. Until then menus use the image carousel, curtain and tiled
	 * background; after it loadStage frees those images, and menus fall back to text and drawBox.
	 */
	boolean hasBackground;
	/**
	 * Items the player holds: row 0 holds ids and row 1 states, 0 when collected and 1 once marked
	 * used; null when there are none. Events and exits that require an item need it in state 1.
	 */
	byte[][] questItems;

	/**
	 * Per-item columns: row 3 is the gameStrings index shown when the item is collected and as the
	 * status hint, row 4 the script that loadSprites parses into questScripts.
	 */
	int[][] itemTable = {{19, 15, 20, 20, 3, 15, 7, 16, 16, 16, 16}, {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {15, 15, 15, 15, 15, 7, 15, 15, 15, 15, 15}, {76, 78, 80, 82, 84, 96, 86, 88, 90, 92, 94}, {77, 79, 81, 83, 85, 87, 87, 89, 91, 93, 95}};
	String[][][][] questScripts;
	int[][][] questSpeakerIds;
	/**
	 * Item that updateGame hands to addCollectedItem on the next update, which then resets it to
	 * -1.
	 */
	byte pendingItemId = -1;
	static Font smallFont;
	Thread loaderThread;
	static DirectGraphics directGraphics;
	Random rng;

	int volumeStep;

	/**
	 * Mode numbers, whose order matters. handleKeyEvent opens the pause menu only above
	 * modeLoading, and onFrameEnd clears volumeStep below modeGameMenu. handleMenuKey passes
	 * menuCursor 2 or 3 straight to changeMode as modeAbout or modeHelp.
	 */
	final int modeTitle = 0;
	final int modeSettings = 1;
	final int modeAbout = 2;
	final int modeHelp = 3;
	final int modeChapterList = 4;
	final int modeGameMenu = 5;
	final int modeLoading = 6;
	final int modePlay = 7;
	final int modeStatus = 8;
	final int modeDialogue = 9;
	final int modeQuit = 10;
	int currentMode = 0;
	/**
	 * returnMode is where settings, about and help go back to; savedMode is the mode the in-game
	 * menu resumes and picks music for.
	 */
	int returnMode;
	int savedMode;
	/**
	 * Target milliseconds per loop pass: changeMode sets 30 for transitions and paint restores 80.
	 */
	int frameDelay = 80;
	MainMIDlet midlet;
	boolean paused;
	boolean running = true;
	final int screenW;
	final int screenH;
	/**
	 * Key handshake between the UI thread and the loop. keyPressed records one key and sets
	 * keyPending, and handleKeyEvent acts on it once and sets keyHandled. keyReleased then sets
	 * pendingKeyRelease, and the loop clears all three at the end of the pass. Effects such as
	 * volumeStep, scrollSpeed or hero motion therefore last while the key is held.
	 */
	boolean pendingKeyRelease;
	boolean keyPending;
	int lastKey = 100;
	boolean keyHandled;
	Player music;
	private VolumeControl volumeControl;
	private int volume;
	int currentTrack;

	/**
	 * Picks the first splash: skipLogo and the trial both start on splash 3, and skipLogo also
	 * activates the menu at once; otherwise splash 1 comes first. The loop thread starts last,
	 * after the font and random generator exist.
	 */
	public GameScreen(MainMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		screenW = MainMIDlet.screenWidth;
		screenH = MainMIDlet.screenHeight;
		if (MainMIDlet.skipLogo) {
			showSplash3 = true;
			hasBackground = true;
			splashImage3 = MainMIDlet.loadImage("3.png");
			menuActive = true;
		} else if (MainMIDlet.isTrial) {
			showSplash3 = true;
			hasBackground = true;
			splashImage3 = MainMIDlet.loadImage("3.png");
		} else {
			showSplash1 = true;
			hasBackground = true;
			splashImage1 = MainMIDlet.loadImage("1.png");
		}
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		rng = new Random();
		new Thread(this).start();
	}

	/**
	 * Reads the saved chapter count and volume, loads the menu images and sets up the title
	 * animation state. A missing record gives volume 50; a record whose first byte is 0 leaves
	 * unlockedCount at 1 and volume at its initial 0. menuLoaded is set last, and updateSplash and
	 * updateMusic wait for it.
	 */
	void loadMenu() {
		byte[] savedSettings = MainMIDlet.readRecord("YangJiaJiang");
		if (savedSettings != null) {
			if (savedSettings[0] != 0) {
				unlockedCount = savedSettings[0];
				volume = savedSettings[1];
			}
		} else {
			volume = 50;
		}
		uiImages = MainMIDlet.loadImages("/menuImg", 0, 0);
		// Whole 16-pixel tiles covering the screen plus one spare tile each way: 192 by 224 for a
		// 176 by 208 screen, so shifted copies can cover the edges.
		bgTile = Image.createImage(((screenW + 15) / 16) * 16 + 16, ((screenH + 15) / 16) * 16 + 16);
		bufferGraphics = bgTile.getGraphics();
		tileWindow = new byte[(screenH + 15) / 16 + 1][(screenW + 15) / 16 + 1];
		// The first nine menu images are the tiles changeMode scatters into bgTile.
		menuImages = new Image[9];
		for (int i = 0; i < 9; i++) {
			menuImages[i] = uiImages[i];
		}
		// One entry per 6-pixel strip of uiImages[9]. Even strips start off the left edge and odd
		// ones at the right edge, so the curtain closes from alternate sides.
		splashStrips = new int[uiImages[9].getHeight() / curtainStep];
		for (int i = 0; i < splashStrips.length; i++) {
			if (i % 2 == 0) {
				splashStrips[i] = -uiImages[9].getWidth();
			} else {
				splashStrips[i] = screenW;
			}
		}
		// Every hero counter starts at shakeMax, meaning not started; rows 1 and 2 are the fixed
		// draw positions.
		splashPos = new int[][] {{shakeMax, shakeMax, shakeMax, shakeMax}, {10, 67, 98, 136}, {64, 70, 70, 70}};
		heroImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			heroImages[i] = uiImages[10 + i];
		}
		menuSprite = new Animation(uiImages[15], menuSpriteModules, menuSpriteFrames, null);
		menuLoaded = true;
	}

	/**
	 * Starts StageLoader on its own thread. updateLoading calls this when loaderThread is null and
	 * clears the field when it leaves the loading screen.
	 */
	void startLoader() {
		loaderThread = new StageLoader(this);
		loaderThread.start();
	}

	/**
	 * Builds a stage. The first load frees the menu images and loads the game images and sprites.
	 * A chapter start applies stageConfigs; any other load keeps hp, energy and attack from the
	 * old hero. It then reads the map layers, creates the hero and actors, and finishes any event
	 * still in progress. step records the last phase reached and is printed if anything throws.
	 */
	void loadStage() {
		// Marks the held key released, so the loop's end clears key state and stops the hero.
		keyReleased(lastKey);
		int step = 0;
		try {
			startLoading = true;
			System.gc();
			stopMusic();
			// uiImages 19, 20 and 22 are kept because drawBox and the scroll arrows still draw
			// them during play; the others freed here are only drawn while hasBackground is true.
			if (hasBackground) {
				uiImages[21] = null;
				splashImage3 = null;
				splashImage2 = null;
				splashImage1 = null;
				for (int i = 0; i < 19; i++) {
					uiImages[i] = null;
				}
				heroImages = null;
				menuImages = null;
				menuSprite = null;
				menuSpriteModules = null;
				menuSpriteFrames = null;
				gameImages = MainMIDlet.loadImages("/gameImg", 0, 0);
				step = 1;
				loadSprites();
				step = 2;
			}
			System.gc();
			overlayMap = null;
			tileMap = null;
			mapData = null;
			actors = null;
			actorGrid = null;
			activeActor = null;
			needReload = false;
			endingStarted = false;
			shrine32Used = false;
			shrine31Used = false;
			shrine30Used = false;
			dialogY = screenH;
			dialogOpening = true;
			dialogText = "";
			int savedHp = 0;
			int savedEnergy = 0;
			int savedAttack = 0;
			step = 211111;
			// A chapter start from the chapter list; stage changes during play take the else
			// branch.
			if (currentMode == modeLoading) {
				if (selectedIndex == 0) {
					inIntro = true;
				} else {
					inIntro = false;
				}
				currentStage = stageConfigs[selectedIndex][0];
				nextX = stageConfigs[selectedIndex][1];
				nextY = stageConfigs[selectedIndex][2];
				nextStage = stageConfigs[selectedIndex][3];
				pendingItemId = stageConfigs[selectedIndex][4];
				step = 2222;
				// selectedIndex 2 gives item ids {0} in state 1, so item 0 counts as used and item
				// 1 waits in pendingItemId. Chapter 0 has -1 and starts with no items, while
				// chapter 1's 0 creates empty arrays.
				if (stageConfigs[selectedIndex][4] != -1) {
					questItems = new byte[2][stageConfigs[selectedIndex][4]];
					for (byte k = 0; k < stageConfigs[selectedIndex][4]; k++) {
						questItems[0][k] = k;
						questItems[1][k] = 1;
					}
				} else {
					questItems = null;
				}
				step = 23333333;
				// Selected index above 1 switches stages 2 and 14 to spawn type 4. Indexes above
				// 7, 8 and 9 switch stages 30, 31 and 32 to type 5 (filtered entries, no random
				// spawns), and lower indexes set those rows to 0 (all entries plus random spawns).
				if (selectedIndex > 1) {
					stageTable[13][2] = stageTable[1][2] = 4;
					if (selectedIndex > 7) {
						stageTable[29][2] = 5;
						if (selectedIndex > 8) {
							stageTable[30][2] = 5;
							if (selectedIndex > 9) {
								stageTable[31][2] = 5;
							} else {
								stageTable[32][2] = stageTable[31][2] = 0;
							}
						} else {
							stageTable[32][2] = stageTable[31][2] = stageTable[30][2] = 0;
						}
					} else {
						stageTable[32][2] = stageTable[31][2] = stageTable[30][2] = stageTable[29][2] = 0;
					}
				} else {
					stageTable[13][2] = stageTable[1][2] = 2;
					stageTable[29][2] = stageTable[30][2] = stageTable[31][2] = stageTable[32][2] = 0;
				}
				// Events up to the chapter's last index start done and all later ones are reset,
				// so replaying a chapter reruns its events.
				for (int r = 0; r < eventTable.length; r++) {
					if (r <= stageConfigs[selectedIndex][5]) {
						eventTable[r][5] = 1;
					} else {
						eventTable[r][5] = 0;
					}
				}
				scriptPages = null;
				textPos = 0;
				switchSlots = new int[][] {{38, 39, 40}, {0, 0, 0}};
			} else {
				// Kept from the old hero and restored onto the new one after it is created.
				savedHp = hero.hp;
				savedEnergy = hero.energy;
				savedAttack = attackValue;
			}
			step = 24444444;
			int[] stageRow = stageTable[currentStage - 1];
			Image[] stageImages = MainMIDlet.loadImages("/map_" + stageRow[0], 0, 0);
			step = 25551111;
			tileMap = new MapRenderer(stageImages, MainMIDlet.decodeByteRows("/mapValue_" + stageRow[1], 0), 16, 16, this, false);
			step = 2555222;
			overlayMap = new MapRenderer(stageImages, MainMIDlet.decodeByteRows("/mapValue_" + stageRow[1], 1), 16, 16, this, true);
			step = 25553333;
			mapData = MainMIDlet.decodeShortRows("/mapValue_" + stageRow[1], 2);
			step = 25554444;
			// Shifts non-zero cells so the largest becomes 5, while zeros stay 0. With a largest
			// value of 12 the offset is 7, so 12 becomes 5 and 8 becomes 1; all-zero data keeps
			// offset 0.
			short maxCell = 0;
			for (int r = 0; r < mapData.length; r++) {
				for (int col = 0; col < mapData[0].length; col++) {
					if (mapData[r][col] > maxCell) {
						maxCell = mapData[r][col];
					}
				}
			}
			int cellOffset = maxCell == 0 ? 0 : maxCell - 5;
			step = 26666;
			for (int r = 0; r < mapData.length; r++) {
				for (int col = 0; col < mapData[0].length; col++) {
					mapData[r][col] = mapData[r][col] == 0 ? (short) 0 : (short) (mapData[r][col] - cellOffset);
				}
			}
			step = 3;
			// The hero goes at tile (nextX, nextY), with nextStage in the argument the random
			// spawns use for direction.
			hero = new Monster(this, 0, 0, 0, nextStage, 0, nextX, nextY);
			if (currentMode != modeLoading) {
				hero.hp = savedHp;
				hero.prevHp = savedHp;
				hero.energy = savedEnergy;
				attackValue = savedAttack;
			}
			step = 4;
			// Both layers start at the hero's camera offset.
			tileMap.offsetX = overlayMap.offsetX = hero.offsetX;
			tileMap.offsetY = overlayMap.offsetY = hero.offsetY;
			// DataTable holds eight shorts per actor. For spawn types 3 and above, entries with a
			// first value of 6 or less, or a third value of 14, 15 or 43, are skipped. The
			// creation loop below applies the same test, and both must stay identical for the
			// array size to match the actors created.
			short[] stageData = DataTable.table[currentStage - 1];
			int spawnCount = 0;
			int stageType = stageRow[2];
			if (stageType < 3) {
				spawnCount += stageData.length / 8;
			} else if (stageData.length / 8 > 0) {
				for (int i = 0; i < stageData.length; i += 8) {
					if (stageData[i] > 6 && stageData[i + 2] != 14 && stageData[i + 2] != 15 && stageData[i + 2] != 14 && stageData[i + 2] != 43) {
						spawnCount++;
					}
				}
			}
			step = 5;
			if (stageType % 3 < 2) {
				for (int i = 3; i < stageRow.length; i += 3) {
					spawnCount += stageRow[i];
				}
			}
			step = 6;
			// One extra slot for the hero.
			actors = new Monster[spawnCount + 1];
			int actorIndex = 0;
			enemiesPresent = false;
			if (stageData.length / 8 > 0) {
				for (int i = 0; i < stageData.length; i += 8) {
					if (stageType >= 3) {
						if (stageData[i] <= 6 || stageData[i + 2] == 14 || stageData[i + 2] == 15 || stageData[i + 2] == 14 || stageData[i + 2] == 43) {
							continue;
						}
					}
					// An entry passes values 0, 1, 2 and 4–7 to Monster; value 3 is not read here.
					actors[actorIndex++] = new Monster(this, stageData[i], stageData[i + 1], stageData[i + 2], stageData[i + 4], stageData[i + 5], stageData[i + 6], stageData[i + 7]);
					// On a reload within a chapter, role-10 actors whose group is flagged in
					// switchSlots start dead, so switch state survives leaving and re-entering a
					// stage.
					if (currentMode != modeLoading) {
						if (actors[actorIndex - 1].role == 10) {
							for (int k = 0; k < switchSlots[0].length; k++) {
								if (actors[actorIndex - 1].groupId == switchSlots[0][k] && switchSlots[1][k] == 1) {
									actors[actorIndex - 1].dead = true;
								}
							}
						}
					}
					// An entry whose first value is below 4 counts as an enemy.
					if (stageData[i] < 4) {
						enemiesPresent = true;
					}
				}
			}
			step = 7;
			if (stageType % 3 < 2) {
				for (int i = 3; i < stageRow.length; i += 3) {
					if (stageRow[i] > 0) {
						for (int n = 0; n < stageRow[i]; n++) {
							// Each random spawn gets a random facing 0–3. Its cell is redrawn
							// until hero.collides reports 0 there and it lies at least 3 tiles
							// from the hero on both axes. Positions use the cell's (8,12) pixel
							// point, the same anchor the scripted walks aim at.
							int dir = java.lang.Math.abs(rng.nextInt()) % 4;
							int cellX, cellY;
							// pick a free cell that is not too close to the hero
							do {
								cellX = java.lang.Math.abs(rng.nextInt()) % mapData[0].length;
								cellY = java.lang.Math.abs(rng.nextInt()) % mapData.length;
							} while (hero.collides(cellX * 16 + 8, cellY * 16 + 12, dir) != 0 || java.lang.Math.abs(hero.posX / 16 - cellX) < 3 || java.lang.Math.abs(hero.posY / 16 - cellY) < 3);
							actors[actorIndex++] = new Monster(this, stageRow[i + 1], 1, stageRow[i + 2], dir, 0, cellX, cellY);
							enemiesPresent = true;
						}
					}
				}
			}
			step = 8;
			hero.stopMoving();
			hero.setAction(hero.actionId);
			// The hero fills the last slot and becomes the camera target.
			activeActor = actors[actors.length - 1] = hero;
			rebuildActorGrid();
			// Stage 13 counts as having enemies whatever its spawns.
			if (currentStage == 13) {
				enemiesPresent = true;
			}
			onBossStage = false;
			// Boss status needs both a listed stage and enemies at load.
			for (int i = 0; i < bossStages.length; i++) {
				if (bossStages[i] == currentStage && enemiesPresent) {
					onBossStage = true;
				}
			}
			MainMIDlet.decodeByteRows("", -1);
			// Completes an event still in progress when the stage changed. A kind-2 event whose
			// popup led to this load, for instance, applies its tail columns and chain in the new
			// stage; with no event, finishEvent returns at once.
			finishEvent();
			System.gc();
			startLoading = false;
		} catch (Exception ex) {
			// Prints the last step marker with the exception; the stage may be left half built.
			System.out.println("\u9519\u8bef\uff1a" + step + ":" + ex.toString());
		}
	}

	/**
	 * Fills actorGrid with the actors near the screen, one bucket per 16-pixel screen row, and
	 * sorts each row by posY. While filling, it delivers the hero's action-20 strike at sprite
	 * frame 9 to the bucketed actors. It also recomputes enemiesPresent from all living actors.
	 */
	void rebuildActorGrid() {
		if (actorGrid == null) {
			int maxRows = 0;
			for (int i = 0; i < monsterDefs.length; i++) {
				if (maxRows < monsterDefs[i][3]) {
					maxRows = monsterDefs[i][3];
				}
			}
			// Rows cover the screen height plus the tallest value in monsterDefs column 3 (96),
			// rounded up to 16-pixel rows: 20 rows for a 208-pixel screen.
			actorGrid = new Monster[(screenH + maxRows + 32 - 1) >> 4][40];
		} else {
			for (int r = 0; r < actorGrid.length; r++) {
				for (int col = 0; col < actorGrid[r].length; col++) {
					actorGrid[r][col] = null;
				}
			}
		}
		boolean anyVisible = false;
		// mapOffset lines the buckets up with the map's tile rows rather than with the screen top.
		int mapOffset = tileMap.offsetY % 16;
		for (int i = 0; i < actors.length; i++) {
			if (!actors[i].dead) {
				// An actor is near the screen when its y lies between the top and screenH + reach
				// and its x lies within halfSize beyond either edge.
				if (actors[i].posY + tileMap.offsetY > 0 && actors[i].posY + tileMap.offsetY < screenH + actors[i].reach
					&& actors[i].posX + tileMap.offsetX > -actors[i].halfSize && actors[i].posX + tileMap.offsetX < screenW + actors[i].halfSize) {
					int row = (actors[i].posY + tileMap.offsetY - mapOffset) >> 4;
					if (row < actorGrid.length) {
						for (int col = 0; col < actorGrid[row].length; col++) {
							if (actorGrid[row][col] == null) {
								actorGrid[row][col] = actors[i];
								// Actors with role 4 or more, other than role 8, are only
								// bucketed; the strike below reaches roles under 4 and role 8.
								if (actors[i].role >= 4) {
									if (actors[i].role != 8) {
										break;
									}
								}
								// Skips the hero (last index). Roles under 4 are stopped, given
								// hit action 12 + direction and pointed at the hero; role-8 actors
								// in action 0 switch to action 1.
								if (hero.actionId == 20 && hero.sprite.frameIndex == 9 && i != actors.length - 1) {
									if (actors[i].role < 4) {
										actors[i].stopMoving();
										actors[i].setAction(12 + actors[i].direction);
										actors[i].attackTarget(hero);
										break;
									}
									if (actors[i].role == 8 && actors[i].actionId == 0) {
										actors[i].setAction(1);
									}
								}
								break;
							}
						}
					}
				}
				// This test runs for every living actor, on screen or not: enemiesPresent stays
				// true while any living actor has a non-zero role below 4, or type 43 with role 4
				// or more.
				if (actors[i].role >= 4 && actors[i].typeId != 43 || actors[i].role == 0) {
					continue;
				}
				anyVisible = true;
			}
		}
		if (onBossStage) {
			anyVisible = true;
		}
		// When enemy presence flips, the held key is dropped and the hero returns to its facing
		// action without flashing.
		if (enemiesPresent != anyVisible) {
			enemiesPresent = anyVisible;
			keyReleased(lastKey);
			hero.setAction(hero.direction);
			hero.flashing = false;
		}
		// Sorts each row by posY and pushes type 38, and types 40–42 in actions above 1, towards
		// the front of the row. The inner loop stops at the first empty slot.
		for (int i = 0; i < actorGrid.length; i++) {
			for (int i2 = 0; i2 < actorGrid[i].length; i2++) {
				for (int i3 = i2; i3 < actorGrid[i].length && actorGrid[i][i3] != null; i3++) {
					Monster tmp;
					if (actorGrid[i][i2].posY > actorGrid[i][i3].posY) {
						tmp = actorGrid[i][i2];
						actorGrid[i][i2] = actorGrid[i][i3];
						actorGrid[i][i3] = tmp;
					}
					if (actorGrid[i][i3].typeId == 38 || actorGrid[i][i3].typeId > 39 && actorGrid[i][i3].typeId < 43 && actorGrid[i][i3].actionId > 1) {
						tmp = actorGrid[i][i2];
						actorGrid[i][i2] = actorGrid[i][i3];
						actorGrid[i][i3] = tmp;
					}
				}
			}
		}
	}

	/**
	 * Reads 29 sprite records from /data into the 54-entry sprite arrays through spriteSlots and
	 * builds portraitSprite. It then parses each item's script (itemTable row 4) into
	 * questScripts, splitting off speaker ids.
	 */
	void loadSprites() {
		int count = 54;
		spriteModules = new short[count][];
		hitBoxX1 = new short[count][];
		hitBoxY1 = new short[count][];
		hitBoxX2 = new short[count][];
		hitBoxY2 = new short[count][];
		spriteFrames = new short[count][][];
		spriteSequences = new short[count][][];
		int slots = 29;
		short[][] modules = new short[slots][];
		short[][] rects = new short[slots][];
		short[][] offsets = new short[slots][];
		short[][] sizes = new short[slots][];
		short[][] extras = new short[slots][];
		short[][][] frames = new short[slots][][];
		short[][][] sequences = new short[slots][][];
		for (int i2 = 0; i2 < slots; i2++) {
			// Each slot owns four consecutive records in "/data": i*4 modules, +1 hit boxes (read
			// only for slots 0–3, 8 shorts per entry of which fields 4–7 are kept), +2 frames and
			// +3 sequences.
			modules[i2] = MainMIDlet.decodeShortRows("/data", i2 * 4)[0];
			if (i2 < 4) {
				short[] rectData = MainMIDlet.decodeShortRows("/data", i2 * 4 + 1)[0];
				int rectCount = rectData.length / 8;
				rects[i2] = new short[rectCount];
				offsets[i2] = new short[rectCount];
				sizes[i2] = new short[rectCount];
				extras[i2] = new short[rectCount];
				for (int i4 = 0; i4 < rectCount; i4++) {
					rects[i2][i4] = rectData[i4 * 8 + 4];
					offsets[i2][i4] = rectData[i4 * 8 + 5];
					sizes[i2][i4] = rectData[i4 * 8 + 6];
					extras[i2][i4] = rectData[i4 * 8 + 7];
				}
			}
			frames[i2] = MainMIDlet.decodeShortRows("/data", i2 * 4 + 2);
			sequences[i2] = MainMIDlet.decodeShortRows("/data", i2 * 4 + 3);
			int length = sequences[i2].length;
			while (--length >= 0) {
				int length1 = sequences[i2][length].length;
				while (--length1 >= 0) {
					// Keeps only the low 8 bits, so every sequence value lies in 0–255.
					sequences[i2][length][length1] &= 0xff;
				}
			}
		}
		for (int i2 = 0; i2 < slots; i2++) {
			// Indexes not named in spriteSlots stay null, and hit boxes exist only for indexes 0,
			// 1, 2 and 5.
			spriteModules[spriteSlots[i2]] = modules[i2];
			hitBoxX1[spriteSlots[i2]] = rects[i2];
			hitBoxY1[spriteSlots[i2]] = offsets[i2];
			hitBoxX2[spriteSlots[i2]] = sizes[i2];
			hitBoxY2[spriteSlots[i2]] = extras[i2];
			spriteFrames[spriteSlots[i2]] = frames[i2];
			spriteSequences[spriteSlots[i2]] = sequences[i2];
		}
		System.gc();
		// Portrait frames come from sprite index 50 over gameImages[37]; drawStatus and
		// drawBottomBar draw them.
		portraitSprite = new Animation(gameImages[37], spriteModules[50], spriteFrames[50], null);
		this.questScripts = new String[itemTable[0].length][][][];
		questSpeakerIds = new int[itemTable[0].length][][];
		for (int i2 = 0; i2 < itemTable[0].length; i2++) {
			this.questScripts[i2] = MainMIDlet.parseStringTable(gameStrings[itemTable[4][i2]], 152);
			questSpeakerIds[i2] = new int[this.questScripts[i2].length][];
			for (int i3 = 0; i3 < questSpeakerIds[i2].length; i3++) {
				questSpeakerIds[i2][i3] = new int[this.questScripts[i2][i3].length];
				for (int i4 = 0; i4 < questSpeakerIds[i2][i3].length; i4++) {
					// The first string of each entry starts with a letter code: 'A' gives speaker
					// 0, 'B' speaker 1. The letter is stripped from the text.
					questSpeakerIds[i2][i3][i4] = this.questScripts[i2][i3][i4][0].charAt(0) - 65;
					this.questScripts[i2][i3][i4][0] = this.questScripts[i2][i3][i4][0].substring(1);
				}
			}
		}
	}

	/**
	 * Draws the transition or the current mode, then the pause box, divider and debug overlays on
	 * top. A transition draws black frames; when it ends in play mode, paint runs one extra
	 * updateGame itself.
	 */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		if (transitioning) {
			if (transitionOffset < -screenW) {
				frameDelay = 80;
				transitioning = false;
				if (currentMode == modePlay) {
					updateGame();
				}
			}
			transitionOffset--;
			g.setClip(0, 0, screenW, screenH);
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
		} else {
			drawState(g, currentMode);
		}
		if (paused) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(16759552);
			// A 120 by 70 box centred on screen; the smaller black box drawn 1 pixel inside leaves
			// a 1-pixel coloured border.
			g.fillRoundRect(screenW - 120 >> 1, screenH - 70 >> 1, 120, 70, 20, 20);
			g.setColor(0);
			g.fillRoundRect((screenW - 120 >> 1) + 1, (screenH - 70 >> 1) + 1, 118, 68, 20, 20);
			g.setColor(16777215);
			g.drawString("\u6e38\u620f\u6682\u505c\u4e2d", screenW >> 1, (screenH >> 1) - 3, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed", screenW >> 1, (screenH >> 1) + 3, Graphics.HCENTER | Graphics.TOP);
		}
		if (showDivider) {
			g.setClip(0, 0, screenW, 205);
			g.setColor(0);
			g.drawLine(0, 204, screenW, 204);
		}
		if (showMemory) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(16711680);
			g.drawString("\u603B\u8BA1\u5185\u5B58\uFF1A" + totalMemory / 1024, 10, 25, 0);
			g.drawString("\u4F7F\u7528\u5185\u5B58\uFF1A" + (totalMemory - freeMemory) / 1024, 10, 40, 0);
			g.drawString("\u5355\u6B21\u5FAA\u73AF\uFF1A\u8BBE\u5B9A" + frameDelay + " \u5B9E\u9645 " + frameTime, 10, 10, 0);
		}
		if (showDebug) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(16711680);
			g.drawString("isStartLoad=" + startLoading, 10, 65, 0);
			g.drawString("loadLeght=" + loadProgress, 10, 80, 0);
			g.drawString("runNum=" + runCounter, 10, 96, 0);
		}
	}

	/**
	 * modeDialogue draws the play screen plus the speech bar; modeQuit has no case, so nothing is
	 * drawn.
	 */
	void drawState(Graphics g, int mode) {
		switch (mode) {
			case modeTitle:
			case modeGameMenu:
				drawMainScreen(g);
				break;
			case modeSettings:
				drawMenuList(g, 30, 30, 18, 18, null);
				break;
			case modeAbout:
			case modeHelp:
				drawMenuList(g, 30, 30, 18, 18, subMenuItems);
				break;
			case modeChapterList:
				drawChapterList(g);
				break;
			case modeLoading:
				drawLoading(g);
				break;
			case modePlay:
				drawGameScreen(g);
				break;
			case modeStatus:
				drawStatus(g);
				break;
			case modeDialogue:
				drawGameScreen(g);
				drawBottomBar(g);
				break;
		}
	}

	/**
	 * Animates the item dialog open in stages of 30 pixels per frame: it rises to screen centre,
	 * widens to panelMaxWidth, then grows to textBoxHeight. Closing shrinks the height and then
	 * the width. Once the width is back to 4 the dialog resets to closed, clears its text and, if
	 * needReload is set, returns to the title. handlePlayKey starts closing only when fully open.
	 */
	void drawDialog(Graphics g) {
		int step = 30;
		int lineH = 18;
		String[] lines = null;
		if (dialogText != "") {
			// Two wrapped lines need 2 * 18 + 10 = 46 pixels, reached in two height steps: 30,
			// then 46.
			lines = MainMIDlet.wrapText(dialogText, 90, 0, smallFont);
			textBoxHeight = lines.length * lineH + 10;
		}
		if (dialogOpening) {
			if (dialogWidth == panelMaxWidth) {
				dialogHeight = dialogHeight + step > textBoxHeight ? textBoxHeight : dialogHeight + step;
			}
			if (dialogY == screenH >> 1) {
				dialogWidth = dialogWidth + step > panelMaxWidth ? panelMaxWidth : dialogWidth + step;
			}
			dialogY = dialogY - step < screenH >> 1 ? screenH >> 1 : dialogY - step;
		} else {
			if (dialogWidth == 4) {
				dialogY = screenH;
				dialogOpening = true;
				dialogText = "";
				if (needReload) {
					changeMode(modeTitle);
				}
			}
			if (dialogHeight == 0) {
				dialogWidth = dialogWidth - step < 4 ? 4 : dialogWidth - step;
			}
			dialogHeight = dialogHeight - step < 0 ? 0 : dialogHeight - step;
		}
		int boxX = dialogCenterX - (dialogWidth >> 1);
		int boxY = dialogY - (dialogHeight >> 1);
		g.setClip(boxX, boxY, dialogWidth, dialogHeight);
		g.setColor(16777215);
		// Fills a full panel-sized area; the clip set above limits it to the current animated box.
		g.fillRect(boxX, boxY, panelMaxWidth, 64);
		g.setColor(0);
		if (dialogText != "") {
			for (int i4 = 0; i4 < lines.length; i4++) {
				// Centres the text block on dialogY: with 3 lines the first sits at dialogY - 18 -
				// 9 = dialogY - 27.
				g.drawString(lines[i4], screenW >> 1, dialogY - (lines.length >> 1) * lineH - (lines.length % 2 * lineH >> 1) + i4 * lineH, Graphics.HCENTER | Graphics.TOP);
			}
		}
		g.setClip(0, 0, screenW, screenH);
		g.drawRect(boxX, boxY, dialogWidth, dialogHeight);
	}

	/**
	 * Starts a transition to mode. Entering the title advances the splash sequence one step.
	 * Entering play either shows a kind-2 event's popup or, when returnStage names another stage,
	 * loads it right away on the calling thread. Leaving for a non-play mode while the menu
	 * background exists refills bgTile with random tiles.
	 */
	void changeMode(int mode) {
		transitioning = true;
		if (mode == modeTitle) {
			if (showSplash1) {
				showSplash1 = false;
				showSplash2 = true;
			} else if (showSplash2) {
				showSplash2 = false;
				showSplash3 = true;
			} else if (showSplash3) {
				showSplash3 = false;
				showMenuBg = true;
			} else if (showMenuBg && !menuActive) {
				menuActive = true;
			}
		} else if (mode == modePlay) {
			// A play-to-play change ends the intro; typeText triggers this when it starts event
			// 42.
			if (inIntro && currentMode == modePlay) {
				inIntro = false;
			}
			// A negative currentStage, set by startEvent, never equals returnStage, so that case
			// reloads the same stage.
			if (returnStage == 0 || currentStage == returnStage) {
				if (gameMode == 2) {
					isPlaying = false;
					scrollSpeed = 0;
					menuScrollY = 174;
					activeActor.setAction(activeActor.direction);
					// A string index past the end of gameStrings falls back to entry 3.
					int infoIdx = eventTable[currentEvent][7] >= gameStrings.length ? 3 : eventTable[currentEvent][7];
					popupLines = MainMIDlet.wrapText(gameStrings[infoIdx], 135, 0, smallFont);
					if (MainMIDlet.isTrial && currentEvent == MainMIDlet.trialEndEvent) {
						popupLines = MainMIDlet.wrapText("\u4f53\u9a8c\u7248\u5230\u6b64\u7ed3\u675f\uff0c/\u611f\u8c22\u60a8\u7684\u8bd5\u73a9\uff01/^_^/ /\u6b32\u77e5\u540e\u4e8b\u5982\u4f55\uff0c/\u8bf7\u4e0b\u8f7d\u6b63\u5f0f\u7248\uff01", 135, 0, smallFont);
					}
					hero.update();
					hero.computeOffsets(hero.posX, hero.posY);
				}
			} else {
				isPlaying = true;
				followingPath = false;
				startLoading = true;
				currentStage = returnStage;
				returnStage = 0;
				loadStage();
			}
		}
		if (mode == modePlay) {
			drawnTiles = null;
		} else if (showMenuBg && hasBackground) {
			bufferGraphics.setClip(0, 0, bgTile.getWidth(), bgTile.getHeight());
			for (int r = 0; r < (screenH + 15) / 16 + 1; r++) {
				for (int col = 0; col < (screenW + 15) / 16 + 1; col++) {
					// A random one of the nine background tiles for each 16-pixel cell.
					bufferGraphics.drawImage(menuImages[java.lang.Math.abs(rng.nextInt()) % 9], col * 16, r * 16, 0);
				}
			}
		}
		int previousMode = currentMode;
		currentMode = mode;
		// The black transition lasts until paint drives transitionOffset below -screenW, at 30 ms
		// per loop pass.
		transitionOffset = -screenW + 1;
		frameDelay = 30;
		// Returning to the title from the in-game menu replays one forward carousel step, the same
		// computation handleMenuKey does for a forward key.
		if (mode == modeTitle && previousMode == modeGameMenu && hasBackground) {
			for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
				menuPositions[0][bn % 5] = 88 + (bn - menuCursor) * 36;
			}
			for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
				menuPositions[0][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
			}
			menuCursor = menuCursor + 1 > 4 ? 0 : menuCursor + 1;
			for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
				menuPositions[2][bn % 5] = 88 + (bn - menuCursor) * 36;
			}
			for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
				menuPositions[2][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
			}
			for (int i = 0; i < 5; i++) {
				if (menuPositions[2][i] == 160) {
					menuPositions[0][i] = 196;
				}
			}
		}
	}

	/**
	 * Draws the splash images, then the title. The title shows a curtain of image strips sliding
	 * in, hero pictures dropping in with shakes, a sliding banner and prompt, and finally the
	 * five-item carousel; without hasBackground the menu is a text list instead.
	 */
	void drawMainScreen(Graphics g) {
		if (!splashTimerOn) {
			splashStart = System.currentTimeMillis();
			splashTimerOn = true;
		}
		if (!showMenuBg) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenW, screenH);
		}
		if (showSplash1) {
			g.drawImage(splashImage1, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (showSplash2) {
			g.drawImage(splashImage2, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (showSplash3) {
			g.drawImage(splashImage3, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (showMenuBg) {
			if (hasBackground) {
				g.setClip(0, 0, screenW, screenH);
				shakeY = 0;
				// Each started counter counts down from shakeMax - 1 to 0. Odd values shift the
				// picture down by that many pixels and even ones leave it, giving jolts of 9, 7,
				// 5, 3 and 1 pixels; reaching 0 starts the next hero's counter.
				for (int i = 0; i < splashPos[0].length; i++) {
					if (splashPos[0][i] != shakeMax && splashPos[0][i] != 0) {
						shakeY = splashPos[0][i] % 2 * splashPos[0][i];
						splashPos[0][i]--;
						if (splashPos[0][i] == 0 && i != 3) {
							splashPos[0][i + 1] = shakeMax - 1;
						}
					}
				}
				shakeX = 0;
				if (animTimer != 0) {
					animTimer--;
					// Odd timer values push the picture left by that many pixels: 9, 7, 5, 3, 1.
					shakeX = -animTimer % 2 * animTimer;
				}
			}
			drawBackground(g);
			if (menuActive) {
				if (hasBackground) {
					int selTop = currentMode == modeTitle ? 0 : 1;
					int listY = 30;
					g.setColor(16776960);
					for (int i3 = 0; i3 < 5; i3++) {
						// While an item is still moving, it is drawn in state 1 if it is the
						// cursor item or was in state 0, otherwise in state 2. Once settled, the
						// cursor item counts down to state 0.
						if (menuPositions[0][i3] != menuPositions[2][i3]) {
							if (menuCursor != i3 && menuPositions[1][i3] != 0) {
								menuPositions[1][i3] = 2;
							} else {
								menuPositions[1][i3] = 1;
							}
						} else if (menuCursor == i3 && menuPositions[1][i3] != 0) {
							menuPositions[1][i3]--;
						}
						// Items slide 9 pixels per frame, so one 36-pixel step takes 4 frames.
						if (menuPositions[0][i3] > menuPositions[2][i3]) {
							menuPositions[0][i3] -= 9;
						} else if (menuPositions[0][i3] < menuPositions[2][i3]) {
							menuPositions[0][i3] += 9;
						}
						drawMenuItem(g, menuPositions[1][i3], menuPositions[0][i3], listY, i3);
						// Items past either edge are drawn a second time 180 pixels away so the
						// carousel wraps around.
						if (menuPositions[0][i3] < 16) {
							drawMenuItem(g, menuPositions[1][i3], menuPositions[0][i3] + 180, listY, i3);
						} else if (menuPositions[0][i3] > 160) {
							drawMenuItem(g, menuPositions[1][i3], menuPositions[0][i3] - 180, listY, i3);
						}
						// The settled cursor item draws its sprite frame; the other items draw
						// frame + 6, lower down.
						if (menuCursor == i3 && menuPositions[1][i3] == 0) {
							menuSprite.drawFrame(g, menuPositions[0][i3] - 3, listY + 65, menuFrames[selTop][i3]);
						} else if (menuPositions[1][i3] == 1) {
							menuSprite.drawFrame(g, menuPositions[0][i3] - 3, listY + 72, menuFrames[selTop][i3] + 6);
						} else {
							menuSprite.drawFrame(g, menuPositions[0][i3] - 3, listY + 80, menuFrames[selTop][i3] + 6);
						}
					}
					g.setClip(88, 180, 90, 30);
					g.drawImage(uiImages[21], 65, 180, 0);
				} else {
					int sel = 0;
					if (currentMode == modeGameMenu) {
						sel = 1;
					}
					int rowH = 25;
					// Text-only menu: five rows 25 pixels apart, starting at (screenH - 100) / 2,
					// with the cursor row in the highlight colours.
					int listTop = (screenH - rowH * 4) / 2;
					for (int i3 = 0; i3 < 5; i3++) {
						if (menuCursor == i3) {
							MainMIDlet.drawOutlinedString(g, menuTexts[menuLabelIndex[sel][i3]], 16777215, 8421504, screenW >> 1, listTop + rowH * i3, Graphics.HCENTER | Graphics.TOP, 0);
						} else {
							MainMIDlet.drawOutlinedString(g, menuTexts[menuLabelIndex[sel][i3]], 8421504, 8421504, screenW >> 1, listTop + rowH * i3, Graphics.HCENTER | Graphics.TOP, 2);
						}
					}
				}
			} else if (splashStrips[splashStrips.length - 1] == 65) {
				g.drawImage(uiImages[9], shakeX + 65, shakeY + 23, 0);
				// Four frames after the curtain completes, the first hero starts dropping.
				if (bounceCount == 4) {
					splashPos[0][0] = shakeMax - 1;
				}
				bounceCount++;
				// After the last hero's counter reaches 0, all four heroes are drawn and the
				// banner slides left 30 pixels per frame to x 62 (from 176: 146, 116, 86, 62). A
				// 10-frame shake then starts, and the prompt appears when it ends.
				if (splashPos[0][3] == 0) {
					for (int i = 0; i < splashPos[0].length; i++) {
						g.drawImage(heroImages[i], shakeX + splashPos[1][i], shakeY + splashPos[2][i], 0);
					}
					g.drawImage(uiImages[21], shakeX + slideX, shakeY + 132, 0);
					if (slideX == 62 && animTimer == 0) {
						g.drawImage(uiImages[14], shakeX + (screenW >> 1), shakeY + 175, Graphics.HCENTER | Graphics.TOP);
					}
					if (slideX != 62) {
						slideX = slideX - 30 < 62 ? 62 : slideX - 30;
						if (slideX == 62) {
							animTimer = 10;
						}
					}
				} else {
					for (int i = 0; i < splashPos[0].length; i++) {
						if (splashPos[0][i] != shakeMax) {
							g.drawImage(heroImages[i], shakeX + splashPos[1][i], shakeY + splashPos[2][i], 0);
						}
					}
				}
			} else {
				// Each strip moves 50 pixels per frame towards x 65, snapping to 65 once within
				// 50, and starts only after the strip above it has arrived. During a transition
				// the strips hold still.
				int stripStep = 50;
				if (transitioning) {
					stripStep = 0;
				}
				for (int i1 = 0; i1 < splashStrips.length; i1++) {
					int dx = i1 % 2 == 0 ? stripStep : -stripStep;
					if (i1 > 0 && splashStrips[i1 - 1] == 65 || i1 == 0) {
						if (!transitioning && splashStrips[i1] != 65) {
							splashStrips[i1] = java.lang.Math.abs(splashStrips[i1] + dx - 65) < stripStep ? 65 : splashStrips[i1] + dx;
						}
						g.setClip(0, 23 + i1 * curtainStep, screenW, curtainStep);
						g.drawImage(uiImages[9], shakeX + splashStrips[i1], shakeY + 23, 0);
					}
				}
			}
		}
	}

	/**
	 * Draws up to visibleCount chapter boxes, 26 pixels high with 16-pixel gaps, centred
	 * vertically, starting from row -scrollOffset. Arrows show when rows are hidden above or
	 * below. Four rows make a 152-pixel block, which starts at y 28 on a 208-pixel screen.
	 */
	void drawChapterList(Graphics g) {
		drawBackground(g);
		int rowH = 26;
		int gap = 16;
		int topY = screenH - visibleCount * rowH - (visibleCount - 1) * gap >> 1;
		if (scrollOffset < 0) {
			MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) - 4, topY - 10, 20, 0, 8, 8);
		}
		if (-scrollOffset + visibleCount < unlockedCount) {
			MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) - 4, screenH - topY + 2, 12, 0, 8, 8);
		}
		int listY = topY + scrollOffset * (rowH + gap);
		for (int i5 = -scrollOffset; i5 < -scrollOffset + visibleCount; i5++) {
			drawBox(g, 35, listY + i5 * (gap + rowH), screenW - 70, rowH, true);
			int color;
			if (i5 == selectedIndex) {
				// The selection outline shows on 8 of every 10 loop counts, and steadily while a
				// key is held.
				if (runCounter % 10 < 8 || keyPending) {
					g.setColor(16777215);
					g.drawRect(34, listY + i5 * (gap + rowH) - 1, screenW - 70 + 1, rowH + 1);
				}
				color = 0;
			} else {
				color = 8421504;
			}
			g.setClip(0, 0, screenW, screenH);
			MainMIDlet.drawOutlinedString(g, heroNames[i5], color, color, screenW >> 1, listY + i5 * (gap + rowH) + (rowH - 15) / 2, Graphics.HCENTER | Graphics.TOP, 2);
		}
		g.setClip(0, 0, screenW, screenH);
		MainMIDlet.drawOutlinedString(g, "\u8fd4\u56de", 16777215, 8421504, screenW - 5, screenH - 5, Graphics.RIGHT | Graphics.BOTTOM, 0);
		MainMIDlet.drawOutlinedString(g, "\u786e\u5b9a", 16777215, 8421504, 5, screenH - 5, Graphics.LEFT | Graphics.BOTTOM, 0);
	}

	/**
	 * With hasBackground, scrolls bgTile one pixel up and left per call and draws four copies so
	 * the screen stays covered. The modulo results run from 0 down to one less than minus the
	 * size; when both return to 0 together, the counter restarts.
	 */
	void drawBackground(Graphics g) {
		g.setClip(0, 0, screenW, screenH);
		if (hasBackground) {
			bgScroll--;
			int x = bgScroll % bgTile.getWidth() + shakeX;
			int y = bgScroll % bgTile.getHeight() + shakeY;
			if (x == 0 && y == 0) {
				bgScroll = 0;
			}
			g.drawImage(bgTile, x, y, 0);
			g.drawImage(bgTile, x + bgTile.getWidth(), y, 0);
			g.drawImage(bgTile, x, y + bgTile.getHeight(), 0);
			g.drawImage(bgTile, x + bgTile.getWidth(), y + bgTile.getHeight(), 0);
		} else if (currentMode != modeTitle && currentMode != modeGameMenu) {
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
		} else {
			drawBox(g, 0, 0, screenW, screenH, true);
		}
	}

	/**
	 * Draws a carousel item as a slice of uiImages[16] picked by state and centred on x, then its
	 * 12 by 16 label from uiImages[17] at a per-state offset. State 0 uses source x 0 and width
	 * 40, state 1 x 40 and width 35, state 2 x 75 and width 29.
	 */
	void drawMenuItem(Graphics g, int state, int x, int y, int frame) {
		int[] widths = {0, 40, 75, 40, 35, 29};
		int[][] offsets = {{11, 9, 8}, {15, 28, 40}};
		MainMIDlet.drawImageClipped(g, uiImages[16], x - widths[3 + state] / 2, y, widths[state], 0, widths[3 + state], 133);
		MainMIDlet.drawImageClipped(g, uiImages[17], x - widths[3 + state] / 2 + offsets[0][state], y + offsets[1][state], frame * 12, 0, 12, 16);
	}

	/**
	 * In settings, draws the volume panel and returns. Otherwise items scroll up 2 pixels per
	 * frame (1 in play) plus scrollSpeed, and only lines inside the clip window are drawn.
	 * handleInfoKey's speed -4 moves the text up 6 per frame; its speed 6 moves it down 4.
	 */
	void drawMenuList(Graphics g, int x, int y, int w, int h, String[] items) {
		int textColor = 0;
		if (currentMode != modePlay) {
			drawBackground(g);
			drawBox(g, 16, 16, screenW - 32, screenH - 32, true);
			MainMIDlet.drawOutlinedString(g, "\u8fd4\u56de", 16777215, 8421504, screenW - 5, screenH - 5, Graphics.RIGHT | Graphics.BOTTOM, 0);
			MainMIDlet.drawOutlinedString(g, menuTexts[currentMode], 16777215, 255, screenW >> 1, 30, Graphics.HCENTER | Graphics.TOP, 1);
			if (currentMode == modeSettings) {
				int barY = 125;
				y += 10;
				drawPanelBox(g, x - 4, y - 2 + w, screenW - 2 * (x - 4), screenH - 2 * y + 4, 0, 0, 0);
				drawVolumeBars(g, 40, barY, volume);
				MainMIDlet.drawOutlinedString(g, "\u97F3  \u91CF", 0, 8421504, screenW >> 1, barY + 10, Graphics.HCENTER | Graphics.TOP, 0);
				MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) - 28 - (volumeStep < 0 ? 3 : 0), barY + 16, 6, 0, 6, 8);
				MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) + 22 + (volumeStep > 0 ? 3 : 0), barY + 16, 0, 0, 6, 8);
				return;
			}
		}
		int step = 2;
		if (currentMode == modePlay) {
			step = 1;
		}
		if (!paused) {
			// Once the last line has scrolled past the top of the window the text restarts at the
			// bottom, screenH - y, which is also the highest y allowed.
			menuScrollY = menuScrollY - step + scrollSpeed < -(items.length * h - y - w) ? screenH - y : menuScrollY - step + scrollSpeed;
			menuScrollY = menuScrollY > screenH - y ? screenH - y : menuScrollY;
		}
		g.setClip(0, y + w, screenW, screenH - y * 2 - w);
		g.setColor(textColor);
		for (int i6 = 0; i6 < items.length; i6++) {
			if (menuScrollY + i6 * h >= y + w - h && menuScrollY + i6 * h <= screenH - y) {
				if (currentMode != modePlay) {
					g.drawString(items[i6], x, menuScrollY + i6 * h, Graphics.LEFT | Graphics.TOP);
				} else if (MainMIDlet.isTrial && currentEvent == MainMIDlet.trialEndEvent) {
					g.setColor(16711680);
					g.drawString(items[i6], screenW >> 1, menuScrollY + i6 * h, Graphics.HCENTER | Graphics.TOP);
				} else if (textColor == 0) {
					g.drawString(items[i6], x, menuScrollY + i6 * h, Graphics.LEFT | Graphics.TOP);
				} else {
					MainMIDlet.drawOutlinedString(g, items[i6], 16777215, 150, x, menuScrollY + i6 * h, Graphics.LEFT | Graphics.TOP, 1);
				}
			}
		}
		if (menuScrollY < y + w) {
			MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) - 4, y - 10 + w, 20, 0, 8, 8);
		}
		MainMIDlet.drawImageClipped(g, uiImages[22], (screenW >> 1) - 4, screenH - y + 2, 12, 0, 8, 8);
	}

	/**
	 * Twenty bars 4 pixels wide with 1-pixel gaps; bar k lights when level exceeds 5k, so volume
	 * 50 fills bars 0–9. Each filled bar gets a random height from 0 to full on every frame, which
	 * makes the meter flicker.
	 */
	void drawVolumeBars(Graphics g, int x, int y, int level) {
		int barW = 4;
		g.setColor(10066329);
		for (int i4 = 0; i4 < 100; i4 += 5) {
			byte maxH = volumeBarHeights[i4 / 5];
			for (int h = 1; h <= maxH; h += 2) {
				g.drawLine(x, y - h, x + barW - 1, y - h);
			}
			if (i4 < level) {
				g.setColor(16776960);
				int fillH = maxH * (rng.nextInt() & 0xf) / 15;
				g.fillRect(x, y - fillH, barW, fillH);
				g.setColor(10066329);
			}
			x += barW + 1;
		}
	}

	/**
	 * Style 0 draws outlines only and any other style also fills the box. Style 2 adds a scroll
	 * track, and styles 2 and up except 4 add a 3-pixel marker placed by (value + 1) / max, which
	 * needs a non-zero max.
	 */
	void drawPanelBox(Graphics g, int x, int y, int w, int h, int style, int value, int max) {
		g.clipRect(x, y, w, h);
		if (style != 0) {
			g.setColor(13158);
			g.fillRect(x, y, w, h);
		}
		g.setColor(16777215);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(12373);
		g.drawRect(x + 1, y + 1, w, h);
		g.setColor(4210752);
		g.drawRect(x, y, w, h);
		g.setClip(0, 0, screenW, screenH);
		if (style < 2) {
			return;
		}
		if (style == 2) {
			g.setColor(4094639);
			g.fillRect(x + w - 4, y + 2, 3, h - 3);
		}
		if (style != 4) {
			g.setColor(65280);
			// With h 50, value 0 and max 4, the marker sits at y + 2 + 44 / 4 = y + 13.
			g.fillRect(x + w - 4, y + 2 + (h - 3 - 3) * (value + 1) / max, 3, 3);
		}
	}

	/**
	 * tiled fills the box with 16-pixel uiImages[20] tiles, otherwise two inner lines are drawn.
	 * Three border rectangles follow, then the corner image uiImages[19] in each corner.
	 */
	void drawBox(Graphics g, int x, int y, int w, int h, boolean tiled) {
		g.setClip(x, y, w, h);
		if (tiled) {
			int rows = (h + 15) / 16;
			int cols = (w + 15) / 16;
			for (int r = 0; r < rows; r++) {
				for (int col = 0; col < cols; col++) {
					g.drawImage(uiImages[20], x + col * 16, y + r * 16, 0);
				}
			}
		} else {
			g.setColor(13414790);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
			g.drawRect(x + 3, y + 1, w - 7, h - 3);
		}
		g.setColor(10319170);
		g.drawRect(x, y + 2, w, h - 5);
		g.setColor(7556634);
		g.drawRect(x + 2, y, w - 5, h);
		g.setColor(4860938);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawImage(uiImages[19], x, y, 0);
		// Transforms 2, 1 and 3 mirror, flip vertically and rotate by 180 degrees, so one corner
		// image serves the top-right, bottom-left and bottom-right corners.
		drawRegionImage(g, uiImages[19], x + w, y, 0, 0, 16, 16, 2);
		drawRegionImage(g, uiImages[19], x, y + h, 0, 0, 16, 16, 1);
		drawRegionImage(g, uiImages[19], x + w, y + h, 0, 0, 16, 16, 3);
		g.setClip(x - 1, y - 1, w + 1, h + 1);
		g.setClip(0, 0, screenW, screenH);
	}

	/**
	 * The fill width is loadProgress / loadMax of screenW - 20: at 25 of 50 it covers half.
	 */
	void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		int barX = 10;
		int barW = screenW - barX * 2;
		g.setColor(16711680);
		g.fillRect(barX, screenH - 20, barW * loadProgress / loadMax, 10);
		g.setColor(16777215);
		g.drawRect(barX, screenH - 20, barW, 10);
		MainMIDlet.drawOutlinedString(g, "\u52A0\u8F7D\u4E2D", 16711680, 16777215, screenW >> 1, screenH - 25, Graphics.HCENTER | Graphics.BOTTOM, 1);
	}

	/**
	 * Draws the intro text, the event popup, or the map with actors, HUD and item dialog,
	 * depending on inIntro and isPlaying.
	 */
	void drawGameScreen(Graphics g) {
		if (inIntro) {
			hudHeight = 20;
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			int lineSpan = 18;
			// The intro keeps its newest lines visible: when a page has more lines than fit, every
			// line moves up by the overflow times 18.
			int textH = screenH - hudHeight - lineSpan;
			g.setClip(0, hudHeight - 2, screenW, textH + lineSpan - 4);
			int visibleLines = textH / lineSpan;
			g.setColor(16777215);
			if (scriptPages != null) {
				int pageLen = scriptPages[0].length;
				for (int li = 0; li < pageLen; li++) {
					int lineY = hudHeight + 2 + li * lineSpan - (pageLen > visibleLines ? pageLen - visibleLines : 0) * lineSpan;
					if (lineY > hudHeight - 20) {
						g.drawString(scriptPages[0][li], 20, lineY, 0);
					}
				}
			}
			g.setClip(0, 0, screenW, screenH);
			MainMIDlet.drawOutlinedString(g, "\u8DF3\u8FC7", 16711680, 16777215, 5, screenH - 5, Graphics.LEFT | Graphics.BOTTOM, 1);
			return;
		}
		if (!isPlaying) {
			drawBox(g, 0, 0, screenW, screenH, true);
			drawMenuList(g, 22, 35, 0, 18, popupLines);
			g.setClip(0, 0, screenW, screenH);
			MainMIDlet.drawOutlinedString(g, "\u8DF3\u8FC7", 16711680, 16777215, 5, screenH - 5, Graphics.LEFT | Graphics.BOTTOM, 1);
			return;
		}
		// While the hero flashes, even loop counts draw the map and overlay, odd counts a white
		// screen with only the hero.
		if (hero.flashing) {
			tileMap.drawMap(bufferGraphics);
			if (runCounter % 2 == 0) {
				// bgTile holds the map tileMap just drew. When colOffset or rowOffset is non-zero,
				// it is drawn again shifted by windowCols * 16 or windowRows * 16 so both parts
				// cover the screen.
				int leftFlag = tileMap.colOffset == 0 ? 0 : 1;
				int topFlag = tileMap.rowOffset == 0 ? 0 : 1;
				int mapX = tileMap.offsetX + tileMap.lastCol * 16 - tileMap.colOffset * 16;
				int mapY = tileMap.offsetY + tileMap.lastRow * 16 - tileMap.rowOffset * 16;
				g.setClip(0, 0, screenW, screenH);
				g.drawImage(bgTile, mapX, mapY, 0);
				if (leftFlag != 0 && topFlag != 0) {
					g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY, 0);
					g.drawImage(bgTile, mapX, mapY + tileMap.windowRows * 16, 0);
					g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY + tileMap.windowRows * 16, 0);
				} else if (leftFlag != 0) {
					g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY, 0);
				} else if (topFlag != 0) {
					g.drawImage(bgTile, mapX, mapY + tileMap.windowRows * 16, 0);
				}
			} else {
				g.setColor(16777215);
				g.fillRect(0, 0, screenW, screenH);
				hero.draw(g, hero.posX + tileMap.offsetX, hero.posY + tileMap.offsetY);
			}
			if (runCounter % 2 == 0) {
				overlayMap.drawMap(g);
			}
		} else {
			tileMap.drawMap(bufferGraphics);
			int leftFlag = tileMap.colOffset == 0 ? 0 : 1;
			int topFlag = tileMap.rowOffset == 0 ? 0 : 1;
			int mapX = tileMap.offsetX + tileMap.lastCol * 16 - tileMap.colOffset * 16;
			int mapY = tileMap.offsetY + tileMap.lastRow * 16 - tileMap.rowOffset * 16;
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(bgTile, mapX, mapY, 0);
			if (leftFlag != 0 && topFlag != 0) {
				g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY, 0);
				g.drawImage(bgTile, mapX, mapY + tileMap.windowRows * 16, 0);
				g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY + tileMap.windowRows * 16, 0);
			} else if (leftFlag != 0) {
				g.drawImage(bgTile, mapX + tileMap.windowCols * 16, mapY, 0);
			} else if (topFlag != 0) {
				g.drawImage(bgTile, mapX, mapY + tileMap.windowRows * 16, 0);
			}
			overlayMap.drawMap(g);
		}
		// Soft-key labels hide during hero actions 4 and up and return 5 frames after.
		if (hero.actionId < 4) {
			if (softKeyTimer != 0) {
				softKeyTimer--;
			}
		} else {
			softKeyTimer = 5;
		}
		drawFrame(g, 0, 0, 53, 21);
		drawBar(g, 5, 5, hero.prevHp, hero.maxHp, 1);
		drawBar(g, 5, 13, hero.energy, hero.maxEnergy, 2);
		g.setClip(0, 0, screenW, screenH);
		if (softKeyTimer == 0) {
			MainMIDlet.drawOutlinedString(g, "\u63D0\u793A", 16777215, 8421504, screenW - softKeyTimer, screenH - 2, Graphics.RIGHT | Graphics.BOTTOM, 0);
			MainMIDlet.drawOutlinedString(g, "\u83DC\u5355", 16777215, 8421504, softKeyTimer, screenH - 2, Graphics.LEFT | Graphics.BOTTOM, 0);
			// Math.abs keeps the name lookup valid while currentStage is briefly negative.
			MainMIDlet.drawOutlinedString(g, GameScript.locationNames[java.lang.Math.abs(currentStage) - 1], 16776960, 0, screenW - 33, 2, Graphics.HCENTER | Graphics.TOP, 1);
		}
		if (dialogText != "") {
			drawDialog(g);
		}
	}

	/**
	 * The fill width is 44 * value / max in integer division: 30 of 120 fills 11 pixels. max must
	 * be non-zero.
	 */
	void drawBar(Graphics g, int x, int y, int value, int max, int kind) {
		g.setColor(4860938);
		g.drawRect(x, y, 44, 5);
		g.setColor(5066061);
		g.fillRect(x, y, 44, 5);
		if (kind == 1) {
			g.setColor(16711680);
		} else {
			g.setColor(24815);
		}
		g.fillRect(x, y, 44 * value / max, 5);
	}

	/**
	 * Same integer scaling as drawBar, with the remainder filled in the empty colour and an
	 * outline around the whole gauge.
	 */
	void drawGauge(Graphics g, int color, int value, int max, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w * value / max, h);
		g.setColor(5066061);
		g.fillRect(x + w * value / max, y, w - w * value / max, h);
		g.setColor(0);
		g.drawRect(x, y, w, h);
	}

	void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w + 1, h + 1);
		g.setColor(10319170);
		g.fillRect(x + 2, y + 2, w - 2, h - 2);
		g.setColor(13414790);
		g.drawRect(x + 1, y + 1, w, h);
		g.setColor(0);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Status lines are spaced 21 pixels apart, with one line per task hint below the stats.
	 */
	void drawStatus(Graphics g) {
		drawBox(g, 0, 0, screenW, screenH, true);
		drawBox(g, 127, 42, 36, 40, true);
		portraitSprite.drawFrame(g, 145, 81, 0);
		MainMIDlet.drawOutlinedString(g, "\u8FD4\u56DE", 16711680, 16777215, screenW - 2, screenH - 2, Graphics.RIGHT | Graphics.BOTTOM, 1);
		int y = 21;
		MainMIDlet.drawOutlinedString(g, "\u751F\u547D\u503C\uFF1A" + hero.hp + "/" + hero.maxHp, 0, 8421504, 10, y, 0, 0);
		String energyText = "\u6012\u6C14\u503C\uFF1A" + hero.energy + "/" + hero.maxEnergy;
		y += 21;
		MainMIDlet.drawOutlinedString(g, energyText, 0, 8421504, 10, y, 0, 0);
		String attackText = "\u653B\u51FB\u503C\uFF1A" + attackValue;
		y += 21;
		MainMIDlet.drawOutlinedString(g, attackText, 0, 8421504, 10, y, 0, 0);
		y += 21;
		MainMIDlet.drawOutlinedString(g, "\u4EFB\u52A1\u63D0\u793A\uFF1A", 16711680, 16777215, 10, y, 0, 1);
		for (int i1 = 0; i1 < taskLines.length; i1++) {
			String line = taskLines[i1];
			y += 21;
			MainMIDlet.drawOutlinedString(g, line, 0, 8421504, 10, y, 0, 0);
		}
	}

	/**
	 * Hidden while the camera still pans to the speaker. Speaker 0 puts the portrait box at the
	 * left edge and any other at x 140; up to two lines of npcLines fill the 48-pixel bar.
	 */
	void drawBottomBar(Graphics g) {
		if (followingPath && (camX != targetX || camY != targetY)) {
			return;
		}
		int barY = screenH - 48;
		int portraitX = 140;
		int lineH = 20;
		if (speakerIds[pageIndex] == 0) {
			portraitX = 0;
		}
		drawBox(g, 0, barY, screenW, 48, true);
		drawBox(g, portraitX, barY - 39, 36, 40, true);
		portraitSprite.drawFrame(g, 18 + portraitX, barY - 1, speakerIds[pageIndex]);
		g.setClip(0, 0, screenW, screenH);
		g.setColor(0);
		for (int i3 = 0; i3 < npcLines.length; i3++) {
			g.drawString(npcLines[i3], 15, barY + 5 + i3 * lineH, 0);
		}
	}

	/**
	 * Game loop. Each pass handles the pending key, updates the current mode unless paused or
	 * transitioning, clears a released key, then repaints and waits. serviceRepaints returns only
	 * after the repaint, so drawing finishes before the next update.
	 */
	public void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			runCounter++;
			if (keyPending) {
				handleKeyEvent(lastKey);
			}
			if (!paused && !transitioning) {
				updateMusic();
				if (currentMode == modeTitle || currentMode == modeGameMenu) {
					updateSplash();
				} else if (currentMode == modeSettings) {
					adjustVolume();
				} else if (currentMode == modeLoading) {
					updateLoading();
				} else if (currentMode == modePlay) {
					updateGame();
				} else if (currentMode == modeDialogue) {
					moveCamera();
				} else if (currentMode == modeQuit) {
					running = false;
				}
			}
			// A released key clears the key state only here, after this frame's update, so a tap
			// still gets one full frame of effect.
			if (pendingKeyRelease) {
				onFrameEnd();
				keyPending = false;
				pendingKeyRelease = false;
			}
			repaint();
			serviceRepaints();
			if (showMemory) {
				System.gc();
				totalMemory = (int) Runtime.getRuntime().totalMemory();
				freeMemory = (int) Runtime.getRuntime().freeMemory();
			}
			// Sleeps for what is left of frameDelay; a pass longer than that starts the next one
			// at once. With frameDelay 80 and 30 ms of work it sleeps 50.
			long sleepMs = frameDelay - (System.currentTimeMillis() - frameStart);
			if (sleepMs > 0L) {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			frameTime = (int) (System.currentTimeMillis() - frameStart);
		}
		stopMusic();
		midlet.exit();
	}

	/**
	 * Each splash stays for at least splashDelay (1200 ms) after splashStart and until the next
	 * screen's image is loaded; splash 3 waits for loadMenu. changeMode(currentMode) in the title
	 * mode then moves to the next splash.
	 */
	void updateSplash() {
		if (splashTimerOn) {
			if (showSplash1) {
				if (splashImage2 == null) {
					splashImage2 = MainMIDlet.loadImage("2-1.png");
				}
				if (System.currentTimeMillis() - splashStart > splashDelay && splashImage2 != null) {
					changeMode(currentMode);
					splashStart = System.currentTimeMillis();
				}
			} else if (showSplash2) {
				if (splashImage3 == null) {
					splashImage3 = MainMIDlet.loadImage("3.png");
				}
				if (System.currentTimeMillis() - splashStart > splashDelay && splashImage3 != null) {
					changeMode(currentMode);
					splashStart = System.currentTimeMillis();
				}
			} else if (showSplash3) {
				if (!menuLoaded) {
					loadMenu();
				}
				if (System.currentTimeMillis() - splashStart > splashDelay && menuLoaded) {
					changeMode(currentMode);
				}
			}
		}
	}

	/**
	 * Runs every frame in settings, so a held key moves the volume 5 per frame, clamped to 0–100.
	 */
	void adjustVolume() {
		volume += volumeStep;
		if (volume > 100) {
			volume = 100;
		} else if (volume < 0) {
			volume = 0;
		}
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}

	/**
	 * Starts the loader once, then fills the bar one step per frame and switches to play when it
	 * is full and loading has finished. After the first load both values become 60, so later
	 * chapter starts (which reset progress to 1) fill over 59 frames.
	 */
	void updateLoading() {
		if (loaderThread == null) {
			startLoader();
		}
		if (loadProgress != loadMax) {
			loadProgress++;
		} else if (!startLoading && loadProgress == loadMax) {
			changeMode(modePlay);
			if (hasBackground) {
				loadMax = 60;
				loadProgress = 60;
				hasBackground = false;
			}
			loaderThread = null;
		}
		System.gc();
	}

	/**
	 * In dialogue mode, keeps a hero action above 3 running and pans the camera up to 4 pixels per
	 * axis towards the speaker. From (0,0) towards (10,-6) it goes to (4,-4), then (8,-6), then
	 * (10,-6).
	 */
	void moveCamera() {
		if (hero.actionId > 3) {
			hero.update();
		}
		if (followingPath && (camX != targetX || camY != targetY)) {
			int prevX, prevY;
			do {
				prevX = camX;
				prevY = camY;
				if (targetX < camX) {
					camX = camX - targetX < 4 ? targetX : camX - 4;
				} else if (targetX > camX) {
					camX = targetX - camX < 4 ? targetX : camX + 4;
				}
				if (targetY < camY) {
					camY = camY - targetY < 4 ? targetY : camY - 4;
				} else if (targetY > camY) {
					camY = targetY - camY < 4 ? targetY : camY + 4;
				}
				if (prevX == camX && prevY == camY && camX != targetX && camY != targetY) {
					continue;
				}
				tileMap.offsetX = overlayMap.offsetX = camX;
				tileMap.offsetY = overlayMap.offsetY = camY;
				break;
			} while (true);
		}
		rebuildActorGrid();
	}

	/**
	 * Order matters: the active actor moves or follows its path, all actors update and fight, the
	 * grid is rebuilt, then a stage exit or triggers, events and a pending item are handled.
	 */
	void updateGame() {
		if (inIntro) {
			typeText();
			return;
		}
		if (!isPlaying) {
			return;
		}
		if (followingPath) {
			walkToTarget();
		} else {
			activeActor.update();
			activeActor.computeOffsets(activeActor.posX, activeActor.posY);
		}
		updateActors();
		rebuildActorGrid();
		// An exit found by the previous update's checkTriggers is applied here; otherwise triggers
		// are checked now.
		if (pendingExit) {
			changeMode(modePlay);
			pendingExit = false;
		} else {
			checkTriggers();
		}
		findEvent();
		addCollectedItem(pendingItemId);
	}

	/**
	 * Starts the first undone event on this stage whose start strip holds the hero's tile and
	 * whose required item, if any, is marked used. Event 0 needs stage 1, tile y 10 and tile x 3,
	 * since its horizontal strip has length 1.
	 */
	void findEvent() {
		int tileX = hero.posX / 16;
		int tileY = hero.posY / 16;
		int found = -1;
		for (int i3 = 0; i3 < eventTable.length; i3++) {
			if (currentStage != eventTable[i3][0] || eventTable[i3][5] != 0) {
				continue;
			}
			if (eventTable[i3][4] == 1 && tileX >= eventTable[i3][1] && tileX < eventTable[i3][1] + eventTable[i3][3] && tileY == eventTable[i3][2]
				|| eventTable[i3][4] == 0 && tileY >= eventTable[i3][2] && tileY < eventTable[i3][2] + eventTable[i3][3] && tileX == eventTable[i3][1]) {
				if (eventTable[i3][eventTable[i3].length - 1] != -1) {
					// With no items at all, an item-gated match ends the search without starting
					// anything or changing pendingEvent.
					if (questItems == null) {
						return;
					}
					for (int i4 = 0; i4 < questItems[0].length; i4++) {
						if (questItems[0][i4] == eventTable[i3][eventTable[i3].length - 1] && questItems[1][i4] == 1) {
							found = i3;
							break;
						}
					}
				} else {
					found = i3;
				}
				if (found != -1) {
					break;
				}
			}
		}
		pendingEvent = found;
		startEvent(pendingEvent);
	}

	/**
	 * Reveals one intro character per frame and pauses after punctuation; when the text is
	 * complete and no transition runs, it starts event 42, whose popup leads to the first stage.
	 */
	void typeText() {
		if (textPos < scriptText.length()) {
			if (typeDelay > 0) {
				typeDelay--;
			}
			String shown = scriptText.substring(0, textPos + 1);
			if (typeDelay == 0) {
				textPos++;
			}
			char c1 = '1';
			if (textPos < scriptText.length()) {
				c1 = scriptText.charAt(textPos);
			}
			if ((c1 == '\uFF0C' || c1 == '\u3002' || c1 == '\uFF01') && typeDelay == 0) {
				typeDelay = 7;
				if (c1 == '\uFF0C') {
					typeDelay = 5;
				}
			}
			scriptPages = new String[1][];
			scriptPages[0] = MainMIDlet.wrapText(shown, 140, 0, smallFont);
		} else if (textPos == scriptText.length() && !transitioning) {
			// handlePlayKey jumps textPos to the end, so skipping the intro reaches this event
			// too.
			startEvent(42);
		}
	}

	/**
	 * Sets up a stage change when the hero stands on an exit strip of this stage, faces the
	 * required way and holds the required item in used state; pendingExit makes the next
	 * updateGame load it.
	 */
	void checkTriggers() {
		for (int i3 = 0; i3 < triggerTable.length; i3++) {
			if (hero.direction != triggerTable[i3][7] || triggerTable[i3][0] != currentStage) {
				continue;
			}
			int tileX = hero.posX / 16;
			int tileY = hero.posY / 16;
			// Facings 2 and 3 need the hero on column x within rows y to y + length - 1; facings 0
			// and 1 need row y within columns x to x + length - 1.
			if (triggerTable[i3][7] <= 1 || tileX != triggerTable[i3][1] || tileY < triggerTable[i3][2] || tileY >= triggerTable[i3][2] + triggerTable[i3][3])
				if (triggerTable[i3][7] >= 2 || tileX < triggerTable[i3][1] || tileX >= triggerTable[i3][1] + triggerTable[i3][3] || tileY != triggerTable[i3][2]) {
					continue;
				}
			{
				int ok = 0;
				if (triggerTable[i3][8] == -1) {
					ok = 1;
				} else if (questItems != null) {
					for (int i4 = 0; i4 < questItems[0].length; i4++) {
						if (questItems[0][i4] == triggerTable[i3][8] && questItems[1][i4] == 1) {
							ok = 1;
							break;
						}
					}
				}
				if (ok == 0) {
					continue;
				}
				// The required facing is handed on as nextStage for the new hero, and returnStage
				// names the stage changeMode loads.
				nextStage = triggerTable[i3][7];
				nextX = triggerTable[i3][5];
				nextY = triggerTable[i3][6];
				returnStage = triggerTable[i3][4];
				hero.setAction(hero.direction);
				pendingExit = true;
				return;
			}
		}
	}

	/**
	 * Updates the hero and every living actor that is not tracked (updateGame updates the tracked
	 * one), resolves hits in both directions, then moves both map layers to the active actor's
	 * camera offsets.
	 */
	void updateActors() {
		if (!hero.tracking) {
			hero.update();
		}
		for (int i = 0; i < actors.length - 1; i++) {
			if (!actors[i].dead && !actors[i].tracking) {
				actors[i].update();
			}
		}
		for (int i = 0; i < actors.length - 1; i++) {
			// Hero actions above 7, except 36–39, are attacks. They hit any actor outside actions
			// 12–15 whose 18 by 10 box at its feet meets the hero's current frame hit box.
			if (hero.actionId > 7 && hero.actionId / 4 != 9) {
				if (actors[i].actionId / 4 != 3 && hero.intersects(actors[i].posX - 9, actors[i].posY - 6, actors[i].posX + 9, actors[i].posY + 4, 
					hero.posX + hero.hitBoxX1[hero.frameId], hero.posY + hero.hitBoxY1[hero.frameId], hero.posX + hero.hitBoxX2[hero.frameId], hero.posY + hero.hitBoxY2[hero.frameId])) {
					if (actors[i].role < 4 && actors[i].hp > 0) {
						actors[i].stopMoving();
						// An actor already in actions 8–11 moves to direction + 12, any other to
						// direction + 8.
						if (actors[i].actionId / 4 == 2) {
							actors[i].setAction(actors[i].direction + 12);
						} else {
							actors[i].setAction(actors[i].direction + 8);
						}
						actors[i].attackTarget(hero);
					} else {
						if (actors[i].role == 8 && actors[i].actionId == 0) {
							actors[i].setAction(1);
						}
					}
				}
			} else if (actors[i].actionId > 15 && hero.intersects(actors[i].posX + actors[i].hitBoxX1[actors[i].frameId], actors[i].posY + actors[i].hitBoxY1[actors[i].frameId],
				actors[i].posX + actors[i].hitBoxX2[actors[i].frameId], actors[i].posY + actors[i].hitBoxY2[actors[i].frameId], hero.posX - 9, hero.posY - 6, hero.posX + 9, hero.posY + 4)) {
				// Reached when an actor in an action above 15 meets the hero's foot box with its
				// frame hit box; a hero in actions 36–39 also gets pendingCmd 100 before taking
				// the hit.
				if (hero.actionId / 4 == 9) {
					hero.pendingCmd = 100;
				}
				hero.setAction(hero.direction + 8);
				hero.attackTarget(actors[i]);
			}
		}
		tileMap.offsetX = overlayMap.offsetX = activeActor.offsetX;
		tileMap.offsetY = overlayMap.offsetY = activeActor.offsetY;
	}

	/**
	 * Scripted-path update with three phases. First the camera pans to the actor startEvent
	 * picked, then that actor walks through the event's waypoints, and finally, once finishEvent
	 * sets walking, the camera pans back to the hero and the path ends. Kind-2 events do nothing
	 * here.
	 */
	void walkToTarget() {
		if (gameMode == 2) {
			return;
		}
		if (!walking) {
			if (!arrived) {
				if (camX != targetX || camY != targetY) {
					int prevX, prevY;
					do {
						prevX = camX;
						prevY = camY;
						if (targetX < camX) {
							camX = camX - targetX < 4 ? targetX : camX - 4;
						} else if (targetX > camX) {
							camX = targetX - camX < 4 ? targetX : camX + 4;
						}
						if (targetY < camY) {
							camY = camY - targetY < 4 ? targetY : camY - 4;
						} else if (targetY > camY) {
							camY = targetY - camY < 4 ? targetY : camY + 4;
						}
						activeActor.offsetX = camX;
						activeActor.offsetY = camY;
					} while (prevX == camX && prevY == camY && camX != targetX && camY != targetY);
					return;
				}
				arrived = true;
			} else if (activeActor.posX / 16 == eventTable[currentEvent][8 + eventStep] && activeActor.posY / 16 == eventTable[currentEvent][9 + eventStep]) {
				if (9 + eventStep + 7 == eventTable[currentEvent].length) {
					finishEvent();
				} else {
					eventStep += 2;
				}
			} else {
				// The actor aims at the waypoint tile's (8,12) pixel point.
				activeActor.moveTowards(eventTable[currentEvent][8 + eventStep] * 16 + 8, eventTable[currentEvent][9 + eventStep] * 16 + 12);
				activeActor.update();
				activeActor.computeOffsets(activeActor.posX, activeActor.posY);
			}
		} else {
			if (camX != targetX || camY != targetY) {
				int prevX, prevY;
				do {
					prevX = camX;
					prevY = camY;
					if (targetX < camX) {
						camX = camX - targetX < 4 ? targetX : camX - 4;
					} else if (targetX > camX) {
						camX = targetX - camX < 4 ? targetX : camX + 4;
					}
					if (targetY < camY) {
						camY = camY - targetY < 4 ? targetY : camY - 4;
					} else if (targetY > camY) {
						camY = targetY - camY < 4 ? targetY : camY + 4;
					}
					activeActor.offsetX = camX;
					activeActor.offsetY = camY;
				} while (prevX == camX && prevY == camY && camX != targetX && camY != targetY);
				return;
			}
			// Pan back complete: keys reach the hero again.
			walking = false;
			followingPath = false;
		}
	}

	/**
	 * Marks the event done and starts it by kind (column 6); -1 means nothing to start.
	 */
	void startEvent(int eventIndex) {
		if (eventIndex == -1) {
			return;
		}
		// Stops any motion of the actor currently followed before control moves.
		activeActor.velX = 0;
		activeActor.velY = 0;
		eventTable[eventIndex][5] = 1;
		followingPath = true;
		isPlaying = true;
		walking = false;
		currentEvent = eventIndex;
		camX = tileMap.offsetX;
		camY = tileMap.offsetY;
		gameMode = eventTable[eventIndex][6];
		pendingEvent = -1;
		if (gameMode == 0) {
			// Kind 0 hands tracking to the first actor of the group in column 7. It computes the
			// camera offset that frames that actor as the pan target, then restores the old offset
			// so walkToTarget pans from the current view. If no actor matches, the previous target
			// stays.
			int i = 0;
			while (i < actors.length) {
				if (actors[i].groupId != eventTable[eventIndex][7]) {
					i++;
					continue;
				}
				activeActor.tracking = false;
				int savedX = activeActor.offsetX;
				int savedY = activeActor.offsetY;
				activeActor = actors[i];
				activeActor.tracking = true;
				activeActor.computeOffsets(activeActor.posX, activeActor.posY);
				targetX = activeActor.offsetX;
				targetY = activeActor.offsetY;
				activeActor.offsetX = savedX;
				activeActor.offsetY = savedY;
				if (activeActor.role != 0) {
					activeActor.stopMoving();
				}
				break;
			}
			arrived = false;
			eventStep = 0;
			return;
		}
		// Kind 1 loads the dialogue pages for column 7, splits off each page's speaker letter and
		// shows the first lines.
		if (gameMode == 1) {
			activeActor.stopMoving();
			pageIndex = 0;
			lineIndex = 0;
			int infoIdx = eventTable[eventIndex][7] >= gameStrings.length ? 3 : eventTable[eventIndex][7];
			scriptPages = MainMIDlet.parseStringTable(gameStrings[infoIdx], 152)[0];
			speakerIds = new int[scriptPages.length];
			for (int i1 = 0; i1 < speakerIds.length; i1++) {
				// The per-page letter code becomes the speaker id. drawBottomBar puts the portrait
				// on the left only for 0 and uses the id as the portraitSprite frame.
				speakerIds[i1] = scriptPages[i1][0].charAt(0) - 65;
				scriptPages[i1][0] = scriptPages[i1][0].substring(1);
			}
			// The bar shows two lines at a time; a one-line page shows just that line.
			npcLines = new String[scriptPages[0].length > 2 ? 2 : scriptPages[0].length];
			for (int i1 = 0; i1 < npcLines.length; i1++) {
				npcLines[i1] = scriptPages[0][i1];
			}
			// Switches mode directly, without changeMode's transition.
			currentMode = modeDialogue;
			// The camera pans to the first actor of the group in column 8, or, when that is -1, to
			// tile (column 9, column 10).
			if (eventTable[eventIndex][8] != -1) {
				for (int i1 = 0; i1 < actors.length; i1++) {
					if (actors[i1].groupId == eventTable[eventIndex][8]) {
						actors[i1].computeOffsets(actors[i1].posX, actors[i1].posY);
						targetX = actors[i1].offsetX;
						targetY = actors[i1].offsetY;
						return;
					}
				}
				return;
			}
			targetX = eventTable[eventIndex][9] * 16 + 8;
			targetY = eventTable[eventIndex][10] * 16 + 12;
		} else {
			// Kind 2 with -1 in column 8 reloads the current stage at the hero's tile and facing;
			// negating currentStage makes changeMode see a different stage. Otherwise pendingItem
			// takes column 12 and changeMode shows the popup.
			if (eventTable[eventIndex][8] == -1) {
				nextStage = hero.direction;
				nextX = hero.posX / 16;
				nextY = hero.posY / 16;
				returnStage = currentStage;
				currentStage = -currentStage;
				finishEvent();
				gameMode = 0;
			} else {
				pendingItem = eventTable[eventIndex][12];
			}
			changeMode(modePlay);
		}
	}

	/**
	 * Applies the tail columns of the current event: it marks an item used, adds an item, sets a
	 * facing, raises the chapter count, then chains the next event or pans back to the hero. Event
	 * 11 adds item 0, raises the count to 2 and chains nothing. Nothing happens when no event is
	 * in progress.
	 */
	void finishEvent() {
		if (currentEvent == -1) {
			return;
		}
		// Event 17 reconfigures the first actor of group 8 in place, at its current tile and
		// facing.
		if (currentEvent == 17) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].groupId == 8) {
					actors[i].setup(1, 8, 1, actors[i].direction, actors[i].bank, actors[i].posX / 16, actors[i].posY / 16);
					break;
				}
			}
		}
		eventTable[currentEvent][5] = 1;
		markItemUsed(eventTable[currentEvent][eventTable[currentEvent].length - 5]);
		addCollectedItem((byte) eventTable[currentEvent][eventTable[currentEvent].length - 4]);
		// In the trial, raises happen only while unlockedCount is 4 or less, and handleMenuKey
		// cuts the list back to 4.
		if (unlockedCount < eventTable[currentEvent][eventTable[currentEvent].length - 2] && (!MainMIDlet.isTrial || unlockedCount <= 4)) {
			unlockedCount = eventTable[currentEvent][eventTable[currentEvent].length - 2];
			saveSettings();
		}
		if (eventTable[currentEvent][eventTable[currentEvent].length - 3] != -1) {
			activeActor.defaultDir = eventTable[currentEvent][eventTable[currentEvent].length - 3];
			activeActor.setAction(eventTable[currentEvent][eventTable[currentEvent].length - 3]);
		} else {
			activeActor.setAction(activeActor.direction);
		}
		// Chains to the next event only when findEvent has nothing pending.
		if (eventTable[currentEvent][eventTable[currentEvent].length - 6] != -1 && pendingEvent == -1) {
			startEvent(eventTable[currentEvent][eventTable[currentEvent].length - 6]);
		} else {
			// Control returns to the hero: the camera target becomes the hero's offsets while the
			// view stays where it is, and walkToTarget pans back over the next frames.
			walking = true;
			camX = tileMap.offsetX;
			camY = tileMap.offsetY;
			activeActor.tracking = false;
			activeActor = hero;
			int savedX = activeActor.offsetX;
			int savedY = activeActor.offsetY;
			activeActor.tracking = true;
			activeActor.computeOffsets(activeActor.posX, activeActor.posY);
			targetX = activeActor.offsetX;
			targetY = activeActor.offsetY;
			activeActor.offsetX = savedX;
			activeActor.offsetY = savedY;
			currentEvent = -1;
		}
	}

	/**
	 * Records one key in the range -39 to 59; any other press is ignored while one is still
	 * pending.
	 */
	protected void keyPressed(int key) {
		if (!keyPending && key > -40 && key < 60) {
			keyPending = true;
			lastKey = key;
		}
	}

	/**
	 * Acts on the pending key once; keyHandled blocks repeats until the release is processed.
	 * While paused only -22 is accepted, and during a transition keys are dropped.
	 */
	void handleKeyEvent(int key) {
		if (keyHandled) {
			return;
		}
		if (paused) {
			// Only -22 ends a pause.
			if (key == -22) {
				paused = false;
			}
		} else if (!transitioning) {
			// These keys open the pause menu only in modes above modeLoading, and never during a
			// scripted walk or the intro. savedMode remembers the mode to return to.
			if ((key == -21 || key == -11) && currentMode > modeLoading && !followingPath && !inIntro) {
				savedMode = currentMode;
				menuCursor = 0;
				changeMode(modeGameMenu);
			} else {
				switch (currentMode) {
					case modeTitle:
					case modeGameMenu:
						handleMenuKey(key);
						break;
					case modeSettings:
						handleSettingsKey(key);
						break;
					case modeAbout:
					case modeHelp:
						handleInfoKey(key);
						break;
					case modeChapterList:
						handleChapterKey(key);
						break;
					case modePlay:
						handlePlayKey(key);
						break;
					case modeStatus:
						handleStatusKey(key);
						break;
					case modeDialogue:
						handleDialogKey(key);
						break;
				}
			}
		}
		keyHandled = true;
	}

	/**
	 * On the active carousel, confirm keys open the item under the cursor, and the forward and
	 * back key groups rotate the carousel one step. Before the menu is active, a confirm after the
	 * banner's shake activates it.
	 */
	void handleMenuKey(int key) {
		if (menuActive) {
			switch (key) {
				case -21:
				case -20:
				case 53:
					switch (menuCursor) {
						case 0:
							if (currentMode == modeTitle) {
								returnMode = currentMode;
								selectedIndex = 0;
								scrollOffset = 0;
								if (MainMIDlet.isTrial && unlockedCount > 4) {
									unlockedCount = 4;
								}
								visibleCount = unlockedCount < 4 ? unlockedCount : 4;
								changeMode(modeChapterList);
							} else {
								changeMode(savedMode);
							}
							break;
						case 1:
							returnMode = currentMode;
							changeMode(modeSettings);
							break;
						case 2:
						case 3:
							subMenuItems = MainMIDlet.wrapText(GameScript.infoLines[menuCursor - 2], 115, 0, smallFont);
							menuScrollY = 140;
							returnMode = currentMode;
							changeMode(menuCursor);
							break;
						case 4:
							if (currentMode == modeTitle) {
								saveSettings();
								currentMode = modeQuit;
							} else {
								menuCursor = 0;
								changeMode(modeTitle);
							}
							break;
					}
					break;
				case -6:
				case -5:
				case 54:
				case 56:
					// Recomputes the current x of every item from the old cursor so the slide
					// starts from resting slots, advances the cursor with wrap from 4 to 0, then
					// sets the targets from the new cursor.
					for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
						menuPositions[0][bn % 5] = 88 + (bn - menuCursor) * 36;
					}
					for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
						menuPositions[0][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
					}
					menuCursor = menuCursor + 1 > 4 ? 0 : menuCursor + 1;
					for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
						menuPositions[2][bn % 5] = 88 + (bn - menuCursor) * 36;
					}
					for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
						menuPositions[2][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
					}
					for (int i1 = 0; i1 < 5; i1++) {
						// The item whose new target is the far-right slot, 160, jumps to 196 first
						// so it slides in from the right instead of across the row; going back,
						// the item aimed at 16 starts at -20.
						if (menuPositions[2][i1] == 160) {
							menuPositions[0][i1] = 196;
						}
					}
					break;
				case -2:
				case -1:
				case 50:
				case 52:
					for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
						menuPositions[0][bn % 5] = 88 + (bn - menuCursor) * 36;
					}
					for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
						menuPositions[0][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
					}
					menuCursor = menuCursor - 1 < 0 ? 4 : menuCursor - 1;
					for (int bn = menuCursor; bn < menuCursor + 3; bn++) {
						menuPositions[2][bn % 5] = 88 + (bn - menuCursor) * 36;
					}
					for (int bn = menuCursor; bn > menuCursor - 3; bn--) {
						menuPositions[2][(5 + bn) % 5] = 88 - (5 + menuCursor - bn) % 5 * 36;
					}
					for (int i1 = 0; i1 < 5; i1++) {
						if (menuPositions[2][i1] == 16) {
							menuPositions[0][i1] = -20;
						}
					}
					break;
			}
		} else if (slideX == 62 && animTimer == 0 && (key == 53 || key == -20)) {
			changeMode(currentMode);
		}
	}

	/**
	 * Two bytes: chapter count and volume, which stays within 0–100 and so fits a byte.
	 */
	void saveSettings() {
		byte[] settings = new byte[2];
		settings[0] = (byte) unlockedCount;
		settings[1] = (byte) volume;
		MainMIDlet.writeRecord(settings, "YangJiaJiang");
	}

	/**
	 * Volume keys only set volumeStep; adjustVolume applies it each frame until onFrameEnd clears
	 * it on release.
	 */
	void handleSettingsKey(int key) {
		switch (key) {
			case -22:
			case -11:
				changeMode(returnMode);
				break;
			case -5:
			case 54:
				volumeStep = 5;
				break;
			case -2:
			case 52:
				volumeStep = -5;
				break;
		}
	}

	/**
	 * Confirm resets the run flags and starts loading the selected chapter. The two key groups
	 * move the selection within 0..unlockedCount - 1 and scroll the window when it leaves. With 4
	 * rows shown and 6 unlocked, going down from row 3 selects row 4 and sets scrollOffset to -1,
	 * showing rows 1–4.
	 */
	void handleChapterKey(int key) {
		if (key == -21 || key == -20 || key == 53) {
			// Starting at 1 makes the loading bar climb from nearly empty.
			loadProgress = 1;
			hasMission = false;
			canSave = false;
			hasSpecialItem = false;
			followingPath = false;
			isPlaying = true;
			trapCount = 0;
			stepCount = 0;
			gameMode = 0;
			changeMode(modeLoading);
		}
		// The confirm keys match none of the checks below, so they only start loading.
		if (key == -22 || key == -11) {
			changeMode(modeTitle);
		} else if (key != -6 && key != 56) {
			if (key == -1 || key == 50) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (selectedIndex + scrollOffset < 0) {
					scrollOffset++;
				}
			}
		} else {
			selectedIndex++;
			if (selectedIndex >= unlockedCount) {
				selectedIndex = unlockedCount - 1;
			}
			if (selectedIndex + scrollOffset > visibleCount - 1) {
				scrollOffset--;
			}
		}
	}

	/**
	 * Back returns to where the screen was opened from; the other keys change scrollSpeed while
	 * held.
	 */
	void handleInfoKey(int key) {
		if (key == -22 || key == -11) {
			changeMode(returnMode);
		} else if (key == -6 || key == 56) {
			scrollSpeed = -4;
		} else if (key == -1 || key == 50) {
			scrollSpeed = 6;
		}
	}

	/**
	 * An open item dialog takes every key. The intro only accepts skip keys, and a popup only
	 * accepts scroll and confirm keys. Otherwise -22 opens the status screen, and each key goes on
	 * to the hero.
	 */
	void handlePlayKey(int key) {
		// Confirm or back keys close the dialog only once it is fully open.
		if (dialogY != screenH) {
			if ((key == 53 || key == -20 || key == -22 || key == -11) && dialogHeight == textBoxHeight) {
				dialogOpening = false;
			}
			return;
		}
		if (inIntro) {
			if (key == -21 || key == -20 || key == 53) {
				textPos = scriptText.length();
			}
			return;
		}
		if (followingPath) {
			if (!isPlaying) {
				if (key == -6 || key == 56) {
					scrollSpeed = -3;
				} else if (key == -1 || key == 50) {
					scrollSpeed = 6;
				} else if (key == -21 || key == -20 || key == 53) {
					// Event 47 and the trial's last event go to the title; any other popup loads
					// the destination in columns 8–11 of its row.
					if (currentEvent != 47 && (!MainMIDlet.isTrial || currentEvent != MainMIDlet.trialEndEvent)) {
						nextStage = eventTable[currentEvent][11];
						nextX = eventTable[currentEvent][9];
						nextY = eventTable[currentEvent][10];
						returnStage = eventTable[currentEvent][8];
						gameMode = 0;
						changeMode(modePlay);
					} else {
						menuCursor = 0;
						changeMode(modeTitle);
					}
				}
			}
			return;
		}
		// The hint shows the first item still in state 0, or the default text when none waits.
		if (key == -22) {
			String text = "\u6682\u65E0\u4EFB\u52A1";
			if (questItems != null) {
				for (int i1 = 0; i1 < questItems[0].length; i1++) {
					if (questItems[1][i1] == 0) {
						text = gameStrings[itemTable[3][questItems[0][i1]]];
						break;
					}
				}
			}
			taskLines = MainMIDlet.wrapText(text, screenW - 20, 0, smallFont);
			changeMode(modeStatus);
		}
		// Every key that reaches this point goes to the hero, including -22.
		hero.onCommand(key);
	}

	void handleDialogKey(int key) {
		if (followingPath && (camX != targetX || camY != targetY)) {
			return;
		}
		int step = 2;
		if (key == -20 || key == 53 || key == -6 || key == 56) {
			lineIndex += step;
			if (lineIndex >= scriptPages[pageIndex].length) {
				pageIndex++;
				lineIndex = 0;
				if (pageIndex == scriptPages.length) {
					currentMode = modePlay;
					pageIndex = 0;
					lineIndex = 0;
					if (followingPath) {
						finishEvent();
					}
					return;
				}
			}
			npcLines = new String[scriptPages[pageIndex].length - lineIndex > step ? step : scriptPages[pageIndex].length - lineIndex];
			for (int i2 = 0; i2 < npcLines.length; i2++) {
				npcLines[i2] = scriptPages[pageIndex][lineIndex + i2];
			}
		}
	}

	void handleStatusKey(int key) {
		if (key == -22) {
			changeMode(modePlay);
		}
	}

	/**
	 * Shows the item's text in the dialog, clears pendingItemId and appends the id in state 0,
	 * growing both rows by one; an id already held is appended again as a separate entry.
	 */
	void addCollectedItem(byte itemId) {
		if (itemId == -1) {
			return;
		}
		dialogText = gameStrings[itemTable[3][itemId]];
		pendingItemId = -1;
		if (questItems == null) {
			questItems = new byte[2][1];
			questItems[0][0] = itemId;
			questItems[1][0] = 0;
			return;
		}
		byte[][] grown = new byte[2][questItems[0].length + 1];
		for (int i = 0; i < questItems[0].length; i++) {
			grown[0][i] = questItems[0][i];
			grown[1][i] = questItems[1][i];
		}
		grown[0][questItems[0].length] = itemId;
		questItems = grown;
	}

	/**
	 * Marks every held, still-unused entry of that id; -1 or no items does nothing.
	 */
	void markItemUsed(int itemId) {
		if (itemId == -1 || questItems == null) {
			return;
		}
		for (int i1 = 0; i1 < questItems[0].length; i1++) {
			if (questItems[0][i1] == itemId && questItems[1][i1] == 0) {
				questItems[1][i1] = 1;
			}
		}
	}

	/**
	 * Only the release of the recorded key counts.
	 */
	protected void keyReleased(int key) {
		if (key == lastKey) {
			pendingKeyRelease = true;
		}
	}

	/**
	 * Clears the handled flag and the held-key effects: scrolling, volume steps in modes below
	 * modeGameMenu, and hero movement in play unless a scripted path runs.
	 */
	void onFrameEnd() {
		keyHandled = false;
		scrollSpeed = 0;
		if (currentMode < modeGameMenu) {
			volumeStep = 0;
		} else if (currentMode == modePlay && (paused || !followingPath)) {
			hero.stopMoving();
		}
	}

	/**
	 * Hiding pauses the game, treats the key as released and stops the music. run skips
	 * updateMusic while paused, so the track restarts once -22 resumes play.
	 */
	protected void hideNotify() {
		paused = true;
		keyReleased(lastKey);
		stopMusic();
	}

	/**
	 * Draws a region of src with a javax.microedition.lcdui.game.Sprite transform number, picking
	 * an anchor so that (destX, destY) is the corner each case names; transform 0 goes through
	 * drawImageClipped instead.
	 */
	static final void drawRegionImage(Graphics g, Image src, int destX, int destY, int srcX, int srcY, int srcW, int srcH, int transform) {
		g.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
		if (transform == 0) {
			MainMIDlet.drawImageClipped(g, src, destX, destY, srcX, srcY, srcW, srcH);
			return;
		}
		int anchor = 0;
		if (transform == 1) {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
		} else if (transform == 2) {
			anchor = Graphics.TOP | Graphics.RIGHT;
		} else if (transform == 3) {
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
		} else if (transform == 4) {
			anchor = Graphics.TOP | Graphics.LEFT;
		} else if (transform == 5) {
			anchor = Graphics.TOP | Graphics.RIGHT;
		} else if (transform == 6) {
			anchor = Graphics.BOTTOM | Graphics.LEFT;
		} else if (transform == 7) {
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
		}
		g.drawRegion(src, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
	}

	/**
	 * Replaces any playing track with /<track>.mid, looped endlessly (loop count -1) at the
	 * current volume. Load and media errors are only printed.
	 */
	void playTrack(int track) {
		stopMusic();
		currentTrack = track;
		try {
			music = Manager.createPlayer(this.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
			music.realize();
			music.setLoopCount(-1);
			volumeControl = (VolumeControl) music.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			music.start();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops, closes and drops the player; a MediaException is printed and leaves the field set.
	 */
	private final void stopMusic() {
		if (music != null) {
			try {
				music.stop();
				music.close();
				music = null;
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs every unpaused frame. Volume 0 or the loading screen silences music. The title and
	 * chapter list play track 0, and other screens take the track of the mode they belong to; the
	 * player restarts only when the track changes or no player exists.
	 */
	void updateMusic() {
		if (volume == 0 || currentMode == modeLoading) {
			stopMusic();
		} else if (!menuLoaded) {
			return;
		} else {
			int track = currentTrack;
			if (currentMode == modeTitle || currentMode == modeChapterList) {
				track = 0;
			} else if (currentMode == modeGameMenu) {
				track = chooseTrack(track, savedMode);
			} else if (currentMode == modePlay || currentMode == modeDialogue || currentMode == modeStatus) {
				track = chooseTrack(track, currentMode);
			} else if (currentMode == modeQuit) {
			} else if (returnMode == modeTitle) {
				track = 0;
			} else {
				track = chooseTrack(track, savedMode);
			}
			if (currentTrack != track || music == null) {
				playTrack(track);
			}
		}
	}

	/**
	 * For play-related modes: the intro or a popup plays track 1. Stage 26 plays 16 once item 6 is
	 * held, and 14 otherwise. Any other stage plays stageTypes for its map value; stage 20 (map
	 * value 11) gives track 15. Other modes keep the track passed in.
	 */
	int chooseTrack(int track, int mode) {
		if (mode == modePlay || mode == modeDialogue || mode == modeStatus) {
			if (!inIntro && isPlaying) {
				track = 0;
				if (currentStage == 26 && questItems != null) {
					for (int i2 = 0; i2 < questItems[0].length; i2++) {
						if (questItems[0][i2] == 6) {
							track = 16;
						}
					}
					if (track == 0) {
						track = 14;
					}
				} else {
					track = stageTypes[stageTable[currentStage - 1][1] - 1];
				}
			} else {
				track = 1;
			}
		}
		return track;
	}
}
