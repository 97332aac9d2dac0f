package com.calnenix.mobile.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

/**
 * A wrapper around {@link HttpURLConnection} that handles all HTTP
 * communications with the data servers.
 */
class WTHttpClient
{
  /**
   * Performs an HTTP GET
   * @param url
   * @return
   */
  protected Response get(URL url)
  {
    WTLog.i("Starting GET to: " + url.toString());
    
    // Any failure below leaves response null, so callers must check for null.
    HttpURLConnection conn = null;
    InputStream responseStream = null;
    Response response = null;

    try
    {
      conn = getConnection(url);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Connection", "Close");

      // This sends the request and blocks until the status line arrives or the read timeout
      // expires.
      int responseCode = conn.getResponseCode();

      WTLog.d("Response code: " + responseCode);

      String result;

      // HttpURLConnection.getInputStream throws IOException for error statuses such as 404, so the
      // body is then read from the error stream.
      try
      {
        // Get response text
        responseStream = conn.getInputStream();
        result = new String(readStream(responseStream), "UTF-8");
      }
      catch (IOException ioEx)
      {
        // Get error text instead
        responseStream = conn.getErrorStream();
        // getErrorStream can return null when the server sent no body.
        result = (responseStream != null) ? new String(readStream(responseStream), "UTF-8") : "";
      }

      // Any exception before this point leaves response null.
      response = new Response(responseCode, conn.getResponseMessage(), result);
    }
    catch (Exception ex)
    {
      WTLog.e("Error getting data from " + url.toString(), ex);
    }
    finally
    {
      if (responseStream != null)
      {
        try
        {
          responseStream.close();
        }
        catch (Exception ex)
        {
          // do nothing
        }
      }
      
      if (conn != null)
      {
        try
        {
          conn.disconnect();
        }
        catch (Exception ex)
        {
          // do nothing
        }
      }
    }
    
    return response;
  }

  /**
   * Executes an uncompressed http POST.
   * Uses the default User-Agent.
   * 
   * @param url
   * @param data
   * @throws WTEventSendDataException
   * @throws WTEventSendException
   */
  protected void post(URL url, byte[] data, String contentType, boolean keepalive) throws WTEventSendDataException, WTEventSendException
  {
    post(url, data, contentType, false, keepalive);
  }

  /**
   * Executes a GZIP compressed http POST.
   * Uses the default User-Agent.
   * 
   * @param url
   * @param data
   * @throws WTEventSendDataException
   * @throws WTEventSendException
   */
  protected void postCompressed(URL url, byte[] data, String contentType, boolean keepalive) throws WTEventSendDataException, WTEventSendException
  {
    post(url, data, contentType, true, keepalive);
  }
  
  /**
   * Executes an http POST. Sets up the connection, posts data,
   * and checks the response code. Depending on the response code
   * an exception will be thrown. WTEventSendDataException indicates
   * that the data in the post is malformed or otherwise bad. WTEventSendException
   * indicates anything else went wrong. If no exception is thrown, the post succeeded.
   * 
   * @param url
   * @param data
   * @throws WTEventSendException
   */
  private void post(URL url, byte[] data, String contentType, boolean compressed, boolean keepalive) throws WTEventSendDataException, WTEventSendException
  {
    WTLog.i("Starting POST to: " + url.toString());
    
    // Data is compressed first, so the debug hook and the fixed length both see the gzipped bytes.
    if (compressed)
      data = gzip(data);
    
    // Debugging hook for testing / viewing url events
    WTDebugHook.getInstance().debugEvent(WTDebugHook.WTDebugEventType.HTTP_POST, data);
    
    HttpURLConnection conn = null;
    OutputStream requestOutStream = null;
    InputStream responseStream = null;

    try
    {
      // Open connection and set method to POST
      conn = getConnection(url);
      conn.setRequestMethod("POST");

      // We're sending data. Content length is needed for streaming mode
      conn.setDoOutput(true);
      // The length must match the bytes written exactly and must be set before getOutputStream. A
      // mismatch fails the request.
      conn.setFixedLengthStreamingMode(data.length);

      conn.setRequestProperty("Connection", (keepalive ? "Keep-Alive" : "Close"));
      conn.setRequestProperty("Content-Encoding", (compressed ? "gzip" : "identity"));
      conn.setRequestProperty("Content-Type", contentType);
      conn.setRequestProperty("User-Agent", WTClientInfo.getUserAgent());
      
      // Get the output stream and write data
      requestOutStream = conn.getOutputStream();
      requestOutStream.write(data);
      requestOutStream.flush();

      // Get the response code
      int responseCode = conn.getResponseCode();

      WTLog.d("Response code: " + responseCode);

      // Handle response code
      if (responseCode >= 200 && responseCode <= 299)
      {
        responseStream = conn.getInputStream();
        WTLog.d("Response body: " + new String(readStream(responseStream)));
      }
      else
      {
        String responseText = "<none>";

        // getErrorStream can return null when the server sent no body.
        if (conn.getErrorStream() != null)
        {
          responseStream = conn.getErrorStream();
          responseText = new String(readStream(responseStream));
        }
        
        WTLog.d("Response body: " + responseText);

        // Other statuses, such as 5xx or 3xx, become WTEventSendException. This keeps rejected
        // data distinct from other failures.
        if (responseCode >= 400 && responseCode <= 499)
          // Client errors mean the data itself was rejected
          throw new WTEventSendDataException();
        else
          throw new WTEventSendException();
      }
    }
    catch (WTEventSendDataException ex)
    {
      // Pass this up to the caller without throwing a new WTEventSendException
      throw ex;
    }
    catch (Exception ex)
    {
      // This also catches the WTEventSendException thrown above, logs it and throws a fresh one.
      WTLog.e("Error posting data to " + url.toString(), ex);
      throw new WTEventSendException();
    }
    finally
    {
      // Close all streams and disconnect to prevent memory leaks
      if (requestOutStream != null)
      {
        try
        {
          requestOutStream.close();
        }
        catch (Exception ex)
        {
          // do nothing
        }
      }

      if (responseStream != null)
      {
        try
        {
          responseStream.close();
        }
        catch (Exception ex)
        {
          // do nothing
        }
      }
      
      if (conn != null)
      {
        try
        {
          conn.disconnect();
        }
        catch (Exception ex)
        {
          // do nothing
        }
      }
    }
  }

