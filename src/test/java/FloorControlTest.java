/*
 * Tests floor control of an AppShareWindow through its BFCP_Client, in a fixed order. The first
 * test needs no host: it talks to nothing, then to two ServerSockets on the fixed floor and event
 * ports. The later tests connect real clients to the shared host from TestPeer.hostPort() and
 * watch each window's status text, control button and state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// the stand-in host's floor control and event ports are fixed: this class runs in a JVM of its own
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FloorControlTest {

	/**
	 * Events are on, so the window gets a Request Control button and its label sends mouse and key
	 * input; two decoded frames mean the first window has its picture.
	 */
	static AppShareClient.AppShareWindow connect() throws Exception {
		AppShareClient asc = new AppShareClient(InetAddress.getByName("localhost"), TestPeer.hostPort(), true, 0);
		asc.start();
		TestPeer.await(() -> asc.frame == 2);
		return asc.windows[0];
	}

	@Test
	@Order(1)
	void requestConnectsAgainWithoutAHostOrAfterTheHostClosedTheFloor() throws Exception {
		// An inner window needs its outer client, here the one a fresh TestPeer's Listener
		// created.
		AppShareClient.AppShareWindow w = new TestPeer().listener.asc.new AppShareWindow(1);
		// Nothing listens on the floor port yet, so the request reports that it could not connect
		// and leaves state 0.
		w.bfcpcli.request();
		assertEquals("Could Not Connect.", w.status.getText());
		assertEquals(0, w.state);
		try (ServerSocket floor = new ServerSocket(6004); ServerSocket events = new ServerSocket(6002)) {
			floor.setSoTimeout(5000);
			w.bfcpcli.request();
			// Accepting and closing at once drops the connection; the next request must connect
			// again and send a 16-byte message whose second byte is 1.
			floor.accept().close();
			TestPeer.await(() -> !w.bfcpcli.isConnected);
			w.bfcpcli.request();
			assertEquals(1, new DataInputStream(floor.accept().getInputStream()).readNBytes(16)[1]);
		}
	}

	@Test
	@Order(2)
	void floorIsGrantedQueuedAndPassedOnRelease() throws Exception {
		AppShareClient.AppShareWindow first = connect();
		AppShareClient.AppShareWindow second = connect();
		first.bfcpcli.request();
		TestPeer.await(() -> first.status.getText().equals("Mouse and keyboard actions are allowed."));
		assertEquals("Release Control", first.control.getText());
		// While the first window holds the floor, a second request is queued at position 1;
		// releasing the first passes the floor on.
		second.bfcpcli.request();
		TestPeer.await(() -> second.status.getText().equals("Queue Position:1"));
		first.bfcpcli.release();
		TestPeer.await(() -> second.status.getText().equals("Mouse and keyboard actions are allowed."));
		assertEquals("Control released.", first.status.getText());
		assertEquals("Request Control", first.control.getText());
		second.bfcpcli.release();
		TestPeer.await(() -> second.state == 0);
	}

	@Test
	@Order(3)
	void pressOnAGrantedWindowChangesTheHostsPictureThere() throws Exception {
		AppShareClient.AppShareWindow w = connect();
		w.bfcpcli.request();
		TestPeer.await(() -> w.bfcpcli.state == 2);
		// A press at (300, 200) dispatched to the label reaches the BFCP_Client's listener; the
		// host's square then spans 297..302 by 197..202, so (303, 203) and (296, 196) stay white.
		w.label.dispatchEvent(new MouseEvent(w.label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 300, 200, 1, false, MouseEvent.BUTTON1));
		// the host paints a 6x6 square from (x-3, y-3) and sends it back
		TestPeer.await(() -> w.image.getRGB(302, 202) == Color.magenta.getRGB());
		assertEquals(Color.magenta.getRGB(), w.image.getRGB(297, 197));
		assertEquals(Color.white.getRGB(), w.image.getRGB(303, 203));
		assertEquals(Color.white.getRGB(), w.image.getRGB(296, 196));
		w.bfcpcli.release();
	}
}
