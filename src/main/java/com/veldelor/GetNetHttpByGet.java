/*
 * Static helpers for plain HTTP GET requests and for reading simple JSON replies. getNet returns
 * the whole body of a 200 response as a string, or null on failure. getResult and getResultInt
 * pull named fields from such a string, and return null when parsing fails.
 */
package com.veldelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNetHttpByGet {
	static HttpURLConnection conn;
	static InputStream is;

	/**
	 * 根据路径返回联网结果
	 * 
	 * @param urlStr
	 *            路径
	 * @return
	 */
	public static String getNet(String urlStr) {
		HttpURLConnection conn = null; // one per call: the alarm counts are fetched by several threads at once
		try {
			if (urlStr != null) {
				if (urlStr.startsWith("0.0.0.0:0", 7)) {
					return null;
				}
			}
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.connect();
			// Any code other than 200 returns null, the same as a network error.
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				byte[] b = new byte[1024];
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(); // decoded whole: a character may span two reads
				while (true) {
					int len = is.read(b);
					if (len == -1) {
						break;
					}
					buffer.write(b, 0, len);
				}
				is.close();
				conn.disconnect();
				// The collected bytes are decoded with the platform's default charset.
				return buffer.toString();
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;

	}

	/**
	 * 如果数据比较简单，比如没有内嵌的json，使用该方法解析点不足：所有数据都为字符串
	 * 
	 * @param name
	 * @param code
	 * @return
	 */
	public static String[] getResult(String[] name, String code) {
		String[] result = new String[name.length];
		try {
			JSONObject jo = new JSONObject(code);
			for (int i = 0; i < name.length; i++) {
				try {
					result[i] = (String) jo.get(name[i]);
				} catch (java.lang.ClassCastException e) {
					e.printStackTrace();
					// A value that is not a string, such as the number 5, is read with getInt and
					// becomes "5"; a value that is neither a string nor a number makes the whole
					// call return null.
					result[i] = jo.getInt(name[i]) + "";
				}
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 当数据内散布函数多个{"":""}由于暂时只需要解析int参数，所以未添加其他的 通过json解析网络数据
	 */
	public static ArrayList<int[]> getResultInt(String[] name, String code) {
		ArrayList<int[]> list = new ArrayList<>();
		// 	通过}分段,返回的数据是每个{}是一个数据块
		String[] split = code.split("\\}");
		try {

			for (int i = 0; i < split.length; i++) {
				int[] result = new int[name.length];
				// 存在以","开头
				if(split[i].startsWith(",")){
					split[i] = split[i].substring(1);
				}
				JSONObject object = new JSONObject(split[i]+"}");
				for (int j = 0; j < result.length; j++) {
					result[j] = object.getInt(name[j]);
				}
				list.add(result);
			}
			return list;
		} catch (JSONException e) {
			while (true) {
				e.printStackTrace();
				return null;
			}

		}
	}

}
