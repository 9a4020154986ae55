package com.ellarel.frank.frameworks;

import com.google.protobuf.InvalidProtocolBufferException;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

// Reads the system diagram of a run summary from its JSON form
public interface ProfileAnalyzerSystemDiagramSerializer {

  ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(String jsonString) throws
                                                               InvalidProtocolBufferException;

  ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(byte[] jsonBuffer) throws
                                                               InvalidProtocolBufferException;
}
