package com.ellarel.frank.frameworks;

import java.nio.file.Path;

/**
 * Static helper class to create build summaries
 */
public class BuildSummaryMgr
{

    /**
     * Create a summary given the path to a build summary XML file.
     *
     * @param _buildSummaryFile the XML summary Path
     * @return a build summary object
     */
    public static BuildSummary getBuildSummary(Path _buildSummaryFile)
    {
        BuildSummary bs = new BuildSummary(Summary.SourceMode.REGULAR_FILE, _buildSummaryFile, false);

        bs.readSummary();

        return bs;
    }

    /**
     * Creates a summary object given the path to an archive.
     *
     * @param _archiveFile the archive Path
     * @return a summary object created from the archive
     */
    public static BuildSummary getSummaryFromArchive(Path _archiveFile)
    {
        BuildSummary bs = new BuildSummary(Summary.SourceMode.ARCHIVE_FILE, _archiveFile, false);

        bs.readSummary();

        return bs;
    }

    /**
     * Reads the build summary
     *
     * @param _buildSummaryFile the xml summary file to be read
     * @param _readChildren flag to determine if we need to look for child summary files
     * @return a summary object
     */
    public static BuildSummary getBuildSummary(Path _buildSummaryFile, boolean _readChildren)
    {
        BuildSummary bs = new BuildSummary(Summary.SourceMode.REGULAR_FILE, _buildSummaryFile, _readChildren);

        bs.readSummary();

        return bs;
    }

    /**
     * Reads the build summary from the archive
     *
     * @param _archiveFile the archive to be read
     * @param _readChildren flag to determine if we need to look for child summary files
     * @return a summary object
     */
    public static BuildSummary getSummaryFromArchive(Path _archiveFile, boolean _readChildren)
    {
        BuildSummary bs = new BuildSummary(Summary.SourceMode.ARCHIVE_FILE, _archiveFile, _readChildren);

        bs.readSummary();

        return bs;
    }
}
