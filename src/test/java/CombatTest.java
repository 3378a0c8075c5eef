/*
 * Drives stage combat through the Game helper: each test plays into a chapter, reads the screen's
 * actors array by reflection and steers the hero with taps and holds. nearestEnemy picks a target,
 * fight turns a target into steps, turns and strikes until the caller's condition holds, and
 * strikeShrine chains play, clearEnemies, walkTo and fight. Each test keeps its game in the
 * inherited field so the base class stops it afterwards.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Stages with enemies: combat, pickups, the hero's death and the shrines (J15, J16, J18, J24).
 */
public class CombatTest extends GameCase
{
    /** The living enemy nearest the hero, or null. */
    Object nearestEnemy() throws Exception
    {
        Object best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Roles 1 to 3 are the ones clearEnemies also treats as enemies; an actor must also be
        // neither dead nor at 0 hp to count.
        for (Object actor : (Object[])game.get("actors"))
            if (Game.integer(actor, "role") > 0 && Game.integer(actor, "role") < 4 && !(Boolean)Game.get(actor, "dead") && Game.integer(actor, "hp") > 0)
            {
                // Manhattan distance in pixels, e.g. dx 30 and dy -20 give 50.
                int d = Math.abs(Game.integer(actor, "posX") - game.hero("posX")) + Math.abs(Game.integer(actor, "posY") - game.hero("posY"));
                // Strictly less, so on a tie the earlier actor in the array is kept.
                if (d < bestDistance)
                {
                    bestDistance = d;
                    best = actor;
                }
            }
        // Null when no actor qualifies, which makes fight stop at once.
        return best;
    }

