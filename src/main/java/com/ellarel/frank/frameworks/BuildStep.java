package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a build step. Each step could execute a compilation, linking or packaging step and
 * have multiple reports associated with it.
 */
public class BuildStep implements Builder
{
    /**
     * Represents the build status.
     */
    public enum BuildStatus
    {
        UNKNOWN,
        IDLE,
        RUNNING,
        FAILED,
        PASSED,
        PARTIALLY_DONE,
        PROMOTED,  // build status becomes PASSED
        DEMOTED,   // build status becomes FAILED
        ABANDONED  // whole step is considered failed.
    }

    private String m_cmdStepID;
    private String m_name;
    private String m_commandLine;
    private List<String> m_args;
    private Date m_createdTimestamp; // timestamp when the step was created in the build
    private Date m_startTimestamp;
    private Date m_endTimestamp;
    private BuildStatus m_buildStatus;
    private BuildStatus m_multiStatus;

    private Path m_outputLogFile = null;

    private Path m_buildDir = null;

    private List<BuildStep> m_subBuildSteps = new ArrayList<>();

    private List<Report> m_reports = new ArrayList<>();

    /**
     * A build step could contain multiple ini files
     */
    public static class IniFile
    {
        public final Path m_file;
        public String m_content;

        IniFile(Path _file, String _content)
        {
            m_file = _file;
            m_content = _content;
        }
    }

    private List<IniFile> m_iniFiles = new ArrayList<>();

    public String getCmdStepID() { return m_cmdStepID; }
    public String getName() { return m_name; }
    public String getCommandLine() { return m_commandLine; }
    public List<String> getArgs() { return m_args; }

    public List<IniFile> getIniFiles()
    {
        return m_iniFiles;
    }

    @Override
    public Date getStartTimestamp() { return m_startTimestamp; }

    @Override
    public Date getEndTimestamp() { return m_endTimestamp; }

    /**
     * Return a list of reports from this build step and all the substeps
     * @return list of reports from this build step and all the substeps
     */
    @Override
    public List<Report> getReports()
    {
        List<Report> reportList = new ArrayList<>();
        collectReports(reportList);
        return reportList;
    }

    /**
     * Returns a list of all the logs files from this build step and all the substeps
     * @return list of logs from this build step and all the substeps
     */
    @Override
    public List<Path> getLogs()
    {
        List<Path> logList = new ArrayList<>();
        collectLogs(logList);
        return logList;
    }

    /**
     * Returns the status of this build step
     * @return status of this build step
     */
    public BuildStatus getStatus() { return m_buildStatus; }
    public BuildStatus getMultiStatus() { return m_multiStatus; }

    /**
     * Returns the path to the physical output log file of the build step.
     *
     * @return the output log file path
     */
    public Path getOutputLogFile()
    {
        return m_outputLogFile;
    }

    public Path getBuildDir() { return m_buildDir; }

    @Override
    public List<BuildStep> getBuildSteps() {
        return m_subBuildSteps;
    }

    @Override
    public BuildStep getBuildStepByName(String _name)
    {
        if (_name.equals(m_name))
            return this;
        return Builder.super.getBuildStepByName(_name);
    }

    /**
     * Constructor. Creates a build step data structure
     *
     * @param _cmdStepID the step id for this build step
     * @param _name the name of this build step
     * @param _commandLine the command line for this build step
     * @param _args the command line broken into distinct arguments
     * @param _timestamp the timestamp when the step was created
     */
    public BuildStep(String _cmdStepID, String _name, String _commandLine, List<String> _args, Date _timestamp)
    {
        m_cmdStepID = _cmdStepID;
        m_name = _name;
        m_commandLine = _commandLine;
        m_createdTimestamp = _timestamp;
        m_args = _args;
        m_buildStatus = BuildStatus.IDLE;
        m_multiStatus = BuildStatus.UNKNOWN;
    }

    /// PACKAGE ONLY METHODS

    /**
     * Sets the name of the build step
     *
     * @param _name the name of the build step
     */
    void setName(String _name)
    {
        m_name = _name;
    }

    /**
     * Sets the command line used in this build step
     *
     * @param _commandLine the command line used in this build step
     */
    void setCommandLine(String _commandLine)
    {
        m_commandLine = _commandLine;
    }

    /**
     * Set the arguments that were parsed from the command
     *
     * @param _args argments to be set
     */
    void setArgs(List<String> _args)
    {
        m_args = _args;
    }

    void clearIniFiles()
    {
        m_iniFiles = new ArrayList<>();
    }

