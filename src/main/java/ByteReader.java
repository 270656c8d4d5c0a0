/**
 * Decodes big-endian values from a byte array in sequence, sharing one cursor that each read
 * advances; reading past the end throws ArrayIndexOutOfBoundsException.
 */
public final class ByteReader {
    byte[] data;
    int position;

    public ByteReader(byte[] data) {
        this.data = data;
        position = 0;
    }

    //read unsigned byte.
    private int readUnsignedByte() {
        // The mask undoes sign extension, so byte -1 gives 255.
        return data[position++] & 0x000000FF;
    }

    //read int.
    public final int readInt() {
        // The first byte is most significant: 01 02 03 04 gives 0x01020304.
        return (readUnsignedByte() << 24)
                | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 8)
                | readUnsignedByte();
    }

    //read char.
    public final char readChar() {
        return (char) (
                (readUnsignedByte() << 8)
                        | readUnsignedByte());
    }

    //read bytes.
    public final int readBytes(byte[] bytes) {
        // Copies only what remains, so 10 requested with 4 left returns 4.
        int readLength = Math.min(bytes.length, data.length - position);
        System.arraycopy(data, position, bytes, 0, readLength);
        position += readLength;
        return readLength;
    }

    public final void release() {
        // Reads after this throw NullPointerException.
        data = null;
    }
}
