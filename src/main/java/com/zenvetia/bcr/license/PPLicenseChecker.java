/*
 * Runs a license exchange with a remote server over HTTP POST. getUrlData builds the plain request
 * text as key:value lines. getWifiMacAddress and getMACAddress can supply a colon-free hardware
 * address for the hwid field. doServerChecker encodes the request with JNISDK_LITE and sends it,
 * then reads the reply. A reply beginning with "ng" carries an error code after a separator. Any
 * other non-empty reply is read as a hex string, turned into bytes, and decoded natively with a
 * caller-supplied key. Local failures map to codes -5000 to -5005, so callers can tell them apart
 * from codes sent by the server.
 */
package com.zenvetia.bcr.license;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;

public class PPLicenseChecker
{
  /**
   * Names of the request keys. getUrlData writes the same words as literals, so changing a
   * constant here does not change the request text.
   */
  private static final String PARAM_CMD = "cmd";
  public static final String PARAM_CMD_QUERY = "query";
  public static final String PARAM_CMD_REGISTER = "register";
  private static final String PARAM_DTYPE = "dtype";
  /**
   * Device type values are distinct powers of two (1, 2, 4, 8).
   */
  public static final int PARAM_DTYPE_ANDROID = 2;
  public static final int PARAM_DTYPE_IPHONE = 1;
  public static final int PARAM_DTYPE_WP7 = 4;
  public static final int PARAM_DTYPE_WP8 = 8;
  private static final String PARAM_EMAIL = "email";
  private static final String PARAM_HWID = "hwid";
  private static final String PARAM_RET_CODE = "code";
  private static final String PARAM_RET_HWID = "hwid";
  private static final String PARAM_SNID = "snid";
  /**
   * doServerChecker assigns only the -5000 to -5005 codes itself. Every other value reaches its
   * caller through the parsed "ng" reply or the native decoder.
   */
  public static final int RET_CODE_REGISTER_SVR_ERR = -24;
  public static final int RET_DEVID_NOFOUND = -25;
  public static final int RET_LICENSE_CHECKER_DATA_LENGTH_ERROR = -5002;
  public static final int RET_LICENSE_CHECKER_DATA_NULL_ERROR = -5001;
  public static final int RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR = -5004;
  public static final int RET_LICENSE_CHECKER_TIMEOUT_ERROR = -5003;
  public static final int RET_LICENSE_CHECKER_UNKNOW_ERROR = -5000;
  public static final int RET_LICENSE_CHECKER_URL_NULL_ERROR = -5005;
  public static final int RET_NOFOUND = -11;
  public static final int RET_PARAM_ERR = -2;
  public static final int RET_QUERY_ACTIVED = 3;
  public static final int RET_QUOTA_ERR = -4;
  public static final int RET_REGISTER_OK = 1;
  public static final int RET_REGISTER_PLATFORM_ERR = -30;
  public static final int RET_REGISTER_SN_ERR = -21;
  public static final int RET_SNID_ERR = -3;
  public static final int RET_UNKNOW_ERR = -1;
  public static final String URL = "http://license-server.example/Register/Manage.dll?v=100&dt=DT_TOKEN_PLACEHOLDER";

  // Maps a digit or letter character to its value: '0'-'9' -> 0-9, 'a'-'z' / 'A'-'Z' -> 10 and up.
  private int Hex2Value(byte value)
  {
    int result = value;
    // 48–57 are the ASCII codes for '0'–'9', so '7' (55) becomes 7.
    if ((result >= 48) && (result <= 57))
    {
      result -= 48;
    }
    else
    {
      if ((result >= 97) && (result <= 122))
      {
        result -= 97;
      }
      else
      {
        // Any byte that is not a digit or an ASCII letter is returned unchanged. For example, '-'
        // (45) yields 45.
        if ((result < 65) || (result > 90))
          return result;
        result -= 65;
      }
      // Letters continue after the digits. For 'f' (102): 102 − 97 = 5, then 5 + 10 = 15.
      // doServerChecker only passes 0-9, a-f and A-F, so the results stay within 0–15.
      result += 10;
    }
    result = (byte)result;
    return result;
  }

