/*
 * Holds static helpers for byte and screen-unit conversion, date comparison and, above all, login
 * handling. getLoginInfo parses the login JSON into a LoginInfo made of DeviceGroups, DeviceInfo
 * and ChannelInfo objects, and along the way raises MyApplication.level and fills
 * MyApplication.user. It then passes the result to convert, which puts every device's px and py
 * into one request. parser writes the coordinates that come back onto the devices by list index,
 * so the reply must keep the device order.
 */
package so.eliu.hy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.domain.DeviceGroups;

public class CommonFunc {

  /**
   * Reads four bytes as a little-endian int, with bytes[offset] as the lowest byte; e.g. {0x01,
   * 0x02, 0x00, 0x00} gives 0x0201 = 513. Needs offset + 3 to be inside the array.
   */
  public static int bytesToInt(byte[] bytes, int offset) {

		// Masking stops a negative byte from sign-extending into the higher bits, so byte -1 adds
		// 255 here and not 0xFFFFFFFF.
		int addr = bytes[offset + 0] & 0xFF;

		addr |= (((int) bytes[offset + 1] << 8) & 0xFF00);

		addr |= (((int) bytes[offset + 2] << 16) & 0xFF0000);

		addr |= (((int) bytes[offset + 3] << 24) & 0xFF000000);

		return addr;
  }

  public static int dip2px(Context context, int dip) {
		float f = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dip at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (0.5F + dip * f);
  }

  /**
   * Returns null when the reply body is null or is exactly ["FALSE"] plus a newline (any case).
   * Otherwise it returns a LoginInfo; if ResultCode is not "200", only result is set and convert
   * is skipped.
   */
  @SuppressLint("SimpleDateFormat")
  public static LoginInfo getLoginInfo (Response res) {
		LoginInfo tempInfo = new LoginInfo();

        String reqStr = res.getString();
        CLog.LOGE(CommonFunc.class, "reqStr:"+reqStr);

        if (reqStr != null && !reqStr.equalsIgnoreCase("[\"FALSE\"]\n")) {
            try {
                JSONObject jobj = new JSONObject(reqStr);
                tempInfo.result = jobj.getString(Const.LOGIN_RSP_RESULT);

                if (!tempInfo.result.equals("200"))
                    return tempInfo;

                JSONArray jdgArray = new JSONArray(
                        jobj.getString("DeviceGroups"));
                for (int i = 0; i < jdgArray.length(); i++) {
                    DeviceGroups dg = new DeviceGroups();
                    JSONObject jobjdg = jdgArray.getJSONObject(i);

                    dg.id = jobjdg.getString("ID");
                    dg.level = jobjdg.getInt("Level");
                    dg.name = jobjdg.getString("Name");
                    dg.parentID = jobjdg.getString("ParentID");

                    tempInfo.deviceGroups.add(dg);
                    // Keeps the highest group Level seen so far and never lowers a value that is
                    // already there.
                    MyApplication.level = dg.level > MyApplication.level ? dg.level
                            : MyApplication.level;
                }

                // 解析用户类型
                Integer type = (Integer) jobj.get("UserType");
                MyApplication.user.canRecevieAlarm = jobj.getBoolean("CanRecevieAlarm");

                MyApplication.user.setUserType(type);

                JSONArray jarr = jobj.getJSONArray(Const.LOGIN_RSP_DEV);

                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject subobj = jarr.getJSONObject(i);
                    DeviceInfo tempDI = new DeviceInfo();
                    tempDI.groupID = subobj.getString("DeviceGroupID");
                    tempDI.id = subobj.getString(Const.LOGIN_RSP_DEV_ID);
                    tempDI.name = subobj.getString(Const.LOGIN_RSP_DEV_NAME);
                    tempDI.bandwidth = subobj
                            .getString(Const.LOGIN_RSP_DEV_BANDWIDTH);
                    tempDI.store = Boolean.parseBoolean(subobj
                            .getString(Const.LOGIN_RSP_DEV_STORE));
                    tempDI.ip = subobj.getString(Const.LOGIN_RSP_SRV_IP);
                    tempDI.port = subobj.getString(Const.LOGIN_RSP_SRV_PORT);
                    tempDI.code = subobj.getString(Const.LOGIN_RSP_DEV_CODE);
                    tempDI.acode = subobj.getString(Const.LOGIN_RSP_DEV_ACODE);
                    tempDI.cx = subobj.getString(Const.LOGIN_RSP_DEV_CX);
                    tempDI.cy = subobj.getString(Const.LOGIN_RSP_DEV_CY);
                    // BPx and BPy are parsed as floats, shifted by fixed offsets, and later
                    // replaced by convert/parser when the service answers.
                    tempDI.px = CommonFunc
                            .convertLongitudeFromGGtoBaidu(Float
                                    .parseFloat(subobj
                                            .getString(Const.LOGIN_RSP_DEV_PX)));
                    tempDI.py = CommonFunc
                            .convertLatitudeFromGGtoBaidu(Float
                                    .parseFloat(subobj
                                            .getString(Const.LOGIN_RSP_DEV_PY)));
                    tempDI.cantalk = Boolean.parseBoolean(subobj
                            .getString(Const.LOGIN_RSP_DEV_CANTALK));
                    tempDI.deciveType = subobj.getInt("DeviceType");
                    tempDI.ASip = subobj.getString("ASIP");
                    tempDI.ASport = subobj.getString("ASPort");
                    // 获取局域网的IP
                    tempDI.LanIP = subobj.getString("LanIP");
                    tempDI.hasAlarm = subobj.getBoolean("HasAlarm");
                    tempDI.hasWiFi = subobj.getBoolean("HasWiFi");

                    // An unparsable ExpirationTime leaves expirationTime unset, but the device is
                    // still added.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        tempDI.expirationTime = sdf.parse(subobj
                                .getString("ExpirationTime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    JSONArray channelArray = subobj.getJSONArray("Channels");

                    for (int j = 0; j < channelArray.length(); j++) {
                        JSONObject jobjch = channelArray.getJSONObject(j);
                        ChannelInfo tempCI = new ChannelInfo();
                        tempCI.id = jobjch.getString(Const.LOGIN_RSP_CNL_ID);
                        tempCI.channelport = jobjch.getString(Const.LOGIN_RSP_CNL_PORT);
                        tempCI.name = jobjch.getString(Const.LOGIN_RSP_CNL_NAME);
                        tempCI.hasaudio = Boolean.parseBoolean(jobjch
                                .getString(Const.LOGIN_RSP_CNL_AUDIO));
                        tempCI.hasptz = Boolean.parseBoolean(jobjch
                                .getString(Const.LOGIN_RSP_CNL_PTZ));
                        // Joins device id and channel id, e.g. device "12" and channel "3" give
                        // "12-3.jpg".
                        tempCI.thumbsName = tempDI.id + "-" + tempCI.id + ".jpg";
                        tempDI.channels.add(tempCI);
                    }

                    tempInfo.devices.add(tempDI);

                }


            } catch (JSONException e) {
                // A JSON error keeps the groups and devices parsed before it, and convert still
                // runs on them.
                e.printStackTrace();
            }

			// The login reply is closed before convert makes its own request.
			res.close();
			tempInfo = convert(tempInfo);
		} else {
			res.close();
			tempInfo = null;
		}
		return tempInfo;
  }

