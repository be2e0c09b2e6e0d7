/*
 * Runs the miml SVM and smile_util Python modules in one shared Jython interpreter and checks
 * their results as text. The setup imports the modules once; each test then fits models or calls
 * the helpers on small hand-built arrays whose answers can be worked out by hand.
 */
package miml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.python.util.PythonInterpreter;

/** miml.classification.svm and miml.utils.smile_util, run by Jython as a user's script runs them. */
class SvmSmileTest {

    /**
     * Shared by all tests; names set by one exec stay bound for the next.
     */
    static PythonInterpreter py;

    @BeforeAll
    static void start() {
        py = new PythonInterpreter();
        py.exec("""
                import sys
                sys.dont_write_bytecode = True
                sys.path.append('stubs')
                import mipylib.numeric as np
                from miml.classification.svm import SVM
                from miml.utils import smile_util as su
                """);
    }

    /**
     * Results are compared as the interpreter prints them.
     */
    static String eval(String expr) {
        return py.eval(expr).toString();
    }

    @Test
    void twoClustersArePredictedAsZeroAndOne() {
        py.exec("""
                x = np.array([[0.0, 0.1], [0.2, 0.0], [0.1, 0.3], [3.0, 3.1], [3.2, 2.9], [2.9, 3.0]])
                m = SVM(sigma=0.5)
                m.fit(x, np.array([0, 0, 0, 1, 1, 1]))
                p = m.predict(np.array([[0.1, 0.1], [3.1, 3.0], [2.8, 3.2]]))
                """);
        // Each query point lies near one training cluster and takes that cluster's label.
        assertEquals("[0, 1, 1]", eval("list(p)"));
        // The kernel's text shows sigma to four decimals.
        assertEquals("GaussianKernel(0.5000)", eval("m.kernel"));
    }

    @Test
    void threeClassesUnderBothStrategies() {
        // Both strategies must give the same labels; the wrapped model's class shows which
        // strategy was built.
        py.exec("""
                x = np.array([[0.0, 0.1], [0.2, 0.0], [4.0, 4.1], [4.2, 3.9], [0.0, 4.0], [0.3, 4.2]])
                y = np.array([0, 0, 1, 1, 2, 2])
                t = np.array([[0.1, -0.1], [3.9, 4.0], [0.2, 3.8], [4.1, 4.2]])
                p = {}
                for s in ('one_vs_one', 'one_vs_rest'):
                    m = SVM(kernel='linear', C=100, tol=1e-4, strategy=s)
                    m.fit(x, y)
                    p[s] = list(m.predict(t)), type(m._model).__name__
                """);
        assertEquals("([0, 1, 2, 1], 'OneVersusOne')", eval("p['one_vs_one']"));
        assertEquals("([0, 1, 2, 1], 'OneVersusRest')", eval("p['one_vs_rest']"));
        // After the loop, m holds the last model built, the one_vs_rest one, which still uses the
        // linear kernel.
        assertEquals("LinearKernel()", eval("m.kernel"));
    }

    @Test
    void kernelsAndDistancesByName() {
        // Kernel names match regardless of case, and sigma defaults to 1.0.
        assertEquals("GaussianKernel(1.0000)", eval("su.get_kernel('Gaussian')"));
        assertEquals("GaussianKernel(2.0000)", eval("su.get_kernel('gaussian', sigma=2.0)"));
        assertEquals("HyperbolicTangentKernel", eval("type(su.get_kernel('hyperbolic')).__name__"));
        // An unknown kernel gives None, while an unknown distance falls back to Euclidean.
        assertEquals("None", eval("su.get_kernel('nosuch')"));
        assertEquals("ManhattanDistance", eval("type(su.get_distance('Manhattan')).__name__"));
        assertEquals("EuclideanDistance", eval("type(su.get_distance('nosuch')).__name__"));
        // The attributes are named by their indices, as strings.
        assertEquals("0,1,2", eval("','.join(a.name for a in su.numeric_attributes(3))"));
    }

    @Test
    void proximityInBothLayoutsAndPdist() {
        // Each step between the points is (3, 4). That gives Manhattan 7 per step and 14 end to
        // end, and Euclidean 5 and 10.
        py.exec("d = np.array([[0.0, 0.0], [3.0, 4.0], [6.0, 8.0]])");
        // lower half: row i holds i + 1 entries, the diagonal left NaN
        assertEquals("[[nan], [7.0, nan], [14.0, 7.0, nan]]",
                eval("[list(r) for r in su.proximity(d, 'manhattan')]"));
        // The full layout mirrors the lower half across the diagonal.
        assertEquals("[[nan, 5.0, 10.0], [5.0, nan, 5.0], [10.0, 5.0, nan]]",
                eval("[list(r) for r in su.proximity(d, 'euclidean', False)]"));
        // pdist puts 0.0 on the diagonal where proximity leaves NaN.
        assertEquals("[[0.0], [5.0, 0.0], [10.0, 5.0, 0.0]]",
                eval("[list(r) for r in su.pdist(d, True)]"));
    }
}
