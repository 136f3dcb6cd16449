package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the host framework's tender in a currency, as a DCC payment returns it. The
 * name and cashback it is made with are not read here.
 */
public class EPSTender {

	private BigDecimal value;
	private String currency;

	public EPSTender(String argName, BigDecimal argValue, String argCurrency, BigDecimal argCashback) {
		value = argValue;
		currency = argCurrency;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal argValue) {
		value = argValue;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String argCurrency) {
		currency = argCurrency;
	}

	public String toString() {
		return value + " " + currency;
	}
}