  /**
   * Joins the px values and the py values into two comma lists in device order; e.g. px 1.5 and
   * 2.5 give x=1.5,2.5 once the trailing comma is cut. With no devices it returns info unchanged
   * and sends nothing.
   */
  public static LoginInfo convert(LoginInfo info) {
        if (info == null) return null;
        // 位置信息
        String xString = "";
        String yString = "";

        String baseString = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&mode=1&";

        for (int i = 0; i < info.devices.size(); i++) {
            xString += info.devices.get(i).px;
            xString += ",";

            yString += info.devices.get(i).py;
            yString += ",";
        }

        if (xString.equals("") || yString.equals(""))
            return info;

        String reqString = null;
        try {
			// substring drops the trailing comma that the loop leaves.
			reqString = baseString + "x="
					+ xString.substring(0, xString.length() - 1) + "&y="
					+ yString.substring(0, yString.length() - 1);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
        Log.e("CommonFunc", "reqString : " + reqString);

        Response response = new Response(reqString);
        response.httpRequest();
        // The reply body is handed to parser, which updates the devices in place.
        info = parser(info, response.getString());
        return info;
  }

  /**
   * Expects a JSON array of objects whose x and y are Base64 strings, where entry i belongs to
   * devices.get(i). A null body returns info as it was, and a JSON error keeps the updates made to
   * earlier entries.
   */
  public static LoginInfo parser(LoginInfo info, String reqStr) {

        try {
            if (reqStr == null)
                return info;
            JSONArray jarr = new JSONArray(reqStr);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject subobj = jarr.getJSONObject(i);
                String xString = subobj.getString("x");
                String yString = subobj.getString("y");

                xString = decodeString(xString);
                yString = decodeString(yString);

                // A pair is skipped when either value decodes to null, so that device keeps its
                // offset coordinates.
                if (xString != null && yString != null) {
                    info.devices.get(i).px = Float.parseFloat(xString);
                    info.devices.get(i).py = Float.parseFloat(yString);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
  }

  public static String decodeString(String src) {
        return Base64.decode(src);
  }

  /**
   * DATE1 comes without seconds, so ":00" is added before parsing, while DATE2 must already have
   * them. The result is DATE1 minus DATE2 in seconds, e.g. 60 when DATE1 is one minute later. Any
   * parse failure returns 0, the same as equal times.
   */
  public static int compare_date(String DATE1, String DATE2) {

        String dateStr1 = DATE1 + ":00";
        String dateStr2 = DATE2;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = df.parse(dateStr1);
            Date dt2 = df.parse(dateStr2);
            return (int) ((dt1.getTime() - dt2.getTime()) / 1000);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return 0;
  }

  public static float convertLongitudeFromGGtoBaidu(float longitude) {
		// Adds a fixed offset, e.g. 100.0 becomes about 100.0065 after float rounding.
		return (float) (longitude + 0.0065);
  }

  public static float convertLatitudeFromGGtoBaidu(float latitude) {
		return (float) (latitude + 0.006);
  }


  
}
