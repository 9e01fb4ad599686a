/*
 * Little-endian byte buffer for save data. One constructor wraps existing bytes to read from; the
 * other allocates a fixed capacity to write into. Reads and writes share one position, while
 * length tracks the furthest byte written and bounds toArray. Byte arrays and strings carry a
 * 16-bit length prefix.
 */
package base;

public class ByteStream {
	private byte[] buffer;
	private int position;
	private int length;
	private int capacity;

	/**
	 * Writes beyond cap are dropped by writeByte.
	 */
	public ByteStream(int cap) {
		length = 0;
		buffer = new byte[cap];
		capacity = cap;
	}

	/**
	 * Wraps data starting at position 0, with length covering all of it.
	 */
	public ByteStream(byte[] data) {
		buffer = data;
		length = data.length;
		capacity = data.length;
	}

	/**
	 * Copies only the bytes written; an empty stream yields null rather than an empty array.
	 */
	public byte[] toArray() {
		if (length == 0) {
			return null;
		}
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);

		return result;
	}

	/**
	 * Positions at or beyond capacity are ignored.
	 */
	public void seek(int pos) {
		if (pos < capacity) {
			position = pos;
		}
	}

	public int size() {
		return length;
	}

	/**
	 * Masking gives 0 to 255 regardless of sign.
	 */
	public int readUnsignedByte() {
		return buffer[position++] & 0xFF;
	}

	public byte readByte() {
		return (byte) readUnsignedByte();
	}

	public boolean readBoolean() {
		if(readUnsignedByte() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Low byte first, relying on Java's left-to-right operand evaluation. Example: bytes 0x34 then
	 * 0x12 give 0x1234.
	 */
	public short readShort() {
		return (short) (readUnsignedByte() | (readUnsignedByte() << 8));
	}

	public int readInt() {
		return readUnsignedByte() |
				(readUnsignedByte() << 8) |
				(readUnsignedByte() << 16) |
				(readUnsignedByte() << 24);
	}

	public long readLong() {
		return ((long) readUnsignedByte()) |
				(((long) readUnsignedByte()) << 8) |
				(((long) readUnsignedByte()) << 16) |
				(((long) readUnsignedByte()) << 24) |
				(((long) readUnsignedByte()) << 32) |
				(((long) readUnsignedByte()) << 40) |
				(((long) readUnsignedByte()) << 48) |
				(((long) readUnsignedByte()) << 56);
	}

	public byte[] readBytes() {
		// The prefix is read as unsigned, 0 to 65535; a zero length yields null, matching
		// writeBytes(null).
		int count = readShort() & 0xFFFF;
		if (count == 0) {
			return null;
		}
		byte[] result = new byte[count];
		for (int i = 0; i < count; i++) {
			result[i] = (byte) readUnsignedByte();
		}
		return result;
	}

	public String readString() {
		byte[] bytes = readBytes();
		// Uses the platform default charset, as writeString does.
		return bytes == null ? "" : new String(bytes);
	}

	/**
	 * The high-water mark only grows, so seeking back and rewriting does not shorten the output.
	 */
	public void writeByte(byte val) {
		if (position < capacity) {
			buffer[position++] = val;
			if (position > length) {
				length = position;
			}
		}
	}

	public void writeBoolean(boolean val) {
		if(val == true) {
			writeByte((byte) 1);
		} else {
			writeByte((byte) 0);
		}
	}

	public void writeShort(short val) {
		writeByte((byte) (val & 0xFF));
		writeByte((byte) ((val >> 8) & 0xFF));
	}

	public void writeInt(int val) {
		writeByte((byte) (val & 0xFF));
		writeByte((byte) ((val >> 8) & 0xFF));
		writeByte((byte) ((val >> 16) & 0xFF));
		writeByte((byte) ((val >> 24) & 0xFF));
	}

	public void writeLong(long val) {
		writeByte((byte) (val & 0xFF));
		writeByte((byte) ((val >> 8) & 0xFF));
		writeByte((byte) ((val >> 16) & 0xFF));
		writeByte((byte) ((val >> 24) & 0xFF));
		writeByte((byte) ((val >> 32) & 0xFF));
		writeByte((byte) ((val >> 40) & 0xFF));
		writeByte((byte) ((val >> 48) & 0xFF));
		writeByte((byte) ((val >> 56) & 0xFF));
	}

	public void writeBytes(byte[] val) {
		if (val == null) {
			writeShort((short) 0);
			return;
		}
		// Writes the length prefix, then the raw bytes; readBytes reverses this.
		writeShort((short) val.length);
		for (int i = 0; i < val.length; i++) {
			writeByte(val[i]);
		}
	}

	public void writeString(String val) {
		writeBytes(val.getBytes());
	}
}