    /**
     * Steps toward the target and, once it is inside the strike box of a facing, turns that way
     * and strikes when strike is true. Returns when done says so.
     */
    void fight(Callable<Object> target, boolean strike, Callable<Boolean> done) throws Exception
    {
        // At most 600 passes of at least one frame each; reaching the cap does not fail here, so
        // callers assert the outcome themselves.
        for (int i = 0; i < 600 && !done.call(); i++)
        {
            // Asked again on every pass, so with nearestEnemy the target can change as enemies die
            // or move.
            Object enemy = target.call();
            if (enemy == null)
                break;
            int dx = Game.integer(enemy, "posX") - game.hero("posX");
            int dy = Game.integer(enemy, "posY") - game.hero("posY");
            int facing = -1;
            // Boxes are tested in order, so an enemy at dy 1 with a small dx counts as up, not
            // down; e.g. dx 10, dy -20 gives facing 0.
            if (Math.abs(dx) < 15 && dy > -28 && dy < 2)
                facing = 0;
            else if (Math.abs(dx) < 15 && dy > 0 && dy < 30)
                facing = 1;
            else if (Math.abs(dy) < 9 && dx > -33 && dx < 5)
                facing = 2;
            else if (Math.abs(dy) < 9 && dx > -5 && dx < 33)
                facing = 3;
            // Indexed by facing, so 0 to 3 map to up, down, left, right, the same numbers compared
            // with the hero's direction below.
            int[] keys = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT};
            // Outside every box the hero steps along the larger axis; e.g. dx -40, dy 10 taps
            // LEFT. A wrong facing costs one tap to turn before any strike.
            if (facing < 0)
                game.tap(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN));
            else if (game.hero("direction") != facing)
                game.tap(keys[facing]);
            else if (strike)
                game.tap(Game.SELECT);
            else
                game.frames(1);
            // One more frame so the tap's effect shows before the next positions are read.
            game.frames(1);
        }
    }


    @Test
    public void specialStrikesAndEnemyHitsWithRage() throws Exception
    {
        game = Game.play(2);
        assertTrue(game.flag("enemiesPresent"));
        Object hero = game.hero();
        // Rage starts full, which the special needs.
        assertEquals(100, game.hero("energy"));
        // Wait until an enemy is near, then the special: flashes, shakes, hits all on screen.
        fight(this::nearestEnemy, false, () -> {
            Object enemy = nearestEnemy();
            return enemy != null && Math.abs(Game.integer(enemy, "posX") - game.hero("posX")) < 60 && Math.abs(Game.integer(enemy, "posY") - game.hero("posY")) < 60;
        });
        Object near = nearestEnemy();
        int full = Game.integer(near, "hp");
        Object[] actors = (Object[])game.get("actors");
        // Snapshot of every actor's hp, to count afterwards how many the special reached.
        int[] hpBefore = new int[actors.length];
        for (int i = 0; i < actors.length; i++)
            hpBefore[i] = Game.integer(actors[i], "hp");
        // Flash and shake last only a few frames, so they are collected while the key is held
        // rather than checked afterwards.
        boolean[] seen = new boolean[2];
        game.holdUntil(Game.SPECIAL, () -> {
            seen[0] |= (Boolean)Game.get(hero, "flashing");
            seen[1] |= Game.integer(hero, "shakeCount") > 0;
            // Held until the special's action 20 is over and a shake has been seen, within 10
            // seconds.
            return game.hero("actionId") != 20 && seen[1];
        }, 10000);
        assertTrue("the screen flashed", seen[0]);
        assertTrue("the screen shook", seen[1]);
        assertTrue(Game.integer(near, "hp") < full);
        int struck = 0;
        for (int i = 0; i < actors.length - 1; i++)
            if (Game.integer(actors[i], "hp") < hpBefore[i])
                struck++;
        // E.g. three enemies struck leave 30 rage.
        assertEquals("rage spent, then 10 for each enemy struck", 10 * struck, game.hero("energy"));
        // Strikes: each landed hit gives 10 rage and drains the enemy's bar until it dies.
        int attack = game.integer("attackValue");
        int before = Game.integer(near, "hp");
        fight(() -> near, true, () -> Game.integer(near, "hp") < before);
        // One landed strike takes exactly attackValue off.
        assertEquals(before - attack, Game.integer(near, "hp"));
        assertTrue(game.hero("energy") >= 10);
        // prevHp is the drawn bar, which trails hp while it drains.
        assertTrue("the bar drains", Game.integer(near, "prevHp") >= Game.integer(near, "hp"));
        fight(() -> near, true, () -> (Boolean)Game.get(near, "dead"));
        assertTrue((Boolean)Game.get(near, "dead"));
        // Enemies within 200 px come and strike: the hero loses hp.
        int hp = game.hero("hp");
        // Without striking, the hero stands near enemies until one lands a hit.
        fight(this::nearestEnemy, false, () -> game.hero("hp") < hp);
        assertTrue(game.hero("hp") < hp);
    }

    @Test
    public void barDrainsAfterAKillingBlowOfUnderSixteen() throws Exception
    {
        game = Game.play(2);
        // Plain strikes of 23 leave the last blow less than 16 hp to take.
        fight(this::nearestEnemy, true, () -> nearestEnemy() == null || Game.integer(nearestEnemy(), "hp") < 16);
        Object enemy = nearestEnemy();
        fight(() -> enemy, true, () -> Game.integer(enemy, "hp") == 0);
        // Whichever comes first: the drawn bar reaching 0 or the enemy being marked dead.
        game.waitFor(() -> Game.integer(enemy, "prevHp") == 0 || (Boolean)Game.get(enemy, "dead"));
        assertFalse("the bar empties while the enemy falls", (Boolean)Game.get(enemy, "dead"));
    }

    @Test
    public void groupEightDeathStartsItsEvent() throws Exception
    {
        game = Game.play(1);
        // As exit 7 of stage 2 does: stage 14, tile (30, 30), facing left. Its events walk the
        // group 8 enemy into place.
        game.exitTo(14, 30, 30, 2);
        // Mode 9 is the dialogue mode that closeDialogue also waits out.
        game.waitFor(() -> game.integer("currentEvent") == 12 && game.mode() == 9);
        game.selectUntilEvent(17);
        game.closeDialogue();
        Object boss = null;
        // The last actor of group 8 in the array is taken.
        for (Object actor : (Object[])game.get("actors"))
            if (Game.integer(actor, "groupId") == 8)
                boss = actor;
        assertEquals(1, Game.integer(boss, "role"));
        // With 1 hp, the first strike that lands kills it.
        Game.set(boss, "hp", 1);
        Object target = boss;
        fight(() -> target, true, () -> game.integer("currentEvent") == 18);
        assertEquals(18, game.integer("currentEvent"));
        assertEquals(9, game.mode());
    }

    @Test
    public void struckChestOpensAndGivesItsBonus() throws Exception
    {
        game = Game.play(8);
        // Stage 31 spawns 15 enemies at random cells, which can stand in the way.
        game.clearEnemies();
        game.walkTo(29, 2);
        Object chest = null;
        for (Object actor : (Object[])game.get("actors"))
            if (Game.integer(actor, "role") == 8 && Game.integer(actor, "posX") / 16 == 29 && Game.integer(actor, "posY") / 16 == 3)
                chest = actor;
        Object box = chest;
        // Turn down first, then strike the chest.
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        game.waitFor(() -> Game.integer(box, "actionId") > 1);
        int bonus = Game.integer(box, "pathIndex");
        // pathIndex holds the bonus 1 to 4 and actionId follows as 6 minus it, e.g. bonus 2 shows
        // action 4.
        assertEquals(6 - bonus, Game.integer(box, "actionId"));
        Object hero = game.hero();
        // Paused so hp and energy are set between frames and the bonus shows as a clean gain.
        game.pause();
        Game.set(hero, "hp", 100);
        Game.set(hero, "energy", 0);
        int attack = game.integer("attackValue");
        game.set("paused", false);
        game.tap(Game.DOWN);
        game.waitFor(() -> (Boolean)Game.get(box, "dead"));
        // Bonus 1 adds 3 attack, 2 gives 20 rage, 3 gives 100 + 333 = 433 hp and 4 gives 100 + 200
        // = 300 hp, integer division included.
        int[] expected = {attack + 3, 20, 100 + 1000 / 3, 100 + 1000 / 5};
        int[] got = {game.integer("attackValue"), game.hero("energy"), game.hero("hp"), game.hero("hp")};
        assertEquals(expected[bonus - 1], got[bonus - 1]);
    }

    @Test
    public void heroFallsAtZeroHpAndTheTitleReturns() throws Exception
    {
        game = Game.play(2);
        // At 1 hp any enemy hit is fatal.
        Game.set(game.hero(), "hp", 1);
        fight(this::nearestEnemy, false, () -> game.hero("hp") == 0);
        assertEquals(0, game.hero("hp"));
        assertTrue("the screen flashes", (Boolean)Game.get(game.hero(), "flashing"));
        // The death pose follows the facing, e.g. facing 2 shows action 14.
        assertEquals(12 + game.hero("direction"), game.hero("actionId"));
        game.waitFor(() -> !"".equals(game.get("dialogText")));
        String[] places = (String[])game.stat("GameScript", "locationNames");
        // The message ends with a slash and location name 13.
        assertTrue(((String)game.get("dialogText")).endsWith("/" + places[13]));
        assertTrue(game.flag("needReload"));
        game.closeDialogue();
        // Mode 0 is the title.
        game.waitFor(() -> game.mode() == 0);
    }

    /**
     * Plays into the chapter, walks to the tile beside its stage's shrine (type 43) with the
     * enemies cleared, and strikes the shrine.
     */
    void strikeShrine(int chapter, int x, int y) throws Exception
    {
        game = Game.play(chapter);
        game.clearEnemies();
        game.walkTo(x, y);
        Object shrine = null;
        for (Object actor : (Object[])game.get("actors"))
            if (Game.integer(actor, "typeId") == 43)
                shrine = actor;
        Object target = shrine;
        // The shrine's actionId leaving 0 marks it struck.
        fight(() -> target, true, () -> Game.integer(target, "actionId") > 0);
    }

    @Test
    public void shrineUnlocksTheNextChapter() throws Exception
    {
        // Chapter 8 begins on stage 30, whose shrine stands on (49, 8).
        strikeShrine(7, 49, 9);
        game.waitFor(() -> game.integer("unlockedCount") == 9);
        // The saved record is the unlocked count, then the volume, whose start value is 50.
        assertArrayEquals(new byte[]{9, 50}, (byte[])Game.call(game.type("MainMIDlet"), "readRecord", "YangJiaJiang"));
        game.waitFor(() -> ((byte[][])game.get("questItems"))[0].length == 9);
        byte[][] items = (byte[][])game.get("questItems");
        // Row 0 lists item ids and row 1 their done flags: item 7 done, item 8 handed out and
        // open.
        assertArrayEquals(new byte[]{7, 8}, new byte[]{items[0][7], items[0][8]});
        assertArrayEquals(new byte[]{1, 0}, new byte[]{items[1][7], items[1][8]});
    }

    @Test
    public void lastShrineStartsTheEndingWhichReturnsToTitle() throws Exception
    {
        // Chapter 11 begins on stage 33, whose shrine stands on (30, 34): event 47's popup, then
        // the title, from which a new game begins with the intro.
        strikeShrine(10, 30, 33);
        game.waitFor(() -> game.integer("currentEvent") == 47 && !game.flag("isPlaying") && !game.flag("transitioning"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        game.chapter(0);
        // Chapter 0 opens with the intro on stage 36, before any quest item exists.
        assertEquals(36, game.integer("currentStage"));
        assertTrue(game.flag("inIntro"));
        assertNull(game.get("questItems"));
    }
}
