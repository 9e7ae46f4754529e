/**
 * Groups an int pixel array with four int values.
 */
public class Result {
	
	int[] pixels;
	int x;
	int y;
	int w;
	int h;
	
}
