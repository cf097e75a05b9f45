/**
 * The truck (slot 4). At home it is loaded from the storehouse and the field through the shop
 * screen; sent off, it drives out and back (~20 s) and brings home the value of its cargo.
 */
public final class Shop extends Entity {
  /** Price per unit of goods 0..9 and of live animals 10..12. */
  public static final int[] prices = {5, 8, 12, 20, 25, 30, 35, 40, 50, 100, 60, 150, 250};
  private static final int HALF_TRIP = 10000;

  public int level;
  public int value;
  /** Rows {good, units 0..10, percent}; one row per level. */
  public int[][] lines;
  /** Rows {good, units available, price}, rows with units first. */
  public int[][] orders = new int[13][3];
  private int asked;
  private int trip;

  public Shop(int slot, GameScene scene, int[] pos, int startLevel) {
    this.slot = slot;
    this.scene = scene;
    this.x = pos[0];
    this.y = pos[1];
    this.level = startLevel >= 6 ? startLevel : 1;
    this.lines = new int[this.level][3];
  }

  public Shop(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.level = in.readUnsignedByte();
    this.value = in.readInt4();
    this.asked = in.readUnsignedByte();
    this.trip = in.readInt4();
    this.lines = new int[in.readUnsignedByte()][];
    for (int n = 0; n < this.lines.length; ++n) {
      this.lines[n] = in.readInts();
    }
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(6);
    out.writeByte((byte) this.level);
    out.writeInt4(this.value);
    out.writeByte((byte) this.asked);
    out.writeInt4(this.trip);
    out.writeByte((byte) this.lines.length);
    for (int n = 0; n < this.lines.length; ++n) {
      out.writeInts(this.lines[n]);
    }
    return out.toBytes();
  }

  public int[] describe() {
    return new int[]{6, this.x, this.y, this.level, this.asked, this.state == 0 ? 1 : 0, 0, 0, this.lift};
  }

  /**
   * {trip percent 0..100..0, frame 0..3, 0 out / 1 back, bounce 0..1}, or null at home.
   */
  public int[] gauge() {
    if (this.state == 0) {
      return null;
    }
    int back = this.trip >= HALF_TRIP ? 1 : 0;
    int percent = (back == 0 ? this.trip : 2 * HALF_TRIP - this.trip) * 100 / HALF_TRIP;
    return new int[]{percent, this.trip / 150 % 4, back, this.trip / 300 % 2};
  }

  public void update(int elapsedMs) {
    this.lift = Math.max(0, this.lift - elapsedMs / 5);
    if (this.state == 1) {
      this.trip += elapsedMs;
      if (this.trip >= 2 * HALF_TRIP) {
        this.state = 0;
        this.trip = 0;
        this.scene.coins += this.value;
        this.scene.addEffect(new int[]{0, this.value});
        this.value = 0;
        this.scene.buildActions(0);
      }
    }
    this.refresh();
  }

  /** At home: asks GameScene to open the shop screen. */
  public void activate() {
    if (this.state == 0) {
      this.asked = 1;
      this.scene.setPaused(true);
      this.refresh();
    }
  }

  /**
   * 0 close, 1 load order cursor[1] + cursor[2] (one unit in column 0, all that fit in column 1),
   * 2 send a loaded truck, 3 unload everything.
   */
  public void select(int action, int[] cursor) {
    Hero hero = (Hero) this.scene.entities[0];
    if (action == 0) {
      this.asked = 0;
      this.scene.shopOpen = false;
      this.scene.setPaused(false);
    } else if (action == 1) {
      int[] order = this.orders[cursor[1] + cursor[2]];
      int good = order[0];
      int left = cursor[0] == 0 ? Math.min(1, order[1]) : order[1];
      for (int n = 0; n < this.lines.length && left > 0; ++n) {
        int[] line = this.lines[n];
        if (line[1] == 0 || line[0] == good) {
          int units = Math.min(left, 10 - line[1]);
          line[0] = good;
          line[1] += units;
          left -= units;
          if (good < 10) {
            hero.goods[good] -= units;
            hero.total -= units;
          }
        }
      }
    } else if (action == 3) {
      for (int n = 0; n < this.lines.length; ++n) {
        int[] line = this.lines[n];
        while (line[1] > 0 && (line[0] >= 10 || hero.take(line[0]))) {
          --line[1];
        }
      }
    } else if (action == 2 && this.value > 0) {
      // Animals leave the field now, as many as are still there.
      int[] ctx = this.scene.getStock();
      int units = 0;
      for (int n = 0; n < this.lines.length; ++n) {
        int[] line = this.lines[n];
        if (line[0] >= 10) {
          line[1] = Math.max(0, Math.min(line[1], ctx[line[0]]));
          ctx[line[0]] -= line[1];
          if (line[1] > 0) {
            this.scene.removeEntities(line[0] - 10, line[1]);
          }
        }
        units += line[1];
      }
      this.refresh();
      Game.tallies[1] += units;
      this.lines = new int[this.level][3];
      this.state = 1;
      this.select(0, null);
      this.scene.buildActions(0);
    }
    this.refresh();
  }

  // Grows lines to the level; at home recounts the cargo value and rebuilds orders.
  private void refresh() {
    if (this.lines.length < this.level) {
      int[][] grown = new int[this.level][3];
      System.arraycopy(this.lines, 0, grown, 0, this.lines.length);
      this.lines = grown;
    }
    if (this.state != 0) {
      return;
    }
    int[] ctx = this.scene.getStock();
    this.value = 0;
    for (int n = 0; n < this.lines.length; ++n) {
      int[] line = this.lines[n];
      line[2] = line[1] * 10;
      this.value += line[1] * prices[line[0]];
      if (line[0] >= 10) {
        ctx[line[0]] -= line[1];
      }
    }
    int row = 0;
    for (int pass = 0; pass < 2; ++pass) {
      for (int good = 0; good < 13; ++good) {
        if (ctx[good] > 0 == (pass == 0)) {
          this.orders[row][0] = good;
          this.orders[row][1] = Math.max(0, ctx[good]);
          this.orders[row++][2] = prices[good];
        }
      }
    }
  }
}
