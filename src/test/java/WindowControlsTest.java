/*
 * Tests how a shared window behaves when full screen and its frame decorations are toggled, and
 * how it records. Each test gets its window from a TestPeer that announces one 40x30 window at
 * 100,100 and then sends its picture. The recording test turns on recording, pauses it and resumes
 * it while updates arrive, then stops it. It then reads the saved rtpplay file back and replays
 * its packets into a fresh peer. The replayed picture must match what was recorded.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WindowControlsTest {

	static AppShareClient.AppShareWindow window(TestPeer peer, Color color) throws Exception {
		peer.windows(1, 100, 100, 40, 30);
		// The payload type carries the marker bit (0x80) so this one-packet message is complete;
		// the window comes back only once the frame counter shows it was drawn.
		peer.send(true, TestPeer.message(2, 0x80 | 98, 1, AppShareClientTest.png(AppShareClientTest.filled(40, 30, color)), 100, 100));
		TestPeer.await(() -> peer.listener.asc.frame == 1);
		return peer.listener.asc.windows[0];
	}

	@Test
	void fullScreenAndDecorationToggleBackWithThePicture() throws Exception {
		AppShareClient.AppShareWindow w = window(new TestPeer(), Color.red);
		SwingUtilities.invokeAndWait(() -> {
			new FullScreenListener(w).actionPerformed(null);
			assertSame(w.getContentPane(), w.label.getParent());
			new FullScreenListener(w).actionPerformed(null);
			new DecorationListener(w).actionPerformed(null);
			assertTrue(w.isUndecorated());
			new DecorationListener(w).actionPerformed(null);
		});
		// After both toggles the label must be back in the scroll pane's viewport, and the picture
		// must still hold the red fill.
		assertSame(w.scrollPane.getViewport(), w.label.getParent());
		assertTrue(w.scrollPane.isShowing() && w.label.isShowing() && w.decor && !w.fs && !w.isUndecorated());
		assertEquals(Color.red.getRGB(), w.image.getRGB(20, 15));
	}

	// the RTP packets of a recording, and how many records it holds
	static Vector<byte[]> records(File file) throws Exception {
		Vector<byte[]> packets = new Vector<byte[]>();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		assertEquals("#!rtpplay1.0 0.0.0.0/6000", new String(in.readNBytes(25)));
		// Skips the newline and the fixed 16-byte binary file header.
		in.readNBytes(1 + 16);
		while (in.available() > 0) {
			// A record's first length counts its own 8-byte header, so 8 is taken off to get the
			// bytes that follow.
			int length = in.readUnsignedShort() - 8;
			int dataLength = in.readUnsignedShort();
			in.readInt();
			byte[] data = in.readNBytes(length);
			// Records whose second length field is zero are read past but not kept.
			if (dataLength > 0) {
				packets.add(data);
			}
		}
		in.close();
		return packets;
	}

	@Test
	void recordingHoldsTheFullScreenThenWhatArrivesWhileNotPaused() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		AppShareClient.AppShareWindow w = window(peer, Color.blue);
		// Goes back one second so that a modification time rounded down by the file system still
		// matches.
		long start = System.currentTimeMillis() - 1000;
		Runnable record = () -> new RecordListener(w).actionPerformed(null);
		SwingUtilities.invokeAndWait(record);
		assertEquals("||", w.record.getText());
		assertEquals("Recording...", w.status.getText());
		// one live update recorded, one while paused, one after resuming
		Color[] colors = {Color.green, Color.yellow, Color.white};
		for (int i = 0; i < 3; i++) {
			peer.send(true, TestPeer.message(2, 0x80 | 98, 1, AppShareClientTest.png(AppShareClientTest.filled(10, 10, colors[i])), 100 + 10 * i, 100));
			int frame = i + 2;
			TestPeer.await(() -> asc.frame == frame);
			// Each press after an update toggles the pause, so green is recorded, yellow arrives
			// while paused and white is recorded after resuming.
			SwingUtilities.invokeAndWait(record);
		}
		SwingUtilities.invokeAndWait(() -> new StopListener(w).actionPerformed(null));
		assertEquals("Recording saved to file.", w.status.getText());

		File[] files = new File(".").listFiles((d, name) -> name.startsWith("AS_RECORD_") && new File(d, name).lastModified() >= start);
		assertEquals(1, files.length);
		Vector<byte[]> packets = records(files[0]);
		files[0].delete();
		// The four packets are the window state and the whole picture written when recording
		// started, then green and white.
		assertEquals(4, packets.size());
		assertEquals(1, packets.get(0)[12]);
		assertEquals(2, packets.get(1)[12]);
		// Reads the low byte of the first field after the 12-byte RTP header and the 4-byte
		// message header: the update's left coordinate, 100 for green and 120 for white.
		assertEquals(100, packets.get(2)[12 + 4 + 3]);
		assertEquals(120, packets.get(3)[12 + 4 + 3]);

		// the recording replayed into a Listener shows the same picture
		TestPeer replay = new TestPeer();
		for (byte[] p : packets) {
			// Each packet goes out behind a two-byte big-endian length.
			replay.rtp.getOutputStream().write(new byte[] {(byte) (p.length >> 8), (byte) p.length});
			replay.rtp.getOutputStream().write(p);
		}
		// Three frames are replayed: the whole picture, green and white.
		TestPeer.await(() -> replay.listener.asc.frame == 3);
		AppShareClient.AppShareWindow replayed = replay.listener.asc.windows[0];
		assertEquals(Color.yellow.getRGB(), w.image.getRGB(15, 5));
		// The yellow at x 10..19 was never recorded, so the replay still shows blue there.
		int[] expected = {Color.green.getRGB(), Color.blue.getRGB(), Color.white.getRGB(), Color.blue.getRGB()};
		int[] shown = {replayed.image.getRGB(5, 5), replayed.image.getRGB(15, 5), replayed.image.getRGB(25, 5), replayed.image.getRGB(30, 20)};
		assertArrayEquals(expected, shown);
	}
}
