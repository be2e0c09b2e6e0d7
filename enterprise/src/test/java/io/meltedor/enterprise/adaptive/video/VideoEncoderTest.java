/*
 * Encodes synthetic frames with each video encoder through a Muxer into Matroska files under a
 * temp folder and checks them by probing and decoding with FFmpeg. frame builds the YUV input,
 * encode drives one encoder into one muxer, and probe reads a file's single stream back while
 * counting packets. Further tests cover an SFU forwarder feeding a muxer from a source stream, GPU
 * choice by encoder utilization, a frame whose hardware upload fails, and the options built from
 * AppSettings.
 */
package io.meltedor.enterprise.adaptive.video;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.jupiter.api.Assertions.*;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.red5.server.api.scope.IScope;

class VideoEncoderTest {

	/**
	 * Shared by all tests as static; every file lands under root/webapps/app/streams.
	 */
	@TempDir
	static Path root;
	static IScope scope;
	static final AVRational TIME_BASE = av_make_q(1, 25);

	@BeforeAll
	static void setUp() {
		// Must be set before any Muxer is made, so that its application folder resolves inside the
		// temp dir.
		System.setProperty("red5.root", root.toString());
		// the muxer asks the scope its name only
		scope = (IScope) Proxy.newProxyInstance(IScope.class.getClassLoader(), new Class<?>[] { IScope.class }, (p, m, a) -> "app");
	}

	/** a YUV420P frame whose luma gradient moves with i */
	static AVFrame frame(int width, int height, int i) {
		AVFrame frame = av_frame_alloc();
		frame.width(width);
		frame.height(height);
		frame.format(AV_PIX_FMT_YUV420P);
		// Alignment 0 lets FFmpeg choose it, so a line may be wider than the frame; the planes
		// below are therefore filled by linesize, not by width.
		av_frame_get_buffer(frame, 0);
		for (int p = 0; p < 3; p++) {
			int linesize = frame.linesize(p);
			// Chroma planes have half the height rounded up: 240 gives 120, 241 gives 121.
			byte[] plane = new byte[linesize * (p == 0 ? height : (height + 1) / 2)];
			for (int k = 0; k < plane.length; k++) {
				// Luma is column plus row plus i*8, wrapped to a byte, so consecutive frames
				// differ; chroma 128 is neutral.
				plane[k] = (byte) (p == 0 ? k % linesize + k / linesize + i * 8 : 128);
			}
			frame.data(p).put(plane);
		}
		// The pts is the frame index, in TIME_BASE units of 1/25 s.
		frame.pts(i);
		return frame;
	}

	/** 4 frames of 854x480, 4 of 427x240, then 4 of 320x240 (another aspect ratio), at height 240 */
	static File encode(VideoEncoder encoder, String name) throws Exception {
		Muxer muxer = new Muxer(null);
		// A resolution of 240 names the file name_240p.mkv.
		muxer.init(scope, name, 240, null, 0);
		encoder.addMuxer(muxer);
		// The codec is prepared for 854x480 only; the later sizes arrive without another
		// prepareCodec, so the encoder has to handle the change itself.
		encoder.prepareCodec(854, 480, TIME_BASE, av_make_q(1, 1), 10, 0, false, null);
		for (int i = 0; i < 12; i++) {
			AVFrame frame = i < 4 ? frame(854, 480, i) : i < 8 ? frame(427, 240, i) : frame(320, 240, i);
			encoder.writeFrame(frame, 0, System.currentTimeMillis());
			av_frame_free(frame);
		}
		// Flushes the encoder and writes the trailer, so the file is complete before it is probed.
		encoder.writeTrailer();
		return muxer.getFile();
	}

	/** codec id, width, height and packet count of the file's only stream */
	static int[] probe(File file, ThrowingConsumer<AVStream> onOpen, ThrowingConsumer<AVPacket> onPacket) throws Throwable {
		AVFormatContext context = new AVFormatContext(null);
		assertEquals(0, avformat_open_input(context, file.getAbsolutePath(), null, null));
		assertTrue(avformat_find_stream_info(context, (AVDictionary) null) >= 0);
		// Exactly one stream is required; onOpen sees it before any packet, which is where callers
		// set up a decoder.
		assertEquals(1, context.nb_streams());
		AVStream stream = context.streams(0);
		onOpen.accept(stream);
		AVPacket packet = av_packet_alloc();
		int count = 0;
		while (av_read_frame(context, packet) >= 0) {
			onPacket.accept(packet);
			count++;
			// Unref after each read lets the same packet be reused for the next frame.
			av_packet_unref(packet);
		}
		// Width and height come from the stream's parameters, the track's values rather than those
		// of any decoded frame.
		int[] result = { stream.codecpar().codec_id(), stream.codecpar().width(), stream.codecpar().height(), count };
		av_packet_free(packet);
		avformat_close_input(context);
		return result;
	}

