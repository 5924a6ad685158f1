package jpl2.tests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jpl2.common.Data;

import junit.framework.TestCase;

/**
 *  Class that provides unit tests for the Data class.
 */
public class DataTest extends TestCase {
    private Data data = null;

    /**
     *  Constructor for the DataTest object
     *
     * @param  name  the name of the test
     */
    public DataTest(String name) {
        super(name);
    }

    /**
     *  Sets up a basic test environment.
     *
     * @exception  Exception thrown when set up fails.
     */
    protected void setUp() throws Exception {
        // Each test gets a fresh 1024-byte Data, so no state carries over between tests.
        super.setUp();
        data = new Data(1024);
    }

    /**
     *  Tears down the unit test.
     *
     * @exception  Exception thrown when tear down fails.
     */
    protected void tearDown() throws Exception {
        super.tearDown();
        data = null;
    }

    /**
     *  Tests the setCharSet method.
     */
    public void testSetCharSet() {
        try {
            // An unknown charset name must raise UnsupportedEncodingException rather than fall
            // back to a default.
            data.setCharSet("fhasdjkfhkjfh");
            fail("Setting of an invalid char encoding should throw an exception");
        } catch (UnsupportedEncodingException e) {
        }

        try {
            data.setCharSet("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            fail("Setting char encoding to ISO-8859-1 failed");
        }
    }

    /**
     *  Tests the reset method.
     */
    public void testReset() {
        data.writeByte(0xff);
        // reset rewinds the offset to 0 and fixes the length at the bytes written. One write gives
        // offset 0 and length 1.
        data.reset();
        assertEquals(0, data.getOffset());
        assertEquals(1, data.length());
    }

    /**
     *  Tests the getOffset method.
     */
    public void testGetOffset() {
        assertEquals(0, data.getOffset());
        // Each writeByte advances the offset by one.
        data.writeByte(0xff);
        assertEquals(1, data.getOffset());
    }

    /**
     *  Tests the setOffset method.
     */
    public void testSetOffset() {
        assertEquals(0, data.getOffset());
        data.writeByte(0xff);
        data.setOffset(0);
        assertEquals(0, data.getOffset());
    }

    /**
     *  Tests the length method.
     */
    public void testLength() {
        assertEquals(0, data.length());
        data.writeByte(0xff);
        // Writing alone leaves length at 0. Only reset makes the written bytes count toward
        // length.
        assertEquals(0, data.length());
        data.reset();
        assertEquals(1, data.length());
    }

    /**
     *  Tests the setLength method.
     */
    public void testSetLength() {
    }

    /**
     *  Tests the getBuffer method.
     */
    public void testGetBuffer() {
    }

    /**
     *  Tests the deleteBytes method.
     */
    public void testDeleteBytes() {
    }

    /**
     *  Tests the readByte method.
     *
     * @exception  IOException thrown if a read error occurs.
     */
    public void testReadByte() throws IOException {
        try {
            // Reading from empty Data must throw IOException rather than return a value.
            data.readByte();
            fail("readByte should fail when data is empty");
        } catch (IOException e) {
        }

        data.writeByte(0xff);
        data.reset();
        // Written as the int 0xff and read back as the signed byte -1.
        byte b = data.readByte();
        assertEquals((byte) 0xff, b);
    }

    /**
     *  Tests the readChar method.
     */
    public void testReadChar() {
    }

    /**
     *  Tests the readFully(byte[]) method.
     */
    public void testReadFullybyteArray() {
    }

    /**
     *  Tests the readFully(byte[], int, int) method.
     */
    public void testReadFullybyteArrayintint() {
    }

    /**
     *  Tests the readInt method.
     */
    public void testReadInt() {
    }

    /**
     *  Tests the readUnsignedInt method.
     */
    public void testReadUnsignedInt() {
    }

    /**
     *  Tests the readLong method.
     */
    public void testReadLong() {
    }

    /**
     *  Tests the readShort method.
     */
    public void testReadShort() {
    }

    /**
     *  Tests the readUnsignedByte method.
     */
    public void testReadUnsignedByte() {
    }

    /**
     *  Tests the readUnsignedShort method.
     */
    public void testReadUnsignedShort() {
    }

    /**
     *  Tests the readSpecialString method.
     */
    public void testReadSpecialString() {
    }

    /**
     *  Tests the readExtendedString method.
     */
    public void testReadExtendedString() {
    }

    /**
     *  Tests the readTerminatedString method.
     */
    public void testReadTerminatedString() {
    }

    /**
     *  Tests the readString method.
     */
    public void testReadString() {
    }

    /**
     *  Tests the readString(int) method.
     */
    public void testReadStringint() {
    }

    /**
     *  Tests the skipBytes method.
     */
    public void testSkipBytes() {
    }

    /**
     *  Tests the write(byte[]) method.
     */
    public void testWritebyteArray() {
    }

    /**
     *  Tests the write(byte[], int, int) method.
     */
    public void testWritebyteArrayintint() {
    }

    /**
     *  Tests the writeByte method.
     */
    public void testWriteByte() {
    }

    /**
     *  Tests the writeChar method.
     */
    public void testWriteChar() {
    }

    /**
     *  Tests the writeChars method.
     */
    public void testWriteChars() {
    }

    /**
     *  Tests the writeInt method.
     */
    public void testWriteInt() {
    }

    /**
     *  Tests the writeLong method.
     */
    public void testWriteLong() {
    }

    /**
     *  Tests the writeShort method.
     */
    public void testWriteShort() {
    }

    /**
     *  Tests the writeSpecialLength method.
     */
    public void testWriteSpecialLength() {
    }

    /**
     *  Tests the writeString method.
     */
    public void testWriteString() {
    }

    /**
     *  Tests the writeTerminatedString method.
     */
    public void testWriteTerminatedString() {
    }

    /**
     *  Tests the writeSpecialString method.
     */
    public void testWriteSpecialString() {
    }

    /**
     *  Tests the append method.
     */
    public void testAppend() {
        // This local shadows the field. this.data is the destination of append.
        Data data = new Data();
        data.writeByte(0xff);
        data.reset();
        this.data.append(data);
        this.data.reset();
        // Passes only if Data.equals treats two distinct instances holding the same single byte as
        // equal, even though their capacities differ.
        assertEquals(data, this.data);
    }
}
