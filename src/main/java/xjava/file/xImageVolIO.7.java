package xjava.file;

import ij.io.FileInfo;
import xjava.filter.xFilter;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xList;

/**
 * This class reads stacks of twodimensional image files into
 * volume arrays. The image files of a dataset have to have the
 * same size as the first image of the dataset.
 * The volume has to be below 2^31 voxels.
 */

public class xImageVolIO {

	/** This method reads the images of a directory and
	 *  returns them in a boolean mask, where grey level thresholds
	 *  specify the structure. The mask is stored slice by slice.
	 *  A lower and upper bound specify the segmentation.
	 *
	 *  @param path  path to image files
	 *  @param lower greylevel lower bound
	 *  @param upper greylevel upper bound
     */
    public static Object[] nreadMskVol(String path, int lower, int upper) {
	
		// read file names and grab size 
		String[] files = xList.listFiles(path, 
			new xImageFileFilter());			    			
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int dim1 = img.getWidth(); 
		int dim2 = img.getHeight();
		int dim3 = files.length;
		img.getNumBits();
        img.getNumBands();
        img.getColorType();  
       	// The product is formed in double so it cannot overflow int before the comparison;
       	// dim1*dim2 is still used as an int index size below, which is fine once this check
       	// passes.
       	if ((double)dim1*dim2*dim3 > Math.pow(2, 31)-1) 
       	  throw new IllegalArgumentException("volume size larger than 2^31");

		// read inps
		boolean[][] words = new boolean[dim3][dim1*dim2];
		// With at least one non-empty image these start values are always replaced; with images of
		// zero size they are returned unchanged.
		int minlimit = Integer.MAX_VALUE;
		int maxlimit = Integer.MIN_VALUE;
		// Each file must match the size of the first one; a mismatch throws and nothing is
		// returned.
		for (int i=0; i<files.length; i++) {
		    img = new xImageGrabber(files[i]);
		    if (img.getWidth() != dim1 || img.getHeight() != dim2)
		    	throw new IllegalArgumentException(
		    		"all images must have the same size");
   			// minlimit and maxlimit record the grey range over all pixels, not only the ones
   			// inside the threshold.
   			int[] pixels = img.getRawInpPixelsCompact();  
	    	for (int p=0; p<dim1*dim2; p++) {
           	  minlimit = Math.min(minlimit, pixels[p]);
    	      maxlimit = Math.max(maxlimit, pixels[p]);
    	      if (lower <= pixels[p] && pixels[p] <= upper)
    	      	words[i][p] = true; 
    	    }
    	}
		// Dropping the last grabber reference lets the following System.gc() reclaim its pixel
		// buffer.
		img = null;
	
		// free memory before reading the calibration
		System.gc(); 
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null)   
		    return new Object[] {
		    	new Integer(dim1), 
		    	new Integer(dim2), 
		    	new Integer(dim3), 
		    	words, 
		    	new Integer(minlimit), 
		    	new Integer(maxlimit)};
		else 
    	    return new Object[] {
    	    	new Integer(dim1), 
    	    	new Integer(dim2), 
    	    	new Integer(dim3), 
    	    	words, 
    	    	new Integer(minlimit), 
    	    	new Integer(maxlimit), 
    	    	new Double(res[0]), 
    	    	new Double(res[1]), 
    	    	new Double(res[2])};
    }

	/** This method reads the images of a directory, filters them
	 *  with a median filter and returns them in a boolean mask, where 
	 *  grey level thresholds specify the structure. A lower and upper 
	 *  bound specify the segmentation.
	 *
	 *  @param path  path to image files
	 *  @param kx median filter size in x direction
	 *  @param ky median filter size in y direction
	 *  @param kz median filter size in z direction
	 *  @param lower greylevel lower bound
	 *  @param upper greylevel upper bound
     */
    public static Object[] readMskVol(String path, int kx, int ky, int kz, 
    	int lower, int upper) {
	
		// read file names and grab size 
		String[] files = xList.listFiles(path, 
			new xImageFileFilter());			    			
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int d1 = img.getWidth(); 
		int d2 = img.getHeight();
		int d3 = files.length;
		img.getNumBits();
        img.getNumBands();
        img.getColorType();
       	if ((double)d1*d2*d3 > Math.pow(2, 31)-1) 
       	  throw new IllegalArgumentException("volume size larger than 2^31");

		// read inps
		int[] inps = new int[d1*d2*d3];
		int pos=0;
		for (int i=0; i<files.length; i++) {
		    img = new xImageGrabber(files[i]);
		    if (img.getWidth() != d1 || img.getHeight() != d2)
		    	throw new IllegalArgumentException(
		    		"all images must have the same size");
   			int[] pixels = img.getRawInpPixelsCompact();  
	    	for (int p=0; p<d1*d2; p++) 
           	  inps[pos++] = pixels[p]; 
    	}
		img = null;
	
		// filter with a median filter
		int[] filtered = xFilter.median(d1, d2, d3, inps, kx/2, ky/2, kz/2);
		// Unlike nreadMskVol, the mask here is a single flat array indexed like inps.
		boolean[] words = new boolean[d1*d2*d3];
		int minlimit = Integer.MAX_VALUE;
		int maxlimit = Integer.MIN_VALUE;
		pos=0;
		for (int s=0; s<d1*d2*d3; s++) {
	  		 minlimit = Math.min(minlimit, filtered[s]); 
  	     	 maxlimit = Math.max(maxlimit, filtered[s]);
		   	 if (lower <= filtered[s] && filtered[s] <= upper)
		   	 	words[pos] = true;	
		   	 pos++;		   	 	
		}
		// inps is released here because only the filtered copy is needed from now on.
		inps = null;
	
		// free memory before reading the calibration
		System.gc(); 
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null)   
		    return new Object[] {
		    	new Integer(d1), 
		    	new Integer(d2), 
		    	new Integer(d3), 
		    	words, 
		    	new Integer(minlimit), 
		    	new Integer(maxlimit)};
		else 
    	    return new Object[] {
    	    	new Integer(d1), 
    	    	new Integer(d2), 
    	    	new Integer(d3), 
    	    	words, 
    	    	new Integer(minlimit), 
    	    	new Integer(maxlimit), 
    	    	new Double(res[0]), 
    	    	new Double(res[1]), 
    	    	new Double(res[2])};
    }

	/** This method reads volumes from files.
	 *  Depending on type, different formats are returned.
	 *
	 *  	- <b>'b'</b> returns boolean[] 
	 *  	- <b>'s'</b> returns short[] 
	 *  	- <b>'i'</b> returns int[] 
	 *  	- <b>'f'</b> returns float[] 
	 *  	- <b>'d'</b> returns double[] 
	 *
	 *	The range parameter may be null or:
	 *	- double[] {lower, upper} (only voxels within range are kept)
	 *
	 *	The start and end parameter may be null or specific. If they
	 *	are, you can set where x, y, and z directions start and end:
	 *	- int[] {xlow, ylow, zlow} (0,0,0)
	 *	- int[] {xhigh, yhigh, zhigh} (ncols-1, nrows-1, nslices-1)
	 *
	 *	The step parameter may be null or specific. If it is
	 *	present, you can read only every int[] voxel:
	 *	- int[] {xstep, ystep, zstep} (1, 1, 1)
	 *
	 *  @param path  path to image files
	 *  @param type selects wanted return type: see method description for details
	 *  @param range limits for only reading a range from the datasets
	 *  @param start for reading only regions out of large datasets (start)
	 *  @param end for reading only regions out of large datasets (end)
	 *  @param step for taking only every [x,y,z] voxel
     */
	public static Object[] readVol(String path, char type, 
		double[] range, int[] start, int[] end, int[] step) {
		
		// set step
		if (step == null) 
			step = new int[] {1,1,1};
		// A step array with fewer than three entries uses its first entry for all three axes; an
		// empty array fails here. A step of zero or less never ends the counting loops below.
		if (step.length < 3)
			step = new int[] {step[0], step[0], step[0]};
		
		// set start
		int xlow=0;
		int ylow=0;
		int zlow=0;
		// Start values are only applied when all three are given; negative values are clamped to
		// 0, but values past the volume are not clamped here.
		if (start != null && start.length >= 3) {
			xlow = start[0]; 
			ylow = start[1];
			zlow = start[2];
			if (xlow < 0) xlow = 0;
			if (ylow < 0) ylow = 0;
			if (zlow < 0) zlow = 0;
		}

		// read file names and grab size 
		String[] files = xList.listFiles(path, new xImageFileFilter());			    			
		if (files.length == 0) 
			return null;
		xImageGrabber img = new xImageGrabber(files[0]);
		int dim1 = img.getWidth(); 
		int dim2 = img.getHeight();
		int dim3 = files.length;
		int bits = img.getNumBits();
        img.getNumBands();
        img.getColorType();  

		// set end
		int xhigh = dim1-1;
		int yhigh = dim2-1;
		int zhigh = dim3-1;
		if (end != null && end.length >= 3) {
			xhigh = end[0]; 
			yhigh = end[1];
			zhigh = end[2];
			// End values are only clamped from above to the last index; an end below the start
			// yields an empty extent in that direction.
			if (xhigh >= dim1) xhigh = dim1-1;
			if (yhigh >= dim2) yhigh = dim2-1;
			if (zhigh >= dim3) zhigh = dim3-1;
		}

		// initialize outs
       	int lx = 0;
	    // Counting by stepping gives the number of sampled positions, e.g. xlow=2, xhigh=9, step 3
	    // samples 2, 5, 8, so lx=3. An empty or inverted range gives 0.
	    for (int x=xlow; x<=xhigh; x+=step[0])
	    	lx++;
       	int ly = 0;
	    for (int y=ylow; y<=yhigh; y+=step[1])
	    	ly++;
       	int lz = 0;
	    for (int z=zlow; z<=zhigh; z+=step[2])
	    	lz++;
  		// Slices are selected by index into the file list, so the z order follows the order
  		// returned by xList.listFiles.
  		Object outs = null;
        // Any type other than the five listed leaves outs null, and the switches below then write
        // nothing.
        switch (type) { 
        	case 'b' : outs = new boolean[lx*ly*lz]; break;
        	case 's' : outs = new short[lx*ly*lz]; break;
        	case 'i' : outs = new int[lx*ly*lz]; break;
        	case 'f' : outs = new float[lx*ly*lz]; break;
        	case 'd' : outs = new double[lx*ly*lz]; break;
        }
       	int pos = 0;
	    for (int z=zlow; z<=zhigh; z+=step[2]) {
	        // Images with 32 bits per pixel are read as floats through xFitsTif32, taking the bit
	        // depth of the first file as valid for all slices; all other depths go through
	        // xImageGrabber as integers.
	        if (bits==32) {
		    	Object[] array = xFitsTif32.readIma(files[z]);
    			float[] pixels = (float[])array[0]; 
    			// The check compares against lx and ly, the output extent, not xhigh and yhigh; it
    			// only catches images smaller than the selected block, while pixels are still
    			// indexed with the width dim1 of the first image.
    			if (((FileInfo)array[1]).width < lx ||
    			    ((FileInfo)array[1]).height < ly)
	       	    throw new IllegalArgumentException("image "+files[z]+
	       	    	" too small");    			
            	switch (type) {
        		case 'b' : 
    	    		if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
		    			for (int x=xlow; x<=xhigh; x+=step[0]) {
		    				// Voxels outside the range are still counted by pos and keep the array
		    				// default (false, 0 or 0.0), so the output always has lx*ly*lz entries
		    				// in x-fastest, then y, then z order.
		    				if (range[0] <= pixels[x+y*dim1] && 
		    					pixels[x+y*dim1] <= range[1])
							 	((boolean[])outs)[pos] = true;
							pos++;
			    		}
			    	} else {
			    		for (int y=ylow; y<=yhigh; y+=step[1]) 
		    			for (int x=xlow; x<=xhigh; x+=step[0]) {
		    				if (pixels[x+y*dim1]>0) 
							 	((boolean[])outs)[pos] = true;
							pos++;
			    		}
		    		}
	            	break;
        		case 's' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
	    				 	for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
								 	((short[])outs)[pos] = (short)
								 	Math.round(pixels[x+y*dim1]);
								pos++;
				    		}
				    } else {
				    	for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) 
								((short[])outs)[pos++] = (short)
								Math.round(pixels[x+y*dim1]);
				    }
	            	break;
        		case 'i' : 
        			if (range != null && range.length >= 2) { 
        				for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
								 	((int[])outs)[pos] = 
								 	Math.round(pixels[x+y*dim1]);
								pos++;
	    					}
	    			} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
		    				for (int x=xlow; x<=xhigh; x+=step[0]) 
							 	((int[])outs)[pos++] = 
							 	Math.round(pixels[x+y*dim1]);
					}	
	            	break;
        		case 'f' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) {
	    						if (range[0] <= pixels[x+y*dim1] && 
	    						    pixels[x+y*dim1] <= range[1])
							 		((float[])outs)[pos] = 
									pixels[x+y*dim1];
								pos++;
	    					}
	    			} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
	    					for (int x=xlow; x<=xhigh; x+=step[0]) 
							 ((float[])outs)[pos++] = pixels[x+y*dim1];
					}
	            	break;
        		case 'd' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
					 		for (int x=xlow; x<=xhigh; x+=step[0]) {
					 			if (range[0] <= pixels[x+y*dim1] && 
					 			    pixels[x+y*dim1] <= range[1])
							 		((double[])outs)[pos] = 
									pixels[x+y*dim1];
								pos++;
	    					}
					} else {
				 		for (int y=ylow; y<=yhigh; y+=step[1]) 
					 		for (int x=xlow; x<=xhigh; x+=step[0]) 
							 ((double[])outs)[pos++] = pixels[x+y*dim1];
					}
	            	break;
            	}
            } else {
				xImageGrabber img1 = new xImageGrabber(files[z]);
    			if (img1.getWidth() < lx ||
    				img1.getHeight() < ly)
	       	    	throw new IllegalArgumentException("image "+files[z]+
	       	    		" too small");    			
    	    	int[] pixels = img1.getRawInpPixelsCompact();  
       	    	switch (type) { 
            	case 'b' : 
	    			if (range != null && range.length >= 2) {  
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
            				for (int x=xlow; x<=xhigh; x+=step[0]) {
            					if (range[0] <= pixels[x+y*dim1] && 
            					    pixels[x+y*dim1] <= range[1])
					    		 	((boolean[])outs)[pos] = true;
					    		pos++;
			    			}
			    	} else {
	    				for (int y=ylow; y<=yhigh; y+=step[1]) 
			    			for (int x=xlow; x<=xhigh; x+=step[0]) {
			    				if (pixels[x+y*dim1] > 0)
						    		 	((boolean[])outs)[pos] = true;
						    	pos++;
					    	}		
					}
	            	break;
            	case 's' : 
					if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
			    			for (int x=xlow; x<=xhigh; x+=step[0]) {
			    				if (range[0] <= pixels[x+y*dim1] && 
			    					pixels[x+y*dim1] <=range[1]) 
							 		((short[])outs)[pos] = 
								 		(short)pixels[x+y*dim1];
								pos++;
			    			}
			    	} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
				    		for (int x=xlow; x<=xhigh; x+=step[0]) 
								((short[])outs)[pos++] = 
								 (short)pixels[x+y*dim1];
					}
	            	break;
            	case 'i' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
				    		for (int x=xlow; x<=xhigh; x+=step[0]) {
				    			if (range[0] <= pixels[x+y*dim1] && 
				    			    pixels[x+y*dim1] <= range[1])
							 		((int[])outs)[pos] = pixels[x+y*dim1];
								pos++;
				    		}
					} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((int[])outs)[pos++] = pixels[x+y*dim1];
					}	
	            	break;
            	case 'f' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
   							for (int x=xlow; x<=xhigh; x+=step[0]) {
   								if (range[0] <= pixels[x+y*dim1] && 
   								    pixels[x+y*dim1] <= range[1])
							 		((float[])outs)[pos] = pixels[x+y*dim1];
								pos++;	
							}
				    } else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((float[])outs)[pos++] = pixels[x+y*dim1];
					}
				    break;
            	case 'd' : 
	    			if (range != null && range.length >= 2) { 
    	    			for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) {
								if (range[0] <= pixels[x+y*dim1] && 
								    pixels[x+y*dim1] <= range[1])
						 			((double[])outs)[pos] = pixels[x+y*dim1];
								pos++;
							}
					} else {
						for (int y=ylow; y<=yhigh; y+=step[1]) 
							for (int x=xlow; x<=xhigh; x+=step[0]) 
								((double[])outs)[pos++] = pixels[x+y*dim1];
					}
				    break;
	        	}	            	
            }    	
		}
	   
		// read calibration
		double[] res = xImageVolIO.readVoxSiz(path);
		
		// return 
		if (res == null) 
	        return new Object[] {
	        	new Integer(lx), 
	        	new Integer(ly), 
	        	new Integer(lz), 
	        	outs};
	    else
	        return new Object[] {
	        	new Integer(lx), 
	        	new Integer(ly), 
	        	new Integer(lz), 
	        	outs, 
	        	new Double(res[0]), 
	        	new Double(res[1]), 
	        	new Double(res[2])};
    }

    
    /** This method loads volumes from paths.
     *  List resp. wildfilters are interpreted.
     *  See readVolX0.
     */
    public static Object[] readVolX(String[] names) {
    	String[] files = null;
    	for (int i=0; i<names.length; i++) {
       		String[] nfiles = null;
    		if (names[i].indexOf('*') >= 0 || names[i].indexOf('?') >= 0)
    	    	nfiles = xList.listWildFiles(names[i]);
    	    else 
    	    	nfiles = xList.listFiles(names[i], new xImageFileFilter());
			// Names that match no files are skipped; files from later names are appended after
			// earlier ones, keeping the given order.
			if (nfiles != null && nfiles.length > 0) {
    			if (files == null) {
    				files = nfiles;
    				
    			} else {
        			String[] ofiles = files;
    				files = new String[ofiles.length+nfiles.length];
    				int pos = 0;
    				for (int j=0; j<ofiles.length; j++)
    					files[pos++] = ofiles[j];
    				for (int j=0; j<nfiles.length; j++)
    					files[pos++] = nfiles[j];
    			}
    		}
    	}
    	// If no name matched, files is still null when handed on.
    	return xImageVolIO.readVolX0(files);
    }
    
    /** This method loads volumes from path.
     *  List resp. wildfilters are interpreted.
     */
    public static Object[] readVolX(String name) {
       	String[] nfiles = null;
    	// A name containing '*' or '?' is treated as a wildcard pattern, otherwise as a directory
    	// of image files.
    	if (name.indexOf('*') >= 0 || name.indexOf('?') >= 0)
    	    nfiles = xList.listWildFiles(name);
    	else 
    	    nfiles = xList.listFiles(name, new xImageFileFilter());
    	return xImageVolIO.readVolX0(nfiles);
   }
    
}
