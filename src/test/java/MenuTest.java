/*
 * Checks the title screen and its sub-screens by pressing keys in the running game and reading
 * GameScreen fields by reflection. Each test starts a game, lets menu() wait for the title to
 * build up, turns the carousel and selects; the modes waited on are 0 for the title, 1 volume, 2
 * about, 3 help and 4 the chapter list. Two tests cover the record store: quitting writes the
 * unlocked count and the volume, and a file-backed store brings both back at the next start.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The title screen and its menus: jobs J1 to J7, J23 and the trial's chapter list (J25).
 */
public class MenuTest extends GameCase
{
    @Test
    public void startsAtThirdSplashAndBuildsUpTheTitle() throws Exception
    {
        game = Game.start();
        // The trial build starts at 3.png; the other splash images load as the full build shows them.
        assertTrue(game.flag("showSplash3"));
        // Image 1 is still null at this point, yet loadImage below must still find the images the
        // full build needs.
        assertNull(game.get("splashImage1"));
        assertEquals(176, ((Image)game.get("splashImage3")).getWidth());
        for (String name : new String[]{"1.png", "2-1.png"})
            assertNotNull(Game.call(game.type("MainMIDlet"), "loadImage", name));
        // A recoloured palette gets the PNG chunk checksum, bytes of 0x80 and up included.
        byte[] tagAndPalette = {'P', 'L', 'T', 'E', 0, (byte)0x80, (byte)0xFF};
        // The running value starts with all bits set and the result is inverted, the usual CRC-32
        // convention that java.util.zip.CRC32 applies internally.
        int crc = -1;
        for (byte b : tagAndPalette)
            crc = (Integer)Game.call(game.type("MainMIDlet"), "crcUpdate", b, crc);
        java.util.zip.CRC32 png = new java.util.zip.CRC32();
        png.update(tagAndPalette);
        // The cast keeps only the low 32 bits of CRC32's long, to compare with the game's int.
        assertEquals((int)png.getValue(), ~crc);
        game.waitFor(() -> game.flag("showMenuBg"));
        int[] strips = (int[])game.get("splashStrips");
        assertEquals(10, strips.length);
        // The splash strips build up over frames, with the last one ending at 65.
        game.waitFor(() -> strips[strips.length - 1] == 65);
        int[][] heroes = (int[][])game.get("splashPos");
        game.waitFor(() -> heroes[0][3] == 0 && game.integer("slideX") == 62);
        // The title is built up but stays inactive until select is pressed.
        assertFalse(game.flag("menuActive"));
        game.menu();
        assertEquals(0, game.integer("menuCursor"));
    }

