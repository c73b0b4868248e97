package xjava.utilities;

import ij.gui.GenericDialog;
import ij.text.TextWindow;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Help button for a plugin dialog: createHelpButton puts a "Help" button at the upper right
 * corner of a GenericDialog, or at the given GridBag position of a Swing panel; pushing it shows
 * the help text in a text window.
 */
public class xImageJhelp implements ActionListener {

	private GenericDialog gd;
	private JPanel panel;
	private GridBagConstraints gbc;
	private String helpText;
	private String title = "Help";


	public xImageJhelp ( GenericDialog gd, String helpText ) {
		this.gd = gd;
		this.helpText = helpText;
		// A dialog without a title keeps "Help". The panel constructor always keeps it.
		if ( gd.getTitle() != null ) title = gd.getTitle() + " - Help";
	}

	public xImageJhelp ( JPanel panel, GridBagConstraints gbc, String helpText ) {
		this.panel = panel;
		this.gbc = gbc;
		this.helpText = helpText;
	}


	public void createHelpButton () {
		if ( gd != null ) {
			Button b = new Button( "Help" );
			b.addActionListener( this );
			GridBagConstraints c = new GridBagConstraints();
			// Top row, third column, held to the upper right with a gap of 5 above and 10 to the
			// left.
			c.gridx = 2;
			c.gridy = 0;
			c.anchor = GridBagConstraints.NORTHEAST;
			c.insets = new Insets( 5, 10, 0, 0 );
			// Other layouts take the button without constraints, at their own next place.
			if ( gd.getLayout() instanceof GridBagLayout ) gd.add( b, c );
			else gd.add( b );
		} else {
			JButton b = new JButton( "Help" );
			b.addActionListener( this );
			// The caller's constraints place the button, and revalidate lays the panel out again
			// with it.
			panel.add( b, gbc );
			panel.revalidate();
		}
	}


	public void actionPerformed ( ActionEvent e ) {
		// Each push opens a new 700 by 500 window.
		new TextWindow( title, helpText, 700, 500 );
	}

}
