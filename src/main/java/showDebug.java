/*
 * Shows 25 raw 640x480 frames from a memory-mapped file in a window, two seconds apart. Each frame
 * is 1228800 bytes, 4 per pixel in row order; each pixel's four bytes are reordered and packed
 * big-endian into an RGB int.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class showDebug extends JFrame {

	int width = 640;
	int height = 480;

	public showDebug() {
		try {
		BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

	    File f = new File("\\videoss.dat");

		FileChannel fc = new RandomAccessFile(f,"r").getChannel();
		ByteBuffer mb = fc.map(FileChannel.MapMode.READ_ONLY,0,(int)fc.size());
		mb.order(ByteOrder.LITTLE_ENDIAN);

		System.out.println("capacity of videoss.dat:"+mb.capacity()+"	");

		JLabel l = new JLabel(new ImageIcon(bi));
		setBounds(720,320,640,480);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		getContentPane().add(l);
		pack();
		show();

		byte[] bb = new byte[4];

		for (int k = 0; k < 25; k++) {

			for (int i = 0; i < height;i++) {

				for (int j = 0; j < width;j++) {

					// Worked example: file bytes 10, 20, 30, 40 give bb = 40, 30, 10, 20, which
					// packs to 0x281E0A14. TYPE_INT_RGB drops the top byte, so red is 30, green 10
					// and blue 20. A file shorter than 25 frames makes get throw; the catch prints
					// the error and the display stops.
					bb[2] = mb.get(k*1228800+(4*i*width)+(j*4)+0);
					bb[3] = mb.get(k*1228800+(4*i*width)+(j*4)+1);
					bb[1] = mb.get(k*1228800+(4*i*width)+(j*4)+2);
					bb[0] = mb.get(k*1228800+(4*i*width)+(j*4)+3);

					bi.setRGB(j,i,byteArrayToInt(bb));
				}
			}
			System.out.println(""+k);
			repaint();Thread.sleep(2000);
		}

		} catch (Exception e) {System.out.println(e+"");e.printStackTrace();}
	}

	public static int byteArrayToInt(byte[] b) {
		return byteArrayToInt(b, 0);
	}

	/**
	 * Big-endian, with b[offset] as the top byte; the shifted parts never overlap, so += acts like
	 * OR.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	public static void main(String[] args) {
		new showDebug();
	}
}