    @Test
    public void carouselTurnsAndSelectOpensTheItem() throws Exception
    {
        game = Game.start();
        game.menu();
        game.press(Game.RIGHT);
        assertEquals(1, game.integer("menuCursor"));
        int[][] positions = (int[][])game.get("menuPositions");
        // Row 2 holds 88 as soon as the press returns, while row 0 reaches 88 only over later
        // frames.
        assertEquals(88, positions[2][1]);
        game.waitFor(() -> positions[0][1] == 88);
        game.press(Game.LEFT);
        game.press(Game.UP);
        // Up moves like left and wraps: left takes the cursor from 1 to 0, up takes it to 4.
        assertEquals(4, game.integer("menuCursor"));
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        // Down moves like right and wraps: 4, 0, 1, 2.
        assertEquals(2, game.integer("menuCursor"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 2);
    }

    @Test
    public void volumeStepsWhileHeldAndMusicFollows() throws Exception
    {
        game = Game.start();
        game.menu();
        game.press(Game.RIGHT);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 1 && !game.flag("transitioning"));
        assertEquals(50, game.integer("volume"));
        game.hold(Game.RIGHT, 3);
        int up = game.integer("volume");
        // Volume moves in steps of 5 while the key is held.
        assertTrue(up > 50 && up % 5 == 0);
        game.hold(Game.RIGHT, 20);
        assertEquals(100, game.integer("volume"));
        game.frames(2);
        // It stays clamped at 100 once the key is released.
        assertEquals(100, game.integer("volume"));
        // 30 frames is more than the 20 steps needed to go from 100 to 0.
        game.hold(Game.LEFT, 30);
        assertEquals(0, game.integer("volume"));
        game.frames(2);
        // At volume 0 the music object is dropped, and raising the volume makes it again.
        assertNull("no music at volume 0", game.get("music"));
        game.hold(Game.RIGHT, 2);
        game.waitFor(() -> game.get("music") != null);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 0);
    }

    @Test
    public void aboutScrollsItsTextAndKeysChangeTheSpeed() throws Exception
    {
        game = Game.start();
        game.menu();
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 2 && !game.flag("transitioning"));
        String[] lines = (String[])game.get("subMenuItems");
        String[] about = (String[])game.stat("GameScript", "infoLines");
        assertTrue(about[0].startsWith(lines[0]));
        int y = game.integer("menuScrollY");
        game.frames(5);
        // Scrolling lowers menuScrollY each frame; plain is its drop over 5 frames.
        int plain = y - game.integer("menuScrollY");
        assertTrue("scrolls up", plain > 0);
        y = game.integer("menuScrollY");
        game.hold(Game.DOWN, 5);
        // Holding down must more than double that speed; holding up must move the text back.
        assertTrue("down speeds it up", y - game.integer("menuScrollY") > plain * 2);
        y = game.integer("menuScrollY");
        game.hold(Game.UP, 5);
        assertTrue("up runs it back", game.integer("menuScrollY") > y);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 0);
    }

    @Test
    public void helpScrollsTheHelpText() throws Exception
    {
        game = Game.start();
        game.menu();
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 3 && !game.flag("transitioning"));
        String[] help = (String[])game.stat("GameScript", "infoLines");
        // Help's first line comes from infoLines[1], about's from infoLines[0].
        assertTrue(help[1].startsWith(((String[])game.get("subMenuItems"))[0]));
        int y = game.integer("menuScrollY");
        game.frames(5);
        assertTrue(game.integer("menuScrollY") < y);
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 0);
    }

    @Test
    public void quitSavesProgressAndEndsTheMidlet() throws Exception
    {
        game = Game.start();
        game.menu();
        // Set on the test side so quitting has known values to save.
        game.set("unlockedCount", 3);
        game.set("volume", 35);
        game.press(Game.LEFT);
        game.press(Game.SELECT);
        game.waitFor(() -> !game.flag("running"));
        game.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);
        // Unlocked count first, volume second.
        byte[] saved = (byte[])Game.call(game.type("MainMIDlet"), "readRecord", "YangJiaJiang");
        assertArrayEquals(new byte[]{3, 35}, saved);
        // The MIDlet has already ended, so the inherited @After is kept from stopping it.
        game = null;
    }

    @Test
    public void progressComesBackAtTheNextStart() throws Exception
    {
        // Clears the emulator's folder under the user's home, so the file store starts empty and
        // the defaults of 1 chapter and volume 50 apply.
        deleteAll(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        game = Game.start("file");
        game.menu();
        assertEquals(1, game.integer("unlockedCount"));
        assertEquals(50, game.integer("volume"));
        game.set("unlockedCount", 4);
        game.press(Game.RIGHT);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 1 && !game.flag("transitioning"));
        // Down to 0, then up a few steps, so the saved volume differs from the default.
        game.hold(Game.LEFT, 30);
        game.hold(Game.RIGHT, 3);
        int volume = game.integer("volume");
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        // Three rights take the cursor from 1 to 4, the quit item.
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.SELECT);
        game.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);

        // A second start on the same file store.
        game = Game.start("file");
        game.waitFor(() -> game.flag("menuLoaded"));
        assertEquals(4, game.integer("unlockedCount"));
        assertEquals(volume, game.integer("volume"));
    }

    /**
     * Depth first: a folder's children are deleted before the folder; listFiles gives null for a
     * plain file or a missing path.
     */
    static void deleteAll(java.io.File file)
    {
        java.io.File[] children = file.listFiles();
        if (children != null)
            for (java.io.File child : children)
                deleteAll(child);
        file.delete();
    }

    @Test
    public void chapterListScrollsFourRowsAndStartsTheChapter() throws Exception
    {
        game = Game.start();
        game.menu();
        // The trial off, so the list can go past four chapters.
        game.setStat("MainMIDlet", "isTrial", false);
        game.set("unlockedCount", 6);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 4 && !game.flag("transitioning"));
        assertEquals(4, game.integer("visibleCount"));
        // Down stops at 5, the last of six chapters, without wrapping; the offset moves only when
        // the cursor leaves the four visible rows, so rows 4 and 5 take it to -2.
        for (int i = 0; i < 7; i++)
            game.press(Game.DOWN);
        assertEquals(5, game.integer("selectedIndex"));
        assertEquals(-2, game.integer("scrollOffset"));
        for (int i = 0; i < 4; i++)
            game.press(Game.UP);
        // Going up, rows 4, 3 and 2 are still in view and only row 1 moves the offset to -1.
        assertEquals(1, game.integer("selectedIndex"));
        assertEquals(-1, game.integer("scrollOffset"));
        game.press(Game.SOFT_RIGHT);
        game.waitFor(() -> game.mode() == 0 && !game.flag("transitioning"));
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 4 && !game.flag("transitioning"));
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        // Mode 6 is reached on starting the second chapter, before play's mode 7 that Game.chapter
        // waits for.
        game.waitFor(() -> game.mode() == 6);
    }

    @Test
    public void trialListsAtMostFourChapters() throws Exception
    {
        game = Game.start();
        game.menu();
        // The trial is on unless a test turns it off.
        assertEquals(Boolean.TRUE, game.stat("MainMIDlet", "isTrial"));
        game.set("unlockedCount", 8);
        game.press(Game.SELECT);
        game.waitFor(() -> game.mode() == 4);
        // Opening the list cuts an unlocked count of 8 down to 4.
        assertEquals(4, game.integer("unlockedCount"));
        for (int i = 0; i < 6; i++)
            game.press(Game.DOWN);
        // Six downs stop at 3, the last of the four chapters.
        assertEquals(3, game.integer("selectedIndex"));
    }
}
