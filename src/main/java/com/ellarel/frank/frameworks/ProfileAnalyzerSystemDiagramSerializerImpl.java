/*
 * Parses JSON into a system diagram protobuf message; the byte-array overload decodes UTF-8 and
 * delegates to the string overload, which merges the JSON into a new builder.
 */
package com.ellarel.frank.frameworks;

import java.nio.charset.StandardCharsets;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

public class ProfileAnalyzerSystemDiagramSerializerImpl implements ProfileAnalyzerSystemDiagramSerializer {

  @Override
  public ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(String jsonString) throws
                                                               InvalidProtocolBufferException {
    ProfileAnalyzerSystemDiagram.outerContainer.Builder systemDiagramBuilder =
        ProfileAnalyzerSystemDiagram.outerContainer.newBuilder();
    // Fields absent from the message schema are skipped instead of failing, but malformed JSON
    // still throws InvalidProtocolBufferException.
    JsonFormat.parser()
              .ignoringUnknownFields()
              .merge(jsonString, systemDiagramBuilder);
    return systemDiagramBuilder.build();
  }

  @Override
  public ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(byte[] jsonBuffer) throws
                                                               InvalidProtocolBufferException {
    // Decoding uses UTF-8 explicitly, never the platform default charset.
    return deserializeFromJson(new String(jsonBuffer, StandardCharsets.UTF_8));
  }

}
