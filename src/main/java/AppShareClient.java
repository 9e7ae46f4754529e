import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/*************************************************
* A participant of an application sharing session: receives the
* remoting stream of an application host over RTP and shows each
* shared window in an AppShareWindow.
************************************************/

public class AppShareClient extends Thread {

	static final int WINDOW_MANAGER_INFO = 1;
	static final int REGION_UPDATE = 2;
	static final int MOVE_RECTANGLE = 3;
	static final int MOUSE_POINTER_INFO = 4;

	static final int PT_PNG = 98;
	static final int PT_THEORA = 96;

	// an RTP packet holds at most 65535 bytes, 12 of them the RTP header
	static final int MAX_PAYLOAD = 65535 - 12;

	final int RECORD_STATE_STOPPED = 0;
	final int RECORD_STATE_RECORDING = 1;
	final int RECORD_STATE_PAUSED = 2;

	InetAddress ip;
	int port;
	boolean isEvent;
	int rl;

	// 0 Initializing, 1 Connecting, 2 Connected, 10 Disconnected, -1 Could not connect
	int status = 0;

	long totalByte = 0;
	long totalImageByte = 0;
	int frame = 0;

	int lastFrame = 0;
	long lastFPSTime = System.currentTimeMillis();

	RTPStream rs = new RTPStream(100);

	AppShareWindow[] windows = new AppShareWindow[0];

	public AppShareClient(InetAddress ip, int port, boolean isEvent, int rl) {
		this.ip = ip;
		this.port = port;
		this.isEvent = isEvent;
		this.rl = rl;
	}

	// frames a second since the previous call
	public int getFPS() {
		long now = System.currentTimeMillis();
		// Math.max(1, ...) avoids dividing by zero when two calls fall in the same millisecond; 30
		// frames over 1500 ms give 20.
		int fps = (int) ((frame - lastFrame) * 1000L / Math.max(1, now - lastFPSTime));
		lastFrame = frame;
		lastFPSTime = now;
		return fps;
	}

