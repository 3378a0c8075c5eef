import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The chapters: switches (J17), each chapter's preset and the ending (J24), and the trial's end
 * (J25).
 */
public class ChapterTest extends GameCase
{

    @Test
    public void switchesCountDownAndTheThirdGivesItemThree() throws Exception
    {
        game = Game.play(3);
        // The stage's enemies are cleared from the test side: the walk is not a fight.
        game.pause();
        for (Object actor : (Object[])game.get("actors"))
            if (Game.integer(actor, "role") > 0 && Game.integer(actor, "role") < 4)
                Game.set(actor, "dead", true);
        game.set("paused", false);
        game.walkTo(16, 6);
        game.waitFor(() -> game.integer("unusedTimer") == 1);
        assertTrue(((String)game.get("dialogText")).contains("2"));
        assertEquals(1, ((int[][])game.get("bossSlots"))[1][2]);
        game.closeDialogue();
        // Exit 31 to stage 23, whose switch is taken as the third (stage 22's counted from the
        // test side).
        game.walkTo(17, 31);
        game.holdUntil(Game.LEFT, () -> game.integer("currentStage") == 23, 5000);
        game.waitFor(() -> game.integer("currentStage") == 23 && !game.flag("transitioning"));
        game.set("unusedTimer", 2);
        game.walkTo(2, 5);
        game.waitFor(() -> game.integer("unusedTimer") == 3);
        byte[][] items = (byte[][])game.get("questItems");
        assertEquals(3, items[0][items[0].length - 1]);
        assertEquals("item 2 done", 1, items[1][2]);
    }

    @Test
    public void eachChapterStartsWithItsPresetAndTheEndingReturnsToTitle() throws Exception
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
            assertEquals("boss stage " + cfg[0], boss, game.flag("hasEnemies"));
            if (boss)
                assertTrue(game.flag("enemiesPresent"));
            if (k < 10)
                game.toTitle();
        }
        // The last chapter's ending: event 47's popup, then the title.
        game.closeDialogue();
        game.callPaused("startEvent", 47);
        game.waitFor(() -> !game.flag("isPlaying") && !game.flag("transitioning"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        game.chapter(0);
        assertEquals(36, game.integer("currentStage"));
        assertTrue(game.flag("inIntro"));
        assertNull(game.get("questItems"));
    }

    @Test
    public void trialEndsAtEventThirtyOneWithItsMessage() throws Exception
    {
        game = Game.play(3);
        game.callPaused("startEvent", 31);
        game.waitFor(() -> !game.flag("isPlaying") && !game.flag("transitioning"));
        String[] lines = (String[])game.get("popupLines");
        assertTrue(lines[0].startsWith("\u4f53\u9a8c\u7248"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        assertTrue(game.integer("unlockedCount") <= 4);
    }
}
