import mipylib.numeric as np


class Classifer(object):
    '''
    Base of the classifiers: a subclass's fit sets the smile model, self._model.
    '''

    def __init__(self):
        self._model = None

    def fit(self, x, y):
        '''
        Learn from input data and labels; the subclass trains the model.

        :param x: (*array*) Training samples. 2D array.
        :param y: (*array*) Training labels.
        '''
        pass

    def predict(self, x):
        '''
        Predict the class labels of the samples.

        :param x: (*array*) Samples. 2D array.

        :returns: (*array*) The predicted labels.
        '''
        return np.array(self._model.predict(x.tojarray('double')))
