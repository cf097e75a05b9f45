/**
 * The price sign of the building in slot target: builds or upgrades it for value * (level + 1)
 * coins, up to level 5; a level-5 well or truck offers the super upgrade instead.
 */
public final class Ticker extends Entity {
  private int target;
  private int value;

  public Ticker(int slot, GameScene scene, int target, int value) {
    this.slot = slot;
    this.scene = scene;
    this.target = target;
    this.value = value;
    int[] info = scene.describeEntity(target);
    this.x = info[4];
    this.y = info[5];
  }

  public Ticker(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.target = in.readUnsignedByte();
    this.value = in.readInt4();
  }

  // {kind, level, price}
  private int[] info() {
    int[] info = this.scene.describeEntity(this.target);
    info[2] = this.value * (info[1] + 1);
    return info;
  }

  // A well or truck at level 5 or 6 can still be raised by the super upgrade
  private static boolean isSuper(int[] info) {
    return info[1] >= 5 && info[1] < 7 && (info[0] == 6 || info[0] == 8);
  }

  public boolean canActivate() {
    int[] info = this.info();
    return info[1] < 5 && this.scene.coins >= info[2] || isSuper(info);
  }

  // Opens the detail dialog
  public void activate() {
    Game.detailSlot = this.slot;
    this.scene.setPaused(true);
  }

  /**
   * The dialog's yes: offers the super upgrade, or pays and raises the target's level, or flashes
   * the coins when they are too few.
   */
  public void press() {
    int[] info = this.info();
    Entity entity = this.scene.entities[this.target];
    if (isSuper(info)) {
      SmsTask.upgradeSlot = this.target;
      Game.messageId = 7;
      Game.paused = true;
    } else if (this.scene.coins >= info[2]) {
      this.scene.coins -= info[2];
      if (entity instanceof Plot) {
        ++((Plot) entity).level;
      } else if (entity instanceof Worker) {
        ++((Worker) entity).level;
      } else if (entity instanceof Hero) {
        ++((Hero) entity).level;
      } else {
        ++((Shop) entity).level;
      }

      entity.lift = 90;
      Game.buildingLevels[info[0]][0] = Math.max(Game.buildingLevels[info[0]][0], info[1] + 1);
    } else {
      this.scene.flashRefusal(0);
    }
  }

  public int[] describe() {
    int[] info = this.info();
    return new int[]{4, this.x, this.y, info[1] >= 5 ? 2 : this.scene.coins >= info[2] ? 0 : 1, info[2], 1,
        info[0] < 6 && info[1] == 0 ? 1 : 0, this.target};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(4);
    out.writeByte((byte) this.target);
    out.writeInt4(this.value);
    return out.toBytes();
  }
}