	static Stream<Arguments> encoders() {
		AppSettings x264 = new AppSettings();
		x264.setEncoderName("libx264");
		// This option string is looked for later in the first packet of the x264 file.
		x264.setEncoderSpecific("keyint=7");
		H264Encoder libx264 = new H264Encoder(240, 500000, 0, "x264");
		libx264.setAppSettings(x264);
		return Stream.of(Arguments.of("openh264", new H264Encoder(240, 500000, 0, "openh264"), AV_CODEC_ID_H264),
				Arguments.of("x264", libx264, AV_CODEC_ID_H264),
				Arguments.of("x265", new H265Encoder(240, 500000, 0, "x265"), AV_CODEC_ID_HEVC),
				Arguments.of("vp8", new VP8Encoder(240, 500000, 0, "vp8"), AV_CODEC_ID_VP8));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("encoders")
	void encodesFramesToFile(String name, VideoEncoder encoder, int codecId) throws Throwable {
		StringBuilder firstPacket = new StringBuilder();
		File file = encode(encoder, name);
		// A one-slot array lets the open callback assign the decoder that the decode lambda uses.
		AVCodecContext[] decoder = new AVCodecContext[1];
		AVFrame decoded = av_frame_alloc();
		Map<String, Integer> decodedSizes = new TreeMap<>();
		ThrowingConsumer<AVPacket> decode = p -> {
			assertTrue(avcodec_send_packet(decoder[0], p) >= 0, "packet decodes");
			while (avcodec_receive_frame(decoder[0], decoded) >= 0) {
				decodedSizes.merge(decoded.width() + "x" + decoded.height(), 1, Integer::sum);
			}
		};
		int[] probed = probe(file, s -> {
			decoder[0] = avcodec_alloc_context3(avcodec_find_decoder(s.codecpar().codec_id()));
			avcodec_parameters_to_context(decoder[0], s.codecpar());
			// AV_EF_EXPLODE makes damaged data fail avcodec_send_packet instead of being
			// concealed.
			decoder[0].err_recognition(AV_EF_EXPLODE);
			assertEquals(0, avcodec_open2(decoder[0], null, (AVDictionary) null));
		}, p -> {
			if (firstPacket.length() == 0) {
				byte[] data = new byte[p.size()];
				p.data().get(data);
				// Only the first packet is kept, read as ISO-8859-1 so each byte maps to one char
				// and the search for option text can't fail on decoding.
				firstPacket.append(new String(data, "ISO-8859-1"));
			}
			decode.accept(p);
		});
		// A null packet flushes the decoder, so frames it still holds are counted too.
		decode.accept(null);
		avcodec_free_context(decoder[0]);
		av_frame_free(decoded);
		// 854x480 at height 240 is 427 wide, made even; 427x240 keeps it; the track keeps the
		// first size, while the frames after the change to 320x240 decode at that size
		assertArrayEquals(new int[] { codecId, 428, 240, 12 }, probed);
		// The first 8 frames (854x480 and 427x240) decode at 428x240 and the last 4 at 320x240.
		assertEquals(Map.of("428x240", 8, "320x240", 4), decodedSizes);
		if (encoder instanceof H264Encoder h264) {
			// The reinitialized codec reports the last size as its initial width.
			assertEquals(320, h264.getInitialWidth(), "codec reinitialized for the new size");
			if (name.equals("x264")) {
				assertTrue(firstPacket.indexOf("keyint=7 ") > 0, "x264-params reach the encoder");
			}
		}
	}

	@Test
	void forwarderGivesMuxersTheSourceStream() throws Throwable {
		File source = encode(new H264Encoder(240, 500000, 0, "source"), "source");
		Muxer muxer = new Muxer(null);
		muxer.init(scope, "sfu", 0, null, 0);
		boolean[] ready = { false };
		// The callback only sets the flag, which is checked once the forwarder is done.
		SFUForwarder forwarder = new SFUForwarder(240, 0, () -> ready[0] = true, "sfu");
		forwarder.setVideoCodec(VideoCodec.H264);
		forwarder.addMuxer(muxer);
		// Each source packet is written with a null codec context, so the muxer rescales with the
		// time base stored when the forwarder added the stream.
		probe(source, s -> forwarder.prepareCodec(s.codecpar().width(), s.codecpar().height(), s.time_base(),
				s.sample_aspect_ratio(), 10, 0, true, s.codecpar()), p -> muxer.writePacket(p, null));
		forwarder.writeTrailer();
		assertTrue(ready[0]);
		// The copy keeps the source's codec, size and all 12 packets.
		assertArrayEquals(new int[] { AV_CODEC_ID_H264, 428, 240, 12 }, probe(muxer.getFile(), s -> {}, p -> {}));
	}

	@Test
	void gpuIsChosenRoundRobinBelow80PercentAndOnlyGpuHasNoFallback() {
		// Utilization by GPU index: 90 and 95 are over the limit, 10 is under it.
		int[] use = { 90, 10, 95 };
		H264Encoder encoder = new H264Encoder(240, 500000, 1, "gpu") {
			@Override
			public int getEncoderUtilization(int index) {
				return use[index];
			}
		};
		encoder.setGpuDeviceCount(3);
		// Resets the shared round-robin position, so that the search starts from GPU 0.
		H264Encoder.setGPUIndex(-1);
		// GPU 1 is the only one below 80.
		assertEquals(1, encoder.getNextAvailableGPU());
		// the next search starts at GPU 2
		use[0] = 0;
		// The search runs 2 (95, busy), then 0 (now 0), so 0 is chosen.
		assertEquals(0, encoder.getNextAvailableGPU());
		use[0] = 80;
		use[1] = 80;
		// With GPUs 0 and 1 at 80 and GPU 2 at 95 none qualifies, so a utilization of exactly 80
		// counts as busy.
		assertEquals(-1, encoder.getNextAvailableGPU());

		AppSettings settings = new AppSettings();
		settings.setEncoderSelectionPreference(H264Encoder.USE_ONLY_GPU);
		encoder.setAppSettings(settings);
		// No GPU is free, and with the only-GPU preference there is no fallback.
		assertFalse(encoder.findEncoder(320, 240, TIME_BASE, av_make_q(1, 1), 10, 500000));
		// a free GPU whose encoder does not open here falls back to the CPU unless only_gpu
		use[2] = 0;
		assertFalse(encoder.findEncoder(320, 240, TIME_BASE, av_make_q(1, 1), 10, 500000));
		settings.setEncoderSelectionPreference(H264Encoder.USE_GPU_AND_CPU);
		// Under the GPU-and-CPU preference the failed GPU open falls back to the software encoder
		// named below.
		assertTrue(encoder.findEncoder(320, 240, TIME_BASE, av_make_q(1, 1), 10, 500000));
		assertEquals(H264Encoder.SW_LIBOPENH264_NAME, encoder.getOpenedCodecName());
		// Releases the encoder that was opened.
		encoder.writeTrailer();
	}

	@Test
	void frameNotPutOnTheHardwareSurfaceIsDroppedWithoutDrainingTheEncoder() {
		List<AVFrame> sent = new ArrayList<>();
		H264Encoder encoder = new H264Encoder(240, 500000, 0, "qsv") {
			{
				// The instance initializer sets the QSV name, so that sendPacket2Encoder takes the
				// hardware-surface path.
				codecName = HW_QSV_ENCODER_NAME;
			}

			@Override
			public int avHWFrameGetBuffer(AVFrame frame) {
				// Simulates a failed hardware upload.
				return AVERROR_EXTERNAL;
			}

			@Override
			public int avCodecSendFrame(AVFrame frame) {
				sent.add(frame);
				return 0;
			}
		};
		AVFrame frame = frame(320, 240, 0);
		// The upload error comes back unchanged and avCodecSendFrame is never called, so nothing
		// reaches the encoder.
		assertEquals(AVERROR_EXTERNAL, encoder.sendPacket2Encoder(0, frame));
		assertEquals(List.of(), sent);
		av_frame_free(frame);
	}

	@Test
	void optionsComeFromSettingsAndEncoderParametersWin() {
		AppSettings settings = new AppSettings();
		settings.setEncoderSpecific("keyint=7");
		// Sections are split by ";" as encoder:options, and options by ","; the space before tune
		// is trimmed. Only the libx264 section applies to libx264 and only libvpx's to libvpx.
		settings.setEncoderParameters("libx264:preset=ultrafast, tune=film;libvpx:cpu-used=8");
		H264Encoder h264 = new H264Encoder(240, 500000, 0, "options");
		h264.setAppSettings(settings);
		// libx264 gets crf 23 and profile baseline next to the section's preset and tune, and
		// x264-params is taken from the encoder-specific setting.
		assertEquals(Map.of("crf", "23", "preset", "ultrafast", "tune", "film", "x264-params", "keyint=7", "profile", "baseline"),
				h264.getOptions("libx264", 0));

		settings.setEncoderRc("bitrate");
		// libopenh264 takes rc_mode from the encoder rc setting, and the libx264 section doesn't
		// leak in.
		assertEquals(Map.of("max_nal_size", "1500", "rc_mode", "bitrate", "allow_skip_frames", "true", "profile", "main"),
				h264.getOptions("libopenh264", 0));

		settings.setHwScalingEnabled(false);
		h264.setGpuDeviceCount(2);
		// With two GPUs, index 1 is passed as the gpu option "1".
		assertEquals("1", h264.getOptions("h264_nvenc", 1).get("gpu"));

		H265Encoder h265 = new H265Encoder(240, 500000, 0, "options");
		h265.setAppSettings(settings);
		// The value 30 passed in appears as both keyint and min-keyint in the x265 parameters.
		assertEquals("keyint=30:min-keyint=30:", h265.getOptions("libx265", 30, 0).get("x265-params"));

		VP8Encoder vp8 = new VP8Encoder(240, 500000, 0, "options");
		vp8.setAppSettings(settings);
		// VP8 takes only the libvpx section, cpu-used 8.
		assertEquals(Map.of("cpu-used", "8"), vp8.getOptions("libvpx"));
	}
}
