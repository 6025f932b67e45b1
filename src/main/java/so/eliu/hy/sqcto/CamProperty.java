/*
 * Holds one camera stream's settings: device and channel ids, two verification codes, the audio
 * request flag, and the address and port. EliuStreamParser reads these to open its socket and
 * build its play request. An image name tells saveBitmapToFile where to write a JPEG snapshot.
 */
package so.eliu.hy.sqcto;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import so.eliu.hy.DeviceInfo;

public class CamProperty  {

	private int     mDeviceID;
	private int     mChannelID;
	private boolean mRequestAudio;
	private String  mVerifiCode;
	private String  mVerifiACode;
	private final   int    mResolution = 0;
	
	public String   mImgName;
	public String   mCamIp;
	public int      mCamPort;
	

	public CamProperty(int deviceid, int resolution, int channelid, boolean requestaudio, String code, String aCode, String camip, int camport, String imgName) {
		mDeviceID      = deviceid;
		mChannelID     = channelid;
		mRequestAudio  = requestaudio;
		mVerifiCode    = code;
		mVerifiACode   = aCode;
		mCamIp         = camip;
		mCamPort       = camport;
		mImgName       = imgName;
	}

	public int getDeviceID() {
		return mDeviceID;
	}

	public int getChannelID() {
		return mChannelID;
	}

	public boolean requestAudio() {
		return mRequestAudio;
	}

	/**
	 * sendRequest reads this flag, so it has to be set before the request is sent.
	 */
	public void setRequestAudio(boolean request) {
		mRequestAudio = request;
	}


	public String verifiCode() {
		return mVerifiCode;
	}

	public String verifiACode() {
		return mVerifiACode;
	}
	public String getCamIp() {
		return mCamIp;
	}
	public int getCamPort() {
		return mCamPort;
	}


	/**
	 * Writes bmp as a JPEG at quality 80 to images/mImgName under DeviceInfo.imagePath. A plain
	 * file that holds the directory's name is deleted first, and so is an earlier image with the
	 * same name. Any failure is only logged, for example when mkdir fails and createNewFile then
	 * throws.
	 */
	public void saveBitmapToFile(Bitmap bmp) {
		try{
			File dir = new File(DeviceInfo.imagePath, "images");
			if (dir.exists() && !dir.isDirectory()) {
				dir.delete();
			}

			if (!dir.exists()) {
				dir.mkdir();
			}

			File image = new File(dir, mImgName);

			if (image.exists()) {
				image.delete();
			}

			image.createNewFile();
			FileOutputStream fOut = new FileOutputStream(image);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80 , fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
		}
		catch(Exception exp) {
			Log.w("Preview", "Save Bitmap To File Error:" + exp.getMessage());
		}
	}
}
