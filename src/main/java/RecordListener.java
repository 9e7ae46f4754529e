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
		if(window.RECORD_STATE == AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_RECORDING){
			window.RECORD_STATE = AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_PAUSED;
			AppShareClient.AppShareWindow.access$000(window).rs.removeRecorder(window.r);
			window.record.setText(">");
		}else if(window.RECORD_STATE == AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_PAUSED){
			window.RECORD_STATE = AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_RECORDING;
			AppShareClient.AppShareWindow.access$000(window).rs.addRecorder(window.r);
			window.record.setText("||");
		}else if(window.RECORD_STATE == AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_STOPPED){
			window.r = new Recorder();
			window.generateFullScreen(window.r);
			window.RECORD_STATE = AppShareClient.AppShareWindow.access$000(window).RECORD_STATE_RECORDING;
			AppShareClient.AppShareWindow.access$000(window).rs.addRecorder(window.r);
			window.record.setText("||");
			window.status.setText("Recording...");
		}
	}
}
