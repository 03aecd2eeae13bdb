/*
 * Wraps an AppDetails as a search suggestion whose shown text is the app name. Parcelling nests
 * the AppDetails parcel, and the Parcel constructor reads it back with AppDetails' class loader so
 * its CREATOR can be found.
 */
package com.zenlerel.appmanager;

import android.os.Parcel;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {

    private AppDetails mApp;

    public AppSuggestion(AppDetails suggestion) {
        this.mApp = suggestion;
    }

    public AppSuggestion(Parcel source) {
        this.mApp = source.readParcelable(AppDetails.class.getClassLoader());
    }

    @Override
    public String getBody() {
        return mApp.appName;
    }

    public AppDetails getAppDetails(){
        return mApp;
    }

    public static final Creator<AppSuggestion> CREATOR = new Creator<AppSuggestion>() {
        @Override
        public AppSuggestion createFromParcel(Parcel in) {
            return new AppSuggestion(in);
        }

        @Override
        public AppSuggestion[] newArray(int size) {
            return new AppSuggestion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Passes the flags on so the nested AppDetails is written with the same context.
        parcel.writeParcelable(mApp, i); }

}
