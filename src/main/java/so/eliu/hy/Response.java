/*
 * Wraps one HttpURLConnection whose method is fixed in the constructor. For GET, the constructor
 * already opens the reply stream, and httpRequest reads it into text. For POST, it opens the
 * request body stream, and httpRespose writes the form and reads the reply. getString returns the
 * text and close releases the streams and the connection. Two static helpers work apart from any
 * instance: getHttpString fetches a whole URL as text, and getHttpBytes sends a raw GET over a
 * socket and reads a binary reply that carries its own length.
 */
package so.eliu.hy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class Response {
	private final static int CONNECT_TIMEOUT = 10000; //设置超时10秒
	private String mResponseAsString = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private HttpURLConnection mUrlConnection = null;
	private URL mRquestUrl = null;
	final static String TAG = "Response";
	public Response(String url){
		this(url,false);
	}
	
	/**
	 * Each step only prints its exception and does not rethrow, so a failed request shows up to
	 * callers as getString returning null.
	 */
	public Response(String url,boolean bIsPost){
		try {
			mRquestUrl = new URL(url);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			mUrlConnection = (HttpURLConnection) mRquestUrl.openConnection();
			mUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			mUrlConnection.setReadTimeout(CONNECT_TIMEOUT);
			// Output must be enabled before getOutputStream is called, and only POST sends a body.
			mUrlConnection.setDoOutput(bIsPost);
			mUrlConnection.setDoInput(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (bIsPost) { // 提交，用post方法；否则默认为get
				mUrlConnection.setRequestMethod("POST");
				mUrlConnection.setUseCaches(false);
				// 设置header
				mUrlConnection.setInstanceFollowRedirects(true);
				mUrlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// 设置contentType
				mUrlConnection.setRequestProperty("Charset", "UTF-8");
				// Obtaining the output stream opens the connection, so the method and headers
				// above must be set before this line.
				mOutputStream=mUrlConnection.getOutputStream();
			}else{
				mUrlConnection.setRequestMethod("GET");
				// getInputStream sends the GET and blocks for the reply, for up to the read
				// timeout.
				mInputStream = mUrlConnection.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Only meaningful for GET instances, because mInputStream stays null for POST and request then
     * does nothing.
     */
    public void httpRequest(){
    	request(mInputStream);
    }
    
    /**
     * Uses its own connection with a 5 second connect timeout and no read timeout set. Any
     * exception gives null.
     */
    public static String getHttpString(String url) {
    	String result=null;
    	try{
        	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        	conn.setConnectTimeout(5000);
        	conn.connect();
        	byte buffer[]=new byte[1024];
            DataInputStream din = new DataInputStream(conn.getInputStream());
            // Reads the whole body, 1024 bytes at a time.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int len;
            while ((len = din.read(buffer)) != -1) {
            	bout.write(buffer, 0, len);
            }
            // The bytes are decoded with the platform default charset.
            result=bout.toString();
    	}catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
	/**
	 * Returns null when port parsing, connecting or I/O fails, or when the stream ends before any
	 * reply byte arrives. On success it returns the whole 10240-byte array, so callers must take
	 * the real length from the header.
	 */
	public static byte[] getHttpBytes(String ip,String port, String url) {
        Socket socket = null;
        byte[] buffer=new byte[10240];
		int newLen=0,readLen=0;
		int commandLen=0;
    	try{
            socket = new Socket();  
            socket.connect(new InetSocketAddress(ip,Integer.valueOf(port)), 10000);  
    		
            DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
            DataInputStream din = new DataInputStream(socket.getInputStream());
            
            // writeBytes keeps only the low byte of each char, so url must be plain ASCII.
            dout.writeBytes("GET " + url + " HTTP/1.1\r\n\r\n");
            Log.e(TAG, "data:GET " + url + " HTTP/1.1\r\n\r\n");
            // The first read asks for the 8-byte header, but a single read may return fewer bytes.
            readLen=din.read(buffer,newLen,8);
            Log.e(TAG, "readLen:"+readLen);
            if (-1==readLen){
            	return null;
            }
            // 包头第4字节起为命令长度
            commandLen=CommonFunc.bytesToInt(buffer,4);
            newLen+=readLen;
            // commandLen is compared with newLen, which includes the header, so it counts from the
            // start of the buffer. For example, with commandLen 3000 the loop reads chunks of at
            // most 1024 bytes until 3000 bytes have arrived, and it also stops when the buffer is
            // full.
            while(commandLen-newLen>0 && newLen<buffer.length){
            	readLen=din.read(buffer,newLen,Math.min(1024, buffer.length-newLen));
        		if (-1==readLen){
                	// An early end of stream returns the partial buffer, not null.
                	return buffer;
                }
          		newLen+=readLen;              	
            }
    	}catch (NumberFormatException e1)
        {
    		buffer=null;
            e1.printStackTrace();
        }catch (UnknownHostException e1)
        {
    		buffer=null;
            e1.printStackTrace();
        }catch (IOException e1)
        {
    		buffer=null;
            e1.printStackTrace();
        }finally
        {
        	// Runs on every path, including the early returns inside the try.
        	if (socket != null) {
        		try {
        			socket.close();
        		} catch (IOException e1) {
        			e1.printStackTrace();
        		}
        	}
        }
        return buffer;
    }
    
	/**
	 * Appends "\n" after each line, so CRLF endings come back as LF and a last line without a
	 * newline gains one. On a read error, the text read so far is still stored.
	 */
	public void request(InputStream in){
		if (in != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			StringBuffer buf = new StringBuffer();
			String line;
			try {
				while (null != (line = br.readLine())) {
					buf.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mResponseAsString = buf.toString();
		}
	}
	
	//pakegeName==pakege, Imei==ID
	public void httpRespose(String params,String pakegeName,String version,String Imei){
		BufferedWriter bWriter = null;
		String appendData = new String(params+"&Client=Android;"+pakegeName+";"+version+";"+Imei);
		MyApplication.user.userClient="Android;"+pakegeName+";"+version+";"+Imei;

		if (mOutputStream != null) {
			try {
				// 提交数据
				bWriter = new BufferedWriter(new OutputStreamWriter(
						mOutputStream, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				bWriter.write(appendData);
				bWriter.flush();
				// Closing the writer also closes mOutputStream, which ends the request body before
				// the status is read.
				bWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (HttpURLConnection.HTTP_OK == mUrlConnection
						.getResponseCode()) {
					request(mUrlConnection.getInputStream());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getString(){
		return mResponseAsString;
	}
	
	/**
	 * The null checks let close run after a constructor that failed partway.
	 */
	public void close(){
		if (mInputStream!=null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mUrlConnection != null) {
			mUrlConnection.disconnect();
		}
	}
}
