package com.ellarel.frank.frameworks;

import java.util.HashSet;
import java.util.Set;

// This class manages the options for archiving, including whether to include logs,
// reports, etc. and, recursively, whether to include them for child kernels
// in the binary container
public class ArchiveOptions {

    // Determine how to include reports in the archive.  The options are:
    //   - NONE: i.e., no reports are included
    //   - BY_TYPE: only report files of the types selected with addFilterTypeToInclude()
    //       are included.  Use clearReportTypeIncludes() to remove all types that
    //       have previously been added.
    //   - ALL: all reports of the build target are included
    public enum ReportInclusion {
        NONE,           // Don't include any reports
        BY_TYPE,        // Include reports of types selected with addFilterTypeToInclude()
        ALL            // Include all reports types
    }


    boolean m_includeLogs = false;
    ReportInclusion m_reportInclusion = ReportInclusion.NONE;
    Set<Report.ReportType> m_includeReportTypes;
    boolean m_includeDirectories = false;
    boolean m_includeInputs = false;
    boolean m_includeOutputs = false;
    ArchiveOptions m_childOptions = null;



    // Constructor.  Indicate whether to include options for child kernels
    public ArchiveOptions(boolean _includeChildren) {
        m_includeReportTypes = new HashSet<Report.ReportType>();

        if (_includeChildren) {
            m_childOptions = new ArchiveOptions(false);
        }
    }


    // Set whether to include any log files in the archive
    public void setIncludeLogs(boolean _include) {
        m_includeLogs = _include;
    }

    // Determine how to include reports in the archive.  The options are:
    //   - NONE: i.e., no reports are included (the types selected with
    //      addFilterTypeToInclude() are cleared)
    //   - BY_TYPE: only report files of the types selected with addFilterTypeToInclude()
    //       are included.  Use clearReportTypeIncludes() to remove all types that
    //       have previously been added.
    //   - ALL: all reports that have been added to the build target are included.
    public void setReportInclusion(ReportInclusion _includeMode) {
        m_reportInclusion = _includeMode;
        if (m_reportInclusion == ReportInclusion.NONE) {
            clearReportTypeIncludes();
        }
    }

    // If a specific list of report types is to be included, all the previously added
    // types are removed (does not remove the ALL or NONE setting)
    public void clearReportTypeIncludes() {
        m_includeReportTypes.clear();
    }

    // Add a report to the filter for reports to be included
    public void addFilterTypeToInclude(Report.ReportType _reportType) {
        m_includeReportTypes.add(_reportType);
    }

    // Include all files in the report directories of a build target
    public void setIncludeDirectories(boolean _include) {
        m_includeDirectories = _include;
    }

    // Include all input source files
    // For a kernel, that includes its sources and PS sources.  For a binary container,
    // that includes the kernel files it contains.
    public void setIncludeInputs(boolean _include) {
        m_includeInputs = _include;
    }

    // Include the output generated for a build target
    public void setIncludeOutputs(boolean _include) {
        m_includeOutputs = _include;
    }

    // Set the options used for the kernels in a binary container
    // (null means the children are not included)
    public void setChildOptions(ArchiveOptions _archiveOptions) {
        m_childOptions = _archiveOptions;
    }

    // Determine whether to include any log files in the archive
    public boolean includeLogs() {
        return m_includeLogs;
    }

    // Determine how reports are included in the archive.
    public ReportInclusion reportInclusion() {
        return m_reportInclusion;
    }

    // Determine whether to include a particular type of report in the archive
    public boolean includeReport(Report _report) {
        if (_report.getFileType() == Report.FileType.DIR) {
            // Directories are only included when directories are requested,
            // independent of the report inclusion mode
            return includeDirectories();
        }

        if (m_reportInclusion == ReportInclusion.ALL) {
            return true;
        } else if (m_reportInclusion == ReportInclusion.NONE) {
            return false;
        } else {
            // Check the report against the list of selected types
            return m_includeReportTypes.contains(_report.getReportType());
        }
    }

    // Determine whether directories containing report files should be included entirely
    public boolean includeDirectories() {
        return m_includeDirectories;
    }

    // Determine whether to include all input sources files
    public boolean includeInputs() {
        return m_includeInputs;
    }

    // Determine whether to include the output file of the build target
    public boolean includeOutputs() {
        return m_includeOutputs;
    }

    // Indicate whether the kernels in a binary container should have their
    // files included
    public boolean includeChildren() {
        return (m_childOptions != null);
    }

    // Return the options for the kernels in a binary container
    // (returns null if they should not be included)
    public ArchiveOptions getChildOptions() {
        return m_childOptions;
    }

}
