/**
 * Something on the farm. A record starts with the header slot, x, y, state, lift and type, then
 * holds the subclass's own fields, so record[0] is the slot and record[11] the type.
 */
public abstract class Entity {
  public int x;
  public int y;
  public int slot;
  public int state;
  public int lift;
  public GameScene scene;

  public void update(int elapsedMs) {
  }

  public boolean isDone() {
    return false;
  }

  public abstract int[] describe();

  public void activate() {
  }

  public abstract byte[] serialize();

  /**
   * Starts a record with the header, for the subclass to append its own fields.
   */
  protected final ByteStream writeHeader(int type) {
    ByteStream out = new ByteStream(64);
    out.writeByte((byte) this.slot);
    out.writeInt4(this.x);
    out.writeInt4(this.y);
    out.writeByte((byte) this.state);
    out.writeByte((byte) this.lift);
    out.writeByte((byte) type);
    return out;
  }

  /**
   * Reads the header back and leaves the stream at the subclass's fields.
   */
  protected final ByteStream readHeader(GameScene scene, byte[] record) {
    this.scene = scene;
    ByteStream in = new ByteStream(record);
    this.slot = in.readUnsignedByte();
    this.x = in.readInt4();
    this.y = in.readInt4();
    this.state = in.readUnsignedByte();
    this.lift = in.readUnsignedByte();
    in.readUnsignedByte();
    return in;
  }
}
