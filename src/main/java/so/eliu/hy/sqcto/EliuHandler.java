/*
 * Runs on the handler's thread and turns receive-failure and unknown-data messages into
 * SqCtoPlayer toast calls. For RECV_DATA_FAIL, arg1 carries the failure code.
 */
package so.eliu.hy.sqcto;

import android.os.Handler;
import android.os.Message;

public class EliuHandler extends Handler {

	SqCtoPlayer ctoPlayer;
	
	public static final int RECV_DATA_FAIL = 0;
	public static final int RECV_UNKNOWTYP_DATA = 1;
	
	EliuHandler(SqCtoPlayer ctoPlayer){
		this.ctoPlayer = ctoPlayer;
	}
	
	@Override
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		switch(msg.what){
		case RECV_DATA_FAIL:
			ctoPlayer.ToastRecvFail(msg.arg1);
			break;
		case RECV_UNKNOWTYP_DATA:
			ctoPlayer.ToastRecvUnknowData();
		default:
			break;
		}
	}
	
}
