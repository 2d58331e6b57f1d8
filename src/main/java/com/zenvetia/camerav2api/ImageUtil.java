package com.zenvetia.camerav2api;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Conversions of camera Images to byte arrays.
 */
public class ImageUtil
{
	private ImageUtil()
	{
	}

	/**
	 * Copies an Image into a byte array: a YUV_420_888 frame becomes NV21 (the full Y plane, then
	 * V and U interleaved at half resolution), width x height x 3 / 2 bytes, the layout YuvImage
	 * and the recognition natives read; a JPEG Image gives its encoded bytes. Row and pixel
	 * strides of the planes are honoured. The Image is not closed.
	 */
	public static byte[] imageToByteArray(Image image)
	{
		if (image.getFormat() == ImageFormat.JPEG)
		{
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return bytes;
		}
		
		int width = image.getWidth();
		int height = image.getHeight();
		Image.Plane[] planes = image.getPlanes();
		byte[] nv21 = new byte[width * height * 3 / 2];
		
		// Y plane, row by row unless the rows are packed.
		ByteBuffer y = planes[0].getBuffer();
		int yRowStride = planes[0].getRowStride();
		int pos = 0;
		if (yRowStride == width && planes[0].getPixelStride() == 1)
		{
			y.get(nv21, 0, width * height);
			pos = width * height;
		}
		else
		{
			for (int row = 0; row < height; row++)
			{
				y.position(row * yRowStride);
				y.get(nv21, pos, width);
				pos += width;
			}
		}
		
		// Chroma: NV21 wants V then U for each 2x2 block.
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int uvRowStride = planes[1].getRowStride();
		int uvPixelStride = planes[1].getPixelStride();
		int vRowStride = planes[2].getRowStride();
		int vPixelStride = planes[2].getPixelStride();
		for (int row = 0; row < height / 2; row++)
		{
			for (int col = 0; col < width / 2; col++)
			{
				nv21[pos++] = v.get(row * vRowStride + col * vPixelStride);
				nv21[pos++] = u.get(row * uvRowStride + col * uvPixelStride);
			}
		}
		return nv21;
	}
}
