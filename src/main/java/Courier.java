import java.util.Random;

/**
 * A farm animal of kind 0..2 grazing the field (field coordinates). Its food falls over
 * time; below 50 it walks to the nearest grass and eats; while fed it drops its good every 10 s;
 * left at 0 with no grass for 15 s it dies. state: 0 walking, 1 eating, 2 starving.
 */
public final class Courier extends Entity {
  static final Random RANDOM = new Random();

  public int kind;
  public int food = 100;
  private int dir;
  private int tx;
  private int ty;
  // ms towards the next good, the eating or starving time, the food fall remainder, the step
  // remainder
  private int made;
  private int timer;
  private int hunger;
  private int pace;

  public Courier(int slot, GameScene scene, int kind) {
    this.slot = slot;
    this.scene = scene;
    this.kind = kind;
    this.x = this.tx = spot();
    this.y = this.ty = spot();
  }

  public Courier(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.kind = in.readInt4();
    this.food = in.readInt4();
    this.dir = in.readInt4();
    this.tx = in.readInt4();
    this.ty = in.readInt4();
    this.made = in.readInt4();
    this.timer = in.readInt4();
    this.hunger = in.readInt4();
  }

  /**
   * A random field coordinate that keeps a walker inside the 70 px field.
   */
  static int spot() {
    return 5 + (RANDOM.nextInt() >>> 1) % 60;
  }

  /**
   * Moves e by up to n px on each axis towards (tx, ty). Returns the direction walked (0 right, 1
   * down, 2 left, 3 up), or -1 once e stands there.
   */
  static int walk(Entity e, int tx, int ty, int n) {
    int dx = tx - e.x;
    int dy = ty - e.y;
    e.x = Game.stepTowards(e.x, tx, n);
    e.y = Game.stepTowards(e.y, ty, n);
    if (e.x == tx && e.y == ty) {
      return -1;
    }

    return Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 2) : (dy > 0 ? 1 : 3);
  }

  public void update(int elapsedMs) {
    this.hunger += elapsedMs;
    this.food = Math.max(0, this.food - this.hunger / 200);
    this.hunger %= 200;
    if (this.food >= 50) {
      this.made += elapsedMs;
      if (this.made >= 10000) {
        this.made = 0;
        this.scene.queueParcel(this.kind, this.x + this.scene.entities[6].x, this.y + this.scene.entities[6].y);
      }
    }

    int[][] cells = ((Board) this.scene.entities[6]).cells;
    this.timer += elapsedMs;
    if (this.state == 1) {
      // One bite (a step of grass, 10 food) every 500 ms until full or the cell is bare.
      if (this.timer >= 500) {
        this.timer = 0;
        if (cells[this.x / 7][this.y / 7] > 0) {
          --cells[this.x / 7][this.y / 7];
          this.food = Math.min(100, this.food + 10);
        }

        if (this.food == 100 || cells[this.x / 7][this.y / 7] == 0) {
          this.state = 0;
        }
      }

      return;
    }

    boolean hungry = this.food < 50;
    if (hungry) {
      int best = 9999;
      for (int cx = 0; cx < 10; ++cx) {
        for (int cy = 0; cy < 10; ++cy) {
          int d = Math.abs(cx * 7 + 3 - this.x) + Math.abs(cy * 7 + 3 - this.y);
          if (cells[cx][cy] > 0 && d < best) {
            best = d;
            this.tx = cx * 7 + 3;
            this.ty = cy * 7 + 3;
          }
        }
      }

      hungry = best < 9999;
      if (!hungry && this.food == 0) {
        if (this.state != 2) {
          this.state = 2;
          this.timer = 0;
        }

        return;
      }
    }

    this.state = 0;
    this.pace += elapsedMs;
    int d = walk(this, this.tx, this.ty, this.pace / 50);
    this.pace %= 50;
    if (d != -1) {
      this.dir = d;
    } else if (hungry) {
      this.state = 1;
      this.timer = 0;
    } else {
      this.tx = spot();
      this.ty = spot();
    }
  }

  public boolean isDone() {
    return this.state == 2 && this.timer >= 15000;
  }

  public int[] hitBox() {
    return new int[]{this.x, this.y, 12, 12, this.slot, 0, this.kind};
  }

  public int[] describe() {
    return new int[]{1, this.x, this.y, this.kind, this.y, this.dir, this.made / 100,
        this.state == 1 ? this.timer / 50 % 10 : -1, this.state == 2 ? this.timer / 300 % 3 : -1, 0,
        this.food < 50 ? 1 : 0};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(1);
    out.writeInt4(this.kind);
    out.writeInt4(this.food);
    out.writeInt4(this.dir);
    out.writeInt4(this.tx);
    out.writeInt4(this.ty);
    out.writeInt4(this.made);
    out.writeInt4(this.timer);
    out.writeInt4(this.hunger);
    return out.toBytes();
  }
}
