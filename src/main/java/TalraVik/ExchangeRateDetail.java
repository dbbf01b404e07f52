package TalraVik;

/**
 * An aggregate that carries an ExchangeRate among its parts.
 */
class ExchangeRateDetail extends XmlSection {
	private final ValueField exchangeRate = new ValueField("ExchangeRate");

	ExchangeRateDetail(String name) {
		super(name);
		parts.add(exchangeRate);
	}

	void setExchangeRate(String value) {
		exchangeRate.setText(value);
	}
}
