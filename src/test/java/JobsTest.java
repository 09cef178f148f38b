import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of the game, each from a clean start of the MIDlet in MicroEmulator, through its
 * keys. Keys: OK -1, back -4, 2/8 previous/next and jump/look ahead, 4/6 walk, 5 select and fire.
 */
public class JobsTest extends Host {

    @Before
    public void cleanStart() throws Exception {
        start(true);
    }

    @Test
    public void startShowsTheSplashLoadsTheSharedGraphicsAndBuildsTheMenus() throws Exception {
        assertEquals(0, n("GameScreen", "lastSplashIndex"));
        assertEquals(4, n("GameScreen", "resourceCount"));
        assertEquals(6, list("menus").length);
        // No save yet: the main menu starts with New game.
        assertEquals(6, n(menu(0), "count"));
        assertEquals("New game", ((Object[]) get(menu(0), "items"))[0]);
        assertEquals(1, n("GameScreen", "menuVisible"));
    }

    @Test
    public void mainMenuOpensAndClosesHelpHighScoresAndAbout() throws Exception {
        for (int entry = 2; entry <= 4; entry++) {
            choose(entry);
            waitForFlags(1 << entry + 1);
            if (entry == 3) {
                Object[] scores = (Object[]) get(menu(4), "items");
                assertEquals(4, n(menu(4), "count"));
                assertEquals("Ann - 80", scores[0]);
                assertEquals("Dee - 32", scores[3]);
            }
            key(BACK);
            waitForFlags(1);
        }
    }

    @Test
    public void optionsAreSetAndComeBackAfterExitAndANewStart() throws Exception {
        choose(1);
        // The main menu's flags are those the test waits for below: first see the options open.
        waitForFlags(4);
        for (int row = 0; row < 3; row++) {
            if (row > 0) {
                key(NEXT);
            }
            key(SELECT);
        }
        key(BACK);
        waitForFlags(1);
        assertEquals(0, n("GameScreen", "vibrateOn"));
        assertEquals(1, n("GameScreen", "soundOn"));
        assertEquals(0, n("GameScreen", "musicOn"));
        choose(5);
        start(false);
        assertEquals(0, n("GameScreen", "vibrateOn"));
        assertEquals(1, n("GameScreen", "soundOn"));
        assertEquals(0, n("GameScreen", "musicOn"));
        boolean[] checked = (boolean[]) get(menu(2), "checked");
        assertFalse(checked[0]);
        assertTrue(checked[1]);
        assertFalse(checked[2]);
    }

    @Test
    public void newGameLoadsTheFirstLevelAndStartsPlay() throws Exception {
        newGame();
        assertEquals(0, n("GameScreen", "levelNumber"));
        assertEquals(3, n("GameScreen", "lives"));
        assertEquals(10, n("Actor", "ammo"));
        assertEquals(3, n("GameScreen", "enemyCount"));
        assertEquals(1280, n(get("GameScreen", "map"), "pixelWidth"));
    }

