/*
 * Maps the running package name to one of MyApplication's variant codes, and returns 0 for any
 * other name; a null name throws.
 */
package com.veldelor;

import so.eliu.hy.MyApplication;

public class JudgeVersion {
	/**
	 * 根据 包名 返回版本信息
	 * 
	 * @param pakegeName
	 * @return
	 */
	public static int judge(String pakegeName) {
		if (pakegeName.equals("so.eliu.hy")) {
			return MyApplication.ELIU;
		} else if (pakegeName.equals("so.eliu")) {
			return MyApplication.EBABY;
		} else if (pakegeName.equals("cn.mongke")) {
			return MyApplication.MONGKE;
		} else if (pakegeName.equals("com.lianshi")) {
			return MyApplication.LIANSHI;
		} else {
			return 0;
		}
	}

}
