/*
 * Holds a request type, request code and a value split into two bytes.
 */
package com.velraria.codec;

final class SetupPacket
{
	public byte requestType;
	public byte request;
	public byte valueLow;
	public byte valueHigh;
}
