/*
 * Stand-in for the real M25 wheel device: the device is not rebuilt. This plain stand-in was
 * written from the app's protocol classes (communication/M25DatagramPacket, AESPacket,
 * M25CommunicationProtocol, M25StateMachine, M25SendPacketGenerator, M25ReceivedPacketHandler,
 * parameters/Memory*Helper, M25DataDictionary, firmwareupdate/M25FirmwareUpdateHelper) for the
 * tests and the start command. It has its own framing, CRC and AES code and answers each request
 * of the app with one reply from a small state of its own. It uses no Android classes.
 */
package de.synevia.emotion_m25.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One wheel. Frames as the app builds them:
 * plain {@code EF len(2) tel src dst svc param data crc(2)} with k (XOR of the MAC's last two
 * bytes) added to tel..data, or AES {@code EF len(2) ECB(iv) CBC(iv, 01 tel src dst svc param data) crc(2)};
 * len = total length - 1, CRC16 Modbus over everything before it, low byte first; every EF after
 * the first byte doubled. Replies: src = {@link #wheelId}, dst 05, same telegram id; ACK = param FF
 * data 00, NACK = param FF data code, a read (param p) is answered with param p+1, big-endian values.
 * Settings are public fields: a test may read or set them at any time.
 */
public class StandInWheel {

    /** Wire order of the app's MountingSide (ordinal is sent). */
    public enum Side { UNKNOWN, RIGHT, LEFT }

    /** Block sizes from the app's assets/m25_data_dict_sw16.json: id -> {size, element size or 0}. */
    static final Map<Integer, int[]> BLOCKS = new HashMap<>();
    static {
        BLOCKS.put(6, new int[]{12, 0});       // serial number, 12 ASCII bytes
        BLOCKS.put(48, new int[]{1, 0});       // update-allowed flag
        BLOCKS.put(77, new int[]{2, 0});       // error memory pointer, u16 LE
        BLOCKS.put(80, new int[]{6, 0});       // app info (demo date yyMMdd)
        for (int b = 132; b <= 138; b++) BLOCKS.put(b, new int[]{32768, 0}); // firmware sectors H..B
        BLOCKS.put(139, new int[]{256000, 256}); // error records, 1000 x 256 bytes
        BLOCKS.put(145, new int[]{1, 0});      // DuoDrive flag
    }
    public static final int ERROR_RECORDS = 1000;
    private static final int MAX_CHUNK = 256;

    public final String mac;
    public final Side side;
    /** Source id of the replies (app accepts 1..15): 2 left, 3 right, 1 unknown side. */
    public final int wheelId;
    private final byte[] aesKey;
    private final byte lightKey;
    private final SecureRandom random = new SecureRandom();

    // ---- state (public: tests read and set it) ----
    public volatile char swType = 'V';
    public volatile int swMajor = 3, swMinor = 2, swPatch = 0;
    /** Version taken over at the software reset (01/B0) after a complete transfer (flag block 48 = 01); null keeps the version. */
    public volatile int[] versionAfterUpdate;
    public volatile int hwVersion = 2;
    public volatile int testPeriodState;      // 0 not started, 1 active, 2 elapsed, 3 error
    public volatile int systemMode = 1;       // 0 off, 1 on, 2 standby, 3 flight, 4 prod test
    public volatile int driveMode;            // bit0 auto hold, bit1 cruise, bit2 remote
    public volatile int driveProfile;         // 0 customized, 1 standard, ... 5
    /** Profile parameters per assist level as on the wire: torque, speed(2), pFactor(2), bias, speedFactor, rotThres, slopeInc, slopeDec. */
    public final byte[][] profileParams = new byte[3][];
    public volatile int assistLevel;
    public volatile int buzzerOn, buzzerVolume, leds, autoOffTime;
    public volatile int mountingSide;
    /** DuoDrive parameters: mounting side, speed sensibility, steering dynamic. */
    public volatile byte[] duoDriveParams;
    public volatile int lastError;
    public volatile int soc = 80;
    public volatile boolean charging;
    /** Discharge target SOC, 100 = not discharging. Each discharge-state read lowers soc by 1 until the target. */
    public volatile int dischargeTarget = 100;
    public volatile int speed, pushRim, distanceCm, pushCounter; // live data: mm/s, raw, cm, count
    public volatile int remoteSpeed;
    public volatile byte[] ecsKey, cuKey;
    public volatile int pairingState;         // 0 none, 1 in progress, 2 confirmed, 3 timeout
    public volatile int factoryResetState;    // 0 none, 1 running, 2 finished, 3 failed
    /** true: a factory reset (01/A0) is accepted but fails: settings kept, state 3 reported. */
    public volatile boolean factoryResetFails;
    /** false: requests are read but not answered (a lost radio link that stays open). */
    public volatile boolean answering = true;
    /** false: connect() fails with an IOException (wheel off / out of range). */
    public volatile boolean reachable = true;
    /** Every request received, as "SS/PP data" in hex, e.g. "01/40 01". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final Map<Integer, byte[]> memory = new HashMap<>();
    private final Map<Integer, Integer> nacks = new ConcurrentHashMap<>();
    private long clockOffsetMs;
    private boolean buttonPressed;
    private int pairingPolls;
    private int readBlock = -1, readPos, readEnd, writeBlock = -1, writePos;
    private Link link;
    private volatile Consumer<StandInWheel> onLinkDropped;

    public StandInWheel(String mac, Side side) { this(mac, null, side); }

    public StandInWheel(String mac, byte[] aesKey, Side side) {
        if (aesKey != null && aesKey.length != 16) throw new IllegalArgumentException("AES key must be 16 bytes");
        this.mac = mac.toUpperCase();
        this.side = side;
        this.aesKey = aesKey == null ? null : aesKey.clone();
        String hex = this.mac.replace(":", "");
        this.lightKey = (byte) (Integer.parseInt(hex.substring(hex.length() - 4, hex.length() - 2), 16)
                ^ Integer.parseInt(hex.substring(hex.length() - 2), 16));
        this.wheelId = side == Side.LEFT ? 2 : side == Side.RIGHT ? 3 : 1;
        mountingSide = side.ordinal();
        defaults();
        setSerial("M25" + side.name().charAt(0) + hex.substring(hex.length() - 8));
        mem(48)[0] = 1;
        mem(77)[0] = 0; mem(77)[1] = 0;
        mem(145)[0] = 0;
    }

    /** Settings a factory reset restores. */
    private synchronized void defaults() {
        driveMode = 0; driveProfile = 1; assistLevel = 0;
        buzzerOn = 1; buzzerVolume = 1; leds = 3; autoOffTime = 3600;
        profileParams[0] = params(45, 1111, 5, 20, 11, 2, 28, 56);   // the app's STANDARD profile
        profileParams[1] = params(75, 1667, 5, 20, 11, 2, 42, 42);
        profileParams[2] = params(45, 833, 5, 20, 11, 2, 28, 56);
        duoDriveParams = new byte[]{(byte) mountingSide, 5, 2};
        ecsKey = null; cuKey = null;
    }

    private static byte[] params(int torque, int maxSpeed, int pFactor, int bias, int speedFactor, int rot, int inc, int dec) {
        return bytes(torque, maxSpeed >> 8, maxSpeed, pFactor >> 8, pFactor, bias, speedFactor, rot, inc, dec);
    }

    // ---- test hooks ----

    /** The pairing button on the wheel: a pairing in progress (01/C0 received) is confirmed at a later 01/C1 poll. */
    public synchronized void pressButton() { buttonPressed = true; }

    /** Answer every request svc/param with NACK code (e.g. 0x82, 0x85, 0x86, 0x87, 0x88) until cleared. */
    public void nack(int svc, int param, int code) { nacks.put(svc << 8 | param, code); }

    public void clearNack(int svc, int param) { nacks.remove(svc << 8 | param); }

    public synchronized void setSoftwareVersion(int major, int minor, int patch) { swMajor = major; swMinor = minor; swPatch = patch; }

    /** Serial number (memory block 6), padded or cut to 12 ASCII characters. */
    public synchronized void setSerial(String serial) {
        byte[] s = String.format("%-12.12s", serial).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, mem(6), 0, 12);
    }

    public synchronized String getSerial() { return new String(mem(6), java.nio.charset.StandardCharsets.US_ASCII); }

    /** DuoDrive flag (memory block 145). */
    public synchronized void setDuoDrive(boolean duo) { mem(145)[0] = (byte) (duo ? 1 : 0); }

    public synchronized boolean isDuoDrive() { return mem(145)[0] > 0; }

    /** Writes one error record at the error memory pointer (block 77) and advances it. */
    public synchronized void addErrorRecord(int code, int year, int month, int day, int hour, int minute) {
        int ptr = errorPointer();
        byte[] rec = bytes(code, year, year >> 8, month, day, hour, minute);
        System.arraycopy(rec, 0, mem(139), ptr * 256, rec.length);
        ptr = (ptr + 1) % ERROR_RECORDS;
        mem(77)[0] = (byte) ptr;
        mem(77)[1] = (byte) (ptr >> 8);
    }

    public synchronized int errorPointer() { return (mem(77)[0] & 0xFF) | (mem(77)[1] & 0xFF) << 8; }

    /** A copy of a memory block (as written by the app or set by the stand-in). */
    public synchronized byte[] getMemory(int blockId) { return mem(blockId).clone(); }

    public synchronized LocalDateTime clock() { return LocalDateTime.now().plus(Duration.ofMillis(clockOffsetMs)); }

    /** Called (on the wheel's thread) when the wheel drops the link itself: software reset or {@link #dropLink()}. */
    public void setOnLinkDropped(Consumer<StandInWheel> listener) { onLinkDropped = listener; }

    // ---- link ----

    /** Opens a new link (the previous one, if any, is closed): a wheel serves one link at a time. */
    public synchronized Link connect() throws IOException {
        if (!reachable) throw new IOException("stand-in wheel " + mac + " not reachable");
        if (link != null) link.close();
        resetting = false;
        link = new Link();
        return link;
    }

    public synchronized boolean isConnected() { return link != null && !link.closed(); }

    /** What the app reads (opens a link if none is open). */
    public InputStream getInputStream() throws IOException { return current().appIn; }

    /** What the app writes (opens a link if none is open). */
    public OutputStream getOutputStream() throws IOException { return current().appOut; }

    private synchronized Link current() throws IOException { return isConnected() ? link : connect(); }

    /** The wheel drops the link: the app's reads end, its writes fail. */
    public void dropLink() {
        Link l;
        synchronized (this) { l = link; }
        if (l == null || l.closed()) return;
        l.drop();
        Consumer<StandInWheel> listener = onLinkDropped;
        if (listener != null) listener.accept(this);
    }

    /** One link: two byte pipes and the wheel's worker thread. */
    public final class Link {
        private final Pipe toWheel = new Pipe(), toApp = new Pipe();
        public final InputStream appIn = toApp.in(this);
        public final OutputStream appOut = toWheel.out(this);

        Link() {
            Thread t = new Thread(this::serve, "StandInWheel " + mac);
            t.setDaemon(true);
            t.start();
        }

        /** Closed by the app's side: nothing more is read or written. */
        public void close() { toWheel.close(); toApp.close(); }

        /** Dropped by the wheel: the app can still read what was sent before, then its reads end. */
        void drop() { toWheel.close(); toApp.end(); }

        public boolean closed() { return toWheel.closed; }

        private void serve() {
            try {
                byte[] f;
                while ((f = readFrame(toWheel)) != null) {
                    byte[] reply = handleFrame(f);
                    if (reply != null) toApp.write(reply, 0, reply.length);
                    if (resetPending) { resetPending = false; afterReset(); }
                }
            } catch (IOException ignored) {
                // link closed
            }
        }
    }

    private volatile boolean resetPending;
    /** Between the reply to 01/B0 and the next link: a rebooting wheel answers nothing more. */
    private volatile boolean resetting;

    /**
     * After the reply to 01/B0: take over a pending version when the transfer completed, then drop
     * the link {@link #RESET_LINK_DROP_MS} later, as a phone notices a rebooting wheel's link loss
     * only after a while (a drop at once would cut the app off before it sends 01/B0 to the other wheel).
     */
    private void afterReset() {
        resetting = true;
        synchronized (this) {
            int[] v = versionAfterUpdate;
            if (v != null && mem(48)[0] == 1) { setSoftwareVersion(v[0], v[1], v[2]); versionAfterUpdate = null; }
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(RESET_LINK_DROP_MS);
            } catch (InterruptedException e) {
                return;
            }
            dropLink();
        }, "StandInWheel reset " + mac);
        t.setDaemon(true);
        t.start();
    }

    public static final long RESET_LINK_DROP_MS = 500;

    /**
     * Flight mode: once the app has read the mode back, the wheel switches its radio off (link
     * dropped, {@link #reachable} false) a moment later, so that both wheels report it first.
     * A test switches it on again with {@code systemMode = 1; reachable = true}.
     */
    private void radioOffSoon() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(FLIGHT_MODE_RADIO_OFF_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (systemMode == 3) {
                reachable = false;
                dropLink();
            }
        }, "StandInWheel radio off " + mac);
        t.setDaemon(true);
        t.start();
    }

    public static final long FLIGHT_MODE_RADIO_OFF_MS = 500;

    /** Reads one frame, undoing the EF doubling; a lone EF starts a new frame. Null at end of stream. */
    static byte[] readFrame(Pipe in) throws IOException {
        int b;
        do {
            if ((b = in.read()) < 0) return null;
        } while (b != 0xEF);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xEF);
        while (true) {
            if (f.size() >= 3) {
                byte[] a = f.toByteArray();
                int total = ((a[1] & 0xFF) << 8 | (a[2] & 0xFF)) + 1;
                if (total < 10 || total > 4096) { f.reset(); return readFrame(in); }
                if (a.length >= total) return a;
            }
            if ((b = in.read()) < 0) return null;
            if (b == 0xEF) {
                int b2 = in.read();
                if (b2 < 0) return null;
                if (b2 != 0xEF) { f.reset(); f.write(0xEF); b = b2; }
            }
            f.write(b);
        }
    }

    /** Decodes one unescaped frame and returns the escaped reply, or null when nothing is answered. */
    synchronized byte[] handleFrame(byte[] raw) {
        int n = raw.length;
        int crc = crc16(raw, n - 2);
        if ((raw[n - 2] & 0xFF) != (crc & 0xFF) || (raw[n - 1] & 0xFF) != (crc >> 8)) { log.add("bad CRC"); return null; }
        byte[] msg; // tel src dst svc param data
        if (aesKey == null) {
            msg = Arrays.copyOfRange(raw, 3, n - 2);
            for (int i = 0; i < msg.length; i++) msg[i] -= lightKey;
        } else {
            if (n - 5 < 32 || (n - 5) % 16 != 0) return null; // a plain frame: ignored
            try {
                byte[] iv = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", null, Arrays.copyOfRange(raw, 3, 19));
                byte[] p = aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", iv, Arrays.copyOfRange(raw, 19, n - 2));
                if (p.length < 6 || p[0] != 1) return null;
                msg = Arrays.copyOfRange(p, 1, p.length);
            } catch (Exception e) {
                return null; // not ours / plain frame
            }
        }
        if (msg.length < 5 || msg[1] != 5) return null;
        int svc = msg[3] & 0xFF, param = msg[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(msg, 5, msg.length);
        log.add(String.format("%02X/%02X %s", svc, param, hex(data)).trim());
        if (!answering || resetting) return null;
        Integer code = nacks.get(svc << 8 | param);
        byte[] r = code != null ? bytes(0xFF, code) : answer(svc, param, data);
        resetPending = code == null && svc == 0x01 && param == 0xB0;
        if (code == null && svc == 0x01 && param == 0x11 && systemMode == 3) radioOffSoon();
        return encode(msg[0], svc, r);
    }

    private static final byte[] ACK = bytes(0xFF, 0x00);

    private static byte[] nackOf(int code) { return bytes(0xFF, code); }

    /** Reply param followed by its data. */
    private byte[] answer(int svc, int p, byte[] d) {
        switch (svc << 8 | p) {
            case 0x0010: return ACK;                                           // announce disconnect
            case 0x0110: systemMode = u8(d, 0); return ACK;                    // system mode (3 = flight)
            case 0x0111: return bytes(0x12, systemMode);
            case 0x0120: driveMode = u8(d, 0); return ACK;
            case 0x0121: return bytes(0x22, driveMode);
            case 0x0130: remoteSpeed = (short) u16(d, 0); return ACK;           // remote / cruise speed
            case 0x0140: assistLevel = u8(d, 0); return ACK;
            case 0x0141: return bytes(0x42, assistLevel);
            case 0x0150: {                                                     // profile params: level + 10 bytes
                int lvl = u8(d, 0);
                if (lvl > 2) return nackOf(0x87);
                profileParams[lvl] = Arrays.copyOf(Arrays.copyOfRange(d, Math.min(1, d.length), d.length), 10);
                return ACK;
            }
            case 0x0151: {
                int lvl = u8(d, 0);
                return lvl > 2 ? nackOf(0x87) : concat(bytes(0x52), profileParams[lvl]);
            }
            case 0x0160: driveProfile = u8(d, 0); return ACK;
            case 0x0161: return bytes(0x62, driveProfile);
            case 0x0170: mountingSide = u8(d, 0); return ACK;
            case 0x0171: return bytes(0x72, mountingSide);
            case 0x0180: autoOffTime = u16(d, 0); return ACK;
            case 0x0181: return bytes(0x82, autoOffTime >> 8, autoOffTime);
            case 0x0191: return bytes(0x92, speed >> 8, speed);
            case 0x01A0:                                                       // factory reset
                if (factoryResetFails) { factoryResetState = 3; return ACK; }
                defaults(); factoryResetState = 1; return ACK;
            case 0x01A1: { int s = factoryResetState; if (s == 1) factoryResetState = 2; return bytes(0xA2, s); }
            case 0x01B0: return ACK;                                           // software reset: link dropped after the reply
            case 0x01C0: pairingState = 1; pairingPolls = 0; return ACK;       // start pairing
            case 0x01C1:
                if (pairingState == 1 && buttonPressed && pairingPolls > 0) { pairingState = 2; buttonPressed = false; }
                pairingPolls++;
                return bytes(0xC2, pairingState);
            case 0x01D1:                                                       // live data, 13 bytes
                return bytes(0xD2, driveMode, pushRim, speed >> 8, speed, soc, distanceCm >> 24, distanceCm >> 16,
                        distanceCm >> 8, distanceCm, pushCounter >> 8, pushCounter, lastError, assistLevel);
            case 0x01F0: duoDriveParams = Arrays.copyOf(d, 3); return ACK;
            case 0x01F1: return concat(bytes(0xF2), duoDriveParams);
            case 0x0210: buzzerVolume = u8(d, 0); return ACK;
            case 0x0211: return bytes(0x12, buzzerVolume);
            case 0x0220: buzzerOn = u8(d, 0); return ACK;
            case 0x0221: return bytes(0x22, buzzerOn);
            case 0x0310: leds = u8(d, 0); return ACK;
            case 0x0311: return bytes(0x12, leds);
            case 0x0811: return bytes(0x12, soc);
            case 0x0820: dischargeTarget = u8(d, 0); return ACK;               // discharge to target SOC
            case 0x0821: {
                if (dischargeTarget < 100 && soc > dischargeTarget && !charging) soc--;
                if (dischargeTarget >= 100 || soc <= dischargeTarget || charging) dischargeTarget = 100;
                int remaining = dischargeTarget < 100 ? (soc - dischargeTarget) * 60 : 0;
                return bytes(0x22, soc, dischargeTarget, remaining >> 8, remaining);
            }
            case 0x0823: dischargeTarget = 100; return ACK;
            case 0x0871: return bytes(0x72, 0, charging ? 1 : 0);              // BMS: charging flag in the 2nd byte
            case 0x0910: {                                                     // read preparation: block, index
                int[] def = BLOCKS.get(u16(d, 0));
                if (def == null) return nackOf(0x87);
                int idx = u16(d, 2);
                if (def[1] > 0) {
                    if (idx >= def[0] / def[1]) return nackOf(0x87);
                    readPos = idx * def[1];
                    readEnd = readPos + def[1];
                } else {
                    readPos = 0;
                    readEnd = def[0];
                }
                readBlock = u16(d, 0);
                return ACK;
            }
            case 0x0911: {                                                     // next chunk
                if (readBlock < 0) return nackOf(0x88);
                int len = Math.min(MAX_CHUNK, readEnd - readPos);
                byte[] chunk = Arrays.copyOfRange(mem(readBlock), readPos, readPos + len);
                readPos += len;
                if (readPos >= readEnd) readBlock = -1;
                return concat(bytes(0x12), chunk);
            }
            case 0x0920:                                                       // write preparation: block
                if (!BLOCKS.containsKey(u16(d, 0))) return nackOf(0x87);
                writeBlock = u16(d, 0);
                writePos = 0;
                return ACK;
            case 0x0924: {                                                     // write chunk (<= 256 bytes)
                if (writeBlock < 0) return nackOf(0x85);
                byte[] m = mem(writeBlock);
                if (writePos + d.length > m.length) return nackOf(0x88);
                System.arraycopy(d, 0, m, writePos, d.length);
                writePos += d.length;
                return ACK;
            }
            case 0x0930:                                                       // erase block
                if (!BLOCKS.containsKey(u16(d, 0))) return nackOf(0x87);
                Arrays.fill(mem(u16(d, 0)), (byte) 0xFF);
                return ACK;
            case 0x0A21: return bytes(0x22, swType, swMajor, swMinor, swPatch);
            case 0x0A41: return bytes(0x42, hwVersion);
            case 0x0C20: testPeriodState = u8(d, 0); return ACK;
            case 0x0C21: return bytes(0x22, testPeriodState);
            case 0x0E10:                                                       // clock: year BE, month, day, hour, minute
                try {
                    LocalDateTime t = LocalDateTime.of(u16(d, 0), u8(d, 2), u8(d, 3), u8(d, 4), u8(d, 5));
                    clockOffsetMs = Duration.between(LocalDateTime.now(), t).toMillis();
                    return ACK;
                } catch (RuntimeException e) {
                    return nackOf(0x87);
                }
            case 0x0E11: {
                LocalDateTime t = clock();
                return bytes(0x12, t.getYear() >> 8, t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
            }
            case 0x1410: if (lastError == 0x3F) lastError = 0; return ACK;     // reset remote error
            case 0x1810: {                                                     // accessory key: page, key
                byte[] key = Arrays.copyOfRange(d, Math.min(1, d.length), d.length);
                if (u8(d, 0) == 0) ecsKey = key; else cuKey = key;
                return ACK;
            }
            case 0x7F11: return bytes(0x12, lastError);
            default: return nackOf(0x82);
        }
    }

    /** Builds the reply frame (plain with light key, or AES) and doubles every EF after the first byte. */
    private byte[] encode(byte tel, int svc, byte[] paramAndData) {
        byte[] inner = concat(bytes(tel, wheelId, 5, svc), paramAndData);
        byte[] f;
        if (aesKey == null) {
            f = new byte[3 + inner.length + 2];
            for (int i = 0; i < inner.length; i++) f[3 + i] = (byte) (inner[i] + lightKey);
        } else {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            try {
                byte[] ivEnc = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", null, iv);
                byte[] enc = aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", iv, concat(bytes(1), inner));
                f = concat(concat(new byte[3], ivEnc), concat(enc, new byte[2]));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        f[0] = (byte) 0xEF;
        f[1] = (byte) ((f.length - 1) >> 8);
        f[2] = (byte) (f.length - 1);
        int crc = crc16(f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return escape(f);
    }

    static byte[] escape(byte[] f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            if (i > 0 && f[i] == (byte) 0xEF) o.write(0xEF);
            o.write(f[i]);
        }
        return o.toByteArray();
    }

    /** CRC16 Modbus (init FFFF, reflected polynomial A001) over the first len bytes. */
    static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private byte[] aes(int mode, String transformation, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
        if (iv == null) c.init(mode, key); else c.init(mode, key, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private byte[] mem(int blockId) {
        return memory.computeIfAbsent(blockId, b -> {
            int[] def = BLOCKS.get(b);
            if (def == null) throw new IllegalArgumentException("no memory block " + b);
            byte[] m = new byte[def[0]];
            Arrays.fill(m, (byte) 0xFF);
            return m;
        });
    }

    private static int u8(byte[] d, int i) { return i < d.length ? d[i] & 0xFF : 0; }

    private static int u16(byte[] d, int i) { return u8(d, i) << 8 | u8(d, i + 1); }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    @Override
    public String toString() { return "StandInWheel " + mac + " " + side; }

    /**
     * A growing byte buffer between two threads. close(): reads return -1, available() and writes
     * throw IOException, as on a closed Bluetooth socket; end(): the writer is gone, what was
     * written can still be read, then the same as close().
     */
    static final class Pipe {
        private byte[] buf = new byte[1024];
        private int head, tail;
        volatile boolean closed, ended;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed || ended) throw new IOException("link closed");
            if (tail + len > buf.length) {
                System.arraycopy(buf, head, buf, 0, tail - head);
                tail -= head;
                head = 0;
                if (tail + len > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, tail + len));
            }
            System.arraycopy(b, off, buf, tail, len);
            tail += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            try {
                while (head == tail && !closed && !ended) wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
            if (closed || head == tail) return -1;
            int n = Math.min(len, tail - head);
            System.arraycopy(buf, head, b, off, n);
            head += n;
            return n;
        }

        int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        synchronized int available() throws IOException {
            if (closed || (ended && head == tail)) throw new IOException("link closed");
            return tail - head;
        }

        synchronized void close() { closed = true; notifyAll(); }

        synchronized void end() { ended = true; notifyAll(); }

        InputStream in(Link link) {
            return new InputStream() {
                @Override public int read() throws IOException { return Pipe.this.read(); }
                @Override public int read(byte[] b, int off, int len) throws IOException { return Pipe.this.read(b, off, len); }
                @Override public int available() throws IOException { return Pipe.this.available(); }
                @Override public void close() { if (link != null) link.close(); else Pipe.this.close(); }
            };
        }

        OutputStream out(Link link) {
            return new OutputStream() {
                @Override public void write(int b) throws IOException { Pipe.this.write(new byte[]{(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws IOException { Pipe.this.write(b, off, len); }
                @Override public void close() { if (link != null) link.close(); else Pipe.this.close(); }
            };
        }

        /** A stream pair that is already closed (a socket that is not connected). */
        static Pipe closedPipe() { Pipe p = new Pipe(); p.close(); return p; }
    }
}
