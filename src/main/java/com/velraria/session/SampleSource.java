/*
 * Indexed sample store; readSample fills a DataObject and returns the value that SensorRecorder
 * treats as that sample's timestamp.
 */
package com.velraria.session;

public interface SampleSource {

   long readSample(int index, DataObject data);

    int getSize();


    Checkpoint nextCheckpoint();


    DataObject[] getRecords();
}
