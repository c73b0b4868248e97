import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;

/** Test helper: runs a plugin the way a recorded macro's run("Name", options) does (ImageJ's macro thread name and options). */
public class xRunPlugin {

	public static Object run( ImagePlus imp, String className, String options ) {
		Thread t = Thread.currentThread();
		String name = t.getName();
		t.setName( "Run$_" + name );
		Macro.setOptions( t, options );
		try {
			return IJ.runPlugIn( imp, className, "" );
		} finally {
			Macro.setOptions( t, null );
			t.setName( name );
		}
	}

	/**
	 * Runs setup on imp with macro options, then makes other the current image and runs the filter on imp's
	 * slices, as ImageJ does when the user activates other while the plugin's non-blocking dialog is open.
	 */
	public static void runAfterSwitch( PlugInFilter p, ImagePlus imp, String options, ImagePlus other ) {
		Thread t = Thread.currentThread();
		String name = t.getName();
		t.setName( "Run$_" + name );
		Macro.setOptions( t, options );
		WindowManager.setTempCurrentImage( imp );
		try {
			int flags = p.setup( "", imp );
			WindowManager.setTempCurrentImage( other );
			if ( ( flags & PlugInFilter.DONE ) != 0 ) return;
			if ( ( flags & PlugInFilter.DOES_STACKS ) != 0 )
				for ( int i = 1; i <= imp.getStackSize(); i++ ) p.run( imp.getStack().getProcessor( i ) );
			else p.run( imp.getProcessor() );
		} finally {
			WindowManager.setTempCurrentImage( null );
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
				imp.changes = false;
				imp.close();
			}
	}
}
