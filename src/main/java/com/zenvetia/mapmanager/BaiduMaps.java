/*
 * Provides a singleton map backend on the Baidu map SDK and its geocoding HTTP service. initialize
 * starts the SDK and registers a one-shot broadcast receiver, which stores the key check result in
 * mInitReturnCode and reports it to the listener. setKey stores the key that the HTTP geocoding
 * requests use, so it has to run before any lookup for requests to carry a key. getGeoPoint
 * fetches JSON and maps the service status to mStatus: 2 for found, 1 for failed, -1 for a key
 * problem, -2 for a service problem and -3 for quota used up. getGeoPointList loops over addresses
 * and re-queries only those with negative statuses.
 */
package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMaps extends MapBase {
	private static final String TAG = "BaiduMaps";
	private static final int QUERY_GEO_POINT_DELAY_TIME = 200; // millisecond unit

	private MapInitListener mMapInitListener;
	/**
	 * Stays -1 until a success broadcast arrives; 0 marks a successful key check, and -2 or -3
	 * mark the reported failure.
	 */
	private int mInitReturnCode;

	private static BaiduMaps mInstance;

	/**
	 * Static, so the key is shared by every request the instance makes.
	 */
	private static String mAKForHttpQuery;

	private BaiduMaps() {	}

	/**
	 * Singleton
	 * @return 實體
	 */
	public synchronized static BaiduMaps getInstance() {
		// The synchronized method keeps concurrent first calls from creating two instances.
		if(mInstance == null) {
			mInstance = new BaiduMaps();

			mInstance.mMapInitListener = null;
			mInstance.mInitReturnCode = -1;
		}
		return mInstance;
	}

	@Override
	protected boolean setKey(String... key) {
		// 這裡只是暫存 HTTP 查詢用的 key
		boolean ret;

		// Only exactly one valid key is accepted; zero or several keys return false and leave any
		// earlier key in place.
		if((key != null) && (key.length == 1) && MapUtil.checkStringValid(key[0])) {
			mAKForHttpQuery = key[0];

			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	protected boolean uninitialize(Application appContext) {
		// Nothing is released here; each receiver unregisters itself when its broadcast arrives.
		boolean ret = true;

		return ret;
	}

	@Override
	protected boolean initialize(Application appContext, MapInitListener exporter) {
		mMapInitListener = exporter;

		// Only a previous success skips SDK setup; any other code (-1, -2, -3) runs the setup
		// again and registers a fresh receiver.
		if(mInitReturnCode == 0) {
			mMapInitListener.onReturn(mInitReturnCode, "key \u9a8c\u8bc1\u6210\u529f! \u529f\u80fd\u53ef\u4ee5\u6b63\u5e38\u4f7f\u7528");
		} else {// initialize() initially or re-initialized after failed

			// 在使用 SDK 各組件之前初始化 context 資訊，傳入 ApplicationContext
			SDKInitializer.initialize(appContext);

			// Register 百度地圖 SDK自定義廣播
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("permission check ok");
			iFilter.addAction("permission check error");
			iFilter.addAction("network error");

			appContext.registerReceiver(new SDKReceiver(), iFilter);
		}

		return true;
	}

	/** 百度地圖 自定義廣播
	 *
	 */
	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first means each receiver handles exactly one broadcast.
			context.unregisterReceiver(this);

			// Reset before matching, so an action other than the three listed matches no case and
			// leaves -1 without calling the listener.
			mInitReturnCode = -1;

			if(mMapInitListener != null) {
				if(intent != null) {
					String action = intent.getAction();
					if(MapUtil.checkStringValid(action)) {
						switch(action) {
							case "permission check ok":
								mInitReturnCode = 0;
								mMapInitListener.onReturn(mInitReturnCode, "key \u9a8c\u8bc1\u6210\u529f! \u529f\u80fd\u53ef\u4ee5\u6b63\u5e38\u4f7f\u7528");
								break;
							case "permission check error":
								mInitReturnCode = -2;
								mMapInitListener.onReturn(mInitReturnCode, "key \u9a8c\u8bc1\u51fa\u9519! \u8bf7\u5728 AndroidManifest.xml \u6587\u4ef6\u4e2d\u68c0\u67e5 key \u8bbe\u7f6e");
								break;
							case "network error":
								mInitReturnCode = -3;
								mMapInitListener.onReturn(mInitReturnCode, "\u7f51\u7edc\u51fa\u9519");
								break;
						}
					} else {
						mMapInitListener.onReturn(mInitReturnCode, "No action");
					}
				} else {
					mMapInitListener.onReturn(mInitReturnCode, "Intent is null");
				}
			}
		}
	}

	@Override
	protected MapGeoPoint getGeoPoint(String address) {
		MapGeoPoint ret;

		ret = getGeoPoint(new MapAddress(address));

		return ret;
	}

	@Override
	protected MapGeoPoint getGeoPoint(MapAddress mapAddress) {
		Log.d(TAG, "getGeoPoint()");
		MapGeoPoint geoPoint = new MapGeoPoint();
		// Starts as failed, so a null or invalid address returns status 1 without any network
		// request.
		geoPoint.mStatus = 1;// 查詢失敗

		if((mapAddress != null) && MapUtil.checkStringValid(mapAddress.mFullAddress)) {
			JSONObject jSONObject = convertAddressStringToJSONObj(mapAddress.mFullAddress);

			if(jSONObject != null) {
				try {
					// getString throws when the field is missing, which lands in a catch block and
					// leaves status 1.
					String status = jSONObject.getString("status");
					Log.d(TAG, "JSON status: " + status);

					if(MapUtil.checkStringValid(status)) {// 有回應
						// Example: "302" has three characters and starts with 3, so it becomes -3;
						// "201" becomes -1; an unlisted value such as "6" keeps status 1.
						if(status.equalsIgnoreCase("0")) {// 執行成功！
							JSONObject result = jSONObject.getJSONObject("result");
							if(result != null) {
								// With org.json, a missing "result" or "location" throws rather
								// than returning null, so that path also ends in a catch block
								// with status 1.
								JSONObject location = result.getJSONObject("location");
								if(location != null) {
									geoPoint.mLatitude = location.getDouble("lat");// latitude 緯度
									geoPoint.mLongitude = location.getDouble("lng");// longitude 經度

									Log.d(TAG, "(" + geoPoint.mLatitude + ", " + geoPoint.mLongitude + ")");

									geoPoint.mStatus = 2;// 查詢成功
								} else {
									geoPoint.mStatus = 1;// 查詢失敗
								}
							} else {
								geoPoint.mStatus = 1;// 查詢失敗
							}
						} else if(status.equalsIgnoreCase("1")) {// 服務内部錯誤
							geoPoint.mStatus = -2;// 服務異常
						} else if(status.equalsIgnoreCase("2")) {// 參數無效
							geoPoint.mStatus = 1;// 查詢失敗
						} else if(status.equalsIgnoreCase("3")) {// AK 解析失敗
							geoPoint.mStatus = -1;// 金鑰異常
						} else if(status.equalsIgnoreCase("4")) {// 用戶的刷卡套餐過期
							geoPoint.mStatus = -3;// 額度用盡
						} else if(status.equalsIgnoreCase("5")) {// AK 鑑權失敗
							geoPoint.mStatus = -1;// 金鑰異常
						} else if(status.equalsIgnoreCase("101")) {// 服務禁用
							geoPoint.mStatus = -1;// 金鑰異常
						} else if(status.equalsIgnoreCase("102")) {// 不通過白名單或者安全碼不對
							geoPoint.mStatus = -1;// 金鑰異常
						} else if((status.length() == 3) && status.startsWith("2")) {// 權限校驗失敗
							geoPoint.mStatus = -1;// 金鑰異常
						} else if((status.length() == 3) && status.startsWith("3")) {// 配額校驗失敗
							geoPoint.mStatus = -3;// 額度用盡
						}
					} else {
						geoPoint.mStatus = 1;// 查詢失敗
					}
				} catch (JSONException e) {
					Log.d(TAG, "JSONException: " + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.d(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "JSONObject is null");
				// A null response means the request or the parsing failed; -2 is negative, so
				// getGeoPointList will retry it.
				geoPoint.mStatus = -2;// 服務異常
			}
		}

		Log.d(TAG, "geoPoint.mStatus: " + geoPoint.mStatus);
		return geoPoint;
	}

	@Override
	protected ArrayList<MapGeoPoint> getGeoPointList(ArrayList<MapAddress> mapAddressList, int repeatCountIfFailed) {
		ArrayList<MapGeoPoint> mapGeoPointList = new ArrayList<>();

		// A null or empty list, or a repeat count below 1, yields an empty result list.
		if((mapAddressList != null) && (mapAddressList.size() > 0) && (repeatCountIfFailed >= 1)) {
			for(MapAddress mapAddrItem : mapAddressList) {
				mapGeoPointList.add(getGeoPoint(mapAddrItem));

				try {
					// The pause spaces out requests; an interrupt is only logged, and the loop
					// goes on.
					Thread.sleep(QUERY_GEO_POINT_DELAY_TIME);// sleep 200 ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			boolean isInterruptConnectGoogle = true;// 代表上次經緯度查詢中斷網路連線
			// repeatCountIfFailed counts all passes, including the first: 3 means up to two retry
			// passes. The loop stops early once a pass finds only statuses 1 or 2. Results are
			// stored at the same index as their address, so count2 lines up with mapAddressList.
			for(int count = 1; (isInterruptConnectGoogle == true) && (count < repeatCountIfFailed); count++) {
				isInterruptConnectGoogle = false;
				for(int count2 = 0; count2 < mapGeoPointList.size(); count2++) {
					int status = mapGeoPointList.get(count2).mStatus;
					if((status != 1) && (status != 2)) {// 中斷前的錯誤經緯度，再重新查詢一次
						mapGeoPointList.set(count2, getGeoPoint(mapAddressList.get(count2)));

						isInterruptConnectGoogle = true;

						try {
							Thread.sleep(QUERY_GEO_POINT_DELAY_TIME);// sleep 200 ms
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return mapGeoPointList;
	}

	/** 透過百度地理編碼 HTTP API 查詢地址
	 * @param address 要查詢的地址
	 * @return JSON Object
	 */
	private static JSONObject convertAddressStringToJSONObj(String address) {
		Log.d(TAG, "convertAddressStringToJSONObj()");
		URL url = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		JSONObject ret = null;

		try {
			try {
				// The address is URL-encoded as UTF-8. The key is appended separately so the log
				// line can show the URL without it.
				String query = "https://api.map.baidu.com/geocoder/v2/?address=" + URLEncoder.encode(address, "UTF-8") + "&output=json&ak=";
				url = new URL(query + mAKForHttpQuery);
				Log.d(TAG, "url: " + query + "***");// key 不寫入 log

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// Allows 5 s to connect, and each read may block for at most 1 s.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(1000);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int chInt;
				in = urlConnection.getInputStream();
				// Reads single bytes until end of stream, then decodes the whole body as UTF-8
				// JSON.
				while(true) {
					chInt = in.read();
					if(chInt == -1) {
						break;
					}
					buffer.write(chInt);
				}

				ret = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));

			} catch (MalformedURLException e) {
				Log.d(TAG, "MalformedURLException: " + e.getMessage());
				e.printStackTrace();
			} catch (ProtocolException e) {
				Log.d(TAG, "ProtocolException: " + e.getMessage());
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				Log.d(TAG, "JSONException: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			}
		} finally {
			// Runs on success and on failure alike, closing the stream and releasing the
			// connection.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return ret;
	}

	@Override
	protected String getCountryCode(Context context, double latitude, double longitude) {// 百度地圖 沒對應方法
		// Always returns null for any coordinates.
		return null;
	}
}
