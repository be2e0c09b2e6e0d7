/*
 * Turns user-supplied names and option dictionaries into DL4J/ND4J training settings: updaters,
 * weight initialisations, loss functions and optimization algorithms. `f$0` imports the Java
 * classes into the module globals and then binds four Python functions. Each function body later
 * fetches those classes with `getglobal`, so the module body must run first. `get_updater` and
 * `get_weight_init` read options with `pop`, which removes the consumed keys from the caller's
 * dictionary. Unknown names make them return None. The loss and optimizer helpers instead pass the
 * uppercased name to an enum `valueOf`, which raises for a name it does not know.
 */
package miml.deep_learning;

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
import org.python.core.ThreadState;
import org.python.core.imp;

@APIVersion(38)
@MTime(1609081116081L)
@Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/deep_learning/network_util.py")
public class network_util$py extends PyFunctionTable implements PyRunnable {
    /**
     * Static and overwritten by each constructor call. Every code object built below refers back
     * to this instance.
     */
    static network_util$py self;
    static PyCode f$0;
    static PyCode get_updater$1;
    static PyCode get_weight_init$2;
    static PyCode get_loss_function$3;
    static PyCode get_optimizer$4;

    @Override
    public PyCode getMain() {
        return f$0;
    }

    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(network_util$py.class);
    }

    /**
     * Dispatches on the function index that the constructor gave each code object (0 to 4); an
     * unknown id returns null.
     */
    @Override
    public PyObject call_function(int id, PyFrame frame, ThreadState threadState) {
        switch (id) {
            case 0:
                return f$0(frame, threadState);
            case 1:
                return get_updater$1(frame, threadState);
            case 2:
                return get_weight_init$2(frame, threadState);
            case 3:
                return get_loss_function$3(frame, threadState);
            case 4:
                return get_optimizer$4(frame, threadState);
            default:
                return null;
        }
    }

    public PyObject f$0(PyFrame frame, ThreadState threadState) {

        //from org.nd4j.linalg.learning.config import Nesterovs, Sgd, Adam, AdaGrad
        frame.setline(1);
        // The returned array follows the order of the requested names, which is why indexes 0 to 3
        // map to `Nesterovs`, `Sgd`, `Adam` and `AdaGrad`.
        PyObject[] py_list0 = imp.importFrom("org.nd4j.linalg.learning.config", new String[]{
                "Nesterovs", "Sgd", "Adam", "AdaGrad"}, frame, -1);
        frame.setlocal("Nesterovs", py_list0[0]);
        frame.setlocal("Sgd", py_list0[1]);
        frame.setlocal("Adam", py_list0[2]);
        frame.setlocal("AdaGrad", py_list0[3]);

        //from org.deeplearning4j.nn.weights import WeightInit
        frame.setline(2);
        PyObject[] py_list1 = imp.importFrom("org.deeplearning4j.nn.weights", new String[]{"WeightInit"}, frame, -1);

        frame.setlocal("WeightInit", py_list1[0]);

        //from org.deeplearning4j.nn.conf.distribution import UniformDistribution
        frame.setline(3);
        PyObject[] py_list2 = imp.importFrom("org.deeplearning4j.nn.conf.distribution", new String[]{"UniformDistribution"}, frame, -1);

        frame.setlocal("UniformDistribution", py_list2[0]);

        //from org.nd4j.linalg.lossfunctions import LossFunctions
        frame.setline(4);
        PyObject[] py_list3 = imp.importFrom("org.nd4j.linalg.lossfunctions", new String[]{"LossFunctions"}, frame, -1);

        frame.setlocal("LossFunctions", py_list3[0]);

        //from org.nd4j.linalg.lossfunctions.impl import LossMCXENT
        frame.setline(5);
        PyObject[] py_list4 = imp.importFrom("org.nd4j.linalg.lossfunctions.impl", new String[]{"LossMCXENT"}, frame, -1);

        frame.setlocal("LossMCXENT", py_list4[0]);

        //from org.deeplearning4j.nn.api import OptimizationAlgorithm
        frame.setline(6);
        PyObject[] py_list5 = imp.importFrom("org.deeplearning4j.nn.api", new String[]{"OptimizationAlgorithm"}, frame, -1);

        frame.setlocal("OptimizationAlgorithm", py_list5[0]);

        //def get_updater(updater):
        frame.setline(8);
        // The defaults array is empty, so the parameter has no default and callers must pass it;
        // the string argument becomes the function's `__doc__`.
        PyObject[] py_defaults0 = new PyObject[]{};
        PyFunction func0 = new PyFunction(frame.f_globals, py_defaults0, get_updater$1, Py.newString("\n    Get updater.\n    :param updater: Updater dictionary.\n    :return: Updater\n    "));
        frame.setlocal("get_updater", func0);

        //def get_weight_init(kwargs):
        frame.setline(33);
        PyObject[] py_defaults1 = new PyObject[]{};
        PyFunction func1 = new PyFunction(frame.f_globals, py_defaults1, get_weight_init$2, Py.newString("\n    Get weight init\n    :param kwargs: Weight init dictionary\n    :return: Weight init\n    "));
        frame.setlocal("get_weight_init", func1);

        //def get_loss_function(name, **kwargs):
        frame.setline(47);
        PyObject[] py_defaults2 = new PyObject[]{};
        PyFunction func2 = new PyFunction(frame.f_globals, py_defaults2, get_loss_function$3, Py.newString("\n    Get loss function\n    :param name: (*string*) Loss function name\n    :param kwargs: Loss function parameters\n    :return: Loss function\n    "));
        frame.setlocal("get_loss_function", func2);

        //def get_optimizer(name):
        frame.setline(61);
        PyObject[] py_defaults3 = new PyObject[]{};
        PyFunction func3 = new PyFunction(frame.f_globals, py_defaults3, get_optimizer$4, Py.newString("\n    Get OptimizationAlgorithm enum\n    :param name: (*string*) Optimizer name\n    :return: OptimizationAlgorithm enum\n    "));
        frame.setlocal("get_optimizer", func3);

        return Py.None;
    }

    /**
     * Local slots follow the variable-name array set in the constructor: 0 `updater` (a dict), 1
     * `name`, 2 `learn_rate`, 3 `momentum`, 4 `beta1`, 5 `beta2`, 6 `epsilon`. For example,
     * `{'name': 'Adam', 'learn_rate': 0.01}` pops `name`, lowercases it to `adam`, and yields
     * `Adam(0.01, 0.9, 0.999, 1e-8)`. Keys that are not read stay in the caller's dict.
     */
    public PyObject get_updater$1(PyFrame frame, ThreadState threadState) {

        frame.setline(14);
        // `name` defaults to `nesterovs` and is lowercased, so matching ignores case; a value
        // without a `lower` method raises here.
        frame.setlocal(1, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("name"), Py.newString("nesterovs")).__getattr__("lower").__call__(threadState));
        frame.setline(15);
        PyObject comp = frame.getlocal(1);
        if ((comp = comp._eq(Py.newString("nesterovs"))).__nonzero__()) {
            frame.setline(16);
            // Defaults for Nesterov are a learning rate of 0.01 and a momentum of 0.9.
            frame.setlocal(2, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("learn_rate"), Py.newFloat(0.01)));
            frame.setline(17);
            frame.setlocal(3, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("momentum"), Py.newFloat(0.9)));
            frame.setline(18);
            return frame.getglobal("Nesterovs").__call__(threadState, frame.getlocal(2), frame.getlocal(3));
        } else {
            frame.setline(19);
            comp = frame.getlocal(1);
            if ((comp = comp._eq(Py.newString("sgd"))).__nonzero__()) {
                frame.setline(20);
                // Plain SGD uses a default learning rate of 0.1, ten times the Nesterov default.
                frame.setlocal(2, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("learn_rate"), Py.newFloat(0.1)));
                frame.setline(21);
                return frame.getglobal("Sgd").__call__(threadState, frame.getlocal(2));
            } else {
                frame.setline(22);
                comp = frame.getlocal(1);
                if ((comp = comp._eq(Py.newString("adam"))).__nonzero__()) {
                    frame.setline(23);
                    frame.setlocal(2, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("learn_rate"), Py.newFloat(0.001)));
                    frame.setline(24);
                    frame.setlocal(4, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("beta1"), Py.newFloat(0.9)));
                    frame.setline(25);
                    frame.setlocal(5, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("beta2"), Py.newFloat(0.999)));
                    frame.setline(26);
                    // `10E-9` equals 1e-8; beta1 and beta2 default to 0.9 and 0.999.
                    frame.setlocal(6, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("epsilon"), Py.newFloat(10E-9)));
                    frame.setline(27);
                    return frame.getglobal("Adam").__call__(threadState, frame.getlocal(2), frame.getlocal(4), frame.getlocal(5), frame.getlocal(6));
                } else {
                    frame.setline(28);
                    comp = frame.getlocal(1);
                    if ((comp = comp._eq(Py.newString("adagrad"))).__nonzero__()) {
                        frame.setline(29);
                        frame.setlocal(2, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("learn_rate"), Py.newFloat(0.1)));
                        frame.setline(30);
                        // `10E-7` equals 1e-6, reusing the `epsilon` slot that the Adam branch
                        // uses.
                        frame.setlocal(6, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("epsilon"), Py.newFloat(10E-7)));
                        frame.setline(31);
                        return frame.getglobal("AdaGrad").__call__(threadState, frame.getlocal(2), frame.getlocal(6));
                    }
                }
            }
        }
        // Reached for any name other than the four above, so the caller receives None instead of
        // an error.
        return Py.None;
    }

    /**
     * Slots are 0 `kwargs` (a dict), 1 `name`, 2 `lower` and 3 `upper`; the dict is mutated by the
     * `pop` calls.
     */
    public PyObject get_weight_init$2(PyFrame frame, ThreadState threadState) {

        frame.setline(39);
        // `name` defaults to `xavier` and is lowercased, so `Xavier` and `XAVIER` both match the
        // first branch.
        frame.setlocal(1, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("name"), Py.newString("xavier")).__getattr__("lower").__call__(threadState));
        frame.setline(40);
        PyObject comp = frame.getlocal(1);
        if ((comp = comp._eq(Py.newString("xavier"))).__nonzero__()) {
            frame.setline(41);
            // The name is uppercased again, so the lookup is `WeightInit.valueOf('XAVIER')`.
            return frame.getglobal("WeightInit").__getattr__("valueOf").__call__(threadState, frame.getlocal(1).__getattr__("upper").__call__(threadState));
        } else {
            frame.setline(42);
            comp = frame.getlocal(1);
            if ((comp = comp._eq(Py.newString("uniform"))).__nonzero__()) {
                frame.setline(43);
                // The bounds default to the integers 0 and 1, so `{'name': 'uniform'}` gives
                // `UniformDistribution(0, 1)`, a distribution object rather than a `WeightInit`
                // constant.
                frame.setlocal(2, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("lower"), Py.newInteger(0)));
                frame.setline(44);
                frame.setlocal(3, frame.getlocal(0).__getattr__("pop").__call__(threadState, Py.newString("upper"), Py.newInteger(1)));
                frame.setline(45);
                return frame.getglobal("UniformDistribution").__call__(threadState, frame.getlocal(2), frame.getlocal(3));
            }
        }
        // Any other name returns None.
        return Py.None;
    }

    /**
     * Slot 0 is `name` and slot 1 is the keyword-argument dict, flagged as such in the
     * constructor; slot 2 holds `weights`.
     */
    public PyObject get_loss_function$3(PyFrame frame, ThreadState threadState) {

        frame.setline(54);
        // Uppercasing makes matching case-insensitive: `'mse'` becomes `'MSE'` before the enum
        // lookup.
        frame.setlocal(0, frame.getlocal(0).__getattr__("upper").__call__(threadState));
        frame.setline(55);
        PyObject comp = frame.getlocal(0);
        if ((comp = comp._eq(Py.newString("LOSSMCXENT"))).__nonzero__()) {
            frame.setline(56);
            // `pop` has no default here, so calling with `'LossMCXENT'` but no `weights` keyword
            // raises KeyError.
            frame.setlocal(2, frame.getlocal(1).__getattr__("pop").__call__(threadState, Py.newString("weights")));
            frame.setline(57);
            return frame.getglobal("LossMCXENT").__call__(threadState, frame.getlocal(2));
        } else {
            frame.setline(59);
            // Any other name goes to the enum `valueOf`, which rejects names that are not
            // constants.
            return frame.getglobal("LossFunctions").__getattr__("LossFunction").__getattr__("valueOf").__call__(threadState, frame.getlocal(0));
        }
    }

    /**
     * The name is uppercased before the enum lookup, so `'abc_def'` is looked up as `'ABC_DEF'`;
     * an unknown name raises from `valueOf`.
     */
    public PyObject get_optimizer$4(PyFrame frame, ThreadState threadState) {

        frame.setline(67);
        frame.setlocal(0, frame.getlocal(0).__getattr__("upper").__call__(threadState));
        frame.setline(68);
        return frame.getglobal("OptimizationAlgorithm").__getattr__("valueOf").__call__(threadState, frame.getlocal(0));
    }

    /**
     * Each variable-name array fixes the slot order that `setlocal` and `getlocal` use by index.
     * The fifth argument from the end is the dispatch index that `call_function` switches on.
     */
    public network_util$py(String filename) {
        self = this;
        f$0 = Py.newCode(0, new String[]{}, filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
        get_updater$1 = Py.newCode(1, new String[]{"updater", "name", "learn_rate", "momentum", "beta1", "beta2", "epsilon"}, filename, "get_updater", 8, false, false, self, 1, null, null, 0, 4097);
        get_weight_init$2 = Py.newCode(1, new String[]{"kwargs", "name", "lower", "upper"}, filename, "get_weight_init", 33, false, false, self, 2, null, null, 0, 4097);
        get_loss_function$3 = Py.newCode(2, new String[]{"name", "kwargs", "weights"}, filename, "get_loss_function", 47, false, true, self, 3, null, null, 0, 4097);
        get_optimizer$4 = Py.newCode(1, new String[]{"name"}, filename, "get_optimizer", 61, false, false, self, 4, null, null, 0, 4097);
    }

    public static void main(String[] args) throws Exception {
        // Runs the module body as a top-level script, with `args` as its argument list.
        Py.runMain(CodeLoader.createSimpleBootstrap(new network_util$py("miml/deep_learning/network_util$py").getMain()), args);
    }
}
