package com.ellarel.frank.frameworks;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

// Test helpers: the shipped summaries, copied where a test may change them
final class Fixtures {

    // Copies the folder _name of the test resources into _to and returns _to
    static Path copy(String _name, Path _to) throws IOException, URISyntaxException {
        Path from = Paths.get(Fixtures.class.getResource("/" + _name).toURI());
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path dest = _to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest);
                }
            }
        }
        return _to;
    }

    // The step tree of a builder, one line a step: indent, name, status and reports
    static List<String> describe(Builder _builder) {
        List<String> lines = new ArrayList<>();
        describe(_builder, "", lines);
        return lines;
    }

    private static void describe(Builder _builder, String _indent, List<String> _lines) {
        for (BuildStep step : _builder.getBuildSteps()) {
            StringBuilder line = new StringBuilder(_indent + step.getName() + " " + step.getStatus());
            for (Report r : step.getReports()) {
                line.append(" ").append(r.getReportType()).append(":").append(r.getReportFile());
            }
            _lines.add(line.toString());
            describe(step, _indent + "  ", _lines);
        }
    }

    // Writes the task log _from without its first entry (the session file entry) to _to
    static void dropSessionEntry(Path _from, Path _to) throws IOException {
        Files.writeString(_to, Files.readString(_from).replaceFirst("(?s)<ENTRY>.*?</ENTRY>\n", ""));
    }

    static String read(java.io.InputStream _in) throws IOException {
        try (_in) {
            return new String(_in.readAllBytes());
        }
    }
}
