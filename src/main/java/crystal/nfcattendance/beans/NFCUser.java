/*
 * Row and JSON shape of an employee. Gson fills employeeCode, employeeName and hasImage from the
 * server's names. The FieldName annotations give the local column names, with _id as the
 * auto-increment key of table NFCUser in NFCDatabase. getPhoto maps an employee to the file that
 * holds their photo.
 */
package crystal.nfcattendance.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import crystal.util.sqlite.annotations.Table;
import crystal.webservice.service.annotation.FieldName;
import crystal.webservice.service.annotation.IsID;

import java.io.File;

/**
 * An employee from the server's live employee list, stored locally under its own _id. The
 * server sends EmployeeCode, EmployeeName and HasImage but no local id.
 */
@Table(name = "NFCUser", autoIncrementID = true, dataSet = NFCDatabase.class, version = 1)
public class NFCUser {

	/**
	 * Folder under getFilesDir that holds one photo file per employee code.
	 */
	public static final String PHOTO_FOLDER = "Photos";

	/**
	 * -1 until the row is stored.
	 */
	@FieldName("_id")
	@IsID
	private int id = -1;

	@FieldName("employeeCode")
	@SerializedName("EmployeeCode")
	private String employeeCode;

	@FieldName("employeeName")
	@SerializedName("EmployeeName")
	private String employeeName;

	@FieldName("hasImage")
	@SerializedName("HasImage")
	private boolean hasImage;

	/**
	 * TableHelper.getList creates each row object through this constructor.
	 */
	public NFCUser() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public boolean isHasImage() {
		return hasImage;
	}

	/**
	 * Where the employee's photo is kept: Photos/<employee code>.jpg in the app's files folder,
	 * which is created here. The file exists only once the photo is downloaded.
	 */
	public File getPhoto(Context context) {
		File folder = new File(context.getFilesDir(), PHOTO_FOLDER);
		// Harmless when the folder already exists.
		folder.mkdirs();
		return new File(folder, employeeCode + ".jpg");
	}
}
