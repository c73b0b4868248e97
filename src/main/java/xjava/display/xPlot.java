package xjava.display;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A line or scatter plot window; ImageJ's Plot draws each panel. The window shows a grid of
 * panels (frame.setNumXY, default 1 x 1); plotVals, plotFunct and plotShape draw into the
 * current panel (frame.setPosXY). plotVals shows the window at once; after plotFunct and
 * plotShape, frame.plotNow() shows the result. Given a file path, plotNow also writes the
 * window's content there (.eps as an EPS raster image, else the format of the extension).
 * <p>
 * Series: in plotVals, x[i][s] and y[i][s] are point i of series s (a single x array serves
 * every series); series s is drawn in cols[s] (a default colour where cols or cols[s] is null).
 * maxvalX and maxvalY are the maxima of the last plotVals call.
 * labPos: legend position, below 0 no legend, 1 top left, 2 top right, 3 bottom left,
 * 4 bottom right, else where it fits best.
 */
public class xPlot {

	/**
	 * Where writeEps reports a file it cannot write; errors are printed, never thrown.
	 */
	public static PrintStream ps = System.out;

	/** axis labels */
	public String unitX = "x", unitY = "y";
	/** legend text per series, or null */
	public String[] labels = null;
	/** x-axis captions at x = 0, 1, 2, ..., or null */
	public String[] caps = null;
	/**
	 * The default -1 means no legend is drawn.
	 */
	public int labPos = -1;
	public boolean doGrid = false;
	/** points as bullets instead of connected lines */
	public boolean plotBullets = false;
	/**
	 * Series s takes cols[s % cols.length], so a short array is reused cyclically; a null entry
	 * falls back to DEFCOLS.
	 */
	public Color[] cols = null;
	/**
	 * Both stay at -Double.MAX_VALUE when the last plotVals call had no points.
	 */
	public double maxvalX, maxvalY;
	public xPlotFrame frame;

	/**
	 * Used cyclically, so series 10 gets red again.
	 */
	private static final Color[] DEFCOLS = { Color.red, Color.blue, Color.green, Color.magenta, Color.cyan,
			Color.orange, Color.pink, Color.black, Color.yellow, Color.gray };

	public xPlot(String title) {
		this(title, "", 600, 450);
	}

	/** filePath: where plotNow writes the plot ("" for nowhere); w, h: window size */
	public xPlot(String title, String filePath, int w, int h) {
		frame = new xPlotFrame(title, filePath, w, h);
	}

	public void plotVals(double[] x, double[] y) {
		// Each value becomes a row holding one series; when x and y differ in length, only the
		// shorter length is drawn.
		double[][] xx = new double[x.length][1], yy = new double[y.length][1];
		for (int i=0; i<x.length; i++)
			xx[i][0] = x[i];
		for (int i=0; i<y.length; i++)
			yy[i][0] = y[i];
		plotVals(xx, yy);
	}

	public void plotVals(double[] x, double[][] ys) {
		// The series count comes from ys[0], and every row repeats x[i] once per series; an empty
		// ys gives no series.
		double[][] xx = new double[x.length][ys.length > 0 ? ys[0].length : 0];
		for (int i=0; i<x.length; i++)
			java.util.Arrays.fill(xx[i], x[i]);
		plotVals(xx, ys);
	}

	public void plotVals(double[][] x, double[][] y) {
		Plot p = frame.panel();
		// n is the shorter of the two lengths, and the series count is read from y[0], so every
		// row of x and y needs at least that many columns.
		int n = Math.min(x.length, y.length), ns = n > 0 ? y[0].length : 0;
		// Reset here so the maxima cover this call only.
		maxvalX = maxvalY = -Double.MAX_VALUE;
		for (int s=0; s<ns; s++) {
			double[] xs = new double[n], ys = new double[n];
			for (int i=0; i<n; i++) {
				xs[i] = x[i][s];
				ys[i] = y[i][s];
				maxvalX = Math.max(maxvalX, xs[i]);
				maxvalY = Math.max(maxvalY, ys[i]);
			}
			p.setColor(cols != null && cols[s % cols.length] != null ? cols[s % cols.length] : DEFCOLS[s % DEFCOLS.length]);
			p.setLineWidth(frame.thick);
			p.addPoints(xs, ys, plotBullets ? Plot.CIRCLE : Plot.LINE);
		}
		if (labels != null && labPos >= 0) {
			// labPos 1 to 4 picks a corner; 0 and anything from 5 up index AUTO_POSITION.
			int[] pos = { Plot.AUTO_POSITION, Plot.TOP_LEFT, Plot.TOP_RIGHT, Plot.BOTTOM_LEFT, Plot.BOTTOM_RIGHT };
			p.setLegend(String.join("\n", labels), pos[labPos < pos.length ? labPos : 0]);
		}
		// Every plotVals call shows or refreshes the window at once.
		frame.plotNow();
	}

