/*
 * Serves query attributes by passing listAttrs and getAttr straight to one QuickBooksQueryBuilder,
 * held in a static field and so shared by every instance.
 */
package belvomex.quickbooksadoops;

import TalraVik.QueryContext;
import TalraVik.QuickBooksQueryBuilder;
import TalraVik.QueryItemBase;

import java.util.List;

import belvomex.quickbooks.RSBException;

public class QuickBooksQueryItem extends QueryItemBase {
    private static final QuickBooksQueryBuilder attributeSource = new QuickBooksQueryBuilder();

    @Override
    public List<String> listAttrs() {
        return attributeSource.listAttrs();
    }

    @Override
    public String getAttr(String name, QueryContext queryContext) throws RSBException {
        return attributeSource.getAttr(name, queryContext);
    }
}
