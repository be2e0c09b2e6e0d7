/*
 * Checks that RunStats gathers the metadata of traced session runs and summarizes it per graph
 * node. A one-op graph that squares a float placeholder is run three times with RunStats' run
 * options, and each run's metadata bytes are added. The summary must then report three runs and a
 * row for the "product" node.
 */
package io.meltedor.enterprise.tensorflow.detection;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.proto.RunOptions;
import org.tensorflow.types.TFloat32;

class RunStatsTest {

	@Test
	void summarizesTracedRunsPerNode() throws Exception {
		try (Graph g = new Graph(); Session s = new Session(g); RunStats stats = new RunStats()) {
			Ops tf = Ops.create(g);
			Placeholder<TFloat32> x = tf.withName("x").placeholder(TFloat32.class);
			tf.withName("product").math.mul(x, x);
			for (int i = 0; i < 3; i++) {
				// Each run parses RunStats' serialized options into the runner, so the fetched
				// metadata is the kind RunStats reads. Both the fed scalar and the Result are
				// closed at the end of each iteration.
				try (TFloat32 value = TFloat32.scalarOf(i); Result r = s.runner().feed("x", value).fetch("product").setOptions(RunOptions.parseFrom(RunStats.runOptions())).runAndFetchMetadata()) {
					stats.add(r.getMetadata().get().toByteArray());
				}
			}
			String summary = stats.summary();
			assertTrue(summary.startsWith("Runs: 3,"), summary);
			// Requires a row of the count 3, an integer, a decimal, two spaces and the node name,
			// such as "   3   120   40.0  product".
			assertTrue(summary.matches("(?s).*\\n +3 +\\d+ +[\\d.]+  product\\n.*"), summary);
		}
	}
}
