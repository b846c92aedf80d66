package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image of a data file. In the stream it is an int byte count followed by that many bytes of
 * PNG.
 */
public final class ImageResource {

	public Image image;

	/**
	 * Reads one image record from the stream.
	 */
	public static ImageResource load(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		ImageResource res = new ImageResource();
		res.image = Image.createImage(data, 0, data.length);
		return res;
	}

	public void release() {
		image = null;
	}
}
