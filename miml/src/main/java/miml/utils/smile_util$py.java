/*
 * Defines a Python module that the Jython runtime runs through this function table. f$0 imports
 * kernel and distance classes from smile.math, the NumericAttribute and SmileUtil Java classes,
 * and mipylib.numeric as np, then binds five functions into the module namespace. get_kernel and
 * get_distance turn a lowercased string key into a kernel or distance object. numeric_attributes
 * builds a list of NumericAttribute objects named "0" to "n-1". proximity uses get_distance and
 * fills a matrix of pairwise distances in Python, while pdist passes a Euclidean distance to
 * SmileUtil.proximity instead. Each body is reached through call_function by the index stored in
 * its PyCode, and reads its arguments and locals by slot number from the PyFrame.
 */
package miml.utils;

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
import org.python.core.PyTuple;
import org.python.core.ThreadState;
import org.python.core.imp;

/**
 * Keeps the module and function code objects in static fields, so all instances share them and
 * each new instance overwrites what they point to.
 */
@APIVersion(38)
@MTime(1575256534398L)
@Filename("D:/MyProgram/Java/MeteoInfoDev/toolbox/miml_dev/miml/utils/smile_util.py")
public class smile_util$py extends PyFunctionTable
  implements PyRunnable
{
  /**
   * The function table that the code objects call back into. The constructor sets it before any
   * Py.newCode call, because each of those calls receives it.
   */
  static smile_util$py self;
  /**
   * Code object for the module body, which f$0 runs and getMain returns.
   */
  static PyCode moduleCode;
  /**
   * Code objects for the five module-level functions. f$0 wraps each in a PyFunction, and each one
   * runs the method that call_function selects by its index.
   */
  static PyCode get_kernelCode;
  static PyCode get_distanceCode;
  static PyCode numeric_attributesCode;
  static PyCode proximityCode;
  static PyCode pdistCode;

  /**
   * Builds all six code objects against the given filename. The function index passed to each (0
   * to 5) must match the call_function case that runs its body. Each name array lists the locals
   * in slot order, so getlocal(0) in a body reads the first entry.
   */
  public smile_util$py(String filename)
  {
    self = this;
    // The module body takes no arguments and has no slot locals; it binds names by string through
    // setlocal.
    moduleCode = Py.newCode(0, new String[0], filename, "<module>", 0, false, false, self, 0, null, null, 0, 4096);
    String[] arrayOfString2 = new String[3];
    arrayOfString2[0] = "key";
    arrayOfString2[1] = "kwargs";
    arrayOfString2[2] = "sigma";
    // get_kernel takes key and a keyword-argument dict, enabled by the second boolean flag. sigma
    // is a plain local filled from that dict.
    get_kernelCode = Py.newCode(2, arrayOfString2, filename, "get_kernel", 16, false, true, self, 1, null, null, 0, 4097);
    String[] arrayOfString1 = new String[1];
    arrayOfString1[0] = "key";
    // get_distance has a single argument and no further locals.
    get_distanceCode = Py.newCode(1, arrayOfString1, filename, "get_distance", 65, false, false, self, 2, null, null, 0, 4097);
    String[] arrayOfString15 = new String[3];
    arrayOfString15[0] = "n";
    arrayOfString15[1] = "attrs";
    arrayOfString15[2] = "i";
    // numeric_attributes takes n, keeps the growing list in attrs and the loop counter in i.
    numeric_attributesCode = Py.newCode(1, arrayOfString15, filename, "numeric_attributes", 103, false, false, self, 3, null, null, 0, 4097);
    String[] arrayOfString14 = new String[7];
    arrayOfString14[0] = "data";
    arrayOfString14[1] = "dist";
    arrayOfString14[2] = "half";
    arrayOfString14[3] = "n";
    arrayOfString14[4] = "d";
    arrayOfString14[5] = "i";
    arrayOfString14[6] = "j";
    // proximity takes data, dist and half; n, d, i and j are its working locals in slots 3 to 6.
    proximityCode = Py.newCode(3, arrayOfString14, filename, "proximity", 116, false, false, self, 4, null, null, 0, 4097);
    String[] arrayOfString13 = new String[3];
    arrayOfString13[0] = "data";
    arrayOfString13[1] = "half";
    arrayOfString13[2] = "r";
    // pdist takes data and half and stores the SmileUtil result in r.
    pdistCode = Py.newCode(2, arrayOfString13, filename, "pdist", 142, false, false, self, 5, null, null, 0, 4097);
  }

  /**
   * Runs the module body once when the module is imported: binds the imported classes, then
   * creates each function with its docstring and with default values looked up at that moment.
   */
  public PyObject f$0(PyFrame frame, ThreadState ts)
  {
    // setline records the Python source position that the frame reports in tracebacks.
    frame.setline(2);
    String[] arrayOfString3 = new String[19];
    arrayOfString3[0] = "GaussianKernel";
    arrayOfString3[1] = "LinearKernel";
    arrayOfString3[2] = "BinarySparseGaussianKernel";
    arrayOfString3[3] = "BinarySparseHyperbolicTangentKernel";
    arrayOfString3[4] = "BinarySparseLinearKernel";
    arrayOfString3[5] = "BinarySparsePolynomialKernel";
    arrayOfString3[6] = "BinarySparseThinPlateSplineKernel";
    arrayOfString3[7] = "HellingerKernel";
    arrayOfString3[8] = "HyperbolicTangentKernel";
    arrayOfString3[9] = "LaplacianKernel";
    arrayOfString3[10] = "PearsonKernel";
    arrayOfString3[11] = "PolynomialKernel";
    arrayOfString3[12] = "SparseGaussianKernel";
    arrayOfString3[13] = "SparseHyperbolicTangentKernel";
    arrayOfString3[14] = "SparseLaplacianKernel";
    arrayOfString3[15] = "SparseLinearKernel";
    arrayOfString3[16] = "SparsePolynomialKernel";
    arrayOfString3[17] = "SparseThinPlateSplineKernel";
    arrayOfString3[18] = "ThinPlateSplineKernel";
    // Imports all nineteen kernel names in one call. The returned array follows the order of the
    // name array, which is how each element below is matched to its name.
    PyObject[] arrayOfPyObject = imp.importFrom("smile.math.kernel", arrayOfString3, frame, -1);
    frame.setlocal("GaussianKernel", arrayOfPyObject[0]);
    Object localObject1 = null;
    frame.setlocal("LinearKernel", arrayOfPyObject[1]);
    localObject1 = null;
    frame.setlocal("BinarySparseGaussianKernel", arrayOfPyObject[2]);
    localObject1 = null;
    frame.setlocal("BinarySparseHyperbolicTangentKernel", arrayOfPyObject[3]);
    localObject1 = null;
    frame.setlocal("BinarySparseLinearKernel", arrayOfPyObject[4]);
    localObject1 = null;
    frame.setlocal("BinarySparsePolynomialKernel", arrayOfPyObject[5]);
    localObject1 = null;
    frame.setlocal("BinarySparseThinPlateSplineKernel", arrayOfPyObject[6]);
    localObject1 = null;
    frame.setlocal("HellingerKernel", arrayOfPyObject[7]);
    localObject1 = null;
    frame.setlocal("HyperbolicTangentKernel", arrayOfPyObject[8]);
    localObject1 = null;
    frame.setlocal("LaplacianKernel", arrayOfPyObject[9]);
    localObject1 = null;
    frame.setlocal("PearsonKernel", arrayOfPyObject[10]);
    localObject1 = null;
    frame.setlocal("PolynomialKernel", arrayOfPyObject[11]);
    localObject1 = null;
    frame.setlocal("SparseGaussianKernel", arrayOfPyObject[12]);
    localObject1 = null;
    frame.setlocal("SparseHyperbolicTangentKernel", arrayOfPyObject[13]);
    localObject1 = null;
    frame.setlocal("SparseLaplacianKernel", arrayOfPyObject[14]);
    localObject1 = null;
    frame.setlocal("SparseLinearKernel", arrayOfPyObject[15]);
    localObject1 = null;
    frame.setlocal("SparsePolynomialKernel", arrayOfPyObject[16]);
    localObject1 = null;
    frame.setlocal("SparseThinPlateSplineKernel", arrayOfPyObject[17]);
    localObject1 = null;
    frame.setlocal("ThinPlateSplineKernel", arrayOfPyObject[18]);
    localObject1 = null;
    frame.setline(8);
    String[] arrayOfString2 = new String[13];
    arrayOfString2[0] = "EuclideanDistance";
    arrayOfString2[1] = "ChebyshevDistance";
    arrayOfString2[2] = "EditDistance";
    arrayOfString2[3] = "HammingDistance";
    arrayOfString2[4] = "JensenShannonDistance";
    arrayOfString2[5] = "LeeDistance";
    arrayOfString2[6] = "MahalanobisDistance";
    arrayOfString2[7] = "ManhattanDistance";
    arrayOfString2[8] = "MinkowskiDistance";
    arrayOfString2[9] = "SparseChebyshevDistance";
    arrayOfString2[10] = "SparseEuclideanDistance";
    arrayOfString2[11] = "SparseManhattanDistance";
    arrayOfString2[12] = "SparseMinkowskiDistance";
    // Same pattern for the thirteen distance classes, reusing the result array variable.
    arrayOfPyObject = imp.importFrom("smile.math.distance", arrayOfString2, frame, -1);
    frame.setlocal("EuclideanDistance", arrayOfPyObject[0]);
    localObject1 = null;
    frame.setlocal("ChebyshevDistance", arrayOfPyObject[1]);
    localObject1 = null;
    frame.setlocal("EditDistance", arrayOfPyObject[2]);
    localObject1 = null;
    frame.setlocal("HammingDistance", arrayOfPyObject[3]);
    localObject1 = null;
    frame.setlocal("JensenShannonDistance", arrayOfPyObject[4]);
    localObject1 = null;
    frame.setlocal("LeeDistance", arrayOfPyObject[5]);
    localObject1 = null;
    frame.setlocal("MahalanobisDistance", arrayOfPyObject[6]);
    localObject1 = null;
    frame.setlocal("ManhattanDistance", arrayOfPyObject[7]);
    localObject1 = null;
    frame.setlocal("MinkowskiDistance", arrayOfPyObject[8]);
    localObject1 = null;
    frame.setlocal("SparseChebyshevDistance", arrayOfPyObject[9]);
    localObject1 = null;
    frame.setlocal("SparseEuclideanDistance", arrayOfPyObject[10]);
    localObject1 = null;
    frame.setlocal("SparseManhattanDistance", arrayOfPyObject[11]);
    localObject1 = null;
    frame.setlocal("SparseMinkowskiDistance", arrayOfPyObject[12]);
    localObject1 = null;
    frame.setline(12);
    String[] arrayOfString1 = new String[1];
    arrayOfString1[0] = "NumericAttribute";
    // NumericAttribute and SmileUtil come from Java packages and are imported by name like Python
    // modules.
    frame.setlocal("NumericAttribute", imp.importFrom("org.meteothink.miml.data", arrayOfString1, frame, -1)[0]);
    localObject1 = null;
    frame.setline(13);
    arrayOfString3 = new String[1];
    arrayOfString3[0] = "SmileUtil";
    frame.setlocal("SmileUtil", imp.importFrom("org.meteothink.miml.util", arrayOfString3, frame, -1)[0]);
    localObject1 = null;
    frame.setline(14);
    // The whole mipylib.numeric module is bound as np; proximity and pdist use its full, nan and
    // array.
    frame.setlocal("np", imp.importOneAs("mipylib.numeric", frame, -1));
    localObject1 = null;
    frame.setline(16);
    // get_kernel, get_distance and numeric_attributes are created with no default values, so every
    // positional argument must be passed.
    PyObject[] arrayOfPyObject1 = Py.EmptyObjects;
    // The docstring given here becomes the function's __doc__.
    frame.setlocal("get_kernel", new PyFunction(frame.f_globals, arrayOfPyObject1, get_kernelCode, PyString.fromInterned("\n    Get kernel object.\n    \n    :param key: (*string*) Kernel key.\n    \n    :returns: Kernel object.\n    ")));
    localObject1 = null;
    frame.setline(65);
    arrayOfPyObject1 = Py.EmptyObjects;
    frame.setlocal("get_distance", new PyFunction(frame.f_globals, arrayOfPyObject1, get_distanceCode, PyString.fromInterned("\n    Get distance object.\n    \n    :param key: (*string*) Distance key.\n    \n    :returns: Distance object.\n    ")));
    localObject1 = null;
    frame.setline(103);
    arrayOfPyObject1 = Py.EmptyObjects;
    frame.setlocal("numeric_attributes", new PyFunction(frame.f_globals, arrayOfPyObject1, numeric_attributesCode, PyString.fromInterned("\n    Get numeric attributes\n    \n    :param n: (*int*) Attribute number.\n    \n    :returns: Numeric attributes\n    ")));
    localObject1 = null;
    frame.setline(116);
    // proximity gets one default, the value of True looked up when the module runs, and it applies
    // to its last parameter, half.
    PyObject[] arrayOfPyObject2 = new PyObject[1];
    arrayOfPyObject2[0] = frame.getname("True");
    frame.setlocal("proximity", new PyFunction(frame.f_globals, arrayOfPyObject2, proximityCode, PyString.fromInterned("\n    Returns the proximity matrix of a dataset for given distance function.\n    \n    :param data: (*array*) The data set.\n    :param dist: (*string*) The distance function.\n    :param half: (*boolean*) If true, only the lower half of matrix is allocated to save space.\n    \n    :returns: (*array*) The lower half of proximity matrix.\n    ")));
    localObject1 = null;
    frame.setline(142);
    arrayOfPyObject2 = new PyObject[1];
    // pdist defaults half to False, unlike proximity, and passes that flag unchanged to
    // SmileUtil.proximity.
    arrayOfPyObject2[0] = frame.getname("False");
    frame.setlocal("pdist", new PyFunction(frame.f_globals, arrayOfPyObject2, pdistCode, PyString.fromInterned("\n    Returns the pairwise Euclidean distance matrix.\n    \n    :param data: (*array*) The data set.\n    :param half: (*boolean*) If true, only the lower half of matrix is allocated to save space.\n    \n    :returns: (*array*) The lower half of proximity matrix.\n    ")));
    localObject1 = null;
    // Marks the frame as finished before returning None, the result of running a module body.
    frame.f_lasti = -1;
    return Py.None;
  }

  /**
   * Maps a kernel key to a new kernel object by comparing the lowercased key against fixed strings
   * in order and returning on the first match. Only "gaussian" reads from the keyword arguments. A
   * key that matches none of the strings makes the function return None rather than raise.
   */
  public PyObject get_kernel$1(PyFrame frame, ThreadState ts)
  {
    frame.setline(23);
    // The docstring literal is evaluated here and discarded; the function's __doc__ comes from the
    // PyFunction built in f$0.
    PyString.fromInterned("\n    Get kernel object.\n    \n    :param key: (*string*) Kernel key.\n    \n    :returns: Kernel object.\n    ");
    frame.setline(24);
    // Lowercasing key first makes matching case-insensitive, so "Gaussian" and "GAUSSIAN" both
    // take the first branch. A key without a lower method fails here with an attribute error.
    frame.setlocal(0, frame.getlocal(0).__getattr__("lower").__call__(ts));
    Object localObject1 = null;
    frame.setline(25);
    // _eq returns a Python object and __nonzero__ turns it into the Java boolean that picks the
    // branch. Each matching branch returns at once, so later keys are never compared.
    PyObject localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("gaussian"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(26);
      // pop removes sigma from the keyword dict and falls back to 1.0 when it is absent. So
      // get_kernel("gaussian") builds GaussianKernel(1.0), and get_kernel("gaussian", sigma=2.5)
      // builds GaussianKernel(2.5).
      frame.setlocal(2, frame.getlocal(1).__getattr__("pop").__call__(ts, PyString.fromInterned("sigma"), Py.newFloat(1.0D)));
      localObject1 = null;
      frame.setline(27);
      localPyObject1 = frame.getglobal("GaussianKernel").__call__(ts, frame.getlocal(2));
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(28);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("linear"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(29);
      // Every kernel from here on is built with no arguments, so keyword arguments such as sigma
      // are ignored for it.
      localPyObject1 = frame.getglobal("LinearKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(30);
    // Short keys such as "bsgk", "bshtk", "bslk", "bspk" and "bstpsk" are matched literally and
    // select the BinarySparse kernels named in their branches.
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("bsgk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(31);
      localPyObject1 = frame.getglobal("BinarySparseGaussianKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(32);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("bshtk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(33);
      localPyObject1 = frame.getglobal("BinarySparseHyperbolicTangentKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(34);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("bslk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(35);
      localPyObject1 = frame.getglobal("BinarySparseLinearKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(36);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("bspk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(37);
      localPyObject1 = frame.getglobal("BinarySparsePolynomialKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(38);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("bstpsk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(39);
      localPyObject1 = frame.getglobal("BinarySparseThinPlateSplineKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(40);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("helling"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(41);
      localPyObject1 = frame.getglobal("HellingerKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(42);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("hyperbolic"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(43);
      localPyObject1 = frame.getglobal("HyperbolicTangentKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(44);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("laplacian"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(45);
      localPyObject1 = frame.getglobal("LaplacianKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(46);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("pearson"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(47);
      localPyObject1 = frame.getglobal("PearsonKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(48);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("polynomia"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(49);
      localPyObject1 = frame.getglobal("PolynomialKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(50);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_gaussian"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(51);
      localPyObject1 = frame.getglobal("SparseGaussianKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(52);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_hyperbolic"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(53);
      localPyObject1 = frame.getglobal("SparseHyperbolicTangentKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(54);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_laplacian"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(55);
      localPyObject1 = frame.getglobal("SparseLaplacianKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(56);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_linear"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(57);
      localPyObject1 = frame.getglobal("SparseLinearKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(58);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_polynomia"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(59);
      localPyObject1 = frame.getglobal("SparsePolynomialKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(60);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("stpsk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(61);
      localPyObject1 = frame.getglobal("SparseThinPlateSplineKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(62);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("tpsk"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(63);
      localPyObject1 = frame.getglobal("ThinPlateSplineKernel").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    // Reached only when no key matched, so the caller receives None instead of a kernel.
    frame.f_lasti = -1;
    return Py.None;
  }

  /**
   * Maps a distance key to a new distance object, lowercasing it and testing fixed names in order
   * like get_kernel. Unlike get_kernel, an unmatched key falls back to EuclideanDistance(), so
   * "cosine" yields a Euclidean distance rather than None.
   */
  public PyObject get_distance$2(PyFrame frame, ThreadState ts)
  {
    frame.setline(72);
    PyString.fromInterned("\n    Get distance object.\n    \n    :param key: (*string*) Distance key.\n    \n    :returns: Distance object.\n    ");
    frame.setline(73);
    // Uses the same case-insensitive matching as get_kernel, so key must have a lower method.
    frame.setlocal(0, frame.getlocal(0).__getattr__("lower").__call__(ts));
    Object localObject1 = null;
    frame.setline(74);
    // Branches return on the first match, so each listed key selects exactly one class.
    PyObject localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("euclidean"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(75);
      localPyObject1 = frame.getglobal("EuclideanDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(76);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("chebyshev"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(77);
      localPyObject1 = frame.getglobal("ChebyshevDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(78);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("edit"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(79);
      localPyObject1 = frame.getglobal("EditDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(80);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("hamming"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(81);
      localPyObject1 = frame.getglobal("HammingDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(82);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("jensen_shannon"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(83);
      localPyObject1 = frame.getglobal("JensenShannonDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(84);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("lee"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(85);
      localPyObject1 = frame.getglobal("LeeDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(86);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("mahalanobis"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(87);
      localPyObject1 = frame.getglobal("MahalanobisDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(88);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("manhattan"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(89);
      localPyObject1 = frame.getglobal("ManhattanDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(90);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("minkowski"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(91);
      localPyObject1 = frame.getglobal("MinkowskiDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(92);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_chebyshev"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(93);
      localPyObject1 = frame.getglobal("SparseChebyshevDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(94);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_euclidean"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(95);
      localPyObject1 = frame.getglobal("SparseEuclideanDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(96);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_manhattan"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(97);
      localPyObject1 = frame.getglobal("SparseManhattanDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    frame.setline(98);
    localPyObject1 = frame.getlocal(0)._eq(PyString.fromInterned("sparse_minkowski"));
    localObject1 = null;
    if (localPyObject1.__nonzero__()) {
      frame.setline(99);
      localPyObject1 = frame.getglobal("SparseMinkowskiDistance").__call__(ts);
      frame.f_lasti = -1;
      return localPyObject1;
    }
    // Fallback for any key not listed above, such as "cosine".
    frame.setline(101);
    localPyObject1 = frame.getglobal("EuclideanDistance").__call__(ts);
    frame.f_lasti = -1;
    return localPyObject1;
  }

  /**
   * Builds a fresh list of n NumericAttribute objects, each named by the decimal string of its
   * position. n = 3 gives attributes named "0", "1" and "2"; n = 0 gives an empty list.
   */
  public PyObject numeric_attributes$3(PyFrame frame, ThreadState ts)
  {
    frame.setline(110);
    PyString.fromInterned("\n    Get numeric attributes\n    \n    :param n: (*int*) Attribute number.\n    \n    :returns: Numeric attributes\n    ");
    frame.setline(111);
    frame.setlocal(1, new PyList(Py.EmptyObjects));
    Object localObject1 = null;
    frame.setline(112);
    // range(n) drives the loop, so an n that range rejects fails here before any attribute is
    // made.
    PyObject localPyObject1 = frame.getglobal("range").__call__(ts, frame.getlocal(0)).__iter__();
    while (true)
    {
      frame.setline(112);
      PyObject localPyObject2 = localPyObject1.__iternext__();
      if (localPyObject2 == null) {
        break;
      }
      frame.setlocal(2, localPyObject2);
      frame.setline(113);
      // str(i) names each attribute, so the list order and the names agree.
      frame.getlocal(1).__getattr__("append").__call__(ts, frame.getglobal("NumericAttribute").__call__(ts, frame.getglobal("str").__call__(ts, frame.getlocal(2))));
    }
    frame.setline(114);
    localPyObject1 = frame.getlocal(1);
    frame.f_lasti = -1;
    return localPyObject1;
  }

  /**
   * Computes pairwise distances between the items of data with the distance object chosen by the
   * dist key, in one of two layouts chosen by half. Both layouts leave the diagonal as NaN because
   * the inner loop stops before j reaches i. The result is passed through np.array before it is
   * returned.
   */
  public PyObject proximity$4(PyFrame frame, ThreadState ts)
  {
    frame.setline(125);
    PyString.fromInterned("\n    Returns the proximity matrix of a dataset for given distance function.\n    \n    :param data: (*array*) The data set.\n    :param dist: (*string*) The distance function.\n    :param half: (*boolean*) If true, only the lower half of matrix is allocated to save space.\n    \n    :returns: (*array*) The lower half of proximity matrix.\n    ");
    frame.setline(126);
    // dist arrives as a key and is replaced in its own slot by the object from get_distance, so an
    // unknown key still gives Euclidean distances.
    frame.setlocal(1, frame.getglobal("get_distance").__call__(ts, frame.getlocal(1)));
    Object localObject1 = null;
    frame.setline(127);
    // n is the length of data along its first axis; each item there is treated as one point.
    frame.setlocal(3, frame.getglobal("len").__call__(ts, frame.getlocal(0)));
    Object localObject2 = null;
    frame.setline(128);
    PyObject localPyObject1;
    PyObject localPyObject2;
    // half picks the layout: a list of rows that grow by one cell when true, a square n by n array
    // when false.
    if (frame.getlocal(2).__nonzero__()) {
      frame.setline(129);
      frame.setlocal(4, new PyList(Py.EmptyObjects));
      localObject2 = null;
      frame.setline(130);
      localPyObject1 = frame.getglobal("range").__call__(ts, frame.getlocal(3)).__iter__();
      while (true)
      {
        frame.setline(130);
        localPyObject2 = localPyObject1.__iternext__();
        if (localPyObject2 == null) {
          break;
        }
        frame.setlocal(5, localPyObject2);
        frame.setline(131);
        // Row i has i + 1 cells, all NaN at first. For n = 3 the rows start as [nan], [nan, nan],
        // [nan, nan, nan].
        frame.getlocal(4).__getattr__("append").__call__(ts, frame.getglobal("np").__getattr__("full").__call__(ts, frame.getlocal(5)._add(Py.newInteger(1)), frame.getglobal("np").__getattr__("nan")));
        frame.setline(132);
        // j runs from 0 to i - 1, so only cells strictly below the diagonal are filled, and the
        // last cell of each row keeps its NaN.
        PyObject localPyObject3 = frame.getglobal("range").__call__(ts, frame.getlocal(5)).__iter__();
        while (true)
        {
          frame.setline(132);
          PyObject localPyObject4 = localPyObject3.__iternext__();
          if (localPyObject4 == null) {
            break;
          }
          frame.setlocal(6, localPyObject4);
          frame.setline(133);
          // data[i] and data[j] are taken by position, so data must support integer indexing along
          // its first axis.
          localPyObject4 = frame.getlocal(1).__getattr__("d").__call__(ts, frame.getlocal(0).__getitem__(frame.getlocal(5)), frame.getlocal(0).__getitem__(frame.getlocal(6)));
          // Row i must already be in d, which is why it is appended before this inner loop. For n
          // = 3 the filled rows are [nan], [d(1,0), nan], [d(2,0), d(2,1), nan], where d(i,j)
          // means dist.d(data[i], data[j]).
          frame.getlocal(4).__getitem__(frame.getlocal(5)).__setitem__(frame.getlocal(6), localPyObject4);
          Object localObject3 = null;
        }
      }
    } else {
      frame.setline(135);
      // The full layout starts as an n by n array of NaN, so any cell not written below, including
      // the whole diagonal, stays NaN.
      frame.setlocal(4, frame.getglobal("np").__getattr__("full").__call__(ts, new PyTuple(new PyObject[] { frame.getlocal(3), frame.getlocal(3) }), frame.getglobal("np").__getattr__("nan")));
      localObject2 = null;
      frame.setline(136);
      localPyObject1 = frame.getglobal("range").__call__(ts, frame.getlocal(3)).__iter__();
      while (true)
      {
        frame.setline(136);
        localPyObject2 = localPyObject1.__iternext__();
        if (localPyObject2 == null) {
          break;
        }
        frame.setlocal(5, localPyObject2);
        frame.setline(137);
        PyObject localPyObject5 = frame.getglobal("range").__call__(ts, frame.getlocal(5)).__iter__();
        while (true)
        {
          frame.setline(137);
          PyObject localPyObject6 = localPyObject5.__iternext__();
          if (localPyObject6 == null) {
            break;
          }
          frame.setlocal(6, localPyObject6);
          frame.setline(138);
          localPyObject6 = frame.getlocal(1).__getattr__("d").__call__(ts, frame.getlocal(0).__getitem__(frame.getlocal(5)), frame.getlocal(0).__getitem__(frame.getlocal(6)));
          // Each distance is computed once, for j < i only, and written at (i, j) first.
          frame.getlocal(4).__setitem__(new PyTuple(new PyObject[] { frame.getlocal(5), frame.getlocal(6) }), localPyObject6);
          Object localObject4 = null;
          frame.setline(139);
          localPyObject6 = frame.getlocal(4).__getitem__(new PyTuple(new PyObject[] { frame.getlocal(5), frame.getlocal(6) }));
          // The value is read back from (i, j) and mirrored to (j, i). This makes the matrix
          // symmetric while d is called only n*(n-1)/2 times; for n = 4 that is 6 calls.
          frame.getlocal(4).__setitem__(new PyTuple(new PyObject[] { frame.getlocal(6), frame.getlocal(5) }), localPyObject6);
          Object localObject5 = null;
        }
      }
    }

    frame.setline(140);
    // Both layouts go through np.array; in the half layout it receives the list of unequal rows.
    localPyObject1 = frame.getglobal("np").__getattr__("array").__call__(ts, frame.getlocal(4));
    frame.f_lasti = -1;
    return localPyObject1;
  }

  /**
   * Pairwise Euclidean distances computed through SmileUtil.proximity, in the layout that half
   * asks for.
   */
  public PyObject pdist$5(PyFrame frame, ThreadState ts)
  {
    frame.setline(150);
    PyString.fromInterned("\n    Returns the pairwise Euclidean distance matrix.\n    \n    :param data: (*array*) The data set.\n    :param half: (*boolean*) If true, only the lower half of matrix is allocated to save space.\n    \n    :returns: (*array*) The lower half of proximity matrix.\n    ");
    frame.setline(151);
    // A new EuclideanDistance is built on each call and passed with half unchanged. The layout of
    // r is whatever SmileUtil.proximity produces for that flag.
    frame.setlocal(2, frame.getglobal("SmileUtil").__getattr__("proximity").__call__(ts, frame.getlocal(0), frame.getglobal("EuclideanDistance").__call__(ts), frame.getlocal(1)));
    Object localObject1 = null;
    frame.setline(152);
    // r is wrapped with np.array before it is returned.
    PyObject localPyObject1 = frame.getglobal("np").__getattr__("array").__call__(ts, frame.getlocal(2));
    frame.f_lasti = -1;
    return localPyObject1;
  }

  /**
   * Gives the runtime the module body's code object, whose execution starts at f$0.
   */
  public PyCode getMain()
  {
    return moduleCode;
  }

  /**
   * Runs the module as a program. The constructor must run first, because it creates moduleCode
   * and the function code objects that getMain returns.
   */
  public static void main(String[] args) throws Exception
  {
    Py.runMain(CodeLoader.createSimpleBootstrap(new smile_util$py("miml/utils/smile_util$py").getMain()), args);
  }

  /**
   * Lets the Jython runtime load the module by creating an instance through the constructor that
   * takes a filename.
   */
  public static CodeBootstrap getCodeBootstrap()
  {
    return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(smile_util$py.class);
  }

  /**
   * Runs the body of a function for its code object. index is the number given to Py.newCode in
   * the constructor, so these cases and those numbers must stay in step.
   */
  public PyObject call_function(int index, PyFrame frame, ThreadState ts)
  {
    switch (index) {
    // An index with no case returns Java null rather than a Python value.
    default: 
      return null;
    case 0: 
      return f$0(frame, ts);
    case 1: 
      return get_kernel$1(frame, ts);
    case 2: 
      return get_distance$2(frame, ts);
    case 3: 
      return numeric_attributes$3(frame, ts);
    case 4: 
      return proximity$4(frame, ts);
    case 5: 
      return pdist$5(frame, ts);
    }
  }
}
