package com.meldeto.service.aidl;

import com.meldeto.service.aidl.IDataBaseProcessor;

interface IDBEvent {
	void onEvent(IDataBaseProcessor dbProcessor);
}
