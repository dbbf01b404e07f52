package TalraVik;

import java.util.List;

import belvomex.quickbooks.RSBBasicItem;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * The attributes of the "_query" item, worked out from the statement being run.
 */
public abstract class QueryItemBase {
	public abstract List<String> listAttrs();

	public abstract String getAttr(String name, QueryContext context) throws RSBException;

	/**
	 * The "_query" item over a query; each attribute is worked out when it is read. An item can't
	 * throw a checked exception, so an RSBException reaches the reader as the cause of an
	 * IllegalStateException. The item can't be written.
	 */
	public RSBItem toItem(final QueryContext context) {
		return new RSBItem(new RSBBasicItem() {
			public String getAttr(String name) {
				try {
					return QueryItemBase.this.getAttr(name, context);
				} catch (RSBException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}

			public String setAttr(String name, String value) {
				return null;
			}

			public String[] listAttrs() {
				List<String> names = QueryItemBase.this.listAttrs();
				return names.toArray(new String[names.size()]);
			}

			public String getName() {
				return "_query";
			}
		});
	}
}
