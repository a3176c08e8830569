/*
 * Reads resource files made of length-prefixed blocks, each an int byte count followed by that
 * many bytes, and turns them into byte arrays and images. readImages handles sets whose images
 * share a common leading byte prefix.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream
{
  public boolean loaded = false;

  public ResourceReader(InputStream in) {
    super(in);
  }
  /**
   * Resolves the path through the String class, so names must begin with a slash to be absolute.
   * Exceptions are printed and null is returned.
   */
  public static ResourceReader open(String filename) {
    ResourceReader fr = null;
    try {
      InputStream cachedStream = filename.getClass().getResourceAsStream(filename);
      System.gc();
      fr = new ResourceReader(cachedStream);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return fr;
  }

  public byte[] readByteArray() throws IOException {
    byte[] imageData = new byte[readInt()];
    readFully(imageData);
    return imageData;
  }

  public void skipBlocks(int count) throws IOException {
    while (count > 0) {
      skipBytes(readInt());
      count--;
    }
  }

  public Image readImage() throws IOException {
    byte[] imageData = readByteArray();
    return Image.createImage(imageData, 0, imageData.length);
  }

  /**
   * Skips a leading int, then reads a count, a shared prefix and, for each image, its full length
   * and the bytes after the prefix. A 100-byte prefix with length 250 reads 150 more bytes. The
   * first image read goes to the last index.
   */
  public Image[] readImages() throws IOException {
    readInt();
    int count = readInt();
    Image[] images = new Image[count];
    int len = readInt();
    byte[] baseImageData = new byte[len];
    readFully(baseImageData);
    while (--count >= 0) {
      len = readInt();
      byte[] imageData = new byte[len];
      System.arraycopy(baseImageData, 0, imageData, 0, baseImageData.length);
      readFully(imageData, baseImageData.length, len - baseImageData.length);
      images[count] = Image.createImage(imageData, 0, imageData.length);
    }
    return images;
  }
}
