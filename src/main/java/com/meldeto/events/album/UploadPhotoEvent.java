package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.model.ugc.PicModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.Home.DynamicItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoEvent extends IHttpEvent.Stub {

	private int mAlbumId;
	private String mFilePath;
	private DynamicItemCallBack mCallBack;

	public UploadPhotoEvent(int albumId, String filePath,
			DynamicItemCallBack callBack) {
		mAlbumId = albumId;
		mCallBack = callBack;
		mFilePath = filePath;
	}

	@Override
	public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
		try {
			// Blocking upload. The result is parsed as JSON, and only flag 0 leads on to the data
			// object.
			String result = httpConn.uploadPicToAlbum(mFilePath, "", mAlbumId);

			// A result that is not JSON throws here, and then the callback receives null.
			JSONObject root = new JSONObject(result);
			int flag = root.getInt("flag");
			if (flag == 0) {
				JSONObject data = root.getJSONObject("data");
				if (data != null) {
					PicModel pm = (PicModel) UgcModel.jsonToUgcModel(
							1, data.toString());
					DynamicItem dItem = new DynamicItem();
					if (pm != null) {
						pm.toDynamicItem(dItem);
						if(mCallBack != null){
							mCallBack.onPostExecute(dItem);
							return;
						}
					}
				}
			}
			// Reached when the flag is non-zero or no picture model is built, so the callback
			// receives null. Caught exceptions below are printed and also pass null.
			mCallBack.onPostExecute(null);
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCallBack != null) {
				mCallBack.onPostExecute(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mCallBack != null) {
				mCallBack.onPostExecute(null);
			}
		}
		
	}
}
