/*
 * Sends one POST whose whole body is the URL-encoded parameter string, with a 3-second connect
 * timeout. It returns the response body on HTTP 200 and "-1" on any other status or an
 * IOException, so callers cannot tell those failures apart.
 */
package org.quatatro.wxpay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
	/*
	 * 发送post请求提交。
	 */
	public static String submitPostData(String urlpath, String outparam) {
		Util.LogInfo("httputil.submitPostData  :" + urlpath);

		try {
			// The whole string is encoded, so ':' becomes "%3A" and spaces become '+'. If encoding
			// throws, the raw text is sent.
			outparam = URLEncoder.encode(outparam, "utf-8");
		} catch (Exception ex) {
		}

		// After encoding the text is ASCII, so the default charset gives the same bytes.
		byte[] data = outparam.getBytes();
		HttpURLConnection conn = null;
		try {

			URL url = new URL(urlpath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3 * 1000); // 设置连接超时时间
			conn.setDoInput(true); // 打开读取的数据流
			conn.setDoOutput(true); // 打开输出的数据流
			conn.setRequestMethod("POST"); // 设置请求方式
			// 设置为非缓存模式
			conn.setUseCaches(false);

			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));

			conn.getOutputStream().write(data); // 输入参数
			int response = conn.getResponseCode(); // 获得服务器的响应码
			// Any non-200 status falls through to the final "-1".
			if (response == HttpURLConnection.HTTP_OK) {
				InputStream inptStream = conn.getInputStream();
				String ret = dealResponseResult(inptStream); // 处理服务器的响应结果
				Util.LogInfo("submitPostData ret:" + ret);
				return ret;
			}
		} catch (IOException e) {
			Util.LogInfo("submitPostData ret:-1");
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return of the body.
				conn.disconnect();
			}
		}

		return "-1";
	}

	public static String dealResponseResult(InputStream inputStream) {
		String resultData = null; // 存储处理结果
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			// Reads in 1024-byte chunks until end of stream. The body is then decoded with the
			// platform default charset.
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error partway through discards what was read and reports "-1".
			return "-1";
		}
		resultData = new String(byteArrayOutputStream.toByteArray());
		return resultData;
	}
}
