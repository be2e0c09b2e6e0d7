package org.meteothink.miml.util;

import smile.math.distance.Distance;

/**
 * Smile helpers for the miml Python modules.
 */
public class SmileUtil {

    /**
     * Returns the pairwise distance matrix of the rows of a data set.
     *
     * @param data the data set, one sample a row
     * @param distance the distance function
     * @param half if true, only the lower half of the matrix is allocated: row i holds i + 1
     * entries, the last one the diagonal
     * @return the distance matrix
     */
    public static <T> double[][] proximity(T[] data, Distance<T> distance, boolean half) {
        int n = data.length;
        double[][] d = new double[n][];
        for (int i = 0; i < n; i++) {
            d[i] = new double[half ? i + 1 : n];
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                d[i][j] = distance.d(data[i], data[j]);
                if (!half) {
                    d[j][i] = d[i][j];
                }
            }
        }
        return d;
    }
}
