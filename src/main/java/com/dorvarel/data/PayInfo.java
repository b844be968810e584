package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * Card payment result of a cake order.
 */
public class PayInfo extends Data {

	private String vpc_TransactionNo;

	public String getVpc_TransactionNo() {
		return vpc_TransactionNo;
	}
}
