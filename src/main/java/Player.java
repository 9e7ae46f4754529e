/*
 * Replays a capture file in real time. It skips the file's text line and 16-byte header, then
 * reads records of record length, payload length and millisecond timestamp, sleeping so the gaps
 * between sends match the timestamps. Records with a payload go to a TCP connection on port with a
 * 2-byte length prefix; records without one go raw to port + 1. For a multicast address each
 * record is also sent as a datagram to the group, and the control group is polled after each
 * record so a matching packet can make the started Listener's windows produce a full screen
 * through write().
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class Player implements RecordFullScreenInterface {

	int port = 13000;

	InetAddress address;
	InetAddress mcAddress; // Multicast Address

	/**
	 * Playback runs inside the constructor, so it returns only after the file ends or a read
	 * fails.
	 */
	public Player(String filename, InetAddress address, int port, int ttl) {
		play(filename, address, port, ttl);
	}

	int ttl = 255;
	boolean isUDP = false;

	MulticastSocket ms = null;
	MulticastSocket msctrl = null;

	public void play(String filename, InetAddress address, int port, int ttl) {
		
		this.address = address;
		this.mcAddress = null;
		this.port = port;
		this.ttl = ttl;
		
		AppShareClient.Listener l = null;
		
		// The Listener is started only for loopback and multicast targets; for any other address l
		// stays null.
		if (address.isLoopbackAddress()||address.isMulticastAddress()) {
			l = new AppShareClient.Listener(port);
			l.start();			
		}

		System.out.println(l+" "+(l == null ? null : l.asc));

		byte[] buff = new byte[65536];

		boolean eofn = true;
		Socket socket = null;
		Socket socketctrl = null;
		DataInputStream is = null;
		OutputStream os = null;
		OutputStream osctrl = null;

		InputStream ctrlIn = null;

		// Starting at Integer.MAX_VALUE makes the first computed wait strongly negative, so the
		// first record is sent at once.
		int lastTime = Integer.MAX_VALUE;

		long playTime = System.currentTimeMillis();

		try {

			if (address.isMulticastAddress()) {
				// Data uses port and control uses port + 1 of the group. The control socket's 10
				// ms timeout bounds each poll below, and passing true to setLoopbackMode asks the
				// system not to loop sent datagrams back locally.
				ms = new MulticastSocket(port);
				ms.joinGroup(address);
				ms.setLoopbackMode(true);
				ms.setTimeToLive(255);

				msctrl = new MulticastSocket(port + 1);
				msctrl.joinGroup(address);
				msctrl.setSoTimeout(10);
				msctrl.setLoopbackMode(true);
				msctrl.setTimeToLive(255);

				System.out.println("LB Modes "+ms.getLoopbackMode()+" "+msctrl.getLoopbackMode());

				isUDP = true;
				mcAddress = address;
				// A TCP socket cannot connect to a group address, so the TCP streams below are
				// opened to the local host instead.
				address = InetAddress.getLocalHost();
			}

			socket = new Socket(address, port);

			os = socket.getOutputStream();

			socketctrl = new Socket(address, port + 1);
			osctrl = socketctrl.getOutputStream();
			ctrlIn = socketctrl.getInputStream();

			FileInputStream fis = new FileInputStream(filename);
			is = new DataInputStream(fis);

			// skip the text header line, then the 16-byte binary file header
			while (is.readByte() != (byte) '\n');
			is.readFully(buff, 0, 16);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		while (eofn) {
			try {
				int len = is.readUnsignedShort();//get the record length (16)
				int dataLength = is.readUnsignedShort();//get the payload length, 0 for a control packet (16)

				int currTime = is.readInt();//get the timestamp (ms)
				if (dataLength>0) {

					// SPACING OUT THE PACKETS
					long waitTime = (long)currTime - lastTime - (System.currentTimeMillis() - playTime);
					// Worked example: records at 1000 and 1040 ms, with 15 ms spent since the
					// previous send, give 1040 - 1000 - 15 = 25, so the loop sleeps 25 ms.
					// currTime is widened to long first, so the subtraction cannot overflow int.
					System.out.println("---\t\t\tTS "+lastTime+" "+currTime+ " "+ (currTime - lastTime));
					lastTime = currTime;

					// check if it needs to wait
					if (waitTime>0) {
						try {
							System.out.println("---\t\t\tzzz"+waitTime+"zzz");
							Thread.sleep(waitTime);
						} catch (Exception e) {}
					}
					// Taken after any sleep, so the next wait counts only the time since this
					// send.
					playTime = System.currentTimeMillis();

					System.out.println("---\t\t\tPlayer sending "+dataLength+ " bytes.");
					is.readFully(buff, 0, dataLength);

					if (isUDP) {
						ms.send(new DatagramPacket(buff,dataLength,mcAddress,port));
					}
					// the local Listener gets every packet too, as it gets the RTCP ones
					byte[] b = new byte[2];
					// Big-endian prefix; for example, 300 becomes 0x01, 0x2C.
					b[0] = (byte)(0xFF & (dataLength >> 8));
					b[1] = (byte)(0xFF & dataLength);
					os.write(b,0,2);

					os.write(buff,0,dataLength);

				} else {

					// Control records carry len - 8 bytes after the 8-byte record header and are
					// written without a length prefix.
					is.readFully(buff, 0, len - 8);
					System.out.println("---\t\t\tPlayer sending RTCP len:"+(len-8)+ " bytes.");
					if (isUDP) {
						msctrl.send(new DatagramPacket(buff,len-8,mcAddress,port+1));
					}
					osctrl.write(buff,0,len-8);

				}
				if (isUDP) {
					try{
						// The poll reuses buff, which each record overwrites with its own bytes
						// before sending. A timeout after 10 ms throws and is ignored.
						DatagramPacket p = new DatagramPacket(buff,buff.length);

						msctrl.receive(p);

						byte[] buff2 = p.getData();

						System.out.println("New Control Data size:"+p.getLength()+" "+(buff2[0]+256)+" "+(buff2[1]+256)+" "+buff2[2]+" "+buff2[3]);

						// This check matches only a 12-byte packet starting with bytes 129, 206,
						// 0, 2. Here l is non-null, because isUDP is set only on the multicast
						// path, which also starts the Listener.
						if (p.getLength() == 12 && (buff2[0]&0xFF)==129 && (buff2[1]&0xFF)==206 && buff2[2]==0 && buff2[3]==2 ) {//FIR
							System.out.println("FIR "+l+" "+l.asc);
							if (l.asc!=null) {
								System.out.println("NOT NULL");
								for (int t = 0; t < l.asc.windows.length; t++) {
									System.out.println("CALLING"+t);
									// Each window gets this player, so what it generates comes
									// back through write().
									l.asc.windows[t].generateFullScreen(this);

								}
							}
						}

					} catch (Exception e) {}
				} else if (ctrlIn.available()>0) {

					System.out.println("New Data on Control Channel.");

				}
			} catch (Exception e) {
				// Any exception, including EOFException at the end of the file, ends playback.
				e.printStackTrace();
				eofn = false;
			}
		}

		try {
			socket.close();
			socketctrl.close();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Sends data as one datagram to the group on the data port. It relies on ms and mcAddress from
	 * a multicast play, and it returns data.length whether or not the send succeeded.
	 */
	public int write(byte[] data, int time) {
		try {
			ms.send(new DatagramPacket(data,data.length,mcAddress,port));
			System.out.println("SENDING "+data.length);
		} catch (Exception e) {e.printStackTrace();}
		return data.length;
	}

	public static void main(String[] args) {
		try {
			if (args.length < 1) {
				System.out.println("usage: java Player filename [remoteAddress/port/ttl]");
				System.exit(0);
			}

			String filename = args[0];
			int port = 13000;
			InetAddress ia = InetAddress.getByName("localhost");
			int ttl = 255;
			// Each extra argument splits on '/' into host, port and ttl. Missing parts keep the
			// earlier value and later arguments override earlier ones, so "somehost/14000" changes
			// the address and port and leaves ttl at 255.
			for (int i = 1; i < args.length; i++) {
				StringTokenizer st = new StringTokenizer(args[i], "/");
				if (st.hasMoreTokens()) {
					ia = InetAddress.getByName(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					port = Integer.parseInt(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					ttl = Integer.parseInt(st.nextToken());
				}
			}
			new Player(filename, ia, port, ttl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
