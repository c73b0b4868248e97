import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.plugin.filter.PlugInFilter;
import java.awt.Color;
import java.awt.event.ActionListener;
import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xCluster_Image implements PlugInFilter, DialogListener, ActionListener {

	private static int numClust = 2;
	private static int clustInfoIndex = 0;
	private static String caps = "";
	private static String plotFilPath = "";
	private static boolean processStack = false;
	private static boolean do3D = false;
	private int stackSize = 1;
	private int stackID = 0;
	private int[] mxyz = null;
	private int anzChosen = 0;
	private String infoStr = "";
	private ImagePlus ima0 = null;
	private String title = "";

	/**
	 * returns the lower case name; if open images already start with this
	 * name, a running number is appended
	 */
	private static String checkForImageName(String name) {
		// The returned name is lower case; with no open title starting with it, it is returned
		// bare.
		String lowerName = name.toLowerCase();
		int[] idList = WindowManager.getIDList();
		int count = 0;
		for( int i=0; i<idList.length; i++ ) {
			String other = WindowManager.getImage(idList[i]).getTitle().toLowerCase();
			// Only titles that start with the name count. A numeric rest raises count to at least
			// that number, and each match adds one, so the appended number exceeds every numeric
			// suffix seen. With only "img" open the result is "img 1".
			if( other.indexOf(lowerName) == 0 ) {
				String suffix = other.substring(lowerName.length());
				if( suffix.length() > 0 ) {
					try {
						// A suffix with a leading blank, as in "img 3", fails to parse, so that
						// title only adds one.
						int num = Integer.parseInt(suffix);
						count = num > count ? num : count;
					} catch (Exception e) {}
				}
				count++;
			}
		}
		if( count <= 0 )
			return lowerName;
		return lowerName+" "+count;
	}

	public void plots( String[] CAPS, float[][] means, float[][] stds, String choice,
			int[] colors, String[] captions ) {
		// The local copy is capped at the number of mean rows, so the loops below stay within
		// means, colors and CAPS.
		int numClust = xCluster_Image.numClust;
		if( means.length < numClust )
			numClust = means.length;

		xPlot plot = new xPlot("clustered image "+choice+", "+title, plotFilPath, 1024, 1024 );
		plot.caps = captions;

		// Above 5, each cluster gets its own row of panels.
		if( clustInfoIndex > 5 ) {
	        plot.frame.setNumXY(1,numClust);
		}
		plot.unitX = "image";
		if( caps.trim().length() == 0 )
			plot.unitX = plot.unitX + " No.";
		plot.unitY = "Value";

		Color[] colo = new Color[ colors.length ];
		for( int i=0; i<colors.length; i++ )
			colo[i] = new Color(colors[i]);
		plot.cols = colo;

		Object[] xy = graphFunct(means,clustInfoIndex >= 4);
		double[] xx = (double[])xy[0];
		double[][] yy = (double[][])xy[1];

		// Default labels are "c0", "c1", ... with one per cluster.
		if( CAPS == null ) {
			CAPS = new String[numClust];
			for( int i=0; i<numClust; i++)
				CAPS[i] = "c"+i;
		}
		plot.labels = CAPS;

		plot.labPos = 2;
		plot.doGrid = true;

		double[] avV = null;
		if( clustInfoIndex > 5 ) {
			avV = new double[ numClust ];
			for( int cn=0; cn<numClust; cn++ ) {
				double[] yyC = new double[ yy.length ];
				for( int j=0; j<yy.length; j++ )
					yyC[j] = yy[j][cn];

				plot.cols = new Color[]{ new Color( colors[cn] ) };
				plot.labels = new String[]{ CAPS[cn] };
				plot.frame.setPosXY( 0, cn );
				plot.plotVals( xx, yyC );
				// Each panel's y maximum is kept because the error-bar pass below must restore it
				// when it returns to that panel.
				avV[cn] = plot.maxvalY;
			}
		}
		else
			plot.plotVals( xx, yy );
		
		// Only these four odd indices add mean ± std bars.
		if( clustInfoIndex == 3 || clustInfoIndex == 5
				|| clustInfoIndex == 7 || clustInfoIndex == 9 ) {
			for( int i=0; i<numClust; i++ ) {

				if( clustInfoIndex > 5 ) {
					plot.frame.setPosXY( 0, i );
					plot.maxvalY = avV[i];
				}
				
				// anzChosen is the x range, so every means[i] and stds[i] row must hold at least
				// anzChosen values.
				for( int j=0; j<anzChosen; j++ ) {
					// Clusters sharing one panel are spread by 0.01 around the middle so bars do
					// not overlap. With 4 clusters the shifts are -0.02, -0.01, 0 and 0.01.
					double hiloShift = (i-numClust/2)*0.01;
					if( clustInfoIndex > 5 )
						hiloShift = 0;
					double[] X = new double[ 3 ];
					double[] Y = new double[ 3 ];
					
					X[2] = X[1] = X[0] = j+hiloShift;
					Y[0] = means[i][j]-stds[i][j];
					Y[1] = means[i][j];
					Y[2] = means[i][j]+stds[i][j];
					plot.frame.setThick( 2 );
					plot.frame.setColor( colo[i] );
					plot.plotFunct( X, Y );
					double[][] tri = new double[3][2];
					// The base is 2% of the x range wide at mean-std, with the tip raised by 2% of
					// the y range, so the triangle points inward.
					tri[0][0] = j-plot.maxvalX/100+hiloShift;
					tri[1][0] = j+plot.maxvalX/100+hiloShift;
					tri[2][0] = j+hiloShift;
					tri[2][1] = tri[1][1] = tri[0][1] = means[i][j]-stds[i][j];
					tri[2][1] += plot.maxvalY/50;
					plot.frame.setColor( colo[i] );
					plot.plotShape( tri, colo[i] );
					
					tri[0][0] = j-plot.maxvalX/100+hiloShift;
                	tri[1][0] = j+plot.maxvalX/100+hiloShift;
                	tri[2][0] = j+hiloShift;
					// The upper mark mirrors the lower one, with its tip pointing down from
					// mean+std.
					tri[2][1] = tri[1][1] = tri[0][1] = means[i][j]+stds[i][j];
					tri[2][1] -= plot.maxvalY/50;
					plot.frame.setColor( colo[i] );
					plot.plotShape( tri, colo[i] );
				}
			}
		}
		
		if( clustInfoIndex > 5 && plotFilPath.length() == 0 ) {
			plot.frame.stretch( 0, 5, 0, 0 );
			plot.frame.shift(-30, 5);
		}

		plot.frame.exitOnClose = false;
		plot.frame.plotNow();
	}

	public String[] infoStr(boolean stackOneInput, long[] numD,
			double[] ratSurfProcess, float[][] means, float[][]stds, String[] captions,
			float[] weights,
			int CLUS_INFO_INDEX_ACTUAL, double[] minDiffTot, int[] minDiffTotPntr,
			double[] minDiffMax, int[] minDiffMaxPntr, int[] minDiffMaxPntrImg,
			String methStr, String[] prefixLabels, String[] imageLabels, int[] colors, int precision, boolean showShort ) {

		//find out the maximum numbers and the maximum length of the different strings
		double[] ratSurfProcess2 = new double[ ratSurfProcess.length ];
		// Scaling is done on a copy, so the caller's fractions are not turned into percent.
		System.arraycopy( ratSurfProcess, 0, ratSurfProcess2, 0, ratSurfProcess.length );
		ratSurfProcess = ratSurfProcess2;
		for( int i=0; i<ratSurfProcess.length; i++ )
			ratSurfProcess[i] *= 100;
		
		// The maxima start at 1, so every width below is at least 2.
		long Dmax = 1;
		double ratMax = 1;
		double minDiffTot_max = 1;
		int minDiffTotPntr_max = 1;
		double minDiffMax_max = 1;
		int minDiffMaxPntr_max = 1;
		int minDiffMaxPntrImg_max = 1;
		double meanMax = 1;
		double stdMax = 1;
		
		// All per-cluster arrays, colors and prefixLabels are indexed by numD's length and must be
		// at least that long.
		for( int i=0; i<numD.length;i++ ) {
			Dmax = numD[i] > Dmax ? numD[i] : Dmax;
			ratMax = ratSurfProcess[i] > ratMax ? ratSurfProcess[i] : ratMax;
			minDiffTot_max = minDiffTot[i] > minDiffTot_max ? minDiffTot[i] : minDiffTot_max;
			minDiffTotPntr_max = minDiffTotPntr[i] > minDiffTotPntr_max ? minDiffTotPntr[i] : minDiffTotPntr_max;
			minDiffMax_max = minDiffMax[i] > minDiffMax_max ? minDiffMax[i] : minDiffMax_max;
			minDiffMaxPntr_max = minDiffMaxPntr[i] > minDiffMaxPntr_max ? minDiffMaxPntr[i] : minDiffMaxPntr_max;
			minDiffMaxPntrImg_max = minDiffMaxPntrImg[i] > minDiffMaxPntrImg_max ? minDiffMaxPntrImg[i] : minDiffMaxPntrImg_max;

			for( int j=0; j<means[i].length; j++ ) {					
				meanMax = Math.abs( means[i][j] ) > meanMax ? Math.abs( means[i][j] ) : meanMax;
				stdMax = Math.abs( stds[i][j] ) > stdMax ? Math.abs( stds[i][j] ) : stdMax;
			}
		}

		//format the different strings to avoid string shifts
		int lengCAPS = 1 + (int) Math.ceil( Math.log(numD.length+0.0001) / Math.log(10) );
		int lengPrefix = 0;
		if( prefixLabels != null )
			for( int i=0; i<prefixLabels.length; i++ )
				lengPrefix = prefixLabels[i].length() > lengPrefix ? prefixLabels[i].length() : lengPrefix;
		int lengNUM = 1 + (int) Math.ceil( Math.log(Dmax+0.0001) / Math.log(10) );
		int lengRAT = 1 + (int) Math.ceil( Math.log(ratMax+0.0001) / Math.log(10) );		
		int lengMIN = 1 + (int) Math.ceil( Math.log(minDiffTot_max+0.0001) / Math.log(10) );		
		int lengNR = 1 + (int) Math.ceil( Math.log(minDiffTotPntr_max+0.0001) / Math.log(10) );		
		int lengMIN2 = 1 + (int) Math.ceil( Math.log(minDiffMax_max+0.0001) / Math.log(10) );		
		int lengNR2 = 1 + (int) Math.ceil( Math.log(minDiffMaxPntr_max+0.0001) / Math.log(10) );		
		int lengNR3 = 1 + (int) Math.ceil( Math.log(minDiffMaxPntrImg_max+0.0001) / Math.log(10) );		
		int lengMEANS = 1 + (int) Math.ceil( Math.log(meanMax+0.0001) / Math.log(10) );
		int lengSTDS = 1 + (int) Math.ceil( Math.log(stdMax+0.0001) / Math.log(10) );

		//collect the non-empty image names
		int cntNN = 0;
		// Only non-empty captions go into CAPS, in their original order. weights and imageLabels
		// are indexed by that position.
		for( int i=0; i<captions.length; i++ )
			if( captions[i].length() > 0 )
				cntNN++;
		String[] CAPS = new String[cntNN];
		int cntNNcnt = 0;
		for( int i=0; i<captions.length; i++ )
			if( captions[i].length() > 0 )
				CAPS[cntNNcnt++] = captions[i];
		
		//cut the complete paths to obtain short file names only
		for( int i=0; i<captions.length; i++ ) {
			captions[i] = captions[i].replace('\\', '/');
			if( captions[i].indexOf('/') >= 0 )
				captions[i] = captions[i].substring( captions[i].lastIndexOf('/')+1 );
		}
		
		
		//general image data
		String title = WindowManager.getCurrentImage().getTitle();
		String ITINFO = "";
		String infoMean = "";
				
		//header for stack data (image number, label, weight etc.)
		String BEGIN = "";
		if( showShort == false ) {
			BEGIN = "Clustering by "+methStr+"\n\n";
			// For a stack processed slice by slice, the image list is printed only with stackID 1.
			if( !processStack || do3D || stackID == 1 ) {
				if( !stackOneInput ) BEGIN += "Single images:\n";
				else if( do3D ) BEGIN += "Image volumes:\n";
				else BEGIN += "Image stacks:\n";
				
				// This sets the zero-pad width of the image number, so 10 images give "%02d".
				int mitte = (int) Math.ceil( Math.log(CAPS.length+0.0001) / Math.log(10) );
				if( imageLabels != null )
					for( int i=0; i<CAPS.length; i++)
						BEGIN += xFormat.sprintf("%0"+mitte+"d - %s - %s, weight %f\n", new xParam().put(i).put(imageLabels[i]).put(CAPS[i]).put(weights[i]));
				else
					for( int i=0; i<CAPS.length; i++)
						BEGIN += xFormat.sprintf("%0"+mitte+"d - %s, weight %f\n", new xParam().put(i).put(CAPS[i]).put(weights[i]));
		
				BEGIN += "\n";
			}
			BEGIN += "Main data for clustering: ";
			if( stackSize != 1 && !do3D ) {
				// A depth of 1 takes the label of ima0's current slice; otherwise it takes the
				// slice at stackID.
				if( mxyz[2] == 1 )
					BEGIN += WindowManager.getCurrentImage().getStack().getSliceLabel(ima0.getCurrentSlice())+"\n\n";
				else
					BEGIN += WindowManager.getCurrentImage().getStack().getSliceLabel(stackID)+"\n\n";
			}
			else
				BEGIN += title+"\n\n";
				
			String FORMAT0 = "No.%"+lengCAPS+"d";
			if( prefixLabels != null )
				FORMAT0 += " %"+lengPrefix+"s:";
			FORMAT0 += "    mean (std):";
			String FORMAT = "    # pixels:%"+lengNUM+"d";
			String FORMAT2 = "    ratSurfProc:%"+(lengRAT+1+precision)+"."+precision+"f";
			String FORMAT2b = "    minDiffTot:%"+(lengMIN+1+precision)+"."+precision+"f (@clust%"+lengNR+"d)";
			String FORMAT2b2 = "    minDiffMax:%"+(lengMIN2+1+precision)+"."+precision+"f (@clust%"+lengNR2+"d, @ima%"+lengNR3+"d)";
			String FORMAT3 = "%"+(lengMEANS+1+precision)+"."+precision+"f (%"+(lengSTDS+1+precision)+"."+precision+"f)  ";
			// A negative precision switches to a fixed width of 9 with 8 - digits decimals, so 3
			// integer digits give "%9.5f".
			if( precision < 0 ) {
				FORMAT2 = "    ratSurfProc:%9."+(8-lengRAT)+"f";
				FORMAT2b = "    minDiffTot:%9."+(8-lengMIN)+"f (@clust%"+lengNR+"d)";
				FORMAT2b2 = "    minDiffMax:%9."+(8-lengMIN2)+"f (@clust%"+lengNR2+"d, @ima%"+lengNR3+"d)";
				FORMAT3 = "%9."+(8-lengMEANS)+"f (%9."+(8-lengSTDS)+"f)  ";
			}
	
			// cntNNcnt is reused here as the width of the row prefix, so the column header lines
			// up with the rows.
			if( prefixLabels == null )
				cntNNcnt = xFormat.sprintf(FORMAT0, new xParam().put(0)).length();
			else
				cntNNcnt = xFormat.sprintf(FORMAT0, new xParam().put(0).put(" ")).length();
			// The column width is measured from the first cell, so means[0] must not be empty.
			int len3 = xFormat.sprintf(FORMAT3, new xParam().put(means[0][0]).put(stds[0][0])).length();
			infoMean = "                                                        ".substring(0,cntNNcnt);
			if( imageLabels != null ) {
				// j counts only non-empty captions, which matches imageLabels to CAPS. Empty
				// captions leave blank columns.
				for( int j=0,i=0; i<captions.length; i++ )
					if( j<imageLabels.length && captions[i].length() > 0 )
						infoMean += " "+(imageLabels[j++]+"                                ").substring(0,len3-1);
					else
						infoMean += " "+"                                ".substring(0,len3-1);
			}
			else
				for( int i=0; i<captions.length; i++)
					infoMean += " "+(captions[i]+"                                ").substring(0,len3-1);
			
			infoMean += "\n";
			BEGIN += infoMean;

			//information across stacked images (mean +- std)
			for( int i=0; i<numD.length; i++ ) {
				if( prefixLabels != null )
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(i).put(prefixLabels[i]));
				else
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(i));
				
				String tmpInfo = "";
				for( int j=0; j<means[i].length; j++ )
					tmpInfo += xFormat.sprintf(FORMAT3, new xParam().put(means[i][j]).put(stds[i][j]));
				ITINFO += tmpInfo;
	
				ITINFO += xFormat.sprintf(FORMAT, new xParam().put(numD[i]));
				if( ratSurfProcess[i] != Float.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2, new xParam().put(ratSurfProcess[i]));
				else
					ITINFO += "    ratSurfProc: NaN";
					
				// Double.MAX_VALUE marks a missing value and is printed as NaN.
				if( minDiffTot[i] != Double.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2b, new xParam().put(minDiffTot[i]).put(minDiffTotPntr[i]));
				else
					ITINFO += "    minDiffTot: NaN (@clust 0)";
				if( minDiffMax[i] != Double.MAX_VALUE )
					ITINFO += xFormat.sprintf(FORMAT2b2, new xParam().put(minDiffMax[i]).put(minDiffMaxPntr[i]).put(minDiffMaxPntrImg[i]));
				else
					ITINFO += "    minDiffMax: NaN (@clust 0)";
				Color col=new Color(colors[i]);
				ITINFO += xFormat.sprintf("    color:%4d,%4d,%4d\n", new xParam().put(col.getRed()).put(col.getGreen()).put(col.getBlue()));
			}
			BEGIN += ITINFO;
		}
		else {
			// In short form, rows are labelled by pixel count, zero-padded to the width of the
			// largest count.
			String FORMAT0 = "pix%0"+(lengNUM-1)+"d";
			if( prefixLabels != null )
				FORMAT0 = "%"+lengPrefix+"s";
			String FORMAT3 = "%"+(lengMEANS+1+precision)+"."+precision+"f  ";
			if( precision < 0 )
				FORMAT3 = "%9."+(8-lengMEANS)+"f  ";
			int lenCompIndex;
			if( prefixLabels == null )
				lenCompIndex = xFormat.sprintf(FORMAT0, new xParam().put(Dmax)).length();
			else
				lenCompIndex = xFormat.sprintf(FORMAT0, new xParam().put(" ")).length();
			int len3 = xFormat.sprintf(FORMAT3, new xParam().put(means[0][0])).length();
			infoMean = "#                                                        ".substring(0,lenCompIndex+1);
			if( imageLabels != null ) {
				for( int j=0,i=0; i<captions.length; i++ )
					if( j<imageLabels.length && captions[i].length() > 0 )
						infoMean += " "+(imageLabels[j++]+"                                ").substring(0,len3-1);
					else
						infoMean += " "+"                                ".substring(0,len3-1);
			}
			else
				for( int i=0; i<captions.length; i++)
					infoMean += " "+(captions[i]+"                                ").substring(0,len3-1);

			// a second header line with runs of blanks reduced to single blanks
			String infoMeanShort = infoMean;
			// Each pass removes one blank from the first double blank, until single blanks remain.
			while( infoMeanShort.indexOf("  ") >= 0 )
				infoMeanShort = infoMeanShort.substring(0,infoMeanShort.indexOf("  "))+infoMeanShort.substring(infoMeanShort.indexOf("  ")+1);
			
			// The collapsed header comes first, followed by the column-aligned one.
			BEGIN = infoMeanShort+"\n"+infoMean+"\n";
			
			//information across stacked images (mean +- std)
			for( int i=0; i<numD.length; i++ ) {
				if( prefixLabels != null )
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(prefixLabels[i]));
				else
					ITINFO += xFormat.sprintf(FORMAT0, new xParam().put(numD[i]));
				
				for( int j=0; j<means[i].length; j++ )
					ITINFO += xFormat.sprintf(FORMAT3, new xParam().put(means[i][j]));
			
				ITINFO += "\n";
			}
			BEGIN += ITINFO;
		}
		
		// The title is that of the current image, not the field set on this object.
		return new String[] { title, BEGIN };
	}
}
