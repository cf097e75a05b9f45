/*
 * Builds a static key-to-text table from a UTF-8 resource, then reads two on/off flags from it.
 * lookup falls back to the key itself and lookupNumber to the caller's default, so both answer
 * even before load runs. readLines and parseInts also serve other line-based resources. Values put
 * by writeCounter go into the same table and are lost when load replaces it.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The text table from /strings.txt (KEY=text lines, UTF-8). Values written with writeCounter stay
 * in memory only.
 */
public final class Strings {
  private static Hashtable table = new Hashtable();
  public static boolean smsMode;
  public static boolean defaultEnding;

  public static void load() {
    table = new Hashtable();
    String[] lines = readLines("/strings.txt");

    for (int n = 0; n < lines.length; ++n) {
      int at = lines[n].indexOf('=');
      // Lines with no '=', or starting with one, are skipped; for a repeated key the later line
      // wins.
      if (at > 0) {
        table.put(lines[n].substring(0, at), lines[n].substring(at + 1));
      }
    }

    smsMode = lookupNumber("SMS", 0) == 1;
    defaultEnding = lookupNumber("ENDING", 0) == 1;
  }

  /**
   * The lines of a UTF-8 resource, without line ends; none when it is missing.
   */
  public static String[] readLines(String path) {
    Vector lines = new Vector();
    try {
      InputStream stream = Strings.class.getResourceAsStream(path);
      InputStreamReader in = new InputStreamReader(stream, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = in.read()) != -1) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }

      // Text after the last line break is kept, so "a\nb\n" gives {"a", "b", ""}.
      lines.addElement(line.toString());
      in.close();
    } catch (Exception e) {
      // A missing resource reads as no lines.
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * The whole numbers in a line, skipping anything else. For example, "p 7 0 12 -3" gives
   * {7, 0, 12, -3}.
   */
  public static int[] parseInts(String line) {
    // No line holds more numbers than characters, so this array never overflows.
    int[] found = new int[line.length()];
    int count = 0;
    int n = 0;

    while (n < line.length()) {
      int start = n;
      if (line.charAt(n) == '-') {
        ++n;
      }

      while (n < line.length() && Character.isDigit(line.charAt(n))) {
        ++n;
      }

      // A '-' with no digits after it is not a number, and the scan restarts one past it, so "a-b"
      // gives {}. A digit run too large for an int makes parseInt throw NumberFormatException out
      // of this method.
      if (n > start && line.charAt(n - 1) != '-') {
        found[count++] = Integer.parseInt(line.substring(start, n));
      } else {
        n = start + 1;
      }
    }

    int[] result = new int[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  public static String lookup(String key) {
    String text = (String) table.get(key);
    return text == null ? key : text;
  }

  public static int lookupNumber(String key, int def) {
    try {
      // A missing key (null cast) and text that is not a whole number both end in the default;
      // spaces around the number are allowed.
      return Integer.parseInt(((String) table.get(key)).trim());
    } catch (Exception e) {
      return def;
    }
  }

  public static void writeCounter(String key, String value) {
    table.put(key, value);
  }
}