  /**
   * Returns -5001 if url or postData is null, and -5002 if either is empty. Otherwise it starts
   * from -5000 (unknown). That value is kept when the connection is null, on any IOException other
   * than a timeout, on an unparsable "ng" code, and on a reply of odd length or with non-hex
   * characters.
   */
  public int doServerChecker(Context context, String url, String postData, String resultData, String keyData)
  {
    int result;
    if ((url != null) && (postData != null))
    {
      int urlLength = url.length();
      int dataLength = postData.length();
      if ((urlLength > 0) && (dataLength > 0))
      {
        result = RET_LICENSE_CHECKER_UNKNOW_ERROR;
        try
        {
          HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
          if (connection != null)
          {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Only the connect timeout is set to 5000 ms. A SocketTimeoutException thrown inside
            // the inner try becomes -5003. Any other I/O failure falls to the outer catch.
            connection.setConnectTimeout(5000);
            // The output buffer for the native encoder is sized at twice the character count plus
            // 10, e.g. 50 bytes for a 20-character body.
            byte[] encoded = new byte[dataLength * 2 + 10];
            int encodedLength = JNISDK_LITE.UrlEasyEncodeEx_Bin(postData.getBytes(), postData.getBytes().length, encoded, VersionManager.getLiteLanguage(context));
            // A non-positive length means encoding produced nothing. The method then returns -5005
            // without sending anything.
            if (encodedLength > 0)
            {
              connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              connection.setRequestProperty("Content-Length", String.valueOf(encodedLength));
              // Copies exactly encodedLength bytes, so the unused tail of the buffer is not sent
              // and the body matches the Content-Length header.
              byte[] body = new byte[encodedLength];
              for (int i = 0; i < encodedLength; i++)
                body[i] = encoded[i];
              try
              {
                // Headers must be set before this first stream access opens the connection.
                // Writing the body before calling getInputStream is what sends the request and
                // then waits for the reply.
                new DataOutputStream(connection.getOutputStream()).write(body);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
                String code = "";
                String response = "";
                while (true)
                {
                  // readLine strips line terminators, so a reply of "ab\ncd" accumulates as
                  // "abcd".
                  String line = reader.readLine();
                  if (line == null)
                    break;
                  response = response + line;
                }
                // "ng" followed by a separator and an error code
                if ((response.length() > 1) && (response.charAt(0) == 'n') && (response.charAt(1) == 'g'))
                {
                  // Skips "n", "g" and one separator character. For "ng:-21", code becomes "-21"
                  // and the result is -21. For a bare "ng", code is empty, parsing fails, and the
                  // result stays -5000.
                  int responseLength = response.length();
                  for (int i = 3; i < responseLength; i++)
                    code = code + response.charAt(i);
                  try
                  {
                    result = Integer.valueOf(code);
                  }
                  catch (NumberFormatException e)
                  {
                    e.printStackTrace();
                  }
                }
                else if (response.length() > 0)
                {
                  // Otherwise the answer is a hex string that is decoded by the native library
                  byte[] responseBytes = response.getBytes();
                  int responseLength = responseBytes.length;
                  // Only even-length replies made entirely of 0-9, a-f and A-F are decoded.
                  // Anything else leaves the result at -5000.
                  if (responseLength % 2 == 0)
                  {
                    boolean isHex = true;
                    for (int i = 0; i < responseLength; i++)
                    {
                      byte b = responseBytes[i];
                      if (!(((b >= 97) && (b <= 102)) || ((b >= 65) && (b <= 70)) || ((b >= 48) && (b <= 57))))
                      {
                        isHex = false;
                        break;
                      }
                    }
                    if (isHex)
                    {
                      byte[] decoded = new byte[responseLength * 2 + 10];
                      int decodedLength = 0;
                      for (int i = 0; i < responseLength; i += 2)
                      {
                        // Each character pair forms one byte, high nibble first. "1F" gives 0x10 |
                        // 0x0F = 0x1F, and decodedLength ends at half the reply length.
                        decoded[decodedLength] = (byte)(Hex2Value(responseBytes[i]) << 4 & 0xf0);
                        decoded[decodedLength] |= Hex2Value(responseBytes[i + 1]) & 0xf;
                        decodedLength++;
                      }
                      // The native decoder's return value becomes the method result.
                      result = JNISDK_LITE.ServerEasyDecodeEx_Bin(keyData.getBytes(), decoded, decodedLength, resultData.toCharArray(), VersionManager.getLiteLanguage(context));
                    }
                  }
                }
                else
                {
                  // An empty reply body maps to -5004.
                  result = RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR;
                }
                reader.close();
                return result;
              }
              catch (SocketTimeoutException e)
              {
                e.printStackTrace();
                result = RET_LICENSE_CHECKER_TIMEOUT_ERROR;
              }
            }
            else
            {
              result = RET_LICENSE_CHECKER_URL_NULL_ERROR;
            }
          }
        }
        catch (IOException e)
        {
          // Malformed URLs, connection failures and charset errors are all IOExceptions. Each
          // leaves the result at -5000.
          e.printStackTrace();
        }
      }
      else
      {
        result = RET_LICENSE_CHECKER_DATA_LENGTH_ERROR;
      }
    }
    else
    {
      result = RET_LICENSE_CHECKER_DATA_NULL_ERROR;
    }
    return result;
  }

