package xjava.cluster;

import java.io.PrintStream;
import java.util.List;

import de.lmu.ifi.dbs.elki.data.Cluster;
import de.lmu.ifi.dbs.elki.data.Clustering;
import de.lmu.ifi.dbs.elki.data.type.TypeUtil;
import de.lmu.ifi.dbs.elki.database.Database;
import de.lmu.ifi.dbs.elki.database.StaticArrayDatabase;
import de.lmu.ifi.dbs.elki.database.ids.DBIDIter;
import de.lmu.ifi.dbs.elki.database.ids.DBIDRange;
import de.lmu.ifi.dbs.elki.datasource.ArrayAdapterDatabaseConnection;
import de.lmu.ifi.dbs.elki.result.ResultUtil;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.ParameterException;
import de.lmu.ifi.dbs.elki.utilities.optionhandling.parameterization.SerializedParameterization;
import de.lmu.ifi.dbs.elki.workflow.AlgorithmStep;
import de.lmu.ifi.dbs.elki.workflow.OutputStep;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;

/**
 * Clustering by ELKI (http://elki.dbs.ifi.lmu.de/): params is an ELKI command line without data
 * input ("-algorithm ... [options] [-resulthandler ...]"); the vectors are handed to ELKI as its
 * database. Returns one cluster label (0..) per vector, as int[] or xBigArrInt (vectors in no
 * cluster get the label after the last cluster), or null when the ELKI library is not there or
 * the parameters are wrong. With doLog, the steps are printed to ps. ELKI holds the data as
 * double[][], so the big-array variants are limited to 2^31 vectors as well.
 */
public class xElkiClustering {

	public static PrintStream ps = System.out;

	public static Object clusterByElki(float[][] data, String params, boolean doLog) {
		return run(xClusterData.of(data, false), params, doLog, false);
	}

	public static Object clusterByElki(float[][] data, String params, boolean doLog,
			boolean transposed) {
		return run(xClusterData.of(data, transposed), params, doLog, false);
	}

	public static Object clusterByElki(xBigArrFloat2 data, String params, boolean doLog) {
		return run(xClusterData.of(data), params, doLog, true);
	}

	public static Object clusterByElki(xBigArrFloat[] data, String params, boolean doLog,
			boolean transposed) {
		return run(xClusterData.of(data), params, doLog, true);
	}

	private static Object run(xClusterData d, String params, boolean doLog, boolean big) {
		int[] lab;
		try {
			// Elki is only loaded here, so a missing ELKI jar is thrown as a LinkageError at this
			// call and caught just below.
			lab = Elki.cluster(d, params, doLog);
		} catch (LinkageError e) {
			ps.println("ELKI library not found: " + e);
			return null;
		}
		if (lab == null) return null;
		return big ? new xBigArrInt(lab) : lab;
	}

	// the calls into ELKI, apart so that a missing library shows as a LinkageError when used
	private static class Elki {

		static int[] cluster(xClusterData d, String params, boolean doLog) {
			// The command line is split at any run of whitespace, so tabs and double spaces
			// between options are allowed.
			SerializedParameterization config = new SerializedParameterization(params.trim().split("\\s+"));
			AlgorithmStep algorithms = config.tryInstantiate(AlgorithmStep.class);
			// The output step is only built when -resulthandler is given; otherwise no result
			// handler runs.
			OutputStep output = params.contains("-resulthandler") ? config.tryInstantiate(OutputStep.class) : null;
			if (config.hasErrors()) {
				for (ParameterException e : config.getErrors())
					ps.println("ELKI parameter error: " + e.getMessage());
				return null;
			}
			if (doLog && config.hasUnusedParameters())
				ps.println("ELKI parameters not used: " + config.getRemainingParameters());
			// ELKI takes double[][], so the vector count must fit an int.
			double[][] v = new double[(int) d.n][d.dim];
			for (int i = 0; i < v.length; i++)
				for (int c = 0; c < d.dim; c++)
					v[i][c] = d.get(i, c);
			if (doLog) ps.println("ELKI: clustering " + v.length + " vectors...");
			Database db = new StaticArrayDatabase(new ArrayAdapterDatabaseConnection(v), null);
			db.initialize();
			// The ids form one contiguous range, so getOffset gives back each vector's index in v.
			DBIDRange ids = (DBIDRange) db.getRelation(TypeUtil.NUMBER_VECTOR_FIELD).getDBIDs();
			// The thread name is saved here so it can be restored even when the algorithm throws.
			String thread = Thread.currentThread().getName();
			try {
				algorithms.runAlgorithms(db);
			} finally {
				// ELKI names the thread after the algorithm
				Thread.currentThread().setName(thread);
			}
			if (output != null) output.runResultHandlers(db.getHierarchy(), db);
			// Results that are not clusterings are ignored.
			List<Clustering<?>> cl = ResultUtil.filterResults(db.getHierarchy(), db, Clustering.class);
			if (cl.isEmpty()) {
				ps.println("ELKI: the algorithm gave no clustering");
				return null;
			}
			// With several clusterings, the last one in the hierarchy is used. Only the top level
			// counts; subclusters are not labelled apart.
			List<? extends Cluster<?>> top = cl.get(cl.size() - 1).getToplevelClusters();
			int[] lab = new int[v.length];
			// Vectors in no cluster keep label top.size(). For example, with 3 clusters they get
			// label 3.
			java.util.Arrays.fill(lab, top.size());
			for (int k = 0; k < top.size(); k++)
				for (DBIDIter it = top.get(k).getIDs().iter(); it.valid(); it.advance())
					lab[ids.getOffset(it)] = k;
			if (doLog) ps.println("ELKI: " + top.size() + " clusters");
			return lab;
		}
	}
}