    @Test
    public void walkJumpAndFire() throws Exception {
        newGame();
        final Object player = player();
        final int x = n(player, "posX");
        final int camera = n("GameScreen", "cameraX");
        press('6');
        waitFor("a walk", new Check() {
            public boolean holds() throws Exception {
                return n(player, "posX") > x + 24;
            }
        });
        release('6');
        waitFor("the camera", new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "cameraX") > camera;
            }
        });
        waitFor("rest", new Check() {
            public boolean holds() throws Exception {
                return n(player, "state") == 0;
            }
        });
        final int y = n(player, "posY");
        key('2');
        waitFor("a jump", new Check() {
            public boolean holds() throws Exception {
                return n(player, "posY") < y - 30;
            }
        });
        waitFor("the landing", new Check() {
            public boolean holds() throws Exception {
                return n(player, "posY") == y && n(player, "state") == 0;
            }
        });
        key('5');
        waitFor("a projectile", new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "projectileCount") == 1;
            }
        });
        assertEquals(9, n("Actor", "ammo"));
    }

    @Test
    public void stompKillsProjectileKillsAndSideContactKillsThePlayer() throws Exception {
        newGame();
        final Object[] enemies = list("enemies");
        teleport(n(enemies[0], "posX") - 4, 70);
        waitFor("a stomp", new Check() {
            public boolean holds() throws Exception {
                return n(enemies[0], "state") == 3;
            }
        });
        assertEquals(1, n("Actor", "stompCount"));
        assertTrue(n(player(), "state") != 3);

        set("GameScreen", "vulnerable", false); // the enemy's own shots can't end this part
        teleport(n(enemies[1], "posX") - 70, 130);
        waitForRest();
        key('5');
        waitFor("a hit", new Check() {
            public boolean holds() throws Exception {
                return n(enemies[1], "state") == 3;
            }
        });
        assertEquals(2, n("Actor", "stompCount"));

        set("GameScreen", "vulnerable", true);
        teleport(n(enemies[2], "posX") - 6, 130);
        waitFor("the player's death", new Check() {
            public boolean holds() throws Exception {
                return n(player(), "state") == 3;
            }
        });
        assertTrue(n(enemies[2], "state") != 3);
    }

    @Test
    public void pickupsAddAmmoAndKillsAndAreGone() throws Exception {
        newGame();
        teleport(94, 130);
        waitFor("ammo", new Check() {
            public boolean holds() throws Exception {
                return n("Actor", "ammo") == 11;
            }
        });
        assertEquals(1, n("GameScreen", "pickupCount"));
        teleport(284, 130);
        waitFor("kills", new Check() {
            public boolean holds() throws Exception {
                return n("Actor", "kills") == 1;
            }
        });
        assertEquals(0, n("GameScreen", "pickupCount"));
        assertTrue(n(player(), "state") != 3);
    }

    @Test
    public void springBouncesPlatformCarriesLeverOpensItsDoor() throws Exception {
        newGame();
        final Object player = player();
        teleport(374, 40);
        waitFor("the fall onto the spring", new Check() {
            public boolean holds() throws Exception {
                return n(player, "posY") > 100;
            }
        });
        waitFor("the bounce", new Check() {
            public boolean holds() throws Exception {
                return n(player, "posY") < 60;
            }
        });

        final Object platform = list("blocks")[0];
        teleport(452, n(platform, "posY") - 32);
        waitFor("the ride", new Check() {
            public boolean holds() throws Exception {
                return get("Actor", "carrier") == platform;
            }
        });
        final int y = n(player, "posY");
        waitFor("the platform to carry the player", new Check() {
            public boolean holds() throws Exception {
                return Math.abs(n(player, "posY") - y) >= 10 && get("Actor", "carrier") == platform;
            }
        });

        teleport(510, 130);
        waitForRest();
        key('5');
        waitForState(10);
        waitForState(2);
        Object door = list("blocks")[1];
        assertEquals(64, n(door, "posY"));
        assertEquals(1, n(list("levers")[0], "state"));
    }

    @Test
    public void checkpointSavesDeathResumesWithALifeLessThenGameOver() throws Exception {
        newGame();
        teleport(310, 130);
        waitForZone(1);
        final Object first = player();
        teleport(814, 130);
        waitForPlay(first);
        assertEquals(2, n("GameScreen", "lives"));
        assertEquals(310, n(player(), "posX"));

        set("GameScreen", "lives", (byte) 0);
        teleport(620, 130);
        waitForZone(2);
        teleport(814, 130);
        waitForState(6);
        assertEquals(2, n(menu(0), "count"));
    }

    @Test
    public void inGameMenuContinuesRestartsAndEndsTheGame() throws Exception {
        newGame();
        key(OK);
        waitForState(3);
        assertEquals(3, n(menu(0), "count"));
        key(NEXT);
        key(SELECT);
        waitForState(2);

        teleport(60, 130);
        set("Actor", "ammo", (short) 5);
        final Object before = player();
        key(OK);
        waitForState(3);
        key(SELECT);
        waitForPlay(before);
        assertEquals(16, n(player(), "posX"));
        assertEquals(10, n("Actor", "ammo"));

        key(OK);
        waitForState(3);
        key(PREVIOUS);
        key(SELECT);
        waitForMenus();
    }

    @Test
    public void exitShowsResultsThenTheNextLevelAndAfterTheLastAHighScoreName() throws Exception {
        newGame();
        teleport(1204, 130);
        waitForState(7);
        Object[] lines = (Object[]) get(menu(0), "items");
        assertEquals("Stomps: 0/3", lines[2]);
        assertTrue(((String) lines[3]).startsWith("Time: 0:0:"));
        Object first = player();
        key(SELECT);
        waitForPlay(first);
        assertEquals(1, n("GameScreen", "levelNumber"));
        assertEquals(1, n("GameScreen", "bestLevel"));

        set("GameScreen", "levelNumber", (short) 11);
        set("Actor", "kills", (short) 70);
        teleport(1204, 130);
        waitForState(7);
        key(SELECT);
        waitForState(8);
        assertEquals("Game complete!", ((Object[]) get(menu(0), "items"))[0]);
        key(SELECT);
        waitForState(5);
        key('2');
        key('2');
        waitFor("the letter b", new Check() {
            public boolean holds() throws Exception {
                return "b".equals(((Object[]) get(menu(1), "items"))[0]);
            }
        });
        key(OK);
        waitForMenus();
        assertEquals("b - 70", ((Object[]) get(menu(4), "items"))[1]);
    }

    @Test
    public void continueResumesTheSavedLevelAndState() throws Exception {
        newGame();
        set("Actor", "ammo", (short) 7);
        teleport(310, 130);
        waitForZone(1);
        key(OK);
        waitForState(3);
        key(PREVIOUS);
        key(SELECT);
        waitForMenus();
        assertEquals("Continue", ((Object[]) get(menu(0), "items"))[0]);
        set("Actor", "ammo", (short) 10);
        choose(0);
        waitForPlay(null);
        assertEquals(310, n(player(), "posX"));
        assertEquals(7, n("Actor", "ammo"));
    }

    @Test
    public void exitSavesTheOptionsAndScores() throws Exception {
        call("GameScreen", "insertScore", "Zed", 90);
        set("GameScreen", "vibrateOn", false);
        choose(5);
        waitFor("the exit", new Check() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != started;
            }
        });
        DataInputStream record = (DataInputStream) call("Game", "readRecord", "albo2cfg");
        assertEquals(0, record.readShort());
        assertFalse(record.readBoolean());
        assertTrue(record.readBoolean());
        assertFalse(record.readBoolean());
        for (int i = 3; i > 0; i--) {
            record.readUTF();
            record.readInt();
        }
        assertEquals("Zed", record.readUTF());
        assertEquals(90, record.readInt());
    }

    @Test
    public void cheatCodeShowsTheOverlayHashMakesUnhurtStarEndsTheLevel() throws Exception {
        for (char c : "130130".toCharArray()) {
            key(c);
        }
        waitFor("the overlay", new Check() {
            public boolean holds() throws Exception {
                return (n("GameScreen", "screenFlags") & 0x40) != 0;
            }
        });
        key(NEXT);
        newGame();
        key('#');
        waitFor("unhurt", new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "vulnerable") == 0;
            }
        });
        final Object player = player();
        teleport(n(list("enemies")[2], "posX") - 6, 130);
        final int frames = n(player, "frameCounter");
        waitFor("twenty player updates", new Check() {
            public boolean holds() throws Exception {
                return n(player, "frameCounter") > frames + 20;
            }
        });
        assertTrue(n(player, "state") != 3);
        key('*');
        waitForState(7);
    }

    @Test
    public void soundCuesPlayWhenSoundIsOnAndMenuMusicFollowsTheMusicOption() throws Exception {
        waitFor("the menu music", new Check() {
            public boolean holds() throws Exception {
                Object sound = get("MainCanvas", "player");
                return sound != null && n("MainCanvas", "currentSound") == 0
                        && (Integer) call(sound, "getState") == javax.microedition.media.Player.STARTED;
            }
        });
        choose(1);
        key(NEXT);
        key(SELECT);
        key(NEXT);
        key(SELECT);
        key(BACK);
        waitFor("the music to stop", new Check() {
            public boolean holds() throws Exception {
                return get("MainCanvas", "player") == null;
            }
        });
        assertEquals(1, n("GameScreen", "soundOn"));
        newGame();
        waitFor("the level's sound cue", new Check() {
            public boolean holds() throws Exception {
                return get("MainCanvas", "player") != null && n("MainCanvas", "currentSound") == 6;
            }
        });
        waitFor("the level's cue to end by itself", new Check() {
            public boolean holds() throws Exception {
                return get("MainCanvas", "player") == null && n("MainCanvas", "currentSound") == -1;
            }
        });
        set("GameScreen", "soundOn", false);
        key(SELECT);
        // The throw is over once the player is back at rest: its cue would have been asked for.
        waitFor("a throw", new Check() {
            public boolean holds() throws Exception {
                return n("Actor", "ammo") == 9 && n(player(), "state") == 0;
            }
        });
        assertNull(get("MainCanvas", "player"));
        set("GameScreen", "soundOn", true);
        teleport(94, 130);
        waitFor("the ammo pickup's cue", new Check() {
            public boolean holds() throws Exception {
                return get("MainCanvas", "player") != null && n("MainCanvas", "currentSound") == 4;
            }
        });
    }
}
