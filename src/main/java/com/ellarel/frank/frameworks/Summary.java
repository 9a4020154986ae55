package com.ellarel.frank.frameworks;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Base class of the summaries: a build summary (task log) or a run summary, read from a file,
 * from an archive written by Archiver, or from an entry of such an archive.
 */
public abstract class Summary implements Builder {

    /**
     * Where the summary is read from.
     */
    public enum SourceMode {
        REGULAR_FILE,       // the source path is the summary file
        ARCHIVE_FILE,       // the source path is an archive; the summary is its entry s_summaryNameInArchive
        ARCHIVE_STREAM      // the source path is an archive; the summary is the entry named by the parent
    }

    /**
     * Kinds of summary files.
     */
    public enum Type {
        UNKNOWN,
        RUNTIME,
        TASK_LOG,
        VPP_COMPILE,
        VPP_LINK,
        VPP_PACKAGE,
        HW_OOC_LINK,
        HLS_IP,
        HLS_XO,
        HLS_SIM_SW,
        HLS_SIM_RTL,
        HLS_IMPLEMENTATION,
        HLS_C_SIM,
        HLS_RTL_COSIM,
        AIE_COMPILE,
        AIE_SIM
    }

    protected SourceMode m_sourceMode;
    protected Path m_sourcePath;
    protected ArchiveStreamMapper m_mapper = null;
    protected int m_traceLevel = -1;
    protected List<BuildStep> m_orderedSteps = new ArrayList<>();

    protected Path m_referenceDir = null;   // Directory of the summary, that paths are re-based into
    protected Path m_origDir = null;        // Directory where the summary was written

    private String m_archivePath;           // Name of the summary entry in the archive (ARCHIVE_STREAM)

    public Summary(SourceMode _sourceMode, Path _sourcePath, String _archivePath) {
        m_sourceMode = _sourceMode;
        m_sourcePath = _sourcePath.toAbsolutePath().normalize();
        m_archivePath = _archivePath;

        if (m_sourceMode == SourceMode.ARCHIVE_FILE) {
            m_mapper = new ArchiveStreamMapper();
            m_mapper.readFromArchive(m_sourcePath);
        }
    }

    /**
     * Tells what kind of summary a file is.
     *
     * @param _path the file
     * @param _detailed also find the kind of build of a task log
     * @return RUNTIME for a run summary, TASK_LOG for a task log (with the kind of build when detailed),
     * nothing for other files
     */
    public static EnumSet<Type> getFileType(Path _path, boolean _detailed) {
        EnumSet<Type> types = EnumSet.noneOf(Type.class);
        String contents;
        try {
            contents = new String(Files.readAllBytes(_path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return types;
        }

        if (contents.contains("<ENTRY>")) {
            types.add(Type.TASK_LOG);
            if (_detailed) {
                types.add(new BuildSummary(SourceMode.REGULAR_FILE, _path, false).quickGetType());
            }
        } else {
            try {
                if (JsonParser.parseString(contents).isJsonObject()) {
                    types.add(Type.RUNTIME);
                }
            } catch (JsonParseException e) {
                // Neither a task log nor a run summary
            }
        }
        return types;
    }

    public ArchiveStreamMapper getPathMapper() {
        return m_mapper;
    }

    /**
     * Returns where the summary is, or was when it was archived
     * @return the summary path, or null if it is unknown
     */
    public Path getOriginalSummaryPath() {
        switch (m_sourceMode) {
            case ARCHIVE_FILE:
                return m_mapper.getSummaryPath();
            case ARCHIVE_STREAM:
                return m_mapper.getOriginalPath(m_archivePath);
            default:
                return m_sourcePath;
        }
    }

    /**
     * Returns the summary file if it is a regular file that exists
     * @return the summary file, or null
     */
    public File getValidFile() {
        if (m_sourceMode != SourceMode.REGULAR_FILE || !Files.isRegularFile(m_sourcePath)) {
            return null;
        }
        return m_sourcePath.toFile();
    }

    /**
     * Reads the summary and processes its data.
     */
    public void readSummary() {
        Path summaryPath = getOriginalSummaryPath();
        if (summaryPath == null) {
            TRACE(1, "readSummary() found no summary in " + m_sourcePath);
            return;
        }
        m_referenceDir = summaryPath.getParent();

        processSummaryData(readFileData());
    }

    /**
     * Reads the bytes of the summary
     * @return the bytes read; empty if they could not be read
     */
    protected ByteArrayOutputStream readFileData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (m_sourceMode == SourceMode.REGULAR_FILE) {
                bytes.write(Files.readAllBytes(m_sourcePath));
            } else {
                String entryName = (m_sourceMode == SourceMode.ARCHIVE_FILE) ?
                        Archiver.s_summaryNameInArchive : m_archivePath;
                try (ZipFile zipFile = new ZipFile(m_sourcePath.toFile())) {
                    zipFile.getInputStream(zipFile.getEntry(entryName)).transferTo(bytes);
                }
            }
        } catch (Exception e) {
            TRACE(1, "Error reading summary from " + m_sourcePath + "; exception: " + e);
        }
        return bytes;
    }

    protected abstract void processSummaryData(ByteArrayOutputStream _bytes);

    // Set the trace level for debug output (-1: no debug output, >= 0 provide debug output)
    public void setTraceLevel(int _traceLevel) {
        m_traceLevel = _traceLevel;
    }

    // Debug trace method
    protected void TRACE(int _traceLevel, String _msg) {
        if (_traceLevel > m_traceLevel) {
            return;
        }

        System.out.println("Trace(" + _traceLevel + "): " + _msg);
    }
}
