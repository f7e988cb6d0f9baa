/*
 * Drives ModuleControl and Comm under Robolectric against the reader object held in
 * UhfReaderStandIn.reader, covering connecting, settings, registers, filters, sleep, firmware
 * update, raw frames and the low-level receive calls. Each test gets a new reader object and a
 * connection made in connect() and closed in disconnect(), so values written in one test do not
 * carry into the next. The last argument of most ModuleControl calls picks plain frames (0x00) or
 * frames with a CRC (0x01). Some state is static and shared: ModuleCommand.Srecord carries filter
 * records in and out, and Comm.FifoBuffer holds received bytes, which tests clear before feeding
 * frames by hand.
 */
package com.bravimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravimex.standin.UhfReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {

    /**
     * Passed as the CRC-mode argument; crcModeChecksBothWays and the loops over crc use 0x01 as
     * the other mode.
     */
    private static final byte NO_CRC = 0x00;
    private final ModuleControl module = new ModuleControl();
    /**
     * One-byte status output shared by the register, filter and update calls; listFilters keeps
     * reading while a read leaves 0x01 in it.
     */
    private final byte[] status = new byte[1];

    @Before
    public void connect() {
        // A new reader object for every test, so power, frequency, registers and filters start
        // from the reader's initial values.
        UhfReaderStandIn.reader = new UhfReaderStandIn();
        assertTrue(module.UhfReaderConnect(UhfReaderStandIn.address, new byte[1], NO_CRC));
    }

    @After
    public void disconnect() {
        module.UhfReaderDisconnect();
    }

    @Test
    public void connectsOnlyWhereAReaderAnswers() {
        byte[] power = new byte[1];
        assertTrue(module.UhfGetPower(power, NO_CRC));
        assertTrue(module.UhfReaderDisconnect());
        // Nothing answers as a reader at this address, so connecting fails; the module must still
        // connect afterwards to the reader's address and get answers from it.
        assertFalse(module.UhfReaderConnect("00:15:83:00:00:99", new byte[1], NO_CRC));
        assertTrue(module.UhfReaderConnect(UhfReaderStandIn.address, new byte[1], NO_CRC));
        assertTrue(module.UhfGetPower(power, NO_CRC));
    }

    @Test
    public void readsPaStatusVersionAndUid() {
        UhfReaderStandIn.reader.paStatus = 1;
        byte[] pa = new byte[1];
        assertTrue(module.UhfGetPaStatus(pa, NO_CRC));
        assertEquals(1, pa[0]);

        // Buffers are sized to what each call fills: 6 serial bytes, 3 version bytes and 12 UID
        // bytes.
        byte[] serial = new byte[6];
        byte[] version = new byte[3];
        assertTrue(module.UhfGetVersion(serial, version, NO_CRC));
        assertArrayEquals(UhfReaderStandIn.SERIAL, serial);
        assertArrayEquals(UhfReaderStandIn.VERSION, version);

        byte[] uid = new byte[12];
        assertTrue(module.UhfGetReaderUID(uid, NO_CRC));
        assertArrayEquals(UhfReaderStandIn.UID, uid);
    }

    @Test
    public void powerReadsBackWhatWasSet() {
        assertTrue(module.UhfSetPower((byte) 0, (byte) 27, NO_CRC));
        byte[] power = new byte[1];
        assertTrue(module.UhfGetPower(power, NO_CRC));
        assertEquals(27, power[0]);
    }

    @Test
    public void frequencyReadsBackWhatWasSet() {
        // The seven values go in as mode, base, two base-frequency bytes, channel count, spacing
        // and hopping, and must come back in that order from UhfGetFrequency.
        assertTrue(module.UhfSetFrequency((byte) 2, (byte) 1, new byte[]{0x03, 0x7A}, (byte) 20,
                (byte) 5, (byte) 1, NO_CRC));
        byte[] mode = new byte[1], base = new byte[1], baseFre = new byte[2], channels = new byte[1];
        byte[] spacing = new byte[1], hopping = new byte[1];
        assertTrue(module.UhfGetFrequency(mode, base, baseFre, channels, spacing, hopping, NO_CRC));
        assertArrayEquals(new byte[]{2, 1, 0x03, 0x7A, 20, 5, 1}, new byte[]{mode[0], base[0],
                baseFre[0], baseFre[1], channels[0], spacing[0], hopping[0]});
    }

    @Test
    public void registersReadBackAndResetToPowerOn() {
        // The 8 bytes at 0x120 before any write, kept to check at the end that reset brings them
        // back.
        byte[] powerOn = new byte[8];
        assertTrue(module.UhfGetRegister(0x120, 8, status, powerOn, NO_CRC));
        byte[] span = {0x55, (byte) 0xAA, (byte) 0xFF, 1, 2, 3, 4, 5};
        assertTrue(module.UhfSetRegister(0x120, 8, span, status, NO_CRC));
        byte[] got = new byte[8];
        assertTrue(module.UhfGetRegister(0x120, 8, status, got, NO_CRC));
        assertArrayEquals(span, got);

        // Even after the save, reset must restore the snapshot taken at the start rather than the
        // span saved here.
        assertTrue(module.UhfSaveRegister(NO_CRC));
        assertTrue(module.UhfResetRegister(NO_CRC));
        assertTrue(module.UhfGetRegister(0x120, 8, status, got, NO_CRC));
        assertArrayEquals(powerOn, got);
    }

    @Test
    public void registerSpansOver0x7FBytesReadBack() {
        // Runs once without and once with CRC; adding crc to each byte makes the two passes write
        // different data, so the second read-back cannot pass on what the first pass left.
        for (byte crc = 0; crc <= 1; crc++) {
            // 150 is above 0x7F; the values run from crc to 149 plus crc, so 0x55 turns up at
            // index 85 minus crc as well as at index 149, set below.
            byte[] span = new byte[150];
            for (int i = 0; i < span.length; i++) span[i] = (byte) (i + crc);
            span[149] = 0x55;
            assertTrue(module.UhfSetRegister(0x020, 150, span, status, crc));
            byte[] got = new byte[150];
            assertTrue(module.UhfGetRegister(0x020, 150, status, got, crc));
            assertArrayEquals(span, got);
        }

        byte[] last = {1, 2, 3, 4, 5, 6, 7, 8};
        assertTrue(module.UhfSetRegister(0x1F8, 8, last, status, NO_CRC));
        byte[] toEnd = new byte[0x80];
        // A length of 0 is expected to read up to 0x200, filling all 0x80 bytes of toEnd, so the 8
        // bytes written at 0x1F8 land at offset 0x1F8 - 0x180 = 0x78.
        assertTrue(module.UhfGetRegister(0x180, 0, status, toEnd, NO_CRC));
        assertArrayEquals(last, Arrays.copyOfRange(toEnd, 0x78, 0x80));
    }

    @Test
    public void registerWhoseReplyLenIsEscapedReadsBack() {
        byte[] span = new byte[209];
        // Values i*3 wrap past 255, so the span holds 0xFF (i = 85), 0xAA (i = 142) and 0x55 (i =
        // 199) among others.
        for (int i = 0; i < span.length; i++) span[i] = (byte) (i * 3);
        assertTrue(module.UhfSetRegister(0x000, 209, span, status, NO_CRC));
        byte[] got = new byte[209];
        assertTrue(module.UhfGetRegister(0x000, 209, status, got, NO_CRC));
        assertArrayEquals(span, got);
    }

    @Test
    public void filtersAreAddedListedSelectedAndDeleted() {
        addFilter(1, 0x20, new byte[]{0x30, 0x00});
        addFilter(2, 0x30, new byte[]{(byte) 0xE2, 0x00});

        assertEquals(Arrays.asList(1, 2), listFilters());
        assertTrue(module.UhfSelectFilterByIndex((byte) 2, (byte) 1, status, NO_CRC));
        // After the delete, the last record read by listFilters is filter 2, so Srecord holds the
        // pointer, mask and length it was added with.
        assertTrue(module.UhfDeleteFilterByIndex((byte) 1, status, NO_CRC));
        assertEquals(Arrays.asList(2), listFilters());
        assertEquals(0x30, ModuleCommand.Srecord.Ptr[0]);
        assertEquals((byte) 0xE2, ModuleCommand.Srecord.Mask[0]);
        assertEquals(0x0C, ModuleCommand.Srecord.Len);
    }

    /**
     * Sets up the static ModuleCommand.Srecord field by field and adds it, giving UhfAddFilter
     * null as its first argument.
     */
    private void addFilter(int index, int ptr, byte[] mask) {
        ModuleCommand.Srecord.Sindex = (byte) index;
        ModuleCommand.Srecord.Slen = 10;
        ModuleCommand.Srecord.Target = 0x04;
        ModuleCommand.Srecord.Action = 0x00;
        ModuleCommand.Srecord.Bank = 0x01;
        ModuleCommand.Srecord.Ptr = new byte[]{(byte) ptr, 0};
        ModuleCommand.Srecord.Len = 0x0C;
        // The mask is padded with zeros to 32 bytes.
        ModuleCommand.Srecord.Mask = Arrays.copyOf(mask, 32);
        ModuleCommand.Srecord.Trancate = 0x00;
        assertTrue(module.UhfAddFilter(null, status, NO_CRC));
    }

    private List<Integer> listFilters() {
        List<Integer> indexes = new ArrayList<>();
        assertTrue(module.UhfStartGetFilterByIndex((byte) 0, (byte) 8, status, NO_CRC));
        // A do-while, so at least one record is read; each read leaves its record in Srecord,
        // whose Sindex is collected, and the loop goes on while status is 0x01.
        do {
            assertTrue(module.UhfReadFilterByIndex(status, null));
            indexes.add((int) ModuleCommand.Srecord.Sindex);
        } while (status[0] == 0x01);
        return indexes;
    }

    @Test
    public void entersSleepMode() {
        assertTrue(module.UhfEnterSleepMode(NO_CRC));
    }

    @Test
    public void updatesFirmwareOnlyWithTheReadersRn32() {
        byte[] rn32 = new byte[4];
        assertTrue(module.UhfUpdataInit(UhfReaderStandIn.address, status, rn32, NO_CRC));
        byte[] wrong = rn32.clone();
        // Changing one byte of the number handed back by UhfUpdataInit must make the send fail,
        // and the unchanged number must still pass afterwards.
        wrong[3]++;
        assertFalse(module.UhfUpdateSendRN32(wrong, status, NO_CRC));
        assertTrue(module.UhfUpdateSendRN32(rn32, status, NO_CRC));

        // Declares an image of 150 bytes, carried in the last of four size bytes.
        assertTrue(module.UhfUpdateSendSize(status, new byte[]{0, 0, 0, (byte) 150}, NO_CRC));
        byte[] packet = new byte[130];
        Arrays.fill(packet, (byte) 0x55);
        // The first packet carries 130 bytes, so commit fails with 20 of the declared 150 missing;
        // the second packet's 20 bytes make 150, and commit then succeeds.
        assertTrue(module.UhfUpdateSendData(status, (byte) 1, (byte) 0, 130, packet, NO_CRC));
        assertFalse(module.UhfUpdataCommit(status, NO_CRC));
        assertTrue(module.UhfUpdateSendData(status, (byte) 2, (byte) 1, 20, packet, NO_CRC));
        assertTrue(module.UhfUpdataCommit(status, NO_CRC));
    }

    @Test
    public void rawFrameIsAnswered() throws InterruptedException {
        assertTrue(module.UhfSetPower((byte) 0, (byte) 30, NO_CRC));
        assertTrue(module.SendDataToBT(new byte[]{(byte) 0xAA, 0x02, 0x01, 0x55}, 4));
        // Polls up to 100 times at 10 ms, about one second, until the six reply bytes are in
        // Comm.FifoBuffer.
        for (int i = 0; i < 100 && Comm.FifoBuffer.count() < 6; i++) Thread.sleep(10);
        byte[] reply = new byte[16];
        assertTrue(module.RecvDataFromBT(reply));
        // The reply carries the power of 30 set at the start of the test.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x04, 0x01, 0x00, 30, 0x55}, Arrays.copyOf(reply, 6));
    }

    @Test
    public void crcModeChecksBothWays() {
        byte crc = 0x01;
        assertTrue(module.UhfSetPower((byte) 0, (byte) 25, crc));
        byte[] power = new byte[1];
        assertTrue(module.UhfGetPower(power, crc));
        assertEquals(25, power[0]);
    }

    @Test
    public void receiveCommandUnescapesAndChecksCrc() {
        Comm comm = new Comm();
        byte[] frame = new byte[64];
        int[] amount = new int[1];

        // FifoBuffer is static, so it is emptied before frames are fed by hand.
        Comm.FifoBuffer.clear();
        // Seven bytes go in with FF 55 inside the body and come back as six with 0x55 at index 4,
        // so FF 55 stands for one 0x55; the length byte 04 counts the bytes between head AA and
        // tail 55, here 04 01 00 55.
        feed(0xAA, 0x04, 0x01, 0x00, 0xFF, 0x55, 0x55);
        assertTrue(comm.ReceiveCommand(frame, amount, 300));
        assertEquals(0x55, frame[4]);
        assertEquals(6, amount[0]);

        // The CRC covers length, command and payload, not the head byte; flipping the low bit of
        // its second byte must make the frame fail, while the unchanged CRC passes.
        byte[] good = comm.CRC16Calculation(new byte[]{0x06, (byte) 0x81, 0x00, 0x1E});
        feed(0xAA, 0x06, 0x81, 0x00, 0x1E, good[0] & 0xFF, (good[1] ^ 1) & 0xFF, 0x55);
        assertFalse(comm.ReceiveCommand(frame, amount, 300));
        Comm.FifoBuffer.clear();
        feed(0xAA, 0x06, 0x81, 0x00, 0x1E, good[0] & 0xFF, good[1] & 0xFF, 0x55);
        assertTrue(comm.ReceiveCommand(frame, amount, 300));

        // The length says 04 but five bytes (04 01 00 1E 00) sit between head and tail, so the
        // frame is refused.
        feed(0xAA, 0x04, 0x01, 0x00, 0x1E, 0x00, 0x55);
        assertFalse(comm.ReceiveCommand(frame, amount, 300));

        // Unlike CRC16Calculation above, Cal_CRC is given the head byte AA as well; its result is
        // pinned to a fixed pair.
        assertArrayEquals(new byte[]{0x58, (byte) 0x98}, comm.Cal_CRC(new byte[]{(byte) 0xAA, 0x02, 0x01}));
    }

    @Test
    public void stopReplyIsFoundInWhatTheReceiveThreadGot() throws InterruptedException {
        Comm comm = new Comm();
        byte[] frame = new byte[64];
        int[] amount = new int[1];
        // The plain reply to command 0x12 is five bytes; the 200 ms sleep gives the receive thread
        // time to collect it.
        assertTrue(comm.SendCommand_stop(new byte[]{(byte) 0xAA, 0x02, 0x12, 0x55}, 4));
        Thread.sleep(200);
        assertTrue(comm.ReceiveCommand_stop(frame, amount));
        assertEquals(5, amount[0]);
        byte[] crc = comm.CRC16Calculation(new byte[]{0x04, (byte) 0x92});
        // The same command with the top bit set (0x92) and a CRC gets a seven-byte reply.
        assertTrue(comm.SendCommand_stop(new byte[]{(byte) 0xAA, 0x04, (byte) 0x92, crc[0], crc[1], 0x55}, 6));
        assertTrue(comm.ReceiveCommand_stop(frame, amount));
        assertEquals(7, amount[0]);

        // a tag's frame with an escaped 55 and then the stop reply, with pauses between the bytes
        new Thread(() -> {
            // A tag frame (command 0x10, with FF 55 inside) comes first, then the 0x12 reply;
            // ReceiveCommand_stop must pass over the tag frame and return the reply, with 0x12 at
            // frame[2].
            for (int b : new int[]{0xAA, 0x05, 0x10, 0x00, 0xFF, 0x55, 0x01, 0x55, 0xAA, 0x03, 0x12, 0x00, 0x55}) {
                feed(b);
                try {
                    // The 5 ms pauses make the bytes arrive one by one while ReceiveCommand_stop
                    // is already waiting.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        assertTrue(comm.ReceiveCommand_stop(frame, amount));
        assertEquals(0x12, frame[2]);
    }

    @Test
    public void drainingReturnsOnAnOpenConnection() throws InterruptedException {
        // BeforeStop runs on its own thread while clearBufferLoop runs here; both, and any
        // ClearBufferThread among the live threads, must end within a second each, and the
        // connection must still answer UhfGetPower afterwards.
        Thread beforeStop = new Thread(() -> new Comm().BeforeStop());
        beforeStop.start();
        module.clearBufferLoop();
        beforeStop.join(1000);
        assertFalse(beforeStop.isAlive());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ModuleControl.ClearBufferThread) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
        assertTrue(module.UhfGetPower(new byte[1], NO_CRC));
    }

    /**
     * Pushes each value into the static Comm.FifoBuffer as received bytes; int arguments let tests
     * write 0xAA and 0xFF without casts.
     */
    private static void feed(int... bytes) {
        for (int b : bytes) Comm.FifoBuffer.setElement(b);
    }
}
