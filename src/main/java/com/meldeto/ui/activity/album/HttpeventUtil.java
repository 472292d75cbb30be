/*
 * Schedules HTTP events so the remote service is handed one at a time. addEvent dispatches
 * straight to the service when idle and otherwise parks the event in an important or a normal
 * queue. It records each event by the hash code of its owning object, so a repeated request only
 * moves the existing event to the tail. completeHttpEvent must be called when the running event
 * finishes; it clears the busy flag and dispatches the next queued event, important ones first and
 * newest first.
 */
package com.meldeto.ui.activity.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.util.CwLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 
 * http事件工具类，用于管理http事件队列 判断事件是否已经在队列中
 * 
 * 
 */
public class HttpeventUtil {
	private static boolean isLog = true ;
	private static String LOGTAG = "[HttpeventUtil]";
	// 一般事件,每次按照方式放入队尾，每次从队尾取出
	private LinkedList<IHttpEvent> mNormalEvent;
	// 重要事件，每次按照方式放入队尾，每次从队尾取出
	private LinkedList<IHttpEvent> mImportEvent;
	// 所有HttpEvent的记录表，以对象的hashCode为键
	private Map<Integer, IHttpEvent> mEventRecorder;
	// 是否正在处理事件
	private boolean mIsWorkIng = false;
	// 锁对象
	private Object mLockObject = new Object();

	public HttpeventUtil() {

	}

	public void setIsWorking(boolean isCan) {
		synchronized(mLockObject){
		this.mIsWorkIng = isCan;}
	}

	/**
	 * 返回mEventRecorder
	 * 
	 * @return
	 */
	public Map<Integer, IHttpEvent> getEventRecorder() {
		if (this.mEventRecorder == null) {
			this.mEventRecorder = new HashMap<Integer, IHttpEvent>();
		}
		return this.mEventRecorder;
	}

	private LinkedList<IHttpEvent> getImportEvent() {
		if (this.mImportEvent == null) {
			this.mImportEvent = new LinkedList<IHttpEvent>();
		}
		return mImportEvent;
	}

	private LinkedList<IHttpEvent> getNormalEvent() {
		if (this.mNormalEvent == null) {
			this.mNormalEvent = new LinkedList<IHttpEvent>();
		}
		return mNormalEvent;
	}

	/**
	 * 添加
	 * 
	 * @param object
	 *            当前的
	 * @param mCwFacade
	 *            需要远程掉用的接口
	 * @param httpEvent
	 *            接口封装好的类
	 * @param isImport
	 *            是否放入重要队列
	 * @throws RemoteException
	 */
	public void addEvent(Object object, ICwFacade mCwFacade,
			IHttpEvent httpEvent, boolean isImport) throws RemoteException {
		try{
			int mHashCode = object.hashCode();
			// A repeat for the same object adds no second event: the new httpEvent is dropped and
			// the queued one moves to the tail, which getHttpEvent serves next; if the old one was
			// already dispatched it sits in neither queue and nothing moves.
			if (getEventRecorder().containsKey(mHashCode)) {
				// 当前对象已经被添加了，说明photoBean已经在队列里面或正在加载里面中了
				IHttpEvent oldIHttpEvent = getEventRecorder().get(mHashCode);
				// 首先查看是否在重要队列里面，因为重要队列里面的事件优先级肯定大于普通事件
				if (getImportEvent().remove(oldIHttpEvent)) {
					// 说明当前的httpEvent已经在重要队列里面了，但是因为后来才访问的，之前的又不在
					// 所以要将其放在队尾最前面执行
					getImportEvent().add(oldIHttpEvent);
				} else {
					// 如果当前的httpEvent不在重要队列，那么就只能是存在于普通队列里面
					if (getNormalEvent().remove(oldIHttpEvent)) {
						// 则在普通队列里就将其放入队尾优先执行
						getNormalEvent().add(oldIHttpEvent);
					}
				}
			} else {
				// 当前对象在队列里面不存在 那么就存放map里面
				getEventRecorder().put(object.hashCode(), httpEvent);
				// 继续或是 重新添加一个
				if (!mIsWorkIng) {
					setIsWorking(true);
					try {
						mCwFacade.addHttpEvent(httpEvent);
					} catch (Exception e) {
						setIsWorking(false);
						getEventRecorder().remove(mHashCode);
						// The rethrown exception lands in the outer catch, so callers get only a
						// log entry, not the declared RemoteException.
						throw e;
					}
				} else {
					if (isImport) {
						// 优先执行放入重要队列
						getImportEvent().add(httpEvent);
					} else {
						// 否则放入普通队列
						getNormalEvent().add(httpEvent);
					}
				}
				CwLog.d(isLog, LOGTAG, "新加入一个httpEvent");
			}
		}catch(Exception e){
			CwLog.e(e);
		}


	}

