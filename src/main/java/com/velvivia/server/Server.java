/*
 * Runs the game's HTTP traffic for native code: GETs and POSTs that can retry, a DLC download that
 * streams chunks back, and a purchase check whose JSON reply is unpacked into a callback. Each
 * public entry point builds an anonymous postThread whose run method works on its own thread and
 * ends in a VelviviaLib success or failure callback. Each blocking step is guarded by a one-shot
 * Timer, and body reads by a ResettableTimer idle watchdog. When either fires, a postThread cancel
 * method sets nErrorFromTimer, reports or retries, and disconnects, so the exception the request
 * thread then gets is not handled again. Tracked requests share the static conn and
 * refCountAllowed arrays, which TaServer_InitialisePlatform must allocate first.
 */
package com.velvivia.server;

import android.provider.Settings;
import android.util.Log;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues HTTP requests for the native library on background threads and reports results back
 * through VelviviaLib callbacks. Requests with a Context of 0 or more use a tracked slot in conn,
 * so only one request per slot runs at a time; Context -1 requests are untracked.
 */
public class Server 
{
	/**
	 * One slot per tracked Context, indexed directly by it. A non-null entry marks the slot busy,
	 * so later tracked calls for that Context start nothing until the running request, a retry
	 * path or a cancel path sets it back to null. The array stays null until
	 * TaServer_InitialisePlatform runs, and tracked calls before then end in a
	 * NullPointerException that is caught and ignored.
	 */
	private static HttpURLConnection[] conn=  null;
	/**
	 * Per-slot retry switch. Each tracked run sets it to 1 when it starts, and TaServer_CancelPost
	 * sets it to 0. After that, the catch blocks and cancelGetOrPost report ServerError with code
	 * 500 instead of re-issuing the request.
	 */
	private static int[] refCountAllowed=  null;
	/**
	 * Sent as the User-Agent header on posts, DLC requests and purchase checks; GET requests never
	 * set this header.
	 */
	private static String UserAgentStr ;
	/**
	 * Static, so one value is shared by every Server instance and read by each request thread when
	 * it builds its connection.
	 */
	public static void TaServer_SetUserAgent(String UserAgent)
	{
		UserAgentStr = UserAgent;
	}
	/**
	 * Stops the tracked request in slot Context. refCountAllowed is cleared first: when the
	 * disconnect typically makes the request thread's blocked call throw, its catch block, or a
	 * watchdog firing at the same moment, then frees the slot and reports ServerError(500) instead
	 * of retrying. An empty slot is left alone.
	 */
	public  void TaServer_CancelPost(int Context)
	{
		try
		{
			if (conn[Context]!=null)
				{
					refCountAllowed[Context] = 0;
					conn[Context].disconnect();
				}
		}
		catch(NullPointerException nullE)
		{
		}
		finally
		{
		}
	}

