package org.meteothink.miml.nd4j;

import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.util.FeatureUtil;

/**
 * Conversions between the Java arrays of the miml Python modules and ND4J arrays.
 */
public class Nd4jUtil {

    /**
     * @param a a matrix, one sample a row
     * @return the matrix as an NDArray
     */
    public static INDArray toNDArray(double[][] a) {
        return Nd4j.create(a);
    }

    /**
     * @param labels class labels in [0, n)
     * @param n number of classes
     * @return one row a label, 1 in the label's column and 0 elsewhere
     */
    public static INDArray toNDMatrix(double[] labels, int n) {
        int[] idx = new int[labels.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = (int) labels[i];
        }
        return FeatureUtil.toOutcomeMatrix(idx, n);
    }

    /**
     * @param a a matrix
     * @return its values, one Java array a row
     */
    public static double[][] toArray(INDArray a) {
        return a.toDoubleMatrix();
    }
}
