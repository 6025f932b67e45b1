/*
 * Static helpers that read and write named SharedPreferences files opened with MODE_APPEND.
 * Parallel key and value string arrays are stored pairwise and read back in key order; single
 * booleans, or a whole file as a map, can be read too.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/** 这个工具类设计的用于SharePreference的读写操作 */
public class ReadAndWrite {

	// 写入SharedPreferences
	@SuppressLint("CommitPrefEdits")
	public static boolean write(Context context, String name, String[] key,
			String[] value) {
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_APPEND);
		// 获取编辑器，准备写入
		if (key.length == value.length) {
			SharedPreferences.Editor edit = sp.edit();
			for (int i = 0; i < value.length; i++) {
				edit.putString(key[i], value[i]);
			}
			edit.commit();
			// Returns true once the lengths match; commit's own result is not passed on.
			return true;
		} else {
			return false;
		}
	}

	// 读SharedPreferences
	public static ArrayList<String> read(Context context, String name,
			String[] key) {
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_APPEND);

		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < key.length; i++) {
			// A missing key adds null, so each list index still matches its key index.
			list.add(sp.getString(key[i], null));
		}
		return list;
	}

	/** 也是读SharePreference的方法，读取布尔值 */
	public static boolean read(Context context, String name, String id) {
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_APPEND);
		return sp.getBoolean(id, false);

	}

	/** 写入布尔值 */
	public static void write(Context context, String name, String id,
			boolean isSave) {
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_APPEND);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(id, isSave);
		edit.commit();
	}
	/**获取全部*/
	public static Map<String,Boolean> readAll(Context context,String name){
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_APPEND);
		// The cast is unchecked. The map holds only Booleans when the file was written solely
		// through the boolean write above.
		return (Map<String, Boolean>) sp.getAll();
		
	}
}
