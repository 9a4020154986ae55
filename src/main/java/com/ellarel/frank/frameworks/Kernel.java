package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a kernel target built in a binary container.
 */
public class Kernel extends BuildTarget
{
    /**
     * Different types of kernel origins.
     * This is deduced based on the buildsteps, if executed. When we don't have hints, we leave it as UNKNOWN.
     */
    public enum OriginType
    {
        UNKNOWN,      // could not find anything to suggest otherwise
        HLS,          // generic case if we don't resolve to a more specific HLS type
        RTL,
        AIE,
        VIVADO_HLS,   // we have traces of vivado_hls build step execution
        VITIS_HLS     // we have traces of vitis_hls or scout_hls build step execution
    }

    private List<Path> m_sources = new ArrayList<>();
    private List<Path> m_psSources = new ArrayList<>();
    private List<String> m_cuNames = new ArrayList<>();

    private String m_binaryContainerName;

    private OriginType m_origin = OriginType.UNKNOWN;

    private double m_frequency = 0.0;
    private String m_freqUnits;

    @Override
    public BuildTargetType getType()
    {
        return BuildTargetType.KERNEL;
    }

    /**
     * Returns the list of kernel files
     * @return list of kernel files
     */
    public Path[] getSources()
    {
        Path[] sources = new Path[m_sources.size()];

        return m_sources.toArray(sources);
    }

    /**
     * Returns the list of pssource files for ps kernels
     * @return list of pssource files
     */
    public Path[] getPsSources()
    {
        Path[] sources = new Path[m_psSources.size()];

        return m_psSources.toArray(sources);
    }

    /**
     * Returns a list of compute unit names
     * @return list of compute unit names
     */
    public List<String> getCuNames()
    {
        return m_cuNames;
    }

    /**
     * Returns the type of origin.
     * @return  Type of origin of the build step
     */
    public OriginType getOrigin()
    {
        if (m_origin == OriginType.UNKNOWN)
            m_origin = checkOrigin();
        return m_origin;
    }

    /**
     * Returns the kernel frequency.
     * @return frequency of the kernel
     */
    public double getFrequency()
    {
        return m_frequency;
    }

    public String getFreqUnits() {
        return m_freqUnits;
    }

    public Kernel(String _name, Path _target, String _buildDir, String _binaryContainerName, String _dsaName, Path _summary)
    {
        super(_name, _target, _buildDir, _dsaName, _summary);
        m_binaryContainerName = _binaryContainerName;
    }


    /**
     * Add the input source of the file
     * @param _sourcePath path to the source file
     */
    public void addSource(Path _sourcePath)
    {
        m_sources.add(_sourcePath);
    }

    /**
     * Add the pssource file of the ps kernel
     * @param _sourcePath path to the pssource files
     */
    public void addPsSource(Path _sourcePath) {m_psSources.add(_sourcePath);}

    // PACKAGE ONLY methods

    /**
     * add to the list of compute unit names
     * @param _cuName name of the compute unit to be added to the list of compute units names
     */
    void addCuName(String _cuName)
    {
        m_cuNames.add(_cuName);
    }

    /**
     * Sets the type of kernel created.
     * @param _origin origin type to be set
     */
    void setOrigin(OriginType _origin)
    {
        m_origin = _origin;
    }

    /**
     * Check if there are any traces of HLS based synthesis flows.
     * @return The OriginType discovered
     */
    OriginType checkOrigin()
    {
        if (getBuildStepByName("vivado_hls") != null)
            return OriginType.VIVADO_HLS;
        if (getBuildStepByName("vitis_hls") != null || getBuildStepByName("scout_hls") != null)
            return OriginType.VITIS_HLS;
        return OriginType.UNKNOWN;
    }

    /**
     * Sets the frequency of the kernel
     * @param _frequency frequency of the kernel
     */
    void setFrequency(double _frequency)
    {
        m_frequency = _frequency;
    }

    /**
     * Set the units for the frequency.
     * @param _freqUnits Sets the units used to represent the kernel frequency value
     */
    void setFreqUnits(String _freqUnits) {
        m_freqUnits = _freqUnits;
    }
}
