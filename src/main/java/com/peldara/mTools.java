/*
 * Works out which app store installed the app from its installer package name, builds a store link
 * for it, and uses that link to open the store page or offer a rating prompt. getAppStoreID
 * classifies the installer, the three-argument getMarketURI turns that into a URI string, and the
 * shorter overloads fill in the current package name. openRateApp and showRateDialog sit on top of
 * getMarketURI.
 */
package com.peldara;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class mTools {
	public static final int APPSTORE_NONE = 0; 
	public static final int APPSTORE_GOOGLE = 1; 
	public static final int APPSTORE_AMAZON = 2;
	private Context mContext;
	/**
	 * Holds the last button choice of showRateDialog: DLG_RETURN_YES, DLG_RETURN_NO, or -1 for
	 * "Remind me later".
	 */
	private int retval;
	public static final int DLG_RETURN_NO   = 0;
	public static final int DLG_RETURN_YES  = 1;
	public static final int DLG_RETURN_RATE = 2;
	
	public mTools(Context cntx) {
		mContext = cntx;
    }

    
    public String getMarketURI() {
    	return getMarketURI("", mContext.getPackageName());
    }
    
    public String getMarketURI(String devName) {
    	return getMarketURI(devName, mContext.getPackageName());
    }	
    
    public int getAppStoreID() {
    	int storeId = APPSTORE_NONE;
    	
        final PackageManager packageManager = mContext.getPackageManager();
        String installerName = packageManager.getInstallerPackageName(mContext.getPackageName());
        // A null installer name is treated as empty and gives APPSTORE_NONE; names starting with
        // com.android or com.google count as Google, com.amazon as Amazon, anything else as none.
        if (installerName == null) installerName = "";
        if (installerName.length() != 0) {
        	if (installerName.startsWith("com.android") || installerName.startsWith("com.google")) storeId = APPSTORE_GOOGLE; 
        	else if (installerName.startsWith("com.amazon") || installerName.startsWith("com.amazon.venezia")) storeId = APPSTORE_AMAZON;
        }

        return storeId;
    }    
    
    public String getMarketURI(String devName, String packageName) {
    	String returnURL = "";
    	
    	switch (getAppStoreID()) {
    		case APPSTORE_NONE:
    			break;
    		case APPSTORE_GOOGLE:
    			returnURL = "market://details?id="+packageName;
    			Uri marketUri = Uri.parse(returnURL);
    			Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
    			final PackageManager packageManager = mContext.getPackageManager();
    			boolean isMarketAvailable = (marketIntent.resolveActivity(packageManager) != null); 
    			if (!isMarketAvailable) { //try http link and opens in browser
    				returnURL = "https://play.google.com/store/apps/details?id="+packageName;
    				break;
    			}
    			if (devName.length()>0) {
    				returnURL = "https://play.google.com/store/search?q="+"pub:"+"\""+devName+"\"";
    			}
    			break;
    		case APPSTORE_AMAZON:
    	    	returnURL = "amzn://apps/android?p="+packageName;
    	    	if (devName.length()>0) returnURL+= "&showAll=1";
    			break;
    	}
    	return returnURL;
    }
    
    
     public void openRateApp() {
        String url = getMarketURI("");
         // An empty URL, as for APPSTORE_NONE, opens nothing.
         if (url.length()>0) mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
     }  

 	/**
 	 * Builds a non-cancelable three-button dialog titled with app_name; each button dismisses it
 	 * and records its choice in retval, and the Rate button also opens the store via openRateApp.
 	 */
 	public int showRateDialog() {
 		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
 		String APP_TITLE = mContext.getResources().getString(R.string.app_name);
		alert.setTitle("Rate "+APP_TITLE);
		alert.setMessage("If you enjoy using "+APP_TITLE+", please take a moment to rate it. Thanks for your support!");
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		alert.setPositiveButton("Rate " + APP_TITLE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				retval = DLG_RETURN_YES;
				openRateApp();
			}
		});
		alert.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				retval = -1;
			}
		});
		alert.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				retval = DLG_RETURN_NO;
			}
		});
		alert.show();
		return retval;
 	}
}
