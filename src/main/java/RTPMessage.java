import java.util.Arrays;

/**
 * Parses the fixed 12-byte RTP header; CSRC entries and extensions are not parsed and stay in
 * data.
 */
public class RTPMessage {

	int seqNumber;
	long timeStamp;
	long ssrc;
		
	byte[] data;
	
	boolean markerBit;
	int payload;
	
	byte[] header;
	
	int length;
	
	/**
	 * Input shorter than 12 bytes makes copyOfRange throw; exactly 12 bytes gives empty data and
	 * length 0.
	 */
	public RTPMessage(byte[] rtpHeaderAndData) {
		this(Arrays.copyOf(rtpHeaderAndData,12),Arrays.copyOfRange(rtpHeaderAndData,12,rtpHeaderAndData.length));
	}
	
	public RTPMessage(byte[] rtpHeader, byte[] rtpData) {
		
		this.header = rtpHeader;		
		this.data 	=	rtpData;
		
		this.length = this.data.length;
		

		int seqLong = 0;
		int timeStampLong = 0;
		int ssrc1=0;int ssrc2=0;int ssrc3=0;int ssrc4=0;
		
		//0                   1                   2                   3
		//0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|V=2|P|X|  CC   |M|     PT      |   sequence number             |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|                           timestamp                           |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|           synchronization source (SSRC) identifier            |
		//+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
		//|            contributing source (CSRC) identifiers             |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		
		//Version, Padding, Extension, CSRC Count (Contributing Source IDentifiers)
		//Sequence Number (Incriments by one every packet, random initially)
		//Timestamp (random intially, time of when the first byte of the packet was sampled)
		//Synchronisation source identifier (sychronises the media flow of one participant with another)
		//Contributing Source IDs
		
		long v = 0;
		int pt = (0xFF&header[1]);
		
		// The top bit of byte 1 is the marker and the other 7 bits are the payload type, so 0xE5
		// gives marker true, type 101.
		if (pt > 127) {
			pt -= 128;
			this.markerBit = true;
		} else {
			this.markerBit = false;
		}
		this.payload = pt;
		
		seqLong = (0xFF&header[2])<<8|(0xFF&header[3]);
		
		v = 0xFFFFFFFFL & seqLong;
		this.seqNumber = (int)(v);
		
		ssrc1=(0xFF&header[4])<<24;
		ssrc2=(0xFF&header[5])<<16;
		ssrc3=(0xFF&header[6])<<8;
		ssrc4=0xFF&header[7];
		
		// ssrc1..4 are reused here for the timestamp in bytes 4-7. Masking into a long makes it
		// unsigned, so FF FF FF FE gives 4294967294, not -2.
		timeStampLong = ((ssrc1|ssrc2|ssrc3|ssrc4));
		
		v = 0xFFFFFFFFL & timeStampLong;
		this.timeStamp = v;
		
		ssrc1=(0xFF&header[8])<<24;
		ssrc2=(0xFF&header[9])<<16;
		ssrc3=(0xFF&header[10])<<8;
		ssrc4=0xFF&header[11];
		
		// The SSRC in bytes 8-11 is widened to an unsigned value the same way.
		v = 0xFFFFFFFFL & (ssrc1|ssrc2|ssrc3|ssrc4);
		this.ssrc = (v);
		
	}
	
	public String toString() {
		return "ln:"+data.length+
				" mk:"+markerBit+
				" sq:"+seqNumber+
				" TS:"+timeStamp+
				" pl:"+payload;
	}
	
}
