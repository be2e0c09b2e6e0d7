from org.deeplearning4j.nn.conf.layers import OutputLayer as JOutputLayer


class OutputLayer(object):
    '''
    Output layer of a network.

    :param nin: (*int*) Number of inputs.
    :param nout: (*int*) Number of outputs (classes).
    :param activation: (*Activation*) Activation function, or None for DL4J's OutputLayer default (softmax),
        not the network's.
    :param loss: (*LossFunction*) Loss function, or None for DL4J's default.
    '''

    def __init__(self, nin, nout, activation=None, loss=None):
        self.nout = nout
        b = JOutputLayer.Builder() if loss is None else JOutputLayer.Builder(loss)
        b.nIn(nin).nOut(nout)
        if activation is not None:
            b.activation(activation)
        self._layer = b.build()
