/*
 * Builds ten RTP headers from an RTPStream created with 101, parses each one back with RTPMessage
 * to print its fields, and sends each 12-byte header as a UDP datagram to port 6000 on the host in
 * the first argument or a default host.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class RTPTest {

	public RTPTest(String[] args) {
		try {
			
			DatagramSocket ds = new DatagramSocket();
			
			byte[] rtpHeader;

			RTPStream s = new RTPStream(101);
			
			for (int i = 0; i < 10; i++) {
				rtpHeader = s.getRTPHeader(i);
				
				RTPMessage msg = new RTPMessage(rtpHeader);
		
				if (msg!=null) {
					System.out.println(msg+"");
				}
				
				ds.send(new DatagramPacket(rtpHeader,12,new InetSocketAddress(args.length > 0 ? args[0] : "203.0.113.10",6000)));
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new RTPTest(args);
	}

}
