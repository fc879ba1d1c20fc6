/*
 * Holds a session's name with its start and end times.
 */
package com.velraria.codec;

final class SessionInfo
{
	public String name;
	public long startTime;
	public long endTime;
}
