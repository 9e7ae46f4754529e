/*
 * Builds a Swing window with a form for opening client connections (host, port, reliability
 * level), a form for starting listening servers, and a live status table. Each button press starts
 * a Connection thread. That thread creates two worker threads, on a port and on that port plus 6.
 * It adds them to the shared curConnVector while they run and removes them once both end. A Stats
 * thread polls that vector once a second on the Swing event thread, grows or shrinks the table in
 * five-label rows, and rewrites every row from its worker's fields.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/*************************************************
* GUI for opening client connections and listening servers,
* with a live table of their status.
************************************************/


public class AppShareClientGUI implements ActionListener {
	
	JTextField hostText;
	JTextField portText, lisPortText;
    /**
     * The selected index, 0 to 2, is passed as the reliability level to each AppShareClient.
     */
    JComboBox RLList;
	/**
	 * GridBag table: components 0 to 4 are the header, then five labels per vector entry, so entry
	 * i's cells sit at indices (i + 1) * 5 to (i + 1) * 5 + 4.
	 */
	JPanel connections;
	JFrame frame;
	
	/**
	 * Polling thread that keeps the table in step with curConnVector; it needs connections and
	 * frame to exist before it starts.
	 */
	public class Stats extends Thread {
		
		/**
		 * Number of data rows currently in the table; read and written only inside the
		 * invokeAndWait blocks.
		 */
		int lastConnSize = 0;
		/**
		 * Labels per row; the index arithmetic below relies on it equalling the five header
		 * labels.
		 */
		int column = 5;
		
		public void run() {
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.weightx = 0.5;
			c.ipadx = 5;
			c.ipady = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			// the table is changed on Swing's event thread only
			try { SwingUtilities.invokeAndWait(() -> {
			c.gridx = 0;
			connections.add(new JLabel("Status"),c);
			c.gridx = 1;
			connections.add(new JLabel(" Hostname:Port"),c);
			c.gridx = 2;
			connections.add(new JLabel("Total KB"),c);
			c.gridx = 3;
			connections.add(new JLabel("Video Frames"),c);
			c.gridx = 4;
			connections.add(new JLabel("Frame KB"),c);
			}); } catch(Exception ex) { }
			
			while(true) {
				try { SwingUtilities.invokeAndWait(() -> {
				
				int i;
				int connSize = curConnVector.size();
				
				// Example: going from 2 to 4 entries adds rows at gridy 3 and 4, appending ten
				// empty labels after the existing ones.
				if(connSize > lastConnSize) {
					for(i = 0; i < (connSize - lastConnSize); i++) {
						c.gridy = lastConnSize + i + 1;
						c.gridx = 0;
						connections.add(new JLabel(""),c);
						c.gridx = 1;
						connections.add(new JLabel(""),c);
						c.gridx = 2;
						connections.add(new JLabel(""),c);
						c.gridx = 3;
						connections.add(new JLabel(""),c);
						c.gridx = 4;
						connections.add(new JLabel(""),c);
					}
				}
				
				else if(connSize < lastConnSize) {
					// Removes five labels per lost entry, always at index 5, so leading data rows
					// go and the header stays; from 4 to 2 entries that is ten removals. Surviving
					// rows are rewritten below, so their text follows the vector.
					for(i = 0; i < (lastConnSize - connSize) * column; i++) {
						connections.remove(0 + column);
					}
				}
				
					
				for(i = 0; i < connSize; i++) {
					
					int listener = -1;
					
					AppShareClient conn = null;
                    AppShareClient.Listener list = null;
                    
				
					// The vector holds both AppShareClient and AppShareClient.Listener objects; a
					// failed cast to the first marks the entry as a Listener.
					try {
						conn = (AppShareClient)curConnVector.elementAt(i);
						listener = 0;
					} catch(Exception ex) {
						listener = 1;
                        list = (AppShareClient.Listener)curConnVector.elementAt(i);
					}
					JLabel status = (JLabel)(connections.getComponent((i + 1) * column + 0));
					JLabel host = (JLabel)(connections.getComponent((i + 1) * column + 1));
					JLabel totalK = (JLabel)(connections.getComponent((i + 1) * column + 2));
					JLabel frame = (JLabel)(connections.getComponent((i + 1) * column + 3));
					JLabel imageK = (JLabel)(connections.getComponent((i + 1) * column + 4));
					
					// Status codes 0, 1, 2, 10 and -1 map to text; any other value leaves the
					// label as it was.
					if(listener == 0) {
					if(conn.status == 0) status.setText("Initializing.");
					else if(conn.status == 1) {
						status.setBackground(java.awt.Color.yellow);
						status.setOpaque(true);
						status.setText("Connecting.");
					}
					else if(conn.status == 2) {
						status.setBackground(java.awt.Color.green);
						status.setOpaque(true);
						status.setText("Connected.");
					}					
					else if(conn.status == 10) status.setText("Disconnected.");
					else if(conn.status == -1) status.setText("Could not connect.");
					
					host.setText("  " + conn.ip.getHostName() + ":" + conn.port);
					
					// Integer division: 1536 bytes shows as 1KB.
					totalK.setText(("" + (conn.totalByte/1024) + "KB"));
					frame.setText("Ttl:" + conn.frame + "  FPS:" + conn.getFPS());
					imageK.setText("" + (conn.totalImageByte/1024) + "KB");
					} else if(listener == 1) {
						if(list.status == 0) status.setText("Initializing.");
					else if(list.status == 1) {
						status.setText("Opening ports.");
					}
					else if(list.status == 2) {
						status.setBackground(java.awt.Color.green);
						status.setOpaque(true);
						status.setText("Running.");
					}					
					else if(list.status == 10) status.setText("Disconnected.");
					else if(list.status == -1) status.setText("Not Running.");
					
					host.setText("  Port:" + list.port + "");
					
					// Listeners carry no traffic counters, so their byte and frame cells are
					// blanked.
					totalK.setText("     ");
					frame.setText("     ");
					imageK.setText("     ");
					}
				}
				
				// Here frame is the outer JFrame field, since the loop's JLabel of that name is
				// out of scope; pack resizes the window to fit added or removed rows.
				frame.pack();
				lastConnSize = connSize;
				frame.repaint();
				}); } catch(Exception ex) { }
				// Sleeps outside invokeAndWait, so the event thread is not held between polls.
				try { Thread.sleep(1000); } catch(Exception ex) { }
			}
			
		}
		
	}

