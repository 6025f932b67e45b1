package so.eliu.hy.sqcto;

import android.util.Log;

import java.io.IOException;

/**
 * Subclasses supply connect, sendRequest and recvData, which invoke runs in that order.
 */
public abstract class StramParser implements Runnable {
	// set once the parser has stopped
	public boolean stoped = false;

	public abstract void startQueue();

	protected IEliumStreamListener listener;

	protected ILiveStateChangeListener mStateChangeListener;

	public enum PLAY_STATE {
		NORMAL, CONNECTING, CONNECTING_SUCCESS, CONNECTING_FAIL, RECVINGDATA, STOP, ERROR
	};

	protected PLAY_STATE mState = PLAY_STATE.NORMAL;

	public boolean isPlaying() {

		// Only NORMAL, STOP and ERROR count as idle, so CONNECTING and CONNECTING_SUCCESS already
		// report playing; stoped overrides every state.
		if ((stoped) || (mState == PLAY_STATE.NORMAL)
				|| (mState == PLAY_STATE.STOP) || (mState == PLAY_STATE.ERROR))
			return false;
		return true;

	}

	protected void changeState(PLAY_STATE state) {

		mState = state;

	}

	public void setLiveStateChangeListener(
			ILiveStateChangeListener stateChangeListener) {

		mStateChangeListener = stateChangeListener;

	}

	// connection state flag
	public boolean isConnecting;

	public boolean isConnecting() {

		return isConnecting;

	}

	// check the live play pause or not.
	protected boolean mPausing = false;

	public void setPauseCommand() {

		mPausing = true;

	}

	public boolean isPausing() {

		return mPausing;

	}

	public void backtoNormal() {

		mPausing = false;
	}

	public int TIME_PAUSE = 4;

	public void setPauseValue(int value) {

		TIME_PAUSE = value;

	}

	protected void setListener(IEliumStreamListener listener) {

		this.listener = listener;

	}

	public abstract boolean connect();

	public abstract void sendRequest() throws IOException;

	public abstract void recvData();

	public abstract void stop();

	public void invoke() {

		if (stoped) {

			Log.e("StreamParser", "really check");
			return;
		}
		// On a failed connect the listener gets false with code 405 and stoped is set, so later
		// calls return at once; listener must be set first or this throws.
		if (connect()) {

			try {
				sendRequest();
			} catch (IOException e) {
				e.printStackTrace();

				// A failed request returns without setting stoped, so invoke can run again and
				// reconnect.
				return;
			}
			recvData();

		} else {

			listener.onConnectServerResponse(false, 405);
			stoped = true;

		}

	}

}// end of class
