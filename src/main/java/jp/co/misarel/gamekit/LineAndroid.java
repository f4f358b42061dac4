/*
 * Opens a URI with ACTION_VIEW only when a fixed app package is installed, and returns whether it
 * did. appInstalled checks this by asking the PackageManager for that package's info and treating
 * NameNotFoundException as absent.
 */
package jp.co.misarel.gamekit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

public class LineAndroid {
	private final static String mLinePackage = "jp.naver.line.android";
	
	public static boolean _LinePostAndroid(Context activity,String senddata)
	{
		// When the package is missing, nothing is started and the result is false.
		if(appInstalled(activity,mLinePackage))
		{
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_VIEW);
			// senddata must be a URI string, since it is parsed into the intent's data.
			intent.setData(Uri.parse(senddata));
			activity.startActivity(intent);
			return true;
			
		}
		return false;
	}
	
	private static boolean appInstalled(Context ctx, String pname)
	{
	  PackageManager pm = ctx.getPackageManager();
	  try
	  {
	    pm.getPackageInfo(pname,PackageManager.GET_ACTIVITIES);
	  }
	  catch (NameNotFoundException e)
	  {
	    return false;
	  }
	  return true;
	}
}
