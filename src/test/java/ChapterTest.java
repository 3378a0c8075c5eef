import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The chapters: switches (J17), each chapter's preset (J24), and the trial's end (J25).
 */
public class ChapterTest extends GameCase
{

    /** Walks to the tile, then holds the key until the exit ahead has loaded the stage. */
    void exit(int x, int y, int key, int stage) throws Exception
    {
        game.walkTo(x, y);
        game.holdUntil(key, () -> game.integer("currentStage") == stage, 5000);
        game.waitFor(() -> game.integer("currentStage") == stage && !game.flag("transitioning"));
    }

    /** Waits until a switch has been used, and checks the count of those left in its message. */
    void switchUsed(int count, String left) throws Exception
    {
        game.waitFor(() -> game.integer("switchesUsed") == count);
        assertTrue(((String)game.get("dialogText")).contains(left));
        game.closeDialogue();
    }

    @Test
    public void switchesCountDownAndTheThirdOpensExitThirty() throws Exception
    {
        game = Game.play(3);
        game.clearEnemies();
        // Exit 29 to stage 21 and its switch, group 40.
        exit(10, 9, Game.UP, 21);
        game.walkTo(16, 6);
        switchUsed(1, "2");
        assertEquals(1, ((int[][])game.get("switchSlots"))[1][2]);
        exit(10, 14, Game.DOWN, 20);
        game.clearEnemies();
        // Exit 31 to stage 23 and its switch.
        exit(17, 31, Game.LEFT, 23);
        game.walkTo(3, 4);
        switchUsed(2, "1");
        game.walkTo(3, 10);
        exit(13, 10, Game.RIGHT, 20);
        game.clearEnemies();
        // Exit 32 to stage 24: the third switch marks item 2 done and gives item 3.
        exit(43, 35, Game.UP, 24);
        game.walkTo(2, 5);
        game.waitFor(() -> game.integer("switchesUsed") == 3);
        byte[][] items = (byte[][])game.get("questItems");
        assertEquals(3, items[0][items[0].length - 1]);
        assertEquals("item 2 done", 1, items[1][2]);
        game.closeDialogue();
        exit(10, 14, Game.DOWN, 20);
        game.clearEnemies();
        // Exit 30 wants item 2 done: it opens into stage 22, where event 24 begins.
        exit(41, 8, Game.UP, 22);
        game.waitFor(() -> game.integer("currentEvent") == 24);
    }

    @Test
    public void eachChapterStartsWithItsPreset() throws Exception
    {
        game = Game.start();
        game.menu();
        game.fullGame();
        byte[][] configs = (byte[][])game.get("stageConfigs");
        int[] bossStages = {14, 20, 30, 31, 32, 33};
        for (int k = 1; k <= 10; k++)
        {
            game.chapter(k);
            byte[] cfg = configs[k];
            assertEquals(cfg[0], game.integer("currentStage"));
            assertEquals(cfg[1], game.tileX());
            assertEquals(cfg[2], game.tileY());
            assertEquals(cfg[3], game.hero("direction"));
            int[][] events = (int[][])game.get("eventTable");
            for (int r = 0; r < events.length; r++)
                assertEquals("chapter " + (k + 1) + " event " + r, r <= cfg[5] ? 1 : 0, events[r][5]);
            game.waitFor(() -> !"".equals(game.get("dialogText")));
            game.frames(1);
            byte[][] items = (byte[][])game.get("questItems");
            assertEquals(cfg[4] + 1, items[0].length);
            for (int i = 0; i < cfg[4]; i++)
                assertEquals(1, items[1][i]);
            assertEquals(cfg[4], items[0][cfg[4]]);
            assertEquals(0, items[1][cfg[4]]);
            boolean boss = false;
            for (int stage : bossStages)
                boss |= stage == cfg[0];
            assertEquals("boss stage " + cfg[0], boss, game.flag("onBossStage"));
            if (boss)
                assertTrue(game.flag("enemiesPresent"));
            game.toTitle();
        }
        // Chapter 2 after chapter 11 takes stages 30 to 33 back to their first types.
        game.chapter(1);
        int[][] stages = (int[][])game.get("stageTable");
        for (int r = 29; r <= 32; r++)
            assertEquals("stage " + (r + 1), 0, stages[r][2]);
    }

    @Test
    public void trialEndsAtEventThirtyOneWithItsMessage() throws Exception
    {
        game = Game.play(3);
        // As exit 30 of stage 20 does once the switches are used: stage 22, tile (14, 17).
        game.exitTo(22, 14, 17, 0);
        for (int event : new int[]{24, 26, 29, 31})
            game.selectUntilEvent(event);
        game.waitFor(() -> !game.flag("isPlaying") && !game.flag("transitioning"));
        String[] lines = (String[])game.get("popupLines");
        assertTrue(lines[0].startsWith("\u4f53\u9a8c\u7248"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        assertTrue(game.integer("unlockedCount") <= 4);
    }
}
