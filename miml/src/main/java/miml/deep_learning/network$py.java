/*
 * Implements a Python-level Network class on the Jython runtime that wraps a Deeplearning4j
 * MultiLayerNetwork for building, training, predicting and evaluating a layered classifier. f$0
 * runs the module body: it binds the imported names and then creates the class from Network$1,
 * which turns the static PyCode objects built in the constructor into the class's methods. The
 * runtime calls back through call_function, whose index selects the matching method body. Instance
 * state flows from __init__ (settings), to add (layers and nout), to compile (which creates
 * _model). fit, predict, eval and __str__ all use _model, so compile must run before any of them.
 */
package miml.deep_learning;

import java.util.Arrays;

import org.python.compiler.APIVersion;
import org.python.compiler.Filename;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;
import org.python.core.imp;

/**
 * Metadata the Jython runtime reads when loading this class: API level, source modification time
 * and source file path.
 */
@APIVersion(38) @MTime(1609988409236L) @Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/deep_learning/network.py")
public class network$py extends PyFunctionTable implements PyRunnable {
    /**
     * Set to the single instance created by the constructor; every PyCode object refers back to it
     * as the table whose call_function runs its body.
     */
    static network$py self;
    /**
     * Each code object's position in the constructor's Py.newCode call matches its case in
     * call_function, so these fields and that switch must stay in step.
     */
    static PyCode f$0;
    static PyCode Network$1;
    static PyCode __init__$2;
    static PyCode __str__$3;
    static PyCode __repr__$4;
    static PyCode add$5;
    static PyCode compile$6;
    static PyCode fit$7;
    static PyCode predict$8;
    static PyCode eval$9;

    /**
     * Module body: binds the imported names as module globals and then defines Network, which uses
     * OutputLayer and the ND4J helpers at call time. The setline calls record the current source
     * line so that tracebacks point at it.
     */
    public PyObject f$0(PyFrame frame, ThreadState ts) {
        frame.setline(1);
        // The numeric module is bound as np, and predict later uses it to wrap results.
        frame.setlocal("np", imp.importOneAs("mipylib.numeric", frame, -1));
        frame.setline(2);
        frame.setlocal("NeuralNetConfiguration", imp.importFrom("org.deeplearning4j.nn.conf", new String[]{"NeuralNetConfiguration"}, frame, -1)[0]);
        frame.setline(3);
        frame.setlocal("MultiLayerNetwork", imp.importFrom("org.deeplearning4j.nn.multilayer", new String[]{"MultiLayerNetwork"}, frame, -1)[0]);
        frame.setline(4);
        frame.setlocal("ScoreIterationListener", imp.importFrom("org.deeplearning4j.optimize.listeners", new String[]{"ScoreIterationListener"}, frame, -1)[0]);
        frame.setline(5);
        frame.setlocal("Evaluation", imp.importFrom("org.nd4j.evaluation.classification", new String[]{"Evaluation"}, frame, -1)[0]);
        frame.setline(6);
        frame.setlocal("INDArray", imp.importFrom("org.nd4j.linalg.api.ndarray", new String[]{"INDArray"}, frame, -1)[0]);
        frame.setline(7);
        frame.setlocal("NDArrayIndex", imp.importFrom("org.nd4j.linalg.indexing", new String[]{"NDArrayIndex"}, frame, -1)[0]);
        frame.setline(8);
        frame.setlocal("FeatureUtil", imp.importFrom("org.nd4j.linalg.util", new String[]{"FeatureUtil"}, frame, -1)[0]);
        frame.setline(10);
        frame.setlocal("Nd4jUtil", imp.importFrom("org.meteothink.miml.nd4j", new String[]{"Nd4jUtil"}, frame, -1)[0]);
        frame.setline(11);
        // relative import: from .layer import OutputLayer
        frame.setlocal("OutputLayer", imp.importFrom("layer", new String[]{"OutputLayer"}, frame, 1)[0]);
        // Network's only base is the builtin object, so the class gets no behaviour beyond what
        // Network$1 defines.
        frame.setline(14);
        PyObject[] bases = new PyObject[]{frame.getname("object")};
        frame.setlocal("Network", Py.makeClass("Network", bases, Network$1));
        // Clears the temporary bases array once makeClass has used it, so the array keeps no
        // references to the base classes.
        Arrays.fill(bases, null);
        // Setting f_lasti to -1 marks the frame as finished before it returns.
        frame.f_lasti = -1;
        return Py.None;
    }

