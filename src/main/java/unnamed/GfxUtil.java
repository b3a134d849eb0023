/*
 * Static helpers for drawing and loading resources. Images are loaded by resource path, optionally
 * unscrambled with a 4-byte XOR key stored at the start of each file, and kept in a cache keyed by
 * path until clearImageCache empties it. drawImage and drawRegion both call Config.getInstance and
 * then Graphics.drawRegion, and randomBit draws from a shared Random.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GfxUtil {

	private static Random rng = new Random();

	/**
	 * The small plain system font; the results of the other getFont calls are discarded.
	 */
	public static final Font font;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	private static Hashtable imageCache = new Hashtable(2);
	private static Image scratchImage = null;

	/**
	 * Returns 0 or 1 and ignores min and max: nextInt() % 2 is -1, 0 or 1, and the absolute value
	 * maps these to 0 or 1.
	 */
	public static int randomBit(int min, int max) {
		return Math.abs(rng.nextInt() % 2);
	}

	public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
		Config.getInstance();
		g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		Config.getInstance();
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
	}

	public static byte[] readResource(String path) {
		// Resolves the path through the String class, so the path must be absolute, such as
		// "/s_wbg1.png"; bytes are read one at a time until -1.
		InputStream is = path.getClass().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while (true) {
			try {
				if ((b = is.read()) < 0) {
					is.close();
					break;
				}
			} catch (IOException e) {
				// An I/O failure becomes a RuntimeException carrying the path and the error
				// message.
				throw new RuntimeException(new StringBuffer().append('[').append(path).append(']').append("没找到").append(e.getMessage()).toString());
			}
			baos.write(b);
		}
		return baos.toByteArray();
	}

	public static Image loadImage(String path) {
		return loadImageCached(imageCache, path, Config.getInstance().isImageEncrypted());
	}

	private static Image loadImageCached(Hashtable cache, String path, boolean useXor) {
		// On a cache hit the image is returned without reading the resource again.
		scratchImage = (Image) cache.get(path);
		byte[] imgData;

		if (scratchImage == null) {
			if (useXor) {
				imgData = readResource(path);
				byte[] key = new byte[4];
				// The first 4 bytes of the file are the key and are not part of the image.
				System.arraycopy(imgData, 0, key, 0, key.length);

				// XOR decryption
				int keyLen = key.length;
				int dataLen = imgData.length - 4;
				// A 10-byte file leaves 6 data bytes, which is one full 4-byte block plus a
				// remainder of 2; bytes 8 and 9 are XORed with key[0] and key[1].
				int blocks = dataLen / keyLen;
				int remainder = dataLen % keyLen;

				for (int b = 0; b < blocks; b++) {
					for (int k = 0; k < keyLen; k++) {
						int offset = 4;
						imgData[offset + b * keyLen + k] ^= key[k];
					}
				}

				if (remainder > 0) {
					int offset = 4 + blocks * keyLen;
					for (int k = 0; k < remainder; k++) {
						imgData[offset + k] ^= key[k];
					}
				}

				// Decodes the image from the bytes after the 4-byte key.
				scratchImage = Image.createImage(imgData, key.length, imgData.length - key.length);
				cache.put(path, scratchImage);
				if (scratchImage == null) {
					try {
						scratchImage = Image.createImage(path);
					} catch (IOException e) {
						System.out.println(new StringBuffer().append("找不到文件[").append(path).append(']').toString());
					}
					cache.put(path, scratchImage);
				}
			} else {
				try {
					// On failure a message is printed, nothing is cached and null is returned, so
					// the next call tries again.
					scratchImage = Image.createImage(path);
					cache.put(path, scratchImage);
				} catch (IOException e) {
					System.out.println(new StringBuffer().append("找不到文件[").append(path).append(']').toString());
				}
			}
		}

		return scratchImage;
	}

	public static void clearImageCache() {
		Hashtable cache = imageCache;
		if (cache != null) {
			Enumeration values = cache.elements();
			while (values.hasMoreElements()) {
				values.nextElement();
			}
			// After clearing, every load reads its resource again.
			cache.clear();
		}
	}

}