  /**
   * Utility method to read a stream and return a byte array
   * @param is
   * @return
   * @throws IOException
   */
  private byte[] readStream(InputStream is) throws IOException
  {
    // Read the stream into 256 byte chunks kept on a stack, since
    // we don't know ahead of time how many bytes to expect.
    int bufLen = 256;
    int total = 0;
    boolean moreData = true;
    
    Stack<byte[]> byteArrayStack = new Stack<byte[]>();
    byte[] bufArray = null;
    
    // Keep reading until we hit EOF
    while (moreData)
    {
      bufArray = new byte[bufLen];
      byteArrayStack.push(bufArray);
      // total counts bytes in the current chunk only, so after the loop it holds the size of the
      // last chunk.
      total = 0;
      
      // Fill the current chunk until it is full or the stream hits EOF
      int count;
      // read may return fewer bytes than asked, so the chunk keeps filling until it is full or EOF
      // is reached.
      for (int spaceLeft = bufLen; spaceLeft > 0; spaceLeft -= count)
      {
        count = is.read(bufArray, total, spaceLeft);
        
        if (-1 == count)
        {
          moreData = false;
          break;
        }
        
        total += count;
      }
    }
    
    // All chunks are full except the last one, which holds 'total' bytes
    int returnLen = (byteArrayStack.size() - 1) * bufLen + total;
    // For 600 bytes the chunks hold 256, 256 and 88, giving 2 * 256 + 88 = 600. For exactly 512
    // bytes a third chunk holds 0 bytes, and the result is still 512. An empty stream gives a
    // 0-length array.
    byte[] returnArray = new byte[returnLen];
    int chunkLen = total;
    int offset = returnLen;
    
    // Pop the byte array stack and create our large return array
    while (byteArrayStack.size() > 0)
    {
      bufArray = byteArrayStack.pop();
      // The first chunk popped is the last one read, holding total bytes, and it goes at the tail.
      // Every earlier chunk is full.
      offset -= chunkLen;
      
      System.arraycopy(bufArray, 0, returnArray, offset, chunkLen);
      chunkLen = bufLen;
    }
    
    return returnArray;
  }
  
  /**
   * Utility method to gzip a byte array
   * @param in
   * @return
   */
  private byte[] gzip(byte[] in)
  {
    ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
    GZIPOutputStream gzipStream = null;
    
    try
    {
      // Write the data to the gzip stream
      gzipStream = new GZIPOutputStream(outByteStream);
      // The gzip trailer is only written on close, so toByteArray must run after the finally
      // block.
      gzipStream.write(in);
    }
    catch (IOException ex)
    {
      // ByteArrayOutputStream does not throw on write, so wrapping in an unchecked exception keeps
      // the signature simple.
      throw new RuntimeException(ex);
    }
    finally
    {
      // Close the streams
      if (gzipStream != null)
      {
        try
        {
          gzipStream.close();
        }
        catch (IOException ex)
        {
          throw new RuntimeException(ex);
        }
      }
    }
    
    
    // Return the compressed byte array
    return outByteStream.toByteArray();
  }
  
  /**
   * Utility method to instantiate and setup a new {@link HttpURLConnection}
   * @param url
   * @return
   * @throws Exception
   */
  private HttpURLConnection getConnection(URL url) throws Exception
  {
    // Open connection and set timeouts
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setConnectTimeout((Integer)WTConfigSetting.HTTP_CONNECT_TIMEOUT_MILLIS.getParsedValue());
    conn.setReadTimeout((Integer)WTConfigSetting.HTTP_READ_TIMEOUT_MILLIS.getParsedValue());
    conn.setDoInput(true);
    // Caching is off so every poll and post reaches the server.
    conn.setUseCaches(false);
    
    // Set headers
    conn.setRequestProperty("Accept", "*/*");
    // The client clock is sent in milliseconds since the epoch on every request.
    conn.setRequestProperty("WT-Client-Time", String.valueOf(System.currentTimeMillis()));
    conn.setRequestProperty("User-Agent", WTClientInfo.getUserAgent());
    
    return conn;
  }
  
  /**
   * A container class to hold the important pieces of data returned
   * from a HTTP connection.
   */
  protected static class Response
  {
    private int _responseCode;
    private String _message;
    private String _body;
    
    protected Response(int responseCode, String message, String body)
    {
      _responseCode = responseCode;
      _message = message;
      _body = body;
    }
    
    protected int getResponseCode()
    {
      return _responseCode;
    }
    
    protected String getMessage()
    {
      return _message;
    }
    
    protected String getBody()
    {
      return _body;
    }
  }
}
