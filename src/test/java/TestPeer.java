import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

// A sender of remoting messages into a Listener of its own
class TestPeer {

	static ApplicationHost host;
	static int hostPort;

	// the stand-in host, one for all tests: its floor control and event ports are fixed
	static synchronized int hostPort() throws IOException {
		// There is only one host because it binds 6004 and 6002 itself, and a second one would
		// fail to bind them.
		if (host == null) {
			hostPort = freePort();
			host = new ApplicationHost(hostPort);
		}
		return hostPort;
	}

	// a port P with P, P+1, P+6 and P+7 free
	static int freePort() throws IOException {
		// The host listens on P and P+1 and on P+6 and P+7. The search starts at a random port in
		// 20000..49999 and steps by 10. The test sockets close before returning, so the ports are
		// only known to have been free.
		for (int p = 20000 + (int) (Math.random() * 30000);; p += 10) {
			try (ServerSocket a = new ServerSocket(p); ServerSocket b = new ServerSocket(p + 1); ServerSocket c = new ServerSocket(p + 6); ServerSocket d = new ServerSocket(p + 7)) {
				return p;
			} catch (IOException e) {
			}
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// This polls at most 200 times, 50 ms apart, about 10 s in all. The final assert checks
		// again, so a condition met during the last sleep still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	AppShareClient.Listener listener;
	RTPStream rs = new RTPStream(99);
	Socket rtp;

	TestPeer() throws Exception {
		int port = freePort();
		listener = new AppShareClient.Listener(port);
		listener.start();
		rtp = new Socket("localhost", port);
		rs.setSockets(rtp, new Socket("localhost", port + 1));
		await(() -> listener.asc != null && listener.asc.status == 2);
	}

	// common header, ints, then data
	static byte[] message(int msgType, int parameter, int windowID, byte[] data, int... ints) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(msgType);
		out.writeByte(parameter);
		out.writeShort(windowID);
		for (int i : ints) {
			out.writeInt(i);
		}
		out.write(data);
		return b.toByteArray();
	}

	void send(boolean markerBit, byte[] payload) throws IOException {
		rs.isMarker(markerBit);
		rs.send(payload);
	}

	// a WindowManagerInfo: id, left, top, width, height for each window
	void windows(int... w) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int i = 0; i < w.length; i += 5) {
			out.writeShort(w[i]);
			// Each window takes 20 bytes. The zero short after the id puts the id in the high 16
			// bits of a 4-byte word.
			out.writeShort(0);
			for (int j = 1; j < 5; j++) {
				out.writeInt(w[i + j]);
			}
		}
		send(true, message(1, 0, 0, b.toByteArray()));
		// w must hold whole groups of 5, because the wait is for one client window per group.
		await(() -> listener.asc.windows.length == w.length / 5);
	}
}
