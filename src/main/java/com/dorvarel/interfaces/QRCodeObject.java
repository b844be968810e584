/*
 * Contract for objects exposing a QR code URL and type-dependent content.
 */
package com.dorvarel.interfaces;

public interface QRCodeObject {

	public String getQrcodeUrl(); 
	public String getQRCodeContent(String type);

}
