/**
 * A building on plot place 0..5 (an empty lot until built): fed one good of its kind from the
 * storehouse, it works and drops its product as a parcel.
 */
public final class Plot extends Entity {
  // {drop dx, drop dy, 0, gauge dx, gauge dy, ticker dx, ticker dy} for the left and right places
  private static final int[][] OFFSETS = {{14, 42, 0, -14, 4, 20, 10}, {14, 42, 0, 44, 4, 4, 10}};
  // Work for one product
  private static final int WORK = 60000;
  public int kind;
  // Built level, 0 for an empty lot
  public int level;
  public int place;
  public int[] offsets;
  // Work done, rising by level + 3 per ms
  private int work;

  public Plot(int slot, GameScene scene, int place, int value) {
    this.slot = slot;
    this.scene = scene;
    this.place = place;
    this.kind = value / 10;
    this.x = GameScene.positions[place][0];
    this.y = GameScene.positions[place][1];
    this.offsets = OFFSETS[place / 3];
  }

  public Plot(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.kind = in.readUnsignedByte();
    this.level = in.readUnsignedByte();
    this.place = in.readUnsignedByte();
    this.work = in.readInt4();
    this.offsets = OFFSETS[this.place / 3];
  }

  public void update(int elapsedMs) {
    this.lift = Game.stepTowards(this.lift, 0, 15);
    if (this.state == 1 && (this.work += elapsedMs * (this.level + 3)) >= WORK) {
      this.state = 0;
      this.work = 0;
      this.scene.queueParcel(3 + this.kind, this.x + this.offsets[0], this.y + this.offsets[1]);
      ++Game.tallies[2];
    }
  }

  public boolean isReady() {
    return this.level > 0 && this.state == 0 && ((Hero) this.scene.entities[0]).goods[this.kind] > 0;
  }

  // Takes one good from the storehouse and starts working
  public void activate() {
    Hero hero = (Hero) this.scene.entities[0];
    --hero.goods[this.kind];
    --hero.total;
    this.scene.addEffect(new int[]{2, 1, this.kind, this.x + this.offsets[0], this.y + this.offsets[1]});
    this.state = 1;
  }

  public int[] describe() {
    return new int[]{0, this.x, this.y, this.state == 1 ? this.work / 1500 % 4 : 0, this.x + this.offsets[3],
        this.y + this.offsets[4], this.level, this.work * 100 / WORK, this.state, this.place, this.lift};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(0);
    out.writeByte((byte) this.kind);
    out.writeByte((byte) this.level);
    out.writeByte((byte) this.place);
    out.writeInt4(this.work);
    return out.toBytes();
  }
}