	/** a polyline in the frame's colour and thickness */
	public void plotFunct(double[] x, double[] y) {
		Plot p = frame.panel();
		p.setColor(frame.color);
		p.setLineWidth(frame.thick);
		p.addPoints(x, y, Plot.LINE);
	}

	/** a filled triangle with the corners pts[k] = {x, y} */
	public void plotShape(double[][] pts, Color c) {
		Plot p = frame.panel();
		p.setColor(c);
		p.setLineWidth(frame.thick);
		// filled as a fan of lines from the third corner to the side between the other two
		for (int k=0; k<=32; k++) {
			// t steps by 1/32 from 0 to 1, giving 33 lines whose ends land exactly on corners 0
			// and 1.
			double t = k / 32.0;
			p.drawLine(pts[2][0], pts[2][1], pts[0][0] + t * (pts[1][0] - pts[0][0]), pts[0][1] + t * (pts[1][1] - pts[0][1]));
		}
		// The fan lines only end on the side between corners 0 and 1, so that side is drawn once
		// more as a solid edge.
		p.drawLine(pts[0][0], pts[0][1], pts[1][0], pts[1][1]);
	}

	/** the window: a grid of panels */
	public class xPlotFrame {

		/** end the program when the window is closed */
		public boolean exitOnClose = false;

		private String title, filePath;
		/**
		 * x = y = -1 means no location was set, and plotNow then leaves the placement to ImageJ.
		 * px and py must stay below nx and ny.
		 */
		private int w, h, x = -1, y = -1, nx = 1, ny = 1, px = 0, py = 0, thick = 1;
		private Color color = Color.black;
		/**
		 * Indexed [py][px], that is [row][column].
		 */
		private Plot[][] panels = new Plot[1][1];
		private ImagePlus imp;

		xPlotFrame(String title, String filePath, int w, int h) {
			this.title = title;
			this.filePath = filePath;
			this.w = w;
			this.h = h;
		}

		public void setSize(int w, int h) {
			this.w = w;
			this.h = h;
			// A window that is already shown is redrawn at the new size; otherwise the size takes
			// effect at the first plotNow.
			if (imp != null) plotNow();
		}

		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
			// Before the window exists, the location is only stored, and plotNow applies it when
			// it opens the window.
			if (imp != null && imp.getWindow() != null) imp.getWindow().setLocation(x, y);
		}

		/** line width of what is drawn next */
		public void setThick(int thick) {
			this.thick = thick;
		}

		/** colour of what plotFunct draws next */
		public void setColor(Color color) {
			this.color = color;
		}

		/** nx panels side by side, ny panels on top of each other; the panels drawn so far are dropped */
		public void setNumXY(int nx, int ny) {
			this.nx = nx;
			this.ny = ny;
			// px and py are not reset, so they must already fit the new grid, or panel() throws
			// ArrayIndexOutOfBoundsException.
			panels = new Plot[ny][nx];
		}

		/** the panel drawn into next */
		public void setPosXY(int px, int py) {
			this.px = px;
			this.py = py;
		}

		/** enlarges the window by left + right, top + bottom pixels; it grows left and up by left, top */
		public void stretch(int left, int right, int top, int bottom) {
			// No redraw happens here; the new size applies at the next plotNow.
			w += left + right;
			h += top + bottom;
			shift(-left, -top);
		}

		/** moves the window by dx, dy */
		public void shift(int dx, int dy) {
			if (imp != null && imp.getWindow() != null) {
				// The window's actual position is read, so a window the user has moved is shifted
				// from where it now is.
				x = imp.getWindow().getX();
				y = imp.getWindow().getY();
			}
			// An unset position (-1) counts as 0, e.g. an unset x with dx = 10 gives 10.
			setLocation(Math.max(0, x) + dx, Math.max(0, y) + dy);
		}

