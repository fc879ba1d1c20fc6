/*
 * Consumes single timestamped typed values or whole DataObject records, each returning an int.
 */
package com.velraria.session;

public interface SampleHandler {

   int handleValue(long timestamp, int type, Object value);

   int handleRecord(DataObject record);
}