	public void run() {
		status = 1;
		// a Listener hands over a stream whose sockets are set already
		if (rs.rtp_mode == 0) {
			if (ip.isMulticastAddress()) {
				rs.setReliabilityLevel(rl);
				rs.setRemoteAddress(ip, port, RTPStream.UDP_MODE);
				if (rs.rtcp != null) {
					rs.rtcp.sendFIR();
				}
			} else {
				rs.setRemoteAddress(ip, port, RTPStream.TCP_MODE);
			}
		}
		// A mode still 0 means no address or sockets took hold, which is reported as -1.
		if (rs.rtp_mode == 0) {
			status = -1;
		} else {
			status = 2;
			try {
				while (true) {
					// A null message ends the loop just as an exception does; both lead to status
					// 10.
					RTPMessage m = rs.read();
					if (m == null) {
						break;
					}
					totalByte += m.data.length + m.header.length;
					// The packet is recorded before it is decoded, so a packet whose decoding
					// throws is still in the recording.
					rs.record(m);
					decode(m.data, m.markerBit);
					// until a WindowManagerInfo opens a window, any packet may start the stream: a participant
					// joining a multicast group gets live packets before the full screen its FIR asked for
					if (windows.length == 0) {
						rs.lastRTPSequenceNum = -1;
					}
				}
			} catch (Exception e) {
				// the stream has ended
			}
			status = 10;
		}
		// the GUI drops a connection whose thread has ended: leave time for its Stats to show the last status
		try {
			sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Linear search by ID. It returns null when no window has that ID, and decode then drops the
	 * message.
	 */
	AppShareWindow getWindow(int id) {
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].id == id) {
				return windows[i];
			}
		}
		return null;
	}

	void decode(byte[] data, boolean markerBit) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int msgType = in.readUnsignedByte();
		int parameter = in.readUnsignedByte();
		int windowID = in.readUnsignedShort();

		if (msgType == WINDOW_MANAGER_INFO) {
			// The 4-byte header is followed by 20 bytes per window, five ints each. A 44-byte
			// message gives 2 windows, and a shorter tail is ignored.
			AppShareWindow[] ws = new AppShareWindow[(data.length - 4) / 20];
			for (int i = 0; i < ws.length; i++) {
				int id = in.readInt() >>> 16; // windowID, groupID, reserved
				// A listed ID keeps its window object, and with it the picture, the recording and
				// the floor state.
				ws[i] = getWindow(id);
				if (ws[i] == null) {
					ws[i] = new AppShareWindow(id);
				}
				ws[i].place(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			}
			for (int i = 0; i < windows.length; i++) {
				// Windows missing from the new list are closed before the list is replaced.
				if (!Arrays.asList(ws).contains(windows[i])) {
					windows[i].dispose();
				}
			}
			windows = ws;
			return;
		}

		AppShareWindow w = getWindow(windowID);
		if (w == null) {
			return;
		}

		if (msgType == MOVE_RECTANGLE) {
			// Positions come in host screen coordinates, but copyArea wants image coordinates and
			// a shift. A window at (100,100) copying (100,100) to (130,120) gives x 0, y 0 and a
			// shift of 30, 20.
			int x = in.readInt() - w.left;
			int y = in.readInt() - w.top;
			int width = in.readInt();
			int height = in.readInt();
			w.image.getGraphics().copyArea(x, y, width, height, in.readInt() - w.left - x, in.readInt() - w.top - y);
			w.label.repaint();
			return;
		}

		// RegionUpdate and MousePointerInfo: gather the fragments until the marker bit
		int offset = 4;
		// The F bit 0x80 marks a first fragment. It resets the buffer, dropping any unfinished
		// message, and carries left, top and the payload type in its low 7 bits, so its data
		// starts after 12 bytes.
		if ((parameter & 0x80) != 0) {
			w.update.reset();
			w.updateLeft = in.readInt();
			w.updateTop = in.readInt();
			w.updatePT = parameter & 0x7F;
			offset = 12;
		}
		w.update.write(data, offset, data.length - offset);
		// Only the packet with the marker bit completes the message.
		if (!markerBit) {
			return;
		}

		byte[] b = w.update.toByteArray();
		int x = w.updateLeft - w.left;
		int y = w.updateTop - w.top;
		if (msgType == MOUSE_POINTER_INFO) {
			// An empty payload moves the pointer and keeps its picture.
			if (b.length > 0) {
				w.pointer = ImageIO.read(new ByteArrayInputStream(b));
			}
			w.pointerX = x;
			w.pointerY = y;
		} else if (w.updatePT == PT_THEORA) {
			if (w.theora == null) {
				w.theora = new TheoraDecoder();
			}
			// Header packets only set up the decoder; frame counts only the pictures that
			// processFrame returns.
			if (w.theora.isHeader(w.theora.getPacket(b, b.length))) {
				w.theora.processHeader(b, b.length);
			} else if (w.theora.processFrame(b, b.length, w.image, x, y) != null) {
				frame++;
			}
		} else {
			w.image.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(b)), x, y, null);
			frame++;
		}
		// This counts every completed message, pointer images and Theora headers included.
		totalImageByte += b.length;
		w.label.repaint();
	}

	// a remoting message: the common header, then ints, then len bytes of data from off
	static byte[] message(int msgType, int parameter, int windowID, int[] ints, byte[] data, int off, int len) {
		// The buffer has the exact size, so its backing array is the whole message: 2 ints and 100
		// bytes make 112.
		ByteBuffer b = ByteBuffer.allocate(4 + 4 * ints.length + len);
		// The casts keep the low 8 bits of the type and the parameter, and the low 16 bits of the
		// ID.
		b.put((byte) msgType).put((byte) parameter).putShort((short) windowID);
		for (int i = 0; i < ints.length; i++) {
			b.putInt(ints[i]);
		}
		b.put(data, off, len);
		return b.array();
	}

	// a RegionUpdate or MousePointerInfo in fragments that fit an RTP packet; the last one gets the marker bit
	static Vector<byte[]> fragments(int msgType, int pt, int windowID, int left, int top, byte[] data) {
		Vector<byte[]> v = new Vector<byte[]>();
		int off = 0;
		// A do-while, so empty data still gives one message, as an empty pointer update needs.
		do {
			if (off == 0) {
				// The first fragment loses 12 bytes to the header with left and top, later ones
				// lose 4: 65511 data bytes first, then 65519 each.
				int len = Math.min(data.length, MAX_PAYLOAD - 12);
				v.add(message(msgType, 0x80 | pt, windowID, new int[] {left, top}, data, 0, len));
				off = len;
			} else {
				int len = Math.min(data.length - off, MAX_PAYLOAD - 4);
				v.add(message(msgType, pt, windowID, new int[0], data, off, len));
				off += len;
			}
		} while (off < data.length);
		return v;
	}

	// one window of the application host
	class AppShareWindow extends JFrame {

		/**
		 * The listeners reach the client's stream and record states through this field.
		 */
		AppShareClient asc = AppShareClient.this;

		int id;
		int left;
		int top;

		BufferedImage image;
		JLabel label;
		JScrollPane scrollPane;
		JPanel bottom;
		JButton decorate;
		JButton record;
		JButton control;
		JLabel status;

		boolean fs = false;
		boolean decor = true;
		boolean isEvent;

		int RECORD_STATE = RECORD_STATE_STOPPED;
		Recorder r;

		int state = 0;
		BFCP_Client bfcpcli;

		TheoraDecoder theora;

		ByteArrayOutputStream update = new ByteArrayOutputStream();
		int updateLeft;
		int updateTop;
		int updatePT;

		BufferedImage pointer;
		int pointerX;
		int pointerY;

		AppShareWindow(int id) {
			super("BASS " + ip.getHostName() + ":" + port + " window " + id);
			this.id = id;
			this.isEvent = AppShareClient.this.isEvent;

			// the pointer is drawn over the picture, not into it
			label = new JLabel() {
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (pointer != null) {
						g.drawImage(pointer, pointerX, pointerY, null);
					}
				}
			};
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setVerticalAlignment(SwingConstants.TOP);
			scrollPane = new JScrollPane(label);

			// the toolbar: its buttons, and the status below them
			JPanel buttons = new JPanel();
			JButton full = new JButton("Full Screen");
			full.addActionListener(new FullScreenListener(this));
			buttons.add(full);
			// full screen shows no toolbar: Escape leaves it
			getRootPane().registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (fs) {
						full.doClick();
					}
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			decorate = new JButton("Decoration");
			decorate.addActionListener(new DecorationListener(this));
			buttons.add(decorate);
			record = new JButton(">");
			record.addActionListener(new RecordListener(this));
			buttons.add(record);
			JButton stop = new JButton("Stop");
			stop.addActionListener(new StopListener(this));
			buttons.add(stop);

			// Every window gets a floor control client; only with isEvent are the button and input
			// forwarding added.
			bfcpcli = new BFCP_Client(ip, rs, AppShareClient.this, this);
			if (isEvent) {
				control = new JButton("Request Control");
				control.addActionListener(new ControlListener(this));
				buttons.add(control);
				BFCP_Client.MyEvents events = bfcpcli.getMyEvents();
				label.addMouseListener(events);
				label.addMouseMotionListener(events);
				label.addMouseWheelListener(events);
				label.addKeyListener(events);
				// The label is made focusable so it can take key events; myRequestFocus relies on
				// this.
				label.setFocusable(true);
			}
			status = new JLabel(" ");
			bottom = new JPanel(new BorderLayout());
			bottom.add(buttons, BorderLayout.CENTER);
			bottom.add(status, BorderLayout.SOUTH);

			getContentPane().add(scrollPane, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
		}

		// the window's place on the host's screen; a new size keeps the picture
		void place(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			// The old picture is copied to the top left. What falls outside the new size is cut,
			// and the new area starts black.
			if (image == null || image.getWidth() != width || image.getHeight() != height) {
				BufferedImage old = image;
				image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				image.getGraphics().drawImage(old, 0, 0, null);
				label.setIcon(new ImageIcon(image));
				// The frame is resized only when the picture size changes.
				pack();
			}
			setLocation(left, top);
			setVisible(true);
		}

		public void setControlState(int state, String text) {
			this.state = state;
			status.setText(text);
			if (control != null) {
				control.setText(state == bfcpcli.NO_CONTROL ? "Request Control" : "Release Control");
			}
		}

		public void myRequestFocus() {
			label.requestFocusInWindow();
		}

		// writes the window state and the whole picture of every window, numbered just below the next live packet
		public void generateFullScreen(RecordFullScreenInterface r) {
			Vector<byte[]> payloads = new Vector<byte[]>();
			// Five ints per window, matching the 20-byte entries decode reads. The ID goes in the
			// top 16 bits to suit its >>> 16.
			int[] info = new int[5 * windows.length];
			try {
				for (int i = 0; i < windows.length; i++) {
					System.arraycopy(new int[] {windows[i].id << 16, windows[i].left, windows[i].top, windows[i].image.getWidth(), windows[i].image.getHeight()}, 0, info, 5 * i, 5);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(windows[i].image, "png", png);
					payloads.addAll(fragments(REGION_UPDATE, PT_PNG, windows[i].id, windows[i].left, windows[i].top, png.toByteArray()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Window state goes first, so the windows exist before their pictures replay.
			payloads.add(0, message(WINDOW_MANAGER_INFO, 0, 0, info, new byte[0], 0, 0));

			int seqNumber = rs.seqNumber;
			// The start goes back by the number of payloads: last received 5 with 3 payloads
			// starts at 3. Adding 65536 keeps it in range, so last received 1 with 3 payloads
			// starts at 65535.
			rs.seqNumber = (rs.lastRTPSequenceNum + 1 - payloads.size() + 65536) % 65536;
			for (int i = 0; i < payloads.size(); i++) {
				// a message ends where the next one begins with its first fragment (F bit)
				rs.isMarker(i == payloads.size() - 1 || (payloads.get(i + 1)[1] & 0x80) != 0);
				byte[] packet = Arrays.copyOf(rs.getRTPHeader(), 12 + payloads.get(i).length);
				System.arraycopy(payloads.get(i), 0, packet, 12, payloads.get(i).length);
				// Written at time 0, ahead of the live packets.
				r.write(packet, 0);
			}
			// The live marker and numbering are restored here.
			rs.isMarker(false);
			rs.seqNumber = seqNumber;
		}
	}

	// waits for a stream on port (RTP) and port+1 (RTCP) and shows it
	static class Listener extends Thread {

		int port;
		boolean isEvent;

		// 1 Opening ports., 2 Running., 10 Disconnected., -1 Not Running.
		int status = 1;

		AppShareClient asc;

		ServerSocket rtpServer;
		ServerSocket rtcpServer;

		public Listener(int port) {
			this(port, false);
		}

		public Listener(int port, boolean isEvent) {
			this.port = port;
			this.isEvent = isEvent;
			try {
				// Both ports are taken in the constructor, so a busy port shows as -1 before run,
				// and run then returns at once.
				rtpServer = new ServerSocket(port);
				rtcpServer = new ServerSocket(port + 1);
			} catch (IOException e) {
				e.printStackTrace();
				status = -1;
			}
		}

		public void run() {
			if (status == -1) {
				return;
			}
			status = 2;
			try {
				Socket rtp = rtpServer.accept();
				Socket rtcp = rtcpServer.accept();
				// One stream per Listener: the servers close after the first pair of connections.
				rtpServer.close();
				rtcpServer.close();
				asc = new AppShareClient(rtp.getInetAddress(), port, isEvent, 0);
				asc.rs.setSockets(rtp, rtcp);
				asc.start();
				// Status stays 2 until the client thread ends, its 3 s wait included.
				asc.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			status = 10;
		}
	}
}
