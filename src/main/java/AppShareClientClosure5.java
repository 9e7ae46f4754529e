import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for the BFCP floor request/release BUTTON
//-------------------------------------------------------------------
class AppShareClientClosure5 implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    AppShareClientClosure5(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (window.state==0) {
			window.bfcpcli.request();
		} else {
			window.bfcpcli.release();
		}
	}
}
