package valrorel.eft.ocius_sentinel;

import java.math.BigDecimal;

/**
 * Holder for extra values returned with a Sentinel result. Every field is null or zero until its
 * setter runs, and no setter checks its value.
 */
public class ExtraResult {

	private int result;
	private String mid;
	private String telephoneNumber;
	private String terminateLoop;
	/**
	 * Both DCC amounts start at zero rather than null, so callers can add them without a null
	 * check unless a setter has passed null.
	 */
	private BigDecimal dccCashback = new BigDecimal(0); 
	private BigDecimal dccGratuity = new BigDecimal(0); 
	private String avsPostCode;
	private String avsHouseNumber;
	private String avsCSC;
	
	
	/**
	 * @return Returns the value of result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @param argResult Set the value of result
	 */
	public void setResult(final int argResult) {
		result = argResult;
	}

	/**
	 * @return Returns the value of mid
	 */
	public String getMid() {
		return mid;
	}

	/**
	 * @param argMid Set the value of mid
	 */
	public void setMid(final String argMid) {
		mid = argMid;
	}

	/**
	 * @return Returns the value of telephoneNumber
	 */
	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	/**
	 * @param argTelephoneNumber Set the value of telephoneNumber
	 */
	public void setTelephoneNumber(final String argTelephoneNumber) {
		telephoneNumber = argTelephoneNumber;
	}

	/**
	 * @return Returns the value of terminateLoop
	 */
	public String getTerminateLoop() {
		return terminateLoop;
	}

	/**
	 * @param argTerminateLoop Set the value of terminateLoop
	 */
	public void setTerminateLoop(String argTerminateLoop) {
		terminateLoop = argTerminateLoop;
	}

	public BigDecimal getDccCashback() {
		return dccCashback;
	}

	/**
	 * Accepts null, which replaces the zero default.
	 */
	public void setDccCashback(BigDecimal argDccCashback) {
		dccCashback = argDccCashback;
	}

	public BigDecimal getDccGratuity() {
		return dccGratuity;
	}

	public void setDccGratuity(BigDecimal argDccGratuity) {
		dccGratuity = argDccGratuity;
	}

	public String getAvsPostCode() {
		return avsPostCode;
	}

	public void setAvsPostCode(String avsPostCode) {
		this.avsPostCode = avsPostCode;
	}

	public String getAvsHouseNumber() {
		return avsHouseNumber;
	}

	public void setAvsHouseNumber(String avsHouseNumber) {
		this.avsHouseNumber = avsHouseNumber;
	}

	public String getAvsCSC() {
		return avsCSC;
	}

	public void setAvsCSC(String avsCSC) {
		this.avsCSC = avsCSC;
	}
}
