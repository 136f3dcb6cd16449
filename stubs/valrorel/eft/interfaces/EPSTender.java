package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the host framework's tender in a currency, as a DCC payment returns it.
 */
public class EPSTender {

	private String name;
	private BigDecimal value;
	private String currency;
	private BigDecimal cashback;

	public EPSTender(String argName, BigDecimal argValue, String argCurrency, BigDecimal argCashback) {
		name = argName;
		value = argValue;
		currency = argCurrency;
		cashback = argCashback;
	}

	public String getName() {
		return name;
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

	public BigDecimal getCashback() {
		return cashback;
	}

	public String toString() {
		return value + " " + currency;
	}
}
