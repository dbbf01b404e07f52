package TalraVik;

import quickbookscore.AddressBuilder;

/**
 * One ship-to address of a customer (ShipToAddress): a name, an address and whether it is the
 * default one.
 */
public class ShipToAddress extends AddressBuilder {
	public ShipToAddress() {
		super("Name", "Addr1", "Addr2", "Addr3", "Addr4", "Addr5", "City", "State", "PostalCode", "Country", "Note",
				"DefaultShipTo");
	}

	public void parse(String aggregateXml) {
		load(aggregateXml);
	}

	public String toAggregate() {
		return toXml();
	}

	/**
	 * "Name=Value" sets a field and returns ""; "Name" returns it.
	 */
	public String field(String setting) {
		int eq = setting.indexOf('=');
		if (eq >= 0) {
			values.put(setting.substring(0, eq).trim(), setting.substring(eq + 1));
			return "";
		}
		String value = values.get(setting.trim());
		return value == null ? "" : value;
	}

	public void setAddr1(String value) {
		setLine1(value);
	}

	public void setAddr2(String value) {
		setLine2(value);
	}

	public void setAddr3(String value) {
		setLine3(value);
	}

	public void setAddr4(String value) {
		setLine4(value);
	}

	public void setAddr5(String value) {
		setLine5(value);
	}
}
