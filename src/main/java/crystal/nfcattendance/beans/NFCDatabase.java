/*
 * Declares the NFC.db dataset with the Company and NFCUser table classes and returns a
 * DataSetHelper created for it.
 */
package crystal.nfcattendance.beans;

import android.content.Context;

import crystal.util.sqlite.DataSetHelper;
import crystal.util.sqlite.annotations.DataSet;

@DataSet(name = "NFC.db", version = 1)
public class NFCDatabase {

	public static final Class<?>[] TABLES = new Class<?>[] { Company.class,
			NFCUser.class };

	public static DataSetHelper<NFCDatabase> getHelper(Context context) {
		return DataSetHelper.createDataSet(context, NFCDatabase.class);
	}
}
