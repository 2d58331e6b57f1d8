/*
 * Stand-in for the image enhancement wrapper com.zenvetia.enhance.JNISDK_ENHANCE (image
 * enhancement, card edge finding and dock capture). Plain Java, no native library: enhancement
 * passes the image through unchanged, edge finding finds no edge and reports the whole image as
 * the card, and dock capture never sees a stable card.
 */
package com.zenvetia.enhance;

import java.io.FileOutputStream;
import java.io.IOException;

public class JNISDK_ENHANCE
{
	/**
	 * Writes the source JPEG unchanged to picName when a path is given; no binary image is made
	 * at binaryPicName and quard is left as it is. Returns 0, or -1 if writing failed.
	 */
	public static int AutoImageProcess(byte[] srcImage, int bmpSize, int type, int[] quard,
			byte[] binaryPicName, byte[] picName, int autoDistinguish)
	{
		if (srcImage == null || srcImage.length == 0)
			return -1;
		if (picName == null || picName.length == 0)
			return 0;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new String(picName));
			out.write(srcImage);
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * There is no capture memory to set up; always succeeds.
	 */
	public static boolean CreateCaptram()
	{
		return true;
	}

	public static void ResetCapRAM()
	{
	}

	/**
	 * Finds no card edge: quard gets the corners of the whole image in the order the callers use
	 * (bottom-left, bottom-right, top-left, top-right as x,y pairs). If the JPEG size cannot be
	 * read, quard is left unchanged.
	 */
	public static void HoughTrans_Color(byte[] image, int option, int[] quard)
	{
		int[] size = jpegSize(image);
		if (size == null || quard == null || quard.length < 8)
			return;
		int w = size[0];
		int h = size[1];
		quard[0] = 0;
		quard[1] = h;
		quard[2] = w;
		quard[3] = h;
		quard[4] = 0;
		quard[5] = 0;
		quard[6] = w;
		quard[7] = 0;
	}

	/**
	 * Dock capture: 0 means no stable card yet.
	 */
	public static int ImgStableQR_YUV(byte[] yuv, int width, int height, int threshold)
	{
		return 0;
	}

	/**
	 * Copies the source JPEG into output unchanged. Returns its length, or -1 if it does not fit.
	 */
	public static int LightCorrect(byte[] srcImage, int option, byte[] output)
	{
		return copy(srcImage, output);
	}

	/**
	 * Copies the source JPEG into output unchanged (no clipping). Returns its length, or -1 if it
	 * does not fit.
	 */
	public static int QuardToRect(byte[] srcImage, int option, int[] quard, byte[] output)
	{
		return copy(srcImage, output);
	}

	/**
	 * No QR code position is known: 0.
	 */
	public static int getQRPosy()
	{
		return 0;
	}

	private static int copy(byte[] src, byte[] dst)
	{
		if (src == null || dst == null || src.length == 0 || src.length > dst.length)
			return -1;
		System.arraycopy(src, 0, dst, 0, src.length);
		return src.length;
	}

	/**
	 * Width and height from the first SOF marker of a JPEG, or null.
	 */
	private static int[] jpegSize(byte[] b)
	{
		if (b == null || b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8)
			return null;
		int i = 2;
		while (i + 3 < b.length) {
			if ((b[i] & 0xFF) != 0xFF) {
				i++;
				continue;
			}
			int marker = b[i + 1] & 0xFF;
			if (marker == 0xFF) {
				i++;
				continue;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				i += 2;
				continue;
			}
			if (marker == 0xDA || marker == 0xD9)
				return null;
			int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
					&& marker != 0xCC) {
				if (i + 8 >= b.length)
					return null;
				int h = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
				int w = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
				if (w <= 0 || h <= 0)
					return null;
				return new int[] { w, h };
			}
			if (len < 2)
				return null;
			i += 2 + len;
		}
		return null;
	}
}
