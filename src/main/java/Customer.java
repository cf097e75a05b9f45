/**
 * A dog (kind 3), cat (4) or bear (5) on the field (field coordinates). A bear roams and, while
 * free, knocks animals and goods off the field; three FIRE presses cage it for the storehouse to
 * collect, and a dog chases it away. A cat fetches claimed goods to the storehouse. state: 0 on the
 * field, 1 leaving, 2 gone.
 */
public final class Customer extends Entity {
  public int kind;
  public int caged;
  public int linkedIndex = -1;
  private int speed;
  private int dir;
  private int tx;
  private int ty;
  // Cage thirds, ms spent caged, step remainder
  private int cage;
  private int timer;
  private int pace;
  private boolean begun;

  public Customer(int slot, GameScene scene, int kind, int speed) {
    this.slot = slot;
    this.scene = scene;
    this.kind = kind;
    this.speed = speed;
    this.x = this.tx = Courier.spot();
    this.y = this.ty = Courier.spot();
  }

  public Customer(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.kind = in.readInt4();
    this.caged = in.readInt4();
    this.linkedIndex = in.readInt4();
    this.speed = in.readInt4();
    this.dir = in.readInt4();
    this.tx = in.readInt4();
    this.ty = in.readInt4();
    this.cage = in.readInt4();
    this.timer = in.readInt4();
    // A restored scene rebuilds its actions itself.
    this.begun = true;
  }

  public void update(int elapsedMs) {
    if (this.state == 1) {
      this.scene.addEffect(new int[]{this.x < 35 ? 4 : 5, this.x, this.y, 2});
      this.scene.buildActions(3);
      this.state = 2;
      return;
    }

    if (!this.begun && this.kind == 5) {
      this.scene.buildActions(0);
    }

    this.begun = true;
    Entity partner = this.linkedIndex == -1 ? null : this.scene.entities[this.linkedIndex];
    Customer other = partner instanceof Customer ? (Customer) partner : null;
    if (this.kind == 5) {
      if (other == null || other.kind != 3 || other.linkedIndex != this.slot) {
        this.linkedIndex = -1;
      }

      if (this.caged == 1) {
        this.timer += elapsedMs;
        if (this.timer >= 15000) {
          this.caged = this.cage = this.timer = 0;
          this.scene.buildActions(0);
        }

        return;
      }

      if (this.cage > 0) {
        return;
      }
    } else if (this.kind == 3) {
      if (other == null || other.kind != 5 || other.state != 0 || other.caged != 0 || other.linkedIndex != this.slot) {
        this.linkedIndex = this.scene.assignBear(this.slot);
        partner = this.linkedIndex == -1 ? null : this.scene.entities[this.linkedIndex];
      }
    } else if (!(partner instanceof Parcel)) {
      this.linkedIndex = this.scene.claimParcel();
      partner = this.linkedIndex == -1 ? null : this.scene.entities[this.linkedIndex];
    }

    if (partner != null) {
      this.tx = partner.x;
      this.ty = partner.y;
      if (this.kind == 4) {
        this.tx -= this.scene.entities[6].x;
        this.ty -= this.scene.entities[6].y;
      }
    }

    // A bear walks speed px per 200 ms, dogs and cats twice as fast.
    this.pace += elapsedMs * this.speed * (this.kind == 5 ? 1 : 2);
    int d = Courier.walk(this, this.tx, this.ty, this.pace / 200);
    this.pace %= 200;
    if (d != -1) {
      this.dir = d;
    }

    if (partner == null) {
      if (d == -1) {
        this.tx = Courier.spot();
        this.ty = Courier.spot();
      }
    } else if (this.kind == 3) {
      if (Math.abs(this.tx - this.x) <= 16 && Math.abs(this.ty - this.y) <= 16) {
        partner.state = 1;
      }
    } else if (d == -1) {
      this.scene.collectParcel(this.linkedIndex);
      this.linkedIndex = -1;
    }
  }

  /**
   * A third of a cage on a free bear; the third caged it.
   */
  public void activate() {
    if (this.caged == 0 && ++this.cage == 3) {
      this.caged = 1;
      this.scene.buildActions(1);
    }
  }

  public boolean isDone() {
    return this.state == 2;
  }

  public int[] hitBox() {
    return new int[]{this.x, this.y, 14, 14, this.slot, this.kind == 5 && this.state == 0 && this.caged == 0 ? 1 : 0, this.kind};
  }

  public int[] describe() {
    return new int[]{9, this.x, this.y, this.kind, this.y, this.dir, this.cage > 0 ? this.cage * 100 / 3 : -1, 0, 0, 0, 0, 0,
        this.timer >= 12000 ? 2 : this.cage > 0 ? 1 : 0, this.linkedIndex};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(9);
    out.writeInt4(this.kind);
    out.writeInt4(this.caged);
    out.writeInt4(this.linkedIndex);
    out.writeInt4(this.speed);
    out.writeInt4(this.dir);
    out.writeInt4(this.tx);
    out.writeInt4(this.ty);
    out.writeInt4(this.cage);
    out.writeInt4(this.timer);
    return out.toBytes();
  }
}
