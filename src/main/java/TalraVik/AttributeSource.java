package TalraVik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvomex.quickbooks.RSBException;

/**
 * The base attributes of a query: Table, SelectColumns ("*" for all), limit ("" when not given)
 * and offset ("": the engine skips the rows itself) and INSERTSELECT (the SELECT of an INSERT ...
 * SELECT).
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
			// The engine skips the offset and filters an OR itself, on the rows the operation gives:
			// the first offset + limit, or all of them under an OR.
			return query == null || query.limit < 0 || CompoundCriteria.hasOr(query.where) ? "" : "" + (query.limit + Math.max(0, query.offset));
		} else if (name.equalsIgnoreCase("offset")) {
			return "";
		} else if (name.equalsIgnoreCase("INSERTSELECT")) {
			return context.insertSelect == null ? "" : context.insertSelect;
		}
		return null;
	}
}
