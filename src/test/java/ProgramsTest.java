import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.Test;

// the small programs, each started as its main would be; UDP 6000 is fixed, so this class runs in a JVM of its own
class ProgramsTest {

	@Test
	void playerReplaysAFullScreenRecordingIntoAListener() throws Exception {
		AppShareClient.AppShareWindow w = WindowControlsTest.window(new TestPeer(), Color.orange);
		File file = File.createTempFile("bass", ".rtp");
		Recorder r = new Recorder(file.getPath());
		w.generateFullScreen(r);
		r.close();

		int port = TestPeer.freePort();
		AppShareClient.Listener listener = new AppShareClient.Listener(port);
		listener.start();
		new Player(file.getPath(), InetAddress.getByName("localhost"), port, 255);
		file.delete();
		TestPeer.await(() -> listener.asc != null && listener.asc.frame == 1);
		AppShareClient.AppShareWindow replayed = listener.asc.windows[0];
		assertEquals(100, replayed.left);
		assertArrayEquals(AppShareClientTest.pixels(w.image), AppShareClientTest.pixels(replayed.image));
		// Player has played to the end and closed the stream
		TestPeer.await(() -> listener.status == 10);
	}

	@Test
	void rtpTestSendsTenConsecutiveHeadersToTheGivenHost() throws Exception {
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
			assertEquals((first + i) % 65536, m.seqNumber);
			assertEquals(101, m.payload);
		}
		socket.close();
	}

	@Test
	void testPrintsTheIntsOfVideoDat() throws Exception {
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