    /**
     * Adds a subordinate build step
     *
     * @param _subBuildStep the subordinate build step to be added
     */
    void addBuildStep(BuildStep _subBuildStep)
    {
        if (_subBuildStep != null)
            m_subBuildSteps.add(_subBuildStep);
    }

    /**
     * Adds a report to the build step
     *
     * @param _report the report to be added
     */
    void addReport(Report _report)
    {
        if (_report != null)
            m_reports.add(_report);
    }

    /**
     * Associates an init file to the buildstep
     *
     * @param _path pointer to the ini file
     * @param _content the contents of the ini file
     */
    void addIniFile(Path _path, String _content)
    {
        IniFile iniFile = new IniFile(_path, _content);

        m_iniFiles.add(iniFile);
    }

    /**
     * sets the path of the build  step's log file
     *
     * @param _outputLogFile the path to the log file
     */
    public void setOutputLogFile(Path _outputLogFile)
    {
        m_outputLogFile = _outputLogFile;
    }

    void setBuildDir(Path _buildDir) { m_buildDir = _buildDir; }

    /**
     * Finds a build step among this build step and its direct sub build steps.
     *
     * @param _cmdStepID the cmdStepID for which to search
     * @return null if no build step is found. The build step if a match is found
     */
    public BuildStep findCmdStepID(String _cmdStepID)
    {
        if (getCmdStepID().equals(_cmdStepID))
            return this;

        for (BuildStep buildStep : m_subBuildSteps)
        {
            if (buildStep.getCmdStepID().equals(_cmdStepID))
                return buildStep;
        }

        return null;
    }

    /**
     * Update the build status.
     * If the next val is PROMOTED, DEMOTED or ABANDONED, the multiStatus is updated instead and termination
     * timestamp is updated.
     * Else the buildStatus is updated and certain timestamps are updated based on the current build status passed in.
     *
     * @param _buildStatus build status value to be updated with
     * @param _timestamp current timestamp
     */
    void updateStatus(BuildStatus _buildStatus, Date _timestamp)
    {
        if (_buildStatus == BuildStatus.PROMOTED || _buildStatus == BuildStatus.DEMOTED || _buildStatus == BuildStatus.ABANDONED) {
            m_multiStatus = _buildStatus;
            m_endTimestamp = _timestamp;
            m_buildStatus = _buildStatus == BuildStatus.PROMOTED? BuildStatus.PASSED: BuildStatus.FAILED;
        } else {
            m_buildStatus = _buildStatus;
            switch (_buildStatus) {
                case RUNNING:
                    m_startTimestamp = _timestamp;
                    break;
                case PASSED:
                case FAILED:
                    m_endTimestamp = _timestamp;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collects all the reports from this build step and any sub build steps.
     *
     * @param _reports the list of reports from all the build steps
     */
    public void collectReports(List<Report> _reports)
    {
        if (_reports == null)
            return;

        for (Report report : m_reports)
        {
            _reports.add(report);
        }

        for (BuildStep buildStep : m_subBuildSteps)
        {
            buildStep.collectReports(_reports);
        }
    }

    /**
     * Collects a list of logs from this build step and the sub build steps
     * @param _logs list of filtered logfiles
     */
    public void collectLogs(List<Path> _logs)
    {
        if (_logs == null)
            return;

        if (m_outputLogFile != null)
        {
            // check if this log already seen. If so, don't collect.
            if (!_logs.contains(m_outputLogFile))
                _logs.add(m_outputLogFile);
        }

        for (BuildStep buildStep : m_subBuildSteps)
        {
            buildStep.collectLogs(_logs);
        }
    }

    /**
     * This method traverse the tree rooted at the current build step and extracts the reports that correspond to
     * a kernel name provided as the parameter.
     *
     * @param _kernelName name of the kernel target to search for
     * @param _kernelReports A list that is populated with all the reports associated with the kernel that we are
     *                       searching for
     */
    public void extractKernelReports(String _kernelName, List<Report> _kernelReports)
    {
        Iterator<Report> iterator = m_reports.iterator();
        while (iterator.hasNext())
        {
            Report report = iterator.next();
            if (report.getKernelName().compareTo(_kernelName) == 0)
            {
                _kernelReports.add(report);
                iterator.remove();
            }
        }

        // look in the sub build steps also
        for (BuildStep buildStep : m_subBuildSteps)
        {
            buildStep.extractKernelReports(_kernelName, _kernelReports);
        }
    }
}
