package com.ellarel.frank.frameworks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ui.dispatch.pb.TaskLog;

// This class stores two maps:
//   1) Original Path to path in the zip archive
//   2) Directory path to list of relative paths of files in the directory
//      (Directory paths will not be modified when added to the zip)
public class ArchiveStreamMapper {

    public static String s_mapNameInArchive = "map.pb";

    private Path m_summaryPath;
    private Path m_origDir;    // Directory of original summary file
    private HashMap<String, String> m_paths;
    private Map<String, Set<String>> m_dirs;

    private Path m_archivePath;
    private ZipFile m_zipFile;

    private int m_traceLevel = -1;


    // Constructor
    public ArchiveStreamMapper() {
        m_paths = new HashMap<String, String>();
        m_dirs = new HashMap<String, Set<String>>();
    }


    // Return the Path to the summary file that is the origin of the paths
    // in the map
    public Path getSummaryPath() {
        return m_summaryPath;
    }


    // Set the Path of the summary file that is the origin of the paths
    // in the map
    public Path setSummaryPath(Path _summaryPath) {
        try {
            // Make sure the summary file path is a real path, i.e., all
            // symbolic links are resolved (via toRealPath())
            m_summaryPath = _summaryPath.toRealPath();
        } catch(IOException e) {
            m_summaryPath = _summaryPath.normalize();
        }
        m_origDir = m_summaryPath.getParent();
        return m_summaryPath;
    }


    // Add a map entry from the original path to a path in the archive
    // If _relativize is true, the archive path is made relative to m_origDir
    // Otherwise, the original path is used as the archive path
    // Return: The path written to the archive for the file associated with
    // this original path
    public String addPath(Path _originalPath, boolean _relativize) {
        if (_originalPath == null) {
            return null;
        }
        Path relPath;

        if (_relativize) {
            // Relativize the path to the summary's directory (m_origDir)
            try {
                // Make sure the path is a real path, i.e., all symbolic
                // links are resolved (via toRealPath())
                _originalPath = _originalPath.toRealPath();
            } catch(IOException e) {
                // toRealPath fails if the file doesn't exist; normalize
                // the absolute path instead
                _originalPath = _originalPath.toAbsolutePath().normalize();
                TRACE(9, "Couldn't get real path to file " + _originalPath + "; exception: " + e);
            }
            relPath = m_origDir.relativize(_originalPath);
            TRACE(9, "Relative path: '" + relPath.toString() + "'");
        } else {
            relPath = _originalPath;
        }

        // Strip out the "../" components

        int parentCount = 0;
        for (Path name: relPath) {
            if (name.toString().equals("..")) {
                ++parentCount;
            }
        }

        if (parentCount > 0) {
            // Remove the parent dirs
            TRACE(9, "Path is " + parentCount + " directories above the summary");
            relPath = relPath.subpath(parentCount, relPath.getNameCount());
        }

        String testPath = relPath.toString();
        int suffix = 0;

        // If the archive already contains this file path, map this file
        // to a new name
        while (m_paths.containsValue(testPath)) {
            String relString = relPath.toString();
            ++suffix;
            testPath = relString + suffix;
        }

        m_paths.put(_originalPath.toString(), testPath);
        return testPath;
    }


    // Return a serialized byte array representation of the map
    public byte[] toByteArray() {
        TaskLog.PathMap.Builder pmBuilder = TaskLog.PathMap.newBuilder();
        pmBuilder.setSummaryPath(m_summaryPath.toString());

        m_paths.forEach((k,v) -> pmBuilder.addArchivePaths(TaskLog.ArchivePath.newBuilder().
                setOriginal(k).setArchive(v)));

        m_dirs.forEach((rootDir, fileList) -> {
            TaskLog.ArchiveDir.Builder dirBuilder = 
                TaskLog.ArchiveDir.newBuilder().setRoot(rootDir);
            fileList.forEach(fileEntry -> dirBuilder.addEntries(fileEntry));
            pmBuilder.addArchiveDirs(dirBuilder);
        });

        return pmBuilder.build().toByteArray();

    }


