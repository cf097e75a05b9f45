/**
 * The field (slot 6): 10x10 cells of 7 px with grass 0..16 that animals eat and the well waters.
 */
public final class Board extends Entity {
  public int x0;
  public int y0;
  public int width = 70;
  public int height = 70;
  public int[][] cells = new int[10][10];

  public Board(int slot, GameScene scene, int[] pos) {
    this.slot = slot;
    this.scene = scene;
    this.x = this.x0 = pos[0];
    this.y = this.y0 = pos[1];
    for (int n = 0; n < 100; ++n) {
      this.cells[n / 10][n % 10] = 8;
    }
  }

  public Board(GameScene scene, byte[] record) {
    ByteStream in = this.readHeader(scene, record);
    this.x0 = this.x;
    this.y0 = this.y;
    for (int n = 0; n < 100; ++n) {
      this.cells[n / 10][n % 10] = in.readUnsignedByte();
    }
  }

  /**
   * Grows the 3x3 cells around (cx, cy) to full grass.
   */
  public void water(int cx, int cy) {
    for (int i = cx - 1; i <= cx + 1; ++i) {
      for (int j = cy - 1; j <= cy + 1; ++j) {
        if (i >= 0 && i < 10 && j >= 0 && j < 10) {
          this.cells[i][j] = 16;
        }
      }
    }
  }

  public int[] describe() {
    return new int[]{7, this.x, this.y};
  }

  public byte[] serialize() {
    ByteStream out = this.writeHeader(7);
    for (int n = 0; n < 100; ++n) {
      out.writeByte((byte) this.cells[n / 10][n % 10]);
    }

    return out.toBytes();
  }
}
