/*
 * Wraps a fixed-capacity direct ByteBuffer and adds big-endian int writes and bulk byte copies
 * used to build and read packets. Callers clear, write, then flip before reading. After release
 * the field is null, and any further call throws NullPointerException.
 */
package net.welrania.protoconfid.sdk;

import java.nio.ByteBuffer;

public class PacketBuffer {

    private ByteBuffer buffer;

    public static PacketBuffer allocate(int length){
        PacketBuffer pb = new PacketBuffer();
        pb.initBuffer(length);
        return pb;
    }

    private void initBuffer(int length){
        this.buffer = ByteBuffer.allocateDirect(length);
    }

    public void clear(){
        this.buffer.clear();
    }

    public void flip(){
        this.buffer.flip();
    }

    public ByteBuffer getByteBuffer() {
        return this.buffer;
    }

    public byte getByteAt(int offset){
        return this.buffer.get(offset);
    }

    public void getBytes(byte[] b, int offset, int length){
        this.buffer.get(b, offset, length);
    }

    /**
     * Writes the most significant byte first, so 0x01020304 becomes bytes 01 02 03 04; writing
     * past the limit throws BufferOverflowException from the ByteBuffer.
     */
    public void putInt(int value){
        this.buffer.put((byte)((value >> 24) & 0xFF));
        this.buffer.put((byte)((value >> 16) & 0xFF));
        this.buffer.put((byte)((value >> 8) & 0xFF));
        this.buffer.put((byte)((value) & 0xFF));
    }

    public void putByte(byte value){
        this.buffer.put(value);
    }

    public void putBytes(byte[] src){
        this.buffer.put(src);
    }

    public void putBytesRange(byte[] src, int srcOffset, int length){
        this.buffer.put(src, srcOffset, length);
    }

    public int remaining() {
        return this.buffer.remaining();
    }

    public void release() {
        this.buffer = null;
    }
}