	/**
	 * Runs one client pair or one listening-server pair and keeps both listed in curConnVector for
	 * as long as they run.
	 */
	public class Connection extends Thread {
		
		InetAddress address;
		int rl;
		int port;
		boolean isEvent;
        boolean isListener;
		
		public Connection(InetAddress address, int port, boolean isEvent,int RL) {
			this.address = address;
			this.rl = RL;
			this.port = port;
			this.isEvent = isEvent;
            this.isListener = false;
		}
		
        /**
         * Listener form: address and rl stay unset.
         */
        public Connection(int port, boolean isEvent) {
			this.isListener = true;
			this.port = port;
			this.isEvent = isEvent;
		}
        
        
                
		public void run() {
			
			Thread nconn1;
			Thread nconn2;
			
            if(!isListener) {
			// Client ports come from portText when this thread runs: with 6000 typed, the clients
			// use 6000 and 6006.
			nconn1 = new AppShareClient(address, Integer.parseInt(portText.getText()),isEvent,RLList.getSelectedIndex());
			nconn2 = new AppShareClient(address, Integer.parseInt(portText.getText()) + 6,isEvent,RLList.getSelectedIndex());
            } else {
				// With port 6000 the listeners use 6000 and 6006.
				nconn1 = new AppShareClient.Listener(port,isEvent);
				nconn2 = new AppShareClient.Listener(port + 6,isEvent);
            }
			
			// Each worker is added before it starts, so Stats can show it from its initial status.
			curConnVector.add(nconn1);
			nconn1.start();
			curConnVector.add(nconn2);
			nconn2.start();
			
			// Waits for both workers so each is removed only after it has ended; Stats then
			// shrinks the table.
			try { nconn1.join(); }
			catch(Exception ex) { ex.printStackTrace(); }
			try { nconn2.join(); }
			catch(Exception ex) { ex.printStackTrace(); }
			
			curConnVector.remove(nconn1);
			curConnVector.remove(nconn2);
			System.out.println("Finalizing.");
		}
		
	}
	
