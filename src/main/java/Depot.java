/**
 * The animal depot (slot 7): offers kinds 0..2 (animals), 3 (dog) and 4 (cat) for coins, at half
 * price while Game.perks[2] is set.
 */
public final class Depot extends Entity {
  /** Full prices of kinds 0..4. */
  public static int[] prices = {100, 250, 400, 200, 150};

  // Bit k set when kind k was affordable at the last update
  private int flags;

  public Depot(int slot, GameScene scene) {
    this.slot = slot;
    this.scene = scene;
  }

  public Depot(GameScene scene, byte[] record) {
    this.flags = this.readHeader(scene, record).readUnsignedByte();
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(8);
    out.writeByte((byte) this.flags);
    return out.toBytes();
  }

  private static int price(int kind) {
    return prices[kind] / (Game.perks[2] != 0 ? 2 : 1);
  }

  public int[] describe() {
    int[] info = new int[8];
    info[0] = 8;
    for (int k = 0; k < 5; ++k) {
      info[k + 3] = this.scene.coins >= price(k) ? 1 : 0;
    }
    return info;
  }

  public void update(int elapsedMs) {
    int[] info = this.describe();
    int now = 0;
    for (int k = 0; k < 5; ++k) {
      now |= info[k + 3] << k;
    }
    if (now != this.flags) {
      this.flags = now;
      this.scene.buildActions(0);
    }
  }

  /** Buys one of kind choice when affordable and there is room for it. */
  public void apply(int choice) {
    if (this.scene.coins >= price(choice) && this.scene.spawnUnit(choice)) {
      this.scene.coins -= price(choice);
    }
  }
}
