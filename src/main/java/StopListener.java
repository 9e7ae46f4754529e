/*
 * Ends a recording that is running or paused; in the stopped state it does nothing.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for Recorder STOP
//-------------------------------------------------------------------
class StopListener implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    StopListener(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	
	public void actionPerformed(ActionEvent e) {
		if(window.RECORD_STATE == window.asc.RECORD_STATE_RECORDING || window.RECORD_STATE == window.asc.RECORD_STATE_PAUSED){
			window.RECORD_STATE = window.asc.RECORD_STATE_STOPPED;
			// The recorder is detached from asc.rs before close, and the stopped state makes the
			// next record press create a fresh Recorder.
			window.asc.rs.removeRecorder(window.r);
			window.record.setText(">");
			window.r.close();
			window.status.setText("Recording saved to file.");
		}
	}
}
