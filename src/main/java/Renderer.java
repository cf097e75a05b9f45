import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites and panels. The sprite table comes from /sprites.txt: "f ID COUNT" gives a sprite's
 * frame count and "p ID FRAME x y x y ..." a frame's marker points. Sprite id's image is
 * /s<id>.png, a strip of equal-width frames.
 */
public final class Renderer {
  private static final int SPRITES = 60;
  private static final int GROUND = 0x6b8e23;
  private static final int PANEL = 0xf5deb3;
  private static final int BORDER = 0x5a3a1a;
  private static final int HEADER = 0xdeb887;

  /**
   * 0 draws whole sprites. A positive value draws them only below that y, a negative one only left
   * of x = -clipEdge.
   */
  public static int clipEdge = 0;
  private static int[] frameCounts = new int[SPRITES];
  private static int[][][][] points = new int[SPRITES][][][];
  private static Image[] images = new Image[SPRITES];
  private static boolean[] loaded = new boolean[SPRITES];

  public static void load() {
    String[] lines = Strings.readLines("/sprites.txt");

    for (int n = 0; n < lines.length; ++n) {
      int[] v = Strings.parseInts(lines[n]);
      if (lines[n].startsWith("f ")) {
        frameCounts[v[0]] = v[1];
      } else if (lines[n].startsWith("p ")) {
        int[][][] frames = points[v[0]];
        if (frames == null || frames.length <= v[1]) {
          frames = new int[v[1] + 1][][];
          if (points[v[0]] != null) {
            System.arraycopy(points[v[0]], 0, frames, 0, points[v[0]].length);
          }

          points[v[0]] = frames;
        }

        frames[v[1]] = new int[v.length - 2 >> 1][];
        for (int k = 0; k < frames[v[1]].length; ++k) {
          frames[v[1]][k] = new int[]{v[2 + (k << 1)], v[3 + (k << 1)]};
        }
      }
    }
  }

  private static Image image(int id) {
    if (!loaded[id]) {
      loaded[id] = true;
      try {
        images[id] = Image.createImage("/s" + id + ".png");
      } catch (Exception e) {
        images[id] = null;
      }
    }

    return images[id];
  }

  private static int frames(int id) {
    return frameCounts[id] > 0 ? frameCounts[id] : 1;
  }

  // Draws a frame with its top-left at (x, y), inside the clip rectangle given.
  private static void drawClipped(Graphics g, int id, int frame, int x, int y, int cx, int cy, int cw, int ch) {
    Image image = image(id);
    if (image != null && frame >= 0) {
      int w = image.getWidth() / frames(id);
      g.setClip(cx, cy, cw, ch);
      g.clipRect(x, y, w, image.getHeight());
      g.drawImage(image, x - frame % frames(id) * w, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, Screen.width, Screen.height);
    }
  }

  /**
   * Returns the frame after this one, wrapping to 0.
   */
  public static int drawSprite(Graphics g, int id, int frame, int x, int y) {
    if (clipEdge > 0) {
      drawClipped(g, id, frame, x, y, 0, clipEdge, Screen.width, Screen.height);
    } else if (clipEdge < 0) {
      drawClipped(g, id, frame, x, y, 0, 0, -clipEdge, Screen.height);
    } else {
      drawClipped(g, id, frame, x, y, 0, 0, Screen.width, Screen.height);
    }

    return (frame + 1) % frames(id);
  }

  /**
   * Draws a frame with only its top percent shown; a w or h of -1 is the frame's own size.
   */
  public static void drawIcon(Graphics g, int id, int frame, int x, int y, int w, int h, int percent) {
    Image image = image(id);
    if (image != null) {
      if (w == -1) {
        w = image.getWidth() / frames(id);
      }

      if (h == -1) {
        h = image.getHeight();
      }

      drawClipped(g, id, frame, x, y, x, y, w, h * percent / 100);
    }
  }

