/*
 * Builds an outgoing byte packet whose first eight bytes are a header of four big-endian shorts
 * (length, Flat, State, Sequence) and whose body is appended by writeInt. buildPacket fills the
 * header once, and the sequence counter is static, so it advances across every builder.
 */
package unnamed;

public final class PacketBuilder extends PacketBase {
    private byte[] buffer;
    private static short sequence = 1;
    private boolean headBuilt = false;

    public PacketBuilder() {
        headBuilt = false;
        buffer = null;
    }

    /**
     * Names are compared by identity, which matches here because callers pass string literals,
     * which Java interns. Example: value 0x1234 is written as 0x12 then 0x34.
     */
    private void putHeaderField(String name, short value) {
        // 头部字段按高字节在前写入
        if (buffer == null) {
            ensureCapacity(0);
        }

        if ("length" == name) {
            position = 0;
        } else if ("Flat" == name) {
            position = 2;
        } else if ("State" == name) {
            position = 4;
        } else if ("Sequence" == name) {
            position = 6;
        }

        for (int i = 1; i >= 0; i--) {
            buffer[position++] = (byte) (value >>> (i << 3));
        }

        position = -1;
    }

    public final byte[] buildPacket() {
        if (!headBuilt) {
            if (flat == -1) {
                Logger.logError("ProtocolResponse.createHead():", new NullPointerException());
            } else {
                // length counts the whole buffer, header included, so an empty packet reports 8.
                putHeaderField("length", (short) (buffer == null ? 0 : buffer.length));
                putHeaderField("Flat", flat);
                putHeaderField("State", (short) 0);
                // Sequence numbers run 1 to 29999, then 0, 1 and so on.
                if (sequence == 30000) {
                    sequence = 0;
                }

                putHeaderField("Sequence", sequence++);
            }

            headBuilt = true;
        }

        return buffer;
    }

    /**
     * position marks the last byte written, so the pre-increment starts the first int at offset 8,
     * after the header; bytes go most significant first.
     */
    public final void writeInt(int val) {
        ensureCapacity(4);
        for (int i = 3; i >= 0; i--) {
            buffer[++position] = (byte) (val >>> (i << 3));
        }
    }

    /**
     * Allocates the 8-byte header on first use, then grows the array by exactly needed bytes,
     * keeping its contents and position; needed 0 only allocates.
     */
    private void ensureCapacity(int needed) {
        if (needed < 0) {
            Logger.logError("ProtocolResponse.addArray(int): ", new IllegalArgumentException());
        }

        if (buffer == null) {
            buffer = new byte[8];
            position = 7;
        }

        if (needed == 0) {
            return;
        }

        int newLength = needed + buffer.length;
        if (newLength > 1500) {
            Logger.logError("ProtocolResponse.addArray(int): ", new IllegalArgumentException());
        }

        byte[] grown = new byte[newLength];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        buffer = null;
        buffer = grown;
    }
}
