/*
 * Reads one length-prefixed packet from a stream and parses its header as big-endian values.
 * readPacket resets flat, state and position to -1, reads a 2-byte length that counts its own two
 * bytes, and then fills data with the rest of the packet. flat and state are the first two shorts,
 * a third short is skipped, and position is left just before the payload that readInt consumes. At
 * end of stream, for a length under 8 or on an IOException, flat and state stay -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PacketReader extends PacketBase {

    private byte[] data = null;
    
    public PacketReader() {}

    public final void readPacket(InputStream stream) {
        this.flat = -1;
        this.state = -1;
        this.data = null;
        this.position = -1;

        try {
            int value;
            if ((value = stream.read()) != -1) {
                this.data = new byte[2];
                this.data[0] = (byte)value;
                this.data[1] = (byte)stream.read();
                value = this.readShort();
                this.data = null;
                // A length of 12 gives a 10-byte body: 6 header bytes and 4 payload bytes, which
                // is enough for one readInt.
                if (value >= 8) {
                    value -= 2;
                    this.position = -1;
                    this.data = new byte[value];
                    int read;
                    // Loops because read may return fewer bytes than requested; -1 before the body
                    // is full raises IOException.
                    for(value = 0; value < this.data.length; value += read) {
                        if ((read = stream.read(this.data, value, this.data.length - value)) == -1) {
                            throw new IOException();
                        }
                    }

                    this.flat = this.readShort();
                    this.state = this.readShort();
                    Logger.log(new StringBuffer().append("socket receive.............").append(this.flat).append("........").append(this.state).toString());
                    this.readShort();
                    return;
                }
            }
        } catch (IOException e) {
            this.data = null;
        }

    }

    private byte readByte() {
        // Increments before reading, so a position of -1 means the next byte read is index 0.
        ++this.position;
        if (this.position >= this.data.length) {
            Logger.logError("ProtocolRequest.readByte():", new ArrayIndexOutOfBoundsException());
        }

        return this.data[this.position];
    }

    private short readShort() {
        // The cast to short makes values from 0x8000 upward negative, so such a length fails the
        // check for at least 8.
        return (short)((this.readByte() & 255) << 8 | this.readByte() & 255);
    }

    public final int readInt() {
        return (this.readByte() & 255) << 24 | (this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255;
    }
}
