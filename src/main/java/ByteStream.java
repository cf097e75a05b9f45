/**
 * A byte buffer that writes or reads the values of saved progress and saved rounds. The writer
 * grows past its starting capacity.
 */
public final class ByteStream {
  /**
   * On a reading stream this is the caller's own array, not a copy. pos is the one cursor for both
   * directions: the next index to write, or the next to read.
   */
  private byte[] data;
  private int pos;

  public ByteStream(int capacity) {
    this.data = new byte[capacity];
  }

  public ByteStream(byte[] data) {
    this.data = data;
  }

  private void reserve(int bytes) {
    if (this.pos + bytes > this.data.length) {
      // Grows to twice the needed size. At length 64 with pos 62 and 4 bytes asked for, the new
      // array holds 136. Only the pos bytes written so far are copied.
      byte[] grown = new byte[(this.data.length + bytes) * 2];
      System.arraycopy(this.data, 0, grown, 0, this.pos);
      this.data = grown;
    }
  }

  private void put(long value, int bytes) {
    this.reserve(bytes);
    for (int n = bytes - 1; n >= 0; --n) {
      // Stores the low bytes of value, most significant first, since n << 3 is the shift in bits.
      // For example, 258 in 4 bytes becomes 00 00 01 02, and any higher bits are dropped.
      this.data[this.pos++] = (byte) (value >> (n << 3));
    }
  }

  // Big-endian; the top byte is sign-extended.
  private long get(int bytes) {
    // The cast from byte sign-extends the first byte, so FF FE read as 2 bytes gives -2.
    long value = this.data[this.pos++];

    for (int n = 1; n < bytes; ++n) {
      value = value << 8 | this.data[this.pos++] & 0xff;
    }

    return value;
  }

  public void writeByte(byte value) {
    this.put(value, 1);
  }

  public int readUnsignedByte() {
    // The mask undoes that sign extension: FF gives 255 here but -1 from readByte.
    return (int) this.get(1) & 0xff;
  }

  public int readByte() {
    return (int) this.get(1);
  }

  public void writeInt4(int value) {
    this.put(value, 4);
  }

  public int readInt4() {
    return (int) this.get(4);
  }

  public void writeBool(boolean value) {
    this.put(value ? 1 : 0, 1);
  }

  public boolean readBool() {
    return this.get(1) != 0;
  }

  public void writeLong6(long value) {
    this.put(value, 6);
  }

  public long readLong6() {
    // Six bytes keep only the low 48 bits, so only values from -2^47 to 2^47 - 1 come back
    // unchanged.
    return this.get(6);
  }

  public void writeInts(int[] values) {
    this.put(values.length, 4);

    for (int n = 0; n < values.length; ++n) {
      this.put(values[n], 4);
    }
  }

  public int[] readInts() {
    int[] values = new int[this.readInt4()];

    for (int n = 0; n < values.length; ++n) {
      values[n] = this.readInt4();
    }

    return values;
  }

  public void writeShorts(short[] values) {
    this.put(values.length, 4);

    for (int n = 0; n < values.length; ++n) {
      this.put(values[n], 2);
    }
  }

  public short[] readShorts() {
    short[] values = new short[this.readInt4()];

    for (int n = 0; n < values.length; ++n) {
      values[n] = (short) this.get(2);
    }

    return values;
  }

  public void writeBytes(byte[] values) {
    this.put(values.length, 4);
    this.reserve(values.length);
    System.arraycopy(values, 0, this.data, this.pos, values.length);
    this.pos += values.length;
  }

  /**
   * The bytes that writeBytes stored, or null when it stored none.
   */
  public byte[] readBytes() {
    int length = this.readInt4();
    if (length == 0) {
      return null;
    }

    byte[] values = new byte[length];
    System.arraycopy(this.data, this.pos, values, 0, length);
    this.pos += length;
    return values;
  }

  public byte[] toBytes() {
    // Trims to the pos bytes written so far, leaving out the spare capacity that reserve added.
    byte[] bytes = new byte[this.pos];
    System.arraycopy(this.data, 0, bytes, 0, this.pos);
    return bytes;
  }
}
