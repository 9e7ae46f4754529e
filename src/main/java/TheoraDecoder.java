/*
 * Decodes a Theora stream carried in Ogg pages with the jheora and jogg libraries and draws each
 * frame into a caller's image. processHeader must run first: it reads the beginning-of-stream
 * pages, decodes the three Theora headers into info and comment, creates yuv and initialises the
 * decoder. After that, each processFrame call turns one buffer of pages into a packet via
 * getPacket, decodes it into yuv, converts it to an image and draws it at the given position.
 * info, the decoder and yuv are shared by all these calls.
 */
import com.fluendo.jheora.Colorspace;
import com.fluendo.jheora.Comment;
import com.fluendo.jheora.Info;
import com.fluendo.jheora.State;
import com.fluendo.jheora.YUVBuffer;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintStream;

import net.sf.theora_java.jheora.utils.Dumper;
import net.sf.theora_java.jheora.utils.YUVConverter;

public class TheoraDecoder {
	final Info info = new Info();
	Packet packet = new Packet();
	final Comment comment = new Comment();

	final SyncState syncState = new SyncState();
	final Page page = new Page();
	StreamState theoraStream = new StreamState();

	/**
	 * Count of Theora header packets decoded; nonzero means a Theora stream was adopted, and 3
	 * means all headers are in.
	 */
	int theora_p = 0;
	int ret = 0;
	private YUVBuffer yuv ;
	final State decoder = new State();
	int debugLevel = 1;
	
    int pCounter = 0;

	/**
	 * Each call starts from a reset sync state and a fresh stream state, so data must hold whole
	 * pages; a packet split across calls is not reassembled. Every complete page goes into one
	 * stream keyed by the first page's serial number. Returns null when there is no whole page or
	 * no packet comes out.
	 */
	public Packet getPacket(byte[] data, int len) {
		
		pCounter++;
		System.out.println("Packet:"+pCounter);
		
		syncState.reset();

		Packet p = new Packet();

		int index = syncState.buffer(len);

		if (debugLevel>0) {System.out.print("fill " + index+" ");}

		System.arraycopy(data,0,syncState.data,index,len);
		syncState.wrote(len);

		StreamState to = null;

		int pageout;
		while ( (pageout = syncState.pageout(page)) > 0) {
			if (to == null) {
				to = new StreamState();
				to.init(page.serialno());
				to.reset();
			}
			
			if (debugLevel>0) {System.out.print("oy.po:" + pageout+" ");}
			int pagein = to.pagein(page);
			if (debugLevel>0) {System.out.print("to.pi:" + pagein+" ");}
			
		}
		if (to == null) {return null;}//no whole page

		int packetout = to.packetout(p);
		if (debugLevel>0) {
			System.out.print("to.paco:" + packetout + " KeyFrame:"+decoder.isKeyframe(p) + " " + p.packetno + " " + p.bytes);
		}

		// A first result of -1 reports a gap, so one more packet is tried.
		if (packetout == -1) {
			packetout = to.packetout(p);
			if (debugLevel>0) {
				System.out.print("to.paco2:" + packetout + " KeyFrame:"+decoder.isKeyframe(p) + " " + p.packetno + " " + p.bytes);
			}
		}

		if (packetout == 1) {
			return p;//returns the packet taken from the pages
		} else {
			return null;
		}

	}

