/*
 * Sends and receives RTP packets over TCP, unicast UDP or multicast UDP, building a 12-byte header
 * for each outgoing payload with a 16-bit sequence number and a millisecond timestamp measured
 * from startTime. setRemoteAddress, or setSockets for TCP, opens the sockets and starts an
 * RTCPStream thread that reads control packets and can send NACK and FIR feedback. If a
 * reliability level was set beforehand, UDP setup also starts an RTPReceiver thread that stores
 * packets in reliableBuffer at the slot equal to their sequence number and NACKs gaps. In that
 * mode read() takes packets through getCurrent, and the two threads hand over through the
 * synchronized putMessage and getCurrent with wait and notify. Without reliability, read() pulls
 * datagrams directly and drops any that are not newer than the last one.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.Vector;

public class RTPStream{
 	/**
 	 * Single-bit masks; flagbit8 (128) written as the first header byte sets the top two bits to
 	 * binary 10, the RTP version 2 value, and flagbit31 is bit 31 counting from 1.
 	 */
 	static final int flagAllOff=0;
	static final int flagbit1=1;
	static final int flagbit2=2;
	static final int flagbit3=4;
	static final int flagbit4=8;
	static final int flagbit5=16;
	static final int flagbit6=32;
	static final int flagbit7=64;
	static final int flagbit8=128;
	static final int flagbit31=(int)Math.pow(2,30);
	/**
	 * Values for rtp_mode, rtcp_mode and the mode argument of setRemoteAddress.
	 */
	static final int TCP_MODE=1;
	static final int UDP_MODE=2;

	/**
	 * Any level other than NO_RELIABILITY allocates the reordering buffers; FULL_RELIABILITY also
	 * lengthens the gap timeout.
	 */
	static final int NO_RELIABILITY=0;
	static final int ONE_NACK=1;
	static final int FULL_RELIABILITY=2;
	int reliability=NO_RELIABILITY;
	/**
	 * Payload type written into the low 7 bits of header byte 1.
	 */
	int payload;

	/**
	 * Zero point of outgoing timestamps; resetTimer moves it to now.
	 */
	long startTime;
	
	int rtp_mode;
	int rtcp_mode;
	/**
	 * Next sequence number to stamp; only its low 16 bits reach the header.
	 */
	int seqNumber;
	int ssrc;

	boolean useRTPFraming=false;

	// bookkeeping
	RTPMessage[] reliableBuffer;
	/**
	 * Per-slot time of the last NACK, indexed like reliableBuffer, so the receiver can measure how
	 * long it has waited for a slot.
	 */
	long[] NACKSendTimes;
	int[] NACKSendCounts;
	/**
	 * How long the receiver waits for the slot at reliableBufferEnd after NACKing it before
	 * skipping it.
	 */
	int reliableTimeOutMillis=1000;
	int maximumRetryNumber=3;
	/**
	 * Equal to the 16-bit sequence space, so a sequence number is used directly as its slot index.
	 */
	int reliableBufferSize=65536;// this is for RTPMessages
	/**
	 * Slot getCurrent hands out next.
	 */
	int reliableBufferHead=0;
	int reliableBufferEnd=0;//points to one past the last message(semi-closed)
	long reliableNACKTime;//time of the last NACKS
	/**
	 * Last sequence number accepted in order; -1 means nothing has been received yet, which makes
	 * the next packet the starting point.
	 */
	int lastRTPSequenceNum=-1;
	/**
	 * While true, every header built gets the marker bit (high bit of byte 1).
	 */
	boolean isMarker=false;

	/**
	 * Recorder objects that receive copies of recorded RTP messages and of every incoming RTCP
	 * packet.
	 */
	Vector recorders=new Vector();
	
	/**
	 * Destination of outgoing RTP; RTCP uses port+1.
	 */
	InetAddress address;
	int port;
	
	Socket rtpTcp;
	Socket rtcpTcp;

	DatagramSocket rtpUdp;
	DatagramSocket rtcpUdp;
	
	/**
	 * In TCP mode these wrap the RTP socket; in UDP mode dis is replaced by a stream over each
	 * received datagram.
	 */
	DataInputStream dis;
	DataOutputStream dos;

	RTCPStream rtcp;
	RTPReceiver rtpRecv;
	RTPMessage rtpMes;
	RTPMessage current;
	
	//for multicasting
	InetAddress remoteAddress;//This spoils multicasting but still usefull to acces remote address for UDP
	/**
	 * Time of the last NACK burst, used to resend NACKs at most every 500 ms.
	 */
	long lastNackTime=0;
	
	/**
	 * Cumulative counters updated by the receiving code.
	 */
	long totalPackets;
	long lostPackets;
	long dupPackets;
	long initialNACKs;
	long dupNACKs;
		
	/**
	 * Snapshots of the counters at the last getStats call, so the first stats line shows only what
	 * happened since.
	 */
	long ltotalPackets;
	long llostPackets;
	long ldupPackets;
	long linitialNACKs;
	long ldupNACKs;

	/**
	 * Shared receive buffer reused for every datagram; readRTPMessage copies header and payload
	 * out before the next receive overwrites it.
	 */
	byte[] dpBuffer=new byte[65536];

	/**
	 * Above 0 prints trace output, above 1 prints per-packet detail.
	 */
	int dl=0; //local debug level	
        
	/**
	 * Adds r only if no equal recorder is present, using equals; returns true whether or not it
	 * was added.
	 */
	public synchronized boolean addRecorder(Recorder r)
	{
		boolean exists=false;

		for(int i=0;i<recorders.size();i++)
			if(((Recorder)recorders.elementAt(i)).equals(r))
				exists=true;

		if(!exists)
			recorders.add(r);

		return true;
	}

	/**
	 * Returns true only when an equal recorder was found and removed.
	 */
	public synchronized boolean removeRecorder(Recorder r)
	{
		for(int i=0;i<recorders.size();i++)
		{
			if(
				((Recorder)recorders.elementAt(i)).equals(r)
			)
			{
				recorders.remove(r);
				return true;
			}
		}
		return false;
	}

	public void isMarker(boolean b)
	{
		isMarker=b;
	}

	public InetAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	/**
	 * An unknown level is rejected before any state changes; a valid non-zero level allocates
	 * fresh buffers, discarding anything stored in the old ones, and each FULL_RELIABILITY call
	 * multiplies the timeout by 5 again (1000, then 5000, then 25000 ms).
	 */
	public boolean setReliabilityLevel(int r)
	{
		if(	r!=NO_RELIABILITY &&
			r!=ONE_NACK &&
			r!=FULL_RELIABILITY )
		{
			System.out.println("Unidentified Reliability Level:"+r);
			return false;
		}
		
		reliability=r;
	
		if(reliability!=NO_RELIABILITY)
		{
			reliableBuffer=new RTPMessage[reliableBufferSize];
			NACKSendTimes=new long[reliableBufferSize];
			NACKSendCounts=new int[reliableBufferSize];
		}

		if(reliability==FULL_RELIABILITY)
			reliableTimeOutMillis*=5;

		return true;
	}
	

	/**
	 * First line reports the change since the previous call, second the totals; e.g. totalPackets
	 * 100 at the last call and 250 now gives "total:150". The snapshots are then updated.
	 */
	public String getStats()
	{
		String clear=
		"RTP Statistics Sec "+
		"total:"+(totalPackets-ltotalPackets)+" "+
		"lost:"+(lostPackets-llostPackets)+" "+  
		"dup:"+(dupPackets-ldupPackets)+" "+
		"iNack:"+(initialNACKs-linitialNACKs)+" "+
		"dNACK:"+(dupNACKs-ldupNACKs);  	

		clear+="\nRTP Statistics All "+
		"total:"+totalPackets+" "+
		"lost:"+lostPackets+" "+ 
		"dup:"+dupPackets+" "+
		"iNack:"+initialNACKs+" "+
		"dNACK:"+dupNACKs;
		
		ltotalPackets=totalPackets;
		llostPackets=lostPackets;
		ldupPackets=dupPackets;
		linitialNACKs=initialNACKs;
		ldupNACKs=dupNACKs;
	
		return clear;
	}

	/**
	 * Stores m at the slot of its sequence number; a newEnd of -1 leaves the end untouched for
	 * out-of-order inserts. notify runs even for a null m, which the receiver uses only to wake a
	 * waiting getCurrent.
	 */
	public synchronized void putMessage(RTPMessage m, int newEnd)
	{
		if(m!=null)
		{
			if(dl>1)System.out.println("pm seq:"+m.seqNumber+" end:"+newEnd);
			reliableBuffer[m.seqNumber]=m;
			if(newEnd>-1)
			{
				reliableBufferEnd=newEnd;
			}
		}

		notify();
	}
   
	// assumed: !null(reliableBuffer[head]) ==> head<end
        
	public synchronized RTPMessage getCurrent()
	{
		// An empty head slot is skipped without waiting when end is neither head nor head+1, since
		// the receiver has already moved past it; e.g. head 5, end 8, slot 5 empty gives head 6 at
		// once, while head 7, end 8 with slot 7 empty waits for notify.
		while(reliableBuffer[reliableBufferHead]==null ||
                      reliableBufferHead==reliableBufferEnd)//wait if end reached(wait until notify)
		{
                    if(reliableBuffer[reliableBufferHead]==null &&
                       ((reliableBufferHead+1!=reliableBufferEnd) &&(reliableBufferEnd!=reliableBufferHead))) // if packet is skipped
                    {
                        reliableBufferHead=(++reliableBufferHead)%reliableBufferSize;
                        continue;
                    }
			try{wait();}catch(Exception e){}
		}
		RTPMessage m=reliableBuffer[reliableBufferHead];
			
		// Clearing the slot keeps the null test meaningful when the same index is reused after the
		// sequence wraps.
		reliableBuffer[reliableBufferHead]=null;
		reliableBufferHead=(++reliableBufferHead)%reliableBufferSize;
		
		return m;
	}

	/**
	 * Background reader used only for UDP or multicast with reliability on; it either reads with
	 * no gap outstanding or works on the gap at reliableBufferEnd.
	 */
	class RTPReceiver extends Thread
	{
		boolean isContinue=true;
		
		/**
		 * One past the slot of the newest out-of-order packet; when it equals reliableBufferEnd
		 * there is no gap.
		 */
		int lastIndex=0;

		public RTPReceiver()
		{
		}

		public void run()
		{
			while(isContinue)// read from UDP and put to the buffer
			{
			
			       // No gap outstanding: block for the next datagram.
			       if((lastIndex-reliableBufferEnd)%reliableBufferSize==0)
                                {
                                    if(dl>1) System.out.print(" *2* ");

                                    // A timeout of 0 makes the socket wait without limit.
                                    RTPMessage m=readRTPMessage(0);
                                    if(m==null)// a datagram that is no RTP packet
                                        continue;
                                    
                                    // -1 can be for overflow
                                    if(lastRTPSequenceNum==-1)//start from other end
                                    {
                                        // The first packet anchors head and end at its own slot,
                                        // and setting last to seq-1 makes it count as in order.
                                        reliableBufferHead=m.seqNumber;
                                        reliableBufferEnd=m.seqNumber;
                                        lastRTPSequenceNum=m.seqNumber-1;
                                    }
        
                                    // Wraps at 65536, so seq 0 after 65535 is in order.
                                    if(m.seqNumber==(lastRTPSequenceNum+1)%65536)//inorder
                                    {
                                        lastRTPSequenceNum=m.seqNumber;
            
                                        if(dl>1)System.out.print(" *3-"+m.seqNumber+"* ");
                                        // Moves the end one slot past this packet and keeps
                                        // lastIndex equal to it so the no-gap branch continues.
                                        putMessage(m,(reliableBufferEnd+1)%reliableBufferSize);
                                        lastIndex=reliableBufferEnd;
                                    }
                                    else if (m.seqNumber==lastRTPSequenceNum)// duplicate
                                    {
                                        dupPackets++;
                                        System.out.println("DISCARD duplicate");
                                    }        
                                    else	// the packet is out of order or need checking
                                    {
                                        if(dl>1)System.out.println("the packet is out of order seq_num: " + 
                                            m.seqNumber + " lastRcvdSeqNum: " + lastRTPSequenceNum);
                
                                        // E.g. last 100 and seq 105 gives diff 5; last 65530 and
                                        // seq 3 gives -65527, then 9 after adding 65536, so it is
                                        // accepted; seq 90 after last 100 counts as a duplicate
                                        // and becomes 65526, over 5000, and is dropped.
                                        int diff=m.seqNumber - lastRTPSequenceNum;
                                        if(diff<0)// Don't buffer too old which might be a duplicate
                                        {
                                            if(diff>-5000)//duplicate is too old, empty gap at most lost 5000 packets
                                                dupPackets++;
                    
                                            diff+=65536;
                                        }
                                        
                                        if(diff>5000)// too far ahead, the seq must be other way round
                                        {
                                            System.out.println("^^^ DISCARD "+m.seqNumber+" ^^^");
                                        }
                                        else
                                        {
                                            // The end stays at the first missing slot and
                                            // lastIndex moves past this packet, so the next loop
                                            // takes the gap branch.
                                            putMessage(m,-1);//don't put to end
                                            lastIndex=m.seqNumber+1;
                                            if(dl>0)System.out.println("packet inserted BufBegin"+reliableBufferHead+
                                                                       " BufEnd" +
                                                                       reliableBufferEnd+
                                                                       " nack:" + (lastRTPSequenceNum+1)+"-"+m.seqNumber);
                            
                                            // NACKs each missing number between the last in-order
                                            // packet and this one and stamps its send time; e.g.
                                            // last 100, seq 105 sends NACKs for 101 to 104.
                                            long t=System.currentTimeMillis();
                                            for(int i=(lastRTPSequenceNum+1)%65536;i!=m.seqNumber;i=(i+1)%65536)
                                            {
                                                rtcp.sendNACK(i%65536);
                                                NACKSendTimes[i]=t;
                                                initialNACKs++;
                                            }
                                            if(dl>1 && m.seqNumber>0)System.out.println("xxxxxxx "+NACKSendTimes[m.seqNumber-1]);
                                            lastNackTime=System.currentTimeMillis();
                                        }
                                    }
                                }
                                else // this avoids nack of lost packets at the end
                                {
                                    // Gap branch: waits for the missing slot at the end while its
                                    // NACK is younger than the timeout, otherwise advances the
                                    // end.
                                    int end=reliableBufferEnd;

                                    if(reliableBuffer[reliableBufferEnd]==null &&
                                       System.currentTimeMillis()-
                                        NACKSendTimes[end]<=reliableTimeOutMillis)
                                    {
                                        // A bounded read lets the loop recheck the timeout and
                                        // resend NACKs even if no datagram arrives.
                                        RTPMessage m=readRTPMessage(500);//half second
                                
                                        if(m!=null)
                                        {
                                            // The missing packet at the end has arrived and is in
                                            // order, so the end moves one slot.
                                            if(m.seqNumber==(lastRTPSequenceNum+1)%65536)
                                            {
                                                lastRTPSequenceNum=m.seqNumber;
                                                if(dl>1 )System.out.println("\nloop-the packet is in order seq_num:" + m.seqNumber + 
                                                                            " "+(System.currentTimeMillis()-
                                                                            NACKSendTimes[reliableBufferHead])+"ms");
                                                putMessage(m,(reliableBufferEnd+1)%reliableBufferSize);
                                                continue;
                                            }
                                            else
                                            {

                                                // resend NACKs for the missing packets, at most every 500 ms
                                                if(System.currentTimeMillis()-lastNackTime>500)
                                                {
                                                    if(dl>0) {System.out.println("read returned "+m.seqNumber+" sending NACK for "+
                                                                                          (lastRTPSequenceNum+1)+" "+System.currentTimeMillis());}
                                                    // Sends another NACK for each empty slot between the
                                                    // end and lastIndex, counted as repeated NACKs.
                                                    for(int i=reliableBufferEnd;i!=lastIndex%reliableBufferSize;i++,i%=reliableBufferSize)
                                                    {
                                                        if(reliableBuffer[i]==null)
                                                        {
                                                            rtcp.sendNACK((lastRTPSequenceNum+1+i-reliableBufferHead)%65536);
                                
                                                            dupNACKs++;
                                                        }
                                                    }
                    
                                                    lastNackTime=System.currentTimeMillis();
                                                }
                                                
                                                if(m.seqNumber==lastRTPSequenceNum)// duplicate
                                                {
                                                    dupPackets++;
                                                    System.out.println("DISCARD");
                                                }
                                                else
                                                {
                                                    if(dl>1) System.out.print(" loop-OOO : "+m.seqNumber+
                                                                              " lastRcvdSeqNum:"+lastRTPSequenceNum+" ");
                                        
                                                    // Same wrap and range test as in the no-gap branch.
                                                    int diff=m.seqNumber-lastRTPSequenceNum;
                                        
                                                    if(diff<0)// Don't write too old ones which might be a duplicate
                                                    {
                                                        if(diff>-5000)// duplicate is too old, which will cause an empty gap,  
                                                            dupPackets++;//atmost lost 5000 packet will suffice

                                                        diff+=65536;
                                                    }

                                                    if(diff>5000)
                                                        System.out.println("^^^ DISCARD "+m.seqNumber+" ^^^");
                                                    else
                                                    {
                                                        if(dl>1) System.out.println("packet inserted  BufEnd" + 
                                                                                    reliableBufferEnd+" li:"+lastIndex);
                                                        // Distance from the newest buffered packet to this
                                                        // one; e.g. newest 110 and new 115 gives 5, while a
                                                        // packet filling a hole, 107, gives 65533.
                                                        int diff2=m.seqNumber-reliableBuffer[lastIndex-1].seqNumber;
                                                        
                                                        if(diff2<0)
                                                            diff2+=65536;
                                                        // A small forward distance extends the gap region:
                                                        // the numbers in between are NACKed and stamped and
                                                        // lastIndex moves past the new packet, e.g. 110 then
                                                        // 115 NACKs 111 to 114 and sets lastIndex to 116; a
                                                        // hole-filling packet is only stored.
                                                        if(diff2<4800)
                                                        {
                                                            int last=reliableBuffer[lastIndex-1].seqNumber;
                                                            if(dl>2)System.out.println("end moved. nacK"+(last+1)+
                                                                                                    "-"+m.seqNumber);
                                                            if(dl>0 && last+1!=m.seqNumber)System.out.println("end moved. Sending NACK:"+
                                                                                                (last+1)+"-"+m.seqNumber);
                                                            for(int i=last+1;i<m.seqNumber;i=(i+1)%65536)
                                                            {
                                                                rtcp.sendNACK((i%65536));
                                                                initialNACKs++;
                                                            }
                        
                                                            for(int i=lastIndex-1;i!=(m.seqNumber+1)%reliableBufferSize;
                                                                i=(i+1)%reliableBufferSize)
                                                            {
                                                                NACKSendTimes[i]=System.currentTimeMillis();
                                                            }
                    
                                                            lastIndex=m.seqNumber+1;
                                                        }
                        
                                                        putMessage(m,-1);
                                                    }
                                                }// if not duplicate
                                            }
                                        }
                                        else
                                        {
                                            if(dl>0)System.out.println("read returned null sending NACK for "+
                                                                       (lastRTPSequenceNum+1)+" "
                                                                       +reliableBufferEnd+" "+lastIndex+" "+System.currentTimeMillis());

                                            // No datagram within 500 ms: NACK every empty slot
                                            // from the end up to the first filled one; e.g. last
                                            // 100, slots 101 to 103 empty and 104 filled sends
                                            // NACKs for 101, 102 and 103.
                                            for(int i=reliableBufferEnd;reliableBuffer[i]==null;i=(i+1)%reliableBufferSize)
                                            {
                                                rtcp.sendNACK((lastRTPSequenceNum+1+i-reliableBufferEnd)%65536);
                                                dupNACKs++;
                                            }
                                            lastNackTime=System.currentTimeMillis();
                                        }

                                    }
                                    else
                                    {
                                        // Either the end slot is filled or its wait timed out:
                                        // advance the end and the in-order number by one, counting
                                        // a skipped empty slot as lost, then wake getCurrent.
                                        reliableBufferEnd=(reliableBufferEnd+1)%reliableBufferSize;
                                        lastRTPSequenceNum++;

                                        if(reliableBuffer[end]!=null)
                                        {
                                            System.out.print("buffer++:"+reliableBufferEnd);
                                        }
                                        else
                                        {
                                            lostPackets++;
                                            System.out.println("SKIPPING reliableBufferEnd:"+reliableBufferEnd);
                                        }

                                        putMessage(null,0);//notify
                                    }
               
                                }
			}
			
		}// run
		
	}


	// sends the payload behind a 12 byte RTP header; over TCP the total length is sent first as 2 bytes
	
	public boolean send(byte[] data, int off1, int len1)       
	{
		// TCP sends a 2-byte big-endian length of payload plus 12 before the header, e.g. 1000
		// payload bytes gives 1012, bytes 0x03 0xF4; UDP sends header and payload as one datagram.
		// Each call consumes a sequence number, and any exception makes it return false.
		try{
			if(rtp_mode==TCP_MODE)
			{
				int len=len1+12;
				byte[] len2=new byte[2];
				len2[0]=(byte)(0xFF&(len>>8));
				len2[1]=(byte)(0xFF&len);
				
				dos.write(len2);
				dos.write(getRTPHeader());
				dos.write(data,off1,len1);
				dos.flush();
			}
			else
			{
				byte[] sendBuffer=new byte[12+len1];

				System.arraycopy(getRTPHeader(), 0,
						 sendBuffer, 0, 12);
				System.arraycopy(data, off1, 
						 sendBuffer, 12, len1);				

				rtpUdp.send(new DatagramPacket(sendBuffer,sendBuffer.length,address,port));
			}
				
		}catch(Exception e){return false;}
		
		return true;
	}

	/**
	 * Sends the whole array.
	 */
	public boolean send(byte[] data)       
	{
		return send(data,0,data.length);
	}


	/**
	 * Passes header followed by payload to each recorder with the flag true; incoming RTCP packets
	 * are passed with false.
	 */
	public void record(RTPMessage m) 
	{
		byte[] msg=new byte[m.data.length+m.header.length];
		
		System.arraycopy(m.header, 0,msg, 0,m.header.length);
		System.arraycopy(m.data, 0,msg, m.header.length,m.data.length);

		for(int i=0;i<recorders.size();i++)
		{
			((Recorder)recorders.elementAt(i)).write(msg,true);
		}
		
	}

	/**
	 * Without reliability, reads directly and filters stale packets; otherwise blocks in
	 * getCurrent until the receiver thread supplies the next packet.
	 */
	public RTPMessage read()
	{
		RTPMessage m;
		if(dl>0)System.out.print(" *1* ");
				
		if(reliability==NO_RELIABILITY)
		{
			m=null;
		
			while(m==null)
			{
				
				m=readRTPMessage(0);
				// With a timeout of 0 a null here comes only from an error or the end of the
				// stream.
				if(m==null)// the stream has ended
					return null;

				// -1 can be for overflow
				if(lastRTPSequenceNum==-1)//start from other end
					lastRTPSequenceNum=m.seqNumber-1;

				// Drops packets not newer than the last, except across the wrap; e.g. last 200 and
				// seq 150 is dropped, while last 65530 and seq 5 is accepted.
				if(m.seqNumber<=lastRTPSequenceNum &&
				   (lastRTPSequenceNum<=65000 || m.seqNumber>=1000)	)//no overflow
				{
					if(dl>0)System.out.println("DISCARD"+m.seqNumber);
					
					m=null;
				}
				else
				{
					lastRTPSequenceNum=m.seqNumber;
					if(dl>0)System.out.print(" *4-"+lastRTPSequenceNum+"* ");
					
					return m;
				}
			}
			
			return null;
		}
		else
		{
                    m=getCurrent();
                    if(dl>1)System.out.print(" *9-"+m.seqNumber+"* ");
			
                    return m;
		}
	}
	   

	/**
	 * Reads one packet: over TCP a 2-byte length then that many bytes, over UDP one datagram
	 * waiting up to timeout ms (0 waits without limit). The first 12 bytes become the header and
	 * the rest the payload; a timeout or any other failure returns null.
	 */
	public RTPMessage readRTPMessage(int timeout)
	{
		byte[] headerBuffer;
		byte[] dataBuffer;
		int len=0;
        	// Read and cook RTP packets
		try
		{
			//read length embedded in TCP
			if(rtp_mode==TCP_MODE)
				len=dis.readUnsignedShort();
			else
			{
				DatagramPacket dp=new DatagramPacket(dpBuffer,dpBuffer.length);
					
				// Set on every call because the receiver thread alternates between 0 and 500 ms.
				rtpUdp.setSoTimeout(timeout);
                        
				long time=0;
				if(dl>0)time=System.currentTimeMillis();
                     
				rtpUdp.receive(dp);
					
				if(dl>0)
					System.out.print(" "+(System.currentTimeMillis()-time)+"ms ");
			
				dis=new DataInputStream(new ByteArrayInputStream(
							dp.getData(),
							dp.getOffset(),
							dp.getLength()
							));

				// The sender of the first datagram is kept as the remote address.
				if(remoteAddress==null)
				{
					remoteAddress=dp.getAddress();
				}
				
				len=dp.getLength();
			}

			headerBuffer=new byte[12];
			dis.readFully(headerBuffer);
			int headerLen=12;
				
			// A datagram shorter than 12 bytes already fails on the header read and returns null.
			int dataLen=len-headerLen;
			dataBuffer=new byte[dataLen];
			dis.readFully(dataBuffer);
			
			rtpMes=new RTPMessage(headerBuffer,dataBuffer);
			totalPackets++;
		}catch(SocketTimeoutException e){
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

        	
		return rtpMes;
	}

	/**
	 * Switches both streams to TCP, asks for 256 KB socket buffers and prints the size before and
	 * after, then wraps the RTP socket streams and starts RTCP on the second socket. No receiver
	 * thread is started in TCP mode.
	 */
	public void setSockets(Socket rtp,Socket rtcp)
	{
		rtp_mode=TCP_MODE;
		rtcp_mode=TCP_MODE;
		
		this.rtpTcp=rtp;
		this.rtcpTcp=rtcp;
		
		try{
			int a=rtpTcp.getReceiveBufferSize();
			rtpTcp.setReceiveBufferSize(256*1024);//256KB
			System.out.println("Receive Buffer:"+a+" "+rtpTcp.getReceiveBufferSize());
		
			int b=rtpTcp.getSendBufferSize();
			rtpTcp.setSendBufferSize(256*1024);//256KB
			System.out.println("Send Buffer:"+b+" "+rtpTcp.getSendBufferSize());
			
			rtpTcp.setTcpNoDelay(true);
			rtpTcp.setKeepAlive(true);
			rtcpTcp.setKeepAlive(true);
		
			dis=new DataInputStream(new BufferedInputStream(rtp.getInputStream()));
			dos=new DataOutputStream(new BufferedOutputStream(rtp.getOutputStream()));
		
			createRTCPStream(rtcp.getInputStream(),
				 rtcp.getOutputStream(),
				 false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// does nothing; UDP sockets are created in setRemoteAddress
	public void setSockets(DatagramSocket rtp,DatagramSocket rtcp)
	{
	}

	/**
	 * A multicast address always uses multicast sockets whatever the mode; otherwise mode selects
	 * TCP connections or locally bound UDP sockets. RTP uses port and RTCP port+1.
	 */
	public void setRemoteAddress(InetAddress address, int port, int mode)
	{
		this.address=address;
		this.port=port;
		
		try{
			if(address.isMulticastAddress())
			{
                                
				MulticastSocket rtpSocket=new MulticastSocket(port);
				
				int a=rtpSocket.getReceiveBufferSize();
				// Asks for a 4 MB receive buffer; the value printed afterwards is what the system
				// granted.
				rtpSocket.setReceiveBufferSize(4096*1024);//4MB
				System.out.println("Buffer size increased "+a + " > " + rtpSocket.getReceiveBufferSize()+
                                                   " ");

                                rtpSocket.joinGroup(address);
				// In the Java API true asks to disable local loopback of sent multicast packets.
				rtpSocket.setLoopbackMode(true);
				rtpSocket.setTimeToLive(255);

				MulticastSocket rtcpSocket=new MulticastSocket(port+1);
				
				rtcpSocket.joinGroup(address);
				rtcpSocket.setLoopbackMode(true);
				rtcpSocket.setTimeToLive(255);
			
				rtp_mode=UDP_MODE;
				rtcp_mode=UDP_MODE;
					
				rtpUdp=rtpSocket;
				rtcpUdp=rtcpSocket;
				System.out.println("Joined to Multicast Group "+address+".");
				System.out.println("LB Modes "+rtpSocket.getLoopbackMode()+" "+rtcpSocket.getLoopbackMode());
			}
			else
			{
				if(mode==TCP_MODE)
				{
					rtpTcp=new Socket();
					rtpTcp.connect(new InetSocketAddress(address,port));
					// RTCP gets its own connection on port+1.
					rtcpTcp=new Socket(address,port+1);

					setSockets(rtpTcp,rtcpTcp);
				}
				else if(mode==UDP_MODE){
					// Binds the local port; outgoing datagrams go to address:port.
					rtpUdp=new DatagramSocket(port);
					
					int a=rtpUdp.getReceiveBufferSize();
					rtpUdp.setReceiveBufferSize(4096*1024);//4MB
					System.out.println("Buffer size increased "+a + " > " + rtpUdp.getReceiveBufferSize()+
                                                           " ");
					rtcpUdp=new DatagramSocket(port+1);
		
					rtp_mode=UDP_MODE;
					rtcp_mode=UDP_MODE;
				}
			}
                        
			//Socket Creation for RTP ends here in case of UDP/MULTICAST
			if(mode!=TCP_MODE)
			{ 
				// RTCP feedback is sent to address:port+1 through the RTCP datagram socket.
				createRTCPStream(rtcpUdp,
						 address,
                                                port+1,
						 false);

				// The receiver thread exists only if a reliability level was set before this call.
				if(reliability!=NO_RELIABILITY)
				{
					rtpRecv=new RTPReceiver();
					rtpRecv.start();
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void enable_rtp_framing(boolean b)
	{
		useRTPFraming=b;
	}

	/**
	 * Starts the sequence number and SSRC at random values and timestamps from now.
	 */
	public RTPStream(int payload)
	{
		Random r=new Random();
		
		this.payload=payload;
		seqNumber=r.nextInt();
		ssrc=r.nextInt();
		startTime=System.currentTimeMillis();
	}


	/**
	 * Replaces the rtcp field and starts its reader thread.
	 */
	public boolean createRTCPStream(InputStream is, OutputStream os,boolean print)
	{
		rtcp=new RTCPStream(is,os,print);
		rtcp.start();
		return true;
	}
        
	public boolean createRTCPStream(DatagramSocket ds,
					InetAddress address,
					int port,
					boolean print)
	{
		rtcp=new RTCPStream(ds,address,port,print);
		rtcp.start();
		return true;
	}
	

	/**
	 * Later timestamps count from 0 again.
	 */
	public void resetTimer()
	{
		startTime=System.currentTimeMillis();
	}

	public byte[] getRTPHeader()
	{
		return getRTPHeader(System.currentTimeMillis()-startTime);
	}
	

	/**
	 * Bytes: 0 is 0x80 with no CSRCs, 1 is marker bit plus payload type (payload 96 with marker
	 * gives 224), 2 and 3 the sequence number, 4 to 7 the low 32 bits of timeStamp, 8 to 11 the
	 * SSRC, all big-endian.
	 */
	public byte[] getRTPHeader(long timeStamp)
	{
		int contributors=0;
		
		byte[] rtpHeader=new byte[12];
		int v;
		int p;// payload is 7 bits

		v=flagbit8;		
		p=payload;
		
		v|=contributors;//last 4 bits
		
		if(isMarker)
			p|=flagbit8;
		
		rtpHeader[0]=(byte)(0xFF&v);
		rtpHeader[1]=(byte)(0xFF&p);
		
		rtpHeader[2]=(byte)(0xFF&(seqNumber>>8));
		rtpHeader[3]=(byte)(0xFF&seqNumber);

		//lower 32 bits of the timestamp
		rtpHeader[4]=(byte)(0xFFL&(timeStamp>>24));
		rtpHeader[5]=(byte)(0xFFL&(timeStamp>>16));
		rtpHeader[6]=(byte)(0xFFL&(timeStamp>>8));
		rtpHeader[7]=(byte)(0xFFL&(timeStamp));

		rtpHeader[8]=(byte)(0xFF&(ssrc>>24));
		rtpHeader[9]=(byte)(0xFF&(ssrc>>16));
		rtpHeader[10]=(byte)(0xFF&(ssrc>>8));
		rtpHeader[11]=(byte)(0xFF&ssrc);
		if(dl>0)System.out.println("payload:"+payload+" seq:"+seqNumber+" timeStamp:"+
				    timeStamp+" ssrc:"+ssrc+" mark:"+isMarker);
		
		// The number just written is used up, so the next header carries the next one.
		seqNumber=(++seqNumber)%65536;//RTPHeader updated here each seqNumber will increment 0...65535
		return rtpHeader;
	}

	/**
	 * Reader thread for RTCP, either over a TCP stream or a datagram socket, plus senders for NACK
	 * and FIR feedback to address:port.
	 */
	class RTCPStream extends Thread
	{	
		DatagramSocket ds=null;
		DataInputStream dis;
		OutputStream os;
		byte[] buffer=new byte[1024];
		byte[] lenArray=new byte[2];
		int firstByte=0;
        	int secondByte=0;
		int rtpLen=0;
		boolean print=false;
		boolean isUDP=false;
        
		/**
		 * Own SSRC, written into FIR packets.
		 */
		int ssrc=new Random().nextInt();
		/**
		 * Sender SSRC taken from the last incoming sender report.
		 */
		int ssrc_ms;
		int port;
		InetAddress address;
	
		public RTCPStream(InputStream is, OutputStream os,boolean print)
		{
			dis=new DataInputStream(new BufferedInputStream(is));
			this.os=os;
			this.print=print;
		}

		public RTCPStream(DatagramSocket ds,InetAddress address, int port,boolean print)
		{
			this.print=print;
			this.address=address;
			this.port=port;
			this.ds=ds;
			isUDP=true;
                
		}
        
		/**
		 * Builds an 8-byte packet: byte 129, byte 206, short 1, then the sequence number as an
		 * int. It is sent only in UDP mode; with TCP nothing is written.
		 */
		public synchronized void sendNACK(int seqNum)
		{
			try
			{
                        
                                if(dl>1)System.out.print(" NACK "+seqNum+" ");

				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				DataOutputStream dos=new DataOutputStream(bos);

				int packetType=1;//NACK
				dos.write((flagbit1|
					   flagbit8));//not padded, COUNT      == 1
					   				
				dos.write(206);//NACK == 206
				dos.writeShort(packetType);
				dos.writeInt(seqNum);

				byte[] b=bos.toByteArray();
			
				if(isUDP)
				{
					DatagramPacket dp=new DatagramPacket(
										b,
										b.length,
										address, port);
						
					ds.send(dp);	
				}
			} catch(Exception e){
                            e.printStackTrace();
			}
		}
        
		/**
		 * Builds a 12-byte packet: byte 129, byte 206, short 2, own SSRC, then the SSRC from the
		 * last sender report. Sent only in UDP mode.
		 */
		public synchronized void sendFIR()
		{
			try
			{
				System.out.println("Sending FIR to "+address+":"+port);

				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				DataOutputStream dos=new DataOutputStream(bos);

				int packetType=2;//FIR
				dos.write((flagbit1|
					   flagbit8));//not padded, COUNT      == 1

				dos.write(206);
				dos.writeShort(packetType);// 2
				dos.writeInt(ssrc);
				dos.writeInt(ssrc_ms);

				byte[] b=bos.toByteArray();
			
				if(isUDP)
				{
					System.out.println();
					
					DatagramPacket dp=new DatagramPacket(
										b,
										b.length,
										address, port);
						
					ds.send(dp);
				}
			} catch(Exception e){e.printStackTrace();}

		}

		/**
		 * Reads packets in a loop: first byte, packet type, length in 32-bit words, then that many
		 * words. Any exception, including a closed socket, ends the thread.
		 */
		public void run()
		{
			// Unsigned 32-bit words stored as longs; a length over 200 words throws and stops the
			// loop.
			long[] header=new long[200];//content of the 4 byte chunks, leave it large for now 
        	
			byte[] longByte=new byte[4];

			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);
			
			byte[] rcd=new byte[65536];
			byte[] b=new byte[65536];

			while(true)
			{
				try{
					if(isUDP)//Multicast and Unicast UDP listen from UDP
					{
						DatagramPacket dp=new DatagramPacket(b,b.length);
                                                
						ds.receive(dp);
 	
						dis=new DataInputStream(new ByteArrayInputStream(
										 dp.getData(),
										 dp.getOffset(),
										 dp.getLength()
										 ));
					}
					
					int firstByte=dis.readUnsignedByte();
					int secondByte=dis.readUnsignedByte();
					int len=dis.readUnsignedShort();//padded length
					
					// Copies the packet header and its body to each recorder, then rewinds with
					// mark and reset so the same bytes are parsed below.
					if(recorders.size()>0)// copy the packet to the recorders only when there are any
					{
						bos.reset();
						dis.mark(len*4);
						
						dos.write(firstByte);
						dos.write(secondByte);
						dos.writeShort(len);

						dis.readFully(rcd,0,len*4);
						dos.write(rcd,0,len*4);
						
						for(int i=0;i<recorders.size();i++)
						{
							((Recorder)recorders.elementAt(i)).write(bos.toByteArray(),false);
						}
						
						dis.reset();
					}
					
					if(print)System.out.println("RTCP packet: "+firstByte+" "+secondByte+
									    " "+len);
				
					for(int i=0;i<len;i++)
					{
						dis.readFully(longByte,0,4);
						// Signum 1 makes the four bytes unsigned, e.g. FF FF FF FF gives
						// 4294967295.
						header[i]=new BigInteger(1,longByte).longValue();
					}

					// Type 200 is a sender report whose first word after the header is the sender
					// SSRC, used later by sendFIR.
					if(secondByte==200)//SR RTCP packet
						ssrc_ms=(int)header[0];

					if(print)
					{
						for(int i=0;i<len;i++)
							System.out.print(header[i]+" ");
						
						System.out.println();
					}
                                        
				}catch(Exception e){
					System.out.println("rtcpStream Error:"+e); 
					e.printStackTrace();
					break;
				}				
			}
		}

	}
}
