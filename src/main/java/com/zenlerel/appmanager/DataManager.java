/*
 * Fetches the promoted-app list: without internet it reports a ServiceException at once, otherwise
 * it requests the apps_uri resource through ConnectionManager and builds CrossApp entries from the
 * entries array in the callback. Entries with no tags are kept; tagged ones are kept only if one
 * tag equals the app_tag string. The listener gets either a list or an error, never both.
 */
package com.zenlerel.appmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    public static final String kEntries = "entries";

    public static void getMoreApps(final Context context, final OnGetMoreAppsCompleteListener listener){

        if (!Utils.checkInternet(context)){

            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_internet), -1009);
            listener.OnGetMoreAppsComplete(null, error);
        }else{
            ConnectionManager connManager = new ConnectionManager();
            connManager.createGetConnection(null, context.getResources().getString(R.string.apps_uri), new ConnectionManager.onConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject jsonObject, ServiceException error) {

                    // A 204 reply arrives with both values null, so the listener then gets null
                    // for both.
                    if (error != null || jsonObject == null){
                        listener.OnGetMoreAppsComplete(null, error);
                    }else{
                        ArrayList<CrossApp> crossApps = new ArrayList<>();
                        try {
                            JSONArray jArray;
                            if (jsonObject.has(kEntries)){
                                jArray = jsonObject.getJSONArray(kEntries);
                            }else{
                                // A missing entries key is treated as an empty array, so the
                                // listener gets an empty list.
                                jArray = new JSONArray();
                            }
                            for (int i = 0; i < jArray.length(); i++) {

                                JSONObject jobj = jArray.getJSONObject(i);
                                CrossApp app = new CrossApp(jobj);
                                if (app.tags != null){
                                    // Splits on commas and trims spaces around them, so "a , b,c"
                                    // gives a, b and c; matching is exact and case-sensitive.
                                    List<String> items = Arrays.asList(app.tags.split("\\s*,\\s*"));
                                    if (items.indexOf(context.getResources().getString(R.string.app_tag)) != -1)
                                        crossApps.add(app);
                                }else{
                                    crossApps.add(app);
                                }
                            }
                            listener.OnGetMoreAppsComplete(crossApps, null);

                        } catch (JSONException e) {
                            // A malformed entry aborts the whole list, and no partial result is
                            // delivered.
                            listener.OnGetMoreAppsComplete(null, new ServiceException(e.getLocalizedMessage(), -1008));
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public interface OnGetMoreAppsCompleteListener{
        public void OnGetMoreAppsComplete(ArrayList<CrossApp> apps, ServiceException error);
    }
}
