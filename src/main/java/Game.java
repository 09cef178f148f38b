/*
 * Loads the index tables of resource pack files and reads their entries, either one at a time by
 * id or in order over one shared stream, and holds small shared helpers for clearing arrays, box
 * tests, record-store storage and array reading. loadIndex fills three tables keyed by pack name.
 * loadPak, nextStream or skipAhead, and closeStream then walk one pack through the static stream,
 * seqIndex and currentId, so they are called in that order. The constructor indexes the packs,
 * then creates the screen, shows it and starts its thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
    static GameScreen screen;
    static Game instance;
    /**
     * Each maps a pack name to a per-entry array filled by loadIndex: ids, byte offsets from the
     * start of the file, and entry sizes, all sharing the same index.
     */
    static Hashtable idArrays = new Hashtable();
    static Hashtable offsetArrays = new Hashtable();
    static Hashtable sizeArrays = new Hashtable();
    static short[] ids;
    static Hashtable pakCache;
    /**
     * Scratch values of openAt: the search position, which then becomes the found entry's offset,
     * and the found index, which is -1 when the id is absent.
     */
    static int readPos;
    static int index;
    /**
     * State of the sequential read started by loadPak: position in seqIds, the pack's ids and
     * sizes, its name and the open stream, with currentId the id of the entry at seqIndex.
     */
    static int seqIndex;
    static short[] seqIds;
    static int[] seqSizes;
    static String currentPak;
    static DataInputStream stream;
    static short currentId;
    static byte[] pakBuffer;

    public Game() throws Exception {
        // Set first, because loadIndex looks up resources through instance.
        instance = this;
        // Load all static PAK files and create index tables
        loadIndex("/lev.pak");
        loadIndex("/obj.pak");
        loadIndex("/menu.pak");
        try {
            // These two packs are optional: a failure is ignored, and if gr0 fails then gr1 is not
            // tried.
            loadIndex("/gr0.pak");
            loadIndex("/gr1.pak");
        } catch (Exception ex) {}
        screen = new GameScreen();
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Settings are saved before the state changes, and any failure is swallowed so the
            // call still returns normally.
            GameScreen.saveSettings();
            GameScreen.state = 9;
        } catch (Exception ex) {}
    }

    static void clearArray(Object array, int type) {
        if (array == null) {
            return;
        }
        // The type code picks the element class: 0 strings, 1 sprites, 2 actors, 3 list panels;
        // any other code leaves the array untouched. Each element is released or disposed before
        // its slot is nulled.
        switch (type) {
        case 0: // String array
            String[] strings = (String[]) array;
            int length = strings.length;
            while (--length >= 0) {
                strings[length] = null;
            }
            break;
        case 1: // Sprite array
            Sprite[] sprites = (Sprite[]) array;
            length = sprites.length;
            while (--length >= 0) {
                if (sprites[length] != null) {
                    sprites[length].release();
                }
                sprites[length] = null;
            }
            break;
        case 2: // Actor array
            Actor[] actors = (Actor[]) array;
            length = actors.length;
            while (--length >= 0) {
                if (actors[length] != null) {
                    actors[length].release();
                }
                actors[length] = null;
            }
            break;
        case 3: // ListPanel array
            ListPanel[] lists = (ListPanel[]) array;
            length = lists.length;
            while (--length >= 0) {
                if (lists[length] != null) {
                    lists[length].dispose();
                }
                lists[length] = null;
            }
            break;
        }
    }

    static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The first box spans x1..x2, y1..y2 and the second x3..x4, y3..y4; the strict comparisons
        // mean boxes that only touch do not overlap, e.g. x2 = 10 and x3 = 10 give false.
        return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
    }

    static void loadPak(String name) throws Exception {
        currentPak = name;
        // The name must have been indexed by loadIndex and not unloaded since, otherwise seqIds is
        // null and the next line throws.
        seqIds = (short[]) idArrays.get(name);
        seqSizes = (int[]) sizeArrays.get(name);
        seqIndex = 0;
        currentId = seqIds[seqIndex];
        stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
        // Only this seek is done; later entries are read by continuing on the same stream.
        stream.skip(((int[]) offsetArrays.get(name))[seqIndex]);
    }

    static void closeStream() throws Exception {
        stream.close();
        stream = null;
        seqIds = null;
        seqSizes = null;
        System.gc();
        Thread.sleep(50L);
    }

    static DataInputStream nextStream() throws Exception {
        // Only the bookkeeping moves forward; the same stream is returned, and past the last entry
        // currentId keeps the last id.
        seqIndex++;
        if (seqIndex < seqIds.length) {
            currentId = seqIds[seqIndex];
        }
        return stream;
    }

    static DataInputStream openAt(String name, int id) throws Exception {
        DataInputStream result = null;
        ids = (short[]) idArrays.get(name);
        index = -1;
        // Linear search for the id; if it is absent, index stays -1 and the offset lookup below
        // throws ArrayIndexOutOfBoundsException.
        for (readPos = 0; readPos < ids.length; readPos++) {
            if (id == ids[readPos]) {
                index = readPos;
                break;
            }
        }
        readPos = ((int[]) offsetArrays.get(name))[index];
        // Each call opens a stream of its own, apart from the sequential one, and the caller is
        // left to close it.
        result = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
        result.skip(readPos);
        return result;
    }

    static void loadIndex(String name) throws Exception {
        short[] shorts = null;
        int[] offsets = null;
        int[] sizes = null;
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
        // Layout: an int count, then for each entry an int id (kept as a short), an int size and
        // an int offset, in that order.
        int count = stream.readInt();
        shorts = new short[count];
        offsets = new int[count];
        sizes = new int[count];
        for (int i = 0; i < count; i++) {
            shorts[i] = (short) stream.readInt();
            sizes[i] = stream.readInt();
            offsets[i] = stream.readInt();
        }
        // Indexing the same name again replaces its earlier tables.
        idArrays.put(name, shorts);
        offsetArrays.put(name, offsets);
        sizeArrays.put(name, sizes);
        stream.close();
        stream = null;
    }

    static void skipAhead() throws Exception {
        try {
            // Skips the current entry's size to reach the next entry. On the last entry the
            // increment runs past seqIds, the index throws, and the catch closes the stream and
            // opens the next graphics pack in the chain gr0, gr1, gr2; for any other pack the
            // stream is only closed. E.g. with 3 entries, skipping at seqIndex 2 sets 3 and
            // triggers the switch.
            stream.skip(seqSizes[seqIndex]);
            seqIndex++;
            currentId = seqIds[seqIndex];
        } catch (ArrayIndexOutOfBoundsException ex) {
            closeStream();
            if (currentPak.equals("/gr0.pak")) {
                loadPak("/gr1.pak");
                return;
            }
            if (currentPak.equals("/gr1.pak")) {
                loadPak("/gr2.pak");
                return;
            }
        }
    }

    static void unloadPak(String name) throws Exception {
        // After this, loadPak and openAt fail for the name until loadIndex runs again.
        idArrays.remove(name);
        offsetArrays.remove(name);
        sizeArrays.remove(name);
        System.gc();
        Thread.sleep(50L);
    }

    public void pauseApp() {
        // Not used
    }

    static void exitGame() {
        // Music stops before the midlet is destroyed; instance is cleared last because destroyApp
        // and notifyDestroyed are still called through it.
        MainCanvas.stopPlayer(0);
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Reads exactly length bytes, also from a stream that returns fewer in one call.
     */
    static void readFully(DataInputStream stream, byte[] bytes, int offset, int length) throws Exception {
        stream.readFully(bytes, offset, length);
    }

    static int[] readIntArray(DataInputStream stream) throws Exception {
        int[] data = null;
        // A count of zero or less gives null, not an empty array.
        short count = stream.readShort();
        if (count > 0) {
            data = new int[count];
            for (int i = 0; i < count; i++) {
                data[i] = stream.readInt();
            }
            return data;
        }
        return data;
    }

    static String[] readStringArray(DataInputStream stream) throws Exception {
        String[] strings = null;
        // A count of zero gives an empty array, and a negative count makes the allocation throw.
        short count = stream.readShort();
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }

    static DataInputStream readRecord(String name) throws Exception {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Only the first record the enumeration returns is read; a missing store makes
        // openRecordStore throw, since creation is turned off.
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        byteStream = new ByteArrayInputStream(enumeration.nextRecord());
        dataStream = new DataInputStream(byteStream);
        store.closeRecordStore();
        return dataStream;
    }

    static void writeRecord(String name, ByteArrayOutputStream stream) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration enumeration = null;
        try {
            enumeration = store.enumerateRecords(null, null, false);
            // Overwrites the first existing record; when that fails, as on an empty store with no
            // next record, the data is added as a new record instead.
            store.setRecord(enumeration.nextRecordId(), stream.toByteArray(), 0, stream.size());
        } catch (Exception ex) {
            store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        store.closeRecordStore();
    }

    /**
     * Both loadStep and progress are reset, for a level load too.
     */
    static void startLoading(boolean menus) {
        GameScreen.menuLoad = menus;
        // Sound is only resynced for a menu load.
        if (menus) {
            GameScreen.syncSound();
        }
        GameScreen.loadStep = 0;
        GameScreen.progress = 0;
    }

    public void startApp() {
        // Not used
    }
}
