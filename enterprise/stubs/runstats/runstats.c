/*
 * Stand-in for TensorFlow's native run-stats library, which can't be had here: the JNI side of
 * io.meltedor.enterprise.tensorflow.detection.RunStats. It reads serialized RunMetadata protocol
 * buffers (RunMetadata.step_stats = 1 -> StepStats.dev_stats = 1 -> DeviceStepStats.node_stats = 2
 * -> NodeExecStats: node_name = 1, all_start_micros = 2, op_end_rel_micros = 4,
 * all_end_rel_micros = 5) and sums, per node, how often it ran and for how long.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *name; int64_t count, total; } node_t;
typedef struct { node_t *nodes; int n, cap; int64_t runs, run_total; } stats_t;
typedef struct { const uint8_t *p, *end; } buf_t;

static int varint(buf_t *b, uint64_t *v) {
	*v = 0;
	for (int shift = 0; b->p < b->end && shift < 64; shift += 7) {
		uint8_t c = *b->p++;
		*v |= (uint64_t) (c & 0x7f) << shift;
		if (!(c & 0x80)) return 1;
	}
	return 0;
}

/* Reads the next field: its number, wire type, varint value or bytes. Returns 0 at the end, -1 if malformed. */
static int field(buf_t *b, int *num, uint64_t *v, buf_t *sub) {
	uint64_t key;
	*v = 0;
	if (b->p >= b->end) return 0;
	if (!varint(b, &key)) return -1;
	*num = (int) (key >> 3);
	switch (key & 7) {
	case 0: return varint(b, v) ? 1 : -1;
	case 1: if (b->end - b->p < 8) return -1; b->p += 8; return 1;
	case 5: if (b->end - b->p < 4) return -1; b->p += 4; return 1;
	case 2:
		if (!varint(b, v) || *v > (uint64_t) (b->end - b->p)) return -1;
		sub->p = b->p; sub->end = b->p + *v; b->p = sub->end;
		*num |= 1 << 29; /* marks a length-delimited field */
		return 1;
	default: return -1;
	}
}
#define LEN(n) ((n) | 1 << 29)

static void add_node(stats_t *s, const uint8_t *name, size_t len, int64_t micros) {
	for (int i = 0; i < s->n; i++) {
		if (strlen(s->nodes[i].name) == len && !memcmp(s->nodes[i].name, name, len)) {
			s->nodes[i].count++; s->nodes[i].total += micros;
			return;
		}
	}
	if (s->n == s->cap) {
		s->cap = s->cap ? s->cap * 2 : 16;
		s->nodes = realloc(s->nodes, s->cap * sizeof(node_t));
	}
	node_t *node = &s->nodes[s->n++];
	node->name = malloc(len + 1);
	memcpy(node->name, name, len); node->name[len] = 0;
	node->count = 1; node->total = micros;
}

/* Walks one RunMetadata; with s == NULL it only checks that it can be read. Returns 0 if malformed. */
static int parse(buf_t md, stats_t *s) {
	buf_t step, dev, node, sub, name;
	uint64_t v;
	int num, r, seen = 0;
	int64_t run_start = 0, run_end = 0;
	while ((r = field(&md, &num, &v, &step)) > 0) {
		if (num != LEN(1)) continue;
		while ((r = field(&step, &num, &v, &dev)) > 0) {
			if (num != LEN(1)) continue;
			while ((r = field(&dev, &num, &v, &node)) > 0) {
				if (num != LEN(2)) continue;
				int64_t start = 0, op_end = 0, all_end = 0;
				name.p = name.end = node.p;
				while ((r = field(&node, &num, &v, &sub)) > 0) {
					if (num == LEN(1)) name = sub;
					else if (num == 2) start = (int64_t) v;
					else if (num == 4) op_end = (int64_t) v;
					else if (num == 5) all_end = (int64_t) v;
				}
				if (r < 0) return 0;
				if (!s) continue;
				int64_t micros = all_end ? all_end : op_end;
				add_node(s, name.p, name.end - name.p, micros);
				if (!seen || start < run_start) run_start = start;
				if (!seen || start + micros > run_end) run_end = start + micros;
				seen = 1;
			}
			if (r < 0) return 0;
		}
		if (r < 0) return 0;
	}
	if (r < 0) return 0;
	if (s) {
		s->runs++;
		s->run_total += run_end - run_start;
	}
	return 1;
}

JNIEXPORT jlong JNICALL Java_io_meltedor_enterprise_tensorflow_detection_RunStats_allocate(JNIEnv *env, jclass c) {
	return (jlong) (intptr_t) calloc(1, sizeof(stats_t));
}

JNIEXPORT void JNICALL Java_io_meltedor_enterprise_tensorflow_detection_RunStats_delete(JNIEnv *env, jclass c, jlong handle) {
	stats_t *s = (stats_t *) (intptr_t) handle;
	for (int i = 0; i < s->n; i++) free(s->nodes[i].name);
	free(s->nodes);
	free(s);
}

JNIEXPORT void JNICALL Java_io_meltedor_enterprise_tensorflow_detection_RunStats_add(JNIEnv *env, jclass c, jlong handle, jbyteArray metadata) {
	jsize len = (*env)->GetArrayLength(env, metadata);
	jbyte *bytes = (*env)->GetByteArrayElements(env, metadata, NULL);
	buf_t md = { (const uint8_t *) bytes, (const uint8_t *) bytes + len };
	if (parse(md, NULL)) {
		parse(md, (stats_t *) (intptr_t) handle);
	} else {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unable to parse run metadata");
	}
	(*env)->ReleaseByteArrayElements(env, metadata, bytes, JNI_ABORT);
}

static int by_total(const void *a, const void *b) {
	int64_t x = ((const node_t *) a)->total, y = ((const node_t *) b)->total;
	return x < y ? 1 : x > y ? -1 : strcmp(((const node_t *) a)->name, ((const node_t *) b)->name);
}

/* Runs, their mean time, then one line per node, the longest total first. */
JNIEXPORT jstring JNICALL Java_io_meltedor_enterprise_tensorflow_detection_RunStats_summary(JNIEnv *env, jclass c, jlong handle) {
	stats_t *s = (stats_t *) (intptr_t) handle;
	qsort(s->nodes, s->n, sizeof(node_t), by_total);
	size_t cap = 128, len = 0;
	for (int i = 0; i < s->n; i++) cap += strlen(s->nodes[i].name) + 96;
	char *out = malloc(cap);
	len += snprintf(out + len, cap - len, "Runs: %lld, mean run time: %.1f us, nodes: %d\n",
			(long long) s->runs, s->runs ? (double) s->run_total / s->runs : 0.0, s->n);
	len += snprintf(out + len, cap - len, "%10s %12s %12s  %s\n", "count", "total_us", "mean_us", "node");
	for (int i = 0; i < s->n; i++) {
		node_t *nd = &s->nodes[i];
		len += snprintf(out + len, cap - len, "%10lld %12lld %12.1f  %s\n", (long long) nd->count,
				(long long) nd->total, (double) nd->total / nd->count, nd->name);
	}
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}
