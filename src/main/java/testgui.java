/*
 * Shows the pixels of video2.dat in a window and keeps them updated from rectangles listed in
 * video.dat. The constructor copies every 4-byte pixel into a BufferedImage and displays it in a
 * label. It then polls forever: the int at index 80001 of video.dat marks the next rectangle slot,
 * and each slot holds four ints (left, top, right, bottom). The bounding box of the slots filled
 * since the last poll is copied again from video2.dat and repainted. oldRectIndex carries the last
 * seen slot from one poll to the next.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class testgui extends JFrame
{
  
  /**
   * video2.dat must hold at least width*height*4 bytes, row by row, or photo.get throws.
   */
  int width=669;
  int height=386;
  
  public
  testgui()
  {
   
     try
     {
    	  BufferedImage newImage = new BufferedImage(width,
                                               height,
                                               BufferedImage.TYPE_INT_BGR);
    	  File inFile=new File("\\video2.dat");
          FileChannel photoFile=new RandomAccessFile(inFile,"r").getChannel();
          ByteBuffer photo=photoFile.map(FileChannel.MapMode.READ_ONLY,0,(int)photoFile.size());
          System.out.println("capacity of video2.dat:"+photo.capacity()+"	");
          
          
          
         File outFile=new File("\\video.dat");
         FileChannel videoFile=new RandomAccessFile(outFile,"r").getChannel();
         ByteBuffer video=videoFile.map(FileChannel.MapMode.READ_ONLY,0,(int)videoFile.size());
         video.order(ByteOrder.LITTLE_ENDIAN);
         System.out.println("capacity of video.dat:"+video.capacity()+"	");
         IntBuffer video2=video.asIntBuffer();
         
         byte tampon[]=new byte[4];
    	 
   	     // Starting from the current slot skips rectangles already listed at startup, since the
   	     // whole image is drawn below.
   	     int oldRectIndex=video2.get(80001);
   	     
   	     for(int j=0;j<height;j++)
	     {
	      for(int k=0;k<width;k++)
	      {
	        // Pixel (k,j) starts at byte j*4*width+k*4; for k=2, j=1 that is 2676+8=2684.
	        // byteArrayToInt puts byte p+3 in the top byte, p+2 in bits 16-23, p in bits 8-15 and
	        // p+1 in bits 0-7, and setRGB reads that int as alpha, red, green, blue.
	        tampon[2]=photo.get(j*4*width+k*4);//green
	        tampon[3]=photo.get(j*4*width+k*4+1);//bleu
	        tampon[1]=photo.get(j*4*width+k*4+2);//rouge
	        tampon[0]=photo.get(j*4*width+k*4+3);//opacity
	        newImage.setRGB(k,j,byteArrayToInt(tampon));
	      }
	     }
    	 
          JLabel monImageIcone = new JLabel(new ImageIcon(newImage));
          
          
 
          setBounds(720,320,640,480);
          setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
          getContentPane().add(monImageIcone);
          // pack resizes the frame to the label's preferred size, so only the location given to
          // setBounds is kept.
          pack();
          show();
    
         boolean changed;
         int minX=0;
         int maxX=0;
         int minY=0;
         int maxY=0;
        
         
         
         boolean rectIntersectRing;
         for(int frameNumber=0;; frameNumber++)
         {
           changed=false;
           rectIntersectRing=false;
           // A slot below the last seen one means the writer wrapped. The box is seeded from the
           // first unread slot and grown over slots up to 19999 (ints 0 to 79999). The index is
           // then reset to 0 so the loop below also takes slots 0 onward.
           if(video2.get(80001)<oldRectIndex)
           {
        	   System.out.println("Ring "+video2.get(80001)+" "+oldRectIndex);
        	   changed=true;
        	   rectIntersectRing=true;
        	   minX=video2.get(oldRectIndex*4);
        	   maxX=video2.get(oldRectIndex*4+2);
        	   minY=video2.get(oldRectIndex*4+1);
        	   maxY=video2.get(oldRectIndex*4+3);
        	   int myo;
        	   for(myo=oldRectIndex;myo<20000;myo++)
        	   {
        		   if(video2.get(myo*4)<minX)
        			   minX=video2.get(myo*4);
        		   if(video2.get(myo*4+2)>maxX)
        			   maxX=video2.get(myo*4+2);
        		   if(video2.get(myo*4+1)<minY)
        			   minY=video2.get(myo*4+1);
        		   if(video2.get(myo*4+3)>maxY)
        			   maxY=video2.get(myo*4+3);
        	   }
        	   oldRectIndex=0;
        	   
           }
           
           if(video2.get(80001)>oldRectIndex)
           {
        	   // Skipped after a wrap, so the box grown over the old slots is extended rather than
        	   // replaced.
        	   if(rectIntersectRing==false)
        	   {
	        	   minX=video2.get(oldRectIndex*4);
	        	   maxX=video2.get(oldRectIndex*4+2);
	        	   minY=video2.get(oldRectIndex*4+1);
	        	   maxY=video2.get(oldRectIndex*4+3);
        	   }
        	   System.out.println("Regular "+video2.get(80001)+" "+oldRectIndex+" RectNumber:"+(video2.get(80001)-oldRectIndex));
           }
           while(video2.get(80001)>oldRectIndex)//process the rects added since the last check
           {
        	   changed=true;
        	   System.out.println("Rect "+"L:"+video2.get(oldRectIndex*4)+" R:"+video2.get(oldRectIndex*4+2)+" T"+video2.get(oldRectIndex*4+1)+" B:"+video2.get(oldRectIndex*4+3));
        	   if(video2.get(oldRectIndex*4)<minX)
        		   minX=video2.get(oldRectIndex*4);
        	   if(video2.get(oldRectIndex*4+2)>maxX)
        		   maxX=video2.get(oldRectIndex*4+2);
        	   if(video2.get(oldRectIndex*4+1)<minY)
        		   minY=video2.get(oldRectIndex*4+1);
        	   if(video2.get(oldRectIndex*4+3)>maxY)
        		   maxY=video2.get(oldRectIndex*4+3);
        	   oldRectIndex++;
           }
           
           
           if(changed)
           {
        	   System.out.println("Painting "+"L:"+minX+" R:"+maxX+" T"+minY+" B:"+maxY+" Bytes:"+(maxX-minX)*(maxY-minY)*4);
               // Right and bottom edges are exclusive: a box with L=10 and R=12 recopies columns
               // 10 and 11 only.
               for(int j=minY;j<maxY;j++)
      	       {
      		    for(int k=minX;k<maxX;k++)
      		    {
      		     tampon[2]=photo.get(j*4*width+k*4);//green
      	         tampon[3]=photo.get(j*4*width+k*4+1);//bleu
      	         tampon[1]=photo.get(j*4*width+k*4+2);//rouge
      	         tampon[0]=photo.get(j*4*width+k*4+3);//opacity
      		     newImage.setRGB(k,j,byteArrayToInt(tampon));
      		    }
      	     }
               repaint();
           }
           // Polls about 40 times a second. The constructor returns only through the catch below,
           // so main stays blocked here.
           Thread.sleep(25);
         }
     }
     catch(Exception e)
     {
      System.out.println(e+"");
      e.printStackTrace();
     }
  }
  
  /**
   * Converts a raw array of bytes into an integer.
   *
   * @param arr   The array of bytes to convert
   * @return      An integer which represents the value of the array
   */
  public static int byteArrayToInt(byte[] arr)
  {
    return byteArrayToInt(arr, 0);
  }

  /**
   * Converts a raw array of bytes into an integer.
   *
   * @param arr     The array of bytes to convert
   * @param offset  An offset into the array
   * @return        An integer which represents the value of the array starting
   *                from the offset position
   */
  public static int byteArrayToInt(byte[] arr, int offset)
  {
    int value = 0;

    // Big-endian: arr[offset] becomes the top byte, so {0x01,0x02,0x03,0x04} gives 0x01020304. The
    // 0xFF mask stops a negative byte sign-extending into the higher bytes. The shifted bytes
    // don't overlap, so += acts as OR.
    for (int i = 0; i < 4; i++)
    {
      int shift = (4 - 1 - i) * 8;
      value += (arr[i + offset] & 0x000000FF) << shift;
    }

    return value;
  }
  public static void main(String args[]){
		testgui wclsScreenCapture = new testgui();

	}
}