  /**
   * The marker points {x, y} of a frame shifted by (dx, dy), as a new array on every call.
   */
  public static int[][] markerPoints(int id, int frame, int dx, int dy) {
    int[][] rows = points[id][frame];
    int[][] shifted = new int[rows.length][];

    for (int n = 0; n < rows.length; ++n) {
      shifted[n] = new int[]{rows[n][0] + dx, rows[n][1] + dy};
    }

    return shifted;
  }

  public static void drawBackground(Graphics g, int frame, int x, int y) {
    g.setClip(0, 0, Screen.width, Screen.height);
    g.setColor(GROUND);
    g.fillRect(0, 0, Screen.width, Screen.height);
    drawSprite(g, 0, frame, x, y);
  }

  /**
   * A filled w*h box centred on the screen. Returns its {x, y}.
   */
  public static int[] drawPanel(Graphics g, int w, int h, String title, int id, int style) {
    return drawPanelAt(g, w, h, title, id, style, new int[]{Screen.width - w >> 1, Screen.height - h >> 1});
  }

  /**
   * A filled w*h box at box[0], box[1], the screen behind shaded unless Game.noShade is set;
   * with style 0 a title goes in a header row above it.
   */
  public static int[] drawPanelAt(Graphics g, int w, int h, String title, int id, int style, int[] box) {
    g.setClip(0, 0, Screen.width, Screen.height);
    if (!Game.noShade) {
      // Every other line darkened
      g.setColor(0);
      for (int row = 0; row < Screen.height; row += 2) {
        g.drawLine(0, row, Screen.width, row);
      }
    }

    g.setColor(PANEL);
    g.fillRect(box[0], box[1], w, h);
    g.setColor(BORDER);
    g.drawRect(box[0], box[1], w - 1, h - 1);
    drawSprite(g, id, 0, box[0], box[1]);
    if (style == 0 && title != null) {
      int height = Game.fontSet[0].lineHeight() + 4;
      g.setColor(HEADER);
      g.fillRect(box[0], box[1] - height, w, height);
      Game.fontSet[0].draw(g, title, box[0] + (w >> 1), box[1] - height + 2, Graphics.TOP | Graphics.HCENTER);
    }

    return box;
  }

  // Rectangles {x, y, w, h, ...}
  public static boolean collides(int[] a, int[] b) {
    return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
  }

  // "m:ss"
  public static String formatTime(long ms) {
    long seconds = ms / 1000L;
    long rest = seconds % 60L;
    return seconds / 60L + (rest < 10L ? ":0" : ":") + rest;
  }

  /**
   * Point k of steps on an arc rising up to 30 px, from (x1, y1) at k = 0 to (x0, y0) at k = steps.
   */
  public static int[] ringPoint(int x0, int y0, int x1, int y1, int steps, int k) {
    return new int[]{x1 + (x0 - x1) * k / steps,
        y1 + (y0 - y1) * k / steps - 120 * k * (steps - k) / (steps * steps)};
  }

  /**
   * Draws text word-wrapped to width with Game.fontSet[font], each line font height + spacing
   * below the last. Returns the number of lines.
   */
  public static int wrapText(Graphics g, String text, int font, int x, int y, int anchor, int width, int spacing) {
    GameFont f = Game.fontSet[font];
    int lines = 0;
    int start = 0;

    while (start < text.length()) {
      int end = start;
      int next = text.indexOf(' ', start);

      // Takes words while they fit; a lone word longer than width stands on its own line.
      while (true) {
        int wordEnd = next == -1 ? text.length() : next;
        if (end > start && f.width(text.substring(start, wordEnd)) > width) {
          break;
        }

        end = wordEnd;
        if (next == -1) {
          break;
        }

        next = text.indexOf(' ', next + 1);
      }

      f.draw(g, text.substring(start, end), x, y + lines * (f.lineHeight() + spacing), anchor);
      ++lines;
      start = end + 1;
    }

    return lines;
  }
}
