/*
 * Toggles the window's title bar and border, switching the decor flag and rebuilding the frame
 * each time.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for Toggle between window decoration option
//-------------------------------------------------------------------
class DecorationListener implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    DecorationListener(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	public void actionPerformed(ActionEvent e) {
		if(window.decor){
			// setUndecorated is allowed only while the frame is not displayable, so it is disposed
			// first and shown again after pack; for non-event windows the bottom panel is also
			// dropped.
			window.dispose();
			if(!window.isEvent){
				window.getContentPane().remove(window.bottom);
			}
			window.setUndecorated(true);
			window.pack();
			window.decor = false;
			window.setVisible(true);
		}else{
			window.dispose();
			window.setUndecorated(false);
			window.decor = true;
			window.pack();
			window.setVisible(true);
		}
	}
}
