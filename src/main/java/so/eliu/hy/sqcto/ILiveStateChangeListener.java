/*
 * Notified when a paused stream has buffered enough video to resume.
 */
package so.eliu.hy.sqcto;

public interface ILiveStateChangeListener {
	void nofityPlay();
}
