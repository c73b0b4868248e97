package xjava.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes .dmp images: a raw dump of one grey image.
 * Layout (big-endian): int width, int height, int bits per sample (16 short, 32 int, -32 float, -64 double), then the samples row by row.
 */
public class xDmpImages
{
	/** Returns { int[]{ width, height }, int[]{ bits, bands } } (bits 64 for double, 32 for int and float, 16 for short). */
	public static Object[] readImaSiz(String path)
	{
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			int w = in.readInt(), h = in.readInt(), code = in.readInt();
			in.close();
			// Only the header is read. Bits is |code|, so -64 gives 64, and bands is always 1.
			return new Object[]{ new int[]{ w, h }, new int[]{ Math.abs(code), 1 } };
		} catch (IOException e) { throw new IllegalArgumentException("cannot read " + path + ": " + e); }
	}

	/** Returns { float[] pixels, int[]{ width, height }, int[]{ bits, bands } }. */
	public static Object[] readImaF(String path)
	{
		// Every sample type is read as double first; the size and bits arrays are returned
		// unchanged.
		Object[] r = readImaD(path);
		double[] d = (double[])r[0];
		float[] f = new float[d.length];
		// Narrowing to float loses precision for double data and for int values above 2^24.
		for (int i = 0; i < d.length; i++) f[i] = (float)d[i];
		r[0] = f;
		return r;
	}

	/** Returns { double[] pixels, int[]{ width, height }, int[]{ bits, bands } }. */
	public static Object[] readImaD(String path)
	{
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			int w = in.readInt(), h = in.readInt(), code = in.readInt();
			double[] v = new double[w * h];
			for (int i = 0; i < v.length; i++)
				v[i] = (code == 16) ? in.readShort() : (code == 32) ? in.readInt() : (code == -32) ? in.readFloat() : in.readDouble();
			in.close();
			return new Object[]{ v, new int[]{ w, h }, new int[]{ Math.abs(code), 1 } };
		} catch (IOException e) { throw new IllegalArgumentException("cannot read " + path + ": " + e); }
	}

	public static void writeIma(String path, int[] v, int width, int height) { write(path, v, 32, width, height); }
	public static void writeIma(String path, short[] v, int width, int height) { write(path, v, 16, width, height); }
	public static void writeIma(String path, float[] v, int width, int height) { write(path, v, -32, width, height); }
	/**
	 * The overload fixes the code, so write's cast always matches the array type.
	 */
	public static void writeIma(String path, double[] v, int width, int height) { write(path, v, -64, width, height); }

	private static void write(String path, Object v, int code, int width, int height)
	{
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			out.writeInt(width); out.writeInt(height); out.writeInt(code);
			// v needs at least width * height elements; anything beyond them is not written.
			for (int i = 0; i < width * height; i++) {
				if (code == 16) out.writeShort(((short[])v)[i]);
				else if (code == 32) out.writeInt(((int[])v)[i]);
				else if (code == -32) out.writeFloat(((float[])v)[i]);
				else out.writeDouble(((double[])v)[i]);
			}
			out.close();
		} catch (IOException e) { throw new IllegalArgumentException("cannot write " + path + ": " + e); }
	}
}
