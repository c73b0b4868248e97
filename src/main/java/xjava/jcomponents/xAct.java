package xjava.jcomponents;

// action called back by the components of this package; subclasses override doAction
public class xAct {

	/**
	 * Does nothing here; obj is what the calling component passes, a File for xyJFileChooser.
	 */
	public void doAction ( Object obj ) {
	}

}
