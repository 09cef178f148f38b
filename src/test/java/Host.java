import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless host, as its users' host does, sends it key
 * codes and reads the game's statics through the MIDlet's own class loader.
 */
class Host {
    static final int OK = -1, BACK = -4, PREVIOUS = 50, NEXT = 56, SELECT = 53;

    interface Check {
        boolean holds() throws Exception;
    }

    static Object started;
    static ClassLoader loader;

    /**
     * A new start of the MIDlet, up to its main menu. A clean start empties the record stores first;
     * otherwise the options, scores and save of the last run are kept.
     */
    static void start(boolean clean) throws Exception {
        if (started == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "Game" });
                }
            });
            host.setDaemon(true);
            host.start();
        } else {
            // The host ends a running MIDlet before it starts the next: end it here, so that what its
            // destroyApp saves is written before the stores are emptied.
            if (MIDletBridge.getCurrentMIDlet() == started) {
                call("Game", "exitGame");
            }
            call(get("Game", "screen"), "stopThread");
            if (clean) {
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            Field common = Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            Method init = Common.class.getDeclaredMethod("initMIDlet", boolean.class);
            init.invoke(common.get(null), true);
        }
        final Object previous = started;
        waitFor("a new start of the MIDlet", new Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != previous
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game");
            }
        });
        started = MIDletBridge.getCurrentMIDlet();
        loader = started.getClass().getClassLoader();
        waitForMenus();
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** A key that ends the MIDlet leaves nothing to release. */
    static void release(int code) {
        if (MIDletBridge.getMIDletAccess().getDisplayAccess() != null) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> type, String name) throws Exception {
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static of the named class, or a field of the given object. */
    static Object get(Object owner, String name) throws Exception {
        return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner instanceof String ? field(type((String) owner), name) : field(owner.getClass(), name);
        field.set(owner instanceof String ? null : owner, value);
    }

    static int n(Object owner, String name) throws Exception {
        Object value = get(owner, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object[] list(String name) throws Exception {
        return (Object[]) get("GameScreen", name);
    }

    static Object menu(int index) throws Exception {
        return list("menus")[index];
    }

    static Object player() throws Exception {
        return get("GameScreen", "player");
    }

    /** Moves the main menu's selection to the entry and selects it. */
    static void choose(int entry) throws Exception {
        final Object menu = menu(0);
        while (n(menu, "selected") != entry) {
            final int selected = n(menu, "selected");
            key(NEXT);
            waitFor("the next main menu entry", new Check() {
                public boolean holds() throws Exception {
                    return n(menu, "selected") != selected;
                }
            });
        }
        key(SELECT);
    }

    /** New game, first level, up to play. */
    static void newGame() throws Exception {
        choose(0);
        waitForFlags(2); // the level list
        key(SELECT);
        waitForPlay(null);
    }

    /** Waits for play on a level loaded after the given player (null: any). */
    static void waitForPlay(final Object before) throws Exception {
        waitFor("play", new Check() {
            public boolean holds() throws Exception {
                return player() != before && n("GameScreen", "state") == 2 && n("GameScreen", "loadStep") == 1024;
            }
        });
    }

    static void waitForZone(final int zone) throws Exception {
        waitFor("checkpoint " + zone, new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "lastZone") == zone;
            }
        });
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "state") == state;
            }
        });
    }

    /** Waits for the main menu's screen flags: 1 the main menu, 1 << n its menu n. */
    static void waitForFlags(final int flags) throws Exception {
        waitFor("screen flags " + flags, new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "screenFlags") == flags;
            }
        });
    }

    static void waitForMenus() throws Exception {
        waitFor("the main menu", new Check() {
            public boolean holds() throws Exception {
                return n("GameScreen", "state") == 1 && n("GameScreen", "loadStep") == 1024;
            }
        });
    }

    /** Waits for the player to stand still on the floor. */
    static void waitForRest() throws Exception {
        waitFor("rest", new Check() {
            public boolean holds() throws Exception {
                return n(player(), "state") == 0 && n(player(), "posY") == 130;
            }
        });
    }

    /** Puts the player at x, y, at rest; again if the game's own step wrote over it. */
    static void teleport(int x, int y) throws Exception {
        Object player = player();
        do {
            set(player, "velY", (byte) 0);
            set(player, "posX", x);
            set(player, "posY", y);
            call(get(player, "sprite"), "setPosition", x, y);
            Thread.sleep(5);
        } while (Math.abs(n(player, "posX") - x) > 8);
    }
}
