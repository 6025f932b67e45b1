// Stand-in for the push SDK's TagAliasCallback: how JPushInterface.setAliasAndTags answers
// (result 0 for success, with the alias and tags that were set).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
