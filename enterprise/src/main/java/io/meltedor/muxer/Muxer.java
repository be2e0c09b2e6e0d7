/*
 * Muxes encoded packets into a Matroska file through FFmpeg. Callers set the path with init, add
 * streams through addVideoStream or addStream under their own stream index, then call writePacket;
 * once the header is out, no new stream index is accepted. writeTrailer finishes the file and
 * resets the context and stream maps, so streams can be added again. Every method that touches the
 * context or the maps is synchronized on the muxer.
 */
package io.meltedor.muxer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import io.vertx.core.Vertx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the packets it is given into a Matroska file under the application's streams folder,
 * {red5.root}/webapps/{application}/streams. Streams are added first; the header is written by
 * prepareIO, or with the first packet. An encoder restarted after the header keeps its track; its
 * new parameter sets are written in-band in front of each of its keyframes.
 */
public class Muxer {

	private static final Logger logger = LoggerFactory.getLogger(Muxer.class);

	protected Vertx vertx;
	protected IScope scope;
	protected File file;
	private AVFormatContext outputFormatContext;
	/** Output streams and the time base of their packets, by the encoder's stream index */
	private final Map<Integer, AVStream> streams = new HashMap<>();
	/**
	 * These are copies made with av_make_q, so a later change to the caller's AVRational doesn't
	 * move them; writePacket uses them when it gets no codec context.
	 */
	private final Map<Integer, AVRational> packetTimeBases = new HashMap<>();
	/** Parameter sets of encoders restarted after the header, by the encoder's stream index */
	private final Map<Integer, byte[]> inBandParameterSets = new HashMap<>();
	/**
	 * Set by prepareIO and cleared by writeTrailer; while it is true, newStream refuses every
	 * stream.
	 */
	private boolean headerWritten = false;

	public Muxer(Vertx vertx) {
		this.vertx = vertx;
	}

	private static File getApplicationFolder(IScope scope) {
		// Without the red5.root property the base is the working directory: scope "app" gives
		// ./webapps/app.
		return new File(System.getProperty("red5.root", "."), "webapps/" + scope.getName());
	}

	public void init(IScope scope, String name, int resolution, String subFolder, int bitrate) {
		this.scope = scope;
		File folder = new File(getApplicationFolder(scope), subFolder != null ? "streams/" + subFolder : "streams");
		folder.mkdirs();
		// The resolution suffix is added only when it is positive: name "s" with 240 gives
		// s_240p.mkv, and with 0 gives s.mkv.
		file = new File(folder, name + (resolution > 0 ? "_" + resolution + "p" : "") + ".mkv");
	}

	public File getPreviewFile(IScope scope, String name, String extension) {
		File folder = new File(getApplicationFolder(scope), "previews");
		folder.mkdirs();
		// The extension is appended as given, so it must include its dot: "s" with ".png" gives
		// s.png.
		return new File(folder, name + extension);
	}

	public File getFile() {
		return file;
	}

	public boolean isCodecSupported(int codecId) {
		// Only these three video codecs are accepted, so newStream refuses any audio codec id.
		return codecId == AV_CODEC_ID_H264 || codecId == AV_CODEC_ID_HEVC || codecId == AV_CODEC_ID_VP8;
	}

	private synchronized AVStream newStream(int codecId, int streamIndex) {
		if (headerWritten || !isCodecSupported(codecId)) {
			logger.warn("Stream with codec {} cannot be added to {}", codecId, file);
			return null;
		}
		// The context is allocated with the first accepted stream; on failure it is reset to null
		// so the next add tries again.
		if (outputFormatContext == null) {
			outputFormatContext = new AVFormatContext(null);
			int ret = avformat_alloc_output_context2(outputFormatContext, null, "matroska", file.getAbsolutePath());
			if (ret < 0) {
				logger.error("Output context cannot be allocated for {}", file);
				outputFormatContext = null;
				return null;
			}
		}
		// an encoder restarted before the header replaces its stream's parameters
		AVStream stream = streams.get(streamIndex);
		// Only the first add for an index creates a track; later adds get the same AVStream back,
		// so its parameters are overwritten rather than a second track being made.
		if (stream == null) {
			stream = avformat_new_stream(outputFormatContext, null);
			streams.put(streamIndex, stream);
		}
		return stream;
	}

	public synchronized boolean addVideoStream(int width, int height, AVRational timebase, int codecId, int streamIndex, boolean isAVC, AVCodecParameters codecpar) {
		AVStream stream = newStream(codecId, streamIndex);
		if (stream == null) {
			return false;
		}
		if (codecpar != null) {
			// The passed parameters are copied first and the fields below then override them; a
			// codec tag of 0 lets the Matroska muxer pick its own tag.
			avcodec_parameters_copy(stream.codecpar(), codecpar);
		}
		stream.codecpar().codec_type(AVMEDIA_TYPE_VIDEO);
		stream.codecpar().codec_id(codecId);
		stream.codecpar().width(width);
		stream.codecpar().height(height);
		stream.codecpar().codec_tag(0);
		stream.time_base(timebase);
		packetTimeBases.put(streamIndex, av_make_q(timebase.num(), timebase.den()));
		return true;
	}

