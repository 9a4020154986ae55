package com.ellarel.frank.frameworks;

public class Utils {

    /**
     * Returns the name of the current HLS tool, as its build steps are named
     * @return name of the HLS tool
     */
    static String getHLSAppName() {
        return Kernel.OriginType.VITIS_HLS.name().toLowerCase();
    }
}