    // Read in a serialized byte array from the map archive file and build the map
    public boolean readFromArchive(Path _archivePath) {
        if ((_archivePath == null) || (_archivePath.toString().isEmpty())) {
            TRACE(1, "readFromArchive() called with empty file path");
            return false;
        }
        m_archivePath = _archivePath;
        try {
            m_zipFile = new ZipFile(m_archivePath.toFile());
            ZipEntry mapEntry = m_zipFile.getEntry(s_mapNameInArchive);
            InputStream mapStream = m_zipFile.getInputStream(mapEntry);

            TaskLog.PathMap pathMap = TaskLog.PathMap.parseFrom(mapStream);

            TRACE(3, "ArchiveStreamMapper successfully read in PathMap");

            processPathMap(pathMap);
        } catch(Exception e) {
            TRACE(1, "Error reading path map from archive " + _archivePath.toString() +
                "; exception: " + e);
            try {
                if (m_zipFile != null) {m_zipFile.close();}
            } catch(IOException ce) {
                TRACE(1, "Error closing archive " + _archivePath.toString() + "; exception: " + ce);
            }
            m_zipFile = null;
            return false;
        }

        return true;
    }


    // Look up the mapped path for an original path in the map
    // Return the requested mapped path, 
    // or null if no such mapped path exists in the map
    // If the path isn't found, retry with '\\' separators replaced by '/'
    public String getMappedPath(Path _originalPath) {
        String mappedPath = null;
        String pathString = _originalPath.toString();
        mappedPath = m_paths.get(pathString);

        if (mappedPath == null) {
            // This path wasn't found; some of the directory separators may be
            // non-native
            pathString = pathString.replace('\\', '/');
            mappedPath = m_paths.get(pathString);
        }

        return mappedPath;
    }


    // Look up the InputStream for an entry in the archive file
    // Return an InputStream for the contents of the requested file,
    // or null if no such file exists in the archive
    public InputStream getArchiveStream(Path _originalPath) {
        InputStream entryStream = null;
        String mappedPath = getMappedPath(_originalPath);
        if ((mappedPath == null) || (mappedPath.isEmpty())) {
            TRACE(3, "getArchiveStream empty for path " + _originalPath.toString());
            return null;
        }

        if (m_zipFile == null) {
            return null;
        }

        ZipEntry entry = m_zipFile.getEntry(mappedPath);
        if (entry == null) {
            // No entry with this name exists in the archive
            return null;
        }

        try {
            entryStream = m_zipFile.getInputStream(entry);
        } catch(java.io.IOException e) {
            TRACE(1, "Error getting entry from archive " + m_archivePath.toString() + 
                " for path " + mappedPath + "; exception: " + e);
            return null;
        }

        return entryStream;
    }


    // Lookup the original path for an archive path
    public Path getOriginalPath(String _archivePath) {
        if ((_archivePath == null) || (_archivePath.isEmpty())) {
            return null;
        }

        Set<Map.Entry<String, String>> entrySet = m_paths.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            if (entry.getValue().equals(_archivePath)) {
                return Paths.get(entry.getKey());
            }
        }

        return null;
    }


    // Get the file list for a directory path, creating an empty one if needed
    Set<String> getDirectoryFileList(String _dirPath) {
        return m_dirs.computeIfAbsent(_dirPath, k -> new HashSet<String>());
    }


    // Process the PathMap from the archive file
    void processPathMap(TaskLog.PathMap _pathMap) {
        TRACE(5, "Processing PathMap entries");

        TRACE(7, "PathMap SummaryPath: " + _pathMap.getSummaryPath());
        setSummaryPath(Paths.get(_pathMap.getSummaryPath()));
        TRACE(7, "SummaryPath set to " + getSummaryPath().toString());

        for (TaskLog.ArchivePath archivePath : _pathMap.getArchivePathsList()) {
            TRACE(9, "Original path: " + archivePath.getOriginal() + " = " + 
                archivePath.getArchive());
            m_paths.put(archivePath.getOriginal(), archivePath.getArchive());
        }

        for (TaskLog.ArchiveDir archiveDir : _pathMap.getArchiveDirsList()) {
            TRACE(8, "Processing directory: " + archiveDir.getRoot());
            Set<String> dirFileList = getDirectoryFileList(archiveDir.getRoot());
            dirFileList.addAll(archiveDir.getEntriesList());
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