  /**
   * With a null name, the first interface enumerated is used. Otherwise names match
   * case-insensitively. The loop returns at the first match, so if that interface has no hardware
   * address the result is "" and no later interface is tried.
   */
  public static String getMACAddress(String interfaceName)
  {
    try
    {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if ((interfaceName != null) && (!networkInterface.getName().equalsIgnoreCase(interfaceName)))
          continue;
        byte[] hardwareAddress = networkInterface.getHardwareAddress();
        if (hardwareAddress == null)
          return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hardwareAddress.length; i++)
          builder.append(String.format("%02X:", Byte.valueOf(hardwareAddress[i])));
        if (builder.length() > 0)
          builder.deleteCharAt(builder.length() - 1);
        return builder.toString().replace(":", "");
      }
    }
    catch (Exception e)
    {
      // Any failure, including a platform that lists no interfaces, yields "", which is the same
      // result as finding no match.
      e.printStackTrace();
    }
    return "";
  }

  public static String getUrlData(String cmd, String snId, String hwId, int deviceType, String email)
  {
    // Produces five newline-terminated lines in fixed order. For example, ("query", "S1", "AB12",
    // 2, "") gives "cmd:query\nsnid:S1\nhwid:AB12\ndtype:2\nemail:\n". A null argument appears as
    // the text "null".
    return "" + "cmd" + ":" + cmd + "\n" + "snid" + ":" + snId + "\n" + "hwid" + ":" + hwId + "\n" + "dtype" + ":" + deviceType + "\n" + "email" + ":" + email + "\n";
  }

  public static String getWifiMacAddress(Context context)
  {
    // "wifi" is the system service name for WifiManager.
    WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
    String str;
    if (wifiManager.getConnectionInfo().getMacAddress() != null)
    {
      str = wifiManager.getConnectionInfo().getMacAddress().toUpperCase();
    }
    else
    {
      // Falls back to the wlan0 interface, then to eth0, each time the previous lookup gives "".
      // That happens when no interface has the name or it reports no hardware address.
      str = getMACAddress("wlan0");
      if (str.length() == 0)
        str = getMACAddress("eth0");
    }
    // The fallback values are already uppercase and colon-free. This step normalizes the Wi-Fi
    // manager's form, for example "aa:bb:cc" becomes "AABBCC".
    return str.replace(":", "");
  }
}
