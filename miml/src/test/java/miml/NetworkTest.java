/*
 * Runs the miml deep-learning Python modules through one shared Jython interpreter and checks what
 * they return. A one-time setup imports the modules, defines a small six-row data set of two
 * well-separated classes and a factory for a seeded one-layer network. Each test runs Python in
 * that same namespace and compares results as text. Later tests rebind names such as n and e, so a
 * test may only read names it set itself or names the setup set.
 */
package miml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.python.util.PythonInterpreter;

/** miml.deep_learning: Network, network_util, loss_function, datasets_, run by Jython. */
class NetworkTest {

    /**
     * Shared by every test: names bound by one exec stay visible to later ones.
     */
    static PythonInterpreter py;

    @BeforeAll
    static void start() {
        py = new PythonInterpreter();
        // The 'stubs' path is relative to the working directory, so the tests must run from the
        // module root. net() fixes seed 1 and Adam at rate 0.1, so training is repeatable; its
        // keywords go straight to Network.
        py.exec("""
                import sys
                sys.dont_write_bytecode = True
                sys.path.append('stubs')
                import mipylib.numeric as np
                from miml.deep_learning.network import Network
                from miml.deep_learning.layer import OutputLayer
                from miml.deep_learning.loss_function import LossFunction
                from miml.deep_learning import network_util as nu
                from org.nd4j.linalg.activations import Activation
                x = np.array([[0.0, 0.1], [0.2, 0.0], [0.1, 0.3], [1.0, 0.9], [0.9, 1.1], [1.1, 1.0]])
                y = np.array([0, 0, 0, 1, 1, 1])
                def net(**kw):
                    n = Network(seed=1, updater=nu.get_updater({'name': 'adam', 'learn_rate': 0.1}), **kw)
                    n.add(OutputLayer(2, 2, Activation.SOFTMAX, LossFunction.MCXENT))
                    n.compile()
                    return n
                """);
    }

    /**
     * The interpreter object's text form is compared, so expected values are written as the
     * interpreter prints them.
     */
    static String eval(String expr) {
        return py.eval(expr).toString();
    }

    @Test
    void networkLearnsASeparableSet() {
        py.exec("""
                n = net(weight_init=nu.get_weight_init({}), l2=1e-4,
                        optimizer=nu.get_optimizer('stochastic_gradient_descent'))
                n.fit(x, y, 40, None, 20)
                e = n.eval(x, y)
                p = n.predict(x)
                """);
        // Accuracy 1.0 means all six training rows are classified correctly.
        assertEquals("1.0", eval("e.accuracy()"));
        // predict gives one row per sample and one column per class: 6 by 2.
        assertEquals("(6, 2)", eval("(len(p), len(p[0]))"));
        // The chosen class is 1 where the second column's score is larger, which here reproduces
        // y.
        assertEquals("[0, 0, 0, 1, 1, 1]", eval("[int(p[i, 1] > p[i, 0]) for i in range(6)]"));
        assertTrue(eval("str(n)").contains("OutputLayer"));
    }

    @Test
    void batchesCoverAllRows() {
        // 6 rows in batches of 4: [0, 4) and the cut [4, 6)
        py.exec("""
                n = net()
                n.fit(x, y, 20, 4)
                e = n.eval(x, y, 4)
                """);
        // 4 + 2 = 6 rows counted, so the short last batch is evaluated and not dropped.
        assertEquals("6", eval("e.getNumRowCounter()"));
        assertEquals("1.0", eval("e.accuracy()"));
    }

    @Test
    void networkUtilChoices() {
        // show gives the object's class name, then each named getter's result.
        py.exec("""
                from org.nd4j.linalg.factory import Nd4j
                def show(o, *getters):
                    return ' '.join([type(o).__name__] + [str(getattr(o, g)()) for g in getters])
                """);
        // An empty config yields Nesterovs with rate 0.01 and momentum 0.9.
        assertEquals("Nesterovs 0.01 0.9", eval("show(nu.get_updater({}), 'getLearningRate', 'getMomentum')"));
        // The name matches regardless of case, and learn_rate overrides the default.
        assertEquals("Sgd 0.5", eval("show(nu.get_updater({'name': 'SGD', 'learn_rate': 0.5}), 'getLearningRate')"));
        assertEquals("Adam 0.001 0.9 0.999 1e-08",
                eval("show(nu.get_updater({'name': 'adam'}), 'getLearningRate', 'getBeta1', 'getBeta2', 'getEpsilon')"));
        assertEquals("AdaGrad 0.1 1e-06", eval("show(nu.get_updater({'name': 'adagrad'}), 'getLearningRate', 'getEpsilon')"));
        // An unsupported name gives None, not an error.
        assertEquals("None", eval("nu.get_updater({'name': 'rmsprop'})"));
        assertEquals("XAVIER", eval("nu.get_weight_init({'name': 'Xavier'})"));
        // Giving only lower still yields upper 1.0.
        assertEquals("UniformDistribution(lower=-1.0, upper=1.0)", eval("nu.get_weight_init({'name': 'uniform', 'lower': -1})"));
        assertEquals("None", eval("nu.get_weight_init({'name': 'relu'})"));
        assertEquals("MSE", eval("nu.get_loss_function('mse')"));
        // A loss can be chosen by class name, and extra keywords such as weights reach it.
        assertEquals("LossMCXENT(weights=[    1.0000,    2.0000])",
                eval("nu.get_loss_function('LossMCXENT', weights=Nd4j.create([1.0, 2.0]))"));
        assertEquals("LINE_GRADIENT_DESCENT", eval("nu.get_optimizer('line_gradient_descent')"));
        assertEquals("MCXENT NEGATIVELOGLIKELIHOOD", eval("'%s %s' % (LossFunction.MCXENT, LossFunction.NEGATIVELOGLIKELIHOOD)"));
        // Importing datasets_ checks only that the module loads and exposes the iterator class.
        py.exec("import miml.deep_learning.datasets_ as ds");
        assertEquals("MnistDataSetIterator", eval("ds.MnistDataSetIterator.__name__"));
    }
}
