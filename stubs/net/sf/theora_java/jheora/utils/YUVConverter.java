// Stand-in for theora-java's net.sf.theora_java.jheora.utils.YUVConverter, which no registry serves:
// converts a decoded YUV 4:2:0 frame (ITU-R BT.601) into an RGB picture of the frame_width x frame_height
// part of the frame at offset_x/offset_y.
package net.sf.theora_java.jheora.utils;

import java.awt.image.BufferedImage;

import com.fluendo.jheora.Info;
import com.fluendo.jheora.YUVBuffer;

public class YUVConverter {

	public static BufferedImage toBufferedImage(YUVBuffer yuv, Info info) {
		BufferedImage bi = new BufferedImage(info.frame_width, info.frame_height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < info.frame_height; y++) {
			int row = y + info.offset_y;
			for (int x = 0; x < info.frame_width; x++) {
				int col = x + info.offset_x;
				int c = 298 * (yuv.data[yuv.y_offset + row * yuv.y_stride + col] - 16);
				int d = yuv.data[yuv.u_offset + (row / 2) * yuv.uv_stride + col / 2] - 128;
				int e = yuv.data[yuv.v_offset + (row / 2) * yuv.uv_stride + col / 2] - 128;
				bi.setRGB(x, y, clamp((c + 409 * e + 128) >> 8) << 16 | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8));
			}
		}
		return bi;
	}

	static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
