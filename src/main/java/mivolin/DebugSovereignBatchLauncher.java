/*
 * A Swing window that starts and stops batches of child JVMs, each running DebugSovereign.jar with
 * its own listen port and name. The launch button parses a count and hands it to a background
 * thread, which calls launchSovereign once per child and pauses two seconds after each attempt.
 * Each started Process is kept in m_processes, and a separate thread drains its merged output. The
 * kill button destroys processes from the front of that list, and closing the window destroys all
 * of them before exiting. addToLog moves each log line onto the event dispatch thread, and the
 * status label shows the list size after each launch attempt or kill.
 */
package mivolin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DebugSovereignBatchLauncher {

	private static final Logger logger = Logger.getLogger( DebugSovereignBatchLauncher.class );


	/**
	 * Processes started and not yet killed, in launch order; launchSovereign appends and kill
	 * removes from the front, both holding the instance lock.
	 */
	private ArrayList<Process> m_processes = new ArrayList<Process>();

	JTextPane				 		m_log;
	JTextField		 				m_startCountField, m_killCountField;
	JFrame							m_frame;
	JLabel							m_processCountLabel;

	/**
	 * Static counter shared by all instances and incremented before the port is computed, so the
	 * first child is named Sovereign_0 and listens on 5001.
	 */
	private static int m_id = 0;

	public DebugSovereignBatchLauncher() {
		createGUI();
	}

	/**
	 * Routes the window's close button to exit, because the frame itself is set to do nothing on
	 * close.
	 */
	private class RxWAdapter extends WindowAdapter {
		@Override
		public void windowClosing( WindowEvent e ){
			exit();
		}
	}

	/**
	 * Children are destroyed first, because System.exit does not end processes started through
	 * ProcessBuilder.
	 */
	private void exit() {
		killAll();
		System.exit( 0 );
	}

	/**
	 * Destroys up to count processes from the head of the list, removing each through the iterator
	 * so the list stays consistent while looping. A count of zero or less, or an empty list, kills
	 * nothing; a count above the size kills all. For example, with 3 running and count 10,
	 * killCount ends at 3 and the log reports 3.
	 */
	private synchronized void kill( int count ) {
		addToLog( "Trying to kill " + count + " Sovereigns.." );
		logger.info( "Trying to kill " + count + " Sovereigns.." );
		int killCount = 0;
		ListIterator<Process> itr = m_processes.listIterator();
		while( itr.hasNext() && killCount < count ) {
			Process p = itr.next();
			p.destroy();
			itr.remove();
			killCount++;
		}
		addToLog( "Killed " + killCount + " Sovereigns." );
		logger.info( "Killed " + killCount + " Sovereigns." );
	}

	private void killAll() {
		kill( m_processes.size() );
	}

	protected void createGUI(){
		m_frame = new JFrame( "Sovereign Launcher" );
		m_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		m_frame.addWindowListener( new RxWAdapter() );

		JPanel contentPane = (JPanel)m_frame.getContentPane();
		contentPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10));

		JPanel btnPanel = new JPanel();
		BoxLayout layout = new BoxLayout( btnPanel, BoxLayout.Y_AXIS );
		btnPanel.setLayout( layout );
		btnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel launchPanel = createLaunchPanel();
		btnPanel.add( launchPanel );
		btnPanel.add( Box.createVerticalStrut( 10 ));

		JPanel cmdPanel = createKillPanel();
		btnPanel.add( cmdPanel );
		btnPanel.add( Box.createVerticalStrut( 10 ));

		JPanel statusPanel = createStatusPanel();
		btnPanel.add( statusPanel );
		btnPanel.add( Box.createVerticalStrut( 10 ));

		m_log = new JTextPane();
		m_log.setEditable( true );
		JScrollPane js = new JScrollPane();
		js.getViewport().add( m_log );
		js.setPreferredSize( new Dimension(600,600) );
		btnPanel.add( js );

		contentPane.add( btnPanel );

		m_frame.pack();
		m_frame.validate();
		m_frame.setVisible( true );
	}

	private JPanel createKillPanel() {
		JPanel panel = new JPanel();
		BoxLayout layout = new BoxLayout( panel, BoxLayout.X_AXIS );
		panel.setLayout( layout );
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JButton btn = new JButton( "kill" );
		btn.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				String text = m_killCountField.getText();
				int count = 0;
				try {
					count = Integer.parseInt( text );
				}
				catch( NumberFormatException e1 ) {
					// invalid input: count stays 0
				}

				// Non-numeric text leaves count at 0, so kill only logs that none were killed.
				kill( count );
				updateStatus();
			}
		});
		panel.add( btn );
		panel.add( Box.createHorizontalStrut( 10 ));

		JLabel lbl = new JLabel( "how many: ");
		panel.add( lbl );
		panel.add( Box.createHorizontalStrut( 10 ));
		m_killCountField = new JTextField( 20 );
		m_killCountField.setText( Integer.toString( 10 ));
		panel.add( m_killCountField );

		return panel;
	}
	private JPanel createStatusPanel() {
		JPanel panel = new JPanel();
		BoxLayout layout = new BoxLayout( panel, BoxLayout.X_AXIS );
		panel.setLayout( layout );
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel desc = new JLabel( "current count: ");
		panel.add( desc);
		panel.add( Box.createHorizontalStrut( 10));
		m_processCountLabel = new JLabel( "0" );
		panel.add( m_processCountLabel );
		return panel;
	}
	private void updateStatus() {
		String count = Integer.toString( m_processes.size() );
		m_processCountLabel.setText( count );
	}
	private JPanel createLaunchPanel() {
		JPanel panel = new JPanel();
		BoxLayout layout = new BoxLayout( panel, BoxLayout.X_AXIS );
		panel.setLayout( layout );
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JButton btn = new JButton( "launch" );
		btn.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				String text = m_startCountField.getText();
				int count = 0;
				try {
					count = Integer.parseInt( text );
				}
				catch( NumberFormatException e1 ) {
					// invalid input: count stays 0
				}

				// Launching pauses between children, so it runs off the event dispatch thread.
				final int howMany = count;
				new Thread( new Runnable() {
					@Override
					public void run() {
						launch( howMany );
					}
				}).start();
			}
		});
		panel.add( btn );

		panel.add( Box.createHorizontalStrut( 10 ));

		JLabel lbl = new JLabel( "how many: ");
		panel.add( lbl );

		panel.add( Box.createHorizontalStrut( 10 ));
		m_startCountField = new JTextField( 20 );
		m_startCountField.setText( Integer.toString( 10 ));
		panel.add( m_startCountField );

		return panel;
	}

	/**
	 * Appends by rereading and replacing the whole pane text. It runs directly when already on the
	 * event dispatch thread and is otherwise queued with invokeLater, so the pane is changed only
	 * from that thread.
	 */
	private void addToLog( final String line ) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String oldText = m_log.getText();
				String newText = oldText + line + "\n";
				m_log.setText( newText );
			}
		};
		if( SwingUtilities.isEventDispatchThread() )
			r.run();
		else
			SwingUtilities.invokeLater( r );
	}

	/**
	 * Makes howMany launch attempts in sequence on the caller's thread and sleeps two seconds
	 * after every attempt, whether it succeeded or not. Only successes are counted: with howMany 3
	 * and one IOException, it logs "Launched 2 Sovereigns" after about six seconds.
	 */
	public void launch( int howMany ) {
		// first verbose error logging
		boolean first = true;

		addToLog( "Starting to launch " + howMany + " Sovereigns.." );
		logger.info( "Starting to launch " + howMany + " Sovereigns.." );
		int count = 0;
		for( int i = 0; i < howMany; i++ ) {
			try {
				addToLog( "Launching sovereign no " + i );
				logger.info( "Launching sovereign no " + i );
				launchSovereign();
				count++;
			}
			catch (IOException ex1) {
				addToLog( "Launch failed" );
				logger.warn( "Launch failed" );
				// Only the first failure's stack trace goes to the debug log; later failures log
				// just the warning.
				if( first ) {
					logger.debug( ex1.toString(), ex1 );
					first = false;
				}

			}
			updateStatus();
			try {
				// An interrupt only cuts this pause short, and the loop carries on.
				Thread.sleep( 2000 );
			}
			catch( InterruptedException e ) {
				// ignored
			}
		}

		addToLog( "Launched " + count + " Sovereigns" );
		logger.info( "Launched " + count + " Sovereigns" );
	}

	/**
	 * The counter is incremented before start, so a start that throws IOException still uses up a
	 * name and port, and the process is not added to the list.
	 */
	private synchronized void launchSovereign() throws IOException {
		String name = "Sovereign_" + m_id;
		m_id++;
		int port = 5000 + m_id;
        String[] startCmd = { "java",
        					  "-jar",
        					  "DebugSovereign.jar",
        					  "listenport=" + port,
        					  "name=" + name,
        					  "-portname",
        					  "errlevel=0",
        					  "msglevel=3" };
		final ProcessBuilder launcher = new ProcessBuilder();
		launcher.command( startCmd );
		// Merging stderr into stdout lets one reader thread drain everything, so the child does
		// not block on a full, unread pipe.
		launcher.redirectErrorStream( true );
		Process process = launcher.start();

		m_processes.add( process );
        // drain the process output; the reader is closed in the output thread
        InputStream in = process.getInputStream();
        startOutputThread( in );
	}

	/**
	 * Reads and discards lines until end of stream or an IOException, then closes the reader in
	 * every case.
	 */
	private static void startOutputThread(final InputStream in) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(reader.readLine() != null) {
						// output is discarded
					}
				}
				catch(IOException e) {
					// stream ended with an error
				}
				finally {
					try { reader.close(); } catch (IOException e) {}
				}
			}
		});
		t.start();
	}

	public static void main( String[] args ) {
		// log4j.properties is read from the working directory before the window is built; the
		// relative jar path in the launch command also resolves against that directory.
		PropertyConfigurator.configure( "log4j.properties");
		new DebugSovereignBatchLauncher();
	}

}
