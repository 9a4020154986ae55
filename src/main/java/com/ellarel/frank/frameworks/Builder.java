package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This interface provides abstract APIs that define available build capabilities.
 * It defines a few abstract methods with the rest give default implementations in terms of those methods.
 */
public interface Builder
{
    /**
     * Returns a list of buildsteps
     * @return list of buildSteps
     */
    List<BuildStep> getBuildSteps();

    /**
     * returns the primary command ID of the build step
     * @return primary commandID. ID of the first build step.
     */
    default String getPrimaryCmdID()
    {
        List<BuildStep> buildSteps = getBuildSteps();
        if (buildSteps.isEmpty())
            return null;
        return buildSteps.get(0).getCmdStepID();
    }

    /**
     * Returns a buildstep associated with that name
     * @param _name of the buildstep
     * @return buildStep corresponding to the name. null if no buildstep exists.
     */
    default BuildStep getBuildStepByName(String _name)
    {
        List<BuildStep> buildSteps = getBuildSteps();
        for (BuildStep b: buildSteps)
        {
            BuildStep match = b.getBuildStepByName(_name);
            if (match != null)
                return match;
        }
        return null; // not found
    }

    /**
     * Return the start timestamp
     * @return the start timestamp
     */
    public Date getStartTimestamp();

    /**
     * Return the end timestamp
     * @return the end timestamp
     */
    public Date getEndTimestamp();

    /**
     * Returns the duration of the build step
     * @return the duration of the build step computed from the EndTimestamp and the StartTimestamp
     */
    default public long getDuration()
    {
        Date startTime = getStartTimestamp();
        Date endTime = getEndTimestamp();
        if (startTime == null || endTime == null)
            return -1;
        return endTime.getTime()-startTime.getTime();
    }

    /**
     * Returns a list of reports for the build steps
     * @return list of reports for the build steps
     */
    default public List<Report> getReports()
    {
        List<BuildStep> buildSteps = getBuildSteps();
        List<Report> reportList = new ArrayList<>();
        for (BuildStep b: buildSteps)
        {
            b.collectReports(reportList);
        }
        return reportList;
    }


    /**
     * Return a list of reports removing the same content reports in different formats
     * @return list of reports
     */
    default public List<Report> getNonDuplicateReports()
    {
        List<Report> reportList = getReports();
        Report.removeSameReportsDifferentFormat(reportList);
        return reportList;
    }

    /**
     * Returns list of reports filtered based on the type of report and file type
     * @param rType type of report to be retrieved
     * @param fType type of file
     * @return a list of reports
     */
    default List<Report> getFilteredReports(Report.ReportType rType, Report.FileType fType)
    {
        List<Report> reportList = getReports();
        Iterator<Report> iterator = reportList.iterator();

        while (iterator.hasNext())
        {
            Report report = iterator.next();
            if (rType != Report.ReportType.RT_UNKNOWN && rType != report.getReportType())
                iterator.remove();
            else if (fType != Report.FileType.FT_UNKNOWN && fType != report.getFileType())
                iterator.remove();
        }
        return reportList;
    }

    /**
     * Returns a list of logfiles
     * @return list of logfiles
     */
    default public List<Path> getLogs()
    {
        List<BuildStep> buildSteps = getBuildSteps();
        List<Path> logs = new ArrayList<>();
        for (BuildStep b: buildSteps)
        {
            b.collectLogs(logs);
        }
        return logs;
    }
}
