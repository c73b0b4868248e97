package xjava.printf;

import java.util.ArrayList;

// argument list for xFormat: new xParam().put(1).put(2.5).put("a").put('c')
public class xParam {

	/**
	 * sprintf reads these from index 0 onward, one entry per conversion that takes an argument.
	 * "%%" and "%n" take none.
	 */
	ArrayList<Object> list = new ArrayList<Object>();

	public xParam put ( Object o ) {
		list.add( o );
		return this;
	}

}
