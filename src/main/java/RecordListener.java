/*
 * Cycles the window's recording state with one button: stopped starts a new Recorder, recording
 * pauses, paused resumes.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//-------------------------------------------------------------------
// Listener for Record BUTTON implementation
//-------------------------------------------------------------------
class RecordListener implements ActionListener {
	
	private final AppShareClient.AppShareWindow window;

    RecordListener(AppShareClient.AppShareWindow window) {
		this.window = window;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Pausing detaches the recorder from asc.rs and resuming re-attaches the same one; the
		// button shows "||" while recording and ">" otherwise.
		if(window.RECORD_STATE == window.asc.RECORD_STATE_RECORDING){
			window.RECORD_STATE = window.asc.RECORD_STATE_PAUSED;
			window.asc.rs.removeRecorder(window.r);
			window.record.setText(">");
		}else if(window.RECORD_STATE == window.asc.RECORD_STATE_PAUSED){
			window.RECORD_STATE = window.asc.RECORD_STATE_RECORDING;
			window.asc.rs.addRecorder(window.r);
			window.record.setText("||");
		}else if(window.RECORD_STATE == window.asc.RECORD_STATE_STOPPED){
			// From stopped, a fresh Recorder is prepared with generateFullScreen before it is
			// attached.
			window.r = new Recorder();
			window.generateFullScreen(window.r);
			window.RECORD_STATE = window.asc.RECORD_STATE_RECORDING;
			window.asc.rs.addRecorder(window.r);
			window.record.setText("||");
			window.status.setText("Recording...");
		}
	}
}
