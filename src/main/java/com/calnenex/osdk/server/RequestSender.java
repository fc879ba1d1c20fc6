/*
 * Sends any ApiRequest to one of two servers and hands the reply to a result handler. The
 * ServerInfo given at construction supplies both base URLs; execute picks one by whether the
 * request carries a file, joins it with the request's path, posts the parameters through
 * HttpExecutor and, when a reply and a handler are both present, stores the reply on the handler
 * and calls onResponse.
 */
package com.calnenex.osdk.server;

import com.calnenex.http.ApiRequest;
import com.calnenex.http.ApiResponse;
import com.calnenex.http.RequestDispatcher;
import com.calnenex.http.ResultHandler;
import com.calnenex.osdk.request.AppVersionRequest;
import com.calnenex.osdk.request.HttpExecutor;
import com.calnenex.osdk.request.RecordInfoRequest;
import com.calnenex.osdk.request.RegisterUserRequest;
import com.calnenex.osdk.request.ValidateSdkRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.response.AppOrgResponse;
import com.calnenex.osdk.response.DataResponse;
import com.calnenex.osdk.response.LoginResponse;
import com.calnenex.osdk.response.PlainResponse;
import com.calnenex.osdk.response.UserIdResponse;

/**
 * 用于请求的核心类
 */
public final class RequestSender
{
	/**
	 * Its URL fields are read on each execute call, so later changes to them affect later
	 * requests.
	 */
	ServerInfo      serverInfo;
	HttpExecutor client = new HttpExecutor();
	
	public RequestSender(ServerInfo serverInfo)
	{
		this.serverInfo = serverInfo;
	}


	private String withMsgServerUrl(String path)
	{
		return serverInfo.msgServerUrl + path;
	}

	private String withFileServerUrl(String path)
	{
		return serverInfo.fileServerUrl + path;
	}


	private void validateSdk(ValidateSdkRequest request,
			AppOrgResponse response) throws Exception {
		execute(request, response);
	}

	private void validateUser(ValidateUserRequest request,
			LoginResponse response) throws Exception {
		execute(request, response);
	}

	private void registerUser(RegisterUserRequest request,
			UserIdResponse response) throws Exception {
		execute(request, response);
	}

	private void recordInfo(RecordInfoRequest request,
			PlainResponse response) throws Exception {
		execute(request, response);
	}

	private void appVersion(AppVersionRequest request,
			DataResponse response) throws Exception {
		execute(request, response);
	}
	
	public final void execute(ApiRequest request, ResultHandler resultHandler)
			throws Exception {
		// 建立连接：带文件的请求发往文件服务器，其余发往消息服务器
		String path = request.getUrl();
		// Plain concatenation: with no file, a path such as
		// /api/iphone/sdk/ValidateSdk/?auth_code=... is appended to msgServerUrl as is, so the
		// base URL should not end in a slash.
		String url = request.file == null ? (serverInfo.msgServerUrl + path) : (serverInfo.fileServerUrl + path);

		RequestDispatcher dispatcher = new RequestDispatcher(client);
		ApiResponse response = dispatcher.client.send(url, request.getParams(), request.file);
		// A null reply is ignored without error; exceptions thrown by send propagate to the
		// caller.
		if (response != null) {
			if (resultHandler != null) {
				if (response != null) {
					resultHandler.response = response;
					resultHandler.onResponse();
				}
				return;
			}
			// request success with no callback
			response.toString();
		} 
	}

}
