/*
 * Holds the game's text as a static array, loaded once from a file holding an int count followed
 * by that many UTF strings, and fills %name% tokens in it. Load errors are ignored, which leaves
 * strings null or partly filled.
 */
package unnamed;

import java.io.DataInputStream;

public class StringTable
{
  public static String[] strings = null;

  public static String lookup(int index, String[] args) {
    return replaceTokens(strings[index], args);
  }

  /**
   * args holds name and value pairs, so its length must be even. Only the first %name% for each
   * pair is replaced; duration and 42 turn %duration% into 42.
   */
  public static String replaceTokens(String s, String[] args) {
    for (int i = 0; i < args.length; i += 2) {
      s = replaceFirst(s, "%" + args[i] + "%", args[(i + 1)]);
    }
    return s;
  }

  public static void loadStrings(String filename) {
    try {
      Object anchor = new Object();
      DataInputStream dataFile = new DataInputStream(anchor.getClass().getResourceAsStream(filename));
      strings = new String[dataFile.readInt()];
      for (int i = 0; i < strings.length; i++)
        strings[i] = dataFile.readUTF();
      dataFile.close();
    }
    catch (Exception ex) {
    }
  }

  public static String replaceFirst(String original, String pattern, String replace) {
    if (original == null) {
      return null;
    }
    if ((pattern == null) || (pattern.length() == 0)) {
      return original;
    }
    if (replace == null) {
      return original;
    }
    int index = original.indexOf(pattern);
    if (index > -1) {
      original = original.substring(0, index) + replace + original.substring(index + pattern.length(), original.length());
    }
    return original;
  }
}
