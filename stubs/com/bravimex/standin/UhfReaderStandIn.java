/*
 * Stands in for the UHF RFID reader module (a device, not rebuilt), at the other end of the
 * Bluetooth socket under Robolectric. It reads the frames that Comm sends and answers them as
 * ../shared/reader-protocol.md gives them: FF escapes both ways, a one- or two-byte LEN, and in CRC
 * mode (CMD with 0x80) a CRC it checks on the request and puts on each reply; a request whose LEN
 * is not the index of its last byte before 55 gets no answer. Every answer comes from what the
 * request carried and what this reader holds, the tags in its field among it.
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

    /** The tags in the reader's field, given by the run or test; single-tag commands act on the first. */
    public final List<Tag> field = new ArrayList<>();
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
        if ((at == 3 ? ((f[1] & 0x7F) << 7) + f[2] : f[1]) != f.length - 2) return;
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
            case 0x10:
            case 0x11:
            case 0x18: {
                List<byte[]> out = cmd == 0x18 ? new ArrayList<>() : one(1);
                for (Tag tag : field) out.add(cat(0, tag.uii()));
                return out.isEmpty() ? one(0x80) : out;
            }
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
                try {
                    return tagReplies(cmd, new Req(p, 0));
                } catch (TagError e) {
                    if (e.code < 0) return one(0x80);
                    return one(0x81, e.code, cmd == 0x19 || cmd == 0x25 ? new byte[1] : new byte[0],
                            cmd == 0x25 ? field.get(0).uii() : new byte[0]);
                }
        }
    }

    private List<byte[]> tagReplies(int cmd, Req r) throws TagError {
        byte[] pwd = r.bytes(4);
        Tag tag;
        switch (cmd) {
            case 0x16:
                r.bytes(3);
                byUii(r).locked = true;
                return one(0);
            case 0x23:
                first().locked = true;
                return one(0, first().uii());
            case 0x17:
                kill(byUii(r), pwd);
                return one(0);
            case 0x24:
                tag = first();
                kill(tag, pwd);
                return one(0, tag.uii());
        }
        int bank = r.u8();
        int ptr = r.ptr();
        int count = r.u8();
        byte[] data;
        switch (cmd) {
            case 0x13:
                data = read(byUii(r), bank, ptr, count);
                return count == 0 ? one(0, length(data), data) : one(0, data);
            case 0x14:
            case 0x19:
                data = r.bytes(count * 2);
                write(byUii(r), pwd, bank, ptr, data);
                return one(0);
            case 0x15:
                write(byUii(r), pwd, bank, ptr, new byte[count * 2]);
                return one(0);
            case 0x20:
                tag = first();
                data = read(tag, bank, ptr, count);
                return count == 0 ? one(0, length(data), data, tag.uii()) : one(0, data, tag.uii());
            case 0x21:
            case 0x25:
                tag = first();
                write(tag, pwd, bank, ptr, r.bytes(count * 2));
                return one(0, tag.uii());
            case 0x22:
                tag = first();
                write(tag, pwd, bank, ptr, new byte[count * 2]);
                return one(0, tag.uii());
            case 0x26: {
                int option = r.u8() & 1;
                List<byte[]> out = one(1);
                for (Tag each : field) {
                    try {
                        data = read(each, bank, ptr, count);
                        byte[] second = new byte[0];
                        if (option == 1) {
                            Req q = new Req(r.p, r.at);
                            second = read(each, q.u8(), q.ptr(), q.u8());
                            second = cat(length(second), second);
                        }
                        out.add(cat(option, length(data), data, second, each.uii()));
                    } catch (TagError e) {
                        // a tag that lacks the range sends no frame
                    }
                }
                return out;
            }
            default:
                return one(0x80);
        }
    }

    private Tag byUii(Req r) throws TagError {
        byte[] uii = r.bytes(uiiLength(r.p, r.at));
        for (Tag tag : field) {
            if (Arrays.equals(tag.uii(), uii)) return tag;
        }
        throw new TagError(-1);
    }

    private Tag first() throws TagError {
        if (field.isEmpty()) throw new TagError(-1);
        return field.get(0);
    }

    private static byte[] read(Tag tag, int bank, int ptr, int count) throws TagError {
        byte[] memory = tag.banks[bank];
        int to = count == 0 ? memory.length : (ptr + count) * 2;
        if (ptr * 2 > memory.length || to > memory.length) throw new TagError(0x03);
        return Arrays.copyOfRange(memory, ptr * 2, to);
    }

    private static void write(Tag tag, byte[] pwd, int bank, int ptr, byte[] data) throws TagError {
        if (tag.locked && !Arrays.equals(pwd, Arrays.copyOfRange(tag.banks[0], 4, 8))) throw new TagError(0x04);
        byte[] memory = tag.banks[bank];
        if (ptr * 2 + data.length > memory.length) throw new TagError(0x03);
        System.arraycopy(data, 0, memory, ptr * 2, data.length);
    }

    private void kill(Tag tag, byte[] pwd) throws TagError {
        if (Arrays.equals(pwd, new byte[4]) || !Arrays.equals(pwd, Arrays.copyOfRange(tag.banks[0], 0, 4))) {
            throw new TagError(0x00);
        }
        field.remove(tag);
    }

    private static byte[] length(byte[] data) {
        return new byte[]{(byte) (data.length >> 8), (byte) data.length};
    }

    /** A UII's length in bytes, from its PC word. */
    private static int uiiLength(byte[] b, int at) {
        return (((b[at] & 0xFF) >> 3) + 1) * 2;
    }

    /** A tag: banks 0 reserved (kill and access password), 1 EPC (CRC, PC, EPC), 2 TID, 3 USER. */
    public static final class Tag {
        public final byte[][] banks;
        private boolean locked;

        public Tag(byte[] reserved, byte[] epc, byte[] tid, byte[] user) {
            banks = new byte[][]{reserved, epc, tid, user};
        }

        /** The EPC bank from byte 2: the PC word and as much EPC as the PC gives. */
        public byte[] uii() {
            return Arrays.copyOfRange(banks[1], 2, 2 + uiiLength(banks[1], 2));
        }
    }

    /** A tag command that fails: code -1 for no such tag (status 80), else the tag's error code. */
    private static final class TagError extends Exception {
        final int code;

        TagError(int code) {
            this.code = code;
        }
    }

    /** Reads a request's fields in turn. */
    private static final class Req {
        final byte[] p;
        int at;

        Req(byte[] p, int at) {
            this.p = p;
            this.at = at;
        }

        int u8() {
            return p[at++] & 0xFF;
        }

        /** A word pointer: one byte, or two when the first has bit 0x80. */
        int ptr() {
            int b = u8();
            return b < 0x80 ? b : (b & 0x7F) << 7 | u8();
        }

        byte[] bytes(int n) {
            at += n;
            return Arrays.copyOfRange(p, at - n, at);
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
