package com.ellarel.frank.frameworks;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * This is the base class for representing the target that was created/manipulated in the build.
 * Various build tools may create targets (e.g. binary container)
 */
public abstract class BuildTarget implements Builder
{
    /**
     * Target type when known.
     */
    public enum BuildTargetType
    {
        UNKNOWN,
        BINARY_CONTAINER,
        KERNEL,
    }

    /**
     * Names of the solution log file variants
     */
    public enum LogFileName
    {
        SOLUTION,         // solution.log
        SOLUTION_SHORT,   // solution_short.log
        SOLUTIONLESS,     // solutionless.log
        SOLUTION_SHORTER, // solution_shorter.log
        AUTO_DISCOVER     // Figureout whichever one is available.
    }

    protected String m_name;
    protected Path m_target = null;

    protected String m_buildDir;
    protected String m_dsaName;

    protected int m_traceLevel = -1;

    protected List<BuildStep> m_buildSteps = new ArrayList<>();
    protected Path m_tlog = null;
    protected Path m_buildSummaryPath = null;

    public abstract BuildTargetType getType();
    public String getName()
    {
        return m_name;
    }
    public File getFile()
    {
        return m_target.toFile();
    }
    public Path getPath()
    {
        return m_target;
    }

    public String getBuildDirectory()
    {
        return m_buildDir;
    }

    public BuildStep.BuildStatus getStatus()
    {
        if (m_buildSteps.size() > 0)
        {
            for (BuildStep b: m_buildSteps)
            {
                switch (b.getStatus())
                {
                    case UNKNOWN:
                    case IDLE:
                    case RUNNING:
                    case FAILED:
                    case PARTIALLY_DONE:
                        {
                            return b.getStatus();
                        }
                    case PASSED:
                        // no-op
                        break;
                    case PROMOTED:
                    case DEMOTED:
                    case ABANDONED:
                    default:
                        return BuildStep.BuildStatus.UNKNOWN;
                }
            }

            return BuildStep.BuildStatus.PASSED;
        }
        return BuildStep.BuildStatus.UNKNOWN;
    }

    public File getBuildSummaryFile()
    {
        if (m_buildSummaryPath != null)
            return m_buildSummaryPath.toFile();

        return null;
    }

    @Override
    public List<BuildStep> getBuildSteps()
    {
        return m_buildSteps;
    }

    @Override
    public Date getStartTimestamp()
    {
        List<BuildStep> steps = getBuildSteps();
        if (steps.size() == 0)
            return null;
        return steps.get(0).getStartTimestamp();
    }

    @Override
    public Date getEndTimestamp()
    {
        List<BuildStep> steps = getBuildSteps();
        if (steps.size() == 0)
            return null;
        return steps.get(steps.size()-1).getEndTimestamp();
    }

    public BuildTarget(String _name, Path _target, String _buildDir, String _dsaName, Path _summary)
    {
        m_name = _name;
        m_target = _target;
        m_buildDir = _buildDir;
        m_dsaName = _dsaName;
        m_buildSummaryPath = _summary;
    }

    //Debug and trace related variables/methods
    public void setTraceLevel(int _traceLevel)
    {
        m_traceLevel = _traceLevel;
    }

    protected void TRACE(int _traceLevel, String _msg, boolean _eol)
    {
        if (_traceLevel > m_traceLevel)
            return;

        System.out.print("Trace(" + _traceLevel + "): " + _msg);
        if (_eol)
            System.out.println("");
    }
    protected void TRACE(int _traceLevel, String _msg)
    {
        TRACE(_traceLevel, _msg, true);
    }

    /// PACKAGE ONLY METHODS

    /**
     * (Re)initialize data when reading a build summary or when reset is needed
     */
    void resetData()
    {
        m_buildSteps.clear();
    }

    /**
     * Append a buildStep to the list of BuildSteps
     * @param _buildStep build step to be added to the list of build steps
     */
    void addBuildStep(BuildStep _buildStep)
    {
        m_buildSteps.add(_buildStep);
    }

    /**
     * Add the given report to the first create BuildStep
     * @param _report report to be added to the build step
     */
    void addReport(Report _report)
    {
        if (m_buildSteps.size() > 0)
            m_buildSteps.get(0).addReport(_report);
    }

    /**
     * Set's the name of the buildTarget
     * @param _name sets the name of this build target
     */
    void setName(String _name) {m_name = _name;}

    /**
     * Sets the path of the file associated with this buildTarget
     * @param _target path to the file
     */
    void setFile(Path _target)
    {
        m_target = _target;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BuildTarget that = (BuildTarget) o;
        return Objects.equals(m_name, that.m_name) &&
                Objects.equals(m_target, that.m_target);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_target);
    }

    public String getDsaName() {
        return m_dsaName;
    }
}
