/*
 * Dumps the start of video.dat as little-endian ints: its size in bytes, then its first 100 ints
 * in 25 rows of four, then the ints at indexes 80001 and 80002.
 */
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

public class test
{
  public static void main(String args[])
  {
     try
     {
       File outFile=new File("\\video.dat");
       FileChannel videoFile=new RandomAccessFile(outFile,"r").getChannel();
       ByteBuffer video=videoFile.map(FileChannel.MapMode.READ_ONLY,0,(int)videoFile.size());
       System.out.println("capacity:"+video.capacity()+"	");
       // Must come before asIntBuffer, because the int view takes the byte order the buffer has
       // when the view is created.
       video.order(ByteOrder.LITTLE_ENDIAN);
       IntBuffer video2=video.asIntBuffer();
       for(int i=0;i<25;i++)
       {
         for(int j=0;j<4;j++)
        	System.out.print(video2.get()+"	");
         System.out.println();
       }
       System.out.println("NEW");
       System.out.println("NEW");

       for(int i=80001;i<80003;i++)
       {
        	System.out.print(video2.get(i)+"	");
       }
       
     }
     catch(Exception e)
     {
       System.out.println(e+"");
     }
  }
}
