/*
 * Exercises AppShareClient over real sockets: some tests connect a client to the shared host from
 * TestPeer.hostPort(), the others push remoting messages from a TestPeer into its own Listener's
 * client. Each then polls with TestPeer.await until the client's status, window list, frame
 * counter or pointer reaches the expected value, and compares pixels. The static helpers build the
 * PNG payloads and read pixels back for those comparisons. TestPeer.message writes its trailing
 * ints after the four-byte common header, so the left and top of an update are the last arguments,
 * after the data.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AppShareClientTest {

	/**
	 * Returns every pixel row by row as packed RGB ints, so assertArrayEquals compares two images
	 * of equal size pixel for pixel.
	 */
	static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	static byte[] png(BufferedImage image) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/**
	 * A TYPE_INT_RGB image starts all black; the tests read black as a pixel that no update has
	 * drawn.
	 */
	static BufferedImage filled(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	@Test
	void connectsToTheHostAndShowsItsWindows() throws Exception {
		int port = TestPeer.hostPort();
		// localhost is not a multicast address, so run connects over TCP, here at port + 6 of the
		// host.
		AppShareClient asc = new AppShareClient(InetAddress.getByName("localhost"), port + 6, true, 0);
		asc.start();
		// frame counts each decoded picture, so two frames mean both windows have received their
		// first picture.
		TestPeer.await(() -> asc.status == 2 && asc.windows.length == 2 && asc.frame == 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(TestPeer.host.places[i].x, asc.windows[i].left);
			assertArrayEquals(pixels(TestPeer.host.images[i]), pixels(asc.windows[i].image));
		}
		assertTrue(asc.windows[0].isVisible());
	}

	@Test
	void guiConnectsTwiceToTheHostAndShowsItsTableFromSwingsThread() throws Exception {
		// the threads that change the BASS Client's window other than Swing's
		Vector<String> offEventThread = new Vector<String>();
		// Every repaint request passes through addDirtyRegion, so this records any thread other
		// than Swing's that changes a component inside the "BASS Client" frame.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.getWindowAncestor(c) instanceof JFrame f && f.getTitle().equals("BASS Client")) {
					offEventThread.add(Thread.currentThread().getName());
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		int port = TestPeer.hostPort();
		AppShareClientGUI gui = new AppShareClientGUI(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
			gui.hostText.setText("localhost");
			gui.portText.setText("" + port);
			// The connect action runs on the event thread, as a button press would.
			gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, "connect"));
		});
		TestPeer.await(() -> gui.connections.getComponentCount() == 15 && ((JLabel) gui.connections.getComponent(5)).getText().equals("Connected.") && ((JLabel) gui.connections.getComponent(10)).getText().equals("Connected."));
		// The default manager is restored before asserting, so a failure leaves later tests with
		// the normal one.
		RepaintManager.setCurrentManager(null);
		assertEquals(List.of(), offEventThread);
	}

	@Test
	void cannotConnectWhereNothingListens() throws Exception {
		// freePort found this port free, so the TCP connect fails, rtp_mode stays 0 and run sets
		// status -1.
		AppShareClient asc = new AppShareClient(InetAddress.getByName("localhost"), TestPeer.freePort(), true, 0);
		asc.start();
		TestPeer.await(() -> asc.status == -1);
	}

	@Test
	void windowManagerInfoOpensMovesAndClosesWindows() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		// Two windows of 20 bytes each after the 4-byte header: decode sizes the array as (44 - 4)
		// / 20 = 2.
		peer.windows(1, 100, 100, 40, 30, 2, 200, 50, 20, 20);
		AppShareClient.AppShareWindow one = asc.windows[0];
		AppShareClient.AppShareWindow two = asc.windows[1];
		// F bit 0x80 with PT 98 (PNG) and the marker set, so this single fragment is a whole
		// update; left and top equal the window's place, so it is drawn at (0, 0).
		peer.send(true, TestPeer.message(2, 0x80 | 98, 1, png(filled(40, 30, Color.red)), 100, 100));
		TestPeer.await(() -> asc.frame == 1);

		// Window 1 is found again by getWindow and kept, window 2 is left out and disposed; place
		// copies the old 40x30 picture into the new 60x40 one, so red stays at (39, 29) while (45,
		// 35) is new, black area.
		peer.windows(1, 150, 120, 60, 40);
		assertSame(one, asc.windows[0]);
		assertFalse(two.isDisplayable());
		assertEquals(150, one.left);
		assertEquals(120, one.top);
		assertEquals(60, one.image.getWidth());
		assertEquals(Color.red.getRGB(), one.image.getRGB(39, 29));
		assertEquals(Color.black.getRGB(), one.image.getRGB(45, 35));

		// the Listener's stream ends when the peer closes
		peer.rtp.close();
		TestPeer.await(() -> asc.status == 10 && peer.listener.status == 10);
	}

	@Test
	void fragmentedRegionUpdateIsDrawnAtItsPlaceInTheWindow() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		peer.windows(7, 10, 20, 300, 300);
		BufferedImage noise = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				noise.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		byte[] data = png(noise);
		// Random noise hardly compresses, so the PNG is larger than one RTP packet can carry and
		// has to be sent in fragments.
		assertTrue(data.length > 65535);
		// The first fragment has the F bit and left and top 60, 70 and no marker, so decode only
		// buffers it; the second has no F bit, is appended from offset 4, and its marker draws the
		// whole at (60 - 10, 70 - 20) = (50, 50).
		peer.send(false, TestPeer.message(2, 0x80 | 98, 7, java.util.Arrays.copyOfRange(data, 0, 60000), 60, 70));
		peer.send(true, TestPeer.message(2, 98, 7, java.util.Arrays.copyOfRange(data, 60000, data.length)));
		TestPeer.await(() -> asc.frame == 1);
		assertArrayEquals(pixels(noise), pixels(asc.windows[0].image.getSubimage(50, 50, 200, 200)));
		// totalImageByte counts only the reassembled picture bytes, not the message headers of
		// either fragment.
		assertEquals(data.length, asc.totalImageByte);
	}

	@Test
	void moveRectangleCopiesAnAreaOfTheWindow() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		peer.windows(3, 100, 100, 50, 50);
		peer.send(true, TestPeer.message(2, 0x80 | 98, 3, png(filled(10, 10, Color.green)), 100, 100));
		TestPeer.await(() -> asc.frame == 1);
		// Source (100, 100), size 10x10, target (130, 120), all in host coordinates: decode takes
		// off the window's left and top, giving x = 0, y = 0 and a shift of (30, 20), so the green
		// square also covers 30..39 by 20..29.
		peer.send(true, TestPeer.message(3, 0, 3, new byte[0], 100, 100, 10, 10, 130, 120));
		TestPeer.await(() -> asc.windows[0].image.getRGB(35, 25) == Color.green.getRGB());
		assertEquals(Color.green.getRGB(), asc.windows[0].image.getRGB(30, 20));
		assertEquals(Color.black.getRGB(), asc.windows[0].image.getRGB(40, 30));
	}

	@Test
	void theoraUpdatesAreDecodedAtTheirPlace() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		peer.windows(5, 0, 0, 100, 80);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/theora-red-blue-64x48.ogv"));
		byte[] ogg = in.readAllBytes();
		// the three header pages in one update, then one update a page
		int[] pages = new int[5];
		for (int i = 1; i < 5; i++) {
			int o = pages[i - 1];
			pages[i] = o + 27 + (ogg[o + 26] & 0xFF);
			for (int s = 0; s < (ogg[o + 26] & 0xFF); s++) {
				pages[i] += ogg[o + 27 + s] & 0xFF;
			}
		}
		// an update without a whole page decodes nothing, and the stream goes on
		peer.send(true, TestPeer.message(2, 0x80 | 96, 5, java.util.Arrays.copyOfRange(ogg, 0, 20), 20, 10));
		// The three header pages in one update go to processHeader; the next update holds the
		// first picture page.
		peer.send(true, TestPeer.message(2, 0x80 | 96, 5, java.util.Arrays.copyOfRange(ogg, 0, pages[3]), 20, 10));
		// The picture lands at (20, 10) in a window placed at (0, 0), so a 64x48 frame covers
		// 20..83 by 10..57: (10, 5) stays black, and (83, 57) is its last pixel.
		peer.send(true, TestPeer.message(2, 0x80 | 96, 5, java.util.Arrays.copyOfRange(ogg, pages[3], pages[4]), 20, 10));
		TestPeer.await(() -> asc.frame == 1);
		Color red = new Color(asc.windows[0].image.getRGB(50, 30));
		assertTrue(red.getRed() > 200 && red.getBlue() < 60, red.toString());
		assertEquals(Color.black.getRGB(), asc.windows[0].image.getRGB(10, 5));
		peer.send(true, TestPeer.message(2, 0x80 | 96, 5, java.util.Arrays.copyOfRange(ogg, pages[4], ogg.length), 20, 10));
		TestPeer.await(() -> asc.frame == 2);
		Color blue = new Color(asc.windows[0].image.getRGB(83, 57));
		assertTrue(blue.getBlue() > 200 && blue.getRed() < 60, blue.toString());
	}

	@Test
	void mousePointerIsDrawnOverThePictureNotIntoIt() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		peer.windows(4, 10, 10, 60, 60);
		// MousePointerInfo with a 5x5 yellow PNG at (30, 30) in a window at (10, 10): pointerX and
		// pointerY become 20, so the pointer covers 20..24.
		peer.send(true, TestPeer.message(4, 0x80 | 98, 4, png(filled(5, 5, Color.yellow)), 30, 30));
		AppShareClient.AppShareWindow w = asc.windows[0];
		TestPeer.await(() -> w.pointer != null);
		BufferedImage shown = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		// Painting the label draws the picture and then the pointer over it, while the window's
		// own image stays black at (22, 22).
		w.label.paint(shown.getGraphics());
		assertEquals(Color.yellow.getRGB(), shown.getRGB(22, 22));
		assertEquals(Color.black.getRGB(), w.image.getRGB(22, 22));
		// without an image the pointer moves
		peer.send(true, TestPeer.message(4, 0x80 | 98, 4, new byte[0], 50, 50));
		TestPeer.await(() -> w.pointerX == 40);
		w.label.paint(shown.getGraphics());
		assertNotEquals(Color.yellow.getRGB(), shown.getRGB(22, 22));
		assertEquals(Color.yellow.getRGB(), shown.getRGB(42, 42));
	}
}
