/*
 * Switches the window between full-screen and normal mode, using the fs flag to pick the
 * direction.
 */
import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for Toggle between FULL SCREEN option and Toolbar option
//-------------------------------------------------------------------
class FullScreenListener implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    FullScreenListener(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Leaving full screen restores the normal layout: bottom panel to the south and label back
		// inside scrollPane in the centre, a decorated and resizable frame, and the decoration
		// toggle enabled again.
		if(window.fs){
			window.dispose();
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			window.setResizable(true);
			// Passing null releases the default screen device from full-screen mode.
			gd.setFullScreenWindow(null);
			window.decorate.setEnabled(true);
			window.getContentPane().add(window.bottom,BorderLayout.SOUTH);
			window.getContentPane().remove(window.label);
			window.scrollPane.setViewportView(window.label);
			window.getContentPane().add(window.scrollPane,BorderLayout.CENTER);
			if(!window.isEvent){
			}
			window.setUndecorated(false);
			window.pack();
			window.fs = false;
			window.setVisible(true);	
		}else{
			// Entering full screen shows the bare label in the centre without bottom panel or
			// scroll pane, undecorated and fixed-size, with the decoration toggle disabled.
			window.dispose();
			window.getContentPane().remove(window.bottom);
			window.getContentPane().remove(window.scrollPane);
			window.getContentPane().add(window.label,BorderLayout.CENTER);
			window.setUndecorated(true);
			window.setResizable(false);
			window.decorate.setEnabled(false);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			try {
				System.out.println(gd.isFullScreenSupported() + " x ");
				// setFullScreenWindow also makes the window visible again after the dispose above;
				// any failure is only printed.
				gd.setFullScreenWindow(window);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				System.out.println(gd.isFullScreenSupported() + " PROBLEM  ");
			}
			window.fs = true;
			window.validate();
			window.repaint();
		}
	}
}
