/*
 * Holds the two base URLs RequestSender prepends to request paths: the message server for plain
 * requests and the file server for requests carrying a file.
 */
package com.calnenex.osdk.server;

/**
 * 远程服务器地址
 */
public final class ServerInfo
{
	public String msgServerUrl  = null;
	public String fileServerUrl = null;
	
	public ServerInfo(String msgServerUrl,
			String fileServerUrl)
	{
		this.msgServerUrl = msgServerUrl;
		this.fileServerUrl = fileServerUrl;
	}
	
	@Override
	public final String toString()
	{
		return "[ServerInfo :: msgServerUrl:" + msgServerUrl + ","
				+ "fileServerUrl:" + fileServerUrl + "]";
	}
	
}
