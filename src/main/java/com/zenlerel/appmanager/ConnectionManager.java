/*
 * Runs one HTTPS request per createGetConnection call on AsyncTask's thread pool and hands the
 * parsed JSON object or a ServiceException to the listener on the UI thread. The background step
 * leaves its outcome in the task's response and error fields, and onPostExecute passes both on.
 * The listener field is shared by the instance, so a second call replaces the listener of a
 * request still running, and cancellation clears it.
 */
package com.zenlerel.appmanager;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager{


    public interface onConnectionCompleteListener{
        public void onConnectionComplete(JSONObject jsonObject, ServiceException error);
    }

    private DoServiceRequestAsync serviceAsyncOperation;
    private onConnectionCompleteListener connectionCompleteListner;

    public void createGetConnection(HashMap<String, String> headers, String url, onConnectionCompleteListener connectionCompleteListener){

        connectionCompleteListner = connectionCompleteListener;
        serviceAsyncOperation = new DoServiceRequestAsync();
        // The URL and method reach doInBackground as params[0] and params[1].
        serviceAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "GET");
    }

    private class DoServiceRequestAsync extends AsyncTask<String, Integer, Void> {

        JSONObject response;
        ServiceException error;

        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected Void doInBackground(String... params) {

            try {

                URL requestURL = new URL(params[0]);
                // The URL must use https, because the connection is cast to HttpsURLConnection.
                HttpsURLConnection urlConnection = (HttpsURLConnection) requestURL.openConnection();

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("ACCEPT","application/json");
                urlConnection.setRequestMethod(params[1]);
                urlConnection.connect();

                int serverResponseCode = urlConnection.getResponseCode();
                String serverResponseMessage=urlConnection.getResponseMessage();
                // Codes below 200 or above 300 become an error carrying the server's message and
                // code; 204 leaves both response and error null; every other code has its body
                // read.
                if (serverResponseCode < 200 || serverResponseCode > 300) {
                    error = new ServiceException(serverResponseMessage, serverResponseCode);
                }else if (serverResponseCode == 204){
                    //We got no data
                }else {
                    BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder stringBuilderResponse = new StringBuilder();
                    String inputLine;
                    // Lines are joined without separators, which still parses for JSON bodies.
                    while ((inputLine = in.readLine()) != null)
                        stringBuilderResponse.append(inputLine);

                    try {
                        // The body must be a JSON object; a top-level array fails here and becomes
                        // a ServiceException with code -1001.
                        response = new JSONObject(stringBuilderResponse.toString());
                    } catch (JSONException e) {
                        error = new ServiceException(e.getMessage(), -1001);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
                // Timeouts get a readable message; other I/O failures keep the exception text.
                if (e.getMessage() != null && e.getMessage().contains("timed out")){
                    error = new ServiceException("Connection timed out. Please check your internet connection.", -1001);
                }else
                    error = new ServiceException(e.getMessage(), -1001);
            }

            return null;
        }

        /** The system calls this to perform work in the UI thread and delivers the result from doInBackground() */
        protected void onPostExecute(Void args) {

            if (connectionCompleteListner != null)
                connectionCompleteListner.onConnectionComplete(response, error);

            super.onPostExecute(args);
        }

        @Override
        protected void onCancelled() {

            // Cleared so a cancelled request never reports back.
            connectionCompleteListner = null;

            super.onCancelled();
        }
    }
}
