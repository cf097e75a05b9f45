/**
 * The storehouse (slot 0): holds ten goods per level and, when pressed, collects parcels from the
 * farm.
 */
public final class Hero extends Entity {
  public int level = 1;
  // Goods held in all
  public int total;
  // Goods held per item
  public int[] goods = new int[10];
  public boolean started;

  public Hero(GameScene scene, int[] pos) {
    this.scene = scene;
    this.x = pos[0];
    this.y = pos[1];
  }

  public Hero(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.level = in.readUnsignedByte();
    this.total = in.readUnsignedByte();
    this.goods = in.readInts();
    this.started = in.readBool();
  }

  public void update(int elapsedMs) {
    this.lift = Game.stepTowards(this.lift, 0, 15);
  }

  public boolean canTake(int item) {
    return this.total < this.level * 10;
  }

  /**
   * Stores the item, or flashes the storehouse corner and refuses it when full.
   */
  public boolean take(int item) {
    if (this.canTake(item)) {
      ++this.goods[item];
      ++this.total;
      return true;
    }

    this.scene.flashRefusal(1);
    return false;
  }

  // Collects up to level + 2 parcels; a full storehouse refuses them and flashes its corner
  public void activate() {
    this.started = true;
    if (!this.canTake(0)) {
      this.scene.flashRefusal(1);
    }

    this.scene.resolveQueue(this.level + 2);
  }

  public int[] describe() {
    int[] info = new int[16];
    info[0] = 3;
    info[1] = this.x;
    info[2] = this.y;
    info[3] = this.level;
    info[14] = this.total * 10 / this.level;
    info[15] = this.lift;
    return info;
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(3);
    out.writeByte((byte) this.level);
    out.writeByte((byte) this.total);
    out.writeInts(this.goods);
    out.writeBool(this.started);
    return out.toBytes();
  }
}
