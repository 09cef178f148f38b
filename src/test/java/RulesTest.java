/*
 * JUnit checks on the game's rules, run against a MIDlet that Host starts once before the class
 * and again in the last two tests. The pure rules (rectangle overlap, map collision, camera, score
 * table, actor lists, list panel keys, multi-tap entry) are called directly. The config, pack
 * reader and save go through Host's named call, get, set and n helpers. Several tests assign
 * GameScreen and Actor statics, so each sets every static it reads and puts Actor.lookAhead back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on. Those that need no resources are called directly on the game's
 * classes; the pack reader and the save are called in the running MIDlet.
 */
public class RulesTest extends Host {

    @BeforeClass
    public static void host() throws Exception {
        // Runs once before any test, so the tests here share one hosted MIDlet unless they call
        // start themselves.
        start(true);
    }

    /**
     * A SpriteData with a single null image slot, enough for layers and sprites that are only
     * measured here and never drawn.
     */
    static SpriteData blank() {
        SpriteData data = new SpriteData();
        data.images = new Image[1];
        return data;
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Each rectangle reads as left, top, right, bottom: sharing only the edge at 10 gives no
        // overlap, while the one-pixel square from 9 to 10 does.
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 10, 0, 20, 10));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 20));
        assertFalse(Game.rectsOverlap(10, 0, 20, 10, 0, 0, 10, 10));
        assertTrue(Game.rectsOverlap(0, 0, 10, 10, 9, 9, 20, 20));
    }

    @Test
    public void spriteMeetsOnlySolidCellsInsideTheMap() {
        // Cells are indexed row times 4 plus column, so 2 * 4 + 1 is column 1 of row 2, covering
        // pixels x 16..31 and y 32..47, and 2 * 4 + 3 is column 3, x 48..63.
        TileLayer layer = new TileLayer(4, 3, blank(), 16, 16); // 64 wide, 48 high
        layer.cells[2 * 4 + 1] = 1;
        layer.cells[2 * 4 + 3] = 2;
        Sprite sprite = new Sprite(blank(), 0, 0);
        sprite.setBounds(0, 0, 8, 8);
        // The 8 by 8 box spans x 20..27 and y 36..43, wholly inside column 1 row 2, and the cell
        // found is recorded in tileCol and tileRow.
        sprite.setPosition(20, 36);
        assertTrue(sprite.collidesWithMap(layer, false));
        assertEquals(1, sprite.tileCol);
        assertEquals(2, sprite.tileRow);
        // x 36..43 lies in column 2 of row 2, which is empty.
        sprite.setPosition(36, 36);
        assertFalse(sprite.collidesWithMap(layer, false));
        // y 8..15 is row 0, which holds no solid cell.
        sprite.setPosition(20, 8);
        assertFalse(sprite.collidesWithMap(layer, false));
        // Past x 48 but inside the 64 pixel width; reaching past the edge clamps to the last column.
        sprite.setPosition(60, 36);
        assertTrue(sprite.collidesWithMap(layer, false));
        assertEquals(3, sprite.tileCol);
        // The box now starts at 64, wholly past the last column, so no cell is met.
        sprite.setPosition(64, 36);
        assertFalse(sprite.collidesWithMap(layer, false));
        // A layer placed at 32, 16 has its cells counted from there.
        layer.originX = 32;
        layer.originY = 16;
        // Relative to the origin this is 20, 36, the same cell as the first case.
        sprite.setPosition(52, 52);
        assertTrue(sprite.collidesWithMap(layer, false));
        assertEquals(1, sprite.tileCol);
        assertEquals(2, sprite.tileRow);
        // Relative to the origin this is 20, 20, which is row 1 and empty.
        sprite.setPosition(52, 36);
        assertFalse(sprite.collidesWithMap(layer, false));
    }

    @Test
    public void cameraFollowsThePlayerInsideTheMap() {
        GameScreen.map = new TileLayer(80, 12, blank(), 16, 16); // 1280 wide, 192 high
        GameScreen.player = new Actor(blank(), 28, 30);
        // Turned off so the horizontal results do not depend on look-ahead.
        Actor.lookAhead = false;
        GameScreen.player.posX = 3;
        // Near the left edge the camera clamps to 0.
        assertEquals(0, GameScreen.computeCameraX());
        GameScreen.player.posX = 200;
        assertEquals(195, GameScreen.computeCameraX());
        GameScreen.player.facingLeft = true;
        // Facing left moves the camera from 195 to 101 for the same position.
        assertEquals(101, GameScreen.computeCameraX());
        GameScreen.player.posX = 1275;
        // 1148 leaves 132 pixels to the map's right edge at 1280, so the camera stops there.
        assertEquals(1148, GameScreen.computeCameraX());
        assertEquals(0, GameScreen.computeCameraY(60));
        assertEquals(20, GameScreen.computeCameraY(100));
        // The vertical result stops at 32, which leaves 160 pixels to the map's bottom at 192.
        assertEquals(32, GameScreen.computeCameraY(150));
        Actor.lookAhead = true;
        assertEquals(10, GameScreen.computeCameraY(10));
        // Restored because lookAhead is static and shared with every other test.
        Actor.lookAhead = false;
    }

    @Test
    public void scoreGoesAboveTheFirstLowerOneTiesStayBelow() {
        GameScreen.highScores = new int[] { 80, 68, 55, 32 };
        GameScreen.scoreNames = new String[] { "A", "B", "C", "D" };
        // 60 goes above 55, the first lower score, and 32 falls off: 80, 68, 60, 55.
        GameScreen.insertScore("X", 60);
        // A tie stays below the earlier 60, pushing 55 out: 80, 68, 60, 60.
        GameScreen.insertScore("T", 60);
        // 32 is lower than every entry and is not inserted; names move in step with scores.
        GameScreen.insertScore("L", 32);
        assertArrayEquals(new int[] { 80, 68, 60, 60 }, GameScreen.highScores);
        assertArrayEquals(new String[] { "A", "B", "X", "T" }, GameScreen.scoreNames);
    }

    @Test
    public void actorListsGrowByFourAndCloseUpOnRemoval() {
        Actor a = new Actor(blank(), 1, 1), b = new Actor(blank(), 1, 1), c = new Actor(blank(), 1, 1);
        // With room in the array it is returned at the same length; once full, the next append
        // grows it by four, from 1 to 5.
        Actor[] list = GameScreen.appendActor(new Actor[1], 0, a);
        assertEquals(1, list.length);
        list = GameScreen.appendActor(list, 1, b);
        assertEquals(5, list.length);
        list = GameScreen.appendActor(list, 2, c);
        // removeActor returns the new count, shifts c down, clears the freed slot and drops b's
        // sprite.
        assertEquals(2, GameScreen.removeActor(list, 3, b));
        assertArrayEquals(new Actor[] { a, c, null, null, null }, list);
        assertNull(b.sprite);
        // Removing an actor that is no longer listed leaves the count at 2.
        assertEquals(2, GameScreen.removeActor(list, 2, b));
    }

    @Test
    public void listSelectionWrapsExceptImplicitListsWhichStop() {
        // The second argument caps the items: five adds leave count at 3.
        ListPanel list = new ListPanel(ListPanel.EXCLUSIVE, 3, "", 0, null, 0, 0, 0, 0);
        ListPanel implicit = new ListPanel(ListPanel.IMPLICIT, 5, "", 0, null, 0, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            list.addItem("item");
            implicit.addItem("item");
        }
        assertEquals(3, list.count);
        list.visibleRows = 2;
        // From 0 with two visible rows, PREVIOUS wraps to the last item, 2, and scroll becomes 1
        // to keep it shown.
        list.keyPressed(PREVIOUS);
        assertEquals(2, list.selected);
        assertEquals(1, list.scroll);
        list.keyPressed(NEXT);
        assertEquals(0, list.selected);
        assertEquals(0, list.scroll);
        implicit.visibleRows = 2;
        // An implicit list does not wrap: PREVIOUS at the top stays at 0.
        implicit.keyPressed(PREVIOUS);
        assertEquals(0, implicit.selected);
        for (int i = 0; i < 5; i++) {
            implicit.keyPressed(NEXT);
        }
        // Five NEXT presses stop at 3 with scroll 3 rather than wrapping.
        assertEquals(3, implicit.selected);
        assertEquals(3, implicit.scroll);
        // Keys before the first paint keep the selection and scroll inside the list.
        Graphics g = Image.createImage(132, 176).getGraphics();
        ListPanel fresh = new ListPanel(ListPanel.IMPLICIT, 5, "", 0, Font.getDefaultFont(), 0, 0, 0, 0);
        ListPanel wrapping = new ListPanel(ListPanel.EXCLUSIVE, 5, "", 0, Font.getDefaultFont(), 0, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            fresh.addItem("item");
            wrapping.addItem("item");
        }
        fresh.computeSize();
        fresh.keyPressed(NEXT);
        fresh.paint(g);
        assertEquals(0, fresh.scroll);
        wrapping.computeSize();
        // Wrapping from 0 selects item 4, and after paint the scroll still reads 0.
        wrapping.keyPressed(PREVIOUS);
        wrapping.paint(g);
        assertEquals(4, wrapping.selected);
        assertEquals(0, wrapping.scroll);
    }

    @Test
    public void aTitledPanelOfRoundRectanglesShowsEveryRowItIsSizedFor() {
        ListPanel panel = new ListPanel(ListPanel.EXCLUSIVE, 3, "Title", ListPanel.ROUNDRECT, Font.getDefaultFont(), 0, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            panel.addItem("item");
        }
        panel.computeSize();
        panel.paint(Image.createImage(132, 176).getGraphics());
        // The title and rounded rows still leave room for all three rows the panel was sized for.
        assertEquals(3, panel.visibleRows);
    }

    @Test
    public void multiTapCyclesWithinASecondHashChangesCaseAndFifteenLettersAtMost() {
        ListPanel box = new ListPanel(ListPanel.TEXTBOX, 1, "", 0, null, 0, 0, 0, 0);
        // Entry d holds the letters for digit d, so '2' cycles a, b, c, 2.
        box.keyLetters = new String[] { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        MainCanvas.lastTick = 10000;
        String text = "";
        for (int tap = 0; tap < 5; tap++) {
            text = box.applyKey(text, '2');
            MainCanvas.lastTick += 100;
        }
        // Five taps 100 ms apart cycle a, b, c, 2 and back to a, replacing one letter.
        assertEquals("a", text);
        text = box.applyKey(text, '2');
        assertEquals("b", text);
        MainCanvas.lastTick += 1000;
        // After a 1000 ms gap the tap starts a new letter instead of cycling.
        text = box.applyKey(text, '2');
        assertEquals("ba", text);
        MainCanvas.lastTick += 100;
        // '#' soon after a letter changes that letter's case.
        text = box.applyKey(text, '#');
        assertEquals("bA", text);
        MainCanvas.lastTick += 2000;
        // After a 2000 ms gap '#' leaves the text unchanged.
        text = box.applyKey(text, '#');
        assertEquals("bA", text);
        // A fifteen-letter text takes no new letter.
        text = box.applyKey("abcdefghijklmno", '3');
        assertEquals("abcdefghijklmno", text);
        MainCanvas.lastTick += 100;
        // A tap 100 ms after the last '3' still cycles the final letter, d to e, at the limit.
        text = box.applyKey("abcdefghijklmnd", '3');
        assertEquals("abcdefghijklmne", text);
    }

    @Test
    public void settingsFallBackToTheirDefaultsWithoutARecord() {
        // With no stored record, loadConfig must use defaults; each flag is first set against its
        // default to prove it is reset.
        MIDletBridge.getRecordStoreManager().deleteStores();
        GameScreen.musicOn = false;
        GameScreen.vibrateOn = false;
        GameScreen.soundOn = true;
        GameScreen.bestLevel = 5;
        // The first two strings are skipped, and the remaining four become the default names.
        GameScreen.loadConfig(new String[] { "title", "version", "N1", "N2", "N3", "N4" });
        assertEquals(0, GameScreen.bestLevel);
        assertFalse(GameScreen.soundOn);
        assertTrue(GameScreen.musicOn);
        assertTrue(GameScreen.vibrateOn);
        assertArrayEquals(new String[] { "N1", "N2", "N3", "N4" }, GameScreen.scoreNames);
        assertArrayEquals(new int[] { 80, 68, 55, 32 }, GameScreen.highScores);
    }

    @Test
    public void packReaderRunsFromGr0IntoGr1AndMirrorsFramesOfHighTypes() throws Exception {
        start(true);
        call("Game", "loadPak", "/gr0.pak");
        // skipAhead steps the reader item by item until item 205 is current.
        while (n("Game", "currentId") != 205) {
            call("Game", "skipAhead");
        }
        Object lever = call("MainCanvas", "readSprites", (short) 205, call("Game", "nextStream"));
        assertEquals(2, ((Object[]) get(lever, "images")).length);
        while (n("Game", "currentId") != 1101) {
            call("Game", "skipAhead");
        }
        // Reaching item 1101 has moved the reader from gr0 into gr1.
        assertEquals("/gr1.pak", get("Game", "currentPak"));
        Object enemy = call("MainCanvas", "readSprites", (short) 1101, call("Game", "nextStream"));
        // Closed once both reads from the pack stream are done.
        call("Game", "closeStream");
        assertEquals(20, n(enemy, "width"));
        assertEquals(20, n(enemy, "height"));
        Image[] images = (Image[]) get(enemy, "images");
        assertEquals(2, images.length);
        assertEquals(18, images[1].getWidth());
        // the mirror of an 18 wide image at x 0 in a 20 wide frame stands at x 2
        assertArrayEquals(new short[] { 0, 2 }, (short[]) get(enemy, "xOffsets"));
        // An item is read whole from a stream that returns at most 64 bytes a call.
        InputStream trickle = new FilterInputStream((InputStream) call("Game", "openAt", "/gr0.pak", 205)) {
            // Every read hands back at most 64 bytes, so the reader must keep reading until an
            // item is whole.
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return super.read(bytes, offset, Math.min(length, 64));
            }
        };
        lever = call("MainCanvas", "readSprites", (short) 205, new DataInputStream(trickle));
        // The item read through the capped stream still yields a full second image, 16 high.
        assertEquals(16, ((Image[]) get(lever, "images"))[1].getHeight());
    }

    @Test
    public void aSaveRestoresActorsAndCountsAndCostsALife() throws Exception {
        start(true);
        // A fresh MIDlet and game give a known first enemy and counts.
        newGame();
        Object enemy = list("enemies")[0];
        set("Actor", "ammo", (short) 7);
        set("Actor", "kills", (short) 2);
        set(enemy, "state", 3);
        // The save is taken with these values, and then each is overwritten so the load must bring
        // it back.
        call("GameScreen", "saveGameState");
        set("Actor", "ammo", (short) 1);
        set("Actor", "kills", (short) 0);
        set(enemy, "state", 1);
        call("GameScreen", "loadGameState");
        assertEquals(7, n("Actor", "ammo"));
        assertEquals(2, n("Actor", "kills"));
        // Loading fills the existing enemy object rather than making a new one.
        assertSame(enemy, list("enemies")[0]);
        assertEquals(3, n(enemy, "state"));
        assertEquals(0, n(enemy, "active"));
        // After the load, the enemy is inactive and lives reads 2.
        assertEquals(2, n("GameScreen", "lives"));
    }
}
