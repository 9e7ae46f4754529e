/*
 * Toggles the floor from one button: while the window's state equals bfcpcli.NO_CONTROL it asks
 * bfcpcli to request the floor, otherwise to release it.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for the BFCP floor request/release BUTTON
//-------------------------------------------------------------------
class ControlListener implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    ControlListener(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (window.state==window.bfcpcli.NO_CONTROL) {
			window.bfcpcli.request();
		} else {
			window.bfcpcli.release();
		}
	}
}
