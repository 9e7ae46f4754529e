// Stand-in for the BASS application host, which shares a real desktop and can't run here.
// It owns two drawn windows, listens for participants on P/P+1 and P+6/P+7 (P is the first argument,
// 6000 by default) and sends each of them the windows as ../shared/PROTOCOL.md says.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
				rs.send(message.get(i));
			}
			try {
				rs.dos.flush();
			} catch (IOException e) {
				participants.remove(rs);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new ApplicationHost(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
	}
}
