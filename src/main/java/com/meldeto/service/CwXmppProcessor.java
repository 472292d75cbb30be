package com.meldeto.service;

import android.os.RemoteException;

import org.jivesoftware.smack.ConnectionConfiguration;

import com.meldeto.CwService;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.xmpp.CwXmppConnection;

public class CwXmppProcessor extends Processor<IXmppEvent> {
	// 作用：Xmpp连接
	private volatile CwXmppConnection mXmppConn = null;

	// 构造方法
	public CwXmppProcessor(ConnectionConfiguration config, CwService service,
			CwDataBaseProcessor dbProcessor) {
		super("XmppWorker");

		mXmppConn = new CwXmppConnection(config, service, dbProcessor);
	}

	// 销毁worker,并断开连接
	@Override
	public void destroy() {
		super.destroy();
		if (mXmppConn != null) {
			mXmppConn.destroy();
			mXmppConn = null;
		}
	}

	// 执行事件
	@Override
	protected void runEvent(IXmppEvent event) throws RemoteException {
		if (event != null) {
			CwXmppConnection conn = mXmppConn;
			if (conn != null) {
				event.onEvent(conn);
			}
		}
	}

}
