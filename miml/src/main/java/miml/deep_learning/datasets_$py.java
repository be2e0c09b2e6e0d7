/*
 * Runs a Python module whose body imports MnistDataSetIterator from
 * org.deeplearning4j.datasets.iterator.impl and binds it under that name in the module namespace.
 * The constructor builds the module code object. Main or the bootstrap hands it to the runtime,
 * which calls back through call_function with index 0 to run the body.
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
@Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/deep_learning/datasets_.py")
@MTime(1609212653563L)
public class datasets_$py extends PyFunctionTable implements PyRunnable {
   /**
    * Set by the constructor, so the most recently built instance is the function table for
    * moduleCode.
    */
   static datasets_$py instance;
   static PyCode moduleCode;

   public datasets_$py(String filename) {
      instance = this;
      moduleCode = Py.newCode(0, new String[0], filename, "<module>", 0, false, false, instance, 0, (String[])null, (String[])null, 0, 4096);
   }

   public PyCode getMain() {
      return moduleCode;
   }

   public static void main(String[] args) throws Exception {
      // The string given here becomes the filename recorded in the module code object.
      Py.runMain(CodeLoader.createSimpleBootstrap(new datasets_$py("miml/deep_learning/datasets_$py").getMain()), args);
   }

   public static CodeBootstrap getCodeBootstrap() {
      return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(datasets_$py.class);
   }

   public PyObject call_function(int index, PyFrame frame, ThreadState state) {
      // Only index 0 exists, and any other index yields null.
      switch(index) {
      case 0:
         return this.f$0(frame, state);
      default:
         return null;
      }
   }

   // Module body: from org.deeplearning4j.datasets.iterator.impl import MnistDataSetIterator
   public PyObject f$0(PyFrame frame, ThreadState state) {
      frame.setline(1);
      String[] names = new String[]{"MnistDataSetIterator"};
      PyObject[] imported = imp.importFrom("org.deeplearning4j.datasets.iterator.impl", names, frame, -1);
      PyObject iteratorClass = imported[0];
      frame.setlocal("MnistDataSetIterator", iteratorClass);
      // Clears the Java local after binding, while the frame keeps the value.
      iteratorClass = null;
      frame.f_lasti = -1;
      return Py.None;
   }
}
