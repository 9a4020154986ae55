package com.ellarel.frank.frameworks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// This class manages the archiving of data within a build task
public class Archiver {

    public enum InputType {
        UNKNOWN,             // Unable to determine whether the input is a
                             // build summary or runtime summary
        BUILD_SUMMARY,       // File contains a build summary
        XRT_RUN_SUMMARY      // File contains an XRT runtime summary
    }

    public static String s_summaryNameInArchive = "archive.summary";

    private Path m_summaryFile;
    private InputType m_inputType;
    private Path m_output;

    private int m_traceLevel;

    private HashSet<Path> m_addFiles;
    private ArchiveStreamMapper m_mapper;


    // Constructor with input type and trace level specified
    public Archiver(Path _summaryFile, ArchiveOptions _options, Path _output, InputType _type,
            int _traceLevel) {
        m_summaryFile = _summaryFile;
        m_output = _output;
        m_inputType = _type;
        m_traceLevel = _traceLevel;
        archive(_options);
    }


    // Constructor with input type specified
    public Archiver(Path _summaryFile, ArchiveOptions _options, Path _output, InputType _type) {
        this(_summaryFile, _options, _output, _type, -1);
    }


    // Constructor
    public Archiver(Path _summaryFile, ArchiveOptions _options, Path _output) {
        this(_summaryFile, _options, _output, InputType.UNKNOWN);
    }


    // Constructor w/default output
    public Archiver(Path _summaryFile, ArchiveOptions _options) {
        this(_summaryFile, _options, null);
    }

    // Return the input file type
    public InputType getInputType() {
        return m_inputType;
    }


    // Return the path to the output file
    public Path getOutputPath() {
        return m_output;
    }


    // Add all the files in a directory to the archiver
    private void addDirectory(Path _dir) {
        TRACE(5, "Archiver.addDirectory: " + _dir.toString());
        Set<String> fileList = m_mapper.getDirectoryFileList(_dir.toString());

        try (Stream<Path> paths = Files.walk(_dir)) {
            paths.filter(f -> Files.isRegularFile(f)).forEach(path -> {
                TRACE(7, "Adding path for file: " + path.toString());
                m_addFiles.add(path);
                // Add the filename relative to the report directory
                Path relPath = _dir.relativize(path);
                fileList.add(relPath.toString());
            });
        } catch(IOException e) {
            TRACE(1, "Exception caught walking directory '" + _dir.toString() + "': " + e);
        }

    }


    // Add the files needed for a given build target
    private void addFilesForTarget(BuildTarget _target, ArchiveOptions _options) {
        TRACE(3, "Archiver.addFilesForTarget: " + _target.getName());
        if (_options.includeLogs()) {
            // Add the logs to the list
            m_addFiles.addAll(_target.getLogs());
        }

        for(Report r : _target.getReports()) {
            if (_options.includeReport(r)) {
                Path reportPath = r.getReportFile();
                if (r.getFileType() == Report.FileType.DIR) {
                    addDirectory(reportPath);
                } else {
                    m_addFiles.add(reportPath);
                }
            }
        }

        if (_options.includeInputs()) {
            switch (_target.getType()) {
            case BINARY_CONTAINER:
                {
                    // Include only the kernel binaries
                    BinaryContainer bc = (BinaryContainer)_target;
                    for (Kernel k : bc.getKernels()) {
                        m_addFiles.add(k.getPath());
                    }
                }
                break;

            case KERNEL:
                {
                    // Include the kernel input sources
                    Kernel kernel = (Kernel) _target;
                    for (Path p : kernel.getSources()) {
                        m_addFiles.add(p);
                    }
                    for (Path p : kernel.getPsSources()) {
                        m_addFiles.add(p);
                    }
                }
                break;

            default:
                // No other targets have a meaningful set of inputs
                break;
            }
        }

        if (_options.includeOutputs()) {
            m_addFiles.add(_target.getPath());
        }
    }


    // Determine the archive input type and save it as part of the object
    private void setInputType() {
        if (m_inputType != InputType.UNKNOWN) {
            return;     // The input type has been supplied as input
        }

        EnumSet<Summary.Type> result = Summary.getFileType(m_summaryFile, false);
        if (result.contains(Summary.Type.RUNTIME)) {
            m_inputType = InputType.XRT_RUN_SUMMARY;
        } else if (result.contains(Summary.Type.TASK_LOG)) {
            m_inputType = InputType.BUILD_SUMMARY;
        }
    }


    // Determine the output file name/path and save it as part of the object
    private void setOutput() {
        if (m_output != null) {
            return;     // The output has been supplied as input
        }
        Path output = m_summaryFile.normalize();
        Path parent = output.getParent();
        String fileName = output.getFileName().toString();

        // Replace the file extension with ".arc"
        int pos = fileName.lastIndexOf('.');
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }

        fileName += ".arc";

