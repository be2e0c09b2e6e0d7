/*
 * Implements a Python module for the Jython runtime that wraps Smile's support vector machine for
 * classification, with each Python function body held as a Java method. Running the module body
 * imports the Smile classes, `get_kernel` and `Classifer`, then builds two classes. `biF` is a
 * Java `BiFunction` that keeps kernel, C and tol and trains one binary SVM per call. `SVM`
 * subclasses `Classifer`: its `fit` trains one binary model directly when the labels span exactly
 * two classes, and otherwise hands a `biF` to a one-vs-one or one-vs-rest wrapper. `predict` maps
 * binary output back to the caller's 0/1 labels, and the constructor must build every `PyCode`
 * before `call_function` can dispatch to any of these bodies.
 */
package miml.classification;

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
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;
import org.python.core.imp;

/**
 * Holds one static PyCode per function body; the runtime runs a body by calling back into
 * call_function with the index given to that PyCode in the constructor.
 */
@APIVersion(38)
@MTime(1581748868078L)
@Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/classification/svm.py")
public class svm$py extends PyFunctionTable implements PyRunnable {
    /**
     * Set by the constructor so every PyCode built there is bound to this one function table.
     */
    static svm$py self;
    static PyCode f$0;
    static PyCode biF$1;
    static PyCode __init__$2;
    static PyCode apply$3;
    static PyCode SVM$4;
    static PyCode __init__$5;
    static PyCode fit$6;
    static PyCode predict$7;

