/*
 * Receives the scan outcome: the decoded text, or notice that the user cancelled.
 */
package com.valrilio.zbarwrap;

public interface ZBarWrapperI {
	void barcodeRead(String sBarCode);
	void barcodeCanceled();
}
