/*
 * Runs queued IHttpEvent objects on an "HttpWorker" processor, giving each one the shared
 * CwHttpConn.
 */
package com.meldeto.service;

import android.os.RemoteException;

import com.meldeto.CwService;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.cwhttp.CwHttpConn;

public class CwHttpProcessor extends Processor<IHttpEvent> {
	// 作用：Http连接
	private volatile CwHttpConn mHttpConn = null;

	// 构造方法
	public CwHttpProcessor(CwService service) {
		super("HttpWorker");

		mHttpConn = new CwHttpConn(service);
	}

	public CwHttpConn getHttpConnection() {
		return mHttpConn;
	}

	// 销毁worker
	@Override
	public void destroy() {
		super.destroy();
		if (mHttpConn != null) {
			mHttpConn = null;
		}
	}

	// 执行事件
	@Override
	protected void runEvent(IHttpEvent event) throws RemoteException {
		if (event != null) {
			// The volatile field is read once into a local, so a destroy in between cannot pass
			// null to the event; events that run after destroy are skipped.
			CwHttpConn conn = mHttpConn;
			if (conn != null) {
				event.onEvent(conn);
			}
		}
	}

}
