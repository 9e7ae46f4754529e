/*
 * Runs the small programs as their main methods would run. A recording made with Recorder is
 * replayed by Player into a Listener and must rebuild both windows at the recorded pace. RTPTest
 * must send ten consecutive 12-byte headers to UDP 6000, and an RTPMessage built from a whole
 * packet must split header from data. test must print video.dat four ints to a line.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// the small programs, each started as its main would be; UDP 6000 is fixed, so this class runs in a JVM of its own
class ProgramsTest {

	@Test
	void playerReplaysAFullScreenOfEveryWindowAtTheRecordedPace() throws Exception {
		TestPeer peer = new TestPeer();
		AppShareClient asc = peer.listener.asc;
		peer.windows(1, 100, 100, 40, 30, 2, 300, 50, 20, 20);
		peer.send(true, TestPeer.message(2, 0x80 | 98, 1, AppShareClientTest.png(AppShareClientTest.filled(40, 30, Color.orange)), 100, 100));
		peer.send(true, TestPeer.message(2, 0x80 | 98, 2, AppShareClientTest.png(AppShareClientTest.filled(20, 20, Color.cyan)), 300, 50));
		TestPeer.await(() -> asc.frame == 2);
		File file = File.createTempFile("bass", ".rtp");
		Recorder r = new Recorder(file.getPath());
		// The full screen goes at time 0 as a WindowManagerInfo and then one PNG RegionUpdate for
		// each window.
		asc.windows[0].generateFullScreen(r);
		// then two live updates of window 2, recorded 1 s and 2 s later
		byte[] update = TestPeer.message(2, 0x80 | 98, 2, AppShareClientTest.png(AppShareClientTest.filled(5, 5, Color.magenta)), 300, 50);
		// Each live packet is a whole RTP packet: a header from the peer's stream and the update
		// after its 12 bytes, written with its time in milliseconds.
		for (int t = 1; t <= 2; t++) {
			byte[] packet = Arrays.copyOf(peer.rs.getRTPHeader(), 12 + update.length);
			System.arraycopy(update, 0, packet, 12, update.length);
			r.write(packet, 1000 * t);
		}
		r.close();

		int port = TestPeer.freePort();
		AppShareClient.Listener listener = new AppShareClient.Listener(port);
		listener.start();
		long start = System.currentTimeMillis();
		new Player(file.getPath(), InetAddress.getByName("localhost"), port, 255);
		// Player returns only after replaying to the end, so its run must take more than 0.9 of
		// the 2000 ms recorded, that is above 1.8 s.
		assertTrue((System.currentTimeMillis() - start) / 2000.0 > 0.9);
		file.delete();
		// Four frames: the two full-screen pictures and the two live updates; the 5x5 magenta
		// update sits at window 2's origin, with cyan around it.
		TestPeer.await(() -> listener.asc != null && listener.asc.frame == 4);
		AppShareClient.AppShareWindow[] replayed = listener.asc.windows;
		assertEquals(100, replayed[0].left);
		assertArrayEquals(AppShareClientTest.pixels(asc.windows[0].image), AppShareClientTest.pixels(replayed[0].image));
		assertEquals(Color.cyan.getRGB(), replayed[1].image.getRGB(10, 10));
		assertEquals(Color.magenta.getRGB(), replayed[1].image.getRGB(2, 2));
		// Player has played to the end and closed the stream
		TestPeer.await(() -> listener.status == 10);
	}

	@Test
	void rtpTestSendsTenConsecutiveHeadersToTheGivenHost() throws Exception {
		// The socket is bound before RTPTest sends, so no datagram is lost; the timeout makes a
		// missing one fail instead of hanging.
		DatagramSocket socket = new DatagramSocket(6000, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(5000);
		RTPTest.main(new String[] {"127.0.0.1"});
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		int first = -1;
		for (int i = 0; i < 10; i++) {
			socket.receive(p);
			assertEquals(12, p.getLength());
			RTPMessage m = new RTPMessage(p.getData());
			first = i == 0 ? m.seqNumber : first;
			// The modulo lets the ten numbers wrap past 65535 to 0.
			assertEquals((first + i) % 65536, m.seqNumber);
			assertEquals(101, m.payload);
		}
		socket.close();
		// a message built from a whole packet holds its payload apart from the header
		RTPMessage whole = new RTPMessage(new byte[] {(byte) 0x80, 101, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3});
		assertEquals(3, whole.length);
		assertArrayEquals(new byte[] {1, 2, 3}, whole.data);
	}

	@Test
	void testPrintsTheIntsOfVideoDat() throws Exception {
		// 80003 little-endian ints make 320012 bytes, the capacity printed first; 7 and -8 fill
		// ints 0 and 1, byte 60 is int 15, and the last two ints are 80001 and 80002.
		ByteBuffer b = ByteBuffer.allocate(80003 * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 7).putInt(4, -8).putInt(60, 99).putInt(80001 * 4, 3).putInt(80002 * 4, 12345);
		File file = new File("\\video.dat");
		Files.write(file.toPath(), b.array());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			test.main(new String[0]);
		} finally {
			System.setOut(out);
			file.delete();
		}
		String[] lines = printed.toString().split("\n");
		assertEquals("capacity:320012\t", lines[0]);
		assertEquals("7\t-8\t0\t0\t", lines[1]);
		assertEquals("0\t0\t0\t99\t", lines[4]);
		assertEquals("NEW", lines[26]);
		assertEquals("NEW", lines[27]);
		assertEquals("3\t12345\t", lines[28]);
	}
}
