// Stand-in for the BASS application host, which shares a real desktop and can't run here.
// It owns two drawn windows, listens for participants on P/P+1 and P+6/P+7 (P is the first argument,
// 6000 by default) and sends each of them the windows. It gives the floor
// (TCP 6004) to one participant at a time and applies the holder's mouse and keyboard events (TCP 6002)
// to its windows, sending each change to every participant.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ApplicationHost {

	int[] ids = {1, 2};
	Rectangle[] places = {new Rectangle(60, 40, 360, 240), new Rectangle(460, 160, 320, 200)};
	BufferedImage[] images = new BufferedImage[2];
	BufferedImage pointer = new BufferedImage(12, 18, BufferedImage.TYPE_INT_ARGB);

	Vector<RTPStream> participants = new Vector<RTPStream>();

	// the floor: its holder first, then the queue
	Vector<DataOutputStream> floor = new Vector<DataOutputStream>();

	int focus = 0; // the window that keys go to: the last one pressed
	int[] textX = {10, 10};

	public ApplicationHost(int port) throws IOException {
		String[] titles = {"Editor", "Chart"};
		for (int i = 0; i < 2; i++) {
			images[i] = new BufferedImage(places[i].width, places[i].height, BufferedImage.TYPE_INT_RGB);
			Graphics g = images[i].getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, places[i].width, places[i].height);
			g.setColor(new Color(40, 80, 160));
			g.fillRect(0, 0, places[i].width, 24);
			g.setColor(Color.white);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
			g.drawString(titles[i] + " (window " + ids[i] + ")", 8, 17);
		}
		Graphics g = images[0].getGraphics();
		g.setColor(Color.black);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		g.drawString("Shared by the BASS stand-in host.", 10, 50);
		g.setColor(Color.red);
		g.fillOval(20, 80, 80, 80);
		g.setColor(Color.green.darker());
		g.fillRect(130, 90, 100, 60);
		g = images[1].getGraphics();
		int[] bars = {60, 120, 90, 150, 40};
		for (int i = 0; i < bars.length; i++) {
			g.setColor(new Color(50 * i, 100, 200 - 40 * i));
			g.fillRect(20 + 56 * i, 190 - bars[i], 40, bars[i]);
		}
		g = pointer.getGraphics();
		g.setColor(Color.black);
		g.fillPolygon(new int[] {0, 0, 11}, new int[] {0, 17, 11}, 3);

		listen(port);
		listen(port + 6);
		serve(new ServerSocket(6004), true);
		serve(new ServerSocket(6002), false);
	}

	// floor control (16-byte requests and releases) or HIP events, each connection in a thread of its own
	void serve(final ServerSocket server, final boolean isFloor) {
		new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								DataOutputStream out = null;
								try {
									DataInputStream in = new DataInputStream(s.getInputStream());
									out = new DataOutputStream(s.getOutputStream());
									while (true) {
										byte[] b = new byte[isFloor ? 16 : in.readUnsignedShort()];
										in.readFully(b);
										if (isFloor) {
											floor(out, b[1]);
										} else {
											event(new DataInputStream(new java.io.ByteArrayInputStream(b, 12, b.length - 12)));
										}
									}
								} catch (IOException e) {
									// the participant is gone: its floor goes to the next
									floor(out, 2);
								}
							}
						}.start();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}.start();
	}

	// one FIFO floor: a request is granted when the floor is free, else queued; a release grants the next
	synchronized void floor(DataOutputStream out, int primitive) {
		if (primitive == 1 && !floor.contains(out)) {
			floor.add(out);
			floorStatus(out, floor.size() == 1 ? 3 : 2, floor.size() - 1);
		} else if (primitive == 2 && floor.contains(out)) {
			boolean holder = floor.get(0) == out;
			floor.remove(out);
			floorStatus(out, 6, 0);
			if (holder && floor.size() > 0) {
				floorStatus(floor.get(0), 3, 0);
			}
		}
	}

	// a FloorRequestStatus: 2 pending at a queue position, 3 granted for mouse and keyboard, 6 released
	void floorStatus(DataOutputStream out, int status, int position) {
		byte[] b = new byte[12 + 16];
		b[0] = 32;
		b[1] = 4;
		b[3] = 4;
		b[12 + 10] = (byte) status;
		b[12 + 11] = (byte) position;
		if (status == 3) {
			b[12 + 12] = 60;
			b[12 + 15] = 3;
		}
		try {
			out.write(b);
			out.flush();
		} catch (IOException e) {
		}
	}

	// applies a HIP event to the window under its point and sends the change to every participant
	synchronized void event(DataInputStream in) throws IOException {
		int kind = in.readUnsignedByte();
		if (kind == 1 || kind == 11) {
			return;
		}
		if (kind == 10) {
			int key = in.readInt();
			if (key < ' ' || key > '~') {
				return; // no character to draw: shift, control and the like
			}
			Graphics g = images[focus].getGraphics();
			g.setColor(Color.blue);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
			g.drawString("" + (char) key, textX[focus], places[focus].height - 10);
			send(participants, regionUpdate(focus, new Rectangle(textX[focus], places[focus].height - 26, 10, 20)));
			textX[focus] = (textX[focus] + 10) % (places[focus].width - 10);
			return;
		}
		int x = in.readInt();
		int y = in.readInt();
		for (int i = ids.length - 1; i >= 0; i--) {
			if (!places[i].contains(x, y)) {
				continue;
			}
			x -= places[i].x;
			y -= places[i].y;
			if (kind == 0 || kind == 3) {
				focus = i;
				Rectangle r = new Rectangle(x - 3, y - 3, 6, 6).intersection(new Rectangle(0, 0, places[i].width, places[i].height));
				Graphics g = images[i].getGraphics();
				g.setColor(Color.magenta);
				g.fillRect(r.x, r.y, r.width, r.height);
				send(participants, regionUpdate(i, r));
			} else if (kind == 2) {
				send(participants, AppShareClient.fragments(AppShareClient.MOUSE_POINTER_INFO, AppShareClient.PT_PNG, ids[i], x + places[i].x, y + places[i].y, new byte[0]));
			} else if (kind == 4) {
				// the content scrolls up by 10 pixels a notch (down for a negative rotation)
				int w = places[i].width;
				int h = places[i].height;
				int d = Math.max(-h, Math.min(h, 10 * in.readInt()));
				if (d == 0) {
					return;
				}
				Rectangle uncovered = new Rectangle(0, d > 0 ? h - d : 0, w, Math.abs(d));
				Graphics g = images[i].getGraphics();
				g.copyArea(0, Math.max(d, 0), w, h - Math.abs(d), 0, -d);
				g.setColor(Color.white);
				g.fillRect(uncovered.x, uncovered.y, uncovered.width, uncovered.height);
				Vector<byte[]> move = new Vector<byte[]>();
				move.add(AppShareClient.message(AppShareClient.MOVE_RECTANGLE, 0, ids[i], new int[] {places[i].x, places[i].y + Math.max(d, 0), w, h - Math.abs(d), places[i].x, places[i].y + Math.max(-d, 0)}, new byte[0], 0, 0));
				send(participants, move);
				send(participants, regionUpdate(i, uncovered));
			}
			return;
		}
	}

	// accepts participants on port (RTP) and port+1 (RTCP)
	void listen(int port) throws IOException {
		final ServerSocket rtpServer = new ServerSocket(port);
		final ServerSocket rtcpServer = new ServerSocket(port + 1);
		new Thread() {
			public void run() {
				while (true) {
					try {
						Socket rtp = rtpServer.accept();
						Socket rtcp = rtcpServer.accept();
						RTPStream rs = new RTPStream(99);
						rs.setSockets(rtp, rtcp);
						ApplicationHost.this.join(rs);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}.start();
	}

	// a new participant gets the window state, each window's whole picture and the pointer
	synchronized void join(RTPStream rs) throws IOException {
		participants.add(rs);
		Vector<RTPStream> to = new Vector<RTPStream>();
		to.add(rs);
		int[] info = new int[5 * ids.length];
		for (int i = 0; i < ids.length; i++) {
			System.arraycopy(new int[] {ids[i] << 16, places[i].x, places[i].y, places[i].width, places[i].height}, 0, info, 5 * i, 5);
		}
		Vector<byte[]> message = new Vector<byte[]>();
		message.add(AppShareClient.message(AppShareClient.WINDOW_MANAGER_INFO, 0, 0, info, new byte[0], 0, 0));
		send(to, message);
		for (int i = 0; i < ids.length; i++) {
			send(to, regionUpdate(i, new Rectangle(0, 0, places[i].width, places[i].height)));
		}
		send(to, AppShareClient.fragments(AppShareClient.MOUSE_POINTER_INFO, AppShareClient.PT_PNG, ids[0], places[0].x + 100, places[0].y + 60, png(pointer)));
	}

	byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	// a RegionUpdate of the area r of window i
	Vector<byte[]> regionUpdate(int i, Rectangle r) throws IOException {
		return AppShareClient.fragments(AppShareClient.REGION_UPDATE, AppShareClient.PT_PNG, ids[i], places[i].x + r.x, places[i].y + r.y, png(images[i].getSubimage(r.x, r.y, r.width, r.height)));
	}

	// sends one message, the marker bit on its last packet; a participant that is gone is dropped
	synchronized void send(Vector<RTPStream> to, Vector<byte[]> message) {
		for (RTPStream rs : new Vector<RTPStream>(to)) {
			for (int i = 0; i < message.size(); i++) {
				rs.isMarker(i == message.size() - 1);
				if (!rs.send(message.get(i))) {
					participants.remove(rs);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new ApplicationHost(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
	}
}
