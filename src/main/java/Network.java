/*
 * Sends form-encoded parameters as an HTTP POST through the Java ME connection framework and
 * returns the whole response body decoded as UTF-8; the connection is closed in the finally block
 * even when writing or reading throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Network
{
	// !!! POST the form-encoded params to url and return the server's answer !!!
	public static String request(String url, String params) throws Exception
	{
		HttpConnection conn = (HttpConnection)Connector.open(url);
		try
		{
			byte[] body = params.getBytes("UTF-8");
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// The length counts encoded bytes rather than characters, so "é" adds 2.
			conn.setRequestProperty("Content-Length","" + body.length);
			OutputStream os = conn.openOutputStream();
			os.write(body);
			os.close();

			InputStream is = conn.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while((b = is.read()) != -1)
			{
				answer.write(b);
			}
			is.close();
			// Decoding only after every byte is buffered keeps multibyte characters intact.
			return new String(answer.toByteArray(),"UTF-8");
		} finally
		{
			conn.close();
		}
	}
}