		// the current panel
		Plot panel() {
			if (panels[py][px] == null) panels[py][px] = new Plot(title, unitX, unitY);
			return panels[py][px];
		}

		/** draws the panels into the window, shows it and writes it to the file path if given */
		public void plotNow() {
			// Integer division, so the image can be narrower than w, e.g. w = 600 and nx = 7 give
			// pw = 85 and a width of 595.
			int pw = w / nx, ph = h / ny;
			ColorProcessor cp = new ColorProcessor(pw * nx, ph * ny);
			cp.setColor(Color.white);
			cp.fill();
			String xl = unitX;
			// The captions replace the x label as a braced, comma-separated list, the form Plot
			// takes as captions at x = 0, 1, 2, ...
			if (caps != null) xl = "{" + String.join(",", caps) + "}";
			for (int j=0; j<ny; j++)
				for (int i=0; i<nx; i++) {
					Plot p = panels[j][i];
					// A panel that was never drawn into stays white.
					if (p == null) continue;
					p.setXYLabels(xl, unitY);
					int f = Plot.getDefaultFlags();
					// The grid bits are set or cleared against the default flags on every redraw,
					// so doGrid can be switched between calls.
					p.setFormatFlags(doGrid ? f | Plot.X_GRID | Plot.Y_GRID : f & ~(Plot.X_GRID | Plot.Y_GRID));
					p.setSize(pw, ph);
					p.setLimitsToFit(false);
					p.updateImage();
					// Converted to RGB so that it can be inserted into the colour image at column
					// i, row j.
					cp.insert(p.getProcessor().convertToRGB(), i * pw, j * ph);
				}
			// A closed window has no ImageWindow, so a new one is opened; otherwise the image of
			// the open window is replaced.
			if (imp == null || imp.getWindow() == null) {
				imp = new ImagePlus(title, cp);
				imp.show();
				ImageWindow win = imp.getWindow();
				if (win != null) {
					if (x >= 0) win.setLocation(x, y);
					win.addWindowListener(new WindowAdapter() {
						public void windowClosed(WindowEvent e) {
							// exitOnClose is read at closing time, so it can be set after the
							// window has opened.
							if (exitOnClose) System.exit(0);
						}
					});
				}
			} else
				imp.setProcessor(cp);
			// The file is overwritten on every plotNow call.
			if (filePath != null && filePath.length() > 0) {
				if (filePath.toLowerCase().endsWith(".eps")) writeEps(cp, filePath);
				else IJ.saveAs(new ImagePlus(title, cp), filePath.substring(filePath.lastIndexOf('.') + 1), filePath);
			}
		}

		// the image as an RGB raster in encapsulated PostScript
		private void writeEps(ColorProcessor cp, String path) {
			int iw = cp.getWidth(), ih = cp.getHeight();
			try (PrintStream out = new PrintStream(new FileOutputStream(path))) {
				out.println("%!PS-Adobe-3.0 EPSF-3.0");
				// One point per pixel; e.g. a 600 x 450 image gives "0 0 600 450".
				out.println("%%BoundingBox: 0 0 " + iw + " " + ih);
				// One row buffer of 3 bytes per pixel, e.g. 1800 for a width of 600.
				out.println("/picstr " + (3 * iw) + " string def");
				out.println(iw + " " + ih + " scale");
				// The negative height in the matrix puts the first data row at the top of the
				// page, since PostScript's y axis points up.
				out.println(iw + " " + ih + " 8 [" + iw + " 0 0 -" + ih + " 0 " + ih + "]");
				out.println("{currentfile picstr readhexstring pop} false 3 colorimage");
				StringBuilder sb = new StringBuilder();
				for (int j=0; j<ih; j++) {
					sb.setLength(0);
					for (int i=0; i<iw; i++)
						sb.append(String.format("%06x", cp.get(i, j) & 0xffffff));
					out.println(sb);
				}
				out.println("showpage");
				out.println("%%EOF");
			} catch (IOException e) {
				ps.println("xPlot: cannot write " + path + ": " + e.getMessage());
			}
		}
	}
}
