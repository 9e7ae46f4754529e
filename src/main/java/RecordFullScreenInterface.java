/**
 * Sink that takes a byte array with a time and returns a count.
 */
public interface RecordFullScreenInterface {

	public int write(byte[] data, int time);
	
}
