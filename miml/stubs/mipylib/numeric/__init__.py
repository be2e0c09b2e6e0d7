# Stand-in for mipylib.numeric (another program's array library, imported as np; not to be had here).
# Only the members the miml modules call: array, full, nan and an array type with _array,
# tojarray, max, ndim, len, indexing, item set, row slices, + - * / with a number and copy.
# Values are kept in Python lists: a list of numbers (1-D) or a list of rows (2-D); a list of
# rows of unequal length makes a 1-D array of row arrays. A Java method given an array gets a
# Java double[] / double[][] (int[] / int[][] if asked and all values are integers).
import jarray
from java.lang import Class
from org.python.core import Py

nan = float('nan')


class NDArray(object):

    def __init__(self, data, ndim):
        self._d = data
        self.ndim = ndim

    def __len__(self):
        return len(self._d)

    def __getitem__(self, k):
        if isinstance(k, tuple):
            return self._d[k[0]][k[1]]
        if isinstance(k, slice):
            return NDArray(self._d[k], self.ndim)
        if self.ndim == 2:
            return NDArray(self._d[k], 1)
        return self._d[k]

    def __setitem__(self, k, v):
        if isinstance(k, tuple):
            self._d[k[0]][k[1]] = v
        else:
            self._d[k] = v

    def _map(self, f):
        if self.ndim == 2:
            return NDArray([[f(v) for v in r] for r in self._d], 2)
        return NDArray([f(v) for v in self._d], 1)

    def __add__(self, n):
        return self._map(lambda v: v + n)

    def __sub__(self, n):
        return self._map(lambda v: v - n)

    def __mul__(self, n):
        return self._map(lambda v: v * n)

    def __div__(self, n):
        return self._map(lambda v: v / n)

    def copy(self):
        return self._map(lambda v: v)

    def _values(self):
        return [v for r in self._d for v in r] if self.ndim == 2 else self._d

    def max(self):
        return max(self._values())

    def tojarray(self, dtype):
        t = 'i' if dtype == 'int' else 'd'
        c = int if t == 'i' else float
        if self.ndim == 1:
            return jarray.array([c(v) for v in self._d], t)
        return jarray.array([jarray.array([c(v) for v in r], t) for r in self._d],
                            Class.forName('[' + t.upper()))

    @property
    def _array(self):
        return self.tojarray('double')

    def __tojava__(self, cls):
        ints = all(isinstance(v, (int, long)) for v in self._values())
        for t in (('double', 'int') if ints else ('double',)):
            a = self.tojarray(t)
            if cls.isInstance(a):
                return a
        return Py.NoConversion


def full(shape, value):
    if isinstance(shape, tuple):
        return NDArray([[value] * shape[1] for i in range(shape[0])], 2)
    return NDArray([value] * shape, 1)


def array(obj):
    rows = list(obj)
    if not rows or not hasattr(rows[0], '__len__'):
        return NDArray(rows, 1)
    rows = [list(r) for r in rows]
    if len(set(len(r) for r in rows)) == 1:
        return NDArray(rows, 2)
    return NDArray([NDArray(r, 1) for r in rows], 1)
