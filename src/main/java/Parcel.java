/**
 * A good lying on the ground (screen coordinates) for the storehouse or a cat to collect. It lives
 * 12 s, blinks for the last 3 s and then bursts.
 */
public final class Parcel extends Entity {
  public int item;
  public boolean claimed;
  private int life = 12000;

  public Parcel(GameScene scene, int slot, int item, int[] pos) {
    this.scene = scene;
    this.slot = slot;
    this.item = item;
    this.x = pos[0];
    this.y = pos[1];
  }

  public Parcel(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.item = in.readInt4();
    this.claimed = in.readBool();
    this.life = in.readInt4();
  }

  public void update(int elapsedMs) {
    this.life -= elapsedMs;
  }

  public boolean isDone() {
    return this.life <= 0;
  }

  public int[] hitBox() {
    return new int[]{this.x - this.scene.entities[6].x, this.y - this.scene.entities[6].y, 12, 12, this.slot, 0, this.item};
  }

  public int[] describe() {
    return new int[]{2, this.x, this.y, this.item, this.life < 3000 ? 1 : 0};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(2);
    out.writeInt4(this.item);
    out.writeBool(this.claimed);
    out.writeInt4(this.life);
    return out.toBytes();
  }
}
