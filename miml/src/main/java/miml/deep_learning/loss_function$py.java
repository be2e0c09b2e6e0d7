/*
 * Builds a Python module on the Jython runtime. The module imports the ND4J `LossFunctions` class
 * and defines a class `LossFunction`, whose attributes are the constants of
 * `LossFunctions.LossFunction` under their own names. `f$0` runs the module body: it binds
 * `LossFunctions` first and then calls `Py.makeClass`, which runs `LossFunction$1` as the class
 * body. That body reads `LossFunctions` back by name, so the import must come before the class
 * definition. The constructor fills the static code objects that `getMain` and `call_function`
 * rely on, so an instance must exist before either is used.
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
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.ThreadState;
import org.python.core.imp;

@APIVersion(38)
@MTime(1609924321235L)
@Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/deep_learning/loss_function.py")
public class loss_function$py extends PyFunctionTable implements PyRunnable {
    /**
     * Static and reassigned by every constructor call, so the last instance built is the one each
     * code object dispatches back to.
     */
    static loss_function$py self;
    /**
     * Created in the constructor with function index 0 and index 1 respectively; these indexes are
     * the ids `call_function` switches on.
     */
    static PyCode f$0;
    static PyCode LossFunction$1;

    @Override
    public PyCode getMain() {
        return f$0;
    }

    /**
     * The returned bootstrap builds this class through its single-String constructor, which is
     * what sets up the static code objects.
     */
    public static CodeBootstrap getCodeBootstrap() {
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(loss_function$py.class);
    }

    /**
     * The runtime calls back with the index passed to `Py.newCode` for the code object being run.
     * Any id other than 0 or 1 yields null rather than raising.
     */
    @Override
    public PyObject call_function(int id, PyFrame frame, ThreadState threadState) {
        switch (id) {
            case 0:
                return f$0(frame, threadState);
            case 1:
                return LossFunction$1(frame, threadState);
            default:
                return null;
        }
    }

    public PyObject f$0(PyFrame frame, ThreadState threadState) {

        //from org.nd4j.linalg.lossfunctions import LossFunctions
        frame.setline(1);
        // `importFrom` returns one object per requested name, in request order, so index 0 is
        // `LossFunctions`.
        PyObject[] py_list0 = imp.importFrom("org.nd4j.linalg.lossfunctions", new String[]{"LossFunctions"}, frame, -1);

        frame.setlocal("LossFunctions", py_list0[0]);

        //class LossFunction(object):
        frame.setline(3);
        // The only base is the builtin `object`, found through the module's name lookup.
        PyObject[] py_baseObjects = new PyObject[]{frame.getname("object")};
        PyCode py_code = LossFunction$1;
        // `Py.makeClass` runs the `LossFunction$1` body to get the class namespace and then
        // creates the class from it.
        PyObject p_clazz = Py.makeClass("LossFunction", py_baseObjects, py_code);
        frame.setlocal("LossFunction", p_clazz);


        return Py.None;
    }

    /**
     * Each step copies one constant, for example `LossFunction.MSE` ends up as the same object as
     * `LossFunctions.LossFunction.MSE`. If any constant is absent, the attribute lookup raises and
     * the whole module import fails. `getname` resolves `LossFunctions` from the module globals,
     * because the class body has no local of that name.
     */
    public PyObject LossFunction$1(PyFrame frame, ThreadState threadState) {

        // Records the defining module's `__name__` on the class, as a Python class statement does.
        frame.setlocal("__module__", frame.getname("__name__"));
        frame.setline(4);
        frame.setlocal("MSE", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("MSE"));
        frame.setline(5);
        frame.setlocal("L1", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("L1"));
        frame.setline(6);
        frame.setlocal("XENT", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("XENT"));
        frame.setline(7);
        frame.setlocal("MCXENT", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("MCXENT"));
        frame.setline(8);
        frame.setlocal("SPARSE_MCXENT", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("SPARSE_MCXENT"));
        frame.setline(9);
        frame.setlocal("SQUARED_LOSS", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("SQUARED_LOSS"));
        frame.setline(10);
        frame.setlocal("RECONSTRUCTION_CROSSENTROPY", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("RECONSTRUCTION_CROSSENTROPY"));
        frame.setline(11);
        frame.setlocal("NEGATIVELOGLIKELIHOOD", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("NEGATIVELOGLIKELIHOOD"));
        frame.setline(12);
        frame.setlocal("COSINE_PROXIMITY", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("COSINE_PROXIMITY"));
        frame.setline(13);
        frame.setlocal("HINGE", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("HINGE"));
        frame.setline(14);
        frame.setlocal("SQUARED_HINGE", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("SQUARED_HINGE"));
        frame.setline(15);
        frame.setlocal("KL_DIVERGENCE", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("KL_DIVERGENCE"));
        frame.setline(16);
        frame.setlocal("MEAN_ABSOLUTE_ERROR", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("MEAN_ABSOLUTE_ERROR"));
        frame.setline(17);
        frame.setlocal("L2", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("L2"));
        frame.setline(18);
        frame.setlocal("MEAN_ABSOLUTE_PERCENTAGE_ERROR", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("MEAN_ABSOLUTE_PERCENTAGE_ERROR"));
        frame.setline(19);
        frame.setlocal("MEAN_SQUARED_LOGARITHMIC_ERROR", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("MEAN_SQUARED_LOGARITHMIC_ERROR"));
        frame.setline(20);
        frame.setlocal("POISSON", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("POISSON"));
        frame.setline(21);
        frame.setlocal("WASSERSTEIN", frame.getname("LossFunctions").__getattr__("LossFunction").__getattr__("WASSERSTEIN"));

        // This locals mapping becomes the class dictionary that `makeClass` uses.
        return frame.getf_locals();
    }

    /**
     * The constructor must run before `getMain` or `call_function` is used, because until then the
     * static code fields are null.
     */
    public loss_function$py(String filename) {
        self = this;
        f$0 = Py.newCode(0, new String[]{}, filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
        LossFunction$1 = Py.newCode(0, new String[]{}, filename, "LossFunction", 3, false, false, self, 1, null, null, 0, 4096);
    }

    public static void main(String[] args) throws Exception {
        // Runs the module body as a top-level script, with `args` as its argument list.
        Py.runMain(CodeLoader.createSimpleBootstrap(new loss_function$py("miml/deep_learning/loss_function$py").getMain()), args);
    }
}
