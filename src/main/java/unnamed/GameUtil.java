/*
 * Static helpers for the game. At startup they load ten sounds and the saved settings. They also
 * rebuild PNG images from packed resources, play sounds under a simple priority rule, keep
 * settings and best times in one record store record, and do float-array math on 3-element vectors
 * and row-major 4x4 matrices. initialize must run first: it fills the sound list, whose order sets
 * the indices playSound takes, and then either writes defaults or restores the saved record. Every
 * setter writes the whole save record again.
 */
package unnamed;

import com.micazookmobile.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {
    /**
     * Highest stage reached; it is saved as one byte and masked on restore, so only 0..255 survive
     * a restart.
     */
    public static int maxStage = 0;
    private static float[] sinRadTable = new float[360];
    private static Random random = new Random();
    private static FigureRenderer[] models = null;
    private static final short[] CORNER_OFFSETS_A = {0, -10, -10, 0, -10, 10, 0, 10, 10, 0, 10, -10};
    private static final short[] CORNER_OFFSETS_B = {-10, 0, -10, 10, 0, -10, 10, 0, 10, -10, 0, 10};
    /**
     * Scratch vectors shared by buildLookAtMatrix and buildLookAtMatrixAlt, so calls to those two
     * must not overlap.
     */
    private static float[] tmpA = new float[3];
    private static float[] tmpB = new float[3];
    private static float[] tmpC = new float[3];
    /**
     * Row-major 4x4 identity copied by setIdentity.
     */
    private static final float[] identityMatrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    private static float[] zeroVector = new float[]{0.0F, 0.0F, 0.0F};
    /**
     * One PlayerSlot per loaded sound in load order; a slot's position is the index playSound and
     * stopSound use.
     */
    private static Vector sounds = new Vector();
    private static VolumeControl volumeControl;
    /**
     * Slot of the sound last started by playSound; stopSound acts on it, and playSound compares
     * against it.
     */
    private static int currentSoundIndex = 0;
    /**
     * The three flags below hold 0 or 1 and are saved as single bytes.
     */
    private static byte vibrationEnabled = 1;
    private static byte soundEnabled = 0;
    private static byte unlockedLevel = 0;
    private static byte musicEnabled = 0;
    /**
     * Default best time per index; resetProgress restores these same values and formatTime renders
     * them.
     */
    private static int[] bestTimes = {345010, 312110, 311130, 328550, 302240, 333060, 302230, 333430, 321120, 328980};
    private static float[] sinDegTable;

    static {
        // Filled once at class load; getSinDegrees indexes it by whole degrees 0..359.
        if (sinDegTable == null) {
            sinDegTable = new float[360];

            for(int i = 0; i < 360; ++i) {
                sinDegTable[i] = (float)Math.sin(Math.PI * i / 180.0D);
            }
        }

    }

    /**
     * Load order fixes the indices: 0 is the looping menu music and 1..9 are effects. The second
     * argument becomes the slot's repeatCount, which playSound compares when one sound would cut
     * another.
     */
    public static void initialize() {
        initSinTable();
        loadSound("/menu.mid", 50);
        loadSound("/nitro.amr", 7);
        loadSound("/switch.amr", 3);
        loadSound("/accept.amr", 3);
        loadSound("/go.amr", 9);
        loadSound("/scratch.amr", 5);
        loadSound("/sheep.amr", 6);
        loadSound("/horn.amr", 7);
        loadSound("/winner.amr", 9);
        loadSound("/looser.amr", 9);
        // On the first run the defaults are written so that record 1 exists for later reads.
        if (isFirstLaunch()) {
            saveData();
        } else {
            restoreData(readSaveRecord());
        }

    }

    /**
     * The resource name is the number itself, e.g. 12 reads "/12"; null is returned when reading
     * or decoding throws.
     */
    public static Image loadImage(int id) {
        try {
            return createImage(convertResource("/" + id));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Image createImage(byte[] bytes) {
        return Image.createImage(bytes, 0, bytes.length);
    }

    // Copies one chunk as length, type and data plus CRC; returns -1 once the last chunk was read.
    private static final short copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception {
        // A length of -1 marks the end of the stored chunks; a short length limits a chunk to
        // 32767 bytes.
        short length = in.readShort();
        if (length == -1) {
            return -1;
        } else {
            byte[] data = new byte[length + 4];
            in.readFully(data);
            out.writeInt(length);
            out.writeInt(chunkType);
            out.write(data);
            // A chunk shorter than 8192 bytes ends the sequence, e.g. lengths 8192, 8192 and 300
            // return 0, 0 and -1.
            return (short)(length < 8192 ? -1 : 0);
        }
    }

    // Rebuilds a PNG image from the stripped chunk data of a resource.
    private static byte[] convertResource(String path) throws Exception {
        DataInputStream in = openResourceStream(path);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // The fixed signature words come first, then three chunks in a fixed order, so the
        // resource must store its chunks in that same order.
        out.writeInt(-1991225785);
        out.writeInt(218765834);
        copyChunk(in, out, 1229472850);
        copyChunk(in, out, 1347179589);
        copyChunk(in, out, 1951551059);

        // Chunks of one type are copied while each returns 0; after the first nonzero return the
        // stream closes and a final empty chunk is written from constant words.
        do {
            if (copyChunk(in, out, 1229209940) != 0) {
                in.close();
                out.writeInt(0);
                out.writeInt(1229278788);
                out.writeInt(-1371381630);
                return buffer.toByteArray();
            }
        } while(true);
    }

    /**
     * Only ".mid" and ".amr" are accepted; any other path returns before adding a slot, which
     * would shift later indices. If player creation throws, a slot with a null player is still
     * added so indices stay aligned. volumeControl ends up holding the control of the last player
     * loaded.
     */
    private static void loadSound(String path, int repeatCount) {
        Player player = null;

        try {
            InputStream resource = (new Object()).getClass().getResourceAsStream(path);
            int dotIndex = path.indexOf(".");
            if (dotIndex == -1) {
                return;
            } else {
                String extension = new String(path.getBytes(), dotIndex, path.length() - dotIndex);
                // MIDI loops without end (loop count -1); AMR plays once.
                if (extension.compareTo(".mid") == 0) {
                    (player = Manager.createPlayer(resource, "audio/midi")).setLoopCount(-1);
                } else {
                    if (extension.compareTo(".amr") != 0) {
                        return;
                    }

                    (player = Manager.createPlayer(resource, "audio/amr")).setLoopCount(1);
                }

                player.realize();
                player.prefetch();
                VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                volumeControl = control;
                control.setLevel(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sounds.addElement(new PlayerSlot(player, repeatCount));
    }

    /**
     * Does nothing while musicEnabled is 0; every exception is caught and printed.
     */
    public static void playSound(int index) {
        if (getMusicEnabled() != 0) {
            try {
                PlayerSlot currentSlot;
                Player currentPlayer;
                // Playback needs the slot of the last started sound to hold a player.
                if (currentSoundIndex <= -1 || (currentPlayer = (currentSlot = (PlayerSlot)sounds.elementAt(currentSoundIndex)).player) == null) {
                    return;
                }

                PlayerSlot nextSlot = (PlayerSlot)sounds.elementAt(index);
                // A running sound is cut only by one with a higher repeatCount, and index 0 may
                // restart only over itself.
                if (currentPlayer.getState() == Player.STARTED) {
                    // For example, the sound loaded with 9 (winner) stops one loaded with 5
                    // (scratch), while a request for 6 (sheep) during 9 (go) is dropped.
                    if (currentSlot.repeatCount >= nextSlot.repeatCount) {
                        if (index != 0 || currentSoundIndex != 0) {
                            return;
                        }
                    } else {
                        currentPlayer.stop();
                    }
                }

                Player nextPlayer;
                if ((nextPlayer = nextSlot.player) == null) {
                    return;
                }

                // The music slot is stopped and rewound so it always restarts from the beginning.
                if (index == 0) {
                    nextPlayer.stop();

                    try {
                        nextPlayer.setMediaTime(0L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // currentSoundIndex moves only after a successful start; if start fails, a stop is
                // tried, then stopSound as a last resort.
                try {
                    nextPlayer.start();
                    currentSoundIndex = index;
                } catch (MediaException e) {
                    try {
                        nextPlayer.stop();
                    } catch (MediaException stopError) {
                        stopSound();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and rewinds the current sound; any error is ignored.
     */
    public static void stopSound() {
        try {
            Player player;
            if (currentSoundIndex > -1 && (player = ((PlayerSlot)sounds.elementAt(currentSoundIndex)).player) != null) {
                player.stop();
                player.setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    public static void vibrate() {
        if (getVibrationEnabled() == 1) {
            // 100 ms pulse, only when vibration is enabled.
            MainMIDlet.vibrate(100);
        }

    }

    public static int getMusicEnabled() {
        return musicEnabled;
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = (byte)(enabled ? 1 : 0);
        saveData();
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = (byte)(enabled ? 1 : 0);
        saveData();
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = (byte)(enabled ? 1 : 0);
        saveData();
    }

    private static int getVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Only raises the value, but saves in every case.
     */
    public static void updateMaxStage(int stage) {
        if (stage > maxStage) {
            maxStage = stage;
        }

        saveData();
    }

    /**
     * Only raises the value, stored as a byte; saves in every case.
     */
    public static void updateUnlockedLevel(int level) {
        if (level > unlockedLevel) {
            unlockedLevel = (byte)level;
        }

        saveData();
    }

    public static int getReservedA() {
        return 0;
    }

    public static int getReservedB() {
        return 0;
    }

    public static int getBestTime(int index) {
        return bestTimes[index];
    }

    /**
     * index runs 0..9; the value is saved at once.
     */
    public static void setBestTime(int index, int time) {
        bestTimes[index] = time;
        saveData();
    }

    public static void resetProgress() {
        maxStage = 0;
        unlockedLevel = 0;
        // A new array, so the defaults above stay unchanged.
        bestTimes = new int[]{345010, 312110, 311130, 328550, 302240, 333060, 302230, 333430, 321120, 328980};
        saveData();
    }

    /**
     * Record layout: five bytes (vibration, music, sound, unlockedLevel, low byte of maxStage)
     * followed by ten big-endian ints, 45 bytes in all. On failure the error is printed and the
     * in-memory values stay as they are.
     */
    private static void saveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("data", true);
            int numRecords = store.getNumRecords();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.write(vibrationEnabled);
            out.write(musicEnabled);
            out.write(soundEnabled);
            out.write(unlockedLevel);
            out.write((byte)maxStage);

            for(int i = 0; i < bestTimes.length; ++i) {
                out.writeInt(bestTimes[i]);
            }

            out.close();
            byte[] data = buffer.toByteArray();
            buffer.close();
            // On an empty new store, addRecord yields record ID 1, the same ID setRecord and
            // getRecord use.
            if (numRecords < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If reading throws, the 3-byte default array is returned, so restoreData sets only the three
     * flags.
     */
    private static byte[] readSaveRecord() {
        byte[] data = new byte[3];

        try {
            RecordStore store = RecordStore.openRecordStore("data", true);
            store.getNumRecords();
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Reads in saveData's order. A short record or any read error stops it silently, leaving the
     * remaining fields at their in-memory values.
     */
    private static void restoreData(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            vibrationEnabled = in.readByte();
            musicEnabled = in.readByte();
            soundEnabled = in.readByte();
            unlockedLevel = in.readByte();
            maxStage = in.readByte() & 255;

            for(int i = 0; i < bestTimes.length; ++i) {
                bestTimes[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * If the store cannot be opened, the count stays 0 and this counts as a first launch.
     */
    private static boolean isFirstLaunch() {
        int numRecords = 0;

        try {
            RecordStore store = RecordStore.openRecordStore("data", true);
            numRecords = store.getNumRecords();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        return numRecords == 0;
    }

    // Splits the time into digits (bases 10, 10, 10, 6, 10, 6 from the lowest) and joins them with '' and '.
    public static String formatTime(int time) {
        // Example: 345010 gives digits 0,5,4,5,0,1 from the top and the result "05''45'01"; the
        // lowest decimal digit is dropped first.
        int rest = time / 10;
        int digit0 = rest % 10;
        rest /= 10;
        int digit1 = rest % 10;
        rest /= 10;
        int digit2 = rest % 10;
        rest /= 10;
        int digit3 = rest % 6;
        rest /= 6;
        int digit4 = rest % 10;
        rest /= 10;
        int digit5 = rest % 6;
        return "" + digit5 + digit4 + "''" + digit3 + digit2 + "'" + digit1 + digit0;
    }

    public static void setVector3(float[] vector, float x, float y, float z) {
        vector[0] = x;
        vector[1] = y;
        vector[2] = z;
    }

    public static float vectorLength(float[] vector) {
        return (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
    }

    /**
     * Approximates the x,y length as 0.941246·max + 0.41·min without a square root; (3,4) gives
     * 4.995 against an exact 5.
     */
    public static final float approxLengthXY(float[] vector) {
        float absX = vector[0] < 0.0F ? -vector[0] : vector[0];
        float absY = vector[1] < 0.0F ? -vector[1] : vector[1];
        return absX > absY ? absX * 0.941246F + absY * 0.41F : absY * 0.941246F + absX * 0.41F;
    }

    /**
     * Same approximation on the y and z components.
     */
    public static final float approxLengthYZ(float[] vector) {
        float absY = vector[1] < 0.0F ? -vector[1] : vector[1];
        float absZ = vector[2] < 0.0F ? -vector[2] : vector[2];
        return absY > absZ ? absY * 0.941246F + absZ * 0.41F : absZ * 0.941246F + absY * 0.41F;
    }

    /**
     * Lengths below 1e-10 become (0,1,0) instead of dividing by about zero.
     */
    public static final void normalize(float[] vector) {
        float length = vectorLength(vector);
        if (length < 1.0E-10F) {
            vector[0] = 0.0F;
            vector[1] = 1.0F;
            vector[2] = 0.0F;
        } else {
            length = 1.0F / length;
            vector[0] *= length;
            vector[1] *= length;
            vector[2] *= length;
        }
    }

    /**
     * No guard: a zero vector gives an infinite inverse and NaN components, so callers must pass
     * nonzero vectors.
     */
    private static void normalizeUnchecked(float[] vector) {
        float inverseLength = 1.0F / vectorLength(vector);
        vector[0] *= inverseLength;
        vector[1] *= inverseLength;
        vector[2] *= inverseLength;
    }

    public static void clearVector(float[] vector) {
        vector[2] = 0.0F;
        vector[1] = 0.0F;
        vector[0] = 0.0F;
    }

    public static final void copyVector4(float[] target, float[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
    }

    public static final void copyVector3(float[] target, float[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    /**
     * result must not be the same array as left or right, since later components read inputs that
     * earlier writes may already have changed.
     */
    private static void crossProduct(float[] result, float[] left, float[] right) {
        result[0] = left[1] * right[2] - left[2] * right[1];
        result[1] = left[2] * right[0] - left[0] * right[2];
        result[2] = left[0] * right[1] - left[1] * right[0];
    }

    public static final float dotProduct(float[] left, float[] right) {
        return left[0] * right[0] + left[1] * right[1] + left[2] * right[2];
    }

    public static float dotProduct2D(float[] left, float[] right) {
        return left[0] * right[0] + left[1] * right[1];
    }

    public static final void negateVector(float[] vector) {
        vector[0] = -vector[0];
        vector[1] = -vector[1];
        vector[2] = -vector[2];
    }

    public static final void addVector(float[] target, float[] addend) {
        target[0] += addend[0];
        target[1] += addend[1];
        target[2] += addend[2];
    }

    public static final void sumVectors(float[] result, float[] left, float[] right) {
        result[0] = left[0] + right[0];
        result[1] = left[1] + right[1];
        result[2] = left[2] + right[2];
    }

    /**
     * Scales the sum, not just the right operand.
     */
    public static final void addAndScale(float[] result, float[] left, float[] right, float scale) {
        result[0] = (left[0] + right[0]) * scale;
        result[1] = (left[1] + right[1]) * scale;
        result[2] = (left[2] + right[2]) * scale;
    }

    public static final void subtractVector(float[] target, float[] subtrahend) {
        target[0] -= subtrahend[0];
        target[1] -= subtrahend[1];
        target[2] -= subtrahend[2];
    }

    public static final void subtractVectors(float[] result, float[] left, float[] right) {
        result[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
        result[2] = left[2] - right[2];
    }

    public static final void subtractAndScale(float[] result, float[] left, float[] right, float scale) {
        result[0] = (left[0] - right[0]) * scale;
        result[1] = (left[1] - right[1]) * scale;
        result[2] = (left[2] - right[2]) * scale;
    }

    /**
     * Fills sinRadTable for whole degrees converted to radians; the values match sinDegTable up to
     * float rounding.
     */
    private static void initSinTable() {
        for(int i = 0; i < 360; ++i) {
            sinRadTable[i] = (float)Math.sin(i / 360.0F * 6.2831855F);
        }

    }

    public static final void scaleVector(float[] vector, float scale) {
        vector[0] *= scale;
        vector[1] *= scale;
        vector[2] *= scale;
    }

    /**
     * Overwrites the first 16 entries of matrix.
     */
    public static void setIdentity(float[] matrix) {
        System.arraycopy(identityMatrix, 0, matrix, 0, 16);
    }

    /**
     * forward = normalize(target−eye), right = normalize(forward × up), trueUp = right × forward.
     * Each row holds one axis's components of −forward, right and trueUp, followed by eye, so the
     * columns are −forward, right, trueUp and the translation. The caller's up array is normalized
     * in place.
     */
    public static void buildLookAtMatrix(float[] matrix, float[] eye, float[] target, float[] up) {
        copyVector3(tmpB, target);
        subtractVector(tmpB, eye);
        normalize(up);
        normalize(tmpB);
        crossProduct(tmpA, tmpB, up);
        normalize(tmpA);
        crossProduct(tmpC, tmpA, tmpB);
        matrix[0] = -tmpB[0];
        matrix[1] = tmpA[0];
        matrix[2] = tmpC[0];
        matrix[3] = eye[0];
        matrix[4] = -tmpB[1];
        matrix[5] = tmpA[1];
        matrix[6] = tmpC[1];
        matrix[7] = eye[1];
        matrix[8] = -tmpB[2];
        matrix[9] = tmpA[2];
        matrix[10] = tmpC[2];
        matrix[11] = eye[2];
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    /**
     * Here the up direction is upPoint−eye and no input is modified. There are no zero-length
     * guards, so target and upPoint must differ from eye and must not lie on one line through it.
     */
    public static void buildLookAtMatrixAlt(float[] matrix, float[] eye, float[] target, float[] upPoint) {
        subtractVectors(tmpB, target, eye);
        subtractVectors(tmpC, upPoint, eye);
        normalizeUnchecked(tmpC);
        normalizeUnchecked(tmpB);
        crossProduct(tmpA, tmpB, tmpC);
        normalizeUnchecked(tmpA);
        crossProduct(tmpC, tmpA, tmpB);
        matrix[0] = -tmpB[0];
        matrix[1] = tmpA[0];
        matrix[2] = tmpC[0];
        matrix[3] = eye[0];
        matrix[4] = -tmpB[1];
        matrix[5] = tmpA[1];
        matrix[6] = tmpC[1];
        matrix[7] = eye[1];
        matrix[8] = -tmpB[2];
        matrix[9] = tmpA[2];
        matrix[10] = tmpC[2];
        matrix[11] = eye[2];
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    public static void addScaledVector(float[] target, float[] addend, float scale) {
        target[0] += addend[0] * scale;
        target[1] += addend[1] * scale;
        target[2] += addend[2] * scale;
    }

    public static int nextRandomIndex(int bound) {
        // The unsigned shift clears the sign bit, so the result lies in [0, bound); bound must be
        // positive.
        return (random.nextInt() >>> 1) % bound;
    }

    public static int nextRandomSigned(int bound) {
        // The signed shift keeps the sign, so the result lies in (−bound, bound); e.g. 700 gives
        // −699..699.
        return (random.nextInt() >> 1) % bound;
    }

    public static float randomBlend(float from, float to) {
        // The low 12 bits give a weight from 0 to 1 in 4096 steps; 0 returns from, 4095 returns
        // to.
        float weight = (random.nextInt() & 4095) / 4095.0F;
        return (1.0F - weight) * from + weight * to;
    }

    public static DataInputStream openResourceStream(String path) {
        try {
            // Returns null when opening throws.
            return new DataInputStream((new Object()).getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On failure the error is printed and models keeps its previous value.
     */
    public static void loadModels(String path) {
        try {
            models = ModelLoader.loadModelPack(path);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void unloadModels() {
        models = null;
        // Drops the references and asks the collector to run.
        System.gc();
    }

    public static FigureRenderer getModel(int number) {
        // number is 1-based: 1 returns models[0], and any number above models.length returns null.
        // loadModels must have succeeded first.
        if (models.length - 1 < number - 1) {
            return null;
        } else {
            return models[number - 1];
        }
    }

    public static float getCosDegrees(int degrees) {
        // cos(d) = sin(d + 90).
        return getSinDegrees(degrees + 90);
    }

    public static float getSinDegrees(int degrees) {
        // Java's % keeps the sign, so negatives wrap by adding 360: −30 gives 330 and 725 gives 5.
        int index = degrees % 360;
        return sinDegTable[index < 0 ? 360 + index : index];
    }
}
