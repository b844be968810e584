package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * CRM side of a record; keys as the CRM names them.
 */
public class RecordCrm extends Data {

	private String Remarks;
	private String Status;
	private String Total_Spending;
	private double Eligible_Amount;

	public String getRemarks() {
		return Remarks;
	}

	public String getStatus() {
		return Status;
	}

	public String getTotal_Spending() {
		return Total_Spending;
	}

	public double getEligible_Amount() {
		return Eligible_Amount;
	}
}
