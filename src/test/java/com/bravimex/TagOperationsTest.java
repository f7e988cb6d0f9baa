/*
 * Exercises ModuleControl's tag commands against the reader object in UhfReaderStandIn.reader with
 * tags a and b in its field, a first. tag(id) derives every bank's bytes from the id, so expected
 * results can be worked out by hand. Inventory, read, write, block write, erase, lock and kill are
 * tried by UII and on the single-tag path, which acts on the first tag in the field and hands its
 * UII back. The error, lenUii, uii and data buffers are outputs reused within a test and never
 * cleared, so checks compare only the first lenUii[0] or expected number of bytes.
 */
package com.bravimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravimex.standin.UhfReaderStandIn;
import com.bravimex.standin.UhfReaderStandIn.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TagOperationsTest {

    private static final byte NO_CRC = 0x00;
    /**
     * Bank numbers, also used as indexes into Tag.banks.
     */
    private static final byte EPC = 1, TID = 2, USER = 3;
    /**
     * Four zero bytes, given where no access password is needed.
     */
    private static final byte[] NO_PWD = new byte[4];
    /**
     * Copied into bytes 4..7 of every tag's reserved bank by tag(), so it is the access password
     * of a and b.
     */
    private static final byte[] ACCESS_PWD = {0x0A, 0x55, (byte) 0xAA, 0x0B};
    /** Word 130 of the USER bank: a pointer of two bytes. */
    private static final byte[] FAR_PTR = {(byte) 0x81, 0x02};

    private final ModuleControl module = new ModuleControl();
    /**
     * Becomes UhfReaderStandIn.reader in connect(), so tests can add tags to its field.
     */
    private final UhfReaderStandIn reader = new UhfReaderStandIn();
    private final Tag a = tag(1);
    private final Tag b = tag(2);
    /**
     * Outputs: error takes the code checked in failure cases, uii holds up to 66 bytes with the
     * valid count in lenUii, data up to 64 bytes.
     */
    private final byte[] error = new byte[1];
    private final byte[] lenUii = new byte[1];
    private final byte[] uii = new byte[66];
    private final byte[] data = new byte[64];

    /** Kill password 12 34 56 id, ACCESS_PWD; EPC with PC 3000 and the id last; TID id 0..11; USER all id. */
    private static Tag tag(int id) {
        byte[] reserved = {0x12, 0x34, 0x56, (byte) id, 0, 0, 0, 0};
        System.arraycopy(ACCESS_PWD, 0, reserved, 4, 4);
        byte[] epc = new byte[16];
        epc[2] = 0x30;
        epc[15] = (byte) id;
        byte[] tid = new byte[12];
        // For id 2 the TID is 0x20, 0x21 ... 0x2B, which readsByUii relies on.
        for (int i = 0; i < tid.length; i++) tid[i] = (byte) (id * 16 + i);
        // 280 bytes is 140 words, so USER word addresses run past 127 and are reached with
        // two-byte pointers such as FAR_PTR.
        byte[] user = new byte[280];
        Arrays.fill(user, (byte) id);
        return new Tag(reserved, epc, tid, user);
    }

    @Before
    public void connect() {
        UhfReaderStandIn.reader = reader;
        reader.field.addAll(Arrays.asList(a, b));
        assertTrue(module.UhfReaderConnect(UhfReaderStandIn.address, new byte[1], NO_CRC));
    }

    @After
    public void disconnect() {
        module.UhfReaderDisconnect();
    }

    /**
     * Copies only the valid prefix of an output buffer, since the rest may hold older data.
     */
    private byte[] got(byte[] buffer, int length) {
        return Arrays.copyOf(buffer, length);
    }

    @Test
    public void inventoryListsEveryTagInTheField() {
        // Both anti values list a then b in field order; a further read returns false, and the
        // stop must succeed before the next pass.
        for (byte anti = 0; anti <= 1; anti++) {
            assertTrue(module.UhfStartInventory(anti, (byte) 4, NO_CRC));
            for (Tag tag : new Tag[]{a, b}) {
                assertTrue(module.UhfReadInventory(lenUii, uii));
                assertArrayEquals(tag.uii(), got(uii, lenUii[0]));
            }
            assertFalse(module.UhfReadInventory(lenUii, uii));
            assertTrue(module.UhfStopOperation(NO_CRC));
        }

        // In both CRC modes UhfInventorySingleTag returns the first tag and UhfGetUiiFromSingleTag
        // then returns the next one.
        for (byte crc = 0; crc <= 1; crc++) {
            assertTrue(module.UhfInventorySingleTag(lenUii, uii, crc));
            assertArrayEquals(a.uii(), got(uii, lenUii[0]));
            assertTrue(module.UhfGetUiiFromSingleTag(lenUii, uii));
            assertArrayEquals(b.uii(), got(uii, lenUii[0]));
        }
    }

    @Test
    public void readsByUii() {
        // b's TID from word 1 for two words is bytes 2..5, that is 0x22 to 0x25.
        assertTrue(module.UhfReadDataByEPC(NO_PWD, TID, new byte[]{1}, (byte) 2, b.uii(), data, error, NO_CRC));
        assertArrayEquals(new byte[]{0x22, 0x23, 0x24, 0x25}, got(data, 4));

        byte[] dataLen = new byte[2];
        // From EPC word 2 (byte 4) to the end of the 16-byte bank is 12 bytes, reported as {0,
        // 12}; they equal uii() from its byte 2, as uii() starts at EPC byte 2.
        assertTrue(module.UhfReadMaxDataByEPC(NO_PWD, EPC, new byte[]{2}, b.uii(), dataLen, data, error, NO_CRC));
        assertArrayEquals(new byte[]{0, 12}, dataLen);
        assertArrayEquals(Arrays.copyOfRange(b.uii(), 2, 14), got(data, 12));

        byte[] whole = new byte[300];
        // The whole USER bank, in CRC mode, gives dataLen {1, 24}, which is 0x118 = 280 with the
        // high byte first.
        assertTrue(module.UhfReadMaxDataByEPC(NO_PWD, USER, new byte[]{0}, b.uii(), dataLen, whole, error, (byte) 1));
        assertArrayEquals(new byte[]{1, 24}, dataLen);
        assertArrayEquals(b.banks[USER], got(whole, 280));
        byte[] tail = new byte[160];
        // From word 60, that is byte 120, the rest of the bank is 160 bytes.
        assertTrue(module.UhfReadMaxDataByEPC(NO_PWD, USER, new byte[]{60}, b.uii(), dataLen, tail, error, NO_CRC));
        assertArrayEquals(new byte[]{0, (byte) 160}, dataLen);
        assertArrayEquals(Arrays.copyOfRange(b.banks[USER], 120, 280), tail);
    }

    @Test
    public void writesByUiiAndReadsBack() {
        byte[] words = {0x55, (byte) 0xFF, 0x01, 0x02};
        // Two words at word 130 of a's USER bank, including the bytes 0x55 and 0xFF, are written
        // and read back.
        assertTrue(module.UhfWriteDataByEPC(NO_PWD, USER, FAR_PTR, (byte) 2, a.uii(), words, error, NO_CRC));
        assertTrue(module.UhfReadDataByEPC(NO_PWD, USER, FAR_PTR, (byte) 2, a.uii(), data, error, NO_CRC));
        assertArrayEquals(words, got(data, 4));

        byte[] oldUii = a.uii();
        byte[] status = new byte[1], written = new byte[1], newUii = new byte[66];
        // Two words at EPC word 2 change EPC bytes 4..7, which are uii() bytes 2..5, so a's UII
        // changes; the call returns the new UII, and the read below must address the tag by it.
        assertTrue(module.UhfBlockWriteDataByEPC(NO_PWD, EPC, new byte[]{2}, (byte) 2, oldUii,
                words, error, status, written, newUii, NO_CRC));
        assertArrayEquals(a.uii(), got(newUii, 14));
        assertArrayEquals(words, Arrays.copyOfRange(a.uii(), 2, 6));
        assertTrue(module.UhfReadDataByEPC(NO_PWD, EPC, new byte[]{2}, (byte) 2, a.uii(), data, error, NO_CRC));
        assertArrayEquals(words, got(data, 4));

        // Eight words from word 0 rewrite the whole 16-byte EPC bank; the UII handed back is the
        // block's bytes 2..15, ending in 0x7E.
        byte[] block = Arrays.copyOf(a.banks[EPC], 16);
        block[15] = 0x7E;
        assertTrue(module.UhfBlockWriteDataByEPC(NO_PWD, EPC, new byte[]{0}, (byte) 8, a.uii(), block, error,
                status, written, newUii, NO_CRC));
        assertArrayEquals(Arrays.copyOfRange(block, 2, 16), got(newUii, 14));
        assertArrayEquals(a.uii(), got(newUii, 14));
    }

    @Test
    public void erasesByUii() {
        // Erases two words at word 130 of b; reading four words from word 129 (0x81 0x01) gives
        // b's id 2 in words 129 and 132 and zeros in the two erased words.
        assertTrue(module.UhfEraseDataByEPC(NO_PWD, USER, FAR_PTR, (byte) 2, b.uii(), error, NO_CRC));
        assertTrue(module.UhfReadDataByEPC(NO_PWD, USER, new byte[]{(byte) 0x81, 0x01}, (byte) 4, b.uii(),
                data, error, NO_CRC));
        assertArrayEquals(new byte[]{2, 2, 0, 0, 0, 0, 2, 2}, got(data, 8));

        byte[] tagUii = new byte[66];
        // The single-tag erase acts on a, two words at word 128 (0x81 0x00); reading three words
        // there shows four zero bytes, then word 130 still holding id 1.
        assertTrue(module.UhfEraseDataFromSingleTag(NO_PWD, USER, new byte[]{(byte) 0x81, 0x00}, (byte) 2, tagUii,
                error, NO_CRC));
        assertTrue(module.UhfReadDataByEPC(NO_PWD, USER, new byte[]{(byte) 0x81, 0x00}, (byte) 3, a.uii(),
                data, error, NO_CRC));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 1}, got(data, 6));
    }

    @Test
    public void singleTagCallsActOnTheFirstTagAndHandBackItsUii() {
        byte[] tagUii = new byte[66];
        // a's TID word 0 is 0x10, 0x11; the UII of the tag acted on comes back in tagUii with its
        // length in lenUii.
        assertTrue(module.UhfReadDataFromSingleTag(NO_PWD, TID, new byte[]{0}, (byte) 1, data, tagUii, lenUii,
                error, NO_CRC));
        assertArrayEquals(new byte[]{0x10, 0x11}, got(data, 2));
        assertArrayEquals(a.uii(), got(tagUii, lenUii[0]));

        byte[] dataLen = new byte[2];
        // TID word 4 is byte 8, leaving four bytes (0x18..0x1B) of the 12-byte TID; dataLen[1]
        // holds that count.
        assertTrue(module.UhfReadMaxDataFromSingleTag(NO_PWD, TID, new byte[]{4}, dataLen, data, tagUii, lenUii,
                error, NO_CRC));
        assertArrayEquals(new byte[]{0x18, 0x19, 0x1A, 0x1B}, got(data, dataLen[1]));
        assertArrayEquals(a.uii(), got(tagUii, lenUii[0]));
        byte[] tail = new byte[160];
        assertTrue(module.UhfReadMaxDataFromSingleTag(NO_PWD, USER, new byte[]{60}, dataLen, tail, tagUii, lenUii,
                error, NO_CRC));
        assertArrayEquals(Arrays.copyOfRange(a.banks[USER], 120, 280), tail);
        assertArrayEquals(a.uii(), got(tagUii, lenUii[0]));

        // Writes 7, 8 to word 0 and then block-writes 9, 10 to word 1 of a's USER bank.
        assertTrue(module.UhfWriteDataToSingleTag(NO_PWD, USER, new byte[]{0}, (byte) 1, new byte[]{7, 8},
                tagUii, lenUii, error, NO_CRC));
        assertArrayEquals(a.uii(), got(tagUii, lenUii[0]));
        byte[] status = new byte[1], written = new byte[1];
        assertTrue(module.UhfBlockWriteDataToSingleTag(NO_PWD, USER, new byte[]{1}, (byte) 1, new byte[]{9, 10},
                tagUii, lenUii, status, error, written, NO_CRC));
        assertArrayEquals(a.uii(), got(tagUii, lenUii[0]));
        // tagUii is zeroed so the check after the erase shows that the erase itself filled it.
        Arrays.fill(tagUii, (byte) 0);
        assertTrue(module.UhfEraseDataFromSingleTag(NO_PWD, USER, new byte[]{0}, (byte) 1, tagUii, error, NO_CRC));
        assertArrayEquals(a.uii(), got(tagUii, 14));

        // Word 0 was erased, word 1 holds the block write, and word 2 still holds id 1.
        assertTrue(module.UhfReadDataFromSingleTag(NO_PWD, USER, new byte[]{0}, (byte) 3, data, tagUii, lenUii,
                error, NO_CRC));
        assertArrayEquals(new byte[]{0, 0, 9, 10, 1, 1}, got(data, 6));
    }

    @Test
    public void lockedTagTakesWritesOnlyWithItsAccessPassword() {
        byte[] lock = {0x00, 0x0C, 0x00};
        assertTrue(module.UhfLockMemByEPC(ACCESS_PWD, lock, b.uii(), error, NO_CRC));
        // After the lock, a write to b's USER bank without the password fails with error 0x04,
        // while the same write with ACCESS_PWD succeeds.
        assertFalse(module.UhfWriteDataByEPC(NO_PWD, USER, new byte[]{0}, (byte) 1, b.uii(), new byte[2], error,
                NO_CRC));
        assertEquals(0x04, error[0]);
        assertTrue(module.UhfWriteDataByEPC(ACCESS_PWD, USER, new byte[]{0}, (byte) 1, b.uii(), new byte[2], error,
                NO_CRC));

        byte[] tagUii = new byte[66];
        // The single-tag lock acts on a, as the UII handed back shows; an erase without the
        // password then fails with the same 0x04.
        assertTrue(module.UhfLockMemFromSingleTag(ACCESS_PWD, lock, tagUii, error, NO_CRC));
        assertArrayEquals(a.uii(), got(tagUii, 14));
        assertFalse(module.UhfEraseDataFromSingleTag(NO_PWD, USER, new byte[]{0}, (byte) 1, tagUii, error, NO_CRC));
        assertEquals(0x04, error[0]);
    }

    @Test
    public void killedTagsLeaveTheField() {
        Tag c = tag(3);
        reader.field.add(c);
        // a's kill password ends in 01; giving b's, ending in 02, fails with error 0x00, and a's
        // own then succeeds.
        assertFalse(module.UhfKillTagByEPC(new byte[]{0x12, 0x34, 0x56, 0x02}, a.uii(), error, NO_CRC));
        assertEquals(0x00, error[0]);
        assertTrue(module.UhfKillTagByEPC(new byte[]{0x12, 0x34, 0x56, 0x01}, a.uii(), error, NO_CRC));
        byte[] tagUii = new byte[66];
        // With a gone, the single-tag kill acts on b, now first in the field, using b's password.
        assertTrue(module.UhfKillSingleTag(new byte[]{0x12, 0x34, 0x56, 0x02}, tagUii, error, NO_CRC));
        assertArrayEquals(b.uii(), got(tagUii, 14));

        // Only c is left for inventory to list.
        assertTrue(module.UhfStartInventory((byte) 0, (byte) 0, NO_CRC));
        assertTrue(module.UhfReadInventory(lenUii, uii));
        assertArrayEquals(c.uii(), got(uii, lenUii[0]));
        assertFalse(module.UhfReadInventory(lenUii, uii));
    }

    @Test
    public void readsManyTags() {
        byte[] status = new byte[1], firstLen = new byte[2], first = new byte[16];
        byte[] secondLen = new byte[2], second = new byte[16];
        // Status echoes the option; with option 1 each tag also returns a second read, of USER
        // word 0, in second and secondLen.
        for (byte option = 0; option <= 1; option++) {
            byte[] payload = {USER, 5, 1, 0, 0};
            assertTrue(module.UhfStartReadDataFromMultiTag(NO_PWD, TID, new byte[]{0}, (byte) 1, option, payload,
                    NO_CRC));
            for (Tag tag : new Tag[]{a, b}) {
                assertTrue(module.UhfGetDataFromMultiTag(status, firstLen, first, secondLen, second, uii, lenUii));
                assertEquals(option, status[0]);
                assertArrayEquals(Arrays.copyOf(tag.banks[TID], 2), got(first, firstLen[1]));
                assertArrayEquals(tag.uii(), got(uii, lenUii[0]));
                if (option == 1) assertArrayEquals(Arrays.copyOf(tag.banks[USER], 2), got(second, secondLen[1]));
            }
            assertFalse(module.UhfGetDataFromMultiTag(status, firstLen, first, secondLen, second, uii, lenUii));
        }

        // 0x81 0x05 is word 133, byte 266, so both tags hold 0x33 in the first byte read.
        a.banks[USER][266] = b.banks[USER][266] = 0x33;
        assertTrue(module.UhfStartReadDataFromMultiTag(NO_PWD, USER, new byte[]{(byte) 0x81, 0x05}, (byte) 1,
                (byte) 0, new byte[5], NO_CRC));
        for (Tag tag : new Tag[]{a, b}) {
            assertTrue(module.UhfGetDataFromMultiTag(status, firstLen, first, secondLen, second, uii, lenUii));
            assertArrayEquals(Arrays.copyOfRange(tag.banks[USER], 266, 268), got(first, firstLen[1]));
        }

        // 64 words fill exactly the 128 bytes of words for each tag.
        byte[] words = new byte[128];
        assertTrue(module.UhfStartReadDataFromMultiTag(NO_PWD, USER, new byte[]{0}, (byte) 64, (byte) 0,
                new byte[5], NO_CRC));
        for (Tag tag : new Tag[]{a, b}) {
            assertTrue(module.UhfGetDataFromMultiTag(status, firstLen, words, secondLen, second, uii, lenUii));
            assertArrayEquals(Arrays.copyOf(tag.banks[USER], 128), words);
            assertArrayEquals(tag.uii(), got(uii, lenUii[0]));
        }
    }

    @Test
    public void refusesBadReadsAndUnknownTags() {
        // A count of 0 words is refused with error 0xFF.
        assertFalse(module.UhfReadDataByEPC(NO_PWD, TID, new byte[]{0}, (byte) 0, a.uii(), data, error, NO_CRC));
        assertEquals((byte) 0xFF, error[0]);

        // TID words 5 and 6 would be bytes 10..13, past the end of the 12-byte TID, giving error
        // 0x03.
        assertFalse(module.UhfReadDataByEPC(NO_PWD, TID, new byte[]{5}, (byte) 2, a.uii(), data, error, NO_CRC));
        assertEquals(0x03, error[0]);

        // A UII built like the others but for id 9, which is not in the field, also fails with
        // 0xFF.
        byte[] stranger = tag(9).uii();
        assertFalse(module.UhfReadDataByEPC(NO_PWD, TID, new byte[]{0}, (byte) 1, stranger, data, error, NO_CRC));
        assertEquals((byte) 0xFF, error[0]);
    }
}
