package xjava.cluster;

/**
 * K-means parallel on xBigArrFloat2 data: xnKmeans under the name xCluster_Image calls it by.
 */
public class xKmeansFB extends xnKmeans {
}