	/**
	 * Shared by Connection threads, which add and remove entries, and Stats, which reads them;
	 * Vector's methods are synchronized.
	 */
	Vector curConnVector = new Vector(); //current connections
	
	public AppShareClientGUI(String[] args) {
	
		// The window is built on the Swing event thread, and the constructor returns right away.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
		
	}
	
	private void createAndShowGUI() {
		//Create and set up the window.
		frame = new JFrame("BASS Client");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel main = new JPanel();
		connections = new JPanel();
		JPanel New = new JPanel();
        JPanel ListenServer = new JPanel();
		
		connections.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Connections"), BorderFactory.createEmptyBorder(5,5,5,5)));
		New.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("New Connection"), BorderFactory.createEmptyBorder(5,5,5,5)));
        ListenServer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Listening Server"), BorderFactory.createEmptyBorder(5,5,5,5)));
		main.setLayout(new BoxLayout(main,BoxLayout.PAGE_AXIS));
		connections.setLayout(new GridBagLayout());
		// One GridLayout instance serves both forms: any number of rows, laid out as label/field
		// pairs in two columns.
		GridLayout g = new GridLayout(0,2);
		g.setHgap(5);
		g.setVgap(5);
		New.setLayout(g);
		ListenServer.setLayout(g);
		main.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		frame.getContentPane().add(main,BorderLayout.CENTER);
		
		main.add(New,BorderLayout.CENTER);
        main.add(ListenServer,BorderLayout.CENTER);
		main.add(connections,BorderLayout.CENTER);
		
		JLabel serverlabel = new JLabel("Server");
		JLabel portlabel = new JLabel("Port");
		JLabel rllabel = new JLabel("Reliability Level");
		
		hostText = new JTextField("IP address or hostname");
		portText = new JTextField("6000");
        String[] group = { "No Reliability", "Normal Reliability", "Full Reliability"};
		RLList = new JComboBox(group);
        RLList.setSelectedIndex(0);
		JButton connect = new JButton("Connect");
		connect.setActionCommand("connect");
		connect.addActionListener(this);
		
		New.add(serverlabel);
		New.add(hostText);
		New.add(portlabel);
		New.add(portText);
		New.add(rllabel);
		// The empty label fills the left cell so the Connect button lands in the right column.
		New.add(RLList);        New.add(new JLabel(""));
		New.add(connect);
        
        lisPortText = new JTextField("6000");
        
        JButton createServer = new JButton("Create");
		createServer.setActionCommand("create");
		createServer.addActionListener(this);
        
        ListenServer.add(new JLabel("Port"));
        ListenServer.add(lisPortText);
        ListenServer.add(new JLabel(""));
        ListenServer.add(createServer);

		frame.pack();
		frame.setVisible(true);
	
		// Stats starts last because its first step adds headers to connections and its loop packs
		// frame.
		new Stats().start();		

    }

	public void actionPerformed(ActionEvent e) {
		
		if("connect".equals(e.getActionCommand())) {
			boolean isEvent = true;
			try {
				// isEvent is always true here. If the host cannot be resolved, no thread starts
				// and the error text replaces the host field's contents.
				new Connection(InetAddress.getByName(hostText.getText()), Integer.parseInt(portText.getText()),isEvent,RLList.getSelectedIndex()).start();
			}
			catch(UnknownHostException ex) {
				hostText.setText("Host name or IP address is invalid");
			}
		}
		
		else if("create".equals(e.getActionCommand())) {
			boolean isEvent = true;
            new Connection(Integer.parseInt(lisPortText.getText()),isEvent).start();
		}
		
	}
	
	public static void main(String[] args) {
		
		new AppShareClientGUI(args);
		
	}
	
}
