import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Replays rectangle pairs from data.LOG onto a 640x480 image, showing each pair for about a
 * second.
 */
public class showRect extends JFrame
{
  
  int width=640;
  int height=480;
  public
  showRect()
  {
   
     try
     {
    	  BufferedImage newImage = new BufferedImage(width,
                                               height,
                                               BufferedImage.TYPE_INT_RGB);
          JLabel monImageIcone = new JLabel(new ImageIcon(newImage));
          
          
 
          // pack() below resizes the frame to fit the image label, so only the 720,320 position
          // from this call takes effect.
          setBounds(720,320,640,480);
          setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
          getContentPane().add(monImageIcone);
          pack();
          show();
    
         FileReader fRead=new FileReader("data.LOG");
         int x1,x2,x3,y1,y2,y3;
         BufferedReader in = new BufferedReader(fRead);
         StringTokenizer currStr;
         while(true)
         {
           String ligne = in.readLine();
           if(ligne != null)
              {
 
                // Colons, spaces and tabs all split tokens, so "a:b" and "a b" parse alike.
                currStr=new StringTokenizer(ligne,": 	");
                // Token positions are fixed. The sixth token is the record type, and other lines
                // are only printed. A line with fewer tokens throws and ends the replay.
                String temp=currStr.nextToken();
                currStr.nextToken();
                currStr.nextToken();
                currStr.nextToken();
                currStr.nextToken();
                temp=currStr.nextToken();
                System.out.println(temp);
               if(temp.startsWith("pointl"))
               {
                 currStr.nextToken();
                 // Each number follows one label token, except x2, which follows two.
                 x1=Integer.parseInt(currStr.nextToken());
                 currStr.nextToken();
                 y1=Integer.parseInt(currStr.nextToken());
                 currStr.nextToken();
                 currStr.nextToken();
                 x2=Integer.parseInt(currStr.nextToken());
                 currStr.nextToken();
                 x3=Integer.parseInt(currStr.nextToken());
                 currStr.nextToken();
                 y2=Integer.parseInt(currStr.nextToken());
                 currStr.nextToken();
                 y3=Integer.parseInt(currStr.nextToken());
                 // The first rectangle takes the second's size at (x1,y1). For example, x1=100,
                 // x2=10 and x3=50 span x from 100 to 140.
                 paintRect(newImage,x1,x1+x3-x2,y1,y1+y3-y2,255);
                 repaint();
                 Thread.sleep(500);
                 // Steps 500 ms apart: first white; then first grey and second white; then both
                 // black.
                 paintRect(newImage,x1,x1+x3-x2,y1,y1+y3-y2,122);
                 paintRect(newImage,x2,x3,y2,y3,255);
                 repaint();
                 Thread.sleep(500);
                 paintRect(newImage,x1,x1+x3-x2,y1,y1+y3-y2,0);
                 paintRect(newImage,x2,x3,y2,y3,0);
                 repaint();
                }
              }
         }
     }
     catch(Exception e)
     {
      System.out.println(e+"");
      e.printStackTrace();
     }
  }
  byte tampon[]=new byte[4];
  /**
   * Fills the half-open area [x1,x2) by [y1,y2) with one grey level. Nothing is drawn when x2<=x1
   * or y2<=y1, and a point outside the image makes setRGB throw.
   */
  public void paintRect(BufferedImage newImage,int x1,int x2,int y1,int y2,int color)
  {
           for(int y=y1;y<y2;y++)
           {
             for(int x=x1;x<x2;x++)
             {
               // A zero top byte and three copies of color, so 122 gives 0x007A7A7A.
               tampon[2]=(byte)color;//vert
               tampon[3]=(byte)color;//bleu
               tampon[1]=(byte)color;//rouge
               tampon[0]=(byte)0;//transparence
               newImage.setRGB(x,y,byteArrayToInt(tampon));
             }
           }
  }
  public static void main(String args[]){
		showRect wclsScreenCapture = new showRect();
	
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
    // Big-endian: arr[offset] becomes the top byte. arr needs at least offset+4 entries.
    int value = 0;

    for (int i = 0; i < 4; i++)
    {
      int shift = (4 - 1 - i) * 8;
      // The mask keeps negative bytes from sign-extending into the higher bytes.
      value += (arr[i + offset] & 0x000000FF) << shift;
    }

    return value;
  }
}
