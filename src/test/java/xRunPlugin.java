import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

/** Test helper: runs a plugin the way a recorded macro's run("Name", options) does (ImageJ's macro thread name and options). */
public class xRunPlugin {

	public static Object run( ImagePlus imp, String className, String options ) {
		Thread t = Thread.currentThread();
		String name = t.getName();
		// ImageJ hands macro options to a thread whose name starts "Run$_", so the plugin's
		// dialogs read the options below instead of showing.
		t.setName( "Run$_" + name );
		Macro.setOptions( t, options );
		try {
			// The empty argument leaves everything to the macro options.
			return IJ.runPlugIn( imp, className, "" );
		} finally {
			// Reset in finally, also when the plugin throws, so later calls on this thread see no
			// stale options.
			Macro.setOptions( t, null );
			t.setName( name );
		}
	}

	/** Closes every image window, dropping unsaved changes. */
	public static void closeAll() {
		int[] ids = WindowManager.getIDList();
		if ( ids != null )
			for ( int id : ids ) {
				ImagePlus imp = WindowManager.getImage( id );
				// Cleared so close does not stop for a save prompt.
				imp.changes = false;
				imp.close();
			}
	}
}