    // Body of the Network class: defines its docstring and methods
    public PyObject Network$1(PyFrame frame, ThreadState ts) {
        // __module__ is taken from the enclosing module's __name__, which ties the class to this
        // module.
        frame.setlocal("__module__", frame.getname("__name__"));
        frame.setlocal("__doc__", PyString.fromInterned("\n    Multiple Layer Neural Network.\n\n\n    "));
        frame.setline(19);
        // The docstring is evaluated as a bare statement with no effect; __doc__ above is what
        // actually holds it.
        PyString.fromInterned("\n    Multiple Layer Neural Network.\n\n\n    ");
        frame.setline(21);
        // There are 11 defaults for __init__'s 11 named parameters after self. Defaults fill
        // parameters from the end, so seed defaults to 123 and activation through layers default
        // to None.
        PyObject[] initDefaults = new PyObject[11];
        initDefaults[0] = Py.newInteger(123);
        initDefaults[1] = frame.getname("None");
        initDefaults[2] = frame.getname("None");
        initDefaults[3] = frame.getname("None");
        initDefaults[4] = frame.getname("None");
        initDefaults[5] = frame.getname("None");
        initDefaults[6] = frame.getname("None");
        initDefaults[7] = frame.getname("None");
        initDefaults[8] = frame.getname("None");
        initDefaults[9] = frame.getname("None");
        initDefaults[10] = frame.getname("None");
        // The null last argument means __init__ has no docstring.
        frame.setlocal("__init__", new PyFunction(frame.f_globals, initDefaults, __init__$2, (PyObject) null));
        frame.setline(39);
        frame.setlocal("__str__", new PyFunction(frame.f_globals, Py.EmptyObjects, __str__$3, (PyObject) null));
        frame.setline(42);
        frame.setlocal("__repr__", new PyFunction(frame.f_globals, Py.EmptyObjects, __repr__$4, (PyObject) null));
        frame.setline(45);
        frame.setlocal("add", new PyFunction(frame.f_globals, Py.EmptyObjects, add$5, PyString.fromInterned("\n        Add a layer\n\n        :param layer: (*Layer*) The layer.\n        ")));
        frame.setline(57);
        // score_iter defaults to 10, so the listener reports the score every 10 parameter updates
        // unless told otherwise.
        PyObject[] compileDefaults = new PyObject[]{Py.newInteger(10)};
        frame.setlocal("compile", new PyFunction(frame.f_globals, compileDefaults, compile$6, PyString.fromInterned("\n        Build the network.\n\n        :param score_iter: (*int*) Number of parameter updates for printing score\n        ")));
        frame.setline(94);
        // Three defaults fill fit's last three parameters: epochs=1, batchsize=None and
        // print_stride=1. Only x and y are required.
        PyObject[] fitDefaults = new PyObject[]{Py.newInteger(1), frame.getname("None"), Py.newInteger(1)};
        frame.setlocal("fit", new PyFunction(frame.f_globals, fitDefaults, fit$7, PyString.fromInterned("\n        Learn from input data and labels.\n\n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        :param epochs: (*int*) Number of fit epochs.\n        :param batchsize: (*int*) Batch size of training data for each fit process.\n        :param print_stride: (*int*) Epochs print stride. Default is 1.\n        ")));
        frame.setline(130);
        frame.setlocal("predict", new PyFunction(frame.f_globals, Py.EmptyObjects, predict$8, PyString.fromInterned("\n        Predict the class labels for the provided data\n\n        Parameters\n        ----------\n        X : array-like, shape (n_query, n_features),                 or (n_query, n_indexed) if metric == 'precomputed'\n            Test samples.\n\n        Returns\n        -------\n        y : array of shape [n_samples] or [n_samples, n_outputs]\n            Class labels for each data sample.\n        ")));
        frame.setline(150);
        // batchsize defaults to None, which makes eval score the whole set in one pass.
        PyObject[] evalDefaults = new PyObject[]{frame.getname("None")};
        frame.setlocal("eval", new PyFunction(frame.f_globals, evalDefaults, eval$9, PyString.fromInterned("\n        Evaluation from input data and labels.\n\n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        :param batchsize: (*int*) Batch size of training data for each fit process.\n        ")));
        // The returned locals mapping becomes the class namespace that makeClass uses for Network.
        return frame.getf_locals();
    }

