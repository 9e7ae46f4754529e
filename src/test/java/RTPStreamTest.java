import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class RTPStreamTest {

	// sends a reliable UDP stream the RTP packets numbered seqs, pause ms apart (-1: a datagram too short for a header), and gathers what it delivers
	static Vector<Integer> delivered(int pause, int... seqs) throws Exception {
		int port = TestPeer.freePort();
		RTPStream rs = new RTPStream(100);
		rs.setReliabilityLevel(RTPStream.FULL_RELIABILITY);
		rs.setRemoteAddress(InetAddress.getLoopbackAddress(), port, RTPStream.UDP_MODE);
		Vector<Integer> read = new Vector<Integer>();
		Thread reader = new Thread(() -> {
			while (true) {
				read.add(rs.read().seqNumber);
			}
		});
		reader.setDaemon(true);
		reader.start();
		DatagramSocket s = new DatagramSocket();
		for (int seq : seqs) {
			// The header is 12 bytes: version 2, payload type 99 with no marker, the sequence
			// number big-endian in bytes 2 and 3, and timestamp and SSRC zero. One payload byte
			// follows. For seq -1 only 4 bytes are sent, fewer than a header.
			byte[] packet = {(byte) 0x80, 99, (byte) (seq >> 8), (byte) seq, 0, 0, 0, 0, 0, 0, 0, 0, 1};
			s.send(new DatagramPacket(packet, seq < 0 ? 4 : packet.length, InetAddress.getLoopbackAddress(), port));
			Thread.sleep(pause);
		}
		s.close();
		return read;
	}

	@Test
	void reliableUdpStreamDeliversInOrderAcrossTheSequenceWrap() throws Exception {
		// in order, after a stray datagram
		Vector<Integer> read = delivered(100, -1, 65534, 65535, 0, 1);
		// 0 comes before 65534 and 65535
		Vector<Integer> early = delivered(100, 65533, 0, 65534, 65535, 1);
		// 65534 comes late: duplicates of 65533 keep the stream waiting long enough to ask for it again
		Vector<Integer> late = delivered(200, 65533, 65535, 65533, 65533, 65533, 65533, 65534, 0);
		// This waits on all three streams together, since they fill in the background while the
		// later ones are still being sent.
		TestPeer.await(() -> read.size() == 4 && early.size() == 5 && late.size() == 4);
		assertEquals(List.of(65534, 65535, 0, 1), read);
		assertEquals(List.of(65533, 65534, 65535, 0, 1), early);
		assertEquals(List.of(65533, 65534, 65535, 0), late);
	}

	@Test
	void tcpStreamReadsWholeRtcpWordsAndEndsWithNull() throws Exception {
		TestPeer peer = new TestPeer();
		// a sender report whose SSRC comes in two parts
		OutputStream rtcp = peer.rs.rtcpTcp.getOutputStream();
		// Type 200 with length 1. The SSRC 0x12345678 arrives as 0x1234 and then 0x5678 in a
		// separate write 200 ms later, so a read must wait for the whole 32-bit word.
		rtcp.write(new byte[] {(byte) 0x80, (byte) 200, 0, 1, 0x12, 0x34});
		Thread.sleep(200);
		rtcp.write(new byte[] {0x56, 0x78});
		TestPeer.await(() -> peer.listener.asc.rs.rtcp.ssrc_ms == 0x12345678);
		// the participant closes: the host's stream reads null
		peer.listener.asc.rs.rtpTcp.close();
		assertNull(peer.rs.read());
	}
}
