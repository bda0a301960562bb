/*
 * Packs the app's whole data directory into a timestamped zip and can open a mail composer with
 * that zip attached.
 */
package crystal.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import crystal.SendUtil;
import crystal.util.FileTypeHelper;
import crystal.util.ZipUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

	public static final SimpleDateFormat GENERATOR =new SimpleDateFormat("dd_MM_yyy hh_mm a");
	
	/**
	 * When mail is null the zip is still written and the method stops there; a zip failure is
	 * logged and toasted and no mail is composed.
	 */
	public static void copyLogsAndSendMail(Context context,String subject,String title,String mail){
		File InputFolder=context.getFilesDir().getParentFile();
		File OutputFile=FileTypeHelper.getFileInRoot(context, "Dump_"+GENERATOR.format(new Date())+".zip");
		Intent intent;
		try {
			ZipUtil.zip(InputFolder, OutputFile);
			if(mail==null)
				return;
		} catch (Exception e) {
			Log.e("CopyLog", "Error", e);
			Toast.makeText(context,"Unable to create Zip", Toast.LENGTH_SHORT).show();
			return;
		}
		intent=SendUtil.composeMail(title, new String[]{mail},new File[]{OutputFile}, subject);
		// Needed because context may be an Application or Service rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
}
