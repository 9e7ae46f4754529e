/*
 * Writes capture files in the layout Player reads: a text line and a 16-byte header, then one
 * record per write. Each record holds the record length, payload length and timestamp, followed by
 * the bytes. The shorter write overloads stamp records with milliseconds since the file was
 * created.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Recorder implements RecordFullScreenInterface {
	
	//a recorder for full screen video
	
	DataOutputStream os;

	long startTime;
	
	public Recorder(String filename) {
		createFile(filename);
	}
	
	public Recorder() {
		createFile();
	}
	
	public void createFile() {
		
		Calendar now = new GregorianCalendar();
		
		// Calendar months are zero-based, hence the + 1; no field is zero-padded.
		createFile("AS_RECORD_"+(now.get(now.MONTH)+1)+"_"+now.get(now.DATE)+"_"+now.get(now.YEAR)+"_"+now.get(now.HOUR_OF_DAY)+"_"+now.get(now.MINUTE)+"_"+now.get(now.SECOND)+".rtp");
	}
	
	public void createFile(String filename) {
		//creates a file for recording and writes the rtpplay file header
		
		try {
		os = new DataOutputStream(new FileOutputStream(filename));
		os.writeBytes("#!rtpplay1.0 0.0.0.0/6000\n");
		os.writeInt(0);
		os.writeInt(0);
		os.writeInt(0);
		os.writeShort(6000);
		os.writeShort(0);
		startTime = System.currentTimeMillis();
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * The record header is 8 bytes: length + 8, then length for RTP or 0 otherwise, then the
	 * timestamp. For example, a 172-byte RTP packet yields 180, 172, the timestamp, then the 172
	 * bytes. The method is synchronized so concurrent writers cannot interleave headers and
	 * bodies. It returns the data bytes written, or -1 on an error.
	 */
	public synchronized int write(byte[] data, int offset, int length, int timestamp, boolean isRTP) {
		
		try {
			os.writeShort(length + 8);
			
			if (!isRTP) {
				
				os.writeShort(0);
				
			} else {
				
				os.writeShort(length);
				
			}
			os.writeInt(timestamp);
			int s = os.size();
			os.write(data,offset,length);
			
			return (os.size()-s);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
		
	}
	
	public int write(byte[] data, int time) {
		return (write(data,0,data.length,time,true));
	}	
	
	public int write(byte[] data) {
		return write(data,0,data.length,(int)(System.currentTimeMillis()-startTime),true);
	}
	
	public int write(byte[] data, boolean isRTP) {
		return write(data,0,data.length,(int)(System.currentTimeMillis()-startTime),isRTP);
	}
	
	public void close() {
		try{
			os.close();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public static void main(String[] args) {
	
		Recorder r = new Recorder();
		
		r.write(new byte[172],0);
		
		r.close();
		
	}

}
