package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Toolkit;

public class xNonBlockingGenericDialog extends NonBlockingGenericDialog {

	public xNonBlockingGenericDialog ( String title ) {
		super( title );
	}


	// showDialog whose fields lie in a scroll pane, so a dialog taller than the screen stays usable;
	// the OK/Cancel buttons that showDialog adds stay below the scroll pane
	public void showScrollDialog () {
		// In a macro no window shows, so the layout stays as it is.
		if ( !isMacro() && getLayout() instanceof GridBagLayout ) {
			GridBagLayout g = (GridBagLayout)getLayout();
			Component[] cs = getComponents();
			Panel p = new Panel( new GridBagLayout() );
			for ( int i = 0; i < cs.length; i++ ) {
				// Constraints are read before remove, because remove drops them from the layout.
				GridBagConstraints c = g.getConstraints( cs[i] );
				remove( cs[i] );
				p.add( cs[i], c );
			}
			ScrollPane sp = new ScrollPane( ScrollPane.SCROLLBARS_AS_NEEDED );
			sp.add( p );
			// The scroll pane alone fills the first row and takes all extra space.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets( 0, 0, 0, 0 );
			add( sp, c );
			pack(); // peers give the fields their sizes
			Dimension d = p.getPreferredSize();
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			// Leaves room for the vertical scrollbar plus 10 pixels of margin.
			int sb = sp.getVScrollbarWidth() + 10;
			// Never more than 90% of the screen width or 75% of its height.
			sp.setPreferredSize( new Dimension( Math.min( d.width + sb, s.width * 9 / 10 ),
				Math.min( d.height + sb, s.height * 3 / 4 ) ) );
		}
		showDialog();
	}

}
