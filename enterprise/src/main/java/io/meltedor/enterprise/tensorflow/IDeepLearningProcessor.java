/*
 * Contract for a detector that is fed encoded images one at a time and exposes the objects it last
 * recognized.
 */
package io.meltedor.enterprise.tensorflow;

import io.meltedor.datastore.db.types.TensorFlowObject;

import java.io.IOException;
import java.util.List;

public interface IDeepLearningProcessor {
	
	public void process(byte[] byteArray) throws IOException;
	
	public TensorFlowObject getLatestRecognizedObject();
	
	public List<TensorFlowObject> getObjects();

}