        // Create a new Path for the output file
        m_output = (parent == null) ? Paths.get(fileName) : Paths.get(parent.toString(), fileName);
    }


    // Run the archive process
    public void archive(ArchiveOptions _options) {
        if ((m_summaryFile == null) || (m_summaryFile.toString().isEmpty())) {
            TRACE(1, "Archiver created with empty file path");
            return;
        }
        setInputType();
        if (m_inputType == InputType.UNKNOWN) {
            TRACE(1, "Archiver unable to determine type of input file");
            return;
        }

        setOutput();

        m_mapper = new ArchiveStreamMapper();
        m_mapper.setTraceLevel(m_traceLevel);
        m_mapper.setSummaryPath(m_summaryFile);

        // Add the summary name in the archive as an entry in the mapper
        m_mapper.addPath(Paths.get(s_summaryNameInArchive), false);

        // Add the name of the map entry in the archive
        m_mapper.addPath(Paths.get(ArchiveStreamMapper.s_mapNameInArchive), false);

        m_addFiles = new HashSet<Path>();

        if (m_inputType == InputType.BUILD_SUMMARY) {
            BuildSummary build = new BuildSummary(Summary.SourceMode.REGULAR_FILE, m_summaryFile,
                _options.includeChildren());
            build.setTraceLevel(m_traceLevel);
            build.readSummary();
            if (build == null) {
                TRACE(1, "archive() failed to read in summary file");
            }

            BuildTarget target = build.getBuildTarget();
            addFilesForTarget(target, _options);

            if (_options.includeChildren() && 
                    target.getType() == BuildTarget.BuildTargetType.BINARY_CONTAINER) {
                // Add the files for kernels
                BinaryContainer bc = (BinaryContainer)target;
                for (Kernel k : bc.getKernels()) {
                    File kernelFile = k.getFile();

                    Path kernelSummaryPath = null;

                    if (k.getOrigin() == Kernel.OriginType.AIE) {
                        File summaryFile = k.getBuildSummaryFile();
                        if (summaryFile != null) {
                            kernelSummaryPath = summaryFile.toPath();
                        }
                    } else {
                        kernelSummaryPath = Paths.get(kernelFile.toString() + ".compile_summary");
                    }

                    if ((kernelSummaryPath == null) || (!Files.exists(kernelSummaryPath))) {
                        TRACE(5, "No compile_summary file found for kernel " + kernelFile);
                    } else {
                        m_addFiles.add(kernelSummaryPath);
                    }
                    addFilesForTarget(k, _options.getChildOptions());
                }
            }

        } else {
            // A Runtime summary contains the logs and reports
            RunSummary run = new RunSummary(m_summaryFile);

            for(Report r : run.getReports()) {
                if (_options.includeReport(r)) {
                    Path reportPath = r.getReportFile();
                    if (reportPath == null) {
                        // Skip reports without a file path
                        continue;
                    }
                    if (r.getFileType() == Report.FileType.DIR) {
                        addDirectory(reportPath);
                    } else {
                        m_addFiles.add(reportPath);
                    }
                }
            }
        }

        try (FileOutputStream fos = new FileOutputStream(m_output.toFile());
                ZipOutputStream zip = new ZipOutputStream(fos)) {

            // Add the summary file first
            zip.putNextEntry(new ZipEntry(s_summaryNameInArchive));
            Files.copy(m_summaryFile, zip);
            zip.closeEntry();

            for (Path originalPath: m_addFiles) {
                if ((originalPath != null) && (!originalPath.toString().isEmpty()) && 
                        Files.exists(originalPath) && (!originalPath.toFile().isDirectory())) {
                    // Add the file to the archive under its mapped name
                    String streamName = m_mapper.addPath(originalPath, true);
                    zip.putNextEntry(new ZipEntry(streamName));
                    try {
                        Files.copy(originalPath, zip);
                    } catch(IOException e) {
                        TRACE(1, "Exception caught adding file: " + e);
                    }
                    zip.closeEntry();
                }
            }

            // Add the serialized path map array to the archive
            zip.putNextEntry(new ZipEntry(ArchiveStreamMapper.s_mapNameInArchive));
            zip.write(m_mapper.toByteArray());
            zip.closeEntry();

            zip.close();
            fos.close();
        } catch(IOException e) {
            TRACE(1, "Exception caught writing archive file: " + e);
            m_output = null;    // No archive was written
        }

    }


    // Set the trace level for debug output (-1: no debug output, >= 0 provide debug output)
    public void setTraceLevel(int _traceLevel) {
        m_traceLevel = _traceLevel;
    }



    // Debug trace method
    protected void TRACE(int _traceLevel, String _msg, boolean _eol) {
        if (_traceLevel > m_traceLevel) {
            return;
        }

        System.out.print("Trace(" + _traceLevel + "): " + _msg);
        if (_eol) {
            System.out.println();
        }
    }
    
    protected void TRACE(int _traceLevel, String _msg) {
        TRACE(_traceLevel, _msg, true);
    }

}