	/**
	 * Theora header packets begin with a byte whose top bit is set and data packets with it clear;
	 * null counts as not a header.
	 */
	public boolean isHeader(Packet p) {
		
		if (p==null) {return false;}
		
		byte[] buffer = p.packet_base;
		int offset = p.packet;

		if ((buffer[offset]&0x80)!=0) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Returns false only when the follow-up loop fails to parse a header; otherwise it returns
	 * true, even when no Theora stream was found.
	 */
	public boolean processHeader(byte[] data, int len) {
		
		if (debugLevel>0) {System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"+data.length+" "+len);}
		
		syncState.init();

		int index = syncState.buffer(len);
		if (debugLevel>0) {System.out.print("fill " + index+" ");}

		System.arraycopy(data,0,syncState.data,index,len);
		syncState.wrote(len);
		
		yuv = new YUVBuffer();

		StreamState to = null;

		while ( syncState.pageout(page) > 0) {

			to = new StreamState();

			// The first page that is not a beginning-of-stream page goes into theoraStream and
			// ends the scan.
			if (page.bos() == 0 ) {
				System.out.println("og.bos");
				theoraStream.pagein(page);
				break;
			}

			if (debugLevel>0) {System.out.println("1111111" + page.header_len + " " + page.body_len);}

			to.init(page.serialno());
			to.pagein(page);

			int packetout = to.packetout(packet);

			if (debugLevel>0) {Dumper.dump(packet);}
			// Only the first beginning-of-stream page whose packet decodes as a Theora header is
			// adopted. theora_p stays nonzero afterwards, so later calls never adopt another
			// stream.
			if (theora_p == 0 && info.decodeHeader(comment,packet) >= 0 ) {

				theoraStream = to;

				if (debugLevel>0) {Dumper.dump(info);}
				if (debugLevel>0) {Dumper.dump(comment);}

				theora_p = 3;

				if (debugLevel>0) {System.out.println("22222222" + packetout + " " + packet.packetno + " " + packet.bytes);}

				 // The comment and setup headers are read from the next two pages, assuming one
				 // header packet per page. Because theora_p was set to 3, the loop below does not
				 // run after this path.
				 int pageout2 = syncState.pageout(page);
				 int pagein2 = to.pagein(page);
				 int packetout2 = to.packetout(packet);
				 int info2 = info.decodeHeader(comment,packet);
				 if (debugLevel>0) {Dumper.dump(info);}
				 if (debugLevel>0) {Dumper.dump(comment);}
				 if (debugLevel>0) {System.out.println("333333333 " + pageout2 + " " + pagein2 + " " + packetout2 +" "+ info2+" "+
						 " " + packet.packetno + " " + packet.bytes+" "+page.header_len + " " + page.body_len);}

				 int pageout3 = syncState.pageout(page);
				 int pagein3 = to.pagein(page);
				 int packetout3 = to.packetout(packet);
				 int info3 = info.decodeHeader(comment,packet);
				 if (debugLevel>0) {Dumper.dump(info);}
				 if (debugLevel>0) {Dumper.dump(comment);}
				 if (debugLevel>0) {System.out.println("444444444 " + pageout3 + " " + pagein3 + " " + packetout3 +" "+ info3+" "+
						 " " + packet.packetno + " " + packet.bytes+" "+page.header_len + " " + page.body_len);}

			 }


		}
		
		// Pulls any remaining header packets while fewer than three are decoded; a negative
		// packetout or a nonzero decodeHeader result aborts.
		while ((theora_p != 0) && (theora_p < 3) && (ret = theoraStream.packetout(packet)) != 0) {
			
			System.out.println("1theora_p:"+theora_p+" "+ret );
		 
			if(ret<0){
				System.err.print("Error parsing Theora stream headers; corrupt stream?\n");
				return false;
			} 
			
			if(info.decodeHeader(comment, packet)!=0){
				System.err.printf("Error parsing Theora stream headers; corrupt stream?\n");
				return false;
			}
			
			theora_p++;
			if(theora_p==3) break;
			
		} 				
		
		if (debugLevel>0) {System.out.println("theora_p:"+theora_p);}

		if (theora_p != 0) {
			
			// Runs whenever a Theora stream is known; frames can be decoded only after this.
			decoder.decodeInit(info);

			if (debugLevel>0) {System.out.printf("Ogg logical stream is Theora %dx%d %.02f fps",
					info.width, info.height, (double)info.fps_numerator / info.fps_denominator);}
			if( (info.width != info.frame_width || info.height != info.frame_height) && debugLevel>0) {
				System.out.printf("  Frame content is %dx%d with offset (%d,%d).\n",
						info.frame_width, info.frame_height, info.offset_x, info.offset_y);
			}
			
			if (debugLevel>0) {report_colorspace(info);}
			if (debugLevel>0) {dump_comments(comment);}			
		}
		
		return true;
    
	}

	public BufferedImage processFrame(byte[] data, int len, BufferedImage bi, int x, int y) {
		
		return processFrame(getPacket(data,len),bi,x,y);
		
	}

	/**
	 * Needs processHeader to have run, since yuv and the decoder state come from it. Returns null
	 * for a null packet or a decode error; otherwise it draws the frame at x, y and returns the
	 * same bi. The printed times are in nanoseconds for decode, YUV output, conversion, drawing
	 * and total.
	 */
	public BufferedImage processFrame(Packet p, BufferedImage bi, int x, int y) {

		if (p==null) {return null;}
		
		packet = p;
		
			long s1 = System.nanoTime();
			int de = 0;
			if ((de = decoder.decodePacketin(packet))!=0) {System.err.println("Error Decoding Theora.Error:"+de); return null;}
			long s2 = System.nanoTime();
			if (decoder.decodeYUVout(yuv)!=0) {System.err.println("Error getting the picture."); return null;}
			
			long s3 = System.nanoTime();
			if (debugLevel>1) {System.out.println("yuv.len:"+yuv.data.length);}
			Image testImage = YUVConverter.toBufferedImage(yuv, info);

			long s4 = System.nanoTime();
			bi.getGraphics().drawImage(testImage,x,y,null);
			
			long s5 = System.nanoTime();
			
			System.out.println("time: " + (s2-s1) + "\t" + (s3-s2) + "\t" + (s4-s3) +"\t" + (s5-s4)+"\t" + (s5-s1));

		return bi;
	
	}

	/**
	 * Prints nothing for an unspecified colorspace.
	 */
	void report_colorspace(Info info) {
		if (info.colorspace != Colorspace.UNSPECIFIED) {
			if (info.colorspace == Colorspace.ITU_REC_470M) {
				System.out.print("  encoder specified ITU Rec 470M (NTSC) color.\n");
			} else if (info.colorspace == Colorspace.ITU_REC_470BG) {
				System.out.print("  encoder specified ITU Rec 470BG (PAL) color.\n");
			} else {
				System.out.printf("warning: encoder specified unknown colorspace (%d).\n", info.colorspace);
			}
		}
	} 

	/**
	 * Prints the vendor and each non-null user comment; always returns 0.
	 */
	int dump_comments(Comment comment) {
		int i;

		PrintStream out = System.out;

		out.printf("Encoded by %s\n", comment.vendor);
		if (comment.user_comments != null && comment.user_comments.length>0) {

			out.print("theora comment header:\n");
			for (i = 0; i < comment.user_comments.length; i++) {
				if (comment.user_comments[i] != null) {
					String bs = comment.user_comments[i];
					out.printf("\t%s\n", bs);
				}
			}
		}
		return (0);
	}   
}
