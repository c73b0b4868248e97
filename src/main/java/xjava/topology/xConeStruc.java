package xjava.topology;

/**
 * <p>Description: one branch of a skeleton as a chain of cones: the points (x, y, z in units of
 * the voxel size); cone k joins point k and k + 1.</p>
 */
public class xConeStruc {
	/**
	 * Row k holds {x, y, z} of point k; n points make n - 1 cones.
	 */
	public float[][] pts;
}
