# SVM on three clusters of points made here; run from the repo root:
#   mvn -q -pl miml compile exec:java -Dexec.args=miml/examples/svm_example.py
import random
import mipylib.numeric as np
from miml.classification.svm import SVM

random.seed(1)
centers = [(0.0, 0.0), (4.0, 4.0), (0.0, 4.0)]
rows, labels = [], []
for c, (cx, cy) in enumerate(centers):
    for i in range(20):
        rows.append([random.gauss(cx, 0.5), random.gauss(cy, 0.5)])
        labels.append(c)
x = np.array(rows)
y = np.array(labels)

for strategy in ('one_vs_one', 'one_vs_rest'):
    model = SVM(kernel='gaussian', sigma=1.0, C=10, strategy=strategy)
    model.fit(x, y)
    pred = model.predict(x)
    right = sum(1 for i in range(len(y)) if pred[i] == y[i])
    print('%s: %d of %d training points right' % (strategy, right, len(y)))
    test = np.array([[0.2, -0.1], [3.8, 4.2], [0.1, 3.9]])
    p = model.predict(test)
    print('  predicted classes of (0.2,-0.1) (3.8,4.2) (0.1,3.9): %s' % [p[i] for i in range(len(p))])
