package com.obvator.iast.boot.sensor.context;

import com.obvator.iast.boot.sensor.reflect.SourceLocation;

import java.util.List;

/**
 * Contract for building one scanner message by appending records and then taking the encoded
 * result with popEncodedData.
 */
public interface IMessagePacker {
    
    void addEventLabel(String message);
    void addStringData(String data);
    void addArrayData(List<String> data);
    List<String> addFileNameAndLineNumber(SourceLocation srcLocation, StackTraceElement[] stack);
    void addSensorVersion();
    void addEndIdentifier();
    String popEncodedData();
    void setScanId(String scanId);

}
