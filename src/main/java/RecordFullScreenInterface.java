public interface RecordFullScreenInterface {

	public int write(byte[] aa, int b);
	
}
