package TalraVik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvomex.quickbooks.RSBException;

/**
 * The base attributes of a query: Table, SelectColumns ("*" for all), limit and offset ("" when
 * not given) and INSERTSELECT (the SELECT of an INSERT ... SELECT).
 */
public class AttributeSource extends QueryItemBase {
	public List<String> listAttrs() {
		return new ArrayList<String>(Arrays.asList("Table", "SelectColumns", "limit", "offset", "INSERTSELECT"));
	}

	public String getAttr(String name, QueryContext context) throws RSBException {
		SelectStatement query = context.query;
		if (name.equalsIgnoreCase("Table")) {
			try {
				return context.getTable(true).getAttr("tablename");
			} catch (Exception e) {
				throw new RSBException("500", e.getMessage());
			}
		} else if (name.equalsIgnoreCase("SelectColumns")) {
			return query == null ? "*" : query.getSelectColumns();
		} else if (name.equalsIgnoreCase("limit")) {
			return query == null || query.limit < 0 ? "" : "" + query.limit;
		} else if (name.equalsIgnoreCase("offset")) {
			return query == null || query.offset < 0 ? "" : "" + query.offset;
		} else if (name.equalsIgnoreCase("INSERTSELECT")) {
			return context.insertSelect == null ? "" : context.insertSelect;
		}
		return null;
	}
}
