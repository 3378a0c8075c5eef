/*
 * Drives the game through an emulated MIDlet and checks play outside combat by reading its fields
 * after key presses and frame waits. Each test gets a fresh game from Game.start or Game.play and
 * steps it forward with press, tap, hold, walkTo and waitFor. Each check reads state such as mode,
 * currentStage, currentEvent, hero position and the dialogue arrays. Many tests need a strict
 * order: a key is pressed only after waitFor has seen the mode or event that takes it. Tests that
 * change game fields mid-run either pause first or use callPaused.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play outside combat: loading, the chapter 1 intro and its scripted events, walking, exits,
 * talking, items, the status page, the in-game menu, pausing and music (J8 to J14, J19 to J22).
 */
public class PlayTest extends GameCase
{

    @Test
    public void loadingFillsTheBarOnItsOwnThreadThenPlayBegins() throws Exception
    {
        // Starts from the title: menu, then two SELECT presses, each waited on until the next mode
        // (4, then 6) shows before the next key goes in.
        game = Game.start();
        game.menu();
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 4);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 6);
        game.waitFor(() -> game.get("loaderThread") != null);
        Thread loader = (Thread)game.get("loaderThread");
        assertEquals("StageLoader", loader.getClass().getName());
        // Samples progress and checks it grows over three frames, so the bar advances while the
        // loader thread runs rather than in one step.
        int progress = game.integer("loadProgress");
        game.frames(3);
        assertTrue(game.integer("loadProgress") > progress);
        assertNull("no music while loading", game.get("music"));
        // Once mode 7 is reached, loading must be over: the flag is cleared and progress has
        // reached loadMax.
        game.waitFor(() -> game.mode() == 7);
        assertFalse(game.flag("startLoading"));
        assertEquals(game.integer("loadMax"), game.integer("loadProgress"));
        assertEquals(36, game.integer("currentStage"));
        assertNotNull(game.get("tileMap"));
        Object[] actors = (Object[])game.get("actors");
        // The hero is the last entry of the actors array.
        assertSame(game.hero(), actors[actors.length - 1]);
        // Tile column 3 of 16-pixel tiles, centred: 3 * 16 + 8 = 56.
        assertEquals(3 * 16 + 8, game.hero("posX"));
    }

    @Test
    public void introTypesWithPausesThenPopupThenStageOne() throws Exception
    {
        game = Game.start();
        game.menu();
        game.chapter(0);
        assertTrue(game.flag("inIntro"));
        String text = ((String[])game.stat("GameScript", "dialogueLines"))[0];
        int comma = text.indexOf('\uFF0C');
        game.waitFor(() -> game.integer("textPos") == comma);
        // Three more frames with textPos still on the comma prove the pause; a later wait then
        // sees typing resume.
        game.frames(3);
        assertEquals("pauses after the comma", comma, game.integer("textPos"));
        game.waitFor(() -> game.integer("textPos") > comma);
        // SELECT here finishes the intro: textPos jumps to the end of the text and event 42 takes
        // over.
        game.press(Game.SELECT);
        game.waitFor(() -> !game.flag("inIntro"));
        assertEquals(text.length(), game.integer("textPos"));
        assertEquals(42, game.integer("currentEvent"));
        assertFalse(game.flag("isPlaying"));
        assertTrue(((String[])game.get("popupLines")).length > 1);
        game.press(Game.SELECT);
        // The second SELECT closes the popup and loads stage 1 with the hero on tile (3, 10) and
        // event 0 running.
        game.waitFor(() -> game.integer("currentStage") == 1 && game.mode() == 9);
        assertEquals(3, game.tileX());
        assertEquals(10, game.tileY());
        assertEquals(0, game.integer("currentEvent"));
    }

    @Test
    public void chapterOneEventsChainDialoguePopupsAndStages() throws Exception
    {
        game = Game.start();
        game.menu();
        game.chapter(0);
        game.press(Game.SELECT);
        // Waits until the transition ends as well, since a press while transitioning may not reach
        // the popup.
        game.waitFor(() -> game.integer("currentEvent") == 42 && !game.flag("transitioning"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 9 && game.integer("currentEvent") == 0);
        game.dialogueReady();
        // Kind 1: two lines a press, the hero's portrait on the left, the other speaker's on the right.
        String[] lines = (String[])game.get("npcLines");
        assertEquals(2, lines.length);
        assertEquals(0, ((int[])game.get("speakerIds"))[0]);
        game.press(Game.SELECT);
        // After one press the page holds the one remaining line, so the second speaker's text is
        // split across pages.
        assertEquals(1, ((String[])game.get("npcLines")).length);
        game.press(Game.SELECT);
        assertEquals(1, game.integer("pageIndex"));
        assertEquals(1, ((int[])game.get("speakerIds"))[1]);
        game.press(Game.SELECT);
        // The follow-up event 1 starts at once.
        game.waitFor(() -> game.integer("currentEvent") == 1 && game.mode() == 9);
        // selectUntilEvent keeps pressing SELECT until event 3 runs; event 3 is a popup, so play
        // is halted.
        game.selectUntilEvent(3);
        // Kind 2: a popup, then the next stage.
        assertFalse(game.flag("isPlaying"));
        game.press(Game.SELECT);
        // Stage 12 must load with event 4 running; the hero then stands on tile (8, 13).
        game.waitFor(() -> game.integer("currentStage") == 12 && game.integer("currentEvent") == 4 && game.mode() == 9);
        assertEquals(8, game.tileX());
        assertEquals(13, game.tileY());
        game.selectUntilEvent(11);
        assertFalse(game.flag("isPlaying"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.integer("currentStage") == 8 && !"".equals(game.get("dialogText")));
        // Row 0 of questItems holds item ids and row 1 their done flags; both start with item 0
        // not done.
        byte[][] items = (byte[][])game.get("questItems");
        assertEquals(0, items[0][0]);
        assertEquals(0, items[1][0]);
        assertEquals(2, game.integer("unlockedCount"));
        // The record store entry written by MainMIDlet holds the unlocked count 2 as its first
        // byte, matching unlockedCount.
        assertArrayEquals(new byte[]{2, 50}, (byte[])Game.call(game.type("MainMIDlet"), "readRecord", "YangJiaJiang"));
        int[][] events = (int[][])game.get("eventTable");
        // Column 5 of the event table must be 1 for each event this run went through.
        for (int e : new int[]{0, 1, 2, 3, 4, 5, 6, 11})
            assertEquals(1, events[e][5]);
    }

    @Test
    public void walkingEventPansTheCameraWalksItsWaypointsAndChains() throws Exception
    {
        game = Game.play(4);
        // Event 34 on stage 26 wants item 5 done: the test hands it over.
        game.callPaused("addCollectedItem", (byte)5);
        game.callPaused("markItemUsed", 5);
        game.closeDialogue();
        game.walkTo(3, 11);
        game.tap(Game.DOWN);
        game.waitFor(() -> game.integer("currentEvent") == 34);
        assertEquals(0, game.integer("gameMode"));
        assertTrue(game.flag("followingPath"));
        // A one-element array works as a counter because the lambda cannot assign a local
        // variable.
        int[] waypoint = new int[2];
        // Counts frames spent on (3, 5) while event 34 runs, proving the path goes through that
        // waypoint before ending on (6, 5).
        game.waitFor(() -> {
            if (game.tileX() == 3 && game.tileY() == 5)
                waypoint[0]++;
            return game.integer("currentEvent") != 34;
        });
        assertTrue("walked through (3, 5)", waypoint[0] > 0);
        assertEquals(6, game.tileX());
        assertEquals(5, game.tileY());
        assertEquals(35, game.integer("currentEvent"));
        assertEquals(9, game.mode());
        game.selectUntilEvent(36);
        game.press(Game.SELECT);
        // Each chained event ends in a stage change, so every wait checks stage, event and mode
        // together.
        game.waitFor(() -> game.integer("currentStage") == 34 && game.integer("currentEvent") == 37 && game.mode() == 9);
        game.selectUntilEvent(40);
        game.press(Game.SELECT);
        game.waitFor(() -> game.integer("currentStage") == 29 && game.integer("currentEvent") == 41 && game.mode() == 9);
        game.closeDialogue();
        assertEquals(8, game.integer("unlockedCount"));
    }

    @Test
    public void heroWalksScrollsTheMapAndIsBlocked() throws Exception
    {
        game = Game.play(1);
        Object map = game.get("tileMap");
        Object cover = game.get("overlayMap");
        // The first scroll puts map x 35 * 16 = 560 at screen x 176, so offsetX = 176 - 560 =
        // -384.
        assertEquals(176 - 35 * 16, Game.integer(map, "offsetX"));
        int x = game.hero("posX");
        game.hold(Game.LEFT, 4);
        // Four holds move the hero at least 32 pixels, and always by whole 8-pixel steps;
        // direction 2 is left.
        assertTrue(game.hero("posX") <= x - 32);
        assertEquals(0, (game.hero("posX") - x) % 8);
        assertEquals(2, game.hero("direction"));
        game.walkTo(20, 8);
        // The view keeps the hero at screen x 88: with posX 20 * 16 + 8 = 328, offsetX is 88 - 328
        // = -240.
        assertEquals(88 - game.hero("posX"), Game.integer(map, "offsetX"));
        assertEquals(Game.integer(map, "offsetX"), Game.integer(cover, "offsetX"));
        // A cell that holds an empty id 0 once the view scrolls on is cleared in the map buffer:
        // map cell (18, 10) lies in buffer cell (18 % 12, 10 % 14).
        game.pause();
        ((byte[][])Game.get(map, "mapData"))[10][18] = 0;
        // Resumes by clearing the flag directly, so the edit to mapData made while paused is in
        // place before any frame runs.
        game.set("paused", false);
        game.walkTo(18, 8);
        game.frames(2);
        int[] cell = new int[1];
        ((javax.microedition.lcdui.Image)game.get("bgTile")).getRGB(cell, 0, 1, 6 * 16 + 8, 10 * 16 + 8, 1, 1);
        assertEquals(0, cell[0] & 0xFFFFFF);
        // Walking animates: the walk sequence (6 + 21 without enemies) runs through its frames.
        int[] seen = new int[2];
        // Counts frames showing frame 1 and stops once sequence 27 is on with frame 1 seen, so the
        // walk sequence really advanced.
        game.holdUntil(Game.LEFT, () -> {
            Object sprite = Game.get(game.hero(), "sprite");
            seen[Game.integer(sprite, "frameIndex") == 1 ? 1 : 0]++;
            return Game.integer(sprite, "sequenceIndex") == 27 && seen[1] > 0;
        }, 5000);
        assertTrue(seen[1] > 0);
        // The wall block at (2..3, 3..4) under its cover row: walking up column 2 goes round it
        // to the map's top edge, which stops the hero with the view at the edge.
        game.walkTo(2, 8);
        // The cover row over the wall is drawn where the scroll puts it: x by offsetX, y by offsetY.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(176, 208);
        game.pause();
        // Draws the cover layer into a screen-sized image while paused, so the offsets read next
        // match the drawn frame.
        Game.call(cover, "drawMap", shot.getGraphics());
        game.set("paused", false);
        int[] pixel = new int[1];
        // Samples the centre of cover cell (2, 2) shifted by the scroll; 0x1E5020 is the colour of
        // the third map tile in DataGen.
        shot.getRGB(pixel, 0, 1, 2 * 16 + 8 + Game.integer(cover, "offsetX"), 2 * 16 + 8 + Game.integer(cover, "offsetY"), 1, 1);
        assertEquals(0x1E5020, pixel[0] & 0xFFFFFF);
        short[][] cells = (short[][])game.get("mapData");
        assertEquals(5, cells[3][2]);
        boolean[] inWall = new boolean[1];
        game.holdUntil(Game.UP, () -> {
            // Only values above 3 count as wall; the cover value 3 on the row above is walkable.
            inWall[0] |= cells[game.tileY()][game.tileX()] > 3;
            return game.hero("posY") == 4;
        }, 8000);
        assertFalse(inWall[0]);
        // Further presses at posY 4 leave the hero and the view where they are.
        game.hold(Game.UP, 3);
        assertEquals(4, game.hero("posY"));
        assertEquals(0, Game.integer(map, "offsetY"));
        // Another actor blocks: the NPC on (30, 16).
        assertEquals(2, ((Number)Game.call(game.hero(), "collides", 30 * 16 + 8, 16 * 16 + 12, 1)).intValue());
    }

    @Test
    public void exitLoadsTheDestinationWithTheHeroOnItsTile() throws Exception
    {
        game = Game.play(1);
        game.walkTo(34, 14);
        assertEquals(8, game.integer("currentStage"));
        // The last tile before the exit stays on stage 8; one step right crosses into stage 9.
        game.press(Game.RIGHT);
        game.waitFor(() -> game.integer("currentStage") == 9 && game.mode() == 7 && !game.flag("transitioning"));
        assertEquals(1, game.tileX());
        assertEquals(11, game.tileY());
        // The hero arrives facing direction 3, the value walking right gives.
        assertEquals(3, game.hero("direction"));
    }

    @Test
    public void talkingAlternatesVariantsAndShowsQuestScripts() throws Exception
    {
        game = Game.play(1);
        String[] texts = (String[])game.stat("GameScript", "dialogueLines");
        game.walkTo(30, 15);
        Object npc = game.get(game.hero(), "target");
        assertNotNull(npc);
        // The NPC has turned to direction 0, toward the hero on the tile above it.
        assertEquals(0, Game.integer(npc, "direction"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 9);
        String first = ((String[])game.get("npcLines"))[0];
        assertTrue(texts[52].contains(first.substring(0, 6)));
        game.closeDialogue();
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 9);
        // A second talk with the same NPC shows a different first line, so variants alternate.
        assertNotEquals(first, ((String[])game.get("npcLines"))[0]);
        game.closeDialogue();
        // Group 19 gave item 0, which is held and not done: its running script (variant 1) shows.
        game.walkTo(6, 34);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 9);
        String[][][][] scripts = (String[][][][])game.get("questScripts");
        assertEquals(scripts[0][1][0][0], ((String[])game.get("npcLines"))[0]);
    }

    @Test
    public void questGroupCompletesItsItemAndGivesTheNext() throws Exception
    {
        game = Game.play(4);
        // As event 25 hands it on: stage 25, tile (16, 18). Item 5 is handed over.
        game.exitTo(25, 16, 18, 1);
        game.callPaused("addCollectedItem", (byte)5);
        game.closeDialogue();
        // Group 7 on (7, 18) completes item 5, then gives item 6 with its script's first variant.
        game.walkTo(16, 14);
        game.walkTo(7, 17);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 9);
        byte[][] items = (byte[][])game.get("questItems");
        // Item 5 is the sixth entry of the item list, and its done flag is now set.
        assertEquals(5, items[0][5]);
        assertEquals("item 5 done", 1, items[1][5]);
        String[][][][] scripts = (String[][][][])game.get("questScripts");
        assertEquals(scripts[6][0][0][0], ((String[])game.get("npcLines"))[0]);
        // Presses SELECT at most ten times, so a dialogue that never closes fails the next wait
        // instead of hanging.
        for (int i = 0; i < 10 && game.mode() == 9; i++)
            game.press(Game.SELECT);
        String[] texts = (String[])game.stat("GameScript", "dialogueLines");
        game.waitFor(() -> texts[86].equals(game.get("dialogText")));
        items = (byte[][])game.get("questItems");
        // The new item 6 is appended as the last entry of the list.
        assertEquals(6, items[0][items[0].length - 1]);
    }

    @Test
    public void receivedItemShowsItsMessageAndItemsGateExits() throws Exception
    {
        game = Game.start();
        game.menu();
        game.fullGame();
        game.chapter(8);
        String[] texts = (String[])game.stat("GameScript", "dialogueLines");
        game.waitFor(() -> texts[90].equals(game.get("dialogText")));
        game.closeDialogue();
        // Closing the message clears dialogText to the empty string.
        assertEquals("", game.get("dialogText"));
        game.clearEnemies();
        // Up to the hub, stage 29. Its exit 43 wants item 7, done; exit 44 wants item 8, held but
        // not done.
        game.walkTo(25, 0);
        game.holdUntil(Game.UP, () -> game.integer("currentStage") == 29, 5000);
        game.waitFor(() -> game.integer("currentStage") == 29 && !game.flag("transitioning"));
        game.walkTo(0, 14);
        game.tap(Game.LEFT);
        // Five frames after stepping into exit 44 the stage is unchanged, since item 8 is held but
        // not done.
        game.frames(5);
        assertEquals(29, game.integer("currentStage"));
        // Marking item 8 done lets the stage change to 32 with no further key press.
        game.callPaused("markItemUsed", 8);
        game.waitFor(() -> game.integer("currentStage") == 32);
    }

    @Test
    public void statusPageShowsTheFirstUnfinishedItemsHint() throws Exception
    {
        game = Game.play(1);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 8);
        String[] texts = (String[])game.stat("GameScript", "dialogueLines");
        assertEquals(texts[76], String.join("", (String[])game.get("taskLines")));
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 7);
    }

    @Test
    public void gameMenuReturnsToGameOrTitle() throws Exception
    {
        game = Game.play(1);
        game.press(Game.SOFT_LEFT);
        game.waitFor(() -> game.mode() == 5);
        // The menu opens with its cursor on entry 0; SELECT there returns to play in mode 7.
        assertEquals(0, game.integer("menuCursor"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 7);
        game.press(Game.SOFT_LEFT);
        game.waitFor(() -> game.mode() == 5);
        // LEFT moves the cursor off entry 0, and SELECT there goes to mode 0.
        game.press(Game.LEFT);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 0);
    }

    @Test
    public void hostPauseShowsPausedBoxAndRightSoftKeyResumes() throws Exception
    {
        game = Game.play(1);
        game.waitFor(() -> game.get("music") != null);
        // Pauses through the emulator's MIDlet access, as the host would, rather than through a
        // game key.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue(game.flag("paused"));
        assertNull(game.get("music"));
        int x = game.hero("posX");
        game.press(Game.LEFT);
        // While paused, movement keys do nothing.
        assertEquals(x, game.hero("posX"));
        game.press(Game.SOFT_RIGHT);
        assertFalse(game.flag("paused"));
        game.waitFor(() -> game.get("music") != null);
    }

    @Test
    public void musicFollowsTheScreen() throws Exception
    {
        game = Game.start();
        game.menu();
        game.waitFor(() -> game.get("music") != null);
        // Each screen sets its own currentTrack: 0 on the title, 12 and 14 in later chapters, 16
        // once item 6 is collected.
        assertEquals("the title", 0, game.integer("currentTrack"));
        game.fullGame();
        game.chapter(1);
        game.waitFor(() -> game.integer("currentTrack") == 12);
        game.toTitle();
        game.chapter(4);
        game.waitFor(() -> game.integer("currentTrack") == 14);
        // Called without pausing, so the game loop reacts to the new item while the test waits.
        game.call("addCollectedItem", (byte)6);
        game.waitFor(() -> game.integer("currentTrack") == 16);
        // Type 22 on stage 26 reacts to item 6 as well, once the item's message is closed: action 6.
        game.closeDialogue();
        game.waitFor(() -> {
            for (Object actor : (Object[])game.get("actors"))
                if (Game.integer(actor, "typeId") == 22 && Game.integer(actor, "actionId") == 6)
                    return true;
            return false;
        });
        game.toTitle();
        game.chapter(0);
        game.waitFor(() -> game.get("music") != null);
        assertEquals("the intro", 1, game.integer("currentTrack"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.integer("currentEvent") == 42 && !game.flag("transitioning"));
        // The popup after the intro keeps track 1 instead of switching music.
        assertEquals("popups", 1, game.integer("currentTrack"));
    }

}