    /**
     * Frame locals 1 to 11 hold seed through layers in declaration order, and local 12 holds the
     * kwargs dict. Each value is stored as is, so None keeps a setting unset until compile checks
     * it.
     */
    public PyObject __init__$2(PyFrame frame, ThreadState ts) {
        frame.setline(23);
        PyObject value = frame.getlocal(1);
        frame.getlocal(0).__setattr__("seed", value);
        value = null;
        frame.setline(24);
        value = frame.getlocal(2);
        frame.getlocal(0).__setattr__("activation", value);
        value = null;
        frame.setline(25);
        value = frame.getlocal(3);
        frame.getlocal(0).__setattr__("weight_init", value);
        value = null;
        frame.setline(26);
        value = frame.getlocal(4);
        frame.getlocal(0).__setattr__("learning_rate", value);
        value = null;
        frame.setline(27);
        value = frame.getlocal(5);
        frame.getlocal(0).__setattr__("optimizer", value);
        value = null;
        frame.setline(28);
        value = frame.getlocal(6);
        frame.getlocal(0).__setattr__("updater", value);
        value = null;
        frame.setline(29);
        value = frame.getlocal(7);
        frame.getlocal(0).__setattr__("bias_init", value);
        value = null;
        frame.setline(30);
        value = frame.getlocal(8);
        frame.getlocal(0).__setattr__("l1", value);
        value = null;
        frame.setline(31);
        value = frame.getlocal(9);
        frame.getlocal(0).__setattr__("l2", value);
        value = null;
        frame.setline(32);
        value = frame.getlocal(10);
        frame.getlocal(0).__setattr__("mini_batch", value);
        value = null;
        frame.setline(33);
        value = frame.getlocal(11);
        frame.getlocal(0).__setattr__("layers", value);
        value = null;
        frame.setline(34);
        // nout, _model and score_iter start as None; add fills nout and compile fills _model and
        // score_iter.
        value = frame.getglobal("None");
        frame.getlocal(0).__setattr__("nout", value);
        value = null;
        frame.setline(35);
        value = frame.getglobal("None");
        frame.getlocal(0).__setattr__("_model", value);
        value = null;
        frame.setline(36);
        value = frame.getglobal("None");
        frame.getlocal(0).__setattr__("score_iter", value);
        value = null;
        frame.setline(37);
        // input_type can only arrive as a keyword argument. It is popped from kwargs, defaults to
        // None, and is later passed to setInputType in compile.
        value = frame.getlocal(12).__getattr__("pop").__call__(ts, PyString.fromInterned("input_type"), frame.getglobal("None"));
        frame.getlocal(0).__setattr__("input_type", value);
        value = null;
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Returns the model's summary text. Before compile, _model is None and the attribute lookup
     * raises AttributeError.
     */
    public PyObject __str__$3(PyFrame frame, ThreadState ts) {
        frame.setline(40);
        PyObject summary = frame.getlocal(0).__getattr__("_model").__getattr__("summary").__call__(ts);
        frame.f_lasti = -1;
        return summary;
    }

    /**
     * Delegates to __str__, so repr shows the same model summary.
     */
    public PyObject __repr__$4(PyFrame frame, ThreadState ts) {
        frame.setline(43);
        PyObject text = frame.getlocal(0).__getattr__("__str__").__call__(ts);
        frame.f_lasti = -1;
        return text;
    }

    /**
     * layers is created lazily as an empty list, so a Network built without layers can still grow
     * its list through add.
     */
    public PyObject add$5(PyFrame frame, ThreadState ts) {
        frame.setline(50);
        PyString.fromInterned("\n        Add a layer\n\n        :param layer: (*Layer*) The layer.\n        ");
        frame.setline(51);
        PyObject noLayers = frame.getlocal(0).__getattr__("layers")._is(frame.getglobal("None"));
        if (noLayers.__nonzero__()) {
            frame.setline(52);
            PyList layers = new PyList(Py.EmptyObjects);
            frame.getlocal(0).__setattr__("layers", layers);
        }
        frame.setline(53);
        // Layers are appended in call order, and compile stacks them into the network in that same
        // order.
        frame.getlocal(0).__getattr__("layers").__getattr__("append").__call__(ts, frame.getlocal(1));
        frame.setline(54);
        // Only an OutputLayer sets nout, and a later OutputLayer overwrites an earlier one. For
        // example, adding a dense layer and then an OutputLayer with nout 3 leaves nout at 3,
        // which fit and eval use as the class count.
        if (frame.getglobal("isinstance").__call__(ts, frame.getlocal(1), frame.getglobal("OutputLayer")).__nonzero__()) {
            frame.setline(55);
            PyObject nout = frame.getlocal(1).__getattr__("nout");
            frame.getlocal(0).__setattr__("nout", nout);
        }
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Locals are 1 score_iter, 2 confb (first the builder, then the list builder), 3 layer and 4
     * conf. The global settings are applied to the builder one by one, then the layers are
     * stacked, then the model is built and initialised.
     */
    public PyObject compile$6(PyFrame frame, ThreadState ts) {
        frame.setline(62);
        PyString.fromInterned("\n        Build the network.\n\n        :param score_iter: (*int*) Number of parameter updates for printing score\n        ");
        frame.setline(63);
        // Starts the configuration builder with the stored seed, which is always passed (123 by
        // default).
        frame.setlocal(2, frame.getglobal("NeuralNetConfiguration").__getattr__("Builder").__call__(ts).__getattr__("seed").__call__(ts, frame.getlocal(0).__getattr__("seed")));
        frame.setline(65);
        // Each setting below is applied only when it is not None, so settings left unset keep the
        // builder's own defaults. The return value of each setter is dropped, so the setting must
        // change confb itself.
        PyObject isNone = frame.getlocal(0).__getattr__("activation")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(66);
            frame.getlocal(2).__getattr__("activation").__call__(ts, frame.getlocal(0).__getattr__("activation"));
        }
        frame.setline(67);
        isNone = frame.getlocal(0).__getattr__("learning_rate")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(68);
            frame.getlocal(2).__getattr__("learningRate").__call__(ts, frame.getlocal(0).__getattr__("learning_rate"));
        }
        frame.setline(69);
        isNone = frame.getlocal(0).__getattr__("optimizer")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(70);
            frame.getlocal(2).__getattr__("optimizationAlgo").__call__(ts, frame.getlocal(0).__getattr__("optimizer"));
        }
        frame.setline(71);
        isNone = frame.getlocal(0).__getattr__("updater")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(72);
            frame.getlocal(2).__getattr__("updater").__call__(ts, frame.getlocal(0).__getattr__("updater"));
        }
        frame.setline(73);
        isNone = frame.getlocal(0).__getattr__("weight_init")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(74);
            frame.getlocal(2).__getattr__("weightInit").__call__(ts, frame.getlocal(0).__getattr__("weight_init"));
        }
        frame.setline(75);
        isNone = frame.getlocal(0).__getattr__("bias_init")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(76);
            frame.getlocal(2).__getattr__("biasInit").__call__(ts, frame.getlocal(0).__getattr__("bias_init"));
        }
        frame.setline(77);
        isNone = frame.getlocal(0).__getattr__("l1")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(78);
            frame.getlocal(2).__getattr__("l1").__call__(ts, frame.getlocal(0).__getattr__("l1"));
        }
        frame.setline(79);
        isNone = frame.getlocal(0).__getattr__("l2")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(80);
            frame.getlocal(2).__getattr__("l2").__call__(ts, frame.getlocal(0).__getattr__("l2"));
        }
        frame.setline(81);
        isNone = frame.getlocal(0).__getattr__("mini_batch")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(82);
            frame.getlocal(2).__getattr__("miniBatch").__call__(ts, frame.getlocal(0).__getattr__("mini_batch"));
        }
        frame.setline(83);
        // list() moves from global settings to per-layer settings and replaces local 2. Every
        // global setting therefore has to be applied above this point.
        frame.setlocal(2, frame.getlocal(2).__getattr__("list").__call__(ts));
        frame.setline(84);
        // Each wrapper layer contributes its _layer object, in insertion order. If add was never
        // called, layers is None and iterating it fails.
        PyObject layerIter = frame.getlocal(0).__getattr__("layers").__iter__();
        while (true) {
            frame.setline(84);
            PyObject layer = layerIter.__iternext__();
            if (layer == null) {
                break;
            }
            frame.setlocal(3, layer);
            frame.setline(85);
            frame.getlocal(2).__getattr__("layer").__call__(ts, frame.getlocal(3).__getattr__("_layer"));
        }
        frame.setline(86);
        // The input type is set after all layers are added, so the whole layer list is configured
        // against it.
        isNone = frame.getlocal(0).__getattr__("input_type")._is(frame.getglobal("None"));
        if (isNone.__not__().__nonzero__()) {
            frame.setline(87);
            frame.getlocal(2).__getattr__("setInputType").__call__(ts, frame.getlocal(0).__getattr__("input_type"));
        }
        frame.setline(88);
        // build freezes the list configuration, and MultiLayerNetwork then wraps it.
        frame.setlocal(4, frame.getlocal(2).__getattr__("build").__call__(ts));
        frame.setline(89);
        PyObject model = frame.getglobal("MultiLayerNetwork").__call__(ts, frame.getlocal(4));
        frame.getlocal(0).__setattr__("_model", model);
        frame.setline(90);
        // init must run before the model is fit or used for output, so compile is the required
        // first step for those methods.
        frame.getlocal(0).__getattr__("_model").__getattr__("init").__call__(ts);
        frame.setline(91);
        PyObject scoreIter = frame.getlocal(1);
        frame.getlocal(0).__setattr__("score_iter", scoreIter);
        frame.setline(92);
        // The listener reports the score every score_iter parameter updates. With the default of
        // 10, updates 10, 20, 30 and so on are reported.
        frame.getlocal(0).__getattr__("_model").__getattr__("setListeners").__call__(ts, frame.getglobal("ScoreIterationListener").__call__(ts, frame.getlocal(0).__getattr__("score_iter")));
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Locals are 1 x, 2 y, 3 epochs, 4 batchsize, 5 print_stride, 6 n (sample count), 7 ppi (next
     * epoch to print), 8 i (epoch), 9 si and 10 ei (batch bounds), 11 xx and 12 yy (batch slices).
     */
    public PyObject fit$7(PyFrame frame, ThreadState ts) {
        frame.setline(103);
        PyString.fromInterned("\n        Learn from input data and labels.\n\n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        :param epochs: (*int*) Number of fit epochs.\n        :param batchsize: (*int*) Batch size of training data for each fit process.\n        :param print_stride: (*int*) Epochs print stride. Default is 1.\n        ");
        frame.setline(104);
        // n is read with len on the wrapper before x is replaced by its ND4J form, and it sets the
        // bound for the batch loop.
        frame.setlocal(6, frame.getglobal("len").__call__(ts, frame.getlocal(1)));
        frame.setline(105);
        frame.setlocal(1, frame.getglobal("Nd4jUtil").__getattr__("toNDArray").__call__(ts, frame.getlocal(1).__getattr__("_array")));
        frame.setline(106);
        // Labels with one dimension are class indices and need nout, so add must have registered
        // an OutputLayer. Labels with more dimensions are converted as they are.
        PyObject test = frame.getlocal(2).__getattr__("ndim")._eq(Py.newInteger(1));
        if (test.__nonzero__()) {
            // 1-D labels are expanded to a one-hot matrix with nout columns
            frame.setline(108);
            frame.setlocal(2, frame.getglobal("Nd4jUtil").__getattr__("toNDMatrix").__call__(ts, frame.getlocal(2).__getattr__("_array"), frame.getlocal(0).__getattr__("nout")));
        }
        else {
            frame.setline(110);
            frame.setlocal(2, frame.getglobal("Nd4jUtil").__getattr__("toNDArray").__call__(ts, frame.getlocal(2).__getattr__("_array")));
        }
        frame.setline(111);
        // ppi starts at 0, so the first epoch is always printed.
        frame.setlocal(7, Py.newInteger(0));
        frame.setline(112);
        PyObject epochIter = frame.getglobal("range").__call__(ts, frame.getlocal(3)).__iter__();
        while (true) {
            frame.setline(112);
            PyObject epoch = epochIter.__iternext__();
            if (epoch == null) {
                break;
            }
            frame.setlocal(8, epoch);
            frame.setline(113);
            // An epoch is printed when it reaches ppi or is the last one, and ppi then advances by
            // print_stride. For epochs=10 and print_stride=4, i=0, 4 and 8 match ppi, and i=9 is
            // the last, so epochs 1, 5, 9 and 10 are printed.
            test = frame.getlocal(8)._eq(frame.getlocal(7));
            if (!test.__nonzero__()) {
                test = frame.getlocal(8)._eq(frame.getlocal(3)._sub(Py.newInteger(1)));
            }
            if (test.__nonzero__()) {
                frame.setline(114);
                // The printed epoch number is i+1, so numbering starts at 1.
                Py.println(PyString.fromInterned("Epoch %i")._mod(frame.getlocal(8)._add(Py.newInteger(1))));
                frame.setline(115);
                frame.setlocal(7, frame.getlocal(7)._iadd(frame.getlocal(5)));
            }
            frame.setline(116);
            // Without a batch size, each epoch fits the whole set in one call, and continue skips
            // the batch loop.
            test = frame.getlocal(4)._is(frame.getglobal("None"));
            if (test.__nonzero__()) {
                frame.setline(117);
                frame.getlocal(0).__getattr__("_model").__getattr__("fit").__call__(ts, frame.getlocal(1), frame.getlocal(2));
                continue;
            }
            frame.setline(119);
            // si walks from 0 by batchsize and ei is capped at n. For n=10 and batchsize=4, the
            // batches are rows [0,4), [4,8) and [8,10). batchsize must be positive for si to
            // advance.
            frame.setlocal(9, Py.newInteger(0));
            while (true) {
                frame.setline(120);
                test = frame.getlocal(9)._lt(frame.getlocal(6));
                if (!test.__nonzero__()) {
                    break;
                }
                frame.setline(121);
                PyObject fits = frame.getlocal(9)._add(frame.getlocal(4))._le(frame.getlocal(6));
                frame.setlocal(10, fits.__nonzero__() ? frame.getlocal(9)._add(frame.getlocal(4)) : frame.getlocal(6));
                frame.setline(122);
                // NDArrayIndex.interval excludes its end, so xx holds rows si to ei-1.
                frame.setlocal(11, frame.getlocal(1).__getattr__("get").__call__(ts, frame.getglobal("NDArrayIndex").__getattr__("interval").__call__(ts, frame.getlocal(9), frame.getlocal(10))));
                frame.setline(123);
                // ND4J labels are cut by the same row interval, and any other label object is cut
                // with Python slicing over the same bounds.
                if (frame.getglobal("isinstance").__call__(ts, frame.getlocal(2), frame.getglobal("INDArray")).__nonzero__()) {
                    frame.setline(124);
                    frame.setlocal(12, frame.getlocal(2).__getattr__("get").__call__(ts, frame.getglobal("NDArrayIndex").__getattr__("interval").__call__(ts, frame.getlocal(9), frame.getlocal(10))));
                }
                else {
                    frame.setline(126);
                    frame.setlocal(12, frame.getlocal(2).__getslice__(frame.getlocal(9), frame.getlocal(10), null));
                }
                frame.setline(127);
                // Each batch updates the same _model in turn, so later batches build on the
                // weights from earlier ones.
                frame.getlocal(0).__getattr__("_model").__getattr__("fit").__call__(ts, frame.getlocal(11), frame.getlocal(12));
                frame.setline(128);
                frame.setlocal(9, frame.getlocal(9)._iadd(frame.getlocal(4)));
            }
        }
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Locals are 1 x and 2 r. x is converted from its wrapper's _array, passed through the model,
     * and the output is brought back as a Java array and then wrapped as an np array.
     */
    public PyObject predict$8(PyFrame frame, ThreadState ts) {
        frame.setline(144);
        PyString.fromInterned("\n        Predict the class labels for the provided data\n\n        Parameters\n        ----------\n        X : array-like, shape (n_query, n_features),                 or (n_query, n_indexed) if metric == 'precomputed'\n            Test samples.\n\n        Returns\n        -------\n        y : array of shape [n_samples] or [n_samples, n_outputs]\n            Class labels for each data sample.\n        ");
        frame.setline(145);
        frame.setlocal(1, frame.getglobal("Nd4jUtil").__getattr__("toNDArray").__call__(ts, frame.getlocal(1).__getattr__("_array")));
        frame.setline(146);
        // r holds the output layer's activations, one row per sample of x.
        frame.setlocal(2, frame.getlocal(0).__getattr__("_model").__getattr__("output").__call__(ts, frame.getlocal(1)));
        frame.setline(147);
        frame.setlocal(2, frame.getglobal("Nd4jUtil").__getattr__("toArray").__call__(ts, frame.getlocal(2)));
        frame.setline(148);
        PyObject result = frame.getglobal("np").__getattr__("array").__call__(ts, frame.getlocal(2));
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Locals are 1 x, 2 y, 3 batchsize, 4 _eval, 5 n, 6 y_pred, 7 si, 8 ei, 9 xx and 10 yy. One
     * Evaluation sized to nout classes collects results from every batch and is returned.
     */
    public PyObject eval$9(PyFrame frame, ThreadState ts) {
        frame.setline(157);
        PyString.fromInterned("\n        Evaluation from input data and labels.\n\n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        :param batchsize: (*int*) Batch size of training data for each fit process.\n        ");
        frame.setline(158);
        frame.setlocal(4, frame.getglobal("Evaluation").__call__(ts, frame.getlocal(0).__getattr__("nout")));
        frame.setline(159);
        // n counts the samples before x is converted, and the batch loop uses it as its bound.
        frame.setlocal(5, frame.getglobal("len").__call__(ts, frame.getlocal(1)));
        frame.setline(160);
        frame.setlocal(1, frame.getglobal("Nd4jUtil").__getattr__("toNDArray").__call__(ts, frame.getlocal(1).__getattr__("_array")));
        frame.setline(161);
        PyObject test = frame.getlocal(3)._is(frame.getglobal("None"));
        if (!test.__nonzero__()) {
            // Batches use the same bounds as in fit: for n=10 and batchsize=4, the rows are [0,4),
            // [4,8) and [8,10). batchsize must be positive for si to advance.
            frame.setline(166);
            frame.setlocal(7, Py.newInteger(0));
            while (true) {
                frame.setline(167);
                test = frame.getlocal(7)._lt(frame.getlocal(5));
                if (!test.__nonzero__()) {
                    break;
                }
                frame.setline(168);
                PyObject fits = frame.getlocal(7)._add(frame.getlocal(3))._le(frame.getlocal(5));
                frame.setlocal(8, fits.__nonzero__() ? frame.getlocal(7)._add(frame.getlocal(3)) : frame.getlocal(5));
                frame.setline(169);
                frame.setlocal(9, frame.getlocal(1).__getattr__("get").__call__(ts, frame.getglobal("NDArrayIndex").__getattr__("interval").__call__(ts, frame.getlocal(7), frame.getlocal(8))));
                frame.setline(170);
                // y stays a Python-side array here and is sliced directly. tojarray with int then
                // gives class indices for toOutcomeMatrix, so y must be 1-D labels in [0, nout).
                frame.setlocal(10, frame.getlocal(2).__getslice__(frame.getlocal(7), frame.getlocal(8), null));
                frame.setline(171);
                frame.setlocal(10, frame.getglobal("FeatureUtil").__getattr__("toOutcomeMatrix").__call__(ts, frame.getlocal(10).__getattr__("tojarray").__call__(ts, PyString.fromInterned("int")), frame.getlocal(0).__getattr__("nout")));
                frame.setline(172);
                frame.setlocal(6, frame.getlocal(0).__getattr__("_model").__getattr__("output").__call__(ts, frame.getlocal(9)));
                frame.setline(173);
                // Each eval call adds to _eval's running totals, so the returned metrics cover all
                // batches together.
                frame.getlocal(4).__getattr__("eval").__call__(ts, frame.getlocal(10), frame.getlocal(6));
                frame.setline(174);
                frame.setlocal(7, frame.getlocal(7)._iadd(frame.getlocal(3)));
            }
        }
        else {
            frame.setline(162);
            // Without a batch size, the whole set is passed through the model and scored in one
            // call.
            frame.setlocal(6, frame.getlocal(0).__getattr__("_model").__getattr__("output").__call__(ts, frame.getlocal(1)));
            frame.setline(163);
            frame.setlocal(2, frame.getglobal("FeatureUtil").__getattr__("toOutcomeMatrix").__call__(ts, frame.getlocal(2).__getattr__("tojarray").__call__(ts, PyString.fromInterned("int")), frame.getlocal(0).__getattr__("nout")));
            frame.setline(164);
            frame.getlocal(4).__getattr__("eval").__call__(ts, frame.getlocal(2), frame.getlocal(6));
        }
        frame.setline(176);
        PyObject evaluation = frame.getlocal(4);
        frame.f_lasti = -1;
        return evaluation;
    }

    /**
     * Builds one PyCode per function. Each records the argument count, local variable names,
     * function name and first source line, plus the index that call_function dispatches on. The
     * instance is stored in self so the code objects can reach it.
     */
    public network$py(String filename) {
        self = this;
        f$0 = Py.newCode(0, new String[0], filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
        Network$1 = Py.newCode(0, new String[0], filename, "Network", 14, false, false, self, 1, null, null, 0, 4096);
        String[] initNames = new String[]{"self", "seed", "activation", "weight_init", "learning_rate", "optimizer", "updater", "bias_init", "l1", "l2", "mini_batch", "layers", "kwargs"};
        // The 13 names cover self, the 11 named parameters and kwargs. The true flag marks that
        // last name as the catch-all keyword dict.
        __init__$2 = Py.newCode(13, initNames, filename, "__init__", 21, false, true, self, 2, null, null, 0, 4097);
        String[] strNames = new String[]{"self"};
        __str__$3 = Py.newCode(1, strNames, filename, "__str__", 39, false, false, self, 3, null, null, 0, 4097);
        String[] reprNames = new String[]{"self"};
        __repr__$4 = Py.newCode(1, reprNames, filename, "__repr__", 42, false, false, self, 4, null, null, 0, 4097);
        String[] addNames = new String[]{"self", "layer"};
        add$5 = Py.newCode(2, addNames, filename, "add", 45, false, false, self, 5, null, null, 0, 4097);
        String[] compileNames = new String[]{"self", "score_iter", "confb", "layer", "conf"};
        compile$6 = Py.newCode(2, compileNames, filename, "compile", 57, false, false, self, 6, null, null, 0, 4097);
        String[] fitNames = new String[]{"self", "x", "y", "epochs", "batchsize", "print_stride", "n", "ppi", "i", "si", "ei", "xx", "yy"};
        // fit's six arguments are the first six names; the rest are locals of the body.
        fit$7 = Py.newCode(6, fitNames, filename, "fit", 94, false, false, self, 7, null, null, 0, 4097);
        String[] predictNames = new String[]{"self", "x", "r"};
        predict$8 = Py.newCode(2, predictNames, filename, "predict", 130, false, false, self, 8, null, null, 0, 4097);
        String[] evalNames = new String[]{"self", "x", "y", "batchsize", "_eval", "n", "y_pred", "si", "ei", "xx", "yy"};
        eval$9 = Py.newCode(4, evalNames, filename, "eval", 150, false, false, self, 9, null, null, 0, 4097);
    }

    @Override
    public PyCode getMain() {
        return f$0;
    }

    public static void main(String[] args) throws Exception {
        // Running this class directly executes the module body as a script, with args passed
        // through.
        Py.runMain(CodeLoader.createSimpleBootstrap(new network$py("miml/deep_learning/network$py").getMain()), args);
    }

    public static CodeBootstrap getCodeBootstrap() {
        // Lets the runtime create this class by reflection through its String filename
        // constructor.
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(network$py.class);
    }

    // Dispatches a code object's function index to its implementation
    @Override
    public PyObject call_function(int index, PyFrame frame, ThreadState ts) {
        // Index 0 is the module body, 1 is the class body, and 2 to 9 follow the method order in
        // the constructor. Any other index returns null.
        switch (index){
            case 0:
                return f$0(frame, ts);
            case 1:
                return Network$1(frame, ts);
            case 2:
                return __init__$2(frame, ts);
            case 3:
                return __str__$3(frame, ts);
            case 4:
                return __repr__$4(frame, ts);
            case 5:
                return add$5(frame, ts);
            case 6:
                return compile$6(frame, ts);
            case 7:
                return fit$7(frame, ts);
            case 8:
                return predict$8(frame, ts);
            case 9:
                return eval$9(frame, ts);
            default:
                return null;
        }
    }
}