    public PyObject f$0(PyFrame frame, ThreadState ts) {
        frame.setline(3);
        // Level -1 follows Python 2 import rules, trying a relative import before an absolute one;
        // the Smile SVM is bound as JSVM so the name SVM stays free for the class defined below.
        PyObject[] imported = imp.importFrom("smile.classification", new String[]{"SVM"}, frame, -1);
        frame.setlocal("JSVM", imported[0]);
        imported = null;
        frame.setline(4);
        imported = imp.importFrom("smile.classification", new String[]{"OneVersusOne", "OneVersusRest"}, frame, -1);
        frame.setlocal("OneVersusOne", imported[0]);
        frame.setlocal("OneVersusRest", imported[1]);
        imported = null;
        frame.setline(5);
        imported = imp.importFrom("java.util.function", new String[]{"BiFunction"}, frame, -1);
        frame.setlocal("BiFunction", imported[0]);
        imported = null;
        frame.setline(7);
        // Level 2 resolves from the parent package, so from miml.classification this reads
        // miml.utils.smile_util.
        imported = imp.importFrom("utils.smile_util", new String[]{"get_kernel"}, frame, 2);
        frame.setlocal("get_kernel", imported[0]);
        imported = null;
        frame.setline(8);
        // Level 1 resolves within the current package, miml.classification.
        imported = imp.importFrom("classifer", new String[]{"Classifer"}, frame, 1);
        frame.setlocal("Classifer", imported[0]);
        imported = null;
        frame.setline(10);
        // Runs the biF$1 class body in its own frame and builds the class from the locals dict
        // that body returns, with BiFunction as the sole base.
        PyObject[] bases = new PyObject[]{frame.getname("BiFunction")};
        PyObject cls = Py.makeClass("biF", bases, biF$1);
        frame.setlocal("biF", cls);
        cls = null;
        // Clears the bases array after use; the class object already holds its own reference to
        // the bases.
        Arrays.fill(bases, null);
        frame.setline(20);
        bases = new PyObject[]{frame.getname("Classifer")};
        cls = Py.makeClass("SVM", bases, SVM$4);
        frame.setlocal("SVM", cls);
        cls = null;
        Arrays.fill(bases, null);
        // Setting f_lasti to -1 marks the frame as finished before returning.
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject biF$1(PyFrame frame, ThreadState ts) {
        // Sets __module__ in the class namespace from the enclosing module's __name__.
        frame.setlocal("__module__", frame.getname("__name__"));
        frame.setline(11);
        // No defaults, so every parameter of __init__ must be passed.
        PyObject[] defaults = Py.EmptyObjects;
        PyObject function = new PyFunction(frame.f_globals, defaults, __init__$2, (PyObject) null);
        frame.setlocal("__init__", function);
        function = null;
        frame.setline(16);
        defaults = Py.EmptyObjects;
        function = new PyFunction(frame.f_globals, defaults, apply$3, (PyObject) null);
        frame.setlocal("apply", function);
        function = null;
        return frame.getf_locals();
    }

    /**
     * Local 0 is self and locals 1 to 3 are kernel, C and tol, in the order named in the
     * constructor's varnames.
     */
    public PyObject __init__$2(PyFrame frame, ThreadState ts) {
        frame.setline(12);
        PyObject value = frame.getlocal(1);
        frame.getlocal(0).__setattr__("kernel", value);
        value = null;
        frame.setline(13);
        value = frame.getlocal(2);
        frame.getlocal(0).__setattr__("C", value);
        value = null;
        frame.setline(14);
        value = frame.getlocal(3);
        frame.getlocal(0).__setattr__("tol", value);
        value = null;
        frame.f_lasti = -1;
        return Py.None;
    }

    /**
     * Locals 1 and 2 are the samples and labels passed in by whoever calls the BiFunction; each
     * call trains a separate binary model with the same stored kernel, C and tol.
     */
    public PyObject apply$3(PyFrame frame, ThreadState ts) {
        frame.setline(17);
        PyObject result = frame.getglobal("JSVM").__getattr__("fit");
        // Argument order x, y, kernel, C, tol matches the direct binary call in fit, so both paths
        // train identical binary models.
        PyObject[] args = new PyObject[]{frame.getlocal(1), frame.getlocal(2), frame.getlocal(0).__getattr__("kernel"), frame.getlocal(0).__getattr__("C"), frame.getlocal(0).__getattr__("tol")};
        result = result.__call__(ts, args);
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Builds the SVM class namespace: the docstring, then __init__, fit and predict, returned as a
     * locals dict to makeClass.
     */
    public PyObject SVM$4(PyFrame frame, ThreadState ts) {
        frame.setlocal("__module__", frame.getname("__name__"));
        frame.setlocal("__doc__", PyString.fromInterned("\n    Support vector machines for classification.\n\n    The basic support vector machine is a binary linear classifier which chooses the hyperplane \n    that represents the largest separation, or margin, between the two classes. If such a \n    hyperplane exists, it is known as the maximum-margin hyperplane and the linear classifier \n    it defines is known as a maximum margin classifier.\n\n    :param kernel: (*string*) Mercer kernel.\n    :param C: (*int*) Regularization parameter.\n    :param tol: (*float*) the tolerance of convergence test.\n    :param strategy: (*string*) Multi-class classification strategy ['one_vs_one' | 'one_vs_rest'].\n        Ignored for binary classification.\n    "));
        frame.setline(34);
        PyString.fromInterned("\n    Support vector machines for classification.\n\n    The basic support vector machine is a binary linear classifier which chooses the hyperplane \n    that represents the largest separation, or margin, between the two classes. If such a \n    hyperplane exists, it is known as the maximum-margin hyperplane and the linear classifier \n    it defines is known as a maximum margin classifier.\n\n    :param kernel: (*string*) Mercer kernel.\n    :param C: (*int*) Regularization parameter.\n    :param tol: (*float*) the tolerance of convergence test.\n    :param strategy: (*string*) Multi-class classification strategy ['one_vs_one' | 'one_vs_rest'].\n        Ignored for binary classification.\n    ");
        frame.setline(36);
        // Defaults bind to the last four positional parameters in order: kernel 'gaussian', C 10,
        // tol 0.001, strategy 'one_vs_one'.
        PyObject[] defaults = new PyObject[]{PyString.fromInterned("gaussian"), Py.newInteger(10), Py.newFloat(0.001), PyString.fromInterned("one_vs_one")};
        PyObject function = new PyFunction(frame.f_globals, defaults, __init__$5, (PyObject) null);
        frame.setlocal("__init__", function);
        function = null;
        frame.setline(46);
        defaults = Py.EmptyObjects;
        // The fourth argument attaches fit's docstring to the function object.
        function = new PyFunction(frame.f_globals, defaults, fit$6, PyString.fromInterned("\n        Learn from input data and labels.\n        \n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        "));
        frame.setlocal("fit", function);
        function = null;
        frame.setline(70);
        defaults = Py.EmptyObjects;
        function = new PyFunction(frame.f_globals, defaults, predict$7, (PyObject) null);
        frame.setlocal("predict", function);
        function = null;
        return frame.getf_locals();
    }

    public PyObject __init__$5(PyFrame frame, ThreadState ts) {
        frame.setline(38);
        // Runs the Classifer initializer first, with no arguments, before any attributes are set
        // on self.
        frame.getglobal("super").__call__(ts, frame.getglobal("SVM"), frame.getlocal(0)).__getattr__("__init__").__call__(ts);
        frame.setline(40);
        PyObject value = frame.getglobal("get_kernel");
        PyObject[] args = new PyObject[]{frame.getlocal(1)};
        // get_kernel(kernel, **kwargs)
        value = value._callextra(args, new String[0], null, frame.getlocal(5));
        // Stores the kernel object returned by get_kernel, not the kernel name, so later fits pass
        // a ready kernel to Smile.
        frame.getlocal(0).__setattr__("kernel", value);
        value = null;
        frame.setline(41);
        value = frame.getlocal(2);
        frame.getlocal(0).__setattr__("C", value);
        value = null;
        frame.setline(42);
        value = frame.getlocal(3);
        frame.getlocal(0).__setattr__("tol", value);
        value = null;
        frame.setline(43);
        value = frame.getlocal(4);
        // Strategy is only read by fit on the multi-class path.
        frame.getlocal(0).__setattr__("strategy", value);
        value = null;
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject fit$6(PyFrame frame, ThreadState ts) {
        frame.setline(52);
        PyString.fromInterned("\n        Learn from input data and labels.\n        \n        :param x: (*array*) Training samples. 2D array.\n        :param y: (*array*) Training labels in [0, c), where c is the number of classes.\n        ");
        frame.setline(53);
        // Calls Classifer.fit with x and y as given, before they are rescaled or converted to Java
        // arrays.
        frame.getglobal("super").__call__(ts, frame.getglobal("SVM"), frame.getlocal(0)).__getattr__("fit").__call__(ts, frame.getlocal(1), frame.getlocal(2));
        frame.setline(54);
        // The class count k is the largest label plus one; labels [0, 2, 1] give k = 3, and labels
        // [0, 1, 0] give k = 2.
        PyObject value = frame.getglobal("int").__call__(ts, frame.getlocal(2).__getattr__("max").__call__(ts))._add(Py.newInteger(1));
        frame.setlocal(3, value);
        value = null;
        frame.setline(55);
        value = frame.getlocal(3)._eq(Py.newInteger(2));
        // Exactly two classes take the direct binary path; every other k goes to the multi-class
        // wrappers.
        if (value.__nonzero__()) {
            frame.setline(56);
            value = frame.getglobal("False");
            frame.getlocal(0).__setattr__("multiclass", value);
            value = null;
            frame.setline(57);
            // binary labels {0, 1} become {-1, 1}
            PyObject labels = frame.getlocal(2)._mul(Py.newInteger(2))._sub(Py.newInteger(1)).__getattr__("copy").__call__(ts);
            frame.setlocal(2, labels);
            labels = null;
            frame.setline(58);
            // Smile's fit takes Java arrays, so samples become double arrays and labels int arrays
            // just before the call.
            value = frame.getlocal(1).__getattr__("tojarray").__call__(ts, PyString.fromInterned("double"));
            frame.setlocal(1, value);
            value = null;
            frame.setline(59);
            value = frame.getlocal(2).__getattr__("tojarray").__call__(ts, PyString.fromInterned("int"));
            frame.setlocal(2, value);
            value = null;
            frame.setline(60);
            PyObject model = frame.getglobal("JSVM").__getattr__("fit");
            PyObject[] args = new PyObject[]{frame.getlocal(1), frame.getlocal(2), frame.getlocal(0).__getattr__("kernel"), frame.getlocal(0).__getattr__("C"), frame.getlocal(0).__getattr__("tol")};
            model = model.__call__(ts, args);
            // The fitted model replaces any earlier _model, so fit can be called again to retrain.
            frame.getlocal(0).__setattr__("_model", model);
            value = null;
        } else {
            frame.setline(62);
            value = frame.getglobal("True");
            frame.getlocal(0).__setattr__("multiclass", value);
            value = null;
            frame.setline(63);
            value = frame.getlocal(1).__getattr__("tojarray").__call__(ts, PyString.fromInterned("double"));
            frame.setlocal(1, value);
            value = null;
            frame.setline(64);
            value = frame.getlocal(2).__getattr__("tojarray").__call__(ts, PyString.fromInterned("int"));
            frame.setlocal(2, value);
            value = null;
            frame.setline(65);
            // Only an exact 'one_vs_one' picks OneVersusOne; any other string, including
            // 'one_vs_rest', falls through to OneVersusRest.
            value = frame.getlocal(0).__getattr__("strategy")._eq(PyString.fromInterned("one_vs_one"));
            if (value.__nonzero__()) {
                frame.setline(66);
                // A fresh biF carries the current kernel, C and tol; the wrapper uses it to train
                // each binary sub-model on 0..k-1 labels left unscaled.
                value = frame.getglobal("OneVersusOne").__getattr__("fit").__call__(ts, frame.getlocal(1), frame.getlocal(2), frame.getglobal("biF").__call__(ts, frame.getlocal(0).__getattr__("kernel"), frame.getlocal(0).__getattr__("C"), frame.getlocal(0).__getattr__("tol")));
                frame.getlocal(0).__setattr__("_model", value);
                value = null;
            } else {
                frame.setline(68);
                value = frame.getglobal("OneVersusRest").__getattr__("fit").__call__(ts, frame.getlocal(1), frame.getlocal(2), frame.getglobal("biF").__call__(ts, frame.getlocal(0).__getattr__("kernel"), frame.getlocal(0).__getattr__("C"), frame.getlocal(0).__getattr__("tol")));
                frame.getlocal(0).__setattr__("_model", value);
                value = null;
            }
        }
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject predict$7(PyFrame frame, ThreadState ts) {
        frame.setline(71);
        // multiclass is set only by fit, so calling predict before fit fails at this lookup.
        PyObject result = frame.getlocal(0).__getattr__("multiclass");
        if (result.__nonzero__()) {
            frame.setline(72);
            // Multi-class wrappers already predict labels in 0..k-1, so their output is returned
            // unchanged.
            result = frame.getglobal("super").__call__(ts, frame.getglobal("SVM"), frame.getlocal(0)).__getattr__("predict").__call__(ts, frame.getlocal(1));
            frame.f_lasti = -1;
            return result;
        }
        frame.setline(74);
        // Local 2 is r, the raw binary prediction made by the model trained on -1/1 labels.
        result = frame.getglobal("super").__call__(ts, frame.getglobal("SVM"), frame.getlocal(0)).__getattr__("predict").__call__(ts, frame.getlocal(1));
        frame.setlocal(2, result);
        result = null;
        frame.setline(75);
        // binary predictions {-1, 1} back to {0, 1}
        result = frame.getlocal(2)._add(Py.newInteger(1))._div(Py.newInteger(2));
        frame.f_lasti = -1;
        return result;
    }

    /**
     * Builds each PyCode with its argument count, local names, name, starting source line and the
     * function index that call_function later switches on.
     */
    public svm$py(String string) {
        self = this;
        String[] emptyNames = new String[0];
        f$0 = Py.newCode(0, emptyNames, string, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
        emptyNames = new String[]{};
        biF$1 = Py.newCode(0, emptyNames, string, "biF", 10, false, false, self, 1, null, null, 0, 4096);
        String[] names = new String[]{"self", "kernel", "C", "tol"};
        __init__$2 = Py.newCode(4, names, string, "__init__", 11, false, false, self, 2, null, null, 0, 4097);
        names = new String[]{"self", "x", "y"};
        apply$3 = Py.newCode(3, names, string, "apply", 16, false, false, self, 3, null, null, 0, 4097);
        emptyNames = new String[]{};
        SVM$4 = Py.newCode(0, emptyNames, string, "SVM", 20, false, false, self, 4, null, null, 0, 4096);
        names = new String[]{"self", "kernel", "C", "tol", "strategy", "kwargs"};
        // The true flag collects extra keyword arguments into kwargs, local 5, which __init__$5
        // forwards to get_kernel.
        __init__$5 = Py.newCode(6, names, string, "__init__", 36, false, true, self, 5, null, null, 0, 4097);
        names = new String[]{"self", "x", "y", "k"};
        // Argument count 3 covers self, x and y; k is a plain local holding the class count.
        fit$6 = Py.newCode(3, names, string, "fit", 46, false, false, self, 6, null, null, 0, 4097);
        names = new String[]{"self", "x", "r"};
        // r is a local, not a parameter, since the argument count is 2.
        predict$7 = Py.newCode(2, names, string, "predict", 70, false, false, self, 7, null, null, 0, 4097);
    }

    /**
     * Returns the module body, so loading the module runs the imports and class definitions in
     * f$0.
     */
    public PyCode getMain() {
        return f$0;
    }

    public static void main(String[] string) throws Exception {
        // Builds this table with a fixed module name and runs its module body as a main program
        // with the given arguments.
        Py.runMain(CodeLoader.createSimpleBootstrap(new svm$py("miml/classification/svm$py").getMain()), string);
    }

    public static CodeBootstrap getCodeBootstrap() {
        // Lets the runtime create this table by reflection through the constructor that takes a
        // filename string.
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(svm$py.class);
    }

    /**
     * Maps the index stored in each PyCode to its method; an index outside 0 to 7 returns null.
     */
    public PyObject call_function(int n, PyFrame pyFrame, ThreadState threadState) {
        switch (n) {
            case 0: {
                return this.f$0(pyFrame, threadState);
            }
            case 1: {
                return this.biF$1(pyFrame, threadState);
            }
            case 2: {
                return this.__init__$2(pyFrame, threadState);
            }
            case 3: {
                return this.apply$3(pyFrame, threadState);
            }
            case 4: {
                return this.SVM$4(pyFrame, threadState);
            }
            case 5: {
                return this.__init__$5(pyFrame, threadState);
            }
            case 6: {
                return this.fit$6(pyFrame, threadState);
            }
            case 7: {
                return this.predict$7(pyFrame, threadState);
            }
        }
        return null;
    }
}
