package io.meltedor.statistic;

import static org.bytedeco.cuda.global.nvml.*;

import org.bytedeco.cuda.nvml.nvmlDevice_st;
import org.bytedeco.javacpp.IntPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NVIDIA GPUs through NVML. Without the NVIDIA driver there is no device.
 */
public class GPUUtils {

	private static final Logger logger = LoggerFactory.getLogger(GPUUtils.class);

	private static GPUUtils instance;

	private int deviceCount = 0;

	private GPUUtils() {
		try {
			int ret = nvmlInit_v2();
			if (ret == NVML_SUCCESS) {
				int[] count = new int[1];
				ret = nvmlDeviceGetCount_v2(count);
				if (ret == NVML_SUCCESS) {
					deviceCount = count[0];
				}
			}
			if (ret != NVML_SUCCESS) {
				logger.info("NVML returned {}, no GPU is used", ret);
			}
		}
		catch (Throwable e) {
			// NVML's library comes with the NVIDIA driver
			logger.info("NVML cannot be loaded, no GPU is used: {}", e.toString());
		}
		logger.info("GPU device count: {}", deviceCount);
	}

	public static synchronized GPUUtils getInstance() {
		if (instance == null) {
			instance = new GPUUtils();
		}
		return instance;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	/**
	 * Encoder use of the GPU in percent over NVML's last sampling period; 0 if it can't be read.
	 */
	public int getEncoderUtilization(int index) {
		nvmlDevice_st device = new nvmlDevice_st();
		int ret = nvmlDeviceGetHandleByIndex_v2(index, device);
		if (ret == NVML_SUCCESS) {
			IntPointer utilization = new IntPointer(1);
			IntPointer samplingPeriodUs = new IntPointer(1);
			ret = nvmlDeviceGetEncoderUtilization(device, utilization, samplingPeriodUs);
			if (ret == NVML_SUCCESS) {
				return utilization.get();
			}
		}
		logger.warn("Encoder utilization of GPU {} cannot be read, NVML returned {}", index, ret);
		return 0;
	}
}