	/**
	 * Starts TaServer_GetWithRef with two retries, so a request that keeps failing with an
	 * exception or timeout is attempted at most three times before ServerError is reported.
	 */
	public void TaServer_Get(String Url, int Context)
	{
		TaServer_GetWithRef(Url, Context, 2);
	}
	/**
	 * Reads Settings.Secure.ANDROID_ID through the content resolver of the context held by
	 * Interface; it runs on the caller's thread and does no network work.
	 */
	public String TaServer_GetAndroidId()
	{
		return Settings.Secure.getString(Interface.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Posts data as a form-encoded body on a new thread and streams the reply back to native code:
	 * first the Content-Length, then each chunk as it arrives, then DlcOnloaded. There are no
	 * retries (RefCount 0), and a failure, including a watchdog timeout through cancelDLC, ends in
	 * DlcError. Context is only a tag passed back in callbacks and never touches a conn slot.
	 */
	public void TaServer_GetDLC(String Url, byte[] data,int Context)
	{

		// DataLength 0 is not used on this path, because the fixed-length mode below takes
		// data.length.
		postThread thread = new postThread(true,Url, data, 0, Context,0)
		{
			public void run()
			{
		        URL url = null;
		        
		        try {
		            url = new URL(urlStr);
		        } catch (MalformedURLException e) 
		        {
		        	// No watchdog exists yet, so the flag still has its default 0 and a bad URL is
		        	// always reported here.
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
					
		            return;
		        }


		        try 
		        {
		        	// Reset before any watchdog is armed; a cancel method later sets it to 1 so
		        	// the exception its disconnect causes on this thread is not reported a second
		        	// time.
		        	nErrorFromTimer = 0;
		            connnection = (HttpURLConnection)url.openConnection();
		            connnection.setDoOutput(true);
		            connnection.setUseCaches(false);
		            connnection.setRequestMethod("POST");

		        	// The length must be fixed before the stream is opened, and the stream then
		        	// expects exactly data.length bytes.
		        	connnection.setFixedLengthStreamingMode(data.length);
		            connnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		            connnection.setRequestProperty("User-Agent",  UserAgentStr);

		            OutputStream os = null;
		            
		            // Each blocking step gets its own one-shot Timer of CONNECTION_TIMEOUT_VALUE
		            // (30 s). If the step hasn't returned by then, Timeout type 0 calls cancelDLC,
		            // which reports DlcError and disconnects, making this thread's blocked call
		            // fail.
		            _timer = new Timer();
		            _timer.schedule(new Timeout(this,0), CONNECTION_TIMEOUT_VALUE);
		            os = connnection.getOutputStream();
		            // Cancelled as soon as the step returns. A cancelled Timer can't be scheduled
		            // again, so each later step creates a new one.
		            _timer.cancel();
		            _timer.purge();
		            os.write(data);
		            os.flush();
		            os.close();
		            // getContentLength gives -1 when the server sends no length or the length
		            // exceeds Integer.MAX_VALUE; native code receives the value as given.
		            VelviviaLib.updateDlcTotalSize(Context,connnection.getContentLength());
		            // Called before the status code is checked, so native code is told to expect a
		            // download even when an error status then leads to DlcError.
		            VelviviaLib.setDlcForDwnload(Context);
		            _timer = new Timer();
		            _timer.schedule(new Timeout(this,0), CONNECTION_TIMEOUT_VALUE);
		            int responseCode = connnection.getResponseCode();
		            _timer.cancel();
		            _timer.purge();
		            
	            	// Any other status skips the body and reports DlcError.
	            	if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)//200 for normal, 206 for partial
	            	{
			            int bytesRead = -1;
	    				_timer = new Timer();
			            _timer.schedule(new Timeout(this,0), CONNECTION_TIMEOUT_VALUE);
					
	    				InputStream in = connnection.getInputStream();
	    				_timer.cancel();
	    				_timer.purge();
	    				
	    				BufferedInputStream bis = new BufferedInputStream(in);
	    				// Chunks are at most 1024 bytes, and bytesRead says how many are valid.
	    				// The same array is overwritten by the next read, so native code must copy
	    				// the bytes during the callback.
	    				byte buffer[] = new byte[1024];
	    				// The idle watchdog uses type 0 (cancelDLC) and fires only after 30 s
	    				// without a chunk, because each chunk restarts it. A long but steady
	    				// download is therefore never cut off by its total duration.
	    				ResettableTimer timer = new ResettableTimer(this,0);
	    				timer.start(DOWNLOAD_TIMEOUT_VALUE);
	    				try
	    				{
		                while ((bytesRead = bis.read(buffer)) != -1) 
		                {
		                	VelviviaLib.updateDlcRecievedSize(Context,buffer,bytesRead);
		                	timer.restartTimer();
		                }
	    				}
	    				finally
	    				{
		                // Stops the watchdog thread before the success callback, or before a failed read is
		                // reported. Without this, it could still fire and report DlcError after DlcOnloaded,
		                // or a second DlcError.
		                timer.finishedTask();
	    				}
		                // Reached only when the loop ends at end of stream; a read exception jumps
		                // to the catch blocks instead, so DlcOnloaded follows a complete body.
		                bis.close();        
		                VelviviaLib.DlcOnloaded(Context);		            
	            	}
	            	else
	            	{
	    				// Reported only if no watchdog has already sent DlcError for this request.
	    				if (nErrorFromTimer == 0)
	    					VelviviaLib.DlcError(Context);
				
	            	}	            	
	            	
		        } 
		        catch (MalformedURLException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
				
		        } 
		        catch (IOException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
				
		        }
		        catch (NullPointerException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
				
		        }
		        catch (IllegalStateException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
				
		        }
		        catch (NoSuchElementException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.DlcError(Context);
				
		        }

		        finally 
		        {
		        	// A call that threw leaves its watchdog scheduled; it is stopped here, so it
		        	// can't retry or report the failure a second time. Each get and post does the same.
		        	if (_timer != null)
		        		_timer.cancel();
		            if (connnection != null) 
		            {
		                connnection.disconnect();
		            }
		        }
			}
		};
		thread.start();
	}

	/**
	 * Issues a GET and delivers the body through ServerResponse, or the status or 500 through
	 * ServerError. RefCount is the number of attempts still allowed after this one: an exception
	 * or watchdog timeout with RefCount above 0 starts a fresh call with RefCount - 1 instead of
	 * reporting. With RefCount 2 there are at most three attempts (2, 1, 0), and only the last
	 * failure reports 500.
	 */
	public void TaServer_GetWithRef(String Url, int Context, int RefCount)
	{
		if (Context == -1)//Context -1 uses no tracked connection slot
		{
			// Untracked GETs are not stored in conn, so they run alongside any other request and
			// TaServer_CancelPost can't reach them.
			postThread thread = new postThread(false,Url, null, 0, Context,RefCount)
			{
				public void run()
				{
			        URL url = null;
			        
			        try {
			            url = new URL(urlStr);
			        } catch (MalformedURLException e) 
			        {
			        	// A malformed URL is reported as 500 straight away and is never retried.
			        	if (nErrorFromTimer == 0)
			        		VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						
			            return;
			        }


			        try 
			        {
			        	// Each retry runs in a new postThread with its own fields, so this flag
			        	// never carries over from an earlier attempt.
			        	nErrorFromTimer = 0;
			            connnection = (HttpURLConnection)url.openConnection();
			            _timer = new Timer();
			            // Timeout type 2 routes a stall to cancelGetOrPost, which retries or
			            // reports by itself; the exception this thread then gets from the
			            // disconnect stays silent.
			            _timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
			            // getResponseCode connects and sends the request, so this one watchdog
			            // also covers connecting.
			            int responseCode = connnection.getResponseCode();
			            _timer.cancel();
			            _timer.purge();
		            	if (responseCode==HttpURLConnection.HTTP_OK)
		            	{
		            		_timer = new Timer();
				            _timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
		            	    InputStream in = connnection.getInputStream();
		            	    _timer.cancel();
			        		_timer.purge();
		            	    BufferedInputStream bis = new BufferedInputStream(in);
							// A read that breaks or times out throws, so only a whole body
							// reaches ServerResponse.
							byte[] dataBytes = readStreamWithTimeOut(bis,2);
							bis.close();        
		       
		            		// The array length is passed as the byte count native code reads.
		            		VelviviaLib.ServerResponse(dataBytes,dataBytes.length,Context);
		            	}
		            	else
						{
			            	// A non-200 status is passed on as-is and never retried.
			            	if (nErrorFromTimer == 0)
								VelviviaLib.ServerError(responseCode,Context);
						}
			        } 
			        catch (MalformedURLException e) 
			        {
			        	if (nErrorFromTimer == 0)
			        		VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						
			        } 
			        catch (IOException e) 
			        {
			        	// I/O failures, including a read error rethrown by readStreamWithTimeOut,
			        	// retry with one attempt fewer or report 500. When a watchdog caused the
			        	// exception, the flag is 1 and cancelGetOrPost has already retried or
			        	// reported.
			        	if (nErrorFromTimer == 0)
			        	{
			        		if (RefCount!=0)
			        		{
			        			RefCount--;
			        			// The retry runs on a new thread; this one carries on into its
			        			// finally block and ends.
			        			TaServer_GetWithRef(urlStr,Context,RefCount);
			        		}
			        		else
			        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
			        	}
					
			        } 
			        catch (NullPointerException e1) 
			        {
			        	// The remaining runtime exceptions get the same retry-or-report handling
			        	// as I/O failures.
			        	if (nErrorFromTimer == 0)
			        	{
			        		if (RefCount!=0)
			        		{
			        			RefCount--;
			        			TaServer_GetWithRef(urlStr,Context,RefCount);
			        		}
			        		else
			        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
			        	}
					
			        } 
			        catch (IllegalStateException e1) 
			        {
			        	if (nErrorFromTimer == 0)
			        	{
			        		if (RefCount!=0)
			        		{
			        			RefCount--;
			        			TaServer_GetWithRef(urlStr,Context,RefCount);
			        		}
			        		else
			        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
			        	}
					
			        } 
			        catch (NoSuchElementException e1) 
			        {
			        	if (nErrorFromTimer == 0)
			        	{
			        		if (RefCount!=0)
			        		{
			        			RefCount--;
			        			TaServer_GetWithRef(urlStr,Context,RefCount);
			        		}
			        		else
			        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
			        	}
					
			        } 
			        finally 
			        {
			        	if (_timer != null)
			        		_timer.cancel();
			            if (connnection != null )
			            {
			                connnection.disconnect();
			            }
			        }
				}
			};
			thread.start();
		}
		else
		{
			// If the slot is already busy, the call returns without starting anything or calling
			// back.
			try
			{
				if (conn[Context]==null)
				{
					postThread thread = new postThread(false,Url, null, 0, Context,RefCount)
					{
						public void run()
						{
							// Checked again on the new thread, because another call may have
							// filled the slot after the caller's check; if it has, this thread
							// ends without any callback.
							if (conn[Context]==null)
							{
								// Re-enables retries for the slot, undoing an earlier
								// TaServer_CancelPost; a cancel that arrives after this point
								// blocks the remaining retries.
								refCountAllowed[Context] = 1;
								conn[Context] = null;
								URL url = null;
								try
								{
									nErrorFromTimer = 0;
									url = new URL(urlStr);
                                    // Storing the connection in the slot marks it busy and lets
                                    // TaServer_CancelPost and cancelGetOrPost disconnect it.
                                    // connnection keeps this thread's own reference for the check
                                    // in finally.
                                    conn[Context] = (HttpURLConnection)url.openConnection();
									connnection = conn[Context];
									_timer = new Timer();
									_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
									int responseCode = conn[Context].getResponseCode();
									_timer.cancel();
									_timer.purge();
									if (responseCode==HttpURLConnection.HTTP_OK)
				            		{
			            				_timer = new Timer();
										_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
				            	    	InputStream in = conn[Context].getInputStream();
										_timer.cancel();
					            		_timer.purge();
				            	    	BufferedInputStream bis = new BufferedInputStream(in);
				            	    	byte[] dataBytes = readStreamWithTimeOut(bis,2);
				            	    	bis.close();        
       			            	    			            		
				            	    	VelviviaLib.ServerResponse(dataBytes,dataBytes.length,Context);
				        	    	}
				            		else
				        	    	{
				        	    		if (nErrorFromTimer == 0)
				        	    			VelviviaLib.ServerError(responseCode,Context);
				        	    	}
									// The return still runs the finally block, which frees the
									// slot.
									return;
						        }		            
						        catch (MalformedURLException e)
						        {
						        	// A malformed URL is reported and never retried.
						        	if (nErrorFromTimer == 0)
						        		VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
									conn[Context] = null;
									return;
						        }
						        catch (IOException e) 
		        				{
								    if (nErrorFromTimer == 0)
								    {
						        		// Retries only while attempts remain and
						        		// TaServer_CancelPost hasn't cleared refCountAllowed. The
						        		// slot is emptied first, because the new call's busy check
						        		// would otherwise drop the retry.
						        		if (RefCount!=0&&refCountAllowed[Context] == 1)
						        		{
						    				conn[Context] = null;
						        			RefCount--;
						        			TaServer_GetWithRef(urlStr,Context,RefCount);
						        		}
						        		else
						        		{
						        			conn[Context] = null;
						        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						        		}
								    }
								    return;
		        				}
						        catch (NullPointerException e1) 
		        				{
								    // Same retry rule as for I/O failures.
								    if (nErrorFromTimer == 0)
								    {
						        		if (RefCount!=0&&refCountAllowed[Context] == 1)
						        		{
						    				conn[Context] = null;
						        			RefCount--;
						        			TaServer_GetWithRef(urlStr,Context,RefCount);
						        		}
						        		else
						        		{
						        			conn[Context] = null;
						        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						        		}
								    }
								    return;
		        				} 
						        catch (IllegalStateException e1) 
		        				{
								    if (nErrorFromTimer == 0)
								    {
						        		if (RefCount!=0&&refCountAllowed[Context] == 1)
						        		{
					        				conn[Context] = null;
					        				RefCount--;
					        				TaServer_GetWithRef(urlStr,Context,RefCount);
						        		}
						        		else
						        		{
						        			conn[Context] = null;
						        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						        		}
								    }
								    return;
		        				} 
						        catch (NoSuchElementException e1) 
		        				{
								    if (nErrorFromTimer == 0)
								    {
						        		if (RefCount!=0&&refCountAllowed[Context] == 1)
						        		{
						        			conn[Context] = null;
						        			RefCount--;
						        			TaServer_GetWithRef(urlStr,Context,RefCount);
						        		}
						        		else
						        		{
						        			conn[Context] = null;
						        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
						        		}
								    }
								    return;
		        				} 
						        finally
						        {
						        	if (_timer != null)
						        		_timer.cancel();
						        	// Frees the slot on every exit path, but only while it still holds
						        	// this thread's connection: a retry started above may already
						        	// have claimed the slot with its own.
						        	if (conn[Context] != null && conn[Context] == connnection)
						        	{
						        		conn[Context].disconnect();
						        		conn[Context] = null;
						        	}
						        }
							}
						}
					};
					thread.start();
					
				}
			}
			catch(NullPointerException nullE)
			{
			}
			finally
			{
			}
		}	    
	}


	/**
	 * Allocates NumServers empty slots, so valid tracked Contexts run from 0 to NumServers - 1;
	 * this must run before any tracked request. Calling it again replaces both arrays with empty
	 * ones.
	 */
	public void TaServer_InitialisePlatform(int NumServers)
	{
		conn=  new HttpURLConnection[NumServers];
		refCountAllowed=  new int[NumServers];
		for (int I=0;I<NumServers;++I)
		{
			conn[I] = null;
			refCountAllowed[I] = 0;
		}
	}

	/**
	 * Starts TaServer_PostWithRef with two retries, giving at most three attempts.
	 */
	public void TaServer_Post(boolean UrlEncoded, String Url, byte[] data, int DataLenght,int Context)
	{
		TaServer_PostWithRef(UrlEncoded, Url, data, DataLenght, Context,2);
	}

	/**
	 * Follows the same flow as TaServer_GetWithRef, but writes a body before reading the status.
	 * UrlEncoded picks the Content-Type. The whole data array is written in both cases, so for
	 * octet-stream DataLenght must equal data.length to match the fixed-length stream. Retries
	 * write the same array again, so the caller must not change it while the request runs.
	 */
	public void TaServer_PostWithRef(boolean UrlEncoded, String Url, byte[] data, int DataLenght,int Context,int RefCount)
	{
		// Untracked POSTs are not stored in conn and run alongside any other request.
		if (Context == -1)//Context -1 uses no tracked connection slot
		{
			// If creating or starting the thread throws, the exception is swallowed and no
			// callback follows.
			try
			{
				postThread thread = new postThread(UrlEncoded,Url, data, DataLenght, Context,RefCount)
				{
					public void run()
					{
				        URL url = null;
				        
				        try {
				            url = new URL(urlStr);
				        } catch (MalformedURLException e) 
				        {
				        	if (nErrorFromTimer == 0)
				        		VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
							
				            return;
				        }


				        try 
				        {
				        	nErrorFromTimer = 0;
				            connnection = (HttpURLConnection)url.openConnection();
				            connnection.setDoOutput(true);
				            connnection.setUseCaches(false);
				            connnection.setRequestMethod("POST");
				            // Both branches fix the length before connecting; only the
				            // octet-stream branch uses the caller's DataLenght.
				            if (useUrlencoded)
				            {
				            	connnection.setFixedLengthStreamingMode(data.length);
				            	connnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				            }
				            else
				            {
				            	connnection.setFixedLengthStreamingMode(nDataLength);
				            	connnection.setRequestProperty("Content-Type", "application/octet-stream");
				            }
		    				connnection.setRequestProperty("User-Agent",  UserAgentStr);

				            OutputStream os = null;
				            _timer = new Timer();
				            // Type 2 sends a stall to cancelGetOrPost, which re-issues this POST
				            // with the same body while attempts remain.
				            _timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
				            os = connnection.getOutputStream();
				            _timer.cancel();
				            _timer.purge();
			        	    os.write(data);
			        	    os.flush();
			        	    os.close();
			            	
			        	    _timer = new Timer();
							_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
			    			int responseCode = connnection.getResponseCode();						
							_timer.cancel();
							_timer.purge();
				            if (responseCode==HttpURLConnection.HTTP_OK)
				            {
			    				_timer = new Timer();
								_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
			    				InputStream in = connnection.getInputStream();
			    				_timer.cancel();
			    				_timer.purge();
			    				BufferedInputStream bis = new BufferedInputStream(in);
			    				byte[] dataBytes = readStreamWithTimeOut(bis,2);
			    				bis.close();     
				            	    			            		
				            	    	VelviviaLib.ServerResponse(dataBytes,dataBytes.length,Context);
				            }
				            else
				            {
				            	if (nErrorFromTimer == 0)
				            		VelviviaLib.ServerError(responseCode,Context);
				            }
				        } 
				        catch (MalformedURLException e) 
				        {
				        	if (nErrorFromTimer == 0)
				        		VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
							
				        } 
				        catch (IOException e) 
				        {
				        	// The retry passes the same flag, URL, body and length with one
				        	// attempt fewer.
				        	if (nErrorFromTimer == 0)
				        	{
				        		if (RefCount!=0)
				        		{
				        			RefCount--;
				        			TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
				        		}
				        		else
				        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
				        	}
						
				        } 
				        catch (NullPointerException e1) 
				        {
				        	if (nErrorFromTimer == 0)
				        	{
				        		if (RefCount!=0)
				        		{
				        			RefCount--;
				        			TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
				        		}
				        		else
				        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
				        	}
						
				        } 
				        catch (IllegalStateException e1) 
				        {
				        	if (nErrorFromTimer == 0)
				        	{
				        		if (RefCount!=0)
				        		{
				        			RefCount--;
				        			TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
				        		}
				        		else
				        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
				        	}
						
				        } 
				        catch (NoSuchElementException e1) 
				        {
				        	if (nErrorFromTimer == 0)
				        	{
				        		if (RefCount!=0)
				        		{
				        			RefCount--;
				        			TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
				        		}
				        		else
				        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
				        	}
						
				        } 
				        finally 
				        {
				        	if (_timer != null)
				        		_timer.cancel();
				            if (connnection != null )
				            {
				                connnection.disconnect();
				            }
				        }
					}
				};
				thread.start();
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			try
			{
				// An out-of-range Context starts nothing and calls nothing back; a null conn array
				// throws here and the outer catch swallows it.
				if (Context >= 0 && Context < conn.length)
				{
					if (conn[Context]==null)
					{
						try
						{
							postThread thread = new postThread(UrlEncoded,Url, data, DataLenght, Context,RefCount)
							{
								public void run()
								{
									// Claims the slot and re-enables retries in the same way as
									// the tracked GET.
									if (conn[Context]==null)
									{
										refCountAllowed[Context] = 1;
										conn[Context] = null;
										URL url = null;
										try
								        {
											nErrorFromTimer = 0;
								            url = new URL(urlStr);									
										    conn[Context] = (HttpURLConnection)url.openConnection();
									        connnection = conn[Context];
									        conn[Context].setDoOutput(true);
									        conn[Context].setUseCaches(false);
									        conn[Context].setRequestMethod("POST");
							        	    if (useUrlencoded)
							        	    {
							        	    	conn[Context].setFixedLengthStreamingMode(data.length);
							        	    	conn[Context].setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							        	    }
							        	    else
							        	    {
							        	    	conn[Context].setFixedLengthStreamingMode(nDataLength);
							        	    	conn[Context].setRequestProperty("Content-Type", "application/octet-stream");
							        	    }
						    				conn[Context].setRequestProperty("User-Agent",  UserAgentStr);

							        	    OutputStream os;
							        	    _timer = new Timer();
											_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
							        	    os = conn[Context].getOutputStream();

							        	    _timer.cancel();
											_timer.purge();
							        	    os.write(data);
							        	    os.flush();
							        	    os.close();
							            	
							        	    _timer = new Timer();
											_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
							    			int responseCode = conn[Context].getResponseCode();	
											_timer.cancel();
											_timer.purge();
							        	    if (responseCode==HttpURLConnection.HTTP_OK)
							            	{
							    				_timer = new Timer();
												_timer.schedule(new Timeout(this,2), CONNECTION_TIMEOUT_VALUE);
							            	    InputStream in = conn[Context].getInputStream();
							            	    _timer.cancel();
							            	    _timer.purge();
							            	    BufferedInputStream bis = new BufferedInputStream(in);
												byte[] dataBytes = readStreamWithTimeOut(bis,2);
												bis.close();        			            	    			            		
						            	    	VelviviaLib.ServerResponse(dataBytes,dataBytes.length,Context);
						        	    	}
						            		else
						        	    	{
						        	    		if (nErrorFromTimer == 0)
						        	    			VelviviaLib.ServerError(responseCode,Context);
						        	    	}
								            return;
								        } 
									    catch (MalformedURLException e) 
			    						{
											if (nErrorFromTimer == 0)
										        VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
											conn[Context] = null;
											return;
									    } 
									    catch (IOException e) 
									    {
						    				if (nErrorFromTimer == 0)
						    				{
							        			// Retries only with attempts left and
							        			// refCountAllowed still 1; the slot is emptied first
							        			// so the new call's busy check passes.
							        			if (RefCount!=0&&refCountAllowed[Context] == 1)
						        				{
							        				conn[Context] = null;
							        				RefCount--;
						    						TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
							        			}
							        			else
								        		{
								        			conn[Context] = null;
						        					VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
								        		}
						    				}
									    	return;
										} 
									    catch (NullPointerException e1) 
										{
						    				if (nErrorFromTimer == 0)
						    				{
							        			if (RefCount!=0&&refCountAllowed[Context] == 1)
							        			{
								        			conn[Context] = null;
						    						RefCount--;
						    						TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
							        			}
							        			else
								        		{
								        			conn[Context] = null;
						        					VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
								        		}
						    				}
									    	return;
										} 
									    catch (IllegalStateException e1) 
										{
						    				if (nErrorFromTimer == 0)
						    				{
							        			if (RefCount!=0&&refCountAllowed[Context] == 1)
							        			{
								        			conn[Context] = null;
							        				RefCount--;
						    						TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
							        			}
							        			else
								        		{
								        			conn[Context] = null;
						        					VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
								        		}
						    				}
											return;
										} 
									    catch (NoSuchElementException e1) 
										{
						    				if (nErrorFromTimer == 0)
						    				{
							        			if (RefCount!=0&&refCountAllowed[Context] == 1)
							        			{
								        			conn[Context] = null;
							        				RefCount--;
						    						TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength, Context,RefCount);
							        			}
							        			else
								        		{
								        			conn[Context] = null;
						        					VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
								        		}
						    				}
									    	return;
										}
									    finally
									    {
									    	if (_timer != null)
									    		_timer.cancel();
									    	// Frees the slot only while it still holds this
									    	// thread's connection, since a retry may already have
									    	// claimed it.
									    	if (conn[Context] != null && conn[Context] == connnection)
									    	{
									    		conn[Context].disconnect();
									    		conn[Context] = null;
									    	}
									    }
									}
								} 
							};
							thread.start();
						}
						catch(Exception e)
						{
						}
					}
				}	
			}
			catch(NullPointerException nullE)
			{
			}
			finally
			{
			}
		}

	}

	/**
	 * Thread that carries one request's inputs and timeout state. Each entry point subclasses it
	 * anonymously with its own run method, and the cancel methods and the Timeout and
	 * ResettableTimer watchdogs are shared. Watchdogs call the cancel methods from their own
	 * threads while run is blocked, and the two sides coordinate through nErrorFromTimer, _timer
	 * and connnection.
	 */
	class postThread  extends Thread
	{
		/**
		 * One-shot Timer for the blocking step in progress, replaced before each step and also
		 * cancelled by the cancel methods.
		 */
		Timer _timer;
        /**
         * 0 while the request thread handles errors; a cancel method sets it to 1 once it has
         * reported or retried, so the thread's catch blocks stay silent.
         */
        int nErrorFromTimer;
        /**
         * This request's connection, kept so that cancel methods and finally blocks can disconnect
         * it, and so tracked requests can tell whether the slot is still theirs.
         */
        HttpURLConnection connnection;
        
		/**
		 * Milliseconds allowed for each blocking step: opening the output stream, reading the
		 * status and opening the input stream.
		 */
		int CONNECTION_TIMEOUT_VALUE = 30000;
		/**
		 * Milliseconds allowed between two chunks of a body read, counted again from zero after
		 * each chunk.
		 */
		int DOWNLOAD_TIMEOUT_VALUE = 30000;
		int Context;
		/**
		 * Attempts still allowed; it is decremented before each re-issue, so a chain stops at 0.
		 */
		int RefCount;
		boolean useUrlencoded;
		byte[] data;
		/**
		 * Declared body length for octet-stream posts; url-encoded bodies use data.length instead.
		 */
		int nDataLength;
		String urlStr;
		postThread(boolean UrlEncoded, String Url, byte[] Data, int DataLength, int context, int refCount)
		{
			useUrlencoded = UrlEncoded;
			urlStr = Url;
			data = Data;
			nDataLength = DataLength;
			Context = context;
			RefCount = refCount;
		}
		/**
		 * Watchdog path for purchase checks. It marks the request as handled before reporting
		 * IAPCheckFail, then disconnects so the request thread's blocked call fails and its catch
		 * blocks, seeing the flag, stay quiet.
		 */
		public void cancelVerify()
		{
        	nErrorFromTimer = 1;
			VelviviaLib.IAPCheckFail(Context);
			_timer.cancel();
			_timer.purge();
            if (connnection != null)
			{
				connnection.disconnect();
			}
		}
		/**
		 * Handles a timeout for both GET and POST. It decides whether to retry or report an error,
		 * while the request thread's own catch blocks stay silent because the flag is 1. A POST,
		 * the request with a body, is retried through TaServer_PostWithRef with that body, a GET
		 * through TaServer_GetWithRef.
		 */
		public void cancelGetOrPost()
		{
        	// Set before any callback or retry, so the exception the request thread gets from the
        	// disconnect below is not handled a second time.
        	nErrorFromTimer = 1;
        	if (Context == -1)
        	{
				// Untracked requests retry or report first, then stop the timer and disconnect the
				// stalled connection.
				if (RefCount!=0)
        		{
        			RefCount--;
        			// GET threads are built with null data, which is how a POST is told apart from
        			// a GET here.
        			if (data != null)
        				TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength,Context,RefCount);
        			else
        				TaServer_GetWithRef(urlStr,Context,RefCount);
        		}
        		else
        			VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);

    			_timer.cancel();
    			_timer.purge();
	            if (connnection != null)
				{
					connnection.disconnect();
				}
        	}
        	else
        	{
	            // For a tracked request, the slot is emptied before the re-issue so the new call's
	            // busy check passes. For example, RefCount 1 stalls, the slot is freed and the
	            // request is re-issued with 0; if that attempt also stalls, ServerError(500) is
	            // reported. A cleared refCountAllowed reports 500 straight away.
	            if (RefCount!=0&&refCountAllowed[Context] == 1)
	    			{
	    				_timer.cancel();
	    				_timer.purge();
						if (conn[Context] != null)
						{
							conn[Context].disconnect();
							conn[Context] = null;
						}

	    				RefCount--;
	    				if (data != null)
	    					TaServer_PostWithRef(useUrlencoded,urlStr,data,nDataLength,Context,RefCount);
	    				else
	    					TaServer_GetWithRef(urlStr,Context,RefCount);
	    			}
	    			else
	    			{
	    				VelviviaLib.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR,Context);
	    				_timer.cancel();
	    				_timer.purge();
						if (conn[Context] != null)
						{
							conn[Context].disconnect();
							conn[Context] = null;
						}
				}            	
        	}
		}
		/**
		 * Watchdog path for DLC downloads: there is no retry, one DlcError is reported, then the
		 * disconnect makes the request thread's blocked call fail.
		 */
		public void cancelDLC()
		{
        	nErrorFromTimer = 1;
			VelviviaLib.DlcError(Context);
			_timer.cancel();
			_timer.purge();
            if (connnection != null)
			{
				connnection.disconnect();
			}
		}
        
    	/**
    	 * Reads until end of stream with an idle watchdog of DOWNLOAD_TIMEOUT_VALUE. For a get or
    	 * post, an exception, including one caused by a watchdog disconnect, is thrown on to the
    	 * request's own catch blocks, so a body cut short is never passed on as the answer; for
    	 * the purchase check, it ends the loop quietly and the bytes collected so far are returned.
    	 * Type selects which cancel method the watchdog calls:
    	 * 0 DLC, 1 verify, 2 get/post.
    	 */
    	protected byte[] readStreamWithTimeOut(InputStream inStream, int Type) throws IOException
        {
    		// The whole body is collected in memory, up to 1024 bytes per read.
    		byte[] buffer = new byte[1024]; // Adjust if you want
    		ByteArrayOutputStream bufferDumpStream = new ByteArrayOutputStream( buffer.length );
    		int bytesRead;
    		// The watchdog starts just before the first read, so the idle time covers the wait for
    		// the first bytes too.
    		ResettableTimer timer = new ResettableTimer(this,Type);
			timer.start(DOWNLOAD_TIMEOUT_VALUE);
    		try
    		{
    			while ((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1)
    			{
    				bufferDumpStream.write(buffer, 0, bytesRead);
    				timer.restartTimer();
    			}
    		}
    		catch(Exception e)
    		{
    			if (Type == 2)
    			{
    				// Stopped before rethrowing so the watchdog can't fire later and retry a
    				// request that the catch blocks are already retrying or reporting.
    				timer.finishedTask();
    				throw e;
    			}
    		}
    		// Asks the polling thread to stop; it notices at its next poll.
    		timer.finishedTask();
    		return bufferDumpStream.toByteArray();
        }

		/**
		 * Idle watchdog: a background thread adds up elapsed time, restartTimer sets it back to
		 * zero, and once it passes the timeout, cancel() runs the postThread cancel method for the
		 * type. Each instance serves one read, and start runs the thread only once because a Java
		 * Thread can't be restarted.
		 */
		class ResettableTimer
		{
			private ResettableTimerThread runThread;
			public postThread task;
			public int type;
			ResettableTimer(postThread T,int Type)
			{
				task = T;
				type = Type;
				runThread = new ResettableTimerThread();
				runThread.setParent(this);
				runThread.resetTimer();
			}
			/**
			 * Ends the polling loop at its next pass; it does not wait for the thread to exit.
			 */
			public void finishedTask()
			{
				runThread.finishedTask();
			}
			public void start(int Timeout)
			{
				// Only the first call starts the thread; later calls do nothing.
				if (!runThread.isAlive())
				{
					runThread.resetTimer();
					runThread.timeout = Timeout;
					runThread.start();
				}						
			}
			public void restartTimer()
			{
				runThread.resetTimer();
			}
			/**
			 * Called from the polling thread once the timeout passes. It stops the polling loop,
			 * then runs the cancel method for type, and swallows any exception from it, including
			 * one from a retry it starts.
			 */
			public void cancel()
			{
				if (runThread.isAlive())
				{
					runThread.resetTimer();
					runThread.finishedTask();
				}	
		    	try
		    	{
		    		switch(type)
			    	{
						case 0:
						task.cancelDLC();
						break;
						case 1:
						task.cancelVerify();
						break;
						case 2:
						task.cancelGetOrPost();
						break;	
			    	}
		    	}
				catch(Exception e)
				{
				}
				finally
				{
				}
			}
			
			class ResettableTimerThread extends Thread
			{
				/**
				 * Cleared by finishedTask or by a timeout, and read under timerLock.
				 */
				private boolean running = true;
				/**
				 * Guards timer and running between the polling thread and the request thread that
				 * resets or finishes it.
				 */
				private ReentrantLock timerLock =  new ReentrantLock();
				/**
				 * Idle milliseconds since the last reset.
				 */
				private int timer;
				private int timeout;
				private ResettableTimer resettableTimer;
				/**
				 * Links back to the owning ResettableTimer, whose cancel() is called on timeout.
				 */
				public void setParent(ResettableTimer timer)
				{
					resettableTimer = timer;
				}
				public void finishedTask()
				{
					timerLock.lock();
					running = false;
					timerLock.unlock();
				}
				/**
				 * Called after each chunk, so only gaps between chunks count toward the timeout.
				 */
				public void resetTimer()
				{
					timerLock.lock();
					timer = 0;
					timerLock.unlock();
				}
				
				// Polls every 33 ms and cancels the task once the idle time exceeds the timeout
				@Override
				public void run() 
				{
					super.run();
					long now;
					// Elapsed wall time is added on each pass. With a timeout of 30000 and a pass
					// about every 33 ms, roughly 910 passes without a reset go by before timer
					// exceeds 30000.
					long lastTime = System.currentTimeMillis();
					timer = 0;
					boolean timedOut = false;
					// A copy is kept so the loop condition can be read outside the lock.
					boolean keepRunning = running;
					while(keepRunning)
					{
						try
						{
							timerLock.lock();
							now = System.currentTimeMillis();
							timer += (now - lastTime);
							lastTime = now;
							if (timer > timeout)
							{
								timedOut = true;
								running = false;
							}
							keepRunning = running;
							timerLock.unlock();
							// Fires once: running was cleared above, so the loop ends after this
							// pass.
							if (timedOut)
							{
								// Logs the URL, the idle time and the timeout to the Android error
								// log before cancelling.
								Log.e("trueskate","Cancelling tasks from resettable timer - " + task.urlStr + " - "+ timer + " : " + timeout);
								resettableTimer.cancel();
							}
							// The polling interval: a reset or finish is noticed within about 33
							// ms.
							sleep(33);
						}
						catch(Exception e)
						{
							// An interrupted sleep or any other exception ends the loop without
							// another check.
							keepRunning = false;
						}
					}
					
				}	
			}		
			
		}

		/**
		 * One-shot TimerTask for a single blocking step. It runs on the Timer's own thread only if
		 * the step overruns CONNECTION_TIMEOUT_VALUE, and it calls the cancel method for its type,
		 * using the same codes as ResettableTimer.
		 */
		class Timeout extends TimerTask
	    {
	    	private postThread _task;
	    	private int type;
	    	public Timeout(postThread T,int Type)
	    	{
	    		_task = T;
	    		type = Type;
	    	}
	    	public void run()
	    	{
	    		try
		    	{
		    		switch(type)
			    	{
						case 0:
						_task.cancelDLC();
						break;
						case 1:
						_task.cancelVerify();
						break;
						case 2:
						_task.cancelGetOrPost();
						break;	
			    	}
		    	}
				catch(NullPointerException nullE)
				{
				}
				finally
				{
				}
			}		    	
	    }
	}
	/**
	 * Posts dataPack as a form-encoded body on a new thread and expects a JSON object with integer
	 * fields platform, gameId, verified and error, which go to IAPCheckSuccess with the constant
	 * 1. A bad URL, a non-200 status, an I/O or parse error, or a watchdog timeout through
	 * cancelVerify ends in IAPCheckFail, and nErrorFromTimer keeps a timeout and this thread's
	 * catch from both reporting. No retries: RefCount is 0.
	 */
	public void TaServer_VerifyIAP(String Url, byte[] dataPack,int Context)
	{
		postThread thread = new postThread(true,Url, dataPack, 0, Context,0)
		{
			public void run()
			{
		        URL url = null;
		        
		        try {
		            url = new URL(urlStr);
		        } catch (MalformedURLException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
					
		            return;
		        }


		        try 
		        {
		        	nErrorFromTimer = 0;
		            connnection = (HttpURLConnection)url.openConnection();
		            connnection.setDoOutput(true);
		            connnection.setUseCaches(false);
		            connnection.setRequestMethod("POST");

		        	connnection.setFixedLengthStreamingMode(data.length);
		            connnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		            connnection.setRequestProperty("User-Agent",  UserAgentStr);

		            OutputStream os = null;
		            _timer = new Timer();
		            // Type 1 sends a stall to cancelVerify, which reports IAPCheckFail and
		            // disconnects.
		            _timer.schedule(new Timeout(this,1), CONNECTION_TIMEOUT_VALUE);
		            os = connnection.getOutputStream();
		            _timer.cancel();
		            _timer.purge();
		            os.write(data);
		            os.flush();
		            os.close();
		            _timer = new Timer();
		            _timer.schedule(new Timeout(this,1), CONNECTION_TIMEOUT_VALUE);        
		            int responseCode = connnection.getResponseCode();
		            _timer.cancel();
		            _timer.purge();
		            
	            	if (responseCode == HttpURLConnection.HTTP_OK)
	            	{
		    			_timer = new Timer();
			            _timer.schedule(new Timeout(this,1), CONNECTION_TIMEOUT_VALUE);
	    				InputStream in = connnection.getInputStream();
	    				_timer.cancel();
	    				_timer.purge();
	    				BufferedInputStream bis = new BufferedInputStream(in);		                
	    				// Type 1 swallows read errors and returns what arrived, so a body cut
	    				// short usually fails to parse below. If a watchdog caused the cut, the
	    				// flag is 1 and the JSONException catch stays silent.
	    				byte[] buffer = readStreamWithTimeOut(bis,1);
						bis.close();        
						String str = new String(buffer,"UTF-8");
						JSONObject mainObject = new JSONObject(str);	

						// getInt throws JSONException when a key is missing or can't be read as an
						// int, and that case reports IAPCheckFail.
						VelviviaLib.IAPCheckSuccess(mainObject.getInt("platform"),mainObject.getInt("gameId"),mainObject.getInt("verified"),1,mainObject.getInt("error"),Context);
	            	}
	            	else
	            	{
	            		if (nErrorFromTimer == 0)
	            			VelviviaLib.IAPCheckFail(Context);
	            	}	            	
	            	
		        } 
		        catch (MalformedURLException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
					
		        } 
		        catch (IOException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
				
		        }
		        catch (NullPointerException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
					
		        } 
		        catch (IllegalStateException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
					
		        } 
		        catch (NoSuchElementException e1) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
					
		        }
		        catch (JSONException e) 
		        {
		        	if (nErrorFromTimer == 0)
		        		VelviviaLib.IAPCheckFail(Context);
		        }
		        finally 
		        {
		            if (connnection != null)
		            {
		                connnection.disconnect();
		            }
		        }
			}
		};
		thread.start();
	}
}
