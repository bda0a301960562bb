/*
 * Maps a company to the Company table, keyed by a companyId that is not auto-incremented, and to
 * the CompanyId and CompanyName JSON keys.
 */
package crystal.nfcattendance.beans;

import com.google.gson.annotations.SerializedName;

import crystal.util.sqlite.annotations.Table;
import crystal.webservice.service.annotation.FieldName;
import crystal.webservice.service.annotation.IsID;

@Table(name = "Company", autoIncrementID = false, dataSet = NFCDatabase.class, version = 1)
public class Company {

	@FieldName("companyId")
	@SerializedName("CompanyId")
	@IsID
	private int companyId;

	@FieldName("companyName")
	@SerializedName("CompanyName")
	private String companyName;

	public Company() {

	}

	public int getCompanyId() {
		return companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * ArrayAdapter shows items by their toString, so this is the name displayed in the spinner.
	 */
	@Override
    public String toString() {
	    return companyName;
    }
}
