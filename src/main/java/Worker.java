/**
 * The well (slot 2): pump strokes fill buckets, and a bucket waters the field around the hungriest
 * animal. From level 5 it fills by itself; at level 7 its buckets stay full.
 */
public final class Worker extends Entity {
  public int level;
  // At most level + 2
  public int buckets;
  // Fill of the next bucket, 0..100
  public int progress;
  // 1 once it has watered
  public int watered;
  // Splash time left in ms
  private int timer;

  public Worker(int slot, GameScene scene, int[] pos, int startLevel) {
    this.slot = slot;
    this.scene = scene;
    this.x = pos[0];
    this.y = pos[1];
    this.level = startLevel < 1 ? 1 : startLevel;
  }

  public Worker(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.level = in.readUnsignedByte();
    this.buckets = in.readUnsignedByte();
    this.progress = in.readUnsignedByte();
    this.watered = in.readUnsignedByte();
    this.timer = in.readInt4();
  }

  public void update(int elapsedMs) {
    this.lift = Game.stepTowards(this.lift, 0, 15);
    if (this.state == 1 && (this.timer -= elapsedMs) <= 0) {
      this.state = 0;
    }

    if (this.level == 7) {
      this.buckets = 9;
    } else if (this.level >= 5) {
      this.pump(elapsedMs * (this.level - 4) / 30);
    }
  }

  /**
   * One pump stroke: each 100 of pressure makes a bucket while there is room.
   */
  public void pump(int pressure) {
    for (this.progress += pressure; this.progress >= 100 && this.buckets < this.level + 2; this.progress -= 100) {
      ++this.buckets;
    }

    this.progress = Math.min(this.progress, 100);
  }

  public boolean isReady() {
    return this.buckets > 0 && this.state == 0;
  }

  /**
   * Pours a bucket on the cell of the hungriest animal, else on the barest cell.
   */
  public void activate() {
    if (this.buckets > 0) {
      --this.buckets;
      this.state = 1;
      this.timer = 1000;
      this.watered = 1;
      int[][] cells = ((Board) this.scene.entities[6]).cells;
      int cx = 0;
      int cy = 0;
      for (int n = 0; n < 100; ++n) {
        if (cells[n / 10][n % 10] < cells[cx][cy]) {
          cx = n / 10;
          cy = n % 10;
        }
      }

      int least = 50;
      for (int n = 0; n < this.scene.entities.length; ++n) {
        if (this.scene.entities[n] instanceof Courier && ((Courier) this.scene.entities[n]).food < least) {
          least = ((Courier) this.scene.entities[n]).food;
          cx = this.scene.entities[n].x / 7;
          cy = this.scene.entities[n].y / 7;
        }
      }

      this.scene.waterField(cx, cy);
    }
  }

  public int[] describe() {
    return new int[]{5, this.x, this.y, this.x - 6, this.y + 18, this.level, this.progress, this.buckets,
        this.state, this.lift};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(5);
    out.writeByte((byte) this.level);
    out.writeByte((byte) this.buckets);
    out.writeByte((byte) this.progress);
    out.writeByte((byte) this.watered);
    out.writeInt4(this.timer);
    return out.toBytes();
  }
}
