/*
 * Stands in for the UHF RFID reader module (a device, not rebuilt), at the other end of the
 * Bluetooth socket under Robolectric. It reads the frames that Comm sends and answers them as
 * ../shared/reader-protocol.md gives them: FF escapes both ways, a one- or two-byte LEN, and in CRC
 * mode (CMD with 0x80) a CRC it checks on the request and puts on each reply. Every answer comes
 * from what the request carried and what this reader holds.
 */
package com.bravimex.standin;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class UhfReaderStandIn {

    /** The reader's own Bluetooth address: a setting, -Dreader.address. */
    public static String address = System.getProperty("reader.address", "00:15:83:00:00:01");

    public static final byte[] SERIAL = {0x20, 0x26, 0x12, 0x16, 0x00, 0x01};
    public static final byte[] VERSION = {0x01, 0x02, 0x03};
    public static final byte[] UID = {0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, 0x07, 0x18, 0x29, 0x3A, 0x4B};
    private static final byte[] POWER_ON = new byte[0x200];

    static {
        for (int i = 0; i < POWER_ON.length; i++) POWER_ON[i] = (byte) (i * 7);
    }

    /** The reader at that address; a test puts a new one here for a reader fresh from power-on. */
    public static UhfReaderStandIn reader = new UhfReaderStandIn();

    public byte paStatus = 0;
    private byte power = 20;
    private byte[] frequency = {0x01, 0x02, 0x03, 0x60, 0x10, 0x05, 0x00};
    private byte[] registers = POWER_ON.clone();
    private final TreeMap<Integer, byte[]> filters = new TreeMap<>();
    private final Random random = new Random();
    private byte[] rn32;
    private boolean rn32Confirmed;
    private int updateSize = -1;
    private int updateReceived;

    /** Answers the frames written to one socket, from its connect until its close. */
    void serve(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
        Thread link = new Thread(() -> {
            ByteArrayOutputStream frame = null;
            boolean mark = false;
            boolean opened = false;
            try {
                while (!opened || socket.isConnected()) {
                    opened |= socket.isConnected();
                    if (fromApp.available() == 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    int b = fromApp.read();
                    if (mark) {
                        frame.write(b);
                        mark = false;
                    } else if (b == 0xAA) {
                        frame = new ByteArrayOutputStream();
                        frame.write(b);
                    } else if (frame != null && b == 0xFF) {
                        mark = true;
                    } else if (frame != null) {
                        frame.write(b);
                        if (b == 0x55) {
                            answer(frame.toByteArray(), toApp);
                            frame = null;
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app's end of the link is gone
            }
        });
        link.setDaemon(true);
        link.start();
    }

    private void answer(byte[] f, OutputStream toApp) throws IOException {
        int at = (f[1] & 0x80) != 0 ? 3 : 2;
        int cmd = f[at] & 0xFF;
        boolean crc = (cmd & 0x80) != 0;
        int end = f.length - (crc ? 3 : 1);
        if (crc && !Arrays.equals(crc16(f, 1, end), Arrays.copyOfRange(f, end, end + 2))) {
            return;
        }
        for (byte[] reply : replies(cmd & 0x7F, Arrays.copyOfRange(f, at + 1, end))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int last = reply.length + (crc ? 4 : 2);
            if (last > 0x7F) {
                last++;
                body.write(0x80 | last >> 7);
                body.write(last & 0x7F);
            } else {
                body.write(last);
            }
            body.write(cmd);
            body.write(reply);
            if (crc) body.write(crc16(body.toByteArray(), 0, body.size()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0xAA);
            for (byte x : body.toByteArray()) {
                if (x == (byte) 0xAA || x == 0x55 || x == (byte) 0xFF) out.write(0xFF);
                out.write(x);
            }
            out.write(0x55);
            toApp.write(out.toByteArray());
        }
        toApp.flush();
    }

    /** The reply frames to one request, each from its status byte on. */
    private synchronized List<byte[]> replies(int cmd, byte[] p) {
        switch (cmd) {
            case 0x00:
                return one(0, paStatus);
            case 0x01:
                return one(0, power);
            case 0x02:
                power = p[1];
                return one(0);
            case 0x05:
                return one(0, frequency);
            case 0x06:
                frequency = Arrays.copyOf(p, 7);
                return one(0);
            case 0x07:
                return one(0, SERIAL, VERSION);
            case 0x0A:
                return one(0, UID);
            case 0x12:
            case 0x33:
            case 0x3B:
            case 0x50:
                return one(0);
            case 0x30:
            case 0x31: {
                int from = u16(p, 0);
                int count = u16(p, 2) == 0 ? registers.length - from : u16(p, 2);
                if (from + count > registers.length) return one(0x80);
                if (cmd == 0x30) return one(0, Arrays.copyOfRange(registers, from, from + count));
                System.arraycopy(p, 4, registers, from, count);
                return one(0);
            }
            case 0x32:
                registers = POWER_ON.clone();
                return one(0);
            case 0x38:
                filters.put(p[0] & 0xFF, p);
                return one(0);
            case 0x39:
                filters.remove(p[0] & 0xFF);
                return one(0);
            case 0x3A: {
                List<byte[]> out = one(1);
                Collection<byte[]> records = filters.subMap(p[0] & 0xFF, (p[0] & 0xFF) + (p[1] & 0xFF)).values();
                int left = records.size();
                for (byte[] record : records) out.add(cat(--left > 0 ? 1 : 0, record));
                return out;
            }
            case 0x53:
                rn32 = ByteBuffer.allocate(4).putInt(random.nextInt()).array();
                rn32Confirmed = false;
                updateSize = -1;
                updateReceived = 0;
                return one(0, rn32);
            case 0x54:
                rn32Confirmed = Arrays.equals(p, rn32);
                return one(rn32Confirmed ? 0 : 0x80);
            case 0x56:
                updateSize = ByteBuffer.wrap(p).getInt();
                return one(0);
            case 0x57:
                updateReceived += p.length - 2;
                return one(0);
            case 0x58:
                return one(rn32Confirmed && updateReceived == updateSize ? 0 : 0x80);
            default:
                return one(0x80);
        }
    }

    private static List<byte[]> one(Object... parts) {
        List<byte[]> frames = new ArrayList<>();
        frames.add(cat(parts));
        return frames;
    }

    /** Joins numbers (one byte each) and byte arrays. */
    private static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) out.writeBytes((byte[]) part);
            else out.write(((Number) part).intValue());
        }
        return out.toByteArray();
    }

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xFF) << 8 | p[at + 1] & 0xFF;
    }

    /** CRC-16 (polynomial 0x1021, preset 0xFFFF, inverted), high byte first. */
    static byte[] crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        crc = ~crc & 0xFFFF;
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
