/*
 * Base canvas that loads every sound entry of snd.pak into memory when built, plays them through a
 * single shared Player, runs the render loop on its own thread and rebuilds images from the packed
 * sprite format. readSprites reads each frame with readImage and, for types at or above 1024,
 * calls mirrorImage right after it, which reuses the shared buffer and the image fields readImage
 * left behind. playSound, stopPlayer and playerUpdate share player and currentSound, where -1
 * means no sound is held.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Shared image scratch space: it starts at one byte, grows in readSprites to the largest frame
     * length seen, and resetBuffer shrinks it back.
     */
    static byte[] buffer = new byte[1];
    static int bufferPos;
    /**
     * Per-sound loop counts and content types, indexed like soundData: sound 0 loops 1000 times
     * and the rest play once.
     */
    static int[] loopCounts = { 1000, 1, 1, 1, 1, 1, 1, 1 };
    static Player player;
    static String[] mimeTypes = { "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi" };
    Thread gameThread;
    static long lastTick;
    static byte[][] soundData;
    static int currentSound = -1;
    /**
     * Left behind by readImage for mirrorImage: the last frame's size, its data length and the two
     * ints read at its end.
     */
    static int imageWidth;
    static int imageHeight;
    static int dataLength;
    static int mirrorAdler;
    static int mirrorCrc;

    MainCanvas(boolean keyEventsSuppressed) {
        super(keyEventsSuppressed);
        setFullScreenMode(true);
        try {
            // Entries are read in order from the one sequential stream, each sized by seqSizes;
            // any failure is swallowed, leaving soundData null or with trailing null entries. The
            // index is dropped afterwards because the sounds stay in memory.
            Game.loadIndex("/snd.pak");
            Game.loadPak("/snd.pak");
            int count = Game.seqIds.length;
            soundData = new byte[count][];
            DataInputStream stream;
            for (int i = 0; i < count; i++) {
                // nextStream only advances the bookkeeping, so the loop index i, not seqIndex,
                // picks the size.
                stream = Game.nextStream();
                Game.readFully(stream, soundData[i] = new byte[Game.seqSizes[i]], 0, soundData[i].length);
            }
            Game.closeStream();
            Game.unloadPak("/snd.pak");
        } catch (Exception ex) {}
    }

    static void syncSound() {
        // Music stops unless this is a menu load with music on. Sound 0 is then started unless
        // state is 2; playSound ignores the call while a player exists, so menu music that is
        // still playing keeps going.
        if (!GameScreen.menuLoad || !GameScreen.musicOn) {
            stopPlayer(0);
        }
        if (GameScreen.state != 2 && GameScreen.musicOn) {
            playSound(0);
        }
    }

    static void resetBuffer() {
        buffer = new byte[1];
    }

    static SpriteData readSprites(short type, DataInputStream stream) throws Exception {
        SpriteData data = new SpriteData();
        data.width = stream.readShort();
        data.height = stream.readShort();
        short count = stream.readShort();
        // Types from 1024 up store only the original frames; the arrays are sized at twice the
        // count so each frame gets a mirrored copy at count + i.
        int total = type >= 1024 ? count << 1 : count;
        data.images = new Image[total];
        data.xOffsets = new short[total];
        data.yOffsets = new short[total];
        for (int i = 0; i < count; i++) {
            int length = stream.readInt();
            // The buffer has to hold the whole rebuilt image of length bytes, so it grows to fit
            // before readImage writes into it.
            if (length > buffer.length) {
                buffer = new byte[length];
            }
            data.images[i] = readImage(length, stream);
            data.xOffsets[i] = stream.readShort();
            data.yOffsets[i] = stream.readShort();
            if (type >= 1024) {
                // The mirrored frame is placed so its right edge sits where the original's left
                // edge was, reflected within the sprite width: width 32, offset 4 and image width
                // 10 give 32 - 4 - 10 = 18.
                int mirrorX = data.width - data.xOffsets[i];
                // Has to follow readImage directly, as it works on the buffer and fields that call
                // left behind.
                data.images[count + i] = mirrorImage(length);
                data.xOffsets[count + i] = (short) (mirrorX - data.images[count + i].getWidth());
                data.yOffsets[count + i] = data.yOffsets[i];
            }
        }
        return data;
    }

    // Rebuilds a complete PNG file in the buffer from the packed chunk data
    static Image readImage(int length, DataInputStream stream) throws Exception {
        bufferPos = 0;
        bufferPos = writeInt(buffer, -1991225785, bufferPos);
        bufferPos = writeInt(buffer, 218765834, bufferPos);
        bufferPos = writeInt(buffer, 13, bufferPos);
        bufferPos = writeInt(buffer, 1229472850, bufferPos);
        // Width and height are kept in the statics for mirrorImage.
        imageWidth = stream.readInt();
        imageHeight = stream.readInt();
        bufferPos = writeInt(buffer, imageWidth, bufferPos);
        bufferPos = writeInt(buffer, imageHeight, bufferPos);
        buffer[bufferPos++] = 8;
        buffer[bufferPos++] = 3;
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = 0;
        bufferPos = writeInt(buffer, stream.readInt(), bufferPos);
        // The stream gives a chunk length followed by that many bytes, which are copied straight
        // into the buffer.
        int chunkLen = stream.readInt();
        bufferPos = writeInt(buffer, chunkLen, bufferPos);
        bufferPos = writeInt(buffer, 1347179589, bufferPos);
        // The whole chunk is read, also from a stream that returns fewer bytes in one call.
        Game.readFully(stream, buffer, bufferPos, chunkLen);
        bufferPos += chunkLen;
        bufferPos = writeInt(buffer, stream.readInt(), bufferPos);
        // When the stream's flag is true, an extra chunk of length 1 is inserted here.
        if (stream.readBoolean()) {
            bufferPos = writeInt(buffer, 1, bufferPos);
            bufferPos = writeInt(buffer, 1951551059, bufferPos);
            buffer[bufferPos++] = 0;
            bufferPos = writeInt(buffer, 1088870502, bufferPos);
        }
        dataLength = stream.readInt();
        // The written length is dataLength + 11: the seven bytes written next before the data,
        // plus the four-byte int copied after it.
        bufferPos = writeInt(buffer, dataLength + 11, bufferPos);
        bufferPos = writeInt(buffer, 1229209940, bufferPos);
        buffer[bufferPos++] = 120;
        buffer[bufferPos++] = -38;
        buffer[bufferPos++] = 1;
        // The length goes low byte first, then each byte's complement, as -(b + 1) equals ~b; for
        // dataLength 300 the bytes are 44, 1, -45, -2. The array index is taken before the right
        // side is evaluated, so bufferPos - 3 already counts the increment and reaches the byte
        // two places back.
        buffer[bufferPos++] = (byte) dataLength;
        buffer[bufferPos++] = (byte) (dataLength >> 8);
        buffer[bufferPos++] = (byte) -(buffer[bufferPos - 3] + 1);
        buffer[bufferPos++] = (byte) -(buffer[bufferPos - 3] + 1);
        Game.readFully(stream, buffer, bufferPos, dataLength);
        bufferPos += dataLength;
        bufferPos = writeInt(buffer, stream.readInt(), bufferPos);
        bufferPos = writeInt(buffer, stream.readInt(), bufferPos);
        bufferPos = writeInt(buffer, 0, bufferPos);
        bufferPos = writeInt(buffer, 1229278788, bufferPos);
        bufferPos = writeInt(buffer, -1371381630, bufferPos);
        // These two ints are not written into this image; they are only kept for a following
        // mirrorImage call.
        mirrorAdler = stream.readInt();
        mirrorCrc = stream.readInt();
        // Only the first length bytes are decoded, so length has to cover the rebuilt image.
        return Image.createImage(buffer, 0, length);
    }

    abstract void render(Graphics g);

    // Mirrors the last built image horizontally by reversing each scanline in place
    static Image mirrorImage(int length) {
        // Puts the stored ints over the ones 20 and 16 bytes before the end, which are the two
        // ints copied right after the pixel data, then steps back to the start of that data.
        writeInt(buffer, mirrorAdler, bufferPos - 20);
        writeInt(buffer, mirrorCrc, bufferPos - 16);
        bufferPos -= dataLength + 20;
        int halfWidth = imageWidth >> 1;
        // Each row is one leading byte and imageWidth pixel bytes; the loop swaps pairs from both
        // ends and leaves the middle pixel of an odd width alone. For width 5: halfWidth 2 and
        // stride 6, so columns 0 and 4, then 1 and 3, swap, and skip 4 moves from column 2 to the
        // first pixel of the next row.
        int stride = imageWidth + 1;
        int skip = stride - halfWidth;
        int pos = bufferPos + 1;
        for (int row = 0; row < imageHeight; row++) {
            int right = pos + stride - 2;
            for (int col = 0; col < halfWidth; col++) {
                byte temp = buffer[pos];
                buffer[pos++] = buffer[right];
                buffer[right--] = temp;
            }
            pos += skip;
        }
        return Image.createImage(buffer, 0, length);
    }

    static int mapKeyCode(int keyCode) {
        int action = 0;
        // Negative codes map to actions 1 to 7, the digit, star and hash keys return their own key
        // code, and any other key gives 0.
        switch (keyCode) {
        case -62:
            action = 6;
            break;
        case -61:
            action = 5;
            break;
        case -60:
            action = 4;
            break;
        case -59:
            action = 3;
            break;
        case -26:
            action = 7;
            break;
        case -4:
            action = 2;
            break;
        case -1:
            action = 1;
            break;
        case 35:
        case 42:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            action = keyCode;
            break;
        }
        return action;
    }

    static void playSound(int index) {
        // Only one player exists at a time, so a new sound is ignored while one is held.
        if (player != null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeTypes[index]);
            currentSound = index;
            player.realize();
            player.setLoopCount(loopCounts[index]);
            player.addPlayerListener(Game.screen);
            player.start();
        } catch (Exception ex) {}
    }

    public void playerUpdate(Player player, String event, Object data) {
        try {
            // On ERROR the player is freed and cleared. On stop, end, close or device loss, sound
            // 0 keeps its player, so later playSound calls stay blocked until stopPlayer; any
            // other sound is freed so the next one can start. Other events are ignored.
            if (event != PlayerListener.CLOSED && event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA && event != PlayerListener.DEVICE_UNAVAILABLE) {
                if (event == PlayerListener.ERROR) {
                    player.stop();
                    player.deallocate();
                    MainCanvas.player = null;
                    currentSound = -1;
                }
            } else if (currentSound != -1 && currentSound != 0) {
                MainCanvas.player = null;
                currentSound = -1;
                player.stop();
                player.deallocate();
            }
        } catch (Exception ex) {}
    }

    public void run() {
        Thread thread = Thread.currentThread();
        try {
            // Runs until stopThread clears gameThread or startThread replaces it; any exception
            // also ends the loop silently.
            while (thread == gameThread) {
                // Each frame records its start time, draws and flushes, then sleeps briefly and
                // yields so other threads get to run.
                lastTick = System.currentTimeMillis();
                render(getGraphics());
                flushGraphics();
                Thread.sleep(1L);
                Thread.yield();
            }
        } catch (Exception ex) {}
    }

    public synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stopThread() {
        gameThread = null;
    }

    static void stopPlayer(int param) {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (Exception ex) {}
        // The reference and currentSound are cleared even when stopping fails.
        player = null;
        currentSound = -1;
    }

    static void vibrate() {
        try {
            if (GameScreen.vibrateOn) {
                // Vibrates for 300 ms, and only when the setting is on.
                Display.getDisplay(Game.instance).vibrate(300);
            }
        } catch (Exception ex) {}
    }

    static int writeInt(byte[] buf, int value, int pos) {
        // Writes big-endian and returns the position after the four bytes: 13 at pos 8 gives 0, 0,
        // 0, 13 and returns 12.
        buf[pos++] = (byte) (value >> 24);
        buf[pos++] = (byte) (value >> 16);
        buf[pos++] = (byte) (value >> 8);
        buf[pos++] = (byte) value;
        return pos;
    }
}
