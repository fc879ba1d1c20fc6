/*
 * Two-method contract for components that can be started and stopped.
 */
package com.velraria.session;

public interface Lifecycle {
	/** 启动 */
	void start();
	/** 停止 */
	void stop();
}
