package so.eliu.hy.sqcto;

import android.os.Handler;
import android.os.Message;

import so.eliu.hy.ReplayActivity;

/**
 * The players send message 0 once per second of decoded video; each one moves the replay
 * progress on by a second.
 */
public class ReplayHandler extends Handler {

	private ReplayActivity replayActivity;

	public ReplayHandler(ReplayActivity replayActivity) {
		this.replayActivity = replayActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 0) {
			// Runs on the looper this handler was created on, so updateTime may touch views when
			// that is the main one.
			replayActivity.updateTime();
		}
	}
}
