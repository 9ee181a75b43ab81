/*
 * Gives cpu0's current and maximum frequency by parsing its cpufreq nodes, and the processor count
 * from the runtime.
 */
package com.zallalio.aging.engine;

import com.zallalio.commonutilits.CommonUtilits;

/**
 * The CPU's frequencies in kHz, from cpufreq; 0 where the node is absent.
 */
public class ArmFreqUtils {
    private static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

    public static Integer getCpuCurFreq() {
        return read(CPUFREQ + "scaling_cur_freq");
    }

    public static Integer getMaxFreq() {
        return read(CPUFREQ + "cpuinfo_max_freq");
    }

    public static int getNumberOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static Integer read(String node) {
        try {
            // An unreadable node comes back from readFile empty, which parseInt rejects, so it
            // also ends as 0; trim drops surrounding whitespace such as a newline.
            return Integer.parseInt(CommonUtilits.readFile(node).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
