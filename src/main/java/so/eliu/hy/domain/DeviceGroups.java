/*
 * Plain data holder for one device group, linked to its parent group through parentID.
 */
package so.eliu.hy.domain;

public class DeviceGroups {
	/**
	 * 分组名字
	 */
	public String name;
	/**
	 * 分组编号
	 */
	public String id;
	/**
	 * 上级ID
	 */
	public String parentID;
	/**
	 * 等级
	 */
	public int    level;
	@Override
	public String toString() {
		return "dev:[name:"+name+",id:"+id+",parentID:"+parentID+",level:"+level+"]";
	}
}
