package com.zenlerel.appmanager;

/**
 * Callback that hands a status text back to whoever registered it.
 */
public interface IDataStatus {

    // Callback that receives a status message
    public void onStatusListner(String output);
}