	/**
	 * 把一个事件直接放入待处理 即从新放此事件 一般不会执行这里
	 * 
	 * @param mCwFacade
	 * @param httpEvent
	 * @throws RemoteException
	 */
	public void addToImportEvent(ICwFacade mCwFacade, IHttpEvent httpEvent)
			throws RemoteException {
		try{
			// Unlike addEvent, no record entry is made here, so clearEvent cannot find an event
			// added this way.
			if (!mIsWorkIng) {
				setIsWorking(true);
				try {
					mCwFacade.addHttpEvent(httpEvent);
				} catch (Exception e) {
					setIsWorking(false);
					throw e;
				}
			} else {
				getImportEvent().add(httpEvent);
			}
		}catch(Exception e){
			CwLog.e(e);
		}

	}


	/**
	 * 获取一个httpEvent 先执行重要队列 再执行一般队列
	 * 
	 * @return
	 */
	public IHttpEvent getHttpEvent() {
		try{
			// Both queues are taken from the tail, so the most recently added or moved event runs
			// first; for example, a normal queue A, B, C with no important events yields C, then
			// B, then A.
			if (getImportEvent().size() > 0) {
				// 如果重要队列里面有数据
				return getImportEvent().removeLast();
			}
			if (getNormalEvent().size() > 0) {// 如果重要队列没有时
				// 取出一般队列的事件
				return getNormalEvent().removeLast();
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		return null;
	}

	/**
	 * 把一个请求结束后所带来的数据清空
	 * 
	 * @param obj
	 */
	public void clearEvent(Object obj) {
		try{
			// For an event already dispatched, neither queue holds it, and only the record entry
			// is removed.
			if ((obj != null)&&(getEventRecorder().containsKey(obj.hashCode()))){
				int mHashCode = obj.hashCode();
				// 首先获取对应的httpEvent
				IHttpEvent httpEvent2 = getEventRecorder().get(mHashCode);
				// 首先尝试从重要队列中把它删除
				if (!getImportEvent().remove(httpEvent2)) {
					// 如果重要队列中没有，就从普通队列中删除
					if (getNormalEvent().remove(httpEvent2)) {
						// 刚好删除成功，则显示
						CwLog.d(isLog, LOGTAG, "移除了一个HttpEvent:");
					}
				}
				getEventRecorder().remove(obj.hashCode());
			}
		}catch(Exception e){
			CwLog.e(e);
		}

	}

	/**
	 * 是否还有更多
	 * 
	 * @return
	 */
	public boolean hasMoreEvent() {
		return getImportEvent().size() > 0 || getNormalEvent().size() > 0;
	}

	/**
	 * 清除所有未出去的HttpEvent
	 */
	public void clearAllHttpEvent() {
		getImportEvent().clear();
		getNormalEvent().clear();
		getEventRecorder().clear();
		CwLog.d(isLog, LOGTAG, "移除了所有未完成的HttpEvent:");
	}

	/**
	 * 截取路径获取文件名称
	 * 
	 * @return
	 */
	public String getFileName(String path) {
		String photoName = null;
		try {
			// Example: "a/b/c.jpg" gives "c.jpg"; with no slash lastIndexOf is -1, so index 0
			// returns the whole string; a null path is caught and yields null.
			photoName = path.substring(path.lastIndexOf("/") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return photoName;
	}
	
	/**
	 * 把一个httpEvent完成后就该执行这里 
	 * @param mCwFacade 需要远程调用的接口
	 * @return
	 */
	public boolean completeHttpEvent(ICwFacade mCwFacade){
		CwLog.d(isLog, LOGTAG, "http事件完成");
		//首先把标记标志位更新为false
		setIsWorking(false);
		//进行判断如果httpEvent队列还存在
		while(hasMoreEvent()){
			//如果还存在则取出一个开始处理
			IHttpEvent event =getHttpEvent();
			try {
				// The flag is set before dispatch. On a RemoteException it is reset, the event
				// already taken from its queue is not put back but is dropped from the record,
				// and the next queued event is tried.
				setIsWorking(true);
				CwLog.d(isLog, LOGTAG, "处理一个新的HttpEvent");
				mCwFacade.addHttpEvent(event);
				return true;
			} catch (RemoteException e) {
				setIsWorking(false);
				getEventRecorder().values().remove(event);
				CwLog.e(e);
			}
		}
		return false;
	}
	
	

}
