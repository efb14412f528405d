/*
 * Runs the long-poll request loop for one LongPoll. Each pass sends a request with the current
 * server, key and ts and lets the server hold it up to 25 seconds. The response then either goes
 * to parseUpdates with ts advanced, triggers a new server request, or ends polling. Network
 * errors, a -1 response code and redirects to another host are retried after a delay. A malformed
 * URL, an unknown failure code or any unexpected error set the LongPoll state to Stopped and end
 * the loop.
 */
package com.elvaza.kate;

import android.util.Log;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PollThread extends Thread {
    final LongPoll longPoll;
    /**
     * Set from another thread by LongPoll. volatile makes the checks after each blocking step see
     * the new value.
     */
    volatile boolean shouldStop = false;

    public PollThread(LongPoll longPoll) {
        super("Kate.LongPollThread");
        this.longPoll = longPoll;
    }

    @Override
    public void run() {
        // Only the first redirect during this thread's life is reported; later ones are only
        // logged.
        boolean notRedirected = true;
        while (true)
        {         		
            try {
                if (shouldStop)
                    return;
                String url_str = null;
                String stringResponse =  null; 
                HttpURLConnection urlConnection = null;
                try{                
                    // With wait=25, the 30-second connect and read timeouts leave the server time
                    // to hold the request open without the read timing out.
                    url_str = "https://"+ longPoll.server+"?act=a_check&key="+ longPoll.key +"&ts="+ longPoll.ts +"&wait=25&mode=2&version=10";

                    URL url= new URL(url_str);
                    urlConnection = ProxyManager.getConnection(url);        	
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    UserAgent.set(urlConnection);         	

                    int code = urlConnection.getResponseCode();
                    if (shouldStop)
                        return;
                    Log.i("Kate.LongPoll", "code=" + code);
                    // getResponseCode returns -1 when the response is not valid HTTP. The thread
                    // waits 30 seconds and retries with the same ts.
                    if (code==-1){
                        //Неизвестный код - надо обработать, как ошибку
                        Thread.sleep(30000);
                        continue;
                    }

                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(),8192); 
                    if (shouldStop)
                        return;            	

                    if ((ProxyManager.getEnabled() && ProxyManager.getProxyType()!=1) || url.getHost().equals(urlConnection.getURL().getHost())){            		
                        //Still on the same host, OK
                        //или через прокси этого типа проверить не можем
                        stringResponse = Utils.convertStreamToString(inputStream);
                        urlConnection.disconnect();                
                        if (KApplication.is_dev)
                            Log.i("Kate.LongPoll", "response="+stringResponse);

                        JSONObject response = new JSONObject(stringResponse);
                        final int failed = response.optInt("failed");
                        if (failed != 0)        	    		
                            Log.i("Kate.LongPoll", "error="+stringResponse);

                        switch(failed)
                        {
                        case 0:
                            //success
                            longPoll.ts = response.getLong("ts");
                            longPoll.parseUpdates(response);            		
                            break;
                        case 2:
                            //key expired
                            Thread.sleep(3000);
                            longPoll.requestServer();
                            return;            		
                        default:
                            //error
                            longPoll.state = LongPoll.PollState.Stopped;    
                            return;
                        }

                    }
                    else{            	
                        //Redirected to wrong domain.
                        Log.i("Kate.LongPoll", "Redirected to "+urlConnection.getURL().getHost());
                        if (notRedirected){
                            Exception ex =  new Exception(urlConnection.getURL().getHost());
                            Helper.reportError(ex);
                            notRedirected = false;
                        }
                        inputStream.close();
                        urlConnection.disconnect();
                        Thread.sleep(30000);
                    }
                }  
                catch (MalformedURLException e) {
                    Helper.reportError(e, url_str);
                    e.printStackTrace();
                    longPoll.state = LongPoll.PollState.Stopped;    
                    break;
                } 
                catch (InterruptedException e) {
                    // An interrupt from stopPollThread lands here. shouldStop was set first, so
                    // the loop returns at its top check.
                    Log.i("Kate.LongPoll", "PollThread interrupted");
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    // An interrupt during this sleep escapes the inner catches and reaches the
                    // outer catch, after which the loop goes on to its shouldStop check.
                    Thread.sleep(30000);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Helper.reportError(e,stringResponse);  
                    //Try again later
                    Thread.sleep(90000);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e,stringResponse);
                    longPoll.state = LongPoll.PollState.Stopped;    
                    break;
                } 
                finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
            catch(InterruptedException ex){
                Log.i("Kate.LongPoll", "PollThread interrupted");                
            }

        }
    }


}