	public synchronized boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
		// After the header, an index already present only records its new extradata; an unknown
		// index falls through to newStream and is refused. Empty extradata keeps any sets stored
		// earlier.
		if (headerWritten && streams.containsKey(streamIndex)) {
			byte[] parameterSets = new byte[codecContext.extradata_size()];
			if (parameterSets.length > 0) {
				codecContext.extradata().get(parameterSets);
				inBandParameterSets.put(streamIndex, parameterSets);
			}
			return true;
		}
		AVStream stream = newStream(codec.id(), streamIndex);
		if (stream == null) {
			return false;
		}
		// Before the header, the encoder's context supplies all the parameters and the time base.
		avcodec_parameters_from_context(stream.codecpar(), codecContext);
		stream.codecpar().codec_tag(0);
		stream.time_base(codecContext.time_base());
		packetTimeBases.put(streamIndex, av_make_q(codecContext.time_base().num(), codecContext.time_base().den()));
		return true;
	}

	public synchronized boolean prepareIO() {
		if (headerWritten) {
			return true;
		}
		if (outputFormatContext == null) {
			return false;
		}
		AVIOContext pb = new AVIOContext(null);
		int ret = avio_open(pb, file.getAbsolutePath(), AVIO_FLAG_WRITE);
		if (ret < 0) {
			logger.error("File {} cannot be opened", file);
			return false;
		}
		outputFormatContext.pb(pb);
		ret = avformat_write_header(outputFormatContext, (org.bytedeco.ffmpeg.avutil.AVDictionary) null);
		if (ret < 0) {
			logger.error("Header cannot be written to {}", file);
			// On a failed header the file is closed and headerWritten stays false, so the next
			// call opens the file again.
			avio_closep(outputFormatContext.pb());
			return false;
		}
		headerWritten = true;
		return true;
	}

	/**
	 * Writes a copy of the packet, its timestamps moved from the codec context's time base (or
	 * the stream's source time base) to the output stream's.
	 */
	public synchronized void writePacket(AVPacket pkt, AVCodecContext codecContext) {
		AVStream stream = streams.get(pkt.stream_index());
		// Packets of an index never added are dropped silently; the first packet that passes
		// writes the header.
		if (stream == null || !prepareIO()) {
			return;
		}
		AVPacket copy = av_packet_alloc();
		byte[] parameterSets = inBandParameterSets.get(pkt.stream_index());
		// Only keyframes of a restarted encoder get the stored sets in front: 30 bytes of sets and
		// a 1000-byte keyframe make a 1030-byte packet.
		if (parameterSets != null && (pkt.flags() & AV_PKT_FLAG_KEY) != 0) {
			byte[] data = new byte[parameterSets.length + pkt.size()];
			System.arraycopy(parameterSets, 0, data, 0, parameterSets.length);
			pkt.data().get(data, parameterSets.length, pkt.size());
			av_new_packet(copy, data.length);
			// The props copy carries the timestamps and flags over to the new buffer.
			av_packet_copy_props(copy, pkt);
			copy.data().put(data);
		}
		else {
			// Other packets share the caller's buffer by reference; the caller's packet is left as
			// it was.
			av_packet_ref(copy, pkt);
		}
		// The codec context's time base wins over the one stored at add time. From 1/25 to
		// Matroska's usual 1/1000, pts 3 becomes 120.
		av_packet_rescale_ts(copy, codecContext != null ? codecContext.time_base() : packetTimeBases.get(pkt.stream_index()), stream.time_base());
		// The output track's index can differ from the encoder's index used as the map key.
		copy.stream_index(stream.index());
		int ret = av_interleaved_write_frame(outputFormatContext, copy);
		// A failed write is only logged; the packet is lost and muxing goes on.
		if (ret < 0) {
			logger.warn("Packet cannot be written to {} error:{}", file, ret);
		}
		av_packet_free(copy);
	}

	public synchronized void writeTrailer() {
		if (outputFormatContext == null) {
			return;
		}
		if (headerWritten) {
			av_write_trailer(outputFormatContext);
			avio_closep(outputFormatContext.pb());
		}
		// The context is freed even if no header was ever written, and the maps are cleared for a
		// new file.
		avformat_free_context(outputFormatContext);
		outputFormatContext = null;
		streams.clear();
		inBandParameterSets.clear();
		headerWritten = false;
	}
}
