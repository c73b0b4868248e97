package xjava.jcomponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * File chooser in its own window. On approve, the selected file is passed to act.doAction(File)
 * and its path is put first in the history file (a relative name lies in the user's home); the
 * chooser opens in the folder of the most recent path of that list.
 */
public class xyJFileChooser implements ActionListener {

	public JFileChooser jFileChooser1;
	private JFrame frame;
	private xAct act;
	private File history;


	public xyJFileChooser ( String historyFile, xAct act ) {
		this.act = act;
		history = new File( historyFile );
		// A relative name is resolved against the user's home, not the working directory, so the
		// same history is found from any start folder.
		if ( !history.isAbsolute() ) history = new File( System.getProperty( "user.home" ), historyFile );
		jFileChooser1 = new JFileChooser();
		ArrayList<String> l = readHistory();
		// getAbsoluteFile comes first so that a bare file name in the history still has a parent
		// folder.
		if ( l.size() > 0 ) jFileChooser1.setCurrentDirectory( new File( l.get( 0 ) ).getAbsoluteFile().getParentFile() );
		jFileChooser1.addActionListener( this );
		frame = new JFrame( "Choose file" );
		frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		frame.getContentPane().add( jFileChooser1 );
		frame.pack();
		frame.setLocationRelativeTo( null );
		frame.setVisible( true );
	}


	public void actionPerformed ( ActionEvent e ) {
		// The window is closed on cancel as well as on approve.
		frame.dispose();
		if ( !JFileChooser.APPROVE_SELECTION.equals( e.getActionCommand() ) ) return;
		File f = jFileChooser1.getSelectedFile();
		if ( f == null ) return;
		writeHistory( f.getAbsolutePath() );
		act.doAction( f );
	}


	/**
	 * Trimmed non-blank lines in file order, newest first; an empty list when the file is missing,
	 * and the lines read so far when reading fails.
	 */
	private ArrayList<String> readHistory () {
		ArrayList<String> l = new ArrayList<String>();
		if ( !history.isFile() ) return l;
		try ( BufferedReader r = new BufferedReader( new FileReader( history ) ) ) {
			String s;
			while ( ( s = r.readLine() ) != null )
				if ( s.trim().length() > 0 ) l.add( s.trim() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return l;
	}

	private void writeHistory ( String path ) {
		ArrayList<String> l = readHistory();
		// Removing the path before adding it keeps each path once; only the 20 newest are written
		// back.
		l.remove( path );
		l.add( 0, path );
		try ( PrintWriter w = new PrintWriter( new FileWriter( history ) ) ) {
			for ( int i = 0; i < l.size() && i < 20; i++ )
				w.println( l.get( i ) );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

}
