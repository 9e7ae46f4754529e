/*
 * Runs a remote-control client over two TCP connections to the host: port 6004 carries
 * fixed-layout control messages in both directions, and port 6002 carries input events to the
 * host. request() and release() connect on first use and write a 16-byte message. The thread
 * started in connect() reads the replies, sets the shared state field and reports progress through
 * the window's setControlState. The nested listener forwards mouse and key events only while state
 * is YES_CONTROL, which the reader thread sets after a grant arrives.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class BFCP_Client implements Runnable {

	DataOutputStream eventStream;
	DataOutputStream controlOutputStream;
	DataInputStream controlInputStream;

	AppShareClient asc;
	AppShareClient.AppShareWindow w;

	MyEvents myEvents;

	RTPStream rs;

	/**
	 * Permission codes read from byte 15 of a grant body; ALL (3) combines the keyboard (1) and
	 * mouse (2) values.
	 */
	final int STATE_KEYBOARD_ALLOWED = 1;
	final int STATE_MOUSE_ALLOWED = 2;
	final int STATE_ALL_ALLOWED = 3;

	final int STATE_NOT_ALLOWED = 0;
	/**
	 * NO_CONTROL shares the value 0 with STATE_NOT_ALLOWED, but the two are compared against
	 * different values: state versus the grant's permission byte.
	 */
	final int NO_CONTROL = 0;
	final int REQUEST_CONTROL = 1;
	final int YES_CONTROL = 2;

	int state = NO_CONTROL;

	/**
	 * Debug switch: any value above zero turns on the console traces; it stays 0 in this class.
	 */
	int dl = 0;

	/**
	 * Each id is written as a single byte in outgoing messages, so only its low 8 bits are sent.
	 */
	int transID;
	int userID;

	InetAddress ip;

	public MyEvents getMyEvents() {
		return myEvents;

	}

	boolean isConnected = false;

	/**
	 * Returns false on any exception and leaves isConnected false, so the next request() or
	 * release() tries again.
	 */
	public boolean connect() {

		transID = 0;
		userID = 12;

		try {

			Socket s = new Socket(ip, 6004);
			s.setTcpNoDelay(true);
			controlInputStream = new DataInputStream(s.getInputStream());
			controlOutputStream = new DataOutputStream(s.getOutputStream());

			Socket ds = new Socket(ip, 6002);
			ds.setTcpNoDelay(true);

			eventStream = new DataOutputStream(ds.getOutputStream());

			// The reader thread starts only after controlInputStream is assigned, because run()
			// reads from it at once.
			Thread t = new Thread(this);
			t.start();

			isConnected = true;
			return true;
		} catch (Exception e) {
			System.out.println("555 " + e);
			e.printStackTrace();
		}
		return false;

	}

	public BFCP_Client(InetAddress ip, RTPStream rs, AppShareClient asc,
			AppShareClient.AppShareWindow w) {

		this.asc = asc;
		this.rs = rs;
		this.w = w;
		this.ip = ip;

		myEvents = new MyEvents(w);

	}

	public void request() {

		if (!isConnected) {
			if (!connect()) {
				w.setControlState(NO_CONTROL, "Could Not Connect.");
				return;
			}
		}

		try {
			byte[] data = new byte[4 * 4];
			w.setControlState(REQUEST_CONTROL, "Sending Request.");
			// Layout: byte 0 is 32, byte 1 is the primitive (1 = request), bytes 2-3 give the body
			// length in 4-byte words (1), bytes 9-11 carry the transaction and user ids, and bytes
			// 12-15 hold one attribute of type 4 and length 4.
			data[0] = 32;
			data[1] = 1;
			data[2] = 0;
			data[3] = 1;

			data[4] = data[5] = data[6] = data[7] = data[8] = 0;

			data[9] = (byte) transID;
			data[10] = 0;
			data[11] = (byte) userID;

			data[12] = 4; // attribute 4
			data[13] = 4;
			data[14] = 0;
			data[15] = 0;

			controlOutputStream.write(data, 0, data.length);

		} catch (SocketException E) {
			System.out.println("111 " + E);
		} catch (Exception E) {
			System.out.println("1134 " + E);
			E.printStackTrace();
		}

	}

	/**
	 * Same 16-byte layout as request() but with primitive 2. The window is set to NO_CONTROL right
	 * after the write, without waiting for the host's reply.
	 */
	public void release() {
		if (!isConnected) {
			if (!connect()) {
				w.setControlState(NO_CONTROL, "Could Not Connect.");
				return;
			}
		}
		try {
			byte[] data = new byte[4 * 4];
			data[0] = 32;
			data[1] = 2;
			data[2] = 0;
			data[3] = 1;
			data[4] = data[5] = data[6] = data[7] = data[8] = 0;
			data[9] = (byte) transID;
			data[10] = 0;
			data[11] = (byte) userID;
			data[12] = 4;
			data[13] = 4;
			data[14] = 0;
			data[15] = 0;

			controlOutputStream.write(data, 0, data.length);

			w.setControlState(NO_CONTROL, "Control released.");

		} catch (SocketException E) {
			System.out.println("1521 " + E);
		} catch (Exception E) {
			System.out.println("23452 " + E);
		}
	}

	public void run() {

		// The header is 12 bytes, and header[3] gives the body length in 4-byte words; only that
		// low byte is read.
		byte[] header = new byte[4 * 3];
		byte[] bdata = null;

		// Keep reading after unexpected errors; stop only when the connection is gone
		while (true) {
			try {

				while (true) {
					controlInputStream.readFully(header, 0, header.length);

					if (dl > 0) {
						System.out.println("\n\n\n\nNEW MESSAGE FROM SERVER");
					}
					// With a zero-length body, bdata keeps the previous message's contents. On the
					// very first message it is still null, so the bdata[10] access throws and the
					// generic catch resumes reading.
					if (header[3] > 0) {
						bdata = new byte[header[3] * 4];
						controlInputStream.readFully(bdata, 0, header[3] * 4);

					}

					// Only primitive 4 is interpreted. Any other is reported and skipped; its body
					// has already been consumed, so the next header read starts at the right
					// place.
					if (header[1] == 4) {
					} else {
						System.out.println("BFCP Primitive " + header[1]
								+ " is not supported.");
						continue;
					}
					// bdata[10] selects the reply type: 2 means pending (queue position in
					// bdata[11]), 3 means granted, and 6 means released. Other values leave state
					// unchanged.
					if (bdata[10] == 2) {
						// REQUEST_STATUS
						state = REQUEST_CONTROL;
						byte status = bdata[11];

						w.setControlState(REQUEST_CONTROL, "Queue Position:"
								+ status);

					}
					else if (bdata[10] == 3) {
						// GRANTED
						state = YES_CONTROL;
						byte status = (byte) -1;
						// The permission byte is used only for a 16-byte body whose byte 12 is 60.
						// For example, bdata[15] = 2 gives "Only Mouse actions". Any other body
						// leaves status at -1 and shows the plain grant text.
						if (bdata.length == (4 * 4)) {
							if (bdata[12] == 60) {
								status = bdata[15];
							}
						}

						if (dl > 0) {
							System.out.println("other[15]" + bdata[15]);
						}

						if (status == STATE_ALL_ALLOWED) {
							w.setControlState(YES_CONTROL,
									"Mouse and keyboard actions are allowed.");
						} else if (status == STATE_KEYBOARD_ALLOWED) {
							w.setControlState(YES_CONTROL,
									"Only keyboard actions are allowed.");
						} else if (status == STATE_MOUSE_ALLOWED) {
							w.setControlState(YES_CONTROL,
									"Only Mouse actions are allowed.");
						} else if (status == STATE_NOT_ALLOWED) {
							w.setControlState(YES_CONTROL,
									"Mouse and keyboard actions are temprorarily disabled.");
						} else {
							w.setControlState(YES_CONTROL, "Control granted.");
						}
					} 
					else if (bdata[10] == 6) {
						state = NO_CONTROL;
						w.setControlState(NO_CONTROL, "Control released.");
					}
				}
			} catch (SocketException E) {
				System.out.println("333 " + E);
				isConnected = false;
				return;
			} catch (EOFException E) {
				System.out.println("555 " + E);
				isConnected = false;
				return;
			} catch (Exception E) {
				System.out.println("444 " + E);
			}
		}
	}

	/**
	 * Each forwarded event is framed as a two-byte length, then the RTP header from rs, then a
	 * one-byte kind, then big-endian ints. The lengths count 12 header bytes: a press is 12 + 1 +
	 * 4*4 = 29.
	 */
	class MyEvents implements MouseListener, MouseMotionListener, KeyListener,
			MouseWheelListener {
		AppShareClient.AppShareWindow w;

		public MyEvents(AppShareClient.AppShareWindow w) {
			this.w = w;
		}

		/**
		 * Clicks are not forwarded; the press message already carries the click count.
		 */
		public void mouseClicked(MouseEvent mouse) {
			try {
				if (dl > 0) {
					System.out.println("" + mouse + "\n");
				}
			} catch (Exception E) {
				System.out.println("" + E + "\n");
			}
		}

		public void mouseEntered(MouseEvent mouse) {
			if (dl > 0) {
				System.out.println("" + mouse + "\n");
			}
		}

		public void mouseExited(MouseEvent mouse) {
			if (dl > 0) {
				System.out.println("" + mouse + "\n");
			}
		}

		public void mousePressed(MouseEvent mouse) {

			try {

				if (dl > 0) {
					System.out.println("" + mouse + "\n");
				}

				// Focus is requested on every press, whether or not control is held.
				w.myRequestFocus();

				if (state == YES_CONTROL) {

					writeUnsignedShort(29);

					eventStream.write(rs.getRTPHeader());

					// Event kinds: 0 press, 1 release, 2 move, 3 drag, 4 wheel, 10 key press, 11
					// key release.
					int ext = 0;
					eventStream.writeByte(ext);
					// Coordinates are shifted by the window's left and top offsets before sending.
					eventStream.writeInt(mouse.getX() + w.left);
					eventStream.writeInt(mouse.getY() + w.top);
					eventStream.writeInt(mouse.getModifiers());

					eventStream.writeInt(mouse.getClickCount());

					eventStream.flush();
				}

			} catch (IOException e) {

				if (dl > 0) {
					System.out.println("" + e + "\n");
				}

			}

		}

		public void mouseReleased(MouseEvent mouse) {
			try {
				if (dl > 0) {
					System.out.println("" + mouse + "\n");
				}

				if (state == YES_CONTROL) {

					// 12 + 1 + 3*4 = 25: x, y and modifiers, with no click count.
					writeUnsignedShort(25);

					eventStream.write(rs.getRTPHeader());

					int ext = 1;

					eventStream.writeByte(ext);
					eventStream.writeInt(mouse.getX() + w.left);
					eventStream.writeInt(mouse.getY() + w.top);
					eventStream.writeInt(mouse.getModifiers());

					eventStream.flush();
				}

			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		public void mouseMoved(MouseEvent mouse) {
			try {
				if (dl > 0) {
					System.out.println("" + mouse + "\n");
				}

				if (state == YES_CONTROL) {

					// 12 + 1 + 2*4 = 21: only x and y.
					writeUnsignedShort(21);

					eventStream.write(rs.getRTPHeader());

					int ext = 2;

					eventStream.writeByte(ext);
					eventStream.writeInt(mouse.getX() + w.left);
					eventStream.writeInt(mouse.getY() + w.top);

					eventStream.flush();
				}

			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		public void mouseDragged(MouseEvent mouse) {
			try {
				if (dl > 0) {
					System.out.println("" + mouse + "\n");
				}

				if (state == YES_CONTROL) {

					// Same frame as a move, distinguished only by kind 3.
					writeUnsignedShort(21);

					eventStream.write(rs.getRTPHeader());

					int ext = 3;
					eventStream.writeByte(ext);
					eventStream.writeInt(mouse.getX() + w.left);
					eventStream.writeInt(mouse.getY() + w.top);

					eventStream.flush();
				}

			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		public void mouseWheelMoved(MouseWheelEvent mouse) {
			try {
				if (dl > 0) {
					System.out.println("" + mouse + "-123-" + "\n");
				}

				if (state == YES_CONTROL) {

					// Rotation replaces the modifiers of a release, so the length is again 25.
					writeUnsignedShort(25);

					eventStream.write(rs.getRTPHeader());

					int ext = 4;

					eventStream.writeByte(ext);
					eventStream.writeInt(mouse.getX() + w.left);
					eventStream.writeInt(mouse.getY() + w.top);
					eventStream.writeInt(mouse.getWheelRotation());

					eventStream.flush();
				}

			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		public void keyPressed(KeyEvent key) {

			try {
				if (dl > 0) {
					System.out.println("" + key + "\n");
				}

				if (state == YES_CONTROL) {
					if (dl > 0) {
						System.out.println("" + key + "\n");
					}

					// 12 + 1 + 4 = 17: only the key code is sent, not the character.
					writeUnsignedShort(17);

					eventStream.write(rs.getRTPHeader());

					int ext = 10;
					eventStream.writeByte(ext);

					eventStream.writeInt(key.getKeyCode());

					eventStream.flush();
					if (dl > 0) {
					}
					// Printed on every forwarded press whatever dl is, because the dl check above
					// it is empty.
					System.out.println("key pressed:"
							+ System.currentTimeMillis());

				}
			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		public void keyReleased(KeyEvent key) {

			try {
				if (dl > 0) {
					System.out.println("" + key + "\n");
				}

				if (state == YES_CONTROL) {
					if (dl > 0) {
					}
					System.out.println("" + key + "\n");

					writeUnsignedShort(17);

					eventStream.write(rs.getRTPHeader());

					int ext = 11;

					eventStream.writeByte(ext);

					eventStream.writeInt(key.getKeyCode());

					eventStream.flush();
					if (dl > 0) {
					}
					System.out.println("key released:"
							+ System.currentTimeMillis());

				}
			} catch (IOException e) {
				System.out.println("" + e + "\n");

			}
		}

		/**
		 * Typed keys are only traced, never sent; the host gets key codes from press and release.
		 */
		public void keyTyped(KeyEvent key) {

			try {
				if (dl > 0) {
					System.out.println("" + key + "\n");
				}
			} catch (Exception E) {
				System.out.println("" + E + "\n");
			}
		}
	}

	/**
	 * Writes the low 16 bits of size high byte first; for example, 29 becomes 0x00, 0x1D. Errors
	 * are printed and swallowed, so the caller goes on writing the rest of the frame.
	 */
	public void writeUnsignedShort(int size) {

		try {
			eventStream.write((byte) (0xff & (size >> 8)));
			eventStream.write((byte) (0xff & (size)));

		} catch (Exception E) {
			System.out.println(E + "\n");
		}

	}

}
